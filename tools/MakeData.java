import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources (the jar root). Run from the project root
 * with {@code java tools/MakeData.java}. Every file is an archive of stored chunks in the format
 * GameCanvas.openArchive reads; the chunk payloads follow the readers named beside each writer.
 * Art is a blank placeholder, the texts are short plain English.
 */
public class MakeData {

    static final Path OUT = Paths.get("src", "main", "resources");

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        // /0: read by SoundLoader through loadResources; an archive with no chunks, whose first
        // byte 0 also reads as an empty count-prefixed table.
        write("0", archive());
        write("1", archive(ints(sineQuarter(true)), ints(sineQuarter(false))));
        write("2", sounds());
        write("3", resultTables());
        write("4", splashAndMenuArt());
        byte[][] sprites = new byte[60][];
        for (int i = 0; i < 60; i++) {
            sprites[i] = sprite(i);
        }
        write("5", archive(sprites));
        write("6", archive(tileset(), collisionTypes(), COLLISION_FLAGS));
        for (int i = 7; i <= 11; i++) {
            write(String.valueOf(i), archive(tileset(), tileset()));
        }
        // The eight chapters (archives 12 to 19) share one map.
        byte[] map = levelMap();
        for (int level = 0; level < 8; level++) {
            write(String.valueOf(12 + level), map);
        }
        byte[][] spriteChunks = new byte[9][];
        for (int i = 0; i < 9; i++) {
            spriteChunks[i] = new byte[0];
        }
        write("20", archive(spriteChunks));
        write("21", Layers.archive());
        write("22", archive(png(176, 220, 0x30)));
        write("FONT", fonts());
        write(Texts.LANGUAGE, Texts.archive());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ------------------------------------------------------------------------------------------
    // Containers and objects (GameCanvas openArchive/seekChunk/decompressChunk, readObject)

