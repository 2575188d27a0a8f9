/*
 * Stand-in server handlers for the search area (see StubServer), all computed from the request and
 * the Catalog: the YouTube Data API v3 (search, playlistItems, videos; a key that is empty or
 * contains "spent" is over its quota and gets the error member), the search result HTML pages
 * (results, feed/trending, playlist), the suggestion API, the youtubei pages the extractor
 * stand-in reads (search, browse, player, next; all answer 503 while the system property
 * stub.extractor is "down") and the thumbnails (real JPEGs).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class SearchApi {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final int PAGE = 20;
    /** Thumbnail sizes: API name, file name, width, height. */
    private static final String[][] THUMBS = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"},
            {"high", "hqdefault", "480", "360"}, {"standard", "sddefault", "640", "480"}, {"maxres", "maxresdefault", "1280", "720"}};

    static void install(HttpServer server) {
        server.createContext("/youtube/v3/", SearchApi::dataApi);
        server.createContext("/youtube/results", SearchApi::resultPage);
        server.createContext("/youtube/feed/trending", SearchApi::resultPage);
        server.createContext("/youtube/playlist", SearchApi::resultPage);
        server.createContext("/youtube/youtubei/v1/", SearchApi::innertube);
        server.createContext("/youtube/generate_204", ex -> StubServer.send(ex, 204, "text/plain", ""));
        server.createContext("/suggestqueries/complete/search", SearchApi::suggest);
        server.createContext("/ytimg/vi/", SearchApi::thumbnail);
    }

    private static void dataApi(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String method = ex.getRequestURI().getPath().substring("/youtube/v3/".length());
        String key = q.getOrDefault("key", "");
        // An empty key or one containing "spent" always gets the quota error here, whereas the
        // real Data API keeps quota per project rather than by the key's text and answers a
        // missing key with a different error.
        if (key.isEmpty() || key.toLowerCase().contains("spent")) {
            StubServer.send(ex, 403, JSON, "{\"error\":{\"code\":403,\"message\":\"The request cannot be completed because you have exceeded your quota.\","
                    + "\"errors\":[{\"domain\":\"youtube.quota\",\"reason\":\"quotaExceeded\"}]}}");
        } else if (method.equals("videos")) {
            // The part parameter is ignored, so every item always carries snippet, contentDetails
            // and statistics, whereas the real API returns only the parts that part names.
            StringBuilder items = new StringBuilder();
            for (String id : q.getOrDefault("id", "").split(",")) {
                Catalog.Video v = Catalog.byId(id);
                if (v != null) items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"youtube#video\",\"id\":").append(str(v.id))
                        .append(",\"snippet\":").append(snippet(v, "")).append(",\"contentDetails\":{\"duration\":\"PT")
                        .append(v.duration >= 3600 ? v.duration / 3600 + "H" : "").append(v.duration % 3600 >= 60 ? v.duration % 3600 / 60 + "M" : "")
                        .append(v.duration % 60).append("S\"},\"statistics\":{\"viewCount\":\"").append(v.views).append("\",\"likeCount\":\"").append(v.likes)
                        .append("\",\"dislikeCount\":\"").append(v.likes / 20).append("\",\"commentCount\":\"").append(v.comments).append("\"}}");
            }
            StubServer.send(ex, 200, JSON, "{\"kind\":\"youtube#videoListResponse\",\"items\":[" + items + "]}");
        } else if (method.equals("search") || method.equals("playlistItems")) {
            boolean playlist = method.equals("playlistItems");
            List<Catalog.Video> all = playlist ? Catalog.list(q.getOrDefault("playlistId", "")) : Catalog.search(q.getOrDefault("q", ""));
            // maxResults is not checked against the 0 to 50 range that the real API enforces with
            // a 400 error, so any size is served.
            int size = Integer.parseInt(q.getOrDefault("maxResults", "5"));
            // Page tokens here are "p" plus an offset and can be built by hand, unlike the opaque
            // tokens of the real API.
            int from = offset(q.get("pageToken"));
            String items = join(all, from, size, ",", v -> playlist
                    ? "{\"kind\":\"youtube#playlistItem\",\"id\":" + str("UExJ" + v.id) + ",\"snippet\":"
                            + snippet(v, ",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":" + str(v.id) + "}") + "}"
                    : "{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":" + str(v.id) + "},\"snippet\":" + snippet(v, "") + "}");
            StubServer.send(ex, 200, JSON, "{\"kind\":\"youtube#" + (playlist ? "playlistItemListResponse" : "searchListResponse") + "\","
                    + (from + size < all.size() ? "\"nextPageToken\":\"p" + (from + size) + "\"," : "")
                    + "\"pageInfo\":{\"totalResults\":" + all.size() + ",\"resultsPerPage\":" + size + "},\"items\":[" + items + "]}");
        } else {
            StubServer.send(ex, 404, JSON, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** The search result page (results?search_query=, feed/trending, playlist?list=) in the layout StreamFetcher's jsoup fallback reads. */
    private static void resultPage(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String path = ex.getRequestURI().getPath();
        List<Catalog.Video> all = path.endsWith("/results") ? Catalog.search(q.getOrDefault("search_query", ""))
                : Catalog.list(path.endsWith("/trending") ? "trending" : q.getOrDefault("list", ""));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        String items = join(all, (page - 1) * PAGE, PAGE, "", v -> "<li class=\"yt-lockup\"><a href=\"/youtube/watch?v=" + v.id + "\"><img src=\""
                + thumb(v.id, "hqdefault") + "\"></a><h3><a href=\"/youtube/watch?v=" + v.id + "\">" + v.title + "</a></h3><span>" + v.channel
                + "</span><span>" + v.views + " views</span><span>" + v.duration / 60 + ":" + String.format("%02d", v.duration % 60) + "</span></li>");
        StubServer.send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>YouTube</title></head><body>"
                + "<ol class=\"item-section\">" + items + "</ol>"
                + (page * PAGE < all.size() ? "<div class=\"pager\" data-next-page=\"" + (page + 1) + "\"></div>" : "") + "</body></html>");
    }

    /** Suggestions: ["prefix", [catalogue titles with a word starting with the prefix]]. */
    private static void suggest(HttpExchange ex) throws IOException {
        String prefix = StubServer.query(ex).getOrDefault("q", "").toLowerCase();
        String list = Catalog.VIDEOS.stream().map(v -> v.title.toLowerCase()).filter(t -> (" " + t).contains(" " + prefix))
                .limit(10).map(SearchApi::str).collect(Collectors.joining(","));
        StubServer.send(ex, 200, "text/javascript; charset=UTF-8", "[" + str(prefix) + ",[" + list + "]]");
    }

    /** The extractor stand-in's pages: search?query=, browse?browseId= (with continuation=), player?videoId=, next?videoId=. */
    private static void innertube(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String method = ex.getRequestURI().getPath().substring("/youtube/youtubei/v1/".length());
        // Parameters are read from the query string, whereas the real youtubei endpoints take a
        // POSTed JSON body.
        Catalog.Video v = Catalog.byId(q.getOrDefault("videoId", ""));
        if ("down".equals(System.getProperty("stub.extractor"))) {
            StubServer.send(ex, 503, JSON, "{\"error\":{\"code\":503,\"message\":\"" + method + " is unavailable\"}}");
        } else if (method.equals("search") || method.equals("browse")) {
            List<Catalog.Video> all = method.equals("search") ? Catalog.search(q.getOrDefault("query", "")) : Catalog.list(q.getOrDefault("browseId", ""));
            int from = offset(q.get("continuation"));
            StubServer.send(ex, 200, JSON, "{\"items\":[" + join(all, from, PAGE, ",", SearchApi::renderer) + "]"
                    + (from + PAGE < all.size() ? ",\"continuation\":\"p" + (from + PAGE) + "\"" : "") + "}");
        } else if (v != null && method.equals("next")) {
            StubServer.send(ex, 200, JSON, "{\"related\":[" + v.related().stream().map(SearchApi::renderer).collect(Collectors.joining(",")) + "]}");
        } else if (v != null && method.equals("player")) {
            StubServer.send(ex, 200, JSON, "{\"videoDetails\":" + renderer(v) + ",\"streamingData\":{\"formats\":[" + format(v, 18, "video/mp4", "360p") + ","
                    + format(v, 22, "video/mp4", "720p") + "],\"adaptiveFormats\":[" + format(v, 137, "video/mp4", "1080p") + ","
                    + format(v, 140, "audio/mp4", "") + "]}}");
        } else {
            StubServer.send(ex, 404, JSON, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** A JPEG of the size its file name asks for (default, mqdefault, hqdefault, sddefault, maxresdefault), coloured by the id. */
    private static void thumbnail(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        int w = 120, h = 90;
        for (String[] t : THUMBS) {
            // An unknown file name or video id still gets a 120 by 90 JPEG with status 200, unlike
            // the real thumbnail host, which answers 404 for images it does not have.
            if ((t[1] + ".jpg").equals(parts[parts.length - 1])) {
                w = Integer.parseInt(t[2]);
                h = Integer.parseInt(t[3]);
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((parts[3].hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.darker());
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        StubServer.send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static String snippet(Catalog.Video v, String extra) {
        StringBuilder thumbnails = new StringBuilder();
        for (String[] t : THUMBS) {
            thumbnails.append(thumbnails.length() > 0 ? "," : "").append(str(t[0])).append(":{\"url\":").append(str(thumb(v.id, t[1])))
                    .append(",\"width\":").append(t[2]).append(",\"height\":").append(t[3]).append("}");
        }
        return "{\"publishedAt\":" + str(v.published) + ",\"title\":" + str(v.title) + ",\"description\":" + str(v.description())
                + ",\"thumbnails\":{" + thumbnails + "},\"channelTitle\":" + str(v.channel)
                + ",\"liveBroadcastContent\":\"" + (v.duration == 0 ? "live" : "none") + "\"" + extra + "}";
    }

    private static String renderer(Catalog.Video v) {
        return "{\"videoId\":" + str(v.id) + ",\"url\":" + str(StubServer.BASE + "/youtube/watch?v=" + v.id) + ",\"title\":" + str(v.title)
                + ",\"author\":" + str(v.channel) + ",\"lengthSeconds\":" + v.duration + ",\"publishedTimeText\":" + str(v.published.substring(0, 10))
                + ",\"viewCount\":" + v.views + ",\"thumbnail\":" + str(thumb(v.id, "hqdefault")) + "}";
    }

    private static String format(Catalog.Video v, int itag, String mime, String quality) {
        return "{\"itag\":" + itag + ",\"url\":" + str(StubServer.BASE + "/googlevideo/videoplayback?id=" + v.id + "&itag=" + itag)
                + ",\"mimeType\":" + str(mime) + ",\"qualityLabel\":" + str(quality) + "}";
    }

    private static String thumb(String id, String file) {
        return StubServer.BASE + "/ytimg/vi/" + id + "/" + file + ".jpg";
    }

    /** The page of {@code size} videos from {@code from}, each rendered by {@code item}. */
    private static String join(List<Catalog.Video> all, int from, int size, String separator, Function<Catalog.Video, String> item) {
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())).stream().map(item).collect(Collectors.joining(separator));
    }

    /** Page tokens are "p" and the offset of the page's first item. */
    private static int offset(String token) {
        return token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
