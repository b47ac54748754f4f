package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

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
        app.put("main.xml", Launcher.mainXml("<apn>no</apn><xurl>" + server.url("/x") + "</xurl><surl>" + server.url("/short?url=") + "</surl>",
                "l", "first.xml"));
        app.put("pars.xml", "<par><cfg><fid>123456</fid><tk>consumer-key</tk><ts>consumer-secret</ts></cfg></par>");
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg>" + rows + "</par>");
        return Launcher.start(app);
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
            l.tapItem("Members");
            Dialog login = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (Launcher.findText(d.getWindow().getDecorView(), "Login with Twitter") != null) {
                    login = d;
                }
            }
            assertNotNull(login);
            assertNotNull(Launcher.findText(login.getWindow().getDecorView(), "Login with Facebook"));
            l.touch((View) Launcher.findText(login.getWindow().getDecorView(), "Login with Twitter").getParent());
            assertEquals("Welcome member", Launcher.alert());
            assertEquals("Stand-in User", GlobalSettings.userManager.getUserInfo("name"));
            assertEquals(String.valueOf(Twitter.STANDIN_USER_ID), GlobalSettings.userManager.getUserInfo("tid"));
            HashMap<?, ?> saved = (HashMap<?, ?>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, Object>());
            assertEquals("Stand-in User", saved.get("name"));
            assertTrue(String.valueOf(CoreGlobalSettings.getConfigs().get("udata")).contains("Stand-in User"));
            assertEquals(1, Launcher.posted(server, "/x", "userlogged"));
            assertEquals(1, broadcasts.get());

            // the Facebook login by its action adds that provider's data
            l.act("li:", "fid");
            assertEquals(Request.STANDIN_USER_ID, GlobalSettings.userManager.getUserInfo("fid"));
            assertEquals(2, Launcher.posted(server, "/x", "userlogged"));

            // share on Twitter by provider name: the link is shortened by the "surl" service
            l.act("share:t:u:i:s:", "Hello there::Some text::http://example.org/a::::Twitter");
            for (int i = 0; i < 150 && Launcher.posted(server, "/x", "shareditem") == 0; i++) {
                Thread.sleep(100); // settle() gives up while the share task still loads the HTTP client classes
                l.settle();
            }
            assertEquals("[Hello there http://s.example/1]", Twitter.STATUSES.toString());
            assertTrue(server.requestsTo("/short").get(0).path.endsWith("url=http://example.org/a"));
            assertEquals(1, Launcher.posted(server, "/x", "shareditem"));
            assertEquals("Shared on Twitter", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

            // log out of Twitter by its action; toggling logs in again
            l.act("lo:", "tid");
            assertFalse(GlobalSettings.userManager.adapters.get(1).isLogged);
            l.act("tl:", "tid");
            assertTrue(GlobalSettings.userManager.adapters.get(1).isLogged);
        }
    }
}
