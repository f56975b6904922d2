/*
 * Base of every screen: keeps the canvas, declares the entry points MainCanvas calls, turns key
 * codes into the held-key bits, runs a screen's pending phase behind the loading overlay, loads
 * images from the numbered image packs and the text table, and holds the static byte, search,
 * box and steering helpers that the screens and the actors share.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ByteUtil
{
    /**
     * Counts frames; MainCanvas adds one per frame and sets 0 when it switches screens.
     */
    public static int frameCount;
    /**
     * Nonzero while a phase set by resetState is pending: MainCanvas then skips tick and render
     * and calls Screen.drawOverlay instead.
     */
    public static int inTransition;
    /**
     * Folder of the image packs; null until the first Screen is built.
     */
    public static String basePath;
    /**
     * Number of the image pack that loadImage reads, set before each group of loadImage calls.
     */
    protected static int imageSet;
    /**
     * Keys now down: 1 down, 2 up, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft
     * key; a screen's own key handler may add more (65536 and 131072 for keys 7 and 9).
     */
    protected static int keyBits;
    /**
     * Keys already used since they were pressed; isKeyHeld ignores them. A press clears its
     * bits, and updateAll marks every key down as used after each tick.
     */
    protected static int usedKeys;
    /**
     * Code of the last key pressed; TextBox takes it for multi-tap letters and sets it to 0.
     */
    protected static int lastKey;
    /**
     * The player box {left, top, right, bottom}, tested by hitTest.
     */
    public static int[] bounds = new int[4];
    /**
     * The rectangle {left, top, right, bottom} that blit draws inside.
     */
    protected static int[] clipBounds = {0, 0, 240, 320};
    /**
     * Results of seek: the direction times speed in 1/1024 pixel units, and 0 in axisFlag
     * when the x distance is the larger one.
     */
    public static int dirX, dirY, axisFlag;
    public static Random random = new Random();
    /**
     * The screen whose phase Screen.drawOverlay runs next.
     */
    protected static ByteUtil loader;
    protected final Canvas canvas;
    /**
     * The pending phase that prepare carries out.
     */
    protected int phase;

    public ByteUtil(final Canvas canvas) {
        this.canvas = canvas;
    }

    public abstract boolean tick() throws IOException;

    public abstract void render(Graphics graphics);

    public abstract void setMode(int mode) throws IOException;

    /**
     * Carries out the phase set by resetState while the overlay shows.
     */
    protected abstract void prepare() throws IOException;

    /**
     * Hide and show, releasing and pointer hooks; a screen overrides those it needs.
     */
    public void stopSounds() {
    }

    public void updateSounds() {
    }

    public void release() {
    }

    public void handlePointer(final int x, final int y) {
    }

    public void onPointerRelease() {
    }

    public void keyPressed(final int key) {
        final int bits = keyMask(key);
        keyBits |= bits;
        usedKeys &= ~bits;
        lastKey = key;
    }

    public void keyReleased(final int key) {
        keyBits &= ~keyMask(key);
    }

    /**
     * Number keys 2, 8, 4, 6 and 5 act like the arrows and fire; -6 and -7 are the soft keys.
     */
    private int keyMask(final int key) {
        switch (key) {
            case -6: return 32;
            case -7: return 64;
            case Canvas.KEY_NUM2: return 2;
            case Canvas.KEY_NUM8: return 1;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM5: return 16;
        }
        switch (this.canvas.getGameAction(key)) {
            case Canvas.UP: return 2;
            case Canvas.DOWN: return 1;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16;
        }
        return 0;
    }

    /**
     * True when a key of the mask is down and not yet used.
     */
    protected static boolean isKeyHeld(final int mask) {
        return (keyBits & ~usedKeys & mask) != 0;
    }

    /**
     * Runs after each tick: every key down counts as used until it is pressed again.
     */
    public static void updateAll() {
        usedKeys |= keyBits;
    }

    protected final void resetState(final int phase) {
        this.phase = phase;
        loader = this;
        inTransition = 1;
    }

    /**
     * Pack imageSet holds a count byte and then entries, each a short length and its bytes.
     * Entry pngEntry is an indexed PNG and entry paletteEntry a palette for it; the transform
     * (Sprite.TRANS_*) is applied when nonzero.
     */
    protected final Image loadImage(final int pngEntry, final int paletteEntry, final int transform) {
        try {
            final DataInputStream in = new DataInputStream(getClass().getResourceAsStream(basePath + imageSet + ".pk"));
            final byte[][] entries = new byte[in.read()][];
            for (int i = 0; i < entries.length; ++i) {
                in.readFully(entries[i] = new byte[in.readShort()]);
            }
            in.close();
            final byte[] png = entries[pngEntry];
            // Chunks follow the 8-byte signature as length, type, data and CRC.
            int p = 8;
            while (readInt(png, p + 4) != 0x504C5445) {
                p += readInt(png, p) + 12;
            }
            final int n = readInt(png, p);
            System.arraycopy(entries[paletteEntry], 0, png, p + 8, n);
            int crc = -1;
            for (int i = p + 4; i < p + 8 + n; ++i) {
                crc ^= png[i] & 0xFF;
                for (int k = 0; k < 8; ++k) {
                    crc = crc >>> 1 ^ (0xEDB88320 & -(crc & 1));
                }
            }
            writeInt(~crc, png, p + 8 + n);
            final Image image = Image.createImage(png, 0, png.length);
            return (transform == 0) ? image : Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
        }
        catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Reads texts.length lines of "/" + lang + ".txt" (UTF-8) into texts.
     */
    protected final void loadStrings(final String lang, final String[] texts) throws IOException {
        final InputStream in = getClass().getResourceAsStream("/" + lang + ".txt");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            out.write(c);
        }
        in.close();
        final String s = new String(out.toByteArray(), "UTF-8");
        for (int i = 0, p = 0, q; i < texts.length; ++i, p = q + 1) {
            if ((q = s.indexOf('\n', p)) < 0) {
                q = s.length();
            }
            texts[i] = s.substring(p, q);
        }
    }

    static void drawImage(final Image image, final Graphics graphics, final int x, final int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawImageRegion(final Image image, final Graphics graphics, final int sx, final int sy, final int w, final int h, final int x, final int y) {
        graphics.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * drawImage and drawImageRegion kept inside clipBounds; the clip stays narrowed.
     */
    static void blit(final Image image, final Graphics graphics, final int x, final int y) {
        blit(image, graphics, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    static void blit(final Image image, final Graphics graphics, final int sx, final int sy, final int w, final int h, final int x, final int y) {
        graphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2] - clipBounds[0], clipBounds[3] - clipBounds[1]);
        drawImageRegion(image, graphics, sx, sy, w, h, x, y);
    }

    static void writeShort(final int value, final byte[] data, final int pos) {
        data[pos] = (byte)(value >> 8);
        data[pos + 1] = (byte)value;
    }

    static short readShort(final byte[] data, final int pos) {
        return (short)(data[pos] << 8 | data[pos + 1] & 0xFF);
    }

    static void writeInt(final int value, final byte[] data, final int pos) {
        writeShort(value >> 16, data, pos);
        writeShort(value, data, pos + 2);
    }

    static int readInt(final byte[] data, final int pos) {
        return readShort(data, pos) << 16 | readShort(data, pos + 2) & 0xFFFF;
    }

    /**
     * Index of the last of the ascending keys that is not above key, or -1. Keys are stored as
     * (col << 7) + first row, so any row of an object's column run finds it.
     */
    static int findIndex(final short[] keys, final short key) {
        int lo = 0, hi = keys.length;
        while (lo < hi) {
            final int mid = (lo + hi) >>> 1;
            if (keys[mid] <= key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo - 1;
    }

    /**
     * Stores value at index, first doubling the array when it is full.
     */
    static short[] appendEntry(final short value, short[] entries, final int index) {
        if (index == entries.length) {
            final short[] grown = new short[index << 1];
            System.arraycopy(entries, 0, grown, 0, index);
            entries = grown;
        }
        entries[index] = value;
        return entries;
    }

    static short[] trimEntries(final short[] entries, final int count) {
        final short[] trimmed = new short[count];
        System.arraycopy(entries, 0, trimmed, 0, count);
        return trimmed;
    }

    static int randomBelow(final int n) {
        return random.nextInt(n);
    }

    /**
     * T is inferred as RuntimeException, so any Throwable leaves unchanged and unchecked; the
     * return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * True when the box {left, top, right, bottom} and the rectangle overlap.
     */
    static boolean overlaps(final int[] box, final int left, final int top, final int right, final int bottom) {
        return left <= box[2] && right > box[0] && top <= box[3] && bottom > box[1];
    }

    static boolean hitTest(final int left, final int top, final int right, final int bottom) {
        return overlaps(bounds, left, top, right, bottom);
    }

    /**
     * Direction from (x0, y0) to (x1, y1) times speed, in 1/1024 pixel units; 0, 0 when the
     * points are equal.
     */
    static void seek(final int x0, final int y0, final int x1, final int y1, final int speed) {
        final int dx = x1 - x0;
        final int dy = y1 - y0;
        final int length = (int)Math.sqrt(dx * dx + dy * dy);
        axisFlag = (Math.abs(dx) >= Math.abs(dy)) ? 0 : 1;
        dirX = (length == 0) ? 0 : (dx * speed << 10) / length;
        dirY = (length == 0) ? 0 : (dy * speed << 10) / length;
    }

    /**
     * Writes the decimal digits of value into digits, with leading zeros up to width when pad
     * is set, keeping at most width digits; returns how many were written.
     */
    static int formatNumber(final int value, final char[] digits, final boolean pad, final int width) {
        String s = Integer.toString(value);
        while (pad && s.length() < width) {
            s = '0' + s;
        }
        final int n = Math.min(s.length(), width);
        s.getChars(s.length() - n, s.length(), digits, 0);
        return n;
    }
}
