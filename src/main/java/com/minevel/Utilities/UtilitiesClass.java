/*
 * Static helpers for an Android app that reads design values laid out for iPhone/iPad sizes,
 * covering screen size, coordinate conversion, location, connectivity, colours, shared-preference
 * form storage, alarms and language loading. The coordinate converters rely on getWidth and
 * getHeight, which read GlobalSettings.display. They also rely on iphoneStatusBar and
 * androidStatusBar, which correct for status-bar space. Most methods read state held in
 * GlobalSettings (orientation, tablet flag, status-bar sizes, connectivity manager), so that state
 * must be filled in before they are called. getGPS shares static fields with the location listener
 * thread it starts, and setLanguage blocks until the inner loadLang task has replaced
 * GlobalSettings.localeStrings.
 */
package com.minevel.Utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.CameraViewController;
import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.CoverFlowController;
import com.minevel.GenericViews.FavouritesViewController;
import com.minevel.GenericViews.FormViewController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.LayerViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.MapViewController;
import com.minevel.GenericViews.MediaPlayerViewController;
import com.minevel.GenericViews.MenuBarController;
import com.minevel.GenericViews.PhotoGalleryViewController;
import com.minevel.GenericViews.SplitViewController;
import com.minevel.GenericViews.UserProfileViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalContentSources.LCSResources;
import com.minevel.LocalContentSources.LCSUserProfile;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Main.Test;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds only static helpers, apart from the inner loadLang task and sortArrayList, which need an
 * instance.
 */
public class UtilitiesClass {

    /**
     * setLanguage builds an instance here only so it can create the non-static inner loadLang
     * task.
     */
    public UtilitiesClass() {
        super();
    }

    // =======================================================================
    // width and height for iOS device
    // =======================================================================

