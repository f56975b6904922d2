/*
 * A game screen built on DialogMenuScreen that holds the lookup tables and images for play, maps
 * four numeric keys to input bits, and loads or drops image sets as play moves between levels.
 * setMode sets loadedZone and mode to -1 and picks the level. loadLevelImages then loads only
 * when level / 5 names a new group, and it records that group in loadedZone, which
 * loadPlayerImages needs for any mode other than 0. unloadLevelImages and releaseAllImages drop
 * two separate groups of references, then call System.gc so the memory can be reclaimed before the
 * next set is loaded. initTables fills fixed digit buffer entries and derives jumpLimits from
 * jumpTables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {
    /**
     * Frames left before pendingFlags bit 2 clears. It is set to 12 after the badge slide and to
     * 25 after a delayed respawn, and saved at offset 5 of save block 0.
     *
     * Set to 25 when a toggle is committed after its scroll.
     */
    private int pauseTimer;
    // Screen state bits: overlays in 0x7f80, scripted phases below them (see tick).
    private int pendingFlags;
    private int skipCounter;
    /**
     * Player box as four ints, tested against each enemy's left, top, right and bottom. A kill
     * spawns its sprite at this box's centre. It is filled in `tick()`, and measureSprites and
     * placePiece reuse it.
     */
    private int[] tileBounds = new int[4];
	/**
	 * One row per level group, read by loadLevelImages as image indices: columns 0 and 1 for
	 * bigImages, 2 for blockSlotImages, 3 for fallingBlockImages, 4 for exitImages, where -1 skips them, 5
	 * for both gateImages and 6 for switchImage.
	 */
	private static final byte[][] frameOffsets = {{0, 2, 4, 8, -1, 12, 16}, {0, 2, 4, 8, 18, 12, 16}, {0, 2, 4, 8, -1, 12, 16}};
	/**
	 * Per group, the number inserted into the Tls resource name that fills tileSheets; each row
	 * has one entry, so tileSheets always holds one image.
	 */
	private static final byte[][] tileSheetIndex = {{0}, {2}, {4}};
    private static final int[] BACKGROUND_COLORS = {10543609, 16775599, 16437213};
    private Image[] panelImages;
    private int maxImageWidth;
    private int maxImageHeight;
    /**
     * Left edges of the three level-select columns. With columnWidth (59+58+59) they tile the full
     * 176-pixel width.
     */
    private static final short[] columnX = new short[] { 0, 59, 117 };
    /**
     * Visible width in pixels; the camera's right edge is Camera.x plus this value, and that edge
     * is checked against levelWidth and used to clamp the player.
     */
    private static final int SCREEN_WIDTH = 176;
    /**
     * Tiles are 22 pixels square, so a pixel coordinate divided by this gives a tile column or
     * row, and the remainder gives the offset inside the tile.
     */
    private static final int TILE_SIZE = 22;
    /**
     * One random bound per level for initSpriteForLevel; the three values add up to 176, the
     * screen width.
     */
    private static final byte[] columnWidth = {59, 58, 59};
    private Image goImage;
    /**
     * One row per hint level: {text offset that is added to 9 to index texts, or -1 for no hint;
     * dialog argument}.
     */
    private byte[][] hintSlots = new byte[3][2];
	/**
     * HUD sprites loaded per level.
	 */
	private Image[] hudImages = new Image[7];
    /**
     * Source regions {x, y, w, h} of the four badge cells in the badge sheet.
     */
    private static final byte[][] cellRects = {
        {0, 0, 6, 6}, {6, 0, 7, 6}, {0, 6, 6, 7}, {6, 6, 7, 7},
    };
    /**
	 * Bit mask of redraw requests: die sets 2 on every call and 3 when a life is lost.
     *
     * One bit per HUD cell: 0x01 lives, 0x02 and 0x40 the bar, 0x04 badges, 0x08 and 0x10 the
     * timer icons, 0x20 the score number, 0x80 the whole frame.
     */
    private int dirtyFlags;
    /**
     * One countdown per letter pickup; item types 13 to 16 map to indexes 0 to 3. Each is set to
     * 50 on pickup, and dirtyFlags bit 4 is raised every frame while any still runs.
     *
     * When bit 1 of entry i is set, drawHud hides badge cell i.
     */
    private byte[] letterTimers = new byte[4];
    /**
     * Number of nonzero letterTimers entries, so the countdown loop can stop once it has seen them
     * all.
     */
    private int activeTimerCount;
    private Image[] iconImages = new Image[4];
	/**
	 * Not final, so textual order matters: rowsPerView reads it during static initialisation and
	 * gets 9 (192 / 22 = 8, remainder 16), and each new screen passes its current value to its
	 * backdrop.
	 *
     * View height in pixels, read when backdrop is built, when the tile layer's view is set and
     * when driftSprites rows are spaced (192 / 6 = 32).
	 *
     * Height of the scrolling area under the 16-pixel top strip, so that 16 + 192 reaches the
     * 208-pixel bottom used by the clips.
	 *
     * Play-area height in pixels.
	 */
	public static int playHeight = 192;
    /**
     * The cap that lookDownOffset climbs toward. It is static and not final, so it is shared by every
     * instance.
     */
    private static int maxLookDown = 104;
    /**
     * Camera target. The pan state, pendingFlags bit 1, keeps calling updateViewport until Camera.viewX
     * and Camera.viewY equal cameraX and cameraY.
     *
     * Receives Camera.x after each auto-scroll step in updatePlayer.
     *
     * Scroll target: left edge of the viewport, in pixels.
     */
    private int cameraX;
    /**
     * Scroll target: top edge of the viewport, in pixels.
     */
    private int cameraY;
    /**
     * Rises by 6 per call while flag 0x1000 is set and key bit 1 is held, and otherwise falls by
     * 16 to a floor of 0; for example, 100 becomes 106 and is clamped to 104.
     */
    private int lookDownOffset;
	private Image[] tileSheets;
    /**
     * The last of the map's tile layers; loadLevel builds one per layer and hands each to
     * backdrop on every load.
     */
    private TileLayer renderer = new TileLayer();
    /**
     * Backdrop sized to the play area; it is painted at screen offset (0, 16).
     */
    private Camera backdrop = new Camera(10, 176, playHeight);
	/**
     * Flag bits per map tile, indexed column + row * mapWidth and rebuilt on every load. Object
     * sections OR in 0x10 (bars), 0x20 (ladders), 0x40 (lifts), 0x80 (platforms), 0x100 (floors,
     * on the tile above), 0x200 (items), 0x800 (cells), 0x1000 (solid decor), 0x2000 (switches),
     * 0x4001 (falling blocks) and bit 1 (flagged slots). Gates instead overwrite their tile with 2.
	 *
     * Tile flag words indexed by row * mapWidth + column. Bit 0x800 marks a respawn cell, 0x200 an
     * item, 0x1000 a hazard and 0x2000 a trigger. Taking an item clears its 0x200 bit.
	 *
     * A row-major grid of 22-pixel cells, indexed as column + row * mapWidth.
	 *
     * Row-major tile grid indexed as column + row * mapWidth; bits 4 and 8 mark the two slope
     * directions, bits 1 and 2 mark floor, and bit 0x400 marks deadly ground when both paired foot
     * points touch it.
	 *
	 * Per-cell flag bits indexed by column + row * mapWidth; 2 is solid, 4 and 8 are the two slope
	 * directions, 0x40, 0x80 and 0x100 mark cells holding lifts, platforms and floor items.
	 *
     * Per-tile flags indexed by column + row * mapWidth; markCell sets 0x200, and door changes
     * write 0 or 2.
	 *
     * One entry per map tile, indexed as x / 22 + y / 22 * mapWidth from pixel positions. Other
     * code tests and changes single bits of each entry.
	 */
	private short[] tileFlags;
    /**
     * Tiles per row in the map grid.
     */
    private int mapWidth;
    private int mapRows;
    /**
     * Map size in pixels: tiles times 22, so a 30-column map is 660 wide.
     *
     * Right-hand scroll limit in pixels; the camera is held at levelWidth - SCREEN_WIDTH or less.
     *
     * Level width in pixels.
     */
    private int levelWidth; // in pixels
    /**
     * Level height in pixels.
     */
    private int levelHeight;
	private int mode;
	private int level;
	/**
	 * The loaded level group, equal to level / 5; -1 means none is loaded, which forces
	 * loadLevelImages to load and makes loadPlayerImages index out of bounds outside mode 0.
	 *
     * Selects the row of every per-level table here (colours, item seeds, decor sets, variants,
     * boxes), which all have three rows.
	 *
     * Selects the row of every per-level table here (playerFrameBoxes, footPoints, formSpeeds,
     * GAUGE_TYPES, sceneryKindCounts, columnWidth), so it must stay in 0..2.
	 */
	public int loadedZone;
    /**
     * Indexed by level: element 0 is the number appended to the data file name, and element 1 is a
     * slot in that file's offset table. For level 4 ({1, 1}), loadLevel opens Dat1.dat and skips 1
     * + 1 * 2 = 3 bytes. It then reads the short found there and skips that many more bytes to
     * reach the level.
     */
    private static final byte[][] LEVEL_FILE_SLOTS = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {3, 0},
                                                {4, 0}, {4, 1}, {5, 0}, {5, 1}, {6, 0}, {6, 1}};
    /**
     * Tile rows per block: 192 / 22 = 8 with 16 left over, so the expression rounds up to 9.
     * Blocks are 8 tiles wide and this many rows tall.
     *
     * Rows of 22-pixel tiles needed to cover playHeight, rounded up: a height of 176 gives 8, and
     * 180 gives 9. The hazard lookup divides the tile row by this to find its block.
     *
     * Tile rows per visibility block.
     */
	// playHeight divided by 22, rounded up
    private static final int rowsPerView = playHeight / 22 + (playHeight % 22 == 0 ? 0 : 1);
    /**
     * Count of 8-column blocks, rounded up. A block's number is blockColumn + blockRow *
     * blockCols, and blockRows counts rowsPerView-row bands the same way.
     *
     * Blocks per row in the block grid.
     */
    private int blockCols;
    private int blockRows;
    /**
     * Area indices whose per-area lists are drawn this frame; only the first activeCount entries
     * are read.
     *
     * Indices of the blocks currently in view.
     */
    private int[] activeIndices = new int[4];
    /**
     * Number of valid entries in activeIndices, never more than 4.
     */
    private int activeCount;
    /**
     * COUNTER_SIZES row read from the level. It decides how counters is sized and filled, and which
     * image goes into iconImages[3].
     *
     * Selects which counters form the clock pair in updateClock; the value 3 enables the
     * all-switches-on goal in toggleSwitch.
     */
    private byte goalType;
    /**
     * Set to 1 once every counted switch of the goal group is on, and to 0 otherwise.
     */
    private byte goalReached;
    /**
     * Indexed by the goalType byte read from the level, so that byte must be 0..3. [0] is the length
     * of counters, where 0 means counters is not reallocated, and [1] is how many shorts are read
     * into it. goalType 2 allocates five and reads four, leaving counters[4] at 0. goalType 3 allocates
     * seven and reads four, and loadLevel later stores a count in counters[4].
     *
     * Row chosen by goalType. Column 2 is the number of quest bytes written after goalReached in save
     * block 3: 0, 1, 1 and 3, matching the branches that fill them.
     */
    private static byte[][] COUNTER_SIZES = {{0, 0, 0}, {3, 2, 1}, {5, 4, 1}, {7, 4, 3}};
	/**
     * Quest counters: [1] is the goal, [2] counts collected items for goalType 1, and [4] counts kills
     * of enemy type [0] for goalType 2. [5] and [6] are saved for goalType 3.
	 *
     * Roles of the counters used here: [0] goal group, [3] when non-zero raises flag 0x10000 on
     * completion, [4] group size, [5] switches currently on, [6] on-mask indexed by cursor index.
	 */
	private short[] counters;
    /**
     * Three values read as tiles and stored as pixels. exitZone[1] then has 21 added, moving it to
     * the last pixel of its tile.
     *
     * Start zone for the mode 0 check. [0] and [1] bound posX inclusively, and [2] is the exact
     * posY the player must be on.
     */
    private short[] exitZone = new short[3];
    /**
     * 1 when the level's byte is 0, otherwise 2.
     *
     * Checked only in state 17, where 2 sends the sprite off the right edge and any other value
     * sends it off the left.
     */
    private byte exitDir;
	/**
     * Bit 0 turns the next loadLevel into a restart, which keeps the player's position and state
     * and calls loadState. Bit 1 resets extraLives, health and score on a fresh load. loadLevel
     * clears every bit near its end, so each request applies to one load.
	 */
	private int flags;
	private static final byte[][] spriteOffsets = {{24, 33, 10, 20, -7, -18, 9, 11}, {25, 33, 10, 20, -9, -18, 11, 10},
			{20, 20, 10, 8, -9, -8, 9, 10}, {20, 35, 16, 18, -13, -18, 2, 15}, {20, 35, 12, 20, -10, -18, 4, 13},
			{27, 28, 13, 16, -9, -14, 10, 9}, {24, 26, 12, 11, 0, 0, 0, 0}, {25, 29, 12, 20, -14, -18, 14, 8},
			{20, 31, 9, 21, -8, -14, 9, 9}, {21, 26, 8, 13, -7, -12, 10, 12}, {22, 31, 10, 18, -9, -17, 7, 11},
			{22, 26, 11, 14, -10, -13, 9, 10}, {30, 18, 20, 3, -19, -2, 8, 11}};
	/**
	 * Only the row count per group is used here: loadPlayerImages allocates 4, 3 or 4 player
	 * images for groups 0, 1 and 2.
	 */
	private static final byte[][][] playerFrameBoxes = {{{32, 38, 16, 23, -10, -20, 13, 13}, {39, 36, 9, 13, 3, -11, 27, 13},
			{36, 28, 16, 13, -6, -12, 17, 14}, {36, 39, 27, 15, -25, -14, 0, 16}},
			{{32, 35, 16, 22, -8, -20, 10, 10}, {31, 40, 14, 24, -7, -22, 12, 10}, {35, 29, 18, 16, -5, -14, 14, 10}},
			{{32, 34, 16, 21, -11, -19, 12, 10}, {34, 39, 9, 18, 0, -13, 21, 11}, {35, 27, 16, 14, -6, -12, 15, 11},
			{39, 34, 29, 13, -24, -10, 0, 11}}};
	private static final byte[][][] frameTable = {{{0, 6, 4}, {0, 7, 5}},
			{{0, 8, 5}, {0, 8, 4}, {0, 8, 5}, {0, 8, 5}, {0, 8, 4}, {0, 8, 5}},
			{{12, 10, 0}, {13, 11, 9}, {14, 1, 12}, {15, 0, 2}}, {{6, 2, 1}, {6, 2, 1}, {6, 2, 1}, {6, 2, 1}},
			{{2, 1, 4}, {2, 1, 5}, {2, 1, 4}, {2, 1, 5}}, {{1, 15, 4}, {1, 15, 3}, {1, 15, 4}, {1, 16, 5}},
			{{2, 6, 3}, {2, 6, 9}}, {{11, 6, 4}, {8, 6, 4}, {9, 6, 5}, {10, 7, 4}}, {{5, 8, 8}, {5, 7, 8}}, {{4, 4, 4}},
			{{7, 2, 2}, {7, 2, 2}}, {{2, 2, 2}}, {{3, 2, 8}}};
	private Image[] playerImages;
	private AnimSprite animator;
    private AnimSprite heroSprite;
    /**
     * Hero position; actorState[3..6] add the box edges around it.
     */
    // Player X position
    private int posX;
    // Player Y position
    private int posY;
    /**
     * The cursor's Y plus the pose offset stored in actorState[6].
     */
    private int lastBottomY;
	/**
	 * Filled by initTables and sized from jumpTables, which is static and so already set even
	 * though it is declared further down.
	 *
     * Indexed by jumpRow like jumpTables; the entry is the rise budget used to lengthen a held jump
     * in state 9.
	 */
	private short[] jumpLimits = new short[jumpTables.length];
    /**
	 * jumpRow selects the row of jumpTables or jumpProfiles, and animDelay starts from that row's
	 * first entry.
     */
    private byte jumpRise;
    /**
     * Selects the jumpTables row and the jumpLimits entry, so it must stay in the range 0..2.
     *
     * Picks the row of jumpProfiles used for the arc.
     */
    private byte jumpRow;
    private byte animStep; // step along the jump table array
    /**
     * Counts down the calls left before animStep moves to the next pair; a pair advances on the
     * call where it was already 0.
     */
    private byte animDelay;
	/**
	 * Each row is a run of (count, step) pairs that initTables multiplies and sums into
	 * jumpLimits.
	 *
     * Each row holds (delay, rise) pairs at even/odd indices. The rows differ only in the first
     * delay (6, 4, 3), so the 5-pixel rise lasts longer before it drops to 4, 3 and then 2.
	 *
	 * Row 0 is chosen when beginAction starts state 9, row 1 for other states, and row 2 when flag
	 * 0x2000000 was set.
	 */
	private static final byte[][] jumpTables = {{6, 5, 1, 4, 1, 3, 1, 2}, {4, 5, 1, 4, 1, 3, 1, 2}, {3, 5, 1, 4, 1, 3, 1, 2}};
    // Jump profiles: pairs of (ticks to hold, pixels per tick)
    private static final byte[][] jumpProfiles = { {4, 5, 2, 4, 1, 3, 1, 2}, {1, 4, 1, 3, 1, 2} };
    /**
     * Sixteen counters, all zeroed on every load. Slots 0 and 2 are then set to -1, and slots 7
     * and 8 as well on a fresh load. Slot 7 may afterwards take the index of the first marked
     * cell.
     *
     * Per-player bytes: [0] state, [2] passed to setState on respawn, [3] to [6] the box offsets
     * added to posX and posY, [7] and [8] the last respawn cell of each kind, [9] set to 50 on
     * respawn, [10] the stomp cooldown. Only [0], [1], [7] to [10] and [13] to [15] are saved.
     *
     * Indexes used here: [0] state, [1] dir, [2] facing for offsets (2 or otherwise), [6] added to
     * startY, [11] animation countdown, [12] idle repeats, [13] eased speed, [15] easing
     * countdown.
     */
    // Player state array
    private byte[] actorState = new byte[16];
    /**
     * Bit 0x10000000 is cleared at the end of every call, so it only affects the first call after
     * it is set.
     */
    // Movement/state flags
    private int stateFlags;
    private int score;
    /**
     * Ranges over 0..5; drawHud uncovers more of the bar at 38..56 as it rises, and 5 shows it
     * full.
     */
    private int health;
    private int extraLives;
    private int chainCount;
    /**
     * A countdown shared by several states: 125 idle frames, 25 per later idle stage and blink
     * toggle, and 12 after the sprite hides in state 11.
     *
     * Countdown between random pushes in balance mode (GAUGE_TYPES 1); reset to 10 after each push.
     */
    private int actionTimer;
    private int invincibleTimer;
    /**
     * While nonzero, it multiplies walk speed by 1.5, climbs 3 pixels instead of 2, and emits
     * trail sprites. At 75 or below it sets dirtyFlags bit 0x10, and on reaching 0 it calls
     * markCell(1).
     */
    private int boostTimer;
	/**
	 * Row 0 is rewritten at run time by loadLevelImages: final fixes only the array reference, not
	 * its contents.
	 *
     * Row per effect type. [0] is the frames per step, reloaded into effect[4]. [3] is the step
     * count at which the effect ends, or for type 3 wraps back to step 0.
	 *
     * Per effect kind, entries 1 and 2 give the frame width and height; frames sit side by side in
     * effectSheets[kind].
	 *
     * Effect types: {lifetime, width, height, unused}.
	 */
	private static final byte[][] effectTable = {{2, 0, 0, 4}, {2, 22, 20, 3}, {2, 19, 18, 5}, {1, 26, 35, 4}};
	private Image[] effectSheets = new Image[4];
    /**
     * Eight slots. A -1 in column 0 marks a slot free, and loadLevel frees them all.
     *
     * Effect slots: [0] is the type, or -1 when free; [3] is the current step and [4] the frames
     * left in it. effectOrder holds the live slot numbers in its first effectCount entries.
     *
     * Effect records: [kind, x, y, frame column], all in world coordinates.
     *
     * Running effects: {type, x, y, frame, lifetime}; type < 0 marks a free slot.
     */
    private short[][] effects = new short[8][5];
    /**
     * Slot indices of the running effects; only the first effectCount are valid.
     */
    private byte[] effectOrder = new byte[8];
    // number of live effects listed in effectOrder
    private int effectCount;
    private int loopingEffectTimer;
	/**
     * Sized at the end of loadLevel. [0] has one entry per counted item, [1] one per actor, and
     * [2] gets one entry only when itemImages[14] is loaded.
	 *
     * Score entries awarded this level: list 0 for items, list 1 for enemy kills, list 2 for bonus
     * areas, each with its count in scoreCounts. The end tally replays them one per frame, and
     * save block 2 writes them out.
	 *
     * Three saved lists. Their filled lengths come from scoreCounts, and drawRow shows each
     * array's full length.
	 */
	private short[][] scoreLists = new short[3][];
    private int[] scoreCounts = new int[3];
    private int levelTicks;
    /**
     * Tally progress: [0] is the current list and [1] the entry within it, advanced before use so
     * -1 means before the first. [2] is the running sum of the current list and [3] the grand
     * total.
     */
    private short[] cursor = new short[4];
	private Image bonusImage;
    private Image cursorImage;
	private static final byte[] actionCodes = { 0, 9, 5, 11 };
	private static final byte[][] stateTable = {{0, 5, 4, 8}, {1, 2, 4, 8}, {10, 3, 4, 8}, {11, 5, 4, 24}, {12, 0, 4, 8},
			{5, 2, 4, 10}, {2, 2, 4, 8}, {3, 3, 0, 4}, {4, 3, 2, 4}, {1, 2, 4, 1}, {2, 2, 4, 1}, {6, 4, 0, 19},
			{7, 2, 0, 24}, {7, 2, 4, 17}, {8, 2, 0, 1}, {9, 12, 0, 24}, {9, 50, 0, 24}, {1, 2, 0, 8}};
    /**
     * Per pose: [0] picks the animation entry in playerFrameBoxes and footPoints; [3] & 7 is nonzero
     * only for the airborne poses 3 to 5; [3] & 8 is set for poses 1 and 6 and blocks the left and
     * right keys.
     */
    private static final byte[][] poseTable =  {  {0, 1, 0, 16},  {3, 1, 0, 40},  {1, 1, 0, 64},  {0, 1, 0, 17},  {3, 1, 0, 33},  {1, 1, 0, 65},  {2, 1, 0, 24}};
    /**
     * Only column 0 of the loadedZone row is read here: in modes other than 0 it seeds both
     * actorState[13] and actorState[14].
     *
     * Only column 1 is read here, as the boosted target speed for case 1 (2, 0, 2 for levels 0, 1,
     * 2).
     */
    private static final byte[][] formSpeeds = {{3, 2, 4, 3, 3, 3, 3},{2, 0, 3, 2, 0, 2, 2},{3, 2, 4, 3, 3, 3, 3}  };
	private static final int[][] frameSequences = {{ 0, 1 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 },
	  { 0, 1, 2, 3 }, { 0, 1 }, { 0, 1, 2, 3 }, { 0, 1 }, { 0 }, { 0, 1 }, { 0 }, { 0 }};
	private static final int[][][] animationFrames = {{{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
			{0, 1, 2, 3}, {0}}, {{0, 1, 2, 3}, null, {0, 1}, {4}, null, {2}, {0}},
			{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0}}};
	private static final byte[][][][] footPoints = {{{{-11, 0}, {10, 0}, {-5, 0}, {4, 0}}, {{-8, -8}, {7, 7}},
			{{-11, 0}, {10, 0}, {-5, 0}, {4, 0}}, {{-8, 8}, {7, -7}}},
			{{{-7, 0}, {7, 0}}, {{-8, -8}, {11, 4}}, {{-8, 0}, {7, 0}}},
			{{{-11, 0}, {12, 0}, {-5, 0}, {4, 0}}, {{-6, -6}, {7, 7}}, {{-11, 0}, {11, 0}, {-5, 0}, {4, 0}},
			{{-6, 6}, {7, -7}}}};
    /**
     * Interleaved x,y offsets forming a loop of 16 points; orbitStep steps through it two
     * entries at a time.
     */
    private static final byte[] swayTable = new byte[] { 0, 6, 3, 9, 6, 10, 10, 11, 13, 11, 16, 11, 19, 10, 22, 9, 25, 6, 22, 2, 19, 1, 15, 0, 12, 0, 9, 0, 6, 1, 3, 2 };
    private int orbitStep;
    private Image[] orbitImages = new Image[2];
    /**
	 * Per group: a negative value skips gaugeFrame, 0 loads index pair 12/13 and 1 loads 14/15.
     *
     * 0 selects the fuel gauge for pose 1 on level 0, 1 selects the balance gauge on level 2, and
     * -1 on level 1 enables neither.
     *
     * Indexed by loadedZone; zero selects the linear gauge, nonzero the table-driven gauge.
     */
    private static final byte[] GAUGE_TYPES = { 0, -1, 1 };
    /**
     * Only the length is read: 26 >> 1 = 13, so the balance gauge kills the player once
     * |gaugeValue| / 3 >= 13, that is at 39 or more.
     *
     * (x, y) pairs indexed by |gaugeValue|/3*2; the 26 entries cover |gaugeValue| up to 38, since
     * 38/3 = 12 gives index 24.
     */
    private static final byte[] gaugeOffsets = new byte[] { 0, 0, 2, 0, 4, 1, 6, 1, 8, 2, 9, 2, 10, 3, 11, 3, 12, 4, 13, 5, 14, 6, 15, 7, 16, 8 };
	private Image gaugeFrame;
    private Image currentImage;
	/**
     * Fuel from 0 to 100 on level 0; a signed tilt that grows away from zero on level 2.
	 */
	private int gaugeValue;
	/**
     * Per cell: column, a second short and a flag byte. cellMap holds (column << 7) + first row
     * under the same index.
	 */
	private short[][] cells;
	private short[] cellMap;
    private Image bannerImage;
    /**
     * World position of the banner; an x of 0 keeps the banner from being drawn.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Pixel offset added below the first marked cell's row to place cursorY.
     */
    private byte markerOffset;
    private byte markerTimer;
	/**
     * Per block, the point objects lying in it, each index tagged by kind: item | 0x000, switches
     * | 0x100, falling block | 0x200, slot | 0x300, floor | 0x400. The entry is null for a block with
     * none.
	 */
	private short[][] entityIndex;
	/**
     * Per block, objects that may span several blocks, each index tagged by kind: ladder | 0x000,
     * bar | 0x100, lift | 0x200, platform | 0x300, gate | 0x400, button | 0x500, decoration |
     * 0x600.
	 */
	private short[][] overlayLayer;
    /**
     * Image resource ids for the piece sprites: {file id, index}.
     */
    private static final byte[][] imageMap = {
        {16, 5}, {16, 4}, {16, 0}, {18, 0}, {18, 4}, {20, 0}, {22, 0}, {16, 2}, {24, 0},
    };
    /**
     * Filled lazily, one image per imageMap row.
     */
    private Image[] effectImages;
	private static final byte[][][] spawnTable = {{{0, 0, 0, 4, 1}}, {{0, 0, 1, 6, 2}}, {{0, 0, 2, 2, 4}}, {{0, 0, 3, 3, 6}},
			{{0, 0, 4, 9, 10}}, {{0, 0, 5, 8, 8}}, {{0, 0, 7, 8, 8}}, {{0, 0, 6, 5, 8}},
			{{0, 0, 2, 2, 4}, {14, 0, 6, 8, 8}}, {{0, 0, 5, 5, 8}}, {{0, 0, 8, -3, 6}}};
	/**
     * Two-byte count text reused by drawPieces.
	 */
	private byte[] digitBuf = new byte[5];
	private short[][] decorations;
	/**
     * Per entry: the type passed to measureSprites, half the measured width and the full measured
     * height. The entry's index is also stored in the slot field of the actor the stream names.
	 */
	public short[][] collisionMap;
    /**
     * Per loadedZone: the colour of the two outer pixels, then the middle pixel, of
     * three-pixel-wide lines.
     */
    private static final int[][] lineColors = new int[][] { { 8812376, 12497043 }, { 8812376, 12497043 }, { 3626088, 6318465 } };
	/**
     * (column << 7) + top row of each ladder. The packing stays one-to-one only while rows are
     * below 128.
	 */
	private short[] ladderKeys;
    // [[centre,top,bottom],..]
	private short[][] ladderList;
    private int ladderIndex; // ladder list index
    /**
     * The tile index whose ladderList entry ladderIndex currently holds, so findIndex runs only when the
     * scanned cell changes.
     */
    private int ladderCell;
    /**
     * The posX of the previous call shifted 5 pixels toward the facing side; the ladder test uses
     * it as the old leading edge.
     */
    private int targetX;
	/**
     * For bars, the high part comes from entry[0] / 22, which the tile flagging uses as the row.
     * The low part comes from the first column.
	 */
	private short[] barKeys;
	/**
     * Looked up through barKeys with the key (row << 7) + column; an entry is [y, left,
     * right], as the ledge test reads it.
	 */
	private short[][] bars;
    /**
     * The bars entry for cell barCell; state 8 also reads it to clamp posX.
     */
    private int barIndex;
    private int barCell;
	private short[] liftKeys;
	/**
     * Lift rows: [1] and [2] are the lower and upper position limits, [3] the flags and [4] the
     * wait timer. [5] is the current position and [6] the position from the previous frame.
	 */
	private short[][] lifts;
    /**
	 * Cache of the last lift hit: index into lifts, its column, and its first and last row,
	 * so findIndex is skipped while the player stays in that range.
     */
    private short[] liftCache = new short[4];
    private int liftSpeed;
	private short[] platformKeys;
	private short[][] platforms;
    /**
	 * The same cache layout for platforms, but keyed by row with a column range.
     */
    private short[] platformCache = new short[4];
    private int platformSpeed;
	private Image[] bigImages = new Image[2];
	private short[] floorKeys;
	private short[][] floorBounds;
    private byte blinkPhase;
	private Image[] exitImages = new Image[2];
    private int floorIndex;
    private int floorCell;
	/**
     * Per falling block: tile-centre x, tile-top y, and 999 in slot 2.
	 */
	private short[][] fallingBlocks;
	private short[] fallingBlockKeys;
    private int lastFallingKey;
    /**
     * Indices into fallingBlocks; -1 marks a free slot.
     *
	 * Slots holding fallingBlocks indices, where a negative value marks a free slot; fallingCount
	 * counts the used ones, up to 4.
     */
    private byte[] fallingSlots = new byte[4];
    // number of slots in fallingSlots that are not -1
    private int fallingCount;
	private Image[] fallingBlockImages = new Image[3];
	/**
     * Per slot: x centred for blockSlotImages[0], y, a start value, the adjusted flag byte, and the
     * tile index column + row * mapWidth.
	 */
	private short[][] blockSlots;
	private Image[] blockSlotImages = new Image[3];
    /**
     * Start and end are derived from the two span shorts read with the slots; animPeriod comes
     * from the same pair.
     *
     * Phase offsets for block slots: switching on uses start minus 3, switching off uses end.
     */
    private int activePhaseStart;
    private int activePhaseEnd;
    private int animTick;
    private int animPeriod;
	/**
     * Length-prefixed byte lists. They are read only when the level has slots.
	 *
     * Each row lists the blockSlots indices that switch together.
	 */
	private byte[][] groups;
    /**
     * [0] and [1] place the 36 by 29 bonus area. [2] holds letter bits 0 to 3, 0x100 once the
     * badge slide has started, and 0x200, which gates the bonus pickup.
     *
     * Element 2 is a bit mask of the four badge cells.
     */
    private short[] badges = new short[3];
	/**
     * Per item: drawing x, drawing y, and the type byte that indexes itemValues and itemImages.
	 *
     * Item rows found through itemKeys by tile key. [2] is the item type and becomes -1 once
     * taken, which is what save block 4 tests.
	 */
	private short[][] items;
	private short[] itemKeys;
	private byte scoringItemCount;
	private Image[] itemImages = new Image[15];
    private int itemBobOffset;
    private int bobStep;
    private static final byte[] linkValues = {8, 9};
    /**
     * Tile indices handled by markCell, paired by slot with linkValues.
     */
    private short[] linkCells = new short[2];
    /**
     * Indexed by an item's type byte, so types must stay in 0..16. A non-zero value is what makes
     * loadLevel count the item in scoringItemCount.
     *
     * Score per item type, indexed by item[2]. Types 6 to 12 give nothing, and letters 13 to 16
     * give 150 each.
     */
    private static final short[] itemValues = {
            80, 10, 150, 50,
            200, 20, 0, 0,
            0, 0, 0, 0,
            0, 150, 150, 150,
            150};
    /**
     * Up to four running particle scripts: [0] is the origin's first coordinate or -1 when free,
     * [1] the second, [2] the read position and [3] the frames until the next particle. The script
     * bytes sit in scriptData at the same index.
     *
     * {x, y, 0, 0}; a slot is free while element 0 is negative.
     */
    private short[][] particleScripts = new short[4][4];
    private int scriptCount;
    private byte[][] scriptData = new byte[4][];
    /**
     * Particles emitted by the scripts, with [0] at -1 when free. `tick()` caps particleCount at
     * 2 and only ever searches slots 1 and 0.
     *
     * Particle records [x, y, age]; a negative x marks the slot free, and particleCount counts the
     * live ones.
     */
    private short[][] particlePool = new short[8][3];
    private int particleCount;
    private Image particleImage;
    /**
     * Script for one particle at the origin. After its two bytes are read, the position becomes 3,
     * past the length of 2, so the script ends without reading a delay byte.
     */
    private static final byte[] singleParticle = {0, 0};
    /**
     * Triples of x offset, y offset and delay. The first particle appears at (-6,-5), then (6,0)
     * eight frames later, since the delay of 7 counts to zero and the next frame emits. Then (0,5)
     * appears, after which position 9 passes the end.
     */
    private static final byte[] bonusParticles = {-6, -5, 7, 6, 0, 7, 0, 5};
    /**
     * Label records [timer, x, y, ...]; a zero timer marks the slot free, and labelTexts holds
     * each slot's text.
     *
     * {lifetime, x, y, font}; a slot is free when lifetime is 0, and new labels start at 30.
     */
    private short[][] labels = new short[4][4];
    // number of labels whose timer is not zero
    private int labelCount;
    private byte[][] labelTexts = new byte[4][7];
	/**
	 * Per group, three counts whose sum sizes sceneryImages; loadLevelImages loads only the last
	 * kindCounts[2] of those slots.
	 *
     * Per loadedZone. [0] is how many decor types come from the first image set, and types at or
     * above it are the solid ones that mark tiles with 0x1000. [1] is the size of the second set.
     * A non-zero [2] makes loadLevel prime driftSprites through initSprite. Level 0 therefore has 12
     * + 2 = 14 decor types.
	 *
     * Column 0 is subtracted from a hazard row's type to pick its box in collisionTable. With 12
     * here, types 12 and 13 choose boxes 0 and 1.
	 *
     * Column 2 is the modulus for sprite[4] in both sprite initialisers.
	 *
     * Column 2 is the number of drifting-sprite frames kept at the end of the image arrays; zero
     * turns drifting off for that level or column.
	 *
	 * Column 2 is the image count per row and column 1 is half the first image number; the rows as
	 * given sum to 6, so prepare makes an array of 11 images.
	 */
	private static final byte[][] sceneryKindCounts = {{12, 2, 0}, {12, 2, 3}, {12, 2, 3}};
    /**
     * Per loadedZone, one box per solid decor type, indexed by type minus
     * sceneryKindCounts[loadedZone][0]. Each box is {left, top, right, bottom} in pixels from the
     * sprite's top-left corner. On level 0, a type-12 sprite at (44, 66) covers columns 44/22 = 2
     * to 64/22 = 2 and rows 67/22 = 3 to 81/22 = 3, so one tile gets 0x1000.
     *
     * Hazard boxes per loadedZone, as left, top, right and bottom offsets added to the hazard's
     * position.
     */
    private static final byte[][][] collisionTable = {
            {{0, 1, 20, 15}, {0, 3, 21, 18}},
            {{1, 1, 19, 15}, {1, 3, 20, 18}},
            {{1, 1, 19, 15}, {1, 0, 19, 13}}};
    /**
     * Per loadedZone, the decor types that are thinned while a background layer loads. Of the
     * non-negative sprites whose type appears here, only every other one in a layer is kept.
     */
    private static final byte[][] CELL_VARIANTS = {{0, 1, 2, 3, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7},
                                                   {0, 1, 2, 3, 4, 7, 8, 9}};
	/**
     * Two decor layers, each a list of {left, top, type, 0} holding only the sprites kept after
     * CELL_VARIANTS thinning.
	 */
	private short[][][] backgroundLayers = new short[2][][];
	private Image[] sceneryImages;
	/**
     * Per layer and block, the backgroundLayers indices of every sprite overlapping that block.
     * For layer 0, the solid sprites are grouped at the front of each list, and pathCounts[block]
     * holds how many there are.
	 *
     * Per layer (0 behind, 1 in front), per area: lists of indices into backgroundLayers.
	 */
	private byte[][][] pathIndices = new byte[2][][];
	private byte[] pathCounts;
    /**
     * loadLevel primes only the first six rows, and only on levels whose sceneryKindCounts flag is
     * set.
     *
     * Drifting-sprite records [x, dx, y, dy, frame]; level select uses col*6 + i across 3 columns,
     * play uses the first six.
     */
    private short[][] driftSprites = new short[18][5];
	/**
	 * Largest width among the sprites loaded at the tail of sceneryImages; reset to 0 before that
	 * loop.
	 */
	private int driftWrapX;
    /**
	 * Largest height among those same tail sprites, tracked alongside driftWrapX.
     */
    private int driftWrapY;
    private int lastViewX;
    private int lastViewY;
	private byte[][] clockBufs = new byte[2][6];
	/**
     * Left x of each clock text, chosen so the text ends at x 172.
	 */
	private short[] clockPos = new short[2];
    private int clockDelay;
	/**
     * Per entry: x, y, a byte, a 16-bit value, a short, and a group byte. On goalType 3 the group byte
     * is compared with counters[0].
	 *
     * Rows whose [2] is a state byte, saved one byte each. When switchTimer expires, state 2 drops
     * to 0 and any higher state drops to 1.
	 *
     * Per entry: [2] state bits with bit 0 meaning on, [3] piece type << 8 | piece index, [4]
     * timer in seconds, [5] group id.
	 */
	private short[][] switches;
	private Image switchImage;
	/**
     * Tile keys, (column << 7) + row, of triggers. A trigger tile searches them to pick
     * switchIndex.
	 */
	private short[] switchKeys;
    private byte switchIndex;
	private byte switchTimer;
	/**
     * [0] counts frames down to a toggle, with -1 meaning idle. [1] is the switchIndex loaded
     * before that toggle runs.
	 *
     * delayState[0] below zero hides the clock; above 225 it switches the clock to font 1.
	 *
     * {countdown ticks left, or negative when idle; switch index that started the countdown}.
	 */
	private short[] delayState = new short[2];
	/**
     * Rows whose [2] moves by 3 per frame between 11 and 41, with flags in [3]. movingGates
     * lists the moving rows in its first movingGateCount entries.
	 */
	private short[][] gates;
	private Image[] gateImages = new Image[2];
	/**
     * Gate indices toggled so far; only the first movingGateCount are valid.
	 */
	private byte[] movingGates = new byte[4];
	private int movingGateCount;
	private short[][] buttons;
	private Image[] buttonStateImages = new Image[2];
	/**
     * Actors built from type bytes 0..7. Each reads its own record from the level stream, after
     * the paths section.
	 *
     * Enemies are updated in reverse enemyOrder over its first enemyCount entries. For saving,
     * each one reports its own size and writes its own state.
	 */
	private ActorBase enemies[];
	/**
     * Point lists of two shorts per counted point. pathBounds holds each path's tile rectangle in
     * pixels, widened by 88 left and right and by 104 above and below.
	 */
	private short[][] paths;
	private short[][] pathBounds;
	/**
     * Indices into enemies that overlap the viewport; only the first enemyCount are valid, and
     * they are filled in descending order.
	 */
	private byte[] enemyOrder;
	private int enemyCount;
	private static short[] scrollOffsets = {88, 116, 58, 138, 138, 69};

	public GameScreen(MainCanvas host) throws IOException {
		super(host);
	}

	public final void initTables() {
		frameTile = null;
		clockBufs[0][3] = 11;
		clockPos[0] = 4;
		digitBuf[2] = (byte) 13;
		digitBuf[3] = (byte) 10;
		digitBuf[4] = (byte) 2;

		System.out.println("KVWWidth: 176");
		System.out.println("KVWHeight: " + playHeight);
		// each limit is the sum of the (count, step) pairs of its table
		int row = jumpTables.length;
		// Row 0 gives 6*5 + 1*4 + 1*3 + 1*2 = 39, and rows 1 and 2 give 29 and 24. The inner loop
		// steps back two at a time from the end, so every row needs an even length.
		while (row-- != 0) {
			int sum = 0;
			for (int k = jumpTables[row].length; k != 0; k -= 2) {
				sum += jumpTables[row][k - 2] * jumpTables[row][k - 1];
			}
			jumpLimits[row] = (short) sum;
		}
	}

	public final void updateSounds() {
		super.updateSounds();
		// 0x7f80 covers bits 7 to 14, and the menu opens only when none of them is set. Because
		// 0x200 lies in that range, a second stop does not open it again; if showMenu throws, the
		// bit stays clear and the next stop retries.
		if ((this.pendingFlags & 0x7f80) == 0) {
			try {
				showMenu(2, 90, 16762475);
				this.pendingFlags |= 0x200;
			} catch (IOException ignored) {
			}
		}
	}

	public final void keyPressed(final int key) {
		int bits = 0;
		// Only keys 1, 3, 7 and 9 are handled here, and all others go to the superclass. Keys 1
		// and 3 each set two bits (6 is bits 1 and 2, 10 is bits 1 and 3), so they share bit 1.
		if (key == Canvas.KEY_NUM1) {
			bits = 6;
		} else if (key == Canvas.KEY_NUM3) {
			bits = 10;
		} else if (key == Canvas.KEY_NUM7) {
			bits = 65536;
		} else if (key == Canvas.KEY_NUM9) {
			bits = 131072;
		}
		if (bits != 0) {
			// A press turns the bits on in keyBits and clears them from usedKeys.
			this.keyBits |= bits;
			this.usedKeys &= ~bits;
		} else {
			super.keyPressed(key);
		}
	}

	public final void keyReleased(final int key) {
		int bits = 0;
		if (key == Canvas.KEY_NUM1) {
			bits = 6;
		} else if (key == Canvas.KEY_NUM3) {
			bits = 10;
		} else if (key == Canvas.KEY_NUM7) {
			bits = 65536;
		} else if (key == Canvas.KEY_NUM9) {
			bits = 131072;
		}
		if (bits != 0) {
			// A release clears the bits from both masks, so releasing either key 1 or key 3
			// clears the shared bit 1 even while the other key is held.
			this.keyBits &= ~bits;
			this.usedKeys &= ~bits;
		} else {
			super.keyReleased(key);
		}
	}

	public final void release() {
		// Only the sound player is reset; loaded images are kept.
		soundPlayer.stop();
	}

	public final void setMode(final int optionChoice) {
		loadedZone = -1; mode = -1; // forces the level images to be reloaded

		// imageSet is raised between loads, and these images are loaded whichever choice is made.
		imageSet = 40;
		bonusImage = loadImage(4, 5, 0);
		imageSet = 60;
		buttonImages[1] = loadImage(5, 7, 0);
		buttonImages[3] = loadImage(5, 7, 1);

		// Choice 0 resets the sound and takes the level from savedRecords[0][0]. Any other choice
		// starts at level 0 and rounds settings[0] down to a multiple of 5, so 13 becomes 10 (13 /
		// 5 * 5).
		if (optionChoice == 0) {
			soundPlayer.stop();
			flags = 1;
			level = savedRecords[0][0];
			show(1, true);
		} else {
			level = 0;
			flags = 2;
			settings[0] = (byte) (settings[0] / 5 * 5);
			show(0, true);
		}
		spinnerY = 134;
	}

	private void loadPlayerImages() throws IOException {
		// References are dropped and collection requested before allocating, so the old image set
		// is not held alongside the new one.
		animator = null;
		playerImages = null;
		System.gc();
		// Mode 0 uses a fixed set of 14 resource images. Other modes size the set from
		// playerFrameBoxes[loadedZone], so loadLevelImages must have set loadedZone first.
		if (mode == 0) {
			playerImages = new Image[14];
			for (int i = 0; i < 14; ++i) {
				playerImages[i] = Image.createImage("/gfx_B/PlFrSet" + i + ".png");
			}
		} else {
			playerImages = new Image[playerFrameBoxes[loadedZone].length]; imageSet = 41 + loadedZone;
			for (int i = 0; i < playerImages.length; ++i) {
				// Image i uses the index pair (2i, 2i+1), so i = 2 loads 4 and 5.
				playerImages[i] = loadImage(i << 1, (i << 1) + 1, 0);
			}
		}
		// The AnimSprite is built on the first image, so at least one image must have loaded.
		animator = new AnimSprite(playerImages[0]);
	}

	private void loadLevelImages() throws IOException {
		// five levels share one image set
		int zone;
		// Levels 5 to 9, for example, give group 1; a call for the already loaded group returns
		// without reloading.
		if ((zone = this.level / 5) == loadedZone) {
			return;
		}
		unloadLevelImages();
		// loadedZone is set before any load, so if a load throws, a later call for the same group
		// returns early with the set incomplete.
		loadedZone = zone;

		imageSet = 44;
		effectSheets[0] = loadImage(zone << 1, (zone << 1) + 1, 0);

		// Frame width is the sheet width divided by effectTable[0][3] (4), and frame height is the
		// sheet height. Both are stored as bytes, so values above 127 wrap.
		effectTable[0][1] = (byte) (effectSheets[0].getWidth() / effectTable[0][3]);
		effectTable[0][2] = (byte) (effectSheets[0].getHeight());
		imageSet = 30 + zone;
		byte offsets[] = frameOffsets[zone];
		bigImages[0] = loadImage(offsets[0], offsets[0] + 1, 0);
		bigImages[1] = loadImage(offsets[1], offsets[1] + 1, 0);
		gateImages[0] = loadImage(offsets[5], offsets[5] + 1, 0);
		gateImages[1] = loadImage(offsets[5] + 2, offsets[5] + 3, 0);
		switchImage = loadImage(offsets[6], offsets[6] + 1, 0);
		for (int i = 3; i-- != 0; ) {
			// All three arrow images share the second index offsets[3] + 3; blockSlotImages below
			// likewise shares offsets[2] + 3.
			fallingBlockImages[i] = loadImage(offsets[3] + i, offsets[3] + 3, 0);
		}
		for (int i = 3; i-- != 0; ) {
			blockSlotImages[i] = loadImage(offsets[2] + i, offsets[2] + 3, 0);
		}

		int exit;
		// Only group 1 has an exit offset (18), so the other groups leave exitImages null.
		if ((exit = offsets[4]) != -1) {
			exitImages[0] = loadImage(exit, exit + 1, 0);
			exitImages[1] = loadImage(exit + 2, exit + 3, 0);
		}

		byte kindCounts[] = sceneryKindCounts[zone];
		sceneryImages = new Image[kindCounts[0] + kindCounts[1] + kindCounts[2]];

		// Group 0 gives 12+2+0 = 14 slots and loads none of them here. Groups 1 and 2 give 17
		// slots and load slots 14 to 16 from pairs (4,5), (6,7) and (8,9), since j starts at
		// kindCounts[1] * 2. The other slots stay null here.
		if (kindCounts[2] != 0) { // the last kindCounts[2] sprites also set the largest sprite size
			driftWrapX = 0; driftWrapY = 0;
			imageSet = (zone << 1) + 1;
			for (int i = sceneryImages.length - kindCounts[2], j = kindCounts[1] << 1; i < sceneryImages.length; ++i, j += 2) {
				sceneryImages[i] = loadImage(j, j + 1, 0);
				if (sceneryImages[i].getWidth() > driftWrapX) {
					driftWrapX = sceneryImages[i].getWidth();
				}
				if (sceneryImages[i].getHeight() > driftWrapY) {
					driftWrapY = sceneryImages[i].getHeight();
				}
			}
		}
		int gaugeType;
		if ((gaugeType = GAUGE_TYPES[zone]) >= 0) {
			imageSet = 40;
			// Group 1 has -1, so gaugeFrame stays null as unloadLevelImages left it.
			int frame = gaugeType == 0 ? 12 : 14;
			gaugeFrame = loadImage(frame, frame + 1, 0);
		}

		int count = tileSheetIndex[zone].length;
		tileSheets = new Image[count];
		while (count-- != 0) {
			tileSheets[count] = Image.createImage("/gfx_B/B/Tls" + tileSheetIndex[zone][count] + ".png");
		}
		System.gc();
	}

	private void unloadLevelImages() {
		// Drops every image that loadLevelImages fills and resets loadedZone to -1, so the next
		// load cannot return early.
		tileSheets = null;
		effectSheets[0] = null;
		gaugeFrame = null;
		bigImages[1] = null;
		bigImages[0] = null;
		gateImages[1] = null;
		gateImages[0] = null;
		sceneryImages = null;
		switchImage = null;
		exitImages[1] = null;
		exitImages[0] = null;
		fallingBlockImages[2] = null;
		fallingBlockImages[1] = null;
		fallingBlockImages[0] = null;
		for (int i = 3; i-- != 0; ) {
			blockSlotImages[i] = null;
		}
		loadedZone = -1;

		System.gc();
	}

	private void releaseAllImages() {
		// The do-while tests i-- after each pass, so it clears indices 2, 1 and 0 before stopping
		// at -1.
		int i = 2;
		do {
			scoreLists[i] = null;
		} while (i-- != 0);
		overlayLayer = null;
		entityIndex = null;
		// Drops the per-level map data, lists and a few images; the level-group images are left to
		// unloadLevelImages.
		backdrop.clear();
		tileFlags = null;
		counters = null;
		iconImages[3] = null;
		cells = null;
		cellMap = null;
		effectImages = null;
		decorations = null;
		bars = null;
		ladderList = null;
		ladderKeys = null;
		barKeys = null;
		platforms = null;
		lifts = null;
		platformKeys = null;
		liftKeys = null;
		floorBounds = null;
		floorKeys = null;
		fallingBlocks = null;
		fallingBlockKeys = null;
		blockSlots = null;
		groups = null;
		gates = null;
		hudImages[6] = null;
		itemImages[14] = null;
		items = null;
		itemKeys = null;
		pathCounts = null;
		// This loop tests before its body, so it clears indices 1 and 0 of both arrays.
		for (i = 2; i-- != 0; ) {
			pathIndices[i] = null;
			backgroundLayers[i] = null;
		}
		switches = null;
		switchKeys = null;
		buttons = null;
		for (i = buttonStateImages.length; i-- != 0; ) {
			buttonStateImages[i] = null;
		}
		pathBounds = null;
		paths = null;
		enemies = null;
		enemyOrder = null;
		collisionMap = null;
		System.gc();
	}

