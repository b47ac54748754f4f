package com.minevel.GenericViews;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.GenericTimelineExecutor;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.Views.ResizeAnimation;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Abstract base layout for configurable screens. It receives data callbacks and custom menu
 * selections, and holds layout state in iPhone coordinates.
 */
public abstract class GenericViewController extends RelativeLayout
        implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public MainActivity parentActivity;

    public String avi;
    RelativeLayout centerNavigation;
    LinearLayout rightNavigation;
    LinearLayout leftNavigation;
    LinearLayout centerInCenterNavigation;

    RoundedImageView splashScreen;

    LocalContentSource cs;
    public HashMap<String, Object> configs = null;
    HashMap<String, Object> configModifiers = null;

    HashMap<String, Object> attachedRequestData = null;
    View childView;
    HashMap<String, Object> parentElement = null;
    HashMap<String, Object> passedData = null;

    public GenericViewController parent;

    private String bi;
    private String currentbi;
    Uri uri;
    public HashMap<RoundedImageView, ImageManager.ImageRequest> imgsToLoad;
    boolean lastSeenInLandscape;
    boolean networkError;
    public boolean firstRun = true;
    public boolean hudlessLoad = false;
    boolean shouldLoadElements = false;

    public WidgetViewController widgetParent = null;
    RoundedImageView hudlessLoadImageView = null;

    private String lbi;

    public boolean locationRequestData = false;
    public int locationRequestAccuracy = 2;
    public int selectedItem = -1;
    public int page = 0;

    // Position and size are kept in iPhone coordinates and converted in relayoutView
    public int x;
    public int y;
    public int width;
    public int height;
    public int maxx;
    public int miny;
    public int maxy;
    public int minx;
    public int snapd = 0;

    ArrayList<HashMap<String, Object>> buttons;
    ArrayList<HashMap<String, Object>> menuElements;
    private WebView functionsContainer;
    public Action genericAction;
    private float mLastTouchX;
    private float mLastTouchY;
    RoundedImageView navigationBarImage;
    RelativeLayout navigationBarLayout;
    RoundedImageView navigationBarLogo;
    TextViewCustomFont navigationBarTitle;
    VideoView vv;
    public boolean allowBack = true;
    int adsHeight = 0;
    public AdManager adManager = null;
    /**
     * Copied from GlobalSettings when the controller is created. Later changes to the globals do
     * not reach it.
     */
    public boolean portraitAllowed = GlobalSettings.portraitAllowed;
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;
    public boolean ah = false;
    public boolean scaleVertically = true;
    public boolean scaleHorizontally = true;
    public String scaleHorizontallyAlignment = "c";
    public String scaleVerticallyAlignment = "c";
    public String navz = "";
    public boolean activeView = true;
    public int namePositionOfViewInBackstack = -1;
    public boolean isSplitMaster = false;
    private Action pendingAction = null;
    public int navBarVisible = -1;
    public int tabBarVisible = -1;
    public int toolbarVisible = -1;
    public String lastAnimation = null;

    @TargetApi(11)
    public void relayoutView(final int duration)
    {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

                int tempDuration = duration;
                // A ListViewController or FormViewController on its first run with a zero width or
                // height skips the animation, so the size is applied at once instead of being
                // animated.
                if (firstRun && (GenericViewController.this instanceof ListViewController || GenericViewController.this instanceof FormViewController) &&
                        (GenericViewController.this.width == 0 || GenericViewController.this.height == 0))
                    tempDuration = 0;

                if (tempDuration == 0) {
                    layoutParams.width = UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally);
                    layoutParams.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);

                    layoutParams.leftMargin = UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment);
                    layoutParams.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment);

                    setLayoutParams(layoutParams);

                    // A zero-length alpha animation with fillAfter keeps the target alpha applied
                    // after the immediate relayout.
                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    aa.setDuration(0);
                    aa.setFillAfter(true);
                    startAnimation(aa);
                } else {
                    AnimationSet animations = new AnimationSet(true);
                    animations.setInterpolator(new LinearInterpolator());
                    // Animates from the current layout params to the converted target size and
                    // margins.
                    ResizeAnimation resizeAni = new ResizeAnimation(GenericViewController.this, layoutParams.width, layoutParams.height,
                            UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally),
                            UtilitiesClass.iPhoneYToAndroid(height, scaleVertically),
                            layoutParams.leftMargin, layoutParams.topMargin,
                            UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment),
                            UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment));

                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    animations.addAnimation(aa);
                    animations.addAnimation(resizeAni);
                    animations.setDuration(duration);
                    startAnimation(animations);
                }

                // An alpha of exactly 0 removes the view from layout. Any other value shows it.
                if (alpha == 0.0f) setVisibility(View.GONE);
                else setVisibility(View.VISIBLE);
            }
        });
    }

    public String dispatch = null;
    /**
     * Re-requests paramXml when favorites change, preferring stored data and showing a spinner.
     */
    private BroadcastReceiver favoritesChangedNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataRequest r = new DataRequest(paramXml,
                    GenericViewController.this,
                    GenericViewController.localizedString("Checking for new data"));
            if (dispatch != null)
                r.dispatch = dispatch;
            r.hud = DataRequest.APSHudType.kAPSHudTypeSpinner;
            r.cache = DataRequest.APSCachePolicy.kAPSCachePolicyPreferStored;

            // A fresh map, so entries added here never touch attachedRequestData.
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Attached request data takes priority. View size and referrer are sent only when no
            // attached data exists and GET requests are not forced.
            if (attachedRequestData != null)
                data.putAll(attachedRequestData);
            else {
                if (!CoreGlobalSettings.getForceGetRequests()) {
                    data.put("view-width", GenericViewController.this.width);
                    data.put("view-height", GenericViewController.this.height);
                    if (GenericViewController.this.parent != null) {
                        data.put("referrer", GenericViewController.this.parent.avi);
                    }
                }
            }
            r.data = data;
            r.sendLocation = locationRequestData;
            r.accuracy = locationRequestAccuracy;

            DataSource.getInstance().GetData(r);
        }
    };

    // Runs the "sms" action when the message was sent and the "smse" action on failure
    BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is Activity.RESULT_OK. 1 to 4 are the SmsManager error codes for generic failure,
            // radio off, null PDU and no service. Any other code runs neither action and shows no
            // alert.
            switch (getResultCode()) {
                case -1:
                    ActionManager.getInstance().performAction(
                            ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "sms"),
                            GenericViewController.this);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    ActionManager.getInstance().performAction(
                            ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "smse"),
                            GenericViewController.this);
                    alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Device can not send text messages")})));
                    break;
                default:
                    break;
            }
            // The receiver unregisters itself after any result, including unknown codes, so each
            // registration handles exactly one send.
            parentActivity.unregisterReceiver(smsSentReceiver);
        }
    };

    protected BroadcastReceiver audioMatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Makes this the current view. parent is the top of viewStack at construction time, or null
     * when the stack is empty.
     */
    public GenericViewController(MainActivity mActivity) {
        super(mActivity);
        parentActivity = mActivity;

        GlobalSettings.currentView = this;
        if (parentActivity.viewStack.size() - 1 >= 0)
            parent = parentActivity.viewStack.get(parentActivity.viewStack.size() - 1);
        else parent = null;
    }

    /**
     * parentActivity stays null here, so it must be set before relayoutView, initialize or the
     * receivers are used.
     */
    public GenericViewController(Context context) {
        super(context);
    }

    /**
     * Static, so it is shared by every controller rather than held per view.
     */
    private static boolean shouldReloadOnAppear = false;
    HashMap<String, Object> elementFavorite;
    ArrayList<HashMap<String, Object>> actionGroups;
    public HashMap<String, Long> timelineDurations = new HashMap<String, Long>();
    ArrayList<HashMap<String, Object>> elementTemplate;
    ArrayList<HashMap<String, Object>> timelineActions;
    GenericTimelineExecutor timelineExecutor;
    ArrayList<HashMap<String, Object>> launchActions;
    ArrayList<HashMap<String, Object>> hiddenActions;
    ArrayList<HashMap<String, Object>> visibleActions;
    ArrayList<HashMap<String, Object>> functions;
    ArrayList<HashMap<String, Object>> sections;
    boolean doNotInitialize = false;
    public String imageContentMode;
    public boolean drag;
    public boolean dragx;
    public boolean dragy;
    public String paramXml;
    public ArrayList<HashMap<String, Object>> elements;
    public boolean imageAsync;
    public boolean imageShowActivity;
    public boolean imageFadeIn;
    String parentAvi = null;
    public GenericViewController(MainActivity activity, Intent intent)
    {
        super(activity);
        parentActivity = activity;

        paramXml = intent.getStringExtra("paramXml");
        if (intent.getSerializableExtra("attachedRequestData") != null) {
            attachedRequestData = new HashMap<String, Object>();
            // The serialized extra is wrapped under the key "data" rather than used as the map
            // itself.
            attachedRequestData.put("data", intent.getSerializableExtra("attachedRequestData"));
        }
        locationRequestData = intent.getBooleanExtra("locationRequestData", false);

        // The default accuracy of 2 is replaced only when the extra is present.
        if(intent.getStringExtra("locationRequestAccuracy") != null)
            locationRequestAccuracy = UtilitiesClass.getAccuracy(intent.getStringExtra( "locationRequestAccuracy"));

        menuBarChild = intent.getBooleanExtra("menuBarChild", false);

        hudlessLoad = intent.getBooleanExtra("hudlessLoad", false);

        if (intent.getStringExtra("dispatch") != null)
            dispatch = intent.getStringExtra("dispatch");

        GlobalSettings.currentView = this;
        if (parentActivity.viewStack != null && parentActivity.viewStack.size() - 1 >= 0)
            parent = parentActivity.viewStack.get(parentActivity.viewStack.size() - 1);
        else parent = null;
    }


    boolean menuBarChild = false;

    // Opens map directions from the found coordinates to the requested destination
    private static class GetLocation extends Handler {
        private MainActivity parentActivity;

        public GetLocation(MainActivity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The HUD is hidden before parsing, so it goes away even when the parameters are
                // wrong.
                HudManager.getInstance().hideHud();
                // msg.obj must be a list holding the destination latitude and longitude as strings
                // at index 0 and the start Coordinates at index 1. Any bad shape, cast or index
                // error is logged and no map is opened.
                ArrayList<String>args = (ArrayList)((ArrayList)msg.obj).get(0);
                UtilitiesClass.Coordinates coords = (UtilitiesClass.Coordinates) ((ArrayList)msg.obj).get(1);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + coords.getLatitude() +
                                ","+coords.getLongitude()+"&daddr=" + args.get(0) + "," + args.get(1)));
                parentActivity.startActivity(intent);

            } catch (Exception e) {
                DebugClass.Log("Wrong parameters for dirl_l");
            }
        }

    }

    /**
     * Static, so it is shared by all controllers.
     */
    static private GetLocation getLocation;

    public void initialize() {
        initialize(false);
    }

    /**
     * Requests the view's data, or configures it directly when configs already exist.
     * doNotInitialize is stored for later use.
     */
    public void initialize(boolean doNotInitialize) {
        this.doNotInitialize = doNotInitialize;

        String installSaved = ACoreServices.getFromSharedPreferences("installsaved","false");

        // The install xaction is posted on every initialize while the "installsaved" preference
        // reads "false" outside test mode. This method does not write that flag.
        if (installSaved.equals("false") && !GlobalSettings.testMode) {
            HashMap<String, Object> xaction = new HashMap<String, Object>();
            xaction.put("act", "installdone");

            xActionManager.getInstance().postXActionWithData(xaction, this, DataRequest.APSHudType.kAPSHudTypeNone);
        }

        imgsToLoad = new HashMap<RoundedImageView, ImageManager.ImageRequest>();
        this.setBackgroundColor(Color.WHITE);
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Views hosted in a widget are positioned at once, without animation.
        if (widgetParent != null) {
            relayoutView(0);
        }

        // Everything below runs only on the first run. An empty paramXml means no data request:
        // the view registers itself under avi and runs the actions queued for avi, falling back to
        // those queued for navz. remove() consumes the queue, so each queued batch runs once.
        if (firstRun)
            if (paramXml != null && paramXml.equals(""))
            {
                GlobalSettings.activeViews.put(avi, this);

                if (GlobalSettings.queuedActions.get(avi) != null)
                    new ActionManager().performActions(GlobalSettings.queuedActions.remove(avi), this);
                else if (GlobalSettings.queuedActions.get(navz) != null)
                    new ActionManager().performActions(GlobalSettings.queuedActions.remove(navz), this);
            } else {
                // Configs that are already present skip the request and configure the view
                // directly.
                if (configs == null) {
                    if (hudlessLoad) {
                        hudlessLoadImageView = new RoundedImageView(parentActivity);
                        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                                getIntegerRatio(20),
                                getIntegerRatio(20));
                        lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        hudlessLoadImageView.setLayoutParams(lparams);

                        addView(hudlessLoadImageView);
                        hudlessLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Color.WHITE);

                        // Eight values give an x and y radius for each of the four corners, here
                        // 10 px each.
                        shape.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
                        hudlessLoadImageView.setBackgroundDrawable(shape);

                        hudlessLoadImageView.setScaleTypeForResources();
                        hudlessLoadImageView.setImageResource(R.drawable.loading);

                        // Posted so the animation starts after the image view is attached. The
                        // cast relies on R.drawable.loading being an AnimationDrawable. The null
                        // check covers the field being cleared before the runnable runs.
                        hudlessLoadImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (hudlessLoadImageView != null)
                                    ((AnimationDrawable) hudlessLoadImageView.getDrawable()).start();
                            }
                        });
                    }

                    DataRequest r = new DataRequest(paramXml,
                            this,
                            localizedString("Loading"));
                    if (dispatch != null) r.dispatch = dispatch;
                    // No HUD is shown during app start or for a hudless load, which shows its own
                    // spinner image.
                    if (GlobalSettings.startApp || hudlessLoad)
                        r.hud = DataRequest.APSHudType.kAPSHudTypeNone;
                    r.forceRefresh = false;
                    // Attached data is handed over as the same map, not a copy. The favorites
                    // receiver instead copies it into a fresh map.
                    if (attachedRequestData != null)
                        r.data = attachedRequestData;
                    else {
                        if (!CoreGlobalSettings.getForceGetRequests()) {
                            r.data = new HashMap<String, Object>();
                            r.data.put("view-width", width);
                            r.data.put("view-height", height);

                            if (parent != null)
                                r.data.put("referrer", parent.avi);
                        }
                    }
                    r.sendLocation = locationRequestData;
                    r.accuracy = locationRequestAccuracy;
                    DataSource.getInstance().GetData(r);
                } else {
                    configureView();
                }
            }
    }

    public void refreshElements() {
        // Visible actions are performed only on the first run.
        if (firstRun && visibleActions != null)
            for (int i = 0; i < visibleActions.size(); i++) {
                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(visibleActions.get(i)), this);
            }
    }


    public void configureStarted() {
    }

    /**
     * Returns Integer.MAX_VALUE unless a subclass overrides it.
     */
    public int contentHeight() {
        return Integer.MAX_VALUE;
    }

    /**
     * Converts the new Android height back to iPhone units before notifying the widget parent.
     * Does nothing when the view is not in a widget.
     */
    public void listSizeChanged(int newHeight) {
        if (widgetParent != null) {
            height = UtilitiesClass.androidYToiPhone(newHeight, scaleVertically);
            widgetParent.widgetSizeChanged(this);
        }
    }

    public boolean ignoreNavigationConfigs = false;
    float currentAlpha = 1.0f;
    float alpha = 1.0f;
    float oldalpha = 1.0f;

    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    public boolean isModal = false;
    public CustomMenu mMenu = null;
    ArrayList<CustomMenuItem> toolBarMenuItems = null;

    long latestBackgroundEntry = -1;
    Location foundLocation = null;

}
