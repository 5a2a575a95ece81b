package unnamed;

import java.util.Vector;

/**
 * Tile-rectangle hit scanner. {@link #weigh} supplies the scanned box
 * and may abort the scan by returning a negative value.
 */
public class TileHitScanner {

    /** indices of matching entries after the most recent {@link #scanTiles} */
    public static int[] hitBuffer = new int[100];
    public static int hitCount = 0;

    // scratch rect reused across calls
    private static int[] box = new int[4];
    private static Vector hits = new Vector(30, 10);

    /**
     * Scans the tile grid around (x,y) for tiles reaching above row y / 16.
     * Packs matches as cell | layer<<16 | weight<<24 into hitBuffer
     * and returns the count (also in hitCount, max 100).
     */
    public int scanTiles(int x, int y, byte weight) {
        hits.removeAllElements();
        if (weigh(box) < 0) return 0;

        int top = y / 16;
        int mid = (y + box[1]) / 16;
        int lo  = (y + box[1] + box[3]) / 16;
        int lf  = (x + box[0]) / 16;
        int rt  = (x + box[0] + box[2]) / 16;

        short row = (short) (lo * BattleUi.mapColumns + rt);
        for (int j = lo; j >= mid; --j) {
            short cell = row;
            for (int i = rt; i >= lf && cell >= 0; --i) {
                // cells past the end of the map are skipped
                if (cell >= BattleUi.cellTiles.length) { --cell; continue; }

                short[] shources = BattleUi.cellTiles[cell];
                int yOff = j;
                int idx = cell;
                for (int k = shources.length - 1; k >= 0; --k) {
                    int len = BattleUi.tileHeight(shources[k]);
                    if (len > 0 && yOff + len > top) {
                        hits.addElement(new Integer(idx | (k << 16) | (weight << 24)));
                    }
                }
                --cell;
            }
            row -= BattleUi.mapColumns;
        }

        hitCount = hits.size();
        if (hitCount > 100) hitCount = 100;
        for (int i = hitCount - 1; i >= 0; --i) {
            hitBuffer[i] = ((Integer) hits.elementAt(i)).intValue();
        }
        return hitCount;
    }

    /** default: every name is accepted */
    public boolean accepts(String name) { return true; }

    /** default: leaves the box as it is and allows the scan */
    public int weigh(int[] box) { return 1; }
}
