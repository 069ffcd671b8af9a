/*
 * Holds the game canvas's shared static state and draws its soft keys, a scrollable selection
 * list, message boxes and layered interface data. A layer is an array of short records: field 0 is
 * the object type, fields 2 and 3 are x and y, field 4 is the payload length, and the remaining
 * fields depend on the type. loadLayer reads a layer from pack "/21" into a pristine template copy
 * and a live copy. resetLayer restores the live copy from the template, updateLayerAnimations
 * advances frames in the live copy, and drawLayerShapes renders it, so a layer must be loaded
 * before any get, set or draw call uses it. The list helpers share the list fields, where the top
 * bit of an entry marks it as disabled, and the message helpers wrap their text with fonts[4].
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins
{

    static boolean running;

    static Player player;

    static Unit currentUnit;

    static Unit nextUnit;

    public static Unit selectedUnit;

    static Unit targetUnit;

    static int[][] recruitRefs;

    static int[] recruitValues;

    static String statusText;

    public static Marker[] markers;

    public static Actor activeActor;

    public static int gameState;

    public static int subState;

    private static int frameStamp;

    public static int menuSelection;

    public static Animation[] fonts;

    public static Animation[] sprites;

    private static String wrappedText;

    private static short[] valueTable;

    /**
     * Set by list scrolling and the message setters; when it is false, drawSoftKeys skips drawing
     * in most states.
     */
    private static boolean repaintNeeded;

    private static int leftSoftKey;

    public static int rightSoftKey;

    private static int[] menuIds;

    private static int[] menuFlags;

    /**
     * Saved selection per list slot, read by setListSelection; a negative slot starts the list at
     * 0 instead.
     */
    private static int[] lastSelections;

    private static int[] listItems;

    /**
     * Working copy of the list items; an entry whose top bit is set is skipped by scrolling. It
     * must hold at least as many ints as the item array passed to initList.
     */
    private static int[] listEntries;

    private static int listSelected;

    /**
     * Index of the topmost visible row; listSelected is kept between it and listFirstVisible +
     * listVisibleCount - 1.
     */
    private static int listFirstVisible;

    private static int listCount;

    private static int listVisibleCount;

    private static int messageMode;

    private static int messageId;

    private static String messageText;

    private static int messageScroll;

    private static boolean messageShown;

    private static boolean messageConfirm;

    /**
     * Live object records, indexed by layer and then object; drawing and animation read and change
     * these.
     */
    private static short[][][] layers;

    /**
     * Unmodified records as loaded, used by resetLayer; they may be dropped after loading with
     * releaseLayer(layer, true).
     */
    private static short[][][] layerTemplates;

    /**
     * Per layer, the frameStamp of the last animation update, so a second call within one stamp
     * does nothing.
     */
    private static int[] layerStamps;

    /**
     * Multiplier applied to every frame duration before it is compared with an object's elapsed
     * time.
     */
    private static int animationSpeed;

    /**
     * Maps animation ids above 9 to an index in sprites; ids 0 to 9 index fonts directly.
     */
    private static int[] spriteSlots;

    private static int[] auxIndices;

    private static byte[] dataBuffer;

    static boolean inputLocked;

    private static int pendingAction;

    public static Combatant focusedCombatant;

    static boolean hintActive;

    static boolean hintAllowsBack;

    private static short[] fillBuffer;

    private static int[] spriteOffsets;

    public static Graphics screenGraphics = null;

    private static boolean forceSoftKeys;

    private static Display display;

    /**
     * Added to each animated object's elapsed counter (field 13) on every animation update.
     */
    static int frameDelta;

    /**
     * Drives the hint blink: the altered label shows for 5 frames out of every 10.
     */
    static int frameCounter;

    /**
     * Negative key codes are special: -1 draws nothing, -2 draws icon element 4, -6, -7 and -8
     * draw icons with a pressed variant, and -4 and -5 draw contextual labels (text ids 325 and
     * 326). Any other value is a text id, drawn in upper case on element 2 (left) or 3 (right) of
     * layer 5.
     */
    private static void drawSoftKeys() {
        // Skips drawing while overlay substate 12 is up, and also when nothing is dirty or forced
        // and either no combatant is focused or the game is in state 12 to 14. States 20 and 17
        // always draw.
        if (isOverlayActive() && subState == 12
                || !repaintNeeded && !forceSoftKeys && (focusedCombatant == null || gameState == 12 || gameState == 13 || gameState == 14) && gameState != 20 && gameState != 17) {
            return;
        }
        // softkey backgrounds from layer 5
        if (leftSoftKey != -1 && leftSoftKey != -2 && leftSoftKey != -6) {
            int element = 0;
            int layer = 5;
            drawLayerElement(5, element, 0, 0);
        }
        if (rightSoftKey != -1 && rightSoftKey != -2 && rightSoftKey != -7 && rightSoftKey != -8 && rightSoftKey != -4 && rightSoftKey != -5) {
            int element = 1;
            int layer = 5;
            drawLayerElement(5, element, 0, 0);
        }
        if (fonts != null && fonts[4] != null) {
            if (leftSoftKey != -1) {
                if (leftSoftKey == -2) {
                    // The -2 icon is drawn only once sprite slot 37 has been loaded.
                    if (sprites != null && sprites[37] != null) {
                        int element = 4;
                        int layer = 5;
                        drawLayerElement(5, element, 0, 0);
                    }
                } else if (leftSoftKey == -6) {
                    // Element 9 is drawn while key mask 32768 is held or was just pressed, and
                    // element 8 otherwise, giving visual feedback when the key is pressed.
                    int element = !isKeyDown(32768) && !isKeyPressed(32768) ? 8 : 9;
                    int layer = 5;
                    drawLayerElement(5, element, 0, 0);
                } else {
                    drawLayerText(getText(leftSoftKey).toUpperCase(), 5, 2, 0, 0);
                }
            }
            if (rightSoftKey != -1) {
                // In state 17, once the focused combatant is finished, the right key shows text 5
                // whatever rightSoftKey holds.
                if (focusedCombatant != null && focusedCombatant.finished && gameState == 17) {
                    if (gameState == 17) {
                        drawLayerLabel(getText(5).toUpperCase(), 5, 3);
                        return;
                    }
                } else if (rightSoftKey == -4) {
                    // The -4 label appears only when state flag 8 is clear, input is unlocked, no
                    // actor or action is pending, and either no combatant is focused or a hint is
                    // shown.
                    if (!isStateFlag(8) && !inputLocked && activeActor == null && pendingAction == 0 && (focusedCombatant == null || hintActive)) {
                        // blink the label while a hint is shown
                        if (hintActive && frameCounter % 10 >= 5) {
                            // Field 8 of object 3 is set to 3 only for this draw and then
                            // restored, so later draws of the right label are unaffected; the
                            // background element is also skipped during this half of the blink.
                            short savedValue = getLayerValue(5, 3, 8);
                            setLayerValue(5, 3, 8, 3);
                            drawLayerText(getText(325).toUpperCase(), 5, 3, 0, 0);
                            setLayerValue(5, 3, 8, savedValue);
                            return;
                        }
                        int element = 1;
                        int layer = 5;
                        drawLayerElement(5, element, 0, 0);
                        drawLayerText(getText(325).toUpperCase(), 5, 3, 0, 0);
                        return;
                    }
                } else if (rightSoftKey == -5) {
                    // While a hint is shown, the -5 label is hidden unless hintAllowsBack permits
                    // backing out.
                    if (hintActive && !hintAllowsBack) {
                        return;
                    }
                    if (activeActor == null && Player.isMenuAvailable()) {
                        int element = 1;
                        int layer = 5;
                        drawLayerElement(5, element, 0, 0);
                        drawLayerText(getText(326).toUpperCase(), 5, 3, 0, 0);
                        return;
                    }
                } else {
                    if (rightSoftKey == -8) {
                        // Like the left icon, the right icons pick their pressed frame (11 or 13)
                        // from key mask 65536.
                        int element = !isKeyDown(65536) && !isKeyPressed(65536) ? 10 : 11;
                        int layer = 5;
                        drawLayerElement(5, element, 0, 0);
                        return;
                    }
                    if (rightSoftKey == -7) {
                        int element = !isKeyDown(65536) && !isKeyPressed(65536) ? 12 : 13;
                        int layer = 5;
                        drawLayerElement(5, element, 0, 0);
                        return;
                    }
                    drawLayerText(getText(rightSoftKey).toUpperCase(), 5, 3, 0, 0);
                }
            }
        }
    }

    /**
     * Copying the raw items clears any disabled bits left from an earlier list; the visible window
     * is always 11 rows.
     */
    private static void initList(int slot, int[] items, int extra) {
        listItems = items;
        listCount = items.length;
        for (int i = 0; i < listCount; i++) {
            listEntries[i] = items[i];
        }
        setListSelection(slot, 11);
    }

    /**
     * Restores the saved selection and scrolls so that it sits on the last visible row. For
     * example, a selection of 14 with 11 visible rows gives listFirstVisible 4, showing rows 4 to
     * 14.
     */
    private static void setListSelection(int slot, int visibleCount) {
        listFirstVisible = 0;
        listVisibleCount = visibleCount;
        if ((listSelected = slot < 0 ? 0 : lastSelections[slot]) > listCount) {
            listSelected = 0;
        }
        if (listSelected > listVisibleCount - 1) {
            listFirstVisible = listSelected - (listVisibleCount - 1);
        }
    }

    // marks an entry as disabled (top bit) and optionally removes it from the list
    private static void disableListItem(int item, boolean remove) {
        int removing = 0;
        for (int i = 0; i < listCount; i++) {
            if (listEntries[i] == item) {
                listEntries[i] |= 0x80000000;
                if (remove) {
                    removing = 1;
                }
            }
            if (removing != 0) {
                listEntries[i] = listEntries[i + 1];
            }
        }
        // After a removal, the selection is reset if it passes the new count, and the window is
        // moved so the selection stays visible.
        if (removing != 0) {
            listCount--;
            if (listSelected > listCount) {
                listSelected = 0;
            }
            if (listSelected > listVisibleCount - 1) {
                listFirstVisible = listSelected - (listVisibleCount - 1);
            }
        }
    }

    // moves the selection up or down, skipping disabled entries
    private static void scrollList(boolean wrap) {
        if (isKeyPressed(1028)) {
            if (!wrap && listSelected == 0) {
                return;
            }
            playSound(35);
            do {
                if (--listSelected < listFirstVisible) {
                    listFirstVisible--;
                }
                if (listSelected < 0) {
                    // Wrapping back from row 0 jumps to the last entry and shows the final page;
                    // with 15 entries and 11 visible rows, listFirstVisible becomes 4, or 0 when
                    // the list fits on one page.
                    listSelected = listCount - 1;
                    listFirstVisible = 0 > listCount - listVisibleCount ? 0 : listCount - listVisibleCount;
                }
            } while ((listEntries[listSelected] & 0x80000000) == Integer.MIN_VALUE);
            repaintNeeded = true;
        }
        if (isKeyPressed(2304)) {
            if (!wrap && (listSelected == listCount - 1 || (listEntries[listSelected + 1] & 0x80000000) == Integer.MIN_VALUE)) {
                return;
            }
            playSound(35);
            do {
                if (++listSelected > listFirstVisible + listVisibleCount - 1) {
                    listFirstVisible++;
                }
                // Wrapping forward past the end returns both the selection and the window to the
                // top.
                if (listSelected == listCount) {
                    listSelected = 0;
                    listFirstVisible = 0;
                }
            } while ((listEntries[listSelected] & 0x80000000) == Integer.MIN_VALUE);
            repaintNeeded = true;
        }
    }

    /**
     * Plain message with mode 0 and no text id; the caller supplies the string. fonts[4] must
     * already be loaded for the wrap.
     */
    private static void showMessage(String text) {
        messageMode = 0;
        messageId = -1;
        messageText = text;
        wrappedText = fonts[4].wrapText(messageText, Margins.SCREEN_WIDTH - 20);
        fonts[4].layoutText(wrappedText);
        repaintNeeded = true;
    }

    /**
     * Text-id message with mode 1; the scroll is reset so long text starts at its top.
     */
    private static void showTextMessage(int textId, int arg, boolean flag) {
        messageMode = 1;
        messageConfirm = false;
        messageShown = true;
        messageId = textId;
        messageText = getText(textId);
        messageScroll = 0;
        wrappedText = fonts[4].wrapText(messageText, Margins.SCREEN_WIDTH - 20);
        fonts[4].layoutText(wrappedText);
        repaintNeeded = true;
    }

    /**
     * Same as showTextMessage, except that messageConfirm is set so the box is treated as a
     * confirmation.
     */
    private static void showConfirmMessage(int textId, int arg, boolean flag, boolean flag2) {
        messageMode = 1;
        messageConfirm = true;
        messageShown = true;
        messageId = textId;
        messageText = getText(textId);
        messageScroll = 0;
        wrappedText = fonts[4].wrapText(messageText, Margins.SCREEN_WIDTH - 20);
        fonts[4].layoutText(wrappedText);
        repaintNeeded = true;
    }

    /**
     * With keepCurrent true, only the templates are dropped, so the live records stay drawable but
     * resetLayer can no longer be used on that layer.
     */
    private static void releaseLayer(int layer, boolean keepCurrent) {
        if (layers == null && layerTemplates == null) {
            return;
        }
        if (!keepCurrent && layers[layer] != null) {
            for (int i = 0; i < layers[layer].length; i++) {
                layers[layer][i] = null;
            }
            layers[layer] = null;
        }
        if (layerTemplates[layer] != null) {
            for (int i = 0; i < layerTemplates[layer].length; i++) {
                layerTemplates[layer][i] = null;
            }
            layerTemplates[layer] = null;
        }
    }

    /**
     * A layer that is already loaded is not read again; it is only restored from its templates, if
     * they are still kept.
     */
    private static void loadLayer(int layer, boolean flag, boolean releaseTemplate) {
        if (layers[layer] != null) {
            if (layerTemplates[layer] != null) {
                resetLayer(layer);
            }
            return;
        }
        openPack("/21");
        int layerIndex = layer;
        byte[] data = readPackEntry(layer);
        // count the objects: each has an 8-byte header followed by its length
        int count = 0;
        // Each record is 4 header shorts, a length short L and then L payload shorts, so the step
        // is 8 + (L + 1) * 2 bytes. For example, L = 9 gives 28 bytes, which matches the 5 + 9
        // shorts read below.
        for (int offset = 0; offset < data.length; offset += 8, offset += readShort(data, offset) + 1 << 1) {
            count++;
        }
        int offset = 0;
        layers[layer] = new short[count][];
        layerTemplates[layer] = new short[count][];
        for (int i = 0; i < count; i++) {
            int length = 5 + readShort(data, offset + 8);
            layerTemplates[layer][i] = new short[length];
            layers[layer][i] = new short[length];
            short[] object = layerTemplates[layer][i];
            for (int k = 0; k < length; k++) {
                object[k] = readShort(data, offset);
                offset += 2;
            }
            int action;
            // For type 1 objects with an action, a field 6 value of -3 or -2 is turned into the
            // one-shot bit 0x400 or 0x200 on the action, and field 6 then becomes the starting
            // frame 0. Later readers strip these bits with ~0x600 to get the base action.
            if (object[0] == 1 && (action = object[7]) >= 0) {
                switch (object[6]) {
                    case -3:
                        action |= 0x400;
                        break;
                    case -2:
                        action |= 0x200;
                        break;
                    default:
                        break;
                }
                object[6] = 0;
                object[7] = (short) action;
            }
        }
        resetLayer(layer);
        // Releasing only the templates after the copy saves memory but means later loads of this
        // layer cannot reset it.
        if (releaseTemplate) {
            releaseLayer(layer, true);
        }
        closePack();
    }

    // copies the loaded template values back into the live layer data
    private static void resetLayer(int layer) {
        // Copies 5 + field 4 shorts per object, which is the full record length set up by
        // loadLayer.
        for (int i = layerTemplates[layer].length - 1; i >= 0; i--) {
            int length;
            for (int k = (length = 5 + layerTemplates[layer][i][4]) - 1; k >= 0; k--) {
                layers[layer][i][k] = layerTemplates[layer][i][k];
            }
        }
    }

    static short getLayerValue(int layer, int index, int field) {
        return layers[layer][index][field];
    }

    private static void setLayerValue(int layer, int index, int field, int value) {
        layers[layer][index][field] = (short) value;
    }

    /**
     * Always measures object 5 of layer 1: field 5 chooses the animation, field 6 is the current
     * frame, and field 7 is the action with its one-shot bits removed. A sprites animation with an
     * action uses the current frame and one without uses the action's first frame; fonts use the
     * reverse.
     */
    private static int getLayerSpriteHeight(int layer, int index) {
        short frame = getLayerValue(1, 5, 6);
        short animationId = getLayerValue(1, 5, 5);
        short actionValue;
        int action = (actionValue = getLayerValue(1, 5, 7)) & ~0x600;
        int height;
        if (animationId > 9) {
            if (action > 0) {
                height = sprites[spriteSlots[animationId]].getFrameHeight(frame);
            } else {
                height = sprites[spriteSlots[animationId]].getFrameHeight(sprites[spriteSlots[animationId]].getFrameId(action, 0));
            }
        } else if (action > 0) {
            height = fonts[animationId].getFrameHeight(fonts[animationId].getFrameId(action, 0));
        } else {
            height = fonts[animationId].getFrameHeight(frame);
        }
        return height;
    }

    // advances the animation frames of a layer once per frame stamp
    static void updateLayerAnimations(int layer) {
        if (layerStamps[layer] == frameStamp) {
            return;
        }
        layerStamps[layer] = frameStamp;
        for (int i = 0; i < layers[layer].length; i++) {
            short[] object;
            if ((object = layers[layer][i])[0] == 1) {
                short animationId;
                Animation animation;
                if ((animationId = object[5]) > 9) {
                    animation = sprites[spriteSlots[animationId]];
                } else {
                    animation = fonts[animationId];
                }
                short frame = object[6];
                short action;
                // Objects with no action (-1) or an animation that is not loaded stay frozen.
                if ((action = object[7]) >= 0 && animation != null) {
                    short elapsed;
                    int time = (elapsed = object[13]) + frameDelta;
                    // A one-shot action advances until the last frame and then sets field 12 to 1
                    // as its finished flag; it never wraps.
                    if ((action & 0x600) != 0) {
                        // one-shot action: stop on the last frame
                        int baseAction = action & ~0x600;
                        int frameCount = animation.getFrameCount(baseAction);
                        if (frame < frameCount - 1) {
                            if (time >= animation.getFrameDuration(baseAction, frame) * animationSpeed) {
                                time = 0;
                                object[6] = (short) ((frame + 1) % frameCount);
                            }
                        } else {
                            object[12] = 1;
                        }
                    } else {
                        int frameCount = animation.getFrameCount(action);
                        // A looping action moves to the next frame once the elapsed time reaches
                        // duration times animationSpeed. For example, with a duration of 3, a
                        // speed of 2 and frameDelta 1, it advances every 6 updates, and frame 3 of
                        // 4 wraps to 0.
                        if (time >= animation.getFrameDuration(action, frame) * animationSpeed) {
                            time = 0;
                            object[6] = (short) ((frame + 1) % frameCount);
                        }
                    }
                    object[13] = (short) time;
                }
            }
        }
    }

    static void drawLayerShapes(int layer) {
        int dx = 0;
        int dy = 0;
        int flags = 0;
        int layerIndex = layer;
        for (int i = 0; i < layers[layerIndex].length; i++) {
            short[] object;
            short type;
            // Each type has its own visibility field: field 10 for elements (type 1), 11 for text
            // (type 4), 7 for gradients (type 5) and 13 for triangles (type 7); other types are
            // skipped.
            switch (type = (object = layers[layerIndex][i])[0]) {
                case 1:
                    if (object[10] != 0) {
                        drawLayerElement(layerIndex, i, 0, 0);
                    }
                    break;
                case 4:
                    if (object[11] != 0) {
                        drawLayerTextObject(layerIndex, i, 0, 0, -1, -1);
                    }
                    break;
                case 5:
                    // gradient rectangle
                    if (object[7] != 0) {
                        int srcX = -1;
                        int srcY = -1;
                        int offsetY = 0;
                        short[] shape;
                        int x = (shape = layers[layerIndex][i])[2] + 0;
                        int y = shape[3] + offsetY;
                        short width = shape[5];
                        short height = shape[6];
                        int alphaStart = shape[9] & 0xff;
                        // Start and end colours are packed as ARGB from the bytes in fields 9 to
                        // 12 and 13 to 16.
                        int colorStart = alphaStart << 24 | (shape[10] & 0xff) << 16 | (shape[11] & 0xff) << 8 | shape[12] & 0xff;
                        int startAlpha = alphaStart;
                        int alphaEnd = shape[13] & 0xff;
                        int colorEnd = alphaEnd << 24 | (shape[14] & 0xff) << 16 | (shape[15] & 0xff) << 8 | shape[16] & 0xff;
                        int direction = 16;
                        // Field 8 selects the direction 0 to 3; when both ends are fully opaque,
                        // the gradient is filled directly without the pixel buffer.
                        switch (shape[8]) {
                            case 0:
                                direction = 16;
                                break;
                            case 1:
                                direction = 32;
                                break;
                            case 2:
                                direction = 4;
                                break;
                            case 3:
                                direction = 8;
                                break;
                            default:
                                break;
                        }
                        if (startAlpha == 255 && alphaEnd == 255) {
                            fillGradient(screenGraphics, x, y, width, height, colorStart, colorEnd, direction);
                            break;
                        }
                        int dir = direction;
                        int endColor = colorEnd;
                        int color = colorStart;
                        short rectHeight = height;
                        short rectWidth = width;
                        int drawY = y;
                        int drawX = x;
                        int steps = rectWidth;
                        int span = rectHeight;
                        // steps is the number of colour bands and span is the length of each band:
                        // directions 16 and 32 use one band per row across the width, and
                        // directions 4 and 8 use one band per column down the height.
                        if (dir == 16 || dir == 32) {
                            steps = rectHeight;
                            span = rectWidth;
                        }
                        // Directions 4 and 16 swap the two colours so that their gradient runs the
                        // opposite way.
                        if (dir == 4 || dir == 16) {
                            int swap = color;
                            color = endColor;
                            endColor = swap;
                        }
                        int[] buffer = Animation.getPixelBuffer((int[]) null);
                        // Each band gets as many pixels as the shared buffer holds divided by the
                        // band count, capped at the span. For example, a 4096-pixel buffer with 64
                        // bands gives 64, which a 40-wide span caps to 40; the shape is then drawn
                        // in chunks of that size.
                        int stripe = span < buffer.length / steps ? span : buffer.length / steps;
                        int startA = color >>> 24;
                        int startR = color >> 16 & 0xff;
                        int startG = color >> 8 & 0xff;
                        int startB = color & 0xff;
                        int endA = endColor >>> 24;
                        int endR = endColor >> 16 & 0xff;
                        int endG = endColor >> 8 & 0xff;
                        int endB = endColor & 0xff;
                        // The 16.16 fixed-point deltas divide by steps - 1, so the last band
                        // reaches the end colour. For example, red going from 0 to 255 over 6
                        // bands adds (255 << 16) / 5 per band.
                        steps--;
                        int deltaA = (endA - startA << 16) / steps;
                        int deltaR = (endR - startR << 16) / steps;
                        int deltaG = (endG - startG << 16) / steps;
                        int deltaB = (endB - startB << 16) / steps;
                        steps++;
                        int accA = startA << 16;
                        int accR = startR << 16;
                        int accG = startG << 16;
                        int accB = startB << 16;
                        short step;
                        int rowSkip;
                        // For row bands, each band is stripe consecutive pixels. For column bands,
                        // the write moves down by rectWidth, and rowSkip returns to the top of the
                        // next column, filling a buffer of stripe rows, each rectWidth wide.
                        if (dir != 4 && dir != 8) {
                            step = 1;
                            rowSkip = 0;
                        } else {
                            step = rectWidth;
                            rowSkip = -(rectWidth * stripe) + 1;
                        }
                        int pos = 0;
                        for (int s = 0; s < steps; s++) {
                            int remaining = stripe;
                            while (--remaining >= 0) {
                                buffer[pos] = color;
                                pos += step;
                            }
                            accA += deltaA;
                            accR += deltaR;
                            accG += deltaG;
                            accB += deltaB;
                            // The top bits of each accumulator are shifted back into their ARGB
                            // byte positions to form the next band colour.
                            color = accA << 8 & ~0xffffff | accR & 0xff0000 | accG >> 8 & 0xff00 | accB >> 16 & 0xff;
                            pos += rowSkip;
                        }
                        if (dir != 4 && dir != 8) {
                            if (dir != 16 && dir != 32) {
                                break;
                            }
                            // Row bands are drawn across the width in blocks of stripe pixels,
                            // each block spanning the full height; column bands are drawn down the
                            // height in strips of stripe rows.
                            for (; span > 0; span -= stripe) {
                                drawRGB(screenGraphics, buffer, 0, stripe, drawX, drawY, stripe < span ? stripe : span, rectHeight, true);
                                drawX += stripe;
                            }
                            break;
                        }
                        for (; span > 0; span -= stripe) {
                            drawRGB(screenGraphics, buffer, 0, rectWidth, drawX, drawY, rectWidth, stripe < span ? stripe : span, true);
                            drawY += stripe;
                        }
                    }
                    break;
                case 7:
                    // triangle, filled or outlined
                    if (object[13] != 0) {
                        int unusedX = 0;
                        int unusedY = 0;
                        short[] shape;
                        short x1 = (shape = layers[layerIndex][i])[2];
                        short y1 = shape[3];
                        short x2 = shape[5];
                        short y2 = shape[6];
                        short x3 = shape[7];
                        short y3 = shape[8];
                        int red = shape[10] & 0xff;
                        int green = shape[11] & 0xff;
                        int blue = shape[12] & 0xff;
                        int alpha;
                        int color = (alpha = shape[9] & 0xff) << 24 | red << 16 | green << 8 | blue;
                        if (alpha != 0) {
                            if (shape[15] == 1) {
                                screenGraphics.setColor(color);
                                fillTriangle(screenGraphics, x1, y1, x2, y2, x3, y3);
                                break;
                            }
                            screenGraphics.setColor(color);
                            drawLine(x1, y1, x2, y2);
                            drawLine(x2, y2, x3, y3);
                            drawLine(x3, y3, x1, y1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns -1 for no action; otherwise it removes the one-shot bits that loadLayer added.
     */
    static int getObjectAction(int layer, int index) {
        short action;
        if ((action = layers[layer][index][7]) == -1) {
            return -1;
        }
        return action & ~0x600;
    }

    /**
     * Always builds the sprite from object 3 of layer 15, with the looping check enabled.
     */
    static AnimatedSprite createDefaultSprite(int layer, int index) {
        return createSprite(15, 3, true);
    }

    /**
     * Returns null when the object's animation is not loaded. When loop is set, the sprite loops
     * (-1) only if the object has an action without one-shot bits; otherwise it plays once. Field
     * 8 is applied as the transform only when field 9 is 1, and fields 2 and 3 set the position.
     */
    static AnimatedSprite createSprite(int layer, int index, boolean loop) {
        short animationId;
        Animation animation;
        if ((animationId = getLayerValue(layer, index, 5)) > 9) {
            animation = sprites[spriteSlots[animationId]];
        } else {
            animation = fonts[animationId];
        }
        if (animation == null) {
            return null;
        }
        AnimatedSprite sprite;
        (sprite = new AnimatedSprite()).setAnimation(animation);
        boolean checkLoop = loop;
        int looping = 0;
        int objectIndex = index;
        int layerIndex = layer;
        AnimatedSprite target = sprite;
        if (checkLoop) {
            short action;
            looping = (action = layers[layerIndex][objectIndex][7]) != -1 && (action & 0x600) == 0 ? 1 : 0;
        }
        short targetAnimationId = getLayerValue(layerIndex, objectIndex, 5);
        int targetAction = getObjectAction(layerIndex, objectIndex);
        Animation targetAnimation;
        if (targetAnimationId > 9) {
            targetAnimation = sprites[spriteSlots[targetAnimationId]];
        } else {
            targetAnimation = fonts[targetAnimationId];
        }
        if (targetAnimation != null) {
            target.setAnimation(targetAnimation);
            target.setAction(targetAction, looping != 0 ? -1 : 1);
        }
        if (getLayerValue(layer, index, 9) == 1) {
            sprite.setTransform(getLayerValue(layer, index, 8));
        }
        sprite.setPosition(getLayerValue(layer, index, 2), getLayerValue(layer, index, 3));
        return sprite;
    }

    /**
     * Draws the object at its stored position with no offset.
     */
    static void drawElement(int layer, int index) {
        drawLayerElement(layer, index, 0, 0);
    }

    /**
     * Draws the value through the object's settings at its stored position with no offset.
     */
    static void drawValue(int layer, int index, int value) {
        drawLayerValue(layer, index, value, 0, 0);
    }
}
