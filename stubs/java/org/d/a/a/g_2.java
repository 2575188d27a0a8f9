/*
 * Stand-in for NewPipe Extractor's ListExtractor (called as org.d.a.a.g_2): a list page of the
 * stand-in server ({"items": [...], "continuation": token}) with its next pages.
 */
package org.d.a.a;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class g_2<T extends d_2> {
    private final String url;
    private String page;

    protected g_2(String url) {
        this.url = url;
    }

    /** Fetches the first page. */
    public void b() throws IOException, org.d.a.a.b.b_2 {
        page = i_2.downloader.download(url);
    }

    /** The first page. */
    public a_2<T> l() throws IOException, org.d.a.a.b.b_2 {
        return parse(page);
    }

    /** The page at a next-page URL. */
    public a_2<T> a(String pageUrl) throws IOException, org.d.a.a.b.b_2 {
        return parse(i_2.downloader.download(pageUrl));
    }

    @SuppressWarnings("unchecked")
    private a_2<T> parse(String content) throws org.d.a.a.b.b_2 {
        try {
            JSONObject json = new JSONObject(content);
            JSONArray items = json.getJSONArray("items");
            List<T> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                // Every item becomes a stream item here, whereas the library's search pages can
                // also hold channel and playlist items.
                list.add((T) new org.d.a.a.h.d(items.getJSONObject(i)));
            }
            return new a_2<>(list, json.has("continuation") ? url + "&continuation=" + json.getString("continuation") : null);
        } catch (JSONException e) {
            throw new org.d.a.a.b.b_2(e);
        }
    }

    /** Stand-in for ListExtractor.InfoItemsPage. */
    public static class a_2<T> {
        private final List<T> items;
        private final String nextPageUrl;

        a_2(List<T> items, String nextPageUrl) {
            this.items = items;
            this.nextPageUrl = nextPageUrl;
        }

        public boolean b() {
            return nextPageUrl != null;
        }

        public List<T> c() {
            return items;
        }

        public String d() {
            return nextPageUrl;
        }
    }
}
