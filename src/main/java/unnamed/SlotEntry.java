package unnamed;

/**
 * One world entry kept by BattleUi from packets 21/40-42, looked up by id: a text, a value and a
 * state byte that later packets change.
 */
public class SlotEntry {
	public String text;
	public int value;
	public byte state;
}
