package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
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
import java.util.ArrayList;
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

    private static final String[] SONGS = {"A", "B", "C"};
    private Launcher launcher;

    /** J31: the service created at launch plays the queue the actions build, and its notification follows. */
    @Test
    public void musicActionsPlayTheQueueAndTheNotificationFollows() throws Exception {
        start("/a.mp3", "/b.mp3", "/c.mp3");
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
        List<String> texts = texts(dialog);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Song C", "Artist C", "Song A - Artist A", "Song B - Artist B")));
        SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
        assertEquals(60000, bar.getMax());
        dialog.onProgressChanged(bar, 45000, true); // the user drags the bar
        idle();
        assertTrue(String.valueOf(GlobalSettings.mediaController.getMediaPlayer().getCurrentPosition()),
                GlobalSettings.mediaController.getMediaPlayer().getCurrentPosition() >= 45000);

        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        rows.performItemClick(null, 0, 0);
        idle();
        assertEquals("Playing: Artist A - Song A", playing());
        assertTrue(texts(dialog).contains("Song A"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Installs a list screen with one song per medium (the media on 127.0.0.1, told to the host's player) and launches. */
    private void start(String... media) throws Exception {
        StringBuilder screen = new StringBuilder("<par><cfg><title>Songs</title></cfg>");
        for (int i = 0; i < media.length; i++) {
            ShadowMediaPlayer.addMediaInfo(source(media[i]), new ShadowMediaPlayer.MediaInfo(60000, 100));
            screen.append("<e><n>Song ").append(SONGS[i]).append("</n><d>Artist ").append(SONGS[i]).append("</d><m>")
                    .append(url(media[i])).append("</m></e>");
        }
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e><vt>l</vt><px>songs.xml</px></e></par>");
        app.put("songs.xml", screen.append("</par>").toString());
        Launcher.installXml(app);
        launcher = new Launcher();
        launcher.launch();
    }

    private static String url(String path) {
        return "http://127.0.0.1:9" + path;
    }

    private static DataSource source(String path) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url(path)));
    }

    /** Runs an XML action on the current screen at once, then lets the host's player prepare (no more time passes). */
    private static void run(String a, String pr) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("a", a);
        if (pr != null) {
            m.put("pr", pr);
        }
        Action action = ActionManager.actionFromDictionary(m);
        action.target = GlobalSettings.currentView;
        ActionManager.getInstance().performAction(action); // what ActionManager's timer runs on the UI thread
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

    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(android.view.View v, List<String> out) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static <T extends android.view.View> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
