/*
 * The high-score table: ten rows, best first, of name, score and level, kept in record 1 of store
 * "/p" right after the settings bytes. insert puts a new score into its row and selects that row,
 * whose name the title's name entry then fills in.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	/**
	 * null or "" for a row without a name.
	 */
	public String[] names = new String[10];
	public int[] scores = new int[10];
	/**
	 * The title shows a level above 0 in place of the rank; insert stores the game's level.
	 */
	public int[] levels = new int[10];
	/**
	 * The row insert placed the last score in.
	 */
	public int selected;

	public void deserialize(DataInputStream in) throws IOException {
		for (int i = 0; i < 10; ++i) {
			names[i] = in.readUTF();
			scores[i] = in.readInt();
			levels[i] = in.readInt();
		}
	}

	public void serialize(DataOutputStream out) throws IOException {
		for (int i = 0; i < 10; ++i) {
			out.writeUTF(names[i] == null ? "" : names[i]);
			out.writeInt(scores[i]);
			out.writeInt(levels[i]);
		}
	}

	/**
	 * Returns the row score takes, below the rows with an equal or higher score, after moving the
	 * rows from there down by one (the last row drops out) and storing the score and level there
	 * without a name; or -1 when the score does not beat the last row, leaving the table as it was.
	 */
	public int insert(int score, int level) {
		int row = 0;
		while (row < 10 && scores[row] >= score) {
			++row;
		}
		if (row == 10) {
			return -1;
		}
		for (int i = 9; i > row; --i) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
			levels[i] = levels[i - 1];
		}
		names[row] = null;
		scores[row] = score;
		levels[row] = level;
		return selected = row;
	}
}
