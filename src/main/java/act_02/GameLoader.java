/*
 * Loads and frees the game's images, music, map files and packed data tables, and keeps the parsed
 * tables in static fields that other classes read. A stage load runs on its own thread. startLoad
 * records a step number and starts run on the instance saved by the constructor. run drops images
 * it no longer needs, loads the stage's pictures, then parses the stage's map file and per-stage
 * object tables, and sets loaded only at the end. Each packed data file is read whole into
 * dataBuffer and walked through readPos by small big-endian readers, with beforeReadProcess
 * choosing where each table starts. The file also holds clip-and-flip draw helpers built on
 * DirectGraphics, a direction lookup over sinTable, and record-store save and load of progress.
 */
package act_02;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance, and startLoad runs that instance, so one
 * GameLoader must be constructed before the first startLoad; a later construction replaces it.
 */
public final class GameLoader implements Runnable
{
	/**
	 * A single shared MIDI player. Each loadMusic call closes the previous one before making a new
	 * one, and playMusic and stopMusic act on whatever is stored here.
	 */
	private static Player player;
	/**
	 * Level passed to VolumeControl.setLevel after every music load, on that control's 0 to 100
	 * scale.
	 */
	private static int volume = 25;
	/**
	 * Screen object whose image arrays and map fields the loaders fill; taken from
	 * GameScreen.getInstance in the constructor.
	 */
	private static GameScreen state = null;
	private static GameLoader instance= null;
	/**
	 * Cleared at the start of run and set only when run reaches its end without an escaping
	 * exception, so it stays false if a step throws past the inner handlers.
	 */
	static boolean loaded = false;
	/**
	 * Step chosen by startLoad. run acts only on step 2; any other value sets loaded with nothing
	 * loaded.
	 */
	private static int loadStep = -1;

	static String[] names;
	/**
	 * Per-stage tables filled by loadObjectData from /res/SpData. Each is null when that stage's
	 * flag for the table is zero or the read fails.
	 */
	static short[][] startPoints;
	static int[] levelDemos;
	static short[][] exitAreas;
	static short[][][] bossPatrols;
	static short[][] switchData;
	static short[][] buttonData;
	static short[][] areaData;
	static short[][] itemData;
	static short[][] enemyData;
	static short[][] autoActorData;
	static short[][] manualActorData;
	static short[][] pathData;
	static short[][] hookData;
	static short[][] hookPieces;
	static short[][] chestData;
	static int[] slopes;
	static short[][] handTable;
	/**
	 * Instance field, unlike its neighbours. It is read as one whole table, with no stage index.
	 */
	short[][][] prizeSpots = null;
	/**
	 * Drawing tables filled by loadDrawData from /res/DrawData and shared by every stage.
	 */
	static short[][][] characterFrames;
	static short[][][] spriteFrames;
	static short[][][] imageParts;
	static byte[][][] spriteAnimations;
	static short[][] borderSizes;
	static byte[][] borderOffsets;
	static byte[][] bodyIndexes;
	static byte[][][] bodyFrames;
	static byte[][][] bodyRects;
	static byte[][] boxOffsets;
	static byte[][] boxSizes;
	static byte[][][] characterAnimations;
	static short[][] otherData = null;
	static String[] helpTexts = new String[] 
	{ 
		"游戏介绍", "这是一款轻松明快的动作游戏，",
		"不过与其他同类游戏相比本作",
		"更注重体现解谜成分的重要性。",
		"游戏的主角是个动物三人组，",
		"由松鼠、大猩猩、老鼠组成。",
		"每个动物都有自己独特的能力，",
		"比如松鼠的跳跃能力和大猩猩",
		"强壮的臂力。玩家只能控制一",
		"个动物，在攒足魔法值后可以",
		"变成另外的动物。游戏每大关",
		"由五个解谜场景和一个Boss场",
		"景组成。解谜场景玩家的目的",
		"只有一个\u2015\u2015走到每关的传送", "门前。", "操作说明", "左软键:弹出菜单", "向左跑：方向键左/数字键4",
		"向右跑：方向键右/数字键6", "跳  跃：方向键上/数字键2", "下  蹲：方向键下/数字键8",
		"切换伙伴：数字键0(只有在", "魔法值满时才可以切换伙伴)" 
	};
	/**
	 * Tables filled by loadPersonData from /res/PersonData; they stay null until it succeeds.
	 */
	static short[][][] demoScripts = null;
	static short[][][] handScripts = null;
	static short[][][][] phaseScripts = null;
	static short[][] enemyTable = null;
	static byte[][] actionFrameSets = null;
	static short[][] bossTable = null;
	static short[][] formTable = null;

	// 各关对应的大场景配图编号
	private static byte[] levelTable = new byte[]
	{
		0,0,0,0,0,0,1,1,1,1,1,1,3,3,3,3,0,0,0,0,1,1,1,1,2,2,2,2
	};

	/**
	 * Eight slots filled by loadLogoNew from logo0.png through logo7.png; a file that fails to
	 * load leaves its slot null.
	 */
	static Image[] wudiImages = new Image[8];

	/**
	 * Progress marker for readMapData's error message. run declares a local with the same name, so
	 * this field reports only map-reading steps.
	 */
	private int debugStep = 0;
	/**
	 * Stream for the current MIDI file, closed once the player has prefetched it.
	 */
	InputStream musicStream;
	/**
	 * Whole content of the data file being parsed. Each load method sets it at the start and sets
	 * it to null at the end so the memory can be reclaimed.
	 */
	private byte[] dataBuffer;
	/**
	 * Read cursor into dataBuffer. Every read helper advances it, and beforeReadProcess moves it
	 * before each table.
	 */
	private int readPos;
	/**
	 * Stays true until the first stage load has created the screen buffers and base images, which
	 * later loads reuse.
	 */
	boolean firstLoad = true;

	
	/** ----------------------------------------
	* 初始化 
	---------------------------------------- */
	GameLoader()
	{
		// Kept in statics so startLoad and the static helpers can reach the screen and this loader
		// without being passed a reference.
		state = GameScreen.getInstance();
		instance = this;
	}

	/** 启动加载线程 */
	static void startLoad( int step )
	{
		// Must be set before the thread starts because run reads it. A second call before the
		// first thread ends starts another run on the same instance and shared fields.
		loadStep = step;
		new Thread( instance ).start();
	}

