/*
 * The stand-in server's small catalogue of videos (search area). SearchApi answers the search API,
 * the result pages, the suggestions, the statistics and the extractor pages from it; other
 * handlers may read it too.
 */
package stub;

import java.util.ArrayList;
import java.util.List;

public final class Catalog {

    public static final class Video {
        public final String id, title, channel, published;
        public final int duration;
        public final long views, likes, comments;

        Video(String id, String title, String channel, int duration, long views, long likes, long comments, String published) {
            this.id = id;
            this.title = title;
            this.channel = channel;
            this.duration = duration;
            this.views = views;
            this.likes = likes;
            this.comments = comments;
            this.published = published;
        }

        public String description() {
            return "Official music video of " + title + " by " + channel + ".";
        }

        /** The three videos that follow this one in the catalogue. */
        public List<Video> related() {
            int i = VIDEOS.indexOf(this);
            // The indexes wrap around the end of the list: for the last video (index 29) this
            // returns indexes 0, 1 and 2. A video not in VIDEOS gets index -1, so it also gets 0,
            // 1 and 2.
            return List.of(VIDEOS.get((i + 1) % VIDEOS.size()), VIDEOS.get((i + 2) % VIDEOS.size()), VIDEOS.get((i + 3) % VIDEOS.size()));
        }
    }

