/*
 * Runs the game on one full-screen canvas whose own thread ticks about every 60 ms: update
 * advances a screen state machine (logos, menus, prologue, loading, level, results), then repaint
 * and serviceRepaints draw the frame before the next tick. Key callbacks on the UI thread only
 * record codes. update consumes keyCode once per frame, and heldCode/underCode give the player's
 * continuous action. A level is built by enterLevel from GameLoader tables once the loader thread
 * sets GameLoader.loaded. Sprites can reach the map, camera, collision and activation helpers
 * through instance and GameSprite.game. Clearing a level marks mapFlagTable and saves, then shows
 * the clear text, the upgrades and the map before the next level loads.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布: 画面状态机与关卡运行.
 * state: 0 标志, 1 是否开启音乐, 2 主菜单, 3 设置, 4 帮助, 5 关卡中, 6 关于, 7 序章, 8 读取中,
 * 9 过关, 10 强化, 11 地图, 12 游戏失败, 13 胜利.
 * subState (关卡中): 0 脚本结束本关, 1 主角死亡, 2 游戏, 3 冻结/过关, 4 演示脚本, 5 场景, 7 暂停菜单,
 * 8 提示对话框, 11 演示结束, 12 切换伙伴.
 * 关卡的起点和传送门来自 SpData: startPoints[0] = {x, y} 起点, exitAreas[0] = {x, y, w, h} 传送门;
 * levelDemos = {开场演示, 传送门演示} 脚本号 (-1 没有); 补血道具来自 prizeSpots[关卡] 的 {x, y} 行.
 */
public final class GameScreen extends Canvas implements Runnable
{
	/**
	 * Set by the constructor; getInstance returns null until a GameScreen has been built.
	 */
	private static GameScreen instance;
	/**
	 * startMusic treats null as no track loaded yet and reloads the music.
	 */
	static VolumeControl volumeControl;
	/**
	 * Subscene 5 of updateLevel centres the camera on this x coordinate, clamped to the map.
	 */
	static int demoParam;
	// 已通过的关卡: [大关][场景], 每大关六个场景
	static byte[][] mapFlagTable = new byte[ 5 ][ 6 ];

	// 软键与按键
	private static final int KEY_LEFT_SOFT = -6;
	/**
	 * Raw soft key codes are compared directly because getGameAction gives them no action; see
	 * getGameActionSafe.
	 */
	private static final int KEY_RIGHT_SOFT = -7;

	private final GameLoader loader;
	private final DebugScreen debugScreen;
	private boolean running = true;
	/**
	 * Latest press, read and zeroed once per frame by update, so each press is handled at most
	 * once.
	 */
	private int keyCode;
	/**
	 * Key currently held, turned into a player action by heldAction.
	 */
	private int heldCode;
	/**
	 * Earlier key still held under heldCode; keyReleased falls back to it.
	 */
	private int underCode;
	/**
	 * -1 never equals a camera position, so paintMap redraws mapBuffer; enterLevel resets it for
	 * each level.
	 */
	private int mapCameraX = -1;
	private int mapCameraY;
	/**
	 * Free-running frame counter that changeState never resets; it drives tile animation and
	 * charge recovery.
	 */
	private int pulse;
	/**
	 * Indexed by actorIndex: the spriteSet used for each partner. saveFlags at the same index says
	 * whether that partner is unlocked.
	 */
	private static final byte[] PARTNERS = { 0, 11, 12 };
	// 伙伴的能力 (Player2.abilityFlags): 松鼠二段跳, 猩猩推箱子, 老鼠没有
	private static final byte[] ABILITIES = { 1, 2, 0 };
	// 关卡开始时的提示: {关卡, storyTexts 行}
	private static final byte[][] HINTS = { { 0, 0 }, { 5, 2 } };
	/**
	 * -1 means no hint. hintTimer is decremented in paintLevel, so it counts painted frames.
	 */
	private int hint = -1;
	private int hintTimer;
	private boolean keyHeld;
	private int cursor;
	private int page;
	private int shakeX;
	private int shakeY;
	private int shakeTimeX;
	private int shakeTimeY;
	/**
	 * Lets state 8 start loading on its first frame only, then poll GameLoader.loaded.
	 */
	private boolean loadStarted;
	/**
	 * Limits each attack to one player bullet; checkFootprint clears it when the attack box goes
	 * away.
	 */
	private boolean attackLanded;
	/**
	 * Screen that settings, help and about return to: 2 from the main menu, 5 from the pause menu.
	 */
	private int backState = 2;
	private static final int HELP_LINES = 12;
	private static final int UPGRADE_COST = 10;

	/**
	 * Screen state (see class comment); changeState zeroes timer, cursor and page together.
	 */
	int state;
	/**
	 * Level substate, meaningful only while state is 5; setState changes it and zeroes the shared
	 * timer.
	 */
	int subState;
	/**
	 * Substate that the tip dialog (subState 8) returns to.
	 */
	int returnState;
	byte stage;
	byte nextStage;
	byte actorIndex;
	int timer;
	int pulseFrame;
	int debugStep;
	boolean hasError;
	boolean soundMuted;
	/** 读入的曲子是关卡的 music2 */
	boolean levelMusic;

	// 地图
	int mapRows;
	int mapCols;
	byte[] tileCodes;
	byte[][] tileFrames;
	byte[] tileIndices;
	byte[] tileInfo;
	Image tileSheet;
	Image[] tileImages = new Image[ 9 ];
	/**
	 * 240x320 off-screen copy of the visible map, redrawn by paintMap only when needed.
	 */
	Image mapBuffer;
	Graphics mapGraphics;
	Image scrollBuffer;
	Graphics scrollGraphics;
	Image backImage;

	// 镜头
	int cameraX;
	int cameraY;
	boolean scrollEnabled;

	// 关卡对象
	Player2 player;
	/**
	 * Built in createObjects from three tables, in order: stage enemies, patrols, then hands.
	 */
	Boss[] actors;
	PlayerSprite[] chests;
	Trigger[] buttons;
	/**
	 * Fixed pool of ten, not sized by any table.
	 */
	Trigger[] orbs;
	Trigger[] items;
	Trigger[] switches;
	Trigger[] enemies;
	Trigger[] areas;
	PathSprite[] paths;
	PathSprite[] hooks;
	TrapSprite[] traps;
	TrapSprite[] gates;
	PrizeSprite[] prizes;
	/**
	 * Shot pools of eight and two; spawns take a free slot, so a full pool drops extra shots.
	 */
	EnemySprite[] enemyBullets;
	EnemySprite[] playerBullets;
	ShotSprite[] effects;

	// 规则
	boolean goalReached;
	boolean bossDefeated;
	int killCount;
	int timeBonus;
	boolean timeExpired;
	int actionTimer;
	int barFill;
	byte tipIndex;
	/**
	 * -1 shows no clear text. Values 1 and 3 also unlock a partner in clearLevel.
	 */
	int clearMode = -1;
	boolean demoLoop;
	/**
	 * Demo script to start after subState 4 waits 20 frames; -1 means none.
	 */
	byte nextScene = -1;
	int sceneTimer;
	int sceneIndex;

	// 存档与图片
	byte[] saveFlags = new byte[] { 1, 0, 0 };
	Image digitImage;
	Image[] titleImages = new Image[ 13 ];
	Image[] otherImages = new Image[ 3 ];
	Image[] spriteImages = new Image[ 19 ];
	Image[] gmImages = new Image[ 2 ];
	Image musImage;
	Image[] selectImages = new Image[ 10 ];
	Image[] menuImages = new Image[ 2 ];
	Image[] bossImages = new Image[ 7 ];
	Image[] dialogImages = new Image[ 2 ];
	Image[] overImages = new Image[ 2 ];
	Image logoImage1;
	Image logoImage2;
	Image wudiImage;

