/*
 * Base of the enemies built from the level stream: the record every type starts with (path,
 * start point, flag bits), the hit box, the sprite and its frame sets, stepping along the path,
 * dying, drawing, and the 14-byte state record of a saved game.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

abstract class ActorBase {
	/**
	 * The play screen, set before the first actor is built; frame images are loaded through it.
	 */
	static ByteUtil screen;
	/**
	 * Bit 0: gone for good (state record of 4 bytes, no longer activated); bit 1: dying, not
	 * moved; bit 2: harmless; bit 3: hurts when stomped; 0x400: mirrored (moving left). The
	 * flag byte of the stream record is or-ed in; higher bits belong to each type.
	 */
	int flags;
	/**
	 * Hit box in world pixels.
	 */
	short left;
	short top;
	short right;
	short bottom;
	/**
	 * The path's activation box {left, top, right, bottom}: the actor moves while it overlaps
	 * the view. A copy, so a type may change it.
	 */
	short[] activationBox;
	AnimSprite sprite;
	/**
	 * Ticks until the next animation frame.
	 */
	int frameTimer;
	/**
	 * Score for defeating the actor.
	 */
	int points;
	/**
	 * Index of the actor box that names this actor, or -1.
	 */
	byte boxIndex = -1;
	/**
	 * The type's own phase.
	 */
	byte state;
	/**
	 * The path: steps as dx, dy pairs, walked in a loop; waypointIndex is the index of the next
	 * step's dx.
	 */
	short[] waypoints;
	byte waypointIndex;
	/**
	 * Kept in the state record for the type's motion: ActorSprite's velocity in 1/1024 pixels a
	 * tick; for stepTo, what is left of the current step in pixels.
	 */
	short velocityX;
	short velocityY;
	/**
	 * Direction of what is left of the current step, -1, 0 or 1 per axis; 0, 0 until the first
	 * stepTo.
	 */
	short[] direction = new short[2];
	/**
	 * The frame set shown and its row {w, h, refX, refY, left, top, right, bottom, pack, entry}.
	 */
	private byte animIndex;
	private byte[] frameRow;

	public abstract int getTypeId();

	public abstract void move();

	/**
	 * Shows frame set frame again, as after a saved game is restored.
	 */
	protected abstract void showFrameSet(int frame);

	/**
	 * Reads the record's path index (the actor takes that path and its activation box), the
	 * index of its first step, and flag bits. The type reads its own part after it.
	 */
	public void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		int path = in.read();
		waypoints = paths[path];
		System.arraycopy(pathBounds[path], 0, activationBox = new short[4], 0, 4);
		waypointIndex = (byte) (in.read() << 1);
		flags |= in.read();
	}

	/**
	 * One image per row of data, from image pack row[8], entry row[9] with palette row[9] + 1;
	 * a cache already loaded is returned as it is.
	 */
	final Image[] loadFrames(Image[] cache, byte[][] data) {
		if (cache == null) {
			cache = new Image[data.length];
			for (int i = 0; i < data.length; i++) {
				ByteUtil.imageSet = data[i][8];
				cache[i] = screen.loadImage(data[i][9], data[i][9] + 1, 0);
			}
		}
		return cache;
	}

	/**
	 * Shows frame set index from its first frame: its image cut in frames, its reference point,
	 * mirrored by flag 0x400, and the hit box from its row.
	 */
	final void setFrames(int index, byte[][] data, Image[] frames) {
		byte[] row = frameRow = data[index];
		animIndex = (byte) index;
		sprite.sprite.setImage(frames[index], row[0], row[1]);
		sprite.sprite.setFrame(0);
		sprite.setTransform((flags & 0x400) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		sprite.setOffset(row[2], row[3]);
		syncPosition(sprite.getX(), sprite.getY());
	}

	/**
	 * Animates at least every ticks + 1 ticks.
	 */
	final void setFrameRate(int ticks) {
		if (frameTimer > ticks) {
			frameTimer = ticks;
		}
	}

	/**
	 * Puts the hit box of the frame set shown at the reference point (x, y).
	 */
	final void syncPosition(int x, int y) {
		byte[] row = frameRow;
		if ((flags & 0x400) != 0) {
			left = (short) (x - row[6]);
			right = (short) (x - row[4]);
		} else {
			left = (short) (x + row[4]);
			right = (short) (x + row[6]);
		}
		top = (short) (y + row[5]);
		bottom = (short) (y + row[7]);
	}

	/**
	 * Walks the path's steps: moves by dx, dy pixels, no axis beyond what is left of the current
	 * step (velocityX, velocityY), and aims direction at the rest. When the step is done, the
	 * next one is taken (after the last, the first) and the result is true.
	 */
	final boolean stepTo(int dx, int dy) {
		if (Math.abs(velocityX) <= Math.abs(dx)) {
			dx = velocityX;
		}
		if (Math.abs(velocityY) <= Math.abs(dy)) {
			dy = velocityY;
		}
		velocityX -= dx;
		velocityY -= dy;
		int x = sprite.getX() + dx;
		int y = sprite.getY() + dy;
		sprite.setPosition(x, y);
		syncPosition(x, y);
		boolean done = velocityX == 0 && velocityY == 0;
		if (done) {
			int i = waypointIndex;
			velocityX = waypoints[i];
			velocityY = waypoints[i + 1];
			if ((i += 2) == waypoints.length) {
				i = 0;
			}
			waypointIndex = (byte) i;
		}
		direction[0] = (short) (velocityX > 0 ? 1 : velocityX < 0 ? -1 : 0);
		direction[1] = (short) (velocityY > 0 ? 1 : velocityY < 0 ? -1 : 0);
		return done;
	}

	/**
	 * Sets flag 0x400 while direction points left, clears it while it points right, and shows
	 * the frame set again when that changes.
	 */
	final void faceVelocity() {
		int mirror = direction[0] < 0 ? 0x400 : direction[0] > 0 ? 0 : flags & 0x400;
		if ((flags & 0x400) != mirror) {
			flags ^= 0x400;
			showFrameSet(animIndex);
		}
	}

	/**
	 * Defeated: the actor stops and can no longer touch the player while paint plays its
	 * dying frames, which the type shows after this.
	 */
	public void defeat() {
		flags |= 6;
		frameTimer = 2;
	}

	/**
	 * Draws the sprite where the view (Camera.viewX/viewY, drawn at screen y 24) shows it. A
	 * dying actor steps its frames every third call and is gone after the last one.
	 */
	public final void paint(Graphics g) {
		if ((flags & 2) != 0 && frameTimer-- == 0) {
			frameTimer = 2;
			sprite.sprite.nextFrame();
			if (sprite.sprite.getFrame() == 0) {
				flags |= 1;
				return;
			}
		}
		int x = sprite.getX();
		int y = sprite.getY();
		sprite.setPosition(x - Camera.viewX, y - Camera.viewY + 24);
		sprite.paint(g);
		sprite.setPosition(x, y);
	}

	public int getStateSize() {
		return (flags & 1) != 0 ? 4 : 14;
	}

	/**
	 * Flags; unless the actor is gone also the position, velocityX/Y, the path point and the
	 * frame set. Returns the offset after the record, 4 or 14 bytes on.
	 */
	public int writeState(byte[] data, int pos) {
		ByteUtil.writeInt(flags, data, pos);
		if ((flags & 1) != 0) {
			return pos + 4;
		}
		ByteUtil.writeShort(sprite.getX(), data, pos + 4);
		ByteUtil.writeShort(sprite.getY(), data, pos + 6);
		ByteUtil.writeShort(velocityX, data, pos + 8);
		ByteUtil.writeShort(velocityY, data, pos + 10);
		data[pos + 12] = waypointIndex;
		data[pos + 13] = animIndex;
		return pos + 14;
	}

	/**
	 * Reads what writeState wrote over the actor as load left it; the hit box moves with the
	 * sprite, direction is aimed again and the frame set is shown again.
	 */
	public int readState(byte[] data, int pos) {
		flags = ByteUtil.readInt(data, pos);
		if ((flags & 1) != 0) {
			return pos + 4;
		}
		int x = ByteUtil.readShort(data, pos + 4);
		int y = ByteUtil.readShort(data, pos + 6);
		int dx = x - sprite.getX();
		int dy = y - sprite.getY();
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
		sprite.setPosition(x, y);
		velocityX = ByteUtil.readShort(data, pos + 8);
		velocityY = ByteUtil.readShort(data, pos + 10);
		direction[0] = (short) (velocityX > 0 ? 1 : velocityX < 0 ? -1 : 0);
		direction[1] = (short) (velocityY > 0 ? 1 : velocityY < 0 ? -1 : 0);
		waypointIndex = data[pos + 12];
		showFrameSet(animIndex = data[pos + 13]);
		return pos + 14;
	}
}
