package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏画布: 画面状态机与关卡运行.
 * state: 0 标志, 1 是否开启音乐, 2 主菜单, 3 设置, 4 帮助, 5 关卡中, 6 关于, 7 序章, 8 读取中.
 * subState (关卡中): 2 游戏, 3 冻结/过关, 4 演示脚本, 8 提示对话框, 12 切换伙伴.
 * 关卡的起点和传送门来自 SpData: layer0[0] = {x, y} 起点, layer1[0] = {x, y, w, h} 传送门.
 */
public final class GameScreen extends Canvas implements Runnable
{
	private static GameScreen instance;
	static VolumeControl volumeControl;
	static int demoParam;
	// 已通过的关卡: [大关][场景], 每大关六个场景
	static byte[][] mapFlagTable = new byte[ 5 ][ 6 ];

	// 软键与按键
	private static final int KEY_LEFT_SOFT = -6;
	private static final int KEY_RIGHT_SOFT = -7;

	private final GameLoader loader;
	private final DebugScreen debugScreen;
	private boolean running = true;
	private int keyCode;
	private int keyAction;
	private boolean keyHeld;
	private int cursor;
	private int page;
	private int shakeX;
	private int shakeY;
	private int shakeTimeX;
	private int shakeTimeY;
	private boolean loadStarted;

	int state;
	int subState;
	int returnState;
	byte stage;
	byte nextStage;
	byte actorIndex;
	int timer;
	int pulseFrame;
	int debugStep;
	boolean hasError;
	boolean soundMuted;

