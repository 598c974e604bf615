/*
 * Serves as the base for the game object. The constructor stores the MIDlet in a static field,
 * builds a GameCanvas2 bound to this object and makes it the current display. From then on the
 * canvas forwards paints, key events, hiding and size changes to the abstract methods. getWord
 * serves 16 integers that are read once from a resource file.
 */
package com.fendara.rambo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase
{

    public GameBase(MIDlet midlet)
    {
        GameBase.midlet = midlet;
        canvas = new GameCanvas2(this);
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onHide();

    public abstract void onSizeChanged(int width, int height);

    public abstract void render(Graphics g);

    public abstract void update();

    private static MIDlet midlet;
    public static GameCanvas2 canvas;

    public static int getWord(int index)
    {
        // On the first call, 4 bytes are skipped and then 16 big-endian 4-byte values are read;
        // bytes 00 00 01 40 give 320. The table is assigned before reading, so a failure is not
        // retried, and any exception zeroes every entry. index must be 0 to 15.
        if(wordTable == null)
        {
            DataInputStream datainputstream = null;
            wordTable = new int[16];
            try
            {
                datainputstream = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
                datainputstream.skipBytes(4);
                byte bytes[] = new byte[4];
                for(int j = 0; j < wordTable.length; j++)
                {
                    for(int k = 0; k < 4; k++)
                    {
                        bytes[k] = datainputstream.readByte();
                    }

                    wordTable[j] = ((bytes[0] & 0xff) << 24) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
                }

            }
            catch(Exception exception)
            {
                for(int j = 0; j < wordTable.length; j++)
                {
                    wordTable[j] = 0;
                }
            }
            finally
            {
                if(datainputstream != null)
                    try
                    {
                        datainputstream.close();
                    }
                    catch(Exception exception1) { }
            }
        }
        return wordTable[index];
    }

    private static int wordTable[] = null;

}
