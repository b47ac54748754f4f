// Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil (not the real
// library). isGooglePlayServicesAvailable answers STANDIN_STATUS: SUCCESS by default, so MapViewController uses
// the stand-in Google map; a test may set ConnectionResult.SERVICE_MISSING to take the Bing path instead.
// getErrorDialog builds a plain AlertDialog with a message, which MapViewController casts to AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** What isGooglePlayServicesAvailable answers. Stand-in switch, set only by tests. */
    public static volatile int STANDIN_STATUS = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return STANDIN_STATUS;
    }

    /** A dialog telling the user the status; null for SUCCESS, as there is nothing to tell. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which are not available on this device (status " + errorCode + ").")
                .create();
    }
}