/*
 * Builds one playable level from a packed resource stream, then picks the sound group for the
 * screen. loadLevel opens the data file chosen by LEVEL_FILE_SLOTS and reads, in a fixed order, the
 * header, tile layers, per-tile type bytes and a long run of object sections, each starting with a
 * count byte. Nothing in the stream marks where a section ends, so the reads must stay in exactly
 * this order. While reading, it ORs bit flags into tileFlags and tallies which 8 × 9-tile blocks
 * each object touches. Those tallies become per-block index lists (entityIndex, overlayLayer,
 * pathIndices), so later code only looks at objects near the view. It ends by resetting per-level
 * state, placing the camera or resuming, and calling playStageMusic.
 */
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
            this.pendingFlags = 0;
            // Shared images are loaded only on the first call; later calls find orbitImages[0]
            // set and skip this block. Each assignment to imageSet comes right before the
            // loadImage calls grouped with it.
            if (this.orbitImages[0] == null) {
                this.imageSet = 60;
                this.frameTile = this.loadImage(0, 1, 0);
                // Static back-reference, set before any actor is created further down.
                ActorBase.screen = this;
                this.imageSet = 40;
                this.cursorImage = this.loadImage(10, 11, 0);

                for (int index = 0; index < 2; index++) {
                    // Consecutive pairs: index 0 loads (0, 1) and index 1 loads (2, 3).
                    this.orbitImages[index] = this.loadImage(0 + (index << 1), 1 + (index << 1), 0);
                }

                this.heroSprite = new AnimSprite(this.loadImage(6, 7, 0), 10, 9);
                this.heroSprite.setVisible(true);
                this.bannerImage = this.loadImage(8, 9, 0);
                this.currentImage = this.bannerImage;
                this.imageSet = 44;
                this.effectSheets[1] = this.loadImage(6, 7, 0);
                this.effectSheets[2] = this.loadImage(8, 9, 0);
                this.effectSheets[3] = Image.createImage("/gfx_B/PlFrSet13.png");
                this.imageSet = 20;
                this.particleImage = this.loadImage(26, 27, 0);
                this.imageSet = 25;

                for (int index = 0; index < 6; index++) {
                    // Only slots 0..5 are filled here. Slot 6 is loaded per level from the item
                    // set.
                    this.hudImages[index] = this.loadImage(index << 1, (index << 1) + 1, 0);
                }

                this.imageSet = 50;

                for (int index = 0; index < 3; index++) {
                    // Slots 0..2 only. Slot 3 is chosen per level from goalType near the end of
                    // loadLevel.
                    this.iconImages[index] = this.loadImage(index << 1, (index << 1) + 1, 0);
                }
            }

            // The mode check below compares this saved value with loadedZone after
            // loadLevelImages has run.
            int previousZone = this.loadedZone;
            this.loadLevelImages();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(
                    new StringBuffer().append("/dat_B/B/Dat").append(LEVEL_FILE_SLOTS[this.level][0]).append(".dat").toString()));
            // One header byte plus two bytes per earlier offset slot. The short found there is
            // then skipped as a byte count, measured from just past it.
            stream.skip(1 + (LEVEL_FILE_SLOTS[this.level][1] << 1));
            stream.skip(stream.readShort());
            int previousMode = this.mode;
            // loadPlayerImages runs when the mode byte differs from the previous load's, or in mode 1
            // when loadedZone differs from the saved value. mode is updated either way.
            if ((this.mode = stream.read()) != previousMode || this.mode == 1 && previousZone != this.loadedZone) {
                this.loadPlayerImages();
            }

            // Map size in tiles, then in pixels: a 30 × 20 map is 660 × 440.
            this.levelWidth = (this.mapWidth = stream.readShort()) * 22;
            this.levelHeight = (this.mapRows = stream.readShort()) * 22;

            for (int index = 0; index < 3; index++) {
                this.exitZone[index] = (short) (stream.readShort() * 22);
            }

            this.exitZone[1] += 21;
            this.exitDir = (byte) (stream.read() == 0 ? 1 : 2);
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

            int layerCount = stream.read();
            // The next byte indexes tileSheets, so loadLevelImages must have filled that array.
            // Tiles are 22 × 22.
            Image tileImage = this.tileSheets[stream.read()];

            for (int layer = 0; layer < layerCount; layer++) {
                // Each layer record: 2 skipped bytes for the first layer and 3 for the others, a
                // row count, mapWidth * rows tile bytes, a short, and 2 trailing bytes. Each layer
                // is a TileLayer of its own in backdrop, which sets its vertical offset.
                stream.skip(layer == 0 ? 2 : 3);
                short layerRows = stream.readShort();
                this.backdrop.addLayer(this.renderer = new TileLayer());
                this.renderer.setTiles(tileImage, 22, 22, null);
                this.renderer.loadMap(stream, this.mapWidth, layerRows);
                stream.skip(4L);
            }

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
                this.actorState[counterIndex] = 0;
            }

            int effectSlot = 8;

            while (effectSlot-- != 0) {
                this.effects[effectSlot][0] = -1;
            }

            // Slots 0 and 2 start at -1 on every load; a restart keeps slots 7 and 8.
            this.actorState[2] = -1;
            this.actorState[0] = -1;
            this.effectCount = 0;
            this.stateFlags = 0;
            // Fresh load: timers are reset and the player's start state and position are read. A
            // restart skips the same five bytes, one state byte and two position shorts, and keeps
            // the player where it was.
            if (restarting == 0) {
                this.actorState[8] = -1;
                this.actorState[7] = -1;
                this.invincibleTimer = 0;
                this.boostTimer = 0;
                this.jumpRise = 0;
                if ((this.flags & 2) != 0) {
                    this.extraLives = 1;
                    this.health = 5;
                    this.score = 0;
                }

                if (this.mode == 0) {
                    // Mode 0 takes its starting state from the stream, plus one. Other modes use
                    // pose 0, 2 in actorState[1] and the level's formSpeeds seed, and skip the
                    // state byte.
                    this.setState(0, stream.read() + 1);
                } else {
                    this.actorState[1] = 2;
                    this.actorState[13] = this.actorState[14] = formSpeeds[this.loadedZone][0];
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
            // The goalType byte is read even on goalType 0, where no counters follow. On goalType 0, counters
            // keeps whatever it held before.
            if ((counterCount = COUNTER_SIZES[this.goalType = (byte) stream.read()][0]) != 0) {
                this.counters = new short[counterCount];
                byte readCount = COUNTER_SIZES[this.goalType][1];

                for (int index = 0; index < readCount; index++) {
                    this.counters[index] = stream.readShort();
                }
            }

            this.goalReached = (byte) (this.goalType != 0 ? 0 : 1);

            for (int index = 0; index < 3; index++) {
                // Three slots of two bytes each.
                stream.readFully(this.hintSlots[index]);
            }

            // The cursor is reset first and moves only if a marked cell exists.
            this.cursorX = 0;
            this.markerTimer = 0;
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

                // The first cell with a non-zero flag becomes the selection. actorState[7] takes
                // its index, and the cursor sits 5 pixels into its column and markerOffset pixels
                // below the row in its second value.
                if (firstMarked != -1) {
                    this.actorState[7] = (byte) firstMarked;
                    this.cursorX = (short) (this.cells[firstMarked][0] * 22 + 5);
                    this.cursorY = (short) (this.cells[firstMarked][1] * 22 + this.markerOffset);
                }
            }

            // Links pack the object index in the high bits and the block index in the low 10 bits.
            short[] links = new short[1024];
            // links is shared by every multi-block section. After each section, trimEntries takes
            // its used part and linkCount goes back to 0, so the next section writes from the
            // start again. Object 3 in block 5 packs as 3 << 10 | 5 = 3077.
            int linkCount = 0;
            short[] decorationLinks = null;
            int decorationTotal;
            if ((decorationTotal = stream.read()) != 0) {
                this.decorations = new short[decorationTotal][4];

                // Decoration record: type byte, then pixel x and y. measureSprites(type) fills
                // tileBounds with offsets from that point, and the decoration is linked into every
                // block its box overlaps.
                for (int decoration = 0; decoration < decorationTotal; decoration++) {
                    short[] entry = this.decorations[decoration];
                    int type;
                    entry[0] = (short) (type = stream.read());
                    short decorationX = entry[1] = stream.readShort();
                    short decorationY = entry[2] = stream.readShort();
                    this.measureSprites(type);
                    // Pixels go to tiles with /22 and to blocks with /8 (columns) or /rowsPerView
                    // (rows). With x 200 and right offset 30, lastColumn = 230 / 22 / 8 = 10 / 8 =
                    // 1. tileBounds[0] is overwritten with the first block column, which the inner
                    // loop then uses.
                    int lastColumn = (decorationX + this.tileBounds[2]) / 22 / 8;
                    int lastRow = (decorationY + this.tileBounds[3]) / 22 / rowsPerView;
                    this.tileBounds[0] = (decorationX + this.tileBounds[0]) / 22 / 8;

                    for (int row = (decorationY + this.tileBounds[1]) / 22 / rowsPerView; row <= lastRow; row++) {
                        for (int column = this.tileBounds[0]; column <= lastColumn; column++) {
                            int block = column + row * this.blockCols;
                            overlayCounts[block]++;
                            links = this.appendEntry((short) (decoration << 10 | block), links, linkCount++);
                        }
                    }
                }

                decorationLinks = this.trimEntries(links, linkCount);
                linkCount = 0;
            }

            short[] ladderLinks = null;
            this.ladderCell = -1;
            this.ladderIndex = -1;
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
                        links = this.appendEntry((short) (ladder << 10 | block), links, linkCount++);
                        block += this.blockCols;
                    }
                }

                ladderLinks = this.trimEntries(links, linkCount);
                linkCount = 0;
            }

            short[] barLinks = null;
            this.barCell = -1;
            this.barIndex = -1;
            int barTotal;
            if ((barTotal = stream.read()) != 0) {
                this.bars = new short[barTotal][4];
                this.barKeys = new short[barTotal];

                // Bar record: y, first x and last x in pixels, so a bar run lies along one row.
                // Tiles from the first to the last column gain 0x10, and one link is added per
                // block column crossed, stepping block by 1.
                for (int bar = 0; bar < barTotal; bar++) {
                    short[] entry = this.bars[bar];

                    for (int part = 0; part <= 2; part++) {
                        entry[part] = stream.readShort();
                    }

                    this.barKeys[bar] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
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
                        links = this.appendEntry((short) (bar << 10 | block++), links, linkCount++);
                    }
                }

                barLinks = this.trimEntries(links, linkCount);
                linkCount = 0;
            }

            short[] liftLinks = null;
            int liftTotal;
            if ((liftTotal = stream.read()) != 0) {
                // Read only when lifts exist.
                this.liftSpeed = stream.read();
                this.lifts = new short[liftTotal][8];
                this.liftKeys = new short[liftTotal];

                for (int lift = 0; lift < liftTotal; lift++) {
                    short[] entry = this.lifts[lift];

                    // Lift record: three tile values stored as pixels (x, top, bottom), a byte in
                    // entry[3] and another tile value in entry[5]; entries 4, 6 and 7 start at 0.
                    // Tiles gain 0x40, and links step down one block row at a time, as for
                    // ladders.
                    for (int part = 0; part < 3; part++) {
                        entry[part] = (short) (stream.readShort() * 22);
                    }

                    entry[3] = (short) stream.read();
                    entry[5] = (short) (stream.readShort() * 22);
                    this.liftKeys[lift] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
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
                        links = this.appendEntry((short) (lift << 10 | block), links, linkCount++);
                        block += this.blockCols;
                    }
                }

                liftLinks = this.trimEntries(links, linkCount);
                linkCount = 0;
            }

            short[] platformLinks = null;
            int platformTotal;
            if ((platformTotal = stream.read()) != 0) {
                this.platformSpeed = stream.read();
                this.platforms = new short[platformTotal][8];
                this.platformKeys = new short[platformTotal];

                for (int platform = 0; platform < platformTotal; platform++) {
                    short[] entry = this.platforms[platform];

                    // Same record layout as lifts, but laid along a row as for bars: entry[0] is
                    // the y, and entry[1] and entry[2] are the x range. Tiles gain 0x80.
                    for (int part = 0; part < 3; part++) {
                        entry[part] = (short) (stream.readShort() * 22);
                    }

                    entry[3] = (short) stream.read();
                    entry[5] = (short) (stream.readShort() * 22);
                    this.platformKeys[platform] = (short) ((entry[0] / 22 << 7) + entry[1] / 22);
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
                        links = this.appendEntry((short) (platform << 10 | block++), links, linkCount++);
                    }
                }

                platformLinks = this.trimEntries(links, linkCount);
                linkCount = 0;
            }

            // Both four-slot caches are cleared on every load, whichever sections exist.
            int cacheSlot = 4;
            while (cacheSlot-- != 0) {
                this.platformCache[cacheSlot] = 0;
                this.liftCache[cacheSlot] = 0;
            }

            short[] floorBlocks = null;
            int floorCount;
            if ((floorCount = stream.read()) != 0) {
                floorBlocks = new short[floorCount];
                this.floorBounds = new short[floorCount][2];
                this.floorKeys = new short[floorCount];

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
                    this.floorKeys[floor] = (short) ((column << 7) + (row - 1));
                    this.tileFlags[column + (row - 1) * this.mapWidth] |= 0x100;
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    floorBlocks[floor] = block;
                    entityCounts[block]++;
                }

                // Both are set to -1 only when floors exist.
                this.floorCell = -1;
                this.floorIndex = -1;
            }

            short[] fallingAreas = null;
            this.lastFallingKey = 0;
            this.fallingCount = 0;
            int fallingBlockCount;
            if ((fallingBlockCount = stream.read()) != 0) {
                fallingAreas = new short[fallingBlockCount];
                this.fallingBlocks = new short[fallingBlockCount][3];
                this.fallingBlockKeys = new short[fallingBlockCount];

                // Falling block record: tile-centre x, tile-top y, and 999 in entry[2]. The block's own
                // tile gains 0x4001, which is 0x4000 plus bit 1.
                for (int fallingBlock = 0; fallingBlock < fallingBlockCount; fallingBlock++) {
                    short[] entry = this.fallingBlocks[fallingBlock];
                    short column = stream.readShort();
                    entry[0] = (short) (column * 22 + 11);
                    short row = stream.readShort();
                    entry[1] = (short) (row * 22);
                    entry[2] = 999;
                    this.fallingBlockKeys[fallingBlock] = (short) ((column << 7) + row);
                    this.tileFlags[column + row * this.mapWidth] |= 0x4001;
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    fallingAreas[fallingBlock] = block;
                    entityCounts[block]++;
                }

                // The four fallingSlots slots are reset to -1 only when this level has falling blocks.
                int fallingSlot = 4;
                while (fallingSlot-- != 0) {
                    this.fallingSlots[fallingSlot] = -1;
                }
            }

            short[] slotBlocks = null;
            int slotCount;
            if ((slotCount = stream.read()) != 0) {
                slotBlocks = new short[slotCount];
                this.blockSlots = new short[slotCount][5];
                short firstSpan = stream.readShort();
                short secondSpan = stream.readShort();
                // Spans 10 and 4 give activePhaseStart 4 + 3 = 7, activePhaseEnd 7 + 10 = 17 and
                // animPeriod 10 + 4 + 6 = 20.
                this.activePhaseEnd = (this.activePhaseStart = secondSpan + 3) + firstSpan;
                this.animPeriod = firstSpan + secondSpan + 6;
                this.animTick = 0;

                for (int slot = 0; slot < slotCount; slot++) {
                    short[] entry = this.blockSlots[slot];
                    short column = stream.readShort();
                    // Centres blockSlotImages[0] in the tile: a 14-pixel-wide image in column 2 gives
                    // 44 + 4 = 48. That image is not loaded in this method, so it must already be
                    // present.
                    entry[0] = (short) (column * 22 + (22 - this.blockSlotImages[0].getWidth()) / 2);
                    short row = stream.readShort();
                    entry[1] = (short) (row * 22);
                    entry[3] = stream.readShort();
                    entry[4] = (short) (column + row * this.mapWidth);
                    short slotFlags = (short) stream.read();
                    entry[2] = slotFlags;
                    // Bit 0 together with bit 0x10 moves entry[3] forward by activePhaseStart. Bit 0
                    // then clears 0x10 and 0x20 from the stored flags. The 0x10 test below reads
                    // the original byte, so such a slot still gains 0x40 and sets bit 1 on its
                    // tile.
                    if ((slotFlags & 1) != 0) {
                        if ((slotFlags & 0x10) != 0) {
                            entry[3] += this.activePhaseStart;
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

            short[] gateLinks = null;
            int gateTotal;
            if ((gateTotal = stream.read()) != 0) {
                this.gates = new short[gateTotal][5];

                // Gate record: column short and row byte. entry[1] is the y of the tile's bottom
                // edge, and entry[2] is the height of gateImages[0], which must already be
                // loaded. The tile's flags are replaced with 2, not ORed. Links cover block rows
                // from the gate's row through row + 2, or the map's last row.
                for (int gate = 0; gate < gateTotal; gate++) {
                    short[] entry = this.gates[gate];
                    short column = stream.readShort();
                    entry[0] = (short) (column * 22);
                    int row = stream.read();
                    entry[1] = (short) (row * 22 + 22);
                    entry[2] = (short) this.gateImages[0].getHeight();
                    this.tileFlags[column + row * this.mapWidth] = 2;
                    int lastBlockRow = Math.min(row + 2, this.mapRows - 1) / rowsPerView;
                    int blockRow = row / rowsPerView;
                    int block = column / 8 + blockRow * this.blockCols;

                    while (blockRow++ <= lastBlockRow) {
                        overlayCounts[block]++;
                        links = this.appendEntry((short) (gate << 10 | block), links, linkCount++);
                        block += this.blockCols;
                    }
                }

                gateLinks = this.trimEntries(links, linkCount);
                linkCount = 0;
                this.movingGateCount = 0;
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
            this.bobStep = 1;
            this.scoringItemCount = 0;
            short[] itemBlocks = null;
            int itemTotal;
            if ((itemTotal = stream.read()) != 0) {
                itemBlocks = new short[itemTotal];
                this.items = new short[itemTotal][3];
                this.itemKeys = new short[itemTotal];

                // Item record: column short, row byte and type byte. Types with a non-zero
                // itemValues entry add to scoringItemCount, which later sizes scoreLists[0]. Types 13 and
                // up draw from itemImages[14], so such items need the level to have an item set.
                for (int index = 0; index < itemTotal; index++) {
                    short column = stream.readShort();
                    int row = stream.read();
                    short[] entry = this.items[index];
                    if (itemValues[entry[2] = (short) stream.read()] != 0) {
                        ++this.scoringItemCount;
                    }

                    this.tileFlags[column + row * this.mapWidth] |= 0x200;
                    this.itemKeys[index] = (short) ((column << 7) + row);
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    itemBlocks[index] = block;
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
                this.particleScripts[dialogSlot][0] = -1;
            }

            this.scriptCount = 0;
            this.labelCount = 0;
            int particleSlot = 8;

            while (particleSlot-- != 0) {
                this.particlePool[particleSlot][0] = -1;
            }

            this.particleCount = 0;
            int labelSlot = 2;

            while (labelSlot-- != 0) {
                this.labels[labelSlot][0] = 0;
            }

            // Bits choose which decor types stay loaded. Types below sceneryKindCounts[0] come from
            // image set loadedZone * 2, and the rest from the next set, renumbered from 0. On
            // level 1, decor 13 is second-set image 1, the pair (2, 3) from set 3. sceneryImages
            // must already have room for every decor type.
            short decorMask = stream.readShort();
            byte firstSetSize = sceneryKindCounts[this.loadedZone][0];
            int decor = firstSetSize + sceneryKindCounts[this.loadedZone][1];

            while (decor-- != 0) {
                if ((decorMask & 1 << decor) != 0) {
                    if (this.sceneryImages[decor] == null) {
                        this.imageSet = this.loadedZone << 1;
                        int imageIndex = decor;
                        if (decor >= firstSetSize) {
                            this.imageSet++;
                            imageIndex = decor - firstSetSize;
                        }

                        this.sceneryImages[decor] = this.loadImage(imageIndex << 1, (imageIndex << 1) + 1, 0);
                    }
                    continue;
                }

                this.sceneryImages[decor] = null;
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
                        // non-negative type listed in CELL_VARIANTS[loadedZone] is kept only when
                        // skipCounter was even before the increment, so the first, third and fifth
                        // such sprites survive. Types not listed are always kept. The empty while
                        // ends with variant at -1 only when nothing matched.
                        if ((type = stream.readByte()) < 0) {
                            type = -type;
                        } else {
                            int variant = CELL_VARIANTS[this.loadedZone].length;
                            while (variant-- != 0 && type != CELL_VARIANTS[this.loadedZone][variant]) {
                            }
                            if (variant >= 0 && (this.skipCounter++ & 1) != 0) {
                                continue;
                            }
                        }

                        // Kept sprites are packed from index 0. Skipped ones write nothing, so
                        // spriteBlocks stays aligned with backgroundLayers in groups of four.
                        short[] entry = this.backgroundLayers[layer][kept++];
                        Image image = this.sceneryImages[entry[2] = (short) type];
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
                        // sceneryKindCounts[loadedZone][0] looks up its collisionTable box and
                        // sets 0x1000 on every tile the box covers.
                        if (layer == 0 && this.backgroundLayers[layer][remaining][2] >= (firstSolid = sceneryKindCounts[this.loadedZone][0])) {
                            short[] solid = this.backgroundLayers[layer][remaining];
                            byte[] box = collisionTable[this.loadedZone][solid[2] - firstSolid];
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
                        byte firstSolid = sceneryKindCounts[this.loadedZone][0];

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

            short[] switchBlocks = null;
            int switchTotal;
            if ((switchTotal = stream.read()) != 0) {
                switchBlocks = new short[switchTotal];
                this.switches = new short[switchTotal][6];
                this.switchKeys = new short[switchTotal];

                // Switch record: column short, row byte, a byte, two bytes packed high byte
                // first into 16 bits, a short and a group byte. switchImage must be loaded before
                // this runs.
                for (int index = 0; index < switchTotal; index++) {
                    short[] entry = this.switches[index];
                    short column = stream.readShort();
                    // x centres a third of the image width in the tile. y puts the image bottom at
                    // row * 22 + 33, 11 pixels below the tile's bottom edge.
                    entry[0] = (short) (column * 22 + (22 - this.switchImage.getWidth() / 3) / 2);
                    int row = stream.read();
                    entry[1] = (short) (row * 22 + 22 + 11 - this.switchImage.getHeight());
                    entry[2] = (short) stream.read();
                    entry[3] = (short) (stream.read() << 8 | stream.read());
                    entry[4] = stream.readShort();
                    entry[5] = (short) stream.read();
                    this.switchKeys[index] = (short) ((column << 7) + row);
                    this.tileFlags[column + row * this.mapWidth] |= 0x2000;
                    short block = (short) (column / 8 + row / rowsPerView * this.blockCols);
                    switchBlocks[index] = block;
                    entityCounts[block]++;
                }
            }

            this.delayState[0] = -1;
            short[] buttonLinks = null;
            int buttonTotal;
            // The section header gives the image set and the first image index, and two
            // consecutive pairs are loaded. Every button is measured with buttonStateImages[0]'s size
            // when it is linked to blocks.
            if ((buttonTotal = stream.read()) != 0) {
                this.buttons = new short[buttonTotal][5];
                this.imageSet = stream.read();
                int firstImage = stream.read();

                for (int index = 0; index < 2; index++) {
                    this.buttonStateImages[index] = this.loadImage(firstImage + (index << 1), firstImage + (index << 1) + 1, 0);
                }

                Image image = this.buttonStateImages[0];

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
                            links = this.appendEntry((short) (button << 10 | block), links, linkCount++);
                        }
                    }
                }

                // links has no user after this, so linkCount is not reset.
                buttonLinks = this.trimEntries(links, linkCount);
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
                this.enemies = new ActorBase[actorTotal];
                // enemyOrder is sized to match, with one slot per actor.
                this.enemyOrder = new byte[actorTotal];

                for (int actor = 0; actor < this.enemies.length; actor++) {
                    // The type byte selects the actor class. The actor then reads the rest of its
                    // record from the same stream, so that class defines the record's layout.
                    switch (stream.read()) {
                        case 0:
                            this.enemies[actor] = new WalkerActor();
                            break;
                        case 1:
                            this.enemies[actor] = new FlyingActor();
                            break;
                        case 2:
                            this.enemies[actor] = new JumperActor();
                            break;
                        case 3:
                            this.enemies[actor] = new BouncingEnemy();
                            break;
                        case 4:
                            this.enemies[actor] = new CrawlerActor();
                            break;
                        case 5:
                            this.enemies[actor] = new SwimmerActor();
                            break;
                        case 6:
                            this.enemies[actor] = new FloaterActor();
                            break;
                        case 7:
                            this.enemies[actor] = new ActorSprite();
                            break;
                        default:
                            break;
                    }

                    this.enemies[actor].load(stream, this.paths, this.pathBounds);
                }
            }

            int collisionTotal;
            // Collision entries follow the actors because each one names an actor by index and
            // stores its own index in that actor's slot. measureSprites fills tileBounds, and the
            // entry keeps half the width and the full height.
            if ((collisionTotal = stream.read()) != 0) {
                this.collisionMap = new short[collisionTotal][3];

                for (int collision = 0; collision < collisionTotal; collision++) {
                    short[] entry = this.collisionMap[collision];
                    int type;
                    entry[0] = (short) (type = stream.read());
                    this.enemies[stream.read()].boxIndex = (byte) collision;
                    this.measureSprites(type);
                    entry[1] = (short) ((this.tileBounds[2] - this.tileBounds[0]) / 2);
                    entry[2] = (short) (this.tileBounds[3] - this.tileBounds[1]);
                }
            }

            // The rest of loadLevel works only from the tallies and block lists gathered above.
            stream.close();
            int entityBlock = blockCount;

            // Fills each block's entityIndex in a fixed order: floors, falling blocks, slots, switches,
            // items, each tagged by kind. The array was sized from a tally of the same objects, so
            // filled ends equal to count. Falling block 2 in this block is stored as 0x200 | 2 = 514.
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

                    if (fallingAreas != null) {
                        int index = fallingAreas.length;
                        while (index-- != 0) {
                            if (fallingAreas[index] == entityBlock) {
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

                    if (switchBlocks != null) {
                        int index = switchBlocks.length;
                        while (index-- != 0) {
                            if (switchBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0x100 | index);
                            }
                        }
                    }

                    if (itemBlocks != null) {
                        int index = itemBlocks.length;
                        while (index-- != 0) {
                            if (itemBlocks[index] == entityBlock) {
                                this.entityIndex[entityBlock][filled++] = (short) (0 | index);
                            }
                        }
                    }
                }
            }

            int overlayBlock = blockCount;

            // Same fill for overlayLayer. Each link is decoded with & 0x3ff for the block and >>
            // 10 for the index, then tagged by kind. Once filled reaches the tally, later kinds
            // are skipped because nothing more belongs here. Bar link 3077 in block 5 becomes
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

                    if (barLinks != null) {
                        int index = barLinks.length;
                        while (index-- != 0) {
                            if ((barLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x100 | barLinks[index] >> 10);
                            }
                        }

                        if (filled == count) {
                            continue;
                        }
                    }

                    if (liftLinks != null) {
                        int index = liftLinks.length;
                        while (index-- != 0) {
                            if ((liftLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x200 | liftLinks[index] >> 10);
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

                    if (gateLinks != null) {
                        int index = gateLinks.length;
                        while (index-- != 0) {
                            if ((gateLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x400 | gateLinks[index] >> 10);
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

                    if (decorationLinks != null) {
                        int index = decorationLinks.length;
                        while (index-- != 0) {
                            if ((decorationLinks[index] & 0x3ff) == overlayBlock) {
                                this.overlayLayer[overlayBlock][filled++] = (short) (0x600 | decorationLinks[index] >> 10);
                            }
                        }
                    }
                }
            }

            System.gc();
            // Sized from this level's counts; scoreCounts and levelTicks restart at 0 to match.
            this.scoreLists[0] = new short[this.scoringItemCount];
            this.scoreLists[2] = new short[this.itemImages[14] != null ? 1 : 0];
            this.scoreLists[1] = new short[this.enemies != null ? this.enemies.length : 0];
            this.scoreCounts[2] = 0;
            this.scoreCounts[1] = 0;
            this.scoreCounts[0] = 0;
            this.levelTicks = 0;
            // Starts with only bit 7 (128) set.
            this.dirtyFlags = 128;
            this.activeTimerCount = 0;
            int counterSlot = 4;

            while (counterSlot-- != 0) {
                this.letterTimers[counterSlot] = 0;
            }

            // Clears the restart request and every other flag bit, after both uses above.
            this.flags = 0;
            // Fresh load. Outside mode 0, cameraX becomes animator's sprite x minus 22, clamped at
            // 0. In mode 0 it keeps whatever updateScroll left. The shared Camera view takes both
            // values before updateViewport runs, and pendingFlags is set back to 0 just before
            // showHint(0).
            if (restarting == 0) {
                this.lookDownOffset = 0;
                this.updateScroll();
                if (this.mode != 0 && (this.cameraX = this.animator.sprite.getX() - 22) < 0) {
                    this.cameraX = 0;
                }

                Camera.viewX = this.cameraX;
                Camera.viewY = this.cameraY;
                this.updateViewport();
                this.pendingFlags = 0;
                this.showHint(0);
            } else {
                // A restart keeps the current placement and hands off to loadState.
                this.loadState();
            }

            // goalType 1 with counters[1] above 1 reuses itemImages[counters[0]] as HUD slot 3. goalType 2
            // loads it from image set counters[2], starting at counters[3]. goalType 3 first counts
            // switch entries whose group byte equals counters[0], stores the count in
            // counters[4], then loads from set counters[1], starting at counters[2]. Each of these
            // paths ends with updateClock(1).
            if (this.goalType == 1 && this.counters[1] > 1) {
                this.iconImages[3] = this.itemImages[this.counters[0]];
                this.updateClock(1);
            } else if (this.goalType == 2 || this.goalType == 3) {
                int setSlot;
                int imageSlot;
                if (this.goalType == 2) {
                    setSlot = 2;
                    imageSlot = 3;
                } else {
                    // goalType 3 reads switches, so such a level must contain a switch list.
                    int index = this.switches.length;
                    int matching = 0;

                    while (index-- != 0) {
                        if (this.switches[index][5] == this.counters[0]) {
                            ++matching;
                        }
                    }

                    this.counters[4] = (short) matching;
                    setSlot = 1;
                    imageSlot = 2;
                }

                this.imageSet = this.counters[setSlot];
                short firstImage = this.counters[imageSlot];
                this.iconImages[3] = this.loadImage(firstImage, firstImage + 1, 0);
                this.updateClock(1);
            }

            this.clockDelay = 0;
            // On levels whose sceneryKindCounts[2] is non-zero, the view is saved and the first six
            // driftSprites rows are set playHeight / 6 apart, shifted by driftWrapY. With 192, the
            // offsets are 0, 32, ..., 160 minus driftWrapY.
            if (sceneryKindCounts[this.loadedZone][2] != 0) {
                int offset = 0;
                this.lastViewX = Camera.viewX;
                this.lastViewY = Camera.viewY;

                for (int row = 0; row < 6; row++) {
                    this.initSprite(this.driftSprites[row], offset - this.driftWrapY);
                    offset += playHeight / 6;
                }
            }

            // Sound is chosen last, once pendingFlags and mode are final.
            this.playStageMusic();
        } catch (Throwable throwable) {
            // Any exception or error raised while loading is passed to rethrow and its result
            // thrown, which is why loadLevel has no throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Chooses the music/sound group for the current screen or cutscene.
     */
    private void playStageMusic() {
        // With pendingFlags 256, group 0 is restarted only when currentSound is 1; otherwise
        // nothing changes.
        if (this.pendingFlags == 256) {
            if (this.currentSound == 1) {
                this.playSoundGroup(0);
                this.soundPlayer.play(0, -1);
            }
        } else if (this.pendingFlags == 8192) {
            // With pendingFlags 8192, group 2 plays with 1 as the second argument instead of -1.
            this.playSoundGroup(2);
            this.soundPlayer.play(0, 1);
        } else {
            // Any other state: group -1 first, then group 1's first entry is rewritten before
            // group 1 plays. Mode 0 writes 3 + loadedZone (3, 4 or 5), and other modes write 6.
            this.playSoundGroup(-1);
            this.soundGroups[1][0] = (byte) (this.mode == 0 ? 3 + this.loadedZone : 6);
            this.playSoundGroup(1);
            this.soundPlayer.play(0, -1);
        }
    }

/*
 * Runs one frame of the game screen. `tick()` always returns true, and it first checks the
 * overlay bits 0x7f80 of pendingFlags. Those bits drive the level menu, the game-over slide, the
 * end-of-level score tally, and the pause menu with its options, help and save pages, where saving
 * packs the game into savedRecords. With no overlay bit set, it ages timers, effects, moving lifts
 * and cells, gates and particle scripts. It then serves the low pendingFlags bits (pause
 * countdown, camera pan, toggle, badge slide, respawn or game over) and returns while any remain.
 * Only when pendingFlags is zero does it move the player, scan the tiles under the player's box
 * and resolve enemy contact. Scores earned go into the three scoreLists that the tally later
 * replays.
 */
    public final boolean tick() throws IOException {
        // Any bit from 0x80 to 0x4000 means an overlay owns the frame. The play code below never
        // runs while one is set.
        if ((pendingFlags & 0x7f80) != 0) {
            if ((pendingFlags & 0x100) != 0) {
                // handleInput returns nonzero once a choice is made. The chosen index becomes the
                // level, and images and sound are freed before `show(1, true)` builds the next
                // screen.
                if (handleInput() != 0) {
                    panelImages = null;
                    if (currentSound != 1) {
                        soundPlayer.stop();
                    }
                    System.gc();
                    level = selectedIndex;
                    show(1, true);
                    spinnerY = 134;
                }
                return true;
            } else if ((pendingFlags & 0x6000) != 0) {
                // Exactly 0x2000 is the game-over slide. When stepSlide reports it has stopped,
                // the state becomes 0x4000, which waits for key 16. It then switches screens with
                // 8 when insert(score, level + 1) is not negative, and 2 otherwise.
                if (pendingFlags == 8192) {
                    if (stepSlide() == 0) {
                        pendingFlags = 16384;
                    }
                } else if (isKeyHeld(16)) {
                    savedRecords = null;
                    ((MainCanvas) canvas).switchScreen(1, saveData.insert(score, level + 1) >= 0 ? 8 : 2, 0);
                }
            } else if ((pendingFlags & 0x80) != 0) {
                // Each tally frame, the loop moves to the next entry and skips to the next list
                // when one runs out, so empty lists pass in the same frame. After list 2,
                // redrawFlags bit 4 is swapped for bit 8.
                if ((redrawFlags & 4) != 0) {
                    while (++cursor[1] == scoreCounts[cursor[0]]) {
                        cursor[1] = -1;
                        cursor[2] = 0;
                        if (++cursor[0] == 3) {
                            redrawFlags = (redrawFlags &= -5) | 8;
                            break;
                        }
                    }
                    // The entry is added to both the list subtotal and the grand total. For
                    // example, item entries 80 and 150 give cursor[2] 80, then 230.
                    if ((redrawFlags & 4) != 0) {
                        short step;
                        cursor[2] += step = scoreLists[cursor[0]][cursor[1]];
                        cursor[3] += step;
                    }
                } else if ((redrawFlags & 2) != 0) {
                    textPanel.update();
                }
                // A key press ends the tally overlay. If the tally had started or finished
                // (redrawFlags 4 or 8), the level advances, and reaching level 15 ends the game
                // instead of showing another level.
                if (pollIconKey() != 0) {
                    pendingFlags &= -129;
                    dirtyFlags = 128;
                    if ((redrawFlags & 12) != 0) {
                        soundPlayer.fadeOut();
                        releaseAllImages();
                        if (++level != 15) {
                            show(0, true);
                        } else {
                            savedRecords = null;
                            ((MainCanvas) canvas).switchScreen(1, saveData.insert(score, level) >= 0 ? 8 : 2, 0);
                        }
                        return true;
                    }
                }
            }
            // Bits 0x200 to 0x1000 are the pause menu and its three pages. Each page returns to
            // 0x200 with selectedIndex on its own entry.
            if ((pendingFlags & 7680) != 0) {
                if ((pendingFlags & 0x200) != 0) {
                    if (handleInput() != 0) {
                        switch (selectedIndex) {
                            case 0:
                                // Resume clears only the menu bits, so any low pendingFlags bits
                                // set before pausing carry on.
                                pendingFlags &= -7681;
                                break;
                            case 1:
                                showMenu(1, 90, 0xFFC66B);
                                // The options page opens with optionValues seeded from settings
                                // [1] and [3].
                                optionValues[0] = settings[1];
                                optionValues[1] = settings[3];
                                pendingFlags = (pendingFlags &= -513) | 0x400;
                                break;
                            case 2:
                                showDialog(4, 10, 168, 188, 0xFFFDE5, -1, texts[8]);
                                setIcons(1, -1, 0xFFC66B);
                                pendingFlags = (pendingFlags &= -513) | 0x800;
                                break;
                            case 3:
                                showDialog(4, 60, 168, 88, 0xFFFDE5, -1, texts[3]);
                                TextPanel.setEnabled(true);
                                textPanel.show();
                                setIcons(1, 0, 0xFFC66B);
                                pendingFlags = (pendingFlags &= -513) | 0x1000;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    int choice;
                    if ((pendingFlags & 0x400) != 0) {
                        // applySelection returns nonzero when the options page closes, and the
                        // menu reopens on entry 1.
                        if (applySelection() != 0) {
                            showMenu(2, 90, 0xFFC66B);
                            selectedIndex = 1;
                            pendingFlags = (pendingFlags &= -1025) | 0x200;
                        }
                    } else if ((pendingFlags & 0x800) != 0) {
                        textPanel.update();
                        if (pollIconKey() != 0) {
                            showMenu(2, 90, 0xFFC66B);
                            selectedIndex = 2;
                            pendingFlags = (pendingFlags &= -2049) | 0x200;
                            dirtyFlags = 128;
                        }
                    } else if ((pendingFlags & 0x1000) != 0) {
                        textPanel.update();
                        // Choice 1 saves and leaves the screen. Any other nonzero choice goes back
                        // to the menu on entry 3.
                        if ((choice = pollIconKey()) != 0) {
                            if (choice == 1) {
                                // Serialise the running game into savedRecords for saving.
                                savedRecords = null;
                                System.gc();
                                savedRecords = new byte[14][];
                                // Block 0, 21 bytes: level at 0, pendingFlags as an int at 1, then
                                // eight shorts from offset 5: pause timer, camera, camera target,
                                // lookDownOffset and marker position.
                                savedRecords[0] = new byte[21];
                                byte screenRecord[] = savedRecords[0];
                                screenRecord[0] = (byte) level;
                                writeInt(pendingFlags, screenRecord, 1);
                                writeShort((short) pauseTimer, screenRecord, 5);
                                writeShort((short) Camera.viewX, screenRecord, 7);
                                writeShort((short) Camera.viewY, screenRecord, 9);
                                writeShort((short) cameraX, screenRecord, 11);
                                writeShort((short) cameraY, screenRecord, 13);
                                writeShort((short) lookDownOffset, screenRecord, 15);
                                writeShort(cursorX, screenRecord, 17);
                                writeShort(cursorY, screenRecord, 19);
                                // Block 1, 37 bytes: nine actorState bytes, then stateFlags at 9
                                // and the animator's animation and frame at 13 and 15. Four
                                // animation bytes sit at 17, score at 21, and health, lives and
                                // chain at 25 to 27. Three timers follow as shorts at 28, then the
                                // flip flag at 34 and ladderIndex and barIndex at 35 and 36.
                                savedRecords[1] = new byte[37];
                                byte playerRecord[] = savedRecords[1];
                                playerRecord[0] = actorState[0];
                                playerRecord[1] = actorState[1];
                                playerRecord[2] = actorState[7];
                                playerRecord[3] = actorState[8];
                                playerRecord[4] = actorState[9];
                                playerRecord[5] = actorState[10];
                                playerRecord[6] = actorState[13];
                                playerRecord[7] = actorState[14];
                                playerRecord[8] = actorState[15];
                                writeInt(stateFlags, playerRecord, 9);
                                writeShort((short) animator.getX(), playerRecord, 13);
                                writeShort((short) animator.getY(), playerRecord, 15);
                                playerRecord[17] = jumpRow;
                                playerRecord[18] = animStep;
                                playerRecord[19] = animDelay;
                                playerRecord[20] = jumpRise;
                                writeInt(score, playerRecord, 21);
                                playerRecord[25] = (byte) health;
                                playerRecord[26] = (byte) extraLives;
                                playerRecord[27] = (byte) chainCount;
                                writeShort((short) actionTimer, playerRecord, 28);
                                writeShort((short) invincibleTimer, playerRecord, 30);
                                writeShort((short) boostTimer, playerRecord, 32);
                                playerRecord[34] = (byte) (animator.isMirrored() ? 1 : 0);
                                playerRecord[35] = (byte) ladderIndex;
                                playerRecord[36] = (byte) barIndex;
                                // Block 2: three list counts, levelTicks at 3, then each score
                                // entry as a short. The sum is shifted and 7 is not, since + binds
                                // tighter than <<: counts 3, 2 and 0 give 7 + 10 = 17 bytes.
                                savedRecords[2] = new byte[7 + (scoreCounts[0] + scoreCounts[1] + scoreCounts[2] << 1)];
                                byte scoreRecord[] = savedRecords[2];
                                scoreRecord[0] = (byte) scoreCounts[0];
                                scoreRecord[1] = (byte) scoreCounts[1];
                                scoreRecord[2] = (byte) scoreCounts[2];
                                writeInt(levelTicks, scoreRecord, 3);
                                int scoreOffset = 7;
                                for (int list = 0; list < 3; list++) {
                                    for (int entry = 0; entry < scoreCounts[list]; entry++) {
                                        writeShort(scoreLists[list][entry], scoreRecord, scoreOffset);
                                        scoreOffset += 2;
                                    }
                                }
                                // Block 3: goalReached, then the quest bytes for this goalType, with the
                                // length taken from COUNTER_SIZES column 2.
                                savedRecords[3] = new byte[1 + COUNTER_SIZES[goalType][2]];
                                byte goalRecord[] = savedRecords[3];
                                goalRecord[0] = goalReached;
                                if (goalType == 1) {
                                    goalRecord[1] = (byte) counters[2];
                                } else if (goalType == 2) {
                                    goalRecord[1] = (byte) counters[4];
                                } else if (goalType == 3) {
                                    goalRecord[1] = (byte) counters[5];
                                    writeShort(counters[6], goalRecord, 2);
                                }
                                // Block 4: the two linkCells shorts, then one bit per item, set
                                // while its type is 0 or above (still on the map). Ten items need
                                // (10 + 7) / 8 = 2 mask bytes, 6 bytes in all.
                                savedRecords[4] = new byte[4 + (items.length + 7) / 8];
                                byte itemRecord[] = savedRecords[4];
                                for (int link = 0; link < 2; link++) {
                                    writeShort(linkCells[link], itemRecord, link << 1);
                                }
                                int item = 0;
                                for (int offset = 4; offset < itemRecord.length; offset++) {
                                    byte bitMask = 0;
                                    int bit = 0;
                                    // Bits fill low first: item 8 * n + b lands in bit b of mask
                                    // byte n. A last partial byte leaves its high bits 0.
                                    while (bit < 8 && item < items.length) {
                                        if (items[item][2] >= 0) {
                                            bitMask |= 1 << bit;
                                        }
                                        bit++;
                                        item++;
                                    }
                                    itemRecord[offset] = bitMask;
                                }
                                // Block 5 holds only badges[2], at offset 3. Bytes 0 to 2 keep the
                                // zero a new array starts with.
                                savedRecords[5] = new byte[5];
                                byte badgeRecord[] = savedRecords[5];
                                writeShort(badges[2], badgeRecord, 3);
                                // Block 6 exists only when the level has platforms. It holds
                                // platformCache[0], then six bytes per row: flags, wait timer, and the
                                // current and previous positions as shorts. Block 7 does the same
                                // for lifts.
                                if (platforms != null) {
                                    savedRecords[6] = new byte[1 + platforms.length * 6];
                                    byte platformRecord[] = savedRecords[6];
                                    platformRecord[0] = (byte) platformCache[0];
                                    for (int offset = 1, platform = 0; platform < platforms.length; offset += 6, platform++) {
                                        platformRecord[offset] = (byte) platforms[platform][3];
                                        platformRecord[offset + 1] = (byte) platforms[platform][4];
                                        writeShort(platforms[platform][5], platformRecord, offset + 2);
                                        writeShort(platforms[platform][6], platformRecord, offset + 4);
                                    }
                                }
                                if (lifts != null) {
                                    savedRecords[7] = new byte[1 + lifts.length * 6];
                                    byte liftRecord[] = savedRecords[7];
                                    liftRecord[0] = (byte) liftCache[0];
                                    int lift = 0;
                                    for (int offset = 1; lift < lifts.length; offset += 6) {
                                        liftRecord[offset] = (byte) lifts[lift][3];
                                        liftRecord[offset + 1] = (byte) lifts[lift][4];
                                        writeShort(lifts[lift][5], liftRecord, offset + 2);
                                        writeShort(lifts[lift][6], liftRecord, offset + 4);
                                        lift++;
                                    }
                                }
                                // Block 8: one bit per falling block whose [2] equals 999, packed
                                // like block 4.
                                if (fallingBlocks != null) {
                                    savedRecords[8] = new byte[(fallingBlocks.length + 7) / 8];
                                    byte fallingRecord[] = savedRecords[8];
                                    int block = 0;
                                    for (int offset = 0; offset < fallingRecord.length; offset++) {
                                        byte bitMask = 0;
                                        int bit = 0;
                                        while (bit < 8 && block < fallingBlocks.length) {
                                            if (fallingBlocks[block][2] == 999) {
                                                bitMask |= 1 << bit;
                                            }
                                            bit++;
                                            block++;
                                        }
                                        fallingRecord[offset] = bitMask;
                                    }
                                }
                                // Block 9: animTick, then per slot either one byte when its state
                                // bits 6 are clear, or the state plus 0x80 followed by [3] as a
                                // short. Five slots with two active take 2 + 3 + 6 = 11 bytes.
                                if (blockSlots != null) {
                                    int numActive = 0;
                                    for (int slot = blockSlots.length; slot-- != 0; ) {
                                        if ((blockSlots[slot][2] & 6) != 0) {
                                            numActive++;
                                        }
                                    }
                                    savedRecords[9] = new byte[2 + (blockSlots.length - numActive) + numActive * 3];
                                    byte slotRecord[] = savedRecords[9];
                                    writeShort((short) animTick, slotRecord, 0);
                                    int offset = 2;
                                    for (int slot = 0; slot < blockSlots.length; slot++) {
                                        if ((blockSlots[slot][2] & 6) == 0) {
                                            slotRecord[offset] = (byte) blockSlots[slot][2];
                                            offset++;
                                        } else {
                                            slotRecord[offset] = (byte) (blockSlots[slot][2] | 0x80);
                                            writeShort(blockSlots[slot][3], slotRecord, offset + 1);
                                            offset += 3;
                                        }
                                    }
                                }
                                // Block 10 packs gates the same way. Each is a flags byte, with
                                // 0x80 added and [2] following when flag bits 6 are set.
                                if (gates != null) {
                                    int numSpecial = 0;
                                    for (int gate = gates.length; gate-- != 0; ) {
                                        if ((gates[gate][3] & 6) != 0) {
                                            numSpecial++;
                                        }
                                    }
                                    savedRecords[10] = new byte[gates.length - numSpecial + (numSpecial << 1)];
                                    byte gateRecord[] = savedRecords[10];
                                    int offset = 0;
                                    for (int gate = 0; gate < gates.length; gate++) {
                                        short flags;
                                        if (((flags = gates[gate][3]) & 6) != 0) {
                                            gateRecord[offset] = (byte) (flags | 0x80);
                                            gateRecord[offset + 1] = (byte) gates[gate][2];
                                            offset += 2;
                                        } else {
                                            gateRecord[offset] = (byte) flags;
                                            offset++;
                                        }
                                    }
                                }
                                // Block 11: switchIndex, delayState as a short and a byte, then
                                // one state byte per switch row.
                                if (switches != null) {
                                    savedRecords[11] = new byte[4 + switches.length];
                                    byte switchRecord[] = savedRecords[11];
                                    switchRecord[0] = switchIndex;
                                    writeShort(delayState[0], switchRecord, 1);
                                    switchRecord[3] = (byte) delayState[1];
                                    int offset = 4;
                                    for (int row = 0; row < switches.length; row++) {
                                        switchRecord[offset++] = (byte) switches[row][2];
                                    }
                                }
                                // Block 12: one bit per button whose [3] is nonzero.
                                if (buttons != null) {
                                    savedRecords[12] = new byte[(buttons.length + 7) / 8];
                                    byte buttonRecord[] = savedRecords[12];
                                    int button = 0;
                                    for (int offset = 0; offset < buttonRecord.length; offset++) {
                                        byte bitMask = 0;
                                        int bit = 0;
                                        while (bit < 8 && button < buttons.length) {
                                            if (buttons[button][3] != 0) {
                                                bitMask |= 1 << bit;
                                            }
                                            bit++;
                                            button++;
                                        }
                                        buttonRecord[offset] = bitMask;
                                    }
                                }
                                // Sizes are summed first so one array holds every enemy.
                                // writeState returns the offset where the next enemy starts.
                                if (enemies != null) {
                                    int size = 0;
                                    for (int enemy = enemies.length; enemy-- != 0; ) {
                                        size += enemies[enemy].getStateSize();
                                    }
                                    savedRecords[13] = new byte[size];
                                    int offset = 0;
                                    for (int enemy = 0; enemy < enemies.length; enemy++) {
                                        offset = enemies[enemy].writeState(savedRecords[13], offset);
                                    }
                                }
                                ((MainCanvas) canvas).switchScreen(1, 2, 0);
                            } else {
                                showMenu(2, 90, 0xFFC66B);
                                selectedIndex = 3;
                                pendingFlags = (pendingFlags &= -4097) | 0x200;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            tickTimers();
            // Opening pause ORs in 0x200, so the low bits already set survive until resume clears
            // the menu bits.
            if (isKeyHeld(96)) {
                showMenu(2, 90, 0xFFC66B);
                pendingFlags |= 0x200;
                return true;
            }
            if (activeTimerCount != 0) {
                // Walks from slot 3 down and stops once activeTimerCount running timers have been seen. A timer
                // reaching 0 lowers activeTimerCount.
                for (int slot = 4, unseen = activeTimerCount; slot-- != 0 && unseen != 0; ) {
                    if (letterTimers[slot] != 0) {
                        if (--letterTimers[slot] == 0) {
                            activeTimerCount--;
                        }
                        unseen--;
                        dirtyFlags |= 4;
                    }
                }
            }
            if (markerTimer != 0) {
                markerTimer--;
            }
            // The count is copied because finished effects lower effectCount inside the loop.
            // Survivors are copied down so effectOrder stays packed. A type 1 effect, row
            // {2,22,20,3}, steps every 2 frames and ends when its step reaches 3.
            int runningEffects = effectCount;
            int keptEffects = 0;
            for (int i = 0; i < runningEffects; i++) {
                short effect[] = effects[effectOrder[i]];
                if (--effect[4] == 0) {
                    int type;
                    effect[4] = (short) effectTable[type = effect[0]][0];
                    // Type 3 never ends by step count. It loops until loopingEffectTimer, tested and then
                    // decremented at each step, was already 0, which also clears pendingFlags bit
                    // 0x8000.
                    if (type == 3 && loopingEffectTimer-- == 0) {
                        effect[0] = -1;
                        effectCount--;
                        pendingFlags &= -32769;
                        continue;
                    }
                    if (++effect[3] == effectTable[type][3]) {
                        if (type != 3) {
                            effect[0] = -1;
                            effectCount--;
                            continue;
                        }
                        effect[3] = 0;
                    }
                }
                // Keep still-running effects packed at the front of the order list.
                effectOrder[keptEffects++] = effectOrder[i];
            }

            // While low pendingFlags bits are set and the player rides a lift (stateFlags
            // 0x400000), that lift, liftCache[0], is not moved this frame.
            int skippedLift = pendingFlags != 0 && (stateFlags & 0x400000) != 0 ? liftCache[0] : -1;
            if (lifts != null) {
                for (int liftIndex = lifts.length; liftIndex-- != 0; ) {
                    if (liftIndex != skippedLift) {
                        short lift[];
                        // The previous position is copied into [6] first. A lift held by the wait
                        // continue keeps [5] equal to [6].
                        int liftY = (lift = lifts[liftIndex])[6] = lift[5];
                        short flags;
                        // Bit 1 enables motion. Bit 0x20 is a pause at a limit: with bit 8 it
                        // lasts until the timer [4] runs out, and without bit 8 it is dropped at
                        // once.
                        if (((flags = lift[3]) & 1) != 0) {
                            if ((flags & 0x10) == 0) {
                                if ((flags & 0x20) != 0) {
                                    if ((flags & 8) != 0 && lift[4]-- != 0) {
                                        continue;
                                    }
                                    lift[3] &= -33;
                                }
                                // Bit 2 moves toward [1], otherwise toward [2]. On reaching a
                                // limit, the position is clamped, the direction bit swaps and a
                                // 25-frame wait starts. At speed 2, a lift at 10 heading to 40
                                // gets there after 15 frames.
                                if ((flags & 2) != 0) {
                                    if ((liftY -= liftSpeed) <= lift[1]) {
                                        liftY = lift[1];
                                        lift[3] &= -3;
                                        lift[3] |= 0x24;
                                        lift[4] = 25;
                                    }
                                } else if ((liftY += liftSpeed) >= lift[2]) {
                                    liftY = lift[2];
                                    lift[3] &= -5;
                                    lift[3] |= 0x22;
                                    lift[4] = 25;
                                }
                            } else if ((stateFlags & 0x400000) != 0 && liftCache[0] == liftIndex) {
                                if ((liftY += liftSpeed) > lift[2]) {
                                    liftY = lift[2];
                                }
                            } else if (liftY != lift[1] && (liftY -= liftSpeed >> 1) < lift[1]) {
                                liftY = lift[1];
                            }
                            lift[5] = (short) liftY;
                        }
                    }
                }

            }

            // Same motion for platforms using platformSpeed, without the rider mode. platformCache[0] is
            // the row held still while the player rides it during low pendingFlags states.
            int skippedPlatform = pendingFlags != 0 && (stateFlags & 0x800000) != 0 ? platformCache[0] : -1;
            if (platforms != null) {
                for (int platformIndex = platforms.length; platformIndex-- != 0; ) {
                    if (platformIndex != skippedPlatform) {
                        short platform[];
                        short prevX = (platform = platforms[platformIndex])[6] = platform[5];
                        short flags;
                        if (((flags = platform[3]) & 1) != 0) {
                            if ((flags & 0x20) != 0) {
                                if ((flags & 8) != 0 && platform[4]-- != 0) {
                                    continue;
                                }
                                platform[3] &= -33;
                            }
                            int newX;
                            if ((flags & 2) != 0) {
                                if ((newX = prevX - platformSpeed) <= platform[1]) {
                                    newX = platform[1];
                                    platform[3] &= -3;
                                    platform[3] |= 0x24;
                                    platform[4] = 25;
                                }
                            } else if ((newX = prevX + platformSpeed) >= platform[2]) {
                                newX = platform[2];
                                platform[3] &= -5;
                                platform[3] |= 0x22;
                                platform[4] = 25;
                            }
                            platform[5] = (short) newX;
                        }
                    }
                }

            }
            // Because of short-circuiting, animTick only advances when pendingFlags is 0 or bit 8
            // is set. It wraps to 0 on reaching animPeriod.
            if ((pendingFlags == 0 || (pendingFlags & 8) != 0) && ++animTick == animPeriod) {
                animTick = 0;
            }
            // When switchTimer runs out, every switch state above 1 falls back: 2 to 0, and
            // higher values to 1.
            if (switchTimer != 0 && --switchTimer == 0) {
                int index = switches.length;
                do {
                    if (index-- == 0) {
                        break;
                    }
                    int state;
                    if ((state = switches[index][2]) > 1) {
                        switches[index][2] = (short) (state == 2 ? 0 : 1);
                    }
                } while (true);
            }
            // Moving gates step by 3 per frame. Bit 4 moves toward 11 and ends with bit 1 set;
            // otherwise the gate moves toward 41 and ends with bits 0x72 cleared. A gate at 35
            // rising goes to 38, then clamps at 41 and leaves the list.
            if (movingGateCount != 0) {
                int moving = movingGateCount;
                int keptGates = 0;
                for (int slot = 0; slot < moving; slot++) {
                    short gate[];
                    int height = (gate = gates[movingGates[slot]])[2];
                    if ((gate[3] & 4) != 0) {
                        if ((height -= 3) <= 11) {
                            gate[2] = 11;
                            gate[3] = (short) (gate[3] & -5 | 1);
                            movingGateCount--;
                            continue;
                        }
                    } else if ((height += 3) >= 41) {
                        gate[2] = 41;
                        gate[3] &= -115;
                        movingGateCount--;
                        continue;
                    }
                    gate[2] = (short) height;
                    movingGates[keptGates++] = movingGates[slot];
                }

            }
            // The bob offset swings between -4 and 3. At 2 it steps to 3 and turns back; at -3 it
            // steps to -4 and turns back.
            if ((itemBobOffset += bobStep) > 2) {
                bobStep = -1;
            } else if (itemBobOffset < -3) {
                bobStep = 1;
            }
            // Visits script slots from 3 down until scriptCount live ones are found. A live script
            // either waits out [3] or, when fewer than two particles exist, emits its next triple.
            for (int scriptsLeft = scriptCount, slot = 4; scriptsLeft != 0; ) {
                if (particleScripts[--slot][0] >= 0) {
                    scriptsLeft--;
                    short script[];
                    if ((script = particleScripts[slot])[3] != 0) {
                        script[3]--;
                    } else if (particleCount != 2) {
                        particleCount++;
                        int freeParticle = 2;
                        while (particlePool[--freeParticle][0] >= 0) ;
                        byte shape[] = scriptData[slot];
                        short particle[] = particlePool[freeParticle];
                        short readPos = script[2];
                        particle[0] = (short) (shape[readPos] + script[0]);
                        particle[1] = (short) (shape[readPos + 1] + script[1]);
                        particle[2] = 0;
                        // Moves to the next triple. Past the end, the script slot is freed;
                        // otherwise the triple's third byte becomes the wait.
                        if ((script[2] += 3) >= shape.length) {
                            script[0] = -1;
                            scriptCount--;
                        } else {
                            script[3] = shape[readPos + 2];
                        }
                    }
                }
            }
            // Each low pendingFlags state takes whole frames, and this block always returns, so
            // movement, pickups and enemies wait until pendingFlags is 0. Checks run in order, so
            // bit 2 is served before bit 1.
            if (pendingFlags != 0) {
                if ((pendingFlags & 2) != 0) {
                    if (--pauseTimer == 0) {
                        pendingFlags &= -3;
                    }
                } else if ((pendingFlags & 1) != 0) {
                    updateViewport();
                    if (Camera.viewX == cameraX && Camera.viewY == cameraY) {
                        pendingFlags &= -2;
                    } else {
                        return true;
                    }
                } else if ((pendingFlags & 4) != 0) {
                    toggleSwitch();
                } else if ((pendingFlags & 0x10) != 0) {
                    short badge[];
                    // The first slide frame sets 0x100 and seeds the slide toward the badge's row
                    // relative to the camera. When stepSlide reports done, bits 1 and 2 replace
                    // 0x10 with pauseTimer 12, so the 12-frame pause runs before the pan.
                    if (((badge = badges)[2] & 0x100) == 0) {
                        badge[2] |= 0x100;
                        position = 16 - itemImages[13].getHeight() / 2;
                        speed = 24;
                        maxSpeed = 24;
                        acceleration = 4;
                        target = 16 + (badge[1] - Camera.viewY);
                    } else if (stepSlide() == 0) {
                        updateScroll();
                        pendingFlags = (pendingFlags |= 3) & -17;
                        pauseTimer = 12;
                    }
                } else if ((pendingFlags & 0x60) != 0) {
                    // With no lives left, the level images give way to the go images. The slide
                    // starts at minus the image height and heads to 143, and pendingFlags is set
                    // to exactly 0x2000 so the overlay code takes the next frame.
                    if (extraLives == 0) {
                        releaseAllImages();
                        unloadLevelImages();
                        dialogImage = Image.createImage("/gfx_B/go.png");
                        goImage = Image.createImage((new StringBuffer()).append("/gfx_B/").append(languageCodes[2]).append('/').append("go.png").toString());
                        maxSpeed = 28;
                        acceleration = 4;
                        speed = 4;
                        position = -goImage.getHeight();
                        target = 143;
                        pendingFlags = 8192;
                        playStageMusic();
                        return true;
                    }
                    byte cellIdx;
                    // Bit 0x20 prefers cell actorState[7] and bit 0x40 prefers actorState[8]. Each
                    // falls back to the other when its choice is negative.
                    if ((pendingFlags & 0x20) != 0) {
                        if ((cellIdx = actorState[7]) < 0) {
                            cellIdx = actorState[8];
                        }
                    } else if ((cellIdx = actorState[8]) < 0) {
                        cellIdx = actorState[7];
                    }
                    actorState[9] = 50;
                    // Replaces every stateFlags bit with 0x20 alone, and hazard tiles skip their
                    // check while it is set.
                    stateFlags = 32;
                    short cell[];
                    // The cell is stored in tiles: x goes to the tile centre (column * 22 + 11)
                    // and y to the tile top.
                    animator.setPosition((cell = cells[cellIdx])[0] * 22 + 11, cell[1] * 22);
                    if (mode == 0) {
                        setState(0, actorState[2]);
                        // A respawn through bit 0x20 while a delayed toggle is still counting
                        // fires it at once. If that raises bit 4, the frame ends with only 0x20
                        // cleared; otherwise a 25-frame pause follows.
                        if ((pendingFlags & 0x20) != 0 && delayState[0] > 0) {
                            switchIndex = (byte) delayState[1];
                            toggleSwitch();
                            if ((pendingFlags & 4) != 0) {
                                pendingFlags &= -33;
                                return true;
                            }
                            pauseTimer = 25;
                            pendingFlags |= 2;
                        }
                    } else {
                        setPose(0);
                        actorState[13] = actorState[14];
                        // Other mode: the camera target goes 22 pixels left of the sprite, but
                        // never below 0.
                        if ((cameraX = animator.sprite.getX() - 22) < 0) {
                            cameraX = 0;
                        }
                    }
                    // Clears both respawn bits, then starts the pan to the new camera target.
                    pendingFlags &= -97;
                    updateScroll();
                    pendingFlags |= 1;
                } else if ((pendingFlags & 8) != 0) {
                    pendingFlags &= -9;
                } else if ((pendingFlags & 0x10000) != 0) {
                    pendingFlags &= -65537;
                    showStageSummary();
                }
                return true;
            }
            levelTicks++;
            // 0 for ticks 0 to 4, 1 for ticks 5 to 9, and so on.
            blinkPhase = (byte) ((frameCount / 5 & 1) == 0 ? 0 : 1);
            int delay;
            // updateClock(0) runs at each multiple of 25 including 0, and at 0 the toggle fires.
            // The next frame turns the leftover 0 into -1. A countdown of 50 calls updateClock at
            // 25 and at 0.
            if ((delay = delayState[0]) >= 0) {
                if (delay == 0) {
                    delayState[0] = -1;
                } else {
                    delayState[0]--;
                    if (delayState[0] % 25 == 0) {
                        updateClock(0);
                    }
                    if (delayState[0] == 0) {
                        switchIndex = (byte) delayState[1];
                        toggleSwitch();
                        if (pendingFlags != 0) {
                            return true;
                        }
                    }
                }
            }
            if (mode == 0) {
                updateMovement();
            } else {
                updatePlayer();
            }
            // State taken after movement. It is reassigned to 17 below, so the enemy checks later
            // see the new state.
            byte playerState = actorState[0];
            animator.setPosition(posX, posY);
            if (mode == 0 || (stateFlags & 0x80) == 0) {
                updateScroll();
                updateViewport();
            }
            // Box in pixels from the actorState offsets. Dividing by 22 gives the tile span: x from
            // 92 to 107 covers column 4 only.
            tileBounds[0] = posX + actorState[3];
            tileBounds[2] = posX + actorState[5];
            tileBounds[1] = posY + actorState[4];
            tileBounds[3] = posY + actorState[6];
            int firstCol = tileBounds[0] / 22;
            int lastCol = tileBounds[2] / 22;
            int row = tileBounds[1] / 22;
            int lastRow = tileBounds[3] / 22;
            if (mode == 0) {
                // Leaving the x range clears 0x4000000. Standing exactly on exitZone[2] in a state
                // up to 6 shows hint 2 once while goalReached is 0, or switches to state 17 once
                // goalReached is 1.
                if (posX < exitZone[0] || posX > exitZone[1]) {
                    stateFlags &= 0xFBFFFFFF;
                } else if (posY == exitZone[2] && playerState <= 6) {
                    if (goalReached == 0) {
                        if ((stateFlags & 0x4000000) == 0) {
                            showHint(2);
                        }
                    } else if (mode == 0 && playerState <= 6) {
                        playerState = 17;
                        setState(17, exitDir);
                    }
                    stateFlags |= 0x4000000;
                }
            }
            // Visit every map tile touched by the player's box; tile keys are (column << 7) + row.
            for (int col = firstCol, tileIndex = row * mapWidth + col; row <= lastRow; tileIndex += mapWidth - (col - firstCol), row++) {
                // The row step adds mapWidth - (col - firstCol) because col ends at lastCol + 1. With width
                // 30 and columns 4 and 5, row 2 visits 64 and 65, then 66 + 28 = 94 starts row 3
                // at column 4. Indexes outside tileFlags are skipped.
                for (col = firstCol; col <= lastCol; col++, tileIndex++) {
                    if (tileIndex >= 0 && tileIndex < tileFlags.length && (tileFlags[tileIndex] & 0x3a00) != 0) {
                        short tile;
                        // A cell whose [2] is nonzero goes to actorState[7] and moves the marker
                        // for 50 frames when newly touched. Other cells go to actorState[8].
                        if (((tile = tileFlags[tileIndex]) & 0x800) != 0) {
                            int idx = findIndex(cellMap, (short) ((col << 7) + row));
                            if (cells[idx][2] != 0) {
                                if (actorState[7] != idx) {
                                    actorState[7] = (byte) idx;
                                    short energyCell[];
                                    cursorX = (short) ((energyCell = cells[idx])[0] * 22 + 5);
                                    cursorY = (short) (energyCell[1] * 22 + markerOffset);
                                    markerTimer = 50;
                                }
                            } else if (actorState[8] != idx) {
                                actorState[8] = (byte) idx;
                            }
                        }
                        // points acts only by its sign: -1 leaves the item on the map untaken, and
                        // any value of 0 or above takes it.
                        if ((tile & 0x200) != 0) {
                            short item[] = items[findIndex(itemKeys, (short) ((col << 7) + row))];
                            int points = 1;
                            short itemType;
                            // Types 13 to 16 are letters in badges[2] bits 0 to 3. The fourth
                            // opens the bonus area and starts the badge slide. The == 15 test only
                            // passes while badges[2] has no other bits set.
                            if ((itemType = item[2]) > 12) {
                                int letterBit;
                                if ((badges[2] |= 1 << (letterBit = item[2] - 13)) == 15) {
                                    scrollToRect(badges[0], badges[1], 36, 29);
                                    pendingFlags |= 0x10;
                                }
                                letterTimers[letterBit] = 50;
                                activeTimerCount++;
                                dirtyFlags |= 4;
                            } else if (itemType > 9) {
                                if (++counters[2] == counters[1]) {
                                    showHint(1);
                                    goalReached = 1;
                                    points = 100;
                                }
                                if (counters[1] > 1) {
                                    updateClock(1);
                                }
                            } else if (itemType > 5) {
                                // Types 6 to 9 are taken only when they change something: health
                                // below 5, lives below 9, or the matching timer idle (375 and 250
                                // frames). The tile index is kept in linkCells.
                                points = -1;
                                if (itemType == 6) {
                                    if (health != 5) {
                                        health++;
                                        dirtyFlags |= 0x40;
                                        points = 1;
                                    }
                                } else if (itemType == 7) {
                                    if (extraLives != 9) {
                                        extraLives++;
                                        dirtyFlags |= 1;
                                        points = 1;
                                    }
                                } else {
                                    if (itemType == 8) {
                                        if (invincibleTimer == 0) {
                                            invincibleTimer = 375;
                                            dirtyFlags |= 8;
                                            points = 1;
                                            linkCells[0] = (short) tileIndex;
                                        }
                                    } else if (itemType == 9 && boostTimer == 0) {
                                        boostTimer = 250;
                                        dirtyFlags |= 0x10;
                                        points = 1;
                                        linkCells[1] = (short) tileIndex;
                                    }
                                    if (mode == 0 && points >= 0) {
                                        spawnEffect(3, posX, posY);
                                    }
                                }
                            }
                            // A taken item shows a single particle at the tile centre and logs its
                            // itemValues score in list 0. It is then removed from both the tile
                            // and its row.
                            if (points >= 0) {
                                int itemX;
                                int itemY;
                                addParticleScript(itemX = col * 22 + 11, itemY = row * 22 + 11, singleParticle);
                                short itemValue;
                                if ((itemValue = itemValues[itemType]) != 0) {
                                    addLabel(itemX, itemY, itemValue, 0);
                                    score += itemValue;
                                    scoreLists[0][scoreCounts[0]++] = itemValue;
                                    dirtyFlags |= 0x20;
                                }
                                tileFlags[tileIndex] &= -513;
                                item[2] = -1;
                            }
                        } else if ((tile & 0x1000) != 0) {
                            // Skipped during respawn state 0x20 or invincibility. The block index
                            // picks which hazard rows to test: column 17, row 10, rowsPerView 8
                            // and blockCols 5 give 2 + 5 = 7. The first overlap kills.
                            if ((stateFlags & 0x20) == 0 && invincibleTimer == 0) {
                                int block = col / 8 + row / rowsPerView * blockCols;
                                int pathCount = pathCounts[block];
                                while (pathCount-- != 0) {
                                    short collisionRow[] = backgroundLayers[0][pathIndices[0][block][pathCount]];
                                    short hazardX = collisionRow[0];
                                    short hazardY = collisionRow[1];
                                    byte box[] = collisionTable[loadedZone][collisionRow[2] - sceneryKindCounts[loadedZone][0]];
                                    if (overlaps(tileBounds, hazardX + box[0], hazardY + box[1], hazardX + box[2], hazardY + box[3])) {
                                        die(false);
                                        break;
                                    }
                                }
                            }
                        } else if ((tile & 0x2000) != 0) {
                            // Sets 0x10000000 on every frame spent on a trigger. stateFlags bit 8
                            // is used up once to fire the toggle for this tile's key, and a
                            // missing key leaves the search at -1.
                            stateFlags |= 0x10000000;
                            if ((stateFlags & 8) != 0) {
                                stateFlags &= -9;
                                int key = (col << 7) + row;
                                int index = switchKeys.length;
                                while (index-- != 0 && switchKeys[index] != key) {
                                }
                                switchIndex = (byte) index;
                                toggleSwitch();
                            }
                        }
                    }
                }

            }
            int bonusX;
            int bonusY;
            // The player's right and bottom edges count as touching. The award clears 0x300 so it
            // happens once, at the area centre, logging 1000 points in list 2 with a
            // three-particle burst.
            if ((badges[2] & 0x200) != 0 && (bonusX = badges[0]) <= tileBounds[2] && bonusX + 36 > tileBounds[0] && (bonusY = badges[1]) <= tileBounds[3] && bonusY + 29 > tileBounds[1]) {
                badges[2] &= -769;
                bonusX += 18;
                bonusY += 14;
                addParticleScript(bonusX, bonusY, bonusParticles);
                addLabel(bonusX, bonusY, 1000, 0);
                score += 1000;
                scoreLists[2][scoreCounts[2]++] = 1000;
                dirtyFlags |= 0x20;
            }
            if (enemies != null) {
                // After a stomp, actorState[10] is 4, and no enemy contact is checked until it
                // reaches 0, nor while stateFlags 0x80 is set.
                if (actorState[10] != 0) {
                    actorState[10]--;
                }
                boolean canTouch = actorState[10] == 0 && (stateFlags & 0x80) == 0;
                ActorBase enemy;
                for (int i = enemyCount; i-- != 0; ) {
                    if (((enemy = enemies[enemyOrder[i]]).flags & 2) == 0) {
                        // prevTop is kept before the update so the stomp test compares the player
                        // against where the enemy was.
                        short prevTop = enemy.top;
                        enemy.move();
                        if ((enemy.flags & 6) == 0 && canTouch && overlaps(tileBounds, enemy.left, enemy.top, enemy.right, enemy.bottom)) {
                            int damage = 0;
                            int rewardType = 0;
                            // damage 2 kills the enemy, 1 hurts the player, and 0 does neither.
                            if (mode == 0 && (playerState == 12 || playerState == 13 || (stateFlags & 0x40) != 0)) {
                                damage = 2;
                            }
                            if (damage == 0) {
                                // A stomp needs the player moving down (lastBottomY below the new
                                // bottom), above the enemy's previous top, and now reaching its
                                // top. In mode 0 a normal enemy only raises the chain and shows a
                                // label (chain 0 gives label 2), while bit 8 enemies hurt instead.
                                if ((stateFlags & 2) != 0 && lastBottomY < tileBounds[3] && lastBottomY <= prevTop && tileBounds[3] >= enemy.top) {
                                    actorState[10] = 4;
                                    stateFlags |= 0x2000000;
                                    if (mode != 0) {
                                        resetIdle();
                                        damage = 2;
                                    } else {
                                        beginAction(actorState[0], actorState[1]);
                                        if ((enemy.flags & 8) == 0) {
                                            if (chainCount < 5) {
                                                rewardType = ++chainCount + 1 | 0x1000000;
                                            }
                                        } else {
                                            damage = 1;
                                        }
                                    }
                                } else {
                                    damage = 1;
                                }
                            }
                            // An invincible player with damage 1 falls through to the kill branch,
                            // so contact destroys the enemy.
                            if (damage == 1 && invincibleTimer == 0) {
                                die(false);
                                if ((stateFlags & 0x80) != 0) {
                                    canTouch = false;
                                }
                            } else if (damage != 0) {
                                if (goalType == 2 && enemy.getTypeId() == counters[0]) {
                                    if (++counters[4] == counters[1]) {
                                        showHint(1);
                                        goalReached = 1;
                                    }
                                    updateClock(1);
                                }
                                enemy.defeat();
                                spawnEffect(1, tileBounds[0] + (tileBounds[2] - tileBounds[0] >> 1), tileBounds[1] + (tileBounds[3] - tileBounds[1] >> 1));
                                if (mode == 0 && (stateFlags & 0x40) != 0) {
                                    chainCount++;
                                }
                                // The reward is points times chainCount + 1: 100 points at chain 2
                                // gives 300, logged in list 1.
                                score += scoreLists[1][scoreCounts[1]++] = (short) ((rewardType = enemy.points) * (chainCount + 1));
                                if (chainCount != 0) {
                                    rewardType |= 0x2000000;
                                }
                                dirtyFlags |= 0x20;
                            }
                            if (rewardType != 0) {
                                // The label is centred above the enemy, in style 1 for positive
                                // values and style 2 otherwise.
                                addLabel(enemy.left + (enemy.right - enemy.left >> 1), enemy.top, rewardType, rewardType > 0 ? 1 : 2);
                            }
                        }
                    }
                }

            }
            return true;
        }
    }

    /** Does nothing: tick and render advance every timer of live play themselves. */
    private void tickTimers() {
    }

/**
 * Runs one frame of movement for the key-driven sprite held in animator. It derives a state from
 * actorState[0] and a direction from actorState[1], then applies input, collision and timing. The
 * position comes from animator and may be replaced by a carrier taken from lifts, platforms or
 * floorBounds. It then branches on the state: ground walking and idling, ladder climbing, ledge
 * hanging, scripted exit, and a table-driven jump that can be caught by ladders or ledges it
 * crosses. It finishes by advancing the sprite animation, easing lookDownOffset, and storing targetX for
 * the next call's crossing tests. stateFlags carries the flag bits between calls.
 */
    
    /**
     * Applies movement for one frame; everything is read from and written back to fields, and
     * there is no return value.
     */
    private void updateMovement() {
        int sc = 1; // odd => next animator frame; even => previous frame; 0 => no change
        int state = actorState[0];
        int dir = actorState[1];
        // Cleared here and set again only by the idle paths, so the idle-sequence bit 0x400
        // survives only across consecutive idling frames (see the end of the method).
        stateFlags &= ~0x200;
        int startX = posX = animator.getX();
        int startY = posY = animator.getY();
        // When one of the three carrier bits is set, the position is pinned to the carrier before
        // any input is applied, with 0x400000 checked first.
        if ((stateFlags & 0x1c00000) != 0) {
            if ((stateFlags & 0x400000) != 0) {
                startY = posY = lifts[liftCache[0]][5];
            }
            else if ((stateFlags & 0x800000) != 0) {
                // Moves with the carrier by the difference of its [5] and [6] entries rather than
                // taking an absolute position.
                startX = posX += (platforms[platformCache[0]][5] - platforms[platformCache[0]][6]);
            } 
            else {
                startY = posY = floorBounds[floorIndex][1] - 4;
                if (blinkPhase != 0) {
                    // A nonzero blinkPhase puts the sprite one pixel lower on the floor.
                    ++startY;
                }
                posY = startY;
            }
        }
        lastBottomY = startY + actorState[6];
        // With 0x80 set, input is ignored: state 11 waits, state 16 holds still, and every other
        // state only falls.
        if ((stateFlags & 0x80) == 0) {
            int speed = stateTable[state][2];
            if (boostTimer != 0) {
                if (--boostTimer <= 75) {
                    dirtyFlags |= 0x10;
                }
                if (boostTimer == 0) {
                    markCell(1);
                }
                // Adds half the speed using integer shifts, so 4 becomes 6 and 3 becomes 4.
                speed += (speed >> 1);
            }
            if (speed != 0) {
                // State 6 listens to a different key pair. Key bits 0x10004 choose negative speed
                // with dir 1, and anything else chooses dir 2.
                if ((state != 6 && (keyBits & 0xc) != 0) || (state == 6 && (keyBits & 0x30000) != 0)) {
                    if ((keyBits & 0x10004) != 0) {
                        speed = -speed;
                        dir = 1;
                    } else {
                        dir = 2;
                    }
                    if (state <= 5) {
                        state = 1;
                    }
                    setState(state, dir);
                }
                else {
                    // With no horizontal key, walking (1) or state 6 returns to 0 and the frame's
                    // speed is zeroed.
                    if (state == 1 || state == 6) {
                        state = 0;
                        setState(state, dir);
                    }
                    speed = 0;
                }
                // With 0x8000000 set, the actual speed eases toward the target by 1 each time
                // actorState[15] runs out and reloads 4, so going from 0 to -4 takes four steps
                // about four calls apart.
                if ((stateFlags & 0x8000000) != 0 && speed != actorState[13]) {
                    actorState[15] = (byte) ((byte) (actorState[15] - 1));
                    if (actorState[15] == 0) {
                        actorState[15] = 4;
                        actorState[13] += (speed > actorState[13] ? 1 : -1);
                    }
                    speed = actorState[13];
                }
                if (speed != 0) {
                    posX += speed;
                    moveHorizontal(startX);
                }
                // Stored even without easing, so easing always starts from the last speed that was
                // applied.
                actorState[13] = (byte) speed;
            }
            // Grounded states are re-derived from collision first; only states 0 to 5 reach the
            // action checks.
            if (state <= 5 && (state = moveAndCollide(startX, startY)) <= 5) {
                if (state != 5) {
                    if (isKeyHeld(16)) {
                        state = 12;
                        setState(state, dir);
                    }
                    else if (state == 0) {
                        if (isKeyHeld(1)) {
                            if ((stateFlags & 0x10000000) != 0) {
                                stateFlags |= 8;
                            } else {
                                stateFlags |= 0x1000;
                            }
                        } else if (isKeyHeld(196608)) {
                            dir = (dir & ~3) | (isKeyHeld(65536) ? 1 : 2);
                            state = 6;
                            setState(state, dir);
                        } else if ((pauseTimer == 0)) {
                            if ((stateFlags & 0x400) == 0) {
                                stateFlags |= 0x400;
                                actorState[12] = 3;
                                actionTimer = 125;
                            }
                            stateFlags |= 0x200;
                            if (--actionTimer == 0) {
                                state = 2;
                                setState(state, dir);
                                actionTimer = 25;
                            }
                        }
                    }
                    else if (state == 2) {
                        stateFlags |= 0x200;
                        if (--actionTimer == 0) {
                            if (--actorState[12] == 0) {
                                state = 3;
                                setState(state, dir);
                                actionTimer = 25;
                            }
                            else {
                                state = 0;
                                setState(state, dir);
                                actionTimer = 125;
                            }
                        }
                    }
                    else if (state == 4) {
                        if (--actionTimer == 0) {
                            actionTimer = 25;
                            if ((stateFlags & 0x800) == 0) {
                                stateFlags |= 0x800;
                            }
                            else {
                                stateFlags &= ~0x800;
                            }
                        }
                    }
                }
                // Probes 11 pixels above. If moveVertical reports no block there, action 9 begins,
                // and posY is restored so the probe itself never moves the sprite.
                if ((keyBits & 2) != 0) {
                    usedKeys |= 2;
                    int oldY = posY;  
                    posY -= 11;
                    if (moveVertical(startY) == 0) {
                        state = 9;
                        beginAction(state, dir);
                    }
                    posY = oldY;  
                }
            }
            else if (state == 6) {
                state = moveAndCollide(startX, startY);
            }
            else if (state == 7) {
                // Bit 4 is set on reaching the bottom of the ladder (see below), so holding key
                // bit 1 there leaves the ladder as a falling action with bit 2 set.
                if ((stateFlags & 4) != 0 && isKeyHeld(1)) {
                    usedKeys |= 1;
                    state = 9;
                    setState(state, dir);
                    stateFlags |= 2;
                } else {
                    if ((keyBits & 2) != 0) {
                        if (isKeyHeld(12)) {
                            usedKeys |= (keyBits & 0xe);
                            state = 9;
                            beginAction(state, dir = (dir & ~3) | ((keyBits & 4) != 0 ? 1 : 2));
                            usedKeys |= (keyBits & 0xe);
                        } else {
                            // Climbing; the clamp keeps posY at least 13 below the ladder top, so
                            // a top of 44 stops posY at 57.
                            posY -= (boostTimer != 0 ? 3 : 2);
                            short newY;
                            if ((newY = ladderList[ladderIndex][1]) > posY - 13) { // clamp to ladder head
                                posY = newY + 13;
                            }
                            stateFlags &= ~4;  
                        }
                    } else if ((keyBits & 1) != 0) {
                        sc = 2;
                        posY += (boostTimer != 0 ? 3 : 2);
                        short newY;
                        // Descending stops at bottom - 10. This sets bit 4, so a further hold can
                        // drop off, and it records key bit 1 in usedKeys.
                        if ((newY = ladderList[ladderIndex][2]) < posY + 10) {
                            posY = newY - 10;
                            stateFlags |= 4;
                            usedKeys |= 1;
                        }
                    }
                    else if (isKeyHeld(4)) {
                        // A side key pressed against the current facing only turns the sprite on
                        // the ladder; pressing it toward the facing side jumps off as state 9.
                        if ((dir & 2) != 0) {
                            dir = (dir & ~2) | 1;
                            state = 7;
                            setState(state, dir);
                        } else {
                            state = 9;
                            beginAction(state, 1);
                        }
                    }
                    else if (isKeyHeld(8)) {
                        if ((dir & 1) != 0) {
                            dir = (dir & ~1) | 2;
                            state = 7;
                            setState(state, dir);
                        } else {
                            state = 9;
                            beginAction(state, 2);
                        }
                    }
                    // When the sprite did not move vertically, the climb animation is frozen.
                    if (state == 7 && posY == startY) {
                        sc = 0;
                    }
                }
            }
            else if (state == 8) {
                // State 8 clamps posX to 6 pixels inside the current bars span, checking only
                // the side being moved toward; with a right edge of 200, a posX of 197 becomes
                // 194.
                if (startX < posX) {
                    short limit;
                    if (posX + 6 > (limit = bars[barIndex][2])) {
                        posX = limit - 6;
                    }
                } else {
                    short limit;
                    if (startX > posX && posX - 6 < (limit = bars[barIndex][1])) {
                        posX = limit + 6;
                    }
                }
                if (isKeyHeld(196609)) {
                    usedKeys |= (keyBits & 1);
                    state = 9;
                    setState(state, dir);
                    stateFlags |= 2;
                }
                else if (startX == posX) {
                    sc = 0;
                }
            } 
            else if (state == 17) { 
                // Walks 4 pixels per frame toward one side and calls showStageSummary once the sprite is 10
                // pixels past that edge of the level.
                if (exitDir == 2) {
                    if ((posX += 4) - 10 >= levelWidth) { // exit right
                        showStageSummary();
                    }
                } else {
                    if ((posX -= 4) + 10 <= 0) { // exit left
                        showStageSummary();
                    }
                }
            }
            else if ((state == 12
                    || state == 13)
                    && isKeyHeld(16)) {
                stateFlags |= 0x100;
            }
            // Every other frame while boosted and moving, a sprite spawns 16 pixels behind the
            // motion (dir bit 2 gives -16) and 5 pixels below posY.
            if (boostTimer != 0 && (levelTicks & 1) == 0 && (state == 1 || state == 6)) {
                spawnEffect(2, posX + ((dir & 2) != 0 ? -16 : 16), posY + 11 - 6);
            }
            // Bit 1 means the jump timing runs from jumpTables; bit 2 means the sprite is
            // descending. Either one marks the airborne path.
            if ((stateFlags & 3) != 0) {
                if (state == 9 && isKeyHeld(16)) {
                    state = 13;
                    setState(state, dir);
                    stateFlags |= 0x10;
                } else if (state != 13 && isKeyHeld(1)) {
                    state = 14;
                    setState(state, dir);
                    stateFlags &= ~1;
                    stateFlags |= 0x42;
                }
                if ((stateFlags & 1) != 0) {
                    // For row 0 (length 8), animStep goes 0, 2, 4, 6 and then reaches 8, which is
                    // rolled back to 6 and switches to descent. Descent walks back to -2, which
                    // clears bit 1.
                    if (animDelay-- == 0) {
                        if ((stateFlags & 2) == 0) {
                            if ((animStep += 2) == jumpTables[jumpRow].length) { // reached end?
                                animStep -= 2;
                                stateFlags |= 2;
                            }
                        } else if ((animStep -= 2) < 0) { // back before the start?
                            stateFlags &= ~1;
                        }
                        // Guards the index after animStep has stepped back to -2.
                        if (animStep >= 0) {
                            animDelay = jumpTables[jumpRow][animStep];
                        }
                    }
                }
                if ((stateFlags & 2) == 0) {
                    // jumpRise totals the pixels risen; if moveVertical reports a block, the rise
                    // turns into a descent at once.
                    posY -= jumpTables[jumpRow][animStep + 1];
                    jumpRise += jumpTables[jumpRow][animStep + 1];
                    if (moveVertical(startY) != 0) {
                        stateFlags |= 2;
                    }
                    else if (state == 9) {
                        if (isKeyHeld(2) && (stateFlags & 0x10) == 0) {
                            // Keeping key 2 held turns the jump into state 10 and adds a fifth of
                            // the unused budget to the current delay; a limit of 60 with 25 risen
                            // adds 7 frames.
                            int diff = (jumpLimits[jumpRow] - jumpRise) / 5;
                            state = 10;
                            beginAction(state, dir);
                            animDelay += diff;
                        }
                    }
                }
                else {
                    // While bit 1 is still set, the descent replays the table's rise values as
                    // fall speeds; after that it falls 7 pixels in state 14 and 5 otherwise.
                    posY += ((stateFlags & 1) != 0 ? jumpTables[jumpRow][animStep + 1] : (state == 14 ? 7 : 5));
                    state = moveAndCollide(startX, startY);
                }
                if ((state == 9 || state == 10) || state == 13) {
                    if (state == 9 && posX == startX) { // no horizontal movement?
                        sc = 0;
                        animator.sprite.setFrame(4);
                    }
                    int facing = actorState[2];
                    int newState;
                    scan:
                    {
                        // ladder cells (0x20) passed horizontally during this frame
                        int bodyTop = posY - 15;
                        int bodyBottom;
                        // The body spans posY - 15 to posY + 8, and the columns tested run from
                        // the previous leading edge to the current one, 5 pixels toward the facing
                        // side.
                        int bottomRow = (bodyBottom = posY + 8) / 22;
                        int offset = facing == 2 ? 5 : -5;
                        int edgeX;
                        int fromCol = (edgeX = posX + offset) / 22;
                        int toCol;
                        if ((toCol = (startX + offset) / 22) < fromCol) {
                            int t = fromCol;
                            fromCol = toCol;
                            toCol = t;
                        }
                        for (int col = fromCol; col <= toCol; ++col) {
                            int index;
                            // A cell counts only when both the top and bottom rows of the body
                            // carry the flag.
                            if ((tileFlags[col + (bodyTop / 22) * mapWidth] & 0x20) != 0
                                    && (tileFlags[index = col + bottomRow * mapWidth] & 0x20) != 0) {
                                if (ladderCell != index) { // another cell: look it up again
                                    // The key packs the column above 7 bits of row, which holds
                                    // only while the row is below 128.
                                    ladderIndex = findIndex(ladderKeys, (short) ((col << 7) + bottomRow));
                                    ladderCell = index;
                                }
                                short[] limits;
                                if ((limits = ladderList[ladderIndex])[1] <= bodyTop && limits[2] >= bodyBottom) {
                                    short centre = limits[0];
                                    // The grab happens only when this frame's leading edge crossed
                                    // the ladder centre, judged against targetX from the previous
                                    // call.
                                    if (facing == 1 ? (edgeX <= centre && targetX > centre) : (edgeX >= centre && targetX < centre)) { // passing through?
                                        posX = centre;
                                        // Clearing 0x17 ends the jump's timing, descent and
                                        // related bits before the switch to climbing.
                                        stateFlags &= ~0x17;
                                        setState(7, actorState[1]);
                                        usedKeys |= keyBits;
                                        newState = 7;
                                        break scan;
                                    }
                                }
                            }
                        }
                        // ledge cells (0x10) passed vertically during this frame
                        int rightX;
                        int leftX; 
                        if (facing == 2) {
                            leftX = posX - 6;
                            rightX = posX + 6;
                        } else {
                            leftX = posX - 6;
                            rightX = posX + 6;
                        }
                        // The body's horizontal span is posX - 6 to posX + 6.
                        int rightCol = rightX / 22;
                        int fromY;
                        int fromRow = (fromY = posY - 5) / 22;
                        int toY;
                        int toRow;
                        // The rows swept run between the old and new posY - 5, in ascending order.
                        if ((toRow = (toY = startY - 5) / 22) < fromRow) {
                            int t = fromRow;
                            fromRow = toRow;
                            toRow = t;
                        }
                        for (int row = fromRow; row <= toRow; ++row) {
                            int rowBase;
                            int index;
                            if ((tileFlags[leftX / 22 + (rowBase = row * mapWidth)] & 0x10) != 0
                                    && (tileFlags[index = rightCol + rowBase] & 0x10) != 0) {
                                if (barCell != index) { // another cell: look it up again
                                    barCell = index;
                                    barIndex = findIndex(barKeys, (short) ((row << 7) + rightCol));
                                }
                                short[] bar = bars[barIndex];
                                short barY = bar[0];
                                // True when the point crossed barY in either direction this
                                // frame, or when it did not move vertically at all; for example,
                                // barY 110 is grabbed when moving from 105 to 112, and posY
                                // becomes 117.
                                if ((toY >= fromY || toY < barY && fromY >= barY) && (toY <= fromY || toY > barY && fromY <= barY)
                                        && bar[1] <= leftX && bar[2] >= rightX) {
                                    posY = bar[0] + 7;
                                    stateFlags &= ~0x17;
                                    setState(8, actorState[1]);
                                    newState = 8;
                                    break scan;
                                }
                            }
                        }
                        // If nothing was grabbed, the state is re-read from actorState[0], which
                        // setState may have changed during this frame.
                        newState = actorState[0];
                    }
                    state = newState;
                }
            }
        }
        else if (state == 11) {
            // After the sprite has been hidden, actionTimer counts 12 frames before setting action 64
            // or 32 depending on health.
            if (!animator.isVisible()) {
                sc = 0;
                if (--actionTimer == 0) {
                    pendingFlags |= ((health != 0) ? 64 : 32);
                }
            }
        }
        else if (state != 16) {
            // Any other controlled-out state falls 5 pixels per frame and is re-derived from
            // collision.
            posY += 5;
            state = moveAndCollide(startX, startY);
        }
        // actorState[11] holds the frames per animation step, reloaded from stateTable[state][1]. An
        // sc of 0 freezes the animation and an even sc plays it backward, as when descending a
        // ladder.
        if (sc != 0 && actorState[11] > 0 && --actorState[11] == 0) {
            actorState[11] = stateTable[state][1];
            // When bit 16 of stateTable[state][3] is set, reaching the last frame runs the state's
            // end-of-animation transition instead of stepping.
            if ((stateTable[state][3] & 16) != 0 && animator.sprite.getFrame() == animator.sprite.getFrameSequenceLength() - 1) {
                if (state == 11) {
                    animator.setVisible(false);
                    actionTimer = 12;
                } else if (state == 12 || state == 13) {
                    // Bit 0x100, set while key 16 is held in state 12 or 13, replays the animation
                    // from frame 0 instead of ending it.
                    if ((stateFlags & 0x100) != 0) {
                        stateFlags &= ~0x100;
                        animator.sprite.setFrame(0);
                    } else {
                        setState(state == 12 ? 0 : 9, dir);
                    }
                } else if (state == 15) {
                    setState(0, dir);
                    stateFlags &= ~0x40;
                } else if (state == 16) {
                    pendingFlags |= 0x20;
                } else if (state == 3) {
                    setState(4, dir);
                }
            } else if ((sc & 1) != 0) {
                animator.sprite.nextFrame();
            } else {
                animator.sprite.prevFrame();
            }  
        }
        if ((stateFlags & 0x1000) != 0) {
            if ((keyBits & 1) != 0) {
                if (lookDownOffset != maxLookDown && (lookDownOffset += 6) >= maxLookDown) {
                    lookDownOffset = maxLookDown;
                }
            } else {
                stateFlags &= ~0x1000;
            }
        } 
        else if (lookDownOffset != 0 && (lookDownOffset -= 16) < 0) {
            lookDownOffset = 0;
        }
        // Without 0x200 set this frame, the idle sequence restarts from scratch on the next idle
        // frame.
        if ((stateFlags & 0x200) == 0) {
            stateFlags &= ~0x400;
        }
        stateFlags &= 0xefffffff;
        targetX = posX + (actorState[2] == 2 ? 5 : -5); // adjust towards face
    }

    /**
     * Runs one tick: auto-scroll, pose-specific key handling, left and right moves, the jump arc
     * or fall, landing on floors and slopes, then animation. Breaking out of the keys block skips
     * to the animation step, while the early return for flag 0x80 also skips storing the new
     * speed.
     */
    private void updatePlayer() {
        int pose = actorState[0];
        byte[] frameBox = playerFrameBoxes[loadedZone][poseTable[pose][0]];
        // oldX and oldY keep the pre-tick position for collision probes, the scan of rows passed
        // through, and the animation-speed calculation.
        int oldX = posX = animator.getX();
        int oldY = posY = animator.getY();
        lastBottomY = oldY + actorState[6];

        // Step the horizontal speed toward its target every 5 ticks
        int oldVx = actorState[13];
        // The && makes the countdown tick only while current and target speeds differ, so a speed
        // change takes one step of 1 pixel every 5 ticks.
        if (oldVx != actorState[14] && --actorState[15] == 0) {
            oldVx += (oldVx < actorState[14] ? 1 : -1);
            actorState[15] = 5;
        }

        // Flag 0x80 stops all horizontal travel; otherwise the player and the camera move together
        // by the current speed.
        if ((stateFlags & 0x80) == 0 && oldVx != 0) {
            posX += oldVx;
            int scrollMax = Camera.viewX += oldVx;
            // Past the scroll limit the camera stops and the sprite box (left edge posX -
            // anim[2], width anim[0]) is checked against levelWidth.
            if (scrollMax + SCREEN_WIDTH > levelWidth) {
                Camera.viewX = levelWidth - SCREEN_WIDTH;
                scrollMax = posX - frameBox[2];
                if (scrollMax + frameBox[0] > levelWidth) {
                    // Airborne poses are pushed back inside the limit; a grounded player sets the
                    // exit flag and leaves the level once the left edge reaches levelWidth.
                    if ((poseTable[pose][3] & 7) != 0) {
                        posX = levelWidth - frameBox[0] + frameBox[2];
                    } else {
                        stateFlags |= 0x4000000;
                        if (scrollMax >= levelWidth) {
                            showStageSummary();
                        }
                    }
                }
            }
            cameraX = Camera.viewX;
        }
        // The exit flag skips all input and collision so the player just walks off-screen.
        keys: if ((stateFlags & 0x4000000) == 0) {
            switch (pose) {
                case 0:
                case 2:
                    if (isKeyHeld(2)) {
                        // Probes 11 pixels higher for a head hit, then restores Y, so the check
                        // never moves the player.
                        int savedY = posY;
                        posY -= 11;
                        if (moveVertical(oldY) == 0) {
                            pose = resetIdle();
                        }
                        posY = savedY;
                    } else if (isKeyHeld(1) && pose == 0) {
                        pose = 6;
                        setPose(6);
                    }
                    break;

                case 1:
                    if (GAUGE_TYPES[loadedZone] == 0) {
                        int formSpeed = actorState[14];
                        int level;
                        // Holding key 16 adds 5 fuel, capped at 100; at 25 or more the target
                        // speed becomes the boosted one, e.g. 20 -> 25 gives target 2 on level 0.
                        if (isKeyHeld(16)) {
                            level = gaugeValue;
                            if ((gaugeValue = level + 5) > 100) {
                                gaugeValue = 100;
                            }

                            if (gaugeValue >= 25 && formSpeed != formSpeeds[loadedZone][1]) {
                                formSpeed = formSpeeds[loadedZone][1];
                            }
                        } else {
                            // Without the key fuel drains by 1: exactly at 25 the target drops one
                            // below boost (at least 1), and at 0 the player dies.
                            if (--gaugeValue == 25) {
                                formSpeed = formSpeeds[loadedZone][1] - 1;
                                if (formSpeed == 0) {
                                    formSpeed = 1;
                                }
                            } else if (gaugeValue == 0) {
                                die(true);
                                pose = actorState[0];
                            }
                        }

                        // If the player was already at the old target, the new target is taken at
                        // once instead of stepped every 5 ticks.
                        if (formSpeed != actorState[14]) {
                            if (actorState[14] == oldVx) {
                                oldVx = (byte) formSpeed;
                            }

                            actorState[14] = (byte) formSpeed;
                        }
                    } else if (GAUGE_TYPES[loadedZone] == 1) {
                        if (gaugeValue == 0) {
                            // With no tilt the timer runs down; on expiry an even random value
                            // sets flag 0x4000 once, otherwise the tilt starts at -2 or +2.
                            if (actionTimer-- == 0) {
                                int rnd = random.nextInt();
                                if ((rnd & 1) == 0 && (stateFlags & 0x4000) == 0) {
                                    stateFlags |= 0x4000;
                                } else {
                                    gaugeValue = (rnd & 127) < 64 ? -2 : 2;
                                }

                                actionTimer = 10;
                            }
                        } else {
                            // A nonzero tilt grows by 2 per tick away from zero, e.g. 2, 4, 6.
                            gaugeValue += (gaugeValue < 0 ? -2 : 2);
                        }
                        // Key 4 drives the tilt toward negative (4 per tick back to zero when
                        // positive) and key 8 toward positive, so the player counters drift by
                        // pressing against it.
                        if (gaugeValue != 0 || actionTimer < 4) {
                            if ((keyBits & 4) != 0) {
                                if (gaugeValue > 0) {
                                    if ((gaugeValue -= 4) < 0) {
                                        gaugeValue = 0;
                                    }
                                } else {
                                    --gaugeValue;
                                }
                            } else if ((keyBits & 8) != 0) {
                                if (gaugeValue < 0) {
                                    if ((gaugeValue += 4) > 0) {
                                        gaugeValue = 0;
                                    }
                                } else {
                                    ++gaugeValue;
                                }
                            }
                        }

                        if (Math.abs(gaugeValue) / 3 >= gaugeOffsets.length >> 1) {
                            die(true);
                            pose = actorState[0];
                        }
                    }
                    break;
                case 6:
                    if ((keyBits & 1) == 0) {
                        pose = 0;
                        setPose(0);
                    }
                    break;
            }

            // Reloads the bounds because the switch may have changed the pose.
            frameBox = playerFrameBoxes[loadedZone][poseTable[pose][0]];
            // Clears the moved-right (0x1000) and moved-left (0x2000) flags so they only record
            // this tick.
            stateFlags &= 0xFFFFCFFF;

            // Key 8 adds 2 pixels, but the total gain over oldX, auto-scroll included, is capped
            // at 5; the flag is set only when the screen edge did not clamp the move.
            if ((poseTable[pose][3] & 8) == 0 && (stateFlags & 0x80) == 0) {
                if ((keyBits & 8) != 0) {
                    posX += 2;
                    if (posX - oldX > 5) posX = oldX + 5;
                    if ((posX - frameBox[2] + frameBox[0]) - Camera.viewX > SCREEN_WIDTH) {
                        posX = Camera.viewX + SCREEN_WIDTH - frameBox[0] + frameBox[2];
                    } else {
                        stateFlags |= 0x1000;
                    }
                } else if ((keyBits & 4) != 0 && Camera.viewX + SCREEN_WIDTH < levelWidth) {
                    posX -= 2;
                    if (posX - frameBox[2] < Camera.viewX) {
                        posX = Camera.viewX + frameBox[2];
                    } else {
                        stateFlags |= 0x2000;
                    }
                }
            }

            // A wall hit that leaves the anchor left of the camera kills the player.
            if (oldX != posX && moveHorizontal(oldX) != 0 && posX < Camera.viewX) {
                die(true);
                pose = actorState[0];
            }

            // Jump arc and falling
            if (pose >= 3 && pose <= 5) {
                int flags;
                // The hold count runs out after animDelay + 1 ticks, then the step moves to the
                // next pair.
                if (((flags = stateFlags) & 1) != 0 && animDelay-- == 0) {
                    if ((flags & 2) == 0) {
                        // Rising advances by one pair; at the end of the profile it steps back and
                        // turns to descending, which walks the pairs back down.
                        if ((animStep += 2) == jumpProfiles[jumpRow].length) {
                            animStep -= 2;
                            flags = stateFlags |= 2;
                        }
                    } else if ((animStep -= 2) < 0) {
                        flags = stateFlags &= ~1;
                    }
                    if (animStep >= 0) {
                        animDelay = jumpProfiles[jumpRow][animStep];
                    }
                }
                // With form 0, after the first step change the rise goes 4, 3, 2, then the descent
                // 3, 4, 5, 6, since descending adds one pixel to each value.
                if ((flags & 1) != 0) {
                    byte rise = jumpProfiles[jumpRow][animStep + 1];
                    if ((stateFlags & 2) == 0) {
                        posY -= rise;
                        if (moveVertical(oldY) != 0) {
                            stateFlags |= 2;
                        }
                    } else {
                        posY += rise + 1;
                    }
                } else if ((flags & 0x80) == 0) {
                    posY += 6;
                } else {
                    posY += 7;
                    if (animator.sprite.getY() >= Camera.viewY + Camera.viewHeight) {
                        pendingFlags |= 0x20;
                    }
                }
                if ((stateFlags & 0x80) != 0) {
                    return;
                }
            }

            // Landing on floors and slopes
            if (oldY <= posY) {
                // Landing is tested only when the player moved down or stayed level.
                int[] footTiles = new int[2];
                int bottomRow = posY / TILE_SIZE;
                int startRow = oldY / TILE_SIZE;
                byte landPose = actorState[0];
                int landFlags;
                if (((landFlags = stateFlags) & 0x300000) == 0) {
                    int col = posX / TILE_SIZE;
                    // Scans the anchor column from the starting row down to the new row, beginning
                    // one row higher when Y did not change.
                    for (int row = oldY != posY ? startRow : startRow - 1; row <= bottomRow; row++) {
                        int index = col + row * mapWidth;
                        if ((tileFlags[index] & 0xc) != 0) {
                            int offset = posX % TILE_SIZE;
                            int slope = tileFlags[index] & 4;
                            // Slope surface height inside the tile: e.g. offset 5 in row 3 gives
                            // 66 + 16 = 82 for a bit-4 slope and 66 + 5 = 71 for a bit-8 slope.
                            int surfaceY = row * TILE_SIZE + (slope != 0 ? TILE_SIZE - offset - 1 : offset);
                            if (oldY == posY || posY >= surfaceY) {
                                posY = surfaceY;
                                if (slope != 0) {
                                    stateFlags |= 0x100000;
                                    landPose = 1;
                                    setPose(1);
                                    gaugeValue = GAUGE_TYPES[loadedZone] == 0 ? 50 : 0;
                                } else {
                                    stateFlags |= 0x200000;
                                    landPose = 2;
                                    setPose(2);
                                }
                            }
                            // Any slope tile in the path ends the tick's checks, even if its
                            // surface was not yet reached.
                            break keys;
                        }
                    }
                    // Checks the two foot points, index 1 then 0; points 2 and 3 pair with them
                    // for the deadly-ground test.
                    byte[][] points = footPoints[loadedZone][poseTable[landPose][0]];
                    int n = 2;
                    while (n-- != 0) {
                        footTiles[n] = tileFlags[(posX + points[n][0]) / TILE_SIZE + (posY + points[n][1]) / TILE_SIZE * mapWidth];
                        // Floor under an airborne foot lands the player in pose 0 on the top of
                        // that tile and ends the jump.
                        if ((footTiles[n] & 3) != 0) {
                            if ((poseTable[landPose][3] & 7) != 0) {
                                landPose = 0;
                                setPose(0);
                                posY = (posY + points[n][1]) / TILE_SIZE * TILE_SIZE;
                                stateFlags &= ~3;
                            }
                            continue;
                        }
                        if ((footTiles[n] & 0x400) != 0 && (tileFlags[(posX + points[n + 2][0]) / TILE_SIZE
                                + (posY + points[n + 2][1]) / TILE_SIZE * mapWidth] & 0x400) != 0) {
                            die(true);
                            break keys;
                        }
                    }
                    // A grounded pose with no floor under either foot starts a fall in pose 3 with
                    // the descending flag set.
                    if ((poseTable[landPose][3] & 7) == 0 && (footTiles[0] & 3) == 0 && (footTiles[1] & 3) == 0) {
                        landPose = 3;
                        setPose(3);
                        stateFlags |= 2;
                    }
                } else {
                    // Follow the slope the player is standing on
                    posY += (landFlags & 0x100000) != 0 ? oldX - posX : posX - oldX;
                    // The slope moves Y one pixel per pixel of X, so the anchor must stay on a
                    // tile with the same slope bit.
                    int row = posY / TILE_SIZE;
                    int mask = (landFlags & 0x100000) != 0 ? 4 : 8;
                    short tile;
                    // Leaving the slope: a bit-8 slope with no floor below starts a fall,
                    // otherwise the player snaps to the row edge in pose 0.
                    if (((tile = tileFlags[posX / TILE_SIZE + row * mapWidth]) & mask) == 0) {
                        stateFlags &= ~0x300000;
                        if (mask == 8 && (tile & 3) == 0) {
                            setPose(5);
                            stateFlags |= 2;
                        } else {
                            // After climbing, the snap uses the next row's top, which is the
                            // bottom edge of the current row.
                            if (posY < oldY) {
                                row++;
                            }
                            posY = row * TILE_SIZE;
                            setPose(0);
                        }
                    }
                }
            }
        }

        if (actorState[11]-- == 0) {
            // The new frame delay is 5 - dx, at least 0: dx 2 waits 3 ticks, dx 5 or more changes
            // the frame every tick.
            int delay = 2 - (posX - oldX - 3);
            actorState[11] = (byte) (delay >= 0 ? delay : 0);
            animator.sprite.nextFrame();
        }
        // Stores the speed stepped or jumped above as the current speed for the next tick.
        actorState[13] = (byte) oldVx;
    }

    /**
     * Fills a five-slot sprite record: random X under the screen width, a drift of -1, 0 or 1, the
     * given value in slot 2, 1 in slot 3, and a per-level remainder in slot 4.
     */
    private void initSprite(short[] sprite, int x) {
        int randVal = randomBelow(SCREEN_WIDTH);
        sprite[0] = (short)randVal;
        sprite[2] = (short)x;
        sprite[4] = (short)(randVal % sceneryKindCounts[this.loadedZone][2]);
        // e.g. a random value of 100 gives 100 % 3 - 1 = 0, and on level 1 slot 4 gets 100 % 3 =
        // 1.
        sprite[1] = (short)(randVal % 3 - 1);
        sprite[3] = 1;
}

    /**
     * Same layout as initSprite, but static, with the level passed in and the random bound taken
     * from columnWidth for that level.
     */
    private static void initSpriteForLevel(short[] sprite, int x, int level) {
        int randVal = randomBelow(columnWidth[level]);
        sprite[0] = (short)randVal;
        sprite[2] = (short)x;
        sprite[4] = (short)(randVal % sceneryKindCounts[level][2]);
        sprite[1] = (short)(randVal % 3 - 1);
        sprite[3] = 1;
}

/*
 * Draws one frame of the screen. The state bits choose one of three layouts: a level-select panel
 * split into three columns, a plain fill with two centred images, or the scrolling play area with
 * its dialog overlays. The play area is drawn back to front: backdrop, background pieces, per-area
 * entities, banner, overlay lines and objects, badge, falling blocks, particles, labels, enemies, hero
 * and attachments, effects, foreground pieces, drifting sprites, and then the clocks. Many records
 * are stamped with the current frameCount so that one listed in several active areas is drawn only
 * once. Painting also advances timers, positions and counters, so each paint call moves the
 * animation forward by one step.
 */
    /**
     * Chooses the layout from state. Non-play states return early; play states draw the scene and
     * then add overlays by bit.
     */
    public final void render(Graphics graphics) {
        // Any of bits 0x6100 means a non-play screen. The exact value 256 is the level-select
        // panel; every other match falls through to the plain fill.
        if ((pendingFlags & 0x6100) != 0) {
            if (pendingFlags == 256) {
                // level select panel
                Graphics g = graphics;
                GameScreen this_ = this;
                this_.drawImage(this_.panelImages[0], g, 0, 0);
                int levelNum = 0;
                int numWidth = this_.panelImages[4].getWidth() / 3;
                int numHeight = this_.panelImages[4].getHeight();
                int dotWidth = this_.panelImages[3].getWidth() / 2;
                int frameCount = this_.panelImages.length;
                // Vertical bounds cover the whole screen once. The horizontal bounds are set per
                // column below, before that column's drifting sprites.
                clipBounds[1] = 0;
                clipBounds[3] = 208;
                for (int col = 0; col < 3; col++) {
                    int cellX = columnX[col] + 5;
                    int cellY = 30;
                    for (int row = 0; row < 5; row++) {
                        // Locked levels (index above settings[0]) use frame 2, the selected level
                        // frame 1, the rest frame 0. For example, with settings[0]=3 and
                        // selectedIndex=1, levels 0, 2 and 3 get frame 0, level 1 frame 1, and
                        // level 4 frame 2.
                        int frame = levelNum > settings[0] ? 2 : levelNum == selectedIndex ? 1 : 0;
                        this_.drawImageRegion(this_.panelImages[4], g, frame * numWidth, 0, numWidth, numHeight, cellX, cellY);
                        // The post-increment compares the index of the cell just drawn, then moves
                        // levelNum on to the next one.
                        if (levelNum++ == selectedIndex) {
                            // frameCount % 6 folded at 3 gives the bounce 0,1,2,3,2,1 for the
                            // selector lift.
                            int offsetY = frameCount % 6;
                            if (offsetY >= 3) {
                                offsetY = 3 - (offsetY - 3);
                            }
                            Image select = this_.panelImages[2];
                            this_.drawImage(select, g, cellX - (select.getWidth() - numWidth) / 2,
                                    cellY - 2 - select.getHeight() - offsetY);
                            this_.drawImage(this_.bonusImage, g, cellX - (19 - numWidth) / 2, 149);
                            int spriteSize = spriteOffsets[1][0];
                            Image sprite = this_.panelImages[1];
                            // Multiplying the frame count by 3 holds each animation frame for
                            // three ticks.
                            int totalFrames = (sprite.getWidth() / spriteSize) * 3;
                            this_.drawImageRegion(sprite, g, spriteSize * (frameCount % totalFrames / 3), 0, spriteSize, sprite.getHeight(),
                                    cellX - (spriteSize - numWidth) / 2, 120);
                        }
                        // Each level cell is placed numWidth + 2 pixels to the right of the
                        // previous one.
                        cellX += numWidth + 2;
                        if ((row + 1) % 5 == 0) {
                            cellY += numHeight + 16;
                        }
                    }
                    clipBounds[0] = columnX[col];
                    clipBounds[2] = columnX[col] + columnWidth[col];
                    // frameCount is reduced by each column's count, so the drifting frames are
                    // found counting back from the end of panelImages. The reduction is cumulative
                    // over the columns.
                    byte driftFrames = sceneryKindCounts[col][2];
                    if (driftFrames != 0) {
                        frameCount -= driftFrames;
                        int ei = 6;
                        while (ei-- != 0) {
                            short[] drifter = this_.driftSprites[col * 6 + ei];
                            int driftX = drifter[0] + drifter[1];
                            // A sprite leaving left past -maxImageWidth re-enters at the right,
                            // carrying the overshoot. For example, width 59, maxImageWidth 10 and
                            // x -12 give 59 + (-2) = 57. Leaving right restarts at -maxImageWidth.
                            if (driftX <= -this_.maxImageWidth) {
                                driftX = columnWidth[col] + (driftX + this_.maxImageWidth);
                            } else if (driftX >= columnWidth[col]) {
                                driftX = -this_.maxImageWidth;
                            }
                            drifter[0] = (short) driftX;
                            int driftY = drifter[2] + drifter[3];
                            // Once below the screen bottom, the record and the new y are passed to
                            // initSpriteForLevel instead of being stored directly.
                            if (driftY >= 208) {
                                driftY = -this_.maxImageHeight;
                                initSpriteForLevel(drifter, driftY, col);
                            } else {
                                drifter[2] = (short) driftY;
                            }
                            this_.blit(this_.panelImages[drifter[4] + frameCount], g, driftX + columnX[col], driftY);
                        }
                    }
                    Image dotImg = this_.panelImages[3];
                    // A column's dot uses frame 1 until all five of its levels are unlocked. For
                    // example, with settings[0]=7, column 0 checks 5 > 7 (frame 0) and column 1
                    // checks 10 > 7 (frame 1).
                    int dotFrame = (col + 1) * 5 > settings[0] ? 1 : 0;
                    this_.drawImageRegion(dotImg, g, dotFrame * dotWidth, 0, dotWidth, dotImg.getHeight(), columnX[col] + (columnWidth[col] - dotWidth) / 2, 48);
                }
                // Bit 1 of redrawFlags is set before paintItems draws over the panel.
                redrawFlags |= 1;
                this_.paintItems(g);
                // The title is texts[0] followed by the one-based number of the selected level.
                String levelText = new StringBuffer().append(this_.texts[0]).append(selectedIndex + 1).toString();
                this_.fonts[0].drawText(g, this_.dialogX + (this_.dialogWidth - this_.fonts[0].textWidth(levelText)) / 2,
                        this_.dialogY + (28 - this_.fonts[0].lineHeight) / 2, levelText);
                return;
            }
            // Every other non-play state: fill the screen, centre dialogImage, and draw goImage
            // centred horizontally at height position.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(9896193);
            graphics.fillRect(0, 0, 176, 208);
            drawImage(dialogImage, graphics, (176 - dialogImage.getWidth()) / 2, (208 - dialogImage.getHeight()) / 2);
            drawImage(goImage, graphics, (176 - goImage.getWidth()) / 2, position);
            return;
        }
        // Screen y = world y - (viewY - 16), so the top of the view lands just under the 16-pixel
        // strip. For example, world y = viewY draws at screen y 16.
        int viewX = Camera.viewX;
        int viewY = Camera.viewY;
        int top = viewY - 16;
        // The scene is drawn when no overlay bits (0x7f80) are set, or when redrawFlags bit 1 asks
        // for it under an overlay.
        if ((pendingFlags & 0x7f80) == 0 || (redrawFlags & 1) != 0) {
            clipBounds[0] = 0;
            clipBounds[2] = 176;
            // The HUD strip is redrawn only while some dirtyFlags bit is set.
            if (dirtyFlags != 0) {
                drawHud(graphics);
            }
            clipBounds[1] = 16;
            clipBounds[3] = 208;
            backdrop.paint(graphics, 0, 16);
            int areaLeft = activeCount;
            while (areaLeft-- != 0) {
                int area = activeIndices[areaLeft];
                if (pathIndices[0][area] != null) {
                    byte[] path = pathIndices[0][area];
                    int n = path.length;
                    while (n-- != 0) {
                        short[] piece = backgroundLayers[0][path[n]];
                        // The stamp uses the same short cast as the stored value, so a piece
                        // shared by several active areas is drawn once per frame even after
                        // frameCount wraps.
                        if (piece[3] != (short) frameCount) {
                            piece[3] = (short) frameCount;
                            blit(sceneryImages[piece[2]], graphics, piece[0] - viewX, piece[1] - top);
                        }
                    }
                }
                if (entityIndex[area] != null) {
                    int n = entityIndex[area].length;
                    while (n-- != 0) {
                        short entry = entityIndex[area][n];
                        // Each entry packs the list kind in the high byte and a record index (0 to
                        // 255) in the low byte.
                        switch (entry >> 8) {
                            case 0:
                                {
                                    short[] item = items[entry & 0xff];
                                    short kind = item[2];
                                    // Negative kinds draw nothing. Kinds 0 to 12 draw whole item
                                    // images. Kinds 13 and up draw a quarter of itemImages[14]:
                                    // bit 0 of kind-13 picks the right half and bit 1 the bottom
                                    // half, so kind 16 is the bottom-right quarter.
                                    if (kind >= 0) {
                                        if (kind < 13) {
                                            blit(itemImages[item[2]], graphics, item[0] - viewX,
                                                    item[1] - top + ((n & 1) == 0 ? itemBobOffset : -itemBobOffset));
                                            continue;
                                        }
                                        Image image = itemImages[14];
                                        int halfW = image.getWidth() >> 1;
                                        int halfH = image.getHeight() >> 1;
                                        int quarter = item[2] - 13;
                                        blit(image, graphics, (quarter & 1) == 0 ? 0 : halfW, (quarter & 2) == 0 ? 0 : halfH, halfW, halfH,
                                                item[0] - viewX, item[1] - top + ((n & 1) == 0 ? itemBobOffset : -itemBobOffset));
                                    }
                                    continue;
                                }
                            case 1:
                                {
                                    int frameW = switchImage.getWidth() / 3;
                                    short[] switchRow = switches[entry & 0xff];
                                    short switchState = switchRow[2];
                                    int srcX;
                                    // Switch state 0 uses frame 0, states 1 and below (other than
                                    // 0) use frame 2, and states above 1 use the middle frame.
                                    if (switchState <= 1) {
                                        srcX = switchState == 0 ? 0 : frameW << 1;
                                    } else {
                                        srcX = frameW;
                                    }
                                    blit(switchImage, graphics, srcX, 0, frameW, switchImage.getHeight(), switchRow[0] - viewX, switchRow[1] - top);
                                    continue;
                                }
                            case 2:
                                {
                                    short[] fallingBlock = fallingBlocks[entry & 0xff];
                                    // Only falling blocks with the timer value 999 are drawn here; all
                                    // other falling blocks are drawn by the falling pass further down.
                                    if (fallingBlock[2] == 999) {
                                        Image image = fallingBlockImages[0];
                                        blit(image, graphics, fallingBlock[0] - (image.getWidth() >> 1) - viewX, fallingBlock[1] - top);
                                    }
                                    continue;
                                }
                            case 3:
                                {
                                    short[] block = blockSlots[entry & 0xff];
                                    short bits = block[2];
                                    int frame;
                                    // Untimed blocks (bits 0x30 clear) cycle on (animTick +
                                    // block[3]) % animPeriod. For example, with activePhaseStart 10,
                                    // activePhaseEnd 20 and period 30: phases 0-6 give frame 0, 7-9
                                    // frame 1, 10-19 frame 2, and 20-29 frame 1. block[3] staggers
                                    // blocks.
                                    if ((bits & 0x30) == 0) {
                                        int phase = (animTick + block[3]) % animPeriod;
                                        frame = phase < activePhaseStart - 3 ? 0 : phase >= activePhaseStart && phase < activePhaseEnd ? 2 : 1;
                                        if (frame == 2) {
                                            // Bit 0x40 remembers that the block is in frame 2, so
                                            // tileFlags bit 1 is set once on entry and cleared
                                            // once on the return to frame 0. Bit 4 latches 0x10
                                            // (frame 2 from then on) and bit 2 latches 0x20 (frame
                                            // 0).
                                            if ((bits & 0x40) == 0) {
                                                if ((bits & 4) != 0) {
                                                    block[2] |= 0x10;
                                                }
                                                block[2] |= 0x40;
                                                tileFlags[block[4]] |= 1;
                                            }
                                        } else if (frame == 0 && (bits & 0x40) != 0) {
                                            if ((bits & 2) != 0) {
                                                block[2] |= 0x20;
                                            }
                                            block[2] &= ~0x40;
                                            tileFlags[block[4]] &= ~1;
                                        }
                                    } else {
                                        // A latched block stops cycling and shows frame 2 if 0x10
                                        // is set, otherwise frame 0.
                                        frame = (bits & 0x10) != 0 ? 2 : 0;
                                    }
                                    blit(blockSlotImages[frame], graphics, block[0] - viewX, block[1] - top);
                                    continue;
                                }
                            case 4:
                                {
                                    // The exit alternates between its two images with blinkPhase
                                    // and drops one pixel in phase 1.
                                    Image image = exitImages[blinkPhase];
                                    short[] floor = floorBounds[entry & 0xff];
                                    blit(image, graphics, floor[0] - (image.getWidth() >> 1) - viewX,
                                            floor[1] + (blinkPhase == 0 ? 0 : 1) - top);
                                    continue;
                                }
                            default:
                                continue;
                        }
                    }
                }
            }
            // The banner is drawn only when cursorX is nonzero, its box overlaps the view, and bit
            // 1 of markerTimer is clear.
            if (cursorX != 0 && cursorX < viewX + SCREEN_WIDTH && cursorY < viewY + playHeight && cursorX + bannerImage.getWidth() > viewX
                    && cursorY + bannerImage.getHeight() > viewY && (markerTimer >> 1 & 1) == 0) {
                blit(bannerImage, graphics, cursorX - viewX, cursorY - top);
            }
            areaLeft = activeCount;
            while (areaLeft-- != 0) {
                int area = activeIndices[areaLeft];
                if (overlayLayer[area] != null) {
                    int n = overlayLayer[area].length;
                    while (n-- != 0) {
                        short entry = overlayLayer[area][n];
                        switch (entry >> 8) {
                            case 0:
                                {
                                    short[] ladder = ladderList[entry & 0xff];
                                    int lineX;
                                    short y0;
                                    short y1;
                                    // A vertical three-pixel line, culled against the view and
                                    // stamped against redraw. The clip is reset here because
                                    // drawLine does not go through blit.
                                    if (ladder[3] != (short) frameCount && (lineX = ladder[0] - 1) < viewX + SCREEN_WIDTH
                                            && lineX + 3 > viewX && (y0 = ladder[1]) < viewY + playHeight && (y1 = ladder[2]) > viewY) {
                                        ladder[3] = (short) frameCount;
                                        graphics.setClip(0, 16, SCREEN_WIDTH, playHeight);
                                        int sx = lineX - viewX;
                                        int sy0 = y0 - top;
                                        int sy1 = y1 - top;
                                        // The outer two columns use the first colour and the
                                        // middle column the second.
                                        graphics.setColor(lineColors[loadedZone][0]);
                                        graphics.drawLine(sx, sy0, sx, sy1);
                                        graphics.drawLine(sx + 2, sy0, sx + 2, sy1);
                                        graphics.setColor(lineColors[loadedZone][1]);
                                        graphics.drawLine(sx + 1, sy0, sx + 1, sy1);
                                    }
                                    continue;
                                }
                            case 1:
                                {
                                    short[] bar = bars[entry & 0xff];
                                    int lineY;
                                    short x0;
                                    short x1;
                                    // The horizontal counterpart: bar[0] is the line's y, and
                                    // bar[1] and bar[2] its x range.
                                    if (bar[3] != (short) frameCount && (lineY = bar[0] - 1) < viewY + playHeight
                                            && lineY + 3 > viewY && (x0 = bar[1]) < viewX + SCREEN_WIDTH && (x1 = bar[2]) > viewX) {
                                        bar[3] = (short) frameCount;
                                        graphics.setClip(0, 16, SCREEN_WIDTH, playHeight);
                                        int sy = lineY - top;
                                        int sx0 = x0 - viewX;
                                        int sx1 = x1 - viewX;
                                        graphics.setColor(lineColors[loadedZone][0]);
                                        graphics.drawLine(sx0, sy, sx1, sy);
                                        graphics.drawLine(sx0, sy + 2, sx1, sy + 2);
                                        graphics.setColor(lineColors[loadedZone][1]);
                                        graphics.drawLine(sx0, sy + 1, sx1, sy + 1);
                                    }
                                    continue;
                                }
                            case 2:
                                {
                                    short[] lift = lifts[entry & 0xff];
                                    if (lift[7] != (short) frameCount) {
                                        lift[7] = (short) frameCount;
                                        // The image is chosen by bit 0x10 of lift[3]; the draw y
                                        // comes from lift[5], not lift[1].
                                        blit(bigImages[(lift[3] & 0x10) == 0 ? 0 : 1], graphics, lift[0] - viewX, lift[5] - top);
                                    }
                                    continue;
                                }
                            case 3:
                                {
                                    short[] cell = platforms[entry & 0xff];
                                    if (cell[7] != (short) frameCount) {
                                        cell[7] = (short) frameCount;
                                        // These records keep their draw x in entry 5 and y in
                                        // entry 0.
                                        blit(bigImages[0], graphics, cell[5] - viewX, cell[0] - top);
                                    }
                                    continue;
                                }
                            case 4:
                                {
                                    short[] gate = gates[entry & 0xff];
                                    if (gate[4] != (short) frameCount) {
                                        gate[4] = (short) frameCount;
                                        Image image = gateImages[0];
                                        short gateX;
                                        int bottom;
                                        short height;
                                        // The bar stands on a bottom 22 pixels below gate[1] and
                                        // shows only the top gate[2] rows of the image, so it
                                        // grows upward, with the cap drawn at its top.
                                        if ((gateX = gate[0]) < viewX + SCREEN_WIDTH && gateX + image.getWidth() > viewX
                                                && (bottom = gate[1] + 22) > viewY && bottom - (height = gate[2]) < viewY + playHeight) {
                                            int sx = gateX - viewX;
                                            int sy = bottom - top;
                                            blit(image, graphics, 0, 0, image.getWidth(), height, sx, sy - height);
                                            blit(gateImages[1], graphics, sx, sy - gateImages[1].getHeight());
                                            // The icon needs one of the 0x70 bits set. It blinks
                                            // four ticks on and four off, but stays lit when
                                            // delayState[0] > 225 or bit 2 of gate[3] is set.
                                            if ((gate[3] & 0x70) != 0
                                                    && (delayState[0] > 225 || (frameCount >> 2 & 1) == 0 || (gate[3] & 2) != 0)) {
                                                blit(iconImages[0], graphics, sx + (image.getWidth() - iconImages[0].getWidth()) / 2,
                                                        sy - 22 - iconImages[0].getHeight() / 2);
                                            }
                                        }
                                    }
                                    continue;
                                }
                            case 5:
                                {
                                    short[] button = buttons[entry & 0xff];
                                    if (button[4] != (short) frameCount) {
                                        button[4] = (short) frameCount;
                                        blit(buttonStateImages[button[3]], graphics, button[0] - viewX, button[1] - top);
                                    }
                                    continue;
                                }
                            case 6:
                                {
                                    short[] decoration = decorations[entry & 0xff];
                                    if (decoration[3] != (short) frameCount) {
                                        decoration[3] = (short) frameCount;
                                        drawPieces(graphics, decoration[1] - viewX, decoration[2] - top, decoration[0]);
                                    }
                                    continue;
                                }
                            default:
                                continue;
                        }
                    }
                }
            }
            // Bit 0x100 enables the badge. Bit 0x200 is cleared and set again each frame to record
            // whether the 36x29 box was on screen. With pendingFlags bit 0x10 set, y is taken from
            // position instead.
            if ((badges[2] & 0x100) != 0) {
                Image image = itemImages[13];
                short[] badge = badges;
                badge[2] &= ~0x200;
                short badgeX;
                int badgeY;
                if ((badgeX = badge[0]) < viewX + SCREEN_WIDTH && badgeX + 36 > viewX && (badgeY = badge[1] + itemBobOffset) < viewY + playHeight
                        && badgeY + 29 > viewY) {
                    badge[2] |= 0x200;
                    blit(image, graphics, badgeX - viewX, (pendingFlags & 0x10) == 0 ? badgeY - top : position);
                }
            }
            if (fallingCount != 0) {
                int fallingLeft = fallingCount;
                int slot = 4;
                while (slot-- != 0) {
                    if (fallingSlots[slot] >= 0) {
                        short[] fallingBlock = fallingBlocks[fallingSlots[slot]];
                        int timer = fallingBlock[2];
                        // Timers move only in state 0, so other states freeze falling blocks in place. A
                        // positive timer counts down; a zero or negative one stores minus the fall
                        // speed.
                        if (pendingFlags == 0) {
                            if (timer > 0) {
                                // When the countdown expires, the block starts falling with speed
                                // 2 and clears bits 0x4001 of its tile. For example, timer 1
                                // becomes -2; the next frame falls 3 pixels and stores -3, and
                                // speed stops growing at 11.
                                if (--timer == 0) {
                                    timer = -2;
                                    // Tiles are 22 pixels square. For example, x 50, y 100 and
                                    // mapWidth 20 give index 2 + 4*20 = 82.
                                    tileFlags[fallingBlock[0] / 22 + fallingBlock[1] / 22 * mapWidth] &= ~0x4001;
                                }
                            } else {
                                int speed = -timer;
                                if (speed < 11) {
                                    speed++;
                                }
                                // The slot is freed once the falling block lies more than playHeight
                                // below viewY.
                                if ((fallingBlock[1] += speed) - viewY > playHeight) {
                                    fallingSlots[slot] = -1;
                                    fallingCount--;
                                }
                                timer = -speed;
                            }
                            fallingBlock[2] = (short) timer;
                        }
                        // Falling blocks use image 2, timers 1 to 4 image 1, and longer timers
                        // image 0.
                        Image image = fallingBlockImages[timer <= 0 ? 2 : timer < 5 ? 1 : 0];
                        blit(image, graphics, fallingBlock[0] - (image.getWidth() >> 1) - viewX, fallingBlock[1] - top);
                        // The scan stops after fallingCount live slots have been visited.
                        if (--fallingLeft == 0) {
                            break;
                        }
                    }
                }
            }
            int particlesLeft = particleCount;
            int particleSlot = 2;
            while (particlesLeft != 0) {
                if (particlePool[--particleSlot][0] >= 0) {
                    particlesLeft--;
                    short[] particle = particlePool[particleSlot];
                    // Every five frames of age advance the stage. Ages 0-14 draw stages 0-2 from
                    // 15x15 frames spaced 12 pixels apart; age 15 frees the slot without drawing.
                    int stage = particle[2] / 5;
                    if (stage == 3) {
                        particle[0] = -1;
                        particleCount--;
                        continue;
                    }
                    blit(particleImage, graphics, stage * 12, 0, 15, 15, particle[0] - 6 - viewX, particle[1] - 7 - top);
                    particle[2]++;
                }
            }
            int labelsLeft = labelCount;
            int labelSlot = 4;
            while (labelsLeft != 0) {
                // Each live label's timer drops by one and it rises one pixel per frame; reaching
                // zero frees it after this last draw.
                if (labels[--labelSlot][0] != 0) {
                    labelsLeft--;
                    short[] label = labels[labelSlot];
                    if (--label[0] == 0) {
                        labelCount--;
                    }
                    label[2]--;
                    fonts[1].drawText(graphics, label[1] - viewX, label[2] - top, labelTexts[labelSlot]);
                }
            }
            // Enemies and the hero are painted under the play-area clip.
            graphics.setClip(0, 16, SCREEN_WIDTH, playHeight);
            if (enemyCount != 0) {
                int enemiesLeft = enemyCount;
                while (enemiesLeft-- != 0) {
                    // enemyOrder sets the draw sequence, walked from its last used entry down to
                    // the first.
                    enemies[enemyOrder[enemiesLeft]].paint(graphics);
                }
            }
            if ((pendingFlags & 0x8000) == 0) {
                int blink;
                // actorState[9] counts down in state 0 and hides the hero on odd values. At zero,
                // stateFlags bit 0x20 is cleared and the hero shown. For example, 3 leads to
                // visible, then hidden, then visible with the flag cleared.
                if ((blink = actorState[9]) != 0 && pendingFlags == 0) {
                    blink--;
                    boolean visible;
                    if ((actorState[9] = (byte) blink) == 0) {
                        stateFlags &= ~0x20;
                        visible = true;
                    } else {
                        visible = (blink & 1) == 0;
                    }
                    animator.setVisible(visible);
                }
                int heroX = animator.getX();
                int heroY = animator.getY();
                if (mode == 0 && (stateTable[actorState[0]][3] & 8) != 0) {
                    blit(bonusImage, graphics, heroX - 9 - viewX, heroY + 11 + 1 - 3 - top);
                }
                graphics.setClip(0, 16, SCREEN_WIDTH, playHeight);
                // The animator holds world coordinates. They are swapped for screen coordinates
                // just for paint and restored afterwards, so game logic never sees screen values.
                animator.setPosition(heroX - viewX, heroY - top);
                animator.paint(graphics);
                animator.setPosition(heroX, heroY);
                if (mode == 0) {
                    // heroX is reused as a draw flag. Once invincibleTimer is 75 or less, the HUD bit 8
                    // is marked and the overlay shows only on odd counts, and markCell(0) runs
                    // when invincibleTimer reaches zero.
                    if (invincibleTimer != 0) {
                        heroX = 1;
                        if (--invincibleTimer <= 75) {
                            dirtyFlags |= 8;
                            if (invincibleTimer == 0) {
                                markCell(0);
                            }
                            if ((invincibleTimer & 1) == 0) {
                                heroX = 0;
                            }
                        }
                        if (heroX != 0) {
                            byte pose = stateTable[actorState[0]][0];
                            // The attachment frame and offsets are looked up from the hero's pose
                            // and current sprite frame.
                            byte[] frameData = frameTable[pose][animator.sprite.getFrame()];
                            heroSprite.sprite.setFrame(frameData[0]);
                            // Facing 2 draws untransformed at offset frameData[1]. Otherwise
                            // transform 2 is used, and the offset is mirrored within the pose
                            // width: spriteOffsets[pose][0] - frameData[1] - 10.
                            if (actorState[2] == 2) {
                                heroSprite.setTransform(0);
                                heroX = frameData[1];
                            } else {
                                heroSprite.setTransform(2);
                                heroX = spriteOffsets[pose][0] - frameData[1] - 10;
                            }
                            heroSprite.sprite.setPosition(animator.sprite.getX() + heroX - viewX, animator.sprite.getY() + frameData[2] - top);
                            heroSprite.paint(graphics);
                        }
                    }
                    // Four images circle the hero along swayTable, 8 entries (4 points, a quarter
                    // loop) apart. orbitStep moves 2 entries per frame and wraps at 32.
                    if (actorState[0] == 16) {
                        int orbitY = animator.sprite.getY() - top - 14;
                        int orbitX = animator.getX() - viewX - 13;
                        int step = orbitStep;
                        for (int orb = 0; orb < 4; orb++) {
                            Image image = orbitImages[orb % 2];
                            blit(image, graphics, orbitX + (swayTable[step] - (image.getWidth() >> 1)),
                                    orbitY + (swayTable[step + 1] - (image.getHeight() >> 1)));
                            step += 8;
                            if (step >= swayTable.length) {
                                step -= swayTable.length;
                            }
                        }
                        if ((orbitStep += 2) == swayTable.length) {
                            orbitStep = 0;
                        }
                    }
                    // Two 25x23 frames alternate every two ticks, shifted right to 16 or 7 pixels
                    // by bit 0 of actorState[1].
                    if (actorState[0] == 4 && (stateFlags & 0x800) != 0) {
                        blit(cursorImage, graphics, (frameCount / 2 & 1) == 0 ? 0 : 25, 0, 25, 23,
                                animator.sprite.getX() + ((actorState[1] & 1) != 0 ? 16 : 7) - viewX,
                                animator.sprite.getY() - 17 - top);
                    }
                } else if (actorState[0] == 1) {
                    // The gauge frame sits 34 pixels up-left of the hero and is clamped to the
                    // screen's left edge.
                    if (GAUGE_TYPES[loadedZone] == 0) {
                        int gaugeX = heroX - 34 - viewX;
                        int frameX = gaugeX >= 0 ? gaugeX : 0;
                        int frameY = heroY - 34 - top;
                        blit(gaugeFrame, graphics, frameX, frameY);
                        // Linear gauge: the needle moves 32 pixels across 0 to 100, so gaugeValue
                        // 50 puts it 16 pixels in.
                        int needle = 32 * (gaugeValue * 100 / 100) / 100;
                        blit(currentImage, graphics, frameX + 1 + needle - (currentImage.getWidth() >> 1),
                                frameY + (gaugeFrame.getHeight() >> 1) - currentImage.getHeight());
                    } else {
                        int gaugeX = heroX - 34 - viewX;
                        int frameX = gaugeX >= 0 ? gaugeX : 0;
                        int frameY = heroY - 34 - top;
                        blit(gaugeFrame, graphics, frameX, frameY);
                        // Table gauge: for example, gaugeValue -7 gives 7/3 = 2 and index 4, the
                        // offsets (4, 1), and the sign flips x to -4 from centre.
                        int offsetIndex = Math.abs(gaugeValue) / 3 << 1;
                        byte offsetX = gaugeOffsets[offsetIndex];
                        int center = (gaugeFrame.getWidth() >> 1) - (currentImage.getWidth() >> 1);
                        int shift = gaugeValue < 0 ? -offsetX : (int) offsetX;
                        blit(currentImage, graphics, frameX + (center + shift), frameY + gaugeOffsets[offsetIndex + 1] - currentImage.getHeight());
                    }
                }
            }
            // Each effect's kind picks its image and frame size from effectTable, and effect[3]
            // selects the frame column.
            int effectsLeft = effectCount;
            while (effectsLeft-- != 0) {
                short[] effect = effects[effectOrder[effectsLeft]];
                short kind = effect[0];
                byte width = effectTable[kind][1];
                byte height = effectTable[kind][2];
                blit(effectSheets[kind], graphics, effect[3] * width, 0, width, height, effect[1] - viewX, effect[2] - top);
            }
            // The front layer is drawn after the hero so its pieces cover him.
            areaLeft = activeCount;
            while (areaLeft-- != 0) {
                int area = activeIndices[areaLeft];
                if (pathIndices[1][area] != null) {
                    byte[] path = pathIndices[1][area];
                    int n = path.length;
                    while (n-- != 0) {
                        short[] piece = backgroundLayers[1][path[n]];
                        if (piece[3] != (short) frameCount) {
                            piece[3] = (short) frameCount;
                            blit(sceneryImages[piece[2]], graphics, piece[0] - viewX, piece[1] - top);
                        }
                    }
                }
            }
            // Drifting sprites move by their own velocity plus the camera's movement since the
            // last frame. For example, a camera step of 4 to the right shifts them 4 left.
            if (sceneryKindCounts[loadedZone][2] != 0) {
                int cellIndex = 6;
                int base = sceneryImages.length - sceneryKindCounts[loadedZone][2];
                int dx = lastViewX - Camera.viewX;
                int dy = lastViewY - Camera.viewY;
                lastViewX = Camera.viewX;
                lastViewY = Camera.viewY;
                while (cellIndex-- != 0) {
                    short[] cell = driftSprites[cellIndex];
                    int cellX = cell[0] + cell[1] + dx;
                    // Horizontal wrap carries the overshoot across 176 pixels plus driftWrapX.
                    if (cellX <= -driftWrapX) {
                        cellX = SCREEN_WIDTH + (cellX + driftWrapX);
                    } else if (cellX >= SCREEN_WIDTH) {
                        cellX = -driftWrapX + (cellX - SCREEN_WIDTH);
                    }
                    cell[0] = (short) cellX;
                    int cellY = cell[2] + cell[3] + dy;
                    // A vertical wrap also hands the record to initSprite with its new y instead
                    // of storing it directly.
                    if (cellY <= -driftWrapY) {
                        cellY = playHeight + (cellY + driftWrapY);
                        initSprite(cell, cellY);
                    } else if (cellY >= playHeight) {
                        cellY = -driftWrapY + (cellY - playHeight);
                        initSprite(cell, cellY);
                    } else {
                        cell[2] = (short) cellY;
                    }
                    blit(sceneryImages[cell[4] + base], graphics, cellX, cellY + 16);
                }
            }
            // Clock icon and text; a negative delayState[0] hides them, and values above 225
            // select font 1 instead of font 2.
            if (delayState[0] >= 0) {
                Image image = iconImages[0];
                short clockX = clockPos[0];
                drawImage(image, graphics, clockX, 18);
                int font = delayState[0] > 225 ? 1 : 2;
                fonts[font].drawText(graphics, clockX + image.getWidth() + 2, 18 + (image.getHeight() - fonts[font].lineHeight) / 2, clockBufs[0]);
            }
            if (iconImages[3] != null) {
                Image image = iconImages[3];
                short clockX = clockPos[1];
                drawImage(image, graphics, clockX - (image.getWidth() + 2), 18);
                // clockDelay counts down to zero, hiding the text while bit 1 is set, which blinks
                // it in two-tick steps.
                if (clockDelay != 0) {
                    clockDelay--;
                }
                if ((clockDelay >> 1 & 1) == 0) {
                    fonts[1].drawText(graphics, clockX, 18 + (image.getHeight() - fonts[1].lineHeight) / 2, clockBufs[1]);
                }
            }
            // Without overlay bits the frame is complete.
            if ((pendingFlags & 0x7f80) == 0) {
                return;
            }
            // The time box is drawn under the first shade. The outer 0x80 block below then shades
            // again before the options and dialog.
            if ((pendingFlags & 0x80) != 0) {
                paintDialog(graphics);
                if ((redrawFlags & 4) != 0) {
                    drawStageSummary(graphics);
                }
            }
        }
        if ((pendingFlags & 0x80) != 0) {
            paintDialog(graphics);
            if ((redrawFlags & 4) != 0) {
                drawRow(graphics, cursor[0]);
                drawRow(graphics, 3);
            }
            paintIcons(graphics);
        }
        // Bits 0x600 draw the items and stop; bits 0x1800 shade the scene and draw the dialog.
        if ((pendingFlags & 0x1e00) != 0) {
            if ((pendingFlags & 0x600) != 0) {
                paintItems(graphics);
                return;
            }
            if ((pendingFlags & 0x1800) != 0) {
                paintDialog(graphics);
                if ((pendingFlags & 0x1800) != 0) {
                    paintIcons(graphics);
                }
            }
        }
    }

/*
 * Drives a tile-based platform player on a map of 22-pixel cells: it loads the level-select panel
 * art, switches the player's animation state and hitbox, resolves moves against tile flags, slopes
 * and carrying objects, handles damage and lives, and keeps the camera on the sprite. The slots of
 * actorState are shared by every method: slot 0 is the current state or pose, slot 1 holds
 * direction bits, slot 2 the last horizontal facing, and slots 3 to 6 the box offsets copied from
 * sprite data. stateFlags carries the hit, dead, slope and "standing on an object" bits that the
 * collision methods set and later read. Movement code changes posX and posY first, then
 * moveHorizontal, moveVertical and moveAndCollide correct them and choose the next state through
 * setState.
 */
	protected final void prepare() throws IOException
	{
		// Phase 0 builds the selector graphics and phase 1 loads the level, so the caller has to
		// advance phase between calls.
		switch (phase) {
		case 0:
			int imageCount = 0;
			byte i = 3;
			while (i-- != 0) 
				imageCount += sceneryKindCounts[i][2];
			panelImages = new Image[imageCount + 5];
			panelImages[0] = Image.createImage("/gfx_176x208/lvlSel.png");
			panelImages[1] = Image.createImage("/gfx_B/PlFrSet1.png");
			imageSet = 60;
			i = 13;
			while (i <= 17) {
				// For i = 13, 15 and 17 this fills slots 2, 3 and 4, since (i - 13) >> 1 gives 0,
				// 1 and 2.
				panelImages[2 + (i - 13 >> 1)] = loadImage(i, i + 1, 0);
				i += 2;
			}
			if (imageCount != 0) {
				imageCount = 5;
				i = 3;
				maxImageHeight = 0;
				// Rows are walked from 2 down to 0 and their images are packed from slot 5 on,
				// while the largest width and height are recorded for laying out cells.
				while (i-- != 0) {
					short driftFrames = sceneryKindCounts[i][2];
					if (driftFrames != 0) {
						// This is rewritten for each non-empty row, so the value from the last row
						// visited stays; with the table as given that is row 1, giving 3.
						imageSet = (i << 1) + 1;
						// With a column 1 value of 2, loading starts at image pair (4, 5) and
						// steps by two per image.
						int image = sceneryKindCounts[i][1] << 1;
						while (driftFrames-- != 0) {
							panelImages[imageCount] = loadImage(image, image + 1, 0);
							if (panelImages[imageCount].getHeight() > maxImageHeight)
								maxImageHeight = panelImages[imageCount].getHeight();
							if (panelImages[imageCount].getWidth() > maxImageWidth)
								maxImageWidth = panelImages[imageCount].getWidth();
							imageCount++; image += 2;
						}
					}
				}

				byte col = 3;
				while (col-- != 0) {
					// Each non-empty row owns six consecutive driftSprites rows (col * 6 to col * 6 + 5),
					// placed 34 pixels apart and shifted up by the tallest image.
					if (sceneryKindCounts[col][2] != 0)
						for (i = 0; i < 6; ++i)
							initSpriteForLevel(driftSprites[(col * 6) + i], 34 * i - maxImageHeight, col);
				}
			}
			int row;
			// The selector row is settings[0] + 1, capped at 15.
			showSelector((row = settings[0] + 1) < 15 ? row : 15, 170, 0xFFC66B);
			selectedIndex = level;
			menuFlags |= 0x1000000;
			pendingFlags = 256;
			playStageMusic();
			break;

		case 1:
			loadLevel();
			break;
		}
	}

	private void die(boolean force) {
		// Once the dead bit 0x80 is set, further hits are ignored until something clears it.
		if ((stateFlags & 0x80) != 0)
			return;
		int state = actorState[0];
		// Vibration happens on the first hit, or on a forced death, and only while settings[3] is
		// zero.
		if (((stateFlags & 0x20) == 0 || force) && settings[3] == 0)
			MainCanvas.app.iDisplay.vibrate(1000);

		// The first hit sets the hit bit, starts actorState[9] at 50 and takes one point from
		// health.
		if ((stateFlags & 0x20) == 0) {
			stateFlags |= 0x20;
			actorState[9] = 50;
			--health;
		}

		// Death comes either from a forced call, such as falling into a type-3 cell, or from
		// health dropping to zero. In the second case one extra life is spent and, if any remain,
		// health is refilled to 5.
		if (force || health == 0) {
			actorState[9] = 0;
			stateFlags |= 0x80;
			animator.setVisible(true);
			if (health == 0) {
				if (--extraLives != 0)
					health = 5;
				dirtyFlags |= 3;
			}
			if (mode != 0)
				resetIdle();
			else if (state != 11) {
				orbitStep = 0;
				int stateType;
				if ((stateType = (stateTable[state][3] & 7)) == 0 || stateType == 2) {
					setState(16, actorState[1]);
				}
			}
		}

		dirtyFlags |= 2;
	}

	public final boolean isStanding() {
		// The player counts as standing when the low two bits of the state's column-3 type are
		// zero, so types 0 and 4 qualify.
		return (stateTable[actorState[0]][3] & 3) == 0;
	}

	private void setState(int state, int dir) {
		int oldState = actorState[0];
		int oldDir = actorState[1] & 3;

		// State 5 keeps the stored direction bits, but the low two bits of dir still decide the
		// facing and box below.
		if (state != 5)
			actorState[1] = (byte) dir;

		dir &= 3;

		// Nothing changes when both the state and the horizontal direction bits are the same as
		// before, so calling this every frame is cheap.
		if (oldState != state || oldDir != dir) {
			byte newOutfit;
			byte[] info = stateTable[state];
			byte[] outfitBox = spriteOffsets[newOutfit = info[0]];

			if (oldState != state) {
				actorState[0] = (byte) state;
				// The sprite image is swapped only when the outfit (column 0) differs, or on the
				// very first call where oldState is negative. The position is read before the swap
				// and written back after it so the new image and offset keep the player in place.
				if (oldState < 0 || stateTable[oldState][0] != newOutfit) {
					int x = 0, y = 0;
					if (oldState >= 0) {
						x = animator.getX();
						y = animator.getY();
					}
					animator.sprite.setImage(playerImages[newOutfit], outfitBox[0], outfitBox[1]);
					animator.setOffset(outfitBox[2], outfitBox[3]);
					if (oldState >= 0)
						animator.setPosition(x, y);
					animator.sprite.setFrameSequence(frameSequences[newOutfit]);
				}
				actorState[11] = info[1];
			}
			byte facing;
			// A zero direction always resets to sequence 0. A non-zero one changes the sequence
			// only when it differs from the stored facing, using 2 for odd directions and 0 for
			// even ones.
			if ((facing = (byte) (dir & 3)) != 0) {
				if (facing != actorState[2]) {
					actorState[2] = facing;
					animator.setTransform((facing & 1) != 0 ? 2 : 0);
				}
			} else
				animator.setTransform(0);
			actorState[4] = outfitBox[5];
			actorState[6] = outfitBox[7];
			// For odd directions the box is mirrored. For example, offsets 4 = -6 and 6 = 5 become
			// a left edge of -5 and a right edge of 6.
			if ((facing & 1) != 0) {
				actorState[3] = (byte) -outfitBox[6];
				actorState[5] = (byte) -outfitBox[4];
			} else {
				actorState[3] = outfitBox[4];
				actorState[5] = outfitBox[6];
			}
			// chainCount keeps running only when the new state is airborne type 1.
			if ((stateTable[state][3] & 7) != 1)
				chainCount = 0;
		}
	}

	private void setPose(int pose) {
		int oldPose;
		if ((oldPose = actorState[0]) == pose)
			return;

		byte newOutfit;
		byte[] info = poseTable[pose];
		// setPose reads sprite data from playerFrameBoxes and frame sequences from animationFrames for
		// the current loadedZone, and unlike setState it never mirrors the box.
		byte[] outfitBox = playerFrameBoxes[loadedZone][newOutfit = info[0]];
		actorState[0] = (byte) pose;

		if (oldPose < 0 || poseTable[oldPose][0] != newOutfit) {
			int x = 0, y = 0;
			if (oldPose >= 0) {
				x = animator.getX();
				y = animator.getY();
			}
			animator.sprite.setImage(playerImages[newOutfit], outfitBox[0], outfitBox[1]);
			animator.setOffset(outfitBox[2], outfitBox[3]);
			if (oldPose >= 0)
				animator.setPosition(x, y);
		}
		animator.setTransform(0);
		animator.sprite.setFrameSequence(animationFrames[loadedZone][pose]);
		actorState[4] = outfitBox[5];
		actorState[6] = outfitBox[7];
		actorState[3] = outfitBox[4];
		actorState[5] = outfitBox[6];
		// Poses whose column 3 has any bit of 0x30 set mark vertical direction 4 and clear 8, and
		// the others do the reverse. With the table as given, only poses 2 and 5 get 8.
		actorState[1] = (byte) ((info[3] & 0x30) != 0 ? actorState[1] & ~8 | 4 : actorState[1] & ~4 | 8);
		byte formSpeed;
		// actorState[15] is set to 5 only when the pose's dimension class changes.
		if (actorState[14] != (formSpeed = formSpeeds[loadedZone][pose])) {
			actorState[14] = formSpeed;
			actorState[15] = 5;
		}
		actorState[11] = info[1];
		if (pose == 1)
			actionTimer = 0;
	}

	private void beginAction(int newState, int dir) {
		setState(newState, dir);
		stateFlags |= 1;
		// The mask clears bit 2, the slope bits 0x300000, the three standing-on-object bits and
		// 0x8000000, but keeps 0x2000000 so it can be tested just below.
		stateFlags &= 0xf60ffffd;
		if ((stateFlags & 0x2000000) == 0)
			jumpRow = (byte) (newState == 9 ? 0 : 1);
		else {
			stateFlags &= ~0x2000000;
			jumpRow = 2;
		}
		byte[] seq = jumpTables[jumpRow];
		animStep = 0;
		animDelay = seq[0];
		jumpRise = 0;
		usedKeys |= 2;
	}

	private int resetIdle() {
		int state = actorState[0];
		// While dead or on loadedZone 1 the pose follows the current pose's column 3: bit 0x10
		// gives pose 3 and bit 0x40 gives pose 5, otherwise pose 4. For example, pose 2 (value 64)
		// leads to pose 5.
		if (((stateFlags & 0x80) != 0) || loadedZone == 1) {
			byte poseBits;
			if (((poseBits = poseTable[state][3]) & 0x10) != 0)
				state = 3;
			else if ((poseBits & 0x40) != 0)
				state = 5;
			else
				state = 4;
		} else
			state = 3;
		setPose(state);
		stateFlags |= 1;
		stateFlags &= ~2;
		stateFlags &= ~0x300000;
		// Row 1 of jumpProfiles, with its shorter first delay of 1, is used when either the dead
		// bit or 0x2000000 is set.
		jumpRow = (byte) ((stateFlags & 0x2000080) != 0 ? 1 : 0);
		byte[] seq = jumpProfiles[jumpRow];
		animStep = 0;
		animDelay = seq[0];
		stateFlags &= ~0x2000000;
		return state;
	}

	// Resolves the horizontal part of a move that started at x; returns 1 when posX was corrected.
	private int moveHorizontal(int x) {
		// While the player is on a slope, horizontal correction is left to moveAndCollide.
		if ((stateFlags & 0x300000) != 0)
			return 0;

		int left, right;
		int direction;
		// Moving right checks the rising-slope bit 4, and moving left checks bit 8, across the
		// columns swept in the row of posY.
		if (x < posX) {
			left = x;
			right = posX;
			direction = 4;
		} else {
			left = posX;
			right = x;
			direction = 8;
		}
		int col = left / 22;
		int rght = right / 22;
		int row = posY / 22 * mapWidth;

		while (col <= rght) {
			if ((tileFlags[row + col] & direction) == 0) {
				col++;
				continue;
			}
			// The slope surface crosses the current height at blockX. On a rising slope in column
			// 3 with posY % 22 = 5, blockX = 66 + 16 = 82. A move that sweeps past blockX is
			// snapped there. Only the first slope column found is tested.
			int offset = posY % 22;
			if (direction == 4) {
				int blockX;
				if (x <= (blockX = col * 22 + (22 - offset - 1)) && posX >= blockX) {
					posX = blockX;
					return 1;
				}
			} else {
				int blockX;
				if (x >= (blockX = offset + col * 22) && posX <= blockX) {
					posX = blockX;
					return 1;
				}
			}
			break;
		}

		int edgeX;
		// A left move tests the left box edge (slot 3) and a right move the right edge (slot 5).
		// An edge past either level boundary is pulled back so the box stays within 0 to
		// levelWidth - 1.
		if ((edgeX = posX + actorState[posX < x ? 3 : 5]) < 0) {
			posX -= edgeX;
			return 1;
		}

		if (edgeX >= levelWidth) {
			posX -= edgeX + 1 - levelWidth;
			return 1;
		}

		int tileRow = (posY + actorState[4]) / 22;
		rght = (posY - 1) / 22;
		int tile = edgeX / 22 + tileRow * mapWidth;

		// Every row from the box top (posY plus slot 4) down to the row just above the feet is
		// tested at the leading edge's column. A solid tile places that edge flush against it:
		// just right of the tile when moving left, just left of it when moving right.
		while (tileRow++ <= rght) {
			if ((tileFlags[tile] & 2) != 0) {
				int tileX = tile % mapWidth * 22;
				posX = posX < x ? tileX + 22 - actorState[3] : tileX - 1 - actorState[5];
				return 1;
			}
			tile += mapWidth;
		}
		return 0;
	}

	// Checks the head against solid tiles after a vertical move that started at x; returns 1 when posY was corrected.
	private int moveVertical(int x) {
		byte top = actorState[4];
		int headY;
		// A head above the level top is pushed back to 0.
		if ((headY = posY + top) < 0) {
			posY -= headY;
			return 1;
		}
		int row;
		// The head is only tested when it has entered a new row, compared with where the argument
		// value would put it.
		if ((row = headY / 22) == (x + top) / 22)
			return 0;
		byte leftOffs, rghtOffs;
		if (mode == 0) {
			if (actorState[2] == 2) {
				leftOffs = -6;
				rghtOffs = 6;
			} else {
				leftOffs = -6;
				rghtOffs = 6;
			}
		} else {
			leftOffs = actorState[3];
			rghtOffs = actorState[5];
		}
		int leftX = leftOffs + posX;
		int rightX = rghtOffs + posX;
		int leftCol, rowBase, rghtCol;
		// The head row is solid if the tile under either box edge has bit 2, and the right tile is
		// skipped when both edges share a column.
		if ((tileFlags[(leftCol = leftX / 22) + (rowBase = row * mapWidth)] & 2) == 0
				&& ((rghtCol = rightX / 22) == leftCol || (tileFlags[rghtCol + rowBase] & 2) == 0))
			return 0;
		// Places the head on the bottom of the solid row. For top = -20 and row 3 this gives posY
		// = 88 + 20 = 108.
		posY = (rowBase / mapWidth + 1) * 22 - top;
		return 1;
	}

	// Settles the vertical part of a move that started at (x, y) against slopes, tiles and
	// the objects that can carry the player; returns the resulting state.
	private int moveAndCollide(int x, int y) {
		int[] tiles = new int[2];
		int[] cols = new int[2];
		int rowOld = posY / 22;
		int rowNew = y / 22;
		// This local copy of the facing may be overwritten by edge detection
		// below.
		byte facing = actorState[2];
		int collisionType = 0;
		int left = 0, right = 0;
		boolean supported = false;

		// Bit 0x8000000 is kept for one call only: it is read and cleared here and set again only
		// while the player stays on a 0x402 tile, so actorState[15] = 4 fires only on the first
		// frame of contact.
		boolean touchedLastFrame = (stateFlags & 0x08000000) != 0;
		stateFlags &= ~0x08000000;

		int boundsLeft = -6 + posX;
		int boundsRight = 6 + posX;

		resolve: {
			probe: {
				// While already carried by a lift, a platforms row or a floor item, the player
				// stays on it if there was no horizontal move or the box still overlaps the
				// carrier's span. Otherwise the flag is dropped and normal tile checks run.
				if ((stateFlags & 0x400000) != 0) {
					right = (left = lifts[liftCache[0]][0]) + 22;
					supported = true;
					if (x == posX || boundsRight >= left && boundsLeft <= right)
						break resolve;
					stateFlags &= ~0x400000;
				} else if ((stateFlags & 0x800000) != 0) {
					right = (left = platforms[platformCache[0]][5]) + 22;
					supported = true;
					if (x == posX || boundsRight >= left && boundsLeft <= right)
						break resolve;
					stateFlags &= ~0x800000;
				} else if ((stateFlags & 0x1000000) != 0) {
					right = (left = floorBounds[floorIndex][0] - 12) + 25;
					supported = true;
					if (x == posX || boundsRight >= left && boundsLeft <= right)
						break resolve;
					stateFlags &= ~0x1000000;
				} else {
					int slope;
					if ((slope = stateFlags & 0x300000) == 0) {
						int col = posX / 22;
						// Rows from the start row (or the one above, when posY did not change)
						// down to the current row are scanned at posX for a slope surface at surfaceY.
						// Landing above it only counts once the player has reached it; until then
						// type 1 (airborne) is kept.
						int row = y != posY ? rowNew : rowNew - 1;

						while (true) {
							if (row > rowOld)
								break probe;
							int tile;
							if ((tileFlags[tile = col + row * mapWidth] & 12) != 0) {
								int offsetX = posX % 22;
								int rising;
								int surfaceY = row * 22 + ((rising = tileFlags[tile] & 4) != 0 ? 22 - offsetX - 1 : offsetX);
								if (y != posY && posY < surfaceY) {
									collisionType = 1;
									break;
								}
								posY = surfaceY;
								stateFlags |= rising != 0 ? 0x100000 : 0x200000;
								break;
							}
							++row;
						}
						break resolve;
					}
					if (x == posX)
						break resolve;
					// On a slope, posY follows the horizontal move one pixel per pixel. If the new
					// cell lacks the same slope bit, the player has left the slope and is snapped
					// to a row boundary, then checked as if landing there.
					posY += (slope & 0x100000) != 0 ? (x - posX)
							: (posX - x);
					rowOld = posY / 22;
					if ((tileFlags[posX / 22 + rowOld * mapWidth]
							& ((slope & 0x100000) != 0 ? 4 : 8)) != 0)
						break resolve;
					stateFlags &= ~0x300000;
					if (posY < y)
						++rowOld;
					rowNew = rowOld;
					y = posY = 22 * rowOld;
				}
			}

			supported = true;
			int rowBase;
			tiles[0] = tileFlags[(cols[0] = boundsLeft / 22) + (rowBase = rowOld * mapWidth)];
			tiles[1] = tileFlags[(cols[1] = boundsRight / 22) + rowBase];
			// Flat ground is only tested on a row change or exactly on a row top. Masks 0x4003
			// catch bits 1, 2 and 0x4000, and a value of 16385 (0x4001) marks a cell with a falling
			// block.
			if (rowOld != rowNew || (posY % 22) == 0) {
				int groundLeft = tiles[0] & 0x4003;
				int groundRight = tiles[1] & 0x4003;
				if (groundLeft != 0 || groundRight != 0) {
					posY = rowOld * 22;
					// With no horizontal move and only one side on ground, the support span is
					// narrowed to the grounded column so ledge detection below can fire.
					if (x == posX) {
						if (groundLeft == 0)
							left = cols[1] * 22;
						else if (groundRight == 0)
							right = cols[0] * 22 + 21;
					}
					if (groundLeft != 16385 && groundRight != 16385) {
						if ((tiles[0] & 0x402) != 1026 && (tiles[1] & 0x402) != 1026)
							break resolve;
						if (!touchedLastFrame)
							actorState[15] = 4;
						stateFlags |= 0x8000000;
						break resolve;
					}
					int key;
					// Pickup keys pack the cell as (col << 7) + row, for example column 5 and row
					// 3 give 643, so rows must stay below 128. lastFallingKey stops the same cell
					// from being looked up on every frame.
					if (fallingCount != 4 && lastFallingKey != (key = (cols[groundLeft == 16385 ? 0 : 1] << 7) + rowOld)) {
						lastFallingKey = key;
						int slot = findIndex(fallingBlockKeys, (short) key);
						// A slot whose column 2 is 999 is taken: it is put into a free
						// fallingSlots entry and its column 2 is set to 25. The fallingCount
						// check above ensures a free entry exists.
						if (fallingBlocks[slot][2] == 999) {
							int freeSlot = 4;
							while (freeSlot-- != 0 && fallingSlots[freeSlot] >= 0) {
								// look for a free slot
							}
							fallingSlots[freeSlot] = (byte) slot;
							++fallingCount;
							fallingBlocks[slot][2] = 25;
						}
					}
					break resolve;
				}
			}

			int side = cols[0] == cols[1] ? 1 : 2;

			while (side-- != 0) {
				if ((tiles[side] & 0x40) != 0) {
					if (liftCache[1] != cols[side] || rowOld < liftCache[2] || rowOld > liftCache[3]) {
						short[] found = lifts[liftCache[0] = (short) findIndex(liftKeys,
								(short) ((cols[side] << 7) + rowOld))];
						liftCache[1] = (short) (found[0] / 22);
						liftCache[2] = (short) (found[1] / 22);
						liftCache[3] = (short) (found[2] / 22);
					}

					short[] lift;
					short coord;
					// A lift catches the player when its 22-pixel span overlaps the box and
					// either of its surfaces (columns 5 and 6) lies between y and posY. The player
					// then stands at column 5.
					if ((((coord = (lift = lifts[liftCache[0]])[0]) >= boundsLeft && coord <= boundsRight) || (boundsLeft > coord && boundsLeft < coord + 22))
							&& (((coord = lift[5]) >= y && coord <= posY)
							|| ((coord = lift[6]) >= y && coord <= posY))) {
						posY = lift[5];
						stateFlags |= 0x400000;
						right = (left = lift[0]) + 22;
						break resolve;
					}
				}
			}
			side = cols[0] == cols[1] ? 1 : 2;

			while (side-- != 0) {
				if ((tiles[side] & 0x80) != 0) {
					if (platformCache[1] != rowOld || cols[side] < platformCache[2] || cols[side] > platformCache[3]) {
						short[] found = platforms[platformCache[0] = (short) findIndex(platformKeys, (short) ((rowOld << 7) + cols[side]))];
						platformCache[1] = (short) (found[0] / 22);
						platformCache[2] = (short) (found[1] / 22);
						platformCache[3] = (short) (found[2] / 22);
					}

					short[] platform;
					short coord;
					// platforms rows use column 5 as the left x and column 0 as the surface, with
					// keys packed row first as (row << 7) + col.
					if ((((coord = (platform = platforms[platformCache[0]])[5]) >= boundsLeft && coord <= boundsRight) || (boundsLeft > coord && boundsLeft < coord + 22))
							&& (coord = platform[0]) >= y && coord <= posY) {
						posY = coord;
						stateFlags |= 0x800000;
						right = (left = platform[5]) + 22;
						break resolve;
					}
				}
			}

			side = cols[0] == cols[1] ? 1 : 2;

			while (side-- != 0) {
				if ((tiles[side] & 0x100) != 0) {
					int cell;
					if (floorCell != (cell = cols[side] + rowOld * mapWidth)) {
						floorCell = cell;
						floorIndex = findIndex(floorKeys, (short) ((cols[side] << 7) + rowOld));
					}

					short[] floorCoords;
					int floorLeft;
					int floorTop;
					// Floor items span from column 0 minus 12 across 25 pixels, and their surface
					// is column 1 minus 4. The surface may lie up to 4 pixels below posY and still
					// catch the player.
					if ((((floorLeft = (floorCoords = floorBounds[floorIndex])[0] - 12) >= boundsLeft && floorLeft <= boundsRight)
							|| (boundsLeft > floorLeft && boundsLeft < floorLeft + 25))
							&& (floorTop = floorCoords[1] - 4) >= y && floorTop < posY + 5) {
						posY = floorTop;
						stateFlags |= 0x1000000;
						right = (left = floorCoords[0] - 12) + 25;
						break resolve;
					}
				}
			}

			// With no support found, a cell pair lacking bit 0x400 leaves the player airborne.
			// Otherwise the result is type 3, which the mapping below turns into a forced death.
			if ((tiles[0] & 0x400) == 0 && (tiles[1] & 0x400) == 0) {
				collisionType = 1;
				break resolve;
			}
			collisionType = 3;
			supported = false;
			posY = rowOld * 22;
		}

		// When standing still with the start position at least 3 pixels past either end of the
		// support, the result is type 2 and the facing points back toward the edge.
		if (supported && x == posX) {
			if (left != 0 && x + 3 <= left) {
				collisionType = 2;
				facing = 1;
			}
			if (right != 0 && x - 3 >= right) {
				collisionType = 2;
				facing = 2;
			}
		}
		byte state;
		int stateType;
		// A state change happens only when the collision type differs from the current state's
		// type. actionCodes maps types 0, 1, 2 and 3 to states 0, 9, 5 and 11.
		if ((stateType = stateTable[state = actorState[0]][3] & 7) != collisionType) {
			if (stateType == 1) {
				stateFlags &= ~0x13;
			}
			byte newState;
			if ((newState = actionCodes[collisionType]) == 11) {
				setState(11, actorState[1] & ~3 | facing);
				this.die(true);
				return 11;
			}
			if (newState == 9) {
				stateFlags |= 2;
				// Starting to fall clears all three standing-on-object bits, and state 6 falls as
				// state 10 instead of 9.
				stateFlags &= 0xfe3fffff;
				if (state == 6)
					newState = 10;
			} else {
				if (stateType == 1) {
					// Landing from the airborne type spawns sprite 0 at 11 pixels below posY.
					spawnEffect(0, posX, posY + 11);
				}
				if ((stateFlags & 0x80) != 0)
					newState = 16;
				else if (state == 14)
					newState = 15;
			}
			state = newState;
			setState(newState, actorState[1] & ~3 | facing);
		}

		return state;
	}

	private void updateScroll() {
		byte dir = actorState[1];
		if (mode == 0) {
			// The horizontal offset is 116 when direction bit 1 is set, 58 for bit 2 and 88
			// otherwise. For example, a sprite at x 300 with bit 1 gives cameraX 184. The result
			// is clamped so the 176-pixel-wide view stays in the level.
			if ((cameraX = (animator.getX() - (scrollOffsets[(dir & 1) != 0 ? 1
									: (dir & 2) != 0 ? 2 : 0]))) < 0)
				cameraX = 0;
			else if (cameraX > (levelWidth - SCREEN_WIDTH))
				cameraX = levelWidth - SCREEN_WIDTH;
		}
		// The vertical offset is 138 for bit 4, 69 for bit 8 and 138 otherwise, shifted by
		// lookDownOffset and clamped to a 192-pixel-high view.
		if ((cameraY = (animator.getY() - (scrollOffsets[(dir & 4) != 0 ? 4
								: (dir & 8) != 0 ? 5 : 3]) + lookDownOffset)) < 0)
			cameraY = 0;
		else if (cameraY > (levelHeight - playHeight))
			cameraY = levelHeight - playHeight;
	}

/*
 * Drives a scrolling tile-map screen. Selecting a switchable piece calls toggleSwitch, which flips
 * the piece's on bit and passes it to placePiece. placePiece either applies the state at once or,
 * through scrollToRect, only retargets the camera, so that a second toggleSwitch call commits the
 * state after the scroll. updateViewport steps Camera.viewX/viewY toward cameraX/cameraY and
 * recomputes the visible blocks and enemies. Shared pendingFlags bits link these steps: bit 1
 * selects fast scrolling and bit 4 marks a toggle waiting for its commit. Clocks, floating labels,
 * particle scripts and effects live in small fixed slot arrays, and drawHud repaints only the HUD cells
 * flagged in dirtyFlags.
 */
    /**
     * Retargets the camera when the rectangle leaves the inner margin zone. Returns false if the
     * rectangle is already fully on screen.
     */
    private boolean scrollToRect(int x, int y, int w, int h) {
        // The viewport is 176 pixels wide and playHeight tall. Only an axis on which the rectangle
        // leaves the inner zone is recentred. Example with cx 0: x 300 and w 22 give an inner
        // right edge of 132, so cameraX becomes 300 + 11 - 88 = 223 before it is clamped to the
        // level.
        int cx = Camera.viewX, cy = Camera.viewY;
        int r = cx + SCREEN_WIDTH, b = cy + playHeight;
        if (x >= cx && x + w <= r && y >= cy && y + h <= b) return false; // already in view
        // Margins are 44 pixels horizontally and a quarter of the height vertically (48 at 192).
        // Because the inner zone lies inside the view, a rectangle that is not fully visible
        // always retargets at least one axis.
        int ml = 44, mt = playHeight / 4;
        int il = cx + ml, ir = r - ml, it = cy + mt, ib = b - mt; // inner zone
        if (x < il || x + w > ir) {
            cameraX = x + (w >> 1) - 88;
            if (cameraX < 0) cameraX = 0;
            else if (cameraX + SCREEN_WIDTH > levelWidth) cameraX = levelWidth - SCREEN_WIDTH;
        }
        if (y < it || y + h > ib) {
            cameraY = y + (h >> 1) - playHeight / 2;
            if (cameraY < 0) cameraY = 0;
            else if (cameraY + playHeight > levelHeight) cameraY = levelHeight - playHeight;
        }
        // Bit 1 makes updateViewport move 16 pixels per step instead of 6.
        pendingFlags |= 1;
        return true;
    }

    /**
     * Moves the viewport one step toward the scroll target, then rebuilds the list of visible
     * blocks and visible enemies.
     */
    private void updateViewport() {
        // Each axis advances by step and is clamped so it never passes the target.
        int step = (pendingFlags & 1) == 0 ? 6 : 16;
        int cx = Camera.viewX, cy = Camera.viewY;
        if (cx < cameraX) { if ((cx += step) > cameraX) cx = cameraX; }
        else if (cx > cameraX) { if ((cx -= step) < cameraX) cx = cameraX; }
        if (cy < cameraY) { if ((cy += step) > cameraY) cy = cameraY; }
        else if (cy > cameraY) { if ((cy -= step) < cameraY) cy = cameraY; }
        Camera.viewX = cx; Camera.viewY = cy;

        // Blocks are 8 tiles of 22 pixels wide and rowsPerView tiles tall, which is 9 at height
        // 192 (192 / 22 = 8 with 16 left over). Example cx 200: firstCol = 200/22/8 = 1 and lastCol =
        // 375/22/8 = 2. Since 176 is exactly one block width and 192 is below 9 * 22, at most 2 by
        // 2 blocks are visible, which fits activeIndices.
        int firstCol = cx / 22 / 8, lastCol = (cx + SCREEN_WIDTH - 1) / 22 / 8;
        int firstRow = cy / 22 / rowsPerView, lastRow = (cy + playHeight - 1) / 22 / rowsPerView;

        int k = 0;
        for (int row = firstRow; row <= lastRow; ++row) for (int col = firstCol; col <= lastCol; ++col) activeIndices[k++] = col + row * blockCols;
        activeCount = k;

        if (enemies != null) {
            enemyCount = 0;
            for (int i = enemies.length; i-- != 0; ) {
                ActorBase enemy = enemies[i];
                // Enemies with state bit 1 set are skipped; box is treated as {left, top, right,
                // bottom}.
                if ((enemy.flags & 1) != 0) continue;
                short[] box = enemy.activationBox;
                if (box[0] < Camera.viewX + SCREEN_WIDTH && box[2] >= Camera.viewX
                        && box[1] < Camera.viewY + playHeight && box[3] >= Camera.viewY)
                    enemyOrder[enemyCount++] = (byte) i;
            }
        }
    }

    /** Toggles the piece under the cursor; the first call scrolls to it, the second commits. */
    private void toggleSwitch() {
        // Element 3 packs the piece type in the high byte and its index in the low byte.
        short[] switchRow = switches[switchIndex];
        int pieceKind = switchRow[3] >> 8, pieceIndex = switchRow[3] & 0xFF;
        int place;
        // On the first call, bit 0 of the state flips, bit 1 is set and the toggle is marked
        // pending. On the second call (bit 4 already set), the toggle is committed with place 1
        // after the scroll.
        if ((pendingFlags & 4) == 0) {
            pendingFlags |= 4;
            // Example: state 0 becomes 3 (on), while state 1 or 3 becomes 2 (off).
            switchRow[2] = (short) ((switchRow[2] & 1) == 0 ? 3 : 2);
            switchTimer = 5;
            place = 0;
        } else {
            pendingFlags &= ~4;
            place = 1;
            updateScroll();
        }
        boolean on = (switchRow[2] & 1) != 0;
        if (place == 0) {
            // For timed pieces, turning one on starts a countdown of switchRow[4] seconds at 25 ticks per
            // second (3 seconds gives 76 ticks), unless a countdown from the same group is already
            // running. Turning it off cancels a running countdown of its group.
            if (switchRow[4] != 0) {
                if (on) {
                    if (delayState[0] < 0 || switches[delayState[1]][5] != switchRow[5]) {
                        delayState[0] = (short) (switchRow[4] * 25 + 1);
                        delayState[1] = (short) switchIndex;
                        updateClock(0);
                    }
                } else if (delayState[0] >= 0 && switches[delayState[1]][5] == switchRow[5]) {
                    if (delayState[0] != 0) delayState[0] = -1;
                }
            }
            // Counts how many of the first counters[4] cursor bits are set; for example,
            // counters[4] of 3 with mask 0b101 gives 2.
            if (goalType == 3 && switchRow[5] == counters[0]) {
                int onMask = counters[6];
                onMask = on ? onMask | (1 << switchIndex) : onMask & ~(1 << switchIndex);
                counters[6] = (short) onMask;
                int n = counters[4], onCount = 0;
                while (n-- != 0) if ((onMask & (1 << n)) != 0) ++onCount;
                counters[5] = (short) onCount;
                updateClock(1);
                if ((goalReached = (byte) (onCount == counters[4] ? 1 : 0)) != 0) {
                    showHint(1);
                    if (counters[3] != 0) pendingFlags |= 0x10000;
                }
            }
        }
        // A non-zero result means the state was applied. Zero means only the camera moved, and bit
        // 4 stays set for the commit call.
        if (placePiece(pieceKind, pieceIndex, on, place) != 0) {
            if (!on && switchRow[5] != 0) { // switching off also resets every piece of the same group
                for (int n = switches.length, group = switchRow[5]; n-- != 0; )
                    if (switches[n][5] == group) {
                        switches[n][2] = 0;
                        int piece = switches[n][3];
                        if (n != switchIndex) placePiece(piece >> 8, piece & 0xFF, false, 1);
                    }
            }
            // Bit 4 is clear here only on the commit call, so the hold timer and flags 3 follow a
            // scroll. An immediate apply just clears the pending bit.
            if ((pendingFlags & 4) == 0) {
                pauseTimer = 25;
                pendingFlags |= 3;
                return;
            }
            pendingFlags &= ~4;
        }
    }

    /**
     * Applies the on/off state to one piece of the given type. With {@code apply == 0} the camera
     * is first scrolled to the piece; returns non-zero once the state was applied.
     */
    private int placePiece(int kind, int i, boolean on, int apply) {
        switch (kind) {
            case 0: {
                short[] platform = platforms[i];
                // Switching a cell or lift off never scrolls; the state is applied at once.
                if (apply == 0 && (!on || !scrollToRect(platform[5] + 11, platform[0] + 11, 22, 22))) apply = 1;
                if (apply != 0) {
                    // Bit 0 of element 3 holds the on state.
                    platform[3] = (short) (on ? platform[3] | 1 : platform[3] & ~1);
                }
                break;
            }
            case 1: {
                short[] lift = lifts[i];
                if (apply == 0 && (!on || !scrollToRect(lift[0] + 11, lift[5] + 11, 22, 22))) apply = 1;
                if (apply != 0) {
                    lift[3] = (short) (on ? lift[3] | 1 : lift[3] & ~1);
                }
                break;
            }
            case 2: {
                short[] gate = gates[i];
                // Doors scroll in both directions, using a 22 by 44 box.
                if (apply == 0 && !scrollToRect(gate[0], gate[1], 22, 44)) apply = 1;
                if (apply != 0) {
                    gate[3] |= (short) (on ? 4 : 2);
                    movingGates[movingGateCount++] = (byte) i;
                    // Only the tile in the row above gate[1] changes: it becomes 0 when open and 2
                    // when closed.
                    tileFlags[gate[0] / 22 + (gate[1] / 22 - 1) * mapWidth] = (short) (on ? 0 : 2);
                    if (!on) {
                        // a closing door hits the hero if it overlaps the hero's box
                        tileBounds[0] = posX + actorState[3];
                        tileBounds[2] = posX + actorState[5];
                        tileBounds[1] = posY + actorState[4];
                        tileBounds[3] = posY + actorState[6];
                        // The early return skips the 0x70 bits that an opening door gets when the
                        // selected entry is timed.
                        if (overlaps(tileBounds, gate[0], gate[1], gate[0] + 22, gate[1] + 44)) die(true);
                        return apply;
                    }
                    if (switches[switchIndex][4] != 0) {
                        gate[3] = (short) (gate[3] | 0x70);
                    }
                }
                break;
            }
            case 3: {
                short[] slot = blockSlots[i];
                if (apply == 0 && !scrollToRect(slot[0], slot[1], 22, 22)) apply = 1;
                if (apply != 0) {
                    pendingFlags |= 8;
                    // Bits 0x36 are cleared before the new direction bit (4 for on, 2 for off) is
                    // set, so a slot never keeps both.
                    slot[2] &= ~0x36;
                    if (on) {
                        slot[2] |= 4;
                        // The phase counts from the current animTick within animPeriod, plus the
                        // row offset for the direction.
                        slot[3] = (short) (animPeriod - animTick + (activePhaseStart - 3));
                    } else {
                        slot[2] |= 2;
                        slot[3] = (short) (animPeriod - animTick + activePhaseEnd);
                    }
                }
                break;
            }
            case 4: {
                if (apply == 0) {
                    // Only the first member decides the scroll; all members then share one phase
                    // and one direction bit.
                    short[] probe = blockSlots[groups[i][0]];
                    if (!scrollToRect(probe[0], probe[1], 22, 22)) apply = 1;
                }
                if (apply != 0) {
                    pendingFlags |= 8;
                    int phase, bits;
                    if (on) {
                        phase = animPeriod - animTick + (activePhaseStart - 3);
                        bits = 4;
                    } else {
                        phase = animPeriod - animTick + activePhaseEnd;
                        bits = 2;
                    }
                    for (int n = groups[i].length; n-- != 0; ) {
                        short[] slot = blockSlots[groups[i][n]];
                        slot[2] &= ~0x36;
                        slot[2] |= bits;
                        slot[3] = (short) phase;
                    }
                }
                break;
            }
            case 5: {
                short[] button = buttons[i];
                // Buttons use the size of the first button image as their box.
                if (apply == 0 && !scrollToRect(button[0], button[1], buttonStateImages[0].getWidth(), buttonStateImages[0].getHeight())) apply = 1;
                if (apply != 0) button[3] = (short) (on ? 1 : 0);
                break;
            }
        }
        return apply;
    }

    /** Rebuilds the text of a clock: slot 0 is the countdown (m:ss), slot 1 the counter. */
    private void updateClock(int slot) {
        // Element 0 is overwritten last with 5, matching how addLabel uses element 0 as the glyph
        // count.
        byte[] b = clockBufs[slot];
        if (slot == 0) {
            b[5] = 0; b[2] = 0;
            int seconds = delayState[0] / 25;
            // Seconds are written at offset 0 and minutes at offset 3; for example, 76 ticks gives
            // seconds = 3, which writes 3 and then 0.
            CharFont.writeNumber(seconds % 60, b, 0); CharFont.writeNumber(seconds / 60, b, 3);
            b[0] = 5;
            return;
        }
        int peak, flat;
        if (goalType == 1)      { peak = counters[2]; flat = counters[1]; }
        else if (goalType == 2) { peak = counters[4]; flat = counters[1]; }
        else                { peak = counters[5]; flat = counters[4]; }
        int n;
        // When both numbers are below 10, glyph 12 sits at position 2 and the second number starts
        // at 2. Otherwise glyph 12 moves to position 3 and the second number starts at 3.
        if (peak < 10 && flat < 10) {
            b[2] = 12;
            n = 2;
        } else {
            b[5] = 0; b[2] = 0; b[3] = 12;
            n = 3;
        }
        CharFont.writeNumber(flat, b, 0); CharFont.writeNumber(peak, b, n);
        if (n == 3) b[0] = 5;
        // Right-aligns the text so it ends at x 172.
        clockPos[slot] = (short) (172 - fonts[1].measure(b));
        clockDelay = 50;
    }

    /** Loads the sprites of a piece set and stores its bounding box in {@code tileBounds}. */
    private void measureSprites(int type) {
        if (effectImages == null) effectImages = new Image[imageMap.length];
        imageSet = 40;
        // Each entry is {x, y, imageMap row, count, bob bits}.
        byte[][] pieces = spawnTable[type];
        // The minimum edges start at 0, so the box always contains the set's origin. The maximum
        // edges start very low, so the first sprite sets them.
        tileBounds[1] = 0;
        tileBounds[0] = 0;
        tileBounds[3] = -99999;
        tileBounds[2] = -99999;
        for (int i = 0; i < pieces.length; ++i) {
            byte[] e = pieces[i];
            // Row e[2] of imageMap gives file id p, which is passed together with p + 1, and an
            // index.
            if (effectImages[e[2]] == null) { int p = imageMap[e[2]][0]; effectImages[e[2]] = loadImage(p, p + 1, imageMap[e[2]][1]); }
            if (e[0] < tileBounds[0]) tileBounds[0] = e[0];
            if (e[1] < tileBounds[1]) tileBounds[1] = e[1];
            Image img = effectImages[e[2]];
            int right = e[0] + img.getWidth();
            if (right > tileBounds[2]) tileBounds[2] = right;
            int bottom = e[1] + img.getHeight();
            if (e[3] != 0) bottom += fonts[1].lineHeight + 2; // room for the count below the sprite
            if (bottom > tileBounds[3]) tileBounds[3] = bottom;
        }
    }

    /** Puts a particle script into the first free of the four script slots, scanning from the last. */
    private void addParticleScript(int x, int y, byte[] script) {
        // Relies on scriptCount counting the occupied slots, so a free slot exists whenever the
        // count is below 4.
        if (scriptCount == 4) return;
        scriptCount++;
        int slot = 4;
        while (particleScripts[--slot][0] >= 0) ;
        particleScripts[slot][0] = (short) x; particleScripts[slot][1] = (short) y;
        particleScripts[slot][2] = particleScripts[slot][3] = 0;
        scriptData[slot] = script;
    }

    /**
     * Adds a floating number centred on {@code (x, y)}. Flag bit 0x1000000 prefixes a sign
     * glyph, bit 0x2000000 appends the combo multiplier; the low 24 bits hold the value.
     */
    private void addLabel(int x, int y, int value, int type) {
        if (labelCount == 4) return;
        labelCount++;
        // Follows the same slot rule as addParticleScript, with lifetime 0 marking a free slot.
        int slot = 4, i = 0;
        int flags = value & ~0xFFFFFF, number = value & 0xFFFFFF;
        while (labels[--slot][0] != 0) ;
        // Glyph 10 goes at position 1 and the digits follow it.
        if ((flags & 0x1000000) != 0) {
            i = 1;
            labelTexts[slot][1] = 10;
        }
        CharFont.writeNumber(number, labelTexts[slot], i);
        if ((flags & 0x2000000) != 0) {
            int n;
            // Element 0 is the glyph count. Example: with a count of 3, glyph 10 goes to position
            // 4, chainCount + 1 goes to position 5, and the count becomes 5, all within the 7-byte
            // buffer.
            labelTexts[slot][n = labelTexts[slot][0] + 1] = 10;
            labelTexts[slot][labelTexts[slot][0] = (byte) (n + 1)] = (byte) (chainCount + 1);
        }
        labels[slot][0] = 30;
        // Centres the text horizontally on x, with its bottom at y.
        labels[slot][1] = (short) (x - (fonts[type].measure(labelTexts[slot]) >> 1));
        labels[slot][2] = (short) (y - fonts[type].lineHeight);
        labels[slot][3] = (short) type;
    }

    /** Draws a piece set at {@code (x, y)}, each sprite with its bob offset and optional count. */
    public final void drawPieces(Graphics g, int x, int y, int type) {
        byte[][] pieces = spawnTable[type];
        // Iterates backward, so earlier entries are drawn over later ones.
        for (int i = pieces.length; i-- != 0; ) {
            byte[] e = pieces[i];
            Image img = effectImages[e[2]];
            int dx = x + e[0], dy = y + e[1];
            byte bob = e[4];
            // Bob bits: any of 0x3 moves x, with bit 0 meaning left; any of 0xC moves y, with bit
            // 2 meaning up. Example: bob 6 gives x += itemBobOffset and y -= itemBobOffset.
            if ((bob & 3) != 0) dx += (bob & 1) == 0 ? itemBobOffset : -itemBobOffset;
            if ((bob & 0xC) != 0) dy += (bob & 4) == 0 ? itemBobOffset : -itemBobOffset;
            blit(img, g, dx, dy);

            byte count = e[3];
            if (count != 0) {
                // Element 0 is chosen by the sign of the count and element 1 holds its magnitude.
                // The count is centred under the sprite, 2 pixels below it.
                digitBuf[0] = (byte) (count > 0 ? 1 : 4);
                digitBuf[1] = (byte) Math.abs(count);
                int hdx = dx + (img.getWidth() - fonts[1].measure(digitBuf)) / 2;
                fonts[1].drawText(g, hdx, dy + img.getHeight() + 2, digitBuf);
            }
        }
    }

    /** Repaints the HUD cells whose dirty bits are set. */
    private void drawHud(Graphics g) {
        clipBounds[1] = 0; clipBounds[3] = 16;
        // A full repaint sets all seven cell bits so that every section below redraws.
        if ((dirtyFlags & 0x80) != 0) { // full repaint of the HUD frame
            g.setColor(13757660);
            g.fillRect(0, 0, 176, 15);
            g.setColor(2111560);
            g.drawLine(0, 16, 176, 16);
            g.setColor(2111560);
            g.drawLine(0, 15, 176, 15);
            g.setColor(11589824);
            g.drawLine(60, 0, 60, 14); g.drawLine(79, 0, 79, 14); g.drawLine(119, 0, 119, 14);

            g.setColor(2111560);
            g.drawLine(38, 1, 56, 1); g.drawLine(38, 13, 56, 13);
            g.drawLine(37, 2, 37, 12); g.drawLine(57, 2, 57, 12);
            drawImage(hudImages[0], g, 0, 0);
            dirtyFlags |= 0x7F;
        }
        if ((dirtyFlags & 0x20) != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(13757660);
            g.fillRect(122, 1, 54, 14);
            byte[] t = new byte[7];
            CharFont.writeNumber(score, t, 0); t[0] = 6;
            fonts[1].drawText(g, 122 + (54 - fonts[1].measure(t)) / 2, 1, t);
            // Each section clears its own bit and returns once no bits remain.
            if ((dirtyFlags &= ~0x20) == 0) return;
        }
        if ((dirtyFlags & 0x04) != 0) {
            drawImage(hudImages[3], g, 63, 1);
            short badge;
            if ((badge = badges[2]) != 0) {
                Image q = hudImages[6];
                for (int i = 4; i-- != 0; )
                    if ((badge & (1 << i)) != 0 && (letterTimers[i] >> 1 & 1) == 0) {
                        byte[] r = cellRects[i];
                        int sx, sy;
                        blit(q, g, sx = r[0], sy = r[1], r[2], r[3], sx + 63, sy + 1);
                    }
            }
            if ((dirtyFlags &= ~0x04) == 0) return;
        }
        if ((dirtyFlags & 0x42) != 0) {
            g.setClip(0, 0, 176, 208);
            int f = health;
            // The whole bar is redrawn when health is 5 or when bit 0x40 requests it.
            if (f == 5 || (dirtyFlags & 0x40) != 0) {
                g.setColor(16407624);
                g.fillRect(38, 2, 19, 4);
                g.fillRect(38, 7, 19, 3);
                g.setColor(16746617);
                g.drawLine(38, 6, 56, 6);
                g.setColor(14694177);
                g.fillRect(38, 10, 19, 3);
            }
            if (f != 5) {
                // The covered part starts further right as health rises. Example: f = 3 gives left
                // = 38 + 19 - 8 = 49, covering 8 pixels, while f = 0 covers all 19.
                int left = 38 + (f != 0 ? 19 - 4 * (5 - f) : 0);
                int w = 57 - left;
                g.setColor(11589824);
                g.fillRect(left, 2, w, 2);
                g.drawLine(56, 4, 56, 12);
                g.setColor(13757660);
                g.fillRect(left, 4, w - 1, 9);
            }
            if ((dirtyFlags &= ~0x42) == 0) return;
        }
        if ((dirtyFlags & 0x01) != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(13757660);
            g.fillRect(19, 1, 18, 14);
            byte[] t = new byte[3];
            t[1] = 10;
            CharFont.writeNumber(extraLives, t, 1);
            fonts[1].drawText(g, 19, 1, t);
            if ((dirtyFlags &= ~0x01) == 0) return;
        }
        if ((dirtyFlags & 0x08) != 0) {
            int c = invincibleTimer;
            // the icon blinks while the timer runs low
            drawImage(hudImages[c != 0 && (c >= 75 || (c & 1) == 0) ? 1 : 4], g, 82, 1);
        }
        if ((dirtyFlags & 0x10) != 0) {
            int t = boostTimer;
            drawImage(hudImages[t != 0 && (t >= 75 || (t & 1) == 0) ? 2 : 5], g, 102, 1);
        }
        // The icon sections do not return early, so this clears every remaining bit.
        dirtyFlags = 0;
    }

    private void markCell(int slot) {
        // The lookup key packs the column above the low 7 bits and the row in them. Example: cell
        // 130 with mapWidth 40 is column 10, row 3, giving key 1283.
        short cell = linkCells[slot];
        tileFlags[cell] |= 0x200;
        items[findIndex(itemKeys, (short) ((cell % mapWidth << 7) + cell / mapWidth))][2] = (short) linkValues[slot];
    }

    /** Starts an effect of the given type centred on {@code (x, y)} in the first free slot. */
    private void spawnEffect(int kind, int x, int y) {
        if (effectCount == 8) return;
        // Half the size of the effect type, used to turn the centre point into a top-left corner.
        int w = effectTable[kind][1] >> 1, h = effectTable[kind][2] >> 1;
        if (kind == 3) { // only one of these may run at a time
            if ((pendingFlags & 0x8000) != 0) return;
            pendingFlags |= 0x8000;
            loopingEffectTimer = 8;
            // With the table's 26 by 35 size, w is 13 and h is 17, so this shift is 0.
            x -= 13 - w;
            y -= 17 - h;
        }
        int slot = 8;
        while (slot-- != 0 && effects[slot][0] >= 0) ;
        short[] e;
        (e = effects[slot])[0] = (short) kind;
        e[1] = (short) (x - w);
        e[2] = (short) (y - h);
        e[3] = 0;
        // Element 4 starts at the type's lifetime, and element 3 starts at frame 0.
        e[4] = (short) effectTable[kind][0];
        effectOrder[effectCount++] = (byte) slot;
    }

    private void showHint(int level) {
        byte index;
        // -1 marks a level with no hint text. Otherwise the text index is offset by 9 and flag
        // 0x80 is raised. setIcons runs in either case.
        if ((index = hintSlots[level][0]) != -1) {
            String t = texts[index + 9];
            showDialog(-1, -1, 168, 114, 16776677, hintSlots[level][1], t);
            pendingFlags |= 0x80;
        }
        setIcons(1, -1, 16762475);
    }

    private void showStageSummary() {
        // settings[0] keeps the highest level reached, counted from one, and is only ever raised.
        if (level + 1 > settings[0]) settings[0] = (byte) (level + 1);
        showDialog(4, 10, 168, 188, 16776677, 0, null);
        dialogImageId = -1;
        redrawFlags |= 4;
        setIcons(1, -1, 16762475);
        cursor[3] = 0;
        cursor[2] = 0;
        cursor[0] = 0;
        cursor[1] = -1;
        soundPlayer.stop();
        soundPlayer.play(1, 1);
        // After the dialog, cursor and sound are reset, all state flags are replaced by 0x80
        // alone.
        pendingFlags = 128;
    }

/*
 * Draws a level summary panel and restores a saved game into the screen's fields. drawStageSummary
 * paints the dialog, the level number and a time box, then calls drawRow for four rows. Both use
 * drawBox for the cells and writeNumber to fill byte buffers that fonts[1] draws. loadState reads the
 * savedRecords records in a fixed order, each at fixed or running byte offsets. It only writes into
 * tables, tile flags and objects that must already exist, so the level structures have to be built
 * before it runs.
 */
    private void drawStageSummary(Graphics g) {
        int i;
        // Vertical offset that centres font 0 text in a 23-pixel-high cell.
        int y = (23 - fonts[0].lineHeight) / 2;
        byte[] numberText = new byte[10];
        this.drawImage(dialogImage, g, 94, 18);
        StringBuffer str = new StringBuffer(texts[0]);
        str.append(this.level + 1);
        String s = str.toString();
        fonts[0].drawText(g, 4 + (this.dialogWidth - fonts[0].textWidth(s)) / 2, 72, s);
        g.setClip(0, 0, 176, 208);
        GameScreen.drawBox(g, 12, 18, 52, 23);
        GameScreen.drawBox(g, 12, 40, 52, 23);
        g.setColor(0xC8C593);
        g.drawLine(13, 40, 62, 40);
        this.drawImage(this.iconImages[0], g, 12 + (52 - this.iconImages[0].getWidth()) / 2, 18 + (23 - this.iconImages[0].getHeight()) / 2);
        numberText[2] = 0;
        numberText[3] = 11;
        // levelTicks counts ticks, 25 a second, so 1500 shows 0 at offset 0 and 1 at offset 3.
        CharFont.writeNumber(levelTicks / 25 % 60, numberText, 0);
        CharFont.writeNumber(levelTicks / 1500, numberText, 3);
        fonts[1].drawText(g, 12 + (52 - fonts[1].measure(numberText)) / 2, y + 41, numberText);
        // Draws four rows at y = 92, 117, 142 and 167, each 25 pixels apart.
        for (i = 0; i < 4; ++i) {
            this.drawRow(g, i);
        }
    }

    // Always drawn at x = 12 with a height of 23, whatever x and h say.
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xDFDCAE);
        // The fill starts one pixel in and is w - 2 wide. The side lines then leave the four
        // corner pixels unpainted.
        g.fillRect(13, y, w - 2, 23);
        g.drawLine(12, y + 1, 12, y + 23 - 2);
        g.drawLine(12 + (w - 1), y + 1, 12 + (w - 1), y + 23 - 2);
    }

    private void drawRow(Graphics g, int index) {
        this.clipBounds[3] = 208;
        int y = 92 + index * 25;
        int width = this.dialogWidth - 16;
        int textOffsetY = (23 - fonts[0].lineHeight) / 2;
        byte[] numberText = new byte[10];
        g.setClip(0, 0, 176, 208);
        GameScreen.drawBox(g, 12, y, width, 23);
        g.setColor(0xC8C593);
        // Row 3 is a single label cell, so it has no divider between the icon and count columns.
        if (index != 3) {
            g.drawLine(12 + 46, y + 1, 12 + 46, y + 23 - 2);
        }
        g.drawLine(104, y + 1, 104, y + 23 - 2);
        if (index != 3) {
            // Row 0 uses an item icon, and rows 1 and 2 use icon images 1 and 2.
            Image img = index == 0 ? this.itemImages[1] : (index == 1 ? this.iconImages[1] : this.iconImages[2]);
            this.drawImage(img, g, 12 + (46 - img.getWidth()) / 2, y + (23 - img.getHeight()) / 2);
            CharFont.writeNumber(this.scoreLists[index].length, numberText, 0);
            // Byte 0 gives the offset after the written count. Code 12 goes there as a separator
            // before the second number.
            numberText[numberText[0] + 1] = 12;
            // A negative cursor[1] shows as 0. Any other value is shown one higher.
            CharFont.writeNumber(this.cursor[1] < 0 ? 0 : this.cursor[1] + 1, numberText, numberText[0] + 1);
            fonts[1].drawText(g, 12 + 46 + (46 - fonts[1].measure(numberText)) / 2, y + textOffsetY, numberText);
        } else {
            fonts[0].drawText(g, 12 + (46 - fonts[0].textWidth(texts[1])) / 2, y + textOffsetY, texts[1]);
        }
        // Rows 0–2 show cursor[2], and row 3 shows cursor[3]. The value is centred in the space
        // left after the two 46-pixel columns.
        CharFont.writeNumber(this.cursor[index != 3 ? 2 : 3], numberText, 0);
        fonts[1].drawText(g, 104 + (width - 46 - 46 - fonts[1].measure(numberText)) / 2, y + textOffsetY, numberText);
    }

    // Restores the saved game from savedRecords.
    private void loadState() {
        byte[] data = this.savedRecords[0];
        // Bits 0x9e00 are always cleared from the restored flag word.
        this.pendingFlags = this.readInt(data, 1) & ~0x9e00;
        this.pauseTimer = this.readShort(data, 5);
        this.cursorX = this.readShort(data, 17);
        this.cursorY = this.readShort(data, 19);
        data = this.savedRecords[1];
        this.actorState[7] = data[2];
        this.actorState[8] = data[3];
        this.actorState[9] = data[4];
        this.actorState[10] = data[5];
        this.actorState[13] = data[6];
        this.actorState[14] = data[7];
        this.actorState[15] = data[8];
        this.actorState[12] = 3;
        this.jumpRow = data[17];
        this.animStep = data[18];
        this.animDelay = data[19];
        this.jumpRise = data[20];
        // Mode 0 restores a state from two bytes, and any other mode restores only a pose from
        // byte 0.
        if (this.mode == 0) {
            this.setState(data[0], data[1]);
        } else {
            this.setPose(data[0]);
        }
        this.animator.setPosition(this.readShort(data, 13), this.readShort(data, 15));
        this.animator.setMirrored(data[34] != 0);
        this.stateFlags = this.readInt(data, 9);
        this.score = this.readInt(data, 21);
        this.health = data[25];
        this.extraLives = data[26];
        this.chainCount = data[27];
        this.actionTimer = this.readShort(data, 28);
        this.invincibleTimer = this.readShort(data, 30);
        this.boostTimer = this.readShort(data, 32);
        this.ladderIndex = data[35];
        this.barIndex = data[36];
        data = this.savedRecords[0];
        // The player and camera are restored from record 0 before updateViewport, so the scroll
        // works from the loaded positions.
        Camera.viewX = this.readShort(data, 7);
        Camera.viewY = this.readShort(data, 9);
        this.cameraX = this.readShort(data, 11);
        this.cameraY = this.readShort(data, 13);
        this.lookDownOffset = this.readShort(data, 15);
        this.updateViewport();
        data = this.savedRecords[2];
        this.scoreCounts[0] = data[0];
        this.scoreCounts[1] = data[1];
        this.scoreCounts[2] = data[2];
        this.levelTicks = this.readInt(data, 3);
        // Shorts follow byte 7 in list order with no gaps. For counts 2, 1 and 0, list 0 reads
        // offsets 7 and 9 and list 1 reads 11. Each scoreLists array must hold at least its count.
        int offset = 7;
        for (int i = 0; i < 3; ++i) {
            for (int k = 0; k < this.scoreCounts[i]; ++k) {
                this.scoreLists[i][k] = this.readShort(data, offset);
                offset += 2;
            }
        }
        data = this.savedRecords[3];
        this.goalReached = data[0];
        // Which counter byte 1 restores depends on goalType. goalType 3 also reads a short at offset 2.
        if (this.goalType == 1) {
            this.counters[2] = data[1];
        } else if (this.goalType == 2) {
            this.counters[4] = data[1];
        } else if (this.goalType == 3) {
            this.counters[5] = data[1];
            this.counters[6] = this.readShort(data, 2);
        }
        data = this.savedRecords[4];
        for (int i = 0; i < 2; ++i) {
            this.linkCells[i] = this.readShort(data, i << 1);
        }
        // One bit per item; a cleared bit means the item is gone.
        int item = 0;
        // Item bits start at byte 4, after the two link-cell shorts, and go low bit first. An item
        // at (66, 44) with mapWidth 10 clears bit 0x200 on tile 3 + 2 * 10 = 23.
        for (int i = 4; i < data.length; ++i) {
            byte bits = data[i];
            int bit = 0;
            while (bit < 8 && item < this.items.length) {
                if ((bits & 1 << bit) == 0) {
                    this.items[item][2] = -1;
                    this.tileFlags[this.items[item][0] / 22 + this.items[item][1] / 22 * this.mapWidth] &= ~0x200;
                }
                ++item;
                ++bit;
            }
        }
        data = this.savedRecords[5];
        this.badges[2] = this.readShort(data, 3);
        if (this.platforms != null) {
            data = this.savedRecords[6];
            // Byte 0 is a single value, then each entry takes 6 bytes: two signed bytes and two
            // shorts.
            this.platformCache[0] = data[0];
            offset = 1;
            for (int i = 0; i < this.platforms.length; ++i) {
                this.platforms[i][3] = data[offset];
                this.platforms[i][4] = data[offset + 1];
                this.platforms[i][5] = this.readShort(data, offset + 2);
                this.platforms[i][6] = this.readShort(data, offset + 4);
                offset += 6;
            }
        }
        if (this.lifts != null) {
            data = this.savedRecords[7];
            this.liftCache[0] = data[0];
            offset = 1;
            for (int i = 0; i < this.lifts.length; ++i) {
                this.lifts[i][3] = data[offset];
                this.lifts[i][4] = data[offset + 1];
                this.lifts[i][5] = this.readShort(data, offset + 2);
                this.lifts[i][6] = this.readShort(data, offset + 4);
                offset += 6;
            }
        }
        // Falling blocks are packed one bit each, like doors. A cleared bit empties the slot and
        // clears flags 0x4001 on its tile.
        if (this.fallingBlocks != null) {
            data = this.savedRecords[8];
            int slot = 0;
            for (int i = 0; i < data.length; ++i) {
                byte bits = data[i];
                int bit = 0;
                while (bit < 8 && slot < this.fallingBlocks.length) {
                    if ((bits & 1 << bit) == 0) {
                        this.fallingBlocks[slot][2] = 0;
                        this.tileFlags[this.fallingBlocks[slot][0] / 22 + this.fallingBlocks[slot][1] / 22 * this.mapWidth] &= ~0x4001;
                    }
                    ++slot;
                    ++bit;
                }
            }
        }
        if (this.blockSlots != null) {
            data = this.savedRecords[9];
            this.animTick = this.readShort(data, 0);
            offset = 2;
            for (int i = 0; i < this.blockSlots.length; ++i) {
                // Entries have variable length. If the high bit is clear, one byte holds the
                // state. If it is set, the state byte is followed by a short for column 3.
                if ((data[offset] & 0x80) == 0) {
                    this.blockSlots[i][2] = data[offset];
                    ++offset;
                } else {
                    this.blockSlots[i][2] = (short)(data[offset] & ~0x80);
                    this.blockSlots[i][3] = this.readShort(data, offset + 1);
                    offset += 3;
                }
                short cell = this.blockSlots[i][4];
                // Tile bit 1 follows bit 0x40 of the restored state, so the tile flag stays in
                // step with the slot.
                if ((this.blockSlots[i][2] & 0x40) != 0) {
                    this.tileFlags[cell] |= 1;
                } else {
                    this.tileFlags[cell] &= ~1;
                }
            }
        }
        if (this.gates != null) {
            data = this.savedRecords[10];
            offset = 0;
            for (int i = 0; i < this.gates.length; ++i) {
                byte value = data[offset];
                this.gates[i][3] = (short)(value & ~0x80);
                // With the high bit clear, only bit 0 is kept and column 2 becomes 11 or 41. With
                // it set, the next byte holds column 2 and the gate's index is added to
                // movingGates.
                if ((value & 0x80) == 0) {
                    ++offset;
                    this.gates[i][2] = (short)((value & 1) == 0 ? 41 : 11);
                } else {
                    this.gates[i][2] = data[offset + 1];
                    offset += 2;
                    this.movingGates[this.movingGateCount++] = (byte)i;
                }
                // This overwrites the whole flag word of the tile one row above the gate. It
                // becomes 0 when value bit 0 or bit 2 is set, otherwise 2.
                this.tileFlags[this.gates[i][0] / 22 + (this.gates[i][1] / 22 - 1) * this.mapWidth] = (short)((value & 5) != 0 ? 0 : 2);
            }
        }
        if (this.switches != null) {
            data = this.savedRecords[11];
            this.switchIndex = data[0];
            this.delayState[1] = data[3];
            this.delayState[0] = this.readShort(data, 1);
            // A stored delay of -1 means no clock is running, so updateClock is skipped.
            if (this.delayState[0] != -1) {
                this.updateClock(0);
            }
            offset = 4;
            // Each switch entry takes one byte, starting at byte 4 after the switch index and
            // the delay fields.
            for (int i = 0; i < this.switches.length; ++i) {
                this.switches[i][2] = data[offset++];
            }
        }
        if (this.buttons != null) {
            data = this.savedRecords[12];
            int buttonIndex = 0;
            for (int i = 0; i < data.length; ++i) {
                byte bits = data[i];
                // Each button gets one bit, low bit first. The bit is stored in column 3 as 0 or
                // 1.
                for (int bit = 0; bit < 8 && buttonIndex < this.buttons.length; ++bit) {
                    this.buttons[buttonIndex++][3] = (short)((bits & 1 << bit) != 0 ? 1 : 0);
                }
            }
        }
        if (this.enemies != null) {
            int stateOffset = 0;
            for (int i = 0; i < this.enemies.length; ++i) {
                // All enemies read from the same buffer, and each call returns where the next one
                // starts. Enemies must therefore be restored in the same order they were saved.
                stateOffset = this.enemies[i].readState(this.savedRecords[13], stateOffset);
            }
        }
    }

}
