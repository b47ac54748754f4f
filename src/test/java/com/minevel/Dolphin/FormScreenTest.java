package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Switch;

import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J11: the form screen (`fr`) reached from the program's start. */
@RunWith(DolphinTestRunner.class)
public class FormScreenTest {

    private static Launcher start(String form) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "fr", "form.xml"));
        app.put("form.xml", form);
        return Launcher.start(app);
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
                    + "<e><type>dp</type><title>Visit</title><key>visit</key><dt>1</dt><dvf>yyyy-MM-dd</dvf></e>"
                    + "<e><type>g</type></e>"
                    + "<e><type>b</type><title>Send</title><a>pv:</a><pr>" + server.url("/send") + "</pr></e></par>");
            assertTrue(launcher.texts().toString(), launcher.texts().containsAll(
                    java.util.Arrays.asList("Contact", "Your details", "Name", "Topic", "Newsletter", "Send")));

            // the harmless mistake: sending without the required name
            launcher.touch(launcher.row("Send"));
            assertEquals("Please enter your name", Launcher.alert());
            assertEquals(0, server.requestsTo("/send").size());

            EditText name = Launcher.find(launcher.row("Name"), EditText.class);
            name.setText("Ann");
            launcher.touch(launcher.row("Topic"));
            Dialog picker = ShadowDialog.getLatestDialog();
            ((kankan.wheel.widget.WheelView) picker.findViewById(R.id.first)).setCurrentItem(1);
            picker.findViewById(R.id.selectButton).performClick();
            launcher.settle();
            Launcher.find(launcher.row("Newsletter"), Switch.class).setChecked(true);
            launcher.touch(launcher.row("Visit"));
            android.app.AlertDialog dates = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            Launcher.find(dates.getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(2026, 4, 20);
            dates.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            launcher.settle();
            assertTrue(launcher.texts().toString(), launcher.texts().containsAll(java.util.Arrays.asList("Support", "2026-05-20")));
            assertEquals("Ann", UtilitiesClass.getDataFromGID("contact", "name", ""));

            launcher.touch(launcher.row("Send"));
            List<LocalServer.Request> sent = server.requestsTo("/send");
            assertEquals(1, sent.size());
            String body = sent.get(0).body;
            assertEquals("Ann", Launcher.field(body, "name"));
            assertEquals("h", Launcher.field(body, "topic"));
            assertEquals("y", Launcher.field(body, "news"));
            assertEquals("2026-05-20", Launcher.field(body, "visit"));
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
            assertEquals("44.5", Launcher.field(server.requestsTo("/next").get(0).body, "lat"));
        }
    }

    @Test
    public void aSavedPictureIsPostedInsideOneWellFramedBody() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/send", "<par><cfg><vt>w</vt><title>Thanks</title><show>content</show></cfg><e><content>Sent.</content></e></par>");
            Launcher launcher = start("<par><cfg><vt>fr</vt><title>Profile</title><gid>profile</gid></cfg>"
                    + "<e><type>tf</type><title>Nick</title><key>nick</key></e>"
                    + "<e><type>i</type><title>Photo</title><key>photo</key></e>"
                    + "<e><type>b</type><title>Send</title><a>pv:</a><pr>" + server.url("/send") + "</pr></e></par>");
            java.io.File dir = new java.io.File(Launcher.filesDir() + "form-profile");
            dir.mkdirs();
            java.nio.file.Files.write(new java.io.File(dir, "photo.jpg").toPath(), "JFIF".getBytes("UTF-8"));
            UtilitiesClass.putDataToGID("profile", "photo", "&A-IMG&");
            Launcher.find(launcher.row("Nick"), EditText.class).setText("Ann");

            launcher.touch(launcher.row("Send"));
            String body = server.requestsTo("/send").get(0).body;
            String end = "\r\n--0xKhTmLbOuNdArY--\r\n";
            assertEquals(body, body.length() - end.length(), body.indexOf(end));
            assertFalse(body, body.contains("--0xKhTmLbOuNdArY\r\n\r\n--"));
            assertTrue(body, body.contains("filename=\"photo.jpg\"\r\nContent-Transfer-Encoding: image/png\r\n\r\nJFIF\r\n--"));
            assertEquals("Ann", Launcher.field(body, "nick"));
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

        launcher.touch(launcher.row("Photo"));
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
        assertEquals("Got it", Launcher.alert());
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
