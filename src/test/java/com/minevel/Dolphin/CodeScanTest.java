package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import com.google.zxing.client.android.CaptureActivity;
import com.minevel.GenericViews.CodescanViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J21: the code scan screen (`cs`): the scanner returns a code and the code leads to its result. */
@RunWith(DolphinTestRunner.class)
public class CodeScanTest {

    private Launcher launcher;

    private void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "cs", "scan.xml"));
        app.put("scan.xml", "<par><cfg><vt>cs</vt><title>Scan</title><aa>yes</aa><ap>no</ap></cfg></par>");
        launcher = Launcher.start(app);
        assertTrue(launcher.screen() instanceof CodescanViewController);
    }

    /** Fires up the scanner as the screen's link does, and hands its result back to the screen's activity as the host would. */
    private void scan(String code) {
        Activity main = launcher.current();
        launcher.act("startListening", null);
        Intent request = new Intent(main, CaptureActivity.class).setAction("com.google.zxing.client.android.SCAN");
        Intent result = new Intent("com.google.zxing.client.android.SCAN");
        if (code != null) {
            result.putExtra("SCAN_RESULT", code);
        }
        shadowOf(main).receiveResult(request, code != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        launcher.settle();
    }

    @Test
    public void eachKindOfCodeLeadsToItsResult() throws Exception {
        start();
        scan("https://example.org/menu");
        assertEquals(Intent.ACTION_VIEW, launcher.outside.get(0).getAction());
        assertEquals("https://example.org/menu", launcher.outside.get(0).getDataString());

        scan("tel:+15550100");
        assertEquals(Intent.ACTION_CALL, launcher.outside.get(1).getAction());
        assertEquals("tel:+15550100", launcher.outside.get(1).getDataString());

        scan("mailto:jane@example.org");
        assertEquals(Intent.ACTION_CHOOSER, launcher.outside.get(2).getAction());

        scan("SMSTO:5550100:See you");
        assertTrue(launcher.outside.size() == 4 || "Device can not send text messages".equals(Launcher.alert()));

        scan("MECARD:N:Roe,Jane;TEL:5550100;EMAIL:jane@example.org;;");
        List<ContentProviderOperation> ops = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        assertTrue(ops.toString(), ops.size() >= 3);
        assertTrue(ops.get(0).getUri().toString(), ops.get(0).getUri().toString().contains("raw_contacts"));

        scan("<a>alert:</a><pr>Hello from the code</pr>");
        assertEquals("Hello from the code", Launcher.alert());

        scan("minevel-act://alert?Via%20link");
        assertEquals("Via link", Launcher.alert());

        scan("minevel-act://alert?Via plain link");
        assertEquals("Via plain link", Launcher.alert());

        scan("Just some words");
        assertEquals("Just some words", Launcher.alert());
    }

    @Test
    public void aCancelledScanDoesNothing() throws Exception {
        start();
        int before = launcher.outside.size();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        scan(null);
        assertEquals(before, launcher.outside.size());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(launcher.screen() instanceof CodescanViewController);
        assertNotNull(launcher.current());
    }
}
