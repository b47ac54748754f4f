/*
 * Reads the bundled main.xml configuration and uses it to set up the app's shared GlobalSettings,
 * the request configs passed to ACoreServices, and a splash screen. When setup is done it chooses
 * and launches the first screen. loadMain_ fills parsedInfo (the cfg element) and parsedElement
 * (the e element), which startApp then reads. startApp runs either at once or when the
 * data-restore broadcast arrives. The shared parameters come from the cache or from a DataSource
 * request; dataLoaded and failed are the callbacks for that request. configureStuff must run after
 * startApp has built the intent field, because it launches that intent and then finishes this
 * activity.
 */
package com.minevel.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.UserManager.FacebookUserManagerAdapter;
import com.minevel.UserManager.FacebookUtils;
import com.minevel.UserManager.TwitterUserManagerAdapter;
import com.minevel.UserManager.UserManager;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.CheckSpecialCharacters;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.makeramen.RoundedImageView;
import com.twitter.android.Twitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * Launch activity and DataSourceDelegate; it is both the startup sequencer and the receiver of the
 * pars request's success or failure callbacks.
 */
public class Main extends FragmentActivity implements DataSourceDelegate {

    /**
     * The first cfg element of main.xml, set in loadMain_ and read again by startApp for "pars"
     * and "rpars".
     */
    private HashMap<String, Object> parsedInfo;
    /**
     * The first e element of main.xml; startApp reads the px and vt values from it to decide which
     * activity opens first.
     */
    private HashMap<String, Object> parsedElement;
    /**
     * Stays null when no splash name was resolved, so finish checks it before clearing its
     * drawables.
     */
    private RoundedImageView splashScreen;
    /**
     * Built in startApp and launched in configureStuff, so startApp must always run first.
     */
    private Intent intent;

    /**
     * Fires on the "com.minevel.DataBackup.receiver" broadcast that loadMain_ waits for after
     * starting DataBackupService.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is stored before continuing, so the next launch skips the restore and calls
            // startApp directly.
            ACoreServices.addToSharedPreferences("datarestored", "true");
            startApp();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalSettings.mainStart = this;
        // Registered before loadMain_ runs, so a restore broadcast sent during startup cannot be
        // missed; it is unregistered in onDestroy.
        registerReceiver(receiver, new IntentFilter("com.minevel.DataBackup.receiver"));
        ACoreServices.setDebugMode(CoreGlobalSettings.DebugType.Live);
        ACoreServices.setLocalFileBasePath("XML/");
        APCPushNotifications.setDebugEnabled(false);
        GlobalSettings.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        GlobalSettings.display = getWindowManager().getDefaultDisplay();
        GlobalSettings.queuedActions = new HashMap<>();
        GlobalSettings.activeViews = new TreeMap<>();
        GlobalSettings.currentSession = new MinevelSession();
        // A null controller means no MusicService is running yet, so one is started. Otherwise an
        // existing Loading or Playing state has its notification refreshed with the stored artist
        // and song.
        if (GlobalSettings.mediaController == null) {
            GlobalSettings.musicServiceIntent = new Intent(this, MusicService.class);
            startService(GlobalSettings.musicServiceIntent);
        } else if (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing) {
            GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
        }

        GlobalSettings.hasMultitouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

        // Both sizes at -1 means the stored dimensions have not been set in this process yet, so
        // the starting orientation is recorded only once: 0 when width is greater than height, 90
        // otherwise (including a square screen).
        if (GlobalSettings.mainWidth == -1 && GlobalSettings.mainHeight == -1) {
            if (UtilitiesClass.getWidth() > UtilitiesClass.getHeight()) {
                GlobalSettings.originalOrientation = 0;
            } else {
                GlobalSettings.originalOrientation = 90;
            }
        }

        // Overwritten on every onCreate, unlike originalOrientation, so these always hold the
        // current screen size.
        GlobalSettings.mainWidth = UtilitiesClass.getWidth();
        GlobalSettings.mainHeight = UtilitiesClass.getHeight();
        GlobalSettings.deviceIsTablet = ACoreServices.deviceIsTablet();
        GlobalSettings.testMode = false;
        // The url argument is not read by loadMain_, so null is passed.
        loadMain_(null);
    }

    /**
     * Loads main.xml, copies its cfg values into GlobalSettings and ACoreServices, and shows the
     * splash. It then either starts a data restore or goes straight to startApp.
     */
    public void loadMain_(ArrayList<String> url) {
        XMLGetter xmlGetter = new XMLGetter();
        // The "IgniteXML" source is tried first; if it gives no bytes, the default source is used,
        // and if both fail an empty string is parsed.
        byte[] content = xmlGetter.FileGrab(new DataRequest("main.xml", null, null), "IgniteXML").response;
        if (null == content) {
            content = xmlGetter.FileGrab(new DataRequest("main.xml", null, null), null).response;
        }
        String XMLContents;
        if (null != content) {
            XMLContents = new String(content);
        } else {
            XMLContents = "";
        }
        // Only the "cfg" and "e" elements are requested, and the first of each is taken below; an
        // empty or failed parse leaves get(0) with nothing to return.
        HashMap<String, Object> parser = xmlGetter.XMLParser("main.xml", XMLContents, new ArrayList<>(Arrays.asList(new String[]{"cfg", "e"}))).responseHashMap;
        // The getter is cleaned up as soon as its result has been read.
        xmlGetter.cleanup();
        parsedInfo = (HashMap) UtilitiesClass.getWrapper(parser, "cfg").get(0);
        parsedElement = (HashMap) UtilitiesClass.getWrapper(parser, "e").get(0);

        GlobalSettings.currentView = null;

        // apn defaults to on: only an explicit value other than "yes" turns it off.
        GlobalSettings.apn = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "apn", "yes").equals("yes");

