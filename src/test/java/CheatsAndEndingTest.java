import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The variant with cheats and without blood (HAS-CHEATS: 1, HAS-BLOOD: 0 in its jad), started
 * once: the cheat menu, the level art without its blood colours, and the end of the game after the
 * last chapter. Tests run in name order, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsAndEndingTest extends TestDevice {

    private static final int STAR = 42, HASH = 35, ZERO = 48;

    @BeforeClass
    public static void startTheVariantOnTheTitle() throws Exception {
        File jad = File.createTempFile("variant", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: GloftGRFS, , GloftGRFS\nMIDlet-Name: GloftGRFS\nMIDlet-Vendor: GloftGRFS\n"
                + "MIDlet-Version: 1.0.0\nHAS-BLOOD: 0\nHAS-CHEATS: 1\n");
        out.close();
        TestDevice.startGame(jad.getPath());
        waitForScreen(3, 60000);
        // The title's music is asked for as it opens; a key pressed and let go while that load
        // holds up the game is lost, so the game's loop is let come round twice first.
        int tick = GameCanvas.tickCount;
        waitUntil(() -> GameCanvas.tickCount > tick + 1, 20000);
    }

    @Test
    public void a_theCheatMenuOpensRunsItsCommandsAndCloses() throws Exception {
        keys(HASH, '1', '3', '7', '9');
        assertTrue((Boolean) get("cheatOpen"));
        assertEquals("Open Cheat", get("cheatMessage"));

        keys('1', HASH);
        assertTrue(GameCanvas.showRects);
        keys('1', HASH);
        assertFalse(GameCanvas.showRects);
        assertEquals("Show Rect disable", get("cheatMessage"));

        // Fast Move and Level Complete act only in play.
        keys(STAR, '8', HASH);
        assertFalse((Boolean) get("fastMoveOn"));
        assertEquals(3, GameCanvas.currentScreen);

        keys('7', HASH);
        assertEquals(8, getInt("unlockedChapters"));
        assertEquals("best score saved", 8, GameCanvas.readShort(record(), 7));

        // A key that picks no command, then the menu key: the menu closes.
        keys(ZERO, HASH);
        assertFalse((Boolean) get("cheatOpen"));
        assertEquals("Close Cheat", get("cheatMessage"));
        keys('1', HASH);
        assertFalse(GameCanvas.showRects);
    }

    @Test
    public void b_withoutBloodTheLevelArtLosesItsBloodAndLevelFailedGivesUp() throws Exception {
        TestDevice.press(FIRE);
        waitForScreen(6, 10000);
        Thread.sleep(1500);
        confirmContinueAndChapter(7);
        assertFalse(GameCanvas.bloodShown);
        assertFalse(LevelFlowTest.hasColour(GameCanvas.sprites[9], LevelFlowTest.BLOOD));
        assertFalse(LevelFlowTest.hasColour(GameCanvas.sprites[40], LevelFlowTest.BLOOD));

        openCheats();
        // Show Fps cycles: the rate, the heap, neither (5 on the title would leave it).
        keys('5', HASH);
        assertTrue((Boolean) get("showFps"));
        keys('5', HASH);
        assertTrue((Boolean) get("showHeap"));
        keys('5', HASH);
        assertFalse((Boolean) get("showFps") || (Boolean) get("showHeap"));

        keys('9', HASH);
        waitForScreen(20, 5000);
        Thread.sleep(1500);
        TestDevice.press(RSK);
        waitForScreen(6, 10000);
        Thread.sleep(1500);
    }

    @Test
    public void c_theLastChapterEndsTheGameAndUnlocksTheHardDifficulty() throws Exception {
        confirmContinueAndChapter(7);
        LevelFlowTest.walkToExit();
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.currentScreen == 17 && System.currentTimeMillis() < end) {
            if (GameCanvas.activeDialog != null) {
                TestDevice.press(FIRE);
            }
            Thread.sleep(100);
        }
        waitForScreen(21, 10000);
        assertTrue((Boolean) get("cleared"));
        assertEquals(0, GameCanvas.chapter);
        assertEquals(8, getInt("unlockedChapters"));
        Thread.sleep(1000);
        TestDevice.press(RSK);
        assertEquals("no way back to the menu after the last chapter", 21, GameCanvas.currentScreen);

        TestDevice.press(LSK);
        waitForScreen(28, 10000);
        assertTrue("the unlock is announced", (Boolean) get("unlockNoticeShown"));
        assertTrue((Boolean) get("hardUnlocked"));
        assertEquals("unlock saved", 1, record()[3]);

        Thread.sleep(1000);
        TestDevice.press(LSK);
        waitForScreen(18, 10000);
        Thread.sleep(1000);
        TestDevice.press(LSK);
        waitForScreen(25, 10000);
    }

    @Test
    public void d_replayingAChapterKeepsTheBestAndTheHardDifficultyIsOffered() throws Exception {
        Thread.sleep(1000);
        TestDevice.press(LSK);
        waitForScreen(24, 10000);
        TestDevice.press(RSK);
        waitForScreen(6, 10000);
        Thread.sleep(1500);

        confirmContinueAndChapter(0);
        openCheats();
        keys('8', HASH);
        waitForScreen(21, 10000);
        assertFalse((Boolean) get("cleared"));
        assertEquals(1, GameCanvas.chapter);
        assertEquals(8, getInt("unlockedChapters"));
        Thread.sleep(1000);
        TestDevice.press(RSK);
        waitForScreen(6, 10000);
        Thread.sleep(1500);

        // New game, yes to the prompt: the difficulty list offers HARD.
        TestDevice.press(RIGHT);
        assertEquals(75, ((int[]) get("listEntries"))[getInt("selectedIndex")]);
        TestDevice.press(FIRE);
        Thread.sleep(800);
        TestDevice.press(LEFT);
        assertEquals(1, getInt("messageAnswer"));
        TestDevice.press(FIRE);
        waitForScreen(11, 10000);
        assertEquals(62, ((int[]) get("listEntries"))[2]);
    }

    /** On the main menu: Continue, then the chapter wheel turned to chapter, then into play. */
    private static void confirmContinueAndChapter(int chapter) throws Exception {
        assertEquals(108, ((int[]) get("listEntries"))[getInt("selectedIndex")]);
        TestDevice.press(FIRE);
        waitForScreen(7, 10000);
        Thread.sleep(1000);
        while (getInt("selectedIndex") < chapter) {
            TestDevice.press(DOWN);
            Thread.sleep(400);
        }
        assertEquals(chapter, getInt("selectedIndex"));
        TestDevice.press(FIRE);
        enterChapterFromItsIntro();
        assertEquals(chapter, GameCanvas.chapter);
    }

    /** Opens the cheat menu unless it is open: the menu key, then 1, 3, 7 and 9. */
    private static void openCheats() throws Exception {
        if (!(Boolean) get("cheatOpen")) {
            keys(HASH, '1', '3', '7', '9');
        }
        assertTrue((Boolean) get("cheatOpen"));
    }

    /** Presses keys in turn: digits given as characters, other codes as they are. */
    private static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            TestDevice.press(codes[i]);
        }
    }
}
