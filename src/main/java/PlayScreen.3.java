/*
 * Runs one tick of the in-level game screen, split by the state bitmask into modal overlays and
 * live play. While any overlay bit in 0x7f80 is set, update() only drives transitions, the score
 * tally, the game-over banner and the pause menu, whose confirm path packs the level into
 * savedRecords before switching screens. Otherwise it advances shared animations (tiles, effects,
 * platforms, bars, emitters). It then either runs one scripted phase from the low state bits and
 * returns, or moves the player and resolves pickups, hazards, switches, the exit bonus and enemy
 * contacts. Score goes into lastLevel with per-category entries in rowData, and redraw needs are
 * reported through dirtyFlags.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Every field below persists across ticks; update() reads and advances them, and the save path
 * serializes most of them into savedRecords.
 */
public final class PlayScreen extends Screen {

    /**
     * Tick countdown for the state bit 2 pause; set to 12 after the exit reveal and 25 after a
     * respawn, and the bit is cleared when it reaches zero.
     */
    private int delay;
    /**
     * Left, top, right, bottom rectangle tested with overlaps() against each enemy; its midpoint
     * positions the defeat effect.
     */
    private  int bounds[] = new int[4];
    /**
     * Set to null when the end-of-level transition finishes, so the images can be collected.
     */
    private Image levelImages[];
    // Game-over banner image.
    private Image goImage;
    /**
     * Redraw bits: 1 lives, 4 key timers, 8 coinCount, 0x10 airTimer, 0x20 score, 0x40 ammo;
     * closing a dialog sets it to 128.
     */
    private int dirtyFlags;
    /**
     * Four countdowns, one per key item type 13..16, each set to 50 when that key is taken.
     */
    private byte keyTimers[] = new byte[4];
    /**
     * How many keyTimers entries are still nonzero, so the countdown loop can stop early.
     */
    private int activeTimerCount;
    /**
     * Per layer and entry: {animationFrames index, current frame, ticks left}.
     */
    private byte tileAnimFrames[][][] ;
    /**
     * Frame codes picked from animationFrames for each tileAnimFrames entry, with the same shape
     * per layer.
     */
    private byte frameMaps[][] ;
    /**
     * cameraX, cameraY and cameraZ are saved in record 0; cameraX and cameraY are also the pan
     * target compared with Camera.x and Camera.y.
     */
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private Image spriteImages[];
    /**
     * Per map cell bits: 0x200 item, 0x800 checkpoint, 0x1000 hazard block, 0x2000 switch; indexed
     * col + row * mapWidth.
     */
    private short tileFlags[];
    private int mapWidth;
    /**
     * Zero selects updatePlayer() with the full pickup, trigger and stomp rules; any other value
     * uses updatePosition() and the form-based variants.
     */
    private int mode;
    /**
     * Seeded from selectedItem after the transition and advanced after each finished tally;
     * reaching 15 leaves the level screen.
     */
    private int comboValue;
    /**
     * Index into levelCounts and partLayouts when hazard parts are tested.
     */
    public int activeMenu;
    // Tile rows covered by one view height, rounded up.
    private static final int tilesPerRow = viewHeight / 32 + (viewHeight % 32 == 0 ? 0 : 1);
    /**
     * Number of hazard blocks in one block row; blocks are 8 columns wide and tilesPerRow rows
     * tall.
     */
    private int blocksPerRow;
    /**
     * Row of laneOffsets; only its third entry is read here, as the count of extra bytes in save
     * record 3.
     */
    private byte laneIndex;
    /**
     * Set to 1 once the bonus goal fires triggerEvent(1); afterwards the trigger zone enters state
     * 17 instead of firing event 2.
     */
    private byte eventFlag;
    private static byte laneOffsets[][] = {{0, 0, 0}, {3, 2, 1}, {5, 4, 1}, {7, 4, 3}};
    /**
     * [0] enemy type counted in lane 2, [1] goal count, [2] items counted, [4] enemies counted;
     * [5] and [6] are saved for lane 3.
     */
    private short bonusShorts[];
    /**
     * {min x, max x, exact y} of the zone that fires the trigger event.
     */
    private short triggerZone[] = new short[3];
    private byte bonusLevel;
    private ActorSprite player;
    /**
     * Player position written to the sprite on each play tick after the update method.
     */
    private int posX;
    private int posY;
    /**
     * Compared with the hit box bottom and the enemy's pre-move top to decide a stomp.
     */
    private int drawY;
    private byte jumpState;
    private byte jumpPhase;
    private byte jumpStep;
    private byte jumpTimer;
    private static final byte animTable[][] = {{4, 7, 2, 6, 1, 5, 1, 3}, {1, 6, 1, 4, 1, 3}};
    /**
     * [0],[1] state passed to beginAction, [2] respawn state, [3..6] hit box offsets, [7] and [8]
     * checkpoint cells, [9] set to 50 on respawn, [10] enemy contact cooldown, [13],[14] forms.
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
    private int lastLevel;
    /**
     * ammo is capped at 5 and lives2 at 9 by pickups; lives2 at zero during a death phase starts
     * the game-over sequence.
     */
    private int ammo;
    private int lives2;
    /**
     * Stomp chain count, raised to at most 5 by stomps and without a cap by attacks; enemy points
     * are multiplied by combo + 1.
     */
    private int combo;
    private int actionTimer;
    /**
     * Set to 375 by item type 8, only while zero; while nonzero, hazards and enemy contact do not
     * kill.
     */
    private int coinCount;
    /**
     * Set to 250 by item type 9, only while zero.
     */
    private int airTimer;
    /**
     * Per effect type; [0] is ticks per frame and [3] the frame count read here.
     */
    private static final byte animTable2[][] = {{2, 0, 0, 4}, {2, 31, 29, 3}, {2, 27, 26, 5}, {1, 37, 50, 4}};
    /**
     * Up to 8 effects: [0] type or -1 when free, [3] frame, [4] ticks left.
     */
    private short effects[][] = new short[8][5];
    /**
     * Indices of live effects in play order, compacted each tick; the first effectCount entries
     * are valid.
     */
    private byte effectOrder[] = new byte[8];
    private int effectCount;
    /**
     * Extra loops for a type 3 effect; it ends on a reload that finds this already zero.
     */
    private int bossTicks;
    /**
     * Score entries by category: 0 pickups, 1 enemies, 2 exit bonus; columnCounts holds how many
     * of each.
     */
    private short rowData[][] = new short[3][];
    private int columnCounts[] = new int[3];
    /**
     * Incremented once per plain play tick and saved in record 2.
     */
    private int health;
    /**
     * Tally cursor: [0] row, [1] column, [2] row subtotal, [3] grand total.
     */
    private short cursorState[] = new short[4];
    /**
     * Checkpoints as {column, row, major flag}; actorState[7] and [8] index into it.
     */
    private short cellGrid[][] ;
    /**
     * Keys (col << 7) + row searched with findIndexB to map a checkpoint tile to its cellGrid row.
     */
    private short levelRowA[];
    /**
     * Marker position of the last major checkpoint: 8 px into its tile horizontally, anchorOffset
     * vertically.
     */
    private short anchorX;
    private short anchorY;
    private byte anchorOffset;
    /**
     * Ticks left to show the checkpoint marker, set to 50.
     */
    private byte anchorFlag;
    private int frames;
    private int lastDoorA;
    /**
     * Platforms: [1] min, [2] max, [3] flag bits, [4] wait ticks, [5] position, [6] previous
     * position.
     */
    private short animRows[][];
    /**
     * [0] names the animRows platform that is skipped or driven by flag 0x400000.
     */
    private short animIndex [] = new short[4];
    /**
     * Per-tick step of the animRows platforms.
     */
    private int bossHp;
    /**
     * Second platform set with the animRows row layout, moved by rightSpeed; cachedB[0] names the
     * one skipped.
     */
    private short decoyY[][];
    private short cachedB[] = new short[4];
    private int rightSpeed;
    private byte blink;
    private short chainRows[][];
    private short blockSprites[][];
    /**
     * Cycles 0..counterLimit-1 during play and is saved in record 9.
     */
    private int counter;
    private int counterLimit;
    /**
     * {x, y, bits} of the 51 by 42 exit: bits 0..3 keys held, 0x100 reveal started, 0x200 bonus
     * available.
     */
    private short exitFlags[] = new short[3];
    /**
     * Collectibles with [2] as the item type, or -1 once taken; flameCols holds their (col << 7) +
     * row keys.
     */
    private short items[][];
    private short flameCols[];
    private Image itemImages2[] = new Image[15];
    /**
     * Vertical bob stepped by itemIndexB each tick.
     */
    private int bobOffset;
    private int itemIndexB;
    /**
     * Map cells of the last type 8 and type 9 pickups.
     */
    private short bonusX[] = new short[2];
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
     * [activeMenu][0] is subtracted from a hazard part's type to index partLayouts.
     */
    private static final byte levelCounts[][] = {{12, 2, 0}, {12, 2, 3}, {12, 2, 3}};
    private static final byte partLayouts[][][] = {{{1, 1, 28, 23}, {1, 5, 29, 26}}, {{1, 1, 28, 23}, {1, 5, 29, 26}}, {{1, 1, 28, 23}, {1, 0, 28, 20}}}; // {left, top, right, bottom} hit boxes per menu.
    /**
     * layerData[0] holds hazard parts {x, y, type}; levelBytes[0][block] lists the part indices of
     * each block and flagData[block] their count.
     */
    private short layerData[][][] = new short[2][][];
    private byte levelBytes[][][] = new byte[2][][];
    private byte flagData[];
    /**
     * [2] is a state per entry; when doorTimer expires, 2 reverts to 0 and higher values to 1.
     */
    private short coins[][];
    /**
     * (col << 7) + row of each switch tile; the matching index becomes exitIndex for applyToggle.
     */
    private short enemyKeys [];
    private byte exitIndex;
    private byte doorTimer;
    /**
     * {countdown, exit}: counts down during play and toggles exit hintSlot[1] on reaching zero; -1
     * is idle.
     */
    private short hintSlot[] = new short[2];
    /**
     * Bars with [2] height between 16 and 58 and [3] flag bits, 4 meaning closing.
     */
    private short bonusRects[][];
    /**
     * Indices into bonusRects currently animating; the first rectAnimCount entries are valid.
     */
    private byte removedIds[] = new byte[4];
    private int rectAnimCount;
    private short buttons[][];
    /**
     * Enemies; activeActors lists the actorCount indices updated each tick.
     */
    private ActorBase actors2[];
    private byte activeActors[];
    private int actorCount;


