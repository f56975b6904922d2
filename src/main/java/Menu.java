/*
 * A table of text cells in columns and rows, drawn with a CharFont inside a box; the selected row
 * lies on a coloured bar. When the rows are taller than the box it scrolls a row per press of up
 * or down. The title screen shows the high scores in it.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
	public int y;
	/**
	 * Bit 1 asks for a redraw; render clears it.
	 */
	public int flags;
	private int x;
	private int width;
	private int height;
	private int rowHeight;
	private CharFont font;
	private String[][] cells;
	/**
	 * Per column the width in characters (columns share the box width in that ratio) and the
	 * anchor: Graphics.RIGHT or LEFT bits align the text, otherwise it is centred.
	 */
	private int[] columnChars;
	private int[] columnAnchors;
	private int[] columnX;
	private int[] columnWidths;
	private int barHeight;
	private int barInset;
	private int barColor;
	private int selected = -1;
	private int scroll;
	private boolean scrolling;

	public void setup(int columns, int rows, int x, int y, int width, int height, CharFont font, int rowHeight) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		this.rowHeight = rowHeight;
		cells = new String[columns][rows];
		columnChars = new int[columns];
		columnAnchors = new int[columns];
		columnX = new int[columns];
		columnWidths = new int[columns];
	}

	public void setColumn(int column, int chars, int anchor) {
		columnChars[column] = chars;
		columnAnchors[column] = anchor;
	}

	public void setItem(int column, int row, String text) {
		cells[column][row] = text;
		flags |= 1;
	}

	/**
	 * The bar behind the selected row: its height, its inset from the box sides and its colour.
	 */
	public void setBar(int height, int inset, int color) {
		barHeight = height;
		barInset = inset;
		barColor = color;
	}

	/**
	 * Shares the box width among the columns in the ratio of their widths in characters.
	 */
	public void layout() {
		int chars = 0;
		for (int i = 0; i < columnChars.length; ++i) {
			chars += columnChars[i];
		}
		int left = x;
		for (int i = 0; i < columnChars.length; ++i) {
			columnX[i] = left;
			left += columnWidths[i] = width * columnChars[i] / chars;
		}
	}

	public int getContentHeight() {
		return cells[0].length * rowHeight;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * With scrolling false the table shows from its first row and update leaves it there.
	 */
	public void setHeight(int height, boolean scrolling) {
		this.height = height;
		this.scrolling = scrolling;
		scroll = 0;
		flags |= 1;
	}

	/**
	 * Up (key bit 2) and down (key bit 1) scroll by a row while the rows are taller than the box.
	 */
	public void update() {
		if (!scrolling) {
			return;
		}
		int max = getContentHeight() - height;
		if (ByteUtil.isKeyHeld(2) && scroll > 0) {
			scroll = Math.max(scroll - rowHeight, 0);
			flags |= 1;
		} else if (ByteUtil.isKeyHeld(1) && scroll < max) {
			scroll = Math.min(scroll + rowHeight, max);
			flags |= 1;
		}
	}

	/**
	 * Selects a row and scrolls it into the box.
	 */
	public void select(int row) {
		selected = row;
		if (row * rowHeight < scroll) {
			scroll = row * rowHeight;
		} else if ((row + 1) * rowHeight > scroll + height) {
			scroll = (row + 1) * rowHeight - height;
		}
		flags |= 1;
	}

	public boolean hasScrollUp() {
		return scrolling && scroll > 0;
	}

	public boolean hasScrollDown() {
		return scrolling && scroll + height < getContentHeight();
	}

	/**
	 * Draws the rows inside the box over the background the dialog has just drawn.
	 */
	public void render(Graphics g) {
		g.setClip(x, y, width, height);
		int top = y - scroll;
		for (int row = 0; row < cells[0].length; ++row, top += rowHeight) {
			if (top + rowHeight <= y || top >= y + height) {
				continue;
			}
			if (row == selected) {
				g.setColor(barColor);
				g.fillRect(x + barInset, top + (rowHeight - barHeight) / 2, width - 2 * barInset, barHeight);
			}
			int textY = top + (rowHeight - font.lineHeight) / 2;
			for (int column = 0; column < cells.length; ++column) {
				String text = cells[column][row];
				if (text == null) {
					continue;
				}
				int textX = columnX[column];
				if ((columnAnchors[column] & Graphics.RIGHT) != 0) {
					textX += columnWidths[column] - font.textWidth(text);
				} else if ((columnAnchors[column] & Graphics.LEFT) == 0) {
					textX += (columnWidths[column] - font.textWidth(text)) / 2;
				}
				font.drawText(g, textX, textY, text);
			}
		}
		g.setClip(0, 0, 240, 320);
		flags &= ~1;
	}
}
