package com.minevel.CoreServices;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;

/**
 * Named bundles of key/value pairs kept apart from the ordinary preferences: bought products
 * ("uses", "until"), the "dropads" purchase and the app's "datastore". Each bundle is one entry
 * of the private prefs file "SecuredStorage", holding the bundle's map in the ObjectSerializer
 * form (serialized and Base64-encoded), so the values are not stored as readable text.
 */
public class SecuredStorage {

    private static final String PREFS_NAME = "SecuredStorage";

    private static SharedPreferences getPreferences() {
        return ACoreServices.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The bundle's key/value pairs, or null when there is no such bundle.
     */
    @SuppressWarnings("unchecked")
    public static synchronized HashMap<String, Object> getSecuredBundle(String bundleName) {
        if (bundleName == null) {
            return null;
        }
        String stored = getPreferences().getString(bundleName, null);
        if (stored == null) {
            return null;
        }
        try {
            Object bundle = ObjectSerializer.deserialize(stored);
            if (bundle instanceof HashMap) {
                return (HashMap<String, Object>) bundle;
            }
        } catch (IOException e) {
            DebugClass.Log("Secured bundle " + bundleName + " is unreadable: " + e.getMessage());
        }
        return null;
    }

    /**
     * Sets key to value in the bundle, creating the bundle when it does not exist.
     */
    public static synchronized void putSecuredBundle(String bundleName, String key, String value) {
        if (bundleName == null || key == null) {
            return;
        }
        HashMap<String, Object> bundle = getSecuredBundle(bundleName);
        if (bundle == null) {
            bundle = new HashMap<String, Object>();
        }
        bundle.put(key, value);
        saveBundle(bundleName, bundle);
    }

    /**
     * Deletes the whole bundle.
     */
    public static synchronized void removeSecuredBundle(String bundleName) {
        if (bundleName == null) {
            return;
        }
        getPreferences().edit().remove(bundleName).commit();
    }

    /**
     * Deletes one key of the bundle; the bundle stays, even when it becomes empty.
     */
    public static synchronized void removeSecuredBundleKey(String bundleName, String key) {
        HashMap<String, Object> bundle = getSecuredBundle(bundleName);
        if (bundle != null && bundle.containsKey(key)) {
            bundle.remove(key);
            saveBundle(bundleName, bundle);
        }
    }

    public static synchronized boolean bundleExists(String bundleName) {
        return bundleName != null && getPreferences().contains(bundleName);
    }

    private static void saveBundle(String bundleName, HashMap<String, Object> bundle) {
        try {
            getPreferences().edit().putString(bundleName, ObjectSerializer.serialize(bundle)).commit();
        } catch (IOException e) {
            DebugClass.Log("Cannot store secured bundle " + bundleName + ": " + e.getMessage());
        }
    }
}
