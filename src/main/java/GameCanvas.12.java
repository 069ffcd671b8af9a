/*
 * Holds most game state in static fields and provides the helpers that act on it. These cover a
 * tile grid read by pixel or by cell, a set of wait and timer counters, splitting packed script
 * bytes into per-entry arrays, and screen effects: a scroll or view mode, a two-pass box blur,
 * clipped lines, snow, a map overlay with markers, and bonus sprites. The grid is described
 * jointly by clipBounds and dataBuffer. The blur and the line drawer both use Animation.pixels as
 * scratch memory. openMap must run before drawMapMarker, and scriptLengths must be filled before
 * loadLevelData meets an opcode of 100 or more.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {
    static boolean active;
    static Unit activeTileSet;
    static Unit dragSprite;
    static int currentStage;
    /**
     * One row per stage, each filled by addRecord with four ints.
     */
    static int[][] records;
    static int[] tileIndices;
    public static boolean exitRequested;
    public static boolean keyLocked;
    public static boolean musicOn;
    public static Animation[] sprites;
    public static int score;
    private static String cheatInput;
    private static boolean toolDirty;
    private static boolean dirtyFlagA;
    public static boolean showLevelEnd;
    private static boolean dirtyFlagB;
    private static boolean btnClearing;
    private static boolean dirtyFlagC;
    private static Image backgroundImage;
    private static boolean dirtyFlagD;
    /**
     * Grid geometry: [0] is the column count and row stride in cells, [1] the row count, and [2]
     * and [3] the pixel width and height that pixel lookups are checked against.
     */
    public static int[] clipBounds;
    /**
     * One byte per grid cell in row-major order; the low seven bits are the type and bit 7 is the
     * flag.
     */
    private static byte[] dataBuffer;
    private static byte[] byteTableB;
    private static byte[] byteTableC;
    public static int blinkTimer;
    public static int cameraY2;
    public static int[] blockedArea;
    public static Unit focusActor;
    public static final int[] colorTable;
    public static final int[] armorMap;
    public static final int[] actionKeysC;
    public static int activeCount;
    public static Unit[] activeObjects;
    private static int fadeAmount;
    /**
     * Mode of the counter pair fadeAmount/fadeLimit: 0 stopped, 1 timer, 2 wait, 3 hold.
     */
    private static int fadeMode2;
    private static int transitionStart;
    private static int fadeLimit;
    public static boolean repeating;
    public static int repeatCount;
    private static int delayTicks;
    public static byte[][][] mapData;
    public static short[] mapIndex;
    public static Combatant cameraTarget;
    private static int[] scriptLengths;
    private static int beatLimit;
    private static boolean canSave;
    private static boolean canLoad;
    private static int beatIndex;
    private static int blinkOffset;
    private static int blinkStep;
    private static boolean introShown2;
    private static boolean blinkOn;
    /**
     * Division lookup used by blurPass: entry i holds i / (2 * radius + 1), so a window sum maps
     * straight to an average.
     */
    private static byte[] blurBuffer;
    /**
     * Radius the lookup table was last built for; the table is rebuilt only when a different
     * radius is asked for.
     */
    private static int blurRadius;
    private static SoundPlayer[] effectSprites;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectActive;
    private static boolean scriptLoaded;
    private static int moveStep;
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeLife;
    private static byte[] flakeAge;
    private static boolean flakesReady;
    private static boolean overlayReady;
    private static SoundPlayer activeUi;
    private static SoundPlayer menuItemB;
    private static int labelWidthLimit;
    private static int labelHeightLimit;
    /**
     * Units drawn by the map overlay, with no duplicates; ambientCount gives the filled prefix.
     */
    private static Unit[] ambientObjects;
    private static int ambientCount;
    static int overlayMode;
    private static int[] boundsRect;
    private static boolean animating2;
    private static boolean bonusReady;
    private static int bonusLevel;
    private static byte[] byteTableB2;
    public static Graphics screenGraphics = null;
    private static Random random;
    static int[][] intersections;
    private static int[][] cameraState;
    private static Image backgroundImage2;
    private static int animTick;

    /**
     * Copies data[0..3] into the row for currentStage, then advances currentStage. data needs at
     * least four entries, and records needs a row at currentStage, because no bounds check is
     * made.
     */
    public static void addRecord(int[] data) {
        records[currentStage][0] = data[0];
        records[currentStage][1] = data[1];
        records[currentStage][2] = data[2];
        int[] array = records[currentStage];
        int n = 3;
        array[n] = data[3];
        ++currentStage;
    }

    // Pixel coordinates are mapped to 15-pixel cells; the high bit of a cell is a flag.
    public static int tileTypeAt(final int n, final int n2) {
        // Anything outside the pixel bounds reads as type 2. For example, with clipBounds[0] = 12,
        // the point (40, 20) maps to cell 40/15 + (20/15)*12 = 2 + 12 = 14, and a stored byte of
        // 0x85 yields 5.
        return (n < 0 || n >= clipBounds[2] || n2 < 0 || n2 >= clipBounds[3]) ? 2 : (dataBuffer[n / 15 + n2 / 15 * clipBounds[0]] & ~0x80 & 0xFF);
    }

    public static int tileValueAt(final int n, final int n2) {
        // Returns the full unsigned byte, 0 to 255, flag bit included; out of bounds reads as 2.
        return (n < 0 || n >= clipBounds[2] || n2 < 0 || n2 >= clipBounds[3]) ? 2 : (dataBuffer[n / 15 + n2 / 15 * clipBounds[0]] & 0xFF);
    }

    public static int tileFlagAt(final int n, final int n2) {
        // Returns 128 when the flag is set and 0 otherwise; out of bounds counts as unflagged.
        return (n < 0 || n >= clipBounds[2] || n2 < 0 || n2 >= clipBounds[3]) ? 0 : (dataBuffer[n / 15 + n2 / 15 * clipBounds[0]] & 0x80 & 0xFF);
    }

    public static int tileTypeAtCell(final int n, final int n2) {
        // Same as tileTypeAt, but the arguments are already cell indices, so they are checked
        // against the cell counts clipBounds[0] and [1].
        return (n < 0 || n >= clipBounds[0] || n2 < 0 || n2 >= clipBounds[1]) ? 2 : (dataBuffer[n + n2 * clipBounds[0]] & ~0x80 & 0xFF);
    }

    public static int cellFlagAt(final int n, final int n2) {
        return (n < 0 || n >= clipBounds[0] || n2 < 0 || n2 >= clipBounds[1]) ? 0 : (dataBuffer[n + n2 * clipBounds[0]] & 0x80 & 0xFF);
    }

    public static void setTileValue(final int n, final int n2, final int n3) {
        // No bounds check; only the low eight bits of n3 are kept, so a value with bit 7 set also
        // sets the cell flag.
        dataBuffer[n + n2 * clipBounds[0]] = (byte) n3;
    }

    public static boolean isWaitDone() {
        // True only in wait mode once fadeAmount has reached fadeLimit; straight after
        // startWait(16) it is false, because fadeAmount starts at 0.
        return fadeMode2 == 2 && fadeAmount >= fadeLimit;
    }

    public static void startWait16() {
        startWait(16);
    }

    public static void startWait(final int n) {
        // Wait mode counts up from 0 toward the limit n.
        fadeMode2 = 2;
        fadeAmount = 0;
        fadeLimit = n;
        transitionStart = 0;
    }

    public static void startTimer16() {
        startTimer(16);
    }

    public static void startTimer(int n) {
        // Timer mode sets both counters to n, so it starts full.
        fadeMode2 = 1;
        fadeLimit = (fadeAmount = n);
        transitionStart = 0;
    }

    public static void startTimerHold(final int fadeAmount, final int transitionStart) {
        // Like startTimer, but in mode 3, and it also records transitionStart.
        fadeMode2 = 3;
        fadeLimit = (GameCanvas.fadeAmount = fadeAmount);
        GameCanvas.transitionStart = transitionStart;
    }

    public static void stopWait() {
        // Only the mode is cleared; the counters keep their values, yet isWaitDone returns false
        // from now on.
        fadeMode2 = 0;
    }

    public static void setDelayLimit(final int n) {
        // -1 means no limit and is stored as Integer.MAX_VALUE; any other value, including other
        // negatives, is stored as given.
        if (n == -1) {
            delayTicks = Integer.MAX_VALUE;
        } else {
            delayTicks = n;
        }
    }

    public static void setRepeatCount(final int n) {
        // Zero or a negative count means a single run with repeating off; for example, 3 gives
        // repeatCount 3 with repeating true.
        if (n <= 0) {
            repeatCount = 1;
            repeating = false;
        } else {
            repeatCount = n;
            repeating = true;
        }
    }

    public static void resetCounters() {
        // Same state as setRepeatCount(0), plus clearing the delay.
        repeating = false;
        repeatCount = 1;
        delayTicks = 0;
    }

    // Splits the packed script data into one byte array per entry; each array is followed
    // by a two-byte little-endian offset to the start of its command list.
    private static void loadLevelData(final byte[] array) {
        int n4 = 0;
        n4++;
        // The entry count is a signed byte, so a first byte above 127 gives a negative size and
        // the allocation throws.
        final short n3 = (short) array[0];
        mapData = new byte[n3][][];
        mapIndex = new short[n3];
        for (int i = 0; i < n3; ++i) {
            // Each entry begins with a two-byte little-endian id, then a sub-entry count byte,
            // then two bytes that are skipped.
            mapIndex[i] = (short) ((array[n4] & 0xFF) + ((array[n4 + 1] & 0xFF) << 8));
            n4 += 2;
            final byte n5 = array[n4++];
            n4 += 2;
            mapData[i] = new byte[n5][];
            final int[] array2 = new int[n5];
            for (int j = 0; j < n5; ++j) {
                // n7 marks the start of a sub-entry: a type byte, one skipped byte, two more bytes
                // for types 2 and 3, then a two-byte command count.
                final int n7 = n4;
                final byte b = array[n4++];
                ++n4;
                switch (b) {
                    case 2:
                        n4 += 2;
                        break;
                    case 3:
                        n4 += 2;
                        break;
                    default:
                        break;
                }
                final short n12 = (short) ((array[n4] & 0xFF) + ((array[n4 + 1] & 0xFF) << 8));
                n4 += 2;
                final int n13 = n4;
                for (int k = 0; k < n12; ++k) {
                    n4 += 2;
                    // Each command has two skipped bytes, then a signed op count; a negative count
                    // runs the loop zero times. Each op is then skipped by its operand size.
                    for (int l = array[n4++], n14 = 0; n14 < l; ++n14) {
                        byte b2;
                        if ((b2 = array[n4++]) >= 100) {
                            // Because b2 is a signed byte, only ops 100 to 127 reach the table;
                            // their operand sizes come from scriptLengths.
                            n4 += lookupScriptLength(b2);
                        } else {
                            switch (b2) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    n4 += 2;
                                    n4 += 2;
                                    break;
                                case 22:
                                case 42:
                                    n4 += 2;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    n4 += 4;
                                    break;
                                case 32:
                                    n4++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Skips 4, 6 or 8 bytes for ops 34, 35 and 36.
                                    n4 += ((b2 - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Skips 2, 4 or 6 bytes for ops 37, 38 and 39.
                                    n4 += (b2 - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // n22 is the sub-entry's full length. The two extra bytes hold, little-endian, the
                // header size n13 - n7: 6 for types 2 and 3, otherwise 4.
                final int n22 = n4 - n7;
                mapData[i][j] = new byte[n22 + 2];
                array2[j] = n13 - n7;
                System.arraycopy(array, n7, mapData[i][j], 0, n22);
                mapData[i][j][n22] = (byte) array2[j];
                mapData[i][j][n22 + 1] = (byte) (array2[j] >> 8 & 0xFF);
            }
        }
    }

    static int lookupScriptLength(final int n) {
        // An opcode below 100 gives a negative index and throws.
        return scriptLengths[n - 100];
    }

    public static void initScreen(final int n) {
        // Full-screen scroll with the second level parameter at 0 and the third at 100.
        startScroll(n, 0, 100, 0, 0, 176, 220);
    }

    public static void startScroll(final int n, final int n2, final int n3, final int x, final int y, final int width, final int height) {
        // A negative beat count leaves all state unchanged; 0 selects the default of 20.
        if (n < 0) {
            return;
        }
        if (n == 0) {
            beatLimit = 20;
        } else {
            beatLimit = n;
        }
        setFlag(0);
        setBounds(x, y, width, height);
        cameraState[0][0] = 1;
        // Both levels are clamped to 0 to 128 and shifted left by 10 bits; for example, 100
        // becomes 102400, and 200 is clamped to 128, giving 131072.
        cameraState[0][1] = ((n3 < 0) ? 0 : ((n3 > 128) ? 128 : n3)) << 10;
        cameraState[0][2] = ((n2 < 0) ? 0 : ((n2 > 128) ? 128 : n2)) << 10;
        cameraState[0][3] = 0;
        beatIndex = 0;
        canSave = true;
    }

    private static void stopScroll() {
        // Undoes startScroll: clears flag 0 and canSave, and restarts animTick.
        clearFlag(0);
        animTick = 0;
        canSave = false;
    }

    public static void startViewEffect() {
        // Flag 4 marks the full-screen view effect; clearLoadState is its counterpart.
        setFlag(4);
        setBounds(0, 0, 176, 220);
        canLoad = true;
        beatIndex = 0;
    }

    private static void clearLoadState() {
        clearFlag(4);
        animTick = 0;
        canLoad = false;
        beatIndex = 0;
    }

    private static void clearBlurBuffers() {
        blurBuffer = null;
        blinkStep = 0;
        blinkOn = false;
        introShown2 = false;
    }

    // Box blur along rows of the source; the result is written transposed into the target.
    private static void blurPass(final int[] array, final int[] array2, final int n, final int n2, final int n3, final int n4) {
        if (blurBuffer == null) {
            // 15616 is 61 * 256 entries, which is enough table for radii up to 30.
            blurBuffer = new byte[15616];
        }
        final int n5 = n - 1;
        final int n6 = n4 * 2 + 1;
        if (blurRadius != n4) {
            // A window of 2r+1 samples of at most 255 each sums to less than (2r+1)*256, so every
            // sum has an entry. With r = 2, a sum of 510 maps to 102.
            for (int i = 0; i < n6 * 256; ++i) {
                blurBuffer[i] = (byte) (i / n6);
            }
            blurRadius = n4;
        }
        for (int j = 0, n7 = n * 0; j < n3; ++j, n7 += n) {
            int n8 = j;
            int n9 = 0;
            int n10 = 0;
            int n11 = 0;
            int n12 = 0;
            // Seeds the four channel sums with the window around column 0; positions before the
            // start or past the end reuse the edge pixel.
            for (int k = -n4; k <= n4; ++k) {
                final int n13 = array[n7 + ((k < 0) ? 0 : ((k > n5) ? n5 : k))];
                n9 += n13 >>> 24;
                n10 += (n13 >> 16 & 0xFF);
                n11 += (n13 >> 8 & 0xFF);
                n12 += (n13 & 0xFF);
            }
            for (int l = 0; l < n; ++l) {
                // Writes to index l*n3 + j, so the output is the transpose. A second call with the
                // sizes swapped blurs the other axis and restores the layout.
                array2[n8] = ((blurBuffer[n9] & 0xFF) << 24 | (blurBuffer[n10] & 0xFF) << 16 | (blurBuffer[n11] & 0xFF) << 8 | (blurBuffer[n12] & 0xFF));
                int n14;
                // Slides the window one pixel: adds the column entering at l+r+1 and drops the one
                // leaving at l-r, both clamped to the row.
                if ((n14 = l + n4 + 1) > n5) {
                    n14 = n5;
                }
                int n15;
                if ((n15 = l - n4) < 0) {
                    n15 = 0;
                }
                final int n16 = array[n7 + n14];
                final int n17 = array[n7 + n15];
                n9 += (n16 >>> 24) - (n17 >>> 24);
                n10 += (n16 & 0xFF0000) - (n17 & 0xFF0000) >> 16;
                n11 += (n16 & 0xFF00) - (n17 & 0xFF00) >> 8;
                n12 += (n16 & 0xFF) - (n17 & 0xFF);
                n8 += n3;
            }
        }
    }

    private static void drawWaves(final Graphics graphics) {
        if (!GameCanvas.introShown2) {
            return;
        }
        final int n;
        // The strip height is as many full 176-pixel rows as Animation.pixels holds; with less
        // than one row the effect is switched off.
        if ((n = Animation.pixels.length / 176) < 1) {
            clearBlurBuffers();
            return;
        }
        // The screen is processed in strips. With a 50-row strip, four strips cover 200 rows, and
        // the block below handles the last 20.
        final int i = 220 / n;
        for (int j = 0; j < i; ++j) {
            final int n2 = j * n;
            copyStrip(backgroundImage2, Animation.pixels, 0, 176, 0, n2, 176, n);
            // Horizontal pass into pixels2 (transposed), then a vertical pass back into pixels in
            // normal orientation.
            blurPass(Animation.pixels, Animation.pixels2, 176, 0, n, GameCanvas.blinkOffset);
            blurPass(Animation.pixels2, Animation.pixels, n, 0, 176, GameCanvas.blinkOffset);
            drawPixelStrip(graphics, Animation.pixels, 0, 176, 0, n2, 176, n, true);
        }
        final int n3 = i * n;
        final int n4;
        if ((n4 = 220 - n3) != 0) {
            copyStrip(backgroundImage2, Animation.pixels, 0, 176, 0, n3, 176, n4);
            blurPass(Animation.pixels, Animation.pixels2, 176, 0, n4, GameCanvas.blinkOffset);
            blurPass(Animation.pixels2, Animation.pixels, n4, 0, 176, GameCanvas.blinkOffset);
            drawPixelStrip(graphics, Animation.pixels, 0, 176, 0, n3, 176, n4, true);
        }
    }

    // Draws four parallel lines, offset across the line's main axis.
    public static void drawThickLine(final Graphics graphics, final int style, final int n, final int n2, final int n3, final int n4, final int n5, final int startAlpha, final int endAlpha) {
        final int abs = Math.abs(n3 - n);
        final int abs2 = Math.abs(n4 - n2);
        // Offsets run -2 to 1; they shift y for lines that are mostly horizontal and x otherwise,
        // so the four copies stack side by side.
        for (int i = -2; i < 2; ++i) {
            if (abs > abs2) {
                drawAntialiasedLine(graphics, n, n2 + i, n3, n4 + i, n5, 191, 191);
            } else {
                drawAntialiasedLine(graphics, n + i, n2, n3 + i, n4, n5, 191, 191);
            }
        }
    }

    // Steps along the major axis in 16.16 fixed point; stops after 24 visible points.
    private static void drawAntialiasedLine(final Graphics graphics, int x1, int y1, int x2, int y2, final int color, int alpha1, int alpha2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipRight = clipX + graphics.getClipWidth();
        final int clipBottom = clipY + graphics.getClipHeight();
        final int[] pixels = Animation.pixels;
        if (Math.abs(dx) > Math.abs(dy)) {
            // The endpoints and their alphas are swapped so the loop always runs with increasing
            // x; the end point x2 itself is not plotted.
            if (x2 < x1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alpha1;
                alpha1 = alpha2;
                alpha2 = swap;
            }
            final int width = x2 - x1;
            final int height = y2 - y1;
            int slope = 0;
            if (width != 0) {
                // 16.16 slope. From (0,0) to (10,5) it gives 5 << 16 / 10 = 32768, half a row per
                // column; y starts one step in.
                slope = (height << 16) / width;
            }
            int y = (y1 << 16) + slope;
            int alphaStep = 0;
            if (width != 0) {
                alphaStep = (alpha2 - alpha1 << 16) / width;
            }
            int alpha = alpha1 << 16;
            int drawn = 0;
            for (int x = x1; x < x2; ++x) {
                final int row;
                // Only points within the clip, whose right and bottom edges are inclusive, are
                // drawn and counted toward the limit of 24.
                if ((row = y >> 16) >= clipY && clipBottom >= row && x >= clipX && clipRight >= x) {
                    final int fraction = y & 0xFFFF;
                    // The fractional part splits coverage between two neighbouring pixels; the top
                    // byte of weight times alpha becomes the alpha over the color.
                    pixels[0] = ((65536 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                    pixels[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                    ++drawn;
                    setHighlightColor(255, 204, 0);
                    fillRect(x, row, 2, 1);
                    if (drawn == 24) {
                        return;
                    }
                }
                y += slope;
                alpha += alphaStep;
            }
        } else {
            if (y2 < y1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alpha1;
                alpha1 = alpha2;
                alpha2 = swap;
            }
            final int width = x2 - x1;
            final int height = y2 - y1;
            int slope = 0;
            // In this branch, height is 0 only when both endpoints are the same point; the guard
            // then avoids dividing by zero.
            if (height != 0) {
                slope = (width << 16) / height;
            }
            int x = (x1 << 16) + slope;
            int alphaStep = 0;
            if (height != 0) {
                alphaStep = (alpha2 - alpha1 << 16) / height;
            }
            int alpha = alpha1 << 16;
            int drawn = 0;
            for (int y = y1; y < y2; ++y) {
                final int column = x >> 16;
                if (y >= clipY && clipBottom >= y && column >= clipX && clipRight >= column) {
                    final int fraction = x & 0xFFFF;
                    pixels[0] = ((65536 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                    pixels[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                    ++drawn;
                    setHighlightColor(255, 204, 0);
                    fillRect(column, y, 1, 1);
                    if (drawn == 24) {
                        return;
                    }
                }
                x += slope;
                alpha += alphaStep;
            }
        }
    }

    private static void collectAmbientObjects() {
        for (int i = 0; i < activeCount; ++i) {
            final Unit unit = activeObjects[i];
            // Type 27 units are collected while alive and not hidden. Type 4 units are collected
            // when their first action maps to 18 and their state is 12.
            final boolean marked = unit.type == 27 && unit.isAlive() && !Unit.isHidden(unit);
            if (marked || unit.type == 4 && actionKeysC[unit.actionIds[0]] == 18 && unit.getState() == 12) {
                boolean found = false;
                // A linear scan keeps each unit in the list at most once across repeated calls. No
                // capacity check is made, so the array must fit every match.
                for (int j = 0; j < ambientCount; ++j) {
                    if (unit == ambientObjects[j]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ambientObjects[ambientCount++] = unit;
                }
            }
        }
    }

    private static void resetAmbientObjects() {
        // Clears the first 30 slots and also resets the overlay bounds and mode.
        for (int i = 0; i < 30; ++i) {
            ambientObjects[i] = null;
        }
        ambientCount = 0;
        resetRect(boundsRect);
        overlayMode = 0;
    }

    public static void openMap() {
        overlayMode = 1;
        final int[] rect = boundsRect;
        // The overlay bounds are blockedArea widened by fixed margins on each side, the same
        // amount on the left and right and on the top and bottom.
        rect[0] = blockedArea[0] - 22528;
        rect[1] = blockedArea[1] - 28160;
        rect[2] = blockedArea[2] + 22528;
        rect[3] = blockedArea[3] + 28160;
        final Animation markerAnimation = sprites[47];
        // The two panel sprites are built only once. The label limits are read from tileIndices
        // after the getFrameBounds call, so tileIndices serves as shared output space.
        if (activeUi == null) {
            (menuItemB = new SoundPlayer(sprites[0], 10, 160)).setSequence(48, -1);
            (activeUi = new SoundPlayer(markerAnimation, 10, 160)).setSequence(100, -1);
            activeUi.getAnimation().getFrameBounds(activeUi.getFrame(), 0, 0, tileIndices, 0);
            labelWidthLimit = tileIndices[2] - 1;
            labelHeightLimit = tileIndices[3] - 1;
        }
    }

    // Scales the unit's map position into the map panel; points outside are moved to the panel's edge.
    private static void drawMapMarker(final Unit unit, final Animation animation, final int frame) {
        unit.updatePosition();
        // Requires openMap to have set the label limits. For example, with a limit of 63 and posX
        // of 704, the result is 126 + 15 + 10 = 151.
        int x = 4 * unit.posX * labelWidthLimit / 1408 + 4 * labelWidthLimit / 16;
        x += 10;
        int y = 4 * unit.posY * labelHeightLimit / 1760 + 4 * labelHeightLimit / 16 + 160;
        if (!pointInRect(x, y, 10, 160, 10 + labelWidthLimit, 160 + labelHeightLimit)) {
            // A marker outside the panel is moved along the line toward the panel centre. The
            // right-hand intersection is used when the marker lies right of centre, and the
            // left-hand one otherwise.
            intersectRect(x, y, 10 + labelWidthLimit / 2, 160 + labelHeightLimit / 2, 10, 160, labelWidthLimit, labelHeightLimit);
            if (x > 10 + labelWidthLimit / 2) {
                x = intersections[1][0];
                y = intersections[1][1];
            } else {
                x = intersections[0][0];
                y = intersections[0][1];
            }
        }
        animation.drawFrame(screenGraphics, frame, 0, x, y, 0);
    }

    private static void resetWeather() {
        overlayReady = false;
        flakesReady = false;
        scriptLoaded = true;
        // Dropping the arrays and clearing bonusReady makes the next setBonusMode(true) build them
        // again.
        effectX = null;
        effectY = null;
        effectActive = null;
        bonusReady = false;
        animating2 = false;
    }

    private static void drawSnow(final Graphics graphics, final int color, final int speed) {
        moveStep++;
        scriptLoaded = true;
        if (!flakesReady) {
            // Positions and lifetimes are drawn once, then reused until flakesReady is cleared.
            for (int i = 0; i < 50; ++i) {
                flakeX[i] = random.nextInt() % 176;
                flakeY[i] = random.nextInt() % 220;
                flakeLife[i] = randomRange(5, 15);
                flakeAge[i] = 0;
            }
            flakesReady = true;
        }
        screenGraphics.setColor(color);
        for (int i = 0; i < 50; ++i) {
            // A positive speed moves flakes up the screen, and y wraps back into the range 0 to
            // 220.
            flakeY[i] -= speed;
            if (flakeY[i] < 0) {
                flakeY[i] += 220;
            } else if (flakeY[i] > 220) {
                flakeY[i] -= 220;
            }
            flakeAge[i]++;
            // Age cycles from 0 up to the flake's lifetime. The arm length is age / 5, so with a
            // life of 12, age 12 draws arms of 2 pixels.
            if (flakeAge[i] > flakeLife[i]) {
                flakeAge[i] = 0;
            }
            final int size = flakeAge[i] / 5;
            graphics.drawLine(flakeX[i] - size, flakeY[i], flakeX[i] + size, flakeY[i]);
            graphics.drawLine(flakeX[i], flakeY[i] - size, flakeX[i], flakeY[i] + size);
        }
    }

    public static void setBonusMode(final boolean enabled, final int bonusLevel) {
        // Disabling only clears the flag; the effect arrays and sprites are kept for the next
        // enable.
        animating2 = enabled;
        if (enabled) {
            GameCanvas.bonusLevel = bonusLevel;
            if (!bonusReady) {
                final short n = 10;
                effectX = new int[n];
                effectY = new int[n];
                for (int i = 0; i < n; ++i) {
                    // An x of -1 marks a slot as not yet placed; the y values stay 0.
                    // effectSprites must already have room for these 10 slots.
                    effectX[i] = -1;
                }
                effectActive = new int[n];
                for (int j = 0; j < n; ++j) {
                    effectSprites[j] = new SoundPlayer(sprites[52], effectX[j], effectY[j]);
                    effectSprites[j].setSequence(randomRange(0, 2 + 1), -1);
                }
                bonusReady = true;
            }
        }
    }
}