	// 地图
	int mapRows;
	int mapCols;
	byte[] tileCodes;
	byte[][] tileFrames;
	byte[] tileIndices;
	byte[] tileInfo;
	Image tileSheet;
	Image[] tileImages = new Image[ 9 ];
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
	Boss[] actors;
	PlayerSprite[] chests;
	Trigger[] npcsB;
	Trigger[] npcsE;
	Trigger[] items;
	Trigger[] switches;
	Trigger[] enemies;
	Trigger[] triggersA;
	Trigger[] triggersB;
	Trigger[] triggersC;
	PathSprite[] trapsA;
	PathSprite[] hooks;
	TrapSprite[] traps;
	TrapSprite[] gates;
	PrizeSprite[] prizes;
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
	byte maxFrame;
	int clearMode = -1;
	boolean demoLoop;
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
		instance = this;
		GameSprite.game = this;
		setFullScreenMode( true );
		loader = new GameLoader();
		debugScreen = new DebugScreen( this );
		loader.loadLogoImages();
		loader.loadLogoNew();
		digitImage = GameLoader.createImage( "/res/num.png" );
		new Thread( this ).start();
	}

	static GameScreen getInstance()
	{
		return instance;
	}

	/** 主循环: 每帧约 60 毫秒 */
	public void run()
	{
		while( running )
		{
			long start = System.currentTimeMillis();
			try
			{
				update();
			}
			catch( Exception ex )
			{
				hasError = true;
				System.out.println( "update error = " + ex + " state = " + state + " sub = " + subState );
			}
			repaint();
			serviceRepaints();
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
		timer++;
		switch( state )
		{
			case 0: // 标志: logo0, logo1, logo2, 然后新标志 0-7, 每张 15 帧
				if( timer >= 15 )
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
		}
	}

	/** 切换画面状态, 光标与页码归零 */
	private void changeState( int next )
	{
		state = next;
		timer = 0;
		cursor = 0;
		page = 0;
	}

	protected void paint( Graphics g )
	{
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor( 0 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );
		switch( state )
		{
			case 0:
			{
				Image[] logos = { titleImages[ 0 ], logoImage1, logoImage2 };
				Image logo = page < 3 ? logos[ page ] : GameLoader.wudiImages[ page - 3 ];
				if( logo != null )
				{
					g.drawImage( logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
				}
				break;
			}
			case 1: // 是否开启音乐
				drawImage( g, gmImages[ 0 ] );
				drawMenu( g, new String[] { GameLoader.menuTexts[ 28 ], GameLoader.menuTexts[ 29 ] }, GameLoader.menuTexts[ 27 ] );
				break;
		}
		g.setClip( 0, 0, getWidth(), getHeight() );
		debugScreen.paint( g );
	}

	/** 居中画一张全屏背景 */
	private static void drawImage( Graphics g, Image img )
	{
		if( img != null )
		{
			g.drawImage( img, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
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
			g.drawString( entries[ i ], 120, 130 + i * 24, Graphics.HCENTER | Graphics.TOP );
		}
	}

	protected void keyPressed( int code )
	{
		keyCode = code;
		keyAction = getGameActionSafe( code );
		keyHeld = true;
	}

	protected void keyReleased( int code )
	{
		keyHeld = false;
	}

	/** 软键等没有游戏动作的键返回 0 */
	private int getGameActionSafe( int code )
	{
		try
		{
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
		if( tileCodes == null || col < 0 || row < 0 || col >= mapCols || row >= mapRows )
		{
			return -1;
		}
		return tileCodes[ row * mapCols + col ];
	}

	/** 池中第一个空闲的精灵, 没有则 null */
	static GameSprite findFreeSprite( GameSprite[] pool )
	{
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
		for( int i = 0; trapsA != null && i < trapsA.length; i++ )
		{
			if( trapsA[ i ].active && GameSprite.intersects( box, trapsA[ i ].getUpperBorder() ) )
			{
				return trapsA[ i ];
			}
		}
		return null;
	}

	int[] cameraRect()
	{
		return new int[] { cameraX, cameraY, 240, 320 };
	}

	int[] playerRect()
	{
		return player.getBorder( false );
	}

	/** 镜头以 box 为中心, 限制在地图内 */
	void checkCamera( int[] box )
	{
		cameraX = Math.max( 0, Math.min( box[ 0 ] + box[ 2 ] / 2 - 120, mapCols * 16 - 240 ) );
		cameraY = Math.max( 0, Math.min( box[ 1 ] + box[ 3 ] / 2 - 160, mapRows * 16 - 320 ) );
	}

	/** 主角转身时镜头立即对准主角 */
	void refreshView()
	{
		if( player != null && player.getBorder( false ) != null )
		{
			checkCamera( player.getBorder( false ) );
		}
	}

	/** 震屏: 水平幅度 ax 持续 tx 帧, 垂直幅度 ay 持续 ty 帧 */
	void shake( int ax, int ay, int tx, int ty )
	{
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
		return time <= 0 ? 0 : ( time % 2 == 0 ? amplitude : -amplitude );
	}

	/** 进入关卡内的子状态, from 为对话框关闭后返回的状态 */
	void setState( byte next, byte from )
	{
		returnState = from;
		subState = next;
		timer = 0;
	}

	/** box 碰到主角 (不在受伤闪烁或死亡中) 时扣血 */
	void hitPlayer( int[] box, int damage )
	{
		if( player.animTimer == 0 && player.animIndex != 14 && GameSprite.intersects( box, player.getBorder( false ) ) )
		{
			player.reduceLife( damage );
		}
	}

	/** 主角的攻击范围打中敌人时射出一发主角子弹 (同时只有一发), 敌人在自己的 update 中受伤 */
	void checkFootprint( int[] box )
	{
		for( int i = 0; box != null && actors != null && i < actors.length; i++ )
		{
			if( actors[ i ].active && actors[ i ].visible2 && GameSprite.intersects( box, actors[ i ].getBorder( true ) )
				&& findCollision( cameraRect(), playerBullets ) == null )
			{
				EnemySprite.spawn( 0, 0, 0, actors[ i ].posX, actors[ i ].posY - 10, 3, 0, playerBullets );
			}
		}
	}

	/** 按钮或开关的作用: kind 0 开关门 gates[index], 1 启动路径物体 trapsA[index], 2 激活机关 traps[index] */
	void resetCursor( int kind, int index )
	{
		if( index < 0 )
		{
			return;
		}
		switch( kind )
		{
			case 0:
				gates[ index ].animIndex = ( byte ) ( gates[ index ].animIndex == 1 ? 0 : 1 );
				break;
			case 1:
				trapsA[ index ].done = false;
				break;
			case 2:
				traps[ index ].reverse = true;
				break;
		}
	}

	/** 传送门区域 {x, y, w, h} */
	int[] getExitArea()
	{
		short[] gate = GameLoader.layer1[ 0 ];
		return new int[] { gate[ 0 ], gate[ 1 ], gate[ 2 ], gate[ 3 ] };
	}

	boolean isInGoal( int[] box )
	{
		return GameSprite.intersects( box, getExitArea() );
	}

	/** 本关结束: 冻结画面, 稍后进入下一关 */
	void endStage()
	{
		setState( ( byte ) 3, ( byte ) 2 );
	}

	/** 场景 i: 镜头移到 demoParam (x), 然后演示脚本继续 */
	void startScene( int i )
	{
		sceneIndex = i;
		sceneTimer = 0;
	}

	/** 画数字条的一段: img 的 (0, srcY, w, h) 画在 (x, y) */
	static void drawDigits( Graphics g, int x, int y, int w, int h, int srcY, Image img )
	{
		GameLoader.drawClipped( g, new short[] { 0, ( short ) srcY, ( short ) w, ( short ) h }, x, y, img );
	}
}
