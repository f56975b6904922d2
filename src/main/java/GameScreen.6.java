/*
 * Draws one frame of the screen. The state bits choose one of three layouts: a level-select panel
 * split into three columns, a plain fill with two centred images, or the scrolling play area with
 * its dialog overlays. The play area is drawn back to front: backdrop, background pieces, per-area
 * entities, banner, overlay lines and objects, badge, bubbles, particles, labels, enemies, hero
 * and attachments, effects, foreground pieces, drifting sprites, and then the clocks. Many records
 * are stamped with the current tickCount so that one listed in several active areas is drawn only
 * once. Painting also advances timers, positions and counters, so each paint call moves the
 * animation forward by one step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {
    private Image[] panelImages;
    private int maxImageWidth;
    private int maxImageHeight;
    /**
     * Left edges of the three level-select columns. With columnWidth (59+58+59) they tile the full
     * 176-pixel width.
     */
    private static final short[] columnX = new short[] { 0, 59, 117 };
    private static final byte[] columnWidth = new byte[] { 59, 58, 59 };
    private Image goImage;
    private int dirtyFlags;
    private Image[] buttonImages4 = new Image[4];
    /**
     * Height of the scrolling area under the 16-pixel top strip, so that 16 + 192 reaches the
     * 208-pixel bottom used by the clips.
     */
    public static int playHeight = 192;
    /**
     * Backdrop sized to the play area; it is painted at screen offset (0, 16).
     */
    private Camera backdrop = new Camera(10, 176, playHeight);
    private short[] tileFlags;
    private int mapWidth;
    private int mode;
    public int levelIndex;
    /**
     * Area indices whose per-area lists are drawn this frame; only the first activeCount entries
     * are read.
     */
    private int[] activeIndices = new int[4];
    private int activeCount;
    private Cursor animator;
    private Cursor heroSprite;
    private byte[] counters3 = new byte[16];
    private int stateFlags;
    private int cooldown;
    /**
     * Per effect kind, entries 1 and 2 give the frame width and height; frames sit side by side in
     * blockImages[kind].
     */
    private static final byte[][] blockRects = new byte[][] { { 2, 0, 0, 4 }, { 2, 22, 20, 3 }, { 2, 19, 18, 5 }, { 1, 26, 35, 4 } };
    private Image[] blockImages = new Image[4];
    /**
     * Effect records: [kind, x, y, frame column], all in world coordinates.
     */
    private short[][] effects = new short[8][5];
    private byte[] effectIndex = new byte[8];
    // number of live effects listed in effectIndex
    private int effectCount;
    private short[] cursor = new short[4];
    private Image bonusImage;
    private Image cursorImage;
    /**
     * Interleaved x,y offsets forming a loop of 16 points; pendingAction steps through it two
     * entries at a time.
     */
    private static final byte[] swayTable = new byte[] { 0, 6, 3, 9, 6, 10, 10, 11, 13, 11, 16, 11, 19, 10, 22, 9, 25, 6, 22, 2, 19, 1, 15, 0, 12, 0, 9, 0, 6, 1, 3, 2 };
    private int pendingAction;
    private Image[] buttonImages2 = new Image[2];
    /**
     * Indexed by levelIndex; zero selects the linear gauge, nonzero the table-driven gauge.
     */
    private static final byte[] facingSigns = new byte[] { 0, -1, 1 };
    /**
     * (x, y) pairs indexed by |gaugeValue|/3*2; the 26 entries cover |gaugeValue| up to 38, since
     * 38/3 = 12 gives index 24.
     */
    private static final byte[] gaugeOffsets = new byte[] { 0, 0, 2, 0, 4, 1, 6, 1, 8, 2, 9, 2, 10, 3, 11, 3, 12, 4, 13, 5, 14, 6, 15, 7, 16, 8 };
    private Image gaugeFrame;
    private Image currentImage;
    private int gaugeValue;
    private Image bannerImage;
    /**
     * World position of the banner; an x of 0 keeps the banner from being drawn.
     */
    private short cursorX;
    private short cursorY;
    private byte cursorFlags;
    private short[][] entityIndex;
    private short[][] overlayLayer;
    private short[][] effectLayer;
    /**
     * Per levelIndex: the colour of the two outer pixels, then the middle pixel, of
     * three-pixel-wide lines.
     */
    private static final int[][] lineColors = new int[][] { { 8812376, 12497043 }, { 8812376, 12497043 }, { 3626088, 6318465 } };
    private short[][] ladderList;
    private short[][] coinList;
    private short[][] crateList;
    private short[][] cells2;
    private Image[] bigImages = new Image[2];
    private short[][] floorBounds;
    private byte blinkPhase;
    private Image[] exitImages = new Image[2];
    private short[][] bubbleSlots;
    /**
     * Indices into bubbleSlots; -1 marks a free slot.
     */
    private byte[] bubbleIndices = new byte[4];
    // number of slots in bubbleIndices that are not -1
    private int activeBubbles;
    private Image[] arrowImages = new Image[3];
    private short[][] blockSlots;
    private Image[] blockImages2 = new Image[3];
    private int blockRowStart;
    private int blockRowEnd;
    private int animTick;
    private int animPeriod;
    private short[] badges = new short[3];
    private short[][] doorTable;
    private Image[] itemImages = new Image[15];
    private int itemBobOffset;
    /**
     * Particle records [x, y, age]; a negative x marks the slot free, and particleMode counts the
     * live ones.
     */
    private short[][] particlePool = new short[8][3];
    private int particleMode;
    private Image bgImage;
    /**
     * Label records [timer, x, y, ...]; a zero timer marks the slot free, and labelTexts holds
     * each slot's text.
     */
    private short[][] labels = new short[4][4];
    // number of labels whose timer is not zero
    private int labelCount;
    private byte[][] labelTexts = new byte[4][7];
    /**
     * Column 2 is the number of drifting-sprite frames kept at the end of the image arrays; zero
     * turns drifting off for that level or column.
     */
    private static final byte[][] difficultyTable = new byte[][] { { 12, 2, 0 }, { 12, 2, 3 }, { 12, 2, 3 } };
    private short[][][] backgroundLayers = new short[2][][];
    private Image[] spriteImages;
    /**
     * Per layer (0 behind, 1 in front), per area: lists of indices into backgroundLayers.
     */
    private byte[][][] pathIndices = new byte[2][][];
    /**
     * Drifting-sprite records [x, dx, y, dy, frame]; level select uses col*6 + i across 3 columns,
     * play uses the first six.
     */
    private short[][] cellGrid = new short[18][5];
    private int orbitWrapX;
    private int orbitWrapY;
    private int lastViewX;
    private int lastViewY;
    private byte[][] clockBufs = new byte[2][6];
    private short[] clockPos = new short[2];
    private int clockDelay;
    private short[][] enemyList;
    private Image enemyImage;
    /**
     * delayState[0] below zero hides the clock; above 225 it switches the clock to font 1.
     */
    private short[] delayState = new short[2];
    private short[][] marks;
    private Image[] sparkImages = new Image[2];
    private short[][] buttons;
    private Image[] buttonImages3 = new Image[2];
    private Enemy[] enemies;
    private byte[] enemyOrder;
    private int enemyCount;

    /**
     * Chooses the layout from state. Non-play states return early; play states draw the scene and
     * then add overlays by bit.
     */
    public final void paint(Graphics graphics) {
        // Any of bits 0x6100 means a non-play screen. The exact value 256 is the level-select
        // panel; every other match falls through to the plain fill.
        if ((state & 0x6100) != 0) {
            if (state == 256) {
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
                        this_.drawImage(this_.panelImages[4], g, frame * numWidth, 0, numWidth, numHeight, cellX, cellY);
                        // The post-increment compares the index of the cell just drawn, then moves
                        // levelNum on to the next one.
                        if (levelNum++ == selectedIndex) {
                            // tickCount % 6 folded at 3 gives the bounce 0,1,2,3,2,1 for the
                            // selector lift.
                            int offsetY = tickCount % 6;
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
                            this_.drawImage(sprite, g, spriteSize * (tickCount % totalFrames / 3), 0, spriteSize, sprite.getHeight(),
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
                    byte coinCount = difficultyTable[col][2];
                    if (coinCount != 0) {
                        frameCount -= coinCount;
                        int ei = 6;
                        while (ei-- != 0) {
                            short[] coin = this_.cellGrid[col * 6 + ei];
                            int coinX = coin[0] + coin[1];
                            // A sprite leaving left past -maxImageWidth re-enters at the right,
                            // carrying the overshoot. For example, width 59, maxImageWidth 10 and
                            // x -12 give 59 + (-2) = 57. Leaving right restarts at -maxImageWidth.
                            if (coinX <= -this_.maxImageWidth) {
                                coinX = columnWidth[col] + (coinX + this_.maxImageWidth);
                            } else if (coinX >= columnWidth[col]) {
                                coinX = -this_.maxImageWidth;
                            }
                            coin[0] = (short) coinX;
                            int coinY = coin[2] + coin[3];
                            // Once below the screen bottom, the record and the new y are passed to
                            // resetRow instead of being stored directly.
                            if (coinY >= 208) {
                                coinY = -this_.maxImageHeight;
                                resetRow(coin, coinY, col);
                            } else {
                                coin[2] = (short) coinY;
                            }
                            Image coinSprite = this_.panelImages[coin[4] + frameCount];
                            this_.blit(coinSprite, g, coinX + columnX[col], coinY);
                        }
                    }
                    Image dotImg = this_.panelImages[3];
                    // A column's dot uses frame 1 until all five of its levels are unlocked. For
                    // example, with settings[0]=7, column 0 checks 5 > 7 (frame 0) and column 1
                    // checks 10 > 7 (frame 1).
                    int dotFrame = (col + 1) * 5 > settings[0] ? 1 : 0;
                    this_.drawImage(dotImg, g, dotFrame * dotWidth, 0, dotWidth, dotImg.getHeight(), columnX[col] + (columnWidth[col] - dotWidth) / 2, 48);
                }
                // Bit 1 of drawFlags is set before paintItems draws over the panel.
                drawFlags |= 1;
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
        // The scene is drawn when no overlay bits (0x7f80) are set, or when drawFlags bit 1 asks
        // for it under an overlay.
        if ((state & 0x7f80) == 0 || (drawFlags & 1) != 0) {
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
                        // tickCount wraps.
                        if (piece[3] != (short) tickCount) {
                            piece[3] = (short) tickCount;
                            blit(spriteImages[piece[2]], graphics, piece[0] - viewX, piece[1] - top);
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
                                    short[] door = doorTable[entry & 0xff];
                                    short kind = door[2];
                                    // Negative kinds draw nothing. Kinds 0 to 12 draw whole item
                                    // images. Kinds 13 and up draw a quarter of itemImages[14]:
                                    // bit 0 of kind-13 picks the right half and bit 1 the bottom
                                    // half, so kind 16 is the bottom-right quarter.
                                    if (kind >= 0) {
                                        if (kind < 13) {
                                            blit(itemImages[door[2]], graphics, door[0] - viewX,
                                                    door[1] - top + ((n & 1) == 0 ? itemBobOffset : -itemBobOffset));
                                            continue;
                                        }
                                        Image image = itemImages[14];
                                        int halfW = image.getWidth() >> 1;
                                        int halfH = image.getHeight() >> 1;
                                        int quarter = door[2] - 13;
                                        blit(image, graphics, (quarter & 1) == 0 ? 0 : halfW, (quarter & 2) == 0 ? 0 : halfH, halfW, halfH,
                                                door[0] - viewX, door[1] - top + ((n & 1) == 0 ? itemBobOffset : -itemBobOffset));
                                    }
                                    continue;
                                }
                            case 1:
                                {
                                    int frameW = enemyImage.getWidth() / 3;
                                    short[] enemy = enemyList[entry & 0xff];
                                    short enemyState = enemy[2];
                                    int srcX;
                                    // Enemy state 0 uses frame 0, states 1 and below (other than
                                    // 0) use frame 2, and states above 1 use the middle frame.
                                    if (enemyState <= 1) {
                                        srcX = enemyState == 0 ? 0 : frameW << 1;
                                    } else {
                                        srcX = frameW;
                                    }
                                    blit(enemyImage, graphics, srcX, 0, frameW, enemyImage.getHeight(), enemy[0] - viewX, enemy[1] - top);
                                    continue;
                                }
                            case 2:
                                {
                                    short[] bubble = bubbleSlots[entry & 0xff];
                                    // Only bubbles with the timer value 999 are drawn here; all
                                    // other bubbles are drawn by the bubble pass further down.
                                    if (bubble[2] == 999) {
                                        Image image = arrowImages[0];
                                        blit(image, graphics, bubble[0] - (image.getWidth() >> 1) - viewX, bubble[1] - top);
                                    }
                                    continue;
                                }
                            case 3:
                                {
                                    short[] block = blockSlots[entry & 0xff];
                                    short bits = block[2];
                                    int frame;
                                    // Untimed blocks (bits 0x30 clear) cycle on (animTick +
                                    // block[3]) % animPeriod. For example, with blockRowStart 10,
                                    // blockRowEnd 20 and period 30: phases 0-6 give frame 0, 7-9
                                    // frame 1, 10-19 frame 2, and 20-29 frame 1. block[3] staggers
                                    // blocks.
                                    if ((bits & 0x30) == 0) {
                                        int phase = (animTick + block[3]) % animPeriod;
                                        frame = phase < blockRowStart - 3 ? 0 : phase >= blockRowStart && phase < blockRowEnd ? 2 : 1;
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
                                    blit(blockImages2[frame], graphics, block[0] - viewX, block[1] - top);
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
            // 1 of cursorFlags is clear.
            if (cursorX != 0 && cursorX < viewX + 176 && cursorY < viewY + playHeight && cursorX + bannerImage.getWidth() > viewX
                    && cursorY + bannerImage.getHeight() > viewY && (cursorFlags >> 1 & 1) == 0) {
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
                                    if (ladder[3] != (short) tickCount && (lineX = ladder[0] - 1) < viewX + 176
                                            && lineX + 3 > viewX && (y0 = ladder[1]) < viewY + playHeight && (y1 = ladder[2]) > viewY) {
                                        ladder[3] = (short) tickCount;
                                        graphics.setClip(0, 16, 176, playHeight);
                                        int sx = lineX - viewX;
                                        int sy0 = y0 - top;
                                        int sy1 = y1 - top;
                                        // The outer two columns use the first colour and the
                                        // middle column the second.
                                        graphics.setColor(lineColors[levelIndex][0]);
                                        graphics.drawLine(sx, sy0, sx, sy1);
                                        graphics.drawLine(sx + 2, sy0, sx + 2, sy1);
                                        graphics.setColor(lineColors[levelIndex][1]);
                                        graphics.drawLine(sx + 1, sy0, sx + 1, sy1);
                                    }
                                    continue;
                                }
                            case 1:
                                {
                                    short[] coin = coinList[entry & 0xff];
                                    int lineY;
                                    short x0;
                                    short x1;
                                    // The horizontal counterpart: coin[0] is the line's y, and
                                    // coin[1] and coin[2] its x range.
                                    if (coin[3] != (short) tickCount && (lineY = coin[0] - 1) < viewY + playHeight
                                            && lineY + 3 > viewY && (x0 = coin[1]) < viewX + 176 && (x1 = coin[2]) > viewX) {
                                        coin[3] = (short) tickCount;
                                        graphics.setClip(0, 16, 176, playHeight);
                                        int sy = lineY - top;
                                        int sx0 = x0 - viewX;
                                        int sx1 = x1 - viewX;
                                        graphics.setColor(lineColors[levelIndex][0]);
                                        graphics.drawLine(sx0, sy, sx1, sy);
                                        graphics.drawLine(sx0, sy + 2, sx1, sy + 2);
                                        graphics.setColor(lineColors[levelIndex][1]);
                                        graphics.drawLine(sx0, sy + 1, sx1, sy + 1);
                                    }
                                    continue;
                                }
                            case 2:
                                {
                                    short[] crate = crateList[entry & 0xff];
                                    if (crate[7] != (short) tickCount) {
                                        crate[7] = (short) tickCount;
                                        // The image is chosen by bit 0x10 of crate[3]; the draw y
                                        // comes from crate[5], not crate[1].
                                        blit(bigImages[(crate[3] & 0x10) == 0 ? 0 : 1], graphics, crate[0] - viewX, crate[5] - top);
                                    }
                                    continue;
                                }
                            case 3:
                                {
                                    short[] cell = cells2[entry & 0xff];
                                    if (cell[7] != (short) tickCount) {
                                        cell[7] = (short) tickCount;
                                        // These records keep their draw x in entry 5 and y in
                                        // entry 0.
                                        blit(bigImages[0], graphics, cell[5] - viewX, cell[0] - top);
                                    }
                                    continue;
                                }
                            case 4:
                                {
                                    short[] mark = marks[entry & 0xff];
                                    if (mark[4] != (short) tickCount) {
                                        mark[4] = (short) tickCount;
                                        Image image = sparkImages[0];
                                        short markX;
                                        int bottom;
                                        short height;
                                        // The bar stands on a bottom 22 pixels below mark[1] and
                                        // shows only the top mark[2] rows of the image, so it
                                        // grows upward, with the cap drawn at its top.
                                        if ((markX = mark[0]) < viewX + 176 && markX + image.getWidth() > viewX
                                                && (bottom = mark[1] + 22) > viewY && bottom - (height = mark[2]) < viewY + playHeight) {
                                            int sx = markX - viewX;
                                            int sy = bottom - top;
                                            blit(image, graphics, 0, 0, image.getWidth(), height, sx, sy - height);
                                            blit(sparkImages[1], graphics, sx, sy - sparkImages[1].getHeight());
                                            // The icon needs one of the 0x70 bits set. It blinks
                                            // four ticks on and four off, but stays lit when
                                            // delayState[0] > 225 or bit 2 of mark[3] is set.
                                            if ((mark[3] & 0x70) != 0
                                                    && (delayState[0] > 225 || (tickCount >> 2 & 1) == 0 || (mark[3] & 2) != 0)) {
                                                blit(buttonImages4[0], graphics, sx + (image.getWidth() - buttonImages4[0].getWidth()) / 2,
                                                        sy - 22 - buttonImages4[0].getHeight() / 2);
                                            }
                                        }
                                    }
                                    continue;
                                }
                            case 5:
                                {
                                    short[] button = buttons[entry & 0xff];
                                    if (button[4] != (short) tickCount) {
                                        button[4] = (short) tickCount;
                                        blit(buttonImages3[button[3]], graphics, button[0] - viewX, button[1] - top);
                                    }
                                    continue;
                                }
                            case 6:
                                {
                                    short[] effect = effectLayer[entry & 0xff];
                                    if (effect[3] != (short) tickCount) {
                                        effect[3] = (short) tickCount;
                                        drawPieces(graphics, effect[1] - viewX, effect[2] - top, effect[0]);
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
            // whether the 36x29 box was on screen. With state bit 0x10 set, y is taken from
            // position instead.
            if ((badges[2] & 0x100) != 0) {
                Image image = itemImages[13];
                short[] badge = badges;
                badge[2] &= ~0x200;
                short badgeX;
                int badgeY;
                if ((badgeX = badge[0]) < viewX + 176 && badgeX + 36 > viewX && (badgeY = badge[1] + itemBobOffset) < viewY + playHeight
                        && badgeY + 29 > viewY) {
                    badge[2] |= 0x200;
                    blit(image, graphics, badgeX - viewX, (state & 0x10) == 0 ? badgeY - top : position);
                }
            }
            if (activeBubbles != 0) {
                int bubblesLeft = activeBubbles;
                int slot = 4;
                while (slot-- != 0) {
                    if (bubbleIndices[slot] >= 0) {
                        short[] bubble = bubbleSlots[bubbleIndices[slot]];
                        int timer = bubble[2];
                        // Timers move only in state 0, so other states freeze bubbles in place. A
                        // positive timer counts down; a zero or negative one stores minus the fall
                        // speed.
                        if (state == 0) {
                            if (timer > 0) {
                                // When the countdown expires, the bubble starts falling with speed
                                // 2 and clears bits 0x4001 of its tile. For example, timer 1
                                // becomes -2; the next frame falls 3 pixels and stores -3, and
                                // speed stops growing at 11.
                                if (--timer == 0) {
                                    timer = -2;
                                    // Tiles are 22 pixels square. For example, x 50, y 100 and
                                    // mapWidth 20 give index 2 + 4*20 = 82.
                                    tileFlags[bubble[0] / 22 + bubble[1] / 22 * mapWidth] &= ~0x4001;
                                }
                            } else {
                                int speed = -timer;
                                if (speed < 11) {
                                    speed++;
                                }
                                // The slot is freed once the bubble lies more than playHeight
                                // below viewY.
                                if ((bubble[1] += speed) - viewY > playHeight) {
                                    bubbleIndices[slot] = -1;
                                    activeBubbles--;
                                }
                                timer = -speed;
                            }
                            bubble[2] = (short) timer;
                        }
                        // Falling bubbles use image 2, timers 1 to 4 image 1, and longer timers
                        // image 0.
                        Image image = arrowImages[timer <= 0 ? 2 : timer < 5 ? 1 : 0];
                        blit(image, graphics, bubble[0] - (image.getWidth() >> 1) - viewX, bubble[1] - top);
                        // The scan stops after activeBubbles live slots have been visited.
                        if (--bubblesLeft == 0) {
                            break;
                        }
                    }
                }
            }
            int particlesLeft = particleMode;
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
                        particleMode--;
                        continue;
                    }
                    blit(bgImage, graphics, stage * 12, 0, 15, 15, particle[0] - 6 - viewX, particle[1] - 7 - top);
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
            graphics.setClip(0, 16, 176, playHeight);
            if (enemyCount != 0) {
                int enemiesLeft = enemyCount;
                while (enemiesLeft-- != 0) {
                    // enemyOrder sets the draw sequence, walked from its last used entry down to
                    // the first.
                    enemies[enemyOrder[enemiesLeft]].paint(graphics);
                }
            }
            if ((state & 0x8000) == 0) {
                int blink;
                // counters3[9] counts down in state 0 and hides the hero on odd values. At zero,
                // stateFlags bit 0x20 is cleared and the hero shown. For example, 3 leads to
                // visible, then hidden, then visible with the flag cleared.
                if ((blink = counters3[9]) != 0 && state == 0) {
                    blink--;
                    boolean visible;
                    if ((counters3[9] = (byte) blink) == 0) {
                        stateFlags &= ~0x20;
                        visible = true;
                    } else {
                        visible = (blink & 1) == 0;
                    }
                    animator.setVisible(visible);
                }
                int heroX = animator.getPosX();
                int heroY = animator.getPosY();
                if (mode == 0 && (poseTable[counters3[0]][3] & 8) != 0) {
                    blit(bonusImage, graphics, heroX - 9 - viewX, heroY + 11 + 1 - 3 - top);
                }
                graphics.setClip(0, 16, 176, playHeight);
                // The animator holds world coordinates. They are swapped for screen coordinates
                // just for paint and restored afterwards, so game logic never sees screen values.
                animator.setPosition(heroX - viewX, heroY - top);
                animator.paint(graphics);
                animator.setPosition(heroX, heroY);
                if (mode == 0) {
                    // heroX is reused as a draw flag. Once cooldown is 75 or less, the HUD bit 8
                    // is marked and the overlay shows only on odd counts, and markCell(0) runs
                    // when cooldown reaches zero.
                    if (cooldown != 0) {
                        heroX = 1;
                        if (--cooldown <= 75) {
                            dirtyFlags |= 8;
                            if (cooldown == 0) {
                                markCell(0);
                            }
                            if ((cooldown & 1) == 0) {
                                heroX = 0;
                            }
                        }
                        if (heroX != 0) {
                            byte pose = poseTable[counters3[0]][0];
                            // The attachment frame and offsets are looked up from the hero's pose
                            // and current sprite frame.
                            byte[] frameData = frameTable[pose][animator.sprite.getFrame()];
                            heroSprite.sprite.setFrame(frameData[0]);
                            // Facing 2 draws untransformed at offset frameData[1]. Otherwise
                            // transform 2 is used, and the offset is mirrored within the pose
                            // width: spriteOffsets[pose][0] - frameData[1] - 10.
                            if (counters3[2] == 2) {
                                heroSprite.setTransform(0);
                                heroX = frameData[1];
                            } else {
                                heroSprite.setTransform(2);
                                heroX = spriteOffsets[pose][0] - frameData[1] - 10;
                            }
                            heroSprite.setSpritePosition(animator.sprite.getX() + heroX - viewX, animator.sprite.getY() + frameData[2] - top);
                            heroSprite.paint(graphics);
                        }
                    }
                    // Four images circle the hero along swayTable, 8 entries (4 points, a quarter
                    // loop) apart. pendingAction moves 2 entries per frame and wraps at 32.
                    if (counters3[0] == 16) {
                        int orbitY = animator.sprite.getY() - top - 14;
                        int orbitX = heroX - viewX - 13;
                        int step = pendingAction;
                        for (int orb = 0; orb < 4; orb++) {
                            Image image = buttonImages2[orb % 2];
                            blit(image, graphics, orbitX + (swayTable[step] - (image.getWidth() >> 1)),
                                    orbitY + (swayTable[step + 1] - (image.getHeight() >> 1)));
                            step += 8;
                            if (step >= swayTable.length) {
                                step -= swayTable.length;
                            }
                        }
                        if ((pendingAction += 2) == swayTable.length) {
                            pendingAction = 0;
                        }
                    }
                    // Two 25x23 frames alternate every two ticks, shifted right to 16 or 7 pixels
                    // by bit 0 of counters3[1].
                    if (counters3[0] == 4 && (stateFlags & 0x800) != 0) {
                        blit(cursorImage, graphics, (tickCount / 2 & 1) == 0 ? 0 : 25, 0, 25, 23,
                                animator.sprite.getX() + ((counters3[1] & 1) != 0 ? 16 : 7) - viewX,
                                animator.sprite.getY() - 17 - top);
                    }
                } else if (counters3[0] == 1) {
                    // The gauge frame sits 34 pixels up-left of the hero and is clamped to the
                    // screen's left edge.
                    if (facingSigns[levelIndex] == 0) {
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
            // Each effect's kind picks its image and frame size from blockRects, and effect[3]
            // selects the frame column.
            int effectsLeft = effectCount;
            while (effectsLeft-- != 0) {
                short[] effect = effects[effectIndex[effectsLeft]];
                short kind = effect[0];
                byte width = blockRects[kind][1];
                byte height = blockRects[kind][2];
                blit(blockImages[kind], graphics, effect[3] * width, 0, width, height, effect[1] - viewX, effect[2] - top);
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
                        if (piece[3] != (short) tickCount) {
                            piece[3] = (short) tickCount;
                            blit(spriteImages[piece[2]], graphics, piece[0] - viewX, piece[1] - top);
                        }
                    }
                }
            }
            // Drifting sprites move by their own velocity plus the camera's movement since the
            // last frame. For example, a camera step of 4 to the right shifts them 4 left.
            if (difficultyTable[levelIndex][2] != 0) {
                int cellIndex = 6;
                int base = spriteImages.length - difficultyTable[levelIndex][2];
                int dx = lastViewX - Camera.viewX;
                int dy = lastViewY - Camera.viewY;
                lastViewX = Camera.viewX;
                lastViewY = Camera.viewY;
                while (cellIndex-- != 0) {
                    short[] cell = cellGrid[cellIndex];
                    int cellX = cell[0] + cell[1] + dx;
                    // Horizontal wrap carries the overshoot across 176 pixels plus orbitWrapX.
                    if (cellX <= -orbitWrapX) {
                        cellX = 176 + (cellX + orbitWrapX);
                    } else if (cellX >= 176) {
                        cellX = -orbitWrapX + (cellX - 176);
                    }
                    cell[0] = (short) cellX;
                    int cellY = cell[2] + cell[3] + dy;
                    // A vertical wrap also hands the record to placeSprite with its new y instead
                    // of storing it directly.
                    if (cellY <= -orbitWrapY) {
                        cellY = playHeight + (cellY + orbitWrapY);
                        placeSprite(cell, cellY);
                    } else if (cellY >= playHeight) {
                        cellY = -orbitWrapY + (cellY - playHeight);
                        placeSprite(cell, cellY);
                    } else {
                        cell[2] = (short) cellY;
                    }
                    blit(spriteImages[cell[4] + base], graphics, cellX, cellY + 16);
                }
            }
            // Clock icon and text; a negative delayState[0] hides them, and values above 225
            // select font 1 instead of font 2.
            if (delayState[0] >= 0) {
                Image image = buttonImages4[0];
                short clockX = clockPos[0];
                drawImage(image, graphics, clockX, 18);
                int font = delayState[0] > 225 ? 1 : 2;
                fonts[font].drawText(graphics, clockX + image.getWidth() + 2, 18 + (image.getHeight() - fonts[font].lineHeight) / 2, clockBufs[0]);
            }
            if (buttonImages4[3] != null) {
                Image image = buttonImages4[3];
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
            if ((state & 0x7f80) == 0) {
                return;
            }
            // The time box is drawn under the first shade. The outer 0x80 block below then shades
            // again before the options and dialog.
            if ((state & 0x80) != 0) {
                drawShade(graphics);
                if ((drawFlags & 4) != 0) {
                    drawTimeBox(graphics);
                }
            }
        }
        if ((state & 0x80) != 0) {
            drawShade(graphics);
            if ((drawFlags & 4) != 0) {
                drawOption(graphics, cursor[0]);
                drawOption(graphics, 3);
            }
            drawDialog(graphics);
        }
        // Bits 0x600 draw the items and stop; bits 0x1800 shade the scene and draw the dialog.
        if ((state & 0x1e00) != 0) {
            if ((state & 0x600) != 0) {
                paintItems(graphics);
                return;
            }
            if ((state & 0x1800) != 0) {
                drawShade(graphics);
                if ((state & 0x1800) != 0) {
                    drawDialog(graphics);
                }
            }
        }
    }

}
