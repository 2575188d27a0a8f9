/*
 * Forwards its launch intent to MainActivity and then finishes itself. It copies the incoming
 * extras and action, adds the current time in milliseconds as a long extra, and turns off the
 * transition animation.
 */
package com.galdarix.soundpop;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is already in effect while the activity
        // initializes.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        Long streamId = System.currentTimeMillis();
        extras.putLong(StringResources.getLocalizedString(this, R.string.OtherCampeyFourthMayors), streamId);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(extras);
        intent.setAction(getIntent().getAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
