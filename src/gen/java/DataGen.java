/*
 * Turns the text, map and mission sources into the binary files the game loads, and draws simple
 * images for the rest. main reads every text file first so that collectGlyphs can build one glyph
 * order for all languages. encode uses that order for every text bank, so the font and the banks
 * can only be written after it. Images are either ordinary PNGs in length-prefixed blocks or
 * hand-built palette images, whose shared header and pixel records are stored apart so one palette
 * serves several records. Map and mission sources become tile, look and segment files per tile set
 * and per group, all written big-endian through DataOutputStream.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the readable sources in src/gen/data; the build runs it before
 * packing the jar. Arguments: the source folder and the output folder. Every image is a plain
 * placeholder.
 */
public final class DataGen {
    /**
     * Each character is one language code; it names both the source file text-{c}.txt and that
     * language's m, h1 and h2 output files.
     */
    private static final String LANGUAGES = "efigs";
    /**
     * The m bank is padded with empty texts up to this many entries, so a shorter source still
     * gives every index up to 72.
     */
    private static final int BANK_SIZE = 73;
    /**
     * Same direction order as Actor (0 down, 1 right, 2 up, 3 left); writeAssets uses it to place
     * the mark on each lying body.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {1, 0, -1, 0};
    // Cell bytes by map character: the low 7 bits are the tile, bit 7 makes it solid.
    private static final String MAP_CHARS = ".#D_,T*";
    /**
     * Parallel to MAP_CHARS and the tile order: floor, solid wall, solid closed door, walkable
     * open door, carpet, solid table, solid plant.
     */
    private static final int[] MAP_CELLS = {0, 1 | 0x80, 2 | 0x80, 3, 4, 5 | 0x80, 6 | 0x80};
    /**
     * Door lines in a mission write these two cells, so they must stay equal to the 'D' and '_'
     * entries of MAP_CELLS.
     */
    private static final int DOOR_CLOSED = 2 | 0x80;
    private static final int DOOR_OPEN = 3;

    /**
     * Set once at the start of main; every read goes through src and every write through out.
     */
    private static File src;
    private static File out;
    // The font's characters in glyph order; a text byte is an index into it.
    private static String glyphs;

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // LinkedHashMap keeps lm first and then the languages in LANGUAGES order; all of them are
        // scanned for glyphs, so a character used by one language only still gets one.
        Map<String, Map<String, List<String>>> texts = new LinkedHashMap<>();
        texts.put("lm", readSections("lm.txt"));

        for (char lang : LANGUAGES.toCharArray()) {
            texts.put("" + lang, readSections("text-" + lang + ".txt"));
        }

        // Must run before writeFont and before any bank, since both read glyphs.
        collectGlyphs(texts);
        writeFont();
        // The lm bank is padded to at least 7 entries; the h banks pass size 0 and so hold exactly
        // as many texts as their sections.
        write("lm.dat", bank(texts.get("lm").get("lm"), 7));

        for (char lang : LANGUAGES.toCharArray()) {
            Map<String, List<String>> sections = texts.get("" + lang);
            write("m" + lang + ".dat", bank(sections.get("m"), BANK_SIZE));
            write("h" + lang + "1.dat", bank(sections.get("h1"), 0));
            write("h" + lang + "2.dat", bank(sections.get("h2"), 0));
        }

