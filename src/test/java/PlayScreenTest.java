import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 to 12 on the play screen, one game from the title menu on, through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu(-7); // no sound
	}

	static int field(String name) throws Exception {
		return ((Number) GameDriver.get(GameDriver.screen(), name)).intValue();
	}

	/** Holds a key down until the screen's state word has one of the bits, or fails. */
	static void holdUntilState(int key, int bits, int max) throws Exception {
		GameDriver.canvas.keyPressed(key);
		try {
			for (int i = 0; (field("state") & bits) == 0; i++) {
				if (i > max)
					fail("state never reached " + bits + ", is " + field("state") + " at x " + field("posX"));
				GameDriver.frames(1);
			}
		} finally {
			GameDriver.canvas.keyReleased(key);
		}
	}

	/** Under the play view (y 200 to 319) every pixel of the screen has the HUD's background colour. */
	static void assertUnderViewCleared() throws Exception {
		int[] rgb = new int[240 * 120];
		GameDriver.hold(true);
		((Image) GameDriver.get(GameDriver.canvas, "offscreenBuffer")).getRGB(rgb, 0, 240, 0, 200, 240, 120);
		GameDriver.hold(false);
		for (int i = 0; i < rgb.length; i++)
			assertEquals("pixel " + i % 240 + "," + (200 + i / 240), 13757660, rgb[i] & 0xffffff);
	}

	@Test
	public void job07_newGameShowsLevelSelect() throws Exception {
		GameDriver.key(53); // new game
		GameDriver.frames(5);
		assertTrue(GameDriver.screen() instanceof PlayScreen);
		GameDriver.until("state", 0x100, 200);
		assertEquals(0, Screen.selectedItem);
		assertEquals(0x7fff, Screen.itemFlags & 0x7fff); // every level is offered
	}

	@Test
	public void job08_playLevelOneMoveJumpAndScore() throws Exception {
		GameDriver.key(53);
		GameDriver.until("state", 0x80, 300); // the level's opening hint
		GameDriver.key(-6);
		GameDriver.until("state", 0, 50);
		assertUnderViewCleared(); // nothing of the hint's box is left
		int x = field("posX"), y = field("posY");
		GameDriver.canvas.keyPressed(54);
		GameDriver.frames(40);
		GameDriver.canvas.keyReleased(54);
		assertTrue(field("posX") > x + 100);
		assertTrue("items picked up", field("lastLevel") > 0);
		GameDriver.canvas.keyPressed(50);
		GameDriver.frames(3);
		GameDriver.canvas.keyReleased(50);
		assertTrue("jumping", field("posY") < y);
		GameDriver.frames(40);
		assertEquals(y, field("posY"));
	}

	@Test
	public void job09_levelEndTallyThenNextLevelSelected() throws Exception {
		holdUntilState(54, 0x80, 1500);
		GameDriver.frames(30);
		assertTrue((Screen.dialogFlags & 0xc) != 0);
		GameDriver.key(-6);
		GameDriver.until("state", 0x100, 300);
		assertEquals(1, Screen.selectedItem);
	}

	@Test
	public void job10_pauseMenuBySoftKeyAndWhenHidden() throws Exception {
		GameDriver.key(53); // level 2
		GameDriver.until("state", 0, 300);
		GameDriver.key(-6);
		assertTrue((field("state") & 0x200) != 0);
		GameDriver.key(53); // resume
		assertEquals(0, field("state") & 0x1e00);
		GameDriver.canvas.hideNotify();
		GameDriver.canvas.showNotify();
		GameDriver.frames(2);
		assertTrue((field("state") & 0x200) != 0);
		GameDriver.key(54);
		GameDriver.key(54);
		GameDriver.key(54); // save and quit
		GameDriver.key(53);
		assertTrue((field("state") & 0x1000) != 0);
		GameDriver.key(-6);
		GameDriver.frames(5);
		assertTrue(GameDriver.screen() instanceof TitleScreen);
		assertNotNull(Screen.savedRecords);
		assertEquals(1, Screen.savedRecords[0][0]);
	}

	@Test
	public void job11_continueRestoresTheSavedGame() throws Exception {
		GameDriver.until("mode", 2, 200);
		assertTrue((Screen.itemFlags & 1) != 0);
		int savedX = ByteUtil.readShort(Screen.savedRecords[1], 13);
		Screen.selectedItem = 0;
		GameDriver.key(53);
		GameDriver.frames(5);
		assertTrue(GameDriver.screen() instanceof PlayScreen);
		GameDriver.until("state", 0, 300);
		assertEquals(1, field("comboValue"));
		assertEquals(savedX, field("posX"));
		assertUnderViewCleared(); // nothing of the title's menu bar is left
	}

	@Test
	public void job12_gameOverThenNameEntry() throws Exception {
		GameDriver.key(-6); // pause, save and quit
		GameDriver.key(54);
		GameDriver.key(54);
		GameDriver.key(54);
		GameDriver.key(53);
		GameDriver.key(-6);
		GameDriver.until("mode", 2, 200);
		GameDriver.key(54); // new game, which asks first as a save exists
		GameDriver.key(53);
		assertEquals(4, field("mode"));
		GameDriver.key(-6);
		GameDriver.frames(5);
		assertTrue(GameDriver.screen() instanceof PlayScreen);
		GameDriver.until("state", 0x100, 300);
		GameDriver.key(53); // level 1
		GameDriver.until("state", 0x80, 300);
		GameDriver.key(-6);
		GameDriver.until("state", 0, 50);
		assertEquals(1, field("lives2"));
		// up the lift, the lever opens the gate, then right into the spikes and the deadly tile
		// after each respawn on the checkpoint in column 13, until the ammo and the life are gone
		GameDriver.rideLift();
		GameDriver.walkTo(54, 560);
		GameDriver.key(56);
		GameDriver.until("state", 0, 150);
		GameDriver.canvas.keyPressed(54);
		GameDriver.until("state", 16384, 1500);
		GameDriver.canvas.keyReleased(54);
		int score = field("lastLevel");
		assertEquals(3 * 10 + 80 + 150, score); // the items on the way
		GameDriver.key(53);
		GameDriver.frames(5);
		assertTrue(GameDriver.screen() instanceof TitleScreen);
		GameDriver.until("mode", 8, 200); // it ranks: name entry
		GameDriver.key(50);
		GameDriver.key(-6);
		GameDriver.until("mode", 6, 50);
		int row = Screen.saveData.selected;
		assertEquals("A", Screen.saveData.names[row]);
		assertEquals(score, Screen.saveData.scores[row]);
		assertEquals(1, Screen.saveData.levels[row]);
	}
}
