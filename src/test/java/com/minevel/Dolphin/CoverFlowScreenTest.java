package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.minevel.Views.CoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** J14: the cover flow screen (`c`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class CoverFlowScreenTest {

    private static Launcher start(String covers) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "c", "covers.xml"));
        app.put("covers.xml", covers);
        return Launcher.start(app);
    }

    /** The cover flow and the position of the cover showing this label. */
    private static CoverFlow flow(Launcher launcher) {
        View v = launcher.findText("First");
        assertNotNull("no covers: " + launcher.texts(), v);
        while (!(v instanceof CoverFlow)) {
            v = (View) v.getParent();
        }
        return (CoverFlow) v;
    }

    /**
     * Taps a cover as the Gallery reports a tap: an item click on that cover's view. (A real touch
     * also starts the Gallery's scroll towards it, whose animation never ends on the host's paused clock.)
     */
    private static void tapCover(Launcher launcher, int position) {
        CoverFlow flow = flow(launcher);
        View cover = flow.getChildAt(position - flow.getFirstVisiblePosition());
        flow.performItemClick(cover, position, flow.getAdapter().getItemId(position));
        launcher.settle();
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

            assertEquals(0, flow(launcher).getSelectedItemPosition());
            tapCover(launcher, 0);
            assertEquals("First cover", Launcher.alert());

            // the harmless mistake: a tap on a cover off centre runs nothing
            ShadowDialog.reset();
            tapCover(launcher, 1);
            assertNull(Launcher.alert());

            flow(launcher).setSelection(1, false); // the Gallery brings the tapped cover to the centre
            launcher.settle();
            tapCover(launcher, 1);
            assertEquals("Some cover", Launcher.alert());
            assertEquals(1, launcher.screen().selectedItem);
        }
    }
}
