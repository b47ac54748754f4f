package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.minevel.Dolphin.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/** J30: the banner gate, each network's adapter (stand-in networks) and the custom banner from the owner's ad server. */
@RunWith(DolphinTestRunner.class)
public class AdsTest {

    static Launcher start(LocalServer server, String pars, String cfg, String rows, Map<String, String> more) throws Exception {
        Map<String, String> app = new HashMap<>(more);
        app.put("main.xml", Launcher.mainXml("<apn>no</apn><xurl>" + server.url("/x") + "</xurl>", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(pars));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi>" + cfg + "</cfg>" + rows + "</par>");
        return Launcher.start(app);
    }

    private static View banner(Launcher l) {
        return l.screen().findViewById(R.id.adwhirl_layout);
    }

    @Test
    public void customBannerAndEachNetworkShowWhileAdsAreOn() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Map<String, String> screens = new HashMap<>();
            String[] networks = {"admob", "inmobi", "millennial", "flurry", "none"};
            for (String n : networks) {
                screens.put(n + ".xml", "<par><cfg><title>" + n + "</title><avi>" + n + "</avi><vt>l</vt><ad>yes</ad><adn>" + n
                        + "</adn></cfg><e><n>In " + n + "</n></e></par>");
            }
            screens.put("noad.xml", "<par><cfg><title>No ad</title><avi>noad</avi><vt>l</vt></cfg><e><n>Plain</n></e></par>");
            Launcher l = start(server, "<andadk>" + server.url("/ad") + "</andadk><adn>custom</adn><adspace>home</adspace><flurry>FKEY</flurry>",
                    "<ad>yes</ad><ads>1</ads>", "<e><n>Home</n></e>", screens);

            // the custom banner asks the owner's ad server for a page and shows once it has loaded
            WebView web = (WebView) banner(l);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(server.url("/ad") + "?adSize=1&platform=3&space=home&appId="));
            assertEquals(View.GONE, web.getVisibility());
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            assertEquals(View.VISIBLE, web.getVisibility());
            // a minevel-act:// link runs as an action on the screen and is reported
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "minevel-act://alert?Ad%20tapped"));
            l.settle();
            assertEquals("Ad tapped", Launcher.alert());
            assertEquals(1, Launcher.posted(server, "/x", "adClicked"));
            // another link opens inside the banner
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/offer");
            assertEquals("http://example.org/offer", shadowOf(web).getLastLoadedUrl());

            for (String n : new String[]{"admob", "inmobi", "millennial", "flurry"}) {
                l.act("p:", n + ".xml");
                assertEquals(n, l.screen().avi);
                assertNotNull(n, banner(l));
                assertEquals(n, View.VISIBLE, banner(l).getVisibility());
                l.act("pop", null);
            }
            // provider "none" and a screen without "ad": no banner
            l.act("p:", "none.xml");
            assertEquals("none", l.screen().avi);
            assertNull(banner(l));
            l.act("pop", null);
            l.act("p:", "noad.xml");
            assertNull(banner(l));
            l.act("pop", null);

            // after the ads are bought away no new banner is made
            l.act("dropads:", "Thanks");
            l.act("p:", "admob.xml");
            assertEquals("admob", l.screen().avi);
            assertNull(banner(l));
        }
    }
}
