package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.FavouritesViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J15: favourites (`fv`) and the favourites actions, through the program's start. */
@RunWith(DolphinTestRunner.class)
public class FavouritesTest {

    private static final String FAVS = "<par><cfg><vt>fv</vt><title>Saved</title><lcst>favs</lcst><lcspr>fruit</lcspr>"
            + "<nofav>Nothing saved yet</nofav></cfg>"
            + "<et><n>[n]</n><d>[d]</d><a>alert:</a><pr>[n]</pr></et></par>";

    /** Starts an app whose first screen is the given XML; favs.xml is the favourites screen. */
    private static Launcher start(String first) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg>"
                + "<e><vt>" + first.substring(first.indexOf("<vt>") + 4, first.indexOf("</vt>")) + "</vt><px>first.xml</px></e></par>");
        app.put("first.xml", first);
        app.put("favs.xml", FAVS);
        return Launcher.start(app);
    }

    private static final String FRUIT = "<par><cfg><vt>l</vt><title>Fruit</title></cfg>"
            + "<e><itm>apple</itm><n>Apple</n><d>Red</d><qt>1</qt></e>"
            + "<e><itm>banana</itm><n>Banana</n><d>Yellow</d><qt>2</qt></e>"
            + "<e><itm>cherry</itm><n>Cherry</n><d>Small</d></e></par>";

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> stored(String category) {
        return (List<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs" + category, new ArrayList<HashMap<String, Object>>());
    }

    private static List<String> itms(String category) {
        List<String> out = new ArrayList<>();
        for (HashMap<String, Object> f : stored(category)) {
            out.add(String.valueOf(f.get("itm")));
        }
        return out;
    }

    @Test
    public void favouritesAddedFromAListShowThroughTheTemplatesAndLongPressDeletesOne() throws Exception {
        Launcher launcher = start(FRUIT);
        launcher.act("favel:c:", "0::fruit");
        launcher.act("favel:c:", "1::fruit");
        launcher.act("favel:c:", "7::fruit"); // index past the list: nothing added
        assertEquals(java.util.Arrays.asList("apple", "banana"), itms("fruit"));

        launcher.act("p:", "favs.xml");
        assertTrue(launcher.screen() instanceof FavouritesViewController);
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Apple", "Red", "Banana", "Yellow")));
        assertFalse(texts.contains("Cherry"));

        longPress(launcher, launcher.findText("Banana"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        launcher.settle();
        assertEquals(java.util.Arrays.asList("apple"), itms("fruit"));
        assertTrue(launcher.texts().contains("Apple"));
        assertNull(launcher.findText("Banana"));
    }

    @Test
    public void anEmptyFavouritesScreenSaysSoUntilAFavouriteIsAdded() throws Exception {
        Launcher launcher = start(FAVS);
        assertNotNull(launcher.findText("Nothing saved yet"));
        launcher.act("fav:n:c:k:t:a:t:i:", "kiwi::Kiwi::fruit::::::0::0::0");
        assertEquals(java.util.Arrays.asList("kiwi"), itms("fruit"));
        assertNotNull(launcher.findText("Kiwi"));
        assertNull(launcher.findText("Nothing saved yet"));
    }

    @Test
    public void toggleIncrementDecrementRetypeAndRemoveWorkOnFavouritesWithoutKeyOrType() throws Exception {
        Launcher launcher = start(FRUIT);
        launcher.act("favel:c:", "0::fruit");
        launcher.act("favel:c:", "1::fruit");
        launcher.act("favel:c:", "2::");
        // increment: apple's qt 1 + 1
        launcher.act("favel:c:k:t:a:t:i:", "0::fruit::::::0::0::1");
        assertEquals("2", stored("fruit").get(0).get("qt"));
        // toggle an existing one removes it
        launcher.act("favel:c:k:t:a:t:i:", "1::fruit::::::0::1::0");
        assertEquals(java.util.Arrays.asList("apple"), itms("fruit"));
        // retype a favourite stored without a type
        launcher.act("tfavt:k:c:t:at:r:", "apple::any::fruit::gone::kept::0");
        assertEquals("gone", stored("fruit").get(0).get("appc_favs_type"));
        launcher.act("tfavt:k:c:t:at:r:", "apple::any::fruit::gone::kept::0");
        assertEquals("kept", stored("fruit").get(0).get("appc_favs_type"));
        // remove all: every category
        launcher.act("rfavall", null);
        assertTrue(stored("fruit").isEmpty());
        assertTrue(stored("").isEmpty());
    }

    @Test
    public void removingWithADecrementKeyLowersTheSameItemElsewhere() throws Exception {
        Launcher launcher = start(FRUIT);
        launcher.act("favel:c:k:t:a:t:i:", "1::stock::left::::0::0::0");
        launcher.act("favel:c:k:t:a:t:i:", "1::cart::::::0::0::0");
        launcher.act("favel:c:k:t:a:t:i:", "0::stock::left::::0::0::0");
        // banana (qt 2) leaves "cart", and lowers banana under key "left" by 2 to nothing; apple stays
        launcher.act("rfav:k:c:dk:", "banana::any::cart::left");
        assertTrue(stored("cart").isEmpty());
        assertEquals(java.util.Arrays.asList("apple"), itms("stock"));
    }

    @Test
    public void sendfavPostsEachCategoryAsJson() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/fav", "<par><la><a>note:</a><pr>Got them</pr></la></par>");
            Launcher launcher = start(FRUIT);
            launcher.act("favel:c:", "0::fruit");
            launcher.act("sendfav:", server.url("/fav") + "::fruit");
            assertEquals(1, server.requestsTo("/fav").size());
            String body = server.requestsTo("/fav").get(0).body;
            assertTrue(body, body.contains("name=\"fruit\"") && body.contains("\"itm\":\"apple\""));
            launcher.act("sendfav:", server.url("/fav")); // a URL alone: nothing sent
            assertEquals(1, server.requestsTo("/fav").size());
        }
    }

    /** Presses and holds a row as a user would: the adapter's own thread waits 0.5 s, then asks. */
    private static void longPress(Launcher launcher, View text) throws InterruptedException {
        View row = text;
        while (row.getTag(R.id.listItem) == null) {
            row = (View) row.getParent();
        }
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(800);
        launcher.settle();
    }
}
