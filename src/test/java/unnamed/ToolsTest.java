/*
 * Drives a player from after stage zero to screen 10 and walks the menu options 0 to 4 in order,
 * backing out of each with SOFT_RIGHT and checking the screen and text, then leaves to screen 3.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Player.*;

import org.junit.Test;

public class ToolsTest
{
	@Test
	public void theToolsOfTheOfficeOpenAndDoneStepsBack() throws Exception
	{
		Player p = Player.afterStageZero();
		p.enter(1);
		p.leave();
		p.choose(4);
		p.messages();
		assertEquals(10, p.screen());
		ResourceLoader strings = p.game.strings;
		// Expected text for both empty screens, wrapped with the game's font at width 108 so whole
		// line arrays compare.
		String[] nothing = p.game.font.wrapText(strings.labels[48], 108, (byte) 2);

		// hint and next lead have nothing to say this early
		p.choose(0);
		assertEquals(12, p.screen());
		assertArrayEquals(nothing, p.game.lines);
		p.press(SOFT_RIGHT);
		p.choose(1);
		assertEquals(13, p.screen());
		assertArrayEquals(nothing, p.game.lines);
		p.press(SOFT_RIGHT);

		// pages: page 3 opens the bank
		p.choose(2);
		assertEquals(14, p.screen());
		// One option per four pages entries: sixteen entries would give four options.
		assertEquals(strings.getMenuPages().length / 4, p.game.options.length);
		p.choose(3);
		assertEquals(16, p.screen());
		assertEquals(strings.labels[50] + " " + strings.getMenuPages()[13], p.game.lines[0]);
		p.press(SOFT_RIGHT);
		assertEquals(2, p.messages().size());
		// Closing the page yields two messages and sets node 4 to type 1.
		assertEquals(1, p.game.gameState.nodes[4].type);
		p.press(SOFT_RIGHT);
		assertEquals(10, p.screen());

		// no solution yet
		p.choose(3);
		assertEquals(15, p.screen());
		assertArrayEquals(p.game.font.wrapText(strings.labels[49], 108, (byte) 2), p.game.lines);
		p.press(SOFT_RIGHT);

		// the progress bar counts up to the percentage
		p.choose(4);
		assertEquals(17, p.screen());
		int progress = p.game.gameState.getProgress();
		// Forty settle steps let the bar count reach the percentage before it is read.
		for (int i = 0; i < 40; i++)
		{
			p.settle();
		}
		assertEquals(progress, ((Integer) Player.field(p.game.mainMenu, "selected")).intValue());
		p.press(SOFT_RIGHT);
		assertEquals(10, p.screen());
		p.press(SOFT_RIGHT);
		assertEquals(3, p.screen());
	}
}
