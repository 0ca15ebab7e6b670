/*
 * Calls each load method of the screen's loader and of the GameLoader class by reflection. It then
 * runs the loader as a Runnable once for each of the 28 stages on the test thread. Finally it
 * checks that nothing but stack-size lines was printed and that every data table and image array
 * is filled.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceTest
{
	@Test
	public void everyLoaderFindsItsTablesImagesAndMusic() throws Exception
	{
		Object screen = Emulator.screen();
		Emulator.waitFor( "state", 1 );
		Object loader = Emulator.get( screen, "loader" );
		Class<?> data = Emulator.gameClass( "GameLoader" );
		// Empties the shared output, so only what these loads print is checked.
		Emulator.printed.setLength( 0 );
		Emulator.set( data, "loadStep", 2 );
		for( String name : new String[] { "loadDrawData", "loadPersonData", "loadOtherData", "loadLogoImages", "loadLogoNew", "loadMenuImages",
			"loadGmImagesAll", "loadSpriteImages", "loadTellImages", "loadSelectImages", "loadOverImage", "loadWinImage",
			"loadMusicOne", "loadMusicTwo" } )
		{
			Emulator.call( loader, name );
		}
		Emulator.call( data, "loadStringData" );
		Emulator.call( data, "loadDialogImages" );
		// every level's images, map and objects, as the loading thread reads them
		for( int level = 0; level < 28; level++ )
		{
			// run() reads the stage named by nextStage and must end with the static loaded flag
			// set.
			Emulator.set( screen, "nextStage", ( byte ) level );
			( ( Runnable ) loader ).run();
			assertTrue( ( Boolean ) Emulator.get( data, "loaded" ) );
		}
		// Uses the same filter as LevelTest: every printed line except the "==>sp = n" ones counts
		// as an error.
		assertEquals( "", Emulator.printed.toString().replaceAll( "=+>sp = \\d+\\s*", "" ) );
		for( String table : new String[] { "characterFrames", "spriteFrames", "imageParts", "spriteAnimations", "borderSizes", "borderOffsets", "bodyIndexes",
			"bodyFrames", "bodyRects", "boxOffsets", "boxSizes", "characterAnimations", "demoScripts", "handScripts", "phaseScripts",
			"formTable", "enemyTable", "actionFrameSets", "bossTable", "otherData", "names" } )
		{
			assertNotNull( table, Emulator.get( data, table ) );
		}
		for( String images : new String[] { "spriteImages", "tileImages", "gmImages", "menuImages", "selectImages", "dialogImages", "overImages" } )
		{
			// Every element must be non-null, not just the array, so one image that failed to load
			// fails the test.
			for( Object image : ( Object[] ) Emulator.get( screen, images ) )
			{
				assertNotNull( images, image );
			}
		}
		assertNotNull( Emulator.get( screen, "digitImage" ) );
	}
}
