package unnamed;

import com.melmelix.crown.CrownMIDlet;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas and game loop.
 *
 * <p>This class owns the {@link GameCanvas} surface, draws the HUD, runs the
 * game loop thread, dispatches received packets and shows the scrolling label
 * banner.</p>
 */
public class GameScreen extends GameCanvas implements Runnable {
    public static int frameLimit = 400;
    public static int selectedIndex = -1;
    public static int selectedGroup = -1;
    /** Frame counter for the wait indicator; reset while no attack is pending. */
    public static long elapsedFrames = 0L;
    /** Game tick counter, incremented once per loop iteration. */
    public static long tickCount = 0L;
    public static boolean dirty = false;
    public static boolean paused = false;
    /** Anchor of the framed HUD box, set up during layout. */
    public static int panelX;
    /** Anchor of the framed HUD box, set up during layout. */
    public static int panelY;
    /** Canvas width rounded up to a multiple of 16. */
    public static int screenWidth;
    /** Canvas height rounded to a multiple of 16. */
    public static int screenHeight;
    /** Optional archive searched first by {@link #loadResource}. */
    public static ArchiveReader resourceArchive = null;
    /** In-memory resource cache checked by {@link #loadResource}. */
    public static Hashtable resourceCache = new Hashtable();
    /** Enables the scrolling label banner and the HUD. */
    public static boolean showLabel = false;
    public static boolean debugMode = false;
    /** Whether the shortcut key bar is shown instead of the key hint. */
    public static boolean showHints = true;
    public static String lastMessage = "";
    /** Duration in milliseconds of the most recent loop iteration. */
    public static long frameDurationMs = 0L;
    /** The live {@code GameScreen} instance. */
    public static GameScreen instance;
    /** Cached {@code javax.microedition.lcdui.Display} reference. */
    public static Display display;
    public static boolean needsRelayout;
    /** Scene updated while {@code AppState.lastId} is 0. */
    public static GlobalState scene = new GlobalState();
    /** Whether the first-paint layout has been performed. */
    private static boolean layoutReady;
    /** Set each loop iteration before the repaint check. */
    private static boolean updateDone;
    /** Milliseconds since the last position update was sent. */
    private static short sessionTimer;
    /** Banner text currently scrolling across the screen. */
    private static PagedText labelOverlay;
    /** Colour parsed from the queued label entry. */
    private static int labelColor;
    /** Current horizontal scroll position of the label banner. */
    private static int labelX;
    /** Vertical location in screen pixels of the label banner. */
    private static int labelY;
    /** Width in pixels of the label banner text. */
    private static int labelWidth;
    /** Queued label entries, each stored as {@code text.colour}. */
    private static Vector labelQueue = new Vector();
    /** Time in millis of the most recent keep-alive packet. */
    public long lastKeepAlive;
    /** Packet currently being dispatched. */
    public Packet currentMessage;
    /** Whether the list of timed effects is shown. */
    public boolean showStats;
    /** Updated once per tick. */
    public ParticleSystem particles = new ParticleSystem();
    public static int selectedSlot = -1;
    public static int hudSize;
    /** Remaining lifetime of the hint banner, decremented every 15 ticks. */
    public static int countdown = -1;
    public static SpriteEffect hintBanner;
    public static TipWindow overlay = new TipWindow();
    public static int maxSessionTime = 10000;
    /** While set, the wave number blinks until the counter is due. */
    public static TickCounter waveBanner;
    /** Frame counter used by the wave number blink. */
    public static int frameIndex;
    public static int lastAction = -1;
    /** Sleep duration (millis) applied with each pending GC cycle. */
    public static long gcSleepMs = 0L;
    /** Pending GC cycle count still to be executed by the loop thread. */
    public static long gcCount = 0L;
    /** Reentrancy guard for {@link #paint(Graphics)}. */
    private boolean painting = false;
    /** Start time of the current tick, then the time spent until messages were processed. */
    private long updateStartMs;

    /**
     * Handles a dialog result.
     *
     * <p>Type 1 opens the "addvalue" screen; types 2 and 3 move the player to a
     * stored task location when the result is 0 and then clear the stored
     * locations.</p>
     */
    public static void handleAction(int menuType, int slotId) {
        if (menuType == 1) {
            if (slotId == 0) {
                UiManager.setLoadingVisible(false);
                UiManager.loadScript("addvalue");
            }
        } else if (menuType == 2) {
            if (slotId == 0) {
                if (QuestData.activeTaskInfo != null) {
                    Game.player.moveTo(true, QuestData.activeTaskInfo[0],
                        QuestData.activeTaskInfo[1], QuestData.activeTaskInfo[2]);
                }
                QuestData.activeTaskInfo = null;
                QuestData.lastTaskInfo = null;
            }
        } else if (menuType == 3) {
            if (slotId == 0 && QuestData.lastTaskInfo != null) {
                Game.player.moveTo(true, QuestData.lastTaskInfo[0],
                    QuestData.lastTaskInfo[1], QuestData.lastTaskInfo[2]);
            }
            QuestData.activeTaskInfo = null;
            QuestData.lastTaskInfo = null;
        }
    }

