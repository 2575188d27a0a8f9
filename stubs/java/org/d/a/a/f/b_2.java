/* Stand-in for NewPipe Extractor's SearchExtractor (called as org.d.a.a.f.b_2). */
package org.d.a.a.f;

public class b_2 extends org.d.a.a.g_2<org.d.a.a.d_2> {
    public b_2(String url) {
        super(url);
    }
}