        ACoreServices.setAppId(UtilitiesClass.grabValue(parsedInfo, "id"));
        // The app id is also saved under "databackupappid" so the backup service started below can
        // read it from preferences.
        ACoreServices.addToSharedPreferences("databackupappid", ACoreServices.getAppID());
        GlobalSettings.userApiEndpoint = UtilitiesClass.grabValue(parsedInfo, "uapi");
        GlobalSettings.commentsApiEndpoint = UtilitiesClass.grabValue(parsedInfo, "capi");
        GlobalSettings.appName = UtilitiesClass.grabValue(parsedInfo, "name");
        ACoreServices.addToSharedPreferences("appName", GlobalSettings.appName);
        GlobalSettings.appUrl = UtilitiesClass.grabValue(parsedInfo, "andurl");
        GlobalSettings.appVersion = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "ver", "1");
        GlobalSettings.appDescription = UtilitiesClass.grabValue(parsedInfo, "desc");
        GlobalSettings.imageSentinel = UtilitiesClass.grabValue(parsedInfo, "isent");
        GlobalSettings.remoteSentinel = UtilitiesClass.grabValue(parsedInfo, "rsent");
        // The "t" value defaults to 0 when the key is missing.
        GlobalSettings.splashTimeout = GenericViewController.getVarValueInteger(parsedInfo, parsedInfo, "t", 0);

        // Precedence: a locale saved in "appc_locale", then the cfg "locale" value, then the
        // device language.
        String currentLocale;
        if (!ACoreServices.getFromSharedPreferences("appc_locale", "").equals("")) {
            currentLocale = (String) ACoreServices.getFromSharedPreferences("appc_locale", "");
        } else if (!UtilitiesClass.grabValue(parsedInfo, "locale").equals("")) {
            currentLocale = UtilitiesClass.grabValue(parsedInfo, "locale");
        } else {
            currentLocale = Locale.getDefault().getLanguage();
        }
        UtilitiesClass.setLanguage(currentLocale);
        // Arabic on SDK versions below 11 turns on special-character checking for the custom-font
        // views.
        if(currentLocale.equals("ar") && Build.VERSION.SDK_INT < 11)
            CheckSpecialCharacters.getInstance().setCheckSpecialCharacters(true);
        
        // The cfg can set "andpad" to "no" to treat a tablet as a phone; every tablet-dependent
        // choice below uses this adjusted flag.
        if (GlobalSettings.deviceIsTablet && UtilitiesClass.grabValue(parsedInfo, "andpad").equals("no")) {
            GlobalSettings.deviceIsTablet = false;
        }

        // Scale factor from the short screen side. For example, a 720x1280 phone gives 720/320 =
        // 2.25, and a 1200x1920 tablet gives 1200/768 = 1.5625.
        GlobalSettings.ratioForImages = (float) (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? GlobalSettings.mainWidth : GlobalSettings.mainHeight) /
                (GlobalSettings.deviceIsTablet ? 768.0f : 320.0f);

        // Same idea with the long side: 1280/480 ≈ 2.67 for that phone and 1920/1024 = 1.875 for
        // that tablet.
        GlobalSettings.ratioForImagesLandscape = (float) (GlobalSettings.mainWidth > GlobalSettings.mainHeight ? GlobalSettings.mainWidth : GlobalSettings.mainHeight) /
                (GlobalSettings.deviceIsTablet ? 1024.0f : 480.0f);

        // On tablets a non-empty "padpaa" overrides "paa"; otherwise "paa" alone decides. Only the
        // exact value "yes" allows portrait.
        if ((GlobalSettings.deviceIsTablet && !UtilitiesClass.grabValue(parsedInfo, "padpaa").equals("") ? UtilitiesClass.grabValue(parsedInfo, "padpaa") : UtilitiesClass.grabValue(parsedInfo, "paa")).equals("yes")) {
            GlobalSettings.portraitAllowed = true;
        } else {
            GlobalSettings.portraitAllowed = false;
        }

        // Landscape uses the same rule, with "padlaa" overriding "laa" on tablets.
        if ((GlobalSettings.deviceIsTablet && !UtilitiesClass.grabValue(parsedInfo, "padlaa").equals("") ? UtilitiesClass.grabValue(parsedInfo, "padlaa") : UtilitiesClass.grabValue(parsedInfo, "laa")).equals("yes")) {
            GlobalSettings.landscapeAllowed = true;
        } else {
            GlobalSettings.landscapeAllowed = false;
        }

        // At least one orientation must be allowed, so portrait is the fallback when the cfg
        // allows neither.
        if (!GlobalSettings.landscapeAllowed && !GlobalSettings.portraitAllowed) {
            GlobalSettings.portraitAllowed = true;
        }

        // When both orientations are allowed, the current screen shape decides. When only one is
        // allowed, that one is used.
        if (GlobalSettings.portraitAllowed && GlobalSettings.landscapeAllowed) {
            if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
                GlobalSettings.currentOrientationIsLandscape = true;
            } else {
                GlobalSettings.currentOrientationIsLandscape = false;
            }
        } else if (!GlobalSettings.portraitAllowed) {
            GlobalSettings.currentOrientationIsLandscape = true;
        } else if (GlobalSettings.portraitAllowed && !GlobalSettings.landscapeAllowed) {
            GlobalSettings.currentOrientationIsLandscape = false;
        }

        // getIdentifier returns 0 when the system has no such dimension, so the guard keeps the
        // earlier statusBarHeight value.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            GlobalSettings.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The navigation bar height follows the same rule: it stays unchanged when the resource is
        // missing.
        resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            GlobalSettings.navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        //Status bar settings
        if (!UtilitiesClass.grabValue(parsedInfo, "sb").equals("yes")) {
            // Any "sb" value other than "yes" hides the status bar; blackStatusBar is only updated
            // when the bar is shown.
            GlobalSettings.statusBar = false;
        } else {
            if (UtilitiesClass.grabValue(parsedInfo, "sbb").equals("yes")) {
                GlobalSettings.blackStatusBar = true;
            } else {
                GlobalSettings.blackStatusBar = false;
            }
            GlobalSettings.statusBar = true;
        }

        // Picks the splash image. testMode is set to false in onCreate, so the fixed names are
        // used there; the cfg names are only read when testMode is on.
        if (GlobalSettings.deviceIsTablet) {
            if (UtilitiesClass.getHeight() > UtilitiesClass.getWidth()) {
                if (GlobalSettings.testMode) {
                    GlobalSettings.spli = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "padspli", "Default~ipad.png");
                } else {
                    GlobalSettings.spli = "Default~ipad.png";
                }
            } else {
                if (GlobalSettings.testMode) {
                    GlobalSettings.spli = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "padsplil", GenericViewController.getVarValueString(parsedInfo, parsedInfo, "padspli", "Default-Landscape~ipad.png"));
                } else {
                    GlobalSettings.spli = "Default-Landscape~ipad.png";
                }
            }
        } else {
            if (GlobalSettings.testMode) {
                GlobalSettings.spli = UtilitiesClass.grabValue(parsedInfo, "spli");
            } else {
                int difRetina = Math.abs(UtilitiesClass.getHeight() - 960);
                int difRetina5 = Math.abs(UtilitiesClass.getHeight() - 1136);

                if (difRetina5 < difRetina) {
                    GlobalSettings.spli = "Default-568h@2x.png";
                } else {
                    GlobalSettings.spli = "Default.png";
                }
            }
        }

        // An empty splash name disables both the splash view and the startApp flag.
        GlobalSettings.startApp = !GlobalSettings.spli.equals("");

        ACoreServices.setPNId(ACoreServices.getAppID());

        HashMap<String, Object> configs = new HashMap<String, Object>();
        // Every value put into configs is a string, and the cfg defaults apply when keys are
        // missing, such as "no" for "isiml" and "10" for "ct".
        configs.put("forceGetRequests", GenericViewController.getVarValueString(parsedInfo, parsedInfo, "isiml", "no"));

        if (GlobalSettings.testMode) {
            configs.put("testmode", "1");
        }

        configs.put("timestamp", "yes");
        configs.put("dispatchUrl", UtilitiesClass.grabValue(parsedInfo, "durl"));
        configs.put("xUrl", UtilitiesClass.grabValue(parsedInfo, "xurl"));
        // The notification rebind only happens when "rth" is non-empty.
        if (!UtilitiesClass.grabValue(parsedInfo, "rth").equals("")) {
            NotificationManager.getInstance().rebind(UtilitiesClass.grabValue(parsedInfo, "rth"));
        }
        // These three URLs keep their current GlobalSettings values when the cfg does not provide
        // them.
        GlobalSettings.pushUrl = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "purl", GlobalSettings.pushUrl);
        GlobalSettings.shortenerUrl = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "surl", GlobalSettings.shortenerUrl);
        GlobalSettings.geocodeUrl = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "gurl", GlobalSettings.geocodeUrl);
        configs.put("cacheTimeout", GenericViewController.getVarValueString(parsedInfo, parsedInfo, "ct", "10"));

        // The user manager only exists if configureStuff ran earlier in this process, so a first
        // launch sends no udata.
        if (GlobalSettings.userManager != null) {
            String udata = GlobalSettings.userManager.getUserData();
            if (null != udata) {
                configs.put("udata", udata);
            }
        }

        configs.put("appId", ACoreServices.getAppID());
        configs.put("ver", GlobalSettings.appVersion);
        configs.put("udid", ACoreServices.getUDID());
        // The platform code uses ACoreServices.deviceIsTablet() directly, so a tablet reports "4"
        // even when "andpad" made the app treat it as a phone.
        configs.put("platform", !ACoreServices.deviceIsTablet() ? "3" : "4");
        configs.put("locale", CoreGlobalSettings.getLocale());
        // The manufacturer is only prefixed when the model string does not already contain it. For
        // example, manufacturer "Maker" and model "Z1" give "Maker Z1", while model "Maker Z1" is
        // kept as it is.
        configs.put("device", android.os.Build.MODEL.contains(android.os.Build.MANUFACTURER) ? android.os.Build.MODEL : android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        configs.put("os", android.os.Build.VERSION.RELEASE);

        String networkOperatorName = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
        // The carrier is only sent when the operator name is non-empty.
        if (networkOperatorName != null && networkOperatorName.length() > 0) {
            configs.put("carrier", networkOperatorName);
        }

        // Configs are handed over before registration and before any data request, so those
        // requests carry these values.
        ACoreServices.setConfigs(configs);

        // Push registration is only repeated when an earlier session saved the activated flag.
        if (ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false").equals("true")) {
            APCPushNotifications.register();
        }

        if (GlobalSettings.startApp) {

            splashScreen = new RoundedImageView(this);
            splashScreen.setClickable(false);
            splashScreen.setBackgroundColor(Color.BLACK);
            splashScreen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            try {
                // execute(...).get() blocks this thread until the bitmap has loaded, so the splash
                // is ready before setContentView.
                Bitmap bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
                // If the tall phone image or the landscape tablet image is missing, the matching
                // basic name is tried once and stored as the new splash name.
                if (null == bmp) {
                    if (GlobalSettings.spli.equals("Default-568h@2x.png")) {
                        GlobalSettings.spli = "Default.png";
                        bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
                    } else if (GlobalSettings.spli.equals("Default-Landscape~ipad.png")) {
                        GlobalSettings.spli = "Default~ipad.png";
                        bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
                    }
                }
                // If every lookup fails, the image is null and only the black background is shown.
                splashScreen.setImageBitmap(bmp);
                // The content mode is only applied when the cfg has "splicm" and a bitmap exists,
                // because it needs the bitmap's size.
                if (null != parsedInfo.get("splicm") && null != bmp) {
                    GlobalSettings.splicm = parsedInfo.get("splicm").toString();
                    ImageUtilities.setContentMode(GlobalSettings.splicm, splashScreen, bmp.getWidth(), bmp.getHeight());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            setContentView(splashScreen);
        }

        // Until a restore has finished, DataBackupService is started with requestType 1, and
        // startApp waits for the receiver's broadcast instead of running here.
        if (ACoreServices.getFromSharedPreferences("datarestored", "false").equals("false")) {
            Intent intent = new Intent(this, DataBackupService.class);
            intent.putExtra("requestType", 1);
            startService(intent);
        } else {
            startApp();
        }
    }

    /**
     * Builds the launch intent from the e element, then gets the shared parameters: from the
     * "appc_params" cache, which continues straight to configureStuff, or through a DataSource
     * request answered by dataLoaded or failed.
     */
    private void startApp() {
        String px;
        if (GlobalSettings.deviceIsTablet) {
            // Tablet lookup order is "andpadpx", then "padpx", then "px"; phones use "andpx", then
            // "px". vt below is resolved the same way.
            px = GenericViewController.getVarValueString(parsedElement, parsedElement, "andpadpx", GenericViewController.getVarValueString(parsedElement, parsedElement, "padpx", UtilitiesClass.grabValue(parsedElement, "px")));
        } else {
            px = GenericViewController.getVarValueString(parsedElement, parsedElement, "andpx", UtilitiesClass.grabValue(parsedElement, "px"));
        }

        String vt;
        if (GlobalSettings.deviceIsTablet) {
            vt = GenericViewController.getVarValueString(parsedElement, parsedElement, "andpadvt", GenericViewController.getVarValueString(parsedElement, parsedElement, "padvt", UtilitiesClass.grabValue(parsedElement, "vt")));
        } else {
            vt = GenericViewController.getVarValueString(parsedElement, parsedElement, "andvt", UtilitiesClass.grabValue(parsedElement, "vt"));
        }

        // A vt of "t" opens the tab bar controller with only paramXml. Any other vt opens
        // MainActivity and passes vt on as viewType.
        if (vt.equals("t")) {
            intent = new Intent(this, TabBarViewController.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("paramXml", px);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("viewType", vt);
            intent.putExtra("paramXml", px);
        }

        if (GlobalSettings.testMode) {
            ACoreServices.removeFromSharedPreferences(Arrays.asList("appc_params"));
        }

        // With no cached parameters, the "pars" URL is requested with no HUD, and this activity
        // receives the result.
        if (ACoreServices.getFromSharedPreferences("appc_params", "").equals("")) {
            DataRequest dataRequest = new DataRequest(UtilitiesClass.grabValue(parsedInfo, "pars"), this, GenericViewController.localizedString("Loading"));
            dataRequest.hud = DataRequest.APSHudType.kAPSHudTypeNone;
            DataSource.getInstance().GetData(dataRequest);
        } else {
            // With a cached map, configureStuff runs synchronously and the activity finishes
            // before the rpars check below. That check still runs in this call either way.
            GlobalSettings.shareParams = (HashMap) ACoreServices.getFromSharedPreferences("appc_params", new HashMap<String, Object>());
            configureStuff();
        }

        // The "rpars" service only starts when the device is online and the cfg names a value.
        if (UtilitiesClass.internetConnected() && !UtilitiesClass.grabValue(parsedInfo, "rpars").equals("")) {
            Intent rParsIntent = new Intent(this, RParsService.class);
            rParsIntent.putExtra("rpars", UtilitiesClass.grabValue(parsedInfo, "rpars"));
            startService(rParsIntent);
        }
    }

    @Override
    public void dataLoaded(String XMLContents) {
        /* Parsing the content of the pars.xml document */

        XMLGetter xmlGetter = new XMLGetter();
        HashMap<String, Object> xmlParser = xmlGetter.XMLParser("pars.xml", XMLContents, new ArrayList<>(Arrays.asList(new String[]{"cfg"}))).responseHashMap;

        // Any exception while reading the first cfg element, including a missing one, is sent to
        // failed, which shows the offline screen instead of continuing.
        try {
            /* Reading the cfg element of pars.xml */
            GlobalSettings.shareParams = (HashMap) UtilitiesClass.getWrapper(xmlParser, "cfg").get(0);
        } catch (Exception e) {
            this.failed(null);
            return;
        }
        /* Adding the parsed content in SharedPreferences */
        ACoreServices.addToSharedPreferences("appc_params", GlobalSettings.shareParams);
        configureStuff();
    }

    /**
     * Sets up the user manager, the Facebook and Twitter sessions, analytics, colours, ads and
     * local reminders from shareParams, then launches the intent built in startApp and finishes
     * this activity.
     */
    public void configureStuff() {

        GlobalSettings.userManager = new UserManager();

        // The Facebook adapter must be registered before any session callback can report to it.
        FacebookUtils.getInstance().registerAdapter((FacebookUserManagerAdapter) GlobalSettings.userManager.registerUserAdapter("FacebookUserManagerAdapter"));

        // A cached session for the "fid" id is preferred. Otherwise a new one is created, and any
        // token stored under "FBAccessTokenKey" is used to open it.
        Session session = Session.openActiveSessionFromCache(getApplicationContext(), GenericViewController.getString(GlobalSettings.shareParams, "fid"));
        if (session == null) {
            session = new Session(getApplicationContext(), GenericViewController.getString(GlobalSettings.shareParams, "fid"));

            String FBAccessTokenKey = (String) ACoreServices.getFromSharedPreferences("FBAccessTokenKey", "");
            if (!FBAccessTokenKey.equals("")) {
                // The stored token keys are removed before the session is opened, so this
                // conversion happens only once.
                ACoreServices.removeFromSharedPreferences(Arrays.asList("FBAccessTokenKey", "FBExpirationDateKey"));
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(FBAccessTokenKey, null, null, null, null);
                session.open(accessToken, FacebookUtils.getInstance().facebookStatusCallback);
            }
        }

        // A session holding the "email" permission marks the Facebook adapter as logged in.
        if (session.getPermissions().contains("email")) {
            FacebookUtils.getInstance().getAdapter().isLogged = true;
        }

        session.addCallback(FacebookUtils.getInstance().facebookStatusCallback);
        Session.setActiveSession(session);

        GlobalSettings.userManager.registerUserAdapter("TwitterUserManagerAdapter");

        GlobalSettings.userManager.twitter = new Twitter(GenericViewController.getString(GlobalSettings.shareParams, "tk"), GenericViewController.getString(GlobalSettings.shareParams, "ts"));
        // Missing Twitter tokens are passed as empty strings. The adapter is only marked logged in
        // when hasAccessToken reports a token.
        GlobalSettings.userManager.twitter.setAccessToken((String) ACoreServices.getFromSharedPreferences("TWAccessTokenKey", ""), (String) ACoreServices.getFromSharedPreferences("TWSecretTokenKey", ""));

        if (GlobalSettings.userManager.twitter.hasAccessToken()) {
            GlobalSettings.userManager.twitter.setConfiguration();
            // Only the first registered Twitter adapter is marked logged in.
            for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
                UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(i);
                if (adp instanceof TwitterUserManagerAdapter) {
                    adp.isLogged = true;
                    break;
                }
            }
        }

        // A non-empty "flurry" value takes precedence over "gan"; with neither value, analytics is
        // set to null.
        if (!UtilitiesClass.grabValue(GlobalSettings.shareParams, "flurry").equals("")) {
            GlobalSettings.FlurryCode = UtilitiesClass.grabValue(GlobalSettings.shareParams, "flurry");
            FlurryAgent.setLogEvents(true);
            // Saved user data is only applied when the map is non-empty; the age must be a numeric
            // string for parseInt.
            HashMap<String, String> lastUserData = (HashMap<String, String>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, String>());
            if (lastUserData.size() != 0) {
                if (lastUserData.get("age") != null) {
                    FlurryAgent.setAge(Integer.parseInt(lastUserData.get("age")));
                }
                if (lastUserData.get("gender") != null) {
                    // Only the exact value "male" sets gender 1; any other non-null value sets 0.
                    if(lastUserData.get("gender").equals("male")) {
                        FlurryAgent.setGender((byte) 1);
                    } else {
                        FlurryAgent.setGender((byte) 0);
                    }
                }
            }
            FlurryAgent.onStartSession(this, GlobalSettings.FlurryCode);
            FlurryAds.initializeAds(this);
            GlobalSettings.analytics = "flurry";
        } else if (!UtilitiesClass.grabValue(GlobalSettings.shareParams, "gan").equals("")) {
            GlobalSettings.googleTracker = GoogleAnalyticsTracker.getInstance();
            // Google Analytics starts a session with the "gan" account and 10 as its dispatch
            // period.
            GlobalSettings.googleTracker.startNewSession(UtilitiesClass.grabValue(GlobalSettings.shareParams, "gan"), 10, this);
            GlobalSettings.analytics = "google";
        } else {
            GlobalSettings.analytics = null;
        }

        // When shareParams lacks these colour keys, the fixed hex strings shown are used as
        // defaults.
        GlobalSettings.mpc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "mpc", "666666E6"));
        GlobalSettings.mppc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "mppc", "333333E6"));
        GlobalSettings.mbak = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "mbak", "");

        GlobalSettings.adk = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "andadk", "");
        // On tablets the "pad" ad keys override the phone keys, and the phone keys are used when
        // they are missing.
        if (!GlobalSettings.deviceIsTablet) {
            GlobalSettings.adn = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adn", "");
            GlobalSettings.adspace = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adspace", "");
        } else {
            GlobalSettings.adn = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "padadn", GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adn", ""));
            GlobalSettings.adspace = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "padadspace", GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adspace", ""));
        }

        // Existing reminders are removed before the "lrn" and "lrd" arrays are added, so a
        // repeated start does not stack them.
        UtilitiesClass.removeLocalReminder(this);
        UtilitiesClass.addLocalReminder(this, GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrn", null),
                GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrd", null));

        // The intent already has FLAG_ACTIVITY_NO_ANIMATION, and overridePendingTransition(0, 0)
        // also removes this activity's exit animation.
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (splashScreen != null) {
            splashScreen.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (splashScreen.getBackground() != null) {
                        splashScreen.getBackground().setCallback(null);
                        splashScreen.setBackgroundDrawable(null);
                    }
                    splashScreen.setImageBitmap(null);
                }
            }, 1000);
        }
    }

    @Override
    public void failed(RequestResponse error) {
        // Clearing startApp records that startup did not complete.
        GlobalSettings.startApp = false;

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);

        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);

        /* Image */
        RoundedImageView iv = new RoundedImageView(this);
        iv.setImageBitmap(ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("clock.png")));

        /** Text 1 **/
        TextViewCustomFont tv1 = new TextViewCustomFont(this);
        tv1.setCustomText("Network unavailable");
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTextColor(Color.BLACK);

        /** Text 2 **/
        TextViewCustomFont tv2 = new TextViewCustomFont(this);
        tv2.setCustomText("Please connect to the internet");
        tv2.setGravity(Gravity.CENTER_HORIZONTAL);
        tv2.setTextColor(Color.BLACK);

        ll.addView(iv);
        ll.addView(tv1);
        ll.addView(tv2);

        sv.addView(ll);

        // The offline layout is only shown once the splash fade-out ends, and the status bar
        // setting is applied again at that point.
        Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeoutanimation);
        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The offline screen replaces the splash once the splash has faded out.
                setContentView(sv);
                UtilitiesClass.statusBar(Main.this, GlobalSettings.statusBar);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The fade runs on the splash view, so this path relies on a splash having been created in
        // loadMain_.
        splashScreen.startAnimation(myFadeOutAnimation);
    }

    @Override
    public void onBackPressed() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
