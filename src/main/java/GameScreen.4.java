/**
 * Runs one frame of movement for the key-driven sprite held in animator. It derives a state from
 * counters3[0] and a direction from counters3[1], then applies input, collision and timing. The
 * position comes from animator and may be replaced by a carrier taken from crateList, cells2 or
 * floorBounds. It then branches on the state: ground walking and idling, ladder climbing, ledge
 * hanging, scripted exit, and a table-driven jump that can be caught by ladders or ledges it
 * crosses. It finishes by advancing the sprite animation, easing maxIndex, and storing targetX for
 * the next call's crossing tests. stateFlags carries the flag bits between calls.
 */
public final class GameScreen extends DialogMenuScreen {
    private int events;
    /**
     * The cap that maxIndex climbs toward. It is static and not final, so it is shared by every
     * instance.
     */
    private static int maxSpeed2 = 104;
    /**
     * Rises by 6 per call while flag 0x1000 is set and key bit 1 is held, and otherwise falls by
     * 16 to a floor of 0; for example, 100 becomes 106 and is clamped to 104.
     */
    private int maxIndex;
    /**
     * A row-major grid of 22-pixel cells, indexed as column + row * mapWidth.
     */
    private short[] tileFlags;
    private int mapWidth;
    private int levelWidth; // in pixels
    /**
     * Checked only in state 17, where 2 sends the sprite off the right edge and any other value
     * sends it off the left.
     */
    private byte direction;
    private Cursor animator;
    private int posX;
    private int posY;
    private int counter;
    /**
     * Indexed by ammo like jumpTables; the entry is the rise budget used to lengthen a held jump
     * in state 9.
     */
    private short[] jumpLimits = new short[jumpTables.length];
    private byte animTimer;
    /**
     * Selects the jumpTables row and the jumpLimits entry, so it must stay in the range 0..2.
     */
    private byte ammo;
    private byte animStep; // step along the jump table array
    /**
     * Counts down the calls left before animStep moves to the next pair; a pair advances on the
     * call where it was already 0.
     */
    private byte animDelay;
    /**
     * Each row holds (delay, rise) pairs at even/odd indices. The rows differ only in the first
     * delay (6, 4, 3), so the 5-pixel rise lasts longer before it drops to 4, 3 and then 2.
     */
    private static final byte[][] jumpTables = {
        {6, 5, 1, 4, 1, 3, 1, 2,},
        {4, 5, 1, 4, 1, 3, 1, 2,},
        {3, 5, 1, 4, 1, 3, 1, 2,}
    };
    /**
     * Indexes used here: [0] state, [1] dir, [2] facing for offsets (2 or otherwise), [6] added to
     * startY, [11] animation countdown, [12] idle repeats, [13] eased speed, [15] easing
     * countdown.
     */
    private byte[] counters3 = new byte[16];
    /**
     * Bit 0x10000000 is cleared at the end of every call, so it only affects the first call after
     * it is set.
     */
    private int stateFlags;
    private int facing;
    /**
     * A countdown shared by several states: 125 idle frames, 25 per later idle stage and blink
     * toggle, and 12 after the sprite hides in state 11.
     */
    private int offsetA;
    /**
     * While nonzero, it multiplies walk speed by 1.5, climbs 3 pixels instead of 2, and emits
     * trail sprites. At 75 or below it sets events bit 0x10, and on reaching 0 it calls
     * markCell(1).
     */
    private int boostTimer;
    private short[] ladderKeys;
    private short[][] ladderList; // [[centre,top,bottom],..]
    private int countA; // ladder list index
    /**
     * The tile index whose ladderList entry countA currently holds, so findCell runs only when the
     * scanned cell changes.
     */
    private int lastSlopeRow;
    /**
     * The posX of the previous call shifted 5 pixels toward the facing side; the ladder test uses
     * it as the old leading edge.
     */
    private int targetX;
    private short[] coinKeys;
    /**
     * Looked up through coinKeys with the key (row << 7) + column; an entry is [level, left,
     * right], as the ledge test reads it.
     */
    private short[][] coinList;
    /**
     * The coinList entry for cell lastCoinY; state 8 also reads it to clamp posX.
     */
    private int combo;
    private int lastCoinY;
    private short[][] crateList;
    private short[] hitCacheA = new short[4];
    private short[][] cells2;
    private short[] hitCacheB = new short[4];
    private short[][] floorBounds;
    private byte blinkPhase;
    private int floorIndex;
    
