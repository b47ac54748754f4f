/*
 * Builds an Android screen from a downloaded parameter file and then runs the actions that the
 * file and its buttons name. initialize requests the file through DataSource. dataLoaded parses it
 * into configs, elements, buttons, menu entries and action lists. configureView filters those
 * lists by tags, then lays out the background, navigation bar, toolbar menu, ads and the child
 * view that a subclass builds in initializeChild and fills in configureChild. Favorites,
 * notifications, forms and purchases persist in shared preferences, form storage and secured
 * storage, and several views share GlobalSettings: the current and active views, queued actions,
 * the tab bar and the landscape flag. onPause, onResume and onStop pause, restore and tear down
 * what configureView set up.
 */
package com.minevel.GenericViews;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.Log;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.DataSources.MultiFileDataSource;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.SocialLoginDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.GenericTimelineExecutor;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.InternalFileProvider;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.BGColorTransitionDrawable;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.Views.MenuDialog;
import com.minevel.Views.ResizeAnimation;
import com.minevel.Views.SearchDialog;
import com.minevel.Views.StoreWindow;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.aviary.android.feather.FeatherActivity;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.makeramen.RoundedImageView;
import net.robotmedia.billing.BillingController;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Abstract base layout for configurable screens. It receives data callbacks and custom menu
 * selections, and holds layout state in iPhone coordinates.
 *
 * Abstract layout that builds itself from a parsed XML description. It also serves as the data
 * source delegate and the menu item listener.
 *
 * Abstract base for every screen built from a configs map. configureView() does the full setup on
 * the first call. Later calls only redo the config-driven parts: modal and split buttons, tags,
 * orientation, background colour, image flags and element loading.
 *
 * Generic view controller implements basic functions for view controllers to use
 * includes static getVar<Type> functions to help views get their configuration from hash maps
 *
 * Base layout for screens whose navigation bar buttons are built from configuration maps. It acts
 * as a data source delegate and as a menu item listener.
 *
 * Base layout for configurable screens. It reads its look and behaviour from the configs map. It
 * also keeps the navigation bar, toolbar menu and background image in step with orientation
 * changes and button actions.
 *
 * The base class of the generic view controllers
 *
 * GenericViewController
 * Class used to hold common functionality between views.
 *
 * Base view for screens. Subclasses supply initializeChild and configureChild, and the action
 * methods take their parameters as an ArrayList<String>.
 */
