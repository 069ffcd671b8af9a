/*
 * Draws pixel buffers onto a Graphics with optional transforms, scaling, clipping and opacity, and
 * also draws colour gradients and anti-aliased lines with sub-pixel accuracy. drawScaledImage
 * fills a buffer from an Image and hands it to transformPixels, which calls
 * transformPixelsAndDraw. The animX bit mask picks which stage runs, and entry 13 of cameraState
 * supplies the scale, opacity and alpha settings. Scaled output is built in blocks of rows in the
 * shared buffer from Animation.resizeBuffer, and each block is drawn before the buffer is reused.
 * The srcWidth, srcHeight, dstWidth and dstHeight statics record the last call's sizes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins {
   static boolean active;
   static Unit activeTileSet;
   public static Unit activeSprite;
   public static int score;
   public static int mode;
   static boolean allowRetry;
   static boolean extraFlag;
   private static int animX;
   private static int[][] cameraState;
   static boolean mirrored;
   static int srcWidth;
   static int srcHeight;
   static int dstWidth;
   static int dstHeight;
   private static int boundLeft;
   private static int boundTop;
   private static int boundRight;
   private static int boundBottom;

   private static void setBounds(int left, int top, int right, int bottom) {
      boundLeft = left;
      boundTop = top;
      boundRight = right;
      boundBottom = bottom;
   }

   /**
    * A value other than 100 in slot 1 is a scale for both axes; 100 hands over to the per-axis
    * value in slot 3, or slot 4 for getScaleY.
    */
   static final int getScaleX() {
      int scale;
      return (scale = cameraState[13][1]) != 100 ? scale : cameraState[13][3];
   }

   static final int getScaleY() {
      int scale;
      return (scale = cameraState[13][1]) != 100 ? scale : cameraState[13][4];
   }

   /**
    * Passes the same value for slots 1, 3 and 4 of entry 13, the same indices getScaleX and
    * getScaleY read, so the common and per-axis scales agree.
    */
   static final void setMode(int value) {
      setLevelValue(13, 1, value);
      setLevelValue(13, 3, value);
      setLevelValue(13, 4, value);
   }

   // 1 forces the flag off, 2 forces it on, anything else keeps the given value
   private static final boolean resolveFlag(boolean fallback, int setting) {
      if (setting == 1) {
         return false;
      } else {
         return setting == 2 || fallback;
      }
   }

   /**
    * The buffer from Animation.createBuffer is filled with the image's width by height pixels and
    * then goes through the normal transform-and-draw path, so the result is null whenever that
    * path draws.
    */
   static final int[] drawScaledImage(Graphics g, Image image, int x, int y, int width, int height, int transform, boolean colorKey, boolean alpha) {
      int[] pixels = Animation.createBuffer((int[]) null);
      fillFromImage(image, pixels, 0, width, 0, 0, width, height);
      return transformPixels(g, pixels, x, y, width, height, transform, colorKey, alpha);
   }

   static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean colorKey, boolean alpha) {
      return transformPixelsAndDraw(g, pixels, x, y, width, height, transform, colorKey, alpha, true);
   }

   /**
    * The width and height statics start as the input size and are updated as dimensions swap or
    * scale, so callers can read the final sizes afterwards.
    */
   static final int[] transformPixelsAndDraw(Graphics g, int[] src, int x, int y, int w, int h, int transform, boolean colorKey, boolean alpha, boolean draw) {
      mirrored = colorKey;
      srcWidth = w;
      srcHeight = h;
      dstWidth = w;
      dstHeight = h;
      if ((animX & 22016) != 0) {
         // Transform bit 4 swaps width and height, so the buffer is treated as h by w from here
         // on.
         if ((transform & 4) != 0) {
            srcWidth = h;
            srcHeight = w;
            w = srcWidth;
            h = srcHeight;
         }

         src = Animation.transformBuffer(src, w, h, transform);
      }

      int[] out = Animation.resizeBuffer(src, w, h);
      // Scaling path: each destination pixel samples the nearest source pixel, and output goes out
      // in blocks of rows as the buffer fills.
      if ((animX & 8192) != 0) {
         boolean useAlpha = resolveFlag(alpha, cameraState[13][0]);
         int scaleX = getScaleX();
         int scaleY = getScaleY();
         int opacity = cameraState[13][2];
         int pos = 0;
         // Bit 1 is cleared here because the sampling loops do the horizontal flip themselves.
         // When bit 4 is set, the whole transform is applied to the buffer and transform becomes
         // 0, so the loops do no flip.
         int extraTransform = transform & -2;
         if ((transform & 4) != 0) {
            extraTransform = transform;
            transform = 0;
         }

         if (extraTransform != 0) {
            if ((extraTransform & 4) != 0) {
               srcWidth = h;
               srcHeight = w;
               w = srcWidth;
               h = srcHeight;
            }

            src = Animation.transformBuffer(src, w, h, extraTransform);
            out = Animation.resizeBuffer(src, w, h);
         }

         // Rounds up, so no partial source pixel is lost: w=7 at scale 50 gives 350/100 = 3
         // remainder 50, so 4; w=10 at 150 gives exactly 15.
         int scaledW = w * scaleX / 100 + (w * scaleX % 100 != 0 ? 1 : 0);
         int scaledH = h * scaleY / 100 + (h * scaleY % 100 != 0 ? 1 : 0);
         dstWidth = scaledW;
         dstHeight = scaledH;
         if (scaledW > 0 && scaledH > 0) {
            // 8.8 fixed-point source steps per destination pixel
            int stepX = (w << 8) / scaledW;
            // With w=10 and scaledW=15, stepX = 2560/15 = 170, which is about 0.66 source pixels
            // per output pixel.
            int stepY = (h << 8) / scaledH;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int fullW = scaledW;
            int startCol = 0;
            int endCol = scaledW;
            int startRow = 0;
            // Left and top clipping skip the hidden output columns and rows through startCol and
            // startRow. Sampling still starts from those offsets, so the visible part lines up
            // with the unclipped image. Any edge that leaves nothing visible returns null.
            if (x < clipX) {
               if ((scaledW -= clipX - x) <= 0) {
                  return null;
               }

               startCol = clipX - x;
               x = clipX;
            }

            if (y < clipY) {
               if ((scaledH -= clipY - y) <= 0) {
                  return null;
               }

               startRow = clipY - y;
               y = clipY;
            }

            // Right clipping keeps startCol and moves endCol, so endCol stays an index into the
            // full fullW-wide output row.
            if (x + scaledW > clipX + clipWidth) {
               if ((scaledW = clipX + clipWidth - x) <= 0) {
                  return null;
               }

               endCol = startCol + scaledW;
            }

            if (y + scaledH > clipY + clipHeight && (scaledH = clipY + clipHeight - y) <= 0) {
               return null;
            }

            // the output buffer holds only as many rows as fit; each full block is drawn and reused
            int rowsPerBlock;
            // If not even one clipped row fits in the shared buffer, nothing is drawn.
            if ((rowsPerBlock = out.length / scaledW) <= 0) {
               return null;
            }

            int rowsLeft = rowsPerBlock;
            int blockY = y;
            // A negative opacity selects a plain copy that fills rows bottom-up. It ignores the
            // alpha settings and passes colorKey on to drawBufferArea.
            if (opacity < 0) {
               // rows are filled from the bottom up
               int blockSize = rowsPerBlock * scaledW;
               int srcX;
               int srcStep;
               // Each row is written right to left. Without a flip, sampling starts at source
               // column endCol-1 and walks back. With bit 1 set, it starts at the mirrored column
               // fullW-endCol and walks forward.
               if ((transform & 1) != 0) {
                  srcX = (fullW - endCol) * stepX;
                  srcStep = stepX;
               } else {
                  srcX = (endCol - 1) * stepX;
                  srcStep = -stepX;
               }

               int rowsInBlock;
               // The leftover rows form the first, bottom block, so every later block is full and
               // no final flush is needed. With scaledH=10 and rowsPerBlock=4, blocks of 2, 4 and
               // 4 rows are drawn at y+8, y+4 and y.
               if ((rowsInBlock = scaledH - scaledH / rowsPerBlock * rowsPerBlock) == 0) {
                  rowsInBlock = rowsPerBlock;
               }

               int blockRows = rowsInBlock;
               int outPos = rowsInBlock * scaledW;
               int drawY = y + scaledH - rowsInBlock;
               int row = scaledH;
               // srcY is decremented before use, so the first row filled samples source row
               // (scaledH+startRow-1) times the step.
               int srcY = (scaledH + startRow) * stepY;
               while (--row >= 0) {
                  // srcPos is a source index in 8.8 fixed point: the row offset is shifted left 8
                  // and the column position added, and >>8 recovers the index.
                  int srcPos = (((srcY -= stepY) >> 8) * w << 8) + srcX;
                  int col = endCol;
                  while (--col >= startCol) {
                     outPos--;
                     out[outPos] = src[srcPos >> 8];
                     srcPos += srcStep;
                  }

                  if (--rowsInBlock == 0) {
                     if (draw) {
                        drawBufferArea(g, out, 0, scaledW, x, drawY, scaledW, blockRows, colorKey);
                     }

                     blockRows = rowsPerBlock;
                     drawY -= rowsPerBlock;
                     rowsInBlock = rowsPerBlock;
                     // After each block, outPos goes back to the end of a full block, because
                     // blocks are filled from their last element down.
                     outPos = blockSize;
                  }
               }
            } else {
               int srcStartX;
               int srcStep;
               // With the horizontal flip, sampling starts at the mirror of startCol and steps
               // left, so clipping from the left still shows the correct part of the mirrored
               // image.
               if ((transform & 1) != 0) {
                  srcStartX = (fullW - startCol - 1) * stepX;
                  srcStep = -stepX;
               } else {
                  srcStartX = startCol * stepX;
                  srcStep = stepX;
               }

               if (!useAlpha && !colorKey) {
                  // Opaque copy: each pixel keeps its RGB, and its alpha byte is replaced by the
                  // low byte of opacity.
                  int alphaBits = (opacity & 255) << 24;
                  int row = 0;
                  int srcY = startRow * stepY;
                  while (row < scaledH) {
                     int rowStart = (srcY >> 8) * w;
                     int col = 0;
                     int srcX = srcStartX;
                     while (col < scaledW) {
                        out[pos++] = alphaBits | src[rowStart + (srcX >> 8)] & 16777215;
                        col++;
                        srcX += srcStep;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock, true);
                        }

                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        pos = 0;
                     }

                     row++;
                     srcY += stepY;
                  }
               } else if (!useAlpha && colorKey) {
                  int alphaBits = (opacity & 255) << 24;
                  int row = 0;
                  int srcY = startRow * stepY;
                  while (row < scaledH) {
                     int rowStart = (srcY >> 8) * w;
                     int col = 0;
                     int srcX = srcStartX;
                     while (col < scaledW) {
                        // magenta and black are treated as transparent
                        int color;
                        // Keyed pixels become 0, fully transparent, instead of getting the opacity
                        // alpha.
                        if ((color = src[rowStart + (srcX >> 8)] & 16777215) != 16711935 && color != 0) {
                           out[pos++] = alphaBits | color;
                        } else {
                           out[pos++] = 0;
                        }

                        col++;
                        srcX += srcStep;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock, true);
                        }

                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        pos = 0;
                     }

                     row++;
                     srcY += stepY;
                  }
               } else {
                  int row = 0;
                  int srcY = startRow * stepY;
                  while (row < scaledH) {
                     int rowStart = (srcY >> 8) * w;
                     int col = 0;
                     int srcX = srcStartX;
                     while (col < scaledW) {
                        int srcIndex = rowStart + (srcX >> 8);
                        int pixelAlpha = (src[srcIndex] >>> 24) * opacity >> 8;
                        out[pos++] = (pixelAlpha & 255) << 24 | src[srcIndex] & 16777215;
                        col++;
                        srcX += srcStep;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock, true);
                        }

                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        pos = 0;
                     }

                     row++;
                     srcY += stepY;
                  }
               }

               // Draws the rows written since the last full block. rowsPerBlock - rowsLeft is
               // exactly how many are pending in the buffer.
               if (draw && rowsLeft != rowsPerBlock) {
                  drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock - rowsLeft, true);
               }
            }

            // When draw is false, the buffer is returned instead. If the image spanned several
            // blocks, only the last block's rows remain in it.
            return draw ? null : out;
         } else {
            return null;
         }
      } else if ((animX & 65536) == 0 && (animX & 4096) == 0 && (animX & 512) == 0 && (animX & 1024) == 0 && (animX & 32) == 0 && (animX & 64) == 0 && (animX & 128) == 0 && (animX & 256) == 0) {
         return (animX & 16384) != 0 ? fillPixels(src, out, w * h, cameraState[14][0]) : null;
      } else {
         return null;
      }
   }

   // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
   public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int direction) {
      int fromR = fromColor >> 16 & 255;
      int fromG = fromColor >> 8 & 255;
      int fromB = fromColor & 255;
      int toR = toColor >> 16 & 255;
      int toG = toColor >> 8 & 255;
      int toB = toColor & 255;
      int deltaR = toR - fromR;
      int deltaG = toG - fromG;
      int deltaB = toB - fromB;
      int right = x + width - 1;
      int bottom = y + height - 1;
      int red = fromR << 16;
      int green = fromG << 16;
      int blue = fromB << 16;
      // Directions 4 and 16 start at the far edge with fromColor and walk back toward x or y.
      if (direction == 4) {
         int span = right - x;
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int col = right; col >= x; --col) {
            applyColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, col, y, col, bottom);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      } else if (direction == 8) {
         int span = right - x;
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int col = x; col <= right; ++col) {
            applyColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, col, y, col, bottom);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      } else if (direction == 16) {
         int span = bottom - y;
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int row = bottom; row >= y; --row) {
            applyColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, x, row, right, row);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      } else if (direction == 32) {
         int span = bottom - y;
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int row = y; row <= bottom; ++row) {
            applyColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, x, row, right, row);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      }
   }

   public final void addCommand(Command command) {
      super.addCommand(command);
   }

   // touch input is ignored
   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }

   // anti-aliased line: each step draws two pixels whose alpha is split by the sub-pixel position
   private static void drawShadedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
         // Endpoints are swapped so the loop always runs in increasing x. The two alphas are
         // swapped with them, so the fade stays tied to the same ends.
         if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = tmp;
         }

         int spanX = x2 - x1;
         int spanY = y2 - y1;
         int slope = 0;
         if (spanX != 0) {
            slope = (spanY << 16) / spanX;
         }

         // Starts one slope step past y1, so the first column drawn already uses the next
         // sub-pixel position.
         int fixedY = (y1 << 16) + 0 + slope;
         int alphaStep = 0;
         if (spanX != 0) {
            alphaStep = (alphaEnd - alphaStart << 16) / spanX;
         }

         int[] pair = Animation.createBuffer((int[]) null);
         int fixedAlpha = alphaStart << 16;
         boolean started = false;
         int startX = x1 > g.getClipX() ? x1 : g.getClipX();
         int endX = x2 < g.getClipX() + g.getClipWidth() ? x2 : g.getClipX() + g.getClipWidth();
         // Columns cut off by the left clip edge are skipped by advancing y and alpha the same
         // number of steps, so the visible part keeps its true position and fade.
         int skipped = startX - x1;
         fixedY += slope * skipped;
         fixedAlpha += alphaStep * skipped;
         int clipBottom = g.getClipY() + g.getClipHeight();
         int clipY = g.getClipY();

         for (int px = startX; px < endX; ++px) {
            int py;
            // The path is monotonic along y, so once drawn pixels leave the clip rows, no later
            // column can re-enter and the method returns.
            if ((py = fixedY >> 16) >= clipY && py < clipBottom) {
               started = true;
               int frac = fixedY & 65535;
               // The fractional part splits the coverage between the two pixels: frac 0x8000 gives
               // weights 127 and 128 out of 255. Each weight times fixedAlpha lands in the top
               // byte, which the -16777216 mask keeps as the alpha.
               pair[0] = ((((65535 - frac) >> 8) * fixedAlpha) & -16777216) | color;
               pair[1] = (((frac >> 8) * fixedAlpha) & -16777216) | color;
               drawTransformed(g, pair, 0, 1, px, py, 1, 2, true);
               fixedY += slope;
               fixedAlpha += alphaStep;
            } else {
               fixedY += slope;
               fixedAlpha += alphaStep;
               if (started) {
                  return;
               }
            }
         }
      } else {
         // The y-major case mirrors the x-major one with the axes exchanged. It iterates
         // increasing y and spreads coverage across two neighbouring pixels horizontally.
         if (y2 < y1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = tmp;
         }

         int spanX = x2 - x1;
         int spanY = y2 - y1;
         int slope = 0;
         if (spanY != 0) {
            slope = (spanX << 16) / spanY;
         }

         int fixedX = (x1 << 16) + 0 + slope;
         int alphaStep = 0;
         if (spanY != 0) {
            alphaStep = (alphaEnd - alphaStart << 16) / spanY;
         }

         int fixedAlpha = alphaStart << 16;
         // This branch writes its pair into Animation.scratchBuffer directly, while the x-major
         // branch gets its buffer from createBuffer.
         int[] pair = Animation.scratchBuffer;
         boolean started = false;
         int startY = y1 > g.getClipY() ? y1 : g.getClipY();
         int endY = y2 < g.getClipY() + g.getClipHeight() ? y2 : g.getClipY() + g.getClipHeight();
         int skipped = startY - y1;
         fixedX += slope * skipped;
         fixedAlpha += alphaStep * skipped;
         int clipRight = g.getClipX() + g.getClipWidth();
         int clipX = g.getClipX();

         for (int py = startY; py < endY; ++py) {
            int px;
            if ((px = fixedX >> 16) >= clipX && px < clipRight) {
               started = true;
               int frac = fixedX & 65535;
               pair[0] = ((((65535 - frac) >> 8) * fixedAlpha) & -16777216) | color;
               pair[1] = (((frac >> 8) * fixedAlpha) & -16777216) | color;
               drawTransformed(g, pair, 0, 2, px, py, 2, 1, true);
               fixedX += slope;
               fixedAlpha += alphaStep;
            } else {
               fixedX += slope;
               fixedAlpha += alphaStep;
               if (started) {
                  return;
               }
            }
         }
      }
   }
}
