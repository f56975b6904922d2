/**
 * Advances the player by one tick. It reloads the position from the player actor, applies
 * horizontal speed from menuLayouts and the held key bits, then runs a branch chosen by the state
 * in actorState[0] (idle countdowns, climbing, hanging, jumping, walking out) before stepping the
 * animation and cameraZ. Jumps walk frameSpans in pairs, where an even entry is a hold count for
 * jumpTimer and the following odd entry is the rise per frame. While jumping or falling, the
 * leading edge is tested against tileFlags so the player can latch onto a segment in hSegments or
 * a bar in cellTable; findIndex results are cached in frames/elapsed and lastDoorA/lastDoorB. Bits
 * in flags carry state between ticks, so updatePlayer expects exactly one call per tick.
 */
public final class PlayScreen extends Screen {

    /**
     * Bit 16 is set on every tick that airTimer is at or below 75 after its decrement.
     */
    private int dirtyFlags;

    /**
     * Ceiling for cameraZ. Because it is static, every instance shares it.
     */
    private static int maxDistance = 100;
    /**
     * Rises by 8 per tick while flag 4096 and key bit 1 are held, capped at maxDistance. Otherwise
     * it falls by 24 per tick and is clamped at 0.
     */
    private int cameraZ;

    // Level data arrays
    private short[] tileFlags;
    /**
     * Row stride of tileFlags. A tile index is col + row * mapWidth, with 32-pixel tiles.
     */
    private int mapWidth;
    /**
     * Right edge that state 17 must pass by 15 pixels when bonusLevel is 2.
     */
    private int levelWidth;
    /**
     * A value of 2 sends state 17 rightward; any other value sends it leftward.
     */
    private byte bonusLevel;

    // Player state
    private Actor player;
    /**
     * Working position for this tick, reloaded from player at the start of updatePlayer.
     */
    private int posX, posY;
    /**
     * The sprite's y plus the offset in actorState[6].
     */
    private int drawY;

    /**
     * One entry per frameSpans row. Extending a jump compares this entry with jumpRise.
     */
    private short[] maxJumpOffsets = new short[PlayScreen.frameSpans.length];
    /**
     * Sum of the rises applied while ascending.
     */
    private byte jumpRise;
    /**
     * Selects the frameSpans row used for the current jump.
     */
    private byte animSet;
    /**
     * Even index into the frameSpans row. It moves up by 2 while rising and back down by 2 while
     * falling.
     */
    private byte animStep;
    /**
     * Counts down the hold of the current frameSpans step. The step changes on the tick it reads
     * 0.
     */
    private byte jumpTimer;
    /**
     * Pairs of (hold, rise). For example, row 0 starts with hold 6 and rise 7, so posY drops by 7
     * per tick until that hold runs out. The same pairs are replayed in reverse as fall speeds.
     */
    private static final byte[][] frameSpans = {{6, 7, 1, 6, 1, 4, 1, 3}, {4, 7, 1, 6, 1, 4, 1, 3}, {3, 7, 1, 6, 1, 4, 1, 3}};
    private static final byte[][] animTable = {{4, 7, 2, 6, 1, 5, 1, 3}, {1, 6, 1, 4, 1, 3}};
    /**
     * Slots used here are 0 for state, 1 for direction bits, 2 for facing, 6 for draw offset, 11
     * for frame countdown, 12 for idle repeats, 13 for current speed and 15 for the easing
     * countdown.
     */
    private byte[] actorState = new byte[16];
    private int flags;
    /**
     * When state 11 times out, a non-zero value raises event 64 instead of 32.
     */
    private int ammo;
    /**
     * Shared countdown for the idle sequence (125 or 25 ticks), the toggle in state 4 and the end
     * of state 11.
     */
    private int actionTimer;
    /**
     * While non-zero, speed is multiplied by 1.5 and climbing moves 4 instead of 3. Reaching zero
     * calls markNode(1).
     */
    private int airTimer;

