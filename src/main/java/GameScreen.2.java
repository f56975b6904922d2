/*
 * Builds one playable level from a packed resource stream, then picks the sound group for the
 * screen. loadLevel opens the data file chosen by READ_SIZES and reads, in a fixed order, the
 * header, tile layers, per-tile type bytes and a long run of object sections, each starting with a
 * count byte. Nothing in the stream marks where a section ends, so the reads must stay in exactly
 * this order. While reading, it ORs bit flags into tileFlags and tallies which 8 × 9-tile blocks
 * each object touches. Those tallies become per-block index lists (entityIndex, overlayLayer,
 * pathIndices), so later code only looks at objects near the view. It ends by resetting per-level
 * state, placing the camera or resuming, and calling updateCamera.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen
        extends DialogMenuScreen {
    /**
     * Indexed by level: element 0 is the number appended to the data file name, and element 1 is a
     * slot in that file's offset table. For level 4 ({1, 1}), loadLevel opens Dat1.dat and skips 1
     * + 1 * 2 = 3 bytes. It then reads the short found there and skips that many more bytes to
     * reach the level.
     */
    private static final byte[][] READ_SIZES = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {3, 0},
                                                {4, 0}, {4, 1}, {5, 0}, {5, 1}, {6, 0}, {6, 1}};
    /**
     * One value per levelIndex, passed as the third argument of TileLayer.setViewSize.
     */
    private static final int[] BACKGROUND_COLORS = {10543609, 16775599, 16437213};
    /**
     * Only column 0 of the levelIndex row is read here: in modes other than 0 it seeds both
     * counters3[13] and counters3[14].
     */
    private static final byte[][] ITEM_STATE_DATA = {{3, 2, 4, 3, 3, 3, 3}, {2, 0, 3, 2, 0, 2, 2},
                                                     {3, 2, 4, 3, 3, 3, 3}};

    /**
     * Per levelIndex. [0] is how many decor types come from the first image set, and types at or
     * above it are the solid ones that mark tiles with 0x1000. [1] is the size of the second set.
     * A non-zero [2] makes loadLevel prime cellGrid through adjustCells. Level 0 therefore has 12
     * + 2 = 14 decor types.
     */
    private static final byte[][] LEVEL_CHECK_DATA = {{12, 2, 0}, {12, 2, 3}, {12, 2, 3}};

    /**
     * Per levelIndex, one box per solid decor type, indexed by type minus
     * LEVEL_CHECK_DATA[levelIndex][0]. Each box is {left, top, right, bottom} in pixels from the
     * sprite's top-left corner. On level 0, a type-12 sprite at (44, 66) covers columns 44/22 = 2
     * to 64/22 = 2 and rows 67/22 = 3 to 81/22 = 3, so one tile gets 0x1000.
     */
    private static final byte[][][] SPAWN_CELL_DATA = {{{0, 1, 20, 15}, {0, 3, 21, 18}},
                                                       {{1, 1, 19, 15}, {1, 3, 20, 18}},
                                                       {{1, 1, 19, 15}, {1, 0, 19, 13}}};

    /**
     * Per levelIndex, the decor types that are thinned while a background layer loads. Of the
     * non-negative sprites whose type appears here, only every other one in a layer is kept.
     */
    private static final byte[][] CELL_VARIANTS = {{0, 1, 2, 3, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7},
                                                   {0, 1, 2, 3, 4, 7, 8, 9}};
    /**
     * Indexed by the kind byte read from the level, so that byte must be 0..3. [0] is the length
     * of counters, where 0 means counters is not reallocated, and [1] is how many shorts are read
     * into it. Kind 2 allocates five and reads four, leaving counters[4] at 0. Kind 3 allocates
     * seven and reads four, and loadLevel later stores a count in counters[4].
     */
    private static byte[][] MAP_DATA = {{0, 0, 0}, {3, 2, 1}, {5, 4, 1}, {7, 4, 3}};
    /**
     * Tile rows per block: 192 / 22 = 8 with 16 left over, so the expression rounds up to 9.
     * Blocks are 8 tiles wide and this many rows tall. The literal 192 keeps this at 9 whatever
     * playHeight later holds.
     */
    private static final int rowsPerView = 192 / 22 + (192 % 22 == 0 ? 0 : 1);
    /**
     * Indexed by a door's type byte, so types must stay in 0..16. A non-zero value is what makes
     * loadLevel count the door in doorCount.
     */
    private static final short[] ITEM_VALUES = {80, 10, 150, 50, 200, 20, 0, 0, 0, 0, 0, 0, 0, 150, 150, 150, 150};
    /**
     * View height in pixels, read when backdrop is built, when the tile layer's view is set and
     * when cellGrid rows are spaced (192 / 6 = 32).
     */
    public static int playHeight = 192;
    /**
     * Selects the row of every per-level table here (colours, item seeds, decor sets, variants,
     * boxes), which all have three rows.
     */
    public int levelIndex;
    private int tickCounter;
    private byte[][] hintSlots = new byte[3][2];
    private Image[] hudImages = new Image[7];
    private int dirtyFlags;
    private byte[] counters2 = new byte[4];
    private int lastState;
    private Image[] buttonImages4 = new Image[4];
    private int cameraX;
    private int cameraY;
    private int maxIndex;
    private Image[] poseImages;
    /**
     * Holds the map's tile layers. loadLevel recreates it if it is null, refills it and hands it
     * to backdrop on every load.
     */
    private TileLayer renderer = new TileLayer();
    private Camera backdrop = new Camera(10, 176, GameScreen.playHeight);
    /**
     * Flag bits per map tile, indexed column + row * mapWidth and rebuilt on every load. Object
     * sections OR in 0x10 (coins), 0x20 (ladders), 0x40 (crates), 0x80 (platforms), 0x100 (floors,
     * on the tile above), 0x200 (doors), 0x800 (cells), 0x1000 (solid decor), 0x2000 (enemy list),
     * 0x4001 (bubbles) and bit 1 (flagged slots). Marks instead overwrite their tile with 2.
     */
    private short[] tileFlags;
    private int mapWidth;
    private int mapRows;
    /**
     * Map size in pixels: tiles times 22, so a 30-column map is 660 wide.
     */
    private int levelWidth;
    private int levelHeight;
    private int mode;
    private int level;
    /**
     * Count of 8-column blocks, rounded up. A block's number is blockColumn + blockRow *
     * blockCols, and blockRows counts rowsPerView-row bands the same way.
     */
    private int blockCols;
    private int blockRows;
    /**
     * MAP_DATA row read from the level. It decides how counters is sized and filled, and which
     * image goes into buttonImages4[3].
     */
    private byte kind;
    private byte hasStart;
    private short[] counters;
    /**
     * Three values read as tiles and stored as pixels. bounds[1] then has 21 added, moving it to
     * the last pixel of its tile.
     */
    private short[] bounds = new short[3];
    /**
     * 1 when the level's byte is 0, otherwise 2.
     */
    private byte direction;
    /**
     * Bit 0 turns the next loadLevel into a restart, which keeps the player's position and state
     * and calls resumeLevel. Bit 1 resets extraLives, facing and limitB on a fresh load. loadLevel
     * clears every bit near its end, so each request applies to one load.
     */
    private int flags;
    private Cursor animator;
    private Cursor heroSprite;
    private byte animTimer;
    /**
     * Sixteen counters, all zeroed on every load. Slots 0 and 2 are then set to -1, and slots 7
     * and 8 as well on a fresh load. Slot 7 may afterwards take the index of the first marked
     * cell.
     */
    private byte[] counters3 = new byte[16];
    private int stateFlags;
    private int limitB;
    private int facing;
    private int extraLives;
    private int cooldown;
    private int boostTimer;
    private Image[] blockImages = new Image[4];
    /**
     * Eight slots. A -1 in column 0 marks a slot free, and loadLevel frees them all.
     */
    private short[][] effects = new short[8][5];
    private int effectCount;
    /**
     * Sized at the end of loadLevel. [0] has one entry per counted door, [1] one per actor, and
     * [2] gets one entry only when itemImages[14] is loaded.
     */
    private short[][] layerData = new short[3][];
    private int[] layerCounts = new int[3];
    private int lastLayer;
    private Image cursorImage;
    private Image[] buttonImages2 = new Image[2];
    private Image currentImage;
    /**
     * Per cell: column, a second short and a flag byte. cellMap holds (column << 7) + first row
     * under the same index.
     */
    private short[][] cells;
    private short[] cellMap;
    private Image bannerImage;
    private short cursorX;
    private short cursorY;
    /**
     * Pixel offset added below the first marked cell's row to place cursorY.
     */
    private byte markerOffset;
    private byte cursorFlags;
    /**
     * Per block, the point objects lying in it, each index tagged by kind: door | 0x000, enemyList
     * | 0x100, bubble | 0x200, slot | 0x300, floor | 0x400. The entry is null for a block with
     * none.
     */
    private short[][] entityIndex;
    /**
     * Per block, objects that may span several blocks, each index tagged by kind: ladder | 0x000,
     * coin | 0x100, crate | 0x200, platform | 0x300, mark | 0x400, button | 0x500, effectLayer |
     * 0x600.
     */
    private short[][] overlayLayer;
    private short[][] effectLayer;
    /**
     * Per entry: the type passed to measureSprites, half the measured width and the full measured
     * height. The entry's index is also stored in the slot field of the actor the stream names.
     */
    public short[][] collisionMap;
    /**
     * (column << 7) + top row of each ladder. The packing stays one-to-one only while rows are
     * below 128.
     */
    private short[] ladderKeys;
    private short[][] ladderList;
    private int ladderHit;
    private int ladderHitPrev;
    /**
     * For coins, the high part comes from entry[0] / 22, which the tile flagging uses as the row.
     * The low part comes from the first column.
     */
    private short[] coinKeys;
    private short[][] coinList;
    private int coinHit;
    private int coinHitPrev;
    private short[] crateKeys;
    private short[][] crateList;
    private short[] hitCacheA = new short[4];
    private int crateCount;
    private short[] hitIndexB;
    private short[][] cells2;
    private short[] hitCacheB = new short[4];
    private int platformSpeedB;
    private short[] itemIndex;
    private short[][] floorBounds;
    private int floorIndex;
    private int itemCacheKey;
    /**
     * Per bubble: tile-centre x, tile-top y, and 999 in slot 2.
     */
    private short[][] bubbleSlots;
    private short[] pickupIndex;
    private int lastPickupKey;
    private byte[] bubbleIndices = new byte[4];
    private int activeBubbles;
    /**
     * Per slot: x centred for blockImages2[0], y, a start value, the adjusted flag byte, and the
     * tile index column + row * mapWidth.
     */
    private short[][] blockSlots;
    private Image[] blockImages2 = new Image[3];
    /**
     * Start and end are derived from the two span shorts read with the slots; animPeriod comes
     * from the same pair.
     */
    private int blockRowStart;
    private int blockRowEnd;
    private int animTick;
    private int animPeriod;
    /**
     * Length-prefixed byte lists. They are read only when the level has slots.
     */
    private byte[][] groups;
    private short[] badges = new short[3];
    /**
     * Per door: drawing x, drawing y, and the type byte that indexes ITEM_VALUES and itemImages.
     */
    private short[][] doorTable;
    private short[] doorIndex;
    private byte doorCount;
    private Image[] itemImages = new Image[15];
    private int itemBobOffset;
    private int itemIndexB;
    private short[][] dialogs = new short[4][4];
    private int labelCount;
    private short[][] particlePool = new short[8][3];
    private int dialogCount;
    private Image bgImage;
    private short[][] labels = new short[4][4];
    private int particleMode;
    /**
     * Two decor layers, each a list of {left, top, type, 0} holding only the sprites kept after
     * CELL_VARIANTS thinning.
     */
    private short[][][] backgroundLayers = new short[2][][];
    private Image[] decorImages;
    /**
     * Per layer and block, the backgroundLayers indices of every sprite overlapping that block.
     * For layer 0, the solid sprites are grouped at the front of each list, and pathCounts[block]
     * holds how many there are.
     */
    private byte[][][] pathIndices = new byte[2][][];
    private byte[] pathCounts;
    /**
     * loadLevel primes only the first six rows, and only on levels whose LEVEL_CHECK_DATA flag is
     * set.
     */
    private short[][] cellGrid = new short[18][5];
    private int orbitWrapY;
    private int lastViewX;
    private int lastViewY;
    private byte[][] clockBufs = new byte[2][6];
    private int clockDelay;
    /**
     * Per entry: x, y, a byte, a 16-bit value, a short, and a group byte. On kind 3 the group byte
     * is compared with counters[0].
     */
    private short[][] enemyList;
    private Image enemyImage;
    private short[] enemyKeys;
    private short[] delayState = new short[2];
    private short[][] marks;
    private Image[] sparkImages = new Image[2];
    private int markCount;
    private short[][] buttons;
    private Image[] buttonImages3 = new Image[2];
    /**
     * Actors built from type bytes 0..7. Each reads its own record from the level stream, after
     * the paths section.
     */
    private Enemy[] enemies;
    /**
     * Point lists of two shorts per counted point. pathBounds holds each path's tile rectangle in
     * pixels, widened by 88 left and right and by 104 above and below.
     */
    private short[][] paths;
    private short[][] pathBounds;
    private int enemyCount;

    /**
     * Loads the current level data, map tiles, and entity lists from resources.
     */
    private void loadLevel() {
        // Every read below comes from one stream in a fixed order. Adding, dropping or reordering
        // a read shifts every later section.
        try {
            // Captured before flags is cleared near the end, so the rest of this call still knows
            // whether it is a restart.
            int restarting = (this.flags & 1) != 0 ? 1 : 0;
            this.screenState = 0;
            // Shared images are loaded only on the first call; later calls find buttonImages2[0]
            // set and skip this block. Each assignment to imageSet comes right before the
            // loadImage calls grouped with it.
            if (this.buttonImages2[0] == null) {
                this.imageSet = 60;
                this.frameTile = this.loadImage(0, 1, 0);
                // Static back-reference, set before any actor is created further down.
                Enemy.screen = this;
                this.imageSet = 40;
                this.cursorImage = this.loadImage(10, 11, 0);

                for (int index = 0; index < 2; index++) {
                    // Consecutive pairs: index 0 loads (0, 1) and index 1 loads (2, 3).
                    this.buttonImages2[index] = this.loadImage(0 + (index << 1), 1 + (index << 1), 0);
                }

                this.heroSprite = new Cursor(this.loadImage(6, 7, 0), 10, 9);
                this.heroSprite.setVisible(true);
                this.bannerImage = this.loadImage(8, 9, 0);
                this.currentImage = this.bannerImage;
                this.imageSet = 44;
                this.blockImages[1] = this.loadImage(6, 7, 0);
                this.blockImages[2] = this.loadImage(8, 9, 0);
                this.blockImages[3] = Image.createImage("/gfx_B/PlFrSet13.png");
                this.imageSet = 20;
                this.bgImage = this.loadImage(26, 27, 0);
                this.imageSet = 25;

                for (int index = 0; index < 6; index++) {
                    // Only slots 0..5 are filled here. Slot 6 is loaded per level from the item
                    // set.
                    this.hudImages[index] = this.loadImage(index << 1, (index << 1) + 1, 0);
                }

                this.imageSet = 50;

                for (int index = 0; index < 3; index++) {
                    // Slots 0..2 only. Slot 3 is chosen per level from kind near the end of
                    // loadLevel.
                    this.buttonImages4[index] = this.loadImage(index << 1, (index << 1) + 1, 0);
                }
            }

            // The mode check below compares this saved value with levelIndex after
            // loadPlayerImages has run.
            int previousLevelIndex = this.levelIndex;
            this.loadPlayerImages();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(
                    new StringBuffer().append("/dat_B/B/Dat").append(READ_SIZES[this.level][0]).append(".dat").toString()));
            // One header byte plus two bytes per earlier offset slot. The short found there is
            // then skipped as a byte count, measured from just past it.
            stream.skip(1 + (READ_SIZES[this.level][1] << 1));
            stream.skip(stream.readShort());
            int previousMode = this.mode;
            // loadState runs when the mode byte differs from the previous load's, or in mode 1
            // when levelIndex differs from the saved value. mode is updated either way.
            if ((this.mode = stream.read()) != previousMode || this.mode == 1 && previousLevelIndex != this.levelIndex) {
                this.loadState();
            }

            // Map size in tiles, then in pixels: a 30 × 20 map is 660 × 440.
            this.levelWidth = (this.mapWidth = stream.readShort()) * 22;
            this.levelHeight = (this.mapRows = stream.readShort()) * 22;

            for (int index = 0; index < 3; index++) {
                this.bounds[index] = (short) (stream.readShort() * 22);
            }

            this.bounds[1] += 21;
            this.direction = (byte) (stream.read() == 0 ? 1 : 2);
            // Rounded-up division. For example, 30 columns give 3 full blocks plus a partial one,
            // so blockCols = 4. 20 rows with rowsPerView 9 give blockRows = 3, making 12 blocks.
            this.blockCols = this.mapWidth / 8;
            if (this.mapWidth % 8 != 0) {
                ++this.blockCols;
            }

            this.blockRows = this.mapRows / rowsPerView;
            if (this.mapRows % rowsPerView != 0) {
                ++this.blockRows;
            }

            int blockCount = this.blockCols * this.blockRows;
            // Per-block tallies, incremented while sections are read and used afterwards to size
            // the per-block arrays. They are bytes, so a block's tally must stay below 128.
            byte[] entityCounts = new byte[blockCount];
            byte[] overlayCounts = new byte[blockCount];
            this.entityIndex = new short[blockCount][];
            this.overlayLayer = new short[blockCount][];
            // Skips a field whose length is given by the byte before it.
            stream.skip(stream.read());
            if (this.renderer == null) {
                this.renderer = new TileLayer();
            }

            int layerCount = stream.read();
            this.renderer.setDimensions(this.mapWidth, this.mapRows, layerCount);
            // The next byte indexes poseImages, so loadPlayerImages must have filled that array.
            // Tiles are 22 × 22.
            this.renderer.setTileImage(this.poseImages[stream.read()], 22, 22);

            for (int layer = 0; layer < layerCount; layer++) {
                // Each layer record: 2 skipped bytes for the first layer and 3 for the others, a
                // row count, mapWidth * rows tile bytes, a short passed to setLayer, and 2
                // trailing bytes.
                stream.skip(layer == 0 ? 2 : 3);
                short layerRows = stream.readShort();
                byte[] layerTiles = new byte[this.mapWidth * layerRows];
                stream.readFully(layerTiles);
                this.renderer.setLayer(layer, stream.readShort(), layerRows, layerTiles);
                stream.skip(2L);
            }

            // Uses the current playHeight and the levelIndex entry of BACKGROUND_COLORS.
            this.renderer.setViewSize(176, playHeight, BACKGROUND_COLORS[this.levelIndex]);
            this.backdrop.setTileLayer(this.renderer);
            int tileCount = this.mapWidth * this.mapRows;
            byte[] tileTypes = new byte[tileCount];
            this.tileFlags = new short[tileCount];
            // One type byte per tile, row by row.
            stream.readFully(tileTypes);

            int tile = tileCount;
            // Visits every tile from tileCount - 1 down to 0. Types 1..4 become bit 1 << (n - 1),
            // type 5 becomes 1024, and type 6 becomes 1026, which is 1024 plus the type-2 bit.
            // Other types leave 0.
            while (tile-- != 0) {
                switch (tileTypes[tile]) {
                    case 1:
                        this.tileFlags[tile] = 1;
                        continue;
                    case 2:
                        this.tileFlags[tile] = 2;
                        continue;
                    case 3:
                        this.tileFlags[tile] = 4;
                        continue;
                    case 4:
                        this.tileFlags[tile] = 8;
                        continue;
                    case 5:
                        this.tileFlags[tile] = 1024;
                        continue;
                    case 6:
                        this.tileFlags[tile] = 1026;
                        continue;
                    default:
                        continue;
                }
            }

            // One byte is read and ignored.
            stream.read();
            int counterIndex = 16;

            while (counterIndex-- != 0) {
                this.counters3[counterIndex] = 0;
            }

            int effectSlot = 8;

            while (effectSlot-- != 0) {
                this.effects[effectSlot][0] = -1;
            }

            // Slots 0 and 2 start at -1 on every load; a restart keeps slots 7 and 8.
            this.counters3[2] = -1;
            this.counters3[0] = -1;
            this.effectCount = 0;
            this.stateFlags = 0;
            // Fresh load: timers are reset and the player's start state and position are read. A
            // restart skips the same five bytes, one state byte and two position shorts, and keeps
            // the player where it was.
            if (restarting == 0) {
                this.counters3[8] = -1;
                this.counters3[7] = -1;
                this.cooldown = 0;
                this.boostTimer = 0;
                this.animTimer = 0;
                if ((this.flags & 2) != 0) {
                    this.extraLives = 1;
                    this.facing = 5;
                    this.limitB = 0;
                }

                if (this.mode == 0) {
                    // Mode 0 takes its starting state from the stream, plus one. Other modes use
                    // pose 0, 2 in counters3[1] and the level's ITEM_STATE_DATA seed, and skip the
                    // state byte.
                    this.setState(0, stream.read() + 1);
                } else {
                    this.counters3[1] = 2;
                    this.counters3[13] = this.counters3[14] = ITEM_STATE_DATA[this.levelIndex][0];
                    this.setPose(0);
                    stream.skip(1L);
                }

                // The start position is in tiles. x is read before y because Java evaluates
                // arguments left to right.
                this.animator.setPosition(stream.readShort() * 22, stream.readShort() * 22);
                this.animator.setVisible(true);
            } else {
                stream.skip(5L);
            }

            byte counterCount;
            // The kind byte is read even on kind 0, where no counters follow. On kind 0, counters
            // keeps whatever it held before.
            if ((counterCount = MAP_DATA[this.kind = (byte) stream.read()][0]) != 0) {
                this.counters = new short[counterCount];
                byte readCount = MAP_DATA[this.kind][1];

                for (int index = 0; index < readCount; index++) {
                    this.counters[index] = stream.readShort();
                }
            }

            this.hasStart = (byte) (this.kind != 0 ? 0 : 1);

            for (int index = 0; index < 3; index++) {
                // Three slots of two bytes each.
                stream.readFully(this.hintSlots[index]);
            }

            // The cursor is reset first and moves only if a marked cell exists.
            this.cursorX = 0;
            this.cursorFlags = 0;
            this.markerOffset = stream.readByte();
            int cellCount;
            if ((cellCount = stream.read()) != 0) {
                this.cells = new short[cellCount][3];
                this.cellMap = new short[cellCount];
                int firstMarked = -1;

                // Cell record: first row, last row, column, a second short and a flag byte. Every
                // tile in that column from the first to the last row gains 0x800. cellMap keys the
                // cell by column and first row, so column 10, row 4 gives 10 * 128 + 4 = 1284.
                for (int cell = 0; cell < cellCount; cell++) {
                    int row = stream.readShort();
                    short lastRow = stream.readShort();
                    short column = this.cells[cell][0] = stream.readShort();
                    this.cells[cell][1] = stream.readShort();
                    if ((this.cells[cell][2] = (short) stream.read()) != 0 && firstMarked == -1) {
                        firstMarked = cell;
                    }

                    this.cellMap[cell] = (short) ((column << 7) + row);

                    for (; row <= lastRow; row++) {
                        this.tileFlags[column + row * this.mapWidth] |= 0x800;
                    }
                }

                // The first cell with a non-zero flag becomes the selection. counters3[7] takes
                // its index, and the cursor sits 5 pixels into its column and markerOffset pixels
                // below the row in its second value.
                if (firstMarked != -1) {
                    this.counters3[7] = (byte) firstMarked;
                    this.cursorX = (short) (this.cells[firstMarked][0] * 22 + 5);
                    this.cursorY = (short) (this.cells[firstMarked][1] * 22 + this.markerOffset);
                }
            }

            // Links pack the object index in the high bits and the block index in the low 10 bits.
            short[] links = new short[1024];
            // links is shared by every multi-block section. After each section, trimArray takes
            // its used part and linkCount goes back to 0, so the next section writes from the
            // start again. Object 3 in block 5 packs as 3 << 10 | 5 = 3077.
            int linkCount = 0;
            short[] effectLinks = null;
            int effectTotal;
            if ((effectTotal = stream.read()) != 0) {
                this.effectLayer = new short[effectTotal][4];

                // Effect record: type byte, then pixel x and y. measureSprites(type) fills
                // tempBounds with offsets from that point, and the effect is linked into every
                // block its box overlaps.
                for (int effect = 0; effect < effectTotal; effect++) {
                    short[] entry = this.effectLayer[effect];
                    int type;
                    entry[0] = (short) (type = stream.read());
                    short effectX = entry[1] = stream.readShort();
                    short effectY = entry[2] = stream.readShort();
                    this.measureSprites(type);
                    // Pixels go to tiles with /22 and to blocks with /8 (columns) or /rowsPerView
                    // (rows). With x 200 and right offset 30, lastColumn = 230 / 22 / 8 = 10 / 8 =
                    // 1. tempBounds[0] is overwritten with the first block column, which the inner
                    // loop then uses.
                    int lastColumn = (effectX + this.tempBounds[2]) / 22 / 8;
                    int lastRow = (effectY + this.tempBounds[3]) / 22 / rowsPerView;
                    this.tempBounds[0] = (effectX + this.tempBounds[0]) / 22 / 8;

                    for (int row = (effectY + this.tempBounds[1]) / 22 / rowsPerView; row <= lastRow; row++) {
                        for (int column = this.tempBounds[0]; column <= lastColumn; column++) {
                            int block = column + row * this.blockCols;
                            overlayCounts[block]++;
                            links = this.appendItem((short) (effect << 10 | block), links, linkCount++);
                        }
                    }
                }

                effectLinks = this.trimArray(links, linkCount);
                linkCount = 0;
            }

            short[] ladderLinks = null;
            this.ladderHitPrev = -1;
            this.ladderHit = -1;
            int ladderCount;
            if ((ladderCount = stream.read()) != 0) {
                this.ladderList = new short[ladderCount][4];
                this.ladderKeys = new short[ladderCount];

                // Ladder record: x, top y and bottom y in pixels. Tiles in that column from the
                // top row to the bottom row gain 0x20. The ladder is linked once per block row it
                // crosses, stepping block down by blockCols.
                for (int ladder = 0; ladder < ladderCount; ladder++) {
                    short[] entry = this.ladderList[ladder];

                    for (int part = 0; part <= 2; part++) {
                        entry[part] = stream.readShort();
                    }

                    this.ladderKeys[ladder] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
                    int column = entry[0] / 22;
                    int row = entry[1] / 22;
                    int lastRow = entry[2] / 22;

                    for (; row <= lastRow; row++) {
                        this.tileFlags[column + row * this.mapWidth] |= 0x20;
                    }

                    int blockRow = entry[1] / 22 / rowsPerView;
                    int lastBlockRow = entry[2] / 22 / rowsPerView;
                    int block = column / 8 + blockRow * this.blockCols;

                    // The post-increment compares before stepping, so block rows
                    // blockRow..lastBlockRow are all visited, inclusive.
                    while (blockRow++ <= lastBlockRow) {
                        overlayCounts[block]++;
                        links = this.appendItem((short) (ladder << 10 | block), links, linkCount++);
                        block += this.blockCols;
                    }
                }

                ladderLinks = this.trimArray(links, linkCount);
                linkCount = 0;
            }

            short[] coinLinks = null;
            this.coinHitPrev = -1;
            this.coinHit = -1;
            int coinTotal;
            if ((coinTotal = stream.read()) != 0) {
                this.coinList = new short[coinTotal][4];
                this.coinKeys = new short[coinTotal];

                // Coin record: y, first x and last x in pixels, so a coin run lies along one row.
                // Tiles from the first to the last column gain 0x10, and one link is added per
                // block column crossed, stepping block by 1.
                for (int coin = 0; coin < coinTotal; coin++) {
                    short[] entry = this.coinList[coin];

                    for (int part = 0; part <= 2; part++) {
                        entry[part] = stream.readShort();
                    }

                    this.coinKeys[coin] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
                    int column = entry[1] / 22;
                    int lastColumn = entry[2] / 22;
                    int rowOffset = entry[0] / 22 * this.mapWidth;

                    for (; column <= lastColumn; column++) {
                        this.tileFlags[column + rowOffset] |= 0x10;
                    }

                    int blockColumn = entry[1] / 22 / 8;
                    int lastBlockColumn = entry[2] / 22 / 8;
                    int block = blockColumn + entry[0] / 22 / rowsPerView * this.blockCols;

                    while (blockColumn++ <= lastBlockColumn) {
                        overlayCounts[block]++;
                        links = this.appendItem((short) (coin << 10 | block++), links, linkCount++);
                    }
                }

                coinLinks = this.trimArray(links, linkCount);
                linkCount = 0;
            }

            short[] crateLinks = null;
            int crateTotal;
            if ((crateTotal = stream.read()) != 0) {
                // Read only when crates exist.
                this.crateCount = stream.read();
                this.crateList = new short[crateTotal][8];
                this.crateKeys = new short[crateTotal];

                for (int crate = 0; crate < crateTotal; crate++) {
                    short[] entry = this.crateList[crate];

                    // Crate record: three tile values stored as pixels (x, top, bottom), a byte in
                    // entry[3] and another tile value in entry[5]; entries 4, 6 and 7 start at 0.
                    // Tiles gain 0x40, and links step down one block row at a time, as for
                    // ladders.
                    for (int part = 0; part < 3; part++) {
                        entry[part] = (short) (stream.readShort() * 22);
                    }

                    entry[3] = (short) stream.read();
                    entry[5] = (short) (stream.readShort() * 22);
                    this.crateKeys[crate] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
                    int column = entry[0] / 22;
                    int row = entry[1] / 22;
                    int lastRow = entry[2] / 22;

                    for (; row <= lastRow; row++) {
                        this.tileFlags[column + row * this.mapWidth] |= 0x40;
                    }

                    int blockRow = entry[1] / 22 / rowsPerView;
                    int lastBlockRow = entry[2] / 22 / rowsPerView;
                    int block = column / 8 + blockRow * this.blockCols;

                    while (blockRow++ <= lastBlockRow) {
                        overlayCounts[block]++;
                        links = this.appendItem((short) (crate << 10 | block), links, linkCount++);
                        block += this.blockCols;
                    }
                }

                crateLinks = this.trimArray(links, linkCount);
                linkCount = 0;
            }

            short[] platformLinks = null;
            int platformTotal;
            if ((platformTotal = stream.read()) != 0) {
                this.platformSpeedB = stream.read();
                this.cells2 = new short[platformTotal][8];
                this.hitIndexB = new short[platformTotal];

                for (int platform = 0; platform < platformTotal; platform++) {
                    short[] entry = this.cells2[platform];

                    // Same record layout as crates, but laid along a row as for coins: entry[0] is
                    // the y, and entry[1] and entry[2] are the x range. Tiles gain 0x80.
                    for (int part = 0; part < 3; part++) {
                        entry[part] = (short) (stream.readShort() * 22);
                    }

                    entry[3] = (short) stream.read();
                    entry[5] = (short) (stream.readShort() * 22);
                    this.hitIndexB[platform] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
                    int rowOffset = entry[0] / 22 * this.mapWidth;
                    int column = entry[1] / 22;
                    int lastColumn = entry[2] / 22;

                    for (; column <= lastColumn; column++) {
                        this.tileFlags[column + rowOffset] |= 0x80;
                    }

                    int blockColumn = entry[1] / 22 / 8;
                    int lastBlockColumn = entry[2] / 22 / 8;
                    int block = blockColumn + entry[0] / 22 / rowsPerView * this.blockCols;

                    while (blockColumn++ <= lastBlockColumn) {
                        overlayCounts[block]++;
                        links = this.appendItem((short) (platform << 10 | block++), links, linkCount++);
                    }
                }

                platformLinks = this.trimArray(links, linkCount);
                linkCount = 0;
            }

            // Both four-slot caches are cleared on every load, whichever sections exist.
            int cacheSlot = 4;
            while (cacheSlot-- != 0) {
                this.hitCacheB[cacheSlot] = 0;
                this.hitCacheA[cacheSlot] = 0;
            }

            short[] floorBlocks = null;
            int floorCount;
            if ((floorCount = stream.read()) != 0) {
                floorBlocks = new short[floorCount];
                this.floorBounds = new short[floorCount][2];
                this.itemIndex = new short[floorCount];

                // Floor record: column and row shorts. The entry holds the tile's centre x and top
                // y. The key and the 0x100 flag go to the tile one row above, while the block
                // comes from the row itself. Column 3, row 5 gives (77, 110) and key 3 * 128 + 4 =
                // 388.
                for (int floor = 0; floor < floorCount; floor++) {
                    short[] entry = this.floorBounds[floor];
                    short column = stream.readShort();
                    entry[0] = (short) (column * 22 + 11);
                    short row = stream.readShort();
                    entry[1] = (short) (row * 22);
                    this.itemIndex[floor] = (short) ((column << 7) + (row - 1));
                    this.tileFlags[column + (row - 1) * this.mapWidth] |= 0x100;
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    floorBlocks[floor] = block;
                    entityCounts[block]++;
                }

                // Both are set to -1 only when floors exist.
                this.itemCacheKey = -1;
                this.floorIndex = -1;
            }

            short[] bubbleBlocks = null;
            this.lastPickupKey = 0;
            this.activeBubbles = 0;
            int bubbleCount;
            if ((bubbleCount = stream.read()) != 0) {
                bubbleBlocks = new short[bubbleCount];
                this.bubbleSlots = new short[bubbleCount][3];
                this.pickupIndex = new short[bubbleCount];

                // Bubble record: tile-centre x, tile-top y, and 999 in entry[2]. The bubble's own
                // tile gains 0x4001, which is 0x4000 plus bit 1.
                for (int bubble = 0; bubble < bubbleCount; bubble++) {
                    short[] entry = this.bubbleSlots[bubble];
                    short column = stream.readShort();
                    entry[0] = (short) (column * 22 + 11);
                    short row = stream.readShort();
                    entry[1] = (short) (row * 22);
                    entry[2] = 999;
                    this.pickupIndex[bubble] = (short) ((column << 7) + row);
                    this.tileFlags[column + row * this.mapWidth] |= 0x4001;
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    bubbleBlocks[bubble] = block;
                    entityCounts[block]++;
                }

                // The four bubbleIndices slots are reset to -1 only when this level has bubbles.
                int bubbleSlot = 4;
                while (bubbleSlot-- != 0) {
                    this.bubbleIndices[bubbleSlot] = -1;
                }
            }

            short[] slotBlocks = null;
            int slotCount;
            if ((slotCount = stream.read()) != 0) {
                slotBlocks = new short[slotCount];
                this.blockSlots = new short[slotCount][5];
                short firstSpan = stream.readShort();
                short secondSpan = stream.readShort();
                // Spans 10 and 4 give blockRowStart 4 + 3 = 7, blockRowEnd 7 + 10 = 17 and
                // animPeriod 10 + 4 + 6 = 20.
                this.blockRowEnd = (this.blockRowStart = secondSpan + 3) + firstSpan;
                this.animPeriod = firstSpan + secondSpan + 6;
                this.animTick = 0;

                for (int slot = 0; slot < slotCount; slot++) {
                    short[] entry = this.blockSlots[slot];
                    short column = stream.readShort();
                    // Centres blockImages2[0] in the tile: a 14-pixel-wide image in column 2 gives
                    // 44 + 4 = 48. That image is not loaded in this method, so it must already be
                    // present.
                    entry[0] = (short) (column * 22 + (22 - this.blockImages2[0].getWidth()) / 2);
                    short row = stream.readShort();
                    entry[1] = (short) (row * 22);
                    entry[3] = stream.readShort();
                    entry[4] = (short) (column + row * this.mapWidth);
                    short slotFlags = (short) stream.read();
                    entry[2] = slotFlags;
                    // Bit 0 together with bit 0x10 moves entry[3] forward by blockRowStart. Bit 0
                    // then clears 0x10 and 0x20 from the stored flags. The 0x10 test below reads
                    // the original byte, so such a slot still gains 0x40 and sets bit 1 on its
                    // tile.
                    if ((slotFlags & 1) != 0) {
                        if ((slotFlags & 0x10) != 0) {
                            entry[3] += this.blockRowStart;
                        }

                        entry[2] &= ~0x30;
                    }

                    if ((slotFlags & 0x10) != 0) {
                        entry[2] |= 0x40;
                        this.tileFlags[entry[4]] |= 1;
                    }

                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    slotBlocks[slot] = block;
                    entityCounts[block]++;
                }

                int groupCount;
                if ((groupCount = stream.read()) != 0) {
                    this.groups = new byte[groupCount][];

                    // Each group is a length byte followed by that many bytes.
                    for (int group = 0; group < groupCount; group++) {
                        this.groups[group] = new byte[stream.read()];
                        stream.readFully(this.groups[group]);
                    }
                }
            }

            short[] markLinks = null;
            int markTotal;
            if ((markTotal = stream.read()) != 0) {
                this.marks = new short[markTotal][5];

                // Mark record: column short and row byte. entry[1] is the y of the tile's bottom
                // edge, and entry[2] is the height of sparkImages[0], which must already be
                // loaded. The tile's flags are replaced with 2, not ORed. Links cover block rows
                // from the mark's row through row + 2.
                for (int mark = 0; mark < markTotal; mark++) {
                    short[] entry = this.marks[mark];
                    short column = stream.readShort();
                    entry[0] = (short) (column * 22);
                    int row = stream.read();
                    entry[1] = (short) (row * 22 + 22);
                    entry[2] = (short) this.sparkImages[0].getHeight();
                    this.tileFlags[column + row * this.mapWidth] = 2;
                    int lastBlockRow = (row + 2) / rowsPerView;
                    int blockRow = row / rowsPerView;
                    int block = column / 8 + blockRow * this.blockCols;

                    while (blockRow++ <= lastBlockRow) {
                        overlayCounts[block]++;
                        links = this.appendItem((short) (mark << 10 | block), links, linkCount++);
                        block += this.blockCols;
                    }
                }

                markLinks = this.trimArray(links, linkCount);
                linkCount = 0;
                this.markCount = 0;
            }

            // Two tile values converted to pixels with small fixed offsets; badges[2] starts at 0.
            this.badges[0] = (short) (stream.readShort() * 22 - 7);
            this.badges[1] = (short) (stream.readShort() * 22 - 3);
            this.badges[2] = 0;
            int itemSet;
            // 255 means the level has no item set. Otherwise image 13 is loaded once and kept, and
            // item set k owns four images starting at 2 + 4k. Set 1, for example, loads the pair
            // (6, 7) into itemImages[14] and (8, 9) into hudImages[6].
            if ((itemSet = stream.read()) != 255) {
                this.imageSet = 21;
                if (this.itemImages[13] == null) {
                    this.itemImages[13] = this.loadImage(0, 1, 0);
                }

                int firstImage = 2 + (itemSet << 2);
                this.itemImages[14] = this.loadImage(firstImage, firstImage + 1, 0);
                this.hudImages[6] = this.loadImage(firstImage + 2, firstImage + 3, 0);
            }

            // Bits 0..12 choose which of itemImages 0..12 this level needs. A set bit loads the
            // image only if it is missing, so loaded images carry over between levels. A clear bit
            // drops the image.
            short itemMask = stream.readShort();
            int item = 13;
            this.imageSet = 20;

            while (item-- != 0) {
                if ((itemMask & 1 << item) != 0) {
                    if (this.itemImages[item] == null) {
                        this.itemImages[item] = this.loadImage(item << 1, (item << 1) + 1, 0);
                    }
                    continue;
                }

                this.itemImages[item] = null;
            }

            this.itemBobOffset = 0;
            this.itemIndexB = 1;
            this.doorCount = 0;
            short[] doorBlocks = null;
            int doorTotal;
            if ((doorTotal = stream.read()) != 0) {
                doorBlocks = new short[doorTotal];
                this.doorTable = new short[doorTotal][3];
                this.doorIndex = new short[doorTotal];

                // Door record: column short, row byte and type byte. Types with a non-zero
                // ITEM_VALUES entry add to doorCount, which later sizes layerData[0]. Types 13 and
                // up draw from itemImages[14], so such doors need the level to have an item set.
                for (int door = 0; door < doorTotal; door++) {
                    short column = stream.readShort();
                    int row = stream.read();
                    short[] entry = this.doorTable[door];
                    if (ITEM_VALUES[entry[2] = (short) stream.read()] != 0) {
                        ++this.doorCount;
                    }

                    this.tileFlags[column + row * this.mapWidth] |= 0x200;
                    this.doorIndex[door] = (short) ((column << 7) + row);
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    doorBlocks[door] = block;
                    entityCounts[block]++;
                    // The drawing point starts at the tile centre and moves back by half the item
                    // image, or by a quarter of itemImages[14] for types 13 and up. Column 2, row
                    // 3 with a 20 × 16 image gives (55, 77), then (45, 69).
                    entry[0] = (short) (column * 22 + 11);
                    entry[1] = (short) (row * 22 + 11);
                    if (entry[2] < 13) {
                        Image image = this.itemImages[entry[2]];
                        entry[0] -= image.getWidth() >> 1;
                        entry[1] -= image.getHeight() >> 1;
                    } else {
                        Image image = this.itemImages[14];
                        entry[0] -= image.getWidth() >> 2;
                        entry[1] -= image.getHeight() >> 2;
                    }
                }
            }

            // Dialog, particle and label state are reset for the new level. Only the first two
            // labels are cleared.
            int dialogSlot = 4;

            while (dialogSlot-- != 0) {
                this.dialogs[dialogSlot][0] = -1;
            }

            this.dialogCount = 0;
            this.labelCount = 0;
            int particleSlot = 8;

            while (particleSlot-- != 0) {
                this.particlePool[particleSlot][0] = -1;
            }

            this.particleMode = 0;
            int labelSlot = 2;

            while (labelSlot-- != 0) {
                this.labels[labelSlot][0] = 0;
            }

            // Bits choose which decor types stay loaded. Types below LEVEL_CHECK_DATA[0] come from
            // image set levelIndex * 2, and the rest from the next set, renumbered from 0. On
            // level 1, decor 13 is second-set image 1, the pair (2, 3) from set 3. decorImages
            // must already have room for every decor type.
            short decorMask = stream.readShort();
            byte firstSetSize = LEVEL_CHECK_DATA[this.levelIndex][0];
            int decor = firstSetSize + LEVEL_CHECK_DATA[this.levelIndex][1];

            while (decor-- != 0) {
                if ((decorMask & 1 << decor) != 0) {
                    if (this.decorImages[decor] == null) {
                        this.imageSet = this.levelIndex << 1;
                        int imageIndex = decor;
                        if (decor >= firstSetSize) {
                            this.imageSet++;
                            imageIndex = decor - firstSetSize;
                        }

                        this.decorImages[decor] = this.loadImage(imageIndex << 1, (imageIndex << 1) + 1, 0);
                    }
                    continue;
                }

                this.decorImages[decor] = null;
            }

            // layerBlockCounts is reused for both layers. It first tallies how many sprites touch
            // each block, then becomes the fill cursor once the arrays are sized.
            byte[] layerBlockCounts = new byte[blockCount];
            this.pathCounts = new byte[blockCount];

            for (int layer = 0; layer < 2; layer++) {
                this.pathIndices[layer] = new byte[blockCount][];
                int spriteCount;
                // A layer with no sprites leaves every pathIndices[layer] entry null.
                if ((spriteCount = stream.read()) != 0) {
                    int clearBlock = blockCount;
                    while (clearBlock-- != 0) {
                        layerBlockCounts[clearBlock] = 0;
                    }

                    this.backgroundLayers[layer] = new short[spriteCount][4];
                    // Each sprite covers up to four blocks: its own, right, below and diagonal (-1 if none).
                    short[] spriteBlocks = new short[spriteCount << 2];
                    this.skipCounter = 0;
                    int kept = 0;
                    int blockSlot = 0;

                    // Sprite record: anchor x, anchor y and a signed type byte.
                    for (int sprite = 0; sprite < spriteCount; sprite++) {
                        short spriteX = stream.readShort();
                        short spriteY = stream.readShort();
                        int type;
                        // A negative type is stored as its magnitude and always kept. A
                        // non-negative type listed in CELL_VARIANTS[levelIndex] is kept only when
                        // skipCounter was even before the increment, so the first, third and fifth
                        // such sprites survive. Types not listed are always kept. The empty while
                        // ends with variant at -1 only when nothing matched.
                        if ((type = stream.readByte()) < 0) {
                            type = -type;
                        } else {
                            int variant = CELL_VARIANTS[this.levelIndex].length;
                            while (variant-- != 0 && type != CELL_VARIANTS[this.levelIndex][variant]) {
                            }
                            if (variant >= 0 && (this.skipCounter++ & 1) != 0) {
                                continue;
                            }
                        }

                        // Kept sprites are packed from index 0. Skipped ones write nothing, so
                        // spriteBlocks stays aligned with backgroundLayers in groups of four.
                        short[] entry = this.backgroundLayers[layer][kept++];
                        Image image = this.decorImages[entry[2] = (short) type];
                        int left;
                        // The anchor is the bottom centre: a 40 × 30 image anchored at (100, 90)
                        // gets left 80 and top 60. Its home block comes from the top-left corner,
                        // 80 / 22 / 8 = 0 and 60 / 22 / rowsPerView = 0.
                        entry[0] = (short) (left = spriteX - (image.getWidth() >> 1));
                        int top;
                        entry[1] = (short) (top = spriteY - image.getHeight());
                        int blockColumn = left / 22 / 8;
                        int blockRow = top / 22 / rowsPerView;
                        short block = (short) (blockColumn + blockRow * this.blockCols);
                        spriteBlocks[blockSlot++] = block;
                        layerBlockCounts[block]++;
                        int rightColumn;
                        // Each sprite has four block slots: home, right, below and the corner
                        // between them. Only the next block over is recorded in each direction,
                        // and -1 marks an unused slot.
                        if ((rightColumn = (entry[0] + image.getWidth()) / 22 / 8) != blockColumn) {
                            short rightBlock = (short) (rightColumn + blockRow * this.blockCols);
                            spriteBlocks[blockSlot++] = rightBlock;
                            layerBlockCounts[rightBlock]++;
                        } else {
                            spriteBlocks[blockSlot++] = -1;
                        }

                        int bottomRow;
                        if ((bottomRow = (entry[1] + image.getHeight()) / 22 / rowsPerView) != blockRow) {
                            short belowBlock = (short) (blockColumn + bottomRow * this.blockCols);
                            spriteBlocks[blockSlot++] = belowBlock;
                            layerBlockCounts[belowBlock]++;
                        } else {
                            spriteBlocks[blockSlot++] = -1;
                        }

                        if (rightColumn != blockColumn && bottomRow != blockRow) {
                            short cornerBlock = (short) (rightColumn + bottomRow * this.blockCols);
                            spriteBlocks[blockSlot++] = cornerBlock;
                            layerBlockCounts[cornerBlock]++;
                        } else {
                            spriteBlocks[blockSlot++] = -1;
                        }
                    }

                    // The layer's list is cut down to the kept count.
                    short[][] trimmed = new short[kept][4];
                    short[][] loaded = this.backgroundLayers[layer];
                    int remaining = kept;
                    System.arraycopy(loaded, 0, trimmed, 0, kept);
                    this.backgroundLayers[layer] = trimmed;
                    int allocBlock = blockCount;

                    // Arrays are created only for blocks that sprites touch. Each tally is then
                    // zeroed so it can count fills.
                    while (allocBlock-- != 0) {
                        if (layerBlockCounts[allocBlock] != 0) {
                            this.pathIndices[layer][allocBlock] = new byte[layerBlockCounts[allocBlock]];
                            layerBlockCounts[allocBlock] = 0;
                        }
                    }

                    // Walks sprites from the last kept index down, reading each one's four block
                    // slots backwards, so every block's list ends up in descending sprite order.
                    int slotIndex = remaining << 2;

                    while (remaining-- != 0) {
                        int corner = 4;

                        while (corner-- != 0) {
                            slotIndex--;
                            short block;
                            if ((block = spriteBlocks[slotIndex]) >= 0) {
                                this.pathIndices[layer][block][layerBlockCounts[block]++] = (byte) remaining;
                            }
                        }

                        byte firstSolid;
                        // On layer 0, a sprite whose type is at or above
                        // LEVEL_CHECK_DATA[levelIndex][0] looks up its SPAWN_CELL_DATA box and
                        // sets 0x1000 on every tile the box covers.
                        if (layer == 0 && this.backgroundLayers[layer][remaining][2] >= (firstSolid = LEVEL_CHECK_DATA[this.levelIndex][0])) {
                            short[] solid = this.backgroundLayers[layer][remaining];
                            byte[] box = SPAWN_CELL_DATA[this.levelIndex][solid[2] - firstSolid];
                            short solidX = solid[0];
                            int rightTile = (solidX + box[2]) / 22;
                            short solidY = solid[1];
                            int bottomTile = (solidY + box[3]) / 22;
                            int leftTile = (solidX + box[0]) / 22;

                            for (int row = (solidY + box[1]) / 22; row <= bottomTile; row++) {
                                for (int column = leftTile; column <= rightTile; column++) {
                                    this.tileFlags[column + row * this.mapWidth] |= 0x1000;
                                }
                            }
                        }
                    }

                    if (layer == 0) {
                        // Move solid sprites to the end of each block list and count them.
                        int sortBlock = blockCount;
                        byte firstSolid = LEVEL_CHECK_DATA[this.levelIndex][0];

                        // Partitions each layer-0 block list in place. Scanning from the end, each
                        // solid entry is swapped with the first non-solid entry nearer the front.
                        // Solids end up at the front, and pathCounts[block] equals their number:
                        // the decrement cancels the count for the moved entry, which is counted
                        // again when the scan reaches it. [N, S] becomes [S, N] with count 1.
                        while (sortBlock-- != 0) {
                            if (this.pathIndices[0][sortBlock] != null) {
                                byte[] indices = this.pathIndices[0][sortBlock];
                                int last = indices.length;
                                int front = 0;

                                while (last-- != 0) {
                                    if (this.backgroundLayers[0][indices[last]][2] >= firstSolid) {
                                        this.pathCounts[sortBlock]++;
                                        if (front < last) {
                                            for (; front < last && this.backgroundLayers[0][indices[front]][2] >= firstSolid; front++) {
                                            }
                                            if (front < last) {
                                                byte swap = indices[front];
                                                indices[front] = indices[last];
                                                indices[last] = swap;
                                                front++;
                                                this.pathCounts[sortBlock]--;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            short[] enemyBlocks = null;
            int enemyTotal;
            if ((enemyTotal = stream.read()) != 0) {
                enemyBlocks = new short[enemyTotal];
                this.enemyList = new short[enemyTotal][6];
                this.enemyKeys = new short[enemyTotal];

                // Enemy list record: column short, row byte, a byte, two bytes packed high byte
                // first into 16 bits, a short and a group byte. enemyImage must be loaded before
                // this runs.
                for (int enemy = 0; enemy < enemyTotal; enemy++) {
                    short[] entry = this.enemyList[enemy];
                    short column = stream.readShort();
                    // x centres a third of the image width in the tile. y puts the image bottom at
                    // row * 22 + 33, 11 pixels below the tile's bottom edge.
                    entry[0] = (short) (column * 22 + (22 - this.enemyImage.getWidth() / 3) / 2);
                    int row = stream.read();
                    entry[1] = (short) (row * 22 + 22 + 11 - this.enemyImage.getHeight());
                    entry[2] = (short) stream.read();
                    entry[3] = (short) (stream.read() << 8 | stream.read());
                    entry[4] = stream.readShort();
                    entry[5] = (short) stream.read();
                    this.enemyKeys[enemy] = (short) ((column << 7) + row);
                    this.tileFlags[column + row * this.mapWidth] |= 0x2000;
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    enemyBlocks[enemy] = block;
                    entityCounts[block]++;
                }
            }

            this.delayState[0] = -1;
            short[] buttonLinks = null;
            int buttonTotal;
            // The section header gives the image set and the first image index, and two
            // consecutive pairs are loaded. Every button is measured with buttonImages3[0]'s size
            // when it is linked to blocks.
            if ((buttonTotal = stream.read()) != 0) {
                this.buttons = new short[buttonTotal][5];
                this.imageSet = stream.read();
                int firstImage = stream.read();

                for (int index = 0; index < 2; index++) {
                    this.buttonImages3[index] = this.loadImage(firstImage + (index << 1), firstImage + (index << 1) + 1, 0);
                }

                Image image = this.buttonImages3[0];

                for (int button = 0; button < buttonTotal; button++) {
                    short[] entry = this.buttons[button];
                    short buttonX = entry[0] = stream.readShort();
                    short buttonY = entry[1] = stream.readShort();
                    int lastColumn = (buttonX + image.getWidth()) / 22 / 8;
                    int firstColumn = buttonX / 22 / 8;
                    int lastRow = (buttonY + image.getHeight()) / 22 / rowsPerView;

                    for (int row = buttonY / 22 / rowsPerView; row <= lastRow; row++) {
                        for (int column = firstColumn; column <= lastColumn; column++) {
                            int block = column + row * this.blockCols;
                            overlayCounts[block]++;
                            links = this.appendItem((short) (button << 10 | block), links, linkCount++);
                        }
                    }
                }

                // links has no user after this, so linkCount is not reset.
                buttonLinks = this.trimArray(links, linkCount);
            }

            int pathTotal;
            // Paths are read before actors because each actor's load receives paths and
            // pathBounds.
            if ((pathTotal = stream.read()) != 0) {
                this.paths = new short[pathTotal][];
                this.pathBounds = new short[pathTotal][4];

                for (int path = 0; path < this.paths.length; path++) {
                    int pointCount;
                    // The count byte is doubled: 3 points mean 6 shorts.
                    short[] points = this.paths[path] = new short[pointCount = stream.read() << 1];

                    for (int point = 0; point < pointCount; point++) {
                        points[point] = stream.readShort();
                    }

                    short[] area = this.pathBounds[path];
                    // Tile bounds are converted to pixels and widened. Left and top move back 88
                    // and 104 pixels; right and bottom move to the far edge of their tile, then
                    // out by the same margins. Columns 5..10 give 22..330.
                    area[0] = (short) (stream.readShort() * 22 - 88);
                    area[1] = (short) (stream.readShort() * 22 - 104);
                    area[2] = (short) (stream.readShort() * 22 + 22 + 88);
                    area[3] = (short) (stream.readShort() * 22 + 22 + 104);
                }
            }

            this.enemyCount = 0;
            int actorTotal;
            if ((actorTotal = stream.read()) != 0) {
                this.enemies = new Enemy[actorTotal];
                // enemyOrder is sized to match, with one slot per actor.
                this.enemyOrder = new byte[actorTotal];

                for (int actor = 0; actor < this.enemies.length; actor++) {
                    // The type byte selects the actor class. The actor then reads the rest of its
                    // record from the same stream, so that class defines the record's layout.
                    switch (stream.read()) {
                        case 0:
                            this.enemies[actor] = new Turret();
                            break;
                        case 1:
                            this.enemies[actor] = new Coin();
                            break;
                        case 2:
                            this.enemies[actor] = new Spike();
                            break;
                        case 3:
                            this.enemies[actor] = new Door();
                            break;
                        case 4:
                            this.enemies[actor] = new Platform();
                            break;
                        case 5:
                            this.enemies[actor] = new Crate();
                            break;
                        case 6:
                            this.enemies[actor] = new Ladder();
                            break;
                        case 7:
                            this.enemies[actor] = new Bonus();
                            break;
                        default:
                            break;
                    }

                    this.enemies[actor].load(stream, this.paths, this.pathBounds);
                }
            }

            int collisionTotal;
            // Collision entries follow the actors because each one names an actor by index and
            // stores its own index in that actor's slot. measureSprites fills tempBounds, and the
            // entry keeps half the width and the full height.
            if ((collisionTotal = stream.read()) != 0) {
                this.collisionMap = new short[collisionTotal][3];

                for (int collision = 0; collision < collisionTotal; collision++) {
                    short[] entry = this.collisionMap[collision];
                    int type;
                    entry[0] = (short) (type = stream.read());
                    this.enemies[stream.read()].slot = (byte) collision;
                    this.measureSprites(type);
                    entry[1] = (short) ((this.tempBounds[2] - this.tempBounds[0]) / 2);
                    entry[2] = (short) (this.tempBounds[3] - this.tempBounds[1]);
                }
            }

            // The rest of loadLevel works only from the tallies and block lists gathered above.
            stream.close();
            int entityBlock = blockCount;

            // Fills each block's entityIndex in a fixed order: floors, bubbles, slots, enemy list,
            // doors, each tagged by kind. The array was sized from a tally of the same objects, so
            // filled ends equal to count. Bubble 2 in this block is stored as 0x200 | 2 = 514.
            while (entityBlock-- != 0) {
                byte count;
                if ((count = entityCounts[entityBlock]) != 0) {
                    this.entityIndex[entityBlock] = new short[count];
                    int filled = 0;
                    if (floorBlocks != null) {
                        int index = floorBlocks.length;
                        while (index-- != 0) {
                            if (floorBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0x400 | index);
                            }
                        }
                    }

                    if (bubbleBlocks != null) {
                        int index = bubbleBlocks.length;
                        while (index-- != 0) {
                            if (bubbleBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0x200 | index);
                            }
                        }
                    }

                    if (slotBlocks != null) {
                        int index = slotBlocks.length;
                        while (index-- != 0) {
                            if (slotBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0x300 | index);
                            }
                        }
                    }

                    if (enemyBlocks != null) {
                        int index = enemyBlocks.length;
                        while (index-- != 0) {
                            if (enemyBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0x100 | index);
                            }
                        }
                    }

                    if (doorBlocks != null) {
                        int index = doorBlocks.length;
                        while (index-- != 0) {
                            if (doorBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0 | index);
                            }
                        }
                    }
                }
            }

            int overlayBlock = blockCount;

            // Same fill for overlayLayer. Each link is decoded with & 0x3ff for the block and >>
            // 10 for the index, then tagged by kind. Once filled reaches the tally, later kinds
            // are skipped because nothing more belongs here. Coin link 3077 in block 5 becomes
            // 0x100 | 3 = 259.
            while (overlayBlock-- != 0) {
                byte count;
                if ((count = overlayCounts[overlayBlock]) != 0) {
                    this.overlayLayer[overlayBlock] = new short[count];
                    int filled = 0;
                    if (ladderLinks != null) {
                        int index = ladderLinks.length;
                        while (index-- != 0) {
                            if ((ladderLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0 | ladderLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (coinLinks != null) {
                        int index = coinLinks.length;
                        while (index-- != 0) {
                            if ((coinLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x100 | coinLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (crateLinks != null) {
                        int index = crateLinks.length;
                        while (index-- != 0) {
                            if ((crateLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x200 | crateLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (platformLinks != null) {
                        int index = platformLinks.length;
                        while (index-- != 0) {
                            if ((platformLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x300 | platformLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (markLinks != null) {
                        int index = markLinks.length;
                        while (index-- != 0) {
                            if ((markLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x400 | markLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (buttonLinks != null) {
                        int index = buttonLinks.length;
                        while (index-- != 0) {
                            if ((buttonLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x500 | buttonLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (effectLinks != null) {
                        int index = effectLinks.length;
                        while (index-- != 0) {
                            if ((effectLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x600 | effectLinks[index] >> 10);
                            }
                        }
                    }
                }
            }

            System.gc();
            // Sized from this level's counts; layerCounts and lastLayer restart at 0 to match.
            this.layerData[0] = new short[this.doorCount];
            this.layerData[2] = new short[this.itemImages[14] != null ? 1 : 0];
            this.layerData[1] = new short[this.enemies != null ? this.enemies.length : 0];
            this.layerCounts[2] = 0;
            this.layerCounts[1] = 0;
            this.layerCounts[0] = 0;
            this.lastLayer = 0;
            // Starts with only bit 7 (128) set.
            this.dirtyFlags = 128;
            this.lastState = 0;
            int counterSlot = 4;

            while (counterSlot-- != 0) {
                this.counters2[counterSlot] = 0;
            }

            // Clears the restart request and every other flag bit, after both uses above.
            this.flags = 0;
            // Fresh load. Outside mode 0, cameraX becomes animator's sprite x minus 22, clamped at
            // 0. In mode 0 it keeps whatever updateScroll left. The shared Camera view takes both
            // values before updateScroll2 runs, and screenState is set back to 0 just before
            // showHint(0).
            if (restarting == 0) {
                this.maxIndex = 0;
                this.updateScroll();
                if (this.mode != 0 && (this.cameraX = this.animator.sprite.getX() - 22) < 0) {
                    this.cameraX = 0;
                }

                Camera.viewX = this.cameraX;
                Camera.viewY = this.cameraY;
                this.updateScroll2();
                this.screenState = 0;
                this.showHint(0);
            } else {
                // A restart keeps the current placement and hands off to resumeLevel.
                this.resumeLevel();
            }

            // Kind 1 with counters[1] above 1 reuses itemImages[counters[0]] as HUD slot 3. Kind 2
            // loads it from image set counters[2], starting at counters[3]. Kind 3 first counts
            // enemyList entries whose group byte equals counters[0], stores the count in
            // counters[4], then loads from set counters[1], starting at counters[2]. Each of these
            // paths ends with updateClock(1).
            if (this.kind == 1 && this.counters[1] > 1) {
                this.buttonImages4[3] = this.itemImages[this.counters[0]];
                this.updateClock(1);
            } else if (this.kind == 2 || this.kind == 3) {
                int setSlot;
                int imageSlot;
                if (this.kind == 2) {
                    setSlot = 2;
                    imageSlot = 3;
                } else {
                    // Kind 3 reads enemyList, so such a level must contain an enemy list.
                    int enemyIndex = this.enemyList.length;
                    int matching = 0;

                    while (enemyIndex-- != 0) {
                        if (this.enemyList[enemyIndex][5] == this.counters[0]) {
                            ++matching;
                        }
                    }

                    this.counters[4] = (short) matching;
                    setSlot = 1;
                    imageSlot = 2;
                }

                this.imageSet = this.counters[setSlot];
                short firstImage = this.counters[imageSlot];
                this.buttonImages4[3] = this.loadImage(firstImage, firstImage + 1, 0);
                this.updateClock(1);
            }

            this.clockDelay = 0;
            // On levels whose LEVEL_CHECK_DATA[2] is non-zero, the view is saved and the first six
            // cellGrid rows are set playHeight / 6 apart, shifted by orbitWrapY. With 192, the
            // offsets are 0, 32, ..., 160 minus orbitWrapY.
            if (LEVEL_CHECK_DATA[this.levelIndex][2] != 0) {
                int offset = 0;
                this.lastViewX = Camera.viewX;
                this.lastViewY = Camera.viewY;

                for (int row = 0; row < 6; row++) {
                    this.adjustCells(this.cellGrid[row], offset - this.orbitWrapY);
                    offset += playHeight / 6;
                }
            }

            // Sound is chosen last, once screenState and mode are final.
            this.updateCamera();
        } catch (Throwable throwable) {
            // Any exception or error raised while loading is passed to rethrow and its result
            // thrown, which is why loadLevel has no throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Chooses the music/sound group for the current screen or cutscene.
     */
    private void updateCamera() {
        // With screenState 256, group 0 is restarted only when currentSound is 1; otherwise
        // nothing changes.
        if (this.screenState == 256) {
            if (this.currentSound == 1) {
                this.playSoundGroup(0);
                this.soundPlayer.play(0, -1);
            }
        } else if (this.screenState == 8192) {
            // With screenState 8192, group 2 plays with 1 as the second argument instead of -1.
            this.playSoundGroup(2);
            this.soundPlayer.play(0, 1);
        } else {
            // Any other state: group -1 first, then group 1's first entry is rewritten before
            // group 1 plays. Mode 0 writes 3 + levelIndex (3, 4 or 5), and other modes write 6.
            this.playSoundGroup(-1);
            this.soundGroups[1][0] = (byte) (this.mode == 0 ? 3 + this.levelIndex : 6);
            this.playSoundGroup(1);
            this.soundPlayer.play(0, -1);
        }
    }
}
