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
import com.minevel.UserManager.SocialLoginDialog;
import com.twitter.android.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** J28: Facebook and Twitter set up at start, login from the dialog and the actions, user data saved, share. */
@RunWith(DolphinTestRunner.class)
public class SocialTest {

    static Launcher start(LocalServer server, String rows) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><apn>no</apn><pars>pars.xml</pars><paa>yes</paa><t>0</t><xurl>"
                + server.url("/x") + "</xurl></cfg><e><vt>l</vt><px>first.xml</px></e></par>");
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
    public void loginFromDialogAndActionsSavesUserDataThenShares() throws Exception {
        Twitter.STATUSES.clear();
        try (LocalServer server = new LocalServer()) {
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

            // an action with l=yes while logged out asks which provider first, then runs
            row(l, "Members");
            Dialog login = null;
            for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (find(d.getWindow().getDecorView(), "Login with Twitter") != null) {
                    login = d;
                }
            }
            assertNotNull(String.valueOf(org.robolectric.shadows.ShadowDialog.getShownDialogs()), login);
            assertNotNull(find(login.getWindow().getDecorView(), "Login with Facebook"));
            press((View) find(login.getWindow().getDecorView(), "Login with Twitter").getParent());
            l.settle();
            assertEquals("Welcome member", alert());
            assertEquals("yes", GlobalSettings.userManager.getUserInfo("logged"));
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
            assertNotNull(GlobalSettings.userManager.getUserInfo("e"));
            assertEquals(2, posted(server, "userlogged"));

            // share on Twitter through its provider name
            org.robolectric.shadows.ShadowLog.stream = System.out; System.out.println("DBG share start");
            for (com.minevel.UserManager.UserManagerAdapter ad : GlobalSettings.userManager.adapters) System.out.println("DBG " + ad.shareText() + " " + ad.isLogged);
            System.out.println("DBG token " + GlobalSettings.userManager.twitter.hasAccessToken() + " appUrl " + GlobalSettings.appUrl);
            l.act("share:t:u:i:s:", "Hello there::Some text::::::Twitter");
            System.out.println("DBG after " + Twitter.STATUSES + " " + server.requests.size());
            assertEquals(1, Twitter.STATUSES.size());
            assertTrue(Twitter.STATUSES.get(0), Twitter.STATUSES.get(0).startsWith("Hello there"));
            assertEquals(1, posted(server, "shareditem"));

            // log out of Twitter from the action; toggling logs in again
            l.act("lo:", "tid");
            assertEquals("no", GlobalSettings.userManager.getUserInfo("logged"));
            assertFalse(GlobalSettings.userManager.adapters.get(1).isLogged);
            l.act("tl:", "tid");
            assertTrue(GlobalSettings.userManager.adapters.get(1).isLogged);
            assertEquals("yes", GlobalSettings.userManager.getUserInfo("logged"));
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
