import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sixth and seventh chapters (tools/MakeData, chapters c = 5 and 6): the drop, hang, ledge
 * and fall states of the sixth's marker A and the ledge states of its marker B; the push and the
 * slow walk of the seventh's marker A and the timed key prompt of its exit. Tests run in name
 * order, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroundStatesChapterTest extends TestDevice {

    static Player player;

    @BeforeClass
    public static void startTheChapter() throws Exception {
        startChapter(5);
        player = GameCanvas.player;
        throughTheEastDoor();
        walkTo(307, 157);
    }

    @Test
    public void a_markerADropsHangsPullsUpJumpsDownFallsAndLands() throws Exception {
        TestDevice.hold(UP);
        List<Integer> states = statesUntil(() -> player.state == 36, 3000);
        TestDevice.release(UP);
        int y = player.y;
        // The fall (41) lands (37) within its first tick, on the floor.
        states.addAll(statesUntil(() -> player.state == 37, 6000));
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(36, 38, 39, 40, 43, 37)));
        waitUntil(() -> player.state == 2, 2000);
        assertFalse(player.isOnUpperLevel());
        // The jump down (43) dropped 77 pixels.
        assertEquals(y + (77 << 8), player.y, 8 << 8);
    }

    @Test
    public void b_markerBTakesTheLedgeThenHoldsItsPoses() throws Exception {
        walkTo(412, player.y >> 8);
        walkTo(412, 135);
        int x = player.x;
        TestDevice.hold(UP);
        List<Integer> states = statesUntil(() -> player.state == 54, 3000);
        TestDevice.release(UP);
        states.addAll(statesUntil(() -> player.state == 58, 6000));
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(54, 21, 56, 57, 58)));
        // Along the ledge: 37 pixels, then a step more.
        assertTrue(Math.abs(player.x - x) >> 8 > 37);
        waitUntil(() -> player.state == 2, 3000);
    }

    @Test
    public void c_theSeventhChaptersMarkerAPushesThenWalksSlowly() throws Exception {
        quitAndPlayChapter(6);
        player = GameCanvas.player;
        throughTheEastDoor();
        walkTo(307, 157);
        TestDevice.hold(UP);
        List<Integer> states = statesUntil(() -> player.state == 11, 5000);
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(59, 60, 61)));
        waitUntil(() -> player.vy == -512, 1000);
        TestDevice.release(UP);
        waitUntil(() -> player.state == 2, 6000);
    }

    @Test
    public void d_theExitsTimedPromptTakesZeroOnItsLastSignal() throws Exception {
        walkTo(250, 157);
        walkTo(180, 157);
        walkTo(180, 175);
        long end = System.currentTimeMillis() + 20000;
        while (!GameCanvas.keyPromptActive && System.currentTimeMillis() < end) {
            if (GameCanvas.activeDialog != null) {
                TestDevice.press(FIRE);
            }
            Thread.sleep(100);
        }
        assertTrue(GameCanvas.keyPromptActive);
        waitUntil(() -> getInt("keyPromptStep") == 4, 6000);
        TestDevice.press(48);
        waitForScreen(21, 10000);
    }
}
