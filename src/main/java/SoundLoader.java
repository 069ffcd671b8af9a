/**
 * Loads and plays the game's sounds through SoundPlayer, reading data chunks from GameCanvas
 * archive "/2". Ids 0 to 8 are music, kept as raw chunks in sounds through the musicSlots mapping
 * and handed to SoundPlayer only when played. Effects from 9 up are loaded in batches by
 * loadSounds during startup. playSound applies the music and effect settings, then chooses a
 * channel, preempting a playing sound only when the new sound's priorityMap value is lower. Music
 * plays on channel 0; effects use channel 1, or channel 0 when it is free.
 */
public final class SoundLoader {

    /**
     * Each startup phase loads a batch of seven effects (9-15, 16-22, 23-29), and phase 1 first
     * sets up 46 sound entries. Any exception ends the method silently, so the rest of the batch
     * stays unloaded.
     */
    static void loadSounds() {
        try {
            if (GameCanvas.startupPhase == 1) {
                SoundPlayer.initSounds(46);
            }
            GameCanvas.loadResources("/0");
            GameCanvas.openArchive("/2");
            int firstId = 0;
            int lastId = 0;
            if (GameCanvas.startupPhase == 1) {
                firstId = 9;
                lastId = 15;
            }
            if (GameCanvas.startupPhase == 2) {
                firstId = 16;
                lastId = 22;
            }
            if (GameCanvas.startupPhase == 3) {
                firstId = 23;
                lastId = 29;
            }
            // Load step 4 (startupLoadStep) overrides any sound set and loads effects 30 to 45.
            if (GameCanvas.startupLoadStep == 4) {
                firstId = 30;
                lastId = 45;
            }
            for (int k = firstId; k <= lastId; k++) {
                SoundPlayer.loadSound(GameCanvas.getChunk(k), GameCanvas.soundFormat, k, true, 0);
                for (int l = 0; l < effectLengths.length; l++) {
                    // Effects found in effectLengths get a length equal to the table value plus a
                    // 100 margin; the others keep their default length.
                    if (effectLengths[l][0] == k) {
                        // For example, effect 9 with table value 170 gets a length of 270.
                        SoundPlayer.setSoundLength(k, effectLengths[l][1] + 100);
                        break;
                    }
                }
            }

            GameCanvas.closeArchive();
        } catch (Exception ex) {
            return;
        }
    }

    static void reloadCurrent() {
        // In low memory, slot 2, which id 0 shares with ids 2-6, is emptied instead of loading the
        // chapter's music.
        if (GameCanvas.isLowMemory()) {
            sounds[indexOf(0)] = null;
            return;
        }
        GameCanvas.openArchive("/2");
        // chapterMusic maps the current chapter to a music id, whose chunk goes into that id's
        // slot.
        sounds[indexOf(GameCanvas.chapterMusic[GameCanvas.chapter])] = GameCanvas.getChunk(GameCanvas.chapterMusic[GameCanvas.chapter]);
        GameCanvas.closeArchive();
    }

    static void loadAllSounds() {
        GameCanvas.openArchive("/2");
        for (int i = 0; i < 9; i++) {
            // Ids 0, 1, 7 and 8 are read. Ids 2-6 share slot 2 with id 0 and are skipped, so slot
            // 2 holds id 0.
            if (i < 2 || i > 6) {
                sounds[indexOf(i)] = GameCanvas.getChunk(i);
            }
        }
        GameCanvas.closeArchive();
    }

    static void loadFirstSound() {
        GameCanvas.openArchive("/2");
        sounds[indexOf(0)] = GameCanvas.getChunk(0);
        GameCanvas.closeArchive();
    }

