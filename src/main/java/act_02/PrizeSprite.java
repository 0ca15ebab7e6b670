/*
 * A pooled pickup that falls by velY until a tile supports it, then is drawn as one image that
 * bobs by a pixel. Its border is centred on posX with posY at the bottom.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class PrizeSprite extends GameSprite
{
    /**
     * An eight-step bob cycle; paint adds the current entry to the drawn y.
     */
    private static byte bounceOffsets[] = {0, 0, 1, 1, 0, 0, 1, 1};
    private int bounceIndex = 0;
    private ShotSprite hitBy = null;

    PrizeSprite()
    {
        active = false;
    }

    final int[] getBorder()
    {
        return new int[] {
                posX - (width / 2),
                posY - height,
                width,
                height};
    }

    final void update()
    {
        boolean flag = false;

        // update only ever sets velY to 0, so the prize falls only when velY is nonzero on entry.
        posY += velY;

        int left = GameScreen.tileToCellLow(posX - (width / 2) + 2);
        int right = GameScreen.tileToCellLow((posX + (width / 2)) - 2);
        int row = GameScreen.tileToCellLow(posY);

        for( int col = left; col <= right; col++ )
        {
            int tile = game.tileAt(col, row);
            if( Character.isSupported(tile, velY) )
            {
                flag = true;
                posY = row << 4;
                velY = 0;


                break;
            }
        }

        if( flag )
        {
            posY = row << 4;
            velY = 0;
            velY = 0;
        }
    }

    final void paint( Graphics g )
    {
        try
        {
            g.setClip(0, 0, 240, 320);
            // Steps 1 through 7, then back to 0: at index 7 the added amount is -7.
            bounceIndex += bounceIndex >= bounceOffsets.length - 1 ? -bounceIndex : 1;
            // 0x14 is TOP | LEFT, so the image's top-left corner sits at the border's corner,
            // raised 2 pixels plus the bob offset.
            g.drawImage(game.otherImages[1], (posX - game.cameraX) - (width / 2), ((posY - game.cameraY) - height) + bounceOffsets[bounceIndex] - 2, 0x14);
        }
        catch( Exception ex )
        {
            System.out.println(new StringBuffer().append("paint  prize ex = ").append(ex).toString());
        }
    }

    final void deactivate()
    {
        active = false;
    }
}
