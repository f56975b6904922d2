import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menu and pointer hit tests: Screen.getSoftKeyAt's two bottom zones, Screen.hitTestMenu's
 * middle and gaps on the title's menu bar and what a middle tap sends in the menu and in the
 * options, and taps in the name entry driving OnScreenKeypad. The arrows are tapped in
 * TitleScreenTest job 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PointerTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu(-6);
	}

	@Test
	public void a_softKeyZonesOverlapAndTheLeftWins() {
		assertEquals(1, Screen.getSoftKeyAt(0, 320));
		assertEquals(1, Screen.getSoftKeyAt(156, 252)); // in the overlap 84..156
		assertEquals(1, Screen.getSoftKeyAt(84, 300));
		assertEquals(2, Screen.getSoftKeyAt(157, 252));
		assertEquals(2, Screen.getSoftKeyAt(240, 320));
		assertEquals(0, Screen.getSoftKeyAt(120, 251)); // above the bottom band
	}

	@Test
	public void b_menuBarMiddleAndGaps() throws Exception {
		int w = Screen.buttonImages[0].getWidth(), h = Screen.buttonImages[0].getHeight();
		int y = Screen.dialogY + 19, left = Screen.dialogX + 10;
		assertEquals(0, Screen.hitTestMenu(Screen.dialogX + Screen.dialogWidth / 2, y));
		assertEquals(-1, Screen.hitTestMenu(left + 3 + 3 * w + 4, y)); // past the left box, short of the middle
		assertEquals(-1, Screen.hitTestMenu(Screen.dialogX + Screen.dialogWidth / 2, y - 19 + (38 - h) / 2 - h - 1));
		Screen.selectedItem = 2;
		GameDriver.tap(Screen.dialogX + Screen.dialogWidth / 2, y); // the middle confirms: high scores
		GameDriver.until("mode", 6, 50);
		GameDriver.tap(20, 300); // left soft key zone: back
		GameDriver.until("mode", 2, 50);
		assertEquals(2, Screen.selectedItem);
	}

	@Test
	public void c_optionsMiddleTapChangesTheOptionAndLeavesOnBack() throws Exception {
		Screen.selectedItem = 3;
		GameDriver.tap(120, Screen.dialogY + 19);
		GameDriver.until("mode", 3, 50);
		assertEquals(0, Screen.selectedItem); // effects volume
		int volume = Screen.saveState[1];
		GameDriver.tap(120, Screen.dialogY + 19); // the middle steps the option up
		assertEquals((volume + 1) % 4, Screen.saveState[1]);
		for (int i = 0; i < 3; i++)
			GameDriver.key(54);
		assertEquals(3, Screen.selectedItem); // back
		GameDriver.tap(120, Screen.dialogY + 19); // the middle confirms it
		GameDriver.until("mode", 2, 50);
	}

	@Test
	public void d_nameEntryTapsDriveTheKeypad() throws Exception {
		GameDriver.hold(true);
		Screen.saveData.insert(3000, 1);
		GameDriver.canvas.switchScreen(1, 8, 0);
		GameDriver.hold(false);
		GameDriver.frames(5);
		GameDriver.until("mode", 8, 100);
		int top = (Integer) GameDriver.get(OnScreenKeypad.class, null, "top") + 4;
		int x = (Integer) GameDriver.get(OnScreenKeypad.class, null, "x"), cell = 193 / 3;
		TextBox name = (TextBox) GameDriver.get(GameDriver.screen(), "nameInput");
		GameDriver.tap(x + cell * 2 + cell / 2, top); // right arrow: one step on
		assertEquals("B", OnScreenKeypad.getChar());
		GameDriver.tap(x + cell + cell / 2, top); // middle: the empty field starts with it
		assertEquals("B", name.getText());
		GameDriver.tap(x + cell / 2, top); // left arrow: one step back
		GameDriver.tap(x + cell + cell / 2, top);
		assertEquals("BA", name.getText());
		GameDriver.tap(20, 300);
		GameDriver.until("mode", 6, 50);
		assertEquals("BA", Screen.saveData.names[Screen.saveData.selected]);
	}
}
