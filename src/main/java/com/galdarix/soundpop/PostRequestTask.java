/*
 * Posts a feedback form off the UI thread and hands the reply to a ResultListener. onPreExecute
 * asks the listener to show progress. doInBackground sends type, body and subject to a base URL,
 * read from a localized string resource, with "feedback" appended. onPostExecute passes the reply
 * back.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class PostRequestTask extends AsyncTask<String, Void, String> {

    /**
     * Held weakly so a running task does not keep the context from being garbage-collected.
     */
    private final WeakReference<Context> contextRef;
    private final ResultListener listener;

    PostRequestTask(Context context, ResultListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.showProgressDialog();
    }

    /**
     * Posts the feedback form
     *
     * @param params type, body, subject
     * @return the server's answer, empty on failure
     */
    @Override
    protected String doInBackground(String... params) {
        Map<String, String> form = new HashMap<>();
        // params needs at least three entries, in the order type, body, subject; fewer throw
        // ArrayIndexOutOfBoundsException.
        form.put("type", params[0]);
        form.put("body", params[1]);
        form.put("subject", params[2]);
        try {
            String result = NetworkHelper.postForm(StringResources.getLocalizedString(contextRef.get(), R.string.PrimeNeverthelessVillageDedicatedBig) + "feedback", form, null);
            return result == null ? AppState.empty : result;
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            return AppState.empty;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onTaskResult(result);
    }
}
