package com.minevel.GenericViews;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Abstract base for every screen built from a configs map. configureView() does the full setup on
 * the first call. Later calls only redo the config-driven parts: modal and split buttons, tags,
 * orientation, background colour, image flags and element loading.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public boolean allowBack = true;

    public MainActivity parentActivity;
    public String avi;
    public HashMap<String, Object> configs = null;
    public boolean firstRun = true;
    View childView;
    boolean shouldLoadElements = false;
    //data
    LocalContentSource cs;
    public ArrayList<HashMap<String, Object>> elements;
    ArrayList<HashMap<String, Object>> elementTemplate;
    ArrayList<HashMap<String, Object>> buttons;
    public WidgetViewController widgetParent = null;
    public boolean ignoreNavigationConfigs = false;
    //navigation bar
    RelativeLayout navigationBarLayout;
    LinearLayout centerInCenterNavigation;
    RelativeLayout centerNavigation;
    LinearLayout leftNavigation;
    LinearLayout rightNavigation;
    RoundedImageView navigationBarLogo;
    TextViewCustomFont navigationBarTitle;
    //other params
    float currentAlpha = 1.0f;
    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    public boolean isModal = false;
    public CustomMenu mMenu = null;
    boolean menuBarChild = false;
    public AdManager adManager = null;
    /**
     * ratios for custom fields
     */
    public int height;
    public int width;
    public String imageContentMode;
    public boolean imageShowActivity;
    public boolean imageFadeIn;
    public boolean imageAsync;
    /**
     * rotation stuff
     */
    public boolean portraitAllowed = GlobalSettings.portraitAllowed;
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;
    //video controller
    Uri uri;
    VideoView vv;
    //background image stuff
    private String bi;
    private String lbi;
    private String currentbi;
    public HashMap<RoundedImageView, ImageManager.ImageRequest> imgsToLoad;
    ArrayList<HashMap<String, Object>> launchActions;
    public boolean scaleHorizontally = true;
    public String navz = "";
    public int namePositionOfViewInBackstack = -1;
    public boolean isSplitMaster = false;

    /**
     * Order matters here. The view is registered and its queued actions run before anything is
     * built. All first-run work finishes before firstRun is cleared near the end. If the early
     * return for a missing local content source is taken, firstRun stays true, so the next call
     * repeats the whole first-run setup.
     */
    public void configureView() {
        if (firstRun) {
            //configure start
            configureStarted();
            // A missing avi is filled from the current time in milliseconds. It is written back
            // into configs so later calls and other readers of configs see the same id.
            if (avi == null) {
                if (configs.get("avi") != null) {
                    avi = configs.get("avi").toString();
                } else {
                    avi = "" + System.currentTimeMillis();
                    configs.put("avi", avi);
                }

            }
            GlobalSettings.activeViews.put(
                    avi, this);

            // Actions queued under this avi take precedence. The navz queue is used only when
            // nothing is queued for the avi. remove() takes the list out of the queue, so it runs
            // at most once.
            if (GlobalSettings.queuedActions.get(avi) != null) {
                (new ActionManager())
                        .performActions(
                                GlobalSettings.queuedActions.remove(avi),
                                this);
            } else if (GlobalSettings.queuedActions.get(navz) != null) {
                (new ActionManager())
                        .performActions(
                                GlobalSettings.queuedActions.remove(navz),
                                this);
            }
            //allow back
            allowBack = getVarValueString(configs, configs, "allowback", "yes").equals("yes");
        }
        // Unless "hmcb" says otherwise, a modal view gets a Cancel button in the left nav slot
        // ("ln") that fires closeModal.
        if (isModal && getVarValueString(configs, configs, "hmcb", "no").equals("no")) {
            //add close modal button if it is modal
            HashMap<String, Object> buttonClose = new HashMap<String, Object>();
            buttonClose.put("a", "closeModal");
            buttonClose.put("p", "ln");
            buttonClose.put("t", localizedString("Cancel"));
            buttonClose.put("br", "yes");
            if (buttons == null) {
                buttons = new ArrayList<HashMap<String, Object>>();
            }
            buttons.add(buttonClose);
        }
        // A split master with more than one view on the stack gets a Back ("pop") button aimed at
        // the widget parent's avi. It is added only if no existing button already takes the left
        // slot "ln". The loop stops at the first one it finds.
        if (isSplitMaster && parentActivity.viewStack.size() > 1) {

            boolean ok = true;
            if (buttons == null) {
                buttons = new ArrayList<HashMap<String, Object>>();
            }
            for (int i = 0; i < buttons.size(); i++) {
                HashMap<String, Object> button = buttons.get(i);

                if (getVarValueString(button, button, "p", "").equals("ln")) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                //add a back button when no left button exists
                HashMap<String, Object> buttonClose = new HashMap<String, Object>();
                buttonClose.put("a", "pop");
                buttonClose.put("p", "ln");
                buttonClose.put("t", localizedString("Back"));
                buttonClose.put("tavi", widgetParent.avi);
                buttonClose.put("br", "yes");
                buttons.add(buttonClose);
            }
        }
        processTags();
        // orientation is set
        if (widgetParent == null && !GlobalSettings.startApp) {
            if (getVarValueString(configs, configs, "paa", GlobalSettings.portraitAllowed ? "yes" : "no").equals("yes")) {
                portraitAllowed = true;
            } else {
                portraitAllowed = false;
            }

            if (getVarValueString(configs, configs, "laa", GlobalSettings.landscapeAllowed ? "yes" : "no").equals("yes")) {
                landscapeAllowed = true;
            } else {
                landscapeAllowed = false;
            }
            if (!landscapeAllowed && !portraitAllowed) {
                portraitAllowed = true;
            }
            // Code 0 is passed when both orientations are allowed, 1 for landscape only and 2 for
            // portrait only. With both allowed, the landscape flag is taken from the current
            // screen: height < width means landscape.
            if (portraitAllowed && landscapeAllowed) {
                UtilitiesClass.setOrientation(parentActivity, 0);
                if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
                    GlobalSettings.currentOrientationIsLandscape = true;
                } else {
                    GlobalSettings.currentOrientationIsLandscape = false;
                }
            } else if (!portraitAllowed) {
                GlobalSettings.currentOrientationIsLandscape = true;
                UtilitiesClass.setOrientation(parentActivity, 1);
            } else if (portraitAllowed && !landscapeAllowed) {
                GlobalSettings.currentOrientationIsLandscape = false;
                UtilitiesClass.setOrientation(parentActivity, 2);
            }
        }

        // set up proportions for images
        GlobalSettings.urlSuffix = ImageUtilities.hasRetina() ? "@2x" : GlobalSettings.deviceIsTablet ? "@ipad" : "";
        // Background precedence is an explicit "bc", then transparent when "clear" is yes.
        // Otherwise it is white for a top-level view and transparent when embedded in a widget.
        if (configs.get("bc") != null) {
            this.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));
        } else {
            if (getVarValueString(configs, configs, "clear", "no").equals("yes")) {
                this.setBackgroundColor(0);
            } else {
                if (widgetParent == null) {
                    this.setBackgroundColor(Color.WHITE);
                } else {
                    this.setBackgroundColor(0);
                }
            }

        }
        bi = getVarValueString(configs, configs, "bi", null);// check if we have a background image
        lbi = getVarValueString(configs, configs, "lbi", null);// check if we have a landscape background image
        currentbi = backgroundImage();
        addScripts();
        // all of this should be executed only on first run
        if (firstRun) {
            // initializeChild() may return null. In that case the ad, child-layout and alpha steps
            // further down are skipped.
            childView = initializeChild();
            if (childView != null) {
                childView.setId(R.id.childView);
            }
            //do the launch actions
            if (launchActions != null) {
                // Launch actions run once, on the first call only, in list order.
                for (int i = 0; i < launchActions.size(); i++) {
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(launchActions.get(i)), this);
                }
            }

            // configure video background
            if (configs.get("bv") != null) {
                this.setBackgroundColor(0);
                FrameLayout cover = new FrameLayout(parentActivity);
                cover.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                cover.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));
                //display video view
                vv = new VideoView(parentActivity);
                // Any value starting with "http" (https included) is streamed by URI. Any other
                // value is an asset path. It is copied once into the internal files dir and reused
                // on later runs while the file exists.
                if (configs.get("bv").toString().startsWith("http")) {
                    uri = Uri.parse(configs.get("bv").toString());
                    vv.setVideoURI(uri);
                } else {

                    String videofile = CoreGlobalSettings.getIntFilesDir() + configs
                            .get("bv");
                    if (!(new File(videofile)).exists()) {
                        try {
                            File videoDir = (new File(videofile)).getParentFile();
                            if (videoDir != null) {
                                videoDir.mkdirs();
                            }
                            InputStream myInput = parentActivity.getAssets()
                                    .open(configs.get("bv").toString());
                            OutputStream myOutput = new FileOutputStream(videofile);
                            byte buffer[] = new byte[1024];
                            int length;
                            // The copy uses 1024-byte chunks and stops when read() returns 0 or
                            // -1.
                            while ((length = myInput.read(buffer)) > 0) {
                                myOutput.write(buffer, 0, length);

                            }
                            myOutput.flush();
                            myOutput.close();
                            myInput.close();
                            // The copied file is made readable and writable by all users.
                            Runtime.getRuntime().exec("chmod 666 " + videofile);
                            uri = Uri.parse(videofile);
                            vv.setVideoURI(uri);
                        } catch (Exception e) {
                            DebugClass.Log("ERROR: Could not copy the video");
                            Toast.makeText(parentActivity, "Video not found", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        uri = Uri.parse(videofile);
                        vv.setVideoURI(uri);

                    }
                }
                vv.setHorizontalScrollBarEnabled(false);
                vv.setVerticalScrollBarEnabled(false);
                vv.setClickable(false);
                // This is the same placement rule used for the background image and the child. The
                // view sits below the title bar. It sits above the toolbar when "tlv" is yes, or
                // else above the tab bar when "tbv" is yes and a tab bar exists.
                LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                if (getVarValueString(configs, configs, "tlv", "no").equals("yes")) {
                    lp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                } else if (getVarValueString(configs, configs, "tbv", "yes").equals("yes")) {
                    if (GlobalSettings.tabBarView != null) {
                        lp.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
                    }
                }
                vv.setLayoutParams(lp);

                vv.start();
                vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        GenericViewController.this.removeView(cover);
                    }
                });

                // if the video is over reload it
                vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                    }
                });
                this.addView(vv);
                this.addView(cover);
            } else {

                // The background image fills the area below the nav bar. It is requested at full
                // screen size, with no activity indicator and content mode "bim" (default "afl").
                // imgsToLoad must already be created, because the request is tracked in it by
                // image view.
                if (currentbi != null) {
                    RoundedImageView imageView = new RoundedImageView(parentActivity);
                    imageView.setId(R.id.backgroundImage);
                    RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// full the child
                    params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                    if (getVarValueString(configs, configs, "tlv", "no").equals("yes")) {
                        params.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                    } else if (getVarValueString(configs, configs, "tbv", "yes").equals("yes")) {
                        if (GlobalSettings.tabBarView != null) {
                            params.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
                        }
                    }
                    imageView.setLayoutParams(params);
                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.width = UtilitiesClass.getWidth();
                    imgreq.height = UtilitiesClass.getHeight();
                    imgreq.activity = false;
                    imgreq.url = currentbi;
                    imgreq.backgroundLayout = this;
                    imgreq.imageView = imageView;
                    imgreq.contentMode = getVarValueString(configs, configs, "bim", "afl");
                    imgsToLoad.put(imgreq.imageView, imgreq);
                    ImageManager.getInstance().getImage(imgreq);
                    this.addView(imageView);
                }
            }

            // Only top-level views drive the shared tab bar. "tbv" set to "no" hides it, and any
            // other value shows it.
            if (GlobalSettings.tabBarView != null && !ignoreNavigationConfigs) {
                if (widgetParent == null) {
                    //if it has child parent then ignore
                    GlobalSettings.tabBarView.setCurrentView(this);
                    GlobalSettings.tabBarView.fitTabs();
                    if (getVarValueString(configs, configs, "tbv", "yes").equals("no")) {
                        GlobalSettings.tabBarView.setVisibility(RelativeLayout.GONE);
                    } else {
                        GlobalSettings.tabBarView.setVisibility(RelativeLayout.VISIBLE);
                    }
                }
            }
            // navBarButtons is rebuilt on every first run. toolBarButtons is created only when
            // there are buttons, so with none it keeps its previous value (null at start).
            navBarButtons = new ArrayList<HashMap<String, Object>>();
            // preprocess for nav bar
            if (buttons != null && buttons.size() > 0) {
                toolBarButtons = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < buttons.size(); i++) {
                    HashMap<String, Object> tempButton = buttons.get(i);
                    // This writes into the shared button maps themselves. "p" values "ln", "tn"
                    // and "rn" go to the nav bar, "t" goes to the toolbar, and buttons with any
                    // other or no "p" are dropped.
                    tempButton.put("enabled", "true");
                    if (tempButton.get("p") != null) {
                        if (tempButton.get("p").equals("ln")
                                || tempButton.get("p").equals("tn")
                                || tempButton.get("p").equals("rn")) {
                            navBarButtons.add(tempButton);
                        } else if (tempButton.get("p").equals("t")) {
                            toolBarButtons.add(tempButton);
                        }
                    }

                }
                if (!ignoreNavigationConfigs) {
                    if (!menuBarChild) {
                        // The toolbar text colour falls back from "tlt" to "nbt" and then to
                        // "6e85a2". An embedded view fits items to its own scaled width, while a
                        // top-level view uses the screen width. The toolbar is always added but
                        // stays hidden unless "tlv" is yes.
                        mMenu = new CustomMenu(parentActivity, this, parentActivity.getLayoutInflater(),
                                getVarValueString(configs, configs, "tli", null),
                                UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "tlt", getVarValueString(configs, configs, "nbt", "6e85a2"))),
                                getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null
                        );
                        loadMenuItems();
                        mMenu.fitItems((widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth()));
                        this.addView(mMenu.getToolbar());
                        if (getVarValueString(configs, configs, "tlv", "no").equals("no")) {
                            mMenu.setVisibility(false);
                        }

                    }
                }
            }
            // The nav bar is built only when "nbv" is exactly "yes". Any other value leaves
            // navigationBarLayout null, and the child is then not anchored below it.
            if (getVarValueString(configs, configs, "nbv", "yes").equals("yes")
                    && !menuBarChild
                    && !ignoreNavigationConfigs) {

                //setup the navigation stuff
                navigationBarLayout = new RelativeLayout(parentActivity);
                navigationBarLayout.setId(R.id.myTitleBarLayout);

                // configure logo
                if (configs.get("nbl") != null) {
                    navigationBarLogo = new RoundedImageView(parentActivity);
                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.url = getString(configs, "nbl");
                    imgreq.activity = false;
                    imgreq.fadein = false;
                    imgreq.imageView = navigationBarLogo;
                    imgreq.contentMode = getVarValueString(configs, configs, "nblcm", "aft");
                    ImageManager.getInstance().getImage(imgreq);
                    RelativeLayout.LayoutParams params;
                    // With "nblw" the logo gets that scaled width. Without it, the logo fills the
                    // bar and is centred.
                    if (configs.get("nblw") != null) {
                        params = new RelativeLayout.LayoutParams(getVarValueIntegerRatio(configs, configs, "nblw", LayoutParams.MATCH_PARENT), LayoutParams.MATCH_PARENT);// full the child
                    } else {
                        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// full the child
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        navigationBarLogo.setLayoutParams(params);
                    }
                    if (configs.get("nblw") != null) {
                        // Alignment margins use the full screen width. For example, with a screen
                        // of 1080 and a logo of 400, "r" gives a left margin of 680 and "c" gives
                        // 340. Any other "nbla" value aligns left. "nblx" is used only when "nbla"
                        // is absent.
                        if (configs.get("nbla") != null) {//here we ignore rotation
                            String align = getVarValueString(configs, configs, "nbla", "c");
                            if (align.equals("r")) {
                                params.setMargins((UtilitiesClass.getWidth()
                                        - getVarValueIntegerRatio(configs, configs, "nblw", LayoutParams.MATCH_PARENT)),
                                        0, 0, 0);
                            } else if (align.equals("c")) {
                                params.setMargins((UtilitiesClass.getWidth()
                                        - getVarValueIntegerRatio(configs, configs, "nblw", LayoutParams.MATCH_PARENT)) / 2,
                                        0, 0, 0);
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            }
                        } else if (configs.get("nblx") != null) {
                            params.setMargins(getVarValueIntegerRatio(configs, configs, "nblx", LayoutParams.MATCH_PARENT),
                                    0, 0, 0);
                        } else {
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        }
                        navigationBarLogo.setLayoutParams(params);
                    }

                    navigationBarLayout.addView(navigationBarLogo);
                }
                viewRotated();
                //centre navigation
                leftNavigation = new LinearLayout(parentActivity);
                leftNavigation.setOrientation(LinearLayout.HORIZONTAL);
                leftNavigation.setId(R.id.leftNavigation);
                LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.setMargins(5, 0, 0, 0);
                leftNavigation.setLayoutParams(param);

                centerNavigation = new RelativeLayout(parentActivity);
                centerNavigation.setId(R.id.centerNavigation);
                param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                // RIGHT_OF and LEFT_OF resolve by id among siblings. Left and right therefore need
                // their ids and must be added to the same navigationBarLayout as the centre.
                param.addRule(RelativeLayout.RIGHT_OF, R.id.leftNavigation);
                param.addRule(RelativeLayout.LEFT_OF, R.id.rightNavigation);
                centerNavigation.setLayoutParams(param);

                rightNavigation = new LinearLayout(parentActivity);
                rightNavigation.setOrientation(LinearLayout.HORIZONTAL);
                rightNavigation.setId(R.id.rightNavigation);
                param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param.setMargins(0, 0, 5, 0);
                rightNavigation.setLayoutParams(param);
                //center layout stuff
                centerInCenterNavigation = new LinearLayout(parentActivity);
                centerInCenterNavigation.setOrientation(LinearLayout.HORIZONTAL);
                param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                centerInCenterNavigation.setLayoutParams(param);
                centerNavigation.addView(centerInCenterNavigation);

                navigationBarLayout.addView(leftNavigation);
                navigationBarLayout.addView(centerNavigation);
                navigationBarLayout.addView(rightNavigation);
                //buttons
                addNavigationbarButtons();
                // A translucent bar keeps only the first 6 characters of the colour and appends
                // "cc". For example, "ff000080" becomes "ff0000cc", and the default becomes
                // "6e85a2cc".
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    String transpColor = getVarValueString(configs, configs,
                            "nbt", "6e85a2");
                    if (transpColor.length() > 6) {
                        transpColor = transpColor.substring(0, 6);
                    }
                    transpColor = transpColor + "cc";
                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(transpColor));
                } else {
                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(
                            getVarValueString(configs, configs,
                                    "nbt", "6e85a2")));
                }
                // The title is shown only when the buttons left the centre slot empty and no logo
                // is configured. The empty centre container is removed first.
                if (centerInCenterNavigation.getChildCount() == 0) {
                    centerNavigation.removeView(centerInCenterNavigation);
                    //title
                    if (configs.get("nbl") == null) {
                        navigationBarTitle = new TextViewCustomFont(parentActivity);
                        navigationBarTitle.setId(R.id.navigationBarTitle);
                        navigationBarTitle.setCustomText(getVarValueLocalizedString(configs, configs, "title", ""));
                        navigationBarTitle.setSingleLine();
                        navigationBarTitle.setEllipsize(TextUtils.TruncateAt.END);
                        navigationBarTitle.setTypeface(getVarValueString(configs, configs, "nbf", "defaultBold"));
                        // The "nbs" size (default 16) is converted by getFontSize and applied in
                        // pixels.
                        navigationBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(this, getVarValueInteger(configs, configs, "nbs", 16)));
                        navigationBarTitle.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbc", "ffffff")));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.addRule(UtilitiesClass.getAlignmentList(getVarValueString(configs, configs, "nba", "c")));
                        navigationBarTitle.setLayoutParams(params);
                        navigationBarTitle.setPadding(10, 0, 10, 0);
                        centerNavigation.addView(navigationBarTitle);
                    }
                }
                this.addView(navigationBarLayout);
            }
            //end navigation bar

            // tell the navigation controller that it navigated to this view
            try {
                // Only embedded views broadcast the navigation. "show" is true when their
                // backstack holds more than one view. Any exception, such as a missing backstack
                // entry, is swallowed so that configuration continues.
                if (widgetParent != null) {
                    ArrayList<GenericViewController> backstack = widgetParent.backstackViews.get(namePositionOfViewInBackstack);
                    LocalBroadcastManager.getInstance(parentActivity)
                            .sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", navz)
                                    .putExtra("title", getVarValueLocalizedString(configs, configs, "title", null))
                                    .putExtra("show", backstack.size() > 1));
                }
            } catch (Exception e) {
            }
        }
        // These image flags are re-read on every call. Activity and fade-in are on unless set to
        // "no". Async is off unless set to something other than "no".
        if (getVarValueString(configs, configs,
                "ia", "yes")
                .equals("no")) {
            imageShowActivity = false;
        } else {
            imageShowActivity = true;
        }
        if (getVarValueString(configs, configs, "ifi", "yes")
                .equals("no")) {
            imageFadeIn = false;
        } else {
            imageFadeIn = true;
        }
        if (getVarValueString(configs, configs, "iasync", "no")
                .equals("no")) {
            imageAsync = false;
        } else {
            imageAsync = true;
        }
        imageContentMode = getVarValueString(configs, configs, "icm", "afl");
        if (shouldLoadElements) {
            // With no local content source of the "lcst" type, the method returns here. Ads,
            // refresh, analytics and finalisation are skipped, and firstRun stays true.
            if ((cs = UtilitiesClass.getLocalCSOfType(getString(configs, "lcst"))) == null) {
                return;
            }
            if (cs instanceof LCSFavorites) {
                registerForFavoritesChangedNotifications();
            }
            // The source is given the same template, configs and elements references that this
            // view holds.
            cs.delegate = this;
            cs.source = getVarValueString(configs, configs, "lcs", "");
            cs.params = getVarValueString(configs, configs, "lcspr", "");
            cs.templ = elementTemplate;
            cs.configs = configs;
            cs.elements = elements;
            cs.retrieve();
        } else {
            configureChild();
        }
        if (childView != null && firstRun) {
            //configure ads
            String provider = getVarValueString(configs, configs, "adn", GlobalSettings.adn);
            // Ads need all of the following: "ad" set to yes, a provider that is neither empty nor
            // "none", a non-empty global key, and either no "dropads" bundle or test mode. The ad
            // count defaults to 1 and "adr" to 30.
            if (getVarValueString(configs, configs, "ad", "no").equals("yes") && !provider.equals("") && !provider.equals("none") && !GlobalSettings.adk.equals("")) {
                if (!SecuredStorage.bundleExists("dropads") || GlobalSettings.testMode) {
                    adManager = new AdManager(parentActivity, this, provider, getVarValueString(configs, configs, "adk", GlobalSettings.adk),
                            getVarValueString(configs, configs, "adspace", GlobalSettings.adspace),
                            getVarValueString(configs, configs, "adp", "bottom"), getVarValueInteger(configs, configs, "ads", 1), getVarValueInteger(configs, configs, "adr", 30),
                            getVarValueString(configs, configs, "tlv", "no").equals("yes"),
                            (GlobalSettings.tabBarView != null && widgetParent == null && getVarValueString(configs, configs, "tbv", "yes").equals("yes"))
                    );
                }
            }
            // A WebView keeps its own background. Any other child is made transparent so the
            // background colour, image or video shows through.
            if (!(this.childView instanceof WebView)) {
                // set backround on the child
                this.childView.setBackgroundColor(0);
            }
            //add the child
            if (firstRun && !shouldLoadElements) {
                // we setup the child here
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    // default layout (linear)
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
                    childView.setLayoutParams(params);
                    // add it
                    this.addView(childView);

                    if (navigationBarLayout != null) {
                        navigationBarLayout.bringToFront();
                    }
                    if (mMenu != null) {
                        mMenu.getToolbar().bringToFront();
                    }
                } else {
                    // default layout (relative)
                    RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    // The top anchor is the ad when "adp" is "top", otherwise the nav bar if one
                    // exists. The bottom anchor is the ad when it is at the bottom, otherwise the
                    // toolbar when "tlv" is yes and a menu exists, otherwise the tab bar.
                    boolean adUp = false, adDown = false, nb = false;
                    if (navigationBarLayout != null) {
                        nb = true;
                    }
                    if (adManager != null) {
                        if (getVarValueString(configs, configs, "adp", "bottom").equals("top")) {
                            adUp = true;
                        } else {
                            adDown = true;
                        }
                    }
                    if (adUp) {
                        params.addRule(RelativeLayout.BELOW, R.id.adwhirl_layout);
                    } else {
                        if (nb) {
                            params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                        }
                    }
                    if (adDown) {
                        params.addRule(RelativeLayout.ABOVE, R.id.adwhirl_layout);
                    } else {
                        if (getVarValueString(configs, configs, "tlv", "no").equals("yes") && mMenu != null) {
                            params.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                        } else if (getVarValueString(configs, configs, "tbv", "yes").equals("yes")) {
                            if (GlobalSettings.tabBarView != null) {
                                params.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
                            }
                        }
                    }
                    // add the layout params
                    childView.setLayoutParams(params);
                    // add it
                    this.addView(childView);
                }

                // "oa" sets the child opacity through a zero-length animation held with fillAfter.
                // For example, "0.5" draws the child at half opacity. A non-numeric value makes
                // Float.valueOf throw.
                if (getVarValueString(configs, configs, "oa", null) != null) {
                    currentAlpha = Float.valueOf(getString(configs, "oa"));
                    AlphaAnimation aa = new AlphaAnimation(0.0f, currentAlpha);
                    aa.setDuration(0);
                    aa.setFillAfter(true);
                    childView.startAnimation(aa);
                }
            }
        }
        refreshElements();
        if (GlobalSettings.startApp) {
            parentActivity.hideSplashScreen();
        }
        DebugClass.Log("We are at hide splash screen");
        // firstRun is cleared only after all first-run blocks. trackAnalytics and
        // finalizeChildConfiguration run on every call that gets this far.
        firstRun = false;
        trackAnalytics();
        finalizeChildConfiguration();
        // A split master reselects item "0" on every call.
        if (isSplitMaster) {
            select_(new ArrayList<String>(Arrays.asList("0")));
        }
    }
}
