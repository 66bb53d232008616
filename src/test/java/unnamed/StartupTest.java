package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void aKeyCutsTheSplashesShortThenTheLoadingBarLeadsToThePressFivePrompt() throws Exception
	{
		long start = System.currentTimeMillis();
		Player p = Player.start();
		// uncut, the splashes alone take five seconds
		assertTrue(System.currentTimeMillis() - start < 4500);
		assertEquals(3, p.top());
		assertEquals(15, p.game.loadStep);
		// the blinking prompt alternates two images of label 40
		assertEquals(2, p.game.icons.length);
		assertEquals(p.game.font.getTextWidth(p.game.strings.labels[40]) + 1, p.game.icons[1].getWidth());
	}
}
