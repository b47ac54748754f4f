package com.minevel.CoreServices;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core services of the framework, all static: the application Context, the app's preferences,
 * the request configuration, device facts (id, tablet, time zone, network), fonts for dialogs
 * and the app state used by receivers.
 *
 * The Context is handed over by the Application class (Main.MinevelApplication) when the process
 * starts, so it is there for receivers and services too, in processes where Main never ran.
 *
 * Preferences live in the private prefs file "GlobalSettings"; every value is stored as the
 * ObjectSerializer text of the value (LocalPushNotifications.AlarmReceiver and AlarmSetter read
 * that file directly in the same format).
 */
public class ACoreServices {

    /** The prefs file of the app's preferences. */
    public static final String PREFS_NAME = "GlobalSettings";
    /** Raw entry of that file that holds the device id (shared with AnalyticsService). */
    private static final String UDID_KEY = "audid";
    /** ANDROID_ID that many devices of one maker share. */
    private static final String BLACKLISTED_ANDROID_ID = "9774d56d682e549c";
    /** Font of the dialogs; the custom-font views use the same one by default. */
    private static final String DEFAULT_FONT = "fonts/Ubuntu-R.ttf";

    private static Context context = null;
    private static Handler mainThreadHandler = null;
    private static ActivityTracker activityTracker = null;

    private static String appId = null;
    private static String pnId = null;
    private static String udid = null;

    // =======================================================================
    // Context
    // =======================================================================