	/** ----------------------------------------
	* 初始化: 单例, 全屏, 加载器, 调试层, 然后启动主循环
	---------------------------------------- */
	GameScreen()
	{
		// Statics are set before the loader and debug layer are made, so objects created from here
		// can already reach this canvas.
		instance = this;
		GameSprite.game = this;
		setFullScreenMode( true );
		loader = new GameLoader();
		debugScreen = new DebugScreen( this );
		loader.loadLogoImages();
		loader.loadLogoNew();
		digitImage = GameLoader.createImage( "/res/num.png" );
		// The loop thread starts last, so update never sees the loader or digitImage unset.
		new Thread( this ).start();
	}

	static GameScreen getInstance()
	{
		return instance;
	}

	/** 主循环: 每帧约 60 毫秒 */
	public void run()
	{
		// Stops when exit clears running or the thread is interrupted.
		while( running )
		{
			long start = System.currentTimeMillis();
			try
			{
				// An exception in update is caught so one bad frame does not end the loop; the
				// frame is still painted.
				update();
			}
			catch( Exception ex )
			{
				hasError = true;
				System.out.println( "update error = " + ex + " state = " + state + " sub = " + subState );
			}
			repaint();
			serviceRepaints();
			// Frame budget is 60 ms: if update and paint took 45 ms the thread sleeps 15; if they
			// took 58 or more it still sleeps 5.
			long wait = 60 - ( System.currentTimeMillis() - start );
			try
			{
				Thread.sleep( wait > 5 ? wait : 5 );
			}
			catch( InterruptedException ex )
			{
				running = false;
			}
		}
	}

	/** 退出程序 */
	void exit()
	{
		running = false;
		Start.instance.destroyApp( true );
	}

	private void update()
	{
		// timer counts frames since the last changeState or setState; pulse is never reset.
		timer++;
		pulse++;
		// Read and clear first, so a key pressed during this frame is kept for the next one.
		int key = keyCode;
		keyCode = 0;
		switch( state )
		{
			// Pages 0-2 are the three logos and each later page is a new logo. With the eight new
			// logos this lasts 11 pages of 10 frames each before the images are freed.
			case 0: // 标志: logo0, logo1, logo2, 然后新标志 0-7, 每张 10 帧
				if( timer >= 10 )
				{
					timer = 0;
					if( ++page >= 3 + GameLoader.wudiImages.length )
					{
						titleImages[ 0 ] = null;
						logoImage1 = null;
						logoImage2 = null;
						for( int i = 0; i < GameLoader.wudiImages.length; i++ )
						{
							GameLoader.wudiImages[ i ] = null;
						}
						loader.loadGmImages();
						changeState( 1 );
					}
				}
				break;
			// Returns early, so in-level keys go only through updateLevel and never reach menuKey.
			case 5:
				updateLevel( key );
				return;
			case 7: // 序章: 每行 40 帧
				if( timer >= 40 )
				{
					timer = 0;
					page++;
				}
				// Checked every frame, so a skip with * (page set to the text count) starts level
				// 0 on the next tick.
				if( page >= GameLoader.battleTexts.length )
				{
					loader.unloadTellImages();
					startLevel( 0 );
				}
				break;
			case 8: // 读取中: 第一次先读数据表, 然后加载线程读本关
				// First frame: the tables are read on this thread, loaded is cleared so a flag
				// left from an earlier load is not taken, then the loader thread starts.
				if( !loadStarted )
				{
					loadStarted = true;
					loadTables();
					GameLoader.loaded = false;
					GameLoader.startLoad( 2 );
				}
				else if( GameLoader.loaded )
				{
					// Reset so the next visit to state 8 starts a new load.
					loadStarted = false;
					enterLevel();
				}
				break;
		}
		// Keys reach menuKey after the state's own frame work; states 0 and 8 have no case there
		// and ignore them.
		if( key != 0 )
		{
			menuKey( key );
		}
	}

	/** 菜单按键: 上下 (2/8) 移动光标, 5/确定/左软键 选择, 右软键 返回 */
	private void menuKey( int code )
	{
		// Fire, 5 and the left soft key all select; only the right soft key goes back.
		int action = getGameActionSafe( code );
		boolean select = action == FIRE || code == KEY_NUM5 || code == KEY_LEFT_SOFT;
		boolean back = code == KEY_RIGHT_SOFT;
		// Up and down are consumed first, so they never also act as select or back.
		if( moveCursor( code, action ) )
		{
			return;
		}
		switch( state )
		{
			case 1: // 是否开启音乐
				if( select )
				{
					if( cursor == 0 )
					{
						toggleMusic();
					}
					toMenu();
				}
				break;
			case 2: // 主菜单
				if( select )
				{
					mainMenu( cursor );
				}
				break;
			case 3: // 设置
				if( select && cursor == 0 )
				{
					toggleMusic();
				}
				else if( select || back )
				{
					changeState( backState );
				}
				break;
			case 4: // 帮助: 每页 HELP_LINES 行, 翻到最后返回
				if( back || ++page * HELP_LINES >= GameLoader.helpTexts.length )
				{
					changeState( backState );
				}
				break;
			case 6: // 关于
				changeState( backState );
				break;
			case 9: // 过关文字: 任意键进入强化
				changeState( 10 );
				break;
			case 10: // 强化, 右软键返回主菜单
				if( back )
				{
					gameOver( 2 );
				}
				else if( select )
				{
					upgrade( cursor );
				}
				break;
			case 11: // 地图: 任意键进入下一关
				// Any key starts the level after the one just cleared.
				startLevel( stage + 1 );
				break;
			case 12: // 游戏失败
				if( select )
				{
					gameOver( cursor );
				}
				break;
			case 13: // 胜利: 回主菜单
				gameOver( 2 );
				break;
			case 7: // 序章: * 跳过, 确定翻下一行
				// Setting page to the line count makes update start level 0 on its next check.
				if( code == KEY_STAR )
				{
					page = GameLoader.battleTexts.length;
				}
				else if( select )
				{
					page++;
					timer = 0;
				}
				break;
		}
	}

	/** 上下 (2/8) 在当前菜单里移动光标; 没有菜单或不是上下键返回 false */
	private boolean moveCursor( int code, int action )
	{
		String[] entries = menuEntries();
		// Only screens that have a menu move the cursor; other keys fall through to the caller.
		if( entries == null || ( action != UP && action != DOWN && code != KEY_NUM2 && code != KEY_NUM8 ) )
		{
			return false;
		}
		// Up adds length - 1, which wraps like -1. With six entries, up from 0 gives 5 and down
		// from 5 gives 0.
		cursor = ( cursor + ( action == UP || code == KEY_NUM2 ? entries.length - 1 : 1 ) ) % entries.length;
		return true;
	}

	/** 当前画面的菜单项 (关卡中为暂停菜单), 没有菜单则 null */
	private String[] menuEntries()
	{
		// Rebuilt on each call so the sound entry shows the current soundMuted. The counts (2, 6,
		// 2, 4, 3, 5) bound the cursor values that the handlers switch on.
		String[] t = GameLoader.menuTexts;
		switch( state )
		{
			case 1:
				return new String[] { t[ 28 ], t[ 29 ] };
			case 2:
				return new String[] { t[ 11 ], t[ 12 ], t[ 13 ], t[ 14 ], t[ 15 ], t[ 16 ] };
			case 3:
				return new String[] { soundMuted ? t[ 10 ] : t[ 9 ], t[ 34 ] };
			case 10:
				return new String[] { t[ 0 ], t[ 1 ], t[ 2 ], t[ 3 ] };
			case 12:
				return new String[] { t[ 18 ], t[ 22 ], t[ 7 ] };
			case 5:
				return new String[] { t[ 25 ], soundMuted ? t[ 10 ] : t[ 9 ], t[ 20 ], t[ 22 ], t[ 21 ] };
		}
		return null;
	}

