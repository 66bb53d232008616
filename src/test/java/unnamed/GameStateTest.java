/*
 * Tests GameState's rules on a GameState of its own, built from the running game's controller, so
 * that play elsewhere does not touch it. Each test drains the events a step leaves through
 * history() and compares them with values built by entry(), which packs an event kind in the upper
 * 16 bits and its value in the lower 16.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules on a fresh case of their own, beside the running game. */
public class GameStateTest
{
	private static GameController game;
	private GameState state;

	@BeforeClass
	public static void start() throws Exception
	{
		// One MIDlet start serves every test in the class, and only the GameState is rebuilt
		// before each test.
		game = Player.start().game;
	}

	@Before
	public void freshCase()
	{
		state = new GameState(game);
	}

	private Vector history()
	{
		Vector entries = new Vector();
		// The loop stops at the first 0 that popHistory returns, so a 0 is never collected.
		for (int entry = state.popHistory(); entry != 0; entry = state.popHistory())
		{
			entries.addElement(new Integer(entry));
		}
		return entries;
	}

	private static Integer entry(int kind, int value)
	{
		// For example, entry(4, 3) is 0x40003, the same packing describeEntry reads.
		return new Integer((kind << 16) + value);
	}

	/** Asks an item on stage 0 its question at a position; all of stage 0's are open. */
	private void findOnStageZero(int item, int position)
	{
		// completeStep and applyChoice are called with stage 0 made current here.
		state.currentNode = 0;
		state.completeStep();
		state.applyChoice(position, state.nodes[0].getItems()[item]);
	}

	@Test
	public void aLeadIsConfirmedOnlyOnceShownAtTheLabAndWithItsPlaceFound()
	{
		findOnStageZero(1, 3);
		findOnStageZero(0, 2);
		assertEquals(2, state.countVisible());
		// This drops the events of the two finds above, so the sizes checked later count only the
		// steps under test.
		history();
		String[][] replies = game.strings.wrappedText;
		Item chief = state.nodes[3].getItems()[0];

		// the bar is found, but lead 0 has not been to the lab
		state.nodes[5].type = 1;
		state.currentNode = 5;
		state.completeStep();
		assertEquals(0, history().size());

		state.currentNode = 3;
		// Showing lead 0 to the chief at node 3 gives the first reply and records kind 4 with
		// value 3. Showing it a second time gives the second-to-last reply.
		assertArrayEquals(replies[0], state.resolveTarget(0, chief));
		assertEquals(entry(4, 3), history().elementAt(0));
		assertArrayEquals(replies[replies.length - 2], state.resolveTarget(0, chief));
		// lead 1's place, the station, is not found yet
		assertArrayEquals(replies[0], state.resolveTarget(1, chief));
		assertEquals(0, history().size());
		// Once node 7 is found, completing the step there leaves two events.
		state.nodes[7].type = 1;
		state.currentNode = 7;
		state.completeStep();
		assertEquals(2, history().size());
	}

	@Test
	public void advancingNeedsTheSolutionScreenAndWorksOnce()
	{
		// Without the solution screen, tryAdvance on nodes 0, 5 and 11 records kind 3 messages
		// with values 60, 56 and 57.
		state.currentNode = 0;
		state.tryAdvance();
		assertEquals(entry(3, 60), history().elementAt(0));
		state.currentNode = 5;
		state.tryAdvance();
		assertEquals(entry(3, 56), history().elementAt(0));
		state.currentNode = 11;
		state.tryAdvance();
		assertEquals(entry(3, 57), history().elementAt(0));

		// With node 5's type set to 2, the options list is menuLabels[0] alone. tryAdvance there
		// records kind 2 value 6 and kind 5 value 9 and sets the node's forced flag, and a second
		// try records kind 3 value 59.
		state.nodes[5].type = 2;
		assertArrayEquals(new String[] {game.strings.menuLabels[0]}, state.getOptions());
		state.currentNode = 5;
		state.tryAdvance();
		Vector events = history();
		assertTrue(events.contains(entry(2, 6)));
		assertTrue(events.contains(entry(5, 9)));
		assertTrue(state.getCurrentNode().forced);
		state.tryAdvance();
		assertEquals(entry(3, 59), history().elementAt(0));
	}

	@Test
	public void eachKindOfEventHasItsText()
	{
		ResourceLoader strings = game.strings;
		// The first two arrays of loadTexts() supply the two strings filled into label 62.
		String[][] texts = new String[][] {(String[]) strings.loadTexts()[0], (String[]) strings.loadTexts()[1]};
		// Kinds 1 and 2 prefix labels 54 and 53 to a lead name, and kind 3 is a bare label. Kind 4
		// fills label 62 with the value's entry of each text array, and kind 5 fills label 72 with
		// a node's name. An entry of 0 gives the empty string.
		assertEquals(strings.labels[54] + strings.menuItems[2], state.describeEntry(0x10002));
		assertEquals(strings.labels[53] + strings.menuItems[2], state.describeEntry(0x20002));
		assertEquals(strings.labels[60], state.describeEntry(0x3003C));
		assertEquals(game.font.fillPlaceholders(strings.labels[62], new String[] {texts[0][5], texts[1][5]}),
				state.describeEntry(0x40005));
		assertEquals(game.font.fillPlaceholders(strings.labels[72], new String[] {state.nodes[4].name}),
				state.describeEntry(0x50004));
		assertEquals("", state.describeEntry(0));
	}
}
