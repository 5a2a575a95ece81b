/*
 * Holds one record's fields as a GameActor and fills them from a Packet in loadFrom, which reads a
 * fixed sequence that must match the sender's field order. gender (set through setMode2), stage
 * and the inherited race choose the Avatar in createSprite and the offset in offsetByMode. Because
 * loadFrom reads gender and stage before the modifier bytes, applyModifierA and applyModifierB
 * already see the new values. tick does nothing, so the record has no per-frame behaviour.
 */
package unnamed;

public class SaveRecord extends GameActor {
	private int level;
	private int slot;
	private int coins;
	private int rank;
	private String nickname;
	private int score;
	private byte weapon;
	private byte gender;
	private byte tier;
	private byte stage;
	private int exp;
	private boolean active;
	private int gold;
	private String guild;
	private short power2;
	private short defense2;
	private int speed;
	private int luck;
	private int mana;
	private int maxHp;
	private String note;

	/**
	 * Returns the note string that loadFrom reads fourth.
	 */
	public String applyState() {
		return note;
	}
	
	public void setNote(String note){
		this.note = note;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void tick() {}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int value) {
		coins = value;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int value) {
		rank = value;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setWeapon(byte weapon) {
		this.weapon = weapon;
	}

	public void setMode2(byte gender) {
		this.gender = gender;
	}

	public void setTier(byte tier) {
		this.tier = tier;
	}

	public byte getStage() {
		return stage;
	}

	public void setStage(byte stage) {
		this.stage = stage;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public String getGuild() {
		return guild;
	}

	public void setGuild(String guild) {
		this.guild = guild;
	}

	public void setPower(short power) {
		power2 = power;
	}

	public void setDefense(short defense) {
		defense2 = defense;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setLuck(int luck) {
		this.luck = luck;
	}

	public void setMana(int mana) {
		this.mana = mana;
	}

	public void setMaxHp(int maxHp) {
		this.maxHp = maxHp;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	/**
	 * Maps gender (0/1), the inherited race (0/1) and stage (0..8) to one of 36 shared Avatars.
	 * Any other combination leaves avatar null. The sprite field is replaced with a new sprite
	 * built at the current position and facing.
	 */
	public Sprite createSprite() {
		Avatar avatar = null;
		if (gender == 0 && race == 0 && stage == 0) {
			avatar = UiHelper.teamAct;
		} else if (gender == 1 && race == 0 && stage == 0) {
			avatar = UiHelper.bodyAct;
		} else if (gender == 0 && race == 1 && stage == 0) {
			avatar = UiHelper.statAct;
		} else if (gender == 1 && race == 1 && stage == 0) {
			avatar = UiHelper.classAct;
		} else if (gender == 0 && race == 0 && stage == 3) {
			avatar = UiHelper.rankAct;
		} else if (gender == 1 && race == 0 && stage == 3) {
			avatar = UiHelper.buffAct;
		} else if (gender == 0 && race == 1 && stage == 3) {
			avatar = UiHelper.scrollAct;
		} else if (gender == 1 && race == 1 && stage == 3) {
			avatar = UiHelper.keyAct;
		} else if (gender == 0 && race == 0 && stage == 7) {
			avatar = UiHelper.weatherAct;
		} else if (gender == 1 && race == 0 && stage == 7) {
			avatar = UiHelper.shopAct;
		} else if (gender == 0 && race == 1 && stage == 7) {
			avatar = UiHelper.effectAct;
		} else if (gender == 1 && race == 1 && stage == 7) {
			avatar = UiHelper.cursorAct;
		} else if (gender == 0 && race == 0 && stage == 2) {
			avatar = UiHelper.titleAct;
		} else if (gender == 1 && race == 0 && stage == 2) {
			avatar = UiHelper.skillAct;
		} else if (gender == 0 && race == 1 && stage == 2) {
			avatar = UiHelper.bannerAct;
		} else if (gender == 1 && race == 1 && stage == 2) {
			avatar = UiHelper.gemAct;
		} else if (gender == 0 && race == 0 && stage == 1) {
			avatar = UiHelper.guildAct;
		} else if (gender == 1 && race == 0 && stage == 1) {
			avatar = UiHelper.faceAct;
		} else if (gender == 0 && race == 1 && stage == 1) {
			avatar = UiHelper.skillIconAct;
		} else if (gender == 1 && race == 1 && stage == 1) {
			avatar = UiHelper.petFoodAct;
		} else if (gender == 0 && race == 0 && stage == 4) {
			avatar = UiHelper.tipAct;
		} else if (gender == 1 && race == 0 && stage == 4) {
			avatar = UiHelper.itemAct;
		} else if (gender == 0 && race == 1 && stage == 4) {
			avatar = UiHelper.soundAct;
		} else if (gender == 1 && race == 1 && stage == 4) {
			avatar = UiHelper.coinAct;
		} else if (gender == 0 && race == 0 && stage == 5) {
			avatar = UiHelper.cardAct;
		} else if (gender == 1 && race == 0 && stage == 5) {
			avatar = UiHelper.mapAct;
		} else if (gender == 0 && race == 1 && stage == 5) {
			avatar = UiHelper.tooltipAct;
		} else if (gender == 1 && race == 1 && stage == 5) {
			avatar = UiHelper.dialogAct;
		} else if (gender == 0 && race == 0 && stage == 6) {
			avatar = UiHelper.trophyAct;
		} else if (gender == 1 && race == 0 && stage == 6) {
			avatar = UiHelper.eventAct;
		} else if (gender == 0 && race == 1 && stage == 6) {
			avatar = UiHelper.battleAct;
		} else if (gender == 1 && race == 1 && stage == 6) {
			avatar = UiHelper.menuAct;
		} else if (gender == 0 && race == 0 && stage == 8) {
			avatar = UiHelper.raceAct;
		} else if (gender == 1 && race == 0 && stage == 8) {
			avatar = UiHelper.questAct;
		} else if (gender == 0 && race == 1 && stage == 8) {
			avatar = UiHelper.portraitAct;
		} else if (gender == 1 && race == 1 && stage == 8) {
			avatar = UiHelper.hudAct;
		}
		sprite = null;
		sprite = Sprite.create(avatar, getFacing(), posX, posY, true);
		return sprite;
	}
	
	/**
	 * Applied after gender and stage are known. The shift of 4 means a -1 input is treated as 0
	 * rather than passed through.
	 */
	public void applyModifierA(byte val) {
		styleA = offsetByMode(val, (byte)4);
	}

	public void applyModifierB(byte val) {
		styleB = offsetByMode(val, (byte)3);
	}

	public void setModifierC(byte val) {
		fxF = val;
	}

	public void setModifierD(byte val) {
		fxG = val;
	}

	/**
	 * The reads must stay in this exact order, because each value is taken from the next position
	 * in the packet. If any read throws, the trace is printed and the fields set so far keep their
	 * new values while the rest keep their old ones.
	 */
	public void loadFrom(Packet packet) {
		try {
			setLevel(packet.readInt());
			setSlot(packet.readInt());
			setCoins(packet.readInt());
			setNote(packet.readString());
			setRank(packet.readInt());
			setNickname(packet.readString());
			setScore(packet.readInt());
			setWeapon(packet.readByte());
			setMode2(packet.readByte());
			setTier(packet.readByte());
			setStage(packet.readByte());
			setExp(packet.readInt());
			setActive(packet.readBoolean());
			setGold(packet.readInt());
			setGuild(packet.readString());
			setPower(packet.readShort());
			setDefense(packet.readShort());
			setSpeed(packet.readInt());
			setLuck(packet.readInt());
			setMana(packet.readInt());
			setMaxHp(packet.readInt());
			applyModifierA(packet.readByte());
			applyModifierB(packet.readByte());
			setModifierC(packet.readByte());
			setModifierD(packet.readByte());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a base value into an index offset by gender and stage: gender 1 adds stage (0..8) and
	 * gender 0 adds stage + 9. For example, gender 0, stage 2, val 5 gives 16. Any other gender or
	 * stage returns -1.
	 */
	public byte offsetByMode(byte val, byte shift) {
		// A -1 input stays -1 only when shift is 0 or 1. Otherwise it becomes 0, so with gender 1
		// and stage 3 a -1 maps to 3. shift is not used anywhere else.
		if(val == -1){
			if (shift == 0 || shift == 1) {
				return -1;
			}
			val = 0;
		}
		if (gender == 1 && stage == 0) {
			return val;
		} else if (gender == 1 && stage == 1) {
			return (byte) (val + 1);
		} else if (gender == 1 && stage == 2) {
			return (byte) (val + 2);
		} else if (gender == 1 && stage == 3) {
			return (byte) (val + 3);
		} else if (gender == 1 && stage == 4) {
			return (byte) (val + 4);
		} else if (gender == 1 && stage == 5) {
			return (byte) (val + 5);
		} else if (gender == 1 && stage == 6) {
			return (byte) (val + 6);
		} else if (gender == 1 && stage == 7) {
			return (byte) (val + 7);
		} else if (gender == 1 && stage == 8) {
			// The byte cast wraps results above 127. For example, val 120 plus 9 gives -127.
			return (byte) (val + 8);
		} else if (gender == 0 && stage == 0) {
			return (byte) (val + 9);
		} else if (gender == 0 && stage == 1) {
			return (byte) (val + 10);
		} else if (gender == 0 && stage == 2) {
			return (byte) (val + 11);
		} else if (gender == 0 && stage == 3) {
			return (byte) (val + 12);
		} else if (gender == 0 && stage == 4) {
			return (byte) (val + 13);
		} else if (gender == 0 && stage == 5) {
			return (byte) (val + 14);
		} else if (gender == 0 && stage == 6) {
			return (byte) (val + 15);
		} else if (gender == 0 && stage == 7) {
			return (byte) (val + 16);
		} else if (gender == 0 && stage == 8) {
			return (byte) (val + 17);
		} else {
			return -1;
		}
	}

}