	/** 主菜单: 新游戏, 继续, 设置, 帮助, 关于, 退出 */
	private void mainMenu( int entry )
	{
		// Reset so help, settings and about reached from here return to the main menu and not to a
		// level.
		backState = 2;
		switch( entry )
		{
			case 0:
				newGame();
				break;
			case 1:
				continueGame();
				break;
			case 2:
				loader.loadGmImagesAll();
				changeState( 3 );
				break;
			case 3:
				changeState( 4 );
				break;
			case 4:
				changeState( 6 );
				break;
			case 5:
				exit();
				break;
		}
	}

	/** 新游戏: 进度清零, 播放序章 */
	private void newGame()
	{
		// Clearing saveBuffer makes every tip dialog appear again, and a null player makes
		// enterLevel build a fresh Player2.
		Player2.abilityFlags = 0;
		saveFlags = new byte[] { 1, 0, 0 };
		mapFlagTable = new byte[ 5 ][ 6 ];
		for( int i = 0; i < GameLoader.saveBuffer.length; i++ )
		{
			GameLoader.saveBuffer[ i ] = 0;
		}
		actorIndex = 0;
		player = null;
		loader.loadTellImages();
		changeState( 7 );
	}

	/** 音乐开关; soundMuted 为 true 表示音乐在播放 */
	private void toggleMusic()
	{
		// Acts on soundMuted as it stands; when it is true the music is stopped, otherwise it is
		// started.
		if( soundMuted )
		{
			GameLoader.stopMusic( true );
			return;
		}
		startMusic();
	}

	/** 开始播放: 关卡里是 music2, 菜单是 music1; 已读入的曲子接着放 */
	private void startMusic()
	{
		// Reloads only when nothing is loaded or the loaded track belongs to the other kind of
		// screen (level vs menu); otherwise the same track just plays again.
		if( volumeControl == null || levelMusic != ( state == 5 ) )
		{
			levelMusic = state == 5;
			if( levelMusic )
			{
				loader.loadMusicTwo();
			}
			else
			{
				loader.loadMusicOne();
			}
		}
		GameLoader.playMusic( -1 );
	}

	/** 音乐开着时换成当前画面的曲子 */
	private void changeMusic()
	{
		// Uses the already-changed state, so callers must call changeState before this.
		if( soundMuted && levelMusic != ( state == 5 ) )
		{
			GameLoader.stopMusic( false );
			startMusic();
		}
	}

	/** 回主菜单, 音乐开着时放菜单的曲子 */
	private void toMenu()
	{
		// changeState(2) comes before changeMusic so the menu track is chosen.
		loader.loadMenuImages();
		changeState( 2 );
		changeMusic();
	}

	/** 数据表只读一次 */
	private void loadTables()
	{
		// A null spriteAnimations marks tables not yet read; both continueGame and state 8 call
		// this, and only the first call reads.
		if( GameLoader.spriteAnimations == null )
		{
			loader.loadDrawData();
			loader.loadPersonData();
			loader.loadOtherData();
			GameLoader.loadStringData();
		}
	}

	/** 进入读取画面, 加载第 level 关 */
	void startLevel( int level )
	{
		// stage is kept until enterLevel, so the current screen keeps its stage while state 8
		// loads the next one.
		nextStage = ( byte ) level;
		changeState( 8 );
	}

	/** 加载完成: 建立本关 (主角跨关保留), 主角站在起点 */
	private void enterLevel()
	{
		stage = nextStage;
		GameLoader.loadDialogImages();
		// The player is kept across levels so orbs and upgrades carry over; gameOver, newGame and
		// the pause menu's quit clear it.
		if( player == null )
		{
			player = new Player2();
		}
		player.spriteSet = PARTNERS[ actorIndex ];
		player.setMode( ( byte ) 0 );
		player.active = player.visible = true;
		// Health starts full at maxHealth on every level entry.
		player.hitHeight = player.maxHealth;
		player.shielded = false;
		player.animTimer = 0;
		ShotSprite.showBar = false;
		Player2.abilityFlags = ABILITIES[ actorIndex ];
		mapCameraX = -1;
		// The player is placed at the level's start point; prevX and prevY match so the first move
		// has no jump.
		player.posX = player.prevX = GameLoader.startPoints[ 0 ][ 0 ];
		player.posY = player.prevY = GameLoader.startPoints[ 0 ][ 1 ];
		// Needs stage already set, because traps, enemies and prizes are chosen by stage.
		createObjects();
		goalReached = bossDefeated = timeExpired = false;
		killCount = actionTimer = barFill = 0;
		scrollEnabled = true;
		hint = -1;
		// A stage listed in HINTS gets that storyTexts row for 60 painted frames: stage 0 shows
		// row 0, stage 5 shows row 2.
		for( int i = 0; i < HINTS.length; i++ )
		{
			if( HINTS[ i ][ 0 ] == stage )
			{
				hint = HINTS[ i ][ 1 ];
				hintTimer = 60;
			}
		}
		clearMode = -1;
		// State 5 is set before changeMusic so the level track is picked.
		changeState( 5 );
		changeMusic();
		setState( ( byte ) 2, ( byte ) 2 );
		refreshView();
		nextScene = -1;
		// With an opening demo, demoLoop keeps subState 4 replaying the script until something
		// leaves it.
		int demo = demoOf( 0 );
		demoLoop = demo >= 0;
		if( demoLoop )
		{
			setState( ( byte ) 4, ( byte ) 2 );
			player.startDemo( demo );
		}
	}

