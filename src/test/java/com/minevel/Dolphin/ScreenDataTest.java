package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataManagement.HudManager;
import com.minevel.Main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Where a screen's data comes from (shipped assets, override folder, the servers, the cache) and the xActions channel. */
@RunWith(DolphinTestRunner.class)
public class ScreenDataTest {

    private static Map<String, String> app(String cfg, String px) {
        Map<String, String> files = new HashMap<>();
        files.put("main.xml", "<par><cfg><id>data</id><paa>yes</paa><t>0</t>" + cfg + "</cfg><e><vt>l</vt><px>" + px + "</px></e></par>");
        files.put("pars.xml", Launcher.parsXml(""));
        return files;
    }

    private static String list(String avi, String... items) {
        StringBuilder xml = new StringBuilder("<par><cfg><vt>l</vt><avi>" + avi + "</avi><title>" + avi + "</title></cfg>");
        for (String n : items) {
            xml.append("<e><n>").append(n).append("</n></e>");
        }
        return xml.append("</par>").toString();
    }

    private static Launcher launch(Map<String, String> files) throws Exception {
        return Launcher.start(files);
    }

    @Test
    public void screenDataComesFromAssetsOverridesServersAndTheCacheWhenTheServerFails() throws Exception {
        LocalServer server = new LocalServer();
        server.reply("/d/remote.xml", list("remote", "R1", "R2"));
        server.reply("/g.xml", list("got", "G1", "G2"));
        Launcher launcher = launch(app("<pars>pars.xml</pars><durl>" + server.url("/d/") + "</durl>", "home.xml"));
        assertTrue(launcher.shows("Welcome", "About")); // shipped XML/home.xml

        Map<String, String> override = new HashMap<>();
        override.put("home.xml", list("home", "Mine", "Yours"));
        Launcher.installXml(override);
        launcher.act("refresh", null); // the override folder wins over the shipped file
        assertTrue(launcher.shows("Mine", "Yours"));
        assertFalse(launcher.texts().contains("Welcome"));
        assertFalse(HudManager.getInstance().isDisplayed());

        launcher.act("p:", "remote.xml::hello"); // not local: POSTed to the dispatch URL
        assertTrue(launcher.shows("R1", "R2"));
        LocalServer.Request post = server.requestsTo("/d/remote.xml").get(0);
        assertEquals("POST", post.method);
        assertTrue(post.body, post.body.contains("Content-Disposition: form-data; name=\"data\"\r\n\r\nhello\r\n"));
        assertTrue(post.body, post.body.contains("name=\"appId\"\r\n\r\ndata\r\n"));
        android.app.Dialog hud = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // the loading HUD was up, and is gone
        assertTrue(hud instanceof android.app.ProgressDialog);
        assertFalse(hud.isShowing());
        assertFalse(HudManager.getInstance().isDisplayed());

        // isiml asks for GET requests; ct 0 makes every cached copy stale, so the server is asked each time.
        Map<String, String> get = app("<pars>pars.xml</pars><isiml>yes</isiml><ct>0</ct>", server.url("/g.xml"));
        launcher = launch(get);
        assertTrue(launcher.shows("G1", "G2"));
        assertEquals("GET", server.requestsTo("/g.xml").get(0).method);
        server.close();
        launcher = launch(get); // the server is gone: the cached copy is shown
        assertTrue(launcher.shows("G1", "G2"));
    }

    @Test
    public void parsThatCannotLoadShowTheOfflinePage() throws Exception {
        LocalServer server = new LocalServer();
        server.reply("/nocfg.xml", "<par><x>1</x></par>");
        Launcher launcher = launch(app("<pars>" + server.url("/nocfg.xml") + "</pars>", "home.xml")); // pars without cfg
        assertTrue(launcher.texts().toString(), launcher.shows("Network unavailable", "Please connect to the internet"));
        assertEquals(Main.class, launcher.current().getClass());
        assertEquals("", ACoreServices.getFromSharedPreferences("appc_params", ""));

        server.close();
        launcher = launch(app("<pars>" + server.url("/pars.xml") + "</pars>", "home.xml")); // no server at all
        assertTrue(launcher.shows("Network unavailable", "Please connect to the internet"));
        assertFalse(launcher.texts().contains("Welcome"));
    }

    @Test
    public void xActionRepliesRunTheirActionsOnTheAskingScreenOneRequestAtATime() throws Exception {
        LocalServer server = new LocalServer();
        server.reply("/x", "<par><as><a>installsaved</a></as><as><a>note:</a><pr>Saved</pr></as></par>");
        Map<String, String> files = app("<pars>pars.xml</pars><xurl>" + server.url("/x") + "</xurl>", "first.xml");
        // Two launch actions behind products nobody bought: each asks the server for its product at the same moment.
        files.put("first.xml", "<par><cfg><vt>l</vt><avi>first</avi><title>first</title></cfg><e><n>One</n></e><e><n>Two</n></e>"
                + "<la><a>note:</a><pr>A</pr><aprod>prod.a</aprod></la><la><a>note:</a><pr>B</pr><aprod>prod.b</aprod></la></par>");
        Launcher launcher = launch(files);
        assertTrue(launcher.shows("One", "Two"));
        // installdone (first screen), launchdone (end of the splash), then getproduct twice: every reply's actions run.
        assertTrue(launcher.await(() -> server.requestsTo("/x").size() == 4 && ShadowToast.shownToastCount() == 4));
        String bodies = server.requestsTo("/x").toString();
        assertTrue(bodies, bodies.contains("installdone") && bodies.contains("launchdone") && bodies.contains("prod.a") && bodies.contains("prod.b"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("true", ACoreServices.getFromSharedPreferences("installsaved", ""));
        assertFalse(HudManager.getInstance().isDisplayed());

        server.reply("/x", ""); // an empty reply runs nothing and frees the channel
        launcher = launch(files);
        assertTrue(launcher.shows("One", "Two"));
        assertTrue(launcher.await(() -> server.requestsTo("/x").size() == 7));
        launcher.act("qrefresh", null);
        assertTrue(launcher.shows("One", "Two"));
        assertEquals(4, ShadowToast.shownToastCount());
        server.close();
    }
}
