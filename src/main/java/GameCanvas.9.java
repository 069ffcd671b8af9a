/*
 * Holds the game's shared state in static fields and runs the menu screens through handlers that
 * take a phase code: 0 sets a screen up, 1 reads keys and advances it, 2 draws it, 3 tears it
 * down, and 4 (select screen only) arms a cooldown. A screen leaves by setting nextState and
 * menuTimer, starting the outgoing transition with beginTransition(-1) and zeroing animTime. The
 * loader and reset routines drop the Unit pool, sprite, layer and sound data in a fixed order,
 * then call System.gc. setInitialScreen records the current screen in cameraShift and moves or
 * restores the camera as screens change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins
{

    static boolean active;
    static Player player;
    private static Unit cacheA;
    private static Unit cacheB;
    static Unit altEntry;
    static Unit activeTileSet;
    public static Unit focusUnit;
    static Unit dragSprite;
    static Unit effectListB;
    static Unit effectListC;
    static boolean actionPending;
    static boolean soundOn;
    static boolean entityPending;
    public static Marker[] entities;
    public static int cursorX;
    public static Actor activeDialog;
    private static boolean keyLocked;
    public static int viewWidth;
    public static int textMode;
    private static boolean menuDirty;
    public static Animation[] fonts;
    public static Animation[] sprites;
    private static int activeIndex;
    private static long animTime;
    private static short[] shortTable;
    private static boolean animating;
    private static int menuState;
    private static int nextState;
    private static boolean loadPending;
    private static boolean saveRequested;
    public static int hudState;
    private static int[] keyCodes;
    private static int[] vibraLabels;
    private static int[] soundOptions;
    private static int[] sliders;
    private static int[] instructs;
    private static int[] itemDescriptions;
    private static int[] menuPositions;
    private static int[] currentList;
    /**
     * Each entry keeps a string id in its low 28 bits (read with & 0xfffffff). In the select
     * screen, a set top bit makes the entry unselectable and changes how it is drawn.
     */
    private static int[] menuFlags;
    private static int listTitleId;
    private static int selectedIndex;
    private static int firstVisibleItem;
    private static int itemCount;
    private static int visibleCount;
    private static int menuTimer;
    private static boolean scoreDirty;
    private static boolean pauseRequested;
    private static int[] zoneData;
    private static boolean shakeActive;
    private static boolean textScrolling;
    private static boolean textDone;
    private static int cooldown;
    private static boolean splashShown;
    private static Image splashImage;
    private static boolean introShown;
    /**
     * Animation phase of the select screen, in the range 0 to 70. It rests at 35, rises toward 70
     * after a forward move (flagW) and falls toward 0 after a backward move (audioEnabled), over
     * offsetTimer's 400 units of frameDelta.
     */
    private static int offsetY;
    private static int offsetTimer;
    private static int baseX;
    private static int baseY;
    private static int scrollOffset;
    private static boolean flagW;
    private static boolean audioEnabled;
    public static int coins;
    public static int stageTotal;
    public static int stageProgress;
    public static int[] clipBounds;
    private static byte[] dataBuffer;
    private static byte[] byteTableB;
    private static byte[] byteTableC;
    private static Animation[] characterLayers;
    private static int[] flagTable;
    private static String[] labels2;
    /**
     * Slot 0 is the string id, 1 its length, 2 is reset to 0 and 4 set to 100 on each new message.
     */
    private static int[] dialogProgress;
    private static String dialogText;
    public static int lastLevel;
    public static int cameraShift;
    public static int mode;
    public static int savedY;
    public static int camLeft;
    public static int camTop;
    static boolean introPending;
    static boolean allowRetry;
    static boolean hudVisible;
    static Unit anchor;
    static int stageIndex;
    public static int menuCount;
    public static Unit[] activeSprites;
    public static int activeCount;
    public static Unit[] activeObjects;
    public static int objectCount;
    public static Unit[] menus;
    public static boolean musicEnabled;
    public static boolean vibraEnabled;
    public static byte[][][] mapData;
    public static short[] mapIndex;
    public static CameraTarget cameraTarget;
    private static SoundPlayer[] soundPlayers;
    private static boolean needsReload;
    public static boolean recordSet;
    static boolean bannerShown;
    static int bannerTimer;
    static boolean itemActive;
    static Unit activeItem;
    private static SoundPlayer activeUi;
    private static SoundPlayer menuItem;
    private static int[] boundsRect;
    private static int blackoutOffset;
    private static int blackoutStep;
    static boolean fadingIn;
    static boolean fadingOut;
    static boolean ackReceived;
    static int frameCounter;
    private static int bestScore;
    private static int[] indexTableA;
    static int[] pixelBuffer;
    private static int[] indexTableB;
    private static int[] indexTableC;
    private static SoundPlayer currentStage;
    public static boolean stageReady;
    private static int colorValue;
    public static int fadeAlpha;
    private static boolean inputReady;
    public static boolean autoFire;
    public static boolean scrollDown;
    private static boolean forceRedraw;
    private static Display display;
    static int frameDelta;
    private static Image backgroundImage;

