/*
 * Holds one typed message and converts it from a DataInputStream and into a byte array. The first
 * byte selects which fields follow. Type 1 carries intValue, and type 4 carries a nested
 * ItemInfo's idHigh, iconId and name, then numberValue. Type 5 carries text then a number, type 7
 * carries text only, and types 2, 6, 8, 9, 11 and 13 carry one numberValue. Types 3, 10 and 12,
 * and any other type, carry nothing. read and toBytes use the same layout per type.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageRecord {
	public byte type;
	public int intValue;
	public ItemInfo nested;
	public int numberValue;
	public String textValue;

	/**
	 * An IOException partway through is swallowed; fields read so far are set and the rest keep
	 * their earlier values.
	 */
	public void read(DataInputStream dis) {
		try {
			type = dis.readByte();
			switch (type) {
			case 1:
				intValue = dis.readInt();
				break;
			case 2:
				numberValue = dis.readInt();
				break;
			case 3:
			case 10:
			case 12:
			default:
				break;
			case 4:
				nested = new ItemInfo();
				nested.idHigh = dis.readInt();
				nested.iconId = dis.readInt();
				nested.name = dis.readUTF();
				numberValue = dis.readInt();
				break;
			case 5:
				textValue = dis.readUTF();
				numberValue = dis.readInt();
				break;
			case 6:
				numberValue = dis.readInt();
				break;
			case 7:
				textValue = dis.readUTF();
				break;
			case 8:
				numberValue = dis.readInt();
				break;
			case 9:
				numberValue = dis.readInt();
				break;
			case 11:
				numberValue = dis.readInt();
				break;
			case 13:
				numberValue = dis.readInt();
			}
		} catch (IOException ee) {

		}
	}

	/**
	 * Returns null if writing fails; type 4 reads from nested, so nested must be set before
	 * calling.
	 */
	public byte[] toBytes() {
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(type);
			switch (type) {
			case 1:
				dos.writeInt(intValue);
				break;
			case 2:
				dos.writeInt(numberValue);
				break;
			case 3:
			case 10:
			case 12:
			default:
				break;
			case 4:
				dos.writeInt(nested.idHigh);
				dos.writeInt(nested.iconId);
				dos.writeUTF(nested.name);
				dos.writeInt(numberValue);
				break;
			case 5:
				dos.writeUTF(textValue);
				dos.writeInt(numberValue);
				break;
			case 6:
				dos.writeInt(numberValue);
				break;
			case 7:
				dos.writeUTF(textValue);
				break;
			case 8:
				dos.writeInt(numberValue);
				break;
			case 9:
				dos.writeInt(numberValue);
				break;
			case 11:
			case 13:
				dos.writeInt(numberValue);
				break;
			}
			result = baos.toByteArray();
			dos.close();
			baos.close();
			baos = null;
			dos = null;
		} catch (IOException ee) {

		}
		return result;
	}
}
