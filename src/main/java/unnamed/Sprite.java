/*
 * Plays one sequence of an Avatar animation frame by frame. create sets the frame to -1, so
 * nothing is drawn until the first advance. Each advance steps the frame and then either wraps
 * when loop is set or marks the sprite finished. applyFrame allows it to play again. The remaining
 * calls delegate to the Avatar, reading sizes and boxes for a given sequence and frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  public boolean finished;
  public boolean loop;
  public int posX;
  public int posY;
  public String key;
  public Avatar avatar;
  private int[][] frameCache;
  private int lastSequence = -1;
  private int lastFrame = -1;
  private int sequence;
  private int frame;
  
  public static Sprite create(Avatar anim, int sequence, int x, int y, boolean looping)
  {
    Sprite sprite = new Sprite();
    sprite.loop = looping;
    sprite.init(anim, sequence, x, y);
    return sprite;
  }
  
  public void draw(Graphics g)
  {
    drawAt(g, this.posX, this.posY);
  }
  
  public void drawAt(Graphics g, int x, int y)
  {
    // Nothing is drawn before the first advance (frame -1) or after a non-looping play ends.
    if ((this.finished) || (this.frame < 0)) {
      return;
    }
    this.avatar.paintAt(g, this.sequence, this.frame, x, y);
  }
  
  public Avatar getAvatar()
  {
    return this.avatar;
  }
  
  public int getAnimation()
  {
    return this.sequence;
  }
  
  public int computeBox(int index, int frame, int[] out)
  {
    return this.avatar.computeBox(index, frame, out);
  }
  
  public int getFrame()
  {
    return this.frame;
  }
  
  public int getFrameHeight(int index, int frame)
  {
    return this.avatar.getCellHeight(index, frame);
  }
  
  public int getWidth()
  {
    return getFrameWidth(this.sequence, this.frame);
  }
  
  public int getFrameWidth(int sequence, int type)
  {
    return this.avatar.getCellWidth(sequence, type);
  }
  
  public void setAnimFrame(int type)
  {
    this.avatar.setLevel(type);
  }
  
  private void init(Avatar anim, int sequence, int x, int y)
  {
    this.avatar = anim;
    this.sequence = sequence;
    this.posX = x;
    this.posY = y;
    this.frame = -1;
  }
  
  /**
   * Example: for a sequence whose getFrameWidthSafe is 4, frame 3 advances to 4. A looping sprite
   * wraps to 0; otherwise it is marked finished and -1 is returned.
   */
  public int update()
  {
    if (this.finished) {
      return -1;
    }
    this.frameCache = ((int[][])null);
    this.frame += 1;
    // A sequence index beyond getFrameCount falls back to sequence 0 before the frame bound is
    // checked.
    if (this.sequence >= this.avatar.getFrameCount()) {
      this.sequence = 0;
    }
    if (this.frame >= this.avatar.getFrameWidthSafe(this.sequence)) {
      if (!this.loop) {
        this.finished = true;
        return -1;
      }
      this.frame = 0;
    }
    return this.frame;
  }
  
  public void applyFrame()
  {
    // The next advance returns frame 0 again.
    this.frame = -1;
    this.finished = false;
  }
  
  public void setFrame(int index)
  {
    // frameCache is cleared only when the index differs from the previous one passed here.
    if (index != this.lastSequence)
    {
      this.frameCache = ((int[][])null);
      this.lastSequence = index;
    }
    this.frame = index;
  }
  
  public void setAnimation(int index)
  {
    // An out-of-range index is ignored, and the current sequence is kept.
    if (index >= this.avatar.getFrameCount()) {
      return;
    }
    if (index != this.lastFrame)
    {
      this.frameCache = ((int[][])null);
      this.lastFrame = index;
    }
    this.sequence = index;
  }
  
  public void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }
}
