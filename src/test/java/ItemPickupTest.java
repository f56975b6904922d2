import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Item pickup and scoring on level 1 (PlayScreen.tick): an item under the player's box is taken,
 * its cell loses the item flag and its itemScoreTable value goes to the score and the tally row;
 * an item the player cannot use (ammo at full ammo) stays on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemPickupTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.playLevelOne();
	}

	static Object field(String name) throws Exception {
		return GameDriver.get(GameDriver.screen(), name);
	}

	static short[][] items() throws Exception {
		return (short[][]) field("items");
	}

	@Test
	public void a_walkingOverItemsAddsTheirTableScore() throws Exception {
		short[] table = (short[]) GameDriver.get(PlayScreen.class, null, "itemScoreTable");
		assertEquals(0, GameDriver.num("lastLevel"));
		GameDriver.walkTo(54, 8 * 32); // right from the start over the three type-1 items in columns 5 to 7
		GameDriver.hold(true);
		int score = GameDriver.num("lastLevel");
		GameDriver.hold(false);
		assertTrue(table[1] > 0);
		assertEquals(3 * table[1], score);
		assertEquals(3, ((int[]) field("columnCounts"))[0]);
		short[] tally = ((short[][]) field("rowData"))[0];
		for (int i = 0; i < 3; i++) {
			assertEquals(-1, items()[i][2]);
			assertEquals(table[1], tally[i]);
			assertEquals(0, ((short[]) field("tileFlags"))[5 + i + 8 * 40] & 0x200);
		}
		assertEquals(0, items()[3][2]); // the next one, on the ledge, is still there
	}

	@Test
	public void b_ammoIsLeftAtFullAmmoAndTakenBelowIt() throws Exception {
		GameDriver.hold(true);
		((AnimSprite) field("player")).setPosition(600, 9 * 32);
		GameDriver.hold(false);
		GameDriver.frames(5);
		int score = GameDriver.num("lastLevel");
		assertEquals(5, GameDriver.num("ammo"));
		assertEquals(6, items()[6][2]); // the ammo item in column 20
		GameDriver.walkTo(54, 22 * 32); // over it and past: refused
		assertEquals(6, items()[6][2]);
		assertTrue((((short[]) field("tileFlags"))[20 + 8 * 40] & 0x200) != 0);
		GameDriver.set(GameDriver.screen(), "ammo", 4);
		GameDriver.walkTo(52, 19 * 32); // back over it with ammo to fill
		assertEquals(5, GameDriver.num("ammo"));
		assertEquals(score, GameDriver.num("lastLevel")); // ammo scores nothing
	}
}
