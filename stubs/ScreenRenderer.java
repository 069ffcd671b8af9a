import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * Stand-in for the maker's in-game promotion component (the extra-links screens 24 and 25 and
 * main-menu items 76 and 79), which is an outside ad service and is not rebuilt: both links are
 * offered, the links screen shows its toast on a blank page, and the back command leaves it.
 */
public final class ScreenRenderer {

    /** Command the links screen sends for the right soft key. */
    private static final int BACK = 26;

    private static String toast;

    public static void drawScreen(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    public static boolean isUnlockedA() {
        return true;
    }

    public static boolean isUnlockedB() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public static void drawIcon(Graphics g, Image image, int x, int y, int anchor) {
    }

    public static void showToast(String text, int style) {
        toast = text;
    }

    public static void hideToast() {
        toast = null;
    }

    /** True when the command leaves the links screen. */
    public static boolean tryUseEffect(int command) {
        return command == BACK;
    }

    public static void renderGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        if (toast != null) {
            g.setColor(0xffffff);
            g.drawString(toast, 88, 110, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public static void setPaused(boolean paused) {
    }
}
