/*
 * Stream type 5: an enemy that swims its path, two pixels a tick across and one up or down,
 * facing the way it goes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class SwimmerActor extends ActorBase {
	private static Image[] frames;
	/**
	 * Swimming, dying: {w, h, refX, refY, left, top, right, bottom, pack, entry}; the reference
	 * point is the middle of the body.
	 */
	private static final byte[][] frameData = { { 40, 20, 20, 10, -18, -7, 18, 7, 12, 0 },
			{ 31, 31, 15, 15, 0, 0, 0, 0, 12, 2 } };

	public final int getTypeId() {
		return 5;
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		points = 25;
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
		stepTo(direction[0] << 1, direction[1]);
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