	/** 加载数据 */
	public final void run()
	{
		// This local hides the field of the same name, so the message at the bottom reports only
		// which of the four stage-load steps was reached.
		int debugStep = 0;
		try
		{
			loaded = false;
			switch( loadStep )
			{				
				case 2: // 加载关卡
				{
					debugStep = 1;
					
					// 释放不需要的图片
					for( int i = 0; i < state.titleImages.length; i++ )
					{
						// Title slots 0, 11 and 12 are kept because the first-load branch below
						// fills them only once; every other title slot is rebuilt for each stage.
						if( i != 0 && i != 11 && i != 12 )
						{
							state.titleImages[ i ] = null;
						}
					}
					// Tile and sprite slots are all reloaded further down, so every one is cleared
					// here.
					for( int i = 0; i < state.tileImages.length; i++ )
					{
						state.tileImages[ i ] = null;
					}
					for( int i = 0; i < state.otherImages.length; i++ )
					{
						// Other-image slot 1 is loaded only on the first stage load, so clearing
						// it would lose it for later stages; slot 2 is kept as well.
						if( i != 1 && i != 2 )
						{
							state.otherImages[ i ] = null;
						}
					}
					for( int i = 0; i < state.spriteImages.length; i++ )
					{
						state.spriteImages[ i ] = null;
					}					
					state.tileSheet = null;
					state.wudiImage = null;
					// Collecting before the new images are decoded means the old and new sets need
					// not be in memory at the same time.
					System.gc();
					
					debugStep = 2;
					// Stage index for everything below. It also indexes levelTable, so it must be
					// below that table's length of 28.
					byte level = state.nextStage;					
					// Image failures are caught here so the map and object data below are still
					// read; createImage already turns a missing file into null.
					try
					{
						// 如果第一次进游戏
						if( firstLoad )
						{
							// 载入地图缓冲
							state.mapBuffer = Image.createImage( 240, 320 );
							state.mapGraphics = state.mapBuffer.getGraphics();
							// 载入卷屏缓冲
							state.scrollBuffer = Image.createImage( 240, 320 );
							state.scrollGraphics = state.scrollBuffer.getGraphics();
							
							// 载入基本需要的图片

		state.titleImages[ 0 ] = createImage("/res/act/0.png");
		state.titleImages[ 11 ] = createImage("/res/act/11.png");
		state.titleImages[ 12 ] = createImage("/res/act/12.png");
		

							
							state.otherImages[ 1 ] = createImage("/res/oth1.png");
												
							// Cleared after the base images are requested, so this block runs once
							// per loader even if one of those images came back null.
							firstLoad = false;
							System.gc();  // 垃圾回收
						}
						
						// 载入背景						
						createImage("/res/back.png");
						
						// Stages 0 to 7 reload other-image slot 0. From stage 8 on, that slot
						// stays null after the release above.
						if( level <= 7 )
						{
							state.otherImages[ 0 ] = createImage("/res/oth0.png");		
						}
						
						// 载入无敌图片
						state.wudiImage = createImage("/res/wudi.png");
								
						// 载入人物部分图片
						for( int i = 0; i < state.spriteImages.length; i++ )
						{
							// The number of files read follows the array length, s0.png upward; a
							// file that fails to load leaves its slot null.
							state.spriteImages[ i ] = createImage("/res/s" + i + ".png");
						}
						
						// 载入本关专属动作图片

		for( int i = 0; i < sizeTable.length; i++ )
		{
			// sizeTable rows are {stage, title slot}. Several rows share slot 7, so stages 3, 4,
			// 5, 20 and 25 all load /res/act/7.png.
			if( level == sizeTable[ i ][ 0 ] )
			{
				byte imageIndex = sizeTable[ i ][ 1 ];
				state.titleImages[ imageIndex ] = createImage("/res/act/" + imageIndex + ".png");
			}
		}


				
						System.gc(); // 垃圾回收
						
						// 载入场景元素图片
						for( int i = 0; i < state.tileImages.length; i++ )
						{
							// Same pattern as the sprites: one t<i>.png per tile slot.
							state.tileImages[ i ] = createImage("/res/t" + i + ".png");
						}		

		// Only the first extraTable row is scanned. Its first byte is the title slot, and the rest
		// are stage numbers plus one, so stages 6, 8, 9 and 10 load /res/act/7.png.
		for( int i = 0; i <= 0; i++ )
		{
			for( int j = 1; j < extraTable[ i ].length; j++ )
			{
				if( extraTable[ i ][ j ] == level + 1 )
				{
					state.titleImages[ extraTable[ i ][ 0 ] ] = createImage("/res/act/" + extraTable[ i ][ 0 ] + ".png");
				}
			}
		}

						

						// 垃圾回收
						System.gc();
		
						// 载入大场景配图
						state.tileSheet = 
						createImage( "/res/" + levelTable[ level ] + ".png" );
					}
					
					catch ( Exception ex )
					{
						System.out.println( "load game menu = " + ex );
					}
					
					// Map and object data are read after the images whether or not an image
					// failed, and both take the stage from state.nextStage.
					debugStep = 3;
					// 读取本场景地图数据
					this.readMapData( state.nextStage );
					
					debugStep = 4;
					// 读取本场景对象数据
					this.loadObjectData( state.nextStage );
				}
				break;
			}	
			loaded = true;									
		}
		catch ( Exception ex )
		{
			System.out.println( "The second run = " + ex + " debug = " + debugStep );
		}				
	}

	/** 释放图片资源 */
	static void releaseImages()
	{
		// Drops the map buffer and its graphics, every title, tile, sprite and other-image slot,
		// the back image and the tile sheet, then requests a collection.
		state.mapBuffer = null;
		state.mapGraphics = null;
		
		for( int i = 0; i < state.titleImages.length; i++ )
		{
			state.titleImages[ i ] = null;
		}		
		for( int i = 0; i < state.tileImages.length; i++ )
		{
			state.tileImages[ i ] = null;
		}		
		for( int i = 0; i < state.spriteImages.length; i++ )
		{
			state.spriteImages[ i ] = null;
		}
		for( int i = 0; i < state.otherImages.length; i++ )
		{
			state.otherImages[ i ] = null;
		}
		state.backImage = null;
		state.tileSheet = null;
		System.gc();  // 垃圾回收
	}	

	/** 初始化音乐 */
	final void loadMusicTwo()
	{
		// The stream is opened outside the try, so a missing file reaches createPlayer as null,
		// which throws and lands in the handler below.
		musicStream = null;
		musicStream = getClass().getResourceAsStream( "/res/music2.mid" );
		try
		{
			// The tune read before is released first.
			if( player != null )
			{
				// Closing frees the earlier tune before the new player is built, since only one
				// player reference is kept.
				player.close();
			}
			player = Manager.createPlayer(  musicStream,  "audio/midi"  );
			// realize then prefetch puts the player in the PREFETCHED state, so playMusic can
			// start it without more loading. The volume control is fetched afterwards because
			// controls are available only once the player is realized.
			player.realize();
			player.prefetch();
			GameScreen.volumeControl = 
			( VolumeControl ) ( ( Controllable ) player ).getControl(  "VolumeControl"  );
			GameScreen.volumeControl.setLevel( volume );
			musicStream.close();
		}
		catch ( Exception ex )
		{
			System.out.println( "loadMusic = " + ex );
		}
	}

	/** 加载logo展示图片 */
	final void loadLogoImages()
	{
		// Title slot 0 is borrowed for the first logo; loadMenuImages clears it later.
		state.titleImages[0] = createImage("/res/logo0.png");
		state.logoImage1 = createImage("/res/logo1.png");
		state.logoImage2 = createImage("/res/logo2.png");
	}
		
	/** 剪切 */
	public static void drawClipped( Graphics g, short[] rect, int x, int y, Image src )
	{
		// The clip covers exactly the destination rectangle, and the whole image is shifted so the
		// source corner lands at (x, y); anchor 20 is TOP|LEFT. For rect {32, 0, 33, 39} drawn at
		// (100, 50), the image goes to (68, 50) and only source columns 32 to 64 show. The clip
		// stays set on g afterwards.
		int rectX = rect[ 0 ];
		int rectY = rect[ 1 ];
		int rectW = rect[ 2 ];
		int rectH = rect[ 3 ];
		g.setClip( x, y, rectW, rectH );
		g.drawImage( src, x - rectX, y - rectY, 20 );
	}

	/** 加载新logo图片 */
	final void loadLogoNew()
	{
		try
		{
			// createImage catches each failure itself, so the loop continues and leaves that slot
			// null.
			for( int i = 0; i < wudiImages.length; i++ )
			{
				wudiImages[ i ] = createImage("/res/logonew/logo" + i + ".png");
			}
		}
		catch( Exception ex )
		{
			System.out.println( "loadlogoimg===" + ex );
		}
	}

	/** 加载音乐图片 */
	final void loadGmImages()
	{
	// Loads only the first music-screen picture; loadGmImagesAll fills the rest, and
	// loadMenuImages clears these three again.
	state.gmImages[0] = createImage("/res/gm/GM0.png");
	state.musImage = createImage("/res/musImg.png");
	state.selectImages[9] = createImage("/res/select/sl9.png");
	}		

