/*
 * Draws a debug overlay on the game screen, chosen by showHelp: a dark panel with a title and the
 * help strings, a heap memory readout, or nothing at all. The screen passed to the constructor
 * supplies the width and height used for layout.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class DebugScreen
{

    /**
     * Static, so each new DebugScreen replaces the screen that every instance lays out against.
     */
    private static GameScreen game;
    private final String help[] = {
            "4357", "636", "377", "53835", "25663", "77333"
    };
    private String text;
    /**
     * -1 draws nothing, 0 draws the help panel and 1 draws the memory readout; any other value
     * also falls to default and draws nothing.
     */
    private int showHelp;

    public DebugScreen( GameScreen canvas )
    {
        game = canvas;
        showHelp = -1;
        new StringBuffer();
        text = "";
    }

    public final void paint( Graphics g )
    {
        switch( showHelp )
        {
            default:
                return;

            case 0: // '\0'
                g.setColor(0);
                g.fillRect(3, 3, game.getWidth() - 6, game.getHeight() - 6);
                g.setColor(0xfff000);
                g.drawString("功能键列表", game.getWidth() >> 1, 20, 17);
                // Rows start at y 30 and step by 20, so the six entries land at 30 through 130.
                for ( int i = 0; i < help.length; i++ )
                    g.drawString(help[i], 6, 20 + 10 + i * 20, 20);

                return;

            case 1: // '\001'
                break;
        }
        g.setColor(0xfff000);
        g.drawString(new StringBuffer().append("totalMemory:").append(Runtime.getRuntime().totalMemory()).toString(), 5, game.getHeight() >> 1, 20);
        g.drawString(new StringBuffer().append("freeMemory").append(Runtime.getRuntime().freeMemory()).toString(), 5, (game.getHeight() >> 1) + 20, 20);
        // Collection is requested after both figures are read, so the readout shows the heap as it
        // was before this call's collection.
        System.gc();
    }
}
