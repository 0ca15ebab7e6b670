/*
 * Checks each level object kind by reloading a stage with Emulator.toStage and putting the
 * player's feet at fixed pixel positions with Emulator.place. The objects covered are gates,
 * buttons, boxes, platforms, levers, conveyors, items, bosses, enemies, traps and demos. start
 * enters play once, so toStage always finds a running level; each test then loads its own stage
 * with all partners owned, as partner 0 or 1. Sprites come by index from the screen's arrays and
 * are judged only through their fields after a number of 70 ms frames.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each level object kind in play, through its own class's rules (levels of the first chapter). */
public class ObjectsTest
{
	/**
	 * toStage loads a level from a running one, so the game must reach play before any test.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.toLevel();
	}

	/**
	 * Reads a numeric field of any sprite through Emulator.getInt.
	 */
	static int value( Object sprite, String field ) throws Exception
	{
		return Emulator.getInt( sprite, field );
	}

	@Test
	public void closedGateBlocksUntilAButtonOpensItAndItsTipShowsOnce() throws Exception
	{
		Object screen = Emulator.toStage( 0, 0 );
		Object gate = Emulator.sprite( "gates", 0 );
		// Walking right from x 520 for 12 frames must leave the player still left of the closed
		// gate.
		Emulator.place( 520, 288 );
		Emulator.hold( '6', 12 );
		assertTrue( LevelTest.player( "posX" ) < value( gate, "posX" ) );
		// Standing on the button at (481, 240) for 12 frames gives button animIndex 3 and gate
		// animIndex 0, and shows the tip (subState 8) until select.
		Emulator.place( 481, 240 );
		Emulator.frames( 12 );
		Object button = Emulator.sprite( "buttons", 0 );
		assertEquals( 3, value( button, "animIndex" ) );
		assertEquals( 0, value( gate, "animIndex" ) );
		assertEquals( 8, Emulator.getInt( screen, "subState" ) );
		Emulator.press( '5' );
		assertEquals( 2, Emulator.getInt( screen, "subState" ) );
		// Walking off lets the button return to animIndex 0. Standing on it again keeps subState
		// 2, so the tip is not shown a second time.
		Emulator.hold( '4', 12 );
		Emulator.frames( 10 );
		assertEquals( 0, value( button, "animIndex" ) );
		Emulator.place( 481, 240 );
		Emulator.frames( 12 );
		assertEquals( 2, Emulator.getInt( screen, "subState" ) );
	}

	@Test
	public void theGorillaPushesTheBoxOntoTheButton() throws Exception
	{
		// As partner 1, starting 50 pixels left of the box at its height, 30 frames of walking
		// right must push the box right. Twenty more frames let it settle on the button, which
		// then shows animIndex 3.
		Emulator.toStage( 1, 1 );
		Object box = Emulator.sprite( "chests", 0 );
		int x = value( box, "posX" );
		Emulator.place( x - 50, value( box, "posY" ) );
		Emulator.hold( '6', 30 );
		assertTrue( value( box, "posX" ) > x );
		Emulator.frames( 20 );
		assertEquals( 3, value( Emulator.sprite( "buttons", 0 ), "animIndex" ) );
	}

	@Test
	public void thePlatformMovesAndSpikesHurt() throws Exception
	{
		Emulator.toStage( 1, 0 );
		Object platform = Emulator.sprite( "paths", 0 );
		int x = value( platform, "posX" );
		Emulator.frames( 5 );
		// Five frames are enough for the first path sprite to change x.
		assertTrue( value( platform, "posX" ) != x );
		Emulator.place( 168, 288 );
		Emulator.frames( 5 );
		// Standing at (168, 288) must drop hitHeight below 4, the value the prize in the items
		// test restores.
		assertTrue( LevelTest.player( "hitHeight" ) < 4 );
	}

