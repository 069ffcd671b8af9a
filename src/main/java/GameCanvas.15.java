/*
 * Provides static helpers for a MIDP game canvas: fixed-point geometry (quadratic Bezier points
 * and clipping a line to a rectangle), a chunked resource archive reader with an LZMA decoder, a
 * UTF-8 string table, and thin wrappers around the shared Graphics. Reading starts with
 * openArchive, which reads the header and the first block's offset table. getChunk or loadObject
 * then call seekChunk, which picks the block and positions the stream by skipping or reopening.
 * decompressChunk then copies the bytes or runs the range decoder through decodeBit and its tree
 * helpers. All of this shares static state (input, bytesRead, currentBlock, blockOffsets and the
 * decoder fields), so openArchive must come first and calls must not overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and helper is static, so the class acts as one shared context; the instance field
 * holds the canvas itself.
 */
public final class GameCanvas extends Canvas implements GameConstants, Runnable, Margins
{
	static boolean active;
	static Unit currentScene;
	public static Unit mainUnit;
	static Unit spareUnit;
	public static int state;
	private static int[] primaryTable;
	private static int[] secondaryTable;
	private static int[] auxTable;
	private static int[] extraTable;
	private static int[] spareTable;
	private static boolean primaryFlag;
	private static boolean secondaryFlag;
	private static byte[] byteData;
	private static byte[] byteTable;
	private static String[] texts;
	public static int primaryCount;
	public static int secondaryCount;
	public static final int[] constTable;
	public static Unit[] units;
	private static boolean auxFlag;
	private static boolean extraFlag;
	public static boolean enabled;
	private static byte[] byteBuffer;
	private static short[][] shortTables;
	private static short[] shortTable;
	public static Graphics graphics = null;
	private static int width = 176;				//画面宽度
	private static int height = 220;				//画面高度
	private static Display display;				//主Display
	private static MIDlet midlet;					//主MIDlet
	private static long startTime;
	static GameCanvas instance;					//GameCanvas本身也带了一个实例化
	private static Hashtable cache;
	/**
	 * Fixed-point value of 1.0 for the time parameter of getConbers.
	 */
	static final int tableSize;
	private static Random random;
	/**
	 * pointX and pointY are the output of getConbers, overwritten by every call.
	 */
	static int pointX;
	static int pointY;
	/**
	 * Output of clipLineToRect as two [x, y] pairs; it must already be allocated as at least 2x2
	 * before that method runs.
	 */
	static int[][] intersections;
	private static String archiveName;
	private static InputStream input;
	/**
	 * Stream source: 1 opens a classpath resource, 3 reads from archiveBytes starting at
	 * archiveOffset.
	 */
	private static int sourceType;
	private static byte[] archiveBytes;
	private static int archiveOffset;
	/**
	 * Number of bytes consumed from the current stream; seekChunk compares it with the absolute
	 * chunk offsets to decide whether to skip forward or reopen.
	 */
	private static int bytesRead;
	/**
	 * Total chunk count across all blocks; it bounds the last block's range in readBlockOffsets.
	 */
	private static short tileSize;
	private static int[] blockOffsets;
	private static short blockTotal;
	private static short[] blockStarts;
	private static int currentBlock;
	static int lengthByte;
	/**
	 * Set by setLengthByte when the current chunk's leading byte marks it as LZMA-compressed.
	 */
	private static boolean longLength;
	private static byte[] skipBuffer;
	private static byte[][] bitmapRows;
	/**
	 * lzmaInput through probs hold the range decoder state shared by decodeBit, decodeBitTree,
	 * decodeLength and reverseBits during one decompressChunk call.
	 */
	private static byte[] lzmaInput;
	private static int lzmaLength;
	private static long rangeValue;
	private static long codeValue;
	private static byte[] outputBuffer;
	private static int inputPos;
	private static short[] probs;
	/**
	 * Byte count that readObject leaves behind; loadObject adds it to bytesRead for uncompressed
	 * objects.
	 */
	private static int offset;