        writeSplashes();
        writeMenus();
        writeAssets();
        writeMissions();
    }

    // ---- Texts ----

    /**
     * A text file holds sections headed [name]; each line in one is "index text", or in a file
     * that is not indexed a line as it stands. Lines starting with # are comments.
     */
    private static Map<String, List<String>> readSections(String name) throws IOException {
        return readSections(name, true);
    }

    /**
     * Example for an indexed file: lines "3 Hello" and "0 Go" in one section give ["Go", "", "",
     * "Hello"]; a line holding only a number sets that index to "", and a repeated index keeps the
     * later line. In a file that is not indexed, blank lines are kept as empty entries, while
     * indexed files skip them.
     */
    private static Map<String, List<String>> readSections(String name, boolean indexed) throws IOException {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        List<String> current = null;

        for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("[")) {
                current = new ArrayList<>();
                // The name runs up to the first ']'; a repeated header replaces the earlier
                // section with a new, empty list.
                sections.put(line.substring(1, line.indexOf(']')), current);
            } else if (!indexed && !line.startsWith("#")) {
                current.add(line);
            } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));

                while (current.size() <= index) {
                    current.add("");
                }

                current.set(index, space < 0 ? "" : line.substring(space + 1));
            }
        }

        return sections;
    }

    /**
     * The digits come first, from 9 down to 0, because the canvas draws digit d as the glyph of
     * '0' minus d. The version string's characters are added so the about text shows it.
     */
    private static void collectGlyphs(Map<String, Map<String, List<String>>> texts) {
        // TreeSet sorts by char value and drops duplicates, so the order after the digits does not
        // depend on which file a character came from.
        TreeSet<Character> chars = new TreeSet<>();

        for (Map<String, List<String>> sections : texts.values()) {
            for (List<String> section : sections.values()) {
                for (String text : section) {
                    // The escape marks are not drawn, so they add no glyphs of their own.
                    String plain = text.replace("\\n", "").replace("\\c", "").replace("\\p", "");

                    for (char c : plain.toCharArray()) {
                        chars.add(c);
                    }
                }
            }
        }

        StringBuilder order = new StringBuilder("9876543210");

        // '-' and '.' always get glyphs, even when no text uses them.
        for (char c : "-.".toCharArray()) {
            chars.add(c);
        }

        for (char c : chars) {
            // Space is left out because encode writes it as 255; the digits already placed are
            // skipped by the indexOf check. Example: '3' sits at index 6 and '0' at 9, and 9 - 3 =
            // 6.
            if (c != ' ' && order.indexOf("" + c) < 0) {
                order.append(c);
            }
        }

        // 254 and 255 are the mark and space bytes, so glyph indices must stay within 0..253.
        if (order.length() > 254) {
            throw new IllegalStateException("too many glyphs: " + order.length());
        }

        glyphs = order.toString();
    }

    /**
     * Glyph indices, 255 for a space, and 254 followed by n, c or p for the \n, \c and \p marks.
     */
    private static byte[] encode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // A backslash not followed by n, c or p is encoded as an ordinary character. Example:
            // "a\nb" gives glyph('a'), 254, the code of 'n', glyph('b'); the letter byte is its
            // character code, not a glyph index.
            if (c == '\\' && i + 1 < text.length() && "ncp".indexOf(text.charAt(i + 1)) >= 0) {
                bytes.write(254);
                bytes.write(text.charAt(++i));
            } else if (c == ' ') {
                bytes.write(255);
            } else {
                bytes.write(glyphs.indexOf(c));
            }
        }

        return bytes.toByteArray();
    }

    /**
     * Text-bank format: int byte count, the bytes, int count of offsets, then the offsets as
     * shorts; text k is [offset k, offset k + 1).
     */
    private static byte[] bank(List<String> texts, int size) throws IOException {
        // Example: texts ["ab", "c"] with size 3 give offsets 0, 2, 3, 3 and an offset count of 4;
        // text 2 is empty because its two offsets are equal. Size 0 means the list's own length.
        int count = Math.max(size, texts.size());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        short[] offsets = new short[count + 1];

        for (int i = 0; i < count; i++) {
            // Offsets are shorts, so a bank's bytes must stay below 32768 for every offset to read
            // back as a positive value.
            offsets[i] = (short) data.size();
            data.write(encode(i < texts.size() ? texts.get(i) : ""));
        }

        // The extra final offset lets the last text's end be found like every other.
        offsets[count] = (short) data.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(file);
        o.writeInt(data.size());
        o.write(data.toByteArray());
        o.writeInt(offsets.length);

        for (short offset : offsets) {
            o.writeShort(offset);
        }

        return file.toByteArray();
    }

    /**
     * f.dat: a skipped byte, the space width times 2, the line height, the glyph characters, their
     * widths and y offsets, then a PNG for each glyph, white on transparent.
     */
    private static void writeFont() throws IOException {
        // Glyphs come from the platform's sans-serif bold at size 11, so their widths depend on
        // the fonts present where the build runs.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1 x 1 image only supplies a Graphics2D to measure with; nothing is drawn on it.
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(0);
        o.write(metrics.charWidth(' ') * 2);
        o.write(height);
        // writeUTF writes a two-byte length before the modified UTF-8, so the glyph list carries
        // its own count.
        o.writeUTF(glyphs);
        byte[][] images = new byte[glyphs.length()][];

        for (int i = 0; i < glyphs.length(); i++) {
            char c = glyphs.charAt(i);
            // A width of at least 2 keeps the stored width minus one above 0 and gives every glyph
            // image a non-zero width.
            int advance = Math.max(2, metrics.charWidth(c));
            o.write(advance - 1);
            BufferedImage image = new BufferedImage(advance, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            // Drawing at the ascent puts every glyph on one baseline, with the top of the tallest
            // ones on row 0.
            g.drawString("" + c, 0, metrics.getAscent());
            images[i] = png(image);
        }

        // All glyphs share that baseline, so every y offset is 0.
        o.write(new byte[glyphs.length()]);

        // Each glyph image is an int length followed by its PNG bytes, in glyph order.
        for (byte[] image : images) {
            o.writeInt(image.length);
            o.write(image);
        }

        write("f.dat", bytes.toByteArray());
    }

    // ---- Images ----

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    private static Graphics2D paint(BufferedImage image, int rgb) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        return g;
    }

    /**
     * Length-prefixed blob, used for every standalone PNG and tune in s.dat and g.dat.
     */
    private static byte[] block(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(data.length);
        o.write(data);
        return bytes.toByteArray();
    }

    /**
     * One PNG chunk: data length, four-byte type, data, then the CRC-32 of type and data together;
     * type must be exactly four ASCII characters.
     */
    private static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(data.length);
        byte[] body = new byte[4 + data.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);
        o.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        o.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /**
     * The palette chunk, then a transparency chunk that makes entry 0 transparent.
     */
    private static byte[] palette(int[] rgb) throws IOException {
        // Each 0xRRGGBB colour becomes three bytes; the byte casts keep only the low eight bits of
        // each shift.
        byte[] plte = new byte[rgb.length * 3];

        for (int i = 0; i < rgb.length; i++) {
            plte[3 * i] = (byte) (rgb[i] >> 16);
            plte[3 * i + 1] = (byte) (rgb[i] >> 8);
            plte[3 * i + 2] = (byte) rgb[i];
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(chunk("PLTE", plte));
        // A single zero alpha byte: by PNG rules, entries past the tRNS data stay opaque, so only
        // entry 0 is see-through.
        bytes.write(chunk("tRNS", new byte[1]));
        return bytes.toByteArray();
    }

    /**
     * 8-bit rows, each behind a 0 filter byte, in a zlib stream of one stored deflate block: the
     * layout the canvas's mirroring and record assembly work on.
     */
    private static byte[] storedBody(int w, int h, byte[] pixels) throws IOException {
        // Each row gets a leading 0 filter byte. Example: 16 x 16 pixels give 16 rows of 17 bytes,
        // 272 bytes in all.
        byte[] rows = new byte[h * (w + 1)];

        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, rows, y * (w + 1) + 1, w);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // 0x78 0x01 is a zlib header; byte 1 opens a final stored deflate block, followed by its
        // length and that length's complement, both low byte first. A stored block holds at most
        // 65535 bytes, so h * (w + 1) must stay within that.
        o.write(0x78);
        o.write(0x01);
        o.write(1);
        o.write(rows.length);
        o.write(rows.length >> 8);
        o.write(~rows.length);
        o.write(~rows.length >> 8);
        o.write(rows);
        // Adler-32 of the uncompressed rows, which zlib puts at the end of the stream.
        int s1 = 1;
        int s2 = 0;

        for (byte b : rows) {
            s1 = (s1 + (b & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }

        o.writeInt((s2 << 16) + s1);
        return bytes.toByteArray();
    }

    private static byte[] ihdr(int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(w);
        o.writeInt(h);
        // Bit depth 8 and colour type 3 (indexed), then default compression and filter method and
        // no interlacing.
        o.write(new byte[]{8, 3, 0, 0, 0});
        return chunk("IHDR", bytes.toByteArray());
    }

    /**
     * The fixed eight-byte PNG signature.
     */
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * A whole palette PNG, for the corner blocks that the canvas mirrors.
     */
    private static byte[] palettePng(int w, int h, byte[] pixels, int[] rgb) throws IOException {
        // Unlike record, this yields a complete standalone file, so it goes through block like the
        // ImageIO output.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(SIGNATURE);
        bytes.write(ihdr(w, h));
        bytes.write(palette(rgb));
        bytes.write(chunk("IDAT", storedBody(w, h, pixels)));
        bytes.write(chunk("IEND", new byte[0]));
        return bytes.toByteArray();
    }

    /**
     * What readHeader reads: the signature, the header chunk from its length's low byte, the body
     * tag, the palette chunks' length less 13 and the chunks, then the closing chunk.
     */
    private static byte[] recordHeader(int[] rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(SIGNATURE);
        // ihdr(0, 0) is 25 bytes: length 4, type 4, data 13, CRC 4. Fifteen bytes from offset 3
        // keep the length's low byte, "IHDR", the zero width and height, the bit depth and the
        // colour type, and leave out the last three header bytes and the CRC.
        o.write(ihdr(0, 0), 3, 15);
        o.writeBytes("IDAT");
        byte[] payload = palette(rgb);
        // The payload is the PLTE chunk followed by the 13-byte tRNS chunk, so this short is the
        // PLTE chunk's full size. Example: seven colours give a 33-byte PLTE chunk, a 46-byte
        // payload and 33 here.
        o.writeShort(payload.length - 13);
        o.write(payload);
        o.write(chunk("IEND", new byte[0]));
        return bytes.toByteArray();
    }

    /**
     * What readRecord reads: the body length, the body, then the low bytes of width and height.
     */
    private static byte[] record(int w, int h, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // For 16 x 16 the body is 2 zlib header bytes, 5 block header bytes, 272 row bytes and 4
        // checksum bytes: 283.
        byte[] body = storedBody(w, h, pixels);
        o.writeShort(body.length);
        o.write(body);
        // writeShort writes the high byte first, so a width or height below 256 is fully held in
        // the low byte.
        o.writeShort(w);
        o.writeShort(h);
        return bytes.toByteArray();
    }

    /**
     * Both corners are inclusive and pixels are row-major with row length w; fill(p, 16, 5, 0, 10,
     * 5, 1) sets a 6 x 6 square.
     */
    private static void fill(byte[] pixels, int w, int x0, int y0, int x1, int y1, int index) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                pixels[y * w + x] = (byte) index;
            }
        }
    }

    /**
     * A 16 x 16 person: entry 1 outline, 2 skin, 3 coat, 4 trousers, 5 hair, 6 the dot on the
     * side it faces (0 down, 1 right, 2 up).
     */
    private static byte[] person(int facing) {
        byte[] p = new byte[256];
        // Later fills overwrite earlier ones: each outline square goes down first, and the inner
        // fill leaves a one-pixel rim of entry 1.
        fill(p, 16, 5, 0, 10, 5, 1);
        // Facing up shows the back of the head, so the face takes the hair colour.
        fill(p, 16, 6, 1, 9, 4, facing == 2 ? 5 : 2);
        fill(p, 16, 6, 1, 9, 1, 5);
        fill(p, 16, 3, 6, 12, 11, 1);
        fill(p, 16, 4, 6, 11, 10, 3);
        fill(p, 16, 5, 11, 7, 15, 4);
        fill(p, 16, 8, 11, 10, 15, 4);

        if (facing == 0) {
            fill(p, 16, 7, 12, 8, 13, 6);
        } else if (facing == 1) {
            fill(p, 16, 12, 7, 13, 8, 6);
        } else {
            fill(p, 16, 7, 2, 8, 3, 6);
        }

        return p;
    }

    /**
     * One look: its own palette and the three facings. All looks' palettes are the same size, so
     * a disguise can swap one for another in place.
     */
    private static void writeLook(DataOutputStream o, int coat, int trousers, int hair) throws IOException {
        // Seven entries for every look: entry 0 transparent, 1 near-black outline, 2 skin, then
        // coat, trousers and hair, 6 white dot.
        o.write(recordHeader(new int[]{0, 0x101010, 0xE0B090, coat, trousers, hair, 0xFFFFFF}));

        // Only facings 0, 1 and 2 are stored; left has no record of its own.
        for (int facing = 0; facing < 3; facing++) {
            o.write(record(16, 16, person(facing)));
        }
    }

    private static void writeSplashes() throws IOException {
        int[][] shapes = {{0x3050C0, 0}, {0x30A050, 1}, {0xC07030, 2}, {0x802020, 0}, {0xC0C0C0, 1}};
        String[] names = {"eidos", "io", "morpheme", "splash", "title"};

        for (int i = 0; i < names.length; i++) {
            // The last image, title, is 150 x 30; the others are 120 x 100.
            int w = i == 4 ? 150 : 120;
            int h = i == 4 ? 30 : 100;
            BufferedImage image = canvas(w, h);
            Graphics2D g = paint(image, shapes[i][0]);

            // Shape 0 is a circle of diameter h centred across the width, 1 fills the image, and 2
            // is a diamond touching each edge's midpoint.
            if (shapes[i][1] == 0) {
                g.fillOval(w / 2 - h / 2, 0, h, h);
            } else if (shapes[i][1] == 1) {
                g.fillRect(0, 0, w, h);
            } else {
                g.fillPolygon(new int[]{w / 2, w, w / 2, 0}, new int[]{0, h / 2, h, h / 2}, 4);
            }

            write(names[i] + ".png", png(image));
        }
    }

    /**
     * s.dat: the banner, the four soft-key icons (OK, back, menu, message) in a 21 x 84 strip,
     * the nine menus as text indices, then levelBase.
     */
    private static void writeMenus() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        BufferedImage banner = canvas(80, 8);
        paint(banner, 0x806040).fillRect(0, 0, 80, 8);
        o.write(block(png(banner)));
        // Each icon has a 21-pixel band: OK tick in rows 0-20, back arrow 21-41, menu bars 42-62,
        // envelope 63-83.
        BufferedImage strip = canvas(21, 84);
        Graphics2D g = paint(strip, 0x40C040);
        g.fillPolygon(new int[]{4, 9, 17, 9}, new int[]{10, 16, 4, 12}, 4);
        g.setColor(new Color(0xD04040));
        g.fillPolygon(new int[]{4, 12, 12}, new int[]{31, 25, 37}, 3);
        g.fillRect(12, 29, 5, 4);
        g.setColor(new Color(0xE0E0E0));

        // Bars at y = 47, 51 and 55.
        for (int y = 47; y < 59; y += 4) {
            g.fillRect(4, y, 13, 2);
        }

        g.setColor(new Color(0xE0C040));
        g.drawRect(3, 68, 14, 9);
        g.drawLine(3, 68, 10, 73);
        g.drawLine(17, 68, 10, 73);
        o.write(block(png(strip)));
        o.writeInt(0);
        // Each menu is a count byte followed by one byte per entry, so entries must be below 256;
        // the empty menu writes only its 0 count.
        int[][] menus = {{0, 29, 1, 45, 7}, {4, 2, 17}, {18, 19}, {18, 19}, {8, 20, 28, 29, 2, 16},
            {0, 1}, {0, 1, 2, 3, 4}, {}, {18, 19}};

        for (int[] menu : menus) {
            o.write(menu.length);

            for (int entry : menu) {
                o.write(entry);
            }
        }

        o.writeInt(0);
        o.write(0);
        write("s.dat", bytes.toByteArray());
    }

    // ---- g.dat ----

    /**
     * A one-track MIDI file that plays the notes (0 a rest) at the given length in ticks.
     */
    private static byte[] tune(int program, int ticks, int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0 and a tempo meta event (FF 51 03 plus three tempo bytes), then delta 0 and a
        // program change on channel 0.
        track.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) program});
        int rest = 0;

        // Rests add to the next note's delta, and a trailing rest adds nothing, since end-of-track
        // follows at delta 0. Example: tune(48, 96, 57, 0, 60) starts note 60 96 ticks after note
        // 57's note-off.
        for (int note : notes) {
            if (note == 0) {
                rest += ticks;
                continue;
            }

            // Each delta is one byte, which MIDI reads as the whole value only while it is below
            // 128, so ticks and summed rests must stay under that.
            track.write(rest);
            track.write(new byte[]{(byte) 0x90, (byte) note, 100});
            track.write(ticks);
            track.write(new byte[]{(byte) 0x80, (byte) note, 0});
            rest = 0;
        }

        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Format 0, one track, 96 ticks per quarter note.
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(track.size());
        o.write(track.toByteArray());
        return bytes.toByteArray();
    }

    private static void writeAssets() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        byte[][] tunes = {
            tune(0, 96, 60, 64, 67, 72, 67, 64, 60, 0),
            tune(48, 96, 57, 0, 60, 0, 64, 0, 60, 0),
            tune(48, 48, 57, 60, 57, 61, 57, 60, 57, 61),
            tune(30, 24, 69, 72, 69, 72, 70, 73, 70, 73),
        };
        o.write(tunes.length);

        for (byte[] tune : tunes) {
            o.write(block(tune));
        }

        // The HUD: open where the canvas paints the alert light and the health bar.
        BufferedImage hud = canvas(176, 18);
        Graphics2D g = paint(hud, 0x303840);
        g.fillRect(0, 0, 176, 18);
        // The Clear composite punches fully transparent rectangles through the filled background.
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillRect(4, 5, 10, 8);
        g.fillRect(29, 5, 27, 8);
        g.fillRect(80, 0, 30, 18);
        g.fillRect(150, 0, 26, 18);
        o.write(block(png(hud)));
        // The alert light's colours for alerts 2, 1 and 0: the canvas fills its table from the end.
        o.writeInt(0xE00000 + 16777216);
        o.writeInt(0xE0C000 + 16777216);
        o.writeInt(0x00C000 + 16777216);
        // The crosshair, open over the four aim-steadiness squares.
        BufferedImage cross = canvas(31, 31);
        g = paint(cross, 0xFF3030);
        g.drawOval(3, 3, 24, 24);
        g.fillRect(15, 8, 1, 4);
        g.fillRect(15, 19, 1, 4);
        g.fillRect(8, 15, 4, 1);
        g.fillRect(19, 15, 4, 1);
        // The four 5 x 5 clear squares sit one pixel in from the top, right, bottom and left
        // edges.
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillRect(13, 1, 5, 5);
        g.fillRect(25, 13, 5, 5);
        g.fillRect(13, 25, 5, 5);
        g.fillRect(1, 13, 5, 5);
        o.write(block(png(cross)));
        byte[] top = new byte[64];
        byte[] bottom = new byte[64];

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Example: row 0 of top is set for x 0..6 and row 7 is empty; bottom is empty in
                // row 0 and set for x 0..6 in row 7. Set pixels use colour 1, and entry 0 stays
                // transparent.
                top[y * 8 + x] = (byte) (x + y < 7 ? 1 : 0);
                bottom[y * 8 + x] = (byte) (x < y ? 1 : 0);
            }
        }

        o.write(block(palettePng(8, 8, top, new int[]{0, 0x444444})));
        o.write(block(palettePng(8, 8, bottom, new int[]{0, 0x444444})));
        // Bodies lying toward directions 0-3, then the markers: you, target, guard, other.
        o.write(8);

        for (int dir = 0; dir < 4; dir++) {
            BufferedImage body = canvas(16, 16);
            g = paint(body, 0x606060);
            boolean across = (dir & 1) != 0;
            // Odd directions (right, left) lie across as 14 x 6 bars; even ones lie along as 6 x
            // 14.
            g.fillRect(across ? 1 : 5, across ? 5 : 1, across ? 14 : 6, across ? 6 : 14);
            g.setColor(new Color(0xA02020));
            // The red square's centre is five pixels from the middle toward dir. Example: dir 0
            // (down) covers x 6..9, y 11..14.
            g.fillRect(8 + DX[dir] * 5 - 2, 8 + DY[dir] * 5 - 2, 4, 4);
            o.write(block(png(body)));
        }

        for (int rgb : new int[]{0xFFFFFF, 0xFF2020, 0xFFD000, 0x20C0FF}) {
            BufferedImage marker = canvas(3, 3);
            paint(marker, rgb).fillRect(0, 0, 3, 3);
            o.write(block(png(marker)));
        }

        // Item icons: hands, pistol, key card, key, rifle, papers.
        int[] iconColours = {0xE0B090, 0x909090, 0x3060E0, 0xE0C040, 0x805030, 0xF0F0F0};

        for (int i = 0; i < 6; i++) {
            BufferedImage icon = canvas(14, 10);
            g = paint(icon, iconColours[i]);

            if (i == 1 || i == 4) {
                // Pistol (1) and rifle (4) share one shape; the rifle has a longer barrel and its
                // grip sits further back.
                g.fillRect(0, 1, i == 4 ? 14 : 10, 3);
                g.fillRect(i == 4 ? 9 : 6, 4, 3, 5);
            } else if (i == 3) {
                g.fillOval(0, 2, 6, 6);
                g.fillRect(5, 4, 9, 2);
                g.fillRect(11, 6, 2, 3);
            } else {
                // Hands (0) get a narrower block; key card and papers fill nearly the whole icon.
                g.fillRect(i == 0 ? 3 : 1, 1, i == 0 ? 8 : 12, 8);
            }

            o.write(block(png(icon)));
        }

        // Item records: count, range, noise, use (0 weapon, 1 key), three hit chances, icon.
        byte[] items = {
            0, 1, 0, 0, 0, 0, 0, 0,
            8, 6, 4, 0, 40, 60, 80, 1,
            4, 9, 7, 0, 50, 75, 95, 4,
            1, 1, 0, 1, 0, 0, 0, 3,
            1, 1, 0, 1, 0, 0, 0, 3,
            1, 1, 0, 1, 0, 0, 0, 2,
            1, 1, 0, 1, 0, 0, 0, 5,
            1, 1, 0, 1, 0, 0, 0, 3,
            1, 1, 0, 1, 0, 0, 0, 3,
        };
        // The length is an int, here 72: nine records of eight bytes.
        o.writeInt(items.length);
        o.write(items);
        // The shared looks, the player (0) and the guards (1), then the spawn table and an empty
        // script block.
        o.write(2);
        writeLook(o, 0x202020, 0x202020, 0x101010);
        writeLook(o, 0x2040A0, 0x102050, 0x403020);
        o.write(new byte[]{3, 1, 0, 0, 9, 1, 10, 9, 1, 25});
        // An int length of 1 and one 0 byte: the same leading zero that segment puts at script
        // offset 0, with no script after it.
        o.writeInt(1);
        o.write(0);
        write("g.dat", bytes.toByteArray());
    }

    // ---- Maps and missions ----

    private static int[] parseMap(List<String> rows) {
        // Width comes from the first row, and every later row must be at least that long; a
        // character outside MAP_CHARS makes indexOf return -1, and the array lookup throws.
        int w = rows.get(0).length();
        int[] cells = new int[rows.size() * w];

        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < w; x++) {
                cells[y * w + x] = MAP_CELLS[MAP_CHARS.indexOf(rows.get(y).charAt(x))];
            }
        }

        return cells;
    }

    /**
     * t?.dat: the changed cells of the even group's map as (offset, cell) pairs, the odd group's
     * map, then the tile images under one palette: floor, wall, closed door, open door, carpet,
     * table, plant.
     */
    private static void writeTiles(int set, Map<String, List<String>> maps, int[] colours) throws IOException {
        // maps.txt is read as indexed, so each row is a line "row text". Sections tN and "tN
        // changed" must have the same size, since they are compared cell by cell.
        List<String> rows = maps.get("t" + set);
        int w = rows.get(0).length();
        int[] base = parseMap(rows);
        int[] changed = parseMap(maps.get("t" + set + " changed"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        List<int[]> pairs = new ArrayList<>();

        for (int i = 0; i < base.length; i++) {
            if (base[i] != changed[i]) {
                // Offsets start at 2 because the map block below begins with its width and height
                // bytes, so 2 + i is cell i's place in it. Example: on a 10-wide map, cell (3, 1)
                // is i = 13 and offset 15.
                pairs.add(new int[]{2 + i, changed[i]});
            }
        }

        // The pair count is a single byte.
        o.write(pairs.size());

        // The canvas fills mapChanges from the end, so the last int read lands first: the file
        // holds the (offset, cell) pairs backwards.
        for (int i = pairs.size(); --i >= 0; ) {
            o.writeInt(pairs.get(i)[1]);
            o.writeInt(pairs.get(i)[0]);
        }

        // Block length: the width and height bytes plus one byte per cell.
        o.writeInt(2 + base.length);
        o.write(w);
        o.write(rows.size());

        for (int cell : base) {
            o.write(cell);
        }

        o.write(recordHeader(colours));
        // All seven tile records follow one shared header, so every tile indexes the palette
        // passed in.
        o.write(7);

        for (int tile = 0; tile < 7; tile++) {
            byte[] p = new byte[256];
            // The first fill colours the whole tile in the edge colour and the second all but the
            // last column and row, leaving a one-pixel right and bottom edge: wall 3 around 2,
            // carpet 6 around 7, the rest 1 around 0.
            fill(p, 16, 0, 0, 15, 15, tile == 1 ? 3 : tile == 4 ? 6 : 1);
            fill(p, 16, 0, 0, 14, 14, tile == 1 ? 2 : tile == 4 ? 7 : 0);

            // Wall gets mortar lines in 3; closed door a panel 4 with handle 5; open door two
            // posts in 5; table a top in 8; plant 9 with a centre of 10.
            if (tile == 1) {
                fill(p, 16, 0, 7, 15, 7, 3);
                fill(p, 16, 7, 0, 7, 7, 3);
            } else if (tile == 2) {
                fill(p, 16, 2, 0, 13, 15, 4);
                fill(p, 16, 10, 7, 11, 8, 5);
            } else if (tile == 3) {
                fill(p, 16, 0, 0, 1, 15, 5);
                fill(p, 16, 14, 0, 15, 15, 5);
            } else if (tile == 5) {
                fill(p, 16, 2, 3, 13, 12, 8);
            } else if (tile == 6) {
                fill(p, 16, 4, 3, 11, 12, 9);
                fill(p, 16, 6, 5, 9, 10, 10);
            }

            o.write(record(16, 16, p));
        }

        write("t" + set + ".dat", bytes.toByteArray());
    }

    /**
     * missions.txt: a section per mission, "[mission L]", with spawn, actor, door, path, script
     * and trigger lines (see the file's head). s{group}.dat holds the group's two segments.
     */
    private static void writeMissions() throws IOException {
        Map<String, List<String>> maps = readSections("maps.txt");
        writeTiles(1, maps, new int[]{0x9C8C70, 0x857760, 0x606078, 0x40405A, 0x9A6A3A, 0x5A3A1A,
            0x904050, 0x7A3040, 0x6A4A2A, 0x2A7A2A, 0x3AA03A});
        writeTiles(2, maps, new int[]{0x8A8A8A, 0x747474, 0x8A5A3A, 0x6A3A1A, 0x5A7A8A, 0x3A4A5A,
            0x4A8A3A, 0x3A7A2A, 0x4A3A2A, 0x1A6A1A, 0xA0A020});
        // The groups' own looks: the target (2) and the other person (3).
        int[][] looks = {{0xC03030, 0x402020, 0xE0D040}, {0xE0E0E0, 0x404040, 0x603010},
            {0xC03030, 0xE0E0E0, 0x101010}, {0x30A0A0, 0x303030, 0xC08040},
            {0x7030A0, 0x302040, 0x905020}, {0xE08020, 0x604020, 0x303030},
            {0xA0A030, 0x202020, 0xD0D0D0}, {0x30C060, 0x204020, 0x502010}};

        // Each g{group}.dat holds a count byte of 2, then looks[2g-2] and looks[2g-1]; group 3
        // uses entries 4 and 5.
        for (int group = 1; group <= 4; group++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.write(2);

            for (int k = 0; k < 2; k++) {
                int[] look = looks[(group - 1) * 2 + k];
                writeLook(o, look[0], look[1], look[2]);
            }

            write("g" + group + ".dat", bytes.toByteArray());
        }

        // Read as not indexed, so each mission line reaches segment whole.
        Map<String, List<String>> missions = readSections("missions.txt", false);

        for (int group = 1; group <= 4; group++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);

            for (int half = 0; half < 2; half++) {
                // Group g holds missions 2g-2 and 2g-1: group 1 missions 0 and 1, group 4 missions
                // 6 and 7. Each segment is an int length and then its bytes.
                byte[] segment = segment(missions.get("mission " + ((group - 1) * 2 + half)));
                o.writeInt(segment.length);
                o.write(segment);
            }

            write("s" + group + ".dat", bytes.toByteArray());
        }
    }

    /**
     * "-" means 255; a token registered as a path or script name gives its number, and any other
     * token must be a decimal integer. Callers write the result as one byte, so only the low eight
     * bits survive.
     */
    private static int number(String token, Map<String, Integer> names) {
        if (token.equals("-")) {
            return 255;
        }

        Integer named = names.get(token);
        return named != null ? named : Integer.parseInt(token);
    }

    /**
     * One segment: the spawns' cells, actors, doors, paths, scripts, then triggers. Paths and
     * scripts are named in the source; a name stands for its index or offset.
     */
    private static byte[] segment(List<String> lines) throws IOException {
        Map<String, Integer> names = new LinkedHashMap<>();
        Map<String, List<String[]>> byKind = new LinkedHashMap<>();
        ByteArrayOutputStream paths = new ByteArrayOutputStream();
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        // The leading 0 byte keeps offset 0 from pointing at any script, so the first real script
        // starts at 1.
        scripts.write(0);

        for (String kind : new String[]{"spawn", "actor", "door", "path", "script", "trigger"}) {
            byKind.put(kind, new ArrayList<>());
        }

        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }

            String[] t = line.trim().split("\\s+");
            // Lines are grouped by their first word, so output order depends on kind, not on where
            // a line sits in the mission.
            byKind.get(t[0]).add(t);
        }

        int pathCount = 0;

        for (String[] t : byKind.get("path")) {
            // A path's name stands for its index in order. Its third word is a string of D, R, U,
            // L stored as 0, 1, 2, 3 to match DX and DY, after a length byte.
            names.put(t[1], pathCount++);
            paths.write(t[2].length());

            for (char c : t[2].toCharArray()) {
                paths.write("DRUL".indexOf(c));
            }
        }

        // Script offsets are known before the bytes are written, so a script can name a later one.
        int offset = 1;

        for (String[] t : byKind.get("script")) {
            names.put(t[1], offset);
            // A script's bytes are all words after its name. Example: "script a 5 6 7" takes
            // offsets 1-3, so the next script starts at 4.
            offset += t.length - 2;
        }

        for (String[] t : byKind.get("script")) {
            for (int i = 2; i < t.length; i++) {
                scripts.write(number(t[i], names));
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);

        // Spawns have no count byte: each is just three values, in source order.
        for (String[] t : byKind.get("spawn")) {
            for (int i = 1; i < 4; i++) {
                o.write(number(t[i], names));
            }
        }

        o.write(byKind.get("actor").size());

        // An actor line carries six values, then a script name or "-".
        for (String[] t : byKind.get("actor")) {
            for (int i = 1; i < 7; i++) {
                o.write(number(t[i], names));
            }

            // No script is offset 0; no path is 255.
            o.write(t[7].equals("-") ? 0 : number(t[7], names));
        }

        o.write(byKind.get("door").size());

        for (String[] t : byKind.get("door")) {
            // Each door is five bytes: x, y, the closed and open cells, then the door line's third
            // value.
            o.write(new byte[]{(byte) number(t[1], names), (byte) number(t[2], names), (byte) DOOR_CLOSED,
                DOOR_OPEN, (byte) number(t[3], names)});
        }

        o.write(pathCount);
        o.write(paths.toByteArray());
        // The script block's length is an int, unlike the byte counts of the other lists.
        o.writeInt(scripts.size());
        o.write(scripts.toByteArray());
        o.write(byKind.get("trigger").size());

        for (String[] t : byKind.get("trigger")) {
            for (int i = 1; i < 4; i++) {
                o.write(number(t[i], names));
            }
        }

        return bytes.toByteArray();
    }

    private static void write(String name, byte[] data) throws IOException {
        // Files.write creates the file or replaces an existing one.
        Files.write(new File(out, name).toPath(), data);
    }
}
