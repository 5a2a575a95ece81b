/*
 * Shows the player's marriage partner on one screen. The constructor reads Game.player.marriage
 * once and builds every text row and layout size; if there is no partner it fills each row with
 * "无" placeholders instead. paint then draws these cached rows from top to bottom inside a centred
 * panel, adds heart icons for the love level, draws a divider line with a centre ornament, and
 * draws the partner sprite. The partner record, the heart counts and the sprite values are all set
 * in the constructor, so nothing shown changes until a new panel is created.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 伴侣信息界面
 *
 */
public class CompanionPanel extends BaseWidget {
	public String intimacyText;// 亲密值
	public String nicknameText;// 爱称
	public String marriageText;// 结婚时间
	public String levelText;// 爱情等级
	public int intimacy = 0;// 亲密度
	public StringBuffer effectText;// 伴侣效果
	public StringBuffer bonusText;// 伴侣效果
	public String statusText;// 伴侣状态
	public String positionText;// 伴侣位置
	public String professionText;// 伴侣职业
	public String nextLevelText;// 距离下一个等级多少
	// 精灵帧
	public byte spriteFrame;
	// 精灵方向
	public byte spriteState;
	// 红心数量
	public int heartCount;
	// 是否有半心
	public boolean hasHalfHeart = false;
	// 界面大小
	private int panelWidth = 0;
	private int panelHeight = 0;

	private int innerWidth = 0;
	private int barHeight = 0;
	private int labelWidth = 0;
	// 伴侣
	private SaveRecord companion;
	/**
	 * 文字间距
	 */
	private int rowSpacing = 3;
	// 职业名称
	public static final String[] professionNames = {"狂战士", "圣骑士", "守护者",
			"法师", "术士", "牧师", "刺客", "弓箭手", "魔弓手"};

	public CompanionPanel() {
		this.companion = Game.player.marriage;
		if (this.companion != null) {
			// The slot value drives several rows. For example, a slot of 5 gives 2 full hearts
			// plus a half heart, "组队打怪经验+10%" and "HP/MP上限+5%".
			int defaultSize = companion.getSlot();
			this.heartCount = defaultSize / 2;
			if ((defaultSize % 2) != 0) {
				this.hasHalfHeart = true;
			}
			this.effectText = new StringBuffer();
			this.effectText.append("伴侣效果 : ");
			this.effectText.append("组队打怪经验+");
			this.effectText.append(defaultSize * 2);
			this.effectText.append("%");
			this.bonusText = new StringBuffer();
			this.bonusText.append("HP/MP上限+");
			this.bonusText.append(defaultSize);
			this.bonusText.append("%");
			// levelText holds only the bare slot number here; the label is added to it a few lines
			// below.
			this.levelText = String.valueOf(this.companion.getSlot());
			this.nicknameText = new StringBuffer().append("伴侣爱称 : ").append(
					this.companion.getNickname()).toString();
			// Only the first ten characters of applyState() are shown, so that string must be at
			// least ten characters long or substring throws.
			this.marriageText = new StringBuffer().append("结婚时间 : ").append(
					this.companion.applyState().substring(0, 10)).toString();
			this.levelText = new StringBuffer().append("爱情等级 : ").append(this.levelText).toString();
			this.intimacyText = new StringBuffer().append("").append(this.companion.getLevel()).toString();
			// The remaining points are getCoins() minus getLevel(). For example, 500 - 320 gives
			// "还有180点亲密度". A difference of 100000 or more is shown as the top level instead.
			int nextLevel = this.companion.getCoins()
					- this.companion.getLevel();
			// 如果不是最高级
			if (nextLevel < 100000) {
				this.nextLevelText = new StringBuffer().append("距下一级 : 还有").append(nextLevel).append("点亲密度").toString();
			} else {
				this.nextLevelText = "距下一级 : 已是最高级别";
			}
			this.statusText = new StringBuffer().append("伴侣状态 : ").append(
					this.companion.isActive() ? "在线" : "不在线").toString();
			this.positionText = new StringBuffer().append("伴侣位置 : ").append( this.companion.getGuild()).toString();
			this.intimacy = this.companion.getLevel();
			// 职业
			byte profession = companion.getStage();
			// The stage value indexes professionNames directly, so it must fall between 0 and 8.
			this.professionText = new StringBuffer().append("伴侣职业 : ").append( professionNames[profession]).toString();
			// 添加伴侣精灵
			companion.createSprite();
			this.spriteFrame = ((SaveRecord) companion).styleA;
			this.spriteState = this.companion.styleB;
		} else {

			// In this branch bonusText stays null and heartCount stays 0. paint checks for the
			// null bonusText and draws no hearts.
			this.effectText = new StringBuffer();
			this.nicknameText = "伴侣爱称 :  无";
			this.marriageText = "结婚时间 :  无";
			this.levelText = "爱情等级 :  无";
			this.nextLevelText = "距下一级 :  无";
			// 伴侣效果
			this.effectText.append("伴侣效果 :  无");
			this.statusText = "伴侣状态 :  无";
			this.professionText = "伴侣职业 :  无";
			this.positionText = "伴侣位置 :  无";
			this.intimacyText = "0";
		}
		// The panel is 6 px narrower than the screen and leaves two font heights plus 20 px of
		// vertical room. innerWidth, 12 px narrower again, sizes the title bar and the ends of the
		// divider line. labelWidth is the width of a sample row and is used to centre the text
		// column.
		this.panelWidth = GameScreen.screenWidth - 6;
		this.panelHeight = GameScreen.screenHeight - (AppState.fontHeight << 1) - 20;
		this.innerWidth = this.panelWidth - 12;
		this.barHeight = AppState.fontHeight >> 1;
		this.labelWidth = AppState.font.stringWidth("伴侣状态 : 组队打怪经验+3%");
	}

