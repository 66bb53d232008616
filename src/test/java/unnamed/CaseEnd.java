package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Player.*;

/**
 * Walks the whole case from a new game to the end text, then accuses a suspect. The verdict ends
 * the game, so each verdict has a test class, and a MIDlet, of its own.
 */
public abstract class CaseEnd
{
	private Player p;

	private void tools(int row)
	{
		p.choose(4);
		p.messages();
		p.choose(row);
		p.press(SOFT_RIGHT);
		p.messages();
		p.press(SOFT_RIGHT);
	}

	private void advance()
	{
		p.choose((((Integer) field(p.game.mainMenu, "itemCount")).intValue() & 0xFF) - 2);
		p.messages();
	}

	private void ask(int[][] questions)
	{
		for (int i = 0; i < questions.length; i++)
		{
			p.ask(questions[i][0], questions[i][1]);
		}
	}

	private void show(int[] leads)
	{
		for (int i = 0; i < leads.length; i++)
		{
			p.show(0, leads[i]);
		}
	}

	private void visit(int node)
	{
		p.enter(node);
		p.leave();
	}

	private Player solve() throws Exception
	{
		p = Player.afterStageZero();
		visit(1);
		// page 3 of the office's pages opens the bank
		p.choose(4);
		p.messages();
		p.choose(2);
		p.choose(3);
		p.press(SOFT_RIGHT);
		p.messages();
		p.press(SOFT_RIGHT);
		p.press(SOFT_RIGHT);
		p.enter(2);
		ask(new int[][] {{0, 1}, {0, 3}});
		p.leave();
		p.enter(3);
		show(new int[] {0, 1, 2, 5});
		p.leave();
		p.enter(4);
		show(new int[] {3});
		ask(new int[][] {{0, 5}, {0, 6}, {0, 8}});
		p.leave();
		p.enter(5);
		ask(new int[][] {{1, 1}});
		show(new int[] {4});
		ask(new int[][] {{0, 4}, {0, 5}});
		p.leave();
		// the solution screen makes the bar's move possible
		visit(1);
		tools(3);
		p.enter(5);
		advance();
		p.leave();
		p.enter(6);
		ask(new int[][] {{0, 1}, {1, 0}});
		p.leave();
		p.enter(7);
		ask(new int[][] {{0, 1}});
		p.leave();
		p.enter(8);
		ask(new int[][] {{0, 1}});
		show(new int[] {6});
		p.leave();
		p.enter(9);
		ask(new int[][] {{0, 0}});
		show(new int[] {4});
		ask(new int[][] {{0, 4}, {1, 0}});
		p.leave();
		p.enter(7);
		ask(new int[][] {{1, 0}, {0, 5}});
		p.leave();
		p.enter(6);
		show(new int[] {9});
		ask(new int[][] {{0, 5}});
		p.leave();
		p.enter(3);
		show(new int[] {10, 7});
		p.leave();
		visit(10);
		// hint, next lead (opens the interview room) and solution
		visit(1);
		tools(0);
		tools(1);
		tools(3);
		p.enter(10);
		advance();
		p.leave();
		p.enter(2);
		ask(new int[][] {{0, 5}});
		p.leave();
		p.enter(3);
		show(new int[] {11, 12});
		p.leave();
		visit(11);
		visit(1);
		tools(3);
		assertEquals(100, p.game.gameState.getProgress());
		p.enter(11);
		advance();
		// the suspect's last question
		p.ask(0, 5);
		return p;
	}

	protected void accuse(boolean right) throws Exception
	{
		solve();
		ResourceLoader strings = p.game.strings;
		Item[] suspects = p.game.gameState.collectSuspects();
		int culprit = p.game.gameState.culpritIndex();
		int suspect = right ? culprit : (culprit + 1) % suspects.length;
		assertEquals(18, p.screen());
		assertArrayEquals(p.game.font.wrapText(strings.getIntroText(12), 104, (byte) 2), p.game.lines);
		p.press(FIRE);

		assertEquals(19, p.screen());
		assertEquals(suspects.length, p.game.options.length);
		// the right soft key opens the file of the suspect under the cursor
		for (int i = 0; i < suspect; i++)
		{
			p.press(DOWN);
		}
		p.press(SOFT_RIGHT);
		assertEquals(20, p.screen());
		assertArrayEquals(p.game.font.wrapText(strings.getString(suspect), 104, (byte) 2), p.game.lines);
		p.press(SOFT_RIGHT);
		assertEquals(19, p.screen());

		p.choose(suspect);
		assertEquals(21, p.screen());
		String text = strings.labels[right ? 69 : 70] + p.game.font.fillPlaceholders(strings.labels[71],
				new String[] {suspects[culprit].label, strings.getString(culprit)});
		assertArrayEquals(p.game.font.wrapText(text, 104, (byte) 2), p.game.lines);

		// the case is reset, the save dropped, and the title menu returns
		p.press(FIRE);
		assertEquals(5, p.top());
		assertEquals(strings.labels[1], p.game.options[0]);
		assertEquals(0, p.game.gameState.getProgress());
		assertFalse(new GameState(p.game).hasSave);
		assertEquals(0, p.game.gameState.nodes[1].type);
	}
}
