import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemy contact on level 1 (PlayScreen.tick, kind 0 levels) with the walker on the ledge:
 * landing on it from a plain jump bounces off it unhurt, touching it from the side costs one
 * health, and the down-stomp (down in the air) defeats it for its points times the combo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyContactTest {

	static ActorBase walker;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.playLevelOne();
		walker = ((ActorBase[]) GameDriver.get(GameDriver.screen(), "actors"))[0];
		standAt(440, 9 * 32); // below the ledge, so the view takes in the walker
		GameDriver.until("actorCount", 1, 100);
	}

	static int state() throws Exception {
		return ((byte[]) GameDriver.get(GameDriver.screen(), "actorState"))[0];
	}

	/** The score less what items gave (the ledge item lies on the walker's way). */
	static int enemyScore() throws Exception {
		GameDriver.hold(true);
		int score = GameDriver.num("score");
		short[] items = ((short[][]) GameDriver.get(GameDriver.screen(), "scoreLists"))[0];
		for (int i = ((int[]) GameDriver.get(GameDriver.screen(), "scoreCounts"))[0]; i-- != 0;)
			score -= items[i];
		GameDriver.hold(false);
		return score;
	}

	/** Puts the player at (x, y) and waits until he stands. */
	static void standAt(int x, int y) throws Exception {
		GameDriver.hold(true);
		((AnimSprite) GameDriver.get(GameDriver.screen(), "player")).setPosition(x, y);
		GameDriver.hold(false);
		for (int i = 0; state() != 0 || (GameDriver.num("flags") & 3) != 0; i++) {
			assertTrue("never stood", i < 100);
			GameDriver.frames(1);
		}
	}

	/** Drops the player from above the walker, down pressed or not, until the test holds. */
	static void dropOnWalker(boolean down) throws Exception {
		GameDriver.hold(true);
		((AnimSprite) GameDriver.get(GameDriver.screen(), "player")).setPosition(walker.sprite.getX(), 100);
		if (down)
			GameDriver.canvas.keyPressed(56);
		GameDriver.hold(false);
	}

	@Test
	public void a_plainLandingOnTopBouncesUnhurt() throws Exception {
		dropOnWalker(false);
		GameDriver.until("combo", 1, 40); // the stomp counts a combo step
		GameDriver.frames(3);
		assertEquals(5, GameDriver.num("health"));
		assertEquals(0, walker.flags & 6);
		assertTrue("bounced up", GameDriver.num("posY") < walker.top);
		assertEquals(0, enemyScore());
	}

	@Test
	public void b_sideContactCostsOneAmmo() throws Exception {
		standAt(440, 9 * 32);
		GameDriver.hold(true);
		((AnimSprite) GameDriver.get(GameDriver.screen(), "player")).setPosition(walker.sprite.getX() + 12, 5 * 32);
		GameDriver.hold(false);
		GameDriver.until("health", 4, 20);
		GameDriver.frames(10);
		assertEquals(4, GameDriver.num("health")); // one hit, then the hit timer shields
		assertEquals(0, walker.flags & 6);
		assertEquals(5 * 32, GameDriver.num("posY"));
	}

	@Test
	public void c_downStompDefeatsAndScores() throws Exception {
		standAt(440, 9 * 32);
		dropOnWalker(true);
		try {
			for (int i = 0; (walker.flags & 6) != 6; i++) {
				assertTrue("the walker was not defeated", i < 40);
				GameDriver.frames(1);
			}
		} finally {
			GameDriver.canvas.keyReleased(56);
		}
		assertEquals(14, state()); // still the down-stomp
		assertEquals(4, GameDriver.num("health"));
		// the stomp is the first combo step: points times combo + 1, one enemy entry in the tally
		assertEquals(2 * walker.points, enemyScore());
		assertEquals(1, ((int[]) GameDriver.get(GameDriver.screen(), "scoreCounts"))[1]);
		assertEquals(2 * walker.points, ((short[][]) GameDriver.get(GameDriver.screen(), "scoreLists"))[1][0]);
	}
}
