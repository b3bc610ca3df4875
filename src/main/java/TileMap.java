/*
 * Holds one loaded map as three per-cell byte layers plus its tile set and sprite set, answers
 * cell lookups and edits, and draws the map each frame. loadMap reads everything from /bin/map.bin
 * and sizes the off-screen buffer, so it must run before drawMap. drawMap blits background tiles
 * from a buffer that wraps in both directions and is redrawn only where the view scrolled.
 * drawSprites then walks the visible cells to paint build-layer sprites, actor groups and bullets.
 * Layer writes change only the arrays; a tile change shows once refreshTiles redraws that cell.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Actor groups referenced from the build layer: group g holds groupSizes[g] ids in
     * groupIds[g*5] to groupIds[g*5+4]. Ids below 120 index GameScreen.actors, and the rest index
     * GameScreen.heroes at id - 120.
     */
    public static byte[] groupSizes = new byte[121];
    public static short[] groupIds = new short[605];
    public static byte markedCount;
    public static short[] markedCells = new short[121];
    private static short mapWidth;
    private static short mapHeight;
    public static byte tileWidth;
    public static byte tileHeight;
    public static short pixelWidth;
    public static short pixelHeight;
    /**
     * Tile layer: values from 0 up index tileGroupIndex pairs, and negative values draw nothing.
     */
    private static byte[] layerTiles;
    /**
     * Build layer: -1 is empty, 0 and up is a sprite group, and -2 down to -127 is actor group
     * -value - 2, so -5 is group 3.
     */
    private static byte[] layerBuild;
    /**
     * Data layer: positive values block movement, negative values name bullet pool slot value +
     * 127, and zero is neither.
     */
    private static byte[] layerData;
    private static byte objectCount;
    private static Frame[] tileObjects;
    /**
     * Pairs of (object index, frame index) into tileObjects, chosen by a tile's group.
     */
    private static byte[] tileGroupTable;
    private static byte[] tileGroupIndex;
    private static byte spriteCount;
    private static Frame[] sprites;
    private static byte[] spriteTable;
    /**
     * Each group is a run of four-byte entries: spriteTable entry, transform, x offset, y offset.
     */
    private static byte[][] spriteGroups;
    private static int viewX;
    private static int viewY;
    /**
     * Visible cell range and sub-tile pixel offset, set by drawMap and widened by drawSprites;
     * drawMap recomputes them on every call.
     */
    private static int cellX;
    private static int cellY;
    private static int offsetX;
    private static int offsetY;
    private static int endCellX;
    private static int endCellY;
    private static byte cellsPerScreenX;
    private static byte cellsPerScreenY;
    /**
     * Triples of (bullet slot, screen x, screen y) for deferred bullets, with room for eight.
     */
    private static int[] spriteDrawBuffer = new int[24];
    private static short spriteDrawCount;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Cell range the buffer currently holds; updateViewport compares it with the new range to find
     * scrolled-in columns and rows.
     */
    private static int cachedCellX;
    private static int cachedEndCellX;
    private static int cachedCellY;
    private static int cachedEndCellY;
    /**
     * When set, the next drawMap redraws the whole visible range into the buffer and then clears
     * the flag.
     */
    private static boolean bufferDirty;
    
    /**
     * Paints everything that sits on cells over the blitted background, in row-major order so
     * later rows overlap earlier ones. Bullets without flag 0x2 wait for a second pass so they
     * land on top of all cells.
     */
    private static void drawSprites(final Graphics graphics) {
        TileMap.spriteDrawCount = 0;
        final int startCellY = TileMap.cellY;
        final int startCellX = TileMap.cellX;
        // Widens the scan by two cells on every side so sprites anchored just off-screen that
        // reach into view are still drawn; screen positions stay relative to the unwidened start.
        TileMap.cellY -= 2;
        TileMap.endCellY += 2;
        TileMap.cellX -= 2;
        TileMap.endCellX += 2;
        for (int i = TileMap.cellY; i < TileMap.endCellY; ++i) {
            // Rows and columns outside the map are skipped at the low end and end the loop at the
            // high end.
            if (i >= 0) {
                if (i >= TileMap.mapHeight) {
                    break;
                }
                final int rowBase = i * TileMap.mapWidth;
                for (int j = TileMap.cellX; j < TileMap.endCellX; ++j) {
                    if (j >= 0) {
                        if (j >= TileMap.mapWidth) {
                            break;
                        }
                        final int index = rowBase + j;
                        byte cell;
                        if ((cell = TileMap.layerBuild[index]) != -1) {
                            if (cell > -1) {
                                drawSpriteGroup(graphics, (j - startCellX) * TileMap.tileWidth + TileMap.offsetX, (i - startCellY) * TileMap.tileHeight + TileMap.offsetY, cell);
                            }
                            else if (cell > -128) {
                                // values below -1 refer to a group of actors standing on this cell
                                final int group = -cell - 2;
                                for (int l = 0; l < TileMap.groupSizes[group]; ++l) {
                                    short id;
                                    Actor actor;
                                    // Actors paint at their own pixel position minus the view
                                    // origin, not at the cell corner.
                                    if ((id = TileMap.groupIds[group * 5 + l]) < 120) {
                                        actor = GameScreen.actors[id];
                                    }
                                    else {
                                        actor = GameScreen.heroes[id - 120];
                                    }
                                    actor.paint(graphics, actor.data[8] - TileMap.viewX, actor.data[9] - TileMap.viewY);
                                }
                            }
                        }
                        if ((cell = TileMap.layerData[index]) < 0) {
                            // Maps -127 to slot 0 and -1 to slot 126, so -120 is slot 7.
                            final int bulletIndex = cell + 127;
                            Bullet bullet;
                            if (((bullet = Bullet.pool[bulletIndex]).flags & 0x2) == 0x2) {
                                bullet.render(graphics, Bullet.pool[bulletIndex].posX - TileMap.viewX, Bullet.pool[bulletIndex].posY - TileMap.viewY);
                            }
                            else {
                                // drawn after all cells, on top of the map
                                TileMap.spriteDrawBuffer[TileMap.spriteDrawCount++] = bulletIndex;
                                TileMap.spriteDrawBuffer[TileMap.spriteDrawCount++] = Bullet.pool[bulletIndex].posX - TileMap.viewX;
                                TileMap.spriteDrawBuffer[TileMap.spriteDrawCount++] = Bullet.pool[bulletIndex].posY - TileMap.viewY;
                            }
                        }
                    }
                }
            }
        }
        int pos = 0;
        while (pos < TileMap.spriteDrawCount) {
            Bullet.pool[TileMap.spriteDrawBuffer[pos++]].render(graphics, TileMap.spriteDrawBuffer[pos++], TileMap.spriteDrawBuffer[pos++]);
        }
    }
    
    /**
     * Draws each four-byte entry at the cell corner plus its (dx, dy), looking the entry up in
     * spriteTable for the Frame and frame index. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawSpriteGroup(final Graphics graphics, final int x, final int y, final int group) {
        for (int i = TileMap.spriteGroups[group].length >> 2, j = 0; j < i; ++j) {
            int pos = j << 2;
            final byte entry = TileMap.spriteGroups[group][pos++];
            final byte transform = TileMap.spriteGroups[group][pos++];
            final byte dx = TileMap.spriteGroups[group][pos++];
            final byte dy = TileMap.spriteGroups[group][pos];
            int tableIndex = entry << 1;
            final byte spriteIndex = TileMap.spriteTable[tableIndex++];
            TileMap.sprites[spriteIndex].draw(graphics, TileMap.spriteTable[tableIndex], x + dx, y + dy, 20, transform);
        }
    }
    
    /**
     * Reads map mapIndex, plus the tile set and sprite set it names, from one resource made of
     * offset tables followed by data. Each skip assumes the offsets are cumulative and that a
     * block ends where the next begins. With mapOffsets {0, 300, 700, 1000} and mapIndex 1, it
     * skips 300, reads the map, then skips 1000 - 700 = 300 to reach the tile-set table. Any
     * exception is printed, and computeCellCounts still runs.
     */
    public static final void loadMap(final int mapIndex) {
        try {
            final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/map.bin"));
            // every section starts with an offset table; skip to the wanted entry, then past the remaining ones
            final int[] sectionOffsets = new int[stream.readByte() + 1];
            for (int i = 0; i < sectionOffsets.length; ++i) {
                sectionOffsets[i] = stream.readInt();
            }
            final int[] mapOffsets = new int[stream.readByte() + 1];
            for (int j = 0; j < mapOffsets.length; ++j) {
                mapOffsets[j] = stream.readInt();
            }
            stream.skip(mapOffsets[mapIndex]);
            // Width and height are read unsigned, so each can be up to 255 cells.
            TileMap.mapWidth = (short)(stream.readByte() & 0xFF);
            TileMap.mapHeight = (short)(stream.readByte() & 0xFF);
            TileMap.tileWidth = stream.readByte();
            TileMap.tileHeight = stream.readByte();
            TileMap.pixelWidth = (short)(TileMap.mapWidth * TileMap.tileWidth);
            TileMap.pixelHeight = (short)(TileMap.mapHeight * TileMap.tileHeight);
            final byte tileSetIndex = stream.readByte();
            final byte spriteSetIndex = stream.readByte();
            stream.readFully(TileMap.layerTiles = new byte[TileMap.mapWidth * TileMap.mapHeight]);
            stream.readFully(TileMap.layerBuild = new byte[TileMap.mapWidth * TileMap.mapHeight]);
            stream.readFully(TileMap.layerData = new byte[TileMap.mapWidth * TileMap.mapHeight]);
            // Skips the maps after this one; the last offset marks the end of all map data.
            stream.skip(mapOffsets[mapOffsets.length - 1] - mapOffsets[mapIndex + 1]);
            final int[] tileSetOffsets = new int[stream.readByte() + 1];
            for (int k = 0; k < tileSetOffsets.length; ++k) {
                tileSetOffsets[k] = stream.readInt();
            }
            stream.skip(tileSetOffsets[tileSetIndex]);
            TileMap.objectCount = stream.readByte();
            TileMap.tileObjects = new Frame[TileMap.objectCount];
            for (int l = 0; l < TileMap.objectCount; ++l) {
                (TileMap.tileObjects[l] = Frame.load(stream)).prepare(true);
            }
            // Count bytes give entries, so they are shifted by one for two-byte pairs and by two
            // for four-byte sprite-group entries.
            stream.readFully(TileMap.tileGroupTable = new byte[stream.readByte() << 1]);
            stream.readFully(TileMap.tileGroupIndex = new byte[stream.readByte() << 1]);
            stream.skip(tileSetOffsets[tileSetOffsets.length - 1] - tileSetOffsets[tileSetIndex + 1]);
            final int[] spriteSetOffsets = new int[stream.readByte() + 1];
            for (int i = 0; i < spriteSetOffsets.length; ++i) {
                spriteSetOffsets[i] = stream.readInt();
            }
            stream.skip(spriteSetOffsets[spriteSetIndex]);
            TileMap.spriteCount = stream.readByte();
            TileMap.sprites = new Frame[TileMap.spriteCount];
            for (int i = 0; i < TileMap.spriteCount; ++i) {
                (TileMap.sprites[i] = Frame.load(stream)).prepare(true);
            }
            stream.readFully(TileMap.spriteTable = new byte[stream.readByte() << 1]);
            TileMap.spriteGroups = new byte[stream.readByte()][];
            for (int i = 0; i < TileMap.spriteGroups.length; ++i) {
                TileMap.spriteGroups[i] = new byte[stream.readByte() << 2];
                stream.readFully(TileMap.spriteGroups[i]);
            }
            stream.skip(spriteSetOffsets[spriteSetOffsets.length - 1] - spriteSetOffsets[spriteSetIndex + 1]);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        computeCellCounts();
    }
    
    /**
     * Cells needed to cover the screen: the rounded-up tile count plus one for the partly shown
     * cell when the view is not tile-aligned. A 176-pixel width with 16-pixel tiles gives 11 + 1 =
     * 12, and 130 pixels gives 9 + 1 = 10.
     */
    private static void computeCellCounts() {
        TileMap.cellsPerScreenX = (byte)(GameScreen.SCREEN_WIDTH / TileMap.tileWidth);
        TileMap.cellsPerScreenY = (byte)(GameScreen.SCREEN_HEIGHT / TileMap.tileHeight);
        if (GameScreen.SCREEN_WIDTH % TileMap.tileWidth != 0) {
            ++TileMap.cellsPerScreenX;
        }
        if (GameScreen.SCREEN_HEIGHT % TileMap.tileHeight != 0) {
            ++TileMap.cellsPerScreenY;
        }
        ++TileMap.cellsPerScreenX;
        ++TileMap.cellsPerScreenY;
        // A newly loaded map makes the buffered tiles stale, so the next drawMap redraws them all.
        TileMap.bufferDirty = true;
        createBuffer();
    }
    
    /**
     * Converts a pixel position to a cell index, row times mapWidth plus column: with 16-pixel
     * tiles and mapWidth 30, (35, 20) is row 1, column 2, index 32. Layers other than 0 to 2 yield
     * -1.
     */
    public static final byte getLayerValue(final byte layer, final int x, final int y) {
        switch (layer) {
            case 0: {
                return TileMap.layerTiles[y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth];
            }
            case 1: {
                return TileMap.layerBuild[y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth];
            }
            case 2: {
                return TileMap.layerData[y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth];
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Writes a layer value at a pixel position and returns the cell index, or -1 when the value or
     * layer is rejected. Tile values must be below the number of tileGroupIndex pairs, and build
     * values below the number of sprite groups. Negative values always pass, so -1 and actor-group
     * codes can be written, and the data layer has no limit.
     */
    public static final short setLayerValue(final byte layer, final int x, final int y, final byte value) {
        int maxValue = 0;
        if (layer == 0) {
            maxValue = TileMap.tileGroupIndex.length >> 1;
        }
        else if (layer == 1) {
            maxValue = TileMap.spriteGroups.length;
            // Writing a build value over a cell that already holds a sprite group only logs a
            // message; the write still happens.
            if (getLayerValue((byte)1, x, y) > -1) {
                System.out.println("setBuild(): ERROR for Bullet!");
            }
        }
        // For any other layer maxValue stays 0, so values from 0 up are rejected here, and
        // negative ones get -1 from the default case below.
        if (layer != 2 && value > maxValue - 1) {
            System.out.println(new StringBuffer().append("ERROR! setLayerData():value is invalid, exceed the max index, oprate \"").append((layer == 0) ? "MAP" : ((layer == 1) ? "BUILD" : "DATA")).append("\", value=").append(value).toString());
            return -1;
        }
        final int index = y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth;
        switch (layer) {
            case 0: {
                TileMap.layerTiles[index] = value;
                break;
            }
            case 1: {
                TileMap.layerBuild[index] = value;
                break;
            }
            case 2: {
                TileMap.layerData[index] = value;
                break;
            }
            default: {
                return -1;
            }
        }
        return (short)index;
    }
    
    /**
     * Same checks as setLayerValue, but addressed by column and row and without the occupied-cell
     * message.
     */
    public static final short setLayerValueByIndex(final byte layer, final int column, final int row, final byte value) {
        int maxValue = 0;
        if (layer == 0) {
            maxValue = TileMap.tileGroupIndex.length >> 1;
        }
        else if (layer == 1) {
            maxValue = TileMap.spriteGroups.length;
        }
        if (layer != 2 && value > maxValue - 1) {
            System.out.println(new StringBuffer().append("ERROR! setLayerData():value is invalid, exceed the max index, oprate \"").append((layer == 0) ? "MAP" : ((layer == 1) ? "BUILD" : "DATA")).append("\", value=").append(value).toString());
            return -1;
        }
        final int index = row * TileMap.mapWidth + column;
        switch (layer) {
            case 0: {
                TileMap.layerTiles[index] = value;
                break;
            }
            case 1: {
                TileMap.layerBuild[index] = value;
                break;
            }
            case 2: {
                TileMap.layerData[index] = value;
                break;
            }
            default: {
                return -1;
            }
        }
        return (short)index;
    }
    
    /**
     * Same checks again for a flat cell index, which is returned unchanged on success.
     */
    public static final short setLayerValueAt(final byte layer, final short index, final byte value) {
        int maxValue = 0;
        if (layer == 0) {
            maxValue = TileMap.tileGroupIndex.length >> 1;
        }
        else if (layer == 1) {
            maxValue = TileMap.spriteGroups.length;
        }
        if (layer != 2 && value > maxValue - 1) {
            System.out.println(new StringBuffer().append("ERROR! setLayerData():value is invalid, exceed the max index, oprate \"").append((layer == 0) ? "MAP" : ((layer == 1) ? "BUILD" : "DATA")).append("\", value=").append(value).toString());
            return -1;
        }
        switch (layer) {
            case 0: {
                TileMap.layerTiles[index] = value;
                break;
            }
            case 1: {
                TileMap.layerBuild[index] = value;
                break;
            }
            case 2: {
                TileMap.layerData[index] = value;
                break;
            }
            default: {
                return -1;
            }
        }
        return index;
    }
    
    /**
     * Decides whether the cell under a pixel blocks movement. A positive data value blocks, an
     * empty build cell does not, and sprite-group cells and codes from -122 down block outright.
     */
    public static final boolean isBlocked(final int x, final int y) {
        int index;
        // Only indexes past the end are caught; they are logged and count as open.
        if ((index = y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth) >= TileMap.layerData.length) {
            System.out.println(new StringBuffer().append("map cell index error:").append(index).append(">=").append("phyData length").append(TileMap.layerData.length).toString());
            return false;
        }
        final byte physics;
        if ((physics = TileMap.layerData[index]) > 0) {
            return true;
        }
        final byte build;
        if ((build = TileMap.layerBuild[index]) == -1) {
            return false;
        }
        // Build codes -2 to -121 are actor groups 0 to 119.
        if (build <= -2 && -122 < build) {
            final int group = -build - 2;
            // A group with all five slots filled blocks without checking its members.
            if (TileMap.groupSizes[group] == 5) {
                return true;
            }
            Actor actor = null;
            for (int i = 0; i < TileMap.groupSizes[group]; ++i) {
                short id;
                if ((id = TileMap.groupIds[group * 5 + i]) < 120) {
                    actor = GameScreen.actors[id];
                }
                else {
                    actor = GameScreen.heroes[id - 120];
                }
                // The scan stops at the first empty actor slot and reports the cell open;
                // otherwise it blocks as soon as a member's data[4] is neither 0 nor 100.
                if (actor == null) {
                    return false;
                }
                final short status;
                if ((status = actor.data[4]) != 0 && status != 100) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * Drops all map, tile-set and sprite-set references and requests garbage collection; the
     * off-screen buffer is kept, and any lookup or draw needs a new loadMap first.
     */
    public static final void releaseMapData() {
        TileMap.layerTiles = null;
        TileMap.layerBuild = null;
        TileMap.layerData = null;
        if (TileMap.tileObjects != null) {
            for (int i = 0; i < TileMap.objectCount; ++i) {
                TileMap.tileObjects[i] = null;
            }
            TileMap.tileObjects = null;
        }
        TileMap.tileGroupTable = null;
        TileMap.tileGroupIndex = null;
        if (TileMap.sprites != null) {
            for (int j = 0; j < TileMap.spriteCount; ++j) {
                TileMap.sprites[j] = null;
            }
            TileMap.sprites = null;
        }
        TileMap.spriteTable = null;
        TileMap.spriteGroups = (byte[][])null;
        System.gc();
    }
    
    /**
     * Draws the view whose top-left world pixel is (x, y). World pixels map to buffer pixels
     * modulo the buffer size, so the screen rectangle can wrap across the buffer's edges. With a
     * 192-pixel buffer, a 176-pixel screen and x = 100, srcX is 100 and wrapX is 276 % 192 = 84.
     * Buffer columns 100 to 191 then fill screen columns 0 to 91, and buffer columns 0 to 83 fill
     * screen columns 92 to 175.
     */
    public static final void drawMap(final Graphics graphics, final int x, final int y) {
        TileMap.viewX = x;
        TileMap.viewY = y;
        TileMap.cellY = y / TileMap.tileHeight;
        TileMap.cellX = x / TileMap.tileWidth;
        TileMap.endCellY = TileMap.cellY + TileMap.cellsPerScreenY;
        TileMap.endCellX = TileMap.cellX + TileMap.cellsPerScreenX;
        TileMap.offsetY = -(y % TileMap.tileHeight);
        TileMap.offsetX = -(x % TileMap.tileWidth);
        final int srcX = x % TileMap.bufferWidth;
        final int srcY = y % TileMap.bufferHeight;
        final int wrapX = (x + GameScreen.SCREEN_WIDTH) % TileMap.bufferWidth;
        final int wrapY = (y + GameScreen.SCREEN_HEIGHT) % TileMap.bufferHeight;
        // Only the forced full refresh happens here; scrolled-in cells reach the buffer through a
        // separate updateViewport call with force false.
        if (TileMap.bufferDirty) {
            updateViewport(x, y, TileMap.bufferDirty);
            TileMap.bufferDirty = !TileMap.bufferDirty;
        }
        // the buffer wraps around, so the screen is drawn from up to four pieces
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                blitBuffer(graphics, srcX, srcY, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, 0, 0);
            }
            else {
                blitBuffer(graphics, srcX, srcY, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT - wrapY, 0, 0);
                blitBuffer(graphics, srcX, 0, GameScreen.SCREEN_WIDTH, wrapY, 0, GameScreen.SCREEN_HEIGHT - wrapY);
            }
        }
        else if (wrapY > srcY) {
            blitBuffer(graphics, srcX, srcY, GameScreen.SCREEN_WIDTH - wrapX, GameScreen.SCREEN_HEIGHT, 0, 0);
            blitBuffer(graphics, 0, srcY, wrapX, GameScreen.SCREEN_HEIGHT, GameScreen.SCREEN_WIDTH - wrapX, 0);
        }
        else {
            blitBuffer(graphics, srcX, srcY, GameScreen.SCREEN_WIDTH - wrapX, GameScreen.SCREEN_HEIGHT - wrapY, 0, 0);
            blitBuffer(graphics, srcX, 0, GameScreen.SCREEN_WIDTH - wrapX, wrapY, 0, GameScreen.SCREEN_HEIGHT - wrapY);
            blitBuffer(graphics, 0, srcY, wrapX, GameScreen.SCREEN_HEIGHT - wrapY, GameScreen.SCREEN_WIDTH - wrapX, 0);
            blitBuffer(graphics, 0, 0, wrapX, wrapY, GameScreen.SCREEN_WIDTH - wrapX, GameScreen.SCREEN_HEIGHT - wrapY);
        }
        // Must follow the blits, and relies on the cell fields set at the top of this call.
        drawSprites(graphics);
    }
    
    /**
     * Sizes the wrapping buffer to the screen plus spare tiles, always a whole number of tiles so
     * wrapped draw positions stay aligned. A width of 176 with 16-pixel tiles gives 192, and 130
     * gives (8 + 2) * 16 = 160. The image is recreated only when the size changes.
     */
    private static void createBuffer() {
        final int width;
        if (GameScreen.SCREEN_WIDTH % TileMap.tileWidth == 0) {
            width = GameScreen.SCREEN_WIDTH + TileMap.tileWidth;
        }
        else {
            width = (GameScreen.SCREEN_WIDTH / TileMap.tileWidth + 2) * TileMap.tileWidth;
        }
        final int height;
        if (GameScreen.SCREEN_HEIGHT % TileMap.tileHeight == 0) {
            height = GameScreen.SCREEN_HEIGHT + 2 * TileMap.tileHeight;
        }
        else {
            height = (GameScreen.SCREEN_HEIGHT / TileMap.tileHeight + 2) * TileMap.tileHeight;
        }
        if (width != TileMap.bufferWidth || height != TileMap.bufferHeight) {
            TileMap.bufferWidth = width;
            TileMap.bufferHeight = height;
            TileMap.bufferImage = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.bufferGraphics = TileMap.bufferImage.getGraphics();
        }
    }
    
    public static final void releaseBuffer() {
        TileMap.bufferGraphics = null;
        TileMap.bufferImage = null;
    }
    
    /**
     * Brings the buffer up to date for a view at (x, y), over the inclusive cell range from startX
     * to startX + ceil(SCREEN_WIDTH / tileWidth) and from startY to startY + SCREEN_HEIGHT /
     * tileHeight + 1. force redraws the whole range. Otherwise only new columns are redrawn across
     * the new row range, and new rows across the new column range, which also covers the corner
     * after a diagonal scroll.
     */
    public static final void updateViewport(final int x, final int y, final boolean force) {
        final int startX = x / TileMap.tileWidth;
        final int endX = startX + (TileMap.tileWidth + GameScreen.SCREEN_WIDTH - 1) / TileMap.tileWidth;
        final int startY = y / TileMap.tileHeight;
        final int endY = startY + GameScreen.SCREEN_HEIGHT / TileMap.tileHeight + 1;
        if (force) {
            refreshTiles(startX, startY, endX, endY);
            TileMap.cachedCellX = startX;
            TileMap.cachedCellY = startY;
            TileMap.cachedEndCellX = endX;
            TileMap.cachedEndCellY = endY;
        }
        // only the columns and rows that scrolled into view are redrawn
        if (TileMap.cachedCellX != startX || TileMap.cachedEndCellX != endX) {
            int from;
            int to;
            // Scrolling right with cached columns 3 to 14 and new columns 4 to 15 redraws only
            // column 15; scrolling left redraws from the new start up to the old start minus one.
            if (TileMap.cachedCellX < startX) {
                from = TileMap.cachedEndCellX + 1;
                to = endX;
            }
            else {
                from = startX;
                to = TileMap.cachedCellX - 1;
            }
            refreshTiles(from, startY, to, endY);
            TileMap.cachedCellX = startX;
            TileMap.cachedEndCellX = endX;
        }
        if (TileMap.cachedCellY != startY || TileMap.cachedEndCellY != endY) {
            int from;
            int to;
            if (TileMap.cachedCellY < startY) {
                from = TileMap.cachedEndCellY + 1;
                to = endY;
            }
            else {
                from = startY;
                to = TileMap.cachedCellY - 1;
            }
            refreshTiles(startX, from, endX, to);
            TileMap.cachedCellY = startY;
            TileMap.cachedEndCellY = endY;
        }
    }
    
    /**
     * Clamps the inclusive range to the map and redraws those cells into the buffer at their
     * wrapped positions. Each tile goes through tileGroupIndex to a (group, transform) pair, then
     * through tileGroupTable to an object and frame. A negative tile value draws nothing, so that
     * buffer cell keeps whatever it held.
     */
    private static void refreshTiles(int startX, int startY, int endX, int endY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX >= TileMap.mapWidth) {
            endX = TileMap.mapWidth - 1;
        }
        if (endY >= TileMap.mapHeight) {
            endY = TileMap.mapHeight - 1;
        }
        // Start positions are cell pixel coordinates modulo the buffer size; stepping past an edge
        // subtracts the buffer size, which stays tile-aligned because the buffer is a whole number
        // of tiles.
        int drawY = startY * TileMap.tileHeight % TileMap.bufferHeight;
        for (int i = startY; i <= endY; ++i) {
            int drawX = startX * TileMap.tileWidth % TileMap.bufferWidth;
            for (int j = startX; j <= endX; ++j) {
                byte tile;
                if ((tile = TileMap.layerTiles[TileMap.mapWidth * i + j]) > -1) {
                    final byte group = TileMap.tileGroupIndex[tile << 1];
                    final byte transform = TileMap.tileGroupIndex[(tile << 1) + 1];
                    int tableIndex = group << 1;
                    final byte objectIndex = TileMap.tileGroupTable[tableIndex++];
                    final byte frameIndex = TileMap.tileGroupTable[tableIndex];
                    TileMap.tileObjects[objectIndex].draw(TileMap.bufferGraphics, frameIndex, drawX, drawY, 20, transform);
                }
                if ((drawX += TileMap.tileWidth) >= TileMap.bufferWidth) {
                    drawX -= TileMap.bufferWidth;
                }
            }
            if ((drawY += TileMap.tileHeight) >= TileMap.bufferHeight) {
                drawY -= TileMap.bufferHeight;
            }
        }
    }
    
    /**
     * Copies one buffer rectangle to the screen by clipping to the destination and drawing the
     * whole image shifted by destination minus source. It then resets the clip to the full screen,
     * replacing any clip set before.
     */
    private static void blitBuffer(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(TileMap.bufferImage, destX - srcX, destY - srcY, 20);
        graphics.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }
}
