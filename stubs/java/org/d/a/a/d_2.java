/* Stand-in for NewPipe Extractor's InfoItem (called as org.d.a.a.d_2). */
package org.d.a.a;

public abstract class d_2 {
    public enum a_2 { STREAM }

    public abstract a_2 a();
}
