package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.minevel.Dolphin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** J27: alerts, toasts, menus, search, action groups, selection, the confirmation and internet gates. */
@RunWith(DolphinTestRunner.class)
public class DialogActionsTest {

    private static Launcher start(String mainCfg, String cfg, String records) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml(mainCfg, "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi>" + cfg + "</cfg>" + records + "</par>");
        return Launcher.start(app).awaitScreen();
    }

    @Test
    public void alertsNotesMenusAndTheToolbarMenu() throws Exception {
        Launcher l = start("", "<tlv>yes</tlv>",
                "<e><n>Row</n></e>"
                + "<m><me><t>Red</t><a>note:</a><pr>Red chosen</pr></me><me><t>Blue</t><a>note:</a><pr>Blue chosen</pr></me></m>"
                + "<m><me><t>Other</t><a>note:</a><pr>Other chosen</pr></me></m>"
                + "<b><p>t</p><t>Share</t><a>alert:</a><pr>Shared</pr></b>");
        l.act("alert:", "Hello");
        assertEquals("Hello", Launcher.alert());
        l.act("note:", "Hi");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());

        l.act("menu:", "0");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        View blue = findText(menu.getWindow().getDecorView(), "Blue");
        assertNotNull(blue);
        assertNull(findText(menu.getWindow().getDecorView(), "Other"));
        l.tap(blue);
        assertEquals("Blue chosen", ShadowToast.getTextOfLatestToast());

        View share = l.findText("Share");
        while (shadowOf(share).getOnTouchListener() == null) {
            share = (View) share.getParent();
        }
        l.touch(share);
        assertEquals("Shared", Launcher.alert());
    }

    @Test
    public void searchSendsTheTextAsAnXActionAndRunsTheReply() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/x", "<par><as><a>note:</a><pr>Found</pr></as></par>");
            Launcher l = start("<xurl>" + server.url("/x") + "</xurl>", "", "<e><n>Row</n></e>");
            for (String act : new String[]{"search", "advsearch"}) {
                l.act(act, null);
                Dialog d = ShadowDialog.getLatestDialog();
                assertTrue(d.isShowing());
                ((EditText) d.findViewById(R.id.searchText)).setText("cats " + act);
                l.tap(d.findViewById(R.id.searchButton));
                assertEquals("cats " + act, sent(server, act).get("sch"));
                assertEquals("first", sent(server, act).get("avi"));
                assertEquals("Found", ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
    }

    @Test
    public void actionGroupsAndSelectionRunTheirActions() throws Exception {
        Launcher l = start("", "",
                "<e><n>One</n><a>note:</a><pr>One picked</pr></e><e><n>Two</n><a>note:</a><pr>Two picked</pr></e>"
                + "<ag><age><a>note:</a><pr>G0</pr></age><age><a>alert:</a><pr>G0 too</pr></age></ag>"
                + "<ag><age><a>alert:</a><pr>G1</pr></age></ag>");
        l.act("pag:", "0");
        assertEquals("G0", ShadowToast.getTextOfLatestToast());
        assertEquals("G0 too", Launcher.alert());
        l.act("select:", "1");
        assertEquals("Two picked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, l.screen().selectedItem);
        // a row that is not there: the action checks the bounds and does nothing
        l.act("select:", "7");
        assertEquals(1, l.screen().selectedItem);
        assertEquals("Two picked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmationAndInternetGates() throws Exception {
        Launcher l = start("", "", "<e><n>Row</n></e>");
        l.perform("a", "note:", "pr", "Done", "conf", "Sure?");
        assertEquals("Sure?", Launcher.alert());
        assertNull(ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        l.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        l.perform("a", "note:", "pr", "Online", "ic", "yes", "ica", "note:", "icpr", "Offline");
        assertEquals("Online", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        l.perform("a", "note:", "pr", "Online", "ic", "yes", "ica", "note:", "icpr", "Offline");
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
    }

    /** The form fields of the xAction posted with this act. */
    private static Map<String, String> sent(LocalServer server, String act) {
        for (LocalServer.Request r : server.requestsTo("/x")) {
            Map<String, String> fields = new HashMap<>();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"\r?\n(?:[^\r\n]+\r?\n)*\r?\n([^\r\n]*)").matcher(r.body);
            while (m.find()) {
                fields.put(m.group(1), m.group(2));
            }
            if (act.equals(fields.get("act"))) {
                return fields;
            }
        }
        throw new AssertionError("no " + act + " in " + server.requests);
    }

    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
