/*
 * Asks a server for a version number in the background and reports whether it is above 145.
 * onPreExecute calls the listener's onStart on the main thread, doInBackground fetches and parses
 * the number, and onPostExecute hands the boolean to the listener through notifyResult.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;

class VersionCheckTask extends AsyncTask<Void, Boolean, Boolean> {

    private final VersionCheckListener listener;
    /**
     * Held weakly so a pending task does not keep the caller's context alive; doInBackground reads
     * the address resources through it.
     */
    private final WeakReference<Context> contextRef;

    interface VersionCheckListener {

        void onStart();

        void onResult(boolean requiresUpdate);
    }

    /**
     * Constructor
     *
     * @param context
     *            calling context
     * @param listener
     *            listener for events
     */
    VersionCheckTask(Context context, VersionCheckListener listener) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    /**
     * Check version
     *
     * @param unused
     *            parameter
     * @return true if the server version is greater than 145
     */
    @Override
    protected Boolean doInBackground(Void... unused) {

        int serverVersion;

        try {
            String serverVersionString;
            try {
                // The address is two resources joined together. An interrupted read returns false
                // at once.
                serverVersionString = NetworkHelper.fetchContent(StringResources.getLocalizedString(contextRef.get(), R.string.PrimeNeverthelessVillageDedicatedBig)
                + StringResources.getLocalizedString(contextRef.get(), R.string.FairnessAttractClustersBegan));
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                return false;
            }

            // parseInt accepts only a bare integer, so whitespace or other text makes it throw,
            // and the result is false. For example, "146" gives true and "145" gives false.
            serverVersion = Integer.parseInt(serverVersionString);

            if (serverVersion > 145) { // VERSION CODE
                return true;
            }
        } catch (NumberFormatException e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        notifyResult(status);
    }

    /**
     * Runs the base onPostExecute and then passes the same value to the listener.
     */
    protected void notifyResult(Boolean status) {
        super.onPostExecute(status);
        listener.onResult(status);
    }
}
