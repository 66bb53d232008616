/*
 * Checks that the right soft key on the title menu shuts the MIDlet down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

import ng.CrimeScene;

public class ExitTest
{
	@Test
	public void backOnTheTitleMenuEndsTheMidlet() throws Exception
	{
		Player p = Player.atTitleMenu();
		p.canvas.keyPressed(Player.SOFT_RIGHT);
		Field engine = CrimeScene.class.getDeclaredField("engine");
		engine.setAccessible(true);
		// The loop waits at most 200 times 20 ms for CrimeScene's static engine field to be
		// cleared, then state must be 11.
		for (int i = 0; i < 200 && engine.get(null) != null; i++)
		{
			Thread.sleep(20);
		}
		assertEquals(11, p.top());
		assertNull(engine.get(null));
	}
}
