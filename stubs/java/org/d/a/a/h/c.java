/*
 * Stand-in for NewPipe Extractor's StreamExtractor (called as org.d.a.a.h.c): the video of a watch
 * page URL (ending in its 11-character id), read from the stand-in server's youtubei player and
 * next pages.
 */
package org.d.a.a.h;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.d.a.a.i_2;
import org.d.a.a.k;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c {
    private final String url;
    private JSONObject details;
    private JSONObject streams;
    private JSONArray related;

    public c(String url) {
        this.url = url;
    }

    /** Fetches the page. */
    public void b() throws IOException, org.d.a.a.b.b_2 {
        String id = url.substring(url.length() - 11);
        try {
            JSONObject player = new JSONObject(i_2.downloader.download(k.API + "player?videoId=" + id));
            details = player.getJSONObject("videoDetails");
            streams = player.getJSONObject("streamingData");
            related = new JSONObject(i_2.downloader.download(k.API + "next?videoId=" + id)).getJSONArray("related");
        } catch (JSONException e) {
            throw new org.d.a.a.b.b_2(e);
        }
    }

    /** Id. */
    public String d() {
        return details.optString("videoId");
    }

    /** Name. */
    public String e() {
        return details.optString("title");
    }

    /** Thumbnail URL. */
    public String l() {
        return details.optString("thumbnail");
    }

    /** Audio streams. */
    public List<a_2> n() {
        List<a_2> list = new ArrayList<>();
        JSONArray formats = streams.optJSONArray("adaptiveFormats");
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.optJSONObject(i);
            if (f.optString("mimeType").startsWith("audio/")) {
                list.add(new a_2(f.optString("url"), f.optString("mimeType").startsWith("audio/mp4") ? "m4a" : "webm"));
            }
        }
        return list;
    }

    /** Video streams: the muxed formats, then the video-only adaptive ones. */
    public List<h> o() {
        List<h> list = new ArrayList<>();
        for (String key : new String[] {"formats", "adaptiveFormats"}) {
            JSONArray formats = streams.optJSONArray(key);
            for (int i = 0; i < formats.length(); i++) {
                JSONObject f = formats.optJSONObject(i);
                if (f.optString("mimeType").startsWith("video/")) {
                    list.add(new h(f.optString("url"), f.optString("qualityLabel"), key.equals("adaptiveFormats")));
                }
            }
        }
        return list;
    }

    /** The next related video, or null. */
    public d p() {
        return related.length() == 0 ? null : new d(related.optJSONObject(0));
    }
}
