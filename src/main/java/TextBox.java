/*
 * A one-line text field for the name entry, typed with the number keys by multi-tap: each key
 * has a row of the key map, a first press adds the row's first character, and pressing the same
 * key again within a second replaces it with the next one. The field shows a blinking caret
 * while it is active.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextBox {
	private char[][] keyMap;
	private StringBuffer text = new StringBuffer();
	private int maxLength;
	private int x;
	private int y;
	private int width;
	private int height;
	private CharFont font;
	private boolean active;
	/**
	 * The key whose character may still change, or 0; tapTimer counts the frames left for that.
	 */
	private int tapKey;
	private int tapIndex;
	private int tapTimer;

	public TextBox(char[][] keyMap) {
		this.keyMap = keyMap;
	}

	public void setBounds(int maxLength, int x, int y, int width, int height, CharFont font) {
		this.maxLength = maxLength;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
	}

	/**
	 * null empties the field; a longer text is cut to the field's length.
	 */
	public void setText(String s) {
		text.setLength(0);
		if (s != null) {
			text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
		}
		tapKey = 0;
	}

	/**
	 * null while the field is empty.
	 */
	public String getText() {
		return text.length() == 0 ? null : text.toString();
	}

	/**
	 * Keys pressed before the field turns active are not taken.
	 */
	public void setActive(boolean active) {
		this.active = active;
		tapKey = 0;
		ByteUtil.lastKey = 0;
	}

	/**
	 * Takes the number key pressed since the last frame, if any.
	 */
	public void update() {
		if (tapKey != 0 && --tapTimer == 0) {
			tapKey = 0;
		}
		int key = ByteUtil.lastKey;
		if (!active || key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
			return;
		}
		ByteUtil.lastKey = 0;
		char[] chars = keyMap[key - Canvas.KEY_NUM0];
		if (key == tapKey) {
			text.setCharAt(text.length() - 1, chars[tapIndex = (tapIndex + 1) % chars.length]);
		} else {
			if (text.length() == maxLength) {
				tapKey = 0;
				return;
			}
			text.append(chars[tapIndex = 0]);
			tapKey = key;
		}
		tapTimer = 25;
	}

	public void backspace() {
		if (text.length() != 0) {
			text.setLength(text.length() - 1);
		}
		tapKey = 0;
	}

	/**
	 * A white field with a black frame; the caret stands after the text, or under the character
	 * that may still change.
	 */
	public void render(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0);
		g.drawRect(x, y, width - 1, height - 1);
		String s = text.toString();
		int textX = x + 4;
		int textY = y + (height - font.lineHeight) / 2;
		font.drawText(g, textX, textY, s);
		if (active && (ByteUtil.frameCount & 8) == 0) {
			int caretX = textX + font.textWidth(s);
			if (tapKey != 0) {
				int w = font.textWidth(s.substring(s.length() - 1));
				g.fillRect(caretX - w, textY + font.lineHeight, w, 1);
			} else {
				g.fillRect(caretX + 1, textY, 1, font.lineHeight);
			}
		}
	}
}
