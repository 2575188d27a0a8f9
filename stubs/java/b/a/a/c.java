/*
 * Stand-in for the stream extractor the code calls as b.a.a.c (android-youtubeExtractor's
 * YouTubeExtractor): an AsyncTask that reads a video's stream list from the stand-in server
 * (get_video_info) and hands back the stream URLs by format number (itag) with the video's meta.
 */
package b.a.a;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public abstract class c extends AsyncTask<String, Void, Object> {
    private static final String INFO_URL = "http://localhost:47123/youtube/get_video_info?video_id=";
    private boolean parseDash;
    private b_2 meta;

    public c(Context context) {
    }

    /**
     * The includeWebM argument is ignored, and every itag found in the server's lists is kept,
     * whereas the extractor library uses this flag to decide whether WebM formats are included.
     */
    public void a(String pageUrl, boolean parseDash, boolean includeWebM) {
        this.parseDash = parseDash;
        execute(pageUrl);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try (InputStream in = new URL(INFO_URL + Uri.parse(urls[0]).getQueryParameter("v")).openStream()) {
            Map<String, String> info = form(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            meta = new b_2(info.get("title"), info.get("author"));
            SparseArray<d> files = new SparseArray<>();
            String streams = info.get("url_encoded_fmt_stream_map") + (parseDash ? "," + info.get("adaptive_fmts") : "");
            for (String entry : streams.split(",")) {
                Map<String, String> stream = form(entry);
                if (stream.containsKey("itag"))
                    files.put(Integer.parseInt(stream.get("itag")), new d(stream.get("url")));
            }
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object files) {
        a((SparseArray<d>) files);
    }

    protected void a(SparseArray<d> files) {
        a(files, meta);
    }

    public abstract void a(SparseArray<d> files, b_2 meta);

    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
