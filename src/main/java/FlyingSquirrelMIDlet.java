/*
 * Builds the game canvas, a five-item implicit menu and a loading form with a gauge on the first
 * startApp, then switches between them as commands arrive. The canvas's four commands and the
 * menu's select command all reach commandAction, which hands menu picks to choose by index. The
 * canvas's paused flag is the state shared with the game: it is set when the menu shows or the
 * phone pauses, and cleared by Continue, New game and Load game. A save is one byte array kept as
 * record 1 of the "saveGame" record store.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Starts the game canvas, shows its menu and answers the commands it hands on. */
public class FlyingSquirrelMIDlet extends MIDlet implements CommandListener {
	/**
	 * The order is choose's dispatch table: indexes 0 to 3 pick a branch each, and 4 or any other
	 * index exits.
	 */
	static final String[] MENU = {"Continue", "New game", "Save game", "Load game", "Exit"};

	FlyingSquirrelCanvas canvas;
	List menu;
	Form loading;
	Gauge gauge;

	protected void startApp() {
		// startApp runs again after pauseApp, so the canvas already exists and is shown as it is;
		// paused stays true until Continue clears it.
		if (canvas == null) {
			canvas = new FlyingSquirrelCanvas();
			canvas.setCommandListener(this);
			menu = new List("Menu", List.IMPLICIT, MENU, null);
			menu.setCommandListener(this);
			gauge = new Gauge("Loading", false, 100, 0);
			loading = new Form("Loading");
			loading.append(gauge);
			show(menu);
		} else {
			show(canvas);
		}
	}

	protected void pauseApp() {
		canvas.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		canvas.destroy();
	}

	void show(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}

	public void commandAction(Command c, Displayable d) {
		// The canvas's commands are static finals of BSCanvas, so identity comparison is enough.
		if (c == FlyingSquirrelCanvas.DISPLAY_CANVAS) {
			show(canvas);
		} else if (c == FlyingSquirrelCanvas.DISPLAY_MENU || c == FlyingSquirrelCanvas.GAME_ENDED) {
			canvas.paused = true;
			show(menu);
		} else if (c == FlyingSquirrelCanvas.LEVEL_ENDED) {
			// The loading form shows first, so nextLevel can move the gauge while it works.
			show(loading);
			canvas.nextLevel(gauge);
		} else if (d == menu) {
			choose(menu.getSelectedIndex());
		}
	}

	void choose(int item) {
		if (item == 0) {
			canvas.paused = false;
			show(canvas);
		} else if (item == 1) {
			canvas.paused = false;
			show(loading);
			canvas.startGame(1, gauge);
		} else if (item == 2) {
			// Saving leaves the menu on screen; nothing here switches the display.
			save(canvas.saveGame(gauge));
		} else if (item == 3) {
			byte[] data = load();
			if (data == null) {
				// Passing the menu as the next displayable brings it back once the alert is
				// dismissed.
				Display.getDisplay(this).setCurrent(new Alert("Load game", "No saved game", null, null), menu);
			} else {
				canvas.loadGame(data, gauge);
				canvas.paused = false;
				show(canvas);
			}
		} else {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	void save(byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("saveGame", true);
			// A new store's first record gets ID 1, so the first save adds it and each later save
			// overwrites that same record, which load reads back.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error saving game: " + e);
		}
	}

	byte[] load() {
		try {
			// Opening with create set to true means a load on a fresh phone makes an empty store
			// and returns null, which choose reports as no saved game.
			RecordStore store = RecordStore.openRecordStore("saveGame", true);
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			System.out.println("Error loading game: " + e);
			return null;
		}
	}
}
