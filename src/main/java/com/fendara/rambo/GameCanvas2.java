/*
 * Full-screen canvas that hands drawing and input to a GameBase. paint calls the game's render
 * directly when the platform double-buffers. Otherwise it renders into an off-screen image and
 * copies that image to the screen in one draw. Key presses and releases and hiding are forwarded
 * with the game's exceptions swallowed, while size changes are forwarded unguarded. Between
 * startTimer and stopTimer a java.util.Timer runs a RepaintTask every 70 ms, and visible, read
 * through isRunning, follows showing, hiding and the timer.
 */
package com.fendara.rambo;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends FullCanvas
{
    static
    {
        // characters behind the phone keys 0 to 9
        String[] keyChars = {" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62",
                "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16",
                "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
    }

    public GameCanvas2(GameBase game)
    {
        visible = false;
        firstPaint = true;
        
        if (!isDoubleBuffered())
        {
            // The buffer takes the canvas size at construction; later size changes do not resize
            // it.
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        
        gamebase = game;
    }

    

    
    public final void paint(Graphics graphics)
    {
        // The first paint request draws nothing at all.
        if (firstPaint)
        {
            firstPaint = false;
            return;
        }
        if (isDoubleBuffered())
        {
            gamebase.render(graphics);
            return;
        }
        gamebase.render(backGraphics);
        DirectUtils.getDirectGraphics(graphics).drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
    }

    protected final void keyPressed(int keyCode)
    {
        try
        {
            gamebase.onKeyPressed(keyCode);
        }
        catch (Exception exception)
        {
        }
    }

    protected final void keyRepeated(int keyCode)
    {
    }

    protected final void keyReleased(int keyCode)
    {
        try
        {
            gamebase.onKeyReleased(keyCode);
        }
        catch (Exception exception)
        {
        }
    }

    protected final void pointerPressed(int x, int y)
    {
    }

    protected final void pointerReleased(int x, int y)
    {
    }

    protected final void pointerDragged(int x, int y)
    {
    }

    protected final void hideNotify()
    {
        try
        {
            // onHide runs first, so if it throws, visible stays true.
            gamebase.onHide();
            visible = false;
        }
        catch (Exception exception)
        {
        }
    }

    protected final void showNotify()
    {
        try
        {
            visible = true;
        }
        catch (Exception exception)
        {
        }
    }

    protected final void sizeChanged(int width, int height)
    {
        gamebase.onSizeChanged(width, height);
    }

    public final void setFullScreenMode(boolean flag)
    {
        super.setFullScreenMode(flag);
        // This loop sleeps 50 ms at least once. It keeps sleeping while word 0 of the GameBase
        // table is non-zero and still equals the canvas height, for at most six sleeps, or 300 ms.
        // An interrupted sleep ends the wait.
        int retries = 0;
        do
        {
            try
            {
                retries++;
                Thread.sleep(50L);
            }
            catch (Exception exception)
            {
                return;
            }
        } while (GameBase.getWord(0) != 0 && GameBase.getWord(0) == getHeight() && retries <= 5);
    }

    public final void startTimer(int delay, int step)
    {
        // Any running timer is cancelled first, so only one frame task is scheduled. The step is
        // always 1 and the period 70 ms, with the first fixed-delay run starting at once.
        if (frameTask != null)
        {
            stopTimer();
        }
        frameStep = 1;
        frameDelay = 70;
        visible = true;
        started = false;
        frameTask = new RepaintTask(this);
        frameTimer = new Timer();
        frameTimer.schedule(frameTask, 0L, frameDelay);
    }

    public final void stopTimer()
    {
        if (frameTimer != null)
        {
            frameTimer.cancel();
        }
        if (frameTask != null)
        {
            frameTask.cancel();
        }
        pendingTask = null;
        visible = false;
        started = false;
        secondTimer = null;
        frameTimer = null;
    }

    public final int getHeight()
    {
        return super.getHeight();
    }



    private GameBase gamebase;
    private boolean visible;
    private boolean started;
    private Timer frameTimer;
    private Timer secondTimer;
    private TimerTask frameTask;
    private TimerTask pendingTask;
    private int frameDelay;
    private int frameStep;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean firstPaint;
    public static int videoHeight = 0;
    public static int videoWidth = 0;
    public static int videoX = 0;
    public static int videoY = 0;
    static boolean isRunning(GameCanvas2 canvas)
    {
        return canvas.visible;
    }

    static boolean isPaused(GameCanvas2 canvas)
    {
        return false;
        
    }

    static int getFrameStep(GameCanvas2 canvas)
    {
        return canvas.frameStep;
    }

    static int getFrameDelay(GameCanvas2 canvas)
    {
        return canvas.frameDelay;
    }

    static GameBase getGame(GameCanvas2 canvas)
    {
        return canvas.gamebase;
    }
}
