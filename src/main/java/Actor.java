/**
 * Runs one piece of scripted dialogue, either a speech bubble pinned above an entity or a dialog
 * box that slides in, and pages through a range of labels. setup picks the mode and lays out the
 * first label. After that, advance moves the timers, turns pages and steps through labels on each
 * tick, while draw renders the current state. A box can own a child box for a second speaker:
 * labels whose '#' prefix carries a non-'0' position flag go to the child, and the two boxes pass
 * the speaking flag back and forth, with the child reaching its parent through
 * GameCanvas.activeDialog. A box slides out before it resets, or reopens at a new label when the
 * animation code changes.
 */
final class Actor {

    /**
     * A non-null entity gives a bubble attached to that entity; null gives a dialog box. A
     * ticks value of zero or less means the text waits for a key press.
     */
    final void setup(Entity entity, Animation renderer, boolean flag, int first, int last, int ticks) {
        // reset leaves started false until the last line of setup, so isStarted, draw and advance
        // ignore the actor while its fields are rebuilt.
        reset();
        // Any child from an earlier use is dropped here without being reset.
        child = null;
        speaker = entity;
        font = renderer;
        useIndirect = flag;
        currentIndex = first;
        labelIndex = first;
        lastLabel = last;
        // Negative ticks are clamped to 0, so waitsForKey and the key-press branch of advance
        // treat them the same as zero.
        if (ticks <= 0) {
            duration = 0;
        } else {
            duration = ticks;
        }
        pageTimer = 0;
        firstLine = 0;
        active = true;
        speaking = true;
        if (speaker != null) {
            // Bubble text is laid out 88 wide; advance reads textLayout[0] as the line count.
            textLayout = font.layoutText(getLabel(), 88, 0);
            // A bubble cannot wait for a key, so a zero duration becomes 30 ticks per line.
            if (duration == 0) {
                duration = 30;
            }
            offsetY = 0;
            bubbleSprite = new SoundPlayer(GameCanvas.sprites[6], 0, 0);
            // Animation 13 opens the bubble; draw switches to 14 when it ends, and text appears
            // only after that.
            bubbleSprite.setAnimation(13, 1);
        } else {
            textWidth = GameCanvas.getLayerValue(15, 5, 5);
            // The box starts 50 pixels off its rest position and advance moves it 8 per tick: -50,
            // -42 and so on up to -2, then 6 is clamped to 0, which takes 7 ticks.
            offsetY = -50;
            boxOffsetY = 0;
            reopening = false;
            speakerSprite = null;
            // speakerSprite must exist before getLabel runs on the next line, because a '#' label
            // sets its animation.
            speakerSprite = GameCanvas.createDefaultSprite(15, 3);
            textLayout = font.layoutText(getLabel(), textWidth, 0);
            boxOpenSprite = null;
            boxOpenSprite = GameCanvas.createSprite(15, 0, false);
            // boxOffsetY was reset above, but the label read on the previous line may already have
            // set it to lowerBoxOffsetY.
            boxOpenSprite.setPosition(boxOpenSprite.posX, boxOpenSprite.posY + boxOffsetY);
            speaking = true;
            // Only boxes that wait for a key notify the listener; the onClose call in advance uses
            // the same condition.
            if (duration == 0 && GameCanvas.dialogListener != null) {
                GameCanvas.dialogListener.onOpen();
            }
            if (duration > 0) {
                // The total ticks are split across pages of two lines, with pages = (lines - 1) /
                // 2 + 1. For example, 5 lines give 3 pages, so 90 ticks become 30 per page. A line
                // count of zero or less counts as one line.
                short pageLines = textLayout[0] > 0 ? textLayout[0] : 1;
                duration /= (pageLines - 1) / 2 + 1;
            }
        }
        // Set last, so isStarted reports true only after every field is ready.
        started = true;
    }

    /**
     * Stops draw and advance but keeps the sprites; clearRefs drops those.
     */
    final void reset() {
        speaker = null;
        font = null;
        textLayout = null;
        started = false;
    }

    final void clearRefs() {
        bubbleSprite = null;
        boxOpenSprite = null;
        speakerSprite = null;
    }

