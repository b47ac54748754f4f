package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** J8: file downloads with their progress, and document preview. */
@RunWith(DolphinTestRunner.class)
public class DownloadActionsTest {

    private static Launcher start() throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>Row</n></e></par>");
        return Launcher.start(app).awaitScreen();
    }

    private static Object datastore(String key) {
        HashMap<String, Object> store = com.minevel.CoreServices.SecuredStorage.getSecuredBundle("datastore");
        return store == null ? null : store.get(key);
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void filesAreDownloadedWithProgressThenTheActionRuns() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/a.txt", "alpha").reply("/a-thumb.png", "thumb").reply("/b.txt", "beta");
            Launcher l = start();
            // a file without its folder: the action counts its arguments and fetches nothing
            l.act("getfiles:", server.url("/a.txt") + "::a.txt::");
            assertTrue(server.requests.isEmpty());

            l.act("getfiles:", server.url("/a.txt") + "::a.txt::" + server.url("/a-thumb.png") + "::docs::"
                    + server.url("/b.txt") + "::b.txt::::docs::ss_k_::yes__docs");
            String docs = Launcher.filesDir() + "docs/";
            l.await(() -> datastore("docs") != null);
            assertEquals("yes", datastore("docs"));
            assertEquals("alpha", text(new File(docs + "a.txt")));
            assertEquals("thumb", text(new File(docs + "a.txt_THUMB")));
            assertEquals("beta", text(new File(docs + "b.txt")));
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(100, progress.getProgress());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void documentsAreDownloadedAndOffered() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/report.pdf", "%PDF-1.4");
            Launcher l = start();
            l.act("vdoc:t:", server.url("/report.pdf") + "::pdf");
            l.await(() -> !l.outside.isEmpty());
            Intent view = l.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            File doc = new File(view.getData().getPath());
            assertEquals(new File(Launcher.filesDir() + "temp").getCanonicalFile(), doc.getParentFile().getCanonicalFile());
            assertEquals("%PDF-1.4", text(doc));
            assertEquals("application/pdf", view.getType());

            File local = new File(Launcher.filesDir() + "notes.txt");
            try (FileOutputStream out = new FileOutputStream(local)) {
                out.write("hi".getBytes("UTF-8"));
            }
            l.act("vdoc:t:", local.getPath() + "::txt");
            assertEquals(Uri.fromFile(local), ((Intent) l.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT)).getData());
            // a file that is not there
            l.act("vdoc:t:", Launcher.filesDir() + "gone.txt::txt");
            assertEquals("Document not found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(2, l.outside.size());
        }
    }
}
