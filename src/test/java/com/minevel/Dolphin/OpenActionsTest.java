package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;

import com.minevel.GenericViews.WebViewController;
import com.minevel.Utilities.InternalFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** J26: open a URL outside or in the app's web screen, phone call, SMS and e-mail, from a screen's actions. */
@RunWith(DolphinTestRunner.class)
public class OpenActionsTest {

    /** Installs a one-screen app whose first screen has the given cfg children and rows, and launches it. */
    static Launcher start(String cfg, String rows) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi>" + cfg + "</cfg>" + rows + "</par>");
        return Launcher.start(app).awaitScreen();
    }

    @Test
    public void urlCallSmsAndMailReachTheirApps() throws Exception {
        Launcher l = start("", "<e><n>Row</n></e>");
        l.act("url:", "http://example.org/a");
        l.act("call:", "555 123 4567");
        // no messaging app: the compose action says so (the check the code makes)
        l.act("sms:b:", "555::Hi");
        assertEquals("Device can not send text messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ComponentName sms = new ComponentName("com.example.sms", "Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sms");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, filter);
        l.act("sms:b:", "555::Hi");
        l.act("e:t:", "a@example.org::Subject");

        assertEquals(l.outside.toString(), 4, l.outside.size());
        assertEquals(Intent.ACTION_VIEW, l.outside.get(0).getAction());
        assertEquals(Uri.parse("http://example.org/a"), l.outside.get(0).getData());
        assertEquals(Intent.ACTION_CALL, l.outside.get(1).getAction());
        assertEquals("tel:5551234567", l.outside.get(1).getDataString());
        assertEquals("sms:555", l.outside.get(2).getDataString());
        assertEquals("Hi", l.outside.get(2).getStringExtra("sms_body"));
        Intent mail = l.outside.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void webScreenOpensTheUrlInTheApp() throws Exception {
        Launcher l = start("", "<e><n>Row</n></e><la><a>surl:</a><pr>http://example.org/page</pr></la>");
        assertTrue(String.valueOf(l.screen()), l.screen() instanceof WebViewController);
        assertEquals("http://example.org/page", l.screen().elements.get(0).get("url"));
        assertTrue(l.outside.isEmpty());
    }

    @Test
    public void directSmsRunsTheSentOrErrorAction() throws Exception {
        Launcher l = start("<smsa>note:</smsa><smspr>Sent</smspr><smsea>note:</smsea><smsepr>Not sent</smsepr>", "<e><n>Row</n></e>");
        l.act("smsd:b:", "555::Hello");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("555", sent.getDestinationAddress());
        assertEquals("Hello", sent.getText());
        sent.getSentIntent().send(RuntimeEnvironment.getApplication(), android.app.Activity.RESULT_OK, null);
        l.settle();
        assertEquals("Sent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        l.act("smsd:b:", "556::Again");
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        l.settle();
        assertEquals("Not sent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Device can not send text messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mailAttachesTheFormPhotosThroughTheProvider() throws Exception {
        Launcher l = start("", "<e><n>Row</n></e>");
        File folder = new File(Launcher.filesDir() + "form-f1");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "photo.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        l.act("sgid:", "f1::&A-IMG&::photo::Ann::name");
        l.act("e:t:b:gid:", "a@example.org::Form::<b>Hello</b>::f1");

        Intent mail = l.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Hello", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("content://" + InternalFileProvider.AUTHORITY + "/photo.jpg", files.get(0).toString());
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(files.get(0), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("photo.jpg", c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }
}
