package com.minevel.GenericViews;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.InternalFileProvider;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Views.CustomMenu;
import com.flurry.android.FlurryAgent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public String avi;
    public ArrayList<HashMap<String, Object>> elements;
    public HashMap<String, Object> configs = null;
    public boolean firstRun = true;

    public WidgetViewController widgetParent = null;


    public int selectedItem = -1;
    public boolean ignoreNavigationConfigs = false;
    float currentAlpha = 1.0f;
    private static boolean shouldReloadOnAppear = false;
    public CustomMenu mMenu = null;
    long latestBackgroundEntry = -1;

    LinearLayout leftNavigation;
    LinearLayout centerInCenterNavigation;
    LinearLayout rightNavigation;
    RelativeLayout navigationBarLayout;

    View childView;

    public AdManager adManager = null;

    LocalContentSource cs;

    public MainActivity parentActivity;


    public void e_t_b_gid_(ArrayList<String> args){

        // SEND_MULTIPLE allows a list of attachments. The args are recipient, subject, HTML body
        // and form id, and entries after the first may be absent or null.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                args.get(0)
        });
        if(args.size() > 1 && args.get(1) != null){
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, args.get(1));
        }
        if(args.size() > 2 && args.get(2) != null){
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(args.get(2)));
        }
        if(args.size() > 3 && args.get(3) != null){
            InternalFileProvider.imgsLocation = CoreGlobalSettings.getIntFilesDir() + "form-" + args.get(3) + "/";
            HashMap<String,Object> imgs = UtilitiesClass.dataForFormOriginal(args.get(3));
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (Map.Entry<String, Object> pairs : imgs.entrySet()) {
                String key = pairs.getKey();
                if(((String) pairs.getValue()).equals("&A-IMG&")){
                    uris.add(Uri.withAppendedPath(Uri.parse("content://" + InternalFileProvider.AUTHORITY), key + ".jpg"));
                }
            }
            emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,uris);
        }
        try {
            // This flag drops the mail screen from the task when the task is reset from the
            // launcher.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }


    public void e_t_b_(ArrayList<String> args){

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                args.get(0)
        });
        if(args.size() > 1 && args.get(1) != null){
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, args.get(1));
        }
        if(args.size() > 2 && args.get(2) != null){
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(args.get(2)));
        }
        try {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void e_t_(ArrayList<String> args){
        // A mailto: SENDTO intent limits the chooser to email apps.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    args.get(0)
                });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
        try {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void e_(ArrayList<String> args){
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                args.get(0)
        });
        try {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void call_(ArrayList<String> args){
        try{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Spaces are removed from the number, so "555 123 4567" becomes "tel:5551234567". Any
            // failure, including a SecurityException when CALL_PHONE is not granted, is swallowed.
            callIntent.setData(Uri.parse("tel:" + args.get(0).replace(" ", "")));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            parentActivity.startActivity(callIntent);
        }catch(Exception e){
        }
    }

    public void pop(ArrayList<String> args){
        // Navigation goes through the widget parent unless ignoreNavigationConfigs is set.
        // Otherwise it goes through the activity, and only when viewStack is non-empty.
        if(widgetParent != null && !ignoreNavigationConfigs){
            widgetParent.pop(this);
        }else{
            if(parentActivity.viewStack != null && parentActivity.viewStack.size() > 0){
                parentActivity.onBackPressed();
            }
        }
    }

    public void poptr(ArrayList<String> args){
        if(widgetParent != null && !ignoreNavigationConfigs){
            widgetParent.poptr(avi);
        }else{
            if(parentActivity.viewStack != null && parentActivity.viewStack.size() > 0){
                parentActivity.poptr();
            }
        }
    }

    public void popt_(ArrayList<String> args){
        if(widgetParent != null && !ignoreNavigationConfigs){
            widgetParent.popt_(avi, args.get(0));
        }else{
            if(parentActivity.viewStack != null && parentActivity.viewStack.size() > 0){
                parentActivity.popt_(args.get(0));
            }
        }
    }

    /**
     * The three containers are cleared first so that addNavigationbarButtons does not add
     * duplicate buttons.
     */
    public void toggleEQWButton() {
        if(navigationBarLayout != null){
            if(leftNavigation != null){
                leftNavigation.removeAllViews();
            }
            if(centerInCenterNavigation != null){
                centerInCenterNavigation.removeAllViews();
            }
            if(rightNavigation != null){
                rightNavigation.removeAllViews();
            }
            addNavigationbarButtons();
            navigationBarLayout.postInvalidate();
        }
    }

    /**
     * Variants ending in "q" only change the queue. The matching names without "q" also show the
     * player through tmp.
     */
    public void mpaaq(ArrayList<String> args){
        GlobalSettings.mediaController.addSongs(elements,false);
    }

    public void mpaa(ArrayList<String> args){
        mpaaq(args);
        tmp(null);
    }

    public void mpraq(ArrayList<String> args){
        GlobalSettings.mediaController.addSongs(elements,true);
    }

    public void mpra(ArrayList<String> args){
        mpraq(args);
        tmp(null);
    }

    public void mprpq(ArrayList<String> args){
        mpraq(args);
        // -1 means no item is selected, so nothing is played.
        if(selectedItem >= 0)
            GlobalSettings.mediaController.playSong(selectedItem);
    }

    public void mprp(ArrayList<String> args){
        mpra(args);
        if(selectedItem >= 0)
            GlobalSettings.mediaController.playSong(selectedItem);
    }

    public void apq(ArrayList<String> args){
        if(selectedItem >= 0)
            GlobalSettings.mediaController.addSong(elements.get(selectedItem));
    }

    public void ap(ArrayList<String> args){
        apq(args);
        tmp(null);
    }

    /**
     * playLast runs even when selectedItem is -1 and nothing was added.
     */
    public void anp(ArrayList<String> args){
        ap(args);
        GlobalSettings.mediaController.playLast();
    }

    public void anpq(ArrayList<String> args){
        apq(args);
        GlobalSettings.mediaController.playLast();
    }

    public void apq_(ArrayList<String> args){
        // args[0] must parse as an integer. Indexes at or past elements.size() are ignored.
        int index = Integer.parseInt(args.get(0));
        if(elements.size() > index){
            GlobalSettings.mediaController.addSong(elements.get(index));
        }
    }

    public void ap_(ArrayList<String> args){
        apq_(args);
        tmp(null);
    }

    public void anp_(ArrayList<String> args){
        ap_(args);
        GlobalSettings.mediaController.playLast();
    }

    public void anpq_(ArrayList<String> args){
        apq_(args);
        GlobalSettings.mediaController.playLast();
    }

    /**
     * Five args are required. A null fifth arg is stored as an empty "itms".
     */
    public void amq_d_m_i_l_(ArrayList<String> args){
        HashMap<String,Object> song = new HashMap<String, Object>();
        song.put("n", args.get(0));
        song.put("d", args.get(1));
        song.put("m", args.get(2));
        song.put("i", args.get(3));
        song.put("itms", args.get(4) != null ? args.get(4):"");
        GlobalSettings.mediaController.addSong(song);
    }

    public void am_d_m_i_l_(ArrayList<String> args){
        amq_d_m_i_l_(args);
        tmp(null);
    }

    public void amnpq_d_m_i_l_(ArrayList<String> args){
        amq_d_m_i_l_(args);
        GlobalSettings.mediaController.playLast();
    }

    public void amnp_d_m_i_l_(ArrayList<String> args){
        am_d_m_i_l_(args);
        GlobalSettings.mediaController.playLast();
    }

    /**
     * Any existing audio manager is dismissed first, so GlobalSettings holds at most one.
     */
    public void tmp(ArrayList<String> args){
        if(GlobalSettings.audioManager != null){
            GlobalSettings.audioManager.dismiss();
            GlobalSettings.audioManager = null;
        }
        GlobalSettings.audioManager = new AudioManager(parentActivity);
        GlobalSettings.audioManager.show();
    }

    public void prev(ArrayList<String> args){
        GlobalSettings.mediaController.playPrevious();
    }

    public void next(ArrayList<String> args){
        GlobalSettings.mediaController.playNext();
    }

    public void mpclr(ArrayList<String> args){
        GlobalSettings.mediaController.removeAllSongs();
    }

    public void play(ArrayList<String> args){
        GlobalSettings.mediaController.togglePlay();
    }

    public void setalpha_d_(ArrayList<String> args){
        // The fade starts from currentAlpha, so successive calls chain. args[0] is the target
        // alpha and args[1] is seconds, so "0.5", "2" fades to half over 2000 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(currentAlpha, Float.valueOf(args.get(0)));
        alphaAnimation.setDuration((int)(Float.valueOf(args.get(1)) * 1000.0f));
        alphaAnimation.setFillAfter(true);
        startAnimation(alphaAnimation);
        currentAlpha = Float.valueOf(args.get(0));
        // Exactly 0 sets the view to GONE, and any other value sets it to VISIBLE.
        if(currentAlpha == 0)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }

    ArrayList<HashMap<String,Object>> sections;

    public void setElementsAndContinue(
        ArrayList<HashMap<String, Object>> retrievedElements,
        ArrayList<HashMap<String, Object>> parsedSections) {

        elements = retrievedElements;
        if(elements != null){
            // Tags are processed before numbering. listPosition equals the index in elements, so
            // the third element gets 2.
            processTagsArray(elements);

            for(int i = 0; i < elements.size(); i++){
                elements.get(i).put("listPosition", i);
            }


            DebugClass.Log("Set new elements from LCS: " + elements.toString());
        }
        if(parsedSections != null){
            sections = parsedSections;
        }else{
            // Without parsed sections, one section spans every element. This fallback needs
            // elements to be non-null.
            sections = new ArrayList<HashMap<String,Object>>();
            HashMap<String,Object> temp = new HashMap<String, Object>();
            temp.put("elementsCount", elements.size());
            sections.add(temp);
        }
        processTagsArray(sections);

        // configureChild must create childView. If it stays null, nothing is added and
        // refreshElements is not called.
        configureChild();

        if(childView != null){
            childView.setVisibility(View.VISIBLE);

            // childView is added to this layout only when firstRun is set. Otherwise the existing
            // child is only refreshed.
            if(firstRun){
                // With "nbtl" set to "yes", the child fills the whole layout and the navigation
                // bar is brought to front to sit over it.
                if(getVarValueString(configs, configs, "nbtl", "no").equals("yes")){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1.0f);
                    childView.setLayoutParams(params);
                    childView.setId(R.id.childView);
                    addView(childView);
                    if(navigationBarLayout != null)
                        navigationBarLayout.bringToFront();
                }else{
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    boolean nb = navigationBarLayout != null;
                    boolean adUp = false;
                    boolean adDown = false;
                    if(adManager != null){
                        String pos = getVarValueString(configs, configs, "adp", "bottom");
                        if(pos.equals("top"))
                            adUp = true;
                        else
                            adDown = true;
                    }
                    // At the top, an ad placed at top takes precedence over the navigation bar. At
                    // the bottom, the order is a bottom ad, then the toolbar when "tlv" is "yes"
                    // and a menu exists, then the tab bar when "tbv" is "yes" (the default) and a
                    // tab bar exists. Any "adp" other than "top" counts as bottom.
                    if(adUp)
                        params.addRule(BELOW, R.id.adwhirl_layout);
                    else if(nb)
                        params.addRule(BELOW, R.id.myTitleBarLayout);

                    if(adDown)
                        params.addRule(ABOVE, R.id.adwhirl_layout);
                    else if(getVarValueString(configs, configs, "tlv", "no").equals("yes")
                            && mMenu != null)
                        params.addRule(ABOVE, R.id.toolbar_layout);
                    else if(getVarValueString(configs, configs, "tbv", "yes").equals("yes")
                            && GlobalSettings.tabBarView != null)
                        params.addRule(ABOVE, R.id.tabbar_layout);
                    childView.setLayoutParams(params);
                    childView.setId(R.id.childView);
                    addView(childView);

                }
            }

            refreshElements();

            cs = null;
        }
    }

    public void pv_(ArrayList<String> args){
        Intent i = new Intent(parentActivity, VideoPlayer.class);
        i.putExtra("url", args.get(0));
        parentActivity.startActivity(i);
    }

    public boolean shouldAutorefresh() {
        return true;
    }

    public void enterBackground(){
        latestBackgroundEntry = System.currentTimeMillis();
        if(adManager != null){
            adManager.pauseAds();
        }
    }

    public void exitBackground(){
        // A value of -1 means the view never entered the background. In that case refresh,
        // analytics and visible actions are skipped, but ads still resume.
        if(latestBackgroundEntry != -1){
            if(shouldAutorefresh()){
                // For example, 90,000 ms away gives 1.5 minutes. A refresh needs strictly more
                // than "ct", "roa" set to "yes", and a connection.
                float minutesInBackground = (System.currentTimeMillis() - latestBackgroundEntry) / 60000.0f;
                if(minutesInBackground > getVarValueInteger(configs, configs, "ct", CoreGlobalSettings.getCacheTimeout())){
                    if(getVarValueString(configs, configs, "roa", "no").equals("yes") && UtilitiesClass.internetConnected()){
                        refresh(null);
                    }
                }
            }
            trackAnalytics();

            // The visible actions run again, in list order, on every return from the background.
            if(visibleActions != null){
                for(int i = 0; i < visibleActions.size(); i++){
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(visibleActions.get(i)),this);
                }
            }
        }
        if(adManager != null){
            adManager.resumeAds();
        }
    }

    ArrayList<HashMap<String,Object>> visibleActions;

    public void trackAnalytics() {
        // Page views are logged unless "logpv" is set to something other than "yes". Flurry or
        // Google also needs a "title" in configs.
        if(getVarValueString(configs, configs, "logpv", "yes").equals("yes")){
            GlobalSettings.currentSession.addPages(avi);

            if (GlobalSettings.analytics != null && configs.get("title") != null) {
                if (GlobalSettings.analytics.equals("flurry")) {
                    FlurryAgent.onPageView();
                    FlurryAgent.logEvent(configs.get("title").toString());
                } else if (GlobalSettings.analytics.equals("google")) {
                    GlobalSettings.googleTracker.trackPageView("/" + Uri.parse(configs.get("title").toString()));
                }
            }
        }
    }

	public void analyticsReceived(ArrayList<String> args){

    }


    public void finalizeChildConfiguration(){

    }

    public void addElementToFavorites(HashMap<String,Object> element, String category, String key, String type, boolean alert,
                                      boolean toggle, boolean increment){
        // Empty strings are turned into null so that "" and null behave the same. A null category
        // then falls back to the element's "cat" value.
        if(category != null && category.equals(""))
            category = null;
        if(key != null && key.equals(""))
            key = null;
        if(type != null && type.equals(""))
            type = null;



        // The preferences key is "appc_favs" followed by the category. For example, category
        // "music" gives "appc_favsmusic".
        String categoryName = "appc_favs" +
                (category == null ? getVarValueString(element, element, "cat", "") : category);
        ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(categoryName,
                new ArrayList<HashMap<String,Object>>());
        boolean alreadyFavd = false;
        int favIndex = 0;
        for(int i = 0; i< favs.size(); i++){
            HashMap<String,Object> fv = favs.get(i);
            // A stored favorite matches when both maps carry "itm" with equal strings, and the
            // stored entry either has no "appc_favs_key" or has one equal to key. So a keyless
            // stored entry matches a call with any key, while a keyed stored entry never matches a
            // null key.
            if(((fv.get("itm") != null) && (element.get("itm") != null)) &&
                getString(fv, "itm").equals(getString(element, "itm")) && ((fv.get("appc_favs_key") != null &&
                key != null && getString(fv, "appc_favs_key").equals(key)) ||
                fv.get("appc_favs_key") == null)){
                // favIndex stays 0 unless a match is found, and it is read only when alreadyFavd
                // is true.
                favIndex = favs.indexOf(fv);
                alreadyFavd = true;
                break;
            }
        }
        if(alreadyFavd){
            if(alert){
                ArrayList<String> alertString = new ArrayList<String>();
                alertString.add(getVarValueLocalizedString(configs, configs, "favat",
                        "Item already in your favorites list!"));
                alert_(alertString);
            }
            // Incrementing needs a non-empty "qt" on the element, and the two quantities are
            // summed into the stored entry. If reading either value throws, the sum stays 0.0 and
            // "0" is stored.
            if(increment && !getVarValueString(element, element, "qt", "").equals("")){
                HashMap<String,Object> fv = favs.get(favIndex);
                float newValue = 0.0f;
                try{
                    newValue = getVarValueFloat(fv, fv, "qt", 0.0f) +
                            getVarValueFloat(element, element, "qt", 0.0f);
                }catch (Exception e){

                }
                // With "qtdec" 2 the pattern is "#.##", so 1.5 + 2.25 is stored as "3.75". With
                // "qtdec" 0 the pattern is "#", and 3.75 is stored as "4". The quantity is kept as
                // a String.
                String format = "#";
                if(getVarValueInteger(element, element, "qtdec", 0) > 0){
                    format += ".";
                    for(int i = 0; i < getVarValueInteger(element, element, "qtdec", 0); i++){
                        format += "#";
                    }
                }
               	fv.put("qt", new DecimalFormat(format).format(newValue));
                ACoreServices.addToSharedPreferences(categoryName, favs);

                try {
                    // Preferences are already saved at this point. Listeners for
                    // "favoritesChangedNotifications" refresh from them, and a failed broadcast is
                    // ignored.
                    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
                } catch (Exception e) {
                }

                // shouldReloadOnAppear is static, so its value is shared by every controller.
                if(GenericViewController.shouldReloadOnAppear) reloadData();
            }else{
                // For an existing favorite without increment, only toggle changes anything, by
                // removing the entry. Otherwise only the optional alert happens.
                if(toggle){
                    favs.remove(favIndex);
                    ACoreServices.addToSharedPreferences(categoryName, favs);
                try {
                    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
                } catch (Exception e) {
                }
                    if(GenericViewController.shouldReloadOnAppear) reloadData();
                }
            }
        }else{
            // The key and type are set only if the element lacks them, so a re-added element keeps
            // its earlier values. The map added is the caller's own element, which therefore gains
            // these entries too.
            if(!element.containsKey("appc_favs_key")) element.put("appc_favs_key", key);
            if(!element.containsKey("appc_favs_type")) element.put("appc_favs_type", type);
            favs.add(element);
            ACoreServices.addToSharedPreferences(categoryName, favs);

            if(alert){
                ArrayList<String> alertString = new ArrayList<String>();
                alertString.add(getVarValueLocalizedString(configs, configs, "favt",
                        "Item added to favorites!"));
                alert_(alertString);
            }
            try {
                LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
            } catch (Exception e) {
            }
            if(GenericViewController.shouldReloadOnAppear) reloadData();
        }
    }

    public void favel_c_k_t_a_t_i_(ArrayList<String> args){
        // The index must be below elements.size(), so index 3 needs at least 4 elements. The args
        // are index, category, key, type, alert, toggle and increment, and each flag is true only
        // for "1".
        if(elements.size() < Integer.parseInt(args.get(0)) + 1){
            DebugClass.Log("Index exceeds number of elements");
        }else{
            addElementToFavorites(elements.get(Integer.parseInt(args.get(0))),
                    args.get(1), args.get(2), args.get(3),
                    args.get(4).equals("1"), args.get(5).equals("1"),
                    args.get(6).equals("1"));
        }
    }

    /**
     * Every element is added with the same settings. With alert set, one alert is raised per
     * element.
     */
    public void favac_k_t_a_t_i_(ArrayList<String> args){
        for(int i = 0; i < elements.size(); i++){
            addElementToFavorites(elements.get(i), args.get(0), args.get(1), args.get(2),
                    args.get(3).equals("1"),
                    args.get(4).equals("1"),
                    args.get(5).equals("1"));
        }
    }
}
