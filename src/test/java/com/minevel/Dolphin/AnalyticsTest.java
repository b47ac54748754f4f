package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** J34: the analytics session posted to xurl when the app goes away, and tracked pages (Flurry or Google stand-ins). */
@RunWith(DolphinTestRunner.class)
public class AnalyticsTest {

    static Launcher start(LocalServer server, String pars) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("<apn>no</apn><xurl>" + server.url("/x") + "</xurl>", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(pars));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>Row</n></e></par>");
        app.put("detail.xml", "<par><cfg><title>Detail</title><avi>detail</avi><vt>l</vt></cfg><e><n>More</n></e></par>");
        app.put("untitled.xml", "<par><cfg><avi>untitled</avi><vt>l</vt></cfg><e><n>Nameless</n></e></par>");
        app.put("quiet.xml", "<par><cfg><title>Quiet</title><avi>quiet</avi><vt>l</vt><logpv>no</logpv></cfg><e><n>Hush</n></e></par>");
        return Launcher.start(app);
    }

    @Test
    public void pagesAreTrackedAndTheSessionIsPostedOnLeaving() throws Exception {
        FlurryAgent.LOGGED_EVENTS.clear();
        try (LocalServer server = new LocalServer()) {
            server.reply("/x", "analyticsReceived");
            Launcher l = start(server, "<flurry>FKEY</flurry>");
            l.act("p:", "detail.xml");
            l.act("pop", null);
            // a screen without a title (a slip in its XML) counts for the session but not for Flurry
            l.act("p:", "untitled.xml");
            l.act("pop", null);
            // a screen with logpv=no is left out of both
            l.act("p:", "quiet.xml");
            assertEquals("quiet", l.screen().avi);
            assertEquals(Arrays.asList("First", "Detail", "First", "First"), FlurryAgent.LOGGED_EVENTS); // First again on each return

            ActivityController<?> main = l.activities.get(l.activities.size() - 1);
            main.pause().stop();
            l.settle();
            LocalServer.Request sent = null;
            for (LocalServer.Request r : server.requestsTo("/x")) {
                if ("analytics".equals(Launcher.field(r.body, "act"))) {
                    sent = r;
                }
            }
            assertTrue(String.valueOf(server.requests), sent != null);
            String pages = Launcher.field(sent.body, "pages");
            assertEquals("[\"first\",\"detail\",\"first\",\"untitled\",\"first\"]", pages);
            assertTrue(Launcher.field(sent.body, "session_start").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("t", Launcher.field(sent.body, "appId"));
        }
    }
}
