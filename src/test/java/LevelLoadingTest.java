import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level loading from the dat format: PlayScreen.loadLevel reads level 1 from the first slot of
 * Dat0.dat as the file holds it (PlayScreenTest job 10 plays level 2 from the second slot), and
 * across the fifteen levels every actor class and every goal type loads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoadingTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu(-7);
		GameDriver.key(53); // new game
		GameDriver.frames(5);
		GameDriver.until("state", 0x100, 200);
		GameDriver.key(53); // level 1
		GameDriver.until("state", 0x80, 300); // its opening hint: play is frozen as loaded
	}

	static Object field(String name) throws Exception {
		return GameDriver.get(GameDriver.screen(), name);
	}

	static int tile(int col, int row) throws Exception {
		return ((short[]) field("tileFlags"))[col + row * GameDriver.num("mapWidth")];
	}

	@Test
	public void level1_firstSlotOfDat0() throws Exception {
		assertEquals(0, GameDriver.num("level"));
		assertEquals(40, GameDriver.num("mapWidth"));
		assertEquals(11, GameDriver.num("mapRows"));
		assertEquals(40 * 32, GameDriver.num("levelWidth"));
		assertEquals(11 * 32, GameDriver.num("levelHeight"));
		AnimSprite hero = (AnimSprite) field("player");
		assertEquals(2 * 32, hero.getX()); // hero start in tiles: column 2, floor row 9
		assertEquals(9 * 32, hero.getY());
		// exit zone: columns 36 to 38 (the last pixel of 38), on the floor row
		assertArrayEquals(new short[] { 36 * 32, 38 * 32 + 31, 9 * 32 }, (short[]) field("triggerZone"));
		// tile codes become flag bits: 2 floor, 1 ledge, 5 deadly
		assertEquals(2, tile(0, 9) & 0x40f);
		assertEquals(1, tile(12, 5) & 0x40f);
		assertEquals(0x400, tile(21, 5) & 0x40f);
		assertEquals(0, tile(0, 0));
		// nine items, sorted by (col << 7) + row, with their types and item flags
		short[][] items = (short[][]) field("items");
		int[] types = { 1, 1, 1, 0, 0, 2, 6, 7, 1 };
		assertEquals(types.length, items.length);
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], items[i][2]);
		assertTrue((tile(5, 8) & 0x200) != 0);
		assertTrue((tile(14, 4) & 0x200) != 0);
		// types 6 and 7 score nothing, so 7 score slots; one walker
		assertEquals(7, ((Number) field("scoringItemCount")).intValue());
		assertEquals(7, ((short[][]) field("scoreLists"))[0].length);
		ActorBase[] actors = (ActorBase[]) field("actors");
		assertEquals(1, actors.length);
		assertTrue(actors[0] instanceof WalkerActor);
		assertEquals(13 * 32 + 16, actors[0].sprite.getX());
		assertEquals(5 * 32, actors[0].sprite.getY());
		assertEquals(1, ((short[][]) field("scoreLists"))[1].length);
	}

	@Test
	public void levels_allFifteenLoadEachActorTypeAndGoalType() throws Exception {
		Method release = PlayScreen.class.getDeclaredMethod("releaseAll");
		Method load = PlayScreen.class.getDeclaredMethod("loadLevel");
		release.setAccessible(true);
		load.setAccessible(true);
		Set<Class> actors = new HashSet<Class>();
		Set<Number> goals = new HashSet<Number>();
		GameDriver.hold(true);
		for (int level = 0; level < 15; level++) { // as the level end does: release, next level, load
			release.invoke(GameDriver.screen());
			GameDriver.set(GameDriver.screen(), "level", level);
			load.invoke(GameDriver.screen());
			goals.add(((Number) field("goalType")).intValue());
			for (Object actor : field("actors") == null ? new Object[0] : (Object[]) field("actors"))
				actors.add(actor.getClass());
		}
		// stream types 0 to 7 in PlayScreen.loadLevel's order
		assertEquals(new HashSet<Class>(Arrays.asList(WalkerActor.class, FlyingActor.class, JumperActor.class, BouncingEnemy.class,
				CrawlerActor.class, SwimmerActor.class, FloaterActor.class, ActorSprite.class)), actors);
		assertEquals(new HashSet<Number>(Arrays.asList(0, 1, 2, 3)), goals);
	}
}
