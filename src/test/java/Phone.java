import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as the phone does, and plays it through
 * the device's key events. One per JVM: the emulator keeps its device and MIDlet in static fields.
 */
class Phone {
	static final int SOFT_RIGHT = -7;
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	final FlyingSquirrelMIDlet midlet;
	final FlyingSquirrelCanvas canvas;
	final DisplayAccess display;

	Phone() {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
		Headless.main(new String[] {"--appclassloader", "system", "FlyingSquirrelMIDlet"});
		midlet = (FlyingSquirrelMIDlet) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = midlet.canvas;
	}

	Displayable current() {
		return display.getCurrent();
	}

	void tap(int key) {
		display.keyPressed(key);
		display.keyReleased(key);
	}

	/** Picks a menu item and hands the list's select command to the MIDlet, as the device does. */
	void choose(int item) {
		await("the menu", () -> current() == midlet.menu, 5000);
		midlet.menu.setSelectedIndex(item, true);
		display.commandAction(List.SELECT_COMMAND, midlet.menu);
	}

	/** New game, up to the end of level 1's two-second start caption. */
	void newGame() {
		choose(1);
		await("level 1", () -> current() == canvas && !(Boolean) get("start"), 10000);
	}

	/** Starts a level as the MIDlet does when the canvas hands it LEVEL_ENDED. */
	void startLevel(int level) {
		canvas.currentlevel = level;
		midlet.commandAction(FlyingSquirrelCanvas.LEVEL_ENDED, canvas);
		await("level " + level, () -> canvas.tdstring.equals("Level " + level) && !(Boolean) get("start"), 10000);
	}

	/** Holds a key until the condition holds, then lets go. */
	void hold(int key, String what, BooleanSupplier until, long millis) {
		display.keyPressed(key);
		try {
			await(what, until, millis);
		} finally {
			display.keyReleased(key);
		}
	}

	void holdFor(int key, long millis) {
		display.keyPressed(key);
		sleep(millis);
		display.keyReleased(key);
	}

	static void awaitOutput(String line) {
		await("\"" + line + "\" on standard output", () -> out.toString().contains(line), 2000);
	}

	static void await(String what, BooleanSupplier until, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!until.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the clock's start 999 seconds back, so that the next frame finds the time run out. */
	void runOutTheClock() {
		set("startTime", System.currentTimeMillis() - 999000);
	}

	int x() {
		return (Integer) get("xOffSet");
	}

	int y() {
		return (Integer) get("yOffSet");
	}

	int fruit() {
		return (Integer) get("fruittocollect");
	}

	int timer() {
		return (Integer) get("timer");
	}

	byte[][] map() {
		return (byte[][]) get("map");
	}

	/** Reads one of the canvas's private fields. */
	Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = FlyingSquirrelCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
