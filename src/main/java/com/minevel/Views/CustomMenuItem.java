/*
 * Holds the data for one toolbar button: caption or image link, disabled flag, swap flag, bordered
 * flag and a background color string. CustomMenu reads all of these except the swap flag and the
 * id to build and restyle its buttons.
 */
package com.minevel.Views;

public class CustomMenuItem
{

    private String mCaption;
    private String mImageLink;
    /**
     * True means disabled; addDisable and removeDisable set and clear it.
     */
    private boolean state;
    private boolean swap;
    private String backgroundColor;
    private boolean bordered;

    public CustomMenuItem()
    {
        mCaption = null;
        mImageLink = null;
        bordered = false;
        backgroundColor = null;
        // -1 marks an item whose id was never set.
        mId = -1;
        state = false;
        swap = false;
    }

    public void setCaption(String caption)
    {
        mCaption = caption;
    }

    public String getCaption()
    {
        return mCaption;
    }

    public void setImageLink(String imageLink)
    {
        mImageLink = imageLink;
    }

    public String getImageLink()
    {
        return mImageLink;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }

    public void addDisable()
    {
        state = true;
    }

    public void removeDisable()
    {
        state = false;
    }

    public boolean getDisableState()
    {
        return state;
    }

    public void addSwap()
    {
        swap = true;
    }

    public void removeSwap()
    {
        swap = false;
    }

    public boolean getSwapState()
    {
        return swap;
    }

    private int mId;

    public void setBordered(String bord)
    {
        // Only the exact lowercase "yes" turns the border on; a null argument throws
        // NullPointerException.
        if (bord.equals("yes"))
        {
            bordered = true;
        }
        else
        {
            bordered = false;
        }
    }

    public boolean getBordered()
    {
        return bordered;
    }

    public void setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundColor()
    {
        return backgroundColor;
    }

}
