/*
 * Stand-in for NewPipe Extractor's StreamingService (called as org.d.a.a.k), the YouTube service:
 * its extractors read the stand-in server's youtubei pages.
 */
package org.d.a.a;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class k {
    public static final String API = "http://localhost:47123/youtube/youtubei/v1/";

    /** The search extractor for a query. */
    public org.d.a.a.f.b_2 a(String query) {
        return new org.d.a.a.f.b_2(API + "search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
    }

    /** The kiosk (built-in list) extractor for a browse id. */
    public org.d.a.a.e.a_2 b(String kioskId) {
        return new org.d.a.a.e.a_2(API + "browse?browseId=" + URLEncoder.encode(kioskId, StandardCharsets.UTF_8));
    }

    /** The stream extractor for a watch page URL. */
    public org.d.a.a.h.c c(String url) {
        return new org.d.a.a.h.c(url);
    }
}
