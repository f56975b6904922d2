/*
 * Advances the player one tick in a side-scrolling tile map and seeds random sprite records.
 * updatePosition reads the sprite's position, eases its speed toward a target and scrolls the
 * shared viewport. It then applies held keys, the per-state gauge, jump and fall steps, and
 * finally tile landing and slopes before stepping the animation. actorState, flags, gaugeValue and
 * the jump counters persist between calls, so it must run once per frame in order. initSprite and
 * initSpriteFor fill a short array with a random column, speed, step and variant.
 */
import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen {
	private static final byte[] columnWidth = { 80, 80, 80 };
	private int cameraX;
	private Image[] spriteImages;
	private short[] tileFlags;
	private int mapWidth;
	private int levelWidth;
	public int activeMenu;
	private AnimSprite player;
	private int posX;
	private int posY;
	private int drawY;
	private byte animSet;
	private byte jumpStep;
	private byte jumpTimer;
	/**
	 * Pairs of (ticks, vertical step): jumpStep indexes the tick count and jumpStep+1 the pixels
	 * moved, so row 0 has four phases and row 1 three.
	 */
	private static final byte[][] animTable = { { 4, 7, 2, 6, 1, 5, 1, 3 }, { 1, 6, 1, 4, 1, 3 } };
	/**
	 * Slots used here: 0 movement state, 6 draw offset, 11 animation delay, 13 current speed, 14
	 * target speed, 15 easing countdown.
	 */
	private byte[] actorState = new byte[16];
	private int flags;
	private int actionTimer;
	/**
	 * One row per state: [0] picks the brickLayouts and pathTable entry; in [3], bits 7 mark
	 * airborne states 3 to 5 and bit 8 blocks key steering in states 1 and 6.
	 */
	private static final byte[][] frameTable = { { 0, 1, 0, 16 }, { 3, 1, 0, 40 }, { 1, 1, 0, 64 },
			{ 0, 1, 0, 17 }, { 3, 1, 0, 33 }, { 1, 1, 0, 65 }, { 2, 1, 0, 24 } };
	private static final byte[][] enemyCountTable = { { 4, 2, 5, 4, 4, 4, 4 }, { 3, 0, 4, 3, 0, 3, 3 },
			{ 4, 2, 5, 4, 4, 4, 4 } };
	private static final byte[] cornerIndex = { 0, -1, 1 };
	/**
	 * Only its length is read: 26 >> 1 = 13, so the balance gauge kills once |gauge| / 3 reaches
	 * 13, i.e. |gauge| >= 39.
	 */
	private static final byte[] ladderTable = { 0, 0, 2, 0, 4, 0, 6, 0, 8, 1, 10, 1, 12, 2,
			14, 3, 16, 4, 18, 5, 20, 6, 22, 8, 24, 10 };
	private int gaugeValue;
	private static final byte[][] levelCounts = { { 12, 2, 0 }, { 12, 2, 3 }, { 12, 2, 3 } };

	private void updatePosition() {
		int state = this.actorState[0];
		byte[] frame = brickLayouts[this.activeMenu][frameTable[state][0]];
		// oldX and startY keep the tick's starting point; later steps compare against them to
		// detect movement and snap back.
		int oldX = (this.posX) = this.player.getPosX();
		int startY = (this.posY) = this.player.getPosY();
		this.drawY = startY + this.actorState[6];
		int vel = this.actorState[13];
		// ease the current speed towards the target speed
		if (vel != this.actorState[14]) {
			// Speed moves by 1 only every 5 ticks, e.g. from 2 to target 4 takes about 10 ticks.
			if (--this.actorState[15] == 0) {
				vel += ((vel < this.actorState[14]) ? 1 : -1);
				this.actorState[15] = 5;
			}
		}
		// scroll the view along; at the level's right edge the player leaves the screen
		if ((this.flags & 128) == 0) {
			if (vel != 0) {
				this.posX += vel;
				// The view is 240 pixels wide. Once it is pinned at the level end, airborne states
				// are clamped at the edge, while grounded ones set the exit bit and end the level
				// once the frame's left edge (posX - frame[2]) passes levelWidth.
				if ((viewport.viewX += vel) + 240 > this.levelWidth) {
					viewport.viewX = ((this.levelWidth) - 240);
					if ((this.posX) - frame[2] + frame[0] > this.levelWidth) {
						if ((frameTable[state][3] & 7) != 0) {
							this.posX = this.levelWidth - frame[0] + frame[2];
						} else {
							this.flags |= 0x4000000;
							if ((this.posX) - frame[2] >= this.levelWidth) {
								endLevel();
							}
						}
					}
				}
				cameraX = viewport.viewX;
			}
		}
		// Labeled so the landing code can skip the remaining checks and go straight to the
		// animation step.
		update: if ((this.flags & 0x4000000) == 0) {
			if (state == 0 || state == 2) {
				if (isHeld(2)) {
					int py = (this.posY);
					(this.posY) -= 16;
					if ((collideVertical(startY)) == 0) {
						state = startWalk();
					}
					(this.posY) = py;
				} else {
					if (isHeld(1) == true && state == 0) {
						state = 6;
						setForm(state);
					}
				}
			} else if (state == 6) {
				if ((this.keyState & 1) == 0) {
					state = 0;
					setForm(state);
				}
			} else if (state == 1) {
				if (cornerIndex[this.activeMenu] == 0) {
					int tmp = this.actorState[14];
					if (isHeld(16) == true) {
						// Holding key 16 charges by 5 up to 100; from 25 up the target speed is
						// the row's value, e.g. 2 for activeMenu 0.
						if ((this.gaugeValue += 5) > 100) {
							this.gaugeValue = 100;
						}
						if (this.gaugeValue >= 25) {
							if (tmp != enemyCountTable[this.activeMenu][1]) {
								tmp = enemyCountTable[this.activeMenu][1];
							}
						}
					} else if ((--this.gaugeValue) == 25) {
						tmp = enemyCountTable[this.activeMenu][1] - 1;
						if (tmp == 0) {
							tmp = 1;
						}
					} else if (this.gaugeValue == 0) {
						kill(true);
						state = this.actorState[0];
					}
					if (tmp != this.actorState[14]) {
						if (this.actorState[14] == vel) {
							vel = (byte) tmp;
						}
						this.actorState[14] = (byte) tmp;
					}
				} else if (cornerIndex[this.activeMenu] == 1) {
					if (this.gaugeValue == 0) {
						// While the gauge is idle, the timer fires every 11 ticks; a roll either
						// pushes it to ±2 or, once only, sets bit 16384 and waits another round.
						if ((this.actionTimer--) == 0) {
							int rand;
							if ((((rand = random.nextInt()) & 1) != 0) || ((this.flags & 16384) != 0)) {
								this.gaugeValue = ((rand & 127) < 64) ? ((-2)) : 2;
							} else {
								this.flags |= 16384;
							}
							this.actionTimer = 10;
						}
					} else {
						// A nonzero gauge drifts away from zero by 2 per tick; unopposed, 2
						// reaches 40 after 19 ticks and trips the limit below.
						this.gaugeValue += ((this.gaugeValue < 0) ? ((-2)) : 2);
					}
					if (this.gaugeValue != 0 || this.actionTimer < 4) {
						// Key 4 lowers the gauge, by 4 while positive (stopping at 0) or else by
						// 1; key 8 mirrors this upward.
						if ((this.keyState & 4) != 0) {
							if (this.gaugeValue > 0) {
								if ((this.gaugeValue -= 4) < 0) {
									this.gaugeValue = 0;
								}
							} else {
								this.gaugeValue--;
							}
						} else if ((this.keyState & 8) != 0) {
							if (this.gaugeValue < 0) {
								if ((this.gaugeValue += 4) > 0) {
									this.gaugeValue = 0;
								}
							} else {
								this.gaugeValue++;
							}
						}
					}
					if ((Math.abs(this.gaugeValue) / 3) >= (ladderTable.length >> 1)) {
						kill(true);
						state = this.actorState[0];
					}
				}
			}
			byte[] frame2 = brickLayouts[this.activeMenu][frameTable[state][0]];
			// Bits 4096 and 8192 report an unclamped right or left step and are rebuilt every
			// tick.
			this.flags &= (0xffffffff ^ 0x3000);
			if ((frameTable[state][3] & 8) == 0
					&& (this.flags & 128) == 0) {
				if ((this.keyState & 8) != 0) {
					// Caps total movement at 6 pixels per tick, counting speed already added
					// above.
					if (((this.posX += 2)) - oldX > 6) {
						(this.posX) = oldX + 6;
					}
					if (((this.posX) - frame2[2] + frame2[0]) - viewport.viewX > 240) {
						(this.posX) = ((viewport.viewX + 240) - frame2[0] + frame2[2]);
					} else {
						this.flags |= 4096;
					}
				} else if ((this.keyState & 4) != 0) {
					// Moving left is refused once the view sits at the level's end.
					if (viewport.viewX + 240 < this.levelWidth) {
						if (((this.posX -= 2)) - frame2[2] < viewport.viewX) {
							(this.posX) = (viewport.viewX + frame2[2]);
						} else {
							this.flags |= 8192;
						}
					}
				}
			}
			if (oldX != (this.posX)) {
				// A horizontal blocker that leaves the player left of the view's edge kills.
				if (snapHorizontal(oldX) != 0) {
					if ((this.posX) < viewport.viewX) {
						kill(true);
						state = this.actorState[0];
					}
				}
			}
			// jumping and falling
			if (state >= 3 && state <= 5) {
				int tmp;
				// tmp tracks flags as they change, so bit 1 (jumping) and bit 2 (descending) are
				// read after this tick's update.
				if (((tmp = this.flags) & 1) != 0) {
					if ((this.jumpTimer--) == 0) {
						if ((tmp & 2) == 0) {
							// Rising walks forward through the pairs; at the end it steps back and
							// descends, and going below 0 ends the jump.
							if ((this.jumpStep += 2) == animTable[this.animSet].length) {
								this.jumpStep -= 2;
								tmp = this.flags |= 2;
							}
						} else {
							if ((this.jumpStep -= 2) < 0) {
								tmp = this.flags &= (0xffffffff ^ 1);
							}
						}
						if (this.jumpStep >= 0) {
							this.jumpTimer = animTable[this.animSet][this.jumpStep];
						}
					}
				}
				if ((tmp & 1) != 0) {
					byte vy = animTable[this.animSet][this.jumpStep + 1];
					if ((this.flags & 2) == 0) {
						(this.posY) -= vy;
						if ((collideVertical(startY)) != 0) {
							this.flags |= 2;
						}
					} else {
						(this.posY) += vy + 1;
					}
				} else if ((tmp & 128) == 0) {
					(this.posY) += 8;
				} else {
					(this.posY) += 10;
					// With bit 128 set the player drops 10 pixels per tick without landing checks,
					// setting playerFlags bit 32 once below the view.
					if (this.player.sprite.getY() >= viewport.viewY + viewport.viewHeight) {
						this.playerFlags |= 32;
					}
				}
				if ((this.flags & 128) != 0) {
					return;
				}
			}
			// landing on ground and slopes, sliding along slopes
			int oldY, newY;
			// Landing is resolved only when the player has not moved up this tick.
			if ((oldY = startY) <= (newY = this.posY)) {
				int ar, c, b;
				int[] tmp = new int[2];
				int flags;
				state = this.actorState[0];
				if (((flags = this.flags) & 3145728) == 0) {
					ar = newY / 32;
					b = oldY / 32;
					c = (this.posX) / 32;
					// Scans this column from the start row (one row higher if posY is unchanged)
					// to the new row.
					for (int row = (oldY != this.posY) ? b : (b - 1); row <= ar; row++) {
						if ((this.tileFlags[c + row * this.mapWidth] & 12) != 0) {
							int col = (this.posX) % 32;
							int slope = this.tileFlags[c + row * this.mapWidth] & 4;
							// A bit-4 tile slopes down to the right: at posX 70 in row 3, col 6
							// gives surfaceY 96 + 25 = 121; other tiles give 96 + 6 = 102.
							int surfaceY = (row << 5) + (slope != 0 ? 32 - col - 1 : col);
							if (oldY == this.posY || (this.posY) >= surfaceY) {
								(this.posY) = surfaceY;
								if (slope != 0) {
									this.flags |= 1048576;
									state = 1;
									setForm(state);
									this.gaugeValue = ((cornerIndex[this.activeMenu] == 0) ? 50 : 0);
								} else {
									this.flags |= 2097152;
									state = 2;
									setForm(state);
								}
							}
							break update;
						}
					}
					byte[][] offsTable = pathTable[(this.activeMenu)][(frameTable[(state)][0])];
					int i = 2;
					while (i-- != 0) {
						tmp[i] = this.tileFlags[((this.posX) + offsTable[i][0]) / 32
								+ (((this.posY) + offsTable[i][1]) / 32 * this.mapWidth)];
						// Bits 3 mark solid ground under the probe; airborne states land on that
						// tile row's top.
						if ((tmp[i] & 3) != 0) {
							if ((frameTable[state][3] & 7) != 0) {
								state = 0;
								setForm(state);
								(this.posY) = ((((this.posY) + offsTable[i][1]) / 32) << 5);
								this.flags &= (0xffffffff ^ ((1 << 0) | (1 << 1)));
							}
						} else {
							// A bit-1024 tile at a probe and at its matching second probe (i + 2)
							// kills.
							if ((tmp[i] & 1024) != 0) {
								if ((this.tileFlags[((this.posX) + offsTable[i + 2][0]) / 32
										+ (((this.posY) + offsTable[i + 2][1]) / 32 * this.mapWidth)] & 1024) != 0) {
									kill((true));
									break update;
								}
							}
						}
					}
					if ((frameTable[state][3] & 7) == 0 && (tmp[0] & 3) == 0 && (tmp[1] & 3) == 0) {
						state = 3;
						setForm(state);
						this.flags |= (1 << 1);
					}
				} else {
					(this.posY) += ((flags & 1048576) != 0) ? (oldX - this.posX) : (this.posX - oldX);
					b = this.posY / 32;
					c = (flags & 1048576) != 0 ? (1 << 2) : (1 << 3);
					short tile;
					if (((tile = this.tileFlags[(this.posX) / 32 + b * this.mapWidth]) & c) == 0) {
						this.flags &= (0xffffffff ^ (1048576 | 2097152));
						if (c == (1 << 3) && (tile & 3) == 0) {
							state = 5;
							setForm(state);
							this.flags |= (1 << 1);
						} else {
							// Leaving the slope snaps to a row top, the row below when the player
							// moved up.
							if ((this.posY) < oldY) {
								b++;
							}
							(this.posY) = (b * 32);
							state = 0;
							setForm(state);
						}
					}
				}
			}
		}
		if ((this.actorState[11])-- == 0) {
			// Frame delay is 6 minus pixels moved, at least 0: 2 pixels waits 4 ticks, 6 or more
			// advances every tick.
			int delay = 2 - ((this.posX) - oldX - 4);
			this.actorState[11] = (byte) (delay >= 0 ? delay : 0);
			this.player.sprite.nextFrame();
		}
		this.actorState[13] = (byte) vel;
	}

	/**
	 * Fills data with column (randomBelow(240)), speed rand % 5 - 2 (-2 to 2 for a non-negative
	 * roll), index, a step of 2 for speed ±2 or else 1 or 2, and a variant from levelCounts.
	 */
	private void initSprite(short[] data, int index) {
		int rand;
		data[0] = (short) (rand = randomBelow(240));
		data[2] = (short) index;
		data[4] = (short) (rand % levelCounts[this.activeMenu][2]);
		int speed;
		data[1] = (short) (speed = rand % 5 - 2);
		data[3] = (short) (((speed < (-1)) || (speed > 1)) ? 2 : ((rand & 1) + 1));
	}

	/**
	 * Same layout as initSprite, but column bound and variant count come from kind rather than
	 * activeMenu.
	 */
	private static void initSpriteFor(short[] data, int index, int kind) {
		int rand;
		data[0] = (short) (rand = randomBelow(columnWidth[kind]));
		data[2] = (short) index;
		data[4] = (short) (rand % levelCounts[kind][2]);
		int speed;
		data[1] = (short) (speed = rand % 5 - 2);
		data[3] = (short) (((speed < (-1)) || (speed > 1)) ? 2 : ((rand & 1) + 1));
	}

}
