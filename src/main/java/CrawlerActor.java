/*
 * Stream type 4: an enemy that crawls its path at half a pixel a tick; its spiky back hurts a
 * player who lands on it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class CrawlerActor extends ActorBase {
	private static Image[] frames;
	/**
	 * Crawling, dying: {w, h, refX, refY, left, top, right, bottom, pack, entry}; the reference
	 * point is the middle of its underside.
	 */
	private static final byte[][] frameData = { { 36, 18, 18, 17, -16, -12, 16, 0, 11, 4 },
			{ 36, 18, 18, 17, 0, 0, 0, 0, 14, 6 } };

	public final int getTypeId() {
		return 4;
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		// Flag 8: stomping it hurts.
		points = 50;
		flags = 8;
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
		// One pixel on every other tick.
		if ((ByteUtil.frameCount & 1) == 0) {
			stepTo(direction[0], direction[1]);
			faceVelocity();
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
