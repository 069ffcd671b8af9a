import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet or a font, built from one archive chunk: palettes, images, frames made of
 * images, animations made of frames, data tables and font metrics. Images are built per palette
 * and cached. A font is a sheet whose frames are glyphs, with a character map given separately
 * (setCharMap). The class also owns the static scratch pixel buffers that the blur, line and
 * scaling code share.
 *
 * Chunk format (what load reads; all numbers little-endian, s = signed, u = unsigned):
 * <pre>
 * u8  format        0: image pixels are u8 palette indexes; 1: image pixels are s32 ARGB
 *                   (the palettes are then not used for images, imagePixels holds the pixels)
 * u8  P             palette count (at least 1)
 * u16 C             colours per palette
 * P x C s32         ARGB colours; alpha 0 is transparent
 * u16 I             image count; per image: u16 w, u16 h, then w*h pixels, row by row
 * u16 F             frame count; per frame:
 *                     u8 n, n x (u16 image, s16 x, s16 y)   parts, placed from the frame origin
 *                     u8 r, r x (s16 x, s16 y, s16 w, s16 h) rectangles (collision boxes etc.)
 * u16 A             animation count; per animation:
 *                     u8 m, m x (u16 frame, u8 duration in 55 ms ticks, s16 x, s16 y offset)
 * u16 T, T x s8     data table 0 (getTableSize, valueAt)
 * s8  charSpacing   font: pixels added after every character
 * s8  lineSpacing   font: pixels between lines (getLineSpacing)
 * u8  spaceWidth    font: advance of a character that has no glyph
 * u8  lineHeight    font: height of a line (getLineHeight)
 * </pre>
 * A frame's bounds are the box around its parts. A glyph frame is drawn with its left edge at the
 * pen and its origin on the top of the line, and moves the pen by its width plus charSpacing.
 *
 * Draw flags: bit 1 mirrors horizontally, bit 2 vertically (frames, rectangles and animation
 * offsets flip about the origin). In text, a backslash followed by a digit selects that palette
 * for the characters after it; the pair itself is not drawn.
 */
public final class Animation {

    /** Number of palettes. */
    public int paletteCount;

    /** Index of the last palette. */
    public int lastPalette;

    /** Flags OR-ed into the flags of every frame this sheet draws. */
    public int flags;

    /**
     * ARGB pixels of the images of a format-1 chunk, [image][palette] (every palette shares one
     * array); null for a format-0 chunk and after finish. Edits made before an image is built show.
     */
    public int[][][] imagePixels;

    /** Set by setLooping; kept for the animation player. */
    public boolean looping;

    /** Shared scratch buffer (blur source, line pixels, gradient and smear rows, scaling input). */
    public static int[] pixels = new int[176 * 220];

    /** Second shared scratch buffer (blur target, transform and scaling output). */
    public static int[] pixels2 = new int[176 * 220];

    /** Character range that drawChars draws when asked to (setRange). */
    public static int rangeStart, rangeEnd;

    /** Width and height of the text last measured by measureText. */
    public static int measuredWidth, measuredHeight;

    /** The chunk, kept until finish for building images and resetting palettes. */
    private byte[] data;
    private int paletteStart;
    private int[][] palettes;
    private int palette;
    private int[] imageWidths, imageHeights, imageOffsets;
    private Image[][] images;
    /** Per frame: image, x, y for each part. */
    private short[][] frameParts;
    /** Per frame: x, y, w, h for each rectangle. */
    private short[][] frameRects;
    /** Left, top, width, height of every frame in turn. */
    private short[] frameBounds;
    /** Per animation: frame, duration, x, y for each animation frame. */
    private short[][] animFrames;
    private byte[][] tables;
    private short[] charMap;
    private int charSpacing, lineSpacing, spaceWidth, lineHeight;
    private int readPos;