/**
 * Settings menu drawn on layer 22. The row at index i is drawn with text cell i+3, or i+5 when
 * selected, and the selected row gets highlight cells 7+2i and 8+2i. For example, row 1 selected
 * uses text cell 6 and highlight cells 9 and 10.
 */
private void runMenuScreen(int option) {
    if (option == 0) { // Initialization
        setItems(2, sliders, 11);
        removeItem(99, true);
        removeItem(59, true);
        setTransition(2, 0, false); // Start the menu transition
        loadLayer(22, true, false); // Load the menu background layer
        beginTransition(1);
        animating = true;
    }
    if (option == 3) { // Cleanup for exiting the menu
        menuPositions[2] = selectedIndex; // Store the selected option
        freeLayer(22, false); // Free the menu background layer
    }
    if (option == 1) { // Handle user input and update menu logic
        updateAnimation(22);
        moveSelection(true);
        // Restores the current row's two highlight cells while any key in the 3332 mask is held,
        // using the same 7+2i / 8+2i numbering as the draw phase.
        if (isKeyHeld(3332)) {
            restoreCell(22, 7 + (selectedIndex << 1));
            restoreCell(22, 8 + (selectedIndex << 1));
        }
        if (isKeyHeld(49184)) {
            queueKey(36);
            // Masking drops the top four flag bits, so only the string id is compared. Id 31
            // leaves for state 14, and id 100 flips shakeActive and vibrates for 300.
            if ((menuFlags[selectedIndex] & 0xfffffff) == 31) {
                menuTimer = 4;
                nextState = 14;
                beginTransition(-1);
                animTime = 0L;
            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 100) { // Vibration toggle
                shakeActive = !shakeActive;
                vibrate(300);
            }
        } else if (isKeyHeld(65536)) {
            queueKey(34);
            menuTimer = 4;
            nextState = 12;
            beginTransition(-1);
            animTime = 0L;
        }
        updateTransition(true);
    }
    // Redraws only while the screen is animating or a redraw is forced, so idle frames leave the
    // last picture on screen.
    if (option == 2 && (animating || forceRedraw)) { // Draw menu elements
        drawImage(backgroundImage, 0, 0, 0);
        drawLayer(22);
        drawText(getLocalizedString(81).toUpperCase(), 22, 2); // Draw the menu title
        // Draws at most visibleCount rows, even when the list holds more items.
        for (int i = 0; i < (itemCount < visibleCount ? itemCount : visibleCount); i++) {
            // With no currentList, each row shows the listTitleId string plus its 1-based number,
            // so i = 2 gives that string followed by " 3".
            String text = currentList != null ? getLocalizedString(menuFlags[i] & 0xfffffff) : getLocalizedString(listTitleId) + " " + (i + 1);
            text = text.toUpperCase();
            if ((menuFlags[i] & 0xfffffff) == 100) { // Append the vibration state
                // Text modes 0, 3 and 5 join the value with ": ". All other modes put a space
                // before the colon.
                if (textMode != 5 && textMode != 3 && textMode != 0) {
                    text = text + " : " + getLocalizedString(shakeActive ? vibraLabels[0] : vibraLabels[1]);
                } else {
                    text = text + ": " + getLocalizedString(shakeActive ? vibraLabels[0] : vibraLabels[1]);
                }
            }
            if (i == selectedIndex) { // Highlight the selected item
                drawText(text, 22, i + 5);
                drawCellAnimated(22, 7 + (i << 1), 0, 0);
                drawCellAnimated(22, 8 + (i << 1), 0, 0);
            } else { // Draw non-selected items
                drawText(text, 22, i + 3);
            }
        }
    }
}


