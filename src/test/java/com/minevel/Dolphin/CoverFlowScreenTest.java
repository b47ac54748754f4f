package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minevel.Views.CoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** J14: the cover flow screen (`c`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class CoverFlowScreenTest {

    private static Launcher start(String covers) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg>"
                + "<e><vt>c</vt><px>covers.xml</px></e></par>");
        app.put("covers.xml", covers);
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher;
    }

    /** Taps the cover showing this label where it is on screen, as a finger would. */
    private static void tapCover(Launcher launcher, String label) {
        View text = launcher.findText(label);
        assertNotNull(label + " not shown: " + launcher.texts(), text);
        View cover = text;
        while (!(cover.getParent() instanceof CoverFlow)) {
            cover = (View) cover.getParent();
        }
        CoverFlow flow = (CoverFlow) cover.getParent();
        float x = (cover.getLeft() + cover.getRight()) / 2f;
        float y = (cover.getTop() + cover.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        launcher.settle();
    }

    private static String latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theCentredCoverRunsItsActionAnotherIsOnlyBroughtToTheCentre() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Launcher launcher = start("<par><cfg><vt>c</vt><title>Covers</title><sl>yes</sl><isw>100</isw><ish>100</ish>"
                    + "<ref>no</ref></cfg><ga><a>alert:</a><pr>Some cover</pr></ga>"
                    + "<e><i>" + server.url("/1.png") + "</i><n>First</n><a>alert:</a><pr>First cover</pr></e>"
                    + "<e><i>" + server.url("/2.png") + "</i><n>Second</n></e>"
                    + "<e><i>" + server.url("/3.png") + "</i><n>Third</n></e></par>");
            assertTrue(launcher.texts().toString(), launcher.texts().containsAll(java.util.Arrays.asList("Covers", "First", "Second")));

            tapCover(launcher, "First");
            assertEquals("First cover", latestAlert());

            // the harmless mistake: a cover off centre is only brought to the centre
            ShadowAlertDialog.reset();
            tapCover(launcher, "Second");
            assertNull(latestAlert());
            assertEquals(1, ((CoverFlow) launcher.findText("Second").getParent().getParent().getParent()).getSelectedItemPosition());

            tapCover(launcher, "Second");
            assertEquals("Some cover", latestAlert());
        }
    }
}
