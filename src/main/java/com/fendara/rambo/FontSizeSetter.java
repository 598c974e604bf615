/*
 * Reads the font's size and calls GameBase.getWord with 1 for small, 2 for medium or 3 for large,
 * discarding the result; a null font does nothing.
 */
package com.fendara.rambo;

import javax.microedition.lcdui.Font;

public final class FontSizeSetter
{

    public FontSizeSetter(Font font)
    {
        this.font = font;
        if(this.font == null)
        {
            return;
        }
        if(this.font.getSize() == Font.SIZE_SMALL)
        {
            GameBase.getWord(1);
        } else
        if(this.font.getSize() == Font.SIZE_MEDIUM)
        {
            GameBase.getWord(2);
        } else
        if(this.font.getSize() == Font.SIZE_LARGE)
        {
            GameBase.getWord(3);
        }
    }

    private Font font;
}