	// 二次贝塞尔曲线的加权和 (16位定点)
	private static final int bezierTerm(int p0, int p1, int p2, int w1, int w0, int w2) {
		// The three weights (S-t)^2, 2t(S-t) and t^2 sum to S^2 with S = tableSize, so the divide
		// by 65536 gives a weighted average only when S^2 equals 65536; at time 0 the result is p0
		// scaled by S^2/65536.
		return (p0 * w0 + p1 * 2 * w1 + p2 * w2) / (1 << 16);
	}

	static void getConbers(int x0, int y0, int x1, int y1, int tx, int ty, int time) {
		int t2 = time * time;
		// t3 is the complementary time S - t, so time = tableSize lands on the target point (tx,
		// ty).
		int t3 = tableSize - time;
		int t2Pow = t3 * t3;
		int tt3 = t3 * time;
		pointX = bezierTerm(x0, x1, tx, tt3, t2Pow, t2);
		pointY = bezierTerm(y0, y1, ty, tt3, t2Pow, t2);
	}

	/**
	 * Multiplies two 8.8 fixed-point values with rounding: adding 128 before the shift by 8 rounds
	 * half up, e.g. 128 * 20 = 2560, +128 = 2688, >>8 = 10.
	 */
	private static int fixedMul(int param, int param2) {
		return (int) (((long) param * param2 + 128) >> (1 << 3));
	}

	/**
	 * Divides in 8.8 fixed point with rounding: the dividend is shifted by 9, then 1 is added and
	 * the result halved, e.g. fixedDiv(1, 2) = (512/2 + 1) >> 1 = 128, which is 0.5.
	 */
	private static int fixedDiv(int param, int param2) {
		return ((int) (((((long) param) << 8) << 1) / param2 + 1)) >> 1;
	}

	/**
	 * Clips the infinite line through the two points, not the segment, to the rectangle; returns 0
	 * when it misses, 2 when both clipped ends coincide, 4 otherwise, with the ends stored in
	 * intersections. Example: (0,0)-(10,5) in a 20x20 rect gives slope 128, intercept 0, ends
	 * (0,0) and (20,10), returns 4.
	 */
	static int clipLineToRect(int x0, int y0, int x1, int y1, int minX, int minY, int w,
			int h) {
		int maxX = minX + w;
		int maxY = minY + h;
		int nx0 = x0;
		int nx1 = x1;
		int ny0 = y0;
		int ny1 = y1;
		// A vertical line has no slope, so it spans the full rectangle height at x1 when x1 lies
		// inside.
		if (x0 - x1 == 0) {
			if (x1 < minX || x1 > maxX)
				return 0;
			nx0 = x1;
			ny0 = minY;
			nx1 = x1;
			ny1 = maxY;
		} else {
			int k = fixedDiv(y0 - y1, x0 - x1);
			// Slopes that round to 0 in 8.8 (gentler than about 1/512) are treated as horizontal
			// at y1.
			if (k == 0) {
				if (y1 < minY || y1 > maxY)
					return 0;
				nx0 = minX;
				ny0 = y1;
				nx1 = maxX;
				ny1 = y1;
			} else {
				// Intercept in pixels: b = y1 - k*x1, with fixedMul dropping the 8.8 scale of k.
				int b = -fixedMul(k, x1) + y1;
				nx0 = minX;
				ny0 = fixedMul(k, minX) + b;
				// When the line leaves through the top or bottom before reaching the left edge,
				// the entry point is moved to that edge by solving x = (y - b) / k.
				if (ny0 < minY || ny0 > maxY) {
					ny0 = ny0 < minY ? minY : maxY;
					nx0 = fixedDiv(b - ny0, -k);
					if (nx0 < minX || nx0 > maxX)
						return 0;
				}
				nx1 = maxX;
				ny1 = fixedMul(k, nx1) + b;
				if (ny1 < minY || ny1 > maxY) {
					ny1 = ny1 < minY ? minY : maxY;
					nx1 = fixedDiv(b - ny1, -k);
					if (nx1 < minX || nx1 > maxX)
						return 0;
				}
			}
		}
		intersections[0][0] = nx0;
		intersections[0][1] = ny0;
		intersections[1][0] = nx1;
		intersections[1][1] = ny1;
		if (nx0 == nx1 && ny0 == ny1)
			return 2;
		return 4;
	}

