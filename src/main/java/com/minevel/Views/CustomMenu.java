/*
 * Builds a toolbar of tappable caption or icon buttons and reports taps to an
 * OnMenuItemSelectedListener. The constructor wraps the inflated custom_menu layout in
 * toolbarLayout and places it above the tabbar or at the parent's bottom. setMenuItems then
 * inflates one view per CustomMenuItem into menuLayout and wires up its touch handling. After item
 * states change, refreshToolbar and refreshToolbarButton re-apply the disabled look, and fitItems
 * divides a given width among the items.
 */
package com.minevel.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;

public class CustomMenu
{

    private RelativeLayout toolbarLayout;
    private OnMenuItemSelectedListener mListener;

    private ArrayList<CustomMenuItem> mMenuItems;
    /**
     * addElements fills this in item order, so index i here is the view for index i of mMenuItems;
     * refreshToolbar and refreshToolbarButton rely on this.
     */
    private ArrayList<View> mMenuItemsViews;
    private LayoutInflater mLayoutInflater;
    private View mView;
    private LinearLayout menuLayout;

    /**
     * Toolbar height in pixels, also used as each item's minimum height.
     */
    public int height;

    public interface OnMenuItemSelectedListener
    {
        void MenuItemSelectedEvent(CustomMenuItem item);
    }

    public CustomMenu(Context ctx, OnMenuItemSelectedListener listener, LayoutInflater layoutInflater, String backgroundImage, int btnColor, boolean aboveTabbar)
    {
        mListener = null;
        mLayoutInflater = null;
        toolbarLayout = new RelativeLayout(ctx);

        mListener = listener;
        mMenuItems = new ArrayList<>();
        mMenuItemsViews = new ArrayList<>();
        mLayoutInflater = layoutInflater;
        // Inflated without a parent and attached to toolbarLayout further down.
        mView = mLayoutInflater.inflate(R.layout.custom_menu, null);
        menuLayout = (LinearLayout) mView.findViewById(R.id.custom_menu_layout);

        height = GenericViewController.getIntegerRatio(44);

        // Fixed id so that other views in the same RelativeLayout can position themselves relative
        // to the toolbar.
        toolbarLayout.setId(R.id.toolbar_layout);

        RelativeLayout.LayoutParams toolbarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
        if (aboveTabbar)
        {
            // The rule takes effect only if a sibling with id tabbar_layout sits in the same
            // RelativeLayout.
            toolbarLP.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
        }
        else
        {
            toolbarLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        toolbarLayout.setLayoutParams(toolbarLP);
        toolbarLayout.addView(mView);
        // btnColor stays as the background when there is no image or the image load fails.
        toolbarLayout.setBackgroundColor(btnColor);

        if (backgroundImage != null)
        {
            try
            {
                // Waits on get() for the loaded bitmap on the calling thread. Any exception is
                // swallowed and the color background is kept.
                toolbarLayout.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(backgroundImage)).get()));
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public void setMenuItems(ArrayList<CustomMenuItem> Items)
    {
        // Replaces the item list and builds views for it; addElements appends to menuLayout and
        // mMenuItemsViews.
        mMenuItems = Items;
        addElements();
    }

    public void addElements()
    {
        // An empty list adds no views.
        int itemCount = mMenuItems.size();

        if (itemCount >= 1)
        {
            for (int i = 0; i < itemCount; i++)
            {
                final CustomMenuItem cmi = mMenuItems.get(i);
                View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
                mMenuItemsViews.add(itemLayout);
                itemLayout.setMinimumHeight(height);

                final TextViewCustomFont tv = (TextViewCustomFont) itemLayout.findViewById(R.id.custom_menu_item_caption);
                final RoundedImageView iv = (RoundedImageView) itemLayout.findViewById(R.id.custom_menu_item_icon);
                // An item shows either its caption or its icon, never both: a null image link
                // makes it a text button.
                if (cmi.getImageLink() == null)
                {
                    tv.setCustomText(cmi.getCaption());
                    iv.setVisibility(View.GONE);

                }
                else
                {
                    try
                    {
                        // Blocks on get() like the background does. A failed load leaves the icon
                        // empty while the caption stays hidden.
                        iv.setImageBitmap((new ImageUtilities()).new imageNamed().execute(new ImageManager.ImageRequest(cmi.getImageLink())).get());
                    }
                    catch (Exception ignored)
                    {
                    }

                    tv.setVisibility(View.GONE);
                }

                // Initial look: disabled items get gray text and a light-gray multiply tint on the
                // icon, enabled ones get white text and no tint.
                if (cmi.getDisableState())
                {
                    tv.setTextColor(Color.GRAY);
                    // Clears any earlier filter before applying the tint.
                    iv.setColorFilter(null);
                    iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                }
                else
                {
                    tv.setTextColor(Color.WHITE);
                    iv.setColorFilter(null);
                }

                if (cmi.getBordered())
                {
                    // Parses the item's background color string and pairs it with a contrasting
                    // color.
                    int tempButtonColor = UtilitiesClass.getColorFromString(cmi.getBackgroundColor());
                    int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);

                    int buttonColor;
                    int alternateButtonColor;

                    // CompareBrightnessColor decides which of the pair becomes buttonColor, the
                    // top of the idle gradient, and which becomes the bottom.
                    if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor))
                    {
                        buttonColor = tempButtonColor;
                        alternateButtonColor = tempAlternateButtonColor;
                    }
                    else
                    {
                        buttonColor = tempAlternateButtonColor;
                        alternateButtonColor = tempButtonColor;
                    }

                    // Idle look: a top-to-bottom gradient from buttonColor to
                    // alternateButtonColor, corner radius 5 on all four corners and a 2-pixel
                    // black stroke.
                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor, alternateButtonColor});
                    background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                    background.setStroke(2, Color.BLACK);

