/*
 * Building the object shows the dialog at once. The tapped index is kept in step, which the two
 * ResultListener callbacks read later, so only one test per dialog can be tracked.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

// Lists the download methods (one per StreamResolver step); a tap tests that method with
// ResultCheckTask, and the result switches it on (works) or off (fails).
class ListDialog implements ResultListener {

    private final Context context;
    private final String[] options;
    private AlertDialog progressDialog;
    private int step;

    ListDialog(Context context) {
        this.context = context;
        this.options = AppUtils.getOptions(context);
        String[] items = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            // Labels are fixed when the dialog is built, so they do not change after a test.
            items[i] = options[i] + (AppUtils.getDisabledSteps(context).contains(i) ? " (off)" : "");
        }
        new AlertDialog.Builder(context)
                .setTitle(StringResources.getLocalizedString(context, R.string.JournalistCountrieswhichStand))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before the task starts because the callbacks receive no index.
                        step = which;
                        new ResultCheckTask(ListDialog.this.context, ListDialog.this).execute(which);
                    }
                })
                .show();
    }

    @Override
    public void showProgressDialog() {
        progressDialog = new AlertDialog.Builder(context).setTitle("Testing " + options[step]).setCancelable(false).show();
    }

    @Override
    public void onTaskResult(Object result) {
        // Relies on showProgressDialog having run first; otherwise progressDialog is null.
        progressDialog.dismiss();
        // result must be a Boolean: true clears the step's disabled flag and false sets it.
        AppUtils.setSourceFlag(context, step, !(Boolean) result);
        Toast.makeText(context, options[step] + ((Boolean) result ? " works" : " failed"), Toast.LENGTH_SHORT).show();
    }
}
