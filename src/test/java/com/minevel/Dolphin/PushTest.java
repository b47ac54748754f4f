package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.MainActivity;
import com.minevel.PushNotifications.GCMIntentService;
import com.minevel.PushNotifications.PNReceived;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zeromq.ZMQ;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J33: push opt-in, registration through the GCM stand-in, the id posted to the push server, and received messages. */
@RunWith(DolphinTestRunner.class)
public class PushTest {

    static Launcher start(LocalServer server) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><name>Dolphin</name><apn>yes</apn><pars>pars.xml</pars><paa>yes</paa><t>0</t><xurl>"
                + server.url("/x") + "</xurl><purl>" + server.url("/push") + "</purl></cfg><e><vt>l</vt><px>first.xml</px></e></par>");
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>Row</n></e></par>");
        return Launcher.start(app);
    }

    /** The latest shown alert whose message starts with the text. */
    static AlertDialog alert(String start) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) {
                CharSequence m = shadowOf((AlertDialog) shown.get(i)).getMessage();
                if (m != null && m.toString().startsWith(start)) {
                    return (AlertDialog) shown.get(i);
                }
            }
        }
        return null;
    }

    private static void message(Launcher l, String payload, String action, String apnid) {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
                .putExtra("payload", payload).putExtra("action", action).putExtra("apnid", apnid));
        l.settle();
    }

    @Test
    public void optInRegistersPostsTheIdAndRoutesMessages() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/push", "ok");
            server.reply("/x", "analyticsReceived"); // else AnalyticsService sends the session again and again on leaving
            Launcher l = start(server);
            AlertDialog prompt = alert("Receive Push Notifications from");
            assertNotNull(prompt);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            l.settle();
            l.await(() -> Launcher.posted(server, "/push", "pushid") >= 1);
            assertEquals(1, Launcher.posted(server, "/push", "pushid"));
            assertTrue(server.requestsTo("/push").get(0).body.contains("APA91-standin-"));
            assertEquals("true", ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false"));

            // in front: the message is asked about, Ok runs its action and reports it
            message(l, "Sale today", "[\"a\",\"alert:\",\"pr\",\"Opened sale\"]", "n1");
            AlertDialog asked = alert("Sale today");
            assertNotNull(asked);
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            l.settle();
            assertNotNull(alert("Opened sale"));
            l.await(() -> Launcher.posted(server, "/push", "pnExecuted") >= 1);
            assertTrue(Launcher.posted(server, "/push", "pnExecuted") >= 1);

            // an action that is not a key/value list is left out: the message only offers Dismiss
            message(l, "Plain news", "not a list", "n2");
            AlertDialog plain = alert("Plain news");
            assertNotNull(plain);
            assertTrue(plain.getButton(DialogInterface.BUTTON_POSITIVE) == null
                    || plain.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() != View.VISIBLE);

            // in the background: a notification; tapping it reaches PNReceived, which brings the app forward
            @SuppressWarnings("unchecked")
            ActivityController<MainActivity> main = (ActivityController<MainActivity>) l.activities.get(l.activities.size() - 1);
            assertEquals(MainActivity.class, main.get().getClass());
            for (ActivityController<?> a : l.activities) {
                if (!a.get().isDestroyed()) {
                    a.pause().stop(); // Main, finished, is stopped too, as the system does
                }
            }
            message(l, "Back soon", "[\"a\",\"alert:\",\"pr\",\"From background\"]", "n3");
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> notes = shadowOf(nm).getAllNotifications();
            assertEquals(1, notes.size());
            assertEquals("Back soon", String.valueOf(shadowOf(notes.get(0)).getContentText()));
            Intent tap = shadowOf(notes.get(0).contentIntent).getSavedIntent();
            new PNReceived().onReceive(RuntimeEnvironment.getApplication(), tap);
            Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
            assertEquals(0, shadowOf(nm).getAllNotifications().size());
            main.restart().resume();
            l.settle();
            assertNotNull(alert("From background"));
        }
    }

    @Test
    public void liveChannelCarriesSendMessagesAndServerActions() throws Exception {
        try (ZMQ.Context ctx = ZMQ.context(1); ZMQ.Socket router = ctx.socket(ZMQ.ROUTER); ZMQ.Socket pub = ctx.socket(ZMQ.XPUB)) {
            router.setReceiveTimeOut(20000);
            pub.setReceiveTimeOut(20000);
            router.bind("tcp://127.0.0.1:7002");
            pub.bind("tcp://127.0.0.1:7001");
            Map<String, String> app = new HashMap<>();
            app.put("main.xml", Launcher.mainXml("<rth>127.0.0.1</rth>", "l", "first.xml"));
            app.put("pars.xml", Launcher.parsXml(""));
            app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>Row</n></e></par>");
            Launcher l = Launcher.start(app).awaitScreen();
            l.act("send:", "Hello");
            l.act("send:", "Bye");
            for (String text : new String[] {"Hello", "Bye"}) {
                assertEquals(ACoreServices.getUDID() + "|t", router.recvStr()); // the DEALER's identity
                assertEquals("{\"appID\":\"t\",\"udid\":\"" + ACoreServices.getUDID() + "\"}", router.recvStr());
                assertEquals(text, router.recvStr());
            }
            String sub;
            do {
                sub = pub.recvStr(); // XPUB: waits until the app has subscribed to its id, so nothing published is lost
            } while (sub != null && !sub.equals("\u0001t"));
            assertNotNull(sub);
            pub.sendMore("t");
            pub.send("{\"pr\":\"No action\"}"); // no "a": runs nothing, and the channel goes on
            pub.sendMore("t");
            pub.send("{\"a\":\"alert:\",\"pr\":\"From server\"}");
            assertTrue(l.await(() -> "From server".equals(Launcher.alert())));
        }
    }
}
