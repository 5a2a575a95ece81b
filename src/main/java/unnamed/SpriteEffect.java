/*
 * Runs a screen-wide particle effect: GameScreen.hudSize particles, each held as one index across
 * a set of parallel arrays, drawn with a sprite taken from ItemInfo.itemIcons. The constructor
 * scatters particles at random spots over the screen. paint draws each one, moves it by its speed
 * in the direction of its movement mode, and passes it to checkBounds, which respawns it at the
 * edge matching kind once it leaves the allowed area. Until the sprite is available, paint draws
 * nothing and requests it through loadSprite. moveAll is a separate step that rewrites x from y
 * for modes 0 and 1.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵效果（粒子特效）
 */
public class SpriteEffect {
    public int kind = -1;//效果类型
    public boolean cycleFrames;

    /**
     * randomSpeed draws each particle's speed between minSpeed and maxSpeed.
     */
    public int minSpeed = 2;

    public int maxSpeed = 6;

    public int spriteId;
    /**
     * Per-particle divisor from randomRate, used by moveAll to scale sideways drift.
     */
    private int[] frameRates;
    /**
     * Per-particle offset drawn from plus or minus twice the screen height, used by moveAll.
     */
    private int[] phases;
    private int[] speeds;//速度
    private Sprite2 sprite;
    private int count;//数量

    private int[] moveModes;//运动模式
    private int[] xPositions;//x 坐标
    private int[] yPositions;//y坐标
    private int[] frameIndices;//当前精灵的动画帧
    private int frameCount;//当前精灵的总帧数
    private int[] frameSteps;//帧数步长

    public SpriteEffect(int id,int kind,int minSpeed,int maxSpeed,boolean cycleFrames) {
         spriteId = id;
         this.kind = kind;
         this.minSpeed = minSpeed;
         this.maxSpeed = maxSpeed;
        // A non-positive value in either bound makes the pair fall back to 2 and 6.
        if (maxSpeed <= 0 || minSpeed <= 0) {
            this.minSpeed = 2;
            this.maxSpeed = 6;
        }
         this.cycleFrames = cycleFrames;
         // The particle count comes from GameScreen.hudSize at construction; the arrays are sized
         // once to match it.
         this.count = GameScreen.hudSize;
         this.frameRates = new int[this.count];
         this.phases = new int[this.count];
         this.speeds = new int[this.count];
         this.xPositions = new int[this.count];
         this.yPositions = new int[this.count];
         this.frameIndices = new int[this.count];
         this.moveModes = new int[this.count];
         this.frameSteps = new int[this.count];
         // The sprite starts null and paint fetches it when first needed.
         this.sprite = null;
        this.initParticles();
    }

    /**
     * Initial placement spreads particles over the whole screen, whereas resetParticle spawns them
     * at an edge. Kind 6 gives each particle its own mode from randomMode. frameIndices start at 0
     * because frameCount is unknown until paint finds the sprite.
     */
    public void initParticles() {
        //初始化所有属性
        for (int i = 0; i < this.count; i++) {
            switch (this.kind) {
                case 0: {
                    this.moveModes[i] = 0;
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                    break;
                }
                case 1: {
                    this.moveModes[i] = 1;
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                    break;
                }
                case 2: {
                    this.moveModes[i] = 2;
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                    break;
                }
                case 3: {
                    this.moveModes[i] = 3;
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                    break;
                }
                case 4: {
                    this.moveModes[i] = 4;
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                    break;
                }
                case 5: {
                    this.moveModes[i] = 5;
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                    break;
                }
                case 6: {
                    this.moveModes[i] = this.randomMode();
                    this.xPositions[i] = this.randomX();
                    this.yPositions[i] = this.randomY();
                }
            }
            this.phases[i] = this.randomPhase();
            this.frameRates[i] = this.randomRate();
            this.speeds[i] = this.randomSpeed();
            this.frameIndices[i] = 0;
            // Faster particles get smaller frame steps, and paint divides the tick count by the
            // step, so they animate faster: a speed above 14 changes frame every tick, while a
            // speed of 1 gets a step from randomRange(7, 12).
            if (this.speeds[i] > 14) {
                this.frameSteps[i] = 1;
                continue;
            }
            if (this.speeds[i] > 12) {
                this.frameSteps[i] = UiHelper.randomRange(1, 2);
                continue;
            }
            if (this.speeds[i] > 10) {
                this.frameSteps[i] = UiHelper.randomRange(1, 3);
                continue;
            }
            if (this.speeds[i] > 6) {
                this.frameSteps[i] = UiHelper.randomRange(2, 7);
                continue;
            }
            if (this.speeds[i] > 3) {
                this.frameSteps[i] = UiHelper.randomRange(4, 9);
                continue;
            }
            if (this.speeds[i] > 1) {
                this.frameSteps[i] = UiHelper.randomRange(5, 10);
                continue;
            }
            this.frameSteps[i] = UiHelper.randomRange(7, 12);
        }
    }

