/* Stand-in for NewPipe Extractor's AudioStream (called as org.d.a.a.h.a_2). */
package org.d.a.a.h;

public class a_2 {
    private final String url;
    private final String format;

    a_2(String url, String format) {
        this.url = url;
        this.format = format;
    }

    public String a() {
        return url;
    }

    /** The media format (m4a, webm). */
    public String b() {
        return format;
    }
}
