import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless emulator as the phone would, and drives it through its keys.
 * A match's state is read from saveGame's bytes, in saveGame's field order.
 */
final class Phone {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int GAME_STATE = 0;
	static final int BALL_CARRIER = 536;
	static final int CONTROLLED_TEAM = 656;
	static final int HALVES = 660;
	static final int HALF_ELAPSED = 664;
	static final int BALL_X = 668;
	static final int BALL_Y = 672;
	static final int SHOT_TYPE = 676;
	static final int VEL_X = 688;
	static final int VEL_Y = 692;
	static final int BALL_SPEED = 696;
	static final int AIRBORNE = 708;
	static final int POINTS = 781;

	/** teamData[side][field]; field 9 is the side's selected player. */
	static int team(int side, int field) {
		return 556 + side * 40 + field * 4;
	}

	static int player(int index, int field) {
		return 12 + index * 52 + field * 4;
	}

	static void start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SoccerMIDlet"});
		waitFor(() -> BaseCanvas.shared != null && app().menuItems != null && app().screenMode == 0);
	}

	static GameCanvasBase app() {
		return BaseCanvas.shared;
	}

	static ImageBank game() {
		return app().imageBank;
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static boolean inMatch() {
		return current() == game() && game().screenMode == 2;
	}

	static boolean inMenu() {
		return current() == app() && app().screenMode == 0;
	}

	static Display display() {
		return Display.getDisplay(app().midlet);
	}

	static DisplayAccess keys() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases keys in order, each held for a few updates of a match. */
	static void key(int... codes) {
		for (int code : codes) {
			DisplayAccess keys = keys();
			keys.keyPressed(code);
			sleep(60);
			keys.keyReleased(code);
			settle();
		}
	}

	/** Types digits on the keypad. */
	static void type(String digits) {
		for (char c : digits.toCharArray()) {
			key(c);
		}
	}

	/** Waits until the key and paint events sent so far have run. */
	static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		display().callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Gauge gauge() {
		return new Gauge(null, false, 100, 0);
	}

	/** The match as saveGame writes it, between two updates. */
	static byte[] state() {
		synchronized (game()) {
			return game().saveGame(gauge());
		}
	}

	static int at(byte[] save, int offset) {
		return (save[offset] & 0xff) << 24 | (save[offset + 1] & 0xff) << 16 | (save[offset + 2] & 0xff) << 8 | save[offset + 3] & 0xff;
	}

	static byte[] with(byte[] save, int offset, int value) {
		byte[] copy = save.clone();
		for (int i = 0; i < 4; i++) {
			copy[offset + i] = (byte) (value >> 24 - i * 8);
		}
		return copy;
	}

	/** From the main menu: New game, then the team at index team. */
	static void newMatch(int team) {
		key('5');
		for (int i = 0; i < team; i++) {
			key('8');
		}
		key('5');
		waitFor(Phone::inMatch);
	}

	/** Skips the intro and takes any kick-off with 5 until the ball is in open play. */
	static void playUntilOpenPlay() {
		waitFor(() -> {
			key('5');
			sleep(100);
			return game().isInPlay();
		});
	}

	/** Pauses open play with the left soft key. */
	static void pause() {
		waitFor(() -> {
			if (!game().isInPlay()) {
				key('5');
			} else {
				key(LEFT_SOFT);
			}
			return game().menuOpen;
		});
	}

	/** Loads a match into the paused match screen, as Continue does. */
	static void load(byte[] save) {
		synchronized (game()) {
			game().loadGame(save, gauge());
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Paints a canvas as the phone's screen shows it. */
	static Image screen(Displayable canvas) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Graphics g = image.getGraphics();
		((BaseCanvas) canvas).paint(g);
		return image;
	}

	private Phone() {
	}
}
