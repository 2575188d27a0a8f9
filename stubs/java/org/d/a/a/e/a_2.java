/* Stand-in for NewPipe Extractor's KioskExtractor (called as org.d.a.a.e.a_2): a built-in list. */
package org.d.a.a.e;

public class a_2 extends org.d.a.a.g_2<org.d.a.a.h.d> {
    public a_2(String url) {
        super(url);
    }
}
