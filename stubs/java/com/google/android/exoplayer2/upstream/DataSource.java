// Stand-in for ExoPlayer 2.x's DataSource (ExoPlayer is not served here): opens the stream of a URI.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    InputStream open(Uri uri) throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
