/*
 * The touch keypad of the name entry: a bar of three cells, an arrow to the previous character,
 * the current character and an arrow to the next one. Holding an arrow steps through the
 * characters, and tapping the middle cell hands the current character to the caller. There is
 * one keypad, so all of it is static.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OnScreenKeypad {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static int x;
	private static int top;
	private static int width;
	private static int height;
	private static int screenHeight;
	private static Font font;
	private static int current;
	private static boolean left;
	private static boolean right;
	/**
	 * Frames until a held arrow steps again.
	 */
	private static int repeat;

	/**
	 * A bar width wide, centred across the screen width, its height fitted to the font.
	 */
	public static void init(int width, int screenWidth, int screenHeight, Font font) {
		OnScreenKeypad.width = width;
		OnScreenKeypad.x = (screenWidth - width) / 2;
		OnScreenKeypad.screenHeight = screenHeight;
		OnScreenKeypad.font = font;
		height = font.getHeight() + 8;
		current = 0;
		left = right = false;
	}

	/**
	 * The bar stays on the screen.
	 */
	public static void setTop(int y) {
		top = Math.min(y, screenHeight - height);
	}

	/**
	 * A new touch: a held arrow steps at once.
	 */
	public static void resetRepeat() {
		repeat = 0;
	}

	public static void tick() {
		if ((left || right) && repeat-- == 0) {
			current = (current + (left ? CHARS.length() - 1 : 1)) % CHARS.length();
			repeat = 4;
		}
	}

	private static boolean inCell(int px, int py, int cell) {
		int cellWidth = width / 3;
		return py >= top && py < top + height && px >= x + cell * cellWidth && px < x + (cell + 1) * cellWidth;
	}

	public static boolean isLeft(int px, int py) {
		return inCell(px, py, 0);
	}

	public static boolean isOk(int px, int py) {
		return inCell(px, py, 1);
	}

	public static boolean isRight(int px, int py) {
		return inCell(px, py, 2);
	}

	public static void setLeft(boolean held) {
		left = held;
	}

	public static void setRight(boolean held) {
		right = held;
	}

	public static String getChar() {
		return CHARS.substring(current, current + 1);
	}

	public static void render(Graphics g) {
		int cellWidth = width / 3;
		g.setFont(font);
		for (int cell = 0; cell < 3; ++cell) {
			int cx = x + cell * cellWidth;
			g.setColor((cell == 0 && left) || (cell == 2 && right) ? 0xC0C0C0 : 0xFFFFFF);
			g.fillRect(cx, top, cellWidth, height);
			g.setColor(0);
			g.drawRect(cx, top, cellWidth - 1, height - 1);
			g.drawString(cell == 0 ? "<" : cell == 2 ? ">" : getChar(), cx + cellWidth / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
