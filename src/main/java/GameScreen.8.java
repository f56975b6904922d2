/*
 * Drives a scrolling tile-map screen. Selecting a switchable piece calls toggleCell, which flips
 * the piece's on bit and passes it to placePiece. placePiece either applies the state at once or,
 * through scrollToRect, only retargets the camera, so that a second toggleCell call commits the
 * state after the scroll. updateScroll2 steps Camera.viewX/viewY toward cameraX/cameraY and
 * recomputes the visible blocks and enemies. Shared stateFlags bits link these steps: bit 1
 * selects fast scrolling and bit 4 marks a toggle waiting for its commit. Clocks, floating labels,
 * dialogs and effects live in small fixed slot arrays, and drawHud repaints only the HUD cells
 * flagged in dirtyFlags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {
    /**
     * Set to 25 when a toggle is committed after its scroll.
     */
    private int holdTimer;

    /**
     * One row per hint level: {text offset that is added to 9 to index texts, or -1 for no hint;
     * dialog argument}.
     */
    private byte[][] hintSlots = new byte[3][2];

    /** HUD sprites loaded per level. */
    private Image[] hudImages = new Image[7];

    /** Source regions {x, y, w, h} of the four badge cells in the badge sheet. */
    private static final byte[][] cellRects = {
        {0, 0, 6, 6}, {6, 0, 7, 6}, {0, 6, 6, 7}, {6, 6, 7, 7},
    };

    /**
     * One bit per HUD cell: 0x01 lives, 0x02 and 0x40 the bar, 0x04 badges, 0x08 and 0x10 the
     * timer icons, 0x20 the limitB number, 0x80 the whole frame.
     */
    private int dirtyFlags;

    /**
     * When bit 1 of entry i is set, drawHud hides badge cell i.
     */
    private byte[] counters2 = new byte[4];

    /** Play-area height in pixels. */
    public static int playHeight = 192;

    /** Scroll target: left edge of the viewport, in pixels. */
    private int cameraX;

    /** Scroll target: top edge of the viewport, in pixels. */
    private int cameraY;

    /**
     * Per-tile flags indexed by column + row * mapWidth; markCell sets 0x200, and door changes
     * write 0 or 2.
     */
    private short[] tileFlags;

    /** Tiles per row in the map grid. */
    private int mapWidth;

    /** Level width in pixels. */
    private int levelWidth;

    /** Level height in pixels. */
    private int levelHeight;

    private int level;

    /** Tile rows per visibility block. */
    private static final int rowsPerView = playHeight / 22 + (playHeight % 22 == 0 ? 0 : 1);

    /** Blocks per row in the block grid. */
    private int blockCols;

    /** Indices of the blocks currently in view. */
    private int[] activeIndices = new int[4];

    /**
     * Number of valid entries in activeIndices, never more than 4.
     */
    private int activeCount;

    /**
     * Selects which counters form the clock pair in updateClock; the value 3 enables the
     * all-switches-on goal in toggleCell.
     */
    private byte kind;

    /**
     * Set to 1 once every counted switch of the goal group is on, and to 0 otherwise.
     */
    private byte hasStart;

    /**
     * Roles of the counters used here: [0] goal group, [3] when non-zero raises flag 0x10000 on
     * completion, [4] group size, [5] switches currently on, [6] on-mask indexed by cursor index.
     */
    private short[] counters;

    /**
     * Hero position; counters3[3..6] add the box edges around it.
     */
    private int posX;
    private int posY;

    private byte[] counters3 = new byte[16];

    private int limitB;

    /**
     * Ranges over 0..5; drawHud uncovers more of the bar at 38..56 as it rises, and 5 shows it
     * full.
     */
    private int facing;

    private int extraLives;

    private int combo;

    private int cooldown;

    private int boostTimer;

    /** Effect types: {lifetime, width, height, unused}. */
    private static final byte[][] pickupTable = {
        {2, 0, 0, 4}, {2, 22, 20, 3}, {2, 19, 18, 5}, {1, 26, 35, 4},
    };

    /** Running effects: {type, x, y, frame, lifetime}; type < 0 marks a free slot. */
    private short[][] effects = new short[8][5];

    /**
     * Slot indices of the running effects; only the first effectCount are valid.
     */
    private byte[] effectIndex = new byte[8];
    private int effectCount;

    private int bossTimer;

    private short[] cursor = new short[4];

    /** Image resource ids for the piece sprites: {file id, index}. */
    private static final byte[][] imageMap = {
        {16, 5}, {16, 4}, {16, 0}, {18, 0}, {18, 4}, {20, 0}, {22, 0}, {16, 2}, {24, 0},
    };

    /**
     * Filled lazily, one image per imageMap row.
     */
    private Image[] effectImages;

    /**
     * Two-byte count text reused by drawPieces.
     */
    private byte[] digitBuf = new byte[5];

    private short[][] crateList;

    private short[][] cells2;

    private short[][] blockSlots;

    /**
     * Phase offsets for block slots: switching on uses start minus 3, switching off uses end.
     */
    private int blockRowStart;
    private int blockRowEnd;

    private int animTick;

    private int animPeriod;

    /**
     * Each row lists the blockSlots indices that switch together.
     */
    private byte[][] groups;

    /**
     * Element 2 is a bit mask of the four badge cells.
     */
    private short[] badges = new short[3];

    private short[][] doorTable;
    private short[] doorIndex;

    private int itemBobOffset;

    private static final byte[] linkValues = {8, 9};

    /**
     * Tile indices handled by markCell, paired by slot with linkValues.
     */
    private short[] linkCells = new short[2];

    /**
     * {slot, blink mask, 0, 0}; a slot is free while element 0 is negative.
     */
    private short[][] dialogs = new short[4][4];

    private int dialogCount;

    private byte[][] dialogTexts = new byte[4][];

    /**
     * {lifetime, x, y, font}; a slot is free when lifetime is 0, and new labels start at 30.
     */
    private short[][] labels = new short[4][4];

    private int labelCount;

    private byte[][] labelTexts = new byte[4][7];

    private byte[][] clockBufs = new byte[2][6];

    /**
     * Left x of each clock text, chosen so the text ends at x 172.
     */
    private short[] clockPos = new short[2];

    private int clockDelay;

    /**
     * Per entry: [2] state bits with bit 0 meaning on, [3] piece type << 8 | piece index, [4]
     * timer in seconds, [5] group id.
     */
    private short[][] enemyList;

    private byte cursorIndex;

    private byte animTimer2;

    /**
     * {countdown ticks left, or negative when idle; enemyList index that started the countdown}.
     */
    private short[] delayState = new short[2];

    private short[][] marks;

    /**
     * Door indices toggled so far; only the first markCount are valid.
     */
    private byte[] activeSwitches = new byte[4];

    private int markCount;

    private short[][] buttons;

    private Image[] buttonImages3 = new Image[2];

    private Enemy[] enemies;

    /**
     * Indices into enemies that overlap the viewport; only the first enemyCount are valid, and
     * they are filled in descending order.
     */
    private byte[] enemyOrder;
    private int enemyCount;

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
        int r = cx + 176, b = cy + playHeight;
        if (x >= cx && x + w <= r && y >= cy && y + h <= b) return false; // already in view
        // Margins are 44 pixels horizontally and a quarter of the height vertically (48 at 192).
        // Because the inner zone lies inside the view, a rectangle that is not fully visible
        // always retargets at least one axis.
        int ml = 44, mt = playHeight / 4;
        int il = cx + ml, ir = r - ml, it = cy + mt, ib = b - mt; // inner zone
        if (x < il || x + w > ir) {
            cameraX = x + (w >> 1) - 88;
            if (cameraX < 0) cameraX = 0;
            else if (cameraX + 176 > levelWidth) cameraX = levelWidth - 176;
        }
        if (y < it || y + h > ib) {
            cameraY = y + (h >> 1) - playHeight / 2;
            if (cameraY < 0) cameraY = 0;
            else if (cameraY + playHeight > levelHeight) cameraY = levelHeight - playHeight;
        }
        // Bit 1 makes updateScroll2 move 16 pixels per step instead of 6.
        stateFlags |= 1;
        return true;
    }

    /**
     * Moves the viewport one step toward the scroll target, then rebuilds the list of visible
     * blocks and visible enemies.
     */
    private void updateScroll2() {
        // Each axis advances by step and is clamped so it never passes the target.
        int step = (stateFlags & 1) == 0 ? 6 : 16;
        int cx = Camera.viewX, cy = Camera.viewY;
        if (cx < cameraX) { if ((cx += step) > cameraX) cx = cameraX; }
        else if (cx > cameraX) { if ((cx -= step) < cameraX) cx = cameraX; }
        if (cy < cameraY) { if ((cy += step) > cameraY) cy = cameraY; }
        else if (cy > cameraY) { if ((cy -= step) < cameraY) cy = cameraY; }
        Camera.viewX = cx; Camera.viewY = cy;

        // Blocks are 8 tiles of 22 pixels wide and rowsPerView tiles tall, which is 9 at height
        // 192 (192 / 22 = 8 with 16 left over). Example cx 200: cs = 200/22/8 = 1 and ce =
        // 375/22/8 = 2. Since 176 is exactly one block width and 192 is below 9 * 22, at most 2 by
        // 2 blocks are visible, which fits activeIndices.
        int cs = cx / 22 / 8, ce = (cx + 176 - 1) / 22 / 8;
        int ds = cy / 22 / rowsPerView, de = (cy + playHeight - 1) / 22 / rowsPerView;

        int k = 0;
        for (int d = ds; d <= de; ++d) for (int col = cs; col <= ce; ++col) activeIndices[k++] = col + d * blockCols;
        activeCount = k;

        if (enemies != null) {
            enemyCount = 0;
            for (int i = enemies.length; i-- != 0; ) {
                Enemy m = enemies[i];
                // Enemies with state bit 1 set are skipped; rect is treated as {left, top, right,
                // bottom}.
                if ((m.stateFlags & 1) != 0) continue;
                short[] r = m.rect;
                if (r[0] < Camera.viewX + 176 && r[2] >= Camera.viewX
                        && r[1] < Camera.viewY + playHeight && r[3] >= Camera.viewY)
                    enemyOrder[enemyCount++] = (byte) i;
            }
        }
    }

    /** Toggles the piece under the cursor; the first call scrolls to it, the second commits. */
    private void toggleCell() {
        // Element 3 packs the piece type in the high byte and its index in the low byte.
        short[] m = enemyList[cursorIndex];
        int t = m[3] >> 8, i = m[3] & 0xFF;
        int place;
        // On the first call, bit 0 of the state flips, bit 1 is set and the toggle is marked
        // pending. On the second call (bit 4 already set), the toggle is committed with place 1
        // after the scroll.
        if ((stateFlags & 4) == 0) {
            stateFlags |= 4;
            // Example: state 0 becomes 3 (on), while state 1 or 3 becomes 2 (off).
            m[2] = (short) ((m[2] & 1) == 0 ? 3 : 2);
            animTimer2 = 5;
            place = 0;
        } else {
            stateFlags &= ~4;
            place = 1;
            updateScroll();
        }
        boolean on2 = (m[2] & 1) != 0;
        if (place == 0) {
            // For timed pieces, turning one on starts a countdown of m[4] seconds at 25 ticks per
            // second (3 seconds gives 76 ticks), unless a countdown from the same group is already
            // running. Turning it off cancels a running countdown of its group.
            if (m[4] != 0) {
                if (on2) {
                    if (delayState[0] < 0 || enemyList[delayState[1]][5] != m[5]) {
                        delayState[0] = (short) (m[4] * 25 + 1);
                        delayState[1] = (short) cursorIndex;
                        updateClock(0);
                    }
                } else if (delayState[0] >= 0 && enemyList[delayState[1]][5] == m[5]) {
                    if (delayState[0] != 0) delayState[0] = -1;
                }
            }
            // Counts how many of the first counters[4] cursor bits are set; for example,
            // counters[4] of 3 with mask 0b101 gives 2.
            if (kind == 3 && m[5] == counters[0]) {
                int ec = counters[6];
                ec = on2 ? ec | (1 << cursorIndex) : ec & ~(1 << cursorIndex);
                counters[6] = (short) ec;
                int n = counters[4], c = 0;
                while (n-- != 0) if ((ec & (1 << n)) != 0) ++c;
                counters[5] = (short) c;
                updateClock(1);
                if ((hasStart = (byte) (c == counters[4] ? 1 : 0)) != 0) {
                    showHint(1);
                    if (counters[3] != 0) stateFlags |= 0x10000;
                }
            }
        }
        // A non-zero result means the state was applied. Zero means only the camera moved, and bit
        // 4 stays set for the commit call.
        if (placePiece(t, i, on2, place) != 0) {
            if (!on2 && m[5] != 0) { // switching off also resets every piece of the same group
                for (int n = enemyList.length, pc = m[5]; n-- != 0; )
                    if (enemyList[n][5] == pc) {
                        enemyList[n][2] = 0;
                        int pt3 = enemyList[n][3];
                        placePiece(pt3 >> 8, pt3 & 0xFF, false, 1);
                    }
            }
            // Bit 4 is clear here only on the commit call, so the hold timer and flags 3 follow a
            // scroll. An immediate apply just clears the pending bit.
            if ((stateFlags & 4) == 0) {
                holdTimer = 25;
                stateFlags |= 3;
                return;
            }
            stateFlags &= ~4;
        }
    }

    /**
     * Applies the on/off state to one piece of the given type. With {@code move2 == 0} the camera
     * is first scrolled to the piece; returns non-zero once the state was applied.
     */
    private int placePiece(int kind, int i, boolean move, int move2) {
        switch (kind) {
            case 0: {
                short[] m = cells2[i];
                // Switching a cell or crate off never scrolls; the state is applied at once.
                if (move2 == 0 && (!move || !scrollToRect(m[5] + 11, m[0] + 11, 22, 22))) move2 = 1;
                if (move2 != 0) {
                    // Bit 0 of element 3 holds the on state.
                    m[3] = (short) (move ? m[3] | 1 : m[3] & ~1);
                }
                break;
            }
            case 1: {
                short[] m = crateList[i];
                if (move2 == 0 && (!move || !scrollToRect(m[0] + 11, m[5] + 11, 22, 22))) move2 = 1;
                if (move2 != 0) {
                    m[3] = (short) (move ? m[3] | 1 : m[3] & ~1);
                }
                break;
            }
            case 2: {
                short[] m = marks[i];
                // Doors scroll in both directions, using a 22 by 44 box.
                if (move2 == 0 && !scrollToRect(m[0], m[1], 22, 44)) move2 = 1;
                if (move2 != 0) {
                    m[3] |= (short) (move ? 4 : 2);
                    activeSwitches[markCount++] = (byte) i;
                    // Only the tile in the row above m[1] changes: it becomes 0 when open and 2
                    // when closed.
                    tileFlags[m[0] / 22 + (m[1] / 22 - 1) * mapWidth] = (short) (move ? 0 : 2);
                    if (!move) {
                        // a closing door hits the hero if it overlaps the hero's box
                        bounds[0] = posX + counters3[3];
                        bounds[2] = posX + counters3[5];
                        bounds[1] = posY + counters3[4];
                        bounds[3] = posY + counters3[6];
                        // The early return skips the 0x70 bits that an opening door gets when the
                        // selected entry is timed.
                        if (overlapsBounds(m[0], m[1], m[0] + 22, m[1] + 44)) die(true);
                        return move2;
                    }
                    if (enemyList[cursorIndex][4] != 0) {
                        m[3] = (short) (m[3] | 0x70);
                    }
                }
                break;
            }
            case 3: {
                short[] m = blockSlots[i];
                if (move2 == 0 && !scrollToRect(m[0], m[1], 22, 22)) move2 = 1;
                if (move2 != 0) {
                    stateFlags |= 8;
                    // Bits 0x36 are cleared before the new direction bit (4 for on, 2 for off) is
                    // set, so a slot never keeps both.
                    m[2] &= ~0x36;
                    if (move) {
                        m[2] |= 4;
                        // The phase counts from the current animTick within animPeriod, plus the
                        // row offset for the direction.
                        m[3] = (short) (animPeriod - animTick + (blockRowStart - 3));
                    } else {
                        m[2] |= 2;
                        m[3] = (short) (animPeriod - animTick + blockRowEnd);
                    }
                }
                break;
            }
            case 4: {
                if (move2 == 0) {
                    // Only the first member decides the scroll; all members then share one phase
                    // and one direction bit.
                    short[] probe = blockSlots[groups[i][0]];
                    if (!scrollToRect(probe[0], probe[1], 22, 22)) move2 = 1;
                }
                if (move2 != 0) {
                    stateFlags |= 8;
                    int phase, bits;
                    if (move) {
                        phase = animPeriod - animTick + (blockRowStart - 3);
                        bits = 4;
                    } else {
                        phase = animPeriod - animTick + blockRowEnd;
                        bits = 2;
                    }
                    for (int n = groups[i].length; n-- != 0; ) {
                        short[] m = blockSlots[groups[i][n]];
                        m[2] &= ~0x36;
                        m[2] |= bits;
                        m[3] = (short) phase;
                    }
                }
                break;
            }
            case 5: {
                short[] m = buttons[i];
                // Buttons use the size of the first button image as their box.
                if (move2 == 0 && !scrollToRect(m[0], m[1], buttonImages3[0].getWidth(), buttonImages3[0].getHeight())) move2 = 1;
                if (move2 != 0) m[3] = (short) (move ? 1 : 0);
                break;
            }
        }
        return move2;
    }

    /** Rebuilds the text of a clock: slot 0 is the countdown (m:ss), slot 1 the counter. */
    private void updateClock(int slot) {
        // Element 0 is overwritten last with 5, matching how addLabel uses element 0 as the glyph
        // count.
        byte[] b = clockBufs[slot];
        if (slot == 0) {
            b[5] = 0; b[2] = 0;
            int s = delayState[0] / 25;
            // Seconds are written at offset 0 and minutes at offset 3; for example, 76 ticks gives
            // s = 3, which writes 3 and then 0.
            BitmapFont.writeDigits(s % 60, b, 0); BitmapFont.writeDigits(s / 60, b, 3);
            b[0] = 5;
            return;
        }
        int peak, flat;
        if (kind == 1)      { peak = counters[2]; flat = counters[1]; }
        else if (kind == 2) { peak = counters[4]; flat = counters[1]; }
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
        BitmapFont.writeDigits(flat, b, 0); BitmapFont.writeDigits(peak, b, n);
        if (n == 3) b[0] = 5;
        // Right-aligns the text so it ends at x 172.
        clockPos[slot] = (short) (172 - fonts[1].measureText(b));
        clockDelay = 50;
    }

    /** Loads the sprites of a piece set and stores its bounding box in {@code bounds}. */
    private void measureSprites(int type) {
        if (effectImages == null) effectImages = new Image[imageMap.length];
        loadTimer = 40;
        // Each entry is {x, y, imageMap row, count, bob bits}.
        byte[][] d = spawnTable[type];
        // The minimum edges start at 0, so the box always contains the set's origin. The maximum
        // edges start very low, so the first sprite sets them.
        bounds[1] = 0;
        bounds[0] = 0;
        bounds[3] = -99999;
        bounds[2] = -99999;
        for (int i = 0; i < d.length; ++i) {
            byte[] e = d[i];
            // Row e[2] of imageMap gives file id p, which is passed together with p + 1, and an
            // index.
            if (effectImages[e[2]] == null) { int p = imageMap[e[2]][0]; effectImages[e[2]] = loadImage(p, p + 1, imageMap[e[2]][1]); }
            if (e[0] < bounds[0]) bounds[0] = e[0];
            if (e[1] < bounds[1]) bounds[1] = e[1];
            Image img = effectImages[e[2]];
            int r = e[0] + img.getWidth();
            if (r > bounds[2]) bounds[2] = r;
            int btm = e[1] + img.getHeight();
            if (e[3] >= 0) btm += fonts[1].lineHeight + 2; // room for the count below the sprite
            if (btm > bounds[3]) bounds[3] = btm;
        }
    }

    /** Puts a text into the first free of the four dialog slots, scanning from the last. */
    private void addDialog(int slot, int blinkMask, byte[] text) {
        // Relies on dialogCount counting the occupied slots, so a free slot exists whenever the
        // count is below 4.
        if (dialogCount == 4) return;
        dialogCount++;
        int s = 4;
        while (dialogs[--s][0] >= 0) ;
        dialogs[s][0] = (short) slot; dialogs[s][1] = (short) blinkMask;
        dialogs[s][2] = dialogs[s][3] = 0;
        dialogTexts[s] = text;
    }

    /**
     * Adds a floating number centred on {@code (ani, yBase)}. Flag bit 0x1000000 prefixes a sign
     * glyph, bit 0x2000000 appends the combo multiplier; the low 24 bits hold the value.
     */
    private void addLabel(int ani, int yBase, int flag, int type) {
        if (labelCount == 4) return;
        labelCount++;
        // Follows the same slot rule as addDialog, with lifetime 0 marking a free slot.
        int s = 4, i = 0;
        int c = flag & ~0xFFFFFF, g = flag & 0xFFFFFF;
        while (labels[--s][0] != 0) ;
        // Glyph 10 goes at position 1 and the digits follow it.
        if ((c & 0x1000000) != 0) {
            i = 1;
            labelTexts[s][1] = 10;
        }
        BitmapFont.writeDigits(g, labelTexts[s], i);
        if ((c & 0x2000000) != 0) {
            int n;
            // Element 0 is the glyph count. Example: with a count of 3, glyph 10 goes to position
            // 4, combo + 1 goes to position 5, and the count becomes 5, all within the 7-byte
            // buffer.
            labelTexts[s][n = labelTexts[s][0] + 1] = 10;
            labelTexts[s][labelTexts[s][0] = (byte) (n + 1)] = (byte) (combo + 1);
        }
        labels[s][0] = 30;
        // Centres the text horizontally on ani, with its bottom at yBase.
        labels[s][1] = (short) (ani - (fonts[type].measureText(labelTexts[s]) >> 1));
        labels[s][2] = (short) (yBase - fonts[type].lineHeight);
        labels[s][3] = (short) type;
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
            drawImageAt(img, g, dx, dy);

            byte count = e[3];
            if (count != 0) {
                // Element 0 is chosen by the sign of the count and element 1 holds its magnitude.
                // The count is centred under the sprite, 2 pixels below it.
                digitBuf[0] = (byte) (count > 0 ? 1 : 4);
                digitBuf[1] = (byte) Math.abs(count);
                int hdx = dx + (img.getWidth() - fonts[1].measureText(digitBuf)) / 2;
                fonts[1].drawText(g, hdx, dy + img.getHeight() + 2, digitBuf);
            }
        }
    }

    /** Repaints the HUD cells whose dirty bits are set. */
    private void drawHud(Graphics g) {
        hudBounds[1] = 0; hudBounds[3] = 16;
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
            BitmapFont.writeDigits(limitB, t, 0); t[0] = 6;
            fonts[1].drawText(g, 122 + (54 - fonts[1].measureText(t)) / 2, 1, t);
            // Each section clears its own bit and returns once no bits remain.
            if ((dirtyFlags &= ~0x20) == 0) return;
        }
        if ((dirtyFlags & 0x04) != 0) {
            drawImage(hudImages[3], g, 63, 1);
            short badge;
            if ((badge = badges[2]) != 0) {
                Image q = hudImages[6];
                for (int i = 4; i-- != 0; )
                    if ((badge & (1 << i)) != 0 && (counters2[i] >> 1 & 1) == 0) {
                        byte[] r = cellRects[i];
                        int sx, sy;
                        drawSprite(q, g, sx = r[0], sy = r[1], r[2], r[3], sx + 63, sy + 1);
                    }
            }
            if ((dirtyFlags &= ~0x04) == 0) return;
        }
        if ((dirtyFlags & 0x42) != 0) {
            g.setClip(0, 0, 176, 208);
            int f = facing;
            // The whole bar is redrawn when facing is 5 or when bit 0x40 requests it.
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
                // The covered part starts further right as facing rises. Example: f = 3 gives left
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
            BitmapFont.writeDigits(extraLives, t, 1);
            fonts[1].drawText(g, 19, 1, t);
            if ((dirtyFlags &= ~0x01) == 0) return;
        }
        if ((dirtyFlags & 0x08) != 0) {
            int c = cooldown;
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
        doorTable[findIndex(doorIndex, (short) ((cell % mapWidth << 7) + cell / mapWidth))][2] = (short) linkValues[slot];
    }

    /** Starts an effect of the given type centred on {@code (x, y)} in the first free slot. */
    private void spawnSprite(int kind, int x, int y) {
        if (effectCount == 8) return;
        // Half the size of the effect type, used to turn the centre point into a top-left corner.
        int w = pickupTable[kind][1] >> 1, h = pickupTable[kind][2] >> 1;
        if (kind == 3) { // only one of these may run at a time
            if ((stateFlags & 0x8000) != 0) return;
            stateFlags |= 0x8000;
            bossTimer = 8;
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
        e[4] = (short) pickupTable[kind][0];
        effectIndex[effectCount++] = (byte) slot;
    }

    private void showHint(int level) {
        byte index;
        // -1 marks a level with no hint text. Otherwise the text index is offset by 9 and flag
        // 0x80 is raised. setIcons runs in either case.
        if ((index = hintSlots[level][0]) != -1) {
            String t = texts[index + 9];
            showDialog(-1, -1, 168, 114, 16776677, hintSlots[level][1], t);
            stateFlags |= 0x80;
        }
        setIcons(1, -1, 16762475);
    }

    private void reset2() {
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
        soundPlayer.reset();
        soundPlayer.play(1, 1);
        // After the dialog, cursor and sound are reset, all state flags are replaced by 0x80
        // alone.
        stateFlags = 128;
    }
}
