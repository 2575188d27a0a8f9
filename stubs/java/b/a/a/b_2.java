/* Stand-in for the extractor's video metadata (VideoMeta), b.a.a.b_2: a() the title, b() the author. */
package b.a.a;

public class b_2 {
    private final String title, author;

    b_2(String title, String author) {
        this.title = title;
        this.author = author;
    }

    public String a() {
        return title;
    }

    public String b() {
        return author;
    }
}
