package com.minevel.CoreServices;

/**
 * The framework's entry to android.util.Log, so that core classes log through one place.
 */
public class Log {

    /**
     * Full stack trace of the throwable as text; "" for null.
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Debug message under the given tag.
     */
    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }
}
