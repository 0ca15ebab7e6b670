/*
 * Selects the sixth main-menu entry from the first screen, then checks that the game screen stops
 * running and is no longer the one displayed.
 */
package act_02;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitInTheMainMenuEndsTheMidlet() throws Exception
	{
		Object screen = Emulator.screen();
		Emulator.waitFor( "state", 1 );
		Emulator.press( MenuTest.SELECT );
		Emulator.waitFor( "state", 2 );
		MenuTest.down( 5 );
		Emulator.press( MenuTest.SELECT );
		Emulator.frames( 5 );
		assertFalse( ( Boolean ) Emulator.get( screen, "running" ) );
		assertFalse( screen == Emulator.display().getCurrent() );
	}
}
