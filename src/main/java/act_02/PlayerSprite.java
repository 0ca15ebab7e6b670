/*
 * Runs the player body physics. Each update applies vertical velocity, lands on footing tiles, or
 * on top of an active chest while falling, and otherwise adds gravity capped at 16. It then
 * attaches to a button it touches and pushes out of solid tiles on the right and left. The start
 * position and animation come from the chestData row picked by the constructor's argument.
 */
package act_02;

public final class PlayerSprite extends GameSprite
{
    /**
     * The last button touched; cleared once the pre-move border no longer meets it.
     */
    private Trigger ridingPlatform;

    PlayerSprite( byte character )
    {
        posX = GameLoader.chestData[character][0];
        posY = GameLoader.chestData[character][1];
        animIndex = (byte)GameLoader.chestData[character][2];
        width = 32;
        height = 33;
        spriteSet = 2;
        active = true;
    }

    /**
     * Centred on posX, with posY at the feet: a 32 by 33 body at (100, 200) gives {84, 169, 31,
     * 33}.
     */
    public final int[] getBounds()
    {
        return new int[] { posX - (width / 2), (posY - height) + 2, width - 1, height};
    }

    final void update()
    {
        boolean flag = false;
        // Taken before posY moves, so the button checks below use the position from before this
        // tick.
        int border[] = getBorder();

        posY += velY;

        int left = GameScreen.tileToCellLow(posX - (width / 2) + 2);
        int right = GameScreen.tileToCellLow((posX + (width / 2)) - 2);
        int row = GameScreen.tileToCellLow(posY);

        for( int col = left; col <= right; col++ )
        {
            int tile = game.tileAt(col, row);
            if( Character.isFootingValid(tile, velY) )
            {
                flag = true;
                posY = row << 4;
                velY = 0;


                break;
            }
        }

        // Оверлей стоков — игрок на их прямоугольнике считается «опорой» наравне с тайлами
        if( velY > 0 )
        {
            // Only while falling. Landing puts posY at the chest's posY - height + 1, which lifts
            // the player onto it.
            for( int n = 0; n < game.chests.length; n++ )
                if( game.chests[n].active && !equals(game.chests[n]) && intersects(getBorder(), game.chests[n].getBorder()) && (posY < game.chests[n].posY) )
                {
                    flag = true;
                    posY = (game.chests[n].posY - game.chests[n].height) + 1;
                    velY = 0;
                }

        }

        // Adds 4 per tick up to 16, so a fall from rest reaches the cap after four ticks.
        if( !flag )
        {
            velY += 4;
            if( velY >= 0x10 )
                velY = 0x10;
        }


        if( game.buttons != null )
        {
            for( int n = 0; n < game.buttons.length; n++ )
            {
                // posY > 0 skips button attachment while the player is above the top of the map.
                if( (posY > 0) && intersects(game.buttons[n].getBorder(), border) )
                {
                    ridingPlatform = game.buttons[n];
                    posY = (game.buttons[n].posY - game.buttons[n].height) + 13;
                    game.buttons[n].setTarget(this);
                }
            }

            if( ridingPlatform != null )
            {
                if( !intersects(border, ridingPlatform.getBorder()) )
                    ridingPlatform = null;
            }
        }

        // выталкивание из стены справа и слева
        int rightCol = GameScreen.tileToCellLow(posX + (width / 2));
        int midRow = GameScreen.tileToCellHigh(posY - (height / 2));
        int rightTile = game.tileAt(rightCol, midRow);

        if( Character.isSolid(rightTile) )
            posX = (rightCol << 4) - (width / 2);

        int leftCol = GameScreen.tileToCellLow(posX - (width / 2));
        int leftTile = game.tileAt(leftCol, midRow);

        if( Character.isSolid(leftTile) )
            posX = ((rightCol - 1) << 4) + (width / 2);

        // velX is set to 0 at the end of every update.
        velX = 0;
    }

    /**
     * Two strips, each 2 pixels wide and 15 tall, one at each side of the body, starting 8 pixels
     * below its top.
     */
    final boolean touchesFeet( int rect[ ] )
    {
        int leftFoot[] = {posX - (width / 2), (posY - height) + 8, 2, 15};
        int rightFoot[] = {(posX + (width / 2)) - 2, (posY - height) + 8, 2, 15};

        return(intersects(rect, leftFoot) || intersects(rect, rightFoot));
    }
}