/**
 * Two-option toggle menu drawn on layer 24, with the same row and highlight cell numbering as
 * runMenuScreen. Leaving it calls saveSettings(1) in the cleanup phase, so both toggles are stored
 * once, on exit.
 */
private void runToggleScreen(int option) {
    if (option == 0) { // Init
        setItems(-1, soundOptions, 11);
        setTransition(2, 0, false); // Start menu transition
        loadLayer(24, true, false); // Load menu background layer
        beginTransition(1);
        animating = true;
    }
    if (option == 3) { // Cleanup
        freeLayer(24, false); // Free menu background layer
        saveSettings(1);
    }
    if (option == 1) { // Input handling
        updateAnimation(24);
        moveSelection(true);
        if (isKeyHeld(3332)) {
            restoreCell(24, 7 + (selectedIndex << 1));
            restoreCell(24, 8 + (selectedIndex << 1));
        }
        if (isKeyHeld(49184))
		{
            if ((menuFlags[selectedIndex] & 0xfffffff) == 32) {
                // inputReady is true whenever at least one of the two toggles is on. Turning
                // autoFire off closes the sound, and turning it on queues key 7.
                inputReady = (autoFire = !autoFire) || scrollDown;
                if (!autoFire) {
                    SoundLoader.closeSound();
                } else {
                    queueKey(7);
                }
            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 311) { 
                scrollDown = !scrollDown;
                // Recomputes inputReady with the same either-toggle rule after scrollDown changes.
                inputReady = autoFire || scrollDown;
                queueKey(36);
            }
        } else if (isKeyHeld(65536)) {
            queueKey(34);
            menuTimer = 4; 
            // Back leads to state 13.
            nextState = 13;
            beginTransition(-1);
            animTime = 0L; // Reset animation timer
        }
        updateTransition(true); // Update menu transition
    }
    if (option == 2 && (animating || forceRedraw)) { // Draw menu items
        drawImage(backgroundImage, 0, 0, 0); // Draw background image
        drawLayer(24); // Draw menu background layer
        drawText(getLocalizedString(31).toUpperCase(), 24, 2); // Draw menu title
        for (int i = 0; i < (itemCount < visibleCount ? itemCount : visibleCount); i++) { // Render items
            String text = currentList != null ? getLocalizedString(menuFlags[i] & 0xfffffff) : getLocalizedString(listTitleId) + " " + (i + 1);
            text = text.toUpperCase();
            text += textMode != 5 && textMode != 3 && textMode != 0 ? " : " : ": ";
            // A row whose raw flag equals 32 shows autoFire; every other row shows scrollDown.
            // String 36 is shown for true and 37 for false.
            text = menuFlags[i] == 32 ? text + (autoFire ? getLocalizedString(36) : getLocalizedString(37)) 
                                        : text + (scrollDown ? getLocalizedString(36) : getLocalizedString(37));
            if (i == selectedIndex) { // Highlight selected item
                drawText(text, 24, i + 5);
                drawCellAnimated(24, 7 + (i << 1), 0, 0);
                drawCellAnimated(24, 8 + (i << 1), 0, 0);
            } else { // Draw non-selected items
                drawText(text, 24, i + 3);
            }
        }
    }
}


/**
 * Adds scrollAmount times the fixed-point sine of angle to baseX. Callers pass the base shifted
 * left 8 and convert the sum back with fromFixed, so points fall on a circle of radius
 * scrollOffset around baseX.
 */
private static int computeOffsetX(int baseX, int scrollAmount, int angle) {
	return baseX + (scrollAmount * sineFixed(angle));
}