    public static int iOSWidth () {
        // Returns the reference width in points: landscape tablet 1024, landscape phone 480,
        // portrait tablet 768, portrait phone 320.
        return GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480) : (GlobalSettings.deviceIsTablet ? 768 : 320);
    }

    // =======================================================================
    // width and height for android device
    // =======================================================================

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getWidth() {
        // Without a display there is nothing to measure, so 0 is returned; callers that divide by
        // this width will fail in that case.
        if (GlobalSettings.display == null)
            return 0;
        int width;
        // Point-based getSize exists from API 13 on; older devices use the deprecated getWidth.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            GlobalSettings.display.getSize(size);
            width = size.x;
        }
        else {
            width = GlobalSettings.display.getWidth();
        }
        return width;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getHeight() {
        int height = 0;

        // Without a display the height stays 0.
        if (GlobalSettings.display == null)
            return height;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            GlobalSettings.display.getSize(size);


            try {
                // real display metrics, looked up by reflection
                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics is looked up by reflection so that devices without it fall into
                // the catch and use the getSize height instead.
                Method mGetRawH = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
                mGetRawH.invoke(GlobalSettings.display, metrics);
                // The full real height is used only when the status bar and navigation bar heights
                // are equal; androidStatusBar subtracts the status bar on tablets in that same
                // case.
                height = GlobalSettings.statusBarHeight == GlobalSettings.navigationBarHeight ? metrics.heightPixels : size.y;
            } catch (Exception e) {
                height = size.y;
            }
        }
        else {
            height = GlobalSettings.display.getHeight();
        }
        return height;
    }

    // =======================================================================
    // hardware acceleration
    // =======================================================================

    public static void setLayerType (View view, int layerType) {
        try {
            // Calling setLayerType by reflection lets the same code run on API levels that lack
            // the method; any failure leaves the view unchanged.
            Class viewClass = view.getClass();
            Method setLayerTypeMethod = viewClass.getMethod("setLayerType", int.class, Paint.class);
            setLayerTypeMethod.invoke(view, layerType, null);
        }
        catch (Exception ex) { // survive gracefully
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AlertDialog generateAlertDialog (Context context) {
        // The themed Builder constructor only exists from API 11, so older devices get the default
        // theme.
        if (Build.VERSION.SDK_INT < 11)
            return new AlertDialog.Builder(context).create();
        else
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK).create();
    }

    /**
     * Latitude and longitude pair returned by getGPS; the boxed constructor arguments are unboxed,
     * so callers pass non-null values.
     */
    public static class Coordinates {
        double latitude;
        double longitude;

        public Coordinates (Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude () {
            return latitude;
        }

        public double getLongitude () {
            return longitude;
        }

        /**
         * getGPS returns (0, 0) when no location can be found, so this is how callers detect that
         * case.
         */
        public boolean emptyCoordinates () {
            return latitude == 0 && longitude == 0;
        }
    }

    /**
     * Written by the listener on the handler thread and polled by the waiting thread; volatile
     * makes the write visible to the spin loop.
     */
    static volatile Location foundLocation = null;
    /**
     * Handler of the current location thread, shared with getGPS; it is set to null again once
     * each wait ends, so overlapping calls to getGPS would interfere.
     */
    static Handler mHandler = null;
    static boolean timeExpired = false;

    /**
     * Blocks the calling thread for up to about ten seconds. It tries the best enabled provider
     * for the criteria for five seconds, then the network provider for five seconds, then the last
     * known fix of any provider, and otherwise returns (0, 0).
     */
    public static Coordinates getGPS (final int accuracy)
    {
        final LocationManager locationManager = (LocationManager) ACoreServices.getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);

        // Cleared first so a fix from a previous call cannot end this call's wait early.
        foundLocation = null;

        // Only onLocationChanged matters; the first fix it receives ends the wait loops.
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                foundLocation = location;
            }
        };

        // Passing true limits the choice to enabled providers; null means none match, and the
        // method goes straight to the network stage.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {            // wait until a location is fixed
            // Updates are requested from a runnable on a dedicated looper thread, so callbacks
            // arrive there while this thread spins.
            HandlerThread handlerThread = new HandlerThread("location-handler");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());

            final String finalProvider = provider;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    locationManager.requestLocationUpdates(finalProvider, 0, 0, locationListener, null);
                }
            });

            Long t= System.currentTimeMillis();
            // The loop ends on the first fix or after 5000 ms.
            while (System.currentTimeMillis()-t <5000 && foundLocation == null) {} // wait for location fix for 5 seconds

            // Updates are removed and the looper is quit, so each stage's thread ends after its
            // wait.
            locationManager.removeUpdates(locationListener);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        // This stage also runs when no best provider was found.
        if (foundLocation == null) {        // NETWORK only if the best provider failed
            HandlerThread handlerThread = new HandlerThread("location-handler");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 0, 0, locationListener, null);
                }
            });

            Long t= System.currentTimeMillis();
            while (System.currentTimeMillis()-t <5000 && foundLocation == null) {} // wait for location fix for 5 seconds

            locationManager.removeUpdates(locationListener);
            mHandler.getLooper().quit();
            mHandler = null;
        }

        // getProviders(false) includes disabled providers, so a cached fix from any of them can be
        // used.
        if (foundLocation == null) { // last known location
            Location l = null;
            List<String> providers = locationManager.getProviders(false);

            // The list is scanned from the end, and the first non-null last-known fix wins.
            for (int i=providers.size()-1; i>=0; i--) {
                l = locationManager.getLastKnownLocation(providers.get(i));
                if (l != null) break;
            }
            return l != null ? new Coordinates(l.getLatitude(),l.getLongitude()) : new Coordinates(0.0, 0.0);
        }
        else {              // location fix found
            return new Coordinates(foundLocation.getLatitude(), foundLocation.getLongitude());
        }
    }

    public static int getAccuracy (String strAccuracy) {
        // The codes "0", "1" and "2" map to fine accuracy; any other string, including empty, maps
        // to coarse.
        if (strAccuracy.equals("0") || strAccuracy.equals("1") || strAccuracy.equals("2")) {
            return Criteria.ACCURACY_FINE;
        }
        return Criteria.ACCURACY_COARSE;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int getVertHorizAccuracy (String strAccuracy) {
        // "5" maps to low, "3" or "4" to medium, anything else to high; these constants exist from
        // API 9, so older devices get 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            return strAccuracy.equals("5") ? Criteria.ACCURACY_LOW :  (strAccuracy.equals("3") || strAccuracy.equals("4") ? Criteria.ACCURACY_MEDIUM : Criteria.ACCURACY_HIGH);
        return 0;
    }

    public static boolean isHostReachable (String linkToCheck) {
        // Links not starting with "http" (which covers "https") are treated as local and always
        // reachable; web links depend on an active connection.
        return linkToCheck.startsWith("http") ? internetConnected() : true;
    }

    // =======================================================================
    // site and internet connection check
    // =======================================================================

    public static boolean internetConnected() {
        boolean connected = false;
        // GlobalSettings.connectivityManager must already be set here, unlike in
        // isConnectedToWIFI.
        NetworkInfo netInfo = GlobalSettings.connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            connected = true;
        }
        return connected;
    }

    public static boolean isConnectedToWIFI(Context context) {
        NetworkInfo networkInfo = null;
        // Falls back to the context's connectivity service when the global manager has not been
        // set.
        if (GlobalSettings.connectivityManager == null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        else
            networkInfo = GlobalSettings.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo == null ? false : networkInfo.isConnected();
    }

    public static ArrayList<HashMap<String, Object>> getWrapper (HashMap<String, Object> contents, String wrapper) {
        // Unchecked cast; the result is null when the wrapper key is absent.
        ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) contents.get(wrapper);
        return temp;
    }

    public static String grabValue (HashMap<String, Object> parsedInfo, String parameter) {
        String test = (String) parsedInfo.get(parameter);
        // A missing key becomes ""; a non-String value would throw ClassCastException at the cast
        // above.
        return test = (test == null) ? "" : test;
    }

    public static byte[] getLocalImage (String url) {
        // decodeFile returns null for a path it cannot decode, and the compress call then throws.
        Bitmap bitmap = BitmapFactory.decodeFile(url);
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // The image is re-encoded as PNG, which is lossless, so the quality value of 90 has no
        // effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return b;
    }

    public static void statusBar (Activity activity, boolean status) {
        // The two flags are swapped as a pair so that only one of FULLSCREEN and
        // FORCE_NOT_FULLSCREEN is set; true shows the status bar.
        if (status) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void statusBar (Dialog dialog, boolean status) {
        if (status) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideTitleBar (LinearLayout titleBarLayout, boolean status) {
        // true hides the bar with GONE, so it also gives up its layout space.
        if (status)
            titleBarLayout.setVisibility(View.GONE);
        else
            titleBarLayout.setVisibility(View.VISIBLE);
    }

    public static void stopAnalytics (Activity a) {
        if (GlobalSettings.analytics != null) {
            // Only "flurry" and "google" end a session; any other value does nothing.
            if (GlobalSettings.analytics.equals("flurry")) {
                FlurryAgent.onEndSession(a);
            } else if (GlobalSettings.analytics.equals("google")) {
                GlobalSettings.googleTracker.stopSession();
            }
        }
    }

    public static int getColorFromString (String bgColor) {
        int internalBackground = 0;
        try {
            // "transparent" keeps 0, which is fully transparent.
            if (!bgColor.equals("transparent")) {
                // Strings shorter than 6 characters become opaque black.
                if (bgColor.length() < 6)
                    internalBackground = Color.BLACK;
                else if (bgColor.length() > 6) {
                    // Longer strings are read as RRGGBBAA and reordered to #AARRGGBB, so
                    // "FF000080" gives "#80FF0000", a half-transparent red; alpha "00" keeps 0,
                    // and a 7-character string throws in substring, which the catch turns into 0.
                    if (!bgColor.substring(6, 8).equals("00")) {
                        internalBackground = Color.parseColor("#" + bgColor.substring(6, 8) + bgColor.substring(0, 6));
                    }
                } else {
                    internalBackground = Color.parseColor("#" + bgColor);
                }
            }
        }
        catch (Exception ex) { }

        return internalBackground;
    }

    public static int ContrastColor(int color) {
        // Perceived brightness uses weights 0.299, 0.587 and 0.114; a is its inverse on a 0 to 1
        // scale, so white gives 0 and black gives 1.
        double a = 1 - ( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
        // Bright colours (a below 0.5) get a translucent black with alpha 192, and dark colours
        // get a translucent white.
        return a < 0.5 ? Color.argb(192, 0, 0, 0) : Color.argb(192, 255, 255, 255);
    }

    public static int darkerColor (int color) {
        float[] hsv = new float[3];
        int inverseColor = 0;
        Color.colorToHSV(color, hsv);
        // Halving the HSV value keeps hue and saturation; for example, V 0.8 becomes 0.4.
        hsv[2] *= 0.5f;
        inverseColor = Color.HSVToColor(hsv);
        return inverseColor;
    }

    public static int ContrastBrightnessColor (int color) {
        float[] hsv = new float[3];
        int inverseColor = 0;
        Color.colorToHSV(color, hsv);
        // Zero brightness is set directly to 0.5 so the division below never divides by zero.
        if (hsv[2] == 0) {
            hsv[2] = 0.5f;
        }
        else {
            // Multiplying V by 0.5/V gives 0.5 up to float rounding, so every colour ends at mid
            // brightness with its hue and saturation kept.
            hsv[2] *= 0.5f / hsv[2];
        }
        inverseColor = Color.HSVToColor(hsv);
        return inverseColor;
    }

    public static boolean CompareBrightnessColor (int color1, int color2) {
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);
        // Returns true only when the first colour's HSV value is strictly greater; equal
        // brightness gives false.
        return (hsv1[2] > hsv2[2]);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // view chooser
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static GenericViewController getViewControllerOfType(MainActivity currentActivity, String viewType, Intent intent) {
        // Maps short layout codes to controllers.
        GenericViewController manager;
        if (viewType.equals("l"))
            manager = new ListViewController(currentActivity, intent);
        else if (viewType.equals("split"))
            manager = new SplitViewController(currentActivity, intent);
        else if (viewType.equals("up"))
            manager = new UserProfileViewController(currentActivity, intent);
        else if (viewType.equals("w"))
            manager = new WebViewController(currentActivity, intent);
        else if (viewType.equals("fv"))
            manager = new FavouritesViewController(currentActivity, intent);
        else if (viewType.equals("cs"))
            manager = new CodescanViewController(currentActivity, intent);
        else if (viewType.equals("c"))
            manager = new CoverFlowController(currentActivity, intent);
        else if (viewType.equals("p"))
            manager = new PhotoGalleryViewController(currentActivity, intent);
        else if (viewType.equals("m"))
            manager = new MapViewController(currentActivity, intent);
        else if (viewType.equals("mb"))
            manager = new MenuBarController(currentActivity, intent);
        else if (viewType.equals("lr"))
            manager = new LayerViewController(currentActivity, intent);
        else if (viewType.equals("wd"))
            manager = new WidgetViewController(currentActivity, intent);
        else if (viewType.equals("fr"))
            manager = new FormViewController(currentActivity, intent);
        else if (viewType.equals("cam"))
            manager = new CameraViewController(currentActivity, intent);
        else if (viewType.equals("mp"))
            manager = new MediaPlayerViewController(currentActivity, intent);
        else {
            // Unmatched codes are stored in the intent under "viewType" before the fallback Test
            // controller is built from it.
            intent.putExtra("viewType", viewType);
            manager = new Test(currentActivity, intent);
        }
        return manager;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Local Content Source Types
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static LocalContentSource getLocalCSOfType(String type) {
        LocalContentSource manager = null;
        // Unknown types return null, so callers must check the result.
        if (type.equals("favs"))
            manager = new LCSFavorites();
        else if (type.equals("notifs"))
            manager = new LCSNotifications();
        else if (type.equals("resources"))
            manager = new LCSResources();
        else if (type.equals("profile"))
            manager = new LCSUserProfile();
        return manager;
    }

    // =======================================================================
    // align
    // =======================================================================

    public static int getAlignmentList (String itemAlign) {
        // "c" centres on both axes here, while getAlignmentGrid centres only horizontally; unknown
        // codes stay left.
        int tempAlign = RelativeLayout.ALIGN_PARENT_LEFT;
        if (!itemAlign.equals("l")) {
            if (itemAlign.equals("c"))   // default is left
                tempAlign = RelativeLayout.CENTER_IN_PARENT;
            else if (itemAlign.equals("r"))
                tempAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
        }
        return tempAlign;
    }

    public static int getAlignmentGrid (String itemAlign) {
        int tempAlign = RelativeLayout.ALIGN_PARENT_LEFT;
        if (!itemAlign.equals("l")) {
            // Only horizontal centring is used here, so vertical placement is left to other rules.
            if (itemAlign.equals("c"))   // default is left
                tempAlign = RelativeLayout.CENTER_HORIZONTAL;
            else if (itemAlign.equals("r"))
                tempAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
        }
        return tempAlign;
    }

    public static int getTextAlignment (String itemAlignSetting) {
        // Unlike the two methods above, any code other than "l" or "c", including an empty one,
        // gives right alignment.
        return (int) (itemAlignSetting.equals("l") ? Gravity.LEFT : (itemAlignSetting.equals("c") ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT));
    }

    public static String parseYouTube (String strURL) {
        String feed = getYouTubeXML(strURL);
        String sub = null;
        try {
            // Cuts the feed at the first "rtsp"; the index found in sub on the next line is
            // therefore always 0.
            int bl = feed.indexOf("rtsp");
            sub = feed.substring(bl);
            int el = sub.indexOf("rtsp");
            bl = sub.indexOf("'");
            sub = sub.substring(el, bl);
        } catch (Exception ex) {
            sub = null;
        }
        return sub;
    }

    public static String getYouTubeXML(String strURL) {
        ByteArrayOutputStream rawData = null;
        try {
            // Connect and read each time out after 30 seconds.
            URL url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            InputStream fin = conn.getInputStream();
            rawData = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies the body in 1 KB chunks until end of stream.
            while ((len1 = fin.read(buffer)) != -1) {
                rawData.write(buffer, 0, len1);
            }
            if (fin != null)
                fin.close();
        } catch (Exception ex) {
        }
        // A failure after the buffer exists returns the bytes read so far; a failure before then
        // returns null. Bytes become text with the platform default charset.
        return rawData != null ? rawData.toString() : null;
    }

    public static void trustAllCerts ()  {
        // Install a socket factory backed by the platform's default trust managers
        try {
            // Passing null key and trust managers makes init use the platform defaults.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            // Sets the factory for every HttpsURLConnection created afterwards in the process; on
            // failure the previous factory stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    public static String getTimezone() {
        // The calendar's zone does not affect the output, because getTime gives an instant and the
        // formatter below uses the default zone.
        Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
        Date currentLocalTime = mCal.getTime();
        // Pattern "Z" prints the device's current offset from GMT, for example "+0530" on a
        // UTC+5:30 device or "-0800" on UTC-8.
        DateFormat date = new SimpleDateFormat("Z", Locale.getDefault());

        String localTime = date.format(currentLocalTime);

        return localTime;
    }

    public static void putDataToGID (String GID, String key, String data) {
        // Each GID is one map stored under that name; the whole map is read, changed and written
        // back, and an empty key is ignored.
        if (! key.equals("")) {
            HashMap<String, Object> oldData = (HashMap<String, Object>)ACoreServices.getFromSharedPreferences(GID, new HashMap<String, Object>());
            oldData.put(key, data);
            ACoreServices.addToSharedPreferences(GID, oldData);
        }
    }

    public static HashMap<String, Object> getAllDataFromGID (String GID) {
        return (HashMap<String, Object>)ACoreServices.getFromSharedPreferences(GID, new HashMap<String, Object>());
    }

    public static String getDataFromGID (String GID, String key, String defaultValue) {
        HashMap<String, Object> oldData = (HashMap<String, Object>)ACoreServices.getFromSharedPreferences(GID, new HashMap<String, Object>());
        // The key is resolved against the stored map through
        // GenericViewController.getVarValueString.
        String data = GenericViewController.getVarValueString (oldData, oldData, key, null);
        // Both a null and an empty value fall back to defaultValue.
        if (data == null || data.length() <= 0) {
            data = defaultValue;
        }
        return data;
    }

    public static void removeAllDataFromGid(String GID) {
        List<String> keys = new ArrayList<String>();
        keys.add(GID);
        // Removes the whole map for the GID, not single keys.
        ACoreServices.removeFromSharedPreferences(keys);
    }

    public static void removeKeyFromGid (String key, String GID) {
        if (! key.equals("")) {
            HashMap<String, Object> oldData = (HashMap<String, Object>)ACoreServices.getFromSharedPreferences(GID, new HashMap<String, Object>());
            oldData.remove(key);
            ACoreServices.addToSharedPreferences(GID, oldData);
        }
    }

    public static HashMap<String, Object> dataForForm (String GID) {
        HashMap<String, Object> toSend = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(GID, new HashMap<String, Object>());
        // Each value is cast to String, so a stored non-String value would throw here.
        Iterator<HashMap.Entry<String, Object>> it = toSend.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, Object> pair = it.next();
            String key = pair.getKey();
            String value = (String) pair.getValue();

            // "&A-IMG&" marks a field whose data is a JPEG saved in the internal files directory
            // as form-<GID>/<key>.jpg.
            if (value.equals("&A-IMG&")) {
                try {
                    // If the file cannot be read, the catch leaves the marker string in place for
                    // that key.
                    FileInputStream fis = new FileInputStream (CoreGlobalSettings.getIntFilesDir() + "form-"+ GID + "/" + key + ".jpg");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = fis.read(b)) != -1) {
                        bos.write(b, 0, bytesRead);
                    }
                    // Replacing the value of an existing key is not a structural change, so the
                    // iterator stays valid.
                    toSend.put(key, bos.toByteArray());
                    bos.close();
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
        return toSend;
    }

    public static HashMap<String, Object> dataForFormOriginal (String GID) {
        // Returns the stored map without swapping in image bytes.
        HashMap<String, Object> toSend = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(GID, new HashMap<String, Object>());
        return toSend;
    }

    // =======================================================================
    // Local Reminders
    // =======================================================================

    public static void addLocalReminder(Context context, ArrayList<String> alert_body, ArrayList<String> delay) {
        // Nothing is scheduled unless both lists are present and the same length.
        if (alert_body != null && delay != null && alert_body.size() == delay.size()) {
            for (int i = 0; i < alert_body.size(); i++) {
                String alarm_message = alert_body.get(i);
                int day = Integer.parseInt(delay.get(0));    // always uses the first value in the list as the delay in days
                Intent intent = new Intent(context, AlarmReceiver.class);    // set intent to AlarmReceiver
                intent.putExtra("alarm_message", alarm_message);

                // Get current time and add "day" value to the current date. "Day" is for number of days from current date should go off
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, day);    // how many days from now the reminder goes off

                int reqCode = R.id.localreminders;	// reqCode hardcoded as only 1 local reminder is supported
                intent.putExtra("uid", ""+reqCode);

                PendingIntent sender = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // when using PendingIntent.getBroadcast make sure you don't add the FLAG_ONE_SHOT flag

                AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

                // Each pass uses the same request code and target, so the PendingIntent matches
                // the previous one and set replaces the earlier alarm, while the stored list below
                // still gains one entry per message.
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

                // Reminders are kept under "appc_localreminders" so removeLocalReminder can
                // rebuild their PendingIntents from the stored uid.
                ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>)ACoreServices.getFromSharedPreferences("appc_localreminders", new ArrayList<LCSNotifications.LocalNotification>());
                LCSNotifications.LocalNotification temp = new LCSNotifications.LocalNotification();
                temp.alertBody = alarm_message;
                temp.fireDate = cal.getTimeInMillis();
                temp.uid = ""+reqCode;
                notifs.add(temp);
                ACoreServices.addToSharedPreferences("appc_localreminders", notifs);
            }
        }
    }

    public static void removeLocalReminder(Context context) {
        ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>)ACoreServices.getFromSharedPreferences("appc_localreminders", new ArrayList<LCSNotifications.LocalNotification>());
        // Each pass removes element i and steps i back, so the loop keeps taking the first element
        // until the list is empty.
        for (int i = 0; i < notifs.size(); i++) {
            LCSNotifications.LocalNotification aNotif = notifs.get(i);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("alarm_message", aNotif.alertBody);
            // Alarms are matched by request code and intent target, not extras, so the stored uid
            // is enough to match the alarm scheduled by addLocalReminder.
            PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
            am.cancel(sender);
            // The shortened list is saved after each removal, so the store ends empty.
            notifs.remove(aNotif);
            i--;
            ACoreServices.addToSharedPreferences("appc_localreminders", notifs);
        }
    }

    // =======================================================================
    // Language configuration
    // =======================================================================

    public static void setLanguage (String lang)
    {
        // The locale is saved, applied and pushed to configs before the strings load, so a load
        // failure still leaves the new locale set.
        try {
            // store in user preferences
            ACoreServices.addToSharedPreferences("appc_locale", lang);
            // Applies the new locale in CoreGlobalSettings.
            CoreGlobalSettings.setLocale(lang);
            ACoreServices.updateConfigs("locale", lang);

            (new UtilitiesClass()).new loadLang().execute(lang).get(); // wait to load lang
        }
        catch (Exception ex)
        {
            // Any failure, including one thrown through the waiting get call, is only logged.
            DebugClass.Log("Error loadLang: language file not found "+lang);
        }
    }

    /**
     * Non-static inner task; it needs an enclosing instance, which setLanguage creates. It loads
     * "<lang>.xml" and replaces GlobalSettings.localeStrings.
     */
    private class loadLang extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {

                XMLGetter xmlGetter = new XMLGetter();
                // params[0] is the language code, and the file name is the code plus ".xml".
                RequestResponse rr = xmlGetter.FileGrab(new DataRequest((String)params[0] + ".xml", null, null), null);
                xmlGetter.cleanup();
                if (rr.response != null) {
                    String XMLContents = new String (rr.response);

                    HashMap<String, Object> languageStrings = new HashMap<String, Object>();
                    // Entries are read from the "lang" wrapper of the parsed file.
                    ArrayList<HashMap<String, Object>> defs = getWrapper(xmlGetter.XMLParser((String)params[0] + ".xml", XMLContents, new ArrayList<String>(Arrays.asList("lang"))).responseHashMap, "lang");

                    for (int ldx=0; ldx < defs.size(); ldx++) {
                        HashMap<String, Object> def = defs.get(ldx);
                        // Only entries that have both "string" and "value" are kept; a repeated
                        // string key keeps its last value.
                        if (def.get("string") != null && def.get("value") != null)
                            languageStrings.put(def.get("string").toString(), def.get("value").toString());
                    }
                    // The map is swapped in whole, and a missing file sets localeStrings to null.
                    GlobalSettings.localeStrings = languageStrings;
                }
                else {
                    GlobalSettings.localeStrings = null;
                }

            return null;
        }


    }

    // =======================================================================
    // default id for resources
    // =======================================================================

    private static int lastResourceID = 0;

    /**
     * synchronized so concurrent callers never get the same id; the counter starts at 0 each
     * process, so the first id is 1.
     */
    public static synchronized int generateResourceID () {
        // Ids count up from 1, so buttons placed in the same millisecond no longer share one.
        // Callers read them back through a float (GenericViewController.getInteger), which holds
        // every int below 2^24 exactly; clock-based ids of 9 digits collided there too.
        return ++lastResourceID;
    }

    // =======================================================================
    // string join
    // =======================================================================

    public static String implode(ArrayList<String> ary, String delim) {
        // The delimiter goes only between items, so ["a","b"] with "," gives "a,b" and an empty
        // list gives "".
        String out = "";
        for(int i=0; i<ary.size(); i++) {
            if(i!=0) { out += delim; }
            out += ary.get(i);
        }
        return out;
    }

    // =======================================================================
    // do some simple math to sort out stuff with the status bar
    // =======================================================================

    public static int iphoneStatusBar(int val) {
        // Subtracts the 20-point status bar from a reference dimension when the bar is shown.
        return GlobalSettings.statusBar ? val - 20 : val;
    }

    public static int androidStatusBar(int val) {
        // Subtracts the status bar in pixels when it is shown, and on tablets whose getHeight
        // already returns the real height (equal bar heights).
        return GlobalSettings.statusBar || (GlobalSettings.deviceIsTablet && GlobalSettings.statusBarHeight == GlobalSettings.navigationBarHeight) /*Tablets*/ ? val - GlobalSettings.statusBarHeight : val;
    }

    // =======================================================================
    // iphone + android coordinates
    // =======================================================================

    public static int iPhoneXToAndroid (int x, boolean scaleHorizontally) {
        return iPhoneXToAndroid(x, scaleHorizontally, null);
    }

    /**
     * With scaling, or in portrait, x is scaled by screen width over reference width, for example
     * 720 × 160 / 320 = 360 on a portrait phone.
     */
    public static int iPhoneXToAndroid (int x, boolean scaleHorizontally, String align) {
        int a = x;

        // The int division truncates the scaled value.
        if (scaleHorizontally || !GlobalSettings.currentOrientationIsLandscape)
            a = (getWidth() * x)  / (GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480) : (GlobalSettings.deviceIsTablet ? 768 : 320));
        else {
            // Otherwise the reference area is fitted to the usable height: 1.5 is 480/320 and 1.33
            // is about 1024/768, so Ws is the width of that area in pixels.
            float Ws = ((float) androidStatusBar(getHeight())) * (GlobalSettings.deviceIsTablet ? (float) 1.33 : (float) 1.5);
            a = Math.round((x*Ws)  / (GlobalSettings.deviceIsTablet ? 1024 : 480));
            if (align != null && align.equals("c")) {
                // With "c", the leftover width is split evenly: on a landscape phone with usable
                // height 720 and width 1280, Ws is 1080, x 240 maps to 540, and centring adds 100,
                // giving 640.
                a = Math.round(a+(getWidth() - Ws) / (float) 2);
            }
        }

        return a;
    }

    public static int iPhoneYToAndroid(int y, boolean scaleVertically) {
        return iPhoneYToAndroid(y, scaleVertically, null);
    }

    public static int iPhoneYToAndroid(int y, boolean scaleVertically, String align) {
        int a = y;

        // Scales by usable height over the reference height minus 20 points when the status bar
        // shows; portrait phone without status bar and height 1280 maps y 240 to 640.
        if (scaleVertically)
            a = (y * androidStatusBar(getHeight()))
                    / (GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? iphoneStatusBar(768) : iphoneStatusBar(320))
                    : (GlobalSettings.deviceIsTablet ? iphoneStatusBar(1024) : iphoneStatusBar(480)));
        else {
            // Without scaling, the reference area is fitted to the screen width, and with "c" it
            // is centred in the usable height.
            float Hs = ((float) getWidth()) * (GlobalSettings.deviceIsTablet ? (float)1.33 : (float) 1.5);
            a = Math.round((y*Hs) / (GlobalSettings.deviceIsTablet ? iphoneStatusBar(1024) : iphoneStatusBar(480)));
            if (align != null && align.equals("c"))
                a = Math.round(a + (androidStatusBar(getHeight()) - Hs) / (float) 2);
        }

        return a;
    }

    public static int androidXToiPhone (int x, boolean scaleHorizontally) {
        int a = x;

        if (scaleHorizontally) {
            // The product and division are int arithmetic, so the value is truncated before
            // Math.round; for example, 320 × 100 / 720 gives 44. A zero width from getWidth throws
            // ArithmeticException.
            a = Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480)
                    : (GlobalSettings.deviceIsTablet ? 768 : 320))
                    * x / getWidth());
        }
        else {
            // Without horizontal scaling, x is measured against the screen height and the other
            // reference dimension, matching iPhoneXToAndroid's landscape path.
            a = Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 768 : 320)
                    : (GlobalSettings.deviceIsTablet ? 1024 : 480))
                    * x / getHeight());
        }

        return a;
    }

    public static int androidYToiPhone (int y, boolean scaleVertically) {
        int a = y;

        if (scaleVertically) {
            // Inverse of iPhoneYToAndroid's scaled path, with both sides corrected for the status
            // bar; this is also int arithmetic, so it truncates.
            a = Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? iphoneStatusBar(768) : iphoneStatusBar(320))
                    : (GlobalSettings.deviceIsTablet ? iphoneStatusBar(1024) : iphoneStatusBar(480)))
                    * y / androidStatusBar(getHeight()));
        }
        else {
            // Without vertical scaling, y is measured against the screen width.
            a = Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480)
                    : (GlobalSettings.deviceIsTablet ? 768 : 320))
                    * y / getWidth());
        }

        return a;
    }

    // =======================================================================
    // fonts
    // =======================================================================

    public static int getFontSize (GenericViewController viewBase, int fontSize) {
        // Inside a widget with a known width, the font scales by the converted widget width over
        // the design width.
        if (viewBase.widgetParent != null && viewBase.width != 0)
            return iPhoneXToAndroid(viewBase.width, viewBase.scaleHorizontally) * fontSize / viewBase.width;
        // Otherwise the font scales by screen width over reference width, for example 720 × 16 /
        // 320 = 36 on a portrait phone.
        return (getWidth() * fontSize) / (iOSWidth());
    }

    // =======================================================================
    // orientation
    // =======================================================================

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setOrientation (Activity act, int orientation) {
        // 0 follows the sensor in every direction, 1 forces landscape and 2 forces portrait; other
        // values leave the orientation unchanged.
        switch (orientation) {
            case 0:
                // The full-sensor and sensor-landscape/portrait constants exist from API 9, so
                // older devices get the plain variants.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                else
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }

    }

    /**
     * Sorts the given list in place in ascending order.
     */
    public void sortArrayList (ArrayList<Integer> input) {
        Collections.sort(input);
    }

}
