/*
 * Draws a level summary panel and restores a saved game into the screen's fields. drawTimeBox
 * paints the dialog, the level number and a time box, then calls drawRow for four rows. Both use
 * drawBox for the cells and Digits to fill byte buffers that fonts[1] draws. loadState reads the
 * optionData records in a fixed order, each at fixed or running byte offsets. It only writes into
 * tables, tile flags and objects that must already exist, so the level structures have to be built
 * before it runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends DialogMenuScreen {
    private int doorIndex;
    private Image[] buttonImages4 = new Image[4];
    private int cameraX;
    private int cameraY;
    private int maxIndex;
    /**
     * One entry per map tile, indexed as x / 22 + y / 22 * mapWidth from pixel positions. Other
     * code tests and changes single bits of each entry.
     */
    private short[] tileFlags;
    private int mapWidth;
    private int mode;
    private int level;
    private byte kind;
    private byte hasStart;
    private short[] counters;
    private Cursor animator;
    private int counter;
    private byte animTimer;
    private byte ammo;
    private byte animStep;
    private byte animDelay;
    private byte[] counters3 = new byte[16];
    private int stateFlags;
    private int limitB;
    private int facing;
    private int extraLives;
    private int idleTimer;
    private int offsetA;
    private int cooldown;
    private int boostTimer;
    /**
     * Three saved lists. Their filled lengths come from layerCounts, and drawRow shows each
     * array's full length.
     */
    private short[][] layerData = new short[3][];
    private int[] layerCounts = new int[3];
    private int lastLayer;
    private short[] cursor = new short[4];
    private short cursorX;
    private short cursorY;
    private int countA;
    private int flags;
    private short[][] crateList;
    private short[] hitCacheA = new short[4];
    private short[][] cells2;
    private short[] hitCacheB = new short[4];
    private short[][] bubbleSlots;
    private short[][] blockSlots;
    private int animTick;
    private short[] badges = new short[3];
    private short[][] doorTable;
    private Image[] itemImages = new Image[15];
    private short[] linkCells = new short[2];
    private short[][] enemyList;
    private byte cursorIndex;
    private short[] delayState = new short[2];
    private short[][] marks;
    private byte[] activeSwitches = new byte[4];
    private int markCount;
    private short[][] buttons;
    private Enemy[] enemies;

    private void drawTimeBox(Graphics g) {
        int i;
        // Vertical offset that centres font 0 text in a 23-pixel-high cell.
        int y = (23 - fonts[0].height) / 2;
        byte[] collectibleMask2 = new byte[10];
        this.drawImage(dialogImage, g, 94, 18);
        StringBuffer str = new StringBuffer(texts[0]);
        str.append(this.level + 1);
        String s = str.toString();
        fonts[0].drawString(g, 4 + (this.dialogWidth - fonts[0].stringWidth(s)) / 2, 72, s);
        g.setClip(0, 0, 176, 208);
        GameScreen.drawBox(g, 12, 18, 52, 23);
        GameScreen.drawBox(g, 12, 40, 52, 23);
        g.setColor(0xC8C593);
        g.drawLine(13, 40, 62, 40);
        this.drawImage(this.buttonImages4[0], g, 12 + (52 - this.buttonImages4[0].getWidth()) / 2, 18 + (23 - this.buttonImages4[0].getHeight()) / 2);
        collectibleMask2[2] = 0;
        collectibleMask2[3] = 11;
        // The quotient is stored back into lastLayer. The minutes and seconds below come from that
        // stored value, so 1500 becomes 60, which shows 0 at offset 0 and 1 at offset 3.
        lastLayer /= 25;
        Digits.write(lastLayer % 60, collectibleMask2, 0);
        Digits.write(lastLayer / 60, collectibleMask2, 3);
        fonts[1].drawChars(g, 12 + (52 - fonts[1].charsWidth(collectibleMask2)) / 2, y + 41, collectibleMask2);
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
        this.slotPositions[3] = 208;
        int y = 92 + index * 25;
        int width = this.dialogWidth - 16;
        int textOffsetY = (23 - fonts[0].height) / 2;
        byte[] collectibleMask2 = new byte[10];
        g.setClip(0, 0, 176, 208);
        GameScreen.drawBox(g, 12, y, width, 23);
        g.setColor(0xC8C593);
        // Row 3 is a single label cell, so it has no divider between the icon and count columns.
        if (index != 3) {
            g.drawLine(12 + 46, y + 1, 12 + 46, y + 23 - 2);
        }
        g.drawLine(104, y + 1, 104, y + 23 - 2);
        if (index != 3) {
            // Row 0 uses an item icon, and rows 1 and 2 use button images 1 and 2.
            Image img = index == 0 ? this.itemImages[1] : (index == 1 ? this.buttonImages4[1] : this.buttonImages4[2]);
            this.drawImage(img, g, 12 + (46 - img.getWidth()) / 2, y + (23 - img.getHeight()) / 2);
            Digits.write(this.layerData[index].length, collectibleMask2, 0);
            // Byte 0 gives the offset after the written count. Code 12 goes there as a separator
            // before the second number.
            collectibleMask2[collectibleMask2[0] + 1] = 12;
            // A negative cursor[1] shows as 0. Any other value is shown one higher.
            Digits.write(this.cursor[1] < 0 ? 0 : this.cursor[1] + 1, collectibleMask2, collectibleMask2[0] + 1);
            fonts[1].drawChars(g, 12 + 46 + (46 - fonts[1].charsWidth(collectibleMask2)) / 2, y + textOffsetY, collectibleMask2);
        } else {
            fonts[0].drawString(g, 12 + (46 - fonts[0].stringWidth(texts[1])) / 2, y + textOffsetY, texts[1]);
        }
        // Rows 0–2 show cursor[2], and row 3 shows cursor[3]. The value is centred in the space
        // left after the two 46-pixel columns.
        Digits.write(this.cursor[index != 3 ? 2 : 3], collectibleMask2, 0);
        fonts[1].drawChars(g, 104 + (width - 46 - 46 - fonts[1].charsWidth(collectibleMask2)) / 2, y + textOffsetY, collectibleMask2);
    }

    // Restores the saved game from the option records.
    private void loadState() {
        byte[] data = this.optionData[0];
        // Bits 0x9e00 are always cleared from the restored flag word.
        this.flagWord = this.readInt(data, 1) & ~0x9e00;
        this.doorIndex = this.readShort(data, 5);
        this.cursorX = this.readShort(data, 17);
        this.cursorY = this.readShort(data, 19);
        data = this.optionData[1];
        this.counters3[7] = data[2];
        this.counters3[8] = data[3];
        this.counters3[9] = data[4];
        this.counters3[10] = data[5];
        this.counters3[13] = data[6];
        this.counters3[14] = data[7];
        this.counters3[15] = data[8];
        this.counters3[12] = 3;
        this.ammo = data[17];
        this.animStep = data[18];
        this.animDelay = data[19];
        this.animTimer = data[20];
        // Mode 0 restores a state from two bytes, and any other mode restores only a pose from
        // byte 0.
        if (this.mode == 0) {
            this.setState(data[0], data[1]);
        } else {
            this.setPose(data[0]);
        }
        this.animator.setPosition(this.readShort(data, 13), this.readShort(data, 15));
        this.animator.setVisible(data[34] != 0);
        this.stateFlags = this.readInt(data, 9);
        this.limitB = this.readInt(data, 21);
        this.facing = data[25];
        this.extraLives = data[26];
        this.idleTimer = data[27];
        this.offsetA = this.readShort(data, 28);
        this.cooldown = this.readShort(data, 30);
        this.boostTimer = this.readShort(data, 32);
        this.countA = data[35];
        this.flags = data[36];
        data = this.optionData[0];
        // The player and camera are restored from record 0 before updateScroll2, so the scroll
        // works from the loaded positions.
        this.player.x = this.readShort(data, 7);
        this.player.y = this.readShort(data, 9);
        this.cameraX = this.readShort(data, 11);
        this.cameraY = this.readShort(data, 13);
        this.maxIndex = this.readShort(data, 15);
        this.updateScroll2();
        data = this.optionData[2];
        this.layerCounts[0] = data[0];
        this.layerCounts[1] = data[1];
        this.layerCounts[2] = data[2];
        this.lastLayer = this.readInt(data, 3);
        // Shorts follow byte 7 in layer order with no gaps. For counts 2, 1 and 0, layer 0 reads
        // offsets 7 and 9 and layer 1 reads 11. Each layerData array must hold at least its count.
        int j = 7;
        for (int i = 0; i < 3; ++i) {
            for (int k = 0; k < this.layerCounts[i]; ++k) {
                this.layerData[i][k] = this.readShort(data, j);
                j += 2;
            }
        }
        data = this.optionData[3];
        this.hasStart = data[0];
        // Which counter byte 1 restores depends on kind. Kind 3 also reads a short at offset 2.
        if (this.kind == 1) {
            this.counters[2] = (short)data[1];
        } else if (this.kind == 2) {
            this.counters[4] = data[1];
        } else if (this.kind == 3) {
            this.counters[5] = data[1];
            this.counters[6] = this.readShort(data, 2);
        }
        data = this.optionData[4];
        int liD = 0;
        for (int i = 0; i < 2; ++i) {
            this.linkCells[i] = this.readShort(data, liD + (i << 1));
        }
        // One bit per door; a cleared bit means the door is gone.
        int door = 0;
        // Door bits start at byte 4, after the two link-cell shorts, and go low bit first. A door
        // at (66, 44) with mapWidth 10 clears bit 0x200 on tile 3 + 2 * 10 = 23.
        for (int i = 4; i < data.length; ++i) {
            byte bits = data[i];
            int bit = 0;
            while (bit < 8 && door < this.doorTable.length) {
                if ((bits & 1 << bit) == 0) {
                    this.doorTable[door][2] = -1;
                    this.tileFlags[this.doorTable[door][0] / 22 + this.doorTable[door][1] / 22 * this.mapWidth] &= ~0x200;
                }
                ++door;
                ++bit;
            }
        }
        data = this.optionData[5];
        this.badges[2] = this.readShort(data, 3);
        if (this.cells2 != null) {
            data = this.optionData[6];
            // Byte 0 is a single value, then each entry takes 6 bytes: two signed bytes and two
            // shorts.
            this.hitCacheB[0] = (short)data[0];
            j = 1;
            for (int i = 0; i < this.cells2.length; ++i) {
                this.cells2[i][3] = (short)data[j];
                this.cells2[i][4] = (short)data[j + 1];
                this.cells2[i][5] = this.readShort(data, j + 2);
                this.cells2[i][6] = this.readShort(data, j + 4);
                j += 6;
            }
        }
        if (this.crateList != null) {
            data = this.optionData[7];
            this.hitCacheA[0] = (short)data[0];
            j = 1;
            for (int i = 0; i < this.crateList.length; ++i) {
                this.crateList[i][3] = (short)data[j];
                this.crateList[i][4] = (short)data[j + 1];
                this.crateList[i][5] = this.readShort(data, j + 2);
                this.crateList[i][6] = this.readShort(data, j + 4);
                j += 6;
            }
        }
        // Bubble slots are packed one bit each, like doors. A cleared bit empties the slot and
        // clears flags 0x4001 on its tile.
        if (this.bubbleSlots != null) {
            data = this.optionData[8];
            int slot = 0;
            for (int i = 0; i < data.length; ++i) {
                byte bits = data[i];
                int bit = 0;
                while (bit < 8 && slot < this.bubbleSlots.length) {
                    if ((bits & 1 << bit) == 0) {
                        this.bubbleSlots[slot][2] = 0;
                        this.tileFlags[this.bubbleSlots[slot][0] / 22 + this.bubbleSlots[slot][1] / 22 * this.mapWidth] &= ~0x4001;
                    }
                    ++slot;
                    ++bit;
                }
            }
        }
        if (this.blockSlots != null) {
            data = this.optionData[9];
            this.animTick = this.readShort(data, 0);
            j = 2;
            for (int i = 0; i < this.blockSlots.length; ++i) {
                // Entries have variable length. If the high bit is clear, one byte holds the
                // state. If it is set, the state byte is followed by a short for column 3.
                if ((data[j] & 0x80) == 0) {
                    this.blockSlots[i][2] = (short)data[j];
                    ++j;
                } else {
                    this.blockSlots[i][2] = (short)(data[j] & ~0x80);
                    this.blockSlots[i][3] = this.readShort(data, j + 1);
                    j += 3;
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
        if (this.marks != null) {
            data = this.optionData[10];
            j = 0;
            for (int i = 0; i < this.marks.length; ++i) {
                byte value = data[j];
                this.marks[i][3] = (short)(value & ~0x80);
                // With the high bit clear, only bit 0 is kept and column 2 becomes 11 or 41. With
                // it set, the next byte holds column 2 and the mark's index is added to
                // activeSwitches.
                if ((value & 0x80) == 0) {
                    ++j;
                    this.marks[i][2] = (short)((value & 1) == 0 ? 41 : 11);
                } else {
                    this.marks[i][2] = (short)data[j + 1];
                    j += 2;
                    this.activeSwitches[this.markCount++] = (byte)i;
                }
                // This overwrites the whole flag word of the tile one row above the mark. It
                // becomes 0 when value bit 0 or bit 2 is set, otherwise 2.
                this.tileFlags[this.marks[i][0] / 22 + (this.marks[i][1] / 22 - 1) * this.mapWidth] = (short)((value & 5) != 0 ? 0 : 2);
            }
        }
        if (this.enemyList != null) {
            data = this.optionData[11];
            this.cursorIndex = data[0];
            this.delayState[1] = data[3];
            this.delayState[0] = this.readShort(data, 1);
            // A stored delay of -1 means no clock is running, so updateClock is skipped.
            if (this.delayState[0] != -1) {
                this.updateClock(0);
            }
            j = 4;
            // Each enemyList entry takes one byte, starting at byte 4 after the cursor index and
            // the delay fields.
            for (int i = 0; i < this.enemyList.length; ++i) {
                this.enemyList[i][2] = data[j++];
            }
        }
        if (this.buttons != null) {
            data = this.optionData[12];
            int buttonIndex = 0;
            for (int i = 0; i < data.length; ++i) {
                byte tempByte = data[i];
                // Each button gets one bit, low bit first. The bit is stored in column 3 as 0 or
                // 1.
                for (int bit = 0; bit < 8 && buttonIndex < this.buttons.length; ++bit) {
                    this.buttons[buttonIndex++][3] = (short)((tempByte & 1 << bit) != 0 ? 1 : 0);
                }
            }
        }
        if (this.enemies != null) {
            int stateOffset = 0;
            for (int i = 0; i < this.enemies.length; ++i) {
                // All enemies read from the same buffer, and each call returns where the next one
                // starts. Enemies must therefore be restored in the same order they were saved.
                stateOffset = this.enemies[i].restoreState(this.optionData[13], stateOffset);
            }
        }
    }

}
