/**
 * Speech bubble or dialog box that steps through a run of text lines; a nested child actor handles
 * the second speaker in a dialog.
 */
final class Actor {

    /**
     * A non-null entity gives a bubble attached to that entity; null gives a dialog box. A k of
     * zero or less means the text waits for a key press.
     */
    final void setup(Entity entity, Animation renderer, boolean flag, int i, int j, int k) {
        reset();
        child = null;
        spriteData = entity;
        loader = renderer;
        useIndirect = flag;
        currentIndex = i;
        baseIndex = i;
        maxTime = j;
        // Negative durations are clamped to zero, the key-press mode.
        if (k <= 0) {
            duration = 0;
        } else {
            duration = k;
        }
        frameTimer = 0;
        frameIndex = 0;
        active = true;
        wait = true;
        if (spriteData != null) {
            frameData = loader.layoutText(getLabel(), 88, 0);
            if (duration == 0) {
                // Entity bubbles never wait for a key; with no duration given they default to 30
                // ticks per page.
                duration = 30;
            }
            offsetY = 0;
            actorSprite = new SoundPlayer(GameCanvas.sprites[6], 0, 0);
            actorSprite.setAnimation(13, 1);
        } else {
            frameCount = GameCanvas.getLayerValue(15, 5, 5);
            offsetY = -50;
            colorMode = 0;
            paused = false;
            cursorSprite = null;
            cursorSprite = GameCanvas.createDefaultSprite(15, 3);
            frameData = loader.layoutText(getLabel(), frameCount, 0);
            lockSprite = null;
            lockSprite = GameCanvas.createSprite(15, 0, false);
            lockSprite.setPosition(lockSprite.posX, lockSprite.posY + colorMode);
            wait = true;
            if (duration == 0 && GameCanvas.dialogListener != null) {
                GameCanvas.dialogListener.onOpen();
            }
            if (duration > 0) {
                // The timed duration is shared across pages shown two lines at a time; with 5
                // lines and 60 ticks it is 60 / 3 = 20 per page. A layout that reports 0 lines is
                // treated as 1.
                short pageLines = frameData[0] > 0 ? frameData[0] : (short) 1;
                duration /= (pageLines - 1) / 2 + 1;
            }
        }
        started = true;
    }

    final void reset() {
        spriteData = null;
        loader = null;
        frameData = null;
        started = false;
    }

    final void clearRefs() {
        actorSprite = null;
        lockSprite = null;
        cursorSprite = null;
    }

    /**
     * Reading the label has side effects: a "#" prefix resets colorMode and the cursor animation,
     * so every call repeats them.
     */
    private String getLabel() {
        if (useIndirect) {
            return GameCanvas.getLocalizedString(baseIndex);
        }
        String s = GameCanvas.labels[baseIndex];
        // Replace the "###" placeholder with the progress count.
        if (GameCanvas.tallyTarget > 0 && GameCanvas.tallyCount > 0 && s.indexOf("###") > 0) {
            int i = s.indexOf("###");
            s = new StringBuffer().append(s.substring(0, i)).append(GameCanvas.tallyCount).append("/").append(GameCanvas.tallyTarget).append(s.substring(i + "###".length(), s.length())).toString();
        }
        // A leading '#' is followed by a position flag and an animation code.
        if (s.startsWith("#")) {
            // The position flag at index 1 chooses the top (0) or shifted (blueShade) box
            // placement; the prefix needs at least 3 characters.
            if (s.charAt(1) == '0') {
                colorMode = 0;
            } else {
                colorMode = blueShade;
            }
            switch (s.charAt(2)) {
                case 48: // '0'
                    cursorSprite.setAnimation(4, -1);
                    break;

                case 49: // '1'
                    cursorSprite.setAnimation(2, -1);
                    break;

                case 50: // '2'
                    cursorSprite.setAnimation(2, -1);
                    break;

                case 51: // '3'
                    cursorSprite.setAnimation(5, -1);
                    break;

                case 52: // '4'
                    cursorSprite.setAnimation(0, -1);
                    break;

                case 53: // '5'
                    cursorSprite.setAnimation(15, -1);
                    break;

                case 54: // '6'
                    cursorSprite.setAnimation(16, -1);
                    break;
            }
            return s.substring(3);
        } else {
            return s;
        }
    }

    final boolean isStarted() {
        return started;
    }

    /** A dialog box (not a bubble) is on screen, holding play and the screen's keys. */
    final boolean isBlocking() {
        return started && spriteData == null;
    }

    final boolean isFinished() {
        return duration <= 0;
    }

    /**
     * The main actor's direct child is the one that hands control back to the main actor.
     */
    private boolean isCurrent() {
        return this == GameCanvas.activeDialog.child;
    }

