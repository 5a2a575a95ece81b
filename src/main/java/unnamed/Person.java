/*
 * Models a character entity that is decoded from binary records, drawn as a sprite with a stacked
 * name label, and animated frame by frame. Three readers fill the same fields from streams with
 * different layouts. readState takes a full record with position, readBrief a detail record with
 * extra stats and no position, and readUpdate a periodic position and appearance refresh. Each
 * reader then derives the sprite, style indices and cached label widths from gender, race and
 * classType. setAttribute keeps the inherited attribute map and the mirrored int fields in step,
 * and mapByClass and updateStateIndex turn the gender and classType pair into one 0 to 17 index.
 * tick rotates caption texts and expires the speech bubble, and paintLabel draws bubble, name,
 * badges and rotating text above the sprite and returns the next free y offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Adds to Combatant the decoded appearance, the label drawing state and the rotating caption state
 * of one character.
 */
public class Person extends Combatant {
    public byte gender;
    public byte classType;
    public int tier2;
    /**
     * Mirrors attribute 57; paintLabel draws it as a number left of the name.
     */
    public int value;
    /**
     * Status line from the record plus a suffix chosen by spouseType; it is cleared and refilled
     * in place, and paintLabel compares it with cycleText to decide whether to draw a marker
     * frame.
     */
    public StringBuffer statusText = new StringBuffer();
    /**
     * -1 means no suffix is appended to statusText; 0 appends one fixed suffix and any other value
     * appends the other.
     */
    public byte spouseType = -1;
    /**
     * Text currently shown on the rotating line, filled by advanceCycle; it stays empty while
     * cycleTexts is empty, and then paintLabel skips that line.
     */
    public StringBuffer cycleText = new StringBuffer();
    public int cycleTick;
    public int cycleIndex;
    public Vector cycleTexts = new Vector();
    /**
     * Number of tick calls each entry of cycleTexts stays on screen before advanceCycle moves to
     * the next; it is static, so it is shared by every person.
     */
    public static int cyclePeriod = 100;
    /**
     * valueA, valueB, maxA and maxB mirror attributes 44, 45, 42 and 43; adjustAttribute keeps 44
     * within 0..42 and 45 within 0..43.
     */
    public int valueA;
    public int valueB;
    public int maxA;
    public int maxB;
    public int attack;
    public int defense3;
    public int speed;
    public int luck;
    /**
     * Picks the name color tier in paintLabel; values of 0 or below also choose the focus target's
     * color pair.
     */
    public int danger;
    public int wealth;
    /**
     * 0 to 17 index written by updateStateIndex; it keeps its previous value when gender and
     * classType match no known pair.
     */
    public int stateNo = 0;
    public int pendingIndex = -1;
    public int lastStateId = -1;
    /**
     * Speed bonus that getMoveSpeed adds to moveSpeed; read from state and update records.
     */
    public byte offset;
    public byte flag;
    /**
     * Maps a situation code to the byte passed to showBubble; setLookupTable must run before any
     * non-zero situation arrives, because lookup reads its length.
     */
    public static byte[] lookupTable;
    /**
     * Pixel widths cached by the readers so paintLabel does not measure every frame; iconWidth is
     * the width of frame 26 of the main UI sprite.
     */
    public int iconWidth;
    public int nameWidth;
    /**
     * Speech bubble above the label, or null for none; it lives bubbleDuration milliseconds from
     * bubbleStart, and tick checks this.
     */
    private TextBox bubble3;
    private long bubbleStart;
    private long bubbleDuration;
    /**
     * Drawn with its number by paintLabel only when positive.
     */
    public byte badge;
    /**
     * Frame id of the badge icon; the two offsets hold its measured width and height and stay 0
     * until tick measures them.
     */
    private int badgeIconId = 68;
    private int badgeOffsetX;
    private int badgeOffsetY;
    /**
     * rebuildCycle compares caption, subtitle and statusText against this value to skip blank
     * entries.
     */
    public static String empty = "";
    /**
     * Together with mapId, decides in the readers whether a new position is walked to with placeAt
     * or jumped to directly.
     */
    public int instanceId;
    public int faction;
    public String subtitle = "";
    public String nickname = "";
    /**
     * Last code passed to setSituation; only a different code swaps the situation bubble.
     */
    public byte situation;
    public boolean hostile;
    public boolean pendingUpdate;
    public int phase;

    public Person() {
        super();
        // Both start at -1, so the first record takes the jump path unless it carries -1 for both
        // itself.
        mapId = -1;
        instanceId = -1;
        visible = true;
    }

    /**
     * Adds n to attribute b and stores the result; ids 44 and 45 are clamped to between 0 and
     * their maxima in 42 and 43, and other ids are not clamped. Example: valueA 80 with max 100
     * and n=+30 gives 110, clamped to 100; n=-90 gives -10, clamped to 0.
     */
    public void adjustAttribute(byte b, int n) {
        int getAttribute = getAttribute(b) + n;
        if (b == 44) {
            if (getAttribute > this.getAttribute((byte)42)) {
                getAttribute = this.getAttribute((byte)42);
            }
            if (getAttribute < 0 ) {
                getAttribute = 0;
            }
        }
        else if (b == 45) {
            if (getAttribute > this.getAttribute((byte)43)) {
                getAttribute = this.getAttribute((byte)43);
            }
            if (getAttribute < 0 ) {
                getAttribute = 0;
            }
        }
        this.setAttribute(b, getAttribute);
    }