	@Test
	public void theGorillasLeverStartsTheLiftAndTheConveyorCarries() throws Exception
	{
		Object screen = Emulator.toStage( 2, 1 );
		Object lift = Emulator.sprite( "paths", 0 );
		// The first path sprite is a lift that starts with done set; walking right from x 270 for
		// 70 frames as partner 1 turns the lever to animIndex 4 and clears done.
		assertTrue( ( Boolean ) Emulator.get( lift, "done" ) );
		Emulator.place( 270, 288 );
		Emulator.hold( '6', 70 );
		assertEquals( 4, value( Emulator.sprite( "switches", 0 ), "animIndex" ) );
		assertFalse( ( Boolean ) Emulator.get( lift, "done" ) );
		// The lever may raise a tip (subState 8), which would hold play until select.
		if( Emulator.getInt( screen, "subState" ) == 8 )
		{
			Emulator.press( '5' );
		}
		// Ten frames at x 200 must carry the player past x 210.
		Emulator.place( 200, 288 );
		Emulator.frames( 10 );
		assertTrue( LevelTest.player( "posX" ) > 210 );
		// Two attacks on the lever flip its animIndex from 4 to 5 and back to 4.
		stomp( screen, Emulator.sprite( "switches", 0 ) );
		assertEquals( 5, value( Emulator.sprite( "switches", 0 ), "animIndex" ) );
		stomp( screen, Emulator.sprite( "switches", 0 ) );
		assertEquals( 4, value( Emulator.sprite( "switches", 0 ), "animIndex" ) );
	}

	/** The player's mode-9 attack, facing right, just left of the target. */
	static void stomp( Object screen, Object target ) throws Exception
	{
		// Putting the player 20 pixels left at the target's height puts the target inside the
		// attack's reach.
		Emulator.place( value( target, "posX" ) - 20, value( target, "posY" ) );
		Emulator.set( Emulator.get( screen, "player" ), "flags", ( byte ) 1 );
		// Emulator.call invokes the first one-argument setMode found, with the byte boxed as a
		// Byte.
		Emulator.call( Emulator.get( screen, "player" ), "setMode", ( byte ) 9 );
		Emulator.frames( 12 );
		// Dismisses a tip, if one appeared, so later frames keep playing.
		if( Emulator.getInt( screen, "subState" ) == 8 )
		{
			Emulator.press( '5' );
		}
	}

	@Test
	public void itemsFillMagicSendOrbsGiveTimeAndShieldAndPrizesHeal() throws Exception
	{
		Object screen = Emulator.toStage( 0, 0 );
		Object player = Emulator.get( screen, "player" );
		// With charge and orbCount at 0, touching the first item (offset 10 right, 20 down) sets
		// charge to 60. The orbs then arrive over 60 frames until orbCount reaches 10.
		Emulator.set( player, "charge", ( short ) 0 );
		Emulator.set( player, "orbCount", ( short ) 0 );
		Object item = Emulator.sprite( "items", 0 );
		Emulator.place( value( item, "posX" ) + 10, value( item, "posY" ) + 20 );
		Emulator.frames( 3 );
		assertEquals( 60, LevelTest.player( "charge" ) );
		Emulator.frames( 60 );
		assertEquals( 10, LevelTest.player( "orbCount" ) );
		// With hitHeight at 1, the prize at (408, 288) sets it to 4.
		Emulator.set( player, "hitHeight", ( short ) 1 );
		Emulator.place( 408, 288 );
		Emulator.frames( 3 );
		assertEquals( 4, LevelTest.player( "hitHeight" ) );

		// toStage keeps the same screen object, so screen stays valid for the next stage.
		Emulator.toStage( 2, 0 );
		// With charge already 60, the item at x 570 raises timeBonus to 60.
		Emulator.set( Emulator.get( screen, "player" ), "charge", ( short ) 60 );
		Emulator.place( 560 + 10, 288 );
		Emulator.frames( 3 );
		assertEquals( 60, Emulator.getInt( screen, "timeBonus" ) );

		Emulator.toStage( 4, 0 );
		// On stage 4, with charge 0, the item at x 310 makes the player shielded.
		Emulator.set( Emulator.get( screen, "player" ), "charge", ( short ) 0 );
		Emulator.place( 300 + 10, 288 );
		Emulator.frames( 3 );
		assertTrue( ( Boolean ) Emulator.get( screen, "player.shielded" ) );
	}