	static final int absoluteValue(int a) {
		return Math.abs(a);
	}

	static final int maxOf(int a, int b) {
		return Math.max(a, b);
	}

	static final int minOf(int a, int b) {
		return Math.min(a, b);
	}

	// 读取数据块，压缩的块按LZMA解码
	private static byte[] decompressChunk(int index) {
		// seekChunk positions the stream after the chunk's header byte and returns the remaining
		// payload size; it also sets longLength.
		int size = seekChunk(index);
		byte dataBuffer[] = null;
		if (longLength) {
			try {
				// One spare byte is allocated and set to 0xFF so the range decoder has padding to
				// read past the payload end.
				byte[] dataBuffer2 = new byte[size + 1];
				readFully(input, dataBuffer2, 0, size);
				int outSize = 0;
				for (int i = 0; i < 4; i++) {
					// Output size comes from the low four bytes of the LZMA header's size field at
					// offsets 5 to 8, little-endian; the payload proper starts at offset 13.
					outSize += (dataBuffer2[i + 5] & 255) << (i << 3);
				}
				int props = dataBuffer2[0] & 255;
				// The LZMA properties byte packs pb*45 + lp*9 + lc, e.g. 93 gives pb 2, lp 0, lc
				// 3.
				final int pb = props / 45;
				int rest = props % 45;
				final int lp = rest / 9;
				final int lc = rest % 9;
				// 768 << lc + lp means 768 << (lc + lp): one 768-entry literal table per context,
				// after 1846 fixed probabilities.
				int probCount = 1846 + (768 << lc + lp);
				outputBuffer = new byte[outSize];
				probs = new short[probCount];

				int probBytes = probCount << 1;
				int required = 1846 + (768 << lc + lp);
				short[] probTable = probs;
				int state = 0;
				int matchFlag = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				final int posMask = (1 << pb) - 1;
				final int literalPosMask = (1 << lp) - 1;

				if (probBytes >= required << 1) {
					for (int i = 0; i < required; i++) {
						// 1024 is half of the 11-bit probability scale, so every bit starts as
						// equally likely.
						probTable[i] = (short) 1024;
					}
					lzmaInput = dataBuffer2;
					lzmaLength = dataBuffer2.length;
					inputPos = 13;
					codeValue = 0L;
					rangeValue = 4294967295L;
					dataBuffer2[lzmaLength - 1] = (byte) -1;

					// The range decoder consumes its first five payload bytes to fill codeValue.
					for (int i = 0; i < 5; i++) {
						codeValue = codeValue << (1 << 3)
								| (long) (lzmaInput[inputPos++] & 255);
					}

					while (outPos < outSize) {
						int posState = outPos & posMask;
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							// Literal context mixes the low output position bits (lp) with the top
							// lc bits of the previous byte.
							int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// Right after a match the literal is decoded against the byte at
							// distance rep0 until a bit differs, then falls back to the plain bit
							// tree.
							if (matchFlag != 0) {
								byte matchByte = outputBuffer[outPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										while (symbol < 256) {
											symbol = symbol << 1 | decodeBit(literalBase + symbol);
										}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 255;
								matchFlag = 0;
							} else {
								int symbol = 1;
								do {
									symbol = (symbol << 1) | decodeBit(literalBase + symbol);
								} while (symbol < 256);
								prevByte = symbol & 255;
							}
							outputBuffer[outPos++] = (byte) prevByte;
							continue;
						}
						// From here a match or repeated match follows, so the next literal will
						// use the matched-literal path.
						matchFlag = 1;
						int length;
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// Short repeat: copies exactly one byte from distance rep0
									// without decoding a length.
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[outPos - rep0] & 255;
									outputBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								// Picks rep1, rep2 or rep3 and rotates the distance history so the
								// chosen one becomes rep0.
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										distance = rep2;
									} else {
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							length = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							length = decodeLength(818, posState);
							// The distance slot uses a length context capped at 3, so lengths of 3
							// or more share one tree.
							int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
							if (posSlot >= 4) {
								int numDirectBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << numDirectBits;
								// Slots below 14 decode all extra bits with probabilities; larger
								// slots take direct bits from the range coder, then 4 aligned
								// bits.
								if (posSlot < 14) {
									rep0 = base + reverseBits(base + 688 - posSlot - 1, numDirectBits);
								} else {
									int count = numDirectBits - 4;
									long j = rangeValue;
									long j2 = codeValue;
									int direct = 0;
									while (count > 0) {
										j >>= 1;
										direct <<= 1;
										if (j2 >= j) {
											j2 -= j;
											direct |= 1;
										}
										if (j < 16777216L) {
											j <<= 8;
											j2 = j2 << 8
													| (long) (lzmaInput[inputPos++] & 255);
										}
										count--;
									}
									rangeValue = j;
									codeValue = j2;
									rep0 = base + (direct << 4) + reverseBits(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Stored distances are one less than the real copy distance, so rep0
							// is incremented once here.
							rep0++;
						}
						// Decoded lengths are offsets from the minimum match length of 2.
						length += 2;

						do {
							prevByte = outputBuffer[outPos - rep0] & 255;
							outputBuffer[outPos++] = (byte) prevByte;
						} while (--length > 0 && outPos < outSize);
					}
				}
				// Decoder buffers are dropped and gc requested because a whole chunk may be held
				// in memory at once.
				probs = null;
				lzmaInput = null;
				Runtime.getRuntime().gc();
				// Any exception in the compressed path skips this and returns null.
				bytesRead += size;
				dataBuffer = outputBuffer;
				outputBuffer = null;
			} catch (Exception e) {
			}
		} else {
			byte dataBuffer3[] = new byte[size];
			readFully(dataBuffer3, 0, dataBuffer3.length);
			dataBuffer = dataBuffer3;
		}
		return dataBuffer;
	}

	private static void readBlockOffsets() {
		int iLen;

		if (currentBlock == blockTotal - 1) {
			// The offset table has one entry per chunk in this block plus a closing entry, so each
			// chunk's size is the difference of neighbouring entries.
			iLen = tileSize - blockStarts[currentBlock];
		} else {
			iLen = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		}

		blockOffsets = new int[iLen + 1];
		for (int i = 0; i < iLen + 1; i++) {
			// Each offset is a little-endian 32-bit value.
			blockOffsets[i] = (readByte() & 0xFF)
					| (((readByte() & 0xFF) << 8)
							| (((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24)));
		}
	}

	static final void openArchive(String name) {
		sourceType = 1;

		String arcName = name;

		// The header is reread only when the name differs or either name is null; seekChunk clears
		// archiveName to force a reopen.
		if (archiveName == null || arcName == null
				|| arcName.compareTo(archiveName) != 0) {
			closeArchive();
			archiveName = arcName;
			archiveBytes = null;
			archiveOffset = 0;
			input = openStream(archiveName);

			// Header layout: chunk count, block count, then each block's first chunk index, all as
			// little-endian shorts.
			tileSize = (short) readShort();

			blockTotal = (short) readShort();
			blockStarts = new short[blockTotal];
			for (int i = 0; i < blockTotal; i++) {
				blockStarts[i] = (short) readShort();
			}

			currentBlock = 0;
			readBlockOffsets();
		}
	}

	private static InputStream openStream(String urlString) {
		InputStream is = null;
		if (sourceType == 3) {
			is = new ByteArrayInputStream(archiveBytes, archiveOffset,
					archiveBytes.length - archiveOffset);
		} else if (sourceType == 2) {
		} else if (sourceType == 1) {
			is = "".getClass().getResourceAsStream(urlString);
		}
		return is;
	}

	static final void closeArchive() {
		closeInput();
		// In-memory sources release their byte array on close.
		if (sourceType == 3) {
			archiveBytes = null;
		}
		Runtime.getRuntime().gc();
	}

	private static final void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
			input = null;
		}
		// bytesRead restarts at 0 because the next stream is read from its start.
		bytesRead = 0;
	}

	private static int seekChunk(int index) {
		int tempBlock;
		// Scans down for the last block whose first chunk index is at most index, e.g. starts
		// {0,40,90} and index 50 give block 1.
		for (tempBlock = blockTotal - 1; tempBlock >= 0
				&& blockStarts[tempBlock] > index; tempBlock--) {
		}
		if (currentBlock != tempBlock) {
			currentBlock = tempBlock;
			closeArchive();
			// Block 0 lives in the main file, so openArchive rereads the header and offset table;
			// later blocks live in name + "." + block number.
			if (currentBlock == 0) {
				String arcName = archiveName;
				archiveName = null;
				openArchive(arcName);
			} else {
				input = openStream(new StringBuffer().append(archiveName).append(
						".").append(currentBlock).toString());
				readBlockOffsets();
			}
		} else if (input == null) {
			if (currentBlock == 0) {
				String arcName = archiveName;
				archiveName = null;
				openArchive(arcName);
			} else {
				input = openStream(new StringBuffer().append(archiveName).append(
						".").append(currentBlock).toString());
			}
		}
		// Offsets are absolute positions within the block's file, so the stream is reopened and
		// skipped from 0 when it has already passed the chunk.
		index -= blockStarts[currentBlock];
		int offset = blockOffsets[index];
		int chunkSize = blockOffsets[index + 1] - blockOffsets[index];
		index = offset;
		if (bytesRead != index) {
			if (bytesRead > index) {
				closeInput();
				if (currentBlock == 0) {
					input = openStream(archiveName);
				} else {
					input = openStream(new StringBuffer().append(archiveName).append(
							".").append(currentBlock).toString());
				}
			} else {
				index -= bytesRead;
			}
			skip(index);
		}
		longLength = false;
		// An empty chunk reads no header byte and reports size 0 with longLength false.
		if (chunkSize > 0) {
			setLengthByte(readByte() & 0xFF);
			chunkSize--;
		}
		return chunkSize;
	}

	private static void setLengthByte(int value) {
		lengthByte = value;
		// Values of 127 and above flag a compressed chunk and keep only the excess in lengthByte.
		if (lengthByte >= 127) {
			lengthByte -= 127;
			longLength = true;
		}
	}

	static final byte[] getChunk(int index) {
		return decompressChunk(index);
	}

	private static void skip(int length) {
		if (length == 0)
			return;
		if (sourceType == 3) {
			// The in-memory path counts the skip up front, while the other path counts it through
			// readFully.
			bytesRead += length;
			try {
				while (length > 0) {
					length -= input.skip(length);
				}
			} catch (Exception e) {
			}
		} else {
			if (skipBuffer == null)
				skipBuffer = new byte[256];
			// Non-seekable streams are drained through a 256-byte scratch buffer, e.g. 600 bytes
			// become two full reads and one of 88.
			while (length > 256) {
				readFully(skipBuffer, 0, 256);
				length -= 256;
			}
			if (length > 0) {
				readFully(skipBuffer, 0, length);
			}
		}
	}

	private static int readByte() {
		int b = 0;
		try {
			b = input.read();
		} catch (Exception e) {
		}
		// bytesRead advances even when read fails, returning 0, or hits end of stream.
		bytesRead++;
		return b;
	}

	private static int readShort() {
		// Two bytes, low byte first.
		return (readByte() & 255) | ((readByte() & 255) << 8);
	}

	private static int readFully(byte[] buf, int bufPos, int len) {
		int pos = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int read = input.read(buf, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {
		}
		// bytesRead advances by the requested length, not by what the stream returned.
		bytesRead += len;
		return len;
	}

	private static Object loadObject(int oPos) {
		Object retValue;
		// Positions the stream and sets longLength; a compressed object is then decoded into
		// memory by decompressChunk, which seeks again on its own.
		seekChunk(oPos);
		offset = 0;
		if (longLength) {
			int chunkLen = oPos;
			byte[] versionBuffer = decompressChunk(chunkLen);
			InputStream stream = new ByteArrayInputStream(versionBuffer);
			retValue = readObject(stream);
		} else {
			retValue = readObject(input);
			bytesRead += offset;
		}
		return retValue;
	}

	static void loadStringTable(String name) {
		if (bitmapRows == null) {
			InputStream temp = input;
			input = openStream(name);
			int index;
			// String table resource: a count byte, then for each entry a length byte and that many
			// UTF-8 bytes, so both are limited to 255.
			bitmapRows = new byte[index = readByte()][];
			for (int i = 0; i < index; i++) {
				int len = readByte();
				bitmapRows[i] = new byte[len];
				readFully(bitmapRows[i], 0, len);
			}
			try {
				input.close();
			} catch (Exception e) {
			}
			// The archive stream is swapped out and restored so this read does not replace it; the
			// table is loaded only once.
			input = temp;
		}
	}

	static String getString(int i) {
		// Indexes past the table yield an empty string, as do bytes that fail UTF-8 decoding.
		if (i >= bitmapRows.length)
			return "";
		String str = null;

		try {
			str = new String(bitmapRows[i], "UTF-8");
		} catch (Exception e) {
			str = "";
		}
		return str;
	}

	private static int decodeBit(int index) {
		// Range decoder bit with 11-bit probabilities: the bound splits the range in proportion to
		// probs[index], e.g. 1024 gives about half.
		long decodeBound = (rangeValue >> 11) * probs[index];
		int decodeBitM = 0;
		if (codeValue < decodeBound) {
			rangeValue = decodeBound;
			// A 0 bit moves the probability 1/32 of the way toward 2048, e.g. 1024 becomes 1056; a
			// 1 bit moves it 1/32 toward 0.
			probs[index] = (short) (probs[index] + ((1 << 11) - probs[index] >> 5));
			// The range is kept at or above 2^24 by shifting in one more input byte.
			if (rangeValue < 1 << 24) {
				codeValue = codeValue << 8 | lzmaInput[inputPos++] & 255;
				decodeBound = rangeValue << 8;
				rangeValue = decodeBound;
			}
		} else {
			decodeBitM = 1;
			rangeValue -= decodeBound;
			codeValue -= decodeBound;
			probs[index] = (short) (probs[index] - (probs[index] >> 5));
			if (rangeValue < 16777216L) {
				codeValue = codeValue << 8 | (long) (lzmaInput[inputPos++] & 255);
				rangeValue = rangeValue << 8;
			}
		}
		return decodeBitM;
	}

	/**
	 * Most significant bit first: m starts at 1 and gains one bit per step, so subtracting
	 * 2^numBits leaves a value from 0 to 2^numBits - 1.
	 */
	private static int decodeBitTree(int index, int numBits) {
		int m = 1;
		for (int i = numBits; i > 0; i--) {
			m = (m << 1) + decodeBit(index + m);
		}
		return m - (1 << numBits);
	}

	/**
	 * Two choice bits select lengths 0-7 or 8-15 from a 3-bit tree per posState, or 16-271 from
	 * one shared 8-bit tree.
	 */
	private static int decodeLength(int index, int posState) {
		int decodeBit = decodeBit(index);
		int decodeBitTree;
		if (decodeBit != 0) {
			decodeBit = decodeBit(index + 1);
			if (decodeBit == 0) {
				decodeBitTree = decodeBitTree(index + 130 + (posState << 3), 3) + 8;
			} else {
				decodeBitTree = 16 + decodeBitTree(index + 2 + 256, 8);
			}
		} else {
			decodeBitTree = decodeBitTree(index + 2 + (posState << 3), 3);
		}
		return decodeBitTree;
	}

	/**
	 * Least significant bit first: the tree walks like decodeBitTree but each bit is placed at
	 * position mBits of the result.
	 */
	private static int reverseBits(int index, int len) {
		int i = 1;
		int bitValue = 0;
		int decodeBit;
		for (int mBits = 0; mBits < len; mBits++) {
			decodeBit = decodeBit(index + i);
			i = (i << 1) + decodeBit;
			bitValue |= decodeBit << mBits;
		}
		return bitValue;
	}

	static final int getScreenWidth() {
		return width;
	}

	static final int getScreenHeight() {
		return height;
	}

	static final int getDisplayWidth() {
		return Animation.width;
	}

	static final int getDisplayHeight() {
		return Animation.height;
	}

	static final void collectGarbage() {
		Runtime.getRuntime().gc();
	}

	static final void setColor(int i) {
		graphics.setColor(i);
	}

	static final void setHighlightColor(int i, int i2, int i3) {
		graphics.setColor(-13312);
	}

	private static void setRgbColor(Graphics g, int i, int i2, int i3) {
		// Packs 8-bit components into 0xRRGGBB, e.g. (255, 128, 0) becomes 0xFF8000.
		g.setColor((i << 16) | (i2 << 8) | i3);
	}

	static final void setClipRect(int a, int b, int c, int d) {
		setGraphicsClip(graphics, a, b, c, d);
	}

	static final int getClipLeft(Graphics g) {
		return g.getClipX();
	}

	static final int getClipTop(Graphics g) {
		return g.getClipY();
	}

	static final int getClipWidthOf(Graphics g) {
		return g.getClipWidth();
	}

	static final int getClipHeightOf(Graphics g) {
		return g.getClipHeight();
	}

	static final void intersectClip(Graphics g, int a, int b, int c, int d) {
		g.clipRect(a, b, c, d);
	}

	static final void setGraphicsClip(Graphics g, int a, int b, int c, int d) {
		g.setClip(a, b, c, d);
	}

	static final boolean isGraphicsAvailable(Graphics g) {
		return g != null;
	}

	static final void drawLine(int a, int b, int c, int d) {
		drawLine(graphics, a, b, c, d);
	}

	static final void drawLine(Graphics g, int a, int b, int c, int d) {
		g.drawLine(a, b, c, d);
	}

	static final void fillRect(int x1, int y1, int x2, int y2) {
		fillRect(graphics, x1, y1, x2, y2);
	}

	static final void fillRect(Graphics g, int x1, int y1, int x2, int y2) {
		g.fillRect(x1, y1, x2, y2);
	}

	static final void drawRect(int x1, int y1, int x2, int y2) {
		drawRect(graphics, x1, y1, x2, y2);
	}

	static final void drawRect(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawRect(x1, y1, x2, y2);
	}

	static final void fillArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.drawArc(x, y, w, h, startAngle, arcAngle);
	}

	// 文字不支持VCENTER，改用BASELINE
	private static void drawAnchoredString(String s, int x, int y, int anchor) {
		// Anchor bit 2 is Graphics.VCENTER; it is cleared and replaced with BASELINE (64).
		if ((anchor & 2) != 0) {
			anchor &= -3;
			anchor |= 64;
		}
		try {
			// Exceptions from drawString, such as one for an invalid anchor, are ignored so
			// drawing continues.
			graphics.drawString(s, x, y, anchor);
		} catch (Exception e) {
		}
	}

}