    /**
     * Creates a full-screen game canvas.
     *
     * @param display the LCDUI {@code Display} instance
     */
    public GameScreen(Display display) {
        super(false);
        this.setFullScreenMode(true);
        GameScreen.display = display;
        GameScreen.instance = this;
        byte[] quality = Callback.readRecord("CROWN_DISPLAY_QUANLIT");
        if (quality != null) {
            BattleUi.displayQuality = quality[0];
            if (quality.length > 1) {
                BattleUi.displayQualityExtra = quality[1];
            }
        }
        AppState.loadRecords();
    }

    /** Snaps the screen dimensions to multiples of 16 and runs the first-paint setup. */
    private void initLayout() {
        if (this.getWidth() % 16 != 0)
            screenWidth = (this.getWidth() / 16 + 1) * 16;
        else
            screenWidth = this.getWidth();
        int remainder = this.getHeight() % 16;
        if (remainder != 0)
            screenHeight = remainder < 8 ?
                (this.getHeight() / 16 + 1) * 16 : this.getHeight() / 16 * 16;
        else
            screenHeight = this.getHeight();
        setupGridMetrics();
        setupPanels();
        Game.initGame();
        UiHelper.loadSprites();
        try {
            Avatar.initCaches();
            MessageToaster.handler =
                Sprite.create(UiHelper.emoteFaceAct, 0, 0, 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UiManager.loadScript("logo");
        BattleUi.init();
        if (AppState.lastId == 0)
            scene.onInit();
    }

    /** Computes the notify panel position and clip region. */
    private void setupPanels() {
        MessageToaster.clipEnabled = true;
        MessageToaster.clipY = screenHeight - AppState.lineSpacing * (int)3;
        MessageToaster.scrollOffset = (screenHeight - AppState.lineSpacing) - AppState.lineSpacing;
        MessageToaster.baseY = screenHeight - 240;
        MessageToaster.startX = screenWidth - 10;
    }

    /** Computes the HUD box anchor and grid metrics. */
    private void setupGridMetrics() {
        panelX = (screenWidth - (AppState.margin << 1)) + 15;
        panelY = AppState.margin + 2;
        AppState.maxLength = (screenWidth >> 2) + 20;
        AppState.gridStep = 24;
        AppState.widthLimit = screenWidth - AppState.maxLength;
    }

    /**
     * Stores the pending GC sleep / cycle budget for the loop thread to process.
     *
     * @param sleepMs   milliseconds to sleep after each GC call
     * @param gcCycles  number of GC cycles to run; ignored unless positive
     */
    public static void setFrameBudget(int sleepMs, int gcCycles) {
        if (gcCycles > 0) {
            gcSleepMs = (long)sleepMs;
            gcCount = (long)gcCycles;
        }
    }

    /**
     * Repaints the game view, guarding against reentrancy.
     *
     * <p>The first call performs the layout initialisation with the supplied
     * {@code graphics} object.</p>
     */
    public void paint(Graphics graphics) {
        if (AppState.lastId == 0 && AppState.muted) return;
        if (this.painting) return;
        this.painting = true;
        if (!layoutReady) {
            AppState.screenGraphics = graphics;
            AppState.graphics = DirectUtils.getDirectGraphics(graphics);
            layoutReady = true;
            initLayout();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(AppState.font);
        try {
            if (UiManager.isIdle() && BattleUi.battleActive) {
                BattleUi.drawPanels(graphics);
                BattleUi.drawMenus(graphics);
                if (Game.player.usesCamera && !Game.player.inWorldSpace
                        && Game.player.visible) {
                    GameRole player = Game.player;
                    int lift = AppState.lineSpacing - 3;
                    if (!"".equals(player.chatBubble.toString()))
                        lift += AppState.lineSpacing;
                    int bounce = (int)(tickCount % 10L);
                    if (bounce > 5) bounce = 9 - bounce;
                    UiHelper.uiMainSprite.drawFrameAnchored(graphics, 27,
                        player.getScreenX() + 8 - 3,
                        player.getScreenY() - player.getHeight() - bounce - lift - 15,
                        0, 33);
                }
                graphics.setFont(AppState.font);
                if (BattleUi.showHud) {
                    if (countdown > 0 && hudSize > 0 && hintBanner != null) {
                        hintBanner.paint(graphics);
                        if (tickCount % 15L == 0L)
                            countdown--;
                    }
                    if (BattleManager.battleId == -1)
                        drawHud(graphics);
                }
            }
            if (!showHints && BattleManager.battleId == -1)
                UiHelper.drawOutlinedStringDefault(graphics, "9键开启",
                    screenWidth, screenHeight - AppState.fontHeight,
                    -1, 0, 24);
            if (showLabel && labelOverlay != null) {
                graphics.setClip(0, labelY, screenWidth, AppState.lineSpacing);
                BaseWidget.drawBox(graphics, -3, labelY - 2,
                    screenWidth + 6, AppState.lineSpacing + 4);
                labelOverlay.draw(graphics, labelX, labelY + 1,
                    labelColor, 991291);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (Game.player.inWorldSpace) {
                int centerX = (screenWidth >> 1) + 15;
                int baseY = screenHeight - 15;
                String firstText = String.valueOf(Game.player.hp) + "/" + String.valueOf(Game.player.maxHp);
                String secondText = String.valueOf(Game.player.mp) + "/" + String.valueOf(Game.player.maxMp);
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 20, centerX, baseY, 0, 36);
                UiHelper.drawText(firstText, graphics, centerX + 25, screenHeight - 15,
                    36, -1);
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 21, centerX, baseY + 10,
                    0, 36);
                UiHelper.drawText(secondText, graphics, centerX + 25, screenHeight - 5,
                    36, -1);
                if (BattleManager.activeUnit != null && BattleManager.sceneType <= 0) {
                    String unitText = String.valueOf(BattleManager.activeUnit.getCurrentHp())
                        + "/" + String.valueOf(BattleManager.activeUnit.getMaxHp());
                    int unitX = 15;
                    UiHelper.uiMainSprite.drawFrameAnchored(graphics, 20, unitX, baseY,
                        0, 36);
                    UiHelper.drawText(unitText, graphics, unitX + 25,
                        screenHeight - 15, 36, -1);
                }
                BattleManager.paint(graphics);
            }
            graphics.setFont(AppState.font);
            UiManager.paint(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (overlay != null)
                overlay.paint(graphics);
        } catch (Throwable e) {
            // errors abort only this frame's drawing
        } finally {
            this.painting = false;
        }
    }

    /**
     * Draws a compact card for a party member: frame, sprite, leader marker,
     * two value bars and a number.
     */
    private void drawEntityCard(Graphics graphics, GameActor actor, int x, int y) {
        int offset = 15;
        y += 15;
        int left = x - offset;
        y -= 10;
        int cardX = left + offset;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        UiHelper.uiMainSprite.drawFrame(graphics, 28, cardX - 2, y);
        actor.sprite.avatar.color0 = actor.styleA;
        actor.sprite.avatar.color1 = actor.styleB;
        actor.sprite.avatar.color2 = actor.styleC;
        actor.sprite.avatar.color3 = actor.styleD;
        actor.sprite.avatar.color5 = actor.mountLook;
        actor.sprite.avatar.defaultColor0 = actor.fxF;
        actor.sprite.avatar.defaultColor1 = actor.fxG;
        actor.sprite.avatar.defaultColor2 = actor.fxH;
        actor.sprite.avatar.defaultColor3 = actor.fxI;
        actor.sprite.avatar.defaultColor5 = actor.fxJ;
        actor.drawSprite(graphics, cardX + 1, y);
        if (Game.slotList.current == actor)
            UiHelper.uiMainSprite.drawFrameAnchored(graphics, 26, cardX + 50,
                y + 20, 0, 36);
        y += 16;
        cardX += 25;
        Person person = (Person)actor;
        if (person != null && (person.maxA > 0 || person.maxB > 0)) {
            int barWidth = 22;
            int fillA = person.maxA > 0 ? person.valueA * (barWidth - 1) / person.maxA : 0;
            int fillB = person.maxB > 0 ? person.valueB * (barWidth - 1) / person.maxB : 0;
            graphics.setColor(4068355);
            graphics.drawRect(cardX, y, barWidth, 4);
            graphics.setColor(13764878);
            graphics.fillRect(cardX + 1, y + 1, fillA, 3);
            y += 6;
            graphics.setColor(4068355);
            graphics.drawRect(cardX, y, barWidth, 4);
            graphics.setColor(617396);
            graphics.fillRect(cardX + 1, y + 1, fillB, 3);
            y -= 10;
            UiHelper.uiMainSprite.drawFrameAnchored(graphics, 23, cardX, y, 0, 36);
            UiHelper.drawText(String.valueOf(person.value), graphics, cardX + 16, y, 36, -1);
        }
    }

    /**
     * Draws the wave number, blinking while {@link #waveBanner} is not yet due.
     */
    private void drawWaveCount(Graphics graphics) {
        int x = 78;
        int y = 48;
        if (BattleUi.waveNumber > 0) {
            if (waveBanner != null) {
                if (frameIndex % 10 != 0) {
                    UiHelper.uiMainSprite.drawFrameAnchored(graphics, 2, x, y,
                        0, 36);
                    UiHelper.drawText(" " + String.valueOf(BattleUi.waveNumber),
                        graphics, x + 12, y, 36, -1);
                }
                if (waveBanner.isDue())
                    waveBanner = null;
            } else {
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 2, x, y,
                    0, 36);
                UiHelper.drawText(" " + String.valueOf(BattleUi.waveNumber),
                    graphics, x + 12, y, 36, -1);
            }
        }
    }

    /** Sends a keep-alive packet (80, 4) when a connection task is active. */
    private void sendKeepAlive() {
        try {
            if (AppState.activeTask != null) {
                Packet packet = new Packet((byte)80, (byte)4);
                packet.writeInt(0);
                AppState.sendPacket(packet);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the HUD: player portrait and bars, shortcut bar, party cards, task
     * panel, wave number, timed effects list, path-finding notice and the wait
     * indicator.
     */
    private void drawHud(Graphics graphics) {
        if (!showLabel) return;
        UiHelper.uiMainSprite.drawFrame(graphics, 29, 5, 4);
        Game.player.sprite.avatar.color0 = Game.player.styleA;
        Game.player.sprite.avatar.color1 = Game.player.styleB;
        Game.player.sprite.avatar.color3 = Game.player.styleD;
        Game.player.sprite.avatar.defaultColor0 = Game.player.fxF;
        Game.player.sprite.avatar.defaultColor1 = Game.player.fxG;
        Game.player.sprite.avatar.defaultColor3 = Game.player.fxI;
        Game.player.drawSprite(graphics, 10, 6);
        UiHelper.drawText(String.valueOf(Game.player.level), graphics,
            22, 33, 36, -1);
        int barMax = 52;
        int barX = 37;
        int firstBarY = 7;
        int firstFill = Game.player.hp * barMax / Game.player.maxHp;
        if (firstFill > barMax) firstFill = barMax;
        if (firstFill >= 24) {
            graphics.setClip(barX + 1, firstBarY + 1, firstFill, 4);
            graphics.setColor(14177844);
            graphics.fillRect(barX, firstBarY + 1, firstFill, 2);
            graphics.setColor(13764878);
            graphics.fillRect(barX, firstBarY + 3, firstFill, 2);
        } else {
            graphics.setClip(barX + 1, firstBarY + 1, firstFill, 4);
            if ((tickCount & (long)3) > 1L)
                graphics.setColor(14177844);
            else
                graphics.setColor(16295540);
            graphics.fillRect(barX, firstBarY + 1, firstFill, 2);
            if ((tickCount & (long)3) > 1L)
                graphics.setColor(13764878);
            else
                graphics.setColor(15882590);
            graphics.fillRect(barX, firstBarY + 3, firstFill, 2);
        }
        int secondFill = Game.player.mp * barMax / Game.player.maxMp;
        int secondBarX = barX;
        int secondBarY = 12;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (secondFill > barMax) secondFill = barMax;
        graphics.setClip(secondBarX + 1, secondBarY + 1, secondFill, 4);
        graphics.setColor(2591677);
        graphics.fillRect(secondBarX, secondBarY + 1, secondFill, 2);
        graphics.setColor(617396);
        graphics.fillRect(secondBarX, secondBarY + 3, secondFill, 2);
        int thirdFill = 0;
        if (Game.player.xpMax > 0)
            thirdFill = Game.player.xp * barMax / Game.player.xpMax;
        int thirdBarX = barX;
        int thirdBarY = 17;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (thirdFill > barMax) thirdFill = barMax;
        graphics.setClip(thirdBarX + 1, thirdBarY + 1, thirdFill - 5, 5);
        graphics.setColor(6660920);
        graphics.fillRect(thirdBarX, thirdBarY + 1, thirdFill - 5, 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bodyBarMax = 28;
        int bodyBarX = 53;
        int bodyBarY = 28;
        if (Game.player.getBody() != null) {
            int bodyFill = Game.player.getBody().hp * bodyBarMax
                / Game.player.getBody().scrollMax;
            if (bodyFill > bodyBarMax) bodyFill = bodyBarMax;
            graphics.setColor(14177844);
            graphics.fillRect(bodyBarX, bodyBarY, bodyFill, 1);
            graphics.setColor(13764878);
            graphics.fillRect(bodyBarX, bodyBarY + 1, bodyFill, 2);
            UiHelper.drawText(String.valueOf(Game.player.getBody().flagB),
                graphics, bodyBarX, bodyBarY + 5, 20, -1);
        }
        if (BattleUi.settings != null) {
            if (BattleUi.settings[7] == 0) {
                if (!Game.player.inWorldSpace) {
                    UiHelper.fillAlphaRect(graphics, -1879048192,
                        panelX - AppState.margin + 6,
                        panelY - AppState.margin + 3,
                        (AppState.margin << 1) - 5,
                        (AppState.margin << 1) - 5, true);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16559727);
                    graphics.drawRoundRect(
                        panelX - AppState.margin + 6,
                        panelY - AppState.margin + 3,
                        (AppState.margin << 1) - 5,
                        (AppState.margin << 1) - 5, 2, 2);
                    graphics.setColor(2892322);
                    graphics.drawRoundRect(
                        panelX - AppState.margin + 5,
                        panelY - AppState.margin + 2,
                        (AppState.margin << 1) - 3,
                        (AppState.margin << 1) - 3, 5, 5);
                    BattleUi.drawBottom(graphics);
                }
            } else if (!Game.player.inWorldSpace) {
                BattleUi.drawStatus(graphics);
            }
        }
        if (BattleManager.battleId == -1) {
            UiHelper.uiMainSprite.drawFrameAnchored(graphics, 65, 0, screenHeight, 0, 36);
            UiHelper.uiMainSprite.drawFrameAnchored(graphics, 66,
                screenWidth, screenHeight, 0, 40);
            if (showHints) {
                int slotCount = 8;
                int slotSize = 20;
                if (screenWidth >= 500) slotSize = 40;
                int barLeft = (screenWidth >> 1) - (slotCount * slotSize >> 1);
                int barTop = screenHeight - 22;
                if (screenWidth >= 500) barTop = screenHeight - 40;
                int slotX = barLeft + 3;
                int slotY = barTop + 1;
                int iconSize = slotSize - 5;
                int seventhX = slotX + 6 * (iconSize + 5);
                int eighthX = slotX + 7 * (iconSize + 5);
                int currentMapY = slotY - 1;
                int lastMapY = slotY - 1;
                for (int slot = 0; slot < slotCount; slot++) {
                    if (screenWidth >= 500)
                        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 47 + slot,
                            slotX + 2, slotY + 5, 0, 20);
                    else
                        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 47 + slot,
                            slotX + 2, slotY + 3, 0, 20);
                    slotX = slotX + iconSize + 5;
                }
                if (screenWidth <= 500) {
                    if (Game.player.lastMap != null
                            && Game.player.lastMapId != -1) {
                        Game.player.lastMap.drawIcon(graphics, seventhX + 2,
                            lastMapY + 3, 20);
                        UiHelper.drawText(String.valueOf(Game.player.lastMap.kind),
                            graphics, seventhX + iconSize + 5,
                            lastMapY + iconSize + 5, 40, -1);
                    }
                    if (Game.player.currentMap != null
                            && Game.player.currentMapId != -1) {
                        Game.player.currentMap.drawIcon(graphics, eighthX + 2,
                            currentMapY + 3, 20);
                        UiHelper.drawText(String.valueOf(Game.player.currentMap.kind),
                            graphics, eighthX + iconSize + 5,
                            currentMapY + iconSize + 5, 40, -1);
                    }
                } else {
                    if (Game.player.lastMap != null
                            && Game.player.lastMapId != -1) {
                        Game.player.lastMap.drawIcon(graphics, seventhX + 20,
                            lastMapY + 8, 20);
                        UiHelper.drawText(String.valueOf(Game.player.lastMap.kind),
                            graphics, seventhX + iconSize, lastMapY + iconSize + 1, 40, -1);
                    }
                    if (Game.player.currentMap != null
                            && Game.player.currentMapId != -1) {
                        Game.player.currentMap.drawIcon(graphics, eighthX + 20,
                            currentMapY + 8, 20);
                        UiHelper.drawText(String.valueOf(Game.player.currentMap.kind),
                            graphics, eighthX + iconSize, currentMapY + iconSize + 1, 40, -1);
                    }
                }
            }
        }
        if (BattleUi.settings != null
                && BattleUi.settings[11] == 0)
            MessageToaster.paintAll(graphics);
        if (!Game.player.inWorldSpace) {
            if (Game.slotList.hasCurrent()) {
                int cardY = 60;
                if (Game.slotList.current == Game.player) {
                    UiHelper.uiMainSprite.drawFrameAnchored(graphics, 26,
                        10, 40, 0, 20);
                } else {
                    this.drawEntityCard(graphics, Game.slotList.current,
                        3, cardY - 2);
                    cardY += 35;
                }
                int frontCount = Game.slotList.activeItems.size();
                for (int index = 0; index < frontCount; index++) {
                    GameActor member = (GameActor)Game.slotList.activeItems
                        .elementAt(index);
                    if (member != Game.player) {
                        this.drawEntityCard(graphics, member, 0,
                            cardY);
                        cardY += 35;
                    }
                }
                int backCount = Game.slotList.inactiveItems.size();
                for (int index = 0; index < backCount; index++) {
                    GameActor member = (GameActor)Game.slotList.inactiveItems
                        .elementAt(index);
                    if (member != Game.player) {
                        this.drawEntityCard(graphics, member, 3,
                            cardY - 2);
                        cardY += 35;
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Screen screen = UiManager.getScreen();
        if (screen != null && !Game.player.inWorldSpace) {
            if (screen.size() <= 1)
                QuestData.drawTaskPanel(graphics);
        }
        if (!Game.player.inWorldSpace) {
            drawWaveCount(graphics);
            if (BattleUi.popupBanner != null)
                BattleUi.popupBanner.paint(graphics);
        }
        if (showStats) {
            int statY = 120;
            int statX = screenWidth - 80;
            int rowHeight = AppState.lineSpacing + 2;
            if (Game.player.timers.size() == 0
                    && !Game.player.inWorldSpace) {
                BaseWidget.drawRoundedFrame(graphics,
                    screenWidth - 80, statY - AppState.lineSpacing,
                    85, rowHeight, 0);
                graphics.setColor(0xff0000);
                graphics.drawString("无效果",
                    statX + 5,
                    statY - AppState.lineSpacing
                        + (rowHeight - AppState.fontHeight >> 1), 20);
            }
            if (Game.player.timers.size() > 0
                    && !Game.player.inWorldSpace) {
                int shown = Game.player.timers.size();
                if (screenHeight <= 240) {
                    if (shown > 4) shown = 4;
                } else if (shown > 5) {
                    shown = 5;
                }
                int frameHeight = shown * rowHeight;
                graphics.setClip(screenWidth - 80,
                    statY - AppState.lineSpacing, 85, 146);
                BaseWidget.drawRoundedFrame(graphics,
                    screenWidth - 80, statY - AppState.lineSpacing,
                    85, frameHeight, 0);
                for (int index = 0; index < shown; index++) {
                    TimeLimit limit = (TimeLimit)Game.player.timers
                        .elementAt(index);
                    if ((limit.type == 1 && limit.totalMillis > 0L)
                            || limit.remainingMillis > 0L) {
                        int labelTextWidth = AppState.font.stringWidth(limit.label);
                        UiHelper.drawOutlinedStringDefault(graphics,
                            limit.label, statX + 5, statY,
                            limit.getColor(), limit.getShadowColor(),
                            36);
                        UiHelper.drawText(limit.formatTime(), graphics,
                            statX + (labelTextWidth + 4) + 5, statY, 36,
                            0xff000000 | limit.getColor());
                        statY += AppState.lineSpacing;
                        statX = screenWidth - 80;
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (!Game.player.inWorldSpace
                && Game.player.isMoving()) {
            int noticeX = screenWidth - 110;
            int noticeY = screenHeight - AppState.lineSpacing - 30;
            BaseWidget.drawRoundedFrame(graphics, noticeX, noticeY,
                105, AppState.lineSpacing + 3, 0);
            if (Game.player.applyState()) {
                UiHelper.drawOutlinedStringDefault(graphics, "正在停止...",
                    noticeX + 5, noticeY + 3, 0xffffff, 0, 20);
            } else {
                UiHelper.drawOutlinedStringDefault(graphics, "(右键)停止寻路",
                    noticeX + 5, noticeY + 3, 0xffffff, 0, 20);
            }
        }
        if (Monster.attackPending && Monster.pendingTarget != null)
            BaseWidget.drawProgressBar(graphics, "请稍候",
                elapsedFrames);
        else
            elapsedFrames = 0L;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Game loop thread entry point.
     *
     * <p>Each iteration latches the key flags, runs {@link #updateGame()},
     * repaints and sleeps so that an iteration takes about 75 ms (at least 10 ms
     * of sleep). In battle mode the elapsed time is also subtracted from
     * {@code maxChatLines}. Afterwards it runs the GC cycles requested through
     * {@link #setFrameBudget} and by {@code BattleUi.gcRequested}.</p>
     */
    public void run() {
        long frameStart = System.currentTimeMillis();
        while (CrownMIDlet.isRun) {
            CrownMIDlet.isRun = !AppState.debug;
            try {
                frameStart = System.currentTimeMillis();
                AppState.flagsSet = AppState.flagsMask;
                AppState.flagsMask &= 0xaaaaaaaaaaaaaaaaL;
                updateDone = true;
                tickCount++;
                elapsedFrames++;
                frameIndex = frameIndex + 1;
                updateGame();
                if (this.isShown() && updateDone) {
                    this.repaint();
                    this.serviceRepaints();
                }
                frameDurationMs = System.currentTimeMillis() - frameStart;
            } catch (Throwable e) {
                frameDurationMs = System.currentTimeMillis() - frameStart;
            } finally {
                long elapsed = System.currentTimeMillis() - frameStart;
                long delay;
                if (BattleUi.battleActive) {
                    delay = elapsed < 75L ? 75L - elapsed : 10L;
                    if (Game.player.maxChatLines != 0) {
                        Game.player.maxChatLines -= delay + elapsed;
                        if (Game.player.maxChatLines < 0)
                            Game.player.maxChatLines = 0;
                    }
                } else {
                    delay = elapsed < 75L ? 75L - elapsed : 10L;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                if (gcCount > 0L) {
                    if (gcSleepMs > 0L) {
                        try {
                            System.gc();
                            Thread.sleep(gcSleepMs);
                        } catch (InterruptedException e) {
                        }
                    }
                    gcCount--;
                }
                if (BattleUi.gcRequested) {
                    try {
                        System.gc();
                        Thread.sleep(100L);
                        System.gc();
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                    BattleUi.gcRequested = false;
                }
            }
        }
        CrownMIDlet.exit();
    }

    /**
     * Single game tick.
     *
     * <p>Checks connection timeouts and sends a keep-alive every 15 s, processes
     * received packets, updates toasts, popups, the scene, the battle UI, the
     * particles, the label banner and the shortcut items, and finally sends a
     * position update when needed.</p>
     */
    public void updateGame() {
        try {
            this.updateStartMs = System.currentTimeMillis();
            if (AppState.activeTask != null) {
                PacketConnection.checkTimeouts();
                if (this.updateStartMs - this.lastKeepAlive > 15000L) {
                    this.sendKeepAlive();
                    this.lastKeepAlive = this.updateStartMs;
                }
            }
            this.processMessages();
            this.updateStartMs = System.currentTimeMillis() - this.updateStartMs;
            if (PacketHandler.instance != null
                    && !Game.player.inWorldSpace
                    && UiManager.getScreen() != null
                    && UiManager.getScreen().size() <= 1
                    && (AppState.checkFlag(4, false)
                            || AppState.checkFlag(9, false)
                            || AppState.checkFlag(10, false)))
                PacketHandler.instance = null;
            MessageToaster.tick();
            UiManager.update();
            if (AppState.lastId == 0)
                scene.onEnter();
            if ((Game.player.pendingMove != -1)
                    && ((AppState.flagsMask & 0x2a22222aaa00L) != 0L))
                Game.player.pendingMove = -1;
            if (BattleUi.battleActive) {
                if (BattleManager.battleId == -1 && !BattleUi.locked)
                    BattleUi.tickWorld();
                if (UiManager.isReadyForInput() || Game.slotList.hasCurrent()) {
                    if (BattleManager.battleId == -1) {
                        Game.player.update();
                    }
                    BattleUi.update();
                    BattleUi.lateUpdate();
                    if (BattleUi.popupBanner != null) {
                        if (BattleUi.popupBanner.isFinished())
                            BattleUi.popupBanner = null;
                        else
                            BattleUi.popupBanner.onShow();
                    }
                    handleMenuInput();
                    Game.player.handleInput();
                }
            }
            particles.onShow();
            BattleManager.update();
            if (showLabel) {
                if ((labelOverlay != null)
                        && (labelX + labelWidth >= 0)) {
                    if (labelOverlay != null)
                        labelX -= 3;
                } else {
                    showNextLabel();
                }
                if ((countdown > 0) && (hudSize > 0)
                        && (hintBanner != null)) {
                    hintBanner.moveAll();
                }
            }
            if (Game.player.currentMap != null && Game.player.currentMap.kind == 0) {
                int found = 0;
                for (int index = Game.player.skillSlots.size() - 1; index >= 0; index--) {
                    ItemInfo item = (ItemInfo)Game.player.skillSlots
                        .elementAt(index);
                    if (item.idLow == Game.player.currentMap.idLow) {
                        Game.player.currentMap = item;
                        Game.player.currentMapId = Game.player.currentMap.idLow;
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    Game.player.currentMapId = -1;
                    Game.player.currentMap = null;
                }
            }
            if (Game.player.lastMap != null && Game.player.lastMap.kind == 0) {
                int found = 0;
                for (int index = Game.player.skillSlots.size() - 1; index >= 0; index--) {
                    ItemInfo item = (ItemInfo)Game.player.skillSlots
                        .elementAt(index);
                    if (item.idLow == Game.player.lastMap.idLow) {
                        Game.player.lastMap = item;
                        Game.player.lastMapId = Game.player.lastMap.idLow;
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    Game.player.lastMapId = -1;
                    Game.player.lastMap = null;
                }
            }
            SpriteSheet.evictStale();
            Avatar.releaseStaleCaches();
            Game.player.nearbyList.removeAllElements();
            if (overlay != null)
                overlay.onShow();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (BattleUi.battleActive) {
                tickTimer();
                BattleUi.endFrame();
            }
        }
    }

    /**
     * Handles the menu hotkeys.
     *
     * <p>Key 9 opens the main menu outside world space. On a top-level screen
     * the keys open the main menu, bag, task list or world map, toggle the
     * shortcut bar, or stop path finding / toggle the effects list.</p>
     */
    public void handleMenuInput() {
        if (!Game.player.inWorldSpace
                && AppState.checkFlag(9, true))
            UiManager.loadScript("mainmenu");
        Screen screen = UiManager.getScreen();
        if (screen != null) {
            if (screen.size() == 1) {
                if (AppState.checkFlag(12, true)) {
                    UiManager.loadScript("mainmenu");
                } else if (AppState.checkFlag(14, true)) {
                    UiManager.loadScript("bag");
                } else if (AppState.checkFlag(16, true)) {
                    UiManager.loadScript("tasklist");
                } else if (AppState.checkFlag(18, true)) {
                    UiManager.loadScript("worldmap");
                } else if (AppState.checkFlag(20, true)) {
                    showHints = !showHints;
                } else if (AppState.checkFlag(10, true)) {
                    if (Game.player.isMoving())
                        Game.player.setAutoMoving();
                    else
                        showStats = !showStats;
                }
            }
        }
    }

    /** Drains the {@link AppState#pendingPackets} queue and dispatches each packet. */
    public void processMessages() {
        Packet[] packets;
        synchronized (AppState.pendingPackets) {
            if (AppState.pendingPackets.size() <= 0) {
                return;
            }
            packets = new Packet[AppState.pendingPackets.size()];
            AppState.pendingPackets.copyInto(packets);
            AppState.pendingPackets.removeAllElements();
        }
        int count = packets.length;
        for (int index = 0; index < count; index++) {
            Packet packet = packets[index];
            packets[index] = null;
            this.dispatchMessage(packet);
        }
    }

    /**
     * Passes a packet to {@code UiManager}, then to {@code PacketHandler2}
     * unless it was flagged as handled.
     */
    public void dispatchMessage(Packet packet) {
        this.currentMessage = packet;
        try {
            UiManager.handleEvent(packet);
            if (packet.hasFlag)
                return;
            PacketHandler2.processPacket(packet);
        } finally {
            this.currentMessage = null;
        }
    }

    /** LCDUI key-press handler: records the key and sets the hold flag. */
    protected void keyPressed(int keyCode) {
        AppState.startFlag(keyCode);
        if (AppState.getLastFlagIndex() >= 0)
            ScrollGrid.confirmHeld = true;
    }

    /** LCDUI key-release handler: clears the key and notifies the tooltip. */
    protected void keyReleased(int keyCode) {
        BaseWidget.enabled = false;
        AppState.clearFlag(keyCode);
        if (overlay != null)
            overlay.finish();
        if (AppState.getLastFlagIndex() < 0)
            ScrollGrid.confirmHeld = false;
    }

    /**
     * Enqueues a label for the scrolling banner.
     *
     * @param text  the label text
     * @param color colour stored with the text
     * @param top   if true, insert at front of queue; otherwise append at end
     */
    public static void queueLabel(String text, int color, boolean top) {
        if (top)
            labelQueue.insertElementAt(text + "." + color, 0);
        else
            labelQueue.addElement(text + "." + color);
    }

    /**
     * Dequeues the next label entry and builds a new {@link PagedText} for display.
     *
     * <p>If the queue is empty, clears {@code labelOverlay}. Splits off the
     * colour after the last {@code '.'}, places the banner at the right edge and
     * below {@code BattleUi.animTime}.</p>
     */
    private static void showNextLabel() {
        if (labelQueue.size() > 0) {
            labelX = screenWidth;
            labelY = BattleUi.animTime + 55;
            String entry = (String)labelQueue.elementAt(0);
            labelQueue.removeElementAt(0);
            int separator = entry.lastIndexOf('.');
            if (separator >= 0) {
                labelColor = Integer.parseInt(entry.substring(separator + 1));
                entry = entry.substring(0, separator);
            } else {
                labelColor = 16777215; // white
            }
            labelWidth = AppState.font.stringWidth(entry);
            labelOverlay = new PagedText(entry, labelWidth,
                AppState.lineSpacing);
        } else {
            labelOverlay = null;
        }
    }

    /**
     * Loads a named resource; delegates to
     * {@link #loadResource(String, boolean, boolean)} with {@code fromArchive}
     * set to {@code true}.
     *
     * @param name resource path or logical name
     * @return the loaded byte array, or {@code null} if none found
     */
    public static byte[] loadData(String name, boolean fallback) {
        return loadResource(name, true, fallback);
    }

    /**
     * Core resource loader — searches sources in priority order.
     *
     * <p>Sources:</p>
     * <ol>
     *   <li>{@link ArchiveReader}
     *   <li>In-memory cache ({@link #resourceCache})
     *   <li>Class resource via {@link CrownMIDlet#getResource(String)}
     *   <li>{@link FileCache#load(String)}
     * </ol>
     *
     * @param name          resource path
     * @param fromArchive   unused
     * @param fallback      unused
     * @return the loaded byte array, or {@code null} if none found
     */
    public static byte[] loadResource(String name, boolean fromArchive, boolean fallback) {
        if (resourceArchive != null) {
            byte[] data = resourceArchive.readEntry(name);
            if (data != null) {
                return data;
            }
        }
        try {
            byte[] data = (byte[])resourceCache.get(name);
            if (data != null) {
                return data;
            }
            InputStream stream = CrownMIDlet.getResource(name);
            if (stream != null) {
                data = AppState.readAll(stream);
                stream.close();
                return data;
            }
            byte[] cached = FileCache.getBytes(name);
            if (cached == null)
                return null;
            return cached;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void removeCached(String name) {
        resourceCache.remove(name);
    }

    /**
     * Sends the player's target and position to the server.
     *
     * <p>Returns -1 if the battle UI is not active or ready, or if the player has
     * no target and a negative position. Otherwise resets {@code sessionTimer},
     * remembers the sent position and target, and sends packet (21, 92).</p>
     *
     * @return packet sequence value, or -1 on failure
     */
    public static int sendCommand() {
        if (!BattleUi.battleActive || !BattleUi.mapReady)
            return -1;
        if (Game.player.targetId == 0
                && Game.player.posX < 0 && Game.player.posY < 0)
            return -1;
        sessionTimer = 0;
        Game.player.lastPosX = Game.player.posX;
        Game.player.lastPosY = Game.player.posY;
        Game.player.lastTargetId = Game.player.targetId;
        Packet packet = new Packet((byte)21, (byte)92);
        try {
            packet.writeInt(Game.player.targetId);
            packet.writeInt(Game.player.posX);
            packet.writeInt(Game.player.posY);
            packet.writeByte(Game.player.getMode());
            packet.finish();
            AppState.sendPacket(packet);
            return packet.value;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Decides whether to send a position update.
     *
     * <p>Adds the last frame duration (at least 75 ms) to {@link #sessionTimer}
     * and calls {@link #sendCommand()} once it exceeds 10000 ms, the player has
     * moved more than ten times the move speed on either axis, or the target has
     * changed.</p>
     */
    public static void tickTimer() {
        if (!BattleUi.battleActive || AppState.activeTask == null
                || BattleUi.locked)
            return;
        boolean resend = false;
        sessionTimer =
            (short)(sessionTimer +
                (frameDurationMs < 75L ? 75L : frameDurationMs));
        if (sessionTimer > 10000) {
            resend = true;
        } else {
            int range = Game.player.moveSpeed * 10;
            int dx = Game.player.lastPosX > Game.player.posX ?
                Game.player.lastPosX - Game.player.posX : Game.player.posX - Game.player.lastPosX;
            int dy = Game.player.lastPosY > Game.player.posY ?
                Game.player.lastPosY - Game.player.posY : Game.player.posY - Game.player.lastPosY;
            if (dx > range || dy > range
                    || Game.player.lastTargetId !=
                        Game.player.targetId) {
                resend = true;
            }
            if (Game.player.lastFacing !=
                    Game.player.getFacing())
                Game.player.lastFacing =
                    Game.player.getFacing();
        }
        if (resend)
            sendCommand();
    }
}
