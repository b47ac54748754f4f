package com.minevel.GenericViews;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base layout for screens whose navigation bar buttons are built from configuration maps. It acts
 * as a data source delegate and as a menu item listener.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener{

    public MainActivity parentActivity;
    public int width;
    public int height;

    RelativeLayout navigationBarLayout;
    LinearLayout leftNavigation;
    LinearLayout rightNavigation;
    LinearLayout centerInCenterNavigation;
    /**
     * Screen-wide settings, for example "nbt", the default button tint.
     */
    public HashMap<String,Object> configs = null;
    /**
     * Each map describes one button. "p" is the position, "i" the image, "t" the title, "enabled"
     * the touch gate, and the remaining keys select styling and toggle behavior.
     */
    ArrayList<HashMap<String, Object>> navBarButtons = null;

    /**
     * Builds a layout for each entry of navBarButtons and attaches it to the left, center or right
     * group. navBarButtons must be non-null, and navigationBarLayout must have layout params with
     * a height, since sizes derive from it.
     */
    public void addNavigationbarButtons()
    {
        for(int i=0; i<navBarButtons.size(); i++)
        {
            final RelativeLayout butLayTemp;
            final HashMap<String,Object> tempButton = navBarButtons.get(i);

            if(tempButton.get("p")!=null) // Button position
            {
                RelativeLayout buttonLayout = null;

                if(!tempButton.get("p").toString().equals("t")) // Buttons with position "t" are not built here
                {
                    if(tempButton.get("i")!=null) // Button with pictures
                    {
                        buttonLayout = new RelativeLayout(parentActivity);

                        RoundedImageView button = new RoundedImageView(parentActivity);
                        // The icon ID lets the toggle handlers find this image with findViewById
                        // to swap it.
                        button.setId(android.R.id.icon);

                        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                        );

                        button.setLayoutParams(param2);
                        // Minimum size comes from "h" and "w" and is 0 when they are absent.
                        button.setMinimumHeight(getVarValueIntegerRatio(tempButton, tempButton, "h", 0));
                        button.setMinimumWidth(getVarValueIntegerRatio(tempButton, tempButton, "w", 0));

                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        imgreq.url = tempButton.get("i").toString();
                        imgreq.imageView = button;
                        imgreq.screenRatio = true;
                        // Width and height default to -1 when "w" or "h" is absent.
                        imgreq.width = getVarValueIntegerRatio(tempButton, tempButton, "w", -1);
                        imgreq.height = getVarValueIntegerRatio(tempButton, tempButton, "h", -1);
                        // Content mode defaults to "c" when "icm" is absent.
                        imgreq.contentMode = getVarValueString(tempButton, tempButton, "icm", "c");
                        imgreq.imageReceivedInterface = new ImageReceivedInterface() {
                            @Override
                            public void result(ImageManager.ImageRequest imgreq, Bitmap bitmap, Bitmap overlay) {
                                // Size the surrounding relative layout to the image's aspect ratio
                                ((RelativeLayout)imgreq.imageView.getParent()).getLayoutParams().width = (int)(navigationBarLayout.getLayoutParams().height*0.8)*bitmap.getWidth()/bitmap.getHeight()+10;

                                imgreq.imageView.setImageBitmap(bitmap);
                                ImageUtilities.setContentMode(imgreq.contentMode, imgreq.imageView, bitmap.getWidth(), bitmap.getHeight());
                            }
                        };

                        ImageManager.getInstance().getImage(imgreq);

                        buttonLayout.addView(button);

                        // Three styles follow: grouped segment ("groupedType"), browser button
                        // ("br" = "yes"), and plain button. Only grouped and browser buttons get a
                        // gradient background and pressed feedback.
                        if(tempButton.get("groupedType")!=null) // Grouped Button
                        {
                            final String groupedType = getString(tempButton, "groupedType");
                            // "mom" may be null. Null counts as momentary below.
                            final String mom = (String) tempButton.get("mom");

                            int tempButtonColor;
                            if(tempButton.get("tc")!=null) // Individual Color
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else // Global Color
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));

                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);

                            final int buttonColor;
                            final int alternateButtonColor;

                            // The configured tint and its contrast color are placed in an order
                            // fixed by CompareBrightnessColor. buttonColor and
                            // alternateButtonColor are then used the same way for every tint:
                            // normal is {buttonColor, alternate} and pressed or selected is
                            // {alternate, buttonColor}.
                            if(UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor))
                            {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            }
                            else
                            {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background;

                            // A grouped button with "sel" set to "yes" starts with the pressed
                            // gradient, so the selected segment looks held down.
                            if(getVarValueString(tempButton, tempButton, "sel", "no").equals("yes"))
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor,buttonColor});
                            else
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});

                            // The eight radii are x/y pairs for top-left, top-right, bottom-right
                            // and bottom-left. "first" rounds only the left corners and "last"
                            // only the right corners. Any other groupedType keeps square corners,
                            // so middle segments join flush.
                            if(groupedType.equals("single"))
                                background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                            else if(groupedType.equals("first"))
                                background.setCornerRadii(new float[]{5,5,0,0,0,0,5,5});
                            else if(groupedType.equals("last"))
                                background.setCornerRadii(new float[]{0,0,5,5,5,5,0,0});

                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);

                            // Each branch assigns butLayTemp exactly once. The listener below
                            // captures it, so it must be definitely assigned before the listener
                            // is created.
                            butLayTemp = buttonLayout;

                            // Returning true for every event, ACTION_DOWN included, is what makes
                            // ACTION_UP reach this listener. If DOWN were not consumed, the
                            // release would never arrive and no action would run.
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch (View v, MotionEvent event){

                                    switch (event.getAction()){

                                        case MotionEvent.ACTION_DOWN:
                                            // Every button map must carry "enabled" as a String.
                                            // The cast and equals run on each touch, and only the
                                            // exact value "true" reacts.
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                // Pressed look: the gradient is reversed, matching
                                                // the "sel" = "yes" appearance.
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor,buttonColor});
                                                if(groupedType.equals("single"))
                                                    background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                else if(groupedType.equals("first"))
                                                    background.setCornerRadii(new float[]{5,5,0,0,0,0,5,5});
                                                else if(groupedType.equals("last"))
                                                    background.setCornerRadii(new float[]{0,0,5,5,5,5,0,0});

                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                // "mom" absent or "yes" means momentary: on release
                                                // the unpressed gradient comes back. Any other "mom"
                                                // value leaves the pressed gradient showing after
                                                // release.
                                                if(mom==null||mom.equals("yes")) // Momentary push
                                                {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});

                                                    if(groupedType.equals("single"))
                                                        background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                    else if(groupedType.equals("first"))
                                                        background.setCornerRadii(new float[]{5,5,0,0,0,0,5,5});
                                                    else if(groupedType.equals("last"))
                                                        background.setCornerRadii(new float[]{0,0,5,5,5,5,0,0});

                                                    background.setStroke(2, Color.BLACK);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }

                                                // A grouped button with "mom" set that is already selected performs no action
                                                if(mom!=null&&!getVarValueString(tempButton, tempButton, "sel", "no").equals("no"))
                                                    break;


                                                // The action is built from the map stored under
                                                // R.id.listItem when the layout is placed, which is
                                                // this same tempButton map. A layout that is never
                                                // placed carries no such tag.
                                                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                        else if(getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) // Browser button
                        {
                            int tempButtonColor;

                            if(tempButton.get("tc")!=null) // Individual Color
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else // Global Color
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));

                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);

                            final int buttonColor;
                            final int alternateButtonColor;

                            if(UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor))
                            {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            }
                            else
                            {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});
                            background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 5, 10, 5);
                            buttonLayout.setBackgroundDrawable(background);

                            butLayTemp = buttonLayout;

                            // Browser buttons combine pressed feedback with the same toggle logic
                            // as plain buttons.
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch (View v, MotionEvent event){

                                    switch (event.getAction()){

                                        case MotionEvent.ACTION_DOWN:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor,buttonColor});
                                                background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                // Toggle rule: "toggled" holds "true" or "false" and
                                                // is treated as "false" when absent. From "false", a
                                                // button with "a" switches to icon "ai" and title
                                                // "t" and becomes "true"; without "a" it stays
                                                // "false". From "true", a button with "aa" reverts
                                                // to icon "i" and title "at" and becomes "false";
                                                // without "aa" it stays "true".
                                                if(getVarValueString(tempButton, tempButton, "toggled", "false").equals("false"))
                                                {
                                                    if(tempButton.get("a")!=null) // Switch to toggled state
                                                    {
                                                        // Swap icon and title
                                                        if(butLayTemp.findViewById(android.R.id.icon)!=null&&tempButton.get("ai")!=null)
                                                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("ai").toString(), (RoundedImageView)butLayTemp.findViewById(android.R.id.icon), true));

                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("t")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("t").toString()));

                                                        // The flag is written into the map held by
                                                        // navBarButtons, so the toggle state lasts as long
                                                        // as that list keeps this map.
                                                        tempButton.put("toggled", "true");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "false");
                                                    }


                                                }
                                                else
                                                {
                                                    if(tempButton.get("aa")!=null) // Switch back to normal state
                                                    {
                                                        // Swap icon and title
                                                        if(butLayTemp.findViewById(android.R.id.icon)!=null&&tempButton.get("i")!=null)
                                                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView)butLayTemp.findViewById(android.R.id.icon), true));

                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("at")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("at").toString()));

                                                        tempButton.put("toggled", "false");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "true");
                                                    }


                                                }

                                                // Whatever the toggle outcome, the unpressed
                                                // gradient is restored on release, which undoes the
                                                // pressed look drawn on ACTION_DOWN.
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});
                                                background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);

                                                // The state after the flip picks the action: "true"
                                                // runs the main action, "false" runs the action
                                                // built with prefix "a". So the first tap on a
                                                // button with "a" runs the main action, and a button
                                                // without "a" runs the prefixed action on every tap.
                                                if(getString(tempButton, "toggled").equals("true"))
                                                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                        else // Normal Navigation button
                        {
                            // Plain buttons draw no background. Only release is acted on, but all
                            // events are still consumed.
                            butLayTemp = buttonLayout;

                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch (View v, MotionEvent event){

                                    switch (event.getAction()){

                                        case MotionEvent.ACTION_UP:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                if(getVarValueString(tempButton, tempButton, "toggled", "false").equals("false"))
                                                {
                                                    if(tempButton.get("a")!=null) // Switch to toggled state
                                                    {
                                                        // Swap icon and title
                                                        if(butLayTemp.findViewById(android.R.id.icon)!=null&&tempButton.get("ai")!=null)
                                                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("ai").toString(), (RoundedImageView)butLayTemp.findViewById(android.R.id.icon), true));

                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("t")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("t").toString()));

                                                        tempButton.put("toggled", "true");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "false");
                                                    }


                                                }
                                                else
                                                {
                                                    if(tempButton.get("aa")!=null) // Switch back to normal state
                                                    {
                                                        // Swap icon and title
                                                        if(butLayTemp.findViewById(android.R.id.icon)!=null&&tempButton.get("i")!=null)
                                                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView)butLayTemp.findViewById(android.R.id.icon), true));

                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("at")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("at").toString()));

                                                        tempButton.put("toggled", "false");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "true");
                                                    }


                                                }

                                                if(getString(tempButton, "toggled").equals("true"))
                                                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String,Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                    }
                    else if(tempButton.get("t")!=null) // Text buttons
                    {
                        // These params are replaced when the layout is placed in a navigation
                        // group.
                        buttonLayout = new RelativeLayout(parentActivity);

                        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        param2.addRule(RelativeLayout.CENTER_IN_PARENT);

                        buttonLayout.setLayoutParams(param2);

                        TextViewCustomFont button = new TextViewCustomFont(parentActivity);
                        // The text1 ID lets the toggle handlers find this view to swap its title.
                        button.setId(android.R.id.text1);

                        RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        param21.addRule(RelativeLayout.CENTER_IN_PARENT);

                        button.setLayoutParams(param21);
                        button.setPadding(5,5,5,5);
                        button.setCustomText(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
                        // Size in pixels from getFontSize with base 14. The text is white on every
                        // background.
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(this, 14));
                        button.setTextColor(UtilitiesClass.getColorFromString("ffffff"));
                        button.setGravity(Gravity.CENTER);

                        buttonLayout.addView(button);

                        if(tempButton.get("groupedType")!=null) // Grouped Button
                        {
                            final String groupedType = getString(tempButton, "groupedType");
                            final String mom = (String) tempButton.get("mom");

                            int tempButtonColor;
                            if(tempButton.get("tc")!=null) // Individual Color
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else // Global Color
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));

                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);

                            final int buttonColor;
                            final int alternateButtonColor;

                            if(UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor))
                            {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            }
                            else
                            {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background;
                            if(getVarValueString(tempButton, tempButton, "sel", "no").equals("yes"))
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor,buttonColor});
                            else
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});




                            if(groupedType.equals("single"))
                                background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                            else if(groupedType.equals("first"))
                                background.setCornerRadii(new float[]{5,5,0,0,0,0,5,5});
                            else if(groupedType.equals("last"))
                                background.setCornerRadii(new float[]{0,0,5,5,5,5,0,0});

                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);

                            butLayTemp = buttonLayout;

                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch (View v, MotionEvent event){

                                    switch (event.getAction()){

                                        case MotionEvent.ACTION_DOWN:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor,buttonColor});
                                                if(groupedType.equals("single"))
                                                    background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                else if(groupedType.equals("first"))
                                                    background.setCornerRadii(new float[]{5,5,0,0,0,0,5,5});
                                                else if(groupedType.equals("last"))
                                                    background.setCornerRadii(new float[]{0,0,5,5,5,5,0,0});

                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                if(mom==null||mom.equals("yes")) // Momentary push
                                                {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});

                                                    if(groupedType.equals("single"))
                                                        background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                    else if(groupedType.equals("first"))
                                                        background.setCornerRadii(new float[]{5,5,0,0,0,0,5,5});
                                                    else if(groupedType.equals("last"))
                                                        background.setCornerRadii(new float[]{0,0,5,5,5,5,0,0});

                                                    background.setStroke(2, Color.BLACK);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }

                                                // A grouped button with "mom" set that is already selected performs no action
                                                if(mom!=null&&!getVarValueString(tempButton, tempButton, "sel", "no").equals("no"))
                                                    break;


                                                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                        else if(getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) // Browser Button
                        {
                            int tempButtonColor;

                            if(tempButton.get("tc")!=null) // Individual Color
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else // Global Color
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));

                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);


                            final int buttonColor;

                            final int alternateButtonColor;

                            if(UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor))
                            {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            }
                            else
                            {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});
                            background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 5, 10, 5);
                            buttonLayout.setBackgroundDrawable(background);

                            butLayTemp = buttonLayout;

                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch (View v, MotionEvent event){

                                    switch (event.getAction()){

                                        case MotionEvent.ACTION_DOWN:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor,buttonColor});
                                                background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                if(getVarValueString(tempButton, tempButton, "toggled", "false").equals("false"))
                                                {
                                                    if(tempButton.get("a")!=null) // Switch to toggled state
                                                    {
                                                        // Swap title
                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("t")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("t").toString()));

                                                        tempButton.put("toggled", "true");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "false");
                                                    }


                                                }
                                                else
                                                {
                                                    if(tempButton.get("aa")!=null) // Switch back to normal state
                                                    {
                                                        // Swap title
                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("at")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("at").toString()));

                                                        tempButton.put("toggled", "false");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "true");
                                                    }


                                                }

                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor,alternateButtonColor});
                                                background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);

                                                if(getString(tempButton, "toggled").equals("true"))
                                                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                        else // Normal Navigation Button
                        {
                            butLayTemp = buttonLayout;

                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch (View v, MotionEvent event){

                                    switch (event.getAction()){

                                        case MotionEvent.ACTION_UP:
                                            if(((String) tempButton.get("enabled")).equals("true"))
                                            {
                                                if(getVarValueString(tempButton, tempButton, "toggled", "false").equals("false"))
                                                {
                                                    if(tempButton.get("a")!=null) // Switch to toggled state
                                                    {
                                                        // Swap title
                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("t")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("t").toString()));

                                                        tempButton.put("toggled", "true");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "false");
                                                    }


                                                }
                                                else
                                                {
                                                    if(tempButton.get("aa")!=null) // Switch back to normal state
                                                    {
                                                        // Swap title
                                                        if(butLayTemp.findViewById(android.R.id.text1)!=null&&tempButton.get("at")!=null)
                                                            ((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("at").toString()));

                                                        tempButton.put("toggled", "false");
                                                    }
                                                    else
                                                    {
                                                        tempButton.put("toggled", "true");
                                                    }


                                                }

                                                if(getString(tempButton, "toggled").equals("true"))
                                                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                    }

                    // buttonLayout stays null when the map has neither "i" nor "t", and such an
                    // entry is skipped.
                    if(buttonLayout!=null)
                    {
                        // Only "ln", "tn" and "rn" are attached, to the left, center and right
                        // groups. A layout built for any other position is left out of the bar.
                        if(tempButton.get("p").toString().equals("ln")) // Left navigation
                        {
                            // Buttons are 80% of the navigation bar's height and wrap their width.
                            // For example, a 50px bar gives 40px. navigationBarLayout must already
                            // have layout params with a height set.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  (int)(navigationBarLayout.getLayoutParams().height*0.8));
                            // A new resource ID is generated on every placement and written back
                            // into the map, so calling this method again overwrites "buttonID".
                            // The R.id.listItem tag holds the map that the listeners read. The
                            // plain tag holds the ID.
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            // This replaces the padding set earlier in the grouped branch
                            // (10,0,10,0) and the browser branch (10,5,10,5). Every placed button
                            // ends with 5px on the left and right, which the +10 in the image
                            // callback relies on.
                            buttonLayout.setPadding(5,0,5,0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));

                            // The "pd" margin applies only to image buttons and defaults to 0.
                            if(tempButton.get("i")!=null) // If there is icon margins are defined
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0),0,getVarValueInteger(tempButton, tempButton, "pd", 0),0);

                            params.addRule(RelativeLayout.CENTER_VERTICAL);

                            buttonLayout.setLayoutParams(params);

                            leftNavigation.addView(buttonLayout);
                        }
                        else if(tempButton.get("p").toString().equals("tn")) // Center navigation
                        {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  (int)(navigationBarLayout.getLayoutParams().height*0.8));
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            buttonLayout.setPadding(5,0,5,0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));

                            if(tempButton.get("i")!=null) // If there is icon margins are defined
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0),0,getVarValueInteger(tempButton, tempButton, "pd", 0),0);

                            params.addRule(RelativeLayout.CENTER_VERTICAL);

                            buttonLayout.setLayoutParams(params);

                            centerInCenterNavigation.addView(buttonLayout);
                        }
                        else if(tempButton.get("p").toString().equals("rn")) // Right navigation
                        {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  (int)(navigationBarLayout.getLayoutParams().height*0.8));
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            buttonLayout.setPadding(5,0,5,0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));

                            if(tempButton.get("i")!=null) // If there is icon margins are defined
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0),0,getVarValueInteger(tempButton, tempButton, "pd", 0),0);

                            params.addRule(RelativeLayout.CENTER_VERTICAL);

                            buttonLayout.setLayoutParams(params);

                            rightNavigation.addView(buttonLayout);
                        }
                    }
                }
            }
        }

        // While the music service is loading or playing, an animated indicator is appended to the
        // right group after the configured buttons. It is added only when a navigation bar exists.
        if(GlobalSettings.mediaController!=null&&(GlobalSettings.mediaController.mState == MusicService.State.Loading||GlobalSettings.mediaController.mState == MusicService.State.Playing)&&navigationBarLayout!=null)
        {
            final HashMap<String, Object> tempButton = new HashMap<>();

            tempButton.put("a", "tmp");
            // "p" is set to "rn" to describe this entry as right-positioned. The layout is
            // attached to the right group directly below, not through the placement code.
            tempButton.put("p", "rn");

            RelativeLayout buttonLayout = new RelativeLayout(parentActivity);

            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            param2.addRule(RelativeLayout.CENTER_VERTICAL);
            param2.setMargins(10, 0, 10, 0);

            buttonLayout.setLayoutParams(param2);


            RoundedImageView eqw = new RoundedImageView(parentActivity);
            eqw.setBackgroundResource(R.drawable.eqw);

            final AnimationDrawable anim = (AnimationDrawable)eqw.getBackground();

            // Posted so that start runs from the message queue after the view is attached. Started
            // earlier, the frame animation may not advance.
            eqw.post(new Runnable() {
                @Override
                public void run() {
                    anim.start();
                }
            });

            eqw.setId(android.R.id.icon);

            // Square icon at 60% of the bar height. For example, a 50px bar gives a 30x30 icon.
            RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams((int) (navigationBarLayout.getLayoutParams().height * 0.6), (int) (navigationBarLayout.getLayoutParams().height * 0.6)
            );

            param21.addRule(RelativeLayout.CENTER_IN_PARENT);

            eqw.setLayoutParams(param21);
            eqw.setPadding(5,5,5,5);

            buttonLayout.addView(eqw);

            buttonLayout.setTag(R.id.listItem, tempButton);
            // Here the plain tag holds the map itself, whereas placed buttons carry their
            // generated Integer ID in the plain tag.
            buttonLayout.setTag(tempButton);

            // A click listener is used here, so this indicator draws no pressed state, unlike the
            // touch-driven buttons above.
            buttonLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                }
            });

            rightNavigation.addView(buttonLayout);

            View separator = new View(parentActivity);
            // The separator is added after the indicator, so it always sits at the right end of
            // the right group.
            separator.setLayoutParams(new LayoutParams(getIntegerRatio(5), LayoutParams.FILL_PARENT));
            rightNavigation.addView(separator);
        }
    }
}
