/*
 * Static helpers behind a game canvas: wrappers for drawing on LCDUI Graphics and Images,
 * little-endian byte packing, a reader that builds nested primitive arrays from a self-describing
 * byte stream, string tables loaded from an archive, saves kept in one record-store record, a
 * solid-colour tile that is cached and painted, and a bit set of flags with repaint bits. All
 * state is static and shared by every caller. String tables must be loaded through loadStrings2
 * before getString2 can return anything. That loader opens the archive, reads from the shared
 * input stream or a decompressed copy of it, then closes the archive. Every byte read through
 * readUnsignedByte or readFully is added to bytesConsumed.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so all instances, and any other class that uses the public members, share
 * one copy of this state.
 */
public  final  class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {
    /**
     * drawImage and displayColor draw on or query this Graphics, so it must be set before either
     * is called.
     */
    public static Graphics screenGraphics = null;
    static boolean active;
    static Unit activeTileSet;
    public static Unit activeSprite;
    static Unit dragSprite;
    public static int score;
    private static int[] currentList;
    private static int[] cellSpeeds;
    private static int[] animIndices;
    private static boolean dirtyFlagA;
    private static boolean dirtyFlagB;
    private static boolean dirtyFlagC;
    private static boolean dirtyFlagD;
    private static byte[] dataBuffer;
    public static int frameCount;
    public static int blinkTimer;
    public static int cameraY2;
    public static int[] blockedArea;
    public static Unit[] entities2;
    public static Unit[] menus;
    public static boolean paused;
    private static boolean loaded;
    private static String lastSection;
    static Unit activeItem;
    private static short[] fillBuffer;
    private static Display display;
    private static Random random;
    private static InputStream input;
    private static short tileSize;
    /**
     * When true, loadStrings2 reads the table from decompressChunk's in-memory result instead of
     * reading straight from input.
     */
    private static boolean longLength;
    private static byte[][] bitmapRows;
    /**
     * Running count of bytes taken from the archive streams; readUnsignedByte adds one per byte it
     * gets and readFully adds the whole requested length.
     */
    private static int bytesConsumed;
    private static String encoding;
    /**
     * Maps a load slot to the table number read from the stream, with -1 meaning an empty slot;
     * its 32 entries and the table arrays below are created on the first loadStrings2 call.
     */
    private static int[] tableIndex;
    private static byte[][] tableData;
    private static int[] tableLengths;
    /**
     * For each table, count+1 start offsets into tableData, so entry k spans offsets[k] up to
     * offsets[k+1].
     */
    private static int[][] tableOffsets;
    /**
     * Strings decoded once by compactTable; when a table has a row here, getString2 answers from
     * it and never touches the raw bytes.
     */
    private static String[][] menuLabels;
    private static RecordStore recordStore;
    /**
     * Index into images of the tile that paintTiles draws.
     */
    private static int currentTile;
    private static int[] tileKeys;
    private static int[][] tilePixels;
    private static Image[] images;
    private static boolean overlayEnabled;
    /**
     * Bit set of flag ids handled by setFlag, clearFlag, isFlagSet, getFlagMask and clearFlags.
     */
    private static int animX;
    /**
     * Per-mode rows of ints, indexed [mode][slot]; setDefaults seeds some rows, and setLevelValue
     * writes row 13.
     */
    private static int[][] cameraState;
    /**
     * Set to true by fillPixels whenever it is given a colour that is not fully opaque; nothing in
     * this class sets it back to false.
     */
    static boolean mirrored;
    private static Image backgroundImage2;
    /**
     * Repaint bits that shadow flag ids 0 to 4; together with flashY, they decide what isDirty
     * returns.
     */
    private static int animTick;
    private static int flashY;

    /**
     * Draws at (i1, i2) on screenGraphics with anchor 0; the fourth argument is not passed on.
     */
    static final  void drawImage(Image image, int i1, int i2, int i3) {
        drawImageAt(screenGraphics, image, i1, i2, 0);
    }

