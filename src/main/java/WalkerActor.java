/*
 * Stream type 0: an enemy that walks its path, a pixel a tick on each axis, facing the way it
 * goes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class WalkerActor extends ActorBase {
	private static Image[] frames;
	/**
	 * Walking, dying: {w, h, refX, refY, left, top, right, bottom, pack, entry}; the reference
	 * point is the middle of the feet.
	 */
	private static final byte[][] frameData = { { 32, 32, 16, 31, -10, -24, 10, 0, 10, 0 },
			{ 32, 32, 16, 31, 0, 0, 0, 0, 14, 0 } };

	public final int getTypeId() {
		return 0;
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		points = 50;
		super.load(in, paths, pathBounds);

		frames = loadFrames(frames, frameData);

		sprite = new AnimSprite(frames[0], frameData[0][0], frameData[0][1]);
		sprite.setVisible(true);
		sprite.setPosition(in.readShort(), in.readShort());
		setFrames(0, frameData, frames);
	}

	public final void move() {
		if (frameTimer-- == 0) {
			frameTimer = 2;
			sprite.sprite.nextFrame();
		}
		stepTo(direction[0], direction[1]);
		faceVelocity();
	}

	public final void defeat() {
		super.defeat();
		setFrames(1, frameData, frames);
	}

	protected final void showFrameSet(int i) {
		setFrames(i, frameData, frames);
	}
}
