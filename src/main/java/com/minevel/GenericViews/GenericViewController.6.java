package com.minevel.GenericViews;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.GenericTimelineExecutor;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base layout for configurable screens. It reads its look and behaviour from the configs map. It
 * also keeps the navigation bar, toolbar menu and background image in step with orientation
 * changes and button actions.
 */
public abstract class GenericViewController extends RelativeLayout
        implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public HashMap<RoundedImageView, ImageManager.ImageRequest> imgsToLoad;

    public int width;
    public int height;
    public MainActivity parentActivity;
    public GenericViewController parent;
    public HashMap<String, Object> configs = null;

    public WidgetViewController widgetParent = null;
    public Action genericAction;
    public boolean scaleHorizontally = true;

    private String currentbi;

    View childView;
    GenericTimelineExecutor timelineExecutor;
    VideoView vv;


    // Navigation bar
    RelativeLayout navigationBarLayout;
    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    ArrayList<HashMap<String, Object>> buttons;

    public CustomMenu mMenu = null;
    ArrayList<CustomMenuItem> toolBarMenuItems = null;

    RoundedImageView navigationBarImage;

    LinearLayout leftNavigation;
    LinearLayout centerInCenterNavigation;
    LinearLayout rightNavigation;


    private String bi;

    public void onStop() {
        // Pausing comes first while views and the timeline still exist. parentActivity must still
        // be set here, because the receiver is unregistered through it.
        onPause(false);

        childView = null;

        if (this.findViewById(R.id.backgroundImage) != null) {
            RoundedImageView bi = (RoundedImageView) this.findViewById(R.id.backgroundImage);
            if (bi.getBackground() != null) {
                // Detaching the callback stops the drawable from holding a reference back to the
                // view.
                bi.getBackground().setCallback(null);
                bi.setBackgroundDrawable(null);
            }
            bi.setImageBitmap(null);
        }

        vv = null;
        parent = null;
        widgetParent = null;
        genericAction = null;
        // The timeline is stopped before the reference is dropped, so it does not keep running
        // detached.
        if (timelineExecutor != null)
            timelineExecutor.stop();
        timelineExecutor = null;
        removeAllViews();
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
        favoritesChangedNotifications = null;
        if (imgsToLoad != null) {
            imgsToLoad.clear();
            imgsToLoad = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation comes from the screen dimensions, and a square screen counts as portrait.
        if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
            GlobalSettings.currentOrientationIsLandscape = true;
        } else {
            GlobalSettings.currentOrientationIsLandscape = false;

        }

        // viewRotated dereferences navigationBarLayout, so it runs only once the bar exists.
        if (navigationBarLayout != null)
            viewRotated();

        String backgroundImage = backgroundImage();
        // Only one background view with this id is kept. Any old one is removed before the new one
        // is added.
        if (backgroundImage != null && backgroundImage != currentbi) {
            currentbi = backgroundImage;
            if (this.findViewById(R.id.backgroundImage) != null)
                this.removeView(this.findViewById(R.id.backgroundImage));

            RoundedImageView imageView = new RoundedImageView(parentActivity);
            imageView.setId(R.id.backgroundImage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The background starts below the title bar, not behind it.
            params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);

            imageView.setLayoutParams(params);

            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
            imgreq.width = UtilitiesClass.getWidth();
            imgreq.height = UtilitiesClass.getHeight();
            imgreq.activity = false;
            imgreq.url = currentbi;
            imgreq.backgroundLayout = this;
            imgreq.imageView = imageView;
            imgreq.contentMode = GenericViewController.getVarValueString(configs, configs, "bim", "afl");

            ImageManager.getInstance().getImage(imgreq);

            // Index 0 keeps the background behind every other child.
            this.addView(imageView, 0);
        }
        if (GlobalSettings.audioManager != null && GlobalSettings.audioManager.isShowing()) {
            GlobalSettings.audioManager.resizeFit();
        }

        // An orientation-specific action from "port" or "land" keys runs on every configuration
        // change, not only the first.
        if (!GlobalSettings.currentOrientationIsLandscape) {
            // look for an alternative portrait action
            Action porta = ActionManager.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) configs, "port");
            if (porta != null)
                ActionManager.getInstance().performAction(porta, this);

        } else
        {
            // look for an alternative landscape action
            Action landa = ActionManager.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) configs, "land");
            if (landa != null)
                ActionManager.getInstance().performAction(landa, this);
        }


        if (GlobalSettings.tabBarView != null)
            GlobalSettings.tabBarView.fitTabs();

        if (mMenu != null)
            mMenu.fitItems(widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, this.scaleHorizontally) : UtilitiesClass.getWidth());


    }

    public void viewRotated() {
        // The bar is 38 dp on a phone in landscape and 44 dp otherwise. For example, at density
        // 2.0 that is 76 px or 88 px. The float result is truncated by the int cast.
        int height = GlobalSettings.currentOrientationIsLandscape && !GlobalSettings.deviceIsTablet ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, parentActivity.getResources().getDisplayMetrics()) : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, parentActivity.getResources().getDisplayMetrics());
        navigationBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // The layout height above is set on the calling thread. The image rebuild is posted to the
        // UI thread.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // The "l" suffix selects landscape keys, and opsuffix is the other orientation
                // used as a fallback. For example, in landscape "nbil" is read first, then "nbi".
                String suffix = GlobalSettings.currentOrientationIsLandscape ? "l" : "";
                String opsuffix = !GlobalSettings.currentOrientationIsLandscape ? "l" : "";


                if (navigationBarImage != null) {
                    // The previous bar image is removed and its drawable detached first. Otherwise
                    // each rotation would leave another image in the bar.
                    navigationBarLayout.removeView(navigationBarImage);
                    if (navigationBarImage.getBackground() != null) {
                        navigationBarImage.getBackground().setCallback(null);
                        navigationBarImage.setBackgroundDrawable(null);
                    }
                    navigationBarImage.setImageBitmap(null);


                    navigationBarImage = null;
                }

                navigationBarImage = new RoundedImageView(parentActivity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                navigationBarImage.setLayoutParams(params);


                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.height = GenericViewController.getIntegerRatio(GlobalSettings.currentOrientationIsLandscape ? 38 : 44);
                imgreq.width = UtilitiesClass.getWidth();

                imgreq.url = GenericViewController.getVarValueString(configs, configs, "nbi" + suffix, GenericViewController.getVarValueString(configs, configs, "nbi" + opsuffix, null));
                imgreq.activity = false;
                imgreq.fadein = false;
                imgreq.backgroundLayout = navigationBarLayout;
                imgreq.imageView = navigationBarImage;

                // A nonzero cap, taken from the same key fallback as the url, sets a left cap with
                // no top cap. Zero or absent means the image is stretched with "stf".
                if (GenericViewController.getVarValueInteger(configs, configs, "nbi" + suffix + "c", GenericViewController.getVarValueInteger(configs, configs, "nbi" + opsuffix + "c", 0)) != 0) {
                    imgreq.leftCap = GenericViewController.getVarValueInteger(configs, configs, "nbi" + suffix + "c", GenericViewController.getVarValueInteger(configs, configs, "nbi" + opsuffix + "c", 0));
                    imgreq.topCap = 0;

                } else {
                    imgreq.contentMode = "stf";
                }

                ImageManager.getInstance().getImage(imgreq);

                // 190 of 255 alpha, about 75 percent opaque, when "nbtl" is "yes".
                if (GenericViewController.getVarValueString(configs, configs, "nbtl", "no").equals("yes"))
                    navigationBarImage.setAlpha(190);


                // Index 0 keeps the image behind the bar's buttons. bringToFront then keeps the
                // bar above the controller's other children.
                navigationBarLayout.addView(navigationBarImage, 0);
                navigationBarLayout.bringToFront();


            }
        });
    }

    private void loadMenuItems() {
        toolBarMenuItems = new ArrayList<>();
        // toolBarButtons and mMenu must both be set before this runs.
        for (int i = 0; i < toolBarButtons.size(); i++) {
            HashMap<String, Object> tempButton = toolBarButtons.get(i);
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(GenericViewController.getVarValueLocalizedString(tempButton, tempButton, "t", ""));
            cmi.setImageLink(GenericViewController.getVarValueString(tempButton, tempButton, "i", null));
            cmi.setBordered(GenericViewController.getVarValueString(tempButton, tempButton, "br", "no"));
            // Colour fallback order is the item's "tc", then the controller's "nbt", then
            // "6e85a2".
            cmi.setBackgroundColor(GenericViewController.getVarValueString(tempButton, tempButton, "tc", GenericViewController.getVarValueString(configs, configs, "nbt", "6e85a2")));
            // Item ids start at 1 and follow the order of toolBarButtons. MenuItemSelectedEvent
            // subtracts 1 to get back to the button map, so this numbering and that lookup must
            // change together.
            cmi.setId(i + 1);
            toolBarMenuItems.add(cmi);
        }
        mMenu.setMenuItems(toolBarMenuItems);

    }

    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        // Only works for ids set by loadMenuItems, where id 1 maps to index 0.
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) toolBarButtons.get(selection.getId() - 1)), this);
    }

    public void toggleb_(ArrayList<String> args) {
        // Only indices past the last button are rejected here. A non-numeric first argument throws
        // NumberFormatException from parseInt.
        if (Integer.parseInt(args.get(0)) > buttons.size() - 1) {
            DebugClass.Log("Invalid button index!");
            return;
        }

        HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
        // Only ungrouped buttons that define an alternate image "ai" can toggle. Any other button
        // is left untouched and runs no action.
        if (tempButton.get("groupedType") == null) {
            if (tempButton.get("ai") != null) {

                RelativeLayout butLayTemp = (RelativeLayout) navigationBarLayout.findViewById(getInteger(tempButton, "buttonID"));
                // The first toggle switches to the alternate image "ai" and text "at". The next
                // one restores "i" and "t".
                if (GenericViewController.getVarValueString(tempButton, tempButton, "toggled", "false").equals("false")) {
                    if (butLayTemp.findViewById(android.R.id.icon) != null) {
                        if (tempButton.get("ai") != null) {
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("ai").toString(), (RoundedImageView) butLayTemp.findViewById(android.R.id.icon), true));
                        }
                    }
                    if (butLayTemp.findViewById(android.R.id.text1) != null) {
                        if (tempButton.get("at") != null) {
                            ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("at").toString()));
                        }
                    }
                    tempButton.put("toggled", "true");

                } else {
                    if (butLayTemp.findViewById(android.R.id.icon) != null) {
                        if (tempButton.get("i") != null) {
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView) butLayTemp.findViewById(android.R.id.icon), true));
                        }
                    }
                    if (butLayTemp.findViewById(android.R.id.text1) != null) {
                        if (tempButton.get("t") != null) {
                            ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("t").toString()));
                        }
                    }
                    tempButton.put("toggled", "false");
                }
                if (GenericViewController.getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) {
                    int tempButtonColor;
                    if (tempButton.get("tc") != null) {

                        tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                    } else {
                        tempButtonColor = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "nbt", "6e85a2"));
                    }

                    int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);

                    int buttonColor;
                    int alternateButtonColor;

                    // The two colours are ordered by CompareBrightnessColor, so the gradient order
                    // does not depend on which one came from "tc" or "nbt".
                    if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                        buttonColor = tempButtonColor;
                        alternateButtonColor = tempAlternateButtonColor;
                    } else {
                        buttonColor = tempAlternateButtonColor;
                        alternateButtonColor = tempButtonColor;
                    }

                    GradientDrawable background2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor, alternateButtonColor});
                    // Eight values give an x and y radius for each of the four corners, 5 px each.
                    background2.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                    background2.setStroke(2, Color.BLACK);
                    butLayTemp.setBackgroundDrawable(background2);
                }

                // The state was already flipped above. So "true" runs the button's main action and
                // "false" runs its "a"-prefixed alternative.
                if (getString(tempButton, "toggled").equals("true")) {
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(tempButton), this);
                } else {
                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(tempButton, "a"), this);
                }
            }
        }

    }

    public void setb_ts_(ArrayList<String> args) {
        if (Integer.parseInt(args.get(0)) > buttons.size() - 1) {
            DebugClass.Log("Invalid button index!");
            return;
        }

        HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
        // Toggles only when the requested state differs from the current one. Here "1" means
        // toggled on and "0" means off. A missing "toggled" counts as off, and any other second
        // argument does nothing.
        if (GenericViewController.getVarValueString(tempButton, tempButton, "toggled", "false").equals("true") && args.get(1).equals("0") || GenericViewController.getVarValueString(tempButton, tempButton, "toggled", "false").equals("false") && args.get(1).equals("1")) {
            toggleb_(args);
        }
    }

    public void addDisable(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i < toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                // Buttons are matched by action name "a". Every button with that name is affected,
                // and a button without "a" matches only an empty name.
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    toolBarMenuItems.get(i).addDisable();
                    mMenu.refreshToolbarButton(i);
                }
            }
        }
        if (navBarButtons != null) {
            for (int i = 0; i < navBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = navBarButtons.get(i);
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    RelativeLayout button;
                    final int buttonID = getInteger(tempButton, "buttonID");
                    // The button is looked up by tag in the left, centre and right containers in
                    // turn. If neither of the first two has it, the right container's result is
                    // used.
                    if (leftNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) leftNavigation.findViewWithTag(buttonID);
                    } else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(buttonID);
                    } else {
                        button = (RelativeLayout) rightNavigation.findViewWithTag(buttonID);
                    }
                    if (button.findViewById(android.R.id.icon) != null) {
                        ((RoundedImageView) button.findViewById(android.R.id.icon)).setColorFilter(null);
                        ((RoundedImageView) button.findViewById(android.R.id.icon)).setColorFilter(new LightingColorFilter(0x000000, 0x999999));

                    }
                    if (button.findViewById(android.R.id.text1) != null) {
                        ((TextViewCustomFont) button.findViewById(android.R.id.text1)).setTextColor(Color.GRAY);
                    }

                    // The disabled state is recorded in the button map as well as shown on screen.
                    tempButton.put("enabled", "false");
                }
            }
        }
    }

    public void removeDisable(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i < toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    toolBarMenuItems.get(i).removeDisable();
                    mMenu.refreshToolbarButton(i);
                }
            }
        }
        if (navBarButtons != null) {
            for (int i = 0; i < navBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = navBarButtons.get(i);
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    RelativeLayout button;
                    final int buttonID = getInteger(tempButton, "buttonID");
                    if (leftNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) leftNavigation.findViewWithTag(buttonID);
                    } else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(buttonID);
                    } else {
                        button = (RelativeLayout) rightNavigation.findViewWithTag(buttonID);
                    }
                    if (button.findViewById(android.R.id.icon) != null) {
                        ((RoundedImageView) button.findViewById(android.R.id.icon)).setColorFilter(null);
                        ((RoundedImageView) button.findViewById(android.R.id.icon)).setColorFilter(0x000000, PorterDuff.Mode.SRC_ATOP);

                    }
                    if (button.findViewById(android.R.id.text1) != null) {
                        ((TextViewCustomFont) button.findViewById(android.R.id.text1)).setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(this.configs, this.configs, "nbc", "ffffff")));

                    }

                    tempButton.put("enabled", "true");
                }
            }
        }
    }

    public void addSwap(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i < toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {

                    cmi.setCaption(GenericViewController.getVarValueString(tempButton, tempButton, "t2", ""));
                    cmi.setImageLink(GenericViewController.getVarValueString(tempButton, tempButton, "i2", null));
                }
                // addSwap is applied to every toolbar item. Caption and image change only for the
                // matching ones.
                cmi.addSwap();
            }
        }
        if (navBarButtons != null) {
            for (int i = 0; i < navBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = navBarButtons.get(i);
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {

                    RelativeLayout button;
                    final int buttonID = getInteger(tempButton, "buttonID");
                    if (leftNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) leftNavigation.findViewWithTag(buttonID);
                    } else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(buttonID);
                    } else {
                        button = (RelativeLayout) rightNavigation.findViewWithTag(buttonID);
                    }

                    if (button.findViewById(android.R.id.icon) != null) {
                        if (tempButton.get("i2") != null) {
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i2").toString(), (RoundedImageView) button.findViewById(android.R.id.icon), true));
                        }
                    }
                    if (button.findViewById(android.R.id.text1) != null) {
                        if (tempButton.get("t2") != null) {
                            ((TextViewCustomFont) button.findViewById(android.R.id.text1)).setCustomText(GenericViewController.localizedString(tempButton.get("t2").toString()));

                        }
                    }

                    // Marks the nav button as showing its "i2"/"t2" variant.
                    tempButton.put("swapped", "true");
                }
            }
        }
    }

}
