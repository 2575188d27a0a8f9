/*
 * Shows one alert dialog whose title comes from a localized string and whose message is the
 * launching intent's extra keyed by that same localized string. The button has no click handler,
 * so closing the dialog in any way reaches the dismiss listener, which finishes the activity.
 */
package com.galdarix.soundpop;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ErrorActivity extends AppCompatActivity {
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResources.getLocalizedString(this, R.string.OnwardsHammersmithArabicProposed));
        builder.setMessage(getIntent().getStringExtra(StringResources.getLocalizedString(this, R.string.OnwardsHammersmithArabicProposed)));
        builder.setPositiveButton(StringResources.getLocalizedString(this, R.string.TenCountingTranslatedEuropean), null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
		    	finish();
			}
		});
        final AlertDialog dialog = builder.create();
        dialog.show();

    }
}
