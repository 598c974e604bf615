package com.fendara.rambo;

/**
 * A menu item: its text id, its text and where it is drawn; the MenuState argument is not stored.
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
    public int textId;
    public int x;
    public int y;
    
  
}
