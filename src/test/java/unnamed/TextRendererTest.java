/*
 * Tests TextRenderer's wrapping, placeholder filling and truncation against the font of one
 * started MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest
{
	private static TextRenderer font;

	@BeforeClass
	public static void start() throws Exception
	{
		font = Player.start().game.font;
	}

	/**
	 * The timeout fails the test, rather than hanging it, if wrapping never ends at the narrow
	 * widths below.
	 */
	@Test(timeout = 10000)
	public void wrapTextBreaksAtSpacesWithinTheWidthAndAtNewlines()
	{
		String text = "the quick brown fox jumps over the lazy dog again and again";
		String[] lines = font.wrapText(text, 60, (byte) 2);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], font.getTextWidth(lines[i]) <= 60);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Rejoining the lines with single spaces gives back the text, so each break falls at a
		// space and drops it.
		assertEquals(text, joined.toString());
		assertArrayEquals(new String[] {"one", "two"}, font.wrapText("one\ntwo", 60, (byte) 2));
		// Empty text gives null, not an empty array.
		assertNull(font.wrapText("", 60, (byte) 2));
		// a width that holds no more than one character gives each character a line
		assertArrayEquals(new String[] {"a", "b"}, font.wrapText("ab", 1, (byte) 2));
		assertArrayEquals(new String[] {"a", "b"}, font.wrapText("ab", 0, (byte) 2));
	}

	@Test
	public void fillPlaceholdersExpandsOnlyTheTextsOwnMarks()
	{
		// Each @ in the template takes the next value in order. An @ inside a value is not
		// expanded, and a mark past the last value stays as it is. Unused values, like "2" below,
		// are ignored.
		assertEquals("ax@byc@", font.fillPlaceholders("a@b@c@", new String[] {"x@", "y"}));
		assertEquals("a1", font.fillPlaceholders("a@", new String[] {"1", "2"}));
	}

	@Test
	public void truncateTextEndsTooLongTextsWithTheSuffix()
	{
		assertEquals("short", font.truncateText("short", 100, ".."));
		// Cut to 50 pixels, the result is a prefix of the text followed by the ".." suffix.
		String cut = font.truncateText("a rather long name for a row", 50, "..");
		assertTrue(cut.endsWith(".."));
		assertTrue(cut.length() < 28);
		assertTrue("a rather long name for a row".startsWith(cut.substring(0, cut.length() - 2)));
	}
}
