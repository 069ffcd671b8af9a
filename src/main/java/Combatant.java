import javax.microedition.lcdui.Graphics;

/**
 * Runs one level script: an entry of chunk 1 of a level archive, which GameCanvas.loadLevelData
 * splits into scriptIds (script ids) and scriptData (one byte array per track). A script's tracks run
 * side by side, each on its own clock of advance() milliseconds. A track is a list of commands; a
 * command is a u16 delay in ms after the track's previous command, then a signed op count and the
 * ops. Track type 0 acts on the world, 1 on the player, 2 on the unit whose uid the track header
 * holds, 3 on that unit only while it is listed this frame. A step that waits (a dialog box waiting
 * for a key, a speech bubble, a camera pan, the screen closing) holds the whole script.
 *
 * Ops and their operands (s16 little-endian unless noted; px = pixels):
 * 1 take control, 2 give it back, 3 cutscene on (letterbox), 4 cutscene off, 5 fade to black,
 * 6 fade back, 7 remove the screen band, 8 stop the shake, 9 clear the tint, 10 level complete,
 * 13 full-screen view effect, 14 map tutorial (the player opens the map and scrolls it every way;
 * waits), 20 level failed; 11 x,y camera jump; 12 uid,speed camera pan (waits); 21 x,y place the track's
 * unit; 22 state; 23 anim,loops; 24 s32 set flags; 25 s32 clear flags; 31 kind,text label unit;
 * 32 u8 skip allowed; 34/35/36 uid,first[,last[,ticks]] bubble over a unit (waits); 37/38/39
 * first[,last[,ticks]] dialog box (waits for the key unless timed); 41 x,y effect marker;
 * 42 text typed message; 43 frames,band open to a band; 44 a,b dark tint; 100 dx,dy,frames shake;
 * 102 type,angle,x,y,u8 nudge spawn; 103 frames close the screen (waits); 104 s32 frames the
 * side bars take to open; 109 frames open the screen; 113 x,t,n timed key prompt (waits; the key
 * on its last step goes on, an early key or none fails the level); 114 n slow motion, each frame
 * n times slower until 114 0. Other ops do nothing (those from 100 are skipped by their length).
 */
final class Combatant implements DialogListener {

    /**
     * True while the script leaves the game to the player; false makes GameCanvas update the
     * units in script mode after each advance.
     */
    boolean playerInControl = true;
    /**
     * Set by skip(): the next advance runs the rest of the script at once and nothing waits.
     */
    boolean finishing;
    /**
     * A cutscene is on; the skip key works only then.
     */
    boolean inCutscene;
    boolean skippable;
    /**
     * Set by GameCanvas when the player skipped; no dialog opens after that.
     */
    boolean dismissed;
    /**
     * A skippable cutscene is on, so the soft key shows the skip label.
     */
    boolean skipLabelShown;

    private int script = -1;
    private byte[][] tracks;
    /**
     * Per track: position of the next command, commands left, and ms since the last command ran.
     */
    private int[] next;
    private int[] commandsLeft;
    private int[] clock;
    private boolean waitDialog;
    private boolean waitPan;
    private boolean waitScreen;
    /** The map tutorial (op 14) runs until the player has scrolled the map every way. */
    private boolean waitTutorial;
    /** The timed key prompt (op 113) runs; GameCanvas.updateKeyPrompt gives its result. */
    private boolean waitKeyPrompt;
    private Actor bubble;