	/** 加载游戏主菜单图片 */
	final void loadMenuImages()
	{
		// 释放部分不需要占用的内存
		state.titleImages[0] = null;
		state.gmImages[0] = null;
		state.musImage = null;
		state.selectImages[9] = null;
		// Menu pictures are read only after the logo and music pictures are released, which keeps
		// peak memory lower.
		for( int i = 0; i < state.menuImages.length; i++ )
		{
			state.menuImages[ i ] = createImage("/res/menu/" + i + ".png");
		}
		System.gc();  // 垃圾回收
	}	

	/** 加载tell图片 */
	final void loadTellImages()
	{
		// Fills each boss slot from tell<i>.png and reloads title slot 0, which loadMenuImages
		// cleared.
		for( int i = 0; i < state.bossImages.length; i++ )
		{
			state.bossImages[ i ] = createImage("/res/tell/tell" + i + ".png");
		}
		state.titleImages[0] = createImage("/res/act/0.png");
		System.gc();  // 垃圾回收
	}

	/** 进入关卡选择界面时加载的图片 */
	final void loadSelectImages()
	{
		for( int i = 0; i < state.selectImages.length; i++ )
		{
			state.selectImages[ i ] = createImage("/res/select/sl" + i + ".png");
		}
		state.backImage = createImage("/res/back.png");
	}	

	/** 释放tell图片并加载后续图片 */
	final void unloadTellImages()
	{
		// 释放部分不需要占用的内存
		for( int i = 0; i < state.bossImages.length; i++ )
		{
			state.bossImages[ i ] = null;
		}
		state.otherImages[ 2 ] = 
		createImage("/res/oth2.png");
		// 载入背景
		state.backImage = createImage("/res/back.png");
		System.gc();  // 垃圾回收
	}	

	/** 加载所有音乐界面图片 */
	final void loadGmImagesAll()
	{
		for( int i = 0; i < state.gmImages.length; i++ )
		{
			state.gmImages[ i ] = createImage("/res/gm/GM" + i + ".png");
		}
		state.musImage = createImage("/res/musImg.png");
		state.selectImages[ 9 ] = createImage("/res/select/sl9.png");
		System.gc();  // 垃圾回收
	}		

	/** 加载对话框图片 */
	static void loadDialogImages()
	{
		for( int i = 0; i < state.dialogImages.length; i++ )
		{
			state.dialogImages[ i ] = createImage("/res/dialog" + i + ".png");
		}
	}

	/** 加载人物图片 */
	final void loadSpriteImages()
	{
		// Loads the sprites and tile slot 8 outside a stage load, then every music-screen image
		// through loadGmImagesAll.
		for( int i = 0; i < state.spriteImages.length; i++ )
		{
			state.spriteImages[ i ] = createImage("/res/s" + i + ".png");
		}
		state.tileImages[ 8 ] = createImage("/res/t8.png");
		
		this.loadGmImagesAll();  // 加载所有音乐界面图片
	}
		
	/** 加载游戏结束界面图片 */
	final void loadOverImage()
	{
		state.overImages[ 0 ] = createImage("/res/over.png");
	}
		
	/** 加载游戏胜利界面图片 */
	final void loadWinImage()
	{
		state.overImages[ 1 ] = createImage("/res/win.png");
	}

	/** 地图数据 */
	private void readMapData( int sp )
	{
		try
		{
			this.debugStep = 1;
			System.out.println( "====================>sp = " + sp );
			// Layout of newbig<sp>.bin: row count and column count as signed bytes, then four
			// blocks, each a big-endian int length followed by that many bytes. The second block
			// is split into rows of three.
			DataInputStream dis = new DataInputStream(
			getClass().getResourceAsStream( "/res/data/newbig" + sp + ".bin" ) );
			this.debugStep = 2;
			// 读取地图信息
			state.mapRows = dis.readByte();
			state.mapCols = dis.readByte();
			
			// 读取地图数据
			int size = dis.readInt();
			state.tileCodes = new byte[ size ];
			dis.readFully( state.tileCodes );
			
			this.debugStep = 3;
			size = dis.readInt();
			// The length counts bytes and is divided by 3 to get rows; a length of 12 gives four
			// three-byte rows. A length not divisible by 3 would leave the remainder unread and
			// shift the blocks after it.
			state.tileFrames = new byte[ size / 3 ][ 3 ];
			for( int i = 0; i < size / 3; i++ )
			{
				dis.readFully( state.tileFrames[ i ] );
			}		

			this.debugStep = 4;
			int n = dis.readInt();				

			this.debugStep = 5;
			state.tileIndices = new byte[ n ];
			
			this.debugStep = 6;
			dis.readFully( state.tileIndices );
			
			int len = dis.readInt();
			this.debugStep = 7;
			state.tileInfo = new byte[ len ];
			this.debugStep = 8;
			dis.readFully( state.tileInfo );
			dis.close();
		}
		catch( IOException ex )
		{
			System.out.println( "readMapData error ex = " + ex + 
			" debug = " + this.debugStep );
		}
	}

	/**
	* Find direction index (0-39) by position difference
	*/
	static int angleIndex( int dx, int dy )
	{
		// Index i stands for i * 9 degrees, with y growing downward: 0 is right, 10 is up, 20 is
		// left and 30 is down. A zero vector returns 0.
		if( dx == 0 && dy == 0 )
		{
			return 0;
		}

		if( dx == 0 )
		{
			return dy < 0 ? 10 : 30;
		}

		if( dy == 0 )
		{
			return dx < 0 ? 20 : 0;
		}

		int absDx = Math.abs( dx );
		int absDy = Math.abs( dy );
		// Exact diagonals are answered directly with 5, 15, 25 or 35.
		if( absDx == absDy )
		{
			return dx > 0 ? ( dy > 0 ? 35 : 5 ) : ( dy > 0 ? 25 : 15 );
		}

		int start;
		int term;
		// Each branch picks, from the signs and from which component is larger, the 5-step octant
		// that holds the answer; start and term bound the search.
		if( dx > 0 )
		{
			if( dy > 0 )
			{
				if( absDx > absDy )
				{
					start = 35;
					term = 40;
				}
				else
				{
					start = 30;
					term = 35;
				}
			}
			else
			{
				if( absDx > absDy )
				{
					start = 0;
					term = 5;
				}
				else
				{
					start = 5;
					term = 10;
				}
			}
		}
		else
		{
			if( dy > 0 )
			{
				if( absDx > absDy )
				{
					start = 20;
					term = 25;
				}
				else
				{
					start = 25;
					term = 30;
				}
			}
			else
			{
				if( absDx > absDy )
				{
					start = 15;
					term = 20;
				}
				else
				{
					start = 10;
					term = 15;
				}
			}
		}

		// target is cos² of the angle scaled to 4096, which is 64², the square of the table's
		// peak, so it can be compared with squared entries without a square root. For dx = 1, dy =
		// -2, the octant is 5 to 10 and target = 4096 / 5 = 819.
		int target = ( dx * dx * 4096 ) / ( dx * dx + dy * dy );
		int loopCond = 1;
		// sinTable[i] approximates 64 * cos(i * 9 degrees), so sinTable[5]² = 2025 stands for 4096
		// * cos² 45.
		long last = sinTable[ start ] * sinTable[ start ];
		int value = start + 1;
		long curr;
		// Steps through the octant until target equals the current squared entry or lies between
		// it and the previous one (the product test is positive). In the example, 45² = 2025, 37²
		// = 1369 and 29² = 841 are passed, then 20² = 400 brackets 819 at value 8.
		do
		{
			// The last octant runs to 40, which wraps to index 0; loopCond ends the loop after
			// that wrapped step.
			if( value >= 40 )
			{
				loopCond = 0;
				value = value - 40;
			}
			curr = sinTable[ value ] * sinTable[ value ];
			long test = ( curr - target ) * ( target - last );
			if( target == curr || test > 0 )
			{
				break;
			}
			last = curr;
			value++;
		}
		while( value <= term && loopCond != 0 );
		// 取更接近的一侧
		if( Math.abs( curr - target ) > Math.abs( last - target ) )
		{
			// In the example, |400 - 819| = 419 is larger than |841 - 819| = 22, so the answer
			// steps back to 7, about 63 degrees, close to the true 63.4.
			value--;
		}
		if( value < 0 )
		{
			// A wrapped 0 that stepped back to -1 becomes 39.
			value += 40;
		}
		return value;
	}
		
