/*
 * Holds a fixed list of command keys that request tracking skips.
 */
package unnamed;

public class CodeTable {
    public static int[] codes = new int[]{
            5468, 5633, 6155, 6154, 8193, 5406, 6174, 5476, 7248, 5210
    };

    public CodeTable() {
    }
}
