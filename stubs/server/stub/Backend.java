/*
 * Stand-in for SoundPop's own backend (remote config, version, key, feedback, update file) and for
 * the lyrics site. Answers are computed from the request, from the served state chosen by system
 * properties (stub.version, stub.config, stub.status, stub.force, stub.disable, stub.blacklist,
 * stub.flags; stub.config=busy answers an HTML page instead of a configuration) and, for the
 * lyrics, from the songs of Catalog.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

final class Backend {

    // Values of string resources owned by other areas that this backend speaks
    static final String TYPE = "request";  // R.string.AustraliaBiasOrganisationsWar
    static final String PKG = "app";    // R.string.ShuttlebusTermOriginal: package form field, update URL key
    static final String ID = "id";      // R.string.LongerCostumesInvitedThoughArchive
    static final String OK = "ok";      // R.string.MaltaMindsInsteadAndFlowers

    static final String APK = StubServer.BASE + "/soundpop/SoundPop.apk";

    private static final AtomicInteger configs = new AtomicInteger();

    static void install(HttpServer server) {
        server.createContext("/soundpop/config", Backend::config);
        server.createContext("/soundpop/version", ex -> StubServer.send(ex, 200, "text/plain", String.valueOf(version())));
        server.createContext("/soundpop/key", Backend::key);
        server.createContext("/soundpop/feedback", Backend::feedback);
        server.createContext("/soundpop/SoundPop.apk", Backend::apk);
        server.createContext("/lyrics/", Backend::lyrics);
    }

    /** The served version code; the app (145) sees an update when it is higher. */
    static int version() {
        return Integer.getInteger("stub.version", 145);
    }

    /** The API key handed to an app package (the converter that takes it may check it). */
    static String key(String pkg) {
        return "k" + Integer.toHexString(pkg.hashCode());
    }

    private static void config(HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        if ("busy".equals(System.getProperty("stub.config"))) {
            StubServer.send(ex, 200, "text/html", "<html><body>Busy, try again later</body></html>");
            return;
        }
        String pkg = StubServer.params(body).getOrDefault(PKG, "com.galdarix.soundpop");
        int version = version();
        int status = Integer.getInteger("stub.status", 1);
        String json = "{\"" + TYPE + "\":" + Integer.getInteger("stub.config", 0)
                + ",\"status\":" + status
                + ",\"disable\":" + Integer.getInteger("stub.disable", 0)
                + ",\"version\":" + version
                + ",\"changes\":\"Version " + version + " of SoundPop is available.\""
                + ",\"force\":" + Boolean.getBoolean("stub.force")
                + ",\"" + PKG + "\":\"" + APK + "\""
                + ",\"config\":\"" + Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\""
                + ",\"stat\":\"" + configs.incrementAndGet() + "\""
                + ",\"home\":\"" + StubServer.BASE + "/soundpop/\""
                + ",\"token_a\":\"" + key(pkg + "a") + "\""
                + ",\"token_b\":\"" + key(pkg + "b") + "\""
                + ",\"token_c\":\"" + key(pkg + "c") + "\""
                + ",\"notice\":\"" + (status < 0 ? "SoundPop is not available at the moment." : "") + "\""
                + ",\"blacklist\":\"" + System.getProperty("stub.blacklist", "") + "\""
                + ",\"launch\":\"0,1,2,3,4,5\""
                + ",\"flags\":\"" + System.getProperty("stub.flags", "") + "\""
                + ",\"" + ID + "\":" + version
                + ",\"title\":\"SoundPop news\""
                + ",\"message\":\"Version " + version + " of SoundPop is out.\""
                + ",\"open\":\"Open\",\"later\":\"Later\",\"never\":\"Don't show again\""
                + ",\"package\":\"" + pkg + ".pro\"}";
        StubServer.send(ex, 200, "application/json", json);
    }

    private static void key(HttpExchange ex) throws IOException {
        String pkg = StubServer.params(StubServer.body(ex)).get(PKG);
        if (pkg == null) StubServer.send(ex, 400, "text/plain", "missing package");
        else StubServer.send(ex, 200, "text/plain", key(pkg));
    }

    private static void feedback(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(ex));
        boolean complete = form.containsKey("type") && form.containsKey("body") && form.containsKey("subject");
        StubServer.send(ex, 200, "text/plain", complete ? OK : "missing fields");
    }

    /** The update file of the served version; there is none while the served version is the app's own (145). */
    private static void apk(HttpExchange ex) throws IOException {
        if (version() <= 145) {
            StubServer.send(ex, 404, "text/plain", "no update");
            return;
        }
        byte[] data = new byte[200000 + version()];
        new Random(version()).nextBytes(data);
        StubServer.send(ex, 200, "application/vnd.android.package-archive", data);
    }

    /** /lyrics/search/&lt;query&gt; lists the catalogue songs named in the query, /lyrics/&lt;id&gt; is a song's page. */
    private static void lyrics(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring("/lyrics/".length());
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (path.startsWith("search/")) {
            String query = words(URLDecoder.decode(path.substring(7), "UTF-8"));
            for (Catalog.Video v : Catalog.VIDEOS)
                if (query.contains(words(v.title)))
                    html.append("<li><a class=\"song\" href=\"/lyrics/").append(v.id).append("\">").append(v.title)
                            .append("</a> by <span class=\"artist\">").append(v.channel).append("</span></li>\n");
        } else {
            Catalog.Video v = Catalog.byId(path);
            if (v == null) {
                StubServer.send(ex, 404, "text/plain", "no such song");
                return;
            }
            String name = v.title.replaceAll(" *\\(.*\\)", "");
            String[] lines = {"Here we go again, " + name.toLowerCase(), v.channel + " on the radio all night",
                "Sing along, the words are easy", "Every heart is calling out your name", "",
                "Oh, " + name + ",", name + " again and again"};
            html.append("<h1>").append(v.title).append("</h1>\n");
            for (String line : lines)
                html.append("<p class=\"line\">").append(line).append("</p>\n");
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private static String words(String s) {
        return " " + s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim() + " ";
    }
}
