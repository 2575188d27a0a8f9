/*
 * Downloads one file from a URL held in a string resource to the path given by
 * AppUtils.getDownloadPath, reporting through local broadcasts. onHandleIntent runs downloadFile
 * up to three times. Each attempt broadcasts a start status, then progress statuses carrying a
 * percentage, then a final status with 100 on success, and each failed attempt broadcasts its own
 * status. Every broadcast uses one action and two extras named by string resources: a status code
 * and a value.
 */
package com.galdarix.soundpop;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadService extends IntentService {

    /**
     * Counts the failed attempts for the intent in hand; it is reset per intent because
     * IntentService handles queued intents one after another on the same instance.
     */
    private int retryCount = 0;

    public UpdateDownloadService() {
        super(AppState.appName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        retryCount = 0;
        // Failures on the first two attempts send 7322 each, and a third failure sends 7333 and
        // ends the loop. A success on the second attempt stops after a single 7322.
        while (retryCount < 3) {
            try {
                downloadFile();
                break;
            } catch (Exception e) {
                retryCount++;
                Intent localIntent = new Intent(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.PopWebsiteInfluenceEnjoy));
                localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.InterventionGivenRestrictingAffectedThem), (retryCount < 3) ? 7322 : 7333);
                localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.ReachRefusedExpanded), 0);
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                e.printStackTrace();
            }
        }
    }

    private void downloadFile() throws IOException {
        // Every attempt, retries included, opens with status 7366 and value 0.
        Intent localIntent = new Intent(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.PopWebsiteInfluenceEnjoy));
        localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.InterventionGivenRestrictingAffectedThem), 7366);
        localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.ReachRefusedExpanded), 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        HttpURLConnection connection = (HttpURLConnection) new URL(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.GainFrequentlyConfusedHotelsMusic)).openConnection();
        // Times are in milliseconds: 10 s to connect and 20 s between reads; a timeout throws and
        // counts as a failed attempt.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);

        int responseCode = connection.getResponseCode();
        boolean redirect = false;
        // Only 302, 301 and 303 are treated as redirects, and only one hop is followed. Other
        // non-200 codes carry on with the same connection, where getInputStream throws for error
        // codes such as 404 and the attempt fails.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                redirect = true;
        }

        if (redirect) {
            // The target comes from the response header named by a string resource; the old
            // connection is dropped before the new one opens with the same timeouts.
            String newUrl = connection.getHeaderField(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.ServicesPresentersFineUnitedGrandprix));
            connection.disconnect();

            // open the new connection again
            connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
        }

        connection.connect();

        // this will be useful to display download percentage
        // might be -1: server did not report the length
        int fileLength = connection.getContentLength();

        // download the file
        InputStream input = new BufferedInputStream(connection.getInputStream());
        File downloadFile = new File(AppUtils.getDownloadPath(this));
        OutputStream output = new FileOutputStream(downloadFile);
        try {
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            int lastPercentageReported = -1;
            while ((count = input.read(data)) != -1) {
                total += count;

                // publishing the progress....
                int percentComplete = (int) (total * 100 / fileLength);
                // A broadcast goes out only when the whole percentage changes. For example, 51200
                // of 204800 bytes gives 25, and a file of that size sends about 100 progress
                // broadcasts rather than one per read.
                if (lastPercentageReported != percentComplete) {
                    // Passes only values of at least -49. When the length is unknown (-1), the
                    // percentage is total*100/-1, for example -102400 after 1024 bytes, so no
                    // progress is sent while the file is written.
                    if(-50 <= percentComplete - 1) {
                        localIntent = new Intent(StringResources.getLocalizedString(UpdateDownloadService.this, R.string.PopWebsiteInfluenceEnjoy));
                        localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this, R.string.InterventionGivenRestrictingAffectedThem), 7344);
                        localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this, R.string.ReachRefusedExpanded), percentComplete);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    }

                    lastPercentageReported = percentComplete;

                }

                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
        } finally {
            // closing streams, also when a read or write fails
            output.close();
            input.close();
            connection.disconnect();
        }

        // Sent only after the streams close without an exception: status 7361 with value 100.
        localIntent = new Intent(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.PopWebsiteInfluenceEnjoy));
        localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.InterventionGivenRestrictingAffectedThem), 7361);
        localIntent.putExtra(StringResources.getLocalizedString(UpdateDownloadService.this,R.string.ReachRefusedExpanded), 100);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

}
