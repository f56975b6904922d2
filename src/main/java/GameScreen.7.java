/*
 * Drives a tile-based platform player on a map of 22-pixel cells: it loads the level-select panel
 * art, switches the player's animation state and hitbox, resolves moves against tile flags, slopes
 * and carrying objects, handles damage and lives, and keeps the camera on the sprite. The slots of
 * counters3 are shared by every method: slot 0 is the current state or pose, slot 1 holds
 * direction bits, slot 2 the last horizontal facing, and slots 3 to 6 the box offsets copied from
 * sprite data. stateFlags carries the hit, dead, slope and "standing on an object" bits that the
 * collision methods set and later read. Movement code changes posX and posY first, then
 * moveHorizontal, moveVertical and moveAndCollide correct them and choose the next state through
 * setState.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameScreen extends DialogMenuScreen {
	private Image[] panelImages;
	private int maxImageWidth;
	private int maxImageHeight;
	/**
	 * Bit mask of redraw requests: die sets 2 on every call and 3 when a life is lost.
	 */
	private int dirtyFlags;
	private int cameraX;
	private int cameraY;
	private int maxIndex;
	private Image[] auxImages;
	/**
	 * Per-cell flag bits indexed by column + row * mapWidth; 2 is solid, 4 and 8 are the two slope
	 * directions, 0x40, 0x80 and 0x100 mark cells holding crates, cells2 entries and floor items.
	 */
	private short[] tileFlags;
	private int mapWidth;
	private int levelWidth;
	private int levelHeight;
	private int mode;
	private int level;
	public int levelIndex;
	private Image[] playerImages;
	private Cursor animator;
	private int posX;
	private int posY;
	/**
	 * ammo selects the row of jumpTables or idleAnimTable, and animDelay starts from that row's
	 * first entry.
	 */
	private byte animTimer;
	private byte ammo;
	private byte animStep;
	private byte animDelay;
	/**
	 * Row 0 is chosen when beginAction starts state 9, row 1 for other states, and row 2 when flag
	 * 0x2000000 was set.
	 */
	private static final byte[][] jumpTables = {{ 6, 5, 1, 4, 1, 3, 1, 2 }, { 4, 5, 1, 4, 1, 3, 1, 2 }, { 3, 5, 1, 4, 1, 3, 1, 2 }};
	private static final byte[][] idleAnimTable = {{ 4, 5, 2, 4, 1, 3, 1, 2 }, { 1, 4, 1, 3, 1, 2 }};
	private byte[] counters3 = new byte[16];
	private int stateFlags;
	private int facing;
	private int extraLives;
	private int idleTimer;
	private int offsetA;
	private static final byte[] actionCodes = { 0, 9, 5, 11 };
	private final static byte[][] poseTable = {{ 0, 1, 0, 16 }, { 3, 1, 0, 40 }, { 1, 1, 0, 64 }, { 0, 1, 0, 17 }, { 3, 1, 0, 33 },
	  { 1, 1, 0, 65 }, { 2, 1, 0, 24 }};
	private static final byte[][] dimensionTable = {{ 3, 2, 4, 3, 3, 3, 3 }, { 2, 0, 3, 2, 0, 2, 2 }, { 3, 2, 4, 3, 3, 3, 3 }};
	private static final int[][] frameSequences = {{ 0, 1 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 },
	  { 0, 1, 2, 3 }, { 0, 1 }, { 0, 1, 2, 3 }, { 0, 1 }, { 0 }, { 0, 1 }, { 0 }, { 0 }};
	private int pendingAction;
	private short[] crateKeys;
	private short[][] crateList;
	/**
	 * Cache of the last crate hit: index into crateList, its column, and its first and last row,
	 * so findIndex is skipped while the player stays in that range.
	 */
	private short[] hitCacheA = new short[4];
	private short[] hitIndexB;
	private short[][] cells2;
	/**
	 * The same cache layout for cells2, but keyed by row with a column range.
	 */
	private short[] hitCacheB = new short[4];
	private short[] itemIndex;
	private short[][] floorBounds;
	private int floorIndex;
	private int itemCacheKey;
	private short[][] bubbleSlots;
	private short[] pickupIndex;
	private int lastPickupKey;
	/**
	 * Slots holding bubbleSlots indices, where a negative value marks a free slot; activeBubbles
	 * counts the used ones, up to 4.
	 */
	private byte[] bubbleIndices = new byte[4];
	private int activeBubbles;
	/**
	 * Column 2 is the image count per row and column 1 is half the first image number; the rows as
	 * given sum to 6, so initLevel makes an array of 11 images.
	 */
	private static final byte[][] difficultyTable = {{ 12, 2, 0 }, { 12, 2, 3 }, { 12, 2, 3 }};
	private short[][] cellGrid = new short[18][5];
	private static short[] scrollOffsets = { 88, 116, 58, 138, 138, 69 };

	protected final void initLevel() throws IOException
	{
		// Phase 0 builds the selector graphics and phase 1 loads the level, so the caller has to
		// advance phase between calls.
		switch (phase) {
		case 0:
			int itemCount = 0;
			byte i = 3;
			while (i-- != 0) 
				itemCount += difficultyTable[i][2];
			panelImages = new Image[itemCount + 5];
			panelImages[0] = Image.createImage("/gfx_176x208/lvlSel.png");
			panelImages[1] = Image.createImage("/gfx_B/PlFrSet1.png");
			delay = 60;
			i = 13;
			while (i <= 17) {
				// For i = 13, 15 and 17 this fills slots 2, 3 and 4, since (i - 13) >> 1 gives 0,
				// 1 and 2.
				panelImages[2 + (i - 13 >> 1)] = loadPanelImage(i, i + 1, 0);
				i += 2;
			}
			if (itemCount != 0) {
				itemCount = 5;
				i = 3;
				maxImageHeight = 0;
				// Rows are walked from 2 down to 0 and their images are packed from slot 5 on,
				// while the largest width and height are recorded for laying out cells.
				while (i-- != 0) {
					short locTemp = difficultyTable[i][2];
					if (locTemp != 0) {
						// This is rewritten for each non-empty row, so the value from the last row
						// visited stays; with the table as given that is row 1, giving 3.
						delay = 0 + (i << 1) + 1;
						// With a column 1 value of 2, loading starts at image pair (4, 5) and
						// steps by two per image.
						int j = difficultyTable[i][1] << 1;
						while (locTemp-- != 0) {
							panelImages[itemCount] = loadPanelImage(j, j + 1, 0);
							if (panelImages[itemCount].getHeight() > maxImageHeight)
								maxImageHeight = panelImages[itemCount].getHeight();
							if (panelImages[itemCount].getWidth() > maxImageWidth)
								maxImageWidth = panelImages[itemCount].getWidth();
							itemCount++; j += 2;
						}
					}
				}

				byte j = 3;
				while (j-- != 0) {
					// Each non-empty row owns six consecutive cellGrid rows (j * 6 to j * 6 + 5),
					// placed 34 pixels apart and shifted up by the tallest image.
					if (difficultyTable[j][2] != 0)
						for (i = 0; i < 6; ++i)
							fillCells(cellGrid[(j * 6) + i], 34 * i - maxImageHeight, j);
				}
			}
			int row;
			// The selector row is settings[0] + 1, capped at 15.
			showSelector((row = settings[0] + 1) < 15 ? row : 15, 170, 0xFFC66B);
			selectedIndex = level;
			menuFlags |= 0x1000000;
			scrollRate = 256;
			updateCamera();
			break;

		case 1:
			loadLevel();
			break;
		}
	}

	private void die(boolean force) {
		// Once the dead bit 0x80 is set, further hits are ignored until something clears it.
		if ((stateFlags & 0x80) != 0)
			return;
		int state = counters3[0];
		// Vibration happens on the first hit, or on a forced death, and only while settings[3] is
		// zero.
		if (((stateFlags & 0x20) == 0 || force) && settings[3] == 0)
			GameHost.instance.iDisplay.vibrate(1000);

		// The first hit sets the hit bit, starts counters3[9] at 50 and takes one point from
		// facing, which here is used as a hit counter rather than a direction.
		if ((stateFlags & 0x20) == 0) {
			stateFlags |= 0x20;
			counters3[9] = 50;
			--facing;
		}

		// Death comes either from a forced call, such as falling into a type-3 cell, or from
		// facing dropping to zero. In the second case one extra life is spent and, if any remain,
		// facing is refilled to 5.
		if (force || facing == 0) {
			counters3[9] = 0;
			stateFlags |= 0x80;
			animator.setActive(true);
			if (facing == 0) {
				if (--extraLives != 0)
					facing = 5;
				dirtyFlags |= 3;
			}
			if (mode != 0)
				resetIdle();
			else if (state != 11) {
				pendingAction = 0;
				int sub;
				if ((sub = (stateTable[state][3] & 7)) == 0 || sub == 2) {
					setState(16, counters3[1]);
				}
			}
		}

		dirtyFlags |= 2;
	}

	public final boolean isStanding() {
		// The player counts as standing when the low two bits of the state's column-3 type are
		// zero, so types 0 and 4 qualify.
		return (stateTable[counters3[0]][3] & 3) == 0;
	}

	private void setState(int state, int dir) {
		int oldState = counters3[0];
		int oldDir = counters3[1] & 3;

		// State 5 keeps the stored direction bits, but the low two bits of dir still decide the
		// facing and box below.
		if (state != 5)
			counters3[1] = (byte) dir;

		dir &= 3;

		// Nothing changes when both the state and the horizontal direction bits are the same as
		// before, so calling this every frame is cheap.
		if (oldState != state || oldDir != dir) {
			byte newOutfit;
			byte[] info = stateTable[state];
			byte[] infoOutfit = spriteInfo[newOutfit = info[0]];

			if (oldState != state) {
				counters3[0] = (byte) state;
				// The sprite image is swapped only when the outfit (column 0) differs, or on the
				// very first call where oldState is negative. The position is read before the swap
				// and written back after it so the new image and offset keep the player in place.
				if (oldState < 0 || stateTable[oldState][0] != newOutfit) {
					int x = 0, y = 0;
					if (oldState >= 0) {
						x = animator.getX();
						y = animator.getY();
					}
					animator.sprite.setImage(playerImages[newOutfit], infoOutfit[0], infoOutfit[1]);
					animator.setOffset(infoOutfit[2], infoOutfit[3]);
					if (oldState >= 0)
						animator.setPosition(x, y);
					animator.sprite.setFrameSequence(frameSequences[newOutfit]);
				}
				counters3[11] = info[1];
			}
			byte d;
			// A zero direction always resets to sequence 0. A non-zero one changes the sequence
			// only when it differs from the stored facing, using 2 for odd directions and 0 for
			// even ones.
			if ((d = (byte) (dir & 3)) != 0) {
				if (d != counters3[2]) {
					counters3[2] = d;
					animator.setSequence((d & 1) != 0 ? 2 : 0);
				}
			} else
				animator.setSequence(0);
			counters3[4] = infoOutfit[5];
			counters3[6] = infoOutfit[7];
			// For odd directions the box is mirrored. For example, offsets 4 = -6 and 6 = 5 become
			// a left edge of -5 and a right edge of 6.
			if ((d & 1) != 0) {
				counters3[3] = (byte) -infoOutfit[6];
				counters3[5] = (byte) -infoOutfit[4];
			} else {
				counters3[3] = infoOutfit[4];
				counters3[5] = infoOutfit[6];
			}
			// idleTimer keeps running only when the new state is airborne type 1.
			if ((stateTable[state][3] & 7) != 1)
				idleTimer = 0;
		}
	}

	private void setPose(int pose) {
		int oldPose;
		if ((oldPose = counters3[0]) == pose)
			return;

		byte newOutfit;
		byte[] info = poseTable[pose];
		// setPose reads sprite data from levelTiles and frame sequences from animationFrames for
		// the current levelIndex, and unlike setState it never mirrors the box.
		byte[] infoOutfit = levelTiles[levelIndex][newOutfit = info[0]];
		counters3[0] = (byte) pose;

		if (oldPose < 0 || poseTable[oldPose][0] != newOutfit) {
			int x = 0, y = 0;
			if (oldPose >= 0) {
				x = animator.getX();
				y = animator.getY();
			}
			animator.sprite.setImage(playerImages[newOutfit], infoOutfit[0], infoOutfit[1]);
			animator.setOffset(infoOutfit[2], infoOutfit[3]);
			if (oldPose >= 0)
				animator.setPosition(x, y);
		}
		animator.setSequence(0);
		animator.sprite.setFrameSequence(animationFrames[levelIndex][pose]);
		counters3[4] = infoOutfit[5];
		counters3[6] = infoOutfit[7];
		counters3[3] = infoOutfit[4];
		counters3[5] = infoOutfit[6];
		byte dir;
		// Poses whose column 3 has any bit of 0x30 set mark vertical direction 4 and clear 8, and
		// the others do the reverse. With the table as given, only poses 2 and 5 get 8.
		counters3[1] = (byte) ((info[3] & 0x30) != 0 ? (dir = counters3[1]) & ~8 | 4 : (dir = counters3[1]) & ~4 | 8);
		byte sub;
		// counters3[15] is set to 5 only when the pose's dimension class changes.
		if (counters3[14] != (sub = dimensionTable[levelIndex][pose])) {
			counters3[14] = (byte) sub;
			counters3[15] = 5;
		}
		counters3[11] = info[1];
		if (pose == 1)
			offsetA = 0;
	}

	private void beginAction(int newState, int dir) {
		setState(newState, dir);
		stateFlags |= 1;
		// The mask clears bit 2, the slope bits 0x300000, the three standing-on-object bits and
		// 0x8000000, but keeps 0x2000000 so it can be tested just below.
		stateFlags &= 0xf60ffffd;
		if ((stateFlags & 0x2000000) == 0)
			ammo = (byte) (newState == 9 ? 0 : 1);
		else {
			stateFlags &= ~0x2000000;
			ammo = 2;
		}
		byte[] seq = jumpTables[ammo];
		animStep = 0;
		animDelay = seq[0];
		animTimer = 0;
		pendingRedraw |= 2;
	}

	private int resetIdle() {
		int state = counters3[0];
		// While dead or on levelIndex 1 the pose follows the current pose's column 3: bit 0x10
		// gives pose 3 and bit 0x40 gives pose 5, otherwise pose 4. For example, pose 2 (value 64)
		// leads to pose 5.
		if (((stateFlags & 0x80) != 0) || levelIndex == 1) {
			byte sub;
			if (((sub = poseTable[state][3]) & 0x10) != 0)
				state = 3;
			else if ((sub & 0x40) != 0)
				state = 5;
			else
				state = 4;
		} else
			state = 3;
		setPose(state);
		stateFlags |= 1;
		stateFlags &= ~2;
		stateFlags &= ~0x300000;
		// Row 1 of idleAnimTable, with its shorter first delay of 1, is used when either the dead
		// bit or 0x2000000 is set.
		ammo = (byte) ((stateFlags & 0x2000080) != 0 ? 1 : 0);
		byte[] seq = idleAnimTable[ammo];
		animStep = 0;
		animDelay = seq[0];
		stateFlags &= ~0x2000000;
		return state;
	}

	// Resolves the horizontal part of a move that started at x; returns 1 when posX was corrected.
	private int moveHorizontal(int x) {
		// While the player is on a slope, horizontal correction is left to moveAndCollide.
		if ((stateFlags & 0x300000) != 0)
			return 0;

		int left, right;
		int direction;
		// Moving right checks the rising-slope bit 4, and moving left checks bit 8, across the
		// columns swept in the row of posY.
		if (x < posX) {
			left = x;
			right = posX;
			direction = 4;
		} else {
			left = posX;
			right = x;
			direction = 8;
		}
		int col = left / 22;
		int rght = right / 22;
		int row = posY / 22 * mapWidth;

		while (col <= rght) {
			if ((tileFlags[row + col] & direction) == 0) {
				col++;
				continue;
			}
			// The slope surface crosses the current height at blockX. On a rising slope in column
			// 3 with posY % 22 = 5, blockX = 66 + 16 = 82. A move that sweeps past blockX is
			// snapped there. Only the first slope column found is tested.
			int offset = posY % 22;
			if (direction == 4) {
				int blockX;
				if (x <= (blockX = col * 22 + (22 - offset - 1)) && posX >= blockX) {
					posX = blockX;
					return 1;
				}
			} else {
				int blockX;
				if (x >= (blockX = offset + col * 22) && posX <= blockX) {
					posX = blockX;
					return 1;
				}
			}
			break;
		}

		int colA;
		// A left move tests the left box edge (slot 3) and a right move the right edge (slot 5).
		// An edge past either level boundary is pulled back so the box stays within 0 to
		// levelWidth - 1.
		if ((colA = posX + counters3[posX < x ? 3 : 5]) < 0) {
			posX -= colA;
			return 1;
		}

		if (colA >= levelWidth) {
			posX -= colA + 1 - levelWidth;
			return 1;
		}

		int rowB = (posY + counters3[4]) / 22;
		rght = (posY - 1) / 22;
		int tile = colA / 22 + rowB * mapWidth;

		// Every row from the box top (posY plus slot 4) down to the row just above the feet is
		// tested at the leading edge's column. A solid tile places that edge flush against it:
		// just right of the tile when moving left, just left of it when moving right.
		while (rowB++ <= rght) {
			if ((tileFlags[tile] & 2) != 0) {
				int posA = tile % mapWidth * 22;
				posX = posX < x ? posA + 22 - counters3[3] : posA - 1 - counters3[5];
				return 1;
			}
			tile += mapWidth;
		}
		return 0;
	}

	// Checks the head against solid tiles after a vertical move that started at x; returns 1 when posY was corrected.
	private int moveVertical(int x) {
		byte top = counters3[4];
		int posA;
		// A head above the level top is pushed back to 0.
		if ((posA = posY + top) < 0) {
			posY -= posA;
			return 1;
		}
		int row;
		// The head is only tested when it has entered a new row, compared with where the argument
		// value would put it.
		if ((row = posA / 22) == (x + top) / 22)
			return 0;
		byte leftOffs, rghtOffs;
		if (mode == 0) {
			if (counters3[2] == 2) {
				leftOffs = -6;
				rghtOffs = 6;
			} else {
				leftOffs = -6;
				rghtOffs = 6;
			}
		} else {
			leftOffs = counters3[3];
			rghtOffs = counters3[5];
		}
		int posB = leftOffs + posX;
		int rghtPos = rghtOffs + posX;
		int leftCol, rowBase, rghtCol;
		// The head row is solid if the tile under either box edge has bit 2, and the right tile is
		// skipped when both edges share a column.
		if ((tileFlags[(leftCol = posB / 22) + (rowBase = row * mapWidth)] & 2) == 0
				&& ((rghtCol = rghtPos / 22) == leftCol || (tileFlags[rghtCol + rowBase] & 2) == 0))
			return 0;
		// Places the head on the bottom of the solid row. For top = -20 and row 3 this gives posY
		// = 88 + 20 = 108.
		posY = (rowBase / mapWidth + 1) * 22 - top;
		return 1;
	}

	// Settles the vertical part of a move that started at (x, y) against slopes, tiles and
	// the objects that can carry the player; returns the resulting state.
	private int moveAndCollide(int x, int y) {
		int[] tiles = new int[2];
		int[] cols = new int[2];
		int rowOld = posY / 22;
		int rowNew = y / 22;
		// This local copy of the facing shadows the field named facing, and edge detection below
		// may overwrite it.
		byte facing = counters3[2];
		int collisionType = 0;
		int left = 0, right = 0;
		boolean supported = false;

		// Bit 0x8000000 is kept for one call only: it is read and cleared here and set again only
		// while the player stays on a 0x402 tile, so counters3[15] = 4 fires only on the first
		// frame of contact.
		boolean locTemp = (stateFlags & 0x08000000) != 0;
		stateFlags &= ~0x08000000;

		int boundsLeft = -6 + posX;
		int boundsRight = 6 + posX;

		resolve: {
			probe: {
				// While already carried by a crate, a cells2 entry or a floor item, the player
				// stays on it if there was no horizontal move or the box still overlaps the
				// carrier's span. Otherwise the flag is dropped and normal tile checks run.
				if ((stateFlags & 0x400000) != 0) {
					right = (left = crateList[hitCacheA[0]][0]) + 22;
					supported = true;
					if (x == posX || boundsRight >= left && boundsLeft <= right)
						break resolve;
					stateFlags &= ~0x400000;
				} else if ((stateFlags & 0x800000) != 0) {
					right = (left = cells2[hitCacheB[0]][5]) + 22;
					supported = true;
					if (x == posX || boundsRight >= left && boundsLeft <= right)
						break resolve;
					stateFlags &= ~0x800000;
				} else if ((stateFlags & 0x1000000) != 0) {
					short[] floorBoundsF = floorBounds[floorIndex];
					right = (left = floorBoundsF[0] - 12) + 25;
					supported = true;
					if (x == posX || boundsRight >= left && boundsLeft <= right)
						break resolve;
					stateFlags &= ~0x1000000;
				} else {
					int slope;
					if ((slope = stateFlags & 0x300000) == 0) {
						int posB = posX / 22;
						// Rows from the start row (or the one above, when posY did not change)
						// down to the current row are scanned at posX for a slope surface at posA.
						// Landing above it only counts once the player has reached it; until then
						// type 1 (airborne) is kept.
						int row = y != posY ? rowNew : rowNew - 1;

						while (true) {
							if (row > rowOld)
								break probe;
							int tile;
							if ((tileFlags[tile = posB + row * mapWidth] & 12) != 0) {
								int posC = posX % 22;
								int rising;
								int posA = row * 22 + ((rising = tileFlags[tile] & 4) != 0 ? 22 - posC - 1 : posC);
								if (y != posY && posY < posA) {
									collisionType = 1;
									break;
								}
								posY = posA;
								stateFlags |= rising != 0 ? 0x100000 : 0x200000;
								break;
							}
							++row;
						}
						break resolve;
					}
					if (x == posX)
						break resolve;
					// On a slope, posY follows the horizontal move one pixel per pixel. If the new
					// cell lacks the same slope bit, the player has left the slope and is snapped
					// to a row boundary, then checked as if landing there.
					posY += (slope & 0x100000) != 0 ? (x - posX)
							: (posX - x);
					rowOld = posY / 22;
					if ((tileFlags[posX / 22 + rowOld * mapWidth]
							& ((slope & 0x100000) != 0 ? 4 : 8)) != 0)
						break resolve;
					stateFlags &= ~0x300000;
					if (posY < y)
						++rowOld;
					rowNew = rowOld;
					y = posY = 22 * rowOld;
				}
			}

			supported = true;
			int rowBase;
			tiles[0] = tileFlags[(cols[0] = boundsLeft / 22) + (rowBase = rowOld * mapWidth)];
			tiles[1] = tileFlags[(cols[1] = boundsRight / 22) + rowBase];
			// Flat ground is only tested on a row change or exactly on a row top. Masks 0x4003
			// catch bits 1, 2 and 0x4000, and a value of 16385 (0x4001) marks a cell with a bubble
			// pickup.
			if (rowOld != rowNew || (posY % 22) == 0) {
				int left2 = tiles[0] & 0x4003;
				int left3 = tiles[1] & 0x4003;
				if (left2 != 0 || left3 != 0) {
					posY = rowOld * 22;
					// With no horizontal move and only one side on ground, the support span is
					// narrowed to the grounded column so ledge detection below can fire.
					if (x == posX) {
						if (left2 == 0)
							left = cols[1] * 22;
						else if (left3 == 0)
							right = cols[0] * 22 + 21;
					}
					if (left2 != 16385 && left3 != 16385) {
						if ((tiles[0] & 0x402) != 1026 && (tiles[1] & 0x402) != 1026)
							break resolve;
						if (!locTemp)
							counters3[15] = 4;
						stateFlags |= 0x8000000;
						break resolve;
					}
					int posC;
					// Pickup keys pack the cell as (col << 7) + row, for example column 5 and row
					// 3 give 643, so rows must stay below 128. lastPickupKey stops the same cell
					// from being looked up on every frame.
					if (activeBubbles != 4 && lastPickupKey != (posC = (cols[left2 == 16385 ? 0 : 1] << 7) + rowOld)) {
						short[] temp = pickupIndex;
						lastPickupKey = posC;
						int slot = findIndex(temp, (short) posC);
						// A slot whose column 2 is 999 is taken: it is put into a free
						// bubbleIndices entry and its column 2 is set to 25. The activeBubbles
						// check above ensures a free entry exists.
						if (bubbleSlots[slot][2] == 999) {
							int locTemp2 = 4;
							while (locTemp2-- != 0 && bubbleIndices[locTemp2] >= 0) {
								// look for a free slot
							}
							bubbleIndices[locTemp2] = (byte) slot;
							++activeBubbles;
							bubbleSlots[slot][2] = 25;
						}
					}
					break resolve;
				}
			}

			int col2 = cols[0] == cols[1] ? 1 : 2;

			while (col2-- != 0) {
				if ((tiles[col2] & 0x40) != 0) {
					if (hitCacheA[1] != cols[col2] || rowOld < hitCacheA[2] || rowOld > hitCacheA[3]) {
						short[] temp = crateList[hitCacheA[0] = (short) findIndex(crateKeys,
								(short) ((cols[col2] << 7) + rowOld))];
						hitCacheA[1] = (short) (temp[0] / 22);
						hitCacheA[2] = (short) (temp[1] / 22);
						hitCacheA[3] = (short) (temp[2] / 22);
					}

					short[] crate;
					short temp2;
					// A crate catches the player when its 22-pixel span overlaps the box and
					// either of its surfaces (columns 5 and 6) lies between y and posY. The player
					// then stands at column 5.
					if ((((temp2 = (crate = crateList[hitCacheA[0]])[0]) >= boundsLeft && temp2 <= boundsRight) || (boundsLeft > temp2 && boundsLeft < temp2 + 22))
							&& (((temp2 = crate[5]) >= y && temp2 <= posY)
							|| ((temp2 = crate[6]) >= y && temp2 <= posY))) {
						posY = crate[5];
						stateFlags |= 0x400000;
						right = (left = crate[0]) + 22;
						break resolve;
					}
				}
			}
			col2 = cols[0] == cols[1] ? 1 : 2;

			while (col2-- != 0) {
				if ((tiles[col2] & 0x80) != 0) {
					if (hitCacheB[1] != rowOld || cols[col2] < hitCacheB[2] || cols[col2] > hitCacheB[3]) {
						short[] temp = cells2[hitCacheB[0] = (short) findIndex(hitIndexB, (short) ((rowOld << 7) + cols[col2]))];
						hitCacheB[1] = (short) (temp[0] / 22);
						hitCacheB[2] = (short) (temp[1] / 22);
						hitCacheB[3] = (short) (temp[2] / 22);
					}

					short[] cell;
					short temp2;
					// cells2 entries use column 5 as the left x and column 0 as the surface, with
					// keys packed row first as (row << 7) + col.
					if ((((temp2 = (cell = cells2[hitCacheB[0]])[5]) >= boundsLeft && temp2 <= boundsRight) || (boundsLeft > temp2 && boundsLeft < temp2 + 22))
							&& (temp2 = cell[0]) >= y && temp2 <= posY) {
						posY = temp2;
						stateFlags |= 0x800000;
						right = (left = cell[5]) + 22;
						break resolve;
					}
				}
			}

			col2 = cols[0] == cols[1] ? 1 : 2;

			while (col2-- != 0) {
				if ((tiles[col2] & 0x100) != 0) {
					int posC;
					if (itemCacheKey != (posC = cols[col2] + rowOld * mapWidth)) {
						itemCacheKey = posC;
						floorIndex = findIndex(itemIndex, (short) ((cols[col2] << 7) + rowOld));
					}

					short[] floorCoords;
					int floorLeft;
					int floorTop;
					// Floor items span from column 0 minus 12 across 25 pixels, and their surface
					// is column 1 minus 4. The surface may lie up to 4 pixels below posY and still
					// catch the player.
					if ((((floorLeft = (floorCoords = floorBounds[floorIndex])[0] - 12) >= boundsLeft && floorLeft <= boundsRight)
							|| (boundsLeft > floorLeft && boundsLeft < floorLeft + 25))
							&& (floorTop = floorCoords[1] - 4) >= y && floorTop < posY + 5) {
						posY = floorTop;
						stateFlags |= 0x1000000;
						right = (left = floorCoords[0] - 12) + 25;
						break resolve;
					}
				}
			}

			// With no support found, a cell pair lacking bit 0x400 leaves the player airborne.
			// Otherwise the result is type 3, which the mapping below turns into a forced death.
			if ((tiles[0] & 0x400) == 0 && (tiles[1] & 0x400) == 0) {
				collisionType = 1;
				break resolve;
			}
			collisionType = 3;
			supported = false;
			posY = rowOld * 22;
		}

		// When standing still with the start position at least 3 pixels past either end of the
		// support, the result is type 2 and the facing points back toward the edge.
		if (supported && x == posX) {
			if (left != 0 && x + 3 <= left) {
				collisionType = 2;
				facing = 1;
			}
			if (right != 0 && x - 3 >= right) {
				collisionType = 2;
				facing = 2;
			}
		}
		byte state;
		int sub;
		// A state change happens only when the collision type differs from the current state's
		// type. actionCodes maps types 0, 1, 2 and 3 to states 0, 9, 5 and 11.
		if ((sub = stateTable[state = counters3[0]][3] & 7) != collisionType) {
			if (sub == 1) {
				stateFlags &= ~0x13;
			}
			byte locTemp2;
			if ((locTemp2 = actionCodes[collisionType]) == 11) {
				setState(11, counters3[1] & ~3 | facing);
				this.die(true);
				return 11;
			}
			if (locTemp2 == 9) {
				stateFlags |= 2;
				// Starting to fall clears all three standing-on-object bits, and state 6 falls as
				// state 10 instead of 9.
				stateFlags &= 0xfe3fffff;
				if (state == 6)
					locTemp2 = 10;
			} else {
				if (sub == 1) {
					// Landing from the airborne type spawns sprite 0 at 11 pixels below posY.
					spawnSprite(0, posX, posY + 11);
				}
				if ((stateFlags & 0x80) != 0)
					locTemp2 = 16;
				else if (state == 14)
					locTemp2 = 15;
			}
			state = locTemp2;
			setState(locTemp2, counters3[1] & ~3 | facing);
		}

		return state;
	}

	private void updateScroll() {
		byte locTemp = counters3[1];
		if (mode == 0) {
			// The horizontal offset is 116 when direction bit 1 is set, 58 for bit 2 and 88
			// otherwise. For example, a sprite at x 300 with bit 1 gives cameraX 184. The result
			// is clamped so the 176-pixel-wide view stays in the level.
			if ((cameraX = (int) (animator.getX() - (scrollOffsets[(locTemp & 1) != 0 ? 1
									: (locTemp & 2) != 0 ? 2 : 0]))) < 0)
				cameraX = 0;
			else if (cameraX > (levelWidth - 176))
				cameraX = levelWidth - 176;
		}
		// The vertical offset is 138 for bit 4, 69 for bit 8 and 138 otherwise, shifted by
		// maxIndex and clamped to a 192-pixel-high view.
		if ((cameraY = (int) (animator.getY() - (scrollOffsets[(locTemp & 4) != 0 ? 4
								: (locTemp & 8) != 0 ? 5 : 3]) + maxIndex)) < 0)
			cameraY = 0;
		else if (cameraY > (levelHeight - 192))
			cameraY = levelHeight - 192;
	}
}
