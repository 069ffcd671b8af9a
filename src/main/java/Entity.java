import javax.microedition.lcdui.Graphics;

/**
 * A game object of the level: position and motion, state, parameter block, animation layers,
 * boxes taken from the current animation frame and probes of the level's collision grid. Player
 * extends it.
 *
 * Units: x, y, vx, vy, ax, ay, stepX, stepY, elevation and every box are world coordinates or
 * distances in 8.8 fixed point (pixels << 8); a grid cell is 15 pixels square. screenX, screenY
 * and offset are screen pixels. Directions are indexes 0 (north) to 7, clockwise; angles are in
 * the units of AngleTable, 0 pointing east (+x) and a quarter turn pointing south (+y).
 *
 * Boxes are {left, top, right, bottom}. They come from the rectangles of the frame the main
 * animation shows, placed at the step's offset and mirrored as drawn: rectangle 0 is the hit
 * box, 1 the box that collides with the grid, 2 the fire point and 3 the attach point; the area
 * is the box around the whole frame.
 *
 * Grid types (GameCanvas.tileTypeAt, the water flag 0x80 left out): 4 to 7 and 18 to 21 are
 * climbable walls whose wall side lies south, north, east and west in that order (18 to 21 are
 * reached from the upper level), 3 and 17 are low walls a vault passes, 13 is shallow water and
 * 15 open water.
 */
class Entity {

    /** Position, 8.8. */
    int x;
    int y;
    /** Velocity and acceleration per tick, 8.8. */
    int vx;
    int vy;
    int ax;
    int ay;
    /**
     * Height the entity shoots and is shot from, 8.8 (Player: 12800 standing, 5120 on a wall);
     * -1 while a jump runs (see tickJumpTimer).
     */
    int elevation;
    /** The step one tick of motion makes, from computeStep. */
    int stepX;
    int stepY;
    int state;
    /** State to go back to; -1 is none. */
    int prevState = -1;
    /**
     * Parameter block. Slots shared by all entities: 0 the attack or effect kind, 1 maximum
     * health, 2 health, 3 shield, 21 facing direction, 23 blink ticks and 24 flicker ticks (an
     * odd count hides the sprite).
     */
    int[] attrs = new int[31];
    /**
     * Bit set: 1 mirrored, 16 hidden, 512 on the upper level, 32768 removed (the entity list
     * drops it); the others belong to the kinds and to GameCanvas.
     */
    int flags;
    /** Kind of entity (0 the player). */
    int type;
    /** Hit box, filled by computeBounds(0). */
    int[] hitBox = new int[4];
    /** Box that collides with the grid, filled by computeBounds(1). */
    int[] bounds = new int[4];
    /** Fire point in [0], [1] (all zero when the frame has none), filled by computeBounds(2). */
    int[] firePoint = new int[4];
    /** Box around the whole frame, filled by computeBounds(3). */
    int[] area = new int[4];
    /**
     * Grid types around the entity: 0 to 3 at the middle of the west, north, east and south
     * sides of bounds, 4 to 7 at its north-west, north-east, south-west and south-east corners,
     * 8 under the position, 9 to 12 one cell north, west, east and south of it.
     */
    int[] neighbors = new int[13];
    /** Main animation, and the layers drawn with it. */
    SoundPlayer anim;
    SoundPlayer overlayAnim;
    SoundPlayer auxAnim;
    SoundPlayer extraAnim;
    /** Entity this one rides or stands on. */
    Entity rideTarget;
    /** Partner entity. */
    Entity linked;
    /** Point of the path being followed, or null. */
    Waypoint path;
    /** Player that fired this projectile. */
    Player source;
    /** Position on the screen, pixels, from updateScreenPos. */
    int screenX;
    int screenY;
    /** Draw layer (setLayer, layer). */
    int drawLayer;
    /**
     * Palette of the sprite sheets an unlit entity is drawn with (see paint): Player gives itself
     * and its effect 4 in the spirit world and takes it back (0) with the light.
     */
    int shade;
    /** Lit (the default), the entity is drawn in its sheets' own palette; unlit, in shade. */
    private boolean lit = true;
    /** Id from the record (s[1]), 1 or more; -1 for an entity spawned in play. */
    int uid = -1;
    /** Level script this entity starts (kind 8, see Marker). */
    Combatant script;
    /** Id of the waypoint path leads to, -1 for none; kept with the save. */
    int waypointId = -1;

    /** Attach point of the frame last asked by attachPoint, pixels from the position. */
    static int[] offset = new int[2];

    private boolean held;
    private boolean frozen;
    private boolean paused;
    private boolean sealed;
    /** An activated effect (kind 7): it goes once its animation has played. */
    private boolean oneShot;
    /** Ms spent in the current step of a kind's behaviour (kinds 12, 27). */
    private int timer;

    /** Set by pauseAll, cleared by resumeAll. */
    private static boolean locked;
    /** Hits counted by addCombo; kept with the save. */
    static int combo;
    /** Ms the world stays frozen (tickFreezeTimer); kept with the save. */
    static int freezeTimeLeft;
    /** Alert level of the level, kept with the save and reset with the level. */
    static int alertLevel;
    /** Reset with the level. */
    static int clipTop;
    static int clipLeft;
    /** The level's waypoints (Waypoint, from kind-101 records), entryCount of them. */
    static Object[] pool = new Object[1000];
    static int entryCount;
    /** Entities drawn in layer bands (flag 128, see drawQueue), and those drawn last frame. */
    private static Entity[] queue = new Entity[200];
    private static int queueCount;
    private static Entity[] drawn = new Entity[200];
    private static int drawnCount;
    private static int[] rect = new int[4];

    // ---- per tick ----

