package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.minevel.GenericViews.FormViewController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Moving between screens from the start: push, replace, modal, pops, the Back key and quitting. */
@RunWith(DolphinTestRunner.class)
public class NavigationTest {

    private static Map<String, String> app() {
        Map<String, String> files = new HashMap<>();
        files.put("main.xml", "<par><cfg><id>nav</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e><vt>l</vt><px>first.xml</px></e></par>");
        files.put("pars.xml", Launcher.parsXml(""));
        for (String s : new String[]{"first:Root", "a:A", "b:B", "m:M"}) {
            String avi = s.split(":")[0];
            String n = s.split(":")[1];
            files.put(avi + ".xml", "<par><cfg><vt>l</vt><avi>" + avi + "</avi><title>Screen " + n + "</title></cfg>"
                    + "<e><n>" + n + "1</n></e><e><n>" + n + "2</n></e></par>");
        }
        files.put("stay.xml", "<par><cfg><vt>l</vt><avi>stay</avi><title>Screen Stay</title><allowback>no</allowback></cfg><e><n>Stay1</n></e></par>");
        return files;
    }

    private static Launcher start() throws Exception {
        Launcher launcher = Launcher.start(app());
        assertTrue(launcher.shows("Screen Root", "Root1"));
        return launcher;
    }

    /** The avi of each screen on the activity's stack, bottom first. */
    private static List<String> stack(Launcher launcher) {
        List<String> out = new ArrayList<>();
        for (GenericViewController v : ((BaseActivity) launcher.current()).viewStack) {
            out.add(v.avi);
        }
        return out;
    }

