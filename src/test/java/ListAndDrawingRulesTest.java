/*
 * Drives GameCanvas's private static list, blur, image and drawing helpers directly, with no game
 * loop, and checks each result by reading fields or single pixels back. The call helper finds a
 * static method by name and exact parameter types and invokes it with a null receiver, so only
 * static methods can be reached this way. Each test first sets every field its helper reads,
 * because the device is reinitialised before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus' list rules and the drawing helpers that the screens rest on, called as GameCanvas's
 * own code calls them, with no game running.
 */
public class ListAndDrawingRulesTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.init();
    }

    private static Object call(String name, Class[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        // setAccessible is what lets private helpers be invoked; the types array must match the
        // declared parameters exactly, primitive classes included, or getDeclaredMethod throws
        // NoSuchMethodException.
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare against plain 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void removingTheSelectedLastRowOrRestoringASelectionPastTheListStartsAtTheTop() throws Exception {
        TestDevice.set("listEntries", new int[] {10, 11, 12});
        TestDevice.set("itemCount", 3);
        // The selection sits on the last of three rows, whose entry 12 is then disabled with
        // removal requested; itemCount drops to 2, so index 2 would lie past the end and the
        // selection must return to 0.
        TestDevice.set("selectedIndex", 2);
        TestDevice.set("visibleCount", 11);
        call("disableListItem", new Class[] {int.class, boolean.class}, 12, true);
        assertEquals(2, TestDevice.getInt("itemCount"));
        assertEquals(0, TestDevice.getInt("selectedIndex"));

        ((int[]) TestDevice.get("savedSelections"))[5] = 2;
        // Slot 5 was given a saved index of 2 while only two items remain, so the restored
        // selection lies past the list and must fall back to 0.
        call("setListSelection", new Class[] {int.class, int.class}, 5, 11);
        assertEquals(0, TestDevice.getInt("selectedIndex"));
    }

    @Test
    public void theBlurIsRebuiltAfterItsBuffersAreCleared() throws Exception {
        Class[] types = {int[].class, int[].class, int.class, int.class, int.class, int.class};
        int[] row = {0xFF808080, 0xFF808080, 0xFF808080, 0xFF808080};
        int[] out = new int[4];
        call("blurPass", types, row, out, 4, 0, 1, 1);
        call("clearBlurBuffers", new Class[0]);
        out = new int[4];
        // The first pass fills the blur buffers; after clearing them the same pass on a fresh
        // output must still return the uniform grey, which fails if cleared buffers were read as
        // empty.
        call("blurPass", types, row, out, 4, 0, 1, 1);
        assertEquals(0xFF808080, out[2]);
    }

    @Test
    public void anImageIsReadFromItsOffsetInASharedBuffer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Three leading bytes stand before the PNG, so the image is read from offset 3 with a
        // length of the buffer size minus 3.
        png.write(new byte[] {1, 2, 3});
        ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_RGB), "png", png);
        Image image = GameCanvas.createImage(png.toByteArray(), 3, png.size() - 3);
        assertEquals(5, image.getWidth());
        assertEquals(7, image.getHeight());
    }

    @Test
    public void aOnePixelGradientAndAThickLineDrawTheirColours() throws Exception {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // Each gradient is one pixel wide or tall, the degenerate case; its first pixel must carry
        // the start colour.
        GameCanvas.fillGradient(g, 0, 0, 1, 5, 0xFF0000, 0x0000FF, 8);
        GameCanvas.fillGradient(g, 5, 0, 5, 1, 0x00FF00, 0x0000FF, 32);
        assertEquals(0xFF0000, pixel(image, 0, 0));
        assertEquals(0x00FF00, pixel(image, 5, 0));

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 20);
        GameCanvas.drawThickLine(g, 0, 2, 10, 18, 10, 0x0000FF, 255, 255);
        int c = pixel(image, 8, 10);
        // Blue over white leaves blue above red with red equal to green; a yellow pixel has high
        // red and green and low blue, so it fails this check.
        assertTrue("blue over white, never the fixed yellow", (c & 0xFF) > (c >> 16) && c >> 16 == (c >> 8 & 0xFF));
    }
}