    /**
     * One tick of an entity; Player and Marker override it. A frozen entity stands still,
     * animation included. Otherwise the flicker and blink counts run down and the animation
     * layers run on; then, unless the entity is paused, the world is locked or frozen
     * (freezeTimeLeft) or scripted is set and the entity is hidden, it moves by its velocity and
     * acceleration (one on a path moves only along it, by followPath) and does what its kind
     * does (see create).
     */
    void update(boolean scripted) {
        if (frozen) {
            return;
        }
        if (type == 38) {
            updateBlock();
        }
        preUpdate();
        if (attrs[23] > 0) {
            attrs[23]--;
        }
        int dt = GameCanvas.frameDelta;
        if (anim != null) {
            anim.advance(dt);
        }
        if (overlayAnim != null) {
            overlayAnim.advance(dt);
        }
        if (auxAnim != null) {
            auxAnim.advance(dt);
        }
        if (extraAnim != null) {
            extraAnim.advance(dt);
        }
        if (paused || locked || freezeTimeLeft > 0 || scripted && !isVisible()) {
            return;
        }
        if (path == null) {
            applyMotion(ax, ay, vx, vy);
        }
        act();
        updateBoxes();
        updateAnim();
    }

    /** Start of a tick: the flicker that flash starts runs down. */
    void preUpdate() {
        if (attrs[24] > 0) {
            attrs[24]--;
        }
    }

    /**
     * Brings what depends on the position up to date: screen position, hit box, area, bounds
     * and the grid probes.
     */
    void updateBoxes() {
        updateScreenPos();
        computeBounds(0);
        computeBounds(3);
        refreshTiles();
    }

    /** Puts the animation layers at the screen position, the main one mirrored as the entity. */
    void updateAnim() {
        updateScreenPos();
        if (anim != null) {
            anim.setPosition(screenX, screenY);
            anim.flags = anim.flags & ~1 | flags & 1;
        }
        if (overlayAnim != null) {
            overlayAnim.setPosition(screenX, screenY);
        }
        if (auxAnim != null) {
            auxAnim.setPosition(screenX, screenY);
        }
        if (extraAnim != null) {
            extraAnim.setPosition(screenX, screenY);
        }
    }

    void updateScreenPos() {
        screenX = GameCanvas.unfixX(x);
        screenY = GameCanvas.unfixY(y);
    }

    // ---- motion ----

    /** Velocity becomes (vx + ax, vy + ay) and the position moves by it. */
    void applyMotion(int ax, int ay, int vx, int vy) {
        this.vx = vx + ax;
        this.vy = vy + ay;
        x += this.vx;
        y += this.vy;
    }

    /** Moves by the velocity, then ax and ay brake it, never past zero. */
    void applyFriction() {
        x += vx;
        y += vy;
        vx = brake(vx, ax);
        vy = brake(vy, ay);
    }

    private static int brake(int v, int a) {
        int n = v + a;
        return v > 0 && n < 0 || v < 0 && n > 0 ? 0 : n;
    }

    void stop() {
        vx = 0;
        vy = 0;
        ax = 0;
        ay = 0;
    }

    /** The step the current motion makes in one tick. */
    void computeStep() {
        stepX = vx + ax;
        stepY = vy + ay;
    }

    /**
     * Walks toward path's point at speed (8.8 per 55 ms tick) for dt ms. Returns 1 on arriving
     * there, which puts the entity on the point and stops it, 0 otherwise.
     */
    int moveAlong(int speed, int dt) {
        int dx = path.targetX - x;
        int dy = path.targetY - y;
        int step = speed * dt / 55;
        int dist = GameCanvas.approxDistanceFixed(x, y, path.targetX, path.targetY) << 8;
        if (dist <= step) {
            x = path.targetX;
            y = path.targetY;
            vx = 0;
            vy = 0;
            return 1;
        }
        vx = (int) ((long) dx * step / dist);
        vy = (int) ((long) dy * step / dist);
        x += vx;
        y += vy;
        return 0;
    }

    /**
     * One tick of the jump timer values[index], in ms (Player.setJump starts it and marks
     * elevation unknown). It runs down by the frame time; when it is used up the jump has landed
     * and elevation is back at the standing height, 12800. Returns the time left.
     */
    int tickJumpTimer(int[] values, int index) {
        values[index] -= GameCanvas.frameDelta;
        if (values[index] <= 0) {
            values[index] = 0;
            elevation = 12800;
        }
        return values[index];
    }

    /** In a jump: elevation is unknown (-1) until tickJumpTimer lands it. */
    boolean isJumping() {
        return elevation == -1;
    }

    /** Off the ground: in a jump, or pulled down by gravity (ay > 0) while falling. */
    boolean isAirborne() {
        return elevation == -1 || ay > 0;
    }

    // ---- state and flags ----

    void setFlag(int mask) {
        flags |= mask;
    }

    void clearFlag(int mask) {
        flags &= ~mask;
    }

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    boolean isVisible() {
        return (flags & 16) == 0;
    }

    void setVisible(boolean visible) {
        if (visible) {
            flags &= ~16;
        } else {
            flags |= 16;
        }
    }

    /** Mirrors the entity and its main animation horizontally. */
    void setFlipped(boolean flipped) {
        if (flipped) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        if (anim != null) {
            anim.flags = anim.flags & ~1 | flags & 1;
        }
    }

    boolean isFlippedX() {
        return (flags & 1) != 0;
    }

    /** On the upper level (flag 512): drawn in the higher layer, above what stands below. */
    boolean isOnUpperLevel() {
        return (flags & 512) != 0;
    }

    void setLayer(int layer) {
        drawLayer = layer;
    }

    int layer() {
        return drawLayer;
    }

    void setLit(boolean lit) {
        this.lit = lit;
    }

    /** Direction it faces (attrs[21]). */
    int facing() {
        return attrs[21];
    }

    /** True when this faces other within tolerance direction steps. */
    boolean faces(Player other, int tolerance) {
        return steps(facing(), directionOf(other.x - x, other.y - y)) <= tolerance;
    }

    /**
     * An event from another entity (38 lifted, 39 landed on, 49 struck) becomes its state. A
     * kind-27 entity is then down for good: it stops and its health is gone.
     */
    void react(int code) {
        state = code;
        if (type == 27) {
            stop();
            attrs[2] = 0;
        }
    }

    /** A hit effect of that kind, without damage: it flashes and reacts to it. */
    void applyEffect(int kind) {
        flash();
        react(kind);
    }

    /** Starts a 16-tick flicker (attrs[24]). */
    void flash() {
        attrs[24] = 16;
    }

