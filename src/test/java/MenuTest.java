/*
 * Drives the MIDlet's menu through one shared Phone, checking its items, a new game's starting
 * state, pausing through the menu, a save and load round trip, and keys typed while the phone
 * pauses the game. Each test first returns to the menu, tapping the right soft key if the canvas
 * is up, so the tests do not rely on running in a set order.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Jobs 1, 2 and 11 to 13 of JOBS.md: the MIDlet's menu, its commands and the phone's pause. */
public class MenuTest {
	static Phone p;

	@BeforeClass
	public static void boot() {
		p = new Phone();
	}

	@Before
	public void toTheMenu() {
		if (p.current() == p.canvas) p.tap(Phone.SOFT_RIGHT);
		Phone.await("the menu", () -> p.current() == p.midlet.menu, 5000);
	}

	@Test
	public void theMidletStartsOnItsMenu() {
		assertEquals(5, p.midlet.menu.size());
		assertEquals("New game", p.midlet.menu.getString(1));
	}

	@Test
	public void newGameLoadsLevelOneWithItsCaptionAndStatusBar() {
		p.newGame();
		// The gauge ends full once level 1 has loaded.
		assertEquals(100, p.midlet.gauge.getValue());
		assertEquals("Level 1", p.canvas.tdstring);
		assertEquals(3, p.canvas.lives);
		assertEquals(0, p.canvas.numFish);
		assertEquals(999, p.timer());
		assertEquals(0, p.canvas.score);
		Image bar = (Image) p.get("statusBarImage");
		int[] options = new int[1];
		// Reads the single pixel 10 pixels in from the bar's right edge on row 3; the mask drops
		// the alpha byte so only the colour is compared.
		bar.getRGB(options, 0, 1, bar.getWidth() - 10, 3, 1, 1);
		assertEquals("the Options label", 0x0000a0, options[0] & 0xffffff);
		p.hold('4', "the clock", () -> p.timer() == 998, 3000);
	}

	@Test
	public void theSoftKeyOpensTheMenuAndContinueResumesWithoutCountingThePause() {
		p.newGame();
		p.hold('6', "a walk", () -> p.x() > 40, 5000);
		// Waiting for the player to stop keeps x from drifting after the key is let go, so it can
		// be compared after the pause.
		Phone.await("a stop", () -> (Integer) p.get("xspd") == 0, 1000);
		int x = p.x(), clock = p.timer();
		p.tap(Phone.SOFT_RIGHT);
		Phone.await("the menu", () -> p.current() == p.midlet.menu, 2000);
		assertTrue(p.canvas.paused);
		// Three seconds on the menu: had they been counted, the check on the clock below would
		// fail.
		Phone.sleep(3000);
		p.choose(0);
		Phone.await("the game", () -> p.current() == p.canvas, 2000);
		// Holding '5' jumps in place, so x stays where it was while the clock is watched.
		p.holdFor('5', 300);
		assertTrue("paused time is not counted", p.timer() >= clock - 1);
		assertEquals(x, p.x());
	}

	@Test
	public void saveThenLoadPutsThePlayerBackAsSaved() throws Exception {
		try {
			// Deleting the store makes the first load find nothing; the exception when no store
			// exists is ignored.
			RecordStore.deleteRecordStore("saveGame");
		} catch (Exception nothingSaved) {
		}
		p.choose(3);
		Phone.await("the alert", () -> p.current() instanceof Alert, 2000);
		// Dismissing the alert hands control to the menu the MIDlet named as the next displayable.
		p.display.commandAction(Alert.DISMISS_COMMAND, p.current());
		Phone.await("the menu", () -> p.current() == p.midlet.menu, 5000);

		p.newGame();
		p.set("changes", 50); // as after fifty fish taken, the most the pickup log first holds
		p.hold('6', "the pickups", () -> p.x() >= 104, 5000);
		p.tap(Phone.SOFT_RIGHT);
		p.choose(2);
		// Read after saving, as the values the load must restore.
		int x = p.x(), clock = p.timer(), score = p.canvas.score;
		p.newGame();
		assertEquals(0, p.canvas.score);
		p.set("changerecorder", new int[50][3]); // as on a phone started again
		p.tap(Phone.SOFT_RIGHT);
		p.choose(3);
		Phone.await("the game", () -> p.current() == p.canvas, 2000);
		assertEquals(x, p.x());
		assertEquals(score, p.canvas.score);
		// Three lives plus the extra life on column 12; one fish taken.
		assertEquals(4, p.canvas.lives);
		assertEquals(1, p.canvas.numFish);
		assertEquals(3, p.fruit());
		assertEquals("fish, fruit, the extra life and fruit are still taken", 0,
				p.map()[8][16] + p.map()[10][16] + p.map()[12][16] + p.map()[14][16]);
		assertEquals("the fruit not taken is still there", 28, p.map()[22][11]);
		p.holdFor('5', 300);
		assertTrue(p.timer() >= clock - 1);
	}

	@Test
	public void cheatCodesTypedWhileThePhonePausesTheGameTakeEffect() throws Exception {
		p.newGame();
		// A phone pause and resume: startApp shows the canvas again with paused still set by
		// pauseApp.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.await("the paused game", () -> p.current() == p.canvas && p.canvas.paused, 2000);
		type("11111111");
		Phone.sleep(300);
		assertEquals("a wrong code does nothing", 3, p.canvas.lives);
		type("76782273");
		Phone.await("three more lives", () -> p.canvas.lives == 6, 2000);
		// Typing the same code again must leave the lives at six.
		type("76782273");
		Phone.sleep(300);
		assertEquals("the three lives come once", 6, p.canvas.lives);
	}

	void type(String keys) {
		for (char key : keys.toCharArray()) p.tap(key);
	}
}
