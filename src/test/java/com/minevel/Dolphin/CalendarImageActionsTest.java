package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.aviary.android.feather.FeatherActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** J36 calendar events and J37 images: pick, shoot, save, edit and send, and MainActivity's routing of the results. */
@RunWith(DolphinTestRunner.class)
public class CalendarImageActionsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static Launcher start(String vt, String screen) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", vt, "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", screen);
        return Launcher.start(app).awaitScreen();
    }

    private static Launcher start() throws Exception {
        return start("l", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>Row</n></e></par>");
    }

    /** Answers the oldest request MainActivity made for a result, as the other app would, and returns its request code. */
    private static int answer(Launcher l, int resultCode, Intent data) {
        Activity main = null;
        for (ActivityController<? extends Activity> c : l.activities) {
            if (c.get() instanceof MainActivity) {
                main = c.get();
            }
        }
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, resultCode, data);
        l.settle();
        return asked.requestCode;
    }

    /** Hands the photo editor stand-in's result back to MainActivity. */
    private static int answerFromEditor(Launcher l) {
        for (int i = l.activities.size() - 1; i >= 0; i--) {
            if (l.activities.get(i).get() instanceof FeatherActivity) {
                ShadowActivity editor = shadowOf(l.activities.get(i).get());
                return answer(l, editor.getResultCode(), editor.getResultIntent());
            }
        }
        throw new AssertionError("the editor was not started");
    }

    /** A finger tapping the form row with this title. */
    private static void tapRow(Launcher l, String title) {
        View row = l.findText(title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        l.settle();
    }

    private static long millis(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
    }

    @Test
    public void calendarEventsStartAtTheGivenTimeMovedByTheZoneOffset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        Launcher l = start();
        l.act("addevent:", "Meeting::2030-05-01 10:00:00::2030-05-01 11:30:00::Bring notes::Room 4");
        long before = System.currentTimeMillis();
        l.act("addevent:", "Call Bob");
        // a start the code cannot read: the event starts now
        l.act("addevent:", "Lunch::tomorrow");

        Intent meeting = l.outside.get(0);
        assertEquals(Intent.ACTION_EDIT, meeting.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, meeting.getData());
        assertEquals("Meeting", meeting.getStringExtra("title"));
        assertEquals(millis("2030-05-01 15:30:00"), meeting.getLongExtra("beginTime", 0));
        assertEquals(millis("2030-05-01 17:00:00"), meeting.getLongExtra("endTime", 0));
        assertEquals("Bring notes", meeting.getStringExtra("description"));
        assertEquals("Room 4", meeting.getStringExtra("eventLocation"));
        for (Intent quick : new Intent[]{l.outside.get(1), l.outside.get(2)}) {
            long begin = quick.getLongExtra("beginTime", 0);
            assertTrue(Math.abs(begin - before) < 60000);
            assertEquals(begin + 3600000, quick.getLongExtra("endTime", 0));
        }
        assertEquals("Lunch", l.outside.get(2).getStringExtra("title"));
    }

    /** The gallery's media store: answers the file path of every picture it is asked about. */
    public static class Pictures extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Bitmap picture() {
        return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void formPicturesFromTheGalleryAndTheCameraAreStored() throws Exception {
        Launcher l = start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Pictures.path = file.getPath();
        Robolectric.buildContentProvider(Pictures.class).create("jobs15.pictures");

        l.act("seligid:k:s:", "f1::photo::200");
        assertEquals(Intent.ACTION_PICK, l.outside.get(0).getAction());
        assertEquals(1, answer(l, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://jobs15.pictures/7"))));
        l.act("snapigid:k:s:", "f1::face::100");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, l.outside.get(1).getAction());
        assertEquals(2, answer(l, Activity.RESULT_OK, new Intent().putExtra("data", picture())));
        // the user leaves the gallery without a choice: nothing is stored and the request is forgotten
        l.act("seligid:k:s:", "f1::cover::200");
        answer(l, Activity.RESULT_CANCELED, null);

        HashMap<String, Object> form = UtilitiesClass.dataForFormOriginal("f1");
        assertEquals("&A-IMG&", form.get("photo"));
        assertEquals("&A-IMG&", form.get("face"));
        assertNull(form.get("cover"));
        assertTrue(new File(Launcher.filesDir() + "form-f1/photo.jpg").length() > 0);
        assertTrue(new File(Launcher.filesDir() + "form-f1/face.jpg").length() > 0);
        assertNull(GlobalSettings.imagePickerControllerSettings);
    }

    @Test
    public void aFormCameraPictureGoesThroughTheEditorIntoTheForm() throws Exception {
        Launcher l = start("fr", "<par><cfg><vt>fr</vt><title>Profile</title><gid>profile</gid></cfg>"
                + "<e><type>i</type><title>Photo</title><key>photo</key><src>c</src><ie>yes</ie><a>alert:</a><pr>Got it</pr></e>"
                + "<e><type>i</type><title>Face</title><key>face</key><src>c</src><soi>yes</soi></e></par>");
        tapRow(l, "Photo");

        assertEquals(21, answer(l, Activity.RESULT_OK, new Intent().putExtra("data", picture())));
        assertEquals(3, answerFromEditor(l));
        assertEquals("&A-IMG&", UtilitiesClass.getDataFromGID("profile", "photo", ""));
        assertTrue(new File(Launcher.filesDir() + "form-profile/photo.jpg").length() > 0);
        assertEquals("Got it", Launcher.alert());
        assertNull(GlobalSettings.imagePickerAdapter);

        // the editor option off: the picture is stored at once, with no editor
        tapRow(l, "Face");
        assertEquals(21, answer(l, Activity.RESULT_OK, new Intent().putExtra("data", picture())));
        assertEquals("&A-IMG&", UtilitiesClass.getDataFromGID("profile", "face", ""));
        assertTrue(new File(Launcher.filesDir() + "form-profile/face.jpg").length() > 0);
    }

    @Test
    public void picturesAreSavedAndEditedPicturesSent() throws Exception {
        try (LocalServer server = new LocalServer()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture().compress(Bitmap.CompressFormat.PNG, 100, png);
            server.reply("/pic.png", png.toByteArray());
            server.reply("/upload", "<par><cfg><vt>l</vt><title>Sent</title><avi>sent</avi></cfg><e><n>Thanks</n></e></par>");
            Launcher l = start();

            l.act("si:", server.url("/pic.png"));
            for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(100); // the picture is saved on a thread of the program
                l.settle();
            }
            assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
            File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);

            // a picture the app does not have: the edit says so
            l.act("ei:send:", "nothere.png::" + server.url("/upload"));
            assertEquals("File nothere.png not found!", Launcher.alert());

            l.act("ei:send:", "pictureframe.png::" + server.url("/upload"));
            assertEquals(4, answerFromEditor(l));
            assertEquals(1, server.requestsTo("/upload").size());
            assertTrue(server.requestsTo("/upload").get(0).body.contains("name=\"image\""));
            assertTrue(l.texts().toString(), l.texts().contains("Thanks"));
            assertFalse(new File(Launcher.filesDir() + "aviarytemp.tmp").exists());
        }
    }
}
