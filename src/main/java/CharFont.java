/*
 * A bitmap font: glyphs cut side by side from one strip image, glyph i being advances[i] pixels
 * wide at x offsets[i] and standing for the character chars[i]. Text comes either as a String or
 * as a glyph buffer, whose [0] is the glyph count and whose glyph codes (indexes into chars)
 * follow from [1]; writeNumber fills such buffers with the lowest digit first, so a buffer is drawn
 * from its last glyph back to [1].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharFont {
	/**
	 * The height of the strip image, which is the height of every glyph.
	 */
	public int lineHeight;
	private Image image;
	private short[] chars;
	private short[] offsets;
	private byte[] advances;
	/**
	 * Extra pixels after each glyph.
	 */
	private int spacing;
	/**
	 * When above 0, the digits 0 to 9 each take this width (the widest digit's), so numbers that
	 * change in place keep their width; 0 leaves every glyph its own advance.
	 */
	private int digitWidth;

	public CharFont(Image image, short[] chars, short[] offsets, byte[] advances, int spacing, boolean fixedDigits) {
		this.image = image;
		this.chars = chars;
		this.offsets = offsets;
		this.advances = advances;
		this.spacing = spacing;
		lineHeight = image.getHeight();
		if (fixedDigits) {
			for (int i = 0; i < chars.length; ++i) {
				if (chars[i] >= '0' && chars[i] <= '9' && advances[i] > digitWidth) {
					digitWidth = advances[i];
				}
			}
		}
	}

	/**
	 * Writes the decimal digits of value as glyph codes 0 to 9 into buf from pos + 1 on, lowest
	 * digit first, and sets buf[0] to the index of the last one. For example, 305 at pos 3 gives
	 * buf[4..6] = 5, 0, 3 and buf[0] = 6.
	 */
	public static void writeNumber(int value, byte[] buf, int pos) {
		do {
			buf[++pos] = (byte) (value % 10);
			value /= 10;
		} while (value != 0);
		buf[0] = (byte) pos;
	}

	/**
	 * The width of glyph code as drawn, spacing included.
	 */
	private int width(int code) {
		return (digitWidth > 0 && chars[code] >= '0' && chars[code] <= '9' ? digitWidth : advances[code]) + spacing;
	}

	/**
	 * Draws glyph code with its left edge at x and returns the x of the next glyph; a space
	 * only moves on.
	 */
	private int drawGlyph(Graphics g, int x, int y, int code) {
		int w = width(code);
		if (chars[code] != ' ') {
			g.drawRegion(image, offsets[code], 0, advances[code], lineHeight, 0, x + (w - spacing - advances[code]) / 2, y, Graphics.TOP | Graphics.LEFT);
		}
		return x + w;
	}

	/**
	 * The glyph code of character c, or -1 when the font lacks it.
	 */
	private int glyphOf(char c) {
		int i = chars.length;
		while (i-- != 0 && chars[i] != c) {
		}
		return i;
	}

	public int measure(byte[] buf) {
		int w = 0;
		for (int i = buf[0]; i > 0; --i) {
			w += width(buf[i]);
		}
		return w;
	}

	public void drawText(Graphics g, int x, int y, byte[] buf) {
		for (int i = buf[0]; i > 0; --i) {
			x = drawGlyph(g, x, y, buf[i]);
		}
	}

	/**
	 * Characters the font lacks are skipped.
	 */
	public int textWidth(String s) {
		int w = 0;
		for (int i = 0, c; i < s.length(); ++i) {
			if ((c = glyphOf(s.charAt(i))) >= 0) {
				w += width(c);
			}
		}
		return w;
	}

	public void drawText(Graphics g, int x, int y, String s) {
		for (int i = 0, c; i < s.length(); ++i) {
			if ((c = glyphOf(s.charAt(i))) >= 0) {
				x = drawGlyph(g, x, y, c);
			}
		}
	}
}
