/*
 * Keeps two static, shared lists of item slots, A and B, and updates them from network packets.
 * applyUpdate reads a fixed header and records the container id for the chosen side. It then
 * either decodes an ItemInfo from the packet's byte block into that side's slot or removes the
 * slot. Only side A calls the listener, with the flags, so listener must be set before an A update
 * arrives. The slotValues arrays hold one int per slot and have maxSlots entries, while the
 * Vectors can grow past that.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemLists {
	public static int maxSlots = 8;
	public static String title;
	public static int rowCount;
	public static int leftId;
	public static int rightId;
	public static int[] slotValuesA = new int[maxSlots];
	public static int[] slotValuesB = new int[maxSlots];
	public static Vector slotsA = new Vector();
	public static Vector slotsB = new Vector();
	public static SyncListener listener = null;

	public static void clearAll() {
		for (int i = 0; i < slotsA.size(); i++) {
			slotsA.removeElementAt(i);
		}
		for (int i = 0; i < slotsB.size(); i++) {
			slotsB.removeElementAt(i);
		}
		slotsA.removeAllElements();
		slotsB.removeAllElements();
	}

	/**
	 * Reads seven values in a fixed order: an unused int, the side, the has-value flag, the
	 * container id, the slot value, the slot index and the flags; a byte block follows only when
	 * has-value is set. For example, slot index 3 on a list of size 2 appends, so the item ends up
	 * at position 2. A negative index updates only the container id.
	 */
	public static void applyUpdate(Packet packet) {
		// leading value is not used
		packet.readInt();
		boolean isLeft = packet.readBoolean();
		boolean hasValue = packet.readBoolean();
		int containerId = packet.readInt();
		int slotValue = packet.readInt();
		int slotIndex = packet.readInt();
		int flags = packet.readInt();
		if (isLeft) {
			leftId = containerId;
		} else {
			rightId = containerId;
		}
		if (slotIndex >= 0) {
			if (isLeft) {
				if (hasValue) {
					if (slotIndex < slotValuesA.length) {
						slotValuesA[slotIndex] = slotValue;
					}
					// A decoding IOException is swallowed and leaves the list as it was, though
					// the slot value has already been stored.
					try {
						byte[] data = packet.readBytes();
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						DataInputStream dis = new DataInputStream(bais);
						ItemInfo item = new ItemInfo();
						item.readFrom(dis);
						if (slotIndex < slotsA.size()) {
							slotsA.removeElementAt(slotIndex);
							slotsA.insertElementAt(item, slotIndex);
						} else {
							slotsA.addElement(item);
						}
						dis.close();
						bais.close();
						data = null;
						dis = null;
					} catch (IOException e) {

					}
					listener.lockItem(flags);
				} else {
					if (slotIndex < slotsA.size()) {
						slotsA.removeElementAt(slotIndex);
					}
					listener.unlockItem(flags);
				}
			} else if (hasValue) {
				if (slotIndex < slotValuesB.length) {
					slotValuesB[slotIndex] = slotValue;
				}
				try {
					byte[] data = packet.readBytes();
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					ItemInfo item = new ItemInfo();
					item.readFrom(dis);
					if (slotIndex < slotsB.size()) {
						slotsB.removeElementAt(slotIndex);
						slotsB.insertElementAt(item, slotIndex);
					} else {
						slotsB.addElement(item);
					}
					dis.close();
					bais.close();
					data = null;
					dis = null;
				} catch (IOException e) {

				}
			} else {
				if (slotIndex < slotsB.size()) {
					slotsB.removeElementAt(slotIndex);
				}
			}
		}
	}

	/**
	 * Empties both lists without reading the packet; the slotValues arrays and the ids keep their
	 * values.
	 */
	public static void reset(Packet packet) {
		slotsB.removeAllElements();
		slotsA.removeAllElements();
	}
}
