/*
 * Runs the level camera, the two-pass switch toggling, the top HUD strip and the queues of
 * floating numbers for a 240-pixel-wide, viewHeight-high view. clampScroll and scrollToRect only
 * set a target in cameraX/cameraY. Each updateViewport call then eases MainCanvas.viewX/viewY
 * toward that target and rebuilds the lists of visible tile blocks and actors. applyToggle changes
 * the cell of coins[exitIndex] through setCellState, which may first start a camera pan and leave
 * the change for a second applyToggle call; viewFlags bit 4 carries that pending state between the
 * calls. drawHud repaints only the regions whose dirtyFlags bits are set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen{

	private int delay;
	private Image[] bodyFrames = new Image[7];

	/**
	 * Source rectangles (x, y, width, height) in bodyFrames[6]; drawHud copies slot n to 96 + x, 1
	 * + y, so each piece lands over the same spot of the icon drawn at 96, 1.
	 */
	private static final byte[][] buttonRects = { 
			{ 0, 0, 9, 10 }, { 9, 0, 9, 10 }, 
			{ 0, 10, 9, 11 }, { 9, 10, 9, 11 } };

	/**
	 * Bits choose the HUD regions drawHud repaints; 128 repaints the whole background and then
	 * forces bits 0 to 6 so every region is drawn again.
	 */
	private int dirtyFlags;
	/**
	 * Bit 1 of an entry hides that slot's button piece in the HUD.
	 */
	private byte[] lastSpawnFlags = new byte[4];
	public static int viewHeight = 176;
	private int cameraX;
	private int cameraY;
	private int cameraZ;
	private short[] tileFlags;
	private int mapWidth;
	private int levelWidth;
	private int levelHeight;
	private int mode;
	// tile rows covered by one screen height, rounded up
	private static final int tilesPerRow = viewHeight / 32 + (viewHeight % 32 == 0 ? 0 : 1);
	private int blocksPerRow;
	private int[] activeIndices = new int[4];
	private int activeCount;
	private byte laneIndex;
	private byte eventFlag;
	private short[] bonusShorts;
	private AnimSprite player;
	private int posX;
	private int posY;
	private byte[] actorState = new byte[16];
	private int lastLevel;
	private int ammo;
	private int lives2;
	private int combo;
	private int coinCount;
	private int airTimer;

	/**
	 * Each pair is passed to loadImage as (v, v + 1, second) by computeBounds, which fills one
	 * decorImages entry per pair.
	 */
	private static final byte[][] hitOffsets = { { 16, 5 }, {16, 4}, { 16, 0 }, 
		{ 16 + 2, 0 }, { 16 + 2, 4 }, { 16 + 4, 0 }, { 16 + 6, 0 }, {16, 2} , {24, 0}};

	private Image[] decorImages; 
	private byte[] statusFlags = new byte[5];
	private short[][] animRows;
	private short[][] decoyY;
	private short[][] blockSprites;
	private int doorLimitA;
	private int doorLimitB;
	private int counter;
	private int counterLimit;
	private byte[][] flameTable;
	private short[] exitFlags = new short[3];
	private short[][] items;
	private short[] flameCols;
	private int bobOffset;

	private static final byte[] pathCodes = { 8, 9 };

	private short[] bonusX = new short[2];
	private short [][] particles = new short[4][4];
	private int particleCount;
	private byte[][] particleData = new byte[4][];
	private short[][] doorGrid = new short[4][4];
	private int doorIndex;
	private byte[][] labelText = new byte[4][7];
	private byte[][] gridBytes = new byte[2][6];
	private short[] gridShorts = new short[2];
	private int blinkTimer;
	private short[][] coins;
	private byte exitIndex;
	private byte doorTimer;
	/**
	 * Entry 0 holds the remaining hint ticks, or a negative value when no hint runs; entry 1 holds
	 * the index in coins that started it.
	 */
	private short [] hintSlot = new short[2];
	private short[][] bonusRects;
	private byte[] removedIds = new byte[4];
	private int bonusIndex;
	private short[][] buttons;
	private Image[] buttonImages2 = new Image[2];
	private Actor[] actors;
	private byte[] actorIds;
	private int actorCount;
	private static short[] panSteps;
	
	/**
	 * Sets the camera target from the player position minus a pan offset chosen by the direction
	 * bits of actorState[1]. Bit 1 picks panSteps[1], else bit 2 picks [2], else [0]; vertically
	 * bit 4 picks [4], bit 8 picks [5], else [3], and cameraZ is added. Horizontal clamping
	 * happens only when mode is 0, so in other modes cameraX keeps its last value.
	 */
	private void clampScroll() {
		byte dirBits = this.actorState[1];
		if (this.mode == 0) {
			if ((this.cameraX = this.player.getX() - panSteps[(dirBits & 1) != 0 ? 1 : (dirBits & 2) != 0 ? 2 : 0])
					< 0) {
				this.cameraX = 0;
			} else if (this.cameraX > this.levelWidth - 240) {
				this.cameraX = this.levelWidth - 240;
			}
		}

		if ((this.cameraY = this.player.getY() - panSteps[(dirBits & 4) != 0 ? 4 : (dirBits & 8) != 0 ? 5 : 3]
				+ this.cameraZ) < 0) {
			this.cameraY = 0;
		} else if (this.cameraY > this.levelHeight - 176) {
			this.cameraY = this.levelHeight - 176;
		}
	}

	/**
	 * Returns false when the rectangle already lies wholly inside the visible view. Otherwise it
	 * recentres only the axes where the rectangle crosses an inner box inset by 60 pixels sideways
	 * and viewHeight / 4 (44) vertically. It clamps to the level, sets viewFlags bit 1 for a fast
	 * pan and returns true. Example: x = 300, width = 32 gives cameraX = 316 - 120 = 196.
	 */
	private boolean scrollToRect(int x, int y, int width, int height) {
		int left = MainCanvas.viewX;
		int top = MainCanvas.viewY;
		int right = left + 240;
		int bottom = top + viewHeight;
		if (x >= left && x + width <= right && y >= top && y + height <= bottom) {
			return false;
		} else {
			left += 60;
			top += viewHeight / 4;
			right -= 60;
			bottom -= viewHeight / 4;
			if (x < left || x + width > right) {
				if ((this.cameraX = x + (width >> 1) - 120) < 0) {
					this.cameraX = 0;
				} else if (this.cameraX + 240 > this.levelWidth) {
					this.cameraX = this.levelWidth - 240;
				}
			}

			if (y < top || y + height > bottom) {
				if ((this.cameraY = y + (height >> 1) - viewHeight / 2) < 0) {
					this.cameraY = 0;
				} else if (this.cameraY + viewHeight > this.levelHeight) {
					this.cameraY = this.levelHeight - viewHeight;
				}
			}

			this.viewFlags |= 1;
			return true;
		}
	}

	private void updateViewport() {
		// Viewport moves 8 pixels per call, or 24 while viewFlags bit 1 marks a pan toward a
		// switch target; each axis stops exactly on the target and never overshoots.
		int step = (this.viewFlags & 1) == 0 ? 8 : 24;
		int x = MainCanvas.viewX;
		int y = MainCanvas.viewY;
		if (x < this.cameraX) {
			if ((x += step) > this.cameraX) {
				x = this.cameraX;
			}
		} else if (x > this.cameraX && (x -= step) < this.cameraX) {
			x = this.cameraX;
		}

		if (y < this.cameraY) {
			if ((y += step) > this.cameraY) {
				y = this.cameraY;
			}
		} else if (y > this.cameraY && (y -= step) < this.cameraY) {
			y = this.cameraY;
		}

		MainCanvas.viewX = x;
		MainCanvas.viewY = y;
		int count = 0;
		// Blocks are 8 tiles (256 pixels) wide and tilesPerRow tiles (192 pixels) high. A
		// 240-wide, 176-high view therefore touches at most 2 by 2 blocks, which is why
		// activeIndices holds 4. Example: x = 250 gives columns 0 to 489 / 256 = 1.
		int firstCol = x / 32 / 8;
		int lastCol = (x + 240 - 1) / 32 / 8;
		int row = y / 32 / tilesPerRow;

		for (int lastRow = (y + viewHeight - 1) / 32 / tilesPerRow; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				this.activeIndices[count++] = col + row * this.blocksPerRow;
			}
		}

		this.activeCount = count;
		if (actors != null) {
			count = 0;

			// Actors with flag bit 0 clear whose bounds overlap the view are collected in
			// descending index order; actorIds must have room for every actor.
			for (int idx = actors.length; idx-- != 0;) {
				Actor actor;
				if (((actor = actors[idx]).flags & 1) == 0) {
					short[] box = actor.bounds;
					if (box[0] < MainCanvas.viewX + 240 && box[2] >= MainCanvas.viewX
							&& box[1] < MainCanvas.viewY + viewHeight && box[3] >= MainCanvas.viewY) {
						this.actorIds[count++] = (byte) idx;
					}
				}
			}

			this.actorCount = count;
		}

	}

	/**
	 * Two-pass switch toggle. The first call (bit 4 clear) flips bit 0 of cell[2] (clear gives 3,
	 * set gives 2), sets bit 4, and asks setCellState to act only if the target is already visible
	 * (dir 0). If the target is not visible, bit 4 stays set and a later call applies the change
	 * with dir 1 after re-aiming the camera at the player. The parameter z asks for the switch
	 * sound.
	 */
	private void applyToggle(boolean z) {
		short[] cell = coins[exitIndex];

		final int cellMask = cell[3];
		final int cellX = cellMask >> 8;
		final int cellY = cellMask & 0xff;

		int dir = 1;
		if ((viewFlags & 4) == 0) {
			viewFlags |= 4;
			dir = 0;
			cell[2] = (short) (((cell[2] & 1) == 0 ? 3 : 2));
			doorTimer = 5;
		} else {
			viewFlags &= ~4;
			clampScroll();
		}

		boolean on = (cell[2] & 1) != 0;

		// Hint and group bookkeeping runs only on the first pass, so a deferred change is not
		// counted twice.
		if (dir == 0) {
			if(cell[4] != 0) { 
				if(on) {
					if(hintSlot[0] < 0 || coins[hintSlot[1]][5] != cell[5]) {
						// Ticks are 1/25 second as refreshCounter reads them: cell[4] = 3 gives 76
						// ticks, shown as 3 seconds.
						hintSlot[0] = (short) (cell[4] * 25 + 1);
						hintSlot[1] = (short) exitIndex;
						refreshCounter(0);
					}
				} else {
					if(hintSlot[0] >= 0 && coins[hintSlot[1]][5] == cell[5] 
					                                                     && hintSlot[0] != 0)
						hintSlot[0] = -1;
				}
			}

			if (laneIndex == 3) {
				if (cell[5] == bonusShorts[0]) {
					// bonusShorts[6] keeps one bit per switch of group bonusShorts[0]. Set bits
					// below bonusShorts[4] are counted into bonusShorts[5]; reaching
					// bonusShorts[4] sets eventFlag, calls setForm(1) and suppresses the switch
					// sound.
					int mask = bonusShorts[6];
					if (on)
						mask |= (1 << exitIndex);
					else
						mask &= ~(1 << exitIndex);

					bonusShorts[6] = (short) mask;
					int bit = bonusShorts[4];

					bonusShorts[5] = 0;
					while (bit-- != 0) {
						if ((mask & 1 << bit) != 0) {
							bonusShorts[5]++;
						}
					}
					refreshCounter(1);
					if ((eventFlag = ((bonusShorts[5] == bonusShorts[4]) ? (byte)1 : (byte)0)) != 0) {
						setForm(1);
						z = false;
						if (bonusShorts[3] != 0) {
							viewFlags |= 0x10000;
						}
					}
				} 
			}
		}
		

		if (setCellState(cellX, cellY, on, dir) != 0) {
			// Turning a grouped switch off also resets every coin of the same group and applies
			// its off state at once with dir 1.
			if (on == false && cell[5] != 0) {
				int idx = coins.length;
				short val = cell[5];
				while (idx-- != 0) {
					if (coins[idx][5] == val) {
						(cell = coins[idx])[2] = 0;
						int cm = cell[3];
						setCellState(cm >> 8, cm & 0xff, false, 1);
					}
				}
			}

			// Bit 4 is clear here only on the deferred pass, which adds a 25-tick delay and a fast
			// pan; a first pass that applied at once clears bit 4 so no second pass follows.
			if ((viewFlags & 4) == 0) {
				delay = 25;
				viewFlags |= 3;
			} else {
				viewFlags &= ~4;
			}
		}

		if (z) {					
			audio.playSound(1, 1);
		}
	}

	/**
	 * Here mode is the target kind (high byte of a coin's cell[3]) and index is the target's slot.
	 * Returns the final dir: 0 means a camera pan was started and nothing changed yet, and nonzero
	 * means the change was applied. With dir 0 the change still applies at once when scrollToRect
	 * reports the target already visible, and for kinds 0 and 1 also when switching off.
	 */
	private int setCellState( int mode, int index, boolean on, int dir) {
		switch (mode) {
		case 0:
		case 1: {
			// Kind 0 reads x from entry 5 and y from entry 0, and kind 1 the reverse; the 32x32
			// test box is offset 16 pixels into the sprite.
			short[] foo = (mode == 0 ? decoyY[index] : animRows[index]);
			if (dir == 0 && (!on || !scrollToRect(foo[mode == 0 ? 5 : 0] + 16, 
						foo[mode == 0 ? 0 : 5] + 16, 32, 32))) {
				dir = 1;
			}
			if (dir != 0) {
				if (on) {
					foo[3] |= 1;
				} else {
					foo[3] &= ~1;
				}
			}

		}
		break;
		case 2: {
			short[] foo;

			foo = bonusRects[index];

			// Target is 32 wide and 64 high; its blocking tile sits one tile row above foo[1] and
			// becomes 0 when on, 2 when off. Applied indices are appended to removedIds, which has
			// 4 slots.
			if (dir == 0 && !scrollToRect(foo[0], foo[1], 32, 32 * 2)) {
				dir = 1;
			}

			if (dir != 0) {
				foo[3] |= (on ? (short)4 : (short)2);
				removedIds[ bonusIndex++] = (byte) index;
				tileFlags[foo[0] / 32 + (foo[1] / 32 - 1) * mapWidth] = (short)(on ? 0 : 2);
				if(on == false) {
					// Loads the player's box from posX/posY plus the offsets in actorState[3..6]
					// so rectBlocked can test it against the closing 32x64 area; an overlap kills
					// the player.
					bounds[0] = posX + actorState[3];
					bounds[2] = posX + actorState[5];
					bounds[1] = posY + actorState[4];
					bounds[3] = posY + actorState[6];
					if ( rectBlocked(foo[0],foo[1],foo[0] + 32,foo[1] + 32 * 2)) {
						kill(true);
					}
				} else {
					
					if(coins[exitIndex][4] != 0) {
						foo[3] |= 0x70;
					}
				}
			}				
		}
		break;	
		case 3: {
			short[] foo;

			foo = blockSprites[index];

			if (dir == 0 && !scrollToRect(foo[0], foo[1], 32, 32)) {
				dir = 1;
			}

			if (dir != 0) {
				viewFlags |= 8;   
				// Clears the state bits, then sets 4 (on) or 2 (off) and stores a start value
				// taken from the counterLimit - counter span plus doorLimitA - 3 or doorLimitB.
				foo[2] &= ~(0x36);
				if (on) {
					foo[2] |= 4;
					foo[3] = (short) ((short)(counterLimit - counter )+ (doorLimitA - 3));
				} else {
					foo[2] |= 2;
					foo[3] = (short) ((short)(counterLimit - counter) + (doorLimitB));
				}

			}
		}
		break;

		case 4: {


			// Kind 4 applies the kind 3 change to every sprite listed in flameTable[index], but
			// tests only the first one's position for visibility.
			if(dir == 0) {
				if(false == scrollToRect( blockSprites[flameTable[ index][0]][0], 
						blockSprites[flameTable[ index][0]][1], 32, 32)) {
					dir = 1;
				}
			}

			if (dir != 0) {
				int len = flameTable[ index].length;
				int enableMask = 4;
				int counter_ = (short) (counterLimit - counter) + (doorLimitA - 3);
				viewFlags |= 8;   
				if(on == false) {
					enableMask = 2;
					counter_ = (short) (counterLimit - counter) + (doorLimitB);
				}

				while(len-- != 0) {
					short[] foo = blockSprites[flameTable[ index][len]];

					foo[2] &= ~(0x36);
					foo[2] |= enableMask;
					foo[3] = (short) counter_;


				}
			}
		}

		break;

		case 5:

			if (dir == 0 && !scrollToRect(buttons[index][0], 
					buttons[index][1], buttonImages2[0].getWidth(), buttonImages2[0].getHeight())) {
				dir = 1;
			}

			if (dir != 0) {
				buttons[index][3] = (short) (on ? 1 : 0);
			}

			break;
		}
		return dir;
	}
	
	/**
	 * Builds counter text in gridBytes[index], where entry 0 acts as the character count, as
	 * addLabel also reads it. Index 0 writes seconds at offset 0 and minutes at offset 3 and
	 * returns before gridShorts and blinkTimer change. Index 1 writes the goal pair chosen by
	 * laneIndex, right-aligned so its text ends at x = 236.
	 */
	private void refreshCounter(int index) {
		byte[] buf = gridBytes[index];
		if(index == 0) {
			/* hint upd */
			buf[5] = (byte) 0;
			buf[2] = 0;
			int seconds = hintSlot[0] / 25;
			CharFont.writeNumber(seconds % 60, buf, 0);
			CharFont.writeNumber(seconds / 60, buf, 3);

			buf[0] = 5;
			return;
		} else { 
			/* goal upd */

			int ptr = 0;
			int max,inc;

			if(laneIndex == 1) {
				max = bonusShorts[2];
				inc = bonusShorts[1];
			} else if (laneIndex == 2) {
				max = bonusShorts[4];
				inc = bonusShorts[1];
			} else  {
				max = bonusShorts[5];
				inc = bonusShorts[4];
			}

			// When both numbers are single digits, separator glyph 12 goes at position 2 and the
			// second number follows it; otherwise the layout shifts one place and the count is
			// forced to 5.
			if(max < 10 && inc < 10) {
				ptr = 2;
				buf[2] = 12;
			} else {
				ptr = 3;
				buf[5] = 0;
				buf[2] = 0;
				buf[3] = 12;

			}

			CharFont.writeNumber(inc, buf, 0);
			CharFont.writeNumber(max, buf, ptr);

			if(ptr == 3) buf[0] = 5;
		}

		gridShorts[index] = (short) (236 - fonts[1].measure(buf));
		blinkTimer = 50;
	}

	/**
	 * Loads on first use each decor image used by animDefs[index] and grows bounds to cover all
	 * parts. Left and top start at 0, so they never go above the group origin. Parts with part[3]
	 * >= 0 reserve a text line of lineHeight + 2 below the image.
	 */
	private void computeBounds( int index) {
		if(decorImages == null) decorImages = new Image[hitOffsets.length];
		pulseTimer = 40;
		byte[][] list = animDefs[ index];
		bounds[1] = bounds[0] = 0;
		bounds[3] = bounds[2] = -99999;
		for(int i = 0; i < list.length; i++) {
			byte[] decor_ = list[i];
			if(decorImages[ decor_[2]] == null) {
				byte v = hitOffsets[decor_[2]][0];
				decorImages[decor_[2]] = loadImage(v, v  + 1, hitOffsets[decor_[2]][1]);
			}
			if(decor_[0] < bounds[0]) bounds[0] = decor_[0];
			if(decor_[1] < bounds[1]) bounds[1] = decor_[1];
			int var = decor_[0]  + decorImages[decor_[2]].getWidth();
			if(var > bounds[2]) bounds[2] = var;
			var = decor_[1] + decorImages[decor_[2]].getHeight();
			if(decor_[3] >= 0) var += fonts[1].lineHeight+2;
			if(var > bounds[3]) bounds[3] = var;
		}
	}

	/**
	 * Keeps at most 4 popups. A slot is free when entry 0 is negative, and the search runs from
	 * slot 3 downward; entries 2 and 3 start at 0.
	 */
	private void addPopup(int x, int y, byte[] text) {
		if(particleCount == 4) return;
		particleCount++;
		int i = 4;
		// find a free slot from the top
		while(particles[--i][0] >= 0);
		particles[i][0] = (short) x;
		particles[i][1] = (short) y;
		particles[i][2] = particles[i][3] = 0;
		particleData[i] = text;
	}

	/**
	 * Here kind packs flag bits in its top byte and the value in its low 24 bits. Flag 0x1000000
	 * puts glyph 10 before the number. The label gets a lifetime of 30, is centred on x and sits
	 * one line above y. A slot is free while doorGrid entry 0 is 0.
	 */
	private void addLabel(int x, int y, int kind, int xmode) {
		if (this.doorIndex == 4) {
			return;
		}

		++this.doorIndex;
		int i = 4;

		int start = 0;
		int flags = kind & -16777216;
		int val = kind & 16777215;
	
		while ( doorGrid[ --i][0] != 0);

		if((flags & 0x1000000) != 0) {
			start = 1;
			labelText[i][1] = 10;
		}
		CharFont.writeNumber( val, labelText[i], start);

		// high flag bits add a separator and the combo count after the number
		if((flags & 0x2000000) != 0) {
			int next;
			labelText[i][next = labelText[i][0] + 1] = 10;
			labelText[i][labelText[i][0] = (byte) (next + 1)] = (byte) (combo+1);
		}

		doorGrid[i][0] = 30;
		doorGrid[i][1] = (short) (x - (fonts[xmode].measure(labelText[i]) >> 1));
		doorGrid[i][2] = (short) (y - fonts[xmode].lineHeight);
		doorGrid[i][3] = (short) xmode;

	}


	/* DRAWING */

	public final void drawGroup(Graphics g, int x, int y, int group) {
		byte[][] parts = animDefs[group];
		int idx = parts.length;

		while (idx-- != 0) {
			byte[] part;
			Image image = this.decorImages[(part = parts[idx])[2]];
			int px = x + (part[0]);
			int py = y + (part[1]);
			byte flags;
			// Flag bits 1 and 2 shift the part sideways by bobOffset (bit 0 set moves left); bits
			// 4 and 8 do the same vertically.
			if (((flags = part[4]) & 3) != 0) {
				px += (flags & 1) == 0 ? bobOffset : -bobOffset;
			}

			if ((flags & 12) != 0) {
				py += (flags & 4) == 0 ? bobOffset : -bobOffset;
			}

			drawSprite(image, g, px, py);

			byte offset = part[3];
			if (offset != 0) {

				// Shows a signed value under the image: glyph 1 for positive, 4 for negative, then
				// the magnitude, centred under the image.
				statusFlags[0] = (byte) (offset > 0 ? 1 : 4);
				statusFlags[1] = (byte) Math.abs(offset);
				int offsetX = ((image.getWidth() - fonts[1].measure(statusFlags)) / 2);
				fonts[1].drawText(g, px += offsetX, py += image.getHeight() + 2, statusFlags);

			}
		}

	}

	private void drawHud(Graphics g) {
		this.hudRect[1] = 0;
		this.hudRect[3] = 24;
		// Each region below clears its own bit, and the method returns as soon as no bits remain.
		if ((this.dirtyFlags & 128) != 0) {
			g.setColor(13757660);
			g.fillRect(0, 0, 240, 23);
			g.setColor(2111560);
			g.drawLine(0, 24, 240, 24);
			g.setColor(2111560);
			g.drawLine(0, 23, 240, 23);
			g.setColor(11589824);
			g.drawLine(89, 0, 89, 22);
			g.drawLine(119, 0, 119, 22);
			g.drawLine(174, 0, 174, 22);
			g.setColor(2111560);
			g.drawLine(58, 3, 82, 3);
			g.drawLine(58, 19, 82, 19);
			g.drawLine(57, 4, 57, 18);
			g.drawLine(83, 4, 83, 18);
			drawIcon(this.bodyFrames[0], g, 6, 0);
			this.dirtyFlags |= 127;
		}

		if ((this.dirtyFlags & 32) != 0) {
			g.setClip(0, 0, 240, 320);
			g.setColor(13757660);
			g.fillRect(178, 4, 59, 15);
			byte[] text = new byte[7];
			CharFont.writeNumber(this.lastLevel, text, 0);
			text[0] = 6;
			fonts[1].drawText(g, 178 + (59 - fonts[1].measure(text)) / 2, 4, text);
			if ((this.dirtyFlags &= ~32) == 0) {
				return;
			}
		}

		if ((this.dirtyFlags & 4) != 0) {
			drawIcon(this.bodyFrames[3], g, 96, 1);
			short mask;
			if ((mask = this.exitFlags[2]) != 0) {

				Image sheet = this.bodyFrames[6];
				int slot = 4;

				while (slot-- != 0) {
					if ((mask & 1 << slot) != 0) {
						// One button piece is drawn for each set bit of exitFlags[2], unless that
						// slot's lastSpawnFlags bit 1 is set.
						if ((this.lastSpawnFlags[slot] >> 1 & 1) == 0) {
							byte[] rect = buttonRects[slot];
							byte srcX = rect[0];
							byte srcY = rect[1];
							this.drawPiece(sheet, g, 
									srcX, srcY, rect[2], rect[3], 96 + srcX, 1 + srcY);
						}
					}
				}

			}

			if ((this.dirtyFlags &= -5) == 0) {
				return;
			}
		}

		if ((this.dirtyFlags & 66) != 0) {
			g.setClip(0, 0, 240, 200);
			int level;
			// Paints the full meter when ammo is 5 or bit 64 forces it, then blanks the empty part
			// from the right. Ammo 3 gives left = 58 + 25 - 10 = 73, blanking 73 to 82; ammo 0
			// blanks the whole meter.
			if ((level = this.ammo) == 5 || (this.dirtyFlags & 64) != 0) {
				g.setColor(16407624);
				g.fillRect(58, 4, 25, 4);
				g.fillRect(58, 9, 25, 6);
				g.setColor(16746617);
				g.drawLine(58, 8, 82, 8);
				g.setColor(14694177);
				g.fillRect(58, 15, 25, 4);
			}

			if (level != 5) {
				int left = 58 + (level != 0 ? 25 - 5 * (5 - level) : 0);

				g.setColor(11589824);
				g.fillRect(left, 4, 83 - left, 2);
				g.drawLine(82, 6, 82, 18);
				g.setColor(13757660);
				g.fillRect(left, 6, 82 - left, 13);
			}

			if ((this.dirtyFlags &= -67) == 0) {
				return;
			}
		}

		if ((this.dirtyFlags & 1) != 0) {
			g.setClip(0, 0, 240, 200);
			g.setColor(13757660);
			g.fillRect(35, 4, 19, 15);
			byte[] digits = new byte[3];
			digits[1] = 10;
			CharFont.writeNumber(this.lives2, digits, 1);
			fonts[1].drawText(g, 35, 4, digits);
			if ((this.dirtyFlags &= -2) == 0) {
				return;
			}
		}

		// blinking icons while the timers run low
		if ((this.dirtyFlags & 8) != 0) {
			int val;
			// Icons show frame 1 or 2 while the counter is 75 or more. Below 75 they alternate
			// with frames 4 or 5 on odd values, and use 4 or 5 steadily at 0.
			drawIcon(this.bodyFrames[(val = this.coinCount) != 0 
					&& (val >= 75 || (val & 1) == 0) ? 1 : 4], g, 123, 2);
		}

		if ((this.dirtyFlags & 16) != 0) {
			int fr;
			drawIcon(this.bodyFrames[(fr = this.airTimer) != 0 
					&& (fr >= 75 || (fr & 1) == 0) ? 2 : 5], g, 147, 2);
		}

		this.dirtyFlags = 0;
	}

	/**
	 * Flags the tile of the given node and stores its path code in the matching item slot.
	 */
	private void markNode(int type) {
		short pos0 = bonusX[type];
		tileFlags[pos0] |= 0x200;
		// Key packs the column above bit 7 and the row in the low bits: with mapWidth 20 and pos0
		// 45, column 5 and row 2 give 642. Here type must be 0 or 1 to index pathCodes.
		items[findSlot( flameCols, (short) ((pos0 % this.mapWidth << 7) + pos0 / this.mapWidth))][2] = pathCodes[type];
	}
	
}
