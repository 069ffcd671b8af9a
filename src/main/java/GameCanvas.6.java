/*
 * Builds each game frame from shared static state and steps that state forward as it draws. It
 * sets a clip for the letterbox or blackout bands and lets Unit's draw queue and SoundPlayer panel
 * parts draw the scene in depth bands. It then paints the active units and the optional overlays
 * (bounding boxes, tile grid, smear, weather, gauge, tints, transitions, sight view, dialog text
 * and banner). Timers, fade levels, particle positions and the blackout bars all advance inside
 * renderFrame, so calling it more or less often changes every animation speed. Later steps paint
 * over earlier ones, so reordering them changes what ends up on top.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every field is shared by all instances and read or advanced by
 * renderFrame on each call. Fields such as fadeAmount, blackoutOffset, barWidth and flashTimer act
 * as per-frame counters, not fixed settings.
 */
public final class GameCanvas
extends Canvas
implements ConstantsB, Runnable, Margins {
    static boolean active;
    static Player player;
    static Unit altEntry;
    static Unit activeTileSet;
    public static Unit activeSprite;
    static Unit dragSprite;
    static boolean actionPending;
    static boolean soundOn;
    static int currentStage;
    static int[] tileIndices;
    static String statusText;
    /**
     * renderFrame draws only the first cursorX entries, and only those marked visible, so cursorX
     * serves as the used length of this array.
     */
    public static Marker[] entities;
    public static int cursorX;
    public static Actor activeDialog;
    public static int currentScreen2;
    public static int inputState;
    private static boolean isLoading;
    private static boolean flagG;
    public static boolean exitRequested;
    public static int textMode;
    private static boolean noLetterbox;
    public static boolean keyLocked;
    public static boolean musicOn;
    public static Animation[] fonts;
    public static Animation[] sprites;
    private static short[] flagBits;
    private static boolean animating;
    private static int fadeTimer;
    private static boolean fireHeld;
    public static int score;
    private static int[] ids;
    private static short[][][] layers;
    private static int[] animIndices;
    private static boolean shakeActive;
    private static int animTimer;
    private static int[] delayTimes;
    private static boolean flagR;
    private static boolean dirtyFlagB;
    private static boolean dirtyFlagC;
    private static boolean dirtyFlagD;
    private static boolean audioEnabled;
    public static int curIndex;
    private static int[] dialogProgress;
    private static String dialogText;
    public static int cameraShift;
    public static int frameCount;
    public static int cameraY2;
    public static int camLeft;
    public static int camTop;
    static boolean flagI2;
    public static final int[] actionKeysB;
    /**
     * Only the first activeCount entries of activeObjects are painted, in array order, each frame.
     */
    public static int activeCount;
    public static Unit[] activeObjects;
    static boolean finished;
    public static boolean entitiesDirty;
    private static boolean cheatActive;
    public static boolean cheatMode;
    private static boolean adReady;
    /**
     * Height of the black bars at the top and bottom during a transition; it is recomputed while
     * fadeMode2 is nonzero and also narrows the clip at the start of the next frame.
     */
    private static int transitionBand;
    private static int fadeAmount;
    private static int fadeMode2;
    private static int transitionStart;
    private static int fadeLimit;
    /**
     * flashPhase falls by 10 each flashed frame and wraps to 60 on reaching zero; flashTimer
     * counts the frames the red border has left.
     */
    private static int flashPhase;
    private static int flashTimer;
    public static int cameraOffset;
    public static byte[][][] mapData;
    public static Combatant cameraTarget;
    private static int beatLimit;
    private static boolean canSave;
    private static boolean canLoad;
    private static int beatIndex;
    public static int mask;
    private static int[] rhythmPattern;
    private static boolean introShown2;
    /**
     * Ten effect slots; a slot is drawn only while its effectActive entry is nonzero, at effectX
     * and effectY converted with unfixX and unfixY.
     */
    private static SoundPlayer[] effectSprites;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectActive;
    private static boolean weatherEnabled;
    public static boolean forceSnow;
    private static final int[] bounceTable;
    private static boolean scriptLoaded;
    private static int moveTimer;
    private static int moveStep;
    private static int moveCount;
    /**
     * Shared by snow (120 flakes) and rain (100 drops), so each array needs at least 120 entries;
     * for rain flakeLife holds a colour, for snow it holds a horizontal drift.
     */
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeLife;
    private static byte[] flakeAge;
    /**
     * windDir steps one unit toward zero every 3 frames, then holds at zero for windTimer frames
     * before a new random value is picked.
     */
    private static int windDir;
    private static int windTimer;
    private static boolean flakesReady;
    private static boolean overlayReady;
    private static final int[] wobbleTable;
    static boolean bannerActive;
    static int bannerTimer;
    static boolean hudPanelVisible;
    static Unit activeItem;
    private static SoundPlayer activeUi;
    private static SoundPlayer menuItemB;
    private static Unit[] ambientObjects;
    private static int ambientCount;
    static int overlayMode;
    static boolean panelsVisible;
    /**
     * blackoutOffset grows by blackoutStep each frame while it is nonnegative and is capped at
     * blackoutMax; barWidth shrinks by barStep each frame.
     */
    private static int blackoutMax;
    private static int blackoutOffset;
    private static int blackoutStep;
    private static int barWidth;
    private static int barStep;
    static boolean dimOverlay;
    static boolean buttonHintsEnabled;
    static boolean ackReceived;
    static int hintMask;
    /**
     * fadeMode 1 darkens the screen in steps of 51 up to solid black; mode 2 lightens it by 51 per
     * frame and clears itself at zero.
     */
    public static int fadeMode;
    public static int fadeLevel;
    private static short[] fillBuffer;
    private static byte[] byteTableB2;
    /**
     * indexTableB supplies the sight mask, whose bits 16 to 23 become each pixel's alpha;
     * indexTableC is a scratch buffer that is reused and only reallocated when it is too small.
     */
    private static int[] indexTableA;
    private static int[] indexTableB;
    /**
     * imgWidth by imgHeight is the size of the sight mask on screen; scaledWidth by scaledHeight
     * is the background region that gets stretched to fit it.
     */
    private static int imgWidth;
    private static int imgHeight;
    private static int[] indexTableC;
    private static int scaledWidth;
    private static int scaledHeight;
    /**
     * colorValue gives the RGB of the full-screen tint and fadeAlpha is shifted into its top byte
     * as the alpha.
     */
    private static int colorValue;
    public static int fadeAlpha;
    public static Graphics screenGraphics;
    private static Graphics offscreen;
    static int frameCounter;
    private static Random random2;
    private static int animX;
    /**
     * cameraState[0][0] picks the smear direction (0 down, 1 up), and cameraState[0][2] shifted
     * right by 10 is the blend weight out of 128.
     */
    private static int[][] cameraState;
    private static Image backgroundImage2;
    private static int animTick;
    /**
     * boundRight and boundBottom are used as the width and height of the smear area, not as edge
     * coordinates.
     */
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;

    /** Renders one frame of the game screen. */
    private void renderFrame() {
        // A fade transition takes priority over the blackout bars, and noLetterbox turns both off.
        // For example, blackoutOffset 20 clips to y 20 with height 180.
        if (fadeAmount > 0 && !noLetterbox) {
            setClipRect(0, transitionBand, 176, 220 - 2 * transitionBand);
        } else if (blackoutOffset > 0 && !noLetterbox) {
            setClipRect(0, blackoutOffset, 176, 220 - 2 * blackoutOffset);
        } else {
            setClipRect(0, 0, 176, 220);
        }
        // The returned change flag is passed to every drawQueue call below and also selects the
        // sound cues.
        boolean queueChanged = Unit.processQueue();
        if (queueChanged) {
            if (actionPending) {
                SoundPlayer.setCue(1);
                if (hasLevelFlag(2)) {
                    SoundPlayer.setCue(3);
                }
            } else {
                SoundPlayer.setCue(0);
                SoundPlayer.setCue(3);
                SoundPlayer.setCue(2);
            }
        }
        // In the action phase the whole screen is cleared first, then the clip is limited to
        // Player.tileOffsets converted to screen space. The width and height are the differences
        // of the converted corners.
        if (actionPending) {
            screenGraphics.setColor(0);
            fillRect(0, 0, 176, 220);
            int left = unfixX(Player.tileOffsets[0]);
            int top = unfixY(Player.tileOffsets[1]);
            setClipRect(left, top, unfixX(Player.tileOffsets[2]) - left, unfixY(Player.tileOffsets[3]) - top);
        }
        SoundPlayer.drawPanelPart(null, 0);
        if (actionPending) {
            SoundPlayer.drawPanelPart(null, 1);
        }
        // The queue is sorted once before being drawn in depth bands -10 to 0, 0 to 70 and 70 to
        // 100, with panel parts drawn in between so each panel sits between two bands.
        Unit.sortQueue();
        Unit.drawQueue(-10, 0, 0, queueChanged);
        if (hasLevelFlag(2)) {
            SoundPlayer.drawPanelPart(null, 3);
        } else if (!actionPending) {
            SoundPlayer.drawPanelPart(null, 3);
        }
        Unit.drawQueue(0, 70, 0, queueChanged);
        if (actionPending) {
            SoundPlayer.drawPanelPart(screenGraphics, 1);
        }
        if (!actionPending) {
            SoundPlayer.drawPanelPart(null, 2);
        }
        // The top depth band, the trail reset and the last panel pass happen only outside the
        // action phase.
        if (!actionPending) {
            Unit.drawQueue(70, 100, 0, queueChanged);
            Unit.resetTrail();
            SoundPlayer.drawPanelPart(screenGraphics, 2);
        }
        // The clip is reset after the background, and the action-phase window is set again, so
        // units are clipped the same way the background was.
        setClipRect(0, 0, 176, 220);
        if (actionPending) {
            int left = unfixX(Player.tileOffsets[0]);
            int top = unfixY(Player.tileOffsets[1]);
            setClipRect(left, top, unfixX(Player.tileOffsets[2]) - left, unfixY(Player.tileOffsets[3]) - top);
        }
        // A unit with flag 65536 is painted once more this frame and turned into flag 128, so from
        // the next frame on it is skipped entirely.
        for (int i = 0; i < activeCount; ++i) {
            Unit unit;
            if ((unit = activeObjects[i]).hasFlag(128)) continue;
            if (unit.hasFlag(65536)) {
                unit.clearFlags(65536);
                unit.setFlags(128);
            }
            // A unit is painted if its kind is 0; or if it is kind 8 or an unfinished kind 27
            // while player.actionPhase() is true; or if having flag 1024 matches actionPending. So
            // flag-1024 units show only in the action phase and all others only outside it.
            if (!(unit.kind == 0 || (unit.kind == 27 && !Unit.isFinished(unit) || unit.kind == 8) && player.actionPhase()
                    || (!actionPending || unit.hasFlag(1024)) && (actionPending || !unit.hasFlag(1024)))) continue;
            unit.paint(screenGraphics);
            // Everything from here to the end of the loop body runs only in cheatMode.
            if (!cheatMode) continue;
            // debug overlay: team, position and collision boxes
            unit.updateBounds(3);
            // The team number is drawn in a white box just above the top-left corner of the bounds
            // filled by updateBounds(3).
            int labelX = unfixX(unit.bounds[0]);
            int labelY = unfixY(unit.bounds[1]);
            screenGraphics.setColor(-1);
            fillRect(labelX, labelY - 10, 20, 10);
            screenGraphics.setColor(0);
            drawText(Integer.toString(unit.team), labelX, labelY, 36);
            drawBounds(unit.bounds, 255);
            // For the player and its ride target, the position is shown with the low 8 bits
            // dropped; posX 5120, for example, shows as 20.
            if (unit == player || unit == player.rideTarget) {
                screenGraphics.setColor(-1);
                int boxX = unfixX(unit.bounds[0]);
                int boxY = unfixY(unit.bounds[1]);
                fillRect(boxX, boxY, 30, 20);
                screenGraphics.setColor(0);
                drawText(Integer.toString(unit.posX >> 8), boxX, boxY, 20);
                drawText(Integer.toString(unit.posY >> 8), boxX, boxY + 10, 20);
            }
            // Each updateBounds mode fills a different box, drawn in its own colour: bounds2 in
            // green, then hitBox in red.
            unit.updateBounds(1);
            drawBounds(unit.bounds2, 65280);
            unit.updateBounds(0);
            drawBounds(unit.hitBox, 0xFF0000);
            screenGraphics.setColor(0xFF0000);
            drawRect(unit.screenX, unit.screenY, 1, 1);
            if (unit.kind == 0) {
                // In states 12 and 13, two 100-unit lines mark the player's sweep from sweepStart
                // to sweepEnd, passed through fromFixed.
                if (unit.state == 12 || unit.state == 13) {
                    screenGraphics.setColor(0xFF0000);
                    int originX = unfixX(unit.posX);
                    int originY = unfixY(unit.posY);
                    drawLine(originX, originY, originX + fromFixed(100 * cosine(player.sweepStart)), originY + fromFixed(100 * sine(player.sweepStart)));
                    drawLine(originX, originY, originX + fromFixed(100 * cosine(player.sweepEnd)), originY + fromFixed(100 * sine(player.sweepEnd)));
                }
                if (((Player)unit).isCursorActive()) {
                    screenGraphics.setColor(0xFF0000);
                    int originX = unfixX(unit.posX);
                    int originY = unfixY(unit.posY);
                    // The aim cone spans half of ConstantsK.timerStep on each side of aimAngle,
                    // with 240-unit lines.
                    int fromAngle = player.aimAngle - ConstantsK.timerStep / 2;
                    int toAngle = player.aimAngle + ConstantsK.timerStep / 2;
                    drawLine(originX, originY, originX + fromFixed(240 * cosine(fromAngle)), originY + fromFixed(240 * sine(fromAngle)));
                    drawLine(originX, originY, originX + fromFixed(240 * cosine(toAngle)), originY + fromFixed(240 * sine(toAngle)));
                }
            } else if (unit.kind == 12) {
                // Units of kind 12 get a circle of diameter 150 centred on their position.
                int originX = unfixX(unit.posX);
                int originY = unfixY(unit.posY);
                screenGraphics.setColor(0xFF0000);
                drawArc(screenGraphics, originX - 75, originY - 75, 150, 150, 0, 360);
            }
        }
        // The tile set is painted after the units, over them, unless it carries flag 16.
        if (!activeTileSet.hasFlag(16)) {
            activeTileSet.paint(screenGraphics);
        }
        if (actionPending) {
            setClipRect(0, 0, 176, 220);
        }
        // The companion bar shows only while stats[10] is positive and the animation frame differs
        // from stats[2]. The green part is 18 * stats[10] / 2000 pixels wide, so 1000 gives 9
        // pixels and 2000 gives the full width.
        if (player.companion != null && player.companion.stats[10] > 0 && player.companion.animator.getFrame() != player.companion.stats[2]) {
            int barX = unfixX(player.companion.anchor.x);
            int barY = unfixY(player.companion.anchor.y);
            screenGraphics.setColor(0);
            fillRect(barX - 10, barY + 10, 20, 6);
            screenGraphics.setColor(0xFF0000);
            fillRect(barX - 9, barY + 11, 18, 4);
            screenGraphics.setColor(65280);
            fillRect(barX - 9, barY + 11, 18 * player.companion.stats[10] / 2000, 4);
        }
        if (adReady) {
            // debug grid of the tile map
            int firstCol = camLeft / 15;
            int firstRow = camTop / 15;
            int lastCol = (camLeft + 176) / 15;
            int lastRow = (camTop + 220) / 15;
            int cellX = firstCol * 15 - camLeft;
            for (int col = firstCol; col <= lastCol; col++) {
                int cellY = firstRow * 15 - camTop;
                for (int row = firstRow; row <= lastRow; row++) {
                    int tile;
                    if ((tile = tileAt((cellX + camLeft) / 15, (cellY + camTop) / 15)) > 0) {
                        if (tile < delayTimes.length) {
                            screenGraphics.setColor(delayTimes[tile]);
                        }
                        drawRect(cellX, cellY, 15, 15);
                    }
                    cellY += 15;
                }
                cellX += 15;
            }
        }
        // Weather, HUD, tints, transitions and dialog are drawn only when cheatActive is off and
        // currentScreen2 is 17.
        if (!cheatActive && currentScreen2 == 17) {
            if (player != null && player.overlayEffect != null && player.overlayEffect.getAnimation() == sprites[0]) {
                player.overlayEffect.paint();
            }
            if (canSave) {
                Graphics blurGraphics = screenGraphics;
                // The smear runs only on frames where animX is odd, and is skipped if no pixel
                // buffer is available.
                if ((animX & 1) != 0) {
                    int[] pixels = Animation.getPixelBuffer((int[]) null);
                    if (pixels != null) {
                        // smears the area row by row toward the previously blended pixel
                        int areaX = boundLeft;
                        int areaY = boundTop;
                        int areaWidth = boundRight;
                        int areaHeight = boundBottom;
                        int direction = cameraState[0][0];
                        int blend = cameraState[0][2] >> 10;
                        // rowsPerPass is how many whole rows fit in the buffer; each pass reads
                        // one row fewer. A 1760-entry buffer with width 176 gives 10, so passes of
                        // 9 rows.
                        int rowsPerPass = pixels.length / areaWidth;
                        boolean lastPass = false;
                        int carry = 0;
                        if (direction == 0) {
                            int offset = 0;
                            int rows = rowsPerPass - 1;
                            while (!lastPass) {
                                // The final pass takes whatever rows remain. With height 20 and
                                // 9-row passes, the offsets are 0, 9 and 18, and the last pass
                                // reads 2 rows.
                                if (areaHeight - offset < rowsPerPass) {
                                    lastPass = true;
                                    rows = areaHeight - offset;
                                }
                                readScreen(pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows);
                                // carry is seeded from the first pixel only on the first pass;
                                // afterwards it keeps the last blended colour, so the smear
                                // continues across pass boundaries.
                                if (offset == 0) {
                                    carry = pixels[0];
                                }
                                int count = areaWidth * rows;
                                int redBlue = carry & 0xff00ff;
                                int green = carry & 0xff00;
                                for (int p = 0; p < count; p++) {
                                    int pixel;
                                    int pixelRedBlue = (pixel = pixels[p]) & 0xff00ff;
                                    int pixelGreen = pixel & 0xff00;
                                    // Red with blue and green alone are blended as separate masked
                                    // groups so products don't spill between channels. Each result
                                    // is pixel + (previous - pixel) * blend / 128; blend 64, for
                                    // example, lands halfway.
                                    redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * blend >> 7) & 0xff00ff;
                                    green = pixelGreen + ((green - pixelGreen) * blend >> 7) & 0xff00;
                                    pixels[p] = 0xff000000 | redBlue | green;
                                }
                                carry = redBlue | green;
                                drawPixels(blurGraphics, pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows, false);
                                offset += rows;
                            }
                        } else if (direction == 1) {
                            // The upward smear starts with the bottom block and walks the pixels
                            // in reverse. A negative offset triggers the last pass with fewer
                            // rows. With height 20 and 9-row passes, the offsets go 11, 2, then
                            // -7, giving a final 2 rows at offset 0.
                            int offset = areaHeight - (rowsPerPass - 1);
                            int rows = rowsPerPass - 1;
                            while (!lastPass) {
                                if (offset < 0) {
                                    rows = rowsPerPass - 1 + offset;
                                    offset = 0;
                                    lastPass = true;
                                }
                                readScreen(pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows);
                                // Only the first upward pass seeds carry from its last pixel.
                                if (offset == areaHeight - (rowsPerPass - 1)) {
                                    carry = pixels[areaWidth * rows - 1];
                                }
                                int count = areaWidth * rows;
                                int redBlue = carry & 0xff00ff;
                                int green = carry & 0xff00;
                                for (int p = count - 1; p >= 0; p--) {
                                    int pixel;
                                    int pixelRedBlue = (pixel = pixels[p]) & 0xff00ff;
                                    int pixelGreen = pixel & 0xff00;
                                    redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * blend >> 7) & 0xff00ff;
                                    green = pixelGreen + ((green - pixelGreen) * blend >> 7) & 0xff00;
                                    pixels[p] = 0xff000000 | redBlue | green;
                                }
                                carry = redBlue | green;
                                drawPixels(blurGraphics, pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows, false);
                                offset -= rows;
                            }
                        }
                    }
                }
            }
            // With canLoad, beatIndex walks rhythmPattern and the transition ends once the pattern
            // is used up. With canSave alone, it ends after beatLimit frames.
            if (canLoad) {
                if (++beatIndex >= rhythmPattern.length) {
                    resetRhythm();
                    endTransition();
                } else {
                    int beat = rhythmPattern[beatIndex] & mask;
                }
            } else if (canSave && ++beatIndex >= beatLimit) {
                endTransition();
            }
            // Weather keeps running while moveCount is nonzero even when weatherEnabled is off,
            // which lets the rain thin out gradually.
            if (weatherEnabled || moveCount > 0) {
                if (hasLevelFlag(32) && !actionPending || forceSnow) {
                    // snow
                    moveStep++;
                    // Flakes are scattered once in world coordinates around the camera. Because
                    // nextInt() % 100 can be negative, the first positions may fall outside the
                    // view until they wrap.
                    if (!flakesReady) {
                        for (int flake = 0; flake < 120; flake++) {
                            flakeX[flake] = random2.nextInt() % 100 * 176 / 100 + camLeft;
                            flakeY[flake] = random2.nextInt() % 100 * 220 / 100 + camTop;
                            flakeLife[flake] = random2.nextInt() % 5 - 5;
                            flakeAge[flake] = (byte) (random2.nextInt() % 2);
                        }
                        flakesReady = true;
                    }
                    moveCount = 120;
                    screenGraphics.setColor(-1);
                    // A negative nextInt() % 30 makes the calm period anywhere from 51 to 109
                    // frames. When it ends, randomRange(-3, 3) picks the next wind.
                    if (windTimer > 1) {
                        windTimer--;
                    } else if (windDir != 0) {
                        windDir -= windDir > 0 ? 1 : -1;
                        windTimer = 3;
                        if (windDir == 0) {
                            windTimer = 80 + random2.nextInt() % 30;
                        }
                    } else {
                        windTimer = 80 + random2.nextInt() % 30;
                        windDir = randomRange(-3, 3);
                    }
                    // Each flake moves by its drift plus the wind and falls 1 pixel, or 2 when
                    // flakeAge is 0. It then wraps into the view relative to the camera: with
                    // camLeft 100, x 280 becomes (280 + 176 - 100) % 176 + 100 = 104.
                    for (int flake = 0; flake < moveCount; flake++) {
                        flakeX[flake] += flakeLife[flake] + windDir;
                        flakeY[flake]++;
                        if (flakeAge[flake] == 0) {
                            flakeY[flake]++;
                        }
                        flakeX[flake] = (flakeX[flake] + 176 - camLeft) % 176 + camLeft;
                        flakeY[flake] = (flakeY[flake] + 220 - camTop) % 220 + camTop;
                        // Flakes with nonzero flakeAge are drawn as single points; the others are
                        // drawn as a small rectangle outline.
                        if (flakeAge[flake] != 0) {
                            drawLine(flakeX[flake] - camLeft, flakeY[flake] - camTop, flakeX[flake] - camLeft, flakeY[flake] - camTop);
                        } else {
                            drawRect(flakeX[flake] - camLeft, flakeY[flake] - camTop, 1, 1);
                        }
                    }
                } else if (hasLevelFlag(64)) {
                    // rain, switching on and off at intervals
                    if (++moveStep >= moveTimer) {
                        moveStep = 0;
                        moveTimer = bounceTable[randomRange(0, 3)];
                        scriptLoaded = !scriptLoaded;
                    }
                    if (!overlayReady) {
                        // Drops start at raw random coordinates that are wrapped into view on
                        // their first move, and take their colours from wobbleTable.
                        for (int drop = 0; drop < 100; drop++) {
                            flakeX[drop] = random2.nextInt();
                            flakeY[drop] = random2.nextInt();
                            flakeLife[drop] = wobbleTable[randomRange(0, wobbleTable.length)];
                        }
                        overlayReady = true;
                    }
                    if (scriptLoaded) {
                        if (++moveCount >= 100) {
                            moveCount = 100;
                        }
                    } else if (--moveCount <= 0) {
                        moveCount = 0;
                    }
                    // Each drop moves 6 left and 12 down per frame, wraps in view, and is drawn as
                    // a short slanted streak.
                    for (int drop = 0; drop < moveCount; drop++) {
                        flakeX[drop] -= 6;
                        flakeY[drop] += 12;
                        flakeX[drop] = (flakeX[drop] - camLeft + 176) % 176 + camLeft;
                        flakeY[drop] = (flakeY[drop] - camTop + 220) % 220 + camTop;
                        screenGraphics.setColor(flakeLife[drop]);
                        drawLine(flakeX[drop] - camLeft, flakeY[drop] - camTop, flakeX[drop] - camLeft - 2, flakeY[drop] - camTop + 5);
                    }
                }
            }
            // Effects are hidden while the player is hidden or in the action phase.
            if (effectX != null && !player.isHidden() && !player.actionPhase()) {
                for (int effect = 0; effect < 10; effect++) {
                    if (effectActive[effect] != 0) {
                        effectSprites[effect].setPosition(unfixX(effectX[effect]), unfixY(effectY[effect]));
                        effectSprites[effect].advance();
                        effectSprites[effect].paint();
                    }
                }
            }
            if (player.isScoping()) {
                Graphics hudGraphics = screenGraphics;
                loadLayout(28);
                drawLayoutPart(28, 0, 0, 0);
                // The scope's translucent strip and text 215 are left out when the game is
                // finished, a dialog is blocking, cameraShift is 7 or inputState is 12.
                if (!finished && (activeDialog == null || activeDialog != null && !activeDialog.isBlocking()) && cameraShift != 7 && inputState != 12) {
                    setArgbColor(2130706432);
                    fillArgbRect(hudGraphics, 20, 265, 200, 25);
                    drawLayoutPart(28, 2, 0, 0);
                    drawLayoutText(getText(215), 28, 3);
                }
                Unit.paintLabels(screenGraphics);
            } else if (blackoutOffset <= 0 && fadeMode2 == 0 && activeDialog == null && player.state != 68 && (!isMenuOpen() || inputState != 12)) {
                Animation gauge = sprites[animIndices[layoutValue(14, 0, 5)]];
                drawLayoutPart(14, 0, 0, 0);
                int gaugeHeight = gauge.getHeight(189);
                int gaugeTop = gauge.getTop(189);
                int current = player.stats[2];
                int maximum = player.stats[1];
                short baseY = layoutValue(14, 0, 3);
                // When stats[3] is positive, part 1 is drawn in the lower share with flag 0x4000
                // cleared. The flag is then set again and part 2 is clipped to the upper
                // remainder.
                if (player.stats[3] > 0) {
                    gauge.flags &= ~0x4000;
                    int extra = player.stats[3];
                    int extraMax = player.stats[4];
                    setClipRect(0, baseY + gaugeTop + gaugeHeight - gaugeHeight * extra / extraMax, 176, gaugeHeight);
                    drawLayoutPart(14, 1, 0, 0);
                    setClipRect(0, 0, 176, 220);
                    gauge.flags |= 0x4000;
                    setClipRect(0, baseY + gaugeTop, 176, gaugeHeight - gaugeHeight * extra / extraMax);
                } else {
                    // The gauge fills by clipping: the clip top moves down as the value drops.
                    // With height 40, current 30 and maximum 120, filled is 10 and the clip starts
                    // 30 pixels down. A positive value always shows at least 1 pixel.
                    int filled = gaugeHeight * current / maximum;
                    if (current > 0 && filled == 0) {
                        filled = 1;
                    }
                    setClipRect(0, baseY + gaugeTop + gaugeHeight - filled, 176, gaugeHeight);
                }
                drawLayoutPart(14, 2, 0, 0);
                setClipRect(0, 0, 176, 220);
                // Charges show only in mode 3, as icons 8 pixels apart, with part 8 placed at the
                // last icon. Zero charges draws nothing.
                int charges = 0;
                if (player.mode == 3) {
                    charges = player.stats[14];
                }
                if (charges > 0) {
                    drawLayoutPart(14, 6, 0, 0);
                    int charge;
                    for (charge = 0; charge < charges; charge++) {
                        drawLayoutPart(14, 7, charge * 8, 0);
                    }
                    drawLayoutPart(14, 8, 8 * (charge - 1), 0);
                }
                if (!player.isUnarmed() && !player.isCursorActive()) {
                    int ammo;
                    if ((ammo = player.stats[13]) < 0) {
                        ammo = 0;
                    }
                    // Ammo is split into tens and units digits added to the base frames; 47, for
                    // example, gives frames base+4 and base+7. Negative ammo shows as 0.
                    setLayoutFrame(14, 3, ammo / 10 + layoutValue(14, 3, 6));
                    setLayoutFrame(14, 4, ammo % 10 + layoutValue(14, 4, 6));
                }
                drawLayoutPart(14, 5, 0, 0);
            }
            Graphics tintGraphics = screenGraphics;
            if (fadeAlpha > 0) {
                setArgbColor(colorValue | fadeAlpha << 24);
                fillArgbRect(tintGraphics, 0, 0, 176, 220);
            }
            if (flashTimer > 0) {
                int flashColor = 0xFF0000;
                if ((flashPhase -= 10) <= 0) {
                    flashPhase = 60;
                }
                // Alpha is 255 * flashPhase / 100. The phase runs 50, 40, 30, 20, 10, then wraps
                // to 60, so the border pulses; 50 gives alpha 127.
                setArgbColor((255 * flashPhase / 100 << 24) | flashColor);
                fillArgbRect(screenGraphics, 5, 0, 166, 5);
                fillArgbRect(screenGraphics, 5, 215, 166, 5);
                fillArgbRect(screenGraphics, 0, 0, 5, 220);
                fillArgbRect(screenGraphics, 171, 0, 5, 220);
                flashTimer--;
            }
            // A negative blackoutOffset freezes the bars; otherwise they grow each frame until
            // blackoutMax.
            if (blackoutOffset >= 0) {
                blackoutOffset += blackoutStep;
            }
            if (blackoutOffset > 0) {
                if (blackoutOffset >= blackoutMax) {
                    blackoutOffset = blackoutMax;
                }
                screenGraphics.setColor(0);
                fillRect(0, 0, 176, blackoutOffset);
                fillRect(0, 220 - blackoutOffset, 176, blackoutOffset);
            }
            // The side bars narrow by barStep every frame and are drawn only while width remains.
            if ((barWidth -= barStep) > 0) {
                screenGraphics.setColor(0);
                fillRect(0, 0, barWidth, 220);
                fillRect(176 - barWidth, 0, barWidth, 220);
            }
            if (hudPanelVisible) {
                loadLayout(29);
                drawLayoutPart(29, 0, 0, 0);
                drawLayoutPart(29, 1, 0, 0);
                drawLayoutPart(29, 2, 0, 0);
                drawLayoutPart(29, 3, 0, 0);
                drawLayoutPart(29, 4, 0, 0);
                if (activeItem != null) {
                    activeItem.paintHighlight();
                }
                // Hints show only in state 68 with hints enabled, no acknowledgement and no
                // dialog. Each bit set in hintMask (1, 0x10, 0x40, 4) hides parts 5, 6, 7 and 8 in
                // that order.
                if (player.state == 68 && buttonHintsEnabled && !ackReceived && activeDialog == null) {
                    if ((hintMask & 1) == 0) {
                        drawLayoutPart(29, 5, 0, 0);
                    }
                    if ((hintMask & 0x10) == 0) {
                        drawLayoutPart(29, 6, 0, 0);
                    }
                    if ((hintMask & 0x40) == 0) {
                        drawLayoutPart(29, 7, 0, 0);
                    }
                    if ((hintMask & 4) == 0) {
                        drawLayoutPart(29, 8, 0, 0);
                    }
                }
            }
            if (overlayMode != 0) {
                Animation markerSprite = sprites[47];
                activeUi.setOffset(cameraOffset);
                activeUi.setPosition(10, 160);
                activeUi.paint();
                // When panelsVisible is set, the second panel is drawn instead of the markers.
                // Otherwise markers go on the item (mode 1) or the player (mode 2), plus ambient
                // units of kinds 27 and 4, each with its own frame.
                if (panelsVisible) {
                    menuItemB.setOffset(cameraOffset);
                    menuItemB.setPosition(10, 160);
                    menuItemB.paint();
                } else {
                    if (overlayMode == 1) {
                        drawMarker(activeItem, markerSprite, 102);
                    } else if (overlayMode == 2) {
                        drawMarker(player, markerSprite, 102);
                    }
                    for (int m = 0; m < ambientCount; m++) {
                        Unit other;
                        if ((other = ambientObjects[m]).kind == 27) {
                            drawMarker(other, markerSprite, 101);
                        } else if (other.kind == 4) {
                            drawMarker(other, markerSprite, 103);
                        }
                    }
                }
                setClipRect(0, 0, 176, 220);
            }
            Player.renderOverlays();
            if (fadeMode2 != 0) {
                screenGraphics.setColor(0);
                // The band shrinks from 110 toward transitionStart as fadeAmount falls. With
                // transitionStart 0, fadeLimit 10 and fadeAmount 5, the band is 110 - 110 * 5 / 10
                // = 55.
                transitionBand = 110 - (110 - transitionStart) * (fadeLimit - fadeAmount) / fadeLimit;
                fillRect(0, 0, 176, transitionBand);
                fillRect(0, 220 - transitionBand, 176, transitionBand);
            }
            if (dimOverlay) {
                setArgbColor(-1090515650);
                fillArgbRect(screenGraphics, 0, 0, 176, 220);
            }
            if (activeDialog != null) {
                activeDialog.render();
            }
        }
        if (player.isSighting()) {
            // sight view: the background around the centre is scaled into the sight mask and drawn with its alpha
            offscreen.setColor(0);
            fillRectOn(offscreen, 0, 0, 176, 220);
            Graphics target = offscreen;
            Image image = backgroundImage2;
            // The source region is centred on the screen centre (88, 110) and clamped so it stays
            // inside the background image.
            int sourceX = 88 - (scaledWidth >> 1);
            int sourceY = 110 - (scaledHeight >> 1);
            int maskSize = imgWidth * imgHeight;
            // The sight view is drawn only when the mask has at least imgWidth * imgHeight
            // entries.
            if (indexTableB != null && indexTableB.length >= maskSize) {
                int[] imageBounds = new int[4];
                int[] regionBounds = new int[4];
                imageBounds[0] = 0;
                imageBounds[1] = 0;
                imageBounds[2] = image.getWidth();
                imageBounds[3] = image.getHeight();
                int regionX = clamp(sourceX, imageBounds[0], imageBounds[2] - scaledWidth);
                int regionY = clamp(sourceY, imageBounds[1], imageBounds[3] - scaledHeight);
                regionBounds[0] = regionX;
                regionBounds[1] = regionY;
                regionBounds[2] = regionX + scaledWidth;
                regionBounds[3] = regionY + scaledHeight;
                int regionSize = scaledWidth * scaledHeight;
                try {
                    int[] source = new int[regionSize];
                    image.getRGB(source, 0, scaledWidth, regionX, regionY, scaledWidth, scaledHeight);
                    if (indexTableC == null || indexTableC.length < maskSize) {
                        indexTableC = new int[maskSize];
                    }
                    int[] scaled = indexTableC;
                    int srcWidth = scaledWidth;
                    int srcHeight = scaledHeight;
                    int dstWidth = imgWidth;
                    int dstHeight = imgHeight;
                    // Nearest-neighbour scaling, filled backwards row by row. Stretching a 40-wide
                    // source to 80, for example, uses each source pixel twice.
                    for (int y = dstHeight - 1; y >= 0; y--) {
                        int rowStart = y * srcHeight / dstHeight * srcWidth;
                        int out = (y + 1) * dstWidth - 1;
                        for (int x = dstWidth - 1; x >= 0; x--) {
                            scaled[out--] = source[rowStart + x * srcWidth / dstWidth];
                        }
                    }
                    int index = 0;
                    for (int row = 0; row < imgHeight; row++) {
                        for (int col = 0; col < imgWidth; col++) {
                            // Each pixel keeps its RGB and takes alpha from bits 16 to 23 of the
                            // mask entry, so drawRGB with alpha processing cuts the view to the
                            // mask's shape.
                            indexTableC[index] = indexTableC[index] & 0xffffff | (indexTableB[index] & 0xff0000) << 8;
                            index++;
                        }
                    }
                    int drawX = 88 - (imgWidth >> 1);
                    int drawY = 110 - (imgHeight >> 1);
                    target.drawRGB(indexTableC, 0, imgWidth, drawX, drawY, imgWidth, imgHeight, true);
                } catch (Exception ex) {
                    new StringBuffer().append("PaintSightArea Exception : ").append(ex.toString());
                }
            }
            selectLayer(4);
            // screenGraphics now points at offscreen, and stays that way after this method
            // returns.
            screenGraphics = offscreen;
            if (sprites[1] != null) {
                short[] part = layers[28][4];
                int frames = sprites[animIndices[part[5]]].getFrameCount(part[7]);
                // The sight animation advances one frame every third frameCounter tick, wraps at
                // its frame count, and is written into part[6] as the frame to draw.
                if (frameCounter % 3 == 0) {
                    animTimer++;
                }
                if (animTimer >= frames) {
                    animTimer = 0;
                }
                part[6] = (short) animTimer;
                drawLayoutPart(28, 4, 0, 0);
            }
            // Outside these conditions fadeTimer is reset to 0; the texts are drawn only while it
            // stays below 32.
            if (!finished && (activeDialog == null || activeDialog != null && !activeDialog.isBlocking()) && cameraShift != 7 && fadeTimer < 32) {
                drawLayoutString(getText(217), null, 28, 7, 0, 0, false);
                drawLayoutPart(28, 5, 0, 0);
                drawLayoutString(getText(216), null, 28, 6, 0, 0, false);
            } else {
                fadeTimer = 0;
            }
        }
        paintOverlay(screenGraphics);
        Graphics textGraphics = screenGraphics;
        if (dialogText != null) {
            // reveals the text letter by letter, ending in a random capital
            dialogProgress[2]++;
            String shown;
            if (dialogProgress[2] < dialogProgress[1]) {
                shown = new StringBuffer().append(dialogText.substring(0, dialogProgress[2])).append((char) (65 + randomRange(0, 25))).toString();
            } else {
                shown = dialogText;
                dialogProgress[4] -= 3;
                if (dialogProgress[4] - 3 <= 0) {
                    dialogText = null;
                }
            }
            fonts[3].setPalette(0);
            fonts[3].drawString(textGraphics, shown, 20, 165, 20);
        }
        if (cameraTarget != null) {
            cameraTarget.render(screenGraphics);
        }
        if (fadeMode != 0) {
            Graphics fadeGraphics = screenGraphics;
            switch (fadeMode) {
                case 1:
                    // Mode 1 draws translucent black at 51, 102, 153 and 204, then from 255 on
                    // fills solid black every frame until the mode changes.
                    if ((fadeLevel += 51) < 255) {
                        setArgbColor(fadeLevel << 24);
                        fillArgbRect(fadeGraphics, 0, 0, 176, 220);
                        break;
                    }
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        screenGraphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                    }
                    break;
                case 2:
                    // Mode 2 lightens by 51 per frame and resets itself to mode 0 at level 0.
                    setArgbColor((fadeLevel -= 51) << 24);
                    fillArgbRect(fadeGraphics, 0, 0, 176, 220);
                    if (fadeLevel <= 0) {
                        fadeMode = 0;
                        fadeLevel = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // While introShown2 is set and a menu is open, the screen for inputState is opened again
        // every frame, with animTick reset first.
        if (introShown2 && isMenuOpen()) {
            animTick = 0;
            openScreen(inputState);
        }
        if (entities != null) {
            for (int m = 0; m < cursorX; m++) {
                Marker marker;
                if ((marker = entities[m]).visible) {
                    marker.render();
                }
            }
        }
        if (player.showHud) {
            player.paint(screenGraphics);
        }
        if (bannerActive) {
            Graphics bannerGraphics = screenGraphics;
            // The banner moves down 6 pixels per frame and ends once bannerTimer passes 300, 51
            // frames after starting from 0.
            sprites[23].drawFrame(bannerGraphics, 0, 0, 88, bannerTimer, 0);
            if ((bannerTimer += 6) > 300) {
                bannerActive = false;
                bannerTimer = 0;
            }
        }
    }
}
