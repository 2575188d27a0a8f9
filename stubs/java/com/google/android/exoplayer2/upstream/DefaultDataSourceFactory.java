// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory (ExoPlayer is not served here): its data
// source opens http(s) URIs as DefaultHttpDataSource does and the others (content, file) through
// the content resolver.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                    return new DefaultHttpDataSource(userAgent, null).open(uri);
                }
                return context.getContentResolver().openInputStream(uri);
            }
        };
    }
}