    /** Duration 0 marks a live stream. */
    public static final List<Video> VIDEOS = List.of(
            new Video("wIKyfjS4W4J", "Love Me Like Thunder", "The Static Hearts", 347, 56136847L, 1403421L, 155935L, "2016-07-16T03:01:00Z"),
            new Video("h0DAWw4KHMq", "Rock the Harbour", "Iron Lanterns", 385, 49739457L, 765222L, 31884L, "2014-11-05T05:23:00Z"),
            new Video("Q2a6VcFfbW3", "Summer Love (Acoustic)", "Mila Hart", 243, 53060852L, 803952L, 57425L, "2015-05-26T14:41:00Z"),
            new Video("GNgSRX7FmWk", "Neon Pop Dreams", "Kiko Ray", 283, 84780110L, 997413L, 66494L, "2012-09-04T11:27:00Z"),
            new Video("jAGJC6Jtvg7", "Dance Until Sunrise", "Pulse District", 273, 81439316L, 1508135L, 60325L, "2013-06-02T23:48:00Z"),
            new Video("fP14UNELzh1", "Rock and Roll Radio", "The Static Hearts", 210, 41734317L, 366090L, 14080L, "2012-09-04T08:52:00Z"),
            new Video("dyN7taPcVvu", "Love on the Dance Floor", "Pulse District", 239, 18845767L, 418794L, 32214L, "2015-01-16T07:44:00Z"),
            new Video("wgn7vTt7Ok0", "Midnight Rock Anthem", "Iron Lanterns", 241, 58449420L, 499567L, 18502L, "2014-04-08T13:48:00Z"),
            new Video("RkYQP4jKQ5G", "Bubblegum Pop Parade", "Kiko Ray", 290, 28144577L, 562891L, 28144L, "2017-10-09T05:48:00Z"),
            new Video("Ey9H1wIH1E6", "Lost in Love", "Mila Hart", 361, 47618204L, 496022L, 33068L, "2020-03-18T16:55:00Z"),
            new Video("xMwLPrrhs69", "Slow Dance in the Rain", "Nora Vale", 259, 13230233L, 148654L, 6463L, "2014-03-11T20:39:00Z"),
            new Video("TP1ZzE2Amni", "Hard Rock Heart", "Iron Lanterns", 289, 71193022L, 1078682L, 49031L, "2013-05-28T21:11:00Z"),
            new Video("E2dkniHmkCG", "Pop Goes the City", "Kiko Ray", 404, 8346530L, 72578L, 2502L, "2020-01-11T16:41:00Z"),
            new Video("tRw4s5rSuo4", "Crazy Little Love", "The Static Hearts", 354, 1910026L, 21222L, 2652L, "2013-12-03T15:05:00Z"),
            new Video("sKWuS9Hiors", "Disco Dance Machine", "Pulse District", 352, 3248846L, 33151L, 1657L, "2017-09-05T10:07:00Z"),
            new Video("U0DyqCBfWgk", "Rock Bottom Blues", "Delta Crows", 240, 76209815L, 1693551L, 89134L, "2016-10-05T05:30:00Z"),
            new Video("OScLy6u5AOw", "Love Letters (Live Session)", "Nora Vale", 263, 41094765L, 540720L, 54072L, "2013-12-07T13:06:00Z"),
            new Video("7tfeiOhcdaY", "Electric Pop Heart", "Kiko Ray", 352, 4815219L, 40126L, 2507L, "2014-09-10T16:50:00Z"),
            new Video("Gjc1teFCNo2", "Dance With Me Tonight", "Nora Vale", 221, 5232954L, 68854L, 2648L, "2012-06-22T04:45:00Z"),
            new Video("VT9nUQdcjoZ", "Night Drive (VEVO Presents)", "Midnight Avenue", 366, 68664106L, 679842L, 28326L, "2012-11-23T17:29:00Z"),
            new Video("p1BjrcapANW", "Stone Cold Rock", "Delta Crows", 259, 85594537L, 1501658L, 71507L, "2013-08-22T17:34:00Z"),
            new Video("4PC2OZMxQMl", "First Love Forever", "Mila Hart", 173, 5642931L, 60031L, 2501L, "2014-07-05T01:24:00Z"),
            new Video("B0fja17TZHb", "Pop Star Fever", "Kiko Ray", 367, 1422198L, 18002L, 818L, "2012-03-09T12:39:00Z"),
            new Video("FoDnKZ0YuaX", "Dance of the Fireflies", "Aurora Lane", 155, 2243841L, 26091L, 1043L, "2012-05-13T18:43:00Z"),
            new Video("l3lb5YrX7LQ", "Rock Lullaby", "Aurora Lane", 337, 4391332L, 36594L, 2814L, "2013-07-02T05:19:00Z"),
            new Video("0yJjONsBNa7", "Love Will Find You", "Aurora Lane", 165, 73037547L, 624252L, 62425L, "2020-10-23T11:45:00Z"),
            new Video("nCP7vfkuLAW", "Ocean Eyes Pop Remix", "Midnight Avenue", 395, 49558435L, 839973L, 64613L, "2017-11-12T10:43:00Z"),
            new Video("YHpstNq50kr", "Dance Floor Royalty", "Pulse District", 307, 85283830L, 789665L, 52644L, "2016-06-22T18:51:00Z"),
            new Video("jQCR7ACbuX2", "Highway Rock Tour", "Delta Crows", 366, 63367644L, 560775L, 43136L, "2016-05-07T22:50:00Z"),
            new Video("3ppG75v56i2", "Love Radio 24/7 Live Stream", "Midnight Avenue", 0, 27327630L, 359574L, 14982L, "2013-10-28T05:14:00Z"));

    public static Video byId(String id) {
        for (Video v : VIDEOS) {
            if (v.id.equals(id)) return v;
        }
        return null;
    }

    /** Videos whose title, channel or description contains every word of the query (any case). */
    public static List<Video> search(String query) {
        List<Video> found = new ArrayList<>();
        for (Video v : VIDEOS) {
            String text = (v.title + " " + v.channel + " " + v.description()).toLowerCase();
            boolean all = true;
            for (String word : query.toLowerCase().trim().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) found.add(v);
        }
        return found;
    }

    /**
     * A built-in list by its playlist or browse id (PLrock, VLPLrock, FEtrending): "trending" is the
     * whole catalogue by views, any other name is a search for that word.
     */
    public static List<Video> list(String id) {
        String word = id.toLowerCase().replaceFirst("^(vl)?(pl|fe)", "");
        if (!word.equals("trending")) return search(word);
        List<Video> all = new ArrayList<>(VIDEOS);
        all.sort((a, b) -> Long.compare(b.views, a.views));
        return all;
    }
}
