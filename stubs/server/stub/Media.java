/*
 * Media files the stand-in converters and hosts serve, generated for the requested video id:
 * mp3 (MPEG-1 Layer III silence frames), m4a (MP4 with an AAC 'mp4a' track of silent frames),
 * mp4 (MP4 with an H.264 'avc1' track of I_PCM frames) and a JPEG cover. The length and the
 * colours follow from the id. Served with HEAD, Content-Length and Range.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Media {

    private static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "m4a", "audio/mp4", "mp4", "video/mp4", "jpg", "image/jpeg");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static void serve(HttpExchange ex, String id, String ext) throws IOException {
        byte[] data = id == null ? null : "mp3".equals(ext) ? mp3(id) : "m4a".equals(ext) ? m4a(id)
                : "mp4".equals(ext) ? mp4(id) : "jpg".equals(ext) ? jpeg(id) : null;
        if (data == null) {
            StubServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        int from = 0, to = data.length - 1, status = 200;
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        // Only a single "bytes=start-" or "bytes=start-end" range is honoured. A suffix range such
        // as "bytes=-500" or a list of ranges does not match, so the whole file goes out with 200.
        // A start past the end still gets 206 instead of the 416 that an RFC 7233 server sends for
        // an unsatisfiable range.
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", TYPES.get(ext));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, to - from + 1);
            try (OutputStream os = ex.getResponseBody()) {
                // sent in pieces at a network's pace, so that a download shows its progress
                for (int at = from; at <= to; at += 8192) {
                    os.write(data, at, Math.min(8192, to + 1 - at));
                    os.flush();
                    pause(at + 8192 <= to ? 80 : 0);
                }
            }
        }
        ex.close();
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
    }

    static int seconds(String id) {
        return 3 + Math.floorMod(id.hashCode(), 5);
    }

    // MPEG-1 Layer III, 128 kbit/s, 48 kHz, mono: 384-byte frames of 1152 samples; empty side info is silence
    static byte[] mp3(String id) {
        byte[] frame = new byte[384];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x94;
        frame[3] = (byte) 0xC4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < seconds(id) * 48000 / 1152; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    // AAC-LC, 44.1 kHz, mono: each raw frame is one empty channel element and the end element (silence)
    static byte[] m4a(String id) {
        byte[][] samples = new byte[seconds(id) * 44100 / 1024][];
        java.util.Arrays.fill(samples, new byte[]{0x01, 0x40, 0x20, 0x07});
        int bitrate = 4 * 8 * 44100 / 1024;
        byte[] esds = full("esds", 0, desc(3, i16(1), b(0), desc(4, b(0x40, 0x15, 0, 0, 0), i32(bitrate), i32(bitrate),
                desc(5, b(0x12, 0x08))), desc(6, b(2))));
        byte[] entry = box("mp4a", new byte[6], i16(1), new byte[8], i16(1), i16(16), new byte[4], i32(44100 << 16), esds);
        return movie("M4A ", "soun", full("smhd", 0, new byte[4]), entry, 44100, 1024, samples, 0, 0);
    }

    // H.264 baseline, 32x32, one IDR frame a second, each macroblock coded as I_PCM in a shade from the id
    static byte[] mp4(String id) {
        int w = 32, h = 32, shade = 16 + Math.floorMod(id.hashCode(), 220);
        Bits sps = new Bits(0x67);
        sps.u(8, 66);
        sps.u(8, 0xC0);
        sps.u(8, 10);
        sps.ue(0);
        sps.ue(0);
        sps.ue(2);
        sps.ue(1);
        sps.u(1, 0);
        sps.ue(w / 16 - 1);
        sps.ue(h / 16 - 1);
        sps.u(3, 0b110);
        sps.u(1, 0);
        Bits pps = new Bits(0x68);
        pps.ue(0);
        pps.ue(0);
        pps.u(2, 0);
        pps.ue(0);
        pps.ue(0);
        pps.ue(0);
        pps.u(3, 0);
        pps.ue(0);
        pps.ue(0);
        pps.ue(0);
        pps.u(3, 0b100);
        byte[][] samples = new byte[seconds(id)][];
        for (int i = 0; i < samples.length; i++) {
            Bits slice = new Bits(0x65);
            slice.ue(0);
            slice.ue(7);
            slice.ue(0);
            slice.u(4, 0);
            slice.ue(i % 2);
            slice.u(2, 0);
            slice.ue(0);
            slice.ue(1);
            for (int mb = 0; mb < w * h / 256; mb++) {
                slice.ue(25);
                while (slice.n != 0) slice.u(1, 0);
                for (int k = 0; k < 384; k++) slice.u(8, k < 256 ? shade : 128);
            }
            byte[] nal = slice.nal();
            samples[i] = concat(i32(nal.length), nal);
        }
        byte[] s = sps.nal(), p = pps.nal();
        byte[] avcC = box("avcC", b(1, 66, 0xC0, 10, 0xFF, 0xE1), i16(s.length), s, b(1), i16(p.length), p);
        byte[] entry = box("avc1", new byte[6], i16(1), new byte[16], i16(w), i16(h), i32(0x480000), i32(0x480000), i32(0),
                i16(1), new byte[32], i16(0x18), i16(-1), avcC);
        return movie("isom", "vide", full("vmhd", 1, new byte[8]), entry, 1000, 1000, samples, w, h);
    }

    static byte[] jpeg(String id) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(id.hashCode(), 360) / 360f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ftyp, moov (one track), mdat; the chunk offset in stco points at the samples in mdat
    private static byte[] movie(String brand, String handler, byte[] mediaHeader, byte[] entry, int timescale, int delta, byte[][] samples, int w, int h) {
        int n = samples.length, duration = n * delta;
        byte[] ftyp = box("ftyp", ascii(brand), i32(0), ascii(brand), ascii("isom"), ascii("mp42"));
        byte[] sizes = new byte[0];
        for (byte[] sample : samples) sizes = concat(sizes, i32(sample.length));
        byte[] matrix = concat(i32(0x10000), new byte[12], i32(0x10000), new byte[12], i32(0x40000000));
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) { // the first pass measures moov, the second writes the offset
            byte[] stbl = box("stbl", full("stsd", 0, i32(1), entry), full("stts", 0, i32(1), i32(n), i32(delta)),
                    full("stsc", 0, i32(1), i32(1), i32(n), i32(1)), full("stsz", 0, i32(0), i32(n), sizes),
                    full("stco", 0, i32(1), i32(moov == null ? 0 : ftyp.length + moov.length + 8)));
            byte[] minf = box("minf", mediaHeader, box("dinf", full("dref", 0, i32(1), full("url ", 1))), stbl);
            byte[] mdia = box("mdia", full("mdhd", 0, i32(0), i32(0), i32(timescale), i32(duration), i16(0x55C4), i16(0)),
                    full("hdlr", 0, i32(0), ascii(handler), new byte[12], ascii("SoundPop\0")), minf);
            byte[] tkhd = full("tkhd", 7, i32(0), i32(0), i32(1), i32(0), i32(duration), new byte[8], i16(0), i16(0),
                    i16(w == 0 ? 0x100 : 0), i16(0), matrix, i32(w << 16), i32(h << 16));
            byte[] mvhd = full("mvhd", 0, i32(0), i32(0), i32(timescale), i32(duration), i32(0x10000), i16(0x100), new byte[10],
                    matrix, new byte[24], i32(2));
            moov = box("moov", mvhd, box("trak", tkhd, mdia));
        }
        return concat(ftyp, moov, box("mdat", samples));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(i32(body.length + 8), ascii(type), body);
    }

    private static byte[] full(String type, int flags, byte[]... parts) {
        return box(type, concat(i32(flags), concat(parts)));
    }

    // an MPEG-4 descriptor: tag, one length byte, body
    private static byte[] desc(int tag, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(b(tag, body.length), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] b(int... values) {
        byte[] r = new byte[values.length];
        for (int i = 0; i < r.length; i++) r[i] = (byte) values[i];
        return r;
    }

    private static byte[] i16(int v) {
        return b(v >> 8, v);
    }

    private static byte[] i32(int v) {
        return b(v >> 24, v >> 16, v >> 8, v);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // Writes an H.264 NAL unit bit by bit; nal() ends the RBSP and inserts the emulation prevention bytes
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        Bits(int header) {
            out.write(header);
        }

        void u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
        }

        void ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            u(len - 1, 0);
            u(len, v + 1);
        }

        byte[] nal() {
            u(1, 1);
            while (n != 0) u(1, 0);
            byte[] raw = out.toByteArray();
            ByteArrayOutputStream esc = new ByteArrayOutputStream();
            int zeros = 0;
            for (byte x : raw) {
                if (zeros == 2 && (x & 0xFF) <= 3) {
                    esc.write(3);
                    zeros = 0;
                }
                esc.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            return esc.toByteArray();
        }
    }
}