    /**
     * Applies movement for one frame; everything is read from and written back to fields, and
     * there is no return value.
     */
    private void updateMovement() {
        int sc = 1; // odd => next animator frame; even => previous frame; 0 => no change
        int state = counters3[0];
        int dir = counters3[1];
        // Cleared here and set again only by the idle paths, so the idle-sequence bit 0x400
        // survives only across consecutive idling frames (see the end of the method).
        stateFlags &= ~0x200;
        int startX = posX = animator.getX();
        int startY = posY = animator.getY();
        // When one of the three carrier bits is set, the position is pinned to the carrier before
        // any input is applied, with 0x400000 checked first.
        if ((stateFlags & 0x1c00000) != 0) {
            if ((stateFlags & 0x400000) != 0) {
                startY = posY = crateList[hitCacheA[0]][5];
            }
            else if ((stateFlags & 0x800000) != 0) {
                // Moves with the carrier by the difference of its [5] and [6] entries rather than
                // taking an absolute position.
                startX = posX += (cells2[hitCacheB[0]][5] - cells2[hitCacheB[0]][6]);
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
        counter = startY + counters3[6];
        // With 0x80 set, input is ignored: state 11 waits, state 16 holds still, and every other
        // state only falls.
        if ((stateFlags & 0x80) == 0) {
            int speed = frameData[state][2];
            if (boostTimer != 0) {
                if (--boostTimer <= 75) {
                    events |= 0x10;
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
                if ((state != 6 && (keys & 0xc) != 0) || (state == 6 && (keys & 0x30000) != 0)) {
                    if ((keys & 0x10004) != 0) {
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
                // counters3[15] runs out and reloads 4, so going from 0 to -4 takes four steps
                // about four calls apart.
                if ((stateFlags & 0x8000000) != 0 && speed != counters3[13]) {
                    counters3[15] = (byte) ((byte) (counters3[15] - 1));
                    if (counters3[15] == 0) {
                        counters3[15] = 4;
                        counters3[13] += (speed > counters3[13] ? 1 : -1);
                    }
                    speed = counters3[13];
                }
                if (speed != 0) {
                    posX += speed;
                    moveHorizontal(startX);
                }
                // Stored even without easing, so easing always starts from the last speed that was
                // applied.
                counters3[13] = (byte) speed;
            }
            // Grounded states are re-derived from collision first; only states 0 to 5 reach the
            // action checks.
            if (state <= 5 && (state = moveAndCollide(startX, startY)) <= 5) {
                if (state != 5) {
                    if (isHeld(16)) {
                        state = 12;
                        setState(state, dir);
                    }
                    else if (state == 0) {
                        if (isHeld(1)) {
                            if ((stateFlags & 0x10000000) != 0) {
                                stateFlags |= 8;
                            } else {
                                stateFlags |= 0x1000;
                            }
                        } else if (isHeld(196608)) {
                            dir = (dir & ~3) | (isHeld(65536) ? 1 : 2);
                            state = 6;
                            setState(state, dir);
                        } else if ((turretCount == 0)) {
                            if ((stateFlags & 0x400) == 0) {
                                stateFlags |= 0x400;
                                counters3[12] = 3;
                                offsetA = 125;
                            }
                            stateFlags |= 0x200;
                            if (--offsetA == 0) {
                                state = 2;
                                setState(state, dir);
                                offsetA = 25;
                            }
                        }
                    }
                    else if (state == 2) {
                        stateFlags |= 0x200;
                        if (--offsetA == 0) {
                            if (--counters3[12] == 0) {
                                state = 3;
                                setState(state, dir);
                                offsetA = 25;
                            }
                            else {
                                state = 0;
                                setState(state, dir);
                                offsetA = 125;
                            }
                        }
                    }
                    else if (state == 4) {
                        if (--offsetA == 0) {
                            offsetA = 25;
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
                if ((keys & 2) != 0) {
                    hitFlags |= 2;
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
                if ((stateFlags & 4) != 0 && isHeld(1)) {
                    hitFlags |= 1;
                    state = 9;
                    setState(state, dir);
                    stateFlags |= 2;
                } else {
                    if ((keys & 2) != 0) {
                        if (isHeld(12)) {
                            hitFlags |= (keys & 0xe);
                            int dir2 = (dir & ~3);
                            state = 9;
                            beginAction(state, dir = dir2 | ((keys & 4) != 0 ? 1 : 2));
                            hitFlags |= (keys & 0xe);
                        } else {
                            // Climbing; the clamp keeps posY at least 13 below the ladder top, so
                            // a top of 44 stops posY at 57.
                            posY -= (boostTimer != 0 ? 3 : 2);
                            short newY;
                            if ((newY = ladderList[countA][1]) > posY - 13) { // clamp to ladder head
                                posY = newY - -13;
                            }
                            stateFlags &= ~4;  
                        }
                    } else if ((keys & 1) != 0) {
                        sc = 2;
                        posY += (boostTimer != 0 ? 3 : 2);
                        short newY;
                        // Descending stops at bottom - 10. This sets bit 4, so a further hold can
                        // drop off, and it records key bit 1 in pendingFlags.
                        if ((newY = ladderList[countA][2]) < posY + 10) {
                            posY = newY - 10;
                            stateFlags |= 4;
                            pendingFlags |= 1;
                        }
                    }
                    else if (isHeld(4)) {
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
                    else if (isHeld(8)) {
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
                // State 8 clamps posX to 6 pixels inside the current coinList span, checking only
                // the side being moved toward; with a right edge of 200, a posX of 197 becomes
                // 194.
                if (startX < posX) {
                    short limit;
                    if (posX + 6 > (limit = coinList[combo][2])) {
                        posX = limit - 6;
                    }
                } else {
                    short limit;
                    if (startX > posX && posX - 6 < (limit = coinList[combo][1])) {
                        posX = limit + 6;
                    }
                }
                if (isHeld(196609)) {
                    hitFlags |= (keys & 1);
                    state = 9;
                    setState(state, dir);
                    stateFlags |= 2;
                }
                else if (startX == posX) {
                    sc = 0;
                }
            } 
            else if (state == 17) { 
                // Walks 4 pixels per frame toward one side and calls reset2 once the sprite is 10
                // pixels past that edge of the level.
                if (direction == 2) {
                    if ((posX += 4) - 10 >= levelWidth) { // exit right
                        reset2();
                    }
                } else {
                    if ((posX -= 4) + 10 <= 0) { // exit left
                        reset2();
                    }
                }
            }
            else if ((state == 12
                    || state == 13)
                    && isHeld(16)) {
                stateFlags |= 0x100;
            }
            // Every other frame while boosted and moving, a sprite spawns 16 pixels behind the
            // motion (dir bit 2 gives -16) and 5 pixels below posY.
            if (boostTimer != 0 && (frameCounter & 1) == 0 && (state == 1 || state == 6)) {
                spawnSprite(2, posX + ((dir & 2) != 0 ? -16 : 16), posY + 11 - 6);
            }
            // Bit 1 means the jump timing runs from jumpTables; bit 2 means the sprite is
            // descending. Either one marks the airborne path.
            if ((stateFlags & 3) != 0) {
                if (state == 9 && isHeld(16)) {
                    state = 13;
                    setState(state, dir);
                    stateFlags |= 0x10;
                } else if (state != 13 && isHeld(1)) {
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
                            if ((animStep += 2) == jumpTables[ammo].length) { // reached end?
                                animStep -= 2;
                                stateFlags |= 2;
                            }
                        } else if ((animStep -= 2) < 0) { // back before the start?
                            stateFlags &= ~1;
                        }
                        // Guards the index after animStep has stepped back to -2.
                        if (animStep >= 0) {
                            animDelay = jumpTables[ammo][animStep];
                        }
                    }
                }
                if ((stateFlags & 2) == 0) {
                    // animTimer totals the pixels risen; if moveVertical reports a block, the rise
                    // turns into a descent at once.
                    posY -= jumpTables[ammo][animStep + 1];
                    animTimer += jumpTables[ammo][animStep + 1];
                    if (moveVertical(startY) != 0) {
                        stateFlags |= 2;
                    }
                    else if (state == 9) {
                        if (isHeld(2) && (stateFlags & 0x10) == 0) {
                            // Keeping key 2 held turns the jump into state 10 and adds a fifth of
                            // the unused budget to the current delay; a limit of 60 with 25 risen
                            // adds 7 frames.
                            int diff = (jumpLimits[ammo] - animTimer) / 5;
                            state = 10;
                            beginAction(state, dir);
                            animDelay += diff;
                        }
                    }
                }
                else {
                    // While bit 1 is still set, the descent replays the table's rise values as
                    // fall speeds; after that it falls 7 pixels in state 14 and 5 otherwise.
                    posY += ((stateFlags & 1) != 0 ? jumpTables[ammo][animStep + 1] : (state == 14 ? 7 : 5));
                    state = moveAndCollide(startX, startY);
                }
                if ((state == 9 || state == 10) || state == 13) {
                    if (state == 9 && posX == startX) { // no horizontal movement?
                        sc = 0;
                        animator.sprite.setFrame(4);
                    }
                    int dir2 = counters3[2];
                    int newState;
                    scan:
                    {
                        // ladder cells (0x20) passed horizontally during this frame
                        int top2 = posY - 15;
                        int bottom2;
                        // The body spans posY - 15 to posY + 8, and the columns tested run from
                        // the previous leading edge to the current one, 5 pixels toward the facing
                        // side.
                        int bottom2Z = (bottom2 = posY + 8) / 22;
                        int offset = dir2 == 2 ? 5 : -5;
                        int cx;
                        int fromZ = (cx = posX + offset) / 22;
                        int toZ;
                        if ((toZ = (startX + offset) / 22) < fromZ) {
                            int t = fromZ;
                            fromZ = toZ;
                            toZ = t;
                        }
                        for (int cc = fromZ; cc <= toZ; ++cc) {
                            int index;
                            // A cell counts only when both the top and bottom rows of the body
                            // carry the flag.
                            if ((tileFlags[cc + (top2 / 22) * mapWidth] & 0x20) != 0
                                    && (tileFlags[index = cc + bottom2Z * mapWidth] & 0x20) != 0) {
                                if (lastSlopeRow != index) { // another cell: look it up again
                                    // The key packs the column above 7 bits of row, which holds
                                    // only while the row is below 128.
                                    countA = findCell(ladderKeys, (short) ((cc << 7) + bottom2Z));
                                    lastSlopeRow = index;
                                }
                                short[] limits;
                                if ((limits = ladderList[countA])[1] <= top2 && limits[2] >= bottom2) {
                                    short centre = limits[0];
                                    // The grab happens only when this frame's leading edge crossed
                                    // the ladder centre, judged against targetX from the previous
                                    // call.
                                    if (dir2 == 1 ? (cx <= centre && targetX > centre) : (cx >= centre && targetX < centre)) { // passing through?
                                        posX = centre;
                                        // Clearing 0x17 ends the jump's timing, descent and
                                        // related bits before the switch to climbing.
                                        stateFlags &= ~0x17;
                                        setState(7, counters3[1]);
                                        pendingFlags |= keys;
                                        newState = 7;
                                        break scan;
                                    }
                                }
                            }
                        }
                        // ledge cells (0x10) passed vertically during this frame
                        int dx2;
                        int dx1; 
                        if (dir2 == 2) {
                            dx1 = posX - 6;
                            dx2 = posX + 6;
                        } else {
                            dx1 = posX - 6;
                            dx2 = posX - -6;
                        }
                        // The body's horizontal span is posX - 6 to posX + 6.
                        int cz = dx2 / 22;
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
                            if ((tileFlags[dx1 / 22 + (rowBase = row * mapWidth)] & 0x10) != 0
                                    && (tileFlags[index = cz + rowBase] & 0x10) != 0) {
                                if (lastCoinY != index) { // another cell: look it up again
                                    lastCoinY = index;
                                    combo = findCell(coinKeys, (short) ((row << 7) + cz));
                                }
                                short[] coin = coinList[combo];
                                short level = coin[0];
                                // True when the point crossed the level in either direction this
                                // frame, or when it did not move vertically at all; for example,
                                // level 110 is grabbed when moving from 105 to 112, and posY
                                // becomes 117.
                                if ((toY >= fromY || toY < level && fromY >= level) && (toY <= fromY || toY > level && fromY <= level)
                                        && coin[1] <= dx1 && coin[2] >= dx2) {
                                    posY = coin[0] - -7;
                                    stateFlags &= ~0x17;
                                    setState(8, counters3[1]);
                                    newState = 8;
                                    break scan;
                                }
                            }
                        }
                        // If nothing was grabbed, the state is re-read from counters3[0], which
                        // setState may have changed during this frame.
                        newState = counters3[0];
                    }
                    state = newState;
                }
            }
        }
        else if (state == 11) {
            // After the sprite has been hidden, offsetA counts 12 frames before setting action 64
            // or 32 depending on facing.
            if (!animator.isVisible()) {
                sc = 0;
                if (--offsetA == 0) {
                    actions |= ((facing != 0) ? 64 : 32);
                }
            }
        }
        else if (state != 16) {
            // Any other controlled-out state falls 5 pixels per frame and is re-derived from
            // collision.
            posY += 5;
            state = moveAndCollide(startX, startY);
        }
        // counters3[11] holds the frames per animation step, reloaded from frameData[state][1]. An
        // sc of 0 freezes the animation and an even sc plays it backward, as when descending a
        // ladder.
        if (sc != 0 && counters3[11] > 0 && --counters3[11] == 0) {
            counters3[11] = frameData[state][1];
            // When bit 16 of frameData[state][3] is set, reaching the last frame runs the state's
            // end-of-animation transition instead of stepping.
            if ((frameData[state][3] & 16) != 0 && animator.sprite.getFrame() == animator.sprite.getFrameSequenceLength() - 1) {
                if (state == 11) {
                    animator.setVisible(false);
                    offsetA = 12;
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
                    actions |= 0x20;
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
            if ((keys & 1) != 0) {
                if (maxIndex != maxSpeed2 && (maxIndex += 6) >= maxSpeed2) {
                    maxIndex = maxSpeed2;
                }
            } else {
                stateFlags &= ~0x1000;
            }
        } 
        else if (maxIndex != 0 && (maxIndex -= 16) < 0) {
            maxIndex = 0;
        }
        // Without 0x200 set this frame, the idle sequence restarts from scratch on the next idle
        // frame.
        if ((stateFlags & 0x200) == 0) {
            stateFlags &= ~0x400;
        }
        stateFlags &= 0xefffffff;
        targetX = posX + (counters3[2] == 2 ? 5 : -5); // adjust towards face
    }
}
