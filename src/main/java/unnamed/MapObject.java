package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A placed map object read from a data stream, drawn as an animated sprite
 * with a label that is shown while the player is near.
 */
public class MapObject {

    public int   objectId;
    public short tileX, tileY;         // grid position
    public short flags;
    public String label;
    public short level, value;
    public byte type;                  // selects which of the two sprites is used
    public String note;
    public boolean hasNote;
    public int labelWidth;

    /** shared hit-index scratch filled by collectObjects (max 50). */
    public static int[] hitIndices = new int[50];
    public static int hitCount = 0;

    /** draws the object sprite animated by elapsed frames */
    public void drawSprite(Graphics gfx) {
        if (type == 0) {
            UiHelper.doorSprite.drawFrameAnchored(gfx, (int) (GameScreen.tickCount >> 1) % 9,
                tileX * 16 - BattleUi.cameraX + 8,
                tileY * 16 - BattleUi.getCameraY() + 16, 0, 33);
        } else {
            UiHelper.doorInstanceSprite.drawFrameAnchored(gfx, (int) (GameScreen.tickCount >> 1) % 7,
                tileX * 16 - BattleUi.cameraX + 8,
                tileY * 16 - BattleUi.getCameraY() + 16, 0, 33);
        }
    }

    /** draws the hover label if the player is near */
    public void drawLabel(Graphics gfx) {
        int px = Game.player.posX + (Game.player.getWidth() >> 1);
        short py = Game.player.posY;
        int ox = tileX * 16 + 8;
        int oy = tileY * 16;
        if ((px - ox) * (px - ox) + (py - oy) * (py - oy) < 10000) {
            int sx = ox - BattleUi.cameraX;
            int sy = oy - BattleUi.getCameraY();
            sx -= labelWidth >> 1;
            if (sx <= 1) sx = 1;
            if (sx + labelWidth > GameScreen.screenWidth) sx -= sx + labelWidth - GameScreen.screenWidth;
            sy -= AppState.fontHeight << 1;
            UiHelper.drawShadowString(gfx, label, sx, sy, 0xffff, 0);
        }
    }

    /**
     * scans the grid cells covered by the sprite placed at (x, y) and collects
     * cell | layer<<16 entries of tiles reaching above row y / 16 (max 50)
     */
    public int collectObjects(int x, int y) {
        Vector hits = new Vector();
        int w = getWidth() + x % 16, h = getHeight() + 16 - y % 16;
        int ux = x / 16, uy = y / 16;
        int cols = w / 16, rows = h / 16;
        if (w % 16 != 0) cols++;
        if (h % 16 != 0) rows++;
        for (int j = rows - 1; j >= 0; --j) {
            short base = (short) ((uy - j) * BattleUi.mapColumns + ux);
            for (int i = cols - 1; i >= 0; --i) {
                short cell = (short) (base + i);
                if (cell < 0 || cell >= BattleUi.cellTiles.length) continue;
                int td = cell / BattleUi.mapColumns;
                short[] tiles = BattleUi.cellTiles[cell];
                for (int k = tiles.length - 1; k >= 0; --k) {
                    if (td + BattleUi.tileHeight(tiles[k]) > uy)
                        hits.addElement(new Integer(cell | (k << 16)));
                }
            }
        }
        hitCount = hits.size();
        if (hitCount > 50) hitCount = 50;
        for (int i = hitCount - 1; i >= 0; --i) {
            hitIndices[i] = ((Integer) hits.elementAt(i)).intValue();
        }
        hits = null;
        return hitCount;
    }

    /** scans the grid cells under this object's own sprite */
    public int collectNearby() {
        return collectObjects(tileX * 16 + 8 - (getWidth() >> 1), tileY * 16 + 16);
    }

    public int getHeight() {
        if (type == 0) {
            return UiHelper.doorSprite.getFrameHeight((int) (GameScreen.tickCount >> 1) % 5);
        }
        return UiHelper.doorInstanceSprite.getFrameHeight((int) (GameScreen.tickCount >> 1) % 5);
    }

    public int getWidth() {
        if (type == 0) {
            return UiHelper.doorSprite.getFrameWidth((int) (GameScreen.tickCount >> 1) % 5);
        }
        return UiHelper.doorInstanceSprite.getFrameWidth((int) (GameScreen.tickCount >> 1) % 5);
    }

    /** loads the object from the map data stream */
    public void load(DataInputStream dis) {
        try {
            objectId  = dis.readInt();
            tileX     = dis.readShort();
            tileY     = dis.readShort();
            flags     = dis.readShort();
            label     = dis.readUTF();
            level     = dis.readShort();
            value     = dis.readShort();
            type      = dis.readByte();
            note      = dis.readUTF();
            hasNote   = !note.equals("");
            labelWidth = AppState.font.stringWidth(label);
        } catch (IOException e) {
        }
    }
}
