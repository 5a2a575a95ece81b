package unnamed;

class RoleInfo {
	String title;
	String description;
	byte typeCode;
	byte level;
	byte category;
	byte rarity;
	byte statA;
	byte statB;
	byte statC;
	byte statD;
	byte extra;
	byte rangeMin;
	byte rangeMax;
	byte reqLevel;
	byte reqCount;
	byte flags;
	private final CreateRoleScreen owner;

	public RoleInfo(CreateRoleScreen screen, String name, byte type, byte lvl, byte cat, String desc, byte rar,
			byte statA, byte statB, byte statC, byte statD, byte min, byte max, byte req, byte count) {
		owner = screen;
		title = name;
		typeCode = type;
		level = lvl;
		category = cat;
		description = desc;
		rarity = rar;
		this.statA = adjust(statA, (byte) 4);
		this.statB = adjust(statB, (byte) 3);
		this.statC = adjust(statC, (byte) 0);
		this.statD = adjust(statD, (byte) 1);
		rangeMin = min;
		rangeMax = max;
		reqLevel = req;
		reqCount = count;
	}

	// shifts the value by an offset that depends on typeCode and category
	public byte adjust(byte value, byte offset) {
		if (value == -1) {
			if (offset == 0 || offset == 1) {
				return -1;
			}
			value = 0;
		}
		if (typeCode == 1 && category == 0)
			return value;
		if (typeCode == 1 && category == 1)
			return (byte) (value + 1);
		if (typeCode == 1 && category == 2)
			return (byte) (value + 2);
		if (typeCode == 1 && category == 3)
			return (byte) (value + 3);
		if (typeCode == 1 && category == 4)
			return (byte) (value + 4);
		if (typeCode == 1 && category == 5)
			return (byte) (value + 5);
		if (typeCode == 1 && category == 6)
			return (byte) (value + 6);
		if (typeCode == 1 && category == 7)
			return (byte) (value + 7);
		if (typeCode == 1 && category == 8)
			return (byte) (value + 8);
		if (typeCode == 0 && category == 0)
			return (byte) (value + 9);
		if (typeCode == 0 && category == 1)
			return (byte) (value + 10);
		if (typeCode == 0 && category == 2)
			return (byte) (value + 11);
		if (typeCode == 0 && category == 3)
			return (byte) (value + 12);
		if (typeCode == 0 && category == 4)
			return (byte) (value + 13);
		if (typeCode == 0 && category == 5)
			return (byte) (value + 14);
		if (typeCode == 0 && category == 6)
			return (byte) (value + 15);
		if (typeCode == 0 && category == 7)
			return (byte) (value + 16);
		if (typeCode == 0 && category == 8) {
			return (byte) (value + 17);
		}
		return -1;
	}
}
