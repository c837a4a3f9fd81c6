/*
 * Checks, through reflection on a game started once at its main menu, how the canvas wraps and
 * pages the help text and how it builds and mirrors the sprite PNG records. The text tests take
 * entries 30 and 31 of textOffsets as the help text's bounds and use a box 146 wide and 154 high.
 * The image tests read Stage.sprites, the six records. They check each chunk's CRC and the
 * inflated row size, and that mirrorImage flips each row without altering the array it is given.
 * Every test shares the static game, which start opens and stop closes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the front end: text wrapping and paging, and the PNG record assembly and
 * mirroring with their checksums, on the game's own data as it loaded it.
 */
public class TextAndImageRulesTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.atMainMenu(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /**
     * Calls the canvas's measureText on the bytes from start up to end, giving a width in the same
     * units as the 146 box width.
     */
    private static int measure(byte[] text, int start, int end) {
        Class<?>[] params = {byte[].class, int.class, int.class};
        return (Integer) game.call(game.canvas, "measureText", params, text, start, end);
    }

    @Test
    public void helpTextWrapsWithinTheBoxAndBreaksAtItsMarks() {
        byte[] text = (byte[]) game.get("textData");
        short[] bank = (short[]) game.get("textOffsets");
        Class<?>[] params = {byte[].class, int.class, int.class, int.class};
        // wrapText returns the offset at which each line starts, with a final entry that marks the
        // end of the text, as the next two assertions require.
        short[] lines = (short[]) game.call(game.canvas, "wrapText", params, text, bank[30], bank[31], 146);
        assertEquals(bank[30], lines[0]);
        assertEquals(bank[31], lines[lines.length - 1]);
        java.util.Set<Integer> starts = new java.util.HashSet<>();

        for (int i = 0; i + 1 < lines.length; i++) {
            starts.add((int) lines[i]);
            // The space a line breaks at is not drawn, as in drawWrapped.
            int end = lines[i + 1] - ((text[lines[i + 1] - 1] & 0xFF) == 255 ? 1 : 0);
            assertTrue("line " + i, measure(text, lines[i], end) <= 146);
            // Byte 255 serves as the space in this text.
            assertTrue("line " + i + " starts with a space", (text[lines[i]] & 0xFF) != 255);
        }

        for (int m = bank[30]; m < bank[31]; m++) {
            if ((text[m] & 0xFF) == 254) {
                // A line break starts the next line after the mark; a section starts at its mark.
                assertTrue("mark at " + m, starts.contains(text[m + 1] == 'n' ? m + 2 : m));
                // Skips the letter after the mark, so that it is never read as a mark of its own.
                m++;
            }
        }
    }

    @Test
    public void helpPagesFitTheBoxAndEachSectionOpensAPage() {
        byte[] text = (byte[]) game.get("textData");
        short[] bank = (short[]) game.get("textOffsets");
        Class<?>[] params = {byte[].class, int.class, int.class, int.class, int.class};
        // setText stores its result in lineOffsets, pageBreaks and lastPage on the game, which the
        // next lines read back.
        game.call(game.canvas, "setText", params, text, (int) bank[30], (int) bank[31], 146, 154);
        short[] lines = (short[]) game.get("lineOffsets");
        int[] breaks = (int[]) game.get("pageBreaks");
        int lastPage = game.num("lastPage");
        int first = 0;
        int sections = 0;

        for (int page = 0; page <= lastPage; page++) {
            // Each break is the index of the line that opens the next page, so the difference is
            // that page's line count; with a line height of 11, a page may hold at most 14 lines.
            assertTrue("page " + page, (breaks[page] - first) * game.num("lineHeight") <= 154);
            first = breaks[page];
        }

        for (int i = 0; i + 1 < lines.length; i++) {
            // A 254 mark followed by 'p' opens a section.
            if ((text[lines[i]] & 0xFF) == 254 && text[lines[i] + 1] == 'p') {
                sections++;
                boolean opens = false;

                for (int page = 0; page < lastPage; page++) {
                    opens |= breaks[page] == i;
                }

                assertTrue("section at line " + i, opens);
            }
        }

        assertEquals(3, sections);
    }

    /**
     * Every chunk's CRC holds and the body inflates (which checks its Adler-32) to one filter
     * byte and w pixels per row.
     */
    private static void assertValidPng(byte[] png) throws Exception {
        int w = 0;
        int h = 0;
        // Skips the 8-byte PNG signature.
        int p = 8;

        while (p < png.length) {
            // Chunk lengths are big-endian.
            int length = ((png[p] & 0xFF) << 24) | ((png[p + 1] & 0xFF) << 16) | ((png[p + 2] & 0xFF) << 8) | (png[p + 3] & 0xFF);
            CRC32 crc = new CRC32();
            // The CRC covers the 4 type bytes and the data, and not the length.
            crc.update(png, p + 4, 4 + length);
            int stored = ((png[p + 8 + length] & 0xFF) << 24) | ((png[p + 9 + length] & 0xFF) << 16)
                    | ((png[p + 10 + length] & 0xFF) << 8) | (png[p + 11 + length] & 0xFF);
            assertEquals("CRC at " + p, (int) crc.getValue(), stored);
            String type = new String(png, p + 4, 4, "US-ASCII");

            if (type.equals("IHDR")) {
                // Reads only the lowest byte of IHDR's 4-byte width and height, which is enough
                // for the 16-pixel records used here.
                w = png[p + 11] & 0xFF;
                h = png[p + 15] & 0xFF;
            } else if (type.equals("IDAT")) {
                Inflater inflater = new Inflater();
                inflater.setInput(png, p + 8, length);
                // One filter byte plus one byte per pixel in each row; the spare byte shows that
                // inflate produced nothing beyond 16 × 17 = 272 bytes.
                byte[] rows = new byte[h * (w + 1) + 1];
                assertEquals(h * (w + 1), inflater.inflate(rows));
                assertTrue(inflater.finished());
            }

            p += 12 + length;
        }

        // The chunks must cover the file exactly, with no trailing bytes.
        assertEquals(png.length, p);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void lookRecordsAssembleIntoValidPngs() throws Exception {
        byte[][] records = (byte[][]) game.get(game.type("Stage"), "sprites");
        assertEquals(6, records.length);

        for (byte[] record : records) {
            assertValidPng(record);
            assertEquals(16, ImageIO.read(new ByteArrayInputStream(record)).getWidth());
        }
    }

    @Test
    public void mirroringFlipsTheRowsOnACopyAndKeepsTheChecksums() throws Exception {
        byte[] record = ((byte[][]) game.get(game.type("Stage"), "sprites"))[1];
        // The copy shows whether mirrorImage wrote into the array it was given.
        byte[] before = record.clone();
        Image mirrored = (Image) game.call(game.canvas, "mirrorImage", new Class<?>[]{byte[].class}, record);
        assertArrayEquals(before, record);
        int[] plain = pixels(Image.createImage(record, 0, record.length));
        int[] flipped = pixels(mirrored);

        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Pixel x of each row must land at 15 − x.
                assertEquals(plain[y * 16 + x], flipped[y * 16 + 15 - x]);
            }
        }

        // Passes the shared record itself, then checks that it still forms a valid PNG.
        game.call(game.canvas, "flipImageData", new Class<?>[]{byte[].class}, record);
        assertValidPng(record);
    }
}
