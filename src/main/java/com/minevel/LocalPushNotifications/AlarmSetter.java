/*
 * Schedules a wake-up alarm for every entry in the serialized appc_notifs list, each alarm
 * delivering that entry's alert body and uid to AlarmReceiver. Entries stored under the reminders
 * key are not scheduled here.
 */
package com.minevel.LocalPushNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.ObjectSerializer;
import com.minevel.LocalContentSources.LCSNotifications;

import java.util.ArrayList;

public class AlarmSetter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(ACoreServices.PREFS_NAME,Context.MODE_PRIVATE);
            ArrayList<LCSNotifications.LocalNotification> elements = (ArrayList<LCSNotifications.LocalNotification>) ObjectSerializer.deserialize(preferences.getString("appc_notifs", null));
            if(elements != null) {
                for(int i = 0; i < elements.size(); i++) {
                    LCSNotifications.LocalNotification aNotif = elements.get(i);

                    Intent anIntent = new Intent(context,AlarmReceiver.class);
                    anIntent.putExtra("alarm_message",aNotif.alertBody);
                    anIntent.putExtra("uid",aNotif.uid);
                    // The uid doubles as the request code, so a later run for the same uid yields
                    // the same PendingIntent with updated extras, and set() replaces the earlier
                    // alarm. A non-numeric uid throws NumberFormatException; the outer catch logs
                    // it, and the remaining entries go unscheduled.
                    PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(aNotif.uid), anIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // fireDate is taken as wall-clock epoch milliseconds, and RTC_WAKEUP wakes the
                    // device when it fires.
                    am.set(AlarmManager.RTC_WAKEUP,aNotif.fireDate.longValue(),sender);
                }
            }
        } catch (Exception e) {
            DebugClass.Log("Notifications Parsed Elements Error: " + e.getMessage());
        }
    }
}
