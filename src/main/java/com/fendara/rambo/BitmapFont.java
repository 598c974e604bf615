/*
 * Draws text from a font image, using per-character glyph records packed into a table of shorts
 * that is read at construction. The table opens with three header words. After them, the entry at
 * 3 plus a character code holds the index of that character's record. loadGlyph unpacks one record
 * into the glyph fields, and wrap, measureWidth and drawText read those fields straight after each
 * call, so they always describe the last character looked up. drawLines places whole lines by
 * anchor and hands each one to drawText.
 */
package com.fendara.rambo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private short[] data;
    /**
     * The constructor leaves cursor at 3, where the character index begins. A format of 0 selects
     * two-short glyph records, and any other value selects three-short records.
     */
    private int cursor, format;
    public int lineHeight;
    private int spacing, spaceWidth, glyphX, glyphY, glyphWidth, glyphHeight, glyphOffset;
    public int padLeft, padRight, padTotal;
    private Image image;
    private final char[] punctuation = { ':', '?', '!' };

    public BitmapFont(final int imageId, final int dataId)
    {
        try
        {
            final int length;
            int i;
            this.image = GameCanvas.loadFixedImage(imageId, 0);
            DataInputStream dis = GameCanvas.openResource(dataId, 0);
            length = dis.readShort();
            data = new short[length];
            for (i = 0; i < data.length; ++i)
            {
                data[i] = dis.readShort();
            }
            dis.close();
            cursor = 0;
            format = data[cursor++];
            final short s = data[cursor++];
            // Header word 1 holds lineHeight in its low byte, spacing in bits 8-11 and spaceWidth
            // in bits 12-15. For example, 0x320C gives lineHeight 12, spacing 2 and spaceWidth 3.
            lineHeight = (s & 0xFF);
            final int high = (s >> 8);
            spacing = (high & 0xF);
            spaceWidth = (high >> 4 & 0xF);
            final short s2 = data[cursor++];
            padLeft = (s2 & 0xFF);
            // The & 0xFF undoes the sign extension of the shift when padRight is 128 or more.
            padRight = (s2 >> 8 & 0xFF);
            padTotal = padLeft + padRight;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Unable to load: " + ex);
        }
    }

    // unpacks the glyph record of a character: source x, y, size and vertical offset
    private void loadGlyph(final int n)
    {
        // This local cursor shadows the field, so data[3 + n] is the index of the record for
        // character n.
        int cursor = data[this.cursor + n];
        if (format == 0)
        {
            int n8;
            // The two shorts are joined into one 32-bit word, and & 0xFFFF stops the low short
            // from sign-extending over the high half. Bits 0-4 are the vertical offset in
            // sign-magnitude form with bit 4 as the sign: 10011 gives -3 and 00011 gives +3.
            final int n2 = (n8 = ((data[cursor++] << 16) | (data[cursor] & 0xFFFF))) & 0x1F;
            if ((n2 & 0x10) != 0x0)
            {
                glyphOffset = -(n2 & 0xF);
            }
            else
            {
                glyphOffset = n2;
            }
            // The remaining fields, from low bits to high, are height (5 bits), width (5 bits), y
            // (9 bits) and x (the top 8 bits).
            final int n3 = n8 >> 5;
            this.glyphHeight = (n3 & 0x1F);
            final int n4 = n3 >> 5;
            this.glyphWidth = (n4 & 0x1F);
            final int n5 = n4 >> 5;
            this.glyphY = (n5 & 0x1FF);
            final int n6 = n5 >> 9;
            glyphX = (n6 & 0xFF);
        }
        else
        {
            int n9;
            // Shorts 1 and 2 form a word holding a 9-bit sign-magnitude offset (bit 8 is the
            // sign), then a 9-bit height and a 9-bit width.
            final int n7 = (n9 = ((data[cursor + 1] << 16) | (data[cursor + 2] & 0xFFFF))) & 0x1FF;
            if ((n7 & 0x100) != 0x0)
            {
                glyphOffset = -(n7 & 0xFF);
            }
            else
            {
                glyphOffset = n7;
            }
            final int n8 = n9 >> 9;
            glyphHeight = (n8 & 0x1FF);
            final int n9_ = n8 >> 9;
            this.glyphWidth = (n9_ & 0x1FF);
            final int n10;
            // Shorts 0 and 1 form a second word in which bits 11-22 are y and bits 23-31 are x.
            // Short 1 is split between the two words: its low 11 bits finish height and width, and
            // its top 5 bits start y.
            final int n11 = (n10 = ((data[cursor] << 16) | (data[cursor + 1] & 0xFFFF))) >> 11;
            glyphY = (n11 & 0xFFF);
            final int n12 = n11 >> 12;
            glyphX = (n12 & 0x1FF);
        }
    }

    /**
     * Breaks text into lines no wider than width pixels, preferring the last breakable space;
     * returns at least one element.
     */
    public final String[] wrap(String string, final int width)
    {
        // Each break written into the wrapped text also increments this count, so the final split
        // finds exactly lines newlines and fills lines + 1 slots.
        int lines = 0;
        String wrapped = "";
        final int length;
        // The punctuation rule edits only this scan copy; output is cut from the unchanged string,
        // so it keeps ordinary spaces.
        final char[] chars = new char[length = string.length()];
        string.getChars(0, length, chars, 0);
        int next = 0;
        int lineStart = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        while (next < length)
        {
            char c = chars[next++];
            int advance;
            if (c == ' ')
            {
                advance = this.spaceWidth + this.spacing;
            }
            else
            {
                loadGlyph(c);
                advance = glyphWidth + this.spacing;
            }
            // The width includes the spacing after the current character. Example: width 20,
            // spaceWidth 3, spacing 1, 5-pixel glyphs and the text "ab cd". The running widths are
            // a=6, b=12, space=16 (lastSpace 2) and c=22, so "ab" is emitted and the scan resumes
            // at c, giving {"ab", "cd"}.
            lineWidth += advance;
            if (c == '\n')
            {
                // next already points past the newline, so next - 1 leaves it out of the
                // copied text.
                wrapped = new StringBuffer().append(wrapped).append(string.substring(lineStart, next - 1)).append('\n').toString();
                lineStart = next;
                lastSpace = -1;
                lineWidth = 0;
                ++lines;
            }
            else if (c == ' ')
            {
                if (next < length)
                {
                    final char following = chars[next];
                    for (int i = 0; i < punctuation.length; ++i)
                    {
                        if (following == punctuation[i])
                        {
                            // no line break before trailing punctuation
                            chars[next - 1] = '\u00a0';
                            c = '\u00a0';
                            break;
                        }
                    }
                }
                if (c != '\u00a0')
                {
                    // Only ordinary spaces become break points; a marked space stays joined to the
                    // punctuation after it.
                    lastSpace = next - 1;
                }
            }
            if (lineWidth > width)
            {
                // With no space on the line, the overflowing character is pushed back and starts
                // the next line; a single glyph wider than width still sits alone on its own line.
                if (lastSpace == -1)
                {
                    if (next - 1 > lineStart)
                    {
                        --next;
                    }
                    wrapped = new StringBuffer().append(wrapped).append(string.substring(lineStart, next)).append('\n').toString();
                }
                else
                {
                    wrapped = new StringBuffer().append(wrapped).append(string.substring(lineStart, lastSpace)).append('\n').toString();
                    // Breaking at the last space drops that space and rescans the characters after
                    // it, so they are measured again on the new line.
                    next = lastSpace + 1;
                }
                lineStart = next;
                lastSpace = -1;
                lineWidth = 0;
                ++lines;
            }
        }
        wrapped = new StringBuffer().append(wrapped).append(string.substring(lineStart)).toString();
        string = wrapped;
        final String[] array = new String[lines + 1];
        final int length2;
        final char[] chars2 = new char[length2 = string.length()];
        string.getChars(0, length2, chars2, 0);
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        // The wrapped text is split back at each newline; an empty input yields a single empty
        // string.
        while (n5 < length2)
        {
            final char c2 = chars2[n5];
            if (c2 == '\n')
            {
                array[n4++] = string.substring(n6, n5);
                n6 = ++n5;
            }
            else
            {
                ++n5;
            }
        }
        array[n4] = string.substring(n6);
        return array;
    }

    public final void drawLines(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4, final int n5)
    {
        if (array == null)
        {
            return;
        }
        // Lines from n up to n2 - 1 are drawn, stopping early at the array end. The block height
        // used for anchoring is still (n2 - n) * lineHeight.
        final int n6 = n2 - n;
        final int n7 = n6 * lineHeight;
        int baseline;
        if ((n5 & Graphics.BOTTOM) != 0x0)
        {
            baseline = n4 - n7 + this.lineHeight;
        }
        else if ((n5 & Graphics.VCENTER) != 0x0)
        {
            baseline = n4 - (n7 >> 1) + this.lineHeight;
        }
        else
        {
            baseline = n4 + this.lineHeight;
        }
        for (int i = n; i < array.length; ++i)
        {
            if (i >= n2)
            {
                break;
            }
            int n8;
            // RIGHT ends the line at n3 and HCENTER centres it on n3 using measureWidth; otherwise
            // n3 is the left edge.
            if ((n5 & Graphics.RIGHT) != 0x0)
            {
                n8 = n3 - measureWidth(array[i]);
            }
            else if ((n5 & Graphics.HCENTER) != 0x0)
            {
                n8 = n3 - (measureWidth(array[i]) >> 1);
            }
            else
            {
                n8 = n3;
            }
            drawText(graphics, array[i], n8, baseline);
            baseline += this.lineHeight;
        }
    }

    final int measureWidth(final String s)
    {
        // The advances are summed and then one trailing spacing is removed. "ab" with 5-pixel
        // glyphs and spacing 1 gives 6 + 6 - 1 = 11, while an empty string returns -spacing.
        int width = 0;
        for (int i = 0; i < s.length(); ++i)
        {
            final char char1 = s.charAt(i);
            int n2;
            if (char1 == ' ' || char1 == '\u00a0')
            {
                n2 = spaceWidth + this.spacing;
            }
            else
            {
                loadGlyph(char1);
                n2 = glyphWidth + this.spacing;
            }
            width += n2;
        }
        width -= this.spacing;
        return width;
    }

    final void drawText(final Graphics graphics, final String s, final int n, final int n2)
    {
        // n3 is the pen x. Each glyph region is drawn top-left anchored at (n3, n2 + glyphOffset),
        // and spaces only advance the pen.
        int n3 = n;
        for (int i = 0; i < s.length(); ++i)
        {
            final char char1 = s.charAt(i);
            int n4;
            if (char1 == ' ' || char1 == '\u00a0')
            {
                n4 = spaceWidth + this.spacing;
            }
            else
            {
                loadGlyph(char1);
                ClippedDrawer.drawClipped(graphics, image, glyphX, glyphY, glyphWidth, glyphHeight, 0, n3, n2 + glyphOffset, 0);
                n4 = glyphWidth + this.spacing;
            }
            n3 += n4;
        }
    }
}
