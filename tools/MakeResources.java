// MakeResources: writes the game's binary resources into src/main/resources: the character
// table and two bitmap fonts (fn0-fn3), string packs (I, PACK0, PACK1) from tools/strings,
// settings (c.p), MIDI tracks (a0-a4) and placeholder sprite sheets (soft, arrow, title, hud,
// hudp, fx, shadow, battle, k0-k7). Run from the repo root: java tools/MakeResources.java
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Builds every resource in one run of main; each helper assembles its bytes in memory through a
 * DataOutputStream, which writes big-endian, and save writes them under OUT, replacing any file of
 * the same name.
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources");
    /**
     * Opaque near-black, the outline colour of fighter limbs and bodies and of the battle squares.
     */
    static final int OUTLINE = 0xFF1A1A1A;
    /**
     * Set in main before any other step runs; a character's index in this string is the code that
     * both the fonts and the string packs store, so fonts() and strings() depend on it.
     */
    static String CHARS;

    /**
     * A lambda that writes a resource's bytes; bytes() runs it against an in-memory stream.
     */
    interface Content { void write(DataOutputStream d) throws Exception; }

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        // Index 0 is the space and index 1 the no-break space; neither gets a glyph, as font()
        // starts at index 2.
        StringBuilder sb = new StringBuilder(" \u00A0");
        for (char c = '!'; c <= '~'; c++) sb.append(c);
        CHARS = sb.append("\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF\u00A9\u2013").toString();
        fonts();
        strings();
        // c.p holds three single bytes and one short, 5 bytes in all.
        save("c.p", bytes(d -> { d.writeByte(100); d.writeByte(80); d.writeByte(0); d.writeShort(30000); }));
        midi();
        sheets();
    }

    static byte[] bytes(Content content) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        content.write(d);
        // Flushing before toByteArray makes sure everything the lambda wrote is in the array.
        d.flush();
        return b.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(new File(OUT, name).toPath(), data);
        System.out.println(name + " " + data.length);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * Chunk layout: all entries' lengths first, one int each, then the entries back to back; an
     * entry's data starts at 4 times the entry count plus the lengths before it, so in fn0, with
     * two entries, the table starts at byte 8.
     */
    static void chunk(String name, byte[]... entries) throws Exception {
        save(name, bytes(d -> {
            for (byte[] e : entries) d.writeInt(e.length);
            for (byte[] e : entries) d.write(e);
        }));
    }

    /**
     * Antialiasing is off for shapes and text, so edges stay whole pixels with no blended colours.
     */
    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    // ---- fonts
    static void fonts() throws Exception {
        // The TrueType file is read from a fixed system path; createFont throws and the run stops
        // if it is absent.
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
        // Character table: a short count, then each character as a 16-bit code in CHARS order.
        byte[] table = bytes(d -> { d.writeShort(CHARS.length()); for (char c : CHARS.toCharArray()) d.writeShort(c); });
        byte[][] f0 = font(base, 18), f1 = font(base, 26);
        // The table is stored once, as the first entry of fn0 beside the small font's metrics;
        // each PNG sheet gets a file of its own, and the large font's metrics go alone in fn2.
        chunk("fn0", table, f0[0]);
        chunk("fn1", f0[1]);
        chunk("fn2", f1[0]);
        chunk("fn3", f1[1]);
    }

    /**
     * Tries sizes from want downward in half-point steps and returns the first whose cell height
     * fits in want pixels and whose glyph positions fit the one-byte fields, as {metrics, PNG
     * sheet}.
     */
    static byte[][] font(Font base, int want) throws Exception {
        Graphics2D tg = gfx(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        int n = CHARS.length();
        for (float size = want; size > 6; size -= 0.5f) {
            Font f = base.deriveFont(size);
            FontMetrics fm = tg.getFontMetrics(f);
            int asc = fm.getAscent(), h = asc + fm.getDescent(), x = 0, y = 0, wmax = 0;
            // The cell height is ascent plus descent, and it must not exceed the height that was
            // asked for.
            if (h > want) continue;
            int[] sx = new int[n], sy = new int[n], adv = new int[n];
            for (int i = 2; i < n; i++) {
                adv[i] = fm.charWidth(CHARS.charAt(i));
                // A new row starts once x has passed 255, because sx is written as one byte; a
                // glyph may begin at 255 and reach past it, so the sheet can be wider than 256.
                if (x > 255) { x = 0; y += h; }
                sx[i] = x; sy[i] = y; x += adv[i];
                wmax = Math.max(wmax, x);
            }
            // sy is also one byte, so a layout whose last row starts below 255 is dropped and the
            // next smaller size is tried.
            if (y > 255) continue;
            // y is always a multiple of h, so this is the row count; for example h = 20 and a last
            // row at y = 60 give 4 rows.
            int rows = y / h + 1, sp = fm.charWidth(' ');
            BufferedImage img = new BufferedImage(wmax, rows * h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = gfx(img);
            g.setFont(f);
            g.setColor(Color.WHITE);
            for (int i = 2; i < n; i++) {
                // Clipping to the glyph's own cell keeps any overhang from painting into its
                // neighbours.
                g.setClip(sx[i], sy[i], adv[i], h);
                g.drawString(String.valueOf(CHARS.charAt(i)), sx[i], sy[i] + asc);
            }
            System.out.println("font size " + size + ": cellHeight " + h + ", ascent " + asc + ", space " + sp + ", sheet " + wmax + "x" + rows * h);
            byte[] m = bytes(d -> {
                // Header: cell height, ascent, space advance and a constant 1 as bytes, then the
                // glyph count (n - 2, since the two spaces have no glyph) and the row count as
                // shorts.
                d.writeByte(h); d.writeByte(asc); d.writeByte(sp); d.writeByte(1);
                d.writeShort(n - 2); d.writeShort(rows);
                for (int i = 2; i < n; i++) {
                    // Each glyph takes 7 bytes: its index in CHARS as a short, then advance,
                    // height, sheet x, sheet y and ascent as single bytes.
                    d.writeShort(i); d.writeByte(adv[i]); d.writeByte(h);
                    d.writeByte(sx[i]); d.writeByte(sy[i]); d.writeByte(asc);
                }
            });
            return new byte[][] {m, png(img)};
        }
        // Reached only when every size down to 6.5 has failed.
        throw new IllegalStateException("no font size fits");
    }

    // ---- strings
    static final int[][] SLOTS = {{0, 199}, {200, 299}, {600, 705}};

    static void strings() throws Exception {
        String[] src = {"en", "de"}, names = new String[2];
        for (int p = 0; p < 2; p++) {
            Map<Integer, List<Integer>> m = new HashMap<>();
            for (String l : Files.readAllLines(Paths.get("tools/strings", src[p] + ".txt"), StandardCharsets.UTF_8)) {
                // Only the first #name line counts; like any # line it is then skipped as a
                // comment.
                if (l.startsWith("#name ") && names[p] == null) names[p] = l.substring(6).trim();
                if (l.startsWith("#") || l.isBlank()) continue;
                // Id and text are split at the first TAB; any later tab stays in the text and
                // fails in encode, as a tab is not in the table.
                int t = l.indexOf('\t');
                if (t < 0) throw new IllegalArgumentException(src[p] + ": no TAB in line: " + l);
                int id = Integer.parseInt(l.substring(0, t).trim());
                boolean ok = false;
                for (int[] s : SLOTS) ok |= id >= s[0] && id <= s[1];
                // Rejects ids outside every range and ids repeated within one language file.
                if (!ok || m.containsKey(id)) throw new IllegalArgumentException(src[p] + ": bad or duplicate id " + id);
                m.put(id, encode(src[p] + " id " + id, l.substring(t + 1)));
            }
            if (names[p] == null) throw new IllegalArgumentException(src[p] + ": missing #name line");
            byte[][] data = new byte[3][];
            for (int s = 0; s < 3; s++) {
                int[] r = SLOTS[s];
                data[s] = bytes(d -> {
                    // Section: first id and id count, then for each id a short length and that
                    // many codes; the range 200 to 299 starts with 200 and 100, and a missing id
                    // is written as length 0.
                    d.writeShort(r[0]); d.writeShort(r[1] - r[0] + 1);
                    for (int id = r[0]; id <= r[1]; id++) {
                        List<Integer> v = m.getOrDefault(id, List.of());
                        d.writeShort(v.size());
                        for (int x : v) d.writeShort(x);
                    }
                });
            }
            // Header of three shorts, each an offset counted from the end of its own short; with a
            // 6-byte header, offset 0 is 6 - 2 = 4 and offset 1 is 6 + length of section 0 - 4.
            save("PACK" + p, bytes(d -> {
                int pos = 6;
                for (int s = 0; s < 3; s++) {
                    int off = pos - (2 * s + 2);
                    // Each offset is written as a short, so anything over 65535 stops the build.
                    if (off > 65535) throw new IllegalStateException("pack too big");
                    d.writeShort(off);
                    pos += data[s].length;
                }
                for (byte[] b : data) d.write(b);
            }));
        }
        save("I", bytes(d -> {
            // Two header bytes, then for each pack its index and its #name in the modified UTF-8
            // of writeUTF.
            d.writeByte(2); d.writeByte(1);
            for (int p = 0; p < 2; p++) {
                // The result is discarded; the call only throws if a character of the name is not
                // in the table.
                encode("pack name", names[p]);
                d.writeByte(p); d.writeUTF(names[p]);
            }
        }));
    }

    /**
     * Turns text into CHARS indices with two escapes: backslash followed by n becomes 0xFFFE, and
     * a number in braces becomes 0xFFFF followed by that number; for example "A{12}" gives 34,
     * 0xFFFF, 12, since '!' is at index 2 and 'A' comes 32 places later.
     */
    static List<Integer> encode(String where, String t) {
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // e is the first '}' at or after i, or -1 when there is none.
            int e = t.indexOf('}', i);
            if (c == '\\' && i + 1 < t.length() && t.charAt(i + 1) == 'n') { v.add(0xFFFE); i++; }
            else if (c == '{' && e > i + 1 && t.substring(i + 1, e).matches("\\d+")) {
                // i jumps to the '}', and the loop's increment then moves past it.
                v.add(0xFFFF); v.add(Integer.parseInt(t.substring(i + 1, e))); i = e;
            } else {
                int k = CHARS.indexOf(c);
                // The message names the file, the id and the character's code point, so the source
                // line can be found.
                if (k < 0) throw new IllegalArgumentException(where + ": char '" + c + "' (U+" + String.format("%04X", (int) c) + ") not in the char table");
                v.add(k);
            }
        }
        return v;
    }

    // ---- MIDI: 8 ticks per quarter at 120 bpm, one tick = 62.5 ms; notes are (channel, key, start, length)
    static void midi() throws Exception {
        // The first array lists channel and program pairs; the notes follow as groups of four
        // ints, in the order given above.
        track("a0", new int[] {0, 61, 1, 38}, 0, 60, 0, 4, 0, 63, 4, 4, 0, 67, 8, 4, 0, 70, 12, 4, 0, 72, 16, 8,
            0, 70, 24, 4, 0, 67, 28, 4, 0, 65, 32, 8, 0, 67, 40, 8, 0, 72, 48, 16, 0, 67, 48, 16,
            1, 36, 0, 16, 1, 39, 16, 16, 1, 41, 32, 16, 1, 36, 48, 16, 9, 36, 0, 2, 9, 38, 8, 2, 9, 36, 16, 2,
            9, 38, 24, 2, 9, 36, 32, 2, 9, 38, 40, 2, 9, 49, 48, 8);
        // Four bars of 32 ticks, four quarters at 8 ticks each; each bar holds 10 notes of 4 ints,
        // one bass note, eight arpeggio notes and one drum hit, so m has 4 × 10 × 4 = 160 ints.
        int[] roots = {57, 53, 48, 55};
        int[] m = new int[4 * 4 * 10];
        for (int b = 0, k = 0; b < 4; b++) {
            // A 3-semitone third in the first bar and 4 in the other three: a minor chord, then
            // major ones.
            int r = roots[b], third = b == 0 ? 3 : 4;
            // The bass note sounds an octave below the root for the whole 32-tick bar.
            m[k++] = 1; m[k++] = r - 12; m[k++] = b * 32; m[k++] = 32;
            int[] arp = {r + 12, r + 12 + third, r + 19, r + 24, r + 19, r + 12 + third, r + 12, r + 19};
            // Eight notes of 4 ticks, eighths at 8 ticks per quarter, fill the bar: 8 × 4 = 32.
            for (int j = 0; j < 8; j++) { m[k++] = 0; m[k++] = arp[j]; m[k++] = b * 32 + j * 4; m[k++] = 4; }
            // Channel 9, counted from zero, is the General MIDI percussion channel; one hit falls
            // at tick 8 of each bar.
            m[k++] = 9; m[k++] = 42; m[k++] = b * 32 + 8; m[k++] = 2;
        }
        track("a1", new int[] {0, 80, 1, 33}, m);
        // No program changes, so only drums on channel 9 sound.
        track("a2", new int[0], 9, 36, 0, 3, 9, 38, 0, 3);
        track("a3", new int[] {0, 121}, 0, 84, 0, 2, 0, 72, 2, 2, 9, 69, 0, 2);
        track("a4", new int[] {0, 56, 1, 61}, 0, 72, 0, 4, 0, 67, 4, 4, 0, 64, 8, 4, 0, 60, 12, 4,
            1, 48, 16, 16, 1, 55, 16, 16, 0, 60, 16, 16, 9, 49, 16, 8);
    }

    static void track(String name, int[] programs, int... notes) throws Exception {
        Sequence s = new Sequence(Sequence.PPQ, 8);
        Track t = s.createTrack();
        // The standard set-tempo meta event (type 0x51, three data bytes giving microseconds per
        // quarter note), placed at tick 0.
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {7, (byte) 0xA1, 0x20}, 3), 0));
        // Program changes come as channel and program pairs, all at tick 0 before any note.
        for (int i = 0; i < programs.length; i += 2)
            t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, programs[i], programs[i + 1], 0), 0));
        for (int i = 0; i < notes.length; i += 4) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, notes[i], notes[i + 1], 100), notes[i + 2]));
            // Each note is switched on with velocity 100 and off at its start plus its length in
            // ticks.
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, notes[i], notes[i + 1], 0), notes[i + 2] + notes[i + 3]));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file, which holds a single track.
        MidiSystem.write(s, 0, b);
        save(name, b.toByteArray());
    }

    // ---- sprite sheets
    static class Sheet {
        List<BufferedImage> img = new ArrayList<>();
        List<int[]> anchor = new ArrayList<>();
        List<String> anims = new ArrayList<>();
        int skins = 1;

        Graphics2D addFrame(int w, int h, int ax, int ay) {
            BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.add(b);
            anchor.add(new int[] {ax, ay});
            return gfx(b);
        }

        /**
         * Each string is one animation: a first letter, 'L' or any other, then comma-separated
         * frame index and duration pairs; "O0,100,1,100,2,100" shows frames 0, 1 and 2 for 100
         * each.
         */
        Sheet addAnims(String... s) { anims.addAll(Arrays.asList(s)); return this; }

        /**
         * Packs frames into rows, tallest first: each row fills left to right until the next frame
         * would pass width, which is first raised to the widest frame so every frame fits in some
         * row.
         */
        void save(String name, int width) throws Exception {
            int n = img.size(), x = 0, y = 0, rowH = 0, w = 0;
            int[][] pos = new int[n][];
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) { order[i] = i; width = Math.max(width, img.get(i).getWidth()); }
            // Sorted by height, tallest first; Arrays.sort on objects is stable, so frames of
            // equal height keep the order they were added in.
            Arrays.sort(order, (p, q) -> img.get(q).getHeight() - img.get(p).getHeight());
            for (int i : order) {
                BufferedImage b = img.get(i);
                // On overflow the next row starts below the tallest frame of the finished one.
                if (x + b.getWidth() > width) { x = 0; y += rowH; rowH = 0; }
                pos[i] = new int[] {x, y};
                x += b.getWidth();
                w = Math.max(w, x);
                rowH = Math.max(rowH, b.getHeight());
            }
            // The sheet is as wide as the widest row and ends at the bottom of the last row.
            BufferedImage all = new BufferedImage(w, y + rowH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = all.createGraphics();
            // Every frame is drawn at its packed place, and the index keeps frames in the order
            // they were added, not the packed order.
            for (int i = 0; i < n; i++) g.drawImage(img.get(i), pos[i][0], pos[i][1], null);
            byte[] p = png(all);
            MakeResources.save(name, bytes(d -> {
                // Index: frame count, then six shorts per frame (sheet x, sheet y, width, height,
                // anchor x, anchor y); then the animations, the skin count and the PNG with its
                // int length before it.
                d.writeShort(n);
                for (int i = 0; i < n; i++) {
                    d.writeShort(pos[i][0]); d.writeShort(pos[i][1]);
                    d.writeShort(img.get(i).getWidth()); d.writeShort(img.get(i).getHeight());
                    d.writeShort(anchor.get(i)[0]); d.writeShort(anchor.get(i)[1]);
                }
                d.writeShort(anims.size());
                for (String a : anims) {
                    String[] v = a.substring(1).split(",");
                    // The first letter becomes a flag byte, 1 for 'L' and 0 for anything else,
                    // followed by the number of pairs.
                    d.writeByte(a.charAt(0) == 'L' ? 1 : 0);
                    d.writeShort(v.length / 2);
                    for (String s : v) d.writeShort(Integer.parseInt(s));
                }
                d.writeShort(skins);
                d.writeInt(p.length);
                d.write(p);
            }));
        }
    }

    static void fill(Graphics2D g, int argb, Shape s) { g.setColor(new Color(argb, true)); g.fill(s); }

    /**
     * Fills the shape, then strokes its outline in the line colour at width lw.
     */
    static void shape(Graphics2D g, int argb, int line, float lw, Shape s) {
        fill(g, argb, s);
        g.setColor(new Color(line, true));
        g.setStroke(new BasicStroke(lw));
        g.draw(s);
    }

    /**
     * Coordinates come as x, y pairs; the path is closed back to the first point.
     */
    static Shape poly(double... xy) {
        Path2D p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.closePath();
        return p;
    }

    /**
     * Centre and radii, turned into the bounding box that Ellipse2D takes.
     */
    static Shape oval(double cx, double cy, double rx, double ry) { return new Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry); }

    /**
     * Alternates outer and inner radius over 2 × pts points, beginning at the top (-π/2); a
     * 6-point star has 12 corners, 30° apart.
     */
    static Shape star(double cx, double cy, double ro, double ri, int pts) {
        double[] xy = new double[pts * 4];
        for (int i = 0; i < pts * 2; i++) {
            double a = Math.PI * i / pts - Math.PI / 2, r = i % 2 == 0 ? ro : ri;
            xy[2 * i] = cx + r * Math.cos(a); xy[2 * i + 1] = cy + r * Math.sin(a);
        }
        return poly(xy);
    }

    /**
     * Fills the whole frame with the border colour, then the inside inset by bw; with bw 0 the
     * inside covers it all.
     */
    static void box(Graphics2D g, int w, int h, int fillC, int border, int bw) {
        fill(g, border, new Rectangle(0, 0, w, h));
        fill(g, fillC, new Rectangle(bw, bw, w - 2 * bw, h - 2 * bw));
    }

    static void sheets() throws Exception {
        Sheet s = new Sheet();
        Graphics2D g = s.addFrame(96, 44, 0, 0);
        // A rim 2 pixels wide in the lighter colour shows around the dark rounded fill.
        fill(g, 0xFFA0C0FF, new RoundRectangle2D.Double(0, 0, 96, 44, 16, 16));
        fill(g, 0xFF1A2A6C, new RoundRectangle2D.Double(2, 2, 92, 40, 14, 14));
        s.save("soft", 96);

        s = new Sheet();
        // Four triangles, one per frame: the first two in 40x24 frames and the other two in 24x40
        // frames.
        double[][] arrows = {{20, 1, 38, 22, 1, 22}, {20, 22, 38, 1, 1, 1}, {1, 20, 22, 1, 22, 38}, {22, 20, 1, 1, 1, 38}};
        for (int i = 0; i < 4; i++) shape(s.addFrame(i < 2 ? 40 : 24, i < 2 ? 24 : 40, 0, 0), 0xFFFFD020, 0xFF302000, 2, poly(arrows[i]));
        s.save("arrow", 128);

        s = new Sheet();
        box(s.addFrame(240, 56, 0, 0), 240, 56, 0xFF182848, 0xFF6080C0, 2);
        box(s.addFrame(240, 36, 0, 0), 240, 36, 0xFFC02020, 0xFFFFD020, 3);
        // With border width 0 the frame is one solid colour.
        box(s.addFrame(200, 4, 0, 0), 200, 4, 0xFFE0E0E0, 0xFFE0E0E0, 0);
        g = s.addFrame(360, 10, 0, 0);
        box(g, 360, 10, 0xFF203060, 0xFF203060, 0);
        // A 2-pixel yellow line along the bottom of the 10-pixel bar.
        fill(g, 0xFFFFD020, new Rectangle(0, 8, 360, 2));
        s.save("title", 360);

        // Two HUD sheets with the same layout and frame order, differing only in colours.
        hud("hud", 0x80808080, 0xD0FFFFFF, 0x90FFE060, 0x90D02020, 0xD0FF6060);
        hud("hudp", 0x80607898, 0xD0E0F0FF, 0x9060E0FF, 0x90C02060, 0xD0FF60A0);

        s = new Sheet();
        // Three ovals that grow while their alpha falls, 0xC0, 0x90, then 0x60, as 0x30000000 is
        // taken off once per step.
        for (int i = 0; i < 3; i++) fill(s.addFrame(40, 16, 20, 8), 0xC0B0A080 - i * 0x30000000, oval(20, 8, 8 + 6 * i, 3 + 2 * i));
        for (int i = 0; i < 3; i++) {
            g = s.addFrame(32, 32, 16, 16);
            if (i < 2) shape(g, 0xFF4080FF, 0xFFFFFFFF, 1, star(16, 16, 9 + 5 * i, 4 + 2 * i, 6));
            fill(g, i < 2 ? 0xFFFFFFFF : 0x804080FF, oval(16, 16, 4 + 4 * i, 4 + 4 * i));
        }
        for (int i = 0; i < 3; i++) {
            g = s.addFrame(36, 36, 18, 18);
            shape(g, i < 2 ? 0xFFFF9020 : 0x80FF9020, 0xFFFFE040, 1, star(18, 18, 10 + 4 * i, 4 + 2 * i, 8));
            if (i < 2) fill(g, 0xFFFFF060, star(18, 18, 6 + 3 * i, 3, 8));
        }
        for (int i = 0; i < 4; i++) {
            g = s.addFrame(56, 56, 28, 28);
            fill(g, i < 3 ? 0xFFE02020 : 0x80E02020, star(28, 28, 14 + 5 * i, 6 + 3 * i, 10));
            if (i < 3) fill(g, 0xFFFFFFFF, oval(28, 28, 5 + 3 * i, 5 + 3 * i));
        }
        // 13 frames: ovals 0-2, the first stars 3-5, the second stars 6-8 and bursts 9-12; each
        // animation plays one group in order.
        s.addAnims("O0,100,1,100,2,100", "O3,70,4,70,5,60", "O6,80,7,90,8,80", "O9,90,10,90,11,90,12,80").save("fx", 128);

        s = new Sheet();
        // Five shadow sizes, each frame anchored at its centre and given a one-frame animation of
        // duration 1000.
        int[][] sh = {{64, 12}, {64, 12}, {52, 10}, {40, 8}, {28, 6}};
        for (int i = 0; i < 5; i++) {
            fill(s.addFrame(sh[i][0], sh[i][1], sh[i][0] / 2, sh[i][1] / 2), 0x60000000, new Ellipse2D.Double(0, 0, sh[i][0], sh[i][1]));
            s.addAnims("L" + i + ",1000");
        }
        s.save("shadow", 128);

        s = new Sheet();
        int[][] q = {{3, 3}, {25, 3}, {25, 25}, {3, 25}};
        // Each frame lights a different one of the four squares, and the animation steps through
        // them at 150 each.
        for (int i = 0; i < 4; i++) {
            g = s.addFrame(48, 48, 24, 24);
            for (int j = 0; j < 4; j++) shape(g, i == j ? 0xFFFFD020 : 0xFF404860, OUTLINE, 1, new Rectangle(q[j][0], q[j][1], 20, 20));
        }
        s.addAnims("L0,150,1,150,2,150,3,150").save("battle", 96);

        // One fighter sheet per colour, k0 to k7.
        int[] kindColours = {0xD03030, 0x3050D0, 0x30A040, 0xF08020, 0x8040C0, 0x20A0A0, 0x8B5A2B, 0x505050};
        String[] p = POSES.trim().split("\\s+");
        for (int k = 0; k < 8; k++) {
            s = new Sheet();
            // Frames are added skin by skin, 20 poses per skin, so skin k's pose p is frame k × 20
            // + p, and the ANIMS indices, 0 to 19, name poses.
            s.skins = 4;
            int kindColour = 0xFF000000 | kindColours[k];
            // Shirt and pants colours for the four skins: the kind's colour with a darker shade of
            // it, then white, dark and yellow sets.
            int[][] skinColours = {{kindColour, shade(kindColour, 0.6)}, {0xFFF4F4F4, 0xFFD0D0D0}, {0xFF383838, 0xFF202020}, {0xFFF0C030, 0xFFA07818}};
            for (int sk = 0; sk < 4; sk++)
                for (int i = 0; i < 20; i++) {
                    int[] v = new int[26];
                    // 26 numbers per pose: frame width and height, anchor x and y, then 11 points
                    // of two coordinates each.
                    for (int j = 0; j < 26; j++) v[j] = Integer.parseInt(p[i * 26 + j]);
                    // Only pose 19, the last, gets the extra blob.
                    fighter(s.addFrame(v[0], v[1], v[2], v[3]), v, kindColour, skinColours[sk][0], skinColours[sk][1], i == 19);
                }
            s.addAnims(ANIMS.trim().split("\\s+")).save("k" + k, 512);
        }
    }

    /**
     * Frame 0 is the pad, a 150-pixel square of 50-pixel cells with an arrow in each cell but the
     * middle one; then come 6 lit cells, the button and its pressed form, a thin outlined bar and
     * a rounded box with two bars, 11 frames in all.
     */
    static void hud(String name, int pad, int arrow, int lit, int btn, int pressed) throws Exception {
        Sheet s = new Sheet();
        Graphics2D g = s.addFrame(150, 150, 0, 0);
        shape(g, pad, arrow, 2, new Rectangle(1, 1, 148, 148));
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 3; i++) {
                if (i == 1 && j == 1) continue;
                // The unit vector from the centre cell to this one; diagonals are divided by √2,
                // and l is never 0 because the centre cell is skipped.
                double dx = i - 1, dy = j - 1, l = Math.hypot(dx, dy), cx = 25 + 50 * i, cy = 25 + 50 * j;
                dx /= l; dy /= l;
                // Triangle tip 14 pixels along the direction; its base lies 7 pixels back and
                // reaches 11 pixels to either side.
                fill(g, arrow, poly(cx + 14 * dx, cy + 14 * dy, cx - 7 * dx - 11 * dy, cy - 7 * dy + 11 * dx, cx - 7 * dx + 11 * dy, cy - 7 * dy - 11 * dx));
            }
        // Column and row of each lit cell: top, bottom, right, left, top right, top left.
        int[][] cells = {{1, 0}, {1, 2}, {2, 1}, {0, 1}, {2, 0}, {0, 0}};
        for (int[] c : cells) shape(s.addFrame(150, 150, 0, 0), lit, arrow, 2, new Rectangle(c[0] * 50 + 1, c[1] * 50 + 1, 48, 48));
        shape(s.addFrame(64, 64, 0, 0), btn, arrow, 2, new Ellipse2D.Double(1, 1, 61, 61));
        shape(s.addFrame(64, 64, 0, 0), pressed, 0xFFFFFFFF, 2, new Ellipse2D.Double(1, 1, 61, 61));
        g = s.addFrame(140, 14, 0, 0);
        g.setColor(new Color(arrow, true));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 137, 11);
        g = s.addFrame(60, 44, 0, 0);
        fill(g, pad, new RoundRectangle2D.Double(0, 0, 60, 44, 10, 10));
        fill(g, arrow, new Rectangle(19, 9, 8, 26));
        fill(g, arrow, new Rectangle(33, 9, 8, 26));
        s.save(name, 512);
    }

    /**
     * Scales red, green and blue by f and returns an opaque colour; 0xD03030 at 0.6 becomes
     * 0xFF7C1C1C, since 208 × 0.6 truncates to 124 and 48 × 0.6 to 28.
     */
    static int shade(int argb, double f) {
        Color c = new Color(argb, true);
        return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f)).getRGB();
    }

    // per pose: frame w h, anchor x y, then hip, neck, head, back elbow, back hand, front elbow,
    // front hand, back knee, back foot, front knee, front foot (x y relative to the anchor)
    static final String POSES =
        "60 110 30 110 0 -52 2 -84 3 -95 -6 -66 8 -76 12 -70 18 -82 -8 -28 -12 -5 10 -28 10 -5 "
        + "60 110 30 110 0 -52 2 -84 3 -95 -4 -66 10 -74 12 -70 18 -82 -10 -28 -20 -5 12 -28 16 -5 "
        + "60 70 30 70 -2 -26 3 -48 6 -58 -2 -34 10 -42 12 -36 18 -46 -14 -18 -18 -5 14 -22 14 -5 "
        + "60 90 30 90 0 -40 1 -68 2 -79 -10 -54 -16 -62 12 -56 18 -66 10 -22 -6 -10 16 -30 6 -14 "
        + "60 110 30 110 -2 -52 -12 -82 -18 -92 -20 -74 -22 -86 2 -70 12 -62 -10 -28 -16 -5 6 -28 10 -5 "
        + "60 100 30 100 -4 -50 12 -72 18 -80 6 -58 2 -48 14 -56 8 -48 -10 -28 -14 -5 4 -28 8 -5 "
        + "110 30 55 30 6 -10 -26 -10 -40 -11 -20 -4 -8 -4 -14 -16 -4 -20 24 -6 42 -5 26 -12 44 -8 "
        + "60 110 30 110 0 -52 2 -84 3 -95 8 -70 12 -88 14 -74 17 -92 -8 -28 -12 -5 10 -28 10 -5 "
        + "60 70 30 70 -2 -26 3 -48 6 -58 8 -36 12 -52 14 -38 17 -56 -14 -18 -18 -5 14 -22 14 -5 "
        + "60 110 30 110 -2 -52 -4 -84 -3 -95 8 -68 16 -78 -18 -72 -10 -82 -10 -28 -16 -5 12 -28 16 -5 "
        + "100 110 30 110 0 -52 6 -84 8 -95 -12 -70 -4 -78 26 -81 49 -80 -12 -28 -20 -5 14 -28 18 -5 "
        + "110 110 30 110 -2 -52 -12 -82 -17 -93 -22 -68 -22 -58 0 -74 8 -84 -4 -28 -6 -5 30 -64 60 -70 "
        + "120 70 30 70 -2 -26 -6 -48 -8 -59 -18 -30 -22 -16 6 -38 14 -46 -14 -16 -22 -5 30 -14 71 -8 "
        + "60 125 30 125 0 -54 4 -84 -1 -95 -12 -70 -4 -62 12 -100 14 -114 -8 -28 -12 -5 10 -30 12 -5 "
        + "90 110 30 110 0 -52 6 -83 9 -94 18 -72 38 -70 22 -78 39 -77 -10 -28 -14 -5 12 -28 16 -5 "
        + "90 60 45 60 10 -26 -20 -32 -33 -36 -24 -20 -34 -14 -14 -46 -6 -54 28 -26 34 -34 24 -40 30 -50 "
        + "60 80 30 80 -4 -32 0 -58 2 -69 -12 -46 -14 -36 10 -44 14 -34 -4 -6 -20 -5 14 -30 14 -5 "
        + "70 100 30 100 -2 -48 14 -76 22 -86 2 -60 -12 -56 24 -66 30 -76 -14 -24 -24 -12 12 -28 14 -5 "
        + "100 90 30 90 0 -44 -3 -68 -5 -79 -16 -58 -22 -66 10 -60 18 -68 14 -30 0 -16 28 -36 50 -28 "
        + "130 110 30 110 -2 -52 4 -83 6 -94 20 -72 38 -70 22 -80 40 -76 -14 -28 -24 -5 14 -28 20 -5 ";

    /**
     * Animations in the format Sheet.addAnims reads; the frame numbers are pose indices.
     */
    static final String ANIMS =
        "L0,400 L1,150,0,150 O17,300 L1,150,0,150 O17,300 L2,300 O2,80,3,400 L3,200 O2,120 L17,150,1,150 "
        + "O17,200 O4,300 O5,300 O4,300 O5,300 O15,400 L7,300 L8,300 O14,400 L15,400 O6,600 O16,400 "
        + "O16,400 O16,400 O3,400 O16,400 O3,400 O0,200 O0,200 "
        + "O9,100,10,50,9,150 O9,150,11,100,9,200 O2,100,12,50,2,150 O2,150,12,100,2,200 O9,150,13,100,9,250 "
        + "O9,200,11,100,9,250 O3,100,18,300,3,100 O9,300,19,100,9,300 O17,100,10,150,9,200 O9,100,14,100,9,200 "
        + "O14,100,10,100,9,300 O9,200,10,100,9,250 O2,150,13,150,9,300 O9,250,11,100,9,300 O9,200,10,100,9,200 "
        + "O9,200,13,100,9,250 O17,150,10,150,9,200 O2,200,12,100,2,250";

    /**
     * a, b and c are indices into v of x values, with y in the next slot; the outline is stroked 2
     * pixels wider first, then the two segments go on top in their own colours, then the end: a
     * round 5-pixel end when er > 0, else a flatter oval shifted 2 pixels forward.
     */
    static void limb(Graphics2D g, int w, int[] v, int a, int b, int c, int top, int low, int end, double er) {
        Path2D p = new Path2D.Double();
        p.moveTo(v[a], v[a + 1]); p.lineTo(v[b], v[b + 1]); p.lineTo(v[c], v[c + 1]);
        g.setColor(new Color(OUTLINE));
        g.setStroke(new BasicStroke(w + 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(p);
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(top));
        g.drawLine(v[a], v[a + 1], v[b], v[b + 1]);
        g.setColor(new Color(low));
        g.drawLine(v[b], v[b + 1], v[c], v[c + 1]);
        shape(g, end, OUTLINE, 1, er > 0 ? oval(v[c], v[c + 1], 5, 5) : oval(v[c] + 2, v[c + 1], 6.5, 4.5));
    }

    static void fighter(Graphics2D g, int[] v, int kindColour, int shirt, int pants, boolean blob) {
        // Moves the origin to the anchor, since pose points are given relative to it.
        g.translate(v[2], v[3]);
        int skin = 0xFFE0B088, shoe = 0xFF4A3020;
        // Drawn back to front: back arm, back leg, torso, front leg, head, then front arm; v[4],
        // v[6] and v[8] hold the hip, neck and head.
        limb(g, 7, v, 6, 10, 12, shade(shirt, 0.8), shade(skin, 0.85), shade(kindColour, 0.8), 1);
        limb(g, 9, v, 4, 18, 20, shade(pants, 0.8), shade(pants, 0.8), shoe, 0);
        // The normal to the hip-to-neck line, scaled to 9, makes the torso a band 18 pixels wide.
        double dx = v[6] - v[4], dy = v[7] - v[5], l = Math.hypot(dx, dy), nx = -dy / l * 9, ny = dx / l * 9;
        shape(g, shirt, OUTLINE, 1, poly(v[4] + nx, v[5] + ny, v[6] + nx, v[7] + ny, v[6] - nx, v[7] - ny, v[4] - nx, v[5] - ny));
        // The lowest 30% of the torso, from the hip, is painted over in the pants colour.
        double mx = v[4] + dx * 0.3, my = v[5] + dy * 0.3;
        shape(g, pants, OUTLINE, 1, poly(v[4] + nx, v[5] + ny, mx + nx, my + ny, mx - nx, my - ny, v[4] - nx, v[5] - ny));
        limb(g, 9, v, 4, 22, 24, pants, pants, shoe, 0);
        shape(g, skin, OUTLINE, 1, oval(v[8], v[9], 10, 10));
        // Half the head, from 50° round through 180°, is covered by the hair.
        fill(g, 0xFF3A2410, new Arc2D.Double(v[8] - 10, v[9] - 10, 20, 20, 50, 180, Arc2D.PIE));
        // A headband in the kind's colour, 3 pixels high.
        fill(g, kindColour, new Rectangle(v[8] - 10, v[9] - 5, 20, 3));
        fill(g, OUTLINE, new Rectangle(v[8] + 5, v[9] - 1, 2, 3));
        limb(g, 7, v, 6, 14, 16, shirt, skin, kindColour, 1);
        if (blob) {
            // The blob sits at a fixed place from the anchor; in pose 19's 130-pixel frame with
            // anchor x 30 its right edge is 30 + 72 + 17 = 119, inside the frame.
            shape(g, 0xFF80E8FF, 0xFF2060C0, 1, oval(72, -70, 17, 17));
            fill(g, 0xFFFFFFC0, oval(72, -70, 10, 10));
        }
    }
}
