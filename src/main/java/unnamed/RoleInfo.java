/*
 * Stores one role's attributes for the role-creation screen. The constructor turns four raw color
 * values into indexes shifted by gender and classIndex, and keeps four more as given defaults. It
 * calls adjust only after gender and classIndex are assigned, because adjust reads both fields.
 */
package unnamed;

class RoleInfo {
	String name;
	String scene;
	byte gender;
	byte faction;
	byte classIndex;
	byte level;
	byte color0;
	byte color1;
	byte color2;
	byte color3;
	byte color5;
	byte defaultColor0;
	byte defaultColor1;
	byte defaultColor2;
	byte defaultColor3;
	byte defaultColor5;
	private final CreateRoleScreen owner;

	public RoleInfo(CreateRoleScreen screen, String name, byte gender, byte faction, byte classIndex, String scene, byte level,
			byte color0, byte color1, byte color2, byte color3, byte color4, byte color5, byte color6, byte color7) {
		owner = screen;
		this.name = name;
		this.gender = gender;
		this.faction = faction;
		this.classIndex = classIndex;
		this.scene = scene;
		this.level = level;
		this.color0 = adjust(color0, (byte) 4);
		this.color1 = adjust(color1, (byte) 3);
		this.color2 = adjust(color2, (byte) 0);
		this.color3 = adjust(color3, (byte) 1);
		defaultColor0 = color4;
		defaultColor1 = color5;
		defaultColor2 = color6;
		defaultColor3 = color7;
	}

	// shifts the value by an offset that depends on gender and classIndex
	public byte adjust(byte value, byte offset) {
		// A missing value (-1) stays -1 for offsets 0 and 1, which are color2 and color3, but
		// counts as 0 for color0 and color1.
		if (value == -1) {
			if (offset == 0 || offset == 1) {
				return -1;
			}
			value = 0;
		}
		// The shift is classIndex for gender 1 and classIndex plus 9 for gender 0, for classIndex
		// 0 to 8; for example, gender 0, classIndex 2 and value 3 give 3 + 11 = 14. Any other pair
		// returns -1.
		if (gender == 1 && classIndex == 0)
			return value;
		if (gender == 1 && classIndex == 1)
			return (byte) (value + 1);
		if (gender == 1 && classIndex == 2)
			return (byte) (value + 2);
		if (gender == 1 && classIndex == 3)
			return (byte) (value + 3);
		if (gender == 1 && classIndex == 4)
			return (byte) (value + 4);
		if (gender == 1 && classIndex == 5)
			return (byte) (value + 5);
		if (gender == 1 && classIndex == 6)
			return (byte) (value + 6);
		if (gender == 1 && classIndex == 7)
			return (byte) (value + 7);
		if (gender == 1 && classIndex == 8)
			return (byte) (value + 8);
		if (gender == 0 && classIndex == 0)
			return (byte) (value + 9);
		if (gender == 0 && classIndex == 1)
			return (byte) (value + 10);
		if (gender == 0 && classIndex == 2)
			return (byte) (value + 11);
		if (gender == 0 && classIndex == 3)
			return (byte) (value + 12);
		if (gender == 0 && classIndex == 4)
			return (byte) (value + 13);
		if (gender == 0 && classIndex == 5)
			return (byte) (value + 14);
		if (gender == 0 && classIndex == 6)
			return (byte) (value + 15);
		if (gender == 0 && classIndex == 7)
			return (byte) (value + 16);
		if (gender == 0 && classIndex == 8) {
			return (byte) (value + 17);
		}
		return -1;
	}
}
