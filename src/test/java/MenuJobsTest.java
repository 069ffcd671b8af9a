/*
 * Walks the main menu and its sub-screens in one running MIDlet by pressing keys and reading or
 * writing GameCanvas fields through TestDevice's get, set and getInt, with reflective call helpers
 * reaching the private static saveSettings, loadSettings, resetSettings and canLoad. Game and
 * record-store state carry from test to test: progress stored by giveProgress or cleared by a
 * reset is what the following tests find. Every test but the last returns to screen 6, so
 * confirmMainItem can pick the next entry by its text id. Record checks read fixed byte offsets of
 * the stored settings record, and z_ leaves the game on the level intro.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Walks the menu jobs in the real MIDlet, started once: each test begins and ends on the main
 * menu (screen 6), in name order, so progress set by one is what the next one finds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends TestDevice {

    /** The top bit that marks a list entry as shown but not selectable. */
    private static final int DISABLED = 0x80000000;

    @BeforeClass
    public static void startOnTheMainMenu() throws Exception {
        startOnMainMenu();
    }

    @Test
    public void a_mainMenuGridMovesAndTheExitPromptCancels() throws Exception {
        // Starting from index 0, down goes 0 to 2 to 4 to 5 and then wraps to 0, while up from 0
        // wraps to 5, so the grid's last row holds a single item.
        int[] moves = {DOWN, DOWN, DOWN, DOWN, RIGHT, LEFT, UP};
        int[] expected = {2, 4, 5, 0, 1, 0, 5};
        for (int i = 0; i < moves.length; i++) {
            TestDevice.press(moves[i]);
            assertEquals("after move " + i, expected[i], getInt("selectedIndex"));
        }
        // The right soft key opens prompt 41; RIGHT flips the answer to 1, and after the second
        // press the game must still be running on screen 6.
        TestDevice.press(RSK);
        Thread.sleep(800);
        assertTrue(getBoolean("messageShown"));
        assertEquals(41, getInt("messageTextId"));
        TestDevice.press(RIGHT);
        assertEquals("the answer flips to yes", 1, getInt("messageAnswer"));
        TestDevice.press(RSK);
        Thread.sleep(1000);
        assertFalse(getBoolean("messageShown"));
        assertEquals(6, GameCanvas.currentScreen);
        assertTrue("still running", getInt("runState") >= 0);
    }

    @Test
    public void b_newGameWithoutProgressGoesFromTheDifficultyListThroughTheIntroToPlay() throws Exception {
        // With no progress, entry 75 goes straight to the difficulty list, screen 11, with no
        // question first.
        confirmMainItem(75);
        waitForScreen(11, 5000);
        // Hard (62) stays disabled until the ending was seen; the list opens on the stored choice.
        assertEquals(3, getInt("itemCount"));
        assertEquals(62 | DISABLED, list()[2]);
        assertEquals(1, getInt("selectedIndex"));
        // From index 1, down passes the disabled index 2 and wraps to 0.
        TestDevice.press(DOWN);
        assertEquals("down skips the disabled entry and wraps", 0, getInt("selectedIndex"));
        TestDevice.press(LSK);
        waitForScreen(4, 5000);
        assertEquals(0, getInt("selectedDifficulty"));
        assertEquals("the choice is stored", 0, record()[2]);
        waitUntil(() -> getBoolean("loadingDone"), 20000);
        assertEquals(GameCanvas.getLocalizedString(219), get("currentText"));
        TestDevice.press(LSK);
        waitForScreen(17, 5000);
        Thread.sleep(1800);
        // After about 1.8 seconds of play canLoad must already report a stored checkpoint.
        assertTrue("the level start was kept as a checkpoint", ((Boolean) call("canLoad")).booleanValue());
        quitPlayToMainMenu();
    }

    @Test
    public void c_newGameOverProgressAsksBeforeClearingIt() throws Exception {
        // unlockedChapters becomes 3 and chapter becomes 1, and the rebuilt menu now leads with
        // 108 instead of 307.
        giveProgress(3, 1);
        assertEquals("Continue stands first", 108, list()[0]);
        // With progress the same entry first asks question 44; the first answer keeps
        // unlockedChapters at 3.
        confirmMainItem(75);
        assertEquals(44, getInt("messageTextId"));
        TestDevice.press(RSK);
        Thread.sleep(1000);
        assertFalse(getBoolean("messageShown"));
        assertEquals("no leaves the progress", 3, getInt("unlockedChapters"));

        confirmMainItem(75);
        // Here LEFT flips the answer to 1, and FIRE confirms, zeroing both progress fields before
        // the difficulty list opens.
        TestDevice.press(LEFT);
        assertEquals(1, getInt("messageAnswer"));
        TestDevice.press(FIRE);
        waitForScreen(11, 5000);
        assertEquals(0, getInt("unlockedChapters"));
        assertEquals(0, getInt("chapter"));
        byte[] record = record();
        // Bytes 5 to 8 hold chapter and unlockedChapters as two little-endian shorts, as test k
        // shows.
        assertArrayEquals("coins and best score stored as 0", new byte[] {0, 0, 0, 0},
                new byte[] {record[5], record[6], record[7], record[8]});
        TestDevice.press(RSK);
        waitForScreen(6, 5000);
        Thread.sleep(800);
        assertEquals("Practice is back in place of Continue", 307, list()[0]);
    }

    @Test
    public void d_continueOffersTheUnlockedChaptersAndStartsTheChosenOne() throws Exception {
        giveProgress(3, 1);
        confirmMainItem(108);
        waitForScreen(7, 5000);
        Thread.sleep(300);
        int[] flags = list();
        // With three chapters unlocked, entries 0 to 2 are selectable and 3 to 7 carry DISABLED.
        for (int i = 0; i < 8; i++) {
            assertEquals("chapter " + i, i >= 3, (flags[i] & DISABLED) != 0);
        }
        assertEquals("the wheel starts on the current chapter", 1, getInt("selectedIndex"));
        int[] moves = {DOWN, DOWN, UP, UP, UP, DOWN, DOWN};
        // From chapter 1, down stops at 2 because 3 is locked and up stops at 0; neither end
        // wraps, unlike the main menu.
        int[] expected = {2, 2, 1, 0, 0, 1, 2};
        for (int i = 0; i < moves.length; i++) {
            TestDevice.press(moves[i]);
            Thread.sleep(400);
            assertEquals("after move " + i + " (no wrap, locked chapters not reached)", expected[i],
                    getInt("selectedIndex"));
        }
        TestDevice.press(FIRE);
        waitForScreen(4, 5000);
        assertEquals(2, getInt("chapter"));
        waitUntil(() -> getBoolean("loadingDone"), 20000);
        // The intro text id is 219 plus the chapter: 219 for chapter 0 in tests b and z, 221 for
        // chapter 2 here.
        assertEquals(GameCanvas.getLocalizedString(221), get("currentText"));
        TestDevice.press(LSK);
        waitForScreen(17, 5000);
        Thread.sleep(500);
        quitPlayToMainMenu();
    }

    @Test
    public void e_settingsAreSavedOnLeavingAndReadBackByTheLoadPath() throws Exception {
        confirmMainItem(81);
        waitForScreen(8, 5000);
        Thread.sleep(300);
        assertEquals(2, getInt("itemCount"));
        // Screen 8 holds two entries; FIRE on the first, 337, opens screen 30.
        assertArrayEquals(new int[] {337, 84}, new int[] {list()[0], list()[1]});
        TestDevice.press(FIRE);
        waitForScreen(30, 5000);
        Thread.sleep(300);
        // Index 3 of screen 30 is 99 without the DISABLED bit while progress exists; test f checks
        // that it gains the bit after a reset.
        assertEquals("reset is offered while there is progress", 99, list()[3]);

        // Sound: music (32) and effects (311); with both off no sound request goes out.
        TestDevice.press(FIRE);
        // FIRE on index 0 opened sound screen 10; soundEnabled is true while either toggle is on
        // and false only when both are off.
        waitForScreen(10, 5000);
        Thread.sleep(300);
        TestDevice.press(FIRE);
        assertFalse(getBoolean("musicEnabled"));
        assertTrue(getBoolean("soundEnabled"));
        TestDevice.press(DOWN);
        TestDevice.press(FIRE);
        assertFalse(getBoolean("soundEffectsEnabled"));
        assertFalse("both off: sound requests are dropped", getBoolean("soundEnabled"));
        // Effects are switched back on, then music, so all three flags end true.
        TestDevice.press(FIRE);
        TestDevice.press(UP);
        TestDevice.press(FIRE);
        assertTrue(getBoolean("musicEnabled") && getBoolean("soundEffectsEnabled") && getBoolean("soundEnabled"));
        TestDevice.press(RSK);
        waitForScreen(30, 5000);
        Thread.sleep(300);

        // Vibration, then the difficulty list, which returns here.
        TestDevice.press(RIGHT);
        // RIGHT moves to the vibration toggle; LEFT then DOWN reach index 2, which opens the
        // difficulty list, and confirming index 1 there returns to screen 30.
        TestDevice.press(FIRE);
        assertTrue(getBoolean("vibrationOn"));
        TestDevice.press(LEFT);
        TestDevice.press(DOWN);
        assertEquals(2, getInt("selectedIndex"));
        TestDevice.press(FIRE);
        waitForScreen(11, 5000);
        Thread.sleep(300);
        TestDevice.press(DOWN);
        TestDevice.press(FIRE);
        waitForScreen(30, 5000);
        assertEquals(1, getInt("selectedDifficulty"));
        Thread.sleep(300);
        TestDevice.press(RSK);
        waitForScreen(8, 5000);

        // Leaving screen 30 back to screen 8 is what wrote these bytes.
        byte[] record = record();
        assertEquals("marker", 1, record[0]);
        assertEquals("sound on", 1, record[1]);
        assertEquals("difficulty", 1, record[2]);
        assertEquals("vibration", 1, record[4]);
        // What a new run reads: fresh values, then the game's own load path.
        set("vibrationOn", Boolean.FALSE);
        set("selectedDifficulty", Integer.valueOf(2));
        // loadSettings must overwrite both changed fields from the record, so the stored values
        // are the ones read back.
        call("loadSettings");
        assertTrue(getBoolean("vibrationOn"));
        assertEquals(1, getInt("selectedDifficulty"));

        Thread.sleep(300);
        TestDevice.press(RSK);
        waitForScreen(6, 5000);
    }

    @Test
    public void f_resetProgressAsksThenClearsItAndDropsTheItem() throws Exception {
        confirmMainItem(81);
        waitForScreen(8, 5000);
        Thread.sleep(300);
        TestDevice.press(FIRE);
        waitForScreen(30, 5000);
        Thread.sleep(300);
        TestDevice.press(DOWN);
        TestDevice.press(RIGHT);
        // DOWN then RIGHT land on index 3, the reset entry.
        assertEquals(3, getInt("selectedIndex"));
        TestDevice.press(FIRE);
        Thread.sleep(800);
        assertEquals(102, getInt("messageTextId"));
        // LEFT flips the answer to yes before FIRE, as in test c.
        TestDevice.press(LEFT);
        TestDevice.press(FIRE);
        Thread.sleep(1200);
        assertEquals(0, getInt("unlockedChapters"));
        assertEquals(0, getInt("chapter"));
        assertEquals("the reset item is disabled", 99 | DISABLED, list()[3]);
        // After the reset, notice 103 takes the question's place and FIRE closes it.
        assertEquals(GameCanvas.getLocalizedString(103), get("messageText"));
        TestDevice.press(FIRE);
        Thread.sleep(1200);
        assertFalse("the notice closes", getBoolean("messageShown"));
        TestDevice.press(RSK);
        waitForScreen(8, 5000);
        Thread.sleep(300);
        TestDevice.press(RSK);
        waitForScreen(6, 5000);
        Thread.sleep(800);
        assertEquals(307, list()[0]);
    }

    @Test
    public void g_helpPagesTurnBothWaysAndWrap() throws Exception {
        confirmMainItem(82);
        waitForScreen(15, 5000);
        Thread.sleep(300);
        assertEquals(GameCanvas.getLocalizedString(256), get("currentText"));
        // Four help pages, 256 to 259: right goes from 256 to 257, and two lefts go back to 256
        // and then wrap to the last page, 259.
        TestDevice.press(RIGHT);
        assertEquals(GameCanvas.getLocalizedString(257), get("currentText"));
        TestDevice.press(LEFT);
        TestDevice.press(LEFT);
        assertEquals(4, getInt("pageNumber"));
        assertEquals(GameCanvas.getLocalizedString(259), get("currentText"));
        TestDevice.press(RSK);
        waitForScreen(6, 5000);
    }

    @Test
    public void h_creditsShowTheMidletVersionAndScroll() throws Exception {
        confirmMainItem(81);
        waitForScreen(8, 5000);
        Thread.sleep(300);
        TestDevice.press(DOWN);
        TestDevice.press(FIRE);
        waitForScreen(18, 5000);
        Thread.sleep(300);
        String text = (String) get("currentText");
        // The version must be put into the credits text, so no %s placeholder may remain.
        assertTrue(text, text.indexOf("1.0.0") >= 0 && text.indexOf("%s") < 0);
        // The level field serves as the scroll position; half a second later it must be smaller.
        int level = getInt("level");
        Thread.sleep(500);
        assertTrue("the text scrolls up by itself", getInt("level") < level);
        TestDevice.press(RSK);
        waitForScreen(8, 5000);
        Thread.sleep(300);
        TestDevice.press(RSK);
        waitForScreen(6, 5000);
    }

    @Test
    public void i_bothExtraLinksOpenTheLinksScreenWhichOnlyBackLeaves() throws Exception {
        int[] links = {76, 79};
        for (int i = 0; i < links.length; i++) {
            confirmMainItem(links[i]);
            waitForScreen(24, 5000);
            // FIRE leaves screen 24 in place; only RSK returns to screen 6.
            TestDevice.press(FIRE);
            Thread.sleep(300);
            assertEquals(24, GameCanvas.currentScreen);
            TestDevice.press(RSK);
            waitForScreen(6, 5000);
        }
    }

    @Test
    public void j_everyMenuTextIsInTheStringTable() throws Exception {
        String[] lists = {"mainMenuItems", "optionsItems", "onOffLabels", "difficultyItems", "toggleMenuItems", "listScreenItems",
                "pauseMenuItems", "chapterItems", "chapterDescriptionIds"};
        for (int l = 0; l < lists.length; l++) {
            // Each listed field is an int array of text ids; the ids checked below come from
            // elsewhere, plus the eight intro texts 219 to 226 and the help pages 256 to 259.
            int[] ids = (int[]) get(lists[l]);
            for (int i = 0; i < ids.length; i++) {
                assertReadable(ids[i]);
            }
        }
        int[] others = {307, 59, 31, 81, 108, 82, 84, 337, 41, 44, 102, 103, 111, 218, 153, 318};
        for (int i = 0; i < others.length; i++) {
            assertReadable(others[i]);
        }
        for (int i = 0; i < 8; i++) {
            assertReadable(219 + i);
        }
        for (int i = 0; i < 4; i++) {
            assertReadable(256 + i);
        }
    }

    @Test
    public void k_progressIsStoredAsLittleEndianShortsAndReadBack() throws Exception {
        set("chapter", Integer.valueOf(258));
        set("unlockedChapters", Integer.valueOf(8));
        call("saveSettings", 2);
        byte[] record = record();
        // 258 is 0x0102, so its low byte 2 comes first at byte 5 and its high byte 1 at byte 6; 8
        // becomes 8, 0.
        assertArrayEquals(new byte[] {2, 1, 8, 0}, new byte[] {record[5], record[6], record[7], record[8]});
        set("chapter", Integer.valueOf(0));
        set("unlockedChapters", Integer.valueOf(0));
        call("loadSettings");
        assertEquals(258, getInt("chapter"));
        assertEquals(8, getInt("unlockedChapters"));
        call("resetSettings");
    }

    @Test
    public void l_aShortOrUnmarkedRecordIsReplacedByTheCurrentValues() throws Exception {
        // The first record has five bytes, fewer than the nine expected; the second is nine bytes
        // long but byte 0 is 0 instead of the marker 1. Loading either must leave the fields as
        // set and store a fresh nine-byte record built from them.
        byte[][] bad = {{1, 1, 2, 0, 1}, {0, 1, 2, 0, 1, 9, 0, 9, 0}};
        for (int b = 0; b < bad.length; b++) {
            writeRecord(bad[b]);
            set("selectedDifficulty", Integer.valueOf(1));
            set("chapter", Integer.valueOf(0));
            call("loadSettings");
            assertEquals("nothing read from record " + b, 1, getInt("selectedDifficulty"));
            assertEquals(0, getInt("chapter"));
            byte[] record = record();
            assertEquals(9, record.length);
            assertEquals("marker", 1, record[0]);
            assertEquals(1, record[2]);
            assertEquals(0, record[5]);
        }
    }

    @Test
    public void z_practiceStartsChapterOneAtTheFirstDifficultyWithoutTheList() throws Exception {
        // Earlier tests left progress at zero, so Practice is again the first entry.
        assertEquals(307, list()[0]);
        set("selectedIndex", Integer.valueOf(0));
        TestDevice.press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        // This polls instead of calling waitForScreen so that the first screen after 6 can be
        // asserted to be 4, with no difficulty list in between.
        while (GameCanvas.currentScreen == 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("straight to the level intro", 4, GameCanvas.currentScreen);
        assertEquals(0, getInt("selectedDifficulty"));
        assertEquals(0, getInt("chapter"));
        // keyLocked must be set while the intro loads.
        assertTrue(getBoolean("keyLocked"));
        waitUntil(() -> getBoolean("loadingDone"), 20000);
        assertEquals(GameCanvas.getLocalizedString(219), get("currentText"));
    }

    /**
     * Sets and stores progress as a finished chapter does (saveSettings(2)), then rebuilds the main
     * menu by going through help and back.
     */
    private static void giveProgress(int bestScore, int coins) throws Exception {
        set("unlockedChapters", Integer.valueOf(bestScore));
        set("chapter", Integer.valueOf(coins));
        call("saveSettings", 2);
        confirmMainItem(82);
        waitForScreen(15, 5000);
        Thread.sleep(300);
        TestDevice.press(RSK);
        waitForScreen(6, 5000);
        Thread.sleep(800);
    }

    /** Highlights the main-menu entry with this text id and confirms it. */
    private static void confirmMainItem(int id) throws Exception {
        int[] flags = list();
        int index = -1;
        // Only the first itemCount entries are scanned; an entry carrying DISABLED never equals
        // the plain id and is not found, and if an id appears twice the last index wins.
        for (int i = 0; i < getInt("itemCount"); i++) {
            if (flags[i] == id) {
                index = i;
            }
        }
        assertTrue("main menu offers " + id, index >= 0);
        set("selectedIndex", Integer.valueOf(index));
        TestDevice.press(FIRE);
        // The pause lets the chosen screen or prompt appear before the caller's next check.
        Thread.sleep(800);
    }

    /** Pause menu, Main menu (73), yes. */
    private static void quitPlayToMainMenu() throws Exception {
        TestDevice.press(LSK);
        waitForScreen(12, 5000);
        Thread.sleep(300);
        TestDevice.press(UP);
        TestDevice.press(UP);
        // Two UP presses from the pause menu's opening selection must land on 73; FIRE then raises
        // a question that UP and FIRE answer.
        assertEquals(73, list()[getInt("selectedIndex")]);
        TestDevice.press(FIRE);
        Thread.sleep(800);
        TestDevice.press(UP);
        TestDevice.press(FIRE);
        waitForScreen(6, 10000);
        Thread.sleep(800);
    }

    private static void assertReadable(int id) {
        String text = GameCanvas.getLocalizedString(id);
        assertNotNull("text " + id, text);
        // trim makes a text of spaces alone count as unreadable.
        assertTrue("text " + id, text.trim().length() > 0);
    }

    private static void writeRecord(byte[] data) throws Exception {
        // With false the store must already exist, or openRecordStore throws
        // RecordStoreNotFoundException; record id 1 is replaced in place.
        RecordStore store = RecordStore.openRecordStore("Ghost5", false);
        try {
            store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    private static int[] list() throws Exception {
        return (int[]) get("listEntries");
    }

    private static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * The int is boxed, since invoke takes Object arguments.
     */
    private static Object call(String name, int argument) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(null, Integer.valueOf(argument));
    }
}
