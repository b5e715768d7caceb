/*
 * Checks the ten levels' data by loading each one straight through the canvas, then plays levels 5
 * and 10 through to their last fruit. One Phone serves the whole class, so the data test leaves
 * currentlevel at 10; playLevel therefore starts from New game before jumping to the level it
 * wants.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The ten levels' data, and jobs 9 and 10 of JOBS.md. */
public class LevelTest {
	static Phone p;

	@BeforeClass
	public static void boot() {
		p = new Phone();
	}

	@Test
	public void everyLevelHoldsItsFruitCountOnlyTilesWithImagesAndACrocodile() throws Exception {
		Image[] tiles = (Image[]) p.get("tiles");
		for (int level = 1; level <= 10; level++) {
			p.canvas.currentlevel = level;
			p.canvas.loadLevel(p.midlet.gauge, null);
			p.canvas.levelInit();
			int fruit = 0;
			byte[][] map = p.map();
			for (int x = 0; x < p.canvas.xsize; x++) {
				for (int y = 0; y < p.canvas.ysize; y++) {
					int tile = map[x][y];
					assertTrue("level " + level + " tile " + tile, tile == 0 || tiles[tile] != null);
					// Tiles 28 and 29 are the two fruit kinds, counted against the canvas's
					// fruittocollect.
					if (tile == 28 || tile == 29) fruit++;
				}
			}
			assertEquals("level " + level + "'s fruit", p.fruit(), fruit);
			assertTrue("level " + level + "'s crocodiles", p.canvas.nummonsters > 0);
		}
	}

	void playLevel(int level) {
		p.newGame();
		p.startLevel(level);
	}

	/** Level 5 holds one fruit, 29 at column 9, after a fish at column 7. */
	@Test
	public void theLastFruitShowsTheSummaryWithTheTimeBonusThenLoadsTheNextLevel() {
		playLevel(5);
		p.hold('6', "the last fruit", () -> p.fruit() <= 0, 5000);
		// fruittocollect drops to -1 once the level summary is up.
		Phone.await("the summary", () -> p.fruit() == -1, 2000);
		// A fish scores 19, fruit 29 scores 99, and the bonus is the seconds left divided by ten:
		// the clock starts at 999 and the fruit is reached in under ten seconds, so 999/10 and
		// 990/10 both give 99.
		assertEquals("fish, fruit and a tenth of the 99x seconds left", 19 + 99 + 99, p.canvas.score);
		// The loading form shows first, so the wait needs both the new caption and the canvas back
		// on screen.
		Phone.await("level 6", () -> p.canvas.tdstring.equals("Level 6") && p.current() == p.canvas, 10000);
		assertEquals(8, p.fruit());
		assertEquals(2, p.canvas.nummonsters);
		assertEquals(28, p.map()[9][16]);
	}

	/** Level 10 holds its eight fruit at columns 9 to 12 of rows 15 and 16. */
	@Test
	public void finishingLevelTenPlaysTheEndSequenceThenShowsTheMenu() {
		playLevel(10);
		p.hold('6', "the last fruit", () -> p.fruit() <= 0, 5000);
		Phone.await("the end sequence", () -> p.canvas.gamecomplete, 10000);
		// The end sequence turns the lights on full before the menu returns.
		Phone.awaitOutput("DeviceControl: lights 0 at level 100");
		Phone.await("the menu", () -> p.current() == p.midlet.menu, 60000);
		assertTrue(p.canvas.paused);
		// Finishing the game resets it to level 1 with the end-sequence counter back at 0.
		assertEquals(1, p.canvas.currentlevel);
		assertEquals(0, p.canvas.eogcounter);
	}
}
