// Part of the game server stand-in (standin.GameServer): the billing side of top-up. It lists its
// offers, asks a player whether to top up (the client's 20/51 question of type 1, which opens the
// "addvalue" screen), and takes charge requests. It has no payment channel: a charge for a known
// offer is kept as an order waiting for payment and answered so (28/81, status 1 等待); a charge
// it cannot take is answered failed (status 4 失败). Nothing ever credits currency.
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.Packet;

public class Billing implements GameServer.Area {
    /* Statuses of the client's charge records (AppState.records, native 1105). */
    static final int WAITING = 1;
    static final int FAILED = 4;

    /** An offer: what is paid, and the label the client shows. */
    static class Offer {
        final int id;
        final String label;

        Offer(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    static final Offer[] OFFERS = {
        new Offer(1, "10元 (100元宝)"),
        new Offer(2, "20元 (200元宝)"),
        new Offer(3, "50元 (500元宝)"),
    };

    /** The orders of each account: the client's record id and the order's status. */
    final Map<Integer, Map<Integer, Integer>> orders = new HashMap<>();

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (code == GameServer.TOPUP_OFFERS) {
            Packet answer = new Packet(p.type, p.subtype);
            answer.writeInt(OFFERS.length);
            for (Offer offer : OFFERS) {
                answer.writeInt(offer.id);
                answer.writeString(offer.label);
            }
            session.reply(p, answer);
            return true;
        }
        if (code == GameServer.TOPUP_ASK) {
            // 20/51: S title, S text, b closeMode, i timeoutMs, i dialogType (1: yes opens "addvalue")
            Packet question = new Packet((byte) 20, (byte) 51);
            question.writeString("充值");
            question.writeString("是否前往充值？");
            question.writeByte((byte) 0);
            question.writeInt(0);
            question.writeInt(1);
            session.reply(p, question);
            return true;
        }
        if (code == GameServer.TOPUP_CHARGE) {
            charge(session, p);
            return true;
        }
        return false;
    }

    /** 28/80 i recordId, i offerId: answered with 28/81 i recordId, i status, S text. */
    void charge(GameServer.Session session, Packet p) throws IOException {
        int recordId = p.readInt();
        int offerId = p.readInt();
        Offer offer = null;
        for (Offer o : OFFERS) {
            if (o.id == offerId) {
                offer = o;
            }
        }
        int status;
        String text;
        if (session.account == null) {
            status = FAILED;
            text = "请先登录";
        } else if (offer == null) {
            status = FAILED;
            text = "没有这个充值项";
        } else {
            // a record sent again is the same order, and gets its status again
            synchronized (orders) {
                Map<Integer, Integer> mine = orders.computeIfAbsent(session.account.id, k -> new HashMap<>());
                status = mine.computeIfAbsent(recordId, k -> WAITING);
            }
            text = "订单已提交，尚未支付：" + offer.label;
        }
        Packet answer = new Packet((byte) 28, (byte) 81);
        answer.writeInt(recordId);
        answer.writeInt(status);
        answer.writeString(text);
        session.reply(p, answer);
    }
}
