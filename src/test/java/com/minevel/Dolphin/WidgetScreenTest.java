package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;
import com.minevel.WidgetPrimitives.MediaSliderPrimitive;
import com.minevel.WidgetPrimitives.TextFieldPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The widget screen (wd) and its primitives, started from main.xml. */
@RunWith(DolphinTestRunner.class)
public class WidgetScreenTest {

    private Launcher launcher;

    private WidgetViewController start(String widget, String... more) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>w</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e><vt>wd</vt><px>widget.xml</px></e></par>");
        app.put("widget.xml", "<par>" + widget + "</par>");
        for (int i = 0; i + 1 < more.length; i += 2) {
            app.put(more[i], more[i + 1]);
        }
        launcher = Launcher.start(app);
        return wvc();
    }

    private static String e(String body) {
        return "<e>" + body + "</e>";
    }

    /** The widget screen: the first widget in the top activity's views (a nested child may be the current view). */
    private WidgetViewController wvc() {
        return Launcher.find(launcher.current().getWindow().getDecorView(), WidgetViewController.class);
    }

    private View view(String avi) {
        return wvc().getViewForId(avi);
    }

    private HashMap<String, Object> element(String avi) {
        return wvc().elements.get(wvc().indexOfView(view(avi)));
    }

    private static RelativeLayout.LayoutParams frame(View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    /** Runs an action on the screen (or on the child named by tavi) as a tap would, then settles. */
    private void run(String a, String pr, String tavi) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("a", a);
        if (pr != null) {
            m.put("pr", pr);
        }
        if (tavi != null) {
            m.put("tavi", tavi);
        }
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(m), wvc());
        launcher.settle();
    }

    /** The texts a view draws on its canvas. */
    private static List<String> drawn(View v) {
        final List<String> out = new ArrayList<>();
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }
        };
        v.draw(c);
        return out;
    }

    private static Bitmap shown(View image) {
        return image instanceof android.widget.ImageView && ((android.widget.ImageView) image).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap() : null;
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void widgetsArePlacedPerOrientationScrollAndUnknownTypesAreDropped() throws Exception {
        WidgetViewController w = start("<cfg><avi>lay</avi></cfg>"
                + e("<type>label</type><avi>a</avi><n>A</n><x>10</x><y>20</y><w>100</w><h>30</h><lx>200</lx><ly>10</ly><lw>150</lw><lh>30</lh>")
                + e("<type>bogus</type><avi>x</avi><x>0</x><y>0</y><w>10</w><h>10</h>")
                + e("<type>image</type><avi>b</avi><i>star.png</i><x>40</x><y>900</y><w>50</w><h>50</h><lx>300</lx><ly>900</ly><lw>50</lw><lh>50</lh>"));
        assertEquals(2, w.bucket.getChildCount());
        assertNull(view("x"));
        assertEquals(10, frame(view("a")).leftMargin);
        assertEquals(100, frame(view("a")).width);
        assertEquals(40, frame(view("b")).leftMargin);

        run("scrollx:y:", "0::400", null);
        assertTrue("scrolled " + w.scrollView.getScrollY(), w.scrollView.getScrollY() > 0);

        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        Activity activity = launcher.current();
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : launcher.activities) {
            if (c.get() == activity) {
                c.configurationChange(activity.getResources().getConfiguration());
            }
        }
        launcher.settle();
        assertTrue(com.minevel.Main.GlobalSettings.currentOrientationIsLandscape);
        assertEquals(UtilitiesClass.iPhoneXToAndroid(150, true), frame(view("a")).width);
        assertEquals(UtilitiesClass.iPhoneXToAndroid(200, true, "c"), frame(view("a")).leftMargin);
        assertEquals(UtilitiesClass.iPhoneXToAndroid(300, true, "c"), frame(view("b")).leftMargin);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the asset and URL images for real
    public void labelsDrawTextAndImagesComeFromAssetsUrlsAndFormPhotos() throws Exception {
        LocalServer server = new LocalServer();
        server.reply("/pic.png", png(30, 20));
        start("<cfg><avi>pics</avi></cfg>"
                + e("<type>label</type><avi>l1</avi><n>Hello</n><x>0</x><y>0</y><w>200</w><h>30</h>")
                + e("<type>label</type><avi>l2</avi><n>World</n><na>c</na><x>0</x><y>40</y><w>200</w><h>30</h>")
                + e("<type>image</type><avi>asset</avi><i>star.png</i><x>0</x><y>80</y><w>50</w><h>50</h>")
                + e("<type>image</type><avi>url</avi><i>" + server.url("/pic.png") + "</i><x>60</x><y>80</y><w>50</w><h>50</h>")
                + e("<type>image</type><avi>photo</avi><gid>form</gid><gkey>pic</gkey><x>120</x><y>80</y><w>50</w><h>50</h>")
                + e("<type>image</type><avi>none</avi><x>180</x><y>80</y><w>50</w><h>50</h>"));
        assertEquals(java.util.Arrays.asList("Hello"), drawn(view("l1")));
        assertEquals(java.util.Arrays.asList("World"), drawn(view("l2")));
        assertEquals(32, shown(view("asset")).getWidth()); // star.png
        assertFalse(server.requestsTo("/pic.png").isEmpty());
        assertNotNull(shown(view("url")));
        assertNull(shown(view("photo")));
        assertNull(shown(view("none"))); // no image named: nothing shown, nothing asked for

        launcher.act("snapigid:k:s:", "form::pic::400");
        Intent capture = launcher.outside.get(launcher.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap taken = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(launcher.current()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", taken));
        launcher.settle();
        Bitmap photo = shown(view("photo"));
        assertNotNull(photo);
        assertTrue(Math.abs(4 * photo.getHeight() - 3 * photo.getWidth()) <= 4); // the 40x30 photo, scaled
        server.close();
    }

    @Test
    public void textFieldsStoreEveryKeystrokeUnderTheirFormKey() throws Exception {
        start("<cfg><avi>tf</avi></cfg>"
                + e("<type>textfield</type><avi>name</avi><gid>f</gid><gkey>name</gkey><x>0</x><y>0</y><w>200</w><h>30</h>")
                + e("<type>textfield</type><avi>city</avi><gid>f</gid><gkey>city</gkey><dv>Oslo</dv><x>0</x><y>40</y><w>200</w><h>30</h>")
                + e("<type>textfield</type><avi>mail</avi><gid>f</gid><gkey>mail</gkey><kt>nosuch</kt><x>0</x><y>80</y><w>200</w><h>30</h>"));
        assertEquals("Oslo", ((TextFieldPrimitive) view("city")).getText().toString());
        assertEquals("Oslo", UtilitiesClass.dataForForm("f").get("city"));
        TextFieldPrimitive name = (TextFieldPrimitive) view("name");
        name.append("A");
        assertEquals("A", UtilitiesClass.dataForForm("f").get("name"));
        name.append("nn");
        assertEquals("Ann", UtilitiesClass.dataForForm("f").get("name"));
        ((TextFieldPrimitive) view("city")).setText("Bergen");
        assertEquals("Bergen", UtilitiesClass.dataForForm("f").get("city"));
        // an unknown keyboard type gives the number keyboard
        assertEquals(android.text.InputType.TYPE_CLASS_NUMBER, ((TextFieldPrimitive) view("mail")).getInputType() & android.text.InputType.TYPE_MASK_CLASS);
        ((TextFieldPrimitive) view("mail")).append("42");
        assertEquals("42", UtilitiesClass.dataForForm("f").get("mail"));
    }

    @Test
    public void moveFadeToggleAndRestyleActionsChangeWidgets() throws Exception {
        start("<cfg><avi>acts</avi></cfg>"
                + e("<type>label</type><avi>t</avi><n>Title</n><bc>ffffff</bc><x>10</x><y>10</y><w>100</w><h>30</h>")
                + e("<type>label</type><avi>b</avi><n>Boxed</n><border>yes</border><borders>2</borders><x>10</x><y>100</y><w>100</w><h>30</h>"));
        run("ref:", "t::rel+40::same::200::same::0.3", null);
        assertEquals(50, frame(view("t")).leftMargin);
        assertEquals(200, frame(view("t")).width);
        run("rea:", "t::0::0::0.2::0.2::0.2", null);
        assertEquals(View.GONE, view("t").getVisibility());
        run("rea:", "t::1::1::1::1", null);
        assertEquals(View.VISIBLE, view("t").getVisibility());

        run("toggle:", "t::bc::ffffff::ff0000", null);
        assertEquals("ff0000", element("t").get("bc"));
        run("toggle:", "t::bc::ffffff::ff0000", null);
        assertEquals("ffffff", element("t").get("bc"));

        run("rps:", "t::Changed::n", null);
        assertEquals(java.util.Arrays.asList("Changed"), drawn(view("t")));
        run("rps:", "nosuch::X::n", null); // no such widget: nothing changes
        assertEquals(java.util.Arrays.asList("Changed"), drawn(view("t")));

        // the border is laid around the frame once, however often the widget is laid out
        assertEquals(104, frame(view("b")).width);
        run("ref:", "b::same::same::same::same::0", null);
        run("ref:", "b::same::same::same::same::0", null);
        assertEquals(104, frame(view("b")).width);
    }

    @Test
    public void autoHeightLabelsPushTheWidgetsHungBelowThem() throws Exception {
        String long_ = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen";
        start("<cfg><avi>stack</avi></cfg>"
                + e("<type>label</type><avi>p</avi><ahid>p</ahid><ah>yes</ah><tnp>20</tnp><bnp>20</bnp><n>" + long_ + "</n><x>0</x><y>10</y><w>100</w><h>10</h>")
                + e("<type>label</type><avi>c1</avi><ahy>yes</ahy><yof>5</yof><n>Below</n><x>0</x><y>0</y><w>100</w><h>20</h>")
                + e("<type>label</type><avi>c2</avi><ahy>yes</ahy><ahyrel>p</ahyrel><yof>50</yof><n>Also</n><x>150</x><y>0</y><w>100</w><h>20</h>"));
        for (String avi : new String[] {"p", "c1", "c2"}) {
            drawn(view(avi));
        }
        launcher.settle();
        int h = Integer.parseInt(element("p").get("h").toString());
        assertTrue("grown to " + h, h >= 40);
        assertEquals(10 + h + 5, Integer.parseInt(element("c1").get("y").toString()));
        assertEquals(10 + h + 50, Integer.parseInt(element("c2").get("y").toString()));
    }

    @Test
    public void captureGoesToPicturesDocumentsAndAServer() throws Exception {
        LocalServer server = new LocalServer();
        server.reply("/up", "<par><la><a>log:</a><pr>ok</pr></la></par>");
        start("<cfg><avi>cap</avi></cfg>"
                + e("<type>label</type><avi>l</avi><n>Snap me</n><bc>ff0000</bc><x>0</x><y>0</y><w>100</w><h>40</h>")
                + e("<type>label</type><avi>h</avi><hs>yes</hs><n>Hidden</n><x>0</x><y>50</y><w>100</w><h>40</h>"));
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        run("snap:", "Saved", null);
        String[] files = pictures.list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".png"));
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view("h").getVisibility());

        run("snapd", null, null);
        File dir = new File(Launcher.filesDir() + "screens-cap");
        String[] docs = dir.list();
        assertEquals(1, docs.length);
        assertTrue(docs[0], docs[0].matches("screen-[0-9-]+\\.jpg"));
        assertTrue(new File(dir, docs[0]).isFile());

        run("snapto:", server.url("/up"), null);
        assertEquals(1, server.requestsTo("/up").size());
        assertTrue(server.requestsTo("/up").get(0).body.contains("image"));
        server.close();
    }

    @Test
    public void timelineActionsRunAtTheirTimeOnceStarted() throws Exception {
        start("<cfg><avi>tl</avi></cfg>"
                + e("<type>label</type><avi>l</avi><n>Start</n><x>0</x><y>0</y><w>100</w><h>40</h>")
                + "<tla><tln>intro</tln><tlst>500</tlst><tlet>1500</tlet><a>rps:</a><pr>l::One::n</pr></tla>"
                + "<tla><tln>intro</tln><tlst>2500</tlst><tlet>3500</tlet><a>rps:</a><pr>l::Three::n</pr></tla>"
                + "<tla><tln>other</tln><tlst>500</tlst><tlet>9000</tlet><a>rps:</a><pr>l::Other::n</pr></tla>");
        assertEquals("Start", element("l").get("n"));
        launcher.act("afstart", "intro"); // settle lets the clock run past the end of the timeline
        assertEquals("Three", element("l").get("n")); // intro ran in order; "other" was not started
        launcher.act("afstop", null);
        element("l").put("n", "Stopped");
        launcher.settle();
        assertEquals("Stopped", element("l").get("n"));
    }

    private static MotionEvent touch(long t, int action, float x, float y) {
        return MotionEvent.obtain(0, t, action, x, y, 0);
    }

    @Test
    public void dragSnapsToTheNearestPointAndSwipesRunTheirActions() throws Exception {
        start("<cfg><avi>drag</avi></cfg>"
                + e("<type>image</type><avi>d</avi><drag>yes</drag><snapx>0::100::200</snapx><snapd>0.1</snapd><i>star.png</i><x>40</x><y>20</y><w>50</w><h>50</h>")
                + e("<type>label</type><avi>s</avi><swipe>yes</swipe><n>Swipe</n><swla>rps:</swla><swlpr>s::Left::n</swlpr><swra>rps:</swra><swrpr>s::Right::n</swrpr><x>0</x><y>200</y><w>320</w><h>100</h>")
                + e("<type>image</type><avi>fixed</avi><dragx>no</dragx><drag>yes</drag><i>star.png</i><x>40</x><y>100</y><w>50</w><h>50</h>"));
        View d = view("d");
        d.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10, 10));
        d.dispatchTouchEvent(touch(20, MotionEvent.ACTION_MOVE, 130, 10));
        d.dispatchTouchEvent(touch(40, MotionEvent.ACTION_UP, 130, 10));
        launcher.settle();
        assertEquals(200, Integer.parseInt(element("d").get("x").toString()));
        View fixed = view("fixed"); // dragx no: it moves only up and down
        fixed.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10, 10));
        fixed.dispatchTouchEvent(touch(20, MotionEvent.ACTION_MOVE, 130, 40));
        fixed.dispatchTouchEvent(touch(40, MotionEvent.ACTION_UP, 130, 40));
        assertEquals(40, frame(fixed).leftMargin);
        assertTrue(frame(fixed).topMargin > 100);

        View s = view("s");
        s.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 300, 50));
        s.dispatchTouchEvent(touch(30, MotionEvent.ACTION_MOVE, 200, 50));
        s.dispatchTouchEvent(touch(60, MotionEvent.ACTION_UP, 20, 50));
        launcher.settle();
        assertEquals("Left", element("s").get("n"));
        s.dispatchTouchEvent(touch(100, MotionEvent.ACTION_DOWN, 20, 50));
        s.dispatchTouchEvent(touch(130, MotionEvent.ACTION_MOVE, 120, 50));
        s.dispatchTouchEvent(touch(160, MotionEvent.ACTION_UP, 300, 50));
        launcher.settle();
        assertEquals("Right", element("s").get("n"));
    }

    private static List<View> dots(View root) {
        List<View> out = new ArrayList<>();
        if (root instanceof com.minevel.Views.PageControl) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.add(((ViewGroup) root).getChildAt(i));
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(dots(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    private static int selectedDot(View pagination) {
        List<View> d = dots(pagination);
        for (int i = 0; i < d.size(); i++) {
            android.graphics.drawable.Drawable b = d.get(i).getBackground();
            if (b instanceof android.graphics.drawable.ShapeDrawable && ((android.graphics.drawable.ShapeDrawable) b).getPaint().getColor() == android.graphics.Color.WHITE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pagesTurnWithNextPreviousAndGoToAndTheDotsFollow() throws Exception {
        start("<cfg><avi>outer</avi></cfg>"
                + e("<vt>wd</vt><px>pages.xml</px><avi>pages</avi><x>0</x><y>0</y><w>320</w><h>200</h>")
                + e("<type>pagination</type><avi>dots</avi><parent>pages</parent><x>0</x><y>210</y><w>320</w><h>20</h>"),
                "pages.xml", "<par><cfg><avi>pages</avi><pg>yes</pg><pga>log:</pga><pgpr>page [indexx]</pgpr></cfg>"
                + e("<type>label</type><avi>p0</avi><n>Zero</n><x>0</x><y>0</y><w>320</w><h>100</h>")
                + e("<type>label</type><avi>p1</avi><n>One</n><x>320</x><y>0</y><w>320</w><h>100</h>")
                + e("<type>label</type><avi>p2</avi><n>Two</n><x>640</x><y>0</y><w>320</w><h>100</h>") + "</par>");
        WidgetViewController pages = (WidgetViewController) view("pages");
        View dots = view("dots");
        assertEquals(3, dots(dots).size());
        run("nextp", null, "pages");
        assertEquals(1, pages.hScrollView.mActiveFeature);
        assertEquals(1, selectedDot(dots));
        run("prevp", null, "pages");
        run("prevp", null, "pages"); // wraps to the last page
        assertEquals(2, pages.hScrollView.mActiveFeature);
        assertEquals(2, selectedDot(dots));
        run("gotop:", "0", "pages");
        assertEquals(0, selectedDot(dots));
        run("gotop:", "-1", "pages"); // no such page: stays
        assertEquals(0, pages.hScrollView.mActiveFeature);
        for (int t = 0; t < 400; t += 200) { // two swipes to the left, one after the other
            pages.hScrollView.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 300, 50));
            pages.hScrollView.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 160, 50));
            pages.hScrollView.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_UP, 20, 50));
            launcher.settle();
        }
        assertEquals(2, pages.hScrollView.mActiveFeature);
        assertEquals(2, selectedDot(dots));
    }

    @Test
    public void nestedScreensPushPopAndReturnToTheirRootInTheirOwnSlot() throws Exception {
        start("<cfg><avi>host</avi></cfg>"
                + e("<type>label</type><avi>head</avi><n>Head</n><x>0</x><y>0</y><w>320</w><h>30</h>")
                + e("<type>label</type><avi>zt</avi><zn>lst</zn><fnl>yes</fnl><n>Red\nGreen\nBlue</n><x>0</x><y>350</y><w>320</w><h>100</h>")
                + e("<vt>l</vt><px>list.xml</px><avi>lst</avi><navz>lst</navz><nav>yes</nav><x>0</x><y>40</y><w>320</w><h>300</h>"),
                "list.xml", "<par><cfg><avi>lst</avi><title>List</title></cfg>" + e("<n>One</n>") + "</par>",
                "second.xml", "<par><cfg><vt>l</vt><avi>second</avi><title>Second</title></cfg>" + e("<n>Two</n>") + "</par>",
                "third.xml", "<par><cfg><vt>l</vt><avi>third</avi><title>Third</title></cfg>" + e("<n>Three</n>") + "</par>");
        assertEquals("lst", ((GenericViewController) view("lst")).avi);
        run("p:", "second.xml::::::1", "lst"); // flip
        assertEquals("second", ((GenericViewController) view("lst")).avi);
        assertTrue(launcher.texts().contains("Two"));
        assertEquals(java.util.Arrays.asList("Second"), drawn(view("zt"))); // the zone's title replaces the lines
        run("p:", "third.xml::::::8", "second"); // half turn
        assertEquals("third", ((GenericViewController) view("lst")).avi);
        assertTrue(launcher.texts().contains("Three"));
        run("pop", null, "third");
        assertEquals("second", ((GenericViewController) view("lst")).avi);
        run("p:", "third.xml::::::7", "second"); // fade
        run("poptr", null, "third");
        assertEquals("lst", ((GenericViewController) view("lst")).avi);
        assertTrue(launcher.texts().contains("One"));
        assertFalse(launcher.texts().contains("Three"));
        assertTrue(launcher.texts().contains("One"));
    }

    @Test
    public void theMediaSliderAndBoundLabelsFollowThePlayer() throws Exception {
        LocalServer server = new LocalServer();
        server.reply("/track.png", png(30, 10));
        start("<cfg><avi>media</avi></cfg>"
                + e("<type>mediaslider</type><avi>ms</avi><tti>" + server.url("/track.png") + "</tti><border>yes</border><borders>2</borders><x>0</x><y>0</y><w>300</w><h>30</h>")
                + e("<type>label</type><avi>pos</avi><mp>pd</mp><n>--</n><x>0</x><y>40</y><w>100</w><h>30</h>")
                + e("<type>label</type><avi>total</avi><mp>td</mp><n>--</n><x>0</x><y>80</y><w>100</w><h>30</h>"));
        MediaSliderPrimitive slider = (MediaSliderPrimitive) view("ms");
        android.graphics.drawable.LayerDrawable track = (android.graphics.drawable.LayerDrawable) slider.getProgressDrawable();
        assertTrue(track.findDrawableByLayerId(android.R.id.background) instanceof BitmapDrawable);
        android.support.v4.content.LocalBroadcastManager lbm = android.support.v4.content.LocalBroadcastManager.getInstance(launcher.current());
        lbm.sendBroadcast(new Intent("com.minevel.mp.notifications.update"));
        launcher.settle();
        assertEquals("00:00", element("pos").get("n"));
        assertEquals("00:00", element("total").get("n"));
        assertEquals(304, frame(slider).width);
        lbm.sendBroadcast(new Intent("com.minevel.mp.notifications.controlshidden"));
        lbm.sendBroadcast(new Intent("com.minevel.mp.notifications.controlshidden"));
        launcher.settle();
        assertEquals("0.0", element("ms").get("alpha"));
        assertEquals(304, frame(slider).width);
        server.close();
    }
}
