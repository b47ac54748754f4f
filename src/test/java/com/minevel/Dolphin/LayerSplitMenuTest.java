package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.LayerViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.MenuBarController;
import com.minevel.GenericViews.SplitViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.Main.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J17 layer (`lr`), J18 split (`split`), J19 menu bar (`mb`), through the program's start. */
@RunWith(DolphinTestRunner.class)
public class LayerSplitMenuTest {

    /** Starts an app whose first screen is main.xml's `e` (given) and installs the given files. */
    private static Launcher start(String firstE, String... files) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e>" + firstE + "</e></par>");
        for (int i = 0; i < files.length; i += 2) {
            app.put(files[i], files[i + 1]);
        }
        return Launcher.start(app);
    }

    private static void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void theLayerOpensInLayarOrOffersTheStoreWhenNothingTakesIt() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Launcher launcher = start("<vt>lr</vt><px>layer.xml</px>",
                "layer.xml", "<par><cfg><vt>lr</vt><title>AR</title><layer>citywalk</layer></cfg></par>",
                "nolayer.xml", "<par><cfg><vt>lr</vt><title>AR2</title></cfg></par>");
        assertTrue(launcher.screen() instanceof LayerViewController);

        // no app takes layar:// yet: the store page is offered
        launcher.act("startListening", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install the Layar application", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        handles("market://details?id=com.layar");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        launcher.settle();
        assertEquals("market://details?id=com.layar", launcher.outside.get(0).getDataString());

        handles("layar://citywalk");
        launcher.act("startListening", null);
        assertEquals("layar://citywalk", launcher.outside.get(1).getDataString());

        // a layer screen that names no layer opens nothing
        launcher.act("p:", "nolayer.xml");
        assertEquals("AR2", launcher.screen().configs.get("title"));
        launcher.act("startListening", null);
        assertEquals(2, launcher.outside.size());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheMastersNavigationFillsTheDetailPane() throws Exception {
        String detail = "<par><cfg><vt>l</vt><title>Detail %s</title></cfg><e><n>About %s</n></e><e><n>More on %s</n></e></par>";
        Launcher launcher = start("<vt>l</vt><padvt>split</padvt><px>catalog.xml</px>",
                "catalog.xml", "<par><cfg><vt>l</vt><avi>catalog</avi><title>Catalog</title></cfg>"
                        + "<e><n>Item A</n><a>p:</a><pr>a.xml</pr></e><e><n>Item B</n><a>p:</a><pr>b.xml</pr></e>"
                        + "<e><n>Item C</n><a>p:</a><pr>missing.xml</pr></e></par>",
                "a.xml", String.format(detail, "A", "A", "A"), "b.xml", String.format(detail, "B", "B", "B"));
        assertTrue(GlobalSettings.deviceIsTablet);
        assertTrue(String.valueOf(launcher.screen()), GlobalSettings.activeViews.values().stream().anyMatch(v -> v instanceof SplitViewController));
        // the master selected its first item: its page is in the detail pane, beside the master
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Item A", "Item B", "About A")));

        launcher.tapItem("Item B");
        texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Item A", "Item B", "About B")));
        assertNull(launcher.findText("About A"));

        // a detail page that does not exist: the pane keeps what it shows
        launcher.tapItem("Item C");
        assertNotNull(launcher.findText("About B"));
        assertNotNull(launcher.findText("Item A"));
    }

    @Test
    public void theMenuBarSwapsItsEmbeddedScreens() throws Exception {
        Launcher launcher = start("<vt>mb</vt><px>menu.xml</px>",
                "menu.xml", "<par><cfg><vt>mb</vt><title>Sections</title><mbh>44</mbh></cfg>"
                        + "<e><n>Fruit</n><vt>l</vt><px>fruit.xml</px></e>"
                        + "<e><n>About</n><vt>w</vt><px>about.xml</px></e>"
                        + "<e><n>Numbers</n><vt>l</vt><px>numbers.xml</px></e></par>",
                "fruit.xml", "<par><cfg><vt>l</vt><title>Fruit</title></cfg><e><n>Apple</n></e><e><n>Pear</n></e></par>",
                "about.xml", "<par><cfg><vt>w</vt><title>About</title><show>content</show></cfg><e><content>Hi</content></e></par>",
                "numbers.xml", "<par><cfg><vt>l</vt><title>Numbers</title></cfg><e><n>One</n></e><e><n>Two</n></e></par>");
        MenuBarController bar = (MenuBarController) GlobalSettings.activeViews.values().stream()
                .filter(v -> v instanceof MenuBarController).findFirst().get();
        assertTrue(launcher.screen() instanceof ListViewController);
        assertNotNull(launcher.findText("Pear"));

        pressButton(launcher, "About");
        assertTrue(launcher.screen() instanceof WebViewController);
        assertNull(launcher.findText("Pear"));

        pressButton(launcher, "Numbers");
        assertNotNull(launcher.findText("Two"));
        GenericViewController numbers = launcher.screen();
        assertSame(bar, numbers.parent);

        // pressing the selected button again keeps its screen
        pressButton(launcher, "Numbers");
        assertSame(numbers, launcher.screen());
    }

    private static void pressButton(Launcher launcher, String text) {
        View button = launcher.findText(text);
        assertNotNull(text, button);
        while (button.getId() < R.id.menuBarID || button.getId() > R.id.menuBarID + 10) {
            button = (View) button.getParent();
        }
        launcher.touch(button);
    }
}