/**
 * Vertical twin of computeOffsetX, using cosine. Together the two give a point on the circle for a
 * given angle.
 */
private static int computeOffsetY(int baseY, int scrollAmount, int angle) {
	return baseY + (scrollAmount * cosFixed(angle));
}

/**
 * Wheel-style list of up to eight entries from instructs on layer 7. The centered entry shows its
 * description, and its neighbours sit above and below. After a move, the three visible entries
 * swing around (baseX, baseY) at angles offset by offsetY until the 400-unit animation ends.
 */
private void runSelectScreen(int option) {
	if (option == 0) { // Initialize menu
		currentList = instructs;
		itemCount = currentList.length; // Extract item count

		listTitleId = 47;

		for (int i = 0; i < itemCount; i++) {
			// menuFlags is filled from instructs, so every later index into menuFlags refers to
			// the same entry as instructs.
			menuFlags[i] = currentList[i]; // Extract flags for each item
		}

		updateScroll(-1, 11);
		setTransition(-7, -6, false); 
		loadLayer(7, true, true); // Load menu background layer
		beginTransition(1);

		// The selection starts at coins, which is also the index that hasFlag and loadTextData
		// use.
		selectedIndex = coins;
		offsetY = 35;
		offsetTimer = 400;

		// Entries from index bestScore up to 7 are passed to removeItem with false. For example,
		// bestScore 3 processes entries 3 to 7.
		for (int i = bestScore; i < 8; i++) {
			removeItem(instructs[i], false);
		}

		// Keeps the selection inside the visible window. Index 5 gives firstVisibleItem 3, and any
		// index up to 2 gives 0.
		firstVisibleItem = selectedIndex > 2 ? selectedIndex - 3 + 1 : 0;
	}
	if (option == 3) {
		freeLayer(7, false); // Free menu background layer
	}
	if (option == 1) { // Run menu
		updateAnimation(7);
		updateTransition(true);

		// While activeIndex is -1, no input or scroll animation runs; only the cooldown below
		// still counts down.
		if (activeIndex != -1) {
			if (flagW) {
				// Forward swing: offsetY = 35 + 35*(400 - t)/400. With t = 100 that is 35 + 26 =
				// 61 in integer maths. The early returns skip the cooldown block for every frame
				// of the swing.
				offsetTimer -= frameDelta; // Animate offset transition

				if (offsetTimer <= 0) {
					offsetTimer = 400; 
					offsetY = 35;
					flagW = false;
					return;
				}

				offsetY = 35 + 35 * (400 - offsetTimer) / 400;
				return;
			} else if (audioEnabled) {
				offsetTimer -= frameDelta;

				if (offsetTimer <= 0) {
					offsetTimer = 400;
					offsetY = 35;
					audioEnabled = false;
					return;
				}

				// Backward swing mirrors the forward one. With t = 100, offsetY is 35 - 26 = 9.
				offsetY = 35 - 35 * (400 - offsetTimer) / 400;
				return;
			} else {
				int prevIndex = selectedIndex;

				moveSelection(false); 

				// The swing direction comes from comparing the index before and after
				// moveSelection, so a key that does not move the selection starts no animation.
				if (selectedIndex > prevIndex) {
					flagW = true;
				} else if (selectedIndex < prevIndex) {
					audioEnabled = true; 
				}

				// Confirming works only on a positive flag without the top bit. The chosen index
				// is stored in coins before the exit to state 17 with menuTimer 1.
				if (isKeyHeld(49184) && selectedIndex >= 0 && activeIndex != -1
						&& (menuFlags[selectedIndex] & 0x80000000) != 0x80000000 && menuFlags[selectedIndex] > 0) { 
					coins = selectedIndex;
					queueKey(36);

					nextState = 17;
					menuState = 1;
					menuTimer = 1;

					beginTransition(-1);
					animTime = 0L;
				} else if (isKeyHeld(65536)) { // Navigate back
					queueKey(34);

					nextState = 6;
					menuTimer = 4;

					beginTransition(-1);
					animating = false;
					animTime = 0L;
				}
			}
		}

		// Phase 4 sets cooldown to 350. Once it falls below 116, sendKey(0, 0) fires every frame
		// until it reaches zero or less.
		if (cooldown > 0) { // Menu cooldown
			if (cooldown < 116)
				sendKey(0, 0);
			cooldown -= frameDelta; 
		}
	}
	if (option == 2) { // Draw the previous, next and current entries, rotated while scrolling
		drawLayer(7); // Draw menu background layer
		drawFrame(7, 1, 2, 3);
		drawText(getLocalizedString(108), 7, 4); // Draw menu title
		// nextIdx is the entry that was centered before the move: selectedIndex-1 after a forward
		// move, otherwise selectedIndex+1. The swinging slots are drawn around it.
		int nextIdx = selectedIndex + 1;
		if (flagW) {
			nextIdx = selectedIndex - 1;
		}
		if (flagW || audioEnabled) { // Handle scrolling
			if (nextIdx > 0) {
				// At rest offsetY is 35, so the previous, center and next slots sit at angles -35,
				// 0 and 35 before scaleAngle. A forward swing that reaches 70 moves the center
				// slot to -35, the previous slot's place.
				int pY = -offsetY;
				int sX = fromFixed(computeOffsetX(baseX << 8, scrollOffset, scaleAngle(pY)));
				int sY = fromFixed(computeOffsetY(baseY << 8, scrollOffset, scaleAngle(pY)));
				// Cell positions at indexes 2 and 3 are overwritten only for this draw and put
				// back afterwards. Without the restore, the resting layout would drift each frame.
				short savedX1 = getCellValue(7, 5, 2);
				short savedY1 = getCellValue(7, 5, 3);
				short savedX2 = getCellValue(7, 10, 2);
				short savedY2 = getCellValue(7, 10, 3);

				setCellValue(7, 5, 2, sX);
				setCellValue(7, 5, 3, sY);
				// The text cell is moved back by half its values at indexes 5 and 6, which centers
				// it on the computed point.
				setCellValue(7, 10, 2, sX - (getCellValue(7, 10, 5) >> 1));
				setCellValue(7, 10, 3, sY - (getCellValue(7, 10, 6) >> 1));
				drawCellAnimated(7, 5, 0, 0);
				drawText(getLocalizedString(menuFlags[nextIdx - 1]), 7, 10);

				setCellValue(7, 5, 2, savedX1);
				setCellValue(7, 5, 3, savedY1);
				setCellValue(7, 10, 2, savedX2);
				setCellValue(7, 10, 3, savedY2);
			}
		} else if (selectedIndex > 0) {
			drawCellAnimated(7, 5, 0, 0);
			drawText(getLocalizedString(menuFlags[selectedIndex - 1]), 7, 10);
		}
		// Next slot at angle -offsetY + 70. Entries with the top bit set use cells 8 and 13
		// instead of 6 and 11.
		if (selectedIndex < 8) {
			int pY = -offsetY + 70;

			if (flagW || audioEnabled) { 
				if (nextIdx < 7) {
					int row = 6;
					int col = 11;
					if ((menuFlags[nextIdx + 1] & 0x80000000) == 0x80000000) {
						row = 8;
						col = 13;
					}
					int sX = fromFixed(computeOffsetX(baseX << 8, scrollOffset, scaleAngle(pY)));
					int sY = fromFixed(computeOffsetY(baseY << 8, scrollOffset, scaleAngle(pY)));
					short savedX1 = getCellValue(7, row, 2);
					short savedY1 = getCellValue(7, row, 3);
					short savedX2 = getCellValue(7, col, 2);
					short savedY2 = getCellValue(7, col, 3);

					setCellValue(7, row, 2, sX);
					setCellValue(7, row, 3, sY);
					setCellValue(7, col, 2, sX - (getCellValue(7, col, 5) >> 1));
					setCellValue(7, col, 3, sY - (getCellValue(7, col, 6) >> 1));
					drawCellAnimated(7, row, 0, 0);
					drawText(getLocalizedString(menuFlags[nextIdx + 1] & 0xfffffff), 7, col);

					setCellValue(7, row, 2, savedX1);
					setCellValue(7, row, 3, savedY1);
					setCellValue(7, col, 2, savedX2);
					setCellValue(7, col, 3, savedY2);
				}
			} else if (selectedIndex < 7) {
				if ((menuFlags[selectedIndex + 1] & 0x80000000) == 0x80000000) {
					drawCellAnimated(7, 8, 0, 0);
					drawText(getLocalizedString(menuFlags[selectedIndex + 1] & 0xfffffff), 7, 13);
				} else {
					drawCellAnimated(7, 6, 0, 0);
					drawText(getLocalizedString(menuFlags[selectedIndex + 1]), 7, 11);
				}
			}
		}
		// Center slot at angle -offsetY + 35, which is 0 at rest. The description from
		// itemDescriptions is drawn only while no swing is running.
		int pY = -offsetY + 35;
		if (flagW || audioEnabled) {
			int sX = fromFixed(computeOffsetX(baseX << 8, scrollOffset, scaleAngle(pY)));
			int sY = fromFixed(computeOffsetY(baseY << 8, scrollOffset, scaleAngle(pY)));
			short savedX1 = getCellValue(7, 7, 2);
			short savedY1 = getCellValue(7, 7, 3);
			short savedX2 = getCellValue(7, 12, 2);
			short savedY2 = getCellValue(7, 12, 3);

			setCellValue(7, 7, 2, sX);
			setCellValue(7, 7, 3, sY);
			setCellValue(7, 12, 2, sX - (getCellValue(7, 14, 5) >> 1));
			setCellValue(7, 12, 3, sY - (getCellValue(7, 14, 6) >> 1));
			drawCellAnimated(7, 7, 0, 0);
			drawText(getLocalizedString(menuFlags[nextIdx]), 7, 12);

			setCellValue(7, 7, 2, savedX1);
			setCellValue(7, 7, 3, savedY1);
			setCellValue(7, 12, 2, savedX2);
			setCellValue(7, 12, 3, savedY2);
		} else {
			drawCellAnimated(7, 9, 0, 0);
			drawText(getLocalizedString(menuFlags[selectedIndex]), 7, 14);
			drawText(getLocalizedString(itemDescriptions[selectedIndex]), 7, 15);
		}
		// Cell 17 or 16 depends on whether the first entry is selected. Cell 18 is used only when
		// a selectable entry follows; otherwise cell 19 is drawn.
		if (selectedIndex == 0) {
			drawCellAnimated(7, 17, 0, 0);
		} else {
			drawCellAnimated(7, 16, 0, 0);
		}
		if (selectedIndex != itemCount - 1 && (menuFlags[selectedIndex + 1] & 0x80000000) != 0x80000000) {
			drawCellAnimated(7, 18, 0, 0);
		} else {
			drawCellAnimated(7, 19, 0, 0);
		}
	}
	if (option == 4) {
		cooldown = 350;
	}
}
/**
 * A negative id clears the message. Otherwise the id, its text length and the text are stored. The
 * array is reallocated only when missing or shorter than 6, so slots 3 and 5 keep earlier values.
 */
