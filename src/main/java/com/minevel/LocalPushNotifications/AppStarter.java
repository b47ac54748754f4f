/*
 * Brings the app forward when a local notification is tapped: it reopens the activity currently on
 * top or, if the app is not running, starts the package's launch activity.
 */
package com.minevel.LocalPushNotifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;

public class AppStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppState appState = ACoreServices.checkAppState(context);
        Intent i;
        // Unless the state is NOT_RUNNING, the activity already on top is reopened. NOT_RUNNING
        // starts the package's launch activity.
        if(appState.getState() != AppState.NOT_RUNNING) {
            i = new Intent();
            i.setComponent(appState.getTopActivity());
        } else {
            i = context.getPackageManager().getLaunchIntentForPackage(
                    context.getApplicationContext().getPackageName() );
        }
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fresh action on each call keeps this intent from matching earlier ones, so
        // FLAG_UPDATE_CURRENT with the fixed request code 1 never reuses an earlier PendingIntent.
        i.setAction(Long.toString(System.currentTimeMillis()));
        try {
            // send() starts the activity at once; if the PendingIntent has been cancelled, the
            // exception is ignored and nothing opens.
            PendingIntent.getActivity( context, 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }
}
