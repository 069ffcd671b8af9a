import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SoundPlayerTest {

    /**
     * A sheet with one 1x1 image, frames 0 to 2 each showing it, and animation 0 made of frame 2
     * for 1 tick, frame 0 for 2 ticks and frame 1 for 1 tick (a tick is 55 ms).
     */
    private static Animation sheet() {
        return sheet(new int[] {
            0, 1, 1, 0, 0xFF, 0xFF, 0xFF, 0xFF, // format 0, 1 palette of 1 colour
            1, 0, 1, 0, 1, 0, 0, // 1 image, 1x1, pixel 0
            3, 0, // 3 frames: 1 part (image 0 at 0, 0), no rectangles
            1, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 3, // 1 animation of 3 steps: frame, duration, offset x, offset y
            2, 0, 1, 0, 0, 0, 0,
            0, 0, 2, 0, 0, 0, 0,
            1, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 // no table, font metrics
        });
    }

    private static Animation sheet(int[] bytes) {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            chunk.write(bytes[i]);
        }
        Animation sheet = new Animation();
        sheet.load(chunk.toByteArray(), 0);
        return sheet;
    }

    @Test
    public void playsTheFramesForTheirDurationsAndFinishesAfterTheLoops() {
        SoundPlayer player = new SoundPlayer(sheet(), 0, 0);
        player.setAnimation(0, 2);
        int[] expected = {2, 0, 0, 1, 2, 0, 0, 1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("frame after " + i + " steps", expected[i], player.getFrame());
            assertFalse(player.isFinished());
            // Setting the playing animation again, as some callers do on every frame, keeps its
            // place.
            player.setAnimation(0, 2);
            player.advance(55);
        }
        assertTrue(player.isFinished());
        assertEquals(1, player.getFrame());
        player.advance(55);
        assertEquals(1, player.getFrame());
    }

    @Test
    public void aMirroredTileFillsItsOwnCellAndOnlyThePassBetweenTheBandsDrawsALayer() throws Exception {
        TestDevice.init();
        // A tileset whose frame 0 is a 2x2 image, red on the left, green on the right.
        Animation tileset = sheet(new int[] {
            0, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0, 0xFF, 0, 0xFF, // 1 palette: clear, red, green
            1, 0, 2, 0, 2, 0, 1, 2, 1, 2, // image 0
            1, 0, 1, 0, 0, 0, 0, 0, 0, 0, // frame 0: image 0 at 0, 0
            1, 0, 1, 0, 0, 1, 0, 0, 0, 0, // animation 0: frame 0 for 1 tick
            0, 0, 0, 0, 0, 0
        });
        Image screen = Image.createImage(4, 2);
        GameCanvas.screenGraphics = screen.getGraphics();
        SoundPlayer.setViewSize(4, 2, 0, 0);
        // Two cells of 2 pixels: tile 0 as drawn, tile 1 mirrored.
        SoundPlayer.setupLayer(2, new byte[] {2, 1, 0, 1}, new byte[] {0, 0}, new byte[] {0, 1}, tileset, 0, 2, 0, 0);
        SoundPlayer.positionLayer(2, 0, 0);
        int[] row = new int[4];
        SoundPlayer.drawTileLayer(GameCanvas.screenGraphics, 2);
        screen.getRGB(row, 0, 4, 0, 0, 4, 1);
        assertEquals("[-1, -1, -1, -1]", java.util.Arrays.toString(row));
        SoundPlayer.drawTileLayer(null, 2);
        screen.getRGB(row, 0, 4, 0, 0, 4, 1);
        assertEquals("[-65536, -16711936, -16711936, -65536]", java.util.Arrays.toString(row));
    }
}
