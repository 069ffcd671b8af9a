/*
 * Drives a scrolling camera and builds spawned units for the game canvas. update() picks a goal
 * position (blinkTimer, cameraY2) and a step speed from cameraShift and the player's state. When
 * hasFlag(3) holds, it bounds that goal with updateBounds, eases camLeft/camTop toward it through
 * clampStep and moves the sound channels with the camera. It then writes the view rectangle into
 * blockedArea and a wider margin into safeArea, both shifted left by 8. createActor, createSprite,
 * createMarker and createLabel pack spawn fields into short arrays for Unit.create.
 * buildUnlockTable scans a byte stream of records to fill stageLevels. All state is static and
 * shared, so these methods dereference player, clipBounds, randomTable, blockedArea and safeArea
 * without checks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {

    static boolean active;
    static Player player;

    static Unit activeTileSet;

    public static Unit activeSprite;

    static Unit dragSprite;

    static boolean actionPending;

    static boolean soundOn;

    static int currentStage;

    static String statusText;

    public static Marker[] entities;

    public static Actor activeDialog;
    public static Cell renderer;

    public static Animation[] fonts;
    public static Animation[] sprites;

    private static long animTime;

    private static boolean firstEntry;

    private static boolean fireHeld;

    public static int score;

    private static boolean inMenu;

    private static int[] cols;

    private static int[] indices;

    private static short[][][] layers;

    private static char[] textChars;

    private static Image backgroundImage;

    public static int[] clipBounds;

    private static byte[] palette;

    /**
     * Despite its name, this selects the camera sub-mode inside cameraShift 1: 0 snaps to the
     * default offset, 1 leads in the look direction, 2 drifts slowly to targetX/targetY, 3 returns
     * to the stored offset, 4 frames the midpoint with player.target, and 5 heads to
     * targetX/targetY at a distance-based speed.
     */
    public static int lastLevel;

    /**
     * Camera mode read by update(): 0 starts up, 1 follows the player, 7 pans to focusActor and
     * then restores previousMode, 8 pans horizontally to focusActor, 9 keeps a horizontal margin,
     * 10 sits above activeItem, and 12 follows a ride. getMode returns it.
     */
    public static int cameraShift;

    /**
     * Signs (-1, 0 or 1) of the look direction, set only through setDirection. Sub-mode 1 leads
     * the camera by 35 per unit of dirX and 46 per unit of dirY, and the easing step uses them to
     * avoid pulling the camera back.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Goal written by setTargetFromState; used as the camera goal in sub-modes 2 and 5.
     */
    private static int targetX;
    private static int targetY;

    /**
     * Camera position minus player position, recomputed after every eased step. Sub-modes 1 and 3
     * reuse them, so an axis with no lead keeps its current framing instead of snapping back. Mode
     * 0 resets them to -88 and -110.
     */
    public static int offsetX;
    public static int frameCount;

    // camera goal position
    public static int blinkTimer;
    public static int cameraY2;

    /**
     * Maximum step per frame for the dominant axis, passed to clampStep; the other axis gets a
     * proportional share.
     */
    private static int speed;

    // current camera position
    public static int camLeft;
    public static int camTop;

    /**
     * While positive, the attack branch takes its direction from getLevelValue instead of
     * findAttackDir. Once set it is reset to 10 and decremented to 9 on every frame that branch
     * runs, so it stays positive until the other branch sets it to 0.
     */
    private static int waitTimer;
    /**
     * Consecutive frames with no movement. A non-null player.target resets it, and more than 48
     * frames switches to sub-mode 2.
     */
    private static int idleCount;

    /**
     * Current view as [left, top, right, bottom] shifted left by 8, rewritten at the end of each
     * update. createLabel and the collision checks read it.
     */
    public static int[] blockedArea;

    /**
     * The view rectangle grown by 123 on each horizontal side and 154 on each vertical side, in
     * the same shifted units.
     */
    private static int[] safeArea;

    /**
     * Optional bound overrides read by updateBounds as left, top, right, bottom; a zero entry
     * means no override. Mode 0 passes it to clearRect.
     */
    public static int[] randomTable;

    /**
     * Mode that mode 7 hands back to setScreenState once the pan arrives.
     */
    private static int previousMode;

    public static Unit focusActor;

    /**
     * Per-frame step limit for modes 7 and 8; setFollowTarget sets it.
     */
    private static int scrollSpeed;
    private static int moveTimer2;

    /**
     * Offset added to the goal after it has been bounded, so a queued move can push the camera
     * past the bounds.
     */
    private static int moveDx;
    private static int moveDy;

    /**
     * Working bounds built by updateBounds from clipBounds and randomTable.
     */
    private static int clipLeft;
    private static int clipTop;

    private static int clipRight;
    private static int clipBottom;

    static boolean allowRetry;

    static boolean flagK4;

    /**
     * Sixty 0/1 flags filled by buildUnlockTable.
     */
    private static int[] stageLevels;

    /**
     * Saves the current mode in previousMode, then switches to the mode-7 pan. A speed of 0 or
     * less falls back to 7. A null target is ignored and leaves the mode unchanged.
     */
    public static void setFollowTarget(Unit follow, int speedValue) {
        if (follow != null) {
            previousMode = cameraShift;
            focusActor = follow;
            cameraShift = 7;
            if (speedValue > 0) {
                scrollSpeed = speedValue;
            } else {
                scrollSpeed = 7;
            }
        }
    }

    public static int getMode() {
        return cameraShift;
    }

    /**
     * Sets both the goal and the current position, so the camera jumps without easing.
     */
    public static void setCamera(int camX, int camY) {
        blinkTimer = camX;
        camLeft = camX;
        cameraY2 = camY;
        camTop = camY;
    }

    public static void clearMove() {
        moveTimer2 = 0;
        moveDx = 0;
        moveDy = 0;
    }

    /**
     * A new request is ignored while moveTimer2 is still positive, so the first queued move wins
     * until the timer is cleared.
     */
    public static void queueMove(int dx, int dy, int timer) {

        if (moveTimer2 <= 0) {
            moveDx = dx;
            moveDy = dy;
            moveTimer2 = timer;
        }
    }

    public static void update() {

        // The whole update, including the rewrite of blockedArea and safeArea, runs only when
        // flagY3 and allowRetry are false and flagK4 is true.
        if (!flagY3 && !allowRetry && flagK4) {
            switch (cameraShift) {
                case 0:

                    // Startup snap: goal and position both become the player position plus (-88,
                    // -110), so the first frame has no easing.
                    offsetX = -88;
                    frameCount = -110;
                    int cx = getPlayerX() + offsetX;
                    int cy = getPlayerY() + frameCount;

                    idleCount = 0;
                    setCamera(cx, cy);
                    setScreenState(1);
                    clearRect(randomTable);
                    break;

                case 1:
                    idleCount = 0;

                    // Sub-mode 5 aims at the getLevelValue goal. Once the player's bounds meet the
                    // view rectangle, it drops to sub-mode 0 and snaps to the default offset.
                    if (lastLevel == 5) {
                        waitTimer = 0;

                        setTargetFromState(player.getLevelValue());

                        if (entityCollidesRect(((Unit) player).bounds, blockedArea)) {
                            lastLevel = 0;
                        }
                    } else {

                        // Attack-like states make the camera lead toward findAttackDir. If the
                        // hitbox is outside the view, or waitTimer is still positive, the
                        // direction comes from getLevelValue instead.
                        if ((player.state == 12 || player.state == 13 || (player.state == 4 && player.groupId == 12)) || (player.state == 22 && !player.checkIdleState(false))) {
                            int move = player.findAttackDir();

                            {
                                if ((!entityCollidesRect(((Unit) player).hitBox, blockedArea)) || waitTimer > 0) {

                                    waitTimer = 10;
                                    move = player.getLevelValue();
                                }
                            }
                            waitTimer--;

                            // With no attack direction, the move mode is used instead. State 22
                            // forces -1, which setDirection turns into dirX 0 and dirY -1 because
                            // -1 is at most 1.
                            if (move == -1) {
                                {
                                    move = player.getMoveMode();
                                    if (player.state == 22) {
                                        move = -1;
                                    }
                                    setDirection(move);
                                    lastLevel = 1;
                                }
                            } else {

                                lastLevel = 1;
                                setDirection(move);
                            }
                        } else {
                            // Normal movement: getMoveMode gives the direction except in states
                            // 22, 23 and 4. The listed states, and state 2 inside area 187,
                            // override it with getFacing.
                            waitTimer = 0;

                            setTargetFromState(player.getLevelValue());

                            int move = -1;
                            boolean computeDir;

                            computeDir = (player.state != 22 &&
                                    player.state != 23 &&
                                    player.state != 4);

                            if (computeDir) {
                                move = player.getMoveMode();
                            }

                            computeDir = (player.state == 63 ||
                                    player.state == 3 ||
                                    player.state == 15 ||
                                    player.state == 14 ||
                                    player.state == 22 ||
                                    player.state == 23 ||
                                    (player.state == 2 && player.checkBoundsArea(187)));
                            if (computeDir) {
                                move = player.getFacing();
                            }

                            // No direction this frame. Sub-mode 2 starts after 48 idle frames;
                            // before that, sub-mode 3 eases back to the stored offset unless the
                            // snap sub-mode 0 is active. State 20 leaves lastLevel untouched.
                            if (move == -1) {
                                idleCount++;

                                if (player.target != null) {
                                    idleCount = 0;
                                }

                                if (player.state != 20) {
                                    if (idleCount > 48) {
                                        lastLevel = 2;
                                    } else {


                                        if (lastLevel != 0) {
                                            lastLevel = 3;
                                        }
                                    }
                                }
                                dirX = dirY = 0;
                            } else {

                                setDirection(move);
                            }
                        }
                    }

                    int playerX = getPlayerX();
                    int playerY = getPlayerY();
                    // State 10 frames the player's offset position. State 20 frames followTarget
                    // instead of the player.
                    if (player.state == 10) {

                        playerX += (player.offsetX >> 8);
                        playerY += (player.offsetY >> 8);
                    } else if (player.state == 20) {

                        playerX = player.followTarget.posX >> 8;
                        playerY = player.followTarget.posY >> 8;
                    }
                    switch (lastLevel) {
                        case 0:

                            blinkTimer = (playerX - 88);
                            cameraY2 = (playerY - 110);
                            speed = (12);
                            break;

                        case 1:

                            if (dirX != 0) {

                                // Example: player x 200 and dirX 1 give a goal of 200 - 88 + 35 =
                                // 147, so the camera shifts to show more space ahead.
                                blinkTimer = (playerX - 88 + dirX * 35);
                            } else {

                                blinkTimer = (playerX + offsetX);
                            }
                            if (dirY != 0) {

                                // The vertical lead uses -112 rather than the -110 default, plus
                                // 46 per unit of dirY.
                                cameraY2 = (playerY - 112 + dirY * 46);
                            } else {

                                cameraY2 = (playerY + frameCount);
                            }
                            speed = (18);
                            break;

                        case 2:

                            blinkTimer = (targetX);
                            cameraY2 = (targetY);
                            speed = 3;
                            break;

                        case 3:

                            blinkTimer = (playerX + offsetX);
                            cameraY2 = (playerY + frameCount);
                            // Evaluates to 24, faster than the 18 used for leading, so the return
                            // to the offset catches up quickly.
                            speed = (18 * 4 / 3);
                            break;

                        case 4:

                            // Without a target, this sub-mode keeps the previous goal and speed.
                            if (player.target != null) {

                                blinkTimer = (((playerX + (player.target.posX >> 8)) / 2) - 88);
                                cameraY2 = (((playerY + (player.target.posY >> 8)) / 2) - 110);
                                speed = (12);
                            }
                            break;

                        case 5:

                            blinkTimer = (targetX);
                            cameraY2 = (targetY);
                            // Speed is one eighth of the approximate remaining distance,
                            // recomputed each frame, so the approach slows as it closes in.
                            speed = (approxDistance(camLeft - blinkTimer, camTop - cameraY2) / 8);
                            break;
                        default:
                            break;
                    }
                    break;

                // Mode 7 steps camLeft/camTop directly with scrollSpeed and bypasses the eased
                // block below. When both axes are within scrollSpeed of the goal, it restores
                // previousMode (forced to 1 if focusActor.kind is 0) and clears focusActor.
                case 7:

                    if (focusActor != null) {
                        int goalX = ((int) ((int) (focusActor.posX >> (int) 8)) - 88);
                        int goalY = ((int) (focusActor.posY >> 8) - 110);
                        int dxGoal = goalX - camLeft;
                        int dyGoal = goalY - camTop;

                        camLeft += clampStep(dxGoal, scrollSpeed, false);
                        camTop += clampStep(dyGoal, scrollSpeed, false);

                        int remX;
                        int remY;
                        if (Math.abs((remX = goalX - camLeft)) < scrollSpeed && Math.abs((remY = goalY - camTop)) < scrollSpeed) {

                            if (focusActor.kind == 0) {
                                previousMode = 1;
                            }

                            setScreenState(previousMode);

                            if (focusActor != null) {
                                focusActor = null;
                            }
                        }
                    }
                    break;

                // Moves only horizontally, toward 40 units left of focusActor. Nothing here ends
                // this mode.
                case 8:

                    if (focusActor != null) {
                        int targetCamX;
                        int dist = (targetCamX = (focusActor.posX >> 8) - 40) - camLeft;

                        camLeft += clampStep(dist, scrollSpeed, false);
                    }
                    break;

                case 9:
                    int playerPx;
                    // Keeps the player at least 75 units from either edge of the 176-wide view.
                    // Example: camLeft 100 and player 160 give 60 < 75, so the goal becomes 85.
                    // The right case uses player - 101, where 101 is 176 - 75.
                    if ((playerPx = (player.posX >> 8)) - camLeft < 75) {
                        blinkTimer = playerPx - 75;
                    } else if (camLeft + 176 - playerPx < 75) {
                        blinkTimer = playerPx - 101;
                    }
                    // 225 is large enough that the cap rarely limits the halved step in this mode.
                    speed = 225;

                    // The vertical goal drifts by params[30] shifted right by 8 each frame; while
                    // repeating, the value is first divided by repeatCount.
                    if (repeating) {
                        cameraY2 -= player.params[30] / repeatCount >> 8;
                    } else {

                        cameraY2 -= (player.params[30] >> 8);
                    }
                    break;

                case 10:

                    // Frames activeItem with the default offsets, raised a further 45.
                    blinkTimer = ((activeItem.posX >> 8) - 88);
                    cameraY2 = (((activeItem.posY >> 8) - 110) - 45);
                    break;

                case 12:

                    // Advances the ride target first, so its current velocity is included in the
                    // goal. The goal is the player position plus that velocity, moved up 15 and
                    // then 176. Speed evaluates to 21.
                    if (player.rideTarget.state == 1) {
                        player.rideTarget.moveToward();
                    }
                    int rideVelX = player.rideTarget.velX;
                    int rideVelY = player.rideTarget.velY;
                    int rideX = (player.posX + rideVelX >> 8);
                    int rideY = (((player.posY + rideVelY) >> 8) - 15);
                    rideX -= 88;
                    int rideAdjY = rideY - 176;
                    blinkTimer = rideX;
                    cameraY2 = rideAdjY;
                    speed = (18 * 7 / 6);
                    break;
            }

            // The goal is applied only when hasFlag(3) holds; otherwise the camera stays put, but
            // the rectangles below are still rewritten.
            if (hasFlag(3)) {
                updateBounds();

                int goalX = blinkTimer;
                int goalY = cameraY2;


                if ((cameraShift == 1 || cameraShift == 12 || cameraShift == 9)) {
                    // do not pull the camera back against the current look direction
                    if (lastLevel == 1) {
                        if ((dirX > 0 && camLeft > goalX) || (dirX < 0 && camLeft < goalX)) {
                            goalX = camLeft;
                        }
                        if ((dirY > 0 && camTop > goalY) || dirY < 0 && camTop < goalY) {
                            goalY = camTop;
                        }
                    }

                    // Example: distance (40, 10) with speed 18 gives speedX 18 and speedY 18 * 10
                    // / 40 = 4. clampStep then halves 40 and 10 to 20 and 5 and caps them to 18
                    // and 4, keeping the path close to a straight line.
                    int distX = goalX - camLeft;
                    int distY = goalY - camTop;
                    int absDx;
                    int absDy;
                    int signedDx;
                    absDx = Math.abs((signedDx = camLeft - goalX));
                    int signedDy;
                    absDy = Math.abs((signedDy = camTop - goalY));
                    int speedX;
                    int speedY;

                    // scale the per-axis speed so the camera moves along a straight line
                    if (absDx != 0 && absDy != 0) {

                        if (absDx >= absDy) {
                            speedX = speed;
                            speedY = (speed * absDy / absDx);
                        } else {
                            speedY = speed;
                            speedX = (speed * absDx / absDy);
                        }
                    } else {
                        speedX = speed;
                        speedY = speed;
                    }

                    // Ride mode passes half = true so the delta is not halved and the camera keeps
                    // up with the moving ride.
                    if (cameraShift != 12) {
                        camLeft += clampStep(distX, speedX, false);
                        camTop += clampStep(distY, speedY, false);
                    } else {
                        camLeft += clampStep(distX, speedX, true);
                        camTop += clampStep(distY, speedY, true);
                    }
                    // Stores the new offset so sub-modes 1 and 3 can hold it on axes with no lead.
                    offsetX = camLeft - getPlayerX();
                    frameCount = camTop - getPlayerY();
                } else if (cameraShift == 6 && player.isMounted()) {

                    updateBounds();

                    camLeft = blinkTimer;
                    camTop = cameraY2;
                }


                // Channel 1 follows the camera only when hasFlag(128) holds; channels 0, 2 and 3
                // always do.
                SoundPlayer.setChannelPosition(0, camLeft, camTop);
                SoundPlayer.setChannelPosition(3, camLeft, camTop);

                if (hasFlag(128)) {
                    SoundPlayer.setChannelPosition(1, camLeft, camTop);
                }
                SoundPlayer.setChannelPosition(2, camLeft, camTop);
            }

            // View is 176 wide and 220 tall. Example: camLeft 100 and camTop 50 give [25600,
            // 12800, 70656, 69120], that is 100, 50, 276 and 270 each shifted left by 8.
            blockedArea[1] = (camTop << 8);
            blockedArea[0] = (camLeft << 8);
            blockedArea[3] = (((camTop + 176) + 44) << 8);
            blockedArea[2] = (((camLeft + 176) << 8));

            safeArea[1] = ((camTop - 154) << 8);
            safeArea[0] = ((camLeft - 123) << 8);
            safeArea[3] = ((((camTop + 176) + 44) + 154) << 8);
            safeArea[2] = (((camLeft + 176) + 123) << 8);
        }
    }

    /**
     * Default bounds come from clipBounds, with 7 and 8 as the horizontal pair and 9 and 10 as the
     * vertical pair. In every mode except 2, non-zero randomTable entries replace single bounds,
     * each first passed through clampToRange against the clipBounds pair.
     */
    public static void updateBounds() {

        clipLeft = clipBounds[7];
        clipTop = clipBounds[9];
        clipRight = clipBounds[8];
        clipBottom = clipBounds[10];

        if (cameraShift != 2) {
            if (randomTable[0] != 0) {
                clipLeft = clampToRange(randomTable[0], clipBounds[7], clipBounds[8]);
            }
            if (randomTable[1] != 0) {
                clipTop = clampToRange(randomTable[1], clipBounds[9], clipBounds[10]);
            }

            if (randomTable[2] != 0) {
                clipRight = clampToRange(randomTable[2], clipBounds[7], clipBounds[8]);
            }
            if (randomTable[3] != 0) {
                clipBottom = clampToRange(randomTable[3], clipBounds[9], clipBounds[10]);
            }
        }

        // moveDx/moveDy are added after clampToRange, so a queued move is never cut off by the
        // bounds.
        blinkTimer = clampToRange(blinkTimer, clipLeft, clipRight) + moveDx;
        cameraY2 = clampToRange(cameraY2, clipTop, clipBottom) + moveDy;
    }

    private static int getPlayerX() {
        return player.posX >> 8;
    }

    private static int getPlayerY() {
        return player.posY >> 8;
    }

    /**
     * Maps eight directions to fixed offsets: horizontal -77, -88 or -91 and vertical -119, -110
     * or -98. Example: state 2 with the player at (300, 200) gives (223, 90). Values outside 0..7
     * leave targetX and targetY unchanged.
     */
    private static void setTargetFromState(int state) {
        int playerX = getPlayerX();
        int playerY = getPlayerY();
        if (player.state == 10) {
            playerX += (player.offsetX >> 8);
            playerY += (player.offsetY >> 8);
        }

        switch (state) {
            case 0:
                targetX = playerX - 88;
                targetY = playerY - 119;
                return;
            case 1:
                targetX = playerX - 77;
                targetY = playerY - 119;
                return;
            case 2:
                targetX = playerX - 77;
                targetY = playerY - 110;
                return;
            case 3:
                targetX = playerX - 77;
                targetY = playerY - 98;
                return;
            case 4:
                targetX = playerX - 88;
                targetY = playerY - 98;
                return;
            case 5:
                targetX = playerX - 91;
                targetY = playerY - 98;
                return;
            case 6:
                targetX = playerX - 91;
                targetY = playerY - 110;
                return;
            case 7:
                targetX = playerX - 91;
                targetY = playerY - 119;
                return;
        }
    }

    // maps one of eight directions (0 = up, clockwise) to horizontal and vertical signs
    private static void setDirection(int move) {
        // Example: move 3 gives horizontal 1 (range 1..3) and vertical 1 (range 3..5). An axis
        // that already matches sets lastLevel to 1; an axis that differs takes the new sign
        // without changing lastLevel.
        idleCount = 0;

        int dirHoriz = 0;
        int dirVert = 0;
        if (move >= 1 && move <= 3) {
            dirHoriz = 1;
        } else if (move >= 5 && move <= 7) {
            dirHoriz = -1;
        }

        if (move >= 3 && move <= 5) {
            dirVert = 1;
        } else if (move <= 1 || move >= 7) {
            dirVert = -1;
        }

        if (dirX == dirHoriz) {
            lastLevel = 1;
        } else {
            dirX = dirHoriz;
        }

        if (dirY == dirVert) {
            lastLevel = 1;
        } else {
            dirY = dirVert;
        }
    }

    /**
     * When half is false the delta is halved first, so the camera covers half the remaining gap
     * per frame. Example: delta 50 with limit 18 gives 25, capped to 18; delta -7 gives -3; a gap
     * of 1 gives 0. While repeating, the cap is divided by repeatCount.
     */
    private static int clampStep(int delta, int limit, boolean half) {
        int max = limit;

        if (repeating) {
            max = limit / repeatCount;
        }

        if (!half) {
            delta /= 2;
        }

        if (delta > max) {
            delta = max;
        } else if (delta < -max) {
            delta = -max;
        }
        return delta;
    }

    static boolean needsRedraw() {
        return actionPending;
    }

    public static Unit createActor(int type, int group, int x, int y, int frame, int anchorX, int anchorY, boolean queue, int spare, int flags) {
        // handleAction runs before anything else, whatever the type.
        handleAction(type);

        // Normal spawns get random jitter within AngleTable.angle3 around group. Types 1, 22, 3
        // and 6 use group exactly and take value from player.cacheIndex.
        int angle = group + randomRange(-AngleTable.angle3, AngleTable.angle3);
        int value = 100;

        if (type == 1 || type == 22 || type == 3 || type == 6) {
            angle = group;
            value = player.cacheIndex;
        }

        int size;
        if (type == 24) {
            size = 14;
        } else if (type == 8) {
            size = 15;
        } else if (type == 1 || type == 22 || type == 3 || type == 6) {
            size = 70;
        } else {

            size = 35;
        }

        // The spawn velocity is the chosen size scaled by the sine and cosine of the angle; it is
        // passed to createSprite as left and top.
        int dx = size * sineFixed(angle);
        int dy = size * cosFixed(angle);

        int left = dx;

        int tile = randomRange(10240, 12800);

        // When the relevant energy is exactly 5120, a roll from randomRange(0, 101) below 80 picks
        // tile 7680; otherwise tile is random in the 10240–12800 band.
        if (type == 0 || type == 10 || type == 24) {
            if (player.target != null && player.target.energy == 5120) {
                int roll = 100;
                int rollBase = 0;
                if (randomRange(0, roll + 1) < 80) {
                    tile = 7680;
                } else {
                    tile = randomRange(10240, 12800 + 1);
                }
            }
        } else if (((type == 5 || type == 6 || type == 7 || type == 8 || type == 13 || type == 18 || type == 17 || type == 21) && player.energy == 5120)) {
            int roll = 100;
            int rollBase = 0;
            if (randomRange(0, roll + 1) < 80) {
                tile = 7680;
            } else {
                tile = randomRange(10240, 12800 + 1);
            }
        }

        // queue requests a small (1, 1) camera nudge for 2 frames, ignored if a move is already
        // pending.
        if (queue) {
            queueMove(1, 1, 2);
        }

        return createSprite(type, x, y, tile, left, dy, frame, anchorX, anchorY, group, flags, value);
    }

    public static Unit createSprite(int type, int x, int y, int tile, int left, int top, int frame, int anchorX, int anchorY, int group, int extraFlags, int value) {
        short[] ss;
        (ss = new short[10])[0] = ((short) type);
        ss[1] = ((short) -1);
        ss[2] = ((short) (x >> 8));
        ss[3] = ((short) (y >> 8));
        ss[4] = ((short) (left >> 8));
        ss[5] = ((short) (top >> 8));
        ss[6] = ((short) tile);
        ss[7] = ((short) (frame + 1));
        ss[8] = ((short) group);
        ss[9] = ((short) value);

        // Type 18 divides its velocity by 4 once more. Example: left 2560 gives 10, then 2.
        if (type == 18) {
            ss[4] = ((short) ((left >> 8) >> 2));
            ss[5] = ((short) ((top >> 8) >> 2));
        }

        Unit le = Unit.create(2, ss);
        Unit le1 = le;

        // Only the bits in 1552 pass from extraFlags; all other bits are dropped.
        le.flags |= (extraFlags & 1552);

        if (type == 1) {
            le1.params[19] = player.target.team;
        }

        if (le1 != null) {

            // Both anchor pairs start at the same point, and params[12] keeps the vertical
            // distance from the anchor.
            le1.params[8] = anchorX;
            le1.params[9] = anchorY;
            le1.params[10] = anchorX;
            le1.params[11] = anchorY;
            le1.params[12] = le1.posY - anchorY;
            le1.params[18] = 13;
            le1.syncScreenPos();

            // Type 8 gets a looping overlay from sprites[2], with its start offset chosen by the
            // group's zone; every other type gets a sprites[6] overlay.
            if (type == 8) {
                le1.overlay = new SoundPlayer(sprites[2], le1.screenX, le1.screenY);
                int zone = Unit.zoneOf(group);
                int animOffset = Unit.computeAnimOffset(le1.overlay, 74, 0, zone);
                le1.overlay.setLoops(animOffset, -1);
            } else {
                le1.overlay = new SoundPlayer(sprites[6], le1.screenX, le1.screenY);
            }
        }
        return le1;
    }

    public static Unit createMarker(int x, int y, int w, int h) {
        // Kind-7 record: position is shifted right by 8, while width and height are stored as
        // given.
        short[] ss;
        (ss = new short[6])[0] = 7;
        ss[1] = (-1);
        ss[2] = ((short) (x >> 8));
        ss[3] = ((short) (y >> 8));
        ss[4] = ((short) w);
        ss[5] = ((short) h);

        Unit le;
        return le = Unit.create(7, ss);
    }

    public static Unit createLabel(int kind, String text) {
        short[] ss;
        (ss = new short[15])[0] = 35;
        ss[1] = (-1);
        // The label is anchored at the top-left of the current view, and the 176 by 220 size
        // stored below matches the view rectangle.
        ss[2] = ((short) (blockedArea[0] >> 8));
        ss[3] = ((short) (blockedArea[1] >> 8));
        ss[7] = 0;
        ss[8] = 100;

        ss[4] = 0;
        ss[5] = (176);
        ss[6] = (220);

        ss[9] = 100;
        ss[10] = (-1);

        // statusText joins localized string 286 with the given text, and ss[11] stores the same
        // id.
        statusText = getLocalizedString(286) + text;
        ss[11] = 286;

        ss[12] = ((short) 3000);

        ss[13] = (-1);

        ss[14] = 4;

        Unit le;
        return le = Unit.create(ss[0], ss);
    }

    public static void showEffect(int x, int y) {
        // A 48-wide, 0-high marker at the point, flagged 1024 while the player is disabled; it
        // then queues key 18.
        Unit le = createMarker(x, y, 48, 0);
        if (player.isDisabled()) {
            le.setFlags(1024);
        }
        queueKey(18);
    }

    public static int indexOfItem(int item) {
        // Linear search returning the first match, or -1 when the item is absent.
        for (int index = 0; index < actionKeysC.length; index++) {
            if (item == actionKeysC[index]) {
                return index;
            }
        }
        return -1;
    }

    private static void buildUnlockTable() {
        // Clears all 60 flags first, so the table reflects only the current palette bytes.
        for (int idx = 0; idx < 60; idx++) {
            stageLevels[idx] = 0;
        }

        short[] ss = new short[32];
        int pos = 0;

        // each record: a count byte followed by that many little-endian shorts
        while (pos < palette.length) {
            byte count = palette[pos++];

            for (int k = 0; k < count; k++) {
                ss[k] = ((short) (((palette[pos++] & 255) + (palette[pos++] << 8))));
            }

            // Any record whose first short indexes a non -1 colorTable entry marks that stage.
            if (ss[0] < colorTable.length && colorTable[ss[0]] != -1) {
                stageLevels[colorTable[ss[0]]] = 1;
            }

            // Type 27 records use the short at index 28 as an armorMap key.
            if (ss[0] == 27 && ss[28] < armorMap.length && armorMap[ss[28]] >= 0) {
                stageLevels[armorMap[ss[28]]] = 1;
            }

            if ((ss[0] == 3 && ss[4] < actionKeysA.length && actionKeysA[ss[4]] >= 0)) {
                stageLevels[actionKeysA[ss[4]]] = 1;
            }

            if ((ss[0] == 4 && ss[4] < actionKeysC.length && actionKeysC[ss[4]] >= 0)) {
                stageLevels[actionKeysC[ss[4]]] = 1;
            }

            if ((ss[0] == 39 && ss[4] < actionKeysC.length && actionKeysC[ss[4]] >= 0)) {
                stageLevels[actionKeysC[ss[4]]] = 1;
            }

            if ((ss[0] == 31 && ss[4] < actionKeysC.length && actionKeysC[ss[4]] >= 0)) {
                stageLevels[actionKeysC[ss[4]]] = 1;
            }

            if ((ss[0] == 19 && ss[4] < potionMap.length && potionMap[ss[4]] >= 0)) {
                stageLevels[potionMap[ss[4]]] = 1;
            }

            if ((ss[0] == 38 && ss[4] < actionKeysB.length && actionKeysB[ss[8]] >= 0)) {
                stageLevels[actionKeysB[ss[8]]] = 1;
            }

            if ((ss[0] == 36 && ss[4] < actionKeysC.length && actionKeysC[ss[4]] >= 0)) {
                stageLevels[actionKeysC[ss[4]]] = 1;
            }
        }
    }

    /**
     * Shifts arr[index..last-1] up one slot and puts e at index; the element at last is
     * overwritten, and last must be below arr.length. An index outside the array does nothing.
     */
    private static void insertSprite(Unit[] arr, Unit e, int index, int last) {

        if (index >= 0 && index < arr.length) {
            for (int j = last; j > index; j--) {
                arr[j] = arr[j - 1];
            }

            arr[index] = e;
        }
    }

    /**
     * These tables map record fields to stageLevels indices; negative entries mean no stage.
     */
    public static final int[] colorTable;

    public static final int[] actionKeysA;

    public static final int[] armorMap;

    public static final int[] actionKeysB;

    public static final int[] actionKeysC;

    public static final int[] potionMap;

    public static boolean entitiesDirty;

    public static boolean cheatMode;

    /**
     * While set, clampStep divides its cap by repeatCount, and mode 9 divides its vertical drift
     * the same way.
     */
    public static boolean repeating;

    public static int repeatCount;

    public static byte[][][] mapData;

    /**
     * Unit that mode 10 frames.
     */
    static Unit activeItem;

    private static byte[] byteTableB2;

    public static boolean flagY3;
}
