/*
 * Runs the per-frame game logic for a MIDP canvas: updateEntities rebuilds the frame's working
 * lists from the master entity list, then updateGameFrame steps the camera script and every listed
 * unit in a fixed order. All state is static and shared, so the lists filled by updateEntities
 * (activeSprites, activeObjects, menus) stay valid only until its next call. Platform key
 * callbacks turn key codes into bit masks that the query helpers test, and a debug menu toggles
 * cheat and display flags with a short status message. Positions are fixed point with 8 fractional
 * bits (256 units per pixel), rectangles are stored as [left, top, right, bottom], and the
 * remaining helpers clamp values, test ranges and rectangles, and approximate distances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: per-frame update of the game, entity list handling, key input state,
// cheat menu commands and small geometry and clamping helpers.
public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {
    static boolean active;
    static Player player;
    static Unit activeTileSet;
    static Unit dragSprite;
    static boolean soundOn;
    static boolean entityPending;
    static int currentStage;
    public static int lastScreen;
    public static int currentScreen2;
    public static int pendingScreen;
    public static int screenParam;
    public static int screenSubParam;
    public static Resource[] resources;
    public static Resource[] cachedResources;
    private static String statusText;
    private static short[] valueTable;
    private static long fpsTimeStamp;
    private static long lastFrameTime;
    private static long frameStartTime;
    public static int frameCount;
    private static boolean initDone;
    private static int[] indices;
    private static int[] heights;
    private static int[] offsets;
    private static int[] widths;
    private static boolean assetsReady;
    private static boolean repaintPending;
    private static boolean screenChanged;
    private static boolean inputLocked;
    private static short[][][] layerData;
    private static byte[] levelData;
    private static byte levelIndex;
    static byte areaIndex;
    private static Image backBuffer;
    private static boolean allUnlocked;
    public static int[] viewRect;
    private static int[] flagTable;
    /**
     * blockedArea and safeArea are fixed-point rectangles tested by updateEntities; an all-zero
     * rectangle overlaps nothing in rectsOverlap, so it excludes every unit that relies on
     * overlapping it.
     */
    public static int[] blockedArea;
    private static int[] safeArea;
    static boolean allowRetry;
    /**
     * Set by updateEntities to a listed kind-110 unit whose params[7] is 1; updateEntities never
     * clears anchor or allowRetry, so both persist across frames once set.
     */
    static Unit anchor;
    public static int activeCount2;
    /**
     * Holds at most 60 kind-2 units, refilled from entities2 on every updateEntities call.
     */
    public static Unit[] activeSprites;
    public static int entityTotal;
    /**
     * Master list of at most 1500 units; findEntityByUid binary-searches it by team, so every
     * removal keeps the surviving units in their existing order.
     */
    public static Unit[] entities2;
    public static int activeCount;
    /**
     * Drawable units, at most 199, kept ordered by priority and then by getSortKey.
     */
    public static Unit[] activeObjects;
    public static int countC;
    /**
     * Listed units that are neither kind 2 nor kind 110, at most 399; findSpriteById searches only
     * these.
     */
    public static Unit[] menus;
    static boolean finished;
    /**
     * When set, the next updateEntities first drops and releases every unit flagged 32768.
     */
    public static boolean entitiesDirty;
    static int keyState;
    /**
     * keyPressedBits and keysReleased only accumulate in the key callbacks; resetInput is what
     * clears them.
     */
    private static int keyPressedBits;
    private static int keyHeldBits;
    static int keyEventBits;
    static int holdTicks;
    private static int keysReleased;
    private static int lastKeyCode;
    private static int keyRepeat2;
    private static int[] keyRepeat;
    private static String[] menuLabels2;
    private static boolean cheatActive;
    public static boolean cheatMode;
    private static boolean adReady;
    private static boolean aeReady;
    public static boolean fullScreen;
    public static boolean paused;
    private static boolean loaded;
    private static String lastSection;
    /**
     * Set to 30 by each menu command that reports a status in lastSection.
     */
    private static int messageTimer;
    public static int cameraOffset;
    public static byte[][][] mapData;
    public static short[] tileIds;
    public static CameraScript cameraTarget;
    private static Viewport[] viewports;
    private static Viewport mainViewport;
    private static int bestScore;
    private static byte[] saveData;
    /**
     * drawRect paints through this, so it must be assigned before any drawing call.
     */
    public static Graphics screenGraphics = null;
    private static int animX;

    /**
     * Steps one frame after updateEntities has filled the lists. finished is computed first
     * because every update call below receives it, so all units see the same camera-script state
     * this frame.
     */
    private static void updateGameFrame() {
        finished = false;
        if (cameraTarget != null) {
            // The script advances by cameraOffset only once isDone reports true; finished is
            // raised only when that advance leaves it not stopped.
            if (cameraTarget.isDone()) {
                cameraTarget.advance(cameraOffset);
                if (!cameraTarget.stopped) {
                    finished = true;
                }
            }

            if (cameraTarget.isFinished()) {
                cameraTarget = null;
                // Clearing these masks at script end stops presses made during the script from
                // acting on the first free frame; 16416 is the digit-5 bit plus the bit for key
                // code -5, and 32768 and 65536 are the bits for -6 and -7.
                GameCanvas.clearKeys(16416);
                GameCanvas.clearKeys(32768);
                GameCanvas.clearKeys(65536);
            } else if (cameraTarget.finishing) {
                // A finishing script is run to completion within this frame, then the player's
                // animation offset and movement are reset so play resumes from a still state.
                while (!cameraTarget.isFinished()) {
                    cameraTarget.advance(cameraOffset);
                }

                animX = 0;
                clearMove();
                cameraTarget = null;
                GameCanvas.clearKeys(16416);
                GameCanvas.clearKeys(32768);
                GameCanvas.clearKeys(65536);
            }
        }

        // Sprites and listed units update before the tile set and the player, and targeting scans
        // run last so they see every unit's new position.
        for (int i = 0; i < activeCount2; i++) {
            activeSprites[i].update(finished);
        }

        for (int i = 0; i < countC; i++) {
            menus[i].update(finished);
        }

        Unit.tickFreezeTimer();
        // Runs only while a kind-110 unit has been listed; anchor.params[6] of 1 updates its
        // chain, 0 refreshes all units, and any other value does nothing.
        if (allowRetry && anchor != null) {
            if (anchor.params[6] == 1) {
                anchor.updateChain();
            } else if (anchor.params[6] == 0) {
                Unit.refreshAll();
            }
        }

        activeTileSet.update(finished);
        if (player.followTarget != null) {
            player.followTarget.update(finished);
        }

        // The ride target is updated before the player so the player reads its new state in the
        // same frame.
        if (player.cursorX()) {
            player.rideTarget.update(finished);
        }

        player.update(finished);
        if (player.inventory != null) {
            player.inventory.update(finished);
        }

        for (int i = 0; i < activeCount2; i++) {
            activeSprites[i].scanForTargets();
        }

        Unit.updateSelection(false);
    }

    /**
     * Rebuilds the frame's lists from entities2: each unit may enter the draw list activeObjects,
     * and separately either activeSprites (kind 2) or menus. Must run before updateGameFrame,
     * which iterates the counts set here.
     */
    private static void updateEntities() {
        activeCount = 0;
        countC = 0;
        activeCount2 = 0;
        currentStage = 0;
        player.tileOffsets(true);
        if (player.isOnRide()) {
            player.rideTarget.leader2 = null;
            // params[30] is 1728 while riding, lowered by a quarter of params[27] underwater; for
            // example params[27] of 400 gives 1728 - 100 = 1628.
            player.params[30] = 1728;
            if (player.isUnderwater()) {
                player.params[30] = 1728 - player.params[27] / 4;
            }
        }

        // Stable in-place compaction: kept trails i, so survivors slide down without reordering,
        // and every freed slot past kept is nulled.
        if (entitiesDirty) {
            int kept = 0;

            for (int i = 0; i < entityTotal; i++) {
                if ((entities2[i].flags & 32768) != 0) {
                    entities2[i].release();
                    entities2[i] = null;
                } else {
                    if (kept != i) {
                        entities2[kept] = entities2[i];
                        entities2[i] = null;
                    }

                    kept++;
                }
            }

            entityTotal = kept;
        }

        entitiesDirty = false;
        Unit.resetQueue();

        for (int index = 0; index < entityTotal; index++) {
            Unit unit = entities2[index];
            boolean enqueued = false;
            boolean drawable = false;
            unit.updateBounds(3);
            Unit candidate = unit;
            drawable = false;
            // Drawable rules in order: kinds 100 with params[0] of 6 or 22 show unless flagged 16;
            // the player's own kind-30 or kind-26 ride target never joins this list; kind 9 with
            // params[7] of 4 shows when touching safeArea; kinds 110 and 37, and units flagged 16
            // or 32768, are hidden.
            if (unit.kind == 100 && (candidate.params[0] == 6 || candidate.params[0] == 22) && (candidate.flags & 16) == 0) {
                drawable = true;
            } else if (candidate.kind != 30 || player.rideTarget != candidate) {
                if (candidate.kind != 26 || player.rideTarget != candidate) {
                    if (candidate.kind == 9 && candidate.params[7] == 4 && rectsOverlap(candidate.bounds, safeArea)) {
                        drawable = true;
                    } else if (candidate.kind == 110 || candidate.kind == 37) {
                        drawable = false;
                    } else if ((candidate.flags & 16) != 0 || (candidate.flags & 32768) != 0) {
                        drawable = false;
                    } else {
                        Unit checked = candidate;
                        boolean hiddenType = false;
                        // Kinds 100, 101 and 103 are hidden unless cheatMode is on.
                        if (!cheatMode && (checked.kind == 100 || checked.kind == 101 || checked.kind == 103)) {
                            hiddenType = true;
                        }

                        if (hiddenType) {
                            drawable = false;
                        } else {
                            // Flag 8 forces drawing regardless of position; otherwise the unit
                            // must touch blockedArea.
                            drawable = (candidate.flags & 8) != 0 || rectsOverlap(candidate.bounds, blockedArea);
                        }
                    }

                }
            }
            if (drawable) {
                Unit toInsert = unit;
                // Insertion sort into a full-capacity check of 199; a unit that does not fit is
                // skipped for drawing but can still be listed below.
                if (activeCount < 199) {
                    int slot;
                    for (slot = 0; slot < activeCount; slot++) {
                        Unit other = activeObjects[slot];
                        Unit current = toInsert;
                        boolean goesBefore = false;
                        if (toInsert.getPriority() < other.getPriority()) {
                            goesBefore = true;
                        } else if (current.getPriority() == other.getPriority() && getSortKey(current) < getSortKey(other)) {
                            goesBefore = true;
                        }

                        if (goesBefore) {
                            GameCanvas.insertSprite(activeObjects, toInsert, slot, activeCount);
                            activeCount++;
                            break;
                        }
                    }

                    // No earlier slot won, so the unit is appended at the end.
                    if (slot >= activeCount) {
                        GameCanvas.insertSprite(activeObjects, toInsert, activeCount, activeCount);
                        activeCount++;
                    }
                }

                // Flag-128 units are queued here at most once; enqueued stops the menus branch
                // below from queuing the same index again.
                if (unit.hasFlag(128)) {
                    Unit.enqueue(index);
                    enqueued = true;
                }
            }

            if (unit.kind == 2) {
                Unit sprite = unit;
                // The check allows slots 0 through 59, so at most 60 kind-2 units are kept.
                if (activeCount2 <= 59) {
                    GameCanvas.insertSprite(activeSprites, sprite, activeCount2, activeCount2);
                    activeCount2++;
                }
            } else {
                Unit checked = unit;
                Unit owner = unit;
                boolean excluded = false;
                // Kinds 0, 37, 200, 201 and 203 are never listed, nor the player's own ride target
                // (kind 30) or inventory (kind 38); any other kind is dropped when it shares a
                // team with the player's follow target.
                switch (unit.kind) {
                    case 0:
                    case 2:
                    case 37:
                    case 200:
                    case 201:
                    case 203:
                        excluded = true;
                        break;
                    case 30:
                        if (player.rideTarget == owner) {
                            excluded = true;
                        }
                        break;
                    case 38:
                        if (player.inventory == owner) {
                            excluded = true;
                        }
                        break;
                    default:
                        if (player.followTarget != null && owner.team == player.followTarget.team) {
                            excluded = true;
                        }
                }

                boolean listed = false;
                if (excluded) {
                    listed = false;
                } else if ((checked.flags & 32768) != 0 || (checked.flags & 32) != 0) {
                    listed = false;
                } else if ((checked.flags & 4) != 0 || rectsOverlap(checked.bounds, safeArea)) {
                    listed = true;
                }

                if (listed) {
                    // A listed kind-110 unit turns on the anchor logic instead of entering menus.
                    if (unit.kind == 110) {
                        allowRetry = true;
                        if (unit.params[7] == 1) {
                            anchor = unit;
                        }
                    } else {
                        // The first listed non-110 unit after entityPending was raised switches
                        // soundOn on, once.
                        if (entityPending) {
                            soundOn = true;
                            entityPending = false;
                        }

                        Unit menuEntry = unit;
                        if (countC < 399) {
                            GameCanvas.insertSprite(menus, menuEntry, countC, countC);
                            countC++;
                        }

                        if (!enqueued && unit.hasFlag(128)) {
                            Unit.enqueue(index);
                        }
                    }
                }
            }
        }

    }

    /**
     * Linear scan of menus for a matching team; negative ids short-circuit to null, and the first
     * match wins if ids repeat.
     */
    static Unit findSpriteById(int id) {
        if (id < 0) {
            return null;
        } else {
            for (int i = 0; i < countC; i++) {
                if (menus[i].team == id) {
                    return menus[i];
                }
            }

            return null;
        }
    }

    // Binary search over the entity list, which is kept sorted by id.
    static Unit findEntityByUid(int uid) {
        if (uid < 0) {
            return null;
        } else {
            int low = 0;
            int last = entityTotal - 1;
            // With distinct non-negative ids in ascending order, index k holds an id of at least
            // k, so uid cannot lie past index uid; uid 3 among 1000 units searches only indices 0
            // to 3.
            int high = Math.min(last, uid);

            while (low <= high) {
                int mid = (low + high) / 2;
                int midUid = entities2[mid].team;
                // An id of -1 is handled like a larger id and moves the search to the lower half.
                if (midUid != -1 && midUid <= uid) {
                    if (midUid < uid) {
                        low = mid + 1;
                    } else {
                        return entities2[mid];
                    }
                } else {
                    high = mid - 1;
                }
            }

            return null;
        }
    }

    static int getScoreValue() {
        return activeTileSet.getState();
    }

    static void sendCommand(int value) {
        activeTileSet.setState3(value);
    }

    static boolean isBusy() {
        return activeTileSet.canBeSeen();
    }

    /**
     * Converts both corners to screen pixels; width and height are taken from the fixed-point
     * difference shifted down, since subtraction binds before the shift.
     */
    private static void drawRect(int[] rect, int color) {
        if (rect != null) {
            screenGraphics.setColor(color);
            drawRect(unfixX(rect[0]), unfixY(rect[1]), rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
        }
    }

    /**
     * Releases every unit before dropping it, leaving the list empty.
     */
    private static void clearEntities() {
        for (int i = 0; i < entityTotal; i++) {
            entities2[i].release();
            entities2[i] = null;
        }

        entityTotal = 0;
    }

    /**
     * Kind-0 units are cast to Player and sorted by previousY; this assumes every kind-0 unit is a
     * Player.
     */
    static int getSortKey(Unit unit) {
        if (unit.kind != 0) {
            return unit.posY;
        } else {
            Player playerUnit = (Player) unit;
            return playerUnit.previousY;
        }
    }

    /**
     * Appends without sorting, so findEntityByUid needs sortEntitiesByUid to run after new units
     * are added; units past 1500 are dropped silently.
     */
    static void addEntity(Unit unit) {
        if (entityTotal < 1500) {
            entities2[entityTotal] = unit;
            entityTotal++;
        }

    }

    /**
     * Exchange sort on team comparing every pair i <= j, quadratic in entityTotal.
     */
    private static void sortEntitiesByUid(int unused) {
        for (int i = 0; i < entityTotal - 1; i++) {
            for (int j = i; j < entityTotal; j++) {
                if (entities2[i].team > entities2[j].team || entities2[i].team == -1) {
                    Unit swap = entities2[i];
                    entities2[i] = entities2[j];
                    entities2[j] = swap;
                }
            }
        }

    }

    /**
     * Gives each key its own bit: digits 0 to 9 (codes 48 to 57) map to bits 0 to 9, codes -1 to
     * -8 to bits 10 to 17, star (42) to bit 18 and pound (35) to bit 19; unknown codes give 0 and
     * add nothing.
     */
    private static int keyToBit(int keyCode) {
        switch (keyCode) {
            case -8:
                return 131072;
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void resetFlags() {
        cheatActive = false;
        cheatMode = false;
        adReady = false;
    }

    /**
     * Debug commands indexed by menuLabels2; toggles report the label, with " disable" appended
     * when switched off, and show it for 30 ticks.
     */
    private static void handleMenuCommand(int command) {
        switch (command) {
            case 0:
                if (currentScreen2 == 17) {
                    // Only on screen 17. Turning it off stops the player, resets its animation and
                    // drops ride, follow and drag links.
                    cheatActive = !cheatActive;
                    if (!cheatActive) {
                        player.speedX = 0;
                        player.speedY = 0;
                        player.setAnimCell(157, -1);
                        int weaponState;
                        // Weapon state 1 returns to mode 20 with bit 512 cleared (-513 is every
                        // bit but 512); state 12 uses mode 70 and sets that bit.
                        if ((weaponState = player.getWeaponState()) == 1) {
                            player.setMode(20);
                            player.flags &= -513;
                        } else if (weaponState == 12) {
                            player.setMode(70);
                            player.flags |= 512;
                        }

                        Player.clearTransient();
                        player.rideTarget = null;
                        player.followTarget = null;
                        dragSprite = null;
                    }

                    lastSection = menuLabels2[command];
                    if (!cheatActive) {
                        lastSection = lastSection + " disable";
                    }

                    messageTimer = 30;
                    return;
                }
                break;
            case 1:
                cheatMode = !cheatMode;
                lastSection = menuLabels2[command];
                if (!cheatMode) {
                    lastSection = lastSection + " disable";
                }

                messageTimer = 30;
                return;
            case 2:
                adReady = !adReady;
                lastSection = menuLabels2[command];
                if (!adReady) {
                    lastSection = lastSection + " disable";
                }

                messageTimer = 30;
                return;
            case 3:
                fullScreen = !fullScreen;
                lastSection = menuLabels2[command];
                if (!fullScreen) {
                    lastSection = lastSection + " disable";
                }

                messageTimer = 30;
                return;
            case 4:
                paused = !paused;
                lastSection = menuLabels2[command];
                if (!paused) {
                    lastSection = lastSection + " disable";
                }

                messageTimer = 30;
                return;
            case 5:
                // Cycles three display states: neither flag, then aeReady (FPS), then loaded
                // (heap), then back to neither.
                if (aeReady) {
                    aeReady = false;
                    loaded = true;
                    lastSection = " Show HEAP";
                } else if (loaded) {
                    aeReady = false;
                    loaded = false;
                    lastSection = " Show FPS/ heap disabled";
                } else if (!aeReady && !loaded) {
                    aeReady = true;
                    lastSection = " Show FPS";
                }

                messageTimer = 30;
                return;
            case 6:
                lastSection = menuLabels2[command];

                // Sets bit 0 in every weapon flag entry and sets params[14] and [15] to 3.
                for (int i = 0; i < Player.weaponFlags.length; i++) {
                    Player.weaponFlags[i] |= 1;
                }

                player.params[14] = 3;
                player.params[15] = 3;
                return;
            case 7:
                lastSection = menuLabels2[command];
                messageTimer = 30;
                allUnlocked = true;
                // bestScore is set to the length of flagTable before saveSettings(2) is called.
                bestScore = flagTable.length;
                GameCanvas.saveSettings(2);
                return;
            case 8:
                // Commands 8 and 9 act only on screen 17; elsewhere they fall through and do
                // nothing.
                if (currentScreen2 == 17) {
                    lastSection = menuLabels2[command];
                    messageTimer = 30;
                    GameCanvas.showTitle();
                    return;
                }
                break;
            case 9:
                if (currentScreen2 == 17) {
                    lastSection = menuLabels2[command];
                    messageTimer = 30;
                    GameCanvas.showMain();
                    return;
                }
        }

    }

    /**
     * keyPressedBits is not cleared here, so each press re-adds every key pressed since the last
     * resetInput into keyEventBits and keyHeldBits.
     */
    protected final void keyPressed(int keyCode) {
        keyPressedBits |= keyToBit(keyCode);
        keyEventBits |= keyPressedBits;
        keyHeldBits |= keyPressedBits;
    }

    /**
     * Released bits are removed from keyHeldBits; a later press puts them back, because keyPressed
     * ORs in the accumulated pressed bits.
     */
    protected final void keyReleased(int keyCode) {
        keysReleased |= keyToBit(keyCode);
        keyHeldBits &= ~keysReleased;
    }

    public static int getPadState(int pad) {
        return keyRepeat[0];
    }

    public static boolean isKeyDown(int mask) {
        return (keyEventBits & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * True only when keyState equals lastKeyCode exactly, so no other key may be down, and
     * keyRepeat2 is below 5.
     */
    public static boolean isKeyPressedOnce(int mask) {
        return (keyState & mask) != 0 && keyState == lastKeyCode && keyRepeat2 < 5;
    }

    /**
     * Scans the 20 bits keyToBit can produce and returns the lowest set one as a mask, or -1 when
     * none is set.
     */
    private static int findLowestKeyBit() {
        for (int bit = 0; bit < 20; bit++) {
            if ((keyState & 1 << bit) != 0) {
                return 1 << bit;
            }
        }

        return -1;
    }

    /**
     * Widens a digit bit to also cover its paired soft-key bit: 4 becomes 4|1024, 16 becomes
     * 16|4096, 32 becomes 32|16384, 64 becomes 64|8256's 8192, and 256 becomes 256|2048; other
     * masks pass through unchanged.
     */
    public static int mapKeyCode(int mask) {
        switch (mask) {
            case 4:
                return 1028;
            case 16:
                return 4112;
            case 32:
                return 16416;
            case 64:
                return 8256;
            case 256:
                return 2304;
            default:
                return mask;
        }
    }

    /**
     * holdTicks is set to -1 rather than 0.
     */
    public static void resetInput() {
        keyHeldBits = 0;
        keyEventBits = 0;
        keyState = 0;
        keyPressedBits = 0;
        keysReleased = 0;
        holdTicks = -1;
    }

    /**
     * Removes the keys from both the event and state masks, so neither isKeyDown nor isKeyHeld
     * reports them until they are set again.
     */
    public static void clearKeys(int mask) {
        keyEventBits &= ~mask;
        keyState &= ~mask;
    }

    /**
     * Reuses the array when one is given; either way the result is the all-zero rectangle that
     * rectsOverlap treats as empty.
     */
    public static int[] zeroRectOrNew(int[] rect) {
        if (rect == null) {
            rect = new int[4];
        } else {
            rect[2] = rect[1] = rect[0] = 0;
            rect[3] = (rect[1] = 0);
        }

        return rect;
    }

    public static void clearRect(int[] rect) {
        rect[2] = rect[1] = rect[0] = 0;
        rect[3] = (rect[1] = 0);
    }

    public static boolean isRectEmpty(int[] rect) {
        return rect[0] == 0 && rect[1] == 0 && rect[2] == 0 && rect[3] == 0;
    }

    /**
     * Fixed point to screen pixel: drop 8 fraction bits, then subtract the origin of viewport 0.
     */
    public static int unfixX(int value) {
        return (value >> 8) - Viewport.originX(0);
    }

    public static int unfixY(int value) {
        return (value >> 8) - Viewport.originY(0);
    }

    /**
     * Inverse of unfixX: addition binds before the shift, so origin 10 and pixel 5 give (5 + 10)
     * << 8 = 3840, and unfixX(3840) returns 5.
     */
    public static int toFixedX(int value) {
        return value + Viewport.originX(0) << 8;
    }

    public static int toFixedY(int value) {
        return value + Viewport.originY(0) << 8;
    }

    /**
     * When low exceeds high the result is high; for value 5, low 10, high 3, max gives 10 and min
     * gives 3. clampValue gives 3 as well.
     */
    public static int clampToRange(int value, int low, int high) {
        int raised = Math.max(value, low);
        int clamped = Math.min(raised, high);
        return clamped;
    }

    public static int clampValue(int value, int low, int high) {
        int clamped = value > high ? high : (value < low ? low : value);
        return clamped;
    }

    /**
     * Bounds may come in either order and both ends are inclusive.
     */
    public static boolean isBetween(int value, int bound1, int bound2) {
        if (bound1 < bound2) {
            return value >= bound1 && value <= bound2;
        } else {
            return value >= bound2 && value <= bound1;
        }
    }

    public static boolean isPointWithin(int x, int y, int x1, int y1, int x2, int y2) {
        return isBetween(x, x1, x2) && isBetween(y, y1, y2);
    }

    /**
     * Inclusive test against the rectangle's edges, like isPointWithin.
     */
    public static boolean containsPoint(int x, int y, int[] rect) {
        return isBetween(x, rect[0], rect[2]) && isBetween(y, rect[1], rect[3]);
    }

    /**
     * An all-zero rectangle means none and never overlaps, even a rectangle that covers the
     * origin.
     */
    public static boolean rectsOverlap(int[] first, int[] second) {
        if ((first[0] == 0 && first[2] == 0 && first[1] == 0 && first[3] == 0)
                || (second[0] == 0 && second[2] == 0 && second[1] == 0 && second[3] == 0)) {
            return false;
        }

        // Edges are inclusive, so rectangles that share only a border count as overlapping.
        return first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
    }

    public static boolean rectContains(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    /**
     * Only kind-2 units are tested: the segment runs from params[1], params[2], scaled up by 256
     * into fixed point, to the current position.
     */
    public static boolean spriteOverlapsRect(Unit unit, int[] rect) {
        if (unit != null && rect != null) {
            if (unit.kind != 2) {
                return false;
            } else {
                int fromX = unit.params[1] << 8;
                int fromY = unit.params[2] << 8;
                int toX = unit.posX;
                int toY = unit.posY;
                int rectWidth = rect[2] - rect[0];
                int rectHeight = rect[3] - rect[1];
                return boxesOverlap(fromX, fromY, toX, toY, rect[0], rect[1], rectWidth, rectHeight);
            }
        } else {
            return false;
        }
    }

    public static boolean entityCollidesRect(Unit unit, int[] rect) {
        if (unit != null && rect != null) {
            if (unit.kind != 2) {
                return false;
            } else {
                // These four params are used as segment endpoints without scaling, so they must
                // already be in the rectangle's units.
                int fromX = unit.params[8];
                int fromY = unit.params[9];
                int toX = unit.params[10];
                int toY = unit.params[11];
                int rectWidth = rect[2] - rect[0];
                int rectHeight = rect[3] - rect[1];
                return boxesOverlap(fromX, fromY, toX, toY, rect[0], rect[1], rectWidth, rectHeight);
            }
        } else {
            return false;
        }
    }

    // Quick reject against the rectangle, then an exact segment/rectangle test.
    public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectWidth, int rectHeight) {
        // Each reject needs both endpoints beyond the same edge; any other segment is passed to
        // clipLineToRect, whose non-zero result counts as a hit.
        if (x1 < rectX && x2 < rectX) {
            return false;
        } else if (y1 < rectY && y2 < rectY) {
            return false;
        } else if (y1 > rectY + rectHeight && y2 > rectY + rectHeight) {
            return false;
        } else if (x1 > rectX + rectWidth && x2 > rectX + rectWidth) {
            return false;
        } else {
            return clipLineToRect(x1, y1, x2, y2, rectX, rectY, rectWidth, rectHeight) != 0;
        }
    }

    /**
     * Grows target in place and returns it; when target is all zero the union keeps a corner at
     * 0,0.
     */
    public static int[] unionRect(int[] target, int[] other) {
        target[0] = Math.min(target[0], other[0]);
        target[1] = Math.min(target[1], other[1]);
        target[2] = Math.max(target[2], other[2]);
        target[3] = Math.max(target[3], other[3]);
        return target;
    }

    /**
     * Passes max + 1 as randomRange's upper argument.
     */
    public static int getTileDepth(int min, int max) {
        return randomRange(min, max + 1);
    }

    /**
     * Returns a random boolean: randomRange(0, 101) above 50.
     */
    public static boolean checkHeapReserve() {
        return randomRange(0, 101) > 50;
    }

    // Integer approximation of the length of the vector (dx, dy).
    private static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            if (dx < 0) {
                dx = -dx;
            }

            if (dy < 0) {
                dy = -dy;
            }

            int smaller = dx > dy ? dy : dx;
            // Adds 3/8 of the smaller axis to the larger one; dx 30 and dy 40 give 70 - 15 - 7 + 3
            // = 51, against a true length of 50.
            return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
        }
    }

    /**
     * Differences are shifted to whole pixels before the estimate, so the result is in pixels.
     */
    public static int approxDistanceFixed(int x1, int y1, int x2, int y2) {
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    public static int approxDistanceBetween(Unit first, Unit second) {
        return approxDistanceFixed(first.posX, first.posY, second.posX, second.posY);
    }
}
