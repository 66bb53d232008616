/*
 * Tests the title menu's three entries, its wrapping cursor and the two help screens, on one
 * MIDlet opened at the menu for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the title menu of one running MIDlet. */
public class TitleMenuTest
{
	private static Player p;

	@BeforeClass
	public static void start() throws Exception
	{
		p = Player.atTitleMenu();
	}

	@Test
	public void fiveOpensTheMenuWhichWrapsAndOpensItsEntries()
	{
		assertEquals(5, p.top());
		String[] labels = p.game.strings.labels;
		assertArrayEquals(new String[] {labels[1], labels[2], labels[3]}, p.game.options);
		// Up from entry 0 wraps to entry 2, and down from entry 2 wraps back to entry 0.
		p.press(UP);
		assertEquals(2, p.cursor());
		p.press(DOWN);
		assertEquals(0, p.cursor());
		p.press(DOWN);
		// The left soft key opens the entry under the cursor, here entry 1, which leads to help
		// state 7.
		p.press(SOFT_LEFT);
		assertEquals(7, p.top());
		p.press(SOFT_RIGHT);
		assertEquals(5, p.top());
	}

	@Test
	public void helpTitlesScrollAndCancelReturnsToTheMenu()
	{
		p.choose(1);
		assertEquals(7, p.top());
		assertArrayEquals(p.game.strings.getHelpTitles(), p.game.lines);
		scrolls();
	}

	@Test
	public void helpTextsScrollAndCancelReturnsToTheMenu()
	{
		p.choose(2);
		assertEquals(8, p.top());
		assertArrayEquals(p.game.strings.getHelpTexts(), p.game.lines);
		scrolls();
	}

	private void scrolls()
	{
		// Both help tests share this check. Down scrolls to a positive offset, and a second down
		// never lowers it. Two ups return to 0, and the right soft key goes back to the menu.
		p.press(DOWN);
		int offset = p.game.scrollOffset;
		assertTrue(offset > 0);
		p.press(DOWN);
		assertTrue(p.game.scrollOffset >= offset);
		p.press(UP);
		p.press(UP);
		assertEquals(0, p.game.scrollOffset);
		p.press(SOFT_RIGHT);
		assertEquals(5, p.top());
	}
}
