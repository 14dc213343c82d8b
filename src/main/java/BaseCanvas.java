/*
 * Base of the app canvas (a GameCanvasBase) and of the match screen (ImageBank). shared is the
 * app canvas: the match screen reads the app's font height, digit setting and menu sound through
 * it, and text is drawn with the app's font and text colour. screenMode is 0 for the menu, 1 for
 * the loading bar and 2 for a match; the menu and the loading bar are drawn here, the loading
 * worker runs here, and in a match the soft keys pause, resume, and save and quit.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class BaseCanvas extends Canvas implements Runnable {
	/**
	 * The keypad digit of each letter a to z, as the keys are labelled: abc 2, def 3 ... wxyz 9.
	 */
	private static final String KEYPAD = "22233344455566677778889999";
	private static final Random RANDOM = new Random();
	/**
	 * The app canvas.
	 */
	public static GameCanvasBase shared;
	/**
	 * Lines of /texts.txt: the game's texts (0 to 10), the four team names, the menu labels.
	 */
	public String[] texts;
	public int fontHeight;
	/**
	 * This program draws text with the app's Font, so it has no glyph images.
	 */
	public Image[] glyphImages;
	public String[] glyphNames = new String[0];
	/**
	 * Digits come from /nums.mbi.
	 */
	public boolean useDigitFile;
	/**
	 * Backdrop of the other version's report screen; this program has none.
	 */
	public Image backgroundImage;
	public Object menuSound;
	public int screenMode;
	/**
	 * The pause menu is shown over the match.
	 */
	public boolean menuOpen;
	public boolean repaintPending;
	public int totalScore;
	/**
	 * The key that opens the pause menu: the left soft key.
	 */
	public int softKeyCode = -6;
	public CommandListener listener;
	public Command finishCommand;
	/**
	 * Cheat words as keypad digits, in addCheat order, and the digits typed since the last
	 * other key.
	 */
	private final Vector cheats = new Vector();
	private String typedKeys = "";

	/**
	 * Reads the whole stream; a missing resource (null) throws.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	static String[] lines(String text) {
		Vector lines = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
			lines.addElement(text.substring(start, end));
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static Font font() {
		return shared.font;
	}

	/**
	 * The width of the widest line.
	 */
	public int textWidth(String text) {
		String[] lines = lines(text);
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			widest = Math.max(widest, font().stringWidth(lines[i]));
		}
		return widest;
	}

	public int textHeight(String text) {
		return lines(text).length * font().getHeight();
	}

	/**
	 * Breaks lines wider than width at their last space, or inside a word that has none; the
	 * text's own line breaks stay.
	 */
	public String wrapText(String text, int width) {
		StringBuffer wrapped = new StringBuffer();
		String line = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				wrapped.append(line).append('\n');
				line = "";
				continue;
			}
			line += c;
			if (font().stringWidth(line) > width && line.length() > 1) {
				int space = line.lastIndexOf(' ');
				int cut = space > 0 ? space : line.length() - 1;
				wrapped.append(line.substring(0, cut)).append('\n');
				line = line.substring(space > 0 ? cut + 1 : cut);
			}
		}
		return wrapped.append(line).toString();
	}

	/**
	 * Draws each line with the app's font in its text colour, one font height apart; glyphs is
	 * the other version's glyph font and goes unused.
	 */
	public void drawText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor) {
		String[] lines = lines(text);
		g.setFont(font());
		g.setColor(shared.colors[0]);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + i * font().getHeight(), anchor);
		}
	}

	/**
	 * The text as the app's font draws it: there are no glyph names to map it to.
	 */
	public String toGlyphText(String text, String[] names) {
		return text;
	}

	/**
	 * Plays a Nokia Sound, or the MMAPI Player the other version passes, while sound is on.
	 */
	public void playSound(Object sound) {
		if (!shared.soundOn) {
			return;
		}
		if (sound instanceof Sound) {
			((Sound) sound).play(1);
			return;
		}
		try {
			((Player) sound).start();
		} catch (MediaException e) {
		}
	}

	public void vibrate(int strength, int millis) {
		Display.getDisplay(shared.midlet).vibrate(millis);
	}

	public int random(int bound) {
		return RANDOM.nextInt(bound);
	}

	/**
	 * Keeps the word as the digits that type it on the keypad, one a letter; a digit stays itself.
	 */
	public void addCheat(String word) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			digits.append(c >= 'a' && c <= 'z' ? KEYPAD.charAt(c - 'a') : c);
		}
		this.cheats.addElement(digits.toString());
	}

	/**
	 * Records a key of the pause menu; any key but a digit starts the typing again. Returns the
	 * index of the cheat whose digits the latest keys complete, else -1.
	 */
	public int menuAction(int keyCode) {
		this.typedKeys = keyCode >= '0' && keyCode <= '9' ? this.typedKeys + (char) keyCode : "";
		for (int i = 0; i < this.cheats.size(); i++) {
			if (this.typedKeys.endsWith((String) this.cheats.elementAt(i))) {
				this.typedKeys = "";
				return i;
			}
		}
		return -1;
	}

	/**
	 * Mode 1 draws the app's loading bar at the gauge's value; mode 0 the menu, on the app's
	 * background colour in its item colour, the selected item inverted.
	 */
	public void paint(Graphics g) {
		if (this.screenMode == 1) {
			shared.drawProgressBar(g, shared.gauge.getValue());
			return;
		}
		g.setColor(shared.backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(shared.font);
		int rowHeight = shared.font.getHeight() + 2;
		int y = (getHeight() - shared.menuItems.length * rowHeight) / 2;
		for (int i = 0; i < shared.menuItems.length; i++, y += rowHeight) {
			g.setColor(shared.colors[1]);
			if (i == shared.menuSelected) {
				g.fillRect(0, y, getWidth(), rowHeight);
				g.setColor(shared.backgroundColor);
			}
			g.drawString(shared.menuItems[i], getWidth() / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The loading worker: runs the app's pending task behind the loading bar.
	 */
	public void run() {
		shared.runTask();
	}

	/**
	 * The app starts loading the first time it is shown.
	 */
	public void showNotify() {
		if (this.screenMode == 0 && shared.menuItems == null) {
			shared.startTask(GameCanvasBase.START);
		}
	}

	/**
	 * In the menu, UP or 2 and DOWN or 8 move and FIRE, 5 or the left soft key select. In a match
	 * the left soft key pauses while the ball is in play, stopping the loop, and resumes; while
	 * paused the right soft key saves the match and quits to the menu.
	 */
	public void keyPressed(int keyCode) {
		if (this.screenMode == 0) {
			int action = getGameAction(keyCode);
			if (action == UP || keyCode == KEY_NUM2) {
				shared.menuSelected = (shared.menuSelected + shared.menuItems.length - 1) % shared.menuItems.length;
			} else if (action == DOWN || keyCode == KEY_NUM8) {
				shared.menuSelected = (shared.menuSelected + 1) % shared.menuItems.length;
			} else if (action == FIRE || keyCode == KEY_NUM5 || keyCode == this.softKeyCode) {
				shared.choose();
			}
			repaint();
		} else if (this.screenMode == 2 && keyCode == this.softKeyCode && (this.menuOpen || ((ImageBank) this).isInPlay())) {
			this.menuOpen = !this.menuOpen;
			if (this.menuOpen) {
				hideNotify();
				repaint();
			} else {
				showNotify();
			}
		} else if (this.screenMode == 2 && keyCode == -7 && this.menuOpen) {
			shared.startTask(GameCanvasBase.SAVE);
		}
	}
}
