import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchPlayTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void theCarriersShotMovesTheBallAndAGoalCountsForTheSideAttackingThatEnd() {
		Phone.newMatch(0);
		Phone.pause();
		// The human side's slot 4 carries a plain ball, facing the end side 0 attacks (y = 0),
		// while the other side pauses.
		byte[] match = Phone.with(Phone.state(), Phone.BALL_CARRIER, 4);
		match = Phone.with(match, Phone.team(0, 9), 4);
		match = Phone.with(match, Phone.team(0, 1), 0);
		match = Phone.with(match, Phone.player(4, 4), 0);
		match = Phone.with(match, Phone.SHOT_TYPE, 4);
		match = Phone.with(match, Phone.team(1, 1), 5);
		match = Phone.with(match, Phone.team(1, 3), 2048);
		match = Phone.with(match, Phone.team(1, 5), 0);
		match[Phone.AIRBORNE] = 0;
		Phone.load(match);
		Phone.key(Phone.LEFT_SOFT);
		Phone.keys().keyPressed('5');
		Phone.sleep(300);
		Phone.keys().keyReleased('5');
		Phone.waitFor(() -> Phone.at(Phone.state(), Phone.BALL_CARRIER) == -1 && Phone.at(Phone.state(), Phone.VEL_Y) < 0);

		// A loose ball rolling over the y = 0 line inside the goal mouth, with both sides pausing
		// and the keeper of that end away from it.
		Phone.pause();
		match = Phone.state();
		int[] goals = {Phone.at(match, Phone.team(0, 2)), Phone.at(match, Phone.team(1, 2))};
		match = Phone.with(match, Phone.BALL_CARRIER, -1);
		match = Phone.with(match, Phone.BALL_X, 8192);
		match = Phone.with(match, Phone.BALL_Y, 60);
		match = Phone.with(match, Phone.VEL_X, 0);
		match = Phone.with(match, Phone.VEL_Y, -5000);
		match = Phone.with(match, Phone.BALL_SPEED, 5000);
		for (int side = 0; side < 2; side++) {
			match = Phone.with(match, Phone.team(side, 1), 5);
			match = Phone.with(match, Phone.team(side, 3), 4096);
			match = Phone.with(match, Phone.team(side, 5), 0);
		}
		match = Phone.with(match, Phone.player(5, 0), 18000);
		match = Phone.with(match, Phone.player(5, 1), 0);
		match[Phone.AIRBORNE] = 0;
		Phone.load(match);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.at(Phone.state(), Phone.GAME_STATE) == 19);
		match = Phone.state();
		assertEquals(goals[0] + 1, Phone.at(match, Phone.team(0, 2)));
		assertEquals(goals[1], Phone.at(match, Phone.team(1, 2)));
		// The goal's title gives way to the scorers' celebration.
		Phone.waitFor(() -> Phone.at(Phone.state(), Phone.GAME_STATE) == 7);
	}
}