	@Test
	public void fullMagicAndKeyZeroSwitchToTheNextPartner() throws Exception
	{
		Object screen = Emulator.toStage( 0, 0 );
		// With charge at 60, key '0' starts the swap (subState 12). When it ends, partner 1 is
		// playing with spriteSet 11, and the Player2 static abilityFlags is 2, unlike the 1 that
		// allows the double jump.
		Emulator.set( Emulator.get( screen, "player" ), "charge", ( short ) 60 );
		Emulator.press( '0' );
		assertEquals( 12, Emulator.getInt( screen, "subState" ) );
		Emulator.waitFor( "subState", 2 );
		assertEquals( 1, Emulator.getInt( screen, "actorIndex" ) );
		assertEquals( 11, LevelTest.player( "spriteSet" ) );
		assertEquals( 2, Emulator.getInt( Emulator.gameClass( "Player2" ), "abilityFlags" ) );
		assertTrue( ( Boolean ) Emulator.get( screen, "player.visible" ) );
	}

	@Test
	public void theGateDemoOfLevelOneClearsItAndTheGorillaJoinsThatClearOnly() throws Exception
	{
		Object screen = Emulator.toStage( 1, 0 );
		// Only partner 0 is owned here, so the clear can be seen to add partner 1.
		Emulator.set( screen, "saveFlags", new byte[] { 1, 0, 0 } );
		Emulator.walkIntoGate();
		// The gate of stage 1 first plays a demo (subState 4). Its clear then has clearMode 1 and
		// sets saveFlags[1] to 1.
		assertEquals( 4, Emulator.getInt( screen, "subState" ) );
		Emulator.waitFor( "state", 9 );
		assertEquals( 1, Emulator.getInt( screen, "clearMode" ) );
		assertEquals( 1, ( ( byte[] ) Emulator.get( screen, "saveFlags" ) )[ 1 ] );
		Emulator.press( '5' );
		// On the upgrade screen (state 10), three downs and select reach the map (state 11);
		// select there loads stage 2.
		MenuTest.down( 3 );
		Emulator.press( '5' );
		Emulator.waitFor( "state", 11 );
		Emulator.press( '5' );
		Emulator.waitFor( "stage", 2 );
		Emulator.waitFor( "subState", 2 );
		Emulator.walkIntoGate();
		Emulator.waitFor( "state", 9 );
		// Clearing stage 2 gives clearMode -1. BACK then reaches the main menu, and a new game
		// skipped with star is played to its first gate.
		assertEquals( -1, Emulator.getInt( screen, "clearMode" ) );
		Emulator.press( '5' );
		Emulator.press( MenuTest.BACK );
		Emulator.waitFor( "state", 2 );
		Emulator.press( '5' );
		Emulator.press( MenuTest.STAR );
		Emulator.waitFor( "subState", 2 );
		Emulator.walkIntoGate();
		Emulator.waitFor( "state", 9 );
		// Clearing stage 0 of the new game must leave saveFlags[1] at 0.
		assertEquals( 0, ( ( byte[] ) Emulator.get( screen, "saveFlags" ) )[ 1 ] );
	}

	/** Arms level 5's first trap (as its button does) and holds the boss under it while it falls. */
	static void armTrapOver( Object screen, Object boss ) throws Exception
	{
		// Emulator.call finds the first two-argument activate and passes boxed Integers, which
		// invoke unboxes.
		Emulator.call( screen, "activate", 2, 0 );
		for( int i = 0; i < 20; i++ )
		{
			// Set again on every frame because the boss keeps moving by itself.
			Emulator.set( boss, "posX", 24 );
			Emulator.frames( 1 );
		}
	}

	@Test
	public void anArmedTrapFallsOnTheBossAndHurtsItAndTheBossesDefeatClearsTheLevel() throws Exception
	{
		Object screen = Emulator.toStage( 5, 0 );
		// Stage 5 is entered through a demo, so the test waits for play (subState 2) before arming
		// the trap.
		Emulator.waitFor( "subState", 2 );
		Object boss = Emulator.sprite( "actors", 0 );
		int health = value( boss, "hitHeight" );
		armTrapOver( screen, boss );
		assertTrue( value( boss, "hitHeight" ) < health );
		// With hitHeight 1 and extraCount 0, the next trap ends the boss, sets bossDefeated and
		// leads to the clear screen (state 9).
		Emulator.set( boss, "hitHeight", ( short ) 1 );
		Emulator.set( boss, "extraCount", 0 );
		armTrapOver( screen, boss );
		assertTrue( ( Boolean ) Emulator.get( screen, "bossDefeated" ) );
		Emulator.waitFor( "state", 9 );
	}