    /**
     * Picks one of 36 static avatars by gender (0 or 1), race (0 or 1) and classType (0 to 8),
     * builds a sprite at the current position and facing, and stores it in sprite as well as
     * returning it. Any other combination leaves act null when Sprite.create is called. readState
     * and readBrief repeat the same table, so a new combination has to be added in all three
     * places.
     */
    public Sprite createSprite() {
        Avatar act = null;
        if (gender == 0 && race == 0 && classType == 0) {
            act = UiHelper.teamAct;
        }
        else if (gender == 1 && race == 0 && classType == 0) {
            act = UiHelper.bodyAct;
        }
        else if (gender == 0 && race == 1 && classType == 0) {
            act = UiHelper.statAct;
        }
        else if (gender == 1 && race == 1 && classType == 0) {
            act = UiHelper.classAct;
        }
        else if (gender == 0 && race == 0 && classType == 3) {
            act = UiHelper.rankAct;
        }
        else if (gender == 1 && race == 0 && classType == 3) {
            act = UiHelper.buffAct;
        }
        else if (gender == 0 && race == 1 && classType == 3) {
           act = UiHelper.scrollAct;
        }
        else if (gender == 1 && race == 1 && classType == 3) {
           act = UiHelper.keyAct;
        }
        else if (gender == 0 && race == 0 && classType == 7) {
           act = UiHelper.weatherAct;
        }
        else if (gender == 1 && race == 0 && classType == 7) {
           act = UiHelper.shopAct;
        }
        else if (gender == 0 && race == 1 && classType == 7) {
           act = UiHelper.effectAct;
        }
        else if (gender == 1 && race == 1 && classType == 7) {
           act = UiHelper.cursorAct;
        }
        else if (gender == 0 && race == 0 && classType == 2) {
           act = UiHelper.titleAct;
        }
        else if (gender == 1 && race == 0 && classType == 2) {
           act = UiHelper.skillAct;
        }
        else if (gender == 0 && race == 1 && classType == 2) {
           act = UiHelper.bannerAct;
        }
        else if (gender == 1 && race == 1 && classType == 2) {
           act = UiHelper.gemAct;
        }
        else if (gender == 0 && race == 0 && classType == 1) {
           act = UiHelper.guildAct;
        }
        else if (gender == 1 && race == 0 && classType == 1) {
           act = UiHelper.faceAct;
        }
        else if (gender == 0 && race == 1 && classType == 1) {
           act = UiHelper.skillIconAct;
        }
        else if (gender == 1 && race == 1 && classType == 1) {
           act = UiHelper.petFoodAct;
        }
        else if (gender == 0 && race == 0 && classType == 4) {
           act = UiHelper.tipAct;
        }
        else if (gender == 1 && race == 0 && classType == 4) {
           act = UiHelper.itemAct;
        }
        else if (gender == 0 && race == 1 && classType == 4) {
           act = UiHelper.soundAct;
        }
        else if (gender == 1 && race == 1 && classType == 4) {
           act = UiHelper.coinAct;
        }
        else if (gender == 0 && race == 0 && classType == 5) {
           act = UiHelper.cardAct;
        }
        else if (gender == 1 && race == 0 && classType == 5) {
           act = UiHelper.mapAct;
        }
        else if (gender == 0 && race == 1 && classType == 5) {
           act = UiHelper.tooltipAct;
        }
        else if (gender == 1 && race == 1 && classType == 5) {
           act = UiHelper.dialogAct;
        }
        else if (gender == 0 && race == 0 && classType == 6) {
           act = UiHelper.trophyAct;
        }
        else if (gender == 1 && race == 0 && classType == 6) {
           act = UiHelper.eventAct;
        }
        else if (gender == 0 && race == 1 && classType == 6) {
           act = UiHelper.battleAct;
        }
        else if (gender == 1 && race == 1 && classType == 6) {
           act = UiHelper.menuAct;
        }
        else if (gender == 0 && race == 0 && classType == 8) {
           act = UiHelper.raceAct;
        }
        else if (gender == 1 && race == 0 && classType == 8) {
           act = UiHelper.questAct;
        }
        else if (gender == 0 && race == 1 && classType == 8) {
           act = UiHelper.portraitAct;
        }
        else if (gender == 1 && race == 1 && classType == 8) {
           act = UiHelper.hudAct;
        }
        this.sprite = Sprite.create(act, this.getFacing(), posX,
                posY, true);
        return this.sprite;
    }

    /**
     * Per-frame update: advances the caption rotation first, then measures the badge icon, then
     * ages the bubble.
     */
    protected void tick() {
        this.advanceCycle();
        // badge icon size is measured lazily on the first tick
        if (this.badgeOffsetX == 0) {
            this.badgeOffsetX = UiHelper.uiMainSprite.getFrameWidth(this.badgeIconId);
            this.badgeOffsetY = UiHelper.uiMainSprite.getFrameHeight(this.badgeIconId);
        }
        if (this.bubble3 != null) {
            // Expiry uses wall-clock time, so a bubble disappears after bubbleDuration
            // milliseconds whatever the frame rate; update runs only while the bubble is still
            // alive.
            if (System.currentTimeMillis() - this.bubbleStart > this.bubbleDuration) {
                this.bubble3 = null;
            }
            else {
                this.bubble3.update();
            }
        }
    }

