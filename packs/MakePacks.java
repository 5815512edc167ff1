import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resource packs src/main/resources/1 ... 8 that the game reads through
 * DataReader (run from the repository root: java packs/MakePacks.java). Pack: u32 count, u32 end
 * offset per entry, then each entry as one lead byte (the sound type in "/7", else 0) and its
 * bytes; numbers little-endian. Each entry holds what its loader reads, in read order; art is
 * plain rectangles, texts are short labels, sounds are short silent WAVs.
 */
public class MakePacks {
    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    static void b(int... v) { for (int x : v) out.write(x); }

    static void s(int... v) { for (int x : v) { out.write(x); out.write(x >> 8); } }

    static void rgb(int... v) { for (int c : v) b(c >> 16, c >> 8, c); }

    static byte[] take() { byte[] d = out.toByteArray(); out.reset(); return d; }

    static void pack(String name, List<byte[]> entries, int lead) throws Exception {
        int end = 0;
        s(entries.size(), 0);
        for (byte[] e : entries) { end += 1 + e.length; s(end, 0); }
        for (byte[] e : entries) { b(lead); out.write(e); }
        Files.write(Path.of("src/main/resources", name), take());
    }

    // ---- "/5" and the sprites of "/4": the Sprite format (Sprite.java's class comment) ----

    /** A sprite: frames of parts {w, h, x, y, colour}, animations of frame indexes. */
    static final class Spr {
        List<int[][]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int[] palettes;   // pixel images with one palette per colour, else filled rectangles

        /** n frames of one w x h box; anchor c = centred, t = top-left; 8 animations of 4 steps. */
        Spr(int n, int w, int h, char anchor, int colour) {
            for (int i = 0; i < n; i++) set(i, w, h, anchor, colour);
            for (int a = 0; a < 8; a++) anims.add(new int[]{a * 4 % n, (a * 4 + 1) % n, (a * 4 + 2) % n, (a * 4 + 3) % n});
        }

        Spr set(int i, int w, int h, char anchor, int colour) {
            return part(i, w, h, anchor == 'c' ? -w / 2 : 0, anchor == 'c' ? -h / 2 : 0, colour);
        }

        Spr part(int i, int w, int h, int x, int y, int colour) {
            while (frames.size() <= i) frames.add(null);
            frames.set(i, new int[][]{{w, h, x, y, colour}});
            return this;
        }

        /** Image of a part: its size, and its colour when it is a rectangle. */
        String key(int[] p) { return p[0] + "x" + p[1] + (palettes == null ? "x" + p[4] : ""); }

        byte[] bytes() {
            Map<String, Integer> images = new LinkedHashMap<>();
            // frames with the same parts share them
            List<int[]> parts = new ArrayList<>();
            Map<String, Integer> firstPart = new LinkedHashMap<>();
            for (int[][] f : frames) {
                if (firstPart.putIfAbsent(Arrays.deepToString(f), parts.size()) != null) continue;
                for (int[] p : f) {
                    images.putIfAbsent(key(p), images.size());
                    parts.add(p);
                }
            }
            s(0);
            s(0, palettes == null ? 0 : 0x100);    // flags: 0x1000000 = palettes and pixels follow
            s(images.size());
            for (String k : images.keySet()) {
                String[] d = k.split("x");
                if (palettes == null) { int c = Integer.parseInt(d[2]); b(254, c, c >> 8, c >> 16, 0); }
                else b(0);
                b(Integer.parseInt(d[0]), Integer.parseInt(d[1]));
            }
            s(parts.size());
            for (int[] p : parts) b(images.get(key(p)), p[2], p[3], 0);
            s(frames.size());
            for (int[][] f : frames) { b(f.length, 0); s(firstPart.get(Arrays.deepToString(f))); }
            s(new int[frames.size() * 2]);
            int steps = 0;
            for (int[] a : anims) steps += a.length;
            s(steps);
            for (int[] a : anims) for (int f : a) b(f, 0, 0, 0, 0);
            s(anims.size());
            int first = 0;
            for (int[] a : anims) { b(a.length, 0); s(first); first += a.length; }
            if (palettes != null) {
                // 2 colours per palette: 0 clear, 1 the colour (bit 15 opaque, 5 bits each RGB);
                // every image is colour 1 in runs of at most 127 pixels
                s(0x5515);
                b(palettes.length, 2);
                for (int c : palettes) s(0, 0x8000 | (c >> 9 & 0x7C00) | (c >> 6 & 0x3E0) | (c >> 3 & 0x1F));
                s(0x27F1);
                for (String k : images.keySet()) {
                    String[] d = k.split("x");
                    int n = Integer.parseInt(d[0]) * Integer.parseInt(d[1]);
                    s((n + 126) / 127 * 2);
                    for (; n > 0; n -= 127) b(128 + Math.min(n, 127), 1);
                }
            }
            return take();
        }
    }

