import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 1's climbing, hanging, checkpoint, lift and lever rules, played by keys in one run
 * (PlayScreen.updatePlayer, resolveMove and tick): the segment in column 25 holds the player in
 * state 7, dying puts him back on the last checkpoint he touched, the bar in row 7 holds him in
 * state 8 between its ends, the lift in column 11 carries him up to the ledge, and the lever in
 * column 17 opens the gate in column 19 and closes it again.
 */
public class LevelRulesTest {

	@Test
	public void ladderCheckpointBarLiftAndLever() throws Exception {
		GameDriver.playLevelOne();
		GameDriver.walkTo(54, 780); // along the floor over the checkpoint in column 24
		assertEquals(2, GameDriver.num("actorState", 7));
		// a jump to the right catches the segment at x 816; up climbs it to its top, 160 + 18
		GameDriver.canvas.keyPressed(54);
		GameDriver.canvas.keyPressed(50);
		GameDriver.until("posY", 178, 60);
		GameDriver.canvas.keyReleased(50);
		GameDriver.canvas.keyReleased(54);
		assertEquals(7, GameDriver.num("actorState", 0));
		assertEquals(816, GameDriver.num("posX"));

		GameDriver.key(52); // turn, then leap left onto the ledge and walk on into the deadly tile
		GameDriver.canvas.keyPressed(52);
		GameDriver.until("actorState", 0, 11, 80);
		GameDriver.canvas.keyReleased(52);
		GameDriver.until("posX", 24 * 32 + 16, 100); // back on the checkpoint in column 24
		assertEquals(9 * 32, GameDriver.num("posY"));
		assertEquals(0, GameDriver.num("actorState", 0));

		GameDriver.walkTo(54, 848); // below the bar (y 240, x 832 to 863), and up into it
		GameDriver.key(50);
		GameDriver.until("actorState", 0, 8, 20);
		assertEquals(240 + 8, GameDriver.num("posY"));
		GameDriver.canvas.keyPressed(54);
		GameDriver.frames(8);
		GameDriver.canvas.keyReleased(54);
		assertEquals(863 - 8, GameDriver.num("posX")); // moved along it, kept 8 inside its end
		assertEquals(8, GameDriver.num("actorState", 0));
		GameDriver.key(56); // let go
		GameDriver.until("posY", 9 * 32, 30);

		GameDriver.rideLift();
		short[] lift = ((short[][]) GameDriver.get(GameDriver.screen(), "lifts"))[0];
		assertTrue((GameDriver.num("flags") & 0x400000) != 0);
		assertEquals(5 * 32, lift[5]);

		short[] tiles = (short[]) GameDriver.get(GameDriver.screen(), "tileFlags");
		assertEquals(2, tiles[19 + 4 * 40]); // the closed gate is solid
		GameDriver.walkTo(54, 560); // onto the lever
		GameDriver.key(56);
		GameDriver.until("state", 0, 150); // the view shows the gate, then comes back
		assertEquals(0, tiles[19 + 4 * 40]);
		assertEquals(1, ((short[][]) GameDriver.get(GameDriver.screen(), "levers"))[0][2] & 1);
		GameDriver.walkTo(54, 620); // through the gate's column

		short[] lever = ((short[][]) GameDriver.get(GameDriver.screen(), "levers"))[0];
		lever[5] = 1; // as a lever of group 1
		GameDriver.walkTo(52, 560);
		GameDriver.key(56); // off
		for (int i = 0; lever[2] != 0; i++) { // the frame it is applied in
			assertTrue(i < 20);
			GameDriver.frames(1);
		}
		assertEquals(1, GameDriver.num("movingGateCount")); // the gate closes once, not again as a piece of the group
	}
}
