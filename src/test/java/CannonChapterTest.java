/*
 * Each test moves the player with walkTo or held and pressed keys, then polls with waitUntil until
 * the game's own thread brings the player or an entity to an expected state, reading private
 * fields through get and getInt. A failed wait means the game never reached that state within the
 * given time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The third chapter (tools/MakeData, chapter c = 2): the timing bar and the QTE that its markers
 * start, and the cannon that drives along its waypoints to the exit. Tests run in name order,
 * each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CannonChapterTest extends TestDevice {

    /**
     * Taken once after startChapter and shared by every test, so each test reads the same Player
     * object that the game keeps updating.
     */
    static Player player;

    @BeforeClass
    public static void startTheChapter() throws Exception {
        startChapter(2);
        player = GameCanvas.player;
    }

    @Test
    public void a_theChapterWithWaypointsIsSavedAsItStarts() throws Exception {
        Entity waypoint = GameCanvas.findEntityByUid(20);
        assertEquals(101, waypoint.type);
        assertNull(waypoint.anim);
        // The wait ends only when saveBuffer exists and its short at offset 50 equals entityTotal,
        // so the save must hold this chapter's entity count.
        waitUntil(() -> get("saveBuffer") != null
                && GameCanvas.readShort((byte[]) get("saveBuffer"), 50) == GameCanvas.entityTotal, 3000);
    }

    @Test
    public void b_fireInTheTimingBarsWindowEndsItWithAHit() throws Exception {
        throughTheEastDoor();
        walkTo(307, 157);
        walkTo(307, 190);
        waitUntil(() -> player.state == 24, 1000);
        // The window must start after 0 and end before attrs[17]; the test then waits until
        // attrs[16] reaches its start, so FIRE falls inside it.
        int start = getInt(player, "hitWindowStart");
        assertTrue(start > 0 && getInt(player, "hitWindowEnd") < player.attrs[17]);
        waitUntil(() -> player.attrs[16] >= start, 3000);
        TestDevice.hold(FIRE);
        // FIRE stays held until minigameState becomes 1; by the time it is let go, the player is
        // already back in state 2.
        waitUntil(() -> player.minigameState == 1, 1000);
        TestDevice.release(FIRE);
        assertEquals(2, player.state);
        waitUntil(() -> player.minigameState == 4 && player.acceptInput, 2000);
    }

    @Test
    public void c_theQtesKeyTakesTheGuardAheadDown() throws Exception {
        Entity guard = GameCanvas.findEntityByUid(11);
        walkTo(307, 157);
        walkTo(412, 157);
        walkTo(412, 190);
        waitUntil(() -> player.state == 67, 1000);
        assertEquals(guard, player.target);
        int key = getInt(player, "requiredKey");
        // Turns the required key code into a direction key; any code other than the three listed
        // falls through to DOWN.
        TestDevice.press(key == 4112 ? LEFT : key == 8256 ? RIGHT : key == 1028 ? UP : DOWN);
        waitUntil(() -> player.state == 2, 2000);
        waitUntil(() -> guard.state == 49, 1000);
        assertEquals(0, guard.attrs[2]);
    }

    @Test
    public void d_theCannonFiresPuffsThatGoAndDrivesToTheExit() throws Exception {
        Entity cannon = GameCanvas.findEntityByUid(17);
        walkTo(440, 157);
        walkTo(440, 112);
        TestDevice.hold(RIGHT);
        waitUntil(() -> player.state == 45, 3000);
        TestDevice.release(RIGHT);
        assertEquals(cannon, player.rideTarget);
        // The fire key starts the firing: puffs (effects, kind 7) go once played.
        TestDevice.press(FIRE);
        // Scans every entity slot each 5 ms for up to 2 s; if several match, the last one found in
        // the scan is kept.
        Entity puff = null;
        long end = System.currentTimeMillis() + 2000;
        while (puff == null && System.currentTimeMillis() < end) {
            for (int i = 0; i < GameCanvas.entityTotal; i++) {
                Entity e = GameCanvas.allEntities[i];
                if (e != null && e.type == 7 && e.attrs[0] == 7) {
                    puff = e;
                }
            }
            Thread.sleep(5);
        }
        assertNotNull(puff);
        Entity spent = puff;
        waitUntil(() -> spent.hasFlag(32768), 2000);
        // Along the waypoints to the exit marker, whose script ends the chapter.
        waitUntil(() -> GameCanvas.activeScript != null, 20000);
        assertTrue(cannon.path != null);
        waitForScreen(21, 10000);
        // Once screen 21 is shown, the player must no longer be in state 47.
        assertFalse(player.state == 47);
    }
}
