package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/** J20: main.xml `vt` `t` starts the tab bar; each tab is a screen of its own type. */
@RunWith(DolphinTestRunner.class)
public class TabBarTest {

    @Test
    public void aTabBadgeCountsTheFavouritesOfAType() throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "t", "tabs.xml"));
        app.put("tabs.xml", "<par><cfg><tbc>424242</tbc></cfg><tab><tt>Fruit</tt><i>star.png</i><vt>l</vt><px>fruit.xml</px></tab></par>");
        app.put("fruit.xml", "<par><cfg><vt>l</vt><title>Fruit</title></cfg><e><n>Apple</n></e></par>");
        Launcher launcher = Launcher.start(app);
        launcher.act("fav:n:c:k:t:a:t:i:", "apple::Apple::fruit::::::0::0::0"); // no key, no type
        launcher.act("fav:n:c:k:t:a:t:i:", "pear::Pear::fruit::::ripe::0::0::0");
        launcher.act("fav:n:c:k:t:a:t:i:", "plum::Plum::fruit::::ripe::0::0::0");
        launcher.act("synctcfav:", "0::key:ripe::fruit");
        android.widget.TextView badge = GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(0).findViewById(R.id.badgeText);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void theTabBarOpensItsFirstTabAndATapOnAnotherSwitchesTheScreen() throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "t", "tabs.xml"));
        app.put("tabs.xml", "<par><cfg><tbc>424242</tbc></cfg>"
                + "<tab><tt>Fruit</tt><i>star.png</i><vt>l</vt><px>fruit.xml</px></tab>"
                + "<tab><tt>About</tt><i>no-such-icon.png</i><vt>w</vt><px>about.xml</px></tab></par>");
        app.put("fruit.xml", "<par><cfg><vt>l</vt><title>Fruit</title></cfg><e><n>Apple</n></e><e><n>Pear</n></e></par>");
        app.put("about.xml", "<par><cfg><vt>w</vt><title>About us</title><show>content</show></cfg><e><content>Hello</content></e></par>");
        Launcher launcher = Launcher.start(app);
        assertTrue(launcher.activities.stream().anyMatch(c -> c.get() instanceof TabBarViewController));
        assertEquals(MainActivity.class, launcher.current().getClass());
        assertTrue(launcher.screen() instanceof ListViewController);
        assertTrue(launcher.texts().toString(), launcher.texts().containsAll(java.util.Arrays.asList("Apple", "Pear", "Fruit", "About")));
        assertNotNull(GlobalSettings.tabBarView);

        // the About tab (its icon is missing: the tab shows without one)
        launcher.tap(GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(1));
        assertTrue(String.valueOf(launcher.screen()), launcher.screen() instanceof WebViewController);
        assertEquals("about.xml", launcher.screen().paramXml);
        assertEquals("true", GlobalSettings.tabBarView.tabBarElements.get(1).get("selected"));

        launcher.tap(GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(0));
        assertTrue(launcher.screen() instanceof ListViewController);
        assertNotNull(launcher.findText("Pear"));
    }
}
