import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends Screen {
	private int stage;
	private int stageTimer;
	private Image logoImage;
	private Menu menu = new Menu();
	private TextBox nameInput;
	private static final char[][] keyChars = { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
			{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
			{ 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
	// key code replayed as a release when the pointer lifts; -99999 means none
	private int pendingCommand = -99999;

	public TitleScreen(MainCanvas mainCanvas) {
		super(mainCanvas);
	}

	public final void setupMenu() {
		mainImage = null;

		menu.setup(3, 10, 18, 28, 204, 264, menuStyles[0], 22);
		menu.setItem(0, 3, 9);
		menu.setItem(1, 7, 3);
		menu.setItem(2, 6, 9);
		menu.setCaption(menuStyles[0].lineHeight + 4, 0, 16711680);
		menu.layout();
		if (menu.getContentHeight() > menu.getHeight()) {
			menu.setHeight(menu.getHeight() - 2 * (labelImages[0].getHeight() + 4), true);
			menu.y = (20 + (280 - menu.getHeight()) / 2);
		}
		nameInput = new TextBox(keyChars);
		new TextBox(keyChars);
	}

	public final void setMode(int i) throws IOException {
		if (i == 0) {
			logoImage = Image.createImage("/gfx_240x320/logo.png");
			logoY = -(logoImage.getHeight() / 2);
			slideSpeed = 24;
			slideStep = 4;
			slideAccel = 4;
			slideTarget = 160;
			stage = 0;
		} else if (i == 2) {
			changeMode(1, false);
		} else if (i == 8) {
			changeMode(2, false);
		}
		mode = i;
	}

	/**
	 * Pointer taps are turned into the same key codes as the keypad; the code is kept in
	 * pendingCommand so the lift sends a matching release.
	 */
	public final void handlePointer(int x, int y) {
		switch (mode) {
		case 1:
		case 4:
		case 7:
			switch (hitButton(x, y)) {
			case 1:
				pendingCommand = -6;
				keyPressed(-6);
				break;
			case 2:
				pendingCommand = -7;
				keyPressed(-7);
				break;
			}

			break;
		case 2:
		case 3:
			switch (hitMenu(x, y)) {
			case 0:
				// In mode 3, the first hit row sends 50 except in sub-state 3, where it sends 53.
				if (mode == 3 && subState != 3) {
					pendingCommand = 50;
					keyPressed(50);
				} else {
					pendingCommand = 53;
					keyPressed(53);
				}
				break;
			case 1:
				pendingCommand = 52;
				keyPressed(52);
				break;
			case 2:
				pendingCommand = 54;
				keyPressed(54);
				break;
			}

			break;
		case 5:
		case 6:
			switch (hitButton(x, y)) {
			case 1:
				pendingCommand = -6;
				keyPressed(-6);
				return;
			}
			// Taps above y 106 act as key 50 and below y 213 as key 56, with the middle band
			// ignored.
			if (y < 106) {
				pendingCommand = 50;
				keyPressed(50);
			} else if (y > 213) {
				pendingCommand = 56;
				keyPressed(56);
			}
			break;
		case 8:
			OnScreenKeypad.update();
			if (OnScreenKeypad.isLeft(x, y)) {
				OnScreenKeypad.setLeft(true);
				return;
			}
			if (OnScreenKeypad.isRight(x, y)) {
				OnScreenKeypad.setRight(true);
				return;
			}
			if (OnScreenKeypad.isOk(x, y)) {
				// A null text means the field is empty, so the first character starts the string.
				nameInput.setText(
						nameInput.getText() == null ? OnScreenKeypad.getChar()
								: nameInput.getText() + OnScreenKeypad.getChar());
				return;
			}
			switch (hitButton(x, y)) {
			case 1:
				pendingCommand = -6;
				keyPressed(-6);
				return;
			case 2:
				pendingCommand = -7;
				keyPressed(-7);
				break;
			}
			break;
		}
	}

	public final void onPointerRelease() {
		// A release is sent only when a press was recorded, so a release without its press sends
		// no key.
		if (pendingCommand != -99999)
			keyReleased(pendingCommand);
		OnScreenKeypad.setLeft(false);
		OnScreenKeypad.setRight(false);
	}

	private void enterState(int i) {
		setBanner(0, 266, 16734224);
		// Countdown is only started when there is no save data.
		if (saveData == null)
			countdown = 62;
		subState = i;
		mode = 2;
	}

	public final boolean tick() throws IOException {

		switch (mode) {
		case 0:
			// Logo intro: stage 0 slides the logo in, stage 1 holds it for 25 frames, stage 2
			// slides it off below the screen.
			if (stage == 0) {
				if (scrollLogo() == 0) {
					stageTimer = 25;
					stage = 1;
				}
			} else if (stage == 1) {
				if (--stageTimer == 0) {
					stage = 2;
					slideAccel = 0;
					slideTarget = (320 + logoImage.getHeight());
				}
			} else if (stage == 2) {
				scrollLogo();
				// logoY is the logo centre, so it is off screen once its top half passes 320.
				if (logoY - logoImage.getHeight() >= 320) {
					logoImage = null;
					changeMode(0, false);
				}
			}
			break;

		case 1:
			dialog.update();
			int i;
			if ((i = getSelection()) != 0) {

				if (i != 1) {
					// Any answer other than the first clears both sample indexes to 0 before they
					// are applied.
					nameDigits[2] = nameDigits[1] = 0;
				}
				soundPlayer.setSample(0, digits[nameDigits[1]]);
				soundPlayer.setSample(1, digits[nameDigits[2]]);
				changeMode(1, false);

			}
			break;

		case 2:
			if (isReady() != 0)
				switch (subState) {

				case 0:
				case 1:
					// With save data present, starting a new game first asks for confirmation in
					// mode 4.
					if ((subState == 1) && (saveData != null)) {
						showMessage(10, 80, 220, 160, 16734224, -1, texts[4]);
						setButtons(1, 0, 16734224);
						stage = 13;
						mode = 4;
					} else {
						((MainCanvas) mainCanvas).switchScreen(0, subState, 0);
					}
					break;

				case 2:
					showHighScores(-1);
					break;

				case 3:
					setBanner(1, 266, 16734224);
					nameCopy[0] = nameDigits[1];
					nameCopy[1] = nameDigits[2];
					nameCopy[2] = nameDigits[3];
					mode = 3;
					break;

				case 4:
					showMessage(10, 20, 220, 280, 16734224, -1, texts[8]);
					setButtons(1, -1, 16734224);
					stage = 13;
					mode = 5;
					break;

				case 5:
					showMessage(10, 80, 220, 160, 16734224, -1, texts[3]);
					SoundPlayer.setEnabled(true);
					dialog.show();
					setButtons(1, 0, 16734224);
					stage = 13;
					mode = 7;
				}
			break;

		case 3:
			if (isDone() != 0)
				enterState(3);
			break;

		case 4:
			dialog.update();

			if ((i = getSelection()) != 0) {
				if (i == 1) {
					((MainCanvas) mainCanvas).switchScreen(0, 1, 0);
				} else {
					stage = 3;
					enterState(1);
				}
			}
			break;

		case 5:
			dialog.update();
			if (getSelection() != 0) {
				stage = 3;
				enterState(4);
			}
			break;

		case 6:
			menu.update();

			if (getSelection() != 0) {
				stage = 3;
				enterState(2);
			}
			break;

		case 7:
			dialog.update();
			if ((i = getSelection()) != 0)
				if (i == 1) {
					// Returning false ends the game loop, which then destroys the app.
					return false;
				} else {
					stage = 3;
					enterState(5);
				}
			break;

		case 8:
			nameInput.update();
			OnScreenKeypad.tick();
			if ((i = getSelection()) != 0) {
				if (i == 1) {
					// The typed name is stored in the selected high-score slot, then the table is
					// shown with that row selected.
					highScores.names[highScores.selected] = nameInput.getText();
					showHighScores(highScores.selected);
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
					logoY - logoImage.getHeight() / 2);
			return;
		}

		// Stage bits choose layers: 1 logo drawn once then cleared, 2 background, 4 top layer, 8
		// frame. Stage 13 is 1, 4 and 8; stage 5 is 1 and 4.
		if ((stage & 1) != 0) {
			stage &= -2;
			drawImage(logoImage, g, 0, 0);
		}
		if ((stage & 2) != 0) {
			drawBackground(g);
		}
		if ((stage & 8) != 0) {
			drawFrame(g);
		}

		if (mode == 6) {
			if ((menu.flags & 0x1) != 0) {
				drawFlags |= 1;
				drawFrame(g);

				menu.render(g);
				if (menu.hasTitle())
					drawImage(labelImages[0], g,
							panelX + (panelWidth - labelImages[0].getWidth()) / 2,
							menu.y - 4 - labelImages[0].getHeight());
				if (menu.hasSubtitle())
					drawImage(labelImages[1], g, panelX + (panelWidth - labelImages[1].getWidth()) / 2,
							menu.y + menu.getHeight() + 4);

			}
		} else if (mode == 8) {
			drawFrame(g);

			nameInput.render(g);
			OnScreenKeypad.render(g);
		}
		if ((stage & 4) != 0) {
			drawTop(g);

		}
	}

	protected final void initScreen() throws IOException {
		if (logoImage == null) {
			logoImage = Image.createImage("/gfx_240x320/splash.png");
		}
		if (mainImage == null) {
			menuDelay = 60;
			mainImage = loadImage(0, 2, 0);
			buttonImages[1] = loadImage(5, 8, 0);
			buttonImages[3] = loadImage(5, 8, 1);
		}
		if (pendingAction == 0) {
			showMessage(10, 80, 220, 160, 16734224, -1, texts[2]);
			SoundPlayer.setEnabled(true);
			dialog.show();
			setButtons(1, 0, 16734224);
			mode = 1;
			stage = 13;
			return;
		} else if (pendingAction == 1) {
			// With save data, sub-state 0 is entered; without it, sub-state 1.
			enterState((saveData != null) ? 0 : 1);
			stage = 3;
		} else if (pendingAction == 2) {
			showMessage(-1, -1, 220, 160, 16734224, -1,
					"\\C" + texts[7] + '\\' + 'L' + '\\' + '|' + texts[5]);
			dialog.textHeight = dialog.measure();
			setButtons(1, 0, 16734224);
			nameInput.setBounds(7, 0 + 18,
					dialog.textY + dialog.textHeight + 8, 204,
					menuStyles[0].lineHeight + 4, menuStyles[0]);
			nameInput.setText(null);
			nameInput.setActive(true);
			mode = 8;
			stage = 5;
			OnScreenKeypad.init(193, 240, 320, Font.getDefaultFont());
			// The keypad sits below the name field: text bottom, field height, and 8 + 10 pixels
			// of spacing.
			OnScreenKeypad.setTop(
					dialog.textY + dialog.textHeight + (menuStyles[0].lineHeight + 4) + 8 + 10);
		}
		if (trackId != 0) {
			setTrack(0);
			soundPlayer.play(0, -1);
		}
	}

	private void showHighScores(int i) {
		showMessage(-1, -1, 220, 280, 16734224, -1, null);
		setButtons(1, -1, 16734224);
		stage = 5;
		mode = 6;

		char digits3[] = new char[3], digits6[] = new char[6];
		String s;
		for (int i1 = 0; i1 < 10; i1++) {
			if (highScores.scores[i1] > 0) {
				// Nonzero scores are formatted into at most 3 digits; empty slots show their rank,
				// 1 to 10.
				s = new String(digits3, 0, formatNumber(highScores.scores[i1], digits3, false, 3));
			} else {
				s = "" + (i1 + 1);
			}
			menu.setItem(0, i1, s);
			menu.setItem(1, i1, highScores.names[i1]);
			s = new String(digits6, 0, formatNumber(highScores.levels[i1], digits6, false, 6));
			menu.setItem(2, i1, s);
		}
		if (i >= 0)
			menu.select(i);
	}
}
