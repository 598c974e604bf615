/*
 * Lazily loaded pair of an image and its animation data, each named by a resource id. load fetches
 * both through GameCanvas.loadImage and Animation.readData while the image is unset, and unload
 * drops both references. newAnimation builds an Animation from whatever the entry currently holds,
 * so before load it passes null for both. The static entries table lists 28 entries, and count is
 * its length.
 */
package com.fendara.rambo;

import javax.microedition.lcdui.Image;

public final class ImageEntry
{

    private ImageEntry(int imageId, int dataId)
    {
        image = null;
        data = null;
        this.imageId = imageId;
        this.dataId = dataId;
    }

    public final void load()
    {
        // A load that leaves the image null keeps this guard open, so the next call tries again.
        if(image != null)
        {
            return;
        } else
        {
            image = GameCanvas.loadImage(imageId);
            data = Animation.readData(dataId);
            return;
        }
    }

    public final void unload()
    {
        image = null;
        data = null;
    }

    public final Animation newAnimation()
    {
        return new Animation(image, data);
    }

    private int imageId;
    private int dataId;
    private Image image;
    private int data[];
    public static final ImageEntry entries[] = {
        new ImageEntry(150, 116), new ImageEntry(132, 98), new ImageEntry(145, 111), new ImageEntry(134, 100), new ImageEntry(165, 120), new ImageEntry(147, 113), new ImageEntry(148, 114), new ImageEntry(152, 118), new ImageEntry(174, 122), new ImageEntry(137, 103), 
        new ImageEntry(138, 104), new ImageEntry(139, 105), new ImageEntry(135, 101), new ImageEntry(144, 110), new ImageEntry(136, 102), new ImageEntry(151, 117), new ImageEntry(149, 115), new ImageEntry(143, 109), new ImageEntry(133, 99), new ImageEntry(140, 106), 
        new ImageEntry(179, 127), new ImageEntry(175, 123), new ImageEntry(173, 121), new ImageEntry(178, 126), new ImageEntry(176, 124), new ImageEntry(177, 125), new ImageEntry(164, 119), new ImageEntry(146, 112)
    };
    public static final int count;

    static 
    {
        count = entries.length;
    }
}