	/** Generate a random integer in [0, upperExclusive) */
	static int randomInt( int upperExclusive )
	{
		// The unsigned shift clears the sign bit, so the remainder is never negative; an
		// upperExclusive of 0 throws ArithmeticException.
		return ( random.nextInt() >>> 1 ) % upperExclusive;
	}

	/** 初始化音乐 */
	final void loadMusicOne()
	{
		// Same steps as loadMusicTwo, using music1.mid; whichever of the two ran last owns player.
		musicStream = null;
		musicStream = getClass().getResourceAsStream( "/res/music1.mid" );
		try
		{
			// The tune read before is released first.
			if( player != null )
			{
				player.close();
			}
			player = Manager.createPlayer(  musicStream,  "audio/midi"  );
			player.realize();
			player.prefetch();
			GameScreen.volumeControl = 
			( VolumeControl ) ( ( Controllable ) player ).getControl(  "VolumeControl"  );
			GameScreen.volumeControl.setLevel( volume );
			musicStream.close();
		}
		catch ( Exception ex )
		{
			System.out.println( "loadMusic = " + ex );
		}
	}		

	/** 播放音乐 */
	static void playMusic( int times )
	{
		try
		{
			// Under MMAPI a loop count of -1 repeats without end and 0 is rejected. A player from
			// loadMusicOne or loadMusicTwo must exist first, since a null player throws an
			// exception this handler does not catch.
			player.setLoopCount( times );
			player.start();
			// Set only after start succeeds; stopMusic clears it only when its argument is true.
			state.soundMuted = true;
		}
		catch( MediaException ex )
		{
			System.out.println( "playeMusic = " + ex );
		}
	}			

	/** 停止播放音乐 */
	static void stopMusic( boolean flag )
	{
		try
		{
			// stop keeps the current media time, so a later start resumes instead of rewinding.
			player.stop();
			if( flag )
			{
				state.soundMuted = false;
			}
		}
		catch ( Exception ex )
		{
			System.out.println( "stopMusic = " + ex );
		}
	}

