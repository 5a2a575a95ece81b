/*
 * Decodes battle actions from byte messages and plays them frame by frame. parse reads a leading
 * type byte and hands the stream to the matching reader. Most readers begin with readHeader, which
 * sets posX, the frame count scale and the acting unit found through BattleManager.findUnit. In
 * auto battle parse then shortens or drops the result. The caller calls start, then update once
 * per tick to run the type's per-frame behaviour until frame reaches scale, and draw to paint
 * type-specific text or graphics plus any attached effect sprites, while many steps write shared
 * state in BattleManager, in Combatant objects and in the static finishRequested flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance carries the fields of every action type, and which fields matter depends on type;
 * moveX and moveY hold movement steps for moving types but act as blink counters for types 8 and
 * 12.
 */
public class Action 
{
	public final static int TYPE_BASE = 0;
	public final static int TYPE_PLAIN = 1;
	public final static int TYPE_IDLE = 2;
	public final static int TYPE_NOTICE = 3;
	public final static int TYPE_CAPTION = 4;
	public final static int TYPE_KEYS = 5;
	public final static int TYPE_DAMAGE = 6;
	public final static int TYPE_SPAWN = 7;
	public final static int TYPE_TOGGLE = 8;
	public final static int TYPE_LIFT = 9;
	public final static int TYPE_SHOW = 10;
	public final static int TYPE_LABEL_UPDATE = 11;
	public final static int TYPE_GLOW = 12;
	public final static int TYPE_LABEL = 13;
	public final static int TYPE_OWNER = 15;
	public final static int TYPE_UPDATE = 20;
	/**
	 * Pixel height above the unit at which a downward label starts; upward labels start a quarter
	 * of it, 10 pixels, above.
	 */
	private final static int DISTANCE_RING_TEXT = 40;
	/**
	 * Indexed by the damage kind read in readDamage; the entry picks the motion branch in
	 * animateMove and the draw style in drawDamage, and a nonzero entry makes readDamage add five
	 * frames and a numeric text.
	 */
	private final static byte[] moveKinds = new byte[] {1, 2, 0, 0, 0, 0, 0, 2, 2, 0, 1, 1};	
	/**
	 * Per-frame horizontal step for motion branch 2 in animateMove, read at index frame - 1 and
	 * mirrored by the unit's facing.
	 */
	private final static byte[] sideOffsets = new byte[] {9, 6, 4, 3, 2, 1, 0, -1, -2, -3, -4, -6, -7, -9, -15, -20, -25, -30, -36, -44, -50};
	/**
	 * Per-frame vertical step for motion branch 1, read at index frame - 1 and multiplied by the
	 * amplitude kept in moveX.
	 */
	private final static byte[] arcOffsets = new byte[] {-5, -5, -3, -1, 1, 3, 5, 5, -3, -2, 2, 3, -2, 2, -1, 1, 0, 0};
	/**
	 * Vertical steps hop applies on frames 4 to 14 of a non-jump lift, read at index frame - 4.
	 */
	private final static int[] bounceOffsets = new int[] {-12, 12, -8, 8, -3, 3, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Set by update once frame reaches scale; start will not restart a finished action.
	 */
	public boolean finished;
	/**
	 * Set only by start; while false, update neither runs effects nor advances frame.
	 */
	public boolean running;
	/**
	 * Acting unit resolved from the header id; every reader that calls readHeader, except
	 * readOwner, returns null when it is missing.
	 */
	public Combatant target;
	/**
	 * Ids are kept beside targets so entries that had no unit at parse time can be looked up again
	 * in beginAttack and centerOnTargets.
	 */
	public int[] targetIds;
	public Combatant[] targets;
	public int left;
	public int top;
	private int moveX;
	private int moveY;
	/**
	 * Pixels per frame that rise moves a label; readEntryUpdate lowers it from 2 to 1 when
	 * GameScreen.tickCount is odd.
	 */
	private int speed;
	private boolean visible;
	private boolean upward;
	private int entryId;
	private String label;
	public int mode;
	public int count;
	public String text;
	private int boxWidth;
	private int boxHeight;
	public int posX;
	/**
	 * Duration in frames: isLastFrame tests frame == scale - 1 and update finishes at frame >=
	 * scale; readKeys also divides amounts by it.
	 */
	public int scale;
	private boolean toggled;
	/**
	 * Animation saved on frame 0 by beginAttack and chase and restored on their last frame.
	 */
	public int savedState;
	public boolean reversed;
	public boolean vertical;
	public boolean rotate;
	public boolean jump;
	public String message;
	public int kind;
	public boolean critical;
	public int value;
	public int ownerId;
	public boolean repeat;
	public Vector effects;
	public int frame;
	public int type;
	/**
	 * Parallel arrays filled by readKeys: attribute key, total amount, and per-frame step amount /
	 * scale.
	 */
	private byte[] keys;
	private int[] amounts;
	private int[] steps;
	/**
	 * Label position for label updates, taken from the target's position and moved by rise.
	 */
	private int textY, textX;
	public int color;
	/**
	 * Unit taken from BattleManager.extraUnits by an owner action; while it is null, each frame
	 * searches again.
	 */
	public Combatant lockedTarget;
	/**
	 * Added to the facing to pick the attack animation in beginAttack; -1 selects the default
	 * choice.
	 */
	public byte frameOffset;
	public byte extra;
	public int delay;
	public int bgColor;
	/**
	 * Static, so shared by all actions; every frame of a lift action sets it and nothing in this
	 * class clears it.
	 */
	public static boolean finishRequested = false;
	
	/**
	 * Maps a character to a frame of the digit bitmap fonts: '1' to '9' give 0 to 8, '0' gives 9,
	 * '+' gives 10 and '-' gives 11. Example: "+35" gives frames 10, 2 and 4.
	 */
	private static int glyphIndex(char ch)
	{
		int i = ch - '1';
		
		if(ch == '0') {
			i = 9;
		}
		
		if(ch == '+') {
			i = 10;
		}
		else if(ch == '-') {
			i = 11;
		}
		
		return i;
	}
	
	/**
	 * Every action starts idle at frame 0 with an empty effect list and a label speed of 2.
	 */
	public Action()
	{
		finished = false;
		running = false;
		frame = 0;
		toggled = false;
		reversed = false;
		vertical = false;
		rotate = false;
		effects = new Vector();
		jump = false;
		speed = 2;
		moveY = 0;
		moveX = 0;
		boxWidth = 0;
		boxHeight = 0;
	}

	/**
	 * Returns null for an unknown type byte, for TYPE_UPDATE, when a reader finds no acting unit,
	 * and when reading fails. A truncated message ends in an EOFException, which is an
	 * IOException, and checked exceptions rethrown by readLabel, readCaption and readNotice are
	 * IOExceptions at runtime, so all of these land in the same catch.
	 */
	public static Action parse(byte[] data)
	{
		try {
			Action act = null;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			byte actionType = dis.readByte();
			
			switch(actionType) 
			{
				case TYPE_BASE:
					act = readBase(dis);
					break;
				case TYPE_PLAIN:
					act = readPlain(dis);
					break;
				case TYPE_IDLE:
					act = readIdle(dis);
					break;
				case TYPE_NOTICE:
					act = readNotice(dis);
					break;
				case TYPE_CAPTION:
					act = readCaption(dis);
					break;
				case TYPE_KEYS:
					act = readKeys(dis);
					break;
				case TYPE_DAMAGE:
					act = readDamage(dis);
					break;
				case TYPE_SPAWN:
					act = readSpawn(dis);
					break;
				case TYPE_TOGGLE:
					act = readToggle(dis);
					break;
				case TYPE_LIFT:
					act = readLift(dis);
					break;
				case TYPE_SHOW:
					act = readShow(dis);
					break;
				case TYPE_LABEL_UPDATE:
					act = readEntryUpdate(dis);
					break;
				case TYPE_GLOW:
					act = readGlow(dis);
					break;
				case TYPE_LABEL:
					act = readLabel(dis);
					break;
				case TYPE_OWNER:
					act = readOwner(dis);
					break;
				case TYPE_UPDATE:
					// applyUpdates changes units at once and yields no action to play.
					applyUpdates(dis);
					act = null;
					break;
			}
			
			dis.close();
			bais.close();
			
			// Outside auto battle the reader's result is returned untouched.
			if(!BattleManager.autoBattle || act == null) {
				return act;
			}
			
			// In fast mode durations are shortened; types not listed here are dropped
			switch(actionType) 
			{
				case TYPE_BASE:
				case TYPE_IDLE:
					act.posX /= 2;
					// A scale of 1 makes a single-frame action, where frame 0 is both the first
					// and the last frame.
					act.scale = 1;
					return act;
				case TYPE_NOTICE:
				case TYPE_CAPTION:
					act.posX /= 2;
					// Integer division: a scale of 20 becomes 6, and a scale under 3 becomes 0, so
					// update marks the action finished at frame 0 before any step runs.
					act.scale /= 3;
					return act;
				case TYPE_KEYS:
					// Keys keep their scale so the per-frame steps computed in readKeys still add
					// up to the amounts.
					act.posX /= 2;
					return act;
				case TYPE_DAMAGE:
				case TYPE_LABEL_UPDATE:
				case TYPE_LABEL:
					act.posX /= 2;
					act.scale /= 2;
					return act;
				case TYPE_TOGGLE:
				case TYPE_GLOW:
					act.posX /= 2;
					act.scale = 1;
					return act;
				case TYPE_LIFT:
					act.posX /= 2;
					return act;
				case TYPE_OWNER:
				case TYPE_UPDATE:
					act.posX /= 2;
					act.scale /= 2;
					return act;
			}
			
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Header plus target list; update moves the unit toward the targets' centre for this type.
	 */
	public static Action readBase(DataInputStream dis)  throws IOException
	{
		Action act = new Action();
		readHeader(dis, act, 0);
		readTargets(dis, act);		
		if(act.target == null) {
			act = null;
		}
		return act;
	}

	/**
	 * Header, target list, then mode, repeat flag, animation offset and one extra byte; update
	 * runs beginAttack for this type.
	 */
	public static Action readPlain(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_PLAIN);
		readTargets(dis, act);
		act.mode = dis.readByte();		
		act.repeat = dis.readBoolean();
		act.frameOffset = dis.readByte();
		act.extra = dis.readByte();
		
		if(act.target == null) {
			act = null;
		}
		
		return act;
	}

	/**
	 * Header only; update walks the unit back to its saved position.
	 */
	public static Action readIdle(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_IDLE);		
		if(act.target == null) {
			act = null;
		}
		return act;
	}

	/**
	 * After the header come the value int, kind byte, critical flag, colour byte and mode byte.
	 */
	public static Action readDamage(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_DAMAGE);
		act.value = dis.readInt();
		act.kind = dis.readByte();
		act.critical = dis.readBoolean();
		act.color = dis.readByte();
		act.mode = dis.readByte();

		if(act.target == null) {
			return null;
		}

		// kind indexes moveKinds in animateMove and drawDamage, so out-of-range kinds are rejected
		// here.
		if(act.kind < 0 || act.kind >= moveKinds.length) {
			throw new IOException("Invalid damage kind: " + act.kind);
		}

		if(moveKinds[act.kind] != 0) {
			act.scale += 5;
			act.text = String.valueOf(act.value);
		}
		return act;
	}