    private void markPaused(int i) {
        active = false;
        paused = true;
        targetIndex = i;
    }

    private void clearPaused() {
        active = false;
        paused = false;
    }

    /**
     * Draws the child before this actor, so this actor is painted on top.
     */
    final void tick() {
        if (!started) {
            return;
        }
        if (child != null) {
            child.tick();
        }
        if (spriteData != null) {
            int i = 0 + spriteData.screenX;
            // Bubbles left of x 88 are flipped and take their text offset from cursorStep; the
            // others use redShade.
            if (spriteData.screenX < 88) {
                i = 0 + spriteData.screenX;
                actorSprite.flags |= 1;
            } else {
                actorSprite.flags &= ~1;
            }
            int j = GameCanvas.unfixY(((Entity) spriteData).area[1]) - 7;
            if (active && actorSprite.currentAnimation() == 13) {
                actorSprite.advance(GameCanvas.frameDelta);
                if (actorSprite.isFinished()) {
                    actorSprite.playAnimation(14);
                }
                actorSprite.setPosition(i, j);
                actorSprite.draw();
            } else if (!active) {
                reset();
            } else {
                actorSprite.setPosition(i, j);
                actorSprite.draw();
                frameData = loader.layoutText(new StringBuffer().append("\\1").append(getLabel()).toString(), 100, 0);
                if (spriteData.screenX < 88) {
                    loader.drawLaidOut(GameCanvas.screenGraphics, new StringBuffer().append("\\1").append(getLabel()).toString(), frameData, i + cursorStep, j + cursorOffset, frameIndex, 1, 36);
                } else {
                    loader.drawLaidOut(GameCanvas.screenGraphics, new StringBuffer().append("\\1").append(getLabel()).toString(), frameData, i + redShade, j + cursorOffset, frameIndex, 1, 36);
                }
            }
        } else if (!GameCanvas.screenChangePending || GameCanvas.pendingScreen != 12) {
            // Slides the box by offsetY, mirrored when it sits at the shifted position.
            int i = colorMode == 0 ? offsetY : -offsetY;
            cursorSprite.setPosition(cursorSprite.posX, i + colorMode + GameCanvas.getLayerValue(15, 3, 3));
            if (!lockSprite.isFinished()) {
                lockSprite.draw();
            } else {
                GameCanvas.drawCellAnimated(15, 1, 0, colorMode);
            }
            if (!wait) {
                cursorSprite.setFrame(0);
            }
            cursorSprite.draw();
            // Text is drawn only once the slide-in has finished and offsetY reaches 0.
            if (offsetY < 0) {
                return;
            }
            GameCanvas.drawFontText(new StringBuffer().append("\\0").append(getLabel()).toString(), 15, 5, 0, colorMode, frameIndex, 2);
            if (duration <= 0 && wait) {
                GameCanvas.drawCellAnimated(15, 2, 0, colorMode);
            }
            if (!wait) {
                GameCanvas.fillCellRect(15, 4, 0, colorMode, -1, -1);
            }
        }
    }

