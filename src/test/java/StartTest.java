/*
 * Checks that after start the app's menu is the shown screen, listing New game, Demo and Exit,
 * sharing texts and images with the loaded game, whose match can already be saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void theMainMenuComesUpOverTheLoadedGame() {
		assertSame(Phone.app(), Phone.current());
		assertArrayEquals(new String[] {"New game", "Demo", "Exit"}, Phone.app().menuItems);
		assertSame(Phone.app().texts, Phone.game().texts);
		assertEquals(14, Phone.game().bumperFrames[3][1].getWidth());
		assertSame(Phone.game().bumperFrames[0][0], Phone.app().icons[0]);
		assertNotNull("init allocated the match", Phone.game().saveGame(Phone.gauge()));
		// The selected item is inverted: item colour behind, background colour on the other rows.
		Image menu = Phone.screen(Phone.app());
		int rowHeight = Phone.app().font.getHeight() + 2;
		// Three rows of font height plus 2 are centred vertically, so top is where the first,
		// selected row begins.
		int top = (Phone.app().getHeight() - 3 * rowHeight) / 2;
		assertEquals(0x000000, Phone.pixel(menu, 2, top + 1));
		assertEquals(0xffffff, Phone.pixel(menu, 2, top + rowHeight + 1));
	}
}
