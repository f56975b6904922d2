/*
 * Stream type 2: an enemy that stands where it is placed, turned toward the player, and jumps
 * straight up every 30 ticks.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class JumperActor extends ActorBase {
	private static Image[] frames;
	/**
	 * Standing, in the air, dying: {w, h, refX, refY, left, top, right, bottom, pack, entry};
	 * the reference point is the middle of the feet.
	 */
	private static final byte[][] frameData = { { 28, 30, 14, 29, -10, -24, 10, 0, 10, 2 },
			{ 28, 30, 14, 29, -10, -26, 10, -4, 10, 6 }, { 28, 30, 14, 29, 0, 0, 0, 0, 14, 4 } };
	/**
	 * The feet line it stands and lands on.
	 */
	private short groundY;

	/**
	 * The base record, then the ticks left before the next jump (state): 15 bytes.
	 */
	public final int writeState(byte[] buffer, int pos) {
		int after = super.writeState(buffer, pos);
		if (after - pos != 14)
			return after;
		buffer[pos + 14] = state;
		return pos + 15;
	}

	public final int readState(byte[] buffer, int pos) {
		int after = super.readState(buffer, pos);
		if (after - pos != 14)
			return after;
		state = buffer[pos + 14];
		return pos + 15;
	}

	public final int getStateSize() {
		return (flags & 0x1) != 0 ? 4 : 15;
	}

	public final int getTypeId() {
		return 2;
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		points = 100;
		super.load(in, paths, pathBounds);

		frames = loadFrames(frames, frameData);

		sprite = new AnimSprite(frames[0], frameData[0][0], frameData[0][1]);
		sprite.setVisible(true);
		sprite.setPosition(in.readShort(), groundY = in.readShort());
		state = 30;
		setFrames(0, frameData, frames);
	}

	public final void move() {
		if (frameTimer-- == 0) {
			frameTimer = 2;
			sprite.sprite.nextFrame();
		}
		int x = sprite.getX();
		int y = sprite.getY();
		if (velocityY == 0 && y == groundY) {
			// Standing: faces the middle of the player box until the wait is over, then leaves
			// the ground at 9 pixels a tick.
			direction[0] = (short) ((ByteUtil.bounds[0] + ByteUtil.bounds[2]) >> 1 < x ? -1 : 1);
			faceVelocity();
			if (--state == 0) {
				velocityY = -9;
				setFrames(1, frameData, frames);
			}
			return;
		}
		// In the air the fall speeds up by a pixel a tick; a jump rises 45 pixels.
		y += velocityY++;
		if (y >= groundY) {
			y = groundY;
			velocityY = 0;
			state = 30;
			setFrames(0, frameData, frames);
		}
		sprite.setPosition(x, y);
		syncPosition(x, y);
	}

	public final void defeat() {
		super.defeat();
		setFrames(2, frameData, frames);
	}

	protected final void showFrameSet(int i) {
		setFrames(i, frameData, frames);
	}
}
