import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item pickup on level 1 (PlayScreen.tick): an item the player cannot use (health at full health)
 * stays on the map, and is taken below it. Scoring pickups are played in PlayScreenTest job 8.
 */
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
	public void ammoIsLeftAtFullAmmoAndTakenBelowIt() throws Exception {
		GameDriver.hold(true);
		((AnimSprite) field("player")).setPosition(600, 9 * 32);
		GameDriver.hold(false);
		GameDriver.frames(5);
		int score = GameDriver.num("score");
		assertEquals(5, GameDriver.num("health"));
		assertEquals(6, items()[6][2]); // the health item in column 20
		GameDriver.walkTo(54, 22 * 32); // over it and past: refused
		assertEquals(6, items()[6][2]);
		assertTrue((((short[]) field("tileFlags"))[20 + 8 * 40] & 0x200) != 0);
		GameDriver.set(GameDriver.screen(), "health", 4);
		GameDriver.walkTo(52, 19 * 32); // back over it with health to fill
		assertEquals(5, GameDriver.num("health"));
		assertEquals(score, GameDriver.num("score")); // health scores nothing
	}
}
