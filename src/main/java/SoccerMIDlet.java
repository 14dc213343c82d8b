/*
 * The start. The first startApp creates the app canvas, lets it set itself up and shows it; the
 * canvas loads the game when it is first shown and runs the menus and matches from there.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SoccerMIDlet extends MIDlet {
	private CocaColaSoccer canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new CocaColaSoccer();
			this.canvas.midlet = this;
			this.canvas.constructorMainApp();
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	/**
	 * A paused program keeps its screens as they are.
	 */
	protected void pauseApp() {
	}

	/**
	 * Nothing is held that the phone would not free itself.
	 */
	protected void destroyApp(boolean unconditional) {
	}
}
