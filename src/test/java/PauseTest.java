/*
 * Checks that pausing freezes the match and draws the pause label, and that the left soft key
 * resumes the clock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void theLeftSoftKeyStopsTheLoopWithThePauseTextAndResumesIt() {
		Phone.newMatch(3);
		Phone.pause();
		byte[] paused = Phone.state();
		Phone.sleep(300);
		// Nothing changes over 300 ms, so no update ran while the pause menu was open.
		assertArrayEquals(paused, Phone.state());
		// The pause text's label: a white frame around a red box, centred on the screen.
		Image screen = Phone.screen(Phone.game());
		// The frame's top row lies 3 pixels above the pause text, whose top is half the text's
		// height above row 64.
		int top = 64 - (Phone.game().textHeight(Phone.game().texts[0]) >> 1) - 3;
		assertEquals(0xffffff, Phone.pixel(screen, 64, top));
		assertEquals(0xff0000, Phone.pixel(screen, 64, top + 1));

		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.at(Phone.state(), Phone.HALF_ELAPSED) > Phone.at(paused, Phone.HALF_ELAPSED));
	}
}
