/*
 * The dialog's text area: setText wraps a text with a CharFont into lines of a given width,
 * honouring the backslash codes of the texts (\C centres the following lines, \L sets them flush
 * left again, \| breaks the line); setPosition places it, update scrolls it a line per press of up
 * or down, and draw paints the visible lines. There is one dialog, so the redraw and scroll-down
 * states it reports through the class are static.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {
	public int textX;
	public int textY;
	/**
	 * Height of the visible area; the text scrolls when it is taller.
	 */
	public int textHeight;
	private CharFont font;
	private int width;
	private String[] lines;
	/**
	 * x of each line inside the width, 0 when flush left.
	 */
	private int[] lineX;
	private int scroll;
	/**
	 * Set by setEnabled; while false, update ignores the scroll keys.
	 */
	private static boolean enabled;
	/**
	 * The text moved or was replaced since draw last painted it.
	 */
	private static boolean changed;
	/**
	 * Lines below the visible area at the last draw.
	 */
	private static boolean moreBelow;

	public void setText(String text, CharFont font, int width) {
		this.font = font;
		this.width = width;
		Vector lines = new Vector();
		Vector lineX = new Vector();
		boolean centre = false;
		boolean lineCentre = false;
		String line = "";
		for (int i = 0, j, n = text.length(); i < n; i = j) {
			char c = text.charAt(i);
			j = i + 1;
			if (c == '\\' && j < n && "CL|".indexOf(text.charAt(j)) >= 0) {
				++j;
				if (text.charAt(i + 1) == '|') {
					// An empty line ended this way stays as a blank line.
					addLine(lines, lineX, line, lineCentre);
					line = "";
				} else {
					centre = text.charAt(i + 1) == 'C';
				}
			} else if (c != ' ') {
				// A word runs to the next space or backslash; it joins the line when it fits, else
				// it starts the next one, which takes the alignment in force.
				while (j < n && text.charAt(j) != ' ' && text.charAt(j) != '\\') {
					++j;
				}
				String word = text.substring(i, j);
				if (line.length() != 0 && font.textWidth(line + ' ' + word) <= width) {
					line += ' ' + word;
				} else {
					if (line.length() != 0) {
						addLine(lines, lineX, line, lineCentre);
					}
					line = word;
					lineCentre = centre;
				}
			}
		}
		if (line.length() != 0) {
			addLine(lines, lineX, line, lineCentre);
		}
		this.lines = new String[lines.size()];
		lines.copyInto(this.lines);
		this.lineX = new int[lines.size()];
		for (int i = 0; i < this.lineX.length; ++i) {
			this.lineX[i] = ((Integer) lineX.elementAt(i)).intValue();
		}
		scroll = 0;
		changed = true;
	}

	private void addLine(Vector lines, Vector lineX, String line, boolean centre) {
		lines.addElement(line);
		lineX.addElement(new Integer(centre ? (width - font.textWidth(line)) / 2 : 0));
	}

	public int getTextHeight() {
		return lines.length * font.lineHeight;
	}

	public void setPosition(int x, int y, int h) {
		textX = x;
		textY = y;
		textHeight = h;
		changed = true;
	}

	/**
	 * Back to the first line, painted afresh.
	 */
	public void show() {
		scroll = 0;
		changed = true;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Up (key bit 2) shows the line above and down (key bit 1) the line below, within the text.
	 */
	public void update() {
		if (!enabled) {
			return;
		}
		int max = getTextHeight() - textHeight;
		if (ByteUtil.isKeyHeld(2) && scroll > 0) {
			scroll -= font.lineHeight;
			if (scroll < 0) {
				scroll = 0;
			}
			changed = true;
		} else if (ByteUtil.isKeyHeld(1) && scroll < max) {
			scroll += font.lineHeight;
			if (scroll > max) {
				scroll = max;
			}
			changed = true;
		}
	}

	public static boolean isChanged() {
		return changed;
	}

	public boolean hasScrollUp() {
		return scroll > 0;
	}

	public static boolean hasScrollDown() {
		return moreBelow;
	}

	/**
	 * Paints the lines inside the visible area over the background the dialog has just drawn.
	 */
	public void draw(Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(textX, textY, width, textHeight);
		int y = textY - scroll;
		for (int i = 0; i < lines.length; ++i, y += font.lineHeight) {
			if (y + font.lineHeight > textY && y < textY + textHeight) {
				font.drawText(g, textX + lineX[i], y, lines[i]);
			}
		}
		g.setClip(cx, cy, cw, ch);
		moreBelow = scroll + textHeight < getTextHeight();
		changed = false;
	}
}
