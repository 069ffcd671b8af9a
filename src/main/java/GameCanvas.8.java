/*
 * Runs a screen state machine for menus and for loading a level. Each run*Menu method takes a step
 * code: 0 enters the screen (builds the item list, sets the soft keys, loads layers and starts an
 * opening transition), 1 updates one frame (moves the selection, handles key masks and picks
 * nextState before a closing transition), 2 draws, 3 leaves (frees layers) and 4 arms a cooldown
 * or resets the selection. The static fields selectedIndex, firstVisibleItem, itemCount,
 * visibleCount, currentList, currentListFlags, menuTimer, nextState and animTime carry state
 * between these steps and between screens. loadSavedGame rebuilds the world either from a saved
 * byte record or fresh from entry data.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {

    static boolean active;
    private static boolean suspended;
    static Player player;
    private static Unit cacheA;
    static Unit altEntry;
    static Unit activeTileSet;
    public static Unit activeSprite;
    static Unit dragSprite;
    static Unit effectListC;
    static boolean actionPending;
    static int currentStage;
    static int[] stageValues;
    /**
     * Filled with kind-8 units during a restore, with cursorX counting how many have been stored
     * so far.
     */
    public static Marker[] entities;
    public static int cursorX;
    public static Cell renderer;
    private static int lastScreen;
    public static int inputState;
    private static boolean isLoading;
    public static Actor activeDialog;
    public static int textMode;
    private static boolean pauseActive;
    public static boolean keyLocked;
    public static boolean musicOn;
    public static Animation[] sprites;
    public static Animation[] extraSprites;
    private static String currentText;
    private static int activeIndex;
    /**
     * Zeroed whenever a closing transition starts, so the transition times itself from that frame.
     */
    private static long animTime;
    private static short[] shortBuffer;
    private static boolean animating;
    private static int menuState;
    /**
     * Screen to switch to once the closing transition started in step 1 finishes.
     */
    private static int nextState;
    private static boolean layoutDone;
    public static int score;
    private static boolean inMenu;
    private static int[] ids;
    private static int[] valueArray;
    private static int[] cols;
    private static int[] indices;
    private static int[] menuItems;
    private static int[] menuItemFlags;
    private static int[] layers;
    private static int[] currentList;
    /**
     * Per-item words: the low 28 bits hold a localized string id, and bit 31 is tested as a
     * separate drawing flag.
     */
    private static int[] currentListFlags;
    private static int listTitleId;
    private static int selectedIndex;
    /**
     * Start of the visible window; drawn indices wrap modulo itemCount.
     */
    private static int firstVisibleItem;
    private static int itemCount;
    /**
     * The number of rows drawn is the smaller of itemCount and visibleCount.
     */
    private static int visibleCount;
    private static int menuTimer;
    private static int menuSubState;
    private static boolean inGame;
    private static boolean dirty;
    /**
     * Together with returnState, selects which confirmation prompt the pause menu shows and acts
     * on.
     */
    private static int lastAction;
    private static String promptText;
    private static int returnState;
    private static boolean dirty2;
    private static boolean confirmPending;
    private static short[][][] frameTables;
    private static int[] delayTimes;
    /**
     * Set to 350 by step 4 and reduced by frameDelta on each update; sendKey(0, 0) fires on every
     * frame once it drops below 116.
     */
    private static int cooldown;
    private static long lastTick;
    private static boolean audioEnabled;
    public static int coins;
    public static int curIndex;
    public static int maxCount;
    public static int streak;
    public static int lives;
    private static boolean introShown;
    /**
     * Entry data: repeated groups of an unsigned count byte followed by that many 16-bit values,
     * low byte first.
     */
    private static byte[] palette;
    public static int camLeft;
    public static int camTop;
    static boolean altMode;
    static Unit heldUnit;
    static int pendingCount;
    public static final int[] actionKeysB;
    private static int[] keyMapping;
    public static Combatant cameraTarget;
    static Unit activeItem;
    public static short[] savedTimers;
    /**
     * Saved record read by loadSavedGame: a header up to offset 51, then 16-byte unit records from
     * offset 52.
     */
    private static byte[] byteTableB2;
    private static boolean inputReady2;
    public static boolean autoFire;
    public static boolean scrollDown;
    private static boolean forceRedraw;
    static int frameDelta;
    private static byte[] archiveBytes;
    private static byte[] archiveIndexBytes;
    private static String[][] menuLabels;
    private static Image backgroundImage2;

 /**
  * Main menu handler. Entering clamps the remembered choice curIndex into the valid range.
  * Committing either closes back to state 30 or jumps straight into state 17 through setStage(4),
  * and then saves settings.
  */
 private void runMainMenu(int step) {
        if (step == 0) {
            setItems(-1, cols, 11);
            loadLayer(12, true, true);
            // Without the intro, item 62 is removed and the valid range shrinks to 0..1, so
            // curIndex 2 also falls back to 1.
            if (!introShown) {
                removeItem(62, false);
                if (curIndex < 0 || curIndex > 1) {
                    curIndex = 1;
                }
            } else if (curIndex < 0 || curIndex > 2) {
                curIndex = 1;
            }
            // The list opens on the last committed choice.
            selectedIndex = curIndex;
            setSoftKeys(-7, -6, false);
            setTransition(1);
            animating = true;
        }
        if (step == 3) {
            freeLayer(12, false);
        }
        if (step == 1) {
            if (activeIndex != -1) {
                GameCanvas self = this;
                moveSelection(true);
                // Mask 49184 commits the highlighted entry and remembers it in curIndex for the
                // next visit.
                if (isKeyHeld(49184)) {
                    curIndex = selectedIndex;
                    queueKey(36);
                    menuTimer = 4;
                    // Only menuSubState 30 uses a closing transition. Every other case resets
                    // menuTimer to 0 and switches immediately with menuState 1 and menuSubState
                    // 11.
                    if (menuSubState == 30) {
                        nextState = 30;
                        setTransition(-1);
                        animTime = 0L;
                    } else {
                        menuTimer = 0;
                        nextState = 17;
                        menuState = 1;
                        menuSubState = 11;
                        setStage(4);
                    }
                    saveSettings(1);
                } else if (isKeyHeld(65536)) {
                    queueKey(34);
                    menuTimer = 4;
                    nextState = menuSubState;
                    setTransition(-1);
                    animTime = 0L;
                }
            }
            // Trace for a step-4 value of 350 with frameDelta 50: 350, 300, 250, 200 and 150 send
            // nothing, 100 and 50 each send once, and at 0 the block stops running.
            if (cooldown > 0) {
                if (cooldown < 116) {
                    sendKey(0, 0);
                }
                cooldown -= frameDelta;
            }
            updateTransition(true);
        }
        if (step == 2) {
            // Static frames are not redrawn; drawing happens only while a transition animates or a
            // redraw is forced.
            if (!animating && !forceRedraw) {
                return;
            }
            beginLayer(12);
            drawBox(12, 1, 2, 3);
            drawText(getLocalizedString(59), 12, 4);
            // The visible window wraps around the list. For example, itemCount 5, firstVisibleItem
            // 3 and visibleCount 4 draw indices 3, 4, 0, 1. With itemCount 0 the bound is 0, so
            // the modulo never runs.
            for (int slot = 0; slot < (itemCount < visibleCount ? itemCount : visibleCount); slot++) {
                int listIndex;
                if ((listIndex = (firstVisibleItem + slot) % itemCount) >= 0) {
                    String rawName;
                    // With no currentList, each row is the title string plus a 1-based number, so
                    // index 2 reads as the title followed by " 3", all in upper case.
                    String displayName = (rawName = currentList != null ? getLocalizedString(currentListFlags[listIndex] & 0xfffffff)
                            : new StringBuffer().append(getLocalizedString(listTitleId)).append(" ").append(listIndex + 1).toString()).toUpperCase();
                    // Bit 31 equals Integer.MIN_VALUE, so this tests only the top flag bit of the
                    // word at the slot position.
                    if ((currentListFlags[slot] & 0x80000000) == Integer.MIN_VALUE) {
                        int rowOffset = 11;
                        int colOffset = 12;
                        drawCellAnimated(12, rowOffset, 0, 0);
                        drawText(displayName, 12, slot + 15);
                    } else if (listIndex != selectedIndex) {
                        int rowOffset = slot + 5;
                        int colOffset = 12;
                        drawCellAnimated(12, rowOffset, 0, 0);
                        drawText(displayName, 12, slot + 12);
                    }
                }
            }
            // The cursor cell row follows the selection: selection 2 uses row 10 and text row 20.
            int cursorRow = 8 + selectedIndex;
            int cursorCol = 12;
            drawCellAnimated(12, cursorRow, 0, 0);
            drawText(getLocalizedString(currentListFlags[selectedIndex]), 12, 18 + selectedIndex);
            updateAnimation(12);
        }
        if (step == 4) {
            cooldown = 350;
        }
    }

    /**
     * Settings menu holding two on/off options. Id 32 flips autoFire and id 311 flips scrollDown.
     * Back returns to state 30, and leaving saves settings so the toggles are written out.
     */
    private void runToggleMenu(int step) {
        if (step == 0) {
            setItems(-1, indices, 11);
            setSoftKeys(-7, -6, false);
            loadLayer(21, true, true);
            setTransition(1);
            animating = true;
        }
        if (step == 3) {
            freeLayer(21, false);
            saveSettings(1);
        }
        if (step == 1) {
            updateAnimation(21);
            if (activeIndex != -1) {
                GameCanvas self = this;
                moveSelection(true);
                if (isKeyHeld(49184)) {
                    if ((currentListFlags[selectedIndex] & 0xfffffff) == 32) {
                        // inputReady2 always equals autoFire || scrollDown after either toggle.
                        // Turning autoFire off stops sound channel 0, and turning it on sends key
                        // 0 instead.
                        inputReady2 = (autoFire = !autoFire) || scrollDown;
                        if (!autoFire) {
                            SoundLoader.stopChannel(0);
                        } else {
                            sendKey(0, 0);
                        }
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 311) {
                        scrollDown = !scrollDown;
                        inputReady2 = autoFire || scrollDown;
                        queueKey(36);
                    }
                } else if (isKeyHeld(65536)) {
                    queueKey(34);
                    menuTimer = 4;
                    nextState = 30;
                    setTransition(-1);
                    animTime = 0L;
                }
            }
            // Same cooldown countdown as the main menu: key 0 is resent on each frame while the
            // value lies between 1 and 115.
            if (cooldown > 0) {
                if (cooldown < 116) {
                    sendKey(0, 0);
                }
                cooldown -= frameDelta;
            }
            updateTransition(true);
        }
        if (step == 2) {
            if (!animating && !forceRedraw) {
                return;
            }
            beginLayer(21);
            drawBox(21, 1, 2, 3);
            drawText(getLocalizedString(31), 21, 4);
            for (int slot = 0; slot < (itemCount < visibleCount ? itemCount : visibleCount); slot++) {
                int listIndex;
                if ((listIndex = (firstVisibleItem + slot) % itemCount) >= 0) {
                    String rawName;
                    String displayName = (rawName = currentList != null ? getLocalizedString(currentListFlags[listIndex] & 0xfffffff)
                            : new StringBuffer().append(getLocalizedString(listTitleId)).append(" ").append(listIndex + 1).toString()).toUpperCase();
                    String prefix;
                    // Text modes 5, 3 and 0 put no space before the colon; every other mode uses "
                    // : ".
                    if (textMode != 5 && textMode != 3 && textMode != 0) {
                        prefix = new StringBuffer().append(displayName).append(" : ").toString();
                    } else {
                        prefix = new StringBuffer().append(displayName).append(": ").toString();
                    }
                    String label;
                    // Item 32 shows the autoFire state and every other item shows scrollDown,
                    // using string 36 when true and 37 when false.
                    if (currentListFlags[listIndex] == 32) {
                        label = new StringBuffer().append(prefix).append(autoFire ? getLocalizedString(36) : getLocalizedString(37)).toString();
                    } else {
                        label = new StringBuffer().append(prefix).append(scrollDown ? getLocalizedString(36) : getLocalizedString(37)).toString();
                    }
                    // The highlight is chosen by slot position, so the selected row uses rows
                    // slot+7 and slot+11, while the others use slot+5 and slot+9.
                    if (slot == selectedIndex) {
                        int rowOffset = slot + 7;
                        int colOffset = 21;
                        drawCellAnimated(21, rowOffset, 0, 0);
                        drawText(label, 21, slot + 11);
                    } else {
                        int rowOffset = slot + 5;
                        int colOffset = 21;
                        drawCellAnimated(21, rowOffset, 0, 0);
                        drawText(label, 21, slot + 9);
                    }
                }
            }
        }
        if (step == 4) {
            cooldown = 350;
        }
    }

    /**
     * Clears the current world, then either restores a level from byteTableB2 and palette (when
     * continuing and canLoad() allows) or builds it fresh from palette. The restore path starts
     * the timer and sound playback and returns early.
     */
    private static void loadSavedGame(boolean newGame) {
        resetFlags();
        clearEntities();
        resetGameState(false);
        // The old camera target is disposed before the reference is dropped, so a new level never
        // shares it.
        if (cameraTarget != null) {
            cameraTarget.dispose();
        }
        cameraTarget = null;
        if (hasFlag(3)) {
            postEvent(201, 50);
        }
        loadTextData(true);
        // Continuing a game, rather than starting a new one, increments stat 3 in both paths.
        if (!newGame) {
            incrementStat(3);
        }
        // Restore the level from the saved record; otherwise start it fresh below.
        if (!newGame && canLoad()) {
            // Both counters start at zero here and later receive savedTimers[4] and lives.
            maxCount = 0;
            streak = 0;
            if (canLoad() && palette != null) {
                // Header offsets: 0/2 camera, 4 start orientation, 6 facing, 8 ride uid, 10 ride
                // int, 14 path node, 16 owner uid, 18 timeLeft, 22 cameraY, 26 alert level, 28-32
                // player params, 34 selection uid, 36-46 timers and lives, 48-49 bonus mode, 50
                // record count.
                camLeft = readShort(byteTableB2, 0);
                camTop = readShort(byteTableB2, 2);
                short startOrient = readShort(byteTableB2, 4);
                savedTimers[0] = readShort(byteTableB2, 36);
                savedTimers[1] = readShort(byteTableB2, 38);
                savedTimers[2] = readShort(byteTableB2, 40);
                savedTimers[4] = readShort(byteTableB2, 44);
                lives = readShort(byteTableB2, 46);
                byte[] dataA = byteTableB2;
                int boolOffset = 48;
                byte[] bytesA = dataA;
                // Java bytes are signed, so stored values from 0x80 up count as false, just like
                // 0.
                boolean flagB = dataA[boolOffset] >= 1;
                byte[] dataB = byteTableB2;
                int flagOffset = 49;
                byte[] bytesB = dataB;
                setBonusMode(flagB, dataB[flagOffset]);
                short entryTotal = readShort(byteTableB2, 50);
                int pos = 0;
                // Each palette group becomes one shorts array. shorts[0] is the kind passed to
                // Unit.create, and shorts[1] is the type code matched against saved records. For
                // example, count 2 followed by bytes 05 00 10 01 gives {5, 272}.
                while (pos < palette.length) {
                    int count;
                    short[] shorts = new short[count = palette[pos++] & 0xff];
                    for (int j = 0; j < count; j++) {
                        shorts[j] = (short) (palette[pos] & 0xff | (palette[pos + 1] & 0xff) << 8);
                        pos += 2;
                    }
                    short typeCode = shorts[1];
                    // Saved entity records are 16 bytes each, starting at offset 52.
                    for (int j = 0; j < entryTotal; j++) {
                        // Record j starts at 52 + 16*j, so j = 3 begins at byte 100. Inside a
                        // record, +0 is the type code, +2/+4 the position, +6/+14 the target
                        // arguments, +8 the state and +10 the flags.
                        int recordOffset = 52 + (j << 4);
                        if (typeCode == readShort(byteTableB2, recordOffset)) {
                            short kindCode;
                            Unit entity;
                            // The unit's kind decides where it is kept: 0 becomes the player,
                            // while 22, 33 and 37 fill the single-slot references and 8 appends to
                            // entities.
                            if ((entity = Unit.create(kindCode = shorts[0], shorts)).kind == 0) {
                                (player = (Player) entity).initPlayer();
                            } else if (entity.kind == 22) {
                                cacheA = entity;
                            } else if (entity.kind == 33) {
                                altEntry = entity;
                            } else if (entity.kind == 37) {
                                activeTileSet = entity;
                            } else if (entity.kind == 8) {
                                entities[cursorX] = (Marker) entity;
                                cursorX++;
                                // Markers with a nonzero params[0] and params[9] other than -1 get
                                // a fresh Combatant bound to the looked-up id and started. The
                                // break then ends this entry's record search before the fields
                                // below are read.
                                if (entity.params[0] != 0 && entity.params[9] != -1) {
                                    entity.combat = null;
                                    entity.combat = new Combatant();
                                    int combatId = Combatant.findCombatant(entity.params[9]);
                                    entity.combat.setId(combatId);
                                    entity.combat.start();
                                    break;
                                }
                            } else if (entity.kind == 35) {
                                entity.loadTarget();
                            }
                            // Saved positions are whole units shifted into fixed point with 8
                            // fractional bits, so a saved 10 becomes 2560.
                            entity.posX = readShort(byteTableB2, recordOffset + 2) << 8;
                            entity.posY = readShort(byteTableB2, recordOffset + 4) << 8;
                            entity.state = readShort(byteTableB2, recordOffset + 8);
                            entity.flags = readInt(byteTableB2, recordOffset + 10);
                            short extraX = readShort(byteTableB2, recordOffset + 14);
                            short flagA = readShort(byteTableB2, recordOffset + 6);
                            // Player kinds and kinds outside 0..99 keep their default target.
                            if (entity.kind >= 0 && entity.kind < 100 && !Unit.isPlayerType(entity.kind)) {
                                entity.setTarget(flagA, extraX);
                            }
                            if (entity.kind == 27) {
                                // A blocking kind-27 unit is placed on the last frame of its
                                // sequence instead of running its action.
                                if (entity.isBlocking()) {
                                    entity.clearTurnCounter(0);
                                    entity.animator.setFrame(entity.getSequenceLength() - 1);
                                    break;
                                }
                                entity.setAction2(0);
                                break;
                            }
                            if (entity.kind == 24) {
                                entity.setMode2(0);
                                break;
                            }
                            if (entity.kind == 12) {
                                if (entity.hasFlag(131072)) {
                                    entity.beginAttack();
                                }
                                break;
                            }
                            if (entity.kind == 22) {
                                entity.setMode(0);
                            }
                            // Every matched record ends with break, so each palette group is
                            // restored from at most one record, the first with its type code.
                            break;
                        }
                    }
                }
                // An active dialog overrides the saved player position with its own coordinates.
                if (activeDialog != null) {
                    player.posX = activeDialog.x;
                    player.posY = activeDialog.y;
                }
                player.setPriority(startOrient);
                player.updateState();
                // Sorting by uid comes before the uid lookups below, which resolve ride, owner and
                // selection references.
                sortEntitiesByUid(0);
                setScreenState(0);
                player.facingFlag = readShort(byteTableB2, 6) != 0;
                short rideId;
                // A uid of 0 means no ride. For a kind-30 ride, its params[2], its path node and
                // the tile-set bounds are also restored.
                if ((rideId = readShort(byteTableB2, 8)) != 0) {
                    Unit ride = findEntityByUid(rideId);
                    player.setRideEntity(ride);
                    if (ride.kind == 30) {
                        player.rideTarget.params[2] = readInt(byteTableB2, 10);
                        player.rideTarget.aiPoint = Unit.findPathNodeById(readShort(byteTableB2, 14));
                        activeTileSet.updateBounds(0);
                    }
                }
                short ownerId;
                if ((ownerId = readShort(byteTableB2, 16)) != 0) {
                    player.offset = findEntityByUid(ownerId);
                }
                player.params[14] = readShort(byteTableB2, 28);
                player.params[15] = readShort(byteTableB2, 30);
                player.params[3] = readShort(byteTableB2, 32);
                // A positive saved value is replaced by half of params[1] and copied to params[4].
                // For example, params[1] = 41 gives 20 for both, since integer division truncates.
                if (player.params[3] > 0) {
                    player.params[3] = player.params[1] / 2;
                    player.params[4] = player.params[3];
                }
                Unit.alertLevel = readShort(byteTableB2, 26);
                // Because both counters were zeroed above, these give maxCount = savedTimers[4]
                // and streak = lives.
                maxCount += savedTimers[4];
                streak += lives;
                Unit.timeLeft = readInt(byteTableB2, 18);
                Unit.cameraY = readInt(byteTableB2, 22);
                short targetId;
                if ((targetId = readShort(byteTableB2, 34)) != 0) {
                    effectListC = findEntityByUid(targetId);
                    Unit.updateSelection(false);
                }
            }
            // Only the restore path reaches this point. The return skips the fresh-level setup
            // below.
            startTimer(16);
            SoundPlayer.startPlayback(0);
            SoundPlayer.startPlayback(2);
            SoundPlayer.startPlayback(3);
            return;
        }
        musicOn = true;
        // Empties the first 1000 pool slots before the fresh level is loaded.
        for (int j = 0; j < 1000; j++) {
            Unit.pool[j] = null;
            Unit.entryCount = 0;
        }
        allocateSaveBuffer();
        // When continuing, savedTimers[3] survives resetStats; a new game resets it along with the
        // rest.
        if (!newGame) {
            short s1 = savedTimers[3];
            resetStats();
            savedTimers[3] = s1;
        } else {
            resetStats();
        }
        loadEntries(palette);
        sortEntitiesByUid(0);
        // Screen state is set up only when loadEntries produced a player.
        if (player != null) {
            Player.clearTransient();
            setScreenState(0);
        }
    }

    /**
     * Pause menu. Entering stops all sound and loads three layers, and leaving stores the
     * selection in layers[4]. Update either acts on a pending prompt result (dirty) or handles
     * list input, and draw shows the prompt while inGame, otherwise the item list.
     */
    private void runPauseMenu(int step) {
        if (step == 0) {
            setItems(4, valueArray, 11);
            setSoftKeys(2, 0, false);
            setTransition(1);
            animating = true;
            loadLayer(8, true, false);
            loadLayer(11, true, false);
            loadLayer(10, true, false);
            SoundLoader.stopAllChannels();
            // Arriving from screen 17 always starts on the first item.
            if (lastScreen == 17) {
                selectedIndex = 0;
            }
            pauseActive = true;
            renderFrame();
        }
        if (step == 3) {
            layers[4] = selectedIndex;
            freeLayer(8, false);
            freeLayer(11, false);
            freeLayer(10, false);
        }
        if (step == 1) {
            // The pending result is consumed once. Answer 111 with returnState 1 switches to state
            // 6 via setStage(4). Answer 41 with returnState 1 stops sound and destroys the
            // application.
            if (dirty) {
                dirty = false;
                if (lastAction == 111 && returnState == 1) {
                    menuState = 2;
                    nextState = 6;
                    pauseActive = false;
                    setStage(4);
                    return;
                }
                if (lastAction == 41 && returnState == 1) {
                    SoundLoader.stopAllChannels();
                    GloftGRFS.instance.destroyApp(true);
                    return;
                }
            } else {
                GameCanvas self = this;
                moveSelection(true);
                // Mask 3332 restores the two cursor cells of the current row, the same cells step
                // 2 draws at 15+2i and 16+2i.
                if (isKeyHeld(3332)) {
                    restoreCell(8, 15 + (selectedIndex << 1));
                    restoreCell(8, 16 + (selectedIndex << 1));
                }
                if (isKeyHeld(49184)) {
                    // Item 109 queues sound 34 instead of 36.
                    if ((currentListFlags[selectedIndex] & 0xfffffff) != 109) {
                        queueKey(36);
                    }
                    // Item ids map to target screens: 109→17, 110→26, 306→27, 81→13, 82→16. Items
                    // 73 and 86 open the 111 and 41 prompts with menuTimer 2. All of them then
                    // start the closing transition.
                    if ((currentListFlags[selectedIndex] & 0xfffffff) == 109) {
                        menuTimer = 4;
                        nextState = 17;
                        queueKey(34);
                        if (hasFlag(8)) {
                            pressMapped(coins);
                        }
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 110) {
                        menuTimer = 4;
                        nextState = 26;
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 306) {
                        menuTimer = 4;
                        nextState = 27;
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 81) {
                        menuTimer = 4;
                        nextState = 13;
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 82) {
                        menuTimer = 4;
                        nextState = 16;
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 73) {
                        menuTimer = 2;
                        showMenuItem(111, 0, true);
                        restoreCell(11, 5);
                    } else if ((currentListFlags[selectedIndex] & 0xfffffff) == 86) {
                        menuTimer = 2;
                        showMenuItem(41, 0, true);
                    }
                    setTransition(-1);
                    animTime = 0L;
                } else if (isKeyHeld(65536)) {
                    queueKey(34);
                    menuTimer = 4;
                    nextState = 17;
                    setTransition(-1);
                    animTime = 0L;
                }
                updateTransition(true);
            }
        }
        if (step == 2) {
            if (!animating && !forceRedraw) {
                return;
            }
            // The background is drawn first on every redraw; the prompt or the list is drawn over
            // it.
            drawImage(backgroundImage2, 0, 0, 0);
            if (inGame) {
                if (isKeyHeld(3332)) {
                    // returnState picks the cell pair: 1 uses cells 6 and 7, anything else uses 8
                    // and 9.
                    restoreCell(11, returnState == 1 ? 6 : 8);
                    restoreCell(11, returnState == 1 ? 7 : 9);
                }
                if (lastAction == 111) {
                    updateAnimation(11);
                    // An idle cell 5 skips the prompt body for this frame.
                    if (!resetCellIfIdle(11, 5)) {
                        int cellY = 5;
                        int layer = 11;
                        drawCellAnimated(11, cellY, 0, 0);
                        drawTextCentered(getLocalizedString(111), 11, 0, 0, 0);
                        // returnState 1 draws messages 2 and 3 with cells 6/7, otherwise messages
                        // 1 and 4 with cells 8/9. The 41 branch below repeats this.
                        if (returnState == 1) {
                            drawMessage(11, 2, 0, 0);
                            drawMessage(11, 3, 0, 0);
                            int zeroA = 0;
                            int zeroB = 0;
                            int cellA = 6;
                            int layerA = 11;
                            drawCellAnimated(11, cellA, zeroB, zeroA);
                            int zeroC = 0;
                            int zeroD = 0;
                            int cellB = 7;
                            int layerB = 11;
                            drawCellAnimated(11, cellB, zeroD, zeroC);
                        } else {
                            drawMessage(11, 1, 0, 0);
                            drawMessage(11, 4, 0, 0);
                            int zeroA = 0;
                            int zeroB = 0;
                            int cellA = 8;
                            int layerA = 11;
                            drawCellAnimated(11, cellA, zeroB, zeroA);
                            int zeroC = 0;
                            int zeroD = 0;
                            int cellB = 9;
                            int layerB = 11;
                            drawCellAnimated(11, cellB, zeroD, zeroC);
                        }
                    }
                } else if (lastAction == 41 && !resetCellIfIdle(11, 5)) {
                    int cellY = 5;
                    int layer = 11;
                    drawCellAnimated(11, cellY, 0, 0);
                    drawTextCentered(getLocalizedString(41), 11, 0, 0, 0);
                    if (returnState == 1) {
                        drawMessage(11, 2, 0, 0);
                        drawMessage(11, 3, 0, 0);
                        int zeroA = 0;
                        int zeroB = 0;
                        int cellA = 6;
                        int layerA = 11;
                        drawCellAnimated(11, cellA, zeroB, zeroA);
                        int zeroC = 0;
                        int zeroD = 0;
                        int cellB = 7;
                        int layerB = 11;
                        drawCellAnimated(11, cellB, zeroD, zeroC);
                    } else {
                        drawMessage(11, 1, 0, 0);
                        drawMessage(11, 4, 0, 0);
                        int zeroA = 0;
                        int zeroB = 0;
                        int cellA = 8;
                        int layerA = 11;
                        drawCellAnimated(11, cellA, zeroB, zeroA);
                        int zeroC = 0;
                        int zeroD = 0;
                        int cellB = 9;
                        int layerB = 11;
                        drawCellAnimated(11, cellB, zeroD, zeroC);
                    }
                }
                updateAnimation(11);
            } else if (inputState == -1) {
                updateAnimation(8);
                if (resetCellIfIdle(8, 0)) {
                    return;
                }
                int zeroX = 0;
                int layerX8 = 8;
                drawCellAnimated(8, zeroX, 0, 0);
                int cellY29 = 29;
                int layerY = 8;
                fillCellRect(8, 29, 0, 0, -1, -1);
                int cellY30 = 30;
                int layerZ = 8;
                drawCellAnimated(8, cellY30, 0, 0);
                // Shows progress as "savedTimers[4]/maxCount", for example "3/10".
                drawText(new StringBuffer().append("").append(savedTimers[4]).append("/").append(maxCount).toString(), 8, 31);
                for (int itemIdx = 0; itemIdx < (itemCount < visibleCount ? itemCount : visibleCount); itemIdx++) {
                    String rawName;
                    String displayName;
                    drawText(displayName = (rawName = currentList != null ? getLocalizedString(currentListFlags[itemIdx] & 0xfffffff)
                            : new StringBuffer().append(getLocalizedString(listTitleId)).append(" ").append(itemIdx + 1).toString()).toUpperCase(),
                            8, (selectedIndex == itemIdx ? 8 : 1) + itemIdx);
                    if (selectedIndex == itemIdx) {
                        // Cursor halves sit half a frame width either side; a width of 40 gives
                        // offsets +20 and -20.
                        sprites[getCellValue(8, itemIdx + 1, 7)].setLabel(displayName);
                        drawCellAnimated(8, 15 + itemIdx * 2, Animation.getFrameWidth() >> 1, 0);
                        drawCellAnimated(8, 16 + itemIdx * 2, -(Animation.getFrameWidth() >> 1), 0);
                    }
                }
            }
        }
        // While in game, only returnState is cleared and the selection is kept; otherwise the
        // selection returns to the first item.
        if (step == 4) {
            if (inGame) {
                returnState = 0;
                return;
            }
            selectedIndex = 0;
        }
    }

    // True during every other 512 ms interval of the system clock.
    private static boolean isBlinkPhase() {
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            return true;
        }
        return false;
    }
}