public static void setTextMessage(int paramInt)
{
    if (paramInt < 0)
    {
        dialogText = null;
        return;
    }
    if ((dialogProgress == null) || ((dialogProgress != null) && (dialogProgress.length < 6)))
    {
        dialogProgress = null;
        dialogProgress = new int[6];
    }
    dialogProgress[0] = paramInt;
    dialogProgress[1] = getLocalizedString(dialogProgress[0]).length();
    dialogProgress[2] = 0;
    dialogProgress[4] = 100;
    dialogText = getLocalizedString(dialogProgress[0]);
}

/**
 * True when any bit of i is set in the flagTable entry for index coins. For example, hasFlag(3) is
 * true if bit 0 or bit 1 is set.
 */
static boolean hasFlag(int i) {
	return (flagTable[coins] & i) != 0 ? true : false;
}

static boolean hasSpecialFlag() {
	return hasFlag(0x8);
}

/**
 * Builds a five-short record: slot 0 holds the id, slot 1 holds -1, slot 4 holds the second
 * argument, and the rest stay 0. The record goes to Unit.create along with the id.
 */
private static void sendCommand(int paramInt1, int paramInt2)
{
    short[] arrayOfShort;
    (arrayOfShort = new short[5])[0] = ((short)paramInt1);
    arrayOfShort[1] = -1;
    arrayOfShort[4] = ((short)paramInt2);
    Unit.create(paramInt1, arrayOfShort);
}

