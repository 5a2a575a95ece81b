/*
 * Describes one requirement read from a stream and checks it against a GameRole. Type 0 compares
 * an amount with the role's exp, type 1 counts items, and types 3 and 4 are always met. readFrom
 * fills the fields for the given type, and describe gives display text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Attribute {
    public int type;

    // for item;
    public int itemId;
    public int quantity;
    public String name;

    public int requiredAmount;

    public int extraValue;
    public ItemInfo item;

    public boolean isSatisfied(GameRole role) {
        // Types other than 0, 1, 3 and 4 are never satisfied.
        boolean result = false;

        if (this.type == 1) {
            // Adds up the kind field of every ItemInfo that getNpcsByMap returns for itemId; e.g.
            // kinds 2 and 3 meet a requiredAmount of 5.
            ItemInfo[] items = role.getNpcsByMap(this.itemId);
            int itemCount = 0;
            for (int i = 0; i < items.length; ++i) {
                itemCount += items[i].kind;
            }
            result = itemCount >= this.requiredAmount;
        } else if (this.type == 0) {
            result = role.exp >= this.requiredAmount;
        } else if (this.type == 4
                || this.type == 3) {
            result = true;
        }

        return result;
    }

    public String describe() {
        String desc = "";
        switch (this.type) {
            case 0:
                desc = "金币 ";
                break;
            case 3:
            case 4:
                desc =  "白金币";
                break;
            case 1:
                desc = this.name + " x " + this.requiredAmount;
                break;
        }

        return desc;
    }

    public void readFrom(DataInputStream dis) {
        try {
            // Each type has its own field layout, and an unknown type reads nothing more. An
            // IOException is swallowed, leaving only the fields read so far.
            this.type = dis.readByte();

            switch (this.type) {
                case 0:
                case 4:
                    this.requiredAmount = dis.readInt();
                    break;

                case 3:
                    this.requiredAmount = dis.readInt();
                    this.extraValue = dis.readInt();
                    break;

                case 1:
                    this.itemId = dis.readInt();
                    this.quantity = dis.readInt();
                    this.name = dis.readUTF();
                    this.requiredAmount = dis.readInt();

                    // The built ItemInfo carries itemId in both idLow and idHigh, and quantity as
                    // its iconId.
                    this.item = new ItemInfo();
                    this.item.idLow = this.itemId;
                    this.item.idHigh = this.itemId;
                    this.item.name = this.name;
                    this.item.iconId = this.quantity;
                    break;
            }
        } catch (IOException e) {
        }
    }
}
