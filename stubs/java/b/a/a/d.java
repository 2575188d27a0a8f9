/* Stand-in for the extractor's stream entry (YtFile), b.a.a.d: a() is the stream URL. */
package b.a.a;

public class d {
    private final String url;

    d(String url) {
        this.url = url;
    }

    public String a() {
        return url;
    }
}
