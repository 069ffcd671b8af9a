/*
 * Drives the player character once per tick. update(scripted) advances the blink, damage cooldown
 * and every animation, refills or drains stamina and focus, regenerates health and picks a target
 * from nearby entities, then dispatches on the integer state to a per-state handler.
 * setState(newState) is the entry point for most states: it plays the entry animation and does
 * side work such as menu setup or timing-bar layout before storing the state, though a few
 * handlers assign state directly and skip that work. Walking flows from handleMovement, which
 * turns key masks into velocity, through resolveCollision, which blocks an axis or picks a slide
 * against tiles, blockers and worldBounds, into move, which applies the motion and snaps onto
 * climbable tiles. Riding, cannon, spirit world, cursor, rain and the four-slot menu keep their
 * own fields, several of them static and so shared by every instance; drawMenu, updateMenu and
 * endMenuChoice all work on the same menuSlotFlags, menuChoice and menuPanel.
 */
import javax.microedition.lcdui.Image;

// Main player entity controller.
final class Player
		extends Entity
		implements ConstantsK
{
	/**
	 * Pixel rectangle left, top, right, bottom. resolveCollision treats crossing it as hitting a
	 * wall, and updateRain clamps drop x to it. resetWorldBounds sets it to 0, 0 and the level
	 * size from levelGeometry[2] and [3]. Static, so every Player shares it.
	 */
	public static int[] worldBounds = new int[4];
	public static int[] clipWindow = new int[4];

	/**
	 * Entity picked by the targeting pass in update each tick. attack, the seal cast, cursor
	 * homing and the riding attack act on it. States 29 and 30 read it without a null check, so it
	 * must be set before they are entered.
	 */
	Entity target;

	/**
	 * Cannon hit list filled by updateCannon, with at most 15 entries; nearbyCount says how many
	 * are live for the current shot.
	 */
	private Entity[] nearbyEntities = new Entity[15];

	/**
	 * Set by setCaptor. While it is set, every hit the player takes zeroes its attrs[10].
	 */
	Entity captor;
	/**
	 * Non-null means the player is carrying (isCarrying). Carrying slows movement to 512 and
	 * blocks lifting, pushing and jumping onto targets. returnToIdle and finishRelease clear it.
	 */
	Entity heldObject;

	/**
	 * Companion sprite made by ensureEffect. syncEffect drives its animation while climbing, and
	 * the tail of update moves it onto the player, one layer above.
	 */
	Entity effectEntity;

	/**
	 * Copy of the inherited stepX, stepY, saved at the end of each update. takeStepOrRepeatLast
	 * and state 10 repeat this previous step when the new step would land in a solid tile.
	 */
	private int lastStepX;
	private int lastStepY;

	/**
	 * A y value set from y at the start of update and zeroed before the state switch.
	 * updateJumpDown sets it to the landing y while the jump plays; if nothing set it, the tail of
	 * update puts y back.
	 */
	int sortY;

	private int nearbyCount;

	/**
	 * Derived from target distance: 33 under 30, otherwise (10 - dist / 21) * 3. For example, 63
	 * gives 21 and 210 gives 0.
	 */
	int lockStrength;

	int charge;

	/**
	 * Set in attack when controlScheme() is 2. It makes the shot kind 1 through altFireValue and
	 * picks anim 267 in playAttackAnim. It is cleared after the next shot leaves the fire point.
	 */
	private boolean altFire;

	/**
	 * When false, attack and useItem return at once. setCaptor, the timing minigame and the cannon
	 * turn it off. On the cannon each press of 16416 flips it, and only true lets the cannon fire.
	 */
	boolean acceptInput = true;

	/**
	 * Toggled by toggleFocus. While true, walk speed drops to 1024, the slow walk anims play and
	 * stamina attrs[8] drains each tick. update turns it off when stamina reaches 0, when
	 * focusLevel is 0, when canFocus is false, or in states 4 and 31.
	 */
	boolean focusActive = false;

	/**
	 * When false, update clears key mask 16350 every tick before any handler reads it, so no
	 * movement input gets through.
	 */
	private boolean directionKeysEnabled = true;

	/**
	 * When false, attack still runs the context actions it checks first (push, lift, jump onto,
	 * strike), but fires nothing.
	 */
	boolean canAct = true;

	/**
	 * Rises by 20 per tick while focusActive and falls by 40 otherwise, held to 0..100. In the
	 * spirit world it snaps straight to 100 or 0.
	 */
	int focus;

	private int focusTimer;

	/**
	 * 3 while focus is on and 0 when it is off; update forces focusActive false whenever this is
	 * 0.
	 */
	int focusLevel;

	/**
	 * Slide picked by resolveCollision: 0 none, 1 up, 2 down, 3 left, 4 right. move replaces the
	 * blocked step with speedY or speedX along the slide. update resets it to 0 whenever state is
	 * not 3.
	 */
	private int slideDir = 0;

	/**
	 * When false, resolveCollision zeroes each blocked axis and never keeps a slide.
	 */
	private boolean allowSlide;

	int progress;

	/**
	 * Set to 3 by init; useItem only does anything while it is 3.
	 */
	int attackMode;

	/**
	 * Step direction for the short climb-off and vault moves: 1 up, 2 left, 3 down, 4 right,
	 * matching the signs state 2 gives vy and vx. 0 means none.
	 */
	private int climbDir = 0;

	/**
	 * computeArc sets this pair to the angles from the player to the two ends of the open stretch
	 * of the wall being climbed. isInArc and the shot check in update test angles against this
	 * range.
	 */
	public int arcStart;

	public int arcEnd;

	private int reserved = 0;

	public boolean refreshBounds = false;

	public int targetDirection = 0;

	public int clearTransient = 0;

	/**
	 * Damage cooldown in ticks. update lowers it by one per tick down to 0. takeDamage ignores
	 * hits while it is positive, unless the kind is 3. startCooldown only starts a new cooldown
	 * once this one has run out.
	 */
	public int cooldownTicks = 0;

	/**
	 * Has the same effect as focusActive on speed and animation: walk speed 1024, and the slow
	 * anims 187 and 172 instead of 182 and 157.
	 */
	boolean slowed;

	/**
	 * canFocus false blocks the focus toggle and makes update turn focus off each tick.
	 * focusEnabled only gates the toggle, and updateStunned sets it back to true.
	 */
	public boolean canFocus;

	public boolean focusEnabled;

	/**
	 * Glide destination for the jump-on (state 30) and warp (states 65, 66) sequences, in the same
	 * fixed-point units as x and y.
	 */
	private int destX;
	private int destY;

	boolean marked;

	/** Kept by the save (offset 6) and given back when the game is loaded. */
	boolean facingFlag;

	/** Set, GameCanvas paints the player once more at the end of the frame, over the HUD. */
	boolean paintOnTop;

	/** Set, GameCanvas.drawSprite places its image at the player's screen position. */
	boolean usePlayerOrigin;

	public Image portrait;

	public int healthMax;

	public int level;

	public int experience;

	public int bombCount;

	public int gold;

	public int keyCount;

	public static SoundPlayer hudAnim;

	public static int lastAngle;

	/**
	 * 1 is the normal world and 2 the spirit world. enterSpiritWorld only runs from 1 and
	 * exitSpiritWorld only from 2, so 0 (the value until init sets 1) blocks both.
	 */
	private int worldMode;

	private boolean paused = false;

	/**
	 * Static health regen counter. takeDamage and the knockdown states 17 and 26 reset it, and
	 * update heals once it reaches 48.
	 */
	private static int regenTimer = 0;

	/**
	 * Angle toward the current target, refreshed by the targeting pass. The cannon aims its cone
	 * by it, and attack fires along it when auto-aim is on.
	 */
	int aimAngle;

	/**
	 * Angle the current attack fires along. It is set from aimAngle when the attack starts and
	 * re-aimed at the target each tick of states 4 and 5.
	 */
	private int attackAngle;

	Cell carriedItem;

	/**
	 * Raised to 100 when a hit lands on the shield, unless it is already above 80.
	 */
	private int shieldFlash = 0;

	/**
	 * Swim facing kept between ticks by playSwimAnim. -1, set by init, makes the next swim call
	 * take a direction even when the movement has no open match.
	 */
	int lastDir;

	/**
	 * Bit 1 << dir for each of dir 0 (up), 2 (right), 4 (down) and 6 (left) where scanWater found
	 * three water cells in a row, starting with the player's own cell.
	 */
	private int openDirs;

	/**
	 * Same bit layout as openDirs, built by playSwimAnim from the signs of vx and vy: 1 up, 4
	 * right, 0x10 down, 0x40 left.
	 */
	private int moveDirs;

	private int candidateAngle;

	private static int menuTimer = 0;

	private static int menuCursor = 0;

	/**
	 * Up to 10 valid targets from the last targeting pass, sorted nearest first; lock cycling
	 * steps through this list. Static, so every Player shares it.
	 */
	private static Entity[] nearbyCandidates = new Entity[10];

	/**
	 * Slot in nearbyCandidates of the locked target, or -1 for no lock. The cycle key sets it, and
	 * it is dropped when the target leaves the screen or stops being valid.
	 */
	private static int lockIndex = -1;

	private static int candidateCount = 0;

	/**
	 * Cursor camera velocity in pixels per tick. steerCursor changes it by one per tick, held to
	 * -7..7, and it halves each tick without input.
	 */
	private int cursorVelX = 0;
	private int cursorVelY = 0;
	/**
	 * Wobble drift added to the camera goal while the cursor is left alone. wobbleTimer counts
	 * ticks, and the offsets flip sign each time it wraps.
	 */
	private int wobbleTimer = 0;
	private int wobbleY = 0;
	private int wobbleX = 0;

	/**
	 * Cursor point in pixels: the camera goal plus 88, 110. isValidTarget and the cursor search
	 * use the same screen spot as their origin.
	 */
	public int cursorX = 0;
	public int cursorY = 0;

	/**
	 * Static step counter. It is 6 for a cell-long climb-off or a vault wait, and 1 after move
	 * enters edge state 14. State 2 keeps moving while it stays at or above 0 after its decrement.
	 */
	private static int moveTimer = 0;

	/**
	 * Timing minigame progress: 0 waiting for the press, 1 hit, 2 miss playing, 3 miss finished, 4
	 * inactive (set by resetState and at the end of the game).
	 */
	int minigameState;

	SoundPlayer timingBar;

	/**
	 * Tick range of the timing bar that counts as a hit, set by setState(24) from the sprite frame
	 * bounds.
	 */
	private int hitWindowStart;
	private int hitWindowEnd;
	/**
	 * Key mask that the quick-time state 67 waits for: one of 4112, 8256, 1028 or 2304, chosen at
	 * random.
	 */
	private static int requiredKey = -1;

	/**
	 * Per menu slot, bit 1 shows the slot and bit 2 makes it selectable. init and setState(78)
	 * rewrite these by chapter, and drawMenu and updateMenu read them.
	 */
	public static byte[] menuSlotFlags =
	{
		3, 3, 3, 3
	};

	/**
	 * Slot picked in the menu, 0..3, or -1 while nothing is picked. updateMenu acts on it when the
	 * panel closes, and endMenuChoice undoes it.
	 */
	public static int menuChoice = -1;

	/**
	 * Menu panel animation, made fresh by setState(78). updateMenu steps it through its opening,
	 * open and closing animations.
	 */
	private static SoundPlayer menuPanel;
	private static SoundPlayer choiceAnim;

	/**
	 * Point, in fixed-point units, from which the rain drops are laid out. startRain places it and
	 * updateRain keeps it inside viewArea.
	 */
	int rainX;
	int rainY;

	/**
	 * Sub-state shared by cursor mode (state 19) and rain mode (state 20); each mode sets it on
	 * entry.
	 */
	private int phase;

	/**
	 * Counts down by frameDelta. A new rain volley needs it at 0 or below, and each volley sets it
	 * to 2000.
	 */
	public int rainCooldown = 0;

	/**
	 * x, y pairs of drop targets, two ints per drop. It is replaced by a larger array when
	 * dropCount needs more than half its length.
	 */
	private int[] waypoints = new int[4];

	private int dropIndex = 0;

	private int dropCount = 2;

	private int rainMode = 0;

	/**
	 * Drops the current overlay and puts worldBounds back to the whole level.
	 */
	public static void resetView()
	{
		GameCanvas.currentOverlay = null;
		resetWorldBounds();
	}

	public static void resetWorldBounds()
	{
		worldBounds[0] = 0;
		worldBounds[1] = 0;
		worldBounds[2] = GameCanvas.levelGeometry[2];
		worldBounds[3] = GameCanvas.levelGeometry[3];
	}

	/**
	 * capture true hands control to newCaptor and blocks input. capture false frees the player and
	 * always clears captor, whatever newCaptor is.
	 */
	final void setCaptor(Entity newCaptor, boolean capture)
	{
		if (capture)
		{
			acceptInput = false;
			captor = newCaptor;
			return;
		}
		acceptInput = true;
		captor = null;
	}

	/**
	 * True when the target is an unheld, grabbable type 27 within 9600 (37.5 px) on both axes, and
	 * not lower on screen than the player (target.y <= y).
	 */
	final boolean canGrabTarget()
	{
		if (target != null && target.type == 27 && target.isGrabbable() && !target.isHeld()
				&& GameCanvas.absoluteValue(x - target.x) <= 9600
				&& GameCanvas.absoluteValue(y - target.y) <= 9600 && target.y <= y)
		{
			return true;
		}
		return false;
	}

	/**
	 * A lift needs no global lock, a type 27 target within 30, the player facing it, the target
	 * not facing back, a clear reach, empty hands and an idle target.
	 */
	final boolean canLiftTarget()
	{
		if (!Entity.isLocked() && target != null && target.type == 27 && GameCanvas.approxDistanceBetween(target, this) <= 30
				&& isFacingEntity(target) && !target.faces(this, 1)
				&& Entity.canReach(this, target) && !isCarrying() && !target.isBusy())
		{
			return true;
		}
		return false;
	}

	/**
	 * Only for a target that is not type 11. The player must be on the upper level and the target
	 * on the lower, under 7680 (30 px) apart horizontally and between 30 and 60 px below.
	 */
	final boolean canJumpOnTarget()
	{
		if (target != null && target.type != 11)
		{
			if (!Entity.isLocked() && target != null && isOnUpperLevel() && !target.isOnUpperLevel()
					&& GameCanvas.absoluteValue(target.x - x) < 7680 && target.y - y > 7680
					&& target.y - y < 15360 && isFacingEntity(target) && !isCarrying() && !target.isBusy())
			{
				return true;
			}
			return false;
		}
		return false;
	}

	final boolean canPushTarget()
	{
		if (target != null && target.type == 27)
		{
			// Both tile refreshes come first, so that neighbors[8] of each entity reflects the
			// current positions.
			updateTiles();
			target.updateTiles();
			int ownTile = neighbors[8];
			int targetTile = target.neighbors[8];
			int inPushRange;
			// Player and target must face opposite ways on one axis. For a north/south pair the
			// allowed gap is 5632 (22 px) across and 9600 (37.5 px) along; the east/west pair
			// swaps the two limits.
			if (Entity.facesSouth(ownTile) && Entity.facesNorth(targetTile) || Entity.facesNorth(ownTile) && Entity.facesSouth(targetTile))
			{
				if (GameCanvas.absoluteValue(target.x - x) < 5632 && GameCanvas.absoluteValue(target.y - y) < 9600)
				{
					inPushRange = 1;
				}
				else
				{
					inPushRange = 0;
				}
			}
			else if ((Entity.facesEast(ownTile) && Entity.facesWest(targetTile) || Entity.facesWest(ownTile) && Entity.facesEast(targetTile))
					&& GameCanvas.absoluteValue(target.x - x) < 9600
					&& GameCanvas.absoluteValue(target.y - y) < 5632)
			{
				inPushRange = 1;
			}
			else
			{
				inPushRange = 0;
			}
			if (inPushRange != 0 && isFacingEntity(target) && Entity.canReach(this, target) && !isCarrying() && !target.isBusy())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * startCooldown does not extend or shorten an active cooldown, and ticks of 0 or less start
	 * nothing.
	 */
	static void startCooldown(int ticks)
	{
		if (GameCanvas.player.cooldownTicks <= 0 && ticks > 0)
		{
			GameCanvas.player.cooldownTicks = ticks;
		}
	}

	/**
	 * Leaves a mark entity at posX, posY when walking or riding over certain ground.
	 */
	private void spawnFootstep(int posX, int posY)
	{
		int airborneMark;
		// In chapter 6 an airborne player also leaves marks, except over tile type 13.
		if ((airborneMark = GameCanvas.chapter == 6 && isAirborne() ? 1 : 0) != 0
				&& GameCanvas.tileTypeAtCell((posX >> 8) / 15, (posY >> 8) / 15) == 13)
		{
			airborneMark = 0;
		}
		// Outside that case, game flag 32 and a grounded player are needed. On foot a mark comes
		// every fifth tick of state 3, while riding always gets past this check.
		if ((GameCanvas.hasFlag(32) && !isAirborne() || airborneMark != 0)
				&& (state == 3 && GameCanvas.tickCount % 5 == 0 || isRiding()))
		{
			int cellX = (posX >> 8) / 15;
			int cellY = (posY >> 8) / 15;
			if (inShallow() && GameCanvas.tileTypeAtCell(cellX, cellY) == 13 && !isRiding())
			{
				return;
			}
			// attrs[22] is this tick's move direction, set by setDirection; update clears it to -1
			// each tick.
			int moveDir = attrs[22];
			boolean flipped = false;
			int markFrame;
			if (isRiding())
			{
				// Riding uses attrs[29] as a distance budget. Each tick it loses |vy|, and once it
				// reaches 0 a mark spawns and it refills: random 5760..7680 on type 13 tiles,
				// 7680..13440 on type 1. Other tiles give no mark.
				attrs[29] -= GameCanvas.absoluteValue(vy);
				if (attrs[29] > 0)
				{
					return;
				}
				if (GameCanvas.tileTypeAtCell(cellX, cellY) == 13)
				{
					markFrame = 12;
					attrs[29] = GameCanvas.randomRange(5760, 7680);
				}
				else
				{
					if (GameCanvas.tileTypeAtCell(cellX, cellY) != 1)
					{
						return;
					}
					markFrame = GameCanvas.randomInt() % 2 == 0 ? 10 : 11;
					attrs[29] = GameCanvas.randomRange(7680, 13440);
				}
			}
			else if (moveDir >= 5)
			{
				// Directions 5..7 reuse frames 8..6 mirrored (13 - dir), while 0..4 take frames
				// 5..9 (dir + 5). For example, direction 6 gives frame 7, flipped.
				flipped = true;
				markFrame = 13 - moveDir;
			}
			else
			{
				flipped = false;
				markFrame = moveDir + 5;
			}
			Entity mark;
			(mark = GameCanvas.spawnEffect(posX, posY, 53, markFrame)).activate();
			mark.setFlipped(flipped);
			mark.drawLayer = 10;
			mark.setFlag(4);
		}
	}

	/**
	 * Focus level becomes 3 when focus turns on and 0 when it turns off; the sound plays either
	 * way.
	 */
	public final void toggleFocus()
	{
		focusActive = !focusActive;
		focusLevel = focusActive ? 3 : 0;
		GameCanvas.playSoundOnce(28);
	}

	/**
	 * False in the menu, map, seal and target states, so the menu cannot open over them.
	 */
	public final boolean isMenuAllowed()
	{
		if (state != 78 && state != 68 && state != 70 && state != 72 && state != 71 && state != 73 && state != 74)
		{
			return true;
		}
		return false;
	}

	/**
	 * keepSwimming keeps the player swimming if swimming was the state before. Otherwise a
	 * climbable tile gives the climb idle (12), and anything else the ground idle (2).
	 */
	public final void returnToIdle(boolean keepSwimming)
	{
		// Drops any carried object and stops motion first. refreshTiles runs so that isOnClimbable
		// sees the current tile.
		heldObject = null;
		stop();
		refreshTiles();
		if (keepSwimming && prevState == 6)
		{
			setState(6);
			return;
		}
		if (isOnClimbable())
		{
			setState(12);
			return;
		}
		setState(2);
	}

	public final void idle()
	{
		returnToIdle(true);
	}

	private static boolean isActionPressed()
	{
		if (GameCanvas.isKeyDown(16416))
		{
			return true;
		}
		return false;
	}

	/**
	 * Splits animation ids into the three ranges animIndex uses: 156..363 is group 0, 64..152 is
	 * group 1, and everything else, including 153..155, is group 2.
	 */
	static int animGroup(int animId)
	{
		if (animId > 155 && animId < 364)
		{
			return 0;
		}
		if (animId > 63 && animId < 153)
		{
			return 1;
		}
		return 2;
	}

	/**
	 * attrs[21] is the facing; attrs[22] is the direction moved this tick.
	 */
	final int direction()
	{
		return attrs[21];
	}

	/**
	 * Tile codes 4/18 pair with neighbors[12] and direction 4, 5/19 with [9] and 0, 6/20 with [11]
	 * and 2, and 7/21 with [10] and 6. The direction is returned only if that neighbour is tile 3
	 * or 17; otherwise the result is -1.
	 */
	final int climbExitDir()
	{
		switch (neighbors[8])
		{
		case 4:
		case 18:
			if (neighbors[12] != 3 && neighbors[12] != 17)
			{
				return -1;
			}
			return 4;
		case 5:
		case 19:
			if (neighbors[9] != 3 && neighbors[9] != 17)
			{
				return -1;
			}
			return 0;
		case 6:
		case 20:
			if (neighbors[11] != 3 && neighbors[11] != 17)
			{
				return -1;
			}
			return 2;
		case 7:
		case 21:
			if (neighbors[10] != 3 && neighbors[10] != 17)
			{
				return -1;
			}
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * Starts a jump of the given length: elevation -1, and both jump counters attrs[27] and
	 * attrs[28] set to duration. updateRide ticks attrs[28] down through tickJumpTimer.
	 */
	final void setJump(int duration)
	{
		elevation = -1;
		attrs[28] = duration;
		attrs[27] = duration;
	}

	final int moveDirection()
	{
		return attrs[22];
	}

	final int facingValue()
	{
		return facing();
	}

	/**
	 * Turns a base animation id into the variant for the current facing attrs[21], using the group
	 * animGroup gives the id.
	 */
	final int resolveAnim(int animId)
	{
		int group = animGroup(animId);
		return animIndex(animId, group, attrs[21]);
	}

	/**
	 * True in the seal states (70..72), in target mode (73) or on a cannon; canTarget refuses
	 * while this holds.
	 */
	final boolean isBusyCasting()
	{
		if (!isSealing() && !isTargetMode() && !isOnCannon())
		{
			return false;
		}
		return true;
	}

	/**
	 * True while either aim animation, 162 or 267, plays. The targeting pass keeps an existing
	 * target from one tick to the next only while this is true.
	 */
	private boolean isAiming()
	{
		if (!isPlaying(162) && !isPlaying(267))
		{
			return false;
		}
		return true;
	}

	/**
	 * Only turns while idle and not already stepping (187), or while climbing. With force false it
	 * skips the turn if already facing the aim direction.
	 */
	public final void turnToAim(int i, boolean force)
	{
		int dir = Entity.toDirection(aimAngle);
		if (state == 2 && !isPlaying(187) || state == 12)
		{
			if (!force)
			{
				if (dir == attrs[21])
				{
					return;
				}
			}
			// With focus on, the player does not turn. Otherwise it faces aimAngle and plays 162
			// when climbing or when i is 2, else 232.
			if (!focusActive)
			{
				setDirection(Entity.toDirection(aimAngle));
				if (state == 12 || i == 2)
				{
					play(162, -1);
					return;
				}
				play(232, -1);
			}
		}
	}

	/**
	 * Compares the playing animation against animId within its group, so callers pass the same
	 * base ids they pass to play.
	 */
	public final boolean isPlaying(int animId)
	{
		return isAnim(animId, animGroup(animId));
	}

	/**
	 * The first matching mask wins: 4112, then 8256, then four single-bit masks, then 1028 and
	 * 2304. When two keys are down, the earlier check decides, and no key leaves the direction
	 * unchanged.
	 */
	private void faceInputDirection()
	{
		if (GameCanvas.isKeyDown(4112))
		{
			setDirection(6);
			return;
		}
		if (GameCanvas.isKeyDown(8256))
		{
			setDirection(2);
			return;
		}
		if (GameCanvas.isKeyDown(2))
		{
			setDirection(7);
			return;
		}
		if (GameCanvas.isKeyDown(128))
		{
			setDirection(5);
			return;
		}
		if (GameCanvas.isKeyDown(512))
		{
			setDirection(3);
			return;
		}
		if (GameCanvas.isKeyDown(8))
		{
			setDirection(1);
			return;
		}
		if (GameCanvas.isKeyDown(1028))
		{
			setDirection(0);
			return;
		}
		if (GameCanvas.isKeyDown(2304))
		{
			setDirection(4);
		}
	}

	/**
	 * Sets both the facing and this tick's move direction; setFacing below changes the facing
	 * only.
	 */
	public final void setDirection(int dir)
	{
		attrs[21] = dir;
		attrs[22] = dir;
	}

	private void setFacing(int dir)
	{
		attrs[21] = dir;
	}

	/**
	 * Only acts while on a climbable tile and not on a cannon. For the listed animation ids the
	 * effect plays animId + 5 with the player's mirror bit and flag 16 cleared. Any other id sets
	 * flag 16 and plays effect anim 3.
	 */
	public final void syncEffect(int animId, int loops)
	{
		if (effectEntity != null && !isOnCannon() && isOnClimbable())
		{
			switch (animId)
			{
			case 164:
			case 165:
			case 166:
			case 219:
			case 220:
			case 221:
			case 249:
			case 250:
			case 251:
			case 259:
			case 260:
			case 261:
			case 269:
			case 270:
			case 271:
			case 324:
			case 325:
			case 326:
			case 334:
			case 335:
			case 336:
			case 344:
			case 345:
			case 346:
			case 354:
			case 355:
			case 356:
				if ((flags & 1) != 0)
				{
					effectEntity.setFlipped(true);
				}
				else
				{
					effectEntity.setFlipped(false);
				}
				effectEntity.clearFlag(16);
				effectEntity.playAnim(animId + 5, loops);
				return;
			default:
				effectEntity.setFlag(16);
				effectEntity.playAnim(3, -1);
				return;
			}
		}
	}

	/**
	 * All player animation goes through here, so the facing variant is chosen and the effect
	 * sprite stays in step.
	 */
	public final void play(int animId, int loops)
	{
		int anim = resolveAnim(animId);
		syncEffect(anim, loops);
		playAnim(anim, loops);
	}

	public final void resetState()
	{
		// attrs[10] and attrs[11] take the current position. All input and focus gates open again,
		// the minigame goes inactive (4), blinking stops and prevState is cleared.
		resetWorldBounds();
		attrs[10] = x;
		attrs[11] = y;
		acceptInput = true;
		canFocus = true;
		focusEnabled = true;
		canAct = true;
		slowed = false;
		minigameState = 4;
		setBlink(0);
		prevState = -1;
	}

	/**
	 * Made once and kept. When game flag 16 is on it uses sprite 39; otherwise it uses sprite 40
	 * and sets flag 16 on the effect.
	 */
	public final void ensureEffect()
	{
		if (effectEntity == null)
		{
			int effectSprite = 40;
			if (GameCanvas.hasFlag(16))
			{
				effectSprite = 39;
			}
			effectEntity = GameCanvas.spawnEffect(0, 0, effectSprite, 0);
			if (!GameCanvas.hasFlag(16))
			{
				effectEntity.setFlag(16);
			}
		}
	}

	/**
	 * Chapter 0 locks menu slots 1..3 by clearing bit 1. Any other chapter unlocks them, though
	 * setState(78) narrows this per chapter again. The effect entity is made here too, since the
	 * player leaves state 0 (whose update would make it) as soon as init has run.
	 */
	public final void init()
	{
		ensureEffect();
		resetState();
		progress = 0;
		// attrs[8] is the pool that focus drains and that update refills up to attrs[7]. attrs[3]
		// is the shield. attrs[13] is magic, which starts at MAGIC_COSTS[0].
		attrs[8] = 17000;
		attrs[3] = 0;
		attrs[12] = 0;
		attrs[26] = 0;
		attrs[13] = LookupTables.MAGIC_COSTS[0];
		attackMode = 3;
		menuChoice = -1;
		// state is written directly, so setState(2)'s entry work is skipped; play(157) below
		// starts the idle anim instead.
		state = 2;
		worldMode = 1;
		directionKeysEnabled = true;
		acceptInput = true;
		charge = 65;
		lastDir = -1;
		play(157, -1);
		if (GameCanvas.chapter == 0)
		{
			menuSlotFlags[1] &= ~1;
			menuSlotFlags[2] &= ~1;
			menuSlotFlags[3] &= ~1;
			return;
		}
		menuSlotFlags[1] |= 1;
		menuSlotFlags[2] |= 1;
		menuSlotFlags[3] |= 1;
	}

	/**
	 * Per-axis speed in fixed point; the first match wins. Swimming gives 768 (3 px), carrying or
	 * state 11 give 512, the cannon 1792, riding attrs[30], normal walking 1536 (6 px), and slowed
	 * or focused walking 1024 (4 px).
	 */
	private int speedX()
	{
		if (isSwimming())
		{
			return 768;
		}
		if (isCarrying())
		{
			return 512;
		}
		if (state == 11)
		{
			return 512;
		}
		if (isOnCannon())
		{
			return 1792;
		}
		if (isRiding())
		{
			return attrs[30];
		}
		if (!slowed && !focusActive)
		{
			return 1536;
		}
		return 1024;
	}

	/**
	 * Same table as speedX; handleMovement scales both by 707/1000 for diagonals.
	 */
	private int speedY()
	{
		if (isSwimming())
		{
			return 768;
		}
		if (isCarrying())
		{
			return 512;
		}
		if (state == 11)
		{
			return 512;
		}
		if (isOnCannon())
		{
			return 1792;
		}
		if (isRiding())
		{
			return attrs[30];
		}
		if (!slowed && !focusActive)
		{
			return 1536;
		}
		return 1024;
	}

	/**
	 * Velocity and acceleration are snapshotted before applyMotion, and the position after it.
	 * Climbing and wall snaps below edit these copies, and they are written back at the end.
	 */
	public final void move()
	{
		int newVelX = this.vx;
		int newVelY = this.vy;
		int newAccX = this.ax;
		int accY = this.ay;
		// tileCode is the tile under the player before this tick's motion; the state 13 snap below
		// reads its facing.
		int tileCode = updateTiles();
		applyMotion(newAccX, accY, newVelX, newVelY);
		int newX = x;
		int newY = y;
		updateScreenPos();
		anim.setPosition(screenX, screenY);
		refreshTiles();
		// Set when this tick attached the player to a climb tile, which also cancels any slide.
		int startedClimb = 0;
		// States 3 and 63 take the else branch, which attaches to a climbable tile. Of the other
		// states, only 13 does anything here.
		if (state != 3 && state != 63)
		{
			// State 13 moves along a wall. It stops against a blocked side. At a cell of type 1 or
			// 12 ahead, it either steps off the tile (anim 187, state 2) or holds at the edge
			// (state 14).
			if (state == 13)
			{
				int cellX = (newX >> 8) / 15;
				int cellY = (newY >> 8) / 15;
				int dirX = 0;
				int dirY = 0;
				if (newVelX > 0)
				{
					dirX = 1;
				}
				else if (newVelX < 0)
				{
					dirX = -1;
				}
				if (newVelY > 0)
				{
					dirY = 1;
				}
				else if (newVelY < 0)
				{
					dirY = -1;
				}
				// Tests the velocity applyMotion left in vx, vy; side 2 is the one checked for vx
				// > 0 and side 0 the one checked for vx < 0.
				if (vx > 0 && !isSideFree(2) || vx < 0 && !isSideFree(0))
				{
					newVelX = 0;
					newAccX = 0;
				}
				if (vy > 0 && isSolid(neighbors[3]) || vy < 0 && isSolid(neighbors[1]))
				{
					newVelY = 0;
					accY = 0;
				}
				if (GameCanvas.tileTypeAtCell(cellX + dirX, cellY + dirY) == 1 || GameCanvas.tileTypeAtCell(cellX + dirX, cellY + dirY) == 12)
				{
					// Snaps to the cell centre. For example, cell 4 gives (4 * 15 + 7) << 8 =
					// 17152, which is pixel 67.
					newX = cellX * 15 + 7 << 8;
					newY = cellY * 15 + 7 << 8;
					// On an east or west tile, an east tile moving left or a west tile moving
					// right steps off. Motion in y instead enters edge state 14, with moveTimer 1
					// and attrs[5] set to -1.
					if (!Entity.facesSouth(tileCode) && !Entity.facesNorth(tileCode))
					{
						if (Entity.facesEast(tileCode) || Entity.facesWest(tileCode))
						{
							if (newVelX < 0 && Entity.facesEast(tileCode))
							{
								newVelX = 0;
								newVelY = 0;
								newAccX = 0;
								accY = 0;
								play(187, 1);
								climbDir = 2;
								state = 2;
							}
							else if (newVelX > 0 && Entity.facesWest(tileCode))
							{
								newVelX = 0;
								newVelY = 0;
								newAccX = 0;
								accY = 0;
								play(187, 1);
								climbDir = 4;
								state = 2;
							}
							else if (newVelY != 0)
							{
								if (newVelY < 0)
								{
									climbDir = 1;
								}
								else if (newVelY > 0)
								{
									climbDir = 3;
								}
								newVelX = 0;
								newVelY = 0;
								newAccX = 0;
								accY = 0;
								state = 14;
								moveTimer = 1;
								attrs[5] = -1;
							}
						}
					}
					else if (newVelY < 0 && Entity.facesSouth(tileCode))
					{
						newVelX = 0;
						newVelY = 0;
						newAccX = 0;
						accY = 0;
						play(187, 1);
						climbDir = 1;
						state = 2;
					}
					else if (newVelY > 0 && Entity.facesNorth(tileCode))
					{
						newVelX = 0;
						newVelY = 0;
						newAccX = 0;
						accY = 0;
						play(187, 1);
						climbDir = 3;
						state = 2;
					}
					else if (newVelX != 0)
					{
						if (newVelX < 0)
						{
							climbDir = 2;
						}
						else if (newVelX > 0)
						{
							climbDir = 4;
						}
						newVelX = 0;
						newVelY = 0;
						newAccX = 0;
						accY = 0;
						state = 14;
						moveTimer = 1;
						attrs[5] = -1;
					}
				}
			}
		}
		else if (isOnClimbable())
		{
			// Walking onto a climbable tile attaches to it. East or west tiles snap only x when
			// facing 6 or 2. North or south tiles snap y, and x as well unless facing 0 or 4. Any
			// other tile snaps both. Motion then stops and state becomes 12.
			int cellX = (x >> 8) / 15;
			int cellY = (y >> 8) / 15;
			snap:
			{
				if (Entity.facesEast(neighbors[8]) || Entity.facesWest(neighbors[8]))
				{
					if (attrs[21] == 6)
					{
						newX = cellX * 15 + 7 << 8;
						break snap;
					}
					if (attrs[21] == 2)
					{
						newX = cellX * 15 + 7 << 8;
						break snap;
					}
				}
				if (Entity.facesSouth(neighbors[8]) || Entity.facesNorth(neighbors[8]))
				{
					if (attrs[21] != 0)
					{
						if (attrs[21] != 4)
						{
							newX = cellX * 15 + 7 << 8;
							newY = cellY * 15 + 7 << 8;
						}
						else
						{
							newY = cellY * 15 + 7 << 8;
						}
					}
					else
					{
						newY = cellY * 15 + 7 << 8;
					}
				}
				else
				{
					newX = cellX * 15 + 7 << 8;
					newY = cellY * 15 + 7 << 8;
				}
			}
			newVelX = 0;
			newAccX = 0;
			newVelY = 0;
			accY = 0;
			setState(12);
			climbDir = 0;
			startedClimb = 1;
		}
		// A slide only applies when no climb started this tick.
		if (startedClimb == 0)
		{
			if (slideDir == 1)
			{
				newVelX = 0;
				newVelY = -speedY();
			}
			else if (slideDir == 2)
			{
				newVelX = 0;
				newVelY = speedY();
			}
			else if (slideDir == 3)
			{
				newVelX = -speedX();
				newVelY = 0;
				if (isRiding())
				{
					newVelY = speedY();
				}
			}
			else if (slideDir == 4)
			{
				newVelX = speedX();
				newVelY = 0;
				if (isRiding())
				{
					newVelY = speedY();
				}
			}
			// The slide is this tick's step, in place of the blocked one applyMotion made.
			if (slideDir != 0)
			{
				newX = x - vx + newVelX;
				newY = y - vy + newVelY;
			}
		}
		vx = newVelX;
		ax = newAccX;
		vy = newVelY;
		ay = accY;
		x = newX;
		y = newY;
		// Marks use the final position, after any snaps and slides.
		spawnFootstep(newX, newY);
	}

	final void setAllowSlide(boolean allowSlide)
	{
		this.allowSlide = allowSlide;
	}

	/**
	 * Checks nine points of a box, its corners and edge midpoints, using centre (centerX, centerY)
	 * and bounds (left..right, top..bottom), all in pixels.
	 */
	private boolean isAreaFree(int centerX, int centerY, int left, int top, int right, int bottom)
	{
		if (!isSolid(GameCanvas.tileValueAt(left, top)) && !isSolid(GameCanvas.tileValueAt(right, bottom))
				&& !isSolid(GameCanvas.tileValueAt(left, bottom)) && !isSolid(GameCanvas.tileValueAt(right, top))
				&& !isSolid(GameCanvas.tileValueAt(centerX, top)) && !isSolid(GameCanvas.tileValueAt(centerX, bottom))
				&& !isSolid(GameCanvas.tileValueAt(left, centerY)) && !isSolid(GameCanvas.tileValueAt(right, centerY)))
		{
			return true;
		}
		return false;
	}

	private void resolveCollision()
	{
		// Clears the slide first, so only a block found this tick can set one.
		slideDir = 0;
		// bounds is the body box in fixed point; the probes below start from its leading edges.
		computeBounds(1);
		int px = this.x;
		int py = this.y;
		int left = bounds[0];
		int right = bounds[2];
		int top = bounds[1];
		int bottom = bounds[3];
		int centerX = px >> 8;
		int centerY = py >> 8;
		int probeLeft = left >> 8;
		int probeRight = right >> 8;
		int probeTop = top >> 8;
		int probeBottom = bottom >> 8;
		int hitX = 0;
		int hitY = 0;
		// A box with width probes from its leading edge plus velocity, and counts crossing
		// worldBounds as a hit. A zero-width box probes from its centre and ignores worldBounds.
		if (bounds[0] != bounds[2])
		{
			if (this.vx != 0)
			{
				if (this.vx > 0)
				{
					hitX = (px = bounds[2] + this.vx) >> 8 >= worldBounds[2] ? 1 : 0;
				}
				else
				{
					hitX = (px = bounds[0] + this.vx) >> 8 <= worldBounds[0] ? 1 : 0;
				}
			}
			if (this.vy != 0)
			{
				if (this.vy > 0)
				{
					hitY = (py = bounds[3] + this.vy) >> 8 >= worldBounds[3] ? 1 : 0;
				}
				else
				{
					hitY = (py = bounds[1] + this.vy) >> 8 <= worldBounds[1] ? 1 : 0;
				}
			}
		}
		else
		{
			px += this.vx;
			py += this.vy;
		}
		// A blocker rectangle that contains the shifted probe, at either end of the box's other
		// axis, blocks that axis.
		for (int i = 0; i < GameCanvas.blockerCount; i++)
		{
			int[] rect = GameCanvas.blockerRects[i];
			if (GameCanvas.containsPoint(px, bounds[1], rect) || GameCanvas.containsPoint(px, bounds[3], rect))
			{
				hitX = 1;
			}
			if (GameCanvas.containsPoint(bounds[0], py, rect) || GameCanvas.containsPoint(bounds[2], py, rect))
			{
				hitY = 1;
			}
		}
		// nextX and nextY are the probe in pixels. Each axis is blocked by a hit found so far or
		// by a solid tile at either end of the box edge.
		int nextX = px >> 8;
		int nextY = py >> 8;
		int topEdgeTile = GameCanvas.tileValueAt(nextX, bounds[1] >> 8);
		int blockedXTop = hitX == 0 && !isSolid(topEdgeTile) ? 0 : 1;
		int bottomEdgeTile = GameCanvas.tileValueAt(nextX, bounds[3] >> 8);
		int blockedX = blockedXTop == 0 && !isSolid(bottomEdgeTile) ? 0 : 1;
		int leftEdgeTile = GameCanvas.tileValueAt(bounds[0] >> 8, nextY);
		int blockedYLeft = hitY == 0 && !isSolid(leftEdgeTile) ? 0 : 1;
		int rightEdgeTile = GameCanvas.tileValueAt(bounds[2] >> 8, nextY);
		int blockedY = blockedYLeft == 0 && !isSolid(rightEdgeTile) ? 0 : 1;
		// blockedX means the horizontal move is blocked, and blockedY the vertical one.
		if (blockedX != 0 || blockedY != 0)
		{
			int velX = this.vx;
			int velY = this.vy;
			// A blocked horizontal move with no vertical motion looks above and below for an
			// opening to slide into. A blocked move that also has vertical motion just loses its x
			// velocity.
			if (blockedX != 0 && velX != 0)
			{
				if (velY == 0)
				{
					// Walking searches from the centre line. Swimming keeps the box's top and
					// bottom edges, so its search starts beyond them.
					if (!isSwimming())
					{
						probeBottom = centerY;
						probeTop = centerY;
					}
					int openAbove = 0;
					int openBelow = 0;
					int searchUp = 1;
					int searchDown = 1;
					// Step k looks 7k px up and down. It stops at the first side whose own column
					// is walled off (searchUp/searchDown cleared) or whose target column is open. Up wins a
					// tie.
					for (int i = 1; i < 10; i++)
					{
						int currentAbove = GameCanvas.tileValueAt(centerX, probeTop - i * 7);
						if (searchUp != 0 && isSolid(currentAbove))
						{
							searchUp = 0;
						}
						int nextAbove = GameCanvas.tileValueAt(nextX, probeTop - i * 7);
						if (searchUp != 0 && !isSolid(nextAbove))
						{
							openAbove = 1;
						}
						int currentBelow = GameCanvas.tileValueAt(centerX, probeBottom + i * 7);
						if (searchDown != 0 && isSolid(currentBelow))
						{
							searchDown = 0;
						}
						int nextBelow = GameCanvas.tileValueAt(nextX, probeBottom + i * 7);
						if (searchDown != 0 && openAbove == 0 && !isSolid(nextBelow))
						{
							openBelow = 1;
						}
						if (openAbove != 0 || openBelow != 0 || searchUp == 0 && searchDown == 0)
						{
							break;
						}
					}
					// Example: moving right into a wall whose next column is open 14 px above the
					// centre. Step 2 finds the opening, slideDir becomes 1, and move shifts the
					// player up by speedY this tick instead of right.
					if (openAbove != 0)
					{
						slideDir = 1;
					}
					else if (openBelow != 0)
					{
						slideDir = 2;
					}
					else
					{
						this.vx = 0;
					}
				}
				else
				{
					this.vx = 0;
				}
			}
			else if (blockedY != 0 && velY != 0)
			{
				// Mirror case for a blocked vertical move: the search goes left first, then right,
				// 7 px a step. Riding, carrying or swimming search from the box edges instead of
				// the centre column.
				if (velX == 0)
				{
					if (!isRiding() && !isCarrying() && !isSwimming())
					{
						probeRight = centerX;
						probeLeft = centerX;
					}
					int openLeft = 0;
					int openRight = 0;
					int searchLeft = 1;
					int searchRight = 1;
					for (int i = 1; i < 10; i++)
					{
						int currentLeft = GameCanvas.tileValueAt(probeLeft - i * 7, centerY);
						if (searchLeft != 0 && isSolid(currentLeft))
						{
							searchLeft = 0;
						}
						int nextLeft = GameCanvas.tileValueAt(probeLeft - i * 7, nextY);
						if (searchLeft != 0 && !isSolid(nextLeft))
						{
							openLeft = 1;
						}
						int currentRight = GameCanvas.tileValueAt(probeRight + i * 7, centerY);
						if (searchRight != 0 && isSolid(currentRight))
						{
							searchRight = 0;
						}
						int nextRight = GameCanvas.tileValueAt(probeRight + i * 7, nextY);
						if (searchRight != 0 && openLeft == 0 && !isSolid(nextRight))
						{
							openRight = 1;
						}
						if (openLeft != 0 || openRight != 0 || searchLeft == 0 && searchRight == 0)
						{
							break;
						}
					}
					if (openLeft != 0)
					{
						slideDir = 3;
					}
					else if (openRight != 0)
					{
						slideDir = 4;
					}
					else
					{
						this.vy = 0;
					}
				}
				else
				{
					this.vy = 0;
				}
			}
			// Blocked on both axes, the player stops outright.
			if (blockedX != 0 && blockedY != 0)
			{
				this.vx = 0;
				this.vy = 0;
				slideDir = 0;
			}
			if (!allowSlide)
			{
				if (blockedX != 0)
				{
					this.vx = 0;
				}
				if (blockedY != 0)
				{
					this.vy = 0;
				}
				slideDir = 0;
			}
		}
	}

	/**
	 * Side 1 also needs neighbours 4 and 5 free, and side 3 needs neighbours 6 and 7; any other
	 * side checks only its own neighbour.
	 */
	private boolean isSideFree(int side)
	{
		if (side == 1)
		{
			if (!isSolid(neighbors[1]) && !isSolid(neighbors[4]) && !isSolid(neighbors[5]))
			{
				return true;
			}
			return false;
		}
		if (side == 3)
		{
			if (!isSolid(neighbors[3]) && !isSolid(neighbors[6]) && !isSolid(neighbors[7]))
			{
				return true;
			}
			return false;
		}
		if (!isSolid(neighbors[side]))
		{
			return true;
		}
		return false;
	}

	/**
	 * Swimming turns the rule around: only tiles with the water bit 0x80, the bit scanWater adds,
	 * are open.
	 */
	private boolean isSolid(int tile)
	{
		if (isSwimming())
		{
			if ((tile & 0x80) == 0)
			{
				return true;
			}
			return false;
		}
		// A jump passes over every tile.
		if (isJumping())
		{
			return false;
		}
		int tileKind = tile & ~0x80;
		// With flag 0x200, which the ledge and climb-up states set, every kind is solid except 12,
		// 13 and 18..21.
		if ((flags & 0x200) != 0)
		{
			if (tileKind != 12 && tileKind != 13 && tileKind != 18 && tileKind != 19 && tileKind != 20 && tileKind != 21)
			{
				return true;
			}
			return false;
		}
		// Otherwise only kinds 0, 2, 3, 12, 14, 17 and 18..21 are solid, after the 0x80 bit is
		// masked off.
		if (tileKind != 0 && tileKind != 2 && tileKind != 3 && tileKind != 14 && tileKind != 12 && tileKind != 18 && tileKind != 19 && tileKind != 20 && tileKind != 21
				&& tileKind != 17)
		{
			return false;
		}
		return true;
	}

	/**
	 * Only acts while a key in mask 16350 is down; without one it stops the player and enters
	 * idleState.
	 */
	private void handleMovement(int idleState)
	{
		if (GameCanvas.isKeyDown(16350))
		{
			// Walking needs the current tile to be walkable, and swimming needs the water bit at
			// the player's pixel. Otherwise the keys do nothing this tick.
			boolean walkable;
			if (!isSwimming())
			{
				updateTiles();
				walkable = isWalkable(neighbors[8]);
			}
			else
			{
				walkable = (GameCanvas.tileFlagAt(x >> 8, y >> 8) & 0x80) != 0;
			}
			if (walkable)
			{
				vx = 0;
				vy = 0;
				int stepX = speedX();
				int stepY = speedY();
				// Diagonals are checked first, either by a diagonal mask (2, 128, 8, 512) or by a
				// pair of axis keys. Each axis then gets its speed times 707/1000, close to 1/√2,
				// so 1536 becomes 1085 per axis.
				if (!GameCanvas.isKeyDown(2) && (!GameCanvas.isKeyDown(1028) || !GameCanvas.isKeyDown(4112)))
				{
					if (!GameCanvas.isKeyDown(128) && (!GameCanvas.isKeyDown(2304) || !GameCanvas.isKeyDown(4112)))
					{
						if (!GameCanvas.isKeyDown(8) && (!GameCanvas.isKeyDown(1028) || !GameCanvas.isKeyDown(8256)))
						{
							if (!GameCanvas.isKeyDown(512) && (!GameCanvas.isKeyDown(2304) || !GameCanvas.isKeyDown(8256)))
							{
								// A single axis key, in this priority: 1028 up, 2304 down, 4112
								// left, 8256 right.
								if (GameCanvas.isKeyDown(1028))
								{
									vy = -stepY;
								}
								else if (GameCanvas.isKeyDown(2304))
								{
									vy = stepY;
								}
								else if (GameCanvas.isKeyDown(4112))
								{
									vx = -stepX;
								}
								else if (GameCanvas.isKeyDown(8256))
								{
									vx = stepX;
								}
							}
							else
							{
								vx = stepX * 707 / 1000;
								vy = stepY * 707 / 1000;
							}
						}
						else
						{
							vx = stepX * 707 / 1000;
							vy = -stepY * 707 / 1000;
						}
					}
					else
					{
						vx = -stepX * 707 / 1000;
						vy = stepY * 707 / 1000;
					}
				}
				else
				{
					vx = -stepX * 707 / 1000;
					vy = -stepY * 707 / 1000;
				}
				// Collision may zero an axis or pick a slide before the facing and animation are
				// chosen.
				resolveCollision();
				// Even when blocked outright, the player still turns toward the keys.
				if (vx == 0 && vy == 0)
				{
					faceInputDirection();
				}
				else
				{
					setDirection(Entity.directionOf(vx, vy));
				}
				if (isCarrying())
				{
					play(207, -1);
				}
				else if (!isSwimming())
				{
					if (state == 11)
					{
						play(197, -1);
					}
					else if (!slowed && !focusActive)
					{
						play(182, -1);
					}
					else
					{
						play(187, -1);
					}
				}
				// move then applies the resulting velocity and any slide.
				move();
				if (isSwimming())
				{
					playSwimAnim(146, -1);
					return;
				}
			}
		}
		else
		{
			vx = 0;
			vy = 0;
			setState(idleState);
		}
	}

	public final boolean isSwimming()
	{
		if (state != 6 && state != 7 && state != 8)
		{
			return false;
		}
		return true;
	}

	/**
	 * Sets the swim direction from movement that leads into open water, then plays animId for that
	 * facing.
	 */
	private void playSwimAnim(int animId, int i1)
	{
		scanWater();
		moveDirs = 0;
		if (vx > 0)
		{
			moveDirs |= 4;
		}
		else if (vx < 0)
		{
			moveDirs |= 0x40;
		}
		if (vy > 0)
		{
			moveDirs |= 0x10;
		}
		else if (vy < 0)
		{
			moveDirs |= 1;
		}
		int open;
		// An open direction on an axis counts for both directions of that axis.
		if (((open = this.openDirs) & 0x11) != 0)
		{
			open |= 0x11;
		}
		if ((open & 0x44) != 0)
		{
			open |= 0x44;
		}
		int swimDir = 0;
		if ((open & moveDirs) != 0)
		{
			// Takes the lowest bit that is both open and moved along. For example, moving up-right
			// (moveDirs 0x05) with every direction open picks 0, up.
			for (; (open & moveDirs & 1 << swimDir) == 0; swimDir++) {}
		}
		// Keeps the previous facing when the movement has no open match, unless no facing has been
		// set yet.
		if (lastDir == -1 || moveDirs != 0 && (open & moveDirs) != 0)
		{
			lastDir = swimDir;
		}
		setDirection(lastDir);
		play(animId, -1);
	}

	/**
	 * For each of the four directions, counts water cells starting at the player's own cell. Types
	 * 21..31, 13 and 12 get bit 0x80 added, and all three cells must carry that bit for the
	 * direction to be open.
	 */
	private void scanWater()
	{
		openDirs = 0;
		int cellX = (x >> 8) / 15;
		int cellY = (y >> 8) / 15;
		int dx = 0;
		int dy = 0;
		for (int dir = 0; dir <= 6; dir += 2)
		{
			if (dir == 0)
			{
				dx = 0;
				dy = -1;
			}
			else if (dir == 2)
			{
				dx = 1;
				dy = 0;
			}
			else if (dir == 4)
			{
				dx = 0;
				dy = 1;
			}
			else if (dir == 6)
			{
				dx = -1;
				dy = 0;
			}
			int waterTiles;
			for (waterTiles = 0; waterTiles < 3; waterTiles++)
			{
				int cell;
				if ((cell = GameCanvas.tileTypeAtCell(cellX + dx * waterTiles, cellY + dy * waterTiles)) >= 21 && cell <= 31 || cell == 13 || cell == 12)
				{
					cell |= 0x80;
				}
				if ((cell & 0x80) == 0)
				{
					break;
				}
			}
			if (waterTiles == 3)
			{
				openDirs |= 1 << dir;
			}
		}
	}

	private void takeStepOrRepeatLast()
	{
		// computeStep fills the inherited stepX, stepY for this tick.
		computeStep();
		if (!isSolid(GameCanvas.tileValueAt(x + stepX >> 8, y + stepY >> 8)))
		{
			x += stepX;
			y += stepY;
			return;
		}
		x += lastStepX;
		y += lastStepY;
	}

	private boolean isAltFire()
	{
		return altFire;
	}

	private void setAltFire(boolean altFire)
	{
		this.altFire = altFire;
	}

	private int altFireValue()
	{
		if (altFire)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * A type 19 entity counts only with attrs[0] equal to 13 and animation 2 playing, and only
	 * while the player stands still.
	 */
	final boolean isInteractable(Entity other)
	{
		if (other.type == 19 && other.anim != null && other.attrs[0] == 13 && other.animId() == 2 && vx == 0 && vy == 0)
		{
			return true;
		}
		return false;
	}

	private boolean isValidTarget(Entity candidate)
	{
		if (Entity.isIgnored(candidate, this))
		{
			return false;
		}
		int dist;
		// In cursor mode, distance is measured from the cursor point (camera plus 88, 110, shifted
		// into fixed point) instead of from the player.
		if (isCursorMode())
		{
			int centerX = GameCanvas.camLeft + 88 << 8;
			int centerY = GameCanvas.camTop + 110 << 8;
			dist = GameCanvas.approxDistanceFixed(candidate.x, candidate.y, centerX, centerY);
		}
		else
		{
			dist = GameCanvas.approxDistanceBetween(candidate, this);
		}
		// Eligible entities: an interactable, a hostile type 4, a living unshielded type 12, a
		// targetable type 27, or an attackable type 11, none of them dead.
		if ((isInteractable(candidate) || candidate.type == 4 && candidate.isHostile() || candidate.type == 12 && !Entity.isDead(candidate) && !candidate.isShielded()
				|| candidate.type == 27 && candidate.isTargetable() || candidate.type == 11 && candidate.isAttackable()) && !Entity.isDead(candidate))
		{
			// A candidate the player is not facing stays valid only within 30, or at any range
			// while riding. The final test is a clear line to it.
			if (!isFacingEntity(candidate))
			{
				if (dist > 30 && !isRiding())
				{
					return false;
				}
			}
			if (!isObstructed(this, candidate, 0))
			{
				return true;
			}
		}
		return false;
	}

	final boolean isFacingEntity(Entity other)
	{
		int angle = GameCanvas.angleOfVector(other.x - x, other.y - y);
		return Entity.withinArc(attrs[21], angle);
	}

	public final void faceEntity(Entity other)
	{
		if (other == null)
		{
			return;
		}
		int targetX = other.x;
		int targetY = other.y;
		setDirection(Entity.directionOf(targetX - x, targetY - y));
	}

	private int angleToEntity(Entity other)
	{
		return angleTo(other, 0, 0);
	}

	/**
	 * Cursor mode always targets. Otherwise targeting stops in the listed busy states, while
	 * casting, and while linked to a type 6 entity.
	 */
	private boolean canTarget()
	{
		if (isCursorMode())
		{
			return true;
		}
		if (state != 0 && state != 23 && state != 16 && state != 20 && state != 56 && state != 30 && state != 31
				&& state != 32 && state != 65 && state != 66 && state != 67 && state != 63 && state != 64
				&& state != 74 && !isBusyCasting())
		{
			if (linked != null && linked.type == 6)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Used when canTarget is false: the states listed here keep the target they started with, and
	 * all other states drop it.
	 */
	final boolean dropsTarget()
	{
		if (state != 30 && state != 31 && state != 32 && state != 20 && state != 65 && state != 66 && state != 70
				&& state != 71 && state != 72 && state != 67)
		{
			return true;
		}
		return false;
	}

	private void playAttackAnim(Entity opponent, int nextState)
	{
		int normalAnim = 277;
		int tallTargetAnim = 287;
		int tallPlayerAnim = 297;
		// State 77 (carrying) uses 212 in every case.
		if (nextState == 77)
		{
			normalAnim = 212;
			tallTargetAnim = 212;
			tallPlayerAnim = 212;
		}
		else if (nextState != 12 && (nextState != 4 || prevState != 12))
		{
			// Outside climbing, the alt shot uses 267 in every case; otherwise 277, 287 and 297
			// stay.
			if (altFire)
			{
				normalAnim = 267;
				tallTargetAnim = 267;
				tallPlayerAnim = 267;
			}
		}
		else
		{
			// Climbing, meaning nextState 12 or a chained shot that began on a climb, uses 247, or
			// 267 for the alt shot.
			if (altFire)
			{
				normalAnim = 267;
				tallTargetAnim = 267;
				tallPlayerAnim = 267;
			}
			else
			{
				normalAnim = 247;
				tallTargetAnim = 247;
				tallPlayerAnim = 247;
			}
		}
		// With an opponent on another level, a high player and a low target pick tallPlayerAnim
		// (297); the reverse picks tallTargetAnim (287).
		if (opponent != null)
		{
			if (isOnUpperLevel())
			{
				if (!opponent.isOnUpperLevel())
				{
					play(tallPlayerAnim, 1);
					return;
				}
			}
			else if (opponent.isOnUpperLevel())
			{
				play(tallTargetAnim, 1);
				return;
			}
		}
		play(normalAnim, 1);
	}

	private void attack(int nextState)
	{
		if (!acceptInput)
		{
			return;
		}
		// A chained attack (nextState 4) keeps the state saved by the first attack, so
		// restorePrevState returns to where the chain began.
		if (nextState != 4)
		{
			this.prevState = nextState;
		}
		// With no target, the shot goes where the player faces, at elevation 12800.
		if (target == null)
		{
			if (!canAct)
			{
				return;
			}
			state = 4;
			elevation = 12800;
			aimAngle = Entity.dirAngle(attrs[21]);
			playAttackAnim(null, nextState);
		}
		else
		{
			// Context actions come first, in this order: push (32), lift (29), jump onto (30),
			// then strike (31) for a close, reachable type 27. Each one returns without spending
			// magic.
			if (canPushTarget())
			{
				setState(32);
				return;
			}
			if (canLiftTarget())
			{
				setState(29);
				return;
			}
			if (canJumpOnTarget())
			{
				setState(30);
				return;
			}
			if (target != null && target.type == 27
					&& GameCanvas.approxDistanceBetween(target, this) <= 30 && isFacingEntity(target)
					&& Entity.canReach(this, target) && !isCarrying() && !target.isBusy())
			{
				setState(31);
				return;
			}
			if (!canAct)
			{
				return;
			}
			// The alt shot uses state 5 instead of 4. setState(5) has no entry work, so it only
			// stores the state.
			altFire = GameCanvas.controlScheme() == 2;
			elevation = 12800;
			state = 4;
			if (altFire)
			{
				setState(5);
			}
			int shotAngle = aimAngle;
			// Without auto-aim, the facing follows the sight entity instead of aimAngle.
			if (!GameCanvas.isAutoAim())
			{
				shotAngle = GameCanvas.angleOfVector(GameCanvas.sight.x - x, GameCanvas.sight.y - y);
			}
			setDirection(Entity.toDirection(shotAngle));
			playAttackAnim(target, nextState);
			// Allies in state 6 that have a target move to state 7 and face it.
			for (int i = 0; i < GameCanvas.allyCount; i++)
			{
				if (GameCanvas.allies[i].target != null && GameCanvas.allies[i].state == 6)
				{
					GameCanvas.allies[i].state = 7;
					int angle = GameCanvas.allies[i].angleTo(GameCanvas.allies[i].target, 0, 0);
					GameCanvas.allies[i].targetDirection = Entity.toDirection(angle);
				}
			}
		}
		attackAngle = aimAngle;
		// Both shot paths spend MAGIC_COSTS[3] from attrs[13]; running out sends update into state
		// 25.
		attrs[13] -= LookupTables.MAGIC_COSTS[3];
	}

	/**
	 * Each held mask nudges the cursor velocity on its axis by 1 per tick, up to ±7.
	 */
	private void steerCursor()
	{
		if (GameCanvas.isKeyDown(4242))
		{
			cursorVelX--;
			if (cursorVelX <= -7)
			{
				cursorVelX = -7;
			}
		}
		if (GameCanvas.isKeyDown(8776))
		{
			cursorVelX++;
			if (cursorVelX >= 7)
			{
				cursorVelX = 7;
			}
		}
		if (GameCanvas.isKeyDown(1038))
		{
			cursorVelY--;
			if (cursorVelY <= -7)
			{
				cursorVelY = -7;
			}
		}
		if (GameCanvas.isKeyDown(2944))
		{
			cursorVelY++;
			if (cursorVelY >= 7)
			{
				cursorVelY = 7;
			}
		}
	}

	final boolean isCursorMode()
	{
		if (state == 19)
		{
			return true;
		}
		return false;
	}

	final boolean isCursorIdle()
	{
		if (state == 19 && phase == 0)
		{
			return true;
		}
		return false;
	}

	private void cursorStrike()
	{
		// Phase 2 bounces the view for a few ticks, and updateCursor returns to phase 1 after it.
		phase = 2;
		GameCanvas.playSoundOnce(25);
		int lastZone = 4;
		// At a skip-allowed point the strike ends after the sound, with no hit test.
		if (GameCanvas.isSkipAllowed(cursorX << 8, cursorY << 8))
		{
			return;
		}
		for (int i = 0; i < GameCanvas.entityTotal; i++)
		{
			Entity other;
			// Skips type 10 entities with attrs[5] equal to 3 whose area contains the cursor.
			// Checks interactables and unfriendly type 27.
			if (((other = GameCanvas.allEntities[i]).type != 10 || other.attrs[5] != 3
					|| !GameCanvas.containsPoint(cursorX << 8, cursorY << 8, other.area))
					&& (isInteractable(other) || other.type == 27 && !Entity.isFriendly(other)))
			{
				int pixelX = cursorX;
				int pixelY = cursorY;
				int pointX = pixelX << 8;
				int pointY = pixelY << 8;
				other.computeBounds(0);
				other.computeBounds(1);
				int[] box = other.hitBox;
				// For non-interactables, the hit box bottom is stretched down to the body bottom
				// before zoning; this writes into other.hitBox.
				if (!isInteractable(other))
				{
					box[3] = other.bounds[3];
				}
				// The box is split top to bottom: the first 20% is zone 0, 20..60% is zone 1, and
				// the rest is zone 2. A box with top 0 and height 100 gives band ends 20 and 60.
				// An interactable hit inside counts as zone 1.
				int boxHeight = box[3] - box[1];
				int topBandEnd = box[1] + (boxHeight << 1) / 10;
				int middleBandEnd = box[1] + boxHeight * 6 / 10;
				int boxBottom = box[1] + boxHeight;
				int zone;
				if (GameCanvas.containsPoint(pointX, pointY, box))
				{
					if (isInteractable(other))
					{
						zone = 1;
					}
					else if (pointY < topBandEnd)
					{
						zone = 0;
					}
					else if (pointY >= topBandEnd && pointY <= middleBandEnd)
					{
						zone = 1;
					}
					else if (pointY > middleBandEnd && pointY <= boxBottom)
					{
						zone = 2;
					}
					else
					{
						zone = 4;
					}
				}
				else
				{
					zone = 4;
				}
				lastZone = zone;
				// Any zone but 4 kills with 1000000 damage. A miss widens that entity's area by
				// 7680 (30 px) on each side.
				if (zone != 4)
				{
					dealDamage(other, 1000000, 0, 0, 0, 2);
				}
				else
				{
					int[] area;
					(area = other.area)[0] = other.area[0] - 7680;
					area[1] = other.area[1] - 7680;
					area[2] = other.area[2] + 7680;
					area[3] = other.area[3] + 7680;
				}
			}
		}
		// lastZone holds the result for the last entity checked, so the impact effect spawns when
		// that one missed or when no entity was checked.
		if (lastZone == 4)
		{
			Entity impact;
			(impact = GameCanvas.spawnEffect(cursorX << 8, cursorY << 8, 7, 15)).activate();
		}
		// Seeds phase 2's bounce: -3 for the first three ticks, then +3.
		wobbleY = -3;
		wobbleTimer = 0;
	}

	private void updateCursor()
	{
		// Phase 0 steers freely with a small wobble, phase 1 drifts with a larger wobble, phase 2
		// is the strike bounce, and phase 3 homes the camera onto the target.
		switch (phase)
		{
		case 0:
		{
			GameCanvas.setFlag(4);
			// Key mask 1 or camera mode 7 hands control over to phase 1.
			if (!GameCanvas.isKeyHeld(1) && GameCanvas.getMode() != 7)
			{
				if (GameCanvas.isKeyDown(16350))
				{
					wobbleTimer = 0;
					wobbleX = 0;
					wobbleY = 0;
					steerCursor();
				}
				else
				{
					// Without input, the wobble flips sign each time wobbleTimer wraps, and the
					// velocity halves each tick. In this phase the wobble is added only every
					// fourth tick.
					if (wobbleTimer == 0)
					{
						wobbleY = wobbleY <= 0 ? 1 : -1;
						wobbleX = wobbleX <= 0 ? 1 : -1;
						wobbleX *= GameCanvas.randomBetween(1, 3);
					}
					wobbleTimer++;
					cursorVelX /= 2;
					cursorVelY /= 2;
				}
				GameCanvas.cameraGoalX += cursorVelX;
				GameCanvas.cameraGoalY += cursorVelY;
				if (GameCanvas.tickCount % 4 == 0)
				{
					GameCanvas.cameraGoalX += wobbleX;
					GameCanvas.cameraGoalY += wobbleY;
					if (wobbleTimer > 5)
					{
						wobbleTimer = 0;
					}
				}
				cursorX = GameCanvas.cameraGoalX + 88;
				cursorY = GameCanvas.cameraGoalY + 110;
				if (GameCanvas.isKeyDown(16416))
				{
					cursorStrike();
				}
				return;
			}
			phase = 1;
			GameCanvas.playSoundOnce(35);
			break;
		}
		case 1:
		{
			GameCanvas.clearFlag(4);
			if (GameCanvas.isKeyDown(16350))
			{
				wobbleTimer = 0;
				wobbleX = 0;
				wobbleY = 0;
				steerCursor();
				// Steering in phase 1 also stores the camera goal in savedX, savedY.
				GameCanvas.savedX = GameCanvas.cameraGoalX;
				GameCanvas.savedY = GameCanvas.cameraGoalY;
			}
			else
			{
				if (wobbleTimer == 0)
				{
					wobbleY = wobbleY <= 0 ? 1 : -1;
					wobbleX = wobbleX <= 0 ? 1 : -1;
					wobbleX *= GameCanvas.randomBetween(3, 5);
					wobbleY *= GameCanvas.randomBetween(3, 3);
				}
				wobbleTimer++;
				cursorVelX /= 2;
				cursorVelY /= 2;
			}
			GameCanvas.cameraGoalX += cursorVelX;
			GameCanvas.cameraGoalY += cursorVelY;
			GameCanvas.cameraGoalX += wobbleX;
			GameCanvas.cameraGoalY += wobbleY;
			if (wobbleTimer > 5)
			{
				wobbleTimer = 0;
				wobbleY = GameCanvas.randomBoolean() ? 1 : -1;
				wobbleX = GameCanvas.randomBoolean() ? 1 : -1;
			}
			cursorX = GameCanvas.cameraGoalX + 88;
			cursorY = GameCanvas.cameraGoalY + 110;
			if (GameCanvas.isKeyHeld(1))
			{
				phase = 3;
				GameCanvas.playSoundOnce(35);
			}
			if (GameCanvas.isKeyDown(16416))
			{
				cursorStrike();
			}
			break;
		}
		case 2:
		{
			GameCanvas.setFlag(4);
			wobbleTimer++;
			// The bounce moves camTop by -3 on ticks 1..3 and by +3 on ticks 4..6, then returns to
			// phase 1.
			if (wobbleTimer > 3)
			{
				wobbleY = 3;
			}
			if (wobbleTimer > 6)
			{
				phase = 1;
				break;
			}
			GameCanvas.camTop += wobbleY;
			return;
		}
		case 3:
		{
			GameCanvas.setFlag(4);
			int pointX = GameCanvas.camLeft + 88 << 8;
			int pointY = GameCanvas.camTop + 110 << 8;
			// Homes at 3 px per tick per axis toward a point 30 px above the target, stopping an
			// axis once within 3 px of it. Within 11 of the point, or with no target, control goes
			// back to phase 0.
			int moveX = 3;
			int moveY = 3;
			if (target != null)
			{
				int targetX = target.x;
				int targetY = target.y - 7680;
				int dist = GameCanvas.approxDistanceFixed(pointX, pointY, targetX, targetY);
				int dx = pointX - targetX >> 8;
				int dy = pointY - targetY >> 8;
				if (GameCanvas.absoluteValue(dx) <= 3)
				{
					moveX = 0;
				}
				else if (dx > 0)
				{
					moveX = -3;
				}
				if (GameCanvas.absoluteValue(dy) <= 3)
				{
					moveY = 0;
				}
				else if (dy > 0)
				{
					moveY = -3;
				}
				if (dist <= 11)
				{
					phase = 0;
					break;
				}
				GameCanvas.cameraGoalX += moveX;
				GameCanvas.cameraGoalY += moveY;
				cursorX = GameCanvas.cameraGoalX + 88;
				cursorY = GameCanvas.cameraGoalY + 110;
				return;
			}
			phase = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fires projectile 24 on each tick the fire point is set: at the target, or with no target
	 * toward a point ahead along the facing. When the animation ends, the player returns to climb
	 * or ground idle.
	 */
	private void updateThrow()
	{
		if (anim.isFinished())
		{
			if (isOnClimbable())
			{
				setState(12);
				return;
			}
			setState(2);
			return;
		}
		computeBounds(2);
		if (!GameCanvas.isRectEmpty(firePoint))
		{
			GameCanvas.playSoundOnce(42);
			if (target != null)
			{
				fireAt(24, target.x, target.y);
				return;
			}
			int angle = Entity.dirAngle(attrs[21]);
			int dx = 90 * GameCanvas.cosineOf(angle);
			int dy = 90 * GameCanvas.sineOf(angle);
			fireAt(24, x + dx, y + dy);
		}
	}

	/**
	 * Stores nextState for restorePrevState. In attack mode 3 it then uses an item from attrs[14];
	 * with none left, prevState is cleared and nothing starts.
	 */
	private void useItem(int nextState)
	{
		if (!acceptInput)
		{
			return;
		}
		vx = 0;
		vy = 0;
		this.prevState = nextState;
		if (attackMode == 3)
		{
			if (attrs[14] <= 0)
			{
				this.prevState = -1;
				return;
			}
			setState(44);
		}
	}

	/**
	 * Waits for the animation to finish, then starts state 55.
	 */
	private void waitThenLedge()
	{
		if (anim.isFinished())
		{
			setState(55);
		}
	}

	/**
	 * After the animation, shifts 9472 (37 px) toward the side chosen by isFlippedX and starts the
	 * walk-off state 21.
	 */
	private void finishLedge()
	{
		if (anim.isFinished())
		{
			if (isFlippedX())
			{
				x -= 9472;
			}
			else
			{
				x += 9472;
			}
			play(3, 1);
			state = 21;
		}
	}

	private void computeArc()
	{
		// One of wallDx, wallDy becomes ±1 from the climb tile's facing: south +y, north -y, east
		// +x, west -x.
		int wallDx = 0;
		int wallDy = 0;
		if (Entity.facesSouth(neighbors[8]))
		{
			wallDy = 1;
		}
		else if (Entity.facesNorth(neighbors[8]))
		{
			wallDy = -1;
		}
		else if (Entity.facesEast(neighbors[8]))
		{
			wallDx = 1;
		}
		else if (Entity.facesWest(neighbors[8]))
		{
			wallDx = -1;
		}
		int pixelX = x >> 8;
		int pixelY = y >> 8;
		int cellX = pixelX / 15;
		int cellY = pixelY / 15;
		int lastCell;
		int firstCell;
		// firstCell..lastCell is the stretch of cells along the wall; it starts as the player's
		// own cell.
		if (wallDx != 0)
		{
			lastCell = cellY;
			firstCell = cellY;
		}
		else
		{
			lastCell = cellX;
			firstCell = cellX;
		}
		int firstSideBlocked = 0;
		int lastSideBlocked = 0;
		// Widens the stretch by up to two cells each way while the cells just past the wall are
		// passable or tile 2. The first closed cell stops that side.
		for (int i = 1; i < 3; i++)
		{
			int lastProbeX;
			int firstProbeX;
			int firstProbeY;
			int lastProbeY;
			if (wallDx != 0)
			{
				firstProbeX = lastProbeX = cellX + wallDx;
				firstProbeY = cellY - i;
				lastProbeY = cellY + i;
			}
			else
			{
				firstProbeX = cellX - i;
				lastProbeX = cellX + i;
				firstProbeY = lastProbeY = cellY + wallDy;
			}
			int tile = GameCanvas.tileTypeAtCell(firstProbeX, firstProbeY);
			if (firstSideBlocked == 0 && (Entity.isPassable(tile) || tile == 2))
			{
				firstCell--;
			}
			else
			{
				firstSideBlocked = 1;
			}
			int lastSideTile = GameCanvas.tileTypeAtCell(lastProbeX, lastProbeY);
			if (lastSideBlocked == 0 && Entity.isPassable(lastSideTile) || lastSideTile == 2)
			{
				lastCell++;
			}
			else
			{
				lastSideBlocked = 1;
			}
		}
		// The wall line is the edge of the player's own cell on the facing side. Facing east from
		// cell 4 gives x 75 px; facing west gives 60 px.
		int edgeOffset = 0;
		if (!Entity.facesSouth(neighbors[8]) && !Entity.facesNorth(neighbors[8]))
		{
			if (Entity.facesEast(neighbors[8]) || Entity.facesWest(neighbors[8]))
			{
				if (Entity.facesEast(neighbors[8]))
				{
					edgeOffset = -1;
				}
				edgeOffset++;
				int wallX = (cellX + wallDx) * 15 + edgeOffset * 15;
				int windowTop = firstCell * 15;
				int windowBottom = lastCell * 15 + 15;
				if (Entity.facesEast(neighbors[8]))
				{
					arcStart = GameCanvas.angleOfVector(wallX - pixelX, windowTop - pixelY);
					arcEnd = GameCanvas.angleOfVector(wallX - pixelX, windowBottom - pixelY);
					return;
				}
				arcStart = GameCanvas.angleOfVector(wallX - pixelX, windowBottom - pixelY);
				arcEnd = GameCanvas.angleOfVector(wallX - pixelX, windowTop - pixelY);
			}
			return;
		}
		// North and south walls get the same build along x, with the wall line at the top or
		// bottom edge of the player's cell.
		if (Entity.facesSouth(neighbors[8]))
		{
			edgeOffset = -1;
		}
		edgeOffset++;
		int windowLeft = firstCell * 15;
		int windowRight = lastCell * 15 + 15;
		int wallY = (cellY + wallDy) * 15 + edgeOffset * 15;
		if (Entity.facesSouth(neighbors[8]))
		{
			arcStart = GameCanvas.angleOfVector(windowRight - pixelX, wallY - pixelY);
			arcEnd = GameCanvas.angleOfVector(windowLeft - pixelX, wallY - pixelY);
			return;
		}
		arcStart = GameCanvas.angleOfVector(windowLeft - pixelX, wallY - pixelY);
		arcEnd = GameCanvas.angleOfVector(windowRight - pixelX, wallY - pixelY);
	}

	/**
	 * isKeyHeld on mask 16350 ends the stun at once, back in state 2 with focus allowed.
	 */
	private void updateStunned()
	{
		if (GameCanvas.isKeyHeld(16350))
		{
			stop();
			state = 2;
			focusEnabled = true;
		}
	}

	/**
	 * States 12..14 always count. The menu, map, seal, target and a few climb states count only
	 * while on a climbable tile.
	 */
	public final boolean isClimbing()
	{
		if (state != 68 && state != 78 && state != 73 && state != 74 && state != 24 && state != 72 && state != 70
				&& state != 71 && state != 22 || !isOnClimbable())
		{
			if (state != 12 && state != 13 && state != 14)
			{
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * A vault needs the next tile in that direction passable and the one after it walkable. dir
	 * 1..4 are N, W, S, E. startVault true also starts the vault animation.
	 */
	private boolean canVault(int dir, boolean startVault)
	{
		int cellX = (x >> 8) / 15;
		int cellY = (y >> 8) / 15;
		// GameCanvas.tileIndices serves as scratch space for the cell offset.
		int[] offset = GameCanvas.tileIndices;
		switch (dir)
		{
		case 1:
			offset[0] = 0;
			offset[1] = -1;
			break;
		case 2:
			offset[0] = -1;
			offset[1] = 0;
			break;
		case 3:
			offset[0] = 0;
			offset[1] = 1;
			break;
		case 4:
			offset[0] = 1;
			offset[1] = 0;
			break;
		default:
			break;
		}
		int dx = GameCanvas.tileIndices[0];
		int dy = GameCanvas.tileIndices[1];
		int tile;
		// Example: dir 4 at cell (3, 5) needs cell (4, 5) to be passable and cell (5, 5) to be
		// walkable.
		if (Entity.isPassable(tile = GameCanvas.tileTypeAtCell(cellX + dx, cellY + dy))
				&& isWalkable(GameCanvas.tileTypeAtCell(cellX + (dx << 1), cellY + (dy << 1))))
		{
			if (startVault)
			{
				play(125, 1);
				// Stores the vault direction in climbDir for the climb-off and vault states.
				this.climbDir = dir;
			}
			return true;
		}
		return false;
	}

	final boolean tryVault(boolean startVault)
	{
		// Only one direction is tried, chosen by the first key mask that is down: 8256 east, 1028
		// north, 4112 west, 2304 south. The adjacent neighbour must be passable or tile 14 before
		// canVault looks two cells out.
		refreshTiles();
		if (GameCanvas.isKeyDown(8256))
		{
			if ((Entity.isPassable(neighbors[11]) || neighbors[11] == 14) && canVault(4, startVault))
			{
				if (startVault)
				{
					setDirection(2);
				}
				return true;
			}
		}
		else if (GameCanvas.isKeyDown(1028))
		{
			if ((Entity.isPassable(neighbors[9]) || neighbors[9] == 14) && canVault(1, startVault))
			{
				if (startVault)
				{
					setDirection(0);
				}
				return true;
			}
		}
		else if (GameCanvas.isKeyDown(4112))
		{
			if ((Entity.isPassable(neighbors[10]) || neighbors[10] == 14) && canVault(2, startVault))
			{
				if (startVault)
				{
					setDirection(6);
				}
				return true;
			}
		}
		else if (GameCanvas.isKeyDown(2304) && (Entity.isPassable(neighbors[12]) || neighbors[12] == 14) && canVault(3, startVault))
		{
			if (startVault)
			{
				setDirection(4);
			}
			return true;
		}
		return false;
	}

	public final void raiseLayer()
	{
		setLayer(layer() + 1);
	}

	public final void lowerLayer()
	{
		setLayer(layer() - 1);
	}

	/**
	 * Layer 70 on the upper level, 20 below it.
	 */
	public final void resetLayer()
	{
		if (isOnUpperLevel())
		{
			setLayer(70);
			return;
		}
		setLayer(20);
	}

	private void faceTile(int tile)
	{
		if (Entity.facesSouth(tile))
		{
			setDirection(4);
			return;
		}
		if (Entity.facesNorth(tile))
		{
			setDirection(0);
			return;
		}
		if (Entity.facesEast(tile))
		{
			setDirection(2);
			return;
		}
		if (Entity.facesWest(tile))
		{
			setDirection(6);
		}
	}

	/**
	 * attrs[23] counts down by one per tick in update. Odd values show the blink, so a count of 3
	 * blinks on ticks 3 and 1.
	 */
	public final boolean isBlinking()
	{
		if (attrs[23] % 2 == 1)
		{
			return true;
		}
		return false;
	}

	public final void setBlink(int ticks)
	{
		attrs[23] = ticks;
	}

	public final boolean isFlickering()
	{
		if (attrs[24] % 2 == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Always sets attrs[24] to 16, whatever i is.
	 */
	public final void setFlicker(int i)
	{
		attrs[24] = 16;
	}

	/**
	 * kind is the hit kind. Kind 3 ignores the damage cooldown, and kind 5 kills at once. Health
	 * (attrs[2]) drops only when the shield (attrs[3]) was already empty at the start of the hit,
	 * so a hit that breaks the shield does no health damage.
	 */
	final void takeDamage(Entity attacker, int amount, int kind)
	{
		if (cooldownTicks > 0 && kind != 3)
		{
			return;
		}
		// Invulnerable states and jumping take no damage and do not reset regeneration.
		if (!isVulnerable())
		{
			return;
		}
		regenTimer = 0;
		// Health only drops while the shield is empty. God mode protects health but not the
		// shield.
		if (!GameCanvas.godMode && attrs[3] <= 0)
		{
			attrs[2] -= amount;
		}
		if (attrs[3] > 0)
		{
			attrs[3] -= amount;
			flash();
			if (shieldFlash <= 80)
			{
				shieldFlash = 100;
			}
		}
		// Any hit cancels focus and zeroes the captor's attrs[10].
		focusActive = false;
		focus = 0;
		if (captor != null)
		{
			captor.attrs[10] = 0;
		}
		if (kind == 14)
		{
			GameCanvas.playSoundOnce(26);
		}
		else if (!isOnCannon())
		{
			GameCanvas.playSoundOnce(27);
		}
		if (kind == 5)
		{
			attrs[2] = 0;
			attrs[8] = 0;
		}
		// Death picks the death state for the cannon (46), the mount (52) or on foot (26), then
		// ends the method, so no stagger or cooldown follows.
		if (attrs[2] <= 0)
		{
			attrs[2] = 0;
			if (isOnCannon())
			{
				setState(46);
			}
			else if (isRiding())
			{
				setState(52);
			}
			else
			{
				setState(26);
			}
			GameCanvas.onPlayerDeath();
			return;
		}
		if (amount > 1)
		{
			setBlink(3);
		}
		// Stagger only happens with the shield down, outside the listed states and not while
		// riding. A kind 3 hit can also interrupt walking (state 3).
		if (state == 3 && kind == 3
				|| state != 16 && state != 22 && state != 23 && state != 25 && state != 3
				&& state != 4 && state != 12 && state != 5 && state != 24 && state != 31
				&& state != 32 && state != 13 && state != 75 && state != 76 && state != 77
				&& state != 45 && state != 67 && state != 48 && state != 49 && state != 6
				&& state != 7 && state != 78 && state != 68 && state != 17 && state != 27
				&& state != 8 && !isRiding() && attrs[3] <= 0)
		{
			switch (kind)
			{
			// Kinds 0, 2, 7, 8 and 9 stagger (state 17) only when no cooldown is running.
			case 0:
			case 2:
			case 7:
			case 8:
			case 9:
				if (cooldownTicks == 0)
				{
					setState(17);
				}
				break;
			case 3:
			{
				// Kind 3 knocks the player back away from the attacker at 3072 (12 px) per tick,
				// along one axis only for a vertical or horizontal attacker. The player turns back
				// toward the attacker with (dir + 4) % 8.
				int dx = x - attacker.x;
				int dy = y - attacker.y;
				if (attacker.isVertical())
				{
					dx = 0;
				}
				else if (attacker.isHorizontal())
				{
					dy = 0;
				}
				int angle = GameCanvas.angleOfVector(dx, dy);
				vx = GameCanvas.fromFixed(3072 * GameCanvas.cosineOf(angle));
				vy = GameCanvas.fromFixed(3072 * GameCanvas.sineOf(angle));
				setDirection((Entity.directionOf(vx, vy) + 4) % 8);
				setState(18);
				break;
			}
			default:
				break;
			}
		}
		// Cooldown after a hit: kind 1 gives 8 ticks; otherwise difficulty 0 gives 4, difficulty 1
		// gives 2, and higher difficulties give none.
		if (!isOnCannon())
		{
			if (kind == 1)
			{
				startCooldown(8);
				return;
			}
			if (GameCanvas.difficulty == 0)
			{
				startCooldown(4);
				return;
			}
			if (GameCanvas.difficulty == 1)
			{
				startCooldown(2);
				return;
			}
			startCooldown(0);
		}
	}

	/**
	 * False in knockdown, death, vault, climb-up, warp, cursor and other scripted states, and
	 * while jumping. update only checks enemy shots while this is true.
	 */
	private boolean isVulnerable()
	{
		if (state != 18 && state != 26 && state != 46 && state != 47 && state != 52 && state != 29 && state != 44
				&& state != 20 && state != 15 && state != 16 && state != 22 && state != 23 && state != 33
				&& state != 34 && state != 35 && state != 42 && state != 43 && state != 63 && state != 64
				&& state != 19 && state != 66 && state != 65 && state != 60 && !isJumping())
		{
			return true;
		}
		return false;
	}

	/**
	 * Both ends are exclusive. When start is above end, start, end and angle are all shifted by
	 * angle180 modulo angle360 before the plain range test.
	 */
	private static boolean isAngleBetween(int angle, int start, int end)
	{
		if (start > end)
		{
			start = (start + AngleTable.angle180) % AngleTable.angle360;
			end = (end + AngleTable.angle180) % AngleTable.angle360;
			angle = (angle + AngleTable.angle180) % AngleTable.angle360;
		}
		if (angle > start && angle < end)
		{
			return true;
		}
		return false;
	}

	/**
	 * Applies the isAngleBetween test to the climb arc from computeArc, using the direction to
	 * other.
	 */
	public final boolean isInArc(Entity other)
	{
		int angle = GameCanvas.angleOfVector(other.x - x, other.y - y);
		int start = arcStart;
		int end = arcEnd;
		if (start > end)
		{
			start = (start + AngleTable.angle180) % AngleTable.angle360;
			end = (end + AngleTable.angle180) % AngleTable.angle360;
			angle = (angle + AngleTable.angle180) % AngleTable.angle360;
		}
		if (angle > start && angle < end)
		{
			return true;
		}
		return false;
	}

	private void updateRecover()
	{
		// Once the stagger animation ends, the player either re-attaches to a climbable tile using
		// the same snap rule as move, or returns to ground idle. Until then it keeps moving with
		// its knockback velocity.
		if (anim.isFinished())
		{
			vx = 0;
			vy = 0;
			updateTiles();
			if (isOnClimbable())
			{
				int cellX = (x >> 8) / 15;
				int cellY = (y >> 8) / 15;
				if (Entity.facesEast(neighbors[8]) || Entity.facesWest(neighbors[8]))
				{
					if (attrs[21] == 6)
					{
						x = cellX * 15 + 7 << 8;
						climbDir = 0;
						setState(12);
						return;
					}
					if (attrs[21] == 2)
					{
						x = cellX * 15 + 7 << 8;
						climbDir = 0;
						setState(12);
						return;
					}
				}
				if (Entity.facesSouth(neighbors[8]) || Entity.facesNorth(neighbors[8]))
				{
					if (attrs[21] != 0)
					{
						if (attrs[21] != 4)
						{
							x = cellX * 15 + 7 << 8;
							y = cellY * 15 + 7 << 8;
						}
						else
						{
							y = cellY * 15 + 7 << 8;
						}
					}
					else
					{
						y = cellY * 15 + 7 << 8;
					}
				}
				else
				{
					x = cellX * 15 + 7 << 8;
					y = cellY * 15 + 7 << 8;
				}
				climbDir = 0;
				setState(12);
				return;
			}
			setState(2);
			return;
		}
		move();
	}

	/**
	 * Moves 1920 (7.5 px) per tick in the facing direction while the push plays, then starts the
	 * slide state 61.
	 */
	private void updatePush()
	{
		int dir;
		if ((dir = attrs[21]) == 0)
		{
			y -= 1920;
		}
		else if (dir == 2)
		{
			x += 1920;
		}
		else if (dir == 4)
		{
			y += 1920;
		}
		else if (dir == 6)
		{
			x -= 1920;
		}
		if (anim.isFinished())
		{
			setState(61);
		}
	}

	/**
	 * Landing on walkable ground plays the walk-off (state 21); anywhere else the player falls
	 * (state 41).
	 */
	private void updateDrop()
	{
		if (anim.isFinished())
		{
			updateTiles();
			if (isWalkable(neighbors[8]))
			{
				vx = 0;
				vy = 0;
				play(3, 1);
				state = 21;
				return;
			}
			state = 41;
			play(3, -1);
		}
	}

	/**
	 * Applies gravity 512 each tick until the tile below is walkable, then lands (state 37) with a
	 * sound and camera mode 1.
	 */
	private void updateFall()
	{
		ay = 512;
		updateTiles();
		if (isWalkable(neighbors[8]))
		{
			vx = 0;
			vy = 0;
			ax = 0;
			ay = 0;
			GameCanvas.playSoundOnce(20);
			state = 37;
			play(3, 1);
			GameCanvas.enterCameraMode(1);
		}
	}

	/**
	 * Slides 768 (3 px) per tick along the facing, through the normal collision and move path,
	 * until anim 107 ends.
	 */
	private void updateSlide()
	{
		if (isPlaying(107))
		{
			if (anim.isFinished())
			{
				setState(2);
				return;
			}
			int dir;
			if ((dir = attrs[21]) == 0)
			{
				vy = -768;
			}
			else if (dir == 4)
			{
				vy = 768;
			}
			else if (dir == 6)
			{
				vx = -768;
			}
			else if (dir == 2)
			{
				vx = 768;
			}
			resolveCollision();
			move();
		}
	}

	private void updateLand()
	{
		if (anim.isFinished())
		{
			updateTiles();
			if (isOnClimbable())
			{
				setState(12);
				return;
			}
			GameCanvas.playSoundOnce(44);
			setState(2);
		}
	}

	/**
	 * When the animation ends, lifts the player by 11520, 15360 or 19200 (45, 60 or 75 px) for
	 * states 33, 34 and 35.
	 */
	private void updateClimbUp()
	{
		if (anim.isFinished())
		{
			if (state == 33)
			{
				y -= 11520;
			}
			else if (state == 34)
			{
				y -= 15360;
			}
			else if (state == 35)
			{
				y -= 19200;
			}
			setState(2);
		}
	}

	/**
	 * When the hang animation finishes, moves to state 39, which startDrop turns into the ledge
	 * landing (40) on the next tick.
	 */
	private void updateHang()
	{
		if (anim.isFinished())
		{
			state = 39;
			play(3, -1);
		}
	}

	private void startDrop()
	{
		state = 40;
		play(98, 1);
	}

	/**
	 * Flag 512 makes isSolid treat most tiles as solid. The player moves 4096 (16 px) toward the
	 * side chosen by isFlippedX. If that cell is not walkable, the player snaps to the centre of
	 * the cell below, or failing that the one above, whichever is walkable first.
	 */
	private void updateLedgeLand()
	{
		if (anim.isFinished())
		{
			setFlag(512);
			if (isFlippedX())
			{
				x -= 4096;
			}
			else
			{
				x += 4096;
			}
			int cellX = (x >> 8) / 15;
			int cellY = (y >> 8) / 15;
			if (!isWalkable(GameCanvas.tileTypeAtCell(cellX, cellY)))
			{
				if (isWalkable(GameCanvas.tileTypeAtCell(cellX, cellY + 1)))
				{
					y = (cellY + 1) * 15 + 7 << 8;
				}
				else if (isWalkable(GameCanvas.tileTypeAtCell(cellX, cellY - 1)))
				{
					y = (cellY - 1) * 15 + 7 << 8;
				}
			}
			setState(2);
		}
	}

	/**
	 * State 43 drops 19712 (77 px), a drop facing down 15872 (62 px), and any other 8192 (32 px).
	 */
	private int dropDistance()
	{
		if (state == 43)
		{
			return 19712;
		}
		if (attrs[21] == 4)
		{
			return 15872;
		}
		return 8192;
	}

	/**
	 * At frame 4 the player moves to the lower layer. At the end it lands one drop distance down,
	 * shifted 256 when facing down, 9216 when facing right or -9472 when facing left.
	 */
	private void updateJumpDown()
	{
		if (animFrame() == 4)
		{
			setLayer(20);
			clearFlag(512);
			GameCanvas.playSoundOnce(20);
		}
		if (anim.isFinished())
		{
			int startX = this.x;
			int dx;
			if (attrs[21] == 4)
			{
				dx = 256;
			}
			else
			{
				if (attrs[21] == 2)
				{
					dx = 9216;
				}
				else
				{
					dx = attrs[21] == 6 ? -9472 : 0;
				}
			}
			this.x = startX + dx;
			y += dropDistance();
			setState(2);
			return;
		}
		// Until the jump ends, sortY holds the landing y, so the player sorts as if it were
		// already there.
		sortY = y + dropDistance();
	}

	final boolean isRiding()
	{
		if (rideTarget != null && rideTarget.type == 26)
		{
			return true;
		}
		return false;
	}

	/**
	 * Rides along with the mount's position and velocity until the animation ends, then the
	 * game-over screen shows.
	 */
	private void followMount()
	{
		vx = rideTarget.vx;
		vy = rideTarget.vy;
		x = rideTarget.x;
		y = rideTarget.y;
		if (anim.isFinished())
		{
			stop();
			GameCanvas.showGameOver();
		}
	}

	/**
	 * Halves the velocity each tick and carries the mount along; the mount is visible only while
	 * over water.
	 */
	private void updateMountStop()
	{
		vx /= 2;
		vy /= 2;
		rideTarget.x = x + vx;
		rideTarget.y = y + vy;
		refreshTiles();
		if (isOnWater())
		{
			rideTarget.setVisible(true);
		}
		else
		{
			rideTarget.setVisible(false);
		}
		if (anim.isFinished())
		{
			stop();
			GameCanvas.showGameOver();
		}
	}

	/**
	 * When force is false the animation only changes once the mount's anim 7 has finished, and not
	 * during 49 or 50. overlayId picks the overlay, which moves to the water or boosted variant when
	 * that applies.
	 */
	private void playRideAnim(int riderAnim, int loops, int mountAnim, int overlayId, int mountLoops, boolean force)
	{
		boolean mayChange = !(rideTarget.animId() == 7 && !rideTarget.isFinished()) && state != 49
				&& state != 50;
		if (force || mayChange)
		{
			// Anim 39 also resets the facing to 0.
			if (riderAnim == 39)
			{
				setFacing(0);
			}
			play(riderAnim, loops);
			if (overlayId == 5 && isOnWater() && force)
			{
				overlayId = 11;
			}
			if (rideTarget.isBoosted())
			{
				if (overlayId == 5)
				{
					overlayId = 8;
				}
				else if (overlayId == 6)
				{
					overlayId = 9;
				}
			}
			// The mount and its overlay copy the player's mirror bit.
			if ((flags & 1) != 0)
			{
				rideTarget.setFlipped(true);
				rideTarget.overlayAnim.flags |= 1;
			}
			else
			{
				rideTarget.setFlipped(false);
				rideTarget.overlayAnim.flags &= ~1;
			}
			rideTarget.playAnim(mountAnim, mountLoops);
			rideTarget.overlayAnim.setAnimation(overlayId, mountLoops);
		}
	}

	/**
	 * All four of neighbours 4..7 must be tile 15; jumps and boosts do not count as being on
	 * water.
	 */
	private boolean isOnWater()
	{
		if (neighbors[4] == 15 && neighbors[5] == 15 && neighbors[6] == 15 && neighbors[7] == 15
				&& !isJumping() && !rideTarget.isBoosted())
		{
			return true;
		}
		return false;
	}

	private void updateRide()
	{
		// Same probe as resolveCollision but without worldBounds; blockers and solid tiles block
		// each axis.
		computeBounds(1);
		int px = x;
		int py = y;
		int hitX = 0;
		int hitY = 0;
		if (vx != 0)
		{
			if (vx > 0)
			{
				px = bounds[2] + vx;
			}
			else
			{
				px = bounds[0] + vx;
			}
		}
		if (vy != 0)
		{
			if (vy > 0)
			{
				py = bounds[3] + vy;
			}
			else
			{
				py = bounds[1] + vy;
			}
		}
		for (int i = 0; i < GameCanvas.blockerCount; i++)
		{
			int[] rect = GameCanvas.blockerRects[i];
			if (GameCanvas.containsPoint(px, bounds[1], rect) || GameCanvas.containsPoint(px, bounds[3], rect))
			{
				hitX = 1;
			}
			if (GameCanvas.containsPoint(bounds[0], py, rect) || GameCanvas.containsPoint(bounds[2], py, rect))
			{
				hitY = 1;
			}
		}
		int nextX = px >> 8;
		int nextY = py >> 8;
		int topEdgeTile = GameCanvas.tileValueAt(nextX, bounds[1] >> 8);
		int blockedXTop = hitX == 0 && !isSolid(topEdgeTile) ? 0 : 1;
		int bottomEdgeTile = GameCanvas.tileValueAt(nextX, bounds[3] >> 8);
		int blockedX = blockedXTop == 0 && !isSolid(bottomEdgeTile) ? 0 : 1;
		int leftEdgeTile = GameCanvas.tileValueAt(bounds[0] >> 8, nextY);
		int blockedYLeft = hitY == 0 && !isSolid(leftEdgeTile) ? 0 : 1;
		int rightEdgeTile = GameCanvas.tileValueAt(bounds[2] >> 8, nextY);
		int blockedY = blockedYLeft == 0 && !isSolid(rightEdgeTile) ? 0 : 1;
		int velX = vx;
		// Blocked vertically at the bottom of the view, the mount looks for a sideways way out.
		// Pass 0 steps left and pass 1 steps right in 960 (3.75 px) steps until the moved box is
		// clear, and a side that runs off the level scores 268435455. Fewer steps wins, a tie goes
		// right, and both sides off the level stop the mount.
		if (bounds[3] >= GameCanvas.viewArea[3] && blockedY != 0)
		{
			int leftSteps = 0;
			int rightSteps = 0;
			int pass = 0;
			while (pass < 2)
			{
				vx = velX;
				int boxLeft = bounds[0] + vx;
				int boxTop = bounds[1] + vy;
				int boxRight = bounds[2] + vx;
				int boxBottom = bounds[3] + vy;
				while (true)
				{
					if (isSolid(GameCanvas.tileValueAt(boxLeft >> 8, boxTop >> 8))
							|| isSolid(GameCanvas.tileValueAt(boxRight >> 8, boxBottom >> 8))
							|| isSolid(GameCanvas.tileValueAt(boxLeft >> 8, boxBottom >> 8))
							|| isSolid(GameCanvas.tileValueAt(boxRight >> 8, boxTop >> 8)))
					{
						if (pass == 0)
						{
							leftSteps++;
						}
						else if (pass == 1)
						{
							rightSteps++;
						}
						vx = velX + 960 * (pass == 0 ? -leftSteps : rightSteps);
						boxLeft = bounds[0] + vx;
						boxTop = bounds[1] + vy;
						boxRight = bounds[2] + vx;
						boxBottom = bounds[3] + vy;
						if ((boxLeft >= 0 || pass != 0) && (boxRight < GameCanvas.levelGeometry[2] * 3840 || pass != 1))
						{
							continue;
						}
						if (pass == 0)
						{
							leftSteps = 268435455;
						}
						else if (pass == 1)
						{
							rightSteps = 268435455;
						}
					}
					pass++;
					break;
				}
			}
			if (leftSteps == rightSteps && leftSteps == 268435455)
			{
				vx = 0;
				vy = 0;
			}
			else if (leftSteps < rightSteps)
			{
				vx = velX - leftSteps * 960;
			}
			else
			{
				vx = velX + rightSteps * 960;
			}
		}
		else if (blockedY != 0)
		{
			vy = 0;
		}
		else if (blockedX != 0)
		{
			vx = 0;
		}
		// Keeps the box inside viewArea. Sideways, the mount stops at the edges. At the top or
		// bottom, vy becomes -attrs[30], the value that makes vy + attrs[30] zero.
		computeBounds(1);
		if (bounds[2] + vx >= GameCanvas.viewArea[2] && vx > 0)
		{
			vx = 0;
		}
		if (bounds[0] + vx <= GameCanvas.viewArea[0] && vx < 0)
		{
			vx = 0;
		}
		if (bounds[3] + vy >= GameCanvas.viewArea[3]
				&& vy + attrs[30] > 0)
		{
			vy = -attrs[30];
		}
		if (bounds[1] + vy <= GameCanvas.viewArea[1]
				&& vy + attrs[30] < 0)
		{
			vy = -attrs[30];
		}
		refreshTiles();
		boolean onWater = isOnWater();
		int moveDir = attrs[22];
		// attrs[26] collects frameDelta while on water and resets on land. Past 3000, the mount
		// goes down (state 53) unless god mode is on.
		if (onWater)
		{
			attrs[26] += GameCanvas.frameDelta;
			playRideAnim(39, -1, 1, 11, -1, false);
		}
		else
		{
			attrs[26] = 0;
			// Move directions 1 and 2 play pose 40, directions 6 and 7 pose 41, and all others 39.
			if (moveDir != 2 && moveDir != 1)
			{
				if (moveDir != 6 && moveDir != 7)
				{
					playRideAnim(39, -1, 1, 5, -1, false);
				}
				else
				{
					playRideAnim(41, -1, 2, 6, -1, false);
				}
			}
			else
			{
				playRideAnim(40, -1, 2, 6, -1, false);
			}
		}
		if (isJumping())
		{
			attrs[19] = tickJumpTimer(attrs, 28);
			// A jump longer than 7680 lands with mount anim 7, which holds off non-forced ride
			// anims until it ends.
			if (!isJumping() && attrs[28] > 7680)
			{
				playRideAnim(39, -1, 7, 5, 1, false);
			}
			if (!isJumping())
			{
				if (isOnWater())
				{
					GameCanvas.playSoundOnce(12);
				}
				else
				{
					GameCanvas.playSoundOnce(20);
				}
			}
		}
		spawnFootstep(this.x, this.y);
		// The mount moves first, by the velocity worked out above.
		int rideVelX = this.vx;
		int velY = this.vy;
		rideTarget.x = rideTarget.x + this.vx;
		rideTarget.y = rideTarget.y + this.vy;
		rideTarget.attachPoint();
		// The player's velocity becomes whatever lands it on the mount's attach point, and it
		// lands there. Entity.offset holds that point after attachPoint().
		this.vx = rideTarget.x + (Entity.offset[0] << 8) - this.x;
		this.vy = rideTarget.y + (Entity.offset[1] << 8) - this.y;
		x += this.vx;
		y += this.vy;
		// In slow motion, the mount's share of the step is scaled down by slowFactor after the
		// move.
		if (GameCanvas.slowMotion)
		{
			rideTarget.x = rideTarget.x - rideVelX + rideVelX / GameCanvas.slowFactor;
			rideTarget.y = rideTarget.y - velY + velY / GameCanvas.slowFactor;
		}
		// Elevation and the jump timer attrs[19] are copied to the mount every tick.
		rideTarget.elevation = elevation;
		rideTarget.attrs[0] = attrs[19];
		if (attrs[26] > 3000 && !GameCanvas.godMode)
		{
			setState(53);
		}
	}

	/**
	 * Holds position against the ride speed, and returns to state 48 when the animation ends.
	 */
	private void updateRideHold()
	{
		vx = 0;
		vy = -attrs[30];
		if (isFinished())
		{
			setState(48);
		}
		updateRide();
	}

	/**
	 * At the end, a held action with magic left chains another attack (49); otherwise the player
	 * returns to 48. While the animation runs, fire-point ticks shake the screen and hit the
	 * target for 9999, but only when the sight shows anim 33.
	 */
	private void updateRideAttack()
	{
		vx = 0;
		vy = -attrs[30];
		if (anim.isFinished())
		{
			if (isActionPressed() && attrs[13] > 0)
			{
				setState(49);
			}
			else
			{
				setState(48);
			}
		}
		else
		{
			computeBounds(2);
			if (!GameCanvas.isRectEmpty(firePoint))
			{
				GameCanvas.shakeScreen(0);
				if (target != null && GameCanvas.sight.animId() == 33)
				{
					dealDamage(target, 9999, 0, target.x - x, target.y - y, 0);
				}
			}
		}
		updateRide();
	}

	/**
	 * Base velocity is vy -1500. Each steering mask adds 960 on its axis, and left or right also
	 * plays sound 39.
	 */
	private void updateRideMove()
	{
		vx = 0;
		vy = -1500;
		faceInputDirection();
		if (GameCanvas.isKeyDown(16350))
		{
			if (GameCanvas.isKeyDown(4242))
			{
				vx -= 960;
				GameCanvas.playSoundOnce(39);
			}
			if (GameCanvas.isKeyDown(8776))
			{
				vx += 960;
				GameCanvas.playSoundOnce(39);
			}
			if (GameCanvas.isKeyDown(1038))
			{
				vy -= 960;
			}
			if (GameCanvas.isKeyDown(2944))
			{
				vy += 960;
			}
		}
		updateRide();
		if (isActionPressed() && GameCanvas.activeDialog == null)
		{
			setState(49);
			return;
		}
		// Key mask 1 with a grabbable target in reach grabs it (state 50).
		if (GameCanvas.isKeyHeld(1) && canGrabTarget())
		{
			setState(50);
			target.grab();
		}
	}

	final boolean isOnCannon()
	{
		if (rideTarget != null && rideTarget.type == 30)
		{
			return true;
		}
		return false;
	}

	/**
	 * Ends the blink, sets flag 16 on the effect and, if health is gone, shows game over.
	 */
	final void leaveCannon()
	{
		setBlink(0);
		effectEntity.setFlag(16);
		if (attrs[2] <= 0)
		{
			GameCanvas.showGameOver();
		}
	}

	/**
	 * Type 30 mounts a cannon (state 45, input off). Type 26 starts a ride (state 48, ride speed
	 * attrs[30] 1728, player hidden). Other types are ignored.
	 */
	public final void mount(Entity vehicle)
	{
		if (vehicle.type == 30)
		{
			this.rideTarget = vehicle;
			x = this.rideTarget.x;
			y = this.rideTarget.y;
			stop();
			setDirection(0);
			GameCanvas.enterCameraMode(12);
			vehicle.setMountState(1);
			GameCanvas.setCameraMode(4);
			setState(45);
			acceptInput = false;
			return;
		}
		if (vehicle.type == 26)
		{
			this.rideTarget = vehicle;
			x = this.rideTarget.x;
			y = this.rideTarget.y;
			stop();
			attrs[30] = 1728;
			setDirection(0);
			GameCanvas.enterCameraMode(9);
			vehicle.setRideState(2);
			setState(48);
			GameCanvas.setCameraMode(6);
			GameCanvas.playSoundOnce(40);
			setVisible(false);
		}
	}

	private void updateCannon()
	{
		computeBounds(2);
		// Mask 16416 toggles firing, and a shot only happens on ticks the fire point is set.
		if (GameCanvas.isKeyHeld(16416))
		{
			acceptInput = !acceptInput;
		}
		if (acceptInput && !GameCanvas.isRectEmpty(firePoint))
		{
			for (int i = 0; i < 15; i++)
			{
				nearbyEntities[i] = null;
			}
			nearbyCount = 0;
			// The cone is aimAngle ± AIM_ARC/2, wrapped into [0, angle360).
			int coneStart = (aimAngle - ConstantsK.AIM_ARC / 2 + AngleTable.angle360) % AngleTable.angle360;
			int coneEnd = (aimAngle + ConstantsK.AIM_ARC / 2) % AngleTable.angle360;
			int lineEndX = x + GameCanvas.fromFixed(61440 * GameCanvas.cosineOf(aimAngle));
			int lineEndY = y + GameCanvas.fromFixed(61440 * GameCanvas.sineOf(aimAngle));
			for (int i = 0; i < GameCanvas.activeCount && nearbyCount < 15; i++)
			{
				Entity candidate;
				if ((candidate = GameCanvas.activeObjects[i]) != null)
				{
					// Candidates are interactables, targetable type 27 (only when on screen or
					// busy), burnable type 39 and active type 19, none of them ignored or dead.
					if (!Entity.isIgnored(candidate, this) && (isInteractable(candidate) || candidate.type == 27 && candidate.isTargetable()
							|| candidate.type == 39 && candidate.isBurnable() || candidate.type == 19 && candidate.isActive()) && !Entity.isDead(candidate)
							&& (candidate.type != 27 || !candidate.isTargetable() || candidate.isBusy() || candidate.isOnScreen(0)))
					{
						candidate.computeBounds(0);
						// A candidate is hit if any corner of its hit box lies inside the cone, or
						// if its box overlaps the 61440 (240 px) aim line. At most 15 are hit per
						// shot.
						if (isAngleBetween(GameCanvas.angleOfVector(candidate.hitBox[0] - x, candidate.hitBox[1] - y), coneStart, coneEnd))
						{
							nearbyEntities[nearbyCount++] = candidate;
						}
						else
						{
							if (isAngleBetween(GameCanvas.angleOfVector(candidate.hitBox[2] - x, candidate.hitBox[1] - y), coneStart, coneEnd))
							{
								nearbyEntities[nearbyCount++] = candidate;
							}
							else
							{
								if (isAngleBetween(GameCanvas.angleOfVector(candidate.hitBox[0] - x, candidate.hitBox[3] - y), coneStart, coneEnd))
								{
									nearbyEntities[nearbyCount++] = candidate;
								}
								else
								{
									if (isAngleBetween(GameCanvas.angleOfVector(candidate.hitBox[2] - x, candidate.hitBox[3] - y), coneStart, coneEnd))
									{
										nearbyEntities[nearbyCount++] = candidate;
									}
									else if (GameCanvas.boxesOverlap(x, y, lineEndX, lineEndY, candidate.hitBox[0], candidate.hitBox[1],
											candidate.hitBox[2] - candidate.hitBox[0], candidate.hitBox[3] - candidate.hitBox[1]))
									{
										nearbyEntities[nearbyCount++] = candidate;
									}
								}
							}
						}
					}
				}
			}
			GameCanvas.shakeScreen(10);
			for (int i = 0; i < nearbyCount; i++)
			{
				dealAreaDamage(nearbyEntities[i], Entity.damageOf(0), 0, nearbyEntities[i].x - x, nearbyEntities[i].y - y, 0, 1);
			}
			// puffMaxAngle is lifted past angle360 when the cone wraps, so randomRange gets an
			// increasing range.
			int puffMinAngle = (aimAngle - ConstantsK.AIM_ARC / 2 + AngleTable.angle360) % AngleTable.angle360;
			int wrappedMaxAngle;
			int puffMaxAngle = (wrappedMaxAngle = (aimAngle + ConstantsK.AIM_ARC / 2) % AngleTable.angle360) < puffMinAngle ? puffMinAngle + ConstantsK.AIM_ARC : wrappedMaxAngle;
			for (int j = 0; j < 3; j++)
			{
				int angle = GameCanvas.randomRange(puffMinAngle, puffMaxAngle);
				int range = GameCanvas.randomRange(19200, 61440);
				int offsetX = GameCanvas.fromFixed(GameCanvas.cosineOf(angle) * range);
				int offsetY = GameCanvas.fromFixed(GameCanvas.sineOf(angle) * range);
				GameCanvas.spawnEffect(x + offsetX, y + offsetY, 7, 23).activate();
			}
		}
		// Faces the sight, passes the facing to the cannon in attrs[3] and rides along with it.
		// When the cannon's path is gone, the cannon sequence ends (state 47).
		setDirection(Entity.toDirection(GameCanvas.angleOfVector(GameCanvas.sight.x - x, GameCanvas.sight.y - y)));
		rideTarget.attrs[3] = this.attrs[21];
		Entity.refreshAll();
		vx = rideTarget.vx;
		vy = rideTarget.vy;
		x = rideTarget.x;
		y = rideTarget.y;
		if (rideTarget.path == null)
		{
			setState(47);
		}
	}

	/**
	 * Moves down 1536 per tick until level with the mount. On tile 26 the player is then removed,
	 * and mask 4112 starts state 57.
	 */
	private void updateDescend()
	{
		if (rideTarget != null)
		{
			if (y < rideTarget.y)
			{
				vy = 1536;
				return;
			}
			vy = 0;
			if (isOnTile(26, x, y))
			{
				remove();
			}
			if (GameCanvas.isKeyHeld(4112))
			{
				setState(57);
			}
		}
	}

	private void updateLedge()
	{
		if (isPlaying(3))
		{
			if (anim.isFinished())
			{
				play(3, 1);
				return;
			}
		}
		else if (isPlaying(3))
		{
			vx = 2560;
			if (anim.isFinished())
			{
				y = super.area[3];
				setState(41);
			}
		}
	}

	public final boolean isCarrying()
	{
		if (heldObject != null)
		{
			return true;
		}
		return false;
	}

	private void finishGrab()
	{
		if (anim.isFinished())
		{
			setState(77);
		}
	}

	private void finishRelease()
	{
		if (anim.isFinished())
		{
			heldObject = null;
			setState(2);
		}
	}

	/**
	 * While carrying in state 77, movement goes through handleMovement with 77 as the idle state,
	 * and attachPoint runs every tick. Action attacks once the held object is at rest.
	 */
	private void updatePushing()
	{
		if (GameCanvas.isKeyDown(16350))
		{
			handleMovement(77);
		}
		else
		{
			vx = 0;
			vy = 0;
			play(202, -1);
		}
		attachPoint();
		if (heldObject.isAtRest() && isActionPressed())
		{
			vx = 0;
			vy = 0;
			attack(77);
		}
	}

	/**
	 * Three stages: 110 rises in place, 113 glides to destX, destY, and 107 rises 3840 (15 px).
	 * Each glide divides the gap by frames + 1, so 2560 over 9 frames gives 256 per tick. The end
	 * of the glide snaps to the exact destination.
	 */
	private void updateWarp()
	{
		if (anim.isFinished())
		{
			if (isPlaying(110))
			{
				play(113, 1);
				int length = animLength();
				vx = (destX - x) / (length + 1);
				vy = (destY - y) / (length + 1);
				return;
			}
			if (isPlaying(113))
			{
				x = destX;
				y = destY;
				play(107, 1);
				int length = animLength();
				destX = x;
				destY = y - 3840;
				vx = (destX - x) / (length + 1);
				vy = (destY - y) / (length + 1);
				return;
			}
			if (isPlaying(107))
			{
				returnToIdle(true);
			}
		}
	}

	/**
	 * Works like updateWarp but starts with anim 77 toward a target. On a fire-point tick the
	 * target reacts (49) and is dropped. At the end the player rises 9984 (39 px) and idles.
	 */
	private void updateGrabWarp()
	{
		if (isPlaying(77) && target != null)
		{
			computeBounds(2);
			if (!GameCanvas.isRectEmpty(firePoint))
			{
				GameCanvas.playSoundOnce(31);
				target.react(49);
				target = null;
			}
		}
		if (anim.isFinished())
		{
			if (isPlaying(77))
			{
				y -= 9984;
				returnToIdle(true);
				GameCanvas.playSoundOnce(20);
			}
			if (isPlaying(110))
			{
				play(113, 1);
				int length = animLength();
				vx = (destX - x) / (length + 1);
				vy = (destY - y) / (length + 1);
				return;
			}
			if (isPlaying(113))
			{
				x = destX;
				y = destY;
				play(107, 1);
				int length = animLength();
				destX = x;
				destY = y - 3840;
				vx = (destX - x) / (length + 1);
				vy = (destY - y) / (length + 1);
				return;
			}
			if (isPlaying(107))
			{
				returnToIdle(true);
			}
		}
	}

	/**
	 * While anim 5 waits, the frame shows the required key (98, 100, 96 or 102). Pressing that key
	 * plays anim 4 and applies effect 8 to the target, and once animReached(4) holds the player
	 * returns to state 2.
	 */
	private void updateQte()
	{
		if (isPlaying(5))
		{
			if (requiredKey == 4112)
			{
				setFrame(98);
			}
			else if (requiredKey == 8256)
			{
				setFrame(100);
			}
			else if (requiredKey == 1028)
			{
				setFrame(96);
			}
			else if (requiredKey == 2304)
			{
				setFrame(102);
			}
			if (GameCanvas.isKeyHeld(requiredKey))
			{
				play(4, 1);
				if (target != null)
				{
					target.applyEffect(8);
				}
				return;
			}
		}
		else if (animReached(4))
		{
			setState(2);
		}
	}

	private void updateMapScroll()
	{
		int scrollDirection = -1;
		int oldCameraX = GameCanvas.camLeft;
		int oldCameraY = GameCanvas.camTop;
		GameCanvas.cameraStuck = false;
		// One mask at a time scrolls the view by 10 px. During the tutorial each direction adds a
		// bit, and all four together (1 + 0x10 + 0x40 + 4 = 85) end the tutorial.
		if (GameCanvas.isKeyDown(1028))
		{
			GameCanvas.camTop -= 10;
			scrollDirection = 0;
			if (GameCanvas.mapTutorialActive)
			{
				GameCanvas.mapTutorialWays |= 1;
			}
		}
		else if (GameCanvas.isKeyDown(2304))
		{
			GameCanvas.camTop += 10;
			scrollDirection = 4;
			if (GameCanvas.mapTutorialActive)
			{
				GameCanvas.mapTutorialWays |= 0x10;
			}
		}
		else if (GameCanvas.isKeyDown(4112))
		{
			GameCanvas.camLeft -= 10;
			scrollDirection = 6;
			if (GameCanvas.mapTutorialActive)
			{
				GameCanvas.mapTutorialWays |= 0x40;
			}
		}
		else if (GameCanvas.isKeyDown(8256))
		{
			GameCanvas.camLeft += 10;
			scrollDirection = 2;
			if (GameCanvas.mapTutorialActive)
			{
				GameCanvas.mapTutorialWays |= 4;
			}
		}
		if (GameCanvas.mapTutorialActive && GameCanvas.mapTutorialWays == 85)
		{
			GameCanvas.mapTutorialActive = false;
			GameCanvas.ackReceived = true;
		}
		if (scrollDirection != -1)
		{
			// The camera goal is kept within 52736 (206 px) of the player, with the focus point 45
			// px below the view centre. cameraStuck records a scroll that did not move the camera.
			int focusX = GameCanvas.camLeft + 88;
			int focusY = GameCanvas.camTop + 110 + 45;
			int minX = GameCanvas.fromFixed(x - 52736);
			int maxX = GameCanvas.fromFixed(x + 52736);
			int minY = GameCanvas.fromFixed(y - 52736);
			int maxY = GameCanvas.fromFixed(y + 52736);
			GameCanvas.cameraGoalX = GameCanvas.clampValue(focusX, minX, maxX) - 88;
			GameCanvas.cameraGoalY = GameCanvas.clampValue(focusY, minY, maxY) - 110 - 45;
			GameCanvas.updateBounds();
			GameCanvas.camLeft = GameCanvas.cameraGoalX;
			GameCanvas.camTop = GameCanvas.cameraGoalY;
			GameCanvas.updateCamera();
			GameCanvas.mapCursor.x = Entity.centerX(GameCanvas.viewArea);
			GameCanvas.mapCursor.y = Entity.centerY(GameCanvas.viewArea) + GameCanvas.toFixed(45);
			if (oldCameraX == GameCanvas.camLeft && oldCameraY == GameCanvas.camTop)
			{
				GameCanvas.cameraStuck = true;
			}
			else
			{
				GameCanvas.mapCursor.playAnim(1, -1);
			}
			Entity.pauseAll();
			return;
		}
		GameCanvas.mapCursor.playAnim(0, -1);
	}

	/**
	 * frozen true freezes or pauses normal-world enemies, frozen false frees the same ones again.
	 * Bosses are never frozen. Allies are reset to idle, and frozen keeps them swimming.
	 */
	private static void setWorldFrozen(boolean frozen)
	{
		if (frozen)
		{
			for (int i = 0; i < GameCanvas.entityTotal; i++)
			{
				Entity entity;
				if ((entity = GameCanvas.allEntities[i]).type == 27 && !entity.isBoss())
				{
					entity.setFrozen(frozen);
				}
				else if (entity.type == 24)
				{
					entity.setPaused(frozen);
				}
			}
		}
		else
		{
			for (int i = 0; i < GameCanvas.entityTotal; i++)
			{
				Entity entity;
				if ((entity = GameCanvas.allEntities[i]).type == 27 && !entity.isBoss())
				{
					entity.setFrozen(frozen);
				}
				else if (entity.type == 24)
				{
					entity.setPaused(frozen);
				}
			}
		}
		for (int i = 0; i < GameCanvas.allies.length; i++)
		{
			if (GameCanvas.allies[i] != null)
			{
				GameCanvas.allies[i].returnToIdle(frozen);
			}
		}
	}

	/**
	 * Only runs from the normal world. It freezes enemies, saves the layer in attrs[25], darkens
	 * the player and effect, and resumes swimming, climbing or idle.
	 */
	final void enterSpiritWorld()
	{
		if (worldMode != 0 && worldMode != 2)
		{
			setWorldFrozen(true);
			attrs[25] = layer();
			setLayer(95);
			setLit(false);
			shade = 4;
			effectEntity.setLit(false);
			effectEntity.shade = 4;
			GameCanvas.blackoutActive = true;
			if (prevState == 6)
			{
				setState(6);
			}
			else if (isOnClimbable())
			{
				setState(12);
			}
			else
			{
				setState(2);
			}
			worldMode = 2;
			return;
		}
	}

	/**
	 * Only runs from the spirit world. It undoes enterSpiritWorld, restoring drawLayer from
	 * attrs[25] and relighting the player and effect.
	 */
	final void exitSpiritWorld()
	{
		if (worldMode != 0 && worldMode != 1)
		{
			setWorldFrozen(false);
			drawLayer = attrs[25];
			setLit(true);
			shade = 0;
			effectEntity.setLit(true);
			effectEntity.shade = 0;
			GameCanvas.blackoutActive = false;
			GameCanvas.enterCameraMode(1);
			worldMode = 1;
			GameCanvas.setTransition(-4, -2, false);
			return;
		}
	}

	final boolean inSpiritWorld()
	{
		if (worldMode == 2)
		{
			return true;
		}
		return false;
	}

	final boolean inNormalWorld()
	{
		if (worldMode == 1)
		{
			return true;
		}
		return false;
	}

	private void finishSealStart()
	{
		if (anim.isFinished())
		{
			GameCanvas.setCameraMode(4);
			setState(72);
		}
	}

	private void finishCast()
	{
		if (anim.isFinished())
		{
			returnToIdle(true);
		}
	}

	public final boolean isSealing()
	{
		if (state != 72 && state != 70 && state != 71)
		{
			return false;
		}
		return true;
	}

	/**
	 * Anim 332 turns toward the sight while steering, and action starts the cast 342, which shows
	 * its effect at the sight on fire-point ticks. When the cast ends, a type 12 target is sealed
	 * (state 71); another target leaves state 72 in place, and no target goes to 71.
	 */
	private void updateSeal()
	{
		if (isPlaying(332))
		{
			if (GameCanvas.isKeyDown(16350))
			{
				setDirection(Entity.toDirection(GameCanvas.angleOfVector(GameCanvas.sight.x - x, GameCanvas.sight.y - y)));
				play(332, 1);
			}
			if (isActionPressed())
			{
				play(342, 1);
				return;
			}
		}
		else if (isPlaying(342))
		{
			computeBounds(2);
			if (!GameCanvas.isRectEmpty(firePoint))
			{
				GameCanvas.showEffect(GameCanvas.sight.x, GameCanvas.sight.y);
			}
			if (anim.isFinished())
			{
				if (this.target != null)
				{
					Entity sealed = this.target;
					if (sealed.type == 12)
					{
						sealed.seal();
						setState(71);
						GameCanvas.playSoundOnce(9);
					}
					GameCanvas.setTransition(-4, -2, false);
					return;
				}
				setState(71);
			}
		}
	}

	final boolean isTargetMode()
	{
		if (state == 73)
		{
			return true;
		}
		return false;
	}

	/**
	 * Mask 16416 fires the special (74); steering turns the player to the sight.
	 */
	private void updateTargetMode()
	{
		if (GameCanvas.isKeyHeld(16416))
		{
			setState(74);
			return;
		}
		if (GameCanvas.isKeyDown(16350))
		{
			setDirection(Entity.toDirection(GameCanvas.angleOfVector(GameCanvas.sight.x - x, GameCanvas.sight.y - y)));
			if (isOnClimbable())
			{
				play(128, -1);
				return;
			}
			play(157, -1);
		}
	}

	private void updateSpecial()
	{
		if (anim.isFinished())
		{
			returnToIdle(true);
			return;
		}
		computeBounds(2);
		if (!GameCanvas.isRectEmpty(firePoint))
		{
			GameCanvas.playSoundOnce(42);
			fireAt(67, GameCanvas.sight.x, GameCanvas.sight.y);
		}
	}

	/**
	 * Only draws in state 78, and only once the panel reaches its open animation. A picked slot
	 * plays its choice animation; other slots draw element i + 4 when selectable or i + 12 when
	 * not.
	 */
	public static void drawMenu()
	{
		if (GameCanvas.player.state != 78)
		{
			return;
		}
		if (GameCanvas.textReady)
		{
			GameCanvas.loadLayer(13, true, true);
			GameCanvas.textReady = false;
		}
		menuPanel.advance(GameCanvas.frameDelta);
		menuPanel.draw();
		if (menuPanel.currentAnimation() != GameCanvas.getObjectAction(13, 3))
		{
			return;
		}
		for (int i = 0; i < 4; i++)
		{
			if ((menuSlotFlags[i] & 1) != 0)
			{
				if (choiceAnim != null && !choiceAnim.isFinished() && menuChoice == i)
				{
					choiceAnim.advance(GameCanvas.frameDelta);
					choiceAnim.draw();
				}
				else
				{
					if ((menuSlotFlags[i] & 2) != 0)
					{
						GameCanvas.drawElement(13, i + 4);
					}
					else
					{
						GameCanvas.drawElement(13, i + 12);
					}
					if (i == 3 && (menuSlotFlags[i] & 2) != 0)
					{
						// Selectable slot 3 also shows a number: the layer's base value plus
						// attrs[15].
						GameCanvas.drawValue(13, 16, GameCanvas.getLayerValue(13, 16, 6) + GameCanvas.player.attrs[15]);
					}
					if (GameCanvas.mapTutorialActive && i == 0)
					{
						GameCanvas.drawElement(13, 17);
						GameCanvas.sprites[47].drawAnimationFrame(GameCanvas.screenGraphics, 81, 0, 103, 45, 0, 0, 0);
						GameCanvas.drawLabel(GameCanvas.fonts[5], 0, GameCanvas.getLocalizedString(282), 124, 30, 40, 0, 20);
					}
				}
			}
		}
	}

	public static boolean isIdle()
	{
		if (GameCanvas.player != null && (GameCanvas.player.state == 2 || GameCanvas.player.state == 12 || GameCanvas.player.state == 6))
		{
			return true;
		}
		return false;
	}

	/**
	 * True in the menu, map, seal aim and target states, and while idle in the spirit world.
	 */
	public static boolean isMenuState()
	{
		if (GameCanvas.player.state != 78 && GameCanvas.player.state != 68 && GameCanvas.player.state != 73
				&& GameCanvas.player.state != 72 && !isIdleInSpirit())
		{
			return false;
		}
		return true;
	}

	public static boolean isIdleInSpirit()
	{
		if (GameCanvas.player.worldMode == 2
				&& (GameCanvas.player.state == 2 || GameCanvas.player.state == 12 || GameCanvas.player.state == 6))
		{
			return true;
		}
		return false;
	}

	public static void closeMenu()
	{
		menuPanel.setAnimation(GameCanvas.getLayerValue(13, 2, 7), 1);
	}

	/**
	 * Undoes the chosen slot's effect: 0 closes the map and returns to idle, 1 leaves the spirit
	 * world, 2 ends the seal (71), and 3 returns to idle.
	 */
	public static void endMenuChoice()
	{
		switch (menuChoice)
		{
		case 0:
		{
			Player current = GameCanvas.player;
			Entity.resumeAll();
			GameCanvas.mapOpen = false;
			GameCanvas.mapCursor.dispose();
			GameCanvas.mapCursor = null;
			GameCanvas.overlayMode = 2;
			current.returnToIdle(true);
			GameCanvas.enterCameraMode(1);
			return;
		}
		case 1:
			GameCanvas.player.exitSpiritWorld();
			return;
		case 2:
		{
			GameCanvas.player.setState(71);
			return;
		}
		case 3:
		{
			GameCanvas.player.returnToIdle(true);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Panel animations use layer value 1 for opening, 3 for open and 2 for closing. While the
	 * panel is open with nothing picked, 1028, 8256, 2304 and 4112 pick slots 0..3 if they are
	 * selectable. After the choice animation the panel closes, and when closing ends the choice is
	 * applied.
	 */
	private static void updateMenu()
	{
		if (menuPanel.currentAnimation() == GameCanvas.getLayerValue(13, 3, 7))
		{
			if (menuChoice == -1)
			{
				if (GameCanvas.isKeyHeld(1028))
				{
					if ((menuSlotFlags[0] & 2) != 0)
					{
						menuChoice = 0;
						choiceAnim = GameCanvas.createSprite(13, 8, false);
						GameCanvas.playSoundOnce(35);
					}
				}
				else if (GameCanvas.isKeyHeld(8256))
				{
					if ((menuSlotFlags[1] & 2) != 0)
					{
						menuChoice = 1;
						choiceAnim = GameCanvas.createSprite(13, 9, false);
						GameCanvas.playSoundOnce(35);
					}
				}
				else if (GameCanvas.isKeyHeld(2304))
				{
					if ((menuSlotFlags[2] & 2) != 0)
					{
						menuChoice = 2;
						choiceAnim = GameCanvas.createSprite(13, 10, false);
						GameCanvas.playSoundOnce(35);
					}
				}
				else if (GameCanvas.isKeyHeld(4112) && (menuSlotFlags[3] & 2) != 0)
				{
					menuChoice = 3;
					choiceAnim = GameCanvas.createSprite(13, 11, false);
					GameCanvas.playSoundOnce(35);
				}
			}
			if (choiceAnim != null && choiceAnim.isFinished() && menuChoice != -1)
			{
				menuPanel.setAnimation(GameCanvas.getLayerValue(13, 2, 7), 1);
				choiceAnim = null;
			}
		}
		if (menuPanel.isFinished() && menuPanel.currentAnimation() == GameCanvas.getLayerValue(13, 1, 7))
		{
			menuPanel.playAnimation(GameCanvas.getLayerValue(13, 3, 7));
			if (GameCanvas.mapTutorialActive && GameCanvas.activeDialog != null && GameCanvas.activeDialog.active)
			{
				GameCanvas.activeDialog.advance();
				return;
			}
		}
		else if (menuPanel.isFinished() && menuPanel.currentAnimation() == GameCanvas.getLayerValue(13, 2, 7))
		{
			switch (menuChoice)
			{
			case 0:
			{
				Player current = GameCanvas.player;
				Entity.pauseAll();
				int resource = GameCanvas.indexOfItem(43);
				GameCanvas.mapCursor = Entity.createMarker(Entity.centerX(GameCanvas.viewArea),
						Entity.centerY(GameCanvas.viewArea) + GameCanvas.toFixed(45), resource, 0);
				GameCanvas.mapOpen = true;
				GameCanvas.openMap();
				current.setState(68);
				GameCanvas.enterCameraMode(10);
				if (GameCanvas.mapTutorialActive && GameCanvas.activeDialog != null && GameCanvas.activeDialog.active)
				{
					GameCanvas.activeDialog.advance();
				}
				break;
			}
			case 1:
				GameCanvas.player.enterSpiritWorld();
				break;
			case 2:
			{
				Player current;
				(current = GameCanvas.player).target = null;
				current.setState(70);
				break;
			}
			case 3:
			{
				GameCanvas.player.setState(73);
				break;
			}
			default:
				break;
			}
			// If state is still 78, no choice changed it, so the player goes back to idle.
			if (GameCanvas.player.state == 78)
			{
				GameCanvas.player.returnToIdle(true);
				GameCanvas.setTransition(-4, -2, false);
				return;
			}
			GameCanvas.setTransition(-5, -2, false);
		}
	}

	/**
	 * Starts a volley cycle at phase 0 with two drops. If the linked entity is not engaged, it is
	 * pointed at DEFAULT_ANGLE and the rain point is set ahead of it.
	 */
	final void startRain(int i)
	{
		phase = 0;
		dropCount = 2;
		rainMode = 0;
		if (!linked.isEngaged())
		{
			linked.attrs[7] = AngleTable.DEFAULT_ANGLE;
			rainX = linked.x + 90 * GameCanvas.cosineOf(linked.attrs[7]);
			rainY = linked.y + 90 * GameCanvas.sineOf(linked.attrs[7]);
		}
	}

	private void updateRain()
	{
		if (!linked.isDefeated() && linked.isEngaged())
		{
			// Phase 0 waits for mask 16416 and the cooldown, then lays out the drops. Phase 2
			// waits one tick. Phase 3 fires one drop per tick from 5 px below the view top until
			// all are out, then goes back to 0.
			switch (phase)
			{
			case 0:
				if (linked.state != 6 && linked.state != 7)
				{
					if (rainCooldown > 0)
					{
						rainCooldown -= GameCanvas.frameDelta;
					}
					rainX = GameCanvas.clampValue(rainX, GameCanvas.viewArea[0], GameCanvas.viewArea[2]);
					rainY = GameCanvas.clampValue(rainY, GameCanvas.viewArea[1], GameCanvas.viewArea[3]);
					if (GameCanvas.isKeyHeld(16416) && rainCooldown <= 0)
					{
						dropIndex = 0;
						rainCooldown = 2000;
						phase = 2;
						if (dropCount > waypoints.length >> 1)
						{
							waypoints = null;
							waypoints = new int[dropCount << 1];
						}
						// Drops are spaced 15 px apart (30 in mode 1) toward the flip side. Even
						// drops lift by 0..30 px and odd ones fall by 0..30 px, then all are
						// clamped into worldBounds and the view. Two unflipped drops from pixel
						// (100, 50) land at x 100 and 115.
						int spacing = 15;
						boolean flipped = isFlippedX();
						if (rainMode == 1)
						{
							spacing = 30;
							if (linked != null)
							{
								flipped = linked.x > x;
							}
						}
						for (int i = 0; i < dropCount; i++)
						{
							int baseX = rainX >> 8;
							int baseY = rainY >> 8;
							int dropX = baseX + i * spacing;
							if (flipped)
							{
								dropX = baseX - i * spacing;
							}
							int dropY = baseY + GameCanvas.randomRange(0, 30);
							if (i % 2 == 0)
							{
								dropY = baseY - GameCanvas.randomRange(0, 30);
							}
							int clampedX = GameCanvas.clampValue(dropX, worldBounds[0], worldBounds[2]);
							int clampedY = GameCanvas.clampValue(dropY, GameCanvas.viewArea[1] >> 8, GameCanvas.viewArea[3] >> 8);
							waypoints[i << 1] = clampedX << 8;
							waypoints[(i << 1) + 1] = clampedY << 8;
						}
					}
				}
				break;
			case 1:
				if (rainMode == 1)
				{
					play(125, -1);
					phase = 4;
				}
				break;
			case 2:
				phase = 3;
				break;
			case 3:
				if (dropIndex < dropCount)
				{
					int spawnY = GameCanvas.viewArea[1] + 1280;
					Entity drop;
					if ((drop = GameCanvas.createShot(15, AngleTable.DOWN_ANGLE, waypoints[dropIndex << 1], spawnY, 20,
							waypoints[dropIndex << 1], spawnY, false, 0, flags)) != null)
					{
						drop.attrs[15] = waypoints[dropIndex << 1];
						drop.attrs[16] = waypoints[(dropIndex << 1) + 1];
					}
					dropIndex++;
					break;
				}
				phase = 0;
				break;
			default:
				break;
			}
		}
		// Every tick, the player follows the linked entity.
		GameCanvas.player.setFlag(16);
		x = linked.x;
		y = linked.y;
	}

	public final void setState(int newState)
	{
		// Leaving the seal or target mode while the right soft key is -5 runs the transition back.
		if ((isSealing() || isTargetMode()) && newState != 72 && newState != 70 && newState != 71 && newState != 73
				&& GameCanvas.rightSoftKey == -5)
		{
			GameCanvas.setTransition(-4, -2, false);
		}
		// Leaving cursor mode clears game flag 4, which the cursor phases set.
		if (this.state == 19 && newState != 19)
		{
			GameCanvas.clearFlag(4);
		}
		switch (newState)
		{
		case 1:
		case 2:
			if (!slowed && !focusActive)
			{
				play(157, -1);
			}
			else
			{
				play(172, -1);
			}
			stop();
			break;
		case 3:
			if (!slowed && !focusActive)
			{
				play(182, -1);
				break;
			}
			play(187, -1);
			break;
		case 6:
			stop();
			playSwimAnim(143, -1);
			break;
		case 7:
			playSwimAnim(146, -1);
			break;
		case 8:
			stop();
			break;
		case 9:
			play(26, -1);
			break;
		case 10:
			play(140, 1);
			break;
		case 11:
			play(197, -1);
			break;
		case 12:
			faceTile(updateTiles());
			play(128, -1);
			computeArc();
			break;
		case 13:
			play(187, -1);
			computeArc();
			break;
		case 15:
			play(107, 1);
			GameCanvas.playSoundOnce(44);
			break;
		// Falls through to case 18, so the stagger stops motion and then plays 307.
		case 17:
			stop();
		case 18:
			play(307, 1);
			break;
		// Entering cursor mode cancels focus, starts any pending chapter music, and begins at
		// phase 1.
		case 19:
			focusActive = false;
			if (GameCanvas.pendingTrack != null)
			{
				GameCanvas.pendingTrack = null;
				GameCanvas.playChapterMusic(GameCanvas.chapter);
			}
			phase = 1;
			break;
		case 20:
			play(157, -1);
			GameCanvas.idleCount = 0;
			startRain(0);
			break;
		case 24:
		{
			// Sets up the timing minigame: attrs[16] counts ticks and attrs[17] is the anim
			// length. The hit window maps the zone frame onto the bar. A bar 100 px wide at x 10,
			// a zone 20 px wide at x 50 and a length of 60 give window 12, start 24, end 36.
			acceptInput = false;
			minigameState = 0;
			play(257, 1);
			this.attrs[16] = 0;
			this.attrs[17] = animLength();
			Animation barSprite;
			(barSprite = GameCanvas.sprites[43]).getFrameBounds(3, 0, 0, GameCanvas.tileIndices, 0);
			int barWidth = GameCanvas.tileIndices[2];
			int barLeft = GameCanvas.tileIndices[0];
			barSprite.getFrameBounds(5, 0, 0, GameCanvas.tileIndices, 0);
			int zoneWidth = GameCanvas.tileIndices[2];
			int zoneLeft = GameCanvas.tileIndices[0];
			int windowLength = this.attrs[17] * zoneWidth / barWidth;
			hitWindowStart = (zoneLeft - barLeft) * this.attrs[17] / barWidth;
			hitWindowEnd = hitWindowStart + windowLength;
			if (timingBar == null)
			{
				timingBar = new SoundPlayer(GameCanvas.sprites[43], 0, 0);
			}
			break;
		}
		case 25:
		{
			// Out of magic on a climbable tile, unless coming from carrying, gives elevation 5120
			// and anim 134; anywhere else gives elevation 12800 and anim 317.
			vx = 0;
			vy = 0;
			ax = 0;
			ay = 0;
			updateTiles();
			if (isOnClimbable() && this.state != 77)
			{
				elevation = 5120;
				play(134, 1);
				break;
			}
			elevation = 12800;
			play(317, 1);
			break;
		}
		case 26:
			play(312, 1);
			GameCanvas.playSoundOnce(26);
			break;
		case 27:
			stop();
			if (isSwimming())
			{
				playSwimAnim(143, -1);
				break;
			}
			play(157, -1);
			break;
		case 28:
			setDirection(Entity.toDirection(GameCanvas.angleOfVector(path.targetX - x, path.targetY - y)));
			play(182, -1);
			break;
		case 29:
		{
			// Lift: with focus on, two fifths of attrs[7] comes off the pool. The target is placed
			// on the player, one unit higher when facing 0, 1 or 7, and told the facing in
			// attrs[10] before it reacts (38).
			GameCanvas.playSoundOnce(31);
			if (GameCanvas.player.focusActive)
			{
				this.attrs[8] -= (this.attrs[7] << 1) / 5;
			}
			stop();
			play(80, 1);
			target.x = x;
			target.y = y;
			if (this.attrs[21] != 0)
			{
				if (this.attrs[21] != 1)
				{
					if (this.attrs[21] == 7)
					{
						target.y = y - 1;
					}
				}
				else
				{
					target.y = y - 1;
				}
			}
			else
			{
				target.y = y - 1;
			}
			target.attrs[10] = this.attrs[21];
			target.react(38);
			break;
		}
		case 30:
			// Jump-on has the same focus cost. destX, destY remember where the target stands, for
			// the glide in state 30.
			if (GameCanvas.player.focusActive)
			{
				this.attrs[8] -= (this.attrs[7] << 1) / 5;
			}
			stop();
			play(83, 1);
			destX = target.x;
			destY = target.y;
			break;
		// Strike and push both end focus and play anim 149.
		case 31:
		case 32:
			GameCanvas.player.focusActive = false;
			GameCanvas.player.focusLevel = 0;
			stop();
			play(149, 1);
			break;
		// Climb-up states set flag 512 for the climb; updateClimbUp lifts the player when the
		// animation ends.
		case 33:
			stop();
			setFlag(512);
			play(98, 1);
			break;
		case 34:
			stop();
			setFlag(512);
			play(95, 1);
			break;
		case 35:
			stop();
			setFlag(512);
			play(92, 1);
			break;
		case 38:
			stop();
			break;
		case 41:
			play(3, -1);
			break;
		case 42:
			stop();
			play(101, 1);
			break;
		case 43:
			stop();
			play(104, 1);
			break;
		case 44:
		{
			// Throw: spends one item from attrs[14], never going below 0, and plays anim 227.
			stop();
			int i = 3;
			if (newState == 44)
			{
				this.attrs[14]--;
				if (this.attrs[14] <= 0)
				{
					this.attrs[14] = 0;
				}
				i = 227;
			}
			play(i, 1);
			break;
		}
		case 45:
			play(277, -1);
			break;
		case 46:
			play(312, 1);
			rideTarget.activate();
			rideTarget.setMountState(2);
			break;
		case 47:
			stop();
			play(312, 1);
			rideTarget.activate();
			rideTarget.setMountState(3);
			rideTarget.stop();
			break;
		case 48:
			playRideAnim(39, -1, 1, 5, -1, true);
			break;
		case 49:
		{
			// The riding attack faces aimAngle when there is a target, otherwise DEFAULT_ANGLE,
			// and plays RIDE_ANIMS for that facing.
			int facingAngle = aimAngle;
			if (target == null)
			{
				facingAngle = AngleTable.DEFAULT_ANGLE;
			}
			setFacing(Entity.toDirection(facingAngle));
			int[] rideAnims = LookupTables.RIDE_ANIMS;
			playRideAnim(rideAnims[this.attrs[21]], 1, 1, 5, -1, true);
			break;
		}
		// Grab while riding: anim 43 when the target is to the right, 44 otherwise.
		case 50:
			setDirection(0);
			if (x - target.x < 0)
			{
				play(43, 1);
				break;
			}
			play(44, 1);
			break;
		case 52:
			playRideAnim(animId(), 1, 1, 5, 1, true);
			rideTarget.setRideState(4);
			break;
		case 53:
			vx = 0;
			playRideAnim(6, 1, 12, 10, 1, true);
			rideTarget.setRideState(5);
			GameCanvas.playSoundOnce(12);
			break;
		case 54:
			play(3, 1);
			break;
		case 55:
			play(3, 1);
			break;
		case 56:
			vx = 0;
			ax = 0;
			vy = 0;
			ay = 0;
			play(3, 1);
			break;
		case 57:
			play(3, 1);
			break;
		case 58:
			play(3, -1);
			break;
		case 59:
			stop();
			play(110, 1);
			break;
		case 60:
			stop();
			play(113, 1);
			break;
		case 61:
			stop();
			play(107, 1);
			GameCanvas.playSoundOnce(44);
			break;
		// Warp: rises 7680 (30 px) in place. State 66 warps to the target instead when there is
		// one.
		case 65:
			destX = x;
			destY = y - 7680;
			setDirection(0);
			play(110, 1);
			break;
		case 66:
			setDirection(0);
			if (target != null)
			{
				destX = target.x;
				destY = target.y;
				play(77, 1);
			}
			else
			{
				destX = x;
				destY = y - 7680;
				play(110, 1);
			}
			GameCanvas.playSoundOnce(30);
			break;
		case 67:
			// Quick-time: picks one of four key masks at random, first choosing left/right or
			// up/down with equal chance.
			stop();
			play(5, -1);
			if (GameCanvas.randomBoolean())
			{
				requiredKey = GameCanvas.randomBoolean() ? 4112 : 8256;
				break;
			}
			requiredKey = GameCanvas.randomBoolean() ? 1028 : 2304;
			break;
		case 69:
			GameCanvas.enterCameraMode(11);
			break;
		case 70:
			play(322, 1);
			break;
		case 71:
			play(352, 1);
			break;
		case 72:
			play(332, -1);
			break;
		case 73:
			GameCanvas.setCameraMode(4);
			if (isOnClimbable())
			{
				play(128, -1);
				break;
			}
			play(157, -1);
			break;
		case 74:
			if (isOnClimbable())
			{
				play(131, 1);
			}
			else
			{
				play(227, 1);
			}
			this.attrs[15]--;
			if (this.attrs[15] <= 0)
			{
				this.attrs[15] = 0;
			}
			break;
		case 75:
		case 76:
			stop();
			setDirection(4);
			if (newState == 75)
			{
				play(65, 1);
				break;
			}
			play(68, 1);
			break;
		case 77:
		{
			// Carrying: if the body box overlaps something solid, searches up, right, down and
			// then left, 0..14 px each way, for a free spot and moves there. With none found, the
			// position is kept.
			play(202, -1);
			attachPoint();
			int pixelX = x >> 8;
			int pixelY = y >> 8;
			int left = bounds[0] >> 8;
			int top = bounds[1] >> 8;
			int right = bounds[2] >> 8;
			int bottom = bounds[3] >> 8;
			if (!isAreaFree(pixelX, pixelY, left, top, right, bottom))
			{
				for (int i = 0; i <= 6; i += 2)
				{
					int dx = 0;
					int dy = 0;
					if (i == 0)
					{
						dy = -1;
					}
					else if (i == 2)
					{
						dx = 1;
					}
					else if (i == 4)
					{
						dy = 1;
					}
					else if (i == 6)
					{
						dx = -1;
					}
					for (int j = 0; j < 15; j++)
					{
						if (isAreaFree(pixelX + j * dx, pixelY + j * dy, left + j * dx, top + j * dy, right + j * dx,
								bottom + j * dy))
						{
							x = pixelX + j * dx << 8;
							y = pixelY + j * dy << 8;
							this.state = newState;
							return;
						}
					}
				}
			}
			break;
		}
		case 78:
		{
			// The menu remembers the state it opened from. Chapter 0 shows only slot 0, chapter 1
			// slots 0 and 1, chapter 3 slots 0, 1 and 3, and other chapters all slots; hidden
			// slots lose all their bits.
			prevState = state;
			menuChoice = -1;
			menuPanel = GameCanvas.createSprite(13, 1, false);
			if (GameCanvas.mapTutorialActive)
			{
				GameCanvas.ackReceived = false;
			}
			if (GameCanvas.chapter == 0)
			{
				for (int i = 0; i < menuSlotFlags.length; i++)
				{
					if (i == 0)
					{
						menuSlotFlags[i] |= 1;
					}
					else
					{
						menuSlotFlags[i] = 0;
					}
				}
			}
			else if (GameCanvas.chapter == 1)
			{
				for (int i = 0; i < menuSlotFlags.length; i++)
				{
					if (i != 0 && i != 1)
					{
						menuSlotFlags[i] = 0;
					}
					else
					{
						menuSlotFlags[i] |= 1;
					}
				}
			}
			else if (GameCanvas.chapter == 3)
			{
				for (int i = 0; i < menuSlotFlags.length; i++)
				{
					if (i != 0 && i != 1 && i != 3)
					{
						menuSlotFlags[i] = 0;
					}
					else
					{
						menuSlotFlags[i] |= 1;
					}
				}
			}
			else
			{
				for (int i = 0; i < menuSlotFlags.length; i++)
				{
					menuSlotFlags[i] |= 1;
				}
			}
			// Shown slots become selectable, except that swimming clears bit 2 on every shown slot
			// but 1, which keeps its old bit. Slot 3 is also unselectable when attrs[15] is 0.
			for (int i = 0; i < menuSlotFlags.length; i++)
			{
				if (GameCanvas.player.isSwimming())
				{
					if (i != 1 && (menuSlotFlags[i] & 1) != 0)
					{
						menuSlotFlags[i] &= ~2;
					}
				}
				else if ((menuSlotFlags[i] & 1) != 0)
				{
					menuSlotFlags[i] |= 2;
				}
			}
			if (attrs[15] == 0 && (menuSlotFlags[3] & 1) != 0)
			{
				menuSlotFlags[3] &= ~2;
			}
			break;
		}
		default:
			break;
		}
		// Stored last, after the entry work, so that work still sees the old state, as case 25
		// does when checking for 77.
		this.state = newState;
	}

	/**
	 * Returns to the state saved before an attack or the out-of-magic pause; -1 means ground idle.
	 * Ground idle only replays its animation, while 12 and 77 rerun their entry work.
	 */
	private void restorePrevState()
	{
		if (prevState < 0)
		{
			prevState = 2;
		}
		switch (prevState)
		{
		case 2:
			play(157, -1);
			break;
		case 12:
			setState(12);
			break;
		case 77:
			setState(77);
			break;
		default:
			break;
		}
		state = prevState;
		prevState = -1;
	}

	/**
	 * Timers and animations always advance. Blocking dialogs, pause and cutscenes stop the rest.
	 * scripted means skip when invisible and do not drain stamina.
	 */
	public final void update(boolean scripted)
	{
		// The blink, animations and timing bar advance even when the rest of the update is
		// skipped.
		preUpdate();
		sortY = this.y;
		if (attrs[23] > 0)
		{
			attrs[23]--;
		}
		if (anim != null)
		{
			anim.advance(GameCanvas.frameDelta);
		}
		if (overlayAnim != null)
		{
			overlayAnim.advance(GameCanvas.frameDelta);
		}
		if (auxAnim != null)
		{
			auxAnim.advance(GameCanvas.frameDelta);
		}
		if (extraAnim != null)
		{
			extraAnim.advance(GameCanvas.frameDelta);
		}
		if (timingBar != null)
		{
			timingBar.advance(GameCanvas.frameDelta);
		}
		// A blocking dialog halts everything else, except in cursor mode.
		if (GameCanvas.activeDialog != null && GameCanvas.activeDialog.isBlocking() && !isCursorMode())
		{
			return;
		}
		if (!directionKeysEnabled)
		{
			GameCanvas.clearKeys(16350);
		}
		// The cooldown ticks down even for scripted or invisible updates, because those only
		// return after this point.
		cooldownTicks--;
		if (cooldownTicks <= 0)
		{
			cooldownTicks = 0;
		}
		if (scripted && !isVisible() || GameCanvas.suspended || GameCanvas.viewAnchorActive)
		{
			return;
		}
		// The pool attrs[8] refills by frameDelta * 8 per tick once attrs[9], the ticks since
		// focus last drained it, reaches STAMINA_REGEN_DELAY. The refill is capped at attrs[7].
		if (!focusActive)
		{
			attrs[9]++;
			if (attrs[9] >= ConstantsK.STAMINA_REGEN_DELAY)
			{
				attrs[8] += GameCanvas.frameDelta << 3;
			}
			if (attrs[8] > attrs[7])
			{
				attrs[8] = attrs[7];
			}
		}
		// Cleared each tick, so only a setDirection call this tick marks a move direction.
		attrs[22] = -1;
		// Out of magic outside the exempt states: the player stops, remembers where to return, and
		// plays overlay 31 on sprite 12 for MAGIC_COSTS[2] ticks (state 25). While carrying (77),
		// magic is simply refilled.
		if (attrs[13] <= 0 && state != 0 && state != 25 && state != 4 && state != 5 && state != 29
				&& state != 26 && state != 67 && !isCursorMode())
		{
			GameCanvas.playSoundOnce(23);
			if (state != 77)
			{
				vx = 0;
				vy = 0;
				if (state == 77)
				{
					prevState = 77;
				}
				else if (state == 12)
				{
					prevState = 12;
				}
				else
				{
					prevState = 2;
				}
				setState(25);
				if (overlayAnim == null)
				{
					overlayAnim = new SoundPlayer(GameCanvas.sprites[12], screenX, screenY);
				}
				else if (overlayAnim.getSpriteData() != GameCanvas.sprites[12])
				{
					overlayAnim.setAnimation(GameCanvas.sprites[12]);
				}
				updateScreenPos();
				overlayAnim.setPosition(screenX, screenY);
				overlayAnim.setAnimation(31, 1);
				attrs[18] = LookupTables.MAGIC_COSTS[2];
			}
			else
			{
				attrs[13] = LookupTables.MAGIC_COSTS[0];
			}
		}
		// A hit or a miss ends once the bar's animation finishes. A hit frees input at once, while
		// a miss only moves on to minigame state 3.
		switch (minigameState)
		{
		case 1:
			if (timingBar.isFinished())
			{
				minigameState = 4;
				timingBar = null;
				acceptInput = true;
			}
			break;
		case 2:
			if (timingBar.isFinished())
			{
				minigameState = 3;
			}
			break;
		default:
			break;
		}
		// Enemy shots of the listed kinds hit when they overlap the hit box. The exception is a
		// shot above the player whose reversed heading lies between arcStart and arcEnd, which the
		// climb wall blocks.
		if (isVulnerable())
		{
			for (int i = 0; i < GameCanvas.activeShotCount; i++)
			{
				Entity shot;
				if ((shot = GameCanvas.activeShots[i]) != null && shot.state != 2 && (shot.attrs[0] == 5 || shot.attrs[0] == 6
						|| shot.attrs[0] == 8 || shot.attrs[0] == 17 || shot.attrs[0] == 18 || shot.attrs[0] == 13
						|| shot.attrs[0] == 19 || shot.attrs[0] == 20))
				{
					int blocked;
					if (shot.elevation > elevation)
					{
						int shotHeading = shot.attrs[14];
						if (isAngleBetween((shotHeading + AngleTable.angle180) % AngleTable.angle360, arcStart, arcEnd))
						{
							blocked = 1;
						}
						else
						{
							blocked = 0;
						}
					}
					else
					{
						blocked = 0;
					}
					if (blocked == 0 && GameCanvas.spriteOverlapsRect(shot, hitBox))
					{
						takeDamage(shot, Entity.damageOf(shot.attrs[0]), 0);
						shot.state = 2;
						if (isOnCannon())
						{
							shot.attrs[17] = 3;
						}
					}
				}
			}
		}
		// Camera mode 0 is forced except in plain ground idle, attack (4), stagger (17), climb
		// idle (12), casting or riding.
		if ((state != 2 || state == 2 && isPlaying(187)) && state != 4 && state != 17 && state != 12 && !isBusyCasting() && !isRiding())
		{
			GameCanvas.setCameraMode(0);
		}
		if (focusActive && isSealing() && isTargetMode())
		{
			GameCanvas.setCameraMode(0);
		}
		if (!isOnCannon())
		{
			// In the seal aim state, the target becomes the last sealable type 12 or unsealed type
			// 11 under the sight.
			if (state == 72)
			{
				target = null;
				for (int i = 0; i < GameCanvas.activeCount; i++)
				{
					Entity candidate;
					if ((candidate = GameCanvas.activeObjects[i]) != null)
					{
						if (!Entity.isIgnored(candidate, this) && (candidate.type == 12 && candidate.isSealable()
								|| candidate.type == 11 && !candidate.isSealed()))
						{
							candidate.computeBounds(0);
							if (GameCanvas.rectsOverlap(GameCanvas.sight.hitBox, candidate.hitBox))
							{
								target = candidate;
							}
						}
					}
				}
			}
			else
			{
				if (canTarget())
				{
					// Gathers up to 10 valid targets, then sorts them nearest first with a simple
					// swap sort.
					candidateCount = 0;
					for (int i = 0; i < 10; i++)
					{
						Player.nearbyCandidates[i] = null;
					}
					int i = 0;
					while (true)
					{
						if (i < GameCanvas.activeCount)
						{
							Entity candidate = GameCanvas.activeObjects[i];
							if (!isValidTarget(candidate))
							{
								i++;
								continue;
							}
							Player.nearbyCandidates[candidateCount++] = candidate;
							if (candidateCount < 10)
							{
								i++;
								continue;
							}
						}
						for (int j = 0; j < 9 && Player.nearbyCandidates[j] != null; j++)
						{
							for (int k = j + 1; k < 10 && Player.nearbyCandidates[k] != null; k++)
							{
								int dist = GameCanvas.approxDistanceBetween(this, Player.nearbyCandidates[j]);
								int dist1;
								if ((dist1 = GameCanvas.approxDistanceBetween(this, Player.nearbyCandidates[k])) < dist)
								{
									Entity swap = Player.nearbyCandidates[j];
									Player.nearbyCandidates[j] = Player.nearbyCandidates[k];
									Player.nearbyCandidates[k] = swap;
								}
							}
						}
						// Outside aiming, a lock follows its slot, stepping back to the nearest
						// filled slot if the list got shorter.
						if (lockIndex != -1 && !isAiming())
						{
							if (Player.nearbyCandidates[lockIndex] == null)
							{
								while (--lockIndex != -1 && Player.nearbyCandidates[lockIndex] == null) {}
							}
							if (lockIndex != -1 && target != Player.nearbyCandidates[lockIndex])
							{
								target = Player.nearbyCandidates[lockIndex];
							}
						}
						// The lock drops when the target is gone, off screen or no longer valid.
						if (target != null && !target.isOnScreen(0) || target == null || !isValidTarget(target))
						{
							lockIndex = -1;
						}
						// With a lock, the player aims at the locked target and lockStrength is
						// derived from the distance; for example, distance 84 gives (10 - 4) * 3 =
						// 18.
						if (lockIndex != -1)
						{
							aimAngle = angleTo(target, 0, 0);
							int dist = GameCanvas.approxDistanceFixed(target.x, target.y, x, y);
							if (GameCanvas.controlScheme() != 1 && GameCanvas.controlScheme() != 2)
							{
								if (dist < 30)
								{
									lockStrength = 33;
								}
								else
								{
									lockStrength = (10 - dist / 21) * 3;
								}
							}
							if (focusActive)
							{
								if (dist < 30)
								{
									lockStrength = 33;
									GameCanvas.setCameraMode(0);
									break;
								}
								lockStrength = (10 - dist / 21) * 3;
								GameCanvas.setCameraMode(0);
							}
							break;
						}
						// Without a lock, the search runs by radius: 240, or 450 when riding, or
						// 75 in cursor mode. Each match shrinks the radius to its own distance, so
						// the nearest valid candidate wins.
						Entity previous = null;
						if (target != null)
						{
							previous = target;
						}
						else if (!isRiding())
						{
							GameCanvas.setCameraMode(0);
						}
						// Outside aiming, the old target is dropped and chosen afresh; while
						// aiming, an on-screen target is kept.
						if (!isAiming() || target != null && !target.isOnScreen(0))
						{
							target = null;
						}
						int searchRadius = 240;
						if (isRiding())
						{
							searchRadius = 450;
						}
						if (isCursorMode())
						{
							searchRadius = 75;
						}
						for (int j = 0; j < GameCanvas.activeCount; j++)
						{
							Entity candidate;
							if ((candidate = GameCanvas.activeObjects[j]) != null && isValidTarget(candidate))
							{
								int originX = x;
								int originY = y;
								if (isCursorMode())
								{
									originX = GameCanvas.camLeft + 88 << 8;
									originY = GameCanvas.camTop + 110 << 8;
								}
								int dist;
								int matchDistance;
								if ((dist = GameCanvas.approxDistanceFixed(candidate.x, candidate.y, originX, originY)) > searchRadius)
								{
									matchDistance = -1;
								}
								else
								{
									int maxAngle = GameCanvas.degreesToAngle(180);
									candidateAngle = angleToEntity(candidate);
									matchDistance = !isCursorMode() && GameCanvas.angleOfVector(GameCanvas.absoluteValue(0), GameCanvas.absoluteValue(0)) > maxAngle ? -1 : dist;
								}
								if (matchDistance != -1 && (!isAiming() || target == null || !isValidTarget(target)))
								{
									target = candidate;
									searchRadius = matchDistance;
									aimAngle = candidateAngle;
								}
								if (target == candidate)
								{
									aimAngle = candidateAngle;
								}
							}
						}
						// searchRadius now holds the chosen target's distance, or the start radius
						// when nothing matched, and it feeds lockStrength.
						if (target == previous)
						{
							if (focusActive)
							{
								if (searchRadius < 30)
								{
									lockStrength = 33;
									GameCanvas.setCameraMode(0);
								}
								else
								{
									lockStrength = (10 - searchRadius / 21) * 3;
									GameCanvas.setCameraMode(0);
								}
							}
						}
						else if (target != null && !isRiding())
						{
							GameCanvas.setCameraMode(0);
						}
						if (GameCanvas.controlScheme() != 1)
						{
							if (searchRadius < 30)
							{
								lockStrength = 33;
								break;
							}
							lockStrength = (10 - searchRadius / 21) * 3;
						}
						break;
					}
				}
				else if (dropsTarget())
				{
					target = null;
				}
				// Mask 262144 cycles the lock through nearbyCandidates.
				if (canTarget() && GameCanvas.isKeyHeld(262144))
				{
					if (Player.nearbyCandidates[0] != null)
					{
						// Cycles to the next filled slot, wrapping to 0. If that is already the
						// target, it moves one further, or stays where there is none.
						if (++lockIndex >= 10 || Player.nearbyCandidates[lockIndex] == null)
						{
							lockIndex = 0;
						}
						if (target != Player.nearbyCandidates[lockIndex])
						{
							target = Player.nearbyCandidates[lockIndex];
						}
						else if (++lockIndex < 10 && Player.nearbyCandidates[lockIndex] != null)
						{
							target = Player.nearbyCandidates[lockIndex];
						}
						else
						{
							lockIndex--;
						}
						// Re-aims at the new lock and recomputes lockStrength from its distance.
						aimAngle = angleToEntity(target);
						if (!isRiding())
						{
							GameCanvas.setCameraMode(0);
						}
						int dist;
						if ((dist = GameCanvas.approxDistanceFixed(target.x, target.y, x, y)) < 30)
						{
							lockStrength = 33;
						}
						else
						{
							lockStrength = (10 - dist / 21) * 3;
						}
					}
				}
			}
		}
		updateBoxes();
		// Attacking, striking or losing canFocus ends focus at once.
		if (state == 4 || state == 31 || !canFocus)
		{
			focusActive = false;
			focus = 0;
		}
		if (focusLevel == 0)
		{
			focusActive = false;
		}
		// focusTimer adds frameDelta and stops at 1000.
		focusTimer += GameCanvas.frameDelta;
		if (focusTimer >= 1000)
		{
			focusTimer = 1000;
		}
		if (focusActive)
		{
			focus += 20;
			if (focus >= 100 || inSpiritWorld())
			{
				focus = 100;
			}
			// Scripted updates keep focus without draining the pool. Draining also resets the
			// regen delay count attrs[9].
			if (!scripted)
			{
				attrs[8] -= GameCanvas.frameDelta;
				attrs[9] = 0;
			}
			if (attrs[8] <= 0)
			{
				attrs[8] = 0;
				focusActive = false;
			}
		}
		else
		{
			focus -= 40;
			if (focus <= 0 || inSpiritWorld())
			{
				focus = 0;
			}
		}
		// A slide only survives while walking.
		if (state != 3)
		{
			slideDir = 0;
		}
		// After 48 ticks without damage and outside knockdown, health grows by 1% of the maximum
		// per tick, so a maximum of 200 heals 2 a tick, up to 200.
		if (state != 17 && state != 26)
		{
			if (++regenTimer >= 48 && attrs[2] <= attrs[1])
			{
				attrs[2] += attrs[1] / 100;
				if (attrs[2] >= attrs[1])
				{
					attrs[2] = attrs[1];
				}
			}
		}
		else
		{
			regenTimer = 0;
		}
		// 0 means no override; updateJumpDown may set a value during the switch.
		sortY = 0;
		switch (state)
		{
		case 0:
			ensureEffect();
			init();
			break;
		case 2:
		{
			elevation = 12800;
			// Step animation 187 moves the player 640 (2.5 px) per tick along climbDir. The six
			// ticks given by the climb states cover 3840, one 15 px cell, and then idle resumes.
			if (isPlaying(187))
			{
				moveTimer--;
				switch (climbDir)
				{
				case 1:
					vy = -640;
					break;
				case 2:
					vx = -640;
					break;
				case 3:
					vy = 640;
					break;
				case 4:
					vx = 640;
					break;
				default:
					break;
				}
				if (moveTimer < 0)
				{
					play(157, -1);
					climbDir = 0;
					vy = 0;
					vx = 0;
				}
				else
				{
					move();
				}
			}
			// Checks action first, then movement, item use and focus; at most one of them runs per
			// tick.
			if (isActionPressed())
			{
				vx = 0;
				vy = 0;
				attack(2);
				break;
			}
			// Walking starts only on a walkable tile and not in the middle of a step.
			if (GameCanvas.isKeyDown(16350) && !isPlaying(187))
			{
				GameCanvas.setCameraMode(0);
				updateTiles();
				if (isWalkable(neighbors[8]))
				{
					faceInputDirection();
					play(182, -1);
					setState(3);
				}
				break;
			}
			if (GameCanvas.isKeyHeld(524288))
			{
				GameCanvas.setCameraMode(0);
				useItem(2);
				break;
			}
			if (GameCanvas.isKeyHeld(1) && canFocus && focusEnabled)
			{
				toggleFocus();
				if (focusActive)
				{
					play(172, -1);
				}
			}
			break;
		}
		case 3:
		{
			elevation = 12800;
			handleMovement(2);
			if (isActionPressed())
			{
				vx = 0;
				vy = 0;
				attack(2);
			}
			break;
		}
		case 4:
		{
			// Anim 157 playing means idle has replaced the attack, so the state follows it.
			if (isPlaying(157))
			{
				setState(2);
				break;
			}
			// At the end of the animation, a held action with magic left chains another shot;
			// otherwise restorePrevState returns to the saved state.
			if (anim.isFinished())
			{
				if (isActionPressed() && attrs[13] > 0)
				{
					attack(prevState);
					break;
				}
				restorePrevState();
				break;
			}
			if (target != null)
			{
				attackAngle = angleTo(target, 0, 0);
			}
			computeBounds(2);
			if (!GameCanvas.isAutoAim())
			{
				faceEntity(GameCanvas.sight);
			}
			// The shot leaves on the tick the fire point is set. Unless the global lock is on, a
			// normal shot adds to the combo and uses a charge.
			if (!GameCanvas.isRectEmpty(firePoint))
			{
				if (!Entity.isLocked() && !isAltFire())
				{
					Entity.addCombo(1);
					Entity.consumeCharge();
				}
				int shotAngle = attackAngle;
				if (!GameCanvas.isAutoAim())
				{
					shotAngle = GameCanvas.angleOfVector(GameCanvas.sight.x - firePoint[0], GameCanvas.sight.y - firePoint[1]);
				}
				Entity shot;
				// Flag 512 on either the target or the player gives the shot flag 0x200 as well.
				if (target != null && (target.hasFlag(512) || hasFlag(512)))
				{
					shot = GameCanvas.createShot(altFireValue(), shotAngle, firePoint[0], firePoint[1],
							attackPower(), x, y, true, 0, flags | 0x200);
				}
				else
				{
					shot = GameCanvas.createShot(altFireValue(), shotAngle, firePoint[0], firePoint[1],
							attackPower(), x, y, true, 0, flags);
				}
				shot.source = this;
				setAltFire(false);
			}
			break;
		}
		case 5:
		{
			// The alt shot fires the same way as state 4, but adds no combo, uses no charge and
			// ends in idle instead of a chain.
			if (isPlaying(157))
			{
				setState(2);
				break;
			}
			if (anim.isFinished())
			{
				idle();
				break;
			}
			if (target != null)
			{
				attackAngle = angleTo(target, 0, 0);
			}
			computeBounds(2);
			if (!GameCanvas.isAutoAim())
			{
				faceEntity(GameCanvas.sight);
			}
			if (!GameCanvas.isRectEmpty(firePoint))
			{
				int shotAngle = attackAngle;
				if (!GameCanvas.isAutoAim())
				{
					shotAngle = GameCanvas.angleOfVector(GameCanvas.sight.x - firePoint[0], GameCanvas.sight.y - firePoint[1]);
				}
				if (target != null && (target.hasFlag(512) || hasFlag(512)))
				{
					GameCanvas.createShot(altFireValue(), shotAngle, firePoint[0], firePoint[1],
							attackPower(), x, y, true, 0, flags | 0x200);
				}
				else
				{
					GameCanvas.createShot(altFireValue(), shotAngle, firePoint[0], firePoint[1],
							attackPower(), x, y, true, 0, flags);
				}
				setAltFire(false);
			}
			break;
		}
		case 6:
		{
			// Swim idle: steering switches to swimming (7), and key mask 1 toggles focus.
			scanWater();
			if (GameCanvas.isKeyDown(16350))
			{
				handleMovement(7);
				setState(7);
				break;
			}
			if (GameCanvas.isKeyHeld(1) && canFocus && focusEnabled)
			{
				toggleFocus();
			}
			break;
		}
		case 7:
		{
			// Swimming goes back to swim idle as soon as the keys are released.
			scanWater();
			if (GameCanvas.isKeyDown(16350))
			{
				handleMovement(7);
				break;
			}
			setState(6);
			break;
		}
		case 9:
		{
			// Step-mode idle: a press turns toward the key and starts stepping (10) when the point
			// one step ahead, 15 px away, is not solid.
			if (GameCanvas.isKeyDown(15700))
			{
				faceInputDirection();
				int dir = moveDirection();
				int aheadX = x >> 8;
				int aheadY = y >> 8;
				if (dir == 0)
				{
					aheadY -= 15;
				}
				else if (dir == 4)
				{
					aheadY += 15;
				}
				else if (dir == 6)
				{
					aheadX -= 15;
				}
				else if (dir == 2)
				{
					aheadX += 15;
				}
				if (!isSolid(GameCanvas.tileValueAt(aheadX, aheadY)))
				{
					setState(10);
				}
			}
			break;
		}
		case 10:
		{
			// With the key still pointing the same way and the step animation done, the player
			// jumps 7680 (30 px) vertically or 7296 (28.5 px) horizontally if the landing is free.
			// If the key changes or is released, takeStepOrRepeatLast moves once and the state
			// returns to 9.
			if (GameCanvas.isKeyDown(15700))
			{
				int oldDir = direction();
				faceInputDirection();
				if (oldDir == -1 || oldDir == direction())
				{
					if (anim.isFinished())
					{
						int dir;
						if ((dir = direction()) == 0)
						{
							stepX = 0;
							stepY = -7680;
						}
						else if (dir == 4)
						{
							stepX = 0;
							stepY = 7680;
						}
						else if (dir == 6)
						{
							stepX = -7296;
							stepY = 0;
						}
						else if (dir == 2)
						{
							stepX = 7296;
							stepY = 0;
						}
						if (!isSolid(GameCanvas.tileValueAt(x + stepX >> 8, y + stepY >> 8)))
						{
							x += stepX;
							y += stepY;
							play(140, 1);
							break;
						}
						x += lastStepX;
						y += lastStepY;
						setState(9);
						break;
					}
					computeStep();
					if (!isSolid(GameCanvas.tileValueAt(x + stepX >> 8, y + stepY >> 8)))
					{
						break;
					}
				}
			}
			takeStepOrRepeatLast();
			setState(9);
			break;
		}
		case 11:
		{
			// The slow-walk state 11 idles in place with anim 192 when no key is down.
			if (GameCanvas.isKeyDown(16350))
			{
				handleMovement(11);
				break;
			}
			vx = 0;
			vy = 0;
			play(192, -1);
			break;
		}
		case 12:
		{
			// Climb idle sets elevation 5120 and recomputes the arc every tick; leaving the
			// climbable tile returns to ground idle.
			updateTiles();
			if (!isOnClimbable())
			{
				setState(2);
				break;
			}
			elevation = 5120;
			computeArc();
			if (isPlaying(172))
			{
				vx = 0;
				vy = 0;
			}
			if (isPlaying(172) && anim.isFinished())
			{
				play(128, -1);
			}
			// For each direction, at the tile's open side the player steps off if the cell beyond
			// is walkable (state 2, anim 187, moveTimer 6) and otherwise stays put. At the wall
			// side it waits to vault (state 22). With neither, it starts moving along the wall
			// (state 13).
			if (GameCanvas.isKeyDown(16350) && isWalkable(neighbors[8]))
			{
				int column = (x >> 8) / 15;
				int row = (y >> 8) / 15;
				if (GameCanvas.isKeyDown(1038))
				{
					setDirection(0);
					if (Entity.facesSouth(neighbors[8]))
					{
						if (isWalkable(GameCanvas.tileTypeAtCell(column, row - 1)))
						{
							play(187, 1);
							moveTimer = 6;
							state = 2;
							climbDir = 1;
							break;
						}
						setState(12);
						break;
					}
					if (Entity.facesNorth(neighbors[8]))
					{
						moveTimer = 6;
						state = 22;
						break;
					}
				}
				if (GameCanvas.isKeyDown(2944))
				{
					setDirection(4);
					if (Entity.facesNorth(neighbors[8]))
					{
						if (isWalkable(GameCanvas.tileTypeAtCell(column, row + 1)))
						{
							play(187, 1);
							moveTimer = 6;
							state = 2;
							climbDir = 3;
							break;
						}
						setState(12);
						break;
					}
					if (Entity.facesSouth(neighbors[8]))
					{
						moveTimer = 6;
						state = 22;
						break;
					}
				}
				if (GameCanvas.isKeyDown(4242))
				{
					setDirection(6);
					if (Entity.facesEast(neighbors[8]))
					{
						if (isWalkable(GameCanvas.tileTypeAtCell(column - 1, row)))
						{
							play(187, 1);
							moveTimer = 6;
							state = 2;
							climbDir = 2;
							break;
						}
						setState(12);
						break;
					}
					if (Entity.facesWest(neighbors[8]))
					{
						moveTimer = 6;
						state = 22;
						break;
					}
				}
				if (GameCanvas.isKeyDown(8776))
				{
					setDirection(2);
					if (Entity.facesWest(neighbors[8]))
					{
						if (isWalkable(GameCanvas.tileTypeAtCell(column + 1, row)))
						{
							play(187, 1);
							moveTimer = 6;
							state = 2;
							climbDir = 4;
							break;
						}
						setState(12);
						break;
					}
					if (Entity.facesEast(neighbors[8]))
					{
						moveTimer = 6;
						state = 22;
						break;
					}
				}
				setState(13);
			}
			if (isActionPressed())
			{
				vx = 0;
				vy = 0;
				attack(12);
				break;
			}
			if (GameCanvas.isKeyHeld(524288))
			{
				GameCanvas.setCameraMode(0);
				useItem(12);
				break;
			}
			// Pad state 3 toggles focus while climbing.
			if (GameCanvas.getPadState(0) == 3 && canFocus && focusEnabled)
			{
				toggleFocus();
				if (focusActive)
				{
					faceTile(updateTiles());
					play(128, -1);
				}
			}
			break;
		}
		case 13:
		{
			updateTiles();
			if (!isOnClimbable())
			{
				setState(2);
				break;
			}
			elevation = 5120;
			computeArc();
			// Moving along the wall follows the same step-off and vault rules as state 12.
			// Otherwise it moves 1280 (5 px) vertically or 1536 (6 px) sideways through collision
			// and move, and releasing the keys returns to state 12.
			if (GameCanvas.isKeyDown(16350))
			{
				if (isWalkable(neighbors[8]))
				{
					vx = 0;
					vy = 0;
					int column = (x >> 8) / 15;
					int row = (y >> 8) / 15;
					if (GameCanvas.isKeyDown(1038))
					{
						if (Entity.facesSouth(neighbors[8]))
						{
							if (isWalkable(GameCanvas.tileTypeAtCell(column, row - 1)))
							{
								setDirection(0);
								play(187, 1);
								moveTimer = 6;
								state = 2;
								climbDir = 1;
								break;
							}
							setState(12);
							break;
						}
						if (Entity.facesNorth(neighbors[8]))
						{
							setDirection(0);
							moveTimer = 6;
							state = 22;
							break;
						}
						setDirection(0);
						vy = -1280;
					}
					else if (GameCanvas.isKeyDown(2944))
					{
						if (Entity.facesNorth(neighbors[8]))
						{
							if (isWalkable(GameCanvas.tileTypeAtCell(column, row + 1)))
							{
								setDirection(4);
								play(187, 1);
								moveTimer = 6;
								state = 2;
								climbDir = 3;
								break;
							}
							setState(12);
							break;
						}
						if (Entity.facesSouth(neighbors[8]))
						{
							moveTimer = 6;
							state = 22;
							break;
						}
						setDirection(4);
						vy = 1280;
					}
					else if (GameCanvas.isKeyDown(4242))
					{
						if (Entity.facesEast(neighbors[8]))
						{
							if (isWalkable(GameCanvas.tileTypeAtCell(column - 1, row)))
							{
								setDirection(6);
								play(187, 1);
								moveTimer = 6;
								state = 2;
								climbDir = 2;
								break;
							}
							setState(12);
							break;
						}
						if (Entity.facesWest(neighbors[8]))
						{
							vx = 0;
							vy = 0;
							moveTimer = 6;
							state = 22;
							break;
						}
						setDirection(6);
						vx = -1536;
					}
					else if (GameCanvas.isKeyDown(8776))
					{
						if (Entity.facesWest(neighbors[8]))
						{
							if (isWalkable(GameCanvas.tileTypeAtCell(column + 1, row)))
							{
								setDirection(2);
								play(187, 1);
								moveTimer = 6;
								state = 2;
								climbDir = 4;
								break;
							}
							setState(12);
							break;
						}
						if (Entity.facesEast(neighbors[8]))
						{
							vx = 0;
							vy = 0;
							moveTimer = 6;
							state = 22;
							break;
						}
						setDirection(2);
						vx = 1536;
					}
					play(187, -1);
					resolveCollision();
					move();
				}
			}
			else
			{
				vx = 0;
				vy = 0;
				setState(12);
			}
			if (isActionPressed())
			{
				vx = 0;
				vy = 0;
				attack(12);
				break;
			}
			if (GameCanvas.isKeyHeld(524288))
			{
				useItem(12);
			}
			break;
		}
		case 14:
		{
			// Edge hold: keeping the key toward the edge counts moveTimer down. Once it drops
			// below 0, attrs[5] of -1 hops off (state 15); otherwise key 1 << attrs[6] must be
			// down to play attrs[5] and walk off (21).
			if (climbDir == 3 && GameCanvas.isKeyDown(2944) || climbDir == 1 && GameCanvas.isKeyDown(1038)
					|| climbDir == 2 && GameCanvas.isKeyDown(4242) || climbDir == 4 && GameCanvas.isKeyDown(8776))
			{
				if (--moveTimer < 0)
				{
					if (attrs[5] != -1)
					{
						// 1 << attrs[6] is 4, 256, 16 or 64 for attrs[6] values 2, 8, 4 and 6,
						// mapped to key masks 1028, 2304, 4112 and 8256.
						int key;
						if ((key = 1 << attrs[6]) == 4)
						{
							key = 1028;
						}
						else if (key == 256)
						{
							key = 2304;
						}
						else if (key == 16)
						{
							key = 4112;
						}
						else if (key == 64)
						{
							key = 8256;
						}
						if (GameCanvas.isKeyDown(key))
						{
							play(attrs[5], 1);
							state = 21;
							break;
						}
					}
					else if (climbDir == 2 && GameCanvas.isKeyDown(4242) || climbDir == 4 && GameCanvas.isKeyDown(8776)
							|| climbDir == 1 && GameCanvas.isKeyDown(1038) || climbDir == 3 && GameCanvas.isKeyDown(2944))
					{
						setState(15);
					}
				}
				updateTiles();
				break;
			}
			setState(12);
			break;
		}
		case 15:
		{
			// Hop: moves 1536 per tick in the facing direction. At the end, the player re-attaches
			// with anim 172 if it is on a climbable tile.
			if (isPlaying(107))
			{
				switch (direction())
				{
				case 0:
					vy = -1536;
					break;
				case 2:
					vx = 1536;
					break;
				case 4:
					vy = 1536;
					break;
				case 6:
					vx = -1536;
					break;
				default:
					break;
				}
				resolveCollision();
				move();
				if (anim.isFinished())
				{
					if (isOnClimbable())
					{
						play(172, 1);
						state = 12;
						climbDir = 0;
						break;
					}
					setState(2);
				}
			}
			break;
		}
		case 16:
		{
			// Vault landing ends with a sound, the layer for the current level and ground idle.
			if (anim.isFinished())
			{
				GameCanvas.playSoundOnce(20);
				updateTiles();
				resetLayer();
				setState(2);
			}
			break;
		}
		case 17:
			updateRecover();
			break;
		case 18:
		{
			// Knockback slide: friction plus an opposing 1024 on each axis, until both speeds are
			// within 1024, then idle.
			applyFriction();
			int xSettled = 0;
			int ySettled = 0;
			ax = vx < 0 ? 1024 : -1024;
			if (GameCanvas.absoluteValue(vx) <= GameCanvas.absoluteValue(1024))
			{
				xSettled = 1;
			}
			ay = vy < 0 ? 1024 : -1024;
			if (GameCanvas.absoluteValue(vy) <= GameCanvas.absoluteValue(1024))
			{
				ySettled = 1;
			}
			if (xSettled != 0 && ySettled != 0)
			{
				stop();
				setState(2);
			}
			break;
		}
		case 19:
			updateCursor();
			break;
		case 20:
			updateRain();
			break;
		case 21:
		{
			// Walk-off: moves 1536 per tick toward the mirror side while the animation plays, then
			// returns to climb or ground idle. attrs[5] of 3 also shifts the player 30 px back and
			// 45 px up at the end.
			if ((isPlaying(3) || isPlaying(3)) && !anim.isFinished())
			{
				vx = 1536;
				if ((flags & 1) != 0)
				{
					vx = -1536;
				}
				move();
			}
			if (anim.isFinished())
			{
				vx = 0;
				vy = 0;
				if (attrs[5] == 3)
				{
					if ((flags & 1) != 0)
					{
						x += 7680;
						y -= 11520;
					}
					else
					{
						x -= 7680;
						y -= 11520;
					}
				}
				else if (attrs[5] == 3)
				{
					if ((flags & 1) != 0)
					{
						x -= 7680;
						y += 11520;
					}
					else
					{
						x += 7680;
						y += 11520;
					}
				}
				updateTiles();
				if (isOnClimbable())
				{
					setState(12);
					break;
				}
				setState(2);
			}
			break;
		}
		case 22:
		{
			// Vault wait: holding steering for moveTimer ticks tries tryVault; a failed vault or a
			// released key returns to climb idle.
			if (GameCanvas.isKeyDown(16350))
			{
				if (--moveTimer < 0)
				{
					if (tryVault(true))
					{
						state = 23;
						raiseLayer();
						// Anim 122 is played only to read its length; 119 is what shows. The vault
						// speed spreads toFixed(31) over both lengths, so 8 + 8 frames give
						// toFixed(31) / 16 per tick.
						play(122, 1);
						int length = animLength();
						play(119, 1);
						int totalLength = length + animLength();
						int vaultSpeed = GameCanvas.toFixed(31) / totalLength;
						switch (direction())
						{
						case 0:
							vy = -vaultSpeed;
							break;
						case 2:
							vx = vaultSpeed;
							break;
						case 4:
							vy = vaultSpeed;
							break;
						case 6:
							vx = -vaultSpeed;
							break;
						default:
							break;
						}
						break;
					}
					setState(12);
				}
				break;
			}
			setState(12);
			break;
		}
		case 23:
		{
			// Each tick of the vault carries the player on by the velocity state 22 set.
			move();
			// After the jump part (119) the player drops a layer and plays 122. After 122 it lands
			// with 125 in state 16.
			if (isPlaying(119))
			{
				if (animFrame() == 0)
				{
					GameCanvas.playSoundOnce(30);
				}
				if (anim.isFinished())
				{
					lowerLayer();
					play(122, 1);
				}
				break;
			}
			if (isPlaying(122) && anim.isFinished())
			{
				play(125, 1);
				state = 16;
				vx = 0;
				vy = 0;
			}
			break;
		}
		case 24:
		{
			// A negative attrs[16] stops the count.
			if (attrs[16] >= 0)
			{
				attrs[16]++;
			}
			// Time out: past the animation length the minigame ends as if idle, and input comes
			// back.
			if (attrs[16] > attrs[17])
			{
				idle();
				minigameState = 4;
				timingBar = null;
				acceptInput = true;
				break;
			}
			switch (minigameState)
			{
			case 0:
				// One press is judged against the hit window. Inside it, the bar plays anim 6 and
				// the player idles; outside it, the bar plays anim 7 and the count keeps running.
				if (isActionPressed())
				{
					if (attrs[16] >= hitWindowStart && attrs[16] <= hitWindowEnd)
					{
						idle();
						minigameState = 1;
						timingBar.setAnimation(6, 1);
					}
					else
					{
						minigameState = 2;
						timingBar.setAnimation(7, 1);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		case 25:
		{
			// Counts down the pause set from MAGIC_COSTS[2], then refills magic and returns to the
			// saved state.
			attrs[18]--;
			if (attrs[18] < 0)
			{
				attrs[13] = LookupTables.MAGIC_COSTS[0];
				restorePrevState();
				overlayAnim = null;
			}
			break;
		}
		case 26:
		{
			vx = 0;
			vy = 0;
			ax = 0;
			ay = 0;
			if (anim.isFinished())
			{
				GameCanvas.showGameOver();
			}
			break;
		}
		case 28:
		{
			// Follows the path at walking speed, facing path.targetX, path.targetY each tick.
			// Arrival (1) idles without keeping a swim.
			if (moveAlong(speedX(), GameCanvas.frameDelta) == 1)
			{
				returnToIdle(false);
				break;
			}
			setDirection(Entity.toDirection(GameCanvas.angleOfVector(path.targetX - x, path.targetY - y)));
			play(182, -1);
			break;
		}
		case 29:
		{
			// The lift ends in ground idle; state is written directly after the idle animation is
			// replayed.
			if (anim.isFinished())
			{
				state = 2;
				play(157, -1);
			}
			break;
		}
		case 30:
		{
			// Jump-on runs 83, then 86, a glide with vx = gap / (frames + 1), then 89, when the
			// player snaps onto destX, destY and the target reacts (39).
			if (anim.isFinished())
			{
				if (isPlaying(83))
				{
					play(86, 1);
					int frames = anim.sprite.getFrameCount(resolveAnim(86));
					vx = (destX - x) / (frames + 1);
					GameCanvas.playSoundOnce(30);
					break;
				}
				if (isPlaying(86))
				{
					GameCanvas.playSoundOnce(31);
					x = destX;
					y = destY;
					stop();
					play(89, 1);
					target.react(39);
					break;
				}
				if (isPlaying(89))
				{
					clearFlag(512);
					setLayer(20);
					setState(2);
				}
			}
			break;
		}
		case 31:
		case 32:
		{
			// Strike and push hit the target (react 49) on fire-point ticks; only the strike (31)
			// adds to the combo.
			if (anim.isFinished())
			{
				idle();
				break;
			}
			computeBounds(2);
			if (!GameCanvas.isRectEmpty(firePoint))
			{
				GameCanvas.playSoundOnce(31);
				target.react(49);
				if (state == 31)
				{
					Entity.addCombo(1);
				}
			}
			break;
		}
		case 33:
		case 34:
		case 35:
			updateClimbUp();
			break;
		case 36:
			updateDrop();
			break;
		case 37:
			updateLand();
			break;
		case 38:
			updateHang();
			break;
		case 39:
			startDrop();
			break;
		case 40:
			updateLedgeLand();
			break;
		case 41:
			updateFall();
			break;
		case 42:
		case 43:
			updateJumpDown();
			break;
		case 44:
			updateThrow();
			break;
		case 45:
			updateCannon();
			break;
		case 46:
		{
			vx = rideTarget.vx;
			vy = rideTarget.vy;
			x = rideTarget.x;
			y = rideTarget.y;
			if (anim.isFinished())
			{
				stop();
				GameCanvas.showGameOver();
			}
			break;
		}
		case 47:
		{
			if (anim.isFinished())
			{
				GameCanvas.showGameOver();
			}
			break;
		}
		case 48:
			updateRideMove();
			break;
		case 49:
			updateRideAttack();
			break;
		case 50:
			updateRideHold();
			break;
		case 52:
			followMount();
			break;
		case 53:
			updateMountStop();
			break;
		case 54:
			waitThenLedge();
			break;
		case 55:
			finishLedge();
			break;
		case 56:
			updateDescend();
			break;
		case 57:
			updateLedge();
			break;
		case 59:
		{
			if (anim.isFinished())
			{
				setState(60);
			}
			break;
		}
		case 60:
			updatePush();
			break;
		case 61:
			updateSlide();
			break;
		case 63:
			updateStunned();
			break;
		case 65:
			updateWarp();
			break;
		case 66:
			updateGrabWarp();
			break;
		case 67:
			updateQte();
			break;
		case 68:
			updateMapScroll();
			break;
		case 70:
			finishSealStart();
			break;
		case 71:
			finishCast();
			break;
		case 72:
			updateSeal();
			break;
		case 73:
			updateTargetMode();
			break;
		case 74:
			updateSpecial();
			break;
		case 75:
			finishGrab();
			break;
		case 76:
			finishRelease();
			break;
		case 77:
			updatePushing();
			break;
		case 78:
			updateMenu();
			break;
		default:
			break;
		}
		// Knockback and cannon states skip updateAnim.
		if (state != 18 && state != 45)
		{
			updateAnim();
		}
		if (effectEntity != null)
		{
			// An effect whose attrs[0] is 40 sits on the player; one whose attrs[0] is 39 sits at
			// the mount's attach point and is shown. Either way it goes one layer above the player
			// and copies the player's flag 0x400.
			if (effectEntity.attrs[0] == 40)
			{
				effectEntity.x = this.x;
				effectEntity.y = this.y;
			}
			else if (effectEntity.attrs[0] == 39)
			{
				int offsetX = 0;
				int offsetY = 0;
				if (rideTarget != null && rideTarget.attachPoint() != null)
				{
					offsetX = Entity.offset[0];
					offsetY = Entity.offset[1];
				}
				effectEntity.x = this.x + (offsetX << 8);
				effectEntity.y = this.y + (offsetY << 8);
				effectEntity.clearFlag(16);
			}
			effectEntity.setLayer(layer() + 1);
			effectEntity.clearFlag(1024);
			effectEntity.setFlag(flags & 0x400);
		}
		// Saves this tick's step for takeStepOrRepeatLast next tick.
		lastStepX = stepX;
		lastStepY = stepY;
		if (sortY == 0)
		{
			sortY = this.y;
		}
	}
}
