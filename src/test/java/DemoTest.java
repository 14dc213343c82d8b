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
	public void theComputersPlayOnThroughFullTimeAndTheReportReturnsToTheMenu() {
		Phone.key('8', '5');
		Phone.waitFor(Phone::inMatch);
		byte[] match = Phone.state();
		assertEquals(-1, Phone.at(match, Phone.CONTROLLED_TEAM));
		assertNotEquals(Phone.at(match, Phone.team(0, 7)), Phone.at(match, Phone.team(1, 7)));

		// Open play: side 0's slot 4 holds the ball while its side is still running for it.
		Phone.pause();
		match = Phone.with(Phone.state(), Phone.BALL_CARRIER, 4);
		match = Phone.with(match, Phone.team(0, 1), 3);
		Phone.load(match);
		Phone.key(Phone.LEFT_SOFT);
		int elapsed = Phone.at(match, Phone.HALF_ELAPSED);
		Phone.waitFor(() -> Phone.at(Phone.state(), Phone.HALF_ELAPSED) > elapsed + 2048);

		// The last tick of the second half: the report gives nobody result points.
		Phone.pause();
		match = Phone.with(Phone.state(), Phone.HALVES, 1);
		Phone.load(Phone.with(match, Phone.HALF_ELAPSED, 184319));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(Phone::inMenu);
		assertEquals(0, Phone.game().totalScore);
	}
}
