/*
 * Draws layered cell data on a MIDP canvas and keeps a small settings record that persists between
 * runs. Each cell is a short array in layers, and collisionLayers holds its original copy, which
 * restoreCell copies back. The drawing methods read the position, kind, frame and text values of a
 * cell and pick an Animation for it from fonts or sprites. A shared transition wave is started by
 * setTransition and advanced once per frame by updateTransition, and while it runs it shifts every
 * cell drawn, using each cell's own delay and displacement. Text cells go through drawTextBlock or
 * drawFontText, which anchor, wrap or scroll localized strings inside the cell. Settings are
 * packed into a nine-byte buffer saved under one record name, and loading falls back to defaults
 * when the record is short or lacks its marker byte.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing and settings state is static, so every helper below reads and writes the same shared
 * values.
 */
public final class GameCanvas extends Canvas implements GameConstants, Runnable,
	CanvasConstants {

static boolean enabled;
private static boolean paused;
static TileSet tileSet;
public static TileSet activeTileSet;
static TileSet backTileSet;
public static Entity[] entities;
/** Text mode; mode 2 strips accents from localized strings. */
public static int textMode;
/** Animations indexed directly by cell kinds 0 to 9, also used as fonts. */
public static Animation[] fonts;
/** Animations for cell kinds above 9, looked up through animIndices. */
public static Animation[] sprites;
/** Transition wave state: -1 running down, 0 idle, 1 running up. */
private static int activeIndex;
/** Current position of the transition wave. */
private static long animTime;
/** Stage entered when a transition with action 4 ends. */
private static int nextState;
public static int activeSprite;
private static int[] menuStatus;
private static int[] rand;
private static int[] frameTimes;
/** Action run when the transition wave reaches zero. */
private static int menuTimer;
/**
 * Set to true by wave action 2 and to false by action 3 when the wave finishes running down.
 */
private static boolean inGame;
/** Time used to scroll text that does not fit in its cell. */
private static int lastKeyTime;
/** Current values of every cell, by layer and cell. */
private static short[][][] layers;
/** Original values of every cell, by layer and cell. */
private static short[][][] collisionLayers;
private static int[] cellStates;
/** Full length of the transition wave. */
private static int referenceTick;
/**
 * Wave steps per 1000 time units: the step count for a cell is its delayed elapsed time times this
 * value, divided by 1000.
 */
private static int waveSpeed;
/**
 * The final part of the wave length: the first easing branch spans referenceTick minus this value,
 * and the second branch spans this value.
 */
private static int transitionPause;
/**
 * Percentage of a cell's own displacement used as the base wave offset; with 100 a cell starts out
 * displaced by the full negated amount.
 */
private static int waveAmplitude;
/**
 * Maps cell kinds above 9 to positions in sprites.
 */
private static int[] animIndices;
/**
 * Scratch array that drawTextBlock fills from a StringBuffer, so it must be able to hold the
 * buffer's whole length.
 */
private static char[] textChars;
/** Settings record buffer. */
private static byte[] packedData;
/** Whether vibration is enabled. */
private static boolean shakeActive;
private static int[] keyBuffer;
/**
 * Stored as a 16-bit value at bytes 5 and 6 of the settings buffer.
 */
public static int coins;
/**
 * Stored as one byte at position 2 of the settings buffer.
 */
public static int curIndex;
private static boolean cleared;
/**
 * Stored at byte 3 of the settings buffer and read back by loadSettings.
 */
private static boolean introShown;
public static int selectedItem;
public static TileSet[] tileSets;
/**
 * Stored as a 16-bit value at bytes 7 and 8 of the settings buffer.
 */
private static int bestScore;
/**
 * Written at byte 1 by save modes 0 and 1.
 */
private static boolean inputReady;
/** Graphics used by the drawing helpers. */
public static Graphics screenGraphics = null;
/** Current game time. */
private static long currentTime;
/**
 * Target of the vibrate calls.
 */
private static Display display;
/**
 * Time added to or taken from animTime on each updateTransition call.
 */
static int frameDelta;
/**
 * Earliest game time at which vibrate may fire again.
 */
private static long nextVibrateTime;
private static Image[] images;

/**
 * Draws a layer cell with its Animation; overrideTile replaces the cell's own tile index, and -1
 * keeps it. Cell values used: 2 and 3 position, 5 kind, 6 tile, 7 flags, 8 and 9 frame override,
 * 12 state, 14 to 18 wave and draw parameters.
 */
private static void drawTile(int layer, int cell, int overrideTile, int offsetX, int offsetY) {
    short[] data;
    short kind = (data = layers[layer][cell])[5];
    int tile = data[6];
    short flags = data[7];
    short pivotX = data[14];
    short pivotY = data[15];
    short shakeX = data[16];
    short shakeY = data[17];
    if (overrideTile != -1) tile = overrideTile;
    Animation frame;
    // Kinds 0 to 9 index fonts directly and larger kinds go through animIndices, so animIndices
    // must cover every kind used; a null entry means the cell is not drawn.
    if (kind > 9) frame = sprites[animIndices[kind]];
    else frame = fonts[kind];
    short extra = data[18];
    if (frame == null) return;
    // The wave moves cells only while it is running and animTime is below referenceTick; when idle
    // or fully up, a cell sits at its stored position.
    if ((activeIndex == -1 || activeIndex == 1) && animTime < referenceTick) {
        int elapsed;
        // t is how far the wave has come from its far end, less this cell's delay in data[14], so
        // a cell with a larger delay starts moving later.
        int t = (elapsed = referenceTick - transitionPause - (int) animTime) - pivotX;
        int amplX = -(pivotY * waveAmplitude) / 100;
        int amplY = -(shakeX * waveAmplitude) / 100;
        int steps;
        // Non-negative steps. With referenceTick 1000, transitionPause 200, waveSpeed 10,
        // waveAmplitude 100 and animTime 0, steps and total are both 8, sumAll is 36, and sumAll
        // minus sumPart is 1+…+7 = 28, so x becomes -pivotY + pivotY*28/36. At steps 0, sumPart
        // equals sumAll and the offset is just amplX. Both branches divide by sumAll, so total
        // must come out at least 1.
        if ((steps = t * waveSpeed / 1000) >= 0) {
            int total = (referenceTick - transitionPause) * waveSpeed / 1000;
            int sumAll = 0, sumPart = 0;
            for (int i = 1; i <= total; i++) {
                sumAll += i;
                if (i >= steps) sumPart += i;
            }
            // Here the incoming x offset is replaced by the wave offset, while the wave offset is
            // added to y.
            offsetX = 0 + (amplX + pivotY * (sumAll - sumPart) / sumAll);
            offsetY += amplY + shakeX * (sumAll - sumPart) / sumAll;
        } else {
            int total = transitionPause * waveSpeed / 1000;
            int sumAll = 0, sumPart = 0;
            for (int i = 1; i <= total; i++) {
                sumAll += i;
                if (i >= -steps) sumPart += i;
            }
            offsetX = 0 + amplX * sumPart / sumAll;
            offsetY += amplY * sumPart / sumAll;
        }
    }
    // The Animation is shared by every cell of this kind, so its current frame is saved and
    // restored afterward; data[9] equal to 1 pins the frame to data[8] for this draw only.
    int savedFrame = frame.getFrame();
    if (data[9] == 1) frame.setFrame(data[8]);
    // A negative flags value (high bit set) selects drawFrameEx or drawFrame and passes data[17],
    // plus data[18] when that is not negative. Otherwise drawFrameFlags receives the flags with
    // bits 0x400 and 0x200 cleared.
    if (flags < 0 && extra > -1) frame.drawFrameEx(screenGraphics, tile, data[2] + offsetX, data[3] + offsetY, shakeY, extra);
    else if (flags < 0) frame.drawFrame(screenGraphics, tile, data[2] + offsetX, data[3] + offsetY, shakeY, 0, 0);
    else {
        // Cells with bit 0x400 are skipped while data[12] is non-zero, and the frame is restored
        // before this early return so the shared Animation stays unchanged.
        if ((flags & 0x400) != 0 && data[12] != 0) {
            frame.setFrame(savedFrame);
            return;
        }
        frame.drawFrameFlags(screenGraphics, flags & ~0x600, tile, data[2] + offsetX, data[3] + offsetY, 0, 0, 0);
    }
    frame.setFrame(savedFrame);
}
        /**
         * Draws one layer cell, applying the transition wave offset.
         */
        static void drawCell(int layer, int cell, int offsetX, int offsetY) {
                drawCellAnimated(layer, cell, offsetX, offsetY);
        }

	/**
	 * Draws one layer cell, applying the transition wave offset.
	 */
        private static void drawCellAnimated(int layer, int cell, int offsetX, int offsetY) {
                Graphics g = screenGraphics;
                int unusedZero = 0;
                int noOverride = -1;
                int dy = offsetY;
                int dx = offsetX;
                int cellIndex = cell;
                int layerIndex = layer;
                Graphics graphics = g;
                short[] data;
                // Uses the same cell layout as drawTile but has no tile override, so the tile
                // drawn is always data[6].
                short kind = (data = layers[layerIndex][cellIndex])[5];
                short tile = data[6];
                short flags = data[7];
                short pivotX = data[14];
                short pivotY = data[15];
                short shakeX = data[16];
                short shakeY = data[17];
                Animation frame;
                if (kind > 9) frame = sprites[animIndices[kind]];
                else frame = fonts[kind];
                short extra = data[18];
                if (frame != null) {
                        // Both wave offsets are added to the caller's dx and dy, so a caller can
                        // shift a cell while the wave also moves it.
                        if ((activeIndex == -1 || activeIndex == 1) && animTime < referenceTick) {
                                int elapsed;
                                int t = (elapsed = referenceTick - transitionPause - (int) animTime) - pivotX;
                                int amplX = -(pivotY * waveAmplitude) / 100;
                                int amplY = -(shakeX * waveAmplitude) / 100;
                                int steps;
                                if ((steps = t * waveSpeed / 1000) >= 0) {
                                        int total = (referenceTick - transitionPause) * waveSpeed / 1000;
                                        int sumAll = 0, sumPart = 0;
                                        for (int i = 1; i <= total; i++) {
                                                sumAll += i;
                                                if (i >= steps) sumPart += i;
                                        }
                                        dx += amplX + pivotY * (sumAll - sumPart) / sumAll;
                                        dy += amplY + shakeX * (sumAll - sumPart) / sumAll;
                                } else {
                                        int total = transitionPause * waveSpeed / 1000;
                                        int sumAll = 0, sumPart = 0;
                                        for (int i = 1; i <= total; i++) {
                                                sumAll += i;
                                                if (i >= -steps) sumPart += i;
                                        }
                                        dx += amplX * sumPart / sumAll;
                                        dy += amplY * sumPart / sumAll;
                                }
                        }
                        // Restoring the frame afterward leaves the shared Animation as it was for
                        // the next cell of the same kind.
                        int savedFrame = frame.getFrame();
                        if (data[9] == 1) frame.setFrame(data[8]);
                        if (flags < 0 && extra > -1) frame.drawFrameEx(graphics, tile, data[2] + dx, data[3] + dy, shakeY, extra);
                        else if (flags < 0) frame.drawFrame(graphics, tile, data[2] + dx, data[3] + dy, shakeY, 0, 0);
                        else {
                                if ((flags & 0x400) != 0 && data[12] != 0) {
                                        // cells flagged 0x400 are not drawn while their state is set
                                } else {
                                        frame.drawFrameFlags(graphics, flags & ~0x600, tile, data[2] + dx, data[3] + dy, 0, 0, 0);
                                }
                        }
                        frame.setFrame(savedFrame);
                }
        }

	/**
	 * Restores a cell's values from its original copy and clears its state.
	 */
	private static void restoreCell(int layer, int cell) {
                // data is the same array as layers[layer][cell], so clearing data[12] below
                // changes the live cell.
                short[] data = layers[layer][cell];
                int cellIndex = cell;
                int layerIndex = layer;
                // The count is 5 plus the original's data[4]; for example, data[4] of 14 copies
                // values 0 to 18 and leaves any later slots as they are.
                int count = 5 + collisionLayers[layerIndex][cellIndex][4];
                for (int i = count - 1; i >= 0; i--) {
                        layers[layerIndex][cellIndex][i] = collisionLayers[layerIndex][cellIndex][i];
                }
                // Cleared after the copy, so the state ends at zero even when the copied range
                // includes index 12.
                data[12] = 0;
        }

	/**
	 * Draws the cell when its state is zero.
	 */
	private static boolean resetCellIfIdle(int layer, int cell) {
                int dx = 0, dy = 0;
                int cellIndex = cell;
                int layerIndex = layer;
                short[] data;
                // Returns true only when the cell's state is zero, and in that case the cell is
                // drawn with no extra offset; a non-zero state leaves the screen untouched.
                if ((data = layers[layerIndex][cellIndex])[12] == 0) {
                        drawCellAnimated(layerIndex, cellIndex, dx, dy);
                        return true;
                }
                return false;
        }

	/**
	 * Reports whether cell 8 of layer 9 has a non-zero state.
	 */
        private static boolean isSpecialCellIdle(int layer, int cell) {
                short[] data;
                if ((data = layers[9][8])[12] == 0) return false;
                return true;
        }

	/**
	 * Fills or outlines a cell's rectangle in its ARGB colour.
	 */
        static void fillCellRect(int layer, int cell, int dx, int dy, int w1, int h1) {
                short[] data;
                // Rectangle cells use the values differently: 5 and 6 are width and height, 7
                // alpha, 8 to 10 red, green and blue, and 13 the fill mode.
                int x = (data = layers[layer][cell])[2] + dx;
                int y = data[3] + dy;
                short w2 = data[5];
                short h2 = data[6];
                int r = data[8] & 0xff;
                int g = data[9] & 0xff;
                int b = data[10] & 0xff;
                int alpha;
                // Each channel is masked to 0–255 before packing; alpha 128 with red 255 and green
                // and blue 0 gives 0x80FF0000.
                int argb = (alpha = data[7] & 0xff) << 24 | r << 16 | g << 8 | b;
                // A fully transparent cell draws nothing.
                if (alpha == 0) return;
                // Fill mode 1 fills the rectangle: opaque colours go straight to fillRect, while
                // partly transparent ones pass the full ARGB value to cacheTile and are then
                // painted by paintTiles. Any other mode draws only the outline.
                if (data[13] == 1) {
                        if (alpha == 255) {
                                screenGraphics.setColor(argb);
                                fillRect(x, y, w2, h2);
                        } else {
                                cacheTile(argb);
                                paintTiles(screenGraphics, x, y, w2, h2);
                        }
                } else {
                        screenGraphics.setColor(argb);
                        drawRect(x, y, w2, h2);
                }
        }

	/**
	 * Draws text in the given text cell.
	 */
	private static void drawText(String text, int x, int y) {
                drawTextAt(text, x, y, 0, 0);
        }

	/**
	 * Draws text in the given text cell with a vertical offset.
	 */
        private static void drawTextAt(String text, int x, int y, int offsetX, int align) {
                // x and y reach drawTextBlock as its layer and cell indices, not as pixel
                // positions.
                drawTextBlock(text, null, x, y, 0, align, false);
        }

        private static void drawMessage(int layer, int cell, int offsetX, int align) {
                short textId;
                // The text id comes from value 16 of the cell via getCellValue; the text is drawn
                // in that same cell, and align is passed as drawTextBlock's y offset.
                drawTextBlock(getLocalizedString(textId = getCellValue(layer, cell, 16)), null, layer, cell, 0, align, false);
        }

	/**
	 * Draws the localized text of cell 8 in layer 1 with a shadow.
	 */
	private static void drawHeader(int layer, int cell, int offsetX, int offsetY, boolean shadow) {
                short textId;
                // The text id comes from value 16 of that cell, and drawTextBlock's shadow
                // argument is fixed to true.
                drawTextBlock(getLocalizedString(textId = getCellValue(1, 8, 16)), null, 1, 8, 0, 0, true);
        }

	/**
	 * Draws a string in a text cell, scrolling text that does not fit.
	 */
        private static void drawTextBlock(String text, StringBuffer buffer, int cellX, int cellY, int offsetX, int offsetY, boolean shadow) {
                Graphics g1 = screenGraphics;
                boolean shadowArg = shadow;
                int offsetYArg = offsetY;
                int offsetXArg = offsetX;
                int cellYArg = cellY;
                int cellXArg = cellX;
                StringBuffer noBuffer = null;
                String textArg = text;
                Graphics graphics = g1;
                int unusedIndex = -1;
                boolean useShadow = shadowArg;
                int dy = offsetYArg;
                int dx = offsetXArg;
                int cellIndex = cellYArg;
                int layerIndex = cellXArg;
                StringBuffer textBuffer = noBuffer;
                String str = textArg;
                Graphics target = g1;
                short[] data;
                // Text cells keep the wave delay in data[13] and the x and y displacement in
                // data[14] and data[15], one slot earlier than drawable cells.
                short waveDelay = (data = layers[layerIndex][cellIndex])[13];
                short waveX = data[14];
                short waveY = data[15];
                // The unshifted offsets are kept so the clip box below stays at the cell's resting
                // position while the text itself moves with the wave.
                int baseX = dx;
                int baseY = dy;
                if ((activeIndex == -1 || activeIndex == 1) && animTime < referenceTick) {
                        int elapsed;
                        int t = (elapsed = referenceTick - transitionPause - (int) animTime) - waveDelay;
                        int amplX = -(waveX * waveAmplitude) / 100;
                        int amplY = -(waveY * waveAmplitude) / 100;
                        int steps;
                        if ((steps = t * waveSpeed / 1000) >= 0) {
                                int total = (referenceTick - transitionPause) * waveSpeed / 1000;
                                int sumAll = 0, sumPart = 0;
                                for (int i = 1; i <= total; i++) {
                                        sumAll += i;
                                        if (i >= steps) sumPart += i;
                                }
                                dx += amplX + waveX * (sumAll - sumPart) / sumAll;
                                dy += amplY + waveY * (sumAll - sumPart) / sumAll;
                        } else {
                                int total = transitionPause * waveSpeed / 1000;
                                int sumAll = 0, sumPart = 0;
                                for (int i = 1; i <= total; i++) {
                                        sumAll += i;
                                        if (i >= -steps) sumPart += i;
                                }
                                dx += amplX * sumPart / sumAll;
                                dy += amplY * sumPart / sumAll;
                        }
                }
                short hAlign = data[9];
                Graphics clipXSource = screenGraphics;
                Graphics clipXAlias = clipXSource;
                int clipXFlag = 1;
                Graphics clipXAlias2 = clipXSource;
                // The current clip is captured here and put back at the end, because the scrolling
                // states narrow it to the cell.
                int clipX = clipXSource.getClipX();
                Graphics clipYSource = screenGraphics;
                Graphics clipYAlias = clipYSource;
                int clipYFlag = 1;
                Graphics clipYAlias2 = clipYSource;
                int clipY = clipYSource.getClipY();
                Graphics clipWidthSource = screenGraphics;
                Graphics clipWidthAlias = clipWidthSource;
                int clipWidthFlag = 1;
                Graphics clipWidthAlias2 = clipWidthSource;
                int clipWidth = clipWidthSource.getClipWidth();
                Graphics clipHeightSource = screenGraphics;
                Graphics clipHeightAlias = clipHeightSource;
                int clipHeightFlag = 1;
                Graphics clipHeightAlias2 = clipHeightSource;
                int clipHeight = clipHeightSource.getClipHeight();
                // State 1 draws one line. When the text is wider than the cell it scrolls left at
                // 50 per 1000 units of lastKeyTime, with alignment forced to left. With cell width
                // 100, text width 200 and lastKeyTime 2000, scrolled is 100 and the period is 350,
                // so dx returns to its start value and the text begins at the cell's left edge; at
                // time 0 it begins at the right edge.
                if (data[12] == 1) {
                        fonts[data[7]].setText(str);
                        if (Animation.getTextWidth() > data[5]) {
                                int scrollStart = dx + data[5];
                                hAlign = 0;
                                int time;
                                // Negative times count as zero, so the modulo never yields a
                                // negative scroll.
                                if ((time = lastKeyTime) < 0) time = 0;
                                int scrolled;
                                dx = scrollStart - (scrolled = time * 50 / 1000) % (Animation.getTextWidth() + data[5] + 50);
                        }
                        // The clip is the cell widened by 3 above and 3 below, so glyphs reaching
                        // slightly past the box stay visible.
                        setGraphicsClip(target, data[2] + baseX, data[3] + baseY - 3, data[5], data[6] + 6);
                } else if (data[12] == 3) {
                        fonts[data[7]].setText(str);
                        short[] lines;
                        // The first entry of the layout array is the line count.
                        short lineCount = (lines = fonts[data[7]].layoutText(str, data[5], false))[0];
                        int textHeight;
                        if ((textHeight = fonts[data[7]].measureWidth(lineCount)) > data[6]) {
                                int scrollStart = dy + data[6];
                                int time;
                                if ((time = lastKeyTime) < 0) time = 0;
                                int scrolled;
                                dy = scrollStart - (scrolled = time * 10 / 1000) % (textHeight + data[6] + 10);
                        }
                        setGraphicsClip(target, data[2] + baseX, data[3] + baseY - 3, data[5], data[6] + 6);
                }
                // States 2 and 3 draw wrapped text; any other state draws a single line.
                int wrapText = data[12] != 2 && data[12] != 3 ? 0 : 1;
                int left = data[2] + dx;
                int top = data[3] + dy;
                short width = data[5];
                short height = data[6];
                short vAlign = data[10];
                short fontIndex = data[7];
                short frameIndex = data[8];
                boolean shadowed = useShadow;
                int wrapped = wrapText;
                short frameSel = frameIndex;
                short font = fontIndex;
                short hAlignment = hAlign;
                short vAlignment = vAlign;
                short boxHeight = height;
                short boxWidth = width;
                int boxTop = top;
                int boxLeft = left;
                StringBuffer buf = textBuffer;
                String drawn = str;
                Graphics gfx = target;
                if (drawn != null || buf != null) {
                        int anchor = 0, anchorX = 0;
                        int anchorY = 0;
                        // Vertical alignment 0, 1 and 2 map to the MIDP anchors TOP (16), VCENTER
                        // (2) and BOTTOM (32), and bottom text sits 3 above the cell's lower edge.
                        // Other values leave the vertical anchor and anchorY at zero.
                        switch (vAlignment) {
                                case 0:
                                        anchor = 16;
                                        anchorY = boxTop;
                                        break;
                                case 1:
                                        anchor = 2;
                                        anchorY = boxTop + (boxHeight >> 1);
                                        break;
                                case 2:
                                        anchor = 32;
                                        anchorY = boxTop + boxHeight - 3;
                                        break;
                                default:
                                        break;
                        }
                        // Horizontal alignment 0, 1 and 2 add LEFT (4), HCENTER (1) or RIGHT (8),
                        // with x at the cell's left edge, middle or right edge; for example,
                        // hAlign 1 with vAlign 1 gives anchor 3.
                        switch (hAlignment) {
                                case 0:
                                        anchor |= 4;
                                        anchorX = boxLeft;
                                        break;
                                case 1:
                                        anchor |= 1;
                                        anchorX = boxLeft + (boxWidth >> 1);
                                        break;
                                case 2:
                                        anchor |= 8;
                                        anchorX = boxLeft + boxWidth;
                                        break;
                                default:
                                        break;
                        }
                        // The font's frame is switched to data[8] only when that value is not
                        // negative, and it is restored afterward because fonts are shared.
                        int savedFrame = fonts[font].getFrame();
                        if (frameSel >= 0) fonts[font].setFrame(frameSel);
                        if (wrapped != 0) {
                                if (drawn == null) drawn = new String(buf.toString());
                                short[] lines = fonts[font].layoutText(drawn, boxWidth, false);
                                fonts[font].drawLaidOut(gfx, drawn, lines, anchorX, anchorY, 0, -1, anchor);
                        } else if (drawn == null) {
                                int savedStart = Animation.savedStart;
                                int savedEnd = Animation.savedEnd;
                                Object bufferObject = buf;
                                char[] chars = textChars;
                                buf.getChars(0, buf.length(), chars, 0);
                                char[] charData = chars;
                                Animation.setRange(0, buf.length());
                                fonts[font].drawChars(gfx, drawn, charData, anchorX, anchorY, anchor, true, true);
                                Animation.setRange(savedStart, savedEnd);
                        } else if (shadowed) drawTextShadowed(gfx, fonts[font], drawn, anchorX, anchorY, anchor);
                        else fonts[font].drawString(gfx, drawn, anchorX, anchorY, anchor);
                        fonts[font].setFrame(savedFrame);
                }
                setGraphicsClip(target, clipX, clipY, clipWidth, clipHeight);
        }

	/**
	 * Draws the localized text of a cell, wrapped to the cell.
	 */
	private static void drawCaption(int layer, int cell, int offsetX, int offsetY) {
                short textId;
                // The text id comes from value 16 of the cell, and the text is drawn in that same
                // cell with no shift.
                drawTextCentered(getLocalizedString(textId = getCellValue(layer, cell, 16)), layer, cell, 0, 0);
        }

        private static void drawTextCentered(String text, int x, int y, int offsetX, int offsetY) {
                drawFontText(text, x, y, offsetX, offsetY, 0, 50);
        }

	/**
	 * Draws text wrapped to the width and height of a text cell.
	 */
        static void drawFontText(String text, int x, int y, int dx, int dy, int startLine, int lineLimit) {
                // Unlike drawTextBlock, this applies no wave offset and no clip; x and y are the
                // layer and cell indices. The font's frame is left set to the cell's data[8].
                short fontIndex = getCellValue(x, y, 7);
                int px = getCellValue(x, y, 2) + dx;
                int py = getCellValue(x, y, 3) + dy;
                short width = getCellValue(x, y, 5);
                short height = getCellValue(x, y, 6);
                short frameIndex = getCellValue(x, y, 8);
                short hAlign = getCellValue(x, y, 9);
                short vAlign = getCellValue(x, y, 10);
                fonts[fontIndex].setFrame(frameIndex);
                // Lines are laid out to both the width and height of the cell. For alignment 1 or
                // 2, the anchor point then moves to the cell's middle or far edge.
                short[] lines = fonts[fontIndex].wrapLines(text, width, height);
                if (hAlign == 1) px += width / 2;
                else if (hAlign == 2) px += width;
                if (vAlign == 1) py += height / 2;
                else if (vAlign == 2) py += height;
                Animation font = fonts[fontIndex];
                Graphics g1 = screenGraphics;
                int drawX = px;
                int drawY = py;
                short vAlignment = vAlign;
                short hAlignment = hAlign;
                // Same anchor mapping as drawTextBlock, except a bottom anchor sits on the cell's
                // lower edge with no 3-pixel lift.
                int anchor = 0;
                switch (vAlignment) {
                    case 0:
                        anchor = 16;
                        break;
                    case 1:
                        anchor = 2;
                        break;
                    case 2:
                        anchor = 32;
                        break;
                }
                switch (hAlignment) {
                    case 0:
                        anchor |= 4;
                        break;
                    case 1:
                        anchor |= 1;
                        break;
                    case 2:
                        anchor |= 8;
                        break;
                }
                // startLine and lineLimit select which laid-out lines are drawn.
                font.drawLaidOut(g1, text, lines, drawX, drawY, startLine, lineLimit, anchor);
        }

	/**
	 * Starts, stops or reverses the transition wave.
	 */
	private static void setTransition(int mode) {
                // -1 starts a run down from referenceTick, 1 starts a run up from zero, and 0
                // stops at referenceTick, where drawing applies no offset; any other mode changes
                // nothing.
                switch (mode) {
                        case -1:
                                activeIndex = -1;
                                animTime = referenceTick;
                                break;
                        case 0:
                                activeIndex = 0;
                                animTime = referenceTick;
                                break;
                        case 1:
                                activeIndex = 1;
                                animTime = 0L;
                                break;
                }
        }

	/**
	 * Advances the transition wave by one frame and runs its end action.
	 */
	private static void updateTransition(boolean allowAction) {
                // Running down, the end action is checked before animTime is decremented. So it
                // runs on the call after animTime first reaches zero, and only when allowAction is
                // true.
                switch (activeIndex) {
                        case -1:
                                if (animTime == 0L && allowAction) {
                                        // Action 4 enters nextState and action 1 enters stage 4;
                                        // actions 2 and 3 set inGame and turn the wave around to
                                        // run up. Any other value does nothing.
                                        if (menuTimer == 4) setStage(nextState);
                                        else if (menuTimer == 1) setStage(4);
                                        else if (menuTimer == 2) {
                                                inGame = true;
                                                activeIndex = 1;
                                        } else if (menuTimer == 3) {
                                                inGame = false;
                                                activeIndex = 1;
                                        }
                                }
                                // Decremented by frameDelta and clamped at zero.
                                if ((animTime -= (long) frameDelta) < 0L) animTime = 0L;
                                break;
                        case 1:
                                // Running up, the wave goes idle on the call after animTime
                                // reaches referenceTick. With referenceTick 1000 and frameDelta
                                // 400, animTime goes 400, 800, then clamps to 1000, and the next
                                // call sets activeIndex to 0.
                                if (animTime == referenceTick) {
                                        activeIndex = 0;
                                }
                                if ((animTime += (long) frameDelta) > referenceTick) {
                                        animTime = referenceTick;
                                        return;
                                }
                                break;
                }
        }

	/**
	 * Returns a localized string, with accents stripped in text mode 2.
	 */
	public static final String getLocalizedString(int id) {
                if (textMode == 2) return stripAccents(getString2(id));
                return getString2(id);
        }

	/**
	 * Writes the settings into the record buffer and stores it.
	 */
	private static void saveSettings(int mode) {
                // Buffer layout: byte 0 holds the marker 1, byte 1 inputReady, 2 curIndex, 3
                // introShown, 4 shakeActive, 5 and 6 coins, 7 and 8 bestScore. Each mode writes
                // only its own subset, and the other bytes keep whatever the buffer already held.
                switch (mode) {
                        case 0:
                                writeByte(packedData, 0, (byte) 1);
                                // The cast keeps the low 16 bits, so coins of 40000 is stored as
                                // -25536; a curIndex above 127 wraps the same way in its single
                                // byte.
                                writeShort(packedData, 5, (short) coins);
                                writeShort(packedData, 7, (short) bestScore);
                                writeByte(packedData, 1, (byte) (inputReady ? 1 : 0));
                                writeByte(packedData, 4, (byte) (shakeActive ? 1 : 0));
                                writeByte(packedData, 2, (byte) curIndex);
                                break;
                        case 1:
                                writeByte(packedData, 1, (byte) (inputReady ? 1 : 0));
                                writeByte(packedData, 4, (byte) (shakeActive ? 1 : 0));
                                writeByte(packedData, 2, (byte) curIndex);
                                writeByte(packedData, 3, (byte) (introShown ? 1 : 0));
                                break;
                        case 2:
                        case 3:
                                writeByte(packedData, 2, (byte) curIndex);
                                writeByte(packedData, 3, (byte) (introShown ? 1 : 0));
                                writeShort(packedData, 5, (short) coins);
                                writeShort(packedData, 7, (short) bestScore);
                                break;
                }
                // The whole nine-byte buffer goes to writeRecord under the record name. Any
                // exception is dropped, so a failed save leaves no trace and the in-memory values
                // remain.
                try {
                        byte[] packed = packedData;
                        String storeName = "Ghost5";
                        String key = "";
                        byte[] payload = packed;
                        String recordName = "Ghost5";
                        byte[] keyBytes = null;
                        if (!"".equals(key) && key != null) keyBytes = key.getBytes();
                        byte[] keyData = keyBytes;
                        byte[] record = payload;
                        String nameCopy = recordName;
                        writeRecord(recordName, record, 0, record.length, keyData);
                } catch (Exception e) {
                }
        }

	/**
	 * Loads the settings record, creating a default one when it is missing or
	 * invalid.
	 */
	private static void loadSettings() {
                // packedData is cleared first, so a failed load ends up on the default path below.
                packedData = null;
                try {
                        packedData = loadRecord("Ghost5");
                } catch (Exception e) {
                }
                // A record counts as valid when it holds at least 9 bytes and starts with the
                // marker 1. Only then are coins, bestScore, introShown, curIndex and shakeActive
                // read from it.
                if (packedData != null && packedData.length >= 9 && packedData[0] == 1) {
                        coins = readShort(packedData, 5);
                        bestScore = readShort(packedData, 7);
                        byte[] packed = packedData;
                        int introPos = 3;
                        byte[] introBytes = packed;
                        introShown = packed[introPos] == 1;
                        byte[] packed2 = packedData;
                        int indexPos = 2;
                        byte[] indexBytes = packed2;
                        curIndex = packed2[indexPos];
                        byte[] packed3 = packedData;
                        int shakePos = 4;
                        byte[] shakeBytes = packed3;
                        shakeActive = packed3[shakePos] == 1;
                        return;
                }
                // Otherwise a fresh 9-byte buffer is zeroed and saved with mode 0, which writes
                // the marker and the current field values, so the next load finds a valid record.
                if (packedData == null) packedData = new byte[9];
                else if (packedData.length < 9 || packedData[0] != 1) {
                        packedData = null;
                        packedData = new byte[9];
                }
                for (int i = 0; i < 9; i++) packedData[i] = 0;
                saveSettings(0);
        }

        /**
         * Clears coins, bestScore and cleared, then saves with mode 3, which writes the index,
         * intro flag, coins and score bytes.
         */
        private static void resetSettings() {
                coins = 0;
                bestScore = 0;
                cleared = false;
                saveSettings(3);
        }

        private static void vibrate(int duration) {
                // Fires only when vibration is enabled and more than 200 units of currentTime have
                // passed since the last vibration; calls in between are dropped, not queued.
                // duration goes to Display.vibrate, which takes milliseconds.
                if (shakeActive && nextVibrateTime < currentTime) {
                        display.vibrate(duration);
                        nextVibrateTime = currentTime + 200L;
                }
        }
}
