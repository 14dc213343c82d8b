/*
 * The app canvas's base and the program's flow. The app subclass loads and frees its own images
 * and draws the loading bar; the match screen is imageBank, an ImageBank. Each task
 * runs on the loading worker behind the loading bar: the start (texts, the app's images, the
 * game's init and texts), a new match, a demo, continuing the saved match, saving and quitting,
 * and the end of a match. A saved match lives in a record store, and the main menu offers
 * Continue only while one is there.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvasBase extends BaseCanvas implements CommandListener {
	/**
	 * Tasks: 0 to 3 start a match with that team, DEMO one of the computer against itself.
	 */
	static final int DEMO = 4;
	static final int START = 5;
	static final int CONTINUE = 6;
	static final int SAVE = 7;
	static final int FINISH = 8;
	private static final String SAVE_STORE = "match";

	public ImageBank imageBank;
	public Image[] icons;
	public String[] teamNames;
	public int backgroundColor;
	public Font font;
	/**
	 * Set by the MIDlet: the flow needs it for the Display and to exit.
	 */
	MIDlet midlet;
	boolean soundOn;
	/**
	 * 0 the text colour, 1 the menu's item colour.
	 */
	int[] colors;
	String[] menuItems;
	int menuSelected;
	/**
	 * Moved by the loaders; each move repaints the loading bar.
	 */
	final Gauge gauge = new Gauge(null, false, 100, 0) {
		public void setValue(int value) {
			super.setValue(value);
			GameCanvasBase.this.repaint();
		}
	};
	private int task;
	private byte[] savedMatch;

	public GameCanvasBase(ImageBank game, boolean useDigitFile, boolean soundOn, int[] colors) {
		constructorMainApp(game, useDigitFile, soundOn, colors);
	}

	/**
	 * Set-up only; loading starts when the canvas is first shown.
	 */
	public void constructorMainApp(ImageBank game, boolean useDigitFile, boolean soundOn, int[] colors) {
		shared = this;
		this.imageBank = game;
		this.useDigitFile = useDigitFile;
		this.soundOn = soundOn;
		this.colors = colors;
		game.listener = this;
		game.finishCommand = new Command("Finish", Command.STOP, 1);
		setFullScreenMode(true);
		game.setFullScreenMode(true);
	}

	public abstract void loadImages(Gauge gauge);

	public abstract void releaseImages(Gauge gauge);

	public abstract void drawProgressBar(Graphics g, int pos);

	/**
	 * Shows the loading bar and runs next on the loading worker.
	 */
	void startTask(int next) {
		this.task = next;
		this.screenMode = 1;
		this.gauge.setValue(0);
		new Thread(this).start();
	}

	/**
	 * The loading worker's task; a match starts on its own screen, the others end in the menu.
	 */
	void runTask() {
		ImageBank game = this.imageBank;
		if (this.task == START) {
			this.fontHeight = this.font.getHeight();
			try {
				this.texts = lines(new String(readBytes(getClass().getResourceAsStream("/texts.txt")), "UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException("/texts.txt: " + e);
			}
			game.texts = this.texts;
			this.teamNames = new String[4];
			System.arraycopy(this.texts, 11, this.teamNames, 0, 4);
			this.gauge.setValue(5);
			loadImages(this.gauge);
			game.init(this.gauge);
			this.gauge.setValue(90);
			game.prepareTexts();
			this.gauge.setValue(100);
		} else if (this.task == SAVE || this.task == FINISH) {
			// Once the app is shown, the match screen is no longer painted.
			Display.getDisplay(this.midlet).setCurrent(this);
			while (!isShown()) {
				Thread.yield();
			}
			// Stops the match's loop; holding its lock, no update or drawing runs meanwhile.
			game.hideNotify();
			synchronized (game) {
				storeMatch(this.task == SAVE ? game.saveGame(this.gauge) : null);
				releaseImages(this.gauge);
			}
		} else {
			if (this.task == CONTINUE) {
				game.loadGame(this.savedMatch, this.gauge);
			} else {
				game.newGame(this.task, this.gauge);
			}
			game.screenMode = 2;
			game.menuOpen = false;
			Display.getDisplay(this.midlet).setCurrent(game);
			return;
		}
		showMenu();
	}

	/**
	 * The main menu: Continue while a match is saved, then New game, Demo and Exit.
	 */
	private void showMenu() {
		this.savedMatch = null;
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			this.savedMatch = store.getRecord(1);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		int first = this.savedMatch == null ? 1 : 0;
		this.menuItems = new String[4 - first];
		System.arraycopy(this.texts, 15 + first, this.menuItems, 0, this.menuItems.length);
		this.menuSelected = 0;
		this.screenMode = 0;
		repaint();
		playSound(this.menuSound);
	}

	/**
	 * Replaces the saved match with match, or drops it when match is null.
	 */
	private static void storeMatch(byte[] match) {
		try {
			RecordStore.deleteRecordStore(SAVE_STORE);
		} catch (RecordStoreException e) {
		}
		try {
			if (match != null) {
				RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
				store.addRecord(match, 0, match.length);
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * The selected item: in the team menu, a match with that team; in the main menu, Continue,
	 * the team menu, a demo, or the end of the program.
	 */
	void choose() {
		if (this.menuItems == this.teamNames) {
			startTask(this.menuSelected);
			return;
		}
		int item = this.menuSelected + (this.savedMatch == null ? 1 : 0);
		if (item == 0) {
			startTask(CONTINUE);
		} else if (item == 1) {
			this.menuItems = this.teamNames;
			this.menuSelected = 0;
		} else if (item == 2) {
			startTask(DEMO);
		} else {
			this.midlet.notifyDestroyed();
		}
	}

	/**
	 * The match sends finishCommand when its report ends.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.imageBank.finishCommand) {
			startTask(FINISH);
		}
	}
}
