package com.minevel.Main;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Display;

import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.UserManager.UserManager;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.MusicService;
import com.minevel.Views.TabBarView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Process-wide state of the running app. Main fills most of it at start (main.xml cfg, pars.xml
 * cfg, screen metrics); the views, the music service and the action manager keep the rest up to
 * date. Everything is static and lives as long as the process: a null activeViews means the
 * process was restarted without going through Main (MainActivity relaunches the app then).
 */
public class GlobalSettings {

    // =======================================================================
    // Views and navigation
    // =======================================================================

    /** avi -> live controller. Created by Main.onCreate; null until then. */
    public static TreeMap<String, GenericViewController> activeViews = null;
    /** Actions waiting for a target avi that is not on screen yet. */
    public static HashMap<String, ArrayList<Action>> queuedActions = null;
    /** The screen the user is looking at. */
    public static GenericViewController currentView = null;
    /** The Main activity of this process, last-resort target of XML actions. */
    public static Activity mainStart = null;
    public static TabBarView tabBarView = null;
    public static NavigatorController aviaryEditSend = null;
    public static CodescanViewController codeScanActivity = null;
    /** 0 = group id, 1 = key, 2 = maximum size of the picked image. */
    public static ArrayList<String> imagePickerControllerSettings = null;
    public static FormViewCustomAdapter imagePickerAdapter = null;
    public static String editshareService = null;

    // =======================================================================
    // Session, users, analytics
    // =======================================================================

    public static MinevelSession currentSession = null;
    public static UserManager userManager = null;
    public static String FlurryCode = null;
    public static GoogleAnalyticsTracker googleTracker = null;
    /** "flurry", "google" or null. */
    public static String analytics = null;

    // =======================================================================
    // Media
    // =======================================================================

    public static MusicService mediaController = null;
    public static Intent musicServiceIntent = null;
    public static AudioManager audioManager = null;
    /** Media player colours (mpc, mppc from pars.xml). */
    public static int mpc;
    public static int mppc;

    // =======================================================================
    // Device and screen
    // =======================================================================

    public static ConnectivityManager connectivityManager = null;
    public static Display display = null;
    public static boolean hasMultitouch = false;
    /** -1 until Main measured the screen for the first time in this process. */
    public static int mainWidth = -1;
    public static int mainHeight = -1;
    public static int originalOrientation;
    public static boolean deviceIsTablet = false;
    public static float ratioForImages = 1.0f;
    public static float ratioForImagesLandscape = 1.0f;
    public static boolean portraitAllowed = true;
    public static boolean landscapeAllowed = false;
    public static boolean currentOrientationIsLandscape = false;
    /** Pixels. */
    public static int statusBarHeight;
    public static int navigationBarHeight;
    public static boolean statusBar = false;
    public static boolean blackStatusBar = false;

    // =======================================================================
    // App configuration (main.xml cfg)
    // =======================================================================

    public static boolean testMode = false;
    public static boolean apn = false;
    public static String userApiEndpoint = null;
    /** Push server, link shortener and geocoding service: main.xml purl, surl and gurl, these addresses when unset. */
    public static String pushUrl = "https://push-interface.example/d.php";
    public static String shortenerUrl = "http://tinyurl.com/api-create.php?url=";
    public static String geocodeUrl = "http://maps.googleapis.com/maps/api/geocode/json";
    public static String commentsApiEndpoint = null;
    public static String appName = null;
    public static String appUrl = null;
    public static String appVersion = null;
    public static String appDescription = null;
    public static String imageSentinel = null;
    public static String remoteSentinel = null;
    /** Seconds the splash stays after the first view is configured. */
    public static int splashTimeout;
    /** Splash image name and its content mode. */
    public static String spli = null;
    public static String splicm = null;
    /** True while the splash is showing. */
    public static boolean startApp = false;
    public static String urlSuffix = null;

    // =======================================================================
    // Remote parameters (pars.xml cfg) and strings
    // =======================================================================

    public static HashMap<String, Object> shareParams = null;
    /** string -> translation, from XML/<locale>.xml. */
    public static HashMap<String, Object> localeStrings = null;
    /** Bing maps key. */
    public static String mbak = null;
    /** Ads: key, network, space. */
    public static String adk = "";
    public static String adn = "";
    public static String adspace = "";

    // =======================================================================
    // Push and billing
    // =======================================================================

    public static boolean pushRequested = false;
    public static boolean billingEnabled = false;
    public static boolean subscriptionBillingEnabled = false;
    public static Action storeAction = null;
    public static boolean directBuy = false;
}
