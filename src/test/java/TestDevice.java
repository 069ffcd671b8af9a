import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Gives tests MicroEmulator's default J2SE device without a window, as its Headless start does, so
 * that MIDP Image and Graphics work in-process. Call init() before using them, or startGame() to
 * run the MIDlet itself, with its jad properties and an in-memory record store. The tests that
 * play the game extend it for its keys, waits, walks and reads of GameCanvas's fields.
 */
public class TestDevice {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();

    protected TestDevice() {
    }

    public static synchronized void init() throws IOException {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        DeviceFactory.setDevice(DeviceImpl.create(context(), TestDevice.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Starts GloftGRFS as MicroEmulator's Headless start does, by class name. */
    public static void startGame() {
        startGame("GloftGRFS.jad");
    }

    /** The same, with the application properties of another jad file (a variant's). */
    public static void startGame(String jad) {
        Common common = new Common(context());
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory",
                "--appclassloader", "system", "GloftGRFS", "--propertiesjad", jad})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Holds a key long enough for the game's once-a-frame key folding to see it. */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Puts a key down and leaves it held, as a player walking does; release lets it go. */
    public static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Starts the game and presses FIRE on its title (screen 3): the main menu (6) is up. */
    public static void startOnMainMenu() throws InterruptedException {
        startGame();
        waitForScreen(3, 60000);
        press(FIRE);
        waitForScreen(6, 10000);
        Thread.sleep(1500);
    }

    /** Starts the game with every chapter open and plays chapter c (0-7, GameCanvas.chapter). */
    static void startChapter(int c) throws InterruptedException {
        startGame();
        waitForScreen(3, 60000);
        set("unlockedChapters", 8);
        press(FIRE);
        waitForScreen(6, 10000);
        Thread.sleep(1500);
        chooseChapter(c);
    }

    /** On the main menu: Continue, the chapter wheel turned to chapter c, then into play. */
    static void chooseChapter(int c) throws InterruptedException {
        press(FIRE);
        waitForScreen(7, 10000);
        Thread.sleep(1000);
        while (getInt("selectedIndex") < c) {
            press(DOWN);
            Thread.sleep(400);
        }
        press(FIRE);
        enterChapterFromItsIntro();
        assertEquals(c, GameCanvas.chapter);
    }

    /** Pauses the play (or stays on the pause menu) and confirms the item with that text id. */
    static void choosePauseItem(int item) throws InterruptedException {
        if (GameCanvas.currentScreen != 12) {
            press(LSK);
            waitForScreen(12, 2000);
        }
        Thread.sleep(500);
        int[] items = (int[]) get("listEntries");
        for (int i = 0; i < 10 && items[getInt("selectedIndex")] != item; i++) {
            press(DOWN);
        }
        assertEquals(item, items[getInt("selectedIndex")]);
        press(FIRE);
    }

    /** From play: quits to the main menu, then plays chapter c. */
    static void quitAndPlayChapter(int c) throws InterruptedException {
        choosePauseItem(73);
        Thread.sleep(500);
        press(DOWN);
        press(FIRE);
        waitForScreen(6, 10000);
        Thread.sleep(1500);
        chooseChapter(c);
    }

    /** From play: the pause's restart, answered yes: the chapter again from its start. */
    static void restartTheChapter() throws InterruptedException {
        choosePauseItem(110);
        waitForScreen(26, 2000);
        Thread.sleep(500);
        press(DOWN);
        press(FIRE);
        waitForScreen(17, 10000);
        Thread.sleep(1000);
    }

    /** On a chapter's intro (screen 4): once loaded, the left soft key enters play. */
    static void enterChapterFromItsIntro() throws InterruptedException {
        waitForScreen(4, 10000);
        waitUntil(() -> getBoolean("loadingDone"), 20000);
        press(LSK);
        waitForScreen(17, 10000);
        Thread.sleep(1000);
    }

    /** Walks the player along one axis at a time, first x, then y, to (x, y) pixels. */
    static void walkTo(int x, int y) throws InterruptedException {
        walk(true, x);
        walk(false, y);
    }

    private static void walk(boolean horizontal, int to) throws InterruptedException {
        int from = (horizontal ? GameCanvas.player.x : GameCanvas.player.y) >> 8;
        if (Math.abs(to - from) < 4) {
            return;
        }
        int key = horizontal ? (to > from ? RIGHT : LEFT) : (to > from ? DOWN : UP);
        hold(key);
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            int at = (horizontal ? GameCanvas.player.x : GameCanvas.player.y) >> 8;
            if (to > from ? at >= to - 4 : at <= to + 4) {
                break;
            }
            Thread.sleep(5);
        }
        release(key);
    }

    /** From the start of a chapter with ground added east: round the first chapter's, through the door. */
    static void throughTheEastDoor() throws InterruptedException {
        walkTo(60, 105);
        walkTo(200, 105);
        walkTo(200, 157);
        walkTo(250, 157);
    }

    /**
     * The player's states in the order first seen, polled until condition holds (or timeout),
     * and the state then.
     */
    static java.util.List<Integer> statesUntil(BooleanSupplier condition, long timeout) throws InterruptedException {
        java.util.List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Integer state = GameCanvas.player.state;
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
                seen.add(state);
            }
            Thread.sleep(2);
        }
        assertTrue("condition reached, states " + seen, condition.getAsBoolean());
        seen.add(GameCanvas.player.state);
        return seen;
    }

    static void waitForScreen(int screen, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (GameCanvas.currentScreen != screen && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(screen, GameCanvas.currentScreen);
    }

    static void waitUntil(BooleanSupplier condition, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("condition reached", condition.getAsBoolean());
    }

    /** The settings record the game saves ("Ghost5", record 1). */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Ghost5", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static Object get(String name) {
        return get(null, name);
    }

    static int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    static int getInt(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    static boolean getBoolean(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** A field of GameCanvas (owner null) or of an object or its superclasses, private or not. */
    static Object get(Object owner, String name) {
        try {
            return field(owner == null ? GameCanvas.class : owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field of GameCanvas, private or not. */
    static void set(String name, Object value) {
        try {
            field(GameCanvas.class, name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** What the phone's screen shows now. */
    public static Image screen() {
        return display.getDisplayImage();
    }

    private static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent displayComponent = display;
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
    }
}