    /** Shows and wakes the entity; an effect (kind 7) then goes once its animation has played. */
    void activate() {
        frozen = false;
        paused = false;
        flags &= ~16;
        oneShot = type == 7;
    }

    /** A frozen entity does nothing at all, its animation included. */
    void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** A paused entity animates but neither acts nor moves. */
    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** State of a vehicle (kind 30), as its rider sets it. */
    void setMountState(int mountState) {
        state = mountState;
    }

    /** State of a ridden animal (kind 26), as its rider sets it. */
    void setRideState(int rideState) {
        state = rideState;
    }

    /** Taken hold of: held until its kind lets go. */
    void grab() {
        held = true;
        stop();
    }

    /** Sealed for good. */
    void seal() {
        sealed = true;
        stop();
    }

    /** Marks the entity removed; the entity list drops it on its next pass. */
    void remove() {
        flags |= 32768;
        GameCanvas.entitiesDirty = true;
    }

    /** Lets go of the animation layers and of the entities and path it refers to. */
    void dispose() {
        anim = null;
        overlayAnim = null;
        auxAnim = null;
        extraAnim = null;
        rideTarget = null;
        linked = null;
        path = null;
    }

    // ---- what the kinds ask of each other ----

    boolean isHeld() {
        return held;
    }

    /** Held, or riding something. */
    boolean isBusy() {
        return held || rideTarget != null;
    }

    boolean isGrabbable() {
        return !isBusy() && !isDead(this);
    }

    boolean isTargetable() {
        return isVisible() && !isDead(this);
    }

    boolean isAttackable() {
        return isTargetable() && !isShielded();
    }

    boolean isHostile() {
        return !isFriendly(this);
    }

    boolean isShielded() {
        return attrs[3] > 0;
    }

    boolean isBurnable() {
        return !isDead(this);
    }

    /** Neither frozen nor paused. */
    boolean isActive() {
        return !frozen && !paused;
    }

    /** Out of its starting state (0). */
    boolean isEngaged() {
        return state != 0;
    }

    /** Had health, and it is gone. */
    boolean isDefeated() {
        return attrs[1] > 0 && attrs[2] <= 0;
    }

    /** At rest. */
    boolean isAtRest() {
        return vx == 0 && vy == 0;
    }

    boolean isSealable() {
        return !sealed && !isDead(this);
    }

    boolean isSealed() {
        return sealed;
    }

    /** Plain entities are no bosses; a boss kind says so. */
    boolean isBoss() {
        return false;
    }

    /** Plain entities have no boost; a kind that boosts says so. */
    boolean isBoosted() {
        return false;
    }

    /** Moving along y only. */
    boolean isVertical() {
        return vx == 0 && vy != 0;
    }

    /** Moving along x only. */
    boolean isHorizontal() {
        return vy == 0 && vx != 0;
    }

    /** Its area touches the screen grown by margin pixels on every side. */
    boolean isOnScreen(int margin) {
        computeBounds(3);
        return GameCanvas.unfixX(area[2]) >= -margin && GameCanvas.unfixX(area[0]) < 176 + margin
                && GameCanvas.unfixY(area[3]) >= -margin && GameCanvas.unfixY(area[1]) < 220 + margin;
    }

    // ---- fighting ----

    /** Damage its own attack kind (attrs[0]) does. */
    int attackPower() {
        return damageOf(attrs[0]);
    }

    /**
     * Hits target for amount. A Player takes it through takeDamage with kind (3 knocks back, 5
     * kills at once, ...). Any other entity loses shield (attrs[3]) while it has some, health
     * (attrs[2]) otherwise, turns toward where the blow came from (it travels along dx, dy) and
     * blinks for blink ticks.
     */
    void dealDamage(Entity target, int amount, int kind, int dx, int dy, int blink) {
        if (target instanceof Player) {
            ((Player) target).takeDamage(this, amount, kind);
            return;
        }
        if (target.attrs[3] > 0) {
            target.attrs[3] -= amount;
        } else {
            target.attrs[2] -= amount;
        }
        if (dx != 0 || dy != 0) {
            target.attrs[21] = directionOf(-dx, -dy);
        }
        target.attrs[23] = blink;
    }

    /**
     * As dealDamage, to target and to every other entity whose position lies within radius
     * pixels of target's.
     */
    void dealAreaDamage(Entity target, int amount, int kind, int dx, int dy, int blink, int radius) {
        dealDamage(target, amount, kind, dx, dy, blink);
        for (int i = 0; i < GameCanvas.entityTotal; i++) {
            Entity other = GameCanvas.allEntities[i];
            if (other != target && other != this && !isDead(other)
                    && GameCanvas.approxDistanceBetween(target, other) <= radius) {
                dealDamage(other, amount, kind, dx, dy, blink);
            }
        }
    }

    /**
     * Launches a projectile of kind from the fire point (computeBounds(2)) toward tx, ty, with
     * this entity's attack power and flags.
     */
    void fireAt(int kind, int tx, int ty) {
        int angle = GameCanvas.angleOfVector(tx - firePoint[0], ty - firePoint[1]);
        GameCanvas.createShot(kind, angle, firePoint[0], firePoint[1], attackPower(), x, y, true, 0,
                flags);
    }

    /** Angle from this entity to other's position moved by dx, dy (8.8). */
    int angleTo(Entity other, int dx, int dy) {
        return GameCanvas.angleOfVector(other.x + dx - x, other.y + dy - y);
    }

    /**
     * True when a wall stands on the line between from and to: a cell from can neither walk nor
     * vault, tested every 7 pixels, leaving out both ends and margin pixels next to them.
     */
    boolean isObstructed(Player from, Entity to, int margin) {
        int n = GameCanvas.approxDistanceBetween(from, to) / 7;
        for (int k = 1 + margin / 7; k < n - margin / 7; k++) {
            int t = GameCanvas.tileTypeAt(from.x + (to.x - from.x) / n * k >> 8,
                    from.y + (to.y - from.y) / n * k >> 8);
            if (!from.isWalkable(t) && !isPassable(t)) {
                return true;
            }
        }
        return false;
    }

