/*
 * Runs a full-screen game canvas as a state machine. A thread started by startThread ticks about
 * every 100 ms: it calls updateInput to turn the key bits set by KEYPRESSED and KEYRELEASED into
 * menu, text and play actions, then does per-state timing and repaints, while paint draws the
 * screen that gameState names. Text is stored as glyph-index bytes, with 255 for a space and 254
 * plus a tag byte for layout commands; setText wraps a range and splits it into pages in one
 * shared layout, which drawWrapped renders one page at a time. Resources are read in fixed file
 * order by the constructor, loadAssets, loadStage and loadLevel, and saveProgress stores progress
 * in one record-store record. handleCommand turns numeric command codes into alerts, messages,
 * item changes and end-of-mission states, and static helpers build and mirror PNG images in
 * memory, recomputing their CRC-32 and Adler-32 checksums.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HitmanCanvas extends FullCn implements Runnable {
    private static String buildVersion = "build 49";
    /**
     * Eight bytes read first by readHeader; readRecord copies them to offset 0 of every image it
     * builds.
     */
    private static final byte[] headerBlock;
    /**
     * Shared block copied to offset 33 of every built image. readHeader sizes it as 13 plus an
     * unsigned 16-bit length from the stream, so it is 13 to 65548 bytes long.
     */
    private static byte[] payload;
    /**
     * Twelve bytes that readRecord places as the last twelve bytes of every built image.
     */
    private static final byte[] trailer;
    /**
     * Fifteen bytes that readRecord copies to offsets 11 to 25 of each image, before the per-image
     * bytes are written over offsets 18, 19, 22 and 23.
     */
    private static final byte[] paramBlock;
    /**
     * Four bytes written just before each stored image body, so they fall inside the range that
     * the body's CRC covers.
     */
    private static final byte[] tagBlock;
    /**
     * Lookup table for writeCrc, filled once by initCrcTable; crcTableReady tells writeCrc whether
     * the table still has to be built.
     */
    private static int[] crcTable;
    private static boolean crcTableReady;
    private static final boolean soundSupported = true;
    /**
     * Key codes in bit order: the key at index i sets bit 1 << i in keyState, so every mask in
     * updateInput is a sum of these bits. For example 1028 is bits 10 and 2, and 16384 is bit 14.
     */
    private static final int[] keyCodes;
    /**
     * Bit set of the keys held down. Handlers usually zero it after acting, so one press gives one
     * action; the movement keys in play are left set, so holding one repeats every tick.
     */
    private static int keyState;
    /**
     * Both come from the font header read by loadFont, and all text measuring and paging depends
     * on them.
     */
    private static int lineHeight;
    private static int spaceWidth;
    private static Image[] glyphImages;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    /**
     * Sixteen buckets chosen by the low four bits of a character code. Each bucket holds pairs of
     * (character code, glyph index), so a lookup scans only one bucket.
     */
    private static int[][] glyphIndex;
    private static int baseCode;
    private static int pendingKey;
    private static int textWidth;
    private static int maxPageHeight;
    private static int contentHeight;
    private static int maxLineWidth;
    /**
     * Current layout from wrapText: entry k is where line k starts and the last entry is the end
     * of the text, so it has one more entry than there are lines.
     */
    private static short[] lineOffsets;
    private static int currentPage;
    /**
     * pageBreaks and lastPage describe how the lines of lineOffsets split into pages; currentPage
     * is the page shown and has to stay between 0 and lastPage.
     */
    private static int[] pageBreaks;
    private static int lastPage;
    private static HitmanA midlet;
    private static boolean stopRequested;
    private static Image bannerImage;
    private static Image hudImage;
    /**
     * Three opaque colours indexed by the alert level in Globals.vars[0]; handleCommand copies one
     * of them into blinkColor.
     */
    private static final int[] alertColors;
    private static Image crosshairImage;
    private static Image introImage;
    private static Image titleImage;
    private static int blinkColor;
    private static final Image[] iconImages;
    /**
     * Width and height of each of the six icons as pairs: icon k uses entries 2k and 2k + 1.
     */
    private static final byte[] iconSizes;
    /**
     * Copy of the item list menuItems[5], taken when a mission starts and put back when the
     * mission is left from menu 8 or state 11.
     */
    private static byte[] savedItems;
    private static int iconIndex;
    private static int iconX;
    private static int iconY;
    private static int iconW;
    private static int iconH;
    /**
     * Item k's record starts at offset 8k. Bytes 1 to 3 go to Globals.vars[10], [14] and [27],
     * bytes 4 to 6 are hit chances and byte 7 is the icon index.
     */
    private static final byte[] itemRecords;
    /**
     * Remaining count per item id. It is kept across item switches and reset from itemRecords when
     * a mission starts.
     */
    private static final byte[] itemCounts;
    /**
     * Added to a level-select row to give the absolute level number, and used as the first label
     * text index in buildLevelLabels.
     */
    private static int levelBase;
    /**
     * Text index of the title that drawBackground draws.
     */
    private static int screenTitle;
    /**
     * menuId picks the row list in menuItems and menuCursor the highlighted row; enterLevel also
     * turns the cursor into a level number.
     */
    private static int menuId;
    private static int menuCursor;
    /**
     * Nine menus, each a byte list. Menu 5 holds item ids; every other menu holds text indices
     * that paint draws, so changing a byte changes the label, as the sound toggle does with 2 and
     * 3.
     */
    private static final byte[][] menuItems;
    /**
     * Used in the text bank file name and in the name of the per-stage text file that loadStage
     * reads, so a language has to be set before a stage loads.
     */
    private static String languageSuffix;
    /**
     * Text bank of the current language, replaced by loadLanguage; levelData and levelIndex hold
     * per-stage text in the same form.
     */
    private static byte[] textData;
    private static short[] textOffsets;
    private static byte[] levelData;
    private static short[] levelIndex;
    /**
     * Buffer for texts built at run time by joining stored text with numbers or other text; states
     * 16, 17 and 20 draw from it.
     */
    private static byte[] pendingText;
    /**
     * Glyph index of the character '0'. Numbers are drawn as digitBase - d for digit d, so the
     * code relies on the font storing the digit glyphs in that order.
     */
    private static int digitBase;
    public static byte[] tileData;
    /**
     * Shared countdown whose meaning depends on gameState: screen timing in the intro states,
     * alert blinking in play, and a ready flag in the briefing.
     */
    private static int animTimer;
    /**
     * textStart and textEnd bound the scrolling message in levelData. scrollWidth is its pixel
     * width and scrollOffset its remaining travel, lowered by 6 each tick while it is above 0.
     */
    private static int textStart;
    private static int textEnd;
    private static int scrollOffset;
    private static int scrollWidth;
    private static final Image[] softKeyIcons;
    private static final Image[] cornerImages;
    public static int[] mapChanges;
    public static boolean scenePlayed;
    private static int hiddenLength;
    private static boolean soundOn;
    private static boolean hasSavedGame;
    private static boolean missionStarted;
    private static Actor actor;
    public static int currentLevel;
    public static int levelGroup;
    public static int unlockedLevels;
    /**
     * Lowest rank over all levels; it is 0 while any level has no rank.
     */
    public static int lowestRank;
    /**
     * Rank per absolute level 0 to 7. A rank is the text index of its message, 37 to 40, and 0
     * means the level is not yet ranked.
     */
    private static final byte[] levelRanks;
    /**
     * gameState selects the branch in run, updateInput and paint. prevState is the state that
     * message states 9 and 26 return to, and it is set to 27 while a level loads.
     */
    private static int gameState;
    private static int prevState;
    /**
     * One ticker limit per pair of stage groups: command codes below the limit scroll in the HUD
     * instead of opening a message.
     */
    private static final int[] tickerLimits;
    private static int sharedLooks;
    private static int spawnCount;
    /**
     * repaintNeeded asks for a redraw in states that do not redraw every tick, and also makes
     * paint redraw the menu background; restartMusic makes the next menu paint play sound 0 again.
     */
    private static boolean repaintNeeded;
    private static boolean restartMusic;
    private Thread gameThread = null;
    /**
     * Time at which the last tick began, used by run to pace ticks about 100 ms apart.
     */
    private static long lastFrameTime;

    /**
     * Reads a block stored as an int length followed by that many bytes; readFully blocks until
     * the whole block arrives or throws at end of stream.
     */
    private static final byte[] readBlock(DataInputStream stream) throws IOException {
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        return data;
    }

    public static final Image readImage(DataInputStream stream) throws IOException {
        byte[] data = readBlock(stream);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Fills the shared image pieces in stream order: 8 header bytes, 15 parameter bytes, 4 tag
     * bytes, an unsigned 16-bit length n, then n + 13 payload bytes and 12 trailer bytes. It has
     * to run before readRecord, which sizes its output from payload.
     */
    public static final void readHeader(DataInputStream stream) throws IOException {
        stream.readFully(headerBlock);
        stream.readFully(paramBlock);
        stream.readFully(tagBlock);
        payload = new byte[13 + (stream.readShort() & 0xFFFF)];
        stream.readFully(payload);
        stream.readFully(trailer);
    }

    // Assembles a PNG image from the shared header chunks and a stored image body
    public static final byte[] readRecord(DataInputStream stream) throws IOException {
        // Each stored image holds an unsigned 16-bit body length, then the body, then four more
        // bytes; the reads below keep that order.
        int bodyLen = stream.readShort() & 0xFFFF;
        // Layout: 33 fixed bytes, the payload, 8 bytes of length and tag, the body, 4 bytes of CRC
        // and the 12 trailer bytes. Example: a payload of 10 and a body of 100 give 33 + 10 + 100
        // + 24 = 167 bytes, with the body at 51 to 150, its CRC at 151 to 154 and the trailer at
        // 155 to 166.
        byte[] record = new byte[33 + payload.length + bodyLen + 12 + 12];
        int pos = 33 + payload.length;
        int written = 0;
        // The tag goes 4 bytes past the payload end, after the 4-byte length field that is filled
        // in further down.
        System.arraycopy(tagBlock, 0, record, pos + 4, 4);
        pos += 4 + 4;
        while (true) {
            // read may return fewer bytes than asked, so the loop keeps reading until bodyLen
            // bytes have arrived; a return of -1 at end of stream ends it early.
            int n = stream.read(record, pos, bodyLen - written);
            written += n;
            pos += n;
            if (written >= bodyLen || n < 0) {
                break;
            }
        }
        System.arraycopy(headerBlock, 0, record, 0, 8);
        // The parameter block is copied before the four per-image bytes are read, so those bytes
        // overwrite it at offsets 18, 19, 22 and 23.
        System.arraycopy(paramBlock, 0, record, 8 + 3, 15);
        int p = 8 + 10;
        record[p++] = stream.readByte();
        record[p++] = stream.readByte();
        // Offsets 20 and 21 keep the bytes copied from the parameter block.
        p += 2;
        record[p++] = stream.readByte();
        record[p++] = stream.readByte();
        // CRC over offsets 12 to 28, stored at 29 to 32, which is why the fixed part is 33 bytes
        // long.
        writeCrc(record, 12, 17);
        System.arraycopy(payload, 0, record, 33, payload.length);
        // Only the low two bytes of the four-byte length field are written. The upper two stay 0
        // from the new array, which is right because bodyLen fits in 16 bits.
        p = 33 + payload.length + 2;
        record[p++] = (byte) (bodyLen >> 8);
        record[p++] = (byte) bodyLen;
        // The CRC covers the tag and the body, 4 + bodyLen bytes, and lands right after the body.
        writeCrc(record, p, 4 + bodyLen);
        System.arraycopy(trailer, 0, record, p + 8 + bodyLen, 12);
        return record;
    }

    public static final Image mirrorImage(byte[] data) {
        // Works on a copy so the caller's bytes stay as they were; loadAssets relies on this when
        // it makes both a plain and a mirrored image from one block.
        byte[] tmp = new byte[data.length];
        System.arraycopy(data, 0, tmp, 0, tmp.length);
        flipImageData(tmp);
        return Image.createImage(tmp, 0, tmp.length);
    }

    // Mirrors an uncompressed PNG horizontally by swapping the bytes of each row,
    // then rewrites the Adler-32 and CRC checksums
    private static final void flipImageData(byte[] data) {
        // Reads the width and height as big-endian ints from the data of the first chunk whose id
        // matches, found by walking chunks from offset 8.
        int hdr = findChunk(data, 1229472850, 8) + 8;
        int w = ((data[hdr] & 0xFF) << 24) + ((data[hdr + 1] & 0xFF) << 16)
                + ((data[hdr + 2] & 0xFF) << 8) + (data[hdr + 3] & 0xFF);
        int h = ((data[hdr + 4] & 0xFF) << 24) + ((data[hdr + 5] & 0xFF) << 16)
                + ((data[hdr + 6] & 0xFF) << 8) + (data[hdr + 7] & 0xFF);

        // hdrOff points 15 bytes past the start of the other chunk, where the first pixel row
        // begins.
        int hdrOff = findChunk(data, 1229209940, 8) + 15;
        int byteOff = hdrOff + 1;
        int byteOff2 = byteOff + w - 1;
        // Each row is w + 1 bytes: one leading byte left in place, then w one-byte pixels.
        // Example: w = 5 and h = 2 give a stride of 6; the two passes swap columns 0 and 4, then 1
        // and 3, and column 2 stays put.
        int rowStride = w + 1;
        int rowBytes = rowStride * h;
        int cols = w >> 1;

        // Each pass swaps one column pair down all rows, then steps back to the top row and moves
        // both pointers one column toward the middle.
        while (--cols >= 0) {
            int rows = h;

            while (--rows >= 0) {
                byte swap = data[byteOff];
                data[byteOff] = data[byteOff2];
                data[byteOff2] = swap;
                byteOff += rowStride;
                byteOff2 += rowStride;
            }

            byteOff -= rowBytes;
            byteOff2 -= rowBytes;
            byteOff++;
            byteOff2--;
        }

        // The checksum covers the chunk data from hdrOff up to its last four bytes, where
        // writeAdler stores the result.
        int dataLen = chunkLength(data, 1229209940, 8) - 11;
        writeAdler(data, hdrOff, dataLen);
        // Moving back 11 bytes lands on the chunk's id field, so the CRC covers the id and all of
        // the data, 11 + dataLen + 4 bytes, and is written right after the chunk data.
        hdrOff -= 11;
        writeCrc(data, hdrOff, 11 + dataLen + 4);
    }

    public static final byte[] extractChunk(byte[] data, int idx) {
        // idx is the byte offset where the chunk search starts, not a chunk count. The chunk data
        // starts 8 bytes past the found offset, after the length and id fields. If no chunk
        // matches, chunkLength gives -1 and creating the array throws.
        byte[] chunk = new byte[chunkLength(data, 1347179589, idx)];
        System.arraycopy(data, findChunk(data, 1347179589, idx) + 8, chunk, 0,
                chunk.length);
        return chunk;
    }

    public static final void embedChunk(byte[] data, byte[] chunk) {
        // The new data is copied over the old data in place, so it has to be no longer than the
        // existing chunk. The CRC is then recomputed over the id and the full old length.
        int chunkOff = findChunk(data, 1347179589, 8);
        int dataLen = chunkLength(data, 1347179589, 8);
        System.arraycopy(chunk, 0, data, chunkOff + 8, chunk.length);
        writeCrc(data, chunkOff + 8 - 4, dataLen + 4);
    }

    /**
     * Walks chunks from startOff. Each chunk is a 4-byte big-endian length, a 4-byte id, the data
     * and a 4-byte CRC, so the next chunk starts 12 + length bytes on. Returns the offset of the
     * matching chunk's length field, or -1 once the walk passes the end.
     */
    private static final int findChunk(byte[] data, int targetId, int startOff) {
        boolean found = false;
        int offset = startOff;

        while (true) {
            int chunkLen = ((data[offset] & 0xFF) << 24)
                    + ((data[offset + 1] & 0xFF) << 16)
                    + ((data[offset + 2] & 0xFF) << 8)
                    + (data[offset + 3] & 0xFF);
            int chunkId = ((data[offset + 4] & 0xFF) << 24)
                    + ((data[offset + 5] & 0xFF) << 16)
                    + ((data[offset + 6] & 0xFF) << 8)
                    + (data[offset + 7] & 0xFF);

            if (chunkId == targetId) {
                found = true;
            } else {
                offset += 12 + chunkLen;
            }

            if (found) {
                break;
            }

            if (offset >= data.length) {
                break;
            }
        }

        return offset < data.length ? offset : -1;
    }

    /**
     * Same walk as findChunk, but returns the matching chunk's data length, or -1.
     */
    private static final int chunkLength(byte[] data, int targetId, int startOff) {
        boolean found = false;
        int offset = startOff;
        int chunkLen;

        while (true) {
            chunkLen = ((data[offset] & 0xFF) << 24)
                    + ((data[offset + 1] & 0xFF) << 16)
                    + ((data[offset + 2] & 0xFF) << 8)
                    + (data[offset + 3] & 0xFF);
            int chunkId = ((data[offset + 4] & 0xFF) << 24)
                    + ((data[offset + 5] & 0xFF) << 16)
                    + ((data[offset + 6] & 0xFF) << 8)
                    + (data[offset + 7] & 0xFF);

            if (chunkId == targetId) {
                found = true;
            } else {
                offset += 12 + chunkLen;
            }

            if (found) {
                break;
            }

            if (offset >= data.length) {
                break;
            }
        }

        return offset < data.length ? chunkLen : -1;
    }

    /**
     * Builds the reflected CRC-32 table for polynomial 0xEDB88320: each byte value is shifted
     * right eight times, and the polynomial is XORed in whenever the low bit is 1.
     */
    private static final void initCrcTable() {
        int idx = 256;

        while (--idx >= 0) {
            long value = idx;

            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    value = 0xEDB88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            crcTable[idx] = (int) value;
        }

        crcTableReady = true;
    }

    /**
     * Computes the standard CRC-32 of length bytes from offset and writes it big-endian into the
     * four bytes right after them, so the array needs four spare bytes there. The long keeps the
     * value unsigned, and the & 0xFFFFFFFFL stops the sign of a table entry from spreading into
     * the high bits.
     */
    private static final void writeCrc(byte[] data, int offset, int length) {
        long crc = 4294967295L;

        if (!crcTableReady) {
            initCrcTable();
        }

        for (int i = 0; i < length; i++) {
            crc = (crc >> 8)
                    ^ (crcTable[(int) ((crc ^ (data[offset + i] & 0xFF)) & 0xFF)] & 0xFFFFFFFFL);
        }

        crc ^= 0xFFFFFFFFL;
        data[offset + length] = (byte) (crc >> 24);
        data[offset + length + 1] = (byte) (crc >> 16);
        data[offset + length + 2] = (byte) (crc >> 8);
        data[offset + length + 3] = (byte) crc;
    }

    /**
     * Computes Adler-32 over the range and writes it big-endian into the four bytes after it. Both
     * sums are reduced modulo 65521 at each step, so they never overflow; an empty range yields 1.
     */
    private static final void writeAdler(byte[] data, int offset, int length) {
        int s1 = 1;
        int s2 = 0;

        for (int i = 0; i < length; i++) {
            s1 = (s1 + (data[offset + i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }

        int adler = (s2 << 16) + s1;

        data[offset + length] = (byte) (adler >> 24);
        data[offset + length + 1] = (byte) (adler >> 16);
        data[offset + length + 2] = (byte) (adler >> 8);
        data[offset + length + 3] = (byte) adler;
    }

    private static void loadSounds(DataInputStream stream) {
        SoundPlayer.load(stream);
    }

    /**
     * Does nothing while sound is off. Otherwise it stops the current sound first, and a failure
     * to play is ignored, so the game goes on without sound.
     */
    public static final void playSound(int index, int loop) {
        if (!soundOn) {
            return;
        }

        stopSound();

        try {
            SoundPlayer.play(index, loop);
        } catch (Exception e) {
        }
    }

    private static final void stopSound() {
        if (soundSupported) {
            SoundPlayer.stop();
        }
    }

    /**
     * Maps a key code to its bit: KEY_NUM5 at index 5 gives 32, and -5 at index 18 gives 262144.
     * Unknown codes give 0, which both key handlers ignore.
     */
    private static final int keyToBit(int keyCode) {
        for (int i = keyCodes.length; --i >= 0; ) {
            if (keyCode == keyCodes[i]) {
                return 1 << i;
            }
        }

        return 0;
    }

    /**
     * Sets the key's bit; the bit stays set until the key is released or a handler zeroes
     * keyState.
     */
    public final void KEYPRESSED(int keyCode) {
        int keyBit = keyToBit(keyCode);

        if (keyBit == 0) {
            return;
        }

        keyState |= keyBit;
    }

    /**
     * Clears only this key's bit, so other keys held at the same time stay set.
     */
    public final void KEYRELEASED(int keyCode) {
        int keyBit = keyToBit(keyCode);

        if (keyBit == 0) {
            return;
        }

        keyState &= ~keyBit;
    }

    /**
     * Font file layout: one ignored byte, a byte whose half is the space width, the line height, a
     * UTF string listing every character, one width and one y offset per character, then each
     * glyph image as an int length and its bytes. Glyph i belongs to the i-th character of the
     * string. Any error leaves the font partly loaded.
     */
    private static final void loadFont(String path) {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            stream.read();
            byte widthByte = stream.readByte();
            lineHeight = stream.readByte();
            // Arithmetic shift of a signed byte, so 9 gives 4.
            spaceWidth = widthByte >> 1;
            char chars[] = stream.readUTF().toCharArray();

            int count = chars.length;
            int buckets[] = new int[16];

            // The first pass counts characters per bucket so each bucket array can be made the
            // exact size, two ints per character; the second pass fills the pairs in. Example: 'A'
            // is code 65, so it lands in bucket 1 as the pair (65, its index).
            for (int i = 0; i < count; i++) {
                buckets[chars[i] & 0xF]++;
            }

            for (int i = 16; --i >= 0; ) {
                glyphIndex[i] = new int[buckets[i] << 1];
            }

            int cursors[] = new int[16];

            for (int i = 0; i < count; i++) {
                char c = chars[i];
                int bucket = c & 0xF;
                int pos = cursors[bucket];
                glyphIndex[bucket][pos] = c;
                glyphIndex[bucket][pos + 1] = i;
                cursors[bucket] += 2;
            }

            glyphWidths = new byte[count];
            stream.readFully(glyphWidths);
            glyphOffsets = new byte[count];
            stream.readFully(glyphOffsets);
            glyphImages = new Image[count];

            for (int i = 0; i < count; i++) {
                byte bitmap[] = new byte[stream.readInt()];
                stream.readFully(bitmap);
                glyphImages[i] = Image.createImage(bitmap, 0, bitmap.length);
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Splits text[start, end) into lines no wider than maxWidth and returns the line start offsets
     * followed by the end offset. Byte 255 and the glyph of '-' are break points counted as
     * spaceWidth wide. 254 starts a two-byte command: tag 'n' ends the line after the pair, and
     * any other tag ends the line before the pair, so the command starts the next line. The method
     * also sets maxLineWidth.
     */
    private static final short[] wrapText(byte[] text, int start, int end, int maxWidth) {
        int lineStart = start;
        int wordEnd = start;
        int cursor = start;
        int width = 0;
        int wordWidth = 0;
        maxLineWidth = 0;
        int done = 0;
        int forceBreak = 0;
        // The break array starts with 10 slots and grows by 5 whenever it fills, copying the old
        // entries across.
        int breakCount = 10;
        short breaks[] = new short[breakCount];
        int lineCount = 0;
        int hyphenCode = glyphIndexOf(45);

        while (done == 0) {
            boolean shouldBreak = false;

            if (cursor == end) {
                wordEnd = cursor;
                shouldBreak = true;
                done = 1;

                if (lineStart > cursor) {
                    break;
                }
            } else {
                byte ch = text[cursor];
                int code = ch & 255;
                char mapped = ' ';

                // Example: with the pair 254 'n' at offsets k and k + 1, the break entry is k + 2,
                // so the pair ends its line and the next line starts after it. A second pair right
                // after it forms a line of its own, which drawWrapped shows as a blank line.
                if (code == 254) {
                    cursor++;
                    char tag = (char) text[cursor];

                    if (tag == 110) {
                        shouldBreak = true;
                        wordEnd = cursor;
                        wordWidth = 0;
                    } else {
                        // For the other tags wordEnd points before the 254, so the break entry
                        // becomes the 254's offset and the next line starts with the command,
                        // which is where drawWrapped and computePages look for it.
                        shouldBreak = true;
                        forceBreak = 1;
                        wordEnd = cursor - 2;
                        wordWidth = 0;
                    }
                } else if (code != 255 && code != hyphenCode) {
                    // Find the character that this glyph index stands for
                    int bucket = 16;
                    // The glyph index is mapped back to its character and then to a width through
                    // charWidth. If no character has this index, mapped stays a space and the
                    // glyph counts as spaceWidth.
                    while (--bucket >= 0) {
                        int entries[] = glyphIndex[bucket];
                        for (int j = entries.length - 2; j >= 0; j -= 2) {
                            if (code == entries[j + 1]) {
                                mapped = (char) entries[j];
                                break;
                            }
                        }
                    }
                    int gw = charWidth(mapped) + 1;
                    wordWidth += gw;
                    width += gw;

                    // On overflow the current word moves to the next line: width drops by the
                    // word, the separator before it and one pixel, which leaves the width of the
                    // finished line for maxLineWidth.
                    if (width > maxWidth) {
                        shouldBreak = true;
                        width -= wordWidth + spaceWidth + 1;
                    }
                } else {
                    width += spaceWidth;
                    wordEnd = cursor;
                    wordWidth = 0;
                }
            }

            if (shouldBreak) {
                if (lineCount >= breakCount) {
                    breakCount += 5;
                    short newBreaks[] = new short[breakCount];

                    for (int k = breaks.length; --k >= 0; ) {
                        newBreaks[k] = breaks[k];
                    }

                    breaks = newBreaks;
                }

                // No separator since the line began means one word is wider than maxWidth, so the
                // line is cut at the cursor instead.
                boolean noBreakAvailable = wordEnd <= lineStart;

                if (noBreakAvailable) {
                    wordEnd = cursor;
                }

                if (lineCount == 0) {
                    breaks[0] = (short) lineStart;
                    lineCount++;
                }

                // Entries are one past the separator, so a line keeps its trailing space, which
                // drawWrapped drops when drawing. Example: bytes A B space C D, glyph width 4,
                // spaceWidth 3 and maxWidth 12 give breaks 0, 3 and, after the final step back, 5:
                // the lines A B space and C D.
                breaks[lineCount] = (short) (wordEnd + 1);

                if (width > maxLineWidth) {
                    maxLineWidth = width;
                }

                // A cut inside a word or before a command sets lineStart to wordEnd and width to
                // 0; a normal break starts the next line after the separator and carries over the
                // width of the word already read.
                if (noBreakAvailable || forceBreak != 0) {
                    forceBreak = 0;
                    lineStart = wordEnd;
                    width = 0;
                } else {
                    lineStart = wordEnd + 1;
                    width = wordWidth;
                }

                shouldBreak = false;
                lineCount++;
            }

            cursor++;
        }

        // Step the final break back by one
        breaks[lineCount - 1]--;

        // Remove duplicate trailing break value
        if (lineCount > 1 && breaks[lineCount - 1] == breaks[lineCount - 2]) {
            lineCount--;
        }

        // The result is trimmed to the entries used, so its length is one more than the number of
        // lines.
        short result[] = new short[lineCount];

        for (int m = lineCount; --m >= 0; ) {
            result[m] = breaks[m];
        }

        return result;
    }

    /**
     * Width of text[start, end) in pixels, using the same byte rules as wrapText: 255 adds
     * spaceWidth, 254 skips its tag byte, and a glyph adds its width plus one pixel of spacing.
     * The final - 1 drops the spacing after the last glyph, so an empty range gives -1.
     */
    private static final int measureText(byte[] text, int start, int end) {
        int w = 0;

        for (int i = start; i < end; i++) {
            int code = text[i] & 255;

            if (code == 255) {
                w += spaceWidth;
            } else if (code == 254) {
                i++;
            } else {
                w += glyphWidths[code] + 1;
            }
        }

        return w - 1;
    }

    /**
     * Width of a character by code: a space uses spaceWidth, and a character missing from the font
     * gives 0.
     */
    private static final int charWidth(char ch) {
        if (ch == 32) {
            return spaceWidth;
        }

        int index = glyphIndexOf(ch);
        int width = 0;

        if (index != -1) {
            width = glyphWidths[index];
        }

        return width;
    }

    /**
     * Returns the glyph index for a character code, or -1 if the font lacks it. Only bucket code &
     * 0xF is searched, from its last pair down.
     */
    private static final int glyphIndexOf(int code) {
        int index = -1;
        int bucket[] = glyphIndex[code & 0xF];

        for (int i = bucket.length - 2; i >= 0; i -= 2) {
            if (bucket[i] == code) {
                index = bucket[i + 1];

                break;
            }
        }

        return index;
    }

    /**
     * Follows the same byte rules as measureText. Each glyph is drawn from its top left corner,
     * shifted down by its own y offset.
     */
    private static final void drawText(Graphics g, byte[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int code = text[i] & 255;

            if (code == 255) {
                x += spaceWidth;
            } else if (code == 254) {
                i++;
            } else {
                g.drawImage(glyphImages[code], x, y + glyphOffsets[code], Graphics.TOP | Graphics.LEFT);
                x += glyphWidths[code] + 1;
            }
        }
    }

    /**
     * Draws one glyph by index; 255, the space byte, draws nothing.
     */
    private static final void drawGlyph(Graphics g, int index, int x, int y) {
        if (index != 255) {
            g.drawImage(glyphImages[index], x, y + glyphOffsets[index], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Lays out a text range and resets the view to its first page. All wrapped text shares this
     * one layout, so any later setText replaces it, including the ones paint makes for menu rows.
     */
    private static final void setText(byte[] text, int start, int end, int width, int maxPageHeight) {
        currentPage = 0;
        textWidth = width;
        HitmanCanvas.maxPageHeight = maxPageHeight;
        lineOffsets = wrapText(text, start, end, textWidth);
        computePages(text);
    }

    /**
     * Shrinks the page limit to the tallest page of the current layout and returns it, so callers
     * can centre or box the text by its real height. Example: full-screen text whose tallest page
     * is 100 pixels is drawn from y = (220 - 100) >> 1 = 60 in states 1 and 2.
     */
    private static final int fitPageHeight() {
        maxPageHeight = contentHeight;

        return contentHeight;
    }

    /**
     * Draws only page currentPage of the current layout. hiddenLength is the number of trailing
     * bytes not yet revealed: everything from the end minus hiddenLength onward is cut off, which
     * produces the typing effect.
     */
    private static final void drawWrapped(Graphics g, byte[] text, int x, int y) {
        int align = 0;
        // Example: text ending at offset 300 with hiddenLength 250 shows only up to offset 50.
        int visibleEnd = lineOffsets[lineOffsets.length - 1] - hiddenLength;
        int pageNum = 0;
        int lineIdx = 0;

        while (true) {
            // pageBreaks[k] is the first line of page k + 1, and pageBreaks[lastPage] is the line
            // count. The loop therefore always ends as long as currentPage is at most lastPage.
            if (lineIdx == pageBreaks[pageNum]) {
                pageNum++;

                if (pageNum > currentPage) {
                    break;
                }
            }

            int lineStart = lineOffsets[lineIdx];
            int lineEnd = lineOffsets[lineIdx + 1];

            // A trailing space byte left at the end of a line by wrapText is not drawn.
            if ((text[lineEnd - 1] & 255) == 255) {
                lineEnd--;
            }

            char cmd = 0;

            // A command at the start of a line: 'n' is a blank line that adds height only on the
            // shown page, 'c' switches to centring for all later lines, including those on later
            // pages, and 'p' marks a page break whose line is then drawn like normal text. Lines
            // starting with 'n' or 'c' draw no text.
            if ((text[lineStart] & 255) == 254) {
                cmd = (char) text[lineStart + 1];

                if (cmd == 110 && pageNum == currentPage) {
                    y += lineHeight;
                } else if (cmd == 99) {
                    align = 1;
                } else if (cmd == 112) {
                    cmd = 0;
                }

                lineStart += 2;
            }

            // Lines of earlier pages are walked only to keep the page count and alignment right;
            // only the shown page is drawn.
            if (cmd == 0 && pageNum == currentPage) {
                // A line that starts at or past the revealed end stops the drawing, and a line
                // crossing it is cut at it.
                if (lineStart >= visibleEnd) {
                    break;
                }

                if (lineEnd >= visibleEnd) {
                    lineEnd = visibleEnd;
                }

                int lineWidth = measureText(text, lineStart, lineEnd);

                switch (align) {
                    default:
                    case 0:
                        drawText(g, text, lineStart, lineEnd, x, y);
                        break;

                    case 1:
                        drawText(g, text, lineStart, lineEnd, x + (textWidth >> 1) - (lineWidth >> 1), y);
                        break;

                    case 2:
                        drawText(g, text, lineStart, lineEnd, x + textWidth - measureText(text, lineStart, lineEnd), y);
                        break;
                }

                y += lineHeight;
            }

            lineIdx++;
        }
    }

    /**
     * Splits the lines into pages no taller than maxPageHeight and records the tallest page in
     * contentHeight. At most 24 page breaks fit, because pageBreaks has 25 slots and the last one
     * holds the line count.
     */
    private static final void computePages(byte[] text) {
        int lineCount = lineOffsets.length - 1;
        pageBreaks = new int[25];
        int pages = 0;
        boolean pageBreak = false;
        contentHeight = 0;
        int pageHeight = 0;

        for (int i = 0; i < lineCount; i++) {
            int lineStart = lineOffsets[i];
            int lineEnd = lineOffsets[i + 1];
            char code = 0;

            if (lineEnd - lineStart > 0 && (text[lineStart] & 255) == 254) {
                code = (char) text[lineStart + 1];
            }

            // A line starting with 'c' or any other tag adds no height.
            int advance = 0;

            if (code == 0) {
                advance = lineHeight;

                // A plain line that does not fit starts the next page, whose height then begins
                // with this line.
                if (advance + pageHeight > maxPageHeight) {
                    pageBreak = true;
                } else {
                    pageHeight += advance;
                }
            } else if (code == 110) {
                // A blank 'n' line adds height without a fit check, so a page can end up taller
                // than maxPageHeight.
                pageHeight += lineHeight;
            } else if (code == 112) {
                // A 'p' line forces a new page that starts with this line.
                advance = lineHeight;
                pageBreak = true;
            }

            if ((pageBreak || i == lineCount - 1) && pageHeight > contentHeight) {
                contentHeight = pageHeight;
            }

            if (pageBreak) {
                pageBreaks[pages++] = i;
                pageHeight = advance;
                pageBreak = false;
            }
        }

        lastPage = pages;
        pageBreaks[pages] = lineCount;
    }

    /**
     * Loads the font, the text bank and the shared screen data, then shows text 5 as the first
     * timed screen. Stage.canvas is set before loading, and enterLevel repaints through it. Any
     * failure is ignored and leaves the canvas partly set up.
     */
    public HitmanCanvas(HitmanA app) {
        setFullScreenMode(true);
        midlet = app;
        Stage.canvas = this;
        initCrcTable();

        try {
            loadFont("/f.dat");
            // Needs the font loaded first, because it looks up '0' in the glyph table.
            digitBase = glyphIndexOf(48);
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lm.dat"));
            textData = new byte[stream.readInt()];
            stream.readFully(textData);
            // The text bank is one byte array plus a table of shorts. Text k is the bytes from
            // textOffsets[k] up to textOffsets[k + 1].
            textOffsets = new short[stream.readInt()];

            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = stream.readShort();
            }

            stream.close();
            stream = null;
            DataInputStream params = new DataInputStream(getClass().getResourceAsStream("/s.dat"));
            bannerImage = readImage(params);
            Image strip = readImage(params);

            // The four soft key icons are cut from one vertical strip: icon i is the 21 by 21 area
            // starting at y = 21i, copied by drawing the strip shifted up.
            for (int i = 4; --i >= 0; ) {
                softKeyIcons[i] = Image.createImage(21, 21);
                softKeyIcons[i].getGraphics().drawImage(strip, 0, -i * 21, Graphics.TOP | Graphics.LEFT);
            }

            // An int is read and ignored here and again before levelBase, which keeps the reads in
            // step with the file.
            params.readInt();

            // One menu per slot of menuItems, nine in all, each stored as a length byte followed
            // by that many bytes.
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = new byte[params.read()];
                params.readFully(menuItems[i]);
            }

            params.readInt();
            levelBase = params.read();
            params.close();
            params = null;
            System.gc();
            // Text 5 is laid out over the whole 176 by 220 screen, and fitPageHeight then lets
            // paint centre it vertically.
            setText(textData, textOffsets[5], textOffsets[6], 176, 220);
            fitPageHeight();
            // State 1 starts the timed screens that run handles; animTimer 20 makes the first tick
            // repaint.
            gameState = 1;
            animTimer = 20;
        } catch (Exception e) {
        }
    }

    /**
     * Swaps in the text bank of the given language. The old bank is released and collected first,
     * so the old and new banks are not both held while the new one loads. Read errors are ignored.
     */
    private static final void loadLanguage(String suffix) {
        languageSuffix = suffix;

        try {
            textData = null;
            textOffsets = null;
            System.gc();
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/m" + languageSuffix + ".dat"));
            textData = new byte[stream.readInt()];
            stream.readFully(textData);
            textOffsets = new short[stream.readInt()];

            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = stream.readShort();
            }

            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the progress record: unlocked level count, sound flag, eight ranks, then the item
     * list as a length byte and item ids. loadAssets reads the same fields in the same order, so
     * the two have to change together. Returns false before loadAssets has set unlockedLevels, and
     * on any store error.
     */
    public static final boolean saveProgress() {
        if (unlockedLevels < 0) {
            return false;
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("hitmana_data", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(unlockedLevels);
            out.writeBoolean(soundOn);
            out.write(levelRanks, 0, 8);
            out.write(menuItems[5].length);
            out.write(menuItems[5], 0, menuItems[5].length);
            byte record[] = bytes.toByteArray();

            // The store keeps a single record: the first save in a new store adds record 1, and
            // later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }

            out.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // On failure the store is still closed, and a second failure while closing is ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }

            return false;
        }
    }

    /**
     * Loads and opens the briefing of the level chosen in menu 7. menuCursor becomes an absolute
     * level; currentLevel is its position among the four levels of a stage file and group is its
     * stage group. Example: levelBase 0 and row 5 give currentLevel 1 and group 3, and the stage
     * is reloaded only when the group differs.
     */
    private static final void enterLevel() {
        // prevState 27 with gameState 3 marks a load in progress, which hideNotify uses to restart
        // it; the repaint shows the state 3 loading screen before the slow work starts.
        prevState = 27;
        gameState = 3;
        Stage.canvas.repaintNow();
        stopSound();
        menuCursor += levelBase;
        currentLevel = menuCursor % 4;
        int group = menuCursor / 2 + 1;

        if (group != levelGroup) {
            loadStage(group);
            levelGroup = group;
        }

        Stage.canvas.repaintNow();
        loadLevel(currentLevel);
        // The level's briefing text, fully hidden so that run reveals it two bytes per tick.
        setText(levelData, levelIndex[currentLevel << 1], levelIndex[(currentLevel << 1) + 1], 146, 154);
        hiddenLength = levelIndex[(currentLevel << 1) + 1] - levelIndex[currentLevel << 1];

        // A one-page briefing is ready at once. Otherwise the next-page key sets animTimer to 0 on
        // the last page, and state 15 accepts the close key (bit 14) only when it is 0.
        if (lastPage == 0) {
            animTimer = 0;
        }

        // Counts the actors of kind 3 into vars[38] and those of kinds 9 and 28 into vars[39] for
        // this level.
        Globals.vars[38] = 0;
        Globals.vars[39] = 0;

        for (int i = Stage.actors.length; --i >= 0; ) {
            int kind = Stage.actors[i].kind;

            if (kind == 3) {
                Globals.vars[38]++;
            } else if (kind == 9 || kind == 28) {
                Globals.vars[39]++;
            }
        }

        missionStarted = false;
        gameState = 15;
        screenTitle = 23;
    }

    /**
     * Replaces all stage data for a group: the map file shared by each pair of groups, the stage
     * text in the current language, and the group's look data. Old data is released and collected
     * first. Example: groups 3 and 4 both read /t2.dat, because (3 + 1) >> 1 and (4 + 1) >> 1 are
     * both 2. Errors are ignored.
     */
    private static final void loadStage(int group) {
        try {
            levelData = null;
            levelIndex = null;
            Stage.sprites = null;
            Stage.actors = null;
            Actor.frames = null;
            Stage.paths = null;
            Stage.scripts = null;
            Stage.doors = null;
            Stage.tiles = null;
            tileData = null;
            System.gc();
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/t" + (group + 1 >> 1) + ".dat"));

            // Even groups keep the table of map changes, using the low 24 bits of each entry. Odd
            // groups read past the same number of ints to stay in step with the file.
            if ((group & 1) == 0) {
                mapChanges = new int[stream.read() << 1];

                for (int i = mapChanges.length; --i >= 0; ) {
                    mapChanges[i] = stream.readInt() & 16777215;
                }
            } else {
                for (int j = stream.read() << 1; --j >= 0; ) {
                    stream.readInt();
                }
            }

            // The tile bytes are read before Stage.loadTiles, which is told whether this is an
            // even group.
            tileData = new byte[stream.readInt()];
            stream.readFully(tileData);
            Stage.loadTiles(stream, (group & 1) == 0);
            stream.close();
            stream = null;
            // mapChanges is only valid while Stage.loadTiles runs.
            mapChanges = null;
            System.gc();
            // Per-stage text: entries 0 to 8 of levelIndex bound two texts for each of four
            // levels, and entries from 8 onward bound the in-level messages used by handleCommand.
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/h" + languageSuffix + (group + 1 >> 1) + ".dat"));
            levelData = new byte[stream.readInt()];
            stream.readFully(levelData);
            levelIndex = new short[stream.readInt()];

            for (int l = 0; l < levelIndex.length; l++) {
                levelIndex[l] = stream.readShort();
            }

            stream.close();
            stream = null;
            System.gc();
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/g" + group + ".dat"));
            // sharedLooks, returned by the load in loadAssets, is passed on here, so loadAssets
            // has to run before any stage loads.
            Stage.loadLooks(stream, sharedLooks);
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads saved progress from the record store, falling back to defaults, then reads sounds, HUD
     * images, actor frames, icons, item records and shared looks from /g.dat in file order, and
     * finally opens the main menu.
     */
    private static final synchronized void loadAssets() {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/g.dat"));
            RecordStore store = null;

            try {
                // Opening with create set to false throws when no store exists, which sends a
                // first run to the defaults in the catch block.
                store = RecordStore.openRecordStore("hitmana_data", false);
                byte record[] = new byte[store.getRecordSize(1)];
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                store.getRecord(1, record, 0);
                unlockedLevels = in.read();
                soundOn = in.readBoolean();
                // The lowest rank is 40 at most. An unplayed level has rank 0.
                lowestRank = 40;

                for (int i = 0; i < 8; i++) {
                    levelRanks[i] = in.readByte();

                    if (levelRanks[i] < lowestRank) {
                        lowestRank = levelRanks[i];
                    }
                }

                // The saved item list replaces menu 5, and main menu row 0 switches to text 24
                // because a saved game exists.
                menuItems[5] = new byte[in.read()];
                in.readFully(menuItems[5]);
                hasSavedGame = true;
                menuItems[0][0] = 24;
                in.close();
                bytes.close();
            } catch (Exception e) {
                // No readable record: start with one level unlocked and write a fresh record. If
                // even that fails, state 8 is entered and the menu is not opened.
                unlockedLevels = 1;

                if (!saveProgress()) {
                    gameState = 8;
                }
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

            // Menu 7 opens on the last unlocked level.
            currentLevel = unlockedLevels - 1;
            buildLevelLabels();

            // With sound off, the sound rows of menus 1 and 4 show text 3 instead of text 2.
            if (!soundOn) {
                menuItems[1][1] = 3;
                menuItems[4][4] = 3;
            }

            Globals.vars[11] = 1;
            System.gc();
            loadSounds(stream);
            System.out.println("status");
            hudImage = readImage(stream);

            for (int j = 3; --j >= 0; ) {
                // For a stored value v from 0 to 0xFFFFFF, v - 0x1000000 equals 0xFF000000 | v, an
                // opaque colour; for example 0x00FF00 becomes 0xFF00FF00. The colours are filled
                // from index 2 down.
                alertColors[j] = stream.readInt() - 16777216;
            }

            crosshairImage = readImage(stream);
            // Each corner block gives a plain image and a mirrored one, which state 28 draws at
            // the left and right corners.
            byte cornerData[] = readBlock(stream);
            cornerImages[0] = Image.createImage(cornerData, 0, cornerData.length);
            cornerImages[1] = mirrorImage(cornerData);
            cornerData = readBlock(stream);
            cornerImages[2] = Image.createImage(cornerData, 0, cornerData.length);
            cornerImages[3] = mirrorImage(cornerData);
            Stage.loadFrames(stream, stream.read());

            for (int k = 0; k < 6; k++) {
                iconImages[k] = readImage(stream);
                iconSizes[k << 1] = (byte) iconImages[k].getWidth();
                iconSizes[(k << 1) + 1] = (byte) iconImages[k].getHeight();
            }

            stream.readInt();
            // 9 records of 8 bytes each. Byte 0 of each record seeds itemCounts.
            stream.readFully(itemRecords);

            for (int l = 9; --l >= 0; ) {
                itemCounts[l] = itemRecords[(l << 3) + 0];
            }

            System.gc();
            sharedLooks = Stage.loadLooks(stream, 0);
            Stage.loadSpawns(stream);
            Stage.loadScripts(stream);
            // Later passed to Stage.reserve by loadLevel.
            spawnCount = Stage.spawns.length;
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
        }

        animTimer = -1;

        // State 8, set when the first save failed, keeps the game off the menu.
        if (gameState != 8) {
            menuId = 0;
            menuCursor = 0;
            gameState = 4;
            playSound(0, 0);
        }
    }

    /**
     * Applies the selected item Globals.vars[11]: its stored count and three record bytes go into
     * game variables, and its icon is centred on (95, 8) in the HUD. Example: an icon 20 wide and
     * 10 high is placed at (85, 3).
     */
    private static final void loadSelectedItem() {
        int offset = Globals.vars[11];
        Globals.vars[12] = itemCounts[offset];
        Globals.vars[10] = itemRecords[(offset << 3) + 1];
        Globals.vars[14] = itemRecords[(offset << 3) + 2];
        Globals.vars[27] = itemRecords[(offset << 3) + 3];
        iconIndex = itemRecords[(offset << 3) + 7];
        iconW = iconSizes[iconIndex << 1];
        iconH = iconSizes[(iconIndex << 1) + 1];
        iconX = 95 - (iconW >> 1);
        iconY = 8 - (iconH >> 1);
    }

    /**
     * Menu 7 gets one row per unlocked level, whose bytes are text indices counting up from
     * levelBase + 65. Example: levelBase 0 and three levels give 65, 66 and 67.
     */
    private static final void buildLevelLabels() {
        menuItems[7] = new byte[unlockedLevels];

        for (int i = unlockedLevels; --i >= 0; ) {
            menuItems[7][i] = (byte) (levelBase + i + 65);
        }
    }

    /**
     * Starts at most one game thread; calling it again while gameThread is set does nothing.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            stopRequested = false;
            gameThread.start();
        }
    }

    /**
     * Each tick sleeps so that ticks start about 100 ms apart (never less than 5 ms), reads input,
     * then does the work of the current state. Cases that break fall through to the repaint at the
     * bottom; cases that continue have already repainted or need no repaint.
     */
    public final void run() {
        while (!stopRequested) {
            try {
                // Example: if 30 ms have passed since the last tick began, it sleeps 70 ms; after
                // 95 ms or more it still sleeps 5 ms.
                long delay = 100L - (System.currentTimeMillis() - lastFrameTime);

                if (delay <= 5L) {
                    Thread.sleep(5L);
                } else {
                    Thread.sleep(delay);
                }

                lastFrameTime = System.currentTimeMillis();
                updateInput();

                switch (gameState) {
                    case 1:
                    case 2:
                        // States 1 and 2 each last 22 ticks: one repaint at 20, a countdown to -1,
                        // then the switch. State 1 moves on to text 6 in state 2, and state 2
                        // opens the language menu.
                        if (animTimer == 20) {
                            repaint();
                            serviceRepaints();
                        }

                        if (animTimer >= 0) {
                            animTimer--;
                            continue;
                        }

                        animTimer = 20;

                        if (gameState == 1) {
                            setText(textData, textOffsets[6], textOffsets[7], 176, 220);
                            fitPageHeight();
                            gameState = 2;
                            continue;
                        }

                        menuId = 6;
                        gameState = 4;
                        continue;

                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                        break;

                    case 5:
                    case 13:
                    case 28:
                        // Gameplay: the blink timer counts down to 0, the ticker moves 6 pixels
                        // left, the stage updates, and the screen is redrawn every tick.
                        if (animTimer > 0) {
                            animTimer--;
                        }

                        if (scrollOffset > 0) {
                            scrollOffset -= 6;
                        }

                        Stage.update();
                        repaint();
                        serviceRepaints();
                        continue;

                    case 7:
                    case 8:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 26:
                    case 31:
                        // Static screens are redrawn only when input has changed something.
                        if (repaintNeeded) {
                            repaintNeeded = false;
                            repaint();
                            serviceRepaints();
                        }

                        continue;

                    case 15:
                    case 16:
                    case 17:
                        // Reveals two more bytes per tick. Example: 5 hidden bytes become 3, 1 and
                        // then 0 over three ticks.
                        if (hiddenLength > 0) {
                            hiddenLength -= 2;

                            if (hiddenLength < 0) {
                                hiddenLength = 0;
                            }
                        }

                        break;

                    case 21:
                    case 22:
                    case 23:
                        if (animTimer == 20) {
                            repaint();
                            serviceRepaints();
                        }

                        if (animTimer >= 0) {
                            animTimer--;
                            continue;
                        }

                        animTimer = 20;

                        // Each logo shows for 22 ticks; after the third, the splash and title
                        // images load for state 25.
                        if (gameState == 21) {
                            introImage = Image.createImage("/io.png");
                            gameState = 22;
                        } else if (gameState == 22) {
                            introImage = Image.createImage("/morpheme.png");
                            gameState = 23;
                        } else if (gameState == 23) {
                            introImage = Image.createImage("/splash.png");
                            titleImage = Image.createImage("/title.png");
                            gameState = 25;
                        }

                        continue;

                    case 25:
                        if (animTimer == 20) {
                            repaint();
                            serviceRepaints();
                        }

                        if (animTimer >= 0) {
                            animTimer--;
                            continue;
                        }

                        // Frees the intro images, shows the state 32 loading screen, then loads
                        // the shared data on this thread before the menu appears.
                        titleImage = null;
                        introImage = null;
                        System.gc();
                        gameState = 32;
                        repaint();
                        serviceRepaints();
                        loadAssets();
                        continue;

                    default:
                        continue;
                }

                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns keyState into actions for the current state. Each branch tests masks of key bits,
     * clears keyState when it acts, and sets repaintNeeded when a static screen has to be redrawn.
     */
    private static final void updateInput() {
        switch (gameState) {
            default:
                break;

            case 4:
                // 1028 is bits 10 and 2 (previous row), 2304 is bits 11 and 8 (next row), 278560
                // is bits 18, 14 and 5 (select), and 32768 is bit 15 (back).
                if ((keyState & 1028) != 0) {
                    keyState = 0;
                    // Adding length - 1 before the modulo steps back with wrap-around, so row 0 of
                    // 5 goes to row 4.
                    menuCursor = (menuCursor + menuItems[menuId].length - 1) % menuItems[menuId].length;
                } else if ((keyState & 2304) != 0) {
                    keyState = 0;
                    menuCursor = (menuCursor + 1) % menuItems[menuId].length;
                } else if ((keyState & 278560) != 0) {
                    keyState = 0;
                    repaintNeeded = true;

                    switch (menuId) {
                        case 0:
                            switch (menuCursor) {
                                case 0:
                                    if (!hasSavedGame) {
                                        menuItems[0][0] = 24;
                                        setText(textData, textOffsets[30], textOffsets[31], 146, 154);
                                        gameState = 24;
                                        screenTitle = 29;
                                    } else {
                                        // With a saved game, row 0 opens the level list at the
                                        // current level. Without one, text 30 is shown first in
                                        // state 24, and closing it opens the list.
                                        menuCursor = currentLevel;
                                        menuId = 7;
                                        screenTitle = 22;
                                    }

                                    break;

                                case 1:
                                    setText(textData, textOffsets[30], textOffsets[31], 146, 154);
                                    gameState = 7;
                                    screenTitle = 29;
                                    break;

                                case 2:
                                    menuId = 1;
                                    screenTitle = 1;
                                    menuCursor = 0;
                                    break;

                                case 4:
                                    menuId = 2;
                                    screenTitle = 7;
                                    menuCursor = 1;
                                    break;

                                case 3:
                                    // The version string is turned into glyph indices and appended
                                    // to text 46. A character missing from the font gives -1,
                                    // which as a byte is 255 and shows as a space.
                                    String version = midlet.getAppProperty("MIDlet-Version");
                                    int pos = textOffsets[46 + 1] - textOffsets[46];
                                    int len = version.length();
                                    pendingText = new byte[pos + len];
                                    System.arraycopy(textData, textOffsets[46], pendingText, 0, pos);

                                    for (int i = 0; i < len; i++) {
                                        pendingText[pos + i] = (byte) glyphIndexOf(version.charAt(i));
                                    }

                                    setText(pendingText, 0, pos + len, 146, 154);
                                    gameState = 20;
                                    screenTitle = 45;
                                    break;
                            }

                            break;

                        case 1:
                            switch (menuCursor) {
                                case 0:
                                    menuId = 0;
                                    menuCursor = 2;
                                    break;

                                case 2:
                                    menuId = 3;
                                    screenTitle = 17;
                                    menuCursor = 1;
                                    break;

                                case 1:
                                    // The sound rows of menus 1 and 4 show text 2 when sound is on
                                    // and 3 when it is off.
                                    soundOn = !soundOn;

                                    if (soundOn) {
                                        menuItems[1][1] = 2;
                                        menuItems[4][4] = 2;
                                        playSound(0, 0);
                                    } else {
                                        menuItems[1][1] = 3;
                                        menuItems[4][4] = 3;
                                        stopSound();
                                    }

                                    break;
                            }

                            break;

                        case 2:
                            switch (menuCursor) {
                                case 0:
                                    midlet.destroyApp(true);
                                    break;

                                case 1:
                                    menuId = 0;
                                    menuCursor = 4;
                                    break;
                            }

                            break;

                        case 3:
                            switch (menuCursor) {
                                case 0:
                                    // Resets progress in memory: one level unlocked, no ranks, no
                                    // saved game, and the item list 0 and 1.
                                    unlockedLevels = 1;
                                    currentLevel = 0;

                                    for (int i = 8; --i >= 0; ) {
                                        levelRanks[i] = 0;
                                    }

                                    lowestRank = 0;
                                    buildLevelLabels();
                                    hasSavedGame = false;
                                    menuItems[0][0] = 0;
                                    menuItems[5] = new byte[]{0, 1};
                                    gameState = 4;
                                    menuId = 0;
                                    menuCursor = 0;
                                    break;

                                case 1:
                                    gameState = 4;
                                    menuId = 1;
                                    screenTitle = 1;
                                    menuCursor = 2;
                                    break;
                            }

                            break;

                        case 4:
                            switch (menuCursor) {
                                case 0:
                                    menuId = 5;
                                    screenTitle = 8;

                                    // Opens the item list with the cursor on the selected item; if
                                    // the item is not in the list, the cursor keeps its old value.
                                    for (int i = menuItems[5].length; --i >= 0; ) {
                                        if (menuItems[5][i] == Globals.vars[11]) {
                                            menuCursor = i;

                                            break;
                                        }
                                    }

                                    break;

                                case 1:
                                    gameState = 5;
                                    // Resumes play with the sound for the current alert level,
                                    // Globals.vars[0] + 1.
                                    playSound(Globals.vars[0] + 1, 0);
                                    break;

                                case 2:
                                    // The level's second text runs from levelIndex[2L + 1] to
                                    // levelIndex[2L + 2]; because missionStarted is set by then,
                                    // state 17 draws it from levelData.
                                    setText(levelData, levelIndex[(currentLevel << 1) + 1], levelIndex[currentLevel + 1 << 1], 146, 154);
                                    screenTitle = 28;
                                    gameState = 17;
                                    break;

                                case 3:
                                    setText(textData, textOffsets[30], textOffsets[31], 146, 154);
                                    gameState = 7;
                                    screenTitle = 29;
                                    break;

                                case 4:
                                    soundOn = !soundOn;

                                    if (soundOn) {
                                        menuItems[1][1] = 2;
                                        menuItems[4][4] = 2;
                                        playSound(Globals.vars[0] + 1, 0);
                                    } else {
                                        menuItems[1][1] = 3;
                                        menuItems[4][4] = 3;
                                        stopSound();
                                    }

                                    break;

                                case 5:
                                    screenTitle = 16;
                                    menuId = 8;
                                    menuCursor = 1;
                                    break;
                            }

                            break;

                        case 5:
                            // The count of the item being left is stored back into itemCounts
                            // before switching, so each item keeps its own count.
                            if (Globals.vars[11] != menuItems[5][menuCursor]) {
                                actor.command(10);
                                itemCounts[Globals.vars[11]] = Globals.vars[12];
                                Globals.vars[11] = menuItems[5][menuCursor];
                                loadSelectedItem();
                            }

                            gameState = 5;
                            screenTitle = 27;
                            playSound(Globals.vars[0] + 1, 0);
                            break;

                        case 6:
                            switch (menuCursor) {
                                case 0:
                                    loadLanguage("e");
                                    break;

                                case 1:
                                    loadLanguage("f");
                                    break;

                                case 2:
                                    loadLanguage("i");
                                    break;

                                case 3:
                                    loadLanguage("g");
                                    break;

                                case 4:
                                    loadLanguage("s");
                                    break;
                            }

                            try {
                                introImage = Image.createImage("/eidos.png");
                            } catch (Exception e) {
                            }

                            gameState = 21;
                            break;

                        case 7:
                            gameState = 27;
                            enterLevel();
                            break;

                        case 8:
                            switch (menuCursor) {
                                case 0:
                                    // Leaving a mission restores the item list from its start and
                                    // turns currentLevel back into an absolute level. Example:
                                    // group 3 and level 1 give 1 + 4 = 5.
                                    menuItems[5] = savedItems;
                                    currentLevel += (levelGroup - 1) / 2 * 4;
                                    missionStarted = false;
                                    menuId = 0;
                                    menuCursor = 0;
                                    playSound(0, 0);
                                    break;

                                case 1:
                                    screenTitle = 27;
                                    menuId = 4;
                                    break;
                            }
                    }
                } else if ((keyState & 32768) != 0) {
                    keyState = 0;
                    repaintNeeded = true;

                    // Back goes from the level list to the main menu, from the pause menu to play,
                    // and from the item list to the pause menu.
                    if (menuId == 7) {
                        menuId = 0;
                        menuCursor = 0;
                    } else if (menuId == 4) {
                        gameState = 5;
                        playSound(Globals.vars[0] + 1, 0);
                    } else if (menuId == 5) {
                        screenTitle = 27;
                        menuCursor = 0;
                        menuId = 4;
                    }
                }

                break;

            case 5: {
                // Player control uses actor 0. With op 0 the player walks; a nonzero op is the
                // mode in which paint shows the crosshair.
                actor = Stage.actors[0];
                byte op = Globals.vars[8];

                if (Stage.selected >= 0) {
                    if (op == 0) {
                        // 262176 is bits 18 and 5. With items left it sets Globals.vars[6] to 2
                        // and sends command 3; with none it sends command 1.
                        if ((keyState & 262176) != 0) {
                            keyState = 0;
                            if (Globals.vars[12] > 0) {
                                Globals.vars[6] = 2;
                                actor.command(3);
                            } else {
                                actor.command(1);
                            }
                        } else if ((keyState & 65536) != 0) {
                            // Bit 16 sends command 2 and then command 23.
                            keyState = 0;
                            actor.command(2);
                            actor.command(23);
                        }

                        // Movement waits until the actor is free. Direction keys are not cleared,
                        // so holding one repeats every tick: the first tick turns to face that way
                        // and later ticks take steps.
                        if (actor.busy == 0) {
                            // Bit 0 sends command 12. After it, 1036 (bits 10, 3 and 2) is
                            // direction 2, 8768 (bits 13, 9 and 6) is direction 1, 2432 (bits 11,
                            // 8 and 7) is direction 0, and 4114 (bits 12, 4 and 1) is direction 3;
                            // the first mask that matches wins.
                            if ((keyState & 1) != 0) {
                                keyState = 0;
                                actor.command(12);
                            } else if ((keyState & 1036) != 0) {
                                if (actor.dir != 2) {
                                    actor.dir = 2;
                                    actor.turn();
                                } else {
                                    actor.step = 1;
                                    actor.move(2);
                                }
                            } else if ((keyState & 8768) != 0) {
                                if (actor.dir != 1) {
                                    actor.dir = 1;
                                    actor.turn();
                                } else {
                                    actor.step = 1;
                                    actor.move(1);
                                }
                            } else if ((keyState & 2432) != 0) {
                                if (actor.dir != 0) {
                                    actor.dir = 0;
                                    actor.turn();
                                } else {
                                    actor.step = 1;
                                    actor.move(0);
                                }
                            } else if ((keyState & 4114) != 0) {
                                if (actor.dir != 3) {
                                    actor.dir = 3;
                                    actor.turn();
                                } else {
                                    actor.step = 1;
                                    actor.move(3);
                                }
                            }
                        }
                    } else if ((keyState & 262176) != 0) {
                        keyState = 0;
                        byte hitChance = 0;

                        // hitChance is a percentage. The roll is 0 to 99 and succeeds when it is
                        // at most hitChance, so 100 always succeeds and 0 still succeeds about 1
                        // time in 100. For op 2 to 4 the value comes from bytes 4 to 6 of the
                        // selected item's record, itemRecords[8 * vars[11] + 4 + op - 2].
                        // Example: vars[11] = 1 and op = 3 read index 13.
                        if (op == 5) {
                            hitChance = 100;
                        } else if (op > 1) {
                            hitChance = itemRecords[(Globals.vars[11] << 3) + 4 + op - 2];
                        }

                        // Math.abs of nextInt() % 100 gives a value from 0 to 99.
                        Random rng = new Random();

                        if (Math.abs(rng.nextInt() % 100) <= hitChance) {
                            actor.command(4);
                        } else {
                            actor.command(9);
                        }
                    } else if ((keyState & 3332) != 0) {
                        // 3332 is bits 11, 10, 8 and 2.
                        keyState = 0;
                        actor.command(11);
                    } else if ((keyState & 32768) != 0) {
                        keyState = 0;
                        actor.command(10);
                    }
                }

                // Checked even when no actor is selected: bit 14 pauses into menu 4 and bit 17
                // opens the map in state 13.
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    stopSound();
                    screenTitle = 27;
                    menuId = 4;
                    menuCursor = 0;
                    repaintNeeded = true;
                    gameState = 4;
                } else if ((keyState & 131072) != 0) {
                    keyState = 0;
                    gameState = 13;
                }

                break;
            }

            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                // Shared text screens: 2304 turns to the next page, 1028 to the previous page,
                // 16384 closes the screen and 32768 goes back, with outcomes that depend on the
                // state.
                if ((keyState & 2304) != 0) {
                    keyState = 0;

                    // && binds tighter than ||, so missionStarted matters only in state 17. While
                    // text is still being revealed, the first press reveals the rest of the
                    // current page and the next press turns the page.
                    if (gameState == 15 || gameState == 16 || gameState == 17 && !missionStarted) {
                        int revealedEnd = lineOffsets[lineOffsets.length - 1] - hiddenLength;
                        int pageStart = lineOffsets[pageBreaks[currentPage]];

                        // Example: text ending at 300, the next page starting at 120 and 250 bytes
                        // hidden. revealedEnd is 50, so hiddenLength becomes 180, the page is
                        // complete and the key does nothing more. On the next press revealedEnd is
                        // 120 and the page turns.
                        if (hiddenLength > 0) {
                            hiddenLength = lineOffsets[lineOffsets.length - 1] - pageStart;
                        }

                        if (revealedEnd < pageStart) {
                            return;
                        }
                    }

                    if (currentPage < lastPage) {
                        if (gameState == 26) {
                            // In state 26 the page does not turn when pageOfMarker returns
                            // currentPage + 1 for any value from lineOffsets.length down to 0,
                            // which keeps a help section opened by handleCommand within its own
                            // pages.
                            for (int marker = lineOffsets.length; --marker >= 0; ) {
                                if (pageOfMarker(marker) == currentPage + 1) {
                                    return;
                                }
                            }
                        }

                        currentPage++;
                        repaintNeeded = true;
                    }

                    // Reaching the last briefing page sets animTimer to 0, which lets the close
                    // key start the mission.
                    if (gameState == 15 && currentPage == lastPage) {
                        animTimer = 0;
                    }
                } else if ((keyState & 1028) != 0) {
                    keyState = 0;

                    if (currentPage > 0) {
                        if (gameState == 26) {
                            for (int i = 0; i < lineOffsets.length; i++) {
                                if (pageOfMarker(i) == currentPage) {
                                    return;
                                }
                            }
                        }

                        currentPage--;
                        repaintNeeded = true;
                    }
                } else if ((keyState & 16384) != 0) {
                    keyState = 0;
                    repaintNeeded = true;

                    switch (gameState) {
                        case 7:
                        case 20:
                            gameState = 4;
                            screenTitle = 27;
                            break;

                        case 9:
                        case 26:
                            gameState = prevState;
                            break;

                        case 19:
                            repaintNeeded = true;
                            setText(textData, textOffsets[48], textOffsets[49], 146, 154);
                            gameState = 31;
                            break;

                        case 31:
                            menuId = 0;
                            menuCursor = 0;
                            gameState = 4;
                            break;

                        case 24:
                            menuCursor = currentLevel;
                            menuId = 7;
                            screenTitle = 22;
                            gameState = 4;
                            break;

                        case 15:
                            // Starting a mission: the item list is saved, counts are reset, item 1
                            // is selected and the level's second text is shown in state 17. A
                            // ranked level gets its rank text after two 254 'n' pairs, the second
                            // making a blank line. Example: a 50-byte text and a 12-byte rank text
                            // build 66 bytes, all hidden at first.
                            if (animTimer == 0) {
                                savedItems = menuItems[5];

                                for (int item = 9; --item >= 0; ) {
                                    itemCounts[item] = itemRecords[(item << 3) + 0];
                                }

                                Globals.vars[11] = 1;
                                loadSelectedItem();
                                scrollOffset = 0;
                                scenePlayed = false;
                                int textIdx = (currentLevel << 1) + 1;
                                int textLength = levelIndex[textIdx + 1] - levelIndex[textIdx];
                                // The rank index is the absolute level (levelGroup - 1) / 2 * 4 +
                                // currentLevel, for example 4 + 1 = 5 in group 3.
                                byte rank = levelRanks[(levelGroup - 1) / 2 * 4 + currentLevel];

                                if (rank > 0) {
                                    int rankLength = textOffsets[rank + 1] - textOffsets[rank];
                                    pendingText = new byte[textLength + 4 + rankLength];
                                    System.arraycopy(levelData, levelIndex[textIdx], pendingText, 0, textLength);
                                    pendingText[textLength] = (byte) 254;
                                    pendingText[textLength + 1] = (byte) 110;
                                    pendingText[textLength + 2] = (byte) 254;
                                    pendingText[textLength + 3] = (byte) 110;
                                    System.arraycopy(textData, textOffsets[rank], pendingText, textLength + 4, rankLength);
                                    setText(pendingText, 0, textLength + 4 + rankLength, 146, 154);
                                    hiddenLength = textLength + 4 + rankLength;
                                } else {
                                    pendingText = new byte[textLength];
                                    System.arraycopy(levelData, levelIndex[textIdx], pendingText, 0, textLength);
                                    setText(pendingText, 0, textLength, 146, 154);
                                    hiddenLength = textLength;
                                }

                                gameState = 17;
                                screenTitle = 28;
                            }

                            break;

                        case 16:
                            // Item 5 is taken away when the report closes.
                            removeItem(5);

                            if (unlockedLevels >= 8) {
                                // Once all levels are unlocked, a new lowest rank other than 0
                                // shows its message. lowestRank stays 0 while any level is
                                // unranked.
                                int oldRank = lowestRank;
                                lowestRank = 44;

                                for (int level = 8; --level >= 0; ) {
                                    if (levelRanks[level] < lowestRank) {
                                        lowestRank = levelRanks[level];
                                    }
                                }

                                if (lowestRank != oldRank && lowestRank != 0) {
                                    // Example: a new lowest rank of 38 shows text 42 in state 19;
                                    // closing that shows text 48 in state 31, and closing that
                                    // opens the main menu.
                                    setText(textData, textOffsets[4 + lowestRank], textOffsets[4 + lowestRank + 1], 146, 154);
                                    gameState = 19;
                                } else {
                                    menuId = 0;
                                    menuCursor = 0;
                                    gameState = 4;
                                }
                            } else {
                                menuId = 0;
                                menuCursor = 0;
                                gameState = 4;
                            }

                            hiddenLength = 0;
                            break;

                        case 17:
                            // The first mission of a new game shows the state 12 help panels
                            // before play, and a mission already running returns to the pause
                            // menu.
                            if (!hasSavedGame) {
                                hasSavedGame = true;
                                gameState = 12;
                                animTimer = 10;
                            } else if (!missionStarted) {
                                gameState = 5;
                                animTimer = 10;
                            } else {
                                gameState = 4;
                                screenTitle = 27;
                            }

                            missionStarted = true;
                            hiddenLength = 0;
                    }
                } else if ((keyState & 32768) != 0) {
                    keyState = 0;
                    repaintNeeded = true;

                    switch (gameState) {
                        case 17:
                            // Only before the mission has started, going back returns to the
                            // briefing, hidden again for a fresh reveal.
                            if (!missionStarted) {
                                setText(levelData, levelIndex[currentLevel << 1], levelIndex[(currentLevel << 1) + 1], 146, 154);
                                gameState = 15;
                                hiddenLength = levelIndex[(currentLevel << 1) + 1] - levelIndex[currentLevel << 1];
                                screenTitle = 23;
                            }

                            break;

                        case 15:
                            gameState = 4;
                            screenTitle = 22;
                            hiddenLength = 0;
                    }
                }

                break;

            // Mission end: the close key rates the mission, builds the report text in pendingText,
            // unlocks the next level and saves.
            case 10:
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    // The five report texts 32 to 36 are contiguous, so their lengths add up to
                    // textOffsets[37] - textOffsets[32].
                    int length = textOffsets[33] - textOffsets[32];
                    length += textOffsets[34] - textOffsets[33];
                    length += textOffsets[35] - textOffsets[34];
                    length += textOffsets[36] - textOffsets[35];
                    length += textOffsets[37] - textOffsets[36];
                    int rank;

                    // Rank 40 when vars[36] is 0, vars[43] reaches vars[35] and vars[37] is 0;
                    // otherwise 39 when vars[36] is 0; 37 when vars[39] / vars[36] in integer
                    // division is below 2; otherwise 38. Example: vars[39] 5 and vars[36] 3 give
                    // 1, so the rank is 37.
                    if (Globals.vars[36] == 0) {
                        if (Globals.vars[43] >= Globals.vars[35] && Globals.vars[37] == 0) {
                            rank = 40;
                        } else {
                            rank = 39;
                        }
                    } else if (Globals.vars[36] > 0 && Globals.vars[39] / Globals.vars[36] < 2) {
                        rank = 37;
                    } else {
                        rank = 38;
                    }

                    levelRanks[(levelGroup - 1) / 2 * 4 + currentLevel] = (byte) rank;
                    int rankStart = textOffsets[rank];
                    int rankEnd = textOffsets[rank + 1];
                    length += rankEnd - rankStart;

                    // Each number takes one byte below 10 and two bytes otherwise, so values are
                    // expected to stay below 100; handleCommand holds vars[37] at 99.
                    if (Globals.vars[36] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }

                    if (Globals.vars[35] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }

                    if (Globals.vars[43] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }

                    if (Globals.vars[37] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }

                    pendingText = new byte[length];
                    int pos = 0;
                    int len = textOffsets[32 + 1] - textOffsets[32];
                    System.arraycopy(textData, textOffsets[32], pendingText, pos, len);
                    pos += len;
                    // Each number is written with the digitBase rule, so 27 becomes digitBase - 2
                    // followed by digitBase - 7.
                    byte value = Globals.vars[36];

                    if (value < 10) {
                        pendingText[pos++] = (byte) (digitBase - value);
                    } else {
                        pendingText[pos++] = (byte) (digitBase - value / 10);
                        pendingText[pos++] = (byte) (digitBase - value % 10);
                    }

                    len = textOffsets[34] - textOffsets[33];
                    System.arraycopy(textData, textOffsets[33], pendingText, pos, len);
                    pos += len;
                    value = Globals.vars[35];

                    if (value < 10) {
                        pendingText[pos++] = (byte) (digitBase - value);
                    } else {
                        pendingText[pos++] = (byte) (digitBase - value / 10);
                        pendingText[pos++] = (byte) (digitBase - value % 10);
                    }

                    len = textOffsets[35] - textOffsets[34];
                    System.arraycopy(textData, textOffsets[34], pendingText, pos, len);
                    pos += len;
                    value = Globals.vars[43];

                    if (value < 10) {
                        pendingText[pos++] = (byte) (digitBase - value);
                    } else {
                        pendingText[pos++] = (byte) (digitBase - value / 10);
                        pendingText[pos++] = (byte) (digitBase - value % 10);
                    }

                    len = textOffsets[36] - textOffsets[35];
                    System.arraycopy(textData, textOffsets[35], pendingText, pos, len);
                    pos += len;
                    value = Globals.vars[37];

                    if (value < 10) {
                        pendingText[pos++] = (byte) (digitBase - value);
                    } else {
                        pendingText[pos++] = (byte) (digitBase - value / 10);
                        pendingText[pos++] = (byte) (digitBase - value % 10);
                    }

                    len = textOffsets[37] - textOffsets[36];
                    System.arraycopy(textData, textOffsets[36], pendingText, pos, len);
                    pos += len;
                    System.arraycopy(textData, rankStart, pendingText, pos, rankEnd - rankStart);
                    hiddenLength = length;
                    setText(pendingText, 0, length, 146, 154);
                    // currentLevel + 2 as an absolute level is the unlock count earned, and one
                    // less is the next level to offer. Example: absolute level 2 unlocks 4 levels
                    // and leaves currentLevel at 3; absolute 7 gives 9, which is past the last
                    // level, so it steps back to 7.
                    currentLevel += 2;
                    currentLevel = (levelGroup - 1) / 2 * 4 + currentLevel;

                    if (currentLevel > unlockedLevels && currentLevel <= 8) {
                        unlockedLevels = currentLevel;
                        buildLevelLabels();
                    }

                    if (currentLevel <= 8) {
                        currentLevel--;
                    } else {
                        currentLevel -= 2;
                    }

                    // Progress is saved at once, before the report is read.
                    saveProgress();
                    gameState = 16;
                    repaintNeeded = true;
                    playSound(0, 0);
                    screenTitle = 31;
                }

                break;

            case 11:
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    // The same exit as menu 8 row 0: restore the items, make currentLevel absolute
                    // and open the main menu.
                    menuItems[5] = savedItems;
                    currentLevel += (levelGroup - 1) / 2 * 4;
                    menuId = 0;
                    menuCursor = 0;
                    gameState = 4;
                    playSound(0, 0);
                }

                break;

            case 12:
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    gameState = 5;
                }

                break;

            case 13:
                // 163872 is bits 17, 15 and 5 and returns from the map to play; bit 14 opens the
                // legend in state 18.
                if ((keyState & 163872) != 0) {
                    keyState = 0;
                    gameState = 5;
                } else if ((keyState & 16384) != 0) {
                    keyState = 0;
                    gameState = 18;
                    repaintNeeded = true;
                }

                break;

            case 18:
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    gameState = 13;
                }
        }
    }

    /**
     * Only sets the stop flag and drops the reference; the loop ends when it next checks the flag.
     */
    public final void stopThread() {
        if (gameThread != null) {
            stopRequested = true;
            gameThread = null;
        }
    }

    /**
     * Colours are ARGB ints. The title uses text screenTitle, centred.
     */
    private static final void drawBackground(Graphics g) {
        // Fills the screen and draws the stripes, the framed black panel and its corner marks; on
        // the main menu the banner and text 26 take the place of the title.
        g.setColor(-12824496);
        g.fillRect(0, 0, 176, 220);
        g.setColor(-16777216);
        g.fillRect(0, 30, 176, 139);

        for (int i = 0; i <= 60; i += 3) {
            g.fillRect(0, i, 176, 2);
            g.fillRect(0, 219 - i, 176, 2);
        }

        for (int x = 175; x > 0; x -= 3) {
            g.fillRect(x, 0, 2, 220);
        }

        g.setColor(-16777216);
        g.fillRect(11, 13, 154, 173);
        g.setColor(-8219757);
        g.drawLine(12, 13, 163, 13);
        g.drawLine(13, 12, 20, 12);
        g.drawLine(162, 12, 155, 12);
        g.fillRect(12, 14, 2, 7);
        g.fillRect(162, 14, 2, 7);
        g.drawLine(12, 184, 163, 184);
        g.drawLine(13, 185, 20, 185);
        g.drawLine(162, 185, 155, 185);
        g.fillRect(12, 177, 2, 7);
        g.fillRect(162, 177, 2, 7);

        // States 9, 19 and 31 and the language menu get no title.
        if (gameState != 4 || menuId != 0) {
            if (gameState != 9 && gameState != 19 && gameState != 31 && menuId != 6) {
                int lineStart = textOffsets[screenTitle];
                int lineEnd = textOffsets[screenTitle + 1];
                // 176 - w + 1 >> 1 is (177 - w) >> 1, because - binds tighter than >>, so a
                // 60-pixel title starts at 58.
                drawText(g, textData, lineStart, lineEnd, 176 - measureText(textData, lineStart, lineEnd) + 1 >> 1, lineHeight);
            }
        } else {
            int lineStart = textOffsets[26];
            int lineEnd = textOffsets[26 + 1];
            g.drawImage(bannerImage, 48, 16, Graphics.TOP | Graphics.LEFT);
            drawText(g, textData, lineStart, lineEnd, 176 - measureText(textData, lineStart, lineEnd) >> 1, 25);
        }
    }

    private static final void drawHud(Graphics g) {
        // The bar is 27 pixels wide: Globals.vars[1] times 9 pixels filled and the rest black.
        // Example: 2 gives 18 pixels filled and 9 black.
        int fill = Globals.vars[1] * 9;
        g.setColor(-80639);
        g.fillRect(29, 5, fill, 8);
        g.setColor(-16777216);
        g.fillRect(0, 206, 176, 14);
        g.fillRect(29 + fill, 5, 27 - fill, 8);
        g.setColor(-13153718);
        g.fillRect(21, 207, 155, 12);

        if (scrollOffset > 0) {
            // The ticker starts at x = 21 - scrollWidth + scrollWidth + 134 = 155 and moves 6
            // pixels left per tick. It is drawn before the HUD image, so the image lies on top of
            // it.
            drawText(g, levelData, textStart, textEnd, 21 - scrollWidth + scrollOffset, 206);
        }

        g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Blinks while animTimer counts down from 10 after an alert, then stays shown once the
        // timer rests at 0.
        if ((animTimer & 1) == 0) {
            g.setColor(blinkColor);
            g.fillRect(4, 5, 10, 8);
        }

        g.setColor(-7691613);
        g.fillRect(iconX, iconY, iconW, iconH);
        g.drawImage(iconImages[iconIndex], iconX, iconY, Graphics.TOP | Graphics.LEFT);
        int cnt = Globals.vars[12];

        // A count above 9 uses two glyphs, with the tens digit spaceWidth + 2 pixels left of the
        // units.
        if (cnt <= 9) {
            drawGlyph(g, digitBase - cnt, 160, 3);
        } else {
            drawGlyph(g, digitBase - cnt / 10, 160 - spaceWidth - 2, 3);
            drawGlyph(g, digitBase - cnt % 10, 160, 3);
        }
    }

    /**
     * Draws the screen of gameState. Text screens assume the shared layout was built from the same
     * buffer they pass to drawWrapped.
     */
    public void paint(Graphics g) {
        switch (gameState) {
            case 1:
            case 2:
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 220);
                drawWrapped(g, textData, 0, 220 - maxPageHeight >> 1);
                break;

            case 3:
                if (bannerImage != null) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 220);
                    g.drawImage(bannerImage, 48, 16, Graphics.TOP | Graphics.LEFT);
                    int lineStart = textOffsets[5];
                    int lineEnd = textOffsets[5 + 1];
                    drawText(g, textData, lineStart, lineEnd, 176 - measureText(textData, lineStart, lineEnd) >> 1, 110);
                }

                break;

            case 4: {
                // After hideNotify the menu music restarts on the first paint, except in the pause
                // menu.
                if (restartMusic) {
                    restartMusic = false;

                    if (menuId != 4) {
                        playSound(0, 0);
                    }
                }

                int count = menuItems[menuId].length;

                if (repaintNeeded) {
                    drawBackground(g);
                    repaintNeeded = false;
                }

                int base = 0;
                int visibleCount;
                int y;

                // Item rows are 2 lineHeight tall and other rows 1.5 lineHeight, and the block is
                // centred vertically. Example: lineHeight 12 lets the main menu show min(139 / 18,
                // count) = 7 rows at most.
                if (menuId == 5) {
                    visibleCount = Math.min(154 / (lineHeight << 1), count);
                    y = (154 - (lineHeight * visibleCount << 1) >> 1) + 30;
                    g.setColor(-16777216);
                    g.fillRect(0, y - 2, 176, (lineHeight * visibleCount << 1) + 3);
                    g.setColor(-15064028);
                    g.fillRect(15, y - 2, 146, (lineHeight * visibleCount << 1) + 3);
                } else if (menuId == 0) {
                    visibleCount = Math.min(139 / (3 * lineHeight >> 1), count);
                    y = (169 - (3 * lineHeight * visibleCount >> 1) >> 1) + 30;
                    g.setColor(-15064028);
                    g.fillRect(15, y - 2, 146, (lineHeight * visibleCount * 3 >> 1) + 1);
                } else {
                    visibleCount = Math.min((169 - lineHeight) / (3 * lineHeight >> 1), count);
                    y = (154 - (3 * lineHeight * visibleCount >> 1) >> 1) + 30;
                    g.setColor(-15064028);
                    g.fillRect(15, y, 146, (lineHeight * visibleCount * 3 >> 1) - 4);
                }

                // When rows are hidden, an arrow is drawn and the first shown row is chosen to
                // keep the cursor centred, clamped to the list. Example: 9 rows with 7 shown;
                // cursor 8 gives 5, clamped to 2, and cursor 1 gives -2, clamped to 0.
                if (visibleCount < count) {
                    g.setColor(-1);
                    g.drawLine(88, 199, 88, 199);
                    g.drawLine(87, 200, 89, 200);
                    g.drawLine(86, 201, 90, 201);
                    g.drawLine(86, 203, 90, 203);
                    g.drawLine(87, 204, 89, 204);
                    g.drawLine(88, 204, 88, 205);
                    base = menuCursor - (visibleCount >> 1);

                    if (base < 0) {
                        base = 0;
                    } else if (base + visibleCount >= count) {
                        base = count - visibleCount;
                    }
                }

                if (menuId == 5) {
                    for (int row = visibleCount; --row >= 0; ) {
                        if (row + base == menuCursor) {
                            g.setColor(-5898241);
                        } else {
                            g.setColor(-7691613);
                        }

                        byte item = menuItems[menuId][row + base];
                        // Each item row shows its icon centred at x 34 and the item's name, text
                        // 56 + id, wrapped to 108 pixels and centred in the row by its real
                        // height.
                        byte icon = itemRecords[item * 8 + 7];
                        byte iconWidth = iconSizes[icon << 1];
                        byte iconHeight = iconSizes[(icon << 1) + 1];
                        g.fillRect(34 - (iconWidth >> 1), y + (row * lineHeight << 1) + lineHeight - (iconHeight >> 1), iconWidth, iconHeight);
                        g.drawImage(iconImages[icon], 34 - (iconWidth >> 1), y + (row * lineHeight << 1) + lineHeight - (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        setText(textData, textOffsets[56 + item], textOffsets[56 + item + 1], 108, lineHeight << 1);
                        int height = fitPageHeight();
                        drawWrapped(g, textData, 53, y + (row * lineHeight << 1) + lineHeight - (height >> 1));
                    }
                } else {
                    for (int row = visibleCount; --row >= 0; ) {
                        byte entry = menuItems[menuId][row + base];
                        short itemStart = textOffsets[entry];
                        short itemEnd = textOffsets[entry + 1];
                        drawText(g, textData, itemStart, itemEnd, 176 - measureText(textData, itemStart, itemEnd) + 1 >> 1, y + (row * lineHeight * 3 >> 1));
                    }
                }

                g.setColor(-10962246);

                // Two lines frame the selected row, one at its top and one at its bottom.
                if (menuId == 5) {
                    y = y + ((menuCursor - base) * lineHeight << 1);
                    g.drawLine(16, y + (lineHeight << 1), 159, y + (lineHeight << 1));
                } else {
                    y = y + ((menuCursor - base) * lineHeight * 3 >> 1);
                    g.drawLine(16, y + lineHeight, 159, y + lineHeight);
                }

                g.drawLine(16, y, 159, y);

                // The pause, item and level menus also show right soft key 1.
                if (menuId != 7 && menuId != 5 && menuId != 4) {
                    drawSoftKeys(g, 0, -1);
                } else {
                    drawSoftKeys(g, 0, 1);
                }

                break;
            }

            case 5: {
                Stage.drawBackdrop(g);
                drawHud(g);
                byte op = Globals.vars[8];

                // Crosshair dots light up with op: 2 lights the top, 3 adds the right, 4 the
                // bottom and 5 the left. Lit dots use -5898241.
                if (op > 0) {
                    g.setColor(op == 1 ? -11579569 : -5898241);
                    g.fillRect(86, 96, 5, 5);
                    g.setColor(op < 3 ? -11579569 : -5898241);
                    g.fillRect(98, 108, 5, 5);
                    g.setColor(op < 4 ? -11579569 : -5898241);
                    g.fillRect(86, 120, 5, 5);
                    g.setColor(op < 5 ? -11579569 : -5898241);
                    g.fillRect(74, 108, 5, 5);
                    g.drawImage(crosshairImage, 73, 95, Graphics.TOP | Graphics.LEFT);

                    // Left soft key 3 is shown while a ticker message scrolls, and 2 otherwise.
                    if (scrollOffset > 0) {
                        drawSoftKeys(g, 3, 1);
                    } else {
                        drawSoftKeys(g, 2, 1);
                    }
                } else if (scrollOffset > 0) {
                    drawSoftKeys(g, 3, -1);
                } else {
                    drawSoftKeys(g, 2, -1);
                }

                break;
            }

            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31: {
                drawBackground(g);
                g.setColor(-1);

                boolean draw;

                // Arrows mark earlier and later pages, and in state 26 they are hidden at the same
                // marker limits that the page keys obey.
                if (currentPage > 0) {
                    draw = true;

                    if (gameState == 26) {
                        for (int marker = 0; marker < lineOffsets.length; marker++) {
                            if (pageOfMarker(marker) == currentPage) {
                                draw = false;

                                break;
                            }
                        }
                    }

                    if (draw) {
                        g.drawLine(88, 199, 88, 199);
                        g.drawLine(87, 200, 89, 200);
                        g.drawLine(86, 201, 90, 201);
                    }
                }

                if (currentPage < lastPage) {
                    draw = true;

                    if (gameState == 26) {
                        for (int marker = lineOffsets.length; --marker >= 0; ) {
                            if (pageOfMarker(marker) == currentPage + 1) {
                                draw = false;

                                break;
                            }
                        }
                    }

                    if (draw) {
                        g.drawLine(86, 203, 90, 203);
                        g.drawLine(87, 204, 89, 204);
                        g.drawLine(88, 204, 88, 205);
                    }
                }

                // Each state draws from the buffer its layout was built from: textData,
                // pendingText or levelData.
                switch (gameState) {
                    default:
                        break;

                    case 7:
                    case 19:
                    case 24:
                    case 26:
                    case 31:
                        drawWrapped(g, textData, 15, 30);
                        drawSoftKeys(g, 0, -1);
                        break;

                    case 16:
                    case 20:
                        drawWrapped(g, pendingText, 15, 30);
                        drawSoftKeys(g, 0, -1);
                        break;

                    case 17:
                        if (missionStarted) {
                            drawWrapped(g, levelData, 15, 30);
                            drawSoftKeys(g, 0, -1);
                        } else {
                            drawWrapped(g, pendingText, 15, 30);

                            // Left soft key 0 is shown only while animTimer is 0 or more, which is
                            // when the close key is accepted.
                            if (animTimer >= 0) {
                                drawSoftKeys(g, 0, 1);
                            } else {
                                drawSoftKeys(g, -1, 1);
                            }
                        }

                        break;

                    case 15:
                        drawWrapped(g, levelData, 15, 30);

                        if (animTimer >= 0) {
                            drawSoftKeys(g, 0, 1);
                        } else {
                            drawSoftKeys(g, -1, 1);
                        }

                        break;

                    case 9:
                        drawWrapped(g, levelData, 15, 30);
                        drawSoftKeys(g, 0, -1);
                }

                break;
            }

            case 8:
                drawWrapped(g, textData, 15, 30);
                break;

            case 10:
            case 11:
                Stage.drawBackdrop(g);
                drawHud(g);

                if (gameState == 10) {
                    // State 10 shows text 21 and state 11 text 25 in a box below the screen
                    // centre, then the ticker strip is covered.
                    drawPanel(g, 21, 88, 110, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawPanel(g, 25, 88, 110, Graphics.TOP | Graphics.HCENTER);
                }

                g.setColor(-13153718);
                g.fillRect(21, 207, 155, 12);
                drawSoftKeys(g, 0, -1);
                break;

            case 12:
                Stage.drawBackdrop(g);
                drawHud(g);
                // Six panels anchored to the screen edges; the second panel on each side sits a
                // line plus five pixels below the first.
                drawPanel(g, 12, 0, 19, Graphics.TOP | Graphics.LEFT);
                drawPanel(g, 13, 0, 18 + lineHeight + 5, Graphics.TOP | Graphics.LEFT);
                drawPanel(g, 15, 176, 19, Graphics.TOP | Graphics.RIGHT);
                drawPanel(g, 14, 176, 18 + lineHeight + 5, Graphics.TOP | Graphics.RIGHT);
                drawPanel(g, 10, 0, 198, Graphics.BOTTOM | Graphics.LEFT);
                drawPanel(g, 11, 176, 198, Graphics.BOTTOM | Graphics.RIGHT);
                drawSoftKeys(g, 0, -1);
                break;

            case 13:
                Stage.drawMap(g);
                drawSoftKeys(g, 2, 0);
                break;

            case 18: {
                // Legend: one row per body image from index 4, each with text 49 + i, in a block
                // centred on the widest text plus 6 pixels.
                int count = Stage.bodyImages.length - 4;
                int maxWidth = 0;
                int index = count;

                while (--index >= 0) {
                    int lineStart = textOffsets[49 + index];
                    int lineEnd = textOffsets[49 + index + 1];
                    int width = measureText(textData, lineStart, lineEnd);

                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }

                maxWidth += 6;
                int startX = 176 - maxWidth >> 1;
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 220);
                int y = 220 - count * lineHeight >> 1;

                for (index = 0; index < count; index++) {
                    g.drawImage(Stage.bodyImages[4 + index], startX, y + (lineHeight - 3 >> 1), Graphics.TOP | Graphics.LEFT);
                    drawText(g, textData, textOffsets[49 + index], textOffsets[49 + index + 1], startX + 6, y);
                    y += lineHeight;
                }

                drawSoftKeys(g, 0, -1);
                break;
            }

            case 21:
            case 22:
            case 23:
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(introImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 25: {
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 220);
                // Example: lineHeight 11 gives top 10, so the title is at y 10, the image at 58
                // and the text at 199.
                int top = 51 - lineHeight >> 2;
                int lineStart = textOffsets[47];
                int lineEnd = textOffsets[47 + 1];
                g.drawImage(titleImage, 88, top, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(introImage, 88, 38 + (top << 1), Graphics.TOP | Graphics.HCENTER);
                drawText(g, textData, lineStart, lineEnd, 176 - measureText(textData, lineStart, lineEnd) >> 1, 169 + top * 3);
                break;
            }

            case 28: {
                Stage.drawBackdrop(g);
                g.setColor(-12303292);
                g.fillRect(0, 0, 176, 21);
                g.fillRect(0, 199, 176, 21);
                g.setColor(-16777216);

                // Black lines every 4 pixels from 194 up to 22, between the two bars.
                for (int y = 198; (y -= 4) >= 21; ) {
                    g.fillRect(0, y, 176, 1);
                }

                g.drawImage(cornerImages[0], 0, 21, Graphics.TOP | Graphics.LEFT);
                g.drawImage(cornerImages[1], 176, 21, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(cornerImages[2], 0, 199, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(cornerImages[3], 176, 199, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 32: {
                int start = textOffsets[5];
                int end = textOffsets[5 + 1];
                int width = measureText(textData, start, end);
                g.setColor(-16777216);
                g.fillRect((176 - width >> 1) - 2, 108, width + 4, lineHeight + 4);
                g.setColor(-1);
                g.drawRect((176 - width >> 1) - 2, 108, width + 3, lineHeight + 3);
                drawText(g, textData, start, end, 176 - width >> 1, 110);
                // Steps down by one modulo 4 on each paint; starting from -1 it gives 2, 1, 0, 3.
                animTimer = (animTimer + 3) % 4;
                break;
            }
        }
    }

    /**
     * Draws text index in a bordered box, placed at x and y by the anchor as drawImage places an
     * image. Returns the height of the text.
     */
    private static final int drawPanel(Graphics g, int index, int x, int y, int anchor) {
        setText(textData, textOffsets[index], textOffsets[index + 1], 176, 220);
        int viewHeight = fitPageHeight();

        // The box is maxLineWidth + 2 wide. Example: maxLineWidth 100 centred on x 88 starts at
        // 36; anchored right at 176 it starts at 73, and the drawRect outline reaches x 175.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (maxLineWidth >> 1) + 1 + 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= maxLineWidth + 2 + 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= viewHeight + 2 + 2;
        }

        g.setColor(-16777216);
        g.fillRect(x, y, maxLineWidth + 2, viewHeight + 2);
        g.setColor(-1);
        g.drawRect(x, y, maxLineWidth + 2, viewHeight + 2);
        drawWrapped(g, textData, x + 1 + 1, y + 1);

        return viewHeight;
    }

    /**
     * Draws the left and right soft key icons from softKeyIcons; a negative index leaves that side
     * undrawn.
     */
    private static final void drawSoftKeys(Graphics g, int left, int right) {
        g.setColor(-13153718);

        if (left >= 0) {
            g.fillRect(1, 200, 19, 19);
            g.drawImage(softKeyIcons[left], 0, 199, Graphics.TOP | Graphics.LEFT);
        }

        if (right >= 0) {
            g.fillRect(156, 200, 19, 19);
            g.drawImage(softKeyIcons[right], 155, 199, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Appends an item id to the end of the list unless it is already there.
     */
    private static final void addItem(int item) {
        byte current[] = menuItems[5];
        int i = current.length;

        while (--i >= 0) {
            if (current[i] == item) {
                return;
            }
        }

        menuItems[5] = new byte[current.length + 1];
        System.arraycopy(current, 0, menuItems[5], 0, current.length);
        menuItems[5][current.length] = (byte) item;
    }

    /**
     * Removes the last copy of the item it finds, and if one is removed, item 1 becomes selected.
     * An absent item leaves everything unchanged.
     */
    private static final void removeItem(int item) {
        byte current[] = menuItems[5];

        for (int i = current.length; --i >= 0; ) {
            if (current[i] == item) {
                menuItems[5] = new byte[current.length - 1];
                System.arraycopy(current, 0, menuItems[5], 0, i);
                System.arraycopy(current, i + 1, menuItems[5], i, current.length - 1 - i);
                Globals.vars[11] = 1;
                loadSelectedItem();
                break;
            }
        }
    }

    /**
     * Runs a numeric command: 252 to 255 change state or alert, 245 to 251 add items, 244 removes
     * item 5, and lower codes show level messages or help pages.
     */
    public static final void handleCommand(int commandId) {
        if (commandId == 255) {
            Stage.cursor = 0;
            gameState = 11;
        } else if (commandId == 254) {
            gameState = 10;
        } else if (commandId == 253) {
            byte alert = Globals.vars[0];
            int oldColor = blinkColor;

            // At alert 2, vars[37] grows by one per call and is held at 99, so the report can
            // print it in two digits.
            if (alert == 2 && Globals.vars[37] < 99) {
                Globals.vars[37]++;
            }

            blinkColor = alertColors[alert];
            animTimer = 10;

            // The alert sound plays only when the colour actually changes.
            if (blinkColor != oldColor) {
                playSound(alert + 1, 0);
            }

            if (alert == 2) {
                Globals.vars[9] = 4;
            } else if (Globals.vars[20] == 0) {
                Globals.vars[9] = 3;
            } else {
                Globals.vars[9] = 2;
            }

            Stage.actors[0].command(15);
        } else if (commandId == 252) {
            if (gameState == 28) {
                scenePlayed = true;
                gameState = 5;
            } else {
                gameState = 28;
            }
        } else if (commandId == 244) {
            removeItem(5);
        } else if (commandId > 244) {
            // 251 - c + 2 is 253 - c, so command 251 adds item 2 and command 245 adds item 8.
            addItem(251 - commandId + 2);
        } else if (commandId < tickerLimits[levelGroup - 1 >> 1]) {
            // (levelGroup - 1) >> 1 picks the limit per pair of groups: groups 1 and 2 use 18, and
            // groups 3 and 4 use 14.
            short start = levelIndex[commandId + 8];

            // A message that is already scrolling is not restarted.
            if (scrollOffset > 0 && start == textStart) {
                return;
            }

            textStart = start;
            textEnd = levelIndex[commandId + 8 + 1];
            scrollWidth = measureText(levelData, textStart, textEnd);
            // A travel of scrollWidth + 134 starts the text at x 155, at the right end of the
            // strip.
            scrollOffset = scrollWidth + 176 - 42;
        } else if (commandId < 128) {
            // Other codes below 128 open their message in state 9, saving the current state for
            // the return.
            keyState = 0;
            setText(levelData, levelIndex[commandId + 8], levelIndex[commandId + 8 + 1], 146, 154);
            prevState = gameState;
            gameState = 9;
        } else {
            // Codes from 128 up open the help text at the page of marker commandId - 128.
            keyState = 0;
            setText(textData, textOffsets[30], textOffsets[31], 146, 154);
            currentPage = pageOfMarker(commandId - 128);
            prevState = gameState;
            gameState = 26;
            repaintNeeded = true;
            screenTitle = 29;
        }
    }

    // Returns the page holding the given page-break marker of the current text
    private static final int pageOfMarker(int marker) {
        // Counts lines that start with a 254/112 marker and returns the page holding that marker
        // number. If there are fewer markers, it returns the page of the last line. It reads
        // textData, so the current layout must come from textData.
        if (marker == 0) {
            return 0;
        } else {
            int page = 0;
            int found = 0;

            for (int i = 0; i < lineOffsets.length - 1; i++) {
                // Pages are counted as in drawWrapped, so the result matches the page numbers that
                // currentPage uses.
                if (i == pageBreaks[page]) {
                    page++;
                }

                int pos = lineOffsets[i];

                if ((textData[pos] & 255) == 254 && textData[pos + 1] == 112) {
                    if (++found == marker) {
                        break;
                    }
                }
            }

            return page;
        }
    }

    private final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Sets up a level of the current group: it loads half currentLevel % 2 of the group's segment
     * file, resets the spawn timers, places the player at spawn 0 and updates the stage once. Load
     * errors are ignored.
     */
    private static final void loadLevel(int index) {
        currentLevel = index;
        Stage.reserve(spawnCount);

        try {
            Stage.loadSegment("/s" + levelGroup + ".dat", currentLevel % 2);
        } catch (Exception e) {
        }

        for (int i = Stage.spawns.length; --i >= 0; ) {
            Stage.spawns[i].timer = 0;
        }

        blinkColor = 0;
        Stage.placeActor(-1, Stage.spawns[0]);
        animTimer = -1;
        Stage.update();
        // enterLevel replaces this state with 15 when it goes on to the briefing.
        gameState = 5;
        Globals.vars[44] = (byte) Stage.actors.length;

        // Scans actors from the end down to index 3, so actors 0 to 2 never count. vars[5] gets
        // one more than the highest index holding one of the listed kinds, and vars[45] the same
        // with kind 12 included; if none match, the value is left as it was.
        for (int i = Stage.actors.length; --i > 2; ) {
            actor = Stage.actors[i];

            if (actor.kind == 3 || actor.kind == 9 || actor.kind == 17 || actor.kind == 13 || actor.kind == 15 || actor.kind == 28 || actor.kind == 25) {
                Globals.vars[5] = (byte) (i + 1);

                break;
            }
        }

        for (int i = Stage.actors.length; --i > 2; ) {
            actor = Stage.actors[i];

            if (actor.kind == 3 || actor.kind == 9 || actor.kind == 17 || actor.kind == 13 || actor.kind == 15 || actor.kind == 28 || actor.kind == 25 || actor.kind == 12) {
                Globals.vars[45] = (byte) (i + 1);

                break;
            }
        }
    }

    /**
     * Losing focus during play opens menu 4. During loading it reruns the load, which waits for
     * the game thread's load to end, since loadAssets is synchronized.
     */
    public final void hideNotify() {
        // Clearing the keys stops a key held while the canvas was hidden from staying pressed.
        keyState = 0;
        stopSound();

        if (gameState == 5) {
            screenTitle = 27;
            menuId = 4;
            menuCursor = 1;
            gameState = 4;
        } else if (gameState == 32) {
            loadAssets();
        } else if (gameState == 3 && prevState == 27) {
            // levelGroup -1 forces enterLevel to reload the stage data.
            levelGroup = -1;
            gameState = 27;
            enterLevel();
        }

        if (gameState == 4) {
            restartMusic = true;
        }

        repaintNeeded = true;
    }

    static {
        // These sizes match the fixed reads in readHeader.
        headerBlock = new byte[8];
        trailer = new byte[12];
        paramBlock = new byte[15];
        tagBlock = new byte[4];
        crcTable = new int[256];
        crcTableReady = false;
        // Each code's position sets its bit: KEY_NUM0 to KEY_NUM9 are bits 0 to 9, the negative
        // codes bits 10 to 15, KEY_STAR bit 16, KEY_POUND bit 17 and -5 bit 18.
        keyCodes = new int[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
                KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -6, -7, KEY_STAR, KEY_POUND, -5};
        keyState = 0;
        glyphIndex = new int[16][];
        baseCode = 43;
        pendingKey = -1;
        alertColors = new int[3];
        iconImages = new Image[6];
        iconSizes = new byte[12];
        itemRecords = new byte[72];
        itemCounts = new byte[9];
        menuItems = new byte[9][];
        softKeyIcons = new Image[4];
        cornerImages = new Image[4];
        soundOn = true;
        hasSavedGame = false;
        missionStarted = false;
        // -1 matches no group, so the first enterLevel always loads stage data; unlockedLevels -1
        // blocks saveProgress until loadAssets sets it.
        levelGroup = -1;
        unlockedLevels = -1;
        levelRanks = new byte[8];
        tickerLimits = new int[]{18, 14};
        repaintNeeded = true;
        restartMusic = false;
    }
}
