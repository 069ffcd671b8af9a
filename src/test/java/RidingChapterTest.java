import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fourth chapter (tools/MakeData, chapter c = 3): the warps and the stun of its marker A, the
 * rain that the player calls around its partner at marker B, and the ride, steered aside, on the
 * animal at the south end of the walled lane to the exit, whose script opens with the side bars
 * and the view effect.
 * Tests run in name order, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RidingChapterTest extends TestDevice {

    static Player player;

    @BeforeClass
    public static void startTheChapter() throws Exception {
        startChapter(3);
        player = GameCanvas.player;
        // Round the first chapter's ground, through the door in its south wall.
        walkTo(60, 105);
        walkTo(142, 105);
    }

    @Test
    public void a_markerAWarpsThePlayerTwiceThenStunsItUntilADirectionKey() throws Exception {
        walkTo(142, 300);
        int y = player.y;
        TestDevice.hold(LEFT);
        java.util.List<Integer> states = statesUntil(() -> player.state == 63, 6000);
        TestDevice.release(LEFT);
        assertTrue(states.toString(), states.indexOf(65) > 0 && states.indexOf(66) > states.indexOf(65));
        assertEquals(y - (60 << 8), player.y, 2 << 8);
        Thread.sleep(500);
        assertEquals(63, player.state);
        TestDevice.press(RIGHT);
        waitUntil(() -> player.state != 63, 1000);
    }

    @Test
    public void b_markerBHidesThePlayerAtItsPartnerWhoseFireCallsTheRain() throws Exception {
        Entity partner = GameCanvas.findEntityByUid(18);
        assertEquals(partner, player.linked);
        walkTo(142, 427);
        walkTo(60, 427);
        waitUntil(() -> player.state == 20, 1000);
        assertTrue(player.isHidden());
        Thread.sleep(300);
        TestDevice.press(FIRE);
        waitUntil(() -> PlayLevelTest.findShot(15) != null, 2000);
        assertEquals(partner.x, player.x);
        waitUntil(() -> player.state == 2, 8000);
        assertFalse(player.isHidden());
    }

    @Test
    public void c_theAnimalSteeredAsideCarriesThePlayerUpTheLaneToTheExit() throws Exception {
        Entity animal = GameCanvas.findEntityByUid(16);
        // Along the last row and up into the lane.
        walkTo(142, 457);
        walkTo(187, 457);
        TestDevice.hold(UP);
        waitUntil(() -> player.state == 48, 3000);
        TestDevice.release(UP);
        TestDevice.hold(RIGHT);
        assertEquals(animal, player.rideTarget);
        assertNotNull(animal.overlayAnim);
        int x = player.x;
        int y = player.y;
        // Steered east for part of the ride, the animal keeps to the lane.
        Thread.sleep(600);
        TestDevice.release(RIGHT);
        assertTrue(player.x > x);
        // The exit script opens with the side bars and the view effect.
        boolean bars = false;
        boolean view = false;
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.activeDialog == null && System.currentTimeMillis() < end) {
            bars |= getInt("barStep") > 0;
            view |= getBoolean("viewEffectActive");
            Thread.sleep(2);
        }
        assertTrue(player.y < y - (100 << 8));
        assertEquals(animal.y, player.y);
        assertTrue(bars);
        assertTrue(view);
        while (GameCanvas.currentScreen == 17 && System.currentTimeMillis() < end) {
            if (GameCanvas.activeDialog != null) {
                TestDevice.press(FIRE);
            }
            Thread.sleep(100);
        }
        waitForScreen(21, 10000);
    }
}
