package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.makeramen.RoundedImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The start as a user meets it: main.xml settings, splash, first-launch restore, pars, first screen, language, backup. */
@RunWith(DolphinTestRunner.class)
public class LaunchJobsTest {

    /** main.xml with the given extra cfg children, first screen of type vt at px, and a plain list screen first.xml. */
    private static Map<String, String> app(String cfg, String vt, String px) {
        Map<String, String> files = new HashMap<>();
        files.put("main.xml", "<par><cfg>" + cfg + "</cfg><e><vt>" + vt + "</vt><px>" + px + "</px></e></par>");
        files.put("pars.xml", Launcher.parsXml(""));
        files.put("first.xml", "<par><cfg><vt>l</vt><avi>first</avi><title>First</title></cfg><e><n>One</n></e><e><n>Two</n></e></par>");
        return files;
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void launchAppliesMainXmlRestoresLoadsParsOnceAndShowsTheFirstScreen() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/pars.xml", "<par><cfg><fid>0</fid><tk>0</tk><ts>0</ts><mbak>blue</mbak></cfg></par>");
            Launcher launcher = Launcher.start(app("<id>jobs.app</id><name>Jobs</name><locale>en</locale><paa>yes</paa><laa>yes</laa>"
                    + "<sb>yes</sb><t>2</t><pars>" + server.url("/pars.xml") + "</pars>", "l", "first.xml"));
            assertTrue(launcher.texts().toString(), launcher.shows("First", "One", "Two"));
            MainActivity main = (MainActivity) launcher.current();

            assertTrue(launcher.services.containsKey(DataBackupService.class));
            assertEquals("true", ACoreServices.getFromSharedPreferences("datarestored", ""));
            assertEquals("jobs.app", ACoreServices.getAppID());
            assertEquals("Jobs", GlobalSettings.appName);
            assertEquals("en", ACoreServices.getFromSharedPreferences("appc_locale", ""));
            assertTrue(GlobalSettings.portraitAllowed && GlobalSettings.landscapeAllowed);
            assertEquals(2, GlobalSettings.splashTimeout);
            ViewGroup holder = (ViewGroup) field(main, com.minevel.Main.BaseActivity.class, "holder");
            for (int i = 0; i < holder.getChildCount(); i++) {
                assertFalse("splash still up", holder.getChildAt(i) instanceof RoundedImageView);
            }
            assertNull(field(main, MainActivity.class, "splashScreen"));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
            assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
            assertEquals(1, server.requestsTo("/pars.xml").size());
            assertEquals("blue", ((HashMap<?, ?>) ACoreServices.getFromSharedPreferences("appc_params", new HashMap<String, Object>())).get("mbak"));

            // Second launch: the cached pars are used, and vt "t" starts the tab bar; neither orientation allowed means portrait.
            Map<String, String> tabs = app("<id>jobs.app</id><paa>no</paa><laa>no</laa><pars>" + server.url("/pars.xml") + "</pars>", "t", "tabs.xml");
            tabs.put("tabs.xml", "<par><cfg><title>Tabs</title></cfg><tab><tt>Home</tt><i>icon.png</i><vt>l</vt><px>first.xml</px></tab>"
                    + "<tab><tt>More</tt><i>icon.png</i><vt>l</vt><px>first.xml</px></tab></par>");
            Launcher second = Launcher.start(tabs);
            assertTrue(second.texts().toString(), second.shows("One", "Two", "More"));
            assertEquals(1, server.requestsTo("/pars.xml").size());
            assertEquals("blue", GlobalSettings.mbak);
            assertTrue(second.activities.stream().anyMatch(c -> c.get() instanceof TabBarViewController));
            assertEquals(MainActivity.class, second.current().getClass());
            assertNotNull(GlobalSettings.tabBarView);
            assertTrue(GlobalSettings.portraitAllowed && !GlobalSettings.landscapeAllowed);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, second.current().getRequestedOrientation());
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw720dp-port")
    public void aTabletStartsItsOwnScreenUnlessAndpadSaysNo() throws Exception {
        Map<String, String> files = app("<id>pad</id><pars>pars.xml</pars>", "l", "first.xml");
        files.put("main.xml", files.get("main.xml").replace("</e>", "<padpx>pad.xml</padpx></e>"));
        files.put("pad.xml", "<par><cfg><vt>l</vt><avi>pad</avi><title>Pad</title></cfg><e><n>Big</n></e></par>");
        Launcher launcher = Launcher.start(files);
        assertTrue(launcher.texts().toString(), launcher.shows("Pad", "Big"));
        assertTrue(GlobalSettings.deviceIsTablet);
        assertEquals("Default~ipad.png", GlobalSettings.spli);

        files.put("main.xml", files.get("main.xml").replace("<id>pad</id>", "<id>pad</id><andpad>no</andpad>"));
        Launcher phone = Launcher.start(files);
        assertTrue(phone.texts().toString(), phone.shows("First", "One"));
        assertFalse(GlobalSettings.deviceIsTablet);
    }