    // ---- animation ----

    void playAnim(int id, int loops) {
        anim.setAnimation(id, loops);
    }

    /** Animation of the main layer, 0 without one. */
    int animId() {
        return anim == null ? 0 : anim.currentAnimation();
    }

    /** Position of the shown frame in the animation's frame list. */
    int animFrame() {
        return anim.frameIndex();
    }

    void setFrame(int index) {
        anim.setFrame(index);
    }

    /** Number of frames of the animation playing. */
    int animLength() {
        return anim.sprite.getFrameCount(anim.currentAnimation());
    }

    boolean isFinished() {
        return anim.isFinished();
    }

    boolean animReached(int index) {
        return anim.frameIndex() >= index;
    }

    /** As the static animIndex, mirroring the entity. */
    int animIndex(int base, int group, int dir) {
        if (group <= 1) {
            setFlipped(dir > 4);
        }
        return animIndex(null, base, group, dir);
    }

    /**
     * Animation of base id for direction dir: group 0 has five variants (north, north-east, east,
     * south-east, south), group 1 three (north, east, south), the others one. West-facing
     * directions use the east-side variants mirrored, and mirror animation (when not null).
     */
    static int animIndex(SoundPlayer animation, int base, int group, int dir) {
        int variant;
        if (group == 0) {
            variant = dir <= 4 ? dir : 8 - dir;
        } else if (group == 1) {
            variant = dir == 0 ? 0 : dir == 4 ? 2 : 1;
        } else {
            return base;
        }
        if (animation != null) {
            animation.flags = dir > 4 ? animation.flags | 1 : animation.flags & ~1;
        }
        return base + variant;
    }

    /** True when the animation playing is one of base's direction variants. */
    boolean isAnim(int base, int group) {
        int id = anim.currentAnimation();
        return id >= base && id < base + (group == 0 ? 5 : group == 1 ? 3 : 1);
    }

    /**
     * Fills a box from the current frame (see the top of this file): mode 0 hitBox, 1 bounds, 2
     * firePoint, 3 area. A frame without the rectangle gives a point at the position, or for the
     * fire point all zeros; so does an entity without an animation.
     */
    void computeBounds(int mode) {
        int[] box = mode == 0 ? hitBox : mode == 1 ? bounds : mode == 2 ? firePoint : area;
        if (frameRect(mode == 3 ? -1 : mode)) {
            box[0] = x + (rect[0] << 8);
            box[1] = y + (rect[1] << 8);
            box[2] = box[0] + (rect[2] << 8);
            box[3] = box[1] + (rect[3] << 8);
        } else if (mode == 2) {
            box[0] = box[1] = box[2] = box[3] = 0;
        } else {
            box[0] = box[2] = x;
            box[1] = box[3] = y;
        }
    }

    /**
     * When the current frame has an attach point (rectangle 3), puts it in offset and returns
     * offset; null otherwise.
     */
    int[] attachPoint() {
        if (!frameRect(3)) {
            return null;
        }
        offset[0] = rect[0];
        offset[1] = rect[1];
        return offset;
    }

    /**
     * Puts rectangle index of the shown frame (-1: the frame's bounds) into rect, in pixels from
     * the position, as drawn; false when there is no such rectangle.
     */
    private boolean frameRect(int index) {
        if (anim == null || anim.sprite == null) {
            return false;
        }
        Animation sheet = anim.sprite;
        int id = anim.currentAnimation();
        int step = anim.frameIndex();
        int frame = anim.getFrame();
        int mirror = anim.flags & 3;
        int dx = sheet.offsetXOf(id, step);
        int dy = sheet.offsetYOf(id, step);
        if ((mirror & 1) != 0) {
            dx = -dx;
        }
        if ((mirror & 2) != 0) {
            dy = -dy;
        }
        if (index < 0) {
            sheet.getFrameBounds(frame, dx, dy, rect, mirror);
        } else if (index < sheet.getRectCount(frame)) {
            sheet.getFrameRect(frame, index, dx, dy, rect, mirror);
        } else {
            return false;
        }
        return true;
    }

    // ---- the grid ----

    /** Reads the grid type under the position into neighbors[8] and returns it. */
    int updateTiles() {
        return neighbors[8] = GameCanvas.tileTypeAt(x >> 8, y >> 8);
    }

    /** Reads all the probes of neighbors (see there), bounds taken afresh. */
    void refreshTiles() {
        computeBounds(1);
        int px = x >> 8;
        int py = y >> 8;
        int left = bounds[0] >> 8;
        int top = bounds[1] >> 8;
        int right = bounds[2] >> 8;
        int bottom = bounds[3] >> 8;
        neighbors[0] = GameCanvas.tileTypeAt(left, py);
        neighbors[1] = GameCanvas.tileTypeAt(px, top);
        neighbors[2] = GameCanvas.tileTypeAt(right, py);
        neighbors[3] = GameCanvas.tileTypeAt(px, bottom);
        neighbors[4] = GameCanvas.tileTypeAt(left, top);
        neighbors[5] = GameCanvas.tileTypeAt(right, top);
        neighbors[6] = GameCanvas.tileTypeAt(left, bottom);
        neighbors[7] = GameCanvas.tileTypeAt(right, bottom);
        neighbors[8] = GameCanvas.tileTypeAt(px, py);
        neighbors[9] = GameCanvas.tileTypeAt(px, py - 15);
        neighbors[10] = GameCanvas.tileTypeAt(px - 15, py);
        neighbors[11] = GameCanvas.tileTypeAt(px + 15, py);
        neighbors[12] = GameCanvas.tileTypeAt(px, py + 15);
    }

    /** The type last read under the position (neighbors[8]) is a climbable wall. */
    boolean isOnClimbable() {
        int t = neighbors[8];
        return facesNorth(t) || facesEast(t) || facesSouth(t) || facesWest(t);
    }

    /** Standing on a cell with the water flag. */
    boolean inShallow() {
        return GameCanvas.tileFlagAt(x >> 8, y >> 8) != 0;
    }

