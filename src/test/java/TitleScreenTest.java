import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 6 on the title screen, in the order a player meets them, through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start();
	}

	@Test
	public void job1_startShowsLogoThenSoundQuestionThenMenu() throws Exception {
		assertTrue(GameDriver.screen() instanceof TitleScreen);
		GameDriver.until("mode", 1, 400);
		assertTrue(Screen.textPanel.getTextHeight() > 0);
		GameDriver.key(-6); // yes
		GameDriver.until("mode", 2, 200);
		assertEquals(2, Screen.saveState[1]);
	}

	@Test
	public void job2_menuByKeysAndTouchSkipsContinueWithoutSave() throws Exception {
		assertNull(Screen.savedRecords);
		assertEquals(1, Screen.selectedItem);
		GameDriver.key(52); // left: item 0 is disabled, so it wraps to the last item
		assertEquals(5, Screen.selectedItem);
		GameDriver.key(54); // right wraps past the disabled item 0
		assertEquals(1, Screen.selectedItem);
		GameDriver.tap(225, 285); // right arrow of the menu bar
		assertEquals(2, Screen.selectedItem);
		GameDriver.tap(15, 285); // left arrow
		assertEquals(1, Screen.selectedItem);
	}

	@Test
	public void job3_optionsChangeVolumeAndVibrationAndPersist() throws Exception {
		GameDriver.key(54);
		GameDriver.key(54);
		assertEquals(3, Screen.selectedItem);
		GameDriver.key(53);
		GameDriver.until("mode", 3, 50);
		GameDriver.key(56); // down: the first option (effects volume) one step lower
		GameDriver.key(54);
		GameDriver.key(54); // right twice: vibration
		GameDriver.key(50); // up: vibration off
		assertEquals(1, Screen.saveState[1]);
		assertEquals(1, Screen.saveState[3]);
		GameDriver.key(54);
		GameDriver.key(53); // back
		GameDriver.until("mode", 2, 50);
		Screen.saveRecords();
		assertEquals(1, storedByte(1));
		assertEquals(1, storedByte(3));
	}

	@Test
	public void job4_highScoreTable() throws Exception {
		GameDriver.hold(true);
		int row = Screen.saveData.insert(5000, 3); // as a game over on level 3 enters it
		Screen.saveData.names[row] = "AB";
		GameDriver.hold(false);
		Screen.selectedItem = 2;
		GameDriver.key(53);
		GameDriver.until("mode", 6, 50);
		String[][] cells = (String[][]) GameDriver.get(GameDriver.get(GameDriver.screen(), "menu"), "cells");
		assertEquals("3", cells[0][row]); // the level in place of the rank
		assertEquals("AB", cells[1][row]);
		assertEquals("5000", cells[2][row]);
		assertEquals("2", cells[0][row + 1]); // an empty row shows its rank
		GameDriver.key(-6);
		GameDriver.until("mode", 2, 50);
		assertEquals(2, Screen.selectedItem);
	}

	@Test
	public void job5_helpTextScrolls() throws Exception {
		Screen.selectedItem = 4;
		GameDriver.key(53);
		GameDriver.until("mode", 5, 50);
		assertTrue(TextPanel.hasScrollDown());
		GameDriver.key(56);
		assertTrue(Screen.textPanel.hasScrollUp());
		GameDriver.key(-6);
		GameDriver.until("mode", 2, 50);
	}

	@Test
	public void job6_quitAsksAndSavesSettings() throws Exception {
		Screen.selectedItem = 5;
		GameDriver.key(53);
		GameDriver.until("mode", 7, 50);
		GameDriver.key(-7); // no
		GameDriver.until("mode", 2, 50);
		assertEquals(5, Screen.selectedItem);
		Screen.saveState[2] = 3;
		GameDriver.key(53);
		GameDriver.until("mode", 7, 50);
		GameDriver.canvas.keyPressed(-6); // yes: the loop ends and the MIDlet is destroyed
		for (int i = 0; i < 200 && storedByte(2) != 3; i++)
			Thread.sleep(10);
		assertEquals(3, storedByte(2));
	}

	private static int storedByte(int i) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("/p", true);
		try {
			return rs.getNumRecords() == 0 ? -1 : rs.getRecord(1)[i];
		} finally {
			rs.closeRecordStore();
		}
	}
}
