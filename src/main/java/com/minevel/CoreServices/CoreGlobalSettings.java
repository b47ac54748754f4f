package com.minevel.CoreServices;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.util.HashMap;

/**
 * Settings of the core services: debug mode, where local XML lives, the fragment manager of the
 * activity in front, the language, and the request configuration that every data request sends
 * along (the map Main builds from main.xml and hands over through ACoreServices.setConfigs).
 * The debug mode, base path and configs are written through ACoreServices.
 */
public class CoreGlobalSettings {

    /**
     * Live: production behaviour, cached data is served while it is fresh and logging is quiet.
     * Debug: every request goes to its source and DebugClass also keeps a log file.
     */
    public enum DebugType {
        Live,
        Debug
    }

    /** Separator of the multipart bodies built by DataSource, ACoreServices and AnalyticsService. */
    private static final String BOUNDARY = "0xKhTmLbOuNdArY";
    /** Minutes a cached answer stays fresh when main.xml gives no "ct". */
    private static final int DEFAULT_CACHE_TIMEOUT = 10;

    private static DebugType debug = DebugType.Live;
    private static String localFileBasePath = "";
    private static String locale = null;
    private static FragmentManager fragmentManager = null;
    /** Guarded by the class lock: DataSource reads it from its worker threads. */
    private static final HashMap<String, Object> configs = new HashMap<String, Object>();

    // =======================================================================
    // Debug mode and local files
    // =======================================================================

    public static DebugType getDebug() {
        return debug;
    }

    static void setDebug(DebugType debugType) {
        debug = debugType != null ? debugType : DebugType.Live;
    }

    /**
     * Folder in the assets that holds the bundled XML, e.g. "XML/". Callers append the file name.
     */
    public static String getLocalFileBasePath() {
        return localFileBasePath;
    }

    static void setLocalFileBasePath(String path) {
        localFileBasePath = path != null ? path : "";
    }

    /**
     * Absolute path of the app's internal files directory, always ending with "/", so callers
     * append "IgniteXML/...", "form-..." and the like directly.
     */
    public static String getIntFilesDir() {
        Context context = ACoreServices.getContext();
        File dir = context.getFilesDir();
        if (dir == null) {
            // getFilesDir only returns null when the directory cannot be created; the path is
            // still the documented one under the data directory.
            dir = new File(context.getApplicationInfo().dataDir, "files");
        }
        String path = dir.getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    public static String getPackageName() {
        return ACoreServices.getContext().getPackageName();
    }

    public static String getBoundary() {
        return BOUNDARY;
    }

    // =======================================================================
    // Activity in front and language
    // =======================================================================

    /**
     * The support fragment manager of the activity in front; every activity sets it when it is
     * created or resumed, and the dialogs (HUD, share, search...) are shown with it.
     */
    public static FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public static void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
    }

    /**
     * Language code chosen at start (UtilitiesClass.setLanguage), null before that.
     */
    public static String getLocale() {
        return locale;
    }

    public static void setLocale(String lang) {
        locale = lang;
    }

    // =======================================================================
    // Request configuration
    // =======================================================================

    /**
     * A copy of the configuration map, or null while nothing was configured. DataSource adds
     * every entry to the POST body of its requests.
     */
    public static HashMap<String, Object> getConfigs() {
        synchronized (CoreGlobalSettings.class) {
            if (configs.isEmpty()) {
                return null;
            }
            return new HashMap<String, Object>(configs);
        }
    }

    /**
     * Replaces the configuration with the given map. Entries set earlier through updateConfig
     * that the new map does not have are kept (UtilitiesClass.setLanguage runs before Main
     * builds the map).
     */
    static void setConfigs(HashMap<String, Object> newConfigs) {
        synchronized (CoreGlobalSettings.class) {
            HashMap<String, Object> earlier = new HashMap<String, Object>(configs);
            configs.clear();
            configs.putAll(earlier);
            if (newConfigs != null) {
                for (String key : newConfigs.keySet()) {
                    Object value = newConfigs.get(key);
                    if (value != null) {
                        configs.put(key, value);
                    } else {
                        configs.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Sets one configuration entry; a null value removes it.
     */
    static void updateConfig(String key, Object value) {
        if (key == null) {
            return;
        }
        synchronized (CoreGlobalSettings.class) {
            if (value != null) {
                configs.put(key, value);
            } else {
                configs.remove(key);
            }
        }
    }

    private static String getConfigString(String key) {
        synchronized (CoreGlobalSettings.class) {
            Object value = configs.get(key);
            return value != null ? value.toString() : null;
        }
    }

    /**
     * main.xml "isiml" = "yes": requests without data go out as plain GETs, and "dyn:" resources
     * are fetched through the xAction URL.
     */
    public static boolean getForceGetRequests() {
        return "yes".equals(getConfigString("forceGetRequests"));
    }

    /**
     * Whether requests carry "timestamp" and "timezone".
     */
    public static boolean getTimestamp() {
        return "yes".equals(getConfigString("timestamp"));
    }

    /**
     * Base URL that resource names are appended to (main.xml "durl"); "" when there is none.
     */
    public static String getDispatchUrl() {
        String url = getConfigString("dispatchUrl");
        return url != null ? url : "";
    }

    /**
     * xAction and analytics endpoint (main.xml "xurl"); null when there is none, so that requests
     * to it are dropped (DataSource ignores a request without a resource).
     */
    public static String getXUrl() {
        String url = getConfigString("xUrl");
        return url != null && url.trim().length() > 0 ? url.trim() : null;
    }

    /**
     * Minutes a cached answer stays fresh (main.xml "ct", 10 when missing or not a number).
     */
    public static int getCacheTimeout() {
        String timeout = getConfigString("cacheTimeout");
        if (timeout != null) {
            try {
                return Integer.parseInt(timeout.trim());
            } catch (NumberFormatException e) {
                DebugClass.Log("Invalid cache timeout: " + timeout);
            }
        }
        return DEFAULT_CACHE_TIMEOUT;
    }
}
