/*
 * A flying enemy worth 25 points whose frame images sit in a static array shared by every
 * instance. Each move steps by a doubled horizontal direction and records the result of stepTo in
 * flags: 0x2000 when it returned true, 0x1000 otherwise. While 0x1000 is set the frame rate is 1
 * instead of 3.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class FlyingActor extends ActorBase {
	private static Image frames[];
	private static final byte[][] frameData;

	public final int getTypeId() {
		return 1;
	}

	static {
		frameData = (new byte[][] { { 52, 14, 26, -4, -25, 4, 23, 17, 10, 4 }, { 31, 31, 15, 22, 0, 0, 0, 0, 13, 6 } });
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		points = 25;
		flags = 512;
		super.load(in, paths, pathBounds);

		frames = loadFrames(frames, frameData);

		sprite = new AnimSprite(frames[0], frameData[0][0], frameData[0][1]);
		sprite.setVisible(true);

		// The stored y is scaled by 32, so 3 becomes 96.
		sprite.setPosition(in.readShort(), in.readShort() << 5);
		setFrames(0, frameData, frames);
	}

	public final void move() {
		setFrameRate((flags & 0x1000) != 0 ? 1 : 3);

		if (frameTimer-- == 0) {
			frameTimer = 2;
			sprite.sprite.nextFrame();
		}
		// The horizontal step is twice direction[0].
		if (stepTo(direction[0] << 1, direction[1])) {
			flags &= -4097;
			flags |= 8192;
			return;
		}
		flags &= -8193;
		flags |= 4096;
	}

	public final void defeat() {
		super.defeat();
		setFrames(1, frameData, frames);
	}

	protected final void showFrameSet(int i) {
		setFrames(i, frameData, frames);
	}
}
