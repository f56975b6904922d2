/*
 * Runs one frame of the game screen. `update()` always returns true, and it first checks the
 * overlay bits 0x7f80 of pendingFlags. Those bits drive the level menu, the game-over slide, the
 * end-of-level score tally, and the pause menu with its options, help and save pages, where saving
 * packs the game into optionData. With no overlay bit set, it ages timers, effects, moving crates
 * and cells, marks and particle scripts. It then serves the low pendingFlags bits (pause
 * countdown, camera pan, toggle, badge slide, respawn or game over) and returns while any remain.
 * Only when pendingFlags is zero does it move the player, scan the tiles under the player's box
 * and resolve enemy contact. Scores earned go into three layerData lists that the tally later
 * replays.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {
    /**
     * Frames left before pendingFlags bit 2 clears. It is set to 12 after the badge slide and to
     * 25 after a delayed respawn, and saved at offset 5 of save block 0.
     */
    private int pauseTimer;
    /**
     * Player box as four ints, tested against each enemy's left, top, right and bottom. A kill
     * spawns its sprite at this box's centre. It is filled outside `update()`.
     */
    private int[] hitBox = new int[4];
    private Image[] panelImages;
    private Image goImage;
    private int eventFlags;
    /**
     * One countdown per letter pickup; item types 13 to 16 map to indexes 0 to 3. Each is set to
     * 50 on pickup, and eventFlags bit 4 is raised every frame while any still runs.
     */
    private byte[] letterTimers = new byte[4];
    /**
     * Number of nonzero letterTimers entries, so the countdown loop can stop once it has seen them
     * all.
     */
    private int activeCount;
    /**
     * Camera target. The pan state, pendingFlags bit 1, keeps calling updateScroll2 until camera.x
     * and camera.y equal cameraX and cameraY.
     */
    private int cameraX;
    private int cameraY;
    private int maxIndex;
    private Image[] poseImages;
    /**
     * Tile flag words indexed by row * mapWidth + column. Bit 0x800 marks a respawn cell, 0x200 an
     * item, 0x1000 a hazard and 0x2000 a trigger. Taking an item clears its 0x200 bit.
     */
    private short[] tileFlags;
    private int mapWidth;
    private int mode;
    private int level;
    public int levelIndex;
    /**
     * Rows of 22-pixel tiles needed to cover playHeight, rounded up: a height of 176 gives 8, and
     * 180 gives 9. The hazard lookup divides the tile row by this to find its block.
     */
    private static final int rowsPerView = GameScreen.playHeight / 22 + (GameScreen.playHeight % 22 == 0 ? 0 : 1);
    private int blockCols;
    private byte kind;
    private byte hasStart;
    /**
     * Row chosen by kind. Column 2 is the number of quest bytes written after hasStart in save
     * block 3: 0, 1, 1 and 3, matching the branches that fill them.
     */
    private static byte[][] stepTable = {
            {0, 0, 0},
            {3, 2, 1},
            {5, 4, 1},
            {7, 4, 3}};
    /**
     * Quest counters: [1] is the goal, [2] counts collected items for kind 1, and [4] counts kills
     * of enemy type [0] for kind 2. [5] and [6] are saved for kind 3.
     */
    private short[] counters;
    /**
     * Start zone for the mode 0 check. [0] and [1] bound posX inclusively, and [2] is the exact
     * posY the player must be on.
     */
    private short[] bounds = new short[3];
    private byte direction;
    private Animator animator;
    private int posX;
    private int posY;
    private int lastBottomY;
    private byte animTimer;
    private byte ammo;
    private byte animStep;
    private byte animDelay;
    /**
     * Per-player bytes: [0] state, [2] passed to setState on respawn, [3] to [6] the box offsets
     * added to posX and posY, [7] and [8] the last respawn cell of each kind, [9] set to 50 on
     * respawn, [10] the stomp cooldown. Only [0], [1], [7] to [10] and [13] to [15] are saved.
     */
    private byte[] counters3 = new byte[16];
    private int stateFlags;
    private int score;
    private int health;
    private int extraLives;
    private int chainCount;
    private int offsetA;
    private int invincibleTimer;
    private int boostTimer;
    /**
     * Row per effect type. [0] is the frames per step, reloaded into effect[4]. [3] is the step
     * count at which the effect ends, or for type 3 wraps back to step 0.
     */
    private static final byte[][] spawnTable = {
            {2, 0, 0, 4},
            {2, 22, 20, 3},
            {2, 19, 18, 5},
            {1, 26, 35, 4}};
    /**
     * Effect slots: [0] is the type, or -1 when free; [3] is the current step and [4] the frames
     * left in it. effectOrder holds the live slot numbers in its first effectCount entries.
     */
    private short[][] effects = new short[8][5];
    private byte[] effectOrder = new byte[8];
    private int effectCount;
    private int bossTimer;
    /**
     * Score entries awarded this level: list 0 for items, list 1 for enemy kills, list 2 for bonus
     * areas, each with its count in layerCounts. The end tally replays them one per frame, and
     * save block 2 writes them out.
     */
    private short[][] layerData = new short[3][];
    private int[] layerCounts = new int[3];
    private int frameCounter;
    /**
     * Tally progress: [0] is the current list and [1] the entry within it, advanced before use so
     * -1 means before the first. [2] is the running sum of the current list and [3] the grand
     * total.
     */
    private short[] cursor = new short[4];
    private static final byte[][] dimensionTable = {
            {3, 2, 4, 3, 3, 3, 3},
            {2, 0, 3, 2, 0, 2, 2},
            {3, 2, 4, 3, 3, 3, 3}};
    private short[][] cells;
    private short[] cellMap;
    private short cursorX;
    private short cursorY;
    private byte markerOffset;
    private byte markerTimer;
    private int countA;
    private int combo;
    /**
     * Crate rows: [1] and [2] are the lower and upper position limits, [3] the flags and [4] the
     * wait timer. [5] is the current position and [6] the position from the previous frame.
     */
    private short[][] crateList;
    private short[] hitCacheA = new short[4];
    private int platformSpeedA;
    private short[][] cells2;
    private short[] hitCacheB = new short[4];
    private int platformSpeedB;
    private byte blinkPhase;
    private short[][] bubbleSlots;
    private short[][] blockSlots;
    private int animTick;
    private int animPeriod;
    /**
     * [0] and [1] place the 36 by 29 bonus area. [2] holds letter bits 0 to 3, 0x100 once the
     * badge slide has started, and 0x200, which gates the bonus pickup.
     */
    private short[] badges = new short[3];
    /**
     * Item rows found through doorIndex by tile key. [2] is the item type and becomes -1 once
     * taken, which is what save block 4 tests.
     */
    private short[][] doorTable;
    private short[] doorIndex;
    private Image[] iconImages = new Image[15];
    private int itemBobOffset;
    private int bobStep;
    private short[] linkCells = new short[2];
    /**
     * Score per item type, indexed by door[2]. Types 6 to 12 give nothing, and letters 13 to 16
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
     * bytes sit in dialogTexts at the same index.
     */
    private short[][] dialogs = new short[4][4];
    private int dialogCount;
    private byte[][] dialogTexts = new byte[4][];
    /**
     * Particles emitted by the scripts, with [0] at -1 when free. `update()` caps particleCount at
     * 2 and only ever searches slots 1 and 0.
     */
    private short[][] particlePool = new short[8][3];
    private int particleCount;
    /**
     * Script for one particle at the origin. After its two bytes are read, the position becomes 3,
     * past the length of 2, so the script ends without reading a delay byte.
     */
    private static final byte[] offset = {0, 0};
    /**
     * Triples of x offset, y offset and delay. The first particle appears at (-6,-5), then (6,0)
     * eight frames later, since the delay of 7 counts to zero and the next frame emits. Then (0,5)
     * appears, after which position 9 passes the end.
     */
    private static final byte[] bonusOffset = {-6, -5, 7, 6, 0, 7, 0, 5};
    /**
     * Column 0 is subtracted from a hazard row's type to pick its box in collisionTable. With 12
     * here, types 12 and 13 choose boxes 0 and 1.
     */
    private static final byte[][] difficultyTable = {
            {12, 2, 0},
            {12, 2, 3},
            {12, 2, 3}};
    /**
     * Hazard boxes per levelIndex, as left, top, right and bottom offsets added to the hazard's
     * position.
     */
    private static final byte[][][] collisionTable = {
            {{0, 1, 20, 15}, {0, 3, 21, 18}},
            {{1, 1, 19, 15}, {1, 3, 20, 18}},
            {{1, 1, 19, 15}, {1, 0, 19, 13}}};
    private short[][][] backgroundLayers = new short[2][][];
    private byte[][][] pathIndices = new byte[2][][];
    private byte[] pathCounts;
    /**
     * Rows whose [2] is a state byte, saved one byte each. When animTimer2 expires, state 2 drops
     * to 0 and any higher state drops to 1.
     */
    private short[][] enemyList;
    /**
     * Tile keys, (column << 7) + row, of triggers. A trigger tile searches them to pick
     * cursorIndex.
     */
    private short[] enemyKeys;
    private byte cursorIndex;
    private byte animTimer2;
    /**
     * [0] counts frames down to a toggle, with -1 meaning idle. [1] is the cursorIndex loaded
     * before that toggle runs.
     */
    private short[] delayState = new short[2];
    /**
     * Rows whose [2] moves by 3 per frame between 11 and 41, with flags in [3]. activeSwitches
     * lists the moving rows in its first markCount entries.
     */
    private short[][] marks;
    private byte[] activeSwitches = new byte[4];
    private int markCount;
    private short[][] buttons;
    /**
     * Enemies are updated in reverse enemyOrder over its first enemyCount entries. For saving,
     * each one reports its own size and writes its own state.
     */
    private Enemy[] enemies;
    private byte[] enemyOrder;
    private int enemyCount;

    public final boolean update() {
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
                        soundPlayer.release();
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
                // 8 when rankOf(score) is not negative, and 2 otherwise.
                if (pendingFlags == 8192) {
                    if (stepSlide() == 0) {
                        pendingFlags = 16384;
                    }
                } else if (hasKey(16)) {
                    optionData = null;
                    ((GameHost) host).switchScreen(1, saveState.rankOf(score) >= 0 ? 8 : 2, 0);
                }
            } else if ((pendingFlags & 0x80) != 0) {
                // Each tally frame, the loop moves to the next entry and skips to the next list
                // when one runs out, so empty lists pass in the same frame. After list 2,
                // redrawFlags bit 4 is swapped for bit 8.
                if ((redrawFlags & 4) != 0) {
                    while (++cursor[1] == layerCounts[cursor[0]]) {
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
                        cursor[2] += step = layerData[cursor[0]][cursor[1]];
                        cursor[3] += step;
                    }
                } else if ((redrawFlags & 2) != 0) {
                    textPanel.tick();
                }
                // A key press ends the tally overlay. If the tally had started or finished
                // (redrawFlags 4 or 8), the level advances, and reaching level 15 ends the game
                // instead of showing another level.
                if (pollIconKey() != 0) {
                    pendingFlags &= -129;
                    eventFlags = 128;
                    if ((redrawFlags & 12) != 0) {
                        soundPlayer.stopMusic();
                        releaseAllImages();
                        if (++level != 15) {
                            show(0, true);
                        } else {
                            optionData = null;
                            ((GameHost) host).switchScreen(1, saveState.rankOf(score) >= 0 ? 8 : 2, 0);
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
                                TextPanel.setVisible(true);
                                textPanel.reset();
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
                        textPanel.tick();
                        if (pollIconKey() != 0) {
                            showMenu(2, 90, 0xFFC66B);
                            selectedIndex = 2;
                            pendingFlags = (pendingFlags &= -2049) | 0x200;
                            eventFlags = 128;
                        }
                    } else if ((pendingFlags & 0x1000) != 0) {
                        textPanel.tick();
                        // Choice 1 saves and leaves the screen. Any other nonzero choice goes back
                        // to the menu on entry 3.
                        if ((choice = pollIconKey()) != 0) {
                            if (choice == 1) {
                                // Serialise the running game into optionData for saving.
                                optionData = null;
                                System.gc();
                                optionData = new byte[14][];
                                // Block 0, 21 bytes: level at 0, pendingFlags as an int at 1, then
                                // eight shorts from offset 5: pause timer, camera, camera target,
                                // maxIndex and marker position.
                                optionData[0] = new byte[21];
                                byte data[] = optionData[0];
                                data[0] = (byte) level;
                                writeInt(pendingFlags, data, 1);
                                writeShort((short) pauseTimer, data, 5);
                                writeShort((short) camera.x, data, 7);
                                writeShort((short) camera.y, data, 9);
                                writeShort((short) cameraX, data, 11);
                                writeShort((short) cameraY, data, 13);
                                writeShort((short) maxIndex, data, 15);
                                writeShort(cursorX, data, 17);
                                writeShort(cursorY, data, 19);
                                // Block 1, 37 bytes: nine counters3 bytes, then stateFlags at 9
                                // and the animator's animation and frame at 13 and 15. Four
                                // animation bytes sit at 17, score at 21, and health, lives and
                                // chain at 25 to 27. Three timers follow as shorts at 28, then the
                                // flip flag at 34 and countA and combo at 35 and 36.
                                optionData[1] = new byte[37];
                                byte data2[] = optionData[1];
                                data2[0] = counters3[0];
                                data2[1] = counters3[1];
                                data2[2] = counters3[7];
                                data2[3] = counters3[8];
                                data2[4] = counters3[9];
                                data2[5] = counters3[10];
                                data2[6] = counters3[13];
                                data2[7] = counters3[14];
                                data2[8] = counters3[15];
                                writeInt(stateFlags, data2, 9);
                                writeShort((short) animator.getAnimation(), data2, 13);
                                writeShort((short) animator.getFrame(), data2, 15);
                                data2[17] = ammo;
                                data2[18] = animStep;
                                data2[19] = animDelay;
                                data2[20] = animTimer;
                                writeInt(score, data2, 21);
                                data2[25] = (byte) health;
                                data2[26] = (byte) extraLives;
                                data2[27] = (byte) chainCount;
                                writeShort((short) offsetA, data2, 28);
                                writeShort((short) invincibleTimer, data2, 30);
                                writeShort((short) boostTimer, data2, 32);
                                data2[34] = (byte) (animator.isFlipped() ? 1 : 0);
                                data2[35] = (byte) countA;
                                data2[36] = (byte) combo;
                                // Block 2: three list counts, frameCounter at 3, then each score
                                // entry as a short. The sum is shifted and 7 is not, since + binds
                                // tighter than <<: counts 3, 2 and 0 give 7 + 10 = 17 bytes.
                                optionData[2] = new byte[7 + (layerCounts[0] + layerCounts[1] + layerCounts[2] << 1)];
                                byte data3[] = optionData[2];
                                data3[0] = (byte) layerCounts[0];
                                data3[1] = (byte) layerCounts[1];
                                data3[2] = (byte) layerCounts[2];
                                writeInt(frameCounter, data3, 3);
                                int index = 7;
                                for (int i1 = 0; i1 < 3; i1++) {
                                    for (int j = 0; j < layerCounts[i1]; j++) {
                                        writeShort(layerData[i1][j], data3, index);
                                        index += 2;
                                    }
                                }
                                // Block 3: hasStart, then the quest bytes for this kind, with the
                                // length taken from stepTable column 2.
                                optionData[3] = new byte[1 + stepTable[kind][2]];
                                byte data4[] = optionData[3];
                                data4[0] = hasStart;
                                if (kind == 1) {
                                    data4[1] = (byte) counters[2];
                                } else if (kind == 2) {
                                    data4[1] = (byte) counters[4];
                                } else if (kind == 3) {
                                    data4[1] = (byte) counters[5];
                                    writeShort(counters[6], data4, 2);
                                }
                                // Block 4: the two linkCells shorts, then one bit per item, set
                                // while its type is 0 or above (still on the map). Ten items need
                                // (10 + 7) / 8 = 2 mask bytes, 6 bytes in all.
                                optionData[4] = new byte[4 + (doorTable.length + 7) / 8];
                                byte data5[] = optionData[4];
                                for (int i1 = 0; i1 < 2; i1++) {
                                    writeShort(linkCells[i1], data5, 0 + (i1 << 1));
                                }
                                int l3 = 0;
                                for (int j2 = 4; j2 < data5.length; j2++) {
                                    byte bitMask = 0;
                                    int i4 = 0;
                                    // Bits fill low first: item 8 * n + b lands in bit b of mask
                                    // byte n. A last partial byte leaves its high bits 0.
                                    while (i4 < 8 && l3 < doorTable.length) {
                                        if (doorTable[l3][2] >= 0) {
                                            bitMask |= 1 << i4;
                                        }
                                        i4++;
                                        l3++;
                                    }
                                    data5[j2] = bitMask;
                                }
                                // Block 5 holds only badges[2], at offset 3. Bytes 0 to 2 keep the
                                // zero a new array starts with.
                                optionData[5] = new byte[5];
                                byte data6[] = optionData[5];
                                writeShort(badges[2], data6, 3);
                                // Block 6 exists only when the level has cells2. It holds
                                // hitCacheB[0], then six bytes per row: flags, wait timer, and the
                                // current and previous positions as shorts. Block 7 does the same
                                // for crates.
                                if (cells2 != null) {
                                    optionData[6] = new byte[1 + cells2.length * 6];
                                    byte data7[] = optionData[6];
                                    data7[0] = (byte) hitCacheB[0];
                                    for (int k4 = 1, l6 = 0; l6 < cells2.length; k4 += 6, l6++) {
                                        data7[k4] = (byte) cells2[l6][3];
                                        data7[k4 + 1] = (byte) cells2[l6][4];
                                        writeShort(cells2[l6][5], data7, k4 + 2);
                                        writeShort(cells2[l6][6], data7, k4 + 4);
                                    }
                                }
                                if (crateList != null) {
                                    optionData[7] = new byte[1 + crateList.length * 6];
                                    byte data8[] = optionData[7];
                                    data8[0] = (byte) hitCacheA[0];
                                    int l4 = 0;
                                    for (int l7 = 1; l4 < crateList.length; l7 += 6) {
                                        data8[l7] = (byte) crateList[l4][3];
                                        data8[l7 + 1] = (byte) crateList[l4][4];
                                        writeShort(crateList[l4][5], data8, l7 + 2);
                                        writeShort(crateList[l4][6], data8, l7 + 4);
                                        l4++;
                                    }
                                }
                                // Block 8: one bit per bubble slot whose [2] equals 999, packed
                                // like block 4.
                                if (bubbleSlots != null) {
                                    optionData[8] = new byte[(bubbleSlots.length + 7) / 8];
                                    byte data9[] = optionData[8];
                                    int i5 = 0;
                                    for (int j8 = 0; j8 < data9.length; j8++) {
                                        byte bitMask = 0;
                                        int i7 = 0;
                                        while (i7 < 8 && i5 < bubbleSlots.length) {
                                            if (bubbleSlots[i5][2] == 999) {
                                                bitMask |= 1 << i7;
                                            }
                                            i7++;
                                            i5++;
                                        }
                                        data9[j8] = bitMask;
                                    }
                                }
                                // Block 9: animTick, then per slot either one byte when its state
                                // bits 6 are clear, or the state plus 0x80 followed by [3] as a
                                // short. Five slots with two active take 2 + 3 + 6 = 11 bytes.
                                if (blockSlots != null) {
                                    int numActive = 0;
                                    for (int k8 = blockSlots.length; k8-- != 0; ) {
                                        if ((blockSlots[k8][2] & 6) != 0) {
                                            numActive++;
                                        }
                                    }
                                    optionData[9] = new byte[2 + (blockSlots.length - numActive) + numActive * 3];
                                    byte data10[] = optionData[9];
                                    writeShort((short) animTick, data10, 0);
                                    int j6 = 2;
                                    for (int k9 = 0; k9 < blockSlots.length; k9++) {
                                        if ((blockSlots[k9][2] & 6) == 0) {
                                            data10[j6] = (byte) blockSlots[k9][2];
                                            j6++;
                                        } else {
                                            data10[j6] = (byte) (blockSlots[k9][2] | 0x80);
                                            writeShort(blockSlots[k9][3], data10, j6 + 1);
                                            j6 += 3;
                                        }
                                    }
                                }
                                // Block 10 packs marks the same way. Each is a flags byte, with
                                // 0x80 added and [2] following when flag bits 6 are set.
                                if (marks != null) {
                                    int numSpecial = 0;
                                    for (int l9 = marks.length; l9-- != 0; ) {
                                        if ((marks[l9][3] & 6) != 0) {
                                            numSpecial++;
                                        }
                                    }
                                    optionData[10] = new byte[marks.length - numSpecial + (numSpecial << 1)];
                                    byte data11[] = optionData[10];
                                    int k6 = 0;
                                    for (int i10 = 0; i10 < marks.length; i10++) {
                                        short flags;
                                        if (((flags = marks[i10][3]) & 6) != 0) {
                                            data11[k6] = (byte) (flags | 0x80);
                                            data11[k6 + 1] = (byte) marks[i10][2];
                                            k6 += 2;
                                        } else {
                                            data11[k6] = (byte) flags;
                                            k6++;
                                        }
                                    }
                                }
                                // Block 11: cursorIndex, delayState as a short and a byte, then
                                // one state byte per enemyList row.
                                if (enemyList != null) {
                                    optionData[11] = new byte[4 + enemyList.length];
                                    byte data12[] = optionData[11];
                                    data12[0] = cursorIndex;
                                    writeShort(delayState[0], data12, 1);
                                    data12[3] = (byte) delayState[1];
                                    int l6 = 4;
                                    for (int j10 = 0; j10 < enemyList.length; j10++) {
                                        data12[l6++] = (byte) enemyList[j10][2];
                                    }
                                }
                                // Block 12: one bit per button whose [3] is nonzero.
                                if (buttons != null) {
                                    optionData[12] = new byte[(buttons.length + 7) / 8];
                                    byte data13[] = optionData[12];
                                    int k7 = 0;
                                    for (int l10 = 0; l10 < data13.length; l10++) {
                                        byte bitMask = 0;
                                        int k5 = 0;
                                        while (k5 < 8 && k7 < buttons.length) {
                                            if (buttons[k7][3] != 0) {
                                                bitMask |= 1 << k5;
                                            }
                                            k5++;
                                            k7++;
                                        }
                                        data13[l10] = bitMask;
                                    }
                                }
                                // Sizes are summed first so one array holds every enemy.
                                // writeState returns the offset where the next enemy starts.
                                if (enemies != null) {
                                    int size = 0;
                                    for (int i11 = enemies.length; i11-- != 0; ) {
                                        size += enemies[i11].getSaveSize();
                                    }
                                    optionData[13] = new byte[size];
                                    int l10 = 0;
                                    for (int k11 = 0; k11 < enemies.length; k11++) {
                                        l10 = enemies[k11].writeState(optionData[13], l10);
                                    }
                                }
                                ((GameHost) host).switchScreen(1, 2, 0);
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
            if (hasKey(96)) {
                showMenu(2, 90, 0xFFC66B);
                pendingFlags |= 0x200;
                return true;
            }
            if (activeCount != 0) {
                // Walks from slot 3 down and stops once j1 running timers have been seen. A timer
                // reaching 0 lowers activeCount.
                for (int i2 = 4, j1 = activeCount; i2-- != 0 && j1 != 0; ) {
                    if (letterTimers[i2] != 0) {
                        if (--letterTimers[i2] == 0) {
                            activeCount--;
                        }
                        j1--;
                        eventFlags |= 4;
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
            for (int i3 = 0; i3 < runningEffects; i3++) {
                short effect[] = effects[effectOrder[i3]];
                if (--effect[4] == 0) {
                    int type;
                    effect[4] = (short) spawnTable[type = effect[0]][0];
                    // Type 3 never ends by step count. It loops until bossTimer, tested and then
                    // decremented at each step, was already 0, which also clears pendingFlags bit
                    // 0x8000.
                    if (type == 3 && bossTimer-- == 0) {
                        effect[0] = -1;
                        effectCount--;
                        pendingFlags &= -32769;
                        continue;
                    }
                    if (++effect[3] == spawnTable[type][3]) {
                        if (type != 3) {
                            effect[0] = -1;
                            effectCount--;
                            continue;
                        }
                        effect[3] = 0;
                    }
                }
                // Keep still-running effects packed at the front of the order list.
                effectOrder[keptEffects++] = effectOrder[i3];
            }

            // While low pendingFlags bits are set and the player rides a crate (stateFlags
            // 0x400000), that crate, hitCacheA[0], is not moved this frame.
            int exceptCrate = pendingFlags != 0 && (stateFlags & 0x400000) != 0 ? hitCacheA[0] : -1;
            if (crateList != null) {
                for (int k2 = crateList.length; k2-- != 0; ) {
                    if (k2 != exceptCrate) {
                        short crate[];
                        // The previous position is copied into [6] first. A crate held by the wait
                        // continue keeps [5] equal to [6].
                        int i6 = (crate = crateList[k2])[6] = crate[5];
                        short flags;
                        // Bit 1 enables motion. Bit 0x20 is a pause at a limit: with bit 8 it
                        // lasts until the timer [4] runs out, and without bit 8 it is dropped at
                        // once.
                        if (((flags = crate[3]) & 1) != 0) {
                            if ((flags & 0x10) == 0) {
                                if ((flags & 0x20) != 0) {
                                    if ((flags & 8) != 0 && crate[4]-- != 0) {
                                        continue;
                                    }
                                    crate[3] &= -33;
                                }
                                // Bit 2 moves toward [1], otherwise toward [2]. On reaching a
                                // limit, the position is clamped, the direction bit swaps and a
                                // 25-frame wait starts. At speed 2, a crate at 10 heading to 40
                                // gets there after 15 frames.
                                if ((flags & 2) != 0) {
                                    if ((i6 -= platformSpeedA) <= crate[1]) {
                                        i6 = crate[1];
                                        crate[3] &= -3;
                                        crate[3] |= 0x24;
                                        crate[4] = 25;
                                    }
                                } else if ((i6 += platformSpeedA) >= crate[2]) {
                                    i6 = crate[2];
                                    crate[3] &= -5;
                                    crate[3] |= 0x22;
                                    crate[4] = 25;
                                }
                            } else if ((stateFlags & 0x400000) != 0 && hitCacheA[0] == k2) {
                                if ((i6 += platformSpeedA) > crate[2]) {
                                    i6 = crate[2];
                                }
                            } else if (i6 != crate[1] && (i6 -= platformSpeedA >> 1) < crate[1]) {
                                i6 = crate[1];
                            }
                            crate[5] = (short) i6;
                        }
                    }
                }

            }

            // Same motion for cells2 using platformSpeedB, without the rider mode. hitCacheB[0] is
            // the row held still while the player rides it during low pendingFlags states.
            int j3 = pendingFlags != 0 && (stateFlags & 0x800000) != 0 ? hitCacheB[0] : -1;
            if (cells2 != null) {
                for (int k5 = cells2.length; k5-- != 0; ) {
                    if (k5 != j3) {
                        short cell[];
                        short prevX = (cell = cells2[k5])[6] = cell[5];
                        short flags;
                        if (((flags = cell[3]) & 1) != 0) {
                            if ((flags & 0x20) != 0) {
                                if ((flags & 8) != 0 && cell[4]-- != 0) {
                                    continue;
                                }
                                cell[3] &= -33;
                            }
                            int newX;
                            if ((flags & 2) != 0) {
                                if ((newX = prevX - platformSpeedB) <= cell[1]) {
                                    newX = cell[1];
                                    cell[3] &= -3;
                                    cell[3] |= 0x24;
                                    cell[4] = 25;
                                }
                            } else if ((newX = prevX + platformSpeedB) >= cell[2]) {
                                newX = cell[2];
                                cell[3] &= -5;
                                cell[3] |= 0x22;
                                cell[4] = 25;
                            }
                            cell[5] = (short) newX;
                        }
                    }
                }

            }
            // Because of short-circuiting, animTick only advances when pendingFlags is 0 or bit 8
            // is set. It wraps to 0 on reaching animPeriod.
            if ((pendingFlags == 0 || (pendingFlags & 8) != 0) && ++animTick == animPeriod) {
                animTick = 0;
            }
            // When animTimer2 runs out, every enemyList state above 1 falls back: 2 to 0, and
            // higher values to 1.
            if (animTimer2 != 0 && --animTimer2 == 0) {
                int nextState = enemyList.length;
                do {
                    if (nextState-- == 0) {
                        break;
                    }
                    int i8;
                    if ((i8 = enemyList[nextState][2]) > 1) {
                        enemyList[nextState][2] = (short) (i8 == 2 ? 0 : 1);
                    }
                } while (true);
            }
            // Moving marks step by 3 per frame. Bit 4 moves toward 11 and ends with bit 1 set;
            // otherwise the mark moves toward 41 and ends with bits 0x72 cleared. A mark at 35
            // rising goes to 38, then clamps at 41 and leaves the list.
            if (markCount != 0) {
                int movingMarks = markCount;
                int keptMarks = 0;
                for (int l7 = 0; l7 < movingMarks; l7++) {
                    short switchState[];
                    int targetY = (switchState = marks[activeSwitches[l7]])[2];
                    if ((switchState[3] & 4) != 0) {
                        if ((targetY -= 3) <= 11) {
                            switchState[2] = 11;
                            switchState[3] = (short) (switchState[3] & -5 | 1);
                            markCount--;
                            continue;
                        }
                    } else if ((targetY += 3) >= 41) {
                        switchState[2] = 41;
                        switchState[3] &= -115;
                        markCount--;
                        continue;
                    }
                    switchState[2] = (short) targetY;
                    activeSwitches[keptMarks++] = activeSwitches[l7];
                }

            }
            // The bob offset swings between -4 and 3. At 2 it steps to 3 and turns back; at -3 it
            // steps to -4 and turns back.
            if ((itemBobOffset += bobStep) > 2) {
                bobStep = -1;
            } else if (itemBobOffset < -3) {
                bobStep = 1;
            }
            // Visits script slots from 3 down until dialogCount live ones are found. A live script
            // either waits out [3] or, when fewer than two particles exist, emits its next triple.
            for (int i9 = dialogCount, l = 4; i9 != 0; ) {
                if (dialogs[--l][0] >= 0) {
                    i9--;
                    short dialog[];
                    if ((dialog = dialogs[l])[3] != 0) {
                        dialog[3]--;
                    } else if (particleCount != 2) {
                        particleCount++;
                        int k1 = 2;
                        while (particlePool[--k1][0] >= 0) ;
                        byte shape[] = dialogTexts[l];
                        short particle[] = particlePool[k1];
                        short k10 = dialog[2];
                        particle[0] = (short) (shape[k10] + dialog[0]);
                        particle[1] = (short) (shape[k10 + 1] + dialog[1]);
                        particle[2] = 0;
                        // Moves to the next triple. Past the end, the script slot is freed;
                        // otherwise the triple's third byte becomes the wait.
                        if ((dialog[2] += 3) >= shape.length) {
                            dialog[0] = -1;
                            dialogCount--;
                        } else {
                            dialog[3] = (short) shape[k10 + 2];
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
                    updateScroll2();
                    if (camera.x == cameraX && camera.y == cameraY) {
                        pendingFlags &= -2;
                    } else {
                        return true;
                    }
                } else if ((pendingFlags & 4) != 0) {
                    toggleCell();
                } else if ((pendingFlags & 0x10) != 0) {
                    short badge[];
                    // The first slide frame sets 0x100 and seeds the slide toward the badge's row
                    // relative to the camera. When stepSlide reports done, bits 1 and 2 replace
                    // 0x10 with pauseTimer 12, so the 12-frame pause runs before the pan.
                    if (((badge = badges)[2] & 0x100) == 0) {
                        badge[2] |= 0x100;
                        position = 16 - iconImages[13].getHeight() / 2;
                        speed = 24;
                        maxSpeed = 24;
                        acceleration = 4;
                        target = 16 + (badge[1] - camera.y);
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
                        goFrameImage = Image.createImage("/gfx_B/go.png");
                        goImage = Image.createImage((new StringBuffer()).append("/gfx_B/").append(languageCodes[2]).append('/').append("go.png").toString());
                        maxSpeed = 28;
                        acceleration = 4;
                        speed = 4;
                        position = -goImage.getHeight();
                        target = 143;
                        pendingFlags = 8192;
                        updateCamera();
                        return true;
                    }
                    byte cellIdx;
                    // Bit 0x20 prefers cell counters3[7] and bit 0x40 prefers counters3[8]. Each
                    // falls back to the other when its choice is negative.
                    if ((pendingFlags & 0x20) != 0) {
                        if ((cellIdx = counters3[7]) < 0) {
                            cellIdx = counters3[8];
                        }
                    } else if ((cellIdx = counters3[8]) < 0) {
                        cellIdx = counters3[7];
                    }
                    counters3[9] = 50;
                    // Replaces every stateFlags bit with 0x20 alone, and hazard tiles skip their
                    // check while it is set.
                    stateFlags = 32;
                    short cell[];
                    // The cell is stored in tiles: x goes to the tile centre (column * 22 + 11)
                    // and y to the tile top.
                    animator.setPosition((cell = cells[cellIdx])[0] * 22 + 11, cell[1] * 22);
                    if (mode == 0) {
                        setState(0, counters3[2]);
                        // A respawn through bit 0x20 while a delayed toggle is still counting
                        // fires it at once. If that raises bit 4, the frame ends with only 0x20
                        // cleared; otherwise a 25-frame pause follows.
                        if ((pendingFlags & 0x20) != 0 && delayState[0] > 0) {
                            cursorIndex = (byte) delayState[1];
                            toggleCell();
                            if ((pendingFlags & 4) != 0) {
                                pendingFlags &= -33;
                                return true;
                            }
                            pauseTimer = 25;
                            pendingFlags |= 2;
                        }
                    } else {
                        setPose(0);
                        counters3[13] = counters3[14];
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
                    resetSection();
                }
                return true;
            }
            frameCounter++;
            // 0 for ticks 0 to 4, 1 for ticks 5 to 9, and so on.
            blinkPhase = (byte) ((tick / 5 & 1) == 0 ? 0 : 1);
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
                        cursorIndex = (byte) delayState[1];
                        toggleCell();
                        if (pendingFlags != 0) {
                            return true;
                        }
                    }
                }
            }
            if (mode == 0) {
                updateMovement();
            } else {
                updateFalling();
            }
            // State taken after movement. It is reassigned to 17 below, so the enemy checks later
            // see the new state.
            byte playerState = counters3[0];
            animator.setPosition(posX, posY);
            if (mode == 0 || (stateFlags & 0x80) == 0) {
                updateScroll();
                updateScroll2();
            }
            // Box in pixels from the counters3 offsets. Dividing by 22 gives the tile span: x from
            // 92 to 107 covers column 4 only.
            tileBounds[0] = posX + counters3[3];
            tileBounds[2] = posX + counters3[5];
            tileBounds[1] = posY + counters3[4];
            tileBounds[3] = posY + counters3[6];
            int cx = tileBounds[0] / 22;
            int cx2 = tileBounds[2] / 22;
            int row = tileBounds[1] / 22;
            int cy2 = tileBounds[3] / 22;
            if (mode == 0) {
                // Leaving the x range clears 0x4000000. Standing exactly on bounds[2] in a state
                // up to 6 shows hint 2 once while hasStart is 0, or switches to state 17 once
                // hasStart is 1.
                if (posX < bounds[0] || posX > bounds[1]) {
                    stateFlags &= 0xFBFFFFFF;
                } else if (posY == bounds[2] && playerState <= 6) {
                    if (hasStart == 0) {
                        if ((stateFlags & 0x4000000) == 0) {
                            showHint(2);
                        }
                    } else if (mode == 0 && playerState <= 6) {
                        playerState = 17;
                        setState(17, direction);
                    }
                    stateFlags |= 0x4000000;
                }
            }
            // Visit every map tile touched by the player's box; tile keys are (column << 7) + row.
            for (int col = cx, tileIndex = row * mapWidth + col; row <= cy2; tileIndex += mapWidth - (col - cx), row++) {
                // The row step adds mapWidth - (col - cx) because col ends at cx2 + 1. With width
                // 30 and columns 4 and 5, row 2 visits 64 and 65, then 66 + 28 = 94 starts row 3
                // at column 4. Indexes outside tileFlags are skipped.
                for (col = cx; col <= cx2; col++, tileIndex++) {
                    if (tileIndex >= 0 && tileIndex < tileFlags.length && (tileFlags[tileIndex] & 0x3a00) != 0) {
                        short tile;
                        // A cell whose [2] is nonzero goes to counters3[7] and moves the marker
                        // for 50 frames when newly touched. Other cells go to counters3[8].
                        if (((tile = tileFlags[tileIndex]) & 0x800) != 0) {
                            int idx = lookupCell(cellMap, (short) ((col << 7) + row));
                            if (cells[idx][2] != 0) {
                                if (counters3[7] != idx) {
                                    counters3[7] = (byte) idx;
                                    short energyCell[];
                                    cursorX = (short) ((energyCell = cells[idx])[0] * 22 + 5);
                                    cursorY = (short) (energyCell[1] * 22 + markerOffset);
                                    markerTimer = 50;
                                }
                            } else if (counters3[8] != idx) {
                                counters3[8] = (byte) idx;
                            }
                        }
                        // points acts only by its sign: -1 leaves the item on the map untaken, and
                        // any value of 0 or above takes it.
                        if ((tile & 0x200) != 0) {
                            short door[] = doorTable[lookupItem(doorIndex, (short) ((col << 7) + row))];
                            int points = 1;
                            short v3;
                            // Types 13 to 16 are letters in badges[2] bits 0 to 3. The fourth
                            // opens the bonus area and starts the badge slide. The == 15 test only
                            // passes while badges[2] has no other bits set.
                            if ((v3 = door[2]) > 12) {
                                int letterBit;
                                if ((badges[2] |= 1 << (letterBit = door[2] - 13)) == 15) {
                                    markBonusArea(badges[0], badges[1], 36, 29);
                                    pendingFlags |= 0x10;
                                }
                                letterTimers[letterBit] = 50;
                                activeCount++;
                                eventFlags |= 4;
                            } else if (v3 > 9) {
                                if (++counters[2] == counters[1]) {
                                    showHint(1);
                                    hasStart = 1;
                                    points = 100;
                                }
                                if (counters[1] > 1) {
                                    updateClock(1);
                                }
                            } else if (v3 > 5) {
                                // Types 6 to 9 are taken only when they change something: health
                                // below 5, lives below 9, or the matching timer idle (375 and 250
                                // frames). The tile index is kept in linkCells.
                                points = -1;
                                if (v3 == 6) {
                                    if (health != 5) {
                                        health++;
                                        eventFlags |= 0x40;
                                        points = 1;
                                    }
                                } else if (v3 == 7) {
                                    if (extraLives != 9) {
                                        extraLives++;
                                        eventFlags |= 1;
                                        points = 1;
                                    }
                                } else {
                                    if (v3 == 8) {
                                        if (invincibleTimer == 0) {
                                            invincibleTimer = 375;
                                            eventFlags |= 8;
                                            points = 1;
                                            linkCells[0] = (short) tileIndex;
                                        }
                                    } else if (v3 == 9 && boostTimer == 0) {
                                        boostTimer = 250;
                                        eventFlags |= 0x10;
                                        points = 1;
                                        linkCells[1] = (short) tileIndex;
                                    }
                                    if (mode == 0 && points >= 0) {
                                        spawnSprite(3, posX, posY);
                                    }
                                }
                            }
                            // A taken item shows a single particle at the tile centre and logs its
                            // itemValues score in list 0. It is then removed from both the tile
                            // and its row.
                            if (points >= 0) {
                                int i14;
                                int j14;
                                addDialog(i14 = col * 22 + 11, j14 = row * 22 + 11, offset);
                                short itemValue;
                                if ((itemValue = itemValues[v3]) != 0) {
                                    addLabel(i14, j14, itemValue, 0);
                                    score += itemValue;
                                    layerData[0][layerCounts[0]++] = itemValue;
                                    eventFlags |= 0x20;
                                }
                                tileFlags[tileIndex] &= -513;
                                door[2] = -1;
                            }
                        } else if ((tile & 0x1000) != 0) {
                            // Skipped during respawn state 0x20 or invincibility. The block index
                            // picks which hazard rows to test: column 17, row 10, rowsPerView 8
                            // and blockCols 5 give 2 + 5 = 7. The first overlap kills.
                            if ((stateFlags & 0x20) == 0 && invincibleTimer == 0) {
                                int idx = col / 8 + row / rowsPerView * blockCols;
                                int pathCount = pathCounts[idx];
                                while (pathCount-- != 0) {
                                    short collisionRow[] = backgroundLayers[0][pathIndices[0][idx][pathCount]];
                                    short v6 = collisionRow[0];
                                    short v7 = collisionRow[1];
                                    byte bounds2[] = collisionTable[levelIndex][collisionRow[2] - difficultyTable[levelIndex][0]];
                                    if (overlapsPlayer(v6 + bounds2[0], v7 + bounds2[1], v6 + bounds2[2], v7 + bounds2[3])) {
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
                                int k18 = (col << 7) + row;
                                int l14 = enemyKeys.length;
                                while (l14-- != 0 && enemyKeys[l14] != k18) {
                                }
                                cursorIndex = (byte) l14;
                                toggleCell();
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
                addDialog(bonusX, bonusY, bonusOffset);
                addLabel(bonusX, bonusY, 1000, 0);
                score += 1000;
                layerData[2][layerCounts[2]++] = 1000;
                eventFlags |= 0x20;
            }
            if (enemies != null) {
                // After a stomp, counters3[10] is 4, and no enemy contact is checked until it
                // reaches 0, nor while stateFlags 0x80 is set.
                if (counters3[10] != 0) {
                    counters3[10]--;
                }
                boolean flag = counters3[10] == 0 && (stateFlags & 0x80) == 0;
                Enemy enemy;
                for (int k15 = enemyCount; k15-- != 0; ) {
                    if (((enemy = enemies[enemyOrder[k15]]).flags & 2) == 0) {
                        // prevTop is kept before the update so the stomp test compares the player
                        // against where the enemy was.
                        short prevTop = enemy.top;
                        enemy.update();
                        if ((enemy.flags & 6) == 0 && flag && intersect(hitBox, enemy.left, enemy.top, enemy.right, enemy.bottom)) {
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
                                    counters3[10] = 4;
                                    stateFlags |= 0x2000000;
                                    if (mode != 0) {
                                        resetIdle();
                                        damage = 2;
                                    } else {
                                        startBounce(counters3[0], counters3[1]);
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
                                    flag = false;
                                }
                            } else if (damage != 0) {
                                if (kind == 2 && enemy.getType() == counters[0]) {
                                    if (++counters[4] == counters[1]) {
                                        showHint(1);
                                        hasStart = 1;
                                    }
                                    updateClock(1);
                                }
                                enemy.kill();
                                spawnSprite(1, hitBox[0] + (hitBox[2] - hitBox[0] >> 1), hitBox[1] + (hitBox[3] - hitBox[1] >> 1));
                                if (mode == 0 && (stateFlags & 0x40) != 0) {
                                    chainCount++;
                                }
                                // The reward is points times chainCount + 1: 100 points at chain 2
                                // gives 300, logged in list 1.
                                score += layerData[1][layerCounts[1]++] = (short) ((rewardType = enemy.points) * (chainCount + 1));
                                if (chainCount != 0) {
                                    rewardType |= 0x2000000;
                                }
                                eventFlags |= 0x20;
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

}
