import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts Sdog in MicroEmulator's headless 240x320 device (memory record stores) and
 * drives its canvas with key codes and pointer taps, stepping whole frames of the game loop.
 */
final class GameDriver {

	static MainCanvas canvas;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "Sdog" });
		for (int i = 0; Sdog.iCanvas == null || screen() == null; i++) {
			if (i > 500)
				throw new AssertionError("the canvas did not start");
			Thread.sleep(10);
		}
		canvas = Sdog.iCanvas;
	}

	/** Starts the game and answers the sound question with the soft key given, up to the main menu. */
	static void startToMenu(int answer) throws Exception {
		start();
		until("mode", 1, 400);
		key(answer);
		until("mode", 2, 200);
	}

	static ByteUtil screen() throws Exception {
		return (ByteUtil) get(MainCanvas.class, null, "screen");
	}

	/** Waits until the game loop has run n more frames. */
	static void frames(int n) throws Exception {
		for (int i = 0, last = ByteUtil.frameCount; i < n;) {
			long end = System.currentTimeMillis() + 5000;
			while (ByteUtil.frameCount == last) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the game loop stopped");
				Thread.sleep(2);
			}
			last = ByteUtil.frameCount;
			i++;
		}
	}

	/** The press lands between two frames: one during a tick could be marked used unseen. */
	static void key(int code) throws Exception {
		hold(true);
		canvas.keyPressed(code);
		hold(false);
		frames(2);
		canvas.keyReleased(code);
		frames(2);
	}

	static void tap(int x, int y) throws Exception {
		hold(true);
		canvas.pointerPressed(x, y);
		hold(false);
		frames(2);
		canvas.pointerReleased(x, y);
		frames(2);
	}

	/** Steps frames until the screen's int field has the value, or fails after max frames. */
	static void until(String field, int value, int max) throws Exception {
		until(field, -1, value, max);
	}

	/** The same for entry index of an array field; index -1 reads the field itself. */
	static void until(String field, int index, int value, int max) throws Exception {
		for (int i = 0; num(field, index) != value; i++) {
			if (i > max)
				throw new AssertionError(field + (index < 0 ? "" : "[" + index + "]") + " never became " + value + ", is " + num(field, index));
			frames(1);
		}
	}

	/** Holds right (54) or left (52) until the player's x has passed x, or fails after 500 frames. */
	static void walkTo(int key, int x) throws Exception {
		canvas.keyPressed(key);
		try {
			for (int i = 0; key == 54 ? num("posX") < x : num("posX") > x; i++) {
				if (i > 500)
					throw new AssertionError("stuck at x " + num("posX"));
				frames(1);
			}
		} finally {
			canvas.keyReleased(key);
		}
	}

	/**
	 * On level 1's floor: walks below the lift in column 11, hops until he lands on it and rides
	 * it up to the ledge (y 5 * 32).
	 */
	static void rideLift() throws Exception {
		walkTo(num("posX") < 360 ? 54 : 52, 360);
		for (int i = 0; num("posY") == 9 * 32; i++) {
			if (i > 5)
				throw new AssertionError("never landed on the lift");
			key(50);
			until("actorState", 0, 0, 40);
		}
		until("posY", 5 * 32, 150);
	}

	/**
	 * Stops the game loop (MainCanvas.paused) once its current frame is done, so fields can be set
	 * between two frames, or lets it run again.
	 */
	static void hold(boolean on) throws Exception {
		set(canvas, "paused", on);
		for (int last = -1; on && last != ByteUtil.frameCount;) {
			last = ByteUtil.frameCount;
			Thread.sleep(100);
		}
	}

	/** From the start: sound off, new game, level 1 with its opening hint closed. */
	static void playLevelOne() throws Exception {
		startToMenu(-7);
		key(53);
		frames(5);
		until("state", 0x100, 200);
		key(53);
		until("state", 0x80, 300);
		key(-6);
		until("state", 0, 50);
	}

	static int num(String field) throws Exception {
		return num(field, -1);
	}

	static int num(String field, int index) throws Exception {
		Object o = get(screen(), field);
		return index < 0 ? ((Number) o).intValue() : Array.getInt(o, index);
	}

	static Object get(Object o, String name) throws Exception {
		return get(o.getClass(), o, name);
	}

	static Object get(Class c, Object o, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void set(Object o, String name, Object value) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
