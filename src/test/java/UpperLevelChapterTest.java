/*
 * Plays the fifth chapter in one running game: the BeforeClass method starts it once, and the
 * name-ordered tests each go on from where the test before left the player. A test therefore can't
 * run alone or move in the order without its walks changing. Each test moves the player with held
 * keys, then polls GameCanvas and entity fields against time limits. Positions are pixels, taken
 * from the fixed-point x and y by >> 8, and the uids are the ones MakeData gives this chapter's
 * entities.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fifth chapter (tools/MakeData, chapter c = 4): footprints, the climb up the cliff onto the
 * plateau (marker A), the jump onto the guard below it and the jump down (marker B), the guard
 * pushed from the climbable pair, the cover of the walled climbable column from its shooter, the
 * shooter shot down, and the exit, where the player walks to its waypoint in slow motion. Tests
 * run in name order, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpperLevelChapterTest extends TestDevice {

    /**
     * Static so the lambdas can read it; f_ reads it again after its restart.
     */
    static Player player;

    @BeforeClass
    public static void startTheChapter() throws Exception {
        startChapter(4);
        player = GameCanvas.player;
    }

    @Test
    public void a_walkingLeavesFootprintsThatGo() throws Exception {
        TestDevice.hold(DOWN);
        Entity print = null;
        long end = System.currentTimeMillis() + 3000;
        while (print == null && System.currentTimeMillis() < end) {
            for (int i = 0; i < GameCanvas.entityTotal; i++) {
                Entity e = GameCanvas.allEntities[i];
                // An entity of type 7 with attrs[0] 53 is what this test takes for a footprint;
                // the search repeats every 5 ms for up to 3 s while DOWN stays held.
                if (e != null && e.type == 7 && e.attrs[0] == 53) {
                    print = e;
                }
            }
            Thread.sleep(5);
        }
        TestDevice.release(DOWN);
        assertNotNull(print);
        // print is reassigned inside the loop, so the lambda needs this effectively final copy.
        Entity gone = print;
        waitUntil(() -> gone.hasFlag(32768), 2000);
    }

    @Test
    public void b_markerAClimbsUpTheCliffAndFireJumpsOntoTheGuardBelow() throws Exception {
        throughTheEastDoor();
        walkTo(322, 157);
        // Marker A stands at the centre of cell (21, 8), that is (322, 127). Its climb (state 34)
        // lifts the player 60 pixels, so the player ends near y 127 - 60 = 67.
        walkTo(322, 127);
        waitUntil(() -> player.state == 2 && player.isOnUpperLevel(), 2000);
        assertEquals(67, player.y >> 8, 2);
        walkTo(292, 67);
        // Row 5 of column 19 juts out of the plateau above guard 11 at (292, 127), so y 88 puts
        // the player on that edge over the guard.
        walkTo(292, 88);
        Entity guard = GameCanvas.findEntityByUid(11);
        waitUntil(() -> player.target == guard, 1000);
        TestDevice.press(FIRE);
        waitUntil(() -> guard.state == 39, 2000);
        waitUntil(() -> player.state == 2, 2000);
        assertFalse(player.isOnUpperLevel());
        assertEquals(guard.x, player.x);
        assertEquals(guard.y, player.y);
    }

    @Test
    public void c_fromTheClimbablePairFirePushesTheGuardOnTheOtherSide() throws Exception {
        walkTo(292, 157);
        walkTo(375, 157);
        // At x 375 the player is just west of climbable column 26; holding RIGHT takes it onto the
        // column, with guard 12 on column 27 beside it.
        TestDevice.hold(RIGHT);
        waitUntil(() -> player.state == 12, 2000);
        TestDevice.release(RIGHT);
        Entity guard = GameCanvas.findEntityByUid(12);
        waitUntil(() -> player.target == guard, 1000);
        TestDevice.press(FIRE);
        waitUntil(() -> guard.state == 49, 2000);
        // attrs[2] is the guard's health, 100 in MakeData, so the push leaves it at 0.
        assertEquals(0, guard.attrs[2]);
    }

    @Test
    public void d_onTheWalledColumnTheShootersShotsMissThePlayer() throws Exception {
        TestDevice.hold(LEFT);
        waitUntil(() -> !player.isOnClimbable() && player.state != 22, 2000);
        TestDevice.release(LEFT);
        walkTo(292, 157);
        // Row 13 is the shooter's row (367, 202); the wall in column 21 stands between the shooter
        // and the climbable column 20.
        walkTo(292, 202);
        TestDevice.hold(RIGHT);
        waitUntil(() -> player.state == 12, 2000);
        TestDevice.release(RIGHT);
        int health = player.attrs[2];
        boolean fired = false;
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Type 5 is the shooter's shot type; at least one shot must be seen in the 3 s, while
            // the player's health never drops.
            fired |= PlayLevelTest.findShot(5) != null;
            assertTrue(player.attrs[2] >= health);
            Thread.sleep(5);
        }
        assertTrue(fired);
    }

    @Test
    public void e_shotsThatWouldPassItHitTheShooterWhichOnceDownShootsNoMore() throws Exception {
        TestDevice.hold(LEFT);
        waitUntil(() -> !player.isOnClimbable() && player.state != 22, 2000);
        TestDevice.release(LEFT);
        // 52 pixels north of the shooter: a shot's 35-pixel steps straddle its hit box.
        walkTo(292, 127);
        walkTo(367, 127);
        walkTo(367, 150);
        Entity shooter = GameCanvas.findEntityByUid(13);
        waitUntil(() -> player.target == shooter, 1000);
        TestDevice.press(FIRE);
        waitUntil(() -> shooter.attrs[2] < 30, 1000);
        for (int i = 0; i < 6 && shooter.attrs[2] > 0; i++) {
            TestDevice.press(FIRE);
            Thread.sleep(300);
        }
        assertTrue(shooter.isDefeated());
        // Checks start 1.5 s after the defeat; any type-5 shot seen in the next 2.5 s fails the
        // test.
        Thread.sleep(1500);
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            assertNull(PlayLevelTest.findShot(5));
            Thread.sleep(5);
        }
    }

    @Test
    public void f_markerBJumpsDownFromThePlateau() throws Exception {
        // The chapter again, from its start: up the cliff, then down by the jump.
        restartTheChapter();
        player = GameCanvas.player;
        throughTheEastDoor();
        walkTo(322, 157);
        walkTo(322, 127);
        waitUntil(() -> player.state == 2 && player.isOnUpperLevel(), 2000);
        // Marker B is at (262, 82) with a 7-pixel reach; holding DOWN from y 67 walks the player
        // into that reach, and its script starts the jump (state 42).
        walkTo(262, 67);
        TestDevice.hold(DOWN);
        waitUntil(() -> player.state == 42, 2000);
        TestDevice.release(DOWN);
        waitUntil(() -> player.state == 2, 2000);
        assertFalse(player.isOnUpperLevel());
        assertEquals(144, player.y >> 8, 3);
        walkTo(262, 190);
        assertEquals(190, player.y >> 8, 5);
    }

    @Test
    public void g_atTheExitThePlayerWalksToItsWaypointInSlowMotion() throws Exception {
        walkTo(250, 157);
        walkTo(180, 157);
        // The exit marker at (180, 180) reaches 20 pixels, so y 175 is inside it.
        walkTo(180, 175);
        boolean slow = false;
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.activeDialog == null && System.currentTimeMillis() < end) {
            // Any moment in slow motion with factor 3 before the dialog shows counts.
            slow |= GameCanvas.slowMotion && GameCanvas.slowFactor == 3;
            Thread.sleep(2);
        }
        assertTrue(slow);
        // The exit's waypoint is at (180, 200); the walk passes if state 28 is seen or if y
        // reaches 198.
        java.util.List<Integer> states = statesUntil(() -> GameCanvas.currentScreen != 17 || player.y >> 8 >= 198, 15000);
        assertTrue(states.toString(), states.contains(28) || player.y >> 8 >= 198);
        // This loop shares the 15 s deadline set before the slow-motion loop, pressing FIRE on
        // each dialog until play (screen 17) ends.
        while (GameCanvas.currentScreen == 17 && System.currentTimeMillis() < end) {
            if (GameCanvas.activeDialog != null) {
                TestDevice.press(FIRE);
            }
            Thread.sleep(100);
        }
        waitForScreen(21, 10000);
        assertFalse(GameCanvas.slowMotion);
        assertSame(null, GameCanvas.activeScript);
    }
}