    /**
     * Index in scriptData of the script with this id, or -1.
     */
    static int findScript(int id) {
        for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
            if (GameCanvas.scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    void setScript(int index) {
        script = index;
    }

    /**
     * Puts the script at its beginning; it runs once GameCanvas calls advance.
     */
    void start() {
        tracks = script < 0 ? new byte[0][] : GameCanvas.scriptData[script];
        next = new int[tracks.length];
        commandsLeft = new int[tracks.length];
        clock = new int[tracks.length];
        for (int t = 0; t < tracks.length; t++) {
            // The loader appends the header length, which is where the commands begin.
            byte[] d = tracks[t];
            next[t] = GameCanvas.readShort(d, d.length - 2);
            commandsLeft[t] = GameCanvas.readShort(d, next[t] - 2) & 0xFFFF;
        }
        playerInControl = true;
        finishing = false;
        inCutscene = false;
        skippable = false;
        dismissed = false;
        skipLabelShown = false;
        waitDialog = false;
        waitPan = false;
        waitScreen = false;
        waitTutorial = false;
        waitKeyPrompt = false;
        bubble = null;
    }

    /**
     * False while a step still waits on something GameCanvas runs: the dialog box, the camera pan
     * or the closing screen.
     */
    boolean isDone() {
        return !waitDialog && !(waitPan && GameCanvas.getMode() == 7) && !(waitScreen && !GameCanvas.isWaitDone())
                && !(waitTutorial && GameCanvas.mapTutorialActive);
    }

    void advance(int time) {
        runSteps(time);
        skipLabelShown = inCutscene && skippable;
    }

    private void runSteps(int time) {
        waitPan = false;
        waitScreen = false;
        if (bubble != null) {
            if (bubble.isStarted() && !finishing) {
                bubble.advance();
                return;
            }
            bubble = null;
        }
        if (waitKeyPrompt) {
            int result = GameCanvas.updateKeyPrompt();
            if (result == 3) {
                return;
            }
            waitKeyPrompt = false;
            if (result != 1) {
                GameCanvas.showGameOver();
                return;
            }
        }
        for (int t = 0; t < tracks.length; t++) {
            clock[t] += time;
        }
        for (int t = 0; t < tracks.length; t++) {
            while (commandsLeft[t] > 0) {
                int delay = GameCanvas.readShort(tracks[t], next[t]) & 0xFFFF;
                if (clock[t] < delay && !finishing) {
                    break;
                }
                clock[t] -= delay;
                commandsLeft[t]--;
                next[t] = run(tracks[t], next[t] + 2);
                // A waiting step holds every track until isDone allows the next advance.
                if (!finishing && (!isDone() || bubble != null || waitKeyPrompt)) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the ops of the command at p (its op count) and returns where the next command starts.
     */
    private int run(byte[] d, int p) {
        Entity unit = null;
        if (d[0] == 1) {
            unit = GameCanvas.player;
        } else if (d[0] == 2) {
            unit = GameCanvas.findEntityByUid(GameCanvas.readShort(d, 2));
        } else if (d[0] == 3) {
            unit = GameCanvas.findSpriteById(GameCanvas.readShort(d, 2));
        }
        for (int k = d[p++]; k > 0; k--) {
            int op = d[p++];
            switch (op) {
                case 1:
                    playerInControl = false;
                    break;
                case 2:
                    playerInControl = true;
                    break;
                case 3:
                    inCutscene = true;
                    playerInControl = false;
                    GameCanvas.slideBlackoutBarsIn();
                    break;
                case 4:
                    inCutscene = false;
                    playerInControl = true;
                    GameCanvas.slideBlackoutBarsOut();
                    break;
                case 5:
                    GameCanvas.setFadeIn();
                    break;
                case 6:
                    GameCanvas.setFadeOut();
                    break;
                case 7:
                    GameCanvas.stopWait();
                    break;
                case 8:
                    GameCanvas.clearMove();
                    break;
                case 9:
                    GameCanvas.resetFade();
                    break;
                case 10:
                    GameCanvas.showLevelComplete();
                    break;
                case 20:
                    GameCanvas.showGameOver();
                    break;
                case 13:
                    GameCanvas.startViewEffect();
                    break;
                case 14:
                    // Ends when Player's map scroll has seen every way (mapTutorialWays 85).
                    GameCanvas.mapTutorialActive = !finishing;
                    GameCanvas.ackReceived = true;
                    GameCanvas.mapTutorialWays = 0;
                    waitTutorial = !finishing;
                    break;
                case 11:
                    GameCanvas.setCamera(readShort(d, p), readShort(d, p + 2));
                    p += 4;
                    break;
                case 12: {
                    Entity target = GameCanvas.findEntityByUid(readShort(d, p));
                    GameCanvas.setFollowTarget(target, readShort(d, p + 2));
                    waitPan = target != null && !finishing;
                    p += 4;
                    break;
                }
                case 21:
                    if (unit != null) {
                        unit.x = readShort(d, p) << 8;
                        unit.y = readShort(d, p + 2) << 8;
                    }
                    p += 4;
                    break;
                case 22:
                    if (unit != null) {
                        unit.setState(readShort(d, p));
                    }
                    p += 2;
                    break;
                case 23:
                    if (unit != null) {
                        unit.playAnim(readShort(d, p), readShort(d, p + 2));
                    }
                    p += 4;
                    break;
                case 24:
                    if (unit != null) {
                        unit.setFlag(GameCanvas.readInt(d, p));
                    }
                    p += 4;
                    break;
                case 25:
                    if (unit != null) {
                        unit.clearFlag(GameCanvas.readInt(d, p));
                    }
                    p += 4;
                    break;
                case 31:
                    GameCanvas.createLabel(readShort(d, p), GameCanvas.getLocalizedString(readShort(d, p + 2)));
                    p += 4;
                    break;
                case 32:
                    skippable = d[p++] != 0;
                    break;
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39: {
                    // 34-36 name the speaking unit first; then 1 to 3 values: first line, last
                    // line, ticks per page.
                    boolean box = op >= 37;
                    int count = box ? op - 36 : op - 33;
                    Entity speaker = box ? null : GameCanvas.findEntityByUid(readShort(d, p));
                    int q = box ? p : p + 2;
                    int first = readShort(d, q);
                    int last = count > 1 ? readShort(d, q + 2) : first;
                    int ticks = count > 2 ? readShort(d, q + 4) : 0;
                    p = q + 2 * count;
                    if (!dismissed && (box || speaker != null)) {
                        Actor actor = new Actor();
                        if (box) {
                            // A box waiting for a key calls onOpen from setup and onClose when shut.
                            GameCanvas.dialogListener = this;
                            GameCanvas.activeDialog = actor;
                        } else {
                            bubble = actor;
                        }
                        actor.setup(speaker, GameCanvas.fonts[GameCanvas.getLayerValue(15, 5, 7)], false, first, last, ticks);
                    }
                    break;
                }
                case 41:
                    GameCanvas.showEffect(readShort(d, p) << 8, readShort(d, p + 2) << 8);
                    p += 4;
                    break;
                case 42:
                    GameCanvas.setTextMessage(readShort(d, p));
                    p += 2;
                    break;
                case 43:
                    GameCanvas.startTimerHold(readShort(d, p), readShort(d, p + 2));
                    p += 4;
                    break;
                case 44:
                    GameCanvas.setDarkFade(readShort(d, p), readShort(d, p + 2));
                    p += 4;
                    break;
                case 100:
                    GameCanvas.queueMove(readShort(d, p), readShort(d, p + 2), readShort(d, p + 4));
                    p += 6;
                    break;
                case 102: {
                    int x = readShort(d, p + 4) << 8;
                    int y = readShort(d, p + 6) << 8;
                    GameCanvas.createShot(readShort(d, p), readShort(d, p + 2), x, y, 0, x, y, d[p + 8] != 0, 0, 0);
                    p += 9;
                    break;
                }
                case 103:
                    GameCanvas.startWait(readShort(d, p));
                    waitScreen = !finishing;
                    p += 2;
                    break;
                case 104:
                    GameCanvas.setBarStep(GameCanvas.readInt(d, p));
                    p += 4;
                    break;
                case 109:
                    GameCanvas.startTimer(readShort(d, p));
                    p += 2;
                    break;
                case 113:
                    if (!finishing) {
                        GameCanvas.startKeyPrompt(readShort(d, p), readShort(d, p + 2), readShort(d, p + 4));
                        waitKeyPrompt = true;
                    }
                    p += 6;
                    break;
                case 114:
                    GameCanvas.setRepeatCount(readShort(d, p));
                    GameCanvas.setDelayLimit(-1);
                    p += 2;
                    break;
                default:
                    if (op >= 100) {
                        p += GameCanvas.lookupScriptLength(op);
                    }
                    break;
            }
        }
        return p;
    }

    private static int readShort(byte[] d, int p) {
        return GameCanvas.readShort(d, p);
    }

    /**
     * True once every track has run its last command and nothing is waited on any more.
     */
    boolean isFinished() {
        for (int t = 0; t < commandsLeft.length; t++) {
            if (commandsLeft[t] > 0) {
                return false;
            }
        }
        return bubble == null && !waitKeyPrompt && isDone();
    }

    /**
     * The player cut the cutscene short: the rest runs at the next advance, without waits.
     */
    void skip() {
        finishing = true;
        waitDialog = false;
        waitPan = false;
        waitScreen = false;
    }

    /**
     * Draws the speech bubble; Actor draws through GameCanvas's own graphics.
     */
    void render(Graphics graphics) {
        if (bubble != null) {
            bubble.draw();
        }
    }

    void dispose() {
        bubble = null;
        waitDialog = false;
        if (GameCanvas.dialogListener == this) {
            GameCanvas.dialogListener = null;
        }
    }

    public void onOpen() {
        waitDialog = true;
    }

    public void onClose() {
        waitDialog = false;
    }
}
