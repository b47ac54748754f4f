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
}
