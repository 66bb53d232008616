/*
 * Tests ResourceLoader's record store round trip and its failure on a missing resource, and
 * PngFrameReader's rebuild of the frames in c.img, all on one MIDlet started for the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest
{
	private static Player p;

	@BeforeClass
	public static void start() throws Exception
	{
		p = Player.start();
	}

	@Test
	public void aRecordIsReadBackAsWrittenAndAMissingResourceFails() throws Exception
	{
		// Three bytes written to record 2 read back unchanged, followed by the end of the stream
		// (-1).
		p.game.strings.writeRecord(new byte[] {1, 2, 3}, 2);
		DataInputStream in = p.game.strings.readRecord(2);
		byte[] back = new byte[3];
		in.readFully(back);
		assertArrayEquals(new byte[] {1, 2, 3}, back);
		assertEquals(-1, in.read());

		// readResource is private, so it is reached by reflection, and the IllegalStateException
		// it throws arrives wrapped in InvocationTargetException.
		Method read = ResourceLoader.class.getDeclaredMethod("readResource", new Class[] {String.class});
		read.setAccessible(true);
		try
		{
			read.invoke(p.game.strings, new Object[] {"missing"});
		}
		catch (InvocationTargetException e)
		{
			assertTrue(e.getCause() instanceof IllegalStateException);
			return;
		}
		// This line is reached only when the call returns normally.
		throw new AssertionError("a missing resource was read");
	}

	private static int pixel(Image image)
	{
		// getRGB reads the single top-left pixel, and the mask drops the alpha byte so that only
		// 0xRRGGBB is compared.
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void framesAreRebuiltAsPngsWithTheirOwnOrAGivenPalette()
	{
		Image[] frames = new PngFrameReader().loadImages(getClass().getResourceAsStream("/c.img"), null);
		assertEquals(16, frames.length);
		assertEquals(22, frames[15].getWidth());
		assertEquals(23, frames[15].getHeight());
		assertEquals(0x993333, pixel(frames[2]));

		// the font sheet in the stored palette, and in the one "fi" holds for style 2
		assertEquals(0xFFFFFF, pixel(p.game.strings.getImageVariant((byte) 1)));
		assertEquals(0x333333, pixel(p.game.strings.getImageVariant((byte) 2)));
	}
}
