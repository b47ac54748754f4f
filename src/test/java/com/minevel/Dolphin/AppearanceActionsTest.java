package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.minevel.Views.BGColorTransitionDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** J38: orientation, keep awake, alpha, background colour, nav-bar and toolbar buttons. */
@RunWith(DolphinTestRunner.class)
public class AppearanceActionsTest {

    private static Launcher start(String cfg, String records) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi>" + cfg + "</cfg><e><n>Row</n></e>" + records + "</par>");
        Launcher.installXml(app);
        return launch();
    }

    private static Launcher launch() throws Exception {
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher.awaitScreen();
    }

    private static int colour(BGColorTransitionDrawable d, int layer) {
        return ((ColorDrawable) d.getDrawable(layer)).getColor();
    }

    @Test
    public void orientationSleepAlphaAndBackgroundColour() throws Exception {
        Launcher l = start("", ""); // no background colour of its own: white
        l.act("allowo:", "l");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, l.current().getRequestedOrientation());
        assertTrue(l.screen().landscapeAllowed && !l.screen().portraitAllowed);
        l.act("allowo:", "p");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, l.current().getRequestedOrientation());
        // an orientation the action does not know: nothing changes
        l.act("allowo:", "upside");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, l.current().getRequestedOrientation());

        l.act("allowsleep:", "no");
        assertTrue((l.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        l.act("allowsleep:", "yes");
        assertEquals(0, l.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        l.act("setalpha:d:", "0::0.5");
        assertEquals(View.GONE, l.screen().getVisibility());
        l.act("setalpha:d:", "0.5::1");
        assertEquals(View.VISIBLE, l.screen().getVisibility());

        l.act("sbc:", "ff0000");
        BGColorTransitionDrawable bg = (BGColorTransitionDrawable) l.screen().getBackground();
        // the fade runs from the first layer to the second
        assertEquals(Color.WHITE, colour(bg, 0));
        assertEquals(Color.RED, colour(bg, 1));
        l.act("sbc:d:", "00ff00::2");
        bg = (BGColorTransitionDrawable) l.screen().getBackground();
        assertEquals(Color.RED, colour(bg, 0));
        assertEquals(Color.GREEN, colour(bg, 1));
        assertEquals("00ff00", l.screen().configs.get("bc"));
    }

    private static final String BUTTONS = "<b><p>ln</p><t>Left</t><at>Left on</at><ai>pinRed.png</ai><a>note:</a><pr>left on</pr><aa>note:</aa><apr>left off</apr></b>"
            + "<b><p>rn</p><t>Right</t><at>Right on</at><ai>pinRed.png</ai><a>note:</a><pr>right on</pr><aa>note:</aa><apr>right off</apr>"
            + "<aformgid>f1</aformgid><aformkey>alarm</aformkey></b>"
            + "<b><p>t</p><t>Play</t><t2>Stop</t2><a>play</a></b>";

    @Test
    public void navigationBarButtonsToggleEachOnItsOwn() throws Exception {
        Launcher l = start("<tlv>yes</tlv>", BUTTONS);
        l.act("toggleb:", "0");
        assertEquals("left on", ShadowToast.getTextOfLatestToast());
        assertNotNull(l.findText("Left on"));
        assertNotNull(l.findText("Right"));
        l.act("toggleb:", "1");
        assertEquals("right on", ShadowToast.getTextOfLatestToast());
        assertNotNull(l.findText("Right on"));
        assertNotNull(l.findText("Left on"));
        l.act("setb:ts:", "0::0");
        assertEquals("left off", ShadowToast.getTextOfLatestToast());
        assertNotNull(l.findText("Left"));
        l.act("setb:ts:", "0::0");
        assertEquals("left off", ShadowToast.getTextOfLatestToast());
        // a button the screen does not have
        l.act("toggleb:", "7");
        assertNotNull(l.findText("Right on"));

        l.act("tlv:", "no");
        assertNull(l.findText("Play"));
        l.act("tlv:", "yes");
        assertNotNull(l.findText("Play"));
        l.screen().addDisable("play");
        assertEquals(Color.GRAY, l.findText("Play").getCurrentTextColor());
        l.screen().removeDisable("play");
        assertEquals(Color.WHITE, l.findText("Play").getCurrentTextColor());
    }

    @Test
    public void aButtonWhoseFormValueIsSetStartsToggled() throws Exception {
        Launcher l = start("", BUTTONS);
        l.act("s:k:gid:", "yes::alarm::f1");
        l = launch();
        TextView right = l.findText("Right on");
        assertNotNull(l.texts().toString(), right);
        assertNotNull(l.findText("Row"));
    }
}
