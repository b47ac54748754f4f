package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.minevel.GenericViews.WebViewController;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** J12: the web screen (`w`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class WebScreenTest {

    private static final String DETAIL = "<par><cfg><vt>w</vt><title>Detail</title><show>url</show><retitle>yes</retitle>"
            + "<sw>yes</sw></cfg></par>";

    private static Launcher start(String first, Map<String, String> more) throws Exception {
        Map<String, String> app = new HashMap<>(more);
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg>"
                + "<e><vt>" + first.substring(first.indexOf("<vt>") + 4, first.indexOf("</vt>")) + "</vt><px>first.xml</px></e></par>");
        app.put("first.xml", first);
        return Launcher.start(app);
    }

    /** The page follows a link as the WebView would: through the screen's WebViewClient. */
    private static boolean follow(Launcher launcher, WebView web, String url) {
        boolean handled = Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        launcher.settle();
        return handled;
    }

    private static void swipeLeft(Launcher launcher) {
        long t = SystemClock.uptimeMillis();
        android.app.Activity a = launcher.current();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, 200, 0));
        launcher.settle();
    }

    @Test
    public void theTappedRowsPageShowsItsLinksRunAndSwipesMoveOn() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/banana.html", "<html><body>Banana</body></html>");
            server.reply("/cherry.html", "<html><body>Cherry</body></html>");
            Map<String, String> files = new HashMap<>();
            files.put("detail.xml", DETAIL);
            Launcher launcher = start("<par><cfg><vt>l</vt><title>Fruit</title></cfg>"
                    + "<e><n>Kiwi</n><a>p:</a><pr>detail.xml</pr></e>"
                    + "<e><n>Banana</n><url>" + server.url("/banana.html") + "</url><a>p:</a><pr>detail.xml</pr></e>"
                    + "<e><n>Cherry</n><url>" + server.url("/cherry.html") + "</url><a>p:</a><pr>detail.xml</pr></e></par>", files);

            launcher.touch(launcher.row("Banana"));
            assertTrue(launcher.screen() instanceof WebViewController);
            assertEquals("Banana", launcher.screen().configs.get("title"));
            WebView web = Launcher.find(launcher.screen(), WebView.class);
            ShadowWebView shadow = Shadows.shadowOf(web);
            assertEquals(server.url("/banana.html"), shadow.getLastLoadedUrl());

            assertTrue(follow(launcher, web, "minevel-act://alert?Thanks"));
            assertEquals("Thanks", Launcher.alert());
            assertTrue(follow(launcher, web, "tel:5550100"));
            Intent call = launcher.outside.get(launcher.outside.size() - 1);
            assertEquals("tel:5550100", call.getDataString());
            assertTrue(follow(launcher, web, "mailto:shop@example.org?subject=Order"));
            Intent mail = launcher.outside.get(launcher.outside.size() - 1);
            assertEquals("shop@example.org", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) != null
                    ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            launcher.act("r", null);
            assertEquals(1, shadow.getReloadInvocations());
            shadow.setCanGoBack(true);
            launcher.act("b", null);
            assertEquals(1, shadow.getGoBackInvocations());
            launcher.act("f", null); // nothing to go forward to
            assertEquals(0, shadow.getGoForwardInvocations());

            swipeLeft(launcher);
            assertEquals(server.url("/cherry.html"), shadow.getLastLoadedUrl());

            // the harmless mistake: a row without a page
            launcher.act("pop", null);
            launcher.touch(launcher.row("Kiwi"));
            assertEquals("No page to load!", Launcher.alert());
        }
    }

    @Test
    public void aBuiltPageGrowsItsFontAndHandsFormDataToThePage() throws Exception {
        Launcher launcher = start("<par><cfg><vt>w</vt><title>About</title><show>content</show><jquery>no</jquery>"
                + "<ifs>14</ifs></cfg><e><title>About us</title><content>Hello.</content></e></par>", new HashMap<String, String>());
        WebView web = Launcher.find(launcher.screen(), WebView.class);
        String page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1 class='appc-title'>About us</h1>") && page.contains("Hello.") && page.contains("font-size: 14px"));

        launcher.act("fp", null);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().contains("fontSize = '16px'"));

        UtilitiesClass.putDataToGID("contact", "name", "Ann");
        launcher.act("getform:", "contact");
        String js = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.contains("evObj.name='Ann'") && js.contains("evObj.locale='") && !js.contains("getLocale()"));
    }

    @Test
    public void theBridgeTheAutoHeightPageCallsIsReachable() throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("page.xml", "<par><cfg><vt>w</vt><show>content</show></cfg><e><content>Hi</content></e></par>");
        Launcher launcher = start("<par><cfg><vt>wd</vt><title>Home</title></cfg>"
                + "<e><vt>w</vt><px>page.xml</px><ah>yes</ah><x>0</x><y>0</y><w>320</w><h>40</h></e></par>", files);
        WebView web = Launcher.find(launcher.screen(), WebView.class);
        WebViewController page = (WebViewController) web.getParent();
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("contentheight");
        java.lang.reflect.Method m = bridge.getClass().getMethod("getContentHeight", String.class);
        assertTrue("the page cannot call it", m.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        Object orientation = Shadows.shadowOf(web).getJavascriptInterface("orientation");
        assertTrue(orientation.getClass().getMethod("getOrientation").isAnnotationPresent(android.webkit.JavascriptInterface.class));
        int before = page.contentHeight();
        m.invoke(bridge, "600"); // scaled by WebView.getScale(), which the host's WebView keeps at 0
        launcher.settle();
        assertTrue(before + " -> " + page.contentHeight(), page.contentHeight() != before);
    }
}
