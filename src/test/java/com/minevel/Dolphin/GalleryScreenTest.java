package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.aviary.android.feather.FeatherActivity;
import com.facebook.widget.WebDialog;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Views.PhotoGalleryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** J13: the photo gallery screen (`p`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class GalleryScreenTest {

    private static Launcher start(String gallery) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "p", "gallery.xml"));
        app.put("gallery.xml", gallery);
        return Launcher.start(app);
    }

    private static LocalServer photos() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        LocalServer server = new LocalServer();
        for (String name : new String[] {"/1.png", "/2.png", "/3.png", "/4.png", "/5.png"}) {
            server.reply(name, png.toByteArray());
        }
        return server;
    }

    /** The photo of a slideshow page, found by its caption. */
    private static View photo(Launcher launcher, String caption) {
        View text = launcher.findText(caption);
        assertNotNull(caption + " not shown: " + launcher.texts(), text);
        return ((View) text.getParent()).findViewById(R.id.image);
    }

    /** The grid cell showing this caption. */
    private static View cell(Launcher launcher, String caption) {
        View v = launcher.findText(caption);
        assertNotNull(caption + " not shown: " + launcher.texts(), v);
        while (!(v.getParent() instanceof PhotoGalleryView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void slideshowPagesRunTheirActionsAndSavesAPhoto() throws Exception {
        try (LocalServer server = photos()) {
            Launcher launcher = start("<par><cfg><vt>p</vt><title>Gallery</title><at>yes</at><sl>yes</sl>"
                    + "<pga>note:</pga><pgpr>Page [indexx]</pgpr></cfg>"
                    + "<ga><a>alert:</a><pr>A photo</pr></ga>"
                    + "<e><i>" + server.url("/1.png") + "</i><n>Sunrise</n><a>alert:</a><pr>Sunrise tapped</pr></e>"
                    + "<e><i>" + server.url("/2.png") + "</i><n>Noon</n></e>"
                    + "<e><i>" + server.url("/3.png") + "</i><n>Sunset</n></e></par>");
            launcher.tap(photo(launcher, "Sunrise"));
            assertEquals("Sunrise tapped", Launcher.alert());

            launcher.act("nextp", null);
            assertEquals("Page 1", ShadowToast.getTextOfLatestToast());
            assertTrue(launcher.texts().toString(), launcher.texts().contains("2 of 3"));
            launcher.tap(photo(launcher, "Noon"));
            assertEquals("A photo", Launcher.alert());
            launcher.act("prevp", null);
            assertEquals("Page 0", ShadowToast.getTextOfLatestToast());
            launcher.act("prevp", null); // wraps round to the last page
            assertEquals("Page 2", ShadowToast.getTextOfLatestToast());
            assertTrue(launcher.texts().toString(), launcher.texts().contains("3 of 3"));

            launcher.act("savePic", null);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Save to my photos?", Launcher.alert());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            launcher.await(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
            java.io.File[] saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                    android.os.Environment.DIRECTORY_PICTURES).listFiles();
            assertTrue(saved != null && saved.length == 1 && saved[0].length() > 0);
        }
    }

    @Test
    public void gridsOpenTheTappedThumbnail() throws Exception {
        try (LocalServer server = photos()) {
            StringBuilder five = new StringBuilder();
            for (int i = 1; i <= 5; i++) {
                five.append("<e><i>").append(server.url("/" + i + ".png")).append("</i><n>Photo ").append(i)
                        .append("</n><a>alert:</a><pr>Photo ").append(i).append(" tapped</pr></e>");
            }
            Launcher launcher = start("<par><cfg><vt>p</vt><title>Pages</title><r>2</r><c>2</c><sl>yes</sl></cfg>" + five + "</par>");
            launcher.tap(cell(launcher, "Photo 2"));
            assertEquals("Photo 2 tapped", Launcher.alert());
            launcher.act("nextp", null);
            launcher.tap(cell(launcher, "Photo 5"));
            assertEquals("Photo 5 tapped", Launcher.alert());

            launcher = start("<par><cfg><vt>p</vt><title>Thumbs</title><r>0</r><c>3</c><isw>100</isw><ish>100</ish><sl>yes</sl></cfg>" + five + "</par>");
            launcher.tap(cell(launcher, "Photo 4"));
            assertEquals("Photo 4 tapped", Launcher.alert());
        }
    }

    /** The editor started for a result by the top activity, run to its end and its result handed back. */
    private static int finishEditor(Launcher launcher, Activity main) {
        ShadowActivity.IntentForResult edit = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FeatherActivity.class.getName(), edit.intent.getComponent().getClassName());
        Activity editor = null;
        for (ActivityController<? extends Activity> c : launcher.activities) {
            if (c.get() instanceof FeatherActivity) {
                editor = c.get();
            }
        }
        Shadows.shadowOf(main).receiveResult(edit.intent, Shadows.shadowOf(editor).getResultCode(),
                Shadows.shadowOf(editor).getResultIntent());
        launcher.settle();
        return edit.requestCode;
    }

    @Test
    public void editedPhotosGoOnToBeShared() throws Exception {
        try (LocalServer server = photos()) {
            Launcher launcher = start("<par><cfg><vt>p</vt><title>Gallery</title></cfg>"
                    + "<e><i>pictureframe.png</i></e>"
                    + "<e><i>missing.png</i></e>"
                    + "<e><i>" + server.url("/1.png") + "</i></e></par>");
            Activity main = launcher.current();
            launcher.act("editShare", null);
            launcher.await(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
            assertEquals(5, finishEditor(launcher, main));
            assertNotNull("no share dialog", CoreGlobalSettings.getFragmentManager().findFragmentByTag("socialsharedialog"));

            // the harmless mistake: a local photo that is not there
            launcher.act("nextp", null);
            launcher.act("editShare", null);
            launcher.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("File missing.png not found!", Launcher.alert());

            launcher.act("nextp", null);
            launcher.act("editShare:", "Twitter");
            ShadowActivity.IntentForResult edit = Shadows.shadowOf(main).getNextStartedActivityForResult();
            assertNotNull("the remote photo's editor did not start", edit);
            assertEquals(5, edit.requestCode);
            assertEquals(server.url("/1.png"), edit.intent.getDataString());

            // an image-only item, shared on Facebook once its login is done
            WebDialog.PUBLISHED.clear();
            launcher.act("editShare:", "Facebook");
            assertEquals(5, finishEditor(launcher, main));
            launcher.await(() -> !WebDialog.PUBLISHED.isEmpty());
            assertEquals("aviarytemp.tmp", WebDialog.PUBLISHED.get(0).getString("picture"));
            assertEquals("Shared on Facebook", ShadowToast.getTextOfLatestToast());
        }
    }
}
