/*
 * Runs the game's screens as a message-driven state machine: processState switches on
 * currentScreen2 and, for the message given, enters, updates, paints or leaves that screen.
 * Messages 4 and 5 are also handled by some screens, clearing or setting flagH or the Hud pause,
 * resetting cooldown or selectedIndex. Every screen works on the static fields below, so values
 * left behind by one screen (nextState, menuState, coins, cooldown, flagH, lastScreen) decide what
 * the next one does. Screens move on with setStage and usually load a layer with loadLayer on
 * entry and give it back with freeLayer on leave. The play screen 17 runs dialogs, object and
 * camera updates, row counters, an effect ramp and fades, then routes menu keys into overlays.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas whose game state lives almost entirely in static fields, so every screen handler reads
 * and writes one shared set of values; only cameraY and scrollLimitY belong to the instance.
 */
public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {

    /**
     * Chooses caption 1 (when false) or caption 0 (when true) on screen 3; set at start-up from
     * the HAS-BLOOD application property.
     */
    static boolean active;
    /**
     * Set once at start-up, true only when the HAS-CHEATS application property is exactly "1".
     */
    private static boolean cheatsOn;
    static Player player;
    static Unit altEntry;
    static Unit activeTileSet;
    public static Unit activeSprite;
    static Unit dragSprite;
    static Unit effectListB;
    static Unit effectListC;
    static boolean actionPending;
    static boolean soundOn;
    static int currentStage;
    static String statusText;
    public static Marker[] entities;
    public static Actor activeDialog;
    /**
     * Compared with 12 by screen 17 to pick its entry transition, and with 28 by screen 18 to
     * decide how that screen is left.
     */
    private static int lastScreen;
    /**
     * State id that processState switches on; an id with no case falls through to the default
     * branch and changes nothing.
     */
    public static int currentScreen2;
    private static boolean isLoading;
    private static boolean flagG;
    private static int fadeLevel2;
    /**
     * Compared with 4000 by every loading phase on screen 2 and reset to 0 at each phase change;
     * processState never advances it itself.
     */
    private static int frameTimer;
    public static boolean exitRequested;
    /**
     * Set to 10 at start-up and passed to languageCode to build the path of the string table
     * loaded in the first loading phase.
     */
    public static int textMode;
    private static boolean flagH;
    public static boolean musicOn;
    /**
     * Eleven Animation slots: slot 0 is drawn in loading phase 1, slot 1 in phase 2, slot 3 gets
     * its metrics from the /FONT archive, and other slots are picked by the seventh cell value of
     * a layer item.
     */
    public static Animation[] fonts;
    public static Animation[] sprites;
    /**
     * Text for the scrolling and paging screens 4, 15, 16 and 18; its wrapped form is kept in
     * flagBits.
     */
    private static String currentText;
    /**
     * Result of wrapText on currentText; its first entry is used as a line count, multiplied by
     * the line height on screen 18 to find where the scroll restarts.
     */
    private static short[] flagBits;
    private static boolean animating;
    /**
     * Picks scrollLimit when screen 4 is entered (0 gives 15, 1 gives 81, 2 gives 4); leaving
     * screen 4 sets it to 3, which matches no case and so keeps the last scrollLimit.
     */
    private static int menuState;
    /**
     * Where screen 4 goes once fireHeld is set; 17 puts screen 4 into its scrolling-text mode, and
     * it is cleared to -1 after use.
     */
    private static int nextState;
    /**
     * Shared counter: progress against scrollLimit on screen 4 and the vertical text offset on
     * screen 18.
     */
    private static int level;
    /**
     * Divisor of the progress-bar height on screen 4, so it must be non-zero whenever that screen
     * paints.
     */
    private static int scrollLimit;
    /**
     * Lets screen 4 react to fireHeld only once per entry.
     */
    private static boolean firstEntry;
    private static boolean fireHeld;
    public static int score;
    private static int[] cols;
    private static int[] indices;
    private static int[] ids;
    private static int[] currentList;
    private static int[] currentListFlags;
    private static int selectedIndex;
    private static boolean inGame;
    private static boolean dirty;
    private static int returnState;
    private static boolean dirty2;
    private static boolean flagP;
    /**
     * One slot per layer number, 33 in all; every slot is set to null at start-up.
     */
    private static short[][][] layers;
    private static short[][][] collisionLayers;
    private static int[] cellSpeeds;
    private static int[] animIndices;
    private static boolean shakeActive;
    private static int[] pointerBuffer;
    private static int[] hitCounts;
    private static int[] delayTimes;
    /**
     * Phase of loading screen 2: 1, 2 and 3 each draw a different picture and move on once
     * frameTimer passes 4000.
     */
    private static byte lastInput;
    /**
     * Loading progress on screen 2, stepping 1, 2, 3, 4 as each phase's resources are read, so a
     * phase's loading runs once even though its update runs every frame.
     */
    static byte gameMode;
    /**
     * Makes SoundLoader.init and load run once per loading phase; cleared at each phase change.
     */
    private static boolean loadDone;
    public static boolean levelEnded;
    /**
     * Vertical offset of the scrolling text on screen 4, held between -250 and 10 while painting.
     */
    private int cameraY;
    private static int shakeAmount;
    private static int scrollMax;
    /**
     * Moved by the scroll keys on screen 4 and held within plus or minus scrollMax << 1.
     */
    private static int scrollVelocity;
    /**
     * TopY of the font in item (1, 9), saved on entering screen 4 with nextState 17 and put back
     * after each paint and on leaving, because the update sets that font's topY to 5.
     */
    private int scrollLimitY;
    private static boolean dirtyFlagA;
    private static int playerPose;
    private static int hitTicks;
    private static boolean dirtyFlagB;
    /**
     * Countdown in frameDelta units; several screens set it to 350 on message 4, and once it is
     * below 116 the update calls sendKey(0, 0) until it reaches 0 or below.
     */
    private static int cooldown;
    private static boolean dirtyFlagC;
    /**
     * Page number 1 to 4 on screens 15 and 16, wrapping at both ends.
     */
    private static int cursorIndex;
    /**
     * Amount subtracted from level each update on screen 18: 2 by default, up to 4 or down to -4
     * with the scroll keys.
     */
    private static int speedMod;
    /**
     * Time stamp from System.currentTimeMillis taken when screen 4 starts play; screen 17 saves
     * progress once more than 1000 ms later, gated by dirtyFlagD.
     */
    private static long elapsed;
    private static boolean dirtyFlagD;
    private static boolean flagW;
    private static boolean audioEnabled;
    /**
     * Picks the strings 48 + coins and 219 + coins on screen 4; screen 19 raises it and sets it
     * back to 0 once it reaches bestScore.
     */
    public static int coins;
    /**
     * Set to 1 when loading ends; screen 28 shows its extra line only while it is 1 and introShown
     * is false.
     */
    public static int curIndex;
    private static boolean cleared;
    private static boolean introShown;
    public static int cameraShift;
    public static int frameCount;
    public static int cameraY2;
    /**
     * Left edge of the view in screen pixels; player positions use the same axis shifted left by 8
     * bits.
     */
    public static int camLeft;
    public static int camTop;
    public static int[] blockedArea;
    /**
     * Frames left for the moveDx and moveDy pair to keep flipping sign on screen 17.
     */
    private static int moveTimer2;
    private static int moveDx;
    private static int moveDy;
    static boolean allowRetry;
    public static final int[] actionKeysB;
    public static final int[] actionKeysC;
    private static boolean cheatActive;
    private static String lastSection;
    /**
     * Stepped by fadeMode2 every play update: down to 0 in modes 1 and 3, up to fadeLimit in mode
     * 2.
     */
    private static int fadeAmount;
    private static int fadeMode2;
    private static int fadeLimit;
    /**
     * Counted down each play update; triggerDelayedEvent runs on every update in which it is 0 or
     * below.
     */
    private static int delayTicks;
    public static byte[][][] mapData;
    public static Combatant cameraTarget;
    private static boolean canSave;
    private static boolean canLoad;
    private static int blinkOffset;
    private static int blinkStep;
    private static boolean introShown2;
    private static boolean blinkOn;
    /**
     * Selects the overlay update on screen 17: 1 grows boundsRect around blockedArea, 2 calls
     * updateSimpleOverlay, anything else does nothing.
     */
    static int overlayMode;
    /**
     * Four ints grown in place on screen 17: entries 0 and 1 only ever shrink (min), entries 2 and
     * 3 only ever grow (max).
     */
    private static int[] boundsRect;
    static boolean flagW4;
    static boolean ackReceived;
    /**
     * Target for coins on screen 19; it is raised to coins + 1 when reached and never above 8.
     */
    private static int bestScore;
    private static short[] fillBuffer;
    private static boolean newHighScore;
    private static byte[] byteTableB2;
    static int bufferHeight;
    /**
     * Row stepped back 3 per play update, jumping to bufferHeight - 1 when it goes negative.
     */
    static int ringIndex;
    /**
     * Row stepped back 2 per play update, with the same wrap to bufferHeight - 1 as ringIndex.
     */
    private static int highlightRow;
    private static int[] indexTableB;
    private static int[] indexTableC;
    private static int[] lookupC;
    private static int[] lookupD;
    private static boolean inputReady;
    public static boolean autoFire;
    public static boolean scrollDown;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    private static boolean flagAu2;
    /**
     * Start width of the drawing bounds; most fills and clips in processState use the literal 176
     * × 220 instead.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static MIDlet midlet;
    /**
     * Time step of the current update: subtracted from cooldown and multiplied into the effect
     * ramp and scrollTotal on screen 17.
     */
    static int frameDelta;
    static int frameCounter;
    private static Hashtable cache;
    private static int[] loadedInts;
    private static String encoding;
    /**
     * When set, leaving the loading screen creates backgroundImage2 and bufferGraphics, which
     * screen 17 draws into while effects are active.
     */
    private static boolean overlayEnabled;
    private static boolean canvasReady;
    private static int animX;
    /**
     * Seventeen effect slots, of which only 0, 11, 13 and 14 are allocated; slot 0 is read as [1]
     * target, [2] current value, [3] phase and [4] rate per unit of frameDelta.
     */
    private static int[][] cameraState;
    private static Image backgroundImage2;
    private static Graphics bufferGraphics;
    private static int animTick;
    private static int flashY;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int scrollTotal;

    // Message 0 enters the current state, 1 updates it, 2 paints it and 3 leaves it.
    private void processState(int message) {
        // Any exception thrown by a handler or anything it calls is caught at the bottom, which
        // ends the current message without changing currentScreen2, so the rest of that message's
        // steps are skipped.
        try {
            switch (currentScreen2) {
                // Start-up screen: sizes the font and layer tables, clears every layer slot, reads
                // the two application properties and on its first update goes straight to the
                // loading screen.
                case 1: {
                    if (message == 0) {
                        encoding = "UTF-8";
                        fonts = new Animation[11];
                        layers = new short[33][][];
                        collisionLayers = new short[33][][];
                        cellSpeeds = new int[33];
                        for (int index = 0; index < 33; index++) {
                            layers[index] = null;
                            collisionLayers[index] = null;
                            cellSpeeds[index] = frameCounter - 1;
                        }
                        inputReady = false;
                        shakeActive = false;
                        flagH = false;
                        textMode = 10;
                        try {
                            // MIDlet.getAppProperty returns null for a missing property, so equals
                            // then throws and the catch picks the default: only an explicit "0"
                            // turns this off, and a missing HAS-CHEATS below leaves cheats off.
                            active = !midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception e) {
                            active = true;
                        }
                        try {
                            cheatsOn = midlet.getAppProperty("HAS-CHEATS").equals("1");
                        } catch (Exception e) {
                            cheatsOn = false;
                        }
                    }
                    if (message == 1) {
                        setStage(2);
                    }
                    // Messages 4 and 5 clear and set flagH; the loading screen skips its whole
                    // update while flagH is set.
                    if (message == 4) {
                        flagH = false;
                    }
                    if (message == 5) {
                        flagH = true;
                    }
                    return;
                }
                case 2: {
                    if (message == 0) {
                        // /4 is opened only when slot 0 is empty and is left open, so the first
                        // phase can still read item 9 from it before closing it.
                        if (fonts[0] == null) {
                            openArchive("/4");
                            fonts[0] = createAnimation(0, 1, animationFlag(0), animationFlag(0));
                        }
                        loadDone = false;
                    }
                    if (message == 1) {
                        if (flagH) {
                            return;
                        }
                        switch (lastInput) {
                            case 1:
                                // Phase 1 loads the second picture, the language string table, the
                                // /FONT font with its metrics and layer 31, then marks gameMode 2;
                                // the null check on slot 1 stops a second load if the screen is
                                // entered again.
                                if (gameMode == 1) {
                                    if (fonts[1] == null) {
                                        fonts[1] = createAnimation(9, 1, animationFlag(9), animationFlag(9));
                                        // Item 9 is read before /4 is closed; items 2 and 4 below
                                        // come from /FONT, which is opened only after that.
                                        closeArchive();
                                        loadStrings(new StringBuffer().append("/").append(languageCode(textMode)).toString(), 0);
                                        openArchive("/FONT");
                                        fonts[3] = createAnimation(2, 7, false, false);
                                        // Entry 4 of /FONT is read as a short array and handed to
                                        // the same font as its metrics.
                                        short[] metrics = (short[]) loadObject(4);
                                        fonts[3].setMetrics(metrics);
                                        closeArchive();
                                        loadLayer(31, true, true);
                                    }
                                    // loadDone is cleared each time lastInput advances, so each of
                                    // the three phases calls SoundLoader.init and load exactly
                                    // once.
                                    if (!loadDone) {
                                        SoundLoader.init();
                                        SoundLoader.load();
                                        loadDone = true;
                                    }
                                    gameMode = 2;
                                }
                                // Resetting frameTimer with the phase change means each phase
                                // lasts until frameTimer passes 4000 again.
                                if (frameTimer > 4000) {
                                    lastInput = 2;
                                    frameTimer = 0;
                                    loadDone = false;
                                }
                                break;
                            case 2:
                                if (!loadDone) {
                                    SoundLoader.init();
                                    SoundLoader.load();
                                    loadDone = true;
                                }
                                if (gameMode == 2) {
                                    loadLayer(5, true, true);
                                    gameMode = 3;
                                }
                                if (frameTimer > 4000) {
                                    lastInput = 3;
                                    frameTimer = 0;
                                    loadDone = false;
                                }
                                break;
                            case 3:
                                if (!loadDone) {
                                    SoundLoader.init();
                                    SoundLoader.load();
                                    loadDone = true;
                                }
                                // Phase 3 reads entries 0 and 1 of /1, keeps entry 0 as loadedInts
                                // and frees slot 1, which phase 3's paint no longer draws, before
                                // building the menu data.
                                if (gameMode == 3) {
                                    openArchive("/1");
                                    loadedInts = (int[]) loadObject(0);
                                    loadObject(1);
                                    closeArchive();
                                    gameMode = 4;
                                    fonts[1].release();
                                    fonts[1] = null;
                                    initMenuData();
                                }
                                // Loading ends on screen 4 with menuState 0 (scrollLimit 15) and
                                // nextState 3, so screen 3 follows once fireHeld is set.
                                if (frameTimer > 4000) {
                                    nextState = 3;
                                    menuState = 0;
                                    setStage(4);
                                    loadDone = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (message == 2) {
                        // Clears the full 176 × 220 screen to black before the phase picture,
                        // since each phase draws only part of it.
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 220);
                        switch (lastInput) {
                            case 1:
                                fonts[0].draw(screenGraphics, 0, 88, 110, 0);
                                fonts[0].draw(screenGraphics, 1, 88, 110, 0);
                                break;
                            case 2:
                                fonts[1].draw(screenGraphics, 0, 88, 73, 0);
                                drawItemText(31, 2, 0, 0);
                                break;
                            case 3:
                                drawItemText(31, 3, 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    // Leaving loading frees slot 0, resets coins and curIndex, sets the drawing
                    // bounds to the whole screen and allocates the effect slots used later by
                    // play.
                    if (message == 3) {
                        fonts[0].release();
                        fonts[0] = null;
                        coins = 0;
                        curIndex = 1;
                        resetProgress();
                        animX = 0;
                        scrollTotal = 0;
                        boundLeft = 0;
                        boundTop = 0;
                        boundRight = screenWidth;
                        boundBottom = screenHeight;
                        // Only slots 0, 11, 13 and 14 get arrays, sized 5, 20, 5 and 1; each is
                        // reset through resetEffect right after it is made, and the other 13 stay
                        // null.
                        cameraState = new int[17][];
                        cameraState[0] = new int[5];
                        resetEffect(0);
                        cameraState[11] = new int[20];
                        resetEffect(11);
                        cameraState[13] = new int[5];
                        resetEffect(13);
                        cameraState[14] = new int[1];
                        resetEffect(14);
                        // The offscreen image has the size of the bounds just set, which here is
                        // the whole screen.
                        if (overlayEnabled) {
                            backgroundImage2 = Image.createImage(boundRight, boundBottom);
                            bufferGraphics = backgroundImage2.getGraphics();
                        }
                        animTick = 0;
                        canvasReady = true;
                    }
                    return;
                }
                case 3: {
                    if (message == 0) {
                        autoFire = true;
                        scrollDown = true;
                        inputReady = autoFire || scrollDown;
                        loadLayer(3, true, true);
                        cooldown = 0;
                        // Arriving with nextState 17 leaves current sounds running; any other
                        // nextState stops all sounds and calls sendKey(0, 0).
                        if (nextState != 17) {
                            SoundLoader.stopAll();
                            sendKey(0, 0);
                        }
                    }
                    if (message == 3) {
                        freeLayer(3, false);
                    }
                    if (message == 1) {
                        if (isKeyHeld(16416)) {
                            setStage(6);
                            queueKey(36);
                        }
                        // With frameDelta 50 and cooldown 350 the value runs 300, 250, 200, 150,
                        // 100; sendKey(0, 0) is then called at 100 and 50, and only when
                        // inputReady is set and channel 0 is not playing, after which the count
                        // reaches 0 and stops.
                        if (cooldown > 0) {
                            if (cooldown < 116 && inputReady && !SoundLoader.isPlaying(0)) {
                                sendKey(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                    }
                    if (message == 2) {
                        if (!active) {
                            drawCaption(3, 1, 0, 0);
                        } else {
                            drawCaption(3, 0, 0, 0);
                        }
                        if (hasExtraCaption()) {
                            drawCaptionFrame(3, 2, 0, 0);
                        }
                        drawTextAt(getLocalizedString(318), 3, 3, 0, 0);
                    }
                    if (message == 4 && !inGame) {
                        cooldown = 350;
                    }
                    return;
                }
                case 4: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        dirtyFlagA = false;
                        fireHeld = false;
                        firstEntry = true;
                        level = 0;
                        playerPose = 0;
                        hitTicks = 0;
                        // menuState 3, left by leaving this screen, matches no case, so
                        // scrollLimit keeps its previous value.
                        switch (menuState) {
                            case 0:
                                scrollLimit = 15;
                                break;
                            case 1:
                                scrollLimit = 81;
                                break;
                            case 2:
                                scrollLimit = 4;
                                break;
                            default:
                                break;
                        }
                        SoundLoader.stopChannel(0);
                        loadLayer(1, true, true);
                        // With nextState 17 the screen shows a scrolling text chosen by coins
                        // (string 219 + coins), wrapped to 120 pixels and starting at offset 10.
                        if (nextState == 17) {
                            shakeAmount = 0;
                            currentText = getLocalizedString(219 + coins);
                            cameraY = 10;
                            scrollVelocity = scrollMax;
                            flagBits = fonts[3].wrapText(currentText, 120, 0);
                        }
                        if (nextState == 17) {
                            // Saved so it can be put back later, because the update below sets
                            // this font's topY to 5 every frame.
                            scrollLimitY = fonts[getCellValue(1, 9, 7)].getTopY();
                        }
                    }
                    if (message == 3) {
                        fonts[getCellValue(1, 9, 7)].setTopY(scrollLimitY);
                        menuState = 3;
                        freeLayer(1, false);
                    }
                    if (message == 1) {
                        updateAnimation(1);
                        if (nextState == 17) {
                            // Only one branch acts per frame, in this order: the 32768 key enters
                            // play, the 16416 key sets shakeAmount once, then the two scroll keys.
                            if (fireHeld && isKeyHeld(32768)) {
                                queueKey(36);
                                setStage(nextState);
                                nextState = -1;
                                musicOn = true;
                                // elapsed and dirtyFlagD set here make screen 17 save progress
                                // once, on its first update more than a second later.
                                elapsed = System.currentTimeMillis();
                                dirtyFlagD = true;
                                levelEnded = true;
                            } else if (fireHeld && !dirtyFlagA && isKeyHeld(16416)) {
                                queueKey(36);
                                dirtyFlagA = true;
                                // shakeAmount becomes the first wrap entry minus 6, never below 0:
                                // 10 gives 4 and 4 gives 0; dirtyFlagA limits this to once per
                                // entry.
                                if ((shakeAmount = flagBits[0] - 6) < 0) {
                                    shakeAmount = 0;
                                }
                            } else if (isKeyHeld(2304)) {
                                // Each frame held adds 1 to scrollVelocity up to scrollMax << 1
                                // (scrollMax 3 caps it at 6) and moves the text up 10 pixels.
                                if (++scrollVelocity > scrollMax << 1) {
                                    scrollVelocity = scrollMax << 1;
                                }
                                cameraY -= 10;
                            } else if (isKeyHeld(1028)) {
                                // While level is above 0 the velocity is held at 0; otherwise it
                                // drops by 1 down to -(scrollMax << 1), and -scrollMax << 1 gives
                                // the same value since shifting a negative int left doubles it.
                                if (level > 0) {
                                    scrollVelocity = 0;
                                } else if (--scrollVelocity < -(scrollMax << 1)) {
                                    scrollVelocity = -scrollMax << 1;
                                }
                                cameraY += 10;
                            }
                            advanceLoading();
                            fonts[getCellValue(1, 9, 7)].setTopY(5);
                        } else {
                            advanceLoading();
                        }
                        // For any nextState except 17 the first frame with fireHeld moves on; for
                        // 17 only the 32768 key in the update above leaves.
                        if (firstEntry && fireHeld) {
                            if (nextState != 17) {
                                setStage(nextState);
                                nextState = -1;
                            }
                            firstEntry = false;
                        }
                    }
                    if (message == 2) {
                        if (nextState == 17) {
                            // Until fireHeld is set the text stays at offset 10; after that
                            // cameraY is held between -250 and 10, so the scroll stops at both
                            // ends.
                            if (!fireHeld) {
                                cameraY = 10;
                            }
                            if (cameraY < -250) {
                                cameraY = -250;
                            }
                            if (cameraY > 10) {
                                cameraY = 10;
                            }
                        }
                        drawLayer(1);
                        if (fonts[9] != null) {
                            drawScrollIndicator(1, 1, 2, 3);
                        }
                        int barHeight;
                        // Bar height is the item height scaled by level / scrollLimit and capped
                        // at full height; with item height 60, level 5 and scrollLimit 15 it is 60
                        // × 5 / 15 = 20, the multiply coming first so small levels still give
                        // non-zero heights.
                        if ((barHeight = itemHeight(1, 5) * level / scrollLimit) > itemHeight(1, 5)) {
                            barHeight = itemHeight(1, 5);
                        }
                        drawCaption(1, 6, 0, 0);
                        drawCaption(1, 4, 0, 0);
                        if (barHeight < itemHeight(1, 5)) {
                            // The clip reveals caption 5 from the item top plus half its height
                            // minus barHeight, for barHeight + 10 pixels, so the bar grows upward
                            // as level rises; top 100, height 60 and bar 20 give a clip at y 110,
                            // 30 pixels tall.
                            setClipRect(0, getCellValue(1, 5, 3) + (itemHeight(1, 5) >> 1) - barHeight, 176, barHeight + 10);
                        }
                        drawCaption(1, 5, 0, 0);
                        setClipRect(0, 0, 176, 220);
                        if (fonts[4] != null) {
                            if (nextState == 17) {
                                drawFormattedText(getLocalizedString(48 + coins), null, 1, 10, 0, 0, true);
                                drawCaption(1, 7, 0, 0);
                                // With flag 8 set or coins at 7 the text is drawn once at offset 5
                                // without clipping; otherwise it is clipped to item (1, 9) and
                                // scrolled by cameraY.
                                if (!hasFlag(8) && coins != 7) {
                                    setClipRect(getCellValue(1, 9, 2), getCellValue(1, 9, 3), getCellValue(1, 9, 5), getCellValue(1, 9, 6));
                                    drawTextBlock(currentText, 1, 9, 0, cameraY, 0, 999);
                                    // Puts back the saved topY right after drawing, undoing the 5
                                    // set in the update.
                                    fonts[getCellValue(1, 9, 7)].setTopY(scrollLimitY);
                                    setClipRect(0, 0, 176, 220);
                                } else {
                                    cameraY = 5;
                                    drawTextBlock(currentText, 1, 9, 0, cameraY, 0, 999);
                                }
                                // Once fireHeld is set, caption 13 shows while not at the top
                                // offset 10 and caption 14 while not at the bottom offset -250.
                                if (fireHeld) {
                                    setTransition(-1, 4, false);
                                    if (!hasFlag(8) && coins != 7) {
                                        if (cameraY != 10) {
                                            drawCaption(1, 13, 0, 0);
                                        }
                                        if (cameraY != -250) {
                                            drawCaption(1, 14, 0, 0);
                                        }
                                    }
                                    // This break leaves the state switch, so the prompt below is
                                    // drawn only while fireHeld is false.
                                    break;
                                }
                                short textItem = getCellValue(1, 8, 7);
                                fonts[textItem].setText(getLocalizedString(38));
                                // Subtraction binds before the shift, so the x offset is (last
                                // text width - item width) >> 1: a text 80 wide in a 60-wide item
                                // gives 10.
                                drawCaption(1, 16, Animation.getLastTextWidth() - getCellValue(1, 8, 5) >> 1, 0);
                                drawItem(1, 8, 0, 0, true);
                            } else if (getLocalizedString(38) != null && !fireHeld) {
                                short textItem = getCellValue(1, 8, 7);
                                fonts[textItem].setText(getLocalizedString(38));
                                drawCaption(1, 16, Animation.getLastTextWidth() - getCellValue(1, 8, 5) >> 1, 0);
                                drawItem(1, 8, 0, 0, true);
                            }
                        }
                        if (nextState == -1) {
                            return;
                        }
                    }
                    return;
                }
                case 6:
                    runState6(message);
                    return;
                case 7:
                    runState7(message);
                    return;
                case 8:
                    runState8(message);
                    return;
                case 10:
                    runState10(message);
                    return;
                case 11:
                    runState11(message);
                    return;
                case 12:
                    runState12(message);
                    return;
                case 13:
                    runState13(message);
                    return;
                case 14:
                    runState14(message);
                    return;
                case 15: {
                    if (message == 0) {
                        setTransition(-7, -1, false);
                        currentText = getLocalizedString(256);
                        loadLayer(25, true, true);
                        cursorIndex = 1;
                        animating = true;
                    }
                    if (message == 3) {
                        freeLayer(25, false);
                    }
                    if (message == 1) {
                        updateAnimation(25);
                        if (isKeyHeld(4112)) {
                            // Paging wraps both ways over pages 1 to 4 and shows string 256 + page
                            // - 1, so going back from page 1 lands on page 4 and string 259.
                            if (--cursorIndex < 1) {
                                cursorIndex = 4;
                            }
                            currentText = getLocalizedString(256 + (cursorIndex - 1));
                            queueKey(35);
                        }
                        if (isKeyHeld(8256)) {
                            if (++cursorIndex > 4) {
                                cursorIndex = 1;
                            }
                            currentText = getLocalizedString(256 + (cursorIndex - 1));
                            queueKey(35);
                        }
                        if (isKeyHeld(65536)) {
                            queueKey(34);
                            setStage(6);
                        }
                        if (cooldown > 0) {
                            // Unlike screen 3, this repeats sendKey(0, 0) on every update while
                            // cooldown is between 1 and 115, with no sound-channel check.
                            if (cooldown < 116) {
                                sendKey(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                    }
                    if (message == 2) {
                        // Paints only while animating or flagAu2 is set, leaving the last frame on
                        // screen otherwise.
                        if (!animating && !flagAu2) {
                            return;
                        }
                        drawLayer(25);
                        drawText(getLocalizedString(82).toUpperCase(), 25, 5);
                        drawTextCentered(currentText, 25, 6, 0, 0);
                        // Builds the page counter as the page number, a slash and 4, such as
                        // "3/4".
                        drawText(new StringBuffer().append("").append(cursorIndex).append("/").append(4).toString(), 25, 7);
                        drawCaption(25, 9, 0, 0);
                        drawCaption(25, 8, 0, 0);
                    }
                    if (message == 4) {
                        cooldown = 350;
                    }
                    return;
                }
                case 16: {
                    if (message == 0) {
                        setTransition(2, -1, false);
                        currentText = getLocalizedString(256);
                        loadLayer(27, true, true);
                        cursorIndex = 1;
                        animating = true;
                    }
                    if (message == 3) {
                        freeLayer(27, false);
                    }
                    if (message == 1) {
                        updateAnimation(27);
                        if (isKeyHeld(4112)) {
                            if (--cursorIndex < 1) {
                                cursorIndex = 4;
                            }
                            currentText = getLocalizedString(256 + (cursorIndex - 1));
                            queueKey(35);
                        }
                        if (isKeyHeld(8256)) {
                            if (++cursorIndex > 4) {
                                cursorIndex = 1;
                            }
                            currentText = getLocalizedString(256 + (cursorIndex - 1));
                            queueKey(35);
                        }
                        if (isKeyHeld(65536)) {
                            queueKey(34);
                            setStage(12);
                        }
                    }
                    if (message == 2 && (animating || flagAu2)) {
                        // Screen 16 lays backgroundImage2 and the cached tiles under its layer,
                        // where screen 15 draws its layer alone; it also returns to 12 instead of
                        // 6.
                        drawImageAt(screenGraphics, backgroundImage2, 0, 0, 0);
                        cacheTile(Integer.MIN_VALUE);
                        paintTiles(screenGraphics, 0, 0, 176, 220);
                        drawLayer(27);
                        drawText(getLocalizedString(82).toUpperCase(), 27, 1);
                        drawTextCentered(currentText, 27, 2, 0, 0);
                        drawText(new StringBuffer().append("").append(cursorIndex).append("/").append(4).toString(), 27, 3);
                        drawCaption(27, 5, 0, 0);
                        drawCaption(27, 4, 0, 0);
                    }
                    return;
                }
                case 17: {
                    if (message == 0) {
                        initPlayState(0);
                        // Coming back from 12 while the player is in state 78 or 68, or busy,
                        // frozen or locked, reuses the transition used when the menu opens;
                        // otherwise the one used when it closes.
                        if (lastScreen == 12 && (player.state == 78 || player.state == 68 || player.isBusy() || player.isFrozen() || player.isLocked())) {
                            setTransition(-5, -2, false);
                        } else {
                            setTransition(-4, -2, false);
                        }
                        menuState = 3;
                        flagH = false;
                    }
                    if (message == 1) {
                        // Saves progress once, on the first update more than 1000 ms after
                        // elapsed, only if screen 4 set dirtyFlagD.
                        if (System.currentTimeMillis() - elapsed > 1000L && dirtyFlagD) {
                            saveProgress(coins);
                            dirtyFlagD = false;
                        }
                        // Breaking out of this labelled block skips the rest of the world update
                        // for the frame, but the key handling after it still runs.
                        update: {
                            if (activeDialog != null) {
                                activeDialog.update();
                                // Skipping needs the 65536 key plus a visible, skippable camera
                                // target; the target is skipped and marked dismissed, and the
                                // dialog is closed and dropped.
                                if (isKeyHeld(65536) && cameraTarget != null && cameraTarget.visible && cameraTarget.skippable) {
                                    closeDialog();
                                    queueKey(34);
                                    cameraTarget.skip();
                                    cameraTarget.dismissed = true;
                                    activeDialog.close();
                                    activeDialog = null;
                                    break update;
                                }
                                // Finished dialogs are dropped, so the key handling below sees no
                                // dialog.
                                if (!activeDialog.isActive()) {
                                    activeDialog = null;
                                }
                            }
                            if (cheatActive) {
                                // Free camera: the player is dragged along and kept on screen.
                                if (isKeyDown(1028)) {
                                    // 3840 is 15 << 8, so the player moves by the same 15 pixels
                                    // as the camera in its << 8 position units.
                                    camTop -= 15;
                                    if (player != null) {
                                        player.posY -= 3840;
                                    }
                                } else if (isKeyDown(2304)) {
                                    camTop += 15;
                                    if (player != null) {
                                        player.posY += 3840;
                                    }
                                } else if (isKeyDown(4112)) {
                                    camLeft -= 15;
                                    if (player != null) {
                                        player.posX -= 3840;
                                    }
                                } else if (isKeyDown(8256)) {
                                    camLeft += 15;
                                    if (player != null) {
                                        player.posX += 3840;
                                    }
                                }
                                if (player != null) {
                                    // Keeps the player inside the 176 × 220 view in << 8 units:
                                    // with camLeft 100 the x range is 25600 to 70656; the addition
                                    // binds before the shift.
                                    player.posX = clamp(player.posX, camLeft << 8, camLeft + 176 << 8);
                                    player.posY = clamp(player.posY, camTop << 8, camTop + 220 << 8);
                                }
                                // cameraShift reads as 0 only for these two calls and is restored
                                // after, so the stored value survives the free camera.
                                int savedShift = cameraShift;
                                cameraShift = 0;
                                updateObjects();
                                updateView();
                                cameraShift = savedShift;
                            } else {
                                // While moveTimer2 is positive the offsets flip sign each update,
                                // with vibrate(200) if shakeActive, and once it runs out they are
                                // zeroed: moveDx 3 with moveTimer2 2 gives -3, 3, then 0.
                                if (moveDx != 0 || moveDy != 0) {
                                    if (moveTimer2 > 0) {
                                        moveDx = -moveDx;
                                        moveDy = -moveDy;
                                        if (shakeActive) {
                                            vibrate(200);
                                        }
                                    } else {
                                        moveDx = 0;
                                        moveDy = 0;
                                    }
                                    moveTimer2--;
                                }
                                if (--delayTicks <= 0) {
                                    triggerDelayedEvent();
                                }
                                updateObjects();
                                effectListC = null;
                                // The player's layers are redone in the order 1, 0, 2 and then
                                // finished, only when it is dirty.
                                if (player != null && player.isDirty()) {
                                    player.updateLayer(1);
                                    player.updateLayer(0);
                                    player.updateLayer(2);
                                    player.finishUpdate();
                                }
                                updateView();
                                updateHud();
                                // Both rows step backward each update and jump to bufferHeight - 1
                                // once negative: with bufferHeight 100, ringIndex 1 becomes -2 and
                                // then 99.
                                ringIndex -= 3;
                                highlightRow -= 2;
                                if (ringIndex < 0) {
                                    ringIndex = bufferHeight - 1;
                                }
                                if (highlightRow < 0) {
                                    highlightRow = bufferHeight - 1;
                                }
                                switch (overlayMode) {
                                    case 1: {
                                        updateTrackedBounds();
                                        // boundsRect is widened to hold blockedArea plus a margin
                                        // of 22528 across and 28160 down, which equal 88 << 8 and
                                        // 110 << 8, half of 176 and of 220 in the same << 8 units.
                                        int[] bounds = boundsRect;
                                        bounds[0] = Math.min(bounds[0], blockedArea[0] - 22528);
                                        bounds[1] = Math.min(bounds[1], blockedArea[1] - 28160);
                                        bounds[2] = Math.max(bounds[2], blockedArea[2] + 22528);
                                        bounds[3] = Math.max(bounds[3], blockedArea[3] + 28160);
                                        break;
                                    }
                                    case 2:
                                        updateSimpleOverlay();
                                        break;
                                    default:
                                        break;
                                }
                                updateBackground();
                                // The slot 0 ramp runs only when canSave or canLoad is set: phase
                                // 0 rises by rate × frameDelta to the target and then enters phase
                                // 1, phase 2 falls to 0 and then enters phase 3 and ends the
                                // effect; rate 2, frameDelta 50 and target 255 give 100, 200, then
                                // 255.
                                if (canSave || canLoad) {
                                    int delta = frameDelta;
                                    if (isEffectActive(0)) {
                                        int value = cameraState[0][2];
                                        if (cameraState[0][3] == 0) {
                                            if (value < cameraState[0][1]) {
                                                int next;
                                                if ((next = value + cameraState[0][4] * delta) >= cameraState[0][1]) {
                                                    next = cameraState[0][1];
                                                    cameraState[0][3] = 1;
                                                }
                                                cameraState[0][2] = next;
                                            }
                                        } else if (cameraState[0][3] == 2 && value > 0) {
                                            int next;
                                            if ((next = value - cameraState[0][4] * delta) <= 0) {
                                                next = 0;
                                                cameraState[0][3] = 3;
                                                endEffect(0);
                                            }
                                            cameraState[0][2] = next;
                                        }
                                    }
                                    if (hasActiveEffects() && overlayEnabled) {
                                        // While any effect is active and the offscreen image
                                        // exists, both screen and back-buffer graphics point at
                                        // bufferGraphics, so painting goes into backgroundImage2.
                                        screenGraphics = backBuffer = bufferGraphics;
                                    }
                                    scrollTotal += delta;
                                }
                                // Mode 1 counts down and switches itself off at 0, mode 2 counts
                                // up and holds at fadeLimit, mode 3 counts down and holds at 0
                                // without leaving the mode; the menu keys below need mode 0, so
                                // modes 2 and 3 keep them ignored.
                                switch (fadeMode2) {
                                    case 1:
                                        if (--fadeAmount <= 0) {
                                            fadeAmount = 0;
                                            fadeMode2 = 0;
                                        }
                                        break;
                                    case 2:
                                        if (++fadeAmount >= fadeLimit) {
                                            fadeAmount = fadeLimit;
                                        }
                                        break;
                                    case 3:
                                        if (--fadeAmount <= 0) {
                                            fadeAmount = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // && binds tighter than ||: the 32768 key, or flagAu2 while flagH is
                        // clear, opens screen 12, and setting flagH stops the flagAu2 path from
                        // firing again.
                        if (isKeyHeld(32768) || flagAu2 && !flagH) {
                            queueKey(36);
                            setTransition(-1, -1, true);
                            flagH = true;
                            setStage(12);
                            flashY = 1;
                        }
                        // Menu keys act only with no dialog, no fade and either no camera target
                        // or flagW4; with flagW4 but no ackReceived the whole update ends here.
                        if (isKeyHeld(65536) && activeDialog == null && fadeMode2 == 0 && (cameraTarget == null || flagW4)) {
                            if (flagW4 && !ackReceived) {
                                return;
                            }
                            if (flagW4) {
                                player.releaseKey(2048);
                            }
                            // States 68, 69, 72 and 73, or a blocked menu, close the overlay;
                            // state 78 closes the menu; otherwise the menu opens through state 78
                            // if allowed and allowRetry is clear. exitRequested is set after all
                            // of these, even when no branch acted.
                            if (player.state != 68 && player.state != 69 && player.state != 72 && player.state != 73 && !Player.isMenuBlocked()) {
                                if (player.state == 78) {
                                    setTransition(-4, -2, false);
                                    Player.closeMenu();
                                    flagH = false;
                                    queueKey(34);
                                } else if (Player.canOpenMenu() && !allowRetry) {
                                    setTransition(-5, -2, false);
                                    player.setState(78);
                                    flagH = true;
                                    queueKey(36);
                                }
                            } else {
                                setTransition(-4, -2, false);
                                Player.closeOverlay();
                                flagH = false;
                                queueKey(34);
                            }
                            exitRequested = true;
                        } else if (isKeyHeld(16416) && activeDialog == null && fadeMode2 == 0) {
                            // State 72 closes with a transition only when nothing is held; state
                            // 74 always closes; both clear flagH.
                            if (player.state == 72) {
                                if (player.heldItem == null) {
                                    setTransition(-4, -2, false);
                                }
                                flagH = false;
                            } else if (player.state == 74) {
                                setTransition(-4, -2, false);
                                flagH = false;
                            }
                        }
                    }
                    if (message == 2) {
                        paintGame();
                    }
                    // Clearing flagH here lets the flagAu2 check send the game back to screen 12
                    // again.
                    if (message == 4) {
                        flagH = false;
                        flashY = 1;
                    }
                    return;
                }
                case 18: {
                    if (message == 0) {
                        // Coming from 28 uses a different transition and calls sendKey(0, 0).
                        if (lastScreen == 28) {
                            setTransition(-1, 4, false);
                            sendKey(0, 0);
                        } else {
                            setTransition(-7, -1, false);
                        }
                        String template = getLocalizedString(153);
                        currentText = template;
                        // The MIDlet-Version property is inserted into string 153 through
                        // replaceArgs.
                        String version = midlet.getAppProperty("MIDlet-Version");
                        currentText = replaceArgs(template, new String[]{version});
                        loadLayer(26, true, true);
                        // Wrapped to the width of item (26, 6); level starts at that item's height
                        // value.
                        flagBits = fonts[getCellValue(26, 6, 7)].wrapText(currentText, getCellValue(26, 6, 5), 0);
                        level = getCellValue(26, 6, 6);
                        speedMod = 2;
                    }
                    if (message == 1) {
                        if (flagH) {
                            return;
                        }
                        if (cooldown > 0) {
                            if (cooldown < 116) {
                                sendKey(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                        // Scrolling backward is limited to 20 pixels past the start offset.
                        if (level > getCellValue(26, 6, 6) + 20) {
                            level = getCellValue(26, 6, 6);
                        }
                        animating = true;
                        updateAnimation(26);
                        // From 28 the 32768 key goes to 25 when the Hud is ready, else to 6; from
                        // any other screen the 65536 key returns to 8.
                        if (isKeyHeld(32768) && lastScreen == 28) {
                            queueKey(36);
                            resetSnow();
                            if (Hud.isReady()) {
                                setStage(25);
                            } else {
                                setStage(6);
                            }
                        }
                        if (isKeyHeld(65536) && lastScreen != 28) {
                            queueKey(34);
                            resetSnow();
                            setStage(8);
                        } else if (isKeyDown(2304)) {
                            if (++speedMod > 4) {
                                speedMod = 4;
                            }
                        } else if (isKeyDown(1028)) {
                            if (level > 0) {
                                speedMod = 0;
                            } else if (--speedMod < -4) {
                                speedMod = -4;
                            }
                        } else {
                            speedMod = 2;
                        }
                        // Line height is text height plus topY; once level reaches -lineHeight ×
                        // first wrap entry the scroll restarts, so 12 × 30 restarts at -360.
                        int lineHeight = fonts[getCellValue(26, 6, 7)].getTextHeight() + fonts[getCellValue(26, 6, 7)].getTopY();
                        if (level > -lineHeight * flagBits[0]) {
                            level -= speedMod;
                        } else {
                            level = getCellValue(26, 6, 6);
                        }
                    }
                    if (message == 2) {
                        drawLayer(26);
                        drawText(getLocalizedString(84).toUpperCase(), 26, 5);
                        drawSnow(screenGraphics, -1431655766, speedMod);
                        setClipRect(getCellValue(26, 6, 2), getCellValue(26, 6, 3), getCellValue(26, 6, 5), getCellValue(26, 6, 6));
                        drawTextBlock(currentText, 26, 6, 0, level, 0, 999);
                        setClipRect(0, 0, 176, 220);
                    }
                    if (message == 3) {
                        resetSnow();
                        freeLayer(26, false);
                    }
                    if (message == 4) {
                        cooldown = 350;
                    }
                    return;
                }
                case 19: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        // Leaving play ends and unloads the level, updates records and then moves
                        // the coin count.
                        endLevel();
                        unloadLevel();
                        animTick = 0;
                        animX = 0;
                        queueKey(7);
                        updateRecords();
                        // ++coins always runs; reaching bestScore raises it to coins + 1, capped
                        // at 8. Coins 3 and best 4 give coins 4 and best 5, not cleared; coins 7
                        // and best 8 give coins 8 and best 9 capped to 8, so cleared is set and
                        // coins drops to 0.
                        if (++coins >= bestScore && (bestScore = coins + 1) > 8) {
                            bestScore = 8;
                        }
                        if (coins >= bestScore) {
                            cleared = true;
                            coins = 0;
                        } else {
                            cleared = false;
                        }
                        // saveSettings(2) runs after cleared and coins are settled, so it sees the
                        // final values.
                        saveSettings(2);
                    }
                    // Moves on to 21 once fadeLevel2 × 10 exceeds 255, that is from fadeLevel2 26
                    // onward.
                    if (message == 1 && fadeLevel2 * 10 > 255) {
                        setStage(21);
                    }
                    if (message == 2) {
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                        int alpha;
                        // The same product, capped at 255, is shifted into the top byte and cached
                        // before the tiles are drawn over backgroundImage2.
                        if ((alpha = fadeLevel2 * 10) > 255) {
                            alpha = 255;
                        }
                        cacheTile(alpha << 24);
                        paintTiles(screenGraphics, 0, 0, 176, 220);
                    }
                    return;
                }
                case 20: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        scrollLimit = 0;
                        level = randomRange(0, 20);
                        loadLayer(16, true, true);
                        queueKey(8);
                    }
                    if (message == 3) {
                        freeLayer(16, false);
                    }
                    if (message == 1) {
                        if (introShown2 && !hasActiveEffects()) {
                            // With either Animation image missing the transition ends at once,
                            // skipping the blink.
                            if (Animation.sourceImage == null) {
                                endTransition();
                            } else if (Animation.targetImage == null) {
                                endTransition();
                            } else {
                                // Steps 0 to 19: the offset rises as 1 + 29 × step / 10, peaks at
                                // 30 on step 10 where blinkOn is set, then falls as 1 + 29 × (20 -
                                // step) / 10; step 5 gives 15, and the transition ends after step
                                // 19.
                                if (blinkStep == 10) {
                                    blinkOn = true;
                                } else {
                                    blinkOn = false;
                                }
                                if (blinkStep < 10) {
                                    blinkOffset = 1 + 29 * blinkStep / 10;
                                } else {
                                    blinkOffset = 1 + 29 * (20 - blinkStep) / 10;
                                }
                                if (++blinkStep >= 20) {
                                    endTransition();
                                }
                            }
                        }
                        // The 32768 key starts a level and enters play, saving progress if
                        // levelEnded is set; the 65536 key goes to screen 4 with menuState 2
                        // (scrollLimit 4) and then 6.
                        if (!introShown2) {
                            setTransition(7, 6, false);
                            if (isKeyHeld(32768)) {
                                SoundLoader.stopChannel(0);
                                queueKey(36);
                                startLevel(false);
                                setStage(17);
                                if (levelEnded) {
                                    saveProgress(coins);
                                }
                            } else if (isKeyHeld(65536)) {
                                SoundLoader.stopChannel(0);
                                queueKey(34);
                                menuState = 2;
                                nextState = 6;
                                setStage(4);
                            }
                        }
                    }
                    if (message == 2) {
                        drawWaves(screenGraphics);
                        if (!introShown2) {
                            drawImageAt(screenGraphics, backgroundImage2, 0, 0, 0);
                            cacheTile(-1610612736);
                            drawLayer(16);
                            drawTextCentered(getLocalizedString(319), 16, 1, 0, 0);
                        }
                    }
                    if (message == 4) {
                        // This break leaves the state switch, which ends the message just as
                        // return does.
                        if (inGame) {
                            returnState = 1;
                            break;
                        }
                        selectedIndex = 0;
                    }
                    return;
                }
                case 21:
                    runState21(message);
                    return;
                case 24: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        SoundLoader.stopChannel(0);
                        // The toast shows unless dirtyFlagC is set; screen 25 clears that flag on
                        // entry, so arriving from 25 shows it.
                        if (!dirtyFlagC) {
                            Hud.showToast(getLocalizedString(38), 0);
                        } else {
                            Hud.hideToast();
                        }
                    }
                    if (message == 1) {
                        // The lowest held key bit is mapped to a Hud command, with two or three
                        // masks sharing each command and no match giving 0; a true result from
                        // tryUseEffect returns to 6.
                        int key = findLowestKeyBit();
                        int command = 0;
                        switch (key) {
                            case 4:
                            case 1024:
                                command = 21;
                                break;
                            case 16:
                            case 4096:
                                command = 23;
                                break;
                            case 32:
                            case 16384:
                            case 32768:
                                command = 25;
                                break;
                            case 64:
                            case 8192:
                                command = 24;
                                break;
                            case 256:
                            case 2048:
                                command = 32;
                                break;
                            case 65536:
                                command = 26;
                                break;
                            default:
                                break;
                        }
                        if (Hud.tryUseEffect(command)) {
                            queueKey(34);
                            setStage(6);
                        }
                    }
                    if (message == 2) {
                        // Any Throwable from Hud rendering is dropped so the rest of the frame
                        // still runs.
                        try {
                            Hud.renderGame(screenGraphics);
                        } catch (Throwable e) {
                        }
                    }
                    // Message 4 resumes the Hud and 5 pauses it.
                    if (message == 4) {
                        Hud.setPaused(false);
                    }
                    if (message == 5) {
                        Hud.setPaused(true);
                    }
                    return;
                }
                case 25: {
                    if (message == 0) {
                        setTransition(-1, 4, false);
                        loadLayer(19, true, true);
                        dirtyFlagC = false;
                    }
                    if (message == 1 && isKeyHeld(32768)) {
                        queueKey(36);
                        setStage(24);
                    }
                    if (message == 2) {
                        drawLayer(19);
                        drawItemText(19, 4, 0, 0);
                    }
                    if (message == 3) {
                        freeLayer(19, false);
                    }
                    return;
                }
                case 26: {
                    if (message == 0) {
                        setTransition(2, 0, false);
                        loadLayer(17, true, false);
                        selectedIndex = 1;
                    }
                    if (message == 1) {
                        updateAnimation(17);
                        // Key 3332 toggles between options 0 and 1, highlighting items 6 and 7 for
                        // 0 and items 8 and 9 for 1, the same items the paint draws.
                        if (isKeyHeld(3332)) {
                            selectedIndex = selectedIndex == 0 ? 1 : 0;
                            queueKey(35);
                            if (selectedIndex == 0) {
                                highlightItem(17, 6);
                                highlightItem(17, 7);
                            } else {
                                highlightItem(17, 8);
                                highlightItem(17, 9);
                            }
                        }
                        // 65536 returns to 12; 49184 on option 0 starts a new level with
                        // startLevel(true), enters play and saves, while on option 1 it returns to
                        // 12. Entry and message 4 reset the choice to 1.
                        if (isKeyHeld(65536)) {
                            queueKey(34);
                            setStage(12);
                        } else if (isKeyHeld(49184)) {
                            queueKey(36);
                            if (selectedIndex == 0) {
                                startLevel(true);
                                setStage(17);
                                saveProgress(coins);
                            } else {
                                setStage(12);
                            }
                        }
                    }
                    if (message == 2) {
                        if (!animating && !flagAu2) {
                            return;
                        }
                        drawImage(backgroundImage2, 0, 0, 0);
                        // The choice is drawn only once item 0 of layer 17 has finished animating.
                        if (!isLayerAnimating(17, 0)) {
                            drawCaption(17, 0, 0, 0);
                            drawItemText(17, 1, 0, 0);
                            if (selectedIndex == 0) {
                                drawCaptionFrame(17, 3, 0, 0);
                                drawCaptionFrame(17, 4, 0, 0);
                                drawCaption(17, 6, 0, 0);
                                drawCaption(17, 7, 0, 0);
                            } else {
                                drawCaptionFrame(17, 2, 0, 0);
                                drawCaptionFrame(17, 5, 0, 0);
                                drawCaption(17, 8, 0, 0);
                                drawCaption(17, 9, 0, 0);
                            }
                        }
                    }
                    if (message == 3) {
                        freeLayer(17, false);
                    }
                    if (message == 4) {
                        selectedIndex = 1;
                    }
                    return;
                }
                case 27: {
                    if (message == 0) {
                        setTransition(2, 0, false);
                        selectedIndex = 1;
                        loadLayer(18, true, false);
                    }
                    if (message == 1) {
                        updateAnimation(18);
                        if (isKeyHeld(3332)) {
                            selectedIndex = selectedIndex == 0 ? 1 : 0;
                            queueKey(35);
                            if (selectedIndex == 0) {
                                highlightItem(18, 6);
                                highlightItem(18, 7);
                            } else {
                                highlightItem(18, 8);
                                highlightItem(18, 9);
                            }
                        }
                        if (isKeyHeld(65536)) {
                            queueKey(34);
                            setStage(12);
                        } else if (isKeyHeld(49184)) {
                            queueKey(36);
                            // Unlike screen 26, option 0 here calls startLevel(false) and does not
                            // save progress.
                            if (selectedIndex == 0) {
                                startLevel(false);
                                setStage(17);
                            } else {
                                setStage(12);
                            }
                        }
                    }
                    if (message == 2) {
                        if (!animating && !flagAu2) {
                            return;
                        }
                        drawImage(backgroundImage2, 0, 0, 0);
                        if (!isLayerAnimating(18, 0)) {
                            drawCaption(18, 0, 0, 0);
                            drawItemText(18, 1, 0, 0);
                            if (selectedIndex == 0) {
                                drawCaptionFrame(18, 3, 0, 0);
                                drawCaptionFrame(18, 4, 0, 0);
                                drawCaption(18, 6, 0, 0);
                                drawCaption(18, 7, 0, 0);
                            } else {
                                drawCaptionFrame(18, 2, 0, 0);
                                drawCaptionFrame(18, 5, 0, 0);
                                drawCaption(18, 8, 0, 0);
                                drawCaption(18, 9, 0, 0);
                            }
                        }
                    }
                    if (message == 3) {
                        freeLayer(18, false);
                    }
                    if (message == 4) {
                        selectedIndex = 1;
                    }
                    return;
                }
                case 28: {
                    if (message == 0) {
                        setTransition(-1, 4, false);
                        loadLayer(30, true, true);
                        newHighScore = false;
                        // The line at string 320 shows only on the first visit with curIndex 1;
                        // introShown is then stored through saveSettings(2).
                        if (curIndex == 1 && !introShown) {
                            introShown = true;
                            newHighScore = true;
                            saveSettings(2);
                        }
                    }
                    if (message == 3) {
                        freeLayer(30, false);
                    }
                    // The 32768 key goes to 18, which then sees lastScreen 28 and changes how it
                    // can be left.
                    if (message == 1 && isKeyHeld(32768)) {
                        setStage(18);
                        queueKey(36);
                    }
                    if (message == 2) {
                        drawImageAt(screenGraphics, backgroundImage2, 0, 0, 0);
                        drawLayer(30);
                        drawTextCentered(getLocalizedString(180).toUpperCase(), 30, 1, 0, 0);
                        if (newHighScore) {
                            drawTextCentered(getLocalizedString(320), 30, 2, 0, 0);
                            return;
                        }
                    }
                    return;
                }
                case 30:
                    runState30(message);
                    return;
                default: {
                    new StringBuffer().append("State [").append(currentScreen2).append("] is undefined. Message sent was: ")
                            .append(message);
                    break;
                }
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentScreen2).append("]");
            return;
        }
    }
}
