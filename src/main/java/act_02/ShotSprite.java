/*
 * Pooled visual effects drawn from the game's effects array. spawn starts a one-pass effect,
 * spawnFollowing starts one that can track the hero for several passes, and setBarPosition claims
 * a slot with spriteSet -1 and stores a bar position in static fields. update holds two behaviours
 * keyed to sprite set 12. paint draws the frame, counts down lifeTime after each pass, and draws
 * the shield counter and the bar when they are flagged. hero is one static reference, set through
 * setHero or by update.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShotSprite extends GameSprite
{
    /**
     * Passes left before the effect ends; -1, as set by setBarPosition, means no countdown.
     */
    private short lifeTime;
    private boolean followPlayer;
    private boolean followAbove;
    /**
     * Static, so every active effect's paint draws the bar, not only the slot claimed for it.
     */
    static boolean showBar = false;
    private static Character hero;
    private static int barX;
    private static int barY;

    ShotSprite()
    {
        followPlayer = false;
        followAbove = false;
        active = false;
    }

    /**
     * lifeTime 1 ends the effect after one pass through its animation; frameCounter is reset so
     * the pass starts at the first entry.
     */
    static void spawn( int x, int y, int reserved, int frameSet, int animIdx )
    {
        ShotSprite shot = (ShotSprite)GameScreen.findFreeSprite(game.effects);
        if( shot == null )
            return;
        shot.posX = x;
        shot.posY = y;
        shot.spriteSet = frameSet;
        shot.lifeTime = 1;
        shot.animIndex = (byte)animIdx;
        shot.followPlayer = false;
        shot.followAbove = false;
        shot.active = true;
        shot.frameCounter = 0;
    }

    /**
     * lifeTime counts animation passes, and with followPlayer each pass costs 4: lifeTime 12 goes
     * 8, 4, 0, so it lasts three passes.
     */
    static void spawnFollowing( int x, int y, int frameSet, int animIndex, int lifeTime, boolean followPlayer, boolean followAbove )
    {
        ShotSprite shot = (ShotSprite)GameScreen.findFreeSprite(game.effects);
        if( shot == null )
            return;
        shot.posX = x;
        shot.posY = y;
        shot.spriteSet = frameSet;
        shot.animIndex = (byte)animIndex;
        shot.lifeTime = (short)lifeTime;
        shot.active = true;
        shot.followPlayer = followPlayer;
        shot.followAbove = followAbove;
    }

    /**
     * Takes a slot only to keep an active spriteSet -1 entry, which paint skips except for the
     * bar. If no slot is free, it returns before storing the position.
     */
    static void setBarPosition( int x, int y )
    {
        ShotSprite shot = (ShotSprite)GameScreen.findFreeSprite(game.effects);
        if( shot == null )
            return;
        barX = x;
        barY = y;
        shot.spriteSet = -1;
        shot.active = true;
        shot.followPlayer = false;
        shot.followAbove = false;
        shot.frameCounter = 0;
        shot.lifeTime = -1;
    }

    static void setHero( Character visible )
    {
        hero = visible;
    }

    final int[] getBorder()
    {
        return super.getBorder();
    }

    final void update()
    {
        try
        {
            // эффект 12/1: при попадании во врага заменяет его эффектом 13/1
            if( spriteSet == 12 && animIndex == 1 )
            {
                EnemySprite supa;
                // On a hit, hero becomes the player, effect 13/1 is placed at the enemy's position
                // for one pass, and the enemy is deactivated.
                supa = (EnemySprite)GameScreen.findCollision(getBorder(), game.enemyBullets);
                if( supa != null )
                {
                    hero = game.player;

                    spawnFollowing(supa.posX, supa.posY, 13, 1, 1, false, false);
                    supa.active = false;
                }
            }

            // эффект 12/3: на кадре 5, тике 11 возвращает герою режим 0 и меняет состояние игры;
            // debugStep отмечает пройденные шаги для отладочного вывода
            if( spriteSet == 12 && animIndex == 3 )
            {
                game.debugStep = 1;

                // hero must be set by this point; a null reaches the catch, and debugStep then
                // shows which step failed.
                if( frameIndex == 5 && frameCounter == 0xb )
                {
                    game.debugStep = 2;
                    hero.setMode((byte)0x0);
                    game.debugStep = 3;
                    hero.visible = true;

                    game.pulseFrame = 0;
                    game.debugStep = 4;
                    game.setState((byte)2, (byte)0xc);
                    game.debugStep = 5;
                }
            }
            return;
        }
        catch( Exception ex )
        {
            // hasError is raised on the game for any exception in this update.
            game.hasError = true;
            System.out.println(new StringBuffer().append("ex = ").append(ex).append(" ga. = ").append(game.debugStep).toString());
        }
    }

    final void paint( Graphics g )
    {
        Image image;

        try
        {
            if( !active )
                return;

            // spriteSet -1 entries skip frame drawing and the countdown, and only reach the bar
            // drawing below.
            if( spriteSet != -1 )
            {
                byte quadrant;

                updateFrame();

                short frame[] = GameLoader.spriteFrames[spriteSet][frameIndex];

                int part;

                for( part = 0; part < (frame.length) / 4; part++ )
                {
                    short region[] = GameLoader.imageParts[spriteSet][Math.abs(frame[(part << 2) + 1]) - 1];
                    quadrant = quadrantOf(frame[(part << 2) + 0], frame[(part << 2) + 1]);
                    int picId = Math.abs(frame[(part << 2) + 0]);
                    int drawX = 0;
                    int drawY = 0;
                    // картинка 50 не рисуется
                    switch( picId )
                    {
                        case 50:
                            image = null;
                            break;

                        default:
                            image = game.spriteImages[picId];
                            break;
                    }

                    // Picture 50 is treated as missing too, so it is logged as well.
                    if( image == null )
                    {
                        System.out.println(new StringBuffer().append("PIC NOT EXIST picId = ").append(picId).append(" SP = ").append(game.stage + 1).toString());
                        image = null;
                    }

                    // Without an image, drawX and drawY stay 0 and drawFrame is called with a null
                    // image.
                    if( image != null )
                    {
                        // Following effects snap to the hero on every drawn part; followAbove sits
                        // 20 pixels higher.
                        if( followPlayer )
                        {
                            posX = hero.posX;
                            posY = hero.posY;
                        }
                        else if( followAbove )
                        {
                            posX = hero.posX;
                            posY = hero.posY - 20;
                        }
                        drawX = posX + frame[(part << 2) + 2] - game.cameraX;
                        drawY = posY + frame[(part << 2) + 3] - game.cameraY;
                    }


                    GameLoader.drawFrame(g, region, drawX, drawY, quadrant, image);
                }

                frameCounter += 1;

                // The countdown runs only once frameCounter passes the last entry, and updateFrame
                // wraps it on the next paint. With a 6-entry animation and lifeTime 1, it runs
                // when frameCounter reaches 6, and the effect ends.
                if( lifeTime != -1 && lifeTime >= 0 && frameCounter > GameLoader.spriteAnimations[spriteSet][animIndex].length - 1 )
                {
                    if( followPlayer )
                        lifeTime -= 4;
                    else
                        lifeTime -= 1;
                    if( lifeTime <= 0 )
                    {
                        // Ending a following effect clears player.shielded, which also stops the
                        // counter overlay below.
                        if( followPlayer )
                            game.player.shielded = false;
                        followAbove = false;
                        active = false;
                    }
                }

                // Every active effect with a frame set draws this counter while the shield is up,
                // so it can be drawn more than once per frame.
                if( game.player.shielded )
                {
                    g.setClip(0, 0, 240, 320);
                    GameScreen.drawDigits(g, 2, 198, game.digitImage.getWidth(), 9, 0, game.digitImage);

                    g.setClip(0, 0, 240, 320);

                    // While player.shielded is set, the remaining lifeTime is drawn as a number near
                    // the bottom left.
                    GameLoader.drawNumber(g, 3, 9, lifeTime, 3, 5, 201, 0, game.digitImage);
                }
            }


            // Inside a 50 by 6 outline, a grey 49 by 5 fill holds barFill pixels of red. It is
            // placed in world coordinates, offset by the camera.
            if( showBar )
            {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawRect(barX - game.cameraX, barY - game.cameraY, 50, 6);
                g.setColor(0x7f7f7f);
                g.fillRect(barX - game.cameraX + 1, barY - game.cameraY + 1, 49, 5);
                g.setColor(0xff0000);
                g.fillRect(barX - game.cameraX + 1, barY - game.cameraY + 1, game.barFill, 5);
            }
        }
        catch( Exception ex )
        {
            System.out.println(new StringBuffer().append("2222222222222222 = ex ").append(ex).append("aa = ").append(0).toString());
        }
    }
}
