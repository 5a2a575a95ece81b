/*
 * The client's world, all static: the tile grid of the current scene package and the camera that
 * follows the player, the actors on the map (monsters and NPCs, other players, map objects, timed
 * map animations) with their lookups, the world's tick and draw, scene package loading, the saved
 * settings, the world entries of packets 21/40-42, and the way into a map or a battle. GameScreen
 * ticks and draws it only while battleActive is set, that is once a scene package has been loaded.
 */
package unnamed;

import com.melmelix.crown.CrownMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUi {

    // ---- map grid, filled by readPackage ----
    /** Grid width and height in 16-pixel cells. */
    public static int mapColumns;
    public static int mapRows;
    /** Pixels the walkable area reaches below the last row. */
    public static int mapOffsetY;
    /** Tile ids stacked in each cell (index row * mapColumns + column), bottom layer first. */
    public static short[][] cellTiles = new short[0][];
    /** Per tile id: rows from the tile's cell down to the foot of what it shows (0 = floor). */
    private static byte[] tileHeights = new byte[0];
    /** Per cell: bit 0 set when the cell cannot be walked on. */
    private static byte[] cellFlags = new byte[0];
    /** The tileset image, 16x16 tiles in rows; null while no package is loaded. */
    private static Image tileset;
    private static int tilesetColumns = 1;
    /** Layer that setCell writes into. */
    public static int mode;
    /** Id of the package whose grid is loaded, -1 for none. */
    private static short loadedPkg = -1;
    /** Map objects (doors) of the current map, packet 20/64, with the flag that closes it. */
    public static MapObject[] mapObjects = new MapObject[0];
    public static boolean mapFlag;
    /** The map's actor list has arrived (20/64); position updates go out only then. */
    public static boolean mapReady;
    /** World ticks since the map's actor list arrived. */
    public static int resetCount;
    /** Route graph between maps (packet 20/92) and its version. */
    public static ItemTable itemTable;
    public static int battleSeed;

    // ---- camera ----
    /** Map pixel shown at the screen's left edge. */
    public static int cameraX;
    private static int cameraY;

    // ---- actors ----
    /** Monsters and NPCs of the current map. */
    public static Monster[] monsters = new Monster[0];
    /** Other players on the map (Person); lock it while walking it. */
    public static Vector persons = new Vector();
    /** Timed map animations (TimedSprite) from packet 20/85 and playEffect. */
    private static Vector effects = new Vector();
    /** The popup menu over the world (nearby players, team list); GameScreen ticks and draws it. */
    public static PlayerSelectMenu popupBanner;
    /** Actors drawn this frame, sorted by their foot line. */
    private static Vector drawList = new Vector();

    // ---- loop and HUD state ----
    /** The world runs (tick and draw); set when a scene package is loaded. */
    public static boolean battleActive;
    /** Freezes the world tick and the position updates while a scene loads. */
    public static boolean locked;
    /** Asks the game loop for a garbage collection (after a map's actors were dropped). */
    public static boolean gcRequested;
    public static boolean showHud = true;
    /** Unread mail count shown on the HUD (packet 38/1). */
    public static int waveNumber;
    /** Vertical offset of the top HUD strip; the label banner is placed under it. */
    public static int animTime;
    /** Set once the server sent the player state after login. */
    public static boolean loggedIn;
    /** A scene is entered and battles for it may start (packets 20/40, 20/72, 24/3). */
    public static boolean inBattle;
    /** The battle view is up. */
    public static boolean shown;
    public static String noticeText = "";
    public static boolean noticeFlag;
    public static boolean noticeShown;
    /** Load bar value of the resource package being read. */
    public static int loadProgress;

    // ---- settings ----
    /** The 32 saved 0/1 options ("CROWN_OTHER_SETTING"), e.g. 7 hides the minimap, 10 other players' names. */
    public static byte[] settings;
    public static byte displayQuality;
    public static byte displayQualityExtra;
    /** Label mode of actors near the player: 0, 1 and 2 show every label in range. */
    public static int viewMode;

    // ---- script state ----
    /** Set by a script that starts the world itself (reload) once a package is loaded. */
    public static boolean pending;
    /** Forces the map background to be drawn again. */
    public static boolean refresh;
    /** A package load from bytes is under way. */
    public static boolean dataReady;
    /** A cell the scripts keep (natives 262, 263, 267, 268). */
    public static short curX;
    public static short curY;
    /** World entry the scripts selected, -1 for none. */
    public static int selectedSlot = -1;
    /** World entries of packets 21/40-42 by id. */
    private static Hashtable entries = new Hashtable();

    // ---- scene packages ----
    public static short pkgId = -1;
    public static short slot;
    /** 0: packages that came as bytes are also written to the memory card. */
    public static int loadMode;
    /** Connection opened by openPackageStream, kept so that PackageSaveThread can write through it. */
    public static FileConnection fileConn;
    public static short fileId = -1;

    private static Image background;
    private static int backgroundX;
    private static int backgroundY;

    /** Start-up: the saved options and the saved route graph. */
    public static void init() {
        byte[] saved = Callback.readRecord("CROWN_OTHER_SETTING");
        if (saved != null)
            settings = saved;
        saved = Callback.readRecord("CROWN_PATH_TABLE");
        if (saved != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saved));
                battleSeed = dis.readInt();
                ItemTable table = new ItemTable();
                table.load(dis);
                itemTable = table;
            } catch (IOException e) {
            }
        }
    }

    // ---- grid ----

    /** Occlusion height of a tile id, 0 for floor tiles and unknown ids. */
    public static int tileHeight(short tile) {
        return tile >= 0 && tile < tileHeights.length ? tileHeights[tile] : 0;
    }

    /** Whether the cell exists and can be walked on. */
    public static boolean isFree(Integer cell) {
        int c = cell.intValue();
        return c >= 0 && c < cellFlags.length && (cellFlags[c] & 1) == 0;
    }

    /** Chooses the layer that setCell writes into. */
    public static void setLayer(int layer) {
        mode = layer;
    }

    /** Puts a tile into a cell on the current layer (scripts open doors, bridges...). */
    public static void setCell(int cell, int tile) {
        if (cell < 0 || cell >= cellTiles.length || mode < 0)
            return;
        short[] tiles = cellTiles[cell];
        if (mode >= tiles.length) {
            short[] grown = new short[mode + 1];
            for (int i = 0; i < grown.length; i++)
                grown[i] = i < tiles.length ? tiles[i] : -1;
            tiles = grown;
            cellTiles[cell] = tiles;
        }
        tiles[mode] = (short) tile;
        refresh = true;
    }

    /**
     * Reads a scene package. Layout (big-endian, as DataInputStream reads it), after the s32 length
     * that the callers skip:
     * <pre>
     * UTF  tileset   name of a PNG resource (looked up as "/" + name) of 16x16 tiles in rows:
 *                tile n is column n % (width / 16), row n / (width / 16)
     * s16  columns   grid width in cells
     * s16  rows      grid height in cells
     * s16  offsetY   pixels the walkable area reaches below the last row
     * s16  tiles     number of tile ids, then one u8 per id: its height, the rows from the tile's
     *                cell down to the foot of what it shows (0 = floor, never drawn over actors)
     * then columns * rows cells, row by row, each:
     *      u8 flags (bit 0 = blocked), u8 layers, layers x s16 tile id (bottom first, -1 = none)
     * </pre>
     * The whole file "s&lt;id&gt;.pkg" is that s32 length followed by the package.
     */
    public static void readPackage(DataInputStream dis) throws IOException {
        String tilesetName = dis.readUTF();
        int columns = dis.readShort();
        int rows = dis.readShort();
        int offsetY = dis.readShort();
        byte[] heights = new byte[dis.readShort()];
        dis.readFully(heights);
        byte[] flags = new byte[columns * rows];
        short[][] tiles = new short[columns * rows][];
        for (int cell = 0; cell < tiles.length; cell++) {
            flags[cell] = dis.readByte();
            tiles[cell] = new short[dis.readUnsignedByte()];
            for (int k = 0; k < tiles[cell].length; k++)
                tiles[cell][k] = dis.readShort();
        }
        Image image = null;
        byte[] png = GameScreen.loadData("/" + tilesetName, false);
        if (png != null)
            image = Image.createImage(png, 0, png.length);
        tileset = image;
        tilesetColumns = image != null && image.getWidth() >= 16 ? image.getWidth() / 16 : 1;
        tileHeights = heights;
        cellFlags = flags;
        cellTiles = tiles;
        mapColumns = columns;
        mapRows = rows;
        mapOffsetY = offsetY;
        mode = 0;
        loadedPkg = pkgId;
    }

    /** Reads a scene package from bytes; skipLength drops the leading s32 length first. */
    public static void readPackage(byte[] data, boolean skipLength) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (skipLength)
                dis.readInt();
            readPackage(dis);
        } finally {
            dis.close();
        }
    }

    /** After a package was read: the camera goes to the player and the background is redrawn. */
    public static void finishLoad() {
        lateUpdate();
        refresh = true;
    }

    /**
     * Last step of every package load: closes the kept file connection and, when the grid of the
     * requested package is in, starts the world, unless a script holds it (pending) to call reload.
     */
    public static void finishPackage(short loadedSlot) throws IOException {
        if (fileConn != null) {
            fileConn.close();
            fileConn = null;
            fileId = -1;
        }
        dataReady = false;
        if (loadedPkg == pkgId && loadedPkg != -1) {
            slot = loadedSlot;
            if (!pending)
                reload();
        }
    }

    /** Opens "s&lt;id&gt;.pkg" on the memory card; null when it does not exist. */
    public static DataInputStream openPackageStream(short id) {
        try {
            if (fileConn != null)
                fileConn.close();
            fileConn = (FileConnection) Connector.open(PackageSaveThread.basePath + "s" + id + ".pkg", Connector.READ_WRITE);
            fileId = id;
            if (fileConn.exists())
                return fileConn.openDataInputStream();
        } catch (IOException e) {
            fileConn = null;
            fileId = -1;
        }
        return null;
    }

    /** Opens "/s&lt;id&gt;.pkg" shipped in the jar; null when there is none. */
    public static DataInputStream openFallbackStream(short id) {
        InputStream is = CrownMIDlet.getResource("/s" + id + ".pkg");
        return is == null ? null : new DataInputStream(is);
    }

    /** Restarts the world on the loaded grid. */
    public static void reload() {
        if (loadedPkg == -1)
            return;
        locked = false;
        showHud = true;
        battleActive = true;
        lateUpdate();
        refresh = true;
    }

    /** One step of the resource load bar, never past limit. */
    public static void progress(int limit) {
        if (loadProgress < limit)
            loadProgress++;
    }

    public static void updateProgress(int value, int limit) {
        loadProgress = value < limit ? value : limit;
    }

    // ---- the way into a map or a battle ----

    /**
     * Packet 20/40: the player enters the scene of package {@code map} at cell (x, y) in mode
     * {@code enterMode}; battles for it may start from now on. The key identifies the scene on the
     * server and is not needed here. A package not loaded yet is read from the memory card or the
     * jar; when neither has it, the server's bytes follow in packet 20/42 (applyBattleData).
     */
    public static void startBattle(short map, short x, short y, int key, byte enterMode) {
        inBattle = true;
        Game.player.mapId = map;
        Game.player.path = null;
        Game.player.posX = (short) (x << 4);
        Game.player.posY = (short) ((y + 1) << 4);
        Game.player.setMode(enterMode);
        if (map != loadedPkg) {
            clearState();
            battleActive = false;
            locked = true;
            pkgId = map;
            new PackageSaveThread(new byte[0], map, (short) -1);
        } else {
            lateUpdate();
        }
    }

    /** Packet 20/42: the bytes of the scene package being entered; read and kept on the card. */
    public static void applyBattleData(byte[] data) {
        dataReady = true;
        new PackageSaveThread(data, pkgId, (short) -1);
    }

    /** Packet 20/85: the map's timed animations, a u8 count of TimedSprite states. */
    public static void handleBattleInfo(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        int count = dis.readUnsignedByte();
        clearEffects();
        for (int i = 0; i < count; i++) {
            TimedSprite effect = new TimedSprite();
            effect.readState(dis);
            effects.addElement(effect);
        }
        dis.close();
    }

    /** Packet 20/92: keeps the route graph just loaded, so that the next start has it. */
    public static void applyItemTableData(byte[] data) {
        Callback.writeRecord("CROWN_PATH_TABLE", data);
    }

    /** Plays animation {@code id} once where the player stands. */
    public static void playEffect(int id) {
        TimedSprite effect = new TimedSprite();
        effect.loaderKey = id;
        effect.repeatMode = 1;
        effect.maxRepeats = 1;
        effect.startTime = System.currentTimeMillis();
        effect.y = Game.player.posX;
        effect.width = Game.player.posY;
        effect.createSprite();
        effects.addElement(effect);
    }

    /** The battle view comes up: the player leaves the map view until hide. */
    public static void show() {
        shown = true;
        noticeShown = true;
        drawList = new Vector();
        Game.player.inWorldSpace = true;
    }

    public static void hide() {
        shown = false;
        Game.player.inWorldSpace = false;
        refresh = true;
    }

    /** Drops the map's actors, objects and animations (their avatars are shared, so only the references go). */
    public static void clearState() {
        synchronized (persons) {
            persons.removeAllElements();
        }
        monsters = new Monster[0];
        mapObjects = new MapObject[0];
        clearEffects();
        popupBanner = null;
        mapReady = false;
        gcRequested = true;
    }

    /** Leaves the world: nothing loaded, nothing running, no entries. */
    public static void resetState() {
        clearState();
        battleActive = false;
        locked = false;
        inBattle = false;
        shown = false;
        noticeShown = false;
        waveNumber = 0;
        selectedSlot = -1;
        entries.clear();
        cellTiles = new short[0][];
        cellFlags = new byte[0];
        tileHeights = new byte[0];
        tileset = null;
        background = null;
        mapColumns = 0;
        mapRows = 0;
        loadedPkg = -1;
    }

    /** Releases the animations' own avatars; one not loaded yet still shows the shared NPC one. */
    private static void clearEffects() {
        for (int i = 0; i < effects.size(); i++) {
            TimedSprite effect = (TimedSprite) effects.elementAt(i);
            if (effect.armed)
                effect.release();
        }
        effects.removeAllElements();
    }

    // ---- actor lookups ----

    public static Monster findMonster(int id) {
        Monster[] list = monsters;
        for (int i = 0; i < list.length; i++) {
            if (list[i].id == id)
                return list[i];
        }
        return null;
    }

    /** Adds a monster, replacing one with the same id. */
    public static void addMonster(Monster monster) {
        Monster[] list = monsters;
        for (int i = 0; i < list.length; i++) {
            if (list[i].id == monster.id) {
                list[i] = monster;
                return;
            }
        }
        Monster[] grown = new Monster[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = monster;
        monsters = grown;
    }

    public static void removeMonster(int id) {
        Monster[] list = monsters;
        for (int i = 0; i < list.length; i++) {
            if (list[i].id == id) {
                Monster[] shrunk = new Monster[list.length - 1];
                System.arraycopy(list, 0, shrunk, 0, i);
                System.arraycopy(list, i + 1, shrunk, i, list.length - i - 1);
                monsters = shrunk;
                return;
            }
        }
    }

    public static Person findPerson(int id) {
        synchronized (persons) {
            for (int i = 0; i < persons.size(); i++) {
                Person person = (Person) persons.elementAt(i);
                if (person.id == id)
                    return person;
            }
        }
        return null;
    }

    /** Any actor on the map by id: the player, another player, else a monster. */
    public static GameActor getUnit(int id) {
        if (Game.player != null && Game.player.id == id)
            return Game.player;
        GameActor actor = findPerson(id);
        return actor != null ? actor : findMonster(id);
    }

    // ---- world entries (packets 21/40-42) ----

    /**
     * Packet 21/40: an entry (int id, String text, int value, byte state) is added or replaced. An
     * entry for another player (name, level) brings its Person.readState blob: the player appears
     * on the map, or walks to where the blob puts it.
     */
    public static void handleWorldInfo(Packet packet) {
        SlotEntry entry = new SlotEntry();
        int id = packet.readInt();
        entry.text = packet.readString();
        entry.value = packet.readInt();
        entry.state = packet.readByte();
        entries.put(new Integer(id), entry);
        byte[] blob = packet.readBytes();
        if (blob.length == 0)
            return;
        synchronized (persons) {
            Person person = findPerson(id);
            if (person == null) {
                person = new Person();
                person.id = id;
                persons.addElement(person);
            }
            person.readState(new DataInputStream(new ByteArrayInputStream(blob)));
        }
    }

    /** Packet 21/41: the state of an entry changes (int id, byte state). */
    public static void handleBattleEvent(Packet packet) {
        SlotEntry entry = findEntry(packet.readInt());
        byte state = packet.readByte();
        if (entry != null)
            entry.state = state;
    }

    /** Packet 21/42: the entry goes, and the player of that id leaves the map. */
    public static void removeEntry(int id) {
        entries.remove(new Integer(id));
        if (selectedSlot == id)
            selectedSlot = -1;
        synchronized (persons) {
            Person person = findPerson(id);
            if (person != null)
                persons.removeElement(person);
        }
    }

    public static SlotEntry findEntry(int id) {
        return (SlotEntry) entries.get(new Integer(id));
    }

    /** State of an entry, -1 when there is none. */
    public static int slotState(int id) {
        SlotEntry entry = findEntry(id);
        return entry == null ? -1 : entry.state;
    }

    public static void select(int id) {
        selectedSlot = id;
    }

    /** Packet 20/9 with its refresh flag: every monster's task mark goes before the new ones are set. */
    public static void clearTaskLabels() {
        Monster[] list = monsters;
        for (int i = 0; i < list.length; i++) {
            list[i].removeBubble("TASK_LABEL");
            list[i].state2 = 0;
        }
    }

    // ---- tick ----

    /** The map's actors and animations advance one tick. */
    public static void tickWorld() {
        resetCount++;
        Monster[] list = monsters;
        for (int i = 0; i < list.length; i++)
            list[i].update();
        synchronized (persons) {
            for (int i = 0; i < persons.size(); i++)
                ((GameActor) persons.elementAt(i)).update();
        }
        for (int i = 0; i < effects.size(); i++)
            ((TimedSprite) effects.elementAt(i)).update();
    }

    /**
     * Collects the actors to draw, far (small foot line) first; none while the battle view is up,
     * which draws its own units over the map.
     */
    public static void update() {
        Vector list = new Vector();
        if (shown) {
            drawList = list;
            return;
        }
        addDrawn(list, Game.player);
        synchronized (persons) {
            for (int i = 0; i < persons.size(); i++)
                addDrawn(list, (GameActor) persons.elementAt(i));
        }
        Monster[] monsterList = monsters;
        for (int i = 0; i < monsterList.length; i++)
            addDrawn(list, monsterList[i]);
        drawList = list;
    }

    private static void addDrawn(Vector list, GameActor actor) {
        if (actor == null || actor.sprite == null || !actor.visible)
            return;
        insertByFoot(list, actor);
        if (actor.getBody() != null && actor.getBody().sprite != null)
            insertByFoot(list, actor.getBody());
    }

    private static void insertByFoot(Vector list, GameActor actor) {
        int i = list.size();
        while (i > 0 && ((GameActor) list.elementAt(i - 1)).posY > actor.posY)
            i--;
        list.insertElementAt(actor, i);
    }

    /** The camera follows the player, kept inside the map (a map smaller than the screen is centred). */
    public static void lateUpdate() {
        if (Game.player == null)
            return;
        cameraX = follow(Game.player.posX + 8, GameScreen.screenWidth, mapColumns << 4);
        cameraY = follow(Game.player.posY - 16, GameScreen.screenHeight, (mapRows << 4) + mapOffsetY);
    }

    private static int follow(int centre, int view, int size) {
        if (size <= view)
            return (size - view) / 2;
        int start = centre - (view >> 1);
        if (start < 0)
            return 0;
        return start > size - view ? size - view : start;
    }

    public static int getCameraY() {
        return cameraY;
    }

    /** End of a world frame: finished animations are released. */
    public static void endFrame() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            TimedSprite effect = (TimedSprite) effects.elementAt(i);
            if (effect.isFinished()) {
                effect.release();
                effects.removeElementAt(i);
            }
        }
    }

    // ---- draw ----

    private static void drawTile(Graphics g, short tile, int cell) {
        if (tile < 0 || tileset == null || mapColumns == 0)
            return;
        int sx = (tile % tilesetColumns) << 4;
        int sy = (tile / tilesetColumns) << 4;
        if (sy + 16 > tileset.getHeight())
            return;
        g.drawRegion(tileset, sx, sy, 16, 16, 0,
            (cell % mapColumns << 4) - cameraX, (cell / mapColumns << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the cells under the screen, all layers, into the cached background when it is stale. */
    private static void drawGround(Graphics g) {
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        if (background == null || background.getWidth() != width || background.getHeight() != height)
            background = Image.createImage(width, height);
        if (refresh || backgroundX != cameraX || backgroundY != cameraY) {
            Graphics bg = background.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, width, height);
            int firstColumn = cameraX > 0 ? cameraX >> 4 : 0;
            int lastColumn = (cameraX + width) >> 4;
            int firstRow = cameraY > 0 ? cameraY >> 4 : 0;
            int lastRow = (cameraY + height) >> 4;
            if (lastColumn >= mapColumns)
                lastColumn = mapColumns - 1;
            if (lastRow >= mapRows)
                lastRow = mapRows - 1;
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    int cell = row * mapColumns + column;
                    short[] tiles = cellTiles[cell];
                    for (int k = 0; k < tiles.length; k++)
                        drawTile(bg, tiles[k], cell);
                }
            }
            backgroundX = cameraX;
            backgroundY = cameraY;
            refresh = false;
        }
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Redraws the tiles listed in hits (cell | layer << 16) over what was drawn last. */
    private static void drawHits(Graphics g, int[] hits, int count) {
        for (int i = 0; i < count; i++) {
            int cell = hits[i] & 0xffff;
            int layer = (hits[i] >> 16) & 0xff;
            if (cell < cellTiles.length && layer < cellTiles[cell].length)
                drawTile(g, cellTiles[cell][layer], cell);
        }
    }

    /**
     * The map: ground, map objects, then the actors by foot line, each followed by the tiles that
     * stand in front of it, then the timed animations (unless displayQuality asks for less).
     */
    public static void drawPanels(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawGround(g);
        MapObject[] objects = mapObjects;
        for (int i = 0; i < objects.length; i++) {
            objects[i].drawSprite(g);
            drawHits(g, MapObject.hitIndices, objects[i].collectNearby());
        }
        Vector list = drawList;
        for (int i = 0; i < list.size(); i++) {
            GameActor actor = (GameActor) list.elementAt(i);
            actor.paint(g);
            drawHits(g, TileHitScanner.hitBuffer, actor.getTileIndex((byte) 0));
        }
        if (displayQuality == 0) {
            for (int i = 0; i < effects.size(); i++)
                ((TimedSprite) effects.elementAt(i)).render(g);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /** Labels and bubbles over the map: the actors' and the map objects'. */
    public static void drawMenus(Graphics g) {
        Vector list = drawList;
        for (int i = 0; i < list.size(); i++)
            ((GameActor) list.elementAt(i)).paintBubbles(g);
        MapObject[] objects = mapObjects;
        for (int i = 0; i < objects.length; i++)
            objects[i].drawLabel(g);
    }

    /** The minimap inside the HUD box: monsters yellow, other players white, the player red. */
    public static void drawBottom(Graphics g) {
        int size = (AppState.margin << 1) - 9;
        int left = GameScreen.panelX - AppState.margin + 8;
        int top = GameScreen.panelY - AppState.margin + 5;
        int mapWidth = mapColumns << 4;
        int mapHeight = mapRows << 4;
        if (size <= 0 || mapWidth == 0 || mapHeight == 0)
            return;
        int scale = mapWidth > mapHeight ? mapWidth : mapHeight;
        g.setClip(left, top, size, size);
        g.setColor(0xffff00);
        Monster[] list = monsters;
        for (int i = 0; i < list.length; i++) {
            if (list[i].visible)
                g.fillRect(left + list[i].posX * size / scale, top + list[i].posY * size / scale, 2, 2);
        }
        g.setColor(0xffffff);
        synchronized (persons) {
            for (int i = 0; i < persons.size(); i++) {
                GameActor person = (GameActor) persons.elementAt(i);
                g.fillRect(left + person.posX * size / scale, top + person.posY * size / scale, 2, 2);
            }
        }
        g.setColor(0xff0000);
        g.fillRect(left + Game.player.posX * size / scale - 1, top + Game.player.posY * size / scale - 1, 3, 3);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /** With the minimap hidden: the player's cell at the top right. */
    public static void drawStatus(Graphics g) {
        String text = (Game.player.posX >> 4) + "," + ((Game.player.posY >> 4) - 1);
        UiHelper.drawOutlinedStringDefault(g, text, GameScreen.screenWidth - 5, GameScreen.panelY,
            0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
    }
}
