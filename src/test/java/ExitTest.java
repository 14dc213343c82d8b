/*
 * Checks that choosing Exit from the main menu ends the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void exitEndsTheMidlet() {
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof SoccerMIDlet);
		// From the first item, two DOWN presses reach index 2, which is Exit when no match is
		// saved.
		Phone.key('8', '8');
		Phone.keys().keyPressed('5');
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SoccerMIDlet));
	}
}
