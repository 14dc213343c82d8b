/*
 * Saves a match, continues it, and plays out its final tick. Then checks the report's total and
 * that finishing drops the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchReportTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void theReportCountsTheBonusesThenDropsTheSaveAndReturnsToTheMenu() {
		Phone.newMatch(0);
		Phone.pause();
		// While paused, the right soft key saves the match and returns to the menu, so 5 on item 0
		// then picks Continue.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(Phone::inMenu);
		Phone.key('5');
		Phone.waitFor(Phone::inMatch);
		Phone.pause();
		// The last tick of the second half, the human side two goals up, with goal and play bonuses.
		byte[] match = Phone.with(Phone.state(), Phone.HALVES, 1);
		match = Phone.with(match, Phone.HALF_ELAPSED, 184319);
		match = Phone.with(match, Phone.team(0, 2), 2);
		match = Phone.with(match, Phone.team(1, 2), 0);
		match = Phone.with(match, Phone.POINTS, 1000);
		match = Phone.with(match, Phone.POINTS + 8, 300);
		Phone.load(match);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(Phone::inMenu);
		// The points at POINTS, the 10000 result points of a win and the 300 at POINTS + 8 add up.
		// The menu then lacks Continue because FINISH stores no match.
		assertEquals(1000 + 10000 + 300, Phone.game().totalScore);
		assertArrayEquals(new String[] {"New game", "Demo", "Exit"}, Phone.app().menuItems);
	}
}
