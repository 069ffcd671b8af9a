/*
 * Runs a game's frame loop on its own thread and paints each frame, with all state in static
 * fields shared by the loop, paint() and the static helpers. Each pass of run() repaints and waits
 * for the paint, keeps the backlight lit, and folds the key bits gathered since the last pass into
 * per-frame pressed and held state. It then steps the cheat-code menu and screen changes through
 * handleMessage, and sleeps to hold about frameDelay milliseconds per frame. paint() measures
 * frameDelta, ages the per-slot flag counters, picks a drawing target and overlays heap, FPS and
 * message text. Other helpers drive a timed key-prompt stage, turn game actions into SoundLoader
 * requests and compute fixed-point angles from lookup tables.
 */
import com.nokia.mid.ui.DeviceControl;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {
    static boolean active;
    private static boolean cheatsOn;
    static Player player;
    static Unit altEntry;
    static Unit primaryUnit;
    static Unit secondaryUnit;
    static boolean soundOn;
    public static Marker[] entities;
    public static int cursorX;
    public static Actor activeDialog;
    private static int lastScreen;
    public static int currentScreen2;
    public static int inputState;
    private static boolean isLoading;
    private static boolean screenChanged;
    private static int fadeLevel2;
    private static int frameTimer;
    public static Animation[] fonts;
    public static Animation[] sprites;
    private static int activeIndex;
    private static long animTime;
    private static short[] flagBits;
    private static boolean animating;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsTimeStamp;
    private static long backlightTime;
    private static int fadeTimer;
    private static long lightTime;
    private static int leftSoftKey;
    public static int score;
    private static boolean inMenu;
    private static int[] indices;
    private static int[] lineIndexA;
    private static int[] ids;
    private static int[] currentList;
    private static int menuTimer;
    private static boolean inGame;
    private static boolean dirty;
    private static int modeIndex;
    private static int lastAction;
    private static String cheatInput;
    private static int returnState;
    private static boolean dirty2;
    private static boolean useAltKeys;
    private static int playTime;
    private static char[] textChars;
    private static int[] hitCounts;
    private static int cooldown;
    private static long elapsed;
    private static boolean dirtyFlagD;
    public static int curIndex;
    public static int maxCount;
    private static Animation[] characterLayers;
    private static String dialogText;
    public static int blinkTimer;
    public static int[] randomTable;
    static boolean extraFlag;
    public static final int[] actionKeysA;
    public static final int[] actionKeysB;
    public static final int[] actionKeysC;
    public static int activeCount;
    public static Unit[] activeObjects;
    public static boolean entitiesDirty;
    /**
     * Keys newly pressed this frame, set once per loop pass from the pressed bits minus any
     * released in the same interval.
     */
    static int keyState;
    private static int keyPressedBits;
    private static int keyHeldBits;
    static int keyEventBits;
    /**
     * Frames the held key set has stayed unchanged; see the update in run() for its exact
     * counting.
     */
    static int holdTicks;
    private static int keysReleased;
    private static int lastKeyCode;
    private static int framesSincePress;
    /**
     * Per-key-bit count of frames since that bit was last newly pressed; run() ages all 20 entries
     * once per pass.
     */
    private static int[] keyRepeat;
    /**
     * Key sequence that opens the cheat menu, matched one entry per new press while cheatOpening
     * is set.
     */
    private static int[] openCheatKeys;
    /**
     * Keys that pick a cheat command once the menu is open; the matching position is passed to
     * handleMenuCommand.
     */
    private static int[] closeCheatKeys;
    private static boolean cheatOpening;
    private static int cheatIndex;
    private static boolean cheatOpen;
    private static boolean cheatActive;
    public static boolean cheatMode;
    private static boolean showFps;
    private static boolean loaded;
    private static String lastSection;
    private static int messageTimer;
    /**
     * While true, cameraOffset is frameDelta divided by repeatCount, e.g. a 60 ms frame with
     * repeatCount 3 gives 20.
     */
    public static boolean repeating;
    public static int repeatCount;
    public static int cameraOffset;
    private static boolean canSave;
    private static boolean canLoad;
    private static byte[] flakeAge;
    public static String[] labels;
    private static short[] fillBuffer;
    private static byte[] byteTableB2;
    private static SoundPlayer currentStage2;
    private static int stageType;
    private static int[] lookupD;
    private static int[] spriteOffsets;
    private static int stageIndex;
    private static int stageTimer;
    public static boolean stageActive;
    private static int colorValue;
    public static int fadeAlpha;
    private static boolean inputReady;
    public static boolean autoFire;
    public static final int[] keyMap;
    private static byte[] blockedKeysA;
    private static byte[] blockedKeysB;
    private static byte[] blockedKeysC;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    private static Graphics offscreen = null;
    static boolean suspended;
    /**
     * startThread launches the loop only when this is negative; run() keeps looping while it is
     * zero or more, and stopThread or any caught exception sets it to -1.
     */
    private static int runState;
    private static long currentTime;
    private static boolean forceRedraw;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target frame period in milliseconds; run() sleeps whatever part of it the frame did not use.
     */
    private static int frameDelay = 62;
    private long lastFrameTime;
    static int frameDelta;
    private static long startTime;
    private static int accumTime;
    static int frameCounter;
    /**
     * flagsCur holds per-slot counters aged by paint(); flagsPrev keeps each slot's value from
     * before the latest aging.
     */
    private static byte[] flagsPrev;
    private static byte[] flagsCur;
    /**
     * While positive, paint() clears every flag slot each frame; Integer.MAX_VALUE is never
     * counted down, so it holds the clearing until reset.
     */
    private static int shakeTimer;
    private static int flagCount = 25;
    static final int tableSize;
    private static Random random;
    private static int[] loadedInts;
    private static int[] angleTable;
    private static int fullCircle;
    private static int quarterPos;
    private static int halfPos;
    private static int threeQuarterPos;
    private static int fullPeriod;
    private static byte[][] bitmapRows;
    private static boolean overlayEnabled;
    private static boolean canvasReady;
    private static Image backgroundImage2;
    private static Graphics bufferGraphics;
    private static int animTick;
    private static int flashY;

    /**
     * Replaces any previous prompt player with a new one built from sprites[12] at (88,110),
     * rewinds to step 0 with a zero timer and marks the stage active so updateStage and
     * renderStage act on it.
     */
    public static void startStage(int x, int t, int n) {
        if (currentStage2 != null) currentStage2 = null;
        stageType = 1;
        currentStage2 = new SoundPlayer(sprites[12], 88, 110);
        stageIndex = 0;
        stageTimer = 0;
        stageActive = true;
    }

    /**
     * Returns 0 when no stage runs or the last step timed out, 1 when the key is pressed on the
     * last step, 2 when it is pressed on an earlier step, and 3 while the stage keeps running.
     */
    public static int updateStage() {
        if (!stageActive) return 0;
        // Any press of the key tested with stageType ends the stage at once; only the step reached
        // decides between 1 and 2.
        if (isKeyHeld(stageType)) {
            if (stageIndex == spriteOffsets.length - 1) {
                stopStage();
                return 1;
            } else {
                stopStage();
                return 2;
            }
        } else {
            stageTimer += frameDelta;
            // Each step lasts the time in spriteOffsets for its index: with spriteOffsets[0] of
            // 300 and 62 ms frames, the fifth frame brings the timer to 310 and moves on to step
            // 1.
            if (stageTimer > spriteOffsets[stageIndex]) {
                stageIndex++;
                stageTimer = 0;
                if (stageIndex >= spriteOffsets.length) {
                    stopStage();
                    return 0;
                }
            }
            // The frame shown for a step comes from lookupD at the same index, so lookupD needs at
            // least as many entries as spriteOffsets.
            currentStage2.setFrame(lookupD[stageIndex], -1);
            return 3;
        }
    }

    public static void renderStage() {
        if (stageActive) {
            currentStage2.advance(frameDelta);
            currentStage2.refresh();
        }
    }

    /**
     * Ending a stage by key or by timeout both clear the player, so renderStage stops drawing, and
     * reset the input state.
     */
    private static void stopStage() {
        stageActive = false;
        currentStage2 = null;
        resetInput();
    }

    /**
     * Paints only the first activeCount entries of activeObjects, in array order.
     */
    private static void paintOverlays(Graphics g) {
        for (int i = 0; i < activeCount; i++) activeObjects[i].paint(g);
    }

    /**
     * White fade color at alpha 0.
     */
    public static void resetFade() {
        colorValue = 0xffffff;
        fadeAlpha = 0;
    }

    /**
     * Black fade color at alpha 127, about half of the 0..255 range; the coordinates are not read.
     */
    public static void setDarkFade(int x, int y) {
        colorValue = 0;
        fadeAlpha = 127;
    }

    public static boolean isSkipAllowed(int x, int y) {
        return false;
    }

    /**
     * Sound requests are dropped while inputReady is false.
     */
    private static void sendKey(int key, int state) {
        if (inputReady)
            SoundLoader.playSound(key, state);
    }

    /**
     * While the player is mounted, only ids 25 and 35 get through; every id that passes is sent
     * with state 1.
     */
    public static void queueKey(int i) {
        if (inputReady) {
            if (player != null
                    && player.isMounted()
                    && (i != 25 && i != 35)) return;
            sendKey(i, 1);
        }
    }

    /**
     * Translates an index through keyMap; the request is sent with state 0 when flag 8 is set and
     * with state 1 otherwise.
     */
    private static void pressMapped(int i) {
        if (hasFlag(8)) {
            sendKey(keyMap[i], 0);
        } else {
            sendKey(keyMap[i], 1);
        }
    }

    /**
     * Maps action codes to sound ids through queueKey, e.g. action 10 sends 33 and action 5 sends
     * 21; codes not listed do nothing.
     */
    public static void handleAction(int action) {
        switch (action) {
            case 0:
            case 11:
            case 22:
                // Actions 0, 11 and 22 are ignored while sound channels 0 and 1 are both playing.
                if (SoundLoader.isSoundPlaying(0)
                        && SoundLoader.isSoundPlaying(1)) return;
                queueKey(22);
                return;
            case 1:
            case 3:
                queueKey(24);
                return;
            case 4:
            case 7:
            case 10:
            case 13:
            case 21:
                queueKey(33);
                return;
            case 5:
                queueKey(21);
                return;
            case 6:
            case 19:
                // Actions 6 and 19 send 25 only when not mounted, even though queueKey itself
                // would let id 25 through while mounted.
                if (!player.isMounted()) {
                    queueKey(25);
                    return;
                }
                break;
            case 8:
                queueKey(45);
                return;
            default:
                break;
        }
    }

    /**
     * Linear scan; an empty table returns true, and since the entries are bytes, a keyCode outside
     * -128..127 never matches any of them.
     */
    private static boolean isNotInKeysC(int keyCode) {
        for (int i = 0; i < blockedKeysC.length; i++) {
            if (blockedKeysC[i] == keyCode) return false;
        }
        return true;
    }

    private static boolean isNotInKeysB(int keyCode) {
        for (int i = 0; i < blockedKeysB.length; i++) {
            if (blockedKeysB[i] == keyCode) return false;
        }
        return true;
    }

    private static boolean isNotInKeysA(int keyCode) {
        for (int i = 0; i < blockedKeysA.length; i++) {
            if (blockedKeysA[i] == keyCode) return false;
        }
        return true;
    }

    /**
     * Starts the loop only when none runs: it restores the 176x220 default size, allocates both
     * flag arrays, and seeds the shared Random from the clock, reusing an existing instance.
     * runState is set to 0 before the thread starts so the loop's first test passes.
     */
    protected final void startThread() {
        if (runState >= 0) return;
        screenWidth = 176;
        screenHeight = 220;
        flagsPrev = new byte[flagCount];
        flagsCur = new byte[flagCount];
        long time = System.currentTimeMillis();
        if (random == null) {
            random = new Random(time);
        } else {
            random.setSeed(time);
        }
        runState = 0;
        new Thread(this).start();
    }

    /**
     * Safe to call repeatedly; only the first call stops all sound, and while suspended run()
     * idles in 1 ms sleeps.
     */
    protected static void pauseAudio() {
        if (!suspended) {
            suspended = true;
            SoundPlayer.stopAll();
        }
    }

    protected final void resumeGame() {
        if (suspended) {
            // Sets all three timestamps to now so the first frameDelta after a pause is near zero
            // instead of the pause length.
            currentTime = startTime = lastFrameTime = System.currentTimeMillis();
            suspended = false;
            setFullScreen();
            forceRedraw = true;
            if (!painting) repaint();
            // Flag counters are zeroed so keys held before the pause do not carry over into the
            // resumed frames.
            clearFlags2();
        }
    }

    /**
     * Only records the new size; drawing code elsewhere still uses the fixed 176x220 clip.
     */
    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void setFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this)
            display.setCurrent(this);
    }

    /**
     * The loop exits at its next test; run() then frees the flag and bitmap arrays and calls
     * notifyDestroyed.
     */
    protected static final void stopThread() {
        runState = -1;
    }

    public final void run() {
        try {
            setFullScreen();
            painting = false;
            while (runState >= 0) {
                if (suspended) {
                    // Clamping to the current time keeps a clock that moved backwards from
                    // stretching the first sleep after resuming.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                    continue;
                }
                repaint();
                serviceRepaints();
                // Every 2 seconds, flashBacklight is called with 0 and then 100 milliseconds to
                // keep the display lit.
                if (System.currentTimeMillis() - backlightTime > 2000L) {
                    Display.getDisplay(GloftGRFS.instance).flashBacklight(0);
                    Display.getDisplay(GloftGRFS.instance).flashBacklight(100);
                    backlightTime = System.currentTimeMillis();
                }
                // Any key reported by findLowestKeyBit restarts the idle timer; after 5 idle
                // seconds the lights are set to level 100 and the timer restarts.
                if (findLowestKeyBit() != -1) lightTime = System.currentTimeMillis();
                if (System.currentTimeMillis() - lightTime > 5000L) {
                    DeviceControl.setLights(0, 100);
                    lightTime = System.currentTimeMillis();
                }
                fadeTimer++;
                cameraOffset = frameDelta;
                if (repeating) cameraOffset /= repeatCount;
                GameCanvas canvas = this;
                // A pending screen load first sends message 3, then makes inputState the current
                // screen, keeps the old one in lastScreen and marks inputState -1. Setting
                // screenChanged makes message 0 run in the same pass.
                if (isLoading) {
                    canvas.handleMessage(3);
                    isLoading = false;
                    screenChanged = true;
                    lastScreen = currentScreen2;
                    currentScreen2 = inputState;
                    inputState = -1;
                }
                if (screenChanged) {
                    screenChanged = false;
                    // A screen change restarts the per-screen fade and time counters before
                    // message 0 runs.
                    fadeLevel2 = 0;
                    frameTimer = 0;
                    canvas.handleMessage(0);
                }
                if (forceRedraw) resetInput();
                if (keyState != 0) {
                    lastKeyCode = keyState;
                    framesSincePress = 0;
                    // Example: keyState 5, binary 101, zeroes keyRepeat[0] and keyRepeat[2], and
                    // the increment below then makes both 1.
                    int tmp = keyState;
                    int idx = 0;
                    // Restart the repeat counter of every newly pressed key
                    while (tmp != 0) {
                        if (tmp % 2 == 1) keyRepeat[idx] = 0;
                        idx++;
                        tmp = tmp >> 1;
                    }
                }
                for (int j = 0; j < 20; j++) keyRepeat[j]++;
                framesSincePress++;
                // The held set changing restarts holdTicks at -1, and each pass whose previous
                // held set was non-empty adds one; a key held from rest therefore reads -1, 0, 1,
                // ... on successive passes.
                if (keyEventBits != keyHeldBits) holdTicks = -1;
                if (keyEventBits != 0) holdTicks++;
                keyEventBits = keyHeldBits;
                // Bits released in the same interval are removed from both the new presses and the
                // held set; the accumulators are then zeroed so the next pass sees only key events
                // that arrive after this point.
                keyState = keyPressedBits & ~keysReleased;
                keyHeldBits &= ~keysReleased;
                keyPressedBits = 0;
                keysReleased = 0;
                // Cheat menu: a key sequence opens it, a selection key picks a command
                cheatCheck:
                if (cheatsOn) {
                    // With the menu open, this key always runs command 0.
                    if (isKeyHeld(0x40000)) {
                        if (cheatOpen) handleMenuCommand(0);
                    } else {
                        if (isKeyHeld(0x80000)) {
                            // The opening key only arms the sequence; leaving the labelled block
                            // skips the sequence check this pass, so the opening press itself is
                            // not matched against openCheatKeys[0].
                            if (!cheatOpen) {
                                cheatOpening = true;
                                cheatIndex = 0;
                                break cheatCheck;
                            }
                            for (int i = 0; i < closeCheatKeys.length; i++) {
                                if ((lastKeyCode & closeCheatKeys[i]) != 0) {
                                    handleMenuCommand(i);
                                    break cheatCheck;
                                }
                            }
                            // An opening key whose last key code matches no close key shuts the
                            // menu and shows "Close Cheat" for 30 paints.
                            cheatOpening = false;
                            cheatOpen = false;
                            lastSection = "Close Cheat";
                            messageTimer = 30;
                        }
                    }
                    if (cheatOpening) {
                        // The next expected key advances the sequence, and completing it opens the
                        // menu with a 30-paint notice; any other new press starts the sequence
                        // over.
                        if (isKeyHeld(openCheatKeys[cheatIndex])) {
                            cheatIndex++;
                            if (cheatIndex >= openCheatKeys.length) {
                                cheatOpen = true;
                                cheatOpening = false;
                                cheatIndex = 0;
                                lastSection = "Open Cheat";
                                messageTimer = 30;
                            }
                        } else if (keyState != 0) {
                            cheatOpening = false;
                            cheatIndex = 0;
                        }
                    }
                }
                if (inGame) {
                    if (activeIndex != -1) {
                        // With modeIndex 1, the mask chosen by useAltKeys flips returnState
                        // between 0 and 1 and sends id 35.
                        if (modeIndex == 1) {
                            int expected = 3332;
                            if (useAltKeys) expected = 12368;
                            if (isKeyHeld(expected)) {
                                returnState = (returnState + 1) % 2;
                                animating = true;
                                queueKey(35);
                            }
                        }
                        // This mask sends 36 when returnState is 1 and 34 otherwise, then sets
                        // menuTimer to 3, marks dirty, calls setMenuState(-1) and resets animTime.
                        if (isKeyHeld(49184)) {
                            if (returnState == 1) {
                                queueKey(36);
                            } else {
                                queueKey(34);
                            }
                            menuTimer = 3;
                            dirty = true;
                            setMenuState(-1);
                            animTime = 0L;
                        }
                        if (modeIndex == 1 && dirty2 && isKeyHeld(65536)) {
                            queueKey(34);
                            returnState = 0;
                            dirty = true;
                            menuTimer = 3;
                            setMenuState(-1);
                            animTime = 0L;
                        }
                    }
                    // cheatInput is compared with == here, so it matches only when it is the same
                    // String object that getLocalizedString(103) returns.
                    if ((lastAction == 44 || lastAction == 102 || lastAction == 41)
                            || modeIndex == 0
                            && cheatInput == getLocalizedString(103)) {
                        // The cooldown drains by frameDelta only on frames shorter than 350 ms;
                        // below 116, autoFire restarts sound 0 whenever it is not playing.
                        if (cooldown > 0 && frameDelta < 350) {
                            if (cooldown < 116) {
                                if (autoFire && !SoundLoader.isSoundPlaying(0))
                                    sendKey(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                    }
                    // If updateTransition leaves the game, message 1 runs in the same pass rather
                    // than the next.
                    updateTransition(true);
                    if (!inGame) {
                        canvas.handleMessage(1);
                    }
                } else {
                    canvas.handleMessage(1);
                }
                fadeLevel2++;
                playTime += frameDelta;
                SoundPlayer.updateTimers();
                frameTimer += frameDelta;
                forceRedraw = false;
                long currentTimeMs = System.currentTimeMillis();
                lastFrameTime = Math.min(lastFrameTime, currentTimeMs);
                // Sleeps the unused part of the frame, at least 1 ms: a pass that took 40 ms
                // sleeps 22 ms, and one that took 80 ms sleeps 1 ms.
                Thread.sleep(Math.max(1L, frameDelay - (currentTimeMs - lastFrameTime)));
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception localException) {
            runState = -1;
        }
        flagsPrev = null;
        flagsCur = null;
        bitmapRows = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics device) {
        GameCanvas canvas = this;
        // The device Graphics is kept in offscreen only while this paint runs and is cleared at
        // the end.
        offscreen = device;
        if (suspended) {
            return;
        }
        // The painting flag stops a nested call from repeating the per-frame work; resumeGame also
        // checks it before calling repaint.
        if (!painting) {
            painting = true;
            for (int i = 0; i < flagCount; i++) {
                flagsPrev[i] = flagsCur[i];
                if (flagsCur[i] != 0) {
                    // A negative counter clears on the next paint. Positive counters grow by one
                    // per paint up to 126, which keeps the byte short of overflow. Slots 18 and up
                    // are negated right after growing, so they act once: slot 20 at 1 becomes -2
                    // and then 0 on the next paint.
                    if (flagsCur[i] < 0) {
                        flagsCur[i] = 0;
                    } else {
                        if (flagsCur[i] < 126) {
                            flagsCur[i]++;
                            if (i >= 18)
                                flagsCur[i] = (byte) -flagsCur[i];
                        }
                    }
                }
            }
            if (shakeTimer > 0) {
                if (shakeTimer != Integer.MAX_VALUE) shakeTimer -= frameDelta;
                clearFlags2();
            }
            currentTime = System.currentTimeMillis();
            // frameDelta is clamped to 0..1000 ms, so a 3-second stall counts as 1000 and a clock
            // moved backwards counts as 0.
            frameDelta = (int) (currentTime - startTime);
            if (frameDelta < 0) frameDelta = 0;
            if (frameDelta > 1000) frameDelta = 1000;
            startTime = currentTime;
            accumTime += frameDelta;
            frameCounter++;
            try {
                // When the overlay is enabled and isDirty reports true, drawing goes to
                // bufferGraphics, and the buffer is copied to the device at the end of paint.
                if (overlayEnabled && isDirty()) {
                    backBuffer = bufferGraphics;
                    screenGraphics = backBuffer;
                } else {
                    backBuffer = device;
                    screenGraphics = backBuffer;
                }
                // In game, redrawing happens only when animating or forced. leftSoftKey, score and
                // inMenu are saved first, the mode-specific setTransition call and
                // updateMenuLabels run, and the saved values are then passed back to
                // setTransition.
                if (inGame) {
                    if (animating || forceRedraw) {
                        canvas.handleMessage(2);
                        int tmpLeft = leftSoftKey;
                        int tmpScore = score;
                        boolean tmpInMenu = inMenu;
                        if (modeIndex == 1) {
                            if (dirty2) {
                                if (currentScreen2 == 6) {
                                    setTransition(-7, -6, false);
                                } else {
                                    setTransition(2, 0, true);
                                }
                            } else {
                                if (lastAction != 30) {
                                    setTransition(-7, -6, false);
                                }
                            }
                        } else {
                            setTransition(-1, -6, false);
                        }
                        updateMenuLabels();
                        setTransition(tmpScore, tmpLeft, tmpInMenu);
                        animating = true;
                    }
                } else {
                    canvas.handleMessage(2);
                    updateMenuLabels();
                    animating = true;
                }
                if (inputState == 12 && isDirty()) {
                    animTick = 0;
                }
                if (inputState == 17 && canSave) setDirtyBit(0);
                if (inputState == 17 && canLoad) setFlag(4);
                if (loaded) {
                    // Heap readout in kilobytes with used = total - free; 2048K total and 512K
                    // free shows "HEAP = 1536K / 2048K".
                    int a = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                    int b = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                    if (fonts != null && fonts[3] != null && fonts[3].getText() != null) {
                        setClipRect(0, 0, 176, 220);
                        screenGraphics.setColor(0xff000000);
                        fillRect(0, 0, 88, 20);
                        fonts[3].setLayer(0);
                        fonts[3].drawText(screenGraphics, new StringBuffer().append("HEAP = ")
                                .append(b - a).append("K / ").append(b).append("K").toString(), 5, 5, 20);
                    }
                }
                if (showFps) {
                    fpsFrames++;
                    long nowMs;
                    if ((nowMs = System.currentTimeMillis()) - fpsTimeStamp > 1000L) {
                        // Recomputed about once per second from frames and elapsed time: 15 frames
                        // over 1200 ms gives 12.
                        fpsValue = 1000 * fpsFrames / (int) (nowMs - fpsTimeStamp);
                        fpsFrames = 0;
                        fpsTimeStamp = nowMs;
                    }
                    if (fonts != null && fonts[3] != null && fonts[3].getText() != null) {
                        setClipRect(0, 0, 176, 220);
                        screenGraphics.setColor(0xff000000);
                        fillRect(0, 20, 58, 20);
                        // The displayed rate is raised to 7 on any screen except screen 4.
                        if (fpsValue < 7 && currentScreen2 != 4) fpsValue = 7;
                        fonts[3].setLayer(0);
                        fonts[3].drawText(screenGraphics,
                                new StringBuffer().append("FPS = ").append(fpsValue).toString(), 5, 25, 20);
                    }
                }
                if (lastSection != null) {
                    // The message stays up for messageTimer more paints, counting down one per
                    // paint, and is dropped once the count reaches 0.
                    if (messageTimer <= 0) {
                        lastSection = null;
                    } else {
                        messageTimer--;
                        screenGraphics.setColor(0xff000000);
                        fillRect(0, 0, 58, 20);
                        screenGraphics.setColor(0xffffffff);
                        drawText(lastSection, 0, 0, 20);
                    }
                }
                if (overlayEnabled && canvasReady) {
                    if (isDirty()) {
                        backBuffer = device;
                        screenGraphics = backBuffer;
                        // Copies the buffered frame to the device at the top-left corner and
                        // switches drawing back to the device.
                        drawImageAt(device, backgroundImage2, 0, 0, 20);
                        flashY = 0;
                    }
                }
            } catch (Exception localException) {
                // An exception while painting stops the loop thread at its next test.
                runState = -1;
            }
            painting = false;
            offscreen = null;
        }
    }

    private static void clearFlags2() {
        // The null test allows calls before startThread has allocated the arrays, e.g. from
        // resumeGame.
        if (flagsPrev == null || flagsCur == null) return;
        for (int j = 0; j < flagCount; j++) {
            flagsPrev[j] = 0;
            flagsCur[j] = 0;
        }
    }

    // Converts an integer to 8.8 fixed point
    static final int toFixed(int v) {
        return v << 8;
    }

    // Converts 8.8 fixed point to an integer, rounding to nearest
    static final int fromFixed(int v) {
        // Example: 384, which is 1.5 in 8.8, becomes (384 + 128) >> 8 = 2.
        return v + 128 >> 8;
    }

    /**
     * Returns a value from low up to high - 1, taken from the magnitude of a random int modulo the
     * span; when low equals high it returns high. With low 5, high 8 and a draw of 10, the result
     * is 5 + 10 % 3 = 6.
     */
    static int randomRange(int low, int high) {
        if (high != low) {
            int value;
            if ((value = random.nextInt()) < 0) value = -value;
            return low + value % (high - low);
        } else {
            return high;
        }
    }

    static final int randomInt() {
        return random.nextInt();
    }

    /**
     * Converts degrees to table units in proportion to fullCircle; the multiply happens before the
     * divide so fractions are not lost early.
     */
    static final int scaleAngle(int angle) {
        return angle * fullCircle / 360;
    }

    /**
     * Treats 256 units as a full circle: 64 gives 64 * 360 >> 8 = 90.
     */
    static final int toDegrees(int angle) {
        return angle * 360 >> 8;
    }

    static final int cosFixed(int angle) {
        // Reads the same table at quarterPos minus the angle.
        return sineFixed(quarterPos - angle);
    }

    // Sine lookup using a quarter-wave table mirrored into the other quadrants
    static int sineFixed(int angle) {
        // The mask with fullPeriod - 1 wraps the angle into one period, which needs fullPeriod to
        // be a power of two. Indices up to quarterPos read loadedInts directly, and the others are
        // mirrored back into 0..quarterPos with the signs below.
        if (angle < 0) angle = -angle;
        int index;
        if ((index = angle & fullPeriod - 1) <= quarterPos) return loadedInts[index];
        if (index < halfPos) return -loadedInts[halfPos - index];
        if (index <= threeQuarterPos) return -loadedInts[index - halfPos];
        return loadedInts[fullPeriod - index];
    }

    private static int tanFixed(int a) {
        int sine;
        // Returns Integer.MAX_VALUE when the sine entry is 0, avoiding a division by zero;
        // otherwise the cosine over sine ratio in 8.8.
        if ((sine = sineFixed(a)) == 0) return Integer.MAX_VALUE;
        return (cosFixed(a) << 8) / sine;
    }

    // Binary search between start and end for the angle whose tangent value matches targetTan
    private static int binarySearchAngle(int start, int end, int targetTan) {
        // Narrows the range until start and end are adjacent, then returns end when targetTan is
        // at least its value and start otherwise.
        while (start + 1 < end) {
            int mid = start + end >> 1;
            if (targetTan > tanFixed(mid)) {
                start = mid;
                continue;
            }
            end = mid;
        }
        if (targetTan >= tanFixed(end)) return end;
        return start;
    }

    static int quadrantLookup(int dx, int dy) {
        // The table is built on the first call and reused afterwards, with tableSize + 1 entries
        // covering ratio indices 0..tableSize.
        if (angleTable == null) {
            angleTable = new int[tableSize + 1];
            for (int i = 0; i < tableSize + 1; i++) {
                int temp2 = tableSize;
                if (temp2 > 0) {
                    angleTable[i] =
                            i > 0
                                    ? binarySearchAngle(0, quarterPos, i * tableSize / temp2)
                                    : i == 0 ? 0 : binarySearchAngle(threeQuarterPos, fullPeriod,
                                    i * tableSize / temp2);
                } else {
                    angleTable[i] =
                            temp2 == 0
                                    ? i > 0 ? quarterPos : i == 0 ? 0 : threeQuarterPos
                                    : i > 0
                                    ? binarySearchAngle(quarterPos, halfPos, i * tableSize / temp2)
                                    : i == 0 ? halfPos : binarySearchAngle(halfPos, threeQuarterPos,
                                    i * tableSize / temp2);
                }
            }
        }
        // A zero dx maps straight to quarterPos, 0 or threeQuarterPos by the sign of dy, so the
        // ratio below never divides by zero.
        if (dx == 0) {
            if (dy > 0) return quarterPos;
            if (dy == 0) return 0;
            return threeQuarterPos;
        }
        // Each octant divides the smaller magnitude by the larger, so the index never exceeds
        // tableSize. The table angle is then placed relative to 0, quarterPos, halfPos,
        // threeQuarterPos or fullPeriod. For dx 10 and dy 5 the result is angleTable[tableSize /
        // 2].
        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) return angleTable[dy * tableSize / dx];
                return quarterPos - angleTable[dx * tableSize / dy];
            }
            if (dx >= -dy) return fullPeriod - angleTable[-dy * tableSize / dx];
            return threeQuarterPos + angleTable[dx * tableSize / -dy];
        }
        if (dy >= 0) {
            if (-dx >= dy) return halfPos - angleTable[dy * tableSize / -dx];
            return quarterPos + angleTable[-dx * tableSize / dy];
        }
        if (-dx >= -dy) return halfPos + angleTable[-dy * tableSize / -dx];
        return threeQuarterPos - angleTable[-dx * tableSize / -dy];
    }
}