    /** The grid type at px, py (8.8) is tile. */
    boolean isOnTile(int tile, int px, int py) {
        return GameCanvas.tileTypeAt(px >> 8, py >> 8) == tile;
    }

    /**
     * Ground this entity can stand on: on the upper level (flag 512) types 12, 13 and 18 to 21;
     * below, any type but 0, 2, 3, 12, 14, 17 and 18 to 21.
     */
    boolean isWalkable(int tile) {
        int t = tile & 0x7F;
        if ((flags & 512) != 0) {
            return t == 12 || t == 13 || t >= 18 && t <= 21;
        }
        return t != 0 && t != 2 && t != 3 && t != 12 && t != 14 && t != 17 && (t < 18 || t > 21);
    }

    /** Climbable wall whose wall side lies north (5, 19). */
    static boolean facesNorth(int tile) {
        int t = tile & 0x7F;
        return t == 5 || t == 19;
    }

    /** Climbable wall whose wall side lies east (6, 20). */
    static boolean facesEast(int tile) {
        int t = tile & 0x7F;
        return t == 6 || t == 20;
    }

    /** Climbable wall whose wall side lies south (4, 18). */
    static boolean facesSouth(int tile) {
        int t = tile & 0x7F;
        return t == 4 || t == 18;
    }

    /** Climbable wall whose wall side lies west (7, 21). */
    static boolean facesWest(int tile) {
        int t = tile & 0x7F;
        return t == 7 || t == 21;
    }

    /** Low wall a vault passes (3, 17). */
    static boolean isPassable(int tile) {
        int t = tile & 0x7F;
        return t == 3 || t == 17;
    }

    // ---- directions and angles ----

    /** Direction nearest to angle. */
    static int toDirection(int angle) {
        int full = AngleTable.angle360;
        int a = ((angle - AngleTable.angle270 + AngleTable.angle45 / 2) % full + full) % full;
        return a / AngleTable.angle45 % 8;
    }

    /** Direction of the vector dx, dy. */
    static int directionOf(int dx, int dy) {
        return toDirection(GameCanvas.angleOfVector(dx, dy));
    }

    /** Angle of direction dir. */
    static int dirAngle(int dir) {
        return (AngleTable.angle270 + dir * AngleTable.angle45) % AngleTable.angle360;
    }

    /** angle points at most one direction step away from dir. */
    static boolean withinArc(int dir, int angle) {
        return steps(dir, toDirection(angle)) <= 1;
    }

    /** Direction steps between two directions, 0 to 4. */
    private static int steps(int a, int b) {
        int d = (a - b + 8) % 8;
        return d > 4 ? 8 - d : d;
    }

    static int centerX(int[] box) {
        return box[0] + box[2] >> 1;
    }

    static int centerY(int[] box) {
        return box[1] + box[3] >> 1;
    }

    // ---- all entities ----

    /** Same level as the player and no wall between them. */
    static boolean canReach(Player player, Entity other) {
        return (player.flags & 512) == (other.flags & 512) && !player.isObstructed(player, other, 0);
    }

    /** Removed, or defeated. */
    static boolean isDead(Entity e) {
        return (e.flags & 32768) != 0 || e.isDefeated();
    }

    /** The player, or linked to the player. */
    static boolean isFriendly(Entity e) {
        return e == GameCanvas.player || e.linked == GameCanvas.player;
    }

    /** Left out of player's aiming: the player itself, what it rides or carries, or hidden. */
    static boolean isIgnored(Entity e, Player player) {
        return e == player || e == player.rideTarget || e == player.heldObject || !e.isVisible();
    }

    /** Hit points one hit of an attack kind takes: 10 for every kind. */
    static int damageOf(int kind) {
        return 10;
    }

    static void addCombo(int hits) {
        combo += hits;
    }

    /** One charge of the player's (Player.charge) is used up. */
    static void consumeCharge() {
        if (GameCanvas.player.charge > 0) {
            GameCanvas.player.charge--;
        }
    }

    /** Locks the world: entities stop acting until resumeAll. */
    static void pauseAll() {
        locked = true;
    }

    static void resumeAll() {
        locked = false;
    }

    static boolean isLocked() {
        return locked;
    }

    /** Puts every entity at its screen position again, after the view moved. */
    static void refreshAll() {
        for (int i = 0; i < GameCanvas.entityTotal; i++) {
            GameCanvas.allEntities[i].updateAnim();
        }
    }

    /**
     * A marker entity (kind 7) at x, y (8.8) that plays animation anim of sprites[sprite] once,
     * kept by the caller, not by the entity list. As in a kind-7 record, attrs[0] is the sheet
     * and attrs[1] the animation.
     */
    static Entity createMarker(int x, int y, int sprite, int anim) {
        Entity marker = new Entity();
        marker.type = 7;
        marker.x = x;
        marker.y = y;
        marker.attrs[0] = sprite;
        marker.attrs[1] = anim;
        marker.anim = new SoundPlayer(GameCanvas.sprites[sprite], 0, 0);
        marker.playAnim(anim, 1);
        marker.updateAnim();
        return marker;
    }

    // ---- records, the entity list and waypoints ----

