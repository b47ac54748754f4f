/*
 * Handles a fired local alarm by showing its message and then deleting the matching entry from the
 * notification list stored in shared preferences. A wake lock is acquired at the start of
 * onReceive and released at its end, after the preferences write. When the app is in the
 * foreground the message appears in a dialog; in any other state a system notification is posted
 * instead. Tapping that notification broadcasts to AppStarter, which brings the app forward.
 */
package com.minevel.LocalPushNotifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.ObjectSerializer;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.WakeLocker;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras must carry a non-null uid, because uid.equals is called below; AlarmSetter
        // builds intents with both alarm_message and uid.
        Bundle bundle = intent.getExtras();
        String message = bundle.getString("alarm_message");
        String uid = bundle.getString("uid");
        
    	//Acquire the lock
        WakeLocker.acquire(context);

        AppState appState = ACoreServices.checkAppState(context);
        // FOREGROUND shows the message in a dialog over GlobalSettings.currentView.parentActivity.
        // Any other state posts a system notification instead.
        if(appState.getState() == AppState.FOREGROUND) {
             AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(GlobalSettings.currentView.parentActivity);
             alertDialog.setMessage(message);
             alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
             });

             // show() must come before findViewById, since the dialog's message and button views
             // exist only after it is shown.
             alertDialog.show();

             ((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
             ((TextView)alertDialog.findViewById( android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));

        } else {
            try {
                // The cast keeps the low 32 bits of the millisecond clock, so each alarm gets its
                // own notification id and request code and does not replace an earlier
                // notification or its PendingIntent.
                int notificationId = (int)System.currentTimeMillis();
                Intent intentFc = new Intent(context,AppStarter.class);
                // Tapping the notification sends a broadcast to AppStarter rather than opening an
                // activity, so AppStarter decides which activity comes forward.
                PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, intentFc, PendingIntent.FLAG_UPDATE_CURRENT);

                PackageManager pm = context.getApplicationContext().getPackageManager();
                ApplicationInfo ai;
                // The application label becomes the notification title; if this lookup throws
                // NameNotFoundException, no notification is posted.
                ai = pm.getApplicationInfo(context.getPackageName(), 0);

                NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.notify(notificationId, new NotificationCompat.Builder(context.getApplicationContext())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.icon)
                        .setTicker(message)
                        .setContentTitle(ai.loadLabel(pm).toString())
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .build()
                );
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // remove the notification if it exists
        boolean reminders = uid.equals(""+R.id.localreminders);
        // Only the first element with an equal uid is removed, then the list is written back and
        // the loop breaks, so the index shift caused by remove never matters. Example: stored uids
        // 3, 5, 8 and uid 5 leave 3, 8 under the same key.
        try {
            String elementsTitle;
            // A uid equal to the decimal text of R.id.localreminders selects the reminders list;
            // any other uid selects the general list.
            if(reminders) {
                elementsTitle = "appc_localreminders";
            } else {
                elementsTitle = "appc_notifs";
            }
            SharedPreferences preferences = context.getSharedPreferences(ACoreServices.PREFS_NAME,Context.MODE_PRIVATE);
            // A missing key hands null to deserialize; a null result skips the removal, and a
            // parse failure reaches the catch below.
            ArrayList<LCSNotifications.LocalNotification> elements = (ArrayList<LCSNotifications.LocalNotification>) ObjectSerializer.deserialize(preferences.getString(elementsTitle, null));
            if(elements != null) {
                for(int i = 0; i < elements.size(); i++) {
                    LCSNotifications.LocalNotification aNotif = elements.get(i);
                    if(aNotif.uid.equals(uid)) {
                        elements.remove(aNotif);
                        // save the remaining notifications again
                        try {
                            // commit writes synchronously, so the change is stored before the wake
                            // lock is released; if serialization fails, the stored list stays
                            // unchanged.
                            preferences.edit().putString(elementsTitle, ObjectSerializer.serialize(elements)).commit();
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            DebugClass.Log("Notifications Parsed Elements Error: " + e.getMessage());
        }

        //Release the lock
        WakeLocker.release();
    }
}
