/*
 * Stream type 6: an enemy that floats where it is placed, rising and sinking 6 pixels either
 * side of that point, a pixel every other tick.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class FloaterActor extends ActorBase {
	private static Image[] frames;
	/**
	 * Floating, dying: {w, h, refX, refY, left, top, right, bottom, pack, entry}; the reference
	 * point is the middle of the body.
	 */
	private static final byte[][] frameData = { { 30, 34, 15, 17, -12, -14, 12, 14, 12, 4 },
			{ 31, 31, 15, 15, 0, 0, 0, 0, 12, 8 } };
	/**
	 * The y it floats around.
	 */
	private short homeY;

	public final int getTypeId() {
		return 6;
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		points = 25;
		super.load(in, paths, pathBounds);

		frames = loadFrames(frames, frameData);

		sprite = new AnimSprite(frames[0], frameData[0][0], frameData[0][1]);
		sprite.setVisible(true);
		sprite.setPosition(in.readShort(), homeY = in.readShort());
		// velocityY is the drift, 1 down or -1 up.
		velocityY = 1;
		setFrames(0, frameData, frames);
	}

	public final void move() {
		if (frameTimer-- == 0) {
			frameTimer = 2;
			sprite.sprite.nextFrame();
		}
		if ((ByteUtil.frameCount & 1) == 0) {
			int x = sprite.getX();
			int y = sprite.getY() + velocityY;
			if (y - homeY == 6 || y - homeY == -6) {
				velocityY = (short) -velocityY;
			}
			sprite.setPosition(x, y);
			syncPosition(x, y);
		}
	}

	public final void defeat() {
		super.defeat();
		setFrames(1, frameData, frames);
	}

	protected final void showFrameSet(int i) {
		setFrames(i, frameData, frames);
	}
}
