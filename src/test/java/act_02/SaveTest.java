/*
 * Plays one game on from the clear of level 0, in name order, because each test relies on the
 * stage and menus the previous one left. The tests cover upgrades, the map and continue, the three
 * game-over choices, and the win screen after the last stage. die empties the player's life so the
 * game-over screen (state 12) appears.
 */
package act_02;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Between levels and at the end: clear, upgrades, map, saving and continue, game over, win. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SaveTest
{
	static void die() throws Exception
	{
		Object player = Emulator.get( Emulator.screen(), "player" );
		// 99 is far above the player's hitHeight of 4, so one call ends the life.
		Emulator.call( player, "reduceLife", 99 );
		Emulator.waitFor( "state", 12 );
	}

	@Test
	public void test1ClearUpgradeAndMapLeadToTheNextLevelAndContinueResumesThere() throws Exception
	{
		Object screen = Emulator.toLevel();
		// 25 orbs pay for two upgrades: the health upgrade leaves 15 and raises maxHealth to 5,
		// and the attack upgrade raises attackPower to 2 and leaves 5.
		Emulator.set( Emulator.get( screen, "player" ), "orbCount", ( short ) 25 );
		Emulator.walkIntoGate();
		Emulator.waitFor( "state", 9 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 10 );
		Emulator.press( '5' );
		assertEquals( 5, Emulator.getInt( screen, "player.maxHealth" ) );
		assertEquals( 15, Emulator.getInt( screen, "player.orbCount" ) );
		Emulator.press( '8' );
		Emulator.press( '5' );
		assertEquals( 2, Emulator.getInt( screen, "player.attackPower" ) );
		// Two more downs reach the map entry (state 11); select loads stage 1.
		MenuTest.down( 2 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 11 );
		Emulator.press( '5' );
		Emulator.waitFor( "stage", 1 );
		Emulator.waitFor( "state", 5 );
		Emulator.press( LevelTest.LEFT_SOFT );
		MenuTest.down( 4 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 2 );
		// The stage field is set to 9 before continuing, so reaching stage 1 shows continue reads
		// the saved stage, with its 5 orbs and map flag.
		Emulator.set( screen, "stage", ( byte ) 9 );
		Emulator.press( '8' );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 5 );
		assertEquals( 1, Emulator.getInt( screen, "stage" ) );
		assertEquals( 5, Emulator.getInt( screen, "player.orbCount" ) );
		assertEquals( 1, ( ( byte[][] ) Emulator.get( screen.getClass(), "mapFlagTable" ) )[ 0 ][ 0 ] );
	}

	@Test
	public void test2GameOverContinuesTheLevelRestartsOrReturnsToTheMenu() throws Exception
	{
		Object screen = Emulator.screen();
		// The first game-over entry replays stage 1 with hitHeight 4. The second starts a new game
		// at stage 0 through the prologue. The third (two downs) returns to the main menu.
		die();
		Emulator.press( '5' );
		Emulator.waitFor( "state", 5 );
		assertEquals( 1, Emulator.getInt( screen, "stage" ) );
		assertEquals( 4, Emulator.getInt( screen, "player.hitHeight" ) );
		die();
		Emulator.press( '8' );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 7 );
		Emulator.press( '*' );
		Emulator.waitFor( "state", 5 );
		assertEquals( 0, Emulator.getInt( screen, "stage" ) );
		die();
		MenuTest.down( 2 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 2 );
	}

	@Test
	public void test3ClearingTheLastLevelShowsTheWinScreenThenTheMenu() throws Exception
	{
		Object screen = Emulator.screen();
		Emulator.press( '5' );
		Emulator.waitFor( "state", 7 );
		// After a new game starts, startLevel jumps to stage 27. Its gate leads to the win screen
		// (state 13) instead of the clear screen, and select returns to the menu.
		Emulator.call( screen, "startLevel", 27 );
		Emulator.waitFor( "state", 5 );
		Emulator.waitFor( "subState", 2 );
		Emulator.walkIntoGate();
		Emulator.waitFor( "state", 13 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 2 );
	}
}
