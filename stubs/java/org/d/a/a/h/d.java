/* Stand-in for NewPipe Extractor's StreamInfoItem (called as org.d.a.a.h.d): one video of a list page. */
package org.d.a.a.h;

import org.json.JSONObject;

public class d extends org.d.a.a.d_2 {
    private final JSONObject item;

    public d(JSONObject item) {
        this.item = item;
    }

    @Override
    public org.d.a.a.d_2.a_2 a() {
        return org.d.a.a.d_2.a_2.STREAM;
    }

    /** Watch page URL. */
    public String c() {
        return item.optString("url");
    }

    /** Name. */
    public String d() {
        return item.optString("title");
    }

    /** Thumbnail URL. */
    public String e() {
        return item.optString("thumbnail");
    }

    /** Uploader name. */
    public String f() {
        return item.optString("author");
    }

    /** Textual upload date. */
    public String g() {
        return item.optString("publishedTimeText");
    }

    /** Duration in seconds. */
    public long h() {
        return item.optLong("lengthSeconds");
    }
}