/**
 * With the flag set, opens the odd labels2 entry for index coins and later rebuilds the character
 * tables; otherwise it reads from whichever archive is already open. byteTableB and byteTableC
 * must already exist, as loadSprites builds them.
 */
private static void loadTextData(boolean paramBoolean)
{
    if (paramBoolean) {
        openArchive(labels2[(coins * 2 + 1)]);
    }
    dataBuffer = decompressChunk(2);

    int i;
    for (i = 0; i < dataBuffer.length; i++){
        // Each byte other than -1 must be a nonnegative index into both tables. It becomes
        // byteTableB[v] + 1, with bit 7 set when byteTableC[v] is nonzero. For example, v = 4 with
        // tables holding 9 and 1 gives 128 | 10 = 138. The +1 keeps 0 for the -1 case.
        if (dataBuffer[i] != -1) {
            int j;
            if (byteTableC[dataBuffer[i]] != 0) {
                j = 128;
            } else {
                j = 0;
            }
            dataBuffer[i] = ((byte)(j | byteTableB[dataBuffer[i]] + 1));
        }
        else{
        	dataBuffer[i] = 0;
        }
    }

    if (paramBoolean) {
        rebuildCharTables();
    }
}

/**
 * Opens archive "/6" and builds character layer 3. The two byte tables are filled only on the
 * first call and reused after that, then the character tables are rebuilt from them.
 */
