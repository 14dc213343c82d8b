/*
 * Starts a match, pauses, snapshots its state, presses the right soft key to reach the menu, picks
 * Continue with key 5, then compares the resumed state's team and half fields with the snapshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveContinueTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void continueResumesTheMatchSavedOnQuitting() {
		Phone.newMatch(1);
		Phone.pause();
		byte[] saved = Phone.state();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(Phone::inMenu);
		assertEquals("Continue", Phone.app().menuItems[0]);
		Phone.key('5');
		Phone.waitFor(Phone::inMatch);
		byte[] continued = Phone.state();
		int[] fields = {Phone.CONTROLLED_TEAM, Phone.team(0, 7), Phone.team(1, 7), Phone.team(0, 2), Phone.team(1, 2), Phone.HALVES};
		for (int i = 0; i < fields.length; i++) {
			assertEquals(Phone.at(saved, fields[i]), Phone.at(continued, fields[i]));
		}
		// The elapsed half time may only move forward, by less than 2048, between snapshot and
		// resume.
		int played = Phone.at(continued, Phone.HALF_ELAPSED) - Phone.at(saved, Phone.HALF_ELAPSED);
		assertTrue(played >= 0 && played < 2048);
	}
}