	/** 本关对象: 按 SpData 各表的行建立, 没有表的种类为空数组 */
	private void createObjects()
	{
		// Each pool is sized by its table's rows; a missing table gives an empty array, so later
		// loops over it do nothing.
		chests = new PlayerSprite[ rows( GameLoader.chestData ) ];
		for( int i = 0; i < chests.length; i++ )
		{
			chests[ i ] = new PlayerSprite( ( byte ) i );
		}
		switches = triggers( GameLoader.switchData, 1 );
		buttons = triggers( GameLoader.buttonData, 4 );
		areas = triggers( GameLoader.areaData, 2 );
		items = triggers( GameLoader.itemData, 5 );
		enemies = triggers( GameLoader.enemyData, 3 );
		// Fixed ten-slot pool regardless of level data.
		orbs = new Trigger[ 10 ];
		for( int i = 0; i < orbs.length; i++ )
		{
			orbs[ i ] = new Trigger( i );
		}
		paths = new PathSprite[ rows( GameLoader.pathData ) ];
		for( int i = 0; i < paths.length; i++ )
		{
			paths[ i ] = new PathSprite( i, 0 );
		}
		hooks = new PathSprite[ rows( GameLoader.hookData ) ];
		for( int i = 0; i < hooks.length; i++ )
		{
			hooks[ i ] = new PathSprite( i, 100 );
			// Hooks start active; paths are created without this step.
			hooks[ i ].active = true;
		}
		// 机关: 本关的 frameSpecs 行 (类型 3); 门: manualActorData (类型 2) 然后 autoActorData (类型 0)
		short[][] specs = stage < GameLoader.frameSpecs.length ? GameLoader.frameSpecs[ stage ] : null;
		traps = new TrapSprite[ rows( specs ) ];
		for( int i = 0; i < traps.length; i++ )
		{
			traps[ i ] = new TrapSprite( stage, i, 3 );
		}
		int manual = rows( GameLoader.manualActorData );
		// One array for both tables: indices below manual come from manualActorData, the rest from
		// autoActorData rebased to 0. With 3 manual and 2 auto, gates[3] is auto row 0.
		// activate(0, index) uses this combined index.
		gates = new TrapSprite[ manual + rows( GameLoader.autoActorData ) ];
		for( int i = 0; i < gates.length; i++ )
		{
			gates[ i ] = i < manual ? new TrapSprite( 0, i, 2 ) : new TrapSprite( 0, i - manual, 0 );
		}
		// 敌人: enemyTable 中本关的行 (模式 1), bossPatrols 非空的行 (模式 2), handTable (模式 3)
		java.util.Vector list = new java.util.Vector();
		for( int i = 0; i < rows( GameLoader.enemyTable ); i++ )
		{
			// Column 4 of enemyTable holds the stage the enemy belongs to.
			if( GameLoader.enemyTable[ i ][ 4 ] == stage )
			{
				list.addElement( new Boss( 1, i ) );
			}
		}
		for( int i = 0; GameLoader.bossPatrols != null && i < GameLoader.bossPatrols.length; i++ )
		{
			// Empty patrol rows add no actor, so actor indices skip them.
			if( GameLoader.bossPatrols[ i ].length > 0 )
			{
				list.addElement( new Boss( 2, i ) );
			}
		}
		for( int i = 0; i < rows( GameLoader.handTable ); i++ )
		{
			list.addElement( new Boss( 3, i ) );
		}
		actors = new Boss[ list.size() ];
		list.copyInto( actors );
		enemyBullets = new EnemySprite[ 8 ];
		playerBullets = new EnemySprite[ 2 ];
		for( int i = 0; i < enemyBullets.length; i++ )
		{
			enemyBullets[ i ] = new EnemySprite();
		}
		for( int i = 0; i < playerBullets.length; i++ )
		{
			playerBullets[ i ] = new EnemySprite();
		}
		effects = new ShotSprite[ 10 ];
		for( int i = 0; i < effects.length; i++ )
		{
			effects[ i ] = new ShotSprite();
		}
		// 补血道具: prizeSpots[关卡] 每行 {x, y}
		short[][] spots = loader.prizeSpots != null && stage < loader.prizeSpots.length ? loader.prizeSpots[ stage ] : null;
		prizes = new PrizeSprite[ rows( spots ) ];
		for( int i = 0; i < prizes.length; i++ )
		{
			prizes[ i ] = new PrizeSprite();
			prizes[ i ].posX = spots[ i ][ 0 ];
			prizes[ i ].posY = spots[ i ][ 1 ];
			prizes[ i ].width = prizes[ i ].height = 16;
			prizes[ i ].active = true;
		}
	}

	private static int rows( short[][] table )
	{
		return table == null ? 0 : table.length;
	}

	private static Trigger[] triggers( short[][] table, int depth )
	{
		Trigger[] list = new Trigger[ rows( table ) ];
		for( int i = 0; i < list.length; i++ )
		{
			list[ i ] = new Trigger( i, depth );
		}
		return list;
	}

	/** 关卡中的一帧 */
	private void updateLevel( int key )
	{
		// Shake timers count down per update frame while paintLevel reads them.
		if( shakeTimeX > 0 )
		{
			shakeTimeX--;
		}
		if( shakeTimeY > 0 )
		{
			shakeTimeY--;
		}
		switch( subState )
		{
			case 2: // 游戏
				// The left soft key opens the pause menu with the cursor on its first entry.
				if( key == KEY_LEFT_SOFT )
				{
					cursor = 0;
					setState( ( byte ) 7, ( byte ) 2 );
					return;
				}
				// The player acts on the held key before the other sprites update.
				player.onEvent( heldAction() );
				updateSprites();
				// Scales actionTimer to 49/50: 50 gives 49, 10 gives 9.
				barFill = actionTimer * 49 / 50;
				// 魔法值自动恢复, 能量强化 (energyLevel) 加快
				if( player.charge < player.chargeLimit && pulse % Math.max( 10, 40 - 10 * player.energyLevel ) == 0 )
				{
					player.charge++;
				}
				// subState is checked again because the sprite updates above can change it, for
				// example when the player dies; goalReached is cleared so the goal is handled
				// once.
				if( goalReached && subState == 2 )
				{
					goalReached = false;
					int demo = demoOf( 1 );
					if( demo < 0 )
					{
						endStage();
						break;
					}
					// 传送门前的演示脚本, 脚本结束时由 Player2.onTrigger 决定过关
					demoLoop = false;
					setState( ( byte ) 4, ( byte ) 2 );
					player.startDemo( demo );
				}
				break;
			case 0: // 脚本结束本关
				endStage();
				break;
			// Death goes to the game-over screen; changeMusic comes after changeState so the menu
			// track is chosen.
			case 1: // 主角死亡: 游戏失败
				loader.loadOverImage();
				changeState( 12 );
				changeMusic();
				break;
			case 3: // 冻结: 一秒后过关
				// timer restarts at setState, so the level clears after 17 frames, about one
				// second at 60 ms.
				if( timer > 16 )
				{
					clearLevel();
				}
				break;
			case 4: // 演示脚本; nextScene 在 20 帧后接着播放, demoLoop 时脚本播完重播
				// Demo frames skip actors, enemies, traps and shots; see updateSprites.
				updateSprites();
				if( nextScene >= 0 && ++sceneTimer > 20 )
				{
					player.startDemo( nextScene );
					nextScene = -1;
				}
				else if( demoLoop && subState == 4 && player.stateIndex >= GameLoader.demoScripts[ player.hitOffset ].length )
				{
					player.startDemo( player.hitOffset );
				}
				break;
			case 5: // 场景: 镜头移到 demoParam, 然后脚本继续
				// Centres demoParam, then clamps to the map. With mapCols 40 the limit is 400, so
				// demoParam 300 targets 180. A map narrower than 240 clamps to 0.
				int target = Math.max( 0, Math.min( demoParam - 120, mapCols * 16 - 240 ) );
				// The camera moves at most 8 px per frame; subscene 5 ends on arrival or after 41
				// frames.
				cameraX += Math.max( -8, Math.min( 8, target - cameraX ) );
				if( cameraX == target || ++sceneTimer > 40 )
				{
					setState( ( byte ) 4, ( byte ) 5 );
				}
				break;
			case 7: // 暂停菜单
				if( key != 0 )
				{
					pauseKey( key );
				}
				break;
			case 8: // 提示对话框: 任意键关闭, 以后不再显示
				if( key != 0 )
				{
					// Marks this tip as shown so it does not open again; it goes back to the
					// substate saved when it opened.
					GameLoader.saveBuffer[ tipIndex ] = 1;
					setState( ( byte ) returnState, ( byte ) 2 );
				}
				break;
			case 11: // 演示结束: 有下一个场景就接着演示, 否则继续游戏
				setState( ( byte ) ( nextScene >= 0 ? 4 : 2 ), ( byte ) 11 );
				break;
			case 12: // 切换伙伴: 特效 12/3 播完后由 ShotSprite 回到游戏
				// update raises timer before this runs, so timer is 1 on the first frame after
				// setState(12) and the switch happens once; only effects update, so the level
				// stays frozen.
				if( timer == 1 )
				{
					switchPartner();
				}
				updateGroup( effects );
				break;
		}
	}

	/** 本关 levelDemos 表: which 0 开场演示, 1 传送门演示; 没有为 -1 */
	private int demoOf( int which )
	{
		// Missing table or column gives -1 (no demo).
		return GameLoader.levelDemos == null || GameLoader.levelDemos.length <= which ? -1 : GameLoader.levelDemos[ which ];
	}

