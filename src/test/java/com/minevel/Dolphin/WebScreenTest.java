package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.minevel.GenericViews.WebViewController;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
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
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher;
    }

    private static void tapRow(Launcher launcher, String text) {
        View v = launcher.findText(text);
        assertNotNull(text + " not shown: " + launcher.texts(), v);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        launcher.settle();
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String latestAlert() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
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

            tapRow(launcher, "Banana");
            assertTrue(launcher.screen() instanceof WebViewController);
            assertEquals("Banana", launcher.screen().configs.get("title"));
            WebView web = webView(launcher.screen());
            ShadowWebView shadow = Shadows.shadowOf(web);
            assertEquals(server.url("/banana.html"), shadow.getLastLoadedUrl());

            assertTrue(follow(launcher, web, "minevel-act://alert?Thanks"));
            assertEquals("Thanks", latestAlert());
            assertTrue(follow(launcher, web, "tel:5550100"));
            Intent call = launcher.outside.get(launcher.outside.size() - 1);
            assertEquals("tel:5550100", call.getDataString());
            assertTrue(follow(launcher, web, "mailto:shop@example.org?subject=Order"));
            Intent mail = launcher.outside.get(launcher.outside.size() - 1);
            assertEquals("shop@example.org", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) != null
                    ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            launcher.act("r", null);
            assertEquals(1, shadow.getReloadInvocations());

            swipeLeft(launcher);
            assertEquals(server.url("/cherry.html"), shadow.getLastLoadedUrl());

            // the harmless mistake: a row without a page
            launcher.act("pop", null);
            tapRow(launcher, "Kiwi");
            assertEquals("No page to load!", latestAlert());
        }
    }

    @Test
    public void aBuiltPageGrowsItsFontAndHandsFormDataToThePage() throws Exception {
        Launcher launcher = start("<par><cfg><vt>w</vt><title>About</title><show>content</show><jquery>no</jquery>"
                + "<ifs>14</ifs></cfg><e><title>About us</title><content>Hello.</content></e></par>", new HashMap<String, String>());
        WebView web = webView(launcher.screen());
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
        WebView web = webView(launcher.screen());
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