    public void paint(final Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Draws the label stack above the sprite and returns a y offset for whatever is stacked above
     * it. n drops by one font height for the bubble, one for the rotating text and one for the
     * name line. For example, with both shown, n=100 and fontHeight=12, it returns 64. When
     * settings slot 10 equals 1, nothing is drawn and the method returns 0.
     */
    public int paintLabel(final Graphics graphics, int n, final boolean b) {
        if (BattleUi.settings != null && BattleUi.settings[10] == 1) {
            return 0;
        }
        final StringBuffer sb = new StringBuffer();
        // With flag 0x4 set, the label shows the nickname if there is one, else the name followed
        // by a fixed suffix; without the flag it shows the plain name.
        if ((this.flags & 0x4) != 0x0) {
            if ("".equals(this.nickname)) {
                sb.append(this.name);
                sb.append("的摊位");
            }
            else {
                sb.append(this.nickname);
            }
        }
        else {
            sb.append(this.name);
        }
        // The label is centered on getScreenX()+8, and labelY starts at the sprite's top edge,
        // which is the screen y minus the height.
        final int centerX = this.getScreenX() + 8;
        int labelY = this.getScreenY() - this.getHeight();
        int nameWidth = this.nameWidth;
        // When this person is the current entry of Game.slotList, the centered span widens by the
        // frame 26 icon plus 2 pixels.
        if (Game.slotList != null && Game.slotList.current == this) {
            nameWidth += 2 + this.iconWidth;
        }
        final int n4 = centerX - (nameWidth >> 1);
        // The bubble takes one line above the name: labelY moves up by lineSpacing, its backing is
        // the text width plus 10 pixels wide, and n drops by one font height.
        if (this.bubble3 != null) {
            final int bubbleX = this.getScreenX() + 8 - (this.bubble3.getWidth() + 10 >> 1);
            labelY -= AppState.lineSpacing;
            BaseWidget.drawRoundedFill(graphics, bubbleX - 4, labelY, this.bubble3.getWidth() + 10, AppState.lineSpacing, 2516527);
            this.bubble3.draw(graphics, bubbleX, labelY + 2, 16777059);
            n -= AppState.fontHeight;
        }
        int nameX = this.getScreenX() + 8 - (nameWidth >> 1);
        int baseColor = 16777181;
        int outlineColor = 2105344;
        int drawShadowString = 16777181;
        // Base and outline colors: the focus target gets one pair when danger is 0 or less and
        // another when it is above. Anyone else gets a quest color when the player holds a quest
        // keyed by this id, or else a third color when the races differ.
        if (this == Game.player.focusTarget) {
            if (this.danger <= 0) {
                baseColor = 255;
                outlineColor = 16776960;
            }
            else {
                baseColor = 16711680;
                outlineColor = 65535;
            }
        }
        else if (this instanceof Person) {
            if (Game.player.findQuest(this.id) != null) {
                baseColor = 5948671;
                outlineColor = 2105344;
            }
            else if (Game.player.race != this.race) {
                baseColor = 16734296;
                outlineColor = 2105344;
            }
        }
        else if (this.hostile) {
            baseColor = 16724736;
            outlineColor = 2105344;
        }
        // Draws frame 26 to the right of the name and shifts the name start by iconWidth minus 6.
        if (Game.slotList != null && Game.slotList.current == this) {
            UiHelper.uiMainSprite.drawFrameAnchored(graphics, 26, nameX + this.nameWidth + this.iconWidth - 5,
                    labelY - (AppState.fontHeight >> 1) - 2, 0, 6);
            nameX += -6 + this.iconWidth;
        }
        // Danger tiers recolor the name fill for everyone except the focus target: 5 to 20, 21 to
        // 40, 41 to 80 and above 80 each have their own color, while 4 or below keeps baseColor.
        // For example, danger 30 falls into the second tier.
        int nameColor = baseColor;
        if (this != Game.player.focusTarget) {
            if (this.danger > 4 && this.danger <= 20) {
                nameColor = 16751001;
            }
            else if (this.danger > 20 && this.danger <= 40) {
                nameColor = 16724787;
            }
            else if (this.danger > 40 && this.danger <= 80) {
                nameColor = 15597568;
            }
            else if (this.danger > 80) {
                nameColor = 10027008;
            }
        }
        UiHelper.drawShadowString(graphics, sb.toString(), nameX, labelY - AppState.fontHeight, nameColor, outlineColor);
        // Frame 17 after the name marks flag 0x2; it is skipped only when a slot list exists,
        // another entry is current and this person is on layer 1.
        if ((Game.slotList == null || Game.slotList.current == this || this.layer != 1) && (this.flags & 0x2) != 0x0) {
            UiHelper.uiMainSprite.drawFrame(graphics, 17, nameX + this.nameWidth, labelY - AppState.fontHeight);
        }
        // value is drawn 12 pixels left of the name; race 0 or 1 adds camp logo frame 4 or 5
        // further left, and other races draw no logo.
        UiHelper.drawText(new Integer(this.value).toString(), graphics, nameX - 12, labelY, 20, -1);
        if (this.race == 0) {
            UiHelper.campLogoSprite.drawFrame(graphics, 4, nameX - 15, labelY - 16);
        }
        else if (this.race == 1) {
            UiHelper.campLogoSprite.drawFrame(graphics, 5, nameX - 15, labelY - 16);
        }
        // The badge frame sits 50 pixels left of the name, raised by its own height, with the
        // count drawn just to its right; this relies on tick having measured badgeOffsetX and
        // badgeOffsetY.
        if (this.badge > 0) {
            UiHelper.uiMainSprite.drawFrame(graphics, this.badgeIconId, nameX - 50, labelY - this.badgeOffsetY - 5);
            UiHelper.drawText(String.valueOf(this.badge), graphics, nameX - 50 + this.badgeOffsetX + 5, labelY - 5, 0x21, -1);
        }
        if (this instanceof Person && this.tier2 > 0) {
            int n9 = nameX + this.nameWidth + 5;
        }
        // The rotating text is wrapped as "< text >" and centered one line above the name. It uses
        // a fixed color pair when it equals caption, otherwise the name's colors, and gets frame
        // 14 on its left when it equals statusText.
        if (!"".equals(this.cycleText.toString())) {
            final int cycleX = this.getScreenX() + 8 - (AppState.font.stringWidth(new StringBuffer().append("< ").append(this.cycleText.toString()).append(" >").toString()) >> 1);
            final int cycleY = labelY - AppState.fontHeight;
            if (this.cycleText.toString().equals(this.caption)) {
                UiHelper.drawShadowString(graphics, new StringBuffer().append("< ").append(this.cycleText.toString()).append(" >").toString(), cycleX, cycleY - AppState.fontHeight, 65535, 767);
            }
            else {
                UiHelper.drawShadowString(graphics, new StringBuffer().append("< ").append(this.cycleText.toString()).append(" >").toString(), cycleX, cycleY - AppState.fontHeight, baseColor, outlineColor);
            }
            if (this.cycleText.toString().equals(this.statusText.toString())) {
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 14, cycleX - UiHelper.uiMainSprite.getFrameWidth(14), cycleY - AppState.fontHeight, 0, 20);
            }
            n -= AppState.fontHeight;
        }
        return n - AppState.fontHeight;
    }