	/** 魔法值用尽, 换成已有的下一个伙伴 (跳跃与能力随伙伴), 主角隐身等特效播完 */
	private void switchPartner()
	{
		// Steps from the next partner and skips locked ones. With flags {1,0,1} and actorIndex 0,
		// partner 1 is skipped and 2 is chosen; if only the current partner is unlocked, it wraps
		// back to itself.
		int next = actorIndex;
		do
		{
			next = ( next + 1 ) % PARTNERS.length;
		}
		while( saveFlags[ next ] == 0 );
		actorIndex = ( byte ) next;
		player.charge = 0;
		player.spriteSet = PARTNERS[ next ];
		player.setMode( ( byte ) 0 );
		// Hidden while the switch effect plays; ShotSprite returns control to the game.
		player.visible = false;
		Player2.abilityFlags = ABILITIES[ next ];
		ShotSprite.setHero( player );
		ShotSprite.spawnFollowing( player.posX, player.posY, 12, 3, 1, true, false );
	}

	/**
	 * 过关: 标记地图, 新伙伴加入 (clearMode 1 与 3 的文字是 "加入了新的伙伴": 猩猩, 老鼠), 存档,
	 * 显示过关文字. 最后一关之后是胜利画面.
	 */
	private void clearLevel()
	{
		// Stage n marks row n / 6, column n % 6: stage 13 marks [2][1].
		mapFlagTable[ stage / 6 ][ stage % 6 ] = 1;
		if( clearMode == 1 || clearMode == 3 )
		{
			// clearMode 1 unlocks saveFlags[1] and 3 unlocks saveFlags[2].
			saveFlags[ ( clearMode + 1 ) / 2 ] = 1;
		}
		save();
		// Stages run 0-27, so clearing stage 27 goes to the victory screen instead of the clear
		// text.
		if( stage + 1 >= 28 )
		{
			loader.loadWinImage();
			changeState( 13 );
			changeMusic();
			return;
		}
		changeState( 9 );
	}

	/** 存档: 记录 (提示, 关卡, 伙伴) 与主角属性 */
	private void save()
	{
		// Record data first, then the player's attributes.
		GameLoader.saveRecordInfo( true );
		GameLoader.savePersonInfo( player );
	}

	/** 读 "data" 记录: 提示标记, 关卡, 伙伴; 没有记录返回 false */
	private boolean loadRecord()
	{
		try
		{
			// Opening with create true makes an empty store if none exists; zero records is then
			// read as no save.
			RecordStore rs = RecordStore.openRecordStore( "data", true );
			byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord( 1 );
			rs.closeRecordStore();
			if( data == null )
			{
				return false;
			}
			// Record 1 layout: saveBuffer bytes, then the stage byte, then the partner index.
			System.arraycopy( data, 0, GameLoader.saveBuffer, 0, GameLoader.saveBuffer.length );
			stage = data[ GameLoader.saveBuffer.length ];
			actorIndex = data[ GameLoader.saveBuffer.length + 1 ];
			return true;
		}
		catch( Exception ex )
		{
			// Any failure counts as no save, so continueGame falls back to a new game.
			System.out.println( "load record error = " + ex );
		}
		return false;
	}

	/** 继续游戏: 读两个记录, 从存档关卡的下一关开始; 没有记录则新游戏 */
	private void continueGame()
	{
		if( !loadRecord() )
		{
			newGame();
			return;
		}
		// Tables are read before the player is built; state 8's own loadTables call then skips
		// them.
		loadTables();
		player = new Player2();
		GameLoader.loadPersonInfo( player );
		// Resumes after the saved stage, capped at 27, the last one.
		startLevel( Math.min( stage + 1, 27 ) );
	}

	/** 强化: 每项花 UPGRADE_COST 个能量球 */
	private void upgrade( int entry )
	{
		// Entry 3 saves and moves on to the map screen instead of upgrading.
		if( entry == 3 )
		{
			save();
			loader.loadSelectImages();
			changeState( 11 );
			return;
		}
		// Fewer than 10 orbs does nothing; with 23 orbs a purchase leaves 13.
		if( player.orbCount < UPGRADE_COST )
		{
			return;
		}
		player.orbCount -= UPGRADE_COST;
		switch( entry )
		{
			case 0:
				player.maxHealth++;
				break;
			case 1:
				player.attackPower++;
				break;
			case 2:
				player.energyLevel++;
				break;
		}
	}

	/** 游戏失败后的选择: 继续 (本关重来, 主角属性取自存档), 重新开始, 返回主菜单 */
	private void gameOver( int entry )
	{
		// The old player is kept so continuing restores saved attributes but keeps the current
		// maxHealth and attackPower.
		Player2 old = player;
		player = null;
		switch( entry )
		{
			case 0:
				player = new Player2();
				GameLoader.loadPersonInfo( player );
				player.maxHealth = old.maxHealth;
				player.attackPower = old.attackPower;
				// Continuing replays the same stage through the loading screen.
				startLevel( stage );
				break;
			case 1:
				newGame();
				break;
			case 2:
				toMenu();
				break;
		}
	}

	/** 本帧按住的键对应的主角动作 (Player2.onEvent) */
	private int heldAction()
	{
		// No key held means no action; number keys are matched first, then directional game
		// actions.
		if( !keyHeld )
		{
			return 0;
		}
		switch( heldCode )
		{
			case KEY_NUM2:
				return 1;
			case KEY_NUM8:
				return 2;
			case KEY_NUM4:
				return 3;
			case KEY_NUM6:
				return 4;
			case KEY_NUM1:
				return 9;
			case KEY_NUM3:
				return 10;
			case KEY_NUM0:
				return 8;
		}
		switch( getGameActionSafe( heldCode ) )
		{
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
		}
		return 0;
	}

	/** 暂停菜单: 继续, 声音, 帮助, 重新开始, 结束游戏 */
	private void pauseKey( int code )
	{
		int action = getGameActionSafe( code );
		if( moveCursor( code, action ) )
		{
			return;
		}
		if( code == KEY_RIGHT_SOFT )
		{
			// The right soft key resumes play, the same as the first entry.
			setState( ( byte ) 2, ( byte ) 2 );
			return;
		}
		// Only select keys act on the highlighted entry.
		if( action != FIRE && code != KEY_NUM5 && code != KEY_LEFT_SOFT )
		{
			return;
		}
		switch( cursor )
		{
			case 0:
				setState( ( byte ) 2, ( byte ) 2 );
				break;
			case 1:
				toggleMusic();
				break;
			case 2:
				// Help returns to state 5 through backState; subState is still 7, so the pause
				// menu shows again.
				backState = 5;
				changeState( 4 );
				break;
			case 3:
				// Reloads the level through state 8 and keeps the current player.
				startLevel( stage );
				break;
			case 4:
				// Clearing the player means the next level starts with a fresh Player2.
				player = null;
				toMenu();
				break;
		}
	}

	/** 更新主角与本关活动对象; 打中敌人的主角子弹随即消失 */
	private void updateSprites()
	{
		// The player updates before all other groups.
		player.update();
		// 演示中敌人与子弹不动, 只有主角, 机关和特效
		GameSprite[][] groups = subState == 4 ? new GameSprite[][] { chests, switches, buttons, items, paths, hooks, effects }
			: new GameSprite[][] { actors, chests, switches, buttons, items, enemies, paths, hooks, traps, gates, enemyBullets, playerBullets, effects, prizes };
		for( int i = 0; i < groups.length; i++ )
		{
			updateGroup( groups[ i ] );
		}
		// Skipped while ShotSprite.showBar is set; otherwise effects whose spriteSet is -1 are
		// deactivated.
		for( int i = 0; i < effects.length && !ShotSprite.showBar; i++ )
		{
			if( effects[ i ].spriteSet == -1 )
			{
				effects[ i ].active = false;
			}
		}
		for( int i = 0; i < actors.length; i++ )
		{
			// A player bullet over an active actor is removed and sets player.struck.
			EnemySprite shot = ( EnemySprite ) findCollision( actors[ i ].getBorder( true ), playerBullets );
			if( shot != null && actors[ i ].active )
			{
				shot.active = false;
				player.struck = true;
			}
		}
	}

