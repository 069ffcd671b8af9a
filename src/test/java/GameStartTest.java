import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Starts the real MIDlet in MicroEmulator with the shipped data and walks it from the splash to
 * the main menu.
 */
public class GameStartTest extends TestDevice {

    @Test
    public void fireOnTheTitleOpensTheMainMenuWithItsItems() throws Exception {
        startOnMainMenu();

        // No progress yet: Practice stands in for Continue, and both links are offered.
        int count = getInt("itemCount");
        int[] items = new int[count];
        System.arraycopy((int[]) get("listEntries"), 0, items, 0, count);
        assertArrayEquals(new int[] {307, 75, 81, 82, 76, 79}, items);
        for (int i = 0; i < count; i++) {
            assertTrue(GameCanvas.getLocalizedString(items[i]).length() > 0);
        }
        assertTrue("menu texts drawn", brightPixels(TestDevice.screen()) > 200);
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
