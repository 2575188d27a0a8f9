/* Stand-in for NewPipe Extractor's Localization (called as org.d.a.a.i.a_2). */
package org.d.a.a.i;

public class a_2 {
    public a_2(String country, String language) {
    }
}