    /**
     * Per-tick handler: menus and dialogs, saving, animations, pickups,
     * enemy collisions and end-of-level flow. Always returns true.
     */
    public final boolean update() {
        // Bits 0x7f80 are overlays: 0x80 dialog, 0x100 transition, 0x200..0x1000 pause pages,
        // 0x2000 and 0x4000 game over. While any is set the level is frozen and this branch ends
        // the tick.
        if ((state & 0x7f80) != 0) {
            if ((state & 0x100) != 0) {
                // A nonzero result means the transition is complete; music keeps playing only for
                // sound group 1, and selectedItem carries into comboValue before the spinner
                // starts.
                if (updateTransition() != 0) {
                    levelImages = null;
                    if (currentSoundGroup != 1) {
                        soundPlayer.stop();
                    }
                    System.gc();
                    comboValue = selectedItem;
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
                } else if (hasKey(16)) {
                    // Dropping savedRecords discards any paused save; the next screen depends on
                    // whether saveData.lookup(lastLevel) is non-negative.
                    savedRecords = null;
                    ((MainCanvas) app).switchScreen(1, (saveData.lookup(lastLevel) >= 0) ? 8 : 2, 0);
                }
            } else if ((state & 0x80) != 0) {
                // dialogFlags bit 4 runs the score tally and bit 2 shows the text box; bit 8 marks
                // the tally as finished.
                if ((dialogFlags & 4) != 0) {
                    // Step through the score rows one entry per tick.
                    while (++cursorState[1] == columnCounts[cursorState[0]]) {
                        // Column -1 lets the next increment land on 0, and empty rows are passed
                        // in the same tick. With counts {2,0,1}, after row 0 the loop skips row 1
                        // at once and adds rowData[2][0]; reaching row 3 turns bit 4 into 8.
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
                        cursorState[2] += value = rowData[cursorState[0]][cursorState[1]];
                        cursorState[3] += value;
                    }
                } else if ((dialogFlags & 2) != 0) {
                    textBox.update();
                }
                // Any soft key closes the dialog; after a tally (bits 4 or 8) it also ends the
                // level, and the 15th comboValue returns to the menu screen instead of starting
                // the next spinner.
                if (getSoftKeyPressed() != 0) {
                    state &= ~0x80;
                    dirtyFlags = 128;
                    if ((dialogFlags & 0xc) != 0) {
                        soundPlayer.fadeOut();
                        releaseAll();
                        if (++comboValue != 15) {
                            startSpinner(0, true);
                        } else {
                            savedRecords = null;
                            ((MainCanvas) app).switchScreen(1, (saveData.lookup(lastLevel) >= 0) ? 8 : 2, 0);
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
                    if (updateTransition() != 0) {
                        // 0 resumes, 1 opens a three-item submenu, 2 shows texts[8], 3 asks
                        // texts[3] as a two-choice prompt with the scroller enabled.
                        switch (selectedItem) {
                            case 0:
                                state &= ~0x1e00;
                                break;
                            case 1:
                                setSoftKeys2(1, 81, 16762475);
                                menuEntries[0] = textEntries[1];
                                menuEntries[1] = textEntries[2];
                                menuEntries[2] = textEntries[3];
                                state = (state & ~0x200) | 0x400;
                                break;
                            case 2:
                                showTextBox(10, 20, 220, 280, 16776677, -1, texts[8]);
                                setSoftKeyLabels(1, -1, 16762475);
                                state = (state & ~0x200) | 0x800;
                                break;
                            case 3:
                                showTextBox(10, 80, 220, 160, 16776677, -1, texts[3]);
                                scroller.setEnabled(true);
                                textBox.clear();
                                setSoftKeyLabels(1, 0, 16762475);
                                state = (state & ~0x200) | 0x1000;
                                break;
                            default:
                                break;
                        }
                    }
                } else if ((state & 0x400) != 0) {
                    // updateMenu() is nonzero when the submenu is left.
                    if (updateMenu() != 0) {
                        setSoftKeys2(2, 81, 16762475);
                        selectedItem = 1;
                        state = (state & ~0x400) | 0x200;
                    }
                } else if ((state & 0x800) != 0) {
                    textBox.update();
                    if (getSoftKeyPressed() != 0) {
                        setSoftKeys2(2, 81, 16762475);
                        selectedItem = 2;
                        state = (state & ~0x800) | 0x200;
                        dirtyFlags = 128;
                    }
                } else if ((state & 0x1000) != 0) {
                    textBox.update();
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
                            // Record 0 (21 bytes): comboValue, state as an int at 1, then shorts
                            // for delay, Camera position, pan target and anchor from offset 5 to
                            // 19.
                            byte bo[] = (savedRecords[0] = new byte[21]);
                            bo[0] = (byte) comboValue;
                            writeInt(state, bo, 1);
                            writeShort((short) delay, bo, 5);
                            writeShort((short) Camera.x, bo, 7);
                            writeShort((short) Camera.y, bo, 9);
                            writeShort((short) cameraX, bo, 11);
                            writeShort((short) cameraY, bo, 13);
                            writeShort((short) cameraZ, bo, 15);
                            writeShort(anchorX, bo, 17);
                            writeShort(anchorY, bo, 19);
                            // Record 1 (37 bytes): nine actorState bytes, flags at 9, player
                            // position at 13 and 15, jump bytes 17..20, score at 21, counters
                            // 25..33, facing 34, frames 35, lastDoorA 36.
                            byte bo2[] = (savedRecords[1] = new byte[37]);
                            bo2[0] = actorState[0];
                            bo2[1] = actorState[1];
                            bo2[2] = actorState[7];
                            bo2[3] = actorState[8];
                            bo2[4] = actorState[9];
                            bo2[5] = actorState[10];
                            bo2[6] = actorState[13];
                            bo2[7] = actorState[14];
                            bo2[8] = actorState[15];
                            writeInt(flags, bo2, 9);
                            writeShort((short) player.getPosX(), bo2, 13);
                            writeShort((short) player.getPosY(), bo2, 15);
                            bo2[17] = jumpPhase;
                            bo2[18] = jumpStep;
                            bo2[19] = jumpTimer;
                            bo2[20] = jumpState;
                            writeInt(lastLevel, bo2, 21);
                            bo2[25] = (byte) ammo;
                            bo2[26] = (byte) lives2;
                            bo2[27] = (byte) combo;
                            writeShort((short) actionTimer, bo2, 28);
                            writeShort((short) coinCount, bo2, 30);
                            writeShort((short) airTimer, bo2, 32);
                            bo2[34] = (byte) (player.isFlipped() ? 1 : 0);
                            bo2[35] = (byte) frames;
                            bo2[36] = (byte) lastDoorA;
                            // Record 2: three counts, health as an int at 3, then each score entry
                            // as a short; counts {3,1,0} give 7 + 4 * 2 = 15 bytes.
                            byte bo3[] = (savedRecords[2] = new byte[(columnCounts[0] + columnCounts[1] + columnCounts[2]) * 2 + 7]);
                            bo3[0] = (byte) columnCounts[0];
                            bo3[1] = (byte) columnCounts[1];
                            bo3[2] = (byte) columnCounts[2];
                            writeInt(health, bo3, 3);
                            int i = 7;
                            for (int i2 = 0; i2 < 3; i2++) {
                                for (int i3 = 0; i3 < columnCounts[i2]; i3++) {
                                    writeShort(rowData[i2][i3], bo3, i);
                                    i += 2;
                                }
                            }
                            // Length is 1 plus laneOffsets[laneIndex][2]: lane 0 stores only
                            // eventFlag, lanes 1 and 2 add one counter byte, lane 3 adds a byte
                            // and a short for 4 bytes.
                            byte bo4[] = (savedRecords[3] = new byte[1 + laneOffsets[laneIndex][2]]);
                            bo4[0] = eventFlag;
                            if (laneIndex == 1) {
                                bo4[1] = (byte) bonusShorts[2];
                            } else if (laneIndex == 2) {
                                bo4[1] = (byte) bonusShorts[4];
                            } else if (laneIndex == 3) {
                                bo4[1] = (byte) bonusShorts[5];
                                writeShort(bonusShorts[6], bo4, 2);
                            }
                            // Record 4: two bonusX shorts, then a presence bitmap rounded up to
                            // whole bytes; 10 items need (10 + 7) / 8 = 2 bytes, 6 in all.
                            byte bo5[] = (savedRecords[4] = new byte[4 + ((items.length + 7) / 8)]);
                            for (int i2 = 0; i2 < 2; i2++) {
                                writeShort(bonusX[i2], bo5, i2 * 2);
                            }
                            // One bit per item that is still present.
                            int i5 = 0;
                            for (int i4 = 4; i4 < bo5.length; i4++) {
                                byte b = 0;
                                // i5 runs on across bytes, so bit i3 of byte i4 stands for item
                                // (i4 - 4) * 8 + i3; taken items have [2] at -1 and leave their
                                // bit clear.
                                for (int i3 = 0; i3 < 8 && i5 < items.length; i5++, i3++) {
                                    if (items[i5][2] >= 0) {
                                        b |= 1 << i3;
                                    }
                                }
                                bo5[i4] = b;
                            }
                            // Record 5 stores exitFlags[2] at offset 3; bytes 0..2 keep the zero a
                            // new array starts with.
                            byte bo6[] = (savedRecords[5] = new byte[5]);
                            writeShort(exitFlags[2], bo6, 3);
                            if (decoyY != null) {
                                // Record 6: cachedB[0], then 6 bytes per platform: flag byte, wait
                                // byte, position and previous position as shorts.
                                byte bo7[] = (savedRecords[6] = new byte[1 + decoyY.length * 6]);
                                bo7[0] = (byte) cachedB[0];
                                i = 1;
                                for (int i6 = 0; i6 < decoyY.length; i6++) {
                                    bo7[i] = (byte) decoyY[i6][3];
                                    bo7[i + 1] = (byte) decoyY[i6][4];
                                    writeShort(decoyY[i6][5], bo7, i + 2);
                                    writeShort(decoyY[i6][6], bo7, i + 4);
                                    i += 6;
                                }
                            }
                            if (animRows != null) {
                                // Record 7 uses the same 6-byte layout for animRows, led by
                                // animIndex[0].
                                byte bo8[] = (savedRecords[7] = new byte[1 + animRows.length * 6]);
                                bo8[0] = (byte) animIndex[0];
                                i = 1;
                                for (int i7 = 0; i7 < animRows.length; i7++) {
                                    bo8[i] = (byte) animRows[i7][3];
                                    bo8[i + 1] = (byte) animRows[i7][4];
                                    writeShort(animRows[i7][5], bo8, i + 2);
                                    writeShort(animRows[i7][6], bo8, i + 4);
                                    i += 6;
                                }
                            }
                            if (chainRows != null) {
                                i5 = 0;
                                // Record 8: bitmap of chainRows entries whose [2] equals 999.
                                byte bo9[] = (savedRecords[8] = new byte[(chainRows.length + 7) / 8]);
                                for (int i4 = 0; i4 < bo9.length; i4++) {
                                    byte b = 0;
                                    for (int i3 = 0; i3 < 8 && i5 < chainRows.length; i5++, i3++) {
                                        if (chainRows[i5][2] == 999) {
                                            b |= 1 << i3;
                                        }
                                    }
                                    bo9[i4] = b;
                                }
                            }
                            if (blockSprites != null) {
                                // Record 9: counter, then one byte per block, or three when bits 2
                                // or 4 are set; five blocks with two of those give 2 + 3 + 6 = 11
                                // bytes.
                                int i8 = 0;
                                i5 = blockSprites.length;
                                while (i5-- != 0) {
                                    if ((blockSprites[i5][2] & 6) != 0) {
                                        i8++;
                                    }
                                }
                                byte bo10[] = (savedRecords[9] = new byte[2 + ((blockSprites.length - i8) + i8 * 3)]);
                                writeShort((short) counter, bo10, 0);
                                i = 2;
                                for (i5 = 0; i5 < blockSprites.length; i5++) {
                                    if ((blockSprites[i5][2] & 6) == 0) {
                                        bo10[i++] = (byte) blockSprites[i5][2];
                                    } else {
                                        // Bit 0x80 marks the long form so a reader can tell a
                                        // 3-byte entry from a 1-byte one.
                                        bo10[i] = (byte) (blockSprites[i5][2] | 0x80);
                                        writeShort(blockSprites[i5][3], bo10, i + 1);
                                        i += 3;
                                    }
                                }
                            }
                            if (bonusRects != null) {
                                // Record 10 uses the same scheme: one flag byte, or the flag with
                                // 0x80 plus a height byte while bits 2 or 4 are set.
                                int i9 = 0;
                                i5 = bonusRects.length;
                                while (i5-- != 0) {
                                    if ((bonusRects[i5][3] & 6) != 0) {
                                        i9++;
                                    }
                                }
                                byte bo11[] = (savedRecords[10] = new byte[(bonusRects.length - i9) + (i9 * 2)]);
                                i = 0;
                                for (i5 = 0; i5 < bonusRects.length; i5++) {
                                    short s3;
                                    if (((s3 = bonusRects[i5][3]) & 6) != 0) {
                                        bo11[i++] = (byte) (s3 | 0x80);
                                        bo11[i++] = (byte) bonusRects[i5][2];
                                    } else {
                                        bo11[i++] = (byte) s3;
                                    }
                                }
                            }
                            if (coins != null) {
                                // Record 11: exitIndex, hint countdown short, hint exit byte, then
                                // one state byte per coins entry.
                                byte bo12[] = (savedRecords[11] = new byte[4 + coins.length]);
                                bo12[0] = exitIndex;
                                writeShort(hintSlot[0], bo12, 1);
                                bo12[3] = (byte) hintSlot[1];
                                i = 4;
                                for (i5 = 0; i5 < coins.length; i5++) {
                                    bo12[i++] = (byte) coins[i5][2];
                                }
                            }
                            if (buttons != null) {
                                i5 = 0;
                                // Record 12: bitmap of buttons whose [3] is nonzero.
                                byte bo13[] = (savedRecords[12] = new byte[(buttons.length + 7) / 8]);
                                for (int i4 = 0; i4 < bo13.length; i4++) {
                                    byte b = 0;
                                    for (int i3 = 0; i3 < 8 && i5 < buttons.length; i5++, i3++) {
                                        if (buttons[i5][3] != 0) {
                                            b |= 1 << i3;
                                        }
                                    }
                                    bo13[i4] = b;
                                }
                            }
                            if (actors2 != null) {
                                // Record 13: sizes are summed first so one buffer holds every
                                // actor, and writeState() returns the offset where the next actor
                                // starts.
                                i5 = actors2.length;
                                int i10 = 0;
                                while (i5-- != 0) {
                                    i10 += actors2[i5].getStateSize();
                                }
                                savedRecords[13] = new byte[i10];
                                i5 = 0;
                                for (i = 0; i < actors2.length; i++) {
                                    i5 = actors2[i].writeState(savedRecords[13], i5);
                                }
                            }
                            ((MainCanvas) app).switchScreen(1, 2, 0);
                        } else {
                            setSoftKeys2(2, 81, 16762475);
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
        if (hasKey(96)) {
            setSoftKeys2(2, 81, 16762475);
            state |= 0x200;
            return true;
        }
        // Animated tiles
        int i = tileAnimFrames.length;
        while (i-- != 0) {
            if (tileAnimFrames[i] != null) {
                int i2 = tileAnimFrames[i].length;
                while (i2-- != 0) {
                    byte b;
                    // The post-decrement makes a reload value n last n + 1 ticks. For
                    // animationFrames[b] = {3, 2, f0, f1, f2} each frame shows 3 ticks, cycling
                    // f0, f1, f2, and frameMaps receives the code.
                    if (tileAnimFrames[i][i2][2]-- == 0) {
                        tileAnimFrames[i][i2][2] = animationFrames[b = tileAnimFrames[i][i2][0]][1];
                        if (++tileAnimFrames[i][i2][1] == animationFrames[b][0]) {
                            tileAnimFrames[i][i2][1] = 0;
                        }
                        frameMaps[i][i2] = animationFrames[b][2 + tileAnimFrames[i][i2][1]];
                    }
                }
            }
        }
        if (activeTimerCount != 0) {
            i = 4;
            // Scans slots 3 down to 0 but stops once activeTimerCount running timers were seen; a
            // timer reaching zero lowers the count, and each running one sets redraw bit 4.
            for (int i11 = activeTimerCount; i-- != 0 && i11 != 0; ) {
                if (keyTimers[i] != 0) {
                    if (--keyTimers[i] == 0) {
                        activeTimerCount--;
                    }
                    i11--;
                    dirtyFlags |= 4;
                }
            }
        }
        if (anchorFlag != 0) {
            anchorFlag--;
        }
        // Effect animations; finished ones drop out of effectOrder.
        int count = effectCount;
        int i12 = 0;
        // i12 is the write index: surviving entries are copied forward in order. A type 0 effect,
        // reloaded with 2 ticks per frame, advances every second tick and frees its slot on the
        // fourth advance; type 3 loops instead and ends on a reload with bossTicks already zero,
        // also clearing state 0x8000.
        for (int i13 = 0; i13 < count; i13++) {
            short s5[] = effects[effectOrder[i13]];
            if (--s5[4] == 0) {
                short type;
                s5[4] = (short) animTable2[type = s5[0]][0];
                if (type == 3 && bossTicks-- == 0) {
                    s5[0] = -1;
                    effectCount--;
                    state &= ~0x8000;
                    continue;
                }
                if (++s5[3] == animTable2[type][3]) {
                    if (type != 3) {
                        s5[0] = -1;
                        effectCount--;
                        continue;
                    }
                    s5[3] = 0;
                }
            }
            effectOrder[i12++] = effectOrder[i13];
        }
        // Moving platforms of the first kind
        short animSkip = (state != 0 && (flags & 0x400000) != 0) ? animIndex[0] : (short) -1;
        if (animRows != null) {
            int i14 = animRows.length;
            while (i14-- != 0) {
                if (i14 != animSkip) {
                    short row[];
                    // [6] keeps last tick's position before [5] moves, so a waiting platform shows
                    // no change between the two.
                    int pos = (row = animRows[i14])[6] = row[5];
                    short s8;
                    // Bit 1 enables movement. Without 0x10 it shuttles: bit 2 moves toward [1],
                    // otherwise toward [2]; at either end the direction flips and 0x20 starts a
                    // 25-tick wait, honored only when bit 8 is set.
                    if (((s8 = row[3]) & 1) != 0) {
                        if ((s8 & 0x10) == 0) {
                            if ((s8 & 0x20) != 0) {
                                if ((s8 & 8) != 0 && row[4]-- != 0) {
                                    continue;
                                }
                                row[3] &= ~0x20;
                            }
                            if ((s8 & 2) != 0) {
                                if ((pos -= bossHp) <= row[1]) {
                                    pos = row[1];
                                    row[3] &= ~2;
                                    row[3] |= 0x24;
                                    row[4] = 25;
                                }
                            } else if ((pos += bossHp) >= row[2]) {
                                pos = row[2];
                                row[3] &= ~4;
                                row[3] |= 0x22;
                                row[4] = 25;
                            }
                        } else if ((flags & 0x400000) != 0 && animIndex[0] == i14) {
                            if ((pos += bossHp) > row[2]) {
                                pos = row[2];
                            }
                        } else if (pos != row[1] && (pos -= bossHp >> 1) < row[1]) {
                            pos = row[1];
                        }
                        row[5] = (short) pos;
                    }
                }
            }
        }
        // Moving platforms of the second kind
        short decoySkip = (state != 0 && (flags & 0x800000) != 0) ? cachedB[0] : (short) -1;
        // Same shuttle rules as animRows, stepped by rightSpeed, without the 0x10 variant.
        if (decoyY != null) {
            int i14 = decoyY.length;
            while (i14-- != 0) {
                if (i14 != decoySkip) {
                    short row[];
                    short s9 = (row = decoyY[i14])[6] = row[5];
                    short s10;
                    if (((s10 = row[3]) & 1) != 0) {
                        if ((s10 & 0x20) != 0) {
                            if ((s10 & 8) != 0 && row[4]-- != 0) {
                                continue;
                            }
                            row[3] &= ~0x20;
                        }
                        int pos;
                        if ((s10 & 2) != 0) {
                            if ((pos = s9 - rightSpeed) <= row[1]) {
                                pos = row[1];
                                row[3] &= ~2;
                                row[3] |= 0x24;
                                row[4] = 25;
                            }
                        } else if ((pos = s9 + rightSpeed) >= row[2]) {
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
        // counterLimit.
        if (state == 0 || (state & 8) != 0) {
            if (++counter == counterLimit) {
                counter = 0;
            }
        }
        // When doorTimer expires, coins entries above 1 revert: 2 becomes 0 and anything higher
        // becomes 1.
        if (doorTimer != 0 && --doorTimer == 0) {
            for (i = coins.length; i-- != 0; ) {
                short s3;
                if ((s3 = coins[i][2]) > 1) {
                    coins[i][2] = (short) ((s3 == 2) ? 0 : 1);
                }
            }
        }
        // Opening and closing bars
        if (rectAnimCount != 0) {
            int animCount = rectAnimCount;
            i12 = 0;
            // Heights move by 4 per tick; a closing bar (bit 4) stops at 16 and gains bit 1, an
            // opening one stops at 58 with bits 0x72 cleared. Finished bars drop out of removedIds
            // by the same forward copy as effects; a closing bar at 24 takes two ticks.
            for (int i15 = 0; i15 < animCount; i15++) {
                short rect[];
                int height = (rect = bonusRects[removedIds[i15]])[2];
                if ((rect[3] & 4) != 0) {
                    height -= 4;
                    if (height <= 16) {
                        rect[2] = 16;
                        rect[3] = (short) (rect[3] & ~4 | 1);
                        rectAnimCount--;
                        continue;
                    }
                } else {
                    height += 4;
                    if (height >= 58) {
                        rect[2] = 58;
                        rect[3] &= ~0x72;
                        rectAnimCount--;
                        continue;
                    }
                }
                rect[2] = (short) height;
                removedIds[i12++] = removedIds[i15];
            }
        }
        // With itemIndexB at 1 or -1 the offset swings between -4 and 3: it climbs 0, 1, 2, 3,
        // turns, falls to -4, and turns again.
        if ((bobOffset += itemIndexB) > 2) {
            itemIndexB = -1;
        } else if (bobOffset < -3) {
            itemIndexB = 1;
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
                    src[3] = (short) path[step + 2];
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
                if (Camera.x != cameraX || Camera.y != cameraY) {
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
                    scrollPos = 24 - itemImages2[13].getHeight() / 2;
                    scrollSpeed = 24;
                    speedLimit = 24;
                    scrollAccel = 4;
                    scrollEnd = 24 + (exitFlags[1] - Camera.y);
                } else if (updateScroll() == 0) {
                    clampScroll();
                    state = (state | 3) & ~0x10;
                    delay = 12;
                }
            } else if ((state & 0x60) != 0) {
                // Out of lives: level resources are released, the game-over images load, and the
                // banner scrolls from minus its height to 194 under state 8192.
                if (lives2 == 0) {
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
                player.setPos((cellGrid[cell][0] << 5) + 16, cellGrid[cell][1] << 5);
                if (mode == 0) {
                    setState(0, actorState[2]);
                    // With a hint countdown running, a 0x20 respawn toggles the hinted exit at
                    // once; if that starts phase 4 the tick ends there, otherwise a 25-tick delay
                    // is queued.
                    if (((state & 0x20) != 0) && hintSlot[0] > 0) {
                        exitIndex = (byte) (hintSlot[1]);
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
                updateStage();
            }
            return true;
        }
        ++health;
        // blink flips every 5 ticks: tickCount 0..4 give 0, 5..9 give 1.
        blink = (byte) ((tickCount / 5 & 1) == 0 ? 0 : 1);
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
                    exitIndex = (byte) (hintSlot[1]);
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
        // b1 keeps the action state from the update, read by the trigger and attack checks below
        // even after setState changes it.
        byte b1 = actorState[0];
        this.player.setPos(posX, posY);
        // The camera follows except in the other mode with flag 0x80.
        if (mode == 0 || (flags & 0x80) == 0) {
            clampScroll();
            updateViewport();
        }
        // hitBox comes from the offsets in actorState[3..6], and dividing by 32 gives the tile
        // span: posX 100 with offsets 4 and 27 covers x 104..127, column 3 only.
        int firstCol = (hitBox[0] = posX + actorState[3]) / 32;
        int lastCol = (hitBox[2] = posX + actorState[5]) / 32;
        int row = (hitBox[1] = posY + actorState[4]) / 32;
        int lastRow = (hitBox[3] = posY + actorState[6]) / 32;
        if (mode == 0) {
            // Standing exactly at triggerZone[2] inside the x range in states up to 6 fires event
            // 2 once, or with eventFlag set enters state 17; flag 0x4000000 latches until the
            // player leaves the x range.
            if (posX >= triggerZone[0]
                    && posX <= triggerZone[1]) {
                if (posY == triggerZone[2]
                        && b1 <= 6) {
                    if (eventFlag == 0) {
                        if ((flags & 0x4000000) == 0) {
                            triggerEvent(2);
                        }
                    } else if (mode == 0
                            && b1 <= 6) {
                        b1 = 17;
                        setState(17, bonusLevel);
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
                        short s19;
                        // Keys pack (col << 7) + row. A major checkpoint (cellGrid[2] nonzero)
                        // becomes actorState[7] and shows the marker for 50 ticks with sound 9; a
                        // minor one only updates [8].
                        if (((s19 = tileFlags[cell]) & 0x800) != 0) {
                            int i19 = findIndexB(levelRowA, (short) ((col << 7) + row));
                            if (cellGrid[i19][2] != 0) {
                                if (actorState[7] != i19) {
                                    actorState[7] = (byte) i19;
                                    anchorX = (short) ((cellGrid[i19][0] << 5) + 8);
                                    anchorY = (short) ((cellGrid[i19][1] << 5) + anchorOffset);
                                    anchorFlag = 50;
                                    soundPlayer.playSound(9, 1);
                                }
                            } else if (actorState[8] != i19) {
                                actorState[8] = (byte) i19;
                            }
                        }
                        // i22 is the sound: 3 by default, 4 for specials, 100 for a silent pickup,
                        // -1 when the item is refused and stays on the map.
                        if ((s19 & 0x200) != 0) {
                            short item[] = items[findIndex(flameCols, (short) ((col << 7) + row))];
                            int i22 = 3;
                            short s20;
                            // Types 13..16 set bit type - 13 in exitFlags[2]; all four with no
                            // other bit gives 15, which scrolls to the exit and starts phase 0x10.
                            if ((s20 = item[2]) > 12) {
                                i22 = 4;
                                int i21;
                                if ((exitFlags[2] |= 1 << (i21 = item[2] - 13)) == 15) {
                                    scrollToRect(exitFlags[0], exitFlags[1], 51, 42);
                                    state |= 0x10;
                                }
                                keyTimers[i21] = 50;
                                activeTimerCount++;
                                dirtyFlags |= 4;
                            } else if (s20 > 9) {
                                i22 = 4;
                                if (++bonusShorts[2] == bonusShorts[1]) {
                                    triggerEvent(1);
                                    eventFlag = 1;
                                    i22 = 100;
                                }
                                if (bonusShorts[1] > 1) {
                                    refreshCounter(1);
                                }
                            } else if (s20 > 5) {
                                i22 = -1;
                                if (s20 == 6) {
                                    if (ammo != 5) {
                                        ammo++;
                                        dirtyFlags |= 0x40;
                                        i22 = 4;
                                    }
                                } else if (s20 == 7) {
                                    if (lives2 != 9) {
                                        lives2++;
                                        dirtyFlags |= 1;
                                        i22 = 4;
                                    }
                                } else {
                                    if (s20 == 8) {
                                        if (coinCount == 0) {
                                            coinCount = 375;
                                            dirtyFlags |= 8;
                                            i22 = 4;
                                            bonusX[0] = (short) cell;
                                        }
                                    } else if (s20 == 9 && airTimer == 0) {
                                        airTimer = 250;
                                        dirtyFlags |= 0x10;
                                        i22 = 4;
                                        bonusX[1] = (short) cell;
                                    }
                                    if (mode == 0 && i22 >= 0) {
                                        spawnEffect(3, posX, posY);
                                    }
                                }
                            }
                            // A taken item pops up at its tile center and adds
                            // itemScoreTable[type] to the score and rowData[0]; type 4 adds 200.
                            // Clearing 0x200 and setting [2] to -1 keeps it gone and clear in the
                            // save bitmap.
                            if (i22 >= 0) {
                                if (i22 < 100) {
                                    soundPlayer.playSound(i22, 1);
                                }
                                int i21 = (col << 5) + 16;
                                int i25 = (row << 5) + 16;
                                addPopup(i21, i25, zeroBytes);
                                short s21;
                                if ((s21 = itemScoreTable[s20]) != 0) {
                                    addLabel(i21, i25, s21, 0);
                                    lastLevel += s21;
                                    rowData[0][columnCounts[0]++] = s21;
                                    dirtyFlags |= 0x20;
                                }
                                tileFlags[cell] &= ~0x200;
                                item[2] = -1;
                            }
                        } else if ((s19 & 0x1000) != 0) {
                            // Hazards apply only without flag 0x20 and with coinCount at zero. The
                            // tile's block is found (column 17 is block column 2), and each part
                            // listed for it is tested with its layout box offset by the part's
                            // position; none hitting leaves the tile, one hitting calls kill().
                            if ((flags & 0x20) == 0
                                    && coinCount == 0) {
                                int i26 = col / 8 + row / tilesPerRow * blocksPerRow;
                                int i27 = flagData[i26];
                                short regionX;
                                short regionY;
                                byte layout[];
                                do {
                                    if (i27-- == 0) {
                                        break tile;
                                    }
                                    short part[] = layerData[0][levelBytes[0][i26][i27]];
                                    regionX = part[0];
                                    regionY = part[1];
                                    layout = partLayouts[activeMenu][part[2] - levelCounts[activeMenu][0]];
                                } while (!hitsPlayer(regionX + layout[0], regionY + layout[1], regionX + layout[2], regionY + layout[3]));
                                kill(false);
                            }
                        } else if ((s19 & 0x2000) != 0) {
                            // A switch tile sets 0x10000000; when flag 8 is armed it is consumed,
                            // the tile key is searched in enemyKeys (-1 if absent), and that index
                            // is toggled.
                            flags |= 0x10000000;
                            if ((flags & 8) != 0) {
                                flags &= ~8;
                                int key = (col << 7) + row;
                                int i26 = enemyKeys.length;
                                while (i26-- != 0
                                        && enemyKeys[i26] != key) {
                                }
                                exitIndex = (byte) i26;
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
                && (exitX = exitFlags[0]) <= hitBox[2]
                && exitX + 51 > hitBox[0]
                && (exitY = exitFlags[1]) <= hitBox[3]
                && exitY + 42 > hitBox[1]) {
            exitFlags[2] &= ~0x300;
            exitX += 25;
            exitY += 21;
            addPopup(exitX, exitY, offsetTable);
            addLabel(exitX, exitY, 1000, 0);
            lastLevel += 1000;
            rowData[2][columnCounts[2]++] = 1000;
            dirtyFlags |= 0x20;
            soundPlayer.playSound(4, 1);
        }
        if (actors2 != null) {
            if (actorState[10] != 0) {
                actorState[10]--;
            }
            // bl allows contact only after the 4-tick cooldown and without flag 0x80; a kill that
            // sets 0x80 turns it off for the rest of this tick.
            boolean bl = (actorState[10] == 0) && (flags & 0x80) == 0;
            for (i = actorCount; i-- != 0; ) {
                ActorBase actorBase = actors2[activeActors[i]];
                if ((actorBase.flags & 2) != 0) continue;
                // s22 is the enemy top before move(), so a stomp compares against where it was.
                short s22 = actorBase.top;
                actorBase.move();
                // Contact counts only for enemies with bits 2 and 4 clear whose box overlaps
                // bounds.
                if ((actorBase.flags & 6) == 0 && bl
                        && overlaps(bounds, actorBase.left, actorBase.top, actorBase.right, actorBase.bottom)) {
                    // i28: 0 undecided, 1 player hurt, 2 enemy defeated; i29 is the label value.
                    // Action states 12 and 13 or flag 0x40 defeat on touch.
                    int i28 = 0;
                    int i29 = 0;
                    if (mode == 0
                            && (b1 == 12
                            || b1 == 13
                            || (flags & 0x40) != 0)) {
                        i28 = 2;
                    }
                    if (i28 == 0) {
                        // Landing on top of the enemy from above.
                        if ((flags & 2) != 0 && drawY < hitBox[3] && drawY <= s22 && hitBox[3] >= actorBase.top) {
                            actorState[10] = 4;
                            flags |= 0x2000000;
                            if (mode != 0) {
                                startWalk();
                                i28 = 2;
                                soundPlayer.playSound(7, 1);
                            } else {
                                // In mode 0 a stomp bounces; enemies without bit 8 raise combo up
                                // to 5 and show it as a label without being defeated, while bit 8
                                // enemies hurt the player.
                                beginAction(actorState[0], actorState[1]);
                                if ((actorBase.flags & 8) == 0) {
                                    if (combo < 5) {
                                        i29 = (++combo + 1) | 0x1000000;
                                    }
                                    soundPlayer.playSound(8, 1);
                                } else {
                                    i28 = 1;
                                }
                            }
                        } else {
                            i28 = 1;
                        }
                    }
                    // Contact hurts only while coinCount is zero.
                    if (i28 == 1 && coinCount == 0) {
                        kill(false);
                        if ((flags & 0x80) != 0) {
                            bl = false;
                        }
                    } else if (i28 != 0) {
                        // In lane 2 each defeat of type bonusShorts[0] counts toward the goal.
                        if (laneIndex == 2 && actorBase.getType() == bonusShorts[0]) {
                            if (++bonusShorts[4] == bonusShorts[1]) {
                                triggerEvent(1);
                                eventFlag = 1;
                            }
                            refreshCounter(1);
                        }
                        actorBase.reset();
                        spawnEffect(1, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1] + ((bounds[3] - bounds[1]) >> 1));
                        if (mode == 0
                                && (flags & 0x40) != 0) {
                            combo++;
                        }
                        // Points scale by combo + 1: 100 points at combo 2 give 300, stored in
                        // rowData[1]; the label shows the base points, with 0x2000000 marking a
                        // combo.
                        lastLevel += rowData[1][columnCounts[1]++] = (short) ((i29 = actorBase.points) * (combo + 1));
                        if (combo != 0) {
                            i29 |= 0x2000000;
                        }
                        dirtyFlags |= 0x20;
                    }
                    if (i29 != 0) {
                        addLabel(actorBase.left + ((actorBase.right - actorBase.left) >> 1), actorBase.top, i29, i29 > 0 ? 1 : 2);
                    }
                }
            }
        }
        return true;
    }
}
