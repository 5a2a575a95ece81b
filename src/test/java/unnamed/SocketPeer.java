package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

/**
 * Test helper: a second client that talks to the game server stand-in over a plain socket in the
 * client's own frames ("HOGP", session id, sequence, length, packet count, the packets written with
 * the client's Packet class, XOR checksum), logs in and enters the world with a role through the
 * same requests the login script sends (10/1, 10/2, 10/3).
 */
class SocketPeer {

    final Socket socket;
    final DataInputStream in;
    final OutputStream out;
    final List<Packet> received = new ArrayList<>();
    int nextSequence = 1;
    int roleId;
    String roleName;

    SocketPeer(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "socket peer");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one packet in its own frame; returns the frame's sequence. */
    synchronized int send(Packet p) throws IOException {
        p.finish();
        int sequence = nextSequence++;
        out.write(GameServer.frame(0, sequence, p.data));
        out.flush();
        return sequence;
    }

    void read() {
        try {
            while (true) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                for (Packet p : GameServer.readFrame(in).packets) {
                    synchronized (received) {
                        received.add(p);
                        received.notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Waits for the first received packet of this code with this sequence (-1: any), and takes it. */
    Packet await(int type, int subtype, int sequence, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    Packet p = received.get(i);
                    if (p.type == type && p.subtype == subtype && (sequence < 0 || p.value == sequence)) {
                        received.remove(i);
                        p.reset();
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    StringBuilder got = new StringBuilder();
                    for (Packet p : received) {
                        got.append(' ').append(p.type).append('/').append(p.subtype);
                    }
                    throw new AssertionError("no " + type + "/" + subtype + " within " + ms + " ms; waiting:" + got);
                }
                received.wait(left);
            }
        }
    }

    /** Sends a request and waits for its answer (the same code and sequence). */
    Packet request(Packet p) throws Exception {
        int sequence = send(p);
        return await(p.type, p.subtype, sequence, 10000);
    }

    /** Logs a new account in, creates a role and enters the world with it. */
    void enterWorld(String account, String name) throws Exception {
        Packet login = new Packet((byte) 10, (byte) 1);
        login.writeString(account);
        login.writeString("pw");
        request(login);
        Packet create = new Packet((byte) 10, (byte) 2);
        create.writeString(name);
        create.writeByte((byte) 1);
        create.writeByte((byte) 0);
        create.writeByte((byte) 0);
        for (int i = 0; i < 8; i++) {
            create.writeByte((byte) (i < 4 ? -1 : 0));
        }
        Packet created = request(create);
        if (created.isFlagged()) {
            throw new AssertionError("role refused");
        }
        roleId = created.readInt();
        roleName = name;
        Packet enter = new Packet((byte) 10, (byte) 3);
        enter.writeInt(roleId);
        request(enter);
        await(20, 72, -1, 10000);
    }

    void close() throws IOException {
        socket.close();
    }
}
