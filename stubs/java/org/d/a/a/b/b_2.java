/* Stand-in for NewPipe Extractor's ExtractionException (called as org.d.a.a.b.b_2). */
package org.d.a.a.b;

public class b_2 extends Exception {
    public b_2(Throwable cause) {
        super(cause);
    }
}
