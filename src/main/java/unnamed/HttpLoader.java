/*
 * Runs a polling HTTP transport that packs queued Packet objects into framed POST bodies and
 * passes decoded replies to AppState.queuePacket. Callers add messages through enqueue or findIndex,
 * which stamp a sequence number and record the message in pendingPackets. run works on its own
 * thread, started by deactivate, and empties the shared queue each cycle. It removes each pending
 * entry when a reply with the same sequence arrives. activate marks the loader as closing, turns
 * every still-pending entry into a local timeout reply and queues one last 80/3 message.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class HttpLoader implements Runnable, Navigable {

    /**
     * Shared outgoing queue; enqueue caps it at 30 entries and run empties it in one step under
     * its lock.
     */
    private static Vector queue = new Vector();
    public static int timeout = 80000;
    /**
     * Maps a sequence number to {type, subtype, AppState.elapsedTime()} for each request still
     * waiting for a reply.
     */
    public static Hashtable pendingPackets = new Hashtable();

    /**
     * Last sequence handed out; it is incremented before use, so the first stamped message gets 2.
     */
    private static int sequence = 1; // 序列号

    public String url;
    protected final byte[] magic = { 72, 79, 71, 80 };
    /**
     * Stays -1 until the first reply header is read, then keeps that first value for every later
     * frame.
     */
    private int sessionId = -1; // 会话ID
    /**
     * Scratch state shared by the xor helpers, reset at the start of each writePacket.
     */
    private byte checksum; // xor校验
    private long lastSendTime = System.currentTimeMillis();
    private boolean forceStop;
    private boolean closing;

    public static void addPending(Packet m) {
        if (!isValid(m)) {
            return;
        }
        Integer key = new Integer(m.value);
        // type and subtype are masked to 0..255 so that resendPending can cast them back to the
        // original bytes for onTimeout.
        int[] info = { m.type & 255, m.subtype & 255, AppState.elapsedTime() };
        boolean shouldTrack = true;
        // Packs type and subtype into one key, e.g. type 80 and subtype 3 give 80 << 8 | 3 =
        // 20483; codes listed in CodeTable.codes are never tracked, so they never produce a
        // timeout reply.
        int code = m.type << 8 | m.subtype;
        for (int i = 0; i < CodeTable.codes.length; i++) {
            if (code == CodeTable.codes[i]) {
                shouldTrack = false;
                break;
            }
        }
        if (shouldTrack) pendingPackets.put(key, info);
    }

    private static void resendPending() {
        if (pendingPackets.size() > 0) {
            Enumeration iterator = pendingPackets.keys();
            while (iterator.hasMoreElements()) {
                Integer key = (Integer) iterator.nextElement();
                int[] lateData = (int[]) pendingPackets.remove(key);
                // Each entry is removed before its timeout reply is built, so a later server reply
                // with the same sequence finds nothing to remove.
                if (lateData == null) {
                    continue;
                }
                onTimeout((byte) lateData[0], (byte) lateData[1], key.intValue());
            }
        }
    }

    /**
     * Returns true in every case; the key is the sequence that readPackets copied onto the reply.
     */
    public static boolean removePending(Packet m) {
        boolean isDbPending = true;
        Integer key = new Integer(m.value);
        pendingPackets.remove(key);
        return isDbPending;
    }

    public static boolean isValid(Packet m) {
        boolean result = m.active;
        return result;
    }

    public static void onTimeout(byte type, byte subtype, int value) {
        try {
            // Builds a synthetic reply for the timed-out request: command 1, an int 0 and a
            // failure text, tagged with the original sequence so it flows through
            // AppState.queuePacket like a server reply.
            Packet q = new Packet(type, subtype);
            q.command = 1;
            q.writeInt(0);
            System.out.println("网络超时: " + type + "." + subtype + " , " + value);
            q.writeString("网络不给力，请稍后重试");
            q.finish();
            q.value = value;

            AppState.queuePacket(q);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current sequence, or Integer.MAX_VALUE when 30 or more messages are already
     * queued; in that case the message is neither queued nor tracked. With processBinary false the
     * message keeps its own value and the returned number is only the last one issued.
     */
    public static int enqueue(Packet m, boolean processBinary) {
        int result = Integer.MAX_VALUE;
        if (queue.size() < 30) {
            if (processBinary) {
                synchronized (queue) {
                    sequence++;
                    // On int overflow the counter restarts at 0 rather than going negative.
                    if (sequence < 0) {
                        sequence = 0;
                    }
                    m.value = sequence;
                }
            }
            addPending(m);
            queue.addElement(m);
            result = processBinary ? m.value : sequence;
        }
        return result;
    }

    public HttpLoader(String url) {
        HttpConnection conn = null;
        try {
            this.url = url;
            // Pending entries from an earlier loader are dropped. The GET only checks that the url
            // answers 200, and any failure, checked or not, propagates through sneakyThrow without
            // being declared.
            pendingPackets.clear();
            conn = Packet.openConnection(url, ConnectionTester.getSecureFlag());
            conn.setRequestMethod(HttpConnection.GET);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void xorBytes(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                this.checksum = (byte) (this.checksum ^ b);
            }
        }
    }

    /**
     * The compound assignment narrows each shifted value to its low byte, so the checksum takes
     * the XOR of the four bytes: 0x01020304 contributes 1 ^ 2 ^ 3 ^ 4 = 4.
     */
    void xorInt(int i) {
        this.checksum ^= (i >> 24);
        this.checksum ^= (i >> 16);
        this.checksum ^= (i >> 8);
        this.checksum ^= i;
    }

    void xorShort(short i) {
        this.checksum ^= (i >> 8);
        this.checksum ^= (i);
    }

    public void activate() {
        this.closing = true;
        resendPending();
        findIndex(new Packet((byte) 80, (byte) 3));
    }

    public void handleResponse(Packet m) {
        removePending(m);
        AppState.queuePacket(m);
    }

    /**
     * Reads one frame in the layout writePacket writes: 4 magic, 4 session id, 4 sequence, 4
     * length, 2 message count, the messages, then 1 checksum byte. Magic, length and checksum are
     * skipped without checking, and every message in the frame receives the frame's sequence.
     */
    private Packet[] readPackets(DataInputStream in) throws IOException {
            in.skipBytes(4); // magic
            int sessionId = in.readInt();
            if (this.sessionId == -1) {
                this.sessionId = sessionId;
            }
            int recvSequence = in.readInt();
            in.skip(4); // totalLength
            short msgCount = in.readShort();
            Packet[] msgs = new Packet[msgCount];
            for (int i = 0; i < msgCount; ++i) {
                msgs[i] = new Packet(in);
                msgs[i].value = recvSequence;
            }
            in.skip(1); // checksum
            return msgs;
    }

    public void run() {
        while (true) {
            HttpConnection conn = null;
            DataOutputStream dos = null;
            DataInputStream dis = null;
            boolean isPost = false;
            try {
                Thread.sleep(500);

                // 无消息且上次发包时间小于3秒时不需要发起连接
                if (queue.size() != 0 || (System.currentTimeMillis() - this.lastSendTime) >= 3000) {

                    // Stamped before connecting, so the idle interval is measured from the start
                    // of this attempt.
                    lastSendTime = System.currentTimeMillis();
                    isPost = false;

                    conn = Packet.openConnection(this.url, ConnectionTester.getSecureFlag());
                    conn.setRequestMethod(HttpConnection.POST);
                    // isPost becomes true only once the POST is configured; the finally block uses
                    // it to decide whether a closing loader may stop.
                    isPost = true;

                    dos = new DataOutputStream(conn.openOutputStream());
                    Packet[] packets = null;
                    synchronized (queue) {
                        if (queue.size() == 0) {
                            // When the queue is empty here an 80/1 message is added, so every POST
                            // body holds at least one frame.
                            findIndex(new Packet((byte) 80, (byte) 1));
                        }
                        packets = new Packet[queue.size()];
                        queue.copyInto(packets);
                        // Copying and clearing under the queue lock means messages enqueued
                        // afterwards wait for the next cycle instead of being lost.
                        queue.setSize(0);
                    }

                    for (int i = 0; i < packets.length; ++i) {
                        writePacket(packets[i], dos);
                    }

                    // The output stream is closed before the response code is read, which
                    // completes the request body.
                    dos.close();
                    dos = null;
                    if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                        throw new IOException();
                    }
                    dis = new DataInputStream(conn.openInputStream());
                    while (true) {
                        Packet[] respPackets = null;
                        try {
                            respPackets = readPackets(dis);
                        } catch (Exception e) {
                            break;
                            // 读取失败表示没有更多数据包
                        }

                        for (int i = 0; i < respPackets.length; ++i) {
                            try {
                                // A failure on one reply is ignored so the rest of this frame and
                                // later frames are still delivered.
                                handleResponse(respPackets[i]);
                            } catch (Exception e) {
                            }
                        }
                    } // while extract responses
                }
            } catch (Throwable e) {

                e.printStackTrace();
                if (e instanceof IOException) {
                    try {
                        // An IO failure while not closing disposes the connection, asks Config to
                        // log in again and ends this thread; while closing, the finally block
                        // decides whether to stop.
                        if (!this.closing) {
                            AppState.disposeConnection();
                            recover();
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                try {
                    if (dos != null) {
                        dos.close();
                        dos = null;
                    }
                    if (dis != null) {
                        dis.close();
                        dis = null;
                    }
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                    // Once closing, the thread stops after any cycle that did not set up a POST,
                    // or when forceStop is set; a cycle that posted keeps looping so the remaining
                    // queued messages get sent.
                    if (this.closing && (isPost == false || this.forceStop)) {
                        return;
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    public void deactivate() {
        (new Thread(this)).start();
    }

    public void recover() {
        AppState.relogin();
        return;
    }

    /**
     * Stamps a new sequence on m and queues it, returning the value from enqueue.
     */
    public int findIndex(Packet m) {
        return enqueue(m, true);
    }

    protected void writePacket(Packet m, DataOutputStream dos) throws IOException {
        m.finish();
        // 18 is the fixed header size (4 + 4 + 4 + 4 + 2); the trailing checksum byte is not
        // counted, so a 10-byte body gives 28 here but 29 bytes written.
        int totalLength = 18 + m.data.length;

        // The checksum restarts for each frame and covers every header and body byte written after
        // it.
        this.checksum = 0;

        // magic; 4
        dos.write(this.magic);
        xorBytes(this.magic);

        // sessionId; 4
        dos.writeInt(this.sessionId);
        xorInt(this.sessionId);

        // sequence; 4
        dos.writeInt(m.value);
        xorInt(m.value);

        // totalLength; 4
        dos.writeInt(totalLength);
        xorInt(totalLength);

        // message count; 2
        short msgCount = 1;
        dos.writeShort(msgCount);
        xorShort(msgCount);

        // data body; len
        dos.write(m.data);
        xorBytes(m.data);

        // xor byte; 1
        dos.write(this.checksum);
    }
}
