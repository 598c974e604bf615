/*
 * Reads entries from indexed pack files: /res/data.res for pack 0 and /res/dataN.res for any other
 * pack. The private constructor opens a pack and positions its stream at one entry. loadResource,
 * loadFile and loadString then read that entry as an image, a length-prefixed byte array or a UTF
 * string. In the default mode 1 each lookup reopens the file. enableCache switches to mode 0,
 * where a pack is read once into cache and later lookups use memory until evictCache drops it.
 */
package com.fendara.rambo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static int mode = 1;


    private ResourceLoader(int index, int resource)
    {
        stream = null;
        try
        {
            // Both branches start past the same 35-byte header. The cache keeps the bytes after a
            // 4-byte size, 1 byte and 30 skipped bytes, and the file branch reads 4 bytes and
            // skips 31.
            if(mode == 0 && cache != null && cache[resource] == null)
            {
                DataInputStream datains = new DataInputStream(openResource("/res/data" + (resource != 0 ? String.valueOf(resource) : "") + ".res"));
                int size = datains.readInt();
                cache[resource] = new byte[size];
                datains.readByte();
                datains.skipBytes(30);
                datains.readFully(cache[resource]);
                datains.close();
            }
            if(mode == 0)
            {
                if(stream != null)
                {
                    stream.close();
                }
                stream = new DataInputStream(new ByteArrayInputStream(cache[resource]));
            } else
            if(mode == 1)
            {
                if(stream != null)
                {
                    stream.close();
                   
                }
                stream = new DataInputStream(openResource("/res/data" + (resource != 0 ? String.valueOf(resource) : "") + ".res"));
                stream.readInt();
                stream.skipBytes(31);
            }
            int offset;
            // The table begins with the first index it covers; an index below that returns with
            // the stream just past this number.
            if((offset = index - stream.readInt()) < 0)
            {
                return;
            }
            stream.skipBytes(offset << 2);
            int position = stream.readInt();
            // The value read is an absolute file offset. So far 35 header bytes plus 4 * (offset +
            // 2) table bytes have been consumed, so the skip lands on it in either mode. Example:
            // first index 10 and index 12 give offset 2; 8 bytes are skipped, 51 have been
            // consumed, and the skip is position - 51.
            stream.skipBytes(position - (offset + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 20);
            return;
        }
        catch(Exception exception)
        {
            
            // A failure leaves stream possibly null; the readers then fail inside their own try
            // blocks and return null.
            return;
        }
    }

    public static void enableCache(int npages)
    {
        mode = 0;
        if(cacheReady == false)
        {
            // There are 50 slots, so cached packs must be numbered 0 to 49. The slots are
            // allocated only on the first call.
            cache = new byte[50][];
            for(int i = 0; i < 50; i++)
            {
                cache[i] = null;
            }

            cacheReady = true;
        }
    }

    public static void evictCache(int iFileId)
    {
        if(mode == 0)
        {
            if(cache[iFileId] != null)
            {
                // The next lookup in this pack reads the file again.
                cache[iFileId] = null;
            } else
            {
                return;
            }
        }
    }

    public static Image loadResource(int id, int resource)
    {
        try
        {
            ResourceLoader loader = new ResourceLoader(id, resource);
            byte bytes[] = new byte[loader.stream.readInt()];
            loader.stream.readFully(bytes);
            loader.stream.close();
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static InputStream openResource(String name)
    {
        // An absolute name resolves from the application root; getResourceAsStream returns null
        // when the resource is missing.
        return (new Object()).getClass().getResourceAsStream(name);
    }

    public static String loadString(int id, int resource)
    {
        try
        {
            int k = 0;
            int j = 0;
            // Strings are always read from pack 0.
            ResourceLoader loader = new ResourceLoader(id, 0);
            String s = loader.stream.readUTF();
            loader.stream.close();
            // Variants separated by '|' are indexed from 0 by language. "Yes|Oui|Ja" gives "Oui"
            // for language 1, "Ja" for 2 and "Bad Language" for 3. Text without '|' is returned as
            // is for any language.
            if(s.indexOf("|") != -1)
            {
                int l = 0;
                j = s.indexOf("|");
                for(; l != language && j != -1; l++)
                {
                    k = j + 1;
                    j = s.indexOf("|", j + 1);
                }

                if(l == language)
                {
                    if(j != -1)
                    {
                        s = s.substring(k, j);
                    } else
                    {
                        s = s.substring(k);
                    }
                } else
                {
                    s = "Bad Language";
                }
            }
            return s;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static byte[] loadFile(int id, int resource)
    {
        try
        {
            ResourceLoader loader = new ResourceLoader(id, resource);
            byte bytes[] = new byte[loader.stream.readInt()];
            loader.stream.readFully(bytes);
            loader.stream.close();
            return bytes;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static void setLanguage(int iLanguageId)
    {
        language = iLanguageId;
    }

    private DataInputStream stream;
    private static int language = 0;
    private static byte cache[][] = null;
    private static boolean cacheReady = false;

}
