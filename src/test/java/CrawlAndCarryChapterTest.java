import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The second and eighth chapters (tools/MakeData, chapters c = 1 and 7): the crawl of the
 * second's marker A and the map tutorial of its marker B; the eighth's block, taken hold of at
 * marker A, moved and let go at marker B, and the block that stops the player in the corridor.
 * Tests run in name order, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrawlAndCarryChapterTest extends TestDevice {

    static Player player;

    @BeforeClass
    public static void startTheChapter() throws Exception {
        startChapter(1);
        player = GameCanvas.player;
        throughTheEastDoor();
    }

    @Test
    public void a_markerAMakesThePlayerCrawlInHopsUntilItStandsUp() throws Exception {
        walkTo(307, 157);
        walkTo(307, 112);
        waitUntil(() -> player.state == 9, 2000);
        int x = player.x;
        TestDevice.hold(RIGHT);
        waitUntil(() -> player.state == 10, 1000);
        waitUntil(() -> player.x - x >= 7296, 2000);
        TestDevice.release(RIGHT);
        assertEquals(0, (player.x - x) % 7296);
        waitUntil(() -> player.state == 2, 6000);
    }

    @Test
    public void b_markerBsTutorialWaitsForTheMapToBeScrolledEveryWay() throws Exception {
        walkTo(player.x >> 8, 135);
        walkTo(412, 135);
        walkTo(412, 112);
        waitUntil(() -> GameCanvas.activeDialog != null, 3000);
        Thread.sleep(500);
        for (int i = 0; i < 6 && GameCanvas.activeDialog != null; i++) {
            TestDevice.press(FIRE);
            Thread.sleep(300);
        }
        waitUntil(() -> GameCanvas.mapTutorialActive, 2000);
        TestDevice.press(RSK);
        waitUntil(() -> player.state == 78, 2000);
        Thread.sleep(500);
        TestDevice.press(UP);
        waitUntil(() -> player.state == 68, 2000);
        // Until every way is seen the map stays open and the script waits.
        TestDevice.press(RSK);
        Thread.sleep(300);
        assertEquals(68, player.state);
        int[] keys = {UP, DOWN, LEFT, RIGHT};
        for (int key : keys) {
            TestDevice.hold(key);
            Thread.sleep(300);
            TestDevice.release(key);
        }
        waitUntil(() -> !GameCanvas.mapTutorialActive && GameCanvas.activeScript == null, 2000);
        assertEquals(85, GameCanvas.mapTutorialWays);
        TestDevice.press(RSK);
        waitUntil(() -> player.state == 2, 2000);
    }

    @Test
    public void c_theEighthChaptersBlockIsTakenMovedAndLetGo() throws Exception {
        quitAndPlayChapter(7);
        player = GameCanvas.player;
        Entity block = GameCanvas.findEntityByUid(14);
        throughTheEastDoor();
        walkTo(307, 157);
        walkTo(307, 125);
        waitUntil(() -> player.state == 77, 2000);
        assertSame(block, player.heldObject);
        int x = block.x;
        walkTo(360, 125);
        assertEquals(block.x - player.x, 15 << 8);
        assertTrue(block.x > x + (40 << 8));
        walkTo(360, 112);
        walkTo(412, 112);
        waitUntil(() -> player.state == 2, 3000);
        assertNull(player.heldObject);
        int left = block.x;
        walkTo(412, 140);
        assertEquals(left, block.x);
    }

    @Test
    public void d_aBlockInTheCorridorStopsThePlayer() throws Exception {
        walkTo(322, 140);
        walkTo(322, 172);
        TestDevice.hold(RIGHT);
        Thread.sleep(1500);
        TestDevice.release(RIGHT);
        assertTrue(player.x >> 8 < 360);
        assertFalse(player.hasFlag(32768));
    }
}
