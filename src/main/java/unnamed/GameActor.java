/*
 * Base class for actors placed on a pixel map. Each actor moves toward targets or along a list of
 * waypoints, picks an animation from its state and facing, shows queued bubble sprites, and can
 * lead a companion MapLayer that follows and wanders beside it. update() runs one frame in a fixed
 * order: subclass tick, the state handler in applyState, animation choice in updateFrame,
 * companion following, then bubble timing. paint() and paintBubbles() only draw the results.
 * Positions are world pixels, and the camera offset is removed for drawing unless inWorldSpace is
 * set.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply tick(), which runs each frame before the state handler, and createSprite(),
 * which the constructor calls.
 */
public abstract class GameActor extends TileHitScanner {
    public static Vector allActors = new Vector();
    public static Vector pendingActors = new Vector();
    public String tag;
    public short mapId;
    public static int spawnCount = 0;
    public int hitPoints;
    protected int power;
    protected int defense;
    protected int range;
    public long createdAt = System.currentTimeMillis();
    public String name = "";
    public String label = "";
    public String caption = "";
    /**
     * getBounds tests only bit value 2 of this, which gives a box of full body width and height
     * standing above posY.
     */
    public byte boundsMode = 1;
    /**
     * Kept equal to the position divided by 16 by moveBy and setPosition. The byte cast wraps from
     * 2048 pixels on, e.g. 2048 / 16 = 128 is stored as -128.
     */
    public byte cellX;
    public byte cellY;
    public byte race;
    public byte moveFlag;
    public int id;
    public boolean usesCamera = false;
    public int baseY;
    public int offsetX;
    public int moveSpeed;
    public int maxSpeed;
    /**
     * Read by applyState each frame: 1 moves the companion and calls onIdle, 2 follows the path, 4
     * returns to the saved position, 5 calls onTouch outside battle, 7 drives the player's path
     * finder. updateFrame also uses 0, 1 and 2 to choose the animation.
     */
    private byte state;
    public boolean dirty = false;
    /**
     * Last direction set. facing below keeps only the horizontal values 0, 1, 8 and 9, where 8 and
     * 9 are used while mountLook is set.
     */
    private byte direction;
    private byte facing;
    /**
     * World pixels. getScreenX/getScreenY subtract the camera unless inWorldSpace is true.
     */
    public short posX;
    public short posY;
    public boolean showIconA = false;
    public boolean showIconB = false;
    public Sprite sprite;
    /**
     * When true, coordinates are used as screen coordinates directly, and updateFrame stops before
     * choosing an animation. The companion logic and bubble drawing are also skipped.
     */
    public boolean inWorldSpace;
    /**
     * Bubble currently shown. Bubbles it displaces wait in bubbleQueue, and removeBubble promotes
     * the first queued one when the current one goes.
     */
    public Sprite bubble;
    public Vector bubbleQueue = new Vector();
    public Sprite speech = null;
    /**
     * Waypoints as Integers packed with x in the high and y in the low 16 bits. y must be
     * 0..32767, because a negative short is sign-extended by the OR and would overwrite the x
     * half.
     */
    public Vector path;
    public int pathIndex;
    /**
     * +1 or -1, added to pathIndex at each reached waypoint.
     */
    public byte stepDir;
    /**
     * What updatePath does at the end of the path: 0 restarts at index 1, 1 reverses direction, 2
     * drops the path and returns to state 0.
     */
    public byte pathType;
    /**
     * Percent threshold compared with AppState.randomInt(1, 100) when a Monster reaches a
     * waypoint. The constructor replaces it with a random 50..80.
     */
    public int waitChance = 50;
    /**
     * pauseDuration and pauseStartTime are both -1 when no waypoint pause is running.
     */
    public int pauseDuration = -1;
    public long pauseStartTime = -1;
    public byte layer;
    public int flags;
    protected byte mode;
    /**
     * Companion that update() walks to the slot beside this actor, and that snapToBody places
     * there at once.
     */
    private MapLayer body;
    /**
     * Copied into the avatar's recolor fields by paint only while hasFx is true.
     */
    public byte styleA = 0;
    public byte styleB = 0;
    public byte styleC = 0;
    public byte styleD = 0;
    /**
     * -1 means not mounted. Any other value selects a size from lookupWidth/lookupHeight for
     * Person and GameRole, and makes moveToward use directions 8 and 9.
     */
    public byte mountLook = -1;
    public byte fxE = 0;
    public byte fxF = 0;
    public byte fxG = 0;
    public byte fxH = 0;
    public byte fxI = 0;
    public byte fxJ = 0;
    public boolean hasFx = false;
    public static int[][] palettesA = new int[][]{{5782603, 14474385}, {10774554, 16117339}, {13905924, 16768403}, {4689021, 11919512}, {6839403, 13421777}, {12082283, 14474321}, {16777215, 14246416}, {16777215, 958177}};
    public static int[][] palettesB = new int[][]{{12851226, 16100955}, {13922308, 16768403}, {0, 16777215}, {4689021, 11919512}, {6839403, 13421777}, {12082283, 14474321}, {16777215, 14246416}, {16777215, 958177}};
    /**
     * Passed to sprite.setAnimFrame just before each normal draw.
     */
    public byte animFrame;
    /**
     * Converts a cell to the pixel at the bottom-left of that cell, e.g. cell (2, 3) becomes (32,
     * 64).
     */
    public void placeAtCell(byte x, byte y) {
        placeAt((short) (x * 16), (short) ((y + 1) * 16));
    }
    /**
     * With no path yet, startPath makes the current position waypoint 0 and sets state 2, so the
     * actor starts walking to the added point on the next update.
     */
    public void placeAt(short bx, short by) {
        if (path == null) {
            startPath(true);
        }
        addWaypoint(bx, by);
    }
    /**
     * Silently ignored when no path has been started.
     */
    public void addWaypoint(short bx, short by) {
        if (path == null) {
            return;
        }
        // x in the high 16 bits, y in the low 16 bits
        path.addElement(new Integer((bx << 16) | by));
    }
    public boolean visible = false;
    public byte state2 = 0;
    /**
     * Stops the sprite's avatar and releases it from ResourceCache by its key. The sprite field
     * itself is left set.
     */
    public void dispose() {
        if (sprite != null) {
            sprite.avatar.stop();
            ResourceCache.release(sprite.avatar.key);
        }
        clearBubbles();
    }
    public void clearBubbles() {
        if (bubble != null) {
            bubble.avatar.stop();
            bubble = null;
        }
        int size = bubbleQueue.size();
        Sprite item = null;
        for (int i = 0; i < size; i++) {
            item = (Sprite) bubbleQueue.elementAt(i);
            item.avatar.stop();
        }
        item = null;
        bubbleQueue.removeAllElements();
    }
    /**
     * When the current bubble matches, it is stopped and the first queued bubble takes its place,
     * centred over the sprite in screen space. Otherwise only the first queued bubble with that
     * key is stopped and removed. Promotion reads sprite, so sprite must be set.
     */
    public void removeBubble(String key) {
        int size = bubbleQueue.size();
        Sprite item = null;
        if (bubble != null && bubble.key.equals(key)) {
            bubble.avatar.stop();
            bubble = null;
            if (size == 0) {
                return;
            }
            bubble = (Sprite) bubbleQueue.elementAt(0);
            bubbleQueue.removeElementAt(0);
            // Example: posX 100, frame width 16, bubble width 20, cameraX 0 gives x = 100 + 8 - 10
            // - 0 - 10 = 88.
            setBubblePosition(null, posX + sprite.getFrameWidth(0, 0) / 2 - bubble.getWidth() / 2 - BattleUi.cameraX - 10, posY - sprite.getFrameHeight(0, 0) - 2 - BattleUi.getCameraY());
            return;
        }
        if (size == 0) {
            return;
        }
        item = null;
        for (int i = 0; i < size; i++) {
            item = (Sprite) bubbleQueue.elementAt(i);
            if (item.key.equals(key)) {
                item.avatar.stop();
                bubbleQueue.removeElement(item);
                item = null;
                return;
            }
        }
        item = null;
    }
    protected abstract void tick();
    public abstract Sprite createSprite();
    /**
     * A different current bubble is queued so it can return after removeBubble. One with the same
     * key is simply replaced by the new one.
     */
    public void showBubble(String key, byte type, boolean destroy) {
        if (bubble != null && !bubble.key.equals(key)) {
            bubbleQueue.addElement(bubble);
        }
        bubble = Sprite.create(UiHelper.emoteAct, type, 0, 0, destroy);
        bubble.key = key;
    }
    protected void onTouch() {
    }
    /**
     * Steps back toward the point stored by saveStartPosition. Once moveToward reports arrival, it
     * resumes the path if one exists, otherwise idles in state 0.
     */
    protected void arriveAtTarget() {
        if (moveToward(savedX, savedY)) {
            if (path != null) {
                state = 2;
            } else {
                state = 0;
            }
        }
    }
    protected void onIdle() {
    }
    /**
     * Chooses the animation index from facing, state and mount. Changing it restarts at frame 0
     * and sets dirtyPath. Monsters keep the raw facing in states 0 and 1 unless flags bit 1 is
     * set.
     */
    public void updateFrame() {
        if (sprite == null) {
            return;
        }
        sprite.setPosition(getScreenX(), getScreenY());
        sprite.update();
        if (inWorldSpace) {
            return;
        }
        int animation = getFacing();
        // Idle offsets. Unmounted facing 1 becomes 3, and unmounted 8 becomes 2. Mounted facing 0
        // becomes 10, and mounted 9 becomes 11 through the final +2.
        if (state == 0) {
            if (!(this instanceof Monster) || (flags & 1) != 0) {
                if (mountLook == -1 && (animation == 8 || animation == 9)) {
                    animation -= 6;
                } else if (mountLook != -1 && (animation == 2 || animation == 3)) {
                    animation += 6;
                } else if (mountLook != -1 && (animation == 0 || animation == 1)) {
                    animation += 10;
                } else {
                    animation += 2;
                }
            }
        }
        // Moving keeps the facing, except unmounted 9 becomes 1 and mounted 0 becomes 8.
        if (state == 1) {
            if (!(this instanceof Monster) || (flags & 1) != 0) {
                if (mountLook == -1 && (facing == 9 || facing == 8)) {
                    animation -= 8;
                } else if (mountLook != -1 && (facing == 0 || facing == 1)) {
                    animation += 8;
                }
            }
        }
        // A waypoint pause uses the same +2 offset as idling.
        if (state == 2 && pauseStartTime != -1) {
            animation += 2;
        }
        if (sprite.getAnimation() != animation) {
            sprite.setFrame(0);
            sprite.setAnimation(animation);
            dirtyPath = true;
        }
    }
    /**
     * final so the per-frame order cannot be changed. Hidden or sprite-less actors do nothing at
     * all, including tick.
     */
    public final void update() {
        if (!visible || sprite == null) {
            return;
        }
        tick();
        // State 2 without a path would make updatePath read a null vector, so the actor falls back
        // to idle first.
        if (path == null && state == 2) {
            state = 0;
        }
        applyState();
        updateFrame();
        boolean animDone = false;
        boolean pathDone = false;
        // The only lasting effect of this block is clearing dirtyPath, so the next animation
        // change can set it again.
        if ((dirtyPath && state != 0) || inWorldSpace) {
            animDone = false;
            pathDone = false;
            if (dirtyPath) {
                dirtyPath = false;
            }
        }
        if (!inWorldSpace) {
            // Follows with the companion body by default. It switches to the next actor in
            // Game.slotList when that actor is on layer 1.
            GameActor followTarget = body;
            GameActor sibling = null;
            if (Game.slotList.currentIndex != -1) {
                sibling = Game.slotList.nextOf(this);
                if (sibling != null && sibling.layer == 1) {
                    followTarget = Game.slotList.nextOf(this);
                }
            }
            if (followTarget != null) {
                // Target point beside this actor, sized by the follower's width; see
                // getSlotPosition.
                int[] slotPos = getSlotPosition(followTarget.getBodyWidth());
                if (Game.slotList.currentIndex != -1 && sibling != null && sibling.layer == 1) {
                    animDone = true;
                } else {
                    pathDone = true;
                }
                if (animDone || pathDone) {
                    if (body != null) {
                        // wanderTime 0 means the companion is still catching up and walks (state
                        // 1). On arrival it faces like this actor and gets speed randomInt(0, 1) +
                        // 1 and a random 800..5000 ms wander delay.
                        if (body.wanderTime == 0) {
                            if (!body.moveToward(slotPos[0], slotPos[1])) {
                                body.setState((byte) 1);
                            } else {
                                body.setState((byte) 0);
                                body.setDirection(getDirection());
                                body.wanderX = slotPos[0];
                                body.wanderY = slotPos[1];
                                body.moveSpeed = AppState.randomInt(0, 1) + 1;
                                body.wanderTime = System.currentTimeMillis();
                                body.wanderDelay = AppState.randomInt(800, 5000);
                            }
                        } else {
                            // Once the delay has passed at its wander point, there is a
                            // randomInt(0, 4) < 2 chance to choose a new point up to 32 px from
                            // the slot on each axis. The timer restarts either way.
                            long currentTimeMillis = System.currentTimeMillis();
                            if (body.moveToward(body.wanderX, body.wanderY)) {
                                body.setState((byte) 0);
                                body.setDirection(body.getDirection());
                                long t = currentTimeMillis - body.wanderTime;
                                if (t >= body.wanderDelay) {
                                    if (AppState.randomInt(0, 4) < 2) {
                                        int bx = AppState.randomInt(0, 32);
                                        if (AppState.randomInt(0, 1) == 1) {
                                            body.wanderX = slotPos[0] + bx;
                                        } else {
                                            body.wanderX = slotPos[0] - bx;
                                        }
                                        int by = AppState.randomInt(0, 32);
                                        if (AppState.randomInt(0, 1) == 1) {
                                            body.wanderY = slotPos[1] + by;
                                        } else {
                                            body.wanderY = slotPos[1] - by;
                                        }
                                    }
                                    body.wanderTime = currentTimeMillis;
                                }
                            } else {
                                body.setState((byte) 1);
                            }
                        }
                    }
                    // A slot-list sibling steps to the same slot point, and idles facing this
                    // actor's direction on arrival.
                    if (followTarget != body) {
                        if (!followTarget.moveToward(slotPos[0], slotPos[1])) {
                            followTarget.setState((byte) 1);
                        } else {
                            followTarget.setState((byte) 0);
                            followTarget.setDirection(getDirection());
                            if (Game.slotList.currentIndex != -1 && sibling != null && sibling.layer == 1) {
                                animDone = true;
                                pathDone = false;
                            } else {
                                animDone = false;
                                pathDone = true;
                            }
                        }
                    }
                }
            }
        }
        updateBubbles();
    }
    /**
     * A finished bubble is removed, which may promote a queued one. Whatever remains is placed
     * above the actor's head in screen coordinates.
     */
    public void updateBubbles() {
        if (bubble != null) {
            bubble.update();
            if (bubble.finished) {
                removeBubble(bubble.key);
            }
            if (bubble != null) {
                setBubblePosition(null, getScreenX(), getScreenY() - getHeight());
            }
        }
        if (speech != null) {
            speech.update();
            if (speech.finished) {
                speech = null;
            }
        }
    }
    public void paintBubbles(Graphics g) {
        int offsetY = 0;
        // Squared distance between centres, where 10000 means 100 px. Example: dx 60 and dy 80
        // give 3600 + 6400 = 10000, which is not below 10000, so no label is drawn.
        int dx = (Game.player.posX + 8) - (posX + 8);
        int dy = Game.player.posY - posY;
        int distSq = dx * dx + dy * dy;
        if (distSq < 10000 && !inWorldSpace && ((this instanceof Person && this == Game.player.focusTarget) || this instanceof Monster || this instanceof MapLayer || BattleUi.viewMode == 1 || BattleUi.viewMode == 2 || BattleUi.viewMode == 0)) {
            // The label's returned height shifts the bubble down. The base paintLabel returns 0.
            offsetY = paintLabel(g, offsetY, true);
        }
        if (inWorldSpace) {
            return;
        }
        if (bubble != null) {
            bubble.drawAt(g, bubble.posX, bubble.posY + offsetY);
            // Monster bubbles get a bobbing arrow while the player is under level 4 and not
            // auto-moving.
            if ((this instanceof Monster) && !GameRole.autoMoving && Game.player.level < 4) {
                // tickCount % 8 folded into a bounce: 0..4 stay the same, then 5, 6 and 7 become
                // 2, 1 and 0.
                int arrowOffset = (int) (GameScreen.tickCount % 8);
                if (arrowOffset > 4) {
                    arrowOffset = 7 - arrowOffset;
                }
                UiHelper.arrowSprite.drawFrame(g, 0, bubble.posX - 10, bubble.posY + arrowOffset - 50);
            }
        }
        if (speech != null && !speech.finished) {
            speech.drawAt(g, (int) posX - BattleUi.cameraX, (int) posY - BattleUi.getCameraY());
        }
    }
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (sprite == null) {
            return;
        }
        // Recolor is switched on or off on every paint, so a shared avatar follows whichever actor
        // painted last.
        sprite.avatar.recolor = hasFx;
        if (hasFx) {
            sprite.avatar.color0 = styleA;
            sprite.avatar.color1 = styleB;
            sprite.avatar.color2 = styleC;
            sprite.avatar.color3 = styleD;
            sprite.avatar.color5 = mountLook;
            sprite.avatar.defaultColor0 = fxF;
            sprite.avatar.defaultColor1 = fxG;
            sprite.avatar.defaultColor2 = fxH;
            sprite.avatar.defaultColor3 = fxI;
            sprite.avatar.defaultColor5 = fxJ;
        }
        // showIconA and showIconB draw the same dieSprite frame in place of the body. It is
        // shifted 2 when facing direction 1, and Creatures are offset left by half the frame
        // width.
        if (showIconA) {
            int dieOffsetX = 0;
            if (getDirection() == 1) {
                dieOffsetX = 2;
            }
            if (this instanceof Creature) {
                UiHelper.dieSprite.drawFrameAnchored(g, 0, posX + 8 - (UiHelper.dieSprite.getFrameWidth(0) >> 1), posY, dieOffsetX, 36);
            } else {
                UiHelper.dieSprite.drawFrameAnchored(g, 0, posX + 8, posY, dieOffsetX, 33);
            }
        } else if (showIconB) {
            int dieOffsetX = 0;
            if (getDirection() == 1) {
                dieOffsetX = 2;
            }
            if (this instanceof Creature) {
                UiHelper.dieSprite.drawFrameAnchored(g, 0, posX + 8 - (UiHelper.dieSprite.getFrameWidth(0) >> 1), posY, dieOffsetX, 36);
            } else {
                UiHelper.dieSprite.drawFrameAnchored(g, 0, posX + 8, posY, dieOffsetX, 33);
            }
        } else {
            // Exceptions from drawing are printed and swallowed, so the icon step below still runs
            // for this actor.
            try {
                if (UiHelper.equipShadowSprite != null) {
                    paintDecorations(g);
                }
                sprite.setAnimFrame(animFrame);
                sprite.draw(g);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The waiting icon from setWaitingIcon sits just outside the body, on the left for
        // direction 0 and on the right otherwise, and its animation advances once per paint.
        if (inWorldSpace) {
            if (icon != null) {
                if (getDirection() == 0) {
                    icon.drawAt(g, posX - (getBodyWidth() >> 1) - 8, posY - 2);
                } else {
                    icon.drawAt(g, posX + (getBodyWidth() >> 1) + 5, posY - 2);
                }
                icon.update();
            }
        }
    }
    /**
     * The base version draws nothing and returns 0, which paintBubbles adds to the bubble's y.
     */
    public int paintLabel(Graphics g, int paintOffset, boolean showBanner) {
        return 0;
    }
    public void drawSprite(Graphics g, int x, int y) {
        sprite.avatar.paint(g, x, y);
    }
    /**
     * Each branch draws the same shadow frame at (-4, -3) from the screen position. It is drawn
     * only for GameRole or Person with gender 0 or 1 and race 0 or 1.
     */
    public void paintDecorations(Graphics g) {
        if (this instanceof GameRole) {
            GameRole gameRole = (GameRole) this;
            if (gameRole.gender == 0) {
                if (gameRole.race == 0) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
                if (gameRole.race == 1) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
            } else if (gameRole.gender == 1) {
                if (gameRole.race == 0) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
                if (gameRole.race == 1) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
            }
        }
        if (this instanceof Person) {
            Person person = (Person) this;
            if (person.gender == 0) {
                if (person.race == 0) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
                if (person.race == 1) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
            } else if (person.gender == 1) {
                if (person.race == 0) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
                if (person.race == 1) {
                    UiHelper.equipShadowSprite.drawFrameAnchored(g, 0, getScreenX() - 4, getScreenY() - 3, 0, 6);
                }
            }
        }
    }
    public byte getMode() {
        return mode;
    }
    /**
     * Returns {x, y, width, height} in world pixels. Example: an unmounted GameRole at (100, 200)
     * with body width 18 gives {99, 192, 18, 16}.
     */
    public int[] getBounds() {
        int ox = posX;
        int oy = posY;
        int ow = 0;
        int oh = 0;
        if ((boundsMode & 2) != 0) {
            ow += getBodyWidth();
            oh += getHeight();
            oy -= getHeight();
        } else if (this instanceof GameRole || this instanceof Person) {
            ox = ox - (getBodyWidth() >> 1) + 8;
            oy -= 8;
            ow += getBodyWidth();
            oh += 16;
        } else {
            ox = ox - (getBodyWidth() >> 1) + 8;
            oy -= 16;
            ow += getBodyWidth();
            oh += 32;
        }
        int[] bb = new int[]{ox, oy, ow, oh};
        return bb;
    }
    /**
     * Delegates to sprite.computeBox for the current animation and frame, and needs a sprite.
     */
    public int weigh(int[] bounds) {
        return sprite.computeBox(sprite.getAnimation(), sprite.getFrame(), bounds);
    }
    public byte getDirection() {
        return direction;
    }
    /**
     * Left edge of the body centred on screen x + 8 when facing 0, and right edge for any other
     * facing.
     */
    public int[] getAnchorPoint() {
        int[] p = new int[2];
        if (getFacing() == 0) {
            p[0] = getScreenX() + 8 - (getBodyWidth() >> 1);
            p[1] = getScreenY();
        } else {
            p[0] = getScreenX() + (getBodyWidth() >> 1) + 8;
            p[1] = getScreenY();
        }
        return p;
    }
    public byte getFacing() {
        return facing;
    }
    /**
     * Facing 0 or 8 puts the slot to the right, and anything else to the left. Example: posX 100,
     * body width 18, slot width 20 gives 100 + 9 + 10 + 8 = 127, or 100 - 9 - 10 - 8 = 73.
     */
    public int[] getSlotPosition(int slotWidth) {
        int[] p = new int[2];
        int bw = getBodyWidth();
        if (getFacing() == 0 || getFacing() == 8) {
            p[0] = posX + (bw >> 1) + (slotWidth >> 1) + 8;
            p[1] = posY;
        } else {
            p[0] = posX - (bw >> 1) - (slotWidth >> 1) - 8;
            p[1] = posY;
        }
        return p;
    }
    public int getWidth() {
        if (this instanceof Person || this instanceof GameRole) {
            return 18;
        }
        return sprite.getFrameWidth(0, 0);
    }
    /**
     * Mounted Person/GameRole height is lookupWidth(mountLook) - 5, e.g. mount 4 gives 85. The
     * mount only counts while the player is not in world space.
     */
    public int getHeight() {
        if (this instanceof Person || this instanceof GameRole) {
            if (mountLook != -1 && !Game.player.inWorldSpace) {
                return lookupWidth((int) mountLook) - 5;
            }
            return 50;
        }
        return sprite.getFrameHeight(0, 0);
    }
    /**
     * Values per mountLook. 0, negative and unknown indexes all give 70.
     */
    public static int lookupWidth(int tile) {
        switch (tile) {
            case 1:
                return 72;
            case 2:
                return 68;
            case 3:
                return 68;
            case 4:
                return 90;
            case 5:
                return 70;
            case 6:
                return 66;
            case 7:
                return 66;
            case 8:
                return 66;
            case 9:
                return 70;
            case 10:
                return 74;
            case 11:
                return 100;
            default:
                return 70;
        }
    }
    /**
     * getBodyWidth subtracts 10 from this, e.g. mount 5 gives 110. Unknown indexes give 65.
     */
    public static int lookupHeight(int tile) {
        switch (tile) {
            case 1:
                return 59;
            case 2:
                return 66;
            case 3:
                return 73;
            case 4:
                return 108;
            case 5:
                return 120;
            case 6:
                return 69;
            case 7:
                return 47;
            case 8:
                return 51;
            case 9:
                return 55;
            case 10:
                return 61;
            case 11:
                return 105;
            default:
                return 65;
        }
    }
    public int getPower() {
        return power;
    }
    public int getDefense() {
        return defense;
    }
    public int getMoveSpeed() {
        return moveSpeed;
    }
    public int getX() {
        return posX;
    }
    public int getY() {
        return posY;
    }
    public int getScreenX() {
        if (inWorldSpace) {
            return posX;
        }
        return posX - BattleUi.cameraX;
    }
    public int getScreenY() {
        if (inWorldSpace) {
            return posY;
        }
        return posY - BattleUi.getCameraY();
    }
    /**
     * Uses the scanTiles inherited from TileHitScanner at the current pixel position.
     */
    public int getTileIndex(byte layer) {
        return scanTiles(posX, posY, layer);
    }
    public byte getState() {
        return state;
    }
    /**
     * Grows the box by twice the player's speed. Example: speed 6 moves x and y back by 12 and
     * adds 12 to width and height.
     */
    public int[] getHitBox() {
        int[] box = getBounds();
        int mod = Game.player.getMoveSpeed();
        box[0] -= mod << 1;
        box[1] -= mod << 1;
        box[2] += mod << 1;
        box[3] += mod << 1;
        return box;
    }
    public MapLayer getBody() {
        return getBodyFor(true);
    }
    /**
     * Makes the companion visible and moves it straight to its slot.
     */
    public void setBody(MapLayer body) {
        this.body = body;
        if (this.body != null) {
            this.body.visible = true;
        }
        snapToBody();
    }
    /**
     * With bypassFilter false, returns null while the slot list has a current entry and this actor
     * is on layer 1, or is that current entry with a next actor.
     */
    public MapLayer getBodyFor(boolean bypassFilter) {
        if (!bypassFilter && Game.slotList.hasCurrent() && (layer == 1 || (Game.slotList.current == this && Game.slotList.nextOf(this) != null))) {
            return null;
        }
        return body;
    }
    /**
     * Mounted Person/GameRole width is lookupHeight(mountLook) - 10. Others use the sprite's first
     * frame, or 0 without a sprite.
     */
    public int getBodyWidth() {
        if (this instanceof Person || this instanceof GameRole) {
            if (mountLook != -1 && !Game.player.inWorldSpace) {
                return lookupHeight((int) mountLook) - 10;
            }
            return 18;
        }
        if (sprite != null) {
            return sprite.getFrameWidth(0, 0);
        }
        return 0;
    }
    /**
     * Records the old position in prevX/prevY first. The new position is cast to short, so it
     * wraps past 32767.
     */
    public void moveBy(int dx, int dy) {
        prevX = posX;
        prevY = posY;
        posX = (short) (posX + dx);
        posY = (short) (posY + dy);
        cellX = (byte) (posX / 16);
        cellY = (byte) (posY / 16);
    }
    // Returns 0 while paused or restarting, 1 at the end of the path, otherwise 2.
    public byte updatePath() {
        // The waypoint's x is offset by half the body width before comparing. Arrival needs exact
        // equality, which works because moveToward clamps its last step to the remaining distance.
        int status = 2;
        if (pauseStartTime != -1) {
            if (System.currentTimeMillis() - pauseStartTime >= pauseDuration) {
                pauseStartTime = -1;
                pauseDuration = -1;
            } else {
                return 0;
            }
        }
        // Backward travel ends at index -1, and the next call lands here. It reports 0 and resumes
        // forward from index 1, or from 0 when pathType is not 1.
        if (pathIndex < 0) {
            status = 0;
            if (pathType == 1) {
                pathIndex = 1;
                stepDir = 1;
            } else {
                pathIndex = 0;
                stepDir = 1;
            }
        }
        short idleX = posX;
        short idleY = posY;
        int waypoint = ((Integer) path.elementAt(pathIndex)).intValue();
        int targetX = (waypoint >> 16) + (getBodyWidth() >> 1);
        int targetY = waypoint & 65535;
        if (targetX - idleX == 0 && targetY - idleY == 0) {
            pathIndex += stepDir;
            if (pathIndex == path.size()) {
                status = 1;
                // Example with 3 waypoints and pathType 1: reaching index 2 makes pathIndex 3,
                // which becomes 1 walking backward. Type 0 restarts at 1, because waypoint 0 is
                // the start position from startPath.
                switch (pathType) {
                    case 2:
                        path = null;
                        state = 0;
                        break;
                    case 1:
                        pathIndex -= 2;
                        stepDir = -1;
                        break;
                    case 0:
                        pathIndex = 1;
                        break;
                }
            } else if (pathIndex < -1) {
                status = 0;
                if (pathType == 1) {
                    pathIndex = 1;
                    stepDir = 1;
                }
            }
            // Monsters may pause 3..12 s at each waypoint and show their idle animation meanwhile.
            if (pauseStartTime == -1 && (this instanceof Monster)) {
                if (AppState.randomInt(1, 100) < waitChance) {
                    pauseStartTime = System.currentTimeMillis();
                    pauseDuration = AppState.randomInt(3, 12) * 1000;
                }
                sprite.setAnimation(getFacing() + 2);
            }
        } else {
            moveToward(targetX, targetY);
        }
        return (byte) status;
    }
    /**
     * Waypoint 0 is the current position and walking starts at index 1, so placeAt's first point
     * is the first real target. Passing idle also enters state 2.
     */
    public void startPath(boolean idle) {
        path = new Vector();
        path.addElement(new Integer((posX << 16) | posY));
        pathIndex = 1;
        stepDir = 1;
        if (idle) {
            state = 2;
        }
    }
    /**
     * Returns false only when the races differ, or this actor's race is 3, and either actor has
     * flags bit 1. The same race other than 3 always returns true.
     */
    public boolean canInteractWith(GameActor other) {
        if (race == 3 || race != other.race) {
            if ((flags & 1) != 0) {
                return false;
            }
            if ((other.flags & 1) != 0) {
                return false;
            }
            return true;
        }
        return true;
    }
    public void readState(DataInputStream in) {
    }
    /**
     * Steps up to getMoveSpeed pixels, with the shorter axis scaled. Example: speed 6, dx 30, dy
     * 10 gives a step of (6, 2). Each axis is clamped to the remaining distance. Returns true only
     * when no step was taken, for example when the actor is already at the target.
     */
    public boolean moveToward(int targetX, int targetY) {
        short idleX = posX;
        short idleY = posY;
        int speed = getMoveSpeed();
        int stepX = speed;
        int stepY = speed;
        int dx;
        if (targetX > idleX) {
            dx = targetX - idleX;
        } else {
            dx = idleX - targetX;
        }
        int dy;
        if (targetY > idleY) {
            dy = targetY - idleY;
        } else {
            dy = idleY - targetY;
        }
        if (dx >= dy && dx != 0) {
            stepY = (speed * dy) / dx;
        }
        if (dx < dy && dy != 0) {
            stepX = (stepY * dx) / dy;
        }
        if (dx < stepX) {
            stepX = dx;
        }
        if (dy < stepY) {
            stepY = dy;
        }
        if (targetX - idleX < 0) {
            stepX = -stepX;
        }
        if (targetY - idleY < 0) {
            stepY = -stepY;
        }
        moveBy(stepX, stepY);
        // Direction changes only on horizontal movement: right gives 1, or 9 mounted; left gives
        // 0, or 8 mounted. Purely vertical moves keep the old direction.
        int distX = targetX - idleX;
        byte idleD = direction;
        if (distX > 0) {
            idleD = 1;
            if (mountLook != -1) {
                idleD = 9;
            }
        } else if (distX < 0) {
            idleD = 0;
            if (mountLook != -1) {
                idleD = 8;
            }
        }
        if (idleD != direction) {
            setDirection(idleD);
        }
        return stepX == 0 && stepY == 0;
    }

    private void applyState() {
        switch (state) {
            case 1:
                // While this actor walks, the companion's wander timer is reset, and its speed is
                // capped at the player's speed.
                if (body != null) {
                    body.wanderTime = 0;
                    if (body.maxSpeed > Game.player.moveSpeed) {
                        body.moveSpeed = Game.player.moveSpeed;
                    } else {
                        body.moveSpeed = body.maxSpeed;
                    }
                }
                onIdle();
                break;
            case 2:
                updatePath();
                break;
            case 4:
                arriveAtTarget();
                break;
            case 5:
                // battleId -1 means no battle is running, and touches are ignored otherwise.
                if (BattleManager.battleId == -1) {
                    onTouch();
                }
                break;
            case 7:
                if (this instanceof GameRole && Game.player.isMoving()) {
                    Game.player.pathFinder.walk();
                }
                break;
        }
    }
    /**
     * Places the companion at the slot immediately and resets wanderTime, so update() treats it as
     * just arrived next frame.
     */
    public void snapToBody() {
        if (body == null) {
            return;
        }
        int[] p = getSlotPosition(body.getBodyWidth());
        body.posX = (short) p[0];
        body.posY = (short) p[1];
        body.setState((byte) 0);
        body.wanderTime = 0;
    }
    public void saveStartPosition() {
        savedX = posX;
        savedY = posY;
    }
    /**
     * Each change is followed by GameScreen.sendCommand.
     */
    public void setMode(byte mode) {
        this.mode = mode;
        GameScreen.sendCommand();
    }
    /**
     * Only acts in world space. Type 0 loads the shared waiting effect once and mirrors it. -1, 1
     * and 2 clear the icon, and other values leave it as is.
     */
    public void setWaitingIcon(byte waitType) {
        if (!inWorldSpace) {
            return;
        }
        switch (waitType) {
            case -1:
                icon = null;
                break;
            case 0:
                if (BattleManager.waitingEffect == null) {
                    BattleManager.waitingEffect = ResourceCache.loadResource("/waiting.act", false, true);
                    BattleManager.waitingEffect.setMirrored(true);
                }
                icon = Sprite.create(BattleManager.waitingEffect, 0, posX + getBodyWidth() + 2, posY, true);
                break;
            case 1:
                icon = null;
                break;
            case 2:
                icon = null;
                break;
        }
    }
    /**
     * facing keeps the last horizontal value, so animation choice ignores other directions.
     */
    public void setDirection(byte dir) {
        direction = dir;
        if (dir == 0 || dir == 1 || dir == 8 || dir == 9) {
            facing = dir;
        }
    }
    /**
     * A null key moves the current bubble whatever its key.
     */
    public void setBubblePosition(String key, int x, int y) {
        if (bubble == null) {
            return;
        }
        if (key == null || bubble.key.equals(key)) {
            bubble.setPosition(x, y);
        }
    }
    /**
     * dirty is cleared only when the value actually changes. setDefense does the same.
     */
    public void setPower(int power) {
        if (this.power != power) {
            this.power = power;
            dirty = false;
        }
    }
    public void setEntryId(int x) {
        id = x;
    }
    public void setDefense(int defense) {
        if (this.defense != defense) {
            this.defense = defense;
            dirty = false;
        }
    }
    public void setRange(int range) {
        this.range = range;
    }
    /**
     * x and y are screen coordinates, and the camera is added back to store world pixels unless
     * inWorldSpace.
     */
    public void setPosition(int x, int y) {
        prevX = posX;
        prevY = posY;
        posX = (short) x;
        posY = (short) y;
        if (!inWorldSpace) {
            posX = (short) (posX + BattleUi.cameraX);
            posY = (short) (posY + BattleUi.getCameraY());
        }
        cellX = (byte) (posX / 16);
        cellY = (byte) (posY / 16);
    }
    public short savedX;
    public short savedY;
    public int prevX;
    public int prevY;
    public boolean flagP = false;
    public void setState(byte state) {
        this.state = state;
    }
    public Sprite icon = null;
    /**
     * Set by updateFrame when the animation changes, and cleared in update.
     */
    private boolean dirtyPath;
    public boolean flagM = false;
    /**
     * Loads the avatar "/" + bodyName. On success the new sprite keeps the old animation index and
     * marks the actor dirty. On a null load the old sprite stays and false is returned.
     */
    public boolean accepts(String bodyName) {
        Avatar actor = ResourceCache.loadResource(new StringBuffer().append("/").append(bodyName).toString(), false, true);
        if (actor != null) {
            Sprite sprite = Sprite.create(actor, getFacing(), posX, posY, true);
            if (this.sprite != null) {
                sprite.setAnimation(this.sprite.getAnimation());
                this.sprite.avatar = null;
                this.sprite = null;
            }
            this.sprite = sprite;
            dirty = true;
            actor.resetMirror();
            return true;
        }
        return false;
    }
    /**
     * createSprite runs here, before any subclass field initializers, so implementations cannot
     * rely on subclass fields yet.
     */
    public GameActor() {
        moveSpeed = 6;
        maxSpeed = 6;
        sprite = createSprite();
        waitChance = AppState.randomInt(50, 80);
    }
}