    /**
     * Returns moveSpeed plus a bonus. If the slot list has a current entry and this person is on
     * layer 1, the bonus follows that entry: this person's own offset if it is the current one,
     * the player's moveSpeedBonus if the player is, and otherwise the current entry's offset,
     * which then has to be a Person. Outside that case the person's own offset is used, e.g.
     * moveSpeed 4 plus offset 2 gives 6. Game.slotList must be non-null here.
     */
    public int getMoveSpeed() {
        if (Game.slotList.hasCurrent() && this.layer == 1) {
            if (Game.slotList.current.id == this.id) {
                return this.moveSpeed + this.offset;
            }
            if (Game.slotList.current.id == Game.player.id) {
                return this.moveSpeed + ((GameRole)Game.slotList.current).moveSpeedBonus;
            }
            return this.moveSpeed + ((Person)Game.slotList.current).offset;
        }
        else {
            return this.moveSpeed + this.offset;
        }
    }

    /**
     * Decodes a full record in a fixed wire order; changing the order of any read shifts every
     * later field. dirty, pendingUpdate and phase are set before any read, so they stay set even
     * if decoding later fails.
     */
    public void readState(DataInputStream dataInputStream) {
        try {
            this.dirty = true;
            this.pendingUpdate = true;
            this.phase = 2;
            this.tier2 = dataInputStream.readByte();
            this.moveFlag = dataInputStream.readByte();
            final short newMapId = dataInputStream.readShort();
            final int newInstanceId = dataInputStream.readInt();
            final short newX = dataInputStream.readShort();
            final short newY = dataInputStream.readShort();
            // For the same map and instance, placeAt moves toward the new point; otherwise
            // clearState drops the path and the position is assigned directly, which is a jump.
            if (this.mapId == newMapId && this.instanceId == newInstanceId) {
                this.placeAt(newX, newY);
            }
            else {
                this.clearState();
                this.mapId = newMapId;
                this.posX = newX;
                this.posY = newY;
            }
            this.instanceId = newInstanceId;
            this.setSituation(dataInputStream.readByte());
            this.value = dataInputStream.readByte();
            this.race = dataInputStream.readByte();
            this.classType = dataInputStream.readByte();
            this.name = dataInputStream.readUTF();
            this.gender = dataInputStream.readByte();
            this.flag = dataInputStream.readByte();
            this.caption = dataInputStream.readUTF();
            this.faction = dataInputStream.readInt();
            // An int in the record is read and discarded so that the later fields stay aligned.
            dataInputStream.readInt();
            this.subtitle = dataInputStream.readUTF();
            this.valueA = dataInputStream.readShort();
            this.valueB = dataInputStream.readShort();
            this.maxA = dataInputStream.readShort();
            this.maxB = dataInputStream.readShort();
            // Pushes the decoded values into the attribute map through setAttribute, which also
            // rewrites the mirrored fields.
            this.setAttribute((byte)44, this.valueA);
            this.setAttribute((byte)42, this.maxA);
            this.setAttribute((byte)45, this.valueB);
            this.setAttribute((byte)43, this.maxB);
            this.setAttribute((byte)57, this.value);
            // These setters go through mapByClass, so gender and classType must already be read,
            // as they are above; the wire order is RawA, X, Slot, Y, T, Z, Scale, A2, Variant, B.
            this.setRawA(dataInputStream.readByte());
            this.setRawX(dataInputStream.readByte());
            this.setSlotValue(dataInputStream.readByte());
            this.setRawY(dataInputStream.readByte());
            this.setRawT(dataInputStream.readByte());
            this.setRawZ(dataInputStream.readByte());
            this.setScale(dataInputStream.readByte());
            this.setRawA2(dataInputStream.readByte());
            this.setVariant(dataInputStream.readByte());
            this.setRawB(dataInputStream.readByte());
            // Recomputes stateNo from the gender and classType just read, and the sprite table
            // below relies on the same three fields.
            this.updateStateIndex();
            Avatar act = null;
            if (this.gender == 0 && this.race == 0 && this.classType == 0) {
                act = UiHelper.teamAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 0) {
                act = UiHelper.bodyAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 0) {
                act = UiHelper.statAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 0) {
                act = UiHelper.classAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 3) {
                act = UiHelper.rankAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 3) {
                act = UiHelper.buffAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 3) {
               act = UiHelper.scrollAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 3) {
               act = UiHelper.keyAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 7) {
               act = UiHelper.weatherAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 7) {
               act = UiHelper.shopAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 7) {
               act = UiHelper.effectAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 7) {
               act = UiHelper.cursorAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 2) {
               act = UiHelper.titleAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 2) {
               act = UiHelper.skillAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 2) {
               act = UiHelper.bannerAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 2) {
               act = UiHelper.gemAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 1) {
               act = UiHelper.guildAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 1) {
               act = UiHelper.faceAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 1) {
               act = UiHelper.skillIconAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 1) {
               act = UiHelper.petFoodAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 4) {
               act = UiHelper.tipAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 4) {
               act = UiHelper.itemAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 4) {
               act = UiHelper.soundAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 4) {
               act = UiHelper.coinAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 5) {
               act = UiHelper.cardAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 5) {
               act = UiHelper.mapAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 5) {
               act = UiHelper.tooltipAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 5) {
               act = UiHelper.dialogAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 6) {
               act = UiHelper.trophyAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 6) {
               act = UiHelper.eventAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 6) {
               act = UiHelper.battleAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 6) {
               act = UiHelper.menuAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 8) {
               act = UiHelper.raceAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 8) {
               act = UiHelper.questAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 8) {
               act = UiHelper.portraitAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 8) {
               act = UiHelper.hudAct;
            }
            this.sprite = Sprite.create(act, this.getFacing(),
               posX, posY, true);
            this.offset = dataInputStream.readByte();
            // Body block: an id of -1 clears the body; otherwise a new MapLayer is filled from the
            // following fields, and the last byte serves as both range and race.
            final int bodyId = dataInputStream.readInt();
            final String utf = dataInputStream.readUTF();
            final byte byte5 = dataInputStream.readByte();
            final byte bodyPower = dataInputStream.readByte();
            final int bodyDefense = dataInputStream.readInt();
            final byte byte7 = dataInputStream.readByte();
            if (bodyId == -1) {
                this.setBody(null);
            }
            else {
                final MapLayer body = new MapLayer();
                body.setEntryId(bodyId);
                body.title = utf;
                body.flagB = byte5;
                body.power = bodyPower;
                body.setDefense(bodyDefense);
                body.setRange(byte7);
                body.race = byte7;
                this.setBody(body);
            }
            // statusText is emptied in place, refilled, and then given the suffix selected by
            // spouseType.
            this.statusText.delete(0, this.statusText.length());
            this.statusText.append(dataInputStream.readUTF());
            this.spouseType = dataInputStream.readByte();
            if (this.spouseType != -1) {
                if (this.spouseType == 0) {
                    this.statusText.append("的老婆");
                }
                else {
                    this.statusText.append("的老公");
                }
            }
            // Flag 0x4 forces situation 6, overriding the value read earlier and swapping the
            // bubble if that changes the situation.
            this.flags = dataInputStream.readInt();
            if ((this.flags & 0x4) != 0x0) {
                this.setSituation((byte)6);
            }
            this.badge = dataInputStream.readByte();
            this.nickname = dataInputStream.readUTF();
            // Closes the caller's stream, so the stream cannot be read again after this method
            // returns.
            dataInputStream.close();
            dataInputStream = null;
            // Name width is measured only after flags and nickname are known, so paintLabel can
            // center the label; in flag 0x4 mode the width comes from the nickname or from the
            // name plus a suffix.
            this.nameWidth = AppState.font.stringWidth(this.name);
            if ((this.flags & 0x4) != 0x0) {
                if ("".equals(this.nickname)) {
                    this.nameWidth = AppState.font.stringWidth(new StringBuffer().append(this.name).append("(摊位中)").toString());
                }
                else {
                    this.nameWidth = AppState.font.stringWidth(this.nickname);
                }
            }
            this.iconWidth = UiHelper.uiMainSprite.getFrameWidth(26);
            // Rebuilds the rotation so the new caption, subtitle and status text take effect.
            this.rebuildCycle();
            this.moveBy(0, 0);
        }
        catch (Throwable undeclared) {
            // Any failure, including the EOFException that DataInputStream throws on a short
            // record, escapes unchecked through rethrow.
            throw rethrow(undeclared);
        }
    }

