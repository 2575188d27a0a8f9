/* Stand-in for NewPipe Extractor's NewPipe class (called as org.d.a.a.i_2): init and the service. */
package org.d.a.a;

import com.galdarix.soundpop.HttpDownloader;

public class i_2 {
    /** The app's downloader; every extractor fetches its page through it. */
    public static HttpDownloader downloader;
    private static final k service = new k();

    public static void a(HttpDownloader d, org.d.a.a.i.a_2 localization) {
        downloader = d;
    }

    public static k a(int serviceId) {
        return service;
    }
}
