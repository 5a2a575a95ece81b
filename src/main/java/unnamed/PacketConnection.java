/*
 * Runs a framed socket link that sends queued packets and hands received ones to AppState. Callers
 * put packets on the shared static queue through enqueueWithSeq, which stamps a sequence number
 * and records the request in pending. A top-level instance, started by deactivate, spawns two
 * child instances on their own threads: one reads frames from the parent's input, and the other
 * drains the queue into the parent's output. Each received packet clears its pending entry by
 * sequence, while checkTimeouts and activate turn outstanding entries into synthetic failure
 * replies. activate closes the streams and clears connected, which ends both loops.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public class PacketConnection implements Runnable, Navigable {
    /**
     * Age limit for pending entries, compared in checkTimeouts against differences of
     * AppState.elapsedTime().
     */
    public static int timeoutMillis = 80000;
    public static long firstReceiveTime = 0L;
    public static long firstSendTime = 0L;
    public static int bytesSent;
    public static int bytesReceived;
    /**
     * Maps a sequence number to {type, subtype, time sent}; trackRequest fills it, and replies,
     * timeouts or activate empty it.
     */
    public static Hashtable pending = new Hashtable();
    /**
     * Last sequence handed out; it is incremented before use, so the first stamped packet gets 2.
     */
    private static int sequence = 1;
    /**
     * Outgoing packets shared by all instances; enqueueWithSeq appends them and the writing loop
     * takes them from the front.
     */
    protected static Vector queue = new Vector();
    public static int bufferSize = 1024;
    /**
     * Static buffer that every readPacket call reuses for the 18-byte frame header.
     */
    private static byte[] header = new byte[18];
    protected final byte[] magic = new byte[]{
            0x48, 0x4f, 0x47, 0x50
    };
    private boolean disconnectTest;
    protected DataInputStream input;
    protected DataOutputStream output;
    protected StreamConnection connection;
    protected PacketConnection sender;
    protected PacketConnection receiver;
    protected boolean connected;
    private int checksum;
    private int sessionId;
    private Thread thread = null;
    public long lastSendTime = System.currentTimeMillis();
    public long lastReceiveTime = System.currentTimeMillis();
    private PacketConnection parent;
    private byte role;
    private long routeId;
    private byte routeType;

    public static void trackRequest(Packet packet) {
        if (isAckRequired(packet)) {
            // Entries are keyed by sequence, so a later packet with the same value replaces the
            // earlier record.
            Integer key = new Integer(packet.value);
            int[] value = new int[]{
                    packet.type & 255, packet.subtype & 255, AppState.elapsedTime()
            };
            boolean track = true;
            // The command key puts type in the high byte and subtype in the low byte, so type 2
            // with subtype 3 gives 515; keys listed in CodeTable.codes are not tracked and so
            // never time out.
            int cmdKey = packet.type << 8 | packet.subtype;

            for (int i = 0; i < CodeTable.codes.length; i++) {
                if (cmdKey == CodeTable.codes[i]) {
                    track = false;
                    break;
                }
            }

            if (track) {
                pending.put(key, value);
            }
        }
    }

    public static synchronized void checkTimeouts() {
        if (pending.size() > 0) {
            // Expired keys are gathered first and removed afterwards, so the table is not changed
            // while its keys are being enumerated.
            Vector expired = new Vector();
            Enumeration keys = pending.keys();
            int now = AppState.elapsedTime();

            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                int[] record = (int[]) ((int[]) pending.get(key));
                if (now - record[2] > timeoutMillis) {
                    expired.addElement(key);
                }
            }

            // Each expired request gets a synthetic failure reply so whatever waits on that
            // sequence is released.
            for (int i = 0; i < expired.size(); i++) {
                Integer key = (Integer) expired.elementAt(i);
                int[] record = (int[]) ((int[]) pending.get(key));
                pending.remove(key);
                reportFailure((byte) record[0], (byte) record[1], key.intValue());
            }
        }
    }

    /**
     * Reads length bytes as a big-endian unsigned number; bytes 0x01 0x02 give 258. The callers
     * here use lengths of 2 and 4.
     */
    public static long readUnsigned(byte[] source, int offset, int length) {
        long result = 0L;

        for (int i = 0; i < length; i++) {
            int next = source[offset + i] & 255;
            result = (result << 8) + next;
        }

        return result;
    }

    /**
     * Fails every outstanding request at once; activate calls it when the link is shut down.
     */
    private static synchronized void clearPending() {
        if (pending.size() > 0) {
            Enumeration keys = pending.keys();

            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                int[] record = (int[]) ((int[]) pending.get(key));
                pending.remove(key);
                reportFailure((byte) record[0], (byte) record[1], key.intValue());
            }
        }
    }

    /**
     * Drops the entry for the packet's sequence and returns true whether or not an entry existed.
     */
    public static synchronized boolean removePending(Packet packet) {
        boolean removed = true;
        Integer key = new Integer(packet.value);
        pending.remove(key);
        return removed;
    }

    /**
     * Blocks until exactly length bytes are in target, sleeping 75 ms whenever nothing is
     * available or a read comes up short; a negative length means fill the whole array, and end of
     * stream raises IOException.
     */
    protected static int readFully(InputStream source, int length, byte[] target) throws IOException {
        int total = 0;
        if (length < 0) {
            length = target.length;
        }

        try {
            while (total < length) {
                if (source.available() <= 0) {
                    try {
                        Thread.sleep(75L);
                    } catch (Exception ignore) {
                    }
                }
                int requested = length - total;
                int bytesRead = source.read(target, total, requested);
                if (bytesRead < 0) {
                    throw new IOException("Wrong protocol");
                }

                total += bytesRead;
                if (bytesRead < requested) {
                    try {
                        Thread.sleep(75L);
                    } catch (Exception ignore) {
                    }
                }
            }

            return total;
        } finally {
        }
    }

    public static boolean isAckRequired(Packet packet) {
        return packet.active;
    }

    /**
     * Builds a reply shaped like a server response for the given type and subtype, with command 1,
     * an int 0 and a fixed user-facing message, carrying the original sequence so it matches the
     * waiting request.
     */
    public static void reportFailure(byte type, byte subtype, int sequenceValue) {
        try {
            Packet packet = new Packet(type, subtype);
            packet.command = 1;
            packet.writeInt(0);
            packet.writeString("网络不给力，请稍后重试");
            packet.finish();
            packet.value = sequenceValue;
            AppState.queuePacket(packet);
        } catch (Exception ignore) {
        }
    }

    public static int enqueueWithSeq(Packet packet, boolean assignSequence) {
        // The queue is capped at 25 packets; when it is full, nothing is queued or tracked and
        // Integer.MAX_VALUE is returned as a sentinel.
        if (queue.size() < 25) {
            if (assignSequence) {
                synchronized (queue) {
                    sequence++;
                    // Wraps to 0 after int overflow so sequence numbers stay non-negative.
                    if (sequence < 0) {
                        sequence = 0;
                    }

                    packet.value = sequence;
                }
            }

            queue.addElement(packet);
            trackRequest(packet);
            // Without a new sequence the packet keeps its own value, but the current counter is
            // returned.
            return assignSequence ? packet.value : sequence;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Child instance: the parent owns the streams, and role picks the loop in run (0 reads, any
     * other value writes).
     */
    public PacketConnection(PacketConnection parent, byte role) {
        this.parent = parent;
        this.role = role;
    }

    /**
     * The url may carry a route suffix, as base#hexRoute or base#hexRoute#type; "base#1A2B#3"
     * connects to base with routeId 0x1A2B (6699) and routeType 3.
     */
    public PacketConnection(String url) {
        try {
            int firstHash = url.indexOf("#");
            int secondHash = url.indexOf("#", firstHash + 1);
            String label;
            if (firstHash != -1) {
                label = url.substring(firstHash + 1);
                if (secondHash != -1) {
                    String type = url.substring(secondHash + 1);
                    label = url.substring(firstHash + 1, secondHash);
                    this.routeType = Byte.parseByte(type);
                }

                url = url.substring(0, firstHash);
                this.routeId = Long.parseLong(label, 16);
            }

            SocketConnection connection = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.connection = connection;
            // Options 3 and 4 are SocketConnection's receive and send buffer sizes.
            connection.setSocketOption((byte) 3, 16384);
            connection.setSocketOption((byte) 4, 256);
            this.input = connection.openDataInputStream();
            this.output = connection.openDataOutputStream();
            this.connected = true;
            // Packets queued for an earlier connection are dropped here, while pending records are
            // left as they are.
            queue.removeAllElements();
            // Optional 2-byte preamble with the current and pending ids, sent only when both are
            // set.
            if (AppState.currentId != -1 && AppState.pendingId != -1) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(buffer);
                data.writeByte((byte) AppState.currentId);
                data.writeByte((byte) AppState.pendingId);
                this.output.write(buffer.toByteArray());
                this.output.flush();
            }

            // Route preamble: a short of 18480 plus routeType, then the upper 32 bits and the low
            // 16 bits of the 48-bit routeId, 8 bytes in all.
            if (this.routeId != 0L) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(buffer);
                data.writeShort(18480 + this.routeType);
                data.writeInt((int) (this.routeId >> 16));
                data.writeShort((short) ((int) this.routeId));
                this.output.write(buffer.toByteArray());
                this.output.flush();
            }

            try {
                // A 500 ms pause follows the preambles before the constructor returns.
                Thread.sleep(500L);
            } catch (InterruptedException interrupted) {
            }
        } catch (Throwable thrown) {
            // Any failure closes whatever was opened, then rethrows the original throwable
            // unchanged, checked ones included, through sneakyThrow.
            try {
                if (this.input != null) {
                    this.input.close();
                }
                if (this.output != null) {
                    this.output.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException ignore) {
            }
            throw sneakyThrow(thrown);
        }
    }

    /**
     * These helpers fold values into checksum by XOR, byte by byte in big-endian order, matching
     * the bytes that writePacket sends.
     */
    void updateChecksumBytes(byte[] value) {
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                checksum ^= value[i];
            }

        }
    }

    void updateChecksumInt(int value) {
        checksum ^= (byte) (value >> 24);
        checksum ^= (byte) (value >> 16);
        checksum ^= (byte) (value >> 8);
        checksum ^= (byte) value;
    }

    void updateChecksumShort(short value) {
        checksum ^= (byte) (value >> 8);
        checksum ^= (byte) value;
    }

    /**
     * Shuts the link down. Clearing connected first makes both child loops stop and skip their
     * failure handling. Pending requests are then failed and the streams closed, ignoring close
     * errors.
     */
    public void activate() {
        this.connected = false;

        clearPending();
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ignore) {
            }
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException ignore) {
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException ignore) {
            }
        }

        this.input = null;
        this.output = null;
        this.connection = null;
    }

    /**
     * A received packet ends the wait on its sequence and is passed on to AppState.
     */
    public void acknowledge(Packet packet) {
        removePending(packet);
        AppState.queuePacket(packet);
    }

    /**
     * Returns null if the header read comes up short or the body cannot be allocated, and raises
     * IOException on a magic mismatch; the trailing checksum byte is read and discarded without
     * being checked.
     */
    public Packet[] readPacket() throws IOException {
        int headerLength = 18;
        if (readFully(this.input, headerLength, header) != header.length) {
            return null;
        } else {
            for (int i = 0; i < this.magic.length; i++) {
                if (this.magic[i] != header[i]) {
                    throw new IOException("Wrong protocol");
                }
            }

            int payloadLength = (int) readUnsigned(header, 12, 4);
            int packetCount = (int) readUnsigned(header, 16, 2);
            int sequenceValue = (int) readUnsigned(header, 8, 4);
            // The length field counts the header, so the body is what remains; a length of 18 or
            // less means there is no body.
            int bodyLength = payloadLength - header.length;
            byte[] body = null;
            if (bodyLength > 0) {
                try {
                    body = new byte[bodyLength];
                    if (body == null) {
                        return null;
                    }
                } catch (Exception exception) {
                    return null;
                } catch (OutOfMemoryError error) {
                    return null;
                }

                if (readFully(this.input, bodyLength, body) != bodyLength) {
                    body = null;
                    throw new IOException("Not enough input");
                }
            }

            this.input.readByte();
            if (firstReceiveTime == 0L) {
                firstReceiveTime = System.currentTimeMillis();
            }

            bytesReceived += headerLength + 1 + bodyLength;
            Packet[] packets = new Packet[packetCount];
            // A single packet takes the whole body; otherwise sub-packets sit back to back, each
            // with a 4-byte field at offset 3 whose low 24 bits give its full size (0x01000020
            // means 32 bytes). Every packet in a frame gets the frame's sequence.
            if (packetCount == 1) {
                packets[0] = new Packet(body);
                packets[0].value = sequenceValue;
            } else {
                int offset = 0;

                for (int packetIndex = 0; packetIndex < packetCount; packetIndex++) {
                    // Each sub-packet needs at least 7 bytes to hold its size field, and that size
                    // must fit in what is left of the body.
                    if (body == null || offset < 0 || offset > body.length - 7) {
                        throw new IOException("Wrong protocol");
                    }
                    payloadLength = (int) readUnsigned(body, offset + 3, 4);
                    int chunkLength = payloadLength & 16777215;
                    if (chunkLength > body.length - offset) {
                        throw new IOException("Wrong protocol");
                    }
                    packets[packetIndex] = new Packet(body, offset, payloadLength);
                    packets[packetIndex].value = sequenceValue;
                    offset += chunkLength;
                }
            }

            body = null;
            return packets;
        }
    }

    /**
     * Runs on the role-0 child: reads frames from the parent until it disconnects, refreshes
     * lastReceiveTime and passes every packet to acknowledge.
     */
    public void sendLoop() {
        while (this.parent.connected) {
            try {
                if (this.parent.disconnectTest) {
                    throw new Exception("断网测试");
                }

                Packet[] packets = this.parent.readPacket();
                if (packets != null) {
                    this.parent.lastReceiveTime = System.currentTimeMillis();
                    int length = packets.length;

                    for (int i = 0; i < length; i++) {
                        this.parent.acknowledge(packets[i]);
                    }
                }
            } catch (Exception ignore) {
                // A read error while still connected disposes the connection in AppState and
                // starts a relogin; after activate the loop just exits.
                try {
                    if (this.parent.connected) {
                        AppState.disposeConnection();
                        this.parent.handleFailure();
                    }
                } catch (Exception ignore2) {
                }
                return;
            }
        }

    }

    /**
     * Runs on the role-1 child: every 20 ms it sends at most one queued packet through the parent
     * and records lastSendTime; a write error is handled like a read error.
     */
    public void receiveLoop() {
        while (this.parent.connected) {
            try {
                try {
                    if (this.parent.disconnectTest) {
                        throw new Exception("断网测试");
                    }

                    if (queue.size() != 0) {
                        Packet packet = (Packet) queue.elementAt(0);
                        queue.removeElementAt(0);
                        this.parent.writePacket(packet);
                        this.parent.lastSendTime = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    try {
                        if (this.parent.connected) {
                            AppState.disposeConnection();
                            this.parent.handleFailure();
                        }
                    } catch (Exception ignore2) {
                    }
                    return;
                }
            } finally {
                try {
                    Thread.sleep(20L);
                } catch (Exception ignore) {
                }
            }
        }

    }

    /**
     * The top-level instance (no parent) spawns the reading and writing children and returns; each
     * child runs its own loop.
     */
    public void run() {
        if (this.parent == null) {
            this.sender = new PacketConnection(this, (byte) 0);
            (new Thread(this.sender)).start();
            this.receiver = new PacketConnection(this, (byte) 1);
            (new Thread(this.receiver)).start();
            this.thread = null;
        } else if (this.role == 0) {
            this.sendLoop();
        } else {
            this.receiveLoop();
        }

    }

    /**
     * Starts the top-level thread; the connection must already be open, because the children stop
     * as soon as connected is false.
     */
    public void deactivate() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void handleFailure() {
        AppState.relogin();
    }

    /**
     * Frame layout: 4 magic bytes, int session id, int sequence, int total length (the 18-byte
     * header plus payload, without the trailer), a short packet count fixed at 1, the payload,
     * then one checksum byte. checksum is reset here and XORed over every byte written before it,
     * and write(int) keeps only its low 8 bits; a 10-byte payload gives a length field of 28 and
     * adds 29 to bytesSent.
     */
    protected void writePacket(Packet packet) throws IOException {
        int headerLength = 18;
        this.checksum = 0;
        packet.finish();
        this.output.write(this.magic);
        this.updateChecksumBytes(this.magic);
        this.output.writeInt(this.sessionId);
        this.updateChecksumInt(this.sessionId);
        this.output.writeInt(packet.value);
        this.updateChecksumInt(packet.value);
        int packetLength = headerLength + packet.data.length;
        this.output.writeInt(packetLength);
        this.updateChecksumInt(packetLength);
        this.output.writeShort(1);
        this.updateChecksumShort((short) 1);
        this.output.write(packet.data);
        this.updateChecksumBytes(packet.data);
        this.output.write(this.checksum);
        bytesSent += headerLength + 1 + packet.data.length;
        if (firstSendTime == 0L) {
            firstSendTime = System.currentTimeMillis();
        }

        this.output.flush();
    }

    /**
     * Queues the packet with a fresh sequence and returns that sequence, or Integer.MAX_VALUE when
     * the queue is full.
     */
    public int findIndex(Packet packet) {
        return enqueueWithSeq(packet, true);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
