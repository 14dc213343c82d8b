/*
 * Starting with the third team makes side 1 the human's side, playing in team 2's colour while
 * side 0 wears another, and play still reaches open play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewMatchTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void theThirdTeamPlaysSideOneInItsColourIntoOpenPlay() {
		Phone.newMatch(2);
		byte[] match = Phone.state();
		assertEquals(1, Phone.at(match, Phone.CONTROLLED_TEAM));
		assertEquals(2, Phone.at(match, Phone.team(1, 7)));
		assertNotEquals(2, Phone.at(match, Phone.team(0, 7)));
		Phone.playUntilOpenPlay();
		assertTrue(Phone.game().isInPlay());
	}
}
