/*
 * Loads and releases the images and level data for the play screen. setMode sets loadedZone and
 * mode to -1 and sets up either a new game or a continued one. loadLevelImages then loads a zone's
 * graphics (zone = level / 5) only when that zone differs from loadedZone. loadPlayerImages
 * builds the player from frames chosen by mode and loadedZone. Loaders set the inherited imageSet
 * before each group of loadImage calls. unloadLevelImages drops the zone graphics, releaseAll
 * drops per-level data arrays, and both end with System.gc().
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen
{
    /**
     * One row per zone; the columns give the first image index for lift 0, lift 1, traps, falling blocks,
     * doors (-1 means none), gates and lever, as read in loadLevelImages.
     */
    private static final byte[][] frameIndexTable = {
        {0, 2, 4, 8, -1, 12, 16},
        {0, 2, 4, 8, 18, 12, 16},
        {0, 2, 4, 8, -1, 12, 16}
    };
    /* tile set ids (Tls files) per graphic set */
    private static final byte[][] tileSheetIndex = {{0, 1}, {2, 3}, {4, 5}};
    private Image[] hudImages = new Image[7];
    private Image[] iconImages = new Image[3+1];
    private static final byte[][] tileAnimRanges = {
        //per tile set: number of animated tiles, index of the first one in the animation table
        /*A*/ {0, -1},//Anim ist leer
        /*B*/ {0, -1},//Anim ist leer
        /*C*/ {20, 0},
        /*D*/ {0, -1},//Anim ist leer
        /*E*/ {0, -1},//Anim ist leer
        /*F*/ {0, -1}//Anim ist leer
    };
    /**
     * Per animated tile: {frame count, ticks per frame - 1, tile ids of the frames}. The 20 tiles
     * of set C show two frames each, ids 88 to 107 and 108 to 127 of the sheet, 8 ticks apiece.
     */
    private static final byte[][] animationFrames = {
        {2, 7, 88, 108}, {2, 7, 89, 109}, {2, 7, 90, 110}, {2, 7, 91, 111}, {2, 7, 92, 112},
        {2, 7, 93, 113}, {2, 7, 94, 114}, {2, 7, 95, 115}, {2, 7, 96, 116}, {2, 7, 97, 117},
        {2, 7, 98, 118}, {2, 7, 99, 119}, {2, 7, 100, 120}, {2, 7, 101, 121}, {2, 7, 102, 122},
        {2, 7, 103, 123}, {2, 7, 104, 124}, {2, 7, 105, 125}, {2, 7, 106, 126}, {2, 7, 107, 127}
    };

    /**
     * Per layer and entry: {animationFrames index, current frame, ticks left}.
     */
    private byte[][][] tileAnimFrames;
    /**
     * Frame codes picked from animationFrames for each tileAnimFrames entry, with the same shape
     * per layer.
     */
    private byte[][] frameMaps;
    private Image[] tileSheets;
    /**
     * View 240 by viewHeight pixels; each load adds its TileLayers to it in the reverse of stream
     * order.
     */
    private Camera background = new Camera(10, 240, viewHeight);
    // Per-tile collision bits of the current map, one row of mapWidth cells per 32 pixels
    /**
     * One short per tile, indexed column + row * mapWidth. Tile codes set the low bits, and object
     * kinds OR in their own bits: 0x10 bars, 0x20 segments, 0x40 lifts, 0x80 platforms,
     * 0x100 doors, 0x200 items, 0x800 checkpoints, 0x1000 solid scenery, 0x2000 levers, 0x4000
     * falling blocks.
     *
     * Per map cell bits: 0x200 item, 0x800 checkpoint, 0x1000 hazard block, 0x2000 switch; indexed
     * col + row * mapWidth.
     *
     * One entry per 32-pixel map tile, row-major with mapWidth tiles per row, so pixel point (px,
     * py) maps to px / 32 + py / 32 * mapWidth.
     */
    private short[] tileFlags;
    /**
     * 0 makes loadPlayerImages read the fixed PNG frame set; any other value reads frames for
     * loadedZone.
     *
     * Zero selects updatePlayer() with the full pickup, trigger and stomp rules; any other value
     * uses updatePosition() and the form-based variants.
     */
    private int mode;
    /**
     * Seeded from selectedItem after the transition and advanced after each finished tally;
     * reaching 15 leaves the level screen.
     */
    private int level;
    /**
     * Zone whose graphics are currently loaded, or -1 when none are, which forces the next
     * loadLevelImages call to load.
     *
     * Index into sceneryKindCounts and partLayouts when hazard parts are tested.
     */
    public int loadedZone;
    /**
     * [0] enemy type counted in lane 2, [1] goal count, [2] items counted, [4] enemies counted;
     * [5] and [6] are saved for lane 3.
     */
    private short[] goalData;
    private Image[] playerImages;
    private AnimSprite player;
    //entry 0: frame width and height are filled in when a level set is loaded
    // Per actor kind: initial column 4 value, width, height, unused
    /**
     * Per effect type; [0] is ticks per frame and [3] the frame count read here.
     */
    private static final byte[][] effectTypes = {
        {2, 0, 0, 4},
        {2, 31, 29, 3},
        {2, 27, 26, 5},
        {1, 37, 50, 4}
    };

    private Image[] overlayImages = new Image[4];
    /**
     * Three lists sized at load time: scoring items, actors, and one slot for the key item when it
     * exists. Their fill counts live in scoreCounts.
     *
     * Score entries by category: 0 pickups, 1 enemies, 2 exit bonus; scoreCounts holds how many
     * of each.
     */
    private short[][] scoreLists = new short[3][];
    private Image buttonImage;
    /**
     * Per zone: 0 selects back image pair 12/13, 1 selects 14/15, and -1 loads no back image.
     */
    private static final byte[] GAUGE_TYPES = {0, -1, 1};
    private Image backImage;
    private Image[] decorImages;
    /**
     * Keys packed as (col << 7) + row. findIndex maps a key to a row of segments.
     */
    private short[] segmentKeys;
    /**
     * Rows are read as [x, upper limit, lower limit] of a vertical segment.
     */
    private short[][] segments;
    /**
     * Rows are read as [y, left end, right end] of a bar.
     */
    private short[][] bars;
    /**
     * Keys searched by findIndex to choose a row of lifts. The keys are built as (column << 7)
     * + row.
     */
    private short[] liftKeys;
    /**
     * Platforms: [1] min, [2] max, [3] flag bits, [4] wait ticks, [5] position, [6] previous
     * position.
     */
    private short[][] lifts;
    private short[] platformKeys;
    /**
     * Second platform set with the lifts row layout, moved by platformSpeed; platformCache[0] names the
     * one skipped.
     *
     * Platform rows. Entry 5 is the span's left x and entry 0 its top y. platformKeys holds the
     * keys, built as (row << 7) + column.
     */
    private short[][] platforms;
    private Image[] liftImages = new Image[2];
    private short[] doorKeys;
    private short[][] doors;
    private Image[] doorImages = new Image[2];
    private short[][] fallingBlocks;
    private short[] fallingBlockKeys;
    private Image[] fallingBlockImages= new Image[3];
    /**
     * Per trap: x, y, flag bits, a timing offset and its tile index.
     */
    private short[][] traps;
    private Image[] trapImages = new Image[3];
    private byte[][] trapGroups;
    /**
     * Collectibles with [2] as the item type, or -1 once taken; itemKeys holds their (col << 7) +
     * row keys.
     */
    private short[][] items;
    private short[] itemKeys;
    /**
     * Per zone, the three parts of the sceneryImages length; only the last part is loaded here, so
     * zone 0 gets 14 slots and loads none of them.
     *
     * Per theme: the number of first-group scenery kinds (kinds at or above it are solid on layer
     * 0), the number of second-group kinds, and whether parallax strips are used.
     *
     * [loadedZone][0] is subtracted from a hazard part's type to index partLayouts.
     *
     * Column 2 of each page gives its count of extra images, and column 1 times 2 gives its first
     * file index.
     */
    private static final byte[][] sceneryKindCounts = {
        {12, 2, 0},
        {12, 2, 3},
        {12, 2, 3}
    };
    private Image[] sceneryImages;
    /**
     * Together with maxStripHeight, holds the largest width and height among the tile images loaded in
     * loadLevelImages; both are reset to 0 only when a zone loads such images.
     */
    private int maxStripWidth;
    private int maxStripHeight;
    /**
     * [2] is a state per entry; when leverTimer expires, 2 reverts to 0 and higher values to 1.
     */
    private short[][] levers;
    private Image leverImage;
    /**
     * (col << 7) + row of each switch tile; the matching index becomes leverIndex for applyToggle.
     */
    private short[] leverKeys;
    /**
     * Bars with [2] height between 16 and 58 and [3] flag bits, 4 meaning closing.
     */
    private short[][] gates;
    private Image[] gateImages = new Image[2];
    private short[][] hazards;
    private Image[] hazardImages = new Image[2];
    private byte[] actorIds;

    public PlayScreen(MainCanvas mainCanvas) throws IOException
    {
        super(mainCanvas);
    }

    public final void setupMenu()
    {
        frameTile = null;
        gridBytes[0][3] = 11;
        gridShorts[0] = 4;
        statusFlags[2] = 13;
        statusFlags[3] = 10;
        statusFlags[4] = 2;
        // each limit is the sum of the (hold, rise) pairs of its frameSpans row
        int j = frameSpans.length;
        // Row 0 gives 6*7 + 1*6 + 1*4 + 1*3 = 55, and rows 1 and 2 give 41 and 34. The inner loop
        // steps back two at a time from the end, so every row needs an even length.
        while (j-- != 0)
        {
            int aux = 0;
            for (int k = frameSpans[j].length; k != 0; k -= 2)
            {
                aux += frameSpans[j][k - 2] * frameSpans[j][k - 1];
            }
            maxJumpOffsets[j] = (short) aux;
        }
    }

    public final void updateSounds()
    {
        super.updateSounds();
        // 0x7f80 covers bits 7 to 14, and the menu opens only when none of them is set. Because
        // 0x200 lies in that range, a second show does not open it again; if showMenu throws, the
        // bit stays clear and the next show retries.
        if ((state & 0x7f80) == 0)
        {
            try
            {
                showMenu(2, 81, 16762475);
                state |= 0x200;
            }
            catch (IOException ignored)
            {
            }
        }
    }

    public final void keyPressed(final int key)
    {
        int bits = 0;
        // Only keys 1, 3, 7 and 9 are handled here, and all others go to ByteUtil. Keys 1 and 3
        // each set two bits (6 is bits 1 and 2, 10 is bits 1 and 3), so they share bit 1.
        if (key == Canvas.KEY_NUM1)
        {
            bits = 6;
        }
        else if (key == Canvas.KEY_NUM3)
        {
            bits = 10;
        }
        else if (key == Canvas.KEY_NUM7)
        {
            bits = 65536;
        }
        else if (key == Canvas.KEY_NUM9)
        {
            bits = 131072;
        }
        if (bits != 0)
        {
            // A press turns the bits on in keyBits and clears them from usedKeys.
            keyBits |= bits;
            usedKeys &= ~bits;
        }
        else
        {
            super.keyPressed(key);
        }
    }

    public final void keyReleased(final int key)
    {
        int bits = 0;
        if (key == Canvas.KEY_NUM1)
        {
            bits = 6;
        }
        else if (key == Canvas.KEY_NUM3)
        {
            bits = 10;
        }
        else if (key == Canvas.KEY_NUM7)
        {
            bits = 65536;
        }
        else if (key == Canvas.KEY_NUM9)
        {
            bits = 131072;
        }
        if (bits != 0)
        {
            // A release clears the bits from both masks, so releasing either key 1 or key 3
            // clears the shared bit 1 even while the other key is held.
            keyBits &= ~bits;
            usedKeys &= ~bits;
        }
        else
        {
            super.keyReleased(key);
        }
    }

    public final void release()
    {
        // Only the sound player is stopped; loaded images are kept.
        soundPlayer.stop();
    }

    public final void setMode(int newGame)
    {
        // Setting -1 guarantees that loadLevelImages reloads, since any zone differs from -1.
        loadedZone = -1;
        mode = -1;
        imageSet = 40;
        buttonImage = loadImage(4, 5, 0);
        imageSet = 60;
        buttonImages[1] = loadImage(5, 7, 0);
        buttonImages[3] = loadImage(5, 7, 1);
        // 0 continues with the stored level and one ball; any other value restarts at 0 with
        // two balls.
        if (newGame == 0)
        {
            soundPlayer.stop();
            loadFlags = 1;
            level = savedRecords[0][0];
            startSpinner(1, true);
        }
        else
        {
            level = 0;
            loadFlags = 2;
            // Integer division rounds down to a multiple of 5, so a stored 7 becomes 5.
            saveState[0] = (byte) ((saveState[0]) / 5 * 5); //back to the first level of the zone
            startSpinner(0, true);
        }
        /* SHARED */
        spinnerY = 107;
    }

    /**
     * Loads the player's frame images.
     */
    private void loadPlayerImages() throws IOException
    {
        // Dropping the old references and collecting first lets the old frames be freed before the
        // new ones are allocated.
        player = null;
        playerImages = null;
        System.gc();
        if (mode == 0)
        {
            playerImages = new Image[14];
            for (int i = 0; i < 14; i++)
            {
                playerImages[i] = Image.createImage("/gfx_A/PlFrSet" + i + ".png");
            }
        }
        else
        {
            // loadedZone must already index brickLayouts, as loadLevelImages leaves it, or this
            // line throws.
            playerImages = new Image[brickLayouts[loadedZone].length];
            imageSet = 41 + loadedZone;
            for (int i = 0; i < playerImages.length; i++)
            {
                // Frame i reads the pair (2i, 2i+1), so frame 2 uses (4, 5).
                playerImages[i] = loadImage(i << 1, (i << 1) + 1, 0);
            }
        }
        player = new AnimSprite(playerImages[0]);
    }

    private void loadLevelImages() throws IOException
    {
        int zone;
        // level 7 gives zone 1; all zone tables here have three rows, so level must stay
        // within 0 to 14.
        if ((zone = level / 5) == loadedZone) //zone
        {
            return;
        }
        // Unloading resets loadedZone to -1, so loadedZone is reassigned right after.
        unloadLevelImages();
        loadedZone = zone;
        // ITEMS
        imageSet = 44;
        overlayImages[0] = loadImage(0 + (zone << 1), 1 + (zone << 1), 0);
        // The strip holds effectTypes[0][3] frames side by side, so a 64-pixel-wide strip with 4
        // frames gives a frame width of 16. effectTypes is static, so these writes are shared by
        // every instance.
        effectTypes[0][1] = (byte) (overlayImages[0].getWidth() / effectTypes[0][3]);
        effectTypes[0][2] = (byte) overlayImages[0].getHeight();
        //GRAPHIC SETS
        imageSet = 30 + zone;
        byte[] bs = frameIndexTable[zone];
        liftImages[0] = loadImage(bs[0], bs[0] + 1, 0);
        liftImages[1] = loadImage(bs[1], bs[1] + 1, 0);
        gateImages[0] = loadImage(bs[5], bs[5] + 1, 0);
        gateImages[1] = loadImage(bs[5] + 2, bs[5] + 3, 0);
        leverImage = loadImage(bs[6], bs[6] + 1, 0);
        for (int i = 3; i-- != 0;)
        {
            // All three arm images share bs[3] + 3 as their second index; zone 0 reads 8, 9 and
            // 10, each paired with 11.
            fallingBlockImages[i] = loadImage(bs[3] + i, bs[3] + 3, 0);
        }
        for (int i = 3; i-- != 0;)
        {
            trapImages[i] = loadImage(bs[2] + i, bs[2] + 3, 0);
        }
        // Only zone 1 has frame images; in other zones they stay null after unloading.
        if (bs[4] != -1)
        {
            doorImages[0] = loadImage(bs[4], bs[4] + 1, 0);
            doorImages[1] = loadImage(bs[4] + 2, bs[4] + 3, 0);
        }
        //TILES
        byte[] kindCounts = sceneryKindCounts[zone];
        sceneryImages = new Image[kindCounts[0] + kindCounts[1] + kindCounts[2]];
        if (kindCounts[2] != 0)
        {
            maxStripHeight = maxStripWidth = 0;
            imageSet = (((zone << 1)) + 1); //GRAPHIC SET: TILES
            // Fills only the last kindCounts[2] slots, starting at pair (2*kindCounts[1], 2*kindCounts[1]+1). For zone
            // 1 this loads indices 14 to 16 from pairs (4,5), (6,7) and (8,9), and the first 14
            // slots stay null.
            for (int i = sceneryImages.length - kindCounts[2], w = kindCounts[1] << 1; i < sceneryImages.length; i++, w += 2)
            {
                sceneryImages[i] = loadImage(w, w + 1, 0);
                if (sceneryImages[i].getWidth() > maxStripWidth)
                {
                    maxStripWidth = sceneryImages[i].getWidth();
                }
                if (sceneryImages[i].getHeight() > maxStripHeight)
                {
                    maxStripHeight = sceneryImages[i].getHeight();
                }
            }
        }
        byte gaugeType;
        if ((gaugeType = GAUGE_TYPES[zone]) >= 0)
        {
            imageSet = 40;
            int first = gaugeType == 0 ? 12 : 14;
            backImage = loadImage(first, first + 1, 0);
        }
        // Each zone uses two tile sets, filled from the last index down.
        int i = tileSheetIndex[zone].length;
        tileSheets = new Image[i];
        tileAnimFrames = new byte[i][][];
        frameMaps = new byte[i][];
        for (byte s; i-- != 0;)
        {
            tileSheets[i] = Image.createImage("/gfx_A/A/Tls" + (s = tileSheetIndex[zone][i]) + ".png");
            // bs is reused here for the tile set's count and first index. Only set C has animated
            // tiles (20 from index 0); the other sets leave tileAnimFrames[i] and frameMaps[i]
            // null.
            if ((bs = tileAnimRanges[s])[0] != 0)
            {
                tileAnimFrames[i] = new byte[bs[0]][3];
                frameMaps[i] = new byte[bs[0]];
                for (int k = bs[0]; k-- != 0;)
                {
                    // Column 0 holds the global animation index; columns 1 and 2 are left at 0.
                    tileAnimFrames[i][k][0] = (byte) (k + bs[1]);
                    frameMaps[i][k] = animationFrames[k + bs[1]][2];
                }
            }
        }
        System.gc();
    }

    private void unloadLevelImages()
    {
        tileSheets = null;
        tileAnimFrames = null;
        frameMaps = null;
        overlayImages[0] = null;
        backImage = null;
        liftImages[0] = liftImages[1] = null;
        gateImages[0] = gateImages[1] = null;
        sceneryImages = null;
        leverImage = null;
        doorImages[0] = doorImages[1] = null;
        fallingBlockImages[1] = fallingBlockImages[2] = fallingBlockImages[0] = null;
        for (int d = 3; d-- != 0;)
        {
            trapImages[d] = null;
        }
        // Leaves maxStripWidth, maxStripHeight and effectTypes as they were; the next load overwrites
        // effectTypes and also maxStripWidth and maxStripHeight when that zone loads tile images.
        loadedZone = -1;
        System.gc();
    }

    /**
     * Drops per-level data but not the zone graphics, which stay cached until unloadLevelImages
     * runs.
     */
    private void releaseAll()
    {
        for (int g = 3; g-- != 0;)
        {
            scoreLists[g] = null;
        }
        blockItems = blockObjects = null;
        background.clear();
        layers = null;
        tileFlags = null;
        goalData = null;
        iconImages[3] = null;
        decorImages = null;
        decorations = null;

        checkpoints = null;
        checkpointKeys = null;
        bars = null;

        segmentKeys = null;
        segments = null;
        platforms = null;
        lifts = null;
        platformKeys = null;
        liftKeys = null;

        doors = null;
        doorKeys = null;

        fallingBlockKeys = null;
        fallingBlocks = null;
        traps = null;

        trapGroups = null;
        gates = null;
        // Only these single slots are cleared; the other entries of itemImages and hudImages
        // remain.
        itemImages[14] = hudImages[6] = null;
        items = null;
        itemKeys = null;

        solidSceneryCounts = null;
        for (int a = 2; a-- != 0;)
        {
            sceneryByBlock[a] = null;
            scenery[a] = null;
        }
        levers = null;
        leverKeys = null;
        hazards = null;
        for (int a = hazardImages.length; a-- != 0;)
        {
            hazardImages[a] = null;
        }
        pathBounds = null;
        paths = null;
        actors = null;
        actorIds = null;
        actorBoxes = null;
        System.gc();
    }

    /*
     * Builds the playable state of a level from a packed data resource. loadLevel reads the header,
     * tile layers, the per-tile flag grid and every object kind in one fixed stream order. It then
     * files items and objects into screen-sized blocks, loads the images they need, and sets up
     * camera, goal icon, parallax strips and music through playStageMusic. Blocks are 8 tiles wide and
     * ROWS_PER_BLOCK tiles tall, and each object is listed with a category tag so later lookups need
     * only the blocks near the view. tileFlags gets one bit per feature, and keys of the form
     * (column << 7) + row tie a flagged tile back to its object.
     */

    /*
     * Holds all per-level state as parallel arrays and counters. Most arrays are replaced on each
     * loadLevel, while the image arrays created by the field initialisers persist across levels.
     */
    private int stepCounter;
    /**
     * View height in pixels. It also fixes ROWS_PER_BLOCK (176 / 32 rounds up to 6) and the
     * parallax strip spacing of 22 pixels.
     */
    public static int viewHeight = 176;
    /**
     * cameraX, cameraY and lookOffset are saved in record 0; cameraX and cameraY are also the pan
     * target compared with Camera.viewX and Camera.viewY.
     */
    private int cameraX;
    private int cameraY;
    private TileLayer[] layers;
    private int mapRows;
    /**
     * Per level, the Dat file number and the entry within that file. For example, index 7 is
     * {2, 1}, entry 1 of Dat2.dat.
     */
    private static final byte[][] gridPositions = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1}, {3, 0}, {4, 0},
            {4, 1}, {5, 0}, {5, 1}, {6, 0}, {6, 1}};
    // Tile rows covered by one screen-high block, rounded up.
    // Tile rows covered by one view height, rounded up.
    // tile rows covered by one screen height, rounded up
    private static final int ROWS_PER_BLOCK = viewHeight / 32 + (viewHeight % 32 == 0 ? 0 : 1);
    /**
     * Block grid size. blockCount = blocksPerRow * blockRows must stay within 1024, because packed
     * object entries keep the block in their low 10 bits.
     *
     * Number of hazard blocks in one block row; blocks are 8 columns wide and ROWS_PER_BLOCK rows
     * tall.
     */
    private int blocksPerRow;
    private int blockRows;
    /**
     * Per goalType, the length of the goalData array and how many of its shorts are read from
     * the stream; loadLevel does not read the third value.
     */
    private static byte[][] goalSizes = {{0, 0, 0}, {3, 2, 1}, {5, 4, 1}, {7, 4, 3}};
    /**
     * Bit 1 keeps hero and progress state across a load; bit 2 resets health, score and
     * lives. loadLevel clears every bit when it finishes.
     */
    private int loadFlags;
    private AnimSprite effectSprite;
    private Image playerOverlayImage;
    private Image[] orbitImages = new Image[2];
    private Image currentIcon;
    /**
     * Per checkpoint, its column, spawn row and active flag. checkpointKeys holds (column << 7) +
     * top row for lookup from a flagged tile.
     *
     * Checkpoints as {column, row, major flag}; actorState[7] and [8] index into it.
     */
    private short[][] checkpoints;
    /**
     * Keys (col << 7) + row searched with findIndex to map a checkpoint tile to its checkpoints row.
     */
    private short[] checkpointKeys;
    private Image defaultIcon;
    private byte anchorOffsetY;
    /**
     * Per block, tagged indices of the doors, falling blocks, traps, levers and items inside it; null
     * for a block with none.
     */
    private short[][] blockItems;
    /**
     * Per block, tagged indices of the segments, bars, lifts, platforms, gates, hazards
     * and decorations touching it; null for a block with none.
     */
    private short[][] blockObjects;
    private short[][] decorations;
    public short[][] actorBoxes;
    /**
     * Packed keys for bars, (row << 7) + left column, the reverse of segmentKeys's form.
     */
    private short[] barKeys;
    private byte scoringItemCount;
    private Image[] itemImages = new Image[15];
    private Image shadowImage;
    /**
     * scenery[0] holds hazard parts {x, y, type}; sceneryByBlock[0][block] lists the part indices of
     * each block and solidSceneryCounts[block] their count.
     */
    private short[][][] scenery = new short[2][][];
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
     *
     * Eight rows per page for three pages, indexed (page << 3) + k.
     */
    private short[][] parallaxStrips = new short[24][5];
    private int parallaxX;
    private int parallaxY;
    /**
     * Enemies; actorIds lists the actorCount indices updated each tick.
     */
    private ActorBase[] actors;
    /**
     * Point lists stored as x,y pairs, with activation rectangles widened around their tile
     * bounds.
     */
    private short[][] paths;
    private short[][] pathBounds;

    /**
     * Reads the level in stream order: header, tile layers, tile codes, hero, goal, checkpoints,
     * each object kind, scenery, levers, hazards, paths, actors and actor boxes. The per-block
     * lists are built only after the stream is closed. Any exception is passed through rethrow.
     */
    private void loadLevel() {
        try {
            // Read here, before loadFlags is cleared near the end. True means the hero's position
            // and progress stay as they were.
            boolean keepState = (loadFlags & 1) != 0;
            state = 0;
            // Shared images are loaded only on the first call, while orbitImages[0] is still
            // null. Each batch of loadImage calls runs after its own imageSet assignment.
            if (orbitImages[0] == null) {
                imageSet = 60;
                frameTile = loadImage(0, 1, 0);
                // Gives actors a static reference back to this screen before any actor is created
                // below.
                ActorBase.screen = this;
                imageSet = 40;
                playerOverlayImage = loadImage(10, 11, 0);
                for (int i = 0; i < 2; i++) {
                    // Frames are taken in consecutive pairs, so i = 1 uses frames 2 and 3.
                    orbitImages[i] = loadImage(0 + (i << 1), 1 + (i << 1), 0);
                }
                effectSprite = new AnimSprite(loadImage(6, 7, 0), 17, 16);
                effectSprite.setVisible(true);
                defaultIcon = loadImage(8, 9, 0);
                currentIcon = defaultIcon;
                imageSet = 44;
                overlayImages[1] = loadImage(6, 7, 0);
                overlayImages[2] = loadImage(8, 9, 0);
                // Slot 0 of overlayImages is not filled here.
                overlayImages[3] = Image.createImage("/gfx_A/PlFrSet13.png");
                imageSet = 20;
                shadowImage = loadImage(26, 27, 0);
                imageSet = 25;
                for (int i = 0; i < 6; i++) {
                    // Six head images from frame pairs 0/1 through 10/11. Slot 6 is set per level
                    // from the key item.
                    hudImages[i] = loadImage(i << 1, (i << 1) + 1, 0);
                }
                imageSet = 50;
                for (int i = 0; i < 3; i++) {
                    iconImages[i] = loadImage(i << 1, (i << 1) + 1, 0);
                }
            }
            // Kept so a theme change can force a tile set reload for mode 1 even when the
            // kind itself is unchanged.
            int previousTheme = this.loadedZone;
            loadLevelImages();
            // The first gridPositions value picks the data file; for example, level 4 gives
            // {1, 1} and opens Dat1.dat.
            DataInputStream s = new DataInputStream(getClass().getResourceAsStream(new StringBuffer()
                    .append("/dat_A/A/Dat").append(gridPositions[level][0]).append(".dat").toString()));
            // Skips one leading byte plus two bytes per earlier entry to reach this entry's short.
            // That short is then skipped as a byte count measured from just after the entry. For
            // entry 1, the stream skips 3 bytes, reads bytes 3 and 4, then jumps ahead by their
            // value.
            s.skip(1 + (gridPositions[level][1] << 1));
            s.skip(s.readShort());
            int previousKind = mode;
            // Player images reload only when the level kind changes, or for kind 1 when the theme
            // changed. Otherwise the previous playerImages are reused.
            if ((mode = s.read()) != previousKind || mode == 1 && previousTheme != this.loadedZone) {
                loadPlayerImages();
            }
            // Map sizes arrive in tiles, and the limits hold the same sizes in pixels; for
            // example, 40 columns give 1280.
            levelWidth = (mapWidth = s.readShort()) << 5;
            levelHeight = (mapRows = s.readShort()) << 5;
            for (int i = 0; i < 3; i++) {
                triggerZone[i] = (short) (s.readShort() << 5);
            }
            // Moves limit 1 from its tile's top-left pixel to the tile's last pixel; tile 3 gives
            // 96 + 31 = 127.
            triggerZone[1] += 31;
            // A zero byte selects mode 1; any other value selects mode 2.
            exitDir = (byte) (s.read() == 0 ? 1 : 2);
            // Both block counts round up. A 20 by 14 tile map gives 20 / 8 → 3 block columns and
            // 14 / 6 → 3 block rows, so 9 blocks.
            blocksPerRow = mapWidth / 8;
            if (mapWidth % 8 != 0) {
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
                layer.setTiles(tileSheets[tileSet], 32, 32, frameMaps[tileSet]);
                layer.loadMap(s, s.readShort(), s.readShort());
                // The vertical offset arrives in tiles. A non-zero flag byte raises it by another
                // 108 pixels and sets bit 1 of the layer flags.
                layer.offsetY = s.readShort() << 5;
                layer.scale = s.read();
                if (s.read() != 0) {
                    layer.flags |= 1;
                    layer.offsetY -= 108;
                }
            }
            int layerIndex = layers.length;
            // Layers are added from last to first, so the stream's first layer is added last.
            while (layerIndex-- != 0) {
                background.addLayer(layers[layerIndex]);
            }
            int tileCount = mapWidth * mapRows;
            byte[] tileCodes = new byte[tileCount];
            tileFlags = new short[tileCount];
            s.readFully(tileCodes);
            int tileIndex = tileCount;
            while (tileIndex-- != 0) {
                // Converts tile codes to flag bits: codes 1 to 4 become 1, 2, 4 and 8, code 5
                // becomes 1024, and code 6 becomes 1024 plus 2. Any other code leaves the tile at
                // 0, so only the object bits below can set it.
                switch (tileCodes[tileIndex]) {
                    case 1:
                        tileFlags[tileIndex] = 1;
                        continue;
                    case 2:
                        tileFlags[tileIndex] = 2;
                        continue;
                    case 3:
                        tileFlags[tileIndex] = 4;
                        continue;
                    case 4:
                        tileFlags[tileIndex] = 8;
                        continue;
                    case 5:
                        tileFlags[tileIndex] = 1024;
                        continue;
                    case 6:
                        tileFlags[tileIndex] = 1026;
                        continue;
                    default:
                        continue;
                }
            }
            // One byte is read and discarded.
            s.read();
            int stateIndex = 16;
            while (stateIndex-- != 0) {
                actorState[stateIndex] = 0;
            }
            int projectileIndex = 8;
            while (projectileIndex-- != 0) {
                // -1 in column 0 marks a projectile slot as free.
                effects[projectileIndex][0] = -1;
            }
            actorState[0] = actorState[2] = -1;
            effectCount = 0;
            flags = 0;
            // A fresh start resets checkpoint state, charge and bonus counters, and reads the
            // hero's start from the stream. Bit 2 of loadFlags also sets health to 5 and score
            // to 0.
            if (!keepState) {
                actorState[7] = actorState[8] = -1;
                boostTimer = 0;
                invincibleTimer = 0;
                animStep = 0;
                if ((loadFlags & 2) != 0) {
                    lives = 1;
                    health = 5;
                    score = 0;
                }
                // Kind 0 passes the stored byte plus one to setState. Other kinds skip that byte
                // and start form 0 with the theme's value in both hp slots.
                if (mode == 0) {
                    setState(0, s.read() + 1);
                } else {
                    actorState[1] = 2;
                    actorState[13] = actorState[14] = formSpeeds[this.loadedZone][0];
                    setForm(0);
                    s.skip(1L);
                }
                // The start position arrives in tiles and is stored in pixels.
                player.setPosition(s.readShort() << 5, s.readShort() << 5);
                player.setVisible(true);
            } else {
                // These are the same 5 bytes the fresh-start branch reads (one byte plus two
                // shorts), skipped so the stream stays aligned.
                s.skip(5L);
            }
            byte goalSize;
            // goalSizes gives the array size and the number of shorts to read. goalType 3
            // allocates 7 and reads 4, leaving entries 4 to 6 at 0. goalType 0 allocates nothing
            // and counts as already done.
            if ((goalSize = goalSizes[goalType = (byte) s.read()][0]) != 0) {
                goalData = new short[goalSize];
                byte goalValues = goalSizes[goalType][1];
                for (int i = 0; i < goalValues; i++) {
                    goalData[i] = s.readShort();
                }
            }
            goalMet = (byte) (goalType != 0 ? 0 : 1);
            for (int i = 0; i < 3; i++) {
                // Two bytes per row, three rows.
                s.readFully(slotPairs[i]);
            }
            anchorX = 0;
            anchorFlag = 0;
            // Signed vertical offset added to the checkpoint row when the spawn y is computed.
            anchorOffsetY = s.readByte();
            int checkpointTotal;
            // Each checkpoint record holds top row, bottom row, column, spawn row and active flag.
            // Tiles in that column from top to bottom get bit 0x800. The first record with a
            // non-zero flag becomes the spawn; column 10 gives anchorX = 320 + 8 = 328.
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
                        tileFlags[column + top * mapWidth] |= 0x800;
                    }
                }
                if (activeCheckpoint != -1) {
                    actorState[7] = (byte) activeCheckpoint;
                    anchorX = (short) ((checkpoints[activeCheckpoint][0] << 5) + 8);
                    anchorY = (short) ((checkpoints[activeCheckpoint][1] << 5) + anchorOffsetY);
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
            segmentCell = -1;
            segmentIndex = -1;
            int segmentTotal;
            // Segments are vertical spans in pixels: x, top y and bottom y. Every tile in that
            // column span gets 0x20, and the segment is listed in each block row it crosses,
            // stepping down by blocksPerRow.
            if ((segmentTotal = s.read()) != 0) {
                segments = new short[segmentTotal][4];
                segmentKeys = new short[segmentTotal];
                for (int i = 0; i < segmentTotal; i++) {
                    short[] segment = segments[i];
                    for (int v = 0; v <= 2; v++) {
                        segment[v] = s.readShort();
                    }
                    segmentKeys[i] = (short) ((segment[0] / 32 << 7) + segment[1] / 32);
                    int column = segment[0] / 32;
                    int row = segment[1] / 32;
                    int lastRow = segment[2] / 32;
                    for (; row <= lastRow; row++) {
                        tileFlags[column + row * mapWidth] |= 0x20;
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
            short[] barEntries = null;
            barCell = -1;
            barIndex = -1;
            int barTotal;
            // Bars are horizontal. bar[0] is the y in pixels and entries 1 and 2 are the
            // left and right x, so flag 0x10 runs along one tile row and the entries run along
            // block columns.
            if ((barTotal = s.read()) != 0) {
                bars = new short[barTotal][4];
                barKeys = new short[barTotal];
                for (int i = 0; i < barTotal; i++) {
                    short[] bar = bars[i];
                    for (int v = 0; v <= 2; v++) {
                        bar[v] = s.readShort();
                    }
                    // This key puts the y tile above bit 7 and the x tile below it, the reverse of
                    // the column-first keys used by other kinds.
                    barKeys[i] = (short) ((bar[0] / 32 << 7) + bar[1] / 32);
                    int column = bar[1] / 32;
                    int lastColumn = bar[2] / 32;
                    int rowStart = bar[0] / 32 * mapWidth;
                    for (; column <= lastColumn; column++) {
                        tileFlags[column + rowStart] |= 0x10;
                    }
                    int blockColumn = bar[1] / 32 / 8;
                    int lastBlockColumn = bar[2] / 32 / 8;
                    int block = blockColumn + bar[0] / 32 / ROWS_PER_BLOCK * blocksPerRow;
                    while (blockColumn++ <= lastBlockColumn) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block++), entries, entryCount++);
                    }
                }
                barEntries = trimEntries(entries, entryCount);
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
                        tileFlags[column + row * mapWidth] |= 0x40;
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
                    int rowStart = platform[0] / 32 * mapWidth;
                    int column = platform[1] / 32;
                    int lastColumn = platform[2] / 32;
                    for (; column <= lastColumn; column++) {
                        tileFlags[column + rowStart] |= 0x80;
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
                platformCache[targetIndex] = 0;
                liftCache[targetIndex] = 0;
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
                    tileFlags[column + (row - 1) * mapWidth] |= 0x100;
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    doorBlocks[i] = block;
                    itemCounts[block]++;
                }
                doorCell = -1;
                doorIndex = -1;
            }
            short[] fallingBlockBlocks = null;
            lastFallingKey = 0;
            fallingCount = 0;
            int fallingBlockTotal;
            // Block x is the tile centre and entry 2 starts at 999. The tile gets 0x4001, which
            // includes bit 1 just as tile code 1 does.
            if ((fallingBlockTotal = s.read()) != 0) {
                fallingBlockBlocks = new short[fallingBlockTotal];
                fallingBlocks = new short[fallingBlockTotal][3];
                fallingBlockKeys = new short[fallingBlockTotal];
                for (int i = 0; i < fallingBlockTotal; i++) {
                    short[] fallingBlock = fallingBlocks[i];
                    short column = s.readShort();
                    fallingBlock[0] = (short) ((column << 5) + 16);
                    short row = s.readShort();
                    fallingBlock[1] = (short) (row << 5);
                    fallingBlock[2] = 999;
                    fallingBlockKeys[i] = (short) ((column << 7) + row);
                    tileFlags[column + row * mapWidth] |= 0x4001;
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    fallingBlockBlocks[i] = block;
                    itemCounts[block]++;
                }
                int slot = 4;
                while (slot-- != 0) {
                    // -1 marks each of the four fallingBlockIndices slots as empty.
                    fallingBlockIndices[slot] = -1;
                }
            }
            short[] trapBlocks = null;
            int trapTotal;
            // trapActiveStart = idle + 3, trapActiveEnd = trapActiveStart + active, and trapPeriod = active + idle
            // + 6. With active 20 and idle 10 these are 13, 33 and 36.
            if ((trapTotal = s.read()) != 0) {
                trapBlocks = new short[trapTotal];
                traps = new short[trapTotal][5];
                short activeTime = s.readShort();
                short idleTime = s.readShort();
                trapActiveEnd = (trapActiveStart = idleTime + 3) + activeTime;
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
                    trap[4] = (short) (column + row * mapWidth);
                    short trapFlags = (short) s.read();
                    trap[2] = trapFlags;
                    // Flag bit 1 clears 0x10 and 0x20 from the stored flags. Before that, if 0x10
                    // was set, trapActiveStart is added to the timing offset.
                    if ((trapFlags & 1) != 0) {
                        if ((trapFlags & 0x10) != 0) {
                            trap[3] += trapActiveStart;
                        }
                        trap[2] &= ~0x30;
                    }
                    // Tests the flags as read, so 0x10 still sets 0x40 and the tile's bit 1 even
                    // when the branch above removed it from trap[2].
                    if ((trapFlags & 0x10) != 0) {
                        trap[2] |= 0x40;
                        tileFlags[trap[4]] |= 1;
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
            short[] gateEntries = null;
            int gateTotal;
            // Each gate has a column short and a row byte. Its y is the bottom of that tile, and
            // entry 2 is the gate image height. Block rows from row to row + 2, or the map's last
            // row, are registered.
            if ((gateTotal = s.read()) != 0) {
                gates = new short[gateTotal][5];
                for (int i = 0; i < gateTotal; i++) {
                    short[] gate = gates[i];
                    short column = s.readShort();
                    gate[0] = (short) (column << 5);
                    int row = s.read();
                    gate[1] = (short) ((row << 5) + 32);
                    gate[2] = (short) gateImages[0].getHeight();
                    // This assigns rather than ORs, so bits set earlier on this tile by
                    // checkpoints, segments, bars, lifts, platforms, doors, falling blocks or
                    // traps become just 2. Later kinds still OR onto it.
                    tileFlags[column + row * mapWidth] = 2;
                    int lastBlockRow = Math.min(row + 2, mapRows - 1) / ROWS_PER_BLOCK;
                    int blockRow = row / ROWS_PER_BLOCK;
                    int block = column / 8 + blockRow * blocksPerRow;
                    while (blockRow++ <= lastBlockRow) {
                        objectCounts[block]++;
                        entries = appendEntry((short) (i << 10 | block), entries, entryCount++);
                        block += blocksPerRow;
                    }
                }
                gateEntries = trimEntries(entries, entryCount);
                entryCount = 0;
                movingGateCount = 0;
            }
            // Exit point in pixels, 9 left and 5 up from the tile corner.
            exitFlags[0] = (short) ((s.readShort() << 5) - 9);
            exitFlags[1] = (short) ((s.readShort() << 5) - 5);
            exitFlags[2] = 0;
            int keyItem;
            // 255 means no key item. Otherwise each key item owns four frames after the shared
            // pair 0/1. keyItem 1 gives pair 6/7 for itemImages[14] and pair 8/9 for head slot 6.
            if ((keyItem = s.read()) != 255) {
                imageSet = 21;
                if (itemImages[13] == null) {
                    itemImages[13] = loadImage(0, 1, 0);
                }
                int firstFrame = 2 + (keyItem << 2);
                itemImages[14] = loadImage(firstFrame, firstFrame + 1, 0);
                hudImages[6] = loadImage(firstFrame + 2, firstFrame + 3, 0);
            }
            // Bit t of the mask keeps item image t (types 0 to 12) and loads it if missing; a
            // cleared bit drops the image.
            short itemMask = s.readShort();
            int itemType = 13;
            imageSet = 20;
            while (itemType-- != 0) {
                if ((itemMask & 1 << itemType) != 0) {
                    if (itemImages[itemType] == null) {
                        itemImages[itemType] = loadImage(itemType << 1, (itemType << 1) + 1, 0);
                    }
                    continue;
                }
                itemImages[itemType] = null;
            }
            bobOffset = 0;
            bobStep = 1;
            scoringItemCount = 0;
            short[] itemBlocks = null;
            int itemTotal;
            // Each item is a column short, a row byte and a type byte. Types with a non-zero
            // itemScoreTable entry are counted for the visibility list.
            if ((itemTotal = s.read()) != 0) {
                itemBlocks = new short[itemTotal];
                items = new short[itemTotal][3];
                itemKeys = new short[itemTotal];
                for (int i = 0; i < itemTotal; i++) {
                    short column = s.readShort();
                    int row = s.read();
                    short[] item = items[i];
                    if (itemScoreTable[item[2] = (short) s.read()] != 0) {
                        scoringItemCount++;
                    }
                    tileFlags[column + row * mapWidth] |= 0x200;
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
                particles[popup][0] = -1;
            }
            particleCount = 0;
            labelCount = 0;
            int particle = 8;
            while (particle-- != 0) {
                bullets[particle][0] = -1;
            }
            bulletCount = 0;
            int sparkle = 2;
            while (sparkle-- != 0) {
                labels[sparkle][0] = 0;
            }
            // Mask bits cover both scenery groups of the theme. Kinds below firstGroupKinds come
            // from imageSet loadedZone * 2; the rest come from the next set with the frame index
            // rebased. For theme 1, kind 13 uses imageSet 3 and frames 2 and 3.
            short sceneryMask = s.readShort();
            byte firstGroupKinds = sceneryKindCounts[this.loadedZone][0];
            int kind = firstGroupKinds + sceneryKindCounts[this.loadedZone][1];
            while (kind-- != 0) {
                if ((sceneryMask & 1 << kind) != 0) {
                    if (sceneryImages[kind] == null) {
                        imageSet = 0 + (this.loadedZone << 1);
                        int frame = kind;
                        if (kind >= firstGroupKinds) {
                            imageSet++;
                            frame = kind - firstGroupKinds;
                        }
                        sceneryImages[kind] = loadImage(frame << 1, (frame << 1) + 1, 0);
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
                    stepCounter = 0;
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
                        if (layer == 0 && scenery[layer][sceneryTotal][2] >= (firstSolidKind = sceneryKindCounts[this.loadedZone][0])) {
                            short[] piece = scenery[layer][sceneryTotal];
                            byte[] box = partLayouts[this.loadedZone][piece[2] - firstSolidKind];
                            short pieceX = piece[0];
                            short pieceY = piece[1];
                            int lastColumn = (pieceX + box[2]) / 32;
                            int lastRow = (pieceY + box[3]) / 32;
                            int firstColumn = (pieceX + box[0]) / 32;
                            for (int row = (pieceY + box[1]) / 32; row <= lastRow; row++) {
                                for (int column = firstColumn; column <= lastColumn; column++) {
                                    tileFlags[column + row * mapWidth] |= 0x1000;
                                }
                            }
                        }
                    }
                    // Reorders each layer-0 block list so solid pieces come first, and counts
                    // them. A solid entry found from the end is swapped with the first non-solid
                    // entry ahead of it. [S, N, S] becomes [S, S, N] with a count of 2.
                    if (layer == 0) {
                        int cellIndex = blockCount;
                        byte solidKind = sceneryKindCounts[this.loadedZone][0];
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
            short[] leverBlocks = null;
            int leverTotal;
            // Lever x centres a third of leverImage's width in the tile, and y puts the image
            // bottom 16 pixels below the tile bottom. Entry 3 joins two bytes, high byte first.
            // Entry 5 is matched against the goal value for goal type 3.
            if ((leverTotal = s.read()) != 0) {
                leverBlocks = new short[leverTotal];
                levers = new short[leverTotal][6];
                leverKeys = new short[leverTotal];
                for (int i = 0; i < leverTotal; i++) {
                    short[] lever = levers[i];
                    short column = s.readShort();
                    lever[0] = (short) ((column << 5) + (32 - leverImage.getWidth() / 3) / 2);
                    int row = s.read();
                    lever[1] = (short) ((row << 5) + 32 + 16 - leverImage.getHeight());
                    lever[2] = (short) s.read();
                    lever[3] = (short) (s.read() << 8 | s.read());
                    lever[4] = s.readShort();
                    lever[5] = (short) s.read();
                    leverKeys[i] = (short) ((column << 7) + row);
                    tileFlags[column + row * mapWidth] |= 0x2000;
                    short block = (short) (column / 8 + row / ROWS_PER_BLOCK * blocksPerRow);
                    leverBlocks[i] = block;
                    itemCounts[block]++;
                }
            }
            // -1 marks that no chest is open.
            hintSlot[0] = -1;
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
                    hazardImages[i] = loadImage(firstFrame + (i << 1), firstFrame + (i << 1) + 1, 0);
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
            actorCount = 0;
            int actorTotal;
            if ((actorTotal = s.read()) != 0) {
                actors = new ActorBase[actorTotal];
                actorIds = new byte[actorTotal];
                for (int i = 0; i < actors.length; i++) {
                    // The type byte, 0 to 7, picks the class; each actor then reads its own data,
                    // given the shared paths and their bounds.
                    switch (s.read()) {
                        case 0:
                            actors[i] = new WalkerActor();
                            break;
                        case 1:
                            actors[i] = new FlyingActor();
                            break;
                        case 2:
                            actors[i] = new JumperActor();
                            break;
                        case 3:
                            actors[i] = new BouncingEnemy();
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
                            actors[i] = new ActorSprite();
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
            // Item lists tag the category in the high byte (0x400 doors, 0x200 falling blocks, 0x300
            // traps, 0x100 levers, 0 items) and keep the index in the low byte. Each kind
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
                    if (fallingBlockBlocks != null) {
                        int index = fallingBlockBlocks.length;
                        while (index-- != 0) {
                            if (fallingBlockBlocks[index] == itemBlock) {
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
                    if (leverBlocks != null) {
                        int index = leverBlocks.length;
                        while (index-- != 0) {
                            if (leverBlocks[index] == itemBlock) {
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
            // index down past them, and tag it: 0 segments, 0x100 bars, 0x200 lifts, 0x300
            // platforms, 0x400 gates, 0x500 hazards, 0x600 decorations. Once filled reaches the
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
                    if (barEntries != null) {
                        int index = barEntries.length;
                        while (index-- != 0) {
                            if ((barEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x100 | barEntries[index] >> 10);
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
                    if (gateEntries != null) {
                        int index = gateEntries.length;
                        while (index-- != 0) {
                            if ((gateEntries[index] & 0x3ff) == objectBlock) {
                                blockObjects[objectBlock][filled++] = (short) (0x400 | gateEntries[index] >> 10);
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
            scoreLists[0] = new short[scoringItemCount];
            scoreLists[2] = new short[itemImages[14] != null ? 1 : 0];
            scoreLists[1] = new short[actors != null ? actors.length : 0];
            scoreCounts[2] = 0;
            scoreCounts[1] = 0;
            scoreCounts[0] = 0;
            levelTicks = 0;
            dirtyFlags = 128;
            activeTimerCount = 0;
            int flagIndex = 4;
            while (flagIndex-- != 0) {
                keyTimers[flagIndex] = 0;
            }
            // Flags are consumed by this load, so the next load starts with none unless they are
            // set again.
            loadFlags = 0;
            // A fresh start places the camera. For kinds other than 0, x is 32 pixels left of the
            // hero, clamped at 0, and the static Camera view follows it. Kept state goes to
            // restoreState instead.
            if (!keepState) {
                lookOffset = 0;
                clampScroll();
                if (mode != 0 && (cameraX = player.sprite.getX() - 32) < 0) {
                    cameraX = 0;
                }
                Camera.viewX = cameraX;
                Camera.viewY = cameraY;
                updateViewport();
                state = 0;
                showSlotDialog(0);
            } else {
                restoreState();
            }
            // Type 1 with a count above 1 reuses item image goalData[0] as the icon. Type 2
            // reads imageSet and frame from entries 2 and 3. Type 3 first stores in entry 4 how
            // many levers carry the goal value from entry 0, then reads imageSet and frame from
            // entries 1 and 2; it needs levers in the level.
            if (goalType == 1 && goalData[1] > 1) {
                iconImages[3] = itemImages[goalData[0]];
                refreshCounter(1);
            } else if (goalType == 2 || goalType == 3) {
                int setSlot;
                int frameSlot;
                if (goalType == 2) {
                    setSlot = 2;
                    frameSlot = 3;
                } else {
                    int index = levers.length;
                    int matches = 0;
                    while (index-- != 0) {
                        if (levers[index][5] == goalData[0]) {
                            matches++;
                        }
                    }
                    goalData[4] = (short) matches;
                    setSlot = 1;
                    frameSlot = 2;
                }
                imageSet = goalData[setSlot];
                short frame = goalData[frameSlot];
                iconImages[3] = loadImage(frame, frame + 1, 0);
                refreshCounter(1);
            }
            blinkTimer = 0;
            // Strips start from the current view and are spaced viewHeight / 8 = 22 pixels apart,
            // so the eight strips begin at 0, 22, … 154, less maxStripHeight.
            if (sceneryKindCounts[this.loadedZone][2] != 0) {
                int stripX = 0;
                parallaxX = Camera.viewX;
                parallaxY = Camera.viewY;
                for (int i = 0; i < 8; i++) {
                    initSprite(parallaxStrips[i], stripX - maxStripHeight);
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
     * Any other mode calls playSoundGroup(-1), stores the stage track in group 1 (3 + loadedZone for
     * kind 0 levels, 6 otherwise), selects group 1 and loops it.
     */
    private void playStageMusic() {
        if (state == 256) {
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
            if (state == 8192) {
                playSoundGroup(2);
                soundPlayer.play(0, 1);
                return;
            }
            playSoundGroup(-1);
            // The track number is written into group 1 before playSoundGroup(1) is called.
            soundGroups[1][0] = (byte) (mode == 0 ? 3 + loadedZone : 6);
            playSoundGroup(1);
            soundPlayer.play(0, -1);
        }
    }

    /*
     * Runs one tick of the in-level game screen, split by the state bitmask into modal overlays and
     * live play. While any overlay bit in 0x7f80 is set, tick() only drives transitions, the score
     * tally, the game-over banner and the pause menu, whose confirm path packs the level into
     * savedRecords before switching screens. Otherwise it advances shared animations (tiles, effects,
     * platforms, bars, emitters). It then either runs one scripted phase from the low state bits and
     * returns, or moves the player and resolves pickups, hazards, switches, the exit bonus and enemy
     * contacts. Score goes into score with per-category entries in scoreLists, and redraw needs are
     * reported through dirtyFlags.
     */

    /*
     * Every field below persists across ticks; tick() reads and advances them, and the save path
     * serializes most of them into savedRecords.
     */

    // Screen state bits: overlays in 0x7f80, scripted phases below them (see tick).
    private int state;
    /**
     * Tick countdown for the state bit 2 pause; set to 12 after the exit reveal and 25 after a
     * respawn, and the bit is cleared when it reaches zero.
     */
    private int delay;
    /*
     * bounds (ByteUtil's player box): left, top, right, bottom rectangle tested with overlaps()
     * against each enemy; its midpoint positions the defeat effect.
     */
    /**
     * Set to null when the end-of-level transition finishes, so the images can be collected.
     */
    private Image levelImages[];
    // Game-over banner image.
    private Image goImage;
    /**
     * Redraw bits: 1 lives, 4 key timers, 8 invincibleTimer, 0x10 boostTimer, 0x20 score, 0x40 health;
     * closing a dialog sets it to 128.
     *
     * Bit 16 is set on every tick that boostTimer is at or below 75 after its decrement.
     *
     * Bits choose the HUD regions drawHud repaints; 128 repaints the whole background and then
     * forces bits 0 to 6 so every region is drawn again.
     */
    private int dirtyFlags;
    /**
     * Four countdowns, one per key item type 13..16, each set to 50 when that key is taken.
     *
     * Four input flags, all cleared at the end of each load.
     *
     * Bit 1 of an entry hides that slot's button piece in the HUD.
     */
    private byte keyTimers[] = new byte[4];
    /**
     * How many keyTimers entries are still nonzero, so the countdown loop can stop early.
     */
    private int activeTimerCount;
    /**
     * Rises by 8 per tick while flag 4096 and key bit 1 are held, capped at maxLookOffset. Otherwise
     * it falls by 24 per tick and is clamped at 0.
     */
    private int lookOffset;
    /**
     * Row stride of tileFlags. A tile index is col + row * mapWidth, with 32-pixel tiles.
     */
    private int mapWidth;
    /**
     * Row of goalSizes; only its third entry is read here, as the count of extra bytes in save
     * record 3.
     *
     * Selects a row of goalSizes; goalMet starts at 1 only for type 0.
     */
    private byte goalType;
    /**
     * Set to 1 once the bonus goal fires showSlotDialog(1); afterwards the trigger zone enters state
     * 17 instead of firing event 2.
     */
    private byte goalMet;
    /**
     * {min x, max x, exact y} of the zone that fires the trigger event.
     *
     * Three map limits in pixels; loadLevel moves entry 1 to the last pixel of its tile.
     */
    private short triggerZone[] = new short[3];
    /**
     * A value of 2 sends state 17 rightward; any other value sends it leftward.
     */
    private byte exitDir;
    /**
     * Player position written to the sprite on each play tick after the update method.
     *
     * Working position for this tick, reloaded from player at the start of updatePlayer.
     */
    private int posX;
    private int posY;
    /**
     * Compared with the hit box bottom and the enemy's pre-move top to decide a stomp.
     *
     * The sprite's y plus the offset in actorState[6].
     */
    private int drawY;
    private byte jumpStep;
    /**
     * Counts down the hold of the current frameSpans step. The step changes on the tick it reads
     * 0.
     */
    private byte jumpTimer;
    /**
     * Pairs of (ticks, vertical step): jumpStep indexes the tick count and jumpStep+1 the pixels
     * moved, so row 0 has four phases and row 1 three.
     *
     * Rows chosen by animSet 0 or 1 in startWalk. Entry 0 seeds jumpTimer.
     */
    private static final byte animTable[][] = {{4, 7, 2, 6, 1, 5, 1, 3}, {1, 6, 1, 4, 1, 3}};
    /**
     * [0],[1] state passed to beginAction, [2] respawn state, [3..6] hit box offsets, [7] and [8]
     * checkpoint cells, [9] set to 50 on respawn, [10] enemy contact cooldown, [13],[14] forms.
     *
     * Sixteen hero values, reset on each load. Entries 0 and 2 start at -1. Entries 7 and 8 become
     * -1 or the active checkpoint unless state is kept. Entries 13 and 14 take the form's starting
     * value.
     *
     * Slots used here are 0 for state, 1 for direction bits, 2 for facing, 6 for draw offset, 11
     * for frame countdown, 12 for idle repeats, 13 for current speed and 15 for the easing
     * countdown.
     *
     * Slots used here: 0 movement state, 6 draw offset, 11 animation delay, 13 current speed, 14
     * target speed, 15 easing countdown.
     *
     * Index 0 is the current state or form, and a negative value means none is set yet. Index 1
     * holds direction bits: the low two give direction, and bit 4 or bit 8 is set by setForm.
     * Index 2 is the last nonzero facing. Indexes 3 and 5 are the horizontal edge offsets, and 4
     * and 6 are the vertical ones. kill sets index 9 to a hit timer of 50, and indexes 14 and 15
     * are written by setForm and resolveMove.
     */
    private byte actorState[] = new byte[16];
    /**
     * Player bits read here include 2 and 0x40 for stomp and attack, 8 for an armed switch, 0x20
     * for hazard immunity set on respawn, 0x80, and 0x4000000 as the trigger latch.
     */
    private int flags;
    /**
     * Running score: item values, enemy points and the 1000 exit bonus are added here, and it is
     * saved in record 1.
     */
    private int score;
    /**
     * health is capped at 5 and lives at 9 by pickups; lives at zero during a death phase starts
     * the game-over sequence.
     *
     * When state 11 times out, a non-zero value raises event 64 instead of 32.
     */
    private int health;
    private int lives;
    /**
     * Stomp chain count, raised to at most 5 by stomps and without a cap by attacks; enemy points
     * are multiplied by combo + 1.
     */
    private int combo;
    /**
     * Shared countdown for the idle sequence (125 or 25 ticks), the toggle in state 4 and the end
     * of state 11.
     */
    private int actionTimer;
    /**
     * Set to 375 by item type 8, only while zero; while nonzero, hazards and enemy contact do not
     * kill.
     */
    private int invincibleTimer;
    /**
     * Set to 250 by item type 9, only while zero.
     *
     * While non-zero, speed is multiplied by 1.5 and climbing moves 4 instead of 3. Reaching zero
     * calls markNode(1).
     */
    private int boostTimer;
    /**
     * Indices of live effects in play order, compacted each tick; the first effectCount entries
     * are valid.
     *
     * Slots of live actors in spawn order; only the first effectCount entries are meaningful.
     */
    private byte effectOrder[] = new byte[8];
    private int effectCount;
    /**
     * Extra loops for a type 3 effect; it ends on a reload that finds this already zero.
     */
    private int bossTicks;
    private int scoreCounts[] = new int[3];
    /**
     * Incremented once per plain play tick and saved in record 2.
     */
    private int levelTicks;
    /**
     * Tally cursor: [0] row, [1] column, [2] row subtotal, [3] grand total.
     *
     * [1] of -1 makes drawSlotRow show zero, otherwise it shows [1] + 1; [2] feeds the right
     * column of rows 0 to 2 and [3] that of row 3.
     */
    private short cursorState[] = new short[4];
    /**
     * Marker position of the last major checkpoint: 8 px into its tile horizontally, anchorOffsetY
     * vertically.
     */
    private short anchorX;
    private short anchorY;
    /**
     * Ticks left to show the checkpoint marker, set to 50.
     */
    private byte anchorFlag;
    /**
     * Cached segments index, valid for the tile stored in segmentCell.
     */
    private int segmentIndex;
    /**
     * Cached bars index for the tile stored in barCell.
     */
    private int barIndex;
    /**
     * [0] names the lifts platform that is skipped or driven by flag 0x400000.
     */
    private short liftCache [] = new short[4];
    /**
     * Per-tick step of the lifts platforms.
     */
    private int liftSpeed;
    /**
     * Lookup cache for platforms: slot 0 is the row index, slot 1 the tile row, and slots 2 and 3 the
     * tile column range.
     */
    private short platformCache[] = new short[4];
    private int platformSpeed;
    private byte blink;
    /**
     * Cycles 0..trapPeriod-1 during play and is saved in record 9.
     */
    private int trapTimer;
    /**
     * Trap timings derived from the stream's active and idle times; see the trap section of
     * loadLevel for the formulas.
     */
    private int trapPeriod;
    /**
     * {x, y, bits} of the 51 by 42 exit: bits 0..3 keys held, 0x100 reveal started, 0x200 bonus
     * available.
     */
    private short exitFlags[] = new short[3];
    /**
     * Vertical bob stepped by bobStep each tick.
     */
    private int bobOffset;
    private int bobStep;
    /**
     * Map cells of the last type 8 and type 9 pickups.
     */
    private short pickupCells[] = new short[2];
    /**
     * Score per item type. A non-zero score makes the item count toward scoringItemCount; types 13
     * to 16 are placed using the key item image.
     */
    private static final short itemScoreTable[] = {80, 10, 150, 50, 200, 20, 0, 0, 0, 0, 0, 0, 0, 150, 150, 150, 150}; // Score value per collectible item type.
    /**
     * Up to 4 emitters: {x, y, path offset, delay}, with [0] -1 when free.
     */
    private short particles[][] = new short[4][4];
    private int particleCount;
    /**
     * Emitter paths as byte triples {dx, dy, delay}.
     */
    private byte particleData[][] = new byte[4][];
    /**
     * Bullets with [0] -1 when free; spawning here fills only slots 0 and 1, since bulletCount
     * stays at most 2.
     */
    private short bullets[][] = new short[8][3];
    private int bulletCount;
    private static final byte zeroBytes[] = {0, 0};
    private static final byte offsetTable[] = {-8, -7, 7, 8, 0, 7, 0, 7};
    /**
     * Per theme, the {left, top, right, bottom} offsets of each solid scenery kind's hit box,
     * measured from the piece's top-left corner.
     */
    private static final byte partLayouts[][][] = {{{1, 1, 28, 23}, {1, 5, 29, 26}}, {{1, 1, 28, 23}, {1, 5, 29, 26}}, {{1, 1, 28, 23}, {1, 0, 28, 20}}}; // {left, top, right, bottom} hit boxes per menu.
    private byte leverIndex;
    private byte leverTimer;
    /**
     * {countdown, exit}: counts down during play and toggles exit hintSlot[1] on reaching zero; -1
     * is idle.
     *
     * Entry 0 holds the remaining hint ticks, or a negative value when no hint runs; entry 1 holds
     * the index in levers that started it.
     */
    private short hintSlot[] = new short[2];
    /**
     * Indices into gates currently animating; the first movingGateCount entries are valid.
     */
    private byte movingGates[] = new byte[4];
    private int movingGateCount;
    private int actorCount;


    /**
     * Per-tick handler: menus and dialogs, saving, animations, pickups,
     * enemy collisions and end-of-level flow. Always returns true.
     */
    public final boolean tick() throws IOException {
        // Bits 0x7f80 are overlays: 0x80 dialog, 0x100 transition, 0x200..0x1000 pause pages,
        // 0x2000 and 0x4000 game over. While any is set the level is frozen and this branch ends
        // the tick.
        if ((state & 0x7f80) != 0) {
            if ((state & 0x100) != 0) {
                // A nonzero result means the transition is complete; music keeps playing only for
                // sound group 1, and selectedItem carries into level before the spinner
                // starts.
                if (handleInput() != 0) {
                    levelImages = null;
                    if (currentSoundGroup != 1) {
                        soundPlayer.stop();
                    }
                    System.gc();
                    level = selectedItem;
                    startSpinner(1, true);
                    spinnerY = 107;
                }
                return true;
            }
            if ((state & 0x6000) != 0) {
                // 8192 scrolls the game-over banner in; when updateScroll() returns 0 it settles
                // at 16384, which waits for key 16.
                if (state == 8192) {
                    if (updateScroll() == 0) {
                        state = 16384;
                    }
                } else if (isKeyHeld(16)) {
                    // Dropping savedRecords discards any paused save; the next screen depends on
                    // whether saveData.insert(score, level + 1) is non-negative.
                    savedRecords = null;
                    ((MainCanvas) canvas).switchScreen(1, (saveData.insert(score, level + 1) >= 0) ? 8 : 2, 0);
                }
            } else if ((state & 0x80) != 0) {
                // dialogFlags bit 4 runs the score tally and bit 2 shows the text box; bit 8 marks
                // the tally as finished.
                if ((dialogFlags & 4) != 0) {
                    // Step through the score rows one entry per tick.
                    while (++cursorState[1] == scoreCounts[cursorState[0]]) {
                        // Column -1 lets the next increment land on 0, and empty rows are passed
                        // in the same tick. With counts {2,0,1}, after row 0 the loop skips row 1
                        // at once and adds scoreLists[2][0]; reaching row 3 turns bit 4 into 8.
                        cursorState[1] = -1;
                        cursorState[2] = 0;
                        if (++cursorState[0] == 3) {
                            dialogFlags &= ~4;
                            dialogFlags |= 8;
                            break;
                        }
                    }
                    if ((dialogFlags & 4) != 0) {
                        short value;
                        // Adds the entry to the row subtotal [2] and the grand total [3].
                        cursorState[2] += value = scoreLists[cursorState[0]][cursorState[1]];
                        cursorState[3] += value;
                    }
                } else if ((dialogFlags & 2) != 0) {
                    textPanel.update();
                }
                // Any soft key closes the dialog; after a tally (bits 4 or 8) it also ends the
                // level, and the 15th level returns to the menu screen instead of starting
                // the next spinner.
                if (getSoftKeyPressed() != 0) {
                    state &= ~0x80;
                    dirtyFlags = 128;
                    if ((dialogFlags & 0xc) != 0) {
                        soundPlayer.fadeOut();
                        releaseAll();
                        if (++level != 15) {
                            startSpinner(0, true);
                        } else {
                            savedRecords = null;
                            ((MainCanvas) canvas).switchScreen(1, (saveData.insert(score, level) >= 0) ? 8 : 2, 0);
                        }
                        return true;
                    }
                }
            }
            // Pause menu
            if ((state & 0x1e00) != 0) {
                // 0x200 is the pause menu itself; each other page returns here with selectedItem
                // set to the entry that opened it, so the cursor stays on it.
                if ((state & 0x200) != 0) {
                    if (handleInput() != 0) {
                        // 0 resumes, 1 opens a three-item submenu, 2 shows dialogTexts[8], 3 asks
                        // dialogTexts[3] as a two-choice prompt with the scroller enabled.
                        switch (selectedItem) {
                            case 0:
                                state &= ~0x1e00;
                                break;
                            case 1:
                                showMenu(1, 81, 16762475);
                                itemStates[0] = saveState[1];
                                itemStates[1] = saveState[2];
                                itemStates[2] = saveState[3];
                                state = (state & ~0x200) | 0x400;
                                break;
                            case 2:
                                showDialog(10, 20, 220, 280, 16776677, -1, dialogTexts[8]);
                                setSoftKeys(1, -1, 16762475);
                                state = (state & ~0x200) | 0x800;
                                break;
                            case 3:
                                showDialog(10, 80, 220, 160, 16776677, -1, dialogTexts[3]);
                                TextPanel.setEnabled(true);
                                textPanel.show();
                                setSoftKeys(1, 0, 16762475);
                                state = (state & ~0x200) | 0x1000;
                                break;
                            default:
                                break;
                        }
                    }
                } else if ((state & 0x400) != 0) {
                    // confirmSelection() is nonzero when the submenu is left.
                    if (confirmSelection() != 0) {
                        showMenu(2, 81, 16762475);
                        selectedItem = 1;
                        state = (state & ~0x400) | 0x200;
                    }
                } else if ((state & 0x800) != 0) {
                    textPanel.update();
                    if (getSoftKeyPressed() != 0) {
                        showMenu(2, 81, 16762475);
                        selectedItem = 2;
                        state = (state & ~0x800) | 0x200;
                        dirtyFlags = 128;
                    }
                } else if ((state & 0x1000) != 0) {
                    textPanel.update();
                    int choice;
                    // Choice 1 saves and quits; any other soft key returns to the pause menu.
                    if ((choice = getSoftKeyPressed()) != 0) {
                        if (choice == 1) {
                            // Save the level state before leaving.
                            savedRecords = null;
                            // Old records are released and a collection requested before the new
                            // arrays are allocated.
                            System.gc();
                            // Records 0..5 are always written; 6..13 only when the matching level
                            // data exists, leaving null slots otherwise. Multi-byte values go
                            // through writeInt and writeShort at the offsets given.
                            savedRecords = new byte[14][];
                            // Record 0 (21 bytes): level, state as an int at 1, then shorts
                            // for delay, Camera position, pan target and anchor from offset 5 to
                            // 19.
                            byte levelRecord[] = (savedRecords[0] = new byte[21]);
                            levelRecord[0] = (byte) level;
                            writeInt(state, levelRecord, 1);
                            writeShort((short) delay, levelRecord, 5);
                            writeShort((short) Camera.viewX, levelRecord, 7);
                            writeShort((short) Camera.viewY, levelRecord, 9);
                            writeShort((short) cameraX, levelRecord, 11);
                            writeShort((short) cameraY, levelRecord, 13);
                            writeShort((short) lookOffset, levelRecord, 15);
                            writeShort(anchorX, levelRecord, 17);
                            writeShort(anchorY, levelRecord, 19);
                            // Record 1 (37 bytes): nine actorState bytes, flags at 9, player
                            // position at 13 and 15, jump bytes 17..20, score at 21, counters
                            // 25..33, facing 34, segmentIndex 35, barIndex 36.
                            byte playerRecord[] = (savedRecords[1] = new byte[37]);
                            playerRecord[0] = actorState[0];
                            playerRecord[1] = actorState[1];
                            playerRecord[2] = actorState[7];
                            playerRecord[3] = actorState[8];
                            playerRecord[4] = actorState[9];
                            playerRecord[5] = actorState[10];
                            playerRecord[6] = actorState[13];
                            playerRecord[7] = actorState[14];
                            playerRecord[8] = actorState[15];
                            writeInt(flags, playerRecord, 9);
                            writeShort((short) player.getX(), playerRecord, 13);
                            writeShort((short) player.getY(), playerRecord, 15);
                            playerRecord[17] = animSet;
                            playerRecord[18] = jumpStep;
                            playerRecord[19] = jumpTimer;
                            playerRecord[20] = animStep;
                            writeInt(score, playerRecord, 21);
                            playerRecord[25] = (byte) health;
                            playerRecord[26] = (byte) lives;
                            playerRecord[27] = (byte) combo;
                            writeShort((short) actionTimer, playerRecord, 28);
                            writeShort((short) invincibleTimer, playerRecord, 30);
                            writeShort((short) boostTimer, playerRecord, 32);
                            playerRecord[34] = (byte) (player.isMirrored() ? 1 : 0);
                            playerRecord[35] = (byte) segmentIndex;
                            playerRecord[36] = (byte) barIndex;
                            // Record 2: three counts, levelTicks as an int at 3, then each score entry
                            // as a short; counts {3,1,0} give 7 + 4 * 2 = 15 bytes.
                            byte scoreRecord[] = (savedRecords[2] = new byte[(scoreCounts[0] + scoreCounts[1] + scoreCounts[2]) * 2 + 7]);
                            scoreRecord[0] = (byte) scoreCounts[0];
                            scoreRecord[1] = (byte) scoreCounts[1];
                            scoreRecord[2] = (byte) scoreCounts[2];
                            writeInt(levelTicks, scoreRecord, 3);
                            int i = 7;
                            for (int list = 0; list < 3; list++) {
                                for (int k = 0; k < scoreCounts[list]; k++) {
                                    writeShort(scoreLists[list][k], scoreRecord, i);
                                    i += 2;
                                }
                            }
                            // Length is 1 plus goalSizes[goalType][2]: lane 0 stores only
                            // goalMet, lanes 1 and 2 add one counter byte, lane 3 adds a byte
                            // and a short for 4 bytes.
                            byte goalRecord[] = (savedRecords[3] = new byte[1 + goalSizes[goalType][2]]);
                            goalRecord[0] = goalMet;
                            if (goalType == 1) {
                                goalRecord[1] = (byte) goalData[2];
                            } else if (goalType == 2) {
                                goalRecord[1] = (byte) goalData[4];
                            } else if (goalType == 3) {
                                goalRecord[1] = (byte) goalData[5];
                                writeShort(goalData[6], goalRecord, 2);
                            }
                            // Record 4: two pickupCells shorts, then a presence bitmap rounded up to
                            // whole bytes; 10 items need (10 + 7) / 8 = 2 bytes, 6 in all.
                            byte itemRecord[] = (savedRecords[4] = new byte[4 + ((items.length + 7) / 8)]);
                            for (int cell = 0; cell < 2; cell++) {
                                writeShort(pickupCells[cell], itemRecord, cell * 2);
                            }
                            // One bit per item that is still present.
                            int index = 0;
                            for (int byteIndex = 4; byteIndex < itemRecord.length; byteIndex++) {
                                byte b = 0;
                                // index runs on across bytes, so bit number bit of byte byteIndex stands
                                // for item (byteIndex - 4) * 8 + bit; taken items have [2] at -1 and
                                // leave their bit clear.
                                for (int bit = 0; bit < 8 && index < items.length; index++, bit++) {
                                    if (items[index][2] >= 0) {
                                        b |= 1 << bit;
                                    }
                                }
                                itemRecord[byteIndex] = b;
                            }
                            // Record 5 stores exitFlags[2] at offset 3; bytes 0..2 keep the zero a
                            // new array starts with.
                            byte exitRecord[] = (savedRecords[5] = new byte[5]);
                            writeShort(exitFlags[2], exitRecord, 3);
                            if (platforms != null) {
                                // Record 6: platformCache[0], then 6 bytes per platform: flag byte, wait
                                // byte, position and previous position as shorts.
                                byte platformRecord[] = (savedRecords[6] = new byte[1 + platforms.length * 6]);
                                platformRecord[0] = (byte) platformCache[0];
                                i = 1;
                                for (int platformIndex = 0; platformIndex < platforms.length; platformIndex++) {
                                    platformRecord[i] = (byte) platforms[platformIndex][3];
                                    platformRecord[i + 1] = (byte) platforms[platformIndex][4];
                                    writeShort(platforms[platformIndex][5], platformRecord, i + 2);
                                    writeShort(platforms[platformIndex][6], platformRecord, i + 4);
                                    i += 6;
                                }
                            }
                            if (lifts != null) {
                                // Record 7 uses the same 6-byte layout for lifts, led by
                                // liftCache[0].
                                byte liftRecord[] = (savedRecords[7] = new byte[1 + lifts.length * 6]);
                                liftRecord[0] = (byte) liftCache[0];
                                i = 1;
                                for (int liftIndex = 0; liftIndex < lifts.length; liftIndex++) {
                                    liftRecord[i] = (byte) lifts[liftIndex][3];
                                    liftRecord[i + 1] = (byte) lifts[liftIndex][4];
                                    writeShort(lifts[liftIndex][5], liftRecord, i + 2);
                                    writeShort(lifts[liftIndex][6], liftRecord, i + 4);
                                    i += 6;
                                }
                            }
                            if (fallingBlocks != null) {
                                index = 0;
                                // Record 8: bitmap of fallingBlocks entries whose [2] equals 999.
                                byte fallingBlockRecord[] = (savedRecords[8] = new byte[(fallingBlocks.length + 7) / 8]);
                                for (int byteIndex = 0; byteIndex < fallingBlockRecord.length; byteIndex++) {
                                    byte b = 0;
                                    for (int bit = 0; bit < 8 && index < fallingBlocks.length; index++, bit++) {
                                        if (fallingBlocks[index][2] == 999) {
                                            b |= 1 << bit;
                                        }
                                    }
                                    fallingBlockRecord[byteIndex] = b;
                                }
                            }
                            if (traps != null) {
                                // Record 9: trapTimer, then one byte per block, or three when bits 2
                                // or 4 are set; five blocks with two of those give 2 + 3 + 6 = 11
                                // bytes.
                                int longTraps = 0;
                                index = traps.length;
                                while (index-- != 0) {
                                    if ((traps[index][2] & 6) != 0) {
                                        longTraps++;
                                    }
                                }
                                byte trapRecord[] = (savedRecords[9] = new byte[2 + ((traps.length - longTraps) + longTraps * 3)]);
                                writeShort((short) trapTimer, trapRecord, 0);
                                i = 2;
                                for (index = 0; index < traps.length; index++) {
                                    if ((traps[index][2] & 6) == 0) {
                                        trapRecord[i++] = (byte) traps[index][2];
                                    } else {
                                        // Bit 0x80 marks the long form so a reader can tell a
                                        // 3-byte entry from a 1-byte one.
                                        trapRecord[i] = (byte) (traps[index][2] | 0x80);
                                        writeShort(traps[index][3], trapRecord, i + 1);
                                        i += 3;
                                    }
                                }
                            }
                            if (gates != null) {
                                // Record 10 uses the same scheme: one flag byte, or the flag with
                                // 0x80 plus a height byte while bits 2 or 4 are set.
                                int longGates = 0;
                                index = gates.length;
                                while (index-- != 0) {
                                    if ((gates[index][3] & 6) != 0) {
                                        longGates++;
                                    }
                                }
                                byte gateRecord[] = (savedRecords[10] = new byte[(gates.length - longGates) + (longGates * 2)]);
                                i = 0;
                                for (index = 0; index < gates.length; index++) {
                                    short gateFlags;
                                    if (((gateFlags = gates[index][3]) & 6) != 0) {
                                        gateRecord[i++] = (byte) (gateFlags | 0x80);
                                        gateRecord[i++] = (byte) gates[index][2];
                                    } else {
                                        gateRecord[i++] = (byte) gateFlags;
                                    }
                                }
                            }
                            if (levers != null) {
                                // Record 11: leverIndex, hint countdown short, hint exit byte, then
                                // one state byte per levers entry.
                                byte leverRecord[] = (savedRecords[11] = new byte[4 + levers.length]);
                                leverRecord[0] = leverIndex;
                                writeShort(hintSlot[0], leverRecord, 1);
                                leverRecord[3] = (byte) hintSlot[1];
                                i = 4;
                                for (index = 0; index < levers.length; index++) {
                                    leverRecord[i++] = (byte) levers[index][2];
                                }
                            }
                            if (hazards != null) {
                                index = 0;
                                // Record 12: bitmap of hazards whose [3] is nonzero.
                                byte hazardRecord[] = (savedRecords[12] = new byte[(hazards.length + 7) / 8]);
                                for (int byteIndex = 0; byteIndex < hazardRecord.length; byteIndex++) {
                                    byte b = 0;
                                    for (int bit = 0; bit < 8 && index < hazards.length; index++, bit++) {
                                        if (hazards[index][3] != 0) {
                                            b |= 1 << bit;
                                        }
                                    }
                                    hazardRecord[byteIndex] = b;
                                }
                            }
                            if (actors != null) {
                                // Record 13: sizes are summed first so one buffer holds every
                                // actor, and writeState() returns the offset where the next actor
                                // starts.
                                index = actors.length;
                                int stateSize = 0;
                                while (index-- != 0) {
                                    stateSize += actors[index].getStateSize();
                                }
                                savedRecords[13] = new byte[stateSize];
                                index = 0;
                                for (i = 0; i < actors.length; i++) {
                                    index = actors[i].writeState(savedRecords[13], index);
                                }
                            }
                            ((MainCanvas) canvas).switchScreen(1, 2, 0);
                        } else {
                            showMenu(2, 81, 16762475);
                            selectedItem = 3;
                            state = (state & ~0x1000) | 0x200;
                        }
                    }
                }
            }
            return true;
        }
        // Live play: events are handled first, then key 96 opens the pause menu and ends the tick
        // before anything moves.
        handleEvents();
        if (isKeyHeld(96)) {
            showMenu(2, 81, 16762475);
            state |= 0x200;
            return true;
        }
        // Animated tiles
        int i = tileAnimFrames.length;
        while (i-- != 0) {
            if (tileAnimFrames[i] != null) {
                int tile = tileAnimFrames[i].length;
                while (tile-- != 0) {
                    byte b;
                    // The post-decrement makes a reload value n last n + 1 ticks. For
                    // animationFrames[b] = {3, 2, f0, f1, f2} each frame shows 3 ticks, cycling
                    // f0, f1, f2, and frameMaps receives the code.
                    if (tileAnimFrames[i][tile][2]-- == 0) {
                        tileAnimFrames[i][tile][2] = animationFrames[b = tileAnimFrames[i][tile][0]][1];
                        if (++tileAnimFrames[i][tile][1] == animationFrames[b][0]) {
                            tileAnimFrames[i][tile][1] = 0;
                        }
                        frameMaps[i][tile] = animationFrames[b][2 + tileAnimFrames[i][tile][1]];
                    }
                }
            }
        }
        if (activeTimerCount != 0) {
            i = 4;
            // Scans slots 3 down to 0 but stops once activeTimerCount running timers were seen; a
            // timer reaching zero lowers the count, and each running one sets redraw bit 4.
            for (int timersLeft = activeTimerCount; i-- != 0 && timersLeft != 0; ) {
                if (keyTimers[i] != 0) {
                    if (--keyTimers[i] == 0) {
                        activeTimerCount--;
                    }
                    timersLeft--;
                    dirtyFlags |= 4;
                }
            }
        }
        if (anchorFlag != 0) {
            anchorFlag--;
        }
        // Effect animations; finished ones drop out of effectOrder.
        int count = effectCount;
        int kept = 0;
        // kept is the write index: surviving entries are copied forward in order. A type 0 effect,
        // reloaded with 2 ticks per frame, advances every second tick and frees its slot on the
        // fourth advance; type 3 loops instead and ends on a reload with bossTicks already zero,
        // also clearing state 0x8000.
        for (int e = 0; e < count; e++) {
            short effect[] = effects[effectOrder[e]];
            if (--effect[4] == 0) {
                short type;
                effect[4] = (short) effectTypes[type = effect[0]][0];
                if (type == 3 && bossTicks-- == 0) {
                    effect[0] = -1;
                    effectCount--;
                    state &= ~0x8000;
                    continue;
                }
                if (++effect[3] == effectTypes[type][3]) {
                    if (type != 3) {
                        effect[0] = -1;
                        effectCount--;
                        continue;
                    }
                    effect[3] = 0;
                }
            }
            effectOrder[kept++] = effectOrder[e];
        }
        // Moving platforms of the first kind
        short liftSkip = (state != 0 && (flags & 0x400000) != 0) ? liftCache[0] : (short) -1;
        if (lifts != null) {
            int liftIndex = lifts.length;
            while (liftIndex-- != 0) {
                if (liftIndex != liftSkip) {
                    short row[];
                    // [6] keeps last tick's position before [5] moves, so a waiting platform shows
                    // no change between the two.
                    int pos = (row = lifts[liftIndex])[6] = row[5];
                    short bits;
                    // Bit 1 enables movement. Without 0x10 it shuttles: bit 2 moves toward [1],
                    // otherwise toward [2]; at either end the direction flips and 0x20 starts a
                    // 25-tick wait, honored only when bit 8 is set.
                    if (((bits = row[3]) & 1) != 0) {
                        if ((bits & 0x10) == 0) {
                            if ((bits & 0x20) != 0) {
                                if ((bits & 8) != 0 && row[4]-- != 0) {
                                    continue;
                                }
                                row[3] &= ~0x20;
                            }
                            if ((bits & 2) != 0) {
                                if ((pos -= liftSpeed) <= row[1]) {
                                    pos = row[1];
                                    row[3] &= ~2;
                                    row[3] |= 0x24;
                                    row[4] = 25;
                                }
                            } else if ((pos += liftSpeed) >= row[2]) {
                                pos = row[2];
                                row[3] &= ~4;
                                row[3] |= 0x22;
                                row[4] = 25;
                            }
                        } else if ((flags & 0x400000) != 0 && liftCache[0] == liftIndex) {
                            if ((pos += liftSpeed) > row[2]) {
                                pos = row[2];
                            }
                        } else if (pos != row[1] && (pos -= liftSpeed >> 1) < row[1]) {
                            pos = row[1];
                        }
                        row[5] = (short) pos;
                    }
                }
            }
        }
        // Moving platforms of the second kind
        short platformSkip = (state != 0 && (flags & 0x800000) != 0) ? platformCache[0] : (short) -1;
        // Same shuttle rules as lifts, stepped by platformSpeed, without the 0x10 variant.
        if (platforms != null) {
            int platformIndex = platforms.length;
            while (platformIndex-- != 0) {
                if (platformIndex != platformSkip) {
                    short row[];
                    short from = (row = platforms[platformIndex])[6] = row[5];
                    short bits;
                    if (((bits = row[3]) & 1) != 0) {
                        if ((bits & 0x20) != 0) {
                            if ((bits & 8) != 0 && row[4]-- != 0) {
                                continue;
                            }
                            row[3] &= ~0x20;
                        }
                        int pos;
                        if ((bits & 2) != 0) {
                            if ((pos = from - platformSpeed) <= row[1]) {
                                pos = row[1];
                                row[3] &= ~2;
                                row[3] |= 0x24;
                                row[4] = 25;
                            }
                        } else if ((pos = from + platformSpeed) >= row[2]) {
                            pos = row[2];
                            row[3] &= ~4;
                            row[3] |= 0x22;
                            row[4] = 25;
                        }
                        row[5] = (short) pos;
                    }
                }
            }
        }
        // The cycle counter runs only in plain play or with bit 8 set, wrapping to 0 at
        // trapPeriod.
        if (state == 0 || (state & 8) != 0) {
            if (++trapTimer == trapPeriod) {
                trapTimer = 0;
            }
        }
        // When leverTimer expires, levers entries above 1 revert: 2 becomes 0 and anything higher
        // becomes 1.
        if (leverTimer != 0 && --leverTimer == 0) {
            for (i = levers.length; i-- != 0; ) {
                short leverState;
                if ((leverState = levers[i][2]) > 1) {
                    levers[i][2] = (short) ((leverState == 2) ? 0 : 1);
                }
            }
        }
        // Opening and closing bars
        if (movingGateCount != 0) {
            int animCount = movingGateCount;
            kept = 0;
            // Heights move by 4 per tick; a closing bar (bit 4) stops at 16 and gains bit 1, an
            // opening one stops at 58 with bits 0x72 cleared. Finished bars drop out of movingGates
            // by the same forward copy as effects; a closing bar at 24 takes two ticks.
            for (int g = 0; g < animCount; g++) {
                short rect[];
                int height = (rect = gates[movingGates[g]])[2];
                if ((rect[3] & 4) != 0) {
                    height -= 4;
                    if (height <= 16) {
                        rect[2] = 16;
                        rect[3] = (short) (rect[3] & ~4 | 1);
                        movingGateCount--;
                        continue;
                    }
                } else {
                    height += 4;
                    if (height >= 58) {
                        rect[2] = 58;
                        rect[3] &= ~0x72;
                        movingGateCount--;
                        continue;
                    }
                }
                rect[2] = (short) height;
                movingGates[kept++] = movingGates[g];
            }
        }
        // With bobStep at 1 or -1 the offset swings between -4 and 3: it climbs 0, 1, 2, 3,
        // turns, falls to -4, and turns again.
        if ((bobOffset += bobStep) > 2) {
            bobStep = -1;
        } else if (bobOffset < -3) {
            bobStep = 1;
        }
        // Particle emitters spawn bullets along their stored paths.
        int remaining = particleCount;
        i = 4;
        // Slots are scanned from 3 downward until particleCount active emitters ([0] >= 0) were
        // visited.
        while (remaining != 0) {
            if (particles[--i][0] >= 0) {
                remaining--;
                short src[];
                if ((src = particles[i])[3] != 0) {
                    src[3]--;
                    continue;
                }
                // At most two bullets exist; when both are out the emitter stays at delay 0 and
                // retries next tick.
                if (bulletCount != 2) {
                    bulletCount++;
                    int slot = 2;
                    // Relies on bulletCount matching the used slots, so a free slot below 2 is
                    // found.
                    while (bullets[--slot][0] >= 0) {
                    }
                    byte path[] = particleData[i];
                    short dst[] = bullets[slot];
                    short step = src[2];
                    // The bullet starts at the emitter origin plus the triple's offset; the path
                    // offset then moves by 3, freeing the emitter past the end, or else the
                    // triple's third byte becomes the next delay.
                    dst[0] = (short) (path[step] + src[0]);
                    dst[1] = (short) (path[step + 1] + src[1]);
                    dst[2] = 0;
                    if ((src[2] += 3) >= path.length) {
                        src[0] = -1;
                        particleCount--;
                        continue;
                    }
                    src[3] = path[step + 2];
                }
            }
        }

        // Scripted phases run one per tick by priority: 2 delay, 1 camera pan, 4 toggle, 0x10 exit
        // reveal, 0x60 respawn, 8, 0x10000 stage; the player does not move while any is set.
        if (state != 0) {
            if ((state & 2) != 0) {
                if (--delay == 0) {
                    state &= ~2;
                }
            } else if ((state & 1) != 0) {
                updateViewport();
                // The pan holds the tick until Camera matches cameraX and cameraY.
                if (Camera.viewX != cameraX || Camera.viewY != cameraY) {
                    return true;
                }
                state &= ~1;
            } else if ((state & 4) != 0) {
                applyToggle(false);
            } else if ((state & 0x10) != 0) {
                // The first 0x10 tick sets 0x100 and scrolls the exit image in; once it stops,
                // bits 1 and 2 replace 0x10, so 12 delay ticks run before the camera pans back,
                // since bit 2 is tested first.
                if ((exitFlags[2] & 0x100) == 0) {
                    exitFlags[2] |= 0x100;
                    scrollPos = 24 - itemImages[13].getHeight() / 2;
                    scrollSpeed = 24;
                    speedLimit = 24;
                    scrollAccel = 4;
                    scrollEnd = 24 + (exitFlags[1] - Camera.viewY);
                } else if (updateScroll() == 0) {
                    clampScroll();
                    state = (state | 3) & ~0x10;
                    delay = 12;
                }
            } else if ((state & 0x60) != 0) {
                // Out of lives: level resources are released, the game-over images load, and the
                // banner scrolls from minus its height to 194 under state 8192.
                if (lives == 0) {
                    // No lives left: game over.
                    releaseAll();
                    unloadLevelImages();
                    try {
                        dialogImage = Image.createImage("/gfx_A/go.png");
                        goImage = Image.createImage("/gfx_A/" + languageCodes[2] + '/' + "go.png");
                    } catch (IOException e) {
                        // A failed image load ends play with a RuntimeException carrying the
                        // message.
                        throw new RuntimeException(e.getMessage());
                    }
                    speedLimit = 28;
                    scrollAccel = 4;
                    scrollSpeed = 4;
                    scrollPos = -goImage.getHeight();
                    scrollEnd = 194;
                    state = 8192;
                    playStageMusic();
                    return true;
                }
                byte cell;
                // Bit 0x20 prefers the major checkpoint in actorState[7], bit 0x40 the one in [8];
                // a negative entry falls back to the other.
                if ((state & 0x20) != 0) {
                    if ((cell = actorState[7]) < 0) {
                        cell = actorState[8];
                    }
                } else if ((cell = actorState[8]) < 0) {
                    cell = actorState[7];
                }
                actorState[9] = 50;
                flags = 32;
                // Cells are 32 px: cell (3, 5) puts the player at x 112, y 160, centered
                // horizontally.
                player.setPosition((checkpoints[cell][0] << 5) + 16, checkpoints[cell][1] << 5);
                if (mode == 0) {
                    setState(0, actorState[2]);
                    // With a hint countdown running, a 0x20 respawn toggles the hinted exit at
                    // once; if that starts phase 4 the tick ends there, otherwise a 25-tick delay
                    // is queued.
                    if (((state & 0x20) != 0) && hintSlot[0] > 0) {
                        leverIndex = (byte) (hintSlot[1]);
                        applyToggle(false);
                        if ((state & 4) != 0) {
                            state &= ~0x20;
                            return true;
                        }
                        delay = 25;
                        state |= 2;
                    }
                } else {
                    setForm(0);
                    actorState[13] = actorState[14];
                    // In the other mode the pan target is 32 px left of the sprite, floored at 0.
                    cameraX = this.player.sprite.getX() - 32;
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                }
                // Respawn ends by clamping the scroll and queuing a camera pan (bit 1).
                state &= ~0x60;
                clampScroll();
                state |= 1;
            } else if ((state & 8) != 0) {
                state &= ~8;
            } else if ((state & 0x10000) != 0) {
                state &= ~0x10000;
                // Set by applyToggle when the lever goal is met and its flag (goalData[3]) is
                // set: the stage ends there, with the summary the exit would open.
                showStageSummary();
            }
            return true;
        }
        ++levelTicks;
        // blink flips every 5 ticks: frameCount 0..4 give 0, 5..9 give 1.
        blink = (byte) ((frameCount / 5 & 1) == 0 ? 0 : 1);
        int hint;
        // Hint countdown: 0 moves to idle -1, each multiple of 25 refreshes counter 0, and the
        // tick that reaches 0 toggles the hinted exit, ending the tick if a phase began.
        if ((hint = hintSlot[0]) >= 0) {
            if (hint == 0) {
                hintSlot[0] = -1;
            } else {
                hint--;
                hintSlot[0] = (short) hint;
                if (hint % 25 == 0) {
                    refreshCounter(0);
                }
                if (hint == 0) {
                    leverIndex = (byte) (hintSlot[1]);
                    applyToggle(false);
                    if (state != 0) {
                        return true;
                    }
                }
            }
        }

        if (mode == 0) {
            updatePlayer();
        } else {
            updatePosition();
        }
        // actionState keeps the action state from the update, read by the trigger and attack checks
        // below even after setState changes it.
        byte actionState = actorState[0];
        this.player.setPosition(posX, posY);
        // The camera follows except in the other mode with flag 0x80.
        if (mode == 0 || (flags & 0x80) == 0) {
            clampScroll();
            updateViewport();
        }
        // bounds comes from the offsets in actorState[3..6], and dividing by 32 gives the tile
        // span: posX 100 with offsets 4 and 27 covers x 104..127, column 3 only.
        int firstCol = (bounds[0] = posX + actorState[3]) / 32;
        int lastCol = (bounds[2] = posX + actorState[5]) / 32;
        int row = (bounds[1] = posY + actorState[4]) / 32;
        int lastRow = (bounds[3] = posY + actorState[6]) / 32;
        if (mode == 0) {
            // Standing exactly at triggerZone[2] inside the x range in states up to 6 fires event
            // 2 once, or with goalMet set enters state 17; flag 0x4000000 latches until the
            // player leaves the x range.
            if (posX >= triggerZone[0]
                    && posX <= triggerZone[1]) {
                if (posY == triggerZone[2]
                        && actionState <= 6) {
                    if (goalMet == 0) {
                        if ((flags & 0x4000000) == 0) {
                            showSlotDialog(2);
                        }
                    } else if (mode == 0
                            && actionState <= 6) {
                        actionState = 17;
                        setState(17, exitDir);
                    }
                    flags |= 0x4000000;
                }
            } else {
                flags &= 0xfbffffff;
            }
        }
        // Check every tile under the player's hit box.
        int cell = firstCol + row * mapWidth;
        for (; row <= lastRow; row++) {
            int col;
            for (col = firstCol; col <= lastCol; col++) {
                tile: {
                    // The bounds test covers hit boxes hanging off the map; 0x3a00 is the union of
                    // the bits handled below.
                    if (cell >= 0 && cell < tileFlags.length && (tileFlags[cell] & 0x3a00) != 0) {
                        short tileBits;
                        // Keys pack (col << 7) + row. A major checkpoint (checkpoints[2] nonzero)
                        // becomes actorState[7] and shows the marker for 50 ticks with sound 9; a
                        // minor one only updates [8].
                        if (((tileBits = tileFlags[cell]) & 0x800) != 0) {
                            int checkpoint = findIndex(checkpointKeys, (short) ((col << 7) + row));
                            if (checkpoints[checkpoint][2] != 0) {
                                if (actorState[7] != checkpoint) {
                                    actorState[7] = (byte) checkpoint;
                                    anchorX = (short) ((checkpoints[checkpoint][0] << 5) + 8);
                                    anchorY = (short) ((checkpoints[checkpoint][1] << 5) + anchorOffsetY);
                                    anchorFlag = 50;
                                    soundPlayer.play(9, 1);
                                }
                            } else if (actorState[8] != checkpoint) {
                                actorState[8] = (byte) checkpoint;
                            }
                        }
                        // pickupSound is the sound: 3 by default, 4 for specials, 100 for a silent
                        // pickup, -1 when the item is refused and stays on the map.
                        if ((tileBits & 0x200) != 0) {
                            short item[] = items[findIndex(itemKeys, (short) ((col << 7) + row))];
                            int pickupSound = 3;
                            short itemType;
                            // Types 13..16 set bit type - 13 in exitFlags[2]; all four with no
                            // other bit gives 15, which scrolls to the exit and starts phase 0x10.
                            if ((itemType = item[2]) > 12) {
                                pickupSound = 4;
                                int keySlot;
                                if ((exitFlags[2] |= 1 << (keySlot = item[2] - 13)) == 15) {
                                    scrollToRect(exitFlags[0], exitFlags[1], 51, 42);
                                    state |= 0x10;
                                }
                                keyTimers[keySlot] = 50;
                                activeTimerCount++;
                                dirtyFlags |= 4;
                            } else if (itemType > 9) {
                                pickupSound = 4;
                                if (++goalData[2] == goalData[1]) {
                                    showSlotDialog(1);
                                    goalMet = 1;
                                    pickupSound = 100;
                                }
                                if (goalData[1] > 1) {
                                    refreshCounter(1);
                                }
                            } else if (itemType > 5) {
                                pickupSound = -1;
                                if (itemType == 6) {
                                    if (health != 5) {
                                        health++;
                                        dirtyFlags |= 0x40;
                                        pickupSound = 4;
                                    }
                                } else if (itemType == 7) {
                                    if (lives != 9) {
                                        lives++;
                                        dirtyFlags |= 1;
                                        pickupSound = 4;
                                    }
                                } else {
                                    if (itemType == 8) {
                                        if (invincibleTimer == 0) {
                                            invincibleTimer = 375;
                                            dirtyFlags |= 8;
                                            pickupSound = 4;
                                            pickupCells[0] = (short) cell;
                                        }
                                    } else if (itemType == 9 && boostTimer == 0) {
                                        boostTimer = 250;
                                        dirtyFlags |= 0x10;
                                        pickupSound = 4;
                                        pickupCells[1] = (short) cell;
                                    }
                                    if (mode == 0 && pickupSound >= 0) {
                                        addEffect(3, posX, posY);
                                    }
                                }
                            }
                            // A taken item pops up at its tile center and adds
                            // itemScoreTable[type] to the score and scoreLists[0]; type 4 adds 200.
                            // Clearing 0x200 and setting [2] to -1 keeps it gone and clear in the
                            // save bitmap.
                            if (pickupSound >= 0) {
                                if (pickupSound < 100) {
                                    soundPlayer.play(pickupSound, 1);
                                }
                                int popupX = (col << 5) + 16;
                                int popupY = (row << 5) + 16;
                                addPopup(popupX, popupY, zeroBytes);
                                short points;
                                if ((points = itemScoreTable[itemType]) != 0) {
                                    addLabel(popupX, popupY, points, 0);
                                    score += points;
                                    scoreLists[0][scoreCounts[0]++] = points;
                                    dirtyFlags |= 0x20;
                                }
                                tileFlags[cell] &= ~0x200;
                                item[2] = -1;
                            }
                        } else if ((tileBits & 0x1000) != 0) {
                            // Hazards apply only without flag 0x20 and with invincibleTimer at zero. The
                            // tile's block is found (column 17 is block column 2), and each part
                            // listed for it is tested with its layout box offset by the part's
                            // position; none hitting leaves the tile, one hitting calls kill().
                            if ((flags & 0x20) == 0
                                    && invincibleTimer == 0) {
                                int block = col / 8 + row / ROWS_PER_BLOCK * blocksPerRow;
                                int partIndex = solidSceneryCounts[block];
                                short regionX;
                                short regionY;
                                byte layout[];
                                do {
                                    if (partIndex-- == 0) {
                                        break tile;
                                    }
                                    short part[] = scenery[0][sceneryByBlock[0][block][partIndex]];
                                    regionX = part[0];
                                    regionY = part[1];
                                    layout = partLayouts[loadedZone][part[2] - sceneryKindCounts[loadedZone][0]];
                                } while (!hitTest(regionX + layout[0], regionY + layout[1], regionX + layout[2], regionY + layout[3]));
                                kill(false);
                            }
                        } else if ((tileBits & 0x2000) != 0) {
                            // A switch tile sets 0x10000000; when flag 8 is armed it is consumed,
                            // the tile key is searched in leverKeys (-1 if absent), and that index
                            // is toggled.
                            flags |= 0x10000000;
                            if ((flags & 8) != 0) {
                                flags &= ~8;
                                int key = (col << 7) + row;
                                int index = leverKeys.length;
                                while (index-- != 0
                                        && leverKeys[index] != key) {
                                }
                                leverIndex = (byte) index;
                                applyToggle(true);
                            }
                        }
                    }
                }
                ++cell;
            }
            cell += mapWidth - (col - firstCol);
        }

        int exitX;
        int exitY;
        // The exit bonus needs bit 0x200 and the hit box touching the 51 by 42 exit; clearing
        // 0x300 pays the 1000 once, with the popup at the exit center.
        if ((exitFlags[2] & 0x200) != 0
                && (exitX = exitFlags[0]) <= bounds[2]
                && exitX + 51 > bounds[0]
                && (exitY = exitFlags[1]) <= bounds[3]
                && exitY + 42 > bounds[1]) {
            exitFlags[2] &= ~0x300;
            exitX += 25;
            exitY += 21;
            addPopup(exitX, exitY, offsetTable);
            addLabel(exitX, exitY, 1000, 0);
            score += 1000;
            scoreLists[2][scoreCounts[2]++] = 1000;
            dirtyFlags |= 0x20;
            soundPlayer.play(4, 1);
        }
        if (actors != null) {
            if (actorState[10] != 0) {
                actorState[10]--;
            }
            // canTouch allows contact only after the 4-tick cooldown and without flag 0x80; a kill
            // that sets 0x80 turns it off for the rest of this tick.
            boolean canTouch = (actorState[10] == 0) && (flags & 0x80) == 0;
            for (i = actorCount; i-- != 0; ) {
                ActorBase actorBase = actors[actorIds[i]];
                if ((actorBase.flags & 2) != 0) continue;
                // oldTop is the enemy top before move(), so a stomp compares against where it was.
                short oldTop = actorBase.top;
                actorBase.move();
                // Contact counts only for enemies with bits 2 and 4 clear whose box overlaps
                // bounds.
                if ((actorBase.flags & 6) == 0 && canTouch
                        && overlaps(bounds, actorBase.left, actorBase.top, actorBase.right, actorBase.bottom)) {
                    // outcome: 0 undecided, 1 player hurt, 2 enemy defeated; labelValue is the label
                    // value. Action states 12 and 13 or flag 0x40 defeat on touch.
                    int outcome = 0;
                    int labelValue = 0;
                    if (mode == 0
                            && (actionState == 12
                            || actionState == 13
                            || (flags & 0x40) != 0)) {
                        outcome = 2;
                    }
                    if (outcome == 0) {
                        // Landing on top of the enemy from above.
                        if ((flags & 2) != 0 && drawY < bounds[3] && drawY <= oldTop && bounds[3] >= actorBase.top) {
                            actorState[10] = 4;
                            flags |= 0x2000000;
                            if (mode != 0) {
                                startWalk();
                                outcome = 2;
                                soundPlayer.play(7, 1);
                            } else {
                                // In mode 0 a stomp bounces; enemies without bit 8 raise combo up
                                // to 5 and show it as a label without being defeated, while bit 8
                                // enemies hurt the player.
                                beginAction(actorState[0], actorState[1]);
                                if ((actorBase.flags & 8) == 0) {
                                    if (combo < 5) {
                                        labelValue = (++combo + 1) | 0x1000000;
                                    }
                                    soundPlayer.play(8, 1);
                                } else {
                                    outcome = 1;
                                }
                            }
                        } else {
                            outcome = 1;
                        }
                    }
                    // Contact hurts only while invincibleTimer is zero.
                    if (outcome == 1 && invincibleTimer == 0) {
                        kill(false);
                        if ((flags & 0x80) != 0) {
                            canTouch = false;
                        }
                    } else if (outcome != 0) {
                        // In lane 2 each defeat of type goalData[0] counts toward the goal.
                        if (goalType == 2 && actorBase.getTypeId() == goalData[0]) {
                            if (++goalData[4] == goalData[1]) {
                                showSlotDialog(1);
                                goalMet = 1;
                            }
                            refreshCounter(1);
                        }
                        actorBase.defeat();
                        addEffect(1, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1] + ((bounds[3] - bounds[1]) >> 1));
                        if (mode == 0
                                && (flags & 0x40) != 0) {
                            combo++;
                        }
                        // Points scale by combo + 1: 100 points at combo 2 give 300, stored in
                        // scoreLists[1]; the label shows the base points, with 0x2000000 marking a
                        // combo.
                        score += scoreLists[1][scoreCounts[1]++] = (short) ((labelValue = actorBase.points) * (combo + 1));
                        if (combo != 0) {
                            labelValue |= 0x2000000;
                        }
                        dirtyFlags |= 0x20;
                    }
                    if (labelValue != 0) {
                        addLabel(actorBase.left + ((actorBase.right - actorBase.left) >> 1), actorBase.top, labelValue, labelValue > 0 ? 1 : 2);
                    }
                }
            }
        }
        return true;
    }

    /** Does nothing: tick and render advance every timer of live play themselves. */
    private void handleEvents()
    {
    }

    /*
     * Advances the player by one tick. It reloads the position from the player actor, applies
     * horizontal speed from menuLayouts and the held key bits, then runs a branch chosen by the state
     * in actorState[0] (idle countdowns, climbing, hanging, jumping, walking out) before stepping the
     * animation and lookOffset. Jumps walk frameSpans in pairs, where an even entry is a hold count for
     * jumpTimer and the following odd entry is the rise per frame. While jumping or falling, the
     * leading edge is tested against tileFlags so the player can latch onto a segment in segments or
     * a bar in bars; findIndex results are cached in segmentIndex/segmentCell and barIndex/barCell. Bits
     * in flags carry state between ticks, so updatePlayer expects exactly one call per tick.
     */

    /**
     * Ceiling for lookOffset. Because it is static, every instance shares it.
     */
    private static int maxLookOffset = 100;
    // Level data arrays
    /**
     * Right edge that state 17 must pass by 15 pixels when exitDir is 2.
     *
     * Map width and height in pixels, i.e. the tile counts times 32.
     *
     * Right limit in pixels for the actor's edge in snapHorizontal.
     */
    private int levelWidth;
    // Player state

    /**
     * One entry per frameSpans row. Extending a jump compares this entry with animStep.
     */
    private short[] maxJumpOffsets = new short[PlayScreen.frameSpans.length];
    /**
     * Selects the frameSpans row used for the current jump.
     */
    private byte animSet;
    /**
     * Sum of the rises applied while ascending; jumpStep is the even index into the frameSpans
     * row, moving up by 2 while rising and back down by 2 while falling.
     */
    private byte animStep;
    /**
     * Pairs of (hold, rise). For example, row 0 starts with hold 6 and rise 7, so posY drops by 7
     * per tick until that hold runs out. The same pairs are replayed in reverse as fall speeds.
     *
     * Rows chosen by animSet in beginAction. Entry 0 seeds jumpTimer.
     */
    private static final byte[][] frameSpans = {{6, 7, 1, 6, 1, 4, 1, 3}, {4, 7, 1, 6, 1, 4, 1, 3}, {3, 7, 1, 6, 1, 4, 1, 3}};
    /**
     * Tile index that segmentIndex was looked up for, which avoids repeating findIndex on the same tile.
     */
    private int segmentCell;
    /**
     * The previous tick's leading-edge x, used to detect crossing a segment.
     */
    private int lastEdgeX;
    private int barCell;
    /**
     * doorIndex indexes doors, and doorCell is the tile key it was found for. A fresh lookup
     * runs only when that key changes.
     */
    private int doorIndex;

    private void updatePlayer() {
        byte drawScale = 1;
        int animIdx = actorState[0];
        int dir = actorState[1];

        // Clears bit 512. Only the idle branches set it again this tick; the end of the method
        // drops 1024 if it stayed clear, which restarts the idle sequence.
        flags &= -513;
        int startX = posX = player.getX();
        int spY = posY = player.getY();
        // If any of these three bits is set, the position is pinned to another object: a y from
        // lifts, an x delta from platforms, or a doors height plus blink.
        if ((flags & 0x1c00000) != 0) {
            if ((flags & 0x400000) != 0) {
                int effectIdx = liftCache[0];
                posY = spY = lifts[effectIdx][5];
            } else if ((flags & 0x800000) != 0) {
                int effectIdx = platformCache[0];
                startX = posX += platforms[effectIdx][5] - platforms[effectIdx][6];
            } else {
                posY = spY = doors[doorIndex][1] - 6 + (blink != 0 ? 1 : 0);
            }
        }
        drawY = spY + actorState[6];
        // With bit 128 clear, normal control runs. With it set, only state 11's timing or a
        // 7-pixel fall happens.
        if ((flags & 128) == 0) {
            int speed = menuLayouts[animIdx][2];
            if (boostTimer != 0) {
                if (--boostTimer <= 75) dirtyFlags |= 16;
                if (boostTimer == 0) markNode(1);
                // Adds half the speed, so 4 becomes 6.
                speed += speed >> 1;
            }
            if (speed != 0) {
                // State 6 reads horizontal input from bits 196608; the other states read it from
                // bits 12.
                if ((animIdx != 6 && (keyBits & 12) != 0) || (animIdx == 6 && (keyBits & 196608) != 0)) {
                    // Bit 4 or 65536 means moving toward negative x with direction 1.
                    if ((keyBits & 65540) != 0) {
                        speed = -speed;
                        dir = 1;
                    } else {
                        dir = 2;
                    }
                    if (animIdx <= 5) {
                        animIdx = 1;
                    }
                    setState(animIdx, dir);
                } else {
                    if (animIdx == 1 || animIdx == 6) {
                        setState(animIdx = 0, dir);
                    }
                    speed = 0;
                }
                // Ease the speed towards its target one step every four frames
                if ((flags & 0x8000000) != 0 && speed != actorState[13]) {
                    if (--actorState[15] == 0) {
                        actorState[15] = 4;
                        actorState[13] += (speed > actorState[13] ? 1 : -1);
                    }
                    speed = actorState[13];
                }
                if (speed != 0) {
                    posX += speed;
                    snapHorizontal(startX);
                }
                // Stored so that the next tick's easing starts from this value.
                actorState[13] = (byte) speed;
            }
            // resolveMove replaces animIdx. The grounded handling below runs only if the result is
            // still 5 or less.
            if (animIdx <= 5 && (animIdx = resolveMove(startX, spY)) <= 5) {
                if (animIdx != 5) {
                    if (isKeyHeld(16)) {
                        setState(animIdx = 12, dir);
                    } else if (animIdx == 0) {
                        if (isKeyHeld(1)) {
                            if ((flags & 0x10000000) != 0)
                                flags |= 0x8;
                            else
                                flags |= 0x1000;
                        } else if (isKeyHeld(196608)) {
                            // Keeps the upper direction bits and replaces the low two with the
                            // side pressed.
                            dir = (dir & ~3) | (isKeyHeld(65536) ? 1 : 2);
                            setState(animIdx = 6, dir);
                        } else if (delay == 0) {
                            if ((flags & 1024) == 0) {
                                flags |= 1024;
                                actorState[12] = 3;
                                actionTimer = 125;
                            }
                            flags |= 512;
                            if (--actionTimer == 0) {
                                setState(animIdx = 2, dir);
                                actionTimer = 25;
                            }
                        }
                    } else if (animIdx == 2) {
                        flags |= 512;
                        if (--actionTimer == 0) {
                            if (--actorState[12] == 0) {
                                setState(animIdx = 3, dir);
                                actionTimer = 25;
                            } else {
                                setState(animIdx = 0, dir);
                                actionTimer = 125;
                            }
                        }
                    } else if (animIdx == 4) {
                        // Toggles flag 2048 every 25 ticks.
                        if (--actionTimer == 0) {
                            actionTimer = 25;
                            if ((flags & 2048) == 0) {
                                flags |= 2048;
                            } else {
                                flags &= -2049;
                            }
                        }
                    }
                }
                // Probes 16 pixels higher and then restores posY, so the test never moves the
                // player.
                if ((keyBits & 2) != 0) {
                    usedKeys |= 2;
                    int prev = posY;
                    posY -= 16;
                    if (collideVertical(spY) == 0) {
                        animIdx = 9;
                        beginAction(9, dir);
                    }
                    posY = prev;
                }
            } else if (animIdx == 6) {
                animIdx = resolveMove(startX, spY);
            } else if (animIdx == 7) {
                if ((flags & 4) != 0 && isKeyHeld(1)) {
                    usedKeys |= 1;
                    setState(animIdx = 9, dir);
                    flags |= 2;
                } else {
                    if ((keyBits & 2) != 0) {
                        if (isKeyHeld(12)) {
                            usedKeys |= keyBits & 14;
                            dir &= ~3;
                            beginAction(9, dir |= ((keyBits & 4) != 0 ? 1 : 2));
                            animIdx = 9;
                            usedKeys |= keyBits & 14;
                        } else {
                            // Keeps the top of the box (posY - 18) at or below the segment's upper
                            // limit.
                            posY -= (boostTimer == 0 ? 3 : 4);
                            short slopeY = segments[segmentIndex][1];
                            if (posY - 18 < slopeY) {
                                posY = slopeY + 18;
                            }
                            flags &= ~4;
                        }
                    } else if ((keyBits & 1) != 0) {
                        drawScale = 2;
                        posY += (boostTimer == 0 ? 3 : 4);
                        short slopeY = segments[segmentIndex][2];
                        // Reaching the lower limit sets flag 4, which lets key 1 release the
                        // player on a later tick.
                        if (posY + 15 > slopeY) {
                            posY = slopeY - 15;
                            flags |= 4;
                            usedKeys |= 1;
                        }
                    } else if (isKeyHeld(4)) {
                        // A key toward the other side turns the player around. A key toward the
                        // side already faced launches action 9 away.
                        if ((dir & 2) != 0) {
                            setState(animIdx = 7, dir = (dir & ~2) | 1);
                        } else {
                            animIdx = 9;
                            beginAction(9, 1);
                        }
                    } else if (isKeyHeld(8)) {
                        if ((dir & 1) != 0) {
                            setState(animIdx = 7, dir = (dir & ~1) | 2);
                        } else {
                            animIdx = 9;
                            beginAction(9, 2);
                        }
                    }
                    // With no vertical movement, drawScale 0 freezes the animation.
                    if (animIdx == 7 && posY == spY) {
                        drawScale = 0;
                    }
                }
            } else if (animIdx == 8) {
                // While hanging, x stays at least 8 pixels inside the bar's ends.
                if (startX < posX) {
                    short ceiling = bars[barIndex][2];
                    if (posX + 8 > ceiling) {
                        this.posX = ceiling - 8;
                    }
                } else if (startX > posX) {
                    short floor = bars[barIndex][1];
                    if (posX - 8 < floor) {
                        this.posX = floor + 8;
                    }
                }
                if (isKeyHeld(196609)) {
                    usedKeys |= keyBits & 1;
                    setState(animIdx = 9, dir);
                    flags |= 2;
                } else if (startX == posX) {
                    drawScale = 0;
                }
            } else if (animIdx == 17) {
                if (exitDir == 2) {
                    if ((posX += 5) - 15 >= levelWidth) {
                        showStageSummary();
                    }
                } else if ((posX -= 5) + 15 <= 0) {
                    showStageSummary();
                }
            } else if ((animIdx == 12 || animIdx == 13) && isKeyHeld(16)) {
                flags |= 256;
            }
            // On every other tick, spawns an effect 16 pixels behind the player while it runs.
            if (boostTimer != 0 && (frameCount & 1) == 0 && (animIdx == 1 || animIdx == 6)) {
                addEffect(2, posX + ((dir & 2) != 0 ? -16 : 16), posY + 16 - 6);
            }
            // Flag 1 means frameSpans steps are in use; flag 2 means descending.
            if ((flags & 3) != 0) {
                if (animIdx == 9 && isKeyHeld(16)) {
                    setState(animIdx = 13, dir);
                    flags |= 16;
                } else if (animIdx != 13 && isKeyHeld(1)) {
                    setState(animIdx = 14, dir);
                    flags &= ~1;
                    // Sets descending plus bit 64; state 15 clears bit 64 when its animation ends.
                    flags |= 66;
                }
                if ((flags & 1) != 0 && jumpTimer-- == 0) {
                    if ((flags & 2) == 0) {
                        if ((jumpStep += 2) == frameSpans[animSet].length) {
                            jumpStep -= 2;
                            flags |= 2;
                        }
                    } else if ((jumpStep -= 2) < 0) {
                        flags &= -2;
                    }
                    if (jumpStep >= 0) {
                        jumpTimer = frameSpans[animSet][jumpStep];
                    }
                }
                if ((flags & 2) == 0) {
                    posY -= frameSpans[animSet][jumpStep + 1];
                    animStep += frameSpans[animSet][jumpStep + 1];
                    if (collideVertical(spY) != 0) {
                        flags |= 2;
                    } else if (animIdx == 9 && isKeyHeld(2) && (flags & 16) == 0) {
                        // Extra hold comes from the remaining rise over 7. For example, 70 - 28 =
                        // 42 gives 6 more ticks. It is negative if animStep exceeds the maximum.
                        int boost = (maxJumpOffsets[animSet] - animStep) / 7;
                        beginAction(10, dir);
                        jumpTimer += boost;
                        animIdx = 10;
                    }
                } else {
                    // The fall replays the frameSpans rises, then uses a constant 7, or 10 in
                    // state 14.
                    posY += ((flags & 1) != 0
                            ? frameSpans[animSet][jumpStep + 1]
                            : (animIdx != 14 ? 7 : 10));
                    animIdx = resolveMove(startX, spY);
                }
                if (animIdx == 9 || animIdx == 10 || animIdx == 13) {
                    if (animIdx == 9 && posX == startX) {
                        drawScale = 0;
                        player.sprite.setFrame(4);
                    }
                    int savedDrawY = spY;
                    int savedPosX = startX;
                    int facing = actorState[2];
                    // Box from posY - 18 to posY + 15. The leading edge sits 10 pixels ahead in
                    // the facing direction.
                    int top = this.posY - 18;
                    int bottom = this.posY + 15;
                    int bottomRow = bottom / 32;
                    int reach = facing == 2 ? 10 : -10;
                    int edgeX = this.posX + reach;
                    int fromCol = edgeX / 32;
                    int toCol;
                    // Orders the columns between the previous and the current leading edge so they
                    // can be scanned upward.
                    if ((toCol = (savedPosX + reach) / 32) < fromCol) {
                        int temp = fromCol;
                        fromCol = toCol;
                        toCol = temp;
                    }
                    while (true) {
                        // Grab a vertical segment crossed by the leading edge
                        if (fromCol <= toCol) {
                            int cell;
                            // Both the top and the bottom tile of the column need bit 32.
                            if ((tileFlags[fromCol + top / 32 * mapWidth] & 32) != 0 && (tileFlags[cell = fromCol + bottomRow * mapWidth] & 32) != 0) {
                                if (segmentCell != cell) {
                                    // Column 3 and row 5 pack to 389.
                                    segmentIndex = findIndex(segmentKeys, (short) ((fromCol << 7) + bottomRow));
                                    segmentCell = cell;
                                }
                                short[] seg;
                                if ((seg = segments[segmentIndex])[1] <= top && seg[2] >= bottom) {
                                    short segX = seg[0];
                                    // Latches only if segX lies between last tick's edge and this
                                    // tick's edge.
                                    if (facing == 1 ? edgeX <= segX && lastEdgeX > segX : edgeX >= segX && lastEdgeX < segX) {
                                        posX = segX;
                                        // -24 clears bits 1, 2, 4 and 16.
                                        flags &= -24;
                                        setState(7, actorState[1]);
                                        usedKeys |= keyBits;
                                        animIdx = 7;
                                        break;
                                    }
                                }
                            }
                            fromCol++;
                            continue;
                        }
                        // Catch a horizontal bar passed between the start and current height
                        int left;
                        int right;
                        if (facing == 2) {
                            left = posX - 8;
                            right = posX + 8;
                        } else {
                            left = posX - 8;
                            right = posX + 8;
                        }
                        int rightCol = right / 32;
                        int currentY;
                        // Compares rows at posY - 7 for this tick and the previous one.
                        int fromRow = (currentY = posY - 7) / 32;
                        int startY;
                        int toRow;
                        if ((toRow = (startY = savedDrawY - 7) / 32) < fromRow) {
                            int temp = fromRow;
                            fromRow = toRow;
                            toRow = temp;
                        }
                        while (true) {
                            if (fromRow > toRow) {
                                // No bar was found, so the state left by earlier setState calls
                                // stands.
                                animIdx = actorState[0];
                                break;
                            }
                            int rowBase;
                            int barTile;
                            if ((tileFlags[left / 32 + (rowBase = fromRow * mapWidth)] & 16) != 0 && (tileFlags[barTile = rightCol + rowBase] & 16) != 0) {
                                if (barCell != barTile) {
                                    barCell = barTile;
                                    barIndex = findIndex(barKeys, (short) ((fromRow << 7) + rightCol));
                                }
                                short[] cellEntry;
                                short barY = (cellEntry = bars[barIndex])[0];
                                // Moving down needs startY < barY <= currentY, and moving up needs
                                // startY > barY >= currentY. Equal heights pass at any bar height.
                                // The bar must also span left to right.
                                if ((startY >= currentY || startY < barY && currentY >= barY) && (startY <= currentY || startY > barY && currentY <= barY)
                                        && cellEntry[1] <= left && cellEntry[2] >= right) {
                                    // Hangs the player 8 pixels below the bar.
                                    posY = cellEntry[0] + 8;
                                    flags &= -24;
                                    setState(8, actorState[1]);
                                    animIdx = 8;
                                    break;
                                }
                            }
                            fromRow++;
                        }
                        // The outer loop runs once; this break ends it after the bar search.
                        break;
                    }
                }
            }
        } else if (animIdx == 11) {
            if (!player.isVisible()) {
                drawScale = 0;
                if (--actionTimer == 0) {
                    // Raised only on the tick actionTimer reaches 0.
                    state |= health != 0 ? 64 : 32;
                }
            }
        } else if (animIdx != 16) {
            // Other states under bit 128 fall 7 pixels per tick.
            posY += 7;
            animIdx = resolveMove(startX, spY);
        }
        // actorState[11] counts ticks per frame and is reloaded from menuLayouts[animIdx][1].
        // drawScale 1 steps forward, 2 steps back and 0 holds.
        if (drawScale != 0 && actorState[11] > 0 && --actorState[11] == 0) {
            actorState[11] = menuLayouts[animIdx][1];
            // Bit 16 in menuLayouts[animIdx][3] marks one-shot sequences, which are resolved on
            // their last frame.
            if ((menuLayouts[animIdx][3] & 16) != 0 && player.sprite.getFrame() == player.sprite.getFrameSequenceLength() - 1) {
                if (animIdx == 11) {
                    player.setVisible(false);
                    actionTimer = 12;
                } else if (animIdx == 12 || animIdx == 13) {
                    // Flag 256 replays state 12 or 13 from frame 0 rather than leaving it.
                    if ((flags & 256) != 0) {
                        flags &= -257;
                        player.sprite.setFrame(0);
                    } else {
                        setState(animIdx == 12 ? 0 : 9, dir);
                    }
                } else if (animIdx == 15) {
                    setState(0, dir);
                    flags &= -65;
                } else if (animIdx == 16) {
                    state |= 32;
                } else if (animIdx == 3) {
                    setState(4, dir);
                }
            } else if ((drawScale & 1) != 0) {
                player.sprite.nextFrame();
            } else {
                player.sprite.prevFrame();
            }
        }
        // Flag 4096 is set from the idle branch when key 1 is pressed, and it lasts while key 1
        // stays held.
        if ((flags & 4096) != 0) {
            if ((keyBits & 1) != 0) {
                if (lookOffset != maxLookOffset && (lookOffset += 8) >= maxLookOffset) {
                    lookOffset = maxLookOffset;
                }
            } else {
                flags &= -4097;
            }
        } else if (lookOffset != 0 && (lookOffset -= 24) < 0) {
            lookOffset = 0;
        }
        // Bit 1024 survives only on ticks that set 512, so the idle countdown resets once idling
        // stops.
        if ((flags & 512) == 0) {
            flags &= -1025;
        }
        flags &= -268435457;
        // Saves this tick's leading edge for the next segment-crossing test.
        lastEdgeX = posX + (actorState[2] == 2 ? 10 : -10);
    }

	/*
	 * Advances the player one tick in a side-scrolling tile map and seeds random sprite records.
	 * updatePosition reads the sprite's position, eases its speed toward a target and scrolls the
	 * shared viewport. It then applies held keys, the per-state gauge, jump and fall steps, and
	 * finally tile landing and slopes before stepping the animation. actorState, flags, gaugeValue and
	 * the jump counters persist between calls, so it must run once per frame in order. initSprite and
	 * initSpriteFor fill a short array with a random column, speed, step and variant.
	 */
	/**
	 * Left edges of the three level-select columns. With columnWidth (80+80+80) they tile the full
	 * 240-pixel width.
	 */
	private static final short[] columnX = { 0, 80, 160 };
	private static final byte[] columnWidth = { 80, 80, 80 };
	/**
	 * One row per state: [0] picks the brickLayouts and pathTable entry; in [3], bits 7 mark
	 * airborne states 3 to 5 and bit 8 blocks key steering in states 1 and 6.
	 *
	 * One row per form. Entry 0 is the image group and entry 1 is copied to actorState[11]. In
	 * entry 3, bits 0x10 and 0x20 select direction bit 4 in setForm, and bits 0x10 and 0x40 pick
	 * the walking form in startWalk.
	 */
	private static final byte[][] frameTable = { { 0, 1, 0, 16 }, { 3, 1, 0, 40 }, { 1, 1, 0, 64 },
			{ 0, 1, 0, 17 }, { 3, 1, 0, 33 }, { 1, 1, 0, 65 }, { 2, 1, 0, 24 } };
	/**
	 * Per loadedZone, seven values; loadLevel uses column 0 as the starting pair in actorState[13]
	 * and actorState[14].
	 *
	 * Indexed [loadedZone][form]. setForm stores the value in actorState[14].
	 */
	private static final byte[][] formSpeeds = { { 4, 2, 5, 4, 4, 4, 4 }, { 3, 0, 4, 3, 0, 3, 3 },
			{ 4, 2, 5, 4, 4, 4, 4 } };
	/**
	 * Per loadedZone, one row per image group of the form frames: frame width and height,
	 * reference point x and y, then the box offsets left, top, right and bottom from it. The
	 * number of rows is the number of images loadPlayerImages loads.
	 */
	private static final byte[][][] brickLayouts = { { { 47, 55, 23, 33, -15, -29, 19, 19 }, { 57, 52, 13, 19, 4, -16, 39, 19 },
			{ 52, 41, 23, 19, -9, -17, 25, 20 }, { 52, 57, 39, 22, -36, -20, 0, 23 } },
			{ { 47, 51, 23, 32, -12, -29, 15, 15 }, { 45, 58, 20, 35, -10, -32, 17, 15 }, { 51, 42, 26, 23, -7, -20, 20, 15 } },
			{ { 47, 49, 23, 31, -16, -28, 17, 15 }, { 49, 57, 13, 26, 0, -19, 31, 16 }, { 51, 39, 23, 20, -9, -17, 22, 16 },
			{ 57, 49, 42, 19, -35, -15, 0, 16 } } };
	/**
	 * Per loadedZone and image group: the foot probes as (x, y) offsets from the reference point.
	 * The first two are the landing probes; a deadly tile under probe i is checked again at probe
	 * i + 2.
	 */
	private static final byte[][][][] pathTable = { { { { -16, 0 }, { 15, 0 }, { -7, 0 }, { 6, 0 } }, { { -12, -12 }, { 10, 10 } },
			{ { -16, 0 }, { 15, 0 }, { -7, 0 }, { 6, 0 } }, { { -12, 12 }, { 10, -10 } } },
			{ { { -10, 0 }, { 10, 0 } }, { { -12, -12 }, { 16, 6 } }, { { -12, 0 }, { 10, 0 } } },
			{ { { -16, 0 }, { 17, 0 }, { -7, 0 }, { 6, 0 } }, { { -9, -9 }, { 10, 10 } }, { { -16, 0 }, { 16, 0 }, { -7, 0 }, { 6, 0 } },
			{ { -9, 9 }, { 10, -10 } } } };
	/**
	 * Pairs of needle offsets {x, y} that render draws the balance gauge with. The tick reads
	 * its length: 26 >> 1 = 13, so the balance gauge kills once |gauge| / 3 reaches
	 * 13, i.e. |gauge| >= 39.
	 */
	private static final byte[] gaugeOffsets = { 0, 0, 2, 0, 4, 0, 6, 0, 8, 1, 10, 1, 12, 2,
			14, 3, 16, 4, 18, 5, 20, 6, 22, 8, 24, 10 };
	private int gaugeValue;

	private void updatePosition() {
		int state = this.actorState[0];
		byte[] frame = brickLayouts[this.loadedZone][frameTable[state][0]];
		// oldX and startY keep the tick's starting point; later steps compare against them to
		// detect movement and snap back.
		int oldX = (this.posX) = this.player.getX();
		int startY = (this.posY) = this.player.getY();
		this.drawY = startY + this.actorState[6];
		int vel = this.actorState[13];
		// ease the current speed towards the target speed
		if (vel != this.actorState[14]) {
			// Speed moves by 1 only every 5 ticks, e.g. from 2 to target 4 takes about 10 ticks.
			if (--this.actorState[15] == 0) {
				vel += ((vel < this.actorState[14]) ? 1 : -1);
				this.actorState[15] = 5;
			}
		}
		// scroll the view along; at the level's right edge the player leaves the screen
		if ((this.flags & 128) == 0) {
			if (vel != 0) {
				this.posX += vel;
				// The view is 240 pixels wide. Once it is pinned at the level end, airborne states
				// are clamped at the edge, while grounded ones set the exit bit and end the level
				// once the frame's left edge (posX - frame[2]) passes levelWidth.
				if ((Camera.viewX += vel) + 240 > this.levelWidth) {
					Camera.viewX = ((this.levelWidth) - 240);
					if ((this.posX) - frame[2] + frame[0] > this.levelWidth) {
						if ((frameTable[state][3] & 7) != 0) {
							this.posX = this.levelWidth - frame[0] + frame[2];
						} else {
							this.flags |= 0x4000000;
							if ((this.posX) - frame[2] >= this.levelWidth) {
								showStageSummary();
							}
						}
					}
				}
				cameraX = Camera.viewX;
			}
		}
		// Labeled so the landing code can skip the remaining checks and go straight to the
		// animation step.
		update: if ((this.flags & 0x4000000) == 0) {
			if (state == 0 || state == 2) {
				if (isKeyHeld(2)) {
					int py = (this.posY);
					(this.posY) -= 16;
					if ((collideVertical(startY)) == 0) {
						state = startWalk();
					}
					(this.posY) = py;
				} else {
					if (isKeyHeld(1) == true && state == 0) {
						state = 6;
						setForm(state);
					}
				}
			} else if (state == 6) {
				if ((this.keyBits & 1) == 0) {
					state = 0;
					setForm(state);
				}
			} else if (state == 1) {
				if (GAUGE_TYPES[this.loadedZone] == 0) {
					int targetSpeed = this.actorState[14];
					if (isKeyHeld(16) == true) {
						// Holding key 16 charges by 5 up to 100; from 25 up the target speed is
						// the row's value, e.g. 2 for loadedZone 0.
						if ((this.gaugeValue += 5) > 100) {
							this.gaugeValue = 100;
						}
						if (this.gaugeValue >= 25) {
							if (targetSpeed != formSpeeds[this.loadedZone][1]) {
								targetSpeed = formSpeeds[this.loadedZone][1];
							}
						}
					} else if ((--this.gaugeValue) == 25) {
						targetSpeed = formSpeeds[this.loadedZone][1] - 1;
						if (targetSpeed == 0) {
							targetSpeed = 1;
						}
					} else if (this.gaugeValue == 0) {
						kill(true);
						state = this.actorState[0];
					}
					if (targetSpeed != this.actorState[14]) {
						if (this.actorState[14] == vel) {
							vel = (byte) targetSpeed;
						}
						this.actorState[14] = (byte) targetSpeed;
					}
				} else if (GAUGE_TYPES[this.loadedZone] == 1) {
					if (this.gaugeValue == 0) {
						// While the gauge is idle, the timer fires every 11 ticks; a roll either
						// pushes it to ±2 or, once only, sets bit 16384 and waits another round.
						if ((this.actionTimer--) == 0) {
							int rand;
							if ((((rand = random.nextInt()) & 1) != 0) || ((this.flags & 16384) != 0)) {
								this.gaugeValue = ((rand & 127) < 64) ? ((-2)) : 2;
							} else {
								this.flags |= 16384;
							}
							this.actionTimer = 10;
						}
					} else {
						// A nonzero gauge drifts away from zero by 2 per tick; unopposed, 2
						// reaches 40 after 19 ticks and trips the limit below.
						this.gaugeValue += ((this.gaugeValue < 0) ? ((-2)) : 2);
					}
					if (this.gaugeValue != 0 || this.actionTimer < 4) {
						// Key 4 lowers the gauge, by 4 while positive (stopping at 0) or else by
						// 1; key 8 mirrors this upward.
						if ((this.keyBits & 4) != 0) {
							if (this.gaugeValue > 0) {
								if ((this.gaugeValue -= 4) < 0) {
									this.gaugeValue = 0;
								}
							} else {
								this.gaugeValue--;
							}
						} else if ((this.keyBits & 8) != 0) {
							if (this.gaugeValue < 0) {
								if ((this.gaugeValue += 4) > 0) {
									this.gaugeValue = 0;
								}
							} else {
								this.gaugeValue++;
							}
						}
					}
					if ((Math.abs(this.gaugeValue) / 3) >= (gaugeOffsets.length >> 1)) {
						kill(true);
						state = this.actorState[0];
					}
				}
			}
			byte[] currentFrame = brickLayouts[this.loadedZone][frameTable[state][0]];
			// Bits 4096 and 8192 report an unclamped right or left step and are rebuilt every
			// tick.
			this.flags &= (0xffffffff ^ 0x3000);
			if ((frameTable[state][3] & 8) == 0
					&& (this.flags & 128) == 0) {
				if ((this.keyBits & 8) != 0) {
					// Caps total movement at 6 pixels per tick, counting speed already added
					// above.
					if (((this.posX += 2)) - oldX > 6) {
						(this.posX) = oldX + 6;
					}
					if (((this.posX) - currentFrame[2] + currentFrame[0]) - Camera.viewX > 240) {
						(this.posX) = ((Camera.viewX + 240) - currentFrame[0] + currentFrame[2]);
					} else {
						this.flags |= 4096;
					}
				} else if ((this.keyBits & 4) != 0) {
					// Moving left is refused once the view sits at the level's end.
					if (Camera.viewX + 240 < this.levelWidth) {
						if (((this.posX -= 2)) - currentFrame[2] < Camera.viewX) {
							(this.posX) = (Camera.viewX + currentFrame[2]);
						} else {
							this.flags |= 8192;
						}
					}
				}
			}
			if (oldX != (this.posX)) {
				// A horizontal blocker that leaves the player left of the view's edge kills.
				if (snapHorizontal(oldX) != 0) {
					if ((this.posX) < Camera.viewX) {
						kill(true);
						state = this.actorState[0];
					}
				}
			}
			// jumping and falling
			if (state >= 3 && state <= 5) {
				int jumpFlags;
				// jumpFlags tracks flags as they change, so bit 1 (jumping) and bit 2 (descending)
				// are read after this tick's update.
				if (((jumpFlags = this.flags) & 1) != 0) {
					if ((this.jumpTimer--) == 0) {
						if ((jumpFlags & 2) == 0) {
							// Rising walks forward through the pairs; at the end it steps back and
							// descends, and going below 0 ends the jump.
							if ((this.jumpStep += 2) == animTable[this.animSet].length) {
								this.jumpStep -= 2;
								jumpFlags = this.flags |= 2;
							}
						} else {
							if ((this.jumpStep -= 2) < 0) {
								jumpFlags = this.flags &= (0xffffffff ^ 1);
							}
						}
						if (this.jumpStep >= 0) {
							this.jumpTimer = animTable[this.animSet][this.jumpStep];
						}
					}
				}
				if ((jumpFlags & 1) != 0) {
					byte vy = animTable[this.animSet][this.jumpStep + 1];
					if ((this.flags & 2) == 0) {
						(this.posY) -= vy;
						if ((collideVertical(startY)) != 0) {
							this.flags |= 2;
						}
					} else {
						(this.posY) += vy + 1;
					}
				} else if ((jumpFlags & 128) == 0) {
					(this.posY) += 8;
				} else {
					(this.posY) += 10;
					// With bit 128 set the player drops 10 pixels per tick without landing checks,
					// setting state bit 32 once below the view.
					if (this.player.sprite.getY() >= Camera.viewY + Camera.viewHeight) {
						this.state |= 32;
					}
				}
				if ((this.flags & 128) != 0) {
					return;
				}
			}
			// landing on ground and slopes, sliding along slopes
			int oldY, newY;
			// Landing is resolved only when the player has not moved up this tick.
			if ((oldY = startY) <= (newY = this.posY)) {
				int ar, c, b;
				int[] probeTiles = new int[2];
				int flags;
				state = this.actorState[0];
				if (((flags = this.flags) & 3145728) == 0) {
					ar = newY / 32;
					b = oldY / 32;
					c = (this.posX) / 32;
					// Scans this column from the start row (one row higher if posY is unchanged)
					// to the new row.
					for (int row = (oldY != this.posY) ? b : (b - 1); row <= ar; row++) {
						if ((this.tileFlags[c + row * this.mapWidth] & 12) != 0) {
							int col = (this.posX) % 32;
							int slope = this.tileFlags[c + row * this.mapWidth] & 4;
							// A bit-4 tile slopes up to the right: at posX 70 in row 3, col 6
							// gives surfaceY 96 + 25 = 121; other tiles give 96 + 6 = 102.
							int surfaceY = (row << 5) + (slope != 0 ? 32 - col - 1 : col);
							if (oldY == this.posY || (this.posY) >= surfaceY) {
								(this.posY) = surfaceY;
								if (slope != 0) {
									this.flags |= 1048576;
									state = 1;
									setForm(state);
									this.gaugeValue = ((GAUGE_TYPES[this.loadedZone] == 0) ? 50 : 0);
								} else {
									this.flags |= 2097152;
									state = 2;
									setForm(state);
								}
							}
							break update;
						}
					}
					byte[][] offsTable = pathTable[(this.loadedZone)][(frameTable[(state)][0])];
					int i = 2;
					while (i-- != 0) {
						probeTiles[i] = this.tileFlags[((this.posX) + offsTable[i][0]) / 32
								+ (((this.posY) + offsTable[i][1]) / 32 * this.mapWidth)];
						// Bits 3 mark solid ground under the probe; airborne states land on that
						// tile row's top.
						if ((probeTiles[i] & 3) != 0) {
							if ((frameTable[state][3] & 7) != 0) {
								state = 0;
								setForm(state);
								(this.posY) = ((((this.posY) + offsTable[i][1]) / 32) << 5);
								this.flags &= (0xffffffff ^ ((1 << 0) | (1 << 1)));
							}
						} else {
							// A bit-1024 tile at a probe and at its matching second probe (i + 2)
							// kills.
							if ((probeTiles[i] & 1024) != 0) {
								if ((this.tileFlags[((this.posX) + offsTable[i + 2][0]) / 32
										+ (((this.posY) + offsTable[i + 2][1]) / 32 * this.mapWidth)] & 1024) != 0) {
									kill((true));
									break update;
								}
							}
						}
					}
					if ((frameTable[state][3] & 7) == 0 && (probeTiles[0] & 3) == 0 && (probeTiles[1] & 3) == 0) {
						state = 3;
						setForm(state);
						this.flags |= (1 << 1);
					}
				} else {
					(this.posY) += ((flags & 1048576) != 0) ? (oldX - this.posX) : (this.posX - oldX);
					b = this.posY / 32;
					c = (flags & 1048576) != 0 ? (1 << 2) : (1 << 3);
					short tile;
					if (((tile = this.tileFlags[(this.posX) / 32 + b * this.mapWidth]) & c) == 0) {
						this.flags &= (0xffffffff ^ (1048576 | 2097152));
						if (c == (1 << 3) && (tile & 3) == 0) {
							state = 5;
							setForm(state);
							this.flags |= (1 << 1);
						} else {
							// Leaving the slope snaps to a row top, the row below when the player
							// moved up.
							if ((this.posY) < oldY) {
								b++;
							}
							(this.posY) = (b * 32);
							state = 0;
							setForm(state);
						}
					}
				}
			}
		}
		if ((this.actorState[11])-- == 0) {
			// Frame delay is 6 minus pixels moved, at least 0: 2 pixels waits 4 ticks, 6 or more
			// advances every tick.
			int delay = 2 - ((this.posX) - oldX - 4);
			this.actorState[11] = (byte) (delay >= 0 ? delay : 0);
			this.player.sprite.nextFrame();
		}
		this.actorState[13] = (byte) vel;
	}

	/**
	 * Fills data with column (randomBelow(240)), speed rand % 5 - 2 (-2 to 2 for a non-negative
	 * roll), index, a step of 2 for speed ±2 or else 1 or 2, and a variant from sceneryKindCounts.
	 */
	private void initSprite(short[] data, int index) {
		int rand;
		data[0] = (short) (rand = randomBelow(240));
		data[2] = (short) index;
		data[4] = (short) (rand % sceneryKindCounts[this.loadedZone][2]);
		int speed;
		data[1] = (short) (speed = rand % 5 - 2);
		data[3] = (short) (((speed < (-1)) || (speed > 1)) ? 2 : ((rand & 1) + 1));
	}

	/**
	 * Same layout as initSprite, but column bound and variant count come from kind rather than
	 * loadedZone.
	 */
	private static void initSpriteFor(short[] data, int index, int kind) {
		int rand;
		data[0] = (short) (rand = randomBelow(columnWidth[kind]));
		data[2] = (short) index;
		data[4] = (short) (rand % sceneryKindCounts[kind][2]);
		int speed;
		data[1] = (short) (speed = rand % 5 - 2);
		data[3] = (short) (((speed < (-1)) || (speed > 1)) ? 2 : ((rand & 1) + 1));
	}

	/*
	 * Loads the level-select artwork for the screen and drives one player actor through its states,
	 * forms and tile collisions. The byte array actorState and the bitfield flags carry the actor's
	 * state between calls, and posX and posY give its position in pixels. On a 32-pixel tile grid,
	 * snapHorizontal clamps sideways moves, collideVertical stops upward moves under solid tiles, and
	 * resolveMove settles the actor onto slopes, platforms or ground. resolveMove then picks the next
	 * state through stateMap, setState or kill. setState and setForm reload the sprite image only when
	 * the image group changes, and they keep the old position when they do.
	 */

	/**
	 * Largest height and width among the loaded level images. maxWidth is never reset here, so it
	 * only grows across calls.
	 */
	private int maxWidth;
	private int maxHeight;
	private Image[] auxImages;

	/**
	 * Maps the resolveMove result (0 to 3) to the next state. Result 3 maps to 11, which makes
	 * resolveMove call kill.
	 */
	private static final byte[] stateMap = { 0, 9, 5, 0xB };

	/**
	 * Frame sequence for each image group, applied by setState.
	 */
	private static final int[][] frameSequences = {
		{0,   1},
		{0,   1,   2,   3,   4,   5},
		{0,   1,   2,   3},
		{0,   1,   2,   3},
		{0,   1,   2,   3},
		{0,   1,   2,   3},
		{0,   1},
		{0,   1,   2,   3},
		{0,   1},
		{0},
		{0,   1},
		{0},
		{0},
	};
	/**
	 * One row per state: [0] image group, [1] ticks per frame, [2] walking speed, [3] flag bits
	 * (& 7 the kind, 0 on the ground and 1 in the air; 8 no key steering; 16 a one-shot
	 * animation).
	 */
	private static final byte[][] menuLayouts = { { 0, 5, 4, 8 }, { 1, 2, 4, 8 }, { 10, 3, 4, 8 }, { 11, 5, 4, 24 },
			{ 12, 0, 4, 8 }, { 5, 2, 4, 10 }, { 2, 2, 4, 8 }, { 3, 3, 0, 4 }, { 4, 3, 2, 4 }, { 1, 2, 4, 1 }, { 2, 2, 4, 1 },
			{ 6, 4, 0, 19 }, { 7, 2, 0, 24 }, { 7, 2, 4, 17 }, { 8, 2, 0, 1 }, { 9, 12, 0, 24 }, { 9, 50, 0, 24 }, { 1, 2, 0, 8 } };
	/**
	 * One row per image group, laid out as brickLayouts rows: frame width and height, reference
	 * point, then the box offsets left, top, right and bottom.
	 */
	private static final byte[][] hitBoxTable = { { 35, 48, 15, 29, -10, -26, 13, 16 }, { 36, 48, 15, 29, -13, -26, 16, 15 },
			{ 29, 29, 15, 12, -13, -12, 13, 15 }, { 29, 51, 23, 26, -19, -26, 3, 22 }, { 29, 51, 17, 29, -15, -26, 6, 19 },
			{ 39, 41, 19, 23, -13, -20, 15, 13 }, { 35, 38, 17, 16, 0, 0, 0, 0 }, { 36, 42, 17, 29, -20, -26, 20, 12 },
			{ 29, 45, 13, 31, -12, -20, 13, 13 }, { 31, 38, 12, 19, -10, -17, 15, 17 }, { 32, 45, 15, 26, -13, -25, 10, 16 },
			{ 32, 38, 16, 20, -15, -19, 13, 15 }, { 44, 26, 29, 4, -28, -3, 12, 16 } };
	/**
	 * Frame sequence per loadedZone and form, applied by setForm; null keeps every frame.
	 */
	private static final int[][][] formSequences = { { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 },
			{ 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0 } }, { { 0, 1, 2, 3 }, null, { 0, 1 }, { 4 }, null, { 2 }, { 0 } },
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0 } } };

	private int frameDelay;
	private int doorCell;

	private int lastFallingKey;

	private byte[] fallingBlockIndices = new byte[4];

	private int fallingCount;

	protected final void prepare() throws IOException {
		switch ( phase ) {
			case 0:
				// Sums the extra image counts. With the table as shown this is 0 + 3 + 3 = 6, so
				// levelImages gets 11 slots.
				int stripImageCount = 0;
				int zone = 3;
				while (zone-- != 0) stripImageCount += sceneryKindCounts[zone][2];
				levelImages = new Image[stripImageCount + 5];
				levelImages[0] = Image.createImage( "/gfx_240x320/lvlSel.png");
				levelImages[1] = Image.createImage( "/gfx_A/PlFrSet1.png");
				imageSet = 60;
				// i takes 13, 15 and 17, filling slots 2, 3 and 4 from the file pairs (13,14),
				// (15,16) and (17,18).
				for ( int i = 13; i <= 17; i += 2 ) levelImages[( 2 + (i - 13 >> 1) )] = loadImage(i , i + 1, 0);
				if ( stripImageCount != 0 ) {
					int imgIdx = 5;
					zone = 3;
					maxHeight = 0;
					// Pages are visited in reverse order (2, 1, 0). Each image uses two file
					// indices, starting at sceneryKindCounts[page][1] * 2, and extra images fill slots
					// from 5 upward.
					while (zone-- != 0) {
						int stripsLeft;
						if ( (stripsLeft = sceneryKindCounts[zone][2]) != 0 ) {
							imageSet = (0 + (zone << 1) + 1) ;
							int fileIdx = sceneryKindCounts[zone][1] << 1;
							while (stripsLeft-- != 0) {
								if ((levelImages[imgIdx] = loadImage(fileIdx,fileIdx + 1, 0)).getHeight() > maxHeight) {
									maxHeight = levelImages[imgIdx].getHeight();
								}
								if (levelImages[imgIdx].getWidth() > maxWidth) {
									maxWidth = levelImages[imgIdx].getWidth();
								}
								imgIdx++;
								fileIdx += 2;
							}
						}
					}
					zone = 3;
					while (zone-- != 0) {
						if ( sceneryKindCounts[zone][2] != 0 ) {
							// The y argument is k * 25 - maxHeight. For example, k = 2 with
							// maxHeight 40 gives 10, so the rows start stacked above the top.
							for ( int k = 0; k < 8; k++ ) initSpriteFor( parallaxStrips[(zone << 3) + k], k * 0x19 - maxHeight, zone );
						}
					}
				}
				int nextSave;
				// Shows saveState[0] + 1 entries, capped at 15.
				showList( ( nextSave = ( ( int ) saveState[0] ) + 1 ) < 0xF ? nextSave : 0xF, 0x92, 0xFFC66B );
				selectedItem = level;
				itemFlags |= 0x1000000;
				state = 0x100;
				playStageMusic();
			return;
			case 1:
			loadLevel();
			break;
			default:
		}
	}

	private void kill( boolean force ) {
		// Once the 0x80 flag is set, further calls do nothing until something clears it.
		if ( (flags & 0x80) != 0 ) return;
		byte afterHitState = actorState[0];
		// Sound and vibration play only on the first hit or a forced kill. A nonzero saveState[3]
		// suppresses the vibration.
		if ( (flags & 0x20) == 0 || force ) {
			soundPlayer.play( 5, 1 );
			if ( saveState[3] == 0 ) MainCanvas.app.iDisplay.vibrate( 1000 );
		}
		// The first hit sets 0x20, starts a 50-tick timer and takes one health. Later hits while
		// 0x20 stays set take none.
		if ( (flags & 0x20) == 0 ) {
			flags |= 0x20;
			actorState[9] = 50;
			--health;
		}
		if ( force || health == 0 ) {
			actorState[9] = 0;
			flags |= 0x80;
			player.setVisible( true );
			if ( health == 0 ) {
				// Running out of health costs one of lives. Health refills to 5 unless that was the
				// last one.
				if ( --lives != 0 ) health = 5;
				dirtyFlags |= 3;
			}
			// In mode 0 the state becomes 16, but only when the current state's group is 0 or 2
			// and the state is not 11.
			if ( mode != 0 ) startWalk();
			else if ( afterHitState != 11 ) {
				frameDelay = 0;
				int curGroup;
				if ( ( curGroup = menuLayouts[afterHitState][3] & 7 ) == 0 || curGroup == 2 ) setState( 16, actorState[1] );
			}
		}
		dirtyFlags |= 2;
	}

	/**
	 * True when the low two bits of the state's group byte are zero.
	 */
	public final boolean isStanding() { return ( menuLayouts[actorState[0]][3] & 3 ) == 0; }

	private void setState( int newState, int newDir ) {
		byte curState = actorState[0];
		int curDir = actorState[1] & 3;
		// State 5 leaves the stored direction byte unchanged.
		if ( newState != (5) ) actorState[1] = (byte)(newDir);
		newDir &= 3;
		if ( curState == newState && curDir == newDir ) return;
		byte[] stateData = menuLayouts[newState];
		byte group, dir;
		byte[] spriteData = hitBoxTable[group = stateData[(0)]];
		if ( curState != newState ) {
			actorState[(0)] = (byte) newState;
			// The image, offset and frame sequence are reloaded only when the group changes or no
			// state was set yet. The old x and y are restored so the switch does not move the
			// actor.
			if ( curState < (0) || menuLayouts[curState][(0)] != group ) {
				int oldX = (0), oldY = (0);
				if ( curState >= 0 ) { oldX = player.getX(); oldY = player.getY(); }
				player.sprite.setImage( playerImages[group], spriteData[(0)], spriteData[1] );
				player.setOffset( spriteData[(2)], spriteData[3] );
				if ( curState >= 0 ) player.setPosition( oldX, oldY );
				player.sprite.setFrameSequence( frameSequences[(group)] );
				if ( newState == 12 || newState == 13 ) soundPlayer.play( 6, 1 );
			}
			actorState[11] = stateData[1];
		}
		// Only a change of nonzero direction updates the facing: odd directions show frame 2, even
		// ones frame 0. A zero direction always resets to frame 0.
		if ( ( dir = (byte) ( newDir & (3) ) ) != 0 ) {
			if ( dir != actorState[(2)] ) {
				actorState[(2)] = dir;
				player.setTransform( ( dir & 1 ) != 0 ? 2 : 0 );
			}
		} else player.setTransform( 0 );
		actorState[(4)] = spriteData[5];
		actorState[(6)] = spriteData[7];
		// With direction bit 0 set, the edges are mirrored. Offsets 4 and 10 become a left offset
		// of -10 and a right offset of -4.
		if ( ( dir & 1 ) != 0 ) {
			actorState[(3)] = ( byte ) -( spriteData[6] );
			actorState[(5)] = ( byte ) -( spriteData[4] );
		} else {
			actorState[(3)] = spriteData[4];
			actorState[(5)] = spriteData[6];
		}
		// combo survives only while the new state is in group 1.
		if ( ( menuLayouts[newState][3] & 7 ) != (1) ) combo = (0);
	}

	private void setForm( int form ) {
		byte oldForm;
		// A form's image comes from brickLayouts[loadedZone], not hitBoxTable, and its hitbox is
		// never mirrored.
		if ( ( oldForm = actorState[0] ) == form ) return;
		byte[] formData = frameTable[form];
		byte group;
		byte[] spriteData = brickLayouts[loadedZone][ (group = formData[0])];
		actorState[0] = ( byte ) form;
		if ( oldForm < 0 || frameTable[oldForm][0] != group ) {
			int oldX = 0, oldY = 0;
			if ( oldForm >= 0 ) { oldX = player.getX(); oldY = player.getY(); }
			player.sprite.setImage( playerImages[ group], spriteData[0], spriteData[1] );
			player.setOffset( spriteData[2], spriteData[3] );
			if ( oldForm >= 0 ) player.setPosition( oldX, oldY );
		}
		player.setTransform( (0) );
		player.sprite.setFrameSequence( formSequences[loadedZone][ form] );
		actorState[4] = spriteData[ 5];
		actorState[6] = spriteData[ 7];
		actorState[3] = spriteData[ 4];
		actorState[5] = spriteData[ 6];
		byte dirFlags = actorState[1];
		int newDir;
		// With the table as shown, forms 2 and 5 get bit 8 and every other form gets bit 4.
		if ( ( formData[3] & 0x30 ) != (0) ) newDir = ( dirFlags & ~8 ) | 4;
		else newDir = ( ( dirFlags & ~4 ) | 8 );
		actorState[1] = ( byte ) newDir;
		byte speed;
		// actorState[15] is set to 5 only when the per-form value actually changes.
		if ( actorState[14] != ( speed = formSpeeds[loadedZone][form]) ) {
			actorState[14] = speed;
			actorState[15] = 0x05;
		}
		actorState[11] = formData[1];
		if ( form == (1) ) actionTimer = (0);
	}

	private void beginAction( int actionState, int actionDir ) {
		setState( actionState, actionDir );
		flags |= 1;
		// The mask clears bit 0x2, the slope and platform bits 0xF00000, 0x1000000 and 0x8000000.
		// It keeps 0x2000000 so the next line can test it.
		flags = (flags & 0xF60FFFFD);
		// A pending 0x2000000 flag is consumed here and selects span set 2. Otherwise state 9 uses
		// set 0 and any other state uses set 1. Set 0, for example, starts jumpTimer at 6.
		if ( ( flags & 0x2000000 ) == (0) ) animSet = (byte)( actionState == 9 ? 0 : 1 );
		else {
			flags = (flags & 0xFDFFFFFF);
			animSet = 0x02;
		}
		byte[] anim = frameSpans[animSet];
		jumpStep = 0;
		jumpTimer = anim[0];
		animStep = 0;
		usedKeys |= (1 << 1);
	}

	private int startWalk() {
		byte oldForm = actorState[(0)];
		int newForm;
		// While 0x80 is clear and loadedZone is not 1, the form is always 3. Otherwise the old
		// form's bits pick it: 0x10 gives 3, 0x40 gives 5, and anything else gives 4.
		if ( ( flags & (0x80) ) == (0) && loadedZone != 1 ) newForm = (3);
		else {
			byte f;
			if ( ( ( f = frameTable[oldForm][(3)] ) & (0x10) ) != (0) ) newForm = (3);
			else newForm = ( f & (0x40) ) != (0) ? 5 : 4;
		}
		setForm( newForm );
		flags |= (1);
		flags &= (~(2));
		flags &= ~0x300000;
		// Set 1 is used when either 0x2000000 or 0x80 is set. 0x2000000 is then cleared below.
		animSet = (byte)( ( flags & (0x2000080) ) != (0) ? 1 : 0 );
		byte[] anim = animTable[animSet];
		jumpStep = 0;
		jumpTimer = anim[0];
		flags = (flags & 0xFDFFFFFF);
		return newForm;
	}

	// Clamps a horizontal move against slope cells, the level edges and solid tiles;
	// returns 1 when posX was adjusted.
	private int snapHorizontal( int targetX ) {
		// Skipped while standing on a slope, because resolveMove moves y along the slope itself.
		if ( ( flags & 0x300000 ) != (0) ) return (0);
		int moveFrom, moveTo, tileBit;
		// Tile bit 4 marks slopes met when moving left, and bit 8 those met when moving right.
		if ( targetX < posX ) {
			moveFrom = targetX; moveTo = posX;
			tileBit = 0x4;
		} else {
			moveFrom = posX; moveTo = targetX;
			tileBit = 0x8;
		}
		int startCell = moveFrom / 0x20, endCell = moveTo / 0x20;
		int rowBase = (posY / (0x20)) * mapWidth;
		while ( startCell <= endCell ) {
			if ( ( tileFlags[rowBase + startCell] & tileBit ) == (0) ) ++startCell;
			else {
				// The slope surface x follows the y inside the cell. For bit 4 at cell 3 with
				// localY 10: 96 + 31 - 10 = 117.
				int localY = posY % (0x20);
				if ( tileBit == (0x4) ) {
					int cellPix = (startCell << 5) + (0x20 - localY - 1);
					if ( targetX <= cellPix && posX >= (cellPix) ) { posX = (cellPix); return (1) ; }
				} else {
					int cellPix = localY + (startCell << 5);
					if ( targetX >= cellPix && posX <= (cellPix) ) { posX = (cellPix); return (1) ; }
				}
				// Only the first slope cell on the row is tested, whether or not the move crosses
				// it.
				break ;
			}
		}
		int probeX;
		// Edge offset 3 is used when moving right and 5 otherwise. A negative probe shifts posX so
		// that edge lands on 0.
		if ( (probeX = posX + actorState[(posX < targetX ? 3 : 5)]) < (0) ) { posX -= probeX; return (1) ; }
		// Pulls the edge back to levelWidth - 1. For example, a width of 640 and a probe of 645
		// gives posX -= 6.
		if ( probeX >= levelWidth ) { posX -= probeX + 1 - levelWidth; return (1) ; }
		int rowEnd = (posY + actorState[(4)]) / (0x20),
		    rowStart = (posY - (1)) / (0x20);
		// Checks every row the actor spans, from posY plus offset 4 down to posY - 1, for the
		// solid bit 2 in the probe column.
		int tileIdx = (probeX / (0x20)) + rowEnd * mapWidth, row = rowEnd;
		while ( row++ <= rowStart ) {
			if ( ( tileFlags[tileIdx] & (1 << 1) ) != (0) ) {
				int cellLeft = ( tileIdx % mapWidth ) << 5;
				// Places the leading edge just outside the solid cell's side.
				if ( posX < targetX ) posX = cellLeft + (0x20) - actorState[(3)];
				else posX = cellLeft - (1) - actorState[(5)];
				return (1) ;
			}
			tileIdx += mapWidth;
		}
		return (0);
	}

	// Stops an upward move below solid tiles; returns 1 when posY was adjusted.
	private int collideVertical( int targetY ) {
		int probeY;
		// A top above the map is pushed down to y = 0.
		if ( (probeY = posY + actorState[4]) < 0 ) { posY -= probeY; return (1) ; }
		int rowTo = probeY / (0x20);
		// Returns early when the top edge stays in the same tile row as at targetY.
		if ( rowTo == (targetY + actorState[(4)]) / (0x20) ) return 0 ;
		byte leftOff, rightOff;
		// Mode 0 uses a fixed half-width of 8. Other modes use the actor's edge offsets.
		if ( mode == 0 ) {
			if ( actorState[2] == 2 ) {
				leftOff = -8;
				rightOff = 8;
			} else {
				leftOff = -8;
				rightOff = 8;
			}
		} else {
			leftOff = actorState[3];
			rightOff = actorState[5];
		}
		int tileBase = rowTo * mapWidth, colL = (leftOff + posX) / (0x20), colR;
		if ( ( tileFlags[colL + tileBase] & (1 << 1) ) != (0) ||
			 ( ( colR = (rightOff + posX) / (0x20) ) != colL &&
			   ( tileFlags[colR + tileBase] & (1 << 1) ) != (0) ) ) {
			// Sets the top just below the solid row. For row 2 with offset -30: 96 + 30 = 126.
			posY = ((tileBase / mapWidth + 1) << 5) - actorState[4];
			return (1) ;
		}
		return (0);
	}

	// Settles the actor on slopes, platforms and ground tiles after a move and
	// switches to the matching state; returns the resulting state.
	private int resolveMove( int targetX, int targetY ) {
		int[] outflags = new int[2];
		int[] outXs = new int[2];
		int headY = posY / 32;
		int footY = targetY / 32;
		byte moveDir = actorState[2];
		int result = 0;
		int leftSpan = 0;
		int rightSpan = 0;
		int landed = 0;
		// Remembers whether 0x8000000 was set on the previous call, then clears it.
		int wasFlagged = ( flags & 0x8000000 ) != 0 ? 1 : 0;
		flags &= 0xF7FFFFFF;
		// The foot span is 8 pixels either side of posX.
		int leftCol = -8 + posX;
		int rightCol = 8 + posX;
		resolved: {
			probe: {
				int curFlags;
				// While on a platform, the actor stays on it if there is no sideways move or the
				// foot span still overlaps the platform's 32-pixel span. Otherwise the flag drops
				// and the tiles are probed.
				if ( ( ( curFlags = flags ) & 0x400000 ) != 0 ) {
					rightSpan = ( leftSpan = lifts[liftCache[0]][0] ) + 32;
					landed = 1;
					if ( targetX == posX || rightCol >= leftSpan && leftCol <= rightSpan ) break resolved;
					flags &= ~0x400000;
				} else if ( ( curFlags & 0x800000 ) != 0 ) {
					rightSpan = ( leftSpan = platforms[platformCache[0]][5] ) + 32;
					landed = 1;
					if ( targetX == posX || rightCol >= leftSpan && leftCol <= rightSpan ) break resolved;
					flags &= ~0x800000;
				} else if ( ( curFlags & 0x1000000 ) != 0 ) {
					// Door platforms are 25 pixels wide, starting 12 to the left of their x.
					rightSpan = ( leftSpan = doors[doorIndex][0] - 12 ) + 25;
					landed = 1;
					if ( targetX == posX || rightCol >= leftSpan && leftCol <= rightSpan ) break resolved;
					flags &= 0xFEFFFFFF;
				} else {
					int slope;
					if ( ( slope = curFlags & 0x300000 ) == 0 ) {
						int col = posX / 32;
						// Scans the column under posX, from the target row up to the current row,
						// for slope bits 0xC.
						int row = targetY != posY ? footY : footY - 1;
						while ( true ) {
							if ( row > headY ) break probe;
							int tileIdx;
							if ( ( tileFlags[tileIdx = col + row * mapWidth] & 0xC ) != 0 ) {
								int localX = posX % 32;
								int slopeBit;
								// The surface y for bit 4 is row * 32 + 31 - localX. For row 5
								// with localX 10: 160 + 21 = 181.
								int pixelY = ( row << 5 ) + ( ( slopeBit = tileFlags[tileIdx] & 4 ) != 0 ? 32 - localX - 1 : localX );
								// A vertical move that is still above the surface returns result 1
								// (airborne) without snapping.
								if ( targetY != posY && posY < pixelY ) {
									result = 1;
									break;
								}
								posY = pixelY;
								flags |= slopeBit != 0 ? 0x100000 : 0x200000;
								break;
							}
							row++;
						}
						break resolved;
					}
					if ( targetX == posX ) break resolved;
					// On a slope, y changes one pixel per pixel of x (targetX is the x before the
					// move). The 0x100000 slope goes up as x increases.
					posY += ( slope & 0x100000 ) != 0 ? targetX - posX : posX - targetX;
					headY = posY / 32;
					if ( ( tileFlags[posX / 32 + headY * mapWidth] & ( ( slope & 0x100000 ) != 0 ? 4 : 8 ) ) != 0 ) break resolved;
					// Leaving the slope snaps y to a row boundary, one row lower when moving down.
					flags &= ~0x300000;
					if ( posY < targetY ) headY++;
					footY = headY;
					targetY = posY = 32 * headY;
				}
			}
			landed = 1;
			int rowBase;
			// Reads the flags of the cells under the left and right foot edges.
			outflags[0] = tileFlags[( outXs[0] = leftCol / 32 ) + ( rowBase = headY * mapWidth )];
			outflags[1] = tileFlags[( outXs[1] = rightCol / 32 ) + rowBase];
			// Ground is tested only when the move crosses a row or y sits exactly on a boundary.
			if ( headY != footY || posY % 32 == 0 ) {
				int leftSolid = outflags[0] & 0x4003;
				int rightSolid = outflags[1] & 0x4003;
				if ( leftSolid != 0 || rightSolid != 0 ) {
					posY = headY << 5;
					if ( targetX == posX ) {
						// When standing still with only one foot on solid ground, the span ends at
						// the solid cell. This lets the overhang check below detect the edge.
						if ( leftSolid == 0 ) leftSpan = outXs[1] << 5;
						else if ( rightSolid == 0 ) rightSpan = ( outXs[0] << 5 ) + 31;
					}
					// Exactly 0x4001 under a foot starts a chain burst. Other solid cells only
					// check for 0x402 ground, which sets actorState[15] to 4 on first contact.
					if ( leftSolid != 0x4001 && rightSolid != 0x4001 ) {
						if ( ( outflags[0] & 0x402 ) != 0x402 && ( outflags[1] & 0x402 ) != 0x402 ) break resolved;
						if ( wasFlagged == 0 ) actorState[15] = 4;
						flags |= 0x8000000;
						break resolved;
					}
					int cellKey;
					// The key is column * 128 + row, so column 3 at row 5 gives 389. The same cell
					// is not triggered twice in a row, and at most 4 bursts run at once.
					if ( fallingCount != 4 && lastFallingKey != ( cellKey = ( outXs[leftSolid == 0x4001 ? 0 : 1] << 7 ) + headY ) ) {
						lastFallingKey = cellKey;
						int blockIndex = findIndex( fallingBlockKeys, (short) cellKey );
						// An entry with 999 in slot 2 is idle. It is armed with 25 and recorded in
						// the highest fallingBlockIndices slot that holds a negative value.
						if ( fallingBlocks[blockIndex][2] == 999 ) {
							// look for a free slot
							int i = 4;
							while ( i-- != 0 && fallingBlockIndices[i] >= 0 ) {}
							fallingBlockIndices[i] = (byte) blockIndex;
							fallingCount++;
							fallingBlocks[blockIndex][2] = 25;
						}
					}
					break resolved;
				}
			}
			// Checks one or two foot columns, depending on whether both edges fall in the same
			// cell. Platform cells (0x40) are tried first, then decoys (0x80), then doors (0x100),
			// then plain ground (0x400).
			int side = outXs[0] == outXs[1] ? 1 : 2;
			search: while ( true ) {
				if ( side-- == 0 ) {
					int platformSide = outXs[0] == outXs[1] ? 1 : 2;
					while ( platformSide-- != 0 ) {
						if ( ( outflags[platformSide] & 0x80 ) != 0 ) {
							// The row lookup is redone only when the cell lies outside the cached
							// row and column range.
							if ( platformCache[1] != headY || outXs[platformSide] < platformCache[2] || outXs[platformSide] > platformCache[3] ) {
								short[] platform = platforms[platformCache[0] = (short) findIndex( platformKeys, (short) ( ( headY << 7 ) + outXs[platformSide] ) )];
								platformCache[1] = (short) ( platform[0] / 32 );
								platformCache[2] = (short) ( platform[1] / 32 );
								platformCache[3] = (short) ( platform[2] / 32 );
							}
							short[] platform;
							short spanX;
							short spanY;
							// The actor lands when the span start falls inside the foot span, or
							// the left foot lies within the 32-pixel span, and the top lies
							// between targetY and posY.
							if ( ( ( spanX = ( platform = platforms[platformCache[0]] )[5] ) >= leftCol && spanX <= rightCol || leftCol > spanX && leftCol < spanX + 32 )
									&& ( spanY = platform[0] ) >= targetY && spanY <= posY ) {
								posY = spanY;
								flags |= 0x800000;
								rightSpan = ( leftSpan = platform[5] ) + 32;
								break search;
							}
						}
					}
					int doorSide = outXs[0] == outXs[1] ? 1 : 2;
					while ( doorSide-- != 0 ) {
						if ( ( outflags[doorSide] & 0x100 ) != 0 ) {
							int cellKey;
							if ( doorCell != ( cellKey = outXs[doorSide] + headY * mapWidth ) ) {
								doorCell = cellKey;
								doorIndex = findIndex( doorKeys, (short) ( ( outXs[doorSide] << 7 ) + headY ) );
							}
							short[] door;
							int doorLeft;
							int doorTop;
							// The door top is 6 above its y, with 7 pixels of tolerance below
							// posY.
							if ( ( ( doorLeft = ( door = doors[doorIndex] )[0] - 12 ) >= leftCol && doorLeft <= rightCol || leftCol > doorLeft && leftCol < doorLeft + 25 )
									&& ( doorTop = door[1] - 6 ) >= targetY && doorTop < posY + 7 ) {
								posY = doorTop;
								flags |= 0x1000000;
								rightSpan = ( leftSpan = door[0] - 12 ) + 25;
								break search;
							}
						}
					}
					// With no ground bit under either foot, the result is 1, which means falling.
					if ( ( outflags[0] & 0x400 ) == 0 && ( outflags[1] & 0x400 ) == 0 ) {
						result = 1;
						break;
					}
					// Result 3 maps through stateMap to state 11, which calls kill.
					result = 3;
					landed = 0;
					posY = headY << 5;
					break;
				}
				if ( ( outflags[side] & 0x40 ) != 0 ) {
					if ( liftCache[1] != outXs[side] || headY < liftCache[2] || headY > liftCache[3] ) {
						short[] lift = lifts[liftCache[0] = (short) findIndex( liftKeys, (short) ( ( outXs[side] << 7 ) + headY ) )];
						liftCache[1] = (short) ( lift[0] / 32 );
						liftCache[2] = (short) ( lift[1] / 32 );
						liftCache[3] = (short) ( lift[2] / 32 );
					}
					short[] lift;
					short spanX;
					short topY;
					short bottomY;
					if ( ( ( spanX = ( lift = lifts[liftCache[0]] )[0] ) >= leftCol && spanX <= rightCol || leftCol > spanX && leftCol < spanX + 32 )
							&& ( ( topY = lift[5] ) >= targetY && topY <= posY || ( bottomY = lift[6] ) >= targetY && bottomY <= posY ) ) {
						posY = lift[5];
						flags |= 0x400000;
						rightSpan = ( leftSpan = lift[0] ) + 32;
						break;
					}
				}
			}
		}
		if ( landed != 0 && targetX == posX ) {
			// Standing still 4 or more pixels past an edge gives result 2. For example, with
			// leftSpan 96 and targetX 92, 92 + 4 <= 96, so the direction becomes 1.
			if ( leftSpan != 0 && targetX + 4 <= leftSpan ) {
				result = 2;
				moveDir = 1;
			}
			if ( rightSpan != 0 && targetX - 4 >= rightSpan ) {
				result = 2;
				moveDir = 2;
			}
		}
		byte state;
		int group;
		// The state changes only when its group differs from the result.
		if ( ( group = menuLayouts[state = actorState[0]][3] & 7 ) != result ) {
			// Leaving group 1 clears flag bits 0x13.
			if ( group == 1 ) flags &= ~0x13;
			byte next;
			if ( ( next = stateMap[result] ) == 11 ) {
				setState( 11, actorState[1] & ~3 | moveDir );
				kill( true );
				return 11;
			}
			if ( next == 9 ) {
				flags |= 2;
				// Clears the three platform flags 0x400000, 0x800000 and 0x1000000 on leaving the
				// ground.
				flags &= 0xFE3FFFFF;
				if ( state == 6 ) next = 10;
			} else {
				// Landing from group 1 spawns an effect 16 pixels below posY. A set 0x80 flag
				// forces state 16, and state 14 lands as 15 with a sound.
				if ( group == 1 ) addEffect( 0, posX, posY + 16 );
				if ( ( flags & 0x80 ) != 0 ) next = 16;
				else if ( state == 14 ) {
					next = 15;
					soundPlayer.play( 7, 1 );
				}
			}
			state = next;
			setState( next, actorState[1] & ~3 | moveDir );
		}
		return state;
	}

	/*
	 * Runs the level camera, the two-pass switch toggling, the top HUD strip and the queues of
	 * floating numbers for a 240-pixel-wide, viewHeight-high view. clampScroll and scrollToRect only
	 * set a target in cameraX/cameraY. Each updateViewport call then eases Camera.viewX/viewY
	 * toward that target and rebuilds the lists of visible tile blocks and actors. applyToggle changes
	 * the cell of levers[leverIndex] through setCellState, which may first start a camera pan and leave
	 * the change for a second applyToggle call; state bit 4 carries that pending state between the
	 * calls. drawHud repaints only the regions whose dirtyFlags bits are set.
	 */

	/**
	 * Source rectangles (x, y, width, height) in hudImages[6]; drawHud copies slot n to 96 + x, 1
	 * + y, so each piece lands over the same spot of the icon drawn at 96, 1.
	 */
	private static final byte[][] buttonRects = { 
			{ 0, 0, 9, 10 }, { 9, 0, 9, 10 }, 
			{ 0, 10, 9, 11 }, { 9, 10, 9, 11 } };
	/**
	 * Per loadedZone: the colour of the two outer pixels, then the middle pixel, of the
	 * three-pixel-wide lines render draws for segments and bars.
	 */
	private static final int[][] lineColors = { { 8812376, 12497043 }, { 8812376, 12497043 }, { 3626088, 6318465 } };
	/**
	 * Interleaved x,y offsets forming a loop of 16 points around the player in state 16;
	 * frameDelay steps through it two entries at a time.
	 */
	private static final byte[] swayTable = { 0, 9, 4, 13, 9, 15, 15, 16, 19, 16, 23, 16, 28, 15, 32, 13, 36, 9, 32, 3,
			28, 1, 22, 0, 17, 0, 13, 0, 9, 1, 4, 3 };
	/**
	 * Per image group (menuLayouts[state][0]) and per entry of its frame sequence: {effectSprite
	 * frame, x, y} of the attachment render draws on the player while invincibleTimer runs, measured
	 * from the top-left of the player's frame.
	 */
	private static final byte[][][] animSequences = { { { 0, 9, 6 }, { 0, 10, 7 } },
			{ { 0, 12, 7 }, { 0, 12, 6 }, { 0, 12, 7 }, { 0, 12, 7 }, { 0, 12, 6 }, { 0, 12, 7 } },
			{ { 12, 15, 0 }, { 13, 16, 13 }, { 14, 1, 17 }, { 15, 0, 3 } }, { { 6, 3, 1 }, { 6, 3, 1 }, { 6, 3, 1 }, { 6, 3, 1 } },
			{ { 2, 1, 6 }, { 2, 1, 7 }, { 2, 1, 6 }, { 2, 1, 7 } }, { { 1, 22, 6 }, { 1, 22, 4 }, { 1, 22, 6 }, { 1, 23, 7 } },
			{ { 2, 9, 4 }, { 2, 9, 13 } }, { { 11, 9, 6 }, { 8, 9, 6 }, { 9, 9, 7 }, { 10, 10, 6 } }, { { 5, 12, 12 }, { 5, 10, 12 } },
			{ { 4, 6, 6 } }, { { 7, 3, 3 }, { 7, 3, 3 } }, { { 2, 3, 3 } }, { { 3, 3, 12 } } };
	private int levelHeight;
	private int[] activeIndices = new int[4];
	private int activeCount;

	/**
	 * Each pair is passed to loadImage as (v, v + 1, second) by computeBounds, which fills one
	 * decorImages entry per pair.
	 */
	private static final byte[][] hitOffsets = { { 16, 5 }, {16, 4}, { 16, 0 }, 
		{ 16 + 2, 0 }, { 16 + 2, 4 }, { 16 + 4, 0 }, { 16 + 6, 0 }, {16, 2} , {24, 0}};
	/**
	 * Decoration groups, one part per row: x and y from the group origin, decorImages index, a
	 * signed number shown under the image (0 for none) and the bob bits read by drawGroup.
	 */
	private static final byte[][][] animDefs = { { { 0, 0, 0, 4, 1 } }, { { 0, 0, 1, 6, 2 } }, { { 0, 0, 2, 2, 4 } },
			{ { 0, 0, 3, 3, 6 } }, { { 0, 0, 4, 9, 10 } }, { { 0, 0, 5, 8, 8 } }, { { 0, 0, 7, 8, 8 } }, { { 0, 0, 6, 5, 8 } },
			{ { 0, 0, 2, 2, 4 }, { 20, 0, 6, 8, 8 } }, { { 0, 0, 5, 5, 8 } }, { { 0, 0, 8, -3, 6 } } };
	private byte[] statusFlags = new byte[5];
	private int trapActiveStart;
	private int trapActiveEnd;

	private static final byte[] pathCodes = { 8, 9 };
	private short[][] labels = new short[4][4];
	private int labelCount;
	private byte[][] labelText = new byte[4][7];
	private byte[][] gridBytes = new byte[2][6];
	private short[] gridShorts = new short[2];
	private int blinkTimer;
	private static short[] panSteps = { 120, 158, 79, 127, 127, 63 };
	
	/**
	 * Sets the camera target from the player position minus a pan offset chosen by the direction
	 * bits of actorState[1]. Bit 1 picks panSteps[1], else bit 2 picks [2], else [0]; vertically
	 * bit 4 picks [4], bit 8 picks [5], else [3], and lookOffset is added. Horizontal clamping
	 * happens only when mode is 0, so in other modes cameraX keeps its last value.
	 */
	private void clampScroll() {
		byte dirBits = this.actorState[1];
		if (this.mode == 0) {
			if ((this.cameraX = this.player.getX() - panSteps[(dirBits & 1) != 0 ? 1 : (dirBits & 2) != 0 ? 2 : 0])
					< 0) {
				this.cameraX = 0;
			} else if (this.cameraX > this.levelWidth - 240) {
				this.cameraX = this.levelWidth - 240;
			}
		}

		if ((this.cameraY = this.player.getY() - panSteps[(dirBits & 4) != 0 ? 4 : (dirBits & 8) != 0 ? 5 : 3]
				+ this.lookOffset) < 0) {
			this.cameraY = 0;
		} else if (this.cameraY > this.levelHeight - viewHeight) {
			this.cameraY = this.levelHeight - viewHeight;
		}
	}

	/**
	 * Returns false when the rectangle already lies wholly inside the visible view. Otherwise it
	 * recentres only the axes where the rectangle crosses an inner box inset by 60 pixels sideways
	 * and viewHeight / 4 (44) vertically. It clamps to the level, sets state bit 1 for a fast
	 * pan and returns true. Example: x = 300, width = 32 gives cameraX = 316 - 120 = 196.
	 */
	private boolean scrollToRect(int x, int y, int width, int height) {
		int left = Camera.viewX;
		int top = Camera.viewY;
		int right = left + 240;
		int bottom = top + viewHeight;
		if (x >= left && x + width <= right && y >= top && y + height <= bottom) {
			return false;
		} else {
			left += 60;
			top += viewHeight / 4;
			right -= 60;
			bottom -= viewHeight / 4;
			if (x < left || x + width > right) {
				if ((this.cameraX = x + (width >> 1) - 120) < 0) {
					this.cameraX = 0;
				} else if (this.cameraX + 240 > this.levelWidth) {
					this.cameraX = this.levelWidth - 240;
				}
			}

			if (y < top || y + height > bottom) {
				if ((this.cameraY = y + (height >> 1) - viewHeight / 2) < 0) {
					this.cameraY = 0;
				} else if (this.cameraY + viewHeight > this.levelHeight) {
					this.cameraY = this.levelHeight - viewHeight;
				}
			}

			this.state |= 1;
			return true;
		}
	}

	private void updateViewport() {
		// Viewport moves 8 pixels per call, or 24 while state bit 1 marks a pan toward a
		// switch target; each axis stops exactly on the target and never overshoots.
		int step = (this.state & 1) == 0 ? 8 : 24;
		int x = Camera.viewX;
		int y = Camera.viewY;
		if (x < this.cameraX) {
			if ((x += step) > this.cameraX) {
				x = this.cameraX;
			}
		} else if (x > this.cameraX && (x -= step) < this.cameraX) {
			x = this.cameraX;
		}

		if (y < this.cameraY) {
			if ((y += step) > this.cameraY) {
				y = this.cameraY;
			}
		} else if (y > this.cameraY && (y -= step) < this.cameraY) {
			y = this.cameraY;
		}

		Camera.viewX = x;
		Camera.viewY = y;
		int count = 0;
		// Blocks are 8 tiles (256 pixels) wide and ROWS_PER_BLOCK tiles (192 pixels) high. A
		// 240-wide, 176-high view therefore touches at most 2 by 2 blocks, which is why
		// activeIndices holds 4. Example: x = 250 gives columns 0 to 489 / 256 = 1.
		int firstCol = x / 32 / 8;
		int lastCol = (x + 240 - 1) / 32 / 8;
		int row = y / 32 / ROWS_PER_BLOCK;

		for (int lastRow = (y + viewHeight - 1) / 32 / ROWS_PER_BLOCK; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				this.activeIndices[count++] = col + row * this.blocksPerRow;
			}
		}

		this.activeCount = count;
		if (actors != null) {
			count = 0;

			// Actors with flag bit 0 clear whose bounds overlap the view are collected in
			// descending index order; actorIds must have room for every actor.
			for (int idx = actors.length; idx-- != 0;) {
				ActorBase actor;
				if (((actor = actors[idx]).flags & 1) == 0) {
					short[] box = actor.activationBox;
					if (box[0] < Camera.viewX + 240 && box[2] >= Camera.viewX
							&& box[1] < Camera.viewY + viewHeight && box[3] >= Camera.viewY) {
						this.actorIds[count++] = (byte) idx;
					}
				}
			}

			this.actorCount = count;
		}

	}

	/**
	 * Two-pass switch toggle. The first call (bit 4 clear) flips bit 0 of lever[2] (clear gives 3,
	 * set gives 2), sets bit 4, and asks setCellState to act only if the target is already visible
	 * (apply 0). If the target is not visible, bit 4 stays set and a later call applies the change
	 * with apply 1 after re-aiming the camera at the player. The parameter playSound asks for the
	 * switch sound.
	 */
	private void applyToggle(boolean playSound) {
		short[] lever = levers[leverIndex];

		final int target = lever[3];
		final int targetKind = target >> 8;
		final int targetIndex = target & 0xff;

		int apply = 1;
		if ((state & 4) == 0) {
			state |= 4;
			apply = 0;
			lever[2] = (short) (((lever[2] & 1) == 0 ? 3 : 2));
			leverTimer = 5;
		} else {
			state &= ~4;
			clampScroll();
		}

		boolean on = (lever[2] & 1) != 0;

		// Hint and group bookkeeping runs only on the first pass, so a deferred change is not
		// counted twice.
		if (apply == 0) {
			if(lever[4] != 0) { 
				if(on) {
					if(hintSlot[0] < 0 || levers[hintSlot[1]][5] != lever[5]) {
						// Ticks are 1/25 second as refreshCounter reads them: lever[4] = 3 gives 76
						// ticks, shown as 3 seconds.
						hintSlot[0] = (short) (lever[4] * 25 + 1);
						hintSlot[1] = (short) leverIndex;
						refreshCounter(0);
					}
				} else {
					if(hintSlot[0] >= 0 && levers[hintSlot[1]][5] == lever[5] 
					                                                     && hintSlot[0] != 0)
						hintSlot[0] = -1;
				}
			}

			if (goalType == 3) {
				if (lever[5] == goalData[0]) {
					// goalData[6] keeps one bit per switch of group goalData[0]. Set bits
					// below goalData[4] are counted into goalData[5]; reaching
					// goalData[4] sets goalMet, calls showSlotDialog(1) and suppresses the switch
					// sound.
					int mask = goalData[6];
					if (on)
						mask |= (1 << leverIndex);
					else
						mask &= ~(1 << leverIndex);

					goalData[6] = (short) mask;
					int bit = goalData[4];

					goalData[5] = 0;
					while (bit-- != 0) {
						if ((mask & 1 << bit) != 0) {
							goalData[5]++;
						}
					}
					refreshCounter(1);
					if ((goalMet = ((goalData[5] == goalData[4]) ? (byte)1 : (byte)0)) != 0) {
						showSlotDialog(1);
						playSound = false;
						if (goalData[3] != 0) {
							state |= 0x10000;
						}
					}
				} 
			}
		}
		

		if (setCellState(targetKind, targetIndex, on, apply) != 0) {
			// Turning a grouped switch off also resets every lever of the same group and applies
			// the others' off state at once with apply 1.
			if (on == false && lever[5] != 0) {
				int other = levers.length;
				short group = lever[5];
				while (other-- != 0) {
					if (levers[other][5] == group) {
						(lever = levers[other])[2] = 0;
						int otherTarget = lever[3];
						if (other != leverIndex) setCellState(otherTarget >> 8, otherTarget & 0xff, false, 1);
					}
				}
			}

			// Bit 4 is clear here only on the deferred pass, which adds a 25-tick delay and a fast
			// pan; a first pass that applied at once clears bit 4 so no second pass follows.
			if ((state & 4) == 0) {
				delay = 25;
				state |= 3;
			} else {
				state &= ~4;
			}
		}

		if (playSound) {					
			soundPlayer.play(1, 1);
		}
	}

	/**
	 * Here kind is the target kind (high byte of a lever's [3]) and index is the target's slot.
	 * Returns the final apply flag: 0 means a camera pan was started and nothing changed yet, and nonzero
	 * means the change was applied. With apply 0 the change still applies at once when scrollToRect
	 * reports the target already visible, and for kinds 0 and 1 also when switching off.
	 */
	private int setCellState( int kind, int index, boolean on, int apply) {
		switch (kind) {
		case 0:
		case 1: {
			// Kind 0 reads x from entry 5 and y from entry 0, and kind 1 the reverse; the 32x32
			// test box is offset 16 pixels into the sprite.
			short[] platform = (kind == 0 ? platforms[index] : lifts[index]);
			if (apply == 0 && (!on || !scrollToRect(platform[kind == 0 ? 5 : 0] + 16, 
						platform[kind == 0 ? 0 : 5] + 16, 32, 32))) {
				apply = 1;
			}
			if (apply != 0) {
				if (on) {
					platform[3] |= 1;
				} else {
					platform[3] &= ~1;
				}
			}

		}
		break;
		case 2: {
			short[] gate;

			gate = gates[index];

			// Target is 32 wide and 64 high; its blocking tile sits one tile row above gate[1] and
			// becomes 0 when on, 2 when off. Applied indices are appended to movingGates, which has
			// 4 slots.
			if (apply == 0 && !scrollToRect(gate[0], gate[1], 32, 32 * 2)) {
				apply = 1;
			}

			if (apply != 0) {
				gate[3] |= (on ? (short)4 : (short)2);
				movingGates[ movingGateCount++] = (byte) index;
				tileFlags[gate[0] / 32 + (gate[1] / 32 - 1) * mapWidth] = (short)(on ? 0 : 2);
				if(on == false) {
					// Loads the player's box from posX/posY plus the offsets in actorState[3..6]
					// so hitTest can test it against the closing 32x64 area; an overlap kills
					// the player.
					bounds[0] = posX + actorState[3];
					bounds[2] = posX + actorState[5];
					bounds[1] = posY + actorState[4];
					bounds[3] = posY + actorState[6];
					if ( hitTest(gate[0],gate[1],gate[0] + 32,gate[1] + 32 * 2)) {
						kill(true);
					}
				} else {
					
					if(levers[leverIndex][4] != 0) {
						gate[3] |= 0x70;
					}
				}
			}				
		}
		break;	
		case 3: {
			short[] trap;

			trap = traps[index];

			if (apply == 0 && !scrollToRect(trap[0], trap[1], 32, 32)) {
				apply = 1;
			}

			if (apply != 0) {
				state |= 8;   
				// Clears the state bits, then sets 4 (on) or 2 (off) and stores a start value
				// taken from the trapPeriod - trapTimer span plus trapActiveStart - 3 or trapActiveEnd.
				trap[2] &= ~(0x36);
				if (on) {
					trap[2] |= 4;
					trap[3] = (short) ((short)(trapPeriod - trapTimer )+ (trapActiveStart - 3));
				} else {
					trap[2] |= 2;
					trap[3] = (short) ((short)(trapPeriod - trapTimer) + (trapActiveEnd));
				}

			}
		}
		break;

		case 4: {


			// Kind 4 applies the kind 3 change to every sprite listed in trapGroups[index], but
			// tests only the first one's position for visibility.
			if(apply == 0) {
				if(false == scrollToRect( traps[trapGroups[ index][0]][0], 
						traps[trapGroups[ index][0]][1], 32, 32)) {
					apply = 1;
				}
			}

			if (apply != 0) {
				int len = trapGroups[ index].length;
				int enableMask = 4;
				int timing = (short) (trapPeriod - trapTimer) + (trapActiveStart - 3);
				state |= 8;   
				if(on == false) {
					enableMask = 2;
					timing = (short) (trapPeriod - trapTimer) + (trapActiveEnd);
				}

				while(len-- != 0) {
					short[] trap = traps[trapGroups[ index][len]];

					trap[2] &= ~(0x36);
					trap[2] |= enableMask;
					trap[3] = (short) timing;


				}
			}
		}

		break;

		case 5:

			if (apply == 0 && !scrollToRect(hazards[index][0], 
					hazards[index][1], hazardImages[0].getWidth(), hazardImages[0].getHeight())) {
				apply = 1;
			}

			if (apply != 0) {
				hazards[index][3] = (short) (on ? 1 : 0);
			}

			break;
		}
		return apply;
	}
	
	/**
	 * Builds counter text in gridBytes[index], where entry 0 acts as the character count, as
	 * addLabel also reads it. Index 0 writes seconds at offset 0 and minutes at offset 3 and
	 * returns before gridShorts and blinkTimer change. Index 1 writes the goal pair chosen by
	 * goalType, right-aligned so its text ends at x = 236.
	 */
	private void refreshCounter(int index) {
		byte[] buf = gridBytes[index];
		if(index == 0) {
			/* hint upd */
			buf[5] = 0;
			buf[2] = 0;
			int seconds = hintSlot[0] / 25;
			CharFont.writeNumber(seconds % 60, buf, 0);
			CharFont.writeNumber(seconds / 60, buf, 3);

			buf[0] = 5;
			return;
		} else { 
			/* goal upd */

			int ptr = 0;
			int max,inc;

			if(goalType == 1) {
				max = goalData[2];
				inc = goalData[1];
			} else if (goalType == 2) {
				max = goalData[4];
				inc = goalData[1];
			} else  {
				max = goalData[5];
				inc = goalData[4];
			}

			// When both numbers are single digits, separator glyph 12 goes at position 2 and the
			// second number follows it; otherwise the layout shifts one place and the count is
			// forced to 5.
			if(max < 10 && inc < 10) {
				ptr = 2;
				buf[2] = 12;
			} else {
				ptr = 3;
				buf[5] = 0;
				buf[2] = 0;
				buf[3] = 12;

			}

			CharFont.writeNumber(inc, buf, 0);
			CharFont.writeNumber(max, buf, ptr);

			if(ptr == 3) buf[0] = 5;
		}

		gridShorts[index] = (short) (236 - fonts[1].measure(buf));
		blinkTimer = 50;
	}

	/**
	 * Loads on first use each decor image used by animDefs[index] and grows bounds to cover all
	 * parts. Left and top start at 0, so they never go above the group origin. Parts with a nonzero
	 * part[3] reserve a text line of lineHeight + 2 below the image.
	 */
	private void computeBounds( int index) {
		if(decorImages == null) decorImages = new Image[hitOffsets.length];
		imageSet = 40;
		byte[][] list = animDefs[ index];
		bounds[1] = bounds[0] = 0;
		bounds[3] = bounds[2] = -99999;
		for(int i = 0; i < list.length; i++) {
			byte[] decor_ = list[i];
			if(decorImages[ decor_[2]] == null) {
				byte v = hitOffsets[decor_[2]][0];
				decorImages[decor_[2]] = loadImage(v, v  + 1, hitOffsets[decor_[2]][1]);
			}
			if(decor_[0] < bounds[0]) bounds[0] = decor_[0];
			if(decor_[1] < bounds[1]) bounds[1] = decor_[1];
			int var = decor_[0]  + decorImages[decor_[2]].getWidth();
			if(var > bounds[2]) bounds[2] = var;
			var = decor_[1] + decorImages[decor_[2]].getHeight();
			if(decor_[3] != 0) var += fonts[1].lineHeight+2;
			if(var > bounds[3]) bounds[3] = var;
		}
	}

	/**
	 * Keeps at most 4 popups. A slot is free when entry 0 is negative, and the search runs from
	 * slot 3 downward; entries 2 and 3 start at 0.
	 */
	private void addPopup(int x, int y, byte[] text) {
		if(particleCount == 4) return;
		particleCount++;
		int i = 4;
		// find a free slot from the top
		while(particles[--i][0] >= 0);
		particles[i][0] = (short) x;
		particles[i][1] = (short) y;
		particles[i][2] = particles[i][3] = 0;
		particleData[i] = text;
	}

	/**
	 * Here kind packs flag bits in its top byte and the value in its low 24 bits. Flag 0x1000000
	 * puts glyph 10 before the number. The label gets a lifetime of 30, is centred on x and sits
	 * one line above y. A slot is free while labels entry 0 is 0.
	 */
	private void addLabel(int x, int y, int kind, int xmode) {
		if (this.labelCount == 4) {
			return;
		}

		++this.labelCount;
		int i = 4;

		int start = 0;
		int flags = kind & -16777216;
		int val = kind & 16777215;
	
		while ( labels[ --i][0] != 0);

		if((flags & 0x1000000) != 0) {
			start = 1;
			labelText[i][1] = 10;
		}
		CharFont.writeNumber( val, labelText[i], start);

		// high flag bits add a separator and the combo count after the number
		if((flags & 0x2000000) != 0) {
			int next;
			labelText[i][next = labelText[i][0] + 1] = 10;
			labelText[i][labelText[i][0] = (byte) (next + 1)] = (byte) (combo+1);
		}

		labels[i][0] = 30;
		labels[i][1] = (short) (x - (fonts[xmode].measure(labelText[i]) >> 1));
		labels[i][2] = (short) (y - fonts[xmode].lineHeight);
		labels[i][3] = (short) xmode;

	}


	/* DRAWING */

	/*
	 * Draws one frame of the screen. The state bits choose one of three layouts: a level-select panel
	 * split into three columns, a plain fill with two centred images, or the scrolling play area with
	 * its dialog overlays. The play area is drawn back to front: background, back scenery, per-block
	 * items, banner, lines and objects, badge, falling blocks, particles, labels, enemies, player and
	 * attachments, effects, front scenery, drifting sprites, and then the clocks. Many records are
	 * stamped with the current frameCount so that one listed in several active blocks is drawn only
	 * once. Rendering also advances timers, positions and counters, so each render call moves the
	 * animation forward by one step.
	 */

	/**
	 * Chooses the layout from state. Non-play states return early; play states draw the scene and
	 * then add overlays by bit.
	 */
	public final void render(Graphics graphics) {
		// Any of bits 0x6100 means a non-play screen. The exact value 256 is the level-select
		// panel; every other match falls through to the plain fill.
		if ((state & 0x6100) != 0) {
			if (state == 256) {
				// level select panel
				Graphics g = graphics;
				this.drawImage(this.levelImages[0], g, 0, 0);
				int levelNum = 0;
				int numWidth = this.levelImages[4].getWidth() / 3;
				int numHeight = this.levelImages[4].getHeight();
				int dotWidth = this.levelImages[3].getWidth() / 2;
				int imageCount = this.levelImages.length;
				// Vertical bounds cover the 200-pixel panel once. The horizontal bounds are set per
				// column below, before that column's drifting sprites.
				clipBounds[1] = 0;
				clipBounds[3] = 200;
				for (int col = 0; col < 3; col++) {
					// drawImage and drawImageRegion keep the clip, so the clip that blit left for
					// the previous column's drifting sprites is opened again first.
					g.setClip(0, 0, 240, 320);
					int cellX = columnX[col] + 5;
					int cellY = 30;
					for (int row = 0; row < 5; row++) {
						// Locked levels (index above saveState[0]) use frame 2, the selected level
						// frame 1, the rest frame 0. For example, with saveState[0]=3 and
						// selectedItem=1, levels 0, 2 and 3 get frame 0, level 1 frame 1, and
						// level 4 frame 2.
						int frame = levelNum > saveState[0] ? 2 : levelNum == selectedItem ? 1 : 0;
						this.drawImageRegion(this.levelImages[4], g, frame * numWidth, 0, numWidth, numHeight, cellX, cellY);
						// The post-increment compares the index of the cell just drawn, then moves
						// levelNum on to the next one.
						if (levelNum++ == selectedItem) {
							// frameCount % 6 folded at 3 gives the bounce 0,1,2,3,2,1 for the
							// selector lift.
							int offsetY = frameCount % 6;
							if (offsetY >= 3) {
								offsetY = 3 - (offsetY - 3);
							}
							Image select = this.levelImages[2];
							this.drawImage(select, g, cellX - (select.getWidth() - numWidth) / 2,
									cellY - 2 - select.getHeight() - offsetY);
							this.drawImage(this.buttonImage, g, cellX - (this.buttonImage.getWidth() - numWidth) / 2, 125);
							int spriteSize = hitBoxTable[1][0];
							Image sprite = this.levelImages[1];
							// Multiplying the frame count by 3 holds each animation frame for
							// three ticks.
							int totalFrames = (sprite.getWidth() / spriteSize) * 3;
							this.drawImageRegion(sprite, g, spriteSize * (frameCount % totalFrames / 3), 0, spriteSize, sprite.getHeight(),
									cellX - (spriteSize - numWidth) / 2, 83);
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
					// imageCount is reduced by each column's count, so the drifting frames are
					// found counting back from the end of levelImages. The reduction is cumulative
					// over the columns.
					byte driftCount = sceneryKindCounts[col][2];
					if (driftCount != 0) {
						imageCount -= driftCount;
						int stripIndex = 8;
						while (stripIndex-- != 0) {
							short[] strip = this.parallaxStrips[(col << 3) + stripIndex];
							int stripX = strip[0] + strip[1];
							// A sprite leaving left past -maxWidth re-enters at the right,
							// carrying the overshoot. For example, width 80, maxWidth 10 and
							// x -12 give 80 + (-2) = 78. Leaving right restarts at -maxWidth.
							if (stripX <= -this.maxWidth) {
								stripX = columnWidth[col] + (stripX + this.maxWidth);
							} else if (stripX >= columnWidth[col]) {
								stripX = -this.maxWidth;
							}
							strip[0] = (short) stripX;
							int stripY = strip[2] + strip[3];
							// Once below the panel bottom, the record and the new y are passed to
							// initSpriteFor instead of being stored directly.
							if (stripY >= 200) {
								stripY = -this.maxHeight;
								initSpriteFor(strip, stripY, col);
							} else {
								strip[2] = (short) stripY;
							}
							Image stripImage = this.levelImages[strip[4] + imageCount];
							this.blit(stripImage, g, stripX + columnX[col], stripY);
						}
					}
					Image dotImg = this.levelImages[3];
					// A column's dot uses frame 1 until all five of its levels are unlocked. For
					// example, with saveState[0]=7, column 0 checks 5 > 7 (frame 0) and column 1
					// checks 10 > 7 (frame 1).
					int dotFrame = (col + 1) * 5 > saveState[0] ? 1 : 0;
					this.drawImageRegion(dotImg, g, dotFrame * dotWidth, 0, dotWidth, dotImg.getHeight(), columnX[col] + (columnWidth[col] - dotWidth) / 2, 48);
				}
				// Bit 1 of dialogFlags is set before drawMenuBar draws over the panel.
				dialogFlags |= 1;
				this.drawMenuBar(g);
				// The title is dialogTexts[0] followed by the one-based number of the selected level.
				String levelText = new StringBuffer().append(this.dialogTexts[0]).append(selectedItem + 1).toString();
				this.fonts[0].drawText(g, this.dialogX + (this.dialogWidth - this.fonts[0].textWidth(levelText)) / 2,
						this.dialogY + (38 - this.fonts[0].lineHeight) / 2, levelText);
				return;
			}
			// Every other non-play state: fill the screen, centre dialogImage, and draw goImage
			// centred horizontally at height scrollPos.
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(9896193);
			graphics.fillRect(0, 0, 240, 320);
			drawImage(dialogImage, graphics, (240 - dialogImage.getWidth()) / 2, (320 - dialogImage.getHeight()) / 2);
			drawImage(goImage, graphics, (240 - goImage.getWidth()) / 2, scrollPos);
			return;
		}
		// Screen y = world y - (viewY - 24), so the top of the view lands just under the 24-pixel
		// strip. For example, world y = viewY draws at screen y 24.
		int viewX = Camera.viewX;
		int viewY = Camera.viewY;
		int top = viewY - 24;
		// The scene is drawn when no overlay bits (0x7f80) are set, or when dialogFlags bit 1 asks
		// for it under an overlay.
		if ((state & 0x7f80) == 0 || (dialogFlags & 1) != 0) {
			clipBounds[0] = 0;
			clipBounds[2] = 240;
			// The HUD strip is redrawn only while some dirtyFlags bit is set.
			if (dirtyFlags != 0) {
				drawHud(graphics);
			}
			clipBounds[1] = 24;
			clipBounds[3] = 200;
			background.paint(graphics, 0, 24);
			int areaLeft = activeCount;
			while (areaLeft-- != 0) {
				int area = activeIndices[areaLeft];
				if (sceneryByBlock[0][area] != null) {
					byte[] pieceIndices = sceneryByBlock[0][area];
					int n = pieceIndices.length;
					while (n-- != 0) {
						short[] piece = scenery[0][pieceIndices[n]];
						// The stamp uses the same short cast as the stored value, so a piece
						// shared by several active blocks is drawn once per frame even after
						// frameCount wraps.
						if (piece[3] != (short) frameCount) {
							piece[3] = (short) frameCount;
							blit(sceneryImages[piece[2]], graphics, piece[0] - viewX, piece[1] - top);
						}
					}
				}
				if (blockItems[area] != null) {
					int n = blockItems[area].length;
					while (n-- != 0) {
						short entry = blockItems[area][n];
						// Each entry packs the list kind in the high byte and a record index (0 to
						// 255) in the low byte.
						switch (entry >> 8) {
							case 0:
								{
									short[] door = items[entry & 0xff];
									short kind = door[2];
									// Negative kinds draw nothing. Kinds 0 to 12 draw whole item
									// images. Kinds 13 and up draw a quarter of itemImages[14]:
									// bit 0 of kind-13 picks the right half and bit 1 the bottom
									// half, so kind 16 is the bottom-right quarter.
									if (kind >= 0) {
										if (kind < 13) {
											blit(itemImages[door[2]], graphics, door[0] - viewX,
													door[1] - top + ((n & 1) == 0 ? bobOffset : -bobOffset));
											continue;
										}
										Image image = itemImages[14];
										int halfW = image.getWidth() >> 1;
										int halfH = image.getHeight() >> 1;
										int quarter = door[2] - 13;
										blit(image, graphics, (quarter & 1) == 0 ? 0 : halfW, (quarter & 2) == 0 ? 0 : halfH, halfW, halfH,
												door[0] - viewX, door[1] - top + ((n & 1) == 0 ? bobOffset : -bobOffset));
									}
									continue;
								}
							case 1:
								{
									int frameW = leverImage.getWidth() / 3;
									short[] lever = levers[entry & 0xff];
									short leverState = lever[2];
									int srcX;
									// Lever state 0 uses frame 0, states 1 and below (other than
									// 0) use frame 2, and states above 1 use the middle frame.
									if (leverState <= 1) {
										srcX = leverState == 0 ? 0 : frameW << 1;
									} else {
										srcX = frameW;
									}
									blit(leverImage, graphics, srcX, 0, frameW, leverImage.getHeight(), lever[0] - viewX, lever[1] - top);
									continue;
								}
							case 2:
								{
									short[] fallingBlock = fallingBlocks[entry & 0xff];
									// Only falling blocks with the timer value 999 are drawn here; all
									// other ones are drawn by the falling-block pass further down.
									if (fallingBlock[2] == 999) {
										Image image = fallingBlockImages[0];
										blit(image, graphics, fallingBlock[0] - (image.getWidth() >> 1) - viewX, fallingBlock[1] - top);
									}
									continue;
								}
							case 3:
								{
									short[] block = traps[entry & 0xff];
									short bits = block[2];
									int frame;
									// Untimed traps (bits 0x30 clear) cycle on (trapTimer +
									// block[3]) % trapPeriod. For example, with trapActiveStart 10,
									// trapActiveEnd 20 and period 30: phases 0-6 give frame 0, 7-9
									// frame 1, 10-19 frame 2, and 20-29 frame 1. block[3] staggers
									// traps.
									if ((bits & 0x30) == 0) {
										int phase = (trapTimer + block[3]) % trapPeriod;
										frame = phase < trapActiveStart - 3 ? 0 : phase >= trapActiveStart && phase < trapActiveEnd ? 2 : 1;
										if (frame == 2) {
											// Bit 0x40 remembers that the trap is in frame 2, so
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
										// A latched trap stops cycling and shows frame 2 if 0x10
										// is set, otherwise frame 0.
										frame = (bits & 0x10) != 0 ? 2 : 0;
									}
									blit(trapImages[frame], graphics, block[0] - viewX, block[1] - top);
									continue;
								}
							case 4:
								{
									// The door alternates between its two images with blink
									// and drops one pixel in phase 1.
									Image image = doorImages[blink];
									short[] floor = doors[entry & 0xff];
									blit(image, graphics, floor[0] - (image.getWidth() >> 1) - viewX,
											floor[1] + (blink == 0 ? 0 : 1) - top);
									continue;
								}
							default:
								continue;
						}
					}
				}
			}
			// The banner is drawn only when anchorX is nonzero, its box overlaps the view, and bit
			// 1 of anchorFlag is clear.
			if (anchorX != 0 && anchorX < viewX + 240 && anchorY < viewY + viewHeight && anchorX + defaultIcon.getWidth() > viewX
					&& anchorY + defaultIcon.getHeight() > viewY && (anchorFlag >> 1 & 1) == 0) {
				blit(defaultIcon, graphics, anchorX - viewX, anchorY - top);
			}
			areaLeft = activeCount;
			while (areaLeft-- != 0) {
				int area = activeIndices[areaLeft];
				if (blockObjects[area] != null) {
					int n = blockObjects[area].length;
					while (n-- != 0) {
						short entry = blockObjects[area][n];
						switch (entry >> 8) {
							case 0:
								{
									short[] segment = segments[entry & 0xff];
									int lineX;
									short y0;
									short y1;
									// A vertical three-pixel line, culled against the view and
									// stamped against redraw. The clip is reset here because
									// drawLine does not go through blit.
									if (segment[3] != (short) frameCount && (lineX = segment[0] - 1) < viewX + 240
											&& lineX + 3 > viewX && (y0 = segment[1]) < viewY + viewHeight && (y1 = segment[2]) > viewY) {
										segment[3] = (short) frameCount;
										graphics.setClip(0, 24, 240, viewHeight);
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
									if (bar[3] != (short) frameCount && (lineY = bar[0] - 1) < viewY + viewHeight
											&& lineY + 3 > viewY && (x0 = bar[1]) < viewX + 240 && (x1 = bar[2]) > viewX) {
										bar[3] = (short) frameCount;
										graphics.setClip(0, 24, 240, viewHeight);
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
										blit(liftImages[(lift[3] & 0x10) == 0 ? 0 : 1], graphics, lift[0] - viewX, lift[5] - top);
									}
									continue;
								}
							case 3:
								{
									short[] platform = platforms[entry & 0xff];
									if (platform[7] != (short) frameCount) {
										platform[7] = (short) frameCount;
										// These records keep their draw x in entry 5 and y in
										// entry 0.
										blit(liftImages[0], graphics, platform[5] - viewX, platform[0] - top);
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
										// The bar stands on a bottom 32 pixels below gate[1] and
										// shows only the top gate[2] rows of the image, so it
										// grows upward, with the cap drawn at its top.
										if ((gateX = gate[0]) < viewX + 240 && gateX + image.getWidth() > viewX
												&& (bottom = gate[1] + 32) > viewY && bottom - (height = gate[2]) < viewY + viewHeight) {
											int sx = gateX - viewX;
											int sy = bottom - top;
											blit(image, graphics, 0, 0, image.getWidth(), height, sx, sy - height);
											blit(gateImages[1], graphics, sx, sy - gateImages[1].getHeight());
											// The icon needs one of the 0x70 bits set. It blinks
											// four ticks on and four off, but stays lit when
											// hintSlot[0] > 225 or bit 2 of gate[3] is set.
											if ((gate[3] & 0x70) != 0
													&& (hintSlot[0] > 225 || (frameCount >> 2 & 1) == 0 || (gate[3] & 2) != 0)) {
												blit(iconImages[0], graphics, sx + (image.getWidth() - iconImages[0].getWidth()) / 2,
														sy - 32 - iconImages[0].getHeight() / 2);
											}
										}
									}
									continue;
								}
							case 5:
								{
									short[] hazard = hazards[entry & 0xff];
									if (hazard[4] != (short) frameCount) {
										hazard[4] = (short) frameCount;
										blit(hazardImages[hazard[3]], graphics, hazard[0] - viewX, hazard[1] - top);
									}
									continue;
								}
							case 6:
								{
									short[] decoration = decorations[entry & 0xff];
									if (decoration[3] != (short) frameCount) {
										decoration[3] = (short) frameCount;
										drawGroup(graphics, decoration[1] - viewX, decoration[2] - top, decoration[0]);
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
			// whether the 51x42 box was on screen. With state bit 0x10 set, y is taken from
			// scrollPos instead.
			if ((exitFlags[2] & 0x100) != 0) {
				Image image = itemImages[13];
				short[] badge = exitFlags;
				badge[2] &= ~0x200;
				short badgeX;
				int badgeY;
				if ((badgeX = badge[0]) < viewX + 240 && badgeX + 51 > viewX && (badgeY = badge[1] + bobOffset) < viewY + viewHeight
						&& badgeY + 42 > viewY) {
					badge[2] |= 0x200;
					blit(image, graphics, badgeX - viewX, (state & 0x10) == 0 ? badgeY - top : scrollPos);
				}
			}
			if (fallingCount != 0) {
				int blocksLeft = fallingCount;
				int slot = 4;
				while (slot-- != 0) {
					if (fallingBlockIndices[slot] >= 0) {
						short[] fallingBlock = fallingBlocks[fallingBlockIndices[slot]];
						int timer = fallingBlock[2];
						// Timers move only in state 0, so other states freeze falling blocks in
						// place. A positive timer counts down; a zero or negative one stores minus
						// the fall speed.
						if (state == 0) {
							if (timer > 0) {
								// When the countdown expires, the block starts falling with speed
								// 3 and clears bits 0x4001 of its tile. For example, timer 1
								// becomes -3; the next frame falls 4 pixels and stores -4, and
								// speed stops growing at 16.
								if (--timer == 0) {
									timer = -3;
									// Tiles are 32 pixels square. For example, x 80, y 140 and
									// mapWidth 20 give index 2 + 4*20 = 82.
									tileFlags[fallingBlock[0] / 32 + fallingBlock[1] / 32 * mapWidth] &= ~0x4001;
								}
							} else {
								int speed = -timer;
								if (speed < 16) {
									speed++;
								}
								// The slot is freed once the block lies more than viewHeight
								// below viewY.
								if ((fallingBlock[1] += speed) - viewY > viewHeight) {
									fallingBlockIndices[slot] = -1;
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
						if (--blocksLeft == 0) {
							break;
						}
					}
				}
			}
			int particlesLeft = bulletCount;
			int particleSlot = 2;
			while (particlesLeft != 0) {
				if (bullets[--particleSlot][0] >= 0) {
					particlesLeft--;
					short[] particle = bullets[particleSlot];
					// Every five frames of age advance the stage. Ages 0-14 draw stages 0-2 from
					// 22x22 frames spaced 17 pixels apart; age 15 frees the slot without drawing.
					int stage = particle[2] / 5;
					if (stage == 3) {
						particle[0] = -1;
						bulletCount--;
						continue;
					}
					blit(shadowImage, graphics, stage * 17, 0, 22, 22, particle[0] - 9 - viewX, particle[1] - 10 - top);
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
					fonts[1].drawText(graphics, label[1] - viewX, label[2] - top, labelText[labelSlot]);
				}
			}
			// Enemies and the player are painted under the play-area clip.
			graphics.setClip(0, 24, 240, viewHeight);
			if (actorCount != 0) {
				int enemiesLeft = actorCount;
				while (enemiesLeft-- != 0) {
					// actorIds sets the draw sequence, walked from its last used entry down to
					// the first.
					actors[actorIds[enemiesLeft]].paint(graphics);
				}
			}
			if ((state & 0x8000) == 0) {
				int blink;
				// actorState[9] counts down in state 0 and hides the player on odd values. At
				// zero, flags bit 0x20 is cleared and the player shown. For example, 3 leads to
				// visible, then hidden, then visible with the flag cleared.
				if ((blink = actorState[9]) != 0 && state == 0) {
					blink--;
					boolean visible;
					if ((actorState[9] = (byte) blink) == 0) {
						flags &= ~0x20;
						visible = true;
					} else {
						visible = (blink & 1) == 0;
					}
					player.setVisible(visible);
				}
				int heroX = player.getX();
				int heroY = player.getY();
				if (mode == 0 && (menuLayouts[actorState[0]][3] & 8) != 0) {
					blit(buttonImage, graphics, heroX - 13 - viewX, heroY + 16 + 1 - 4 - top);
				}
				graphics.setClip(0, 24, 240, viewHeight);
				// The player holds world coordinates. They are swapped for screen coordinates
				// just for paint and restored afterwards, so game logic never sees screen values.
				player.setPosition(heroX - viewX, heroY - top);
				player.paint(graphics);
				player.setPosition(heroX, heroY);
				if (mode == 0) {
					// heroX is reused as a draw flag. Once invincibleTimer is 75 or less, the HUD bit 8
					// is marked and the overlay shows only on odd counts, and markNode(0) runs
					// when invincibleTimer reaches zero.
					if (invincibleTimer != 0) {
						heroX = 1;
						if (--invincibleTimer <= 75) {
							dirtyFlags |= 8;
							if (invincibleTimer == 0) {
								markNode(0);
							}
							if ((invincibleTimer & 1) == 0) {
								heroX = 0;
							}
						}
						if (heroX != 0) {
							byte pose = menuLayouts[actorState[0]][0];
							// The attachment frame and offsets are looked up from the player's
							// pose and current sprite frame.
							byte[] frameData = animSequences[pose][player.sprite.getFrame()];
							effectSprite.sprite.setFrame(frameData[0]);
							// Facing 2 draws untransformed at offset frameData[1]. Otherwise
							// transform 2 is used, and the offset is mirrored within the pose
							// width: hitBoxTable[pose][0] - frameData[1] - 17.
							if (actorState[2] == 2) {
								effectSprite.setTransform(0);
								heroX = frameData[1];
							} else {
								effectSprite.setTransform(2);
								heroX = hitBoxTable[pose][0] - frameData[1] - 17;
							}
							effectSprite.sprite.setPosition(player.sprite.getX() + heroX - viewX, player.sprite.getY() + frameData[2] - top);
							effectSprite.paint(graphics);
						}
					}
					// Four images circle the player along swayTable, 8 entries (4 points, a quarter
					// loop) apart. frameDelay moves 2 entries per frame and wraps at 32.
					if (actorState[0] == 16) {
						int orbitY = player.sprite.getY() - top - 20;
						int orbitX = player.getX() - viewX - 19;
						int step = frameDelay;
						for (int orb = 0; orb < 4; orb++) {
							Image image = orbitImages[orb % 2];
							blit(image, graphics, orbitX + (swayTable[step] - (image.getWidth() >> 1)),
									orbitY + (swayTable[step + 1] - (image.getHeight() >> 1)));
							step += 8;
							if (step >= swayTable.length) {
								step -= swayTable.length;
							}
						}
						if ((frameDelay += 2) == swayTable.length) {
							frameDelay = 0;
						}
					}
					// Two 36x34 frames alternate every two ticks, shifted right to 23 or 10 pixels
					// by bit 0 of actorState[1].
					if (actorState[0] == 4 && (flags & 0x800) != 0) {
						blit(playerOverlayImage, graphics, (frameCount / 2 & 1) == 0 ? 0 : 36, 0, 36, 34,
								player.sprite.getX() + ((actorState[1] & 1) != 0 ? 23 : 10) - viewX,
								player.sprite.getY() - 25 - top);
					}
				} else if (actorState[0] == 1) {
					// The gauge frame sits 49 pixels up-left of the player and is clamped to the
					// screen's left edge.
					if (GAUGE_TYPES[loadedZone] == 0) {
						int gaugeX = heroX - 49 - viewX;
						int frameX = gaugeX >= 0 ? gaugeX : 0;
						int frameY = heroY - 49 - top;
						blit(backImage, graphics, frameX, frameY);
						// Linear gauge: the needle moves 48 pixels across 0 to 100, so gaugeValue
						// 50 puts it 24 pixels in.
						int needle = 48 * (gaugeValue * 100 / 100) / 100;
						blit(currentIcon, graphics, frameX + 1 + needle - (currentIcon.getWidth() >> 1),
								frameY + (backImage.getHeight() >> 1) - currentIcon.getHeight());
					} else {
						int gaugeX = heroX - 49 - viewX;
						int frameX = gaugeX >= 0 ? gaugeX : 0;
						int frameY = heroY - 49 - top;
						blit(backImage, graphics, frameX, frameY);
						// Table gauge: for example, gaugeValue -7 gives 7/3 = 2 and index 4, the
						// offsets (4, 0), and the sign flips x to -4 from centre.
						int offsetIndex = Math.abs(gaugeValue) / 3 << 1;
						byte offsetX = gaugeOffsets[offsetIndex];
						int center = (backImage.getWidth() >> 1) - (currentIcon.getWidth() >> 1);
						int shift = gaugeValue < 0 ? -offsetX : offsetX;
						blit(currentIcon, graphics, frameX + (center + shift), frameY + gaugeOffsets[offsetIndex + 1] - currentIcon.getHeight());
					}
				}
			}
			// Each effect's kind picks its image and frame size from effectTypes, and effect[3]
			// selects the frame column.
			int effectsLeft = effectCount;
			while (effectsLeft-- != 0) {
				short[] effect = effects[effectOrder[effectsLeft]];
				short kind = effect[0];
				byte width = effectTypes[kind][1];
				byte height = effectTypes[kind][2];
				blit(overlayImages[kind], graphics, effect[3] * width, 0, width, height, effect[1] - viewX, effect[2] - top);
			}
			// The front layer is drawn after the player so its pieces cover him.
			areaLeft = activeCount;
			while (areaLeft-- != 0) {
				int area = activeIndices[areaLeft];
				if (sceneryByBlock[1][area] != null) {
					byte[] pieceIndices = sceneryByBlock[1][area];
					int n = pieceIndices.length;
					while (n-- != 0) {
						short[] piece = scenery[1][pieceIndices[n]];
						if (piece[3] != (short) frameCount) {
							piece[3] = (short) frameCount;
							blit(sceneryImages[piece[2]], graphics, piece[0] - viewX, piece[1] - top);
						}
					}
				}
			}
			// Drifting sprites move by their own velocity plus the camera's movement since the
			// last frame. For example, a camera step of 8 to the right shifts them 8 left.
			if (sceneryKindCounts[loadedZone][2] != 0) {
				int cellIndex = 8;
				int base = sceneryImages.length - sceneryKindCounts[loadedZone][2];
				int dx = parallaxX - Camera.viewX;
				int dy = parallaxY - Camera.viewY;
				parallaxX = Camera.viewX;
				parallaxY = Camera.viewY;
				while (cellIndex-- != 0) {
					short[] cell = parallaxStrips[cellIndex];
					int cellX = cell[0] + cell[1] + dx;
					// Horizontal wrap carries the overshoot across 240 pixels plus maxStripWidth.
					if (cellX <= -maxStripWidth) {
						cellX = 240 + (cellX + maxStripWidth);
					} else if (cellX >= 240) {
						cellX = -maxStripWidth + (cellX - 240);
					}
					cell[0] = (short) cellX;
					int cellY = cell[2] + cell[3] + dy;
					// A vertical wrap also hands the record to initSprite with its new y instead
					// of storing it directly.
					if (cellY <= -maxStripHeight) {
						cellY = viewHeight + (cellY + maxStripHeight);
						initSprite(cell, cellY);
					} else if (cellY >= viewHeight) {
						cellY = -maxStripHeight + (cellY - viewHeight);
						initSprite(cell, cellY);
					} else {
						cell[2] = (short) cellY;
					}
					blit(sceneryImages[cell[4] + base], graphics, cellX, cellY + 24);
				}
			}
			// Clock icon and text; a negative hintSlot[0] hides them, and values above 225
			// select font 1 instead of font 2.
			if (hintSlot[0] >= 0) {
				Image image = iconImages[0];
				short clockX = gridShorts[0];
				drawImage(image, graphics, clockX, 26);
				int font = hintSlot[0] > 225 ? 1 : 2;
				fonts[font].drawText(graphics, clockX + image.getWidth() + 2, 26 + (image.getHeight() - fonts[font].lineHeight) / 2, gridBytes[0]);
			}
			if (iconImages[3] != null) {
				Image image = iconImages[3];
				short clockX = gridShorts[1];
				drawImage(image, graphics, clockX - (image.getWidth() + 2), 26);
				// blinkTimer counts down to zero, hiding the text while bit 1 is set, which blinks
				// it in two-tick steps.
				if (blinkTimer != 0) {
					blinkTimer--;
				}
				if ((blinkTimer >> 1 & 1) == 0) {
					fonts[1].drawText(graphics, clockX, 26 + (image.getHeight() - fonts[1].lineHeight) / 2, gridBytes[1]);
				}
			}
			// Without overlay bits the frame is complete.
			if ((state & 0x7f80) == 0) {
				return;
			}
			// The stage summary is drawn over the dialog box. The outer 0x80 block below then
			// draws the dialog again (only its text, unless a repaint was asked for) before the
			// rows and the soft keys.
			if ((state & 0x80) != 0) {
				drawDialog(graphics);
				if ((dialogFlags & 4) != 0) {
					drawStageSummary(graphics);
				}
			}
		}
		if ((state & 0x80) != 0) {
			drawDialog(graphics);
			if ((dialogFlags & 4) != 0) {
				drawSlotRow(graphics, cursorState[0]);
				drawSlotRow(graphics, 3);
			}
			drawSoftKeys(graphics);
		}
		// Bits 0x600 draw the menu bar and stop; bits 0x1800 draw the dialog and the soft keys.
		if ((state & 0x1e00) != 0) {
			if ((state & 0x600) != 0) {
				drawMenuBar(graphics);
				return;
			}
			if ((state & 0x1800) != 0) {
				drawDialog(graphics);
				if ((state & 0x1800) != 0) {
					drawSoftKeys(graphics);
				}
			}
		}
	}


	public final void drawGroup(Graphics g, int x, int y, int group) {
		byte[][] parts = animDefs[group];
		int idx = parts.length;

		while (idx-- != 0) {
			byte[] part;
			Image image = this.decorImages[(part = parts[idx])[2]];
			int px = x + (part[0]);
			int py = y + (part[1]);
			byte flags;
			// Flag bits 1 and 2 shift the part sideways by bobOffset (bit 0 set moves left); bits
			// 4 and 8 do the same vertically.
			if (((flags = part[4]) & 3) != 0) {
				px += (flags & 1) == 0 ? bobOffset : -bobOffset;
			}

			if ((flags & 12) != 0) {
				py += (flags & 4) == 0 ? bobOffset : -bobOffset;
			}

			blit(image, g, px, py);

			byte offset = part[3];
			if (offset != 0) {

				// Shows a signed value under the image: glyph 1 for positive, 4 for negative, then
				// the magnitude, centred under the image.
				statusFlags[0] = (byte) (offset > 0 ? 1 : 4);
				statusFlags[1] = (byte) Math.abs(offset);
				int offsetX = ((image.getWidth() - fonts[1].measure(statusFlags)) / 2);
				fonts[1].drawText(g, px += offsetX, py += image.getHeight() + 2, statusFlags);

			}
		}

	}

	private void drawHud(Graphics g) {
		this.clipBounds[1] = 0;
		this.clipBounds[3] = 24;
		// Each region below clears its own bit, and the method returns as soon as no bits remain.
		if ((this.dirtyFlags & 128) != 0) {
			g.setClip(0, 0, 240, 320);
			g.setColor(13757660);
			g.fillRect(0, 0, 240, 23);
			g.fillRect(0, 200, 240, 120);
			g.setColor(2111560);
			g.drawLine(0, 24, 240, 24);
			g.setColor(2111560);
			g.drawLine(0, 23, 240, 23);
			g.setColor(11589824);
			g.drawLine(89, 0, 89, 22);
			g.drawLine(119, 0, 119, 22);
			g.drawLine(174, 0, 174, 22);
			g.setColor(2111560);
			g.drawLine(58, 3, 82, 3);
			g.drawLine(58, 19, 82, 19);
			g.drawLine(57, 4, 57, 18);
			g.drawLine(83, 4, 83, 18);
			blit(this.hudImages[0], g, 6, 0);
			this.dirtyFlags |= 127;
		}

		if ((this.dirtyFlags & 32) != 0) {
			g.setClip(0, 0, 240, 320);
			g.setColor(13757660);
			g.fillRect(178, 4, 59, 15);
			byte[] text = new byte[7];
			CharFont.writeNumber(this.score, text, 0);
			text[0] = 6;
			fonts[1].drawText(g, 178 + (59 - fonts[1].measure(text)) / 2, 4, text);
			if ((this.dirtyFlags &= ~32) == 0) {
				return;
			}
		}

		if ((this.dirtyFlags & 4) != 0) {
			blit(this.hudImages[3], g, 96, 1);
			short mask;
			if ((mask = this.exitFlags[2]) != 0) {

				Image sheet = this.hudImages[6];
				int slot = 4;

				while (slot-- != 0) {
					if ((mask & 1 << slot) != 0) {
						// One button piece is drawn for each set bit of exitFlags[2], unless that
						// slot's keyTimers bit 1 is set.
						if ((this.keyTimers[slot] >> 1 & 1) == 0) {
							byte[] rect = buttonRects[slot];
							byte srcX = rect[0];
							byte srcY = rect[1];
							blit(sheet, g, 
									srcX, srcY, rect[2], rect[3], 96 + srcX, 1 + srcY);
						}
					}
				}

			}

			if ((this.dirtyFlags &= -5) == 0) {
				return;
			}
		}

		if ((this.dirtyFlags & 66) != 0) {
			g.setClip(0, 0, 240, 200);
			int level;
			// Paints the full meter when health is 5 or bit 64 forces it, then blanks the empty part
			// from the right. Health 3 gives left = 58 + 25 - 10 = 73, blanking 73 to 82; health 0
			// blanks the whole meter.
			if ((level = this.health) == 5 || (this.dirtyFlags & 64) != 0) {
				g.setColor(16407624);
				g.fillRect(58, 4, 25, 4);
				g.fillRect(58, 9, 25, 6);
				g.setColor(16746617);
				g.drawLine(58, 8, 82, 8);
				g.setColor(14694177);
				g.fillRect(58, 15, 25, 4);
			}

			if (level != 5) {
				int left = 58 + (level != 0 ? 25 - 5 * (5 - level) : 0);

				g.setColor(11589824);
				g.fillRect(left, 4, 83 - left, 2);
				g.drawLine(82, 6, 82, 18);
				g.setColor(13757660);
				g.fillRect(left, 6, 82 - left, 13);
			}

			if ((this.dirtyFlags &= -67) == 0) {
				return;
			}
		}

		if ((this.dirtyFlags & 1) != 0) {
			g.setClip(0, 0, 240, 200);
			g.setColor(13757660);
			g.fillRect(35, 4, 19, 15);
			byte[] digits = new byte[3];
			digits[1] = 10;
			CharFont.writeNumber(this.lives, digits, 1);
			fonts[1].drawText(g, 35, 4, digits);
			if ((this.dirtyFlags &= -2) == 0) {
				return;
			}
		}

		// blinking icons while the timers run low
		if ((this.dirtyFlags & 8) != 0) {
			int val;
			// Icons show frame 1 or 2 while the counter is 75 or more. Below 75 they alternate
			// with frames 4 or 5 on odd values, and use 4 or 5 steadily at 0.
			blit(this.hudImages[(val = this.invincibleTimer) != 0 
					&& (val >= 75 || (val & 1) == 0) ? 1 : 4], g, 123, 2);
		}

		if ((this.dirtyFlags & 16) != 0) {
			int fr;
			blit(this.hudImages[(fr = this.boostTimer) != 0 
					&& (fr >= 75 || (fr & 1) == 0) ? 2 : 5], g, 147, 2);
		}

		this.dirtyFlags = 0;
	}

	/**
	 * Flags the tile of the given node and stores its path code in the matching item slot.
	 */
	private void markNode(int type) {
		short cell = pickupCells[type];
		tileFlags[cell] |= 0x200;
		// Key packs the column above bit 7 and the row in the low bits: with mapWidth 20 and cell
		// 45, column 5 and row 2 give 642. Here type must be 0 or 1 to index pathCodes.
		items[findIndex( itemKeys, (short) ((cell % this.mapWidth << 7) + cell / this.mapWidth))][2] = pathCodes[type];
	}

    /*
     * Runs the play screen of a MIDP game. addEffect fills a fixed pool of eight actor rows. Slot
     * dialogs and a save confirmation are raised through inherited dialog and soft-key helpers, and a
     * stage summary of bordered panels shows a time value and four count rows. restoreState rebuilds
     * the level from savedRecords, reading each record at fixed byte offsets or as bit masks, and
     * re-syncs tileFlags so map tiles match the restored objects. addEffect, showStageSummary and
     * restoreState all touch the shared state bits, and showStageSummary resets cursorState so the
     * summary counters start from zero.
     */

    /**
     * Per slot, [0] is a text id offset by 9 into dialogTexts, with -1 meaning the slot shows
     * nothing, and [1] is passed straight to showDialog.
     *
     * Three rows of two counts, filled directly from the stream after the goal data on every load.
     */
    private byte[][] slotPairs = new byte[3][2];

    /**
     * Eight actor rows: [0] kind, negative when the row is free, [1] and [2] the top-left corner,
     * [3] reset to 0 on spawn, [4] the first column of effectTypes.
     *
     * Eight projectile slots; column 0 is -1 for a free slot.
     *
     * Up to 8 effects: [0] type or -1 when free, [3] frame, [4] ticks left.
     */
    private short[][] effects = new short[8][5];

    /**
     * Spawns an actor centred on (px, py) but stores its top-left corner; does nothing once eight
     * actors are counted as active.
     */
    private void addEffect(int kind, int px, int py) {
        if (effectCount == 8) {
            return;
        }

        // Half the table width and height; for kind 1 (31 by 29) these are 15 and 14, so a spawn
        // at (100, 80) is stored at (85, 66).
        int offX = effectTypes[kind][1] >> 1;
        int offY = effectTypes[kind][2] >> 1;

        if (kind == 3) {
            // Only one actor of this kind at a time
            if ((state & (1 << 15)) != 0) {
                return;
            }

            // Bit 15 stays set until state is rewritten; restoreState masks it off and
            // showStageSummary overwrites all of state.
            state |= 1 << 15;
            bossTicks = 8;

            // For kind 3 the half sizes are 18 and 25, so this leaves x unchanged and moves y up
            // by 1 before the usual offset.
            px -= 18 - offX;
            py -= 26 - offY;
        }

        // The loop below post-decrements, so it tests rows 7 down to 0 and stops on the highest
        // row with a negative kind; it relies on effectCount below 8 meaning such a row exists.
        int slot = 8;

        // Search backwards for a free slot (negative kind)
        while (slot-- != 0 && effects[slot][0] >= 0) {
        }

        short[] actor = effects[slot];
        actor[0] = (short) kind;

        actor[1] = (short) (px - offX);
        actor[2] = (short) (py - offY);
        actor[3] = 0;
        actor[4] = (short) effectTypes[kind][0];
        effectOrder[effectCount++] = (byte) slot;
    }

    /**
     * Opens the slot's dialog only when it has a text id, but always sets the soft keys
     * afterwards.
     */
    private void showSlotDialog(int index) {
        byte id;

        if ((id = slotPairs[index][0]) != -1) {
            String text = dialogTexts[id + 9];
            showDialog(-1, -1, 228, 182, 16776677, slotPairs[index][1], text);

            state |= 1 << 7;

            if (index == 1) {
                soundPlayer.play(4, 1);
            }
        }

        setSoftKeys(1, -1, 16762475);
    }

    private void showStageSummary() {
        // level is zero-based, so when level is 2 the value stored is 3; a higher stored
        // value is kept.
        if (level + 1 > saveState[0]) {
            saveState[0] = (byte) (level + 1);
        }

        showDialog(6, 18, 228, 278, 16776677, 0, null);

        dialogImageId = -1;
        dialogFlags |= 4;

        setSoftKeys(1, -1, 16762475);

        cursorState[0] = cursorState[2] = cursorState[3] = 0;
        cursorState[1] = -1;

        soundPlayer.stop();
        soundPlayer.play(2, 1);

        // Assigning rather than or-ing clears every other state bit, including bit 15 that limits
        // kind 3 actors to one.
        state = 1 << 7;
    }

    private void drawStageSummary(Graphics graphics) {
        // Offset that centres one line of fonts[0] in a 30-pixel panel; a 14-pixel line gives 8.
        int top = (30 - fonts[0].lineHeight) / 2;

        byte[] digits = new byte[10];

        drawImage(dialogImage, graphics, 120, 28);

        StringBuffer buffer = new StringBuffer(dialogTexts[0]);
        buffer.append(level + 1);
        String label = buffer.toString();
        fonts[0].drawText(graphics, (dialogWidth - fonts[0].textWidth(label)) / 2 + 6, 104, label);

        graphics.setClip(0, 0, 240, 320);

        drawPanel(graphics, 26, 30, 62, 30);

        drawPanel(graphics, 26, 59, 62, 30);

        graphics.setColor(13157779);
        graphics.drawLine(27, 59, 86, 59);

        Image image = iconImages[0];
        drawImage(image, graphics, 26 + (62 - image.getWidth()) / 2, 30 + (30 - image.getHeight()) / 2);

        // These two preset bytes lie between the seconds written at offset 0 and the minutes
        // written at offset 3.
        digits[2] = 0;
        digits[3] = 11;

        // Time shown as minutes and seconds
        CharFont.writeNumber(levelTicks / 25 % 60, digits, 0);
        // levelTicks counts ticks, 25 a second; levelTicks 4500 gives 0 seconds and 3 minutes.
        CharFont.writeNumber(levelTicks / 1500, digits, 3);

        fonts[1].drawText(graphics, 26 + (62 - fonts[1].measure(digits)) / 2, top + 60, digits);

        for (int col = 0; col < 4; col++) {
            drawSlotRow(graphics, col);
        }
    }

    /**
     * Fills a 30-pixel-tall box from x 27 and draws left and right edges one pixel shorter at each
     * end, always at x 26 whatever index is passed.
     */
    private static void drawPanel(Graphics graphics, int index, int y, int width, int extra) {
        graphics.setColor(14671022);
        graphics.fillRect(27, y, width - 2, 30);

        graphics.drawLine(26, y + 1, 26, y + 30 - 2);
        graphics.drawLine(26 + (width - 1), y + 1, 26 + (width - 1), y + 30 - 2);
    }

    /**
     * Rows sit 33 pixels apart from y 130; dividers at x 92 and 146 split each row into a 66-wide
     * icon cell, a 54-wide count cell and a right cell filling the rest of dialogWidth - 40.
     */
    private void drawSlotRow(Graphics graphics, int row) {
        clipBounds[3] = 320;

        int rowY = 130 + row * 33;
        int innerWidth = dialogWidth - 40;
        int textY = (30 - fonts[0].lineHeight) / 2;

        byte[] digits = new byte[10];

        graphics.setClip(0, 0, 240, 320);

        drawPanel(graphics, 26, rowY, innerWidth, 30);

        graphics.setColor(13157779);

        if (row != 3) {
            graphics.drawLine(92, rowY + 1, 92, rowY + 30 - 2);
        }

        graphics.drawLine(146, rowY + 1, 146, rowY + 30 - 2);

        if (row != 3) {
            // Row 0 uses item image 1, row 1 icon image 1 and row 2 icon image 2; row 3 shows a
            // text label instead.
            Image image = row == 0 ? itemImages[1] : row == 1 ? iconImages[1] : iconImages[2];
            drawImage(image, graphics, 26 + (66 - image.getWidth()) / 2, rowY + (30 - image.getHeight()) / 2);

            CharFont.writeNumber(scoreLists[row].length, digits, 0);
            // digits[0] locates the byte after the first number, where code 12 goes, and the
            // second number is written right after it.
            digits[digits[0] + 1] = 12;

            short cursorCount;
            // The second number comes from cursorState[1] for every row, not from that row's data.
            CharFont.writeNumber((cursorCount = cursorState[1]) < 0 ? 0 : cursorCount + 1, digits, digits[0] + 1);

            fonts[1].drawText(graphics, 92 + (54 - fonts[1].measure(digits)) / 2, rowY + textY, digits);
        } else {
            fonts[0].drawText(graphics, 26 + (66 - fonts[0].textWidth(dialogTexts[1])) / 2, rowY + textY, dialogTexts[1]);
        }

        CharFont.writeNumber(cursorState[row != 3 ? 2 : 3], digits, 0);

        // The right cell spans innerWidth - 120 pixels from x 146; when dialogWidth is 228 that is
        // 68 pixels.
        fonts[1].drawText(graphics, 146 + (innerWidth - 66 - 54 - fonts[1].measure(digits)) / 2, rowY + textY, digits);
    }

    // Restores the level state from the saved records
    private void restoreState() {
        byte[] levelRecord;
        // Mask 0x9e00 drops bits 9 to 12 and 15, so the one-kind-3 limit in addEffect is lifted
        // after a restore.
        state = readInt(levelRecord = savedRecords[0], 1) & ~0x9e00;
        delay = readShort(levelRecord, 5);
        anchorX = readShort(levelRecord, 17);
        anchorY = readShort(levelRecord, 19);

        byte[] playerRecord = savedRecords[1];
        actorState[7] = playerRecord[2];
        actorState[8] = playerRecord[3];
        actorState[9] = playerRecord[4];
        actorState[10] = playerRecord[5];

        actorState[13] = playerRecord[6];
        actorState[14] = playerRecord[7];
        actorState[15] = playerRecord[8];
        actorState[12] = 3;

        animSet = playerRecord[17];
        jumpStep = playerRecord[18];
        jumpTimer = playerRecord[19];
        animStep = playerRecord[20];

        if (mode == 0) {
            setState(playerRecord[0], playerRecord[1]);
        } else {
            setForm(playerRecord[0]);
        }

        player.setPosition(readShort(playerRecord, 13), readShort(playerRecord, 15));

        player.setMirrored(playerRecord[34] != 0);

        flags = readInt(playerRecord, 9);
        score = readInt(playerRecord, 21);
        health = playerRecord[25];
        lives = playerRecord[26];
        combo = playerRecord[27];
        actionTimer = readShort(playerRecord, 28);
        invincibleTimer = readShort(playerRecord, 30);
        boostTimer = readShort(playerRecord, 32);

        segmentIndex = playerRecord[35];
        barIndex = playerRecord[36];

        // Scroll and camera are read from record 0 again; updateViewport runs only after all five
        // are set so it sees the restored values.
        Camera.viewX = readShort(levelRecord, 7);
        Camera.viewY = readShort(levelRecord, 9);

        cameraX = readShort(levelRecord, 11);
        cameraY = readShort(levelRecord, 13);
        lookOffset = readShort(levelRecord, 15);

        updateViewport();

        byte[] scoreRecord;
        scoreCounts[0] = (scoreRecord = savedRecords[2])[0];
        scoreCounts[1] = scoreRecord[1];
        scoreCounts[2] = scoreRecord[2];
        levelTicks = readInt(scoreRecord, 3);

        // Row entries start at byte 7, after the three counts and the int at byte 3, two bytes
        // each; counts 2, 1, 0 send bytes 7 to 10 to group 0 and 11 to 12 to group 1.
        // scoreLists[group] must already hold that many entries.
        int cursor = 3 + 2 * 2;

        for (int group = 0; group < 3; group++) {
            for (int k = 0; k < scoreCounts[group]; k++) {
                scoreLists[group][k] = readShort(scoreRecord, cursor);
                cursor += 2;
            }
        }

        byte[] goalRecord = savedRecords[3];
        goalMet = goalRecord[0];

        // Only lanes 1 to 3 restore a bonus value; other lanes leave goalData untouched.
        if (goalType == 1) {
            goalData[2] = (short) goalRecord[1];
        } else if (goalType == 2) {
            goalData[4] = (short) goalRecord[1];
        } else if (goalType == 3) {
            goalData[5] = (short) goalRecord[1];
            goalData[6] = readShort(goalRecord, 2);
        }

        byte[] itemRecord = savedRecords[4];

        for (int i = 0; i < 2; i++) {
            pickupCells[i] = readShort(itemRecord, 2 * i);
        }

        int itemIndex = 0;

        // One bit per item; a cleared bit means the item is gone
        for (int k = 4; k < itemRecord.length; k++) {
            // Item i is bit i % 8 of byte 4 + i / 8, so item 10 is bit 2 of byte 5; a set bit
            // leaves the item as loaded.
            byte bits = itemRecord[k];

            for (int bit = 0; bit < 8 && itemIndex < items.length; itemIndex++, bit++) {
                if ((bits & 1 << bit) == 0) {
                    items[itemIndex][2] = -1;
                    // An item at (70, 100) clears bit 9 of tile 2 + 3 * mapWidth.
                    tileFlags[items[itemIndex][0] / 32 + items[itemIndex][1] / 32 * mapWidth] &= ~(1 << 9);
                }
            }
        }

        byte[] exitRecord = savedRecords[5];
        exitFlags[2] = readShort(exitRecord, 3);

        if (platforms != null) {
            byte[] platformRecord = savedRecords[6];
            platformCache[0] = (short) platformRecord[0];

            // Each row takes six bytes after the leading byte, two single bytes and two shorts
            // into columns 3 to 6, so row 2 starts at byte 13; lifts below uses the same
            // layout.
            int k = 1;
            for (int i = 0; i < platforms.length; i++) {
                platforms[i][3] = (short) platformRecord[k];
                platforms[i][4] = (short) platformRecord[k + 1];
                platforms[i][5] = readShort(platformRecord, k + 2);
                platforms[i][6] = readShort(platformRecord, k + 4);

                k += 6;
            }
        }

        if (lifts != null) {
            byte[] liftRecord = savedRecords[7];
            liftCache[0] = (short) liftRecord[0];

            int k = 1;
            for (int i = 0; i < lifts.length; i++) {
                lifts[i][3] = (short) liftRecord[k];
                lifts[i][4] = (short) liftRecord[k + 1];
                lifts[i][5] = readShort(liftRecord, k + 2);
                lifts[i][6] = readShort(liftRecord, k + 4);

                k += 6;
            }
        }

        if (fallingBlocks != null) {
            byte[] fallingBlockRecord = savedRecords[8];
            int k = 0;

            for (int i = 0; i < fallingBlockRecord.length; i++) {
                byte bits = fallingBlockRecord[i];

                for (int bit = 0; bit < 8 && k < fallingBlocks.length; k++, bit++) {
                    // A cleared bit zeroes column 2 and removes tile bits 0 and 14 at the row's
                    // position.
                    if ((bits & 1 << bit) == 0) {
                        fallingBlocks[k][2] = 0;
                        tileFlags[fallingBlocks[k][0] / 32 + fallingBlocks[k][1] / 32 * mapWidth] &= ~(0x4001);
                    }
                }
            }
        }

        if (traps != null) {
            byte[] trapRecord = savedRecords[9];
            trapTimer = readShort(trapRecord, 0);

            int k = 2;
            for (int i = 0; i < traps.length; i++) {
                // High bit set: a 16-bit value follows the state byte
                if ((trapRecord[k] & 1 << 7) == 0) {
                    traps[i][2] = (short) trapRecord[k];
                    k++;
                } else {
                    // The flag is stripped before storing, so entry byte 0x85 stores state 5,
                    // reads a short from the next two bytes and advances 3 instead of 1.
                    traps[i][2] = (short) (trapRecord[k] & ~(1 << 7));
                    traps[i][3] = readShort(trapRecord, k + 1);
                    k += 3;
                }

                // Column 4 already holds a tile index, so bit 6 of the state is copied straight
                // into tile bit 0.
                short tile = traps[i][4];

                if ((traps[i][2] & (1 << 6)) != 0) {
                    tileFlags[tile] |= (1 << 0);
                } else {
                    tileFlags[tile] &= ~(1 << 0);
                }
            }
        }

        if (gates != null) {
            byte[] gateRecord = savedRecords[10];
            int k = 0;

            for (int i = 0; i < gates.length; i++) {
                byte flag;
                // The low seven bits always go to column 3; with the high bit clear column 2
                // becomes 16 or 58 by bit 0, otherwise it comes from the next byte and the index
                // is queued in movingGates.
                gates[i][3] = (short) ((flag = gateRecord[k]) & ~(1 << 7));

                if ((flag & 1 << 7) == 0) {
                    k++;
                    gates[i][2] = (short) ((flag & 1 << 0) == 0 ? 58 : 16);
                } else {
                    gates[i][2] = gateRecord[k + 1];
                    k += 2;
                    // movingGateCount is not reset here, so indices append after any already queued;
                    // movingGates holds four.
                    movingGates[movingGateCount++] = (byte) i;
                }

                // Replaces the whole tile word one tile row above the rect's point: 0 when bit 0
                // or 2 of the flag is set, otherwise 2.
                tileFlags[gates[i][0] / 32 + (gates[i][1] / 32 - 1) * mapWidth] = (short) ((flag & (1 << 2 | 1 << 0)) != 0 ? 0 : 2);
            }
        }

        if (levers != null) {
            byte[] leverRecord = savedRecords[11];
            leverIndex = leverRecord[0];
            hintSlot[1] = (short) leverRecord[3];

            // A hint slot of -1 means none; any other value calls refreshCounter(0) after both
            // hint fields are set.
            if ((hintSlot[0] = readShort(leverRecord, 1)) != -1) {
                refreshCounter(0);
            }

            int k = 1 + 3;
            for (int i = 0; i < levers.length; i++) {
                levers[i][2] = (short) leverRecord[k++];
            }
        }

        if (hazards != null) {
            byte[] hazardRecord = savedRecords[12];
            int k = 0;

            for (int i = 0; i < hazardRecord.length; i++) {
                byte bits = hazardRecord[i];

                // Unlike items and falling blocks, every hazard is rewritten, to 1 for a set bit and 0
                // otherwise.
                for (int bit = 0; bit < 8 && k < hazards.length; bit++) {
                    hazards[k++][3] = (short) ((bits & 1 << bit) != 0 ? 1 : 0);
                }
            }
        }

        if (actors != null) {
            int k = 0;

            for (int i = 0; i < actors.length; i++) {
                // Each actor reads from record 13 at the offset the previous one returned, so the
                // record is consumed in actors order.
                k = actors[i].readState(savedRecords[13], k);
            }
        }
    }
}
