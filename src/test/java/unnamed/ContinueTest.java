/*
 * Checks that the first title entry after a save resumes play on the map screen (4) at node 0 with
 * one visible lead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueOpensTheMapOfTheSavedCase() throws Exception
	{
		Player p = Player.afterSaving();
		p.choose(0);
		assertEquals(10, p.top());
		assertEquals(4, p.screen());
		assertEquals(0, p.game.gameState.currentNode);
		assertEquals(1, p.game.gameState.countVisible());
	}
}
