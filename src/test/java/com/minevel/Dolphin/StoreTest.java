package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.minevel.CoreServices.SecuredStorage;
import com.minevel.Views.StoreWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** J29: the product gate on actions, the store window, the (unpaid) billing stand-in, server activation and restore. */
@RunWith(DolphinTestRunner.class)
public class StoreTest {

    private static final String PRO = "<e><n>Pro</n><a>alert:</a><pr>Pro content</pr><aprod>pro1</aprod>"
            + "<proda>alert:</proda><prodpr>Buy Pro first</prodpr></e>";

    static Launcher start(LocalServer server, String rows) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><apn>no</apn><pars>pars.xml</pars><paa>yes</paa><t>0</t><xurl>"
                + server.url("/x") + "</xurl></cfg><e><vt>l</vt><px>first.xml</px></e></par>");
        app.put("pars.xml", "<par><cfg><fid>0</fid><tk>0</tk><ts>0</ts></cfg></par>");
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg>" + rows + "</par>");
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher;
    }

    static String alert() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)
                    && shadowOf((AlertDialog) shown.get(i)).getMessage() != null) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    static String serverActs(String... a) {
        StringBuilder b = new StringBuilder("<par>");
        for (int i = 0; i < a.length; i += 2) {
            b.append("<as><a>").append(a[i]).append("</a><pr>").append(a[i + 1]).append("</pr></as>");
        }
        return b.append("</par>").toString();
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

    @Test
    public void productGateOpensOnlyOnServerActivation() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/x", "<par></par>");
            Launcher l = start(server, PRO + "<e><n>Free</n><a>alert:</a><pr>Free content</pr></e>");
            server.requests.clear();
            server.reply("/x", serverActs("sswt:i:d:t:", "Pro pack::pro.png::All the pro screens::1"));

            // no product: the proda action runs, getproduct is posted and the reply opens the store window
            row(l, "Pro");
            assertEquals("Buy Pro first", alert());
            assertEquals(1, posted(server, "getproduct"));
            assertTrue(server.requestsTo("/x").get(0).body.contains("pro1"));
            Dialog store = ShadowDialog.getLatestDialog();
            assertTrue(String.valueOf(store), store instanceof StoreWindow && store.isShowing());
            assertTrue(textsOf(store).contains("Pro pack"));

            // buying through the billing stand-in stays unpaid: no receipt is sent, the gate stays shut
            l.tap(store.findViewById(com.minevel.Dolphin.R.id.BuyButton));
            assertEquals(0, posted(server, "checkreceipt"));
            row(l, "Free");
            row(l, "Pro");
            assertEquals("Buy Pro first", alert());

            // an activation whose date is past keeps it shut
            l.act("activateProduct:uses:until:receipt:", "pro1::5::2000-01-01::r1");
            assertEquals("Buy Pro first", alert());

            // the server activates two uses: the stored action runs at once and uses one, the next use the other
            server.reply("/x", serverActs("activateProduct:uses:until:receipt:", "pro1::2::2099-12-31::r2"));
            row(l, "Pro");
            assertEquals("Pro content", alert());
            assertEquals("1", String.valueOf(SecuredStorage.getSecuredBundle("pro1").get("uses")));
            server.reply("/x", "<par></par>");
            row(l, "Free");
            row(l, "Pro");
            assertEquals("Pro content", alert());
            row(l, "Free");
            row(l, "Pro");
            assertEquals("Buy Pro first", alert());

            l.act("deactivateProduct:", "pro1");
            assertFalse(SecuredStorage.bundleExists("pro1"));

            // restore through the stand-in fails and says so; dropads_ stores the ad-free bundle
            l.act("restoreprod", null);
            assertEquals("Unable to restore your products at this time, please try again later!", alert());
            l.act("dropads:", "Ads removed");
            assertEquals("Ads removed", alert());
            assertTrue(SecuredStorage.bundleExists("dropads"));
        }
    }

    private static java.util.List<String> textsOf(Dialog d) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(android.view.View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Touches a list row down and up as a finger would (list rows act on touch, not on click), then settles. */
    private static void row(Launcher l, String text) throws InterruptedException {
        android.view.View v = l.findText(text);
        while (v.getTag(com.minevel.Dolphin.R.id.listItem) == null) {
            v = (android.view.View) v.getParent();
        }
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        l.settle();
        for (int i = 0; i < 100 && loading(); i++) {
            Thread.sleep(100); // the getproduct reply comes on DataSource's own thread, which settle() does not follow
            l.settle();
        }
    }

    private static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
