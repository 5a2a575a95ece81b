/*
 * Reads map data through FileCache streams. Each "worldmap<id>.map" file starts with a UTF title,
 * then width and height shorts, then one short per cell in row-major order. A cell whose word has
 * bit 0x4000 set is followed by an int and a UTF string, so every reader here reads those even
 * when it discards them, to keep the stream aligned. loadTiles also records the dimensions in the
 * static mapWidth and mapHeight. Area numbers come from a "mapArea" table loaded once into a
 * static Hashtable, and object layers come from a separate "worldmapobj<id>.map" file. Read
 * failures are swallowed and give null, 0, or whatever was collected before the failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class MapLoader {
	/**
	 * Set only by loadTiles from the file header, so they hold the size of the most recently
	 * loaded tile grid.
	 */
	public static int mapWidth, mapHeight;
	private static Hashtable areaTable;

	public static int getArea(int mapId) {
		// The table is created before reading, so a failed read leaves it empty or partly filled
		// and it is never reloaded.
		if (areaTable == null) {
			areaTable = new Hashtable();
			try {
				DataInputStream stream = new DataInputStream(
						FileCache.openStream("mapArea"));
				// Layout of "mapArea": an int count, then that many pairs of ints, the map id and
				// its area.
				int count = stream.readInt();
				for (int i = 0; i < count; i++) {
					int id = stream.readInt();
					int area = stream.readInt();
					areaTable.put(new Integer(id), new Integer(area));
				}
				stream.close();
				stream = null;
			} catch (Exception e) {
			}
		}
		if (areaTable != null) {
			Integer ret = (Integer) areaTable.get(new Integer(mapId));
			if (ret != null) {
				return ret.intValue();
			}
		}
		// 0 for an id missing from the table or when the table could not be read.
		return 0;
	}

	public static String readMapTitle(int mapId) {
		try {
			// Only the leading UTF title is read; null when the file cannot be opened or read.
			StringBuffer buf = new StringBuffer("worldmap");
			buf.append(mapId);
			buf.append(".map");
			String filename = buf.toString();
			DataInputStream dis = new DataInputStream(
					FileCache.openStream(filename));

			buf = null;
			String title = dis.readUTF();
			dis.close();
			dis = null;
			return title;
		} catch (Exception e) {
		}
		return null;
	}

	public static short[][] loadTiles(int mapId) {
		InputStream is = null;
		DataInputStream dis = null;
		short[][] words = (short[][]) null;
		try {
			StringBuffer buf = new StringBuffer("worldmap");
			buf.append(mapId).append(".map");
			is = FileCache.openStream(buf.toString());
			dis = new DataInputStream(is);
			// Skips the title so the stream is positioned at the width and height.
			dis.readUTF();
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
			words = new short[mapHeight][mapWidth];
			if (words == null) {
				return (short[][]) null;
			}
			for (int i = 0; i < mapHeight; i++) {
				for (int j = 0; j < mapWidth; j++) {
					short word = dis.readShort();
					// Bit 0x4000 marks a cell carrying extra data: the low 14 bits are kept as the
					// tile, and the trailing int and UTF are consumed. Example: word 0x4005 stores
					// tile 5.
					if ((word & 0x4000) == 0) {
						words[i][j] = ((short) word);
					} else {
						words[i][j] = ((short) (word & 0x3FFF));
						dis.readInt();
						dis.readUTF();
					}
				}
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
			buf = null;
		} catch (Exception e) {
		}
		// null if the header could not be read; if a read fails partway through the grid, the
		// remaining cells stay 0.
		return words;
	}

	/**
	 * Get flagged cells
	 *
	 * @param mode 0 = return (row << 16) + column, otherwise the cell's info value
	 */
	public static int[] getFlaggedCells(int mapId, int mode) {
		DataInputStream dis = null;
		Vector values = new Vector();
		try {
			StringBuffer filename = new StringBuffer("worldmap");
			filename.append(mapId).append(".map");
			dis = new DataInputStream(FileCache.openStream(filename.toString()));
			dis.readUTF();
			short mapWidth = dis.readShort();
			short mapHeight = dis.readShort();
			values = new Vector();
			for (int i = 0; i < mapHeight; i++) {
				for (int j = 0; j < mapWidth; j++) {
					short word = dis.readShort();
					if ((word & 16384) != 0) {
						int infoData = dis.readInt();
						dis.readUTF();

						// In mode 0 the row goes in the high 16 bits and the column in the low
						// ones, e.g. row 3, column 7 gives 0x30007.
						if (mode == 0) {
							values.addElement(new Integer((i << 16) + (j)));
						} else {
							values.addElement(new Integer(infoData));
						}
					}
				}
			}
			dis.close();
			dis = null;
			filename = null;
		} catch (Exception e) {
		}
		// Values gathered before an exception are still returned; an unreadable file gives an
		// empty array.
		int[] result = new int[values.size()];
		for (int n = 0; n < values.size(); n++) {
			result[n] = ((Integer) values.elementAt(n)).intValue();
		}
		values = null;
		return result;
	}

	/**
	 * Collects the strings of flagged cells in the same row-major order as getFlaggedCells, so
	 * index k matches between both results for the same map.
	 */
	public static String[] getFlaggedNames(int mapId) {
		DataInputStream dis = null;
		Vector v = new Vector();
		try {
			StringBuffer buf = new StringBuffer("worldmap");
			buf.append(mapId).append(".map");
			dis = new DataInputStream(
					FileCache.openStream(buf.toString()));
			dis.readUTF();
			short cols = dis.readShort();
			short rows = dis.readShort();
			v = new Vector();
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					short word = dis.readShort();
					if ((word & 16384) != 0) {
						dis.readInt();
						String str = dis.readUTF();
						v.addElement(str);
					}
				}
			}
			dis.close();
			dis = null;
			buf = null;
		} catch (Exception e) {
		}
		String[] arrName = new String[v.size()];
		for (int k = 0; k < v.size(); k++) {
			arrName[k] = ((String) v.elementAt(k));
		}
		v = null;
		return arrName;
	}

	public static short[] getObjectLayer(int mapId, int field) {
		int count = 0;

		short[] layer = null;
		try {
			StringBuffer buf = new StringBuffer("worldmapobj");
			buf.append(mapId).append(".map");
			InputStream is = FileCache.openStream(buf
					.toString());
			DataInputStream dis = new DataInputStream(
					is);
			// The file holds a short entry count, then three shorts per entry; at most one value
			// per entry is stored, so a field outside 0 to 2 leaves the array all zeros. Example:
			// field 1 keeps the second short of each triple.
			int entries = dis.readShort();
			layer = new short[entries];
			// each entry holds three shorts; only the one at position "field" is kept
			for (int k = 0; k < entries; k++) {
				int position = 0;
				short first = dis.readShort();
				if (position == field) {
					layer[count] = ((short) first);
					count++;
				}
				position++;
				short second = dis.readShort();
				if (position == field) {
					layer[count] = ((short) second);
					count++;
				}
				position++;
				short third = dis.readShort();
				if (position == field) {
					layer[count] = ((short) third);
					count++;
				}
				position++;
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
			buf = null;
		} catch (Exception e) {
		}
		// null only if the file cannot be opened or its count cannot be read.
		return layer;
	}
}
