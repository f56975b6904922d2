/*
 * Owns the game thread, which starts in the constructor and runs one screen at a time. Each frame
 * ticks and updates the current screen, then renders it, or draws only the overlay while
 * ByteUtil.inTransition is nonzero. Key and pointer events go to the current screen. The loop ends
 * when tick returns false or an exception escapes, and the app is then destroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

	public static Sdog app;

	private boolean paused;

	private Thread gameThread;

	private static Screen screen;
	public static int screenType;

	MainCanvas(Sdog sdog) {
		super(false);
		setFullScreenMode(true);
		app = sdog;
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected final void showNotify() {
		// Sounds resume only after a pause that hideNotify recorded.
		if (paused) {
			paused = false;
			if (screen != null)
				screen.updateSounds();
		}
	}

	protected final void hideNotify() {
		paused = true;
		if (screen != null)
			screen.stopSounds();
	}

	public final void run() {
		Graphics g = getGraphics();
		long frameStart = 0L;
		paused = false;
		try {
			switchScreen(1, 0, 0);
			do {
				frameStart = System.currentTimeMillis();
				if (!paused) {

					ByteUtil.frameCount++;
					if (ByteUtil.inTransition == 0) {
						if (!screen.tick()) {
							break;

						}
						Screen.updateAll();
					}
					if (ByteUtil.inTransition == 0)
						screen.render(g);
					else
						Screen.drawOverlay(g);
					flushGraphics();
					// The clip is reset to the full 240x320 screen for the next frame.
					g.setClip(0, 0, 240, 320);

				}
				// aim for one frame every 40 ms
				long delay = 40L - (System.currentTimeMillis() - frameStart);
				// The thread sleeps for the rest of the frame: a 30 ms frame sleeps 10 ms, and an
				// overrun frame still sleeps 2 ms.
				if (delay < 0L)
					delay = 2L;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();

		}
		app.destroyApp(true);
	}

	public final boolean switchScreen(int type, int mode, int k) throws IOException {
		if (screen != null) {
			// Any pending pointer release reaches the old screen before it is released and
			// dropped.
			screen.onPointerRelease();
			screen.release();
			screen = null;
			System.gc();
		}

		if (type == 0) {
			screen = new PlayScreen(this);
			((PlayScreen) screen).setupMenu();
		} else {
			screen = new TitleScreen(this);
			((TitleScreen) screen).setupMenu();
		}
		ByteUtil.frameCount = 0;
		screen.setMode(mode);
		screenType = type;
		return true;
	}

	protected final void keyPressed(int keyCode) {
		if (screen != null)
			screen.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		if (screen != null)
			screen.keyReleased(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		if (screen != null) {
			screen.handlePointer(x, y);
		}

	}

	protected final void pointerReleased(int x, int y) {
		if (screen != null)
			screen.onPointerRelease();
	}
}
