import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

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
 * run the MIDlet itself, with its jad properties and an in-memory record store.
 */
public final class TestDevice {

    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();

    private TestDevice() {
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
