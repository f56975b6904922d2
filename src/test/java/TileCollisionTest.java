import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tile collision and slopes on level 1 as PlayScreen.updatePlayer, snapHorizontal and resolveMove
 * play them: floor (code 2, flag 2) carries the player, air lets him fall, a flag-2 cell stops a
 * walk at its side, a slope (code 3, flag 4) sets the height along its surface, and the deadly
 * code-5 tile kills.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TileCollisionTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.playLevelOne();
	}

	/** {posX, posY, state, right edge offset, flags} of the player. */
	static int[] hero() throws Exception {
		byte[] a = (byte[]) GameDriver.get(GameDriver.screen(), "actorState");
		return new int[] { GameDriver.num("posX"), GameDriver.num("posY"), a[0], a[5], GameDriver.num("flags") };
	}

	/** Puts the player at (x, y) between two frames; tile (col, row) gets flags first if col >= 0. */
	static void place(int x, int y, int col, int row, int flags) throws Exception {
		GameDriver.hold(true);
		if (col >= 0)
			((short[]) GameDriver.get(GameDriver.screen(), "tileFlags"))[col + row * 40] = (short) flags;
		((AnimSprite) GameDriver.get(GameDriver.screen(), "player")).setPosition(x, y);
		GameDriver.hold(false);
	}

	static void untilStanding(int max) throws Exception {
		for (int i = 0; hero()[2] != 0 || (hero()[4] & 3) != 0; i++) {
			assertTrue("the player never stood, y " + hero()[1], i < max);
			GameDriver.frames(1);
		}
	}

	@Test
	public void a_floorCarriesAndAirLetsFall() throws Exception {
		GameDriver.frames(10);
		assertEquals(9 * 32, hero()[1]); // on the floor row as started
		assertEquals(0, hero()[2]);
		place(64, 200, -1, 0, 0); // in the air above the floor, rows 6 to 8 empty
		GameDriver.frames(2);
		assertTrue("falling", hero()[1] > 200 && hero()[1] < 9 * 32);
		assertTrue((hero()[4] & 2) != 0);
		untilStanding(60);
		assertEquals(9 * 32, hero()[1]); // landed exactly on the top of the floor tile
		GameDriver.frames(10);
		assertEquals(9 * 32, hero()[1]);
	}

	@Test
	public void b_solidCellStopsAWalkAtItsSide() throws Exception {
		place(64, 9 * 32, 4, 8, 2); // a wall cell (flag 2) at column 4 above the floor
		GameDriver.canvas.keyPressed(54);
		GameDriver.frames(30);
		GameDriver.hold(true);
		int[] h = hero();
		GameDriver.canvas.keyReleased(54);
		((short[]) GameDriver.get(GameDriver.screen(), "tileFlags"))[4 + 8 * 40] = 0;
		GameDriver.hold(false);
		assertEquals(1, h[2]); // still walking into it
		assertEquals(4 * 32 - 1, h[0] + h[3]); // the right edge on the last pixel before the cell
	}

	@Test
	public void c_slopeSetsTheHeightAlongItsSurface() throws Exception {
		// a rising slope cell (flag 4) at column 2, row 8; the player drops onto it at local x 10
		place(74, 230, 2, 8, 4);
		untilStanding(60);
		assertEquals(8 * 32 + 31 - 10, hero()[1]);
		assertTrue((hero()[4] & 0x100000) != 0);
		GameDriver.canvas.keyPressed(54);
		GameDriver.frames(2);
		GameDriver.hold(true);
		int[] h = hero();
		GameDriver.canvas.keyReleased(54);
		GameDriver.hold(false);
		assertTrue("walked up the slope", h[0] > 74 && h[0] < 96);
		assertEquals(74 + 8 * 32 + 31 - 10, h[0] + h[1]); // one pixel up per pixel right
		GameDriver.canvas.keyPressed(54); // off its top edge: the slope is left, he drops to the floor
		GameDriver.frames(10);
		GameDriver.canvas.keyReleased(54);
		untilStanding(60);
		assertEquals(9 * 32, hero()[1]);
		assertEquals(0, hero()[4] & 0x300000);
	}

	@Test
	public void d_deadlyTileKills() throws Exception {
		place(21 * 32 + 16, 100, -1, 0, 0); // above the code-5 cell in the ledge row 5
		for (int i = 0; hero()[2] != 11; i++) {
			assertTrue("the player never died, y " + hero()[1], i < 60);
			GameDriver.frames(1);
		}
		assertEquals(5 * 32, hero()[1]); // stopped on the cell's top
		assertTrue((hero()[4] & 0x80) != 0);
	}
}
