/*
 * Static drawing helpers for the game UI. loadSprites loads the shared sprites and avatars, and
 * the number and text routines draw from them: glyph frames of numSmallSprite or
 * BattleManager.numGreen, and unit-mark frames of uiMainSprite. Those routines resolve HCENTER and
 * RIGHT anchors themselves, by shifting x from a measured width, before drawing left-anchored.
 * Money-style numbers are split into three base-100 groups. Other helpers draw outlined text
 * shifted by AppState.scrollOffset, translucent rectangles and a cached background strip, place
 * tooltips, map flag bits to colors and return random numbers. loadSprites has to run before any
 * routine that reads those sprites.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiHelper {

    public static int lastFrame = 0;
    /**
     * Graphics.TOP | Graphics.LEFT; drawShadowString anchors text with it.
     */
    public static int defaultAnchor = 16 | 4;

    public static Avatar bodyAct = null;
    public static Avatar faceAct = null;
    public static Avatar skillAct = null;
    public static Avatar buffAct = null;
    public static Avatar itemAct = null;
    public static Avatar mapAct = null;
    public static Avatar eventAct = null;
    public static Avatar shopAct = null;
    public static Avatar questAct = null;
    public static Avatar teamAct = null;
    public static Avatar guildAct = null;
    public static Avatar titleAct = null;
    public static Avatar rankAct = null;
    public static Avatar tipAct = null;
    public static Avatar cardAct = null;
    public static Avatar trophyAct = null;
    public static Avatar weatherAct = null;
    public static Avatar raceAct = null;
    public static Avatar classAct = null;
    public static Avatar petFoodAct = null;
    public static Avatar gemAct = null;
    public static Avatar keyAct = null;
    public static Avatar coinAct = null;
    public static Avatar dialogAct = null;
    public static Avatar menuAct = null;
    public static Avatar cursorAct = null;
    public static Avatar hudAct = null;
    public static Avatar statAct = null;
    public static Avatar skillIconAct = null;
    public static Avatar bannerAct = null;
    public static Avatar scrollAct = null;
    public static Avatar soundAct = null;
    public static Avatar tooltipAct = null;
    public static Avatar battleAct = null;
    public static Avatar effectAct = null;
    public static Avatar portraitAct = null;
    public static Avatar emoteFaceAct;
    /**
     * Seeded from the clock and shared by randomRange.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static Sprite2 equipShadowSprite;
    public static Avatar levelUpAct;
    public static Sprite2 npcTouchSprite;
    public static Sprite2 uiMainSprite;
    public static Sprite2 uiFrameSprite;
    public static Sprite2 pointerSprite;
    public static Sprite2 arrowSprite;
    public static Sprite2 campLogoSprite;
    public static Sprite2 doorSprite;
    public static Sprite2 doorInstanceSprite;
    public static Sprite2 defaultIconSprite;
    public static Sprite2 numSprite;
    public static Sprite2 numSmallSprite;
    public static Sprite2 dieSprite;
    public static Sprite2 petSprite;
    public static Avatar emoteAct;
    public static Avatar monsterAct;
    public static Avatar objectAct;
    public static Avatar npcAct;
    public static String[] soundFiles = new String[]{"main.mid", "fp.mid",
            "fight.mid", "win.mid", "lose.mid", "hit.wav", "skill.wav"
    };
    /**
     * A value of 0 means not yet measured; drawNumber fills each one once from a uiMainSprite
     * frame width.
     */
    public static int unitGap = 0;
    public static int tensGap = 0;
    public static int hundredsGap = 0;
    public static String[] tips = new String[]{
            "升级后分配潜能点使自己变强大",
            "高等级的魔法才能发挥最强能力",
            "宠物满腹度为零会拒绝参加战斗",
            "坐骑满腹度为零便没有功效",
            "商人处购买饲料回复宠物满腹度",
            "商人处购买饲料回复坐骑满腹度",
            "自己无法使用的装备摆摊卖给别人",
            "宝石商人处购买宝石增强装备属性",
            "有些装备可以在武器商人处打孔",
            "打孔的装备可以镶嵌额外的宝石",
            "加入骑士团可以找到更多的朋友",
            "相爱的人可以在教堂结婚",
            "伴侣一起组队可以获得额外的属性",
            "不要忘记修理装备",
            "烹饪的食物拥有强大的功效",
            "高等级玩家每天都可以参加抽奖"
    };
    /**
     * fillBackground's cached strip and the color it was built for.
     */
    private static Image rowImage = null;
    private static int rowColor;

    /**
     * Passed as the outline style by drawOutlinedStringDefault.
     */
    public static int defaultFontSize = 0;

    public static int drawNumber(Graphics g, int n, int x, int y,
                                 int colorIndex, int anchor, boolean isMoney) {
        // Splits n into base-100 groups. For 12345: r=45, m=23, zb=1, drawn as 1, 23, 45, each
        // followed by its unit mark.
        int r = n % 100;
        int m = n / 100 % 100;
        int zb = n / 10000;
        String left = r == 0 ? "" : String.valueOf(r);
        // The middle group is shown as "0" whenever a top group exists. 10005 therefore shows 1,
        // 0, 5 and keeps the unit marks in order.
        String mid = (m == 0 && zb == 0) ? "" : String.valueOf(m);

        String right = (zb == 0) ? "" : String.valueOf(zb);

        boolean showR = true, showM = true, showZ = true;

        Sprite2 sprite = uiMainSprite;

        int rG = 0, zG = 0, mG = 0;
        // Each gap equals the width of the uiMainSprite frame drawn after its group (7 after the
        // top group, 8 after the middle, 9 after the lowest), so uiMainSprite must already be
        // loaded.
        if (unitGap == 0) {
            unitGap = sprite.getFrameWidth(7);
        }
        if (tensGap == 0) {
            tensGap = sprite.getFrameWidth(8);
        }
        if (hundredsGap == 0) {
            hundredsGap = sprite.getFrameWidth(9);
        }
        //跟图片大小有关
        rG = hundredsGap;
        mG = tensGap;
        zG = unitGap;
        if (mid.equals("")) {
            mG = 0;
            showM = false;
        }
        if (right.equals("")) {
            zG = 0;
            showZ = false;
        }
        // An empty lowest group is hidden when a higher group shows, unless isMoney. Otherwise it
        // is forced to its digits: n=0 draws "0" with frame 9, and 20000 as money draws 2, 0, 0.
        if (left.equals("") && (showM || showZ) && !isMoney) {
            rG = 0;
            showR = false;
        } else {
            left = String.valueOf(r);
        }
        // A top group of four or more digits (n of 10,000,000 or more) drops both lower groups
        // unless isMoney.
        if (right.length() >= 4 && !isMoney) {
            left = "";
            rG = 0;
            mid = "";
            mG = 0;
            showR = false;
            showM = false;
        }

        int zW = stringWidth(right);
        int mW = stringWidth(mid);
        int rW = stringWidth(left);

        // Sum of each shown group's text width and its unit-mark width plus a fixed 5 pixel
        // margin. It is both returned and used for the anchor shift.
        int width = rG + mG + zG + zW + mW + rW + 5;

        // HCENTER and RIGHT are turned into a shift of x, then LEFT is set, so every piece below
        // is drawn left to right from the computed start.
        if ((anchor & 1) != 0) {
            //horizontal centered
            x -= (width) >> 1;
            anchor &= ~1;
        } else if ((anchor & 8) != 0) {
            //right
            anchor &= ~8;
            x -= width;
        }
        anchor |= 4; //we set text horizontal alignment to left

        g.setColor(colorIndex);

        // Top group first. Each group draws its digits, then its unit frame right after them, then
        // moves x past both.
        if (showZ) {
            drawText(right, g, x, y, anchor, -1);

            sprite.drawFrameAnchored(g, 7, x + zW, y, 0, anchor);

            x += zW + zG;
        }
        if (showM) {
            drawText(mid, g, x, y, anchor, -1);

            sprite.drawFrameAnchored(g, 8, x + mW, y, 0, anchor);

            x += mW + mG;
        }
        if (showR) {
            drawText(left, g, x, y, anchor, -1);
            sprite.drawFrameAnchored(g, 9, x + rW, y, 0, anchor);

            x += rW + rG;
        }
        return width;
    }

    public static int getPaletteColor(int index) {
        // Indexes at or past the table length fall back to entry 0.
        if (index < paletteColors.length) {
            return paletteColors[index];
        } else return paletteColors[0];
    }

    public static int drawNumberDefault(Graphics g, int n, int x, int y,
                                        int colorIndex, int anchor) {
        return drawNumber(g, n, x, y, colorIndex, anchor, false);
    }

    /**
     * Uses the same base-100 split as drawNumber but writes only nonzero groups, each with its
     * unit character. 12345 gives "1金23银45铜", 10005 gives "1金5铜" and 0 gives an empty string.
     */
    public static String formatMoney(int n) {
        int r = n % 100;
        int m = n / 100 % 100;
        int zb = n / 10000;
        StringBuffer sb = new StringBuffer();
        if (zb != 0) {
            sb.append(zb).append("金");
        }
        if (m != 0) {
            sb.append(m).append("银");
        }
        if (r != 0) {
            sb.append(r).append("铜");
        }
        return sb.toString();
    }

    /**
     * Fills a rectangle, using fillPolygon when the color is translucent.
     */
    public static void fillAlphaRect(Graphics g, int color, int x, int y, int width, int height, boolean allowAlpha) {
        // Keeps only the top byte. With allowAlpha false it becomes 0xff, so the color is treated
        // as opaque.
        int alpha = color & ~0x00ffffff; //we only want alpha
        if (!allowAlpha) {
            alpha |= 0xff000000;
        }
        // Alpha 0 is fully transparent, so nothing is drawn.
        if (alpha == 0) {
            return;
        }
        if (((alpha) & 0xff000000) == 0xff000000) {
            //alpha counted as opaque, use fillRect
            g.setColor(color & 0x00ffffff);
            g.fillRect(x, y, width, height);
        } else {
            // The rectangle as four corners. This path draws on AppState.graphics with the full
            // ARGB value, not on g. For example, 0x80ff0000 with allowAlpha true comes here, while
            // with allowAlpha false it is an opaque red fillRect.
            int[] xList = new int[]{x, x + width, x + width, x};
            int[] yList = new int[]{y, y, y + height, y + height};
            //alpha is being taken account, use fillPolygon
            AppState.graphics.fillPolygon(xList, 0, yList, 0, 4, color);
        }
    }

    /**
     * Fills the screen with a cached 16 pixel high row image of the given color.
     */
    public static void fillBackground(Graphics g, int color) {
        int alpha = color & 0xff000000;
        try {
            // The strip is rebuilt only when it is missing or the color has changed.
            // createRGBImage with processAlpha true keeps the color's alpha, so a translucent
            // color blends over what is already drawn.
            if (rowImage == null || rowColor != color) {
                int w = GameScreen.screenWidth, h = 16;
                int[] rowRGB = new int[w * h];
                for (int i = rowRGB.length; --i >= 0; ) {
                    rowRGB[i] = color;
                }
                rowImage = Image.createRGBImage(rowRGB, w, h, true);
                rowColor = color;
                rowRGB = null;
            }
            int yStep = 16;
            int y = 0;
            //we assume that screen height is divisible by 16
            for (int i = 0; i < (GameScreen.screenHeight / yStep); i++) {
                g.drawImage(rowImage, 0, y, Graphics.TOP | Graphics.LEFT);
                y += yStep;
            }
        } catch (Exception e) {
            // Any failure drops the cache so the next call builds the strip again.
            rowImage = null;
        }
    }

    public static int randomRange(int lower, int upper) {
        // The result lies in [lower, upper): randomRange(3, 7) gives 3 to 6. An empty or reversed
        // range returns lower.
        if (upper <= lower) {
            return lower;
        }
        return lower + Math.abs(random.nextInt()) % (upper - lower);
    }

    public static String[] splitString(String str, char dot) {
        // Turns the separator character into a one-character string for AppState.splitString.
        return AppState.splitString(str, String.valueOf(dot));
    }

    public static String[] splitLines(String str) {
        return splitString(str, '\n');
    }

    /**
     * Seven RGB values, read through getPaletteColor.
     */
    public static final int[] paletteColors = {0xc0c0c0, 0xffffff, 0x70e970, 0x6fbbf9,
            0xc73fff, 0xffa800, 0xeeb402};

    /**
     * Colors returned by colorForFlags; each is 0 until assigned.
     */
    public static int borderColorA;
    public static int borderColorB;
    public static int borderColorC;
    public static int borderColorD;
    public static int flagColorE;
    public static int flagColorF;
    public static int flagColorG;
    public static int flagColorH;
    public static int flagColorI;
    public static int flagColorJ;
    public static int flagColorK;
    public static int flagColorL;

    public static void drawOutlinedString(Graphics g, String str, int x, int y, int foreColor, int outlineColor, int anchor, int style) {
        // An outline color of exactly 1 means plain text. Any other value, including 0 (black),
        // draws an outline.
        if (outlineColor == 1) {
            //no outline
            g.setColor(foreColor);
            drawTextLine(g, str, x, y, anchor);
            return;
        }
        // Style 0 draws the outline at all eight one-pixel neighbours, style 1 at the four
        // orthogonal ones, and style 2 once at +1,+1 as a drop shadow. Other styles draw no
        // outline. The foreground pass comes last so it sits on top.
        switch (style) {
            case 0: {
                g.setColor(outlineColor);

                drawTextLine(g, str, x + 1, y - 1, anchor);
                drawTextLine(g, str, x - 1, y + 1, anchor);
                drawTextLine(g, str, x - 1, y - 1, anchor);
                drawTextLine(g, str, x + 1, y + 1, anchor);

                drawTextLine(g, str, x, y - 1, anchor);
                drawTextLine(g, str, x, y + 1, anchor);
                drawTextLine(g, str, x - 1, y, anchor);
                drawTextLine(g, str, x + 1, y, anchor);
                break;
            }
            case 1: {
                g.setColor(outlineColor);
                drawTextLine(g, str, x, y - 1, anchor);
                drawTextLine(g, str, x, y + 1, anchor);
                drawTextLine(g, str, x - 1, y, anchor);
                drawTextLine(g, str, x + 1, y, anchor);
                break;
            }
            case 2: {
                g.setColor(outlineColor);
                drawTextLine(g, str, x + 1, y + 1, anchor);
                break;
            }
        }
        g.setColor(foreColor);
        drawTextLine(g, str, x, y, anchor);
    }

    public static void drawOutlinedStringDefault(Graphics g, String str, int x,
                                                 int y, int foreColor, int outlineColor, int anchor) {
        // defaultFontSize is used as the outline style, so while it is 0 the eight-neighbour
        // outline is drawn.
        drawOutlinedString(g, str, x, y, foreColor, outlineColor, anchor,
                defaultFontSize);
    }

    public static void drawShadowString(Graphics g, String str, int x, int y,
                                        int foreColor, int outlineColor) {
        drawOutlinedStringDefault(g, str, x, y, foreColor, outlineColor,
                defaultAnchor);
    }

    public static void drawTextLine(Graphics g, String str, int x, int y, int anchor) {
        // Every text pass moves up by AppState.scrollOffset, so the same y follows that offset.
        g.drawString(str, x, y - AppState.scrollOffset, anchor);
    }


    public static void loadUiResources() {
        // The archive is replaced only when the "ui" record exists and parses. On a parse error
        // the previous GameScreen.resourceArchive stays.
        byte[] data = Callback.readRecord("ui");
        if (data != null)
            try {
                GameScreen.resourceArchive = new ArchiveReader(data);
            } catch (Exception e) {
            }
        data = null;
    }

    public static void loadSprites() {
        // Runs before any sprite is created. Every sprite below has its frame set's cache prepared
        // right away, and every avatar is given resetMirror after loading.
        loadUiResources();
        petSprite = new Sprite2("/pet.idg", false);
        petSprite.frameSet.prepareCache();
        equipShadowSprite = new Sprite2("/equipshodow.idg", false);
        equipShadowSprite.frameSet.prepareCache();
        arrowSprite = new Sprite2("/arrow.idg", false);
        arrowSprite.frameSet.prepareCache();
        numSmallSprite = new Sprite2("/numsmall.idg", false);
        numSmallSprite.frameSet.prepareCache();
        pointerSprite = new Sprite2("/pointer.idg", false);
        pointerSprite.frameSet.prepareCache();

        uiMainSprite = new Sprite2("/uimain.idg", false);
        uiMainSprite.frameSet.prepareCache();
        uiFrameSprite = new Sprite2("/uiframe.idg", false);
        uiFrameSprite.frameSet.prepareCache();
        campLogoSprite = new Sprite2("/camplogo.idg", false);
        campLogoSprite.frameSet.prepareCache();
        doorSprite = new Sprite2("/door.idg", false);
        doorSprite.frameSet.prepareCache();
        doorInstanceSprite = new Sprite2("/doorInstance.idg", false);
        doorInstanceSprite.frameSet.prepareCache();
        defaultIconSprite = new Sprite2("/defaultIcon.idg", false);
        defaultIconSprite.frameSet.prepareCache();
        dieSprite = new Sprite2("/die.idg", false);
        dieSprite.frameSet.prepareCache();
        numSprite = new Sprite2("/num.idg", false);
        numSprite.frameSet.prepareCache();

        npcTouchSprite = new Sprite2("/npctouch.idg", false);
        npcTouchSprite.frameSet.prepareCache();

        emoteAct = new Avatar(GameScreen.loadResource("/emote.act", false,
                false), false);
        emoteAct.resetMirror();

        monsterAct = new Avatar(GameScreen.loadResource("/defmonster.act",
                false, false), false);
        objectAct = new Avatar(GameScreen.loadResource("/defobject.act",
                false, false), false);
        npcAct = new Avatar(GameScreen.loadResource("/npc.act", false,
                false), false);
        monsterAct.resetMirror();
        objectAct.resetMirror();
        npcAct.resetMirror();

        levelUpAct = new Avatar(GameScreen.loadResource("/levelup.act", false,
                false), false);
        levelUpAct.resetMirror();
        emoteFaceAct = new Avatar(GameScreen.loadResource("/emoteface.act",
                false, false), false);
        emoteFaceAct.resetMirror();
    }

    public static void drawPanelTitle(Graphics g, String title, int y, int type) {
        int width = 75;
        // Type 4 draws a band at the bottom of the screen, one font height plus 2 pixels tall,
        // with its border 1 pixel past each side edge, and places the title bottom-left at x 7.
        // Every other type right-aligns the title 10 pixels from the right edge. Both put the
        // text's bottom at y + 15.
        if (type == 4) {
            int x = -8;
            g.setColor(0x5A3627);
            g.fillRect(0, GameScreen.screenHeight - AppState.lineSpacing, GameScreen.screenWidth, AppState.fontHeight + 2);
            g.setColor(0xFCAE6F);
            g.drawRect(-1, GameScreen.screenHeight - AppState.lineSpacing, GameScreen.screenWidth + 2, AppState.fontHeight + 2);

            drawOutlinedStringDefault(g, title, x + 15, y + 15,
                    0xA9E4F6, 0x2C2222,
                    Graphics.LEFT | Graphics.BOTTOM);
        } else {
            int x1 = GameScreen.screenWidth - width + 8;
            drawOutlinedStringDefault(g, title, GameScreen.screenWidth - 10, y + 15,
                    0xA9E4F6, 0x2C2222,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }

    }


    public static int colorForFlags(int acited) {
        // The first set bit in the order checked wins, so 0x300000 gives borderColorA. 0x2000000
        // maps to -1, 0x80000000 (the sign bit) is checked before 0x40000000, and no match gives
        // 0.
        int index = 0;
        if ((acited & 0x100000) != 0) {
            index = borderColorA;
        } else if ((acited & 0x200000) != 0) {
            index = borderColorB;
        } else if ((acited & 0x400000) != 0) {
            index = borderColorC;
        } else if ((acited & 0x1000000) != 0) {
            index = borderColorD;
        } else if ((acited & 0x2000000) != 0) {
            index = -1;
        } else if ((acited & 0x4000000) != 0) {
            index = flagColorF;
        } else if ((acited & 0x8000000) != 0) {
            index = flagColorE;
        } else if ((acited & 0x10000000) != 0) {
            index = flagColorG;
        } else if ((acited & 0x20000000) != 0) {
            index = flagColorH;
        } else if ((acited & 0x80000000) != 0) {
            index = flagColorI;
        } else if ((acited & 0x40000000) != 0) {
            index = flagColorJ;
        } else if ((acited & 0x80000) != 0) {
            index = flagColorK;
        } else if ((acited & 0x40000) != 0) {
            index = flagColorL;
        } else {
            index = 0;
        }
        return index;
    }

    public static final void drawIcon(Graphics g, int x, int y, int index) {
        int i = 0;
        int j = 0;
        int k = 0;
        boolean flag = (index & 0xf0) == 16 || (index & 0xf0) == 0;
        // The low nibble picks the anchor i. Only index 0 (frame 10, anchor 10) and index 2 (frame
        // 12, anchor 2) draw anything.
        int l = index & 0xf;
        if (l == 0) {
            i = 10;
            j = 5;
        } else if (l == 1) {
            i = 33;
            j = 1;
        } else if (l == 2) {
            i = 2;
            j = 6;
        } else if (l == 3) {
            i = 1;
            j = 0;
        }
        if (index == 0) {
            uiMainSprite.drawFrameAnchored(g, 10, x, y, 0, i);
        } else if (index == 2) {
            uiMainSprite.drawFrameAnchored(g, 12, x, y, 0, i);
        }
    }

    public static final GameActor getObject(int unitn, int flag) {
        GameActor avatar = null;
        // flag picks the lookup: 0 a battle unit, 4 an NPC found through the player, 8 the player
        // itself whatever unitn is, 10 and 11 the two battle sides. Any other flag returns null.
        switch (flag) {
            case 0:
                avatar = BattleUi.getUnit(unitn);
                break;
            case 4:
                avatar = Game.player.findNpc(unitn);
                break;
            case 8:
                avatar = Game.player;
                break;
            case 10:
                avatar = BattleManager.findOnSideA(unitn);
                break;
            case 11:
                avatar = BattleManager.findOnSideB(unitn);

                break;
        }
        return avatar;
    }


    public static int stringWidth(String str) {
        Sprite2 numSprite = numSmallSprite;

        int idx = 0, w = 0;
        int len = str.length();
        char c;
        // Digits map to frames 0-9 and + - ~ % / : = to frames 10-16, as in drawText. A space adds
        // a fixed 8 pixels, and any other character is measured as frame 0. For example, "12:5"
        // measures frames 1, 2, 15 and 5.
        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            if (c <= '9' && c >= '0') idx = c - '0';
            else switch (c) {

                case '+':
                    idx = 10;
                    break;
                case '-':
                    idx = 11;
                    break;
                case '~':
                    idx = 12;
                    break;
                case '%':
                    idx = 13;
                    break;
                case '/':
                    idx = 14;
                    break;
                case ':':
                    idx = 15;
                    break;
                case '=':
                    idx = 16;
                    break;
                case ' ':
                    w += 8;
                    continue;
                default:
                    idx = 0;
            }
            w += numSprite.getFrameWidth(idx);
        }
        numSprite = null;
        return w;
    }

    public static void drawText(String str, Graphics g, int x, int y, int anchor, int outline) {
        Sprite2 numSprite = numSmallSprite;
        int idx = 0, lastW = 0, w = 0;
        char c;
        // The total width is used only to turn HCENTER or RIGHT into a left-anchored start x.
        int totalW = stringWidth(str);

        if ((anchor & 1) != 0) {
            anchor &= ~1;
            x -= totalW >> 1;
            anchor |= 4;
        } else if ((anchor & 8) != 0) {
            anchor &= ~8;
            x -= totalW;
            anchor |= 4;
        }

        int len = str.length();
        // w is the running width including the current glyph and lastW the width before it, so
        // each glyph is drawn at x + lastW. A space advances by frame 0's width without drawing.
        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            if (c <= '9' && c >= '0') {
                idx = c - '0';
                w += numSprite.getFrameWidth(idx);
            } else switch (c) {

                case '+':
                    idx = 10;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case '-':
                    idx = 11;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case '~':
                    idx = 12;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case '%':
                    idx = 13;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case '/':
                    idx = 14;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case ':':
                    idx = 15;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case '=':
                    idx = 16;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case ' ':
                    w += numSprite.getFrameWidth(0);
                    lastW = w;
                    continue;
                default:
                    idx = 0;
                    w += numSprite.getFrameWidth(idx);
            }

            // When outline is not -1 it is passed to the frame set's replace mode before each
            // glyph.
            if (outline != -1) numSprite.frameSet.setReplaceMode(-1, outline);

            numSprite.drawFrameAnchored(g, idx, x + lastW, y, 0, anchor);
            lastW = w;
        }
        numSprite = null;
    }

    public static void drawAltText(String str, Graphics g, int x, int y, int anchor, int outline) {
        // Green digit sprite taken from BattleManager; nothing is drawn while it is not loaded.
        Sprite2 numSprite = BattleManager.numGreen;
        if (numSprite == null) return;
        int idx = 0, lastW = 0, w = 0;
        char c;
        int totalW = altStringWidth(numSprite, str);

        if ((anchor & 1) != 0) {
            anchor &= ~1;
            x -= totalW >> 1;
            anchor |= 4;
        } else if ((anchor & 8) != 0) {
            anchor &= ~8;
            x -= totalW;
            anchor |= 4;
        }

        int len = str.length();
        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            // This sprite's digits start at 1: '1' to '9' use frames 0-8 and '0' uses frame 9, so
            // "10" draws frames 0 and 9. Only + and - have symbol frames (10 and 11); any other
            // character draws frame 0.
            if (c <= '9' && c >= '0') {
                idx = c - '0' - 1;
                if (idx < 0) idx = 9;
                w += numSprite.getFrameWidth(idx);
            } else switch (c) {
                case '+':
                    idx = 10;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case '-':
                    idx = 11;
                    w += numSprite.getFrameWidth(idx);
                    break;
                case ' ':
                    w += numSprite.getFrameWidth(0);
                    lastW = w;
                    continue;
                default:
                    idx = 0;
                    w += numSprite.getFrameWidth(idx);
                    break;
            }

            if (outline != -1) numSprite.frameSet.setReplaceMode(-1, outline);

            numSprite.drawFrameAnchored(g, idx, x + lastW, y, 0, anchor);
            lastW = w;
        }
        numSprite = null;
    }

    /**
     * Width for drawAltText with the same shifted digit mapping. Spaces and other characters count
     * as frame 0, which matches how drawAltText advances.
     */
    private static int altStringWidth(Sprite2 numSprite, String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int idx = 0;
            if (c <= '9' && c >= '0') {
                idx = c - '0' - 1;
                if (idx < 0) idx = 9;
            } else if (c == '+') idx = 10;
            else if (c == '-') idx = 11;
            w += numSprite.getFrameWidth(idx);
        }
        return w;
    }

    public static void drawStars(Graphics g, int x, int y) {
        // Frame 11 four times 8 pixels apart, frame 14 raised 2 pixels with a 6 pixel step, then
        // frame 11 four more times: 70 pixels of advance in all. These are the frames stringWidth
        // uses for '-' and '/'.
        for (int i = 0; i < 4; i++) {
            numSmallSprite.drawFrame(g, 11, x, y);
            x += 8;
        }
        numSmallSprite.drawFrame(g, 14, x, y - 2);
        x += 6;
        for (int i = 0; i < 4; i++) {
            numSmallSprite.drawFrame(g, 11, x, y);
            x += 8;
        }
    }

    public static boolean sameSection(String s1, String s2) {
        // Compares the text from the first ':' up to the last one, first colon included. "a:b:c"
        // and "x:b:y" both give ":b" and match, and any two strings with a single colon each give
        // "" and match. Each string must contain a ':'.
        int lastIdx = s1.lastIndexOf(':');
        String t = s1.substring(s1.indexOf(':'), lastIdx);
        lastIdx = s2.lastIndexOf(':');
        int idx = s2.indexOf(':');
        if (t.equals(s2.substring(idx, lastIdx))) {
            return true;
        }
        return false;
    }

    public static void drawTooltip(Graphics g, PagedText text, int top, int buttom, int gap,
                                   int bmpHeight, int x, int y, int screenWidth, int screenHeight) {

        if (text == null) {
            return;
        }
        int BGWidth, BGHeight;
        // The box is line count times AppState.lineSpacing plus 6 high and the text width wide;
        // for example, 3 lines at spacing 16 give a height of 54.
        BGHeight = text.getLineCount() * AppState.lineSpacing + 6;
        BGWidth = text.getWidth();
        int flag = 16 | 4;
        int LBO = 5;

        int tY = bmpHeight;

        // The box starts at x = top, just below the anchor image (buttom + bmpHeight), so top and
        // buttom serve as x and y.
        int drawX = top, drawY = buttom + tY;
        // If the box would reach the bottom of the area it moves above the image: with BGHeight 54
        // and bmpHeight 20, drawY drops by 80.
        if (drawY + BGHeight >= y + screenHeight) {
            drawY -= tY + BGHeight + 6;
            //上侧绘制
        }
        if (drawX + BGWidth >= x + screenWidth) {
            // Past the right edge, the box moves left by BGWidth + 6 minus gap.
            drawX = drawX + gap - (BGWidth + 6);

        }
        // Negative positions are clamped to 10 pixels, not to 0.
        if (drawY < 0) {
            drawY = 10;
        }
        if (drawX < 0) {
            drawX = 10;
        }
        // The frame is 12 pixels larger than the content, and the text is inset 6 pixels from its
        // top-left corner.
        BaseWidget.drawAlignedFrame(g, drawX, drawY, BGWidth + 12,
                BGHeight + 12, 0x0f203b, 0xf3e5bf, 0xcca36f,
                flag);
        text.drawWithShadow(g, drawX + 6, drawY + 6,
                0x3e1403, 0xc2bea3, true);
    }

}
