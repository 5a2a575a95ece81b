/*
 * Packs a row and column pair into eight bytes, as two big-endian ints, and fromBytes unpacks them
 * in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Record {
	public int rowIndex;
	public int colIndex;

	public Record(int row, int col) {
		rowIndex = row;
		colIndex = col;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(rowIndex);
		dos.writeInt(colIndex);
		baos.close();
		dos.close();
		return baos.toByteArray();
	}

	/**
	 * Needs at least eight bytes; a shorter array makes readInt throw an EOFException, which
	 * reaches the caller.
	 */
	public static Record fromBytes(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		int row = dis.readInt();
		int col = dis.readInt();
		bais.close();
		dis.close();
		return new Record(row, col);
	}
}
