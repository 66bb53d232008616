/*
 * Tests Stage and Item on objects read from the two byte arrays below, with no running game. One
 * test saves a changed stage to a byte stream and loads it into a fresh copy. The other steps
 * isSatisfied through active items, flags, a set bit and the forced flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StageItemTest
{
	// row 0, column 0, repeatable, groups of 2 and 3 questions, base 0, weight 1, cost 2
	private static final byte[] ITEM = {0, 0, 1, 2, 2, 3, 0, 1, 2};
	// icon 4, map x 10, y 20, type 0, cell 5, override flag
	private static final byte[] STAGE = {4, 10, 20, 0, 5, 1};

	private static Item item()
	{
		Item item = new Item();
		// readFrom returns the number of bytes it consumed, here all nine of ITEM.
		assertEquals(ITEM.length, Item.readFrom(ITEM, 0, item));
		return item;
	}

	private static Stage stage(Item[] items)
	{
		Stage stage = new Stage();
		// readFields consumes all six bytes of STAGE.
		assertEquals(6, Stage.readFields(STAGE, 0, stage));
		stage.setItems(items);
		return stage;
	}

	@Test
	public void stagesAndItemsComeBackAsTheyWereSaved() throws Exception
	{
		Item[] items = {item(), item()};
		Stage stage = stage(items);
		stage.type = 2;
		stage.forced = true;
		// Enabling item 1 makes it the stage's only active item, which is why getItem(0) of the
		// copy is copies[1].
		stage.enable(1);
		// After these calls, item 1's mask reads 5 on the copy, against 2 for the untouched item
		// 0.
		items[1].setSecondSlot(1);
		items[1].enableBit(3);
		items[1].setFlag(4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		stage.save(new DataOutputStream(bytes));

		Item[] copies = {item(), item()};
		Stage copy = stage(copies);
		// The copy is built from the same bytes with its own items first, and load then restores
		// the saved state onto it.
		copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(2, copy.type);
		assertTrue(copy.forced);
		assertEquals(1, copy.getActiveCount());
		assertEquals(copies[1], copy.getItem(0));
		assertEquals(5, copies[1].getMask());
		assertTrue(copies[1].isBitSet(3));
		assertEquals(1, copies[1].getFlagCount());
		assertEquals(2, copies[0].getMask());
	}

	@Test
	public void aStageIsSatisfiedByItsActiveItemsAnswersAndLeadsAndWithItsFlagWhenForced()
	{
		Item[] items = {item(), item()};
		Stage stage = stage(items);
		// no active items: only the override flag counts
		assertFalse(stage.isSatisfied());
		stage.forced = true;
		assertTrue(stage.isSatisfied());

		stage.enable(0);
		assertFalse(stage.isSatisfied());
		// Two flags alone do not satisfy the item. With bit 7 set as well the stage passes, but
		// only while forced is true.
		items[0].setFlag(0);
		items[0].setFlag(1);
		assertFalse(stage.isSatisfied());
		items[0].enableBit(7);
		assertTrue(stage.isSatisfied());
		stage.forced = false;
		assertFalse(stage.isSatisfied());
		stage.forced = true;

		// a disabled item no longer counts
		stage.enable(1);
		// Enabling item 1, which has no flags or bits yet, fails the stage again, and disabling it
		// restores the pass.
		assertFalse(stage.isSatisfied());
		stage.disable(1);
		assertTrue(stage.isSatisfied());
	}
}
