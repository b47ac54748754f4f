package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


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
        app.put("main.xml", Launcher.mainXml("", "up", "me.xml"));
        app.put("me.xml", "<par><cfg><vt>up</vt><title>Me</title><lcst>profile</lcst><lcs>own</lcs><lcspr>all</lcspr></cfg>"
                + "<et><n>[n]</n><a>[a]</a><pr>[pr]</pr></et></par>");
        Launcher launcher = Launcher.start(app);
        assertTrue(launcher.screen() instanceof UserProfileViewController);
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Your favorites", "Login with Facebook", "Login with Twitter")));

        // "Your favorites" names the action sfavourites, which no screen has: the tap changes nothing
        launcher.tapItem("Your favorites");
        assertEquals(texts, launcher.texts());

        launcher.tapItem("Login with Facebook");
        texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Logout of Facebook", "Login with Twitter")));
        assertFalse(texts.contains("Login with Facebook"));

        launcher.tapItem("Logout of Facebook");
        assertNotNull(launcher.findText("Login with Facebook"));
    }
}
