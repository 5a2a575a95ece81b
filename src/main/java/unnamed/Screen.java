package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What UiManager shows in front of the world: it is ticked, painted and offered every received
 * packet, and tells the game whether the world is drawn and gets input under it.
 */
public interface Screen {
	void update();

	void paint(Graphics g);

	/** May mark the packet handled (packet.hasFlag) so that PacketHandler2 skips it. */
	void dispatchMessage(Packet packet);

	/** 0 when nothing is shown in front of the world. */
	int getState();

	/** Below 0 when the world is drawn under the screen. */
	int getProgress();

	/** Below 0 when the world and its hotkeys get the keys. */
	int getInputState();

	/** Number of views stacked on the screen; 1 is the base view alone. */
	int size();
}
