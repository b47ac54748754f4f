package com.minevel.Dolphin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Main;
import com.minevel.Utilities.ActionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the program under Robolectric (the host) as the system would: Main is launched, the services and
 * activities it starts are run, the main looper idles and the clock moves on until nothing is left to do.
 */
public final class Launcher {

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    /** Activity intents meant for other apps (browser, dialer, mail, chooser...), in the order they were started. */
    public final List<Intent> outside = new ArrayList<>();

    /** Writes the given files (name to XML text) into the program's override folder files/IgniteXML/. */
    public static void installXml(Map<String, String> files) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IgniteXML");
        dir.mkdirs();
        for (Map.Entry<String, String> f : files.entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, f.getKey()))) {
                out.write(f.getValue().getBytes("UTF-8"));
            }
        }
    }

    /** Copies every file of a folder into files/IgniteXML/. */
    public static void installXml(File folder) throws IOException {
        Map<String, String> files = new HashMap<>();
        File[] list = folder.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isFile()) {
                    files.put(f.getName(), new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
                }
            }
        }
        installXml(files);
    }

    /** Static state of the program's classes as a new process has it, taken once per sandbox. */
    private static Map<java.lang.reflect.Field, Object> freshStatics;

    /**
     * Gives the program a new process: every static field of its classes (and the stand-ins') goes back to the value
     * it had after class initialisation, empty collections anew, and the Application hands over its Context again.
     */
    public static void newProcess() {
        try {
            if (freshStatics == null) {
                freshStatics = new HashMap<>();
                java.net.URL url = Main.class.getResource("Main.class");
                File root = new File(url.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
                List<String> names = new ArrayList<>();
                listClasses(root, "", names);
                for (String name : names) {
                    Class<?> c;
                    try {
                        c = Class.forName(name, true, Main.class.getClassLoader());
                    } catch (Throwable e) {
                        continue;
                    }
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)) {
                            f.setAccessible(true);
                            Object v = f.get(null);
                            boolean context = v instanceof android.content.Context || v instanceof Application.ActivityLifecycleCallbacks;
                            freshStatics.put(f, context ? null : v);
                        }
                    }
                }
            }
            for (Map.Entry<java.lang.reflect.Field, Object> e : freshStatics.entrySet()) {
                Object v = e.getValue();
                if ((v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())
                        || (v instanceof Map && ((Map<?, ?>) v).isEmpty())) {
                    try {
                        v = v.getClass().getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException ignored) {
                        // kept as it is
                    }
                }
                e.getKey().set(null, v);
            }
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null); // the support library's one instance belongs to the process too
            RuntimeEnvironment.getApplication().onCreate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void listClasses(File dir, String pkg, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listClasses(f, pkg + f.getName() + ".", out);
            } else if (f.getName().endsWith(".class") && !pkg.startsWith("com.minevel.Dolphin.")) {
                out.add(pkg + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    /** Launches Main in a new process and runs the start until the first screen shows. */
    public Activity launch() {
        newProcess();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launch);
        activities.add(main);
        main.setup();
        settle();
        return current();
    }

    /** main.xml of a small app: cfg with id t, pars.xml, paa yes, t 0 and the extra cfg children given; first screen px of view type vt. */
    public static String mainXml(String cfg, String vt, String px) {
        return "<par><cfg><id>t</id><pars>pars.xml</pars><paa>yes</paa><t>0</t>" + cfg + "</cfg><e><vt>" + vt + "</vt><px>" + px + "</px></e></par>";
    }

    /** pars.xml with the cfg children Main.configureStuff reads (fid, tk, ts, all 0) and the extra children given. */
    public static String parsXml(String cfg) {
        return "<par><cfg><fid>0</fid><tk>0</tk><ts>0</ts>" + cfg + "</cfg></par>";
    }

    /** Installs the app's files (name to XML text) and launches it. */
    public static Launcher start(Map<String, String> files) throws IOException {
        installXml(files);
        Launcher launcher = new Launcher();
        launcher.launch();
        return launcher;
    }

    /** Settles until MainActivity shows the first screen (its XML is read on a thread of the program), for about 4 s at most. */
    public Launcher awaitScreen() throws InterruptedException {
        for (int i = 0; i < 20 && !(current() instanceof com.minevel.Main.MainActivity && screen() != null); i++) {
            Thread.sleep(200);
            settle();
        }
        return this;
    }

    /** Settles again while the condition is false, for about 20 s at most; tells whether it came true. */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Lets the program run until the screen shows all the texts, or gives up; tells whether they show. */
    public boolean shows(String... texts) {
        return await(() -> current() != null && texts().containsAll(java.util.Arrays.asList(texts)));
    }

    /** The activity on top: the last started one that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Idles the main looper, lets time pass and runs what the program started, until nothing is left. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 2000 && quiet < 60; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            boolean work = false;
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                work = true;
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(next);
                work = true;
            }
            work |= finishActivities();
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = work || busy ? 0 : quiet + 1;
            if (!work) {
                try {
                    Thread.sleep(15); // lets the program's own threads (services, downloads) go on
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** As the system does: finished activities are destroyed, and the one below comes back to the front. */
    private boolean finishActivities() {
        boolean changed = false;
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                changed = true;
            }
        }
        Activity top = current();
        if (changed && top != null) {
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get() == top && stopped.remove(c)) {
                    c.restart().start().resume();
                }
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            } else {
                controller.withIntent(intent);
            }
            controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service class " + intent.getComponent(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            outside.add(intent); // for another app: nothing of the program starts
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity top = current();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            controller.setup();
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get() == top && !top.isFinishing()) {
                    c.pause().stop(); // covered by the new activity
                    stopped.add(c);
                }
            }
            finishActivities();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class " + intent.getComponent(), e);
        }
    }

    /** The screen the user is looking at. */
    public GenericViewController screen() {
        return GlobalSettings.currentView;
    }

    /** Runs an XML action (its name as in XML, e.g. "alert:", and its parameters) on the current screen, then settles. */
    public void act(String a, String pr) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("a", a);
        if (pr != null) {
            m.put("pr", pr);
        }
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(m), GlobalSettings.currentView);
        settle();
    }

    /** Runs an action map given as key/value pairs (as a row of the screen's XML would hold it) on the current screen, then settles. */
    public void perform(String... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(m), GlobalSettings.currentView);
        settle();
    }

    /** Runs an XML action on the current screen at once, as ActionManager's timer would, without letting time pass. */
    public static void runNow(String a, String pr) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("a", a);
        if (pr != null) {
            m.put("pr", pr);
        }
        com.minevel.Utilities.Action action = ActionManager.actionFromDictionary(m);
        action.target = GlobalSettings.currentView;
        ActionManager.getInstance().performAction(action); // what ActionManager's timer runs on the UI thread
    }

    /** A finger touching the view: down and up (list rows and dialogs act on touch, not on click). Nothing settles. */
    public static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Touches the view down and up as a finger does, then settles. */
    public void touch(View v) {
        press(v);
        settle();
    }

    /** The row (child of a list) that shows this text; fails the test if the text is not shown. */
    public View row(String text) {
        View v = findText(text);
        org.junit.Assert.assertNotNull(text + " not shown: " + texts(), v);
        while (!(v.getParent() instanceof android.widget.ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Touches the list item (the view tagged R.id.listItem) that shows this text, then settles; fails the test if it is not shown. */
    public void tapItem(String text) {
        View v = findText(text);
        org.junit.Assert.assertNotNull(text + " not shown: " + texts(), v);
        while (v.getTag(R.id.listItem) == null) {
            v = (View) v.getParent();
        }
        touch(v);
    }

    /** Taps a view as a user would (click listeners run), then settles. */
    public void tap(View v) {
        v.performClick();
        settle();
    }

    /** The first visible view showing exactly this text on the top activity, or null. */
    public TextView findText(String text) {
        return findText(current().getWindow().getDecorView(), text);
    }

    /** The first visible view in the tree showing exactly this text, or null. */
    public static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All the texts on the screen of the top activity, in view order. */
    public List<String> texts() {
        return texts(current().getWindow().getDecorView());
    }

    /** The texts of the visible text views in the tree, in view order (empty ones left out). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The first view of the type in the tree (depth first), or null. */
    public static <T> T find(View v, Class<T> type) {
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

    /** The message of the latest shown alert that has one (progress dialogs left out), or null. */
    public static String alert() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)
                    && shadowOf((AlertDialog) shown.get(i)).getMessage() != null) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    /** A field of a multipart/form-data body, or null. */
    public static String field(String body, String name) {
        String key = "name=\"" + name + "\"\r\n\r\n";
        int at = body.indexOf(key);
        return at < 0 ? null : body.substring(at + key.length(), body.indexOf("\r\n--", at + key.length()));
    }

    /** How many form posts to the server's path carry this act. */
    public static int posted(LocalServer server, String path, String act) {
        int n = 0;
        for (LocalServer.Request r : server.requestsTo(path)) {
            if (r.body.contains("name=\"act\"\r\n\r\n" + act + "\r\n")) {
                n++;
            }
        }
        return n;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The program's internal files folder, as the code names it. */
    public static String filesDir() {
        return CoreGlobalSettings.getIntFilesDir();
    }
}
