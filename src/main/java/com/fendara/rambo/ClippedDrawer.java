package com.fendara.rambo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedDrawer
{

    public ClippedDrawer()
	{}
	
	
    /**
     * Trims the source rectangle to the image bounds before drawRegion, which throws
     * IllegalArgumentException for regions outside the image.
     */
    public static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, 
            int anchor)
    {
        if(srcX < 0)
        {
            // Shifting the source left edge shrinks the width by the same amount, so the right
            // edge stays put; unmirrored, the destination moves right by as much.
            width += srcX;
            x -= transform == 0 ? srcX : 0;
            srcX = 0;
        }
        if(srcY < 0)
        {
            height += srcY;
            y -= srcY;
            srcY = 0;
        }
        if(srcX + width > image.getWidth())
        {
            width = image.getWidth() - srcX;
        }
        if(srcY + height > image.getHeight())
        {
            height = image.getHeight() - srcY;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
    }

    static 
    {
        // Runs once when the class loads, so the word table is read before the first clipped draw.
        Font font = Font.getDefaultFont();
        new FontSizeSetter(font);
    }
}