    /**
     * Reading the label has side effects: a "#" prefix resets boxOffsetY and the speakerSprite
     * animation, so every call repeats them.
     */
    private String getLabel() {
        // Indirect labels skip both the placeholder and the '#' prefix handling.
        if (useIndirect) {
            return GameCanvas.getLocalizedString(labelIndex);
        }
        String s = GameCanvas.labels[labelIndex];
        // Replace the "###" placeholder with the progress count.
        if (GameCanvas.tallyTarget > 0 && GameCanvas.tallyCount > 0 && s.indexOf("###") > 0) {
            // Both counts must be positive and the placeholder must come after index 0; a "###" at
            // the very start stays in the text.
            int i = s.indexOf("###");
            // For example, "Got ### keys" with a count of 3 and a target of 10 becomes "Got 3/10
            // keys".
            s = new StringBuffer().append(s.substring(0, i)).append(GameCanvas.tallyCount).append("/").append(GameCanvas.tallyTarget).append(s.substring(i + "###".length(), s.length())).toString();
        }
        // A leading '#' is followed by a position flag and an animation code.
        if (s.startsWith("#")) {
            // The position flag at index 1 chooses the top (0) or shifted (lowerBoxOffsetY) box
            // placement; the prefix needs at least 3 characters.
            if (s.charAt(1) == '0') {
                boxOffsetY = 0;
            } else {
                boxOffsetY = lowerBoxOffsetY;
            }
            // Codes '1' and '2' select the same animation, 2; any other character leaves the
            // current animation unchanged.
            switch (s.charAt(2)) {
                case 48: // '0'
                    speakerSprite.setAnimation(4, -1);
                    break;

                case 49: // '1'
                    speakerSprite.setAnimation(2, -1);
                    break;

                case 50: // '2'
                    speakerSprite.setAnimation(2, -1);
                    break;

                case 51: // '3'
                    speakerSprite.setAnimation(5, -1);
                    break;

                case 52: // '4'
                    speakerSprite.setAnimation(0, -1);
                    break;

                case 53: // '5'
                    speakerSprite.setAnimation(15, -1);
                    break;

                case 54: // '6'
                    speakerSprite.setAnimation(16, -1);
                    break;
            }
            // The three-character prefix is removed, so it is never displayed.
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
        return started && speaker == null;
    }

    /**
     * A zero duration means each page waits for a key. Only boxes can reach this state, because a
     * bubble's zero duration becomes 30.
     */
    final boolean waitsForKey() {
        return duration <= 0;
    }

    private boolean isChildBox() {
        // Reads GameCanvas.activeDialog without a null check, so a dialog must be active whenever
        // a box runs advance.
        return this == GameCanvas.activeDialog.child;
    }

    /**
     * Starts a slide-out. Once offsetY reaches -50, advance shows label i from its first line,
     * with offsetY set straight back to 0.
     */
    private void reopenAt(int i) {
        active = false;
        reopening = true;
        reopenLabel = i;
    }

    /**
     * Slide-out with no reopening. Afterwards advance resets the actor, unless it is the child
     * box.
     */
    private void close() {
        active = false;
        reopening = false;
    }

    final void draw() {
        if (!started) {
            return;
        }
        // The child is drawn first, so the parent's box is painted over it.
        if (child != null) {
            child.draw();
        }
        if (speaker != null) {
            int i = speaker.screenX;
            // Bubbles left of x 88 are flipped and take their text offset from flippedBubbleTextOffsetX; the
            // others use bubbleTextOffsetX.
            if (speaker.screenX < 88) {
                i = speaker.screenX;
                bubbleSprite.flags |= 1;
            } else {
                bubbleSprite.flags &= ~1;
            }
            // The bubble sits 7 pixels above the converted top of the speaker's area (area[1]).
            int y = GameCanvas.unfixY(speaker.area[1]) - 7;
            // While opening animation 13 plays, only the bubble sprite is drawn and no text is
            // shown.
            if (active && bubbleSprite.currentAnimation() == 13) {
                bubbleSprite.advance(GameCanvas.frameDelta);
                if (bubbleSprite.isFinished()) {
                    bubbleSprite.playAnimation(14);
                }
                bubbleSprite.setPosition(i, y);
                bubbleSprite.draw();
            } else if (!active) {
                // A finished bubble resets here in draw; advance only clears active.
                reset();
            } else {
                bubbleSprite.setPosition(i, y);
                bubbleSprite.draw();
                // The label is read and laid out again on every frame at width 100, while advance
                // uses 88. getLabel runs twice per frame, so its '#' side effects repeat each
                // time.
                textLayout = font.layoutText(new StringBuffer().append("\\1").append(getLabel()).toString(), 100, 0);
                if (speaker.screenX < 88) {
                    // Drawing starts at firstLine, which advance moves forward by one line per
                    // page.
                    font.drawLaidOut(GameCanvas.screenGraphics, new StringBuffer().append("\\1").append(getLabel()).toString(), textLayout, i + flippedBubbleTextOffsetX, y + bubbleTextOffsetY, firstLine, 1, 36);
                } else {
                    font.drawLaidOut(GameCanvas.screenGraphics, new StringBuffer().append("\\1").append(getLabel()).toString(), textLayout, i + bubbleTextOffsetX, y + bubbleTextOffsetY, firstLine, 1, 36);
                }
            }
        } else if (!GameCanvas.screenChangePending || GameCanvas.pendingScreen != 12) {
            // A top box (boxOffsetY 0) slides in from above, and a shifted box slides from below
            // because offsetY is negated: -50 becomes +50.
            int i = boxOffsetY == 0 ? offsetY : -offsetY;
            speakerSprite.setPosition(speakerSprite.posX, i + boxOffsetY + GameCanvas.getLayerValue(15, 3, 3));
            // The opening sprite plays once; after it finishes, the static frame cell is drawn
            // instead.
            if (!boxOpenSprite.isFinished()) {
                boxOpenSprite.draw();
            } else {
                GameCanvas.drawCellAnimated(15, 1, 0, boxOffsetY);
            }
            if (!speaking) {
                // A silent speaker is held on frame 0 while the other box talks.
                speakerSprite.setFrame(0);
            }
            speakerSprite.draw();
            // Text and the key prompt wait until the box has fully slid into place.
            if (offsetY < 0) {
                return;
            }
            GameCanvas.drawFontText(new StringBuffer().append("\\0").append(getLabel()).toString(), 15, 5, 0, boxOffsetY, firstLine, 2);
            if (duration <= 0 && speaking) {
                GameCanvas.drawCellAnimated(15, 2, 0, boxOffsetY);
            }
            if (!speaking) {
                // A silent box gets cell 4 of layer 15 filled over it.
                GameCanvas.fillCellRect(15, 4, 0, boxOffsetY, -1, -1);
            }
        }
    }

    /**
     * Advances one tick; an actor that is not speaking stays idle until its child stops
     * speaking.
     */
    final void advance() {
        if (!started) {
            return;
        }
        // The child advances first, so any change to its speaking flag is seen in the check below.
        if (child != null) {
            child.advance();
        }
        // A parent that went silent becomes speaking again once its child stops. An active silent
        // actor otherwise does nothing this tick, while an inactive one goes on sliding out.
        if (!speaking && !reopening) {
            if (child != null && !child.speaking) {
                speaking = true;
            } else if (active) {
                return;
            }
        }
        if (speaker != null) {
            // pageTimer counts up to duration and is clamped there.
            pageTimer++;
            if (pageTimer > duration) {
                pageTimer = duration;
            }
            if (pageTimer == duration) {
                textLayout = font.layoutText(getLabel(), 88, 0);
                if (firstLine + 1 < textLayout[0]) {
                    firstLine++;
                    pageTimer = 0;
                    return;
                }
                if (labelIndex < lastLabel) {
                    labelIndex++;
                    firstLine = 0;
                    pageTimer = 0;
                    textLayout = font.layoutText(getLabel(), 88, 0);
                } else {
                    active = false;
                    return;
                }
            }
        } else {
            GameCanvas.updateLayerAnimations(15);
            if (!boxOpenSprite.isFinished()) {
                boxOpenSprite.advance(GameCanvas.frameDelta);
            }
            speakerSprite.advance(GameCanvas.frameDelta);
            // While sliding in, nothing else runs until offsetY reaches 0.
            if (active && offsetY < 0) {
                offsetY += 8;
                if (offsetY >= 0) {
                    offsetY = 0;
                }
                return;
            }
            if (!active) {
                // Slides the box out first; a pending reopening then reopens it at reopenLabel.
                if (offsetY > -50) {
                    offsetY -= 8;

                    return;
                }
                if (reopening) {
                    offsetY = 0;
                    active = true;
                    labelIndex = reopenLabel;
                    firstLine = 0;
                    pageTimer = 0;
                    return;
                }
                // A child box never resets itself. Only the parent resets itself and its child,
                // and fires onClose for boxes that wait for a key.
                if (!isChildBox()) {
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
            pageTimer++;
            if (pageTimer > duration) {
                pageTimer = duration;
            }
            // Timed boxes turn the page on timeout, and key-wait boxes turn it when the key is
            // held; clearKeys(9) runs on every page turn.
            if (duration > 0 && pageTimer == duration || duration <= 0 && GameCanvas.isKeyHeld(16416)) {
                textLayout = font.layoutText(getLabel(), textWidth, 0);
                GameCanvas.clearKeys(9);
                // Two lines per page. With 5 lines, firstLine goes 0, 2, 4, and then the label
                // ends because 6 < 5 fails.
                if (firstLine + 2 < textLayout[0]) {
                    firstLine += 2;
                    pageTimer = 0;
                    return;
                }
                // currentIndex tracks the furthest label either box has reached and catches up to
                // labelIndex first. Both must be below lastLabel for the dialogue to go on.
                if (labelIndex < lastLabel && currentIndex < lastLabel) {
                    if (currentIndex < labelIndex) {
                        currentIndex = labelIndex;
                    }
                    currentIndex++;
                    // In the child, a next label with a non-'0' flag stays in the child. Otherwise
                    // the child goes silent and the parent takes over, reopening if the third
                    // character differs from the parent's current label.
                    if (isChildBox()) {
                        if (GameCanvas.labels[currentIndex].startsWith("#") && GameCanvas.labels[currentIndex].charAt(1) != '0') {
                            labelIndex++;
                            firstLine = 0;
                            pageTimer = 0;
                            textLayout = font.layoutText(getLabel(), textWidth, 0);
                            return;
                        }
                        speaking = false;
                        GameCanvas.activeDialog.speaking = true;
                        if (GameCanvas.labels[currentIndex].charAt(2) != GameCanvas.labels[GameCanvas.activeDialog.labelIndex].charAt(2)) {
                            GameCanvas.activeDialog.reopenAt(currentIndex);
                            return;
                        } else {
                            GameCanvas.activeDialog.labelIndex = currentIndex;
                            return;
                        }
                    }
                    // In the parent, a non-'0' flag hands the label to the child, which is created
                    // on first use with the same font and duration, and the parent goes silent.
                    if (GameCanvas.labels[currentIndex].startsWith("#")) {
                        if (GameCanvas.labels[currentIndex].charAt(1) != '0') {
                            if (child == null) {
                                child = new Actor();
                                child.setup(null, font, useIndirect, currentIndex, lastLabel, duration);
                            } else {
                                child.speaking = true;
                                // If the animation code differs from the previous label's, the
                                // child slides out and reopens at currentIndex.
                                if (GameCanvas.labels[currentIndex].charAt(2) != GameCanvas.labels[currentIndex - 1].charAt(2)) {
                                    child.reopenAt(currentIndex);
                                    return;
                                }
                                child.labelIndex = currentIndex;
                            }
                            speaking = false;
                            return;
                        }
                        // A '0' flag gives speech back to the parent and silences the child; a
                        // changed animation code reopens the parent.
                        if (child != null) {
                            speaking = true;
                            child.speaking = false;
                        }
                        if (GameCanvas.labels[currentIndex].charAt(2) != GameCanvas.labels[currentIndex - 1].charAt(2)) {
                            speaking = true;
                            reopenAt(currentIndex);
                            return;
                        }
                    }
                    // Otherwise the next label is shown in place, starting from its first line.
                    labelIndex++;
                    firstLine = 0;
                    pageTimer = 0;
                    textLayout = font.layoutText(getLabel(), textWidth, 0);
                    return;
                }
                // Once the last label ends, both boxes close together, whichever of them reached
                // it.
                if (isChildBox()) {
                    close();
                    GameCanvas.activeDialog.close();
                } else {
                    close();
                    if (child != null) {
                        child.close();
                    }
                }
            }
        }
    }

    /**
     * Y shift used for boxes whose label has a non-'0' position flag.
     */
    private static int lowerBoxOffsetY = 165;
    private static int bubbleTextOffsetX = -38;
    private static int flippedBubbleTextOffsetX = 10;
    private static int bubbleTextOffsetY = -12;
    private Entity speaker;
    private Animation font;
    private Actor child;
    /**
     * Ticks per page; 0 means wait for a key.
     */
    private int duration;
    private int pageTimer;
    private int firstLine;
    boolean active;
    /**
     * Slide position, from -50 (hidden) to 0 (in place).
     */
    private int offsetY;
    private int lastLabel;
    /**
     * Furthest label reached across the parent and child boxes.
     */
    private int currentIndex;
    private int labelIndex;
    private boolean useIndirect;
    /**
     * textLayout[0] holds the line count of the current label.
     */
    private short textLayout[];
    private boolean started;
    private int boxOffsetY;
    /**
     * False while the other box of a parent/child pair is talking.
     */
    private boolean speaking;
    private boolean reopening;
    /**
     * Label to show once a reopening slide-out ends.
     */
    private int reopenLabel;
    private int textWidth;
    private SoundPlayer bubbleSprite;
    private SoundPlayer boxOpenSprite;
    private SoundPlayer speakerSprite;

    {
        speaker = null;
        font = null;
        child = null;
        duration = 0;
        pageTimer = 0;
        firstLine = 0;
        active = false;
        offsetY = 0;
        useIndirect = false;
        textLayout = null;
        started = false;
        speaking = true;
        reopening = false;
        bubbleSprite = null;
    }
}
