package com.minevel.CoreServices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache of the XML answers of data requests, in the SQLite database "minevelcache.db".
 * An answer is keyed by its resource and the data sent with it (see cacheKey). hasCacheFor only
 * returns answers younger than CoreGlobalSettings.getCacheTimeout() minutes; getFromCache returns
 * any stored answer, for when the network fails.
 */
public class CacheManager {

    private static final String DATABASE_NAME = "minevelcache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "cache";

    /**
     * Entries DataSource adds to every request body itself (DataSource.postBuilder): the clock
     * ones change on each request and the token is taken out again, so they are not part of the
     * key.
     */
    private static final String[] VOLATILE_KEYS = {"timestamp", "timezone", "APIToken"};

    private static CacheManager instance = null;

    private SQLiteDatabase database = null;

    /**
     * The cache of this process (the name is kept as the callers spell it). While the database
     * could not be opened, each call tries again.
     */
    public static synchronized CacheManager getInstace() {
        if (instance == null || instance.dbNotConnected()) {
            instance = new CacheManager();
        }
        return instance;
    }

    private CacheManager() {
        Context context = ACoreServices.getContext();
        if (context == null) {
            DebugClass.Log("Cache database not opened: no context");
            return;
        }
        try {
            database = new CacheDatabase(context).getWritableDatabase();
        } catch (SQLiteException e) {
            DebugClass.Log("Cache database not opened: " + e.getMessage());
            database = null;
        }
    }

    /**
     * True when the database could not be opened; nothing is cached then.
     */
    public boolean dbNotConnected() {
        return database == null;
    }

    /**
     * The cached answer for the request if it is still fresh (stored less than
     * getCacheTimeout() minutes ago), else null.
     */
    public synchronized String hasCacheFor(String resource, HashMap<String, Object> data) {
        if (database == null || resource == null) {
            return null;
        }
        long oldest = System.currentTimeMillis() - CoreGlobalSettings.getCacheTimeout() * 60000L;
        return read("SELECT xml FROM " + TABLE + " WHERE cachekey = ? AND updated >= ?",
                new String[]{cacheKey(resource, data), Long.toString(oldest)});
    }

    /**
     * The cached answer for the request however old it is, else null.
     */
    public synchronized String getFromCache(String resource, HashMap<String, Object> data) {
        if (database == null || resource == null) {
            return null;
        }
        return read("SELECT xml FROM " + TABLE + " WHERE cachekey = ?", new String[]{cacheKey(resource, data)});
    }

    /**
     * Stores (or replaces) the answer for the request, dated now.
     */
    public synchronized void updateFromCache(String resource, HashMap<String, Object> data, String xml) {
        if (database == null || resource == null || xml == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("cachekey", cacheKey(resource, data));
        values.put("resource", resource);
        values.put("xml", xml);
        values.put("updated", System.currentTimeMillis());
        try {
            database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            DebugClass.Log("Cache write failed for " + resource + ": " + e.getMessage());
        }
    }

    /**
     * Removes every cached answer.
     */
    public synchronized void clearCache() {
        if (database == null) {
            return;
        }
        database.delete(TABLE, null, null);
    }

    private String read(String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SQLiteException e) {
            DebugClass.Log("Cache read failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * SHA-1 of the resource and the request data in key order. The data is taken the way
     * DataSource sends it: with the configuration entries added (they replace the caller's values
     * of the same name) and without the VOLATILE_KEYS, so a lookup before the request and the
     * store after it (when DataSource has filled the data in) give the same key. Text values are
     * used as they are, byte arrays by their content, other values by their string form.
     */
    static String cacheKey(String resource, HashMap<String, Object> data) {
        TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getKey() != null) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
            }
        }
        HashMap<String, Object> configs = CoreGlobalSettings.getConfigs();
        if (configs != null) {
            sorted.putAll(configs);
        }
        for (String key : VOLATILE_KEYS) {
            sorted.remove(key);
        }

        StringBuilder text = new StringBuilder(resource);
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            Object value = entry.getValue();
            text.append('\n').append(entry.getKey()).append('=');
            if (value instanceof byte[]) {
                text.append("bytes:").append(((byte[]) value).length).append(':').append(Arrays.hashCode((byte[]) value));
            } else {
                text.append(String.valueOf(value));
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return text.toString();
        } catch (UnsupportedEncodingException e) {
            return text.toString();
        }
    }

    private static class CacheDatabase extends SQLiteOpenHelper {

        CacheDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (cachekey TEXT PRIMARY KEY, resource TEXT NOT NULL, xml TEXT NOT NULL, updated INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
