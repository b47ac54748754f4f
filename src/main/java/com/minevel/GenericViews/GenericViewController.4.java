package com.minevel.GenericViews;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.VideoView;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic view controller implements basic functions for view controllers to use
 * includes static getVar<Type> functions to help views get their configuration from hash maps
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public HashMap<String, Object> configs = null; // configuration data
    public ArrayList<HashMap<String, Object>> elements; // element data
    public GenericViewController parent; // parent view controller
    public MainActivity parentActivity;
    public String avi; // view identifier, used as key for the queued actions
    public boolean firstRun = true; // is this the first time the view runs or has it returned from a navigation action.
    public int width;
    private static boolean shouldReloadOnAppear = false;
    public WidgetViewController widgetParent = null;
    public boolean ignoreNavigationConfigs = false;

    boolean networkError;
    Uri uri;
    public CustomMenu mMenu = null;
    RelativeLayout navigationBarLayout;
    RoundedImageView splashScreen;

    public boolean portraitAllowed = GlobalSettings.portraitAllowed; // default, will be set in onResume
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;

    public boolean scaleHorizontally = true;

    View childView;

    public boolean activeView = true;
    /**
     * Orientation at the last pause, compared in onResume to decide whether to call viewRotated.
     */
    boolean lastSeenInLandscape;
    ArrayList<HashMap<String, Object>> buttons;
    VideoView vv;

    /**
     * Images of this view with their requests, released by recycleImages and requested again by
     * restoreImages.
     */
    public HashMap<RoundedImageView, ImageManager.ImageRequest> imgsToLoad;

    ArrayList<HashMap<String, Object>> hiddenActions; // actions performed when the view is paused

    private WebView functionsContainer; // paused and resumed along with the view controller

    /**
     * With modal true the view stays marked active; only a non-modal pause clears activeView.
     */
    public void onPause(boolean modal) {

        // onPause is called reflectively and any exception is swallowed, so pausing goes on even
        // if the call fails.
        if (functionsContainer != null) { try { WebView.class.getMethod("onPause").invoke(functionsContainer, (Object[]) null); } catch (Exception e) {}  }

        if (avi!=null) {

            GlobalSettings.queuedActions.remove(avi); // drop this view's queued actions

        }

        if (!modal) this.activeView=false;

        // Hidden actions run on every pause, in list order, with this view as the context.
        if (hiddenActions != null) {
            for (int i = 0; i < hiddenActions.size(); i++) {
                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(hiddenActions.get(i)), this); // do the smartViewActions
            }

        }

        enterBackground(); // background running actions

        if (childView != null) { // close the soft keyboard
            InputMethodManager mgr = (InputMethodManager) childView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
        }

        if (vv != null) {
            vv.stopPlayback(); // stop the movie playback if it is there
        }

        if (this instanceof MapViewController) {

            ((MapViewController)this).stopRequestLocation();
        }

        // Saved so onResume can call viewRotated only when the orientation changed while the view
        // was paused.
        lastSeenInLandscape = GlobalSettings.currentOrientationIsLandscape;

    }

    /**
     * Entries stay in imgsToLoad so restoreImages can request the same images again.
     */
    public void recycleImages() {

        if (imgsToLoad != null) {

            for (Map.Entry<RoundedImageView, ImageManager.ImageRequest> img : imgsToLoad.entrySet()) {

                RoundedImageView imageView = img.getKey();
                ImageManager.ImageRequest imgreq = img.getValue();

                // With a positive leftCap, the first child of the background layout is removed
                // only when it is a TableLayout.
                if (imgreq.leftCap > 0 && imgreq.backgroundLayout.getChildAt(0) instanceof TableLayout) {
                    imgreq.backgroundLayout.removeViewAt(0);
                }

                if (imageView != null) {

                    if (imageView.getBackground() != null) {

                        // Clearing the callback first leaves the detached drawable with no
                        // reference back to this view.
                        imageView.getBackground().setCallback(null);
                        imageView.setBackgroundDrawable(null);

                    }

                    imageView.setImageBitmap(null);

                }

            }

        }

    } // release the bitmaps and backgrounds of the loaded images

    public void restoreImages() {


        if (imgsToLoad != null) {

            // Iterating over a copy lets eraseable entries be removed from imgsToLoad inside the
            // loop. An eraseable image is still requested once, then no longer tracked.
            HashMap<RoundedImageView, ImageManager.ImageRequest> temp = new HashMap<RoundedImageView, ImageManager.ImageRequest>(imgsToLoad);

            for (Map.Entry<RoundedImageView, ImageManager.ImageRequest> imgcnt : temp.entrySet()) {

                ImageManager.ImageRequest img = imgcnt.getValue();

                if (img.eraseable) imgsToLoad.remove(imgcnt.getKey());
                ImageManager.getInstance().getImage(img);

            }

        } // add images again


    }

    public void onResume() {

        // Same reflective call as in onPause, with failures ignored.
        if (functionsContainer != null) { try { WebView.class.getMethod("onResume").invoke(functionsContainer, (Object[]) null); } catch (Exception e) {}  }

        this.activeView=true;

        DebugClass.Log("We are onResume");

        // Playback restarts from uri, since onPause stopped it.
        if (vv != null) {
            vv.setVideoURI(uri);
            vv.start();
        }

        GlobalSettings.currentView = this;

        // Width greater than height counts as landscape; a square screen counts as portrait.
        if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) { // track in a global variable, in the views use this variable to determine new orientation
            GlobalSettings.currentOrientationIsLandscape = true;
        }
        else {
            GlobalSettings.currentOrientationIsLandscape = false;
        }

        if (navigationBarLayout != null) {
            if (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing || GlobalSettings.mediaController.mState == MusicService.State.Paused) {
                toggleEQWButton();
            }
        }

        // Widgets and views with ignoreNavigationConfigs leave the tab bar alone. "tbv" defaults
        // to "yes"; any other value hides the bar.
        if (GlobalSettings.tabBarView != null && configs != null && !ignoreNavigationConfigs && widgetParent == null) {

            GlobalSettings.tabBarView.setCurrentView(this);
            if (this.getVarValueString(configs, configs, "tbv", "yes").equals("yes")) {

                GlobalSettings.tabBarView.setVisibility(View.VISIBLE);

            }
            else {
                GlobalSettings.tabBarView.setVisibility(View.GONE);
            }
        }

        if (this instanceof MapViewController) {

            ((MapViewController)this).startRequestLocation();

        }

        {

            if (configs != null) {

                exitBackground(); // running background actions when coming back

            }
        }


        if (widgetParent == null && configs != null) { // if it is a widget, we do not have to deal with orientation


            // "paa" and "laa" default to the global settings; any value other than "yes" disallows
            // that orientation.
            if (getVarValueString(configs, configs, "paa", GlobalSettings.portraitAllowed ? "yes" : "no").equals("yes")) {
                portraitAllowed = true;
            }
            else {
                portraitAllowed = false;
            }

            if (getVarValueString(configs, configs, "laa", GlobalSettings.landscapeAllowed ? "yes" : "no").equals("yes")) {
                landscapeAllowed = true;
            }
            else {
                landscapeAllowed = false;
            }

            // If a config disallows both orientations, portrait is allowed, so the view always has
            // one.
            if (!landscapeAllowed && !portraitAllowed) portraitAllowed = true;

            if (portraitAllowed && landscapeAllowed) { // both
                UtilitiesClass.setOrientation(parentActivity, 0);
                if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
                    GlobalSettings.currentOrientationIsLandscape = true;
                }
                else {
                    GlobalSettings.currentOrientationIsLandscape = false;
                }
            }
            else if (!portraitAllowed) { // landscape only
                // The flag is set from the single allowed orientation, not from the screen size,
                // before the orientation request.
                GlobalSettings.currentOrientationIsLandscape = true;
                UtilitiesClass.setOrientation(parentActivity, 1);
            }
            else if (!landscapeAllowed) { // portrait only
                GlobalSettings.currentOrientationIsLandscape = false;
                UtilitiesClass.setOrientation(parentActivity, 2);
            }

        }

        // On the first resume lastSeenInLandscape is still false, so a view with a navigation bar
        // that first appears in landscape also gets viewRotated.
        if (navigationBarLayout != null && lastSeenInLandscape != GlobalSettings.currentOrientationIsLandscape) viewRotated(); // rotate only if needed

        if (GlobalSettings.tabBarView != null) GlobalSettings.tabBarView.fitTabs();

        if (mMenu != null) {

            // A widget sizes its menu from its own scaled width; a full view uses the screen
            // width.
            mMenu.fitItems(widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth());

        }

        if(shouldReloadOnAppear) {this.reloadData();}

        HashMap<String, Object> smartAction = parentActivity.getScheduledAction();
        if (smartAction != null) {
            // The action is cleared before it is performed, so it runs only once even if
            // performing it throws.
            parentActivity.unsetScheduledAction();
            ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction), this);
        }

    }

    /**
     * Every key that contains "pad" is copied to a key with its first three characters dropped,
     * e.g. "padw" -> "w", overwriting any value already there. The "pad" key itself stays. The cut
     * is always the first three characters, so "xpadw" becomes "dw".
     */
    public void replacePadSettings() {

        if (configs != null) {

            // Iterating over a copy lets the loop put into configs without a
            // ConcurrentModificationException. "padvt" is the one configs key left uncopied.
            HashMap<String, Object> cfgTemp = new HashMap<String, Object>(configs);
            for (String key : cfgTemp.keySet()) {
                if (key.contains("pad") && !key.equals("padvt")) {
                    configs.put(key.substring(3, key.length()), cfgTemp.get(key));
                }
            }

        }

        if (elements != null) {

            for (HashMap<String, Object> element : elements) {

                // Same copy rule for elements and buttons, but here "padvt" is copied too.
                HashMap<String, Object> elementTemp = new HashMap<String, Object>(element);
                for (String key : elementTemp.keySet()) {
                    if (key.contains("pad")) {
                        element.put(key.substring(3, key.length()), elementTemp.get(key));
                    }
                }

            }

        }

        if (buttons != null) {

            for (HashMap<String, Object> button : buttons) {

                HashMap<String, Object> buttonTemp = new HashMap<String, Object>(button);
                for (String key : buttonTemp.keySet()) {
                    if (key.contains("pad")) {
                        button.put(key.substring(3, key.length()), buttonTemp.get(key));
                    }
                }

            }

        }


    }

    @Override
    public void failed(RequestResponse error) {

        // Every request failure sets networkError and goes through networkUnavailable.
        this.networkError = true;
        networkUnavailable();

    }

    /**
     * Only the first run shows the error screen; later failures keep the current content. The
     * screen is a full-size scrolling white page with an icon and two lines of text.
     */
    public void networkUnavailable() {

        if (this.firstRun) {

            if (GlobalSettings.startApp) parentActivity.hideSplashScreen();

            ScrollView sv = new ScrollView(parentActivity);
            sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            sv.setFillViewport(true);

            LinearLayout ll = new LinearLayout(parentActivity);
            ll.setBackgroundColor(Color.WHITE);
            ll.setOrientation(LinearLayout.VERTICAL);

            RoundedImageView iv = new RoundedImageView(parentActivity);

            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest("clock.png");
            iv.setImageBitmap(ImageUtilities.getLocal(imgreq));

            TextViewCustomFont tv1 = new TextViewCustomFont(parentActivity);
            tv1.setCustomText("Network unavailable");
            tv1.setGravity(Gravity.CENTER_HORIZONTAL);
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
            tv1.setTextColor(Color.BLACK);


            TextViewCustomFont tv2 = new TextViewCustomFont(parentActivity);
            tv2.setCustomText("Please connect to the internet");
            tv2.setGravity(Gravity.CENTER_HORIZONTAL);
            tv2.setTextColor(Color.BLACK);

            ll.addView(iv);
            ll.addView(tv1);
            ll.addView(tv2);
            sv.addView(ll);

            if (GlobalSettings.tabBarView != null && !ignoreNavigationConfigs) {

                GlobalSettings.tabBarView.setCurrentView(this);
                GlobalSettings.tabBarView.fitTabs();

                GlobalSettings.tabBarView.setVisibility(View.VISIBLE);

            }

            if (mMenu != null) {

                mMenu.fitItems(widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth());

            }

            this.addView(sv);

            // Keeps the splash screen above the error page while it is shown.
            if (splashScreen!=null) splashScreen.bringToFront();

        }

    }

    /**
     * Sorts ascending in place with a bubble sort and returns the same list; null comes back as
     * null. Each pass settles the largest remaining value at the end, so j shrinks the scanned
     * range by one per pass. Example: [3,1,2] becomes [1,3,2], then [1,2,3]. A null element throws
     * on unboxing.
     */
    public static ArrayList<Integer> sortArrayList(ArrayList<Integer> listToSort) {

        if (listToSort == null) {
            listToSort = null;
        }
        else {

            boolean swapped = true;
            int j = 0;
            int tmp;
            while (swapped) {
                swapped = false;
                j++;
                for (int i = 0; i < listToSort.size() - j; i++) {
                    if (listToSort.get(i) > listToSort.get(i + 1)) {
                        // Swaps positions i and i+1: take out i, take out the new i (the old i+1)
                        // and put it back at i, then insert the old i after it.
                        tmp = listToSort.remove(i);
                        listToSort.add(i, listToSort.remove(i));
                        listToSort.add(i + 1, tmp);
                        swapped = true;
                    }
                }
            }

        }

        return listToSort;

    }

    /**
     * Values in hash override the same key in configs. A null map on either side returns
     * default_value.
     */
    public static String getVarValueString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) { // configs is existing might be equal to hash, avoid duplicating check

        if (hash == null || configs == null) return default_value;

        if (hash == configs) {

            if (configs.get(text) != null) {
                return getString(configs, text);
            }
            else {
                return default_value;
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                return getString(hash, text);

            }
            else if (configs.get(text) != null) {
                return getString(configs, text);
            }
            else {
                return default_value;
            }

        }

        return default_value;

    }

    /**
     * Lookup order is landscape key in hash, landscape key in configs, plain key in hash, plain
     * key in configs. A landscape value in configs therefore beats a plain one in hash. In
     * portrait newText equals text and the first two checks repeat the last two. Both maps must be
     * non-null.
     */
    public static String getVarValueStringLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) { // configs is existing might be equal to hash, avoid duplicating check

        // global variable currentOrientationIsLandscape holds orientation state

        String newText = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + text;

        if (hash == configs) {

            if (configs.get(newText) != null) { // if landscape config exists
                return getString(configs, newText);
            }
            else if (configs.get(text) != null) {
                return getString(configs, text);
            }
            else {
                return default_value;
            }

        }
        else {

            if (hash.get(newText) != null) {

                return getString(hash, newText);

            }
            else if (configs.get(newText) != null) {

                return getString(configs, newText);

            }
            else if (hash.get(text) != null) {

                return getString(hash, text);

            }
            else if (configs.get(text) != null) {

                return getString(configs, text);

            }
            else {
                return default_value;
            }

        }

    }

    /**
     * Unknown strings, and every string while no locale table is loaded, come back unchanged.
     */
    public static String localizedString(String string) {

        if (GlobalSettings.localeStrings != null && GlobalSettings.localeStrings.get(string) != null) {

            return GlobalSettings.localeStrings.get(string).toString();

        }

        return string;

    } // retrieve localized string

    /**
     * The default is localized too, so default_value may itself be a locale key. Both maps must be
     * non-null.
     */
    public static String getVarValueLocalizedString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {

        if (hash == configs) {
            if (configs.get(text) != null) {
                default_value = getString(configs, text);
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                default_value = getString(hash, text);

            }
            else if (configs.get(text) != null) {
                default_value = getString(configs, text);
            }

        }

        return localizedString(default_value);

    }

    /**
     * Splits on "::" with limit -1, so empty segments are kept: "a::b::" gives ["a","b",""].
     * Returns null only when no key is found and default_value is null.
     */
    public static ArrayList<String> getVarArrayString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {

        String result = null;

        if (hash == configs) {

            if (configs.get(text) != null) {

                return new ArrayList<String>(Arrays.asList(getString(configs, text).split("::", -1)));

            }
            else {
                result = default_value;
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                result = getString(hash, text);

            }
            else if (configs.get(text) != null) {
                result = getString(configs, text);
            }
            else {
                result = default_value;
            }

        }

        if (result != null) return new ArrayList<String>(Arrays.asList(result.split("::", -1)));

        return null;

    }

    /**
     * Same split as getVarArrayString, with each segment passed through localizedString, empty
     * segments included.
     */
    public static ArrayList<String> getVarArrayLocalizedString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {

        String result = null;

        if (hash == configs) {

            if (configs.get(text) != null) {

                result = getString(configs, text);

            }
            else {
                result =  default_value;
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                result = getString(hash, text);

            }
            else if (configs.get(text) != null) {
                result = getString(configs, text);
            }
            else {
                result =  default_value;
            }

        }

        if (result != null) {

            String[] resultsArray = result.split("::", -1);

            for (int i = 0; i < resultsArray.length; i++) {

                resultsArray[i] = localizedString(resultsArray[i]);

            }

            return new ArrayList<String>(Arrays.asList(resultsArray));

        }

        return null;

    }

    /**
     * Empty segments are skipped, so "1::::2" gives [1,2] and "" gives an empty list. Every other
     * segment must be a plain integer; "1.5" or " 2" throws NumberFormatException.
     */
    public static ArrayList<Integer> getVarArrayInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {

        String result = null;

        if (hash == configs) {

            if (configs.get(text) != null) {

                result = getString(configs, text);

            }
            else {
                result = default_value;
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                result = getString(hash, text);

            }
            else if (configs.get(text) != null) {
                result = getString(configs, text);
            }
            else {
                result = default_value;
            }

        }

        if (result != null) {

            ArrayList<Integer> list = new ArrayList<Integer>();
            String[] temp = result.split("::", -1);
            for (int i = 0; i < temp.length; i++) {
                if (temp[i].length()>0) list.add(Integer.parseInt(temp[i]));
            }
            return list;

        }

        return null;

    }

    public static int getVarValueInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {

        if (hash == configs) {

            if (configs.get(text) != null) {
                return getInteger(configs, text, default_value);
            }
            else {
                return default_value;
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                return getInteger(hash, text, default_value);

            }
            else if (configs.get(text) != null) {
                return getInteger(configs, text, default_value);
            }
            else {
                return default_value;
            }

        }

        return default_value;

    }

    /**
     * Same lookup order and null rule as getVarValueStringLandscape, with the value rounded by
     * getInteger.
     */
    public static int getVarValueIntegerLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) { // configs is existing might be equal to hash, avoid duplicating check

        // global variable currentOrientationIsLandscape holds orientation state

        String newText = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + text;

        if (hash == configs) {

            if (configs.get(newText) != null) { // if landscape config exists
                return getInteger(configs, newText, default_value);
            }
            else if (configs.get(text) != null) {
                return getInteger(configs, text, default_value);
            }
            else {
                return default_value;
            }

        }
        else {

            if (hash.get(newText) != null) {

                return getInteger(hash, newText, default_value);

            }
            else if (configs.get(newText) != null) {

                return getInteger(configs, newText, default_value);

            }
            else if (hash.get(text) != null) {

                return getInteger(hash, text, default_value);

            }
            else if (configs.get(text) != null) {

                return getInteger(configs, text, default_value);

            }
            else {
                return default_value;
            }

        }

    }

    public static float getVarValueFloat(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, float default_value) {

        if (hash == configs) {

            if (configs.get(text) != null) {
                return getFloat(configs, text, default_value);
            }
            else {
                return default_value;
            }

        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                return getFloat(hash, text, default_value);

            }
            else if (configs.get(text) != null) {
                return getFloat(configs, text, default_value);
            }
            else {
                return default_value;
            }

        }

        return default_value;

    }

    /**
     * The default is scaled as well. Example: 10 with ratioForImages 1.5 gives 15; 3 with 1.5
     * gives 5 (4.5 rounded up).
     */
    public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {

        int result = default_value;

        if (hash == configs) {

            if (configs.get(text) != null) {
                result = getInteger(configs, text, default_value);
            }


        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                result = getInteger(hash, text, default_value);

            }
            else if (configs.get(text) != null) {
                result = getInteger(configs, text, default_value);
            }

        }

        return Math.round(result * GlobalSettings.ratioForImages);

    }

    /**
     * Same lookup order as getVarValueIntegerLandscape, then scaled by ratioForImages in either
     * orientation.
     */
    public static int getVarValueIntegerRatioLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {

        // global variable currentOrientationIsLandscape holds orientation state

        int result = default_value;

        String newText = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + text;

        if (hash == configs) {

            if (configs.get(newText) != null) { // if landscape config exists
                result = getInteger(configs, newText, default_value);
            }
            else if (configs.get(text) != null) {
                result = getInteger(configs, text, default_value);
            }

        }
        else {

            if (hash.get(newText) != null) {

                result = getInteger(hash, newText, default_value);

            }
            else if (configs.get(newText) != null) {

                result = getInteger(configs, newText, default_value);

            }
            else if (hash.get(text) != null) {

                result = getInteger(hash, text, default_value);

            }
            else if (configs.get(text) != null) {

                result = getInteger(configs, text, default_value);

            }

        }

        return Math.round(result * GlobalSettings.ratioForImages);

    }

    /**
     * The ratio follows GlobalSettings.currentOrientationIsLandscape, so in landscape the value is
     * scaled by ratioForImagesLandscape.
     */
    public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value, boolean checkLandscape) {

        int result = default_value;

        if (hash == configs) {

            if (configs.get(text) != null) {
                result = getInteger(configs, text, default_value);
            }


        }
        else if (hash != configs) {

            if (hash.get(text) != null) {

                result = getInteger(hash, text, default_value);

            }
            else if (configs.get(text) != null) {
                result = getInteger(configs, text, default_value);
            }

        }

        if (GlobalSettings.currentOrientationIsLandscape) {
            return Math.round(result * GlobalSettings.ratioForImagesLandscape);
        }
        else {
            return Math.round(result * GlobalSettings.ratioForImages);
        }

    }

    /**
     * The text may hold a fraction: "10.4" with ratio 1 gives 10. Non-numeric text throws
     * NumberFormatException.
     */
    public static int getIntegerRatio(String value) {

        return Math.round(Float.parseFloat(value) * GlobalSettings.ratioForImages);

    }

    public static int getIntegerRatio(int value) {

        return Math.round(value * GlobalSettings.ratioForImages);

    }

    /**
     * Uses the landscape ratio whenever the global orientation flag says landscape.
     */
    public static int getIntegerRatio(int value, boolean checkLandscape) {

        if (GlobalSettings.currentOrientationIsLandscape) {
            return Math.round(value * GlobalSettings.ratioForImagesLandscape);
        }
        else {
            return Math.round(value * GlobalSettings.ratioForImages);
        }

    }

    /**
     * The key must be present; a missing key throws NullPointerException, so every caller checks
     * get(text) first.
     */
    public static String getString(HashMap<String, Object> hash, String text) {

        return hash.get(text).toString();

    }

    public static int getInteger(HashMap<String, Object> hash, String text) {

        return getInteger(hash, text, 0);

    }

    /**
     * The value is read as a float and rounded, so "2.5" gives 3 and "-2.5" gives -2. A blank
     * value gives default_value. The key must be present or toString throws NullPointerException.
     * Non-numeric text throws NumberFormatException.
     */
    public static int getInteger(HashMap<String, Object> hash, String text, int default_value) {

        String temp = hash.get(text).toString().trim();

        return temp.length()>0 ? Math.round(Float.parseFloat(temp)) : default_value;

    }

    public static float getFloat(HashMap<String, Object> hash, String text) {

        return getFloat(hash, text, 0);

    }

    /**
     * Same rules as getInteger without the rounding: the key must be present, and a blank value
     * gives default_value.
     */
    public static float getFloat(HashMap<String, Object> hash, String text, float default_value) {

        String temp = hash.get(text).toString().trim();

        return temp.length()>0 ? Float.parseFloat(temp) : default_value;

    }

    public GenericViewController grabParent() {

        return parent != null ? parent : null;

    }





}
