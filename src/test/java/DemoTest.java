import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DemoTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void bothSidesAreTheComputers() {
		Phone.key('8', '5');
		Phone.waitFor(Phone::inMatch);
		byte[] match = Phone.state();
		assertEquals(-1, Phone.at(match, Phone.CONTROLLED_TEAM));
		assertNotEquals(Phone.at(match, Phone.team(0, 7)), Phone.at(match, Phone.team(1, 7)));
	}
}