private static void loadSprites()
{
    openArchive("/6");

    characterLayers[3] = new Animation();
    characterLayers[3] = buildLayer(0, 1, 0, 0, true, true, false);
    if (byteTableB == null)
    {
        Animation newLayer = createLayer(1, 0, false, false, false);
        byteTableB = new byte[newLayer.getSize()];
        for (int i = 0; i < byteTableB.length; i++)
        {
            // Column 0 of each row of the temporary layer becomes one entry of byteTableB.
            byteTableB[i] = ((byte)newLayer.valueAt(i, 0));
        }
    }
    if (byteTableC == null)
    {
        byteTableC = decompressChunk(2);
    }
    rebuildCharTables();
}

/**
 * Only frees layers 13, 14, 15, 28 and 29; nothing is loaded here.
 */
private static void loadStageImages()
{
    freeLayer(13, false);
    freeLayer(14, false);
    freeLayer(15, false);
    freeLayer(28, false);
    freeLayer(29, false);
}

/**
 * Full teardown, in order: entities, game state (including map data), the first 1000 Unit pool
 * slots, up to 60 sprites (released before being dropped), caches, then garbage collection.
 */
private static void clearGameData()
{
    clearEntities();
    
    resetGameState(true);
    
    for (int j = 0; j < 1000; j++){ 
        Unit.pool[j] = null;
        Unit.entryCount = 0;
    }

    if (sprites != null)
    {
        for (int i = 0; i < 60; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].release();
                sprites[i] = null;
            }
        }
    }
    sprites = null;
    
    clearCaches();
    
    System.gc();
}


private static void clearCaches()
{
    // The four sound slots are released only when flag bits 0 or 1 are set for the current index.
    if (hasFlag(3))
    {
        SoundPlayer.releaseSlot(0);
        SoundPlayer.releaseSlot(1);
        SoundPlayer.releaseSlot(3);
        SoundPlayer.releaseSlot(2);
    }

    dataBuffer = null;
    clipBounds = null;

    if (characterLayers != null)
    {
        for (int i = 0; i < characterLayers.length; i++)
        {
            if (characterLayers[i] != null) {
                characterLayers[i] = null;
            }
        }
    }
    characterLayers = null;
    indexTableB = null;
    pixelBuffer = null;
    System.gc();
}