	private static void updateGroup( GameSprite[] group )
	{
		for( int i = 0; i < group.length; i++ )
		{
			// Inactive sprites are neither updated nor painted.
			if( group[ i ].active )
			{
				group[ i ].update();
			}
		}
	}

	/** 切换画面状态, 光标与页码归零 */
	private void changeState( int next )
	{
		// subState is left unchanged, so leaving and re-entering state 5 keeps the level's
		// substate.
		state = next;
		timer = 0;
		cursor = 0;
		page = 0;
	}

	protected void paint( Graphics g )
	{
		// The whole screen is cleared to black every frame, so each state draws from scratch.
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor( 0 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );
		switch( state )
		{
			case 0:
			{
				Image[] logos = { titleImages[ 0 ], logoImage1, logoImage2 };
				// Pages 0-2 pick the fixed logos, later pages pick wudiImages[page - 3]; update
				// leaves state 0 before page can pass the end.
				drawImage( g, page < 3 ? logos[ page ] : GameLoader.wudiImages[ page - 3 ] );
				break;
			}
			case 1: // 是否开启音乐
				drawImage( g, gmImages[ 0 ] );
				if( musImage != null )
				{
					g.drawImage( musImage, 120, 30, Graphics.HCENTER | Graphics.TOP );
				}
				drawMenu( g, menuEntries(), GameLoader.menuTexts[ 27 ] );
				break;
			case 2:
				drawImage( g, menuImages[ 0 ] );
				drawMenu( g, menuEntries(), null );
				break;
			case 3:
				drawImage( g, gmImages[ 1 ] );
				drawMenu( g, menuEntries(), GameLoader.menuTexts[ 13 ] );
				break;
			case 4:
				drawLines( g, GameLoader.helpTexts, page * HELP_LINES, HELP_LINES );
				break;
			case 6:
				drawLines( g, GameLoader.aboutTexts, 0, GameLoader.aboutTexts.length );
				break;
			case 7: // 序章: tell 图片上显示剧情文字
				// Pages beyond the last image keep showing the last one.
				drawImage( g, bossImages[ Math.min( page, bossImages.length - 1 ) ] );
				g.setColor( 0xffffff );
				g.drawString( GameLoader.menuTexts[ 37 ], 120, 20, Graphics.HCENTER | Graphics.TOP );
				if( page < GameLoader.battleTexts.length )
				{
					g.drawString( GameLoader.battleTexts[ page ], 120, 250, Graphics.HCENTER | Graphics.TOP );
				}
				g.drawString( GameLoader.menuTexts[ 8 ], 4, 316, Graphics.LEFT | Graphics.BOTTOM );
				g.drawString( GameLoader.menuTexts[ 35 ], 236, 316, Graphics.RIGHT | Graphics.BOTTOM );
				break;
			case 5:
				paintLevel( g );
				break;
			case 9: // 过关
				if( clearMode >= 0 )
				{
					drawWrapped( g, GameLoader.storyTexts[ clearMode ], 140 );
				}
				g.setColor( 0xffffff );
				g.drawString( GameLoader.menuTexts[ 36 ], 120, 300, Graphics.HCENTER | Graphics.BOTTOM );
				break;
			case 10: // 强化: 说明, 能量球数, 当前值
			{
				// Entries 0-2 show their description from menuTexts[4 + cursor]; the continue
				// entry shows none.
				drawMenu( g, menuEntries(), cursor < 3 ? GameLoader.menuTexts[ 4 + cursor ] : null );
				// Shows orbs, then maxHealth/attackPower/energyLevel.
				g.drawString( "x" + player.orbCount + "  " + player.maxHealth + "/" + player.attackPower + "/" + player.energyLevel, 120, 40, Graphics.HCENTER | Graphics.TOP );
				g.drawString( GameLoader.menuTexts[ 7 ], 236, 316, Graphics.RIGHT | Graphics.BOTTOM );
				break;
			}
			case 11: // 地图: selectTable 行 {图片, x, y, ...} 放地图图片; 每大关一行六个场景, 已通过为黄色, 下一关为红色
				drawImage( g, backImage );
				for( int i = 0; i < GameLoader.selectTable.length; i++ )
				{
					short[] row = GameLoader.selectTable[ i ];
					if( selectImages[ row[ 0 ] ] != null )
					{
						g.drawImage( selectImages[ row[ 0 ] ], row[ 1 ], row[ 2 ], Graphics.LEFT | Graphics.TOP );
					}
				}
				for( int level = 0; level < 28; level++ )
				{
					// Red for the next stage takes precedence over yellow (cleared), then grey.
					// Stage 13 draws at column 1, row 2, i.e. (60, 100).
					g.setColor( level == stage + 1 ? 0xff0000 : mapFlagTable[ level / 6 ][ level % 6 ] != 0 ? 0xfff000 : 0x808080 );
					g.fillRect( 30 + level % 6 * 30, 40 + level / 6 * 30, 20, 20 );
				}
				g.setColor( 0xffffff );
				g.drawString( GameLoader.menuTexts[ 36 ], 120, 316, Graphics.HCENTER | Graphics.BOTTOM );
				break;
			case 12: // 游戏失败
				drawImage( g, overImages[ 0 ] );
				drawMenu( g, menuEntries(), GameLoader.menuTexts[ 17 ] );
				break;
			case 13: // 胜利
				drawImage( g, overImages[ 1 ] );
				drawWrapped( g, GameLoader.menuTexts[ 30 ], 140 );
				break;
			case 8:
				g.setColor( 0xffffff );
				g.drawString( GameLoader.menuTexts[ 31 ], 120, 160, Graphics.HCENTER | Graphics.BASELINE );
				break;
		}
		g.setClip( 0, 0, getWidth(), getHeight() );
		debugScreen.paint( g );
	}

	/** 关卡画面: 地图, 对象 (固定顺序), 主角, 子弹与特效, 状态栏, 暂停菜单; 震屏时整体偏移 */
	private void paintLevel( Graphics g )
	{
		int ox = shakeOffset( shakeX, shakeTimeX );
		int oy = shakeOffset( shakeY, shakeTimeY );
		// Only the world layer is shifted by the shake; it is undone before the HUD so the status
		// bar stays still.
		g.translate( ox, oy );
		drawImage( g, backImage );
		paintMap( g );
		int[] gate = getExitArea();
		g.setColor( 0xffff00 );
		// The exit area is outlined in screen coordinates by subtracting the camera.
		g.drawRect( gate[ 0 ] - cameraX, gate[ 1 ] - cameraY, gate[ 2 ], gate[ 3 ] );
		// Painted back to front: mechanisms and enemies, then the player, then prizes, shots, orbs
		// and effects on top.
		GameSprite[][] groups = { hooks, paths, gates, traps, switches, buttons, chests, items, enemies, actors };
		for( int i = 0; i < groups.length; i++ )
		{
			paintGroup( g, groups[ i ] );
		}
		player.paint( g );
		GameSprite[][] front = { prizes, enemyBullets, playerBullets, orbs, effects };
		for( int i = 0; i < front.length; i++ )
		{
			paintGroup( g, front[ i ] );
		}
		g.translate( -ox, -oy );
		g.setClip( 0, 0, 240, 320 );
		paintHud( g );
		if( hint >= 0 && hintTimer > 0 )
		{
			// Decremented here, so the hint lasts 60 painted frames.
			hintTimer--;
			drawWrapped( g, GameLoader.storyTexts[ hint ], 40 );
		}
		if( subState == 8 )
		{
			drawImage( g, dialogImages[ 0 ] );
			// Column 0 of the tip row is skipped; each later value indexes names for one line.
			short[] tip = GameLoader.otherData[ tipIndex ];
			g.setColor( 0xffffff );
			for( int i = 1; i < tip.length; i++ )
			{
				g.drawString( GameLoader.names[ tip[ i ] ], 16, 130 + i * 20, Graphics.LEFT | Graphics.TOP );
			}
		}
		if( subState == 7 )
		{
			// The pause overlay is drawn last so it covers the level and the HUD.
			g.setColor( 0 );
			g.fillRect( 40, 60, 160, 200 );
			drawMenu( g, menuEntries(), GameLoader.menuTexts[ 24 ] );
		}
	}

