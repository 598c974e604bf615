package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which MicroEmulator lacks: a Canvas that takes the
 * whole screen from the start.
 */
public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        super.setFullScreenMode(true);
    }
}
