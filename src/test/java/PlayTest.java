/*
 * Plays level 1, and level 2 for the power-up, through key events on one shared Phone, each test
 * starting from New game. Position, speed and flags are read from the canvas's private fields: '4'
 * and '6' walk, '5' jumps in place, '1' and '3' jump left and right, '2' and '8' climb, and -4 is
 * the right arrow. GROUND anchors every height: standing needs both the onground flag and that y,
 * and jumpHeight measures a jump's peak from a standing start. Deaths are caused by a crocodile, a
 * pit tile and a clock moved forward through startTime.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 3 to 8 and 14 of JOBS.md, played on level 1 (and level 2 for the power-up). */
public class PlayTest {
	static Phone p;
	static final int GROUND = 121; // yOffSet with the feet on row 17

	@BeforeClass
	public static void boot() {
		p = new Phone();
	}

	@Before
	public void newGame() {
		if (p.current() == p.canvas) p.tap(Phone.SOFT_RIGHT);
		p.newGame();
	}

	boolean standing() {
		return (Boolean) p.get("onground") && p.y() == GROUND;
	}

	@Test
	public void walkRampsToFourScrollsTheViewAndStopsAtWalls() { // -4 is the right arrow
		// A one-element array lets the lambda keep a running maximum, since a captured local must
		// stay unchanged.
		int[] fastest = {0};
		p.hold(-4, "a walk right", () -> {
			fastest[0] = Math.max(fastest[0], (Integer) p.get("xspd"));
			return p.x() > 60;
		}, 5000);
		assertEquals(4, fastest[0]);
		// The left wall holds the player at x 7 however long the key stays down.
		p.hold('4', "the wall on the left", () -> p.x() == 7, 5000);
		p.holdFor('4', 500);
		assertEquals("tiles 5 at column 4 stop the player", 7, p.x());
	}

	@Test
	public void jumpsRiseThirtyFivePixelsAndLandOnTheGround() {
		// A rise of 35 less the 2 lost at the peak is 33, within 1 of 34.
		assertEquals("a jump of 7 rises 35 pixels", 34, jumpHeight(), 1);
		int before = p.x();
		p.hold('3', "a jump to the right", () -> p.y() < GROUND, 2000);
		Phone.await("its landing", this::standing, 5000);
		assertTrue("3 jumps right at speed 4", p.x() >= before + 40);
		before = p.x();
		p.hold('1', "a jump to the left", () -> p.y() < GROUND, 2000);
		Phone.await("its landing", this::standing, 5000);
		assertTrue("1 jumps left", p.x() <= before - 40);
	}

	/** Level 1's ladder stands at columns 17 and 18, rows 12 to 16, beside a platform on row 12. */
	@Test
	public void laddersClimbWhileTheKeyIsHeldAndTheSideJumpLandsOnThePlatform() {
		p.hold('6', "the ladder", () -> p.x() >= 125, 5000);
		Phone.await("a stop", () -> (Integer) p.get("xspd") == 0, 1000);
		// Smaller y is higher, so climbing means y falling below GROUND.
		p.hold('2', "a climb", () -> p.y() <= GROUND - 20, 3000);
		int stopped = p.y();
		Phone.sleep(1000);
		// y must not fall further once '2' is released: the ladder only climbs while the key is
		// held.
		assertTrue("no climb once 2 is let go", p.y() >= stopped);

		p.tap('8');
		p.hold('2', "a climb to the top once 8 is let go", () -> p.y() <= GROUND - 45, 3000);
		p.hold('3', "a jump off the ladder", () -> (Integer) p.get("xspd") == 4, 2000);
		// Row 12 is five rows above row 17, at y GROUND - 50.
		Phone.await("the landing on the platform", () -> p.y() == GROUND - 50 && (Boolean) p.get("onground"), 5000);

		p.hold('4', "a walk back onto the ladder's top", () -> p.x() <= 134, 5000);
		Phone.sleep(500);
		// Standing on the ladder's top must not drop the player back down the ladder.
		assertEquals("the ladder's top holds the player", GROUND - 50, p.y());
		p.hold('8', "the way down", this::standing, 5000);
	}

	/** Level 1: fish at column 8, fruit 28 at 10, an extra life at 12, fruit 29 at 14, all on row 16. */
	@Test
	public void pickupsScoreOnceAndTheFiftiethFishGivesALife() {
		// At 49, the fish on column 8 is the fiftieth.
		p.canvas.numFish = 49;
		p.hold('6', "the pickups", () -> p.x() >= 104, 5000);
		// Fish 19, fruit 28 33 and fruit 29 99.
		assertEquals(19 + 33 + 99, p.canvas.score);
		assertEquals("the 50th fish restarts the count", 0, p.canvas.numFish);
		// Three lives, plus one for the fiftieth fish and one for the extra-life tile.
		assertEquals("one life for the 50th fish, one for tile 32", 5, p.canvas.lives);
		assertEquals(3, p.fruit());
		// Walking back over the same columns finds the pickups gone, so nothing changes.
		p.hold('4', "the way back", () -> p.x() <= 20, 5000);
		assertEquals("each pickup counts once", 19 + 33 + 99, p.canvas.score);
		assertEquals(5, p.canvas.lives);
		assertEquals(3, p.fruit());
	}

