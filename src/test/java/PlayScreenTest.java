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
		GameDriver.startToMenu(-6); // sound on
	}

	static int field(String name) throws Exception {
		return ((Number) GameDriver.get(GameDriver.screen(), name)).intValue();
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
		int y = field("posY");
		GameDriver.walkTo(54, 8 * 32); // right from the start over the three type-1 items in columns 5 to 7
		GameDriver.hold(true);
		int score = field("score");
		GameDriver.hold(false);
		short[] table = (short[]) GameDriver.get(PlayScreen.class, null, "itemScoreTable");
		assertTrue(table[1] > 0);
		assertEquals(3 * table[1], score); // each adds its table score
		assertEquals(3, ((int[]) GameDriver.get(GameDriver.screen(), "scoreCounts"))[0]);
		short[][] items = (short[][]) GameDriver.get(GameDriver.screen(), "items");
		short[] tally = ((short[][]) GameDriver.get(GameDriver.screen(), "scoreLists"))[0];
		short[] tiles = (short[]) GameDriver.get(GameDriver.screen(), "tileFlags");
		for (int i = 0; i < 3; i++) {
			assertEquals(-1, items[i][2]);
			assertEquals(table[1], tally[i]); // its tally row
			assertEquals(0, tiles[5 + i + 8 * 40] & 0x200);
		}
		assertEquals(0, items[3][2]); // the next one, on the ledge, is still there
		GameDriver.canvas.keyPressed(50);
		GameDriver.frames(3);
		GameDriver.canvas.keyReleased(50);
		assertTrue("jumping", field("posY") < y);
		GameDriver.frames(40);
		assertEquals(y, field("posY"));
	}

	@Test
	public void job09_levelEndTallyThenNextLevelSelected() throws Exception {
		int time = field("levelTicks"); // the level's ticks so far, shown in the tally as m:ss
		GameDriver.walkTo(54, 36 * 32); // into the exit zone: the player walks out
		GameDriver.until("state", 0x80, 300);
		GameDriver.frames(30);
		assertTrue((Screen.dialogFlags & 0xc) != 0);
		assertTrue(field("levelTicks") > time); // drawing the tally each frame leaves the time as it was
		GameDriver.key(-6);
		GameDriver.until("state", 0x100, 300);
		assertEquals(1, Screen.selectedItem);
	}

	@Test
	public void job10_pauseMenuBySoftKeyAndWhenHidden() throws Exception {
		GameDriver.key(53); // level 2, from the second slot of Dat0.dat
		GameDriver.until("state", 0, 300);
		assertEquals(1, field("level"));
		assertEquals(20, field("mapWidth"));
		assertEquals(9, field("mapRows"));
		assertEquals(2 * 32, field("posX")); // the hero's start, column 2 on the floor row 7
		assertEquals(7 * 32, field("posY"));
		assertArrayEquals(new short[] { 16 * 32, 18 * 32 + 31, 7 * 32 }, (short[]) GameDriver.get(GameDriver.screen(), "triggerZone"));
		GameDriver.key(-6);
		assertTrue((field("state") & 0x200) != 0);
		GameDriver.key(53); // resume
		assertEquals(0, field("state") & 0x1e00);
		GameDriver.hold(true);
		assertTrue(Screen.currentSoundGroup >= 0); // the level's music is loaded
		Screen.saveState[1] = Screen.saveState[2] = 0; // then both volumes off, as the options set them
		GameDriver.hold(false);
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
		assertEquals(1, field("level"));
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
		assertEquals(1, field("lives"));
		// up the lift, the lever opens the gate, then right into the spikes and the deadly tile
		// after each respawn on the checkpoint in column 13, until the health and the life are gone
		GameDriver.rideLift();
		GameDriver.walkTo(54, 560);
		GameDriver.key(56);
		GameDriver.until("state", 0, 150);
		GameDriver.canvas.keyPressed(54);
		GameDriver.until("state", 16384, 1500);
		GameDriver.canvas.keyReleased(54);
		int score = field("score");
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
