package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        app.put("main.xml", Launcher.mainXml("<apn>no</apn><xurl>" + server.url("/x") + "</xurl>", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg>" + rows + "</par>");
        return Launcher.start(app);
    }

    static String serverActs(String... a) {
        StringBuilder b = new StringBuilder("<par>");
        for (int i = 0; i < a.length; i += 2) {
            b.append("<as><a>").append(a[i]).append("</a><pr>").append(a[i + 1]).append("</pr></as>");
        }
        return b.append("</par>").toString();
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
            assertEquals("Buy Pro first", Launcher.alert());
            assertEquals(1, Launcher.posted(server, "/x", "getproduct"));
            assertTrue(server.requestsTo("/x").get(0).body.contains("pro1"));
            Dialog store = ShadowDialog.getLatestDialog();
            assertTrue(String.valueOf(store), store instanceof StoreWindow && store.isShowing());
            assertTrue(Launcher.texts(store.getWindow().getDecorView()).contains("Pro pack"));

            // buying through the billing stand-in stays unpaid: no receipt is sent, the gate stays shut
            l.tap(store.findViewById(com.minevel.Dolphin.R.id.BuyButton));
            assertEquals(0, Launcher.posted(server, "/x", "checkreceipt"));
            row(l, "Free");
            row(l, "Pro");
            assertEquals("Buy Pro first", Launcher.alert());

            // an activation whose date is past keeps it shut
            l.act("activateProduct:uses:until:receipt:", "pro1::5::2000-01-01::r1");
            assertEquals("Buy Pro first", Launcher.alert());

            // the server activates two uses: the stored action runs at once and uses one, the next use the other
            server.reply("/x", serverActs("activateProduct:uses:until:receipt:", "pro1::2::2099-12-31::r2"));
            row(l, "Pro");
            assertEquals("Pro content", Launcher.alert());
            assertEquals("1", String.valueOf(SecuredStorage.getSecuredBundle("pro1").get("uses")));
            server.reply("/x", "<par></par>");
            row(l, "Free");
            row(l, "Pro");
            assertEquals("Pro content", Launcher.alert());
            row(l, "Free");
            row(l, "Pro");
            assertEquals("Buy Pro first", Launcher.alert());

            l.act("deactivateProduct:", "pro1");
            assertFalse(SecuredStorage.bundleExists("pro1"));

            // restore through the stand-in fails and says so; dropads_ stores the ad-free bundle
            l.act("restoreprod", null);
            assertEquals("Unable to restore your products at this time, please try again later!", Launcher.alert());
            l.act("dropads:", "Ads removed");
            assertEquals("Ads removed", Launcher.alert());
            assertTrue(SecuredStorage.bundleExists("dropads"));
        }
    }

    /** Touches a list row down and up as a finger would (list rows act on touch, not on click), then settles. */
    private static void row(Launcher l, String text) throws InterruptedException {
        l.tapItem(text);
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
