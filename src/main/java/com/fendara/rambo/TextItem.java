package com.fendara.rambo;

/**
 * A text entry with a priority and a position and length; the MenuState argument is not stored.
 */
final class TextItem
{

    private TextItem(MenuState menustate, byte byte0)
    {
        
    }

    TextItem(MenuState mstate)
    {
		this(mstate, (byte)0);
    }

    public String text;
    public int priority;
    public int offset;
    public int length;
    
  
}
