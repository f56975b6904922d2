/*
 * Runs the play screen of a MIDP game. addActor fills a fixed pool of eight actor rows. Slot
 * dialogs and a save confirmation are raised through inherited dialog and soft-key helpers, and a
 * stage summary of bordered panels shows a time value and four count rows. restoreState rebuilds
 * the level from savedRecords, reading each record at fixed byte offsets or as bit masks, and
 * re-syncs tileFlags so map tiles match the restored objects. addActor, confirmSave and
 * restoreState all touch the shared stateFlags bits, and confirmSave resets cursorState so the
 * summary counters start from zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen {

    private int x;

    /**
     * Per slot, [0] is a text id offset by 9 into dialogTexts, with -1 meaning the slot shows
     * nothing, and [1] is passed straight to showDialog.
     */
    private byte[][] slotPairs = new byte[3][2];

    private Image[] bodyImages = new Image[4];

    private int cameraX;
    private int cameraY;
    private int cameraZ;
    /**
     * One entry per 32-pixel map tile, row-major with mapWidth tiles per row, so pixel point (px,
     * py) maps to px / 32 + py / 32 * mapWidth.
     */
    private short[] tileFlags;

    private int mapWidth;

    private int mode;

    private int comboValue;

    private byte laneIndex;

    private byte eventFlag;

    private short[] bonusShorts;

    private AnimSprite player;
    private int drawY;

    private byte animStep;
    private byte animSet;
    private byte jumpStep;
    private byte jumpTimer;

    private byte[] actorState = new byte[16];

    private int flags;
    private int lastLevel;
    private int ammo;
    private int lives2;
    private int combo;
    private int actionTimer;
    private int coinCount;
    private int airTimer;

    // Per actor kind: initial column 4 value, width, height, unused
    private static final byte[][] animTable2 = {
        {2, 0, 0, 4},
        {2, 31, 29, 3},
        {2, 27, 26, 5},
        {1, 37, 50, 4},
    };

    /**
     * Eight actor rows: [0] kind, negative when the row is free, [1] and [2] the top-left corner,
     * [3] reset to 0 on spawn, [4] the first column of animTable2.
     */
    private short[][] actors3 = new short[8][5];

    /**
     * Slots of live actors in spawn order; only the first activeActors entries are meaningful.
     */
    private byte[] actorIndex = new byte[8];

    private int activeActors;

    private int bossTicks;

    private short[][] rowData = new short[3][];

    private int[] columnCounts = new int[3];

    private int health;

    /**
     * [1] of -1 makes drawSlotRow show zero, otherwise it shows [1] + 1; [2] feeds the right
     * column of rows 0 to 2 and [3] that of row 3.
     */
    private short[] cursorState = new short[4];

    private short anchorX, anchorY;

    private int frames;

    private int lastDoorA;

    private short[][] animRows;
    private short[] animIndex = new short[4];

    private short[][] decoyY;
    private short[] cachedB = new short[4];

    private short[][] chainRows;

    private short[][] blockSprites;

    private int counter;

    private short[] exitFlags = new short[3];

    private short[][] items;

    private Image[] itemImages2 = new Image[15];

    private short[] bonusX = new short[2];

    private short[][] coins;
    private byte exitIndex;

    private short[] hintSlot = new short[2];

    private short[][] bonusRects;

    private byte[] removedIds = new byte[4];

    private int bonusIndex;

    private short[][] buttons;

    private ActorBase[] actors2;

    /**
     * Spawns an actor centred on (px, py) but stores its top-left corner; does nothing once eight
     * actors are counted as active.
     */
    private void addActor(int kind, int px, int py) {
        if (activeActors == 8) {
            return;
        }

        // Half the table width and height; for kind 1 (31 by 29) these are 15 and 14, so a spawn
        // at (100, 80) is stored at (85, 66).
        int offX = animTable2[kind][1] >> 1;
        int offY = animTable2[kind][2] >> 1;

        if (kind == 3) {
            // Only one actor of this kind at a time
            if ((stateFlags & (1 << 15)) != 0) {
                return;
            }

            // Bit 15 stays set until stateFlags is rewritten; restoreState masks it off and
            // confirmSave overwrites all of stateFlags.
            stateFlags |= 1 << 15;
            bossTicks = 8;

            // For kind 3 the half sizes are 18 and 25, so this leaves x unchanged and moves y up
            // by 1 before the usual offset.
            px -= 18 - offX;
            py -= 26 - offY;
        }

        // The loop below post-decrements, so it tests rows 7 down to 0 and stops on the highest
        // row with a negative kind; it relies on activeActors below 8 meaning such a row exists.
        int slot = 8;

        // Search backwards for a free slot (negative kind)
        while (slot-- != 0 && actors3[slot][0] >= 0) {
        }

        short[] actor = actors3[slot];
        actor[0] = (short) kind;

        actor[1] = (short) (px - offX);
        actor[2] = (short) (py - offY);
        actor[3] = 0;
        actor[4] = (short) animTable2[kind][0];
        actorIndex[activeActors++] = (byte) slot;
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

            stateFlags |= 1 << 7;

            if (index == 1) {
                soundPlayer.play(4, 1);
            }
        }

        setSoftKeys(1, -1, 16762475);
    }

    private void confirmSave() {
        // comboValue is zero-based, so when comboValue is 2 the value stored is 3; a higher stored
        // value is kept.
        if (comboValue + 1 > saveState[0]) {
            saveState[0] = (byte) (comboValue + 1);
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
        stateFlags = 1 << 7;
    }

    private void drawStageSummary(Graphics graphics) {
        // Offset that centres one line of fonts[0] in a 30-pixel panel; a 14-pixel line gives 8.
        int top = (30 - fonts[0].lineHeight) / 2;

        byte[] digits = new byte[10];

        drawImage(dialogImage, graphics, 120, 28);

        StringBuffer buffer = new StringBuffer(dialogTexts[0]);
        buffer.append(comboValue + 1);
        String label = buffer.toString();
        fonts[0].drawText(graphics, (dialogWidth - fonts[0].textWidth(label)) / 2 + 6, 104, label);

        graphics.setClip(0, 0, 240, 320);

        drawPanel(graphics, 26, 30, 62, 30);

        drawPanel(graphics, 26, 59, 62, 30);

        graphics.setColor(13157779);
        graphics.drawLine(27, 59, 86, 59);

        Image image = bodyImages[0];
        drawImage(image, graphics, 26 + (62 - image.getWidth()) / 2, 30 + (30 - image.getHeight()) / 2);

        // These two preset bytes lie between the seconds written at offset 0 and the minutes
        // written at offset 3.
        digits[2] = 0;
        digits[3] = 11;

        // Time shown as minutes and seconds
        CharFont.writeNumber((health /= 25) % 60, digits, 0);
        // The division above writes back into health, so the field keeps the quotient; health 4500
        // becomes 180, giving 0 seconds and 3 minutes.
        CharFont.writeNumber(health / 60, digits, 3);

        fonts[1].drawDigits(graphics, 26 + (62 - fonts[1].digitsWidth(digits)) / 2, top + 60, digits);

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
        viewBounds[3] = 320;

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
            // Row 0 uses item image 1, row 1 body image 1 and row 2 body image 2; row 3 shows a
            // text label instead.
            Image image = row == 0 ? itemImages2[1] : row == 1 ? bodyImages[1] : bodyImages[2];
            drawImage(image, graphics, 26 + (66 - image.getWidth()) / 2, rowY + (30 - image.getHeight()) / 2);

            CharFont.writeNumber(rowData[row].length, digits, 0);
            // digits[0] locates the byte after the first number, where code 12 goes, and the
            // second number is written right after it.
            digits[digits[0] + 1] = 12;

            short cursorCount;
            // The second number comes from cursorState[1] for every row, not from that row's data.
            CharFont.writeNumber((cursorCount = cursorState[1]) < 0 ? 0 : cursorCount + 1, digits, digits[0] + 1);

            fonts[1].drawDigits(graphics, 92 + (54 - fonts[1].digitsWidth(digits)) / 2, rowY + textY, digits);
        } else {
            fonts[0].drawText(graphics, 26 + (66 - fonts[0].textWidth(dialogTexts[1])) / 2, rowY + textY, dialogTexts[1]);
        }

        CharFont.writeNumber(cursorState[row != 3 ? 2 : 3], digits, 0);

        // The right cell spans innerWidth - 120 pixels from x 146; when dialogWidth is 228 that is
        // 68 pixels.
        fonts[1].drawDigits(graphics, 146 + (innerWidth - 66 - 54 - fonts[1].digitsWidth(digits)) / 2, rowY + textY, digits);
    }

    // Restores the level state from the saved records
    private void restoreState() {
        byte[] save0;
        // Mask 0x9e00 drops bits 9 to 12 and 15, so the one-kind-3 limit in addActor is lifted
        // after a restore.
        stateFlags = readInt(save0 = savedRecords[0], 1) & ~0x9e00;
        x = readShort(save0, 5);
        anchorX = readShort(save0, 17);
        anchorY = readShort(save0, 19);

        byte[] save1 = savedRecords[1];
        actorState[7] = save1[2];
        actorState[8] = save1[3];
        actorState[9] = save1[4];
        actorState[10] = save1[5];

        actorState[13] = save1[6];
        actorState[14] = save1[7];
        actorState[15] = save1[8];
        actorState[12] = 3;

        animSet = save1[17];
        jumpStep = save1[18];
        jumpTimer = save1[19];
        animStep = save1[20];

        if (mode == 0) {
            setState(save1[0], save1[1]);
        } else {
            setForm(save1[0]);
        }

        player.setPosition(readShort(save1, 13), readShort(save1, 15));

        player.setMirrored(save1[34] != 0);

        flags = readInt(save1, 9);
        lastLevel = readInt(save1, 21);
        ammo = save1[25];
        lives2 = save1[26];
        combo = save1[27];
        actionTimer = readShort(save1, 28);
        coinCount = readShort(save1, 30);
        airTimer = readShort(save1, 32);

        frames = save1[35];
        lastDoorA = save1[36];

        byte[] save2;
        // Scroll and camera are read from record 0 again; updateViewport runs only after all five
        // are set so it sees the restored values.
        ScreenSize.scrollX = readShort(save2 = savedRecords[0], 7);
        ScreenSize.scrollY = readShort(save2, 9);

        cameraX = readShort(save2, 11);
        cameraY = readShort(save2, 13);
        cameraZ = readShort(save2, 15);

        updateViewport();

        byte[] save3;
        columnCounts[0] = (save3 = savedRecords[2])[0];
        columnCounts[1] = save3[1];
        columnCounts[2] = save3[2];
        health = readInt(save3, 3);

        // Row entries start at byte 7, after the three counts and the int at byte 3, two bytes
        // each; counts 2, 1, 0 send bytes 7 to 10 to group 0 and 11 to 12 to group 1.
        // rowData[group] must already hold that many entries.
        int cursor = 3 + 2 * 2;

        for (int group = 0; group < 3; group++) {
            for (int k = 0; k < columnCounts[group]; k++) {
                rowData[group][k] = readShort(save3, cursor);
                cursor += 2;
            }
        }

        byte[] save4 = savedRecords[3];
        eventFlag = save4[0];

        // Only lanes 1 to 3 restore a bonus value; other lanes leave bonusShorts untouched.
        if (laneIndex == 1) {
            bonusShorts[2] = (short) save4[1];
        } else if (laneIndex == 2) {
            bonusShorts[4] = (short) save4[1];
        } else if (laneIndex == 3) {
            bonusShorts[5] = (short) save4[1];
            bonusShorts[6] = readShort(save4, 2);
        }

        byte[] save5 = savedRecords[4];

        for (int i = 0; i < 2; i++) {
            bonusX[i] = readShort(save5, 2 * i);
        }

        int itemIndex = 0;

        // One bit per item; a cleared bit means the item is gone
        for (int k = 4; k < save5.length; k++) {
            // Item i is bit i % 8 of byte 4 + i / 8, so item 10 is bit 2 of byte 5; a set bit
            // leaves the item as loaded.
            byte bits = save5[k];

            for (int bit = 0; bit < 8 && itemIndex < items.length; itemIndex++, bit++) {
                if ((bits & 1 << bit) == 0) {
                    items[itemIndex][2] = -1;
                    // An item at (70, 100) clears bit 9 of tile 2 + 3 * mapWidth.
                    tileFlags[items[itemIndex][0] / 32 + items[itemIndex][1] / 32 * mapWidth] &= ~(1 << 9);
                }
            }
        }

        byte[] save6 = savedRecords[5];
        exitFlags[2] = readShort(save6, 3);

        if (decoyY != null) {
            byte[] save7 = savedRecords[6];
            cachedB[0] = (short) save7[0];

            // Each row takes six bytes after the leading byte, two single bytes and two shorts
            // into columns 3 to 6, so row 2 starts at byte 13; animRows below uses the same
            // layout.
            int k = 1;
            for (int i = 0; i < decoyY.length; i++) {
                decoyY[i][3] = (short) save7[k];
                decoyY[i][4] = (short) save7[k + 1];
                decoyY[i][5] = readShort(save7, k + 2);
                decoyY[i][6] = readShort(save7, k + 4);

                k += 6;
            }
        }

        if (animRows != null) {
            byte[] save7 = savedRecords[7];
            animIndex[0] = (short) save7[0];

            int k = 1;
            for (int i = 0; i < animRows.length; i++) {
                animRows[i][3] = (short) save7[k];
                animRows[i][4] = (short) save7[k + 1];
                animRows[i][5] = readShort(save7, k + 2);
                animRows[i][6] = readShort(save7, k + 4);

                k += 6;
            }
        }

        if (chainRows != null) {
            byte[] save7 = savedRecords[8];
            int k = 0;

            for (int i = 0; i < save7.length; i++) {
                byte bits = save7[i];

                for (int bit = 0; bit < 8 && k < chainRows.length; k++, bit++) {
                    // A cleared bit zeroes column 2 and removes tile bits 0 and 14 at the row's
                    // position.
                    if ((bits & 1 << bit) == 0) {
                        chainRows[k][2] = 0;
                        tileFlags[chainRows[k][0] / 32 + chainRows[k][1] / 32 * mapWidth] &= ~(0x4001);
                    }
                }
            }
        }

        if (blockSprites != null) {
            byte[] save7 = savedRecords[9];
            counter = readShort(save7, 0);

            int k = 2;
            for (int i = 0; i < blockSprites.length; i++) {
                // High bit set: a 16-bit value follows the state byte
                if ((save7[k] & 1 << 7) == 0) {
                    blockSprites[i][2] = (short) save7[k];
                    k++;
                } else {
                    // The flag is stripped before storing, so entry byte 0x85 stores state 5,
                    // reads a short from the next two bytes and advances 3 instead of 1.
                    blockSprites[i][2] = (short) (save7[k] & ~(1 << 7));
                    blockSprites[i][3] = readShort(save7, k + 1);
                    k += 3;
                }

                // Column 4 already holds a tile index, so bit 6 of the state is copied straight
                // into tile bit 0.
                short tile = blockSprites[i][4];

                if ((blockSprites[i][2] & (1 << 6)) != 0) {
                    tileFlags[tile] |= (1 << 0);
                } else {
                    tileFlags[tile] &= ~(1 << 0);
                }
            }
        }

        if (bonusRects != null) {
            byte[] save7 = savedRecords[10];
            int k = 0;

            for (int i = 0; i < bonusRects.length; i++) {
                byte flag;
                // The low seven bits always go to column 3; with the high bit clear column 2
                // becomes 16 or 58 by bit 0, otherwise it comes from the next byte and the index
                // is queued in removedIds.
                bonusRects[i][3] = (short) ((flag = save7[k]) & ~(1 << 7));

                if ((flag & 1 << 7) == 0) {
                    k++;
                    bonusRects[i][2] = (short) ((flag & 1 << 0) == 0 ? 58 : 16);
                } else {
                    bonusRects[i][2] = save7[k + 1];
                    k += 2;
                    // bonusIndex is not reset here, so indices append after any already queued;
                    // removedIds holds four.
                    removedIds[bonusIndex++] = (byte) i;
                }

                // Replaces the whole tile word one tile row above the rect's point: 0 when bit 0
                // or 2 of the flag is set, otherwise 2.
                tileFlags[bonusRects[i][0] / 32 + (bonusRects[i][1] / 32 - 1) * mapWidth] = (short) ((flag & (1 << 2 | 1 << 0)) != 0 ? 0 : 2);
            }
        }

        if (coins != null) {
            byte[] save7 = savedRecords[11];
            exitIndex = save7[0];
            hintSlot[1] = (short) save7[3];

            // A hint slot of -1 means none; any other value calls refreshCounter(0) after both
            // hint fields are set.
            if ((hintSlot[0] = readShort(save7, 1)) != -1) {
                refreshCounter(0);
            }

            int k = 1 + 3;
            for (int i = 0; i < coins.length; i++) {
                coins[i][2] = (short) save7[k++];
            }
        }

        if (buttons != null) {
            byte[] save7 = savedRecords[12];
            int k = 0;

            for (int i = 0; i < save7.length; i++) {
                byte bits = save7[i];

                // Unlike items and chain rows, every button is rewritten, to 1 for a set bit and 0
                // otherwise.
                for (int bit = 0; bit < 8 && k < buttons.length; bit++) {
                    buttons[k++][3] = (short) ((bits & 1 << bit) != 0 ? 1 : 0);
                }
            }
        }

        if (actors2 != null) {
            int k = 0;

            for (int i = 0; i < actors2.length; i++) {
                // Each actor reads from record 13 at the offset the previous one returned, so the
                // record is consumed in actors2 order.
                k = actors2[i].loadState(savedRecords[13], k);
            }
        }
    }
}
