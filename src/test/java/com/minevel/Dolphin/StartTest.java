package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The program's start: Main reads the shipped XML/main.xml, loads pars and shows the first screen. */
@RunWith(DolphinTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheShippedListScreen() {
        Launcher launcher = new Launcher();
        Activity screen = launcher.launch();
        assertEquals(MainActivity.class, screen.getClass());
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Home", "Welcome", "About", "News")));
    }

    @Test
    public void anAppInTheOverrideFolderIsStartedInstead() throws Exception {
        java.util.Map<String, String> app = new java.util.HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e><vt>l</vt><px>first.xml</px></e></par>");
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>One</n></e><e><n>Two</n></e></par>");
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        assertTrue(launcher.texts().toString(), launcher.texts().containsAll(java.util.Arrays.asList("First", "One", "Two")));
        assertEquals("first", launcher.screen().avi);
    }
}
