/*
 * Holds the app's shared static state and helpers: the open network transport, a capped list of
 * records kept in the device record store, packed key-state bits, text utilities, and session
 * start or relogin. A transport is opened by startLoading from url and closed by
 * disposeConnection, and sendPacket goes through whichever one is open. An AppState instance is a
 * Runnable worker: run either fetches a URL over HTTP into responseData (mode 0) or starts a
 * transport (mode 1), then reports 1 or 0 to its Callback. Key input is kept as pairs of bits in
 * two long masks. setFlag and clearFlag update those masks, and checkFlag reads and consumes them.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppState implements Runnable {
   public static DirectGraphics graphics;
   /**
    * Default target of a mode 0 fetch when the worker was built with a null URL.
    */
   public static String serverUrl;
   public static int currentId;
   public static int pendingId;
   public static int lastId;
   public static boolean autoLogin;
   public static boolean rememberFlag;
   public static boolean keepFlag;
   public static boolean muted;
   public static String wapUrl;
   public static String channelId;
   public static String fallbackUrl;
   public static String homeUrl;
   /**
    * Account and password the login script reads back (natives 626/627). Nothing in this tree
    * fills them, so the script gets empty strings.
    */
   public static String accountText;
   public static String passwordText;
   public static boolean debug;
   public static long startTime;
   /**
    * Body of the last accepted mode 0 HTTP reply; written only on success, so a failed fetch
    * leaves the previous body in place.
    */
   public static byte[] responseData;
   /**
    * Address opened by startLoading: a value starting with "http" selects HttpLoader, anything
    * else PacketConnection. Mode 1 workers overwrite it when given a URL.
    */
   public static String url;
   public static Random random;
   public static boolean guestMode;
   public static boolean initialized;
   /**
    * Records in insertion order; addRecord caps the list at maxRecords by dropping the oldest, and
    * saveRecords writes it out only while recordsDirty is set.
    */
   public static Vector records;
   public static boolean recordsDirty;
   public static int maxRecords;
   public static boolean busy;
   public static final String[] levelNames;
   public static int widthLimit;
   public static int baseOffset;
   public static int gridStep;
   public static int maxLength;
   public static int margin;
   /**
    * The open transport, or null; startLoading creates one only when this is null, and
    * disposeConnection clears it before shutting it down.
    */
   public static Navigable activeTask;
   public static boolean reloginPending;
   /**
    * Guarded by its own monitor in queuePacket.
    */
   public static Vector pendingPackets;
   /**
    * Two bits per key index: setFlag raises both on any press or registration, clearFlag drops
    * only the upper bit on release, and checkFlag with reset clears both.
    */
   public static long flagsMask;
   /**
    * Same two-bit layout, but bits are raised only for an actual press; checkFlag and hasFlags
    * read this mask. Indexes run 0 to 22, so the highest bit used is 45 and all fit in a long.
    */
   public static long flagsSet;
   /**
    * Primary index from the last setFlag, -1 for an unmapped key; clearFlag resets it to -1.
    */
   private static int lastFlag;
   /**
    * setFlag calls minus clearFlag calls; clearFlag decrements even when setFlag returned early.
    */
   private static int depth;
   public static final Font font;
   public static int fontHeight;
   public static int charWidth;
   public static int scrollOffset;
   public static int lineSpacing;
   public static Graphics screenGraphics;
   /**
    * Shared 256-byte chunk buffer used by readAll.
    */
   private static byte[] readBuffer;
   /**
    * Per-worker settings read by run: the URL to fetch or open, 0 for an HTTP fetch or 1 for a
    * transport start, and the receiver of the result.
    */
   private String requestUrl;
   private int mode;
   private Callback callback;

    /**
     * Keeps at most maxRecords entries: with 10 stored, adding an eleventh removes index 0 first,
     * so the list stays at 10 with the newest last.
     */
    public static void addRecord(Record r) {
        if (records.size() >= maxRecords) {
            records.removeElementAt(0);
            records.addElement(r);
        } else {
            records.addElement(r);
        }

        recordsDirty = true;
    }

    public static void queuePacket(Packet pkt) {
        synchronized (pendingPackets) {
            pendingPackets.addElement(pkt);
        }
    }

    public static void resetTimers() {
        flagsSet = 0L;
        flagsMask = 0L;
    }

    /**
     * Clears the key's bits in both masks if a press is recorded, discarding whether one was.
     */
    public static final void consumeFlag(int flagId) {
        checkFlag(flagId, true);
    }

    /**
     * The field is cleared before task.activate() runs, so the transport is already detached if
     * that call throws or reenters; failures are printed and swallowed, and System.gc() runs
     * either way.
     */
    public static void disposeConnection() {
        if (activeTask != null) {
            try {
                Navigable task = activeTask;
                activeTask = null;
                task.activate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.gc();
    }

    /**
     * Does nothing while a transport is open, so a second call cannot replace it. The new
     * transport is stored in activeTask before deactivate() is called on it.
     */
    public static void startLoading() {
        if (activeTask == null) {
            System.out.println("url = " + url);
            if (url.startsWith("http")) {
                activeTask = new HttpLoader(url);
            } else {
                activeTask = new PacketConnection(url);
            }

            activeTask.deactivate();
        }

    }

    /**
     * Mode 0 fetches the given URL (or serverUrl) into responseData, mode 1 opens it as a
     * transport through startLoading, and any other mode only waits and reports success.
     */
    public AppState(String serverUrl, int mode, Callback callback) {
        this.requestUrl = serverUrl;
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * Result is 1 only when the chosen mode finishes without throwing and the one-second pause
     * completes; any Throwable, including a failed connection wait, yields 0.
     */
    public void run() {
        boolean success = false;
        try {
            if (this.mode == 0) {
                HttpConnection httpConn = null;
                boolean connSuccess = false;

                try {
                    String fullUrl = serverUrl;
                    if (this.requestUrl != null) {
                        fullUrl = this.requestUrl;
                    }

                    // A false result aborts before any request; the exception is caught at the end
                    // of run and reported as 0.
                    if (!ConnectionTester.waitForConnection()) {
                        throw new Exception();
                    }

                    // At most two attempts, and only a gateway reply leads to a second one; a bad
                    // status throws straight out of the loop with no retry.
                    for (int retryCount = 0; retryCount < 2; ++retryCount) {
                        // Trailing tab characters are stripped on each pass, e.g. "abc\t\t"
                        // becomes "abc".
                        while (fullUrl.endsWith("\t")) {
                            fullUrl = fullUrl.substring(0, fullUrl.length() - 1);
                        }

                        httpConn = Packet.openConnection(fullUrl, ConnectionTester.getSecureFlag());
                        httpConn.setRequestMethod("GET");

                        // An exception from getResponseCode leaves 0, which then fails the status
                        // check below.
                        int responseCode = 0;
                        try {
                            responseCode = httpConn.getResponseCode();
                        } catch (Exception ex) {
                        }

                        // Only 200 and 302 are accepted; a 302 body is read like any other.
                        if (responseCode != 200 && responseCode != 302) {
                            throw new IOException();
                        }

                        DataInputStream responseStream = httpConn.openDataInputStream();
                        // The whole body is read before it is checked; contentType holds the
                        // decoded body text, not a header.
                        byte[] data = readAll(responseStream);
                        String contentType;
                        try {
                            contentType = new String(data, "UTF-8");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A body that cannot be decoded is treated as a gateway page, so it
                            // leads to the retry.
                            contentType = "xml";
                        }

                        responseStream.close();
                        // an xml or wml reply is a gateway page, not the payload
                        if (contentType.indexOf("xml") >= 0 || contentType.indexOf("wml") >= 0) {
                            try {
                                httpConn.close();
                            } catch (IOException ex) {
                            }
                            httpConn = null;
                            continue;
                        }

                        responseData = data;
                        connSuccess = true;
                        break;
                    }

                    // Reached after two gateway replies in a row.
                    if (!connSuccess) {
                        throw new IOException();
                    }
                } catch (Throwable ex) {
                    throw ex;
                } finally {
                    if (httpConn != null) {
                        try {
                            httpConn.close();
                        } catch (IOException ex) {
                        }
                    }

                }
            } else if (this.mode == 1) {
                if (this.requestUrl != null) {
                    url = this.requestUrl;
                }

                startLoading();
            }

            // The pause runs for every mode value before success is set.
            Thread.sleep(1000L);
            success = true;
        } catch (Throwable t) {
            success = false;
        }

        if (this.callback != null) {
            this.callback.setResult(success ? 1 : 0);
        }

    }

    /**
     * Clears UI, battle and login state and builds a fresh SlotList and GameRole before the login
     * script loads, so the script starts from an empty session; guest sets guestMode.
     */
    public static void startSession(boolean guest) {
        UiManager.reset(true);
        BattleUi.loggedIn = false;
        BattleUi.locked = false;
        Game.putValue("PLAYERLOGIN", "false");
        BattleUi.clearState();
        BattleUi.resetState();
        BattleManager.resetBattle();
        GameScreen.showLabel = false;
        guestMode = guest;
        Game.slotList = null;
        Game.slotList = new SlotList();
        Game.player = null;
        Game.player = new GameRole();
        UiManager.loadScript("login");
    }

    /**
     * Greedy per-character wrap: a character starts a new line once the running width would pass
     * maxWidth, but a line is never left empty, so one character wider than maxWidth still gets
     * its own line. Example: with every width 6 and maxWidth 20, "abcd" gives "abc" (18) and "d".
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        int currentWidth = 0;
        int startIndex = 0;
        Vector lines = new Vector();
        int textLen = text.length();

        for (int i = 0; i < textLen; ++i) {
            char ch = text.charAt(i);
            int charWidth = font.charWidth(ch);
            if (ch == '\n') {
                // A \r just before \n is left out of the line, so CRLF and LF give the same lines;
                // blank lines between two breaks are kept.
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    lines.addElement(text.substring(startIndex, i - 1));
                } else {
                    lines.addElement(text.substring(startIndex, i));
                }

                startIndex = i + 1;
                currentWidth = 0;
            } else if (currentWidth != 0 && currentWidth + charWidth > maxWidth) {
                lines.addElement(text.substring(startIndex, i));
                startIndex = i;
                currentWidth = charWidth;
            } else {
                currentWidth += charWidth;
            }
        }

        // Text that ends with a newline adds no final empty line, because currentWidth is then 0.
        if (currentWidth > 0) {
            lines.addElement(text.substring(startIndex));
        }

        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        return arr;
    }

    /**
     * Copies the stream to its end in chunks through readBuffer and returns every byte read; an
     * empty stream gives an empty array. The stream stays open for the caller.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean total = false;

        int len;
        int totalRead = 0;
        while((len = is.read(readBuffer)) != -1) {
            totalRead += len;
            baos.write(readBuffer, 0, len);
        }

        byte[] result = baos.toByteArray();
        baos.close();
        baos = null;
        return result;
    }

    /** 1 while a transport (HttpLoader or PacketConnection) is open, else 0. */
    public static int connectionState() {
        return activeTask != null ? 1 : 0;
    }

    public static int getLastFlagIndex() {
        return lastFlag;
    }

    /**
     * Milliseconds since class load; if the clock moves back, startTime is pulled to now so the
     * result is 0 rather than negative.
     */
    public static int elapsedTime() {
        long now = System.currentTimeMillis();
        if (now < startTime) {
            startTime = now;
        }

        return (int)(now - startTime);
    }

    /**
     * True while any key has a press recorded that has not yet been consumed.
     */
    public static final boolean hasFlags() {
        return flagsSet != 0L;
    }

    /**
     * Key index i owns bits 2i and 2i+1, e.g. index 3 gives mask 3L << 6, bits 6 and 7. Returns
     * whether either is set in flagsSet; with reset it clears both in both masks, but only when
     * set.
     */
    public static final boolean checkFlag(int bitIndex, boolean reset) {
        long shift = 3L << (bitIndex << 1);
        boolean active = (flagsSet & shift) != 0L;
        if (reset && active) {
            flagsMask &= ~shift;
            flagsSet &= ~shift;
        }

        return active;
    }

    /**
     * Wipes every key state, then registers key in flagsMask without marking a press.
     */
    public static void startFlag(int key) {
        resetTimers();
        setFlag(key, false);
    }

    /**
     * Ignored while Monster.attackPending is set with a pendingTarget. Negative codes count as
     * their absolute value. An unmapped code (-1 from both tables) changes no bits but still
     * updates lastFlag and depth.
     */
    public static void setFlag(int keyCode, boolean isPressed) {
        if (!Monster.attackPending || Monster.pendingTarget == null) {
            keyCode = Math.abs(keyCode);

            try {
                int primary = mapKey(keyCode);
                lastFlag = primary;
                ++depth;
                if (primary >= 0) {
                    flagsMask |= 3L << (primary << 1);
                    if (isPressed) {
                        flagsSet |= 3L << (primary << 1);
                    }
                }

                int secondary = mapKeyExtended(keyCode);
                if (secondary >= 0) {
                    flagsMask |= 3L << (secondary << 1);
                    if (isPressed) {
                        flagsSet |= 3L << (secondary << 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void clearFlag(int keyCode) {
        --depth;
        lastFlag = -1;
        keyCode = Math.abs(keyCode);

        try {
            // each key owns two bits; only the upper one is cleared on release
            int primary = mapKey(keyCode);
            if (primary >= 0) {
                flagsMask &= ~(2L << (primary << 1));
            }

            int secondary = mapKeyExtended(keyCode);
            if (secondary >= 0) {
                flagsMask &= ~(2L << (secondary << 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Codes 1 to 5 give indexes 0 to 4 and code 8 gives 8; everything else is -1.
     */
    public static int mapKey(int code) {
        switch(code) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 8:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Its indexes (9, 10, 11 to 20, 21, 22) never overlap mapKey's. Codes 48 to 57 map in order,
     * e.g. 50 gives 13.
     */
    public static int mapKeyExtended(int code) {
        switch(code) {
            case 6:
                return 9;
            case 7:
                return 10;
            case 35:
                return 21;
            case 42:
                return 22;
            default:
                return code >= 48 && code <= 57 ? 11 + (code - 48) : -1;
        }
    }

    /**
     * Inclusive range: min 3 and max 5 give a remainder of 0 to 2, made non-negative, so the
     * result is 3, 4 or 5. max must be at least min; with max equal to min minus 1 the modulus is
     * zero and throws ArithmeticException.
     */
    public static int randomInt(int min, int max) {
        int r = random.nextInt() % (max - min + 1);
        if (r < 0) {
            r = -r;
        }

        return min + r;
    }

    /**
     * Opens the store, creating it if needed, and appends every stored record to records without
     * clearing the list first or applying maxRecords. Any failure prints a memory message and
     * keeps whatever was appended so far.
     */
    public static void loadRecords() {
        RecordEnumeration re = null;
        RecordStore rs = null;
        byte[] data = null;

        try {
            rs = RecordStore.openRecordStore("CROWN_CHARGE", true);
            re = rs.enumerateRecords(null, null, true);

            while(re.hasNextElement()) {
                data = re.nextRecord();
                Record r = Record.fromBytes(data);
                records.addElement(r);
                data = null;
            }

            // Nulling these after a normal close makes the finally block skip a second close.
            rs.closeRecordStore();
            rs = null;
            re = null;
        } catch (Exception e) {
            System.out.println("Not Enough Memory!");
        } finally {
            if (re != null) {
                re.destroy();
            }

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Replaces every occurrence of s1 in s3 with s2, scanning left to right without rescanning
     * inserted text: ("a", "b", "banana") gives "bbnbnb". Returns null if any argument is null.
     */
    public static String replaceAll(String s1, String s2, String s3) {
        if (s3 != null && s1 != null && s2 != null) {
            StringBuffer buf = new StringBuffer();

            int index;
            while((index = s3.indexOf(s1)) != -1) {
                buf.append(s3.substring(0, index) + s2);
                s3 = s3.substring(index + s1.length());
                index = -1;
            }

            buf.append(s3);
            return buf.toString();
        } else {
            return null;
        }
    }

    /**
     * Rewrites the whole store: it is deleted and recreated, then each record is added in list
     * order using the first 8 bytes of its toBytes() form. Any failure prints a message and ends
     * the save.
     */
    public static void saveRecords() {
        if (recordsDirty) {
            Record r = null;

            try {
                RecordStore.deleteRecordStore("CROWN_CHARGE");
                RecordStore rs = RecordStore.openRecordStore("CROWN_CHARGE", true);

                for(int i = 0; i < records.size(); ++i) {
                    r = (Record)records.elementAt(i);
                    byte[] data = r.toBytes();
                    rs.addRecord(data, 0, 8);
                    data = null;
                }

                rs.closeRecordStore();
                r = null;
                rs = null;
            } catch (Exception e) {
                System.out.println("Not Enough Memory!");
            }

        }
    }

    /**
     * Hands the packet to the open transport and returns its findIndex result; with no transport
     * the failure is reported for the packet's type and subtype, and Integer.MAX_VALUE comes back
     * as a marker.
     */
    public static int sendPacket(Packet pkt) {
        if (activeTask != null) {
            return activeTask.findIndex(pkt);
        }
        PacketConnection.reportFailure(pkt.type, pkt.subtype, Integer.MAX_VALUE);
        return Integer.MAX_VALUE;
    }

    /**
     * Splits on each occurrence of the whole separator and keeps empty pieces: "a,,b" gives "a",
     * "", "b", and "a," gives "a", "". An empty input gives no pieces, and input without the
     * separator gives itself.
     */
    public static String[] splitString(String value, String splitChar) {
        if (value.equals("")) {
            return new String[0];
        } else {
            Vector segments = new Vector();
            int nextIdx = -1;
            int oldIdx = 0;

            do {
                nextIdx = value.indexOf(splitChar, oldIdx);
                if (nextIdx == -1) {
                    if (oldIdx == 0) {
                        segments.addElement(value);
                    } else {
                        segments.addElement(value.substring(oldIdx));
                    }
                } else {
                    String section = value.substring(oldIdx, nextIdx);
                    oldIdx = nextIdx + splitChar.length();
                    segments.addElement(section);
                }
            } while(nextIdx != -1);

            String[] parts = new String[segments.size()];
            segments.copyInto(parts);
            segments = null;
            return parts;
        }
    }

    /**
     * True when the optional FileConnection API reports a version through its system property.
     */
    public static boolean hasFileConnection() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * The transport is dropped before the relogin script loads, and reloginPending marks the
     * session as being restored.
     */
    public static void relogin() {
        disposeConnection();
        reloginPending = true;
        UiManager.loadScript("relogin");
    }

    /**
     * Sets colIndex on every record whose rowIndex equals id, not only the first, and marks the
     * list for saving only when one matched.
     */
    public static void updateRecord(int id, int newScore) {
        for(int i = 0; i < records.size(); ++i) {
            Record r = (Record)records.elementAt(i);
            if (r.rowIndex == id) {
                r.colIndex = newScore;
                recordsDirty = true;
            }
        }

    }

    static {
        serverUrl = "http://203.0.113.10:8350";
        currentId = -1;
        pendingId = -1;
        lastId = -1;
        wapUrl = "http://wap.example";
        channelId = "CHANNEL103";
        fallbackUrl = "http://wap.example";
        homeUrl = "http://wap.example";
        debug = false;
        // Origin for elapsedTime, taken when the class is first loaded.
        startTime = System.currentTimeMillis();
        url = "";
        random = new Random();
        initialized = false;
        records = new Vector();
        recordsDirty = false;
        maxRecords = 10;
        busy = false;
        levelNames = new String[]{"高", "中", "低"};
        widthLimit = 138;
        baseOffset = -6;
        gridStep = 25;
        maxLength = 100;
        margin = 30;
        activeTask = null;
        reloginPending = false;
        pendingPackets = new Vector();
        lastFlag = -1;
        depth = 0;
        // Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        charWidth = font.stringWidth("啊");
        scrollOffset = 0;
        // Line pitch is the font height plus 2 pixels.
        lineSpacing = fontHeight + 2;
        readBuffer = new byte[256];
    }
}
