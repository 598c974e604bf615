package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator lacks: only the call the
 * game makes.
 */
public interface DirectGraphics
{

    public void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