    static void releaseSound(int i) {
        try {
            SoundPlayer.freeSound(0);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Linear lookup. An id not in priorityMap, such as 46, gets -1, which is lower than every
     * listed value.
     */
    private static int priorityOf(int soundId) {
        int j = priorityMap.length;
        for (int k = 0; k < j; k++) {
            if (soundId == priorityMap[k][0]) {
                return priorityMap[k][1];
            }
        }

        return -1;
    }

    /**
     * Returns -1 for ids not in musicSlots.
     */
    private static int indexOf(int soundId) {
        for (int j = 0; j < musicSlots.length; j++) {
            if (soundId == musicSlots[j][0]) {
                return musicSlots[j][1];
            }
        }

        return -1;
    }

    static boolean isChannelPlaying(int channel) {
        try {
            if (channel != 0) {
                // Non-zero channels count as playing when SoundPlayer reports a non-zero state or
                // an active channel.
                if (SoundPlayer.getChannelState(channel) != 0) {
                    return true;
                } else {
                    return SoundPlayer.isChannelActive(channel);
                }
            }
            if (SoundPlayer.getPlayer(channel) == null) {
                return false;
            }
            // Channel 0 counts as playing only when its player reports state 400. Any exception in
            // this method gives false.
            if (SoundPlayer.getPlayer(channel).getState() == 400) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    static void playSound(int soundId, int loopCount) {
        // Settings are checked first: music off blocks ids below 9 and effects off blocks 9 and
        // up. Ids outside 0 to 46, or a suspended game, play nothing.
        if (!GameCanvas.musicEnabled && soundId < 9) {
            return;
        }
        if (!GameCanvas.soundEffectsEnabled && soundId >= 9) {
            return;
        }
        if (soundId < 0 || soundId > 46 || GameCanvas.suspended) {
            return;
        }
        // Pick a channel: 0 for music, 1 or 2 for effects, -1 to skip.
        int channel;
        // Music takes channel 0 when it is idle. Otherwise it needs a strictly lower priority
        // value, but all music shares priority 1, so a playing track is never replaced by another
        // listed track.
        if (soundId >= 0 && soundId < 9) {
            if (!isChannelPlaying(0)) {
                channel = 0;
            } else {
                int playingId = SoundPlayer.getChannelSound(0);
                if (priorityOf(soundId) < priorityOf(playingId)) {
                    channel = 0;
                } else {
                    channel = -1;
                }
            }
        } else if (!isChannelPlaying(1)) {
            // Channel 1 is used if free, unless channel 0 is already playing this same id.
            if (!isChannelPlaying(0) || SoundPlayer.getChannelSound(0) != soundId) {
                channel = 1;
            } else {
                channel = -1;
            }
        } else if (!isChannelPlaying(0)) {
            // With channel 1 busy but channel 0 free, choice 2 (played on channel 0) is used
            // unless channel 1 already plays this id.
            if (SoundPlayer.getChannelSound(1) != soundId) {
                channel = 2;
            } else {
                channel = -1;
            }
        } else {
            // With both channels busy, the effect needs a lower value than channel 1's sound, or
            // else than channel 0's. For example, an effect (2) against music (1) loses, because 2
            // < 1 fails.
            int playingId = SoundPlayer.getChannelSound(1);
            if (priorityOf(soundId) < priorityOf(playingId)) {
                channel = 1;
            } else {
                playingId = SoundPlayer.getChannelSound(0);
                if (priorityOf(soundId) < priorityOf(playingId)) {
                    channel = 2;
                } else {
                    channel = -1;
                }
            }
        }
        if (channel == -1) {
            return;
        }
        if (channel == 0) {
            try {
                // The music chunk is handed to SoundPlayer just before it plays; a load failure is
                // ignored and play still runs.
                SoundPlayer.loadSound(sounds[indexOf(soundId)], 0, soundId, true, 0);
            } catch (Exception ex) {
            }
        }
        int priority = priorityOf(soundId);
        // Choice 2 plays on channel 0 with priority 0.
        if (channel == 2) {
            channel = 0;
            priority = 0;
        }
        SoundPlayer.play(channel, soundId, loopCount, 100, priority);
    }

    static void stopChannel(int channel) {
        // Only channel 0 is acted on; stopping it also frees entries 0 to 8, ignoring any failure.
        if (channel != 0) {
            return;
        }
        SoundPlayer.stopPlayback(channel);
        if (channel == 0) {
            for (int j = 0; j <= 8; j++) {
                try {
                    SoundPlayer.freeSound(j);
                } catch (Exception ex) {
                }
            }
        }
    }

    static void stopAllChannels() {
        // Only channel 0 does anything in stopChannel; SoundPlayer.stopAll then stops the rest.
        for (int i = 0; i < 3; i++) {
            stopChannel(i);
        }
        SoundPlayer.stopAll();
    }

    static void closeSound() {
        SoundPlayer.releaseAll();
    }

    // Sound id to storage slot.
    private static byte[][] musicSlots;
    /**
     * Raw music chunks indexed by slot, sized in the static block.
     */
    private static byte[][] sounds;
    /**
     * Pairs of sound id and priority, where a lower value wins in playSound: 1 for music and 2 for
     * effects.
     */
    private static byte priorityMap[][] = {
        {
            0, 1
        }, {
            7, 1
        }, {
            8, 1
        }, {
            2, 1
        }, {
            3, 1
        }, {
            4, 1
        }, {
            5, 1
        }, {
            6, 1
        }, {
            1, 1
        }, {
            45, 2
        }, {
            9, 2
        }, {
            10, 2
        }, {
            11, 2
        }, {
            12, 2
        }, {
            13, 2
        }, {
            14, 2
        }, {
            15, 2
        }, {
            16, 2
        }, {
            17, 2
        }, {
            18, 2
        }, {
            19, 2
        }, {
            43, 2
        }, {
            20, 2
        }, {
            21, 2
        }, {
            33, 2
        }, {
            22, 2
        }, {
            23, 2
        }, {
            24, 2
        }, {
            25, 2
        }, {
            26, 2
        }, {
            27, 2
        }, {
            28, 2
        }, {
            30, 2
        }, {
            31, 2
        }, {
            32, 2
        }, {
            29, 2
        }, {
            34, 2
        }, {
            35, 2
        }, {
            36, 2
        }, {
            37, 2
        }, {
            39, 2
        }, {
            40, 2
        }, {
            41, 2
        }, {
            44, 2
        }, {
            38, 2
        }, {
            42, 2
        }
    };
    /**
     * Pairs of effect id and length; loadSounds adds 100 to each length.
     */
    private static short effectLengths[][] = {
        {
            45, 860
        }, {
            9, 170
        }, {
            10, 680
        }, {
            11, 870
        }, {
            12, 550
        }, {
            13, 300
        }, {
            14, 550
        }, {
            15, 360
        }, {
            16, 490
        }, {
            17, 1370
        }, {
            18, 550
        }, {
            19, 610
        }, {
            43, 1200
        }, {
            20, 230
        }, {
            21, 1370
        }, {
            33, 960
        }, {
            22, 990
        }, {
            23, 420
        }, {
            24, 230
        }, {
            25, 740
        }, {
            26, 690
        }, {
            27, 230
        }, {
            28, 610
        }, {
            30, 230
        }, {
            31, 550
        }, {
            32, 680
        }, {
            29, 490
        }, {
            34, 360
        }, {
            35, 300
        }, {
            36, 490
        }, {
            37, 490
        }, {
            39, 740
        }, {
            40, 1180
        }, {
            41, 960
        }, {
            44, 550
        }, {
            38, 680
        }, {
            42, 200
        }
    };

    static {
        // Ids 0 and 2-6 share slot 2, so only one of them is held at a time; ids 7, 8 and 1 get
        // slots 0, 1 and 3.
        musicSlots = new byte[][] {
            {
                7, 0
            }, {
                8, 1
            }, {
                0, 2
            }, {
                2, 2
            }, {
                3, 2
            }, {
                4, 2
            }, {
                5, 2
            }, {
                6, 2
            }, {
                1, 3
            }
        };
        // The size comes from the last row's slot plus one (3 + 1 = 4), so the last row must carry
        // the highest slot.
        sounds = new byte[musicSlots[musicSlots.length - 1][1] + 1][];
    }
}
