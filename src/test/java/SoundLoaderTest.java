/*
 * Checks how SoundLoader puts sound effects on channels, using SoundPlayer's static sound table:
 * each test loads sounds into it, plays them through SoundLoader and reads back each channel's
 * sound and state. setUp runs before every test so that the table exists and effects are on. Each
 * test ends with stopAll, because the channels are static and would otherwise still be busy in the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

public class SoundLoaderTest {

    @Before
    public void setUp() {
        // 46 is the count of sounds MakeData writes to /2 (0-8 music, 9-45 effects), so the ids
        // 9-11 used here are effect ids.
        SoundPlayer.initSounds(46);
        GameCanvas.soundEffectsEnabled = true;
    }

    /** A MIDI file holding one note of about 10 s. */
    private static byte[] midi() {
        return bytes(new int[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 13,
            0, 0x90, 60, 100, 0x8F, 0x00, 0x80, 60, 0, 0, 0xFF, 0x2F, 0
        });
    }

    /** A WAV file of 0.1 s of silence, 8 kHz, 8 bits, mono. */
    private static byte[] wav() {
        int[] header = {
            'R', 'I', 'F', 'F', 36 + 800 & 0xFF, 36 + 800 >> 8, 0, 0, 'W', 'A', 'V', 'E',
            'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0,
            'd', 'a', 't', 'a', 800 & 0xFF, 800 >> 8, 0, 0
        };
        // 0.1 s at 8000 one-byte samples a second is 800 bytes of samples after the header.
        byte[] file = new byte[header.length + 800];
        System.arraycopy(bytes(header), 0, file, 0, header.length);
        for (int i = header.length; i < file.length; i++) {
            // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            file[i] = (byte) 128;
        }
        return file;
    }

    private static byte[] bytes(int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
        return out.toByteArray();
    }

    @Test
    public void playsEffectsOnTheFreeChannelAndStopsChannelZero() {
        SoundPlayer.loadSound(midi(), 0, 9, true, 0);
        SoundPlayer.loadSound(midi(), 0, 10, true, 0);
        SoundLoader.playSound(9, 1);
        assertEquals(9, SoundPlayer.getChannelSound(1));
        assertEquals(1, SoundPlayer.getChannelState(1));
        // Channel 1 is busy, so the second effect goes to channel 0.
        SoundLoader.playSound(10, 1);
        assertEquals(10, SoundPlayer.getChannelSound(0));
        assertTrue(SoundLoader.isChannelPlaying(0));
        SoundLoader.stopChannel(0);
        assertFalse(SoundLoader.isChannelPlaying(0));
        assertEquals(0, SoundPlayer.getChannelState(0));
        assertTrue(SoundLoader.isChannelPlaying(1));
        SoundPlayer.stopAll();
    }

    /**
     * Without an audio device a WAV player can't be made; the effect still holds its channel for
     * its length.
     */
    @Test
    public void anEffectHoldsItsChannelForItsLengthWhateverThePlayer() {
        SoundPlayer.loadSound(wav(), 1, 11, true, 0);
        SoundPlayer.setSoundLength(11, 60000);
        SoundLoader.playSound(11, 1);
        assertEquals(11, SoundPlayer.getChannelSound(1));
        assertTrue(SoundLoader.isChannelPlaying(1));
        SoundPlayer.stopAll();
    }
}
