/*
 * An enemy that walks a closed loop of relative waypoints. load picks the path, places the sprite
 * and calls chooseDirection, which aims a velocity at the next waypoint and sets a 30x32 hit box
 * for that heading. Each move call adds the velocity in 1/1024-pixel steps and shifts the box by
 * the same whole pixels. On reaching the target it snaps there and chooses again; writeState and
 * readState append the sub-pixel remainders and the target to the 14 bytes the base class handles.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class ActorSprite extends ActorBase {
	private Image[] frames;
	private static final byte[][] frameData = { { 44, 44, 20, 26, 0, 0, 0, 0, 12, 6 },
			{ 39, 31, 23, 18, 0, 0, 0, 0, 14, 2 } };
	private byte dirIndex;
	private static final byte[][] dirOffsets = { { 0, 6, 10, 30, 32 }, { 2, 8, 10, 30, 32 }, { 1, 6, 2, 30, 32 },
			{ 3, 8, 2, 30, 32 } };
	/**
	 * Fractional remainders of the position, in 1/1024 pixel, carried from one move call to the
	 * next.
	 */
	private short subX;
	private short subY;
	/**
	 * Absolute target point: the sprite position when the leg began plus the waypoint offset.
	 */
	private short targetX;
	private short targetY;

	public final int writeState(byte[] buffer, int pos) {
		int after = super.writeState(buffer, pos);
		// The four shorts are added only when the base wrote 14 bytes; 14 + 4 * 2 gives the 22
		// that getStateSize reports.
		if (after - pos != 14)
			return after;
		ByteUtil.writeShort(subX, buffer, pos + 14);
		ByteUtil.writeShort(subY, buffer, pos + 16);
		ByteUtil.writeShort(targetX, buffer, pos + 18);
		ByteUtil.writeShort(targetY, buffer, pos + 20);
		return pos + 22;
	}

	public final int readState(byte[] buffer, int pos) {
		int after = super.readState(buffer, pos);
		if (after - pos != 14)
			return after;
		subX = ByteUtil.readShort(buffer, pos + 14);
		subY = ByteUtil.readShort(buffer, pos + 16);
		targetX = ByteUtil.readShort(buffer, pos + 18);
		targetY = ByteUtil.readShort(buffer, pos + 20);
		return pos + 22;
	}

	public final int getStateSize() {
		return (flags & 0x1) != 0 ? 4 : 22;
	}

	public final int getTypeId() {
		return 7;
	}

	public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) throws IOException {
		// the path and its activation box are picked by the same index
		int path = in.read();
		waypoints = paths[path];
		activationBox = pathBounds[path];
		// Stored two below the pair index so that the first +2 in chooseDirection lands on it: a
		// byte of 1 gives 0, then 2, the second x,y pair.
		waypointIndex = (byte) ((in.read() << 1) - 2);
		in.skip(1L);

		state = -1;
		points = 100;

		frames = loadFrames(frames, frameData);

		sprite = new AnimSprite(frames[0], frameData[0][0], frameData[0][1]);
		sprite.setVisible(true);
		sprite.setOffset(frameData[0][2], frameData[0][3]);
		// The position must be set before chooseDirection, which measures the target from it.
		sprite.setPosition(in.readShort(), in.readShort());
		chooseDirection();
	}

	protected final void chooseDirection() {
		waypointIndex = (byte) (waypointIndex + 2);
		if (waypointIndex == waypoints.length) {
			waypointIndex = 0;
		}
		int x = sprite.getX();
		int y = sprite.getY();
		targetX = (short) (x + waypoints[waypointIndex]);
		targetY = (short) (y + waypoints[(waypointIndex + 1)]);
		// The step toward the target is read back from ByteUtil.dirX and dirY right after this
		// call.
		ByteUtil.seek(x, y, targetX, targetY, 2);
		velocityX = (short) ByteUtil.dirX;
		velocityY = (short) ByteUtil.dirY;
		subY = (this.subX = 0);
		// Quadrant index: velocityY >= 0 gives 1 when velocityX > 0 and 0 otherwise; velocityY < 0
		// gives 3 or 2 the same way.
		this.dirIndex = (byte) (velocityY >= 0 ? velocityX > 0 ? 1 : 0 : velocityX > 0 ? 3 : 2);

		byte[] d = dirOffsets[this.dirIndex];
		sprite.setTransform(d[0]);

		this.left = (short) (sprite.sprite.getX() + d[1]);
		this.top = (short) (sprite.sprite.getY() + d[2]);
		this.right = (short) (this.left + d[3]);
		this.bottom = (short) (this.top + d[4]);
	}

	public final void move() {
		subX = (short) (subX + velocityX);
		subY = (short) (subY + velocityY);

		// velocities are in 1/1024 pixel units
		int dx = subX / 1024;
		int dy = subY / 1024;
		int cx = sprite.getX() + dx;
		int cy = sprite.getY() + dy;
		sprite.setPosition(cx, cy);
		subX = (short) (subX % 1024);
		subY = (short) (subY % 1024);

		this.left = (short) (this.left + dx);
		this.right = (short) (this.right + dx);
		this.top = (short) (this.top + dy);
		this.bottom = (short) (this.bottom + dy);

		// The post-decrement advances the frame on every third call, when the timer reaches 0
		// before being reset to 2.
		if (this.frameTimer-- == 0) {
			this.frameTimer = 2;
			this.sprite.sprite.nextFrame();
		}

		// Arrival needs both axes at or past the target in the direction of travel, and a zero
		// velocity counts as moving forward.
		if ((((velocityX >= 0) && (cx >= targetX)) || ((velocityX < 0) && (cx <= targetX)))
				&& (((velocityY >= 0) && (cy >= targetY)) || ((velocityY < 0) && (cy <= targetY)))) {
			sprite.setPosition(targetX, targetY);
			chooseDirection();
		}
	}

	public final void defeat() {
		super.defeat();
		setFrames(1, frameData, frames);
	}

	protected final void showFrameSet(int frame) {
	}
}
