/*
 * Holds one quest record of a numbered type, moves it to and from a binary stream, and builds a
 * text summary for display. The type byte decides which fields read and serialize handle and which
 * layout describe produces. Fields outside that type's layout keep whatever values they already
 * had. Type 7 is a countdown: read stamps startTime with the current second and takes progress as
 * the seconds left, and describe and serialize subtract the time elapsed since then. State 3 adds
 * a completion suffix for types 1, 2, 4, 6, 8 and 10.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Quest {
    public int id;
    public byte type;
    public byte state;
    public int progress;
    public int goal;
    public String title;
    public String giverName;
    public String targetName;
    public int playerFaction;
    public short rewardItem;
    public short rewardExp;
    public short rewardGold;
    public ItemInfo targetItem;
    /**
     * Wall-clock epoch seconds, cast to int, taken when a type 7 quest was read; only read sets
     * it.
     */
    private int startTime;

    /**
     * Types 3, 5, 9 and any unlisted type return an empty string. Counted types print progress
     * over goal, so progress 3 with goal 10 gives [3/10].
     */
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        switch (this.type) {
            case 0:
                buffer.append(this.giverName).append("【").append(this.title).append("】的【").append(this.targetName).append("】");
                break;
            case 1:
            case 8:
                buffer.append("杀死 ").append(this.targetName).append(" [").append(this.progress).append("/").append(this.goal).append("]");
                if (this.state == 3) {
                    buffer.append("(完成)");
                }
                break;
            case 2:
            case 6:
                // Needs targetItem, which read creates only for types 2 and 6; unless a caller
                // sets it, it is null for a quest of these types that was never read.
                buffer.append(this.targetItem.name).append("[").append(this.progress).append("/").append(this.goal).append("]");
                if (this.state == 3) {
                    buffer.append("(完成)");
                }
                break;
            case 3:
            case 5:
            case 9:
            default:
                break;
            case 4:
                buffer.append(this.giverName).append(" ").append(this.targetName);
                if (this.state == 3) {
                    buffer.append("(完成)");
                }
                break;
            case 7:
                // An empty time string means the countdown reached zero, so the completed text is
                // used instead. formatTimeLeft runs twice, and the second call can fall in a later
                // second.
                if (this.formatTimeLeft().equals("")) {
                    buffer.append("完成");
                } else {
                    buffer.append(this.formatTimeLeft()).append(" 后完成");
                }
                break;
            case 10:
                buffer.append("通缉 ").append(this.targetName).append(" [").append(this.progress).append("/").append(this.goal).append("]");
                if (this.state == 3) {
                    buffer.append("(完成)");
                }
        }

        return buffer.toString();
    }

    /**
     * Seconds since startTime for type 7. Any other type yields -1, which would make
     * formatTimeLeft count one second more than progress.
     */
    private int getElapsedSeconds() {
        return this.type != 7 ? -1 : (int)(System.currentTimeMillis() / 1000L - (long)this.startTime);
    }

    /**
     * Treats progress as the countdown length. With progress 3725 and 0 elapsed this gives 1 hour,
     * 2 minutes and 5 seconds. Zero parts are dropped, so 3600 prints only the hour part and 0
     * prints nothing.
     */
    private String formatTimeLeft() {
        int remaining = this.progress - this.getElapsedSeconds();
        // Clamps an expired timer to zero so no negative parts are printed.
        if (remaining < 0) {
            remaining = 0;
        }

        int seconds = remaining % 60;
        int minutes = remaining / 60 % 60;
        int hours = remaining / 3600;
        String result = "";
        if (hours > 0) {
            result = result + hours + "小时";
        }

        if (minutes > 0) {
            result = result + minutes + "分";
        }

        if (seconds > 0) {
            result = result + seconds + "秒";
        }

        return result;
    }

    /**
     * Reads id, type and state, then the fields for that type. For types 0, 1, 2, 4, 6 and 7 the
     * order matches what serialize writes. An IOException is swallowed, so fields read before the
     * failure stay set and the rest stay unchanged.
     */
    public void read(DataInputStream stream) {
        try {
            this.id = stream.readInt();
            this.type = stream.readByte();
            this.state = stream.readByte();
            switch (this.type) {
                case 0:
                    this.giverName = stream.readUTF();
                    this.title = stream.readUTF();
                    this.targetName = stream.readUTF();
                    this.rewardItem = stream.readShort();
                    this.rewardExp = stream.readShort();
                    this.rewardGold = stream.readShort();
                // Type 0 falls through to this break after its reads; types 3, 5 and unknown types
                // carry no extra fields.
                case 3:
                case 5:
                default:
                    break;
                case 1:
                    this.targetName = stream.readUTF();
                    this.progress = stream.readInt();
                    this.goal = stream.readInt();
                    this.title = stream.readUTF();
                    this.rewardItem = stream.readShort();
                    this.rewardExp = stream.readShort();
                    this.rewardGold = stream.readShort();
                    break;
                case 2:
                case 6:
                    // The item's id, icon and name come before the counts and are wrapped in a new
                    // ItemInfo.
                    int itemId = stream.readInt();
                    int iconId = stream.readInt();
                    String itemName = stream.readUTF();
                    this.targetItem = new ItemInfo();
                    this.targetItem.idHigh = itemId;
                    this.targetItem.name = itemName;
                    this.targetItem.iconId = iconId;
                    this.progress = stream.readInt();
                    this.goal = stream.readInt();
                    this.title = stream.readUTF();
                    this.rewardItem = stream.readShort();
                    this.rewardExp = stream.readShort();
                    this.rewardGold = stream.readShort();
                    break;
                case 4:
                    this.giverName = stream.readUTF();
                    this.targetName = stream.readUTF();
                    break;
                case 7:
                    this.progress = stream.readInt();
                    // The stream gives the seconds left when the record was sent; stamping the
                    // time now makes the countdown run from arrival.
                    this.startTime = (int)(System.currentTimeMillis() / 1000L);
                    break;
                case 8:
                    this.playerFaction = stream.readInt();
                    // The faction code selects a fixed targetName label. Any code other than 0, 1
                    // or 4 gets the catch-all label.
                    if (this.playerFaction == 0) {
                        this.targetName = "人族玩家";
                    } else if (this.playerFaction == 1) {
                        this.targetName = "魔族玩家";
                    } else if (this.playerFaction == 4) {
                        this.targetName = "全部玩家";
                    } else {
                        this.targetName = "其他玩家";
                    }

                    this.progress = stream.readInt();
                    this.goal = stream.readInt();
                    break;
                case 10:
                    // This leading int is read only to skip past it.
                    stream.readInt();
                    this.targetName = stream.readUTF();
                    this.progress = stream.readInt();
                    this.goal = stream.readInt();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Writes the header and the fields for the type into a byte array, or returns null on an
     * IOException. writeUTF throws NullPointerException on a null string, so the string fields of
     * the quest's type must be set, and types 2 and 6 also need targetItem.
     */
    public byte[] serialize() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        byte[] bytes = null;

        try {
            out.writeInt(this.id);
            out.writeByte(this.type);
            out.writeByte(this.state);
            switch (this.type) {
                case 0:
                    out.writeUTF(this.giverName);
                    out.writeUTF(this.title);
                    out.writeUTF(this.targetName);
                    out.writeShort(this.rewardItem);
                    out.writeShort(this.rewardExp);
                    out.writeShort(this.rewardGold);
                case 3:
                case 5:
                default:
                    break;
                case 1:
                    out.writeUTF(this.targetName);
                    out.writeInt(this.progress);
                    out.writeInt(this.goal);
                    out.writeUTF(this.title);
                    out.writeShort(this.rewardItem);
                    out.writeShort(this.rewardExp);
                    out.writeShort(this.rewardGold);
                    break;
                case 2:
                case 6:
                    out.writeInt(this.targetItem.idHigh);
                    out.writeInt(this.targetItem.iconId);
                    out.writeUTF(this.targetItem.name);
                    out.writeInt(this.progress);
                    out.writeInt(this.goal);
                    out.writeUTF(this.title);
                    out.writeShort(this.rewardItem);
                    out.writeShort(this.rewardExp);
                    out.writeShort(this.rewardGold);
                    break;
                case 4:
                    out.writeUTF(this.giverName);
                    out.writeUTF(this.targetName);
                    break;
                case 7:
                    // stores the seconds still left
                    int remaining = this.progress - this.getElapsedSeconds();
                    // Not clamped, so an expired timer writes a negative count, which read then
                    // takes as progress.
                    out.writeInt(remaining);
                    break;
                case 8:
                    out.writeUTF(this.targetName);
                    out.writeInt(this.progress);
                    out.writeInt(this.goal);
                    break;
                case 10:
                    out.writeUTF(this.targetName);
                    out.writeInt(this.progress);
                    out.writeInt(this.goal);
            }

            // Taking the array before close is enough, because DataOutputStream passes each write
            // straight through to the byte stream.
            bytes = byteStream.toByteArray();
            out.close();
            byteStream.close();
            out = null;
            byteStream = null;
        } catch (IOException e) {
        }

        return bytes;
    }
}
