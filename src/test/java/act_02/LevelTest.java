/*
 * Plays level 0 with key presses through the shared emulator. The tests run in name order because
 * each one continues from where the last left the game: test1 enters play through
 * Emulator.toLevel, and the rest reuse the same screen. player reads fields of the screen's player
 * object by the dotted path that Emulator.get walks. plays tells which tune was loaded last by
 * comparing byte counts with the bundled resource.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 played with the keys: it loads and shows, the player walks, jumps and falls, pause, the gate. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelTest
{
	/**
	 * Key code sent for the left soft key; in play it opens the pause menu, seen as subState 7.
	 */
	static final int LEFT_SOFT = -6;

	static int player( String field ) throws Exception
	{
		// The prefix makes Emulator.get read the screen's player object first and then its field;
		// a field that is not a Number fails the cast in getInt.
		return Emulator.getInt( Emulator.screen(), "player." + field );
	}

	/**
	 * Whether the tune GameLoader last read is res/name.mid: the two differ in size, and the emulator's
	 * resource stream still tells its size once closed (no sound line here, so the player holds no tune).
	 */
	static boolean plays( String name ) throws Exception
	{
		InputStream tune = ( InputStream ) Emulator.get( Emulator.screen(), "loader.musicStream" );
		// A stream opened here has read nothing yet, so available() gives the whole file size to
		// compare against the stored one.
		return tune.available() == LevelTest.class.getResourceAsStream( "/res/" + name + ".mid" ).available();
	}

	@Test
	public void test1LevelZeroLoadsWithThePlayerAtItsStart() throws Exception
	{
		// toLevel answers the music question with down and select, starts a new game, skips the
		// prologue with star and waits for subState 2.
		Object screen = Emulator.toLevel();
		assertEquals( 0, Emulator.getInt( screen, "stage" ) );
		assertEquals( 40, player( "posX" ) );
		// The map is 16 pixels per column and the emulated screen is 240 wide, so this requires a
		// map wider than one screen.
		assertTrue( Emulator.getInt( screen, "mapCols" ) * 16 > 240 );
		Emulator.frames( 5 );
		// Removes lines of the form "==>sp = 123"; any other output from act_02 classes fails the
		// test.
		assertEquals( "", Emulator.printed.toString().replaceAll( "=+>sp = \\d+\\s*", "" ) );
	}

	@Test
	public void test2WalkingRightStopsAtTheStepAndTheCameraFollows() throws Exception
	{
		// 40 frames is about 2.8 s of walking, enough to reach the step, which must lie between x
		// 120 and 12 tiles (192).
		Emulator.hold( '6', 40 );
		int x = player( "posX" );
		assertTrue( x > 120 && x < 12 * 16 );
		Emulator.hold( '6', 10 );
		// Ten more frames against the step leave x unchanged, which shows the step blocks the
		// player.
		assertEquals( x, player( "posX" ) );
		assertTrue( Emulator.getInt( Emulator.screen(), "cameraX" ) > 0 );
		Emulator.hold( '4', 5 );
		assertTrue( player( "posX" ) < x );
	}

	@Test
	public void test3JumpRisesAndLandsAndDoubleJumpNeedsAbilityBitZero() throws Exception
	{
		int floor = player( "posY" );
		// abilityFlags is a static of Player2, so it is set on the class that the emulator's
		// loader produced.
		Emulator.set( Emulator.gameClass( "Player2" ), "abilityFlags", 0 );
		// With bit 0 clear, the press in mid-air must not switch the player to mode 15. The 25
		// frames afterwards (about 1.75 s) let the player fall back to the same floor.
		assertTrue( jumpTwice() != 15 );
		Emulator.frames( 25 );
		assertEquals( floor, player( "posY" ) );
		Emulator.set( Emulator.gameClass( "Player2" ), "abilityFlags", 1 );
		assertEquals( 15, jumpTwice() );
		Emulator.frames( 30 );
		assertEquals( floor, player( "posY" ) );
	}

	/** Jumps, checks the player rose, presses jump again in the air and gives the mode then. */
	static int jumpTwice() throws Exception
	{
		// Each frames(1) is only 70 ms, so the second press comes while the player is still
		// rising; the mode is read right after release.
		int floor = player( "posY" );
		Emulator.display().keyPressed( '2' );
		Emulator.frames( 1 );
		Emulator.display().keyReleased( '2' );
		Emulator.frames( 1 );
		assertTrue( player( "posY" ) < floor );
		Emulator.display().keyPressed( '2' );
		Emulator.frames( 1 );
		Emulator.display().keyReleased( '2' );
		return player( "animIndex" );
	}

	@Test
	public void test4PauseMenuContinuesTogglesSoundShowsHelpAndRestarts() throws Exception
	{
		Object screen = Emulator.screen();
		// The first check after pausing shows that holding right no longer moves the player.
		Emulator.press( LEFT_SOFT );
		assertEquals( 7, Emulator.getInt( screen, "subState" ) );
		int x = player( "posX" );
		Emulator.hold( '6', 5 );
		assertEquals( x, player( "posX" ) );
		Emulator.press( '8' );
		// Down and select toggles soundMuted to true; the loaded tune stays music2, so muting does
		// not swap the stream.
		Emulator.press( '5' );
		Emulator.waitFor( "soundMuted", true );
		assertTrue( plays( "music2" ) );
		Emulator.press( '8' );
		Emulator.press( '5' );
		// The next entry opens help (state 4); two selects page through it back to state 5, still
		// paused.
		Emulator.waitFor( "state", 4 );
		Emulator.press( '5' );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 5 );
		assertEquals( 7, Emulator.getInt( screen, "subState" ) );
		for( int i = 0; i < 3; i++ )
		{
			Emulator.press( '8' );
		}
		// Three downs and select restarts the level, which puts the player back at the start x of
		// 40.
		Emulator.press( '5' );
		Emulator.waitFor( "subState", 2 );
		assertEquals( 40, player( "posX" ) );
		Emulator.press( LEFT_SOFT );
		// The pause menu reopens, and select with no downs continues play (subState 2).
		Emulator.press( '5' );
		assertEquals( 2, Emulator.getInt( screen, "subState" ) );
	}

	@Test
	public void test5TheGateLoadsTheNextLevel() throws Exception
	{
		Object screen = Emulator.screen();
		// The clear screen (state 9) is followed by state 10 after select; BACK from there goes to
		// the main menu, and its second entry resumes at stage 1.
		Emulator.walkIntoGate();
		Emulator.waitFor( "state", 9 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 10 );
		Emulator.press( -7 );
		Emulator.waitFor( "state", 2 );
		Emulator.press( '8' );
		Emulator.press( '5' );
		Emulator.waitFor( "stage", 1 );
		Emulator.waitFor( "subState", 2 );
		assertEquals( 40, player( "posX" ) );
		// Loading stage 1 resets goalReached, and the level's tune is music2 again.
		assertFalse( ( Boolean ) Emulator.get( screen, "goalReached" ) );
		assertTrue( plays( "music2" ) );
	}

	@Test
	public void test6EndGameInThePauseMenuReturnsToTheMainMenu() throws Exception
	{
		Emulator.waitFor( "state", 5 );
		Emulator.press( LEFT_SOFT );
		// Four downs in the pause menu reach its end-game entry; the main menu reloads music1.
		for( int i = 0; i < 4; i++ )
		{
			Emulator.press( '8' );
		}
		Emulator.press( '5' );
		Emulator.waitFor( "state", 2 );
		assertTrue( plays( "music1" ) );
	}
}
