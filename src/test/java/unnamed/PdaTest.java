package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.*;

import org.junit.Test;

public class PdaTest
{
	@Test
	public void mapEvidenceLeadsAndItemsOpenAndDoneStepsBack() throws Exception
	{
		Player p = Player.afterStageZero();
		GameState game = p.game.gameState;
		ResourceLoader strings = p.game.strings;

		// map: the cursor starts on the current place; right reaches the office above and beyond
		p.choose(0);
		assertEquals(strings.labels[72].replace("@", game.nodes[1].name), p.messages().elementAt(0));
		assertEquals(4, p.screen());
		assertEquals(0, game.currentNode);
		p.press(RIGHT);
		assertEquals(1, game.currentNode);
		assertTrue(game.nodes[1].mapX > game.nodes[0].mapX);
		p.press(UP);
		assertEquals(1, game.currentNode);
		p.press(FIRE);
		assertEquals(1, p.screen());
		p.press(FIRE);
		p.leave();
		assertEquals(5, p.game.options.length);

		// with the flat and the lab found, left moves to the next column and up to the row above
		p.choose(0);
		p.messages();
		p.press(LEFT);
		assertEquals(3, game.currentNode);
		p.press(DOWN);
		assertEquals(0, game.currentNode);
		p.press(LEFT);
		assertEquals(2, game.currentNode);
		assertTrue(game.nodes[2].mapX < game.nodes[0].mapX);
		p.press(SOFT_RIGHT);
		assertEquals(3, p.screen());

		// evidence: the seven found on stage 0, none analysed yet
		p.choose(1);
		assertEquals(8, p.screen());
		assertEquals(14, p.game.options.length);
		p.choose(0);
		assertEquals(9, p.screen());
		assertTrue(Player.join(p.game.lines).endsWith(strings.labels[61]));
		p.press(SOFT_RIGHT);
		assertEquals(8, p.screen());
		p.press(SOFT_RIGHT);
		assertEquals(1, p.cursor());

		// leads
		p.choose(2);
		assertEquals(6, p.screen());
		String[] leads = strings.menuItems;
		assertArrayEquals(new String[] {leads[0], "***", leads[1], "***", leads[2]}, p.game.lines);
		p.press(SOFT_RIGHT);
		assertEquals(2, p.cursor());

		// items: the people of the four places found, and one's detail
		p.choose(3);
		assertEquals(7, p.screen());
		assertEquals(4, p.game.options.length);
		p.choose(0);
		assertEquals(11, p.screen());
		Item neighbour = game.activeChoices[0];
		assertEquals(strings.labels[43] + " " + neighbour.alias, p.game.lines[0]);
		assertTrue(Player.join(p.game.lines).indexOf(strings.labels[47] + " " + game.nodes[0].name) >= 0);
		p.press(SOFT_RIGHT);
		assertEquals(7, p.screen());
		p.press(SOFT_RIGHT);
		assertEquals(3, p.screen());
		assertEquals(3, p.cursor());
	}
}