	@Test
	public void bossesMoveAndFire() throws Exception
	{
		Emulator.toStage( 3, 0 );
		Object boss = Emulator.sprite( "actors", 0 );
		int x = value( boss, "posX" );
		Emulator.frames( 40 );
		// The stage 3 boss must change x within 40 frames (about 2.8 s).
		assertTrue( value( boss, "posX" ) != x );
		Emulator.toStage( 4, 0 );
		Emulator.place( 560, 288 );
		boolean fired = false;
		// Polls for up to 60 frames and stops at the first frame where any enemy bullet is active.
		for( int i = 0; i < 60 && !fired; i++ )
		{
			Emulator.frames( 1 );
			for( Object bullet : ( Object[] ) Emulator.get( Emulator.screen(), "enemyBullets" ) )
			{
				fired |= ( Boolean ) Emulator.get( bullet, "active" );
			}
		}
		assertTrue( fired );
	}

	@Test
	public void enemiesHurtOnContact() throws Exception
	{
		Object screen = Emulator.toStage( 4, 0 );
		// From hitHeight 9, touching the first enemy (24 right, 60 down of its position) must
		// leave hitHeight at 4 after 2 frames.
		Emulator.set( Emulator.get( screen, "player" ), "hitHeight", ( short ) 9 );
		Object enemy = Emulator.sprite( "enemies", 0 );
		Emulator.place( value( enemy, "posX" ) + 24, value( enemy, "posY" ) + 60 );
		Emulator.frames( 2 );
		assertEquals( 4, LevelTest.player( "hitHeight" ) );
	}

	@Test
	public void theVanishingPlatformGoesWhenStoodOn() throws Exception
	{
		Emulator.toStage( 3, 0 );
		Object platform = Emulator.sprite( "paths", 0 );
		// The border is used as x, y, width, height: the feet go at its middle, 10 pixels above
		// its top, and after 20 frames solid must be false.
		int[] box = ( int[] ) Emulator.call( platform, "getBorder" );
		Emulator.place( box[ 0 ] + box[ 2 ] / 2, box[ 1 ] - 10 );
		Emulator.frames( 20 );
		assertFalse( ( Boolean ) Emulator.get( platform, "solid" ) );
	}

	@Test
	public void thePlayersAttackFootprintShootsTheBoss() throws Exception
	{
		Object screen = Emulator.toStage( 5, 1 );
		Emulator.waitFor( "subState", 2 );
		Object boss = Emulator.sprite( "actors", 0 );
		int health = value( boss, "hitHeight" );
		stomp( screen, boss );
		// Damage is a quarter of the health, rounded down. For example, health 20 loses 5 and
		// becomes 15.
		assertEquals( health - health / 4, value( boss, "hitHeight" ) );
		Emulator.set( boss, "hitHeight", ( short ) 3 );
		stomp( screen, boss );
		// From 3 the quarter rounds to 0, yet the boss must drop to 2, so each hit takes at least
		// one point.
		assertEquals( 2, value( boss, "hitHeight" ) );
	}

	@Test
	public void anOpeningDemoPlaysItsSceneAndReturnsToPlay() throws Exception
	{
		Object screen = Emulator.toStage( 16, 0 );
		// Stage 16 opens in a demo (subState 4). Its scene (subState 5) moves the camera past x
		// 200, and play resumes with nextScene reset to -1.
		assertEquals( 4, Emulator.getInt( screen, "subState" ) );
		Emulator.waitFor( "subState", 5 );
		Emulator.frames( 10 );
		assertTrue( Emulator.getInt( screen, "cameraX" ) > 200 );
		Emulator.waitFor( "subState", 2 );
		assertEquals( -1, Emulator.getInt( screen, "nextScene" ) );
	}
}