	/** 黑底白字, 按屏宽折行 */
	private static void drawWrapped( Graphics g, String text, int y )
	{
		Font font = g.getFont();
		int start = 0;
		// Estimated line count for the backing box, rounded up over 224 px (240 minus 8 px
		// margins): width 500 gives 3 lines.
		int lines = ( font.stringWidth( text ) + 223 ) / 224;
		g.setColor( 0 );
		g.fillRect( 0, y - 4, 240, lines * font.getHeight() + 8 );
		g.setColor( 0xffffff );
		for( int end = 1; end <= text.length(); end++ )
		{
			// Greedy wrap: if adding character end would pass 224 px, the line ends before it; the
			// remainder is drawn when end reaches the text's length.
			if( end == text.length() || font.substringWidth( text, start, end + 1 - start ) > 224 )
			{
				g.drawSubstring( text, start, end - start, 8, y, Graphics.LEFT | Graphics.TOP );
				y += font.getHeight();
				start = end;
			}
		}
	}

	private static void paintGroup( Graphics g, GameSprite[] group )
	{
		for( int i = 0; i < group.length; i++ )
		{
			if( group[ i ].active )
			{
				group[ i ].paint( g );
			}
		}
	}

	/**
	 * 地图: 每格 tileIndices 为图块号加一 (0 为空), tileInfo 为来源 (0 大场景图 tileSheet, n 为
	 * tileImages[n-1]), 图块按 16x16 从左到右排. tileFrames 每行 {图块, 交替图块, 周期}: 动画图块.
	 * 镜头不动时沿用 mapBuffer 里画好的地图.
	 */
	private void paintMap( Graphics g )
	{
		// Any animated tile forces a redraw every frame so it can alternate; otherwise the buffer
		// is reused until the camera moves.
		if( mapCameraX != cameraX || mapCameraY != cameraY || tileFrames.length > 0 )
		{
			mapCameraX = cameraX;
			mapCameraY = cameraY;
			Graphics m = mapGraphics;
			m.setColor( 0x3060a0 );
			m.fillRect( 0, 0, 240, 320 );
			// Only the visible cells are drawn: cameraY 40 covers rows 2 to 22, limited to the
			// map.
			for( int row = cameraY >> 4; row <= ( cameraY + 319 ) >> 4 && row < mapRows; row++ )
			{
				for( int col = cameraX >> 4; col <= ( cameraX + 239 ) >> 4 && col < mapCols; col++ )
				{
					int cell = row * mapCols + col;
					int tile = tileIndices[ cell ];
					for( int i = 0; i < tileFrames.length; i++ )
					{
						// The alternate tile shows on odd half-periods: with period 4, pulses 4-7
						// use it and 8-11 do not.
						if( tileFrames[ i ][ 0 ] == tile && pulse / tileFrames[ i ][ 2 ] % 2 == 1 )
						{
							tile = tileFrames[ i ][ 1 ];
						}
					}
					// tileInfo picks the source image, and an empty tile or a missing image is
					// skipped.
					Image src = tileInfo[ cell ] == 0 ? tileSheet : tileImages[ tileInfo[ cell ] - 1 ];
					if( tile > 0 && src != null )
					{
						// Tile numbers start at 1. In a 256 px wide sheet (16 per row), tile 18 is
						// index 17, at source (16, 16).
						int perRow = src.getWidth() >> 4;
						GameLoader.drawClipped( m, new short[] { ( short ) ( ( tile - 1 ) % perRow << 4 ), ( short ) ( ( tile - 1 ) / perRow << 4 ), 16, 16 },
							( col << 4 ) - cameraX, ( row << 4 ) - cameraY, src );
					}
				}
			}
			m.setClip( 0, 0, 240, 320 );
		}
		g.drawImage( mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	/** 状态栏: 生命 (hitHeight / maxHealth), 魔法值 (charge / chargeLimit), 收集的能量球, 奖励时间 */
	private void paintHud( Graphics g )
	{
		// One square per point of maxHealth: red up to hitHeight, grey after.
		for( int i = 0; i < player.maxHealth; i++ )
		{
			g.setColor( i < player.hitHeight ? 0xff0000 : 0x404040 );
			g.fillRect( 4 + i * 10, 4, 8, 8 );
		}
		g.setColor( 0xffffff );
		g.drawRect( 4, 16, 61, 6 );
		g.setColor( 0x00a0ff );
		// The bar is 60 px at full charge: 5 of 20 fills 15 px. This needs a positive chargeLimit.
		g.fillRect( 5, 17, 60 * player.charge / player.chargeLimit, 5 );
		g.setColor( 0xffffff );
		g.drawString( "x" + player.orbCount, 170, 2, Graphics.LEFT | Graphics.TOP );
		if( timeBonus > 0 )
		{
			g.drawString( "" + timeBonus, 236, 2, Graphics.RIGHT | Graphics.TOP );
		}
	}

	/** 居中画一张全屏背景 */
	private static void drawImage( Graphics g, Image img )
	{
		if( img != null )
		{
			// Centred on the 240x320 screen.
			g.drawImage( img, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	/** 从 first 起画 count 行文字 */
	private static void drawLines( Graphics g, String[] lines, int first, int count )
	{
		g.setColor( 0xffffff );
		for( int i = first; i < lines.length && i < first + count; i++ )
		{
			// Lines are 24 px apart, starting at y 20.
			g.drawString( lines[ i ], 8, 20 + ( i - first ) * 24, Graphics.LEFT | Graphics.TOP );
		}
	}

	/** 画标题与菜单项, 光标项为黄色 */
	private void drawMenu( Graphics g, String[] entries, String title )
	{
		g.setColor( 0xffffff );
		if( title != null )
		{
			g.drawString( title, 120, 80, Graphics.HCENTER | Graphics.TOP );
		}
		for( int i = 0; i < entries.length; i++ )
		{
			g.setColor( i == cursor ? 0xfff000 : 0xffffff );
			// Entries are 24 px apart, starting at y 130; the highlighted one is yellow.
			g.drawString( entries[ i ], 120, 130 + i * 24, Graphics.HCENTER | Graphics.TOP );
		}
	}

	/** 按住新键时记下仍按着的旧键, 新键松开后回到旧键 (例如跑动中按跳跃) */
	protected void keyPressed( int code )
	{
		// Stored for update to handle once per frame.
		keyCode = code;
		// Holding right (6) and pressing jump (2) leaves 2 held and 6 under it; releasing 2 goes
		// back to 6.
		if( keyHeld && heldCode != code )
		{
			underCode = heldCode;
		}
		heldCode = code;
		keyHeld = true;
	}

	protected void keyReleased( int code )
	{
		if( code == heldCode )
		{
			heldCode = underCode;
			keyHeld = underCode != 0;
			underCode = 0;
		}
		else if( code == underCode )
		{
			underCode = 0;
		}
	}

	/** 软键等没有游戏动作的键返回 0 */
	private int getGameActionSafe( int code )
	{
		try
		{
			// getGameAction throws for codes that are not valid keys, such as soft keys; those
			// give 0.
			return getGameAction( code );
		}
		catch( Exception ex )
		{
			return 0;
		}
	}

	/** 像素坐标转 16 像素格 (列) */
	static int tileToCellLow( int x )
	{
		// The shift rounds down for negatives too: -1 gives cell -1, so tileAt reports off-map.
		return x >> 4;
	}

	/** 像素坐标转 16 像素格 (行) */
	static int tileToCellHigh( int y )
	{
		return y >> 4;
	}

	/** 格子的碰撞代码, 地图外为 -1 */
	int tileAt( int col, int row )
	{
		// Off-map cells and a map not yet loaded give -1.
		if( tileCodes == null || col < 0 || row < 0 || col >= mapCols || row >= mapRows )
		{
			return -1;
		}
		return tileCodes[ row * mapCols + col ];
	}

	/** 池中第一个空闲的精灵, 没有则 null */
	static GameSprite findFreeSprite( GameSprite[] pool )
	{
		// Returns the first inactive slot; callers must handle null when the pool is full.
		for( int i = 0; i < pool.length; i++ )
		{
			if( !pool[ i ].active )
			{
				return pool[ i ];
			}
		}
		return null;
	}

	/** 第一个边框与 box 相交的活动精灵, 没有则 null */
	static GameSprite findCollision( int[] box, GameSprite[] sprites )
	{
		if( sprites == null )
		{
			return null;
		}
		for( int i = 0; i < sprites.length; i++ )
		{
			// Only active sprites count, and the first match in array order wins.
			if( sprites[ i ].active && GameSprite.intersects( box, sprites[ i ].getBorder() ) )
			{
				return sprites[ i ];
			}
		}
		return null;
	}

	/** 与 box 相交的路径物体 (按其上沿边框) */
	PathSprite findPathSprite( int[] box )
	{
		for( int i = 0; paths != null && i < paths.length; i++ )
		{
			// Tested against the top edge so only standing on the object counts.
			if( paths[ i ].active && GameSprite.intersects( box, paths[ i ].getUpperBorder() ) )
			{
				return paths[ i ];
			}
		}
		return null;
	}

	int[] cameraRect()
	{
		return new int[] { cameraX, cameraY, 240, 320 };
	}

	/** 游戏区域: 整个地图 */
	int[] playerRect()
	{
		// Map bounds in pixels, 16 px per cell.
		return new int[] { 0, 0, mapCols << 4, mapRows << 4 };
	}

	/** 镜头以 box 为中心, 限制在地图内 */
	void checkCamera( int[] box )
	{
		// Centres the box and clamps to the map. For box {300, 200, 16, 32} on a 40-column map,
		// cameraX is 308 - 120 = 188 and cameraY is 216 - 160 = 56.
		cameraX = Math.max( 0, Math.min( box[ 0 ] + box[ 2 ] / 2 - 120, mapCols * 16 - 240 ) );
		cameraY = Math.max( 0, Math.min( box[ 1 ] + box[ 3 ] / 2 - 160, mapRows * 16 - 320 ) );
	}

	/** 主角转身时镜头立即对准主角 */
	void refreshView()
	{
		// Skipped while there is no player or no border.
		if( player != null && player.getBorder( false ) != null )
		{
			checkCamera( player.getBorder( false ) );
		}
	}

	/** 震屏: 水平幅度 ax 持续 tx 帧, 垂直幅度 ay 持续 ty 帧 */
	void shake( int ax, int ay, int tx, int ty )
	{
		// A zero duration leaves that axis's current shake unchanged.
		if( tx > 0 )
		{
			shakeX = ax;
			shakeTimeX = tx;
		}
		if( ty > 0 )
		{
			shakeY = ay;
			shakeTimeY = ty;
		}
	}

	void setKnockback( int ax, int ay, int tx, int ty )
	{
		shake( ax, ay, tx, ty );
	}

	void startEffect( int ax, int ay, int tx, int ty )
	{
		shake( ax, ay, tx, ty );
	}

	/** 本帧的震屏偏移, 每帧换向 */
	private int shakeOffset( int amplitude, int time )
	{
		// Flips sign each frame as time counts down: amplitude 3 gives +3 at time 4 and -3 at time
		// 3.
		return time <= 0 ? 0 : ( time % 2 == 0 ? amplitude : -amplitude );
	}

	/** 进入关卡内的子状态, from 为对话框关闭后返回的状态 */
	void setState( byte next, byte from )
	{
		// timer is shared with the screen state, so substate timing restarts here.
		returnState = from;
		subState = next;
		timer = 0;
	}

	/** box 碰到主角时扣血 (受伤闪烁与死亡由调用者 Boss.hurtPlayer 先排除) */
	void hitPlayer( int[] box, int damage )
	{
		// Damage applies only if the box overlaps the player's border.
		if( GameSprite.intersects( box, player.getBorder( false ) ) )
		{
			player.reduceLife( damage );
		}
	}

	/** 主角的攻击范围打中敌人时射出一发主角子弹 (每次攻击一发), 敌人在自己的 update 中受伤 */
	void checkFootprint( int[] box )
	{
		// A null box means no attack is active, which clears the flag; while it is set, later
		// frames of the same attack spawn nothing.
		attackLanded &= box != null;
		for( int i = 0; box != null && !attackLanded && i < actors.length; i++ )
		{
			if( actors[ i ].active && actors[ i ].alive && GameSprite.intersects( box, actors[ i ].getBorder( true ) ) )
			{
				// The bullet is placed on the actor 10 px up, so updateSprites finds the overlap
				// and removes it.
				EnemySprite.spawn( 0, 0, 0, actors[ i ].posX, actors[ i ].posY - 10, 3, 0, playerBullets );
				attackLanded = true;
			}
		}
	}

	/** 按钮或开关的作用: kind 0 开关门 gates[index], 1 启动路径物体 paths[index], 2 激活机关 traps[index] (落下的先放回原处) */
	void activate( int kind, int index )
	{
		// A negative index means no target.
		if( index < 0 )
		{
			return;
		}
		switch( kind )
		{
			case 0:
				// Toggles the gate between animIndex 0 and 1.
				gates[ index ].animIndex = ( byte ) ( gates[ index ].animIndex == 1 ? 0 : 1 );
				break;
			case 1:
				paths[ index ].done = false;
				break;
			case 2:
				// A trap that has already fallen and gone inactive is first reset to its start,
				// then armed again.
				if( !traps[ index ].active )
				{
					traps[ index ].reset( stage, index );
				}
				traps[ index ].active = traps[ index ].armed = true;
				break;
		}
	}

	/** 传送门区域 {x, y, w, h} */
	int[] getExitArea()
	{
		short[] gate = GameLoader.exitAreas[ 0 ];
		// A new array on each call, so callers can change it freely.
		return new int[] { gate[ 0 ], gate[ 1 ], gate[ 2 ], gate[ 3 ] };
	}

	boolean isInGoal( int[] box )
	{
		return GameSprite.intersects( box, getExitArea() );
	}

	/** 本关结束: 冻结画面, 稍后进入下一关 */
	void endStage()
	{
		// subState 3 calls clearLevel after 17 frames; see updateLevel.
		setState( ( byte ) 3, ( byte ) 2 );
	}

	/** 场景 i: 镜头移到 demoParam (x), 然后演示脚本继续 */
	void startScene( int i )
	{
		// Restarts sceneTimer, which bounds subscene 5 at 40 frames; subState is not changed here.
		sceneIndex = i;
		sceneTimer = 0;
	}

	/** 画数字条的一段: img 的 (0, srcY, w, h) 画在 (x, y) */
	static void drawDigits( Graphics g, int x, int y, int w, int h, int srcY, Image img )
	{
		// Copies the strip at (0, srcY) of size w x h onto the screen at (x, y).
		GameLoader.drawClipped( g, new short[] { 0, ( short ) srcY, ( short ) w, ( short ) h }, x, y, img );
	}
}
