import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {

    /**
     * Visible width in pixels; the camera's right edge is Camera.x plus this value, and that edge
     * is checked against scrollX and used to clamp the player.
     */
    private static final int SCREEN_WIDTH = 176;

    /**
     * Tiles are 22 pixels square, so a pixel coordinate divided by this gives a tile column or
     * row, and the remainder gives the offset inside the tile.
     */
    private static final int TILE_SIZE = 22;

    /**
     * One random bound per level for initSpriteForLevel; the three values add up to 176, the
     * screen width.
     */
    private static final byte[] columnWidth = {59, 58, 59};

    /**
     * Receives Camera.x after each auto-scroll step in updatePlayer.
     */
    private int scrollCap;
    private Image[] itemImages;
    /**
     * Row-major tile grid indexed as column + row * mapColumns; bits 4 and 8 mark the two slope
     * directions, bits 1 and 2 mark floor, and bit 0x400 marks deadly ground when both paired foot
     * points touch it.
     */
    private short[] tileMap;
    private int mapColumns;
    /**
     * Right-hand scroll limit in pixels; the camera is held at scrollX - SCREEN_WIDTH or less.
     */
    private int scrollX;
    /**
     * Selects the row of every per-level table here (frameBounds, footPoints, spriteTypes,
     * LEVEL_DIR, gameScores, columnWidth), so it must stay in 0..2.
     */
    public int currentLevel;

    private Cursor player;

    private int playerX;           // Player X position
    private int playerY;           // Player Y position
    /**
     * The cursor's Y plus the pose offset stored in playerMovements[6].
     */
    private int baseY;
    /**
     * Picks the row of jumpProfiles used for the arc.
     */
    private byte playerForm;
    private byte jumpStep;
    private byte jumpDelay;
    // Jump profiles: pairs of (ticks to hold, pixels per tick)
    private static final byte[][] jumpProfiles = { {4, 5, 2, 4, 1, 3, 1, 2}, {1, 4, 1, 3, 1, 2} };
    // Player state array
    private byte[] playerMovements = new byte[16];
    // Movement/state flags
    private int moveFlags;
    /**
     * Countdown between random pushes in balance mode (LEVEL_DIR 1); reset to 10 after each push.
     */
    private int pushTimer;
    /**
     * Per pose: [0] picks the animation entry in frameBounds and footPoints; [3] & 7 is nonzero
     * only for the airborne poses 3 to 5; [3] & 8 is set for poses 1 and 6 and blocks the left and
     * right keys.
     */
    private static final byte[][] layerWidths =  {  {0, 1, 0, 16},  {3, 1, 0, 40},  {1, 1, 0, 64},  {0, 1, 0, 17},  {3, 1, 0, 33},  {1, 1, 0, 65},  {2, 1, 0, 24}};
    /**
     * Only column 1 is read here, as the boosted target speed for case 1 (2, 0, 2 for levels 0, 1,
     * 2).
     */
    private static final byte[][] spriteTypes = {{3, 2, 4, 3, 3, 3, 3},{2, 0, 3, 2, 0, 2, 2},{3, 2, 4, 3, 3, 3, 3}  };
    /**
     * 0 selects the fuel gauge for pose 1 on level 0, 1 selects the balance gauge on level 2, and
     * -1 on level 1 enables neither.
     */
    private static final byte[] LEVEL_DIR = { 0, -1, 1 };
    /**
     * Only the length is read: 26 >> 1 = 13, so the balance gauge kills the player once
     * |gaugeValue| / 3 >= 13, that is at 39 or more.
     */
    private static final byte[] worldExplosions = {    0, 0, 2, 0, 4, 1, 6, 1, 8, 2, 9, 2, 10, 3, 11, 3, 12, 4, 13, 5, 14, 6, 15, 7, 16, 8};
    /**
     * Fuel from 0 to 100 on level 0; a signed tilt that grows away from zero on level 2.
     */
    private int gaugeValue;

    /**
     * Column 2 is the modulus for sprite[4] in both sprite initialisers.
     */
    private static final byte[][] gameScores = {{12, 2, 0}, {12, 2, 3}, {12, 2, 3}};

    /**
     * Runs one tick: auto-scroll, pose-specific key handling, left and right moves, the jump arc
     * or fall, landing on floors and slopes, then animation. Breaking out of the keys block skips
     * to the animation step, while the early return for flag 0x80 also skips storing the new
     * speed.
     */
    private void updatePlayer() {
        int pose = playerMovements[0];
        byte[] playerAnim = frameBounds[currentLevel][layerWidths[pose][0]];
        // oldX and oldY keep the pre-tick position for collision probes, the scan of rows passed
        // through, and the animation-speed calculation.
        int oldX = playerX = player.getX();
        int oldY = playerY = player.getY();
        baseY = oldY + playerMovements[6];

        // Step the horizontal speed toward its target every 5 ticks
        int oldVx = playerMovements[13];
        // The && makes the countdown tick only while current and target speeds differ, so a speed
        // change takes one step of 1 pixel every 5 ticks.
        if (oldVx != playerMovements[14] && --playerMovements[15] == 0) {
            oldVx += (oldVx < playerMovements[14] ? 1 : -1);
            playerMovements[15] = 5;
        }

        // Flag 0x80 stops all horizontal travel; otherwise the player and the camera move together
        // by the current speed.
        if ((moveFlags & 0x80) == 0 && oldVx != 0) {
            playerX += oldVx;
            int scrollMax = Camera.x += oldVx;
            // Past the scroll limit the camera stops and the sprite box (left edge playerX -
            // anim[2], width anim[0]) is checked against scrollX.
            if (scrollMax + SCREEN_WIDTH > scrollX) {
                Camera.x = scrollX - SCREEN_WIDTH;
                scrollMax = playerX - playerAnim[2];
                if (scrollMax + playerAnim[0] > scrollX) {
                    // Airborne poses are pushed back inside the limit; a grounded player sets the
                    // exit flag and leaves the level once the left edge reaches scrollX.
                    if ((layerWidths[pose][3] & 7) != 0) {
                        playerX = scrollX - playerAnim[0] + playerAnim[2];
                    } else {
                        moveFlags |= 0x4000000;
                        if (scrollMax >= scrollX) {
                            exitLevel();
                        }
                    }
                }
            }
            scrollCap = Camera.x;
        }
        // The exit flag skips all input and collision so the player just walks off-screen.
        keys: if ((moveFlags & 0x4000000) == 0) {
            switch (pose) {
                case 0:
                case 2:
                    if (isKeyDown(2)) {
                        // Probes 11 pixels higher for a head hit, then restores Y, so the check
                        // never moves the player.
                        int savedY = playerY;
                        playerY -= 11;
                        if (headCollision(oldY) == 0) {
                            pose = resetIdle();
                        }
                        playerY = savedY;
                    } else if (isKeyDown(1) && pose == 0) {
                        pose = 6;
                        setPose(6);
                    }
                    break;

                case 1:
                    if (LEVEL_DIR[currentLevel] == 0) {
                        int spriteType = playerMovements[14];
                        int level;
                        // Holding key 16 adds 5 fuel, capped at 100; at 25 or more the target
                        // speed becomes the boosted one, e.g. 20 -> 25 gives target 2 on level 0.
                        if (isKeyDown(16)) {
                            level = gaugeValue;
                            if ((gaugeValue = level + 5) > 100) {
                                gaugeValue = 100;
                            }

                            if (gaugeValue >= 25 && spriteType != spriteTypes[currentLevel][1]) {
                                spriteType = spriteTypes[currentLevel][1];
                            }
                        } else {
                            // Without the key fuel drains by 1: exactly at 25 the target drops one
                            // below boost (at least 1), and at 0 the player dies.
                            if (--gaugeValue == 25) {
                                spriteType = spriteTypes[currentLevel][1] - 1;
                                if (spriteType == 0) {
                                    spriteType = 1;
                                }
                            } else if (gaugeValue == 0) {
                                die(true);
                                pose = playerMovements[0];
                            }
                        }

                        // If the player was already at the old target, the new target is taken at
                        // once instead of stepped every 5 ticks.
                        if (spriteType != playerMovements[14]) {
                            if (playerMovements[14] == oldVx) {
                                oldVx = (byte) spriteType;
                            }

                            playerMovements[14] = (byte) spriteType;
                        }
                    } else if (LEVEL_DIR[currentLevel] == 1) {
                        if (gaugeValue == 0) {
                            // With no tilt the timer runs down; on expiry an even random value
                            // sets flag 0x4000 once, otherwise the tilt starts at -2 or +2.
                            if (pushTimer-- == 0) {
                                int rnd = random.nextInt();
                                if ((rnd & 1) == 0 && (moveFlags & 0x4000) == 0) {
                                    moveFlags |= 0x4000;
                                } else {
                                    gaugeValue = (rnd & 127) < 64 ? -2 : 2;
                                }

                                pushTimer = 10;
                            }
                        } else {
                            // A nonzero tilt grows by 2 per tick away from zero, e.g. 2, 4, 6.
                            gaugeValue += (gaugeValue < 0 ? -2 : 2);
                        }
                        // Key 4 drives the tilt toward negative (4 per tick back to zero when
                        // positive) and key 8 toward positive, so the player counters drift by
                        // pressing against it.
                        if (gaugeValue != 0 || pushTimer < 4) {
                            if ((heldKeys & 4) != 0) {
                                if (gaugeValue > 0) {
                                    if ((gaugeValue -= 4) < 0) {
                                        gaugeValue = 0;
                                    }
                                } else {
                                    --gaugeValue;
                                }
                            } else if ((heldKeys & 8) != 0) {
                                if (gaugeValue < 0) {
                                    if ((gaugeValue += 4) > 0) {
                                        gaugeValue = 0;
                                    }
                                } else {
                                    ++gaugeValue;
                                }
                            }
                        }

                        if (Math.abs(gaugeValue) / 3 >= worldExplosions.length >> 1) {
                            die(true);
                            pose = playerMovements[0];
                        }
                    }
                    break;
                case 6:
                    if ((heldKeys & 1) == 0) {
                        pose = 0;
                        setPose(0);
                    }
                    break;
            }

            // Reloads the bounds because the switch may have changed the pose.
            playerAnim = frameBounds[currentLevel][layerWidths[pose][0]];
            // Clears the moved-right (0x1000) and moved-left (0x2000) flags so they only record
            // this tick.
            moveFlags &= 0xFFFFCFFF;

            // Key 8 adds 2 pixels, but the total gain over oldX, auto-scroll included, is capped
            // at 5; the flag is set only when the screen edge did not clamp the move.
            if ((layerWidths[pose][3] & 8) == 0 && (moveFlags & 0x80) == 0) {
                if ((heldKeys & 8) != 0) {
                    playerX += 2;
                    if (playerX - oldX > 5) playerX = oldX + 5;
                    if ((playerX - playerAnim[2] + playerAnim[0]) - Camera.x > SCREEN_WIDTH) {
                        playerX = Camera.x + SCREEN_WIDTH - playerAnim[0] + playerAnim[2];
                    } else {
                        moveFlags |= 0x1000;
                    }
                } else if ((heldKeys & 4) != 0 && Camera.x + SCREEN_WIDTH < scrollX) {
                    playerX -= 2;
                    if (playerX - playerAnim[2] < Camera.x) {
                        playerX = Camera.x + playerAnim[2];
                    } else {
                        moveFlags |= 0x2000;
                    }
                }
            }

            // A wall hit that leaves the anchor left of the camera kills the player.
            if (oldX != playerX && wallCollision(oldX) != 0 && playerX < Camera.x) {
                die(true);
                pose = playerMovements[0];
            }

            // Jump arc and falling
            if (pose >= 3 && pose <= 5) {
                int flags;
                // The hold count runs out after jumpDelay + 1 ticks, then the step moves to the
                // next pair.
                if (((flags = moveFlags) & 1) != 0 && jumpDelay-- == 0) {
                    if ((flags & 2) == 0) {
                        // Rising advances by one pair; at the end of the profile it steps back and
                        // turns to descending, which walks the pairs back down.
                        if ((jumpStep += 2) == jumpProfiles[playerForm].length) {
                            jumpStep -= 2;
                            flags = moveFlags |= 2;
                        }
                    } else if ((jumpStep -= 2) < 0) {
                        flags = moveFlags &= ~1;
                    }
                    if (jumpStep >= 0) {
                        jumpDelay = jumpProfiles[playerForm][jumpStep];
                    }
                }
                // With form 0, after the first step change the rise goes 4, 3, 2, then the descent
                // 3, 4, 5, 6, since descending adds one pixel to each value.
                if ((flags & 1) != 0) {
                    byte rise = jumpProfiles[playerForm][jumpStep + 1];
                    if ((moveFlags & 2) == 0) {
                        playerY -= rise;
                        if (headCollision(oldY) != 0) {
                            moveFlags |= 2;
                        }
                    } else {
                        playerY += rise + 1;
                    }
                } else if ((flags & 0x80) == 0) {
                    playerY += 6;
                } else {
                    playerY += 7;
                    if (player.sprite.getY() >= Camera.y + Camera.height) {
                        stateFlags |= 0x20;
                    }
                }
                if ((moveFlags & 0x80) != 0) {
                    return;
                }
            }

            // Landing on floors and slopes
            if (oldY <= playerY) {
                // Landing is tested only when the player moved down or stayed level.
                int[] footTiles = new int[2];
                int bottomRow = playerY / TILE_SIZE;
                int startRow = oldY / TILE_SIZE;
                byte landPose = playerMovements[0];
                int landFlags;
                if (((landFlags = moveFlags) & 0x300000) == 0) {
                    int col = playerX / TILE_SIZE;
                    // Scans the anchor column from the starting row down to the new row, beginning
                    // one row higher when Y did not change.
                    for (int row = oldY != playerY ? startRow : startRow - 1; row <= bottomRow; row++) {
                        int index = col + row * mapColumns;
                        if ((tileMap[index] & 0xc) != 0) {
                            int offset = playerX % TILE_SIZE;
                            int slope = tileMap[index] & 4;
                            // Slope surface height inside the tile: e.g. offset 5 in row 3 gives
                            // 66 + 16 = 82 for a bit-4 slope and 66 + 5 = 71 for a bit-8 slope.
                            int surfaceY = row * TILE_SIZE + (slope != 0 ? TILE_SIZE - offset - 1 : offset);
                            if (oldY == playerY || playerY >= surfaceY) {
                                playerY = surfaceY;
                                if (slope != 0) {
                                    moveFlags |= 0x100000;
                                    landPose = 1;
                                    setPose(1);
                                    gaugeValue = LEVEL_DIR[currentLevel] == 0 ? 50 : 0;
                                } else {
                                    moveFlags |= 0x200000;
                                    landPose = 2;
                                    setPose(2);
                                }
                            }
                            // Any slope tile in the path ends the tick's checks, even if its
                            // surface was not yet reached.
                            break keys;
                        }
                    }
                    // Checks the two foot points, index 1 then 0; points 2 and 3 pair with them
                    // for the deadly-ground test.
                    byte[][] points = footPoints[currentLevel][layerWidths[landPose][0]];
                    int n = 2;
                    while (n-- != 0) {
                        footTiles[n] = tileMap[(playerX + points[n][0]) / TILE_SIZE + (playerY + points[n][1]) / TILE_SIZE * mapColumns];
                        // Floor under an airborne foot lands the player in pose 0 on the top of
                        // that tile and ends the jump.
                        if ((footTiles[n] & 3) != 0) {
                            if ((layerWidths[landPose][3] & 7) != 0) {
                                landPose = 0;
                                setPose(0);
                                playerY = (playerY + points[n][1]) / TILE_SIZE * TILE_SIZE;
                                moveFlags &= ~3;
                            }
                            continue;
                        }
                        if ((footTiles[n] & 0x400) != 0 && (tileMap[(playerX + points[n + 2][0]) / TILE_SIZE
                                + (playerY + points[n + 2][1]) / TILE_SIZE * mapColumns] & 0x400) != 0) {
                            die(true);
                            break keys;
                        }
                    }
                    // A grounded pose with no floor under either foot starts a fall in pose 3 with
                    // the descending flag set.
                    if ((layerWidths[landPose][3] & 7) == 0 && (footTiles[0] & 3) == 0 && (footTiles[1] & 3) == 0) {
                        landPose = 3;
                        setPose(3);
                        moveFlags |= 2;
                    }
                } else {
                    // Follow the slope the player is standing on
                    playerY += (landFlags & 0x100000) != 0 ? oldX - playerX : playerX - oldX;
                    // The slope moves Y one pixel per pixel of X, so the anchor must stay on a
                    // tile with the same slope bit.
                    int row = playerY / TILE_SIZE;
                    int mask = (landFlags & 0x100000) != 0 ? 4 : 8;
                    short tile;
                    // Leaving the slope: a bit-8 slope with no floor below starts a fall,
                    // otherwise the player snaps to the row edge in pose 0.
                    if (((tile = tileMap[playerX / TILE_SIZE + row * mapColumns]) & mask) == 0) {
                        moveFlags &= ~0x300000;
                        if (mask == 8 && (tile & 3) == 0) {
                            setPose(5);
                            moveFlags |= 2;
                        } else {
                            // After climbing, the snap uses the next row's top, which is the
                            // bottom edge of the current row.
                            if (playerY < oldY) {
                                row++;
                            }
                            playerY = row * TILE_SIZE;
                            setPose(0);
                        }
                    }
                }
            }
        }

        if (playerMovements[11]-- == 0) {
            // The new frame delay is 5 - dx, at least 0: dx 2 waits 3 ticks, dx 5 or more changes
            // the frame every tick.
            int delay = 2 - (playerX - oldX - 3);
            playerMovements[11] = (byte) (delay >= 0 ? delay : 0);
            player.sprite.nextFrame();
        }
        // Stores the speed stepped or jumped above as the current speed for the next tick.
        playerMovements[13] = (byte) oldVx;
    }

    /**
     * Fills a five-slot sprite record: random X under the screen width, a drift of -1, 0 or 1, the
     * given value in slot 2, 1 in slot 3, and a per-level remainder in slot 4.
     */
    private void initSprite(short[] sprite, int x) {
        int randVal = nextRandom(SCREEN_WIDTH);
        sprite[0] = (short)randVal;
        sprite[2] = (short)x;
        sprite[4] = (short)(randVal % gameScores[this.currentLevel][2]);
        // e.g. a random value of 100 gives 100 % 3 - 1 = 0, and on level 1 slot 4 gets 100 % 3 =
        // 1.
        sprite[1] = (short)(randVal % 3 - 1);
        sprite[3] = 1;
}

    /**
     * Same layout as initSprite, but static, with the level passed in and the random bound taken
     * from columnWidth for that level.
     */
    private static void initSpriteForLevel(short[] sprite, int x, int level) {
        int randVal = nextRandom(columnWidth[level]);
        sprite[0] = (short)randVal;
        sprite[2] = (short)x;
        sprite[4] = (short)(randVal % gameScores[level][2]);
        sprite[1] = (short)(randVal % 3 - 1);
        sprite[3] = 1;
}
}