	/**
	 * 显示
	 */
	public void onShow() {
		// After scrolling back to the top, pressed is set to the opposite of finished.
		super.onShow();
		this.scrollUp();
		if (this.finished) {
			this.pressed = false;
		} else {
			this.pressed = true;
		}
	}

	public void paint(Graphics g) {

		// 绘制头部精灵框
		drawHeader(g, 0, 0, "我的伴侣", true, 11134198);
		// 定义值
		int start_y = 0;
		// Shift binds more loosely than subtraction, so this is (screenWidth - panelWidth) / 2.
		// For example, a 240 px screen gives a 234 px panel drawn at x = 3.
		int itemDrawX = GameScreen.screenWidth - this.panelWidth >> 1;
		int itemDrawY = (GameScreen.screenHeight - this.panelHeight >> 1);
		// 暖色背景
		itemDrawY += 3;
		g.setColor(14799841);
		g.fillRect(itemDrawX, itemDrawY, this.panelWidth, this.panelHeight);
		// Content is inset by 1/32 of the panel's width and height. lineX keeps this left edge for
		// the divider line drawn later.
		itemDrawX = itemDrawX + (this.panelWidth >> 5);
		itemDrawY = itemDrawY + (this.panelHeight >> 5);
		// 左侧菱形的起始位置
		int lineX = itemDrawX;

		// 绘制标题
		g.setColor(10442637);
		g.fillRect(itemDrawX, itemDrawY, this.innerWidth, this.barHeight);
		String titleStr = "伴   侣";
		// The title is centred horizontally on the screen and vertically inside the title bar.
		UiHelper.drawOutlinedStringDefault(g,
				titleStr,
				(GameScreen.screenWidth >> 1)
						-
						(AppState.font.stringWidth(titleStr) >> 1),itemDrawY
						+ (barHeight >> 1)
						- (AppState.fontHeight >> 1),16771486,4724760,
				20);
		// 起始偏移量
		itemDrawX = (GameScreen.screenWidth >> 1) - (this.labelWidth >> 1);
		// 爱称
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		// Each row moves down by fontHeight minus rowSpacing, so rows sit slightly closer together
		// than one font height.
		UiHelper.drawOutlinedStringDefault(g,
				nicknameText, itemDrawX, itemDrawY,
				(0x731c61), (0xfce2cc),
				20);
		// 结婚时间
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,
				marriageText, itemDrawX, itemDrawY,
				(0x731c61), (0xfce2cc),
				20);
		// 爱情等级
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,levelText, itemDrawX, itemDrawY,(0x731c61), (0xfce2cc),
				20);
		// 亲密值
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,new StringBuffer().append("亲  密  值 :  ").append(this.intimacyText).toString(), itemDrawX, itemDrawY,
				(0x731c61), (0xfce2cc),
				20);
		// 亲密度等级
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,"亲  密  度 :",itemDrawX,itemDrawY,(0x731c61),(0xfce2cc),
				20);
		// 显示等级
		int heartX = itemDrawX + AppState.font.stringWidth("伴侣爱称 :  ");
		// The hearts start after the width of a "伴侣爱称 :  " label, which lines them up with the row
		// values. Each heart is followed by a gap of a quarter of a character width.
		for (int i = 0; i < this.heartCount; i++) {
			// 伴侣红心
			UiHelper.uiMainSprite.drawFrame(g,14, heartX,itemDrawY + 5);
			heartX += (UiHelper.uiMainSprite.getFrameWidth(14) + (AppState.charWidth >> 2));
		}
		if (this.hasHalfHeart) {
			// The half heart needs a partner to still exist at paint time, not only when the panel
			// was built.
			if (Game.player.marriage != null) {
				// 伴侣半红心
				UiHelper.uiMainSprite.drawFrame(g,15, heartX,
						itemDrawY + 5);
			}
		}
		// 距离下一级
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,nextLevelText, itemDrawX, itemDrawY,(0x731c61), (0xfce2cc),
				20);
		// 伴侣效果
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,this.effectText.toString(), itemDrawX, itemDrawY,
				(0x731c61), (0xfce2cc),
				20);

		// 伴侣效果
		if (this.bonusText != null) {
			itemDrawY += AppState.fontHeight - this.rowSpacing;
			// This row is indented by the same label width, so it reads as a second line of the
			// partner effect row.
			UiHelper.drawOutlinedStringDefault(g,this.bonusText.toString(), itemDrawX
					+ AppState.font.stringWidth("伴侣爱称 :  "), itemDrawY,
					(0x731c61), (0xfce2cc),
					20);
		}

		// 伴侣状态
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,this.statusText, itemDrawX, itemDrawY,(0x731c61), (0xfce2cc),
				20);
		// 伴侣职业
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,this.professionText, itemDrawX, itemDrawY,(0x731c61), (0xfce2cc),
				20);
		// 伴侣位置
		itemDrawY += AppState.fontHeight - this.rowSpacing;
		UiHelper.drawOutlinedStringDefault(g,this.positionText, itemDrawX, itemDrawY,(0x731c61), (0xfce2cc),
				20);

		// 精灵框下面菱形
		start_y = itemDrawY + ((AppState.fontHeight << 1) - (this.rowSpacing << 1));
		// start_y lies two row steps below the position row. Frame 46 is centred on the screen
		// just above that point.
		itemDrawX = (GameScreen.screenWidth >> 1)
				- (UiHelper.uiMainSprite.getFrameWidth(46) >> 1);
		UiHelper.uiMainSprite.drawFrame(g,46, itemDrawX, start_y - 15);
		itemDrawX -= AppState.charWidth;
		// The left run of frame 16 tiles goes from the inner left edge up to one character width
		// before the ornament.
		while (lineX < itemDrawX) {
			UiHelper.uiMainSprite.drawFrame(g,16, lineX, start_y - 5);
			lineX += AppState.charWidth;
		}
		itemDrawX += (AppState.charWidth << 1);
		itemDrawX += UiHelper.uiMainSprite.getFrameWidth(46);
		// The right run starts one character width after the ornament and stops at the inner right
		// edge, which is the panel x plus the 1/32 inset plus innerWidth.
		while (itemDrawX < (GameScreen.screenWidth - this.panelWidth >> 1) + (this.panelWidth >> 5) + this.innerWidth) {
			UiHelper.uiMainSprite.drawFrame(g,16, itemDrawX, start_y - 5);
			itemDrawX += AppState.charWidth;
		}

		drawLabels(g, GameScreen.screenHeight - 15);
		// 伴侣精灵
		if (companion != null) {
			// The stored sprite values are written back onto the avatar on every paint, just
			// before it is drawn.
			companion.sprite.avatar.color0 = this.spriteFrame;
			companion.sprite.avatar.color1 = this.spriteState;
			companion.drawSprite(g, 8, 1);
		}
	}

}
