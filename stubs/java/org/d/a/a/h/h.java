/* Stand-in for NewPipe Extractor's VideoStream (called as org.d.a.a.h.h). */
package org.d.a.a.h;

public class h {
    private final String url;
    private final String resolution;
    private final boolean videoOnly;

    h(String url, String resolution, boolean videoOnly) {
        this.url = url;
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    public String a() {
        return url;
    }

    /** Resolution, e.g. 720p. */
    public String d() {
        return resolution;
    }

    public boolean e() {
        return videoOnly;
    }
}
