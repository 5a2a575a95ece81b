/*
 * Combatant is an abstract GameActor that keeps its numeric stats in a Hashtable keyed by Byte
 * stat index. Index 42/44 hold max/current hp and 43/45 max/current qi, and adjustAttribute clamps
 * the current values against those maxima. The status bit field flags2 drives both canAct and the
 * status tags that paint draws above the figure. paint layers a touch icon, the sprite (via
 * super.paint), hp/qi bars and a name or status line. The bars go through drawBar/drawSecondaryBar
 * into the shared static drawBarFill.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant extends GameActor
{
	private final int maxSlots = 11;

	// attack
	public int minDamage; // min damage
	public int maxDamage; // max damage
	public int armor;

	public Vector effects = new Vector();

	public byte level;

	/**
	 * Horizontal pixel shift added to both bars' x position in paint.
	 */
	public int barOffset = 0;
	public int animFrame2 = 0;

	/** the hp bar stays visible for a short while after lastHitTime */
	public boolean barVisible = true;
	public boolean active = true;
	public long lastHitTime = 0L;
	public boolean targetable = true;
	public boolean highlighted = false;
	public boolean marked = false;

	public final static String[] statNames = {
		"保留", //0
		"力量", //1
		"敏捷", //2
		"智慧", //3
		"体魄", //4
		"精神", //5
		"最小砍伤", //6
		"最小刺伤", //7
		"最大砍伤", //8
		"最大刺伤 ", //9
		"砍防", //10
		"刺防", //11
		"魔法最小攻击值", //12
		"魔法最大攻击值", //13
		"护甲", //14
		"破甲", //15
		"摄魂", //16
		"先手", //17
		"命中", //18
		"精准", //19
		"武技", //20
		"秘技", //21
		"格挡", //22
		"躲闪", //23
		"招架", //24
		"强韧", //25
		"光抗", //26
		"暗抗", //27
		"毒抗", //28
		"火抗", //29
		"冰抗", //30
		"雷抗", //31
		"抵抗", //32
		"死亡抵抗", //33
		"封魔抵抗", //34
		"混乱抵抗", //35
		"昏睡抵抗", //36
		"缴械抵抗", //37
		"失明抵抗", //38
		"石化抵抗", //39
		"回命速度", // 40
		"回气速度", //41
		"命数上限", // 42
		"气数上限", // 43
		"当前命数", // 44
		"当前气数", // 45
		"移动速度", //46
		"普攻暴击倍率", //47
		"技能暴击倍率", //48
		"阵营", //49
		"职业", //50
		"性别", //51
		"潜力点", //52
		"技能点", //53
		"魅力等级", //54
		"升魅活力", // 55
		"当前活力", //56
		"等级", //57
		"升级经验", //58
		"当前经验", //59
		"段位", //60
		"种族", //61
		"力量修正", //62
		"敏捷修正", //63
		"智慧修正", //64
		"体魄修正", // 65
		"精神修正", //66
	};

	public final static String[] elementNames = {
		"光",
		"暗",
		"毒",
		"火",
		"冰",
		"雷",
		"厄运",
		"沉默",
		"混乱",
		"沉睡",
		"束缚",
		"失明",
		"石化",
	};

	/**
	 * Thirteen stat indices, 26 to 39 with 32 skipped; the array has the same length as
	 * elementNames.
	 */
	public final static byte[] attributeKeys = {26, 27, 28, 29, 30, 31, 33, 34, 35, 36, 37, 38, 39};
	
	/**
	 * Index i lines up with bit i of flags2 as paint reads it; for example bit 23 (0x800000)
	 * appends the same text as entry 23.
	 */
	public final static String[] statusNames = {
		"死亡",
		"逃跑",
		"被抓",
		"全部攻击封印", //3
		"物理攻击封印",
		"光属性攻击封印",
		"暗属性攻击封印",
		"毒属性攻击封印",
		"火属性攻击封印", //8
		"冰属性攻击封印",
		"雷属性攻击封印",
		"眩晕", //11
		"魅惑",
		"物理免疫",
		"魔法免疫",
		"沉睡",
		"混乱",
		"光魔法免疫", //17
		"暗魔法免疫",
		"毒魔法免疫",
		"火魔法免疫",
		"冰魔法免疫",
		"雷魔法免疫",
		"蓄力", //23
	};

	public static String[] aptitudeNames = {
		"总资质",
		"力量",
		"敏捷",
		"智慧",
		"体魄",
		"精神",
	};

	public byte tier = 0;

	public int kind2 = -1;

	/**
	 * Maps Byte stat index to Integer value; keys that were never set read back as 0 through
	 * getAttribute.
	 */
	public Hashtable attributes = new Hashtable();

	/**
	 * Status bit field: bit 0 is tested by applyState, and bits 0x8 through 0x800000 pick the tags
	 * paint shows and whether canAct allows acting.
	 */
	public int flags2;

	public int getCurrentHp()
	{
		return getAttribute((byte) 44);
	}

	public int getMaxHp()
	{
		return getAttribute((byte) 42);
	}

	/** The battle speed sent with the unit, kept as its move speed (46). */
	public void setSpeed(short speed)
	{
		setAttribute((byte) 46, speed);
	}

	/**
	 * Adds a delta to the stored value. For current hp, 30 with max 50 plus 40 gives 70, clamped
	 * to 50; minus 100 clamps to 0. Because a missing maximum reads as 0, current hp or qi stays 0
	 * until 42/43 are set.
	 */
	public void adjustAttribute(byte key, int value)
	{
		// change the value
		value = getAttribute(key) + value;

		// guard: current hp (44) and current qi (45) stay within 0 and their maximum
		if ((key == 44))
		{
			if (value > getAttribute((byte) 42))
			{
				value = getAttribute((byte) 42);
			}

			if (value < 0)
			{
				value = 0;
			}
		}
		else if ((key == 45))
		{
			if (value > getAttribute((byte) 43))
			{
				value = getAttribute((byte) 43);
			}

			if (value < 0)
			{
				value = 0;
			}
		}

		// set value
		setAttribute(key, value);
	}

	public void setAttribute(byte key, int value)
	{
		// Overwrites any earlier value for the key.
		attributes.put(new Byte(key), new Integer(value));
	}

	public int getAttribute(byte key)
	{
		Integer value = (Integer)attributes.get(new Byte(key));

		if (value == null)
		{
			return 0;
		}
		else
		{
			return value.intValue();
		}
	}

	public boolean applyState()
	{
		// True when bit 0 of flags2 is set; canAct treats this as blocking.
		return ((flags2 & 1) != 0);
	}

	public void setFlags(int flags)
	{
		flags2 = flags;
	}

	public void paint(Graphics g)
	{
		// An invisible combatant draws nothing at all, including bars and names.
		if (!visible) return;

		//>>show npc touch icon
		if (inWorldSpace)
		{
			if (highlighted)
			{
				int w = 16;
				int h = getHeight();
				int cw = UiHelper.npcTouchSprite.getFrameWidth(0);
				int ch = UiHelper.npcTouchSprite.getFrameHeight(0);
				// Centres the icon within a 16-pixel column; a frame 10 wide gives x = 3.
				int x = (w-cw)>>1;
				int y = h - ch + (h>>2);
				// The frame index advances every two ticks and cycles through 4 frames.
				UiHelper.npcTouchSprite.drawFrameAnchored(g, (int) (GameScreen.tickCount >> 1) % 4, getScreenX() + x, getScreenY(), 0, 6);
			}
		}

		//show the character
		super.paint(g);

		int drawnState = 0;

		//show the hp bar
		if (inWorldSpace)
		{
			// Bars and text are anchored 10 pixels above the top of the body.
			int stateOffsetY = getScreenY() - getHeight() - 10;
			int stateOffsetX = getScreenX() - 6;

			if (barVisible || highlighted)
			{
				// Non-creatures show the qi bar with the hp bar 5 px above it; creatures show only
				// the hp bar, 6 px lower.
				if (!(this instanceof Creature))
				{
					drawSecondaryBar(g, stateOffsetX + barOffset, stateOffsetY, 25, 4, true, false);
					drawBar(g, stateOffsetX + barOffset, stateOffsetY - 5, 25, 4, true, false);
				}
				else
				{
					drawBar(g, stateOffsetX + barOffset, stateOffsetY + 6, 25, 4, true, false);
				}

				// The bar hides itself 2500 ms after lastHitTime, but highlighting keeps it drawn
				// because the outer test is an OR.
				if (barVisible &&
				        (System.currentTimeMillis() - lastHitTime) > 2500L)
				{
					barVisible = false;
				}
			}

			// Counts the tags appended. Seal tags (0x10 to 0x400) are only added while fewer than
			// two tags exist, so being stunned and confused suppresses all of them.
			int countState = 0;

			//show the special statuses
			StringBuffer sb = new StringBuffer();

			// moveFlag 1 or 2 prefixes a rank tag before the name.
			if (moveFlag == 1)
			{
				sb.append("[精]"); //精英

			}
			else if (moveFlag == 2)
			{
				sb.append("[首]"); //首领

			}

			sb.append(name);

			if ((flags2 & 0x800000) != 0)
			{
				sb.append("[蓄力]");
				countState++;
			}
			if ((flags2 & 0x800) != 0 ||
			        (flags2 & 0x8000) != 0)
			{
				sb.append("[昏]");
				countState++;
			}
			if ((flags2 & 0x10000) != 0)
			{
				sb.append("[乱]");
				countState++;
			}

			if ((flags2 & 0x1000) != 0)
			{
				sb.append("[惑]");
				countState++;
			}
			if ((flags2 & 8) != 0)
			{
				sb.append("[封]");
				countState++;
			}

			if ((flags2 & 0x10) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封攻]");
					countState++;
				}
			}

			if ((flags2 & 0x20) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封光]");
					countState++;
				}
			}

			if ((flags2 & 0x40) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封暗]");
					countState++;
				}
			}

			if ((flags2 & 0x80) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封毒]");
					countState++;
				}
			}

			if ((flags2 & 0x100) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封火]");
					countState++;
				}
			}

			if ((flags2 & 0x200) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封冰]");
					countState++;
				}
			}

			if ((flags2 & 0x400) != 0)
			{
				if (countState < 2)
				{
					sb.append("[封雷]");
					countState++;
				}
			}

			
			// The line holding tags plus the name is only drawn when some tag was added. Otherwise
			// only a Person other than the player gets a plain name, and creatures get nothing
			// here.
			if (countState>0)
			{
				//show the character statuses
				String text = sb.toString();

				int color = highlighted ? 0xFF6060 : 0xFFEE88;

				int x = getScreenX() + 8 - (AppState.font.stringWidth(text) >> 1);
				int y = stateOffsetY;
				UiHelper.drawOutlinedString(g, text, x, y,  //x, y  
				                          color, 0x000,
				                          Graphics.LEFT | Graphics.BOTTOM, 0
				                         );
				// Marks that a line was drawn, so the highlighted block below does not draw the
				// name a second time.
				drawnState = 1;				
			} 
			else if ((this instanceof Person) && id != Game.player.id)
			{
				//show the character name with the camp logo
				String text = sb.toString();

				int color = highlighted ? 0xFF6060 : 0xFFFFFF;

				int charWidth = AppState.charWidth;

				int x = getScreenX() + 8 - (AppState.font.stringWidth(text) >> 1);
				int y = stateOffsetY;
				UiHelper.drawOutlinedString(g, text, x, y,  //x, y  
				                          color, 0x000,
				                          Graphics.LEFT | Graphics.BOTTOM, 0
				                         );

				// Race 0 uses camp logo frame 4 and race 1 frame 5, drawn left of the name by one
				// character width plus 5 px.
				if (race == 0)
				{
					UiHelper.campLogoSprite.drawFrame(g, 4, x - charWidth - 3 - 2, y - AppState.fontHeight + 2);
				}
				else if (race == 1)
				{
					UiHelper.campLogoSprite.drawFrame(g, 5, x - charWidth - 3 - 2, y - AppState.fontHeight + 2);
				}
				drawnState = 1;					
			}
		}

		// Runs whether or not the combatant is in world space.
		if (highlighted)
		{
			int stateOffsetY = getScreenY() - getHeight() - 8;
			int stateOffsetX = getScreenX() + 8;

			StringBuffer sb = new StringBuffer();

			if (moveFlag == 1)
			{
				sb.append("[精]"); //精英

			}
			else if (moveFlag == 2)
			{
				sb.append("[首]"); //首领

			}

			sb.append(name);

			String text = sb.toString();
			int x = stateOffsetX - (AppState.font.stringWidth(text) >> 1);
			int y = getScreenY() - getHeight() - 4;

			// Raises the name by 5 px when kind2 equals the player's id.
			if (kind2 == Game.player.id)
			{
				y -= 5;
			}

			// Only a creature whose name line was not already drawn gets the red name here.
			if (drawnState==0)
			{
				if (this instanceof Creature)
				{
					UiHelper.drawOutlinedString(g, text, x, y - AppState.fontHeight,
					                          0xFF6060, 0x000,
					                          Graphics.TOP | Graphics.LEFT, 0
					                         );
				}
			}
			
			
			{
				x = getScreenX() - 10;
				y = getScreenY() - (getHeight() >> 1);
			}
		}
	}

	/**
	 * False while any of the blocking bits is set: bit 0, 0x800, 0x8000, 0x1000, 0x10000 or
	 * 0x800000.
	 */
	public boolean canAct()
	{
		if (applyState() ||
		        (flags2 & 0x800) != 0 ||
		        (flags2 & 0x8000) != 0 ||
		        (flags2 & 0x1000) != 0 ||
		        (flags2 & 0x10000) != 0 ||
		        (flags2 & 0x800000) != 0)
		{
			return false;
		}
		return true;
	}

	public void drawBar(Graphics g, int x, int y, int width, int height, boolean border, boolean text)
	{
		drawBarFill(g, x, y, width, height,
		            getAttribute((byte) 44),
		            getAttribute((byte) 42),
		            0xFF4444,
		            0xF9B4B4,
		            0xD31417,
		            border
		           );

		//print the value following the bar
		if (text)
		{
			// Integer percentage; for example 37 * 100 / 50 gives 74, shown as "74%".
			int hpp = getAttribute((byte) 44) * 100 / getAttribute((byte) 42);

			UiHelper.drawText(hpp + "%", g, x + width + 4, y - 1, 20, -1);
		}
	}

	public void drawSecondaryBar(Graphics g, int x, int y, int width, int height, boolean border, boolean text)
	{
		drawBarFill(g, x, y, width, height,
		            getAttribute((byte) 45),
		            getAttribute((byte) 43),
		            0x4A8BFF,
		            0xB9D2FC,
		            0x6B27F4,
		            border
		           );

		//print the value following the bar
		if (text)
		{
			int cur = getAttribute((byte) 45);
			int total = getAttribute((byte) 43);

			// Skips the percentage text when max qi is 0 or below; the bar itself already returned
			// early on 0.
			if (total <= 0)
			{
				return;
			}

			int hpp = cur * 100 / total;

			UiHelper.drawText(hpp + "%", g, x + width + 4, y - 1, 20, -1);
		}
	}

	/**
	 * A Person is 18 wide unless mounted outside world space; other actors use the width of sprite
	 * frame (2,0).
	 */
	public int getBodyWidth()
	{
		if (this instanceof Person)
		{
			if (mountLook != -1 && !inWorldSpace)
			{
				return lookupHeight(mountLook) - 10;
			}

			return 18;
		}
		else
		{
			return sprite.getFrameWidth(2,0);
		}
	}

	/**
	 * A Person is 50 high unless mounted outside world space; other actors use the height of
	 * sprite frame (2,0).
	 */
	public int getHeight()
	{
		if (this instanceof Person)
		{
			if (mountLook != -1 && !inWorldSpace)
			{
				return lookupWidth((int)mountLook) - 5;
			}

			return 50;
		}
		else
		{
			return sprite.getFrameHeight(2,0);
		}
	}
	
	/**
	 * width*height, the real line bar is finally small than this from left to right top and bottom
	 */
	public static void drawBarFill(Graphics g, int x, int y,
	                               int width, int height,
	                               int cur, int total,
	                               int color1, int color2, int color3,
	                               boolean border)
	{
		// With a zero total nothing is drawn, not even the border.
		if (total==0)
		{
			return;
		}
		
		// Filled length is width * cur / total; width 25, cur 30, total 50 gives 15. A current
		// value above total would overrun width.
		int scale = width * cur;
		int left = scale / total; //left is smaller than 'width'
		
		if (border)
		{
			g.setColor(0x000000);
			// The top and bottom border lines sit at y-1 and y+3, which frame the height 4 that
			// paint always passes.
			g.drawLine(x + 1,    y - 1,    x + width,    y - 1);
			g.drawLine(x + 1,    y + 3 ,    x + width,  y + 3);
			
			g.drawLine(x,     y,  x,    y + height-2);
			g.drawLine(x + width + 1, y, x + width + 1, y + height - 2);	
		}

		//cannot left to show
		if (left <= 0)
		{
			return;
		}

		//up
		g.setColor(color1);
		// Three shades: a top line, a fill over rows y+1 to y+height-2, then a bottom line drawn
		// over the last fill row.
		g.drawLine(x + 1, y, x + left, y);

		//middle
		g.setColor(color2);
		g.fillRect(x + 1, y + 1, left, height - 2);

		//bottom
		g.setColor(color3);
		g.drawLine(x + 1, y + height - 2, x + left, y + height - 2);
	}
	
}
