import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/**
 * ByteUtil's shared helpers: the floor search over (col << 7) + row keys, the big-endian short
 * and int codec of the save records, and loadImage's palette swap from an image pack.
 */
public class ByteUtilTest {

	@Test
	public void findIndexGivesTheLastKeyNotAbove() {
		// runs starting at column 3 row 2, column 3 row 8 and column 5 row 0
		short[] keys = { (3 << 7) + 2, (3 << 7) + 8, 5 << 7 };
		assertEquals(-1, ByteUtil.findIndex(keys, (short) ((3 << 7) + 1)));
		assertEquals(0, ByteUtil.findIndex(keys, (short) ((3 << 7) + 2)));
		assertEquals(0, ByteUtil.findIndex(keys, (short) ((3 << 7) + 7))); // any row of the run
		assertEquals(1, ByteUtil.findIndex(keys, (short) ((3 << 7) + 8)));
		assertEquals(1, ByteUtil.findIndex(keys, (short) ((4 << 7) + 9)));
		assertEquals(2, ByteUtil.findIndex(keys, (short) ((9 << 7) + 3)));
	}

	@Test
	public void shortsAndIntsAreBigEndian() {
		byte[] b = new byte[8];
		ByteUtil.writeInt(0x89ABCDEF, b, 1);
		ByteUtil.writeShort(-2, b, 5);
		assertArrayEquals(new byte[] { 0, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, (byte) 0xFF, (byte) 0xFE, 0 }, b);
		assertEquals(0x89ABCDEF, ByteUtil.readInt(b, 1)); // the low half is not sign-extended
		assertEquals(-2, ByteUtil.readShort(b, 5));
		assertEquals((short) 0xEFFF, ByteUtil.readShort(b, 4));
	}

	@Test
	public void loadImageTakesThePaletteEntry() throws Exception {
		GameDriver.start();
		// pack 60: entry 0 is an indexed PNG, entries 1 and 2 palettes for it
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/gfx_A/60.pk"));
		byte[][] entries = new byte[in.read()][];
		for (int i = 0; i < entries.length; i++)
			in.readFully(entries[i] = new byte[in.readShort()]);
		in.close();
		assertFalse("two palettes that differ", java.util.Arrays.equals(entries[1], entries[2]));
		GameDriver.hold(true); // imageSet is shared with the game loop
		ByteUtil.imageSet = 60;
		for (int b = 1; b <= 2; b++) {
			Image image = GameDriver.screen().loadImage(0, b, 0);
			int[] pixel = new int[1];
			image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			assertEquals((entries[b][0] & 0xFF) << 16 | (entries[b][1] & 0xFF) << 8 | entries[b][2] & 0xFF, pixel[0] & 0xFFFFFF);
		}
		Image plain = GameDriver.screen().loadImage(0, 2, 0);
		Image turned = GameDriver.screen().loadImage(0, 2, Sprite.TRANS_ROT90);
		GameDriver.hold(false);
		assertTrue(plain.getWidth() != plain.getHeight());
		assertEquals(plain.getWidth(), turned.getHeight());
		assertEquals(plain.getHeight(), turned.getWidth());
	}
}
