package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Music (MusicService, started at launch, with the music actions of the screens and the audio dialog), from the
 * program's start. The songs' media are told to the host's media player (one minute each).
 */
@RunWith(DolphinTestRunner.class)
public class MusicTest {

    private static final String[] SONGS = {"A", "B", "C", "D"};
    private Launcher launcher;

    /** J31: the service created at launch plays the queue the actions build, and its notification follows. */
    @Test
    public void musicActionsPlayTheQueueAndTheNotificationFollows() throws Exception {
        start("/a.mp3", "/b.mp3", "/c.mp3", "nothere.mp3");
        assertSame(launcher.services.get(MusicService.class).get(), GlobalSettings.mediaController);

        run("mpraq", null);
        run("play", null);
        assertEquals("Playing: Artist A - Song A", playing());
        run("next", null);
        assertEquals("Playing: Artist B - Song B", playing());
        run("prev", null); // within 3 s of the start: the song before
        assertEquals("Playing: Artist A - Song A", playing());
        run("play", null);
        assertEquals(MusicService.State.Paused, GlobalSettings.mediaController.mState);
        run("play", null);
        assertEquals(MusicService.State.Playing, GlobalSettings.mediaController.mState);

        run("mpclr", null);
        run("apq_", "9"); // no such element on the screen: nothing is added
        run("anpq_", "2");
        assertEquals("Playing: Artist C - Song C", playing());
        run("next", null); // the queue holds C only
        assertEquals("Playing: Artist C - Song C", playing());
        run("apq_", "3");
        run("apq_", "2");
        run("next", null); // D names no existing asset: it is skipped for the C after it
        assertEquals("Could not open media", ShadowToast.getTextOfLatestToast());
        assertEquals(2, GlobalSettings.mediaController.currentPosition);
        assertEquals("Playing: Artist C - Song C", playing());

        // quitting while a song plays: the app leaves, the song and its notification stay
        android.app.Activity main = launcher.current();
        main.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        launcher.settle(); // the lifecycle goes on to destroy
        assertTrue(main.isDestroyed());
        assertTrue(!org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("Playing: Artist C - Song C", playing());
    }

    /** A song that cannot be played is marked and skipped; the audio dialog shows the queue, seeks with its bar and plays a tapped row. */
    @Test
    public void aBadSongIsSkippedAndTheAudioDialogSeeksAndPlaysRows() throws Exception {
        start("/a.mp3", "/b.mp3", "/c.mp3");
        ShadowMediaPlayer.getMediaInfo(source("/b.mp3")).scheduleErrorAtOffset(100, 1, 0);
        run("mpraq", null);
        run("play", null);
        run("next", null);
        assertEquals("Could not open media", ShadowToast.getTextOfLatestToast());
        assertEquals("Playing: Artist C - Song C", playing());

        launcher.act("tmp", null);
        AudioManager dialog = GlobalSettings.audioManager;
        assertSame(dialog, ShadowDialog.getLatestDialog());
        List<String> texts = Launcher.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Song C", "Artist C", "Song A - Artist A", "Song B - Artist B")));
        SeekBar bar = Launcher.find(dialog.getWindow().getDecorView(), SeekBar.class);
        assertEquals(60000, bar.getMax());
        dialog.onProgressChanged(bar, 45000, true); // the user drags the bar
        idle();
        assertTrue(String.valueOf(GlobalSettings.mediaController.getMediaPlayer().getCurrentPosition()),
                GlobalSettings.mediaController.getMediaPlayer().getCurrentPosition() >= 45000);

        ListView rows = Launcher.find(dialog.getWindow().getDecorView(), ListView.class);
        rows.performItemClick(null, 0, 0);
        idle();
        assertEquals("Playing: Artist A - Song A", playing());
        assertTrue(Launcher.texts(dialog.getWindow().getDecorView()).contains("Song A"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Installs a list screen with one song per medium (paths on 127.0.0.1, told to the host's player; other names are assets) and launches. */
    private void start(String... media) throws Exception {
        StringBuilder screen = new StringBuilder("<par><cfg><title>Songs</title></cfg>");
        for (int i = 0; i < media.length; i++) {
            ShadowMediaPlayer.addMediaInfo(source(media[i]), new ShadowMediaPlayer.MediaInfo(60000, 100));
            screen.append("<e><n>Song ").append(SONGS[i]).append("</n><d>Artist ").append(SONGS[i]).append("</d><m>")
                    .append(url(media[i])).append("</m></e>");
        }
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", "l", "songs.xml"));
        app.put("songs.xml", screen.append("</par>").toString());
        launcher = Launcher.start(app);
    }

    private static String url(String path) {
        return path.startsWith("/") ? "http://127.0.0.1:9" + path : path;
    }

    private static DataSource source(String path) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url(path)));
    }

    /** Runs an XML action on the current screen at once, then lets the host's player prepare (no more time passes). */
    private static void run(String a, String pr) {
        Launcher.runNow(a, pr);
        idle();
    }

    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The music notification as "state: text", once the service reports Playing. */
    private static String playing() {
        assertEquals(MusicService.State.Playing, GlobalSettings.mediaController.mState);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(com.minevel.Dolphin.R.layout.custom_audiomanagernotification);
        String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        return title.substring(title.lastIndexOf(" - ") + 3) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