    /*
     * Entity records (chunk 0 of a level archive, and the records GameCanvas builds). Every
     * record: s[0] the kind (kind 2: its type), s[1] the uid (unique, 1 or more; -1 spawned in
     * play; the save keeps entities by it), s[2], s[3] x, y in pixels. Then, for every kind but 2,
     * s[4] to s[23] become attrs[0] to attrs[19] (shorter records leave the rest 0); attrs[1] is
     * the maximum health and attrs[2] the health of a kind that can be hurt (both above 0), and
     * the hit box (frame rectangle 0) is where shots hit it.
     *   0   the player (a Player; Player.init runs). One a level. s[4] the uid of the waypoint
     *       it walks to in state 28 (0: none).
     *   2   shot or particle (GameCanvas.createSprite): s[0] type (attrs[0]; 5, 6, 8, 13 and 17 to
     *       20 are the enemies' shots, which Player checks), s[4], s[5] velocity in pixels a tick,
     *       s[6] elevation (8.8), s[7] power + 1 (attrs[4]), s[8] angle (attrs[14]), s[9] value
     *       (attrs[5]); attrs[1], attrs[2] keep the start point in pixels. GameCanvas then sets
     *       attrs[8] to attrs[12], attrs[18] (ticks to live) and attrs[19].
     *   6   the player's partner (Player.linked; after the player's record), around which the
     *       player calls the rain in state 20.
     *   7   effect (GameCanvas.createMarker): s[4] sprite sheet, s[5] animation, played once;
     *       activated, it goes when the animation has played.
     *   8   Marker: s[4] reach in pixels (0: no script), s[13] script id (-1: none).
     *   12  shooter: fires a shot of type attrs[0] at the player within 75 pixels, each second.
     *   26  ridden animal, 30 vehicle: the player mounts it by coming within 15 pixels. Kind 30
     *       drives along its waypoints from s[4] (uid) at s[8] (attrs[4], 8.8 a tick).
     *   27  enemy: strikes the player within 15 pixels each second; lifted, landed on or
     *       struck (react) it is down for good. s[28] picks its sprite sheet (enemySheets).
     *   35  label (GameCanvas.createLabel): s[5], s[6] box size, s[11] text id, s[12] ms shown,
     *       s[14] font; draws GameCanvas.statusText (paintLabels).
     *   37  the sight (GameCanvas.sight), painted over the entities; one a level. It is
     *       shown while the player aims (seal, target mode, cannon), where the arrows move it.
     *   38  block: it stops the player, who takes hold of it (state 75) within 20 pixels and
     *       moves it ahead (77) until letting go (76). s[8] 0 picks its sheet (blockSheets).
     *   101 waypoint: s[4] the uid of the next one (0: the last). Waypoint records come before
     *       the records that use them.
     *   110 view anchor: with attrs[7] 1 it is GameCanvas.viewAnchor; with attrs[6] 1 it drives
     *       along its waypoints from s[4] at s[8] and the view follows it (updateViewAnchor).
     * Any other kind is a plain entity. The sprite sheet is GameCanvas.sprites[kindSheets[kind]],
     * or, by subtype, kind3Sheets[s[4]] (kind 3), subtypeSheets[s[4]] (4, 31, 36, 39),
     * potionMap[s[4]] (19), enemySheets[s[28]] (27), blockSheets[s[8]] (38); kind 2 uses sheet 6
     * and plays animation type, kind 7 s[5], the others animation 0.
     */

    /**
     * Makes the entity of record rec (see above) as kind, a Player for kind 0 and a Marker for
     * kind 8, and appends it to the entity list (GameCanvas.addEntity).
     */
    static Entity create(int kind, short[] rec) {
        Entity e = kind == 0 ? new Player() : kind == 8 ? new Marker() : new Entity();
        e.type = kind;
        e.uid = rec[1];
        e.x = rec[2] << 8;
        e.y = rec[3] << 8;
        int animation = 0;
        if (kind == 2) {
            e.attrs[0] = rec[0];
            e.attrs[1] = rec[2];
            e.attrs[2] = rec[3];
            e.vx = rec[4] << 8;
            e.vy = rec[5] << 8;
            e.elevation = rec[6];
            e.attrs[4] = rec[7] - 1;
            e.attrs[14] = rec[8];
            e.attrs[5] = rec[9];
            animation = rec[0];
        } else {
            for (int k = 4; k < rec.length && k < 24; k++) {
                e.attrs[k - 4] = rec[k];
            }
        }
        e.setLayer(20);
        int sheet = sheetOf(kind, rec);
        if (sheet >= 0 && GameCanvas.sprites[sheet] != null) {
            e.anim = new SoundPlayer(GameCanvas.sprites[sheet], 0, 0);
            if (kind == 7) {
                e.playAnim(e.attrs[1], 1);
            } else {
                e.playAnim(animation, -1);
            }
            if (kind == 26) {
                // The layer of a ridden animal that its rider plays beside it (Player.playRideAnim).
                e.overlayAnim = new SoundPlayer(GameCanvas.sprites[sheet], 0, 0);
            }
        }
        if (kind == 35) {
            e.flags |= 4;
        } else if (kind == 101 && entryCount < pool.length) {
            Waypoint point = new Waypoint();
            point.targetX = e.x;
            point.targetY = e.y;
            point.id = e.uid;
            point.nextId = e.attrs[0];
            pool[entryCount++] = point;
        } else if (kind == 30 || kind == 110 || kind == 0) {
            e.follow(findWaypoint(e.attrs[0]));
        } else if (kind == 6 && GameCanvas.player != null) {
            // The player's partner, around which the player calls the rain (Player state 20).
            e.linked = GameCanvas.player;
            GameCanvas.player.linked = e;
        }
        if (kind == 0) {
            ((Player) e).init();
        }
        e.updateBoxes();
        e.updateAnim();
        GameCanvas.addEntity(e);
        return e;
    }

    /** Index of the sprite sheet of a record (see above), -1 for none. */
    private static int sheetOf(int kind, short[] rec) {
        int[] table = null;
        int key = 4;
        if (kind == 3) {
            table = GameCanvas.kind3Sheets;
        } else if (kind == 4 || kind == 31 || kind == 36 || kind == 39) {
            table = GameCanvas.subtypeSheets;
        } else if (kind == 19) {
            table = GameCanvas.potionMap;
        } else if (kind == 27) {
            table = GameCanvas.enemySheets;
            key = 28;
        } else if (kind == 38) {
            table = GameCanvas.blockSheets;
            key = 8;
        }
        if (table != null && key < rec.length && rec[key] >= 0 && rec[key] < table.length && table[rec[key]] >= 0) {
            return table[rec[key]];
        }
        if (kind == 2) {
            return 6;
        }
        if (kind == 7) {
            return rec[4];
        }
        return kind < GameCanvas.kindSheets.length ? GameCanvas.kindSheets[kind] : -1;
    }

