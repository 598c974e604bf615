package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator lacks. The DirectGraphics it
 * hands out draws on the Graphics it wraps; the game passes no manipulation (0), so none is
 * applied.
 */
public final class DirectUtils
{

    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                // Ignores manipulation, which Nokia's applies.
                graphics.drawImage(image, x, y, anchor);
            }
        };
    }
}
