/*
 * Asks the media scanner to index one file. The constructor connects, the connected callback
 * requests the scan, and the completion callback disconnects, so each instance handles a single
 * scan.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final File file;
    private final MediaScannerConnection connection;
    private Context context;


    FileScanner(Context context, File file) {
        this.file = file;
        this.context = context;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }

}
