// Part of the game server stand-in (standin.GameServer): a role's mounts, for the "ride" script over
// the client's MountPanel. A new role has one mount item in its bag; it rides one mount or none,
// worn in slot 10. The mount items go out in the player's state (10/23, through bagItems and
// wornItems): a mount item in the bag is an ItemInfo record of kind 10 (extraKind), the worn one
// an EquipInfo record in slot 10 with time left, which gives the player its mount look.
// Riding (GameServer.MOUNT_RIDE) answers with the state again, the mount worn; getting off
// (GameServer.MOUNT_DISMOUNT) with 21/21, which takes the worn piece off, and the state, the
// mount back in the bag. (The mount items stand in for the bag's own items here: they belong in
// the bag and worn items the bag and equipment area keeps, once there is one.)
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Mounts implements GameServer.Area {
    /** The worn mount's slot (GameRole.triggers). */
    static final byte SLOT = 10;

    static class Mount {
        int id;
        String name;
        String description;
        byte look;          // the mount look (Avatar colour 5)
        byte tint;
        byte stamina;
        byte maxStamina;
    }

    /** One role's mounts: those in its bag, and the one it rides (null when none). */
    static class State {
        final List<Mount> bag = new ArrayList<>();
        Mount worn;
    }

    static final Map<Integer, State> states = new HashMap<>();
    static int nextId = 820001;

    /** The role's mounts; a new role starts with a horse in its bag. */
    static synchronized State state(World.Role role) {
        State state = states.get(role.id);
        if (state == null) {
            state = new State();
            Mount horse = new Mount();
            horse.id = nextId++;
            horse.name = "\u7ea2\u9b03\u9a6c";                   // 红鬃马
            horse.description = "\u65e5\u884c\u5343\u91cc\u7684\u826f\u9a79"; // 日行千里的良驹
            horse.look = 1;
            horse.tint = 0;
            horse.stamina = 80;
            horse.maxStamina = 100;
            state.bag.add(horse);
            states.put(role.id, state);
        }
        return state;
    }

    /** The bag's mount items, each an ItemInfo.readFrom record. */
    static List<byte[]> bagItems(World.Role role) throws IOException {
        State state = state(role);
        List<byte[]> items = new ArrayList<>();
        synchronized (state) {
            for (Mount mount : state.bag) {
                items.add(item(mount));
            }
        }
        return items;
    }

    /** The worn mount, an EquipInfo.readFrom record in slot 10 (none when it rides none). */
    static List<byte[]> wornItems(World.Role role) throws IOException {
        State state = state(role);
        List<byte[]> items = new ArrayList<>();
        synchronized (state) {
            if (state.worn != null) {
                items.add(worn(state.worn));
            }
        }
        return items;
    }

    static byte[] item(Mount mount) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(mount.id);             // idHigh: the item's id
        out.writeByte(1);                   // kind: the count the bag shows
        out.writeByte(mount.stamina);       // subKind: stamina, shown as "体力：stamina/max"
        out.writeByte(mount.maxStamina);    // pad
        out.writeInt(0);                    // price
        out.writeUTF(mount.name);
        out.writeByte(3);                   // quality
        out.writeShort(1);                  // flags: visible
        out.writeShort(0);                  // extraFlags
        out.writeShort(1);                  // requiredLevel
        out.writeShort(0);                  // requiredClass: any
        out.writeShort(0);                  // requiredCamp: any
        out.writeByte(3);                   // sortOrder: the name's colour
        out.writeInt(0);                    // value
        out.writeInt(0);                    // sellPrice
        out.writeByte(0);                   // bindType
        out.writeByte(1);                   // flagsByte: equippable
        out.writeUTF("");                   // extraText
        out.writeUTF(mount.description);
        out.writeInt(-1);                   // iconId: none
        out.writeInt(mount.id);             // idLow
        out.writeByte(SLOT);                // extraKind: a mount
        out.writeByte(mount.look);          // grade: the look the preview shows
        out.writeInt(0);                    // no attribute list
        out.writeByte(0);                   // bindFlag
        out.writeByte(mount.tint);          // slot: the tint the preview shows
        return bytes.toByteArray();
    }

    static byte[] worn(Mount mount) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(mount.id);             // id: the piece, named when it comes off
        out.writeInt(mount.id);             // idHigh
        out.writeByte(1);                   // kind
        out.writeByte(mount.stamina);       // subKind: stamina
        out.writeByte(mount.maxStamina);    // pad: its top
        out.writeUTF(mount.name);
        out.writeByte(3);                   // quality
        out.writeByte(3);                   // sortOrder
        out.writeInt(mount.look);           // value: the look
        out.writeUTF(mount.description);
        out.writeInt(-1);                   // iconId: none
        out.writeInt(mount.id);             // storedId: the item's id in the bag
        out.writeByte(mount.tint);
        out.writeInt(Integer.MAX_VALUE);    // remaining: time left, drawn while above 0
        out.writeByte(SLOT);
        return bytes.toByteArray();
    }

    static Mount find(List<Mount> mounts, int id) {
        for (Mount mount : mounts) {
            if (mount.id == id) {
                return mount;
            }
        }
        return null;
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (session.role == null || (code != GameServer.MOUNT_RIDE && code != GameServer.MOUNT_DISMOUNT)) {
            return false;
        }
        State state = state(session.role);
        int id = p.readInt();
        Mount off = null;
        synchronized (state) {
            if (code == GameServer.MOUNT_RIDE) {
                Mount mount = find(state.bag, id);
                if (mount == null) {
                    session.fail(p, 1, "\u80cc\u5305\u91cc\u6ca1\u6709\u8fd9\u4e2a\u5750\u9a91"); // 背包里没有这个坐骑
                    return true;
                }
                state.bag.remove(mount);
                if (state.worn != null) {
                    state.bag.add(state.worn);
                }
                state.worn = mount;
            } else {
                if (state.worn == null || state.worn.id != id) {
                    session.fail(p, 1, "\u6ca1\u6709\u9a91\u4e58\u8fd9\u4e2a\u5750\u9a91"); // 没有骑乘这个坐骑
                    return true;
                }
                off = state.worn;
                state.worn = null;
                state.bag.add(off);
            }
        }
        if (off != null) {
            // 21/21: b result, S text, i the worn piece's id, i flag (0: it came off)
            Packet unequip = new Packet((byte) 21, (byte) 21);
            unequip.writeByte((byte) 0);
            unequip.writeString("\u5df2\u5378\u4e0b" + off.name);  // 已卸下
            unequip.writeInt(off.id);
            unequip.writeInt(0);
            session.send(unequip, 0);
        }
        session.send(World.playerState(session.role), 0);
        session.reply(p, new Packet(p.type, p.subtype));
        return true;
    }
}
