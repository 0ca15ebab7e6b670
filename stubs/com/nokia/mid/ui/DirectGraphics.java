/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It holds only what
 * act_02.GameLoader calls: drawImage with a flip or rotation, drawn through MIDP's
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;

	private final Graphics g;

	DirectGraphics( Graphics g )
	{
		this.g = g;
	}

	/** Draws the whole image mirrored or turned as manipulation says; 0 draws it as it is. */
	public void drawImage( Image img, int x, int y, int anchor, int manipulation )
	{
		int transform;
		switch( manipulation )
		{
			case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
			case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
			case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
			default: transform = Sprite.TRANS_NONE; break;
		}
		g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
	}
}
