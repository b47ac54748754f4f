package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minevel.GenericViews.UserProfileViewController;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J16: the user profile screen (`up`) with a login/logout row per provider, through the program's start. */
@RunWith(DolphinTestRunner.class)
public class ProfileScreenTest {

    @Test
    public void loggingInThroughItsRowReloadsTheProfileWithALogoutRow() throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e><vt>up</vt><px>me.xml</px></e></par>");
        app.put("me.xml", "<par><cfg><vt>up</vt><title>Me</title><lcst>profile</lcst><lcs>own</lcs><lcspr>all</lcspr></cfg>"
                + "<et><n>[n]</n><a>[a]</a><pr>[pr]</pr></et></par>");
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        assertTrue(launcher.screen() instanceof UserProfileViewController);
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Your favorites", "Login with Facebook", "Login with Twitter")));

        // "Your favorites" names the action sfavourites, which no screen has: the tap changes nothing
        tapRow(launcher, "Your favorites");
        assertEquals(texts, launcher.texts());

        tapRow(launcher, "Login with Facebook");
        texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Logout of Facebook", "Login with Twitter")));
        assertFalse(texts.contains("Login with Facebook"));

        tapRow(launcher, "Logout of Facebook");
        assertNotNull(launcher.findText("Login with Facebook"));
    }

    /** Touches a row down and up as a finger would (list rows act on touch, not on click). */
    private static void tapRow(Launcher launcher, String text) {
        View row = launcher.findText(text);
        assertNotNull(text, row);
        while (row.getTag(R.id.listItem) == null) {
            row = (View) row.getParent();
        }
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        launcher.settle();
    }
}
