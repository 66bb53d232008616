/*
 * Checks the event message a new lead brings up on a new case.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Player.*;

import org.junit.Test;

public class EventMessageTest
{
	@Test
	public void aNewLeadIsShownAndSelectReturnsToTheAnswer() throws Exception
	{
		Player p = Player.newCase();
		// the door's question at position 3 finds lead 0
		p.choose(1);
		p.choose(0);
		p.choose(3);
		// Asking item 0 its question at position 3 opens screen 22, with label 53 followed by lead
		// 0's name, wrapped to width 111.
		assertEquals(22, p.screen());
		String message = p.game.strings.labels[53] + p.game.strings.menuItems[0];
		assertArrayEquals(p.game.font.wrapText(message, 111, (byte) 2), p.game.lines);
		// The left soft key returns to column 3 with the cursor still on that question and its
		// answer shown.
		p.press(SOFT_LEFT);
		assertEquals(2, p.screen());
		assertEquals(3, p.column());
		assertEquals(3, p.cursor());
		assertArrayEquals(p.game.gameState.getCurrentNode().getItem(1).getSubLabels(3), p.game.lines);
	}
}
