/*
 * Drives one playthrough of the real MIDlet through key presses and checks the game's static state
 * after each step. The class-wide player field and the game itself carry over from test to test,
 * so each test starts from where the one before it stopped. Positions are read in 8.8 fixed point
 * (pixels << 8), and map cells are 15 px square. The helpers at the end lock onto a guard by uid,
 * open the ability wheel from idle, and find a live shot in the entity list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays a chapter in the real MIDlet, started once with the shipped jad: walking, shooting,
 * striking and lifting the guard, focus, thrown items, lock-on, the terrain of the shipped maps
 * (climbable wall, vault, pool), the ability wheel, then the pause menu and its screens, the
 * system's pause, and leaving the game. Tests run in name order, each going on from where the
 * last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest extends TestDevice {

    /**
     * Standard MIDP key codes: the characters '0', '1', '*' and '#'.
     */
    static final int KEY_0 = 48, KEY_1 = 49, STAR = 42, POUND = 35;

    /** Where tools/MakeData puts things, in pixels: the start, the guard, the shooter. */
    static final int START = 60, GUARD_X = 60, GUARD_Y = 180, SHOOTER_X = 217, SHOOTER_Y = 22;

    /** Terrain cells (MakeData): climbable column, vault column and row, the pool's middle row. */
    static final int CLIMB_COLUMN = 2, CLIMB_TOP = 6, CLIMB_BOTTOM = 9, VAULT_COLUMN = 10, VAULT_ROW = 9,
            POOL_LEFT = 5, POOL_ROW = 2;

    /**
     * Shared by every test, and read again from GameCanvas.player after a restart or a checkpoint,
     * since those leave GameCanvas.player holding a different object.
     */
    static Player player;

    /**
     * Runs once for the whole class, so the MIDlet starts a single time.
     */
    @BeforeClass
    public static void startAndPractice() throws Exception {
        // Leaves the app on its main menu, ready for the first FIRE press.
        startOnMainMenu();
        // Practice (the first item without progress) opens chapter 1's intro.
        TestDevice.press(FIRE);
        // Play only starts once the intro has been passed; after that GameCanvas.player is the
        // live player.
        enterChapterFromItsIntro();
        player = GameCanvas.player;
    }

    /**
     * Fixed-point example: 15 << 8 is 3840, so the wait ends once the player is more than 15 px
     * right of where it started.
     */
    @Test
    public void a_theArrowsAndDigitsWalkInEightDirections() throws Exception {
        // Below the pool's walls.
        walkTo(START, START + 30);
        // x and y are kept to find this row again at the end.
        int x = player.x;
        int y = player.y;
        TestDevice.hold(RIGHT);
        waitUntil(() -> player.x > x + (15 << 8), 3000);
        // The state seen while RIGHT is held; state 2 is the one waited for after release.
        assertEquals(3, player.state);
        assertEquals(2, player.direction());
        assertTrue("walk animation", player.isAnim(182, 0));
        TestDevice.release(RIGHT);
        waitUntil(() -> player.state == 2, 1000);

        // 1 walks up and left, 0.707 of the 6 px step on each axis.
        int x1 = player.x;
        // KEY_1 is the up-left diagonal, which the direction() check below reads as 7.
        int y1 = player.y;
        TestDevice.hold(KEY_1);
        waitUntil(() -> player.x < x1 - (10 << 8), 3000);
        TestDevice.release(KEY_1);
        assertEquals(7, player.direction());
        // An equal distance on both axes shows the diagonal moves the same amount on each axis.
        assertEquals(x1 - player.x, y1 - player.y);
        // The 6 px step is 1536 in 8.8 units, and 0.707 of it is 1085, so the distance must be a
        // whole number of diagonal steps.
        assertEquals(0, (x1 - player.x) % 1085);
        // y >> 8 turns the saved fixed-point row back into pixels for walkTo.
        walkTo(START, y >> 8);
        // The delta of 4 << 8 lets the player stop up to 4 px from the row it left.
        assertEquals(y, player.y, 4 << 8);
        walkTo(START, START);
    }

    @Test
    public void b_fireShootsAtTheLockedGuardAndSpendsMagic() throws Exception {
        // Standing in the guard's column, 90 px above it, so the guard is straight ahead.
        walkTo(GUARD_X, START + 30);
        Entity guard = GameCanvas.findEntityByUid(4);
        assertSame("the guard ahead is the target", guard, player.target);
        TestDevice.hold(FIRE);
        Entity shot = null;
        // Polls every 5 ms for up to a second, so a shot that appears only briefly is still
        // caught.
        long end = System.currentTimeMillis() + 1000;
        while (shot == null && System.currentTimeMillis() < end) {
            shot = findShot(-1);
            Thread.sleep(5);
        }
        TestDevice.release(FIRE);
        assertNotNull("a shot", shot);
        // It flies down the screen, at the guard below.
        assertTrue(shot.vy > 0 && Math.abs(shot.vx) < shot.vy / 4);
        assertEquals(4, player.direction());
        // attrs[2] is the value test o expects to read 100 on a fresh chapter; a hit takes it
        // below that.
        waitUntil(() -> guard.attrs[2] < 100, 2000);
        // attrs[13] is the value this test's name calls magic; it drops after firing.
        assertTrue(player.attrs[13] < 100);
    }

    @Test
    public void c_starCyclesTheLockOnBetweenTheTwoGuardsAhead() throws Exception {
        // Two steps: first across to the gap beside the guard column, then down to 40 px above the
        // guard, where both guards are ahead.
        walkTo(GUARD_X + 15, GUARD_Y - 55);
        walkTo(GUARD_X + 15, GUARD_Y - 40);
        Entity guard = GameCanvas.findEntityByUid(4);
        Entity second = GameCanvas.findEntityByUid(8);
        // The first lock may fall on either guard, and the test accepts both.
        TestDevice.press(STAR);
        Entity first = player.target;
        assertTrue(first == guard || first == second);
        // Three presses coming back to the first target show the cycle holds exactly these two
        // guards.
        TestDevice.press(STAR);
        assertSame(first == guard ? second : guard, player.target);
        TestDevice.press(STAR);
        assertSame(first, player.target);
    }

    @Test
    public void d_fireBesideAGuardFacingThePlayerStrikesItDown() throws Exception {
        // Approaching from above leaves the player 25 px above the guard, facing it.
        walkTo(GUARD_X, GUARD_Y - 40);
        walkTo(GUARD_X, GUARD_Y - 25);
        // lockOn is used because the lock may still rest on the second guard from test c.
        Entity guard = lockOn(4);
        TestDevice.press(FIRE);
        // State 49 is the strike's result; the guard's attrs[2] must then read 0.
        waitUntil(() -> guard.state == 49, 1000);
        assertEquals(0, guard.attrs[2]);
        // Down for good: no longer a target.
        waitUntil(() -> player.target != guard, 1000);
    }

    @Test
    public void e_focusSlowsTheWalkAndDrainsStamina() throws Exception {
        // KEY_0 toggles focus: this press turns it on, and the press below turns it off.
        TestDevice.press(KEY_0);
        assertTrue(player.focusActive);
        TestDevice.hold(UP);
        waitUntil(() -> player.state == 3, 1000);
        // The 200 ms wait gives the walk time before vy is sampled.
        Thread.sleep(200);
        // -1024 is 4 px per step upward, two thirds of the normal 6 px step (-1536) checked below.
        assertEquals(-1024, player.vy);
        TestDevice.release(UP);
        // attrs[8] falling below attrs[7] is the stamina drain the test's name refers to.
        assertTrue(player.attrs[8] < player.attrs[7]);
        TestDevice.press(KEY_0);
        assertFalse(player.focusActive);
        TestDevice.hold(UP);
        waitUntil(() -> player.state == 3, 1000);
        Thread.sleep(200);
        assertEquals(-1536, player.vy);
        TestDevice.release(UP);
    }

    @Test
    public void f_poundThrowsAnItemWhileChargesLast() throws Exception {
        // Waits for idle first, so every press starts a throw.
        waitUntil(() -> player.state == 2, 1000);
        // Each of the three throws takes one from attrs[14] and then waits for the player to
        // return to idle.
        for (int charges = 3; charges > 0; charges--) {
            TestDevice.press(POUND);
            assertEquals(charges - 1, player.attrs[14]);
            waitUntil(() -> player.state == 2, 1000);
        }
        // With no charges left, POUND leaves the player idle and the count at 0.
        TestDevice.press(POUND);
        assertEquals(2, player.state);
        assertEquals(0, player.attrs[14]);
    }

    @Test
    public void g_walkingOntoTheClimbableWallClimbsItAndOffItsFoot() throws Exception {
        // Row 6 starts at 90 px, so y = 80 is 10 px above the wall; column 2's centre is 2 * 15 +
        // 7 = 37 px.
        walkTo(GUARD_X, CLIMB_TOP * 15 - 10);
        walkTo(CLIMB_COLUMN * 15 + 7, CLIMB_TOP * 15 - 10);
        boolean held = false;
        boolean climbed = false;
        // DOWN is held until the player passes (9 + 1) * 15 + 5 = 155 px, 5 px below the wall's
        // last row, which spans 135 to 149 px.
        TestDevice.hold(DOWN);
        long end = System.currentTimeMillis() + 5000;
        while (player.y >> 8 < (CLIMB_BOTTOM + 1) * 15 + 5 && System.currentTimeMillis() < end) {
            // Each state is recorded when it is first seen, because the loop samples only every 5
            // ms.
            held |= player.state == 12;
            climbed |= player.state == 13;
            Thread.sleep(5);
        }
        TestDevice.release(DOWN);
        assertTrue("climb idle", held);
        assertTrue("climbing", climbed);
        // While climbing, x stays fixed at the column's centre, 37 << 8.
        assertEquals((CLIMB_COLUMN * 15 + 7) << 8, player.x);
        assertTrue(player.y >> 8 >= (CLIMB_BOTTOM + 1) * 15);
        assertFalse(player.isOnClimbable());
    }

    @Test
    public void h_upOnTheWallBelowALowWallVaultsOverIt() throws Exception {
        // The column-10 centre is 157 px; y = 160 px is 10 px below the low wall's row 9.
        walkTo(VAULT_COLUMN * 15 + 7, (VAULT_ROW + 1) * 15 + 10);
        boolean vaulted = false;
        TestDevice.hold(UP);
        long end = System.currentTimeMillis() + 5000;
        // Stops at the landing state 16, noting whether vault state 23 came before it.
        while (player.state != 16 && System.currentTimeMillis() < end) {
            vaulted |= player.state == 23;
            Thread.sleep(5);
        }
        boolean landed = player.state == 16;
        TestDevice.release(UP);
        assertTrue(vaulted);
        assertTrue(landed);
        // Landed on the floor beyond the low wall.
        assertEquals(VAULT_ROW - 2, (player.y >> 8) / 15);
    }

    @Test
    public void i_thePoolsMarkersMakeThePlayerSwimAcrossAndWalkBackOut() throws Exception {
        // Walled but on its west: no way in meets the wade marker before the swim marker.
        assertEquals(2, GameCanvas.tileTypeAtCell(POOL_LEFT + 3, POOL_ROW));
        // Cells (8, 2), (6, 1) and (6, 3) all read type 2, which closes the pool on every side but
        // the west.
        assertEquals(2, GameCanvas.tileTypeAtCell(POOL_LEFT + 1, POOL_ROW - 1));
        assertEquals(2, GameCanvas.tileTypeAtCell(POOL_LEFT + 1, POOL_ROW + 1));
        // x = 65 px, 10 px left of the pool's first column at 75 px, and y = 37 px, the centre of
        // row 2.
        walkTo(POOL_LEFT * 15 - 10, POOL_ROW * 15 + 7);
        boolean swam = false;
        int speed = 0;
        TestDevice.hold(RIGHT);
        long end = System.currentTimeMillis() + 5000;
        // Runs until the player has swum and is walking again, so it crosses the whole pool.
        while (!(swam && player.state == 2) && System.currentTimeMillis() < end) {
            if (player.state == 7) {
                swam = true;
                // speed holds vx from the last sample taken in the swim state 7.
                speed = player.vx;
            }
            Thread.sleep(5);
        }
        TestDevice.release(RIGHT);
        assertTrue(swam);
        // 768 is 3 px per step, half of the 6 px walking step.
        assertEquals(768, speed);
        assertEquals(2, player.state);
        // Walking again, back through the shallow water and out.
        walkTo(POOL_LEFT * 15 - 10, POOL_ROW * 15 + 7);
        // Back left of the pool's west edge at 75 px.
        assertTrue(player.x >> 8 < POOL_LEFT * 15);
    }

    @Test
    public void j_theWheelOfTheFirstChapterOffersOnlyTheMap() throws Exception {
        walkTo(START, START);
        TestDevice.press(RSK);
        // State 78 is the open wheel; the 500 ms wait lets it finish opening before keys are read.
        waitUntil(() -> player.state == 78, 1000);
        Thread.sleep(500);
        // Only slot 0 is flagged in chapter 1; compare [3, 3, 3, 3] in the third chapter (test p).
        assertEquals("[3, 0, 0, 0]", java.util.Arrays.toString(Player.menuSlotFlags));
        TestDevice.press(RIGHT);
        Thread.sleep(500);
        // RIGHT lands on an empty slot, so nothing is chosen and menuChoice stays -1.
        assertEquals(-1, Player.menuChoice);
        TestDevice.press(UP);
        waitUntil(() -> player.state == 68, 2000);
        // The map view (state 68) is the one that locks the entities; RSK brings back idle and
        // unlocks them.
        assertTrue(Entity.isLocked());
        TestDevice.press(RSK);
        waitUntil(() -> player.state == 2, 2000);
        assertFalse(Entity.isLocked());
    }

    @Test
    public void k_leftSoftKeyPausesThePlayAndBackResumesIt() throws Exception {
        // Screen 12 is the pause screen; a held RIGHT must not move the player while it is shown.
        TestDevice.press(LSK);
        waitForScreen(12, 2000);
        int x = player.x;
        TestDevice.hold(RIGHT);
        Thread.sleep(500);
        TestDevice.release(RIGHT);
        assertEquals(x, player.x);
        TestDevice.press(RSK);
        // Screen 17 is play, where the same key moves the player again.
        waitForScreen(17, 2000);
        TestDevice.hold(RIGHT);
        waitUntil(() -> player.x > x, 2000);
        TestDevice.release(RIGHT);
    }

    @Test
    public void l_theSystemsPauseStopsTheFramesAndPlayComesBackPaused() throws Exception {
        // pauseApp is called through the emulator bridge. The 300 ms wait lets any running frame
        // end before tickCount is sampled.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        int ticks = GameCanvas.tickCount;
        Thread.sleep(1000);
        assertEquals(ticks, GameCanvas.tickCount);
        MIDletBridge.getMIDletAccess().startApp();
        // startApp brings the game back on the pause screen 12, even though play was running
        // before.
        waitForScreen(12, 3000);
        assertTrue(GameCanvas.tickCount > ticks);

        // Hidden behind another screen the same: no frames, the same screen back.
        javax.microedition.lcdui.Displayable canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // Putting an empty Form in front of the canvas must also stop the frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new javax.microedition.lcdui.Form(""));
        Thread.sleep(300);
        int hidden = GameCanvas.tickCount;
        Thread.sleep(1000);
        assertEquals(hidden, GameCanvas.tickCount);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(canvas);
        // Once the canvas is shown again, frames resume and the pause screen stays in place.
        waitUntil(() -> GameCanvas.tickCount > hidden + 5, 3000);
        assertEquals(12, GameCanvas.currentScreen);
    }

    @Test
    public void m_theOptionsToggleVibrationMusicAndEffects() throws Exception {
        // Item 81 opens the options screen 13; DOWN and FIRE toggle vibration, then UP and FIRE
        // open the sound screen 14.
        choosePauseItem(81);
        waitForScreen(13, 2000);
        boolean vibration = (Boolean) get("vibrationOn");
        TestDevice.press(DOWN);
        TestDevice.press(FIRE);
        assertEquals(!vibration, get("vibrationOn"));
        TestDevice.press(UP);
        TestDevice.press(FIRE);
        waitForScreen(14, 2000);
        Thread.sleep(500);
        TestDevice.press(FIRE);
        // Music is expected to be on before this press, so one FIRE turns it off.
        assertEquals(Boolean.FALSE, get("musicEnabled"));
        TestDevice.press(DOWN);
        TestDevice.press(FIRE);
        assertEquals(Boolean.FALSE, get("soundEffectsEnabled"));
        // Each RSK goes back one screen: sound, then options, then pause.
        TestDevice.press(RSK);
        waitForScreen(13, 2000);
        TestDevice.press(RSK);
        waitForScreen(12, 2000);
    }

    @Test
    public void n_helpTurnsItsFourPagesAndGoesBackToThePause() throws Exception {
        choosePauseItem(82);
        waitForScreen(16, 2000);
        Thread.sleep(500);
        // Pages run from string 256 to 259. LEFT wraps from 256 to 259, and two RIGHTs go 259 →
        // 256 → 257.
        assertEquals(GameCanvas.getLocalizedString(256), get("currentText"));
        TestDevice.press(LEFT);
        assertEquals(GameCanvas.getLocalizedString(259), get("currentText"));
        TestDevice.press(RIGHT);
        TestDevice.press(RIGHT);
        assertEquals(GameCanvas.getLocalizedString(257), get("currentText"));
        TestDevice.press(RSK);
        waitForScreen(12, 2000);
    }

    @Test
    public void o_restartBringsTheChapterBackAsItStarts() throws Exception {
        // The third chapter, whose wheel offers every ability, chosen on the main menu with every
        // chapter open, then restarted from the pause after a walk.
        set("unlockedChapters", 8);
        // Index 2 is the third chapter, counted from 0.
        quitAndPlayChapter(2);
        player = GameCanvas.player;
        walkTo(START + 30, START);
        // The restart makes a new player, so the field is read again before the checks.
        restartTheChapter();
        player = GameCanvas.player;
        assertEquals(START << 8, player.x);
        assertEquals(START << 8, player.y);
        Entity guard = GameCanvas.findEntityByUid(4);
        assertEquals(100, guard.attrs[2]);
        // Three thrown-item charges again, as at the start of test f.
        assertEquals(3, player.attrs[14]);
        assertEquals(0, guard.state);
    }

    @Test
    public void p_theSpiritWorldFreezesTheGuardsUntilTheWheelKeyLeavesIt() throws Exception {
        walkTo(START + 30, START);
        Entity guard = GameCanvas.findEntityByUid(4);
        openWheel();
        assertEquals("[3, 3, 3, 3]", java.util.Arrays.toString(Player.menuSlotFlags));
        TestDevice.press(RIGHT);
        // RIGHT on the full wheel enters the spirit world; the player returns to idle there.
        waitUntil(() -> player.inSpiritWorld(), 2000);
        assertEquals(2, player.state);
        assertTrue((Boolean) get(guard, "frozen"));
        // The player and its effect are drawn unlit, in palette 4 (shade).
        Thread.sleep(300);
        // Palette -1, checked after leaving, is the normal drawing.
        assertEquals(4, get(player.anim, "palette"));
        assertEquals(4, get(player.effectEntity.anim, "palette"));
        TestDevice.press(RSK);
        waitUntil(() -> player.inNormalWorld(), 2000);
        assertFalse((Boolean) get(guard, "frozen"));
        Thread.sleep(300);
        assertEquals(-1, get(player.anim, "palette"));
    }

    @Test
    public void q_theSealsSightMovesOntoTheShooterAndSealsIt() throws Exception {
        // Stops 67 px left of the shooter, so the sight has a distance to travel.
        walkTo(SHOOTER_X - 67, START);
        Entity shooter = GameCanvas.findEntityByUid(5);
        Entity sight = GameCanvas.sight;
        assertTrue(sight.isHidden());
        openWheel();
        TestDevice.press(DOWN);
        // DOWN picks the seal; state 72 shows the sight.
        waitUntil(() -> player.state == 72, 2000);
        Thread.sleep(200);
        assertFalse(sight.isHidden());
        TestDevice.hold(RIGHT);
        // RIGHT moves the sight until it is within 2 px of the shooter's x; UP then brings it on
        // the shooter until the lock takes.
        waitUntil(() -> sight.x >> 8 >= SHOOTER_X - 2, 3000);
        TestDevice.release(RIGHT);
        TestDevice.hold(UP);
        waitUntil(() -> player.target == shooter, 3000);
        TestDevice.release(UP);
        assertSame(shooter, player.target);
        TestDevice.press(FIRE);
        waitUntil(() -> shooter.isSealed(), 2000);
        waitUntil(() -> player.state == 2, 2000);
        Thread.sleep(300);
        assertTrue(sight.isHidden());
    }

    @Test
    public void r_targetModeFiresAtTheSightAndUsesACharge() throws Exception {
        openWheel();
        TestDevice.press(LEFT);
        // LEFT picks target mode (state 73). DOWN moves the sight more than 30 px below the player
        // while its x stays put.
        waitUntil(() -> player.state == 73, 2000);
        Entity sight = GameCanvas.sight;
        int x = sight.x;
        TestDevice.hold(DOWN);
        waitUntil(() -> sight.y > player.y + (30 << 8), 2000);
        TestDevice.release(DOWN);
        assertEquals(x, sight.x);
        assertEquals(4, player.direction());
        TestDevice.hold(FIRE);
        // State 74 is the firing state; the shot is looked for as type 67 in attrs[0].
        waitUntil(() -> player.state == 74, 1000);
        Entity shot = null;
        long end = System.currentTimeMillis() + 1000;
        while (shot == null && System.currentTimeMillis() < end) {
            shot = findShot(67);
            Thread.sleep(5);
        }
        TestDevice.release(FIRE);
        // attrs[15] is expected to read 2 once the shot has used a charge.
        assertEquals(2, player.attrs[15]);
        assertNotNull(shot);
        assertEquals(67, shot.attrs[0]);
        assertTrue(shot.vy > 0);
    }

    @Test
    public void s_fireBehindAGuardLiftsItDown() throws Exception {
        // Comes round by x + 30 to reach 35 px below the guard without passing through it, then
        // presses UP to face its back.
        walkTo(GUARD_X + 30, GUARD_Y + 35);
        walkTo(GUARD_X, GUARD_Y + 35);
        TestDevice.press(UP);
        Entity guard = lockOn(4);
        TestDevice.press(FIRE);
        // State 38 is the lift from behind; attrs[2] is again 0.
        waitUntil(() -> guard.state == 38, 1000);
        assertEquals(0, guard.attrs[2]);
    }

    @Test
    public void t_theLastCheckpointRestoresTheChapterAndCountsAContinue() throws Exception {
        waitUntil(() -> player.state == 2, 2000);
        // levelStats[3] is the continue count, the same stat ResultsRulesTest treats as continues.
        int continues = GameCanvas.levelStats[3];
        // Item 306 opens screen 27; UP then FIRE confirms the checkpoint.
        choosePauseItem(306);
        waitForScreen(27, 2000);
        Thread.sleep(500);
        TestDevice.press(UP);
        TestDevice.press(FIRE);
        // Loading may take a while, hence the 10 s wait for play.
        waitForScreen(17, 10000);
        Thread.sleep(1000);
        player = GameCanvas.player;
        assertEquals(START << 8, player.x);
        assertEquals(START << 8, player.y);
        assertEquals(continues + 1, GameCanvas.levelStats[3]);
    }

    @Test
    public void u_quittingFromThePauseAsksThenShowsTheMainMenu() throws Exception {
        // Item 73 asks first; DOWN then FIRE confirms, and screen 6 is the main menu.
        choosePauseItem(73);
        Thread.sleep(500);
        TestDevice.press(DOWN);
        TestDevice.press(FIRE);
        waitForScreen(6, 10000);
    }

    @Test
    public void v_backOnTheMainMenuAsksAndYesEndsTheMidlet() throws Exception {
        // Lets the main menu settle before RSK opens its exit prompt.
        Thread.sleep(1000);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        TestDevice.press(RSK);
        Thread.sleep(500);
        // The main menu's prompt takes left and right (its grid uses up and down).
        TestDevice.press(RIGHT);
        // RIGHT moves the answer to 1, the one FIRE then confirms.
        assertEquals(1, getInt("messageAnswer"));
        TestDevice.press(FIRE);
        // runState -1 means the game loop stopped; tickCount must then stay put.
        waitUntil(() -> getInt("runState") == -1, 3000);
        int ticks = GameCanvas.tickCount;
        Thread.sleep(500);
        assertEquals(ticks, GameCanvas.tickCount);
        // The emulator's current MIDlet changes once this one ends.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Cycles the lock-on (it may still hold the other guard) to the entity with that uid. */
    static Entity lockOn(int uid) throws Exception {
        // At most three presses cover both guards and the way back round; the assertion fails if
        // the entity never becomes the target.
        Entity entity = GameCanvas.findEntityByUid(uid);
        for (int i = 0; i < 3 && player.target != entity; i++) {
            TestDevice.press(STAR);
        }
        assertSame(entity, player.target);
        return entity;
    }

    /** Opens the ability wheel and waits for it to stand open. */
    static void openWheel() throws Exception {
        // Waits for idle so RSK opens the wheel, as test j saw it do.
        waitUntil(() -> player.state == 2, 2000);
        TestDevice.press(RSK);
        waitUntil(() -> player.state == 78, 1000);
        Thread.sleep(500);
    }

    /** A live shot (kind 2) of that type in the entity list (-1: fired by the player), or null. */
    static Entity findShot(int type) {
        // Returns the first match in list order; state 2 marks a shot that is no longer live.
        for (int i = 0; i < GameCanvas.entityTotal; i++) {
            Entity e = GameCanvas.allEntities[i];
            if (e != null && e.type == 2 && e.state != 2 && (type == -1 ? e.source == player : e.attrs[0] == type)) {
                return e;
            }
        }
        return null;
    }
}