/**
 * Returns every per-stage field to its starting value. Passing true also drops mapData, mapIndex
 * and cameraTarget; false keeps the loaded map. Fixed sizes are assumed: 200 activeObjects, 400
 * menus and 60 activeSprites.
 */
private static void resetGameState(boolean paramBoolean)
{
    for (int i = 0; i < 3; i++)
    {
        entities[i] = null;
    }
    
    resetFlags();
    resetSnow();
    
    needsReload = true;
    recordSet = false;
    Unit.clearPool(null);
    Unit.clipTop = 0;
    Unit.clipLeft = 0;
    stageReady = false;
    currentStage = null;
    introPending = true;
    allowRetry = false;
    anchor = null;
    stageIndex = 1;
    hudVisible = true;
    bannerShown = false;
    bannerTimer = 0;
    fadingIn = false;
    fadingOut = false;
    ackReceived = true;
    frameCounter = 0;
    
    itemActive = false;
    activeItem = null;
    activeUi = null;
    menuItem = null;
    clearRect(boundsRect);
    
    player = null;
    cursorX = 0;
    cacheB = null;
    cacheA = null;
    dragSprite = null;
    effectListB = null;
    effectListC = null;
    actionPending = false;
    soundOn = true;
    entityPending = false;
    altEntry = null;
    activeTileSet = null;
    activeCount = 0;
    indexTableC = null;
    indexTableA = null;
    blackoutOffset = 0;
    blackoutStep = 0;
    colorValue = 16777215;
    fadeAlpha = 0;
    resetBonusActors();

    // The dialog actor is reset and has its references cleared before being dropped.
    if (activeDialog != null)
    {
        activeDialog.reset();
        activeDialog.clearRefs();
        activeDialog = null;
    }

    viewWidth = 0;
    Marker.visible = false;
    Unit.timeLeft = 0;
    Unit.cameraY = 0;
    blackoutOffset = 0;
    
    clearBlurBuffers();
    resetOverlays();
    clearMove();
    stopScroll();

    if (activeObjects != null)
    {
        for (int i = 0; i < 200; i++)
        {
            if (activeObjects[i] != null) {
                activeObjects[i] = null;
            }
        }
    }
    objectCount = 0;

    if (menus != null)
    {
        for (int i = 0; i < 400; i++)
        {
            if (menus[i] != null){
                menus[i] = null;
            }
        }
    }
    menuCount = 0;

    if (activeSprites != null)
    {
        for (int i = 0; i < 60; i++)
        {
            if (activeSprites[i] != null){
                activeSprites[i] = null;
            }
        }
    }
    camLeft = 0;
    camTop = 0;
    Unit.alertLevel = 0;
    
    if (paramBoolean)
    {
        mapData = null;
        mapIndex = null;
        cameraTarget = null;
    }
    Unit.clearQueue();
    resetCounters();
    System.gc();
}

    /**
     * Screen ids of 13 or more are ignored and leave cameraShift unchanged. Each branch reads
     * cameraShift before it is overwritten, so the checks refer to the previous screen.
     */
    public static void setInitialScreen(int screen)
    {
        if (screen >= 13)
        {
            return;
        }
        if (screen == 1)
        {
            // Entering screen 1 sets lastLevel to 5 after screen 2, keeps it after screen 1, and
            // sets it to 2 otherwise. After screen 10 it also restores the camera that screen 10
            // saved. For example, going from 10 to 1 gives lastLevel 2 and the restored camera.
            if (cameraShift == 2)
            {
                lastLevel = 5;
            }
            else if (cameraShift != 1)
            {
                lastLevel = 2;
            }
            if (cameraShift == 10)
            {
                setCamera(mode, savedY);
            }
        }
        else if (screen == 10)
        {
            mode = camLeft;
            savedY = camTop;
        }
        else if (screen == 9)
        {
            // Player positions are fixed-point, so shifting right by 8 gives pixels before the
            // camera is offset by 88 and 110.
            setCamera((player.posX >> 8) - 88, (player.posY >> 8) - 110);
        }
        cameraShift = screen;
    }

}