    /** Back on the root screen asks to quit: the dialog's message and buttons, then the dialog is closed. */
    private static String exitDialog(Launcher launcher) {
        launcher.current().onBackPressed();
        launcher.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage() + "|" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "|" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText();
        dialog.dismiss();
        return text;
    }

    @Test
    public void stringsComeFromTheLocaleFileAndTheLanguageActionSwitchesThem() throws Exception {
        Launcher launcher = Launcher.start(app("<id>lang</id><locale>de</locale><pars>pars.xml</pars>", "l", "first.xml"));
        assertTrue(launcher.shows("One", "Two"));
        assertEquals("Anwendung beenden?|Ja|Nein", exitDialog(launcher));

        launcher.act("setl:", "xx"); // no XML/xx.xml: strings are shown as written
        assertEquals("Exit the application?|Yes|No", exitDialog(launcher));
        assertEquals("xx", ACoreServices.getFromSharedPreferences("appc_locale", ""));

        launcher.act("setl:", "de");
        assertEquals("Anwendung beenden?|Ja|Nein", exitDialog(launcher));
        assertEquals("Wird geladen", com.minevel.GenericViews.GenericViewController.localizedString("Loading"));
    }

    @Test
    public void aScreenOfAnUnknownTypeShowsTest() throws Exception {
        Map<String, String> files = app("<id>t</id><pars>pars.xml</pars>", "zz", "first.xml");
        files.put("q.xml", "<par><cfg><vt>qq</vt><avi>q</avi></cfg><e><n>Q1</n></e></par>");
        files.put("none.xml", "<par><cfg><vt></vt><avi>none</avi></cfg></par>");
        Launcher launcher = Launcher.start(files);
        assertTrue(launcher.texts().toString(), launcher.shows("Test: zz"));
        launcher.act("p:", "q.xml");
        assertTrue(launcher.texts().toString(), launcher.shows("Test: qq"));
        assertEquals("q", launcher.screen().avi);
        launcher.act("p:", "none.xml"); // an empty type code
        assertTrue(launcher.texts().toString(), launcher.shows("Test: "));
        assertEquals("none", launcher.screen().avi);
    }

    @Test
    public void leavingBacksThePreferencesUpAndAFirstLaunchRestoresThem() throws Exception {
        Map<String, String> app = app("<id>backup.app</id><locale>en</locale><pars>pars.xml</pars>", "l", "first.xml");
        Launcher launcher = Launcher.start(app);
        assertTrue(launcher.shows("One", "Two"));
        launcher.act("favel:c:", "0::kept");
        launcher.act("favel:c:", "1::kept");
        launcher.act("setl:", "de");
        for (ActivityController<? extends Activity> c : launcher.activities) {
            if (c.get() == launcher.current()) {
                c.pause().stop().destroy(); // the user leaves the app
            }
        }
        File backup = new File(android.os.Environment.getExternalStorageDirectory(), "DataBackup/GlobalSettings-backup.app.backup");
        assertTrue(launcher.await(backup::isFile));

        clearData(app); // Clear data, or installed anew
        Launcher again = new Launcher();
        again.launch();
        assertTrue(again.shows("One", "Two"));
        assertEquals(2, ((java.util.List<?>) ACoreServices.getFromSharedPreferences("appc_favskept", new java.util.ArrayList<Object>())).size());
        assertEquals("de", ACoreServices.getFromSharedPreferences("appc_locale", ""));

        try (FileOutputStream out = new FileOutputStream(backup)) {
            out.write("not a backup".getBytes("UTF-8")); // an unreadable backup restores nothing, and the start goes on
        }
        clearData(app);
        Launcher third = new Launcher();
        third.launch();
        assertTrue(third.shows("One", "Two"));
        assertEquals("", ACoreServices.getFromSharedPreferences("appc_favskept", ""));
        assertEquals("true", ACoreServices.getFromSharedPreferences("datarestored", ""));
    }

    /** What Android's Clear data wipes: the preferences and the internal files; the app's own XML comes anew. */
    private static void clearData(Map<String, String> app) throws Exception {
        ACoreServices.clearSharedPreferences();
        delete(RuntimeEnvironment.getApplication().getFilesDir());
        Launcher.installXml(app);
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }
}
