/*
 * Checks rules of the match screen directly while the app stays in its menu. It covers compact
 * image decoding, side wall drawing, the half-time switch, full-time result points, text wrapping
 * and loading a short save. Edits go through saveGame's bytes and are loaded back with loadGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the match screen as the flow sets it up, while it is not shown.
 */
public class RulesTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Before
	public void newMatch() {
		// A fresh match for team 0 before each test, so one test's edits never reach the next.
		Phone.game().newGame(0, Phone.gauge());
	}

	@Test
	public void compactImagesDecodeToTheirPaletteWithEntryZeroTransparent() {
		// 3 x 2, flags: transparent entry 0, bit depth 8, palette colour type; three entries.
		byte[] compact = {0, 0, 0, 3, 0, 2, (byte) 0xc3, 3, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 1, 2, 2, 1, 0};
		Image image = ImageBank.buildPngImage(compact);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		int[] argb = new int[6];
		// Scan length 3 gives row-major order. Indices 0 and 5 use palette entry 0 and must be
		// fully transparent; 1 is opaque red, 2 and 3 opaque green.
		image.getRGB(argb, 0, 3, 0, 0, 3, 2);
		assertEquals(0, argb[0] >>> 24);
		assertEquals(0xffff0000, argb[1]);
		assertEquals(0xff00ff00, argb[2]);
		assertEquals(0xff00ff00, argb[3]);
		assertEquals(0, argb[5] >>> 24);
	}

	@Test
	public void theSideWallsAreDrawnFromTheirCompactImages() {
		// A still, loose ball on the x = 0 side line brings that wall into view.
		byte[] match = Phone.with(Phone.state(), Phone.BALL_CARRIER, -1);
		match = Phone.with(match, Phone.BALL_X, 0);
		match = Phone.with(match, Phone.BALL_Y, 20480);
		match = Phone.with(match, Phone.VEL_X, 0);
		match = Phone.with(match, Phone.VEL_Y, 0);
		Phone.load(match);
		Image screen = Image.createImage(128, 128);
		Phone.game().render(screen.getGraphics());
		int wall = 0;
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				// Palette grey 192 comes out of the 4444 pixels as 187.
				if (Phone.pixel(screen, x, y) == 0xbbbbbb) {
					wall++;
				}
			}
		}
		// More than 200 pixels of wall grey shows the wall itself was drawn, not a stray pixel of
		// that colour.
		assertTrue(wall > 200);
	}

	@Test
	public void theFirstHalfEndsWithTheEndsSwappedAndTheOtherSideRestarting() {
		byte[] match = Phone.state();
		Phone.load(Phone.with(match, Phone.HALF_ELAPSED, 184320));
		// An elapsed time of 184320 ends the half. One update starts the second half with its
		// clock at 0 and sets field 0 to 4 for side 0 and 0 for side 1.
		Phone.game().updateClock();
		byte[] second = Phone.state();
		assertEquals(1, Phone.at(second, Phone.HALVES));
		assertEquals(0, Phone.at(second, Phone.HALF_ELAPSED));
		assertEquals(4, Phone.at(second, Phone.team(0, 0)));
		assertEquals(0, Phone.at(second, Phone.team(1, 0)));
		assertEquals(16, Phone.at(second, Phone.GAME_STATE));
		// restartSide, the side of the next restart, is the one that did not start the match.
		assertEquals(1 - Phone.at(match, 652), Phone.at(second, 644));
	}

	@Test
	public void fullTimeGivesTheHumanSideItsResultPoints() {
		int[][] goalsAndPoints = {{2, 1, 10000}, {1, 1, 5000}, {0, 1, 0}};
		// A win, a draw and a loss must give 10000, 5000 and 0 at POINTS + 4, with full time at
		// game state 17.
		for (int[] result : goalsAndPoints) {
			byte[] match = Phone.with(Phone.state(), Phone.HALVES, 1);
			match = Phone.with(match, Phone.HALF_ELAPSED, 184320);
			match = Phone.with(match, Phone.team(0, 2), result[0]);
			match = Phone.with(match, Phone.team(1, 2), result[1]);
			Phone.load(match);
			Phone.game().updateClock();
			assertEquals(17, Phone.at(Phone.state(), Phone.GAME_STATE));
			assertEquals(result[2], Phone.at(Phone.state(), Phone.POINTS + 4));
		}
	}

	@Test
	public void wrapTextBreaksAtSpacesOrInsideLongWordsAndKeepsItsOwnBreaks() {
		Font font = Phone.app().font;
		int width = font.stringWidth("three four");
		String text = "one two three four five six seven\nend";
		String wrapped = Phone.app().wrapText(text, width);
		String[] lines = BaseCanvas.lines(wrapped);
		assertTrue(lines.length > 3);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
		}
		assertEquals("end", lines[lines.length - 1]);
		// Turning breaks back into spaces restores the text, since wrapping drops only the space
		// it breaks at and keeps the text's own break before end.
		assertEquals(text.replace('\n', ' '), wrapped.replace('\n', ' '));
		String word = "abcdefghijklmnopqrstuvwxyz";
		String broken = Phone.app().wrapText(word, font.stringWidth("abcde"));
		// With no space, each overlong line keeps all but its last letter, which starts the next
		// line, so no letter is lost.
		assertEquals(word, broken.replace("\n", ""));
		assertTrue(BaseCanvas.lines(broken).length > 3);
	}

	@Test
	public void aSaveTooShortToLoadStopsPartWayAndStillFillsTheGauge() {
		byte[] match = Phone.with(Phone.state(), Phone.GAME_STATE, 0);
		Gauge gauge = Phone.gauge();
		// The 100 bytes hold the first field, game state 0, but not the rest. The gauge must still
		// end at 100.
		Phone.game().loadGame(Arrays.copyOf(match, 100), gauge);
		assertEquals(100, gauge.getValue());
		assertEquals(0, Phone.at(Phone.state(), Phone.GAME_STATE));
	}
}
