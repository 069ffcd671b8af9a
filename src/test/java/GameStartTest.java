import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Starts the real MIDlet in MicroEmulator with the shipped data and walks it from the splash to
 * the main menu.
 */
public class GameStartTest {

    @Test
    public void fireOnTheTitleOpensTheMainMenuWithItsItems() throws Exception {
        TestDevice.startGame();
        waitForScreen(3, 60000);
        TestDevice.press(-5);
        waitForScreen(6, 10000);
        Thread.sleep(1500);

        // No progress yet: Practice stands in for Continue, and both links are offered.
        int count = ((Integer) field("itemCount")).intValue();
        int[] items = new int[count];
        System.arraycopy((int[]) field("currentListFlags"), 0, items, 0, count);
        assertArrayEquals(new int[] {307, 75, 81, 82, 76, 79}, items);
        for (int i = 0; i < count; i++) {
            assertTrue(GameCanvas.getLocalizedString(items[i]).length() > 0);
        }
        assertTrue("menu texts drawn", brightPixels(TestDevice.screen()) > 200);
    }

    private static void waitForScreen(int screen, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (GameCanvas.currentScreen2 != screen && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(screen, GameCanvas.currentScreen2);
    }

    private static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int brightPixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xff) > 200 && (rgb[i] >> 8 & 0xff) > 200) {
                n++;
            }
        }
        return n;
    }
}
