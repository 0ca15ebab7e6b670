/*
 * Moves a pooled sprite outward from a fixed start point along an angle, with speed growing by
 * acceleration on each update. spawn takes a free slot from a pool and seeds the start point,
 * angle and speed. update rebuilds the position from the start point; for sprite set 1, animation
 * 0, it also lands on supporting tiles, triggers knockback, deactivates and spawns effect 13/2.
 * paint draws each frame part, mirrored when velX is negative.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemySprite extends GameSprite
{
    private byte stepCounter;
    /**
     * Added to speed on every update; hitting the ground sets it back to 0.
     */
    byte acceleration;
    private byte angle;
    /**
     * Distance from the start point along the angle, not a per-tick step; spawn starts it at 5.
     */
    private short speed;
    private short startX;
    private short startY;

    EnemySprite()
    {
        active = false;
    }

    final void update()
    {
        boolean flag = false;

        try
        {
            // Leaving the camera rectangle only clears active; the rest of this update still runs
            // for this call.
            if( !GameSprite.intersects(getBorder(), game.cameraRect()) )
                active = false;

            // скорость растёт, позиция — смещение от стартовой точки по углу
            speed += acceleration;

            // The table is read at angle for x and 10 steps further round its 40-step cycle for y.
            // With speed 5 and a table value of 64, the offset is 5 * 64 >> 6 = 5 pixels.
            velX = speed * GameLoader.sinTable[angle] >> 6;
            velY = speed * GameLoader.sinTable[(angle + 10) % 40] >> 6;
            // Position is rebuilt from the start point every tick, so error from earlier ticks is
            // not carried forward.
            posX = startX + velX;
            posY = startY + velY;
        }
        catch( Exception ex )
        {
            System.out.println(new StringBuffer().append("update error ex = ").append(ex).toString());
        }

        // Only sprite set 1 in animation 0 tests the tiles below it; every other combination skips
        // this check.
        if( spriteSet == 1 && animIndex == 0 )
        {
            // Scans the columns under the sprite, inset 2 pixels from each side, in the cell row
            // that holds posY.
            int left = GameScreen.tileToCellLow(posX - (width / 2) + 2);
            int right = GameScreen.tileToCellLow((posX + (width / 2)) - 2);
            int row = GameScreen.tileToCellLow(posY);

            for( int col = left; col <= right; col++ )
            {
                int tile = game.tileAt(col, row);
                if( Character.isSupported(tile, velY) )
                {
                    flag = true;
                    // row << 4 puts the feet on the top edge of that row, at 16 pixels per cell.
                    posY = row << 4;
                    velY = 0;


                    break;
                }
            }

            if( flag )
            {
                game.setKnockback(0, 2, 0, 0xf << 1);
                posY = row << 4;
                velY = 0;
                acceleration = 0;
                // Once grounded the sprite stops moving and leaves the pool, so its slot can be
                // reused.
                active = false;

                // при ударе о землю — эффект 13/2
                ShotSprite.spawn(posX, posY, 1, 13, 2);
            }
        }
    }

    final void paint( Graphics g )
    {
        // step records how far paint got, and it is printed if an exception is caught.
        int step = 0;
        try
        {
            step = 1;
            updateFrame();
            step = 2;

            short frame[] = GameLoader.spriteFrames[spriteSet][frameIndex];
            int part = 0;

            // A frame holds groups of four shorts: image id, 1-based part index, x offset and y
            // offset. The signs of the first two pick the quadrant passed to the draw call.
            for( part = 0; part < (frame.length) / 4; part++ )
            {
                short region[] = GameLoader.imageParts[spriteSet][Math.abs(frame[(part << 2) + 1]) - 1];
                int drawY = 0;
                int picId = 0;
                drawY = posY + frame[(part << 2) + 3] - game.cameraY;
                picId = Math.abs(frame[(part << 2) + 0]);
                byte quadrant = quadrantOf(frame[(part << 2) + 0], frame[(part << 2) + 1]);
                Image image = game.spriteImages[picId];


                // velX carries the facing. When it is negative, the part is drawn mirrored, at
                // posX minus the x offset minus region[2].
                if( velX >= 0 )
                {
                    GameLoader.drawFrame(g, region, posX + frame[(part << 2) + 2] - game.cameraX, drawY, quadrant, image);
                }
                else
                {
                    GameLoader.drawFrameFlipped(g, region, posX - frame[(part << 2) + 2] - GameLoader.imageParts[spriteSet][Math.abs(frame[(part << 2) + 1]) - 1][2] - game.cameraX, drawY, quadrant, image);
                }
            }

            // Advances once per paint; updateFrame wraps it back to 0 after the last frame.
            frameCounter += 1;

        }
        catch( Exception ex )
        {
            System.out.println(new StringBuffer().append("1111111111111111111111111111111111111111111 = ").append(ex).append("").append(step).toString());
        }
    }


    final int[] getBorder()
    {
        return super.getBorder();
    }

    /**
     * Returns null when the pool has no free slot. angle and accel are narrowed to byte and the
     * start point to short, so a start coordinate above 32767 wraps while posX keeps the full int.
     */
    static EnemySprite spawn( int angle, int accel, int upDown, int x, int y, int frameSet, int animIndex, EnemySprite pool[] )
    {
        EnemySprite enemy = (EnemySprite)GameScreen.findFreeSprite(pool);
        if( enemy == null )
            return null;

        enemy.posX = x;
        enemy.posY = y;
        enemy.startX = (short)x;
        enemy.startY = (short)y;
        enemy.stepCounter = 0;
        enemy.angle = (byte)angle;
        enemy.acceleration = (byte)accel;
        enemy.speed = 5;

        // velX and velY are filled in now, so the first paint faces the right way before any
        // update runs.
        enemy.velX = enemy.speed * GameLoader.sinTable[enemy.angle] >> 6;
        enemy.velY = enemy.speed * GameLoader.sinTable[(enemy.angle + 10) % 40] >> 6;
        enemy.spriteSet = frameSet;
        enemy.animIndex = (byte)animIndex;
        enemy.active = true;

        return enemy;
    }
}
