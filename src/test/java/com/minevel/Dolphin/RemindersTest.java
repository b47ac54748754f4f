package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.LocalPushNotifications.AlarmSetter;
import com.minevel.LocalPushNotifications.AppStarter;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** J32: reminder actions and pars reminders schedule alarms; a fired alarm shows a dialog or a notification; boot reschedules. */
@RunWith(DolphinTestRunner.class)
public class RemindersTest {

    static Launcher start(String pars, String rows) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("<apn>no</apn>", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(pars));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg>" + rows + "</par>");
        return Launcher.start(app);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<LCSNotifications.LocalNotification> stored(String key) {
        return (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences(key, new ArrayList<LCSNotifications.LocalNotification>());
    }

    private static PendingIntent alarm(String uid) {
        Application app = RuntimeEnvironment.getApplication();
        return PendingIntent.getBroadcast(app, Integer.parseInt(uid), new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void remindersAreScheduledFiredAndScheduledAgainAfterBoot() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            Launcher l = start("<lrn>We miss you</lrn><lrd>3</lrd>",
                    "<e><n>Concert</n><dt>2030-05-01 20:00:00</dt><a>spn:</a><pr>30</pr></e>"
                    + "<e><n>Match</n><dt>2030-06-02 18:00:00</dt><a>spn:</a><pr>60</pr></e>"
                    + "<e><n>Someday</n><a>spn:</a><pr>10</pr></e>");
            Application app = RuntimeEnvironment.getApplication();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // the pars reminder, set at start for three days on
            assertEquals(1, stored("appc_localreminders").size());
            assertEquals("We miss you", stored("appc_localreminders").get(0).alertBody);
            assertEquals(1, shadowOf(am).getScheduledAlarms().size());

            l.tapItem("Concert");
            l.tapItem("Match");
            // an item with no date is refused
            l.tapItem("Someday");
            assertEquals("No date associated with item", Launcher.alert());
            ArrayList<LCSNotifications.LocalNotification> notifs = stored("appc_notifs");
            assertEquals(2, notifs.size());
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // the date moved by the zone's offset (+5:30), less the minutes asked for
            assertEquals(f.parse("2030-05-02 01:00:00").getTime(), notifs.get(0).fireDate.longValue());
            assertEquals(f.parse("2030-06-02 22:30:00").getTime(), notifs.get(1).fireDate.longValue());
            assertEquals(3, shadowOf(am).getScheduledAlarms().size());

            // removing one cancels its alarm
            l.act("rpn:", notifs.get(1).uid);
            assertEquals(1, stored("appc_notifs").size());
            assertEquals(2, shadowOf(am).getScheduledAlarms().size());

            // after a reboot the alarms are gone; AlarmSetter sets the stored ones again
            String concert = notifs.get(0).uid;
            am.cancel(alarm(concert));
            assertEquals(1, shadowOf(am).getScheduledAlarms().size());
            new AlarmSetter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(2, shadowOf(am).getScheduledAlarms().size());
            PendingIntent due = alarm(concert);
            assertNotNull(due);

            // it fires while the app is in front: a dialog over the screen, and the entry goes
            new AlarmReceiver().onReceive(app, shadowOf(due).getSavedIntent());
            l.settle();
            assertEquals("Concert", Launcher.alert());
            assertEquals(0, stored("appc_notifs").size());

            // the pars reminder fires in the background: a notification that opens the app through AppStarter
            for (ActivityController<?> a : l.activities) {
                if (!a.get().isDestroyed()) {
                    a.pause().stop(); // Main, finished, is stopped too, as the system does
                }
            }
            Intent reminder = shadowOf(PendingIntent.getBroadcast(app, com.minevel.Dolphin.R.id.localreminders,
                    new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
            new AlarmReceiver().onReceive(app, reminder);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> notes = shadowOf(nm).getAllNotifications();
            assertEquals(1, notes.size());
            assertEquals("We miss you", String.valueOf(shadowOf(notes.get(0)).getContentText()));
            assertEquals(0, stored("appc_localreminders").size());
            new AppStarter().onReceive(app, shadowOf(notes.get(0).contentIntent).getSavedIntent());
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
