package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J10: the list screen (`l`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class ListScreenTest {

    private static final String FRUIT = "<par><cfg><vt>l</vt><avi>fruit</avi><title>Fruit</title><dr>yes</dr><sid>yes</sid>"
            + "<tht>Pick a fruit</tht></cfg>"
            + "<ga><a>alert:</a><pr>Nothing special</pr></ga>"
            + "<s><sn>Sweet</sn><ssc>S</ssc></s>"
            + "<e><n>Secret</n><sk>member</sk><a>alert:</a><pr>Secret</pr></e>"
            + "<e><n>Apple</n><n2>Malus</n2><d>Red and crunchy</d><dvn>2 kg</dvn><bdg>3</bdg>"
            + "<a>alert:</a><pr>You picked Apple</pr><sa>alert:</sa><spr>Apple chosen</spr></e>"
            + "<e><n>Banana</n><d>Yellow</d><sa>alert:</sa><spr>Banana chosen</spr></e>"
            + "<s><sn>Sour</sn><ssc>T</ssc></s>"
            + "<e><n>Lemon</n><a>note:</a><pr>Lemon row</pr><aa>alert:</aa><apr>Accessory of Lemon</apr>"
            + "<sa>alert:</sa><spr>Lemon chosen</spr></e>"
            + "%s</par>";

    private static Launcher start(String list) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "l", "list.xml"));
        app.put("list.xml", list);
        return Launcher.start(app);
    }

    private static List<String> alertsShown() {
        List<String> out = new ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) {
                out.add(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage().toString());
            }
        }
        return out;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the asset arrows for real
    public void rowsShowTapsRunTheirActionsAndPullingReloads() throws Exception {
        Launcher launcher = start(String.format(FRUIT, "<e><n>Plum</n><meta><k>1</k></meta><d>Dark and juicy</d></e>"
                + "<e><n>Star fruit</n><i>star.png</i><it>Ripe\nto eat</it><fnl>yes</fnl></e>"));
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Fruit", "Pick a fruit", "Sweet", "Apple", "Malus",
                "Red and crunchy", "2 kg", "3", "Banana", "Sour", "Lemon", "S", "T", "Plum", "Dark and juicy", "Star fruit")));
        assertTrue("a row hidden by sk shows: " + texts, !texts.contains("Secret"));
        com.minevel.Views.ImageViewWithText star = launcher.row("Star fruit").findViewById(R.id.imgViewLogo);
        assertEquals(View.VISIBLE, star.getVisibility());
        assertEquals("Ripe\nto eat", star.textView.getText().toString());

        launcher.touch(launcher.row("Apple"));
        assertEquals("You picked Apple", Launcher.alert());
        launcher.touch(launcher.row("Banana")); // no action of its own: the screen's ga
        assertEquals("Nothing special", Launcher.alert());
        launcher.touch(launcher.row("Lemon"));
        assertEquals("Lemon row", ShadowToast.getTextOfLatestToast());
        android.widget.ImageView arrow = launcher.row("Lemon").findViewById(R.id.imgViewAccessory);
        assertEquals("1", arrow.getTag(R.id.imageProcessed));
        assertEquals(14, ((android.graphics.drawable.BitmapDrawable) arrow.getDrawable()).getBitmap().getWidth()); // UITableNextButton.png
        launcher.touch(arrow);
        assertEquals("Accessory of Lemon", Launcher.alert());

        // the harmless mistake: a section header is no row to tap
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        launcher.touch(launcher.row("Sour"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        // pulling the list down reloads it
        Launcher.installXml(java.util.Collections.singletonMap("list.xml",
                String.format(FRUIT, "<e><n>Cherry</n></e>").replace("<s><sn>Sour</sn><ssc>T</ssc></s>", "")));
        pull(launcher);
        texts = launcher.texts();
        assertTrue(texts.toString(), texts.contains("Cherry"));
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.startsWith("Last updated: ")));
    }

    private static void pull(Launcher launcher) {
        View list = (View) launcher.row("Apple").getParent().getParent();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 40; y <= 800; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 50, 800, 0));
        launcher.settle();
    }

    @Test
    public void execselRunsTheSelectedRowsOfASectionedFilteredList() throws Exception {
        Launcher launcher = start(String.format(FRUIT, ""));
        launcher.act("tsel", null);
        launcher.touch(launcher.row("Banana"));
        launcher.touch(launcher.row("Lemon"));
        org.robolectric.shadows.ShadowDialog.reset();
        launcher.act("execsel", null);
        List<String> shown = alertsShown();
        java.util.Collections.sort(shown); // each action runs on its own timer
        assertEquals(Arrays.asList("Banana chosen", "Lemon chosen"), shown);
    }

    @Test
    public void theTappedRowOpensItsOwnDetailAfterRowsWereHidden() throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("detail.xml", "<par><cfg><vt>w</vt><title>Detail</title><show>content</show><retitle>yes</retitle></cfg></par>");
        Launcher.installXml(app);
        Launcher launcher = start("<par><cfg><vt>l</vt><title>News</title></cfg>"
                + "<e><n>Members only</n><sk>member</sk><a>p:</a><pr>detail.xml</pr></e>"
                + "<e><n>First story</n><content>one</content><a>p:</a><pr>detail.xml</pr></e>"
                + "<e><n>Second story</n><content>two</content><a>p:</a><pr>detail.xml</pr></e></par>");
        launcher.touch(launcher.row("Second story"));
        assertTrue(launcher.texts().toString(), launcher.texts().contains("Second story"));
        assertEquals("Second story", launcher.screen().configs.get("title"));
    }
}
