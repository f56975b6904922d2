import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * High-score ranking (SaveData.insert) and the title's name entry (mode 8, TextBox multi-tap),
 * including the empty name: TextBox.getText() is null for an empty field, the row keeps null and
 * the record gets an empty string for it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu(-7);
	}

	/** Rows "A" to "J" with scores 1000 down to 100 and levels 1 to 10. */
	static SaveData table() {
		SaveData t = new SaveData();
		for (int i = 0; i < 10; i++) {
			t.names[i] = String.valueOf((char) ('A' + i));
			t.scores[i] = 1000 - 100 * i;
			t.levels[i] = i + 1;
		}
		return t;
	}

	/** Ranks score in the title's table and opens the name entry as the game over does. */
	static TextBox nameEntry(int score) throws Exception {
		GameDriver.hold(true);
		assertTrue(Screen.saveData.insert(score, 1) >= 0);
		GameDriver.canvas.switchScreen(1, 8, 0);
		GameDriver.hold(false);
		GameDriver.frames(5); // the entry opens behind the loading overlay
		assertEquals(0, ByteUtil.inTransition);
		GameDriver.until("mode", 8, 100);
		return (TextBox) GameDriver.get(GameDriver.screen(), "nameInput");
	}

	@Test
	public void a_topScoreTakesRowZeroAndShiftsTheRestDown() throws Exception {
		SaveData t = table();
		assertEquals(0, t.insert(5000, 12));
		assertEquals(0, t.selected);
		assertNull(t.names[0]);
		assertEquals(5000, t.scores[0]);
		assertEquals(12, t.levels[0]);
		for (int i = 1; i < 10; i++) {
			assertEquals(String.valueOf((char) ('A' + i - 1)), t.names[i]);
			assertEquals(1000 - 100 * (i - 1), t.scores[i]);
			assertEquals(i, t.levels[i]);
		}
		assertEquals(6, table().insert(500, 1)); // an equal score ranks below the row that has it
	}

	@Test
	public void b_scoreNotAboveTheLastRowIsRefused() throws Exception {
		SaveData t = table();
		t.selected = 4;
		assertEquals(-1, t.insert(100, 1));
		assertEquals(4, t.selected);
		assertEquals("J", t.names[9]);
		assertEquals(100, t.scores[9]);
	}

	@Test
	public void c_multiTapTypesTheName() throws Exception {
		TextBox name = nameEntry(5000);
		GameDriver.key(50);
		assertEquals("A", name.getText());
		GameDriver.key(50); // the same key again in time: the next letter of the key
		assertEquals("B", name.getText());
		GameDriver.frames(30); // the time runs out: the same key starts a new letter
		GameDriver.key(50);
		assertEquals("BA", name.getText());
		GameDriver.key(51);
		assertEquals("BAD", name.getText());
		GameDriver.key(-7); // right soft key: backspace
		assertEquals("BA", name.getText());
		GameDriver.key(-6);
		GameDriver.until("mode", 6, 50);
		assertEquals("BA", Screen.saveData.names[Screen.saveData.selected]);
		assertEquals(5000, Screen.saveData.scores[Screen.saveData.selected]);
	}

	@Test
	public void d_emptyNameKeepsNullAndSavesAsEmpty() throws Exception {
		TextBox name = nameEntry(4000);
		int row = Screen.saveData.selected;
		GameDriver.key(-7); // backspace on the empty field does nothing
		assertNull(name.getText());
		GameDriver.key(-6);
		GameDriver.until("mode", 6, 50);
		assertNull(Screen.saveData.names[row]);
		GameDriver.frames(5); // the table shows the nameless row
		GameDriver.hold(true);
		Screen.saveRecords();
		Screen.saveData = new SaveData();
		ByteUtil.basePath = null;
		new TitleScreen(GameDriver.canvas);
		GameDriver.hold(false);
		assertEquals("", Screen.saveData.names[row]);
		assertEquals(4000, Screen.saveData.scores[row]);
		assertEquals("BA", Screen.saveData.names[row - 1]);
	}
}
