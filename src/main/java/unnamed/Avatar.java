/*
 * Loads a character avatar's frame tables from a byte array in one of two layouts and draws its
 * frames from per-part sprites. The packed layout stores one int per drawn part, holding a part
 * index, sprite frame, transform and signed dx/dy, and draws the parts in stored order. The legacy
 * layout groups those ints by equipment slot and color variant, each with a depth. paintFrame and
 * drawToBuffer pick the variant for the current color fields, sort the picked ints by depth, then
 * draw them. With recolor set, equipment sprites come from static per-type caches keyed by color,
 * which loadPart fills and stamps and releaseStaleCaches empties after 500 idle ticks, so
 * initCaches must run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All instances share the static caches and the static order buffers, so drawing one avatar
 * overwrites the scratch state left by another.
 */
public class Avatar {
	public String key;

	/**
	 * Frame drawn by paint, read as the first header byte; offsetX and offsetY shift it from the
	 * paint position.
	 */
	public byte baseFrame;
	public short offsetX;
	public short offsetY;
	public byte flags;
	/**
	 * Sprites indexed by the 3-bit part index of packed entries, so at most 8 are reachable, or by
	 * slot id in the legacy layout; paintFrame may overwrite entries with cached equipment sprites
	 * when recolor is set.
	 */
	public Sprite2[] parts;
	/**
	 * Equipment caches, one per type, indexed by color number; loadPart fills them lazily and
	 * releaseStaleCaches clears entries, and they stay null until initCaches runs.
	 */
	public static Sprite2[] helmetCache;
	public static Sprite2[] clothCache;
  public static Sprite2[] weaponCache;
	public static Sprite2[] shieldCache;
	public static Sprite2[] effectCache;
	public static Sprite2[] rideCache;
	/**
	 * Value of GameScreen.tickCount at each cache slot's last loadPart call, compared with the
	 * current tick in releaseStaleCaches.
	 */
	public static long[] helmetLastUsed;
	public static long[] clothLastUsed;
  public static long[] weaponLastUsed;
  public static long[] shieldLastUsed;
	public static long[] effectLastUsed;
	public static long[] rideLastUsed;
	/**
	 * Cache sizes read by initCaches and the release loops; a color number must be below its
	 * type's capacity or loadPart throws ArrayIndexOutOfBoundsException.
	 */
	public static int helmetCapacity = 125;
	public static int clothCapacity = 125;
  public static int weaponCapacity = 125;
	public static int shieldCapacity = 120;
	public static int effectCapacity = 18;
	public static int rideCapacity = 5;
	/**
	 * Selects the layout: true reads and draws packedFrames and partTypes, false the per-slot
	 * tables. Its initializer runs before any constructor body, so the first two constructors
	 * always read packed data.
	 */
	boolean packed = true;
	/**
	 * Packed layout: one int array of draw entries per frame.
	 */
	private int[][] packedFrames;
	/**
	 * Per-part type from its name prefix: 0 helmet, 1 cloth, 2 weapon, 3 shield, 255 otherwise;
	 * only values up to 3 are recolored.
	 */
	private int[] partTypes;
	/**
	 * Legacy layout, indexed [frame][slot position][color variant][entry]: packed draw entries,
	 * their depths, the slot id per position and the color value per variant.
	 */
	private int[][][][] partPacked;
	private short[][][][] partDepths;
	private byte[][] partSlots;
	private byte[][][] partColors;
	/**
	 * Per frame, width in the top 16 bits and height in the low 8 bits; for example 0x00200018
	 * gives 32 by 24.
	 */
	private int[] frameSize;
	/**
	 * Per span-table row, spans whose low 4 bits are a width, bits 4-13 and 14-23 signed y and x
	 * offsets, and the top byte a frame index.
	 */
	private int[][] frameSpans;
	private String[] partNames;
	private Image[] frameImages;
	/**
	 * Per-slot color numbers for recolor, slot 0 using color0 and so on. For slots 0 and 1, -1 is
	 * replaced by 0 when drawn; for slots 2, 3 and 5, -1 hides the slot; color4 is used as is and
	 * is set from a texiao part name in readLegacy.
	 */
	public byte color0;
	public byte color1;
	public byte color2;
	public byte color3;
	public byte color4;
	public byte color5;
	/**
	 * Values passed to setFrame on the recolored legacy sprite of the matching slot before it is
	 * drawn.
	 */
	public byte defaultColor0;
	public byte defaultColor1;
	public byte defaultColor2;
	public byte defaultColor3;
	public byte defaultColor4;
	public byte defaultColor5;
	public boolean recolor = false;
	public boolean cacheable = true;
	public boolean unlocked;
	private int level = -1;
	/**
	 * Scratch buffers used by the legacy paths to gather a frame's entries with their depth, slot
	 * and color; they hold 100 entries, so a frame gathering more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] orderedParts = new int[100];
	private static short[] orderDepths = new short[100];
	private static byte[] orderSlots = new byte[100];
	private static byte[] orderColors = new byte[100];

	/**
	 * Uses the given sprites and reads only the frame tables with load false, so the part names
	 * after them stay unread and partNames and partTypes stay null. Read errors are printed and
	 * swallowed, leaving fields set only up to the failure.
	 */
	public Avatar(Sprite2[] parts, byte[] data, boolean cacheable) {
		this.parts = parts;
		this.cacheable = cacheable;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			if (packed) {
				readHeader(dataStream, false);
			} else {
				readLegacy(dataStream, false);
			}
			dataStream.close();
			byteStream.close();
			Object releasedData = null;
			Object releasedBytes = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Reads the frame tables and part names and loads each named sprite through ResourceCache;
	 * packed keeps its default true here.
	 */
	public Avatar(byte[] data, boolean cacheable) {
		try {
			this.cacheable = cacheable;
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			if (packed) {
				readHeader(dataStream, true);
			} else {
				readLegacy(dataStream, true);
			}
			dataStream.close();
			byteStream.close();
			Object releasedData = null;
			Object releasedBytes = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sets packed before reading, so this is the only constructor that can read the legacy layout.
	 */
	public Avatar(byte[] data, boolean packed, boolean cacheable) {
		try {
			this.cacheable = cacheable;
			this.packed = packed;
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			if (packed) {
				readHeader(dataStream, true);
			} else {
				readLegacy(dataStream, true);
			}
			dataStream.close();
			byteStream.close();
			Object releasedData = null;
			Object releasedBytes = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void resetMirror() {
		setMirrored(false);
	}

	/**
	 * Passes lvl to setFrame on every sprite in parts; nothing happens while parts is null, as it
	 * is after readLegacy finds equipment.
	 */
	public void setLevel(int lvl) {
		this.level = lvl;
		if (parts != null) {
			for (int i = 0; i < parts.length; ++i) {
				parts[i].setFrame(lvl);
			}
		}
	}

	/**
	 * Allocates each cache and its timestamp array at the current capacity; must run before
	 * loadPart or releaseStaleCaches.
	 */
	public static void initCaches() {
		new String();
		helmetCache = new Sprite2[helmetCapacity];
		helmetLastUsed = new long[helmetCapacity];
		clothCache = new Sprite2[clothCapacity];
		clothLastUsed = new long[clothCapacity];
      weaponCache = new Sprite2[weaponCapacity];
      weaponLastUsed = new long[weaponCapacity];
      shieldCache = new Sprite2[shieldCapacity];
      shieldLastUsed = new long[shieldCapacity];
      effectCache = new Sprite2[effectCapacity];
      effectLastUsed = new long[effectCapacity];
      rideCache = new Sprite2[rideCapacity];
      rideLastUsed = new long[rideCapacity];
      Object cleared = null;
	}

	// Loads (or reuses) the cached equipment sprite of the given type and color, stamping its last use
	private Sprite2 loadPart(int type, int color) {
    String fileName = null;
    // A negative color means no sprite; otherwise color is both the cache index and the file name
    // suffix, e.g. type 2 with color 7 loads weapon7.idg into weaponCache[7].
    if (color < 0) {
      return null;
    } else {
      switch(type) {
      case 0:
        // The stamp is written even on a cache hit, so any use within 500 ticks keeps the sprite
        // alive; prepareCache runs only on the first load.
        helmetLastUsed[color] = GameScreen.tickCount;
        if (helmetCache[color] == null) {
          fileName = "helmet" + color + ".idg";
          helmetCache[color] = ResourceCache.loadImage(fileName, false);
			helmetCache[color].frameSet.prepareCache();

        }

        return helmetCache[color];
      case 1:
        clothLastUsed[color] = GameScreen.tickCount;
        if (clothCache[color] == null) {
          fileName = "cloth" + color + ".idg";
          clothCache[color] = ResourceCache.loadImage(fileName, false);
			clothCache[color].frameSet.prepareCache();

        }

        return clothCache[color];
      case 2:
        weaponLastUsed[color] = GameScreen.tickCount;
        if (weaponCache[color] == null) {
          fileName = "weapon" + color + ".idg";
			weaponCache[color] = ResourceCache.loadImage(fileName, false);
			weaponCache[color].frameSet.prepareCache();
        }

        return weaponCache[color];
      case 3:
        shieldLastUsed[color] = GameScreen.tickCount;
        if (shieldCache[color] == null) {
          fileName = "shield" + color + ".idg";
			shieldCache[color] = ResourceCache.loadImage(fileName, false);
			shieldCache[color].frameSet.prepareCache();

        }

        return shieldCache[color];
      case 4:
        effectLastUsed[color] = GameScreen.tickCount;
        if (effectCache[color] == null) {
          fileName = "texiao" + color + ".idg";
			effectCache[color] = ResourceCache.loadImage(fileName, false);
			effectCache[color].frameSet.prepareCache();
        }

        return effectCache[color];
      case 5:
        rideLastUsed[color] = GameScreen.tickCount;
        if (rideCache[color] == null) {
          fileName = "ride" + color + ".idg";
			rideCache[color] = ResourceCache.loadImage(fileName, false);
			rideCache[color].frameSet.prepareCache();

        }

        return rideCache[color];
      // Types above 5, such as the 255 type of unrecognized packed parts, get no cached sprite.
      default:
        return null;
      }
    }
  }

	// Frees cached equipment sprites not used for more than 500 ticks
	public static void releaseStaleCaches() {
		String fileName = null;
		int index;

		// An entry is freed only when strictly more than 500 ticks have passed: at tick 1000 a
		// stamp of 499 is freed but 500 is kept. Each free releases the sprite, drops the
		// ResourceCache entry by the same file name loadPart used, and nulls the slot so the next
		// loadPart reloads it.
		for (index = 0; index < helmetCapacity; ++index) {
			if (helmetCache[index] != null) {
				if (GameScreen.tickCount - helmetLastUsed[index] > 500L) {
					fileName = "helmet" + index + ".idg";
					helmetCache[index].release();
					ResourceCache.release(fileName);
					helmetCache[index] = null;
				}
			}
		}

		for (index = 0; index < clothCapacity; ++index) {
			if (clothCache[index] != null) {
				if (GameScreen.tickCount - clothLastUsed[index] > 500L) {
					fileName = "cloth" + index + ".idg";
					clothCache[index].release();
					ResourceCache.release(fileName);
					clothCache[index] = null;
				}
			}
		}

      for(index = 0; index < weaponCapacity; ++index) {
        if (weaponCache[index] != null) {
          if (GameScreen.tickCount - weaponLastUsed[index] > 500L) {
          fileName = "weapon" + index + ".idg";
          weaponCache[index].release();
          ResourceCache.release(fileName);
          weaponCache[index] = null;
        }
        }
      }

      for(index = 0; index < shieldCapacity; ++index) {
        if (shieldCache[index] != null) {
          if (GameScreen.tickCount - shieldLastUsed[index] > 500L) {
          fileName = "shield" + index + ".idg";
          shieldCache[index].release();
          ResourceCache.release(fileName);
          shieldCache[index] = null;
        }
        }
      }

      for(index = 0; index < effectCapacity; ++index) {
        if (effectCache[index] != null) {
          if (GameScreen.tickCount - effectLastUsed[index] > 500L) {
          fileName = "texiao" + index + ".idg";
          effectCache[index].release();
          ResourceCache.release(fileName);
          effectCache[index] = null;
        }
        }
      }

		for (index = 0; index < rideCapacity; ++index) {
			if (rideCache[index] != null) {
				if (GameScreen.tickCount - rideLastUsed[index] > 500L) {
					fileName = "ride" + index + ".idg";
					rideCache[index].release();
					ResourceCache.release(fileName);
					rideCache[index] = null;
				}
			}
		}

	}

	/**
	 * Packed layout: base frame byte, two offset shorts, a flag byte, the span table, the
	 * draw-entry table with sizes, then a signed part count and, when load is set, that many UTF
	 * names.
	 */
	private void readHeader(DataInputStream in, boolean load) throws IOException {
	    baseFrame = in.readByte();
		offsetX = in.readShort();
		offsetY = in.readShort();
		flags = in.readByte();
		readFrameTable(in, false);
		readFrameTable(in, true);
		byte partCount = in.readByte();
		if (load) {
			parts = new Sprite2[partCount];
			partNames = new String[partCount];
			partTypes = new int[partCount];

			for (int i = 0; i < partCount; ++i) {
				partNames[i] = in.readUTF();
				// Only these four prefixes get a recolorable type; any other name, texiao or ride
				// included, gets 255 and keeps the sprite loaded here.
				if (partNames[i].startsWith("helmet")) {
					partTypes[i] = 0;
				} else if (partNames[i].startsWith("cloth")) {
					partTypes[i] = 1;
				} else if (partNames[i].startsWith("weapon")) {
				   partTypes[i] = 2;
				} else if (partNames[i].startsWith("shield")) {
				   partTypes[i] = 3;
			    } else {
				   partTypes[i] = 255;
			    }

			    parts[i] = ResourceCache.loadImage(partNames[i], cacheable);
			}
		}
	}

	/**
	 * Each frame is a byte count of ints, followed by a size int when withSizes is set; counts are
	 * masked to 0-255. With sizes the result becomes packedFrames and frameSize, without them
	 * frameSpans.
	 */
	private void readFrameTable(DataInputStream in, boolean withSizes) throws IOException {
		int frameCount = in.readByte() & 255;
		int[][] result = new int[frameCount][];

		int[] sizes = null;
		if (withSizes) {
			sizes = new int[frameCount];
		}

		for (int i = 0; i < frameCount; ++i) {
			int spanCount = in.readByte() & 255;
			result[i] = new int[spanCount];

			int j;
			for (j = 0; j < spanCount; ++j) {
				result[i][j] = in.readInt();
			}

			if (withSizes) {
				sizes[i] = in.readInt();
			}
		}

		if (withSizes) {
			packedFrames = result;
			frameSize = sizes;
		} else {
			frameSpans = result;
		}
	}

	/**
	 * Legacy layout: the same header fields, the span table, the per-slot sprite tables, then a
	 * part count and names. Names with an equipment prefix are not loaded here, since recolor
	 * fetches those sprites from the caches.
	 */
	private void readLegacy(DataInputStream in, boolean load) throws IOException {
    baseFrame = in.readByte();
    offsetX = in.readShort();
    offsetY = in.readShort();
    flags = in.readByte();
    readFrameParts(in);
    readFrameSprites(in);
    boolean hasEquipment = false;
    byte partCount = in.readByte();
    if (load) {
      parts = new Sprite2[partCount];
      partNames = new String[partCount];

      for(int i = 0; i < partCount; ++i) {
        partNames[i] = in.readUTF();
        if (partNames[i].startsWith("helmet")) {
          hasEquipment = true;
        } else if (partNames[i].startsWith("cloth")) {
          hasEquipment = true;
        } else if (partNames[i].startsWith("weapon")) {
          hasEquipment = true;
        } else if (partNames[i].startsWith("shield")) {
             hasEquipment = true;
        } else if (partNames[i].startsWith("texiao")) {
             hasEquipment = true;
          // Parses the digits between the six-character prefix and the first '.' (char code 46),
          // so texiao3.idg sets color4 to 3.
          int dotIndex = partNames[i].indexOf(46);
          String number = partNames[i].substring(6, dotIndex);
          color4 = (byte)Integer.valueOf(number).intValue();
        } else if (partNames[i].startsWith("ride")) {
          hasEquipment = true;
        } else {
          parts[i] = ResourceCache.loadImage(partNames[i], cacheable);
        }
      }

      // Equipment sprites are loaded on demand through the shared caches
      if (hasEquipment) {
        // One equipment name discards the whole array, including sprites just loaded for other
        // names, and the non-recolor draw paths index parts, so such avatars are drawn with
        // recolor set.
        parts = null;
      }
    }

  }

	/**
	 * Same reading as readFrameTable without sizes; it always fills frameSpans.
	 */
	private void readFrameParts(DataInputStream in) throws IOException {
		int frameCount = in.readByte() & 255;
		int[][] result = new int[frameCount][];

		for (int i = 0; i < frameCount; ++i) {
			int spanCount = in.readByte() & 255;
			result[i] = new int[spanCount];

			for (int j = 0; j < spanCount; ++j) {
				result[i][j] = in.readInt();
			}
		}

		frameSpans = result;
	}

	/**
	 * Per frame: a slot count; per slot a slot id and a color count; per color an entry count, a
	 * color byte and that many (short depth, int entry) pairs; then the frame's size int. Only the
	 * outer two counts are masked to 0-255, the rest are signed bytes.
	 */
	private void readFrameSprites(DataInputStream in) throws IOException {
		int frameCount = in.readByte() & 255;
		partPacked = new int[frameCount][][][];
		partDepths = new short[frameCount][][][];
		partColors = new byte[frameCount][][];
		partSlots = new byte[frameCount][];
		frameSize = new int[frameCount];

		for (int i = 0; i < frameCount; ++i) {
			int slotCount = in.readByte() & 255;
			partPacked[i] = new int[slotCount][][];
			partDepths[i] = new short[slotCount][][];
			partColors[i] = new byte[slotCount][];
			partSlots[i] = new byte[slotCount];

			// The arrays are filled by position j, but the draw paths look them up by slot id, so
			// slot ids are expected to equal their positions.
			for (int j = 0; j < slotCount; ++j) {
				partSlots[i][j] = in.readByte();
				byte colorCount = in.readByte();
				partColors[i][j] = new byte[colorCount];
				partPacked[i][j] = new int[colorCount][];
				partDepths[i][j] = new short[colorCount][];

				for (int k = 0; k < colorCount; ++k) {
					byte partCount = in.readByte();
                        try {
                            partColors[i][j][k] = in.readByte();
                        } catch (Exception ignored) {

                        }
                        partPacked[i][j][k] = new int[partCount];
                        partDepths[i][j][k] = new short[partCount];

					for (int l = 0; l < partCount; ++l) {
						partDepths[i][j][k][l] = in.readShort();
						partPacked[i][j][k][l] = in.readInt();
					}
				}
			}

			frameSize[i] = in.readInt();
		}

	}

	/**
	 * Rebuilds every part's frame cache for the given orientation; a null parts array is skipped.
	 */
	public void setMirrored(boolean mirrored) {
		if (parts != null) {
			for (int i = 0; i < parts.length; ++i) {
				parts[i].frameSet.buildCache(mirrored);
			}
		}

	}

	/**
	 * Clips to a 28 by 28 box at (x, y) and draws baseFrame shifted by the header offsets, e.g.
	 * offsets (10, 20) at (100, 100) draw from (90, 80); the clip is then reset to the full screen
	 * rather than restored.
	 */
	public void paint(Graphics g, int x, int y) {
	    g.setClip(x, y, 28, 28);
		paintFrame(g, baseFrame, x - offsetX, y - offsetY);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public void paintFrame(Graphics g, int frame, int x, int y) {
      if (frameImages != null) {
         if (frameImages[frame] == null) {
            int width = frameSize[frame] >> 16;
            int height = frameSize[frame] & 255;
            int[] pixels = new int[width * height];
            drawToBuffer(pixels, frame, width, 0, 0);
            frameImages[frame] = Image.createRGBImage(pixels, width, height, true);
            Object cleared = null;
         }

         int[] offset = getFrameOffset(frame);
         g.drawImage(frameImages[frame], x - offset[0], y - offset[1], 20);
      } else {
         int i;
         int entry;
         if (packed) {
            // Entries are drawn in stored order, so later ones cover earlier ones. Bits 29-31 pick
            // the part, 21-28 the sprite frame, 18-20 the transform, 9-17 dx and 0-8 dy; dx and dy
            // are 9-bit two's complement, so 510 becomes -2.
            int[] frameParts = packedFrames[frame];

            for(i = 0; i < frameParts.length; ++i) {
               entry = frameParts[i];
               int partIndex = entry >> 29 & 7;
               int spriteFrame = entry >> 21 & 255;
               int transform = entry >> 18 & 7;
               int dx = entry >> 9 & 511;
               if (dx > 255) {
                  dx -= 512;
               }

               int dy = entry & 511;
               if (dy > 255) {
                  dy -= 512;
               }

               // With recolor, parts of types 0-3 are swapped for the cached sprite of that type's
               // color and the swap is stored back into parts; a negative color yields null and
               // the entry is skipped. partTypes is only set by readHeader with load true.
               if (recolor && partTypes[partIndex] <= 3) {
                  int type = partTypes[partIndex];
                  parts[partIndex] = loadPart(type, type == 0 ? color0 : type == 1 ? color1 : type == 2 ? color2 : color3);
                  if (parts[partIndex] == null) {
                     continue;
                  }
               }

               if (parts[partIndex] != null) {
                  parts[partIndex].drawFrameTransformed(g, spriteFrame, x + dx, y + dy, transform);
               }
            }
         } else {
            Object cleared = null;
            int total = 0;
            int count = 0;

            // Walks slots from last to first and each variant's entries in reverse, copying them
            // into the shared order buffers with their depth, slot and chosen color.
            for(i = partSlots[frame].length - 1; i >= 0; --i) {
               byte slot = partSlots[frame][i];
               byte colorPos = 0;
               byte color;
               if (recolor) {
                  switch(slot) {
                  case 0:
                     // Slots 0 and 1 fall back to color 0 and keep it in the field; slots 2, 3 and
                     // 5 with -1 are not drawn; slot 4 takes color4 as is.
                     if (color0 == -1) {
                        color0 = 0;
                     }

                     color = color0;
                     break;
                  case 1:
                     if (color1 == -1) {
                        color1 = 0;
                     }

                     color = color1;
                     break;
                  case 2:
                     if (color2 == -1) {
                        continue;
                     }

                     color = color2;
                     break;
                  case 3:
                     if (color3 == -1) {
                        continue;
                     }

                     color = color3;
                     break;
                  case 4:
                     color = color4;
                     break;
                  case 5:
                     if (color5 == -1) {
                        continue;
                     }

                     color = color5;
                     break;
                  default:
                     color = 0;
                  }
               } else {
                  color = 0;
               }

               // Finds the variant whose color matches; with no match colorPos stays 0, the first
               // variant.
               for(byte k = 0; k < partColors[frame][slot].length; ++k) {
                  if (partColors[frame][slot][k] == color) {
                     colorPos = k;
                     break;
                  }
               }

               if (partPacked[frame][slot].length > 0 && partPacked[frame][slot][colorPos] != null) {
                  total += partPacked[frame][slot][colorPos].length;

                  for(int k = partPacked[frame][slot][colorPos].length - 1; k >= 0; --k) {
                     orderedParts[count] = partPacked[frame][slot][colorPos][k];
                     orderDepths[count] = partDepths[frame][slot][colorPos][k];
                     orderSlots[count] = slot;
                     orderColors[count] = color;
                     ++count;
                  }
               }
            }

            // Sort the collected parts by depth
            for(i = total - 1; i >= 0; --i) {
               // Each pass over i moves the smallest remaining depth to position i, so the arrays
               // end in descending depth, e.g. [3,1,2] becomes [3,2,1]. The draw loop runs from
               // the end, so lower depths draw first and higher ones on top.
               for(int j = i - 1; j >= 0; --j) {
                  if (orderDepths[i] > orderDepths[j]) {
                     short depth = orderDepths[i];
                     orderDepths[i] = orderDepths[j];
                     orderDepths[j] = depth;
                     int packedEntry = orderedParts[i];
                     orderedParts[i] = orderedParts[j];
                     orderedParts[j] = packedEntry;
                     byte slot = orderSlots[i];
                     orderSlots[i] = orderSlots[j];
                     orderSlots[j] = slot;
                     byte color = orderColors[i];
                     orderColors[i] = orderColors[j];
                     orderColors[j] = color;
                  }
               }
            }

            for(i = total - 1; i >= 0; --i) {
               entry = orderedParts[i];
               int dy = entry & 511;
               if (dy > 255) {
                  dy -= 512;
               }

               int dx = entry >> 9 & 511;
               if (dx > 255) {
                  dx -= 512;
               }

               int transform = entry >> 18 & 7;
               int spriteFrame = entry >> 21 & 255;
               Sprite2 sprite;
               if (recolor) {
                  // Falls back to the slot's color 0 sprite when the chosen color loads nothing,
                  // and skips the entry only if both are null.
                  sprite = loadPart(orderSlots[i], orderColors[i]);
                  if (sprite == null) {
                     sprite = loadPart(orderSlots[i], 0);
                  }
                  if (sprite == null) {
                     continue;
                  }

                  byte defaultColor = 0;
                  if (orderSlots[i] == 0) {
                     defaultColor = defaultColor0;
                  } else if (orderSlots[i] == 1) {
                     defaultColor = defaultColor1;
                  } else if (orderSlots[i] == 2) {
                     defaultColor = defaultColor2;
                  } else if (orderSlots[i] == 3) {
                     defaultColor = defaultColor3;
                  } else if (orderSlots[i] == 4) {
                     defaultColor = defaultColor4;
                  } else if (orderSlots[i] == 5) {
                     defaultColor = defaultColor5;
                  }

                  sprite.setFrame(defaultColor);
               } else {
                  // Without recolor the slot id indexes parts directly.
                  sprite = parts[orderSlots[i]];
               }

               sprite.drawFrameTransformed(g, spriteFrame, x + dx, y + dy, transform);
            }
         }

      }
	}

	/**
	 * Returns how far the frame's leftmost and topmost entries reach past its origin, as positive
	 * shifts. In the packed layout totalParts stays 0, so getOffsetBounds scans the whole frame
	 * array; the legacy layout first gathers the entries chosen for the current colors into
	 * orderedParts and passes their count.
	 */
	public int[] getFrameOffset(int frameIndex) {
		int totalParts = 0;
		int[] partData;
		if (packed) {
			partData = packedFrames[frameIndex];
		} else {
			int partSum = 0;

			for(int slot = partSlots[frameIndex].length - 1; slot >= 0; --slot) {
				byte slotData = partSlots[frameIndex][slot];
				byte slotIndex = 0;
				byte color;
				if (recolor) {
					switch(slotData) {
					case 0:
						// Same color choice as paintFrame, including turning color0 or color1 from
						// -1 into 0, so this query can change those fields.
						if (color0 == -1) {
							color0 = 0;
						}

						color = color0;
						break;
					case 1:
						if (color1 == -1) {
							color1 = 0;
						}

						color = color1;
						break;
					case 2:
						if (color2 == -1) {
							continue;
						}

						color = color2;
						break;
					case 3:
						if (color3 == -1) {
							continue;
						}

						color = color3;
						break;
					case 4:
						color = color4;
						break;
					case 5:
						if (color5 == -1) {
							continue;
						}

						color = color5;
						break;
					default:
						color = 0;
					}
				} else {
					color = 0;
				}

				for(byte colorVal = 0; colorVal < partColors[frameIndex][slotData].length; ++colorVal) {
					if (partColors[frameIndex][slotData][colorVal] == color) {
						slotIndex = colorVal;
						break;
					}
				}

				if (partPacked[frameIndex][slotData].length > 0 && partPacked[frameIndex][slotData][slotIndex] != null) {
					partSum += partPacked[frameIndex][slotData][slotIndex].length;

					for(int k = partPacked[frameIndex][slotData][slotIndex].length - 1; k >= 0; --k) {
						orderedParts[totalParts] = partPacked[frameIndex][slotData][slotIndex][k];
						++totalParts;
					}
				}
			}

			partData = orderedParts;
		}

		return getOffsetBounds(partData, totalParts);
	}

	/**
	 * Takes the minimum dx and dy over the first availCount entries, or over all of entries when
	 * availCount is 0 or less, and returns them negated. Entries with dx -5 and 3 and dy -2 and 4
	 * give {5, 2}; with no entries it returns {-512, -512}.
	 */
	public int[] getOffsetBounds(int[] entries, int availCount) {
		int minX = 512;
		int minY = 512;
		int count = availCount;
		if (availCount <= 0) {
			count = entries.length;
		}

		for(int i = 0; i < count; ++i) {
			int instruction = entries[i];
			int dx = instruction >> 9 & 511;
			if (dx > 255) {
				dx -= 512;
			}

			int dy = instruction & 511;
			if (dy > 255) {
				dy -= 512;
			}

			if (minX > dx) {
				minX = dx;
			}

			if (minY > dy) {
				minY = dy;
			}
		}

		minX = -minX;
		minY = -minY;
		return new int[]{minX, minY};
	}

	/**
	 * Blits a frame into an int pixel buffer rowWidth pixels wide, shifted by getOffsetBounds so
	 * the frame's top-left reach lands at (destX, destY).
	 */
	public void drawToBuffer(int[] buffer, int frameIndex, int rowWidth, int destX, int destY) {
		if (packed) {
			// This local hides the parts field, so the sprites are read through this.parts.
			int[] parts = packedFrames[frameIndex];
			int[] bounds = getOffsetBounds(parts, -1);
			int minX = bounds[0];
			int minY = bounds[1];

			for(int i = 0; i < parts.length; ++i) {
				int instruction = parts[i];
				int partIndex = instruction >> 29 & 7;
				int spritePart = instruction >> 21 & 255;
				int transform = instruction >> 18 & 7;
				int dx = instruction >> 9 & 511;
				if (dx > 255) {
					dx -= 512;
				}

				int dy = instruction & 511;
				if (dy > 255) {
					dy -= 512;
				}

				// Parts whose frameSet is null are skipped.
				if (this.parts[partIndex].frameSet != null) {
					this.parts[partIndex].frameSet.blitFrame(buffer, rowWidth, spritePart, destX + dx + minX, destY + dy + minY, transform);
				}
			}
		} else {
			Object cleared = null;
			int total = 0;
			int count = 0;

			for(int slotPos = partSlots[frameIndex].length - 1; slotPos >= 0; --slotPos) {
				byte slot = partSlots[frameIndex][slotPos];
				byte colorPos = 0;
				byte color;
				if (recolor) {
					switch(slot) {
					case 0:
						if (color0 == -1) {
							color0 = 0;
						}

						color = color0;
						break;
					case 1:
						if (color1 == -1) {
							color1 = 0;
						}

						color = color1;
						break;
					case 2:
						if (color2 == -1) {
							continue;
						}

						color = color2;
						break;
					case 3:
						if (color3 == -1) {
							continue;
						}

						color = color3;
						break;
					case 4:
						color = color4;
						break;
					case 5:
						if (color5 == -1) {
							continue;
						}

						color = color5;
						break;
					default:
						color = 0;
					}
				} else {
					color = 0;
				}

				for(byte k = 0; k < partColors[frameIndex][slot].length; ++k) {
					if (partColors[frameIndex][slot][k] == color) {
						colorPos = k;
						break;
					}
				}

				if (partPacked[frameIndex][slot].length > 0 && partPacked[frameIndex][slot][colorPos] != null) {
					total += partPacked[frameIndex][slot][colorPos].length;

					for(int i = partPacked[frameIndex][slot][colorPos].length - 1; i >= 0; --i) {
						orderedParts[count] = partPacked[frameIndex][slot][colorPos][i];
						orderDepths[count] = partDepths[frameIndex][slot][colorPos][i];
						orderSlots[count] = slot;
						orderColors[count] = color;
						++count;
					}
				}
			}

			// Bounds are taken before sorting, since the minimum does not depend on order.
			int[] bounds = getOffsetBounds(orderedParts, count);
			int minX = bounds[0];
			int minY = bounds[1];

			// Sort the collected parts by depth
			for(int i = total - 1; i >= 0; --i) {
				for(int j = i - 1; j >= 0; --j) {
					if (orderDepths[i] > orderDepths[j]) {
						short depth = orderDepths[i];
						orderDepths[i] = orderDepths[j];
						orderDepths[j] = depth;
						int packedInstruction = orderedParts[i];
						orderedParts[i] = orderedParts[j];
						orderedParts[j] = packedInstruction;
						byte slot = orderSlots[i];
						orderSlots[i] = orderSlots[j];
						orderSlots[j] = slot;
						byte color = orderColors[i];
						orderColors[i] = orderColors[j];
						orderColors[j] = color;
					}
				}
			}

			for(int spriteIndex = total - 1; spriteIndex >= 0; --spriteIndex) {
				int instruction = orderedParts[spriteIndex];
				int dy = instruction & 511;
				if (dy > 255) {
					dy -= 512;
				}

				int dx = instruction >> 9 & 511;
				if (dx > 255) {
					dx -= 512;
				}

				int transform = instruction >> 18 & 7;
				int partFrame = instruction >> 21 & 255;
				Sprite2 part;
				if (recolor) {
					// Unlike paintFrame there is no fallback to color 0; a null sprite is skipped
					// at the blit.
					part = loadPart(orderSlots[spriteIndex], orderColors[spriteIndex]);
					byte defaultColor = 0;
					if (orderSlots[spriteIndex] == 0) {
						defaultColor = defaultColor0;
					} else if (orderSlots[spriteIndex] == 1) {
						defaultColor = defaultColor1;
					} else if (orderSlots[spriteIndex] == 2) {
						defaultColor = defaultColor2;
					} else if (orderSlots[spriteIndex] == 3) {
						defaultColor = defaultColor3;
					} else if (orderSlots[spriteIndex] == 4) {
						defaultColor = defaultColor4;
					} else if (orderSlots[spriteIndex] == 5) {
						defaultColor = defaultColor5;
					}

					if (part != null) {
						part.setFrame(defaultColor);
					}
				} else {
					part = parts[orderSlots[spriteIndex]];
				}

				if (part != null && part.frameSet != null) {
					part.frameSet.blitFrame(buffer, rowWidth, partFrame, destX + dx + minX, destY + dy + minY, transform);
				}
			}
		}

	}

	/**
	 * Sums the low 4 bits of each span in the frame's row, e.g. widths 4, 6 and 3 give 13; a
	 * frameIndex past the table gives 0, while a negative one throws.
	 */
	public int getFrameWidth(int frameIndex) {
		if (frameIndex >= frameSpans.length) {
			return 0;
		} else {
			int[] spans = frameSpans[frameIndex];
			int totalWidth = 0;

			for(int spanIndex = spans.length - 1; spanIndex >= 0; --spanIndex) {
				int spanEntry = spans[spanIndex];
				totalWidth += spanEntry & 15;
			}

			return totalWidth;
		}
	}

	/**
	 * x is an offset along the row's spans, not a screen position. The span covering it supplies
	 * the frame index from its top byte, e.g. with widths 4, 6 and 3, x 7 falls in the second
	 * span; paintFrame then draws that frame with y and clip as its position. If no span covers x,
	 * nothing is drawn.
	 */
	public void paintAt(Graphics g, int frameIndex, int x, int y, int clip) {
		try {
			int[] probe = frameSpans[frameIndex];
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		int[] spans = frameSpans[frameIndex];
		int accumulatedX = 0;

		for(int i = 0; i < spans.length; ++i) {
			int spanWidth = spans[i] & 15;
			if (x >= accumulatedX && x < accumulatedX + spanWidth) {
				int partIndex = spans[i] >> 24 & 255;
				paintFrame(g, partIndex, y, clip);
				return;
			}

			accumulatedX += spanWidth;
		}

	}

	/**
	 * Width from frameSize of the frame named by the span at offset, or 0 when no span covers it.
	 */
	public int getCellWidth(int frameIndex, int offset) {
		int partIndex = findSpanPart(frameIndex, offset);
		return partIndex < 0 ? 0 : frameSize[partIndex] >> 16;
	}

	public int getCellHeight(int frameIndex, int offset) {
		int partIndex = findSpanPart(frameIndex, offset);
		return partIndex < 0 ? 0 : frameSize[partIndex] & 255;
	}

	/**
	 * Counts span-table rows; the packed and legacy frame tables are read with their own counts.
	 */
	public int getFrameCount() {
		return frameSpans.length;
	}

	public int getFrameWidthSafe(int frameIndex) {
		if (frameIndex >= frameSpans.length) {
			return 0;
		} else {
			int[] spans = frameSpans[frameIndex];
			int totalWidth = 0;

			for(int spanIndex = spans.length - 1; spanIndex >= 0; --spanIndex) {
				int spanEntry = spans[spanIndex];
				totalWidth += spanEntry & 15;
			}

			return totalWidth;
		}
	}

	/**
	 * Releases each part name from ResourceCache, last first, and clears partNames so a second
	 * call does nothing; parts itself is kept.
	 */
	public void stop() {
		if (partNames != null) {
			for(int nameIndex = partNames.length - 1; nameIndex >= 0; --nameIndex) {
				ResourceCache.release(partNames[nameIndex]);
			}

			partNames = null;
		}

	}

	/**
	 * Returns the whole span covering offset, or -1 when none does; offsets start at 0 on the
	 * row's first span and each span covers width values.
	 */
	private int findSpanEntry(int frameIndex, int offset) {
		if (frameIndex >= frameSpans.length) {
			return -1;
		} else {
			int[] spans = frameSpans[frameIndex];
			int accumulatedX = 0;

			for(int i = 0; i < spans.length; ++i) {
				int spanWidth = spans[i] & 15;
				if (offset >= accumulatedX && offset < accumulatedX + spanWidth) {
					return spans[i];
				}

				accumulatedX += spanWidth;
			}

			return -1;
		}
	}

	/**
	 * Like findSpanEntry but returns the span's top byte, a frame index 0-255.
	 */
	private int findSpanPart(int frameIndex, int offset) {
		if (frameIndex >= frameSpans.length) {
			return -1;
		} else {
			int[] spans = frameSpans[frameIndex];
			int accumulatedX = 0;

			for(int i = 0; i < spans.length; ++i) {
				int spanWidth = spans[i] & 15;
				if (offset >= accumulatedX && offset < accumulatedX + spanWidth) {
					return spans[i] >> 24 & 255;
				}

				accumulatedX += spanWidth;
			}

			return -1;
		}
	}

	/**
	 * Fills out with the x offset, the y offset minus 3, the width and the height plus 12 for the
	 * span covering offset and returns 1, or returns -1 when none does. Offsets are 10-bit two's
	 * complement, so a field of 1020 gives -4; out needs at least four slots.
	 */
	public int computeBox(int frameIndex, int offset, int[] out) {
		int spanData = findSpanEntry(frameIndex, offset);
		if (spanData == -1) {
			return -1;
		} else {
			int offsetX = spanData >> 14 & 1023;
			if (offsetX > 511) {
				offsetX -= 1024;
			}

			int offsetY = spanData >> 4 & 1023;
			if (offsetY > 511) {
				offsetY -= 1024;
			}

			int partIndex = spanData >> 24 & 255;
			if (partIndex < 0) {
				partIndex = 0;
			}

			int partWidth = frameSize[partIndex] >> 16;
			int partHeight = frameSize[partIndex] & 255;
			out[0] = offsetX;
			out[1] = offsetY - 3;
			out[2] = partWidth;
			out[3] = partHeight + 12;
			return 1;
		}
	}
}