    /** The avi of each screen left in the activity's holder once the transitions ended. */
    private static List<String> shown(Launcher launcher) throws Exception {
        java.lang.reflect.Field f = BaseActivity.class.getDeclaredField("holder");
        f.setAccessible(true);
        ViewGroup holder = (ViewGroup) f.get(launcher.current());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            out.add(child instanceof GenericViewController ? ((GenericViewController) child).avi : child.getClass().getSimpleName());
        }
        return out;
    }

    private static void back(Launcher launcher) {
        launcher.current().onBackPressed();
        launcher.settle();
    }

    @Test
    public void pushReplaceModalAndPopsMoveBetweenScreens() throws Exception {
        Launcher launcher = start();
        launcher.act("p:", "a.xml");
        assertTrue(launcher.shows("Screen A", "A1", "A2"));
        assertEquals(Arrays.asList("first", "a"), stack(launcher));
        assertEquals(Arrays.asList("a"), shown(launcher));

        launcher.act("p:", "b.xml::::::7"); // fade
        assertTrue(launcher.shows("Screen B", "B1"));
        assertEquals("7", launcher.screen().lastAnimation);
        assertEquals(Arrays.asList("first", "a", "b"), stack(launcher));
        assertEquals(Arrays.asList("b"), shown(launcher));

        launcher.act("popt:", "nowhere"); // no such screen: nothing moves
        assertEquals(Arrays.asList("first", "a", "b"), stack(launcher));
        launcher.act("popt:", "a");
        assertEquals(Arrays.asList("first", "a"), stack(launcher));
        assertEquals(Arrays.asList("a"), shown(launcher));
        assertFalse(launcher.texts().contains("B1"));

        launcher.act("r:", "b.xml");
        assertTrue(launcher.shows("Screen B", "B1"));
        assertEquals(Arrays.asList("first", "b"), stack(launcher));
        assertEquals(Arrays.asList("b"), shown(launcher));

        launcher.act("m:", "m.xml");
        assertTrue(launcher.shows("Screen M", "M1", "Cancel"));
        assertEquals(Arrays.asList("first", "b", "m"), stack(launcher));
        assertEquals(Arrays.asList("m"), shown(launcher));
        assertTrue(launcher.screen().isModal);
        launcher.act("closeModal", null);
        assertEquals(Arrays.asList("first", "b"), stack(launcher));
        assertEquals(Arrays.asList("b"), shown(launcher));

        launcher.act("m:", "m.xml");
        launcher.act("p:", "a.xml"); // pushed inside the modal
        assertTrue(launcher.shows("Screen A"));
        launcher.act("popt:", "m");
        assertEquals(Arrays.asList("first", "b", "m"), stack(launcher));
        assertEquals(Arrays.asList("m"), shown(launcher));
        back(launcher); // the modal slides down
        assertEquals(Arrays.asList("first", "b"), stack(launcher));
        assertEquals(Arrays.asList("b"), shown(launcher));
        launcher.act("m:", "m.xml");
        launcher.act("popt:", "b"); // below the modal: the modal goes with its first screen
        assertEquals(Arrays.asList("first", "b"), stack(launcher));
        assertEquals(Arrays.asList("b"), shown(launcher));

        launcher.act("p:", "a.xml");
        assertTrue(launcher.shows("Screen A"));
        launcher.act("poptr", null);
        assertEquals(Arrays.asList("first"), stack(launcher));
        assertEquals(Arrays.asList("first"), shown(launcher));
        assertTrue(launcher.shows("Screen Root", "Root1"));
    }

    @Test
    public void backPopsThenAsksToQuit() throws Exception {
        Launcher launcher = start();
        launcher.act("p:", "a.xml");
        assertTrue(launcher.shows("Screen A"));
        launcher.act("m:", "m.xml");
        assertTrue(launcher.shows("Screen M"));
        back(launcher); // the modal slides down
        assertEquals(Arrays.asList("first", "a"), stack(launcher));
        assertEquals(Arrays.asList("a"), shown(launcher));
        back(launcher);
        assertEquals(Arrays.asList("first"), stack(launcher));
        assertEquals(Arrays.asList("first"), shown(launcher));

        launcher.act("p:", "stay.xml");
        assertTrue(launcher.shows("Screen Stay", "Stay1"));
        back(launcher); // this screen does not allow back
        assertEquals(Arrays.asList("first", "stay"), stack(launcher));
        assertNotEquals("Exit the application?", Launcher.alert());
        launcher.act("poptr", null);
        assertEquals(Arrays.asList("first"), stack(launcher));

        back(launcher);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the application?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        launcher.settle();
        assertFalse(launcher.current().isFinishing());

        back(launcher);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(launcher.activities.get(launcher.activities.size() - 1).get().isFinishing());
    }

    @Test
    public void backClosesAFormModal() throws Exception {
        Launcher launcher = start();
        launcher.act("post:", "news");
        assertTrue(launcher.shows("Cancel", "Send"));
        assertEquals(2, stack(launcher).size());
        GenericViewController form = ((BaseActivity) launcher.current()).viewStack.get(1);
        assertTrue(form instanceof FormViewController);
        assertEquals(1, java.util.Collections.frequency(launcher.texts(), "Cancel"));
        back(launcher);
        assertEquals(Arrays.asList("first"), stack(launcher));
        assertEquals(Arrays.asList("first"), shown(launcher));
    }

    @Test
    public void backPopsAWidgetsOwnStackBeforeAskingToQuit() throws Exception {
        Map<String, String> files = app();
        files.put("main.xml", files.get("main.xml").replace("<vt>l</vt><px>first.xml</px>", "<vt>wd</vt><px>w.xml</px>"));
        files.put("w.xml", "<par><cfg><vt>wd</vt><avi>w</avi><title>Widget</title></cfg>"
                + "<e><vt>l</vt><px>a.xml</px><nav>yes</nav><x>0</x><y>0</y><w>320</w><h>400</h></e></par>");
        Launcher launcher = Launcher.start(files);
        assertTrue(launcher.shows("A1", "A2"));
        GenericViewController inner = GlobalSettings.activeViews.get("a");
        HashMap<String, Object> push = new HashMap<>();
        push.put("a", "p:");
        push.put("pr", "b.xml");
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(push), inner);
        assertTrue(launcher.shows("B1", "B2"));
        assertEquals(Arrays.asList("w"), stack(launcher)); // the widget keeps its own stack

        back(launcher);
        assertTrue(launcher.shows("A1", "A2"));
        assertFalse(launcher.texts().contains("B1"));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog(); // no exit dialog (at most the push's loading HUD, closed)
        assertFalse(latest != null && latest.isShowing());
        back(launcher);
        assertEquals("Exit the application?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