    static byte[] png(int w, int h, int colour) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, colour);
        ImageIO.write(image, "png", out);
        return take();
    }

    // ---- "/2": one entry per location (teamTable rows 0-5): its events, then its track ----

    /** runs of {segments, curve in degrees per segment}, hills of {first segment, length, peak pitch} */
    static byte[] track(int n, int[][] runs, int[][] hills, int sky, int ground, int road, int firstImage) {
        b(1);                                   // one event (section); the race uses event 0
        b(3); s(75, 90, 120);                   // kind 3: time-attack limits 75, 90, 120 s (x1000)
        b(0, 3, 0); s(0); b(0, 0);              // 0 blocks below, 3 laps, -, -, -, lapIndex 0
        out.writeBytes(new byte[32]);
        b(0);                                   // no 5-byte records
        s(n); s(new int[n]);                    // per-segment item codes: none (0 = the track's)
        b(firstImage, firstImage + 1, 72, 104, 128, 64);   // background, backdrop, rows, scales
        rgb(sky, sky - 0x202020, 0x909090, ground, 0xA0A8B0);  // sky, gap, far/near tint, fog
        s(5000);                                // fog start depth
        b(firstImage + 2, firstImage + 3); s(100, 100, 400);  // road textures, strip shading
        rgb(ground, ground - 0x101000, 0);      // off-road even/odd, 3 ignored bytes
        s(768, 800);                            // half road width, height
        rgb(0xFFFFFF, 0xFFFFFF);                // title colour, speed lines
        b(0x23);                                // 2 lanes, marker lanes 0 and 1
        rgb(ground, 0xFFFFA0); b(255);          // bottom band, light tint, no transparent index
        rgb(0xE00000, 0xFFFFFF, 0xFFFF00, road, 0xFF4000);
        s(0, 0, 0);                             // post arrows (unused: no 0xC0|0x10 segment)
        rgb(0x606060, 0x505050);                // walls
        s(100); b(64, 64, 64);                  // boxes beside the road (no 0x2 item)
        b(0);                                   // no box colours
        s(3); b(255, 255, 255, 255); s(0, 0);   // zones: 0 no sprite, 1 flag (sprite 23 frame 0),
        b(23, 0, 255, 255); s(60, 0);           // 2 cone (frame 3, which marks a cone), 60 above
        b(23, 3, 255, 255); s(60, 0);           // the road
        s(0);                                   // no vector models
        s(1); s(160); b(3); rgb(0xE00000, 0xFFFFFF);  // verge type 0: both sides, red/white
        s(4); b(1); s(-400); b(1); s(400);      // sprite items 0-3 {zone, x}: two flags, two cones
        b(2); s(-400); b(2); s(400);
        b(0);                                   // ignored byte; no blocks (event 0 count is 0)
        s(n);
        int[] curve = new int[n];
        int[] pitch = new int[n];
        int i = 0;
        for (int[] r : runs) for (int k = 0; k < r[0]; k++) curve[i++] = r[1];
        for (int[] h : hills) for (int k = 0; k < h[1]; k++) pitch[h[0] + k] = (int) (h[2] * Math.sin(2 * Math.PI * k / h[1]) * 1.0001);
        for (i = 0; i < n; i++) s((curve[i] & 31) << 11 | (pitch[i] & 31) << 6);
        int[] codes = new int[n];               // tile codes: the flags (0x1000 | item) and cones
        codes[60] = 0x1000; codes[120] = 0x1001; codes[90] = 0x4002; codes[150] = 0x4003;  // (0x4000)
        s(codes);
        for (i = 0; i < n; i++) b(0x40);        // every segment: verge type 0
        return take();
    }

    // ---- "/3": string tables ----

    static final String LABELS = "12=Intro 1|13=Title|14=PLEASE |15=WAIT|22=Help|24=Cr|26=Laps|27=Group|31=Press 5|"
        + "33=Exit|34=km/h|35=mph|37=Career|39=Quick race|43=Options|174= cr|176=Lvl|226=Track 5|227=Track 1|"
        + "228=Track 4|230=Track 2|231=Track 3|306=About|373=Car 1|374=Car 3|375=Car 2|376=Car 5|377=Car 8|"
        + "379=Car 7|380=Car 4|381=Car 6|502=Left/right: colour|507=Enter name";

    static byte[] texts(int count) {
        Map<Integer, String> labels = new LinkedHashMap<>();
        for (String l : LABELS.split("\\|")) labels.put(Integer.parseInt(l.split("=")[0]), l.split("=")[1]);
        byte[][] t = new byte[count][];
        int offset = 0;
        s(count, 0);
        for (int i = 0; i < count; i++) {
            t[i] = labels.getOrDefault(i, "Text " + i).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            s(offset += t[i].length);
        }
        for (byte[] x : t) out.writeBytes(x);
        return take();
    }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(Path.of("src/main/resources"));
        List<byte[]> e = new ArrayList<>();

        // "/1": 0 quarter cosine table (512 x u16, 4096 = 1.0); 1, 2 spacing of fonts 0 and 1
        for (int k = 0; k < 512; k++) s((int) Math.round(4096 * Math.cos(k * Math.PI / 1024)));
        e.add(take());
        s(1, 1, 7, 4); e.add(take());
        s(1, 2, 9, 5); e.add(take());
        pack("1", e, 0); e.clear();

        // "/2": locations 0-5 alternate two tracks
        int[][] runsA = {{30, 0}, {18, 5}, {40, 0}, {10, -4}, {10, 4}, {20, 0}, {96, 5}, {30, 0}, {18, 5}, {28, 0}};
        int[][] runsB = {{20, 0}, {12, -6}, {25, 0}, {12, 6}, {10, 0}, {15, 8}, {30, 0}, {8, -5}, {8, 5}, {20, 0}, {15, 8}, {40, 0}, {15, 8}, {30, 0}};
        for (int g = 0; g < 6; g++) {
            e.add(g % 2 == 0
                ? track(300, runsA, new int[][]{{100, 64, 6}, {200, 40, 4}}, 0x60A0E0, 0x308030, 0x707070, 2)
                : track(260, runsB, new int[][]{{40, 48, 5}, {150, 64, 7}}, 0xE0C080, 0xC0A060, 0x806050, 6));
        }
        pack("2", e, 0); e.clear();

        // "/3": tables 0 (menus), 1 (race), 2 (start-up), 3 (challenge goals), all ids 0-519
        for (int t = 0; t < 4; t++) e.add(texts(520));
        pack("3", e, 0); e.clear();

        // "/4": PNG images and two sprites (1 title screen, 3/7 race backdrops)
        e.add(png(128, 64, 0xA00000));
        Spr title = new Spr(1, 176, 208, 't', 0x600000);
        title.frames.set(0, new int[][]{{176, 208, 0, 0, 0x600000}, {120, 40, 28, 40, 0xE0C000}});
        e.add(title.bytes());
        int[][] colours = {{0x80B0E0, 0x406030, 0x707070, 0x808080}, {0xE0D0A0, 0x907040, 0x806050, 0x907060}};
        for (int[] c : colours) {
            e.add(png(176, 48, c[0]));
            Spr backdrop = new Spr(1, 176, 20, 't', c[1]);
            backdrop.frames.set(0, new int[][]{{88, 20, -88, 0, c[1]}, {88, 20, 0, 0, c[1]}});
            e.add(backdrop.bytes());
            e.add(png(64, 16, c[2]));
            e.add(png(64, 16, c[3]));
        }
        while (e.size() < 21) e.add(png(1, 1, 0));
        for (int i = 0; i < 5; i++) e.add(png(176, 30, 0x304080 + i * 0x202000));
        e.add(png(176, 28, 0x400000));
        pack("4", e, 0); e.clear();

        // "/5": sprites 0-53
        Spr[] sp = new Spr[54];
        for (int i = 0; i < 54; i++) sp[i] = new Spr(32, 16, 16, 'c', 0x40C0C0);
        sp[0] = new Spr(1, 4, 6, 't', 0xFFD040);
        // font glyphs are pixels (palettes 0 black, 1 normal, 2 highlight): a rectangle frame
        // would set the screen colour, which the credits' band clear then fills with
        sp[0].palettes = new int[]{0x000000, 0xFFD040, 0xFFFFFF};
        sp[1] = new Spr(160, 12, 12, 't', 0x40C0FF).set(0, 6, 8, 't', 0xFFFFFF);
        for (int f : new int[]{0, 1}) {
            sp[f].anims.clear();
            sp[f].anims.add(new int[144]);
        }
        sp[2] = new Spr(16, 40, 22, 'c', 0x2040E0);
        sp[3] = new Spr(16, 44, 8, 'c', 0x202020);
        sp[4] = new Spr(16, 8, 6, 'c', 0);
        sp[4].palettes = new int[]{0xFFFF80};
        sp[5] = new Spr(16, 12, 12, 'c', 0xC0C0C0);
        sp[23] = new Spr(4, 10, 24, 'c', 0xE00000).set(3, 12, 16, 'c', 0xFF8000);  // flag, cone
        for (int i = 14; i < 22; i++) {
            sp[i] = new Spr(16, 40, 22, 'c', 0);
            sp[i].palettes = new int[]{0xE00000, 0xFFD000, 0x202020, 0xF0F0F0};
        }
        sp[25] = new Spr(32, 80, 16, 'c', 0xE0E000);
        sp[26] = new Spr(32, 24, 24, 'c', 0xFFFFFF);
        sp[27] = new Spr(32, 14, 14, 't', 0xFFC000);
        sp[28] = new Spr(32, 16, 16, 't', 0x800000).set(0, 176, 16, 't', 0x800000).set(1, 24, 16, 't', 0xC00000).set(2, 176, 29, 't', 0x500000);
        sp[29] = new Spr(32, 48, 24, 'c', 0xC0C0C0);
        sp[30] = new Spr(32, 10, 10, 'c', 0xFFFFFF);
        sp[31] = new Spr(32, 40, 12, 't', 0xFF8000);
        sp[32] = new Spr(32, 24, 24, 'c', 0x404040);
        sp[33] = new Spr(32, 16, 16, 't', 0xFFFFFF);
        sp[34] = new Spr(32, 24, 24, 'c', 0xFFFFFF);
        sp[36] = new Spr(32, 20, 20, 'c', 0xFFFFFF).set(2, 76, 12, 't', 0x300000).set(3, 8, 8, 't', 0xFFFF00);
        sp[38] = new Spr(32, 20, 14, 't', 0xFFFFFF);
        sp[44] = new Spr(1, 168, 150, 't', 0x305030).part(0, 168, 150, -84, -50, 0x305030);
        // career backgrounds between the header (16 high) and the bar at 179: hub 45 at (88, 144),
        // calendar 39 at (87, 96), records 40 (one frame a page) at (88, 134); inbox panel 41
        sp[45] = new Spr(32, 16, 16, 'c', 0xFFFFFF).part(0, 176, 163, -88, -128, 0x502020);
        sp[39] = new Spr(32, 20, 14, 't', 0xFFFFFF).part(0, 176, 163, -87, -80, 0x403020);
        sp[40] = new Spr(32, 16, 16, 'c', 0xFFFFFF);
        for (int i = 0; i < 3; i++) sp[40].part(i, 176, 163, -88, -118, 0x302040 + i * 0x100800);
        sp[41] = new Spr(32, 16, 16, 'c', 0xFFFFFF).part(0, 150, 96, -75, -36, 0x202040);
        sp[48] = new Spr(32, 40, 6, 't', 0x00FF00);
        sp[49] = new Spr(32, 10, 10, 't', 0xFFFF00);
        sp[50] = new Spr(32, 40, 8, 't', 0x00C0FF);
        sp[51] = new Spr(32, 12, 12, 't', 0xFF0000);
        sp[52] = new Spr(32, 4, 6, 't', 0xFFFFFF).set(0, 40, 30, 't', 0x202020);
        sp[53] = new Spr(32, 60, 24, 't', 0x202040);
        // route map (with "/8"): node frames 0-4 at their map positions, markers 17 start,
        // 18 current, 20 visited at a node's position, route dots 21-30 between node pairs
        int[][] nodes = {{-60, -20}, {-20, -60}, {40, -50}, {60, 10}, {0, 40}};
        sp[35] = new Spr(32, 8, 8, 't', 0xFFFFFF);
        for (int i = 0; i < 5; i++) sp[35].part(i, 8, 8, nodes[i][0], nodes[i][1], 0xFFFFFF);
        sp[35].part(17, 10, 10, -1, -1, 0x00FF00).part(18, 12, 12, -2, -2, 0xFFFF00).part(20, 10, 10, -1, -1, 0x0080FF);
        for (int a = 0, p = 21; a < 5; a++) for (int c = a + 1; c < 5; c++, p++) {
            sp[35].part(p, 4, 4, (nodes[a][0] + nodes[c][0]) / 2 + 2, (nodes[a][1] + nodes[c][1]) / 2 + 2, 0xFF8000);
        }
        for (Spr x : sp) e.add(x.bytes());
        pack("5", e, 0); e.clear();

        // "/6": cars 0-7: sprite 14 + car, gear speeds up to the top speed of difficultyTable
        int[] top = {315, 290, 360, 324, 295, 330, 263, 260};
        for (int c = 0; c < 8; c++) {
            b(14 + c, 0);
            s(200, 50);                         // width, grip
            s(40, 80, 160, top[c]);             // km/h thresholds
            b(6);
            for (int g = 1; g <= 6; g++) s(top[c] * (g + 2) / 8);
            // params 0-2, 4-11; 6 = the opponent's cruise speed in km/h (a byte), near the top
            b(60, 80, top[c] / 10, 10, 10, Math.min(250, top[c] - 40), 10, 10, 20, 0, 1);
            b(0, 0, 0, 0, 0, 0, 0, 0);          // 6 empty lane lists, pitch, empty trailing list
            e.add(take());
        }
        pack("6", e, 0); e.clear();

        // "/7": sounds 0-6, each 50 ms of silence as an 8 kHz 8-bit mono WAV (lead byte 1 = WAV)
        for (int i = 0; i < 7; i++) {
            b('R', 'I', 'F', 'F'); s(36 + 400, 0); b('W', 'A', 'V', 'E', 'f', 'm', 't', ' ');
            s(16, 0, 1, 1, 8000, 0, 8000, 0, 1, 8); b('d', 'a', 't', 'a'); s(400, 0);
            for (int k = 0; k < 400; k++) b(128);
            e.add(take());
        }
        pack("7", e, 1); e.clear();

        // "/8": route map: size; nodes {frame, name text, location}; dot frames; for each node
        // pair {0, first dot, dot count}; dot order
        s(168, 150);
        int[] names = {227, 230, 231, 228, 226};
        s(15);
        for (int i = 0; i < 5; i++) s(i, names[i], i);
        s(10);
        for (int p = 21; p < 31; p++) s(p);
        s(75);
        for (int a = 0; a < 5; a++) for (int c = 0; c < 5; c++) {
            int lo = Math.min(a, c), hi = Math.max(a, c);
            s(0, lo * (9 - lo) / 2 + hi - lo - 1, a == c ? 0 : 1);
        }
        s(10);
        for (int p = 0; p < 10; p++) s(p);
        e.add(take());
        pack("8", e, 0);
    }
}
