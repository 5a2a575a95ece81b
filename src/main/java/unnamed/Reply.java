package unnamed;

/**
 * Builds the packet that answers a received one: an outgoing packet with the same type and
 * subtype, for a script to fill and send (natives 303 and 572).
 */
public class Reply {
	public static Packet from(Packet request) {
		return new Packet(request.type, request.subtype);
	}

	/** Answers the packet being dispatched to the scripts right now. */
	public static Packet create() {
		return from(GameScreen.instance.currentMessage);
	}
}