    /**
     * Keys packed as (col << 7) + row. findIndex maps a key to a row of hSegments.
     */
    private short[] hSlopeIndexMap;
    /**
     * Rows are read as [x, upper limit, lower limit] of a vertical segment.
     */
    private short[][] hSegments;
    /**
     * Cached hSegments index, valid for the tile stored in elapsed.
     */
    private int frames;
    /**
     * Tile index that frames was looked up for, which avoids repeating findIndex on the same tile.
     */
    private int elapsed;
    /**
     * The previous tick's leading-edge x, used to detect crossing a segment.
     */
    private int deathTimer;

    /**
     * Packed keys for cellTable, in the same (col << 7) + row form as hSlopeIndexMap.
     */
    private short[] doorKeys;
    /**
     * Rows are read as [y, left end, right end] of a bar.
     */
    private short[][] cellTable;
    /**
     * Cached cellTable index for the tile stored in lastDoorB.
     */
    private int lastDoorA;
    private int lastDoorB;

    private short[][] animRows;
    private short[] animIndex = new short[4];
    private short[][] decoyY;
    private short[] cachedB = new short[4];
    private short[][] doorY;

    private byte blink;
    private int chainCount;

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
        // animRows, an x delta from decoyY, or a doorY height plus blink.
        if ((flags & 0x1c00000) != 0) {
            if ((flags & 0x400000) != 0) {
                int effectIdx = animIndex[0];
                posY = spY = animRows[effectIdx][5];
            } else if ((flags & 0x800000) != 0) {
                int effectIdx = cachedB[0];
                startX = posX += decoyY[effectIdx][5] - decoyY[effectIdx][6];
            } else {
                posY = spY = doorY[chainCount][1] - 6 + (blink != 0 ? 1 : 0);
            }
        }
        drawY = spY + actorState[6];
        // With bit 128 clear, normal control runs. With it set, only state 11's timing or a
        // 7-pixel fall happens.
        if ((flags & 128) == 0) {
            int speed = menuLayouts[animIdx][2];
            if (airTimer != 0) {
                if (--airTimer <= 75) dirtyFlags |= 16;
                if (airTimer == 0) markNode(1);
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
                    if (isKeyDown(16)) {
                        setState(animIdx = 12, dir);
                    } else if (animIdx == 0) {
                        if (isKeyDown(1)) {
                            if ((flags & 0x10000000) != 0)
                                flags |= 0x8;
                            else
                                flags |= 0x1000;
                        } else if (isKeyDown(196608)) {
                            // Keeps the upper direction bits and replaces the low two with the
                            // side pressed.
                            dir = (dir & ~3) | (isKeyDown(65536) ? 1 : 2);
                            setState(animIdx = 6, dir);
                        } else if (holdTimer == 0) {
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
                    inputAction |= 2;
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
                if ((flags & 4) != 0 && isKeyDown(1)) {
                    inputAction |= 1;
                    setState(animIdx = 9, dir);
                    flags |= 2;
                } else {
                    if ((keyBits & 2) != 0) {
                        if (isKeyDown(12)) {
                            inputAction |= keyBits & 14;
                            dir &= ~3;
                            beginAction(9, dir |= ((keyBits & 4) != 0 ? 1 : 2));
                            animIdx = 9;
                            inputAction |= keyBits & 14;
                        } else {
                            // Keeps the top of the box (posY - 18) at or below the segment's upper
                            // limit.
                            posY -= (airTimer == 0 ? 3 : 4);
                            short slopeY = hSegments[frames][1];
                            if (posY - 18 < slopeY) {
                                posY = slopeY - -18;
                            }
                            flags &= ~4;
                        }
                    } else if ((keyBits & 1) != 0) {
                        drawScale = 2;
                        posY += (airTimer == 0 ? 3 : 4);
                        short slopeY = hSegments[frames][2];
                        // Reaching the lower limit sets flag 4, which lets key 1 release the
                        // player on a later tick.
                        if (posY + 15 > slopeY) {
                            posY = slopeY - 15;
                            flags |= 4;
                            hitFlags |= 1;
                        }
                    } else if (isKeyDown(4)) {
                        // A key toward the other side turns the player around. A key toward the
                        // side already faced launches action 9 away.
                        if ((dir & 2) != 0) {
                            setState(animIdx = 7, dir = (dir & ~2) | 1);
                        } else {
                            animIdx = 9;
                            beginAction(9, 1);
                        }
                    } else if (isKeyDown(8)) {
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
                    short ceiling = cellTable[lastDoorA][2];
                    if (posX + 8 > ceiling) {
                        this.posX = ceiling - 8;
                    }
                } else if (startX > posX) {
                    short floor = cellTable[lastDoorA][1];
                    if (posX - 8 < floor) {
                        this.posX = floor + 8;
                    }
                }
                if (isKeyDown(196609)) {
                    inputAction |= keyBits & 1;
                    setState(animIdx = 9, dir);
                    flags |= 2;
                } else if (startX == posX) {
                    drawScale = 0;
                }
            } else if (animIdx == 17) {
                if (bonusLevel == 2) {
                    if ((posX += 5) - 15 >= levelWidth) {
                        finishLevel();
                    }
                } else if ((posX -= 5) + 15 <= 0) {
                    finishLevel();
                }
            } else if ((animIdx == 12 || animIdx == 13) && isKeyDown(16)) {
                flags |= 256;
            }
            // On every other tick, spawns an effect 16 pixels behind the player while it runs.
            if (airTimer != 0 && (frameCounter & 1) == 0 && (animIdx == 1 || animIdx == 6)) {
                spawnEffect(2, posX + ((dir & 2) != 0 ? -16 : 16), posY + 16 - 6);
            }
            // Flag 1 means frameSpans steps are in use; flag 2 means descending.
            if ((flags & 3) != 0) {
                if (animIdx == 9 && isKeyDown(16)) {
                    setState(animIdx = 13, dir);
                    flags |= 16;
                } else if (animIdx != 13 && isKeyDown(1)) {
                    setState(animIdx = 14, dir);
                    flags &= ~1;
                    // Sets descending plus bit 64; state 15 clears bit 64 when its animation ends.
                    flags |= 66;
                }
                if ((flags & 1) != 0 && jumpTimer-- == 0) {
                    if ((flags & 2) == 0) {
                        if ((animStep += 2) == frameSpans[animSet].length) {
                            animStep -= 2;
                            flags |= 2;
                        }
                    } else if ((animStep -= 2) < 0) {
                        flags &= -2;
                    }
                    if (animStep >= 0) {
                        jumpTimer = frameSpans[animSet][animStep];
                    }
                }
                if ((flags & 2) == 0) {
                    posY -= frameSpans[animSet][animStep + 1];
                    jumpRise += frameSpans[animSet][animStep + 1];
                    if (collideVertical(spY) != 0) {
                        flags |= 2;
                    } else if (animIdx == 9 && isKeyDown(2) && (flags & 16) == 0) {
                        // Extra hold comes from the remaining rise over 7. For example, 70 - 28 =
                        // 42 gives 6 more ticks. It is negative if jumpRise exceeds the maximum.
                        int boost = (maxJumpOffsets[animSet] - jumpRise) / 7;
                        beginAction(10, dir);
                        jumpTimer += boost;
                        animIdx = 10;
                    }
                } else {
                    // The fall replays the frameSpans rises, then uses a constant 7, or 10 in
                    // state 14.
                    posY += ((flags & 1) != 0
                            ? frameSpans[animSet][animStep + 1]
                            : (animIdx != 14 ? 7 : 10));
                    animIdx = resolveMove(startX, spY);
                }
                if (animIdx == 9 || animIdx == 10 || animIdx == 13) {
                    if (animIdx == 9 && posX == startX) {
                        drawScale = 0;
                        player.anim.setFrame(4);
                    }
                    int savedDrawY = spY;
                    int savedPosX2 = startX;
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
                    if ((toCol = (savedPosX2 + reach) / 32) < fromCol) {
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
                                if (elapsed != cell) {
                                    // Column 3 and row 5 pack to 389.
                                    frames = findIndex(hSlopeIndexMap, (short) ((fromCol << 7) + bottomRow));
                                    elapsed = cell;
                                }
                                short[] seg;
                                if ((seg = hSegments[frames])[1] <= top && seg[2] >= bottom) {
                                    short segX = seg[0];
                                    // Latches only if segX lies between last tick's edge and this
                                    // tick's edge.
                                    if (facing == 1 ? edgeX <= segX && deathTimer > segX : edgeX >= segX && deathTimer < segX) {
                                        posX = segX;
                                        // -24 clears bits 1, 2, 4 and 16.
                                        flags &= -24;
                                        setState(7, actorState[1]);
                                        hitFlags |= keyBits;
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
                            right = posX - -8;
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
                            int barCell;
                            if ((tileFlags[left / 32 + (rowBase = fromRow * mapWidth)] & 16) != 0 && (tileFlags[barCell = rightCol + rowBase] & 16) != 0) {
                                if (lastDoorB != barCell) {
                                    lastDoorB = barCell;
                                    lastDoorA = findIndex(doorKeys, (short) ((fromRow << 7) + rightCol));
                                }
                                short[] cellEntry;
                                short barY = (cellEntry = cellTable[lastDoorA])[0];
                                // Moving down needs startY < barY <= currentY, and moving up needs
                                // startY > barY >= currentY. Equal heights pass at any bar height.
                                // The bar must also span left to right.
                                if ((startY >= currentY || startY < barY && currentY >= barY) && (startY <= currentY || startY > barY && currentY <= barY)
                                        && cellEntry[1] <= left && cellEntry[2] >= right) {
                                    // Hangs the player 8 pixels below the bar.
                                    posY = cellEntry[0] - -8;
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
            if (!player.isAnimDone()) {
                drawScale = 0;
                if (--actionTimer == 0) {
                    // Raised only on the tick actionTimer reaches 0.
                    pendingEvents |= ammo != 0 ? 64 : 32;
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
            if ((menuLayouts[animIdx][3] & 16) != 0 && player.anim.getFrame() == player.anim.getFrameSequenceLength() - 1) {
                if (animIdx == 11) {
                    player.setLooping(false);
                    actionTimer = 12;
                } else if (animIdx == 12 || animIdx == 13) {
                    // Flag 256 replays state 12 or 13 from frame 0 rather than leaving it.
                    if ((flags & 256) != 0) {
                        flags &= -257;
                        player.anim.setFrame(0);
                    } else {
                        setState(animIdx == 12 ? 0 : 9, dir);
                    }
                } else if (animIdx == 15) {
                    setState(0, dir);
                    flags &= -65;
                } else if (animIdx == 16) {
                    pendingEvents |= 32;
                } else if (animIdx == 3) {
                    setState(4, dir);
                }
            } else if ((drawScale & 1) != 0) {
                player.anim.nextFrame();
            } else {
                player.anim.prevFrame();
            }
        }
        // Flag 4096 is set from the idle branch when key 1 is pressed, and it lasts while key 1
        // stays held.
        if ((flags & 4096) != 0) {
            if ((keyBits & 1) != 0) {
                if (cameraZ != maxDistance && (cameraZ += 8) >= maxDistance) {
                    cameraZ = maxDistance;
                }
            } else {
                flags &= -4097;
            }
        } else if (cameraZ != 0 && (cameraZ -= 24) < 0) {
            cameraZ = 0;
        }
        // Bit 1024 survives only on ticks that set 512, so the idle countdown resets once idling
        // stops.
        if ((flags & 512) == 0) {
            flags &= -1025;
        }
        flags &= -268435457;
        // Saves this tick's leading edge for the next segment-crossing test.
        deathTimer = posX + (actorState[2] == 2 ? 10 : -10);
    }

}
