/*
 * Checks New Game over an existing save. It first shows the label 41 warning in state 9, and the
 * right soft key goes back to the title menu. The left soft key starts a fresh case on intro
 * screen 1 at node 0, with the save flag, visible leads, progress and item flags all reset.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Player.*;

import org.junit.Test;

public class NewGameOverSaveTest
{
	@Test
	public void theWarningLeadsToAFreshCaseOrBackToTheMenu() throws Exception
	{
		Player p = Player.afterSaving();
		p.choose(1);
		assertEquals(9, p.top());
		assertArrayEquals(p.game.font.wrapText(p.game.strings.labels[41], 107, (byte) 2), p.game.lines);
		p.press(SOFT_RIGHT);
		assertEquals(5, p.top());
		p.choose(1);
		p.press(SOFT_LEFT);
		assertEquals(10, p.top());
		assertEquals(1, p.screen());
		assertEquals(0, p.game.gameState.currentNode);
		assertFalse(p.game.gameState.hasSave);
		assertEquals(0, p.game.gameState.countVisible());
		assertEquals(0, p.game.gameState.getProgress());
		assertEquals(0, p.game.gameState.nodes[0].getItems()[0].getFlagCount());
	}
}
