// Stand-in for ExoPlayer 2.x's DefaultHttpDataSource (ExoPlayer is not served here): opens the URI
// with HttpURLConnection, sending the user agent and the request properties.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {

    private final String userAgent;
    private final RequestProperties requestProperties = new RequestProperties();

    /**
     * The second argument is ignored here, while ExoPlayer's DefaultHttpDataSource rejects a
     * response whose content type fails that predicate.
     */
    public DefaultHttpDataSource(String userAgent, Object contentTypePredicate) {
        this.userAgent = userAgent;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            connection.disconnect();
            // This stub throws a plain IOException, where ExoPlayer throws
            // InvalidResponseCodeException.
            throw new IOException("Response code: " + responseCode);
        }
        return connection.getInputStream();
    }
}
