/*
 * Runs three menu screens of a Canvas-based game (a main menu, a list screen and an options
 * screen), along with helpers for fonts, a moving text highlight and a shared blink animation.
 * Each run*Screen method is a handler selected by an event code. Code 0 builds the item list,
 * loads layers and starts a fade in; code 3 stores the selection in itemOffsets and frees those
 * layers. Code 1 reads keys, handles a pending prompt result and schedules the next state through
 * menuTimer, nextState and menuDelay; code 2 draws; code 4 arms resumeDelay. All state lives in
 * static fields, so the handlers talk to each other only through those fields and the helper calls
 * they share.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {

    static boolean started;
    private static boolean paused;
    static GameData gameData;
    static SpriteSet primarySprites;
    static SpriteSet secondarySprites;
    public static SpriteSet sharedSprites;
    static boolean resourcesLoaded;
    public static Layer[] layers;
    private static int lastScreen;
    private static boolean soundInitialized;
    public static int textMode;
    public static boolean practiceMode;
    public static Animation[] fonts;
    private static String messageText;
    private static int moduleId;
    private static long animTime;
    private static short[] cellValues;
    private static boolean animating;
    private static int menuState;
    private static int nextState;
    public static int currentFrame;

    private static int[] cols;
    private static int[] indices;
    private static int[] optionsItems;
    private static int[] keyBufferB;
    private static int[] layoutA;
    private static int[] itemOffsets;
    private static int[] currentList;
    private static int[] menuItems;

    /**
     * String id used as the row label prefix when currentList is null; each row then reads as that
     * text followed by its 1-based entry number.
     */
    private static int listTitleId;
    /**
     * Selected entry index; the confirm branches read menuItems at this index, and the draw code
     * also compares it with the visible row number.
     */
    private static int selectedIndex;
    /**
     * Added to the row number and taken modulo itemCount to choose which entry each visible row
     * shows.
     */
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    /**
     * Set to 4 together with nextState when leaving a screen, to 2 when a text or prompt is shown,
     * to 1 for the practice start and to 0 after the options toggle.
     */
    private static int menuTimer;
    private static int menuDelay;
    private static boolean inGame;
    /**
     * Set when a prompt result is waiting; the update handlers clear it before anything else, so
     * each result is acted on only once.
     */
    private static boolean dirty;
    /**
     * Id of the prompt whose result is pending; it is compared with the same ids that are passed
     * to showStatusText (41, 44, 102).
     */
    private static int lastAction;
    /**
     * Answer to the pending prompt: 1 takes the confirming path, and event 4 resets it to 0 while
     * inGame is set.
     */
    private static int returnState;
    private static int[] auxValues;
    private static int[] auxOffsets;

    private static boolean shakeActive;

    /**
     * Key masks that must be pressed one per frame in this order; the matching progress counters
     * index into them and drop to 0 on any miss.
     */
    private static int[] firstSecretCode;
    private static int[] secondSecretCode;
    private static int firstSecretProgress;
    private static int secondSecretProgress;
    /**
     * Index of the character currently highlighted by drawHighlightedText; shared by every text
     * that method draws.
     */
    private static int highlightPos;
    /**
     * Number of calls left in which drawHighlightedText draws the text plain after finishing a
     * full pass.
     */
    private static int highlightPause;
    private static boolean hasSaveData;
    /**
     * Countdown set to 350 by event 4 and reduced by frameDelta on each update; while it is below
     * 116 the handlers call sendKey(0, 0).
     */
    private static int resumeDelay;

    /**
     * Row boundary indices for the main menu; the up, down, left and right rules compare
     * selectedIndex against these values.
     */
    private static int topRowStart;
    private static int bottomRowStart;
    private static int topRowEnd;
    private static int bottomRowEnd;
    private static boolean secondLinkSelected;
    private static Image backgroundImage;
    public static int coins;
    public static int curIndex;
    private static int bestScore;
    public static boolean autoFire;
    public static Graphics screenGraphics = null;
    private static boolean forceRedraw;

    private static Display display;
    /**
     * Elapsed-time step subtracted from resumeDelay on each update.
     */
    static int frameDelta;

    /**
     * Creates fonts only for the slots in fonts that are still null, and opens the "/4" pack only
     * when at least one of them is missing. The pack must be open before any createFont call and
     * is closed after the last one. Calling it a second time does nothing once all four slots are
     * filled.
     */
    private static void loadFonts() {
        if (fonts[1] == null || fonts[7] == null || fonts[8] == null || fonts[9] == null) {
            openPack("/4");
            if (fonts[1] == null) {
                fonts[1] = createFont(1, 1, true, true);
            }
            if (fonts[7] == null) {
                fonts[7] = createCustomFont(8, 3, 3, 2, false, false, false);
            }
            if (fonts[8] == null) {
                fonts[8] = createFont(10, 3, true, true);
                fonts[8] = createFont(10, 7, true, true);
            }
            if (fonts[9] == null) {
                fonts[9] = createFont(11, 1, false, false);
            }
            closePack();
        }
    }

    // Draws the text with one character highlighted, moving one step per call and pausing after each pass.
    private static void drawHighlightedText(Graphics graphics, Animation font, String text, int x, int y, int anchor) {
        StringBuffer buffer;
        while (true) {
            // Counting down the pause draws the whole text with only the leading "\\4" marker.
            if (highlightPause > 0) {
                highlightPause--;
                font.drawString(graphics, "\\4" + text, x, y, anchor);
                return;
            }
            buffer = new StringBuffer(text);
            if (highlightPos < text.length()) {
                break;
            }
            highlightPos = 0;
            highlightPause = 15;
        }
        // The marker after the character is inserted first, so that highlightPos still points at
        // the same character when the "\\0" marker goes in front of it.
        buffer.insert(highlightPos + 1, "\\4");
        buffer.insert(highlightPos, "\\0");
        font.drawString(graphics, "\\4" + buffer.toString(), x, y, anchor);
        highlightPos++;
    }

    /**
     * Only the layer index i is read. On a blink phase the frame stored in cell 1 is advanced by
     * one and wraps to 0 once it passes fonts[9].maxFrame; with maxFrame 3, frame 3 becomes 0. The
     * same value is then written to cells 1, 2 and 3 so they stay in step, and all three cells are
     * drawn on every call.
     */
    private static void drawBlinkFrame(int i, int j, int k, int l) {
        if (isBlinkPhase()) {
            short anm = getCellValue(i, 1, 8);
            setCellValue(i, 1, 8, ((anm + 1) > fonts[9].maxFrame) ? 0 : anm + 1);
            setCellValue(i, 2, 8, ((anm + 1) > fonts[9].maxFrame) ? 0 : anm + 1);
            setCellValue(i, 3, 8, ((anm + 1) > fonts[9].maxFrame) ? 0 : anm + 1);
        }
        drawCellAnimated(i, 1, 0, 0);
        drawCellAnimated(i, 2, 0, 0);
        drawCellAnimated(i, 3, 0, 0);
    }

    private static void runMainScreen(int event) {
        // Entering: when bestScore is 1 or less there is no save, so the first entry with id 108
        // is replaced by 307. The locked entries 76 and 79 are removed.
        if (event == 0) {
            setItems(0, cols, 11);
            if (!(hasSaveData = (bestScore > 1))) {
                int i = 307;
                int j = 108;
                for (int k = 0; k < itemCount; k++) {
                    if (menuItems[k] == j) {
                        menuItems[k] = i;
                        break;
                    }
                }
            }
            if (!ScreenRenderer.isUnlockedA()) {
                removeItem(76, true);
            }
            if (!ScreenRenderer.isUnlockedB()) {
                removeItem(79, true);
            }
            // Fade in and load the menu layer (4) together with the two prompt layers (6 and 10)
            // drawn below.
            setTransition(-8, -6, false);
            setFadeDirection(1);
            loadLayer(4, true, true);
            loadLayer(6, true, false);
            loadLayer(10, true, false);
            // Cleared here so that only an event 4 can start the sendKey countdown.
            resumeDelay = 0;
            // Coming back from screen 4 or 3, or from 24 once sound 0 has stopped, sends one key
            // at once.
            if (lastScreen == 4 || lastScreen == 3 || (lastScreen == 24 && !SoundLoader.isSoundPlaying(0))) {
                sendKey(0, 0);
            }
        }
        if (event == 3) {
            // Each screen keeps its selection in the itemOffsets slot that matches the first
            // argument it gives to setItems.
            itemOffsets[0] = selectedIndex;
            freeLayer(4, false);
            freeLayer(6, false);
            freeLayer(10, false);
        }
        if (event == 1) {
            // A prompt result takes the whole frame: a confirmed 41 ends the app and returns
            // before updateTransition, and a confirmed 44 starts a new game at state 11 with
            // settings reset.
            if (dirty) {
                dirty = false;
                if (lastAction == 41 && returnState == 1) {
                    GloftGRFS.instance.destroyApp(true);
                    return;
                }
                if (lastAction == 44 && returnState == 1) {
                    menuTimer = 4;
                    nextState = 11;
                    setFadeDirection(-1);
                    animTime = 0L;
                    animating = false;
                    resetSettings();
                    menuDelay = 6;
                    itemOffsets[1] = 0;
                }
            } else {
                updateAnimation(4);
                // Secret key sequences; completing the first one skips the second for this frame
                secretCodes: {
                    if (isKeyPressed(firstSecretCode[firstSecretProgress])) {
                        if (++firstSecretProgress == firstSecretCode.length) {
                            firstSecretProgress = 0; menuTimer = 2; showText(getLocalizedString(104));
                            break secretCodes;
                        }
                    } else {
                        firstSecretProgress = 0;
                    }
                    if (isKeyPressed(secondSecretCode[secondSecretProgress])) {
                        if (++secondSecretProgress == secondSecretCode.length) {
                            secondSecretProgress = 0; menuTimer = 2; showText(getLocalizedString(105));
                        }
                    } else {
                        secondSecretProgress = 0;
                    }
                }
                // Grid movement backwards: inside (0, bottomRowEnd) it steps by 2, otherwise by 1,
                // wrapping below 0 to the last entry. For example, with bottomRowEnd 4, index 3
                // goes to 1 and index 4 goes to 3.
                if (isKeyPressed(1024 | 4)) {
                    queueKey(35);
                    if ((selectedIndex < bottomRowEnd) && (selectedIndex > 0)) {
                        selectedIndex -= 2;
                    } else {
                        selectedIndex--;
                    }
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
                // Forwards: below topRowEnd it steps by 2, otherwise by 1, and it wraps to 0 past
                // the end.
                if (isKeyPressed(256 | 2048)) {
                    queueKey(35);
                    if (selectedIndex < topRowEnd) {
                        selectedIndex += 2;
                    } else {
                        selectedIndex++;
                    }
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }
                // Sideways moves happen only from the listed edge indices, so the selection moves
                // between the two columns without wrapping.
                if (isKeyPressed(4096 | 16)) {
                    if ((selectedIndex == topRowStart) || (selectedIndex == topRowEnd)) {
                        queueKey(35);
                        selectedIndex--;
                    }
                }
                if (isKeyPressed(8192 | 64)) {
                    if ((selectedIndex == 0) || (selectedIndex == bottomRowStart)) {
                        queueKey(35);
                        selectedIndex++;
                    }
                }
                // Ids are compared after masking with 0xfffffff, which drops the top four flag
                // bits. Every confirm fades out and resets animTime, even when the id matches none
                // of the branches.
                if (isKeyPressed(32768 | 16384 | 32)) {
                    queueKey(36);
                    if ((menuItems[selectedIndex] & 0xfffffff) == 75) {
                        // With a save present, starting first raises prompt 44, and the new game
                        // begins only once the dirty branch above sees that prompt confirmed.
                        if (hasSaveData) {
                            menuTimer = 2;
                            showStatusText(44, 0, true, true);
                        } else {
                            menuTimer = 4;
                            nextState = 11;
                            menuDelay = 6;
                            coins = 0;
                            itemOffsets[1] = 0;
                        }
                        practiceMode = false;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 108) {
                        menuTimer = 4;
                        nextState = 7;
                        menuDelay = 6;
                        practiceMode = false;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 307) {
                        menuTimer = 1;
                        nextState = 17;
                        menuState = 1;
                        curIndex = 0;
                        coins = 0;
                        practiceMode = true;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 76) {
                        menuTimer = 4;
                        nextState = 24;
                        secondLinkSelected = false;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 79) {
                        menuTimer = 4;
                        nextState = 24;
                        secondLinkSelected = true;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 81) {
                        menuTimer = 4;
                        nextState = 8;
                        menuDelay = 6;
                        // Clears slot 2, the slot the list screen fills with its selection on
                        // exit, so that screen opens with a fresh selection.
                        itemOffsets[2] = 0;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 82) {
                        menuTimer = 4;
                        nextState = 15;
                    }
                    setFadeDirection(-1);
                    animTime = 0L;
                }
                // This key asks prompt 41, which the dirty branch turns into destroyApp once it is
                // confirmed.
                if (isKeyPressed(65536)) {
                    queueKey(36);
                    menuTimer = 2;
                    showStatusText(41, 0, true, true);
                    setFadeDirection(-1);
                    animTime = 0L;
                }
                // Trace with a frameDelta of 50, starting from 350: 300, 250, 200, 150 and 100
                // send nothing; keys are sent at 100 and at 50, and the countdown then stops at 0.
                if (resumeDelay > 0) {
                    if (resumeDelay < 116) {
                        sendKey(0, 0);
                    }
                    resumeDelay -= frameDelta;
                }
            }
            updateTransition(true);
        }
        if (event == 2) {
            // Skip drawing unless something is animating or a redraw is forced.
            if (!animating && !forceRedraw) return;
            int i;
            // While a prompt is shown, its panel is drawn instead of the list: layer 6 for 44 and
            // layer 10 for 41. returnState picks which of the two answer cells and message pairs
            // is highlighted.
            if (inGame) {
                if (lastAction == 44) {
                    updateAnimation(6);
                    drawLayer(6);
                    drawBlinkFrame(6, 1, 2, 3);
                    drawCellAnimated(6, 4, 0, 0);
                    drawText(getLocalizedString(75), 6, 5);
                    // Text 218 switches between cells 7 and 6 on each blink phase.
                    if (isBlinkPhase()) {
                        drawText(getLocalizedString(218), 6, 7);
                    } else {
                        drawText(getLocalizedString(218), 6, 6);
                    }
                    drawTextCentered(getLocalizedString(44), 6, 12, 0, 0);
                    if (returnState == 1) {
                        drawCellAnimated(6, 8, 0, 0);
                        drawMessage(6, 11, 0, 0);
                        drawMessage(6, 13, 0, 0);
                    } else {
                        drawCellAnimated(6, 9, 0, 0);
                        drawMessage(6, 14, 0, 0);
                        drawMessage(6, 10, 0, 0);
                    }
                } else if (lastAction == 41) {
                    updateAnimation(10);
                    drawLayer(10);
                    drawBlinkFrame(10, 1, 2, 3);
                    drawCellAnimated(10, 4, 0, 0);
                    drawMessage(10, 5, 0, 0);
                    drawCellAnimated(10, returnState == 1 ? 6 : 7, 0, 0);
                    drawMessage(10, (returnState == 1 ? 9 : 8), 0, 0);
                    drawMessage(10, (returnState == 0 ? 11 : 10), 0, 0);
                }
            } else {
                if (moduleId == -1) return;
                drawLayer(4);
                drawBlinkFrame(4, 1, 2, 3);
                // Draws at most visibleCount rows. A negative scrollOffset can make the modulo
                // negative, and such rows are skipped.
                for (i = 0; i < ((itemCount < visibleCount) ? itemCount : visibleCount); i++) {
                    int e = (scrollOffset + i) % itemCount;
                    if (e < 0) continue;
                    // Example without currentList: entry e = 2 gets the title text followed by "
                    // 3".
                    String s = ((currentList != null) ? getLocalizedString(menuItems[e] & 0xfffffff) : (getLocalizedString(listTitleId) + " " + (e + 1))).toUpperCase();
                    if (selectedIndex != i) {
                        if ((ScreenRenderer.isUnlockedA()) && (ScreenRenderer.isUnlockedB()) && ((menuItems[e] == 76) || (menuItems[e] == 79))) {
                            drawCellAnimated(4, (selectedIndex == i) ? (11 + i) : (5 + i), 0, -20);
                            drawTextAt(s, 4, ((i == selectedIndex) ? 23 : 17) + i, 0, -20);
                        } else {
                            drawCellAnimated(4, (selectedIndex == i) ? (11 + i) : (5 + i), 0, 0);
                            drawText(s, 4, ((i == selectedIndex) ? 23 : 17) + i);
                        }
                    }
                    if (menuItems[e] == 76) {
                        ScreenRenderer.drawIcon(screenGraphics, backgroundImage, getCellValue(4, 4, 2), getCellValue(4, 4, 3) + ((ScreenRenderer.isUnlockedA() && ScreenRenderer.isUnlockedB()) ? -20 : 0), 6);
                    }
                }
                // The selected row is drawn after the loop so it sits on top. With both unlocks
                // active, entries 76 and 79 are offset by -20, as is the icon drawn for 76.
                if ((ScreenRenderer.isUnlockedA()) && (ScreenRenderer.isUnlockedB()) && ((menuItems[selectedIndex] == 76) || (menuItems[selectedIndex] == 79))) {
                    drawCellAnimated(4, 11 + selectedIndex, 0, -20);
                    drawTextAt(getLocalizedString(menuItems[selectedIndex]), 4, 23 + selectedIndex, 0, -20);
                } else {
                    drawCellAnimated(4, 11 + selectedIndex, 0, 0);
                    drawText(getLocalizedString(menuItems[selectedIndex]), 4, 23 + selectedIndex);
                }
            }
        }
        if (event == 4) {
            // Event 4 arms the countdown handled in the update branch, and it clears any pending
            // answer while a prompt is open.
            resumeDelay = 350;
            if (inGame) {
                returnState = 0;
            }
        }
    }

    private void runListScreen(int event) {
        if (event == 0) {
            // Builds the list in slot 2 and loads layers 20 and 23. Leaving saves the selection
            // and calls saveSettings(1).
            setItems(2, layoutA, 11);
            setTransition(-7, -6, false);
            setFadeDirection(1);
            loadLayer(20, true, true);
            loadLayer(23, true, true);
        }
        if (event == 3) {
            itemOffsets[2] = selectedIndex;
            freeLayer(20, false);
            freeLayer(23, false);
            saveSettings(1);
        }
        if (event == 1) {
            updateAnimation(20);
            if (moduleId != -1) {
                // moveSelection handles navigation here. Confirm is checked before back, so when
                // both keys are pressed in the same frame only confirm acts.
                moveSelection(true);
                if (isKeyPressed(32768 | 16384 | 32)) {
                    queueKey(36);
                    // Confirm ids 337, 82 and 84 lead to states 30, 15 and 18, each with a
                    // menuDelay of 8.
                    if ((menuItems[selectedIndex] & 0xfffffff) == 337) {
                        menuTimer = 4;
                        nextState = 30;
                        menuDelay = 8;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 82) {
                        menuTimer = 4;
                        nextState = 15;
                        menuDelay = 8;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 84) {
                        menuTimer = 4;
                        nextState = 18;
                        menuDelay = 8;
                    }
                    setFadeDirection(-1);
                    animTime = 0L;
                } else if (isKeyPressed(65536)) {
                    queueKey(34);
                    menuTimer = 4;
                    nextState = 6;
                    setFadeDirection(-1);
                    animTime = 0L;
                }
            }
            // Same countdown as on the main menu, but this screen does not check moduleId before
            // running it.
            if (resumeDelay > 0) {
                if (resumeDelay < 116) {
                    sendKey(0, 0);
                }
                resumeDelay -= frameDelta;
            }
            updateTransition(true);
        }
        if (event == 2) {
            if (!animating && !forceRedraw) return;
            drawLayer(20);
            drawBlinkFrame(20, 1, 2, 3);
            drawText(getLocalizedString(81), 20, 4);
            // Rows here are not upper-cased. The selected row uses cells 7+i and 11+i, the others
            // use 5+i and 9+i.
            for (int i = 0; i < ((itemCount < visibleCount) ? itemCount : visibleCount); i++) {
                int e = (scrollOffset + i) % itemCount;
                if (e < 0) continue;
                String s = ((currentList != null) ? getLocalizedString(menuItems[e] & 0xfffffff) : (getLocalizedString(listTitleId) + " " + (e + 1)));
                if (i == selectedIndex) {
                    drawCellAnimated(20, 7 + i, 0, 0);
                    drawText(s, 20, 11 + i);
                } else {
                    drawCellAnimated(20, 5 + i, 0, 0);
                    drawText(s, 20, 9 + i);
                }
            }
        }
        if (event == 4) {
            resumeDelay = 350;
            if (inGame) {
                returnState = 0;
            }
        }
    }

    private static void runOptionsScreen(int event) {
        if (event == 0) {
            // Item 99 is dropped when there are no coins, no best score and no save. Arriving from
            // screen 8 always starts on the first entry.
            setItems(3, optionsItems, 11);
            if ((coins == 0) && (bestScore == 0) && !hasSaveData) {
                removeItem(99, false);
            }
            setTransition(-7, -6, false);
            setFadeDirection(1);
            loadLayer(32, true, true);
            loadLayer(23, true, true);
            if (lastScreen == 8) {
                selectedIndex = 0;
            }
        }
        if (event == 3) {
            itemOffsets[3] = selectedIndex;
            freeLayer(32, false);
            freeLayer(23, false);
            saveSettings(1);
        }
        if (event == 1) {
            // Any prompt result fades out. A confirmed 102 resets settings, removes item 99, shows
            // text 103 and sets inGame so that the draw branch shows that text.
            if (dirty) {
                dirty = false;
                setFadeDirection(-1);
                animTime = 0L;
                if (lastAction == 102 && returnState == 1) {
                    resetSettings();
                    removeItem(99, false);
                    menuTimer = 2;
                    showText(getLocalizedString(103));
                    inGame = true;
                    selectedIndex = 0;
                }
            } else {
                if (moduleId != -1) {
                    // Two-column grid: moves backwards by whole rows of 2 and keeps stepping past
                    // entries whose 0x80000000 flag is set. With itemCount 6, index 1 becomes -1,
                    // which wraps to 5. The loop ends only if some reachable entry lacks the flag.
                    if (isKeyPressed(1024 | 4)) {
                        queueKey(35);
                        do {
                            selectedIndex -= 2;
                            if (selectedIndex < 0) {
                                selectedIndex = itemCount + selectedIndex;
                            }
                        } while ((menuItems[selectedIndex] & 0x80000000) == 0x80000000);
                    }
                    if (isKeyPressed(256 | 2048)) {
                        queueKey(35);
                        // Forwards by 2, wrapping by subtraction: with itemCount 6, index 5
                        // becomes 7 and then 1.
                        do {
                            selectedIndex += 2;
                            if (selectedIndex >= itemCount) {
                                selectedIndex -= itemCount;
                            }
                        } while ((menuItems[selectedIndex] & 0x80000000) == 0x80000000);
                    }
                    // An odd index is the right column, so moving left always lands on its even
                    // partner.
                    if (isKeyPressed(4096 | 16)) {
                        if ((selectedIndex % 2) != 0) {
                            queueKey(35);
                            selectedIndex--;
                        }
                    }
                    // Moves right only into an unflagged partner, and reads
                    // menuItems[selectedIndex + 1], so every even index that can be reached needs
                    // an entry after it.
                    if (isKeyPressed(8192 | 64)) {
                        if ((selectedIndex % 2) == 0) {
                            if ((menuItems[selectedIndex + 1] & 0x80000000) != 0x80000000) {
                                queueKey(35);
                                selectedIndex++;
                            }
                        }
                    }
                    if (isKeyPressed(32768 | 16384 | 32)) {
                        queueKey(36);
                        if ((menuItems[selectedIndex] & 0xfffffff) == 99) {
                            menuTimer = 2;
                            showStatusText(102, 0, true, true);
                            setFadeDirection(-1);
                            animTime = 0L;
                        } else if ((menuItems[selectedIndex] & 0xfffffff) == 31) {
                            menuTimer = 4;
                            nextState = 10;
                            setFadeDirection(-1);
                            animTime = 0L;
                        } else if ((menuItems[selectedIndex] & 0xfffffff) == 100) {
                            // Toggling flips shakeActive, vibrates for 300, and leaves the screen
                            // with no state change or fade.
                            shakeActive = !shakeActive;
                            vibrate(300);
                            menuTimer = 0;
                        } else if ((menuItems[selectedIndex] & 0xfffffff) == 59) {
                            menuTimer = 4;
                            nextState = 11;
                            menuDelay = 30;
                            setFadeDirection(-1);
                            animTime = 0L;
                        }
                    } else if (isKeyPressed(65536)) {
                        queueKey(34);
                        menuTimer = 4;
                        nextState = 8;
                        setFadeDirection(-1);
                        animTime = 0L;
                    }
                }
                // Unlike the other screens, keys are sent only when autoFire is set and sound 0 is
                // not playing.
                if (resumeDelay > 0) {
                    if (resumeDelay < 116) {
                        if (autoFire) {
                            if (!SoundLoader.isSoundPlaying(0)) {
                                sendKey(0, 0);
                            }
                        }
                    }
                    resumeDelay -= frameDelta;
                }
            }
            updateTransition(true);
        }
        if (event == 2) {
            if (!animating && !forceRedraw) return;
            if (inGame) {
                updateAnimation(23);
                // Any prompt other than 102 draws only cell 0, the blink and messageText. Prompt
                // 102 draws the full answer panel in the same style as the main menu.
                if (lastAction != 102) {
                    drawCellAnimated(23, 0, 0, 0);
                    drawBlinkFrame(23, 1, 2, 3);
                    drawTextCentered(messageText, 23, 12, 0, 0);
                    if ((System.currentTimeMillis() & 512) != 0) {
                    }
                } else {
                    drawLayer(23);
                    drawBlinkFrame(23, 1, 2, 3);
                    drawText(getLocalizedString(99), 23, 5);
                    if (isBlinkPhase()) {
                        drawText(getLocalizedString(218), 23, 7);
                    } else {
                        drawText(getLocalizedString(218), 23, 6);
                    }
                    drawTextCentered(messageText, 23, 12, 0, 0);
                    if (returnState == 1) {
                        drawCellAnimated(23, 8, 0, 0);
                        drawMessage(23, 11, 0, 0);
                        drawMessage(23, 13, 0, 0);
                    } else {
                        drawCellAnimated(23, 9, 0, 0);
                        drawMessage(23, 14, 0, 0);
                        drawMessage(23, 10, 0, 0);
                    }
                }
                updateAnimation(23);
            } else {
                updateAnimation(32);
                drawLayer(32);
                drawBlinkFrame(32, 1, 2, 3);
                drawText(getLocalizedString(337), 32, 4);
                for (int i = 0; i < ((itemCount < visibleCount) ? itemCount : visibleCount); i++) {
                    int e = (scrollOffset + i) % itemCount;
                    if (e < 0) continue;
                    String s = ((currentList != null) ? getLocalizedString(menuItems[e] & 0xfffffff) : (getLocalizedString(listTitleId) + " " + (e + 1))).toUpperCase();
                    // Entry 100 shows its current setting: keyBufferB[0] when shakeActive is set,
                    // keyBufferB[1] otherwise. Text modes 5, 3 and 0 use ": " as the separator,
                    // and all other modes use " : ".
                    if (menuItems[e] == 100) {
                        if ((textMode == 5) || (textMode == 3) || (textMode == 0)) {
                            s += ": " + getLocalizedString(keyBufferB[(shakeActive == true) ? 0 : 1]);
                        } else {
                            s += " : " + getLocalizedString(keyBufferB[(shakeActive == true) ? 0 : 1]);
                        }
                    }
                    if (i != selectedIndex) {
                        // Flagged entries all share cell 21 and text cell 22 instead of per-row
                        // cells.
                        if ((menuItems[i] & 0x80000000) == 0x80000000) {
                            drawCellAnimated(32, 21, 0, 0);
                            drawText(s, 32, 22);
                        } else {
                            drawCellAnimated(32, 5 + i, 0, 0);
                            drawText(s, 32, 13 + i);
                        }
                    }
                }
                // The selected entry is drawn last, with cells 9+selectedIndex and
                // 17+selectedIndex, and gets the same setting suffix when it is entry 100.
                drawCellAnimated(32, 9 + selectedIndex, 0, 0);
                String sel = getLocalizedString(menuItems[selectedIndex]);
                if (menuItems[selectedIndex] == 100) {
                    if ((textMode == 5) || (textMode == 3) || (textMode == 0)) {
                        sel += ": " + getLocalizedString(keyBufferB[(shakeActive == true) ? 0 : 1]);
                    } else {
                        sel += " : " + getLocalizedString(keyBufferB[(shakeActive == true) ? 0 : 1]);
                    }
                }
                drawText(sel, 32, 17 + selectedIndex);
            }
        }
        if (event == 4) {
            // Arms the same countdown as the other screens, and drops any pending answer while
            // inGame is set.
            resumeDelay = 350;
            if (inGame) {
                returnState = 0;
            }
        }
    }

}
