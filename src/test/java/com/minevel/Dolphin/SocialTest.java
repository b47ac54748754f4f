package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Request;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.GlobalSettings;
import com.twitter.android.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** J28: Facebook and Twitter set up at start, login from the dialog and the actions, user data saved, share. */
@RunWith(DolphinTestRunner.class)
public class SocialTest {

    static Launcher start(LocalServer server, String rows) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><apn>no</apn><pars>pars.xml</pars><paa>yes</paa><t>0</t><xurl>"
                + server.url("/x") + "</xurl><surl>" + server.url("/short?url=") + "</surl></cfg><e><vt>l</vt><px>first.xml</px></e></par>");
        app.put("pars.xml", "<par><cfg><fid>123456</fid><tk>consumer-key</tk><ts>consumer-secret</ts></cfg></par>");
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg>" + rows + "</par>");
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher;
    }

    static String alert() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shadowOf((AlertDialog) shown.get(i)).getMessage() != null) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    private static int posted(LocalServer server, String act) {
        int n = 0;
        for (LocalServer.Request r : server.requestsTo("/x")) {
            if (r.body.contains("name=\"act\"\r\n\r\n" + act + "\r\n")) {
                n++;
            }
        }
        return n;
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void press(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void loginFirstThenRunSavesUserDataAndShares() throws Exception {
        Twitter.STATUSES.clear();
        try (LocalServer server = new LocalServer()) {
            server.reply("/short", "http://s.example/1");
            Launcher l = start(server, "<e><n>Members</n><a>alert:</a><pr>Welcome member</pr><l>yes</l></e>");
            assertEquals("123456", com.facebook.Session.getActiveSession().getApplicationId());
            final AtomicInteger broadcasts = new AtomicInteger();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.incrementAndGet();
                }
            }, new IntentFilter("userLogged"));

            // a provider no adapter has: nothing logs in
            l.act("li:", "gplus");
            assertFalse(GlobalSettings.userManager.isLogged());

            // a row with l=yes while logged out asks for a provider first, then runs
            row(l, "Members");
            Dialog login = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (find(d.getWindow().getDecorView(), "Login with Twitter") != null) {
                    login = d;
                }
            }
            assertNotNull(login);
            assertNotNull(find(login.getWindow().getDecorView(), "Login with Facebook"));
            press((View) find(login.getWindow().getDecorView(), "Login with Twitter").getParent());
            l.settle();
            assertEquals("Welcome member", alert());
            assertEquals("Stand-in User", GlobalSettings.userManager.getUserInfo("name"));
            assertEquals(String.valueOf(Twitter.STANDIN_USER_ID), GlobalSettings.userManager.getUserInfo("tid"));
            HashMap<?, ?> saved = (HashMap<?, ?>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, Object>());
            assertEquals("Stand-in User", saved.get("name"));
            assertTrue(String.valueOf(CoreGlobalSettings.getConfigs().get("udata")).contains("Stand-in User"));
            assertEquals(1, posted(server, "userlogged"));
            assertEquals(1, broadcasts.get());

            // the Facebook login by its action adds that provider's data
            l.act("li:", "fid");
            assertEquals(Request.STANDIN_USER_ID, GlobalSettings.userManager.getUserInfo("fid"));
            assertEquals(2, posted(server, "userlogged"));

            // share on Twitter by provider name: the link is shortened by the "surl" service
            l.act("share:t:u:i:s:", "Hello there::Some text::http://example.org/a::::Twitter");
            for (int i = 0; i < 150 && posted(server, "shareditem") == 0; i++) {
                Thread.sleep(100); // settle() gives up while the share task still loads the HTTP client classes
                l.settle();
            }
            assertEquals("[Hello there http://s.example/1]", Twitter.STATUSES.toString());
            assertTrue(server.requestsTo("/short").get(0).path.endsWith("url=http://example.org/a"));
            assertEquals(1, posted(server, "shareditem"));
            assertEquals("Shared on Twitter", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

            // log out of Twitter by its action; toggling logs in again
            l.act("lo:", "tid");
            assertFalse(GlobalSettings.userManager.adapters.get(1).isLogged);
            l.act("tl:", "tid");
            assertTrue(GlobalSettings.userManager.adapters.get(1).isLogged);
        }
    }

    /** Touches a list row down and up as a finger would (list rows act on touch, not on click), then settles. */
    private static void row(Launcher l, String text) {
        android.view.View v = l.findText(text);
        while (v.getTag(com.minevel.Dolphin.R.id.listItem) == null) {
            v = (android.view.View) v.getParent();
        }
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        l.settle();
    }
}
