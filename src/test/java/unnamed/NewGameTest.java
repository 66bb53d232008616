/*
 * Checks that, with no save, the first title entry opens intro screen 1 at node 0 with intro 0
 * wrapped to width 76, and that fire moves on to stage screen 2.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void newGameWithoutASaveStartsTheCaseAtStageZeroWithItsIntro() throws Exception
	{
		Player p = Player.atTitleMenu();
		assertFalse(p.game.gameState.hasSave);
		p.choose(0);
		assertEquals(10, p.top());
		assertEquals(1, p.screen());
		assertEquals(0, p.game.gameState.currentNode);
		assertArrayEquals(p.game.font.wrapText(p.game.strings.getIntroText(0), 76, (byte) 2), p.game.lines);
		p.press(Player.FIRE);
		assertEquals(2, p.screen());
	}
}
