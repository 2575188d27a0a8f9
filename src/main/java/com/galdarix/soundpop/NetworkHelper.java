/*
 * Wraps HttpURLConnection for the app's simple HTTP work: fetching a body as text, posting a
 * url-encoded form, probing a content length or status code, and checking the active network type.
 * Every request goes through open, which sets a TlsSocketFactory on HTTPS connections and uses one
 * limit for both the connect and read timeouts. Each request method disconnects in a finally
 * block. Failures come back as null, -1 or false rather than as exceptions; only a thread
 * interrupt, passed on by rethrowInterrupt, reaches the caller as InterruptedIOException.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

class NetworkHelper {

    /**
     * Timeouts arrive in seconds and are converted to milliseconds. The read timeout applies to
     * each read, so a whole request can take longer than timeoutSeconds.
     */
    private static HttpURLConnection open(String url, boolean verifyTls, int timeoutSeconds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
            if (!verifyTls)
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        return connection;
    }

    // A thread interrupt goes up to the caller; a timeout or any other error counts as failure
    static void rethrowInterrupt(Exception e) throws InterruptedIOException {
        // SocketTimeoutException is itself a subclass of InterruptedIOException, so it is excluded
        // by name; without that check a timeout would be rethrown instead of being treated as an
        // ordinary failure.
        if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))
            throw (InterruptedIOException) e;
    }

    static String fetchContent(String url) throws InterruptedIOException {
        return fetchContentWithHeaders(url, null);
    }

    static String fetchContentWithHeaders(String url, Map<String, String> headers) throws InterruptedIOException {
        return request(url, null, headers);
    }

    static String postForm(String url, Map<String, String> form, Map<String, String> headers) throws InterruptedIOException {
        // A null form becomes an empty map so that request still sends a POST, with an empty body;
        // passing null through would make request send a GET.
        return request(url, form != null ? form : new HashMap<String, String>(), headers);
    }

    // GET, or a url-encoded form POST when there is a form; the body as text, null on failure
    private static String request(String url, Map<String, String> form, Map<String, String> headers) throws InterruptedIOException {
        HttpURLConnection connection = null;
        try {
            // Plain requests always use a 20-second timeout and keep hostname verification on.
            connection = open(url, true, 20);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            if (form != null) {
                StringBuilder body = new StringBuilder();
                // Each pair is encoded separately and joined with '&', for example {a: "x y", b:
                // "1"} gives "a=x+y&b=1". The order of the pairs follows the map's iteration
                // order.
                for (Map.Entry<String, String> field : form.entrySet())
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                // setDoOutput must come before getOutputStream, and turning it on makes
                // HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            // getInputStream sends the request and throws for an error status such as 404, so an
            // error response also ends up as null.
            return okio.Okio.buffer(okio.Okio.source(connection.getInputStream())).readUtf8();
        } catch (Exception e) {
            rethrowInterrupt(e);
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Content length of a 2xx answer to a GET (the body is not read), -1 on failure;
    // checkType: a text answer (an error page) counts as failure
    static long probeContentLength(String url, boolean verifyTls, boolean checkType, AtomicReference<HttpURLConnection> connectionRef, int timeoutSeconds) throws InterruptedIOException {
        HttpURLConnection connection = null;
        try {
            // probeContentLength never reads the body. Only the status line and headers are
            // consulted.
            connection = open(url, verifyTls, timeoutSeconds);
            // The live connection is handed to the caller before the blocking getResponseCode call
            // below.
            if (connectionRef != null)
                connectionRef.set(connection);
            // Example: a 200 answer with type "text/html" and checkType set gives -1, and a 302
            // answer always gives -1. A missing content type becomes the string "null" through
            // String.valueOf, so it does not count as text.
            long length = connection.getResponseCode() / 100 == 2 && !(checkType && String.valueOf(connection.getContentType()).startsWith("text")) ? connection.getContentLengthLong() : -1;
            // An unknown length (-1) and a zero length both map to -1, so callers only ever see a
            // positive length or -1.
            return length > 0 ? length : -1;
        } catch (Exception e) {
            rethrowInterrupt(e);
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static boolean isNotNotFound(String url) throws InterruptedIOException {
        int code = responseCode(url);
        // -1 means the request itself failed, so only a real answer other than 404 counts; a 500,
        // for instance, returns true.
        return code > 0 && code != 404;
    }

    static boolean isOkResponse(String url) throws InterruptedIOException {
        return responseCode(url) == HttpURLConnection.HTTP_OK;
    }

    private static int responseCode(String url) throws InterruptedIOException {
        HttpURLConnection connection = null;
        try {
            connection = open(url, true, 20);
            // The default request method is GET, so the server may start sending a body, which
            // disconnect then drops.
            return connection.getResponseCode();
        } catch (Exception e) {
            rethrowInterrupt(e);
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
                return cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean isMobileConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
                return cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
