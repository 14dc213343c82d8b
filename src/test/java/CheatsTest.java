/*
 * Checks cheat digits typed on the pause menu: one digit string must leave the paused match
 * unchanged, and another must end the match once play resumes.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheatsTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void bscheatftEndsTheMatchAndAWrongCodeChangesNothing() {
		Phone.newMatch(0);
		Phone.pause();
		byte[] paused = Phone.state();
		Phone.type("272432899");
		// These nine digits complete no cheat, so the saved state must not change by a single
		// byte.
		assertArrayEquals(paused, Phone.state());
		Phone.type("272432838");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.at(Phone.state(), Phone.HALVES) == 2 && Phone.at(Phone.state(), Phone.GAME_STATE) == 17);
	}
}