    /**
     * Releases the sprite and its cache entry and clears the field, so the next paint looks the
     * sprite up again.
     */
    public void release() {
        if (this.sprite != null) {
            this.sprite.release();
            ResourceCache.release(this.sprite.name);
            this.sprite = null;
        }
    }

    public int randomMode() {
        return UiHelper.randomRange(0, 3);
    }

    public int randomPhase() {
        return UiHelper.randomRange(-(GameScreen.screenHeight << 1), GameScreen.screenHeight << 1);
    }

    public int randomRate() {
        return UiHelper.randomRange(1, 3);
    }

    public int randomSpeed() {
        return UiHelper.randomRange(this.minSpeed, this.maxSpeed);
    }

    public int randomX() {
        return UiHelper.randomRange(0, GameScreen.screenWidth);
    }

    public int randomY() {
        return UiHelper.randomRange(0, GameScreen.screenHeight);
    }

    /**
     * Used by moveAll for mode 0: with y 100, phase 40 and rate 2 it gives x = 70, so x grows by
     * speed/rate as the particle falls.
     */
    public int average(int time, int value, int divisor) {
        return (time + value) / divisor;
    }

    /**
     * Mode 1 counterpart: the same inputs give (40-100)/2 = -30, and x shrinks as y grows.
     */
    public int slope(int time, int value, int divisor) {
        return (value - time) / divisor;
    }