    static final  void drawImageAt(Graphics graphics, Image image, int x, int y, int flags) {
        // Any exception from drawImage, for example on a null image, is swallowed, so that image
        // is simply missing from the frame.
        try {
            graphics.drawImage(image, x, y, flags);
        } catch (Exception ignore) {
        }
    }

    /**
     * The three edges are stroked through drawLine before the interior is filled, so the outline
     * shows even where fillTriangle leaves edge pixels out.
     */
    static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(graphics, x1, y1, x2, y2);
        drawLine(graphics, x1, y1, x3, y3);
        drawLine(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    final static Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    final static void transformPixels(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        transformPixels(graphics, rgbData, offset, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    final static void transformPixels(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag2, int transform) {
        transformPixelsAndDraw(graphics, rgbData, offset, scanLength, x, y, width, height, processAlpha, flag2, transform, -1, true);
    }

    /**
     * Only the drawRGB path is taken; flags and drawImage are not read.
     */
    final static void transformPixelsAndDraw(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag2, int transform, int flags, boolean drawImage) {
        if (transform != 0) {
            int rotWidth = 0;
            // Bit 4 of the transform swaps the width and height of the pixel block
            if ((transform & 4) != 0) {
                // A swap keeps the original width in rotWidth, gives width the old height, and
                // uses that width as the new scanLength, so the rotated rows come out tightly
                // packed. RgbImage.transform is called with height set to the old scanLength, and
                // height is then set back to the original width. For example, a block 10 wide and
                // 20 high with a scan of 10 is drawn 20 wide and 10 high with a scan of 20.
                rotWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgbData = RgbImage.transform(rgbData, width, height, transform);
            if ((transform & 4) != 0) {
                height = rotWidth;
            }
        }
        // The caller's offset is used unchanged, even after rgbData has been replaced by the
        // transformed array.
        graphics.drawRGB(rgbData, offset, scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Returns the colour that the device would actually show for the given ARGB value on
     * screenGraphics.
     */
    final static int displayColor(int color) {
        return screenGraphics.getDisplayColor(color);
    }

    public final static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        return Image.createImage(imageData, 0, imageLength);
    }

    public final static Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public final static Graphics graphicsOf(Image image) {
        return image.getGraphics();
    }

    public final static void readPixels(Image source, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        source.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    private static int writeByte(byte[] data, int offset, byte value) {
        data[offset++] = value;
        return offset;
    }

    /**
     * Little-endian: the low byte is written first. For example, 0x1234 is stored as 0x34 then
     * 0x12, and the returned offset points just past the two bytes.
     */
    static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * Stores the four bytes from least to most significant and returns offset + 4.
     */
    static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        data[offset++] = (byte) (value >>> 16);
        data[offset++] = (byte) (value >>> 24);
        return offset;
    }

    /**
     * Each byte is masked to unsigned before it is combined, and the cast back to short restores
     * the sign. For example, bytes FF FF read as -1.
     */
    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset++] & 0xFF) | ((data[offset] & 0xFF) << 8));
    }

    /**
     * Same little-endian order as writeInt, so readInt(writeInt's buffer, same offset) gives back
     * the stored value.
     */
    static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF)
                | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16)
                | ((data[offset] & 0xFF) << 24);
    }

    // Header byte: element width in the high nibble, array shape in the low three bits,
    // bit 3 selects a 16-bit length instead of an 8-bit one.
    private static Object readObject(InputStream input) {
        // Shapes 0, 1 and 2 build byte[], short[] and int[] arrays. For shapes 3 to 7, shape & 3
        // picks the element type, type 2 makes a two-level array, and any other type makes a
        // three-level array. Every element of a nested array is read recursively with its own
        // header. For example, header 0x21 (type 2, shape 1, 8-bit length) yields a short[] of
        // 16-bit values, and 0x24 yields a byte[][]. An exception leaves arr null, because arr is
        // only assigned after its loop has finished.
        Object arr = null;
        try {
            int c = readUnsignedByte(input);
            int type = c >> 4;
            int shape = c & 7;
            // With bit 3 set, the count can reach 65535 instead of 255.
            int length = (c & 8) != 0 ? readUnsignedShort(input) : readUnsignedByte(input);
            switch (shape) {
                case 0: {
                    byte[] resultbytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        resultbytes[i] = (byte) readUnsignedByte(input);
                    }
                    arr = resultbytes;
                    break;
                }
                case 1: {
                    short[] resultshorts = new short[length];
                    int i;
                    if (type == 0) {
                        // For type 0, every element is one byte, sign-extended, so 0xFF is stored
                        // as -1.
                        for (i = 0; i < length; i++) {
                            resultshorts[i] = (byte) readUnsignedByte(input);
                        }
                    } else {
                        for (i = 0; i < length; i++) {
                            resultshorts[i] = (short) readUnsignedShort(input);
                        }
                    }
                    arr = resultshorts;
                    break;
                }
                case 2: {
                    int[] resultints = new int[length];
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            // The element width depends on type: type 0 reads one signed byte,
                            // type 1 a signed 16-bit value, and anything else a full 32-bit int.
                            resultints[i] = (byte) readUnsignedByte(input);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < length; i++) {
                            resultints[i] = (short) readUnsignedShort(input);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            resultints[i] = readIntStream(input);
                        }
                    }
                    arr = resultints;
                    break;
                }
                default:
                    switch (shape & 3) {
                        case 0: {
                            Object[] result;
                            if (type == 2) {
                                // Each slot is filled by a recursive readObject call. If that call
                                // fails, it returns null and the slot stays null while reading
                                // carries on.
                                result = new byte[length][];
                            } else {
                                result = new byte[length][][];
                            }
                            for (int e = 0; e < length; e++) {
                                result[e] = readObject(input);
                            }
                            arr = result;
                            break;
                        }
                        case 1: {
                            Object[] result;
                            if (type == 2) {
                                result = new short[length][];
                            } else {
                                result = new short[length][][];
                            }
                            for (int e = 0; e < length; e++) {
                                result[e] = readObject(input);
                            }
                            arr = result;
                            break;
                        }
                        default: {
                            Object[] result;
                            if (type == 2) {
                                result = new int[length][];
                            } else {
                                result = new int[length][][];
                            }
                            for (int e = 0; e < length; e++) {
                                result[e] = readObject(input);
                            }
                            arr = result;
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception ignore) {
        }
        return arr;
    }

    /**
     * bytesConsumed only goes up when a byte was actually returned, so end of stream is not
     * counted.
     */
    private static int readUnsignedByte(InputStream input) throws IOException {
        int read = input.read();
        if (read >= 0) {
            bytesConsumed++;
        }
        return read;
    }

    /**
     * Unsigned little-endian 16-bit value in the range 0 to 65535.
     */
    private static int readUnsignedShort(InputStream input) throws IOException {
        return ((readUnsignedByte(input) & 0xFF) | ((readUnsignedByte(input) & 0xFF) << 8));
    }

    /**
     * Two little-endian 16-bit halves, low half first, which gives the same byte order as readInt.
     */
    private static int readIntStream(InputStream input) throws IOException {
        return ((readUnsignedByte(input) & 0xFF) | ((readUnsignedByte(input) & 0xFF) << 8))
                | (((readUnsignedByte(input) & 0xFF)
                | ((readUnsignedByte(input) & 0xFF) << 8)) << 16);
    }

    /**
     * Keeps reading until the requested length has arrived. bytesConsumed goes up by the whole
     * requested length, and that length is returned, even if an exception stopped the reads early.
     */
    private static int readFully(InputStream input, byte[] buffer, int offset, int length) {
        int originalLength = length;
        int position = 0;
        try {
            while (length > 0) {
                int read = input.read(buffer, position, length);
                length -= read;
                position += read;
            }
        } catch (Exception ignore) {
        }
        bytesConsumed += originalLength;
        return originalLength;
    }

    /**
     * Maps indices 0 to 17 to two-letter codes; any other index gives null.
     */
    private static String languageCode(int i) {
        switch (i) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
        }
        return null;
    }

    /**
     * Stream layout: one byte with the table number, a 4-byte entry count capped at 1024, count
     * end offsets (offsets[0] stays 0), and then the data bytes, whose total length is the last
     * offset. For example, count 2 with offsets 5 and 9 reads 9 bytes: entry 0 is 5 bytes and
     * entry 1 is 4 bytes. The cap of 1024 matches the 10-bit entry field in getString2 ids. The
     * table arrays must already exist. If the first read throws, 0 is returned.
     */
    private static int loadStringTable(InputStream input) {
        int index = 0;
        try {
            index = readUnsignedByte(input);
            tableLengths[index] = readIntStream(input);
            if (tableLengths[index] > 1024) {
                tableLengths[index] = 1024;
            }
            tableOffsets[index] = new int[tableLengths[index] + 1];
            for (int i = 1; i < tableLengths[index] + 1; i++) {
                tableOffsets[index][i] = readIntStream(input);
            }
            tableData[index] = new byte[tableOffsets[index][tableLengths[index]]];
            readFully(input, tableData[index], 0, tableData[index].length);
        } catch (Exception ignore) {
        }
        return index;
    }

    /**
     * Always loads into slot 0, and i is not read. Whatever table slot 0 held is released first.
     * On the first call there is nothing to release, because tableIndex is still null and
     * releaseTable skips.
     */
    private static void loadStrings2(String name, int i) {
        int table = 0;
        releaseTable(table);
        openArchive(name);
        seekAndReadLength(table);
        // The 32 slots start at -1, so releaseTable treats them as empty until a table is loaded.
        if (tableIndex == null) {
            tableIndex = new int[32];
            for (int i2 = 0; i2 < 32; i2++) {
                tableIndex[i2] = -1;
            }
            tableData = new byte[32][];
            tableOffsets = new int[32][];
            tableLengths = new int[32];
            menuLabels = new String[32][];
        }
        if (longLength) {
            byte[] dataBuffer = decompressChunk(table);
            InputStream input2 = new ByteArrayInputStream(dataBuffer);
            // The slot records the table number found in the stream, which is the number used in
            // the upper bits of getString2 ids.
            tableIndex[table] = loadStringTable(input2);
        } else {
            tableIndex[table] = loadStringTable(input);
        }
        closeArchive();
        // Compacting after closeArchive converts every entry to a String and frees the raw bytes.
        compactTable(tableIndex[table]);
    }

    // The upper bits of the id select the table, the lower 10 bits the entry
    private static String getString2(int i) {
        // For example, id 1029 is table 1, entry 5.
        int table = i >> 10;
        int entry = i & 0x3ff;
        if (menuLabels != null && menuLabels[table] != null) {
            return menuLabels[table][entry];
        }
        try {
            int length;
            // Entries of zero length come back as null, and so does any failure such as a missing
            // table or an index out of range.
            if ((length = tableOffsets[table][entry + 1] - tableOffsets[table][entry]) == 0) {
                return null;
            }
            // Raw bytes are decoded with the charset named in encoding. This path is only used
            // while a table has no row in menuLabels, which is the case inside compactTable.
            final String finalStr = new String(tableData[table], tableOffsets[table][entry], length, encoding);
            return finalStr;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Decodes every entry while menuLabels[index] is still null, so getString2 reads the raw
     * bytes, then swaps in the String array and drops the offsets and data.
     */
    private static void compactTable(int index) {
        if (tableLengths[index] == 0) {
            return;
        }
        String[] newTable = new String[tableLengths[index]];
        for (int i = 0; i < tableLengths[index]; i++) {
            newTable[i] = getString2(i + (index << 10));
        }
        menuLabels[index] = newTable;
        tableOffsets[index] = null;
        tableData[index] = null;
        System.gc();
    }

    /**
     * Looks up the table number held in the slot, drops its strings, offsets and data, zeroes its
     * count, and marks the slot empty. It does nothing before the first load or when the slot is
     * already empty.
     */
    private static void releaseTable(int index) {
        int m;
        if ((tableIndex != null) && (tableIndex[index] != -1) && ((m = tableIndex[index]) != -1)) {
            if (menuLabels[m] != null) {
                for (int i = 0; i < tableLengths[m]; i++) {
                    menuLabels[m][i] = null;
                }
                menuLabels[m] = null;
            }
            tableOffsets[m] = null;
            tableData[m] = null;
            tableLengths[m] = 0;
            tableIndex[index] = -1;
        }
    }

    // Replaces each "%sN" (N a digit) in src with strarray[N]
    private static String formatMessage(String src, String[] strarray) {
        // A '%' followed by anything other than 's' and a digit is copied unchanged. For example,
        // "Lv %s0 of %s1" with {"3","9"} appends "Lv " and "3", continues from index 6, appends "
        // of " and "9", then copies the empty tail, giving "Lv 3 of 9".
        String result = "";
        int strpos;
        if ((strpos = src.indexOf('%')) < 0) {
            return src;
        }
        int f = 0;
        do {
            int arrayindex;
            // The loop stops when no '%' is left or when '%' is the last character, and the rest
            // of src from f is copied through.
            if ((strpos = src.indexOf('%', strpos)) < 0 || strpos == src.length() - 1) {
                result += src.substring(f);
                strpos = -1;
            } else {
                if ('s' != src.charAt(strpos + 1)) {
                    strpos++;
                } else {
                    arrayindex = -1;
                    if (strpos + 2 < src.length()) {
                        arrayindex = src.charAt(strpos + 2) - '0';
                    }
                    if (arrayindex < 0 || arrayindex > 9) {
                        strpos++;
                    } else {
                        result = result + src.substring(f, strpos);
                        result = result + strarray[arrayindex];
                        // Skips past the three characters of "%sN", both for the next search and
                        // for the next copied piece.
                        strpos = f = strpos + 3;
                    }
                }
            }
        } while (strpos >= 0);
        return result;
    }

    /**
     * Errors on close are ignored, so recordStore is always null afterwards and the next openStore
     * starts fresh.
     */
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignore) {
        }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException {
        // Passing true creates the store if it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name) {
        String suffix = "";
        byte[] keyBytes = null;
        if ("".equals(suffix) || suffix == null) {
        } else {
            keyBytes = suffix.getBytes();
        }
        return readRecord(name, keyBytes);
    }

    /**
     * Only record id 1 is read. The result is null when the store is empty or RMS fails, and the
     * store is closed in every case. alt is not read.
     */
    private static byte[] readRecord(String name, byte[] alt) {
        byte[] recordData = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordData = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ignore) {
            recordData = null;
        }
        closeStore();
        return recordData;
    }

    /**
     * Keeps the save in record id 1: it overwrites that record when the store already has records,
     * and otherwise adds the first one, which RMS numbers 1. Bytes are always taken from index 0
     * for length bytes, and i and alt are not read. Errors are ignored, and the store is always
     * closed.
     */
    private static void writeRecord(String name, byte[] data, int i, int length, byte[] alt) {
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ignore) {
        }
        closeStore();
    }

    /**
     * Keeps a single 128x128 image filled with one ARGB colour. When the colour is not found, slot
     * 0 is rebuilt, because the arrays hold only one entry.
     */
    public static void cacheTile(int color) {

        if (tileKeys == null) {
            tileKeys = new int[1];
            tilePixels = new int[1][];
            images = new Image[1];
        }
        int key = color;
        int index;
        index = -1;
        for (int i = 0; i < tileKeys.length; i++) {
            if (tileKeys[i] == key) {
                index = i;
                break;
            }
        }
        if (index == -1 || images == null) {
            currentTile++;
            index = 0;
            tileKeys[index] = color;
            // When RgbImage.pixelBuffer is non-null, that array itself is taken and overwritten
            // with the colour.
            tilePixels[index] = RgbImage.pixelBuffer;
            if (tilePixels[index] == null) {
                tilePixels[index] = new int[128 * 128];
            }
            for (int i = 128 * 128; i > 0; tilePixels[index][--i] = color) {
            }
            // Passing true for processAlpha keeps the colour's alpha, so the tile can be
            // translucent.
            images[index] = createImage(tilePixels[index], 128, 128, true);
        }
        currentTile = index;
    }

    /**
     * Intersects the rectangle with the current clip and returns when nothing is left. It sets the
     * clip to the intersection, so tiles at the edges are cut off, draws the tile every 128 pixels
     * from the intersection's top-left corner, and then restores the clip. For example, with a
     * clip of 0,0,240,320 and a rectangle of -10,20,100,500, the area becomes x 0 to 90 and y 20
     * to 320, and tiles are drawn at y 20, 148 and 276.
     */
    public static void paintTiles(Graphics graphics, int x, int y, int w, int h) {
        int clipLeft = getClipLeft(graphics);
        int clipTop = getClipTop(graphics);
        int clipWidth = getClipWidthOf(graphics);
        int clipHeight = getClipHeightOf(graphics);


        int x0 = (x > clipLeft) ? x : clipLeft;
        int y0 = (y > clipTop) ? y : clipTop;
        int w0 = (x + w < clipLeft + clipWidth)
                ? (x + w)
                : (clipLeft + clipWidth);
        int h0 = (y + h < clipTop + clipHeight)
                ? (y + h)
                : (clipTop + clipHeight);
        w0 -= x0;
        h0 -= y0;
        if (w0 <= 0 || h0 <= 0) {
            return;
        }
        setGraphicsClip(graphics, x0, y0, w0, h0);
        // Turns the width and height back into right and bottom edges, which serve as the loop
        // limits.
        w0 += x0;
        h0 += y0;
        for (int i = x0; i < w0; i += 128) {
            for (int j = y0; j < h0; j += 128) {
                drawImageAt(graphics, images[currentTile], i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        setGraphicsClip(graphics, clipLeft, clipTop, clipWidth, clipHeight);
    }

    static void fillRect(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        // Only the 24 RGB bits are passed on; the alpha byte is dropped.
        i5 &= 0xffffff;
        drawShadedLine(graphics, i, i2, i3, i4, i5, 128, 128);
    }

    /**
     * Walks the n pixels backwards. Any pixel with a nonzero alpha byte becomes color, and fully
     * transparent pixels are copied as they are, so the result is the silhouette of the source in
     * a single colour. Each index is read before it is written, so source and target can be the
     * same array.
     */
    private static final  int[] fillPixels(int[] source, int[] target, int n, int color) {
        while (0 < n) {
            if ((source[--n] & ~0xFFFFFF) != 0) {
                target[n] = color;
            } else {
                target[n] = source[n];
            }
        }
        // This test is true unless the colour's top byte is 0xFF.
        if ((color & ~0xFFFFFF) != -16777216) {
            mirrored = true;
        }
        return target;
    }

    /**
     * Copies pixels from backgroundImage2 into targetA, but only while overlayEnabled is true;
     * otherwise targetA is left untouched.
     */
    private static final  void drawOverlay(int[] targetA, int n, int scanLength, int x, int y, int width, int height) {
        if (overlayEnabled) {
            readPixels(backgroundImage2, targetA, 0, scanLength, x, y, width, height);
        }
    }

    private static final void drawBufferArea(Graphics graphics, int[] rgb_data, int offset, int scanlength, int x, int y, int width, int hegiht, boolean processAlpha) {
        // Draws without any transform, reading the array from index 0.
        transformPixels(graphics, rgb_data, 0, scanlength, x, y, width, hegiht, processAlpha);
    }

    /**
     * Writes starting values into the cameraState row for the given mode. Modes 1, 9, 10 and 12,
     * and any mode not listed, leave their row unchanged. cameraState must already have those
     * rows, and row 11 needs at least 15 entries.
     */
    private static void setDefaults(int mode) {
        switch (mode) {
            case 0:
                cameraState[0][4] = 250;
                break;
            case 1:
            case 9:
            case 10:
                break;
            case 11:
                cameraState[11][0] = 172;
                cameraState[11][1] = 104;
                cameraState[11][2] = 2;
                cameraState[11][3] = 0;
                cameraState[11][4] = 0;
                cameraState[11][5] = 0;
                cameraState[11][6] = 1 << 8;
                cameraState[11][7] = 2 << 8;
                cameraState[11][8] = 4;
                cameraState[11][9] = 4;
                cameraState[11][10] = 16;
                cameraState[11][11] = 112;
                cameraState[11][12] = 64;
                cameraState[11][13] = 72;
                cameraState[11][14] = 3;
                break;
            case 12:
                break;
            case 13:
                cameraState[13][1] = 100;
                cameraState[13][2] = -1;
                cameraState[13][0] = -1;
                cameraState[13][3] = 100;
                cameraState[13][4] = 100;
                break;
            case 14:
                // Only the top byte of the value stored here is set.
                cameraState[14][0] = 0xFF000000;
                break;
            case 16:
                cameraState[16][0] = 0;
                break;
        }
    }

    static final void requestRepaint() {
        // Stays set, so isDirty keeps returning true; nothing in this class resets flashY.
        flashY = 1;
    }

    private static void setDirtyBit(int y) {
        // Only called for flag ids 0 to 4, so only bits 0 to 4 of animTick are ever set here.
        animTick |= 1 << y;
    }

    static final boolean isDirty() {
        return !(flashY == 0 && animTick == 0);
    }

    static final void setFlag(int flagid) {
        animX |= 1 << flagid;
        // 0x9ff covers ids 0 to 8 and 11. With the overlay off, all of those bits are cleared
        // again, including the one just set. For example, setFlag(3) with the overlay off leaves
        // flag bit 3 clear, but the repaint bit 3 set.
        if (!overlayEnabled && (1 << flagid & 0x9ff) != 0) {
            animX &= ~0x9ff;
        }
        if ((1 << flagid & 0x1f) != 0) {
            setDirtyBit(flagid);
        }
    }

    static final void clearFlag(int flagid) {
        // Id 0 is special. Unless cameraState[0][3] is 3, the value is raised to at least 2 and
        // flag bit 0 is left alone. For example, 0 becomes 2, 2 and 4 stay as they are, and only 3
        // goes on to clear the bit. Ids 0 to 4 also clear their repaint bit.
        if (flagid == 0 && cameraState[0][3] != 3) {
            if (cameraState[0][3] < 2) {
                cameraState[0][3] = 2;
            }
        } else {
            animX = (animX & ~(1 << flagid));
            if ((1 << flagid & 0x1f) != 0) {
                animTick &= ~(1 << flagid);
            }
        }
    }

    static final boolean isFlagSet(int flagid) {
        return (animX & 1 << flagid) != 0;
    }

    static final int getFlagMask() {
        // 0x1f7e0 selects ids 5 to 10 and 12 to 16, leaving out the repaint-linked ids 0 to 4 and
        // id 11.
        return animX & 0x1f7e0;
    }

    static final void clearFlags() {
        // Clears the same ids that getFlagMask reports, and keeps ids 0 to 4, 11 and 17 and above.
        animX &= ~0x1f7e0;
    }

    static final void setLevelValue(int i, int j, int k) {
        // Stores k in column j of row 13, the row that setDefaults seeds for mode 13;
        // getLevelValue can read any row.
        cameraState[13][j] = k;
    }

    static final int getLevelValue(int i, int j) {
        return cameraState[i][j];
    }
}
