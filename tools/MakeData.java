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
        // The eight chapters, archives 12 to 19.
        for (int c = 0; c < 8; c++) {
            write(String.valueOf(12 + c), levelMap(c));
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
     * cosineOf reads, is the cosine: cosineOf mirrors it as an even function, so it gives the
     * cosine (the x of a direction in its callers) and sineOf, which reads it at 90° minus the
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
        int[] counts = new int[anims];
        java.util.Arrays.fill(counts, steps);
        return body(parts, counts, rects);
    }

    /** The same, animation a showing for counts[a] one-tick steps. */
    static byte[] body(int parts, int[] counts, int... rects) {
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
        b.u16(counts.length);
        for (int steps : counts) {
            b.u8(steps);
            for (int k = 0; k < steps; k++) {
                b.u16(0).u8(1).u16(0).u16(0);
            }
        }
        return b.u16(0).u32(0).get();
    }

    /**
     * The blood colours of the player's and the guard's art (body), which the variant without
     * blood (HAS-BLOOD: 0) clears from their palettes as a level loads (GameCanvas.createAnimation).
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
     * (grid type 13 with the water flag), a climbable wall whose wall side lies west (7), the floor
     * of the upper level (12) and a low wall reached from the upper level (17).
     */
    static final int FLOOR = 0, WALL = 1, CLIMB = 2, CLIMB_NORTH = 3, LOW_WALL = 4, WATER = 5, CLIMB_WEST = 6,
            UPPER = 7, LEDGE = 8;

    /**
     * /6 #1: a sheet read as a table, valueAt(v, 0) + 1 = grid type of raw value v (see above;
     * the grid types are listed at the top of Entity.java).
     */
    static byte[] collisionTypes() {
        return sheet(new int[1][1], new int[0][], new int[1][0], 1, new byte[] {0, 1, 5, 4, 2, 12, 6, 11, 16});
    }

    /** /6 #2: per raw collision value, non-zero sets bit 7 of the cell. */
    static final byte[] COLLISION_FLAGS = {0, 0, 0, 0, 0, 1, 0, 0, 0};

    /** Animations of a sprite: 0-356, up to the fifth direction variant of 352, the player's last. */
    static final int ANIMS = 357;

    /**
     * /5 level sprite i: the parts its createAnimation mask visits (40 and 55: 6, 47: 4, 9, 37 and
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
            // The player (kindSheets[0]): a hit box, a point grid box and a fire point at its
            // hands; its animations have two steps, so an action is still running on the tick
            // after it starts, when the code looks for the fire point. Longer ones: the jumps
            // down (101-106) reach step 4, where Player leaves the upper level; the QTE's prompt
            // (5) shows steps 96-102 and its strike (4) reaches step 4; the timing bar's swing
            // (257-261) lasts 20 ticks.
            int[] counts = new int[ANIMS];
            java.util.Arrays.fill(counts, 2);
            java.util.Arrays.fill(counts, 101, 107, 5);
            counts[4] = 5;
            counts[5] = 103;
            java.util.Arrays.fill(counts, 257, 262, 20);
            return body(parts, counts, -6, -6, 12, 12, 0, 0, 0, 0, 0, -6, 0, 0);
        }
        if (i == 43) {
            // The timing bar (Player state 24): frame 3 the bar, 100 pixels, frame 5 its hit zone,
            // 20 pixels from 40 on; blank images.
            int[] bar = new int[2 + 100 * 4];
            int[] zone = new int[2 + 20 * 4];
            bar[0] = 100;
            zone[0] = 20;
            bar[1] = zone[1] = 4;
            int[][] frames = new int[6][0];
            frames[3] = new int[] {0, 0, 0};
            frames[5] = new int[] {1, 40, 0};
            return sheet(new int[parts][1], new int[][] {bar, zone}, frames, ANIMS, new byte[0]);
        }
        if (i == 56) {
            // The block (kind 38, blockSheets[0]): a hit box and a grid box of one cell.
            return body(parts, 1, ANIMS, -7, -7, 15, 15, -7, -7, 15, 15);
        }
        if (i == 9 || i == 45) {
            // The guard (kind 27, enemySheets[0]) and the shooter (kind 12, kindSheets[12]): a hit
            // box that the player's shots and the sight find.
            return body(parts, 1, ANIMS, -7, -7, 15, 15);
        }
        return anim(parts, i == 6 ? 190 : i == 47 ? 82 : 1, ANIMS);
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
     * fonts[5] with #5 its character map (Animation.setCharMap). The three are the same 5x7 font.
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
    // Level maps /12../19 (loadStage phase 1 steps 8-9, loadTileMap, loadLevelData, loadEntries)

    /**
     * Side, in 15-pixel cells, of the first chapter's square map, which every chapter holds in
     * its top left corner: 240 pixels, at least 176 x 220 (the camera limits are size - 176 and
     * size - 220) and a multiple of 16 (tile cells). Chapters 2, 3 and 5 to 8 add as much east of
     * it, through a door in its east wall, and chapter 4 as much south of it, through a door in
     * its south wall (see collision).
     */
    static final int BASE = 16, SIZE = BASE * 15;

    /** The doors: row of the east wall's, column of the south wall's. */
    static final int DOOR_ROW = 10, DOOR_COLUMN = 9;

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
     * A chapter's two markers besides the exit (a level holds at most 3, GameCanvas.markers):
     * uids, scripts, reach in pixels. In the first chapter they are the pool's.
     */
    static final int A_UID = 6, B_UID = 7, A_SCRIPT = 2, B_SCRIPT = 3, REACH = 7;

    /**
     * The pool of the first chapter: water cells in row POOL_ROW, columns POOL_LEFT to POOL_LEFT +
     * 2, walled north, south and east, so that it is entered from the west only. Markers A and B
     * at its west and east cells start the scripts that make the player swim (state 6) and walk
     * again (state 2): a player meets the swim marker first, can always swim on to the other and
     * then walks back out over the shallow water.
     */
    static final int POOL_LEFT = 5, POOL_ROW = 2;

    /**
     * The player's stamina (attrs[7], ms of focus), and its charges of thrown items (attrs[14])
     * and of target mode (attrs[15]).
     */
    static final int STAMINA = 17000, CHARGES = 3;

    /** A guard (kind 27) below the start, off the way to the exit: its uid and place in pixels. */
    static final int GUARD_UID = 4, GUARD_X = START_X, GUARD_Y = EXIT_Y;

    /** A second guard, 30 pixels east of the first: the lock-on key cycles between the two. */
    static final int SECOND_GUARD_UID = 8, SECOND_GUARD_X = GUARD_X + 30;

    /**
     * Uids of what the chapters add: guards, a shooter, blocks, the ridden animal, the cannon,
     * the partner, the timing bar's stand, the cannon's waypoints (four from WAYPOINT_UID) and the
     * waypoint the player walks to in the fifth chapter's exit script.
     */
    static final int EXTRA_GUARD_UID = 11, PUSHED_GUARD_UID = 12, EXTRA_SHOOTER_UID = 13, BLOCK_UID = 14,
            OBSTACLE_UID = 15, MOUNT_UID = 16, CANNON_UID = 17, PARTNER_UID = 18, STAND_UID = 19, WAYPOINT_UID = 20,
            WALK_POINT_UID = 24;

    /** The exit of chapter c: the fourth's at the north end of its ride's lane. */
    static int exitX(int c) {
        return c == 3 ? at(12) : EXIT_X;
    }

    static int exitY(int c) {
        return c == 3 ? at(17) : EXIT_Y;
    }

    /** Centre in pixels of cell number cell (a column or a row). */
    static int at(int cell) {
        return cell * 15 + 7;
    }

    /** Chapter c (0-7, GameCanvas.chapter): its archive /12+c. */
    static byte[] levelMap(int c) {
        int w = c == 0 || c == 3 ? BASE : 2 * BASE;
        int h = c == 3 ? 2 * BASE : BASE;
        byte[][] chunks = new byte[15][];
        chunks[0] = entities(c);
        chunks[1] = scripts(c);
        chunks[2] = collision(c, w, h);
        for (int layer = 0; layer < 4; layer++) {
            byte[][] t = tileLayer(layer, w, h);
            System.arraycopy(t, 0, chunks, 3 + 3 * layer, 3);
        }
        return archive(chunks);
    }

    /**
     * #0: records of u8 n, n shorts (loadEntries, Entity.create): s[0] kind, s[1] uid, s[2], s[3]
     * x, y in pixels, s[4].. attrs[0]... Every chapter: the player (kind 0) with 100 of 100
     * health (attrs[1], attrs[2]); the sight (kind 37, GameCanvas.sight), which play
     * updates every frame and shows while the player aims; the exit Marker (kind 8) with a reach of
     * EXIT_REACH pixels (s[4]) and the exit script (s[13]), which it starts when the player comes
     * within reach; two guards (kind 27) that strike the player standing by them each second; the
     * shooter (kind 12, attrs[0] its shot type), which shoots at the player within 75 pixels each
     * second and is the seal's target. Then what the chapter adds (see the comments in it).
     */
    static byte[] entities(int c) {
        Buf b = new Buf();
        if (c == 4) {
            // The waypoint of the exit script's walk, before the player's record that names it.
            record(b, 101, WALK_POINT_UID, EXIT_X, EXIT_Y + 20, 0);
        }
        record(b, 0, PLAYER_UID, START_X, START_Y, c == 4 ? WALK_POINT_UID : 0, 100, 100, 0, 0, 0, 0, STAMINA, 0, 0,
                0, 0, 0, 0, CHARGES, CHARGES);
        record(b, 37, SIGHT_UID, SIZE / 2, SIZE / 2);
        marker(b, EXIT_UID, exitX(c), exitY(c), EXIT_REACH, EXIT_SCRIPT);
        guard(b, GUARD_UID, GUARD_X, GUARD_Y);
        guard(b, SECOND_GUARD_UID, SECOND_GUARD_X, GUARD_Y);
        record(b, 12, SHOOTER_UID, SHOOTER_X, SHOOTER_Y, SHOOTER_SHOT, SHOOTER_HEALTH, SHOOTER_HEALTH);
        switch (c) {
        case 0: // the pool
            marker(b, A_UID, at(POOL_LEFT), at(POOL_ROW), REACH, A_SCRIPT);
            marker(b, B_UID, at(POOL_LEFT + 2), at(POOL_ROW), REACH, B_SCRIPT);
            break;
        case 2:
            // The cannon (kind 30, 100 health) on its waypoints (kind 101, each naming the next):
            // from the east end of the added ground through the door to the exit and past it; it
            // drives 2 pixels a tick (s[8]).
            int[][] way = {{30, 7}, {30, DOOR_ROW}, {12, DOOR_ROW}, {12, 16}};
            for (int i = 0; i < way.length; i++) {
                record(b, 101, WAYPOINT_UID + i, at(way[i][0]), at(way[i][1]), i + 1 < way.length ? WAYPOINT_UID + i + 1 : 0);
            }
            record(b, 30, CANNON_UID, at(30), at(7), WAYPOINT_UID, 100, 100, 0, 512);
            // The timing bar's marker A and its stand (kind 31 of sheet subtypeSheets[10], the bar's
            // art), the QTE's marker B with a guard 18 pixels south of it (in the lock-on's 30
            // pixels however the player comes, out of the guard's 15).
            marker(b, A_UID, at(20), at(12), REACH, A_SCRIPT);
            record(b, 31, STAND_UID, at(22), at(12), 10);
            marker(b, B_UID, at(27), at(12), REACH, B_SCRIPT);
            guard(b, EXTRA_GUARD_UID, at(27), at(12) + 18);
            break;
        case 3:
            // The ridden animal (kind 26) at the south end of the lane to the exit, the markers of
            // the warp and the stun (A) and of the rain (B), and the partner (kind 6) by B.
            record(b, 26, MOUNT_UID, at(12), at(28));
            marker(b, A_UID, at(4), at(20), REACH, A_SCRIPT);
            marker(b, B_UID, at(4), at(28), REACH, B_SCRIPT);
            record(b, 6, PARTNER_UID, at(7), at(28));
            break;
        case 4:
            // A guard below the plateau's edge, one on the far side of the climbable pair, a
            // shooter east of the walled climbable column, the climb-up marker A at the cliff's
            // foot, the jump-down marker B on the plateau.
            guard(b, EXTRA_GUARD_UID, at(19), at(8));
            guard(b, PUSHED_GUARD_UID, at(27), at(10));
            record(b, 12, EXTRA_SHOOTER_UID, at(24), at(13), SHOOTER_SHOT, SHOOTER_HEALTH, SHOOTER_HEALTH);
            marker(b, A_UID, at(21), at(8), REACH, A_SCRIPT);
            marker(b, B_UID, at(17), at(5), REACH, B_SCRIPT);
            break;
        case 7:
            // A block (kind 38) with the marker A that takes hold of it south of it, the marker B
            // that lets go, and a second block in the corridor (see collision).
            record(b, 38, BLOCK_UID, at(20), at(7), 0, 0, 0, 0, 0);
            record(b, 38, OBSTACLE_UID, at(24), at(11), 0, 0, 0, 0, 0);
            marker(b, A_UID, at(20), at(8), REACH, A_SCRIPT);
            marker(b, B_UID, at(27), at(7), REACH, B_SCRIPT);
            break;
        default: // chapters 2, 6 and 7: markers A and B (not in 7) in the added ground
            marker(b, A_UID, at(20), at(7), REACH, A_SCRIPT);
            if (c != 6) {
                marker(b, B_UID, at(27), at(7), REACH, B_SCRIPT);
            }
            break;
        }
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

    /** A guard (kind 27) with 100 of 100 health and sprite sheet enemySheets[0] (s[28]). */
    static void guard(Buf b, int uid, int x, int y) {
        int[] s = new int[29];
        s[0] = 27;
        s[1] = uid;
        s[2] = x;
        s[3] = y;
        s[5] = s[6] = 100;
        record(b, s);
    }

    // Scripts (loadLevelData, Combatant): a script is u16 id, u8 track count, u16 0, its tracks;
    // a track u8 type (0 world, 1 player, 2 the unit of uid), u8 0, [u16 uid,] u16 command count,
    // its commands; a command u16 delay in ms, u8 op count, its ops.

    static byte[] script(int id, byte[]... tracks) {
        Buf b = new Buf().u16(id).u8(tracks.length).u16(0);
        for (byte[] t : tracks) {
            b.bytes(t);
        }
        return b.get();
    }

    static byte[] track(int type, int uid, byte[]... commands) {
        Buf b = new Buf().u8(type).u8(0);
        if (type == 2) {
            b.u16(uid);
        }
        b.u16(commands.length);
        for (byte[] c : commands) {
            b.bytes(c);
        }
        return b.get();
    }

    static byte[] command(int delay, byte[]... ops) {
        Buf b = new Buf().u16(delay).u8(ops.length);
        for (byte[] o : ops) {
            b.bytes(o);
        }
        return b.get();
    }

    /** An op with s16 operands. */
    static byte[] op(int code, int... values) {
        Buf b = new Buf().u8(code);
        for (int v : values) {
            b.u16(v);
        }
        return b.get();
    }

    /** Op 22 on the player's track: its state. */
    static byte[] state(int s) {
        return op(22, s);
    }

    /** The player's track: state s1 at once, then each further state delay ms after the last. */
    static byte[] states(int delay, int... s) {
        byte[][] commands = new byte[s.length][];
        for (int i = 0; i < s.length; i++) {
            commands[i] = command(i == 0 ? 0 : delay, state(s[i]));
        }
        return track(1, 0, commands);
    }

    /**
     * #1: the scripts. The exit script (EXIT_SCRIPT), one world track, each step waiting for the
     * one before: cutscene on (op 3), skip allowed (op 32, 1), the camera pans to the exit marker
     * (op 12, 4 px a frame); a flare (shot type 3) goes up from the exit (op 102) and line 0 shows
     * in a bubble over the player (op 34); the dialog box shows the level's lines 0-1 (op 38); the
     * screen closes (op 103, 16 frames); 500 ms later level complete (op 10). The chapters vary
     * it and add scripts A and B for their markers (see the comments in them).
     */
    static byte[] scripts(int c) {
        int exitX = exitX(c), exitY = exitY(c);
        byte[] close = command(0, op(103, 16));
        byte[] complete = command(500, op(10));
        byte[] exit = track(0, 0, command(0, op(3), new byte[] {32, 1}, op(12, EXIT_UID, 4)),
                command(0, new Buf().u8(102).u16(3).u16(128).u16(exitX).u16(exitY).u8(0).get(), op(34, PLAYER_UID, 0)),
                command(0, op(38, 0, 1)), close, complete);
        switch (c) {
        case 0:
            // The pool: the player swims (6) and walks again (2).
            return scripts(script(A_SCRIPT, states(0, 6)), script(B_SCRIPT, states(0, 2)),
                    script(EXIT_SCRIPT, exit));
        case 1:
            // A: the player crawls (9; the keys move it) for 5 s. B: the map tutorial: a dialog box
            // asks the player to look at the map (line 2), then op 14 waits until the player has
            // opened it through the actions menu and scrolled it every way.
            return scripts(script(A_SCRIPT, states(5000, 9, 2)),
                    script(B_SCRIPT, track(0, 0, command(0, op(38, 2, 2)), command(0, op(14)))),
                    script(EXIT_SCRIPT, exit));
        case 2:
            // A: the timing bar (24). B: the QTE (67) on the guard ahead. The exit, which the
            // cannon reaches before its path ends: cutscene on, the screen closes, level complete.
            return scripts(script(A_SCRIPT, states(0, 24)), script(B_SCRIPT, states(0, 67)),
                    script(EXIT_SCRIPT, track(0, 0, command(0, op(3)), close, complete)));
        case 3:
            // A: the warp (65), the warp that takes a target along (66), stunned (63; a direction
            // key ends it). B: the rain: the player (hidden at the partner, state 20; the fire key
            // calls drops around it) while the partner is engaged (state 1), for 6 s; then the
            // player is shown (op 25, flag 16) and idle. The exit opens with the side bars (op
            // 104, 8 frames) and the view effect (op 13).
            return scripts(script(A_SCRIPT, states(1500, 65, 66, 63)),
                    script(B_SCRIPT, track(1, 0, command(0, state(20)), command(6000, new Buf().u8(25).u32(16).get(), state(2))),
                            track(2, PARTNER_UID, command(0, state(1)), command(6000, state(0)))),
                    script(EXIT_SCRIPT, track(0, 0, command(0, op(3), new byte[] {32, 1}, new Buf().u8(104).u32(8).get(),
                            op(13), op(12, EXIT_UID, 4)), command(0, op(38, 0, 1)), close, complete)));
        case 4:
            // A: the player climbs up the cliff (34, 60 pixels) onto the plateau. B: the player
            // jumps down from it (42). The exit: the player walks to the waypoint by the exit
            // (28) while the cutscene runs in slow motion (op 114, 3 times slower, until 114 0).
            return scripts(script(A_SCRIPT, states(0, 34)), script(B_SCRIPT, states(0, 42)),
                    script(EXIT_SCRIPT, track(1, 0, command(0, state(28))),
                            track(0, 0, command(0, op(3), new byte[] {32, 1}, op(114, 3), op(12, EXIT_UID, 4)),
                            command(0, op(38, 0, 1)), command(0, op(114, 0)), close, complete)));
        case 5:
            // A: drop (36; landing, 21), hang (38: 39, 40 onto the ledge), jump down (43), fall
            // (41: 37, landing); each of 36 and 38 waits for an animation played once (op 23).
            // B: along the ledge (54, 55, 21), then 56, 57 and 58, then idle.
            byte[] once = op(23, 3, 1);
            return scripts(script(A_SCRIPT, track(1, 0, command(0, once, state(36)), command(1000, once, state(38)),
                            command(1000, state(43)), command(1500, state(41)))),
                    script(B_SCRIPT, states(1200, 54, 56, 57, 58, 2)), script(EXIT_SCRIPT, exit));
        case 6:
            // A: the player pushes ahead (59, 60, 61), then walks slowly (11) for 1.5 s. The exit
            // asks for the timed key prompt (op 113) after its dialog box (lines 0-2): 0 on its
            // last signal goes on to the results; a miss fails the chapter.
            return scripts(script(A_SCRIPT, states(1500, 59, 11, 2)),
                    script(EXIT_SCRIPT, track(0, 0, command(0, op(3), new byte[] {32, 1}, op(12, EXIT_UID, 4)),
                            command(0, op(38, 0, 2)), command(0, op(113, 0, 0, 0)), close, complete)));
        default:
            // Chapter 8: A: the player takes hold of the block (75, then 77: it moves it). B: lets
            // go (76).
            return scripts(script(A_SCRIPT, states(0, 75)), script(B_SCRIPT, states(0, 76)), script(EXIT_SCRIPT, exit));
        }
    }

    static byte[] scripts(byte[]... s) {
        Buf b = new Buf().u8(s.length);
        for (byte[] x : s) {
            b.bytes(x);
        }
        return b.get();
    }

    /**
     * The first chapter's terrain, in cells: a climbable wall in column CLIMB_COLUMN, rows
     * CLIMB_TOP to CLIMB_BOTTOM; a vault in column VAULT_COLUMN, a climbable wall (wall side
     * north) in row VAULT_ROW with a low wall just north of it; the pool (see POOL_LEFT).
     */
    static final int CLIMB_COLUMN = 2, CLIMB_TOP = 6, CLIMB_BOTTOM = 9, VAULT_COLUMN = 10, VAULT_ROW = 9;

    /**
     * #2: one raw value per 15-pixel cell of a w x h map: WALL on the border, FLOOR inside, the
     * first chapter's terrain, the wall and door between it and the added ground, and what the
     * chapter adds there (see the comments in it).
     */
    static byte[] collision(int c, int w, int h) {
        byte[] g = new byte[w * h];
        fill(g, w, 0, 0, w - 1, h - 1, WALL);
        fill(g, w, 1, 1, w - 2, h - 2, FLOOR);
        fill(g, w, CLIMB_COLUMN, CLIMB_TOP, CLIMB_COLUMN, CLIMB_BOTTOM, CLIMB);
        fill(g, w, VAULT_COLUMN, VAULT_ROW, VAULT_COLUMN, VAULT_ROW, CLIMB_NORTH);
        fill(g, w, VAULT_COLUMN, VAULT_ROW - 1, VAULT_COLUMN, VAULT_ROW - 1, LOW_WALL);
        fill(g, w, POOL_LEFT, POOL_ROW - 1, POOL_LEFT + 3, POOL_ROW + 1, WALL);
        fill(g, w, POOL_LEFT, POOL_ROW, POOL_LEFT + 2, POOL_ROW, WATER);
        if (w > BASE) {
            fill(g, w, BASE - 1, 1, BASE - 1, BASE - 2, WALL);
            fill(g, w, BASE - 1, DOOR_ROW, BASE - 1, DOOR_ROW, FLOOR);
        }
        if (h > BASE) {
            fill(g, w, 1, BASE - 1, BASE - 2, BASE - 1, WALL);
            fill(g, w, DOOR_COLUMN, BASE - 1, DOOR_COLUMN, BASE - 1, FLOOR);
        }
        if (c == 4) {
            // The plateau (upper level) in columns 17-22, rows 1-4, with two cells of row 5
            // jutting out: 17 (the jump-down marker's) and 19 (over the guard). Below those the
            // ledge's edge (low wall from the upper level) in rows 6-7, the cliff (wall) in
            // columns 20-22 beside it and 23 east of it.
            fill(g, w, 17, 1, 22, 4, UPPER);
            fill(g, w, 18, 5, 22, 7, WALL);
            fill(g, w, 17, 5, 17, 5, UPPER);
            fill(g, w, 19, 5, 19, 5, UPPER);
            fill(g, w, 17, 6, 19, 7, LEDGE);
            fill(g, w, 23, 1, 23, 7, WALL);
            // A climbable pair in rows 9-11, wall sides facing each other: the player on column
            // 26 can push the guard on 27. A climbable column (wall side east) with a wall east of
            // it, in rows 11-14, in the range of the shooter.
            fill(g, w, 26, 9, 26, 11, CLIMB);
            fill(g, w, 27, 9, 27, 11, CLIMB_WEST);
            fill(g, w, 20, 11, 20, 14, CLIMB);
            fill(g, w, 21, 11, 21, 14, WALL);
        } else if (c == 3) {
            // The ride's lane, column 12 from the last row up to the first ground's wall, within
            // the exit marker's reach, so that a steered ride still meets it: walls in columns 11
            // and 13 down to row 29. The animal in it is reached on foot from the last row.
            fill(g, w, 11, BASE, 11, h - 3, WALL);
            fill(g, w, 13, BASE, 13, h - 3, WALL);
        } else if (c == 7) {
            // A corridor in row 11, columns 22-26, walled north and south, blocked by a block.
            fill(g, w, 22, 10, 26, 10, WALL);
            fill(g, w, 22, 12, 26, 12, WALL);
        }
        return g;
    }

    /** Sets the cells from x0, y0 to x1, y1 (inclusive) of a map w cells wide to v. */
    static void fill(byte[] g, int w, int x0, int y0, int x1, int y1, int v) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                g[y * w + x] = (byte) v;
            }
        }
    }

    /**
     * Chunks tiles, flags and map of map layer n, in SoundPlayer's format (setupLayer(n, map,
     * tiles, flags, tileset, 0, 16, 0, 0)): layer 0 covers a level of w x h cells with tile 0
     * (tileset frame 0) in 16-pixel cells, the other layers are empty (0 x 0).
     */
    static byte[][] tileLayer(int layer, int w, int h) {
        if (layer != 0) {
            return new byte[][] {new byte[0], new byte[0], {0, 0}};
        }
        byte[] map = new byte[2 + (w * 15 / 16) * (h * 15 / 16)];
        map[0] = (byte) (w * 15 / 16);
        map[1] = (byte) (h * 15 / 16);
        return new byte[][] {{0}, {0}, map};
    }

    // ------------------------------------------------------------------------------------------
    // Strings (loadLocalizedStrings / getTableString for chunk 0, loadStrings for the dialog chunks)

    /** The string table file named by languageCode(languageIndex) for languageIndex 10; texts in English. */
    static final class Texts {
        static final String LANGUAGE = "RU";

        /** Ids used only by the layers of /21 (field 16). */
        static final int YES = 338, NO = 339, BLANK = 340, SPLASH_LINE = 341, SPLASH_WAIT = 342,
                EXTRAS_PAGE = 343, ROW_LABEL = 344, RATING = 349, RESTART_ASK = 350, CHECKPOINT_ASK = 351,
                PREVIOUS = 352, NEXT = 353;

        static String[] ui() {
            String[] t = new String[354];
            java.util.Arrays.fill(t, "-");
            // soft keys: setTransition(right, left, menu) and drawSoftKeys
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

        /** Dialog lines of chapter c (chunk 1 + c, GameCanvas.labels); line 2 for its scripts. */
        static String[] dialog(int c) {
            String extra = c == 1 ? "Open the actions menu with the right soft key, choose the map and scroll it up, down, left and right."
                    : c == 6 ? "Press 0 on the last signal." : "";
            return new String[] {"Chapter " + (c + 1) + ".", "Reach the exit to end the chapter.", extra};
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
                // the up and down keys choose, so YES stands above NO
                text(0, 0, 30, W, 16, FONT, 1, 0, n == 17 ? 110 : 306)[12] = 1;
                block(1, 8, 70, 160, 60, n == 17 ? Texts.RESTART_ASK : Texts.CHECKPOINT_ASK);
                els(2, 5);
                text(6, 8, 140, 160, 16, FONT, 1, 0, Texts.YES)[8] = 1;
                text(7, 8, 162, 160, 16, FONT, 1, 0, Texts.NO);
                text(8, 8, 140, 160, 16, FONT, 1, 0, Texts.YES);
                text(9, 8, 162, 160, 16, FONT, 1, 0, Texts.NO)[8] = 1;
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
