package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {

    public String name;
    public SpriteSheet frameSet;
    // Decoded image object for sprite sheet
    Image image;
    // Total number of frames in sprite
    int frameCount;
    // Per-frame bitfield rectangle: x(16b) | y(16b) | width(16b) | height(16b)
    public long[] frameRects;

    public Sprite2(byte[] data, int rows, int cols) {
        Image sheet = Image.createImage(data, 0, data.length);
        this.initFrames(sheet, sheet.getWidth() / cols, sheet.getHeight() / rows, rows, cols);
    }

    public Sprite2(byte[] data) {
        try {
            // PNG signature check (first 4 bytes)
            if (data[0] == (byte)0x89 && data[1] == (byte)0x50 && data[2] == (byte)0x4E && data[3] == (byte)0x47) {
                Image sheet = Image.createImage(data, 0, data.length);
                this.initFrames(sheet, sheet.getWidth(), sheet.getHeight(), 1, 1);
            } else {
                this.frameSet = new SpriteSheet(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Load from a named resource (PNG image or sprite sheet data)
    public Sprite2(String resName, boolean loadFlag) {
        try {
            byte[] data = GameScreen.loadResource(resName, loadFlag, false);
            // PNG signature check (first 4 bytes)
            if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                Image sheet = Image.createImage(data, 0, data.length);
                this.initFrames(sheet, sheet.getWidth(), sheet.getHeight(), 1, 1);
            } else {
                this.frameSet = new SpriteSheet(new ByteArrayInputStream(data));
            }

            this.name = resName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Convenience: load resource by name then build grid of frames
    public Sprite2(String resName, int rows, int cols) {
        this(GameScreen.loadData(resName, false), rows, cols);
        this.name = resName;
    }

    // Variant with explicit frame width/height; the last parameter is unused
    public Sprite2(String resName, int frameWidth, int frameHeight, int ignored) {
        byte[] data = GameScreen.loadData(resName, false);
        Image sheet = Image.createImage(data, 0, data.length);
        this.initFrames(sheet, frameWidth, frameHeight, sheet.getHeight() / frameHeight, sheet.getWidth() / frameWidth);
        this.name = resName;
    }

    // Return height of a frame (0 if not available)
    public int getFrameHeight(int frame) {
        if (this.frameSet != null) {
            return this.frameSet.getFrameHeight(frame);
        } else if (this.frameRects != null && this.frameRects.length > frame) {
            return (int)(this.frameRects[0] & 65535L);
        } else {
            // height not available
            return 0;
        }
    }

    // Return width of a frame (0 if not available)
    public int getFrameWidth(int frame) {
        if (this.frameSet != null) {
            return this.frameSet.getFrameWidth(frame);
        } else if (this.frameRects != null && this.frameRects.length > frame) {
            // mask 16 bits for width
            return (int)(this.frameRects[0] >> 16 & 65535L);
        } else {
            return 0;
        }
    }

    // Release cached decoded frames
    public void release() {
        if (this.frameSet != null) {
            this.frameSet.clearCache();
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        this.drawFrameAnchored(g, frame, x, y, 0, 20);
    }

    public void drawFrameTransformed(Graphics g, int frame, int x, int y, int transform) {
        this.drawFrameAnchored(g, frame, x, y, transform, 20);
    }

    // Accessor: number of frames
    public int getFrameCount() {
        return this.frameSet != null ? this.frameSet.getFrameCount() : this.frameCount;
    }

    // Clip to the frame rectangle and draw it with the given transform
    public void drawClipped(Graphics g, Image sheet, int frame, int srcX, int srcY, int frameW, int frameH, int transform,
                            int x, int y) {
        if (transform < 4) {
            g.setClip(x, y, frameW, frameH);
            g.clipRect(x, y, frameW, frameH);
        } else {
            g.setClip(x, y, frameH, frameW);
            g.clipRect(x, y, frameH, frameW);
        }

        AppState.graphics.drawImage(sheet, x - srcY, y - (sheet.getWidth() - frameW - srcX), 20,
                SpriteSheet.rotationTable[transform]);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draw a frame with anchor + transformation.
     * Parameters:
     *  frame     - index of frame
     *  x,y       - target position (anchor based)
     *  transform - rotation/flip index (0-7)
     *  anchor    - anchor flags; HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32) shift the position
     */
    public void drawFrameAnchored(Graphics g, int frame, int x, int y, int transform, int anchor) {
        int tx = x;
        int ty = y;
        if (this.frameSet != null) {
            this.frameSet.drawFrame(g, frame, x, y, transform, anchor);
        } else {
            long rect = this.frameRects[frame];
            short srcX = (short)((int)(rect >> 48));
            short srcY = (short)((int)(rect >> 32));
            short frameW = (short)((int)(rect >> 16));
            short frameH = (short)((int)rect);
            if (transform < 4) {
                if ((anchor & 1) > 0) {
                    tx -= frameW >> 1;
                } else if ((anchor & 8) > 0) {
                    tx -= frameW;
                }

                if ((anchor & 2) > 0) {
                    ty -= frameH >> 1;
                } else if ((anchor & 0x20) > 0) {
                    ty -= frameH;
                }
            } else {
                if ((anchor & 1) > 0) {
                    tx -= frameH >> 1;
                } else if ((anchor & 8) > 0) {
                    tx -= frameH;
                }

                if ((anchor & 2) > 0) {
                    ty -= frameW >> 1;
                } else if ((anchor & 0x20) > 0) {
                    ty -= frameW;
                }
            }

            this.drawClipped(g, this.image, frame, srcX, srcY, frameW, frameH, transform, tx, ty);
        }
    }

    // Build rect descriptors from raw image and grid layout
    private void initFrames(Image sheet, int frameWidth, int frameHeight, int rows, int cols) {
        this.image = sheet;
        this.frameCount = rows * cols;
        this.frameRects = new long[this.frameCount];
        long width = (long)frameWidth;
        long height = (long)frameHeight;

        for(int i = 0; i < this.frameCount; ++i) {
            long left = ((long)(i % cols)) * width;
            long top = ((long)(i / cols)) * height;
            this.frameRects[i] = left << 48 | top << 32 | width << 16 | height;
        }
    }

    // Select palette on the frame set; no effect for plain images
    public void setFrame(int index) {
        if (this.frameSet != null) {
            this.frameSet.setPaletteIndex(index);
        }
    }
}
