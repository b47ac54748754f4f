package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.minevel.Utilities.VideoPlayer;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.WebBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The media player screen (vt "mp", its url a VAST document on the local server) and the pv_ video activity, from the
 * program's start. The host's media player is told each medium's duration; the player's one-second timer runs in real
 * time, so play() moves the host clock one second per tick.
 */
@RunWith(DolphinTestRunner.class)
public class MediaPlayerTest {

    private LocalServer server;
    private Launcher launcher;
    private final AtomicInteger ticks = new AtomicInteger();
    /** Dialogs shown before the program started (the host keeps them between tests) and at its start. */
    private int dialogsBefore;
    /** Counts the player's timer ticks. */
    private final BroadcastReceiver tick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ticks.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
    }

    /** Ends the process as the system would: the activities stop (the player finishes, receivers go), so nothing runs on into the next test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(tick);
        if (launcher != null) {
            try {
                launcher.screen().onStop(); // the screen's own stop: the player finishes, its receivers go
            } catch (RuntimeException e) {
                // no screen
            }
            for (int i = launcher.activities.size() - 1; i >= 0; i--) {
                try {
                    launcher.activities.get(i).pause().stop().destroy();
                } catch (RuntimeException e) {
                    // already gone
                }
            }
        }
        server.close();
    }

    /** J25: the ads play in sequence order with their VAST pings; a medium that fails runs the error action and the queue goes on. */
    @Test
    public void mpScreenPlaysTheVastAdsInTurnWithTheirPingsAndActions() throws Exception {
        String a = media("/a.mp4", 4000), b = media("/b.mp4", 2000), c = media("/c.mp4", 3000);
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(c)).scheduleErrorAtOffset(500, 1, 0);
        server.reply("/vast.xml", vast(
                ad(2, linear(b, 2, track("start", "/t/start2") + track("complete", "/t/complete2")), ""),
                ad(3, linear(c, 3, track("start", "/t/start3") + track("complete", "/t/complete3")), "<Error>" + server.url("/t/error3?code=[ERRORCODE]") + "</Error>"),
                ad(1, linear(a, 4, track("start", "/t/start1") + track("firstQuartile", "/t/q1") + track("midpoint", "/t/mid1")
                        + track("thirdQuartile", "/t/q3") + track("complete", "/t/complete1") + track("pause", "/t/pause1")
                        + track("resume", "/t/resume1")), "<Impression>" + server.url("/t/imp1") + "</Impression>")));
        start("<url>" + server.url("/vast.xml") + "</url><fa>alert:</fa><fpr>All played</fpr><ea>alert:</ea><epr>Bad media</epr>");
        long timersBefore = timerThreads();

        surfaceCreated();
        play(3);
        run("pause", null);
        play(2);
        run("play", null);
        play(12);

        assertEquals(1, server.requestsTo("/vast.xml").size());
        assertEquals(Arrays.asList("/t/complete1", "/t/complete2", "/t/error3?code=405", "/t/imp1", "/t/mid1", "/t/pause1",
                "/t/q1", "/t/q3", "/t/resume1", "/t/start1", "/t/start2", "/t/start3"), pings(12));
        assertEquals(Arrays.asList("All played", "Bad media"), sorted(alerts(2)));
        for (int i = 0; i < 100 && timerThreads() > timersBefore; i++) {
            Thread.sleep(10);
        }
        assertEquals(timersBefore, timerThreads()); // each unit's tick thread ends with it
    }

    /** J25: a Wrapper whose ad is only a NonLinear counts the Wrapper's impression with the ad's own when the overlay shows. */
    @Test
    public void aWrappedNonLinearAdCountsTheWrappersImpression() throws Exception {
        server.reply("/inline.xml", vast(ad(1, nonLinear("<NonLinear width=\"300\" height=\"50\">" + image("/one.png") + "</NonLinear>", ""),
                "<Impression>" + server.url("/t/imp") + "</Impression>")));
        server.reply("/vast.xml", "<VAST version=\"3.0\"><Ad id=\"1\"><Wrapper><AdSystem>local</AdSystem><VASTAdTagURI>" + server.url("/inline.xml")
                + "</VASTAdTagURI><Impression>" + server.url("/t/wrapperimp") + "</Impression></Wrapper></Ad></VAST>");
        start("<url>" + server.url("/vast.xml") + "</url>");

        surfaceCreated();
        play(1);
        assertEquals(Arrays.asList("/t/imp", "/t/wrapperimp"), pings(2));
    }

    /** J25 overlays: NonLinear images and HTML shown and removed on time; their links run an app action, player commands and a web page. */
    @Test
    public void nonLinearOverlaysShowOnTimeAndTheirLinksWork() throws Exception {
        String a = media("/a.mp4", 8000), b = media("/b.mp4", 8000);
        server.reply("/vast.xml", vast(
                ad(1, linear(a, 8, track("skip", "/t/skip1"))
                        + nonLinear("<NonLinear width=\"300\" height=\"50\" minSuggestedDuration=\"00:00:02\">" + image("/one.png")
                        + "<NonLinearClickThrough>minevel-act://alert?Clicked</NonLinearClickThrough></NonLinear>", track("creativeView", "/t/view1"))
                        + nonLinear("<NonLinear width=\"100\" height=\"30\">" + image("/skip.png")
                        + "<NonLinearClickThrough>apsplayer://skip</NonLinearClickThrough></NonLinear>", "")
                        + nonLinear("<NonLinear apiFramework=\"IGNITE\"><AdParameters>vt=wd</AdParameters></NonLinear>", ""),
                        "<Error>" + server.url("/t/error1?code=[ERRORCODE]") + "</Error>"),
                ad(2, linear(b, 8, track("pause", "/t/pause2")) + nonLinear("<NonLinear width=\"300\" height=\"50\">" + image("/two.png")
                        + "<NonLinearClickThrough>" + server.url("/landing") + "</NonLinearClickThrough></NonLinear>", "")
                        + nonLinear("<NonLinear width=\"300\" height=\"50\"><HTMLResource><![CDATA[<a href=\"apsplayer://pause\">Pause</a>]]>"
                        + "</HTMLResource></NonLinear>", ""), "")));
        start("<url>" + server.url("/vast.xml") + "</url>");

        surfaceCreated();
        play(1);
        List<ImageView> shown = overlayImages();
        assertEquals(2, shown.size()); // the IGNITE ad names no screen: left out
        assertNotNull(mainView().findViewById(com.minevel.vastplayer.R.id.controlsoverlay));
        shown.get(0).performClick();
        idle();
        assertEquals(Collections.singletonList("Clicked"), alerts(1));
        play(2);
        assertEquals(Collections.singletonList(shown.get(1)), overlayImages());

        shown.get(1).performClick(); // apsplayer://skip
        idle();
        play(1);
        List<ImageView> next = overlayImages();
        assertEquals(1, next.size());
        next.get(0).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url("/landing"), page.getStringExtra("url"));
        WebView html = Launcher.find(mainView().getChildAt(1), WebView.class);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Pause"));
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "apsplayer://pause"); // the page's link
        assertFalse(APSMediaPlayer.getInstance().isPlaying());
        assertEquals(Arrays.asList("/t/error1?code=503", "/t/pause2", "/t/skip1", "/t/view1"), pings(4));
    }

    /**
     * J25 configured overlays: a button, a text and a skip button shown and removed on time; a mid-roll break whose
     * document is missing leaves the content playing, one at 40% plays its ad, then the content resumes where it
     * stopped with the text shown before the break.
     */
    @Test
    public void configuredOverlaysAndMidrollBreaksRunOnTheContentsTimeline() throws Exception {
        String content = media("/content.mp4", 12000), ad = media("/ad.mp4", 1000);
        server.reply("/ad.xml", vast(ad(1, linear(ad, 1, track("start", "/t/adstart") + track("complete", "/t/adcomplete")), "")));
        server.reply("/config.xml", "<configuration><unit url=\"" + content + "\" controls=\"none\"><TrackingEvents>" + track("skip", "/t/skip")
                + "</TrackingEvents>" + overlay("button", "start=\"0\" end=\"0\"", "aps_button_title=\"More\" aps_click_url=\"minevel-act://alert?More\"")
                + overlay("text", "start=\"1\" end=\"+8\" fadein=\"0.5\"", "aps_text=\"Hello\"")
                + overlay("midroll", "start=\"1\"", "aps_midroll_url=\"" + server.url("/missing.xml") + "\"")
                + overlay("midroll", "start=\"40%\" end=\"+1\"", "aps_midroll_url=\"" + server.url("/ad.xml") + "\"")
                + overlay("skip", "start=\"5\"", "aps_skip_offset=\"8\"") + "</unit></configuration>");
        start("<url>" + server.url("/config.xml") + "</url><fa>alert:</fa><fpr>All played</fpr>");
        APSMediaPlayer player = APSMediaPlayer.getInstance();

        surfaceCreated();
        launcher.findText("More").performClick();
        assertEquals(Collections.singletonList("More"), alerts(1));
        play(2);
        assertEquals(Collections.singletonList("Hello"), Launcher.texts(overlays()));
        playUntil(() -> ad.equals(player.getCurrentPlayingUrl()));
        playUntil(() -> content.equals(player.getCurrentPlayingUrl()));
        assertTrue(player.currentPlaybackTime() >= 4000); // where the break began
        play(1);
        assertTrue(Launcher.texts(overlays()).contains("Hello"));
        playUntil(() -> launcher.findText("Skip") != null);
        launcher.findText("Skip").performClick();
        play(1);
        assertEquals(Arrays.asList("More", "All played"), alerts(2));
        assertEquals(Arrays.asList("/t/adcomplete", "/t/adstart", "/t/skip"), pings(3));
    }

    /** J25 transport: controls hidden and shown, a tap, fullscreen and back, stop; the player's events run the screen's actions. */
    @Test
    public void transportActionsAndPlayerEventsRunTheScreensActions() throws Exception {
        String a = media("/a.mp4", 8000), b = media("/b.mp4", 8000);
        server.reply("/vast.xml", vast(
                ad(1, linear(a, 8, track("fullscreen", "/t/full1") + track("exitFullscreen", "/t/exit1") + track("complete", "/t/complete1")), ""),
                ad(2, linear(b, 8, track("start", "/t/start2")), "")));
        start("<url>" + server.url("/vast.xml") + "</url><cda>alert:</cda><cdpr>Shown</cdpr><cha>alert:</cha><chpr>Hidden</chpr>"
                + "<ta>alert:</ta><tpr>Tapped</tpr>");

        surfaceCreated();
        play(1);
        run("hideControls", null);
        run("showControls", null);
        assertEquals(Arrays.asList("Hidden", "Shown"), alerts(2)); // (the bar showed at the start too)
        tap(mainView().getChildAt(1));
        assertEquals(Arrays.asList("Hidden", "Hidden", "Shown", "Tapped"), sorted(alerts(4))); // the tap also hides the bar

        View player = mainView();
        run("tf", null);
        assertEquals("mediaplayer", ((View) player.getParent()).getTag());
        run("tf", null);
        assertEquals(null, ((View) player.getParent()).getTag());
        run("stop", null);
        play(1);
        assertEquals(b, APSMediaPlayer.getInstance().getCurrentPlayingUrl());
        assertEquals(Arrays.asList("/t/exit1", "/t/full1", "/t/start2"), pings(3));
    }

    /** J25 pv_: the video activity plays a file, and a YouTube link as a YouTube overlay. */
    @Test
    public void videoActivityPlaysAFileAndAYouTubeLink() throws Exception {
        String a = media("/clip.mp4", 2000);
        start("l", "<e><n>Clips</n></e>");

        launcher.act("pv_", a);
        assertEquals(VideoPlayer.class, launcher.current().getClass());
        surfaceCreated();
        play(1);
        assertTrue(APSMediaPlayer.getInstance().isPlaying());
        play(2);
        assertFalse(APSMediaPlayer.getInstance().isProcessing());
        launcher.activities.get(launcher.activities.size() - 1).pause().stop();

        launcher.act("pv_", "https://www.youtube.com/watch?v=abc123");
        WebView web = Launcher.find(APSMediaPlayer.getInstance().viewController(), WebView.class);
        assertNotNull(web);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("abc123"));
    }

    /** Mended joins: an audio file (prepared with no video size) plays to its end, and a resume before the surface exists does not stop the screen. */
    @Test
    public void audioOnlyMediaPlaysAndAResumeBeforeTheSurfaceIsHarmless() throws Exception {
        String song = media("/song.mp3", 2000);
        start("<url>" + song + "</url><fa>alert:</fa><fpr>Done</fpr>");

        launcher.activities.get(launcher.activities.size() - 1).pause().resume(); // the screen's activity
        surfaceCreated();
        play(1);
        assertTrue(APSMediaPlayer.getInstance().isPlaying());
        play(2);
        assertEquals(Collections.singletonList("Done"), alerts(1));
        assertTrue(server.requestsTo("/song.mp3").isEmpty());
    }

    /** A conf: action run once the player's surface exists (with nothing to play yet) starts its first unit. */
    @Test
    public void confAfterTheSurfaceExistsPlaysItsFirstUnit() throws Exception {
        String clip = media("/clip.mp4", 2000);
        start("<fa>alert:</fa><fpr>Done</fpr>");

        surfaceCreated();
        run("conf:", clip);
        play(1);
        assertTrue(APSMediaPlayer.getInstance().isPlaying());
        assertEquals(clip, APSMediaPlayer.getInstance().getCurrentPlayingUrl());
        play(2);
        assertEquals(Collections.singletonList("Done"), alerts(1));
    }

    // ---------------------------------------------------------------------------------------------

    /** A medium on the local server whose duration the host's player knows. */
    private String media(String path, int duration) {
        String url = server.url(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 100));
        return url;
    }

    private void start(String screenConfig) throws Exception {
        start("mp", "<cfg><title>Video</title><avi>video</avi>" + screenConfig + "</cfg>");
    }

    /** Installs an app whose first screen has this view type and content, and launches it. */
    private void start(String viewType, String screen) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml("", viewType, "first.xml"));
        app.put("first.xml", "<par>" + screen + "</par>");
        launcher = Launcher.start(app);
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(tick, new IntentFilter(APSMediaPlayer.APSMoviePlayerUpdateNotification));
    }

    private static String overlay(String type, String timing, String parameters) {
        return "<overlay type=\"" + type + "\" " + timing + "><parameters " + parameters + "/></overlay>";
    }

    private String vast(String... ads) {
        StringBuilder s = new StringBuilder("<VAST version=\"3.0\">");
        for (String ad : ads) {
            s.append(ad);
        }
        return s.append("</VAST>").toString();
    }

    private String ad(int sequence, String creatives, String extra) {
        return "<Ad id=\"" + sequence + "\" sequence=\"" + sequence + "\"><InLine><AdSystem>local</AdSystem>" + extra + "<Creatives>" + creatives
                + "</Creatives></InLine></Ad>";
    }

    private String linear(String media, int seconds, String tracking) {
        return "<Creative><Linear><Duration>00:00:0" + seconds + "</Duration><TrackingEvents>" + tracking + "</TrackingEvents><MediaFiles>"
                + "<MediaFile type=\"application/x-shockwave-flash\">" + media.replace(".mp", ".sw") + "</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">" + media + "</MediaFile></MediaFiles></Linear></Creative>";
    }

    private String nonLinear(String nonLinear, String tracking) {
        return "<Creative><NonLinearAds>" + nonLinear + "<TrackingEvents>" + tracking + "</TrackingEvents></NonLinearAds></Creative>";
    }

    private String image(String path) {
        return "<StaticResource creativeType=\"image/png\">" + server.url(path) + "</StaticResource>";
    }

    private String track(String event, String path) {
        return "<Tracking event=\"" + event + "\">" + server.url(path) + "</Tracking>";
    }

    /** The host gives the player's SurfaceView its surface. */
    private static void surfaceCreated() {
        SurfaceView view = Launcher.find(APSMediaPlayer.getInstance().viewController(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        idle();
    }

    /** Moves the host clock on second by second, each second waiting for the player's timer tick. */
    private void play(int seconds) throws InterruptedException {
        for (int s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int before = ticks.get();
            for (int i = 0; i < 400 && ticks.get() == before; i++) {
                Thread.sleep(5);
                idle();
            }
            idle();
        }
    }

    /** Plays on second by second until done holds (at most 10 seconds). */
    private void playUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int s = 0; s < 10 && !done.getAsBoolean(); s++) {
            play(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The live threads of java.util.Timer objects. */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an XML action on the current screen at once, without letting time pass. */
    private static void run(String a, String pr) {
        Launcher.runNow(a, pr);
        idle();
    }

    /** The tracking paths the server received, sorted, once `count` of them have arrived (or after 3 s). */
    private List<String> pings(int count) throws InterruptedException {
        for (int i = 0; i < 300 && server.requestsTo("/t/").size() < count; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        List<String> paths = new ArrayList<>();
        for (LocalServer.Request r : server.requestsTo("/t/")) {
            paths.add(r.path);
        }
        Collections.sort(paths);
        return paths;
    }

    /** The alerts since the start once there are `count` of them (actions of the player's events run after a timer), or after 2 s. */
    private List<String> alerts(int count) throws InterruptedException {
        for (int i = 0; i < 200 && alerts().size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        return alerts();
    }

    /** A finger tapping the view. */
    private static void tap(View view) {
        Launcher.press(view);
        idle();
    }

    /** The messages of the alerts shown since the start, oldest first. */
    private List<String> alerts() {
        List<String> messages = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown.subList(dialogsBefore, shown.size())) {
            if (d instanceof AlertDialog) {
                messages.add(String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage()));
            }
        }
        return messages;
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static ViewGroup mainView() {
        return (ViewGroup) APSMediaPlayer.getInstance().viewController();
    }

    private static ViewGroup overlays() {
        return (ViewGroup) mainView().getChildAt(1);
    }

    /** The clickable overlay images in the player's overlay container, in placing order. */
    private static List<ImageView> overlayImages() {
        ViewGroup container = (ViewGroup) mainView().getChildAt(1);
        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            ImageView image = Launcher.find(container.getChildAt(i), ImageView.class);
            if (image != null && image.hasOnClickListeners()) {
                images.add(image);
            }
        }
        return images;
    }
}
