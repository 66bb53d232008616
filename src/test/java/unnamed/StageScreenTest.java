package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class StageScreenTest
{
	@Test
	public void questionsLeadsTheAdvanceEntryTheWayBackAndTheWayOut() throws Exception
	{
		Player p = Player.newCase();
		assertEquals(2, p.screen());
		Item victim = p.game.gameState.getCurrentNode().getItem(0);
		assertEquals(Player.join(victim.getSubLabels(2)), p.ask(0, 2));

		// a lead found here is offered once the stage screen is entered again; stage 0 has no use
		// for it and gives one of the four stock replies
		p.leave();
		p.enter(0);
		String reply = p.show(0, 1);
		String[][] replies = p.game.strings.wrappedText;
		Vector stock = new Vector();
		for (int i = replies.length - 6; i < replies.length - 2; i++)
		{
			stock.addElement(Player.join(replies[i]));
		}
		assertTrue(reply, stock.contains(reply));

		// the entry before the last asks to advance; stage 0 has nothing to advance
		p.choose(3);
		assertEquals(Arrays.asList(p.game.strings.labels[60]), p.messages());

		// the last entries of columns 3 and 2 step back a column, and so does the right soft key
		p.choose(0);
		p.choose(0);
		assertEquals(3, p.column());
		p.choose(victim.getMask());
		assertEquals(2, p.column());
		p.choose(2);
		assertEquals(1, p.column());
		p.choose(0);
		p.press(SOFT_RIGHT);
		assertEquals(1, p.column());

		p.leave();
		assertEquals(3, p.screen());
		String[] labels = p.game.strings.labels;
		assertArrayEquals(new String[] {labels[13], labels[16], labels[14], labels[15]}, p.game.options);
	}
}
