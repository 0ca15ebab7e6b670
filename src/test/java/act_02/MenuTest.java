/*
 * Drives the screens before a level in the order a player meets them, in name order because each
 * test starts where the last left the shared game. The tests rely on the main-menu cursor being
 * back on its first entry whenever state 2 is reached: SELECT alone starts a new game, two downs
 * open settings, three help and four about.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens before a level, driven with the phone's keys in the order a player meets them. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	/**
	 * '8' and '5' are the keypad digits sent as character codes. -7 is passed for the back key and
	 * '*' for star.
	 */
	static final int DOWN = '8', SELECT = '5', BACK = -7, STAR = '*';

	@Test
	public void test1LogosLeadToTheMusicQuestionWhoseYesPlaysMusic() throws Exception
	{
		Object screen = Emulator.screen();
		Emulator.waitFor( "state", 1 );
		// wudiImages is a GameLoader static, already filled while the first screen (state 1)
		// shows.
		assertNotNull( Emulator.get( Emulator.gameClass( "GameLoader" ), "wudiImages" ) );
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 2 );
		// After SELECT on the music question, soundMuted reads true and the static volumeControl
		// exists.
		assertTrue( ( Boolean ) Emulator.get( screen, "soundMuted" ) );
		assertNotNull( Emulator.get( Emulator.gameClass( "GameScreen" ), "volumeControl" ) );
	}

	@Test
	public void test2SettingsTogglesTheMusic() throws Exception
	{
		Object screen = Emulator.screen();
		down( 2 );
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 3 );
		// Each SELECT in settings (state 3) flips soundMuted, so two presses return it to true.
		Emulator.press( SELECT );
		assertFalse( ( Boolean ) Emulator.get( screen, "soundMuted" ) );
		Emulator.press( SELECT );
		assertTrue( ( Boolean ) Emulator.get( screen, "soundMuted" ) );
		Emulator.press( BACK );
		Emulator.waitFor( "state", 2 );
	}

	@Test
	public void test3HelpPagesToTheEndAndAboutReturn() throws Exception
	{
		Object screen = Emulator.screen();
		down( 3 );
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 4 );
		Emulator.press( SELECT );
		// The first SELECT in help turns a page and stays in state 4; the second leaves help for
		// the main menu.
		assertEquals( 4, Emulator.getInt( screen, "state" ) );
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 2 );
		down( 4 );
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 6 );
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 2 );
	}

	@Test
	public void test4NewGamePlaysThePrologueAndStarSkipsToTheLoad() throws Exception
	{
		Object screen = Emulator.screen();
		Emulator.press( SELECT );
		Emulator.waitFor( "state", 7 );
		// The prologue (state 7) has bossImages[0] loaded. Star skips it, and backImage is set
		// straight away, before the level finishes loading.
		assertNotNull( ( ( Object[] ) Emulator.get( screen, "bossImages" ) )[ 0 ] );
		Emulator.press( STAR );
		assertNotNull( Emulator.get( screen, "backImage" ) );
		Emulator.waitFor( "state", 5 );
		assertEquals( 0, Emulator.getInt( screen, "stage" ) );
		assertTrue( ( Boolean ) Emulator.get( Emulator.gameClass( "GameLoader" ), "loaded" ) );
		assertNotNull( Emulator.get( screen, "tileCodes" ) );
	}

	/**
	 * Each press takes about 280 ms (two frames held, two released), so the cursor moves one entry
	 * per call.
	 */
	static void down( int times ) throws Exception
	{
		for( int i = 0; i < times; i++ )
		{
			Emulator.press( DOWN );
		}
	}
}
