package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J11: the form screen (`fr`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class FormScreenTest {

    private static Launcher start(String form) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg>"
                + "<e><vt>fr</vt><px>form.xml</px></e></par>");
        app.put("form.xml", form);
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher;
    }

    /** The form row (child of the list) that shows this text. */
    private static View row(Launcher launcher, String text) {
        View v = launcher.findText(text);
        assertNotNull(text + " not shown: " + launcher.texts(), v);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void touch(Launcher launcher, View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        launcher.settle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A field of a multipart/form-data body. */
    private static String field(String body, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"" + name + "\"\\r?\\n\\r?\\n(.*?)\\r?\\n--").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String latestAlert() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void filledFormIsCheckedPostedAndNavigates() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/send", "<par><cfg><vt>w</vt><title>Thanks</title><show>content</show></cfg>"
                    + "<e><content>Sent.</content></e></par>");
            Launcher launcher = start("<par><cfg><vt>fr</vt><title>Contact</title><gid>contact</gid></cfg>"
                    + "<e><type>g</type><title>Your details</title></e>"
                    + "<e><type>tf</type><title>Name</title><key>name</key><plh>Your name</plh><req>yes</req>"
                    + "<reqt>Please enter your name</reqt></e>"
                    + "<e><type>p</type><title>Topic</title><key>topic</key><titles>Sales::Support</titles><values>s::h</values></e>"
                    + "<e><type>ts</type><title>Newsletter</title><key>news</key><tv>y</tv><fv>n</fv></e>"
                    + "<e><type>g</type></e>"
                    + "<e><type>b</type><title>Send</title><a>pv:</a><pr>" + server.url("/send") + "</pr></e></par>");
            assertTrue(launcher.texts().toString(), launcher.texts().containsAll(
                    java.util.Arrays.asList("Contact", "Your details", "Name", "Topic", "Newsletter", "Send")));

            // the harmless mistake: sending without the required name
            touch(launcher, row(launcher, "Send"));
            assertEquals("Please enter your name", latestAlert());
            assertEquals(0, server.requestsTo("/send").size());

            EditText name = find(row(launcher, "Name"), EditText.class);
            name.setText("Ann");
            touch(launcher, row(launcher, "Topic"));
            Dialog picker = ShadowDialog.getLatestDialog();
            ((kankan.wheel.widget.WheelView) picker.findViewById(R.id.first)).setCurrentItem(1);
            picker.findViewById(R.id.selectButton).performClick();
            launcher.settle();
            find(row(launcher, "Newsletter"), Switch.class).setChecked(true);
            assertTrue(launcher.texts().toString(), launcher.texts().contains("Support"));
            assertEquals("Ann", UtilitiesClass.getDataFromGID("contact", "name", ""));

            touch(launcher, row(launcher, "Send"));
            List<LocalServer.Request> sent = server.requestsTo("/send");
            assertEquals(1, sent.size());
            String body = sent.get(0).body;
            assertEquals("Ann", field(body, "name"));
            assertEquals("h", field(body, "topic"));
            assertEquals("y", field(body, "news"));
            assertEquals("Thanks", launcher.screen().configs.get("title"));
        }
    }

    @Test
    public void plvNavigatesLikePl() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/next", "<par><cfg><vt>w</vt><title>Next</title><show>content</show></cfg><e><content>x</content></e></par>");
            Launcher launcher = start("<par><cfg><vt>fr</vt><title>Survey</title><gid>survey</gid></cfg>"
                    + "<e><type>tf</type><title>Remark</title><key>remark</key></e>"
                    + "<e><type>tf</type><title>City</title><key>city</key></e></par>");
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
            Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            here.setLatitude(44.5);
            here.setLongitude(26.25);
            here.setAccuracy(5);
            here.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).simulateLocation(here);

            launcher.act("plv:", server.url("/next"));
            for (int i = 0; i < 100 && server.requestsTo("/next").isEmpty(); i++) {
                Thread.sleep(50); // the location is looked up on the request's own thread
                launcher.settle();
            }
            assertEquals(1, server.requestsTo("/next").size());
            assertEquals("44.5", field(server.requestsTo("/next").get(0).body, "lat"));
        }
    }

    /** Serves one picked picture: its "_data" column is the file's path, as the media store gives it. */
    public static class Pictures extends android.content.ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "image/png";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPictureChosenThroughTheChooserIsKeptForItsRow() throws Exception {
        Launcher launcher = start("<par><cfg><vt>fr</vt><title>Profile</title><gid>profile</gid></cfg>"
                + "<e><type>tf</type><title>Nick</title><key>nick</key></e>"
                + "<e><type>i</type><title>Photo</title><key>photo</key><a>alert:</a><pr>Got it</pr></e></par>");
        java.io.File picture = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Pictures.path = picture.getPath();
        org.robolectric.Robolectric.buildContentProvider(Pictures.class).create("jobs10.pictures");

        touch(launcher, row(launcher, "Photo"));
        ShadowDialog.getLatestDialog().findViewById(R.id.loadImage).performClick();
        launcher.settle();
        android.app.Activity main = launcher.current();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
        Shadows.shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.parse("content://jobs10.pictures/1")));
        launcher.settle();

        assertEquals("&A-IMG&", UtilitiesClass.getDataFromGID("profile", "photo", ""));
        assertTrue(new java.io.File(Launcher.filesDir() + "form-profile/photo.jpg").exists());
        assertEquals("Got it", latestAlert());
    }

    @Test
    public void aResetPictureRowDropsTheSavedPicture() throws Exception {
        java.io.File dir = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "form-profile");
        dir.mkdirs();
        java.io.File saved = new java.io.File(dir, "photo.jpg");
        java.io.File original = new java.io.File(dir, "photo.jpg-original");
        assertTrue(saved.createNewFile() && original.createNewFile());
        start("<par><cfg><vt>fr</vt><title>Profile</title><gid>profile</gid></cfg>"
                + "<e><type>tf</type><title>Nick</title><key>nick</key></e>"
                + "<e><type>i</type><title>Photo</title><key>photo</key><res>yes</res></e></par>");
        assertTrue(!saved.exists() && !original.exists());
    }
}