    /**
     * Gives the core services the Context of the app. Called by the Application class at the
     * start of every process; the application context is kept, and on an Application the
     * activities are followed from then on for checkAppState.
     */
    public static synchronized void setContext(Context newContext) {
        if (newContext == null) {
            return;
        }
        Context appContext = newContext.getApplicationContext();
        context = appContext != null ? appContext : newContext;
        if (activityTracker == null && context instanceof Application) {
            activityTracker = new ActivityTracker();
            ((Application) context).registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    /**
     * The application Context, handed over by the Application class.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * A Handler on the main thread.
     */
    public static synchronized Handler getMainThreadHandler() {
        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return mainThreadHandler;
    }

    // =======================================================================
    // Settings
    // =======================================================================

    public static void setDebugMode(CoreGlobalSettings.DebugType debugType) {
        CoreGlobalSettings.setDebug(debugType);
    }

    /**
     * Assets folder of the bundled XML, e.g. "XML/".
     */
    public static void setLocalFileBasePath(String path) {
        CoreGlobalSettings.setLocalFileBasePath(path);
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getAppID() {
        return appId;
    }

    /**
     * Id the app is known under for push notifications.
     */
    public static void setPNId(String id) {
        pnId = id;
        DebugClass.Log("Push notification id: " + pnId);
    }

    /**
     * Sets the request configuration (keys forceGetRequests, timestamp, dispatchUrl, xUrl,
     * cacheTimeout, appId, udid, locale...), read back through CoreGlobalSettings.
     */
    public static void setConfigs(HashMap<String, Object> configs) {
        CoreGlobalSettings.setConfigs(configs);
    }

    /**
     * Changes one configuration entry (null removes it); may come before setConfigs.
     */
    public static void updateConfigs(String key, String value) {
        CoreGlobalSettings.updateConfig(key, value);
    }

    // =======================================================================
    // Preferences
    // =======================================================================

    private static SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value under key (written to disk before returning); null removes the key.
     * The value must be Serializable (String, HashMap, ArrayList of Serializable...).
     */
    public static synchronized void addToSharedPreferences(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            getPreferences().edit().remove(key).commit();
            return;
        }
        if (!(value instanceof Serializable)) {
            DebugClass.Log("Preference " + key + " not stored: " + value.getClass().getName() + " is not Serializable");
            return;
        }
        try {
            getPreferences().edit().putString(key, ObjectSerializer.serialize((Serializable) value)).commit();
        } catch (IOException e) {
            DebugClass.Log("Preference " + key + " not stored: " + e.getMessage());
        }
    }

    /**
     * The text stored under key, or defaultValue when there is none. When another kind of value
     * is stored there (e.g. a map), its text form is returned, which is never "": callers test
     * `.equals("")` for "nothing stored".
     */
    public static String getFromSharedPreferences(String key, String defaultValue) {
        Object value = readPreference(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        String text = value.toString();
        return text.length() > 0 ? text : value.getClass().getName();
    }

    /**
     * The value stored under key, or defaultValue when there is none or when the stored value is
     * not of the default value's kind (so the caller's cast holds).
     */
    public static Object getFromSharedPreferences(String key, Object defaultValue) {
        Object value = readPreference(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue != null && !defaultValue.getClass().isInstance(value)) {
            DebugClass.Log("Preference " + key + " holds a " + value.getClass().getName() + ", expected " + defaultValue.getClass().getName());
            return defaultValue;
        }
        return value;
    }

    /**
     * The stored value: the object for ObjectSerializer text, the raw value for entries written
     * by others (e.g. "audid"), null when the key is absent.
     */
    private static synchronized Object readPreference(String key) {
        if (key == null) {
            return null;
        }
        Object raw = getPreferences().getAll().get(key);
        if (raw instanceof String) {
            try {
                Object value = ObjectSerializer.deserialize((String) raw);
                return value != null ? value : raw;
            } catch (IOException e) {
                return raw;
            } catch (RuntimeException e) {
                return raw;
            }
        }
        return raw;
    }

    public static synchronized void removeFromSharedPreferences(List<String> keys) {
        if (keys == null) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : keys) {
            if (key != null) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Removes every preference. The device id is kept, so the device stays the same device for
     * the servers.
     */
    public static synchronized void clearSharedPreferences() {
        SharedPreferences preferences = getPreferences();
        String deviceId = preferences.getString(UDID_KEY, null);
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (deviceId != null) {
            editor.putString(UDID_KEY, deviceId);
        }
        editor.commit();
    }

    /**
     * The names of all stored preferences.
     */
    public static synchronized Set<String> getKeysSharedPreferences() {
        return new HashSet<String>(getPreferences().getAll().keySet());
    }

    // =======================================================================
    // Device
    // =======================================================================

    /**
     * Stable id of this installation: ANDROID_ID, or 64 random bits in hex when that is missing
     * or known to be shared. Kept in the prefs file under "audid", the entry AnalyticsService
     * uses, so both send the same id.
     */
    public static synchronized String getUDID() {
        if (udid != null) {
            return udid;
        }
        SharedPreferences preferences = getPreferences();
        String id = preferences.getString(UDID_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.equals(BLACKLISTED_ANDROID_ID) || id.length() < 15) {
                id = new BigInteger(64, new SecureRandom()).toString(16);
            }
            preferences.edit().putString(UDID_KEY, id).commit();
        }
        udid = id;
        return udid;
    }

    /**
     * From the resource bool isTablet (true in the tablet resource configurations), as
     * AnalyticsService decides the platform; the screen size class when the resource is missing.
     */
    public static boolean deviceIsTablet() {
        Context ctx = getContext();
        try {
            return ctx.getResources().getBoolean(com.minevel.Dolphin.R.bool.isTablet);
        } catch (Resources.NotFoundException e) {
            int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    /**
     * Offset of the device's time zone from UTC, e.g. "+0200".
     */
    public static String getTimezone() {
        return com.minevel.Utilities.UtilitiesClass.getTimezone();
    }

    /**
     * For http(s) links: whether the device has a connected network (the host itself is not
     * contacted). Other links are local and always reachable.
     */
    public static boolean isHostReachable(String url) {
        if (url == null) {
            return false;
        }
        if (!url.startsWith("http")) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Typeface of the dialogs for a font name: "default" is the framework font
     * (assets fonts/Ubuntu-R.ttf), any other name the asset fonts/<name>.ttf or .otf; the
     * system font when the asset is missing.
     */
    public static Typeface fontNamed(String name) {
        Context ctx = getContext();
        Typeface typeface;
        if (name == null || name.equals("default")) {
            typeface = TypeFaces.get(ctx, DEFAULT_FONT);
        } else {
            typeface = TypeFaces.get(ctx, "fonts/" + name + ".ttf");
            if (typeface == null) {
                typeface = TypeFaces.get(ctx, "fonts/" + name + ".otf");
            }
        }
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    // =======================================================================
    // Requests
    // =======================================================================

    /**
     * The parts of a multipart/form-data body (boundary CoreGlobalSettings.getBoundary()) for the
     * data, with the request configuration (app id, udid, platform...) and the time stamp added
     * as DataSource does. Header and boundary parts are Strings; values are UTF-8 byte arrays, and
     * byte array values are sent as files named "<key>.jpg". Other kinds of values are left out.
     */
    public static ArrayList<Object> postBuilder(HashMap<String, Object> data) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        if (data != null) {
            fields.putAll(data);
        }
        fields.put("timezone", getTimezone());
        if (!fields.containsKey("timestamp")) {
            fields.put("timestamp", (System.currentTimeMillis() / 1000) + "");
        }
        HashMap<String, Object> configs = CoreGlobalSettings.getConfigs();
        if (configs != null) {
            fields.putAll(configs);
        }
        if (!fields.containsKey("udid")) {
            fields.put("udid", getUDID());
        }

        String boundary = CoreGlobalSettings.getBoundary();
        ArrayList<Object> parts = new ArrayList<Object>();
        ArrayList<String> keys = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getValue() instanceof String || entry.getValue() instanceof byte[]) {
                keys.add(entry.getKey());
            }
        }
        parts.add("--" + boundary + "\r\n");
        try {
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                Object value = fields.get(key);
                if (value instanceof String) {
                    parts.add("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                    parts.add(((String) value).getBytes("UTF-8"));
                } else {
                    parts.add("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"\r\n");
                    parts.add("Content-Type: application/octet-stream\r\n\r\n");
                    parts.add(value);
                }
                parts.add(i < keys.size() - 1 ? "\r\n--" + boundary + "\r\n" : "\r\n--" + boundary + "--\r\n");
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            DebugClass.Log("postBuilder: " + e.getMessage());
        }
        if (keys.isEmpty()) {
            parts.add("--" + boundary + "--\r\n");
        }
        return parts;
    }

    // =======================================================================
    // App state
    // =======================================================================

    /**
     * Whether the app is on screen (0), has activities in the background (1) or none (2), and
     * its top activity. Answered from the activities followed since the process started; without
     * the Application class, from the ActivityManager.
     */
    public static AppState checkAppState(Context ctx) {
        if (activityTracker != null) {
            return activityTracker.getState();
        }
        Context source = ctx != null ? ctx : getContext();
        try {
            ActivityManager manager = (ActivityManager) source.getSystemService(Context.ACTIVITY_SERVICE);
            boolean foreground = false;
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == android.os.Process.myPid()) {
                        foreground = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
            ComponentName top = null;
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && tasks.get(0).topActivity.getPackageName().equals(source.getPackageName())) {
                top = tasks.get(0).topActivity;
            }
            if (top == null) {
                return new AppState(AppState.NOT_RUNNING, null);
            }
            return new AppState(foreground ? AppState.FOREGROUND : AppState.BACKGROUND, top);
        } catch (RuntimeException e) {
            DebugClass.Log("App state unknown: " + e.getMessage());
            return new AppState(AppState.NOT_RUNNING, null);
        }
    }

    /**
     * Follows the app's activities: how many exist, how many are started (visible), and which
     * was resumed last.
     */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private final ArrayList<ComponentName> alive = new ArrayList<ComponentName>();
        private int started = 0;
        private ComponentName lastResumed = null;

        synchronized AppState getState() {
            ComponentName top = null;
            if (lastResumed != null && alive.contains(lastResumed)) {
                top = lastResumed;
            } else if (!alive.isEmpty()) {
                top = alive.get(alive.size() - 1);
            }
            if (top == null) {
                return new AppState(AppState.NOT_RUNNING, null);
            }
            return new AppState(started > 0 ? AppState.FOREGROUND : AppState.BACKGROUND, top);
        }

        @Override
        public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            alive.add(activity.getComponentName());
        }

        @Override
        public synchronized void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public synchronized void onActivityResumed(Activity activity) {
            lastResumed = activity.getComponentName();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public synchronized void onActivityStopped(Activity activity) {
            if (started > 0) {
                started--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public synchronized void onActivityDestroyed(Activity activity) {
            alive.remove(activity.getComponentName());
        }
    }
}
