package com.minevel.CoreServices;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging of the framework.
 * In Live mode messages only go to logcat when the tag is enabled
 * ("adb shell setprop log.tag.Minevel DEBUG"); in any other mode they always go to logcat and are
 * also appended to the file "debug.log" in the internal files directory until finish() is called.
 */
public class DebugClass {

    public static final String TAG = "Minevel";
    private static final String LOG_FILE = "debug.log";

    private static PrintWriter logFile = null;
    private static boolean logFileFailed = false;

    /**
     * Framework message.
     */
    public static void Log(String message) {
        if (CoreGlobalSettings.getDebug() == CoreGlobalSettings.DebugType.Live) {
            if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(TAG, String.valueOf(message));
            }
        } else {
            android.util.Log.d(TAG, String.valueOf(message));
            writeToFile(message);
        }
    }

    /**
     * Message asked for by the app's XML (action "log:"); it is always shown, whatever the mode.
     */
    public static void debugLog(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
        if (CoreGlobalSettings.getDebug() != CoreGlobalSettings.DebugType.Live) {
            writeToFile(message);
        }
    }

    /**
     * Ends the debug session when the app quits: the log file is closed. A later message opens
     * it again.
     */
    public static synchronized void finish() {
        if (logFile != null) {
            logFile.println(timestamp() + " --- session end");
            logFile.close();
            logFile = null;
        }
        logFileFailed = false;
    }

    private static synchronized void writeToFile(String message) {
        if (logFile == null) {
            if (logFileFailed) {
                return;
            }
            Context context = ACoreServices.getContext();
            if (context == null) {
                return;
            }
            try {
                logFile = new PrintWriter(new FileWriter(new File(context.getFilesDir(), LOG_FILE), true));
            } catch (IOException e) {
                // Without a writable file the messages still reach logcat.
                logFileFailed = true;
                android.util.Log.w(TAG, "Cannot open " + LOG_FILE + ": " + e.getMessage());
                return;
            }
        }
        logFile.println(timestamp() + " " + message);
        logFile.flush();
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