                    if (cmi.getImageLink() != null)
                    {
                        // The padding keeps the icon or caption inside the bordered background.
                        iv.setPadding(10, 10, 10, 10);
                        iv.setBackgroundDrawable(background);
                    }
                    else
                    {
                        tv.setPadding(10, 10, 10, 10);
                        tv.setBackgroundDrawable(background);
                    }

                    // Copied into final locals because the anonymous listener below can only
                    // capture final values.
                    final int finalAlternateButtonColor = alternateButtonColor;
                    final int finalButtonColor = buttonColor;
                    itemLayout.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            // Pressing reverses the gradient so the button looks held. The
                            // disabled state is read at touch time, so addDisable affects the next
                            // touch even before refreshToolbar runs.
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                if (!cmi.getDisableState())
                                {

                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{finalAlternateButtonColor, finalButtonColor});
                                    background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                    background.setStroke(2, Color.BLACK);

                                    if (cmi.getImageLink() != null)
                                    {
                                        iv.setBackgroundDrawable(background);
                                    }
                                    else
                                    {
                                        tv.setBackgroundDrawable(background);
                                    }
                                }
                            }

                            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            {
                                if (!cmi.getDisableState())
                                {
                                    // Release or cancel restores the idle gradient.
                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{finalButtonColor, finalAlternateButtonColor});
                                    background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                    background.setStroke(2, Color.BLACK);

                                    if (cmi.getImageLink() != null)
                                    {
                                        iv.setBackgroundDrawable(background);
                                    }
                                    else
                                    {
                                        tv.setBackgroundDrawable(background);
                                    }

                                    // Only a release selects the item; a cancelled gesture just
                                    // resets the look.
                                    if (event.getAction() == MotionEvent.ACTION_UP)
                                    {
                                        mListener.MenuItemSelectedEvent(cmi);
                                    }
                                }
                            }

                            // Returning false leaves the event unconsumed, so the view's own touch
                            // handling still runs.
                            return false;
                        }
                    });

                }
                else
                {
                    itemLayout.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                // Without a border, pressing an enabled item tints its icon gray.
                                // A caption-only item shows no pressed change.
                                if (!cmi.getDisableState())
                                {
                                    iv.setColorFilter(null);
                                    iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                                }
                            }

                            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            {
                                if (!cmi.getDisableState())
                                {
                                    // Clears the press tint on release or cancel.
                                    iv.setColorFilter(null);
                                    if (event.getAction() == MotionEvent.ACTION_UP)
                                    {
                                        mListener.MenuItemSelectedEvent(cmi);
                                    }
                                }
                            }

                            return false;
                        }
                    });
                }

                // Views are added in list order, matching mMenuItemsViews.
                menuLayout.addView(itemLayout);
            }//for
        }//if(itemCount>=1)
    }

    public void refreshToolbar()
    {
        // Loops over mMenuItems but indexes mMenuItemsViews with the same i, so both lists must
        // have the same length and order.
        int itemCount = mMenuItems.size();

        for (int i = 0; i < itemCount; i++)
        {
            final View itemLayout = mMenuItemsViews.get(i);
            final TextViewCustomFont tv = (TextViewCustomFont) itemLayout.findViewById(R.id.custom_menu_item_caption);
            final RoundedImageView iv = (RoundedImageView) itemLayout.findViewById(R.id.custom_menu_item_icon);

            if (mMenuItems.get(i).getDisableState())
            {
                tv.setTextColor(Color.GRAY);
                iv.setColorFilter(null);
                iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                tv.setTextColor(Color.WHITE);
                iv.setColorFilter(null);
            }
        }
    }

    /**
     * Does one refreshToolbar step for the item at index i, which must be valid in both lists.
     */
    public void refreshToolbarButton(int i)
    {
        final View itemLayout = mMenuItemsViews.get(i);
        final TextViewCustomFont tv = (TextViewCustomFont) itemLayout.findViewById(R.id.custom_menu_item_caption);
        final RoundedImageView iv = (RoundedImageView) itemLayout.findViewById(R.id.custom_menu_item_icon);

        if (mMenuItems.get(i).getDisableState())
        {
            tv.setTextColor(Color.GRAY);
            iv.setColorFilter(null);
            iv.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            tv.setTextColor(Color.WHITE);
            iv.setColorFilter(null);
        }
    }

    public RelativeLayout getToolbar()
    {
        return toolbarLayout;
    }

    public RelativeLayout.LayoutParams getToolbarLayoutParams()
    {
        // The cast matches the RelativeLayout.LayoutParams set in the constructor and by
        // setToolbarLayoutParams.
        return (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
    }

    public void setToolbarLayoutParams(RelativeLayout.LayoutParams params)
    {
        toolbarLayout.setLayoutParams(params);
    }

    public synchronized void toggle()
    {
        if (toolbarLayout.getVisibility() == View.VISIBLE)
        {
            // GONE rather than INVISIBLE, so the toolbar gives up its layout space while hidden.
            toolbarLayout.setVisibility(View.GONE);
        }
        else
        {
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    public synchronized boolean isVisible()
    {
        return toolbarLayout.getVisibility() == View.VISIBLE;
    }

    public synchronized void setVisibility(boolean status)
    {
        if (status)
        {
            toolbarLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    public void fitItems(int width)
    {
        // Does nothing until items have been added.
        if (menuLayout != null && menuLayout.getChildCount() != 0)
        {
            int tabWidth = 0;

            if (!GlobalSettings.deviceIsTablet)
            {
                // On phones each item gets a fifth of the width, on tablets an eighth, or an equal
                // share when there are fewer items than that.
                if (menuLayout.getChildCount() > 5)
                {
                    tabWidth = width / 5;
                }
                else
                {
                    tabWidth = width / menuLayout.getChildCount();
                }
            }
            else
            {
                if (menuLayout.getChildCount() > 8)
                {
                    tabWidth = width / 8;
                }
                else
                {
                    tabWidth = width / menuLayout.getChildCount();
                }
            }

            // the last item takes up whatever width the division left over
            int remainsAfterDiv = width - (tabWidth * menuLayout.getChildCount());
            // Example: width 1000 with 3 items gives tabWidth 333 and a remainder of 1, which
            // becomes 334 for the last item. With 7 items on a phone, tabWidth is 200 and the
            // remainder -200 is not above tabWidth, so every item gets 200.
            if (remainsAfterDiv != 0) remainsAfterDiv += tabWidth;

            for (int i = 0; i < menuLayout.getChildCount(); i++)
            {

                if (i == menuLayout.getChildCount() - 1 && remainsAfterDiv != 0 && remainsAfterDiv > tabWidth)
                {
                    menuLayout.getChildAt(i).getLayoutParams().width = remainsAfterDiv;
                }
                else
                {
                    menuLayout.getChildAt(i).getLayoutParams().width = tabWidth;
                }
                // Only the LayoutParams object was edited, so requestLayout is what makes the new
                // width take effect.
                menuLayout.getChildAt(i).requestLayout();
            }
        }
    }

}
