package com.bsg.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Base canvas of the games: a full-screen Canvas that hands its four commands to the listener the
 * MIDlet sets, keeps the score and the paused flag, holds the texts and reaches the phone's sound,
 * vibra and lights.
 */
public abstract class BSCanvas extends Canvas {
	public static final Command DISPLAY_CANVAS = new Command("Canvas", Command.SCREEN, 1);
	public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
	public static final Command LEVEL_ENDED = new Command("Level ended", Command.SCREEN, 1);
	public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 1);

	public int score;
	// Set by the MIDlet's thread while the game's thread polls it.
	public volatile boolean paused;
	protected CommandListener commandListener;

	// 0 to 6 the game's labels; 7 to 40 the end scene's captions, two lines each.
	protected String[] langT = {
		"Time bonus", "Game Over", "Level ", "Paused", "Score", "Level ", "Complete",
		"I made it!", "All ten levels!",
		"I ate every fruit", "on the way here.",
		"Hello? Is anyone", "waiting for me?",
		"Right here! I", "waited all along.",
		"You took your", "time, you know.",
		"Crocodiles, ice,", "and the clock!",
		"Did you bring", "me any fish?",
		"Fish? Well...", "I had a few.",
		"Maybe fifty.", "Maybe more.",
		"They gave me", "extra lives!",
		"I could not", "save any, sorry.",
		"But I am here", "and that counts.",
		"True. Welcome", "home, friend.",
		"Dinner is on", "the ice tonight.",
		"And I caught", "the fish myself.",
		"Then let us eat!", "I am starving.",
		"Thanks for", "playing!"};

	public BSCanvas() {
		// Before any getWidth(): the canvas sizes itself from the whole screen.
		setFullScreenMode(true);
	}

	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		commandListener = listener;
	}

	public void playSound(Sound sound) {
		sound.play(1);
	}

	public void vibrate(int frequency, int duration) {
		DeviceControl.startVibra(frequency, duration);
	}

	public void setLights(boolean on) {
		DeviceControl.setLights(0, on ? 100 : 0);
	}
}
