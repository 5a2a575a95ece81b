/*
 * Loads a palette-indexed sprite sheet from a stream and turns its frames into drawable images or
 * raw ARGB arrays. The constructor reads the palettes and per-frame index bytes; each later draw
 * request maps a combined frame index to a palette and a frame, then decodes it via decodeFrame.
 * Decoding may flip, mirror or transpose the frame and may apply a one-shot palette transform.
 * Results can be kept in a per-sheet cache (state 2) or in a draw cache whose owners are tracked
 * in static vectors and dropped by evictStale after enough game ticks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   /**
    * One ARGB colour table per palette, indexed by the unsigned bytes of frameData.
    */
   private int[][] palettes;
   /**
    * Each entry packs width into bits 10-19 and height into bits 0-9; for example 24x32 is stored
    * as (24 << 10) | 32 = 24608.
    */
   private int[] frameSizes;
   /**
    * Per-frame palette indices in row-major order; decodeFrame sizes its output from this array's
    * length.
    */
   private byte[][] frameData;

   /**
    * Palette transform for the next decode: 0 none, 1 lighten, 2 darken, 3 OR, 4 replace, 5
    * grayscale, 6 alpha; cleared after one use.
    */
   private byte transformMode = 0;

   private int transformArg;

   private int transformArg2;

   /**
    * The value 2 means frameCache is allocated and decoded frames are stored there.
    */
   private int state = 0;

   public static final int[] rotationTable = new int[] { 0, 8372, 8192, 180, 8282, 270, 90, 8462 };

   /**
    * Maps the packed frame/transform/palette key built in drawCached to a decoded ARGB array.
    */
   public Hashtable drawCache;

   /**
    * Position of this sheet in cacheOwners and cacheStamps, or -1 while it is not registered.
    */
   public int cacheSlot = -1;

   /**
    * Kept index-aligned with cacheStamps; both are changed only while holding the cacheStamps
    * lock.
    */
   public static Vector cacheOwners = new Vector();

   public static Vector cacheStamps = new Vector();

   /**
    * Palette-major cache: the entry for palette p and frame f is at p * frameCount + f.
    */
   private Object[] frameCache;

   /**
    * When set, decodeFrame writes into the reusable pixelBuf instead of allocating a new array.
    */
   private boolean preloadAll = false;

   private boolean useRaw = false;

   private int paletteIndex = -1;

   /**
    * Static read buffers shared by every instance while a sheet is being parsed.
    */
   private static byte[] magicBuf = new byte[3];
   private static byte[] flagBuf = new byte[4];
   private static byte[] checkBuf = new byte[4];

   /**
    * Reused output buffer while preloadAll is set; reallocated only when a frame's length differs
    * from the last one.
    */
   private int[] pixelBuf = null;
   private int pixelBufLen = 0;

   /**
    * Shared scratch space for rotated decodes of frames up to 80x80 and plain decodes up to 6400
    * pixels; a result placed here is valid only until the next decode by any sheet.
    */
   private static int[][] scratch2D = new int[80][80];
   private static int[] pixelScratch = new int[80 * 80];
   private static byte[] dataScratch = new byte[2048];

   /**
    * Combines three bytes big-endian into one value for comparing the file's magic.
    */
   public static int read24(byte[] data) {
      return (0 << 24) + (data[0] << 16) + (data[1] << 8) + (data[2] << 0);
   }

   public static int read32(byte[] data) {
      return (data[0] << 24) + (data[1] << 16) + (data[2] << 8) + (data[3] << 0);
   }

   /**
    * Clamps each channel to 0..255 and packs them as ARGB, so lighten and darken may overshoot
    * freely.
    */
   private static final int argb(int a, int r, int g, int b) {
      if(a > 255) {
         a = 255;
      }

      if(a < 0) {
         a = 0;
      }

      if(r > 255) {
         r = 255;
      }

      if(g > 255) {
         g = 255;
      }

      if(b > 255) {
         b = 255;
      }

      if(r < 0) {
         r = 0;
      }

      if(g < 0) {
         g = 0;
      }

      if(b < 0) {
         b = 0;
      }

      return a << 24 | r << 16 | g << 8 | b;
   }

   /**
    * Subtracts 3 * amount from red, green and blue and keeps alpha; amount 10 turns a channel of
    * 200 into 170 and one of 20 into 0 after clamping.
    */
   private static final int darken(int argb, int amount) {
      int[] chan = unpackArgb(argb);
      chan[1] -= amount * 3;
      chan[2] -= amount * 3;
      chan[3] -= amount * 3;
      return argb(chan[0], chan[1], chan[2], chan[3]);
   }

   private static final int lighten(int argb, int amount) {
      int[] chan = unpackArgb(argb);
      chan[1] += amount * 3;
      chan[2] += amount * 3;
      chan[3] += amount * 3;
      return argb(chan[0], chan[1], chan[2], chan[3]);
   }

   private static final int[] unpackArgb(int argb) {
      return new int[]{argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255};
   }

   /**
    * Replaces RGB with a weighted luma using per-thousand weights, each term truncated; r = g = b
    * = 100 gives 29 + 58 + 11 = 98.
    */
   private static final int toGray(int argb) {
      int[] chan = unpackArgb(argb);
      int gray = chan[1] * 299 / 1000 + chan[2] * 587 / 1000 + chan[3] * 114 / 1000;
      chan[3] = chan[2] = chan[1] = gray;
      return argb(chan[0], chan[1], chan[2], chan[3]);
   }

   public SpriteSheet(InputStream is) throws IOException {
      DataInputStream dis = new DataInputStream(is);
      this.readFrames(dis);
      dis.close();
      dis = null;
   }

   /**
    * Unlike buildCache, this also turns on preloadAll for image sheets, so their decodes share one
    * pixel buffer.
    */
   public void enableCache() {
      if(this.state != 2) {
         this.state = 2;
         this.frameCache = new Object[this.palettes.length * this.frameData.length];
      }

      if(!this.useRaw) {
         this.preloadAll = true;
      }

   }

   public int getState() {
      return this.state;
   }

   public void setState(int state) {
      this.state = state;
   }

   /**
    * Reads a 3-byte magic, four skipped flag bytes, an unsigned palette count with its palettes,
    * and a 4-byte marker that selects gzip inflation. For one magic value all frames come as a
    * single block that is inflated once when the marker matches and then parsed with readFrame;
    * otherwise the frame count is a short or a byte depending on the magic, and each frame is read
    * and inflated separately.
    */
   private void readFrames(DataInputStream dis) throws IOException {
      dis.readFully(magicBuf);
      int magic = read24(magicBuf);
      dis.readFully(flagBuf);
      int paletteCount = dis.readByte() & 255;
      this.palettes = new int[paletteCount][];

      for(int i = 0; i < paletteCount; ++i) {
         this.palettes[i] = this.readPalette(dis);
      }

      dis.readFully(checkBuf);
      int checksum = read32(checkBuf);
      if(magic == 4801613) {
         int totalFrames = dis.readShort() & '\uffff';
         int rawLen = dis.readInt();
         byte[] rawBufx = new byte[rawLen];
         dis.readFully(rawBufx);
         if(checksum == 1145132097) {
            rawBufx = GzipInflater.inflate(rawBufx, rawLen);
            // Resets the inflater's shared state after the block is inflated.
            GzipInflater.reset();
         }

         ByteArrayInputStream bais = new ByteArrayInputStream(rawBufx);
         DataInputStream bdis = new DataInputStream(bais);
         this.frameSizes = new int[totalFrames];
         this.frameData = new byte[totalFrames][];

         for(int i = 0; i < totalFrames; ++i) {
            this.readFrame(bdis, i);
         }

         try {
            bdis.close();
            bais.close();
            bdis = null;
            bais = null;
         } catch (Exception ignored) {
         }
      } else {
         int totalFrames;
         if(magic == 4801619) {
            totalFrames = dis.readShort() & '\uffff';
         } else {
            totalFrames = dis.readByte() & 255;
         }

         this.frameSizes = new int[totalFrames];
         this.frameData = new byte[totalFrames][];

         for(int i = 0; i < totalFrames; ++i) {
            this.readFrameCompressed(dis, checksum, i);
         }
      }

   }

   /**
    * Allocates the frame cache but decodes nothing until frames are requested.
    */
   public void prepareCache() {
      this.buildCache(false);
   }

   /**
    * Does nothing if the cache is already active. With immediate set, every frame is decoded up
    * front, but only for single-palette sheets; raw sheets clear preloadAll first so each cached
    * array is a separate allocation rather than the shared pixelBuf.
    */
   public void buildCache(boolean immediate) {
      if(this.state != 2) {
         this.state = 2;
         this.frameCache = null;
         this.frameCache = new Object[this.palettes.length * this.frameData.length];

         if(immediate) {
            if(this.palettes.length == 1) {
               for(int i = this.frameData.length - 1; i >= 0; --i) {
                  if(this.useRaw) {
                     this.preloadAll = false;
                     this.frameCache[i] = this.decodeImage(0, i, 0);
                  } else {
                     this.frameCache[i] = this.createImage(0, i, 0);
                  }
               }
            }
         }

      }
   }

   /**
    * Walks the palette-major layout from the last palette down, clearing each block of frameCount
    * entries; the arrays and state stay as they are, so frames are decoded again on demand.
    */
   public void clearCache() {
      if(this.frameCache != null && this.frameData != null && this.palettes != null) {
         int idx = (this.palettes.length - 1) * this.frameData.length;

         for(int p = this.palettes.length - 1; p >= 0; --p) {
            int f = this.frameData.length - 1;

            while(true) {
               if(f < 0) {
                  idx -= this.frameData.length;
                  break;
               }

               this.frameCache[idx + f] = null;
               --f;
            }
         }
      }

   }

   /**
    * Indices past the last palette are ignored; getFrameImage and decodeFrame use the stored value
    * only when it is greater than 0.
    */
   public void setPaletteIndex(int palIndex) {
      if(palIndex >= this.palettes.length) {
         return;
      }

      this.paletteIndex = palIndex;
   }

   /**
    * Copies one frame into an ARGB buffer of row width destW, skipping pixels whose alpha byte is
    * zero. A frameIndex past the frame count selects a palette: with 10 frames, index 23 is frame
    * 3 in palette 2. Transform 0 copies straight, 1 flips vertically, 2 mirrors horizontally, and
    * any other value writes nothing; no bounds clipping is done.
    */
   public void blitFrame(int[] dest, int destW, int frameIndex, int destX, int destY, int transform) {
      int realIndex = frameIndex % this.frameSizes.length;
      int palIndex = frameIndex / this.frameSizes.length;
      if(this.frameData == null) {
      } else {
         byte[] fdata = this.frameData[realIndex];
         int fw = this.frameSizes[realIndex] >> 10 & 1023;
         int fh = this.frameSizes[realIndex] & 1023;
         int[] pixels = this.decodeFrame(fw, fh, palIndex, fdata, 0);
         int y;
         int x;
         int rowOffset;
         // Source rows are read bottom-up while destination rows advance downward, so the last
         // source row lands at destY.
         if(transform == 1) {
            rowOffset = fh - 1;
            int pixelIdx = rowOffset * fw;
            int destIdx = destY * destW;

            for(y = fh - 1; y >= 0; --y) {
               for(x = fw - 1; x >= 0; --x) {
                  int pixel = pixels[pixelIdx + x];
                  if((pixel & -16777216) != 0) {
                     dest[destIdx + destX + x] = pixel;
                  }
               }

               pixelIdx -= fw;
               destIdx += destW;
            }
         } else if(transform == 2) {
            rowOffset = fh - 1;
            int pixelIdx = rowOffset * fw;
            int destIdx = (destY + rowOffset) * destW;

            for(y = fh - 1; y >= 0; --y) {
               for(x = fw - 1; x >= 0; --x) {
                  int pixel = pixels[pixelIdx + x];
                  if((pixel & -16777216) != 0) {
                     dest[destIdx + destX + (fw - x - 1)] = pixel;
                  }
               }

               pixelIdx -= fw;
               destIdx -= destW;
            }
         } else if(transform == 0) {
            rowOffset = fh - 1;
            int pixelIdx = rowOffset * fw;
            int destIdx = (destY + rowOffset) * destW;

            for(y = fh - 1; y >= 0; --y) {
               for(x = fw - 1; x >= 0; --x) {
                  int pixel = pixels[pixelIdx + x];
                  if((pixel & -16777216) != 0) {
                     dest[destIdx + destX + x] = pixel;
                  }
               }

               pixelIdx -= fw;
               destIdx -= destW;
            }
         }

      }
   }

   public void draw(Graphics g, int frameIndex, int x, int y, int baseLine) {
      this.drawFrame(g, frameIndex, x, y, baseLine, 20);
   }

   /**
    * Draws a raw ARGB frame with drawRGB, decoding it through getFrameImage with the given
    * transform and keeping the array in drawCache. The key is built from frameIndex, the low 3
    * bits of transform and the palette override; frame 3, transform 2 and palette 1 give (3 << 7)
    * | (2 << 4) | 1 = 417. The sheet is registered for eviction on first use, and any exception is
    * printed instead of thrown.
    */
   public void drawCached(Graphics g, int frameIndex, int x, int y, int transform, int baseLine) {
      try {
         int realIndex;
         if(frameIndex >= this.frameSizes.length) {
            realIndex = frameIndex % this.frameSizes.length;
         } else {
            realIndex = frameIndex;
         }

         int fw = this.frameSizes[realIndex] >> 10 & 1023;
         int fh = this.frameSizes[realIndex] & 1023;
         if(this.drawCache == null) {
            this.drawCache = new Hashtable();
         }

         // key packs frame, transform and palette index
         Integer key = new Integer((frameIndex << 7) | ((transform & 7) << 4) | (this.paletteIndex == -1 ? 0 : this.paletteIndex));
         Object ptr = this.drawCache.get(key);
         if(ptr == null) {
            ptr = this.getFrameImage(frameIndex, transform);
            if(ptr == null) {
               return;
            }

            this.drawCache.put(key, ptr);
         }

         // The stamp is replaced only when it is more than 10 ticks old, which saves allocating a
         // Long on every draw.
         synchronized(cacheStamps) {
            if(this.cacheSlot == -1) {
               this.cacheSlot = cacheOwners.size();
               cacheOwners.addElement(this);
               cacheStamps.addElement(new Long(GameScreen.tickCount));
            } else if((GameScreen.tickCount - ((Long)cacheStamps.elementAt(this.cacheSlot)).longValue()) > 10L) {
               cacheStamps.setElementAt(new Long(GameScreen.tickCount), this.cacheSlot);
            }
         }

         // Anchor bits follow the Graphics constants: 1 centres horizontally, 8 right-aligns, 2
         // centres vertically and 32 bottom-aligns. Transforms 4 and above transpose the frame, so
         // width and height swap roles.
         if(transform < 4) {
            if((baseLine & 1) > 0) {
               x -= fw >> 1;
            } else if((baseLine & 8) > 0) {
               x -= fw;
            }

            if((baseLine & 2) > 0) {
               y -= fh >> 1;
            } else if((baseLine & 32) > 0) {
               y -= fh;
            }
         } else {
            if((baseLine & 1) > 0) {
               x -= fh >> 1;
            } else if((baseLine & 8) > 0) {
               x -= fh;
            }

            if((baseLine & 2) > 0) {
               y -= fw >> 1;
            } else if((baseLine & 32) > 0) {
               y -= fw;
            }
         }

         // Transposed frames have fh pixels per row, so the scan length and the drawn size swap
         // too.
         if(transform < 4) {
            g.drawRGB((int[])((int[])ptr), 0, fw, x, y, fw, fh, true);
         } else {
            g.drawRGB((int[])((int[])ptr), 0, fh, x, y, fh, fw, true);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Removes every registration whose stamp is more than 50 ticks old and clears that sheet's draw
    * cache so its arrays can be freed. Removing element i shifts the rest down, so i and count are
    * both stepped back to look at the element that moved into i. A second pass then renumbers the
    * cacheSlot of each remaining owner to its new position.
    */
   public static void evictStale() {
      synchronized(cacheStamps) {
         int count = cacheStamps.size();

         int i;
         for(i = 0; i < count; ++i) {
            Long stamp = (Long)cacheStamps.elementAt(i);
            if(stamp != null && (GameScreen.tickCount - stamp.longValue()) > 50L) {
               cacheStamps.removeElementAt(i);
               SpriteSheet owner = (SpriteSheet)cacheOwners.elementAt(i);
               cacheOwners.removeElementAt(i);
               if(owner != null) {
                  if(owner.drawCache != null) {
                     owner.drawCache.clear();
                  }

                  owner.cacheSlot = -1;
               }

               count--;
               --i;
            }
         }

         count = cacheStamps.size();

         for(i = 0; i < count; ++i) {
            SpriteSheet e = (SpriteSheet)cacheOwners.elementAt(i);
            if(e != null) {
               e.cacheSlot = i;
            }
         }

      }
   }

   /**
    * For raw sheets the baseLine argument is passed on as the transform and anchor as the anchor
    * bits. Image sheets always decode untransformed, and the transform is applied at draw time
    * through rotationTable.
    */
   public void drawFrame(Graphics g, int frameIndex, int x, int y, int baseLine, int anchor) {
      if(this.useRaw) {
         this.drawCached(g, frameIndex, x, y, baseLine, anchor);
      } else {
         try {
            Object ptr = this.getFrameImage(frameIndex, 0);
            if(ptr == null) {
               return;
            }

            int realIndex;
            if(frameIndex >= this.frameSizes.length) {
               realIndex = frameIndex % this.frameSizes.length;
            } else {
               realIndex = frameIndex;
            }

            int fw = this.frameSizes[realIndex] >> 10 & 1023;
            int fh = this.frameSizes[realIndex] & 1023;
            // Transform values 4 and 7 are swapped before the lookup; both stay at 4 or above, so
            // the anchor maths below treats them alike.
            if(baseLine == 7) {
               baseLine = 4;
            } else if(baseLine == 4) {
               baseLine = 7;
            }

            if(baseLine < 4) {
               if((anchor & 1) > 0) {
                  x -= fw >> 1;
               } else if((anchor & 8) > 0) {
                  x -= fw;
               }

               if((anchor & 2) > 0) {
                  y -= fh >> 1;
               } else if((anchor & 32) > 0) {
                  y -= fh;
               }
            } else {
               if((anchor & 1) > 0) {
                  x -= fh >> 1;
               } else if((anchor & 8) > 0) {
                  x -= fh;
               }

               if((anchor & 2) > 0) {
                  y -= fw >> 1;
               } else if((anchor & 32) > 0) {
                  y -= fw;
               }
            }

            // The adjusted x and y already hold the top-left corner, so the image is drawn with
            // anchor 20, top and left.
            if(baseLine == 0) {
               g.drawImage((Image)ptr, x, y, 20);
            } else {
               AppState.graphics.drawImage((Image)ptr, x, y, 20, rotationTable[baseLine]);
            }
         } catch (Exception ignored) {
            ;
         }

      }
   }

   /**
    * Picks the palette from a positive override, or else from frameIndex divided by the frame
    * count, wrapped by the palette count. With state 2 the decoded frame is stored in frameCache;
    * otherwise a fresh decode is returned on every call.
    */
   private Object getFrameImage(int frameIndex, int baseLine) {
      int pIndex;
      if(this.paletteIndex > 0 && this.paletteIndex < this.palettes.length) {
         pIndex = this.paletteIndex;
      } else {
         pIndex = frameIndex / this.frameSizes.length % this.palettes.length;
      }
      frameIndex %= this.frameSizes.length;

      int ptrIndex = this.frameSizes.length * pIndex + frameIndex;
      if(this.frameCache != null && this.frameCache[ptrIndex] != null) {
         return this.frameCache[ptrIndex];
      } else if(this.state == 2) {
         if(this.useRaw) {
            this.frameCache[ptrIndex] = this.decodeImage(pIndex, frameIndex, baseLine);
         } else {
            this.frameCache[ptrIndex] = this.createImage(pIndex, frameIndex, baseLine);
         }

         return this.frameCache[ptrIndex];
      } else {
         return this.useRaw?this.decodeImage(pIndex, frameIndex, baseLine):this.createImage(pIndex, frameIndex, baseLine);
      }
   }

   /**
    * Wraps the decoded ARGB pixels in an image with alpha; transforms 4 and above make the image
    * fh wide and fw tall.
    */
   private Object createImage(int palette, int frame, int baseLine) {
      int fw = this.frameSizes[frame] >> 10 & 1023;
      int fh = this.frameSizes[frame] & 1023;
      int[] pixels = this.decodeFrame(fw, fh, palette, this.frameData[frame], baseLine);
      Image image = baseLine < 4?Image.createRGBImage(pixels, fw, fh, true):Image.createRGBImage(pixels, fh, fw, true);
      pixels = null;
      return image;
   }

   /**
    * Maps each palette index byte to an ARGB colour, with an optional flip, mirror or transpose
    * chosen by baseLine. The output array depends on state: the reused pixelBuf when preloadAll is
    * set, a fresh array when results are cached or the frame is too large, and the static
    * pixelScratch only for uncached image sheets.
    */
   public int[] decodeFrame(int fw, int fh, int paletteIndex, byte[] data, int baseLine) {
      int len = data.length;
      int[] pixels;
      if(this.preloadAll) {
         if(this.pixelBufLen != len) {
            this.pixelBuf = null;
            this.pixelBuf = new int[len];
            this.pixelBufLen = len;
         }

         pixels = this.pixelBuf;
      } else if(this.state == 2) {
         pixels = new int[len];
      } else if(len > pixelScratch.length) {
         pixels = new int[len];
      } else {
         // Raw arrays are handed back to callers and kept in drawCache, so they cannot live in the
         // shared scratch.
         pixels = this.useRaw?new int[len]:pixelScratch;
      }

      int pi = 0;
      int gi;
      if(this.paletteIndex > 0) {
         gi = this.paletteIndex;
      } else {
         gi = paletteIndex;
      }

      // Any palette index past the last palette falls back to palette 0.
      if(gi >= this.palettes.length) {
         gi = 0;
      }

      int[] palette = this.palettes[gi];
      // Works on a transformed copy, so the stored palette stays unchanged; applyTransform then
      // resets the mode.
      if(this.transformMode != 0) {
         palette = this.applyTransform(palette);
      }

      int i;
      if(baseLine == 0) {
         for(i = len - 1; i >= 0; --i) {
            pi = data[i] & 255;
            pixels[i] = palette[pi];
         }
      } else {
         // Source bytes are consumed from the last one backwards while each case walks the target
         // in its own order. Case 1 flips vertically, case 2 mirrors horizontally and case 3
         // rotates by 180 degrees; cases 4 to 7 write tmp[col][row], producing a fw-row by
         // fh-column transposed grid.
         int srcIndex = len - 1;
         int rows;
         int cols;
         if(baseLine < 4) {
            rows = fh;
            cols = fw;
         } else {
            rows = fw;
            cols = fh;
         }

         int[][] tmp;
         // The static 80x80 grid is reused only when both dimensions fit; a grid that holds values
         // from an earlier frame is safe because only rows x cols cells are copied out.
         if(rows <= 80 && cols <= 80) {
            tmp = scratch2D;
         } else {
            tmp = new int[rows][cols];
         }

         int maxRow = fh - 1;
         int maxCol = fw - 1;
         int row;
         int col;
         switch(baseLine) {
         case 1:
            for(row = 0; row <= maxRow; ++row) {
               for(col = maxCol; col >= 0; --col) {
                  pi = data[srcIndex] & 255;
                  tmp[row][col] = palette[pi];
                  --srcIndex;
               }
            }
            break;
         case 2:
            for(row = maxRow; row >= 0; --row) {
               for(col = 0; col <= maxCol; ++col) {
                  pi = data[srcIndex] & 255;
                  tmp[row][col] = palette[pi];
                  --srcIndex;
               }
            }
            break;
         case 3:
            for(row = 0; row <= maxRow; ++row) {
               for(col = 0; col <= maxCol; ++col) {
                  pi = data[srcIndex] & 255;
                  tmp[row][col] = palette[pi];
                  --srcIndex;
               }
            }
            break;
         case 4:
            for(row = 0; row <= maxRow; ++row) {
               for(col = 0; col <= maxCol; ++col) {
                  pi = data[srcIndex] & 255;
                  tmp[col][row] = palette[pi];
                  --srcIndex;
               }
            }
            break;
         case 5:
            for(row = 0; row <= maxRow; ++row) {
               for(col = maxCol; col >= 0; --col) {
                  pi = data[srcIndex] & 255;
                  tmp[col][row] = palette[pi];
                  --srcIndex;
               }
            }
            break;
         case 6:
            for(row = maxRow; row >= 0; --row) {
               for(col = 0; col <= maxCol; ++col) {
                  pi = data[srcIndex] & 255;
                  tmp[col][row] = palette[pi];
                  --srcIndex;
               }
            }
            break;
         case 7:
            for(row = maxRow; row >= 0; --row) {
               for(col = maxCol; col >= 0; --col) {
                  pi = data[srcIndex] & 255;
                  tmp[col][row] = palette[pi];
                  --srcIndex;
               }
            }
         }

         // Flattens the first rows rows of tmp, cols entries each, into the row-major output.
         i = 0;

         for(int r = 0; r < rows; ++r) {
            System.arraycopy(tmp[r], 0, pixels, i, cols);
            i += cols;
         }

         tmp = (int[][])((int[][])null);
      }

      return pixels;
   }

   /**
    * Same as createImage but returns the bare ARGB array, which drawCached passes to drawRGB.
    */
   private Object decodeImage(int paletteIndex, int frameIndex, int baseLine) {
      return this.decodeFrame(this.frameSizes[frameIndex] >> 10 & 1023, this.frameSizes[frameIndex] & 1023, paletteIndex, this.frameData[frameIndex], baseLine);
   }

   public int getFrameWidth(int frameIndex) {
      int realIndex = frameIndex;
      if(realIndex >= this.frameSizes.length) {
         realIndex = frameIndex % this.frameSizes.length;
      }

      return this.frameSizes[realIndex] >> 10 & 1023;
   }

   public int getFrameHeight(int frameIndex) {
      int realIndex = frameIndex;
      if(realIndex >= this.frameSizes.length) {
         realIndex = frameIndex % this.frameSizes.length;
      }

      return this.frameSizes[realIndex] & 1023;
   }

   /**
    * Counts frame and palette pairs, matching the combined index used by the draw methods.
    */
   public int getFrameCount() {
      return this.frameSizes.length * this.palettes.length;
   }

   /**
    * Reads an int count followed by that many ARGB ints; any entry with a zero alpha byte is
    * stored as 0.
    */
   private int[] readPalette(DataInputStream dis) throws IOException {
      int[] palette = new int[dis.readInt()];

      for(int i = 0; i < palette.length; ++i) {
         palette[i] = dis.readInt();
         if((palette[i] & -16777216) == 0) {
            palette[i] = 0;
         }
      }

      return palette;
   }

   /**
    * Reads a frame header of a skipped short, width, height and another skipped short, then a
    * length-prefixed block of index bytes; width and height are kept to 10 bits, 0 to 1023.
    */
   public void readFrame(DataInputStream dis, int index) throws IOException {
      dis.readShort();
      short width = dis.readShort();
      short height = dis.readShort();
      dis.readShort();
      byte[] data = new byte[dis.readInt()];
      dis.readFully(data);
      this.frameData[index] = data;
      this.frameSizes[index] = (width & 1023) << 10 | height & 1023;
   }

   private void readFrameCompressed(DataInputStream dis, int compression, int index) throws IOException {
      dis.readShort();
      short width = dis.readShort();
      short height = dis.readShort();
      dis.readShort();
      int dataLen = dis.readInt();
      byte[] data;
      // Uncompressed data always gets its own array because it is stored as the frame; compressed
      // input up to 2048 bytes goes into the shared dataScratch before inflation.
      if(dataLen > dataScratch.length || compression != 1145132097) {
         data = new byte[dataLen];
      } else {
         data = dataScratch;
      }

      dis.readFully(data, 0, dataLen);
      if(compression == 1145132097) {
         data = GzipInflater.inflate(data, dataLen);
      }

      this.frameData[index] = data;
      this.frameSizes[index] = (width & 1023) << 10 | height & 1023;
   }

   /** Brightens the next decoded palette by amount (transform mode 1). */
   public void setLightenMode(int amount) {
      this.transformMode = 1;
      this.transformArg = amount;
   }

   /**
    * Darkens the next decoded palette by 3 * amount per RGB channel (transform mode 2).
    */
   public void setDarkenMode(int amount) {
      this.transformMode = 2;
      this.transformArg = amount;
   }

   /**
    * ORs amount into every entry of the next decoded palette, including the alpha byte.
    */
   public void setOrMode(int amount) {
      this.transformMode = 3;
      this.transformArg = amount;
   }

   /**
    * In the next decoded palette, entries exactly equal to matchColor become replaceColor.
    */
   public void setReplaceMode(int matchColor, int replaceColor) {
      this.transformMode = 4;
      this.transformArg = matchColor;
      this.transformArg2 = replaceColor;
   }

   public void setGrayscaleMode() {
      this.transformMode = 5;
   }

   private int[] applyTransform(int[] palette) {
      return this.applyTransform(palette, true);
   }

   /**
    * Builds a new palette from the current transformMode; in mode 6 entries with a zero alpha byte
    * stay 0, while the others keep their RGB and take transformArg as alpha. With reset set, the
    * mode returns to 0, so the transform affects a single decode.
    */
   private int[] applyTransform(int[] palette, boolean reset) {
      int[] result = new int[palette.length];

      for(int i = 0; i < result.length; ++i) {
         switch(this.transformMode) {
         case 1:
            result[i] = lighten(palette[i], this.transformArg);
            break;
         case 2:
            result[i] = darken(palette[i], this.transformArg);
            break;
         case 3:
            result[i] = palette[i] | this.transformArg;
            break;
         case 4:
            if(palette[i] == this.transformArg) {
               result[i] = this.transformArg2;
            } else {
               result[i] = palette[i];
            }
            break;
         case 5:
            result[i] = toGray(palette[i]);
            break;
         case 6:
            if((palette[i] & -16777216) != 0) {
               result[i] = palette[i] & 16777215 | this.transformArg << 24;
            }
         }
      }

      if(reset) {
         this.transformMode = 0;
      }

      return result;
   }
}