	/** 存储游戏记录信息 */
	static byte[] saveRecordInfo( boolean _this )
	{		
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] data = null;		
		try
		{
			// Record layout: the 36 saveBuffer bytes, then stage and actorIndex as one byte each,
			// 38 bytes in all. writeByte keeps only the low 8 bits of each value.
			baos = new ByteArrayOutputStream();
			// 将对应的记录类型写入自定义的缓冲区
			dos = new DataOutputStream( baos );
			for( int i = 0; i < saveBuffer.length; i++ )
			{
				dos.writeByte( saveBuffer[ i ] );
			}
			dos.writeByte( state.stage );
			dos.writeByte( state.actorIndex );
			// 将缓冲区的内容生成一个字节数组
			data = baos.toByteArray();
			
			// 根据字节数组保存到记录存储列表			
			RecordStore rs = null;
			// The store is created if absent. Record 1 is added on the first save and overwritten
			// afterwards, so the store holds a single record.
			rs = RecordStore.openRecordStore( "data", true );
			// 如果是第一次写入
			if( rs.getNumRecords() == 0 )
			{
				rs.addRecord( data, 0, data.length );
			}
			// 不是第一次写入
			else
			{
				rs.setRecord( 1, data, 0, data.length );
			}
			rs.closeRecordStore();
			
			// 释放内存资源
			baos.close();
			dos.close();
			// Returns the bytes written, or null if any step in the try failed.
			return data;
		}
		catch( Exception ex )
		{
			System.out.println( "save info error = " + ex );
		}
		return null;
	}
	/**
	 * Progress bytes that saveRecordInfo writes ahead of stage and actor index; the length fixes
	 * the first 36 bytes of the record.
	 */
	static byte[] saveBuffer  = new byte[ 36 ];

	/** 存储主人物属性信息 */
	static byte[] savePersonInfo( Player2 hero )
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] data = null;
		try
		{
			// 先将需要保存的数据写入到自定义的缓冲区
			baos = new ByteArrayOutputStream(); 
			dos = new DataOutputStream( baos );
			// Field order and widths here must match loadPersonInfo exactly: int, short, byte,
			// short, byte, byte, then every mapFlagTable byte row by row, then saveFlags. charge
			// and orbCount are cut to 16 bits.
			dos.writeInt( Player2.abilityFlags );
			dos.writeShort( hero.charge );
			dos.writeByte( hero.flags );
			dos.writeShort( hero.orbCount );
			dos.writeByte( hero.energyLevel );
			dos.writeByte( hero.hitCounter );
			// The bytes carry no row lengths, so mapFlagTable must have the same shape when
			// loadPersonInfo reads them back.
			for( int i = 0; i < GameScreen.mapFlagTable.length; i++ )
			{
				for( int j = 0; j < GameScreen.mapFlagTable[ i ].length; j++ )
				{
					dos.writeByte(  GameScreen.mapFlagTable[ i ][ j ] );
				}
			}
			for( int i = 0; i < state.saveFlags.length; i++ )
			{
				dos.writeByte( state.saveFlags[ i ] );
			}
			// 将缓冲区数据生成为字节数组
			data = baos.toByteArray();
			
			// 保存到记录存储列表
			RecordStore rs = null;
			// 打开指定的记录存储
			rs = RecordStore.openRecordStore( "info1", true );
			// 如果是第一次写入
			if( rs.getNumRecords() == 0 )
			{
				rs.addRecord( data, 0, data.length );
			}
			// 不是第一次写入
			else
			{
				rs.setRecord( 1, data, 0, data.length );
			}
			// 关闭指定的记录存储
			rs.closeRecordStore();
			
			// 释放内存资源
			baos.close();
			dos.close();
			return data;
		}
		catch( Exception ex )
		{
			System.out.println( "savePersonInfo error " + ex );
		}			
		return null;
	}

	/** 读取主人物属性信息 */
	static void loadPersonInfo( Player2 hero )
	{
		RecordStore rs = null;
		byte[] data;
		ByteArrayInputStream inputStream;
		DataInputStream dis;
		try
		{
			// 打开指定的记录存储
			rs = RecordStore.openRecordStore( "info1", true );
			// 如果没有有记录信息，则直接退出
			if( rs.getNumRecords() == 0 )
			{
				// Empty store: returns with hero and the tables unchanged.
				rs.closeRecordStore();
				return;
			}
			// 缺省情况下，从第一条记录开始读取，因为我们仅需要一条，所以不设置
			data = rs.getRecord( 1 );
			// Closed before parsing because getRecord returns its own copy of the bytes.
			rs.closeRecordStore();
			// 将读取的数据转为输入流
			inputStream = new ByteArrayInputStream( data );
			// 设置输入流
			dis = new DataInputStream( inputStream );

			// Fields are assigned as they are read, so a short record leaves the earlier fields
			// updated and the later ones unchanged once the exception is caught.
			Player2.abilityFlags = dis.readInt();
			hero.charge = dis.readShort();
			hero.flags = dis.readByte();
			hero.orbCount = dis.readShort();
			hero.energyLevel = dis.readByte();
			hero.hitCounter = dis.readByte();
			for( int i = 0; i < GameScreen.mapFlagTable.length; i++ )
			{
				for( int j = 0; j < GameScreen.mapFlagTable[ i ].length; j++ )
				{
					GameScreen.mapFlagTable[ i ][ j ] = dis.readByte();
				}
			}
			for( int i = 0; i < state.saveFlags.length; i++ )
			{
				state.saveFlags[ i ] = dis.readByte();
			}
		}
		catch( Exception ex )
		{
			System.out.println( "getPersonInfo error " + ex );
		}
	}

	/** 绘制帧 */
	static void drawFrame( Graphics g, short[] rect, int x, int y, int trans, Image src )
	{
		// rect is {x, y, width, height} inside src. trans selects 0 normal, 1 horizontal flip, 2
		// vertical flip or 3 rotated 180, as drawWithFlip handles them.
		drawWithFlip( g, rect[ 0 ], rect[ 1 ], rect[ 2 ], rect[ 3 ], x, y, trans, src );
	}

	/** 绘制数字: value 的末 len 位, 每位从 img 剪 (数字 * 宽, srcY, 宽, h), 宽 = img 宽 / 10, 位间隔 gap */
	static void drawNumber( Graphics g, int len, int h, int value, int gap, int x, int y, int srcY, Image img )
	{
		// Each digit cell is a tenth of the strip's width, so digits 0 to 9 must sit left to right
		// in one row starting at srcY. Digits are taken from the lowest upward and placed from the
		// right: value 305 with len 4 draws 0, 3, 0, 5, and digits beyond len are dropped.
		int w = img.getWidth() / 10;
		for( int i = len - 1; i >= 0; i-- )
		{
			drawClipped( g, new short[] { ( short ) ( value % 10 * w ), ( short ) srcY, ( short ) w, ( short ) h }, x + i * ( w + gap ), y, img );
			value /= 10;
		}
	}

	/** 移除角色: 死去的主角退出游戏 */
	static void remove( Player2 hero )
	{
		// Clears both flags; the hero object itself is left as it is.
		hero.active = false;
		hero.visible = false;
	}

	/** 在裁剪区域内绘制帧 */
	static void drawFrameClip( Graphics g, short[] rect, int x, int y, int mode, Image src, short[] clip )
	{
		int rx = rect[ 0 ];
		int ry = rect[ 1 ];
		int rw = rect[ 2 ];
		int rh = rect[ 3 ];
		short[] clipRect = 
		TrapSprite.intersect( clip,  new short[ ] {  ( short ) x,  ( short ) y,  ( short ) rw,  ( short ) rh }  );
		g.setClip( clipRect[ 0 ], clipRect[ 1 ], clipRect[ 2 ], clipRect[ 3 ] );		
		switch( mode )
		{
			case 0:  // 正常
			{
				// A mode other than 0 or 1 draws nothing, but the clip above has already been
				// changed.
				g.drawImage( src, x - rx, y - ry, 20 );
			}
			break;

			case 1:  // 水平翻转
			{
				DirectGraphics dg = 
				DirectUtils.getDirectGraphics(  g  ); 
				// clipRect only narrows the current clip to the 240 by 320 screen; the destination
				// rectangle set above still applies.
				g.clipRect( 0, 0, 240, 320 );
				// Mirroring moves source column rx to width - rx - rw, and shifting by that amount
				// keeps the chosen region at (x, y). 8192 is DirectGraphics.FLIP_HORIZONTAL.
				dg.drawImage( src, x - ( src.getWidth() - rx - rw ), y - ry,  20 , 8192  );
			}
			break;
		}
	}

	/** 按反向映射绘制帧 */
	static void drawFrameFlipped( Graphics g, short[] rect, int x, int y, int dir, Image src )
	{
		// Swaps normal with horizontal flip and vertical flip with 180 rotation, so dir 0 draws
		// mirrored and dir 1 draws plain; dir must be 0 to 3.
		byte[] mapping = new byte[] { 1, 0, 3, 2 };
		drawFrame( g, rect, x, y, mapping[ dir ], src );
	}

	/** 裁剪绘图 */
	static void drawWithFlip( Graphics g, int srcX, int srcY, int clipW, int clipH, 
	int dstX, int dstY, int transform, Image img )
	{
		// Every case draws the whole image and lets this clip cut out the wanted region.
		g.setClip( dstX, dstY, clipW, clipH );
		DirectGraphics dg = null;
		switch( transform )
		{
			case 0:  // 正常
			{
				g.drawImage( img, dstX - srcX, dstY - srcY, 20 );
			}
			break;

			case 1:  // 水平翻转
			{
				dg = 
				DirectUtils.getDirectGraphics(  g  );
				g.clipRect( 0, 0, 240, 320 );
				// For a 200-pixel-wide image with srcX 32 and clipW 33, the mirrored region starts
				// at 200 - 32 - 33 = 135, so the image is drawn at dstX - 135.
				dg.drawImage( img, dstX - ( img.getWidth() - srcX - clipW ), dstY - srcY,  20 , 8192  );
			}
			break;

			case 2:  // 垂直翻转
			{
				dg = 
				DirectUtils.getDirectGraphics(  g  );
				g.clipRect( 0, 0, 240, 320 );
				// The same idea applied vertically: after the flip the region starts at height -
				// srcY - clipH. 16384 is DirectGraphics.FLIP_VERTICAL.
				dg.drawImage( img, dstX - srcX, dstY - (  img.getHeight() - srcY - clipH  ),  20 , 16384  );
			}
			break;

			case 3:  // 旋转180度
			{
				dg = 
				DirectUtils.getDirectGraphics(  g  );
				g.clipRect( 0, 0, 240, 320 );
				// A 180-degree turn mirrors both axes, so both offsets apply; 180 is
				// DirectGraphics.ROTATE_180.
				dg.drawImage( img, dstX - ( img.getWidth() - srcX - clipW ), dstY - (  img.getHeight() - srcY - clipH  ),  20 , 180  );
			}
			break;
		}
	}

	/** 载入图片 */
	static Image createImage( String path )
	{
		try
		{
			// Any failure, including a missing resource, is printed and returned as null, so
			// callers get null slots instead of exceptions.
			return Image.createImage( path );
		}
		catch( Exception ex )
		{
			System.out.println( "create image fail ex = " + ex + " path = " + path );				
		}
		return null;
	}
		
	/** 读取字符串 */
	static String[] readStringArray( String path, int offset )
	{
		try
		{
			DataInputStream in = 
			new DataInputStream( 
			Runtime.getRuntime().getClass().getResourceAsStream( path ) );
			// Layout at offset: a signed 16-bit count, then that many strings in the format
			// written by DataOutputStream.writeUTF.
			in.skip( offset );
			// A negative count throws here, and the handler turns that into a null result.
			String[] value = new String[ in.readShort() ];
			for( int i = 0; i < value.length; i++ )
			{
				value[ i ] = in.readUTF();
			}
			in.close();
			return value;
		}
		catch ( Exception ex )
		{
			System.out.println( "Read Dialog Error: " + ex + " path = " + path );
		}				
		return null;
	}

	/** 读取数组数据 */
	private int[] readIntArray( int arraySize, int index )
	{
		// 先读取标志位
		if( !this.beforeReadProcess( arraySize, index ) )
		{
			// Null when this stage's flag is zero or the table header cannot be read.
			return null;
		}
		
		// 读取第一维数据大小
		int[] data = new int[ this.readCount() ];
		for( int i = 0; i < data.length; i++ )
		{
			// Each element is a 4-byte big-endian int; the count before them is one unsigned byte,
			// so there are at most 255.
			data[ i ] = this.readInt2();
		}
		return data;
	}

	/** 读取数组数据 */
	private int[][] readIntMatrix( int levelCount, int index )
	{
		// 先读取标志位
		if( !this.beforeReadProcess( -1, index ) )
		{
			return null;
		}
		// Positions with -1, so levelCount has no effect. Reads one count byte for rows, then for
		// each row its own count byte and that many ints.
		int[][] data = new int[ this.readCount() ][];
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = new int[ this.readCount() ];
			for( int j = 0; j < data[ i ].length; j++ )
			{
				data[ i ][ j ] = this.readInt2();
			}
		}
		return data;
	}

	/** 读取数组数据 */
	private short[][][][] readShort4d( int idx, int ofs )
	{
		// Positioning uses ofs with no stage header, and idx is not read. Every level of nesting
		// has its own unsigned count byte, so each sub-array can have its own length.
		if( !this.beforeReadProcess( -1, ofs ) )
		{
			return null;
		}
		short[][][][] data = new short[ this.readCount() ][][][];
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = new short[ this.readCount() ][][];
			for( int j = 0; j < data[ i ].length; j++ )
			{
				data[ i ][ j ] = new short[ this.readCount() ][];
				for( int k = 0; k < data[ i ][ j ].length; k++ )
				{
					data[ i ][ j ][ k ] = new short[ this.readCount() ];
					for( int l = 0; l < data[ i ][ j ][ k ].length; l++ )
					{
						data[ i ][ j ][ k ][ l ] = this.readShort();
					}
				}
			}
		}
		return data;
	}

	/** 读取数组数据 */
	private short[][] readShortMatrix( int mtxSize, int index )
	{
		// 先读取标志位
		if( !this.beforeReadProcess( mtxSize, index ) )
		{
			return null;
		}
		
		// Layout after positioning: a row-count byte, then for each row a count byte and that many
		// signed big-endian shorts. The bytes 02 01 00 05 01 FF FE give {{5}, {-2}}.
		short[][] data = new short[ this.readCount() ][];
		
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = new short[ this.readCount() ];
			for( int j = 0; j < data[ i ].length; j++ )
			{
				data[ i ][ j ] = this.readShort();
			}
		}
		return data;
	}

	/** 读取数组数据 */
	private byte[][] readByteMatrix( int mtxSize, int index )
	{
		// 先读取标志位
		if( !this.beforeReadProcess( -1, index ) )
		{
			return null;
		}
		// Positions with -1, so the table starts at index itself whatever mtxSize is.
		byte[][] data = new byte[ this.readCount() ][];
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = new byte[ this.readCount() ];
			for( int j = 0; j < data[ i ].length; j++ )
			{
				data[ i ][ j ] = this.readByte();
			}
		}
		return data;
	}
	
	/** 读取数组数据 */
	private short[][][] readShort3d( int arraySize, int index )
	{
		// 先读取标志位
		if( !this.beforeReadProcess( arraySize, index ) )
		{
			return null;
		}
		
		// 读取第一维数据大小
		short[][][] data = new short[ this.readCount() ][][];
		// Same scheme one level deeper. This reader passes its stage argument on, so
		// loadObjectData gets only one stage's block for bossPatrols.
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = new short[ this.readCount() ][];
			for( int j = 0; j < data[ i ].length; j++ )
			{
				data[ i ][ j ] = new short[ this.readCount() ];
				for( int k = 0; k < data[ i ][ j ].length; k++ )
				{
					data[ i ][ j ][ k ] = this.readShort();
				}
			}
		}
		return data;
	}

	/** 读取数组数据 */
	private byte[][][] readByte3d( int mtxSize, int index )
	{
		// 先读取标志位
		if( !this.beforeReadProcess( -1, index ) )
		{
			return null;
		}
		
		// 读取第一维数据大小
		byte[][][] data = new byte[ this.readCount() ][][];
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = new byte[ this.readCount() ][];
			for( int j = 0; j < data[ i ].length; j++ )
			{
				// 读取第二维数据大小
				data[ i ][ j ] = new byte[ this.readCount() ];
				for( int k = 0; k < data[ i ][ j ].length; k++ )
				{
					data[ i ][ j ][ k ] = this.readByte();
				}
			}
		}
		return data;
	}

	/**
	* 读取数据前处理 
	* size: 关卡索引, -1表示不按关卡定位
	* ofs: 数据起始位置 
	*/
	private boolean beforeReadProcess( int size, int ofs )
	{
		try
		{
			// With a stage given, the header at ofs is a count byte N, N flag bytes, then N
			// big-endian int offsets. The stage's table starts at the end of that header plus
			// offsets[size]. With N = 2, flags {1, 1} and offsets {0, 40} at ofs 100, the header
			// takes 11 bytes, so stage 1 starts at 111 + 40 = 151.
			this.readPos = ofs;
			// 不按关卡定位，则直接退出
			if( size == -1 )
			{
				// With -1 there is no header; the table data starts at ofs itself.
				return true;
			}
			// 读取标志位数据
			byte[] data; 
			// 读取标志位数据
			data = new byte[ this.readCount() ];
			for( int i = 0; i < data.length; i++ )
			{
				data[ i ] = this.readByte();
			}
			// 如果对应位数据标志为0，则不需要读取，直接退出
			if( data[ size ] == 0 )
			{
				// A zero flag means this stage has no such table; the caller returns null without
				// reading.
				return false;
			}
			
			// 读取对应关卡所在的数据位置
			int[] sizes = new int[ data.length ];
			for( int i = 0; i < sizes.length; i++ )
			{
				sizes[ i ] = this.readInt2();
			}
			this.readPos += sizes[ size ];
			return true;
		}
		catch( Exception ex )
		{
			// A stage index at or past N, or a read past the buffer, ends here and reports false,
			// so the caller returns null.
			System.out.println( "Error in beforeReadProcess =  start = " + ofs );
		}
		return false;
	}

	/** 加载对象数据 */
	private void loadObjectData( int sp )
	{
		try
		{
			// readPos must be 0 so the header is read from the start of the buffer.
			readPos = 0;
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
			
			// 读取数据
			dataBuffer = new byte[dis.available()];
			dis.readFully(dataBuffer);
			
			// Header: 20 big-endian ints, each the start position of one table within the buffer.
			int[] ofs = new int[20];
			for (int i = 0; i < ofs.length; i++) {
				ofs[i] = this.readInt2();
			}
			// Each read repositions readPos from its own offset, so the order of these calls does
			// not change where a table is found. The stage index makes tables without data for
			// this stage come back null.
			startPoints = this.readShortMatrix(sp, ofs[0]);
			levelDemos = this.readIntArray(sp, ofs[1]);
			exitAreas = this.readShortMatrix(sp, ofs[2]);
			bossPatrols = this.readShort3d(sp, ofs[3]);
			switchData = this.readShortMatrix(sp, ofs[4]);
			buttonData = this.readShortMatrix(sp, ofs[5]);
			areaData = this.readShortMatrix(sp, ofs[6]);
			itemData = this.readShortMatrix(sp, ofs[7]);
			enemyData = this.readShortMatrix(sp, ofs[9]);
			autoActorData = this.readShortMatrix(sp, ofs[10]);
			manualActorData = this.readShortMatrix(sp, ofs[12]);
			pathData = this.readShortMatrix(sp, ofs[13]);
			hookData = this.readShortMatrix(sp, ofs[14]);
			hookPieces = this.readShortMatrix(sp, ofs[15]);
			chestData = this.readShortMatrix(sp, ofs[16]);
			slopes = this.readIntArray(sp, ofs[17]);
			handTable = this.readShortMatrix(sp, ofs[18]);
			// -1 reads from the offset with no stage header, so prizeSpots covers every stage.
			prizeSpots = this.readShort3d(-1, ofs[19]);

			// 回收资源
			dataBuffer = null;
			dis.close();
		}
		catch( Exception ex )
		{
			System.out.println( "loadObjectData error ex = " + ex );
		}				
	}

	/** 加载绘图数据 */
	final void loadDrawData()
	{
		try
		{
			readPos = 0;
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
			
			// 读取数据
			dataBuffer = new byte[dis.available()];
			dis.readFully(dataBuffer);
			
			// 数据位置读取
			int[] ofs = new int[13];
			for (int i = 0; i < ofs.length; i++) {
				ofs[i] = this.readInt2();
			}
		
			// Every drawing table is read with -1, straight from its offset, so one copy serves
			// all stages.
			characterFrames = this.readShort3d(-1, ofs[0]);
			spriteFrames = this.readShort3d(-1, ofs[2]);
			imageParts = this.readShort3d(-1, ofs[3]);
			spriteAnimations = this.readByte3d(-1, ofs[4]);
			borderSizes = this.readShortMatrix(-1, ofs[5]);
			borderOffsets = this.readByteMatrix(-1, ofs[6]);
			bodyIndexes = this.readByteMatrix(-1, ofs[7]);
			bodyFrames = this.readByte3d(-1, ofs[8]);
			bodyRects = this.readByte3d(-1, ofs[9]);
			boxOffsets = this.readByteMatrix(-1, ofs[10]);
			boxSizes = this.readByteMatrix(-1, ofs[11]);
			characterAnimations = this.readByte3d(-1, ofs[12]);
			
			// 回收资源
			dataBuffer = null;
			dis.close();
		}
		catch( Exception ex )
		{
			System.out.println( "loadDrawData error ex = " + ex );
		}				
	}
	
	/** 其他对象数据 */
	final void loadOtherData()
	{
		try
		{
			// Same scheme as loadObjectData, with a five-int header.
			readPos = 0;
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
			
			// 读取数据
			dataBuffer = new byte[dis.available()];
			dis.readFully(dataBuffer);
			
			// 数据位置读取
			int[] ofs = new int[5];
			for (int i = 0; i < ofs.length; i++) {
				ofs[i] = this.readInt2();
			}
			otherData = this.readShortMatrix(-1, ofs[0]);

			// 回收资源
			dataBuffer = null;
			dis.close();
		}
		catch( Exception ex )
		{
			System.out.println( "loadOtherData error ex = " + ex );
		}				
	}

	/** 字符串数据 */
	static void loadStringData()
	{
		try 
		{
			String filePath = "/res/StringData";
			// startOffsets[4] is the byte position inside /res/StringData where the names list
			// begins.
			names = readStringArray( filePath, startOffsets[ 4 ] );
		}
		catch( Exception ex )
		{
			System.out.println( "loadStringData error ex = " + ex );
		}
	}
	/**
	 * Byte offsets into /res/StringData passed to readStringArray; loadStringData uses index 4.
	 */
	private static int[] startOffsets = new int[] { 0, 0, 0, 0, 851 };

	/** 加载人物动画数据 */
	final void loadPersonData()
	{
		try
		{
			readPos = 0;
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
			
			// 读取数据
			dataBuffer = new byte[dis.available()];
			dis.readFully(dataBuffer);
			
			// 数据位置读取
			int[] ofs = new int[ 11 ];
			for (int i = 0; i < 11; i++) {
				ofs[i] = this.readInt2();
			}

			// As in loadObjectData, each table is found from its own header offset, independent of
			// the tables read before it.
			demoScripts = this.readShort3d(-1, ofs[0]);
			this.readIntMatrix(-1, ofs[1]);
			handScripts = this.readShort3d(-1, ofs[2]);
			phaseScripts = this.readShort4d(-1, ofs[3]);
			this.readShort4d(-1, ofs[4]);
			formTable = this.readShortMatrix(-1, ofs[5]);
			enemyTable = this.readShortMatrix(-1, ofs[6]);
			actionFrameSets = this.readByteMatrix(-1, ofs[7]);
			this.readShortMatrix(-1, ofs[8]);
			this.readByteMatrix(-1, ofs[9]);
			bossTable = this.readShortMatrix(-1, ofs[10]);

			// 回收资源
			dataBuffer = null;
			dis.close();		
		}
		catch( Exception ex )
		{
			System.out.println( "loadPersonData error ex = " + ex );
		}				
	}

	/** 读取int数据 */
	private int readInt2()
	{
		// Big-endian: bytes 00 00 01 2C give 300. Masking each byte with 0xff stops sign extension
		// from spilling into the higher bits.
		int val = ( 
		( ( dataBuffer[ readPos++ ] & 0xff )<< 24 )  |
		( ( dataBuffer[ readPos++ ] & 0xff )<< 16 ) | 
		( ( dataBuffer[ readPos++ ] & 0xff )<< 8  ) | 
		( dataBuffer[ readPos++ ] & 0xff ) );		
		return val;
	}

	/** 读取16位数据 */
	private short	readShort()
	{
		// Big-endian and signed: bytes FF FE give -2 after the cast to short.
		short val = 
		( short ) ( ( ( dataBuffer[ readPos++ ] & 0xff ) << 8 ) | 
		( dataBuffer[ readPos++ ] & 0xff ) );
		return val;
	}

	/** 读取8位数据 */
	private byte readByte()
	{
		return dataBuffer[ readPos++ ];
	}

	/** 读取无符号8位数量 */
	private int readCount()
	{
		// Unsigned, so a count byte of 0xC8 gives 200, not -56. Every array dimension in the data
		// files is therefore 0 to 255.
		return 
		dataBuffer[ readPos++ ] & 0xff ;
	}

	/**
	 * Shared generator behind randomInt.
	 */
	private static Random random=new Random();
	// 余弦表(圆周40等分, 幅值64)
	static final byte[] sinTable=new byte[]
	{
	  64,  63,  61,  57,  52,  45,  37,  29,  20,  10
     , 0, -10, -20, -29, -37, -45, -52, -57, -61, -63
     ,-64, -63, -61, -57, -52, -45, -37, -29, -20, -10
     , 0,  10,  20,  29,  37,  45,  52,  57,  61,  63
	};

	// 额外动作图片: {图片编号, 关卡+1, ...}
	private static byte[][] extraTable = new byte[][] 
				{
					{
						7, 7, 9, 10, 11
					}
				};
	static final byte[][] actionTable=new byte[][]
	{
		{-1,-1,-1,-1,-1,-1,-1},
		{-1,-1,-1
		       , 1, 3,14, 7, 
			-1,-1,-1, 17,17
		}
	};

	static final byte[] frameTable=new byte[]
	{
		1,2,3,4,5,0,6,7,8,9,10,0,11,0,0,0,0,0
	};
	
	// 关卡提示
	static final String[] storyTexts={
		"我们的目标是到达时空门，用方向键控制松鼠行走。",
		"加入了新的伙伴。",
		"一只凶恶的鳄鱼挡住了去路，你需要踩踏机关来伤害敌人。",
		"加入了新的伙伴。",

	};
	
	// 剧情文字
	static final String[] battleTexts=new String[]
	{
		"松鼠威尔斯住在一个宁静的小村庄",
		"在一个乌云密布的日子",
		"一阵神秘的闪电引发了森林大火",
		"整个村庄被大火烧个精光",
		"为了寻找新的家园",
		"也为了查明闪电的来历",
		"松鼠威尔斯踏上了冒险的旅途"
	};
	
	// 操作提示
	static final String[] endingTexts=new String[]
	{
		"按3键可以跳起来。",
		"在空中的时候连续按下跳跃键可以二段跳跃",
		"魔法值满时按0键可以切换伙伴",
		"强壮的猩猩可以推动大型物体",
		"强壮的猩猩可以推动开关",
		"老鼠可以穿过低矮的空间"
	};
	
	// 菜单字符串
	static final String[] menuTexts=new String[]
	{
		"生命强化","武器强化","能量强化","结束强化",
		"提高最大生命值","提高武器伤害","增加魔法值恢复速度","返回主菜单",
		"按*键跳过","音乐[关]","音乐[开]",	"重新开始","继续游戏","游戏设置","游戏帮助","关于内容","退出游戏",
		"游戏失败","继续游戏","声音设置","游戏帮助","结束游戏","重新开始",
		"/res/string", "暂停界面", "继续", "退出", "是否开启音乐？", "是", "否",
		"整个城市已经沦为一片废墟……", "请稍等", "试玩结束", "游戏失败",
		"返回", "跳过", "按任意键进入下一关", "序章",
	};

	// 关于
	static final String[] aboutTexts=new String[]
	{
		"关于","","星辰 互娱","数码集团","精彩游戏 尽在掌中",
		"网址：www.studio.example","客服电话：","010-00000000","E-mail：",
		"support@game-","studio.example","内容提供:示例工作室"
	};
	
	// 选择
	static final short[][] selectTable=
	{
		{1,20,200,4,90},{8,27,220,4,90},{6,48,267,8,110}
 	};
	
	static final short[][][] frameSpecs=new short[][][]
	{
		null,
		null,
		null,
		null,
		null,
		{
			{16,192,3,5,1,17,12,8},{272,192,3,5,1,17,12,8} 
		},
		{ {
		                     773,115,0,1,-1,16,16} ,        
		{
		                     952,115,0,1,-1,16,16} }, 
		null,
		{
								 {450,144,7,5,1,22,11,8} },
		null,
		null,
		{
								 {36,250,8,6,1,250,15}
							},
		null,
		{
			 {128,208,3,5,-1,17,12, 10},  
		},
		{
			 { 96,544,0,1,-1,16,15},
			 {128,320,4,6,-1,160,16},{128,256,4,6,-1,160,16} 	
								 
		},
		null,
		{
			 {200, 48,3,5,-1,17,12,10},
			 {216, 48,3,5,-1,17,12,10},
			 {232, 48,3,5,-1,17,12,10},
			 {248, 48,3,5,-1,17,12,10},
			 {264, 48,3,5,-1,17,12,10},
			 {280, 48,3,5,-1,17,12,10},
			 {296, 48,3,5,-1,17,12,10},
			 {312, 48,3,5,-1,17,12,10},
			 {831,137,1,1,-1,16,16}
		},
		null,null,null,null,
		{
			 {192,672,1,1,-1,16,16},
			 {192,480,1,1,-1,16,16}, 
			 {144,320,1,1,-1,16,16},
			 {224,320,1,1,-1,16,16},
			 {304,320,1,1,-1,16,16}			 
		},
		{
			 {192,256,1,1,-1,16,16},{496,128,1,1,-1,16,16},{704,128,1,1,-1,16,16}
		},
		null,
		{
			 {1008,120,0,1,-1,16,15	} 
		},
		{
			 {448,128,1,1,-1,16,16},{624,128,1,1,-1,16,16},{816,128,1,1,-1,16,16},{688,320,1,1,-1,16,16}										
		},
		{
			 { 864,328,0,1,-1,16,16},
			 { 664, 48,3,5,-1,24,17,8},
			 { 680, 48,3,5,-1,24,17,8},
			 { 696, 48,3,5,-1,24,17,8},
			 { 712, 48,3,5,-1,24,17,8},
			 { 728, 48,3,5,-1,24,17,8}
		},
		null								
	};
	

	/** 图片区域表 (x, y, 宽, 高) */
	static final short[][] spriteTable = new short[][] {
		{
					0,	0,	32,	39,
					32,	0,	33,	39,
					65,	0,	34,	37,
					99,	0,	32,	40,
					131,0,	35,	38,
					166,0,	39,	36,
					166,36,	36,	33,
					65,	37,	34,	39,
					131,38,	33,	30,
					0,	39,	32,	32,
					32,	39,	33,	32,
					99,	40,	29,	32,
					131,69,	39,	17,
					202,69,	4,	25,
					0,	71,	33,	32,
					33,	71,	32,	33,
					99,	72,	32,	33,
					65,	76,	30,	30,
					131,86,	39,	24,
					170,69,	36,	25,
					171,94,	35,	22,
					0,	103,25,	20,
					25,	104,24,	9,
					50,	104,11,	13,
					108,105,10,	7,
					118,105,10,	3,
					61,	106,24,	13,
					85,	106,23,	12,
					118,108,10,	3,
					136,110,9,	7,
					148,110,23,	8,
					108,112,28,	10,
					25,	113,25,	10,
					50,	117,10,	7
			},
			{
					0,	0,	39,	38,
					39,	0,	36,	38,
					75,	0,	37,	38,
					112,0,	33,	33,
					145,0,	33,	33,
					178,0,	33,	33,
					211,0,	33,	33,
					0,	38,	39,	39,
					39,	38,	45,	38,
					84,	38,	36,	38,
					120,33,	28,	45,
					148,33,	39,	44,
					187,33,	51,	44,
					1,	77,	47,	46,
					48,	77,	29,	45,
					77,	77,	35,	46,
					112,78,	45,	39,
					157,77,	51,	38,
					208,77,	30,	60,
					0,	123,41,	39,
					41,	123,39,	32,
					80,	123,35,	34,
					115,117,28,	19,
					143,117,33,	17,
					115,136,33,	17,
					149,135,37,	16,
					115,153,22,	8,
					127,153,24,	8,
					188,138,34,	22
			},
			{},
			{},
			{},
			{},
			{},
			{},
			{},
			{
					0,	0,	59,	28,
					59,	0,	55,	28,
					114,0,	68,	28,
					182,0,	40,	29,
					0,	28,	48,	30,
					48,	28,	50,	30,
					98,	28,	44,	30,
					142,29,	68,	31,
					210,29,	6,	21,
					216,29,	5,	24,
					0,	58,	63,	33,
					63,	58,	79,	28,
					142,60,	54,	38,
					196,60,	24,	16,
					196,76,	25,	19,
					63,	86,	54,	26,
					117,86,	18,	11,
					0,	91,	55,	26,
					117,98,	43,	20,
					160,98,	51,	20,
					55,	112,15,	19,
					70,	112,17,	19,
					87,	112,13,	17,
					100,112,17,	10,
					0,	117,29,	14,
					29,	117,25,	15,
					117,118,23,	14,
					140,118,36,	15,
					176,118,22,	13,
					198,118,10,	8
			},
			{
					0,	0,	42,	49,
					42,	0,	30,	24,
					72,	0,	34,	24,
					106,0,	33,	24,
					139,0,	44,	24,
					42,	24,	46,	24,
					88,	24,	40,	24,
					128,24,	40,	24,
					168,24,	15,	18,
					42,	48,	49,	42,
					91,	48,	49,	42,
					140,48,	29,	30,
					169,48,	9,	11,
					0,	49,	42,	49,
					169,60,	8,	12,
					140,78,	28,	19,
					42,	90,	15,	8
			},
			{
					0,	0,	47,	32,
					47,	0,	62,	30,
					109,0,	50,	29,
					159,0,	33,	37,
					121,29,	37,	31,
					72,	30,	49,	33,
					0,	32,	35,	32,
					35,	32,	37,	33,
					158,37,	22,	18,
					161,55,	28,	17,
					143,60,	18,	35,
					108,63,	35,	32,
					0,	65,	66,	31,
					66,	65,	42,	28,
					161,72,	18,	12,
					161,84,	18,	8,
					0,	96,	61,	27,
					63,	95,	56,	28,
					119,95,	41,	28,
					129,79,	16,	12,
					161,92,	30,	11,
					159,103,28,	22,
					179,79,	16,	12
			},
			{
					0,	0,	45,	24,
					45,	0,	29,	26,
					74,	0,	32,	26,
					106,0,	31,	37,
					0,	24,	18,	7,
					18,	24,	21,	7,
					39,	26,	21,	6,
					65,	26,	36,	22,
					0,	31,	26,	32,
					26,	32,	39,	21,
					101,37,	27,	28,
					65,	48,	29,	17,
					26,	53,	29,	11
			}
	
	};

	// 关卡专属动作图片: {关卡, 图片编号}
	private static byte[][] sizeTable = new byte[][] 
	{
		{
			5,7
		},
		{
			11,6
		},
		{
			12,9
		},
		{
			16,5
		},
		{
			20,7
		},
		{
			3,7
		},
		{
			4,7
		},
		{
			25,7
		}
	};
}
