/*
 * Loads and releases the images and level data for the play screen. initLevel sets activeMenu and
 * mode to -1 and sets up either a new game or a continued one. loadLevelImages then loads a zone's
 * graphics (zone = comboValue / 5) only when that zone differs from activeMenu. loadPlayerImages
 * builds the player from frames chosen by mode and activeMenu. Loaders set the inherited imageFile
 * before each group of loadImage calls. unloadLevelImages drops the zone graphics, releaseAll
 * drops per-level data arrays, and both end with System.gc().
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen
{
    /**
     * One row per zone; the columns give the first image index for door 0, door 1, digits, arms,
     * frames (-1 means none), bonus and coin, as read in loadLevelImages.
     */
    private static final byte[][] frameIndexTable = {
        {0, 2, 4, 8, -1, 12, 16},
        {0, 2, 4, 8, 18, 12, 16},
        {0, 2, 4, 8, -1, 12, 16}
    };
    /* tile set ids (Tls files) per graphic set */
    private static final byte[][] pairIndexTable = {{0, 1}, {2, 3}, {4, 5}};
    private Image[] bodyFrames = new Image[7];
    private Image[] bodyImages = new Image[3+1];
    private static final byte[][] frameOffsets = {
        //per tile set: number of animated tiles, index of the first one in the animation table
        /*A*/ {0, -1},//Anim ist leer
        /*B*/ {0, -1},//Anim ist leer
        /*C*/ {20, 0},
        /*D*/ {0, -1},//Anim ist leer
        /*E*/ {0, -1},//Anim ist leer
        /*F*/ {0, -1}//Anim ist leer
    };

    private byte[][][] tileAnimFrames;
    private byte[][] frameMaps;
    private Image[] spriteImages;

    private TileLayer[] actors;
    private ScreenSize background = new ScreenSize(10, 240, viewHeight);
    private short[] tileFlags;
    /**
     * 0 makes loadPlayerImages read the fixed PNG frame set; any other value reads frames for
     * activeMenu.
     */
    private int mode;
    private int comboValue;
    /**
     * Zone whose graphics are currently loaded, or -1 when none are, which forces the next
     * loadLevelImages call to load.
     */
    public int activeMenu;
    private short[] bonusShorts;
    private int ballCount;
    private Image[] menuImages;
    private AnimSprite player;
    //entry 0: frame width and height are filled in when a level set is loaded
    private static final byte[][] animTable2 = {
        {2, 0, 0, 4},
        {2, 31, 29, 3},
        {2, 27, 26, 5},
        {1, 37, 50, 4}
    };

    private Image[] overlayImages = new Image[4];
    private short[][] rowData = new short[3][];
    private Image buttonImage;
    /**
     * Per zone: 0 selects back image pair 12/13, 1 selects 14/15, and -1 loads no back image.
     */
    private static final byte[] cornerIndex = {0, -1, 1};
    private Image backImage;
    private short[][] cellGrid;
    private short[] levelRowA;
    private short[][] edgeRows;
    private short[][] edgeCols;
    private Image[] decorImages;
    private short[][] decorationRefs;
    public short[][] mapGrid;
    private short[] hSlopeIndexMap;
    private short[][] hSegments;
    private short[][] cellTable;
    private short[] scrollOffsets;
    private short[][] animRows;
    private short[] boundsData;
    private short[][] decoyY;
    private Image[] doorImages = new Image[2];
    private short[] doorX;
    private short[][] doorY;
    private Image[] frameImages = new Image[2];
    private short[][] chainRows;
    private short[] chainCols;
    private Image[] armImages= new Image[3];
    private short[][] blockSprites;
    private Image[] digitImages = new Image[3];
    private byte[][] flameTable;
    private short[][] items;
    private short[] flameCols;
    private Image[] itemImages2 = new Image[15];
    /**
     * Per zone, the three parts of the bodyImages2 length; only the last part is loaded here, so
     * zone 0 gets 14 slots and loads none of them.
     */
    private static final byte[][] levelCounts = {
        {12, 2, 0},
        {12, 2, 3},
        {12, 2, 3}
    };
    private short[][][] layerData = new short[2][][];
    private Image[] bodyImages2;
    private byte[][][] levelBytes = new byte[2][][];
    private byte[] flagData;
    /**
     * Together with cameraLag, holds the largest width and height among the tile images loaded in
     * loadLevelImages; both are reset to 0 only when a zone loads such images.
     */
    private int levelX;
    private int cameraLag;
    private short[][] coins;
    private Image coinImage;
    private short[] enemyKeys;
    private short[][] bonusRects;
    private Image[] bonusImages = new Image[2];
    private short[][] buttons;
    private Image[] buttonImages2 = new Image[2];
    private ActorBase[] actors2;
    private short[][] bestRows;
    private short[][] altTable;
    private byte[] actorIds;

    public final void initLevel(int newGame)
    {
        // Setting -1 guarantees that loadLevelImages reloads, since any zone differs from -1.
        activeMenu = -1;
        mode = -1;
        imageFile = 40;
        buttonImage = loadImage(4, 5, 0);
        imageFile = 60;
        buttonImages[1] = loadImage(5, 7, 0);
        buttonImages[3] = loadImage(5, 7, 1);
        // 0 continues with the stored comboValue and one ball; any other value restarts at 0 with
        // two balls.
        if (newGame == 0)
        {
            soundPlayer.stop();
            ballCount = 1;
            comboValue = savedRecords[0][0];
            startSpinner(1, true);
        }
        else
        {
            comboValue = 0;
            ballCount = 2;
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
        menuImages = null;
        System.gc();
        if (mode == 0)
        {
            menuImages = new Image[14];
            for (int i = 0; i < 14; i++)
            {
                menuImages[i] = Image.createImage("/gfx_A/PlFrSet" + i + ".png");
            }
        }
        else
        {
            // activeMenu must already index brickLayouts, as loadLevelImages leaves it, or this
            // line throws.
            menuImages = new Image[brickLayouts[activeMenu].length];
            imageFile = 41 + activeMenu;
            for (int i = 0; i < menuImages.length; i++)
            {
                // Frame i reads the pair (2i, 2i+1), so frame 2 uses (4, 5).
                menuImages[i] = loadImage(i << 1, (i << 1) + 1, 0);
            }
        }
        player = new AnimSprite(menuImages[0]);
    }

    private void loadLevelImages() throws IOException
    {
        int level;
        // comboValue 7 gives zone 1; all zone tables here have three rows, so comboValue must stay
        // within 0 to 14.
        if ((level = comboValue / 5) == activeMenu) //zone
        {
            return;
        }
        // Unloading resets activeMenu to -1, so activeMenu is reassigned right after.
        unloadLevelImages();
        activeMenu = level;
        // ITEMS
        imageFile = 44;
        overlayImages[0] = loadImage(0 + (level << 1), 1 + (level << 1), 0);
        // The strip holds animTable2[0][3] frames side by side, so a 64-pixel-wide strip with 4
        // frames gives a frame width of 16. animTable2 is static, so these writes are shared by
        // every instance.
        animTable2[0][1] = (byte) (overlayImages[0].getWidth() / animTable2[0][3]);
        animTable2[0][2] = (byte) overlayImages[0].getHeight();
        //GRAPHIC SETS
        imageFile = 30 + level;
        byte[] bs = frameIndexTable[level];
        doorImages[0] = loadImage(bs[0], bs[0] + 1, 0);
        doorImages[1] = loadImage(bs[1], bs[1] + 1, 0);
        bonusImages[0] = loadImage(bs[5], bs[5] + 1, 0);
        bonusImages[1] = loadImage(bs[5] + 2, bs[5] + 3, 0);
        coinImage = loadImage(bs[6], bs[6] + 1, 0);
        for (int i = 3; i-- != 0;)
        {
            // All three arm images share bs[3] + 3 as their second index; zone 0 reads 8, 9 and
            // 10, each paired with 11.
            armImages[i] = loadImage(bs[3] + i, bs[3] + 3, 0);
        }
        for (int i = 3; i-- != 0;)
        {
            digitImages[i] = loadImage(bs[2] + i, bs[2] + 3, 0);
        }
        // Only zone 1 has frame images; in other zones they stay null after unloading.
        if (bs[4] != -1)
        {
            frameImages[0] = loadImage(bs[4], bs[4] + 1, 0);
            frameImages[1] = loadImage(bs[4] + 2, bs[4] + 3, 0);
        }
        //TILES
        byte[] bs2 = levelCounts[level];
        bodyImages2 = new Image[bs2[0] + bs2[1] + bs2[2]];
        if (bs2[2] != 0)
        {
            cameraLag = levelX = 0;
            imageFile = (((level << 1)) + 1); //GRAPHIC SET: TILES
            // Fills only the last bs2[2] slots, starting at pair (2*bs2[1], 2*bs2[1]+1). For zone
            // 1 this loads indices 14 to 16 from pairs (4,5), (6,7) and (8,9), and the first 14
            // slots stay null.
            for (int i = bodyImages2.length - bs2[2], w = bs2[1] << 1; i < bodyImages2.length; i++, w += 2)
            {
                bodyImages2[i] = loadImage(w, w + 1, 0);
                if (bodyImages2[i].getWidth() > levelX)
                {
                    levelX = bodyImages2[i].getWidth();
                }
                if (bodyImages2[i].getHeight() > cameraLag)
                {
                    cameraLag = bodyImages2[i].getHeight();
                }
            }
        }
        byte corner;
        if ((corner = cornerIndex[level]) >= 0)
        {
            imageFile = 40;
            int first = corner == 0 ? 12 : 14;
            backImage = loadImage(first, first + 1, 0);
        }
        // Each zone uses two tile sets, filled from the last index down.
        int i = pairIndexTable[level].length;
        spriteImages = new Image[i];
        tileAnimFrames = new byte[i][][];
        frameMaps = new byte[i][];
        for (byte s; i-- != 0;)
        {
            spriteImages[i] = Image.createImage("/gfx_A/A/Tls" + (s = pairIndexTable[level][i]) + ".png");
            // bs is reused here for the tile set's count and first index. Only set C has animated
            // tiles (20 from index 0); the other sets leave tileAnimFrames[i] and frameMaps[i]
            // null.
            if ((bs = frameOffsets[s])[0] != 0)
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
        spriteImages = null;
        tileAnimFrames = null;
        frameMaps = null;
        overlayImages[0] = null;
        backImage = null;
        doorImages[0] = doorImages[1] = null;
        bonusImages[0] = bonusImages[1] = null;
        bodyImages2 = null;
        coinImage = null;
        frameImages[0] = frameImages[1] = null;
        armImages[1] = armImages[2] = armImages[0] = null;
        for (int d = 3; d-- != 0;)
        {
            digitImages[d] = null;
        }
        // Leaves levelX, cameraLag and animTable2 as they were; the next load overwrites
        // animTable2 and also levelX and cameraLag when that zone loads tile images.
        activeMenu = -1;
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
            rowData[g] = null;
        }
        edgeRows = edgeCols = null;
        background.clear();
        actors = null;
        tileFlags = null;
        bonusShorts = null;
        bodyImages[3] = null;
        decorImages = null;
        decorationRefs = null;

        cellGrid = null;
        levelRowA = null;
        cellTable = null;

        hSlopeIndexMap = null;
        hSegments = null;
        decoyY = null;
        animRows = null;
        boundsData = null;
        scrollOffsets = null;

        doorY = null;
        doorX = null;

        chainCols = null;
        chainRows = null;
        blockSprites = null;

        flameTable = null;
        bonusRects = null;
        // Only these single slots are cleared; the other entries of itemImages2 and bodyFrames
        // remain.
        itemImages2[14] = bodyFrames[6] = null;
        items = null;
        flameCols = null;

        flagData = null;
        for (int a = 2; a-- != 0;)
        {
            levelBytes[a] = null;
            layerData[a] = null;
        }
        coins = null;
        enemyKeys = null;
        buttons = null;
        for (int a = buttonImages2.length; a-- != 0;)
        {
            buttonImages2[a] = null;
        }
        altTable = null;
        bestRows = null;
        actors2 = null;
        actorIds = null;
        mapGrid = null;
        System.gc();
    }

}
