package com.minevel.DataBackupEngine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs up and restores the app's preferences (the prefs file "GlobalSettings").
 *
 * Extra "requestType":
 * 0 - backup: every entry of the prefs file is written to the backup file (MainActivity.onDestroy).
 * 1 - restore: every entry of the backup file but "datarestored" is put back (over what this
 *     launch has written already, such as the locale), then the broadcast
 *     "com.minevel.DataBackup.receiver" is sent, always, even when there was nothing to restore,
 *     because Main waits for it on the first launch.
 *
 * The backup file is DataBackup/GlobalSettings-<app id>.backup on the external storage, where it
 * outlives the app's own data (cleared or reinstalled), as the saved pictures do (the app id is
 * the preference "databackupappid" that Main writes from main.xml), holding the entries as a
 * serialized HashMap.
 */
public class DataBackupService extends IntentService {

    public static final String RESTORED_ACTION = "com.minevel.DataBackup.receiver";
    public static final int REQUEST_BACKUP = 0;
    public static final int REQUEST_RESTORE = 1;

    private static final String BACKUP_FOLDER = "DataBackup";
    /** The classes of the serialized HashMap that backup() writes: the map, string sets and the preference values. */
    private static final List<String> BACKUP_CLASSES = Arrays.asList(HashMap.class.getName(), HashSet.class.getName(),
            String.class.getName(), Boolean.class.getName(), Number.class.getName(), Integer.class.getName(),
            Long.class.getName(), Float.class.getName());
    /** Entries that describe this launch and are never taken from a backup. */
    private static final String[] NOT_RESTORED = {"datarestored"};

    public DataBackupService() {
        super("DataBackupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int requestType = intent != null ? intent.getIntExtra("requestType", -1) : -1;
        if (requestType == REQUEST_BACKUP) {
            backup();
        } else if (requestType == REQUEST_RESTORE) {
            try {
                restore();
            } finally {
                Intent restored = new Intent(RESTORED_ACTION);
                // Only this app's own receivers (Main) need it.
                restored.setPackage(getPackageName());
                sendBroadcast(restored);
            }
        } else {
            DebugClass.Log("DataBackupService: unknown requestType " + requestType);
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(ACoreServices.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The backup file of this app.
     */
    private File backupFile() {
        String appId = ACoreServices.getFromSharedPreferences("databackupappid", "");
        String name = "GlobalSettings" + (appId.length() > 0 ? "-" + appId.replaceAll("[^A-Za-z0-9._-]", "_") : "") + ".backup";
        return new File(new File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER), name);
    }

    private void backup() {
        HashMap<String, Object> entries = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            if (entry.getValue() instanceof Serializable) {
                entries.put(entry.getKey(), entry.getValue());
            } else if (entry.getValue() instanceof Set) {
                // String sets come back as some Set; keep them as a HashSet.
                entries.put(entry.getKey(), new HashSet<Object>((Set<?>) entry.getValue()));
            }
        }

        File file = backupFile();
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DebugClass.Log("DataBackupService: cannot create " + folder);
            return;
        }
        // Written next to the backup and then renamed over it, so a failed write leaves the
        // previous backup whole.
        File temp = new File(folder, file.getName() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(temp));
            out.writeObject(entries);
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot rename " + temp + " to " + file);
                }
            }
            DebugClass.Log("DataBackupService: " + entries.size() + " preferences backed up");
        } catch (IOException e) {
            DebugClass.Log("DataBackupService: backup failed: " + e.getMessage());
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void restore() {
        File file = backupFile();
        if (!file.isFile()) {
            DebugClass.Log("DataBackupService: no backup to restore");
            return;
        }
        HashMap<String, Object> entries;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file)) {
                // Anyone with storage access can write the file: only the classes that backup()
                // writes are read back.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!BACKUP_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a preference value");
                    }
                    return super.resolveClass(desc);
                }
            };
            entries = (HashMap<String, Object>) in.readObject();
        } catch (Exception e) {
            DebugClass.Log("DataBackupService: backup unreadable: " + e.getMessage());
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        int restored = 0;
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || isNotRestored(key)) {
                continue;
            }
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                HashSet<String> strings = new HashSet<String>();
                for (Object item : (Set<Object>) value) {
                    strings.add(String.valueOf(item));
                }
                editor.putStringSet(key, strings);
            } else {
                continue;
            }
            restored++;
        }
        editor.commit();
        DebugClass.Log("DataBackupService: " + restored + " preferences restored");
    }

    private static boolean isNotRestored(String key) {
        for (String name : NOT_RESTORED) {
            if (name.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
