/*
 * Plays CaseEnd's whole case and accuses the culprit, expecting the right verdict's text.
 */
package unnamed;

import org.junit.Test;

public class RightAccusationTest extends CaseEnd
{
	@Test
	public void theWholeCaseEndsInTheRightVerdict() throws Exception
	{
		accuse(true);
	}
}
