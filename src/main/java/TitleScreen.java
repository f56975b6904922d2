/*
 * Runs the title flow as a state machine in mode. Mode 0 scrolls the logo toward scrollEnd 160,
 * pauses and scrolls it off; 1 shows an opening dialog whose soft key sets the volumes; 2 is the
 * main menu and 3 an option menu. Modes 4, 5 and 7 are soft-key dialogs, 6 is the high-score table
 * and 8 is name entry with an on-screen keypad. prepare picks the start from phase, tick advances
 * the mode, and render reads stage as bit flags: 1 draws logoImage once, 2 the menu bar, 8 the
 * dialog and 4 the soft keys.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends Screen {
	private int mode;
	/**
	 * In mode 0 this is a sub-phase counter from 0 to 2; in other modes it holds the bit flags
	 * that render reads.
	 */
	private int stage;
	private int stageTimer;
	private Image logoImage;
	private Menu menu = new Menu();
	private TextBox nameInput;
	private static final char[][] keyChars = { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
			{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
			{ 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
	// key code replayed as a release when the pointer lifts; -99999 means none
	private int pendingKey = -99999;

	public TitleScreen(MainCanvas mainCanvas) throws IOException {
		super(mainCanvas);
	}

	public final void setupMenu() {
		frameTile = null;

		menu.setup(3, 10, 18, 28, 204, 264, fonts[0], 22);
		menu.setColumn(0, 3, 9);
		menu.setColumn(1, 7, 3);
		menu.setColumn(2, 6, 9);
		menu.setBar(fonts[0].lineHeight + 4, 0, 16711680);
		menu.layout();
		// When the rows overflow, the menu shrinks to leave room for both scroll arrows with 4 px
		// gaps and is centred in the 280 px below y 20: a 264 px menu with 10 px arrows becomes
		// 236 px high and sits at y 42.
		if (menu.getContentHeight() > menu.getHeight()) {
			menu.setHeight(menu.getHeight() - 2 * (scrollArrows[0].getHeight() + 4), true);
			menu.y = (20 + (280 - menu.getHeight()) / 2);
		}
		nameInput = new TextBox(keyChars);
		new TextBox(keyChars);
	}

	public final void setMode(int newMode) throws IOException {
		if (newMode == 0) {
			logoImage = Image.createImage("/gfx_240x320/logo.png");
			// The logo is drawn centred on scrollPos, so starting at minus half its height puts it
			// just above the top edge.
			scrollPos = -(logoImage.getHeight() / 2);
			speedLimit = 24;
			scrollAccel = 4;
			scrollSpeed = 4;
			scrollEnd = 160;
			stage = 0;
		} else if (newMode == 2) {
			startSpinner(1, false);
		} else if (newMode == 8) {
			startSpinner(2, false);
		}
		mode = newMode;
	}

	/**
	 * Pointer taps are turned into the same key codes as the keypad; the code is kept in
	 * pendingKey so the lift sends a matching release.
	 */
	public final void handlePointer(int x, int y) {
		switch (mode) {
		case 1:
		case 4:
		case 7:
			switch (getSoftKeyAt(x, y)) {
			case 1:
				pendingKey = -6;
				keyPressed(-6);
				break;
			case 2:
				pendingKey = -7;
				keyPressed(-7);
				break;
			}

			break;
		case 2:
		case 3:
			switch (hitTestMenu(x, y)) {
			case 0:
				// In the option menu, region 0 sends 50 for every item except 3; item 3, and the
				// main menu, send 53.
				if (mode == 3 && selectedItem != 3) {
					pendingKey = 50;
					keyPressed(50);
				} else {
					pendingKey = 53;
					keyPressed(53);
				}
				break;
			case 1:
				pendingKey = 52;
				keyPressed(52);
				break;
			case 2:
				pendingKey = 54;
				keyPressed(54);
				break;
			}

			break;
		case 5:
		case 6:
			switch (getSoftKeyAt(x, y)) {
			case 1:
				pendingKey = -6;
				keyPressed(-6);
				return;
			}
			// A tap above y 106 sends 50, one below y 213 sends 56, and a tap in the middle band
			// sends nothing.
			if (y < 106) {
				pendingKey = 50;
				keyPressed(50);
			} else if (y > 213) {
				pendingKey = 56;
				keyPressed(56);
			}
			break;
		case 8:
			OnScreenKeypad.resetRepeat();
			if (OnScreenKeypad.isLeft(x, y)) {
				OnScreenKeypad.setLeft(true);
				return;
			}
			if (OnScreenKeypad.isRight(x, y)) {
				OnScreenKeypad.setRight(true);
				return;
			}
			if (OnScreenKeypad.isOk(x, y)) {
				// OK appends the current character of the keypad, starting the text when it is
				// still null.
				nameInput.setText(
						nameInput.getText() == null ? OnScreenKeypad.getChar()
								: nameInput.getText() + OnScreenKeypad.getChar());
				return;
			}
			switch (getSoftKeyAt(x, y)) {
			case 1:
				pendingKey = -6;
				keyPressed(-6);
				return;
			case 2:
				pendingKey = -7;
				keyPressed(-7);
				break;
			}
			break;
		}
	}

	public final void onPointerRelease() {
		if (pendingKey != -99999)
			keyReleased(pendingKey);
		// The sentinel is restored even when no key was pending, and any keypad arrows held by a
		// tap are cleared.
		pendingKey = -99999;
		OnScreenKeypad.setLeft(false);
		OnScreenKeypad.setRight(false);
	}

	private void showMainMenu(int item) throws IOException {
		showMenu(0, 266, 16734224);
		// Without a saved game, item 0 (continue) is disabled.
		if (savedRecords == null)
			itemFlags = 62;
		selectedItem = item;
		mode = 2;
	}

	public final boolean tick() throws IOException {

		switch (mode) {
		case 0:
			if (stage == 0) {
				if (updateScroll() == 0) {
					// Once the scroll reports 0, the logo stays still for 25 ticks, then scrolls
					// again from speed 0 toward 320 plus its height.
					stageTimer = 25;
					stage = 1;
				}
			} else if (stage == 1) {
				if (--stageTimer == 0) {
					stage = 2;
					scrollSpeed = 0;
					scrollEnd = (320 + logoImage.getHeight());
				}
			} else if (stage == 2) {
				updateScroll();
				// scrollPos is the logo centre, so it is off screen once its top half passes 320.
				if (scrollPos - logoImage.getHeight() >= 320) {
					logoImage = null;
					startSpinner(0, false);
				}
			}
			break;

		case 1:
			textPanel.update();
			int softKey;
			if ((softKey = getSoftKeyPressed()) != 0) {

				if (softKey != 1) {
					// Any soft key other than 1 sets both volume indices to 0 before they are
					// applied.
					saveState[2] = saveState[1] = 0;
				}
				soundPlayer.setVolume(0, volumeLevels[saveState[1]]);
				soundPlayer.setVolume(1, volumeLevels[saveState[2]]);
				startSpinner(1, false);

			}
			break;

		case 2:
			if (handleInput() != 0)
				switch (selectedItem) {

				case 0:
				case 1:
					// With a saved game, item 1 first asks for confirmation in mode 4; otherwise
					// items 0 and 1 start the play screen with the item as its mode.
					if ((selectedItem == 1) && (savedRecords != null)) {
						showDialog(10, 80, 220, 160, 16734224, -1, dialogTexts[4]);
						setSoftKeys(1, 0, 16734224);
						stage = 13;
						mode = 4;
					} else {
						((MainCanvas) canvas).switchScreen(0, selectedItem, 0);
					}
					break;

				case 2:
					showHighScores(-1);
					break;

				case 3:
					showMenu(1, 266, 16734224);
					// The option items start from saveState entries 1 to 3, the same entries that
					// set the volumes in mode 1.
					itemStates[0] = saveState[1];
					itemStates[1] = saveState[2];
					itemStates[2] = saveState[3];
					mode = 3;
					break;

				case 4:
					showDialog(10, 20, 220, 280, 16734224, -1, dialogTexts[8]);
					setSoftKeys(1, -1, 16734224);
					stage = 13;
					mode = 5;
					break;

				case 5:
					showDialog(10, 80, 220, 160, 16734224, -1, dialogTexts[3]);
					TextPanel.setEnabled(true);
					textPanel.show();
					setSoftKeys(1, 0, 16734224);
					stage = 13;
					mode = 7;
				}
			break;

		case 3:
			if (confirmSelection() != 0)
				showMainMenu(3);
			break;

		case 4:
			textPanel.update();

			if ((softKey = getSoftKeyPressed()) != 0) {
				// Soft key 1 starts play in mode 1; the other soft key returns to the main menu on
				// item 1.
				if (softKey == 1) {
					((MainCanvas) canvas).switchScreen(0, 1, 0);
				} else {
					stage = 3;
					showMainMenu(1);
				}
			}
			break;

		case 5:
			textPanel.update();
			if (getSoftKeyPressed() != 0) {
				stage = 3;
				showMainMenu(4);
			}
			break;

		case 6:
			menu.update();

			if (getSoftKeyPressed() != 0) {
				stage = 3;
				showMainMenu(2);
			}
			break;

		case 7:
			textPanel.update();
			if ((softKey = getSoftKeyPressed()) != 0)
				if (softKey == 1) {
					// Returning false ends the canvas loop, which then destroys the app.
					return false;
				} else {
					stage = 3;
					showMainMenu(5);
				}
			break;

		case 8:
			nameInput.update();
			OnScreenKeypad.tick();
			if ((softKey = getSoftKeyPressed()) != 0) {
				if (softKey == 1) {
					// The entered text replaces the name at saveData.selected, and the table opens
					// with that row selected.
					saveData.names[saveData.selected] = nameInput.getText();
					showHighScores(saveData.selected);
				} else {
					nameInput.backspace();
				}

			}

			break;

		}
		return true;
	}

	public final void render(Graphics g) {
		if (mode == 0) {

			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			drawImage(logoImage, g, (240 - logoImage.getWidth()) / 2,
					scrollPos - logoImage.getHeight() / 2);
			return;
		}

		// Bit 1 is cleared once it is drawn, so logoImage is painted only on the first frame after
		// the bit is set.
		if ((stage & 1) != 0) {
			stage &= -2;
			drawImage(logoImage, g, 0, 0);
		}
		if ((stage & 2) != 0) {
			drawMenuBar(g);
		}
		if ((stage & 8) != 0) {
			drawDialog(g);
		}

		if (mode == 6) {
			// The table and arrows appear only while bit 0 of menu.flags is set, and bit 0 of
			// dialogFlags is forced on for them.
			if ((menu.flags & 0x1) != 0) {
				dialogFlags |= 1;
				drawDialog(g);

				menu.render(g);
				if (menu.hasScrollUp())
					drawImage(scrollArrows[0], g,
							dialogX + (dialogWidth - scrollArrows[0].getWidth()) / 2,
							menu.y - 4 - scrollArrows[0].getHeight());
				if (menu.hasScrollDown())
					drawImage(scrollArrows[1], g, dialogX + (dialogWidth - scrollArrows[1].getWidth()) / 2,
							menu.y + menu.getHeight() + 4);

			}
		} else if (mode == 8) {
			drawDialog(g);

			nameInput.render(g);
			OnScreenKeypad.render(g);
		}
		if ((stage & 4) != 0) {
			drawSoftKeys(g);

		}
	}

	protected final void prepare() throws IOException {
		// Loaded only when logoImage is null, as it is after mode 0 drops the scrolled logo.
		if (logoImage == null) {
			logoImage = Image.createImage("/gfx_240x320/splash.png");
		}
		if (frameTile == null) {
			imageSet = 60;
			frameTile = loadImage(0, 2, 0);
			buttonImages[1] = loadImage(5, 8, 0);
			buttonImages[3] = loadImage(5, 8, 1);
		}
		// Phase 0 returns before the sound step below, so sound group 0 starts only for other
		// phases, and only if another group is current.
		if (phase == 0) {
			showDialog(10, 80, 220, 160, 16734224, -1, dialogTexts[2]);
			TextPanel.setEnabled(true);
			textPanel.show();
			setSoftKeys(1, 0, 16734224);
			mode = 1;
			stage = 13;
			return;
		} else if (phase == 1) {
			showMainMenu((savedRecords != null) ? 0 : 1);
			stage = 3;
		} else if (phase == 2) {
			showDialog(-1, -1, 220, 160, 16734224, -1,
					"\\C" + dialogTexts[7] + '\\' + 'L' + '\\' + '|' + dialogTexts[5]);
			textPanel.textHeight = textPanel.getTextHeight();
			setSoftKeys(1, 0, 16734224);
			nameInput.setBounds(7, 0 + 18,
					textPanel.textY + textPanel.textHeight + 8, 204,
					fonts[0].lineHeight + 4, fonts[0]);
			nameInput.setText(null);
			nameInput.setActive(true);
			mode = 8;
			stage = 5;
			OnScreenKeypad.init(193, 240, 320, Font.getDefaultFont());
			// The keypad starts 10 px below the name box, whose top is 8 px under the dialog text.
			OnScreenKeypad.setTop(
					textPanel.textY + textPanel.textHeight + (fonts[0].lineHeight + 4) + 8 + 10);
		}
		if (currentSoundGroup != 0) {
			playSoundGroup(0);
			soundPlayer.play(0, -1);
		}
	}

	private void showHighScores(int selectedRow) {
		showDialog(-1, -1, 220, 280, 16734224, -1, null);
		setSoftKeys(1, -1, 16734224);
		stage = 5;
		mode = 6;

		char digits3[] = new char[3], digits6[] = new char[6];
		String s;
		for (int row = 0; row < 10; row++) {
			if (saveData.levels[row] > 0) {
				// A nonzero level is shown in at most 3 digits; rows without one show their rank, 1
				// to 10. The score takes the 6-digit column.
				s = new String(digits3, 0, formatNumber(saveData.levels[row], digits3, false, 3));
			} else {
				s = "" + (row + 1);
			}
			menu.setItem(0, row, s);
			menu.setItem(1, row, saveData.names[row]);
			s = new String(digits6, 0, formatNumber(saveData.scores[row], digits6, false, 6));
			menu.setItem(2, row, s);
		}
		// A negative row, as the main menu passes, calls no select.
		if (selectedRow >= 0)
			menu.select(selectedRow);
	}
}
