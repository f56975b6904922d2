/*
 * Shared, static state and drawing helpers for menu and dialog screens on a 176x208 display. The
 * first instance loads persisted settings from the record store, the fonts, the texts and the
 * common images; later instances reuse them. Screens open a framed dialog with showDialog or a
 * one-line option menu with showMenu or showSelector. They then call handleInput or applySelection
 * each frame and paint with paintDialog, paintItems and paintIcons. Sound groups are loaded
 * through playSoundGroup, and saveOptions writes the settings back in the same record layout the
 * constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class DialogMenuScreen extends ByteUtil
{
	protected static byte[] settings = new byte[5]; // 1 - sound, 2 - volume, 3 - vibration, 4 - saved records stored
	protected static TextPanel textPanel = new TextPanel();
	protected static SaveData saveData = new SaveData();
	protected static final String[] languageCodes = { "all", "sk", "en", "de", "fr", "it", "es", "pt" };
	public static String[] texts = new String[29];
	public static CharFont[] fonts = new CharFont[3];
	
	/**
	 * Rows of charCodes, glyphOffsets and glyphWidths are index-aligned per glyph and are paired
	 * in the constructor: row 0 forms the full font, and row 1 forms the two short fonts, whose
	 * offsets come from glyphOffsets row 1 or 2.
	 */
	private static short[][] charCodes =
	{
		{ 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 120, 58, 47, 32, 46, 44, 63, 45, 65, 66,
		  67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 193, 201,
		  205, 211, 218, 221, 268, 270, 282, 327, 344, 352, 356, 467, 381, 196, 214, 220, 223, 191, 212, 194, 192,
		  217, 204, 231, 317, 39 },
		{ 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 120, 58, 47, 32 }
	};
	
	private static short[][] glyphOffsets =
	{
		{ 0, 8, 13, 20, 26, 33, 39, 47, 54, 61, 69, 77, 494, 0, 81, 85, 513, 507, 89, 97,
		  105, 112, 120, 127, 134, 143, 152, 156, 161, 169, 176, 185, 193, 202, 210, 219, 227, 233, 241, 249, 257,
		  268, 276, 284, 291, 299, 306, 310, 319, 327, 335, 342, 350, 357, 365, 373, 379, 387, 395, 402, 410, 419,
		  427, 435, 448, 457, 465, 473, 481, 486, 500, 520 },
		{ 0, 8, 13, 20, 26, 33, 39, 47, 54, 61, 69, 77, 493, 0 },
		{ 0, 8, 13, 20, 26, 33, 39, 47, 54, 61, 69, 77, 81, 0 }
	};
	
	private static byte[][] glyphWidths =
	{
		{ 8, 5, 7, 6, 7, 6, 8, 7, 7, 8, 8, 4, 6, 5, 4, 4, 7, 6, 8, 8, 7, 8, 7, 7, 9, 9, 4, 5, 8,
		  7, 9, 8, 9, 8, 9, 8, 6, 8, 8, 8, 11, 8, 8, 7, 8, 7, 4, 9, 8, 8, 7, 8, 7, 8, 8, 6, 8, 8, 7, 8, 9, 8, 8, 7, 9,
		  8, 8, 8, 5, 8, 7, 3 },
		{ 8, 5, 7, 6, 7, 6, 8, 7, 7, 8, 8, 4, 6, 5 }
	};

	
	/**
	 * Only the first construction does the loading, because basePath is null only until it
	 * is set here; every field it fills is static and shared by all screens.
	 */
	public DialogMenuScreen(MainCanvas mainCanvas) throws IOException
	{
		super(mainCanvas);
		
		if (basePath == null)
		{
			basePath = "/gfx_B/";
			
	        RecordStore rs = null;
	        DataInputStream in = null;
			try
			{
				// Record 1 holds the 5 settings bytes, then the SaveData data, then, when
				// settings[4] is nonzero, 14 entries, each a short length followed by that many
				// bytes.
				rs = RecordStore.openRecordStore("/p", true);
				in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				
				in.readFully(settings);
				saveData.deserialize(in);
				
				if (settings[4] != 0)
				{
					savedRecords = new byte[14][];
					short length;
					for (int i = 0; i < 14; ++i)
					{
						// A zero length leaves that savedRecords entry null, mirroring how
						// saveOptions writes null entries.
						if ((length = in.readShort()) != 0) in.readFully(savedRecords[i] = new byte[length]);
					}
				}
			}
			catch (Exception e)
			{
				// Any read failure, including an empty new store with no record 1, resets every
				// setting, because a partial read may already have overwritten some of them.
				settings[2] = settings[1] = 2;
				settings[3] = settings[0] = 0;
				savedRecords = null;
			}
			finally
			{
				try
				{
					if (in != null) in.close();
					if (rs != null) rs.closeRecordStore();
				}
				catch (Exception ee) { }
			}
			
			// Applied after both the load and the fallback, so settings[0] is 15 whatever was
			// stored.
			settings[0] = 15;
			
			loadStrings(languageCodes[2], texts);
			Image img = Image.createImage(basePath + "fnt0.png");
			// fonts[0] and fonts[1] share the fnt0.png image and differ only in the glyph table
			// rows and the final flag.
			fonts[0] = new CharFont(img, charCodes[0], glyphOffsets[0], glyphWidths[0], 0, false);
			fonts[1] = new CharFont(img, charCodes[1], glyphOffsets[1], glyphWidths[1], 0, true);
			fonts[2] = new CharFont(Image.createImage(basePath + "fnt1.png"), charCodes[1], glyphOffsets[2], glyphWidths[1], 0, true);
			
			// -1 marks both corner icons as hidden until setIcons loads them.
			iconState[0] = iconState[1] = -1;
			
			imageSet = 60;
			
			scrollArrows[0] = loadImage(3, 4, 0);
			scrollArrows[1] = loadImage(3, 4, 2);
			
			buttonImages[0] = loadImage(5, 6, 0); // left
			buttonImages[2] = loadImage(5, 6, 1); // right
			buttonImages[4] = loadImage(9, 10, 0);
			buttonImages[5] = loadImage(9, 10, 2);
			
			spinnerImage = loadImage(11, 12, 0);
		}
	}
	
	
	/**
	 * Also clears the loaded sounds, so that a later playSoundGroup with a new group loads its
	 * files afresh.
	 */
	public final void stopSounds()
	{
		super.stopSounds();
		soundPlayer.stop();
	}

	public void updateSounds()
	{
		super.updateSounds();
		
		// Resets currentSound first so that playSoundGroup does not return early on the same id
		// and instead reloads the group. The first sound in the group with flag 4 then loops
		// without end. For group 1 = {3, 2}, sound 3 has flag 4, so index 0 loops.
		if (currentSound != -1)
		{
			int group = currentSound;
			currentSound = -1;
			playSoundGroup(group);
			for (int i = 0; i < soundGroups[group].length; ++i)
				if ((soundTable[soundGroups[group][i]][2] & 4) != 0) { soundPlayer.play(i, -1); return; }
		}
	}
	
	
	/**
	 * stateFlag is zeroed on every call; with defaultSpinner false, spinnerFrame -1 keeps
	 * drawSpinner from drawing.
	 */
	protected final void show(int phase, boolean defaultSpinner)
	{
		resetState(phase);
		
		if (defaultSpinner) { spinnerFrame = 0; spinnerX = 148; spinnerY = 172; }
		else spinnerFrame = -1;
		
		stateFlag = 0;
	}
	

	/**
	 * Frames are 21x29 cells side by side in spinnerImage, and each call advances the frame 0, 1,
	 * 2, 0, so the animation speed follows the paint rate.
	 */
	public static void drawSpinner(Graphics g)
	{
		if (spinnerFrame < 0) return;

		drawImageRegion(spinnerImage, g, 21 * spinnerFrame, 0, 21, 29, spinnerX, spinnerY);
		if (++spinnerFrame == 3) spinnerFrame = 0;
	}
	
	/**
	 * Writes the same layout the constructor reads, and sets settings[4] to tell the reader
	 * whether the 14 option entries follow. Failures are dropped silently, leaving the previous
	 * record in place.
	 */
	public static void saveOptions()
	{
		RecordStore rs = null; DataOutputStream out = null;
		try
		{
			rs = RecordStore.openRecordStore("/p", true);
    		
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		out = new DataOutputStream(buffer);
    		int len;
    		
    		settings[4] = (byte)(savedRecords != null ? 1 : 0);
    		out.write(settings, 0, settings.length);
    		saveData.serialize(out);
    		
    		if (savedRecords != null)
    			for (int i = 0; i < 14; ++i)
    			{
    				out.writeShort((short)(len = savedRecords[i] != null ? savedRecords[i].length : 0));
    				if (len != 0) out.write(savedRecords[i], 0, len);
    			}
    		
    		byte[] record = buffer.toByteArray();
    		// setRecord replaces record 1 once the store has a record; otherwise addRecord creates
    		// the first one, which gets id 1 in a new store.
    		if (rs.getNumRecords() != 0) rs.setRecord(1, record, 0, record.length);
    		else rs.addRecord(record, 0, record.length);
		}
		catch (Exception e) { }
		finally { try { if (out != null) out.close(); if (rs != null) rs.closeRecordStore(); } catch (Exception e) { } }
	}
	
	/**
	 * Stops playback and frees any loaded group before loading the new one. A negative groupId
	 * only stops and clears. While sound is off (settings[1] == 0), nothing is loaded, the player
	 * is disabled and currentSound stays -1.
	 */
	protected static void playSoundGroup(int groupId)
	{
		if (currentSound == groupId) return;
		
		soundPlayer.pause();
		
		if (currentSound >= 0)
		{
			currentSound = -1;
			soundPlayer.stop();
		}
		
		if (groupId >= 0)
		{
			boolean enable = false;
			if ((settings[1] != 0))
			{
				String[] soundPaths; byte[] types;
				byte[] group = soundGroups[groupId];
				byte[] sound;
				soundPaths = new String[group.length];
				types = new byte[group.length];
				byte[] flags = new byte[group.length];
				for (int i = group.length; i-- != 0;)
				{
					sound = soundTable[group[i]];
					// The second byte of a soundTable entry is both the volume passed on and the
					// file type: 0 selects .mid, anything else .wav. For example, group 1 builds
					// "/sfx_C/A/3.mid" and "/sfx_C/A/2.mid".
					soundPaths[i] = "/sfx_C/A/" + sound[0] + ((types[i] = sound[1]) == 0 ? ".mid" : ".wav");
				}
				enable = true;
				
		        soundPlayer.load(soundPaths, types, flags);
		        currentSound = groupId;
			}
			
			soundPlayer.setEnabled(enable);
		}
	}
	
	protected static Image[] scrollArrows = new Image[2];
	
	
	private static Image spinnerImage;
	private static byte spinnerFrame;
	private static int spinnerX;
	protected static int spinnerY;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private static int stateFlag;
	
	protected static byte[][] savedRecords;
	
	/**
	 * Per sound: file number, volume byte, flags; flag 4 marks a sound that updateSounds sets to loop.
	 */
	private static byte[][] soundTable =
	{
		{ 0, 0, 4 },
		{ 1, 0, 0 },
		{ 2, 0, 0 },
		{ 3, 0, 4 },
		{ 4, 0, 4 },
		{ 5, 0, 4 },
		{ 6, 0, 4 }
	};
	
	protected static byte[][] soundGroups = new byte[][] { { 0 }, { 3, 2 }, { 1 } };
	public static SoundPlayer soundPlayer = new SoundPlayer(1);
	protected static final byte[] volumeLevels = { 0, 33, 66, 100 };
	protected static int currentSound = -1;
	
	/**
	 * Per image id, per frame: the x offset and width of that frame within the image strip, whose
	 * height is the full image height. For example, image 0 frame 1 spans x 91 to 216.
	 */
	private static final short[][][] frameRects =
	{
		{
			{    0, 91 },
			{   91, 126 },
			{  215, 144 },
			{  361, 115 },
			{  476, 109 },
			{  585, 67 },
		},
		{
			{    0, 68 },
			{   68, 35 },
			{  103, 48 },
			{  151, 18 },
			{  169, 18 },
			{  187, 18 },
			{  205, 18 },
		},
		{
			{     0, 19 },
			{    19, 20 },
			{    39, 16 },
		},
		{
			{     0, 90 },
			{    90, 113 },
			{   203, 110 },
			{   313, 128 },
		}
	};
	
	/**
	 * Per menu, the image ids loaded as mnu<id>.png. The image field of optionTable indexes this
	 * row, and the resulting id indexes frameRects.
	 */
	private static final byte[][] imageIndices =
	{
		{ 0 },
		{ 1, 2 },
		{ 3 }
	};
	
	// per item: image, frame, value count, then image and frame of each value
	private static byte[][][] optionTable =
	{
		{
			{ 0, 0, 0 },
			{ 0, 1, 0 },
			{ 0, 2, 0 },
			{ 0, 3, 0 },
			{ 0, 4, 0 },
			{ 0, 5, 0 },
		},
		{
			{ 1, 0, 4, 0, 3, 0, 4, 0, 5, 0, 6 },
			{ 1, 2, 2, 0, 1, 0, 2 },
			{ 0, 0, 0 },
		},
		{
			{ 0, 0, 0 },
			{ 0, 1, 0 },
			{ 0, 2, 0 },
			{ 0, 3, 0 },
		},
	};
	
	protected static Image[] buttonImages = new Image[6];
	
	
	/**
	 * Countdown frames after an up or down press, while which paintItems shows the pressed arrow
	 * image.
	 */
	private static byte[] repeatTimers = new byte[2];
	
	private static Image[] menuImages;
	private static int menuIndex = -1;
	
	protected static int selectedIndex;
	protected static byte[] optionValues;
	private static int itemCount;
	
	// bit 24: the selection does not wrap around; lower bits enable items
	protected static int menuFlags;
	
	protected static short dialogX, dialogY, dialogWidth;
	private static short dialogHeight;
	private static int dialogColor;
	protected static Image dialogImage; protected static byte dialogImageId = -1;
	protected static Image frameTile;
	protected static int redrawFlags;
	
	private static Image[] iconImages = new Image[2];
	private static byte[] iconState = new byte[2]; // loaded icon ids, -1 = hidden
	
	private static int iconColor;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	static void showDialog(int x, int y, int width, int height, int color, int imageId, String text)
	{
		try
		{
			if (imageId >= 0)
			{
				if (imageId != dialogImageId)
				{
					dialogImage = null;
					dialogImage = Image.createImage("/gfx_B/dlgImg" + imageId + ".png");
				}
			}
			else dialogImage = null;
			
			dialogImageId = (byte)imageId;
		}
		catch (IOException e) { e.printStackTrace(); }
		
		if (x < 0) x = (176 - width) / 2;
		if (y < 0)
		{
			if (dialogImage != null)
			{
				int blockHeight = height; if (dialogImage != null) blockHeight += dialogImage.getHeight() - 38;
				y = (208 - blockHeight) / 2 + dialogImage.getHeight() - 38;
			}
			else y = (208 - height) / 2;
		}
		dialogX = (short)x; dialogY = (short)y; dialogWidth = (short)width; dialogHeight = (short)height;
		// Bit 0x1 asks for a full repaint, bit 0x2 marks the dialog as showing text, and bit 0x10
		// skips the frameTile strip.
		redrawFlags = 0x1;
		
		dialogColor = color;
		
		if (text != null)
		{
			textPanel.setText(text, fonts[0], dialogWidth - 8);
			
			int textTop = 4, textHeight = dialogHeight - 8;
			if (imageId >= 0) { textTop += 38; textHeight -= 38; }
			// When the wrapped text is taller than the space, an arrow height plus 2 is kept above
			// and below for the scroll arrows.
			if (textPanel.getTextHeight() > textHeight) { int gap = scrollArrows[0].getHeight() + 2; textTop += gap; textHeight -= gap << 1; }
			
			textPanel.setPosition(dialogX + 4, dialogY + textTop, textHeight);
			
			redrawFlags |= 0x2;
		}
	}
	
	/**
	 * Repaints fully when bit 0x1 is set, or when text is shown and TextPanel reports a change.
	 * Bit 0x1 is cleared so that later frames repaint only for text changes.
	 */
	static void paintDialog(Graphics g)
	{
		if ((redrawFlags & 0x1) != 0 || (((redrawFlags & 0x2) != 0) && TextPanel.isChanged()))
		{
			redrawFlags &= ~0x1;
			
			g.setClip(0, 0, 176, 208);
	    	
			g.setColor(dialogColor);
			g.fillRect(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);
			
			if ((redrawFlags & 0x10) == 0)
			{
				// frameTile is tiled along the inner bottom edge, and the last tile is cut to the
				// remaining width. For example, tileX = 9, stripEnd = 167 and a 20-wide tile leave 18
				// pixels for the last one.
				int tileX = dialogX + 2, tileY = dialogY + dialogHeight - 2 - frameTile.getHeight(), tileWidth = frameTile.getWidth(), stripEnd = dialogX + dialogWidth - 2;
				for (; tileX < stripEnd; tileX += tileWidth)
				{
					if (stripEnd - tileX < tileWidth) tileWidth = stripEnd - tileX;
					drawImageRegion(frameTile, g, 0, 0, tileWidth, frameTile.getHeight(), tileX, tileY);
				}
				
				// The clip is reset after the strip because drawImageRegion may have narrowed it.
				g.setClip(0, 0, 176, 208);
			}
	    	
	    	// The border is two pixels thick on each side, with 4-pixel corners cut by three short
	    	// diagonals each.
	    	int x0 = dialogX, y0 = dialogY, w0 = dialogWidth, h0 = dialogHeight;
	    	
	    	g.setColor(0);
	    	
	    	g.drawLine(x0 + 4    , y0    , x0 + w0 - 5, y0    );
	    	g.drawLine(x0 + 4    , y0 + 1, x0 + w0 - 5, y0 + 1);
	    	g.drawLine(x0 + 4    , y0 + h0 - 2, x0 + w0 - 5, y0 + h0 - 2);
	    	g.drawLine(x0 + 4    , y0 + h0 - 1, x0 + w0 - 5, y0 + h0 - 1);
	    	
	    	g.drawLine(x0         , y0 + 4    , x0         , y0 + h0 - 5);
	    	g.drawLine(x0 + 1     , y0 + 4    , x0 + 1     , y0 + h0 - 5);
	    	g.drawLine(x0 + w0 - 2, y0 + 4    , x0 + w0 - 2, y0 + h0 - 5);
	    	g.drawLine(x0 + w0 - 1, y0 + 4    , x0 + w0 - 1, y0 + h0 - 5);

	    	g.drawLine(x0         , y0 + 3, x0 + 3     , y0    );
	    	g.drawLine(x0 + 1     , y0 + 3, x0 + 3     , y0 + 1);
	    	g.drawLine(x0 + 2     , y0 + 3, x0 + 3     , y0 + 2);

	    	g.drawLine(x0         , y0 + h0 - 4, x0 + 3     , y0 + h0 - 1);
	    	g.drawLine(x0 + 1     , y0 + h0 - 4, x0 + 3     , y0 + h0 - 2);
	    	g.drawLine(x0 + 2     , y0 + h0 - 4, x0 + 3     , y0 + h0 - 3);

	    	g.drawLine(x0 + w0 - 1, y0 + h0 - 4, x0 + w0 - 4, y0 + h0 - 1);
	    	g.drawLine(x0 + w0 - 2, y0 + h0 - 4, x0 + w0 - 4, y0 + h0 - 2);
	    	g.drawLine(x0 + w0 - 3, y0 + h0 - 4, x0 + w0 - 4, y0 + h0 - 3);

	    	g.drawLine(x0 + w0 - 1, y0 + 3, x0 + w0 - 4, y0    );
	    	g.drawLine(x0 + w0 - 2, y0 + 3, x0 + w0 - 4, y0 + 1);
	    	g.drawLine(x0 + w0 - 3, y0 + 3, x0 + w0 - 4, y0 + 2);
	    	
	    	
	    	if (dialogImageId != -1)
	    	{
	    		drawImage(dialogImage, g, dialogX + (dialogWidth - dialogImage.getWidth()) / 2, dialogY + 38 - dialogImage.getHeight());
	    	}
	    	
	    	if ((redrawFlags & 0x2) != 0)
	    	{
	    		textPanel.draw(g);
	    		if (textPanel.hasScrollUp())
	    		{
	    			Image img;
	    			drawImage(img = scrollArrows[0], g,
	    					dialogX + (dialogWidth - img.getWidth()) / 2, textPanel.textY - 2 - img.getHeight());
	    		}
	    		if (TextPanel.hasScrollDown())
	    		{
	    			Image img;
	    			drawImage(img = scrollArrows[1], g,
	    					dialogX + (dialogWidth - img.getWidth()) / 2, textPanel.textY + textPanel.textHeight + 2);
	    		}
	    	}
		}
	}
	
	/**
	 * The left icon is loaded only once and then marked with state 1. The right icon is reloaded
	 * only when its id changes, and rImage -1 hides it.
	 */
	protected final void setIcons(int lImage, int rImage, int bgColor)
	{
		imageSet = 61;
		
		if (iconState[0] != 1) iconImages[0] = loadImage(2, 3, 0);
		iconState[0] = 1;
		
		if ((rImage != -1) && (iconState[1] != rImage)) iconImages[1] = loadImage(rImage << 1, (rImage << 1) + 1, 0);
		iconState[1] = (byte)rImage;
		
		iconColor = bgColor;
	}
	
	/**
	 * Returns 1 for key bit 32 with the left icon shown, 2 for key bit 64 with the right icon
	 * shown, else 0.
	 */
	protected static int pollIconKey()
	{
		if ((iconState[0] != -1) && isKeyHeld(32)) return 1;
		if ((iconState[1] != -1) && isKeyHeld(64)) return 2;
		
		return 0;
	}
	
	/**
	 * Each visible icon gets a 53x22 filled panel in its bottom corner, a two-pixel black edge
	 * with one bevelled corner, and its image centered in the panel.
	 */
	protected static void paintIcons(Graphics g)
	{
		if (iconState[0] >= 0)
		{
			g.setClip(0, 0, 176, 208);
			
			g.setColor(iconColor);
			g.fillRect(0, 186, 53, 22);
			
			// left
			g.setColor(0);
			g.drawLine(0 +    0, 184 + 0, 0      + 51, 184 +     0);
	    	g.drawLine(0 +   54, 184 + 3, 0      + 54, 184 +    23);
	    	g.drawLine(0 +   51, 184 + 0, 0 +    51 + 3, 184 + 3    );
	    	
	    	g.drawLine(0 +    0, 184 + 1, 0 +    0 + 51, 184 + 1    );
	    	g.drawLine(0 +   53, 184 + 3, 0      + 53, 184    + 23);
	    	g.drawLine(0 +   51, 184 + 1, 0 +    51 + 2, 184 + 3    );
			
			drawImage(iconImages[0], g, (55 - iconImages[0].getWidth()) / 2 - 2, 184 + (24 - iconImages[0].getHeight()) / 2 + 2);
		}
		if (iconState[1] >= 0)
		{
			g.setClip(0, 0, 176, 208);
	    	
			g.setColor(iconColor);
			g.fillRect(123, 186, 53, 22);
			
			// right
			g.setColor(0);
			g.drawLine(124, 184, 175, 184);
	    	g.drawLine(121, 187, 121, 207);
	    	g.drawLine(124, 184, 121, 187);
	    	
	    	g.drawLine(124, 185, 175, 185);
	    	g.drawLine(122, 187, 122, 207);
	    	g.drawLine(124, 185, 122, 187);
			
			drawImage(iconImages[1], g, 121 + (55 - iconImages[1].getWidth()) / 2 + 2, 184 + (24 - iconImages[1].getHeight()) / 2 + 2);
		}
	}
	
	/**
	 * State is rebuilt only when the menu changes, so reshowing the same menu keeps the selection
	 * and option values. Images load from "/gfx_B/" + languageCodes[2] + "/mnu<id>.png".
	 */
	protected final void showMenu(int menu, int y, int bgColor) throws IOException
	{
		if (menu != menuIndex)
		{
			reset();
			
			menuIndex = menu;
			menuImages = new Image[imageIndices[menu].length];
			for (int i = 0; i < menuImages.length; ++i)
				menuImages[i] = Image.createImage("/gfx_B/" + languageCodes[2] + '/' + "mnu" + imageIndices[menu][i] + ".png");
			
			// optionValues is allocated only when some item has values; handleInput and paintItems
			// read it only for such items.
			for (byte i = (byte)optionTable[menu].length; i-- != 0;)
				if (optionTable[menu][i][2] != 0) { optionValues = new byte[optionTable[menu].length]; break; }
			
	    	selectedIndex = 0;
			itemCount = optionTable[menu].length;
			
			// Enables the first 24 items and clears bit 24, so the selection wraps.
			menuFlags = 0xFFFFFF;
		}
		
		showDialog(7, y, 162, 28, bgColor, -1, null);
		
		redrawFlags |= 0x10;
	}
	
	/**
	 * Leaves menuIndex at -1, so handleInput only moves and confirms, and paintItems draws only
	 * the arrows.
	 */
	protected final void showSelector(int itemCount, int y, int bgColor)
	{
		reset();
		
		this.itemCount = itemCount;
		selectedIndex = 0;
		
		menuFlags = 0xFFFFFF;
		
		showDialog(7, y, 162, 28, bgColor, -1, null);
		
		redrawFlags |= 0x10;
	}
	
	private static void reset()
	{
		menuImages = null;
		menuIndex = -1;
		
		optionValues = null;
		
		itemCount = 0;
	}
	
	/**
	 * Runs once per frame: it counts down the arrow timers, then handles at most one key. It
	 * returns 1 for a confirm on an item without values, 2 after a value change, and otherwise 0.
	 */
	protected static int handleInput()
	{
		int result = 0;

		for (int i = 2; i-- != 0;) if (repeatTimers[i] != 0) --repeatTimers[i];

		if (isKeyHeld(4))
		{
			int next = selectedIndex;
			// Moving up from item 0 with bit 24 set returns at once. Otherwise, disabled items are
			// skipped downward, wrapping to itemCount - 1. For example, with 3 items and item 2
			// disabled, going up from 0 lands on 1.
			if ((menuFlags & 0x1000000) != 0 && selectedIndex == 0) return 0;
			else if (next-- == 0)
			{
				if ((menuFlags & 0x1000000) != 0) return 0;
				next = itemCount - 1;
			}
			
			while ((menuFlags & 0x1 << next) == 0)
				if (next-- == 0)
				{
					if ((menuFlags & 0x1000000) != 0) return 0;
					next = itemCount - 1;
				}
			
			selectedIndex = next;

			repeatTimers[0] = 6;
		}
		else if (isKeyHeld(8))
		{
			int next = selectedIndex;
			next++;
			if (next == itemCount) { if ((menuFlags & 0x1000000) != 0) return 0; next = 0; }
			
			while ((menuFlags & 0x1 << next) == 0)
			{
				next++;
				if (next == itemCount) { if ((menuFlags & 0x1000000) != 0) return 0; next = 0; }
			}
			
			selectedIndex = next;
			
			repeatTimers[1] = 6;
		}
		else if (isKeyHeld(16))
		{
			// Key 16 confirms only items with no values; on an item with values it does nothing.
			if ((menuIndex >= 0) && (optionTable[menuIndex][selectedIndex][2] != 0));
			else result = 1;
		}
		else
		{
			byte valueCount;
			
			if ((menuIndex >= 0) && ((valueCount = optionTable[menuIndex][selectedIndex][2]) != 0))
			{
				if (isKeyHeld(2))
				{
					// Values wrap both ways: with valueCount = 4, a value of 3 goes to 0 on key 2, and 0
					// goes to 3 on key 1.
					if (++optionValues[selectedIndex] == valueCount) optionValues[selectedIndex] = 0;
					return 2;
				}
				if (isKeyHeld(1))
				{
					if (optionValues[selectedIndex]-- == 0) optionValues[selectedIndex] = (byte)(valueCount - 1);
					return 2;
				}
			}
		}
		
		return result;
	}

	        
	protected final void paintItems(Graphics g)
	{
		Image labelImage;
		int valueIndex;
		Image valueImage;
		int y2;
		
		paintDialog(g);
		
		g.setColor(dialogColor);
		g.fillRect(dialogX + 7, dialogY + 2, dialogWidth - 14, dialogHeight - 4);
    	
		// arrow offset swings 0..3..0 with the tick counter
		int pulse = frameCount % 6;
		// frameCount % 6 gives 0..5, folded to 0, 1, 2, 3, 2, 1. The arrows sit 3 - pulse pixels in,
		// unless pinned at a no-wrap end.
		if (pulse >= 3) pulse = 3 - (pulse - 3);
		
		Image arrowImage = buttonImages[repeatTimers[0] == 0 ? 0 : 1];
		int inset = (menuFlags & 0x1000000) != 0 && selectedIndex == 0 ? 0 : 3 - pulse;
		drawImage(arrowImage, g, dialogX + 7 + inset, y2 = dialogY + (28 - arrowImage.getHeight()) / 2);
		
		inset = (menuFlags & 0x1000000) != 0 && selectedIndex == itemCount - 1 ? 0 : 3 - pulse;
		drawImage(buttonImages[repeatTimers[1] == 0 ? 2 : 3], g, dialogX + dialogWidth - 7 - arrowImage.getWidth() - inset, y2);
    	
    	if (menuIndex < 0) return;
    	
    	byte[] item = optionTable[menuIndex][selectedIndex];
    	short[] labelRect = frameRects[imageIndices[menuIndex][item[0]]][item[1]];
    	
    	{
    		int labelHeight = (labelImage = menuImages[item[0]]).getHeight();
    		if (item[2] != 0)
    		{
        		// valueIndex points at the image and frame pair of the current value: value v uses
        		// bytes 3 + 2v and 4 + 2v.
        		short[] valueRect = frameRects[imageIndices[menuIndex][item[valueIndex = 3 + (optionValues[selectedIndex] << 1)]]][item[valueIndex + 1]];
        		// The row is the label, 5 pixels, a button, 1 pixel, the value, 1 pixel and a
        		// button, centered as a whole. For menu 1 item 0 with value 0, the label is 68
        		// wide and the value 18.
        		int rowX = dialogX + (dialogWidth - (labelRect[1] + (buttonImages[4].getWidth() << 1) + 5 + 2 + valueRect[1])) / 2;
    			drawImageRegion(labelImage, g, labelRect[0], 0, labelRect[1], labelHeight, rowX, dialogY + (dialogHeight - labelHeight) / 2);
        		drawImage(buttonImages[5], g, rowX + labelRect[1] + 5, dialogY + (dialogHeight - (y2 = (valueImage = menuImages[item[valueIndex]]).getHeight())) / 2 + y2 - buttonImages[5].getHeight());
        		drawImageRegion(valueImage, g, valueRect[0], 0, valueRect[1], y2, rowX + labelRect[1] + 5 + buttonImages[5].getWidth() + 1, dialogY + (dialogHeight - y2) / 2);
        		drawImage(buttonImages[4], g, rowX + labelRect[1] + 5 + buttonImages[5].getWidth() + 1 + (valueRect[1] + 1), dialogY + (dialogHeight - y2) / 2);
    		}
    		else drawImageRegion(labelImage, g, labelRect[0], 0, labelRect[1], labelHeight, dialogX + (162 - labelRect[1]) / 2, dialogY + (28 - labelHeight) / 2);
    	}
	}

	
	/**
	 * Only value changes reach cases 0 and 1, since confirm gives nothing on items with values.
	 * Case 2 returns 1 on confirm.
	 */
	protected final int applySelection()
	{
		int result = 0;
		
		if (handleInput() != 0)
		{
			switch (selectedIndex)
			{
				case 0:
					// The ternary always picks index 1 here, so the sound setting takes the new
					// value, and its volume comes from volumeLevels.
					byte prevSound = settings[selectedIndex == 0 ? 1 : 2];
					settings[selectedIndex == 0 ? 1 : 2] = optionValues[selectedIndex];
					soundPlayer.setVolume(selectedIndex, volumeLevels[optionValues[selectedIndex]]);
					// When sound goes on from 0, a group is started if none is loaded, and channel
					// 0 is set to loop.
					if (prevSound == 0)
					{
						if (currentSound == -1) playSoundGroup(MainCanvas.screenType == 1 ? 0 : 1);
						soundPlayer.play(0, -1);
					}
						
				break;
				
				case 1:
					if ((settings[3] = optionValues[1]) == 0) MainCanvas.app.iDisplay.vibrate(1000);
				break;
				
				case 2:
					result = 1;
				break;
			}
		}
		
		return result;
	}
	
	protected int maxSpeed;
	protected int speed;
	protected int acceleration;
	protected int position;
	protected int target;
	
	/**
	 * Speeds up by acceleration until speed reaches maxSpeed and moves toward target. On reaching
	 * it, the position snaps and speed turns into -(speed - acceleration), sliding back while the
	 * negative speed shrinks. The call returns 0 only when that turned speed is 0; for example,
	 * with acceleration and maxSpeed both 2, the first arrival returns 0.
	 */
	protected final int stepSlide()
	{
		if (speed >= 0)
		{
			if (speed < maxSpeed) speed += acceleration;
			
			if ((position += speed) >= target)
			{
				position = target; speed = -(speed - acceleration);
				if (speed == 0) return 0;
			}
		}
		else { position += speed; speed += acceleration; }
		
		return 1;
	}
	
}