	/**
	 * After the header come level, mode and count bytes, a UTF message and one more byte, all read
	 * before the target check; the effect sprite is created at the top centre of the unit.
	 */
	public static Action readSpawn(DataInputStream dis)  throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_SPAWN);

		byte level = dis.readByte();
		byte mode = dis.readByte();
		byte count = dis.readByte();
		
		act.message = dis.readUTF();
		
		byte k = dis.readByte();
	
		if(act.target == null) {
			return null;
		}
				
		act.mode = mode;
		act.count = count;

		Sprite eff = BattleManager.createEffectB(level, mode, count, act.target.getMode(), act.target.getScreenX() + act.target.getWidth()/2, act.target.getScreenY(), k);
		if(eff != null) {
			act.effects.addElement(eff);
		}
		
		return act;
	}

	/**
	 * No header and no acting unit: only posX, scale and the jump flag follow the type byte. The
	 * frame starts centred horizontally, at the screen bottom for a jump and at the top otherwise,
	 * and hop moves it from there.
	 */
	public static Action readLift(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		act.type = TYPE_LIFT;
		
		act.posX = dis.readShort();
		act.scale = dis.readShort();
		act.jump = dis.readBoolean();
		
		act.moveY = act.moveX = 0;
		
		act.left = GameScreen.screenWidth >> 1;		
		if(act.jump) {
			act.top = GameScreen.screenHeight;
		}
		else {
			act.top = 0;
		}
		
		return act;
	}

	/**
	 * Header plus two flags; moveX = 5 is the first blink interval for the type 8 branch of
	 * update.
	 */
	public static Action readToggle(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_TOGGLE);
		act.reversed = dis.readBoolean();
		act.vertical = dis.readBoolean();
		
		act.moveX = 5;
		
		if(act.target == null) {
			return null;
		}
		
		return act;
	}

	/**
	 * Same layout as readToggle; the second flag chooses whether the glow blinks icon B or the
	 * whole unit.
	 */
	public static Action readGlow(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_GLOW);
		act.reversed = dis.readBoolean();
		act.rotate = dis.readBoolean();
		
		act.moveX = 5;
		
		if(act.target == null) {
			return null;
		}
		
		return act;
	}
	
	/**
	 * Header plus a flag that chase uses to slide the unit away and hide it.
	 */
	public static Action readShow(DataInputStream dis) throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_SHOW);
		act.jump = dis.readBoolean();
		
		if(act.target == null) {
			return null;
		}
		
		return act;
	}

	/**
	 * After the header come a count byte, then count pairs of a key byte and an amount int. Each
	 * amount is split into a step of amount / scale per frame: an amount of 25 over scale 10 gives
	 * step 2, and update adds the remainder 25 - 2 * 10 = 5 on the last frame so the total is
	 * exact. scale must be nonzero here.
	 */
	public static Action readKeys(DataInputStream dis)  throws IOException 
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_KEYS);
		
		byte type = dis.readByte();
		
		if(type < 0) {
			throw new IOException("Invalid key count: " + type);
		}
				
		act.keys = new byte[type];
		act.amounts = new int[type];
		act.steps = new int[type];
		
		for(int i = 0; i < type; ++i) {
			act.keys[i] = dis.readByte();
			act.amounts[i] = dis.readInt();
			
			act.steps[i] = act.amounts[i] / act.scale;
		}
		
		if(act.target == null) {
			act = null;
		}

		return act;
	}

	/**
	 * Reads an int count, then count unit ids, then count values, with all ids before all values.
	 * Each value is added to attribute key 44 of the matching unit, and ids with no unit are
	 * skipped; the result is always null.
	 */
	public static Action applyUpdates(DataInputStream in) throws IOException 
	{
		int count = in.readInt();
		
		// Each entry takes two ints, eight bytes, so a count above the remaining bytes / 8 cannot
		// be satisfied and is rejected before the arrays are allocated.
		if(count < 0 || count > in.available() / 8) {
			throw new IOException("Invalid update count: " + count);
		}
		
		int[] ids = new int[count];
		int[] values = new int[count];
		Combatant cmb = null;

		Action act = null;

		for(int i = 0; i < ids.length; ++i) {
			ids[i] = in.readInt();
		}

		for(int i = 0; i < ids.length; ++i) {
			values[i] = in.readInt();
		}

		for(int i = 0; i < ids.length; ++i) 
		{
			cmb = BattleManager.findUnit(ids[i]);

			if(cmb != null) {
				cmb.adjustAttribute((byte) 44, values[i]);
			}
		}
		
		return act;
	}
	
	/**
	 * After the header come a visible flag, an upward flag, an entry id int and a UTF label. The
	 * matching team member's Notice list is edited at once: a visible entry appends a Notice, and
	 * an invisible one removes Notices with the same code and posts a non-empty label as a battle
	 * message.
	 */
	public static Action readEntryUpdate(DataInputStream dis) throws IOException
	{
		Action act = new Action();
		readHeader(dis, act, TYPE_LABEL_UPDATE);
		act.visible = dis.readBoolean();
		act.upward = dis.readBoolean();
		act.entryId = dis.readInt();
		act.label = dis.readUTF();

		// Creature targets are matched by id in teamC and then teamD; Person targets are matched
		// by name in teamA and then teamB. A null target fails both instanceof tests and skips all
		// of this.
		if(act.target instanceof Creature) 
		{
			boolean found = false;
			for(int i = 0; i < BattleManager.teamC.length; ++i) 
			{
				if(act.target.id == BattleManager.teamC[i].id) 
				{
					if(!act.visible) {
						for(int j = 0; j < BattleManager.teamC[i].effects.size(); ++j) 
						{
							Notice n = (Notice) BattleManager.teamC[i].effects.elementAt(j);
	
							if(act.entryId == n.code) {
								BattleManager.teamC[i].effects.removeElementAt(j);
							}
						}
						
						if(act.label != null && act.label.length() != 0) {
							BattleManager.addMessage(act.label);
						}
					}
					else {
						BattleManager.teamC[i].effects.addElement(new Notice(act.visible, act.upward, act.entryId, act.label));
					}
					
					found = true;
					break;
				}
			}
			
			if(!found) {
				for(int i = 0; i < BattleManager.teamD.length; ++i) 
				{
					if(act.target.id == BattleManager.teamD[i].id) 
					{
						if(!act.visible) 
						{
							for(int j = 0; j < BattleManager.teamD[i].effects.size(); ++j) 
							{
								Notice n = (Notice) BattleManager.teamD[i].effects.elementAt(j);
	
								if(act.entryId == n.code) {
									BattleManager.teamD[i].effects.removeElementAt(j);
								}
							}
							
							if(act.label != null && act.label.length() != 0) {
								BattleManager.addMessage(act.label);
							}
						}
						else {
							BattleManager.teamD[i].effects.addElement(new Notice(act.visible, act.upward, act.entryId, act.label));
						}
						break;
					}
				}
			}
		}
		else if(act.target instanceof Person)
		{
			boolean found = false;
			for(int i = 0; i < BattleManager.teamA.length; ++i) 
			{
				if(((Combatant) act.target).name.equals(((Combatant) BattleManager.teamA[i]).name)) 
				{
					if(!act.visible) {
						for(int j = 0; j < BattleManager.teamA[i].effects.size(); ++j) {
							Notice n = (Notice) BattleManager.teamA[i].effects.elementAt(j);
	
							if(act.entryId == n.code) {
								BattleManager.teamA[i].effects.removeElementAt(j);
							}
						}
						
						if(act.label != null && act.label.length() != 0) {
							BattleManager.addMessage(act.label);
						}
					}
					else {
						BattleManager.teamA[i].effects.addElement(new Notice(act.visible, act.upward, act.entryId, act.label));
					}
					
					found = true;
					break;
				}
			}
			
			if(!found) {
				for(int i = 0; i < BattleManager.teamB.length; ++i) 
				{
					if(((Combatant) act.target).name.equals(((Combatant) BattleManager.teamB[i]).name)) 
					{
						if(!act.visible) {
							for(int j = 0; j < BattleManager.teamB[i].effects.size(); ++j) 
							{
								Notice n = (Notice) BattleManager.teamB[i].effects.elementAt(j);
	
								if(act.entryId == n.code) {
									BattleManager.teamB[i].effects.removeElementAt(j);
								}
							}
							
							if(act.label != null && act.label.length() != 0) {
								BattleManager.addMessage(act.label);
							}
						}
						else {
							BattleManager.teamB[i].effects.addElement(new Notice(act.visible, act.upward, act.entryId, act.label));
						}
						
						break;
					}
				}
			}
		}
		
		tickCounter += AppState.fontHeight;
		
		if(act.target == null) {
			return null;
		}
		
		// The label starts at the unit's position, 10 pixels above it when upward and 40
		// otherwise.
		act.textX = act.target.posX;
		if(act.upward) {
			act.textY = act.target.posY - DISTANCE_RING_TEXT/4;
		}
		else {
			act.textY = act.target.posY - DISTANCE_RING_TEXT;
		}
		
		act.speed -= GameScreen.tickCount & 1;
		
		return act;
	}

	
	private static short tickCounter;
	/**
	 * No header: posX, scale, a UTF text, text colour, delay and background colour. The box is the
	 * text width plus 20 wide and one line plus 4 high, centred on screen, and drawBox draws the
	 * text 10 pixels in.
	 */
	public static Action readLabel(DataInputStream stream) {
		try {
			Action act = new Action();
			act.type = TYPE_LABEL;
			act.posX = stream.readShort();
			act.scale = stream.readShort();
			act.text = stream.readUTF();
			act.color = stream.readInt();
			act.delay = stream.readInt();
			act.bgColor = stream.readInt();
			act.boxWidth = AppState.font.stringWidth(act.text) + 20;
			act.boxHeight = AppState.lineSpacing + 4;
			act.left = (GameScreen.screenWidth - act.boxWidth) / 2;
			act.top = (GameScreen.screenHeight - act.boxHeight) / 2;
			return act;
		} catch (Throwable stream1) {
			throw sneakyThrow(stream1);
		}
	}
	
	/**
	 * Header, target list and a UTF text; the box is the text width plus 10, centred on screen,
	 * and drawCaption draws the text 4 pixels in.
	 */
	public static Action readCaption(DataInputStream stream){
		try {
			Action act = new Action();
			readHeader(stream, act, TYPE_CAPTION);
			readTargets(stream, act);		
			act.text = stream.readUTF();
			act.boxWidth = AppState.font.stringWidth(act.text) + 10;
			act.boxHeight = AppState.lineSpacing + 4;
			act.left = (GameScreen.screenWidth - act.boxWidth) / 2;
			act.top = (GameScreen.screenHeight - act.boxHeight) / 2;
			if(act.target == null) {
				act = null;
			}
			return act;
		} catch (Throwable stream1) {
			throw sneakyThrow(stream1);
		}
	}

	/**
	 * Header, UTF text, then level and mode bytes that build an effect sprite at the unit's
	 * middle; draw uses the caption box for this type.
	 */
	public static Action readNotice(DataInputStream dis)
	{
		try {
			Action act = new Action();
			readHeader(dis, act, TYPE_NOTICE);		
			act.text = dis.readUTF();
			act.boxWidth = AppState.font.stringWidth(act.text) + 10;
			act.boxHeight = AppState.lineSpacing + 4;
			act.left = (GameScreen.screenWidth - act.boxWidth) / 2;
			act.top = (GameScreen.screenHeight - act.boxHeight) / 2;
			byte level = dis.readByte();
			byte mode = dis.readByte();

			if(act.target == null) {
				return null;
			}
			
			act.mode = mode;

			Sprite eff = BattleManager.createEffectA(level, mode, act.target.getMode(), act.target.getScreenX() + act.target.getWidth()/2, act.target.getScreenY() - act.target.getHeight()/2);
			if(eff != null) {
				act.effects.addElement(eff);
			}

			return act;
		} catch (Throwable dis1) {
			throw sneakyThrow(dis1);
		}
	}

	/**
	 * Header plus the id of a unit to bring in from BattleManager.extraUnits; the search waits
	 * until update.
	 */
	public static Action readOwner(DataInputStream dis) throws IOException 
	{
		Action act = new Action();		
		readHeader(dis, act, TYPE_OWNER);
		act.ownerId = dis.readInt();
		act.lockedTarget = null;
		return act;
	}
	
	/**
	 * Common prefix: posX short, scale short and source unit id int. An unknown id leaves target
	 * null and prints it, and the callers decide what follows.
	 */
	private static void readHeader(DataInputStream dis, Action act, int type) throws IOException 
	{
		act.type = type;
		act.posX = dis.readShort();
		act.scale = dis.readShort();
		
		int srcId = dis.readInt();
		
		act.target = BattleManager.findUnit(srcId);		

		if(act.target == null) {
			System.out.println("SrcId = " + srcId);
		}
	}
	
	/**
	 * Reads a count byte and that many unit ids; a negative count is rejected and units not found
	 * stay null in targets.
	 */
	private static void readTargets(DataInputStream dis, Action act) throws IOException 
	{
		byte count = dis.readByte();
		
		if(count < 0) {
			throw new IOException("Invalid target count: " + count);
		}
		
		act.targets = new Combatant[count];
		act.targetIds = new int[count];
				
		for(int i = 0; i < count; ++i) {
			act.targetIds[i] = dis.readInt();
			act.targets[i] = BattleManager.findUnit(act.targetIds[i]);
		}
	}
	
	/**
	 * Splits the path to the saved position into scale equal steps: savedX 100, posX 40 and scale
	 * 6 give moveX 10. Integer division drops the remainder, which followTarget makes up on the
	 * last frame.
	 */
	private void computeOffset() 
	{
		short targetX = ((Combatant) target).savedX;
		short targetY = ((Combatant) target).savedY;

		moveX = (targetX - target.posX) / scale;
		moveY = (targetY - target.posY) / scale;
	}

	/**
	 * Averages a landing point beside the targets and the per-frame step to reach it in scale
	 * frames. Each anchor is shifted by about half the attacker's width to the side set by the
	 * target's facing and 5 pixels down, and targets.length must be nonzero for the averages.
	 */
	private void centerOnTargets() 
	{
		int totalX = 0;
		int totalY = 0;

		for(int i = 0; i < targets.length; ++i) 
		{
			if(targets[i] == null) {
				// Units missing at parse time are looked up again.
				targets[i] = BattleManager.findUnit(targetIds[i]);
			}
								
			if(targets[i] != null) 
			{
				int[] center = targets[i].getAnchorPoint();

				if(targets[i].getFacing() == 0) {
					center[0] -= (target.getWidth() >> 1) + 8;
				}
				else {
					center[0] += (target.getWidth() >> 1) - 8;
				}

				center[1] += 5;

				totalX += center[0];
				totalY += center[1];
			}
		}

		int centerX = totalX / targets.length;
		int centerY = totalY / targets.length;

		moveX = (centerX - target.posX) / scale;
		moveY = (centerY - target.posY) / scale;

		target.updateFrame();
	}
	
	/**
	 * Spawn behaviour for mode 0. Frame 0 sets animation 14 or 15 by unit mode. With count under
	 * 1, after frame 2 the unit bobs 2 pixels out and back on alternate frames while applyState
	 * returns false, and toggled records the offset. Otherwise BattleManager.shortD flips between
	 * 2 and -2 in the frames just before the last and both offsets reset on the last frame. The
	 * last frame clears toggled, sets animation 12 or 13 and moves the unit 2 pixels.
	 */
	public void tick() 
	{
		if(mode == 0) 
		{
			if(frame == 0) {
				if(target.getMode() == 0) {
					target.sprite.setAnimation(14);
				}
				else {
					target.sprite.setAnimation(15);
				}
				target.sprite.setFrame(0);
			}
			
			if(count < 1) {
				if(frame > 2) {
					if(!target.applyState()) {
						if(target.getMode() == 0) {
							if(!toggled) {
								target.moveBy(0, -2);
								target.animFrame2 = 2;
								
								toggled = true;
							}
							else {
								target.moveBy(0, 2);
								target.animFrame2 = 0;
								
								toggled = false;
							}
						}
						else {
							if(!toggled) {
								target.moveBy(0, 2);
								target.animFrame2 = -2;
								
								toggled = true;
							}
							else {
								target.moveBy(0, -2);
								target.animFrame2 = 0;
								
								toggled = false;
							}
						}
					}
				}
			}
			else {
				if(isLastFrame()) {
					BattleManager.shortC = 0;
					BattleManager.shortD = 0;
				}
				else if(frame > scale - 7) {
					if(BattleManager.shortD < 0) {
						BattleManager.shortD = 2;
					}
					else {
						BattleManager.shortD = -2;
					}
				}
			}
			
			if(isLastFrame()) {
				if(toggled) {
					toggled = false;	
					target.animFrame2 = 0;
				}
				
				if(target.getMode() == 0) {
					target.sprite.setAnimation(12);
					target.moveBy(0, 2);
				}
				else {
					target.sprite.setAnimation(13);
					target.moveBy(0, -2);
				}
			}
		}
		
		// Posted once, then cleared so later ticks do not repeat it.
		if(message != null && !message.equals("")) {
			BattleManager.addMessage(message);
			message = null;
		}
	}

	/**
	 * Advances one frame. finished is set as soon as frame reaches scale; effect sprites keep
	 * updating while running, but type behaviour and frame counting stop.
	 */
	public void update(int time) 
	{
		if(frame >= scale)
		{
			if(type == Action.TYPE_LABEL_UPDATE) {
				if(!finished) {
					finished = true;
				}
			}
			else {
				finished = true;
			}
		}
		
		if(running) {
			updateEffects();
		}
		
		if(running && !finished) 
		{
			switch(type) 
			{
				// The case numbers are the TYPE_ values: 0 base, 1 plain, 2 idle, 5 keys, 6
				// damage, 7 spawn, 8 toggle, 9 lift, 10 show, 11 label update, 12 glow and 15
				// owner.
				case 0:
					moveToCenter();
					break;
				case 1:
					beginAttack();
					break;
				case 2:
					followTarget();
					break;
				case 5:
					// Frame 0 shows the unit's bar and stamps the hit time.
					if(isFirstFrame()) {
						target.barVisible = true;
						target.lastHitTime = System.currentTimeMillis();
					}
	
					for(int i = 0; i < keys.length; ++i)
					{
						// Each frame adds the step; when the target is the player, key 44 also
						// goes to hp and 45 to mp, and key 44 scrolls the player's body when the
						// target's kind2 equals the player id.
						target.adjustAttribute(keys[i], steps[i]);

						if(target.id == Game.player.id) 
						{
							if(keys[i] == 44) {
								Game.player.addHp(steps[i]);
							}
							else if(keys[i] == 45) {
								Game.player.addMp(steps[i]);
							}
						}

						if(target.kind2 == Game.player.id && keys[i] == 44 && Game.player.getBody() != null) {
							Game.player.getBody().scrollBy(steps[i]);
						}
					}

					if(isLastFrame()) 
					{
						for(int i = 0; i < keys.length; ++i)
						{
							// Remainder chosen so that steps * scale plus it equals the amount
							// read.
							int value = amounts[i] - steps[i] * scale;

							target.adjustAttribute(keys[i], value);

							if(target.id == Game.player.id) 
							{
								if(keys[i] == 44) {
									Game.player.addHp(value);
								}
								else if(keys[i] == 45) {
									Game.player.addMp(value);
								}
							}

							if(target.kind2 == Game.player.id && keys[i] == 44 && Game.player.getBody() != null) {
								Game.player.getBody().scrollBy(value);
							}
						}
					}

					break;
				case 6:
					animateMove();
					// A critical hit shakes the screen by flipping shortD for the first six
					// frames, then holds both offsets at zero.
					if(critical) {
						if(frame < 6) {
							if(BattleManager.shortD < 0) {
								BattleManager.shortD = 2;
							}
							else {
								BattleManager.shortD = -2;
							}						
						}
						else {
							BattleManager.shortC = 0;
							BattleManager.shortD = 0;						
						}
						if(isLastFrame()) {
							BattleManager.shortC = 0;
							BattleManager.shortD = 0;						
						}
					}								
					break;
				case 7:
					tick();
					break;
				case 8:
					if(frame == 0) {
						if(target.getMode() == 0) {
							target.sprite.setAnimation(12);
						}
						else {
							target.sprite.setAnimation(13);
						}
						target.sprite.setFrame(0);
					}

					target.barVisible = false;

					// Blink timer: moveY counts frames since the last flip and moveX is the
					// interval, shrinking by one per flip down to 1. Starting from 5, flips fall
					// on frames 0, 5, 9, 12 and 14, then on every frame.
					if(moveY == moveX) {
						moveY = 0;
						moveX--;
						if(moveX < 1) {
							moveX = 1;
						}
					}

					if(moveY == 0) {
						if(vertical) {
							target.showIconA = !target.showIconA;
						}
						else {
							target.visible = !target.visible;
						}
					}
					moveY++;

					// The last three frames fix the end state: reversed decides whether the unit,
					// or its icon when vertical, ends up shown.
					if(isLastFrame() || scale - frame < 3) {
						if(vertical) {
							target.showIconA = reversed;
							target.barVisible = !reversed;
						}
						else {
							target.showIconA = false;
							target.visible = reversed;
							target.barVisible = reversed;
						}
					}
					break;
				case 9:
					hop();					
					finishRequested = true;
					break;
				case 10:
					chase();
					break;
				case 11:
					rise();
					break;
				case 12:
					if(target.getMode() == 0) {
						target.sprite.setAnimation(12);
					}
					else {
						target.sprite.setAnimation(13);
					}
	
					target.barVisible = true;
					target.showIconA = false;
	
					// Same shrinking blink timer as type 8; rotate picks icon B instead of the
					// whole unit.
					if(moveY == moveX) {
						moveY = 0;
						moveX--;
						if(moveX < 1) {
							moveX = 1;
						}
					}
	
					if(moveY == 0) {
						if(rotate) {
							target.showIconB = !target.showIconB;
						}
						else {
							target.visible = !target.visible;
						}
					}
					moveY++;
	
					// Ends with the unit visible and icon B off; reversed chooses whether the bar
					// shows.
					if(isLastFrame() || scale - frame < 3) {
						target.showIconB = false;
						target.visible = true;
	
						target.barVisible = reversed;
					}
					break;
				case 15:						
					if(lockedTarget == null) 
					{
						// extraUnits is locked while searched and edited; the matching unit moves
						// into the main unit list and its bar is hidden.
						synchronized(BattleManager.extraUnits) 
						{
							for(int j = 0; j < BattleManager.extraUnits.size(); ++j) 
							{	
								Combatant cmb = (Combatant) BattleManager.extraUnits.elementAt(j);
	
								if(cmb != null) 
								{
									if(cmb.id == ownerId) 
									{
										BattleManager.addUnit(cmb.tier, cmb);
										BattleManager.extraUnits.removeElementAt(j);
		
										lockedTarget = cmb;
										lockedTarget.barVisible = false;
		
										break;
									}
								}
							}
						}
					}
	
					if(lockedTarget == null) {
						break;
					}
	
					// Flips visibility each frame; the last frame leaves the unit and its bar
					// shown.
					if(lockedTarget.visible) {
						lockedTarget.visible = false;
					}
					else {
						lockedTarget.visible = true;
					}
	
					if(isLastFrame()) {
						lockedTarget.visible = true;
						lockedTarget.barVisible = true;					
					}
					break;
			}
			
			// Counted only while running and unfinished, so frame stops at scale.
			frame++;
		}
	}

	/**
	 * Frame 0 highlights every found target, saves the animation and picks facing + frameOffset,
	 * or facing + 4 when frameOffset is -1, or facing + 6 instead when mode is not 1 and the
	 * avatar has more than 7 frames; the last frame restores the saved animation.
	 */
	private void beginAttack() 
	{
		if(frame == 0) 
		{
			for(int i = 0; i < targets.length; ++i) 
			{
				if(targets[i] == null) {
					targets[i] = BattleManager.findUnit(targetIds[i]);
				}

				if(targets[i] != null) {
					targets[i].highlighted = true;
				}
			}

			savedState = target.sprite.getAnimation();
			if(frameOffset != -1) {
				target.sprite.setAnimation(target.getFacing() + frameOffset);
			}
			else {
				target.sprite.setAnimation(target.getFacing() + 4);

				if(mode != 1 && target.sprite.getAvatar().getFrameCount() > 7) {
					target.sprite.setAnimation(target.getFacing() + 6);
				}
			}
			target.sprite.setFrame(0);
		}

		if(isLastFrame()) {
			target.sprite.setAnimation(savedState);
		}
	}

	/**
	 * A jump climbs for 8 frames by (screenHeight / 2 + 60) / 8 each: at height 320 that is 27 a
	 * frame, 216 in all, from 320 to 104. Otherwise the frame drops screenHeight / 8 for 4 frames,
	 * to 160 at height 320, then follows bounceOffsets up to frame 14.
	 */
	private void hop() 
	{
		if(jump) {
			if(frame < 8) {
				top -= ((GameScreen.screenHeight >> 1) + 60)/8;
			}
		}
		else {
			if(frame < 4) {
				top += (GameScreen.screenHeight >> 1)/4;
			}
			else if(frame < 15) {
				top += bounceOffsets[frame - 4];
			}
		}
	}
	/**
	 * Moves the label speed pixels per frame, up or down as upward says.
	 */
	public void rise() {
		if(upward) {
			textY -= speed;
		}
		else {
			textY += speed;
		}
	}

	/**
	 * The target stays highlighted until the last frame; frame 0 sets the start point and later
	 * frames move it by motion branch.
	 */
	private void animateMove() 
	{
		target.highlighted = !isLastFrame();

		if(frame == 0) {
			// Starts 7 pixels right of the unit's centre and 15 below its screen y minus half its
			// height; a numeric text is shifted left by half its width.
			left = target.getScreenX() + (target.getWidth() >> 1) + 7;
			top = target.getScreenY() - (target.getHeight() >> 1) + 15;

			if(text != null) {
				left -= AppState.font.stringWidth(text) >> 1;
			}

			if(moveKinds[kind] == 0) 
			{
				// Motion 0: moveX is the gap between the two image halves in drawDamage. It closes
				// from 30 to 0 on frames 1 and 2, moveY gains 30 on frames 3 to 5 and loses 18 on
				// frames 6 to 10, and frames 11 and 12 take moveX to -30.
				moveX = 30;
				moveY = 0;
			}
			else if(moveKinds[kind] == 1) 
			{
				// Motion 1: moveX becomes the amplitude multiplied into arcOffsets, fixed at 2 for
				// critical hits.
				moveX = AppState.randomInt(1, 3);

				if(critical) {
					moveX = 2;
				}
			}
			else if(moveKinds[kind] == 1) {
				
			}
		}
		else 
		{
			if(moveKinds[kind] == 0) 
			{
				if(frame < 3) {
					moveX -= 15;
				}
				else if(frame < 6) {
					moveY += 30;
				}
				else if(frame < 11) {
					moveY -= 18;
				}
				else if(frame < 13) {
					moveX -= 15;
				}
			}
			else if(moveKinds[kind] == 1) 
			{
				// A non-negative value of kind 0 only rises 4 pixels a frame; other hits drift 2
				// pixels sideways unless critical and follow the arc table.
				if(value >= 0 && kind == 0) {
					top -= 4;
				}
				else {
					if(!critical) {
						if(target.getFacing() == 1) {
							left -= 2;
						}
						else {
							left += 2;
						}
					}

					top += moveX * arcOffsets[frame - 1];
				}
			}
			else if(moveKinds[kind] == 2) 
			{
				if(value >= 0 && kind == 0) {
					top -= 4;				
				}
				else {
					// Slides along sideOffsets, mirrored by facing.
					if(target.getFacing() == 1) {
						left -= sideOffsets[frame - 1];
					}
					else {
						left += sideOffsets[frame - 1];
					}
				}
			}
		}
	}

	/**
	 * Walks the unit by the computeOffset steps and snaps it to the saved position on the last
	 * frame, so truncated steps leave no gap.
	 */
	private void followTarget() 
	{
		if(frame == 0) {
			computeOffset();
		}

		target.moveBy(moveX, moveY);
		if(isLastFrame()) {
			target.setPosition((int)((Combatant) target).savedX, (int)((Combatant) target).savedY);
		}
	}

	/**
	 * Walks the unit toward the centrepoint; there is no final snap, so it may stop short by the
	 * truncated remainder.
	 */
	private void moveToCenter() 
	{
		if(frame == 0) {
			centerOnTargets();
		}
		
		target.moveBy(moveX, moveY);
	}
	
	/**
	 * Finished effects are gathered and removed after the loop, so removal does not shift indices
	 * mid-iteration; on frame 0 live effects move to the unit's top centre.
	 */
	public void updateEffects() 
	{
		Vector queue = new Vector();

		for(int i = 0; i < effects.size(); ++i) {
			Sprite effect = (Sprite) effects.elementAt(i);

			effect.update();

			if(effect.finished) {
				queue.addElement(effect);
			}
			else if(frame == 0) {
				effect.setPosition(target.getScreenX() + target.getWidth()/2, target.getScreenY());
			}
		}

		for(int i = 0; i < queue.size(); ++i) {
			Sprite effect = (Sprite) queue.elementAt(i);

			effects.removeElement(effect);
		}
	}
	
	/**
	 * Frame 0 saves the animation and sets (1 + facing) % 2, swapping 0 and 1. From frame 10 a
	 * jump moves the unit 10 pixels a frame, left when facing is 1 and right otherwise; the last
	 * frame restores the animation and hides a jumping unit.
	 */
	private void chase() 
	{
		if(frame == 0) 
		{
			savedState = target.sprite.getAnimation();

			int facing = (1 + target.getFacing()) % 2;

			target.sprite.setAnimation(facing);
			target.sprite.setFrame(0);
		}
		
		target.sprite.update();

		if(jump && frame >= 10) 
		{
			int dx = 10;

			if(target.getFacing() == 1) {
				dx = -10;
			}

			target.moveBy(dx, 0);
		}

		if(isLastFrame()) {
			target.sprite.setAnimation(savedState);

			if(jump) {
				target.visible = false;
			}
		}
	}
	
	/**
	 * Draws battleText frame 9 for a jump and 10 otherwise, top-centred at the position hop moves.
	 */
	private void drawLift(Graphics g) 
	{
		if(jump) 
		{
			int index = 9;
			if(!jump) {
				index = 10;
			}
			BattleManager.battleText.drawFrameAnchored(g, index, left, top, 0, Graphics.TOP | Graphics.HCENTER);
		}
		else {
			int index = 9;
			if(!jump) {
				index = 10;
			}

			BattleManager.battleText.drawFrameAnchored(g, index, left, top, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/**
	 * Draws only while visible, 10 pixels left of textX for unit mode 0 and 6 right otherwise,
	 * with separate colours for upward and downward labels.
	 */
	public void drawLabel(Graphics g) 
	{		
		if(visible)
		{
			if(upward) 
			{
				if(target.getMode() == 0) {
					UiHelper.drawOutlinedString(g, label, textX - 10, textY, 0xffff66, 0x22aa66, Graphics.BOTTOM | Graphics.HCENTER, 0);
				}
				else {
					UiHelper.drawOutlinedString(g, label, textX + 6, textY, 0xffff66, 0x22aa66, Graphics.BOTTOM | Graphics.HCENTER, 0);
				}
			}
			else 
			{
				if(target.getMode() == 0) {
					UiHelper.drawOutlinedString(g, label, textX - 10, textY, 0x0, 0xdd6666, Graphics.BOTTOM | Graphics.HCENTER, 0);
				}
				else {
					UiHelper.drawOutlinedString(g, label, textX + 6, textY, 0x0, 0xdd6666, Graphics.BOTTOM | Graphics.HCENTER, 0);
				}
			}
		}		
	}

	
	/**
	 * A nonzero kind draws battleText frame kind - 1. For motion 0 the frame is drawn twice under
	 * clips, the upper half shifted left by moveX and the lower half right by moveX, so the halves
	 * meet as moveX reaches 0; kind 0 draws the value in bitmap digits.
	 */
	private void drawDamage(Graphics g) 
	{
		if(kind != 0) 
		{
			int width = BattleManager.battleText.getFrameWidth(kind - 1);
			int height = BattleManager.battleText.getFrameHeight(kind - 1);

			if(moveKinds[kind] == 0) 
			{
				g.setClip(left - moveX - (width >> 1), top - height, width, (height >> 1) + 1);
				BattleManager.battleText.drawFrameAnchored(g, kind - 1, left - moveX, top, 0, Graphics.BOTTOM | Graphics.HCENTER);
				
				g.setClip(left + moveX - (width >> 1), top - (height >> 1), width, height >> 1);
				BattleManager.battleText.drawFrameAnchored(g, kind - 1, left + moveX, top, 0, Graphics.BOTTOM | Graphics.HCENTER);
				
				// Restores the full-screen clip for later drawing.
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			else {
				BattleManager.battleText.drawFrameAnchored(g, kind - 1, left + moveX, top, 0, Graphics.BOTTOM | Graphics.HCENTER);			
			}
		}
		else 
		{
			int color = 0xff0000;
			int anchor = Graphics.BOTTOM | Graphics.HCENTER;
			int topY = top;
			
			// Critical hits add textEffect frame 0 above the number; for colour values other than
			// 0 and 2 the number is also raised by half the height of numGreen frame 24, minus 8.
			if(this.color == 0) 
			{
				color = 0x00ff00;				
				if(critical) {
					BattleManager.textEffect.drawFrameAnchored(g, 0, left, topY - 7, 0, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else if(this.color == 2) 
			{
				color = 0x0000ff;
				if(critical) {
					BattleManager.textEffect.drawFrameAnchored(g, 0, left, topY - 7, 0, Graphics.HCENTER | Graphics.VCENTER);				
				}
			}
			else {
				if(critical) {
					BattleManager.textEffect.drawFrameAnchored(g, 0, left, topY - 7, 0, Graphics.HCENTER | Graphics.VCENTER);
					topY -= (BattleManager.numGreen.getFrameHeight(24) >> 1)  - 8;
				}
			}
			
			// Non-negative values get a '+' and are drawn still; negative ones are drawn without a
			// sign and with postfix set, so drawNumber drops the digits one by one.
			String str = String.valueOf(Math.abs(value));
		
			if(value >= 0) 
			{
				str = "+" + str;
				drawNumber(g, str, left, topY, this.color, anchor, false);	
			}
			else {
				drawNumber(g, str, left, topY, this.color, anchor, true);
			}
			
			// Modes 2 to 8 add textEffect frame mode - 1 beside the number on the side set by
			// facing, counting 11 pixels per character as the text width.
			if(mode >= 2 && mode <= 8) 
			{
				int index = mode - 1;

				int px = left;
				
				if(target.getFacing() == 1) {
					px = left + ((str.length() * 11) >> 1) + 4;
				}
				else {
					px = left - ((str.length() * 11) >> 1) - 28;
				}

				BattleManager.textEffect.drawFrameAnchored(g, index, px, topY + 5, 0, Graphics.BOTTOM | Graphics.LEFT);				
			}
		}
	}

	/**
	 * Draws the centred box in bgColor, then the text in the action's colour.
	 */
	public void drawBox(Graphics g) 
	{
		BaseWidget.drawAlignedFrame(g, left, top, boxWidth, boxHeight, 0x0f203b, 0x089088, bgColor, 0);
		g.setColor(color);
		g.drawString(text, left + 10, top + 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Picks the digit font by type 2, 1 or 0 and draws nothing for other values; glyphs are laid
	 * left to right by their frame widths. HCENTER becomes a LEFT anchor by moving x left by half
	 * the total width.
	 */
	public void drawNumber(Graphics g, String s, int x, int y, int type, int anchor, boolean postfix) 
	{
		char[] digits = s.toCharArray();

		int total = 0;
		Sprite2 bitmapFont = null;

		if(type == 2) {
			bitmapFont = BattleManager.numBlue;
		}
		else if(type == 1) {
			bitmapFont = BattleManager.numGreen;
		}
		else if(type == 0) {
			bitmapFont = BattleManager.numRed;
		}
		else {
			return;
		}

		for(int i = 0; i < digits.length; ++i) {
			int digit = glyphIndex(digits[i]);

			total += bitmapFont.getFrameWidth(digit);
		}

		if((anchor & Graphics.HCENTER) != 0) {
			x -= total >> 1;
			anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
		}

		if((anchor & Graphics.RIGHT) != 0) {
			x -= total;
			anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
		}

		int max = 0;
		int offset = 0;
		int dy = 0;

		// With postfix, after frame 8 the digits fall in turn: max is the digit now falling and f
		// its step in a 5-frame cycle. Example: frame 15 gives max 1 and f 2, so digit 0 is gone,
		// digit 1 is drawn 18 pixels low and the rest stay in place.
		if(postfix && frame > 8) 
		{
			max = (frame - 8) / 5;
			int f = (frame - 8) % 5;

			dy = 0;

			switch(f) {
				case 0:
					dy = 3;
					break;
				case 1:
					dy = 8;
					break;
				case 2:
					dy = 18;
					break;
				case 3:
					dy = 36;
					break;
				case 4:
					dy = 60;
					break;
			}
		}

		for(int i = 0; i < digits.length; ++i) 
		{
			int index = glyphIndex(digits[i]);

			if(postfix) 
			{
				if(max == i && postfix) {
					bitmapFont.drawFrameAnchored(g, index, x + offset, y + dy, 0, anchor);
				}
				else if(i > max) {
					bitmapFont.drawFrameAnchored(g, index, x + offset, y, 0, anchor);
				}
			}
			else {
				bitmapFont.drawFrameAnchored(g, index, x + offset, y, 0, anchor);
			}

			offset += bitmapFont.getFrameWidth(index);
		}
	}

	public void drawEffects(Graphics g) 
	{
		for(int i = 0; i < effects.size(); ++i) {
			Sprite effect = (Sprite) effects.elementAt(i);
			effect.draw(g);
		}
	}
	
	public void drawCaption(Graphics g) 
	{
		BaseWidget.drawAlignedFrame(g, left, top, boxWidth, boxHeight, 0x0f203b, 0xf3e5bf, 0xcca36f, 0);
		g.setColor(0);
		g.drawString(text, left + 4, top + 4, Graphics.TOP | Graphics.LEFT);
	}

	private boolean isFirstFrame() {
		return frame == 0;
	}

	/**
	 * Frames count from 0, so the last is scale - 1; with scale 0 this never matches.
	 */
	private boolean isLastFrame() {
		return frame == scale - 1;
	}

	/**
	 * Draws the type's own graphics, resets the clip drawDamage may narrow, then draws the effects
	 * for every type.
	 */
	public void draw(Graphics g) 
	{
		switch(type) 
		{
			case TYPE_CAPTION:
				drawCaption(g);
				break;				
			case TYPE_DAMAGE:
				drawDamage(g);
				break;
			case TYPE_LABEL_UPDATE:
				drawLabel(g);
				break;
			case TYPE_LIFT:
				drawLift(g);
				break;
			case TYPE_NOTICE:
				drawCaption(g);
				break;
			case TYPE_LABEL:
				drawBox(g);
				break;
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		drawEffects(g);
	}
	
	/**
	 * Only an idle, unfinished action starts; resetting frame makes the first update run the
	 * frame-0 setup.
	 */
	public void start() 
	{
		if(!running && !finished) {
			running = true;
			frame = 0;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T 
	{
		// The cast to T is erased, so thrown leaves unchanged whatever its class, and the declared
		// return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
