/*
 * Its only step is the inherited accuse call, passed false.
 */
package unnamed;

import org.junit.Test;

public class WrongAccusationTest extends CaseEnd
{
	@Test
	public void theWholeCaseEndsInTheWrongVerdict() throws Exception
	{
		accuse(false);
	}
}