public abstract class GenericViewController extends RelativeLayout
        implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    //region Variable definitions
    public MainActivity parentActivity;

    // view identifier, used as key for the queued actions
    public String avi;
    /**
     * Middle area of the navigation bar, stretched between leftNavigation and rightNavigation. It
     * holds centerInCenterNavigation when "tn" buttons exist; otherwise that row is removed and,
     * if there is no logo, a title text view goes here instead.
     */
    RelativeLayout centerNavigation;
    /**
     * Horizontal row of "rn" buttons, aligned to the bar's right edge with a 5-pixel margin.
     * addNavigationbarButtons also appends the equalizer button here while music is loading or
     * playing.
     */
    LinearLayout rightNavigation;
    /**
     * Horizontal row of "ln" buttons, aligned to the bar's left edge with a 5-pixel margin. Modal
     * close buttons and split-master back buttons land here because they use position "ln".
     */
    LinearLayout leftNavigation;
    /**
     * Row of "tn" buttons centred inside centerNavigation. configureView removes it again when it
     * ends up with no children.
     */
    LinearLayout centerInCenterNavigation;

    /**
     * Only read in this class: networkUnavailable brings it to the front over the offline page
     * when it is set.
     */
    RoundedImageView splashScreen;

    //data
    LocalContentSource cs;
    // configuration data
    public HashMap<String, Object> configs = null;
    /**
     * Entries copied over configs in dataLoaded after parsing. A key here therefore wins over the
     * same key in the downloaded "cfg" block. null means nothing is overridden.
     */
    HashMap<String, Object> configModifiers = null;

    /**
     * When non-null, sent as the whole request body instead of the view size and referrer. The
     * Intent constructor wraps the serializable extra under the single key "data".
     */
    HashMap<String, Object> attachedRequestData = null;
    /**
     * View returned by initializeChild. configureView or setElementsAndContinue positions it
     * between the navigation bar or top ad and the toolbar, tab bar or bottom ad. onStop drops the
     * reference.
     */
    View childView;
    /**
     * Fallback element for favc_k_t_a_t_i_ when elementFavorite is null.
     */
    HashMap<String, Object> parentElement = null;
    HashMap<String, Object> passedData = null;

    // parent view controller
    public GenericViewController parent;

    //background image stuff
    private String bi;
    /**
     * Background image URL now shown, chosen from bi or lbi by backgroundImage().
     * onConfigurationChanged compares the new choice with it to decide whether to rebuild the
     * background image view.
     */
    private String currentbi;
    //video controller
    Uri uri;
    /**
     * Image requests keyed by the image view they fill. recycleImages clears their bitmaps and
     * restoreImages requests them again. The map is created in initialize and cleared and nulled
     * in onStop, so calls after onStop find null.
     */
    public HashMap<RoundedImageView, ImageManager.ImageRequest> imgsToLoad;
    /**
     * Orientation flag saved in onPause. onResume calls viewRotated only when the current flag
     * differs from it.
     */
    boolean lastSeenInLandscape;
    /**
     * Set when a request fails or when the parsed file has neither a "cfg" block nor load actions.
     * Cleared when a "cfg" block arrives.
     */
    boolean networkError;
    // is this the first time the view runs or has it returned from a navigation action.
    public boolean firstRun = true;
    //Used to load hudless elements
    public boolean hudlessLoad = false;
    /**
     * True when configs carries a non-empty "lcst". configureView then asks a local content source
     * for elements, and setElementsAndContinue does the child setup instead of the direct
     * configureChild call.
     */
    boolean shouldLoadElements = false;

    /**
     * Container when this view is embedded as a widget. A non-null value changes layout
     * (relayoutView), orientation handling, back navigation, pushes from surl_, and touch handling
     * in onTouchEvent.
     */
    public WidgetViewController widgetParent = null;
    /**
     * Small animated loading image shown during a hudless load. dataLoaded removes it, releases
     * its drawables and sets it to null.
     */
    RoundedImageView hudlessLoadImageView = null;

    /**
     * Landscape background image URL from "lbi". backgroundImage() prefers it over bi while the
     * device is in landscape.
     */
    private String lbi;

    /**
     * Copied as sendLocation onto each request for this view's own parameter file: the first load,
     * refreshes and favorites-triggered reloads.
     */
    public boolean locationRequestData = false;
    /**
     * Accuracy sent with those requests. The Intent constructor replaces the default 2 with
     * UtilitiesClass.getAccuracy of the "locationRequestAccuracy" extra.
     */
    public int locationRequestAccuracy = 2;
    /**
     * Index into elements of the last selected element, set by select_. At -1 nothing is selected,
     * and the selection-based actions (s_d_, apq, favel, rfavsel, spn_ and others) only log or do
     * nothing.
     */
    public int selectedItem = -1;
    /**
     * Index into elements that share_ reads to pick the element to share.
     */
    public int page = 0;

    /**
     * Positions and bounds are in iPhone coordinates and are converted to Android margins when
     * used. snapd is the snap animation length in ms.
     */
    // Position and size are kept in iPhone coordinates and converted in relayoutView
    public int x;
    public int y;
    public int width;
    /**
     * ratios for custom fields
     */
    public int height;
    /**
     * Drag bounds in iPhone coordinates, checked by onTouchEvent on each move. A maxx or maxy of
     * -1 uses the screen width or height as the upper bound.
     */
    public int maxx;
    public int miny;
    public int maxy;
    public int minx;
    public int snapd = 0;

    /**
     * Button dictionaries from the "b" block. "p" chooses the place: "ln", "tn" and "rn" go to the
     * navigation bar and "t" to the toolbar. Positions in this list are the button indices used by
     * toggleb_ and setb_ts_.
     */
    ArrayList<HashMap<String, Object>> buttons;
    /**
     * Entries from the "me" block. menu_ shows those whose "mid" matches its argument and that
     * have a title "t".
     */
    ArrayList<HashMap<String, Object>> menuElements;
    // paused and resumed along with the view controller
    private WebView functionsContainer;
    /**
     * Action from the first "ga" entry, or null. select_ passes it to performAction together with
     * the selected element's own action.
     */
    public Action genericAction;
    /**
     * Raw screen position of the previous touch event. onTouchEvent subtracts it from the new
     * position to get each drag step.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Background image of the navigation bar. viewRotated rebuilds it on every call so that the
     * portrait or landscape variant is shown.
     */
    RoundedImageView navigationBarImage;
    //navigation bar
    // Navigation bar
    RelativeLayout navigationBarLayout;
    /**
     * Logo image from "nbl". When a logo is configured, no title text view is created.
     */
    RoundedImageView navigationBarLogo;
    /**
     * Title text view, created only when the centre holds no buttons and there is no logo.
     * setNavigationBarTitle does nothing while it is null.
     */
    TextViewCustomFont navigationBarTitle;
    /**
     * Background video from "bv". onPause stops its playback, onResume sets the URI again and
     * restarts it, and onStop drops it.
     */
    VideoView vv;
    /**
     * Read from "allowback" on the first configureView. Any value other than "yes" makes it false.
     */
    public boolean allowBack = true;
    int adsHeight = 0;
    /**
     * Created in configureView when "ad" is "yes", a provider and a global key are set, and ads
     * were not dropped (or test mode is on). enterBackground and exitBackground pause and resume
     * it.
     */
    public AdManager adManager = null;
    /**
     * rotation stuff
     */
    // default, will be set in onResume
    public boolean portraitAllowed = GlobalSettings.portraitAllowed;
    /**
     * configureView and onResume recompute this and portraitAllowed from "paa" and "laa". If both
     * end up false, portrait is turned back on so that one orientation always stays allowed.
     */
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;
    public boolean ah = false;
    /**
     * Passed with the alignment strings to the UtilitiesClass converters whenever x, y, width or
     * height are turned into pixels or back.
     */
    public boolean scaleVertically = true;
    public boolean scaleHorizontally = true;
    public String scaleHorizontallyAlignment = "c";
    public String scaleVerticallyAlignment = "c";
    /**
     * Key of a navigation container. Queued actions are also looked up under it, and
     * navigateWithArguments hands navigation to the nearest ancestor whose navz is not empty.
     */
    public String navz = "";
    /**
     * Set false by onPause unless the pause is for a modal, and set true again by onResume.
     */
    public boolean activeView = true;
    /**
     * Key passed to widgetParent.backstackViews.get when configureView announces navigation; -1 by
     * default.
     */
    public int namePositionOfViewInBackstack = -1;
    /**
     * When true, configureView adds a left Back button if the stack has more than one view and no
     * left button exists. At the end of configureView it also selects element 0.
     */
    public boolean isSplitMaster = false;
    /**
     * Action that getfiles_ builds from its two trailing arguments. resourcesDownloaded performs
     * it once and clears it.
     */
    private Action pendingAction = null;
    /**
     * hideframe_("yes") saves the navigation bar, tab bar and toolbar visibility here as 1 or 0,
     * and another hideframe_ value restores them. -1 means nothing was saved, and a bar with -1 is
     * left alone.
     */
    public int navBarVisible = -1;
    public int tabBarVisible = -1;
    public int toolbarVisible = -1;
    /**
     * surl_ sets this to "0" on the web view it pushes on the activity.
     */
    public String lastAnimation = null;
    //endregion

    @TargetApi(11)
    public void relayoutView(final int duration)
    {
        // Posts the whole update to the UI thread, where layout parameters and animations can be
        // changed.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current params hold the pixel size and margins that the animated branch
                // starts from.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

                int tempDuration = duration;
                // A list or form view on its first run with a zero width or height is laid out at
                // once, whatever duration was passed. Example: a ListViewController with height 0
                // and duration 300 gets duration 0.
                if (firstRun && (GenericViewController.this instanceof ListViewController || GenericViewController.this instanceof FormViewController) &&
                        (GenericViewController.this.width == 0 || GenericViewController.this.height == 0))
                    tempDuration = 0;

                // Immediate path: converts width, height, x and y from iPhone coordinates to
                // pixels and applies them directly as size and left and top margins.
                if (tempDuration == 0) {
                    layoutParams.width = UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally);
                    layoutParams.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);

                    layoutParams.leftMargin = UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment);
                    layoutParams.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment);

                    setLayoutParams(layoutParams);

                    // A zero-length alpha animation with fill-after applies alpha at once and
                    // keeps it after the animation ends.
                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    aa.setDuration(0);
                    aa.setFillAfter(true);
                    startAnimation(aa);
                } else {
                    // Animated path: a resize from the current pixel size and margins to the
                    // converted targets, plus an alpha fade from oldalpha to alpha, both under one
                    // linear interpolator.
                    AnimationSet animations = new AnimationSet(true);
                    animations.setInterpolator(new LinearInterpolator());
                    ResizeAnimation resizeAni = new ResizeAnimation(GenericViewController.this, layoutParams.width, layoutParams.height,
                            UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally),
                            UtilitiesClass.iPhoneYToAndroid(height, scaleVertically),
                            layoutParams.leftMargin, layoutParams.topMargin,
                            UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment),
                            UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment));

                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    animations.addAnimation(aa);
                    animations.addAnimation(resizeAni);
                    // In this branch tempDuration equals duration, so the set length is the value
                    // passed in.
                    animations.setDuration(duration);
                    startAnimation(animations);
                }

                // An alpha of exactly 0 sets GONE, so the view takes no space and gets no touches.
                // Visibility changes at once, before any animation finishes.
                if (alpha == 0.0f) setVisibility(View.GONE);
                else setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Optional dispatch value copied onto each DataRequest this view builds, including navigations
     * and sendfav_.
     */
    public String dispatch = null;
    /**
     * On each local "favoritesChangedNotifications" broadcast, requests this view's parameter file
     * again with a spinner hud and the cache policy that prefers stored data.
     * registerForFavoritesChangedNotifications registers it for favorites content sources, and
     * onStop unregisters it.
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

            // Request body: the attached data when present, otherwise the view size and the
            // parent's avi as referrer. When GET requests are forced, no data is added and the map
            // stays empty.
            HashMap<String, Object> data = new HashMap<String, Object>();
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

            // This view is the request's delegate, passed as the second constructor argument.
            DataSource.getInstance().GetData(r);
        }
    };

    // Runs the "sms" action when the message was sent and the "smse" action on failure
    BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result code not listed below runs neither action and shows no alert.
            switch (getResultCode()) {
                // Success runs the alternative action in configs whose keys start with "sms".
                case Activity.RESULT_OK:
                    ActionManager.getInstance().performAction(
                            ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "sms"),
                            GenericViewController.this);
                    break;
                // Each listed failure runs the "smse" alternative action and then shows an alert.
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    ActionManager.getInstance().performAction(
                            ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "smse"),
                            GenericViewController.this);
                    alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Device can not send text messages")})));
                    break;
                default:
                    break;
            }
            // Unregisters after one result, so smsd_b_ registers it again for every message it
            // sends.
            parentActivity.unregisterReceiver(smsSentReceiver);
        }
    };

    /**
     * Its onReceive is empty, so any intent delivered to it is ignored.
     */
    protected BroadcastReceiver audioMatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Marks this view as the current one and takes the last view on the activity's view stack as
     * its parent. An empty stack leaves parent null.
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
     * Context-only constructor: it leaves parentActivity and parent null and does not mark this
     * view as current.
     */
    public GenericViewController(Context context) {
        super(context);
    }

    //Used to reload view on appear when favorite has changed
    private static boolean shouldReloadOnAppear = false;
    /**
     * First "ef" entry, or null. favc_k_t_a_t_i_ adds it to favorites in preference to
     * parentElement.
     */
    HashMap<String, Object> elementFavorite;
    /**
     * Entries from "age". pag_ performs every entry whose "agn" equals its argument.
     */
    ArrayList<HashMap<String, Object>> actionGroups;
    /**
     * Largest end time "tlet" for each timeline name "tln", filled by setTimelineDuration.
     */
    public HashMap<String, Long> timelineDurations = new HashMap<String, Long>();
    /**
     * Template entries from "et", handed to the local content source as cs.templ.
     */
    ArrayList<HashMap<String, Object>> elementTemplate;
    /**
     * Entries from "tla". Each has a start "tlst", an end "tlet" and a timeline name "tln", which
     * getTimelineActionForTimestamp and setTimelineDuration read.
     */
    ArrayList<HashMap<String, Object>> timelineActions;
    GenericTimelineExecutor timelineExecutor;
    /**
     * Performed once each, in list order, on the first configureView, right after initializeChild.
     */
    ArrayList<HashMap<String, Object>> launchActions;
    // actions performed when the view is paused
    ArrayList<HashMap<String, Object>> hiddenActions;
    /**
     * Performed by refreshElements during the first configuration and by exitBackground each time
     * the view comes back after enterBackground.
     */
    ArrayList<HashMap<String, Object>> visibleActions;
    /**
     * Entries from "func", each with "name", "args" and "content". addScripts compiles them into
     * JavaScript functions in functionsContainer.
     */
    ArrayList<HashMap<String, Object>> functions;
    /**
     * Entries from "s". setElementsAndContinue replaces them with a single section holding the
     * element count when the content source returns none.
     */
    ArrayList<HashMap<String, Object>> sections;
    boolean doNotInitialize = false;
    /**
     * From "icm" (default "afl"). configureView rereads it on every call, together with
     * imageAsync, imageShowActivity and imageFadeIn from "iasync", "ia" and "ifi".
     */
    public String imageContentMode;
    /**
     * When widgetParent is set, enables dragging in onTouchEvent. dragx and dragy choose which
     * axes move.
     */
    public boolean drag;
    public boolean dragx;
    public boolean dragy;
    /**
     * Name of the parameter file to request. An empty string means the view loads nothing:
     * initialize only registers it and runs its queued actions.
     */
    public String paramXml;
    // element data
    public ArrayList<HashMap<String, Object>> elements;
    public boolean imageAsync;
    public boolean imageShowActivity;
    public boolean imageFadeIn;
    String parentAvi = null;
    /**
     * Reads the navigation extras: parameter file, attached data, location flag and accuracy,
     * menu-bar-child and hudless flags, and dispatch. It then marks this view as current and sets
     * parent as the activity constructor does; a null view stack gives a null parent.
     */
    public GenericViewController(MainActivity activity, Intent intent)
    {
        super(activity);
        parentActivity = activity;

        paramXml = intent.getStringExtra("paramXml");
        // The serializable extra is wrapped under the single key "data" rather than merged into
        // the body.
        if (intent.getSerializableExtra("attachedRequestData") != null) {
            attachedRequestData = new HashMap<String, Object>();
            attachedRequestData.put("data", intent.getSerializableExtra("attachedRequestData"));
        }
        locationRequestData = intent.getBooleanExtra("locationRequestData", false);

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


    /**
     * When true, configureView builds neither the toolbar menu nor the navigation bar for this
     * view.
     */
    boolean menuBarChild = false;

    // Opens map directions from the found coordinates to the requested destination
    private static class GetLocation extends Handler {
        /**
         * The class is static, so the handler holds only this activity reference and not the view.
         */
        private MainActivity parentActivity;

        public GetLocation(MainActivity parentActivity) {
            this.parentActivity = parentActivity;
        }

        /**
         * The no-argument Handler constructor binds it to the looper of the thread that runs
         * dirl_l_. The activity is therefore started there, not on the worker thread that sends
         * the message.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                HudManager.getInstance().hideHud();
                // msg.obj is the list that dirl_l_ builds: index 0 holds the destination strings
                // (latitude, longitude) and index 1 the coordinates found by GPS.
                ArrayList<String>args = (ArrayList)((ArrayList)msg.obj).get(0);
                UtilitiesClass.Coordinates coords = (UtilitiesClass.Coordinates) ((ArrayList)msg.obj).get(1);
                // Builds a directions URL with the found coordinates as the start and the two
                // destination strings as the end, and lets the system pick an app to show it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + coords.getLatitude() +
                                ","+coords.getLongitude()+"&daddr=" + args.get(0) + "," + args.get(1)));
                parentActivity.startActivity(intent);

            } catch (Exception e) {
                // Any failure, such as a one-part destination or missing coordinates, is only
                // logged. The hud has already been hidden at this point.
                DebugClass.Log("Wrong parameters for dirl_l");
            }
        }

    }

    /**
     * Static, so each dirl_l_ call replaces the previous handler, which then holds its activity
     * until replaced.
     */
    static private GetLocation getLocation;

    public void initialize() {
        initialize(false);
    }

    /**
     * Prepares the view and starts loading. It reports the first install once, sets a white
     * full-size background and places a widget. It then either runs queued actions (empty
     * paramXml), requests the parameter file (no configs yet) or configures at once (configs set
     * in code, as by surl_ or ai_).
     */
    public void initialize(boolean doNotInitialize) {
        this.doNotInitialize = doNotInitialize;

        // "installdone" is posted only while the stored flag is still "false" and test mode is
        // off. installsaved writes "true" to stop later posts.
        String installSaved = ACoreServices.getFromSharedPreferences("installsaved","false");

        if (installSaved.equals("false") && !GlobalSettings.testMode) {
            HashMap<String, Object> xaction = new HashMap<String, Object>();
            xaction.put("act", "installdone");

            xActionManager.getInstance().postXActionWithData(xaction, this, DataRequest.APSHudType.kAPSHudTypeNone);
        }

        // Created before any image request, so configureView can record the background image in
        // it.
        imgsToLoad = new HashMap<RoundedImageView, ImageManager.ImageRequest>();
        this.setBackgroundColor(Color.WHITE);
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A widget takes its size and position from x, y, width and height at once, with no
        // animation.
        if (widgetParent != null) {
            relayoutView(0);
        }

        // Only the first run loads anything; later calls end here after the layout setup.
        if (firstRun)
            if (paramXml != null && paramXml.equals(""))
            {
                // A view without a parameter file is still registered under avi. Queued actions
                // stored under avi take precedence over those under navz, and each list is removed
                // from the queue before it runs.
                GlobalSettings.activeViews.put(avi, this);

                if (GlobalSettings.queuedActions.get(avi) != null)
                    new ActionManager().performActions(GlobalSettings.queuedActions.remove(avi), this);
                else if (GlobalSettings.queuedActions.get(navz) != null)
                    new ActionManager().performActions(GlobalSettings.queuedActions.remove(navz), this);
            } else {
                if (configs == null) {
                    // A hudless load shows a 20-unit loading image, scaled by the image ratio, on
                    // a rounded white background in the centre instead of a hud.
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

                        // Eight radii, two per corner, all 10.
                        shape.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
                        hudlessLoadImageView.setBackgroundDrawable(shape);

                        hudlessLoadImageView.setScaleTypeForResources();
                        hudlessLoadImageView.setImageResource(R.drawable.loading);

                        // The animation starts in a posted runnable, once the view is attached.
                        // The null check covers a response that arrived and removed the image
                        // first.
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
                    // No hud while the app is starting or during a hudless load.
                    if (GlobalSettings.startApp || hudlessLoad)
                        r.hud = DataRequest.APSHudType.kAPSHudTypeNone;
                    // A first load leaves forceRefresh false; refreshWithHud sets it to true.
                    r.forceRefresh = false;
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
                    // configs set before initialize skip the request, and the view is built
                    // straight away.
                    configureView();
                }
            }
    }

    /**
     * Runs visibleActions only while firstRun is true. configureView and setElementsAndContinue
     * call this before firstRun is cleared; exitBackground runs the same actions later by itself.
     */
    public void refreshElements() {
        if (firstRun && visibleActions != null)
            for (int i = 0; i < visibleActions.size(); i++) {
                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(visibleActions.get(i)), this);
            }
    }


    /**
     * Hook called at the start of the first configureView, before avi is assigned; empty here.
     */
    public void configureStarted() {
    }

    public int contentHeight() {
        return Integer.MAX_VALUE;
    }

    /**
     * For a widget, converts the new pixel height to iPhone units, stores it in height and tells
     * the container. Views outside a widget ignore the call.
     */
    public void listSizeChanged(int newHeight) {
        if (widgetParent != null) {
            height = UtilitiesClass.androidYToiPhone(newHeight, scaleVertically);
            widgetParent.widgetSizeChanged(this);
        }
    }

    /**
     * When true, the view leaves the tab bar, toolbar, navigation bar, widget pop and
     * network-error tab bar handling to its container.
     */
    public boolean ignoreNavigationConfigs = false;
    //other params
    float currentAlpha = 1.0f;
    /**
     * Target alpha for relayoutView; oldalpha is the alpha it fades from.
     */
    float alpha = 1.0f;
    float oldalpha = 1.0f;

    /**
     * Buttons with "p" = "t". Index i here matches toolBarMenuItems index i and menu item id i +
     * 1.
     */
    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    /**
     * Buttons placed "ln", "tn" or "rn". Each gets a "buttonID" when addNavigationbarButtons
     * builds its layout.
     */
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    /**
     * A modal view gets a Cancel button that runs closeModal, unless "hmcb" is set to something
     * other than "no". navigateWithArguments also copies this flag onto each NavigatorController.
     */
    public boolean isModal = false;
    /**
     * Toolbar menu for the "t" buttons, built only when such buttons exist and the view builds its
     * own navigation.
     */
    public CustomMenu mMenu = null;
    ArrayList<CustomMenuItem> toolBarMenuItems = null;

    /**
     * Time in ms of the last enterBackground. While it is -1, exitBackground skips the refresh,
     * the analytics and the visible actions.
     */
    long latestBackgroundEntry = -1;
    Location foundLocation = null;

	//Handle data transfer
	//region
	@Override public void dataLoaded (String XMLContents){
		// Removes the hudless loading image first, whatever the parse result. Clearing the
		// background callback detaches the drawable before it is dropped.
		if (hudlessLoad) {
			if (hudlessLoadImageView != null){
				if (hudlessLoadImageView.getBackground() != null){
					hudlessLoadImageView.getBackground().setCallback(null);
					hudlessLoadImageView.setBackgroundDrawable(null);
				}
				
				hudlessLoadImageView.setImageBitmap(null);
				removeView(hudlessLoadImageView);
				
				hudlessLoadImageView = null;
			}
		}
		
		HashMap<String, Object> parsedPars;
		
		// A null or empty response does nothing here: no message is shown and networkError is
		// unchanged.
		if (XMLContents != null && XMLContents.length() != 0) {
			//Parse file
			parsedPars = (new XMLGetter()).XMLParser(paramXml, XMLContents, new ArrayList<String>(Arrays.asList(new String[]{"e", "b", "cfg", "la", "ga", "s", "et", "ef", "me", "age", "func", "va", "ha", "tla"}))).responseHashMap;
			
			// The parser is asked for these blocks: elements "e", buttons "b", config "cfg", load
			// actions "la", generic action "ga", sections "s", templates "et", favorite "ef", menu
			// "me", action groups "age", functions "func", and the visible "va", hidden "ha" and
			// timeline "tla" actions.
			if (null != parsedPars) {
				DebugClass.Log("Interpreted received data: " + parsedPars.toString());
				
				// A non-empty "cfg" block means a full view definition. Without it the file is
				// treated as actions only.
				if (UtilitiesClass.getWrapper(parsedPars, "cfg") != null && UtilitiesClass.getWrapper(parsedPars, "cfg").size() != 0) {
					networkError = false;
					
					//Create new elements and buttons arrays
					elements = UtilitiesClass.getWrapper(parsedPars, "e");
					
					if (elements != null){
						// Stores each element's position; processTags renumbers it after filtering.
						for (int i = 0; i < elements.size(); i++) {
							//Store position
							elements.get(i).put("listPosition", i);
						}
					}
					
					buttons = UtilitiesClass.getWrapper(parsedPars, "b");
					// Only the first "cfg" entry is used.
					configs = UtilitiesClass.getWrapper(parsedPars, "cfg").get(0);
					
					//AppCode fields
					launchActions = UtilitiesClass.getWrapper(parsedPars, "la");
					visibleActions = UtilitiesClass.getWrapper(parsedPars, "va");
					hiddenActions = UtilitiesClass.getWrapper(parsedPars, "ha");
					timelineActions = UtilitiesClass.getWrapper(parsedPars, "tla");
					
					if (UtilitiesClass.getWrapper(parsedPars, "ga") != null && UtilitiesClass.getWrapper(parsedPars, "ga").size() > 0){
						genericAction = ActionManager.actionFromDictionary(UtilitiesClass.getWrapper(parsedPars, "ga").get(0));
					} else {
						genericAction = null;
					}
					
					sections = UtilitiesClass.getWrapper(parsedPars, "s");
					menuElements = UtilitiesClass.getWrapper(parsedPars, "me");
					functions = UtilitiesClass.getWrapper(parsedPars, "func");
					actionGroups = UtilitiesClass.getWrapper(parsedPars, "age");
					
					elementTemplate = UtilitiesClass.getWrapper(parsedPars, "et");
					
					if (UtilitiesClass.getWrapper(parsedPars, "ef") != null && UtilitiesClass.getWrapper(parsedPars, "ef").size() > 0){
						elementFavorite = UtilitiesClass.getWrapper(parsedPars, "ef").get(0);
					} else {
						elementFavorite = null;
					}
					
					// A non-empty "lcst" makes configureView load the elements from a local
					// content source.
					if (!getVarValueString(configs, configs, "lcst", "").equals("")){
						shouldLoadElements = true;
					}
					
					// Modifiers are applied after parsing, so a key in configModifiers replaces
					// the same key from the file.
					if (configModifiers != null){
						for (Map.Entry<String, Object> entry : configModifiers.entrySet()){
							configs.put(entry.getKey(), entry.getValue());
						}
					}
					
					configureView();
				} else {
					//Start load action
					ArrayList<HashMap<String, Object>> loadActions = UtilitiesClass.getWrapper(parsedPars, "la");
					
					// An actions-only file runs each "la" action in order. A file with neither cfg
					// nor actions shows a toast naming paramXml and sets networkError.
					if (loadActions != null && loadActions.size()  > 0){
						for (int i = 0; i < loadActions.size(); i++) {
							ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(loadActions.get(i)), this);
						}
					} else {
						Toast.makeText(parentActivity, "Error parsing file for " + paramXml, Toast.LENGTH_LONG).show();
						networkError = true;
					}
					
				}
			}
		}
	}
	
	/**
	 * Returns the "fav_" + key value instead of key when the element or configs has "itm", that
	 * value exists, and the element's "itm" is stored in the favorites list "appc_favs" + "cat".
	 * Example: key "i" with fav_i "star.png" and the item saved gives "star.png"; otherwise the
	 * plain key lookup is returned.
	 */
	public static String stringForKeyWithFavoriteAlternative(final HashMap<String, Object> element, final HashMap<String, Object> configs, String key, String defaultValue){
		String value;
		
		//Handle favorite start
		if (element.containsKey("itm") || configs.containsKey("itm")){
			value = getVarValueString(element, configs, "fav_" + key, null);
			
			// Finding any fav_ value sets the shared reload flag, even when this element turns out
			// not to be a favorite. Every view then calls reloadData on resume and after favorite
			// changes.
			if (value != null){
				//Has a value
				shouldReloadOnAppear = true;
				
				String categoryName = "appc_favs" + getVarValueString(element, configs, "cat", "");
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					for (int i = 0; i < favs.size(); i++){
						HashMap<String, Object> fv = favs.get(i);
						
						// Compares the stored and element "itm" values with equals, so they must
						// be of the same type to match.
						if (fv.containsKey("itm") && fv.get("itm").equals(element.get("itm"))){
							return value;
						}
					}
				}
			}
		}
		
		value = getVarValueString(element, configs, key, defaultValue);
		
		return value;
	}
	
	/**
	 * Unregisters first, so repeated configureView calls leave a single registration. After onStop
	 * the receiver field is null and this does nothing.
	 */
	private void registerForFavoritesChangedNotifications(){
		if (favoritesChangedNotifications != null) {
			LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(favoritesChangedNotifications, new IntentFilter("favoritesChangedNotifications"));
		}
	}
	
	/**
	 * Decides whether a parsed element, button or action is dropped. It checks product ownership
	 * ("nprod", "prod"), favorite categories ("nfavcat", "favcat"), the favorited item ("nfavel",
	 * "favel", only with "itm") and data store keys ("sk", "nsk"), in that order. A check that
	 * reaches a decision returns it at once; if none does, the element is kept.
	 */
	private boolean shouldRemoveElement(HashMap<String, Object> element, HashMap<String, Object> dataStore){
		///Handle product purchases
		//NOT Product. Remove if product purchased
		if (element.containsKey("nprod")){
			String nprod_temp = getString(element, "nprod");
			
			String prods[];
			
			// Lists use "::" as separator. split with -1 keeps empty parts, which the length check
			// then skips. Example: "a::::b" gives "a", "", "b".
			if (nprod_temp.contains("::")){
				prods = nprod_temp.split("::", -1 );
			} else {
				prods = new String [] {nprod_temp};
			}
			
			for (int i = 0; i < prods.length; i++) {
				String prod = prods[i];
				if (prod.length() > 0){
					//Find if we already have a bundle with this key
					if (SecuredStorage.getSecuredBundle(prod) != null){
						return true;
					}
				}
			}
		} else if (element.containsKey("prod")) {//Product. Remove if product purchased
			String prod_temp = getString(element, "prod");
			
			String prods[];
			
			if (prod_temp.contains("::")){
				prods = prod_temp.split("::", -1 );
			} else {
				prods = new String [] {prod_temp};
			}
			
			for (int i = 0; i < prods.length; i++) {
				String prod = prods[i];
				if (prod.length() > 0){
					//Find if we already have a bundle with this key
					if (SecuredStorage.getSecuredBundle(prod) != null){
						return true;
					}
				}
			}
		}
		
		///Handle Favorite Categories
		if (element.containsKey("nfavcat")){//NOT Favorited Category. Remove if favorited category
			String nfavcat_temp = getString(element, "nfavcat");
			
			String cats[];
			
			if (nfavcat_temp.contains("::")){
				cats = nfavcat_temp.split("::", -1 );
			} else {
				cats = new String [] {nfavcat_temp};
			}
			
			// Any listed category that holds at least one favorite removes the element.
			for (int i = 0; i < cats.length; i++){
				String categoryName = "appc_favs" + cats[i];
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Don't create this button
					return true;
				}
			}
		} else if (element.containsKey("favcat")){ // Favorited Category. Remove if NOT favorited category
			String favcat_temp = getString(element, "favcat");
			
			String cats[];
			
			if (favcat_temp.contains("::")){
				cats = favcat_temp.split("::", -1 );
			} else {
				cats = new String [] {favcat_temp};
			}
			
			// The element stays when any listed category holds favorites, and is removed when none
			// of them does.
			for (int i = 0; i < cats.length; i++){
				String categoryName = "appc_favs" + cats[i];
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Keep this button
					return false;
				}
			}
			
			return true;
		}
		
		//Not Favorited.Remove if favorited
		if (element.containsKey("itm")){
			// "nfavel" names a category. The element is removed when its "itm" is stored there.
			if (element.containsKey("nfavel")){
				String categoryName = "appc_favs" + getString(element, "nfavel");
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Check if this element is in the favorites list
					
					for (int i = 0; i < favs.size(); i++){
						HashMap<String, Object> fv = favs.get(i);
						
						if (fv.containsKey("itm") && fv.get("itm").equals(element.get("itm"))){
							//Don't create this button
							return true;
						}
					}
				}
			} else if (element.containsKey("favel")){//Favorited.Remove if not favorited
				// "favel" keeps the element only when its "itm" is stored in that category. An
				// empty category removes it.
				String categoryName = "appc_favs" + getString(element, "favel");
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Check if this element is in the favorites list
					
					for (int i = 0; i < favs.size(); i++){
						HashMap<String, Object> fv = favs.get(i);
						
						if (fv.containsKey("itm") && fv.get("itm").equals(element.get("itm"))){
							//Keep this button
							return false;
						}
					}
					
					return true;
				} else {
					return true;
				}
			}
		}
		///End Favorites
		
		//Handle tags
		if (element.containsKey("sk")){
			String sk_temp = getString(element, "sk");
			
			String keys[];
			
			if (sk_temp.contains("::")){
				keys = sk_temp.split("::", -1 );
			} else {
				keys = new String [] {sk_temp};
			}
			
			//Display if all keys exist in data store
			for (int i = 0; i < keys.length; i++) {
				if (!dataStore.containsKey(keys[i])){
					return true;
				}
			}
		} else if (element.containsKey("nsk")) {
			String nsk_temp = getString(element, "nsk");
			
			String keys[];
			
			if (nsk_temp.contains("::")){
				keys = nsk_temp.split("::", -1 );
			} else {
				keys = new String [] {nsk_temp};
			}
			
			//Display if no key exists in data store
			for (int i = 0; i < keys.length; i++) {
				if (dataStore.containsKey(keys[i])){
					return true;
				}
			}
		}
		
		// No check removed the element.
		return false;
	}
	
	/**
	 * Toggles a button once configureView has placed the buttons (they get their ids there, after
	 * processTagsArray runs).
	 */
	private void toggleWhenPlaced(final HashMap<String, Object> element){
		// The index is looked up when the runnable runs, after processTagsArray has removed
		// filtered buttons, so it matches the final list. A button no longer in the list is
		// skipped.
		post(new Runnable() {
			@Override
			public void run() {
				int index = buttons != null ? buttons.indexOf(element) : -1;
				if (index >= 0)
					toggleb_(new ArrayList<>(Arrays.asList(new String[]{"" + index})));
			}
		});
	}

	/**
	 * Filters a list in place and copies override keys. Entries for which shouldRemoveElement is
	 * true are removed after the loop. Toggle buttons whose favorite or form value is already set
	 * are scheduled to toggle. Keys starting with "and", and on tablets "pad", are copied under
	 * the name without that three-letter prefix. A null list is ignored.
	 */
	private void processTagsArray(ArrayList<HashMap<String, Object>> uelements){
		if (uelements != null){
			ArrayList<HashMap<String, Object>> toRemove = new ArrayList<>();
			// The secured "datastore" bundle is read once per list. A missing bundle counts as
			// empty: every "sk" entry is then removed and no "nsk" entry is.
			HashMap<String, Object> dataStore = SecuredStorage.getSecuredBundle("datastore");
			
			if (dataStore == null){
				dataStore = new HashMap<>();
			}
			
			int i;
			
			for (i = 0; i < uelements.size(); i++) {
				HashMap<String, Object> element = uelements.get(i);
				
				//Schedule elements that should be removed
				if (shouldRemoveElement(element, dataStore)){
					// Removal waits until after the loop so the index-based loop stays valid.
					toRemove.add(element);
				}
				
				//Also check for properly initialized toggle buttons
				if (buttons != null && buttons.contains(element)){
					// "afavcat" marks a favorite toggle. It starts toggled when a favorite in that
					// category has the same itm as "afavitm" and either the same key as "afavkey"
					// or no stored key.
					if (element.containsKey("afavcat")){
						String categoryName = "appc_favs" + getString(element, "afavcat");
						
						@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
						
						if (favs.size() > 0){
							for (int j = 0; j < favs.size(); j++){
								HashMap<String, Object> fv = favs.get(j);
								
								if (fv.get("itm") != null && element.get("afavitm") != null && getString(fv, "itm").equals(getString(element, "afavitm"))){
									
									if ((fv.get("appc_favs_key") != null && element.get("afavkey") != null && getString(fv, "appc_favs_key").equals(getString(element, "afavkey"))) || fv.get("appc_favs_key") == null ){
										toggleWhenPlaced(element);
									}
								}
							}
						}
					} else if (element.containsKey("aformgid") && element.containsKey("aformkey")) {
						HashMap<String, Object> gidData = UtilitiesClass.dataForForm(getString(element, "aformgid"));
						
						if (getVarValueString(gidData, gidData, getString(element, "aformkey"), "").length()  > 0){
							toggleWhenPlaced(element);
						}
					}
				}
				
				//Find tags with and***
				HashMap<String, Object> elementTemp = new HashMap<>(element);
				
				// Iterates a copy, so writing into element does not disturb the iteration.
				// Example: "andt" = "Hi" sets "t" = "Hi", replacing the plain value.
				for (String key: elementTemp.keySet()){
					if (key.startsWith("and")){
						element.put(key.substring(3, key.length()), elementTemp.get(key));
					}
				}
				
				//Find tags with pad***
				if (GlobalSettings.deviceIsTablet){
					// On tablets "pad" keys are copied after "and" keys, so for the same base key
					// the pad value wins. Both passes read the copy taken before either ran.
					for (String key: elementTemp.keySet()){
						if (key.startsWith("pad")){
							element.put(key.substring(3, key.length()), elementTemp.get(key));
						}
					}
				}
			}
			
			//Remove all elements scheduled for removal
			for (i = 0; i < toRemove.size(); i++){
				uelements.remove(toRemove.get(i));
			}
		}
	}
	
	/**
	 * Applies overrides to configs, then filters the buttons, elements, menu entries and action
	 * lists. configs gets its "and" keys copied and, on tablets, every key containing "pad" except
	 * "padvt", with the first three characters cut off.
	 */
	private void processTags(){
		//Find tags with and***
		if (configs != null) {
			HashMap<String, Object> cfgTemp = new HashMap<>(configs);
			
			for (String key : cfgTemp.keySet()) {
				if (key.startsWith("and")) {
					configs.put(key.substring(3, key.length()), cfgTemp.get(key));
				}
			}
		}
		
		if (GlobalSettings.deviceIsTablet && configs != null){
			HashMap<String, Object> cfgTemp = new HashMap<>(configs);
			
			for (String key: cfgTemp.keySet()){
				if (key.contains("pad") && !key.equals("padvt")){
					configs.put(key.substring(3, key.length()), cfgTemp.get(key));
				}
			}
		}
		
		//Process properties from arrays
		processTagsArray(buttons);
		processTagsArray(elements);
		// listPosition is the index in the filtered elements, as selectedItem is used to index them.
		for (int i = 0; elements != null && i < elements.size(); i++) {
			elements.get(i).put("listPosition", i);
		}
		// Menu entries and action lists go through the same filters, so tags can also hide
		// actions.
		processTagsArray(menuElements);
		processTagsArray(hiddenActions);
		processTagsArray(visibleActions);
		processTagsArray(launchActions);
		processTagsArray(timelineActions);
	}
	//endregion

    public void configureView() {
        // First-run only: name the view, register it in activeViews, run its queued actions and
        // read "allowback". Later calls go straight to the config-driven parts.
        if (firstRun) {
            //configure start
            configureStarted();
            // avi comes from configs or, failing that, the current time in ms. The generated value
            // is written back to configs, which search and advsearch later read.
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

            // Queued actions under avi take precedence; those under navz run only when avi has
            // none. Each list is removed from the queue before it runs.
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
        // The close button goes on the left as a bordered "Cancel" that runs closeModal.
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
        // A split master deeper than the first stack entry gets a left bordered Back button that
        // pops to the widget parent's avi, unless a left button is already there.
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
        // Runs after the generated buttons are added, so they pass through the same filters.
        processTags();
        // orientation is set
        if (widgetParent == null && !GlobalSettings.startApp) {
            // Widgets and app start keep the current orientation settings. Otherwise "paa" and
            // "laa" default to the global settings.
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
            // Both orientations disallowed is treated as portrait only.
            if (!landscapeAllowed && !portraitAllowed) {
                portraitAllowed = true;
            }
            // The branches pair mode 0 with free rotation, 1 with landscape only and 2 with
            // portrait only. With rotation free, the current screen shape sets the landscape flag.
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
        // Background colour: "bc" wins; then "clear" = "yes" gives transparent; otherwise a full
        // screen is white and a widget transparent.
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
        // Chooses lbi or bi for the current orientation.
        currentbi = backgroundImage();
        // Rebuilds the JavaScript container on every call, replacing any earlier one.
        addScripts();
        // all of this should be executed only on first run
        if (firstRun) {
            // childView gets the R.id.childView id whenever initializeChild returns a view.
            childView = initializeChild();
            if (childView != null) {
                childView.setId(R.id.childView);
            }
            //do the launch actions
            if (launchActions != null) {
                for (int i = 0; i < launchActions.size(); i++) {
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(launchActions.get(i)), this);
                }
            }

            // configure video background
            if (configs.get("bv") != null) {
                this.setBackgroundColor(0);
                FrameLayout cover = new FrameLayout(parentActivity);
                cover.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (configs.get("bc") != null) {
                    cover.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));
                }
                //display video view
                vv = new VideoView(parentActivity);
                // An http URL streams directly. Any other value is an asset path, copied into the
                // internal files folder and played from there.
                if (configs.get("bv").toString().startsWith("http")) {
                    uri = Uri.parse(configs.get("bv").toString());
                    vv.setVideoURI(uri);
                } else {

                    String videofile = CoreGlobalSettings.getIntFilesDir() + configs
                            .get("bv");
                    // The copy happens only when the target file does not exist yet; later runs
                    // play the stored copy.
                    if (!(new File(videofile)).exists()) {
                        InputStream myInput = null;
                        OutputStream myOutput = null;
                        try {
                            File videoDir = (new File(videofile)).getParentFile();
                            if (videoDir != null) {
                                videoDir.mkdirs();
                            }
                            myInput = parentActivity.getAssets()
                                    .open(configs.get("bv").toString());
                            myOutput = new FileOutputStream(videofile);
                            // Copies in 1 KB chunks until read returns 0 or less.
                            byte buffer[] = new byte[1024];
                            int length;
                            while ((length = myInput.read(buffer)) > 0) {
                                myOutput.write(buffer, 0, length);

                            }
                            myOutput.flush();
                            myOutput.close();
                            myInput.close();
                            // Sets mode 666 on the copied file through a shell command before
                            // playing it.
                            Runtime.getRuntime().exec("chmod 666 " + videofile);
                            uri = Uri.parse(videofile);
                            vv.setVideoURI(uri);
                        } catch (Exception e) {
                            // A failure logs and shows a toast. The video view is still added,
                            // without a URI.
                            DebugClass.Log("ERROR: Could not copy the video");
                            Toast.makeText(parentActivity, "Video not found", Toast.LENGTH_SHORT).show();
                        } finally {
                            try { if (myOutput != null) myOutput.close(); } catch (IOException e) {}
                            try { if (myInput != null) myInput.close(); } catch (IOException e) {}
                        }

                    } else {
                        uri = Uri.parse(videofile);
                        vv.setVideoURI(uri);

                    }
                }
                vv.setHorizontalScrollBarEnabled(false);
                vv.setVerticalScrollBarEnabled(false);
                vv.setClickable(false);
                LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The video sits below the navigation bar, and above the toolbar when "tlv" is
                // "yes", otherwise above the tab bar when the tab bar shows.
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
                        // Seeks to the start and plays again on completion, so the background
                        // loops.
                        mp.seekTo(0);
                        mp.start();
                    }
                });
                this.addView(vv);
                this.addView(cover);
            } else {

                // Without a video, a background image fills the area between the navigation bar
                // and the toolbar or tab bar. It is requested at screen size and recorded in
                // imgsToLoad so it can be recycled and restored.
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

            // Only a full screen that keeps its navigation configs drives the shared tab bar;
            // "tbv" = "no" hides it.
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
            // Created even when there are no buttons, because addNavigationbarButtons and onResume
            // iterate it.
            navBarButtons = new ArrayList<HashMap<String, Object>>();
            // preprocess for nav bar
            if (buttons != null && buttons.size() > 0) {
                // Each button is marked enabled and sorted by "p". Positions other than ln, tn, rn
                // and t end up in neither list.
                toolBarButtons = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < buttons.size(); i++) {
                    HashMap<String, Object> tempButton = buttons.get(i);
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
                        // Toolbar text colour falls back from "tlt" to "nbt" to the default. The
                        // last argument is true when "tbv" is "yes" and a tab bar exists.
                        mMenu = new CustomMenu(parentActivity, this, parentActivity.getLayoutInflater(),
                                getVarValueString(configs, configs, "tli", null),
                                UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "tlt", getVarValueString(configs, configs, "nbt", "6e85a2"))),
                                getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null
                        );
                        loadMenuItems();
                        // Items are fitted to the widget width in pixels, or to the screen width
                        // for a full screen.
                        mMenu.fitItems((widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth()));
                        this.addView(mMenu.getToolbar());
                        // The toolbar is built even when "tlv" hides it, so tlv_ can show it
                        // later.
                        if (getVarValueString(configs, configs, "tlv", "no").equals("no")) {
                            mMenu.setVisibility(false);
                        }

                    }
                }
            }
            // The navigation bar is built only when "nbv" is "yes" (the default), the view is not
            // a menu bar child, and it keeps its navigation configs.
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
                    if (configs.get("nblw") != null) {
                        params = new RelativeLayout.LayoutParams(getVarValueIntegerRatio(configs, configs, "nblw", LayoutParams.MATCH_PARENT), LayoutParams.MATCH_PARENT);// full the child
                    } else {
                        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// full the child
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        navigationBarLogo.setLayoutParams(params);
                    }
                    if (configs.get("nblw") != null) {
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
                // Sets the bar height and background image for the current orientation, before the
                // button rows are added.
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
                // centerNavigation lies between the left and right rows, found through their ids.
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
                // "nbtl" makes the bar translucent: "cc" is appended to the first six hex digits
                // of "nbt". Example: "112233ff" becomes "112233cc".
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
                // With no centre buttons, the empty row is removed. When there is also no logo, a
                // single-line title from "title" is shown, using font "nbf", size "nbs", colour
                // "nbc" and alignment "nba".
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
                // A widget announces the navigation to its container with its navz, its title and
                // whether its back stack holds more than one view. Any error, such as a missing
                // back stack entry, is ignored.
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
        // These image flags are reread on every call, so a reconfiguration picks up changed
        // values.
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
        // Elements come from a local content source. When "lcst" names no known source, the method
        // returns here and skips everything below, including clearing firstRun.
        if (shouldLoadElements) {
            if ((cs = UtilitiesClass.getLocalCSOfType(getString(configs, "lcst"))) == null) {
                return;
            }
            // A favorites source requests the file again whenever favorites change.
            if (cs instanceof LCSFavorites) {
                registerForFavoritesChangedNotifications();
            }
            cs.delegate = this;
            cs.source = getVarValueString(configs, configs, "lcs", "");
            cs.params = getVarValueString(configs, configs, "lcspr", "");
            cs.templ = elementTemplate;
            cs.configs = configs;
            cs.elements = elements;
            // In this case setElementsAndContinue takes the retrieved elements, calls
            // configureChild and adds the child.
            cs.retrieve();
        } else {
            configureChild();
        }
        // Ads and child placement happen only on the first run, and only when initializeChild
        // returned a view.
        if (childView != null && firstRun) {
            //configure ads
            String provider = getVarValueString(configs, configs, "adn", GlobalSettings.adn);
            // Ads need "ad" = "yes", a provider other than empty or "none", and a global ad key. A
            // stored "dropads" bundle turns them off unless test mode is on.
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
            // The child's background is made transparent so the view's colour or image shows
            // through, except for web views.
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
                    // With a translucent bar the child fills the whole view under it. The bar and
                    // toolbar are then brought to the front so they draw over the child.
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
                    // Vertical edges: below the top ad or the navigation bar; above the bottom ad,
                    // the toolbar when "tlv" is "yes", or the tab bar. Example: a bottom ad with a
                    // navigation bar gives BELOW the title bar and ABOVE the ad.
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

                // "oa" sets the child's starting alpha at once, and currentAlpha remembers it for
                // setalpha_d_.
                if (getVarValueString(configs, configs, "oa", null) != null) {
                    currentAlpha = Float.valueOf(getString(configs, "oa"));
                    AlphaAnimation aa = new AlphaAnimation(0.0f, currentAlpha);
                    aa.setDuration(0);
                    aa.setFillAfter(true);
                    childView.startAnimation(aa);
                }
            }
        }
        // Runs the visible actions while firstRun is still true.
        refreshElements();
        if (GlobalSettings.startApp) {
            parentActivity.hideSplashScreen();
        }
        DebugClass.Log("We are at hide splash screen");
        // From here on, configureView redoes only the config-driven parts.
        firstRun = false;
        trackAnalytics();
        finalizeChildConfiguration();
        // A split master selects element 0, running its action together with genericAction.
        if (isSplitMaster) {
            select_(new ArrayList<String>(Arrays.asList("0")));
        }
    }

    /**
     * Called when the view is hidden. modal is true when a modal covers it, which keeps activeView
     * true. Pauses the script container, drops this view's queued actions, runs the hidden
     * actions, records the background time, hides the keyboard, stops video and map location
     * updates, and saves the orientation.
     */
    public void onPause(boolean modal) {

        // Called through reflection. Any exception, such as the method being absent, is ignored.
        if (functionsContainer != null) { try { WebView.class.getMethod("onPause").invoke(functionsContainer, (Object[]) null); } catch (Exception e) {}  }

        if (avi!=null) {

            GlobalSettings.queuedActions.remove(avi); // drop this view's queued actions

        }

        if (!modal) this.activeView=false;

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

        // Read back in onResume to decide whether viewRotated must run.
        lastSeenInLandscape = GlobalSettings.currentOrientationIsLandscape;

    }

    /**
     * Keeps the requests in imgsToLoad, so restoreImages can fetch the same images again.
     */
    public void recycleImages() {

        if (imgsToLoad != null) {

            for (Map.Entry<RoundedImageView, ImageManager.ImageRequest> img : imgsToLoad.entrySet()) {

                RoundedImageView imageView = img.getKey();
                ImageManager.ImageRequest imgreq = img.getValue();

                // For a request with a left cap, a TableLayout at index 0 of its background layout
                // is removed as well.
                if (imgreq.leftCap > 0 && imgreq.backgroundLayout.getChildAt(0) instanceof TableLayout) {
                    imgreq.backgroundLayout.removeViewAt(0);
                }

                if (imageView != null) {

                    if (imageView.getBackground() != null) {

                        // Clearing the callback detaches the drawable from the view before it is
                        // dropped.
                        imageView.getBackground().setCallback(null);
                        imageView.setBackgroundDrawable(null);

                    }

                    imageView.setImageBitmap(null);

                }

            }

        }

    } // release the bitmaps and backgrounds of the loaded images

    /**
     * Iterates a copy because eraseable requests are removed from imgsToLoad while they are
     * requested again.
     */
    public void restoreImages() {


        if (imgsToLoad != null) {

            HashMap<RoundedImageView, ImageManager.ImageRequest> temp = new HashMap<RoundedImageView, ImageManager.ImageRequest>(imgsToLoad);

            for (Map.Entry<RoundedImageView, ImageManager.ImageRequest> imgcnt : temp.entrySet()) {

                ImageManager.ImageRequest img = imgcnt.getValue();

                if (img.eraseable) imgsToLoad.remove(imgcnt.getKey());
                ImageManager.getInstance().getImage(img);

            }

        } // add images again


    }

    /**
     * Counterpart of onPause: resumes the script container and video, makes this the current view,
     * updates the orientation and the tab bar, restarts map location, does the background-return
     * work, refits the bars, reloads when the favorite flag is set, and runs a scheduled action
     * once.
     */
    public void onResume() {

        if (functionsContainer != null) { try { WebView.class.getMethod("onResume").invoke(functionsContainer, (Object[]) null); } catch (Exception e) {}  }

        this.activeView=true;

        DebugClass.Log("We are onResume");

        // The URI is set again before start, so playback can restart after stopPlayback.
        if (vv != null) {
            vv.setVideoURI(uri);
            vv.start();
        }

        GlobalSettings.currentView = this;

        if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) { // track in a global variable, in the views use this variable to determine new orientation
            GlobalSettings.currentOrientationIsLandscape = true;
        }
        else {
            GlobalSettings.currentOrientationIsLandscape = false;
        }

        // While music is loading, playing or paused, the navigation buttons are rebuilt. The
        // rebuild adds the equalizer button only for loading or playing.
        if (navigationBarLayout != null) {
            if (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing || GlobalSettings.mediaController.mState == MusicService.State.Paused) {
                toggleEQWButton();
            }
        }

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

            // A view that has not received its configs yet skips the refresh, analytics and
            // visible actions.
            if (configs != null) {

                exitBackground(); // running background actions when coming back

            }
        }


        // Repeats the orientation rules of configureView, so returning to this view restores its
        // own allowed orientations.
        if (widgetParent == null && configs != null) { // if it is a widget, we do not have to deal with orientation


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
                GlobalSettings.currentOrientationIsLandscape = true;
                UtilitiesClass.setOrientation(parentActivity, 1);
            }
            else if (!landscapeAllowed) { // portrait only
                GlobalSettings.currentOrientationIsLandscape = false;
                UtilitiesClass.setOrientation(parentActivity, 2);
            }

        }

        if (navigationBarLayout != null && lastSeenInLandscape != GlobalSettings.currentOrientationIsLandscape) viewRotated(); // rotate only if needed

        if (GlobalSettings.tabBarView != null) GlobalSettings.tabBarView.fitTabs();

        if (mMenu != null) {

            mMenu.fitItems(widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth());

        }

        // The flag is static and is not cleared here, so every view that resumes after it was set
        // calls reloadData.
        if(shouldReloadOnAppear) {this.reloadData();}

        // The scheduled action is unset before it runs, so it runs only once.
        HashMap<String, Object> smartAction = parentActivity.getScheduledAction();
        if (smartAction != null) {
            parentActivity.unsetScheduledAction();
            ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction), this);
        }

    }

    /**
     * Copies "pad" keys onto their base names in configs, elements and buttons. Unlike
     * processTags, keys are matched with contains and there is no tablet check; only configs skips
     * "padvt". Example: "padw" = "300" sets "w" = "300".
     */
    public void replacePadSettings() {

        if (configs != null) {

            HashMap<String, Object> cfgTemp = new HashMap<String, Object>(configs);
            for (String key : cfgTemp.keySet()) {
                if (key.contains("pad") && !key.equals("padvt")) {
                    configs.put(key.substring(3, key.length()), cfgTemp.get(key));
                }
            }

        }

        if (elements != null) {

            for (HashMap<String, Object> element : elements) {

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

    /**
     * Called when a request fails: records the error and shows the offline page.
     */
    @Override
    public void failed(RequestResponse error) {

        this.networkError = true;
        networkUnavailable();

    }

    /**
     * Only on the first run, so a failed refresh leaves loaded content in place. Builds a
     * scrollable white page with a clock image and two lines of text, keeps the tab bar and
     * toolbar shown and fitted, and hides the splash screen during app start.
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

            // The clock image is read through ImageUtilities.getLocal and set directly as a
            // bitmap.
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

            if (splashScreen!=null) splashScreen.bringToFront();

        }

    }

    /**
     * Sorts ascending in place with a bubble sort and returns the same list; null gives null. Each
     * pass ends one place earlier because the largest remaining value has reached the end.
     * Example: [3,1,2] becomes [1,3,2] and then [1,2,3] in the first pass.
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
                        // Removing index i shifts the next value into i; the remove-and-add at i
                        // leaves it there, and the old value goes in after it, which swaps the
                        // pair.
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
     * Looks the key up in hash first, then in configs, and returns default_value when neither
     * holds a non-null value. Values become strings through toString. The same map passed twice is
     * checked once; a null map returns the default.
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
     * Like getVarValueString but, in landscape, tries "l" + key before the plain key, checking
     * hash and then configs for each. Example: key "w" in landscape tries hash "lw", configs "lw",
     * hash "w", configs "w". Both maps must be non-null.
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
     * Returns the entry from GlobalSettings.localeStrings, or the input itself when there is no
     * table or no entry for it.
     */
    public static String localizedString(String string) {

        if (GlobalSettings.localeStrings != null && GlobalSettings.localeStrings.get(string) != null) {

            return GlobalSettings.localeStrings.get(string).toString();

        }

        return string;

    } // retrieve localized string

    /**
     * Resolves the value as getVarValueString does and then localizes it. The default goes through
     * localizedString as well. Both maps must be non-null.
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
     * Splits the resolved value on "::", keeping empty parts. Returns null when there is no value
     * and the default is null. Example: "a::b::" gives ["a", "b", ""].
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
     * Same lookup and split as getVarArrayString, with each part passed through localizedString.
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
     * Splits on "::", drops empty parts and parses each with Integer.parseInt. Example: "10::::30"
     * gives [10, 30]; a part such as "1.5" throws NumberFormatException. No value and a null
     * default give null.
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

    /**
     * Resolves like getVarValueString and parses with getInteger, so "12.6" gives 13 and a blank
     * value gives the default.
     */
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
     * Landscape-first lookup as in getVarValueStringLandscape, parsed with getInteger.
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

    /**
     * Parses the resolved value with getFloat. A blank value gives the default; text that is not a
     * number throws.
     */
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
     * The resolved integer, or the default, multiplied by GlobalSettings.ratioForImages and
     * rounded. Example: "20" with a ratio of 1.5 gives 30. The default is scaled as well.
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
     * Landscape-first lookup, scaled by ratioForImages in both orientations.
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
     * The scale follows GlobalSettings.currentOrientationIsLandscape: ratioForImagesLandscape in
     * landscape and ratioForImages otherwise.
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
     * Parses a decimal string first, so "7.5" with a ratio of 2 gives 15.
     */
    public static int getIntegerRatio(String value) {

        return Math.round(Float.parseFloat(value) * GlobalSettings.ratioForImages);

    }

    public static int getIntegerRatio(int value) {

        return Math.round(value * GlobalSettings.ratioForImages);

    }

    /**
     * Chooses the scale by the current orientation flag, like the five-argument
     * getVarValueIntegerRatio.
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
     * The key must be present: a missing key throws NullPointerException.
     */
    public static String getString(HashMap<String, Object> hash, String text) {

        return hash.get(text).toString();

    }

    public static int getInteger(HashMap<String, Object> hash, String text) {

        return getInteger(hash, text, 0);

    }

    /**
     * Trims, parses as a float and rounds, so " 2.5 " gives 3 and "-2.5" gives -2. An empty string
     * gives the default; a missing key or text that is not a number throws.
     */
    public static int getInteger(HashMap<String, Object> hash, String text, int default_value) {

        String temp = hash.get(text).toString().trim();

        return temp.length()>0 ? Math.round(Float.parseFloat(temp)) : default_value;

    }

    public static float getFloat(HashMap<String, Object> hash, String text) {

        return getFloat(hash, text, 0);

    }

    /**
     * Trims and parses as a float. An empty string gives the default; a missing key or text that
     * is not a number throws.
     */
    public static float getFloat(HashMap<String, Object> hash, String text, float default_value) {

        String temp = hash.get(text).toString().trim();

        return temp.length()>0 ? Float.parseFloat(temp) : default_value;

    }

    public GenericViewController grabParent() {

        return parent != null ? parent : null;

    }

    public void addNavigationbarButtons()
    {
        // Builds one touchable layout per navigation button: an image button when "i" is set,
        // otherwise a text button when "t" is set. Each is styled as grouped, bordered ("br") or
        // plain, tagged with its dictionary and a fresh id, and added to the left, centre or right
        // row by "p". navigationBarLayout and the three rows must already exist.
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
                        button.setId(android.R.id.icon);

                        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                        );

                        button.setLayoutParams(param2);
                        // Minimum size from "h" and "w", scaled by the image ratio; 0 when absent.
                        button.setMinimumHeight(getVarValueIntegerRatio(tempButton, tempButton, "h", 0));
                        button.setMinimumWidth(getVarValueIntegerRatio(tempButton, tempButton, "w", 0));

                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        imgreq.url = tempButton.get("i").toString();
                        imgreq.imageView = button;
                        imgreq.screenRatio = true;
                        imgreq.width = getVarValueIntegerRatio(tempButton, tempButton, "w", -1);
                        imgreq.height = getVarValueIntegerRatio(tempButton, tempButton, "h", -1);
                        imgreq.contentMode = getVarValueString(tempButton, tempButton, "icm", "c");
                        // Once the bitmap arrives, the button's layout is widened to fit the image
                        // at 80% of the bar height plus 10 pixels. Example: bar 88 and image 60x30
                        // give 70*60/30 + 10 = 150.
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

                        // Grouped buttons draw a two-colour vertical gradient with a black 2-pixel
                        // stroke. "groupedType" rounds all corners ("single"), the left ones
                        // ("first") or the right ones ("last"); other values leave square corners.
                        if(tempButton.get("groupedType")!=null) // Grouped Button
                        {
                            final String groupedType = getString(tempButton, "groupedType");
                            final String mom = (String) tempButton.get("mom");

                            int tempButtonColor;
                            if(tempButton.get("tc")!=null) // Individual Color
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else // Global Color
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));

                            // The second colour contrasts with the first. CompareBrightnessColor
                            // decides which of the two becomes buttonColor, the top of the
                            // released gradient.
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

                            // "sel" = "yes" starts the button in the pressed look, with the
                            // colours reversed.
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

                                        // Pressing reverses the gradient while the button is
                                        // enabled.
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
                                        // On release a momentary button ("mom" missing or "yes")
                                        // returns to the released look. A disabled button ignores
                                        // press and release.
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


                                                // The action comes from the dictionary stored under
                                                // R.id.listItem, which is this same tempButton map.
                                                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    // Returning true for every event keeps the rest of the gesture
                                    // coming to this listener.
                                    return true;
                                }
                            });
                        }
                        else if(getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) // Browser button
                        {
                            // Bordered buttons use a rounded gradient with the same colour
                            // pairing, padded 10 by 5.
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
                                                // Each release flips "toggled". From off with "a"
                                                // set it turns on and shows the "ai" icon and "t"
                                                // title; from on with "aa" set it turns off and
                                                // shows "i" and "at". Turned on, the main action
                                                // runs; off, the "a"-prefixed alternative runs.
                                                // Without "aa", a button stays on and runs its main
                                                // action every time.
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

                                                // After the state change the released gradient is
                                                // restored.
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
                        else // Normal Navigation button
                        {
                            // Plain buttons have no background and react only on release, with the
                            // same toggle rules as bordered buttons.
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
                        // Text buttons centre a white label of size 14, padded 5, inside their
                        // layout. Styling then follows the same grouped, bordered or plain rules
                        // as image buttons, swapping titles only.
                        buttonLayout = new RelativeLayout(parentActivity);

                        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        param2.addRule(RelativeLayout.CENTER_IN_PARENT);

                        buttonLayout.setLayoutParams(param2);

                        TextViewCustomFont button = new TextViewCustomFont(parentActivity);
                        button.setId(android.R.id.text1);

                        RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        param21.addRule(RelativeLayout.CENTER_IN_PARENT);

                        button.setLayoutParams(param21);
                        button.setPadding(5,5,5,5);
                        button.setCustomText(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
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

                    // Only buttons that got a layout are placed; a button with neither "i" nor "t"
                    // is skipped.
                    if(buttonLayout!=null)
                    {
                        // Each placed button is 80% of the bar height tall. It gets a new resource
                        // id, stored as "buttonID", as its view id and as its plain tag (which
                        // findViewWithTag uses), and its dictionary under R.id.listItem. Icon
                        // buttons also get "pd" as left and right margins.
                        if(tempButton.get("p").toString().equals("ln")) // Left navigation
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

        // While music is loading or playing, an animated equalizer button that runs the "tmp"
        // action is appended to the right row, followed by a 5-unit spacer. Its icon is a square
        // of 60% of the bar height.
        if(GlobalSettings.mediaController!=null&&(GlobalSettings.mediaController.mState == MusicService.State.Loading||GlobalSettings.mediaController.mState == MusicService.State.Playing)&&navigationBarLayout!=null)
        {
            final HashMap<String, Object> tempButton = new HashMap<>();

            tempButton.put("a", "tmp");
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

            // Started in a posted runnable, once the view is attached.
            eqw.post(new Runnable() {
                @Override
                public void run() {
                    anim.start();
                }
            });

            eqw.setId(android.R.id.icon);

            RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams((int) (navigationBarLayout.getLayoutParams().height * 0.6), (int) (navigationBarLayout.getLayoutParams().height * 0.6)
            );

            param21.addRule(RelativeLayout.CENTER_IN_PARENT);

            eqw.setLayoutParams(param21);
            eqw.setPadding(5,5,5,5);

            buttonLayout.addView(eqw);

            buttonLayout.setTag(R.id.listItem, tempButton);
            buttonLayout.setTag(tempButton);

            buttonLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                }
            });

            rightNavigation.addView(buttonLayout);

            View separator = new View(parentActivity);
            separator.setLayoutParams(new LayoutParams(getIntegerRatio(5), LayoutParams.FILL_PARENT));
            rightNavigation.addView(separator);
        }
    }

    /**
     * Final teardown: runs onPause(false), releases the background image, stops the timeline,
     * removes every child, unregisters the favorites receiver and drops references to parents,
     * video and images.
     */
    public void onStop() {
        onPause(false);

        childView = null;

        if (this.findViewById(R.id.backgroundImage) != null) {
            RoundedImageView bi = (RoundedImageView) this.findViewById(R.id.backgroundImage);
            if (bi.getBackground() != null) {
                bi.getBackground().setCallback(null);
                bi.setBackgroundDrawable(null);
            }
            bi.setImageBitmap(null);
        }

        vv = null;
        parent = null;
        widgetParent = null;
        genericAction = null;
        if (timelineExecutor != null)
            timelineExecutor.stop();
        timelineExecutor = null;
        removeAllViews();
        // The receiver field is then set to null, so registerForFavoritesChangedNotifications does
        // nothing afterwards.
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
        favoritesChangedNotifications = null;
        if (imgsToLoad != null) {
            imgsToLoad.clear();
            imgsToLoad = null;
        }
    }


    /**
     * Recomputes the landscape flag from the screen size, resizes the navigation bar, swaps in the
     * background image for the new orientation, refits the audio player, tab bar and toolbar, and
     * runs the "port" or "land" alternative action from configs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
            GlobalSettings.currentOrientationIsLandscape = true;
        } else {
            GlobalSettings.currentOrientationIsLandscape = false;

        }

        if (navigationBarLayout != null)
            viewRotated();

        String backgroundImage = backgroundImage();
        // backgroundImage returns the bi or lbi field itself, so this reference check catches a
        // switch between the two.
        if (backgroundImage != null && backgroundImage != currentbi) {
            currentbi = backgroundImage;
            if (this.findViewById(R.id.backgroundImage) != null)
                this.removeView(this.findViewById(R.id.backgroundImage));

            RoundedImageView imageView = new RoundedImageView(parentActivity);
            imageView.setId(R.id.backgroundImage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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

            // Inserted at index 0, so it draws behind the other children.
            this.addView(imageView, 0);
        }
        if (GlobalSettings.audioManager != null && GlobalSettings.audioManager.isShowing()) {
            GlobalSettings.audioManager.resizeFit();
        }

        if (!GlobalSettings.currentOrientationIsLandscape) {
            // look for an alternative portrait action
            Action porta = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "port");
            if (porta != null)
                ActionManager.getInstance().performAction(porta, this);

        } else
        {
            // look for an alternative landscape action
            Action landa = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "land");
            if (landa != null)
                ActionManager.getInstance().performAction(landa, this);
        }


        if (GlobalSettings.tabBarView != null)
            GlobalSettings.tabBarView.fitTabs();

        if (mMenu != null)
            mMenu.fitItems(widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, this.scaleHorizontally) : UtilitiesClass.getWidth());


    }

    /**
     * Sets the bar height to 38 dp in landscape on phones and to 44 dp otherwise. It then replaces
     * the bar's background image with the variant for the current orientation. navigationBarLayout
     * must exist.
     */
    public void viewRotated() {
        int height = GlobalSettings.currentOrientationIsLandscape && !GlobalSettings.deviceIsTablet ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, parentActivity.getResources().getDisplayMetrics()) : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, parentActivity.getResources().getDisplayMetrics());
        navigationBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // In landscape the image key is "nbil" and in portrait "nbi"; opsuffix gives the
                // other one, used when the first is missing.
                String suffix = GlobalSettings.currentOrientationIsLandscape ? "l" : "";
                String opsuffix = !GlobalSettings.currentOrientationIsLandscape ? "l" : "";


                // The previous image is removed and its drawables released before the new one is
                // made.
                if (navigationBarImage != null) {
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

                // A non-zero cap value ("nbic" or "nbilc", with the same fallback) becomes the
                // left cap of a stretched image with no top cap. Without it the image uses content
                // mode "stf". Example: "nbic" = 12 in portrait sets leftCap 12.
                if (GenericViewController.getVarValueInteger(configs, configs, "nbi" + suffix + "c", GenericViewController.getVarValueInteger(configs, configs, "nbi" + opsuffix + "c", 0)) != 0) {
                    imgreq.leftCap = GenericViewController.getVarValueInteger(configs, configs, "nbi" + suffix + "c", GenericViewController.getVarValueInteger(configs, configs, "nbi" + opsuffix + "c", 0));
                    imgreq.topCap = 0;

                } else {
                    imgreq.contentMode = "stf";
                }

                ImageManager.getInstance().getImage(imgreq);

                // Alpha 190 of 255 when the bar is translucent.
                if (GenericViewController.getVarValueString(configs, configs, "nbtl", "no").equals("yes"))
                    navigationBarImage.setAlpha(190);


                // At index 0 so the buttons and title draw over it; the whole bar is then raised
                // above the view's other children.
                navigationBarLayout.addView(navigationBarImage, 0);
                navigationBarLayout.bringToFront();


            }
        });
    }

    /**
     * Builds one menu item per toolbar button with its caption, icon, border and colour. Ids start
     * at 1, and MenuItemSelectedEvent maps id - 1 back to the button.
     */
    private void loadMenuItems() {
        toolBarMenuItems = new ArrayList<>();
        for (int i = 0; i < toolBarButtons.size(); i++) {
            HashMap<String, Object> tempButton = toolBarButtons.get(i);
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(GenericViewController.getVarValueLocalizedString(tempButton, tempButton, "t", ""));
            cmi.setImageLink(GenericViewController.getVarValueString(tempButton, tempButton, "i", null));
            cmi.setBordered(GenericViewController.getVarValueString(tempButton, tempButton, "br", "no"));
            cmi.setBackgroundColor(GenericViewController.getVarValueString(tempButton, tempButton, "tc", GenericViewController.getVarValueString(configs, configs, "nbt", "6e85a2")));
            cmi.setId(i + 1);
            toolBarMenuItems.add(cmi);
        }
        mMenu.setMenuItems(toolBarMenuItems);

    }

    /**
     * Runs the toolbar button whose index is the selected item's id minus one.
     */
    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) toolBarButtons.get(selection.getId() - 1)), this);
    }

    /**
     * Toggles button number args[0] of the buttons list. Only ungrouped buttons with an "ai" icon
     * change. Turning on shows "ai" and "at", turning off shows "i" and "t". A bordered button
     * gets its released gradient again. Then the main action runs when toggled on, and the
     * "a"-prefixed alternative when off.
     */
    public void toggleb_(ArrayList<String> args) {
        // An index past the last button is only logged.
        if (Integer.parseInt(args.get(0)) > buttons.size() - 1) {
            DebugClass.Log("Invalid button index!");
            return;
        }

        HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
        if (tempButton.get("groupedType") == null) {
            if (tempButton.get("ai") != null) {

                // The layout is found through the "buttonID" set in addNavigationbarButtons.
                RelativeLayout butLayTemp = (RelativeLayout) navigationBarLayout.findViewById(getInteger(tempButton, "buttonID"));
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

                    if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                        buttonColor = tempButtonColor;
                        alternateButtonColor = tempAlternateButtonColor;
                    } else {
                        buttonColor = tempAlternateButtonColor;
                        alternateButtonColor = tempButtonColor;
                    }

                    GradientDrawable background2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonColor, alternateButtonColor});
                    background2.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                    background2.setStroke(2, Color.BLACK);
                    butLayTemp.setBackgroundDrawable(background2);
                }

                if (getString(tempButton, "toggled").equals("true")) {
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(tempButton), this);
                } else {
                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(tempButton, "a"), this);
                }
            }
        }

    }

    /**
     * Brings button args[0] to state args[1] ("1" on, "0" off) by calling toggleb_ only when the
     * state differs. Example: toggled "true" with "0" toggles off; with "1" it does nothing.
     */
    public void setb_ts_(ArrayList<String> args) {
        if (Integer.parseInt(args.get(0)) > buttons.size() - 1) {
            DebugClass.Log("Invalid button index!");
            return;
        }

        HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
        if (GenericViewController.getVarValueString(tempButton, tempButton, "toggled", "false").equals("true") && args.get(1).equals("0") || GenericViewController.getVarValueString(tempButton, tempButton, "toggled", "false").equals("false") && args.get(1).equals("1")) {
            toggleb_(args);
        }
    }

    /**
     * Disables every button whose action "a" equals buttonName. Toolbar items are marked and
     * refreshed. Navigation buttons get a grey icon and grey text and "enabled" = "false", which
     * their touch handlers check.
     */
    public void addDisable(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i < toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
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
                    // The button is searched by its id tag in the left row, then the centre, then
                    // the right.
                    if (leftNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) leftNavigation.findViewWithTag(buttonID);
                    } else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) {
                        button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(buttonID);
                    } else {
                        button = (RelativeLayout) rightNavigation.findViewWithTag(buttonID);
                    }
                    // LightingColorFilter multiplies by zero and adds 0x999999, so the icon turns
                    // flat grey.
                    if (button.findViewById(android.R.id.icon) != null) {
                        ((RoundedImageView) button.findViewById(android.R.id.icon)).setColorFilter(null);
                        ((RoundedImageView) button.findViewById(android.R.id.icon)).setColorFilter(new LightingColorFilter(0x000000, 0x999999));

                    }
                    if (button.findViewById(android.R.id.text1) != null) {
                        ((TextViewCustomFont) button.findViewById(android.R.id.text1)).setTextColor(Color.GRAY);
                    }

                    tempButton.put("enabled", "false");
                }
            }
        }
    }

    /**
     * Reverses addDisable. Toolbar items are refreshed, and navigation buttons get back their
     * "nbc" text colour and "enabled" = "true".
     */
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
                    // The SRC_ATOP filter with colour 0x000000 has zero alpha, so the icon draws
                    // unchanged.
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

    /**
     * Shows the swap caption "t2" and icon "i2" on matching buttons and marks navigation buttons
     * "swapped". cmi.addSwap runs for every toolbar item, while caption and icon change only on
     * the matching one.
     */
    public void addSwap(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i < toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);
                if (GenericViewController.getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {

                    cmi.setCaption(GenericViewController.getVarValueString(tempButton, tempButton, "t2", ""));
                    cmi.setImageLink(GenericViewController.getVarValueString(tempButton, tempButton, "i2", null));
                }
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

                    tempButton.put("swapped", "true");
                }
            }
        }
    }

	/**
	 * Restores "t" and "i" on matching buttons and sets "swapped" to "false". Like addSwap, it
	 * calls removeSwap on every toolbar item. navBarButtons must not be null.
	 */
	public void removeSwap(String buttonName)
	{
		if ((toolBarButtons != null) && (toolBarMenuItems != null))
		{
			for(int i = 0; i < toolBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = toolBarButtons.get(i);
				CustomMenuItem cmi = toolBarMenuItems.get(i);

				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
					cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));
				}
				cmi.removeSwap();
			}
		}

		for(int i = 0; i < navBarButtons.size(); i++)
		{
			HashMap<String, Object> tempButton = navBarButtons.get(i);

			if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
			{
				int buttonID = getInteger(tempButton, "buttonID");
				
				RelativeLayout button;
				
				if(leftNavigation.findViewWithTag(buttonID) != null)
					button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
				else if(centerInCenterNavigation.findViewWithTag(buttonID) != null)
					button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
				else
					button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
				
				if(button.findViewById(android.R.id.icon) != null)
					if(tempButton.get("i") != null)
						ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView)button.findViewById(android.R.id.icon), true));
					
				if(button.findViewById(android.R.id.text1) != null)
					if(tempButton.get("t") != null)
						((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
					
				tempButton.put("swapped", "false");

			}
		}
	}

    /**
     * Flips between the normal and the swapped caption and icon. On the toolbar the item's own
     * swap state decides; navigation buttons use their "swapped" key, which is "false" by default.
     */
    public void toggleSwap(String buttonName)
    {
        if ((toolBarButtons != null) && (toolBarMenuItems != null))
        {
            for(int i = 0; i < toolBarButtons.size(); i++)
            {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);

                if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
                {
                    if(cmi.getSwapState())
                    {
                        cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
                        cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));
                        cmi.removeSwap();
                    }
                    else
                    {
                        cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t2", ""));
                        cmi.setImageLink(getVarValueString(tempButton, tempButton, "i2", null));
                        cmi.addSwap();
                    }
                }
            }
        }

        for(int i = 0; i < navBarButtons.size(); i++)
        {
            HashMap<String, Object> tempButton = navBarButtons.get(i);

            if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
            {
                int buttonID = getInteger(tempButton, "buttonID");

                RelativeLayout button;

                if(leftNavigation.findViewWithTag(buttonID) != null)
                    button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
                else if(centerInCenterNavigation.findViewWithTag(buttonID) != null)
                    button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
                else
                    button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);

                if(getVarValueString(tempButton, tempButton, "swapped", "false").equals("false"))
                {
                    if(button.findViewById(android.R.id.icon) != null)
                        if(tempButton.get("i2") != null)
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i2").toString(), (RoundedImageView)button.findViewById(android.R.id.icon), true));

                    if(button.findViewById(android.R.id.text1) != null)
                        if(tempButton.get("t2") != null)
                            ((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t2").toString()));

                    tempButton.put("swapped", "true");
                }
                else
                {
                    if(button.findViewById(android.R.id.icon) != null)
                        if(tempButton.get("i") != null)
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView)button.findViewById(android.R.id.icon), true));

                    if(button.findViewById(android.R.id.text1) != null)
                        if(tempButton.get("t") != null)
                            ((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));

                    tempButton.put("swapped", "false");
                }

            }
        }

    }

	/**
	 * Returns the element at i, or null when i is outside the list. elements must not be null.
	 */
	public HashMap<String, Object> getElement(int i)
    {
		HashMap<String, Object> result = null;
    	
    	if((i >= 0) && (i <= elements.size() - 1))
    		result = elements.get(i);
    	
    	return result;
    }
    
    /**
     * Checked by navigateWithArguments only when configs has "validate" = "yes".
     */
    public boolean shouldStartNavigation()
    {
    	return true;
    }
    
	/**
	 * Does nothing when no title view was built, as with a logo or centre buttons.
	 */
	public void setNavigationBarTitle(String navigationBarTitle)
	{
		if (this.navigationBarTitle != null)
			this.navigationBarTitle.setCustomText(navigationBarTitle);
	}

    /**
     * Navigation with the hud left as the request's default.
     */
    public void navigateWithArguments(ArrayList<String> arguments, boolean locationData, boolean secureDataPacked, int instruction)
    {
        navigateWithArguments(arguments, locationData, secureDataPacked, instruction, false);
    }

	/**
	 * Opens a new screen. Arguments: [0] parameter file, [1] data, [2] form id whose data is
	 * merged (else the view's "gid"), [3] animation, [4] location accuracy, and [6] hud text when
	 * exactly seven are given. A new NavigatorController then pushes, shows modally, replaces or
	 * replaces all, by instruction.
	 */
	public void navigateWithArguments(ArrayList<String> arguments, boolean locationData, boolean secureDataPacked, int instruction, boolean quiet)
    {
        if ((!getVarValueString(configs, configs, "validate", "no").equals("yes")) || shouldStartNavigation())
        {
            if(arguments.size() == 0)
                DebugClass.Log("No navigation URL given!");
            else
            {
                String paramsXml = arguments.get(0);

                HashMap<String, Object> data = new HashMap<String, Object>();

                if((arguments.size() > 1) && (arguments.get(1) != null))
                    data.put("data", arguments.get(1));

                // Argument [2] takes precedence over this view's own "gid" form.
                if((arguments.size() > 2) && (arguments.get(2) != null))
                    data.putAll(UtilitiesClass.dataForForm(arguments.get(2)));
                else if(configs.get("gid") != null)
                    data.putAll(UtilitiesClass.dataForForm(getString(configs, "gid")));

                // Adds the view size and this view's avi as referrer, unless GET requests are
                // forced.
                if (!CoreGlobalSettings.getForceGetRequests())
                {
                    data.put("view-width", width);
                    data.put("view-height", height);

                    if (avi != null)
                        data.put("referrer", avi);
                }

                // Merges the whole secured "datastore" bundle when secure data is requested.
                if(secureDataPacked)
                {
                    HashMap<String, Object> secureStorage = SecuredStorage.getSecuredBundle("datastore");

                    if(secureStorage != null)
                        data.putAll(secureStorage);
                }

                // An empty map is sent as no data.
                if(data.size() == 0)
                    data = null;

                NavigatorController nav = new NavigatorController(parentActivity);

                DataRequest request = new DataRequest(paramsXml, nav, localizedString("Loading"));

                if(dispatch != null)
                    request.dispatch = dispatch;

                request.data = data;

                request.sendLocation = locationData;
                // Accuracy defaults to "1" when no fifth argument is given.
                request.accuracy = UtilitiesClass.getAccuracy((arguments.size() > 4) && (arguments.get(4) != null) ? arguments.get(4) : "1");

                request.hudText = arguments.size() == 7 ? arguments.get(6) : "Loading";

                // A quiet navigation shows only a spinner hud.
                if(quiet)
                    request.hud = DataRequest.APSHudType.kAPSHudTypeSpinner;

                nav.animation = arguments.size() > 3 ? arguments.get(3) : null;
                nav.request = request;
                nav.delegate = this;

                // delegate navigation to the nearest ancestor that has a navz set
                if (navz.equals(""))
                {
                    // Walks up the parents until one has a non-empty navz. If none has one, this
                    // view stays the delegate.
                    GenericViewController navzParent = ((GenericViewController) nav.delegate).parent;

                    while (navzParent != null)
                    {
                        if (navzParent.navz.equals(""))
                            navzParent = navzParent.parent;
                        else
                        {
                            nav.delegate = navzParent;
                            break;
                        }
                    }

                }

                nav.isModal = isModal;

                // Instructions other than the four known types build the request but navigate
                // nowhere.
                switch (instruction)
                {
                    case NavigatorController.kAPSNavigationTypePush:
                        nav.navigate();
                        break;

                    case NavigatorController.kAPSNavigationTypeModal:
                        nav.modal();
                        break;

                    case NavigatorController.kAPSNavigationTypeReplace:
                        nav.replace();
                        break;

                    case NavigatorController.kAPSNavigationTypeReplaceAll:
                        nav.replaceAll();
                        break;

                    default:
                        break;
                }

            }
        }
    }

	/**
	 * The arguments are ignored; the activity closes its modal.
	 */
	public void closeModal(final ArrayList<String> arguments)
	{
		parentActivity.closeModal();
	}

	/**
	 * Shows arguments[0], localized, in a dialog whose Ok button only closes it. The fonts are set
	 * after show because the dialog's message and button views exist only from then on.
	 */
	public void alert_(final ArrayList<String> arguments)
	{
		parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(parentActivity);
				alertDialog.setMessage(localizedString(arguments.get(0)));

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, localizedString("Ok"), new DialogInterface.OnClickListener()
                {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});

				alertDialog.show();

				((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
				((TextView)alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
			}

		});

	}

	public void alertdebug_(final ArrayList<String> arguments)
	{
		alert_(arguments);
	}

	/**
	 * Shows arguments[0] as a short toast, without localizing it.
	 */
	public void note_(final ArrayList<String> arguments)
	{
		parentActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Toast.makeText(parentActivity, arguments.get(0), Toast.LENGTH_SHORT).show();

			}

		});

	}
	
	/**
	 * Pushes only when an element is selected; s_ is the same call.
	 */
	public void s_d_(ArrayList<String> arguments)
    {
        if(selectedItem >= 0)
            p_(arguments);
    }

    public void s_(ArrayList<String> arguments)
    {
        s_d_(arguments);
    }

	/**
	 * Plain push. pl_ also sends location, and pk_ also sends the secured data store.
	 */
	public void p_(ArrayList<String> arguments)
    {	
		navigateWithArguments(arguments, false, false, NavigatorController.kAPSNavigationTypePush);
	}

    public void pl_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, NavigatorController.kAPSNavigationTypePush);
    }

	public void pk_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, true, NavigatorController.kAPSNavigationTypePush);
	}

    /**
     * Pushes arguments[0] with null data and form. A null animation slot is added only when more
     * arguments were given, so any extra arguments are dropped.
     */
    public void p_a_(ArrayList<String> arguments)
    {
        ArrayList<String> list = new ArrayList<String>();

        list.add(arguments.get(0));
        list.add(null);
        list.add(null);

        if(arguments.size() > 1)
            list.add(null);

        navigateWithArguments(list, false, false, NavigatorController.kAPSNavigationTypePush);
    }

    /**
     * Push that shows only a spinner hud.
     */
    public void qp_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, false, false, NavigatorController.kAPSNavigationTypePush, true);
    }

	/**
	 * Replace variants: r_; rl_ with location; rk_ with the data store. ra_ and ral_ replace all
	 * views instead.
	 */
	public void r_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, false, NavigatorController.kAPSNavigationTypeReplace);
	}

    public void rl_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, NavigatorController.kAPSNavigationTypeReplace);
    }

	public void rk_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, true, NavigatorController.kAPSNavigationTypeReplace);
	}

	public void ra_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, false, NavigatorController.kAPSNavigationTypeReplaceAll);
	}

    public void ral_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, NavigatorController.kAPSNavigationTypeReplaceAll);
    }

	/**
	 * Modal variants: m_, and ml_ with location.
	 */
	public void m_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, false, NavigatorController.kAPSNavigationTypeModal);
	}

    public void ml_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, NavigatorController.kAPSNavigationTypeModal);
    }

	/**
	 * Kills the app process, stopping the music service first, unless music is loading or playing.
	 * With music active it only updates the player notification, except in test mode, where it
	 * also stops the service and kills the process.
	 */
	public void crash(ArrayList<String> arguments)
	{
        if((GlobalSettings.mediaController != null) && (GlobalSettings.mediaController.mState != MusicService.State.Loading) && (GlobalSettings.mediaController.mState != MusicService.State.Playing))
        {
            if(GlobalSettings.musicServiceIntent != null)
                parentActivity.stopService(GlobalSettings.musicServiceIntent);

            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else if((GlobalSettings.mediaController.mState == MusicService.State.Loading) || (GlobalSettings.mediaController.mState == MusicService.State.Playing))
        {
            if(GlobalSettings.testMode)
            {
                if(GlobalSettings.musicServiceIntent != null)
                    parentActivity.stopService(GlobalSettings.musicServiceIntent);

                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else
                GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
        }
	}

	/**
	 * Requests this view's parameter file again with forceRefresh set and the same body rules as
	 * the first load. The response comes back through dataLoaded.
	 */
	public void refreshWithHud(DataRequest.APSHudType hudType)
    {
		DataRequest dataRequest = new DataRequest(paramXml, this, localizedString("Loading"));
		
		if(dispatch != null)
            dataRequest.dispatch = dispatch;

		dataRequest.hud = hudType;
		dataRequest.forceRefresh = true;

        if(attachedRequestData != null)
            dataRequest.data = attachedRequestData;
        else if (!CoreGlobalSettings.getForceGetRequests())
        {
            dataRequest.data = new HashMap<String, Object>();
            dataRequest.data.put("view-width", width);
            dataRequest.data.put("view-height", height);

            if(parent != null)
                dataRequest.data.put("referrer", parent.avi);
        }

        dataRequest.sendLocation = locationRequestData;
		dataRequest.accuracy = locationRequestAccuracy;

        DataSource.getInstance().GetData(dataRequest);
	}

    /**
     * refresh shows the regular hud and qrefresh none; both ignore their arguments.
     */
    public void refresh(ArrayList<String> arguments)
    {
        refreshWithHud(DataRequest.APSHudType.kAPSHudTypeRegular);
    }

    public void qrefresh(ArrayList<String> arguments)
    {
        refreshWithHud(DataRequest.APSHudType.kAPSHudTypeNone);
    }

	public void pidsaved(ArrayList<String> arguments)
	{
		ACoreServices.addToSharedPreferences("pushNotificationsActivated", "true");
	}
	
	/**
	 * Once stored, this stops initialize from posting "installdone" again.
	 */
	public void installsaved(ArrayList<String> arguments)
    {
		ACoreServices.addToSharedPreferences("installsaved", "true");
	}

	/**
	 * Opens arguments[0] in whatever app handles it. CLEAR_WHEN_TASK_RESET drops that activity
	 * when the task is reset from the launcher.
	 */
	public void url_(final ArrayList<String> arguments)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arguments.get(0)));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		parentActivity.startActivity(browserIntent);
	}

	/**
	 * Shows arguments[0] in a new WebViewController with bordered Back, Forward and Reload toolbar
	 * buttons. This view's configs are copied over the defaults and then "tlv" is forced to "yes",
	 * so the toolbar shows. The title "Profile" applies only when configs has no title.
	 */
	public void surl_(final ArrayList<String> arguments)
	{
		HashMap<String, Object> viewConfigs = new HashMap<String, Object>();

		viewConfigs.put("title", "Profile");
		viewConfigs.put("rtitle", "yes");
        viewConfigs.put("show", "url");
		viewConfigs.putAll(configs);
        viewConfigs.put("tlv", "yes");
		
		ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> temp = new HashMap<String, Object>();

		temp.put("url", arguments.get(0));

		viewElements.add(temp);

		ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> btn = new HashMap<String, Object>();

		btn.put("a", "b");
		btn.put("p", "t");
        btn.put("t", localizedString("Back"));
        btn.put("br", "yes");

		viewButtons.add(btn);

        HashMap<String, Object> btn1 = new HashMap<String, Object>();

        btn1.put("a", "f");
        btn1.put("p", "t");
        btn1.put("t", localizedString("Forward"));
        btn1.put("br", "yes");

        viewButtons.add(btn1);

        HashMap<String, Object> btn2 = new HashMap<String, Object>();

        btn2.put("a", "r");
        btn2.put("p", "t");
        btn2.put("t", localizedString("Reload"));
        btn2.put("br", "yes");

        viewButtons.add(btn2);

		WebViewController profileView = new WebViewController(parentActivity);
		profileView.configs = viewConfigs;
		profileView.elements = viewElements;
		profileView.buttons = viewButtons;

        // Inside a widget the web view is pushed on the container with this view as sender;
        // otherwise on the activity with animation "0".
        if(widgetParent != null)
            widgetParent.push(profileView, avi, this);
		else
        {
            profileView.lastAnimation = "0";
            parentActivity.push(profileView);
        }
	}

    /**
     * Opens the messaging app for number [0] with body [1], or shows an alert when no app can
     * handle the intent. At least two arguments are needed.
     */
    public void sms_b_(final ArrayList<String> arguments)
    {
        final String msg = arguments.get(1);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", arguments.get(0) != null ? arguments.get(0) : "", null));

        if((msg != null) && (msg.length() > 0))
            intent.putExtra("sms_body", msg);

        intent.putExtra("compose_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        List<ResolveInfo> res = parentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if(res.size() > 0)
            parentActivity.startActivity(intent);
        else
            alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Device can not send text messages")})));
    }

	/**
	 * Same as sms_b_ without a body.
	 */
	public void sms_(final ArrayList<String> arguments)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", arguments.get(0) != null ? arguments.get(0) : "", null));
		intent.putExtra("compose_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		List<ResolveInfo> res = parentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if(res.size() > 0)
			parentActivity.startActivity(intent);
		else
			alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Device can not send text messages")})));
	}

	/**
	 * Sends [1] to number [0] directly through SmsManager, with null parts sent as "".
	 * smsSentReceiver gets the result through the "SMS_SENT" broadcast and runs the "sms" or
	 * "smse" action.
	 */
	public void smsd_b_(final ArrayList<String> arguments)
	{
		parentActivity.registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));

		SmsManager smsManager = SmsManager.getDefault();

		smsManager.sendTextMessage(arguments.get(0) != null ? arguments.get(0) : "", null, arguments.get(1) != null ? arguments.get(1) : "", PendingIntent.getBroadcast(parentActivity, 0, new Intent("SMS_SENT"), 0), null);
	}

    /**
     * Email with attachments: recipient [0], subject [1], HTML body [2], and every image stored in
     * form [3] (values equal to "&A-IMG&"). Images are attached as content URIs named key +
     * ".jpg", served by InternalFileProvider from the form's folder set just before.
     */
    public void e_t_b_gid_(ArrayList<String> args){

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
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Shown through a chooser; without an email app a toast is shown instead.
            parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Single email with an optional subject and an optional HTML body.
     */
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

    /**
     * A mailto: SENDTO intent, so only email apps answer. It requires a subject argument at index
     * 1.
     */
    public void e_t_(ArrayList<String> args){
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

    /**
     * Recipient only, through a mailto: SENDTO intent.
     */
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

    /**
     * Calls the number in [0] with spaces removed. Any failure, including a missing call
     * permission, is ignored.
     */
    public void call_(ArrayList<String> args){
        try{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + args.get(0).replace(" ", "")));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            parentActivity.startActivity(callIntent);
        }catch(Exception e){
        }
    }

    /**
     * Inside a widget the container pops this view; otherwise the activity handles it like the
     * back key, when its stack is not empty.
     */
    public void pop(ArrayList<String> args){
        if(widgetParent != null && !ignoreNavigationConfigs){
            widgetParent.pop(this);
        }else{
            if(parentActivity.viewStack != null && parentActivity.viewStack.size() > 0){
                parentActivity.onBackPressed();
            }
        }
    }

    /**
     * Forwards poptr to the container with this avi, or to the activity when its stack is not
     * empty.
     */
    public void poptr(ArrayList<String> args){
        if(widgetParent != null && !ignoreNavigationConfigs){
            widgetParent.poptr(avi);
        }else{
            if(parentActivity.viewStack != null && parentActivity.viewStack.size() > 0){
                parentActivity.poptr();
            }
        }
    }

    /**
     * Forwards popt_ with [0] to the container or the activity, as poptr does.
     */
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
     * Empties all three rows and rebuilds every navigation button. The rebuild adds or leaves out
     * the equalizer button according to the current music state.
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
     * Methods ending in q only change the queue; the variants without q then open the audio player
     * through tmp.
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

    /**
     * Calls mpraq, then plays the song at selectedItem when one is selected.
     */
    public void mprpq(ArrayList<String> args){
        mpraq(args);
        if(selectedItem >= 0)
            GlobalSettings.mediaController.playSong(selectedItem);
    }

    public void mprp(ArrayList<String> args){
        mpra(args);
        if(selectedItem >= 0)
            GlobalSettings.mediaController.playSong(selectedItem);
    }

    /**
     * Adds only the selected element.
     */
    public void apq(ArrayList<String> args){
        if(selectedItem >= 0)
            GlobalSettings.mediaController.addSong(elements.get(selectedItem));
    }

    public void ap(ArrayList<String> args){
        apq(args);
        tmp(null);
    }

    /**
     * Adds the selected element, opens the player and calls playLast.
     */
    public void anp(ArrayList<String> args){
        ap(args);
        GlobalSettings.mediaController.playLast();
    }

    public void anpq(ArrayList<String> args){
        apq(args);
        GlobalSettings.mediaController.playLast();
    }

    /**
     * Adds element [0] when the index is below the element count.
     */
    public void apq_(ArrayList<String> args){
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
     * Builds a song entry from five arguments: "n" [0], "d" [1], "m" [2], "i" [3] and "itms" [4],
     * which is empty when null.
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
     * Dismisses any open audio player and shows a new one.
     */
    public void tmp(ArrayList<String> args){
        if(GlobalSettings.audioManager != null){
            GlobalSettings.audioManager.dismiss();
            GlobalSettings.audioManager = null;
        }
        GlobalSettings.audioManager = new AudioManager(parentActivity);
        GlobalSettings.audioManager.show();
    }

    /**
     * prev, next, mpclr and play pass straight through to the shared media controller.
     */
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

    /**
     * Fades the whole view from currentAlpha to [0] over [1] seconds. Example: "0.5" and "0.3"
     * fade to half over 300 ms. Visibility changes at once, so a fade to 0 hides the view
     * immediately.
     */
    public void setalpha_d_(ArrayList<String> args){
        AlphaAnimation alphaAnimation = new AlphaAnimation(currentAlpha, Float.valueOf(args.get(0)));
        alphaAnimation.setDuration((int)(Float.valueOf(args.get(1)) * 1000.0f));
        alphaAnimation.setFillAfter(true);
        startAnimation(alphaAnimation);
        currentAlpha = Float.valueOf(args.get(0));
        if(currentAlpha == 0)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }

    /**
     * Takes elements from a local content source. It filters and numbers them, sets sections (or
     * one section holding the element count), configures the child and, on the first run, adds it
     * with the same layout rules as configureView. It then runs the visible actions and releases
     * the content source.
     */
    public void setElementsAndContinue(
        ArrayList<HashMap<String, Object>> retrievedElements,
        ArrayList<HashMap<String, Object>> parsedSections) {

        elements = retrievedElements;
        if(elements != null){
            // Positions are renumbered after filtering, so listPosition matches the index.
            processTagsArray(elements);

            for(int i = 0; i < elements.size(); i++){
                elements.get(i).put("listPosition", i);
            }


            DebugClass.Log("Set new elements from LCS: " + elements.toString());
        }
        if(parsedSections != null){
            sections = parsedSections;
        }else{
            sections = new ArrayList<HashMap<String,Object>>();
            HashMap<String,Object> temp = new HashMap<String, Object>();
            // When no sections come back, elements must not be null, since its size is read here.
            temp.put("elementsCount", elements.size());
            sections.add(temp);
        }
        processTagsArray(sections);

        configureChild();

        if(childView != null){
            childView.setVisibility(View.VISIBLE);

            if(firstRun){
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

    /**
     * Plays the video at [0] in the VideoPlayer activity.
     */
    public void pv_(ArrayList<String> args){
        Intent i = new Intent(parentActivity, VideoPlayer.class);
        i.putExtra("url", args.get(0));
        parentActivity.startActivity(i);
    }

    /**
     * Checked by exitBackground before an automatic refresh.
     */
    public boolean shouldAutorefresh() {
        return true;
    }

    /**
     * Records when the view went into the background and pauses ads.
     */
    public void enterBackground(){
        latestBackgroundEntry = System.currentTimeMillis();
        if(adManager != null){
            adManager.pauseAds();
        }
    }

    /**
     * After more than "ct" minutes away (default: the cache timeout), refreshes when "roa" is
     * "yes" and the internet is connected. Example: 12.5 minutes away with "ct" 10 refreshes. It
     * then logs a page view and runs the visible actions. Ads resume in every case.
     */
    public void exitBackground(){
        if(latestBackgroundEntry != -1){
            if(shouldAutorefresh()){
                // Fractional minutes are compared with an integer limit, so "ct" 10 needs more
                // than 10.0 minutes.
                float minutesInBackground = (System.currentTimeMillis() - latestBackgroundEntry) / 60000.0f;
                if(minutesInBackground > getVarValueInteger(configs, configs, "ct", CoreGlobalSettings.getCacheTimeout())){
                    if(getVarValueString(configs, configs, "roa", "no").equals("yes") && UtilitiesClass.internetConnected()){
                        refresh(null);
                    }
                }
            }
            trackAnalytics();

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

    /**
     * Unless "logpv" is something other than "yes", counts a page view for avi in the session.
     * With a title, it also reports the title to Flurry or to the Google tracker, as
     * GlobalSettings.analytics says.
     */
    public void trackAnalytics() {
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


    /**
     * Hook run at the end of every configureView; empty here.
     */
    public void finalizeChildConfiguration(){

    }

    /**
     * Stores element in the favorites list "appc_favs" + category, or + the element's "cat". An
     * existing entry, matched by itm and key, gets its quantities added when increment is set, or
     * is removed when toggle is set. A new entry records key and type and is appended. Each change
     * is saved, broadcast as "favoritesChangedNotifications", and may trigger reloadData.
     */
    public void addElementToFavorites(HashMap<String,Object> element, String category, String key, String type, boolean alert,
                                      boolean toggle, boolean increment){
        // Empty strings count as not given.
        if(category != null && category.equals(""))
            category = null;
        if(key != null && key.equals(""))
            key = null;
        if(type != null && type.equals(""))
            type = null;



        String categoryName = "appc_favs" +
                (category == null ? getVarValueString(element, element, "cat", "") : category);
        ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(categoryName,
                new ArrayList<HashMap<String,Object>>());
        boolean alreadyFavd = false;
        int favIndex = 0;
        for(int i = 0; i< favs.size(); i++){
            HashMap<String,Object> fv = favs.get(i);
            // Example: a stored entry with itm 5 and no "appc_favs_key" matches any element with
            // itm 5, whatever key is passed. A stored key "red" matches only the key "red".
            if(((fv.get("itm") != null) && (element.get("itm") != null)) &&
                getString(fv, "itm").equals(getString(element, "itm")) && ((fv.get("appc_favs_key") != null &&
                key != null && getString(fv, "appc_favs_key").equals(key)) ||
                fv.get("appc_favs_key") == null)){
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
            // Incrementing needs a "qt" on the new element. The stored and new quantities are
            // added and formatted with "qtdec" decimals. Example: 1.5 + 2 gives "3.5" with qtdec
            // 1, and "4" with qtdec 0.
            if(increment && !getVarValueString(element, element, "qt", "").equals("")){
                HashMap<String,Object> fv = favs.get(favIndex);
                float newValue = 0.0f;
                // A quantity that does not parse leaves the sum at 0.
                try{
                    newValue = getVarValueFloat(fv, fv, "qt", 0.0f) +
                            getVarValueFloat(element, element, "qt", 0.0f);
                }catch (Exception e){

                }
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
                    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
                } catch (Exception e) {
                }

                if(GenericViewController.shouldReloadOnAppear) reloadData();
            }else{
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
            // Key and type are written into the caller's own element map before it is stored.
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

    /**
     * Favorites element [0] with category [1], key [2], type [3] and flags alert [4], toggle [5]
     * and increment [6], each "1" for true. An index past the end is only logged.
     */
    public void favel_c_k_t_a_t_i_(ArrayList<String> args){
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
     * Favorites every element with category, key, type and flags taken from [0] to [5].
     */
    public void favac_k_t_a_t_i_(ArrayList<String> args){
        for(int i = 0; i < elements.size(); i++){
            addElementToFavorites(elements.get(i), args.get(0), args.get(1), args.get(2),
                    args.get(3).equals("1"),
                    args.get(4).equals("1"),
                    args.get(5).equals("1"));
        }
    }

		/**
		 * Favorites elementFavorite, or parentElement when there is none, with category [0], key
		 * [1], type [2] and flags [3] to [5].
		 */
		public void favc_k_t_a_t_i_(ArrayList<String> args){
			if(parentElement!=null || elementFavorite!=null){
			
	        if(elementFavorite!=null)
	            
	           addElementToFavorites(elementFavorite,args.get(0),args.get(1),args.get(2),args.get(3).equals("1")?true:false,args.get(4).equals("1")?true:false,args.get(5).equals("1")?true:false);
	        else 
	            addElementToFavorites(parentElement,args.get(0),args.get(1),args.get(2),args.get(3).equals("1")?true:false,args.get(4).equals("1")?true:false,args.get(5).equals("1")?true:false);
	        
	    }
	    else
	        DebugClass.Log("Nothing to add to favorites!");
		}
		
		/**
		 * Category [0] and alert flag [1], with no toggle or increment.
		 */
		public void favc_a_(ArrayList<String> args){
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"","",args.get(1),"0","0"})));
		}
		
		/**
		 * Category [0], with an alert.
		 */
		public void favc_(ArrayList<String> args){
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"","","1","0","0"})));
		}

		
		/**
		 * Default category, with an alert.
		 */
		public void fav(ArrayList<String> args){
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{"","","","1","0","0"})));
		}
		/**
		 * Favorites the view's own favorite element with type [2], then every element of the list
		 * with the same category and key. The last element gets type [4] and the others type [3].
		 * Flags come from [5] to [7].
		 */
		public void favpac_k_pt_t_lt_a_t_i_(ArrayList<String> args){
			
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),args.get(1),args.get(2),args.get(5),args.get(6),args.get(7)})));
			
			
			
					for(int i=0;i<elements.size();i++){
					
							HashMap<String,Object>element1=elements.get(i);
						
							addElementToFavorites(element1,args.get(0),args.get(1),(i==elements.size()-1)?args.get(4):args.get(3),args.get(5).equals("1")?true:false,args.get(6).equals("1")?true:false,args.get(7).equals("1")?true:false);
					}
				
			
			
		}
		
		/**
		 * Element [0], category [1] and alert flag [2].
		 */
		public void favel_c_a_(ArrayList<String> args){
			
			
			this.favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),args.get(1),"","",args.get(2),"0","0"})));
	
		}
		
		/**
		 * Element [0] and category [1], with an alert.
		 */
		public void favel_c_(ArrayList<String> args){
			
			
			this.favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),args.get(1),"","","1","0","0"})));
			
		
		}
		
		/**
		 * Element [0] in the default category, with an alert.
		 */
		public void favel_(ArrayList<String> args){
			
			this.favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"","","","1","0","0"})));
			
			
		}
		
		/**
		 * Favorites the selected element with an alert.
		 */
		public void favel(ArrayList<String> args){
			
			
			
		    if(selectedItem==-1)
		        DebugClass.Log("No currently selected element!");
		    else
		        this.favel_(new ArrayList<String>(Arrays.asList( new String[]{String.valueOf(selectedItem)})));
			
		}
		    
		// Adds a favorite built from an item id and a name
		public void fav_n_c_k_t_a_t_i_(ArrayList<String> args){

			 // Only "n" from [1] and "itm" from [0] are set; category [2], key [3], type [4] and
			 // flags [5] to [7] follow.
			 HashMap<String,Object> element=new HashMap<String,Object>();
			 
			 element.put("n",args.get(1));
			 element.put("itm",args.get(0));
			 
			 addElementToFavorites(element,args.get(2),args.get(3),args.get(4),args.get(5).equals("1")?true:false,args.get(6).equals("1")?true:false,args.get(7).equals("1")?true:false);
			 
		}
		
		
		/**
		 * Removes the selected element's favorite by its itm, its key ("any" when it has none) and
		 * its category. The caller's list is cleared and reused as the argument list.
		 */
		public void rfavsel(ArrayList<String> args) {
			if(selectedItem == -1)
				DebugClass.Log("No selected item!");
			else{
				HashMap<String,Object> element = elements.get(selectedItem);
				
                 args.clear();
                 args.add(getVarValueString(element,element,"itm",""));
                 args.add(getVarValueString(element,element,"appc_favs_key","any"));
                 args.add(getVarValueString(element,element,"cat",""));
                 args.add("");
                 
			  this.rfav_k_c_dk_(args);
			}
		}
		
		public void rfavall(ArrayList<String> args){
			// Every "appc_favs<category>" key is emptied, the plain "appc_favs" one included.
			for(String categoryName:ACoreServices.getKeysSharedPreferences())
				if(categoryName.startsWith("appc_favs"))
					this.rfavc_(new ArrayList<String>(Arrays.asList(new String[]{categoryName.substring("appc_favs".length())})));
		}
		
		/**
		 * Parses [0] as a JSON object with Gson and favorites it with no category, key, type or
		 * flags. Parse errors are logged.
		 */
		public void favitem_(ArrayList<String> args){
			
			try{
				Gson gson = new Gson();
				HashMap<String, Object> item = new HashMap<String, Object>();
				item = gson.fromJson(args.get(0), item.getClass());
				addElementToFavorites(item,"","","",false,false,false);
				
			}
			catch(Exception e){
				DebugClass.Log("Error favitem: "+Log.getStackTraceString(e));
			}
		}
		
		/**
		 * Parses [0] as a JSON array of objects. Gson yields LinkedTreeMap entries, and each is
		 * copied into a HashMap and favorited.
		 */
		public void favitems_(ArrayList<String> args){
			
			try{
				Gson gson = new Gson();
				ArrayList<LinkedTreeMap<String,Object>> items = new ArrayList<LinkedTreeMap<String,Object>>();
				items = gson.fromJson(args.get(0), items.getClass());
				if(items.size()>0)
					for(int i=0;i<items.size();i++){
						LinkedTreeMap<String,Object> item = items.get(i);
						addElementToFavorites(new HashMap<String,Object>(item),"","","",false,false,false);
					}
			}
			catch(Exception e){
				DebugClass.Log("Error favitems: "+Log.getStackTraceString(e));
			}
			
		}
		

		/* decrements the quantity of matching favorites in every favorites category, removing those that reach zero */

		public void decrementFavsWithItm_key_withValue(String itm,String decrementKey,float value){

		    // Looks in every shared preferences key containing "appc_favs" for entries with an
		    // equal "itm" and "appc_favs_key". It iterates a copy so favs can shrink. Example: qt
		    // "3" minus 1 leaves "2"; qt "1" minus 2 removes the entry, and so does a missing qt.
		    DebugClass.Log("Decrementing items with itm:"+itm+" key:"+decrementKey+" value:"+value);
		    Set<String> prefsKeys = ACoreServices.getKeysSharedPreferences();
		    for(String categoryName:prefsKeys){
		    	if(categoryName.contains("appc_favs")){
		    		DebugClass.Log("Searching in category "+categoryName.replace("appc_favs",""));
		    	ArrayList<HashMap<String,Object>> favs =(ArrayList<HashMap<String, Object>>)ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String,Object>>());
		    	ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String, Object>>(favs);
		    	for(int i=0;i<temp.size();i++){
		    		HashMap<String,Object> fv=temp.get(i);
		    		if(itm.equals(fv.get("itm")) && decrementKey.equals(fv.get("appc_favs_key"))){
		    			if(fv.get("qt")!=null){
		    				float newQt=0-value;
		    				try{
		    				// A quantity that does not parse leaves 0 - value, which removes the
		    				// entry for any positive value.
		    				newQt = Float.parseFloat(fv.get("qt")!=null?fv.get("qt").toString():"0") - value;
		    				}
		    				
		    				catch(Exception e){
		    					
		    				}
		    				if(newQt<=0){
		    					DebugClass.Log("Found! Removing...");
		    					favs.remove(fv);
		    				}
		    				else{
		    					//Round by decimals
		    					String format="#";
		    					if(getVarValueInteger(fv, fv, "qtdec", 0)>0){
		    					format += ".";
		    					for(int j=0;j<getVarValueInteger(fv, fv, "qtdec", 0);j++)
		    						format+="#";
		    					}
		    					fv.put("qt",new DecimalFormat(format).format(newQt));
		    					DebugClass.Log("Found! Decrementing...");
		    				}
		    			}else{
		    				favs.remove(fv);
		    				DebugClass.Log("Found with no quantity! Removing...");
		    			}
		    			ACoreServices.addToSharedPreferences(categoryName, favs);
		    		}
		    	}
		    	}
		    	
		    }

		}
		
		/**
		 * Removes favorites of category [2] whose itm equals [0] and whose key equals [1], either
		 * of which may be "any". When [3] is not empty, each removed item's quantity is also
		 * subtracted from favorites with the same itm and key [3] in every category. The list is
		 * then saved, the change is broadcast, and the view may reload.
		 */
		public void rfav_k_c_dk_(ArrayList<String> args){

		    String categoryName="appc_favs"+args.get(2);
		    ArrayList<HashMap<String,Object>> favs=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
		    //Iterate over a copy so that items can be removed from favs
		    ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String, Object>>(favs);
		    for(int i=0;i<temp.size();i++){
		    	HashMap<String,Object> fv = temp.get(i);
		    	
		    	if(((fv.get("itm")!=null && getString(fv,"itm").equals(args.get(0)))||args.get(0).equals("any"))
		        && ((fv.get("appc_favs_key")!=null && getString(fv,"appc_favs_key").equals(args.get(1)))|| args.get(1).equals("any"))){
		        
		            favs.remove(fv);

		            
		        if(!args.get(3).equals("")){

		            float qt=0;
		            try{
		                qt=getVarValueFloat(fv,fv,"qt",0);
		            }catch(Exception e){
		                
		            }

		                // The removed entry's quantity is the amount; 0 when it is missing or does
		                // not parse.
		                decrementFavsWithItm_key_withValue(fv.get("itm")!=null?getString(fv,"itm"):"",args.get(3),qt);
		            }
		            
		        }
		    }
		    ACoreServices.addToSharedPreferences(categoryName, favs);
		    //Send broadcast if available
				
		    try{
			    LocalBroadcastManager bm=LocalBroadcastManager.getInstance(parentActivity);
			    
			   
			    Intent intent = new Intent("favoritesChangedNotifications");
			   
			    bm.sendBroadcast(intent);
				} catch(Exception e){}
			
		    if(shouldReloadOnAppear)
		    	this.reloadData();

		}
		
		/**
		 * Item [0] in category [1], with any key.
		 */
		public void rfav_c_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"any",args.get(1),""})));
		}
		
		/**
		 * Key [0] in category [1], with any item.
		 */
		public void rfavk_c_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{"any",args.get(0),args.get(1),""})));
		}
		
		/**
		 * Item [0] in the default category.
		 */
		public void rfav_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"any","",""})));
		}
		
		/**
		 * Every favorite in category [0].
		 */
		public void rfavc_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{"any","any",args.get(0),""})));
		}
		
		/*sendfav_: sends favorites from different categories.
	     First parameter is the webservice url, the following ones are category names.
	     Each category's favorites are passed in the request data as a JSON string under the category name*/

		 public void sendfav_(ArrayList<String> args) {

			    if(args.size() < 2)
			    {
			        DebugClass.Log("At least two parameters required!");

			    }
			    else
			    {
			        HashMap<String,Object>data=new HashMap<String,Object>();
			        

			        for(int i=1;i<args.size();i++){
			            // A null category name reads the plain "appc_favs" list and sends it under
			            // "favs".
			            ArrayList<HashMap<String,Object>>favs=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences("appc_favs"+(args.get(i)!=null?args.get(i):""), new ArrayList<HashMap<String,Object>>());
			            
			            
			            JSONArray mJSONArray = new JSONArray(favs);
			            data.put(args.get(i)==null?"favs":args.get(i),mJSONArray.toString());
			        }
			           
			        // Posts through a new NavigatorController with this view as delegate, using
			        // navigate as a push does.
			        NavigatorController nav=new NavigatorController(parentActivity);
			        DataRequest request=new DataRequest(args.get(0),nav,GenericViewController.localizedString("Loading"));
			    
			        if(dispatch!=null){
			            request.dispatch=dispatch;
			        }
			        
			        request.data=data;
			        nav.delegate=this;
			        nav.request=request;
			        nav.navigate();
			        
			        
			    }
        }

		 
		// Toggler
		 public void tfavtselt_at_r_(ArrayList<String>args){
			 // Toggles the type of the selected element's favorite, with type [0], alternate type
			 // [1] and refresh flag [2].
			 if(selectedItem==-1)
			        DebugClass.Log("No selected item!");
			    else{
			    	HashMap<String,Object> element=elements.get(selectedItem);
			        this.tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList( new String[]{getString(element,"itm"),getVarValueString(element, element,"appc_favs_key","any"),getVarValueString(element, element,"cat",""),args.get(0),args.get(1),args.get(2)})));
			        
			    }
		 }
		 /**
		  * Same, with the category given as [0].
		  */
		 public void tfavtselc_t_at_r_(ArrayList<String> args){
			 
			    if(selectedItem==-1)
			        DebugClass.Log("No selected item!");
			    else{
			    	HashMap<String,Object> element=elements.get(selectedItem);
			        this.tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList( new String[]{getString(element,"itm"),getVarValueString(element, element,"appc_favs_key","any"),args.get(0),args.get(1),args.get(2),args.get(3)})));
			        
			    }
			 
		 }
		 
		 /*tfavt_k_c_t_at_r_:
	     itm, key, category, type, alternate type, and refresh flag.
	     Sets the type of matching favorites to the alternate type if they already have the given type,
	     otherwise to the given type*/

		 public void tfavt_k_c_t_at_r_(ArrayList<String>args){

		     // Example: args ["5", "any", "", "fav", "want", "1"]. A stored entry of type "fav"
		     // becomes "want", any other type becomes "fav", and the view then refreshes without a
		     // hud.
		     String categoryName="appc_favs"+args.get(2);
		     ArrayList<HashMap<String,Object>> favs=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
		     
		     for(int i=0;i<favs.size();i++){
		    	 HashMap<String,Object> fv=favs.get(i);
		         if((args.get(0).equals(fv.get("itm")) || args.get(0).equals("any"))
		            && ((fv.get("appc_favs_key")!=null && fv.get("appc_favs_key").equals(args.get(1))) || args.get(1).equals("any"))){
		             if(args.get(3).equals(fv.get("appc_favs_type"))) {
		            	 fv.put("appc_favs_type", args.get(4));
		             }
		              else{
		            	  fv.put("appc_favs_type",args.get(3));
		              }
		         }
		     }

		     ACoreServices.addToSharedPreferences(categoryName, favs);
		    if(args.get(5).equals("1")){
		        
		        this.qrefresh(null);
		    }

			 
		 }
		
		 
		
			/**
			 * For each element whose "key" list ("::" separated) contains [0], sets properties
			 * through rpa_, with [0] replaced by that element's index. It then calls reloadData.
			 * At least three arguments are needed.
			 */
			public void rpsk_(ArrayList<String> args){
				
				if(args.size()<3)
			       DebugClass.Log("rpsk_ Insufficient arguments");
			    else{

			    	
			    	String key=args.get(0);
			    	
			    	for(int i=0;i<elements.size();i++){
			    		HashMap<String,Object>element1 =elements.get(i);
			    		if(element1.get("key")!=null){
			    			String elementkey=element1.get("key").toString();
			    			ArrayList<String>ekeys= new ArrayList<String>();
			    			String[]temp=elementkey.split("::",-1);
			    		    for(int j=0;j<temp.length;j++){
			    		    	if(temp[j].length()>0)
			    		    		ekeys.add(temp[j]);
			    		    }
			    		    for(int k=0;k<ekeys.size();k++){
			    		    	
			    		       if(ekeys.get(k).equals(key)){
							    	args.remove(0);
							    	args.add(0, elements.indexOf(element1)+"");
							    	
							    	this.rpa_(args);
			    		       
			    		       }
			    		       
			    		    }
			    		}
			    		
			    		
			    	}
			    	this.reloadData();
				
			    }
			}
			
			/**
			 * Hook called after favorite changes and by rpsk_; empty here.
			 */
			public void reloadData(){
				
			}
			
			/**
			 * Sets properties on element [0] from value and key pairs: [1] is the value for key
			 * [2], [3] for [4], and so on. "pr" and "rspr" values have "__" turned into "::"; "a"
			 * and "rsa" values have "_" turned into ":". Example: ["2", "go_x", "a"] sets "a" to
			 * "go:x" on element 2.
			 */
			public void rpa_(ArrayList<String> args){
			
				if(args.size()<3)
				       DebugClass.Log("rpa_ Insufficient arguments");
				    else{
				    	
				    	HashMap<String,Object>element=elements.get(Integer.parseInt( args.get(0)));
				    	if(element==null)
				    		DebugClass.Log("No view found!");
					    else{
					    	// There are (size - 1) / 2 pairs, so a trailing value without a key is
					    	// dropped.
					    	for(int i=0;i<(args.size()-1)/2;i++){
					    		String key=args.get((i*2)+2);
					    		String value=args.get((i*2)+1);
					    		
				                
				                if(key.equals("pr")||key.equals("rspr"))
				                    value=value.replace("__","::");
				                else if(key.equals("a")||key.equals("rsa"))
				                    value=value.replace("_",":");
				                
								
				                DebugClass.Log("Setting value " + value +" for property " + key);
				                element.put(key, value);
				                
				                
					    	}
					    	
					    }
				    	
				    	
				    	
				    }
				
				
			}
			
			
			/**
			 * Opens directions from the current position to a destination. The position is fetched
			 * on a worker thread with the hud shown, and the result goes to GetLocation.
			 */
			public void dirl_l_(final ArrayList<String>args){
				getLocation = new GetLocation(parentActivity);
				HudManager.getInstance().showHud();
				Thread thread = new Thread() {
					
					@Override
					public void run() {

				    	//Destination is either two arguments or one "lat::lon" / "lat lon" string
				    	UtilitiesClass.Coordinates coords=UtilitiesClass.getGPS(2);
				    	
				    	// The list carries the destination strings first and the coordinates
				    	// second, in the order GetLocation reads them.
				    	Message msg=Message.obtain();
				    	ArrayList<Object> toSend=new ArrayList<Object>();
				    	if(args.size()==2){
				    	toSend.add(args);
				    	}
				    	else{
				    		String latlon=args.get(0);
				    		String[] latArray=latlon.contains("::")?latlon.split("::",-1):latlon.split(" ",-1);
				    		toSend.add(new ArrayList<String>(Arrays.asList(latArray)));
				    	}
				    	
				    	
				    	toSend.add(coords);
				    	msg.obj=toSend;
				    	getLocation.sendMessage(msg);
						
					}
					
					
				};
				
				thread.start();
			}

			/**
			 * Schedules a local notification with text [0] at date [1] ("yyyy-MM-dd HH:mm:ss"),
			 * moved [2] minutes earlier, through AlarmManager. It also records the notification in
			 * "appc_notifs".
			 */
			public void spn_d_b_(ArrayList<String> args){
				Intent intent = new Intent(parentActivity, AlarmReceiver.class);
				intent.putExtra("alarm_message", args.get(0));
				 // Only a ParseException is caught. A bad minute value propagates to the caller.
				 try{
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				final Date data = dateFormat.parse(args.get(1));
		        final Calendar cal = Calendar.getInstance();
		        cal.setTime(data);
		        // The date is shifted by the zone's current offset, then moved earlier by args[2]
		        // minutes. For example, 10:00:00 with offset "+0530" and "15" fires at 15:15.
		        // A fractional minute value is truncated, so "7.9" means 7 minutes.
		        cal.add(Calendar.MILLISECOND,cal.getTimeZone().getOffset(System.currentTimeMillis()));
		        cal.add(Calendar.MINUTE,-(int)Float.parseFloat(args.get(2)));
		        // The request code is the current time in ms cast to int. It is also the uid
		        // stored with the notification, which rpn_ uses to cancel it.
		        final int reqCode=(int)System.currentTimeMillis();
		        intent.putExtra("uid", ""+reqCode);
				PendingIntent sender = PendingIntent.getBroadcast(parentActivity, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager)parentActivity.getSystemService(Context.ALARM_SERVICE);
	            am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), sender);
	            ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>)ACoreServices.getFromSharedPreferences("appc_notifs",new ArrayList<LCSNotifications.LocalNotification>());
	            LCSNotifications.LocalNotification temp= new LCSNotifications.LocalNotification();
	            temp.alertBody=args.get(0);
	            temp.fireDate=cal.getTimeInMillis();
	            temp.finalDate=data;
	            temp.uid=""+reqCode;
	            
	            notifs.add(temp);
	            
	            ACoreServices.addToSharedPreferences("appc_notifs", notifs);
	            }
	            catch (ParseException e){
	             	DebugClass.Log("Cannot set local push notification: "+e);
	             }
			}
			
			/**
			 * Cancels the notification whose uid equals [0]. Rebuilding the same broadcast intent
			 * with the stored uid as request code yields a PendingIntent that matches the
			 * scheduled one, and AlarmManager cancels that. Only the first match is removed.
			 */
			public void rpn_(ArrayList<String> args){
				ArrayList<LCSNotifications.LocalNotification> elements=(ArrayList<LCSNotifications.LocalNotification>)ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>());
		        
				for(int i=0;i<elements.size();i++){
					LCSNotifications.LocalNotification aNotif=elements.get(i);
		            if(aNotif.uid.equals(args.get(0))){
		            	Intent intent = new Intent(parentActivity, AlarmReceiver.class);
		            	intent.putExtra("alarm_message",aNotif.alertBody);
		            	PendingIntent sender = PendingIntent.getBroadcast(parentActivity, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            	AlarmManager am = (AlarmManager)parentActivity.getSystemService(Context.ALARM_SERVICE);
		            	am.cancel(sender);
		            elements.remove(aNotif);
		                ACoreServices.addToSharedPreferences("appc_notifs", elements);
		                break;
		            }
		        }
			
				
			}
			
			/**
			 * Schedules a notification for the selected element's name "n" and date "dt", [0]
			 * minutes before. An element without a date shows an alert instead.
			 */
			public void spn_(ArrayList<String> args){
				
				
				if(selectedItem>=0){
					HashMap<String,Object> current=elements.get(selectedItem);
					if(current.get("dt")==null){
						ArrayList<String> arg = new ArrayList<String>();
						arg.add("No date associated with item");
						this.alert_(arg);
						
					}
					else{
						ArrayList<String> arg = new ArrayList<String>();
						arg.add(""+current.get("n"));
						arg.add(""+current.get("dt"));
						arg.add(args.get(0));
						this.spn_d_b_(arg);
					}
				}
			}
			
			/**
			 * Same, five minutes before.
			 */
			public void spn(ArrayList<String> args){
				
				ArrayList<String> arg = new ArrayList<String>();
				arg.add("5");
				this.spn_(arg);
			}

	/**
	 * Starts a purchase of GlobalSettings.storeAction.product. With direct buying, types 2 and 4
	 * are subscriptions, bought only when subscription billing is on, and other types are one-time
	 * purchases. Without direct buying, a store window shows the arguments. Without billing, an
	 * alert says purchases are not possible.
	 */
	public void sswt_i_d_t_(ArrayList<String> argumentArray){
		
		if (GlobalSettings.billingEnabled){
		
			
			if (GlobalSettings.directBuy){
				
				
				
				
				int type= Integer.parseInt(argumentArray.get(3));
				
				boolean isSubscription=false;
				
				// product types 2 and 4 are subscriptions
				if ((type==2) | (type==4)) {
					isSubscription=true;
				}
				
				if ((isSubscription) & (GlobalSettings.subscriptionBillingEnabled)){
					
					BillingController.requestSubscription(parentActivity, GlobalSettings.storeAction.product, true, null);

					
				} else if (!isSubscription){
					
					BillingController.requestPurchase(parentActivity, GlobalSettings.storeAction.product, true, null);

					
				}
			
			} else  {
				
				StoreWindow sw=new StoreWindow(parentActivity, argumentArray);
				sw.show();
				
			}
	
	
		} else {
		
			ArrayList<String> argArrayForAlert = new ArrayList<String>();
	    	argArrayForAlert.add("Cannot make purchases on this device!");
	    	alert_(argArrayForAlert);
		
		}
	}
	
	
	/**
	 * Stores uses [1] and until [2] under product [0] in secured storage. It then runs and clears
	 * the pending store action and confirms purchases.
	 */
	public void activateProduct_uses_until_receipt_(ArrayList<String> argumentArray) {
		
		//lets save new stuff
		SecuredStorage.putSecuredBundle(argumentArray.get(0), "uses", argumentArray.get(1));
		SecuredStorage.putSecuredBundle(argumentArray.get(0), "until", argumentArray.get(2));
    	
		
		if (GlobalSettings.storeAction!=null){
			new ActionManager().performAction(GlobalSettings.storeAction, GlobalSettings.storeAction.target);
			GlobalSettings.storeAction=null;
		}
		
		BillingController.confirmPurchases(parentActivity);
		
		

	}
	
	/**
	 * Deletes the product's secured bundle, which changes how "prod" and "nprod" tags filter on
	 * the next load.
	 */
	public void deactivateProduct_(ArrayList<String> argumentArray) {
		
		SecuredStorage.removeSecuredBundle(argumentArray.get(0));
		BillingController.confirmPurchases(parentActivity);
		
	}
	
	/**
	 * Shows the social login dialog; any failure is ignored.
	 */
	public void login(ArrayList<String> argumentArray) {
		
		try {
			
			SocialLoginDialog.getInstance().show(CoreGlobalSettings.getFragmentManager(), "sociallogindialog");
			
		} catch (Exception e) {
			
			
			
		}
		
	}
	
	/**
	 * Logs in with the first adapter whose uidName equals [0].
	 */
	public void li_(ArrayList<String> argumentArray) {
		
		UserManagerAdapter adapter;
		
		for (int i=0;i<GlobalSettings.userManager.adapters.size();i++) {
			adapter = GlobalSettings.userManager.adapters.get(i);
			
			if (adapter.uidName().equals(argumentArray.get(0))) {
				adapter.login();
				break;
			}
		}
		

	}
	
	/**
	 * Logs out of that adapter, then sets the "logged" user info to "no", even when no adapter
	 * matched.
	 */
	public void lo_(ArrayList<String> argumentArray) {
		
		UserManagerAdapter adapter;
		
		for (int i=0;i<GlobalSettings.userManager.adapters.size();i++) {
			adapter = GlobalSettings.userManager.adapters.get(i);
			
			if (adapter.uidName().equals(argumentArray.get(0))) {
				adapter.logout();
				break;
			}
		}
		
		GlobalSettings.userManager.setUserInfo("no", "logged");
		
	}
	
	
	/**
	 * Logs the matching adapter out when logged in, and in otherwise.
	 */
	public void tl_(ArrayList<String> argumentArray) {
		
		UserManagerAdapter adapter;
		
		for (int i=0;i<GlobalSettings.userManager.adapters.size();i++) {
			adapter = GlobalSettings.userManager.adapters.get(i);
			
			if (adapter.uidName().equals(argumentArray.get(0))) {
				
				if (adapter.isLogged) {
					adapter.logout();
				} else {
					adapter.login();
				}
				
				break;
				
			}
		}
		
		
	}
	
	/**
	 * Stores [0] and [1] in the user info; setUserInfo_forKey_ makes the same call.
	 */
	public void sud_k_(ArrayList<String> argumentArray) {
		GlobalSettings.userManager.setUserInfo(argumentArray.get(0), argumentArray.get(1));
	}
	public void rudk_(ArrayList<String> argumentArray) {
		GlobalSettings.userManager.removeUserInfoKey(argumentArray.get(0));
	}
	
	
	public void setUserInfo_forKey_(ArrayList<String> argumentArray) {
		sud_k_(argumentArray);
	}
	
	public void share (ArrayList<String> argumentArray){
		share_(null);
	}
	
	/**
	 * Shares element number page: its "n", "d", "url" and "i" become title, text, url and image,
	 * with [0] as the provider when arguments are given.
	 */
	public void share_(ArrayList<String> argumentArray){
		
		
		HashMap<String, Object> widgetDictionary=elements.get(page);
		
		ArrayList<String> argArray = new ArrayList<String>(Arrays.asList(
	            getVarValueString(widgetDictionary, widgetDictionary, "n", null), 
	            getVarValueString(widgetDictionary, widgetDictionary, "d", null),
	            getVarValueString(widgetDictionary, widgetDictionary, "url", null),
	            getVarValueString(widgetDictionary, widgetDictionary, "i", null),
	            (argumentArray!=null) ? argumentArray.get(0) : null ));
		
		share_t_u_i_s_ (argArray);
		
	}
	
	//(url and text)
	
	public void share_t_u_ (ArrayList<String> a){
		
		// Each share_ variant forwards to the full form, which reads indices above 2 only when
		// they are present.
		share_t_u_i_s_at_al_ga_go_m_p_(a);
		
	}
	
	//image
	public void share_t_u_i_ (ArrayList<String> a){
		
		share_t_u_i_s_at_al_ga_go_m_p_(a);
		
	}
	
	//social network name
	public void share_t_u_i_s_ (ArrayList<String> a){
		
		share_t_u_i_s_at_al_ga_go_m_p_(a);
		
	}
	
	
	/**
	 * Builds the share item: title [0], text [1], url [2] (the app URL when null), image [3] and
	 * provider [4], then the optional "at", "al", "ga", "go", "m" and "p" from [5] to [10];
	 * itemType is "content". The item goes to the user manager's loginAndExecuteShare.
	 */
	public void share_t_u_i_s_at_al_ga_go_m_p_ (ArrayList<String> a){
		
		
		HashMap<String, Object> item=new HashMap<String, Object>();
		
		item.put("title", (a.get(0)!=null) ? a.get(0) : "");
    	
    	item.put("text", (a.get(1)!=null) ? a.get(1) : "");
    	
    	item.put("url", (a.get(2)!=null) ? a.get(2) : GlobalSettings.appUrl);
    	
    	if (a.size()>3){ 
    		item.put("itemimage", (a.get(3)!=null) ? a.get(3) : null);
    	}
    	
    	
    	
    	if (a.size()>4){ 
    		item.put("provider", (a.get(4)!=null) ? a.get(4) : null);
    	}
    	
    	
    	item.put("itemType", "content");
    	
		//at
		if ((a.size()>5) && a.get(5)!=null)
			item.put("at", a.get(5));
		
		//al
		if ((a.size()>6) && a.get(6)!=null)
			item.put("al", a.get(6));
		
		//ga
		if ((a.size()>7) && a.get(7)!=null)
			item.put("ga", a.get(7));
		
		//go
		if ((a.size()>8) && a.get(8)!=null)
			item.put("go", a.get(8));
		
		//m
		if ((a.size()>9) && a.get(9)!=null)
			item.put("m", a.get(9));
		
		//p
		if ((a.size()>10) && a.get(10)!=null)
			item.put("p", a.get(10));
		
		
    	GlobalSettings.userManager.loginAndExecuteShare(item);
	}
	
	
	
	/**
	 * Opens the search dialog with an action naming this view's avi and parameter file; advsearch
	 * opens the "advsearch" variant. Dialog errors are ignored.
	 */
	public void search(ArrayList<String> argumentArray) {
		

		HashMap<String, Object> xAction=new HashMap<String, Object>();
		xAction.put("act","search");
		xAction.put("avi", configs.get("avi"));
		xAction.put("xmlname", paramXml);
		
		try {
			
			SearchDialog.getInstance(xAction).show(CoreGlobalSettings.getFragmentManager(), "searchdialog");
			
		} catch (Exception e) {
			
			
			
		}
		
		
	}
	
	public void advsearch(ArrayList<String> argumentArray) {
		

		
		HashMap<String, Object> xAction=new HashMap<String, Object>();
		xAction.put("act","advsearch");
		xAction.put("avi", configs.get("avi"));
		xAction.put("xmlname", paramXml);
		
		try {

			SearchDialog.getInstance(xAction).show(CoreGlobalSettings.getFragmentManager(), "searchdialog");
			
			
		} catch (Exception e) {
			
			
			
		}
		
		
	}
	
	/**
	 * Passes [2], [1] and [0] to putDataToGID, the same order sgid_ uses for each pair after its
	 * form id.
	 */
	public void s_k_gid_(ArrayList<String> a) {
	
    	
		UtilitiesClass.putDataToGID(a.get(2) ,a.get(1) , a.get(0));
    	
	}
	
	
	/**
	 * Form id [0] followed by pairs. For each pair (a, b), putDataToGID(gid, b, a) is called. A
	 * count after the id that is odd does nothing.
	 */
	public void sgid_(ArrayList<String> a) {
	
    	int iterator=1;
    	String gid=a.get(0);
    	//check if arguments count is correct
    	
    	if ((a.size()>1) && (((a.size()-1)%2)==0)){
    		
	    	while (iterator<a.size()){
	    		UtilitiesClass.putDataToGID(gid ,a.get(iterator+1) , a.get(iterator));
	    		iterator+=2;
	    	}
    	
    	}
	
    	
	}
	
	//remove all data from GID
	public void rgid_(ArrayList<String> a) {
		
		// Before wiping the form, sends a "formImageChanged" broadcast with the form id and key
		// for each stored image (value "&A-IMG&").
		HashMap<String, Object> formData;
		
		formData=UtilitiesClass.getAllDataFromGID(a.get(0));
		
		for (Map.Entry<String, Object> entry : formData.entrySet())
        {	
        	if (entry.getValue().toString().equals("&A-IMG&")){
        		try {
        			Intent  intent=new Intent("formImageChanged");
        			intent.putExtra("gid", a.get(0));
        			intent.putExtra("gkey", entry.getKey());
        			LocalBroadcastManager.getInstance(this.parentActivity).sendBroadcast(intent);
        		} catch (Exception e) {
        			
        		}
        	}
        }
		
		UtilitiesClass.removeAllDataFromGid(a.get(0));
	}
	
	
	//remove one key from GID
	public void r_gid_(ArrayList<String> a) {
	
		// The broadcast names [1] as the form id and [0] as the key. It is sent whether or not the
		// key held an image.
		UtilitiesClass.removeKeyFromGid(a.get(0), a.get(1));
		
		try {
			Intent  intent=new Intent("formImageChanged");
			intent.putExtra("gid", a.get(1));
			intent.putExtra("gkey", a.get(0));
			LocalBroadcastManager.getInstance(this.parentActivity).sendBroadcast(intent);
	    } catch (Exception e) {
	        
	    }
		
	}

	
	/*
	 * argument is menuId
	 */
	public void menu_(ArrayList<String> argumentArray) {
	
		// Collects the menu entries whose "mid" equals [0] and that have a title "t". With no menu
		// entries at all nothing opens; an empty match list still opens the dialog.
		String menuId=argumentArray.get(0);
		
		ArrayList<HashMap<String, Object>> tempMenu=null;
		HashMap<String, Object> element;
		
		if (menuElements!=null){
			tempMenu=new ArrayList<HashMap<String, Object>>();
			
			
			for (int i=0;i<menuElements.size();i++) {
				element=menuElements.get(i);
				
				if ((getVarValueString(element, element, "mid", "empty").equals(menuId)) && (!getVarValueString(element, element, "t", "empty").equals("empty"))) {
					
					tempMenu.add(element);
				}
			}
		}
		
		if (tempMenu!=null) {
			try {
				
				MenuDialog.getInstance(tempMenu, this).show(CoreGlobalSettings.getFragmentManager(), "menuDialog");
				
			} catch (Exception e) {
				
				
			}
		}
		
	     
		
	}
	
	
	/*
	 * Sets a language received locale code: en_US  pl_PL  de_DE  da_DK
	 */
	public void setl_(ArrayList<String> a) {
		DebugClass.Log("Setting locale " +a.get(0));
		UtilitiesClass.setLanguage(a.get(0));
	}
	
	/*
	 * Gets locale from form id.
	 */
	public void setlgid_(ArrayList<String> a) {
		
		// Applies every form entry whose key contains "appc_locale". With several, the last one
		// the map iteration visits wins.
		HashMap<String, Object> formInfo;
        
		formInfo=UtilitiesClass.dataForForm(a.get(0));
        
        for (Map.Entry<String, Object> entry : formInfo.entrySet())
        {	
        	
        	if (entry.getKey().contains("appc_locale")) {
        			
                    	
                        setl_(new ArrayList<String>(Arrays.asList(entry.getValue().toString())));
                        
                        
                    	
        		        	
        	}
        	
        	
        }
		
		
	}
	
	
	/**
	 * Performs every action group named [0], in list order.
	 */
	public void pag_(ArrayList<String> argumentArray) {
		
		if (actionGroups!=null) {
			
			HashMap<String, Object> agDefinition;
			
			for (int i=0;i<actionGroups.size();i++){
				agDefinition=actionGroups.get(i);
				
				if (getVarValueString(agDefinition, agDefinition, "agn", "").equals(argumentArray.get(0))) {
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(agDefinition), this);
				}
				
			}
			
		}
		
		
	}

	/*
	 * synctcfav_(tab_id, form_1, form_n, ..., form_n)
	 */
	public void synctcfav_(ArrayList<String> argumentArray) {
		
		if (argumentArray.size()<2) {
			DebugClass.Log("Insufficient arguments");
		} else {
			
			if (GlobalSettings.tabBarView!=null){
				
				// Counts the favorites across the listed categories and shows the total as a badge
				// on tab [0]. An argument containing "key:" sets a type filter for it and all
				// later categories, so that only favorites of that type are counted. The argument
				// is still read as a category name too.
				int tabId=Integer.parseInt(argumentArray.get(0));
				int iterator=1;
				int favsCount=0;
				ArrayList<HashMap<String, Object>> favGallery;
				String type=null;
				
				//get favourites count for forms
				while (iterator<argumentArray.size()){
					
					if (argumentArray.get(iterator).contains("key:")){
						type=argumentArray.get(iterator).replace("key:", "");
					}
					
					favGallery=(ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs"+argumentArray.get(iterator), new ArrayList<HashMap<String, Object>>());
					
					if (type==null) {
						favsCount+=favGallery.size();
					} else {
						for (int i=0;i<favGallery.size();i++) {
							if (type.equals(favGallery.get(i).get("appc_favs_type"))){
								favsCount++;
							}
						}
					}
					
					
					iterator++;
				}
				
				//put it on the tab bar
				
				TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(tabId).findViewById(R.id.badgeText);
				
				
				
				// Zero clears and hides the badge and stores null as the tab's badge text.
				if (favsCount==0){
					
					tempTextView.setCustomText(null);
					
					tempTextView.setVisibility(GONE);
					
					GlobalSettings.tabBarView.tabBarElements.get(tabId).put("badgeText", null);
					
				} else {
					tempTextView.setCustomText(String.valueOf(favsCount));
					
					tempTextView.setVisibility(VISIBLE);
					GlobalSettings.tabBarView.tabBarElements.get(tabId).put("badgeText", String.valueOf(favsCount));
					
				}
				
				GlobalSettings.tabBarView.updateBadgeText();
				
				
			}
			
			
		}
		
		
	}
	
	/**
	 * Adds [0] to the badge number of tab [1], treating an empty badge as 0, and shows the badge.
	 * Example: badge "3" and [0] "2" give "5".
	 */
	public void itc_i_(ArrayList<String> argumentArray) {
		
		if (GlobalSettings.tabBarView!=null){
			
			//get the text view first
			TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(Integer.parseInt(argumentArray.get(1))).findViewById(R.id.badgeText);
			
			
			
			int currentInt;
			if (tempTextView.getText()==null || tempTextView.getText().length()==0) {
				currentInt=0;
			} else {
				currentInt=Integer.parseInt(tempTextView.getText().toString());
			}
			
			currentInt+=Integer.parseInt(argumentArray.get(0));
			
			tempTextView.setCustomText(""+currentInt);
			
			GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(1))).put("badgeText", ""+currentInt);
			
			tempTextView.setVisibility(VISIBLE);
			
			GlobalSettings.tabBarView.updateBadgeText();
			
			
		}
		
	}
	

	
	/**
	 * Subtracts [0] from the badge of tab [1]; a result of 0 or less clears and hides it.
	 */
	public void dtc_i_(ArrayList<String> argumentArray) {
		
		if (GlobalSettings.tabBarView!=null){
			
			//get the text view first
			TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(Integer.parseInt(argumentArray.get(1))).findViewById(R.id.badgeText);
			
			
			
			int currentInt;
			if (tempTextView.getText()==null || tempTextView.getText().length()==0) {
				currentInt=0;
			} else {
				currentInt=Integer.parseInt(tempTextView.getText().toString());
			}
			
			currentInt-=Integer.parseInt(argumentArray.get(0));
			
			if (currentInt<=0) {
				tempTextView.setCustomText(null);
				
				tempTextView.setVisibility(GONE);
				GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(1))).put("badgeText", null);
			} else {
				tempTextView.setCustomText(""+currentInt);
				
				tempTextView.setVisibility(VISIBLE);
				GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(1))).put("badgeText", ""+currentInt);
			}
			
			
			
			GlobalSettings.tabBarView.updateBadgeText();
			
			
		}
		
	}
	
	/**
	 * Clears and hides the badge of tab [0].
	 */
	public void ctci_(ArrayList<String> argumentArray) {
		
		if (GlobalSettings.tabBarView!=null){
			
			//get the text view first
			TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(Integer.parseInt(argumentArray.get(0))).findViewById(R.id.badgeText);
			
			tempTextView.setCustomText(null);
			tempTextView.setVisibility(GONE);
			
			GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(0))).put("badgeText", null);
			
			GlobalSettings.tabBarView.updateBadgeText();
			
			
		}
		
	}
	
	/**
	 * Stores value [0] under key [1] in the secured "datastore", which "sk"/"nsk" tags and "[key:"
	 * function arguments read.
	 */
	public void ss_k_(ArrayList<String> argumentArray) {
		SecuredStorage.putSecuredBundle("datastore", argumentArray.get(1), argumentArray.get(0));
	}
	
	/**
	 * Removes key [0] from the data store.
	 */
	public void rs_(ArrayList<String> argumentArray) {
		SecuredStorage.removeSecuredBundleKey("datastore", argumentArray.get(0));
	}
	
	
	/*
	 * Set current orientation, argument is ["p", "l", "pl"]
	 */
	public void allowo_(ArrayList<String> argumentArray) {
		
		// Only for full screens: "p" locks portrait, "l" locks landscape, and "pl" frees rotation
		// and reads the orientation from the screen size. Other values do nothing. onResume
		// reapplies the "paa" and "laa" settings.
		if (widgetParent==null) {
			
			if (argumentArray.get(0).equals("p")) {
				portraitAllowed=true;
				landscapeAllowed=false;
				GlobalSettings.currentOrientationIsLandscape=false;
				UtilitiesClass.setOrientation(parentActivity, 2);
			} else if (argumentArray.get(0).equals("l")) {
				portraitAllowed=false;
				landscapeAllowed=true;
				GlobalSettings.currentOrientationIsLandscape=true;
				UtilitiesClass.setOrientation(parentActivity, 1);
			} else if (argumentArray.get(0).equals("pl")) {
				portraitAllowed=true;
				landscapeAllowed=true;
				UtilitiesClass.setOrientation(parentActivity, 0);
				
				if (UtilitiesClass.getHeight()<UtilitiesClass.getWidth()){
					GlobalSettings.currentOrientationIsLandscape=true;
				} else {
					GlobalSettings.currentOrientationIsLandscape=false;
				}
			}
			
		}
		
	}
	
	/*
	 * [yes, no]
	 */
	public void tlv_(ArrayList<String> argumentArray) {
		
		// mMenu must exist; any value other than "yes" hides the toolbar.
		if (argumentArray.get(0).equals("yes")){
			mMenu.setVisibility(true);
		} else {
			mMenu.setVisibility(false);
		}
		
	}
	
	/*
	 * allow sleep, arg is [yes, no]
	 */
	
	public void allowsleep_(ArrayList<String> argumentArray) {
		
		// "no" keeps the screen on while this activity's window is showing; "yes" lets it sleep
		// again.
		if (argumentArray.get(0).equals("yes")){
			parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
	}
	
	/**
	 * Stores the "dropads" bundle, which stops ads being created on later screens outside test
	 * mode, and shows [0] as an alert.
	 */
	public void dropads_(ArrayList<String> argumentArray) {
		SecuredStorage.putSecuredBundle("dropads", "purchased", "yes");
		alert_(argumentArray);
	}
	
	
	/**
	 * Shows the hud and asks billing to restore earlier purchases. Without billing an alert is
	 * shown.
	 */
	public void restoreprod(ArrayList<String> a) {
		
		ArrayList<String> array=new ArrayList<String>();
		
		if (GlobalSettings.billingEnabled) {
			
			HudManager.getInstance().showHud();
			BillingController.restoreTransactions(parentActivity);
			
		} else {
			
	    	array.add("Cannot restore purchases on this device!");
	    	alert_(array);
		
		}
		
	}
	
	
	/**
	 * Opens the image editor (FeatherActivity) on [0] and stores a navigator whose request targets
	 * [1]. Web images open directly; asset paths are first copied by loadLocalImageForAviary. The
	 * edited image is written to "aviarytemp.tmp", and the result comes back with request code 4.
	 */
	public void ei_send_(ArrayList<String> a) {
		
		
		GlobalSettings.aviaryEditSend = new NavigatorController((parentActivity));
		
		// The navigator was created on the line above, so its started flag is read right after
		// construction.
		if (!GlobalSettings.aviaryEditSend.started) {
			GlobalSettings.aviaryEditSend.delegate = this;
			DataRequest urlRequest = new DataRequest(a.get(1), GlobalSettings.aviaryEditSend, localizedString("Loading"));
				
			GlobalSettings.aviaryEditSend.request = urlRequest;
		}
		
		if (a.get(0).startsWith("http")){
			
			Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
	        newIntent.setData(Uri.parse(a.get(0)));
	        newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
	        newIntent.putExtra("output", Uri.parse(CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp"));
	        newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
	        newIntent.putExtra("output-quality", 100);
	        newIntent.putExtra("effect-enable-fast-preview", true);
	        parentActivity.startActivityForResult(newIntent, 4);

		} else {
			new loadLocalImageForAviary().execute(a.get(0));
		}
		
	}

	/**
	 * Compiles the "func" entries into JavaScript functions and loads them into a hidden WebView,
	 * together with aps_url, which loads a URL in a temporary iframe. The WebViewClient turns
	 * resource loads of "minevel-act", "tel:" and "mailto:" URLs into actions, calls and emails.
	 * Nothing is built when there are no functions.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	public void addScripts() {

		if ((functions == null || functions.size() == 0))
			return;

		String js = "<script>\r function aps_url(url){var iframe = document.createElement(\"IFRAME\");iframe.setAttribute(\"src\", url);document.documentElement.appendChild(iframe);iframe.parentNode.removeChild(iframe);iframe = null;}\r";
		for (int i = 0; i < functions.size(); i++) {
			HashMap<String, Object> function = functions.get(i);

			// Example: name "add", args "a::b" and content "return a+b;" give function add(a,b)
			// {return a+b;}.
			js += "function " + function.get("name") + "(";
			if (function.get("args") != null) {
				js += function.get("args").toString().replace("::", ",");
			}
			js += ") {" + function.get("content") + "\r}\r";
		}
		js += "</script>";

		DebugClass.Log("Adding functions: " + js);

		if (functionsContainer != null) {
			functionsContainer = null;
		}
		functionsContainer = new WebView(parentActivity);
		functionsContainer.getSettings().setJavaScriptEnabled(true);
		WebViewClient client = new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(parentActivity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				// An action URL becomes an action dictionary. Its host, with dots turned into
				// underscores, is "a"; when a query exists, "a" gains a trailing underscore and
				// the parameters become keys, or a single bare parameter becomes "pr". The
				// fragment is the target avi. Example: host "go.page" with query "x" gives "a" =
				// "go_page_" and "pr" = "x".
				if (url.startsWith("minevel-act")) {

					HashMap<String, Object> query = new HashMap<String, Object>();
					Uri myUri = Uri.parse(url);

					if (myUri.getHost() != null) {
						query.put("a", myUri.getHost().replace(".", "_"));
					}
					if (myUri.getQuery() != null) {
						String action = getVarValueString(query, query, "a",
								null);
						if (action != null) {
							if (!action.endsWith("_")) {
								action += "_";
							}
							query.put("a", action);
						}
						List<NameValuePair> paramsList = URLEncodedUtils.parse(URI.create(url.replaceAll(" ", "%20")), "UTF-8");
						if (paramsList.size() == 1 && paramsList.get(0).getValue() == null){
                            query.put("pr", paramsList.get(0).getName());
                        } else {
                            for (int i = 0; i < paramsList.size(); i++) {
                                NameValuePair param = paramsList.get(i);
                                query.put(param.getName(), param.getValue());
                            }
                        }
					}

					Action act = ActionManager.actionFromDictionary(query);
					act.target = GenericViewController.this;

					if (myUri.getFragment() != null) {
						act.targetAvi = myUri.getFragment();
					}

					ActionManager.getInstance().performAction(act);

				} else if (url.startsWith("tel:")) {
					call_(new ArrayList<String>(Arrays.asList(url.substring(4))));
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);

					e_t_b_(new ArrayList<String>(Arrays.asList(
							mt.getTo(), mt.getSubject(), mt.getBody())));

				}
				// Every observed load is stopped, so the container fetches nothing further.
				view.stopLoading();
			}
		};
		functionsContainer.setWebViewClient(client);

		functionsContainer.loadDataWithBaseURL(null, js, "text/html", "UTF-8",
				null);

	}

	/**
	 * Calls script function [0] with the remaining strings as arguments. "[gid:id]" becomes an
	 * object literal of that form's data, "[key:name]" the data store value (or ''), and anything
	 * else a quoted string. Backslashes and quotes are escaped, and null counts as empty. Example:
	 * ["f", "it's"] runs f('it\'s').
	 */
	public void func_(ArrayList<String> args) {
		if (functionsContainer == null) {
			DebugClass.Log("No functions defined!");
			return;
		}

		if (args.size() == 0) {
			DebugClass.Log("Function name required!");
			return;
		}

		String function = new String();

		// Removes the name from the caller's list.
		String functionName = args.remove(0);

		ArrayList<String> arguments = new ArrayList<String>();

		for (int i = 0; i < args.size(); i++) {
			String argument = args.get(i);

			if (argument == null) {
				argument = "";
			}

			if (argument.contains("[gid:")) {

				HashMap<String, Object> data = UtilitiesClass
						.dataForForm(argument.replace("[gid:", "").replace("]",
								""));

				String newArgument = "{";

				for (Map.Entry<String, Object> entry : data.entrySet()) {
					// values are escaped so they stay inside the quoted JS string
					newArgument += entry.getKey() + ":'"
							+ String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("'", "\\'")
							+ "',";
				}
				newArgument += "}";

				arguments.add(newArgument);

			} else if (argument.contains("[key:")) {

				HashMap<String, Object> dataStore = SecuredStorage
						.getSecuredBundle("datastore");

				if (dataStore == null)
					dataStore = new HashMap<String, Object>();
				Object dataStoreValue = dataStore.get(argument.replace("[key:",
						"").replace("]", ""));

				if (dataStoreValue != null) {
					String value = dataStoreValue.toString();
					arguments.add("'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
				} else
					arguments.add("''");

			} else {
				arguments.add("'" + argument.replace("\\", "\\\\").replace("'", "\\'") + "'");
			}

		}

		function += functionName + "(";
		function += UtilitiesClass.implode(arguments, ",");
		function += ")";

		DebugClass.Log("Calling function: " + function);

		functionsContainer.loadUrl("javascript:" + function + ";");
	}

	/**
	 * Saves image [0] as a PNG named by the current time in the public Pictures folder, on a
	 * worker thread. It then asks the media scanner to index the file and toasts on success.
	 */
	public void si_(ArrayList<String> args) {
		new Thread() {
			@Override
			public void run() {
				File internalFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/"
						+ Environment.DIRECTORY_PICTURES
						+ "/"
						+ System.currentTimeMillis()
						+ ".png");

				FileOutputStream fout = null;
				BufferedOutputStream bos = null;
				try {
					// mkdirs creates a directory at the file's own path, and delete removes it
					// again before the file is created; the parent directories remain.
					internalFile.mkdirs();
					internalFile.delete();
					internalFile.createNewFile();
					fout = new FileOutputStream(internalFile);
					bos = new BufferedOutputStream(fout);

					ImageUtilities imageUtilities = new ImageUtilities();
					ImageUtilities.imageNamed imgLoader = imageUtilities.new imageNamed();
					ImageManager.ImageRequest request = new ImageManager.ImageRequest(args.get(0));
					Bitmap pic = null;
					try {
						// Waits for the image task on this worker thread.
						pic = imgLoader.execute(request).get();

						pic.compress(Bitmap.CompressFormat.PNG, 100,
								bos);
						bos.flush();

						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(internalFile);
						mediaScanIntent.setData(contentUri);
						parentActivity.sendBroadcast(mediaScanIntent);

						parentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(GlobalSettings.currentView.parentActivity, "Photo saved", Toast.LENGTH_SHORT).show();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}

				} catch (FileNotFoundException e) {
					DebugClass.Log("FNF EX: " + e.toString());
				} catch (IOException e) {
					DebugClass.Log("IO EX: " + e.toString());
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
						}
					}
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Appends a duration of "0" to the caller's list, so the colour changes at once.
	 */
	public void sbc_(ArrayList<String> args) {
		args.add("0");

		sbc_d_(args);
	}

	/**
	 * Cross-fades from the current "bc" (white by default) to [0], with duration [1], through
	 * BGColorTransitionDrawable. It then stores the colour in configs and removes "bi", "lbi" and
	 * "bv", so later configuration uses the colour.
	 */
	public void sbc_d_(ArrayList<String> args) {
		final ColorDrawable[] color = { new ColorDrawable(
				UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"))),
				new ColorDrawable(UtilitiesClass.getColorFromString(args.get(0))) };

		// Set up the transition drawable:
		final BGColorTransitionDrawable tran = new BGColorTransitionDrawable(
				color, Integer.parseInt(args.get(1)));

		this.setBackgroundDrawable(tran);
		tran.changeColor();

		configs.put("bc", args.get(0));
		configs.remove("bi");
		configs.remove("lbi");
		configs.remove("bv");
	}

	/**
	 * Selects element [0] and performs its action together with genericAction. An index outside
	 * the list, or a missing list, is only logged.
	 */
	public void select_(ArrayList<String> args) {
		int element = Integer.parseInt(args.get(0));

		if (elements == null
				|| (element < 0 || element >= elements.size())) {
			DebugClass.Log("Out of bounds!");
			return;
		}

		selectedItem = element;

		ActionManager.getInstance().performAction(
				ActionManager.actionFromDictionary(elements
						.get(element)), this, genericAction);
	}

	/**
	 * On the UI thread, opens a modal form with title, description and image fields, a Cancel
	 * button and a Send button that runs addarticle with [0]. The form's "gid" is "ai_addarticle",
	 * the form id that addarticle reads.
	 */
	public void ai_(ArrayList<String> args) {
		parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
				viewConfigs.put("title", localizedString("Post"));
				viewConfigs.put("al", "l");
				viewConfigs.put("gid", "ai_addarticle");
				viewConfigs.put("hmcb", "yes");

				ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("key", "title");
				temp.put("type", "tf");
				temp.put("plh", "title");
				temp.put("res", "yes");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("key", "desc");
				temp.put("type", "ta");
				temp.put("tah", "50");
				temp.put("res", "yes");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("key", "image");
				temp.put("type", "i");
				temp.put("title", localizedString("Attach image"));
				temp.put("res", "yes");
				viewElements.add(temp);

				ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> btn = new HashMap<String, Object>();
				btn.put("a", "closeModal");
				btn.put("p", "ln");
				btn.put("t", localizedString("Cancel"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				btn = new HashMap<String, Object>();
				btn.put("a", "addarticle");
				btn.put("pr", args.get(0));
				btn.put("p", "rn");
				btn.put("t", localizedString("Send"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				FormViewController form = new FormViewController(parentActivity);
				form.configs = viewConfigs;
				form.elements = viewElements;
				form.buttons = viewButtons;

				form.initialize();

				parentActivity.modal(form, avi);
			}
		});

	}

	/**
	 * Same pattern with one description field, the form id "post_addarticle" and the addpost
	 * action; this form is not initialized here.
	 */
	public void post_(ArrayList<String> args) {
		parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
				viewConfigs.put("title", localizedString("Add Post"));
				viewConfigs.put("al", "l");
				viewConfigs.put("gid", "post_addarticle");
				viewConfigs.put("hmcb", "yes");

				ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("key", "desc");
				temp.put("type", "ta");
				temp.put("tah", "50");
				temp.put("res", "yes");
				viewElements.add(temp);

				ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> btn = new HashMap<String, Object>();
				btn.put("a", "closeModal");
				btn.put("p", "ln");
				btn.put("t", localizedString("Cancel"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				btn = new HashMap<String, Object>();
				btn.put("a", "addpost");
				btn.put("pr", args.get(0));
				btn.put("p", "rn");
				btn.put("t", localizedString("Send"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				FormViewController form = new FormViewController(parentActivity);
				form.configs = viewConfigs;
				form.elements = viewElements;
				form.buttons = viewButtons;

				parentActivity.modal(form, avi);
			}
		});
	}

	/**
	 * Posts the "addarticle" action with category [0] and the form's values, without a hud. It
	 * then closes the modal and quietly refreshes the parent view; addpost does the same with its
	 * own form.
	 */
	public void addarticle(ArrayList<String> args) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "addarticle");
		data.put("cat", args.get(0));
		data.putAll(UtilitiesClass.dataForForm("ai_addarticle"));
		xActionManager.getInstance().postXActionWithData(data, this,
				DataRequest.APSHudType.kAPSHudTypeNone);
		closeModal(null);
		parent.qrefresh(null);
	}

	public void addpost(ArrayList<String> args) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "addpost");
		data.put("cat", args.get(0));
		data.putAll(UtilitiesClass.dataForForm("post_addarticle"));
		xActionManager.getInstance().postXActionWithData(data, this,
				DataRequest.APSHudType.kAPSHudTypeNone);
		closeModal(null);
		parent.qrefresh(null);
	}
	
	/**
	 * In landscape lbi is preferred, with bi as fallback; in portrait only bi is used.
	 */
	public String backgroundImage() {
		String image = null;
		if (GlobalSettings.currentOrientationIsLandscape) {
			if (lbi != null) {
				image = lbi;
			} else if (bi != null) {
				image = bi;
			}
		} else if (bi != null) {
			image = bi;
		}

		return image;
	}
	
	/**
	 * Deletes the entries directly inside each named folder under the internal files directory.
	 * Null names, paths that resolve outside that directory, and names that are not folders are
	 * skipped. Subfolders that are not empty are not removed.
	 */
	public void rfiles_(ArrayList<String> args) {
		for(String file : args) {
			if(file == null) 
				continue;
			
			String baseDir = String.valueOf(CoreGlobalSettings.getIntFilesDir());
			
			// Canonical paths resolve ".." and links, so a name such as "../x" that leaves the
			// base is skipped.
			if(!isWithinFolder(new File(baseDir), new File(baseDir + file))) 
				continue;
			
			String[] files = new File(baseDir + file).list();
			
			if(files == null) 
				continue;
			
			ArrayList<String> filesInFolders = new ArrayList<String>(Arrays.asList(files));
			
			// list() returns bare names, so resolve them against the folder
			for(int j = 0; j < filesInFolders.size(); j++) 
				new File(new File(baseDir + file), filesInFolders.get(j)).delete();
		}
	}

	/**
	 * True when target is base itself or lies below it, after both are made canonical. The
	 * separator suffix stops "/data/files2" from counting as inside "/data/files". Any IOException
	 * counts as outside.
	 */
	private static boolean isWithinFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads files given in groups of four arguments (url, title, thumbnail, folder). Two extra
	 * trailing arguments name an action and its parameters, with "__" as "::", to run once the
	 * downloads finish. Example: six arguments give one file plus an action; eight give two files
	 * and no action.
	 */
	public void getfiles_(ArrayList<String> args) {
		
		
		// A count that is neither a multiple of four nor two more than one is rejected.
		if(args.size() % 4 != 0 && (args.size() - 2) % 4 != 0) {
			DebugClass.Log("Invalid number of arguments!");
			return;
		}
		
		pendingAction = null;
		int resourceCount;
		if((args.size() - 2) % 4 == 0) {
			resourceCount = (args.size() - 2) / 4;
			pendingAction = new Action();
			pendingAction.action = args.get(args.size() - 2);
			pendingAction.params = args.get(args.size() - 1).replace("__", "::");
		} else {
			resourceCount = args.size() / 4;
		}
		
		ArrayList<MultiFileDataSource.FileRequest> resources = new ArrayList<MultiFileDataSource.FileRequest>();
		
		for (int i = 0; i < resourceCount; i++) {
			DebugClass.Log("File to retrieve: " + args.get(i * 4));
		
			MultiFileDataSource.FileRequest request = new MultiFileDataSource.FileRequest();
			request.url = args.get(i * 4);
			request.title = args.get(i * 4 + 1);
			String thumb = args.get(i * 4 + 2);
			// An empty thumbnail is passed as null.
			if(thumb == null || thumb.length() <= 0) {
				thumb = null;
			}
 			request.thumb = thumb;
			request.folder = args.get(i * 4 + 3);
			
			resources.add(request);
		}
		
		// The callback is named by a string, as vdoc_t_ does with presentDocumentPreviewWithUrl.
		MultiFileDataSource filedataSource = new MultiFileDataSource(this, "resourcesDownloaded");
		
		filedataSource.downloadResources(resources);
	}
	
	/**
	 * Runs the pending getfiles_ action once, then clears it.
	 */
	public void resourcesDownloaded(){
		if(pendingAction != null) {
			ActionManager.getInstance().performAction(pendingAction, this);
			pendingAction = null;
		}
	}

    /**
     * Copies an asset image to "aviarytemp.tmp" in the internal files folder while the hud shows,
     * then opens the image editor on it. The editor's output goes to the same file.
     */
    public class loadLocalImageForAviary extends AsyncTask<String, Void, Void> {
        // 4 sends the edited image on (ei_send_); 5 shares it (photo gallery editShare).
        private final int requestCode;

        public loadLocalImageForAviary() {
            this(4);
        }

        public loadLocalImageForAviary(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            HudManager.getInstance().showHud();
        }

        @Override
        protected Void doInBackground(String... params) {
            InputStream in = null;
            OutputStream out = null;
            try {
                String imgdest = CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp";
                in = parentActivity.getAssets().open(params[0]);

                out = new FileOutputStream(imgdest);

                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1 KB chunks until the end of the stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();

                Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
                newIntent.setData(Uri.parse(imgdest));
                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                newIntent.putExtra("output", Uri.parse(CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp"));
                newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
                newIntent.putExtra("output-quality", 100);
                newIntent.putExtra("effect-enable-fast-preview", true);
                // The request code comes back with the editor's result. It is started from the
                // background thread.
                parentActivity.startActivityForResult(newIntent, requestCode);

            } catch (IOException e) {
                // A missing asset shows an alert; onPostExecute still hides the hud.
                alert_(new ArrayList<String>(Arrays.asList("File " + params[0] + " not found!")));
                e.printStackTrace();
            } finally {
                try { if (in != null) in.close(); } catch (IOException e) {}
                try { if (out != null) out.close(); } catch (IOException e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            HudManager.getInstance().hideHud();
        }
    }

    /**
     * Previews a document. A URL with a protocol and host is downloaded into "temp" under a
     * timestamped name with extension [1], and presentDocumentPreviewWithUrl then opens it.
     * Anything that is not a URL is treated as a local path.
     */
    public void vdoc_t_(ArrayList<String> args) {

        URL mUrl = null;
        try {
            mUrl = new URL(args.get(0));
            if (mUrl != null && mUrl.getProtocol() != null && mUrl.getHost() != null) {

                // Example: extension "pdf" gives a name of the form doc-<date>-<time>.pdf.
                String title = "doc-" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US).format(new Date()) + "." + args.get(1);
                MultiFileDataSource mfds = new MultiFileDataSource(this, "presentDocumentPreviewWithUrl");
                MultiFileDataSource.FileRequest mFR = new MultiFileDataSource.FileRequest();
                mFR.url = args.get(0);
                mFR.title = title;
                mFR.folder = "temp";
                mfds.downloadResources(new ArrayList<MultiFileDataSource.FileRequest>(Arrays.asList(mFR)));
            }
        } catch (Exception e) {
            // A URL that parsed but failed later shows an alert. A value that is not a URL leaves
            // mUrl null and falls through to the file check below.
            if (mUrl != null) {
                alert_(new ArrayList<String>(Arrays.asList("Document not found!")));
            }
        }

        // Not a URL: treat the argument as a local file path
        if (mUrl == null) {
            File mFile = new File(args.get(0));
            if (mFile.exists()) {
                presentDocumentPreviewWithUrl(args.get(0));
            } else {
                alert_(new ArrayList<String>(Arrays.asList("Document not found!")));
            }
        }
    }

    /**
     * mp4 files play in the video player. Other files open through a chooser, with a MIME type
     * from the extension when one is known.
     */
    public void presentDocumentPreviewWithUrl(String path) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        if (ext.equals("mp4")) {
            pv_(new ArrayList<String>(Arrays.asList(path)));
        } else {
            Intent opentype = new Intent(Intent.ACTION_VIEW);
            if (!ext.equalsIgnoreCase("") && type != null)
                opentype.setDataAndType(Uri.fromFile(file), type);
            else
                opentype.setData(Uri.fromFile(file));
            parentActivity.startActivity(Intent.createChooser(opentype, localizedString("Choose an Application:")));
        }
    }

    /**
     * Puts [0] on the clipboard, using the text ClipboardManager before Honeycomb and ClipData
     * from then on, and shows a toast on the UI thread.
     */
    @SuppressLint("ServiceCast")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copy_(ArrayList<String> args) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(args.get(0));
        } else { // android version >= HONEYCOMB
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(args.get(0), args.get(0));
            clipboard.setPrimaryClip(clip);
        }

        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(parentActivity, localizedString("Copied to clipboard"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * "yes" remembers the visibility of the tab bar, toolbar and navigation bar and hides them;
     * any other value restores each remembered visibility.
     */
    public void hideframe_(ArrayList<String> args) {
        if (args.get(0).equals("yes")) {
            if (GlobalSettings.tabBarView != null) {
                tabBarVisible = (GlobalSettings.tabBarView.isVisible()) ? 1 : 0;
                GlobalSettings.tabBarView.setVisibility(View.GONE);
            }
            if (mMenu != null) {
                toolbarVisible = (mMenu.isVisible()) ? 1 : 0;
                mMenu.setVisibility(false);
            }
            if (navigationBarLayout != null) {
                navBarVisible = (navigationBarLayout.getVisibility() == View.VISIBLE) ? 1 : 0;
                navigationBarLayout.setVisibility(View.GONE);
            }
        } else {
            if (GlobalSettings.tabBarView != null && tabBarVisible != -1) {
                GlobalSettings.tabBarView.setVisibility(tabBarVisible == 1 ? View.VISIBLE : View.GONE);
            }
            if (mMenu != null && toolbarVisible != -1) {
                mMenu.setVisibility(toolbarVisible == 1);
            }
            if (navigationBarLayout != null && navBarVisible != -1) {
                navigationBarLayout.setVisibility(navBarVisible == 1 ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * Hands [0] to NotificationManager's send.
     */
    public void send_(ArrayList<String> args) {
        NotificationManager.getInstance().send(args.get(0));
    }

    /**
     * Opens the calendar editor for a new event: title [0], start [1] (now when absent or
     * invalid), end [2] (otherwise start plus one hour), note [3], location [4], and extra text
     * [5] appended to the note on a new line.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void addevent_(ArrayList<String> args) {
        if (args.size() == 0) {
            DebugClass.Log("Call addevent with at least one parameter!");
        } else {

            Calendar cal = Calendar.getInstance();
            String title = "";
            Long startdate = cal.getTimeInMillis();
            Long enddate;
            String note = null;
            String location = null;

            if (args.get(0) != null) {
                title = args.get(0);
            }

            if (args.size() > 1 && args.get(1) != null) {
                try {
                    SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(datefmt.parse(args.get(1)));
                    // The parsed time is shifted by the zone's current offset, hours and minutes
                    // ("+0530"), e.g. 10:00 becomes 15:30. A start that does not parse falls back to now.
                    calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(System.currentTimeMillis()));
                    startdate = calendar.getTimeInMillis();
                } catch (Exception e) {
                    startdate = cal.getTimeInMillis();
                }
            }

            if (args.size() > 2 && args.get(2) != null) {
                try {
                    SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(datefmt.parse(args.get(2)));

                    calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(System.currentTimeMillis()));
                    enddate = calendar.getTimeInMillis();
                } catch (Exception e) {
                    // 60 * 60 * 1000 ms is one hour. Example: a 10:00 start ends at 11:00.
                    enddate = startdate + 60 * 60 * 1000;
                }
            } else {
                enddate = startdate + 60 * 60 * 1000;
            }

            if (args.size() > 3 && args.get(3) != null) {
                note = args.get(3);
            }

            if (args.size() > 4 && args.get(4) != null) {
                location = args.get(4);
            }

            if (args.size() > 5 && args.get(5) != null) {
                note = (note != null ? note + System.getProperty("line.separator") : "") + args.get(5);
            }

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("title", title);
            intent.putExtra("beginTime", startdate);
            intent.putExtra("endTime", enddate);
            if (note != null) {
                intent.putExtra("description", note);
            }
            if (location != null) {
                intent.putExtra("eventLocation", location);
            }

            // On API 14 and later the CalendarContract intent is tried first, falling back to the
            // generic event intent. Every failure is ignored.
            if (Build.VERSION.SDK_INT >= 14) {
                try {
                    Intent newIntent = new Intent(Intent.ACTION_EDIT);
                    newIntent.setData(CalendarContract.Events.CONTENT_URI);
                    newIntent.putExtra("title", title);
                    newIntent.putExtra("beginTime", startdate);
                    newIntent.putExtra("endTime", enddate);
                    if (note != null) {
                        newIntent.putExtra("description", note);
                    }
                    if (location != null) {
                        newIntent.putExtra("eventLocation", location);
                    }
                    parentActivity.startActivity(newIntent);
                } catch (Exception e) {
                    // Fall back to the generic event intent
                    try {
                        parentActivity.startActivity(intent);
                    } catch (Exception e2) {
                        //Empty catch block
                    }
                }
            } else {
                try {
                    parentActivity.startActivity(intent);
                } catch (Exception e) {
                    //Empty catch block
                }
            }
        }
    }

    /**
     * Stores the arguments in GlobalSettings for the result handler, then opens the gallery picker
     * with request code 1. snapigid_k_s_ does the same with the camera and request code 2.
     */
    public void seligid_k_s_(ArrayList<String> args) {
        GlobalSettings.imagePickerControllerSettings = args;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("return-data", true);
        parentActivity.startActivityForResult(photoPickerIntent, 1);
    }

    public void snapigid_k_s_(ArrayList<String> args) {
        GlobalSettings.imagePickerControllerSettings = args;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        parentActivity.startActivityForResult(cameraIntent, 2);
    }

    public void afstart(ArrayList<String> args) {
        // Runs the timeline named by the first parameter (default: that of the first "tla") from
        // the time code in the second, in milliseconds (default 0), on a new executor.
        if (timelineActions == null || timelineActions.size() == 0) {
            return;
        }
        String name = args != null && args.size() > 0 && args.get(0) != null ? args.get(0) : getString(timelineActions.get(0), "tln");
        long from = args != null && args.size() > 1 && args.get(1) != null && args.get(1).length() > 0 ? Long.parseLong(args.get(1)) : 0;
        // Any running timeline is stopped first, so a single executor runs.
        afstop(null);
        timelineExecutor = new GenericTimelineExecutor(this);
        timelineExecutor.start(from, name);
    }

    public void afstop(ArrayList<String> args) {
        if (timelineExecutor != null) {
            timelineExecutor.stop();
        }
        timelineExecutor = null;
    }

    /**
     * Returns the actions of timeline id that are active at timestamp, both bounds exclusive.
     * Example: tlst 100 and tlet 200 match 150 but not 100 or 200.
     */
    public ArrayList<HashMap<String, Object>> getTimelineActionForTimestamp(long timestamp, String id) {
        ArrayList<HashMap<String, Object>> validActions = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < timelineActions.size(); i++) {
            int tlst = Integer.valueOf(timelineActions.get(i).get("tlst").toString());
            int tlet = Integer.valueOf(timelineActions.get(i).get("tlet").toString());
            String tln = timelineActions.get(i).get("tln").toString();

            if (tlst < timestamp && tlet > timestamp && id.equals(tln)) {
                validActions.add(timelineActions.get(i));
            }
        }

        return validActions;
    }

    /**
     * Records, for each timeline name, the largest end time among its actions, starting from 0.
     * Example: ends 300 and 500 give 500.
     */
    public void setTimelineDuration() {
        for (int i = 0; i < timelineActions.size(); i++) {
            String tln = timelineActions.get(i).get("tln").toString();
            long tlet = Long.valueOf(timelineActions.get(i).get("tlet").toString());

            if (timelineDurations.get(tln) == null) {
                timelineDurations.put(tln, (long) 0);
            }

            if (tlet > timelineDurations.get(tln)) {
                timelineDurations.put(tln, tlet);
            }
        }

    }

    /**
     * Creates the content view on the first configureView; null means no child is added.
     */
    abstract public View initializeChild();

    /**
     * Fills the child from elements and configs. It is called by configureView, or by
     * setElementsAndContinue once the content source elements arrive.
     */
    abstract public void configureChild();

    /**
     * For a draggable widget, moves the view with the finger inside its bounds and snaps it on
     * release. Other widgets only broadcast "touchEnablerWidget" with their avi. The event is
     * consumed in every case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (widgetParent != null && drag) {
            final RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    try {
                        // touchState is false when a drag starts and true again on release or
                        // cancel.
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    final float x = event.getRawX();
                    final float y = event.getRawY();
                    mLastTouchX = x;
                    mLastTouchY = y;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    // The snap lists come from this view's element in the container; in landscape
                    // the keys "snaplx" and "snaply" are used.
                    HashMap<String, Object> element = widgetParent.elements.get(widgetParent.indexOfView(this));

                    ArrayList<Integer> snapx = getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
                    if (snapx != null) {
                        Collections.sort(snapx);
                    }
                    ArrayList<Integer> snapy = getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
                    if (snapy != null) {
                        Collections.sort(snapy);
                    }
                    int closest;

                    // Snap to the nearest configured position
                    if (snapx != null) {
                        // A single snap value moves the view there directly. With several, the
                        // current margin converted to iPhone units picks the closest. Example:
                        // snapx 0, 160, 320 with x 200 snaps to 160; on a tie the earlier value is
                        // kept.
                        if (snapx.size() == 1) {
                            this.x = snapx.get(0);
                            element.put("x", this.x);
                        } else {
                            closest = snapx.get(0);
                            this.x = UtilitiesClass.androidXToiPhone(mLayoutParams.leftMargin, this.scaleHorizontally);
                            for (int value : snapx) {
                                if (Math.abs(this.x - closest) > Math.abs(value - this.x))
                                    closest = value;
                            }
                            this.x = closest;
                            element.put("x", this.x);
                        }
                    }

                    if (snapy != null) {
                        if (snapy.size() == 1) {
                            this.y = snapy.get(0);
                            element.put("y", this.y);
                        } else {
                            closest = snapy.get(0);
                            this.y = UtilitiesClass.androidYToiPhone(mLayoutParams.topMargin, this.scaleVertically);
                            for (int value : snapy) {
                                if (Math.abs(this.y - closest) > Math.abs(value - this.y))
                                    closest = value;
                            }
                            this.y = closest;
                            element.put("y", this.y);
                        }
                    }

                    if (!(snapx == null && snapy == null)) {
                        // Animates from the current margins to the snapped target over snapd ms.
                        // This only runs when at least one axis has a snap list; the other axis
                        // stays where it was dragged.
                        if (snapx == null) this.x = UtilitiesClass.androidXToiPhone(mLayoutParams.leftMargin, this.scaleHorizontally);
                        if (snapy == null) this.y = UtilitiesClass.androidYToiPhone(mLayoutParams.topMargin, this.scaleVertically);
                        ResizeAnimation ra = new ResizeAnimation(this, mLayoutParams.leftMargin, mLayoutParams.topMargin, snapx != null ? UtilitiesClass.iPhoneXToAndroid(this.x, this.scaleHorizontally, this.scaleHorizontallyAlignment) : mLayoutParams.leftMargin, snapy != null ? UtilitiesClass.iPhoneYToAndroid(this.y, this.scaleVertically, this.scaleVerticallyAlignment) : mLayoutParams.topMargin);
                        ra.setDuration(snapd);
                        startAnimation(ra);
                    }

                    final float x1 = event.getRawX();
                    final float y1 = event.getRawY();
                    mLastTouchX = x1;
                    mLastTouchY = y1;
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float rawX = event.getRawX();
                    final float rawY = event.getRawY();
                    // Step since the previous event, in raw pixels truncated to int.
                    final int diff = (int) (rawX - mLastTouchX);
                    final int diffy = (int) (rawY - mLastTouchY);

                    // Move within bounds; undo the step if it leaves them
                    if (dragx) {
                        // A step that would take the margin below the minimum or above the maximum
                        // (the screen size when -1) is undone, so the view stays where it was on
                        // that axis.
                        mLayoutParams.leftMargin = mLayoutParams.leftMargin + diff;
                        if (mLayoutParams.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx, this.scaleHorizontally, this.scaleHorizontallyAlignment)
                                || mLayoutParams.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx != -1 ? maxx : UtilitiesClass.getWidth(), this.scaleHorizontally, this.scaleHorizontallyAlignment))
                            mLayoutParams.leftMargin = mLayoutParams.leftMargin - diff;
                    }
                    if (dragy) {
                        mLayoutParams.topMargin = mLayoutParams.topMargin + diffy;
                        if (mLayoutParams.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, this.scaleVertically, this.scaleVerticallyAlignment)
                                || mLayoutParams.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy != -1 ? maxy : UtilitiesClass.getHeight(), this.scaleVertically, this.scaleVerticallyAlignment))
                            mLayoutParams.topMargin = mLayoutParams.topMargin - diffy;
                    }
                    setLayoutParams(mLayoutParams);
                    mLastTouchX = rawX;
                    mLastTouchY = rawY;
                    break;
            }
        } else if (widgetParent != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Reports each touch start and end of a widget, including those its children handle, then
     * leaves interception to RelativeLayout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (widgetParent != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Writes [0] to the debug log.
     */
    public void log_(ArrayList<String> args) {
        DebugClass.debugLog(args.get(0));
    }

}
