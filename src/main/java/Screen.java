/*
 * Provides the shared base for game screens: persisted settings, three bitmap fonts, one dialog
 * box with an optional picture and scrolling text, a one-row option menu with arrow buttons, two
 * soft-key panels, a loading spinner and the active sound group. The first constructor call, made
 * while basePath is still null, reads record 1 of store "/p" and loads strings, fonts and images;
 * later instances reuse that static state. showMenu or showList set up the items and call
 * showDialog; then each frame handleInput or confirmSelection changes the selection, drawMenuBar
 * paints it and hitTestMenu maps pointer positions onto the same geometry. saveRecords writes the
 * settings back in the layout the constructor reads, and a 240x320 screen is assumed throughout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so every subclass shares one dialog, one menu, one sound player and
 * one set of soft keys; only the scroll motion fields at the end belong to each instance.
 */
public abstract class Screen extends ByteUtil
{
    /**
     * Persisted first in record 1: [1] and [2] are indexes into volumeLevels for the two sound
     * channels, and a nonzero value enables that channel; [3] holds the state of menu item 2; [4]
     * is set to 1 when savedRecords follows in the record.
     */
    protected static byte[] saveState = new byte[5];
    /**
     * Serves as the dialog's text area: showDialog wraps text into it with fonts[0] and positions
     * it, and drawDialog paints it with its scroll arrows.
     */
    protected static TextPanel textPanel = new TextPanel();
    protected static SaveData saveData = new SaveData();
    /**
     * The shown code uses only index 2 ("en"), both for the string table and for the folder that
     * holds the menu images.
     */
    protected static final String[] languageCodes = new String[]{"all", "sk", "en", "de", "fr", "it", "es", "pt"};
    public static String[] dialogTexts = new String[29];
    public static CharFont[] fonts = new CharFont[3];
    /**
     * This table, fontOffsets and fontAdvances are handed to CharFont row by row, and rows used
     * together have equal length, so an entry added to one row needs its partner entries in the
     * other rows. fonts[1] and fonts[2] share row 1 of this table and of fontAdvances but use
     * different image sheets and offset rows.
     */
    private static short[][] fontChars = new short[][]{{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 120, 58, 47, 32, 46, 44, 63, 45, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 
                86, 87, 88, 89, 90, 193, 201, 205, 211, 218, 221, 268, 270, 282, 327, 344, 352, 356, 467, 381, 196, 214, 220, 223, 191, 212, 194, 192, 217, 204, 231, 317, 39}, {48, 49, 50, 51, 52, 53, 54, 55, 
            56, 57, 120, 58, 47, 32}};
    private static short[][] fontOffsets = new short[][]{{0, 9, 14, 22, 29, 37, 44, 53, 61, 69, 78, 87, 547, 0, 91, 95, 568, 562, 99, 108, 117, 125, 135, 143, 151, 161, 171, 175, 180, 189, 197, 208, 217, 227, 
                236, 246, 255, 261, 269, 278, 287, 299, 307, 315, 322, 331, 339, 345, 355, 364, 372, 380, 390, 398, 407, 416, 422, 430, 439, 446, 455, 465, 474, 482, 495, 505, 514, 523, 532, 539, 554, 575}, 
            {0, 9, 14, 22, 29, 37, 44, 53, 61, 69, 78, 87, 547, 0}, {0, 9, 14, 22, 29, 37, 44, 53, 61, 69, 78, 87, 91, 0}};
    private static byte[][] fontAdvances = new byte[][]{{9, 5, 8, 7, 8, 7, 9, 8, 8, 9, 9, 4, 6, 7, 4, 4, 7, 6, 9, 9, 8, 10, 8, 8, 10, 10, 4, 5, 9, 8, 11, 9, 10, 9, 10, 9, 6, 8, 9, 9, 12, 8, 8, 7, 9, 
                8, 6, 10, 9, 8, 8, 10, 8, 9, 9, 6, 8, 9, 7, 9, 10, 9, 8, 7, 10, 9, 9, 9, 7, 8, 8, 3}, {9, 5, 8, 7, 8, 7, 9, 8, 8, 9, 9, 4, 6, 7}};
                protected static Image[] scrollArrows = new Image[2];
    private static Image spinnerImage;
    private static byte spinnerFrame;
    private static int spinnerX;
    protected static int spinnerY;
    private static int spinnerDelay;
    /**
     * Either null or 14 slots that are each null or a byte array; lengths are stored as shorts, so
     * a record must stay below 32768 bytes to read back correctly.
     */
    protected static byte[][] savedRecords;
    /**
     * Each row is {file number, type, flags}: type 0 selects a .mid file and any other value a
     * .wav file; flag bit 1 ties the entry to channel saveState[2] instead of saveState[1], and
     * updateSounds looks for flag bit 4.
     */
    protected static final byte[][] soundTable = new byte[][]{{0, 0, 5}, {1, 0, 0}, {2, 0, 0}, {3, 0, 5}, {4, 0, 5}, {5, 0, 5}, {6, 0, 5}, {10, 1, 0}, {11, 1, 0}, {12, 1, 0}, {13, 1, 0}, {14, 1, 0}, {15, 1, 0}, {16, 1, 0}, 
        {17, 1, 0}};
    /**
     * Each group is a list of soundTable row indexes; a group number indexes this array and is
     * what currentSoundGroup stores.
     */
    protected static byte[][] soundGroups = new byte[][]{{0, 7}, {3, 7, 2, 8, 12, 9, 10, 11, 13, 14}, {1}};
    public static SoundPlayer soundPlayer = new SoundPlayer(2);
    protected static final byte[] volumeLevels = {0, 33, 66, 100};
    /**
     * -1 while no group is loaded; playSoundGroup sets it only after a successful load.
     */
    protected static int currentSoundGroup = -1;
    /**
     * Indexed [layout][piece]; each piece is {x offset, width} of a horizontal strip in a menu
     * image, cut out with the image's full height.
     */
    private static final short[][][] itemLayouts = new short[][][]{{{0, 128}, {128, 174}, {302, 180}, {482, 158}, {640, 153}, {793, 97}}, {{0, 94}, {94, 47}, {141, 67}, {208, 24}, {232, 24}, 
            {256, 24}, {280, 24}}, {{0, 27}, {27, 29}, {56, 23}}, {{0, 128}, {128, 158}, {286, 154}, {440, 177}}};
    /**
     * Per menu group, the mnuN.png numbers to load; the same numbers choose the itemLayouts row
     * for each loaded image.
     */
    private static final byte[][] imageIndexes = new byte[][]{{0}, {1, 2}, {3}};
    /**
     * Per group, each item is {image slot, piece, option count, then one {image slot, piece} pair
     * per option}. A count of 0 marks a plain label. For example, {1, 0, 4, 0, 3, 0, 4, 0, 5, 0,
     * 6} shows piece 0 of slot 1 with four options taken from pieces 3 to 6 of slot 0.
     */
    private static byte[][][] menuItems = new byte[][][]{{{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 4, 0}, {0, 5, 0}}, 
        {{1, 0, 4, 0, 3, 0, 4, 0, 5, 0, 6}, {1, 1, 4, 0, 3, 0, 4, 0, 5, 0, 6}, {1, 2, 2, 0, 1, 0, 2}, {0, 0, 0}}, {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}}};
    /**
     * Slots 0 and 2 are the left and right arrows; drawMenuBar draws 1 or 3 instead while the
     * matching cooldown runs, and slots 5 and 4 flank the current option value.
     */
    protected static Image[] buttonImages = new Image[6];
    /**
     * Frames left in the pressed look of the left [0] and right [1] arrow; a move sets 6 and each
     * handleInput call takes off one.
     */
    private static byte[] buttonCooldowns = new byte[2];
    private static Image[] itemImages;
    private static int selectedGroup = -1;
    protected static int selectedItem;
    protected static byte[] itemStates;
    private static int itemCount;
    /**
     * Bit i enables item i, and bit 0x1000000 stops the selection from wrapping; the default
     * 16777215 (0xFFFFFF) enables items 0 to 23 and allows wrapping.
     */
    protected static int itemFlags;
    protected static short dialogX;
    protected static short dialogY;
    protected static short dialogWidth;
    private static short dialogHeight;
    private static int dialogColor;
    protected static Image dialogImage;
    protected static byte dialogImageId = -1;
    protected static Image frameTile;
    /**
     * Bit 1 asks for a repaint, bit 2 means textPanel holds text, and bit 0x10 marks a menu bar,
     * which skips the frame tile strip.
     */
    protected static int dialogFlags;
    private static Image[] softKeyIcons = new Image[2];
    /**
     * -1 hides a key; [0] becomes 1 once the left icon is loaded, and [1] holds the number of the
     * loaded right icon.
     */
    private static byte[] softKeyStates = new byte[2];
    private static int softKeyColor;
    /**
     * With scrollSpeed, scrollAccel, scrollPos and scrollEnd this drives updateScroll's
     * accelerate-and-bounce motion.
     */
    protected int speedLimit;
    protected int scrollSpeed;
    protected int scrollAccel;
    protected int scrollPos;
    protected int scrollEnd;
    
    public Screen(final MainCanvas mainCanvas) throws IOException {
        super(mainCanvas);
        // basePath is null only before the first screen is built, so all shared resources are
        // loaded once.
        if (Screen.basePath == null) {
            Screen.basePath = "/gfx_A/";
            RecordStore recordStore = null;
            DataInputStream dataInputStream = null;
            try {
                // Passing true creates the store when it is absent; an empty store then makes
                // getRecord(1) throw, and the catch below applies the default settings.
                recordStore = RecordStore.openRecordStore("/p", true);
                dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                dataInputStream.readFully(Screen.saveState);
                Screen.saveData.deserialize(dataInputStream);
                // The record-list flag decides whether the 14 length-prefixed records follow; a
                // zero length leaves that slot null.
                if (Screen.saveState[4] != 0) {
                    Screen.savedRecords = new byte[14][];
                    int length;
                    for (int i = 0; i < 14; ++i) {
                        if ((length = dataInputStream.readShort()) != 0) {
                            dataInputStream.readFully(Screen.savedRecords[i] = new byte[length]);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // missing or unreadable save: fall back to default settings
                Screen.savedRecords = null;
                Screen.saveState[3] = 0;
                // Both channels default to volume index 2, which is 66 in volumeLevels.
                Screen.saveState[1] = (Screen.saveState[2] = 2);
                Screen.saveState[0] = 0;
            }
            finally {
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
                catch (Exception ex) {}
            }
            // Set after loading, so the value read from the record is always replaced.
            Screen.saveState[0] = 15;
            loadStrings(Screen.languageCodes[2], Screen.dialogTexts);
            final Image image = Image.createImage("/gfx_A/fnt0.png");
            Screen.fonts[0] = new CharFont(image, Screen.fontChars[0], Screen.fontOffsets[0], Screen.fontAdvances[0], 0, false);
            Screen.fonts[1] = new CharFont(image, Screen.fontChars[1], Screen.fontOffsets[1], Screen.fontAdvances[1], 0, true);
            Screen.fonts[2] = new CharFont(Image.createImage("/gfx_A/fnt1.png"), Screen.fontChars[1], Screen.fontOffsets[2], Screen.fontAdvances[1], 0, true);
            // Both soft keys start hidden until setSoftKeys is called.
            Screen.softKeyStates[0] = (Screen.softKeyStates[1] = -1);
            Screen.imageSet = 60;
            Screen.scrollArrows[0] = this.loadImage(3, 4, 0);
            Screen.scrollArrows[1] = this.loadImage(3, 4, 2);
            Screen.buttonImages[0] = this.loadImage(5, 6, 0);
            Screen.buttonImages[2] = this.loadImage(5, 6, 1);
            Screen.buttonImages[4] = this.loadImage(9, 10, 0);
            Screen.buttonImages[5] = this.loadImage(9, 10, 2);
            Screen.spinnerImage = this.loadImage(11, 12, 0);
        }
    }
    
    /**
     * currentSoundGroup is left as it is, so a later updateSounds loads the same group again.
     */
    public final void stopSounds() {
        super.stopSounds();
        Screen.soundPlayer.stop();
    }
    
    /**
     * Clearing currentSoundGroup first defeats playSoundGroup's early return, which forces the
     * group's files to be loaded again; afterwards the first entry whose flags have bit 4 gets
     * play(i, -1).
     */
    public void updateSounds() {
        super.updateSounds();
        if (Screen.currentSoundGroup != -1) {
            final int group = Screen.currentSoundGroup;
            Screen.currentSoundGroup = -1;
            playSoundGroup(group);
            for (int i = 0; i < Screen.soundGroups[group].length; ++i) {
                if ((Screen.soundTable[Screen.soundGroups[group][i]][2] & 0x4) != 0x0) {
                    Screen.soundPlayer.play(i, -1);
                    break;
                }
            }
        }
    }
    
    /**
     * Passing true shows the spinner from frame 0 at (209, 281); passing false sets frame -1,
     * which hides it.
     */
    protected final void startSpinner(final int phase, final boolean showSpinner) {
        this.resetState(phase);
        Screen.spinnerDelay = 0;
        if (showSpinner) {
            Screen.spinnerFrame = 0;
            Screen.spinnerX = 209;
            Screen.spinnerY = 281;
        }
        else {
            Screen.spinnerFrame = -1;
        }
    }
    
    /**
     * Frames are 21x29 cells side by side in spinnerImage and cycle 0, 1, 2; each call moves on
     * one frame, so the speed follows the draw rate.
     */
    public static void drawSpinner(final Graphics graphics) {
        if (Screen.spinnerFrame < 0) {
            return;
        }
        drawImageRegion(Screen.spinnerImage, graphics, 21 * Screen.spinnerFrame, 0, 21, 29, Screen.spinnerX, Screen.spinnerY);
        if (++Screen.spinnerFrame == 3) {
            Screen.spinnerFrame = 0;
        }
    }
    
    /**
     * MainCanvas calls this instead of tick and render while inTransition is set: the first call
     * only shows the spinner, the next one also runs the pending phase and ends the transition.
     */
    public static void drawOverlay(final Graphics graphics) throws IOException {
        drawSpinner(graphics);
        if (Screen.inTransition++ > 1) {
            Screen.inTransition = 0;
            Screen.loader.prepare();
        }
    }
    
    /**
     * Builds the whole record in memory and stores it as record 1, updating the record if one
     * exists and adding one otherwise; a new store hands out id 1 to its first record. Any failure
     * is dropped without a trace, and the old record is kept.
     */
    public static void saveRecords() {
        RecordStore recordStore = null;
        DataOutputStream dataOutputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("/p", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // settings bytes, save data, then 14 length-prefixed records if present
            Screen.saveState[4] = (byte)((Screen.savedRecords != null) ? 1 : 0);
            dataOutputStream.write(Screen.saveState, 0, Screen.saveState.length);
            Screen.saveData.serialize(dataOutputStream);
            if (Screen.savedRecords != null) {
                for (int i = 0; i < 14; ++i) {
                    final int length = (Screen.savedRecords[i] != null) ? Screen.savedRecords[i].length : 0;
                    dataOutputStream.writeShort((short)length);
                    if (length != 0) {
                        dataOutputStream.write(Screen.savedRecords[i], 0, length);
                    }
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Asking for the group already loaded does nothing; otherwise the player is paused and any old
     * group is stopped. A negative number only stops. A group is loaded only when at least one
     * entry's channel is enabled, else currentSoundGroup stays -1 and the player is disabled.
     */
    protected static void playSoundGroup(final int group) {
        if (Screen.currentSoundGroup == group) {
            return;
        }
        Screen.soundPlayer.pause();
        if (Screen.currentSoundGroup >= 0) {
            Screen.currentSoundGroup = -1;
            Screen.soundPlayer.stop();
        }
        if (group >= 0) {
            boolean hasOnEntries = false;
            if (Screen.saveState[1] != 0 || Screen.saveState[2] != 0) {
                final byte[] rows = Screen.soundGroups[group];
                final String[] paths = new String[rows.length];
                final byte[] types = new byte[rows.length];
                final byte[] flags = new byte[rows.length];
                // Bit value 1 stands for channel saveState[1] and 2 for saveState[2]; an entry
                // with flag bit 1 clear needs bit 1 and one with it set needs bit 2.
                byte channels = (byte)((Screen.saveState[1] != 0) ? 1 : 0);
                if (Screen.saveState[2] != 0) {
                    channels |= 0x2;
                }
                int i = rows.length;
                while (i-- != 0) {
                    final byte[] sound = Screen.soundTable[rows[i]];
                    // For example, group 2 is {1} and soundTable[1] is {1, 0, 0}, which gives
                    // "/sfx_A/A/1.mid"; flag bit 1 is clear, so it plays only if saveState[1] is
                    // nonzero.
                    paths[i] = "/sfx_A/A/" + sound[0] + (((types[i] = sound[1]) == 0) ? ".mid" : ".wav");
                    if ((channels & ((((flags[i] = sound[2]) & 0x1) == 0x0) ? 1 : 2)) != 0) {
                        hasOnEntries = true;
                    }
                }
                if (hasOnEntries) {
                    Screen.soundPlayer.load(paths, types, flags);
                    Screen.currentSoundGroup = group;
                }
            }
            Screen.soundPlayer.setEnabled(hasOnEntries);
        }
    }
    
    /**
     * Rebuilds images and item state only when the group changes, so a repeated call keeps the
     * selection and option values. The second argument becomes the dialog's y and the third its
     * colour.
     */
    protected final void showMenu(final int group, final int y, final int color) throws IOException {
        if (group != Screen.selectedGroup) {
            resetMenu();
            Screen.selectedGroup = group;
            Screen.itemImages = new Image[Screen.imageIndexes[Screen.selectedGroup].length];
            for (int i = 0; i < Screen.itemImages.length; ++i) {
                // Builds paths like "/gfx_A/en/mnu1.png".
                Screen.itemImages[i] = Image.createImage("/gfx_A/" + Screen.languageCodes[2] + '/' + "mnu" + Screen.imageIndexes[group][i] + ".png");
            }
            int item = Screen.menuItems[group].length;
            while (item-- != 0) {
                if (Screen.menuItems[group][item][2] != 0) {
                    // Allocated only when some item has options; handleInput and drawMenuBar index
                    // it only for such items.
                    Screen.itemStates = new byte[Screen.menuItems[group].length];
                    break;
                }
            }
            Screen.selectedItem = 0;
            Screen.itemCount = Screen.menuItems[group].length;
            Screen.itemFlags = 16777215;
        }
        showDialog(10, y, 220, 38, color, -1, null);
        // Set after showDialog, because showDialog resets dialogFlags to 1.
        Screen.dialogFlags |= 0x10;
    }
    
    /**
     * With no group selected, drawMenuBar draws only the arrows, and select always confirms; the
     * bar is placed at y in colour color.
     */
    protected final void showList(final int itemCount, final int y, final int color) {
        resetMenu();
        Screen.itemCount = itemCount;
        Screen.selectedItem = 0;
        Screen.itemFlags = 16777215;
        showDialog(10, y, 220, 38, color, -1, null);
        Screen.dialogFlags |= 0x10;
    }
    
    private static void resetMenu() {
        Screen.itemImages = null;
        Screen.selectedGroup = -1;
        Screen.itemStates = null;
        Screen.itemCount = 0;
    }
    
    /**
     * Returns 0 for nothing or a move, 1 when key 16 confirms a plain item or a list entry, and 2
     * when an option value changed. Key 4 moves to the previous enabled item and key 8 to the
     * next. While wrapping, at least one item bit must be set, or the search never ends. For
     * example, with 4 items, item 0 selected and bit 3 clear, left tries 3 and then settles on 2.
     */
    protected static int handleInput() {
        int arrow = 2;
        int sound = -1;
        int result = 0;
        while (arrow-- != 0) {
            if (Screen.buttonCooldowns[arrow] != 0) {
                --Screen.buttonCooldowns[arrow];
            }
        }
        // bit 0x1000000 of itemFlags stops the selection from wrapping around
        if (isKeyHeld(4)) {
            int i = Screen.selectedItem;
            // Without wrapping, the first item cannot go further left.
            if ((Screen.itemFlags & 0x1000000) != 0x0 && Screen.selectedItem == 0) {
                return 0;
            }
            if (i-- == 0) {
                if ((Screen.itemFlags & 0x1000000) != 0x0) {
                    return 0;
                }
                i = Screen.itemCount - 1;
            }
            while ((Screen.itemFlags & 1 << i) == 0x0) {
                if (i-- == 0) {
                    if ((Screen.itemFlags & 0x1000000) != 0x0) {
                        return 0;
                    }
                    i = Screen.itemCount - 1;
                }
            }
            Screen.selectedItem = i;
            Screen.buttonCooldowns[0] = 6;
            sound = 1;
        }
        else if (isKeyHeld(8)) {
            int i = Screen.selectedItem;
            if (++i == Screen.itemCount) {
                if ((Screen.itemFlags & 0x1000000) != 0x0) {
                    return 0;
                }
                i = 0;
            }
            while ((Screen.itemFlags & 1 << i) == 0x0) {
                if (++i == Screen.itemCount) {
                    if ((Screen.itemFlags & 0x1000000) != 0x0) {
                        return 0;
                    }
                    i = 0;
                }
            }
            Screen.selectedItem = i;
            Screen.buttonCooldowns[1] = 6;
            sound = 1;
        }
        else if (isKeyHeld(16)) {
            // Select does nothing on an item that has options; those change only with keys 2 and
            // 1.
            if (Screen.selectedGroup < 0 || Screen.menuItems[Screen.selectedGroup][Screen.selectedItem][2] == 0) {
                sound = (result = 1);
            }
        }
        else {
            byte optionCount;
            if (Screen.selectedGroup >= 0 && (optionCount = Screen.menuItems[Screen.selectedGroup][Screen.selectedItem][2]) != 0) {
                if (isKeyHeld(2)) {
                    // Key 2 steps forward and wraps: with 4 options, state 3 becomes 4, which
                    // equals the count and resets to 0; key 1 turns 0 into 3.
                    if (++Screen.itemStates[Screen.selectedItem] == optionCount) {
                        Screen.itemStates[Screen.selectedItem] = 0;
                    }
                    return 2;
                }
                if (isKeyHeld(1)) {
                    if (Screen.itemStates[Screen.selectedItem]-- == 0) {
                        Screen.itemStates[Screen.selectedItem] = (byte)(optionCount - 1);
                    }
                    return 2;
                }
            }
        }
        // The click plays only for moves and confirms; option changes return earlier without it.
        if (sound >= 0) {
            Screen.soundPlayer.play(sound, 1);
        }
        return result;
    }
    
    protected final void drawMenuBar(final Graphics graphics) {
        drawDialog(graphics);
        graphics.setColor(Screen.dialogColor);
        graphics.fillRect(Screen.dialogX + 10, Screen.dialogY + 2, Screen.dialogWidth - 20, Screen.dialogHeight - 4);
        // frameCount % 6 yields 0, 1, 2, 3, 2, 1, so the arrow offset 3 - pulse runs 3, 2, 1, 0, 1,
        // 2 pixels inward.
        int pulse = frameCount % 6;
        if (pulse >= 3) {
            pulse = 3 - (pulse - 3);
        }
        final Image image = Screen.buttonImages[(Screen.buttonCooldowns[0] == 0) ? 0 : 1];
        final int arrowY = Screen.dialogY + (38 - image.getHeight()) / 2;
        int leftX = Screen.dialogX + 10;
        // An arrow stops pulsing when wrapping is off and the selection is already at that end.
        if ((Screen.itemFlags & 0x1000000) == 0x0 || Screen.selectedItem != 0) {
            leftX += 3 - pulse;
        }
        drawImage(image, graphics, leftX, arrowY);
        int rightX = Screen.dialogX + Screen.dialogWidth - 10 - image.getWidth();
        if ((Screen.itemFlags & 0x1000000) == 0x0 || Screen.selectedItem != Screen.itemCount - 1) {
            rightX -= 3 - pulse;
        }
        drawImage(Screen.buttonImages[(Screen.buttonCooldowns[1] == 0) ? 2 : 3], graphics, rightX, arrowY);
        if (Screen.selectedGroup < 0) {
            return;
        }
        final byte[] item = Screen.menuItems[Screen.selectedGroup][Screen.selectedItem];
        final short[] labelPiece = Screen.itemLayouts[Screen.imageIndexes[Screen.selectedGroup][item[0]]][item[1]];
        final Image labelImage = Screen.itemImages[item[0]];
        final int labelHeight = labelImage.getHeight();
        if (item[2] == 0) {
            // A plain label is centred within the fixed 220-pixel bar width.
            drawImageRegion(labelImage, graphics, labelPiece[0], 0, labelPiece[1], labelHeight, Screen.dialogX + (220 - labelPiece[1]) / 2, Screen.dialogY + (38 - labelHeight) / 2);
            return;
        }
        // Looks up the piece of the current option from the item's pair at 3 + state * 2.
        final short[] optionPiece = Screen.itemLayouts[Screen.imageIndexes[Screen.selectedGroup][item[3 + (Screen.itemStates[Screen.selectedItem] << 1)]]][item[3 + (Screen.itemStates[Screen.selectedItem] << 1) + 1]];
        // Total row width is label + 8 + arrow 5 + 2 + option + 2 + arrow 4, which counts arrow
        // 4's width twice, so both arrows are taken as equally wide; the row is then centred.
        final int rowWidth = labelPiece[1] + (Screen.buttonImages[4].getWidth() << 1) + 8 + 4 + optionPiece[1];
        final int rowX = Screen.dialogX + (Screen.dialogWidth - rowWidth) / 2;
        drawImageRegion(labelImage, graphics, labelPiece[0], 0, labelPiece[1], labelHeight, rowX, Screen.dialogY + (Screen.dialogHeight - labelHeight) / 2);
        final Image optionImage = Screen.itemImages[item[3 + (Screen.itemStates[Screen.selectedItem] << 1)]];
        final int optionHeight = optionImage.getHeight();
        final int optionY = Screen.dialogY + (Screen.dialogHeight - optionHeight) / 2;
        final int arrowX = rowX + (labelPiece[1] + 8);
        // The left option arrow is aligned with the bottom of the option text, and the right one
        // with its top.
        drawImage(Screen.buttonImages[5], graphics, arrowX, optionY + optionHeight - Screen.buttonImages[5].getHeight());
        final int optionX = arrowX + (Screen.buttonImages[5].getWidth() + 2);
        drawImageRegion(optionImage, graphics, optionPiece[0], 0, optionPiece[1], optionHeight, optionX, optionY);
        drawImage(Screen.buttonImages[4], graphics, optionX + optionPiece[1] + 2, optionY);
    }
    
    /**
     * Repeats drawMenuBar's arrow placement and then tests enlarged boxes: x from 1 width left of
     * each arrow to 3 widths right, y from 1 height above to 3 heights below. It returns 1 for the
     * left arrow, 2 for the right arrow, 0 for the gap between them and -1 otherwise. For example,
     * with width 10 and the left arrow at 13, x 3 to 43 hits it.
     */
    public static int hitTestMenu(final int x, final int y) {
        int pulse = frameCount % 6;
        if (pulse >= 3) {
            pulse = 3 - (pulse - 3);
        }
        final Image image = Screen.buttonImages[(Screen.buttonCooldowns[0] == 0) ? 0 : 1];
        final int arrowY = Screen.dialogY + (38 - image.getHeight()) / 2;
        int leftX = Screen.dialogX + 10;
        final int width = image.getWidth();
        final int height = image.getHeight();
        if ((Screen.itemFlags & 0x1000000) == 0x0 || Screen.selectedItem != 0) {
            leftX += 3 - pulse;
        }
        int rightX = Screen.dialogX + Screen.dialogWidth - 10 - image.getWidth();
        if ((Screen.itemFlags & 0x1000000) == 0x0 || Screen.selectedItem != Screen.itemCount - 1) {
            rightX -= 3 - pulse;
        }
        if (x >= leftX - width && x <= leftX + width * 3 && y >= arrowY - height && y <= arrowY + height * 3) {
            return 1;
        }
        if (x >= rightX - width && x <= rightX + width * 3 && y >= arrowY - height && y <= arrowY + height * 3) {
            return 2;
        }
        if (x >= leftX + width * 4 && x <= rightX - width * 2 && y >= arrowY - height && y <= arrowY + height * 3) {
            return 0;
        }
        return -1;
    }
    
    /**
     * Handles a settings menu: items 0 and 1 set the two channel volumes, item 2 stores the option
     * in saveState[3], and item 3 returns 1. Option changes (handleInput result 2) count as
     * nonzero, so they take effect right away; every other path returns 0.
     */
    protected final int confirmSelection() {
        if (handleInput() != 0) {
            switch (Screen.selectedItem) {
                case 0:
                case 1: {
                    final int channel = (Screen.selectedItem == 0) ? 1 : 2;
                    final byte oldLevel = Screen.saveState[channel];
                    // Item 0 maps to saveState[1] and item 1 to saveState[2], and the new option
                    // value is the volumeLevels index passed to the player.
                    Screen.soundPlayer.setVolume(Screen.selectedItem, Screen.volumeLevels[Screen.saveState[channel] = Screen.itemStates[Screen.selectedItem]]);
                    // Turning a channel on from 0 with nothing loaded starts group 0 when
                    // screenType is 1 and group 1 otherwise.
                    if (oldLevel == 0) {
                        if (Screen.currentSoundGroup == -1) {
                            playSoundGroup((MainCanvas.screenType == 1) ? 0 : 1);
                        }
                        if (channel == 2) {
                            Screen.soundPlayer.play(0, -1);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if ((Screen.saveState[3] = Screen.itemStates[2]) == 0) {
                        // Display.vibrate takes milliseconds, so this is a one-second vibration
                        // when the value is set to 0.
                        MainCanvas.app.iDisplay.vibrate(1000);
                        break;
                    }
                    break;
                }
                case 3: {
                    return 1;
                }
            }
            Screen.soundPlayer.play(1, 1);
        }
        return 0;
    }
    
    /**
     * An image id of -1 means no picture, and any other id is loaded only when it differs from the
     * one already held. A negative x centres the box across 240 pixels, and a negative y centres
     * it across 320 pixels. Setting the text also sets flag 2.
     */
    static void showDialog(final int x, int y, final int width, final int height, final int color, final int imageId, final String text) {
        try {
            if (imageId >= 0) {
                if (imageId != Screen.dialogImageId) {
                    Screen.dialogImage = null;
                    Screen.dialogImage = Image.createImage("/gfx_A/dlgImg" + imageId + ".png");
                }
            }
            else {
                Screen.dialogImage = null;
            }
            Screen.dialogImageId = (byte)imageId;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        final int boxX = (x < 0) ? ((240 - width) / 2) : x;
        if (y < 0) {
            if (Screen.dialogImage != null) {
                int blockHeight = height;
                if (Screen.dialogImage != null) {
                    blockHeight += Screen.dialogImage.getHeight() - 56;
                }
                // Centres the block made of the box plus the part of the image that stands above
                // it. For example, with height 100 and an image 80 tall: blockHeight = 124 and y = 98 + 24
                // = 122, so the block runs from 98 to 222.
                y = (320 - blockHeight) / 2 + Screen.dialogImage.getHeight() - 56;
            }
            else {
                y = (320 - height) / 2;
            }
        }
        Screen.dialogX = (short)boxX;
        Screen.dialogY = (short)y;
        Screen.dialogWidth = (short)width;
        Screen.dialogHeight = (short)height;
        Screen.dialogFlags = 1;
        Screen.dialogColor = color;
        if (text != null) {
            // Text gets an 8-pixel margin on every side, and a picture takes a further 56-pixel
            // band at the top.
            Screen.textPanel.setText(text, Screen.fonts[0], Screen.dialogWidth - 16);
            int textHeight = Screen.dialogHeight - 16;
            int textY = Screen.dialogY + 8;
            if (imageId >= 0) {
                textHeight -= 56;
                textY += 56;
            }
            // leave room for the scroll arrows when the text does not fit
            if (Screen.textPanel.getTextHeight() > textHeight) {
                final int arrowSpace = Screen.scrollArrows[0].getHeight() + 4;
                textY += arrowSpace;
                // Reserves one arrow height plus 4 pixels above and below the text.
                textHeight -= arrowSpace << 1;
            }
            Screen.textPanel.setPosition(Screen.dialogX + 8, textY, textHeight);
            Screen.dialogFlags |= 2;
        }
    }
    
    /**
     * Returns unless a repaint was asked for, or the dialog has text and TextPanel.isChanged() is
     * true; clearing bit 1 means a static box is drawn only once.
     */
    static void drawDialog(final Graphics graphics) {
        if ((Screen.dialogFlags & 0x1) == 0x0 && ((Screen.dialogFlags & 0x2) == 0x0 || !TextPanel.isChanged())) {
            return;
        }
        Screen.dialogFlags &= ~1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(Screen.dialogColor);
        graphics.fillRect(Screen.dialogX + 2, Screen.dialogY + 2, Screen.dialogWidth - 4, Screen.dialogHeight - 4);
        if ((Screen.dialogFlags & 0x10) == 0x0) {
            int tileX = Screen.dialogX + 2;
            final int tileY = Screen.dialogY + 2 + Screen.dialogHeight - 4 - Screen.frameTile.getHeight();
            final int height = Screen.frameTile.getHeight();
            final int width = Screen.frameTile.getWidth();
            final int stripEnd = 2 + Screen.dialogX + Screen.dialogWidth - 4;
            // Tiles frameTile along the inner bottom edge; the last tile is cut to the width that
            // remains.
            while (tileX < stripEnd) {
                int tileWidth = width;
                if (stripEnd - tileX < tileWidth) {
                    tileWidth = stripEnd - tileX;
                }
                drawImageRegion(Screen.frameTile, graphics, 0, 0, tileWidth, height, tileX, tileY);
                tileX += width;
            }
            graphics.setClip(0, 0, 240, 320);
        }
        final short dialogX = Screen.dialogX;
        final short dialogY = Screen.dialogY;
        final short dialogWidth = Screen.dialogWidth;
        final short dialogHeight = Screen.dialogHeight;
        graphics.setColor(0);
        // Black border two pixels thick, with three-pixel diagonal corners.
        graphics.drawLine(dialogX + 4, dialogY, dialogX + dialogWidth - 5, dialogY);
        graphics.drawLine(dialogX + 4, dialogY + 1, dialogX + dialogWidth - 5, dialogY + 1);
        graphics.drawLine(dialogX + 4, dialogY + dialogHeight - 2, dialogX + dialogWidth - 5, dialogY + dialogHeight - 2);
        graphics.drawLine(dialogX + 4, dialogY + dialogHeight - 1, dialogX + dialogWidth - 5, dialogY + dialogHeight - 1);
        graphics.drawLine(dialogX, dialogY + 4, dialogX, dialogY + dialogHeight - 5);
        graphics.drawLine(dialogX + 1, dialogY + 4, dialogX + 1, dialogY + dialogHeight - 5);
        graphics.drawLine(dialogX + dialogWidth - 2, dialogY + 4, dialogX + dialogWidth - 2, dialogY + dialogHeight - 5);
        graphics.drawLine(dialogX + dialogWidth - 1, dialogY + 4, dialogX + dialogWidth - 1, dialogY + dialogHeight - 5);
        graphics.drawLine(dialogX, dialogY + 3, dialogX + 3, dialogY);
        graphics.drawLine(dialogX + 1, dialogY + 3, dialogX + 3, dialogY + 1);
        graphics.drawLine(dialogX + 2, dialogY + 3, dialogX + 3, dialogY + 2);
        final int bottom = dialogY + dialogHeight - 1;
        graphics.drawLine(dialogX, bottom - 3, dialogX + 3, bottom);
        graphics.drawLine(dialogX + 1, bottom - 3, dialogX + 3, bottom - 1);
        graphics.drawLine(dialogX + 2, bottom - 3, dialogX + 3, bottom - 2);
        final int right = dialogX + dialogWidth - 1;
        graphics.drawLine(right, bottom - 3, right - 3, bottom);
        graphics.drawLine(right - 1, bottom - 3, right - 3, bottom - 1);
        graphics.drawLine(right - 2, bottom - 3, right - 3, bottom - 2);
        graphics.drawLine(right, dialogY + 3, right - 3, dialogY);
        graphics.drawLine(right - 1, dialogY + 3, right - 3, dialogY + 1);
        graphics.drawLine(right - 2, dialogY + 3, right - 3, dialogY + 2);
        if (Screen.dialogImageId != -1) {
            // The picture's bottom edge sits 56 pixels below the box top, matching the band
            // reserved in showDialog.
            drawImage(Screen.dialogImage, graphics, Screen.dialogX + (Screen.dialogWidth - Screen.dialogImage.getWidth()) / 2, Screen.dialogY + 56 - Screen.dialogImage.getHeight());
        }
        if ((Screen.dialogFlags & 0x2) != 0x0) {
            Screen.textPanel.draw(graphics);
            if (Screen.textPanel.hasScrollUp()) {
                drawImage(Screen.scrollArrows[0], graphics, Screen.dialogX + (Screen.dialogWidth - Screen.scrollArrows[0].getWidth()) / 2, Screen.textPanel.textY - 4 - Screen.scrollArrows[0].getHeight());
            }
            if (TextPanel.hasScrollDown()) {
                drawImage(Screen.scrollArrows[1], graphics, Screen.dialogX + (Screen.dialogWidth - Screen.scrollArrows[1].getWidth()) / 2, Screen.textPanel.textY + Screen.textPanel.textHeight + 4);
            }
        }
    }
    
    /**
     * The left key always shows icon (2, 3, 0), loaded only once; for the right key, -1 hides it
     * and other values load icon (rightIcon * 2, rightIcon * 2 + 1) only when the value changes.
     */
    protected final void setSoftKeys(final int leftIcon, final int rightIcon, final int softKeyColor) {
        Screen.imageSet = 61;
        if (Screen.softKeyStates[0] != 1) {
            Screen.softKeyIcons[0] = this.loadImage(2, 3, 0);
        }
        Screen.softKeyStates[0] = 1;
        if (rightIcon != -1 && Screen.softKeyStates[1] != rightIcon) {
            Screen.softKeyIcons[1] = this.loadImage(rightIcon << 1, (rightIcon << 1) + 1, 0);
        }
        Screen.softKeyStates[1] = (byte)rightIcon;
        Screen.softKeyColor = softKeyColor;
    }
    
    /**
     * Left needs key bit 32 and right key bit 64, and each counts only while its key is shown.
     */
    protected static int getSoftKeyPressed() {
        if (Screen.softKeyStates[0] != -1 && isKeyHeld(32)) {
            return 1;
        }
        if (Screen.softKeyStates[1] != -1 && isKeyHeld(64)) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Each key is a 76x32 panel in a bottom corner with a two-pixel black top edge, an inner edge
     * and a diagonal joint.
     */
    protected static void drawSoftKeys(final Graphics graphics) {
        if (Screen.softKeyStates[0] >= 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(Screen.softKeyColor);
            graphics.fillRect(0, 288, 76, 32);
            graphics.setColor(0);
            graphics.drawLine(0, 286, 74, 286);
            graphics.drawLine(77, 289, 77, 319);
            graphics.drawLine(74, 286, 77, 289);
            graphics.drawLine(0, 287, 74, 287);
            graphics.drawLine(76, 289, 76, 319);
            graphics.drawLine(74, 287, 76, 289);
            drawImage(Screen.softKeyIcons[0], graphics, (78 - Screen.softKeyIcons[0].getWidth()) / 2 - 2, 286 + (34 - Screen.softKeyIcons[0].getHeight()) / 2 + 2);
        }
        if (Screen.softKeyStates[1] >= 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(Screen.softKeyColor);
            graphics.fillRect(164, 288, 76, 32);
            graphics.setColor(0);
            graphics.drawLine(165, 286, 239, 286);
            graphics.drawLine(162, 289, 162, 319);
            graphics.drawLine(165, 286, 162, 289);
            graphics.drawLine(165, 287, 239, 287);
            graphics.drawLine(163, 289, 163, 319);
            graphics.drawLine(165, 287, 163, 289);
            drawImage(Screen.softKeyIcons[1], graphics, 162 + (78 - Screen.softKeyIcons[1].getWidth()) / 2 + 2, 286 + (34 - Screen.softKeyIcons[1].getHeight()) / 2 + 2);
        }
    }
    
    /**
     * The touch areas are wide and overlap from x 84 to 156, where left wins because it is checked
     * first; whether a key is shown is not checked.
     */
    public static int getSoftKeyAt(final int x, final int y) {
        if (x >= 0 && x <= 156 && y >= 252 && y <= 320) {
            return 1;
        }
        if (x >= 84 && x <= 240 && y >= 252 && y <= 320) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Returns 1 while moving and 0 when the motion ends. Speed grows by scrollAccel up to
     * speedLimit; on reaching scrollEnd the position is clamped and speed becomes -(speed -
     * accel), and it ends once that value is 0. While speed is negative the position moves back as
     * speed climbs toward 0. For example, with accel 2, limit 6 and end 20: positions 2, 6, 12,
     * 18, 20 (bounce at -4), 16, 14, 16, 20 (bounce at -2), 18, then 20 with speed 0.
     */
    protected final int updateScroll() {
        if (this.scrollSpeed >= 0) {
            if (this.scrollSpeed < this.speedLimit) {
                this.scrollSpeed += this.scrollAccel;
            }
            if ((this.scrollPos += this.scrollSpeed) >= this.scrollEnd) {
                this.scrollPos = this.scrollEnd;
                if ((this.scrollSpeed = -(this.scrollSpeed - this.scrollAccel)) == 0) {
                    return 0;
                }
            }
        }
        else {
            this.scrollPos += this.scrollSpeed;
            this.scrollSpeed += this.scrollAccel;
        }
        return 1;
    }
}