    /** Little-endian byte writer. */
    static final class Buf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            out.write(v);
            return this;
        }

        Buf u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Buf u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Buf bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /**
     * One block: u16 chunk count, u16 block count 1, u16 first chunk 0, then count + 1 absolute
     * u32 offsets. A non-empty chunk is stored: flag byte 0, then the payload; an empty payload
     * gives a chunk of size 0.
     */
    static byte[] archive(byte[]... chunks) {
        Buf b = new Buf().u16(chunks.length).u16(1).u16(0);
        int offset = 6 + 4 * (chunks.length + 1);
        for (byte[] c : chunks) {
            b.u32(offset);
            offset += c.length == 0 ? 0 : c.length + 1;
        }
        b.u32(offset);
        for (byte[] c : chunks) {
            if (c.length > 0) {
                b.u8(0).bytes(c);
            }
        }
        return b.get();
    }

    /** readObject short[]: header 0x11 (16-bit elements, 8-bit length) or 0x19 (16-bit length). */
    static byte[] shorts(int... v) {
        Buf b = v.length > 255 ? new Buf().u8(0x19).u16(v.length) : new Buf().u8(0x11).u8(v.length);
        for (int x : v) {
            b.u16(x);
        }
        return b.get();
    }

    /** readObject int[] of 16-bit values: header 0x12. */
    static byte[] ints(int... v) {
        Buf b = new Buf().u8(0x12).u8(v.length);
        for (int x : v) {
            b.u16(x);
        }
        return b.get();
    }

    /** readObject short[][]: header 0x25, then each row as a short[] object. */
    static byte[] shortRows(int[]... rows) {
        Buf b = new Buf().u8(0x25).u8(rows.length);
        for (int[] r : rows) {
            b.bytes(shorts(r));
        }
        return b.get();
    }

    /**
     * A quarter wave, 65 entries of 256·sin(i·90°/64), or its mirror, the cosine. #0, the one
     * sineFixed reads, is the cosine: sineFixed mirrors it as an even function, so it gives the
     * cosine (the x of a direction in its callers) and cosFixed, which reads it at 90° minus the
     * angle, the sine.
     */
    static int[] sineQuarter(boolean cosine) {
        int[] t = new int[65];
        for (int i = 0; i <= 64; i++) {
            t[i] = (int) Math.round(256 * Math.sin(Math.PI / 2 * (cosine ? 64 - i : i) / 64));
        }
        return t;
    }

    /**
     * /3, read by loadStage phase 1 step 80: #3+level = short[4][3] thresholds for stats 0-3
     * (stat 3 lower is better), #11+level = rating thresholds, #19 = bonus per grade 0-3.
     */
    static byte[] resultTables() {
        byte[][] c = new byte[20][];
        c[0] = c[1] = c[2] = new byte[0];
        for (int level = 0; level < 8; level++) {
            c[3 + level] = shortRows(new int[] {30, 20, 10}, new int[] {30, 20, 10}, new int[] {30, 20, 10},
                    new int[] {0, 1, 3});
            c[11 + level] = shorts(40, 30, 20, 10);
        }
        c[19] = shorts(10, 5, 2, 0);
        return archive(c);
    }

    /** A PNG of one grey level, read by Image.createImage (/22 #0). */
    static byte[] png(int w, int h, int grey) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(grey, grey, grey));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Formats owned by Animation, SoundPlayer (tile layers, sounds), Entity and Combatant.

    /**
     * An Animation chunk (format at the top of Animation.java): format 0 (u8 pixels), palettes
     * (parts) of ARGB colours, images {w, h, pixels...}, frames {image, x, y, ...} (no
     * rectangles), animations of one 1-tick step showing frame 0, data table 0, font metrics.
     */
    static byte[] sheet(int[][] palettes, int[][] images, int[][] frames, int anims, byte[] table, int... metrics) {
        Buf b = new Buf().u8(0).u8(palettes.length).u16(palettes[0].length);
        for (int[] p : palettes) {
            for (int c : p) {
                b.u32(c);
            }
        }
        b.u16(images.length);
        for (int[] im : images) {
            b.u16(im[0]).u16(im[1]);
            for (int k = 2; k < im.length; k++) {
                b.u8(im[k]);
            }
        }
        b.u16(frames.length);
        for (int[] f : frames) {
            b.u8(f.length / 3);
            for (int v : f) {
                b.u16(v);
            }
            b.u8(0);
        }
        b.u16(anims);
        for (int a = 0; a < anims; a++) {
            b.u8(1).u16(0).u8(1).u16(0).u16(0);
        }
        b.u16(table.length).bytes(table);
        for (int k = 0; k < 4; k++) {
            b.u8(k < metrics.length ? metrics[k] : 0);
        }
        return b.get();
    }

    /**
     * Blank art of one frame that carries rectangles (x, y, w, h each, in Entity's order: hit
     * box, grid box, fire point), which every animation shows for steps one-tick steps. Its
     * palettes hold a transparent colour, then the BLOOD colours.
     */
    static byte[] body(int parts, int steps, int anims, int... rects) {
        Buf b = new Buf().u8(0).u8(parts).u16(1 + BLOOD.length);
        for (int p = 0; p < parts; p++) {
            b.u32(0);
            for (int c : BLOOD) {
                b.u32(c);
            }
        }
        b.u16(0).u16(1).u8(0).u8(rects.length / 4);
        for (int v : rects) {
            b.u16(v);
        }
        b.u16(anims);
        for (int a = 0; a < anims; a++) {
            b.u8(steps);
            for (int k = 0; k < steps; k++) {
                b.u16(0).u8(1).u16(0).u16(0);
            }
        }
        return b.u16(0).u32(0).get();
    }

    /**
     * The blood colours of the player's and the guard's art (body), which the variant without
     * blood (HAS-BLOOD: 0) clears from their palettes as a level loads (GameCanvas.createLayer).
     */
    static final int[] BLOOD = {0xFFB6022B, 0xFFE99502};

    /** Blank art: one transparent colour, no images, empty frames. */
    static byte[] anim(int parts, int frames, int anims) {
        return sheet(new int[parts][1], new int[0][], new int[frames][0], anims, new byte[0]);
    }

    /** Blank art whose frame 0 shows one 1x1 black image (read back with getImage/getRGB). */
    static byte[] pixel(int parts) {
        int[][] palettes = new int[parts][];
        java.util.Arrays.fill(palettes, new int[] {0xFF000000});
        return sheet(palettes, new int[][] {{1, 1, 0}}, new int[][] {{0, 0, 0}}, 1, new byte[0]);
    }

    /** A blank tileset for the map layers: tile frame 0. */
    static byte[] tileset() {
        return anim(1, 1, 1);
    }

    /**
     * Raw collision values of the level grids: floor, wall, a climbable wall whose wall side lies
     * east (grid type 6), one whose wall side lies north (5), a low wall a vault passes (3), water
     * (grid type 13 with the water flag).
     */
    static final int FLOOR = 0, WALL = 1, CLIMB = 2, CLIMB_NORTH = 3, LOW_WALL = 4, WATER = 5;

    /**
     * /6 #1: a sheet read as a table, valueAt(v, 0) + 1 = grid type of raw value v (see above;
     * the grid types are listed at the top of Entity.java).
     */
    static byte[] collisionTypes() {
        return sheet(new int[1][1], new int[0][], new int[1][0], 1, new byte[] {0, 1, 5, 4, 2, 12});
    }

    /** /6 #2: per raw collision value, non-zero sets bit 7 of the cell. */
    static final byte[] COLLISION_FLAGS = {0, 0, 0, 0, 0, 1};

    /** Animations of a sprite: 0-356, up to the fifth direction variant of 352, the player's last. */
    static final int ANIMS = 357;

    /**
     * /5 level sprite i: the parts its createLayer mask visits (40 and 55: 6, 47: 4, 9, 37 and
     * 49: 3); the frames the code draws directly (sprite 6 frame 189 as the HUD gauge, 43 frame
     * 3, 47 frame 81; the others show frame 0 through their animations); ANIMS animations
     * (Animation does not check the ids). 29 and 38 are read back as pixels.
     */
    static byte[] sprite(int i) {
        int parts = i == 40 || i == 55 ? 6 : i == 47 ? 4 : i == 9 || i == 37 || i == 49 ? 3 : 1;
        if (i == 29 || i == 38) {
            return pixel(parts);
        }
        if (i == 40) {
            // The player (colorTable[0]): a hit box, a point grid box and a fire point at its
            // hands; its animations have two steps, so an action is still running on the tick
            // after it starts, when the code looks for the fire point.
            return body(parts, 2, ANIMS, -6, -6, 12, 12, 0, 0, 0, 0, 0, -6, 0, 0);
        }
        if (i == 9 || i == 45) {
            // The guard (kind 27, armorMap[0]) and the shooter (kind 12, colorTable[12]): a hit
            // box that the player's shots and the sight find.
            return body(parts, 1, ANIMS, -7, -7, 15, 15);
        }
        return anim(parts, i == 6 ? 190 : i == 47 ? 82 : i == 43 ? 4 : 1, ANIMS);
    }

    /**
     * /2: sounds 0-8 music, 9-45 effects; each a whole file of its SoundPlayer format, here a
     * silent MIDI file (format 0): header, one track holding only its end.
     */
    static byte[] sounds() {
        byte[] midi = new Buf().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).u8(0).u8(0).u8(0).u8(6)
                .u16(0).u8(0).u8(1).u8(0).u8(96).bytes("MTrk".getBytes(StandardCharsets.US_ASCII))
                .u8(0).u8(0).u8(0).u8(4).u8(0).u8(0xFF).u8(0x2F).u8(0).get();
        byte[][] c = new byte[46][];
        java.util.Arrays.fill(c, midi);
        return archive(c);
    }

    /**
     * /4: #0 first splash picture (frames 0, 1), #9 second splash picture, #3 fonts[2], #7
     * fonts[6], #1 fonts[1], #8 fonts[7], #10 fonts[8], #11 fonts[9] (menu blink); #2, #4-#6 unused.
     */
    static byte[] splashAndMenuArt() {
        byte[][] c = new byte[12][];
        for (int i = 0; i < 12; i++) {
            c[i] = i == 2 || (i >= 4 && i <= 6) ? new byte[0] : anim(i == 8 || i == 10 ? 3 : 1, i == 0 ? 2 : 1, 1);
        }
        c[7] = art();
        return archive(c);
    }

    /** Frames of the layers' element art that show the dialog box, a soft-key bar and a page. */
    static final int BOX_FRAME = 11, BAR_FRAME = 12, PAGE_FRAME = 13;

    /**
     * /4 #7 (fonts[6]), the art of the layers' elements: frames 0-10 blank (digit bases; 100
     * ammo shows frame 10), BOX_FRAME a 176 x 64 box, BAR_FRAME an 88 x 16 bar and PAGE_FRAME
     * the whole 176 x 220 screen, of one colour (a 16-pixel square tiled), animations 0-3.
     */
    static byte[] art() {
        int[] square = new int[2 + 16 * 16];
        square[0] = square[1] = 16;
        java.util.Arrays.fill(square, 2, square.length, 1);
        int[][] frames = new int[PAGE_FRAME + 1][0];
        frames[BOX_FRAME] = tiles(176, 64);
        frames[BAR_FRAME] = tiles(88, 16);
        frames[PAGE_FRAME] = tiles(176, 220);
        return sheet(new int[][] {{0, 0xFF182838}}, new int[][] {square}, frames, 4, new byte[0]);
    }

    /** Frame parts covering w x h with image 0, a 16-pixel square (the last column overlaps). */
    static int[] tiles(int w, int h) {
        int columns = (w + 15) / 16, rows = (h + 15) / 16;
        int[] parts = new int[3 * columns * rows];
        for (int k = 0; k < columns * rows; k++) {
            parts[3 * k + 1] = Math.min(16 * (k % columns), w - 16);
            parts[3 * k + 2] = Math.min(16 * (k / columns), h - 16);
        }
        return parts;
    }

    /**
     * /FONT: #1 fonts[4] with #0 its character map, #2 fonts[3] with #4 its character map, #3
     * fonts[5] with #5 its character map (Animation.setFrames). The three are the same 5x7 font.
     */
    static byte[] fonts() {
        byte[] map = shorts(charMap());
        byte[] font = font();
        return archive(map, font, font, font, map, map);
    }

    /** Glyphs: the character, then its rows ('#' ink); frame k + 1 draws glyph k. */
    static final String[] GLYPHS = {
        "A .###. #...# #...# ##### #...# #...# #...#", "B ####. #...# #...# ####. #...# #...# ####.",
        "C .###. #...# #.... #.... #.... #...# .###.", "D ####. #...# #...# #...# #...# #...# ####.",
        "E ##### #.... #.... ####. #.... #.... #####", "F ##### #.... #.... ####. #.... #.... #....",
        "G .###. #...# #.... #.### #...# #...# .####", "H #...# #...# #...# ##### #...# #...# #...#",
        "I ### .#. .#. .#. .#. .#. ###", "J ..### ...#. ...#. ...#. ...#. #..#. .##..",
        "K #...# #..#. #.#.. ##... #.#.. #..#. #...#", "L #.... #.... #.... #.... #.... #.... #####",
        "M #...# ##.## #.#.# #.#.# #...# #...# #...#", "N #...# #...# ##..# #.#.# #..## #...# #...#",
        "O .###. #...# #...# #...# #...# #...# .###.", "P ####. #...# #...# ####. #.... #.... #....",
        "Q .###. #...# #...# #...# #.#.# #..#. .##.#", "R ####. #...# #...# ####. #.#.. #..#. #...#",
        "S .#### #.... #.... .###. ....# ....# ####.", "T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "U #...# #...# #...# #...# #...# #...# .###.", "V #...# #...# #...# #...# #...# .#.#. ..#..",
        "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.", "X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
        "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "Z ##### ....# ...#. ..#.. .#... #.... #####",
        "0 .###. #...# #..## #.#.# ##..# #...# .###.", "1 .#. ##. .#. .#. .#. .#. ###",
        "2 .###. #...# ....# ...#. ..#.. .#... #####", "3 ##### ...#. ..#.. ...#. ....# #...# .###.",
        "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.", "5 ##### #.... ####. ....# ....# #...# .###.",
        "6 ..##. .#... #.... ####. #...# #...# .###.", "7 ##### ....# ...#. ..#.. .#... .#... .#...",
        "8 .###. #...# #...# .###. #...# #...# .###.", "9 .###. #...# #...# .#### ....# ...#. .##..",
        "! # # # # # . #", "\" #.# #.# ... ... ... ... ...", "# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
        "% ##... ##..# ...#. ..#.. .#... #..## ...##", "' # # . . . . .", "( ..# .#. #.. #.. #.. .#. ..#",
        ") #.. .#. ..# ..# ..# .#. #..", "+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....", ", .. .. .. .. .# .# #.",
        "- .... .... .... #### .... .... ....", ". . . . . . . #", "/ ..... ....# ...#. ..#.. .#... #.... .....",
        ": . . # . . # .", "= .... .... #### .... #### .... ....", "? .###. #...# ....# ...#. ..#.. ..... ..#..",
        "_ ..... ..... ..... ..... ..... ..... #####", "< ...# ..#. .#.. #... .#.. ..#. ...#",
        "> #... .#.. ..#. ...# ..#. .#.. #...",
    };

    /** Ink of font parts 0-4: plain, highlighted (1), plain, blinking (3), dimmed (4, locked entries). */
    static final int[] INKS = {0xFFFFFFFF, 0xFFFFD040, 0xFFC0E0FF, 0xFFFF8020, 0xFF909090};

    static byte[] font() {
        int[][] images = new int[GLYPHS.length][];
        int[][] frames = new int[GLYPHS.length + 1][];
        frames[0] = new int[0];
        for (int k = 0; k < GLYPHS.length; k++) {
            String[] rows = GLYPHS[k].substring(2).split(" ");
            int w = rows[0].length();
            int[] im = images[k] = new int[2 + w * rows.length];
            im[0] = w;
            im[1] = rows.length;
            for (int y = 0; y < rows.length; y++) {
                for (int x = 0; x < w; x++) {
                    im[2 + y * w + x] = rows[y].charAt(x) == '#' ? 1 : 0;
                }
            }
            frames[k + 1] = new int[] {k, 0, 0};
        }
        int[][] palettes = new int[INKS.length][];
        for (int p = 0; p < INKS.length; p++) {
            palettes[p] = new int[] {0, INKS[p]};
        }
        // metrics: 1 pixel between characters, 2 between lines, space 3 wide, lines 8 high
        return sheet(palettes, images, frames, 4, new byte[0], 1, 2, 3, 8);
    }

    /** Character code to glyph frame, -1 for none (a space); small letters use the capitals. */
    static int[] charMap() {
        int[] map = new int[128];
        java.util.Arrays.fill(map, -1);
        for (int k = 0; k < GLYPHS.length; k++) {
            char c = GLYPHS[k].charAt(0);
            map[c] = k + 1;
            if (c >= 'A' && c <= 'Z') {
                map[Character.toLowerCase(c)] = k + 1;
            }
        }
        return map;
    }

    // ------------------------------------------------------------------------------------------
    // Level maps /12../19 (loadStage phase 1 steps 8-9, loadTextData, loadLevelData, loadEntries)

    /**
     * Side of the square map in pixels: at least 176 x 220 (the camera limits are size - 176 and
     * size - 220), a multiple of 15 (collision cells) and of 16 (tile cells).
     */
    static final int SIZE = 240, CELLS = SIZE / 15;

    /** Where the player starts and where the exit marker stands, in pixels. */
    static final int START_X = 60, START_Y = 60, EXIT_X = 180, EXIT_Y = 180, EXIT_REACH = 20;

    /** Uids of the player, the exit marker and the sight; the exit script's id. */
    static final int PLAYER_UID = 1, EXIT_UID = 2, SIGHT_UID = 3, EXIT_SCRIPT = 1;

    /**
     * The shooter (kind 12) in the top right corner, more than its 75 pixels from the start, the
     * exit, the guard and the terrain: its uid, place in pixels, health and the type of its shots
     * (an enemy shot, which Player checks).
     */
    static final int SHOOTER_UID = 5, SHOOTER_X = 217, SHOOTER_Y = 22, SHOOTER_HEALTH = 30, SHOOTER_SHOT = 5;

    /**
     * The pool: water cells in columns POOL_LEFT to POOL_LEFT + 2, rows POOL_TOP to POOL_TOP + 2.
     * Two markers on its middle row, at the centres of its west and east cells, start the scripts
     * that make the player swim (state 6) and walk again (state 2); each reaches POOL_REACH
     * pixels.
     */
    static final int POOL_LEFT = 5, POOL_TOP = 1, SWIM_UID = 6, WADE_UID = 7, SWIM_SCRIPT = 2, WADE_SCRIPT = 3,
            POOL_REACH = 7;

    /**
     * The player's stamina (attrs[7], ms of focus), and its charges of thrown items (attrs[14])
     * and of target mode (attrs[15]).
     */
    static final int STAMINA = 17000, CHARGES = 3;

    /** A guard (kind 27) below the start, off the way to the exit: its uid and place in pixels. */
    static final int GUARD_UID = 4, GUARD_X = START_X, GUARD_Y = EXIT_Y;

    /** A second guard, 30 pixels east of the first: the lock-on key cycles between the two. */
    static final int SECOND_GUARD_UID = 8, SECOND_GUARD_X = GUARD_X + 30;

    static byte[] levelMap() {
        byte[][] c = new byte[15][];
        c[0] = entities();
        c[1] = scripts();
        c[2] = collision();
        for (int layer = 0; layer < 4; layer++) {
            byte[][] t = tileLayer(layer);
            System.arraycopy(t, 0, c, 3 + 3 * layer, 3);
        }
        return archive(c);
    }

    /**
     * #0: records of u8 n, n shorts (loadEntries, Entity.create): s[0] kind, s[1] uid, s[2], s[3]
     * x, y in pixels, s[4].. attrs[0]... The player (kind 0) with 100 of 100 health (attrs[1],
     * attrs[2]); the exit Marker (kind 8) with a reach of EXIT_REACH pixels (s[4]) and the exit
     * script (s[13]), which it starts when the player comes within reach; the sight (kind 37,
     * GameCanvas.activeTileSet), which play updates every frame and shows while the player aims; a
     * guard (kind 27, 100 of 100 health, sprite sheet armorMap[0] by s[28]) that strikes the
     * player standing by it each second, so that staying there defeats the player (level failed),
     * and a second one beside it; the shooter (kind 12, attrs[0] its shot type), which shoots at
     * the player within 75 pixels each second and is the seal's target; the pool's two markers.
     */
    static byte[] entities() {
        Buf b = new Buf();
        record(b, 0, PLAYER_UID, START_X, START_Y, 0, 100, 100, 0, 0, 0, 0, STAMINA, 0, 0, 0, 0, 0, 0, CHARGES, CHARGES);
        record(b, 37, SIGHT_UID, SIZE / 2, SIZE / 2);
        marker(b, EXIT_UID, EXIT_X, EXIT_Y, EXIT_REACH, EXIT_SCRIPT);
        int[] guard = new int[29];
        guard[0] = 27;
        guard[1] = GUARD_UID;
        guard[2] = GUARD_X;
        guard[3] = GUARD_Y;
        guard[5] = guard[6] = 100;
        record(b, guard);
        guard[1] = SECOND_GUARD_UID;
        guard[2] = SECOND_GUARD_X;
        record(b, guard);
        record(b, 12, SHOOTER_UID, SHOOTER_X, SHOOTER_Y, SHOOTER_SHOT, SHOOTER_HEALTH, SHOOTER_HEALTH);
        int poolY = (POOL_TOP + 1) * 15 + 7;
        marker(b, SWIM_UID, POOL_LEFT * 15 + 7, poolY, POOL_REACH, SWIM_SCRIPT);
        marker(b, WADE_UID, (POOL_LEFT + 2) * 15 + 7, poolY, POOL_REACH, WADE_SCRIPT);
        return b.get();
    }

    static void record(Buf b, int... s) {
        b.u8(s.length);
        for (int v : s) {
            b.u16(v);
        }
    }

    /** A Marker (kind 8) that starts script when the player comes within reach pixels. */
    static void marker(Buf b, int uid, int x, int y, int reach, int script) {
        record(b, 8, uid, x, y, reach, 0, 0, 0, 0, 0, 0, 0, 0, script);
    }

    /**
     * #1: the scripts (loadLevelData; opcodes as Combatant runs them). Script EXIT_SCRIPT, one
     * world track, each step waiting for the one before: cutscene on (op 3), skip allowed (op 32,
     * 1), the camera pans to the exit marker (op 12, 4 px a frame); a flare (shot type 3) goes up
     * from the exit (op 102) and line 0 shows in a bubble over the player (op 34); the dialog box
     * shows the level's lines 0-1 (op 38); the screen closes (op 103, 16 frames); 500 ms later
     * level complete (op 10).
     */
    static byte[] scripts() {
        Buf b = new Buf().u8(3);
        // SWIM_SCRIPT and WADE_SCRIPT: one player track (type 1), one step: state 6 or 2 (op 22).
        b.u16(SWIM_SCRIPT).u8(1).u16(0).u8(1).u8(0).u16(1).u16(0).u8(1).u8(22).u16(6);
        b.u16(WADE_SCRIPT).u8(1).u16(0).u8(1).u8(0).u16(1).u16(0).u8(1).u8(22).u16(2);
        b.u16(EXIT_SCRIPT).u8(1).u16(0);
        b.u8(0).u8(0).u16(5);
        b.u16(0).u8(3).u8(3).u8(32).u8(1).u8(12).u16(EXIT_UID).u16(4);
        b.u16(0).u8(2).u8(102).u16(3).u16(128).u16(EXIT_X).u16(EXIT_Y).u8(0).u8(34).u16(PLAYER_UID).u16(0);
        b.u16(0).u8(1).u8(38).u16(0).u16(1);
        b.u16(0).u8(1).u8(103).u16(16);
        b.u16(500).u8(1).u8(10);
        return b.get();
    }

    /**
     * Terrain, in cells: a climbable wall in column CLIMB_COLUMN, rows CLIMB_TOP to CLIMB_BOTTOM;
     * a vault in column VAULT_COLUMN, a climbable wall (wall side north) in row VAULT_ROW with a
     * low wall just north of it; the pool (see POOL_LEFT).
     */
    static final int CLIMB_COLUMN = 2, CLIMB_TOP = 6, CLIMB_BOTTOM = 9, VAULT_COLUMN = 10, VAULT_ROW = 9;

    /**
     * #2: one raw value per 15-pixel cell: WALL on the border, FLOOR inside, and the terrain
     * above.
     */
    static byte[] collision() {
        byte[] g = new byte[CELLS * CELLS];
        for (int y = 0; y < CELLS; y++) {
            for (int x = 0; x < CELLS; x++) {
                g[y * CELLS + x] = (byte) (x == 0 || y == 0 || x == CELLS - 1 || y == CELLS - 1 ? WALL : FLOOR);
            }
        }
        for (int y = CLIMB_TOP; y <= CLIMB_BOTTOM; y++) {
            g[y * CELLS + CLIMB_COLUMN] = CLIMB;
        }
        g[VAULT_ROW * CELLS + VAULT_COLUMN] = CLIMB_NORTH;
        g[(VAULT_ROW - 1) * CELLS + VAULT_COLUMN] = LOW_WALL;
        for (int y = POOL_TOP; y < POOL_TOP + 3; y++) {
            for (int x = POOL_LEFT; x < POOL_LEFT + 3; x++) {
                g[y * CELLS + x] = WATER;
            }
        }
        return g;
    }

    /**
     * Chunks tiles, flags and map of map layer n, in SoundPlayer's format (setupLayer(n, map,
     * tiles, flags, tileset, 0, 16, 0, 0)): layer 0 covers the level with tile 0 (tileset frame
     * 0) in 16-pixel cells, the other layers are empty (0 x 0).
     */
    static byte[][] tileLayer(int layer) {
        if (layer != 0) {
            return new byte[][] {new byte[0], new byte[0], {0, 0}};
        }
        byte[] map = new byte[2 + (SIZE / 16) * (SIZE / 16)];
        map[0] = map[1] = (byte) (SIZE / 16);
        return new byte[][] {{0}, {0}, map};
    }

    // ------------------------------------------------------------------------------------------
    // Strings (loadStrings2 / getString2 for chunk 0, loadStrings for the dialog chunks)

    /** The string table file named by languageCode(textMode) for textMode 10; texts in English. */
    static final class Texts {
        static final String LANGUAGE = "RU";

        /** Ids used only by the layers of /21 (field 16). */
        static final int YES = 338, NO = 339, BLANK = 340, SPLASH_LINE = 341, SPLASH_WAIT = 342,
                EXTRAS_PAGE = 343, ROW_LABEL = 344, RATING = 349, RESTART_ASK = 350, CHECKPOINT_ASK = 351,
                PREVIOUS = 352, NEXT = 353;

        static String[] ui() {
            String[] t = new String[354];
            java.util.Arrays.fill(t, "-");
            // soft keys: setSoftKeys(right, left) and drawSoftKeys
            t[0] = "SELECT";
            t[2] = "BACK";
            t[4] = "CONTINUE";
            t[5] = "SKIP";
            t[6] = "YES";
            t[7] = "NO";
            t[8] = "MENU";
            t[31] = "SOUND";
            t[32] = "MUSIC";
            t[36] = "ON";
            t[37] = "OFF";
            t[38] = "LOADING...";
            t[41] = "Exit the game?";
            t[44] = "Start a new game? The saved progress will be lost.";
            t[46] = "RESULTS";
            t[47] = "CHAPTER";
            for (int c = 0; c < 8; c++) {
                t[48 + c] = "CHAPTER " + (c + 1);
                t[219 + c] = "Chapter " + (c + 1) + ". Find your way through the area and reach its exit to end the chapter.";
                t[227 + c] = "Chapter " + (c + 1) + " of 8.";
            }
            t[59] = "DIFFICULTY";
            t[60] = "EASY";
            t[61] = "NORMAL";
            t[62] = "HARD";
            t[73] = "MAIN MENU";
            t[75] = "NEW GAME";
            t[76] = "EXTRA LINK 1";
            t[79] = "EXTRA LINK 2";
            t[81] = "OPTIONS";
            t[82] = "HELP";
            t[84] = "CREDITS";
            t[86] = "EXIT GAME";
            t[99] = "RESET GAME";
            t[100] = "VIBRATION";
            t[102] = "Reset all progress and settings?";
            t[103] = "Progress and settings reset.";
            t[104] = "Secret code 1 entered.";
            t[105] = "Secret code 2 entered.";
            t[108] = "CONTINUE";
            t[109] = "RESUME";
            t[110] = "RESTART CHAPTER";
            t[111] = "Quit to the main menu?";
            t[153] = "Version %s0. Made by the game team. Thank you for playing!";
            t[180] = "CONGRATULATIONS!";
            t[215] = "AIM";
            t[216] = "LOOK AROUND";
            t[217] = "SEARCH";
            t[218] = "WARNING";
            t[256] = "Move with the arrow keys or 2, 4, 6 and 8.";
            t[257] = "Press 5 or the centre key to act.";
            t[258] = "The left soft key pauses the game.";
            t[259] = "The right soft key opens the actions menu.";
            t[282] = "PRESS UP";
            t[286] = "NOTE: ";
            t[306] = "LAST CHECKPOINT";
            t[307] = "PRACTICE";
            t[311] = "SOUND FX";
            t[318] = "PRESS 5 TO START";
            t[319] = "You have failed. Try again from the last checkpoint?";
            t[320] = "New difficulty unlocked: HARD.";
            t[321] = "EXCELLENT";
            t[322] = "GOOD";
            t[323] = "FAIR";
            t[324] = "POOR";
            t[325] = "ACTIONS";
            t[326] = "CLOSE";
            t[337] = "SETTINGS";
            t[YES] = "YES";
            t[NO] = "NO";
            t[BLANK] = " ";
            t[SPLASH_LINE] = "A GAME FOR MOBILE PHONES";
            t[SPLASH_WAIT] = "LOADING, PLEASE WAIT";
            t[EXTRAS_PAGE] = "Press CONTINUE for the extra links.";
            t[ROW_LABEL] = "SCORE A";
            t[ROW_LABEL + 1] = "SCORE B";
            t[ROW_LABEL + 2] = "SCORE C";
            t[ROW_LABEL + 3] = "CONTINUES";
            t[ROW_LABEL + 4] = "ITEMS FOUND";
            t[RATING] = "RATING";
            t[RESTART_ASK] = "Restart this chapter from its beginning?";
            t[CHECKPOINT_ASK] = "Go back to the last checkpoint?";
            t[PREVIOUS] = "<";
            t[NEXT] = ">";
            return t;
        }

        /** Dialog lines of chapter c (chunk 1 + c, Actor's dialogLines). */
        static String[] dialog(int c) {
            return new String[] {"Chapter " + (c + 1) + ".", "Reach the exit to end the chapter."};
        }

        static byte[] archive() {
            byte[][] c = new byte[9][];
            c[0] = table(ui());
            for (int level = 0; level < 8; level++) {
                c[1 + level] = table(dialog(level));
            }
            return MakeData.archive(c);
        }

        /** u8 table number 0, u32 count, count cumulative u32 end offsets, UTF-8 data. */
        static byte[] table(String[] s) {
            Buf data = new Buf();
            Buf b = new Buf().u8(0).u32(s.length);
            for (String x : s) {
                data.bytes(x.getBytes(StandardCharsets.UTF_8));
                b.u32(data.size());
            }
            return b.bytes(data.get()).get();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Screen layers (/21 chunk n = layer n, read by loadLayer; drawn by the screens' draw code)

    /**
     * Records of shorts: f0 type, f2 x, f3 y, f4 = 14 payload shorts f5..f18. Elements (type 1):
     * f5 animation (0-9 fonts[], 10-14 sprites[]), f6 frame, f7 action (-1 none), f10 drawn by
     * drawLayer. Texts (type 4): f5 width, f6 height, f7 font, f8 font part (1 = highlight), f9/f10
     * horizontal/vertical alignment 0-2, f11 drawn by drawLayer, f12 0 line or 2 wrapped, f16
     * text id. Gradients (type 5): f5 width, f6 height, f7 drawn, f9-f12 and f13-f16 ARGB. Items
     * drawn by both element and text calls get fields valid for both.
     */
    static final class Layers {
        /** fonts[6] (/4 #7): a blank animation loaded from the title on; null before, not drawn. */
        static final int ART = 6;
        /** Text fonts: fonts[3] from the splash on, fonts[4] from the loading screen on. */
        static final int EARLY = 3, FONT = 4;
        static final int W = 176;

        static List<short[]> layer;

        static short[] put(int index, int... f) {
            while (layer.size() <= index) {
                layer.add(null);
            }
            short[] r = new short[19];
            r[4] = 14;
            r[18] = -1;
            for (int i = 0; i < f.length; i++) {
                if (i != 1 && i != 4) {
                    r[i] = (short) f[i];
                }
            }
            layer.set(index, r);
            return r;
        }

        /** An element drawn only by explicit calls: blank art, no action. */
        static void el(int i, int x, int y) {
            put(i, 1, 0, x, y, 0, ART, 0, -1);
        }

        static void els(int from, int to) {
            for (int i = from; i <= to; i++) {
                el(i, 0, 0);
            }
        }

        /** An element whose action plays once (f6 -2): it reports finished (f12 = 1) at once. */
        static void once(int i) {
            put(i, 1, 0, 0, 0, 0, ART, -2, 0);
        }

        /** An element that loops action a (the menu panels that Player and Actor animate). */
        static void act(int i, int a) {
            put(i, 1, 0, 0, 0, 0, ART, 0, a);
        }

        static short[] text(int i, int x, int y, int w, int h, int font, int hAlign, int vAlign, int id) {
            short[] r = put(i, 4, 0, x, y, 0, w, h, font, 0, hAlign, vAlign);
            r[16] = (short) id;
            return r;
        }

        /** A centred one-line text of the full width. */
        static short[] line(int i, int y, int id) {
            return text(i, 0, y, W, 16, FONT, 1, 1, id);
        }

        /** The same, in the font's highlight part. */
        static void lit(int i, int y, int id) {
            line(i, y, id)[8] = 1;
        }

        /** A wrapped text block, centred. */
        static void block(int i, int x, int y, int w, int h, int id) {
            text(i, x, y, w, h, FONT, 1, 0, id)[12] = 2;
        }

        /**
         * An item drawn through a call that reads it either as an element or as a text: fonts[3]
         * as animation and font, frame and width small, f12 set (finished for isLayerAnimating,
         * single line for drawTextBlock), text id for the text reading.
         */
        static short[] both(int i, int x, int y, int id) {
            short[] r = put(i, 0, 0, x, y, 0, EARLY, 0, EARLY);
            r[12] = 1;
            r[16] = (short) id;
            return r;
        }

        /** A full-screen opaque vertical gradient, drawn by drawLayer. */
        static void back(int i) {
            put(i, 5, 0, 0, 0, 0, W, 220, 1, 0, 255, 16, 24, 48, 255, 0, 0, 0);
        }

        /** The YES/NO answers of a prompt: plain and highlighted items at the given indices. */
        static void answers(int yes, int yesLit, int no, int noLit, int y) {
            text(yes, 8, y, 76, 20, FONT, 1, 1, Texts.YES);
            text(yesLit, 8, y, 76, 20, FONT, 1, 1, Texts.YES)[8] = 1;
            text(no, 92, y, 76, 20, FONT, 1, 1, Texts.NO);
            text(noLit, 92, y, 76, 20, FONT, 1, 1, Texts.NO)[8] = 1;
        }

        /** The three blink elements 1-3 and a title text at item t. */
        static void menu(int t) {
            back(0);
            els(1, 3);
            line(t, 12, Texts.BLANK);
        }

        /** List rows: elements e0.., e1.. and texts t0.. (plain), t1.. (highlighted). */
        static void rows(int n, int y0, int step, int e0, int e1, int t0, int t1) {
            for (int i = 0; i < n; i++) {
                el(e0 + i, 0, y0 + step * i);
                el(e1 + i, 0, y0 + step * i);
                line(t0 + i, y0 + step * i, Texts.BLANK);
                lit(t1 + i, y0 + step * i, Texts.BLANK);
            }
        }

        static short[][] build(int n) {
            layer = new ArrayList<>();
            int B = Texts.BLANK;
            switch (n) {
            case 1: // loading (screen 4): captions 4-7, 13, 14, 16; 5 also measured as an element
                back(0);
                els(1, 3);
                text(4, 0, 0, W, 16, EARLY, 1, 0, B);
                both(5, 88, 150, B);
                text(6, 0, 0, W, 16, EARLY, 1, 0, B);
                text(7, 0, 0, W, 16, EARLY, 1, 0, B);
                text(8, 0, 186, W, 14, EARLY, 1, 1, 38);
                text(9, 28, 32, 120, 150, EARLY, 0, 0, B);
                text(10, 0, 8, W, 16, EARLY, 1, 1, B);
                text(13, 160, 32, 16, 16, EARLY, 0, 0, B);
                text(14, 160, 176, 16, 16, EARLY, 0, 0, B);
                text(16, 120, 186, 16, 14, EARLY, 0, 0, B);
                break;
            case 3: // title (screen 3): captions 0 (1 without blood), extra caption 2, prompt 3
                text(0, 0, 40, W, 16, FONT, 1, 0, B);
                text(1, 0, 40, W, 16, FONT, 1, 0, B);
                el(2, 0, 0);
                line(3, 170, 318);
                break;
            case 4: // main menu (screen 6): rows 5-10/17-22, selected 11-16/23-28, icon at 4
                menu(29);
                layer.get(29)[16] = 73;
                layer.get(29)[11] = 1;
                // a grid of two columns for entries 0-3 (the keys step by 2 there), then the two
                // extra links, which move up 20 when both are shown
                for (int i = 0; i < 6; i++) {
                    int x = i < 4 ? 88 * (i & 1) : 0, y = i < 4 ? 56 + 30 * (i >> 1) : 136 + 22 * (i - 4);
                    el(5 + i, x, y);
                    el(11 + i, x, y);
                    text(17 + i, x, y, i < 4 ? 88 : W, 20, FONT, 1, 1, B);
                    text(23 + i, x, y, i < 4 ? 88 : W, 20, FONT, 1, 1, B)[8] = 1;
                }
                el(4, 8, 136);
                break;
            case 5: // soft keys: backgrounds 0, 1 (bars), labels 2, 3, icons 4 and 8-13
                el(0, 0, 204);
                el(1, 88, 204);
                layer.get(0)[6] = BAR_FRAME;
                layer.get(1)[6] = BAR_FRAME;
                text(2, 2, 204, 84, 16, FONT, 0, 1, B);
                text(3, 90, 204, 84, 16, FONT, 2, 1, B);
                el(4, 0, 204);
                els(8, 13);
                break;
            case 6: // new-game prompt over the main menu
            case 23: // reset prompt and notices on the settings screen
                if (n == 6) {
                    back(0);
                } else {
                    // 0: the page under a notice (text 103), which the screen draws alone
                    el(0, 0, 0);
                    layer.get(0)[6] = PAGE_FRAME;
                    back(15);
                }
                els(1, 4);
                line(5, 20, B);
                line(6, 44, B);
                lit(7, 44, B);
                el(8, 0, 0);
                el(9, 0, 0);
                block(12, 8, 66, 160, 70, B);
                answers(10, 11, 13, 14, 150);
                break;
            case 7: // chapter select: previous 5/10, next 6/11 (8/13 locked), centre 7/12, 9/14
                // the texts rest where the swing puts them: on the circle of radius 110 around
                // (-20, 120) at -35, 0 and 35 degrees, so centred on (70, 57), (90, 120), (70, 183)
                menu(4);
                els(5, 9);
                text(10, -18, 49, W, 16, FONT, 1, 1, B);
                text(11, -18, 175, W, 16, FONT, 1, 1, B);
                lit(12, 112, B);
                text(13, -18, 175, W, 16, FONT, 1, 1, B)[8] = 4;
                text(14, 2, 112, W, 16, FONT, 1, 1, B)[8] = 1;
                block(15, 8, 134, 160, 32, B);
                els(16, 19);
                break;
            case 8: // pause menu (screen 12)
                once(0);
                for (int i = 0; i < 7; i++) {
                    line(1 + i, 24 + 20 * i, B);
                    lit(8 + i, 24 + 20 * i, B);
                }
                els(15, 28);
                put(29, 0, 0, 0, 0, 0, W, 220, 255, 16, 24, 48, 0, 0, 1); // fillCellRect panel
                el(30, 0, 0);
                line(31, 176, B);
                break;
            case 9: // results (screen 21)
                back(0);
                line(2, 8, B);
                for (int i = 0; i < 5; i++) {
                    int y = 32 + 22 * i;
                    el(3 + i, 0, y);
                    el(8 + i, 0, y);
                    text(13 + i, 8, y, 96, 18, FONT, 0, 1, Texts.ROW_LABEL + i);
                    text(18 + i, 100, y, 68, 18, FONT, 2, 1, B);
                    el(23 + i, 40 + 20 * i, 170);
                    el(28 + i, 40 + 20 * i, 170);
                }
                once(8);
                line(33, 146, Texts.RATING);
                els(34, 47);
                break;
            case 10: // exit prompt
                back(0);
                els(1, 4);
                block(5, 8, 50, 160, 80, 41);
                els(6, 7);
                answers(8, 9, 10, 11, 150);
                break;
            case 11: // pause prompts: question 0, answers 1-4, panel 5, highlights 6-9
                block(0, 8, 60, 160, 70, B);
                answers(1, 2, 3, 4, 150);
                once(5);
                els(6, 9);
                break;
            case 12: // difficulty (screen 11): rows 5-7/12-14, flagged 11/15-17, selected 8-10/18-20
                menu(4);
                for (int i = 0; i < 3; i++) {
                    int y = 70 + 26 * i;
                    el(5 + i, 0, y);
                    el(8 + i, 0, y);
                    line(12 + i, y, B);
                    line(15 + i, y, B)[8] = 4;
                    lit(18 + i, y, B);
                }
                el(11, 0, 0);
                break;
            case 13: // actions menu of the player: panel opens (1), closes (2), idles (3)
                act(1, 1);
                act(2, 2);
                act(3, 3);
                els(4, 7);
                for (int i = 8; i <= 11; i++) {
                    act(i, 0);
                }
                els(12, 17);
                break;
            case 14: // play HUD: gauge 0 (sprites[6]), digits 3-4
            case 29: // play HUD panel
                els(0, 8);
                break;
            case 15: // dialog box: panel 0, box 1, key arrow 2, cursor 3, rect 4, text 5 (f5 wrap width)
                act(0, 0);
                el(1, 0, 150);
                layer.get(1)[6] = BOX_FRAME;
                el(2, 160, 196);
                act(3, 0);
                layer.get(3)[3] = 150;
                put(4); // fillCellRect while the text runs on its own: alpha 0, nothing drawn
                text(5, 8, 156, 160, 36, FONT, 0, 0, B);
                break;
            case 16: // failure (screen 20)
                block(1, 8, 70, 160, 70, B);
                break;
            case 17: // restart-chapter prompt (screen 26): caption 0 (f12 set: not animating)
            case 18: // last-checkpoint prompt (screen 27)
                text(0, 0, 30, W, 16, FONT, 1, 0, n == 17 ? 110 : 306)[12] = 1;
                block(1, 8, 70, 160, 60, n == 17 ? Texts.RESTART_ASK : Texts.CHECKPOINT_ASK);
                els(2, 5);
                text(6, 8, 150, 76, 16, FONT, 1, 0, Texts.YES)[8] = 1;
                text(7, 92, 150, 76, 16, FONT, 1, 0, Texts.NO);
                text(8, 8, 150, 76, 16, FONT, 1, 0, Texts.YES);
                text(9, 92, 150, 76, 16, FONT, 1, 0, Texts.NO)[8] = 1;
                break;
            case 19: // extra-links notice (screen 25)
                back(0);
                block(4, 8, 80, 160, 60, Texts.EXTRAS_PAGE);
                break;
            case 20: // options (screen 8): rows 5-6/9-10, selected 7-8/11-12
            case 21: // sound (screen 10), same layout
                menu(4);
                rows(2, 70, 30, 5, 7, 9, 11);
                break;
            case 22: // options in the pause (screen 13): rows 3-4, selected 5-6, marks 7-10
            case 24: // sound in the pause (screen 14), same layout
                line(2, 20, B);
                for (int i = 0; i < 2; i++) {
                    line(3 + i, 70 + 30 * i, B);
                    lit(5 + i, 70 + 30 * i, B);
                }
                els(7, 10);
                break;
            case 25: // help (screen 15): title 5, page 6, counter 7, arrows 8-9
            case 27: // help in the pause (screen 16): title 1, page 2, counter 3, arrows 4-5
                int h = n == 25 ? 5 : 1;
                back(0);
                line(h, 8, B);
                text(h + 1, 8, 32, 160, 150, FONT, 0, 0, B);
                line(h + 2, 186, B);
                text(h + 3, 120, 186, 16, 16, FONT, 1, 0, Texts.NEXT);
                text(h + 4, 40, 186, 16, 16, FONT, 1, 0, Texts.PREVIOUS);
                break;
            case 26: // credits (screen 18): title 5, scrolling text 6 (f5 width, f6 height)
                back(0);
                line(5, 8, B);
                text(6, 8, 32, 160, 160, FONT, 1, 0, B);
                break;
            case 28: // play HUD in aiming and looking modes
                el(0, 0, 0);
                el(2, 0, 0);
                line(3, 160, B);
                act(4, 0);
                el(5, 0, 0);
                line(6, 20, B);
                line(7, 40, B);
                break;
            case 30: // ending (screen 28)
                back(0);
                block(1, 8, 40, 160, 40, B);
                block(2, 8, 100, 160, 60, B);
                break;
            case 31: // splash (screen 2)
                text(2, 0, 150, W, 16, EARLY, 1, 1, Texts.SPLASH_LINE);
                text(3, 0, 100, W, 20, EARLY, 1, 1, Texts.SPLASH_WAIT);
                break;
            case 32: // settings (screen 30): two columns; rows 5-8/13-16, selected 9-12/17-20
                menu(4);
                for (int i = 0; i < 4; i++) {
                    int x = 2 + 86 * (i & 1), y = 120 + 30 * (i >> 1);
                    el(5 + i, x, y);
                    el(9 + i, x, y);
                    text(13 + i, x, y, 86, 20, FONT, 1, 1, B);
                    text(17 + i, x, y, 86, 20, FONT, 1, 1, B)[8] = 1;
                }
                el(21, 0, 0);
                text(22, 88, 150, 86, 20, FONT, 1, 1, B)[8] = 4;
                break;
            default: // layers 0 and 2 are never loaded
                return new short[0][];
            }
            short[][] r = new short[layer.size()][];
            for (int i = 0; i < r.length; i++) {
                r[i] = layer.get(i) != null ? layer.get(i) : put(i);
            }
            return r;
        }

        static byte[] archive() {
            byte[][] c = new byte[33][];
            for (int n = 0; n < 33; n++) {
                Buf b = new Buf();
                for (short[] r : build(n)) {
                    for (short v : r) {
                        b.u16(v);
                    }
                }
                c[n] = b.get();
            }
            return MakeData.archive(c);
        }
    }
}