    /**
     * Advances one tick; a non-waiting actor stays idle until its child stops waiting.
     */
    final void advance() {
        if (!started) {
            return;
        }
        if (child != null) {
            child.advance();
        }
        if (!wait && !paused) {
            if (child != null && !child.wait) {
                wait = true;
            } else if (active) {
                return;
            }
        }
        if (spriteData != null) {
            frameTimer++;
            // Clamped so equality with duration marks the end of a page.
            if (frameTimer > duration) {
                frameTimer = duration;
            }
            if (frameTimer == duration) {
                frameData = loader.layoutText(getLabel(), 88, 0);
                if (frameIndex + 1 < frameData[0]) {
                    frameIndex++;
                    frameTimer = 0;
                    return;
                }
                if (baseIndex < maxTime) {
                    baseIndex++;
                    frameIndex = 0;
                    frameTimer = 0;
                    frameData = loader.layoutText(getLabel(), 88, 0);
                } else {
                    active = false;
                    return;
                }
            }
        } else {
            GameCanvas.updateLayerAnimations(15);
            if (!lockSprite.isFinished()) {
                lockSprite.advance(GameCanvas.frameDelta);
            }
            cursorSprite.advance(GameCanvas.frameDelta);
            // Slides the box in 8 pixels per tick and does nothing else until it is fully shown.
            if (active && offsetY < 0) {
                offsetY += 8;
                if (offsetY >= 0) {
                    offsetY = 0;
                }
                return;
            }
            if (!active) {
                // Slides the box out first; a pending pause then reopens it at targetIndex.
                if (offsetY > -50) {
                    offsetY -= 8;

                    return;
                }
                if (paused) {
                    offsetY = 0;
                    active = true;
                    baseIndex = targetIndex;
                    frameIndex = 0;
                    frameTimer = 0;
                    return;
                }
                if (!isCurrent()) {
                    reset();
                    if (child != null) {
                        child.reset();
                    }
                    child = null;
                    if (duration == 0 && GameCanvas.dialogListener != null) {
                        GameCanvas.dialogListener.onClose();
                    }
                }
                return;
            }
            frameTimer++;
            if (frameTimer > duration) {
                frameTimer = duration;
            }
            // A timed box turns the page on its own; an untimed box waits for one of the keys in
            // mask 16416.
            if (duration > 0 && frameTimer == duration || duration <= 0 && GameCanvas.isKeyHeld(16416)) {
                frameData = loader.layoutText(getLabel(), frameCount, 0);
                GameCanvas.clearKeys(9);
                // Two layout lines are shown per page.
                if (frameIndex + 2 < frameData[0]) {
                    frameIndex += 2;
                    frameTimer = 0;
                    return;
                }
                if (baseIndex < maxTime && currentIndex < maxTime) {
                    if (currentIndex < baseIndex) {
                        currentIndex = baseIndex;
                    }
                    currentIndex++;
                    if (isCurrent()) {
                        // A line flagged with a non-zero position keeps speaking in this box
                        // instead of going back to the main actor.
                        if (GameCanvas.labels[currentIndex].startsWith("#") && GameCanvas.labels[currentIndex].charAt(1) != '0') {
                            baseIndex++;
                            frameIndex = 0;
                            frameTimer = 0;
                            frameData = loader.layoutText(getLabel(), frameCount, 0);
                            return;
                        }
                        wait = false;
                        GameCanvas.activeDialog.wait = true;
                        // When the speaker code at index 2 changes, the main box closes and
                        // reopens on the new line; otherwise it continues in place.
                        if (GameCanvas.labels[currentIndex].charAt(2) != GameCanvas.labels[GameCanvas.activeDialog.baseIndex].charAt(2)) {
                            GameCanvas.activeDialog.markPaused(currentIndex);
                            return;
                        } else {
                            GameCanvas.activeDialog.baseIndex = currentIndex;
                            return;
                        }
                    }
                    if (GameCanvas.labels[currentIndex].startsWith("#")) {
                        if (GameCanvas.labels[currentIndex].charAt(1) != '0') {
                            // The first line for the second speaker creates the child box with the
                            // same timing and text source.
                            if (child == null) {
                                child = new Actor();
                                child.setup(null, loader, useIndirect, currentIndex, maxTime, duration);
                            } else {
                                child.wait = true;
                                if (GameCanvas.labels[currentIndex].charAt(2) != GameCanvas.labels[currentIndex - 1].charAt(2)) {
                                    child.markPaused(currentIndex);
                                    return;
                                }
                                child.baseIndex = currentIndex;
                            }
                            wait = false;
                            return;
                        }
                        if (child != null) {
                            wait = true;
                            child.wait = false;
                        }
                        // A change of speaker code compared with the previous line closes and
                        // reopens this box.
                        if (GameCanvas.labels[currentIndex].charAt(2) != GameCanvas.labels[currentIndex - 1].charAt(2)) {
                            wait = true;
                            markPaused(currentIndex);
                            return;
                        }
                    }
                    baseIndex++;
                    frameIndex = 0;
                    frameTimer = 0;
                    frameData = loader.layoutText(getLabel(), frameCount, 0);
                    return;
                }
                // At the last line both the main actor and the child are closed together.
                if (isCurrent()) {
                    clearPaused();
                    GameCanvas.activeDialog.clearPaused();
                } else {
                    clearPaused();
                    if (child != null) {
                        child.clearPaused();
                    }
                }
            }
        }
    }

    private static int blueShade = 165;
    private static int redShade = -38;
    private static int cursorStep = 10;
    private static int cursorOffset = -12;
    private Entity spriteData;
    private Animation loader;
    private Actor child;
    private int duration;
    private int frameTimer;
    private int frameIndex;
    boolean active;
    private int offsetY;
    private int maxTime;
    private int currentIndex;
    private int baseIndex;
    private boolean useIndirect;
    private short frameData[];
    private boolean started;
    private int colorMode;
    private boolean wait;
    private boolean paused;
    private int targetIndex;
    private int frameCount;
    private SoundPlayer actorSprite;
    private SoundPlayer lockSprite;
    private SoundPlayer cursorSprite;

    {
        spriteData = null;
        loader = null;
        child = null;
        duration = 0;
        frameTimer = 0;
        frameIndex = 0;
        active = false;
        offsetY = 0;
        useIndirect = false;
        frameData = null;
        started = false;
        wait = true;
        paused = false;
        actorSprite = null;
    }
}