    /**
     * Decodes a detail record with its own layout: no map or position, stat values as ints, extra
     * stats from attack through wealth, style bytes in a different order, and the body block as
     * ints. Unlike readState, it does not force a situation from the flags and does not close the
     * stream, and it calls updateFrame after rebuilding the sprite.
     */
    public void readBrief(final DataInputStream dataInputStream) {
        try {
            this.name = dataInputStream.readUTF();
            this.gender = dataInputStream.readByte();
            this.race = dataInputStream.readByte();
            this.classType = dataInputStream.readByte();
            this.value = dataInputStream.readByte();
            this.valueA = dataInputStream.readInt();
            this.maxA = dataInputStream.readInt();
            this.valueB = dataInputStream.readInt();
            this.maxB = dataInputStream.readInt();
            this.attack = dataInputStream.readInt();
            this.defense3 = dataInputStream.readInt();
            this.speed = dataInputStream.readInt();
            this.luck = dataInputStream.readInt();
            this.danger = dataInputStream.readInt();
            this.wealth = dataInputStream.readInt();
            this.caption = dataInputStream.readUTF();
            this.subtitle = dataInputStream.readUTF();
            // Pushes the decoded values into the attribute map and mirrored fields, the same as in
            // readState.
            this.setAttribute((byte)44, this.valueA);
            this.setAttribute((byte)42, this.maxA);
            this.setAttribute((byte)45, this.valueB);
            this.setAttribute((byte)43, this.maxB);
            this.setAttribute((byte)57, this.value);
            // The order here is RawA, Slot, T, Scale, Variant, X, Y, Z, A2, B, which differs from
            // readState and readUpdate.
            this.setRawA(dataInputStream.readByte());
            this.setSlotValue(dataInputStream.readByte());
            this.setRawT(dataInputStream.readByte());
            this.setScale(dataInputStream.readByte());
            this.setVariant(dataInputStream.readByte());
            this.setRawX(dataInputStream.readByte());
            this.setRawY(dataInputStream.readByte());
            this.setRawZ(dataInputStream.readByte());
            this.setRawA2(dataInputStream.readByte());
            this.setRawB(dataInputStream.readByte());
            this.updateStateIndex();
            final int int1 = dataInputStream.readInt();
            final String utf = dataInputStream.readUTF();
            final int int2 = dataInputStream.readInt();
            final int int3 = dataInputStream.readInt();
            final int int4 = dataInputStream.readInt();
            final int int5 = dataInputStream.readInt();
            // Body fields arrive as ints and are narrowed to byte for flagB and race; for example,
            // 300 narrows to 44.
            if (int1 == -1) {
                this.setBody(null);
            }
            else {
                final MapLayer body = new MapLayer();
                body.setEntryId(int1);
                body.title = utf;
                body.flagB = (byte)int2;
                body.power = int3;
                body.setDefense(int4);
                body.setRange(int5);
                body.race = (byte)int5;
                this.setBody(body);
            }
            this.statusText.delete(0, this.statusText.length());
            this.statusText.append(dataInputStream.readUTF());
            this.spouseType = dataInputStream.readByte();
            if (this.spouseType != -1) {
                if (this.spouseType == 0) {
                    this.statusText.append("的老婆");
                }
                else {
                    this.statusText.append("的老公");
                }
            }
            this.flags = dataInputStream.readInt();
            this.badge = dataInputStream.readByte();
            this.nickname = dataInputStream.readUTF();
            Avatar act = null;
            if (this.gender == 0 && this.race == 0 && this.classType == 0) {
                act = UiHelper.teamAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 0) {
                act = UiHelper.bodyAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 0) {
                act = UiHelper.statAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 0) {
                act = UiHelper.classAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 3) {
                act = UiHelper.rankAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 3) {
                act = UiHelper.buffAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 3) {
               act = UiHelper.scrollAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 3) {
               act = UiHelper.keyAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 7) {
               act = UiHelper.weatherAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 7) {
               act = UiHelper.shopAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 7) {
               act = UiHelper.effectAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 7) {
               act = UiHelper.cursorAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 2) {
               act = UiHelper.titleAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 2) {
               act = UiHelper.skillAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 2) {
               act = UiHelper.bannerAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 2) {
               act = UiHelper.gemAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 1) {
               act = UiHelper.guildAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 1) {
               act = UiHelper.faceAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 1) {
               act = UiHelper.skillIconAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 1) {
               act = UiHelper.petFoodAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 4) {
               act = UiHelper.tipAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 4) {
               act = UiHelper.itemAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 4) {
               act = UiHelper.soundAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 4) {
               act = UiHelper.coinAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 5) {
               act = UiHelper.cardAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 5) {
               act = UiHelper.mapAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 5) {
               act = UiHelper.tooltipAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 5) {
               act = UiHelper.dialogAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 6) {
               act = UiHelper.trophyAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 6) {
               act = UiHelper.eventAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 6) {
               act = UiHelper.battleAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 6) {
               act = UiHelper.menuAct;
            }
            else if (this.gender == 0 && this.race == 0 && this.classType == 8) {
               act = UiHelper.raceAct;
            }
            else if (this.gender == 1 && this.race == 0 && this.classType == 8) {
               act = UiHelper.questAct;
            }
            else if (this.gender == 0 && this.race == 1 && this.classType == 8) {
               act = UiHelper.portraitAct;
            }
            else if (this.gender == 1 && this.race == 1 && this.classType == 8) {
               act = UiHelper.hudAct;
            }
            // The old sprite reference is dropped before a new one is built from the freshly read
            // gender, race and classType.
            sprite = null;
            this.sprite = Sprite.create(act, this.getFacing(),
                    posX, posY, true);
            this.updateFrame();
            // Here the width is the plain name's width with no flag 0x4 handling, since this
            // reader applies no stall mode.
            this.nameWidth = AppState.font.stringWidth(this.name);
            this.iconWidth = UiHelper.uiMainSprite.getFrameWidth(26);
            this.rebuildCycle();
            this.moveBy(0, 0);
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the table entry for code n, or -1 when n is at or past the end; a negative n, or a
     * table that was never set, throws.
     */
    public static byte lookup(final int n) {
        if (n < Person.lookupTable.length) {
            return Person.lookupTable[n];
        }
        return -1;
    }

    /**
     * Copies the array, so later changes to the caller's array do not reach the table.
     */
    public static void setLookupTable(final byte[] array) {
        Person.lookupTable = new byte[array.length];
        System.arraycopy(array, 0, Person.lookupTable, 0, array.length);
    }

    /**
     * Stores every id in the inherited attribute map and mirrors ids 42 to 45, 49 to 51 and 57
     * into fields; all other ids are only stored. race, classType and gender are narrowed to byte.
     */
    public void setAttribute(byte b, int n) {
        this.attributes.put(new Byte(b), new Integer(n));
        switch (b) {
            case 42:{
                this.maxA = n;
                break;
            }
            case 43:{
                this.maxB = n;
                break;
            }
            case 44:{
                this.valueA = n;
                break;
            }
            case 45:{
                this.valueB = n;
                break;
            }
            case 49:{
                this.race = (byte) n;
                break;
            }
            case 50:{
                this.classType = (byte) n;
                break;
            }
            case 51:{
                this.gender = (byte) n;
                break;
            }
            case 57:{
                this.value = n;
                break;
            }
            default:
                break;
        }
    }

    /**
     * styleB uses category 3 of mapByClass, where -1 becomes 0 before the class offset is added.
     */
    public void setSlotValue(byte mapByClass) {
        this.styleB = this.mapByClass(mapByClass, (byte)3);
    }

    /**
     * Gender 1 maps classType 0 to 8 onto 0 to 8, and gender 0 maps it onto 9 to 17; for example,
     * gender 0 with classType 4 gives 13. This equals the mapByClass offset for a base of 0.
     * Unmatched pairs leave stateNo unchanged.
     */
    public void updateStateIndex() {
       if (this.gender == 1 && this.classType == 0) {
          this.stateNo = 0;
       }
       else if (this.gender == 1 && this.classType == 1) {
          this.stateNo = 1;
       }
       else if (this.gender == 1 && this.classType == 2) {
          this.stateNo = 2;
       }
       else if (this.gender == 1 && this.classType == 3) {
          this.stateNo = 3;
       }
       else if (this.gender == 1 && this.classType == 4) {
          this.stateNo = 4;
       }
       else if (this.gender == 1 && this.classType == 5) {
          this.stateNo = 5;
       }
       else if (this.gender == 1 && this.classType == 6) {
          this.stateNo = 6;
       }
       else if (this.gender == 1 && this.classType == 7) {
          this.stateNo = 7;
       }
       else if (this.gender == 1 && this.classType == 8) {
          this.stateNo = 8;
       }

       if (this.gender == 0 && this.classType == 0) {
          this.stateNo = 9;
       }
       else if (this.gender == 0 && this.classType == 1) {
          this.stateNo = 10;
       }
       else if (this.gender == 0 && this.classType == 2) {
          this.stateNo = 11;
       }
       else if (this.gender == 0 && this.classType == 3) {
          this.stateNo = 12;
       }
       else if (this.gender == 0 && this.classType == 4) {
          this.stateNo = 13;
       }
       else if (this.gender == 0 && this.classType == 5) {
          this.stateNo = 14;
       }
       else if (this.gender == 0 && this.classType == 6) {
          this.stateNo = 15;
       }
       else if (this.gender == 0 && this.classType == 7) {
          this.stateNo = 16;
       }
       else if (this.gender == 0 && this.classType == 8) {
          this.stateNo = 17;
       }
    }

    /**
     * styleA uses category 4, where -1 becomes 0 before the offset; setScale (category 1) and
     * setRawT (category 0) instead keep -1 as -1.
     */
    public void setRawA(byte b) {
        this.styleA = this.mapByClass(b, (byte)4);
    }

    public void setVariant(final byte b) {
        // Stored unchanged; setRawX, setRawY, setRawZ, setRawA2 and setRawB below likewise copy
        // their byte straight into a field without any class offset.
        this.mountLook = b;
    }

    public void setScale(byte mapByClass) {
        this.styleD = this.mapByClass(mapByClass, (byte)1);
    }

    public void setRawT(byte mapByClass) {
        this.styleC = this.mapByClass(mapByClass, (byte)0);
    }

    public void setRawX(byte slotX) {
        this.fxF = slotX;
    }

    public void setRawY(byte slotY) {
        this.fxG = slotY;
    }

    public void setRawZ(byte slotZ) {
        this.fxH = slotZ;
    }

    public void setRawA2(byte slotA2) {
        this.fxI = slotA2;
    }

    public void setRawB(byte slotB) {
        this.fxJ = slotB;
    }

    /**
     * Collects caption, subtitle and status text, in that order, skipping blank ones, then resets
     * the rotation. cycleText keeps its old content until the next advanceCycle, which runs at
     * tick 0 and replaces it.
     */
    public void rebuildCycle() {
        this.cycleTexts.removeAllElements();
        int n = 0;
        if (!Person.empty.equals(this.caption)) {
            this.cycleTexts.addElement(this.caption);
            ++n;
        }
        if (!Person.empty.equals(this.subtitle)) {
            this.cycleTexts.addElement(this.subtitle);
            ++n;
        }
        if (!Person.empty.equals(this.statusText.toString())) {
            this.cycleTexts.addElement(this.statusText.toString());
            ++n;
        }
        this.cycleTick = 0;
        this.cycleIndex = 0;
    }

    /**
     * At tick 0, advances the index before showing, so right after rebuildCycle the first text
     * displayed is entry 1. With three entries, the display shows entry 1 for cyclePeriod ticks,
     * then entry 2, then wraps to 0; with one entry, index 1 wraps straight back to 0.
     */
    public void advanceCycle() {
        if (this.cycleTick == 0) {
            this.cycleText.delete(0, this.cycleText.length());
            ++this.cycleIndex;
            if (this.cycleIndex >= this.cycleTexts.size()) {
                this.cycleIndex = 0;
            }
            if (this.cycleTexts.size() > 0) {
                this.cycleText.append(this.cycleTexts.elementAt(this.cycleIndex));
            }
        }
        ++this.cycleTick;
        if (this.cycleTick == Person.cyclePeriod) {
            this.cycleTick = 0;
        }
    }

    /**
     * Decodes a periodic update with the same position header as readState, but without name,
     * gender, caption or status text. Style bytes therefore go through mapByClass using the gender
     * and classType already held. It throws IOException directly rather than rethrowing.
     */
    public void readUpdate(final DataInputStream dataInputStream) throws IOException {
        this.tier2 = dataInputStream.readByte();
        this.moveFlag = dataInputStream.readByte();
        final short newMapId = dataInputStream.readShort();
        final int newInstanceId = dataInputStream.readInt();
        final short newX = dataInputStream.readShort();
        final short newY = dataInputStream.readShort();
        if (newMapId == this.mapId && newInstanceId == this.instanceId) {
            this.placeAt(newX, newY);
            // After placeAt, at most one oldest path point is dropped per update when the path
            // holds more than 5, so a backlog shrinks by one each update.
            if (this.path.size() > 5) {
                this.path.removeElementAt(0);
            }
        }
        else {
            // On a map or instance change, the path is cleared and the new position is assigned
            // directly, followed by clearState and a zero-length moveBy.
            this.mapId = newMapId;
            this.instanceId = newInstanceId;
            this.path = null;
            this.posX = newX;
            this.posY = newY;
            this.clearState();
            this.moveBy(0, 0);
        }
        this.setSituation(dataInputStream.readByte());
        this.value = dataInputStream.readByte();
        this.race = dataInputStream.readByte();
        this.classType = dataInputStream.readByte();
        this.valueA = dataInputStream.readShort();
        this.valueB = dataInputStream.readShort();
        this.maxA = dataInputStream.readShort();
        this.maxB = dataInputStream.readShort();
        this.setRawA(dataInputStream.readByte());
        this.setRawX(dataInputStream.readByte());
        this.setSlotValue(dataInputStream.readByte());
        this.setRawY(dataInputStream.readByte());
        this.setRawT(dataInputStream.readByte());
        this.setRawZ(dataInputStream.readByte());
        this.setScale(dataInputStream.readByte());
        this.setRawA2(dataInputStream.readByte());
        this.setVariant(dataInputStream.readByte());
        this.setRawB(dataInputStream.readByte());
        // Unlike readState, offset arrives right after the style bytes and before the body block.
        this.offset = dataInputStream.readByte();
        this.updateStateIndex();
        final int bodyId = dataInputStream.readInt();
        final String utf = dataInputStream.readUTF();
        final byte byte5 = dataInputStream.readByte();
        final byte bodyPower = dataInputStream.readByte();
        final int bodyDefense = dataInputStream.readInt();
        final byte byte7 = dataInputStream.readByte();
        if (bodyId != -1) {
            final MapLayer body = new MapLayer();
            body.setEntryId(bodyId);
            body.title = utf;
            body.flagB = byte5;
            body.power = bodyPower;
            body.setDefense(bodyDefense);
            body.setRange(byte7);
            body.race = byte7;
            this.setBody(body);
        }
        else {
            this.setBody(null);
        }
        this.flags = dataInputStream.readInt();
        // Flag 0x4 forces situation 6, as in readState.
        if ((this.flags & 0x4) != 0x0) {
            this.setSituation((byte)6);
        }
        this.badge = dataInputStream.readByte();
        this.nickname = dataInputStream.readUTF();
        // Closes the caller's stream; nothing further can be read from it.
        dataInputStream.close();
    }

    /**
     * Acts only when the code changes: it removes the bubble tagged "situation", and for a
     * non-zero code shows the bubble that lookup maps it to. A code whose table entry is -1 or out
     * of range shows nothing.
     */
    private void setSituation(final byte situation) {
        if (situation != this.situation) {
            this.situation = situation;
            this.removeBubble("situation");
            if (situation != 0) {
                final byte lookup = lookup(this.situation);
                if (lookup != -1) {
                    this.showBubble("situation", lookup, true);
                }
            }
        }
    }

    /**
     * An empty string hides the bubble. Otherwise the bubble lasts 150 ms per pixel of text width,
     * and its box width is capped at 90 pixels. For example, width 60 gives 9000 ms with a
     * 60-pixel box, while width 120 gives 18000 ms with a 90-pixel box.
     */
    public void showBubble(final String s) {
        if (s.equals("")) {
            this.bubble3 = null;
        }
        else {
            final int stringWidth = AppState.font.stringWidth(s);
            this.bubbleDuration = stringWidth * 150;
            this.bubbleStart = System.currentTimeMillis();
            if (stringWidth >= 90) {
                this.bubble3 = new TextBox(s, 90, 2);
            }
            else {
                this.bubble3 = new TextBox(s, stringWidth, 2);
            }
            this.bubble3.resetScrollOffset();
        }
    }

    /** Stops walking: drops the path and returns to idle, as when the person changes map. */
    public void clearState() {
        this.path = null;
        this.setState((byte) 0);
    }

    /**
     * Offsets base b by the same 0 to 17 index as updateStateIndex. A base of -1 stays -1 for
     * categories 0 and 1 and becomes 0 for the others, and unmatched gender and classType pairs
     * return -1. For example, b=2 with gender 0 and classType 3 gives 14. The sum is narrowed to
     * byte, so 120+17 wraps to -119.
     */
    public byte mapByClass(byte b, final byte b2) {
        if (b == -1) {
            if (b2 == 0 || b2 == 1) {
                return -1;
            }
            b = 0;
        }
        if (this.gender == 1 && this.classType == 0) {
            return b;
        }
        if (this.gender == 1 && this.classType == 1) {
            return (byte)(b + 1);
        }
        if (this.gender == 1 && this.classType == 2) {
            return (byte)(b + 2);
        }
        if (this.gender == 1 && this.classType == 3) {
            return (byte)(b + 3);
        }
        if (this.gender == 1 && this.classType == 4) {
            return (byte)(b + 4);
        }
        if (this.gender == 1 && this.classType == 5) {
            return (byte)(b + 5);
        }
        if (this.gender == 1 && this.classType == 6) {
            return (byte)(b + 6);
        }
        if (this.gender == 1 && this.classType == 7) {
            return (byte)(b + 7);
        }
        if (this.gender == 1 && this.classType == 8) {
            return (byte)(b + 8);
        }
        if (this.gender == 0 && this.classType == 0) {
            return (byte)(b + 9);
        }
        if (this.gender == 0 && this.classType == 1) {
            return (byte)(b + 10);
        }
        if (this.gender == 0 && this.classType == 2) {
            return (byte)(b + 11);
        }
        if (this.gender == 0 && this.classType == 3) {
            return (byte)(b + 12);
        }
        if (this.gender == 0 && this.classType == 4) {
            return (byte)(b + 13);
        }
        if (this.gender == 0 && this.classType == 5) {
            return (byte)(b + 14);
        }
        if (this.gender == 0 && this.classType == 6) {
            return (byte)(b + 15);
        }
        if (this.gender == 0 && this.classType == 7) {
            return (byte)(b + 16);
        }
        if (this.gender == 0 && this.classType == 8) {
            return (byte)(b + 17);
        }
        return -1;
    }

    // rethrows any exception unchecked, so callers need not declare it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The unchecked cast lets the original Throwable propagate unchanged, and the
        // RuntimeException return type lets callers write throw rethrow(x), so the compiler treats
        // that path as ending.
        throw (T) t;
    }
}
