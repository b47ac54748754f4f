package com.minevel.Utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the processor awake while a broadcast receiver does its work (AlarmReceiver shows a fired
 * reminder between acquire and release). One lock is shared by all callers; acquiring again
 * replaces it. The lock lets itself go after MAX_HOLD_MS, so a receiver that fails before release
 * cannot drain the battery. Needs the WAKE_LOCK permission.
 */
public abstract class WakeLocker
{
    private static final String TAG = "com.minevel:WakeLocker";
    private static final long MAX_HOLD_MS = 60 * 1000;

    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context)
    {
        if (wakeLock != null)
        {
            release();
        }

        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null)
        {
            return;
        }

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not counted: one release frees it however often it was taken, and a release after the
        // timeout is harmless.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(MAX_HOLD_MS);
    }

    public static synchronized void release()
    {
        if (wakeLock != null)
        {
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
