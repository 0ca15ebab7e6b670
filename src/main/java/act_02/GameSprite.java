/*
 * Base for all sprite kinds: shared position, size, animation state and velocity fields, plus
 * static links to the game screen and data tables. Rectangles are int[4] arrays of {x, y, width,
 * height}. intersects compares two of them, and getBorder builds one from per-set, per-animation
 * offset and size tables. Animation works in three steps: setAnimation picks a sequence,
 * updateFrame maps frameCounter to a frame, and paint draws that frame's parts relative to the
 * camera and then advances frameCounter.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameSprite
{
    int posX;
    int posY;
    short width;
    short height;
    short depth;
    int spriteSet;
    byte animIndex;
    byte frameIndex;
    byte frameCounter;
    boolean active;
    boolean blocked;
    int velX;
    int velY;
    int prevX;
    int prevY;
    boolean visible = true;
    /**
     * Shared by every sprite and dereferenced in update and paint, so it has to be assigned before
     * either runs.
     */
    static GameScreen game;
    static GameLoader dataTables;
    byte[] spawnData;
    int screenX = 0;
    int screenY = 0;

    /**
     * The comparisons are strict, so rectangles that only share an edge do not intersect: for
     * {0,0,10,10} and {10,0,5,5}, 0 + 10 > 10 is false. A null on either side returns false, which
     * also covers getBorder's failure result.
     */
    static boolean intersects( int[] a, int[] b )
    {
        if( a != null && b != null )
            return ((a[0] < b[0] + b[2]) && (a[0] + a[2] > b[0]) && (a[1] < b[1] + b[3]) && (a[1] + a[3] > b[1]));
        else
            return false;
    }

    static boolean overlapsScreen( int x, int y, int w, int h, int viewX, int viewY, int viewWidth, int viewHeight )
    {
        // 240x320 — виртуальный экран

        int[] a = {x, y, w, h};
        int[] b = {viewX, viewY, 0xf0, 0x140};
        return intersects(a, b);
    }

    /**
     * Offsets and sizes are stored in x,y pairs at animIndex << 1, so animation 3 reads entries 6
     * and 7. An index outside the tables is caught and logged, and null is returned, which
     * intersects treats as no overlap.
     */
    int[] getBorder()
    {
        try
        {
            return new int[] {posX + GameLoader.borderOffsets[spriteSet][animIndex << 1],
                               posY + GameLoader.borderOffsets[spriteSet][(animIndex << 1) + 1],
                               GameLoader.borderSizes[spriteSet][animIndex << 1],
                               GameLoader.borderSizes[spriteSet][(animIndex << 1) + 1]};
        }
        catch( Exception e )
        {
            System.out.println(new StringBuffer().append("getborder =  pic = ").append(spriteSet).append("ac = ").append(animIndex).toString());
            return null;
        }
    }

    // то же что getBorder, но y на 20 пикселей выше
    int[] getUpperBorder()
    {
        try
        {
            return new int[] {posX + GameLoader.borderOffsets[spriteSet][animIndex << 1],
                               (posY + GameLoader.borderOffsets[spriteSet][(animIndex << 1) + 1]) - 20,
                               GameLoader.borderSizes[spriteSet][animIndex << 1],
                               GameLoader.borderSizes[spriteSet][(animIndex << 1) + 1]};
        }
        catch( Exception e )
        {
            System.out.println(new StringBuffer().append("getborder =  pic = ").append(spriteSet).append("ac = ").append(animIndex).toString());
            return null;
        }
    }

    // четверть по знакам x и y
    static byte quadrantOf( int x, int y )
    {
        // Zero counts as non-negative, so (0, 0) gives 0 and (-1, 5) gives 2.
        if( x >= 0 && y >= 0 )
            return 0;
        if( x >= 0 && y < 0 )
            return 1;
        return (x < 0 && y >= 0) ? (byte)2 : (byte)3;
    }


    /**
     * frameCounter is reset before the read, so the new sequence always starts at its first entry.
     */
    final void setAnimation( int i )
    {
        frameCounter = 0;
        frameIndex = GameLoader.spriteAnimations[spriteSet][i][frameCounter];
        animIndex = (byte)i;
    }

    final void updateFrame()
    {
        // Wraps to 0 once the counter has run past the last frame, or past 127 to a negative
        // value while the sprite was hidden, since paint increments it without bounds.
        if( frameCounter < 0 || frameCounter > GameLoader.spriteAnimations[spriteSet][animIndex].length - 1 )
            frameCounter = 0;
        frameIndex = GameLoader.spriteAnimations[spriteSet][animIndex][frameCounter];
    }

    abstract void update();

    /**
     * A hidden sprite skips drawing but still advances frameCounter.
     */
    void paint( Graphics g )
    {
        try
        {
            int part;
            if( visible )
            {
                updateFrame();
                short frame[] = GameLoader.spriteFrames[spriteSet][frameIndex];

                for( part = 0; part < (frame.length) / 4; part++ )
                {
                    short region[] = GameLoader.imageParts[spriteSet][Math.abs(frame[(part << 2) + 1]) - 1];
                    byte quadrant = quadrantOf(frame[(part << 2) + 0], frame[(part << 2) + 1]);
                    int picId = Math.abs(frame[(part << 2) + 0]);
                    Image ima = game.spriteImages[picId];

                    // A missing image skips only that part; the rest of the frame still draws.
                    if( ima == null )
                    {
                        System.out.println(new StringBuffer().append("PIC NOT EXIST picId = ").append(picId).append(" SP = ").append(game.stage + 1).toString());
                        continue;
                    }
                    if( ima == null )
                        continue;
                    // screenX and screenY are left holding the last drawn part's screen position
                    // after paint.
                    screenX = posX + frame[(part << 2) + 2] - game.cameraX;
                    screenY = posY + frame[(part << 2) + 3] - game.cameraY;


                    GameLoader.drawFrame(g, region, screenX, screenY, quadrant, ima);
                }

            }
            frameCounter += 1;
        }
        catch( Exception ex )
        {
            System.out.println(new StringBuffer().append("Object Paint Error ex = ").append(ex).toString());
        }
    }

}
