/*
 * Loads a resource package into a static map from name to bytes, inflating entries flagged as
 * compressed. The package comes either from the jar's raw_res.pkg, through readPackageBytes and
 * then loadFromBytes, or from a stream passed to loadPackage. getBytes and openStream then serve
 * entries by name.
 */
package unnamed;

import com.melmelix.crown.CrownMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.file.FileConnection;

public class FileCache {

    private static Hashtable resources = new Hashtable();

    public static int version = -1;
    /** A free int the scripts set and read back (natives 916/917). */
    public static int slot = -1;
    /** The package label, the first string of its header. */
    public static String label = "";
    public static FileConnection fileConnection = null;

    public static DataInputStream openPackage() {
        DataInputStream dis = null;

        InputStream is = CrownMIDlet.getResource("/raw_res.pkg");
        if (is != null) {
            dis = new DataInputStream(is);
            return dis;
        }

        return dis;
    }

    /**
     * The resource starts with an int length followed by that many bytes; a missing resource or a
     * read failure gives an empty array.
     */
    public static byte[] readPackageBytes() {
        DataInputStream dis = openPackage();
        if (dis == null) {
            return new byte[0];
        }
        try {
            byte[] bytes = new byte[dis.readInt()];
            dis.readFully(bytes);

            dis.close();
            dis = null;

            return bytes;
        } catch (IOException e) {
            try {
                dis.close();
            } catch (IOException e2) {
            }
        }

        return new byte[0];
    }

    public static int getVersion() {
        return version;
    }

    /** Number of entries in the loaded package. */
    public static int getCount() {
        return resources.size();
    }

    public static String getSummary() {
        return label;
    }

    /**
     * Returns null for a name the loaded package does not contain.
     */
    public static byte[] getBytes(String fileName) {
        return (byte[]) resources.get(fileName);
    }

    public static InputStream openStream(String fileName) {
        byte[] fileData = (byte[]) resources.get(fileName);
        // An unknown name passes null to ByteArrayInputStream, which throws NullPointerException.
        return new ByteArrayInputStream(fileData);
    }

    /**
     * Layout: a UTF label, int version, a short (skipped), a short entry count, the
     * names, then for each entry an int length, a compression flag and the bytes. Entries are
     * matched to names by position.
     */
    public static void loadPackage(DataInputStream dis) throws IOException {
        try {
            label = dis.readUTF();
            version = dis.readInt();

            dis.readShort();
            int dircount = dis.readShort();
            String[] resNames = new String[dircount];

            for (int i = 0; i < dircount; ++i) {
                resNames[i] = dis.readUTF(); // resource name
            }

            // The map is cleared only after all names are read, so a failure later in the data
            // leaves it partly filled.
            resources.clear();

            for (int i = 0; i < resNames.length; ++i) {
                int flen = dis.readInt();
                boolean toMem = dis.readBoolean();

                byte[] fileData = new byte[flen];
                dis.readFully(fileData);

                if (toMem) {
                    // Only entries flagged true are inflated, and GzipInflater is reset after each
                    // one.
                    fileData = GzipInflater.inflate(fileData, flen);
                    GzipInflater.reset();
                }
                resources.put(resNames[i], fileData);

                BattleUi.progress(85);
            }

            resNames = null;

            BattleUi.updateProgress(85,
                    85);
        } catch (IOException ie) {
            throw ie;
        }
    }

    /**
     * <p/>
     * 加载指定的pkg
     *
     * @param compatibility 为true时先读取一个长度字段
     * @throws java.io.IOException
     */
    public static void loadFromBytes(byte[] pkgBuffer,
                                     boolean compatibility) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(pkgBuffer);
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(bais);
            // Set this when the buffer still starts with the int length that readPackageBytes
            // strips.
            if (compatibility) {
                dis.readInt();
            }
            loadPackage(dis);
        } catch (IOException ie) {
            throw ie;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                    dis = null;
                    bais.close();
                    bais = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
