/*
 * One class with three roles, each used by other parts of the game under this name.
 *
 * Instances play one animation of an Animation: the current animation, its frame, the time spent
 * on that frame and the loops left, drawn at posX, posY on the screen with the mirror bits of
 * flags (bit 0 horizontal, bit 1 vertical). Frame durations are in ticks of 55 ms.
 *
 * The tile-layer statics hold the four background layers of a level (0 to 3). A layer is given
 * three chunks (setupLayer):
 *   map:   byte 0 = columns, byte 1 = rows, then columns * rows tile numbers, row by row, each an
 *          unsigned byte; 255 leaves the cell empty.
 *   tiles: one unsigned byte per tile number: the tileset frame drawn for it.
 *   flags: one byte per tile number: the mirror bits the frame is drawn with (bit 0 horizontal,
 *          bit 1 vertical).
 * Each cell is tileSize pixels square; a layer scrolls with the camera through positionLayer.
 *
 * The sound statics keep one MMAPI player per sound id and two channels (0 and 1) that each play
 * one id. A sound chunk is a whole file of its format: format 0 is MIDI (audio/midi), format 1
 * is WAV (audio/x-wav). A player that can't be created or started (no audio device) leaves its
 * id silent and the game running.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Animation player, tile-layer engine and sound engine.
 */
public final class SoundPlayer {

    /** Length of one frame-duration tick, in ms. */
    private static final int TICK = 55;

    Animation sprite;
    int posX;
    int posY;
    /** Bit 0 mirrors the frames horizontally, bit 1 vertically. */
    int flags;
    private int palette = -1;
    private int animation;
    private int frame;
    private int elapsed;
    /** Plays left, counting the current one; -1 repeats forever. */
    private int loops;
    /** A new player shows the first frame of animation 0 and plays nothing until setAnimation. */
    private boolean finished = true;

    SoundPlayer() {
    }

    SoundPlayer(Animation sprite, int x, int y) {
        this.sprite = sprite;
        posX = x;
        posY = y;
    }

    void setAnimation(Animation sprite) {
        this.sprite = sprite;
    }

    Animation getSpriteData() {
        return sprite;
    }

    /**
     * Starts animation anim from its first frame, played loops times (-1 forever). While anim
     * already plays and has not finished it goes on undisturbed, since some callers set it on
     * every frame; one repeated forever takes the plays of a request that counts them.
     */
    void setAnimation(int anim, int loops) {
        if (anim == animation && !finished) {
            if (this.loops == -1) {
                this.loops = loops;
            }
            return;
        }
        animation = anim;
        this.loops = loops;
        frame = 0;
        elapsed = 0;
        finished = false;
    }

    /** Starts animation anim, repeated forever. */
    void playAnimation(int anim) {
        setAnimation(anim, -1);
    }

    int currentAnimation() {
        return animation;
    }

