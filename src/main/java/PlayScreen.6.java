/*
 * Loads the level-select artwork for the screen and drives one player actor through its states,
 * forms and tile collisions. The byte array actorState and the bitfield flags carry the actor's
 * state between calls, and posX and posY give its position in pixels. On a 32-pixel tile grid,
 * snapHorizontal clamps sideways moves, collideVertical stops upward moves under solid tiles, and
 * resolveMove settles the actor onto slopes, platforms or ground. resolveMove then picks the next
 * state through stateMap, setState or kill. setState and setForm reload the sprite image only when
 * the image group changes, and they keep the old position when they do.
 */
import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen {

	private Image[] levelImages;

	public int activeMenu;

	/**
	 * Largest height and width among the loaded level images. maxWidth is never reset here, so it
	 * only grows across calls.
	 */
	private int maxWidth;
	private int maxHeight;
	private int dirtyFlags;
	private Image[] auxImages;

	// Per-tile collision bits of the current map, one row of mapWidth cells per 32 pixels
	private short[] tileFlags;
	private int mapWidth;
	/**
	 * Right limit in pixels for the actor's edge in snapHorizontal.
	 */
	private int levelWidth;
	private int mode;
	private int comboValue;
	private Image[] menuImages;

	private AnimSprite player;
	private int posX;
	private int posY;

	private byte animStep;
	private byte animSet;
	private byte jumpStep;
	private byte jumpTimer;

	/**
	 * Rows chosen by animSet in beginAction. Entry 0 seeds jumpTimer.
	 */
	private static final byte[][] frameSpans = {
		{ 6, 7, 1, 6, 1, 4, 1, 3 },
		{ 4, 7, 1, 6, 1, 4, 1, 3 },
		{ 3, 7, 1, 6, 1, 4, 1, 3 },
	};

	/**
	 * Rows chosen by animSet 0 or 1 in startWalk. Entry 0 seeds jumpTimer.
	 */
	private static final byte[][] animTable = {
		{ 4, 7, 2, 6, 1, 5, 1, 3 },
		{ 1, 6, 1, 4, 1, 3 },
	};

	/**
	 * Index 0 is the current state or form, and a negative value means none is set yet. Index 1
	 * holds direction bits: the low two give direction, and bit 4 or bit 8 is set by setForm.
	 * Index 2 is the last nonzero facing. Indexes 3 and 5 are the horizontal edge offsets, and 4
	 * and 6 are the vertical ones. kill sets index 9 to a hit timer of 50, and indexes 14 and 15
	 * are written by setForm and resolveMove.
	 */
	private byte[] actorState = new byte[0x10];
	private int flags;
	private int ammo;
	private int lives2;
	private int combo;
	private int actionTimer;

	/**
	 * Maps the resolveMove result (0 to 3) to the next state. Result 3 maps to 11, which makes
	 * resolveMove call kill.
	 */
	private static final byte[] stateMap = { 0, 9, 5, 0xB };

	/**
	 * One row per form. Entry 0 is the image group and entry 1 is copied to actorState[11]. In
	 * entry 3, bits 0x10 and 0x20 select direction bit 4 in setForm, and bits 0x10 and 0x40 pick
	 * the walking form in startWalk.
	 */
	private static final byte[][] frameTable = {
		{ 0, 1, 0, 0x10 },
		{ 3, 1, 0, 0x28 },
		{ 1, 1, 0, 0x40 },
		{ 0, 1, 0, 0x11 },
		{ 3, 1, 0, 0x21 },
		{ 1, 1, 0, 0x41 },
		{ 2, 1, 0, 0x18 },
	};

	/**
	 * Indexed [activeMenu][form]. setForm stores the value in actorState[14].
	 */
	private static final byte[][] enemyCountTable = {
		{ 4, 2, 5, 4, 4, 4, 4 },
		{ 3, 0, 4, 3, 0, 3, 3 },
		{ 4, 2, 5, 4, 4, 4, 4 },
	};

	/**
	 * Frame sequence for each image group, applied by setState.
	 */
	private static final int[][] frameSequences = {
		{0,   1},
		{0,   1,   2,   3,   4,   5},
		{0,   1,   2,   3},
		{0,   1,   2,   3},
		{0,   1,   2,   3},
		{0,   1,   2,   3},
		{0,   1},
		{0,   1,   2,   3},
		{0,   1},
		{0},
		{0,   1},
		{0},
		{0},
	};

	private int frameDelay;

	/**
	 * Keys searched by findIndex to choose a row of animRows. The keys are built as (column << 7)
	 * + row.
	 */
	private short[] scrollOffsets;

	private short[][] animRows;

	private short[] animIndex = new short[4];

	private short[] boundsData;

	/**
	 * Platform rows. Entry 5 is the span's left x and entry 0 its top y. boundsData holds the
	 * keys, built as (row << 7) + column.
	 */
	private short[][] decoyY;

	/**
	 * Lookup cache for decoyY: slot 0 is the row index, slot 1 the tile row, and slots 2 and 3 the
	 * tile column range.
	 */
	private short[] cachedB = new short[4];

	private short[] doorX;

	private short[][] doorY;

	/**
	 * chainCount indexes doorY, and chainStep is the tile key it was found for. A fresh lookup
	 * runs only when that key changes.
	 */
	private int chainCount;
	private int chainStep;

	private short[][] chainRows;

	private short[] chainCols;

	private int burstCount;

	private byte[] burstBytes = new byte[4];

	private int burstTimer;

	/**
	 * Column 2 of each page gives its count of extra images, and column 1 times 2 gives its first
	 * file index.
	 */
	private static final byte[][] levelCounts = {
		{12, 2, 0},
		{12, 2, 3},
		{12, 2, 3},
	};

	/**
	 * Eight rows per page for three pages, indexed (page << 3) + k.
	 */
	private short[][] layerRects = new short[24][5];

	protected final void prepare() {
		switch ( phase ) {
			case 0:
				// Sums the extra image counts. With the table as shown this is 0 + 3 + 3 = 6, so
				// levelImages gets 11 slots.
				int levelsLeft = 0;
				int pageOff1 = 3;
				while (pageOff1-- != 0) levelsLeft += levelCounts[pageOff1][2];
				levelImages = new Image[levelsLeft + 5];
				levelImages[0] = Image.createImage( "/gfx_240x320/lvlSel.png");
				levelImages[1] = Image.createImage( "/gfx_A/PlFrSet1.png");
				spinnerDelay = 60;
				// i takes 13, 15 and 17, filling slots 2, 3 and 4 from the file pairs (13,14),
				// (15,16) and (17,18).
				for ( int i = 13; i <= 17; i += 2 ) levelImages[( 2 + (i - 13 >> 1) )] = loadImage(i , i + 1, 0);
				if ( levelsLeft != 0 ) {
					int imgIdx = 5;
					pageOff1 = 3;
					maxHeight = 0;
					// Pages are visited in reverse order (2, 1, 0). Each image uses two file
					// indices, starting at levelCounts[page][1] * 2, and extra images fill slots
					// from 5 upward.
					while (pageOff1-- != 0) {
						int levelsOnPage;
						if ( (levelsOnPage = levelCounts[pageOff1][2]) != 0 ) {
							spinnerDelay = (0 + (pageOff1 << 1) + 1) ;
							int fileIdx = levelCounts[pageOff1][1] << 1;
							while (levelsOnPage-- != 0) {
								if ((levelImages[imgIdx] = loadImage(fileIdx,fileIdx + 1, 0)).getHeight() > maxHeight) {
									maxHeight = levelImages[imgIdx].getHeight();
								}
								if (levelImages[imgIdx].getWidth() > maxWidth) {
									maxWidth = levelImages[imgIdx].getWidth();
								}
								imgIdx++;
								fileIdx += 2;
							}
						}
					}
					pageOff1 = 3;
					while (pageOff1-- != 0) {
						if ( levelCounts[pageOff1][2] != 0 ) {
							// The y argument is k * 25 - maxHeight. For example, k = 2 with
							// maxHeight 40 gives 10, so the rows start stacked above the top.
							for ( int k = 0; k < 8; k++ ) initSpriteFor( layerRects[(pageOff1 << 3) + k], k * 0x19 - maxHeight, pageOff1 );
						}
					}
				}
				int nextSave;
				// Shows saveState[0] + 1 entries, capped at 15.
				showList( ( nextSave = ( ( int ) saveState[0] ) + 1 ) < 0xF ? nextSave : 0xF, 0x92, 0xFFC66B );
				selectedItem = comboValue;
				itemFlags |= 0x1000000;
				scrollMax = 0x100;
				playStageMusic();
			return;
			case 1:
			loadLevel();
			break;
			default:
		}
	}

	private void kill( boolean force ) {
		// Once the 0x80 flag is set, further calls do nothing until something clears it.
		if ( (flags & 0x80) != 0 ) return;
		byte afterHitState = actorState[0];
		// Sound and vibration play only on the first hit or a forced kill. A nonzero saveState[3]
		// suppresses the vibration.
		if ( (flags & 0x20) == 0 || force ) {
			soundPlayer.play( 5, 1 );
			if ( saveState[3] == 0 ) MainCanvas.app.iDisplay.vibrate( 1000 );
		}
		// The first hit sets 0x20, starts a 50-tick timer and takes one ammo. Later hits while
		// 0x20 stays set take none.
		if ( (flags & 0x20) == 0 ) {
			flags |= 0x20;
			actorState[9] = 50;
			--ammo;
		}
		if ( force || ammo == 0 ) {
			actorState[9] = 0;
			flags |= 0x80;
			player.setActive( true );
			if ( ammo == 0 ) {
				// Running out of ammo costs one of lives2. Ammo refills to 5 unless that was the
				// last one.
				if ( --lives2 != 0 ) ammo = 5;
				dirtyFlags |= 3;
			}
			// In mode 0 the state becomes 16, but only when the current state's group is 0 or 2
			// and the state is not 11.
			if ( mode != 0 ) startWalk();
			else if ( afterHitState != 11 ) {
				frameDelay = 0;
				int curGroup;
				if ( ( curGroup = menuLayouts[afterHitState][3] & 7 ) == 0 || curGroup == 2 ) setState( 16, actorState[1] );
			}
		}
		dirtyFlags |= 2;
	}

	/**
	 * True when the low two bits of the state's group byte are zero.
	 */
	public final boolean isStanding() { return ( menuLayouts[actorState[0]][3] & 3 ) == 0; }

	private void setState( int newState, int newDir ) {
		byte curState = actorState[0];
		int curDir = actorState[1] & 3;
		// State 5 leaves the stored direction byte unchanged.
		if ( newState != (5) ) actorState[1] = (byte)(newDir);
		newDir &= 3;
		if ( curState == newState && curDir == newDir ) return;
		byte[] stateData = menuLayouts[newState];
		byte group, dir;
		byte[] spriteData = hitBoxTable[group = stateData[(0)]];
		if ( curState != newState ) {
			actorState[(0)] = (byte) newState;
			// The image, offset and frame sequence are reloaded only when the group changes or no
			// state was set yet. The old x and y are restored so the switch does not move the
			// actor.
			if ( curState < (0) || menuLayouts[curState][(0)] != group ) {
				int oldX = (0), oldY = (0);
				if ( curState >= 0 ) { oldX = player.getX(); oldY = player.getY(); }
				player.sprite.setImage( menuImages[group], spriteData[(0)], spriteData[1] );
				player.setOffset( spriteData[(2)], spriteData[3] );
				if ( curState >= 0 ) player.setPosition( oldX, oldY );
				player.sprite.setFrameSequence( frameSequences[(group)] );
				if ( newState == 12 || newState == 13 ) soundPlayer.play( 6, 1 );
			}
			actorState[11] = stateData[1];
		}
		// Only a change of nonzero direction updates the facing: odd directions show frame 2, even
		// ones frame 0. A zero direction always resets to frame 0.
		if ( ( dir = (byte) ( newDir & (3) ) ) != 0 ) {
			if ( dir != actorState[(2)] ) {
				actorState[(2)] = dir;
				player.onFrame( ( dir & 1 ) != 0 ? 2 : 0 );
			}
		} else player.onFrame( 0 );
		actorState[(4)] = spriteData[5];
		actorState[(6)] = spriteData[7];
		// With direction bit 0 set, the edges are mirrored. Offsets 4 and 10 become a left offset
		// of -10 and a right offset of -4.
		if ( ( dir & 1 ) != 0 ) {
			actorState[(3)] = ( byte ) -( spriteData[6] );
			actorState[(5)] = ( byte ) -( spriteData[4] );
		} else {
			actorState[(3)] = spriteData[4];
			actorState[(5)] = spriteData[6];
		}
		// combo survives only while the new state is in group 1.
		if ( ( menuLayouts[newState][3] & 7 ) != (1) ) combo = (0);
	}

	private void setForm( int form ) {
		byte oldForm;
		// A form's image comes from brickLayouts[activeMenu], not hitBoxTable, and its hitbox is
		// never mirrored.
		if ( ( oldForm = actorState[0] ) == form ) return;
		byte[] formData = frameTable[form];
		byte group;
		byte[] spriteData = brickLayouts[activeMenu][ (group = formData[0])];
		actorState[0] = ( byte ) form;
		if ( oldForm < 0 || frameTable[oldForm][0] != group ) {
			int oldX = 0, oldY = 0;
			if ( oldForm >= 0 ) { oldX = player.getX(); oldY = player.getY(); }
			player.sprite.setImage( menuImages[ group], spriteData[0], spriteData[1] );
			player.setOffset( spriteData[2], spriteData[3] );
			if ( oldForm >= 0 ) player.setPosition( oldX, oldY );
		}
		player.onFrame( (0) );
		player.sprite.setFrameSequence( formSequences[activeMenu][ form] );
		actorState[4] = spriteData[ 5];
		actorState[6] = spriteData[ 7];
		actorState[3] = spriteData[ 4];
		actorState[5] = spriteData[ 6];
		byte dirFlags = actorState[1];
		int newDir;
		// With the table as shown, forms 2 and 5 get bit 8 and every other form gets bit 4.
		if ( ( formData[3] & 0x30 ) != (0) ) newDir = ( dirFlags & ~8 ) | 4;
		else newDir = ( ( dirFlags & ~4 ) | 8 );
		actorState[1] = ( byte ) newDir;
		byte eHp;
		// actorState[15] is set to 5 only when the per-form value actually changes.
		if ( actorState[14] != ( eHp = enemyCountTable[activeMenu][form]) ) {
			actorState[14] = eHp;
			actorState[15] = ((byte)0x05);
		}
		actorState[11] = formData[1];
		if ( form == (1) ) actionTimer = (0);
	}

	private void beginAction( int actionState, int actionDir ) {
		setState( actionState, actionDir );
		flags |= 1;
		// The mask clears bit 0x2, the slope and platform bits 0xF00000, 0x1000000 and 0x8000000.
		// It keeps 0x2000000 so the next line can test it.
		flags = (flags & 0xF60FFFFD);
		// A pending 0x2000000 flag is consumed here and selects span set 2. Otherwise state 9 uses
		// set 0 and any other state uses set 1. Set 0, for example, starts jumpTimer at 6.
		if ( ( flags & 0x2000000 ) == (0) ) animSet = (byte)( actionState == 9 ? 0 : 1 );
		else {
			flags = (flags & 0xFDFFFFFF);
			animSet = ((byte)0x02);
		}
		byte[] anim = frameSpans[animSet];
		jumpStep = (byte)(0);
		jumpTimer = (byte)(anim[0]);
		animStep = (byte)(0);
		actorFlags |= (1 << 1);
	}

	private int startWalk() {
		byte oldForm = actorState[(0)];
		int newForm;
		// While 0x80 is clear and activeMenu is not 1, the form is always 3. Otherwise the old
		// form's bits pick it: 0x10 gives 3, 0x40 gives 5, and anything else gives 4.
		if ( ( flags & (0x80) ) == (0) && activeMenu != 1 ) newForm = (3);
		else {
			byte f;
			if ( ( ( f = frameTable[oldForm][(3)] ) & (0x10) ) != (0) ) newForm = (3);
			else newForm = ( f & (0x40) ) != (0) ? 5 : 4;
		}
		setForm( newForm );
		flags |= (1);
		flags &= (~(2));
		flags &= ~0x300000;
		// Set 1 is used when either 0x2000000 or 0x80 is set. 0x2000000 is then cleared below.
		animSet = (byte)( ( flags & (0x2000080) ) != (0) ? 1 : 0 );
		byte[] anim = animTable[animSet];
		jumpStep = ((byte)(0));
		jumpTimer = ((byte)(anim[0]));
		flags = (flags & 0xFDFFFFFF);
		return newForm;
	}

	// Clamps a horizontal move against slope cells, the level edges and solid tiles;
	// returns 1 when posX was adjusted.
	private int snapHorizontal( int targetX ) {
		// Skipped while standing on a slope, because resolveMove moves y along the slope itself.
		if ( ( flags & 0x300000 ) != (0) ) return (0);
		int moveFrom, moveTo, tileBit;
		// Tile bit 4 marks slopes met when moving left, and bit 8 those met when moving right.
		if ( targetX < posX ) {
			moveFrom = targetX; moveTo = posX;
			tileBit = 0x4;
		} else {
			moveFrom = posX; moveTo = targetX;
			tileBit = 0x8;
		}
		int startCell = moveFrom / 0x20, endCell = moveTo / 0x20;
		int rowBase = (posY / (0x20)) * mapWidth;
		while ( startCell <= endCell ) {
			if ( ( tileFlags[rowBase + startCell] & tileBit ) == (0) ) ++startCell;
			else {
				// The slope surface x follows the y inside the cell. For bit 4 at cell 3 with
				// localY 10: 96 + 31 - 10 = 117.
				int localY = posY % (0x20);
				if ( tileBit == (0x4) ) {
					int cellPix = (startCell << 5) + (0x20 - localY - 1);
					if ( targetX <= cellPix && posX >= (cellPix) ) { posX = (cellPix); return (1) ; }
				} else {
					int cellPix = localY + (startCell << 5);
					if ( targetX >= cellPix && posX <= (cellPix) ) { posX = (cellPix); return (1) ; }
				}
				// Only the first slope cell on the row is tested, whether or not the move crosses
				// it.
				break ;
			}
		}
		int probeX;
		// Edge offset 3 is used when moving right and 5 otherwise. A negative probe shifts posX so
		// that edge lands on 0.
		if ( (probeX = posX + actorState[(posX < targetX ? 3 : 5)]) < (0) ) { posX -= probeX; return (1) ; }
		// Pulls the edge back to levelWidth - 1. For example, a width of 640 and a probe of 645
		// gives posX -= 6.
		if ( probeX >= levelWidth ) { posX -= probeX + 1 - levelWidth; return (1) ; }
		int rowEnd = (posY + actorState[(4)]) / (0x20),
		    rowStart = (posY - (1)) / (0x20);
		// Checks every row the actor spans, from posY plus offset 4 down to posY - 1, for the
		// solid bit 2 in the probe column.
		int tileIdx = (probeX / (0x20)) + rowEnd * mapWidth, row = rowEnd;
		while ( row++ <= rowStart ) {
			if ( ( tileFlags[tileIdx] & (1 << 1) ) != (0) ) {
				int cellLeft = ( tileIdx % mapWidth ) << 5;
				// Places the leading edge just outside the solid cell's side.
				if ( posX < targetX ) posX = cellLeft + (0x20) - actorState[(3)];
				else posX = cellLeft - (1) - actorState[(5)];
				return (1) ;
			}
			tileIdx += mapWidth;
		}
		return (0);
	}

	// Stops an upward move below solid tiles; returns 1 when posY was adjusted.
	private int collideVertical( int targetY ) {
		int probeY;
		// A top above the map is pushed down to y = 0.
		if ( (probeY = posY + actorState[4]) < 0 ) { posY -= probeY; return (1) ; }
		int rowTo = probeY / (0x20);
		// Returns early when the top edge stays in the same tile row as at targetY.
		if ( rowTo == (targetY + actorState[(4)]) / (0x20) ) return 0 ;
		byte leftOff, rightOff;
		// Mode 0 uses a fixed half-width of 8. Other modes use the actor's edge offsets.
		if ( mode == 0 ) {
			if ( actorState[2] == 2 ) {
				leftOff = -8;
				rightOff = 8;
			} else {
				leftOff = -8;
				rightOff = 8;
			}
		} else {
			leftOff = actorState[3];
			rightOff = actorState[5];
		}
		int tileBase = rowTo * mapWidth, colL = (leftOff + posX) / (0x20), colR;
		if ( ( tileFlags[colL + tileBase] & (1 << 1) ) != (0) ||
			 ( ( colR = (rightOff + posX) / (0x20) ) != colL &&
			   ( tileFlags[colR + tileBase] & (1 << 1) ) != (0) ) ) {
			// Sets the top just below the solid row. For row 2 with offset -30: 96 + 30 = 126.
			posY = ((tileBase / mapWidth + 1) << 5) - actorState[4];
			return (1) ;
		}
		return (0);
	}

	// Settles the actor on slopes, platforms and ground tiles after a move and
	// switches to the matching state; returns the resulting state.
	private int resolveMove( int targetX, int targetY ) {
		int[] outflags = new int[2];
		int[] outXs = new int[2];
		int headY = posY / 32;
		int footY = targetY / 32;
		byte moveDir = actorState[2];
		int result = 0;
		int leftSpan = 0;
		int rightSpan = 0;
		int landed = 0;
		// Remembers whether 0x8000000 was set on the previous call, then clears it.
		int wasFlagged = ( flags & 0x8000000 ) != 0 ? 1 : 0;
		flags &= 0xF7FFFFFF;
		// The foot span is 8 pixels either side of posX.
		int leftCol = -8 + posX;
		int rightCol = 8 + posX;
		resolved: {
			probe: {
				int curFlags;
				// While on a platform, the actor stays on it if there is no sideways move or the
				// foot span still overlaps the platform's 32-pixel span. Otherwise the flag drops
				// and the tiles are probed.
				if ( ( ( curFlags = flags ) & 0x400000 ) != 0 ) {
					rightSpan = ( leftSpan = animRows[animIndex[0]][0] ) + 32;
					landed = 1;
					if ( targetX == posX || rightCol >= leftSpan && leftCol <= rightSpan ) break resolved;
					flags &= ~0x400000;
				} else if ( ( curFlags & 0x800000 ) != 0 ) {
					rightSpan = ( leftSpan = decoyY[cachedB[0]][5] ) + 32;
					landed = 1;
					if ( targetX == posX || rightCol >= leftSpan && leftCol <= rightSpan ) break resolved;
					flags &= ~0x800000;
				} else if ( ( curFlags & 0x1000000 ) != 0 ) {
					// Door platforms are 25 pixels wide, starting 12 to the left of their x.
					rightSpan = ( leftSpan = doorY[chainCount][0] - 12 ) + 25;
					landed = 1;
					if ( targetX == posX || rightCol >= leftSpan && leftCol <= rightSpan ) break resolved;
					flags &= 0xFEFFFFFF;
				} else {
					int slope;
					if ( ( slope = curFlags & 0x300000 ) == 0 ) {
						int col = posX / 32;
						// Scans the column under posX, from the target row up to the current row,
						// for slope bits 0xC.
						int row = targetY != posY ? footY : footY - 1;
						while ( true ) {
							if ( row > headY ) break probe;
							int tileIdx;
							if ( ( tileFlags[tileIdx = col + row * mapWidth] & 0xC ) != 0 ) {
								int localX = posX % 32;
								int slopeBit;
								// The surface y for bit 4 is row * 32 + 31 - localX. For row 5
								// with localX 10: 160 + 21 = 181.
								int pixelY = ( row << 5 ) + ( ( slopeBit = tileFlags[tileIdx] & 4 ) != 0 ? 32 - localX - 1 : localX );
								// A vertical move that is still above the surface returns result 1
								// (airborne) without snapping.
								if ( targetY != posY && posY < pixelY ) {
									result = 1;
									break;
								}
								posY = pixelY;
								flags |= slopeBit != 0 ? 0x100000 : 0x200000;
								break;
							}
							row++;
						}
						break resolved;
					}
					if ( targetX == posX ) break resolved;
					// On a slope, y changes one pixel per pixel of x. The 0x100000 slope goes down
					// as x increases.
					posY += ( slope & 0x100000 ) != 0 ? targetX - posX : posX - targetX;
					headY = posY / 32;
					if ( ( tileFlags[posX / 32 + headY * mapWidth] & ( ( slope & 0x100000 ) != 0 ? 4 : 8 ) ) != 0 ) break resolved;
					// Leaving the slope snaps y to a row boundary, one row lower when moving down.
					flags &= ~0x300000;
					if ( posY < targetY ) headY++;
					footY = headY;
					targetY = posY = 32 * headY;
				}
			}
			landed = 1;
			int rowBase;
			// Reads the flags of the cells under the left and right foot edges.
			outflags[0] = tileFlags[( outXs[0] = leftCol / 32 ) + ( rowBase = headY * mapWidth )];
			outflags[1] = tileFlags[( outXs[1] = rightCol / 32 ) + rowBase];
			// Ground is tested only when the move crosses a row or y sits exactly on a boundary.
			if ( headY != footY || posY % 32 == 0 ) {
				int leftSolid = outflags[0] & 0x4003;
				int rightSolid = outflags[1] & 0x4003;
				if ( leftSolid != 0 || rightSolid != 0 ) {
					posY = headY << 5;
					if ( targetX == posX ) {
						// When standing still with only one foot on solid ground, the span ends at
						// the solid cell. This lets the overhang check below detect the edge.
						if ( leftSolid == 0 ) leftSpan = outXs[1] << 5;
						else if ( rightSolid == 0 ) rightSpan = ( outXs[0] << 5 ) + 31;
					}
					// Exactly 0x4001 under a foot starts a chain burst. Other solid cells only
					// check for 0x402 ground, which sets actorState[15] to 4 on first contact.
					if ( leftSolid != 0x4001 && rightSolid != 0x4001 ) {
						if ( ( outflags[0] & 0x402 ) != 0x402 && ( outflags[1] & 0x402 ) != 0x402 ) break resolved;
						if ( wasFlagged == 0 ) actorState[15] = 4;
						flags |= 0x8000000;
						break resolved;
					}
					int cellKey;
					// The key is column * 128 + row, so column 3 at row 5 gives 389. The same cell
					// is not triggered twice in a row, and at most 4 bursts run at once.
					if ( burstTimer != 4 && burstCount != ( cellKey = ( outXs[leftSolid == 0x4001 ? 0 : 1] << 7 ) + headY ) ) {
						burstCount = cellKey;
						int chainIdx = findIndex( chainCols, (short) cellKey );
						// An entry with 999 in slot 2 is idle. It is armed with 25 and recorded in
						// the highest burstBytes slot that holds a negative value.
						if ( chainRows[chainIdx][2] == 999 ) {
							// look for a free slot
							int i = 4;
							while ( i-- != 0 && burstBytes[i] >= 0 ) {}
							burstBytes[i] = (byte) chainIdx;
							burstTimer++;
							chainRows[chainIdx][2] = 25;
						}
					}
					break resolved;
				}
			}
			// Checks one or two foot columns, depending on whether both edges fall in the same
			// cell. Platform cells (0x40) are tried first, then decoys (0x80), then doors (0x100),
			// then plain ground (0x400).
			int side = outXs[0] == outXs[1] ? 1 : 2;
			search: while ( true ) {
				if ( side-- == 0 ) {
					int decoySide = outXs[0] == outXs[1] ? 1 : 2;
					while ( decoySide-- != 0 ) {
						if ( ( outflags[decoySide] & 0x80 ) != 0 ) {
							// The row lookup is redone only when the cell lies outside the cached
							// row and column range.
							if ( cachedB[1] != headY || outXs[decoySide] < cachedB[2] || outXs[decoySide] > cachedB[3] ) {
								short[] rowData = decoyY[cachedB[0] = (short) findIndex( boundsData, (short) ( ( headY << 7 ) + outXs[decoySide] ) )];
								cachedB[1] = (short) ( rowData[0] / 32 );
								cachedB[2] = (short) ( rowData[1] / 32 );
								cachedB[3] = (short) ( rowData[2] / 32 );
							}
							short[] rowData;
							short spanX;
							short spanY;
							// The actor lands when the span start falls inside the foot span, or
							// the left foot lies within the 32-pixel span, and the top lies
							// between targetY and posY.
							if ( ( ( spanX = ( rowData = decoyY[cachedB[0]] )[5] ) >= leftCol && spanX <= rightCol || leftCol > spanX && leftCol < spanX + 32 )
									&& ( spanY = rowData[0] ) >= targetY && spanY <= posY ) {
								posY = spanY;
								flags |= 0x800000;
								rightSpan = ( leftSpan = rowData[5] ) + 32;
								break search;
							}
						}
					}
					int doorSide = outXs[0] == outXs[1] ? 1 : 2;
					while ( doorSide-- != 0 ) {
						if ( ( outflags[doorSide] & 0x100 ) != 0 ) {
							int cellKey;
							if ( chainStep != ( cellKey = outXs[doorSide] + headY * mapWidth ) ) {
								chainStep = cellKey;
								chainCount = findIndex( doorX, (short) ( ( outXs[doorSide] << 7 ) + headY ) );
							}
							short[] rowData;
							int doorLeft;
							int doorTop;
							// The door top is 6 above its y, with 7 pixels of tolerance below
							// posY.
							if ( ( ( doorLeft = ( rowData = doorY[chainCount] )[0] - 12 ) >= leftCol && doorLeft <= rightCol || leftCol > doorLeft && leftCol < doorLeft + 25 )
									&& ( doorTop = rowData[1] - 6 ) >= targetY && doorTop < posY + 7 ) {
								posY = doorTop;
								flags |= 0x1000000;
								rightSpan = ( leftSpan = rowData[0] - 12 ) + 25;
								break search;
							}
						}
					}
					// With no ground bit under either foot, the result is 1, which means falling.
					if ( ( outflags[0] & 0x400 ) == 0 && ( outflags[1] & 0x400 ) == 0 ) {
						result = 1;
						break;
					}
					// Result 3 maps through stateMap to state 11, which calls kill.
					result = 3;
					landed = 0;
					posY = headY << 5;
					break;
				}
				if ( ( outflags[side] & 0x40 ) != 0 ) {
					if ( animIndex[1] != outXs[side] || headY < animIndex[2] || headY > animIndex[3] ) {
						short[] rowData = animRows[animIndex[0] = (short) findIndex( scrollOffsets, (short) ( ( outXs[side] << 7 ) + headY ) )];
						animIndex[1] = (short) ( rowData[0] / 32 );
						animIndex[2] = (short) ( rowData[1] / 32 );
						animIndex[3] = (short) ( rowData[2] / 32 );
					}
					short[] rowData;
					short spanX;
					short topY;
					short bottomY;
					if ( ( ( spanX = ( rowData = animRows[animIndex[0]] )[0] ) >= leftCol && spanX <= rightCol || leftCol > spanX && leftCol < spanX + 32 )
							&& ( ( topY = rowData[5] ) >= targetY && topY <= posY || ( bottomY = rowData[6] ) >= targetY && bottomY <= posY ) ) {
						posY = rowData[5];
						flags |= 0x400000;
						rightSpan = ( leftSpan = rowData[0] ) + 32;
						break;
					}
				}
			}
		}
		if ( landed != 0 && targetX == posX ) {
			// Standing still 4 or more pixels past an edge gives result 2. For example, with
			// leftSpan 96 and targetX 92, 92 + 4 <= 96, so the direction becomes 1.
			if ( leftSpan != 0 && targetX + 4 <= leftSpan ) {
				result = 2;
				moveDir = 1;
			}
			if ( rightSpan != 0 && targetX - 4 >= rightSpan ) {
				result = 2;
				moveDir = 2;
			}
		}
		byte state;
		int group;
		// The state changes only when its group differs from the result.
		if ( ( group = menuLayouts[state = actorState[0]][3] & 7 ) != result ) {
			// Leaving group 1 clears flag bits 0x13.
			if ( group == 1 ) flags &= ~0x13;
			byte next;
			if ( ( next = stateMap[result] ) == 11 ) {
				setState( 11, actorState[1] & ~3 | moveDir );
				kill( true );
				return 11;
			}
			if ( next == 9 ) {
				flags |= 2;
				// Clears the three platform flags 0x400000, 0x800000 and 0x1000000 on leaving the
				// ground.
				flags &= 0xFE3FFFFF;
				if ( state == 6 ) next = 10;
			} else {
				// Landing from group 1 spawns an effect 16 pixels below posY. A set 0x80 flag
				// forces state 16, and state 14 lands as 15 with a sound.
				if ( group == 1 ) spawnEffect( 0, posX, posY + 16 );
				if ( ( flags & 0x80 ) != 0 ) next = 16;
				else if ( state == 14 ) {
					next = 15;
					soundPlayer.play( 7, 1 );
				}
			}
			state = next;
			setState( next, actorState[1] & ~3 | moveDir );
		}
		return state;
	}

}