	/** levelInit puts the power-up, tile 31, at (9,16) on level 2. */
	@Test
	public void thePowerUpGivesTheHigherJumpForTenSeconds() {
		p.startLevel(2);
		p.hold('6', "the power-up", () -> (Integer) p.get("poweruptype") == 1, 5000);
		p.hold('6', "a step past it", () -> p.x() >= 60, 5000);
		// 71 less the 2 lost at the peak is 69, within 1 of 70.
		assertEquals("a jump of 11 rises 71 pixels", 70, jumpHeight(), 1);
		// Moving startTime 11000 ms back, past the ten seconds, must end the power-up within two
		// seconds.
		p.set("startTime", (Long) p.get("startTime") - 11000);
		Phone.await("the power-up's end", () -> (Integer) p.get("poweruptype") == 0, 2000);
		assertEquals(34, jumpHeight(), 1);
	}

	int jumpHeight() {
		Phone.await("a stop", this::standing, 5000);
		// A one-element array, so the lambda can track the highest point, the smallest y, seen
		// before landing.
		int[] top = {GROUND};
		p.hold('5', "a jump", () -> p.y() < GROUND, 2000);
		Phone.await("the landing", () -> {
			top[0] = Math.min(top[0], p.y());
			return standing();
		}, 5000);
		// The frame of the peak also takes the first step of the fall, so the rise seen is 2 less.
		return GROUND - top[0];
	}

	/** Level 1: tile 40 at columns 29 and 30 of row 17, a crocodile patrolling columns 36 to 48. */
	@Test
	public void crocodilesHazardsAndTheClockKillAndThePlayerRespawnsWithTheClockRunning() {
		// The smallest and largest x the first crocodile reaches, to show it patrols.
		int[] patrol = {Integer.MAX_VALUE, 0};
		p.hold('6', "the edge of the pit", () -> p.x() >= 225, 8000);
		// '6' stays down through the jump, so the jump carries right over the pit; hold releases
		// only '5'.
		p.display.keyPressed('6');
		p.hold('5', "a jump over the pit", () -> p.y() < GROUND, 2000);
		Phone.await("the crocodile", () -> {
			patrol[0] = Math.min(patrol[0], p.canvas.monster[0][1]);
			patrol[1] = Math.max(patrol[1], p.canvas.monster[0][1]);
			return p.canvas.deathcounter > 0;
		}, 10000);
		p.display.keyReleased('6');
		assertTrue("killed past the pit", p.x() + 42 > 310);
		assertTrue("the crocodile moves", patrol[1] > patrol[0]);
		assertEquals("4 with the extra life, less 1", 3, p.canvas.lives);
		int clock = p.timer();
		Phone.await("the respawn", () -> p.canvas.deathcounter == 0 && p.x() == 10, 5000);
		// A death does not reset the clock: the timer keeps falling through the respawn.
		assertTrue("the clock runs on", p.timer() <= clock);

		p.hold('6', "a fall into the pit", () -> p.canvas.deathcounter > 0, 10000);
		assertEquals(2, p.canvas.lives);
		Phone.await("the respawn", () -> p.canvas.deathcounter == 0 && p.x() == 10, 5000);

		// Third death, from the clock: lives go from 2 to 1 and the respawn starts a new clock at
		// 999.
		p.runOutTheClock();
		Phone.await("the clock's end", () -> p.canvas.deathcounter > 0, 2000);
		assertEquals(1, p.canvas.lives);
		Phone.await("the respawn", () -> p.canvas.deathcounter == 0, 5000);
		Phone.await("a new clock", () -> p.timer() == 999, 1000);
	}

	@Test
	public void gameOverReturnsToTheMenu() {
		// With no lives left, the next death takes lives to -1, sets gameover and pauses the game
		// on the menu.
		p.canvas.lives = 0;
		p.holdFor('4', 300);
		p.runOutTheClock();
		Phone.await("the menu", () -> p.current() == p.midlet.menu, 10000);
		assertEquals(-1, p.canvas.lives);
		assertTrue(p.canvas.paused);
		assertTrue((Boolean) p.get("gameover"));
	}

	@Test
	public void soundAndVibrationGoToTheNokiaDevice() {
		// Clears earlier output so only this test's sound and vibra lines can satisfy awaitOutput.
		Phone.out.reset();
		p.hold('6', "the fish", () -> p.canvas.numFish == 1, 5000);
		Phone.awaitOutput("Sound: 15 tone bytes, played 1 time(s)");
		p.runOutTheClock();
		Phone.awaitOutput("Sound: 21 tone bytes, played 1 time(s)");
		Phone.awaitOutput("DeviceControl: vibra at 50 for 1000 ms");
	}
}
