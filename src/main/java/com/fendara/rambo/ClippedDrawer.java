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
    public static void drawClipped(Graphics graphics, Image image, int i, int j, int k, int l, int m, int n, int i1, 
            int j1)
    {
        if(i < 0)
        {
            // Shifting the source left edge shrinks the width by the same amount, so the right
            // edge stays put; unmirrored, the destination moves right by as much.
            k += i;
            n -= m == 0 ? i : 0;
            i = 0;
        }
        if(j < 0)
        {
            l += j;
            i1 -= j;
            j = 0;
        }
        if(i + k > image.getWidth())
        {
            k = image.getWidth() - i;
        }
        if(j + l > image.getHeight())
        {
            l = image.getHeight() - j;
        }
        graphics.drawRegion(image, i, j, k, l, m, n, i1, 0);
    }

    static 
    {
        // Runs once when the class loads, so the word table is read before the first clipped draw.
        Font font = Font.getDefaultFont();
        new FontSizeSetter(font);
    }
}