    /** Every pool slot becomes value (null empties it) and the pool counts no waypoint. */
    static void clearPool(Object value) {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = value;
        }
        entryCount = 0;
    }

    /** The waypoint with id, or null. */
    static Waypoint findWaypoint(int id) {
        for (int i = 0; i < entryCount; i++) {
            if (((Waypoint) pool[i]).id == id) {
                return (Waypoint) pool[i];
            }
        }
        return null;
    }

    /** After a level is loaded: kinds 30 and 110 not yet on a path start on their first waypoint. */
    static void startPaths() {
        for (int i = 0; i < GameCanvas.entityTotal; i++) {
            Entity e = GameCanvas.allEntities[i];
            if ((e.type == 30 || e.type == 110) && e.path == null) {
                e.follow(findWaypoint(e.attrs[0]));
            }
        }
    }

    /** The kinds create makes a Player of. */
    static boolean isPlayerType(int kind) {
        return kind == 0;
    }

    /** Puts the entity on point (null: off any path). */
    private void follow(Waypoint point) {
        path = point;
        waypointId = point == null ? -1 : point.id;
    }

    // ---- what the kinds do ----

    /** The part of a tick that belongs to the kind (see create). */
    private void act() {
        Player p = GameCanvas.player;
        switch (type) {
        case 2:
            // Spent, or out of ticks; a shot that reaches the height it falls to (attrs[16])
            // lands there and has one tick left to hit.
            if (state == 2 || attrs[18]-- <= 0) {
                remove();
            } else if (attrs[16] != 0 && y >= attrs[16]) {
                y = attrs[16];
                stop();
                attrs[18] = 0;
            }
            break;
        case 7:
            if (oneShot && anim != null && anim.isFinished()) {
                remove();
            }
            break;
        case 12:
            if (sealed || p == null || isDefeated()) {
                break;
            }
            if (!hasFlag(131072)) {
                if (GameCanvas.approxDistanceBetween(this, p) <= 75) {
                    beginAttack();
                }
            } else if ((timer += GameCanvas.frameDelta) >= 1000) {
                clearFlag(131072);
                GameCanvas.createShot(attrs[0], angleTo(p, 0, 0), x, y, attackPower(), x, y, false, 0, flags);
            }
            break;
        case 26:
        case 30:
            if (state == 0 && p != null && p.rideTarget == null
                    && GameCanvas.approxDistanceBetween(this, p) <= 15) {
                p.mount(this);
            }
            break;
        case 27:
            if (isDown() || held) {
                break;
            }
            if (isDefeated()) {
                react(49);
                break;
            }
            timer += GameCanvas.frameDelta;
            if (p != null && timer >= 1000 && GameCanvas.approxDistanceBetween(this, p) <= 15) {
                timer = 0;
                dealDamage(p, attackPower(), 0, p.x - x, p.y - y, 0);
            }
            break;
        case 37:
            // The sight: while the player aims (Player.isBusyCasting) it is shown and the arrows
            // move it 6 pixels a tick within the view; otherwise it is hidden on the player, so
            // that shots aim at the locked target (GameCanvas.isAutoAim).
            if (p == null) {
                break;
            }
            if (!p.isBusyCasting()) {
                setVisible(false);
                x = p.x;
                y = p.y;
                break;
            }
            setVisible(true);
            if (GameCanvas.isKeyDown(1038)) {
                y -= 1536;
            } else if (GameCanvas.isKeyDown(2944)) {
                y += 1536;
            }
            if (GameCanvas.isKeyDown(4242)) {
                x -= 1536;
            } else if (GameCanvas.isKeyDown(8776)) {
                x += 1536;
            }
            x = GameCanvas.clampValue(x, GameCanvas.camLeft << 8, GameCanvas.camLeft + 176 << 8);
            y = GameCanvas.clampValue(y, GameCanvas.camTop << 8, GameCanvas.camTop + 220 << 8);
            break;
        case 35:
            attrs[8] -= GameCanvas.frameDelta;
            if (attrs[8] <= 0) {
                remove();
            }
            break;
        default:
            break;
        }
    }

    /**
     * After every entity has moved: a live shot of the player's types (any but the enemies',
     * which Player checks itself) hits the first listed entity with health whose hit box the
     * shot's path in this tick (from its position less its velocity) crosses, for its power, and
     * is spent (state 2).
     */
    void scanForTargets() {
        int t = attrs[0];
        if (state == 2 || t == 5 || t == 6 || t == 8 || t == 13 || t >= 17 && t <= 20) {
            return;
        }
        for (int i = 0; i < GameCanvas.listedCount; i++) {
            Entity e = GameCanvas.listedEntities[i];
            if (e.attrs[1] > 0 && !isDead(e)) {
                e.computeBounds(0);
                int[] box = e.hitBox;
                if (GameCanvas.boxesOverlap(x - vx, y - vy, x, y, box[0], box[1], box[2] - box[0], box[3] - box[1])) {
                    dealDamage(e, attrs[4], 0, vx, vy, 8);
                    state = 2;
                    return;
                }
            }
        }
    }

    /**
     * One tick along the path at attrs[4] (8.8 a tick); at each point it goes on to the next,
     * and after the last path is null. vx, vy hold the step.
     */
    void followPath() {
        if (path != null && moveAlong(attrs[4], GameCanvas.frameDelta) == 1) {
            follow(findWaypoint(path.nextId));
        }
    }

    /**
     * A block (kind 38). While the player holds it (Player.heldObject) it stays 15 pixels ahead
     * of the player. Otherwise its grid box is one of the rectangles that stop the player
     * (GameCanvas.blockerRects), and a player taking hold (state 75) within 20 pixels takes it.
     */
    private void updateBlock() {
        Player p = GameCanvas.player;
        if (p.heldObject == this) {
            int angle = dirAngle(p.facing());
            x = p.x + 15 * GameCanvas.cosineOf(angle);
            y = p.y + 15 * GameCanvas.sineOf(angle);
        } else if (p.state == 75 && p.heldObject == null && GameCanvas.approxDistanceBetween(this, p) <= 20) {
            p.heldObject = this;
        } else {
            computeBounds(1);
            // A player it was let go onto is not shut in.
            if (!GameCanvas.containsPoint(p.x, p.y, bounds)) {
                GameCanvas.addRecord(bounds);
            }
        }
    }

    /** The view anchor (kind 110) drives along its path and the view follows it. */
    void updateViewAnchor() {
        followPath();
        GameCanvas.camLeft = (x >> 8) - 88;
        GameCanvas.camTop = (y >> 8) - 110;
        refreshAll();
    }

    /** A shooter (kind 12) takes aim (flag 131072); it fires a second later. */
    void beginAttack() {
        setFlag(131072);
        timer = 0;
    }

    /** A kind-27 entity that is down (lifted, landed on or struck). */
    boolean isDown() {
        return type == 27 && (state == 38 || state == 39 || state == 49);
    }

    /** Sets the state; Player overrides it with its own state machine. */
    void setState(int state) {
        this.state = state;
        timer = 0;
    }

    /**
     * Goes on in the state a save gave it, elapsed ms into it; a kind-27 entity that is down
     * stays without health.
     */
    void resume(int elapsed) {
        timer = elapsed;
        if (isDown()) {
            attrs[2] = 0;
        }
    }

    /** Puts back what the save keeps besides position, state and flags. */
    void restore(int animation, int waypoint) {
        if (anim != null) {
            playAnim(animation, -1);
        }
        follow(findWaypoint(waypoint));
    }

    /** A saved label (kind 35) shows its text again. */
    void loadText() {
        GameCanvas.statusText = GameCanvas.getLocalizedString(attrs[7]);
    }

    boolean isAlive() {
        return !isDead(this);
    }

    /** Hidden by flag 16. */
    boolean isHidden() {
        return (flags & 16) != 0;
    }

    /**
     * The selection GameCanvas keeps for the frame (savedTarget, also given back by a save)
     * becomes the player's target when it can be targeted, or in any case with force.
     */
    static void updateSelection(boolean force) {
        Entity selected = GameCanvas.savedTarget;
        if (selected != null && GameCanvas.player != null && (force || selected.isTargetable())) {
            GameCanvas.player.target = selected;
        }
    }

    /** A freeze (freezeTimeLeft) runs down by the frame time; while it runs only the player acts. */
    static void tickFreezeTimer() {
        if (freezeTimeLeft > 0) {
            freezeTimeLeft = Math.max(0, freezeTimeLeft - GameCanvas.frameDelta);
        }
    }

    // ---- drawing ----

    /**
     * Draws the animation layers at the screen position, unless the entity is hidden (flag 16)
     * or an odd blink or flicker count (attrs[23], attrs[24]) hides it; unlit, in the palette
     * shade. SoundPlayer draws on the game screen, which every caller passes as g.
     */
    void paint(Graphics g) {
        if ((flags & 16) != 0 || attrs[23] % 2 == 1 || attrs[24] % 2 == 1) {
            return;
        }
        updateAnim();
        int palette = lit ? -1 : shade;
        if (anim != null) {
            anim.setPalette(palette);
            anim.draw();
        }
        if (overlayAnim != null) {
            overlayAnim.setPalette(palette);
            overlayAnim.draw();
        }
        if (auxAnim != null) {
            auxAnim.setPalette(palette);
            auxAnim.draw();
        }
        if (extraAnim != null) {
            extraAnim.setPalette(palette);
            extraAnim.draw();
        }
    }

    /** paint on the game screen. */
    void render() {
        paint(GameCanvas.screenGraphics);
    }

    /** Empties the draw queue before GameCanvas fills it again. */
    static void resetQueue() {
        queueCount = 0;
    }

    /** Queues the entity at index of GameCanvas.allEntities (flag 128) for drawQueue. */
    static void enqueue(int index) {
        if (queueCount < queue.length) {
            queue[queueCount++] = GameCanvas.allEntities[index];
        }
    }

    /** True when the queue differs from the one drawn last frame (rememberDrawnQueue). */
    static boolean hasQueueChanged() {
        if (queueCount != drawnCount) {
            return true;
        }
        for (int i = 0; i < queueCount; i++) {
            if (queue[i] != drawn[i]) {
                return true;
            }
        }
        return false;
    }

    /** Orders the queue by layer, then by y. */
    static void sortQueue() {
        for (int i = 1; i < queueCount; i++) {
            Entity e = queue[i];
            int j = i - 1;
            for (; j >= 0 && (queue[j].drawLayer > e.drawLayer
                    || queue[j].drawLayer == e.drawLayer && queue[j].y > e.y); j--) {
                queue[j + 1] = queue[j];
            }
            queue[j + 1] = e;
        }
    }

    /**
     * Draws the queued entities whose layer lies from first up to (not including) last. The two
     * last values (0 and the change flag from every caller) are not needed: the layers drawn
     * between the bands keep no drawn copy, so the queue is drawn every frame.
     */
    static void drawQueue(int first, int last, int offset, boolean changed) {
        for (int i = 0; i < queueCount; i++) {
            if (queue[i].drawLayer >= first && queue[i].drawLayer < last) {
                queue[i].paint(GameCanvas.screenGraphics);
            }
        }
    }

    /** Remembers the queue as drawn, for hasQueueChanged. */
    static void rememberDrawnQueue() {
        for (int i = 0; i < queueCount; i++) {
            drawn[i] = queue[i];
        }
        drawnCount = queueCount;
    }

    /** Drops the queue and the one remembered, with the level. */
    static void clearQueue() {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = null;
            drawn[i] = null;
        }
        queueCount = 0;
        drawnCount = 0;
    }

    /**
     * Draws GameCanvas.statusText in the middle of every label's box (kind 35: attrs[1] by
     * attrs[2] pixels), in font attrs[10], wrapped to the box width.
     */
    static void paintLabels(Graphics g) {
        String text = GameCanvas.statusText;
        for (int i = 0; i < GameCanvas.entityTotal && text != null; i++) {
            Entity e = GameCanvas.allEntities[i];
            if (e.type == 35 && (e.flags & 32768) == 0) {
                Animation font = GameCanvas.fonts[e.attrs[10]];
                font.drawLaidOut(g, text, font.layoutText(text, e.attrs[1], 0),
                        GameCanvas.unfixX(e.x) + e.attrs[1] / 2, GameCanvas.unfixY(e.y) + e.attrs[2] / 2, 0, -1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