    /**
     * Sends a request for the sprite id only when ItemInfo.requestTimes has no entry for it, then
     * records the send time under that id, so repeated calls from paint send nothing more while
     * the entry stays. Returns false only when sendPacket returns Integer.MAX_VALUE; an existing
     * entry also returns true.
     */
    public static boolean loadSprite(int id) throws IOException {
        if (ItemInfo.requestTimes.get(new Integer(id)) == null) {
            Packet packet = new Packet((byte)21, (byte)55);
            packet.writeInt(id);
            if (AppState.sendPacket(packet) < Integer.MAX_VALUE) {
                ItemInfo.requestTimes.put(new Integer(id), new Integer((int)System.currentTimeMillis()));
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Respawns particle i at the edge its kind moves away from: the top for kinds 0 to 2 and 6,
     * the bottom for 3, the left for 4 and the right for 5. It then rerolls frame, phase, rate,
     * speed and frame step; the random start frame uses frameCount, which paint sets once the
     * sprite is found.
     */
    public void resetParticle(int i) {
        switch (this.kind) {
            case 0: {
                this.moveModes[i] = 0;
                this.xPositions[i] = this.randomX();
                this.yPositions[i] = 0;
                break;
            }
            case 1: {
                this.moveModes[i] = 1;
                this.xPositions[i] = this.randomX();
                this.yPositions[i] = 0;
                break;
            }
            case 2: {
                this.moveModes[i] = 2;
                this.xPositions[i] = this.randomX();
                this.yPositions[i] = 0;
                break;
            }
            case 3: {
                this.moveModes[i] = 3;
                this.xPositions[i] = this.randomX();
                this.yPositions[i] = GameScreen.screenHeight;
                break;
            }
            case 4: {
                this.moveModes[i] = 4;
                this.xPositions[i] = 0;
                this.yPositions[i] = this.randomY();
                break;
            }
            case 5: {
                this.moveModes[i] = 5;
                this.xPositions[i] = GameScreen.screenWidth;
                this.yPositions[i] = this.randomY();
                break;
            }
            case 6: {
                this.moveModes[i] = this.randomMode();
                this.xPositions[i] = this.randomX();
                this.yPositions[i] = 0;
            }
        }
        this.frameIndices[i] = UiHelper.randomRange(0, this.frameCount);
        this.phases[i] = this.randomPhase();
        this.frameRates[i] = this.randomRate();
        this.speeds[i] = this.randomSpeed();
        if (this.speeds[i] > 14) {
            this.frameSteps[i] = 1;
            return;
        }
        if (this.speeds[i] > 12) {
            this.frameSteps[i] = UiHelper.randomRange(1, 2);
            return;
        }
        if (this.speeds[i] > 10) {
            this.frameSteps[i] = UiHelper.randomRange(1, 3);
            return;
        }
        if (this.speeds[i] > 6) {
            this.frameSteps[i] = UiHelper.randomRange(2, 7);
            return;
        }
        if (this.speeds[i] > 3) {
            this.frameSteps[i] = UiHelper.randomRange(4, 9);
            return;
        }
        if (this.speeds[i] > 1) {
            this.frameSteps[i] = UiHelper.randomRange(5, 10);
            return;
        }
        this.frameSteps[i] = UiHelper.randomRange(7, 12);
    }

    /**
     * A y outside 0 to screenHeight respawns the particle. x gets a wider band, from -screenWidth
     * to 2*screenWidth, so sideways drift can carry a particle off the visible area before it
     * respawns. A kind 3 particle placed at y = screenHeight passes this check because the test is
     * strict.
     */
    public void checkBounds(int i) {
        if (this.yPositions[i] > GameScreen.screenHeight || this.yPositions[i] < 0) {
            this.resetParticle(i);
            return;
        }
        if (this.xPositions[i] < -GameScreen.screenWidth || this.xPositions[i] > GameScreen.screenWidth << 1) {
            this.resetParticle(i);
        }
    }

    /**
     * Skips particles at x of -100 or less; particles in other modes keep their x.
     */
    public void moveAll() {
        for (int i = 0; i < this.count; ++i) {
            if (this.xPositions[i] <= -100) continue;
            switch (this.moveModes[i]) {
                case 0: {
                    this.xPositions[i] = this.average(this.yPositions[i], this.phases[i], this.frameRates[i]);
                    break;
                }
                case 1: {
                    this.xPositions[i] = this.slope(this.yPositions[i], this.phases[i], this.frameRates[i]);
                }
            }
        }
    }

    public void paint(Graphics g) {
        // When the sprite is absent, a request goes out, any exception from it is ignored, and
        // this frame is skipped, so drawing starts once the sprite appears in itemIcons.
        if (this.sprite == null) {
            this.sprite = (Sprite2) ItemInfo.itemIcons.get(new Integer(this.spriteId));
            if (this.sprite != null) {
                this.frameCount = this.sprite.getFrameCount();
            } else if (this.sprite == null) {
                try {
                    SpriteEffect.loadSprite(this.spriteId);
                }
                catch (Exception ignored) {
                }
                return;
            }
        }

        for (int i = 0; this.count > i; ++i) {
            // cycleFrames animates from the global tick count divided by each particle's step,
            // wrapping at frameCount; otherwise each particle keeps its fixed frame index.
            if (this.cycleFrames) {
                this.sprite.drawFrame(g, (int)GameScreen.tickCount / this.frameSteps[i] % this.frameCount, this.xPositions[i], this.yPositions[i]);
            } else {
                this.sprite.drawFrame(g, this.frameIndices[i], this.xPositions[i], this.yPositions[i]);
            }

            // Modes 0 to 2 move down, 3 up, 4 right and 5 left by the particle's speed; any other
            // mode stays put.
            switch (this.moveModes[i]) {
                case 0: {
                    this.yPositions[i] += this.speeds[i];
                    break;
                }
                case 1: {
                    this.yPositions[i] += this.speeds[i];
                    break;
                }
                case 2: {
                    this.yPositions[i] += this.speeds[i];
                    break;
                }
                case 3: {
                    this.yPositions[i] -= this.speeds[i];
                    break;
                }
                case 4: {
                    this.xPositions[i] += this.speeds[i];
                    break;
                }
                case 5: {
                    this.xPositions[i] -= this.speeds[i];
                }
            }

            // Checking after the move lets a particle that leaves the area respawn before its next
            // draw.
            this.checkBounds(i);
        }
    }
}
