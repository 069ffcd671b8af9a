import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class AnimationTest {

    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    private final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    private Animation sheet;
    private Image canvas;
    private Graphics g;

    /**
     * A sheet with palette 0 {clear, red, green} and palette 1 {clear, blue, blue}; image 0 is 2x2
     * (red green / red red), image 1 a solid 3x5 block; frame 0 shows image 0 at (1, 2), frame 1
     * (the glyph of 'A') image 1 at (0, 0); animation 0 shows frame 0 moved by (4, 0). Font: one
     * pixel between characters, two between lines, spaces 4 wide, lines 5 high.
     */
    @Before
    public void setUp() throws Exception {
        TestDevice.init();
        bytes(0, 2);
        shorts(3);
        ints(0, 0xFF000000 | RED, 0xFF000000 | GREEN, 0, 0xFF000000 | BLUE, 0xFF000000 | BLUE);
        shorts(2, 2, 2);
        bytes(1, 2, 1, 1);
        shorts(3, 5);
        for (int i = 0; i < 15; i++) bytes(1);
        shorts(2);
        bytes(1);
        shorts(0, 1, 2);
        bytes(0);
        bytes(1);
        shorts(1, 0, 0);
        bytes(0);
        shorts(1);
        bytes(1);
        shorts(0);
        bytes(3);
        shorts(4, 0);
        shorts(0);
        bytes(1, 2, 4, 5);
        sheet = new Animation();
        sheet.load(chunk.toByteArray(), 0);
        short[] map = new short['B'];
        for (int c = 0; c < map.length; c++) map[c] = -1;
        map['A'] = 1;
        sheet.setCharMap(map);
        canvas = Image.createImage(40, 40);
        g = canvas.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 40);
    }

    @Test
    public void drawsFramesAndTextOntoAnImage() {
        sheet.draw(g, 0, 10, 10, 0);
        assertEquals(RED, rgb(11, 12));
        assertEquals(GREEN, rgb(12, 12));
        assertEquals(RED, rgb(12, 13));
        assertEquals(WHITE, rgb(10, 12));
        sheet.drawString(g, "A A", 0, 20, Graphics.TOP | Graphics.LEFT);
        assertEquals(RED, rgb(0, 20));
        assertEquals(RED, rgb(2, 24));
        assertEquals(WHITE, rgb(5, 22));
        assertEquals(RED, rgb(9, 22));
        assertEquals(WHITE, rgb(12, 22));
    }

    @Test
    public void flipsMirrorFramesAndAnimationOffsetsAboutTheOrigin() {
        sheet.drawAnimationFrame(g, 0, 0, 30, 10, 1, 0, 0);
        // Step offset 4 becomes -4; the part at 1..2 becomes -3..-2, mirrored.
        assertEquals(GREEN, rgb(23, 12));
        assertEquals(RED, rgb(24, 12));
        assertEquals(RED, rgb(23, 13));
        int[] box = new int[4];
        sheet.getFrameBounds(0, 30, 10, box, 3);
        assertEquals(27, box[0]);
        assertEquals(6, box[1]);
        assertEquals(2, box[2]);
        assertEquals(2, box[3]);
    }

    @Test
    public void markupSwitchesPaletteAndCarriesIntoLaterLines() {
        String text = "A\\1A AA";
        short[] lines = sheet.layoutText(text, 14, 0);
        // "A\1A " is 13 wide; the next A would pass 14, so the line breaks at the space.
        assertEquals(2, lines[0]);
        sheet.measureText(sheet.wrapText(text, 14));
        assertEquals(8, Animation.getTextWidth());
        assertEquals(14, Animation.measuredHeight);
        sheet.drawLaidOut(g, text, lines, 0, 40, 1, 1, Graphics.BOTTOM | Graphics.LEFT);
        // Only line 1 is drawn, bottom at 40 (lines step 7), in palette 1 from the markup in line 0.
        assertEquals(BLUE, rgb(0, 33));
        assertEquals(BLUE, rgb(4, 37));
        assertEquals(WHITE, rgb(0, 32));
        assertEquals(0, sheet.getPalette());
    }

    @Test
    public void transformBufferRotatesAQuarterTurnClockwise() {
        // 3 wide, 2 high: 1 2 3 / 4 5 6 becomes 2 wide, 3 high: 4 1 / 5 2 / 6 3.
        int[] src = {1, 2, 3, 4, 5, 6};
        int[] out = Animation.transformBuffer(src, 2, 3, 4);
        int[] expected = {4, 1, 5, 2, 6, 3};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], out[i]);
        // Mirroring that result must not read pixels it has already written.
        out = Animation.transformBuffer(out, 2, 3, 1);
        assertEquals(1, out[0]);
        assertEquals(4, out[1]);
    }

    private int rgb(int x, int y) {
        int[] pixel = new int[1];
        canvas.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    private void bytes(int... values) {
        for (int v : values) chunk.write(v);
    }

    private void shorts(int... values) {
        for (int v : values) bytes(v & 255, v >> 8 & 255);
    }

    private void ints(int... values) {
        for (int v : values) shorts(v & 0xFFFF, v >>> 16);
    }
}
