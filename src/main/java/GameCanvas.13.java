/*
 * A static-state game canvas for a 176-pixel-wide screen. It spawns and scrolls ten background
 * effect slots, and it sets the starting values of fades and bars. It loads the localized label
 * table from an archive chunk and runs the end-of-stage results screen as a phased routine. It
 * packs player and entity state into a fixed-size save buffer, and it composites sprites pixel by
 * pixel before drawing them with drawRGB. savedTimers holds the per-stage statistics:
 * incrementStat fills it, computeScore grades it, and both the results page and saveGame read it.
 * byteTableB2 is shared between saveGame and canLoad.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
		implements ConstantsB, Runnable, Margins {
	static boolean started;
	static Player player;
	static Unit focusedUnit;
	public static Unit mainUnit;
	static Unit linkedUnit;
	static Unit effectListC;
	static boolean updated;
	public static Element[] elements;
	public static GameState gameState;
	private static boolean ready;
	public static int textMode;
	private static int activeIndex;
	private static long animTime;
	private static short[] valueTable;
	private static boolean loading;
	private static int menuState;
	private static int nextState;
	private static int level;
	private static boolean stopped;
	public static int tick;
	private static int[] keyCodes;
	private static int[] keyStates;
	private static int[] pointsX;
	private static int[] pointsY;
	private static int[] timers;
	private static int[] counters;
	private static boolean paused;
	private static boolean visible;
	private static int referenceTick;
	private static boolean muted;
	private static boolean vibration;
	public static int stageIndex;
	private static boolean cleared;
	public static int maxCount;
	public static int streak;
	public static int lives;
	private static boolean saving;
	private static byte[] chunkData;
	private static int[] flagTable;
	public static int scoreTotal;
	public static int camLeft;
	public static int camTop;
	static Unit spareUnit;
	public static int entityTotal;
	public static Unit[] entities2;
	static boolean redrawAll;
	private static int blinkStep;
	private static boolean introShown2;
	private static EffectSprite[] effectSprites;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] effectActive;
	private static boolean animating2;
	private static int bonusLevel;
	private static int blackoutMax;
	private static int blackoutOffset;
	private static int blackoutStep;
	private static int barWidth;
	private static int barStep;
	public static int fadeMode;
	public static int fadeLevel;
	public static String[] labels;
	private static short[] glyphWidths;
	public static int difficulty;
	public static short[] savedTimers;
	private static short[] grades;
	private static short[][] animFrames;
	private static short[] fillBuffer;
	private static short[] frameIndex;
	private static int[] labelIds;
	private static byte[] byteTableB2;
	private static int[] indexTableA;
	private static int highlightRow;
	public static Graphics screenGraphics = null;
	private static Display display;
	private static byte[][] chunks;
	private static String encoding;
	private static RecordStore recordStore;
	private static int cursorX;
	private static Image backgroundImage2;
	private static int cursorY;
	private static int flashY;

	/**
	 * Each of the ten slots stores x and y scaled by 256 and a horizontal velocity in
	 * effectActive, where zero means idle. A moving slot advances and goes idle once it passes 88
	 * pixels left of the camera. Idle slots respawn only while animating2 is true. bonusLevel 0
	 * refills slots 0 to 3, level 1 refills slots 0 to 5, and any other level refills all ten,
	 * each time spawning closer to the right screen edge.
	 */
	private static void updateSlots() {
		if (effectX == null)
			return;

		// For example, camLeft 100 gives (100 - 88) << 8 = 3072.
		int bound = (camLeft - 88) << 8;

		for (int i = 0; i < 10; i++) {
			if (!animating2 || effectActive[i] != 0) {
				effectX[i] += effectActive[i];

				if (effectX[i] < bound)
					effectActive[i] = 0;
			} else {
				if (bonusLevel == 0) {
					if (i > 3)
						continue;

					// For example, with camLeft 0 the slot respawns at 880 pixels, which is 225280
					// in scaled units.
					effectX[i] = (camLeft + 176 + 704) << 8;
				} else {
					if (bonusLevel == 1) {
						if (i > 5)
							continue;

						effectX[i] = (camLeft + 176 + 352) << 8;
					} else {
						effectX[i] = (camLeft + 176 + 88) << 8;
					}
				}

				effectY[i] = (randomRange(camTop, camTop + 221)) << 8;

				// A negative velocity of roughly 10 to 16 pixels per update moves the slot
				// leftward.
				effectActive[i] = randomRange(-4096, -2559);

				effectSprites[i].setVolumeLevel(randomRange(0, 3), -1);
			}
		}

	}

	/**
	 * The bar restarts at a width of 88 and shrinks by 88 / steps each time. For example, steps 4
	 * gives 22. Steps above 88 give 0, and steps 0 throws ArithmeticException.
	 */
	public static void setBarStep(int steps) {

		barWidth = 88;
		barStep = 88 / steps;
	}

	/**
	 * The offset starts at 0 and grows by 4 per step.
	 */
	public static void setScrollIdle() {
		blackoutOffset = 0;
		blackoutStep = 4;
	}

	/**
	 * The offset starts at blackoutMax and shrinks by 4 per step.
	 */
	public static void setScrollActive() {
		blackoutOffset = blackoutMax;
		blackoutStep = -4;
	}

	/**
	 * Mode 1 ramps fadeLevel up from 0.
	 */
	public static void setFadeIn() {
		fadeMode = 1;
		fadeLevel = 0;
	}

	/**
	 * Mode 2 ramps fadeLevel down from 255.
	 */
	public static void setFadeOut() {
		fadeMode = 2;
		fadeLevel = 255;
	}

	/**
	 * Replaces accented capital letters with their plain forms and returns null for null input.
	 * Every replacement keeps the string length the same, so the cached len and the loop index
	 * stay valid after s is rebuilt. Lowercase accented letters are left as they are.
	 */
	private static String stripAccents(String s) {
		if (s == null)
			return null;

		int len = s.length();

		for (int i = 0; i < len; i++) {
			switch (s.charAt(i)) {
				case 'À':
				case 'Á':
				case 'Â':
				case 'Ã':
					s = new StringBuffer().append(s.substring(0, i)).append('A')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'È':
				case 'É':
				case 'Ê':
				case 'Ë':
					s = new StringBuffer().append(s.substring(0, i)).append('E')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Î':
				case 'Ï':
					s = new StringBuffer().append(s.substring(0, i)).append('I')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Ô':
					s = new StringBuffer().append(s.substring(0, i)).append('O')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Ù':
				case 'Û':
					s = new StringBuffer().append(s.substring(0, i)).append('U')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Ç':
					s = new StringBuffer().append(s.substring(0, i)).append('C')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case ':':
				case '!':
				case '?':
					if (i == 0 || s.charAt(i - 1) != ' ')
						continue;

					// the space before the punctuation mark becomes '†'
					s = new StringBuffer().append(s.substring(0, i - 1))
							.append('†').append(s.substring(i, len))
							.toString();

					continue;
			}
		}

		return s;
	}

	/**
	 * Returns null on any failure, such as an unsupported encoding, so a label slot can end up
	 * null.
	 */
	private static String decodeString(byte[] data, int offset, int length,
			String encoding) {
		try {
			return new String(data, offset, length, encoding);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * The chunk holds one skipped byte, then a count, then count cumulative end offsets, then the
	 * text bytes. The last offset gives the total text length. Label i spans indexes[i-1] up to
	 * indexes[i]; for example, offsets {3, 8} give label 0 as bytes 0 to 2 and label 1 as bytes 3
	 * to 7. Any exception is swallowed, so after a failure labels may be null or only partly
	 * filled.
	 */
	private static void loadStrings(String path, int chunksIndex) {
		try {
			openArchive(path);

			seekAndReadLength(chunksIndex);

			byte[] aux = decompressChunk(chunksIndex);

			ByteArrayInputStream bais = new ByteArrayInputStream(aux);

			// Clearing labels first means a failed read never leaves the previous table in place.
			labels = null;

			readUnsignedByte(bais);

			int count;

			labels = new String[count = readIntStream(bais)];

			int[] indexes = new int[count];

			for (int i = 0; i < count; i++) {
				indexes[i] = readIntStream(bais);
			}

			int translatedDataSize = 0;

			byte[] translatedData = new byte[translatedDataSize = indexes[count
					- 1]];

			readFully(bais, translatedData, 0, translatedDataSize);

			bais.close();
			finishLoad();

			// Decoding works only on the copied byte array, so it runs after the stream is closed
			// and finishLoad has been called.
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					labels[i] = decodeString(translatedData, 0, indexes[i],
							encoding);
				} else {
					labels[i] = decodeString(translatedData, indexes[i - 1],
							indexes[i] - indexes[i - 1], encoding);
				}
			}

			// textMode 2 runs every label through stripAccents.
			if (textMode == 2) {
				for (int i = 0; i < count; i++) {
					labels[i] = stripAccents(labels[i]);
				}
			}

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws p with img at a fixed position of 124, 30. The glyph widths are recomputed for p on
	 * every call and stored in the shared glyphWidths field.
	 */
	public static void drawLabel(Animation img, int chars, String p, int animSet,
			int key, int bg, int sty, int time) {

		glyphWidths = img.buildGlyphWidths(p, 40, 0);

		img.setCurrentFrame(0);

		img.renderText(screenGraphics, p, glyphWidths, 124, 30, 0, 999, 20);

	}

	/**
	 * Stops sound, sets the transition, then switches to stage 19.
	 */
	public static void showTitle() {
		Sound.stop();

		setTransition(-1, -1, false);

		flashY = 1;

		setStage(19);
	}

	/**
	 * Clamps difficulty to 0 or 1. blinkStep is reset only on the first call; introShown2 then
	 * stays true, so later calls skip that reset.
	 */
	public static void showMain() {
		Sound.stop();

		if (difficulty < 0 || difficulty >= 2) {
			difficulty = 0;
		}

		if (!introShown2) {
			blinkStep = 0;

			flashY = 1;

			introShown2 = true;
		}

		flashY = 1;

		setStage(20);
	}

	/**
	 * Also clears slot 5, which holds the rating that computeScore writes.
	 */
	private static void resetStats() {
		maxCount = 0;

		streak = 0;

		lives = 0;

		savedTimers[0] = 0;
		savedTimers[1] = 0;
		savedTimers[2] = 0;
		savedTimers[3] = 0;
		savedTimers[4] = 0;
		savedTimers[5] = 0;
	}

	/**
	 * key must be 0 to 5. The short counter wraps to negative after 32767.
	 */
	public static void incrementStat(int key) {
		short tmp = savedTimers[key];
		savedTimers[key] = (short) (tmp + 1);
	}

	/**
	 * The grade is the index of the first threshold in animFrames[stat] that the value meets, or 3
	 * if it meets none. Stat 3 counts as better when lower (<=); the other stats count as better
	 * when higher (>=). For example, stat 3 with thresholds {0, 2, 5} and value 3 gets grade 2,
	 * and value 7 gets grade 3.
	 */
	private static void computeGrade(int stat) {
		if (stat == 3) {
			for (int i = 0; i < 3; i++) {
				if (savedTimers[stat] <= animFrames[stat][i]) {
					grades[stat] = (short) i;
					return;
				}

			}
		} else {
			for (int i = 0; i < 3; i++) {
				if (savedTimers[stat] >= animFrames[stat][i]) {
					grades[stat] = (short) i;
					return;
				}

			}
		}

		grades[stat] = 3;
	}

	/**
	 * Combines the raw counters and the grade bonuses, then turns the total into a rating in
	 * savedTimers[5]. With flag 8, stats 1, 2 and 4 are zeroed and ungraded, and the stat 3
	 * penalty drops from -10 to -3 per count.
	 */
	private static void computeScore() {
		int gradesSum = 0;

		computeGrade(0);

		if (!hasFlag(8)) {
			computeGrade(1);

			computeGrade(2);
		}

		computeGrade(3);

		int penalty = -10;

		if (hasFlag(8)) {
			savedTimers[1] = 0;

			savedTimers[2] = 0;

			savedTimers[4] = 0;

			penalty = -3;
		}

		// Stat 3 counts for at most 5. For example, t0=10, t1=3, t2=2, t3=7 and t4=1 with penalty
		// -10 give 10 + 6 + 4 - 50 + 10 = -20.
		int partialRatingSum = savedTimers[0] + (savedTimers[1] << 1)
				+ (savedTimers[2] << 1)
				+ (savedTimers[3] <= 5 ? savedTimers[3] : 5) * penalty
				+ savedTimers[4] * 10;

		if (hasFlag(8)) {
			// Under flag 8, grades 1 and 2 may still hold earlier values, so only grades 0 and 3
			// are summed.
			gradesSum = frameIndex[grades[0]] + frameIndex[grades[3]];
		} else {
			for (int i = 0; i <= 3; i++) {
				gradesSum += frameIndex[grades[i]];
			}
		}

		gradesSum += partialRatingSum;

		// The first threshold met sets the rating to length - i + 1. With four thresholds, a match
		// at i=0 gives 5 and a match at i=3 gives 2. A total below every threshold gives 1.
		for (int i = 0; i < fillBuffer.length; i++) {
			if (gradesSum >= fillBuffer[i]) {
				savedTimers[5] = (short) (fillBuffer.length - i + 1);
				return;
			}

		}

		savedTimers[5] = 1;
	}

	/**
	 * g chooses the phase: 0 initialises layer 9 and moves to phase 1, 1 updates and reads keys, 2
	 * draws, and 3 frees the layer.
	 */
	private static void drawResultsPage(int g) {
		if (g == 0) {
			clearGameData();

			loadStageImages();

			cursorY = 0;

			cursorX = 0;

			// A cleared stage and a failed one start different transitions.
			if (cleared) {
				setTransition(-1, 4, false);
			} else {
				setTransition(8, 4, false);
			}

			randomRange(0, 20);

			int zoneIdx4 = 9;
			boolean bool = true;
			boolean showSubtitle = false;
			loadLayer(zoneIdx4, bool, showSubtitle);

			int zone = 1;
			setPhase(zone);
		}

		if (g == 1) {
			int zoneIdx = 9;

			updateAnimation(zoneIdx);

			// Cells 8 to 12 are restored only on the tick matching referenceTick, and only while
			// activeIndex is 1.
			if (animTime == referenceTick && activeIndex == 1) {
				for (int i = 8; i <= 12; i++) {
					int zoneIdx2 = 9;
					restoreCell(zoneIdx2, i);
				}
			}

			boolean b = false;
			updateTransition(b);

			// After a cleared stage this key goes to stage 28. Otherwise it goes to stage 4 with
			// menuState 1 and nextState 17.
			if (isKeyHeld(32768)) {
				int k = 36;
				queueKey(k);

				if (cleared) {
					resetMenuState();
					Sound.pause();
					setStage(28);
				} else {
					resetMenuState();

					int midx = 17;
					nextState = midx;

					int resultIdx = 1;
					menuState = resultIdx;

					setStage(4);
				}
			}

			// This second key exists only after a failed stage. It goes to stage 4 with menuState
			// 2 and nextState 6, and stops sound channel 0.
			if (!cleared && isKeyHeld(65536)) {
				int k2 = 34;
				queueKey(k2);

				int resultIdx2 = 2;
				menuState = resultIdx2;

				int midx = 6;
				nextState = midx;

				setStage(4);

				int streamId = 0;
				Sound.stopChannel(streamId);
			}

		}

		if (g == 2) {
			int imgIdx = 0;
			drawImage(backgroundImage2, imgIdx, 0, 0);

			// Caps level at 19 before any drawing uses it.
			if (level > 19) {
				level = 19;
			}

			int zoneIdx = 9;
			drawLayer(zoneIdx);

			int strId = 46;
			String title = getLocalizedString(strId);

			title = title.toUpperCase();

			int zoneIdx2 = 9;
			drawText(title, zoneIdx2, 2);

			int j = 0;

			for (int i = 0; i <= 4; i++) {
				// If the previous stage's flagTable entry has bit 8 set (stage 0 uses entry 7),
				// rows 4, 5 and 7 are hidden. j builds up the difference between neighbouring
				// rows' cell values so that the rows after them are shifted by that amount.
				if ((flagTable[stageIndex == 0 ? 7 : stageIndex - 1] & 8) != 0
						&& (i + 3 == 4 || i + 3 == 5 || i + 3 == 7)) {
					if (i > 0) {
						j = j + getCellValue(9, i + 3 - 1, 3)
								- getCellValue(9, i + 3, 3);
					}
				} else {
					int zoneIdx3 = 9;
					drawCellAnimated(zoneIdx3, i + 3, 0, j);
					if (activeIndex != 1) {
						int zoneIdx4 = 9;
						drawCellAnimated(zoneIdx4, i + 8, 0, j);

						// Numbers and labels appear only once cell 8 of layer 9 reports idle.
						if (isSpecialCellIdle(9, 8)) {
							if (i <= 2) {
								short sTime = savedTimers[i];

								int zoneIdx5 = 9;
								int cellIdx = 34 + i * 4;
								drawCellAnimated(zoneIdx5, cellIdx, 0, j);

								// Each digit tile is the base value from cell 35 plus the digit.
								// For example, 127 draws 1, 2 and 7, and 7 draws 0 and 7.
								if (sTime > 99) {
									int zoneIdx6 = 9;
									int zoneIdx7 = 9;
									drawTile(zoneIdx6, 35 + i * 4,
											getCellValue(zoneIdx7, 35, 6)
													+ sTime / 100, 0, j);

									int zoneIdx8 = 9;
									int zoneIdx9 = 9;
									drawTile(zoneIdx8, 36 + i * 4,
											getCellValue(zoneIdx9, 35, 6)
													+ sTime % 100 / 10, 0, j);

									int zoneIdx10 = 9;
									int zoneIdx11 = 9;
									drawTile(zoneIdx10, 37 + i * 4,
											getCellValue(zoneIdx11, 35, 6)
													+ sTime % 10, 0, j);
								} else {
									int zoneIdx12 = 9;
									int zoneIdx13 = 9;
									drawTile(zoneIdx12, 35 + i * 4,
											getCellValue(zoneIdx13, 35, 6)
													+ sTime / 10, 0, j);

									int zoneIdx14 = 9;
									int zoneIdx15 = 9;
									drawTile(
											zoneIdx14,
											36 + i * 4,
											getCellValue(zoneIdx15, 35, 6)
													+ sTime % 10, 0, j);
								}
							}

							if (3 == i) {
								// Stat 3 is capped at 99 and drawn as two digits on the bases of
								// cells 46 and 47.
								short tmpTime = (short) (savedTimers[i] > 99 ? 99
										: savedTimers[i]);

								int zoneIdx16 = 9;
								int zoneIdx17 = 9;
								drawTile(zoneIdx16, 46,
										getCellValue(zoneIdx17, 46, 6)
												+ tmpTime / 10, 0, j);

								int zoneIdx18 = 9;
								int zoneIdx19 = 9;
								drawTile(zoneIdx18, 47,
										getCellValue(zoneIdx19, 47, 6)
												+ tmpTime % 10, 0, j);
							}

							int zoneIdx20 = 9;
							drawMessage(zoneIdx20, i + 13, 0, j);

							// Row 4 shows a count against maxCount. The other rows show the
							// localized label for their grade.
							if (i == 4) {
								int zoneIdx21 = 9;
								String strNum = "" + savedTimers[4];

								drawTextAt(strNum + " / " + maxCount,
										zoneIdx21, i + 18, 0, j);
							} else {
								int zoneIdx22 = 9;
								int i2 = labelIds[grades[i]];

								String zoneIdx26 = getLocalizedString(i2);

								drawTextAt(zoneIdx26, zoneIdx22, i + 18, 0, j);
							}
						}
					}
				}
			}

			if (activeIndex == 1) {
				return;
			}

			if (isSpecialCellIdle(9, 8)) {
				int zoneIdx23 = 9;
				drawMessage(zoneIdx23, 33, 0, j);

				// All five rating backgrounds are drawn, and the first savedTimers[5] of them are
				// filled; for example, a rating of 3 fills three.
				for (int i = 0; i < 5; i++) {
					int zoneIdx24 = 9;
					drawCellAnimated(zoneIdx24, i + 23, 0, j);

					if (i < savedTimers[5]) {
						int zoneIdx25 = 9;
						drawCellAnimated(zoneIdx25, i + 28, 0, j);
					}
				}
			}
		}

		if (g == 3) {
			int zoneIdx = 9;
			boolean b = false;
			freeLayer(zoneIdx, b);
		}
	}

	/**
	 * Every byte starts as -1, so fields that were never written read back as -1.
	 */
	private static void allocateSaveBuffer() {
		if (byteTableB2 != null) {
			byteTableB2 = null;
		}

		byteTableB2 = new byte[24052];

		for (int i = 0; i < byteTableB2.length; i++) {
			byteTableB2[i] = -1;
		}

	}

	/**
	 * The buffer layout is: camera at 0 and 2, stage id at 4, facing at 6, ride data at 8 to 15,
	 * grab team at 16, two ints at 18 and 22, then shorts up to 34. Statistics 0 to 4 sit at 36 to
	 * 44, lives at 46, the effect flags at 48 and 49, and the entity count at 50. Entity records
	 * follow from byte 52.
	 */
	public static void saveGame() {
		if (byteTableB2 == null || byteTableB2.length != 24052) {
			allocateSaveBuffer();
		}

		writeShort(byteTableB2, 0, (short) camLeft);

		writeShort(byteTableB2, 2, (short) camTop);

		int aux = player.getStageId();
		if (player.hasAltState())
			aux = player.getAltStageId();

		writeShort(byteTableB2, 4, (short) aux);

		writeShort(byteTableB2, 6, (short) (player.facingFlag ? 1 : 0));

		if (player.hasRide()) {
			writeShort(byteTableB2, 8, (short) player.rideTarget.team);

			writeInt(byteTableB2, 10, (short) player.rideTarget.params[2]);

			writeShort(byteTableB2, 14, (short) player.rideTarget.aiPoint.value);
		} else if (player.isRidingNow()) {
			writeShort(byteTableB2, 8, (short) player.rideTarget.team);
		} else {
			writeShort(byteTableB2, 8, (short) 0);

			writeInt(byteTableB2, 10, 0);

			writeShort(byteTableB2, 14, (short) 0);
		}

		if (effectListC == null) {
			writeShort(byteTableB2, 34, (short) 0);
		} else {
			writeShort(byteTableB2, 34, (short) effectListC.team);
		}

		if (player.hasGrab()) {
			writeShort(byteTableB2, 16, (short) player.getDirGroup.team);
		} else {
			writeShort(byteTableB2, 16, (short) 0);
		}

		writeInt(byteTableB2, 18, Unit.timeLeft);

		writeInt(byteTableB2, 22, Unit.cameraY);

		writeShort(byteTableB2, 26, (short) Unit.alertLevel);

		writeShort(byteTableB2, 28, (short) player.params[14]);

		writeShort(byteTableB2, 30, (short) player.params[15]);

		writeShort(byteTableB2, 32, (short) player.params[3]);

		writeShort(byteTableB2, 36, savedTimers[0]);

		writeShort(byteTableB2, 38, savedTimers[1]);

		writeShort(byteTableB2, 40, savedTimers[2]);

		writeShort(byteTableB2, 42, savedTimers[3]);

		writeShort(byteTableB2, 44, savedTimers[4]);

		writeShort(byteTableB2, 46, (short) lives);

		writeShort(byteTableB2, 48, animating2 ? (byte) 1 : 0);

		writeShort(byteTableB2, 49, (short) (byte) bonusLevel);

		writeShort(byteTableB2, 50, (short) entityTotal);

		// one 16-byte record per entity, starting at offset 52
		for (int i = 0; i < entityTotal; i++) {
			// A 24052-byte buffer holds (24052 - 52) / 16 = 1500 records.
			int offset = 52 + (i << 4);

			writeShort(byteTableB2, offset, (short) entities2[i].team);

			// Entities with team -1 or with bit 32768 set get only their team written; the rest of
			// their record keeps its earlier bytes.
			if (entities2[i] != null && entities2[i].team != -1
					&& (entities2[i].flags & 32768) == 0) {
				// Positions are stored in whole pixels, so the 1/256 fraction is dropped.
				int posX = entities2[i].posX >> 8;

				int posY = entities2[i].posY >> 8;

				writeShort(byteTableB2, offset + 2, (short) posX);

				writeShort(byteTableB2, offset + 4, (short) posY);

				writeShort(byteTableB2, offset + 6,
						(short) entities2[i].getFrameIndex());

				writeShort(byteTableB2, offset + 8, (short) entities2[i].state);

				writeInt(byteTableB2, offset + 10, entities2[i].flags);

				writeShort(byteTableB2, offset + 14,
						(short) entities2[i].targetIndex);
			}

		}

	}

	/**
	 * A save is loadable only if the buffer has its full size and the stored entity count at
	 * offset 50 is positive.
	 */
	private static boolean canLoad() {
		if (byteTableB2 == null || byteTableB2.length != 24052) {
			return false;
		}

		short saved_entityTotal;

		if ((saved_entityTotal = readShort(byteTableB2, 50)) <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the frame's pixels, clears the key colour, and blends the bottom unused percent of
	 * rows with a background pattern, then draws the result with drawRGB. Sprite flag bit 1
	 * mirrors horizontally and bit 2 vertically, which flips the offsets and moves the anchors by
	 * the frame size.
	 */
	public static void drawSprite(Graphics g, Unit c, int[] background,
			int angle, int alpha, int repeat, int cut, int unused) {
		if (c == null || c.sprite == null)
			return;

		int frame = c.sprite.getSpriteData().frameIndexOf(c.getFrameIndex(),
				c.getLastFrame());

		int width = c.sprite.getSpriteData().widthOf(frame);

		int height = c.sprite.getSpriteData().heightOf(frame);

		int offX = c.sprite.getSpriteData().offsetXOf(c.getFrameIndex(),
				c.getLastFrame());

		int offY = c.sprite.getSpriteData().offsetYOf(c.getFrameIndex(),
				c.getLastFrame());

		if ((c.sprite.flags & 1) != 0) {
			offX = -offX;
		}

		if ((c.sprite.flags & 2) != 0) {
			offY = -offY;
		}

		int anchX = c.sprite.getSpriteData().anchorXOf(frame);

		int anchY = c.sprite.getSpriteData().anchorYOf(frame);

		if ((c.sprite.flags & 1) != 0) {
			anchX = -anchX - width;
		}

		if ((c.sprite.flags & 2) != 0) {
			anchY = -anchY - height;
		}

		Graphics gr = screenGraphics;

		int old_clipX = gr.getClipX();

		gr = screenGraphics;

		int old_clipY = gr.getClipY();

		gr = screenGraphics;

		int old_clipWidth = gr.getClipWidth();

		gr = screenGraphics;

		int old_clipHeight = gr.getClipHeight();

		// While the pixels are built the clip is widened to the full screen, and the caller's clip
		// is restored afterwards.
		setScreenClip(0, 0, 176, 220);

		indexTableA = c.sprite.getSpriteData().buildPixels(frame,
				c.sprite.getSpriteData().paletteSize(), c.sprite.flags);

		setScreenClip(old_clipX, old_clipY, old_clipWidth, old_clipHeight);

		if (indexTableA == null) {
			return;
		}

		int macro = 0;

		int anguloo = alpha * repeat;

		int aux = repeat * cut;

		// clear the transparent key colour everywhere
		if (unused < 100) {
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					if ((indexTableA[macro] & 16777215) == 8323199) {
						indexTableA[macro] = 0;
					}

					macro++;
				}
			}
		}

		// blend the bottom rows with the background pattern, from the last pixel up
		int bucle = (width * height) - 1;

		// The background index starts at row alpha of a pattern repeat pixels wide and cut rows
		// tall. It wraps back to 0 at repeat * cut, and at the end of each row it skips ahead by
		// repeat - width.
		for (int i = 0; i < height * unused / 100; i++) {
			for (int j = 0; j < width; j++) {
				if ((indexTableA[bucle] & 16777215) == 8323199) {
					indexTableA[bucle] = 0;
				}

				if (((indexTableA[bucle] & -16777216) != 0)) {
					// The pixel's red byte, moved into the alpha position, becomes its new alpha.
					int factor = (indexTableA[bucle] & 16711680) << 8;

					// Rows alpha to alpha+9 and highlightRow to highlightRow+4 use half the
					// complement of that value instead.
					if (i >= alpha && i < alpha + 10) {
						factor = ((255 << 24) - ((indexTableA[bucle] & 16711680) << 8)) >> 1;
					}

					if (i >= highlightRow && i < highlightRow + 5) {
						factor = ((255 << 24) - ((indexTableA[bucle] & 16711680) << 8)) >> 1;
					}

					// Halving each channel with the mask averages sprite and background without
					// one channel carrying into the next; for example, channels 200 and 100 give
					// 150.
					indexTableA[bucle] = ((indexTableA[bucle] >> 1) & 8355711)
							+ ((background[anguloo] >> 1) & 8355711) | factor;
				}

				bucle--;
				anguloo++;

				if (anguloo >= aux) {
					anguloo = 0;
				}

			}

			anguloo += repeat - width;

			if (anguloo + width >= aux) {
				anguloo = 0;
			}

		}

		// usePlayerOrigin places the sprite at the player's screen position. Otherwise the world
		// position in pixels minus the camera is used.
		if (player.usePlayerOrigin) {
			g.drawRGB(indexTableA, 0, width, player.screenX + offX + anchX,
					player.screenY + offY + anchY, width, height, true);
		} else {
			g.drawRGB(indexTableA, 0, width, (c.posX >> 8) + offX + anchX
					- camLeft, (c.posY >> 8) + offY + anchY - camTop, width,
					height, true);
		}
	}

}
