/*
 * Runs one check through StreamResolver.runStep on a background thread and reports the Boolean
 * outcome to a ResultListener. showProgressDialog is called before the work and onTaskResult after
 * it, both on the UI thread. An interruption is printed and reported as false.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;

class ResultCheckTask extends AsyncTask<Integer, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private final ResultListener listener;

    ResultCheckTask(Context context, ResultListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        listener.showProgressDialog();

    }

    @Override
    protected Boolean doInBackground(Integer... params) {

        return runCheck(params);

    }

    @Override
    protected void onPostExecute(Boolean result) {

        notifyListener(result);
    }

    protected Boolean runCheck(Integer... params) {

        boolean loginSuccess = false;

        StreamResolver checker = new StreamResolver(StringResources.getLocalizedString(contextRef.get(), R.string.PermanentManipulatedBackgroundfromLiveJournalist));
        checker.pageUrl = StringResources.getLocalizedString(contextRef.get(), R.string.WelcomingBroadcastertheVisually) + checker.query;

        try {
             // execute must be given at least one Integer: params[0] is read unguarded, and only
             // interruption exceptions are caught here.
             loginSuccess = checker.runStep(params[0],contextRef.get(),true);
        } catch (InterruptedException | InterruptedIOException e) {
            e.printStackTrace();
        }

        return loginSuccess;
    }

    protected void notifyListener(Boolean loginSuccess) {

        super.onPostExecute(loginSuccess);

        this.listener.onTaskResult(loginSuccess);
    }
}
