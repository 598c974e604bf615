package com.fendara.rambo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase
{

    public GameBase(MIDlet midletbase)
    {
		midlet = midletbase;
        canvas = new GameCanvas2(this);
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    public abstract void onKeyPressed(int i);

    public abstract void onKeyReleased(int i);

    public abstract void onHide();

    public abstract void onSizeChanged(int i, int j);

    public abstract void render(Graphics g);

    public abstract void update();

    private static MIDlet midlet;
    public static GameCanvas2 canvas;

    /**
     * Lazily reads 16 big-endian ints from the word resource after a 4-byte header; an index
     * outside 0..15 throws.
     */
    public static int getWord(int i)
    {
        if(wordTable == null)
        {
            DataInputStream datainputstream = null;
            wordTable = new int[16];
            try
            {
                datainputstream = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
                datainputstream.skipBytes(4);
                byte abyte0[] = new byte[4];
                for(int j = 0; j < wordTable.length; j++)
                {
                    for(int j1 = 0; j1 < 4; j1++)
                    {
                        abyte0[j1] = datainputstream.readByte();
                    }

                    // Bytes are masked to 0..255 before shifting so that sign extension does not
                    // corrupt the higher bytes.
                    wordTable[j] = ((abyte0[0] & 0xff) << 24) + ((abyte0[1] & 0xff) << 16) + ((abyte0[2] & 0xff) << 8) + (abyte0[3] & 0xff);
                }

            }
            catch(Exception exception)
            {
                // On any read failure the whole table is zeroed, including entries already read,
                // so callers see 0 rather than partial data.
                int k1 = 0;
                do
                {
                    if(k1 >= wordTable.length)
                    {
                        break;
                    }
                    wordTable[k1] = 0;
                    k1++;
                } while(true);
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
        // wordTable stays non-null after a failure, so the load is never retried.
        return wordTable[i];
    }

    private static int wordTable[] = null;

}
