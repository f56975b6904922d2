/*
 * A game screen built on DialogMenuScreen that holds the lookup tables and images for play, maps
 * four numeric keys to input bits, and loads or drops image sets as play moves between levels.
 * startLevel sets levelIndex and mode to -1 and picks the level. loadLevelImages then loads only
 * when level / 5 names a new group, and it records that group in levelIndex, which
 * loadPlayerImages needs for any mode other than 0. unloadLevelImages and releaseAllImages drop
 * two separate groups of references, then call System.gc so the memory can be reclaimed before the
 * next set is loaded. initTables fills fixed digit buffer entries and derives jumpLimits from
 * jumpTables.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {
	private int spareX;
	private int[] slotValues = new int[4];
	/**
	 * One row per level group, read by loadLevelImages as image indices: columns 0 and 1 for
	 * bigImages, 2 for blockImages2, 3 for arrowImages, 4 for exitImages, where -1 skips them, 5
	 * for both sparkImages and 6 for enemyImage.
	 */
	private static final byte[][] frameOffsets = {{0, 2, 4, 8, -1, 12, 16}, {0, 2, 4, 8, 18, 12, 16}, {0, 2, 4, 8, -1, 12, 16}};
	/**
	 * Per group, the number inserted into the Tls resource name that fills poseImages; each row
	 * has one entry, so poseImages always holds one image.
	 */
	private static final byte[][] tileSheetIndex = {{0}, {2}, {4}};
	private static final int[] levelColors = {10543609, 16775599, 16437213};
	private Image[] frameImages;
	private int spareY;
	private int spareZ;
	private static final short[] stripOffsets = {0, 59, 117};
	private static final byte[] stripWidths = {59, 58, 59};
	private Image panelImage;
	private byte[][] pairTable = new byte[3][2];
	private Image[] hudImages = new Image[7];
	private static final byte[][] quadrantRects = {{0, 0, 6, 6}, {6, 0, 7, 6}, {0, 6, 6, 7}, {6, 6, 7, 7}};
	private int spareA;
	private byte[] stepFlags = new byte[4];
	private int spareB;
	private Image[] iconImages = new Image[4];
	/**
	 * Not final, so textual order matters: VISIBLE_ROWS reads it during static initialisation and
	 * gets 9 (192 / 22 = 8, remainder 16), and each new screen passes its current value to its
	 * Backdrop.
	 */
	public static int playHeight = 192;
	private static int HEIGHT = 104;
	private int viewX;
	private int viewY;
	private int viewStep;
	private Image[] poseImages;
	private EffectList effectList = new EffectList();
	private Backdrop backdrop = new Backdrop(10, 176, playHeight);
	private short[] tileFlags;
	private int tickCount;
	private int frameCount;
	private int stageTimer;
	private int bonusTimer;
	private int mode;
	private int level;
	/**
	 * The loaded level group, equal to level / 5; -1 means none is loaded, which forces
	 * loadLevelImages to load and makes loadPlayerImages index out of bounds outside mode 0.
	 */
	public int levelIndex;
	private static final byte[][] animPairs = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {3, 0}, {4, 0},
			{4, 1}, {5, 0}, {5, 1}, {6, 0}, {6, 1}};
	// playHeight divided by 22, rounded up
	private static final int VISIBLE_ROWS = playHeight / 22 + (playHeight % 22 == 0 ? 0 : 1);
	private int rowOffset;
	private int colOffset;
	private int[] scoreParts = new int[4];
	private int comboCount;
	private byte blinkTimer;
	private byte blinkState;
	private static byte[][] rewardTable = {{0, 0, 0}, {3, 2, 1}, {5, 4, 1}, {7, 4, 3}};
	private short[] counters;
	private short[] stripPositions = new short[3];
	private byte pendingAction;
	private int flags;
	private static final byte[][] openerBoxes = {{24, 33, 10, 20, -7, -18, 9, 11}, {25, 33, 10, 20, -9, -18, 11, 10},
			{20, 20, 10, 8, -9, -8, 9, 10}, {20, 35, 16, 18, -13, -18, 2, 15}, {20, 35, 12, 20, -10, -18, 4, 13},
			{27, 28, 13, 16, -9, -14, 10, 9}, {24, 26, 12, 11, 0, 0, 0, 0}, {25, 29, 12, 20, -14, -18, 14, 8},
			{20, 31, 9, 21, -8, -14, 9, 9}, {21, 26, 8, 13, -7, -12, 10, 12}, {22, 31, 10, 18, -9, -17, 7, 11},
			{22, 26, 11, 14, -10, -13, 9, 10}, {30, 18, 20, 3, -19, -2, 8, 11}};
	/**
	 * Only the row count per group is used here: loadPlayerImages allocates 4, 3 or 4 player
	 * images for groups 0, 1 and 2.
	 */
	private static final byte[][][] levelTiles = {{{32, 38, 16, 23, -10, -20, 13, 13}, {39, 36, 9, 13, 3, -11, 27, 13},
			{36, 28, 16, 13, -6, -12, 17, 14}, {36, 39, 27, 15, -25, -14, 0, 16}},
			{{32, 35, 16, 22, -8, -20, 10, 10}, {31, 40, 14, 24, -7, -22, 12, 10}, {35, 29, 18, 16, -5, -14, 14, 10}},
			{{32, 34, 16, 21, -11, -19, 12, 10}, {34, 39, 9, 18, 0, -13, 21, 11}, {35, 27, 16, 14, -6, -12, 15, 11},
			{39, 34, 29, 13, -24, -10, 0, 11}}};
	private static final byte[][][] animSequences = {{{0, 6, 4}, {0, 7, 5}},
			{{0, 8, 5}, {0, 8, 4}, {0, 8, 5}, {0, 8, 5}, {0, 8, 4}, {0, 8, 5}},
			{{12, 10, 0}, {13, 11, 9}, {14, 1, 12}, {15, 0, 2}}, {{6, 2, 1}, {6, 2, 1}, {6, 2, 1}, {6, 2, 1}},
			{{2, 1, 4}, {2, 1, 5}, {2, 1, 4}, {2, 1, 5}}, {{1, 15, 4}, {1, 15, 3}, {1, 15, 4}, {1, 16, 5}},
			{{2, 6, 3}, {2, 6, 9}}, {{11, 6, 4}, {8, 6, 4}, {9, 6, 5}, {10, 7, 4}}, {{5, 8, 8}, {5, 7, 8}}, {{4, 4, 4}},
			{{7, 2, 2}, {7, 2, 2}}, {{2, 2, 2}}, {{3, 2, 8}}};
	private Image[] playerImages;
	private Cursor animator;
	private Cursor enemyAnimator;
	private int cursorX;
	private int cursorY;
	private int cursorFrame;
	/**
	 * Filled by initTables and sized from jumpTables, which is static and so already set even
	 * though it is declared further down.
	 */
	private short[] jumpLimits = new short[jumpTables.length];
	private byte jumpPhase;
	private byte jumpStep;
	private byte fallStep;
	private byte landStep;
	/**
	 * Each row is a run of (count, step) pairs that initTables multiplies and sums into
	 * jumpLimits.
	 */
	private static final byte[][] jumpTables = {{6, 5, 1, 4, 1, 3, 1, 2}, {4, 5, 1, 4, 1, 3, 1, 2}, {3, 5, 1, 4, 1, 3, 1, 2}};
	private static final byte[][] fallTables = {{4, 5, 2, 4, 1, 3, 1, 2}, {1, 4, 1, 3, 1, 2}};
	private byte[] tileBuffer = new byte[16];
	private int playerX;
	private int playerY;
	private int playerVX;
	private int playerVY;
	private int playerState;
	private int playerFrame;
	private int playerTimer;
	private int playerDir;
	/**
	 * Row 0 is rewritten at run time by loadLevelImages: final fixes only the array reference, not
	 * its contents.
	 */
	private static final byte[][] blockRects = {{2, 0, 0, 4}, {2, 22, 20, 3}, {2, 19, 18, 5}, {1, 26, 35, 4}};
	private Image[] blockImages = new Image[4];
	private short[][] particles = new short[8][5];
	private byte[] particleTypes = new byte[8];
	private int particleCount;
	private int effectCount;
	private short[][] layerData = new short[3][];
	private int[] layerOffsets = new int[3];
	private int layerCount;
	private short[] hudValues = new short[4];
	private Image bonusImage;
	private Image titleImage;
	private static final byte[] hudOffsets = {0, 9, 5, 11};
	private static final byte[][] itemSpecs = {{0, 5, 4, 8}, {1, 2, 4, 8}, {10, 3, 4, 8}, {11, 5, 4, 24}, {12, 0, 4, 8},
			{5, 2, 4, 10}, {2, 2, 4, 8}, {3, 3, 0, 4}, {4, 3, 2, 4}, {1, 2, 4, 1}, {2, 2, 4, 1}, {6, 4, 0, 19},
			{7, 2, 0, 24}, {7, 2, 4, 17}, {8, 2, 0, 1}, {9, 12, 0, 24}, {9, 50, 0, 24}, {1, 2, 0, 8}};
	private static final byte[][] bonusSpecs = {{0, 1, 0, 16}, {3, 1, 0, 40}, {1, 1, 0, 64}, {0, 1, 0, 17}, {3, 1, 0, 33},
			{1, 1, 0, 65}, {2, 1, 0, 24}};
	private static final byte[][] levelCounts = {{3, 2, 4, 3, 3, 3, 3}, {2, 0, 3, 2, 0, 2, 2}, {3, 2, 4, 3, 3, 3, 3}};
	private static final int[][] frameLists = {{0, 1}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
			{0, 1, 2, 3}, {0, 1}, {0, 1, 2, 3}, {0, 1}, {0}, {0, 1}, {0}, {0}};
	private static final int[][][] attackFrames = {{{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
			{0, 1, 2, 3}, {0}}, {{0, 1, 2, 3}, null, {0, 1}, {4}, null, {2}, {0}},
			{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0}}};
	private static final byte[][][][] hitOffsets = {{{{-11, 0}, {10, 0}, {-5, 0}, {4, 0}}, {{-8, -8}, {7, 7}},
			{{-11, 0}, {10, 0}, {-5, 0}, {4, 0}}, {{-8, 8}, {7, -7}}},
			{{{-7, 0}, {7, 0}}, {{-8, -8}, {11, 4}}, {{-8, 0}, {7, 0}}},
			{{{-11, 0}, {12, 0}, {-5, 0}, {4, 0}}, {{-6, -6}, {7, 7}}, {{-11, 0}, {11, 0}, {-5, 0}, {4, 0}},
			{{-6, 6}, {7, -7}}}};
	private static final byte[] arcPoints = {0, 6, 3, 9, 6, 10, 10, 11, 13, 11, 16, 11, 19, 10, 22, 9, 25, 6, 22, 2, 19, 1,
			15, 0, 12, 0, 9, 0, 6, 1, 3, 2};
	private int arcIndex;
	private Image[] lifeImages = new Image[2];
	/**
	 * Per group: a negative value skips gaugeFrame, 0 loads index pair 12/13 and 1 loads 14/15.
	 */
	private static final byte[] facingSigns = {0, -1, 1};
	private static final byte[] easeTable = {0, 0, 2, 0, 4, 1, 6, 1, 8, 2, 9, 2, 10, 3, 11, 3, 12, 4, 13, 5, 14, 6, 15, 7, 16,
			8};
	private Image gaugeFrame;
	private Image gaugeImage;
	private int gaugeValue;
	private short[][] cells;
	private short[] cellMap;
	private Image shadowImage;
	private short cellX;
	private short cellY;
	private byte cellRows;
	private byte cellCols;
	private short[][] entityIndex;
	private short[][] overlayLayer;
	private static final byte[][] tilePairs = {{16, 5}, {16, 4}, {16, 0}, {18, 0}, {18, 4}, {20, 0}, {22, 0}, {16, 2},
			{24, 0}};
	private Image[] levelImages;
	private static final byte[][][] decorSpecs = {{{0, 0, 0, 4, 1}}, {{0, 0, 1, 6, 2}}, {{0, 0, 2, 2, 4}}, {{0, 0, 3, 3, 6}},
			{{0, 0, 4, 9, 10}}, {{0, 0, 5, 8, 8}}, {{0, 0, 7, 8, 8}}, {{0, 0, 6, 5, 8}},
			{{0, 0, 2, 2, 4}, {14, 0, 6, 8, 8}}, {{0, 0, 5, 5, 8}}, {{0, 0, 8, -3, 6}}};
	private byte[] digitBuf = new byte[5];
	private short[][] effectLayer;
	public short[][] collisionMap;
	private static final int[][] bgColors = {{8812376, 12497043}, {8812376, 12497043}, {3626088, 6318465}};
	private short[] ladderKeys;
	private short[][] ladderList;
	private int ladderCount;
	private int coinCount;
	private int coinTotal;
	private short[] coinKeys;
	private short[][] coinList;
	private int crateCount;
	private int hitCount;
	private short[] crateKeys;
	private short[][] crateList;
	private short[] crateState = new short[4];
	private int cellCount;
	private short[] hitIndexB;
	private short[][] cells2;
	private short[] floorState = new short[4];
	private int floorCount;
	private Image[] bigImages = new Image[2];
	private short[] itemIndex;
	private short[][] floorBounds;
	private byte itemState;
	private Image[] exitImages = new Image[2];
	private int itemCount;
	private int bubbleCount;
	private short[][] bubbleSlots;
	private short[] pickupIndex;
	private int pickupCount;
	private byte[] pickupFlags = new byte[4];
	private int blockCount;
	private Image[] arrowImages = new Image[3];
	private short[][] blockSlots;
	private Image[] blockImages2 = new Image[3];
	private int groupCount;
	private int groupIndex;
	private int groupX;
	private int groupY;
	private byte[][] groups;
	private short[] doorState = new short[3];
	private short[][] doorTable;
	private short[] doorIndex;
	private byte doorCount;
	private Image[] itemImages = new Image[15];
	private int doorTimer;
	private int doorFrame;
	private static final byte[] doorFrames = {8, 9};
	private short[] doorPos = new short[2];
	private static final short[] scoreValues = {80, 10, 150, 50, 200, 20, 0, 0, 0, 0, 0, 0, 0, 150, 150, 150, 150};
	private short[][] boxes = new short[4][4];
	private int boxCount;
	private byte[][] boxData = new byte[4][];
	private short[][] sparkList = new short[8][3];
	private int sparkCount;
	private Image sparkImage;
	private static final byte[] zeroPair = {0, 0};
	private static final byte[] sparkOffsets = {-6, -5, 7, 6, 0, 7, 0, 5};
	private short[][] dialogs = new short[4][4];
	private int dialogCount;
	private byte[][] dialogData = new byte[4][7];
	/**
	 * Per group, three counts whose sum sizes spriteImages; loadLevelImages loads only the last
	 * setup[2] of those slots.
	 */
	private static final byte[][] difficultyTable = {{12, 2, 0}, {12, 2, 3}, {12, 2, 3}};
	private static final byte[][][] exitRects = {{{0, 1, 20, 15}, {0, 3, 21, 18}}, {{1, 1, 19, 15}, {1, 3, 20, 18}},
			{{1, 1, 19, 15}, {1, 0, 19, 13}}};
	private static final byte[][] tileOrder = {{0, 1, 2, 3, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 7, 8, 9}};
	private short[][][] backgroundLayers = new short[2][][];
	private Image[] spriteImages;
	private byte[][][] pathIndices = new byte[2][][];
	private byte[] pathCounts;
	private short[][] markPool = new short[18][5];
	/**
	 * Largest width among the sprites loaded at the tail of spriteImages; reset to 0 before that
	 * loop.
	 */
	private int orbitWrapX;
	/**
	 * Largest height among those same tail sprites, tracked alongside orbitWrapX.
	 */
	private int maxIndex;
	private int orbitX;
	private int orbitY;
	private byte[][] clockBufs = new byte[2][6];
	private short[] clockPos = new short[2];
	private int enemyTotal;
	private short[][] enemyList;
	private Image enemyImage;
	private short[] enemyKeys;
	private byte stepCount;
	private byte animTimer2;
	private short[] delayState = new short[2];
	private short[][] marks;
	private Image[] sparkImages = new Image[2];
	private byte[] activeSwitches = new byte[4];
	private int markCount;
	private short[][] buttons;
	private Image[] buttonImages3 = new Image[2];
	private Enemy enemies[];
	private short[][] paths;
	private short[][] pathBounds;
	private byte[] enemyOrder;
	private int enemyCount;
	private static short[] scrollOffsets = {88, 116, 58, 138, 138, 69};

	public GameScreen(GameHost host) {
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
		int j = jumpTables.length;
		// Row 0 gives 6*5 + 1*4 + 1*3 + 1*2 = 39, and rows 1 and 2 give 29 and 24. The inner loop
		// steps back two at a time from the end, so every row needs an even length.
		while (j-- != 0) {
			int aux = 0;
			for (int k = jumpTables[j].length; k != 0; k -= 2) {
				aux += jumpTables[j][k - 2] * jumpTables[j][k - 1];
			}
			jumpLimits[j] = (short) aux;
		}
	}

	public final void onStop() {
		super.onStop();
		// 0x7f80 covers bits 7 to 14, and the menu opens only when none of them is set. Because
		// 0x200 lies in that range, a second stop does not open it again; if showMenu throws, the
		// bit stays clear and the next stop retries.
		if ((this.stateBits & 0x7f80) == 0) {
			try {
				showMenu(2, 90, 16762475);
				this.stateBits |= 0x200;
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
			// A press turns the bits on in enabledMask and clears them from pausedMask and
			// lockMask.
			this.enabledMask |= bits;
			this.pausedMask &= ~bits;
			lockMask &= ~bits;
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
			// A release clears the bits from all three masks, so releasing either key 1 or key 3
			// clears the shared bit 1 even while the other key is held.
			this.enabledMask &= ~bits;
			this.pausedMask &= ~bits;
			lockMask &= ~bits;
		} else {
			super.keyReleased(key);
		}
	}

	public final void releaseResources() {
		// Only the sound player is reset; loaded images are kept.
		soundPlayer.reset();
	}

	public final void startLevel(final int optionChoice) {
		levelIndex = -1; mode = -1; // forces the level images to be reloaded

		// progress is raised between loads, and these images are loaded whichever choice is made.
		progress = 40;
		bonusImage = loadImage(4, 5, 0);
		progress = 60;
		buttonImages[1] = loadImage(5, 7, 0);
		buttonImages[3] = loadImage(5, 7, 1);

		// Choice 0 resets the sound and takes the level from optionData[0][0]. Any other choice
		// starts at level 0 and rounds settings[0] down to a multiple of 5, so 13 becomes 10 (13 /
		// 5 * 5).
		if (optionChoice == 0) {
			soundPlayer.reset();
			flags = 1;
			level = optionData[0][0];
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
		// levelTiles[levelIndex], so loadLevelImages must have set levelIndex first.
		if (mode == 0) {
			playerImages = new Image[14];
			for (int i = 0; i < 14; ++i) {
				playerImages[i] = Image.createImage("/gfx_B/PlFrSet" + i + ".png");
			}
		} else {
			playerImages = new Image[levelTiles[levelIndex].length]; progress = 41 + levelIndex;
			for (int i = 0; i < playerImages.length; ++i) {
				// Image i uses the index pair (2i, 2i+1), so i = 2 loads 4 and 5.
				playerImages[i] = loadImage(i << 1, (i << 1) + 1, 0);
			}
		}
		// The Cursor is built on the first image, so at least one image must have loaded.
		animator = new Cursor(playerImages[0]);
	}

	private void loadLevelImages() throws IOException {
		// five levels share one image set
		int level;
		// Levels 5 to 9, for example, give group 1; a call for the already loaded group returns
		// without reloading.
		if ((level = this.level / 5) == levelIndex) {
			return;
		}
		unloadLevelImages();
		// levelIndex is set before any load, so if a load throws, a later call for the same group
		// returns early with the set incomplete.
		levelIndex = level;

		progress = 44;
		blockImages[0] = loadImage(level << 1, (level << 1) + 1, 0);

		// Frame width is the sheet width divided by blockRects[0][3] (4), and frame height is the
		// sheet height. Both are stored as bytes, so values above 127 wrap.
		blockRects[0][1] = (byte) (blockImages[0].getWidth() / blockRects[0][3]);
		blockRects[0][2] = (byte) (blockImages[0].getHeight());
		progress = 30 + level;
		byte offsets[] = frameOffsets[level];
		bigImages[0] = loadImage(offsets[0], offsets[0] + 1, 0);
		bigImages[1] = loadImage(offsets[1], offsets[1] + 1, 0);
		sparkImages[0] = loadImage(offsets[5], offsets[5] + 1, 0);
		sparkImages[1] = loadImage(offsets[5] + 2, offsets[5] + 3, 0);
		enemyImage = loadImage(offsets[6], offsets[6] + 1, 0);
		for (int i = 3; i-- != 0; ) {
			// All three arrow images share the second index offsets[3] + 3; blockImages2 below
			// likewise shares offsets[2] + 3.
			arrowImages[i] = loadImage(offsets[3] + i, offsets[3] + 3, 0);
		}
		for (int i = 3; i-- != 0; ) {
			blockImages2[i] = loadImage(offsets[2] + i, offsets[2] + 3, 0);
		}

		int exit;
		// Only group 1 has an exit offset (18), so the other groups leave exitImages null.
		if ((exit = offsets[4]) != -1) {
			exitImages[0] = loadImage(exit, exit + 1, 0);
			exitImages[1] = loadImage(exit + 2, exit + 3, 0);
		}

		byte setup[] = difficultyTable[level];
		spriteImages = new Image[setup[0] + setup[1] + setup[2]];

		// Group 0 gives 12+2+0 = 14 slots and loads none of them here. Groups 1 and 2 give 17
		// slots and load slots 14 to 16 from pairs (4,5), (6,7) and (8,9), since j starts at
		// setup[1] * 2. The other slots stay null here.
		if (setup[2] != 0) { // the last setup[2] sprites also set the largest sprite size
			orbitWrapX = 0; maxIndex = 0;
			progress = (level << 1) + 1;
			for (int i = spriteImages.length - setup[2], j = setup[1] << 1; i < spriteImages.length; ++i, j += 2) {
				spriteImages[i] = loadImage(j, j + 1, 0);
				if (spriteImages[i].getWidth() > orbitWrapX) {
					orbitWrapX = spriteImages[i].getWidth();
				}
				if (spriteImages[i].getHeight() > maxIndex) {
					maxIndex = spriteImages[i].getHeight();
				}
			}
		}
		int facing;
		if ((facing = facingSigns[level]) >= 0) {
			progress = 40;
			// Group 1 has -1, so gaugeFrame stays null as unloadLevelImages left it.
			int frame = facing == 0 ? 12 : 14;
			gaugeFrame = loadImage(frame, frame + 1, 0);
		}

		int count = tileSheetIndex[level].length;
		poseImages = new Image[count];
		while (count-- != 0) {
			poseImages[count] = Image.createImage("/gfx_B/B/Tls" + tileSheetIndex[level][count] + ".png");
		}
		System.gc();
	}

	private void unloadLevelImages() {
		// Drops every image that loadLevelImages fills and resets levelIndex to -1, so the next
		// load cannot return early.
		poseImages = null;
		blockImages[0] = null;
		gaugeFrame = null;
		bigImages[1] = null;
		bigImages[0] = null;
		sparkImages[1] = null;
		sparkImages[0] = null;
		spriteImages = null;
		enemyImage = null;
		exitImages[1] = null;
		exitImages[0] = null;
		arrowImages[2] = null;
		arrowImages[1] = null;
		arrowImages[0] = null;
		for (int i = 3; i-- != 0; ) {
			blockImages2[i] = null;
		}
		levelIndex = -1;

		System.gc();
	}

	private void releaseAllImages() {
		// The do-while tests i-- after each pass, so it clears indices 2, 1 and 0 before stopping
		// at -1.
		int i = 2;
		do {
			layerData[i] = null;
		} while (i-- != 0);
		overlayLayer = null;
		entityIndex = null;
		// Drops the per-level map data, lists and a few images; the level-group images are left to
		// unloadLevelImages.
		backdrop.reset();
		tileFlags = null;
		counters = null;
		iconImages[3] = null;
		cells = null;
		cellMap = null;
		levelImages = null;
		effectLayer = null;
		coinList = null;
		ladderList = null;
		ladderKeys = null;
		ladderKeys = null;
		cells2 = null;
		crateList = null;
		hitIndexB = null;
		crateKeys = null;
		floorBounds = null;
		itemIndex = null;
		bubbleSlots = null;
		pickupIndex = null;
		blockSlots = null;
		groups = null;
		marks = null;
		hudImages[6] = null;
		itemImages[14] = null;
		doorTable = null;
		doorIndex = null;
		pathCounts = null;
		// This loop tests before its body, so it clears indices 1 and 0 of both arrays.
		for (i = 2; i-- != 0; ) {
			pathIndices[i] = null;
			backgroundLayers[i] = null;
		}
		enemyList = null;
		enemyKeys = null;
		buttons = null;
		for (i = buttonImages3.length; i-- != 0; ) {
			buttonImages3[i] = null;
		}
		pathBounds = null;
		paths = null;
		enemies = null;
		enemyOrder = null;
		collisionMap = null;
		System.gc();
	}

}
