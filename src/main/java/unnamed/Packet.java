/*
 * Encodes and decodes binary messages. Each message has an 8-byte header (command, type, subtype,
 * a 4-byte big-endian total length, and a sequence byte at index 7), followed by values that each
 * begin with a one-byte tag. An outgoing packet is built with the no-argument or (type, subtype)
 * constructor and filled with write calls; finish then copies the buffer into data and stamps the
 * header. An incoming packet comes from a byte array or a stream, and the read calls move readPos
 * forward from byte 8, so values must be read in the order and types they were written.
 * openConnection separately opens an HTTP connection, optionally through a fixed gateway host.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Packet {
    public byte type = -1;
    public byte subtype = -1;
    /**
     * The only field that equals compares.
     */
    public long sessionId;
    public boolean active = true;
    /**
     * Each write call increments it, so for a built packet it counts the values written modulo
     * 256; finish stores it at data[7].
     */
    public byte sequence;
    /**
     * Read cursor into data. It starts past the 8-byte header and only moves forward until reset.
     */
    int readPos = 8;
    public int value;
    boolean finished;
    public boolean hasFlag;
    public byte command;
    
    public byte[] data;
    /**
     * These exist only between construction and finish; finish sets both to null, so no write may
     * follow it.
     */
    ByteArrayOutputStream byteBuffer;
    DataOutputStream dataOut;

    /**
     * Combines length bytes big-endian into a non-negative long; the bytes 0x01, 0x2C give 300.
     * Callers cast the result to int, so a 4-byte 0xFFFFFFFF becomes -1.
     */
    public static long readUnsigned(byte[] bytes, int offset, int length) {
        long value = 0L;
        for (int i = 0; i < length; i++)
            value = value << 8 | bytes[(offset + i)] & 0xFF;
        return value;
    }

    /**
     * Writes the low length bytes of value big-endian, filling from the last byte backwards; 300
     * with length 2 gives 0x01, 0x2C, and any higher bytes are dropped.
     */
    public static void writeUnsigned(int value, byte[] bytes, int offset, int length) {
        for (int i = length - 1; i >= 0; i--) {
            bytes[(offset + i)] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    public Packet() {
        try {
            this.byteBuffer = new ByteArrayOutputStream(10);
            this.dataOut = new DataOutputStream(this.byteBuffer);
            // Reserves the 8 header bytes as zeros for finish to overwrite.
            this.dataOut.write(padding);
        } catch (IOException localIOException) {
        }
    }

    /**
     * Wraps the given array without copying and parses its header, so the array needs at least 8
     * bytes.
     */
    public Packet(byte[] data) {
        this.data = data;
        this.command = ((byte) (int) readUnsigned(this.data, 0, 1));
        this.type = ((byte) (int) readUnsigned(this.data, 1, 1));
        this.subtype = ((byte) (int) readUnsigned(this.data, 2, 1));
        this.sequence = this.data[7];
    }

    public Packet(byte type, byte subtype) {
        this();
        this.type = type;
        this.subtype = subtype;
    }

    public Packet(byte[] data, int offset, int length) {
        // Keeps only the low 24 bits of length, then copies that slice into a new array.
        length &= 16777215;
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        this.command = ((byte) (int) readUnsigned(this.data, 0, 1));
        this.type = ((byte) (int) readUnsigned(this.data, 1, 1));
        this.subtype = ((byte) (int) readUnsigned(this.data, 2, 1));
        this.sequence = this.data[7];
    }

    public Packet(DataInputStream stream) {
        try {
            this.command = stream.readByte();
            this.type = stream.readByte();
            this.subtype = stream.readByte();
            // The declared size covers the whole packet, including the 7 bytes already consumed;
            // after masking to 24 bits it must not exceed 100000.
            int size = stream.readInt();
            size &= 16777215;
            if ((size < 0) || (size > 100000)) {
                throw new Exception("Wrong Packet!");
            }
            this.data = new byte[size];
            try {
                // Filling from index 7 leaves room for the 7 bytes read above, so the sequence
                // byte at index 7 comes from the stream; a stream that ends early becomes an
                // exception.
                stream.readFully(this.data, 7, this.data.length - 7);
            } catch (EOFException localEOFException) {
                throw new Exception("数据校验发生错误!");
            }
            this.sequence = this.data[7];
            // The header bytes are rebuilt from the parsed fields, and the length is rewritten as
            // the actual array size.
            this.data[0] = this.command;
            this.data[1] = this.type;
            this.data[2] = this.subtype;
            writeUnsigned(this.data.length, this.data, 3, 4);
        } catch (Throwable localThrowable) {
            // rethrow passes the original exception on unwrapped, whether it is checked or not.
            throw rethrow(localThrowable);
        }
    }

    public boolean equals(Object obj) {
        if ((obj == null) || (!(obj instanceof Packet))) {
            return false;
        }
        return ((Packet) obj).sessionId == this.sessionId;
    }

    /**
     * A second call returns at once, so the header is stamped only once.
     */
    public void finish() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        try {
            this.dataOut.flush();
        } catch (Exception localException) {
        }
        this.data = this.byteBuffer.toByteArray();
        try {
            this.dataOut.close();
        } catch (IOException localIOException) {
        }
        this.dataOut = null;
        this.byteBuffer = null;
        // The header is written over the reserved zeros. The length at bytes 3..6 is the full
        // array size, header included.
        this.data[0] = this.command;
        this.data[1] = this.type;
        this.data[2] = this.subtype;
        this.data[7] = this.sequence;
        writeUnsigned(this.data.length, this.data, 3, 4);
    }

    public boolean isFlagged() {
        // Tests the lowest bit of the command byte.
        return (this.command & 0x1) != 0;
    }

    /**
     * Skips the tag byte and reads the payload byte; only its lowest bit counts.
     */
    public boolean readBoolean() {
        this.readPos += 2;
        return (this.data[(this.readPos - 1)] & 0x1) == 1;
    }

    /**
     * Array layout: a tag, a 2-byte big-endian count, then count elements. The tag is skipped
     * without being checked.
     */
    public boolean[] readBooleanArray() {
        int size;
        this.readPos += 1;
        size = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        boolean[] booleans = new boolean[size];
        for (int i = 0; i < size; i++)
            booleans[i] = ((this.data[(this.readPos++)] & 0x1) == 1);
        return booleans;
    }

    public byte readByte() {
        this.readPos += 2;
        return this.data[(this.readPos - 1)];
    }

    /**
     * Byte arrays carry a 4-byte length instead of a 2-byte count.
     */
    public byte[] readBytes() {
        this.readPos += 1;
        int size = (int) readUnsigned(this.data, this.readPos, 4);
        this.readPos += 4;
        byte[] bytes = new byte[size];
        System.arraycopy(this.data, this.readPos, bytes, 0, size);
        this.readPos += size;
        return bytes;
    }

    /**
     * Skips the tag and reads the next 4 bytes; the int cast restores the sign of values above
     * 0x7FFFFFFF.
     */
    public int readInt() {
        this.readPos += 5;
        return (int) readUnsigned(this.data, this.readPos - 4, 4);
    }

    public int[] readIntArray() {
        this.readPos += 1;
        int size = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        int[] ints = new int[size];
        for (int i = 0; i < size; i++) {
            ints[i] = ((this.data[this.readPos] & 0xFF) << 24 | (this.data[(this.readPos + 1)] & 0xFF) << 16 | (this.data[(this.readPos + 2)] & 0xFF) << 8 | this.data[(this.readPos + 3)] & 0xFF);
            this.readPos += 4;
        }
        return ints;
    }

    public short readShort() {
        this.readPos += 3;
        return (short) (int) readUnsigned(this.data, this.readPos - 2, 2);
    }

    public short[] readShortArray() {
        this.readPos += 1;
        int size = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        short[] shorts = new short[size];
        for (int i = 0; i < size; i++) {
            shorts[i] = ((short) ((this.data[this.readPos] & 0xFF) << 8 | this.data[(this.readPos + 1)] & 0xFF));
            this.readPos += 2;
        }
        return shorts;
    }

    public String readString() {
        // Unlike the other reads, this one keeps the tag because it selects the decoding.
        byte type = this.data[this.readPos];
        this.readPos += 1;
        return readStringOfType(type);
    }

    public String[] readStringArray() {
        int size;
        // Masking the array tag with 0x7F gives the element tag, so 134 becomes 6 and each element
        // is read as a UTF string.
        byte type = (byte) (this.data[this.readPos] & 0x7F);
        this.readPos += 1;
        size = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        String[] strings = new String[size];
        for (int i = 0; i < size; i++)
            strings[i] = readStringOfType(type);
        return strings;
    }

    public String readStringOfType(byte type) {
        try {
            // length includes the 2-byte prefix itself, so readPos lands just after a string
            // written by writeUTF, whose slice DataInputStream.readUTF decodes directly.
            int length = (int) readUnsigned(this.data, this.readPos, 2) + 2;
            int offset = this.readPos;
            this.readPos += length;
            String currentString;
            if (type == 6) {
                ByteArrayInputStream currentByteStream = new ByteArrayInputStream(this.data, offset, length);
                DataInputStream currentStream = new DataInputStream(currentByteStream);
                currentString = currentStream.readUTF();
                currentStream.close();
                currentByteStream.close();
                currentStream = null;
                currentByteStream = null;
            } else {
                // For other tags, readPos moves a further 2 bytes, for a total of the prefix value
                // N plus 4. Then (N - 2) / 2 UTF-16 chars are decoded little-endian, starting 4
                // bytes in. Example: N = 10 moves readPos by 14 and yields 4 chars; any N below 4
                // yields an empty string.
                this.readPos += 2;
                int number = length - 4 >> 1;
                if (number == 0) {
                    return "";
                }
                char[] chartar = new char[number];
                int current = offset + 4;
                for (int i = 0; i < number; i++) {
                    chartar[i] = (char) ((this.data[current] & 0xFF) + ((this.data[(current + 1)] & 0xFF) << 8));
                    current += 2;
                }
                currentString = new String(chartar);
            }
            return currentString;
        } catch (Exception localException) {
        }
        // Any decoding failure returns an empty string, with readPos already moved past the value.
        return "";
    }

    public void reset() {
        // Rewinds to the first value so that an incoming packet can be read again.
        this.readPos = 8;
    }

    /**
     * Each write emits its tag and then a big-endian payload, and increments sequence. Tags 1, 2,
     * 3, 4 and 6 are scalars; 129 to 134 are their array forms, each being the scalar tag plus
     * 128.
     */
    public void writeBoolean(boolean value) throws IOException {
        this.dataOut.writeByte(2);
        this.dataOut.writeByte(value ? 1 : 0);
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeBooleanArray(boolean[] values) throws IOException {
        this.dataOut.writeByte(130);
        // null is written as a count of 0. The count holds 2 bytes, so arrays must stay below
        // 65536 elements for the reader to match.
        if (values == null) {
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
        } else {
            this.dataOut.writeByte((byte) (values.length >> 8));
            this.dataOut.writeByte((byte) values.length);
            for (int i = 0; i < values.length; i++)
                this.dataOut.writeByte(values[i] ? 1 : 0);
        }
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeByte(byte value) throws IOException {
        this.dataOut.writeByte(1);
        this.dataOut.writeByte(value);
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeBytes(byte[] values) throws IOException {

        this.dataOut.writeByte(129);
        if (values == null) {
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
        } else {
            this.dataOut.writeByte((byte) (values.length >> 24));
            this.dataOut.writeByte((byte) (values.length >> 16));
            this.dataOut.writeByte((byte) (values.length >> 8));
            this.dataOut.writeByte((byte) values.length);
            for (int i = 0; i < values.length; i++)
                this.dataOut.writeByte(values[i]);
        }
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeInt(int value) throws IOException {
        this.dataOut.writeByte(4);
        this.dataOut.writeByte((byte) (value >> 24));
        this.dataOut.writeByte((byte) (value >> 16));
        this.dataOut.writeByte((byte) (value >> 8));
        this.dataOut.writeByte((byte) value);
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeIntArray(int[] values) throws IOException {
        this.dataOut.writeByte(132);
        if (values == null) {
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
        } else {
            this.dataOut.writeByte((byte) (values.length >> 8));
            this.dataOut.writeByte((byte) values.length);
            for (int i = 0; i < values.length; i++) {
                this.dataOut.writeByte((byte) (values[i] >> 24));
                this.dataOut.writeByte((byte) (values[i] >> 16));
                this.dataOut.writeByte((byte) (values[i] >> 8));
                this.dataOut.writeByte((byte) values[i]);
            }
        }
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeShort(short value) throws IOException {
        this.dataOut.writeByte(3);
        this.dataOut.writeByte((byte) (value >> 8));
        this.dataOut.writeByte((byte) value);
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeShortArray(short[] values) throws IOException {


        this.dataOut.writeByte(131);
        if (values == null) {
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
        } else {
            this.dataOut.writeByte((byte) (values.length >> 8));
            this.dataOut.writeByte((byte) values.length);
            for (int i = 0; i < values.length; i++) {
                this.dataOut.writeByte((byte) (values[i] >> 8));
                this.dataOut.writeByte((byte) values[i]);
            }
        }
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeString(String value) throws IOException {


        this.dataOut.writeByte(6);
        // null becomes an empty string; writeUTF adds the 2-byte length prefix that
        // readStringOfType relies on.
        this.dataOut.writeUTF(value == null ? "" : value);
        this.sequence = ((byte) (this.sequence + 1));
    }

    public void writeStringArray(Object[] values) throws IOException {

        this.dataOut.writeByte(134);
        if (values == null) {
            this.dataOut.writeByte(0);
            this.dataOut.writeByte(0);
        } else {
            this.dataOut.writeByte((byte) (values.length >> 8));
            this.dataOut.writeByte((byte) values.length);
            for (int i = 0; i < values.length; i++)
                this.dataOut.writeUTF(values[i] == null ? "" : (String) values[i]);
        }
        this.sequence = ((byte) (this.sequence + 1));
    }

    /**
     * Eight zero bytes, written at the start of every built packet as the header placeholder.
     */
    private static byte[] padding = new byte[8];

    /**
     * The unchecked cast lets a checked exception leave methods that don't declare it. Callers
     * write throw rethrow(e) so the compiler sees the path end; the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e)
            throws T {
        throw (T) e;
    }

    public static HttpConnection openConnection(String url, boolean gatewayEnabled) {
        String name;
        if (gatewayEnabled)
            name = "10.0.0.172:80";
        else {
            name = null;
        }
        String targetUrl = url;
        String hostHeader = null;
        if (name != null) {
            int i = url.indexOf('/', 7);
            if (i >= 0) {
                targetUrl = url.substring(0, 7) + name + url.substring(i);
                hostHeader = url.substring(7, i);
            }
        }

        HttpConnection connection = null;
        try {
            // An open failure is printed and null is returned, so callers must check the result.
            connection = (HttpConnection) Connector.open(targetUrl);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (hostHeader != null && connection != null) {
            try {
                connection.setRequestProperty("X-Online-Host", hostHeader);
            } catch (IOException e2) {
                // A failure to set the header is rethrown unchecked.
                throw rethrow(e2);
            }
        }

        return connection;
    }
}