    /**
     * Parses one chunk (format above) starting at offset.
     */
    public void load(byte[] chunk, int offset) {
        data = chunk;
        readPos = offset;
        int format = readByte();
        int paletteTotal = readByte();
        int colours = readShort();
        paletteStart = readPos;
        palettes = new int[paletteTotal][colours];
        for (int p = 0; p < paletteTotal; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = readInt();
            }
        }
        paletteCount = paletteTotal;
        lastPalette = paletteTotal - 1;
        int imageTotal = readShort();
        imageWidths = new int[imageTotal];
        imageHeights = new int[imageTotal];
        imageOffsets = new int[imageTotal];
        if (format == 1) imagePixels = new int[imageTotal][paletteTotal][];
        for (int i = 0; i < imageTotal; i++) {
            imageWidths[i] = readShort();
            imageHeights[i] = readShort();
            imageOffsets[i] = readPos;
            int size = imageWidths[i] * imageHeights[i];
            if (format == 1) {
                int[] argb = new int[size];
                for (int k = 0; k < size; k++) argb[k] = readInt();
                for (int p = 0; p < paletteTotal; p++) imagePixels[i][p] = argb;
            } else {
                readPos += size;
            }
        }
        images = new Image[paletteTotal][imageTotal];
        int frameTotal = readShort();
        frameParts = new short[frameTotal][];
        frameRects = new short[frameTotal][];
        frameBounds = new short[frameTotal * 4];
        for (int f = 0; f < frameTotal; f++) {
            short[] parts = frameParts[f] = readShorts(readByte() * 3);
            int left = 0, top = 0, right = 0, bottom = 0;
            for (int k = 0; k < parts.length; k += 3) {
                int x = parts[k + 1], y = parts[k + 2];
                int x2 = x + imageWidths[parts[k]], y2 = y + imageHeights[parts[k]];
                if (k == 0 || x < left) left = x;
                if (k == 0 || y < top) top = y;
                if (k == 0 || x2 > right) right = x2;
                if (k == 0 || y2 > bottom) bottom = y2;
            }
            frameBounds[f * 4] = (short) left;
            frameBounds[f * 4 + 1] = (short) top;
            frameBounds[f * 4 + 2] = (short) (right - left);
            frameBounds[f * 4 + 3] = (short) (bottom - top);
            frameRects[f] = readShorts(readByte() * 4);
        }
        int animTotal = readShort();
        animFrames = new short[animTotal][];
        for (int a = 0; a < animTotal; a++) {
            int count = readByte();
            short[] entries = animFrames[a] = new short[count * 4];
            for (int k = 0; k < entries.length; k += 4) {
                entries[k] = (short) readShort();
                entries[k + 1] = (short) readByte();
                entries[k + 2] = (short) readShort();
                entries[k + 3] = (short) readShort();
            }
        }
        tables = new byte[1][readShort()];
        System.arraycopy(data, readPos, tables[0], 0, tables[0].length);
        readPos += tables[0].length;
        charSpacing = (byte) readByte();
        lineSpacing = (byte) readByte();
        spaceWidth = readByte();
        lineHeight = readByte();
    }

    private int readByte() {
        return data[readPos++] & 255;
    }

    /** Unsigned; callers that need a signed value cast to short. */
    private int readShort() {
        return readByte() | readByte() << 8;
    }

    private int readInt() {
        return readShort() | readShort() << 16;
    }

    private short[] readShorts(int count) {
        short[] values = new short[count];
        for (int k = 0; k < count; k++) values[k] = (short) readShort();
        return values;
    }

    /** Sets the looping field. */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    // ---- palettes ----

    /** Current palette, used by every draw that names none. */
    public int getPalette() {
        return palette;
    }

    /** Selects the current palette. */
    public void setPalette(int palette) {
        this.palette = palette;
    }

    /** The live ARGB colours of a palette; edits show in images built afterwards. */
    public int[] getPalette(int palette) {
        return palettes[palette];
    }

    /** Copies colours into a palette from colour index first on. */
    public void setPalette(int first, int palette, int[] colours) {
        System.arraycopy(colours, 0, palettes[palette], first, colours.length);
        paletteChanged(palette);
    }

    /** Gives every colour of the palette that is not fully transparent the alpha value. */
    public void setPaletteAlpha(int palette, int alpha) {
        int[] colours = palettes[palette];
        for (int c = 0; c < colours.length; c++) {
            if ((colours[c] >>> 24) != 0) colours[c] = alpha << 24 | colours[c] & 0xFFFFFF;
        }
        paletteChanged(palette);
    }

    /** Puts back the palette's colours as the chunk holds them; does nothing after finish. */
    public void resetPalette(int palette) {
        if (data == null) return;
        readPos = paletteStart + palette * palettes[palette].length * 4;
        for (int c = 0; c < palettes[palette].length; c++) palettes[palette][c] = readInt();
        paletteChanged(palette);
    }

    /** Rotates the palette by shift entries: colour i takes the colour that was at i + shift. */
    public void rotatePalette(int palette, int shift) {
        int[] colours = palettes[palette];
        int[] old = new int[colours.length];
        System.arraycopy(colours, 0, old, 0, old.length);
        for (int c = 0; c < colours.length; c++) colours[c] = old[(c + shift) % old.length];
        paletteChanged(palette);
    }

    /** Drops the palette's built images while they can still be rebuilt from the chunk. */
    private void paletteChanged(int palette) {
        if (data != null) images[palette] = new Image[imageWidths.length];
    }

    /** A palette index that exists: an unknown one falls back to palette 0. */
    private int knownPalette(int palette) {
        return palette >= 0 && palette < paletteCount ? palette : 0;
    }

    // ---- images ----

    /**
     * Builds the images firstImage to lastImage (-1: the last one) for a palette; colours whose
     * RGB equals keyColour's become transparent (-1: none).
     */
    public void buildImages(int palette, int firstImage, int lastImage, int keyColour) {
        if (lastImage < 0) lastImage = imageWidths.length - 1;
        for (int i = firstImage; i <= lastImage; i++) {
            int[] argb = imageArgb(i, palette);
            if (argb == null || argb.length == 0) continue;
            if (keyColour != -1) {
                for (int k = 0; k < argb.length; k++) {
                    if (((argb[k] ^ keyColour) & 0xFFFFFF) == 0) argb[k] = 0;
                }
            }
            images[palette][i] = Image.createRGBImage(argb, imageWidths[i], imageHeights[i], true);
        }
    }

    /** Drops the chunk and imagePixels; only images built so far stay drawable. */
    public void finish() {
        data = null;
        imagePixels = null;
    }

    /** Drops everything; the sheet is not used again. */
    public void release() {
        finish();
        images = null;
        palettes = null;
        tables = null;
    }

    /** An image in the current palette, built if needed. */
    public Image getImage(int image) {
        return getPartImage(image, palette);
    }

    /** An image in a palette, built if needed; null if it cannot be built or is empty. */
    public Image getPartImage(int image, int palette) {
        palette = knownPalette(palette);
        if (images[palette][image] == null) buildImages(palette, image, image, -1);
        return images[palette][image];
    }

    /**
     * ARGB pixels of an image in a palette: from imagePixels, else decoded from the chunk, else
     * read back from the built image; null if none of them is left.
     */
    private int[] imageArgb(int image, int palette) {
        int size = imageWidths[image] * imageHeights[image];
        if (imagePixels != null) return imagePixels[image][palette];
        if (data == null && images[palette][image] == null) return null;
        int[] argb = new int[size];
        if (data != null) {
            int[] colours = palettes[palette];
            for (int k = 0, at = imageOffsets[image]; k < size; k++) argb[k] = colours[data[at + k] & 255];
        } else {
            images[palette][image].getRGB(argb, 0, imageWidths[image], 0, 0, imageWidths[image], imageHeights[image]);
        }
        return argb;
    }

    // ---- frames and animations ----

    public int widthOf(int frame) {
        return frameBounds[frame * 4 + 2];
    }

    public int getFrameHeight(int frame) {
        return frameBounds[frame * 4 + 3];
    }

    /** Left edge of the frame's bounds, from its origin. */
    public int anchorXOf(int frame) {
        return frameBounds[frame * 4];
    }

    /** Top edge of the frame's bounds, from its origin. */
    public int anchorYOf(int frame) {
        return frameBounds[frame * 4 + 1];
    }

    /** Writes {left, top, width, height} of the frame drawn at x, y with flags into out. */
    public void getFrameBounds(int frame, int x, int y, int[] out, int flags) {
        flipBox(frameBounds, frame * 4, x, y, out, flags);
    }

    /** Number of rectangles the frame carries. */
    public int getRectCount(int frame) {
        return frameRects[frame].length / 4;
    }

    /**
     * Writes {left, top, width, height} of the frame's rectangle index, for the frame drawn at x, y
     * with flags, into out.
     */
    public void getFrameRect(int frame, int index, int x, int y, int[] out, int flags) {
        flipBox(frameRects[frame], index * 4, x, y, out, flags);
    }

    private static void flipBox(short[] boxes, int at, int x, int y, int[] out, int flags) {
        int left = boxes[at], top = boxes[at + 1], w = boxes[at + 2], h = boxes[at + 3];
        out[0] = x + ((flags & 1) != 0 ? -left - w : left);
        out[1] = y + ((flags & 2) != 0 ? -top - h : top);
        out[2] = w;
        out[3] = h;
    }

    public int getFrameCount(int anim) {
        return animFrames[anim].length / 4;
    }

    /** Frame id shown at step aframe of the animation. */
    public int getFrameId(int anim, int aframe) {
        return animFrames[anim][aframe * 4];
    }

    /** Duration of step aframe of the animation, in 55 ms ticks. */
    public int getFrameDuration(int anim, int aframe) {
        return animFrames[anim][aframe * 4 + 1];
    }

    public int offsetXOf(int anim, int aframe) {
        return animFrames[anim][aframe * 4 + 2];
    }

    public int offsetYOf(int anim, int aframe) {
        return animFrames[anim][aframe * 4 + 3];
    }

    /**
     * ARGB pixels of the frame's bounds (width x height, transparent 0 where no part lies) in a
     * palette with the flip flags; null for an empty frame.
     */
    public int[] buildPixels(int frame, int palette, int flags) {
        int w = widthOf(frame), h = getFrameHeight(frame);
        if (w <= 0 || h <= 0) return null;
        palette = knownPalette(palette);
        int[] out = new int[w * h];
        short[] parts = frameParts[frame];
        for (int k = 0; k < parts.length; k += 3) {
            int image = parts[k];
            int[] argb = imageArgb(image, palette);
            if (argb == null) continue;
            int iw = imageWidths[image];
            int x0 = parts[k + 1] - anchorXOf(frame), y0 = parts[k + 2] - anchorYOf(frame);
            for (int i = 0; i < argb.length; i++) {
                if ((argb[i] >>> 24) == 0) continue;
                int x = x0 + i % iw, y = y0 + i / iw;
                if ((flags & 1) != 0) x = w - 1 - x;
                if ((flags & 2) != 0) y = h - 1 - y;
                out[y * w + x] = argb[i];
            }
        }
        return out;
    }

    // ---- drawing ----

    /** Draws a frame with its origin at x, y in the current palette. */
    public void draw(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags, palette);
    }

    /** Draws a frame with its origin at x + offsetX, y + offsetY in the current palette. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        paintFrame(g, frame, x + offsetX, y + offsetY, flags, palette);
    }

    /** Draws a frame with its origin at x, y in the given palette. */
    public void drawFrameEx(Graphics g, int frame, int x, int y, int flags, int palette) {
        paintFrame(g, frame, x, y, flags, palette);
    }

    /**
     * Draws step aframe of an animation: its frame at x, y plus the step's offset (flipped with
     * the flags) plus offsetX, offsetY, in the current palette.
     */
    public void drawAnimationFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int offsetX, int offsetY) {
        int dx = offsetXOf(anim, aframe), dy = offsetYOf(anim, aframe);
        if ((flags & 1) != 0) dx = -dx;
        if ((flags & 2) != 0) dy = -dy;
        paintFrame(g, getFrameId(anim, aframe), x + dx + offsetX, y + dy + offsetY, flags, palette);
    }

    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private void paintFrame(Graphics g, int frame, int x, int y, int flags, int palette) {
        flags |= this.flags;
        palette = knownPalette(palette);
        short[] parts = frameParts[frame];
        for (int k = 0; k < parts.length; k += 3) {
            int image = parts[k];
            Image img = getPartImage(image, palette);
            if (img == null) continue;
            int w = imageWidths[image], h = imageHeights[image];
            int px = parts[k + 1], py = parts[k + 2];
            if ((flags & 1) != 0) px = -px - w;
            if ((flags & 2) != 0) py = -py - h;
            g.drawRegion(img, 0, 0, w, h, TRANSFORMS[flags & 3], x + px, y + py, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- data tables ----

    /** Makes data the table slot (table 0 comes from the chunk). */
    public void setTable(int slot, byte[] data) {
        if (slot >= tables.length) {
            byte[][] grown = new byte[slot + 1][];
            System.arraycopy(tables, 0, grown, 0, tables.length);
            tables = grown;
        }
        tables[slot] = data;
    }

    /** Number of values in table 0. */
    public int getTableSize() {
        return tables[0].length;
    }

    /** Value index of table slot. */
    public int valueAt(int index, int slot) {
        return tables[slot][index];
    }

    // ---- fonts ----

    /** Sets the character map: map[c] is the glyph frame of character c, -1 for none. */
    public void setCharMap(short[] map) {
        charMap = map;
    }

    /** The character map; null while the sheet is not a usable font. */
    public short[] getCharMap() {
        return charMap;
    }

    /** Height of a line of text. */
    public int getLineHeight() {
        return lineHeight;
    }

    /** Pixels between lines of text. */
    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /** Height of the given number of lines, spacing included. */
    public int heightOfLines(int lines) {
        return lines * (lineHeight + lineSpacing);
    }

    /** Measures text (lines split at '\n' only) into measuredWidth and measuredHeight. */
    public void measureText(String text) {
        if (text == null) text = "";
        short[] lines = layoutText(text, 0, 0);
        measuredWidth = 0;
        for (int l = 0; l < lines[0]; l++) {
            if (lines[3 + 3 * l] > measuredWidth) measuredWidth = lines[3 + 3 * l];
        }
        measuredHeight = heightOfLines(lines[0]);
    }

    /** Width of the text last measured by measureText. */
    public static int getTextWidth() {
        return measuredWidth;
    }

    /**
     * Lays text out in lines of at most maxWidth pixels (0: no limit), breaking at '\n', else at
     * the last space that fits, else before the character that does not fit; with maxHeight above
     * 0 only the lines that fit in it are kept (at least one). Result: [0] the line count, then
     * for each line its start index, end index (exclusive) and width.
     */
    public short[] layoutText(String text, int maxWidth, int maxHeight) {
        int length = text.length();
        int maxLines = maxHeight > 0 ? Math.max(1, maxHeight / (lineHeight + lineSpacing)) : length + 1;
        short[] lines = new short[1 + 3 * (length + 1)];
        int count = 0;
        int start = 0;
        while (count < maxLines) {
            int i = start, end, next, space = -1, lineWidth = 0, widthAtSpace = 0;
            while (true) {
                if (i >= length) {
                    end = length;
                    next = -1;
                    break;
                }
                char c = text.charAt(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (isMarkup(text, i)) {
                    i += 2;
                    continue;
                }
                int advance = advance(c);
                if (maxWidth > 0 && i > start && lineWidth + advance > maxWidth) {
                    if (c == ' ') {
                        end = i;
                        next = i + 1;
                    } else if (space > start) {
                        end = space;
                        next = space + 1;
                        lineWidth = widthAtSpace;
                    } else {
                        end = i;
                        next = i;
                    }
                    break;
                }
                if (c == ' ') {
                    space = i;
                    widthAtSpace = lineWidth;
                }
                lineWidth += advance;
                i++;
            }
            lines[1 + 3 * count] = (short) start;
            lines[2 + 3 * count] = (short) end;
            lines[3 + 3 * count] = (short) lineWidth;
            count++;
            if (next < 0) break;
            start = next;
        }
        short[] result = new short[1 + 3 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        result[0] = (short) count;
        return result;
    }

    /** The text laid out by layoutText(text, maxWidth, 0), its lines joined with '\n'. */
    public String wrapText(String text, int maxWidth) {
        short[] lines = layoutText(text, maxWidth, 0);
        StringBuffer buffer = new StringBuffer();
        for (int l = 0; l < lines[0]; l++) {
            if (l > 0) buffer.append('\n');
            buffer.append(text.substring(lines[1 + 3 * l], lines[2 + 3 * l]));
        }
        return buffer.toString();
    }

    /**
     * Draws count lines (-1: all) of a layout from line first on. The anchor places the block
     * (TOP, VCENTER, BOTTOM; 0 is TOP|LEFT) and each line (LEFT, HCENTER, RIGHT) at x, y. Palette
     * markup before the first line drawn counts.
     */
    public void drawLaidOut(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        int last = count < 0 ? lines[0] : Math.min(lines[0], first + count);
        if (first >= last) return;
        int lineStep = lineHeight + lineSpacing;
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= (last - first) * lineStep;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - first) * lineStep / 2;
        }
        int pen = 0;
        int current = palette;
        for (int l = first; l < last; l++) {
            int start = lines[1 + 3 * l], end = lines[2 + 3 * l], lineWidth = lines[3 + 3 * l];
            for (; pen < start; pen++) {
                if (isMarkup(text, pen)) current = text.charAt(++pen) - '0';
            }
            int lineX = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= lineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= lineWidth / 2;
            }
            for (pen = start; pen < end; pen++) {
                char c = text.charAt(pen);
                if (isMarkup(text, pen)) {
                    current = text.charAt(++pen) - '0';
                    continue;
                }
                int glyph = glyphOf(c);
                if (glyph >= 0) paintFrame(g, glyph, lineX - anchorXOf(glyph), y, 0, current);
                lineX += advance(c);
            }
            y += lineStep;
        }
    }

    /** Draws text (lines split at '\n' only) at x, y with the anchor as drawLaidOut does. */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLaidOut(g, text, layoutText(text, 0, 0), x, y, 0, -1, anchor);
    }

    /** Sets the range that drawChars draws when useRange is set. */
    public static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * Draws the characters of chars (useChars) or of text; with useRange only those from
     * rangeStart to rangeEnd (exclusive). Otherwise as drawString.
     */
    public void drawChars(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean useChars, boolean useRange) {
        if (useChars) text = new String(chars);
        if (useRange) text = text.substring(rangeStart, rangeEnd);
        drawString(g, text, x, y, anchor);
    }

    private int glyphOf(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    private int advance(char c) {
        int glyph = glyphOf(c);
        return (glyph >= 0 ? widthOf(glyph) : spaceWidth) + charSpacing;
    }

    /** True at a backslash followed by a digit. */
    private static boolean isMarkup(String text, int i) {
        return text.charAt(i) == '\\' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
    }

    // ---- shared pixel buffers ----

    /** The given buffer, or the shared one (pixels) when it is null. */
    public static int[] getPixelBuffer(int[] buffer) {
        return buffer != null ? buffer : pixels;
    }

    /**
     * The pixels of src transformed into a shared buffer other than src, width x height (the
     * result's size). Bit 4 rotates a quarter turn clockwise (src is then height wide and width
     * high), bit 1 mirrors the result horizontally and bit 2 vertically.
     */
    public static int[] transformBuffer(int[] src, int width, int height, int transform) {
        int[] out = otherBuffer(src, width * height);
        int srcWidth = (transform & 4) != 0 ? height : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int fx = (transform & 1) != 0 ? width - 1 - x : x;
                int fy = (transform & 2) != 0 ? height - 1 - y : y;
                out[y * width + x] = (transform & 4) != 0 ? src[(width - 1 - fx) * srcWidth + fy] : src[fy * srcWidth + fx];
            }
        }
        return out;
    }

    /**
     * The shared output buffer for scaling src (width x height): the shared buffer that is not
     * src, grown to hold width x height if smaller.
     */
    public static int[] resizeBuffer(int[] src, int width, int height) {
        return otherBuffer(src, width * height);
    }

    private static int[] otherBuffer(int[] src, int size) {
        if (src == pixels) {
            if (pixels2.length < size) pixels2 = new int[size];
            return pixels2;
        }
        if (pixels.length < size) pixels = new int[size];
        return pixels;
    }
}
