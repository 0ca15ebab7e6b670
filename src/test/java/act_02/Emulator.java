package act_02;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts act_02.Start once inside MicroEmulator (Headless, the emulator's own MIDlet class loader)
 * and lets tests press keys and read the game's fields. The game's classes come from the
 * emulator's class loader, so they are reached by reflection.
 */
final class Emulator
{
	private static boolean started;
	/** What the game printed (System.out, which the emulator turns into log events). */
	static final StringBuffer printed = new StringBuffer();

	static synchronized Object screen() throws Exception
	{
		if( !started )
		{
			started = true;
			Headless.main( new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "act_02.Start" } );
			Logger.addAppender( new LoggerAppender()
			{
				public void append( LoggingEvent event )
				{
					if( event.getLocation() != null && event.getLocation().getClassName().startsWith( "act_02." ) )
					{
						printed.append( event.getMessage() ).append( '\n' );
					}
				}
			} );
		}
		for( int i = 0; i < 200; i++ )
		{
			Displayable current = display() == null ? null : display().getCurrent();
			if( current != null && current.getClass().getName().equals( "act_02.GameScreen" ) )
			{
				return current;
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "GameScreen is not shown" );
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void press( int keyCode ) throws Exception
	{
		display().keyPressed( keyCode );
		frames( 2 );
		display().keyReleased( keyCode );
		frames( 2 );
	}

	static void frames( int n ) throws Exception
	{
		Thread.sleep( 70L * n );
	}

	/** Reads a field of the screen (or, with a Class, a static one); a dotted name walks objects. */
	static Object get( Object target, String name ) throws Exception
	{
		for( String part : name.split( "\\." ) )
		{
			target = field( target, part ).get( target instanceof Class ? null : target );
		}
		return target;
	}

	static int getInt( Object target, String name ) throws Exception
	{
		return ( ( Number ) get( target, name ) ).intValue();
	}

	static void set( Object target, String name, Object value ) throws Exception
	{
		field( target, name ).set( target instanceof Class ? null : target, value );
	}

	private static Field field( Object target, String name ) throws Exception
	{
		for( Class<?> c = target instanceof Class ? ( Class<?> ) target : target.getClass(); c != null; c = c.getSuperclass() )
		{
			try
			{
				Field field = c.getDeclaredField( name );
				field.setAccessible( true );
				return field;
			}
			catch( NoSuchFieldException ex )
			{
			}
		}
		throw new NoSuchFieldException( name );
	}

	/** A class of the game, as the emulator loaded it. */
	static Class<?> gameClass( String name ) throws Exception
	{
		return Class.forName( "act_02." + name, true, screen().getClass().getClassLoader() );
	}

	/** Waits until the screen's field (a number or a flag) has the value, up to a few seconds. */
	static void waitFor( String name, Object value ) throws Exception
	{
		Object now = null;
		for( int i = 0; i < 400; i++ )
		{
			now = get( screen(), name );
			if( now instanceof Number ? ( ( Number ) now ).intValue() == ( ( Number ) value ).intValue() : value.equals( now ) )
			{
				return;
			}
			Thread.sleep( 40 );
		}
		throw new AssertionError( name + " is " + now + ", not " + value );
	}

	static Object call( Object target, String method, Object... args ) throws Exception
	{
		for( Class<?> c = target instanceof Class ? ( Class<?> ) target : target.getClass(); c != null; c = c.getSuperclass() )
		{
			for( Method m : c.getDeclaredMethods() )
			{
				if( m.getName().equals( method ) && m.getParameterTypes().length == args.length )
				{
					m.setAccessible( true );
					return m.invoke( target instanceof Class ? null : target, args );
				}
			}
		}
		throw new NoSuchMethodException( method );
	}

	/** From the logos as a player: music off, new game, skip the prologue, wait for level 0. */
	static Object toLevel() throws Exception
	{
		Object screen = screen();
		waitFor( "state", 1 );
		press( '8' );
		press( '5' );
		waitFor( "state", 2 );
		press( '5' );
		waitFor( "state", 7 );
		press( '*' );
		waitFor( "state", 5 );
		waitFor( "subState", 2 );
		return screen;
	}

	/** Holds a key down for n frames, then releases it. */
	static void hold( int keyCode, int n ) throws Exception
	{
		display().keyPressed( keyCode );
		frames( n );
		display().keyReleased( keyCode );
		frames( 2 );
	}

	/** Puts the player just left of the gate and walks right into it. */
	static void walkIntoGate() throws Exception
	{
		int[] gate = ( int[] ) call( screen(), "getExitArea" );
		set( get( screen(), "player" ), "posX", gate[ 0 ] - 30 );
		hold( '6', 15 );
	}

	/** Loads a level from a running one, as the given partner, with all partners owned. */
	static Object toStage( int level, int partner ) throws Exception
	{
		Object screen = screen();
		set( screen, "saveFlags", new byte[] { 1, 1, 1 } );
		set( screen, "actorIndex", ( byte ) partner );
		set( screen, "player", null );
		call( screen, "startLevel", level );
		waitFor( "state", 5 );
		frames( 3 );
		return screen;
	}

	/** Puts the player's feet at (x, y). */
	static void place( int x, int y ) throws Exception
	{
		Object player = get( screen(), "player" );
		set( player, "posX", x );
		set( player, "prevX", x );
		set( player, "posY", y );
		set( player, "prevY", y );
	}

	/** The i-th sprite of one of the screen's arrays. */
	static Object sprite( String array, int i ) throws Exception
	{
		return ( ( Object[] ) get( screen(), array ) )[ i ];
	}
}
