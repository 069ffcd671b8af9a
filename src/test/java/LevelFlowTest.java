import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays chapters in the real MIDlet, started once with the shipped jad: the exit marker's script
 * ends a chapter into the results, the results lead to the next chapter, the guard's blows fail
 * a chapter and retry restarts it. Tests run in name order, each going on from where the last
 * one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest extends TestDevice {

    /** Where the shipped maps put the player, the exit marker and the guard (tools/MakeData). */
    static final int START = 60, EXIT = 180, GUARD_X = 60, GUARD_Y = 180;

    /** The row the way to the exit crosses the map on. */
    static final int WAY_Y = 105;

    /** A blood colour of the player's and the guard's art (MakeData.BLOOD). */
    static final int BLOOD = 0xFFB6022B;

    @BeforeClass
    public static void startOnTheMainMenu() throws Exception {
        startOnMainMenu();
    }

    @Test
    public void a_theExitScriptPansSpeaksSpawnsAndEndsTheChapterInTheResults() throws Exception {
        // Practice, the first item while there is no progress: chapter 1 at the first difficulty.
        assertEquals(307, ((int[]) get("listEntries"))[0]);
        TestDevice.press(FIRE);
        enterChapterFromItsIntro();
        assertTrue("blood colours kept", hasColour(GameCanvas.sprites[9], BLOOD));

        walkTo(START, WAY_Y);
        walkTo(EXIT, WAY_Y);
        int entities = GameCanvas.entityTotal;
        walkTo(EXIT, EXIT);
        boolean panned = false;
        boolean bubble = false;
        boolean spawned = false;
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.activeDialog == null && System.currentTimeMillis() < end) {
            Combatant script = GameCanvas.activeScript;
            panned |= GameCanvas.getMode() == 7;
            bubble |= script != null && get(script, "bubble") != null;
            spawned |= GameCanvas.entityTotal > entities;
            Thread.sleep(20);
        }
        assertTrue("camera panned to the exit", panned);
        assertTrue("bubble over the player", bubble);
        assertTrue("the flare spawned", spawned);
        assertNotNull("dialog box", GameCanvas.activeDialog);
        assertTrue(GameCanvas.activeScript.skipLabelShown);

        for (int i = 0; i < 6 && GameCanvas.activeDialog != null; i++) {
            TestDevice.press(FIRE);
            Thread.sleep(300);
        }
        waitForScreen(21, 15000);
        assertEquals(1, GameCanvas.chapter);
        assertEquals(2, getInt("unlockedChapters"));
        assertFalse((Boolean) get("cleared"));
        // Nothing counted but no continues: 3 POOR grades, 1 EXCELLENT, 2 rating marks.
        assertEquals("[3, 3, 3, 0]", java.util.Arrays.toString((short[]) get("grades")));
        assertEquals(2, GameCanvas.levelStats[5]);
    }

    @Test
    public void b_theResultsLeftSoftKeyOpensTheNextChaptersIntro() throws Exception {
        TestDevice.press(LSK);
        waitForScreen(4, 10000);
        assertEquals(17, getInt("nextState"));
        assertEquals(GameCanvas.getLocalizedString(220), get("currentText"));
    }

    @Test
    public void c_theGuardDefeatsThePlayerAndRetryRestartsTheChapter() throws Exception {
        enterChapterFromItsIntro();
        walkTo(GUARD_X, GUARD_Y - 12);
        waitForScreen(20, 25000);
        assertEquals(26, GameCanvas.player.state);
        assertEquals(0, GameCanvas.player.attrs[2]);

        Thread.sleep(1500);
        TestDevice.press(LSK);
        waitForScreen(17, 10000);
        Thread.sleep(500);
        assertEquals(START << 8, GameCanvas.player.x);
        assertEquals(START << 8, GameCanvas.player.y);
        assertEquals(100, GameCanvas.player.attrs[2]);
        assertEquals("continues", 1, GameCanvas.levelStats[3]);
    }

    @Test
    public void d_theSkipKeyEndsTheCutsceneAndTheContinueIsGraded() throws Exception {
        walkToExit();
        // The SKIP label shows only where the key works: not while the camera pans, the bubble
        // speaks or the flare flies, but once the dialog box is open.
        boolean labelWithoutTheKey = false;
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.activeDialog == null && System.currentTimeMillis() < end) {
            Combatant script = GameCanvas.activeScript;
            if (script != null && script.skipLabelShown) {
                Thread.sleep(150);
                labelWithoutTheKey |= skipLabelInk() > 0 && GameCanvas.activeDialog == null;
            }
            Thread.sleep(20);
        }
        assertFalse(labelWithoutTheKey);
        Thread.sleep(300);
        assertTrue(skipLabelInk() > 0);
        TestDevice.press(RSK);
        waitForScreen(21, 10000);
        assertEquals(2, GameCanvas.chapter);
        // One continue meets the second threshold of the "lower is better" stat: GOOD.
        assertEquals(1, ((short[]) get("grades"))[3]);
    }

    /** From the start: down past the pool's edge and away from the shooter, across, down. */
    static void walkToExit() throws Exception {
        walkTo(START, WAY_Y);
        walkTo(EXIT, WAY_Y);
        walkTo(EXIT, EXIT);
    }

    /** White pixels of the right soft key's label on the screen now. */
    static int skipLabelInk() {
        int[] pixels = new int[76 * 14];
        screen().getRGB(pixels, 0, 76, 98, 205, 76, 14);
        int ink = 0;
        for (int p : pixels) {
            ink += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return ink;
    }

    static boolean hasColour(Animation sheet, int colour) {
        for (int p = 0; p < sheet.paletteCount; p++) {
            int[] palette = sheet.getPalette(p);
            for (int c = 0; c < palette.length; c++) {
                if (palette[c] == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
