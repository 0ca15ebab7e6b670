/*
 * Checks that the emulated game screen opens full screen at 240 by 320 and that its progress count
 * rises after five emulated frames.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsFullScreenAndRunsTheLoop() throws Exception
	{
		Canvas screen = ( Canvas ) Emulator.screen();
		assertTrue( Emulator.display().isFullScreenMode() );
		assertEquals( 240, screen.getWidth() );
		assertEquals( 320, screen.getHeight() );
		// Folds page and timer into one number, page weighted by ten: timer 3 on page 1 gives 13.
		int frame = Emulator.getInt( screen, "timer" ) + 10 * Emulator.getInt( screen, "page" );
		Emulator.frames( 5 );
		assertTrue( Emulator.getInt( screen, "timer" ) + 10 * Emulator.getInt( screen, "page" ) > frame );
	}
}
