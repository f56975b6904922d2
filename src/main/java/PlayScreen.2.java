/*
 * Builds the playable state of a level from a packed data resource. loadLevel reads the header,
 * tile layers, the per-tile flag grid and every object kind in one fixed stream order. It then
 * files items and objects into screen-sized blocks, loads the images they need, and sets up
 * camera, goal icon, parallax strips and music through playStageMusic. Blocks are 8 tiles wide and
 * ROWS_PER_BLOCK tiles tall, and each object is listed with a category tag so later lookups need
 * only the blocks near the view. mapTileFlags gets one bit per feature, and keys of the form
 * (column << 7) + row tie a flagged tile back to its object.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-level state as parallel arrays and counters. Most arrays are replaced on each
 * loadLevel, while the image arrays created by the field initialisers persist across levels.
 */
public final class PlayScreen extends Screen {
    private int stepCounter;
    /**
     * Three rows of two counts, filled directly from the stream after the goal data on every load.
     */
    private byte[][] spawnCounts = new byte[3][2];
    private Image[] ladyHeadHpBarArgs = new Image[7];
    private int fadeLevel;
    /**
     * Four input flags, all cleared at the end of each load.
     */
    private byte[] inputFlags = new byte[4];
    private int fadeStep;
    private Image[] hpBarImages = new Image[4];
    private byte[][] levelTileMapTileArgs;
    /**
     * View height in pixels. It also fixes ROWS_PER_BLOCK (176 / 32 rounds up to 6) and the
     * parallax strip spacing of 22 pixels.
     */
    public static int viewHeight = 176;
    private int cameraX;
    private int cameraY;
    private int cameraShift;
    private Image[] levelTileMapGfxs;
    private TileLayer[] layers;
    /**
     * View 240 by viewHeight pixels; each load adds its TileLayers to it in the reverse of stream
     * order.
     */
    private TileMap tileMapLayer = new TileMap(10, 240, viewHeight);
    /**
     * One short per tile, indexed column + row * mapCols. Tile codes set the low bits, and object
     * kinds OR in their own bits: 0x10 auto tiles, 0x20 segments, 0x40 lifts, 0x80 platforms,
     * 0x100 doors, 0x200 items, 0x800 checkpoints, 0x1000 solid scenery, 0x2000 chests, 0x4000
     * switches.
     */
    private short[] mapTileFlags;
    private int mapCols;
    private int mapRows;
    /**
     * Map width and height in pixels, i.e. the tile counts times 32.
     */
    private int mapLeftLimit;
    private int mapTopLimit;
    private int levelKind;
    private int levelIndex;
    public int themeIndex;
    /**
     * Per levelIndex, the Dat file number and the entry within that file. For example, index 7 is
     * {2, 1}, entry 1 of Dat2.dat.
     */
    private static final byte[][] gridPositions = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {3, 0}, {4, 0},
            {4, 1}, {5, 0}, {5, 1}, {6, 0}, {6, 1}};
    // Tile rows covered by one screen-high block, rounded up.
    private static final int ROWS_PER_BLOCK = viewHeight / 32 + (viewHeight % 32 == 0 ? 0 : 1);
    /**
     * Block grid size. blockCount = blocksPerRow * blockRows must stay within 1024, because packed
     * object entries keep the block in their low 10 bits.
     */
    private int blocksPerRow;
    private int blockRows;
    /**
     * Selects a row of laneOffsets; goalDone starts at 1 only for type 0.
     */
    private byte goalType;
    private byte goalDone;
    /**
     * Per goalType, the length of the hSlopeBlocks array and how many of its shorts are read from
     * the stream; loadLevel does not read the third value.
     */
    private static byte[][] laneOffsets = {{0, 0, 0}, {3, 2, 1}, {5, 4, 1}, {7, 4, 3}};
    private short[] hSlopeBlocks;
    /**
     * Three map limits in pixels; loadLevel moves entry 1 to the last pixel of its tile.
     */
    private short[] limitCoords = new short[3];
    private byte stageMode;
    /**
     * Bit 1 keeps hero and progress state across a load; bit 2 resets lives, continues and
     * retryLevel. loadLevel clears every bit when it finishes.
     */
    private int loadFlags;
    private AnimSprite hero;
    private AnimSprite effectSprite;
    private byte nGenBonusBlocks;
    private static final byte[][] frameSequences = {{4, 7, 2, 6, 1, 5, 1, 3}, {1, 6, 1, 4, 1, 3}};
    /**
     * Sixteen hero values, reset on each load. Entries 0 and 2 start at -1. Entries 7 and 8 become
     * -1 or the active checkpoint unless state is kept. Entries 13 and 14 take the form's starting
     * value.
     */
    private byte[] heroState = new byte[16];
    private int eventTimer;
    private int continueCount;
    private int lives;
    private int retryLevel;
    private int justFired;
    private int soulCharge;
    private Image[] projHpBarFrames = new Image[4];
    /**
     * Eight projectile slots; column 0 is -1 for a free slot.
     */
    private short[][] projHp = new short[8][5];
    private int nJumpTriggers;
    /**
     * Three lists sized at load time: scoring items, actors, and one slot for the key item when it
     * exists. Their fill counts live in visibleCounts.
     */
    private short[][] visibleLists = new short[3][];
    private int[] visibleCounts = new int[3];
    private int visibleTotal;
    private Image ogreHpBarHiTileIdx;
    /**
     * Per themeIndex, seven values; loadLevel uses column 0 as the starting pair in heroState[13]
     * and heroState[14].
     */
    private static final byte[][] heroHp = {{4, 2, 5, 4, 4, 4, 4}, {3, 0, 4, 3, 0, 3, 3}, {4, 2, 5, 4, 4, 4, 4}};
    private Image[] bossAnimArgs = new Image[2];
    private Image currentIcon;
    /**
     * Per checkpoint, its column, spawn row and active flag. checkpointKeys holds (column << 7) +
     * top row for lookup from a flagged tile.
     */
    private short[][] checkpoints;
    private short[] checkpointKeys;
    private Image defaultIcon;
    private short curX;
    private short spawnY;
    private byte curY;
    private byte curYMask;
    /**
     * Per block, tagged indices of the doors, switches, traps, chests and items inside it; null
     * for a block with none.
     */
    private short[][] blockItems;
    /**
     * Per block, tagged indices of the segments, auto tiles, lifts, platforms, springs, hazards
     * and decorations touching it; null for a block with none.
     */
    private short[][] blockObjects;
    private short[][] decorations;
    public short[][] actorBoxes;
    private short[] hSlopeIndexMap;
    private short[][] hSegments;
    private int activeSegment;
    private int lastSegment;
    private short[] autoTileBlocks;
    private short[][] autoTileSegments;
    private int activeAutoTile;
    private int lastAutoTile;
    private short[] liftKeys;
    private short[][] lifts;
    private short[] liftTargets = new short[4];
    private int liftSpeed;
    private short[] platformKeys;
    private short[][] platforms;
    private short[] platformTargets = new short[4];
    private int platformSpeed;
    private short[] doorKeys;
    private short[][] doors;
    private int activeDoor;
    private int lastDoor;
    private short[][] switches;
    private short[] switchKeys;
    private int switchTimer;
    private byte[] activeSwitches = new byte[4];
    private int switchCount;
    /**
     * Per trap: x, y, flag bits, a timing offset and its tile index.
     */
    private short[][] traps;
    private Image[] trapImages = new Image[3];
    private int trapDelay;
    private int trapCycle;
    private int trapTimer;
    /**
     * Trap timings derived from the stream's active and idle times; see the trap section of
     * loadLevel for the formulas.
     */
    private int trapPeriod;
    private byte[][] trapGroups;
    private short[] exitPoint = new short[3];
    private short[][] items;
    private short[] itemKeys;
    private byte scoringItemCount;
    private Image[] itemImages = new Image[15];
    private int itemFrame;
    private int itemFrameStep;
    /**
     * Score per item type. A non-zero score makes the item count toward scoringItemCount; types 13
     * to 16 are placed using the key item image.
     */
    private static final short[] itemScores = {80, 10, 150, 50, 200, 20, 0, 0, 0, 0, 0, 0, 0, 150, 150, 150, 150};
    private short[][] popups = new short[4][4];
    private int popupCount;
    private short[][] particles = new short[8][3];
    private int popupIndex;
    private Image shadowImage;
    private short[][] sparkles = new short[4][4];
    private int particleCount;
    private byte[][] counters = new byte[4][7];
    /**
     * Per theme: the number of first-group scenery kinds (kinds at or above it are solid on layer
     * 0), the number of second-group kinds, and whether parallax strips are used.
     */
    private static final byte[][] sceneryConfig = {{12, 2, 0}, {12, 2, 3}, {12, 2, 3}};
    /**
     * Per theme, the {left, top, right, bottom} offsets of each solid scenery kind's hit box,
     * measured from the piece's top-left corner.
     */
    private static final byte[][][] sceneryHitBoxes = {{{1, 1, 28, 23}, {1, 5, 29, 26}}, {{1, 1, 28, 23}, {1, 5, 29, 26}},
            {{1, 1, 28, 23}, {1, 0, 28, 20}}};
    private short[][][] scenery = new short[2][][];
    private Image[] sceneryImages;
    /**
     * Per layer and block, the indices of the scenery pieces touching that block, stored as bytes.
     */
    private byte[][][] sceneryByBlock = new byte[2][][];
    /**
     * Per block, how many entries at the front of the layer-0 list are solid pieces.
     */
    private byte[] solidSceneryCounts;
    /**
     * 24 strip records; loadLevel initialises the first eight when the theme uses parallax.
     */
    private short[][] parallaxStrips = new short[24][5];
    private int parallaxOffset;
    private int parallaxX;
    private int parallaxY;
    private int parallaxTimer;
    private short[][] chests;
    private Image chestImage;
    private short[] chestKeys;
    private short[] openChest = new short[2];
    private short[][] springs;
    private Image[] springImages = new Image[2];
    private int springTimer;
    private short[][] hazards;
    private Image[] hazardImages = new Image[2];
    private ActorBase[] actors;
    /**
     * Point lists stored as x,y pairs, with activation rectangles widened around their tile
     * bounds.
     */
    private short[][] paths;
    private short[][] pathBounds;
    private byte[] actorStates;
    private int actorTimer;

    /**
     * Reads the level in stream order: header, tile layers, tile codes, hero, goal, checkpoints,
     * each object kind, scenery, chests, hazards, paths, actors and actor boxes. The per-block
     * lists are built only after the stream is closed. Any exception is passed through rethrow.
     */
    private void loadLevel() {
        try {
            // Read here, before loadFlags is cleared near the end. True means the hero's position
            // and progress stay as they were.
            boolean keepState = (loadFlags & 1) != 0;
            screenMode = 0;
            // Shared images are loaded only on the first call, while bossAnimArgs[0] is still
            // null. Each batch of getFrame calls runs after its own imageSet assignment.
            if (bossAnimArgs[0] == null) {
                imageSet = 60;
                specialChargeCorner = getFrame(0, 1, 0);
                // Gives actors a static reference back to this screen before any actor is created
                // below.
                ActorBase.screen = this;
                imageSet = 40;
                ogreHpBarHiTileIdx = getFrame(10, 11, 0);
                for (int i = 0; i < 2; i++) {
                    // Frames are taken in consecutive pairs, so i = 1 uses frames 2 and 3.
                    bossAnimArgs[i] = getFrame(0 + (i << 1), 1 + (i << 1), 0);
                }
                effectSprite = new AnimSprite(getFrame(6, 7, 0), 17, 16);
                effectSprite.setVisible(true);
                defaultIcon = getFrame(8, 9, 0);
                currentIcon = defaultIcon;
                imageSet = 44;
                projHpBarFrames[1] = getFrame(6, 7, 0);
                projHpBarFrames[2] = getFrame(8, 9, 0);
                // Slot 0 of projHpBarFrames is not filled here.
                projHpBarFrames[3] = Image.createImage("/gfx_A/PlFrSet13.png");
                imageSet = 20;
                shadowImage = getFrame(26, 27, 0);
                imageSet = 25;
                for (int i = 0; i < 6; i++) {
                    // Six head images from frame pairs 0/1 through 10/11. Slot 6 is set per level
                    // from the key item.
                    ladyHeadHpBarArgs[i] = getFrame(i << 1, (i << 1) + 1, 0);
                }
                imageSet = 50;
                for (int i = 0; i < 3; i++) {
                    hpBarImages[i] = getFrame(i << 1, (i << 1) + 1, 0);
                }
            }
            // Kept so a theme change can force a tile set reload for levelKind 1 even when the
            // kind itself is unchanged.
            int previousTheme = this.themeIndex;
            releaseLevel();
            // The first gridPositions value picks the data file; for example, levelIndex 4 gives
            // {1, 1} and opens Dat1.dat.
            DataInputStream s = new DataInputStream(getClass().getResourceAsStream(new StringBuffer()
                    .append("/dat_A/A/Dat").append(gridPositions[levelIndex][0]).append(".dat").toString()));
            // Skips one leading byte plus two bytes per earlier entry to reach this entry's short.
            // That short is then skipped as a byte count measured from just after the entry. For
            // entry 1, the stream skips 3 bytes, reads bytes 3 and 4, then jumps ahead by their
            // value.
            s.skip(1 + (gridPositions[levelIndex][1] << 1));
            s.skip(s.readShort());
            int previousKind = levelKind;
            // Tile sets reload only when the level kind changes, or for kind 1 when the theme
            // changed. Otherwise the previous levelTileMapGfxs are reused.
            if ((levelKind = s.read()) != previousKind || levelKind == 1 && previousTheme != this.themeIndex) {
                reloadTileSets();
            }
            // Map sizes arrive in tiles, and the limits hold the same sizes in pixels; for
            // example, 40 columns give 1280.
            mapLeftLimit = (mapCols = s.readShort()) << 5;
            mapTopLimit = (mapRows = s.readShort()) << 5;
            for (int i = 0; i < 3; i++) {
                limitCoords[i] = (short) (s.readShort() << 5);
            }
            // Moves limit 1 from its tile's top-left pixel to the tile's last pixel; tile 3 gives
            // 96 + 31 = 127.
            limitCoords[1] += 31;
            // A zero byte selects mode 1; any other value selects mode 2.
            stageMode = (byte) (s.read() == 0 ? 1 : 2);
            // Both block counts round up. A 20 by 14 tile map gives 20 / 8 → 3 block columns and
            // 14 / 6 → 3 block rows, so 9 blocks.
            blocksPerRow = mapCols / 8;
            if (mapCols % 8 != 0) {
                blocksPerRow++;
            }
            blockRows = mapRows / ROWS_PER_BLOCK;
            if (mapRows % ROWS_PER_BLOCK != 0) {
                blockRows++;
            }
            int blockCount = blocksPerRow * blockRows;
            // These are byte counters, so a single block can hold at most 127 entries of either
            // group.
            byte[] itemCounts = new byte[blockCount];
            byte[] objectCounts = new byte[blockCount];
            blockItems = new short[blockCount][];
            blockObjects = new short[blockCount][];
            // Skips a length-prefixed run of bytes.
            s.skip(s.read());
            layers = new TileLayer[s.read()];
            for (int i = 0; i < layers.length; i++) {
                TileLayer layer = new TileLayer();
                layers[i] = layer;
                int tileSet = s.read();
                // Each layer picks one of the loaded tile sets by index; tiles are 32 by 32.
                layer.setTileSet(levelTileMapGfxs[tileSet], 32, 32, levelTileMapTileArgs[tileSet]);
                layer.readTiles(s, s.readShort(), s.readShort());
                // The vertical offset arrives in tiles. A non-zero flag byte raises it by another
                // 108 pixels and sets bit 1 of the layer flags.
                layer.offsetY = s.readShort() << 5;
                layer.scrollRate = s.read();
                if (s.read() != 0) {
                    layer.flags |= 1;
                    layer.offsetY -= 108;
                }
            }
            int layerIndex = layers.length;
            // Layers are added from last to first, so the stream's first layer is added last.
            while (layerIndex-- != 0) {
                tileMapLayer.addLayer(layers[layerIndex]);
            }
            int tileCount = mapCols * mapRows;
            byte[] tileCodes = new byte[tileCount];
            mapTileFlags = new short[tileCount];
            s.readFully(tileCodes);
            int tileIndex = tileCount;
            while (tileIndex-- != 0) {
                // Converts tile codes to flag bits: codes 1 to 4 become 1, 2, 4 and 8, code 5
                // becomes 1024, and code 6 becomes 1024 plus 2. Any other code leaves the tile at
                // 0, so only the object bits below can set it.
                switch (tileCodes[tileIndex]) {
                    case 1:
                        mapTileFlags[tileIndex] = 1;
                        continue;
                    case 2:
                        mapTileFlags[tileIndex] = 2;
                        continue;
                    case 3:
                        mapTileFlags[tileIndex] = 4;
                        continue;
                    case 4:
                        mapTileFlags[tileIndex] = 8;
                        continue;
                    case 5:
                        mapTileFlags[tileIndex] = 1024;
                        continue;
                    case 6:
                        mapTileFlags[tileIndex] = 1026;
                        continue;
                    default:
                        continue;
                }
            }
            // One byte is read and discarded.
            s.read();
            int stateIndex = 16;
            while (stateIndex-- != 0) {
                heroState[stateIndex] = 0;
            }
            int projectileIndex = 8;
            while (projectileIndex-- != 0) {
                // -1 in column 0 marks a projectile slot as free.
                projHp[projectileIndex][0] = -1;
            }
            heroState[0] = heroState[2] = -1;
            nJumpTriggers = 0;
            eventTimer = 0;
            // A fresh start resets checkpoint state, charge and bonus counters, and reads the
            // hero's start from the stream. Bit 2 of loadFlags also sets lives to 5 and continues
            // to 0.
            if (!keepState) {
                heroState[7] = heroState[8] = -1;
                soulCharge = 0;
                justFired = 0;
                nGenBonusBlocks = 0;
                if ((loadFlags & 2) != 0) {
                    retryLevel = 1;
                    lives = 5;
                    continueCount = 0;
                }
                // Kind 0 passes the stored byte plus one to setState. Other kinds skip that byte
                // and start form 0 with the theme's value in both hp slots.
                if (levelKind == 0) {
                    setState(0, s.read() + 1);
                } else {
                    heroState[1] = 2;
                    heroState[13] = heroState[14] = heroHp[this.themeIndex][0];
                    setForm(0);
                    s.skip(1L);
                }
                // The start position arrives in tiles and is stored in pixels.
                hero.setPosition(s.readShort() << 5, s.readShort() << 5);
                hero.setVisible(true);
            } else {
                // These are the same 5 bytes the fresh-start branch reads (one byte plus two
                // shorts), skipped so the stream stays aligned.
                s.skip(5L);
            }
            byte goalSize;
            // laneOffsets gives the array size and the number of shorts to read. goalType 3
            // allocates 7 and reads 4, leaving entries 4 to 6 at 0. goalType 0 allocates nothing
            // and counts as already done.
            if ((goalSize = laneOffsets[goalType = (byte) s.read()][0]) != 0) {
                hSlopeBlocks = new short[goalSize];
                byte goalValues = laneOffsets[goalType][1];
                for (int i = 0; i < goalValues; i++) {
                    hSlopeBlocks[i] = s.readShort();
                }
            }
            goalDone = (byte) (goalType != 0 ? 0 : 1);
            for (int i = 0; i < 3; i++) {
                // Two bytes per row, three rows.
                s.readFully(spawnCounts[i]);
            }
            curX = 0;
            curYMask = 0;
            // Signed vertical offset added to the checkpoint row when the spawn y is computed.
            curY = s.readByte();
            int checkpointTotal;
            // Each checkpoint record holds top row, bottom row, column, spawn row and active flag.
            // Tiles in that column from top to bottom get bit 0x800. The first record with a
            // non-zero flag becomes the spawn; column 10 gives curX = 320 + 8 = 328.
            if ((checkpointTotal = s.read()) != 0) {
                checkpoints = new short[checkpointTotal][3];
                checkpointKeys = new short[checkpointTotal];
                int activeCheckpoint = -1;
                for (int i = 0; i < checkpointTotal; i++) {
                    int top = s.readShort();
                    short bottom = s.readShort();
                    short column = checkpoints[i][0] = s.readShort();
                    checkpoints[i][1] = s.readShort();
                    if ((checkpoints[i][2] = (short) s.read()) != 0 && activeCheckpoint == -1) {
                        activeCheckpoint = i;
                    }
                    // Keys put the column above bit 7 and the row below it, so rows must stay
                    // under 128 for keys to remain distinct.
                    checkpointKeys[i] = (short) ((column << 7) + top);
                    for (; top <= bottom; top++) {
                        mapTileFlags[column + top * mapCols] |= 0x800;
                    }
                }
                if (activeCheckpoint != -1) {
                    heroState[7] = (byte) activeCheckpoint;
                    curX = (short) ((checkpoints[activeCheckpoint][0] << 5) + 8);
                    spawnY = (short) ((checkpoints[activeCheckpoint][1] << 5) + curY);
                }
            }
            // Object entries pack the object index in the high bits and the block index in the low 10 bits.
            short[] entries = new short[1024];
            // One buffer serves each kind in turn. appendEntry's result replaces it, and
            // trimEntries takes the first entryCount values as that kind's list. entryCount then
            // returns to 0 for the next kind. Object indices up to 31 keep the packed short
            // positive.
            int entryCount = 0;
            short[] decorationEntries = null;
            int decorationTotal;
            // A decoration is listed in every block its computeBounds rectangle touches. bounds[0]
            // is overwritten with the first block column before the loops use it.
            if ((decorationTotal = s.read()) != 0) {
                decorations = new short[decorationTotal][4];
                for (int i = 0; i < decorationTotal; i++) {
                    short[] decoration = decorations[i];
                    int type = s.read();
                    decoration[0] = (short) type;
                    short x = decoration[1] = s.readShort();
                    short y = decoration[2] = s.readShort();
                    computeBounds(type);
                    // Pixels go to tiles by dividing by 32, then to blocks by dividing by 8 for
                    // columns or ROWS_PER_BLOCK for rows. For example, x + bounds[2] = 600 gives
                    // tile 18 and block column 2.
                    int lastColumn = (x + bounds[2]) / 32 / 8;
                    int lastRow = (y + bounds[3]) / 32 / ROWS_PER_BLOCK;
                    bounds[0] = (x + bounds[0]) / 32 / 8;
                    for (int row = (y + bounds[1]) / 32 / ROWS_PER_BLOCK; row <= lastRow; row++) {
                        for (int column = bounds[0]; column <= lastColumn; column++) {
                            int block = column + row * blocksPerRow;
                            objectCounts[block]++;
                            entries = appendEntry((short) (i << 10 | block), entries, entryCount++);
                        }
                    }
                }
                decorationEntries = trimEntries(entries, entryCount);
                entryCount = 0;
            }
            short[] segmentEntries = null;
            // -1 means no segment is active or was last used.
            lastSegment = -1;
            activeSegment = -1;
            int segmentTotal;
            // Segments are vertical spans in pixels: x, top y and bottom y. Every tile in that
            // column span gets 0x20, and the segment is listed in each block row it crosses,
            // stepping down by blocksPerRow.
            if ((segmentTotal = s.read()) != 0) {
                hSegments = new short[segmentTotal][4];
                hSlopeIndexMap = new short[segmentTotal];
                for (int i = 0; i < segmentTotal; i++) {
                    short[] segment = hSegments[i];
                    for (int v = 0; v <= 2; v++) {
                        segment[v] = s.readShort();
                    }
                    hSlopeIndexMap[i] = (short) ((segment[0] / 32 << 7) + segment[1] / 32);
                    int column = segment[0] / 32;
                    int row = segment[1] / 32;
                    int lastRow = segment[2] / 32;
                    for (; row <= lastRow; row++) {
                        mapTileFlags[column + row * mapCols] |= 0x20;
                    }
                    int blockRow = segment[1] / 32 / ROWS_PER_BLOCK;
                    int lastBlockRow = segment[2] / 32 / ROWS_PER_BLOCK;
                    int block = column / 8 + blockRow * blocksPerRow;
                    // The post-increment compares before stepping, so both the first and the last
                    // block row are registered.
                    while (blockRow++ <= lastBlockRow) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block), entries, entryCount++);
                        block += blocksPerRow;
                    }
                }
                segmentEntries = trimEntries(entries, entryCount);
                entryCount = 0;
            }
            short[] autoTileEntries = null;
            lastAutoTile = -1;
            activeAutoTile = -1;
            int autoTileTotal;
            // Auto tiles are horizontal. segment[0] is the y in pixels and entries 1 and 2 are the
            // left and right x, so flag 0x10 runs along one tile row and the entries run along
            // block columns.
            if ((autoTileTotal = s.read()) != 0) {
                autoTileSegments = new short[autoTileTotal][4];
                autoTileBlocks = new short[autoTileTotal];
                for (int i = 0; i < autoTileTotal; i++) {
                    short[] segment = autoTileSegments[i];
                    for (int v = 0; v <= 2; v++) {
                        segment[v] = s.readShort();
                    }
                    // This key puts the y tile above bit 7 and the x tile below it, the reverse of
                    // the column-first keys used by other kinds.
                    autoTileBlocks[i] = (short) ((segment[0] / 32 << 7) + segment[1] / 32);
                    int column = segment[1] / 32;
                    int lastColumn = segment[2] / 32;
                    int rowStart = segment[0] / 32 * mapCols;
                    for (; column <= lastColumn; column++) {
                        mapTileFlags[column + rowStart] |= 0x10;
                    }
                    int blockColumn = segment[1] / 32 / 8;
                    int lastBlockColumn = segment[2] / 32 / 8;
                    int block = blockColumn + segment[0] / 32 / ROWS_PER_BLOCK * blocksPerRow;
                    while (blockColumn++ <= lastBlockColumn) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block++), entries, entryCount++);
                    }
                }
                autoTileEntries = trimEntries(entries, entryCount);
                entryCount = 0;
            }
            short[] liftEntries = null;
            int liftTotal;
            // All lifts share one speed byte. x, top and bottom arrive in tiles and are stored in
            // pixels; entries 4, 6 and 7 stay 0 here. Like segments, each lift spans one column
            // vertically and carries flag 0x40.
            if ((liftTotal = s.read()) != 0) {
                liftSpeed = s.read();
                lifts = new short[liftTotal][8];
                liftKeys = new short[liftTotal];
                for (int i = 0; i < liftTotal; i++) {
                    short[] lift = lifts[i];
                    for (int v = 0; v < 3; v++) {
                        lift[v] = (short) (s.readShort() << 5);
                    }
                    lift[3] = (short) s.read();
                    lift[5] = (short) (s.readShort() << 5);
                    liftKeys[i] = (short) ((lift[0] / 32 << 7) + lift[1] / 32);
                    int column = lift[0] / 32;
                    int row = lift[1] / 32;
                    int lastRow = lift[2] / 32;
                    for (; row <= lastRow; row++) {
                        mapTileFlags[column + row * mapCols] |= 0x40;
                    }
                    int blockRow = lift[1] / 32 / ROWS_PER_BLOCK;
                    int lastBlockRow = lift[2] / 32 / ROWS_PER_BLOCK;
                    int block = column / 8 + blockRow * blocksPerRow;
                    while (blockRow++ <= lastBlockRow) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block), entries, entryCount++);
                        block += blocksPerRow;
                    }
                }
                liftEntries = trimEntries(entries, entryCount);
                entryCount = 0;
            }
            short[] platformEntries = null;
            int platformTotal;
            // Platforms mirror lifts horizontally: entry 0 is the y and entries 1 and 2 the x
            // range, with flag 0x80 along one row.
            if ((platformTotal = s.read()) != 0) {
                platformSpeed = s.read();
                platforms = new short[platformTotal][8];
                platformKeys = new short[platformTotal];
                for (int i = 0; i < platformTotal; i++) {
                    short[] platform = platforms[i];
                    for (int v = 0; v < 3; v++) {
                        platform[v] = (short) (s.readShort() << 5);
                    }
                    platform[3] = (short) s.read();
                    platform[5] = (short) (s.readShort() << 5);
                    platformKeys[i] = (short) ((platform[0] / 32 << 7) + platform[1] / 32);
                    int rowStart = platform[0] / 32 * mapCols;
                    int column = platform[1] / 32;
                    int lastColumn = platform[2] / 32;
                    for (; column <= lastColumn; column++) {
                        mapTileFlags[column + rowStart] |= 0x80;
                    }
                    int blockColumn = platform[1] / 32 / 8;
                    int lastBlockColumn = platform[2] / 32 / 8;
                    int block = blockColumn + platform[0] / 32 / ROWS_PER_BLOCK * blocksPerRow;
                    while (blockColumn++ <= lastBlockColumn) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block++), entries, entryCount++);
                    }
                }
                platformEntries = trimEntries(entries, entryCount);
                entryCount = 0;
            }
            int targetIndex = 4;
            // Clears both four-slot target buffers.
            while (targetIndex-- != 0) {
                platformTargets[targetIndex] = 0;
                liftTargets[targetIndex] = 0;
            }
            short[] doorBlocks = null;
            int doorTotal;
            // Door x is the tile centre and y the tile top. The key and flag 0x100 use the tile
            // above (row - 1), while the block comes from the door's own row.
            if ((doorTotal = s.read()) != 0) {
                doorBlocks = new short[doorTotal];
                doors = new short[doorTotal][2];
                doorKeys = new short[doorTotal];
                for (int i = 0; i < doorTotal; i++) {
                    short[] door = doors[i];
                    short column = s.readShort();
                    door[0] = (short) ((column << 5) + 16);
                    short row = s.readShort();
                    door[1] = (short) (row << 5);
                    doorKeys[i] = (short) ((column << 7) + (row - 1));
                    mapTileFlags[column + (row - 1) * mapCols] |= 0x100;
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    doorBlocks[i] = block;
                    itemCounts[block]++;
                }
                lastDoor = -1;
                activeDoor = -1;
            }
            short[] switchBlocks = null;
            switchTimer = 0;
            switchCount = 0;
            int switchTotal;
            // Switch x is the tile centre and entry 2 starts at 999. The tile gets 0x4001, which
            // includes bit 1 just as tile code 1 does.
            if ((switchTotal = s.read()) != 0) {
                switchBlocks = new short[switchTotal];
                switches = new short[switchTotal][3];
                switchKeys = new short[switchTotal];
                for (int i = 0; i < switchTotal; i++) {
                    short[] sw = switches[i];
                    short column = s.readShort();
                    sw[0] = (short) ((column << 5) + 16);
                    short row = s.readShort();
                    sw[1] = (short) (row << 5);
                    sw[2] = 999;
                    switchKeys[i] = (short) ((column << 7) + row);
                    mapTileFlags[column + row * mapCols] |= 0x4001;
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    switchBlocks[i] = block;
                    itemCounts[block]++;
                }
                int slot = 4;
                while (slot-- != 0) {
                    // -1 marks each of the four active switch slots as empty.
                    activeSwitches[slot] = -1;
                }
            }
            short[] trapBlocks = null;
            int trapTotal;
            // trapDelay = idle + 3, trapCycle = trapDelay + active, and trapPeriod = active + idle
            // + 6. With active 20 and idle 10 these are 13, 33 and 36.
            if ((trapTotal = s.read()) != 0) {
                trapBlocks = new short[trapTotal];
                traps = new short[trapTotal][5];
                short activeTime = s.readShort();
                short idleTime = s.readShort();
                trapCycle = (trapDelay = idleTime + 3) + activeTime;
                trapPeriod = activeTime + idleTime + 6;
                trapTimer = 0;
                for (int i = 0; i < trapTotal; i++) {
                    short[] trap = traps[i];
                    short column = s.readShort();
                    // Centres the trap image in its tile; a 20-pixel image gets (32 - 20) / 2 = 6.
                    trap[0] = (short) ((column << 5) + (32 - trapImages[0].getWidth()) / 2);
                    short row = s.readShort();
                    trap[1] = (short) (row << 5);
                    trap[3] = s.readShort();
                    trap[4] = (short) (column + row * mapCols);
                    short trapFlags = (short) s.read();
                    trap[2] = trapFlags;
                    // Flag bit 1 clears 0x10 and 0x20 from the stored flags. Before that, if 0x10
                    // was set, trapDelay is added to the timing offset.
                    if ((trapFlags & 1) != 0) {
                        if ((trapFlags & 0x10) != 0) {
                            trap[3] += trapDelay;
                        }
                        trap[2] &= ~0x30;
                    }
                    // Tests the flags as read, so 0x10 still sets 0x40 and the tile's bit 1 even
                    // when the branch above removed it from trap[2].
                    if ((trapFlags & 0x10) != 0) {
                        trap[2] |= 0x40;
                        mapTileFlags[trap[4]] |= 1;
                    }
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    trapBlocks[i] = block;
                    itemCounts[block]++;
                }
                int groupTotal;
                // Trap groups are length-prefixed byte lists.
                if ((groupTotal = s.read()) != 0) {
                    trapGroups = new byte[groupTotal][];
                    for (int i = 0; i < groupTotal; i++) {
                        trapGroups[i] = new byte[s.read()];
                        s.readFully(trapGroups[i]);
                    }
                }
            }
            short[] springEntries = null;
            int springTotal;
            // Each spring has a column short and a row byte. Its y is the bottom of that tile, and
            // entry 2 is the spring image height. Block rows from row to row + 2 are registered.
            if ((springTotal = s.read()) != 0) {
                springs = new short[springTotal][5];
                for (int i = 0; i < springTotal; i++) {
                    short[] spring = springs[i];
                    short column = s.readShort();
                    spring[0] = (short) (column << 5);
                    int row = s.read();
                    spring[1] = (short) ((row << 5) + 32);
                    spring[2] = (short) springImages[0].getHeight();
                    // This assigns rather than ORs, so bits set earlier on this tile by
                    // checkpoints, segments, auto tiles, lifts, platforms, doors, switches or
                    // traps become just 2. Later kinds still OR onto it.
                    mapTileFlags[column + row * mapCols] = 2;
                    int lastBlockRow = (row + 2) / ROWS_PER_BLOCK;
                    int blockRow = row / ROWS_PER_BLOCK;
                    int block = column / 8 + blockRow * blocksPerRow;
                    while (blockRow++ <= lastBlockRow) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block), entries, entryCount++);
                        block += blocksPerRow;
                    }
                }
                springEntries = trimEntries(entries, entryCount);
                entryCount = 0;
                springTimer = 0;
            }
            // Exit point in pixels, 9 left and 5 up from the tile corner.
            exitPoint[0] = (short) ((s.readShort() << 5) - 9);
            exitPoint[1] = (short) ((s.readShort() << 5) - 5);
            exitPoint[2] = 0;
            int keyItem;
            // 255 means no key item. Otherwise each key item owns four frames after the shared
            // pair 0/1. keyItem 1 gives pair 6/7 for itemImages[14] and pair 8/9 for head slot 6.
            if ((keyItem = s.read()) != 255) {
                imageSet = 21;
                if (itemImages[13] == null) {
                    itemImages[13] = getFrame(0, 1, 0);
                }
                int firstFrame = 2 + (keyItem << 2);
                itemImages[14] = getFrame(firstFrame, firstFrame + 1, 0);
                ladyHeadHpBarArgs[6] = getFrame(firstFrame + 2, firstFrame + 3, 0);
            }
            // Bit t of the mask keeps item image t (types 0 to 12) and loads it if missing; a
            // cleared bit drops the image.
            short itemMask = s.readShort();
            int itemType = 13;
            imageSet = 20;
            while (itemType-- != 0) {
                if ((itemMask & 1 << itemType) != 0) {
                    if (itemImages[itemType] == null) {
                        itemImages[itemType] = getFrame(itemType << 1, (itemType << 1) + 1, 0);
                    }
                    continue;
                }
                itemImages[itemType] = null;
            }
            itemFrame = 0;
            itemFrameStep = 1;
            scoringItemCount = 0;
            short[] itemBlocks = null;
            int itemTotal;
            // Each item is a column short, a row byte and a type byte. Types with a non-zero
            // itemScores entry are counted for the visibility list.
            if ((itemTotal = s.read()) != 0) {
                itemBlocks = new short[itemTotal];
                items = new short[itemTotal][3];
                itemKeys = new short[itemTotal];
                for (int i = 0; i < itemTotal; i++) {
                    short column = s.readShort();
                    int row = s.read();
                    short[] item = items[i];
                    if (itemScores[item[2] = (short) s.read()] != 0) {
                        scoringItemCount++;
                    }
                    mapTileFlags[column + row * mapCols] |= 0x200;
                    itemKeys[i] = (short) ((column << 7) + row);
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    itemBlocks[i] = block;
                    itemCounts[block]++;
                    // Placement starts at the tile centre and subtracts half the image size; a
                    // 16-pixel image at column 3 gives x = 112 - 8 = 104. Types 13 and up subtract
                    // a quarter of the key item image size instead, so itemImages[14] must exist
                    // for them.
                    item[0] = (short) ((column << 5) + 16);
                    item[1] = (short) ((row << 5) + 16);
                    if (item[2] < 13) {
                        Image image = itemImages[item[2]];
                        item[0] -= image.getWidth() >> 1;
                        item[1] -= image.getHeight() >> 1;
                    } else {
                        Image image = itemImages[14];
                        item[0] -= image.getWidth() >> 2;
                        item[1] -= image.getHeight() >> 2;
                    }
                }
            }
            int popup = 4;
            while (popup-- != 0) {
                // -1 marks free popup and particle slots; only the first two sparkle slots are
                // cleared.
                popups[popup][0] = -1;
            }
            popupIndex = 0;
            popupCount = 0;
            int particle = 8;
            while (particle-- != 0) {
                particles[particle][0] = -1;
            }
            particleCount = 0;
            int sparkle = 2;
            while (sparkle-- != 0) {
                sparkles[sparkle][0] = 0;
            }
            // Mask bits cover both scenery groups of the theme. Kinds below firstGroupKinds come
            // from imageSet themeIndex * 2; the rest come from the next set with the frame index
            // rebased. For theme 1, kind 13 uses imageSet 3 and frames 2 and 3.
            short sceneryMask = s.readShort();
            byte firstGroupKinds = sceneryConfig[this.themeIndex][0];
            int kind = firstGroupKinds + sceneryConfig[this.themeIndex][1];
            while (kind-- != 0) {
                if ((sceneryMask & 1 << kind) != 0) {
                    if (sceneryImages[kind] == null) {
                        imageSet = 0 + (this.themeIndex << 1);
                        int frame = kind;
                        if (kind >= firstGroupKinds) {
                            imageSet++;
                            frame = kind - firstGroupKinds;
                        }
                        sceneryImages[kind] = getFrame(frame << 1, (frame << 1) + 1, 0);
                    }
                    continue;
                }
                sceneryImages[kind] = null;
            }
            // Per layer, the counts are used three ways: counted while pieces are placed, reset to
            // 0 when each list is allocated, then used as fill cursors.
            byte[] sceneryCounts = new byte[blockCount];
            solidSceneryCounts = new byte[blockCount];
            // Two scenery layers are read in turn; only layer 0 marks solid tiles and fills
            // solidSceneryCounts.
            for (int layer = 0; layer < 2; layer++) {
                sceneryByBlock[layer] = new byte[blockCount][];
                int sceneryTotal;
                if ((sceneryTotal = s.read()) != 0) {
                    int clearIndex = blockCount;
                    while (clearIndex-- != 0) {
                        sceneryCounts[clearIndex] = 0;
                    }
                    scenery[layer] = new short[sceneryTotal][4];
                    // Up to four blocks per piece: its own, right, below and diagonal (-1 where unused).
                    short[] sceneryBlocks = new short[sceneryTotal << 2];
                    workCounter = 0;
                    int next = 0;
                    int slot = 0;
                    for (int i = 0; i < sceneryTotal; i++) {
                        short x = s.readShort();
                        short y = s.readShort();
                        int sceneryKind;
                        // A negative kind byte is stored as its absolute value.
                        if ((sceneryKind = s.readByte()) < 0) {
                            sceneryKind = -sceneryKind;
                        }
                        short[] piece = scenery[layer][next++];
                        piece[2] = (short) sceneryKind;
                        Image image = sceneryImages[piece[2]];
                        // Stream coordinates give the piece's bottom centre; entries 0 and 1 hold
                        // its top-left corner.
                        int left = x - (image.getWidth() >> 1);
                        piece[0] = (short) left;
                        int top = y - image.getHeight();
                        piece[1] = (short) top;
                        // Each piece records four block slots: its top-left block, the block to
                        // its right if the right edge crosses into it, the block below if the
                        // bottom edge does, and the diagonal block when both do. Unused slots hold
                        // -1.
                        int blockColumn = left / 32 / 8;
                        int blockRow = top / 32 / ROWS_PER_BLOCK;
                        short firstBlock = (short) (blockColumn + blockRow * blocksPerRow);
                        sceneryBlocks[slot++] = firstBlock;
                        sceneryCounts[firstBlock]++;
                        int rightColumn;
                        if ((rightColumn = (piece[0] + image.getWidth()) / 32 / 8) != blockColumn) {
                            short rightBlock = (short) (rightColumn + blockRow * blocksPerRow);
                            sceneryBlocks[slot++] = rightBlock;
                            sceneryCounts[rightBlock]++;
                        } else {
                            sceneryBlocks[slot++] = -1;
                        }
                        int bottomRow;
                        if ((bottomRow = (piece[1] + image.getHeight()) / 32 / ROWS_PER_BLOCK) != blockRow) {
                            short lowerBlock = (short) (blockColumn + bottomRow * blocksPerRow);
                            sceneryBlocks[slot++] = lowerBlock;
                            sceneryCounts[lowerBlock]++;
                        } else {
                            sceneryBlocks[slot++] = -1;
                        }
                        if (rightColumn != blockColumn && bottomRow != blockRow) {
                            short cornerBlock = (short) (rightColumn + bottomRow * blocksPerRow);
                            sceneryBlocks[slot++] = cornerBlock;
                            sceneryCounts[cornerBlock]++;
                        } else {
                            sceneryBlocks[slot++] = -1;
                        }
                    }
                    // Lists get exactly the counted length; blocks with no scenery keep a null
                    // list.
                    int cell = blockCount;
                    while (cell-- != 0) {
                        if (sceneryCounts[cell] != 0) {
                            sceneryByBlock[layer][cell] = new byte[sceneryCounts[cell]];
                            sceneryCounts[cell] = 0;
                        }
                    }
                    // Walks pieces from last to first and reads their four slots backwards, so
                    // each block's list holds piece indices in descending order. Indices are
                    // stored as bytes.
                    int slotIndex = sceneryTotal << 2;
                    while (sceneryTotal-- != 0) {
                        int corner = 4;
                        while (corner-- != 0) {
                            slotIndex--;
                            short target;
                            if ((target = sceneryBlocks[slotIndex]) >= 0) {
                                sceneryByBlock[layer][target][sceneryCounts[target]++] = (byte) sceneryTotal;
                            }
                        }
                        byte firstSolidKind;
                        // On layer 0, kinds from firstGroupKinds up are solid, and every tile
                        // their hit box overlaps gets 0x1000. Box {1, 1, 28, 23} at (64, 40)
                        // covers column 2, row 1 only.
                        if (layer == 0 && scenery[layer][sceneryTotal][2] >= (firstSolidKind = sceneryConfig[this.themeIndex][0])) {
                            short[] piece = scenery[layer][sceneryTotal];
                            byte[] box = sceneryHitBoxes[this.themeIndex][piece[2] - firstSolidKind];
                            short pieceX = piece[0];
                            short pieceY = piece[1];
                            int lastColumn = (pieceX + box[2]) / 32;
                            int lastRow = (pieceY + box[3]) / 32;
                            int firstColumn = (pieceX + box[0]) / 32;
                            for (int row = (pieceY + box[1]) / 32; row <= lastRow; row++) {
                                for (int column = firstColumn; column <= lastColumn; column++) {
                                    mapTileFlags[column + row * mapCols] |= 0x1000;
                                }
                            }
                        }
                    }
                    // Reorders each layer-0 block list so solid pieces come first, and counts
                    // them. A solid entry found from the end is swapped with the first non-solid
                    // entry ahead of it. [S, N, S] becomes [S, S, N] with a count of 2.
                    if (layer == 0) {
                        int cellIndex = blockCount;
                        byte solidKind = sceneryConfig[this.themeIndex][0];
                        while (cellIndex-- != 0) {
                            if (sceneryByBlock[0][cellIndex] != null) {
                                byte[] list = sceneryByBlock[0][cellIndex];
                                int end = list.length;
                                int start = 0;
                                while (end-- != 0) {
                                    if (scenery[0][list[end]][2] >= solidKind) {
                                        solidSceneryCounts[cellIndex]++;
                                        if (start < end) {
                                            for (; start < end && scenery[0][list[start]][2] >= solidKind; start++) {}
                                            if (start < end) {
                                                byte swap = list[start];
                                                list[start] = list[end];
                                                list[end] = (byte) swap;
                                                start++;
                                                // The swapped entry is counted again when the end
                                                // index reaches its new position, so this decrement
                                                // offsets that second count.
                                                solidSceneryCounts[cellIndex]--;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            short[] chestBlocks = null;
            int chestTotal;
            // Chest x centres a third of chestImage's width in the tile, and y puts the image
            // bottom 16 pixels below the tile bottom. Entry 3 joins two bytes, high byte first.
            // Entry 5 is matched against the goal value for goal type 3.
            if ((chestTotal = s.read()) != 0) {
                chestBlocks = new short[chestTotal];
                chests = new short[chestTotal][6];
                chestKeys = new short[chestTotal];
                for (int i = 0; i < chestTotal; i++) {
                    short[] chest = chests[i];
                    short column = s.readShort();
                    chest[0] = (short) ((column << 5) + (32 - chestImage.getWidth() / 3) / 2);
                    int row = s.read();
                    chest[1] = (short) ((row << 5) + 32 + 16 - chestImage.getHeight());
                    chest[2] = (short) s.read();
                    chest[3] = (short) (s.read() << 8 | s.read());
                    chest[4] = s.readShort();
                    chest[5] = (short) s.read();
                    chestKeys[i] = (short) ((column << 7) + row);
                    mapTileFlags[column + row * mapCols] |= 0x2000;
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    chestBlocks[i] = block;
                    itemCounts[block]++;
                }
            }
            // -1 marks that no chest is open.
            openChest[0] = -1;
            short[] hazardEntries = null;
            int hazardTotal;
            // Hazards read their own imageSet and first frame from the stream. Block coverage uses
            // the first image's size for every hazard. entryCount is not reset afterwards because
            // no later kind uses the buffer.
            if ((hazardTotal = s.read()) != 0) {
                hazards = new short[hazardTotal][5];
                imageSet = s.read();
                int firstFrame = s.read();
                for (int i = 0; i < 2; i++) {
                    hazardImages[i] = getFrame(firstFrame + (i << 1), firstFrame + (i << 1) + 1, 0);
                }
                Image image = hazardImages[0];
                for (int i = 0; i < hazardTotal; i++) {
                    short[] hazard = hazards[i];
                    short x = hazard[0] = s.readShort();
                    short y = hazard[1] = s.readShort();
                    int lastColumn = (x + image.getWidth()) / 32 / 8;
                    int firstColumn = x / 32 / 8;
                    int lastRow = (y + image.getHeight()) / 32 / ROWS_PER_BLOCK;
                    for (int row = y / 32 / ROWS_PER_BLOCK; row <= lastRow; row++) {
                        for (int column = firstColumn; column <= lastColumn; column++) {
                            int block = column + row * blocksPerRow;
                            objectCounts[block]++;
                            entries = appendEntry((short) (i << 10 | block), entries, entryCount++);
                        }
                    }
                }
                hazardEntries = trimEntries(entries, entryCount);
            }
            int pathTotal;
            if ((pathTotal = s.read()) != 0) {
                paths = new short[pathTotal][];
                pathBounds = new short[pathTotal][4];
                for (int i = 0; i < paths.length; i++) {
                    // The point count is doubled to give the number of shorts: one x and one y per
                    // point.
                    int pointCount = s.read() << 1;
                    short[] path = paths[i] = new short[pointCount];
                    for (int v = 0; v < pointCount; v++) {
                        path[v] = s.readShort();
                    }
                    short[] area = pathBounds[i];
                    // The activation rectangle adds 120 pixels of margin left and right and 100
                    // above and below, plus 32 to reach the far edge of the last tile. Tile
                    // columns 5 to 9 give 40 to 440.
                    area[0] = (short) ((s.readShort() << 5) - 120);
                    area[1] = (short) ((s.readShort() << 5) - 100);
                    area[2] = (short) ((s.readShort() << 5) + 32 + 120);
                    area[3] = (short) ((s.readShort() << 5) + 32 + 100);
                }
            }
            actorTimer = 0;
            int actorTotal;
            if ((actorTotal = s.read()) != 0) {
                actors = new ActorBase[actorTotal];
                actorStates = new byte[actorTotal];
                for (int i = 0; i < actors.length; i++) {
                    // The type byte, 0 to 7, picks the class; each actor then reads its own data,
                    // given the shared paths and their bounds.
                    switch (s.read()) {
                        case 0:
                            actors[i] = new WalkerActor();
                            break;
                        case 1:
                            actors[i] = new FlyerActor();
                            break;
                        case 2:
                            actors[i] = new JumperActor();
                            break;
                        case 3:
                            actors[i] = new ShooterActor();
                            break;
                        case 4:
                            actors[i] = new CrawlerActor();
                            break;
                        case 5:
                            actors[i] = new SwimmerActor();
                            break;
                        case 6:
                            actors[i] = new FloaterActor();
                            break;
                        case 7:
                            actors[i] = new BouncerActor();
                            break;
                        default:
                            break;
                    }
                    actors[i].load(s, paths, pathBounds);
                }
            }
            int boxTotal;
            // Each box names its type and its actor. It keeps half the bounds width and the full
            // height; bounds 4..28 by 0..30 give 12 and 30.
            if ((boxTotal = s.read()) != 0) {
                actorBoxes = new short[boxTotal][3];
                for (int i = 0; i < boxTotal; i++) {
                    short[] box = actorBoxes[i];
                    int type = s.read();
                    box[0] = (short) type;
                    actors[s.read()].boxIndex = (byte) i;
                    computeBounds(type);
                    box[1] = (short) ((bounds[2] - bounds[0]) / 2);
                    box[2] = (short) (bounds[3] - bounds[1]);
                }
            }
            // Stream reading ends here; the rest builds per-block lists from the collected block
            // indices.
            s.close();
            int itemBlock = blockCount;
            // Item lists tag the category in the high byte (0x400 doors, 0x200 switches, 0x300
            // traps, 0x100 chests, 0 items) and keep the index in the low byte. Each kind
            // therefore needs fewer than 256 entries for its tag to stay intact. Kinds are filled
            // in that order, each from its last index down.
            while (itemBlock-- != 0) {
                byte count;
                if ((count = itemCounts[itemBlock]) != 0) {
                    blockItems[itemBlock] = new short[count];
                    int filled = 0;
                    if (doorBlocks != null) {
                        int index = doorBlocks.length;
                        while (index-- != 0) {
                            if (doorBlocks[index] == itemBlock) {
                                blockItems[itemBlock][filled++] = (short) (0x400 | index);
                            }
                        }
                    }
                    if (switchBlocks != null) {
                        int index = switchBlocks.length;
                        while (index-- != 0) {
                            if (switchBlocks[index] == itemBlock) {
                                blockItems[itemBlock][filled++] = (short) (0x200 | index);
                            }
                        }
                    }
                    if (trapBlocks != null) {
                        int index = trapBlocks.length;
                        while (index-- != 0) {
                            if (trapBlocks[index] == itemBlock) {
                                blockItems[itemBlock][filled++] = (short) (0x300 | index);
                            }
                        }
                    }
                    if (chestBlocks != null) {
                        int index = chestBlocks.length;
                        while (index-- != 0) {
                            if (chestBlocks[index] == itemBlock) {
                                blockItems[itemBlock][filled++] = (short) (0x100 | index);
                            }
                        }
                    }
                    if (itemBlocks != null) {
                        int index = itemBlocks.length;
                        while (index-- != 0) {
                            if (itemBlocks[index] == itemBlock) {
                                blockItems[itemBlock][filled++] = (short) (0 | index);
                            }
                        }
                    }
                }
            }
            int objectBlock = blockCount;
            // Object lists match each packed entry's low 10 bits against the block, shift the
            // index down past them, and tag it: 0 segments, 0x100 auto tiles, 0x200 lifts, 0x300
            // platforms, 0x400 springs, 0x500 hazards, 0x600 decorations. Once filled reaches the
            // block's count, the remaining kinds are skipped.
            while (objectBlock-- != 0) {
                byte count;
                if ((count = objectCounts[objectBlock]) != 0) {
                    blockObjects[objectBlock] = new short[count];
                    int filled = 0;
                    if (segmentEntries != null) {
                        int index = segmentEntries.length;
                        while (index-- != 0) {
                            if ((segmentEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0 | segmentEntries[index] >> 10);
                            }
                        }
                        if (filled == count) {
                            continue;
                        }
                    }
                    if (autoTileEntries != null) {
                        int index = autoTileEntries.length;
                        while (index-- != 0) {
                            if ((autoTileEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x100 | autoTileEntries[index] >> 10);
                            }
                        }
                        if (filled == count) {
                            continue;
                        }
                    }
                    if (liftEntries != null) {
                        int index = liftEntries.length;
                        while (index-- != 0) {
                            if ((liftEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x200 | liftEntries[index] >> 10);
                            }
                        }
                        if (filled == count) {
                            continue;
                        }
                    }
                    if (platformEntries != null) {
                        int index = platformEntries.length;
                        while (index-- != 0) {
                            if ((platformEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x300 | platformEntries[index] >> 10);
                            }
                        }
                        if (filled == count) {
                            continue;
                        }
                    }
                    if (springEntries != null) {
                        int index = springEntries.length;
                        while (index-- != 0) {
                            if ((springEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x400 | springEntries[index] >> 10);
                            }
                        }
                        if (filled == count) {
                            continue;
                        }
                    }
                    if (hazardEntries != null) {
                        int index = hazardEntries.length;
                        while (index-- != 0) {
                            if ((hazardEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x500 | hazardEntries[index] >> 10);
                            }
                        }
                        if (filled == count) {
                            continue;
                        }
                    }
                    if (decorationEntries != null) {
                        int index = decorationEntries.length;
                        while (index-- != 0) {
                            if ((decorationEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x600 | decorationEntries[index] >> 10);
                            }
                        }
                    }
                }
            }
            // Requests a collection now that the temporary buffers and the stream are no longer
            // needed.
            System.gc();
            // Each list gets the most entries it can need: scoring items, actors, and one slot
            // only when a key item image was loaded.
            visibleLists[0] = new short[scoringItemCount];
            visibleLists[2] = new short[itemImages[14] != null ? 1 : 0];
            visibleLists[1] = new short[actors != null ? actors.length : 0];
            visibleCounts[2] = 0;
            visibleCounts[1] = 0;
            visibleCounts[0] = 0;
            visibleTotal = 0;
            fadeLevel = 128;
            fadeStep = 0;
            int flagIndex = 4;
            while (flagIndex-- != 0) {
                inputFlags[flagIndex] = 0;
            }
            // Flags are consumed by this load, so the next load starts with none unless they are
            // set again.
            loadFlags = 0;
            // A fresh start places the camera. For kinds other than 0, x is 32 pixels left of the
            // hero, clamped at 0, and the static TileMap view follows it. Kept state goes to
            // restoreLevel instead.
            if (!keepState) {
                cameraShift = 0;
                initCamera();
                if (levelKind != 0 && (cameraX = hero.sprite.getX() - 32) < 0) {
                    cameraX = 0;
                }
                TileMap.viewX = cameraX;
                TileMap.viewY = cameraY;
                updateView();
                screenMode = 0;
                enterPhase(0);
            } else {
                restoreLevel();
            }
            // Type 1 with a count above 1 reuses item image hSlopeBlocks[0] as the icon. Type 2
            // reads imageSet and frame from entries 2 and 3. Type 3 first stores in entry 4 how
            // many chests carry the goal value from entry 0, then reads imageSet and frame from
            // entries 1 and 2; it needs chests in the level.
            if (goalType == 1 && hSlopeBlocks[1] > 1) {
                hpBarImages[3] = itemImages[hSlopeBlocks[0]];
                setGoalMode(1);
            } else if (goalType == 2 || goalType == 3) {
                int setSlot;
                int frameSlot;
                if (goalType == 2) {
                    setSlot = 2;
                    frameSlot = 3;
                } else {
                    int index = chests.length;
                    int matches = 0;
                    while (index-- != 0) {
                        if (chests[index][5] == hSlopeBlocks[0]) {
                            matches++;
                        }
                    }
                    hSlopeBlocks[4] = (short) matches;
                    setSlot = 1;
                    frameSlot = 2;
                }
                imageSet = hSlopeBlocks[setSlot];
                short frame = hSlopeBlocks[frameSlot];
                hpBarImages[3] = getFrame(frame, frame + 1, 0);
                setGoalMode(1);
            }
            parallaxTimer = 0;
            // Strips start from the current view and are spaced viewHeight / 8 = 22 pixels apart,
            // so the eight strips begin at 0, 22, … 154, less parallaxOffset.
            if (sceneryConfig[this.themeIndex][2] != 0) {
                int stripX = 0;
                parallaxX = TileMap.viewX;
                parallaxY = TileMap.viewY;
                for (int i = 0; i < 8; i++) {
                    initParallaxStrip(parallaxStrips[i], stripX - parallaxOffset);
                    stripX += viewHeight / 8;
                }
            }
            playStageMusic();
        } catch (Throwable thrown) {
            // Any failure, I/O included, is converted by rethrow and thrown.
            throw rethrow(thrown);
        }
    }

    /**
     * Mode 256 restarts sound group 1 from the first soundTable row in a loop, but only when that
     * group is current; otherwise it plays nothing. Mode 8192 selects music 2 and plays it once.
     * Any other mode calls selectMusic(-1), stores the stage track in group 1 (3 + themeIndex for
     * kind 0 levels, 6 otherwise), selects group 1 and loops it.
     */
    private void playStageMusic() {
        if (screenMode == 256) {
            if (currentSoundGroup == 1) {
                // Clears the group's first entry, then loads the MIDI file named by
                // soundTable[0][0] into slot 0 with that row's two other values, before playing it
                // with -1.
                soundGroups[1][0] = 0;
                soundPlayer.load(0, new StringBuffer().append("/sfx_A/A/").append(soundTable[0][0]).append(".mid").toString(),
                        soundTable[0][1], soundTable[0][2]);
                soundPlayer.play(0, -1);
                return;
            }
        } else {
            if (screenMode == 8192) {
                selectMusic(2);
                soundPlayer.play(0, 1);
                return;
            }
            selectMusic(-1);
            // The track number is written into group 1 before selectMusic(1) is called.
            soundGroups[1][0] = (byte) (levelKind == 0 ? 3 + themeIndex : 6);
            selectMusic(1);
            soundPlayer.play(0, -1);
        }
    }
}
