/*
 * Checks that saving from the PDA menu returns to the title menu with label 0 first. It also
 * checks that a new GameState, read from the record store, holds the save, the found lead and the
 * item's flag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void savingOnThePdaMenuReturnsToTheTitleMenuWithContinueAndKeepsTheCase() throws Exception
	{
		Player p = Player.afterSaving();
		assertEquals(5, p.top());
		assertEquals(p.game.strings.labels[0], p.game.options[0]);
		// read back from the record store, as after a restart
		GameState saved = new GameState(p.game);
		assertTrue(saved.hasSave);
		assertArrayEquals(new String[] {p.game.strings.menuItems[1]}, saved.getVisibleNames());
		assertEquals(1, saved.getNodeAt(0).getItem(0).getFlagCount());
	}
}