    /**
     * Moves the animation on by dt ms: a frame is left once its duration has passed, one frame
     * per call. After the last frame the animation starts again while plays are left, else it
     * stays on the last frame and is finished.
     */
    void advance(int dt) {
        if (finished || sprite == null) {
            return;
        }
        elapsed += dt;
        if (elapsed < sprite.getFrameDuration(animation, frame) * TICK) {
            return;
        }
        elapsed = 0;
        if (frame + 1 < sprite.getFrameCount(animation)) {
            frame++;
        } else if (loops == -1 || --loops > 0) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    boolean isFinished() {
        return finished;
    }

    /** Frame id of the Animation shown now. */
    int getFrame() {
        return sprite.getFrameId(animation, frame);
    }

    /** Position of the shown frame in the current animation's frame list. */
    int frameIndex() {
        return frame;
    }

    /** Moves to position index of the current animation's frame list. */
    void setFrame(int index) {
        frame = index;
        elapsed = 0;
    }

    /** Draws the frames with palette pal of the Animation. */
    void setPalette(int pal) {
        palette = pal;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Paints the current frame at posX, posY on the game screen. */
    void draw() {
        if (sprite == null) {
            return;
        }
        int saved = sprite.getPalette();
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        sprite.drawAnimationFrame(GameCanvas.screenGraphics, animation, frame, posX, posY, flags, 0, 0);
        sprite.setPalette(saved);
    }

    // ---------------------------------------------------------------- tile layers

    private static int viewWidth;
    private static int viewHeight;
    private static byte[][] layerMaps = new byte[4][];
    private static byte[][] layerTiles = new byte[4][];
    private static byte[][] layerFlags = new byte[4][];
    private static Animation[] layerTilesets = new Animation[4];
    private static int[] layerPalettes = new int[4];
    private static int[] tileSizes = new int[4];
    /** World position shown at the screen's top-left corner, per layer. */
    private static int[] originXs = new int[4];
    private static int[] originYs = new int[4];

    /**
     * Sets the screen area the layers are drawn into, width by height from the top-left corner.
     * The last two values (15, 15 from the level loader) are not needed by these layers.
     */
    static void setViewSize(int width, int height, int columns, int rows) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Gives layer its chunks (see the top of this file), drawn from tileset with palette pal in
     * cells of tileSize pixels, its top-left corner at the world's. The last two values (0, 0
     * from the level loader) are not needed by these layers.
     */
    static void setupLayer(int layer, byte[] map, byte[] tiles, byte[] tileFlags, Animation tileset, int pal, int tileSize, int x, int y) {
        layerMaps[layer] = map;
        layerTiles[layer] = tiles;
        layerFlags[layer] = tileFlags;
        layerTilesets[layer] = tileset;
        layerPalettes[layer] = pal;
        tileSizes[layer] = tileSize;
    }

    /** Scrolls layer so that world position x, y is at the screen's top-left corner. */
    static void positionLayer(int layer, int x, int y) {
        originXs[layer] = x;
        originYs[layer] = y;
    }

    static int originX(int layer) {
        return originXs[layer];
    }

    static int originY(int layer) {
        return originYs[layer];
    }

    /** Width of layer in pixels. */
    static int widthOf(int layer) {
        return (layerMaps[layer][0] & 0xFF) * tileSizes[layer];
    }

    /** Height of layer in pixels. */
    static int heightOf(int layer) {
        return (layerMaps[layer][1] & 0xFF) * tileSizes[layer];
    }

    /**
     * Asks for layer to be drawn afresh. These layers read their map on every draw and keep no
     * drawn copy, so nothing is left to refresh.
     */
    static void invalidateLayer(int layer) {
    }

    /**
     * The pass of layer between two depth bands of the entities (g null) draws the cells of the
     * layer that fall in the screen area on the game screen, so the entities of the bands above
     * are drawn over it. A pass given g would put a drawn copy of the layer on g; these layers
     * keep none, so it draws nothing over the entities drawn since. A layer without a map or a
     * tileset draws nothing.
     */
    static void drawTileLayer(Graphics g, int layer) {
        byte[] map = layerMaps[layer];
        Animation tileset = layerTilesets[layer];
        if (map == null || tileset == null || g != null) {
            return;
        }
        g = GameCanvas.screenGraphics;
        int size = tileSizes[layer];
        int columns = map[0] & 0xFF;
        int rows = map[1] & 0xFF;
        // Screen position of cell 0, 0.
        int left = -originXs[layer];
        int top = -originYs[layer];
        int firstColumn = Math.max(0, -left / size);
        int lastColumn = Math.min(columns - 1, (viewWidth - 1 - left) / size);
        int firstRow = Math.max(0, -top / size);
        int lastRow = Math.min(rows - 1, (viewHeight - 1 - top) / size);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tile = map[2 + row * columns + column] & 0xFF;
                if (tile != 255) {
                    // A mirrored frame flips about its origin, so the cell's far edge is its origin.
                    int mirror = layerFlags[layer][tile];
                    tileset.drawFrameEx(g, layerTiles[layer][tile] & 0xFF, left + column * size + ((mirror & 1) != 0 ? size : 0),
                            top + row * size + ((mirror & 2) != 0 ? size : 0), mirror, layerPalettes[layer]);
                }
            }
        }
    }

    /** Drops layer's chunks and tileset; it draws nothing until set up again. */
    static void releaseSlot(int layer) {
        layerMaps[layer] = null;
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerTilesets[layer] = null;
    }

    // ---------------------------------------------------------------- sound

    /** MIME type of each sound format. */
    private static final String[] FORMATS = {"audio/midi", "audio/x-wav"};
    private static javax.microedition.media.Player[] sounds = new javax.microedition.media.Player[47];
    /** Time, in ms, a sound counts as playing on its channel after it starts. */
    private static int[] soundLengths = new int[47];
    /** Sound id on each channel, -1 for none. */
    private static int[] channelSounds = {-1, -1};
    /** Time left of each channel's sound length, in ms. */
    private static int[] channelTimers = new int[2];
    private static long lastUpdate = System.currentTimeMillis();

    /** Empties the sound tables and makes room for ids 0 to maxId. */
    static void initSounds(int maxId) {
        releaseAll();
        sounds = new javax.microedition.media.Player[maxId + 1];
        soundLengths = new int[maxId + 1];
    }

    /**
     * Makes a player for sound id from data, a whole file of format (0 MIDI, 1 WAV); prefetch
     * gets it ready to start at once. A player that can't be made leaves id silent. The last value
     * (0 from every caller) is not needed here.
     */
    static void loadSound(byte[] data, int format, int id, boolean prefetch, int unused) {
        freeSound(id);
        try {
            javax.microedition.media.Player player = Manager.createPlayer(new ByteArrayInputStream(data), FORMATS[format]);
            player.realize();
            if (prefetch) {
                player.prefetch();
            }
            sounds[id] = player;
        } catch (Exception ex) {
        }
    }

    static void setSoundLength(int id, int ms) {
        soundLengths[id] = ms;
    }

    /**
     * Plays sound id from its start on channel, replacing what it played. A loop count of 0, what
     * the music requests pass, repeats forever (MMAPI's -1). The channel then counts as playing
     * for the sound's length even if no player could start. The priority is weighed by
     * SoundLoader, which picks the channel.
     */
    static void play(int channel, int id, int loopCount, int volume, int priority) {
        stopPlayback(channel);
        channelSounds[channel] = id;
        channelTimers[channel] = soundLengths[id];
        javax.microedition.media.Player player = sounds[id];
        if (player == null) {
            return;
        }
        try {
            player.setMediaTime(0);
        } catch (Exception ex) {
        }
        try {
            player.setLoopCount(loopCount == 0 ? -1 : loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception ex) {
        }
    }

    /** Stops the sound on channel; the channel is then free. */
    static void stopPlayback(int channel) {
        javax.microedition.media.Player player = getPlayer(channel);
        channelSounds[channel] = -1;
        channelTimers[channel] = 0;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
        }
    }

    /** Stops both channels; the sounds stay loaded. */
    static void stopAll() {
        stopPlayback(0);
        stopPlayback(1);
    }

    /** Stops sound id where it plays and drops its player. */
    static void freeSound(int id) {
        for (int channel = 0; channel < 2; channel++) {
            if (channelSounds[channel] == id) {
                stopPlayback(channel);
            }
        }
        javax.microedition.media.Player player = sounds[id];
        sounds[id] = null;
        if (player != null) {
            player.close();
        }
    }

    /** Stops and drops every sound. */
    static void releaseAll() {
        for (int id = 0; id < sounds.length; id++) {
            freeSound(id);
        }
    }

    /** 1 while the player on channel is started, else 0. */
    static int getChannelState(int channel) {
        javax.microedition.media.Player player = getPlayer(channel);
        return player != null && player.getState() == javax.microedition.media.Player.STARTED ? 1 : 0;
    }

    /** True while the sound length of channel's sound has not run out. */
    static boolean isChannelActive(int channel) {
        return channelTimers[channel] > 0;
    }

    /** Sound id on channel, -1 for none. */
    static int getChannelSound(int channel) {
        return channelSounds[channel];
    }

    /** Player of the sound on channel, null when there is none. */
    static javax.microedition.media.Player getPlayer(int channel) {
        return channelSounds[channel] < 0 ? null : sounds[channelSounds[channel]];
    }

    /** Counts the channels' sound lengths down by the time since the last call. */
    static void updateTimers() {
        long now = System.currentTimeMillis();
        int elapsedTime = (int) (now - lastUpdate);
        lastUpdate = now;
        for (int channel = 0; channel < 2; channel++) {
            channelTimers[channel] = Math.max(0, channelTimers[channel] - elapsedTime);
        }
    }
}
