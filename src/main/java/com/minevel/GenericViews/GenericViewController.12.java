package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.Log;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataSources.MultiFileDataSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.GenericTimelineExecutor;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.ResizeAnimation;
import com.aviary.android.feather.FeatherActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base view for screens. Subclasses supply initializeChild and configureChild, and the action
 * methods take their parameters as an ArrayList<String>.
 */
abstract public class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public MainActivity parentActivity;
    public HashMap<String, Long> timelineDurations = new HashMap<String, Long>();
    public WidgetViewController widgetParent = null;
    /**
     * drag turns on finger dragging when the view sits in a widget. dragx and dragy limit it per
     * axis.
     */
    public boolean drag, dragx, dragy;
    /**
     * Positions and bounds are in iPhone coordinates and are converted to Android margins when
     * used. snapd is the snap animation length in ms.
     */
    public int x, y, minx, maxx, miny, maxy, snapd;
    public CustomMenu mMenu = null;

    RelativeLayout navigationBarLayout;

    public boolean scaleVertically = true;
    public boolean scaleHorizontally = true;
    public String scaleHorizontallyAlignment = "c";
    public String scaleVerticallyAlignment = "c";
    /**
     * Saved bar visibility for hideframe_: -1 not recorded, 1 visible, 0 hidden.
     */
    public int navBarVisible = -1, tabBarVisible = -1, toolbarVisible = -1;
    public String avi;
    private float mLastTouchX, mLastTouchY;
    GenericTimelineExecutor timelineExecutor;
    ArrayList<HashMap<String, Object>> timelineActions;

    private static class GetLocation extends Handler {
        private MainActivity parentActivity;

        public GetLocation(MainActivity aParentActivity) {
            parentActivity = aParentActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            try{
                // The HUD is hidden before anything else, so it goes away even when the arguments
                // are bad.
                HudManager.getInstance().hideHud();
                // msg.obj must be a list holding the destination [lat, lng] strings at index 0 and
                // the current Coordinates at index 1. Any other shape is caught and only logged.
                ArrayList<String> args = (ArrayList<String>)((ArrayList<?>)msg.obj).get(0);
                UtilitiesClass.Coordinates coords = (UtilitiesClass.Coordinates)((ArrayList<?>)msg.obj).get(1);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + coords.getLatitude()  + "," + coords.getLongitude() + "&daddr=" + args.get(0)  + "," + args.get(1)));
                parentActivity.startActivity(intent);
            }
            catch (Exception e){
                DebugClass.Log("Wrong parameters for dirl_l");
            }
        }
    }

    /**
     * The HUD is shown and hidden on the UI thread around a background copy of the asset named by
     * params[0].
     */
    public class loadLocalImageForAviary extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            HudManager.getInstance().showHud();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The asset is copied to a file in internal storage. The same path is passed as
                // input and output, so the edited image overwrites the copy.
                String imgdest = CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp";
                InputStream in = parentActivity.getAssets().open(params[0]);

                OutputStream out = new FileOutputStream(imgdest);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();

                Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
                newIntent.setData(Uri.parse(imgdest));
                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                newIntent.putExtra("output", Uri.parse(CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp"));
                newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
                newIntent.putExtra("output-quality", 100);
                newIntent.putExtra("effect-enable-fast-preview", true);
                // Request code 4 comes back with the editor's result. It is started from the
                // background thread.
                parentActivity.startActivityForResult(newIntent, 4);

            } catch (IOException e) {
                alert_(new ArrayList<String>(Arrays.asList("File " + params[0] + " not found!")));
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            HudManager.getInstance().hideHud();
        }
    }

    public void vdoc_t_(ArrayList<String> args) {

        URL mUrl = null;
        try {
            mUrl = new URL(args.get(0));
            if (mUrl != null && mUrl.getProtocol() != null && mUrl.getHost() != null) {

                // The file name is "doc-" plus the current time plus the extension from the second
                // argument, e.g. "pdf" gives "doc-<time>.pdf".
                String title = "doc-" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US).format(new Date()) + "." + args.get(1);
                // The data source gets this view and the method name
                // "presentDocumentPreviewWithUrl" as a string.
                MultiFileDataSource mfds = new MultiFileDataSource(this, "presentDocumentPreviewWithUrl");
                MultiFileDataSource.FileRequest mFR = new MultiFileDataSource.FileRequest();
                mFR.url = args.get(0);
                mFR.title = title;
                mFR.folder = "temp";
                mfds.downloadResources(new ArrayList<MultiFileDataSource.FileRequest>(Arrays.asList(mFR)));
            }
        } catch (Exception e) {
        }

        // Not a URL: treat the argument as a local file path
        if (mUrl == null) {
            File mFile = new File(args.get(0));
            if (mFile.exists()) {
                presentDocumentPreviewWithUrl(args.get(0));
            } else {
                alert_(new ArrayList<String>(Arrays.asList("Document not found!")));
            }
        }
    }

    public void presentDocumentPreviewWithUrl(String path) {
        File file = new File(path);
        // getFileExtensionFromUrl yields "" when there is no extension, and the MIME type is null
        // for unknown ones. Then only the data is set, and the chooser offers whatever apps match.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        // The comparison is case-sensitive, so "MP4" goes to the chooser instead of the player.
        if (ext.equals("mp4")) {
            pv_(new ArrayList<String>(Arrays.asList(path)));
        } else {
            Intent opentype = new Intent(Intent.ACTION_VIEW);
            if (!ext.equalsIgnoreCase("") && type != null)
                opentype.setDataAndType(Uri.fromFile(file), type);
            else
                opentype.setData(Uri.fromFile(file));
            parentActivity.startActivity(Intent.createChooser(opentype, localizedString("Choose an Application:")));
        }
    }

    @SuppressLint("ServiceCast")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copy_(ArrayList<String> args) {
        // Before Honeycomb only the android.text clipboard exists. From Honeycomb on, a ClipData
        // is used whose label is the copied text itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(args.get(0));
        } else { // android version >= HONEYCOMB
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(args.get(0), args.get(0));
            clipboard.setPrimaryClip(clip);
        }

        // The toast is posted to the UI thread, so this method may be called from any thread.
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(parentActivity, localizedString("Copied to clipboard"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void hideframe_(ArrayList<String> args) {
        // Any value other than "yes" restores. Before hiding, the current state of each bar is
        // saved as 1 or 0.
        if (args.get(0).equals("yes")) {
            if (GlobalSettings.tabBarView != null) {
                tabBarVisible = (GlobalSettings.tabBarView.isVisible()) ? 1 : 0;
                GlobalSettings.tabBarView.setVisibility(View.GONE);
            }
            if (mMenu != null) {
                toolbarVisible = (mMenu.isVisible()) ? 1 : 0;
                mMenu.setVisibility(false);
            }
            if (navigationBarLayout != null) {
                navBarVisible = (navigationBarLayout.getVisibility() == View.VISIBLE) ? 1 : 0;
                navigationBarLayout.setVisibility(View.GONE);
            }
        } else {
            // -1 means nothing was saved, so a bar never hidden here is left alone. A second "yes"
            // in a row saves the already-hidden state, so the restore keeps that bar hidden.
            if (GlobalSettings.tabBarView != null && tabBarVisible != -1) {
                GlobalSettings.tabBarView.setVisibility(tabBarVisible == 1 ? View.VISIBLE : View.GONE);
            }
            if (mMenu != null && toolbarVisible != -1) {
                mMenu.setVisibility(toolbarVisible == 1);
            }
            if (navigationBarLayout != null && navBarVisible != -1) {
                navigationBarLayout.setVisibility(navBarVisible == 1 ? View.VISIBLE : View.GONE);
            }

        }
    }

    public void send_(ArrayList<String> args) {
        NotificationManager.getInstance().send(args.get(0));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void addevent_(ArrayList<String> args) {
        if (args.size() == 0) {
            DebugClass.Log("Call addevent with at least one parameter!");
        } else {

            Calendar cal = Calendar.getInstance();
            String title = "";
            Long startdate = cal.getTimeInMillis();
            Long enddate;
            String note = null;
            String location = null;

            if (args.get(0) != null) {
                title = args.get(0);
            }

            if (args.size() > 1 && args.get(1) != null) {
                try {
                    SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(datefmt.parse(args.get(1)));
                    // The parsed time is shifted by the whole hours from getTimezone(), e.g. 10:00
                    // with "2" becomes 12:00. A non-integer value makes parseInt throw, and the
                    // start falls back to now.
                    calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(UtilitiesClass.getTimezone()));
                    startdate = calendar.getTimeInMillis();
                } catch (Exception e) {
                    startdate = cal.getTimeInMillis();
                }
            }

            if (args.size() > 2 && args.get(2) != null) {
                try {
                    SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(datefmt.parse(args.get(2)));

                    calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(UtilitiesClass.getTimezone()));
                    enddate = calendar.getTimeInMillis();
                } catch (Exception e) {
                    // End defaults to one hour after the start (60 * 60 * 1000 = 3,600,000 ms),
                    // e.g. 10:00 gives 11:00.
                    enddate = startdate + 60 * 60 * 1000;
                }
            } else {
                enddate = startdate + 60 * 60 * 1000;
            }

            if (args.size() > 3 && args.get(3) != null) {
                note = args.get(3);
            }

            if (args.size() > 4 && args.get(4) != null) {
                location = args.get(4);
            }

            if (args.size() > 5 && args.get(5) != null) {
                // The sixth argument is appended to the note on a new line.
                note += System.getProperty("line.separator") + args.get(5);
            }

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("title", title);
            intent.putExtra("beginTime", startdate);
            intent.putExtra("endTime", enddate);
            if (note != null) {
                intent.putExtra("description", note);
            }
            if (location != null) {
                intent.putExtra("eventLocation", location);
            }

            // On API 14+ the CalendarContract events URI is tried first, with the typed generic
            // intent as fallback. If no app accepts either, nothing happens.
            if (Build.VERSION.SDK_INT >= 14) {
                try {
                    Intent newIntent = new Intent(Intent.ACTION_EDIT);
                    newIntent.setData(CalendarContract.Events.CONTENT_URI);
                    newIntent.putExtra("title", title);
                    newIntent.putExtra("beginTime", startdate);
                    newIntent.putExtra("endTime", enddate);
                    if (note != null) {
                        newIntent.putExtra("description", note);
                    }
                    if (location != null) {
                        newIntent.putExtra("eventLocation", location);
                    }
                    parentActivity.startActivity(newIntent);
                } catch (Exception e) {
                    // Fall back to the generic event intent
                    try {
                        parentActivity.startActivity(intent);
                    } catch (Exception e2) {
                        //Empty catch block
                    }
                }
            } else {
                try {
                    parentActivity.startActivity(intent);
                } catch (Exception e) {
                    //Empty catch block
                }
            }
        }
    }

    public void seligid_k_s_(ArrayList<String> args) {
        // The picker settings are stored globally before the result arrives. Request code 1 marks
        // a gallery pick.
        GlobalSettings.imagePickerControllerSettings = args;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("return-data", true);
        parentActivity.startActivityForResult(photoPickerIntent, 1);
    }

    public void snapigid_k_s_(ArrayList<String> args) {
        // Same settings handoff as the gallery pick. Request code 2 marks a camera capture.
        GlobalSettings.imagePickerControllerSettings = args;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        parentActivity.startActivityForResult(cameraIntent, 2);
    }

    public void afstart(ArrayList<String> args) {
    }

    public void afstop(ArrayList<String> args) {
        if (timelineExecutor != null) {
            timelineExecutor.stop();
        }
        // Cleared so a later start builds a new executor instead of reusing a stopped one.
        timelineExecutor = null;
    }

    public ArrayList<HashMap<String, Object>> getTimelineActionForTimestamp(long timestamp, String id) {
        ArrayList<HashMap<String, Object>> validActions = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < timelineActions.size(); i++) {
            int tlst = Integer.valueOf(timelineActions.get(i).get("tlst").toString());
            int tlet = Integer.valueOf(timelineActions.get(i).get("tlet").toString());
            String tln = timelineActions.get(i).get("tln").toString();

            // Both bounds are strict, so an action is not returned at exactly its start ("tlst")
            // or end ("tlet") time. The name "tln" must equal id. timelineActions must be set
            // before this is called.
            if (tlst < timestamp && tlet > timestamp && id.equals(tln)) {
                validActions.add(timelineActions.get(i));
            }
        }

        return validActions;
    }

    public void setTimelineDuration() {
        for (int i = 0; i < timelineActions.size(); i++) {
            String tln = timelineActions.get(i).get("tln").toString();
            long tlet = Long.valueOf(timelineActions.get(i).get("tlet").toString());

            if (timelineDurations.get(tln) == null) {
                timelineDurations.put(tln, (long) 0);
            }

            // Each timeline name ends up with the largest "tlet" among its actions, e.g. actions
            // of "a" ending at 500 and 1200 give 1200. Entries are only ever raised, so repeated
            // calls keep the largest value ever seen.
            if (tlet > timelineDurations.get(tln)) {
                timelineDurations.put(tln, tlet);
            }
        }

    }

    /**
     * Subclasses build their content view here.
     */
    abstract public View initializeChild();

    abstract public void configureChild();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In drag mode the view follows the finger. Otherwise it only broadcasts touch start and
        // end. Returning true consumes every event either way.
        if (widgetParent != null && drag) {
            final RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    try {
                        // touchState false on down and true on up or cancel mark the span of a
                        // gesture for "touchEnablerWidget" listeners. Broadcast failures are
                        // ignored so they cannot break touch handling.
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    final float x = event.getRawX();
                    final float y = event.getRawY();
                    mLastTouchX = x;
                    mLastTouchY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    HashMap<String, Object> element = widgetParent.elements.get(widgetParent.indexOfView(this));

                    // Snap lists are read per orientation ("snaplx"/"snaply" in landscape) and
                    // sorted first, so ties resolve toward the smaller value.
                    ArrayList<Integer> snapx = getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
                    if (snapx != null) {
                        Collections.sort(snapx);
                    }
                    ArrayList<Integer> snapy = getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
                    if (snapy != null) {
                        Collections.sort(snapy);
                    }
                    int closest;

                    // Snap to the nearest configured position
                    if (snapx != null) {
                        // A single snap value is taken directly, whatever the drop position.
                        if (snapx.size() == 1) {
                            this.x = snapx.get(0);
                            // Writing back into the element map keeps the stored position in step
                            // with the snapped one.
                            element.put("x", this.x);
                        } else {
                            closest = snapx.get(0);
                            this.x = UtilitiesClass.androidXToiPhone(mLayoutParams.leftMargin, this.scaleHorizontally);
                            // Picks the nearest snap value to the current position. With snapx [0,
                            // 100, 200] and x = 140, the result is 100, since 40 < 60. On a tie
                            // the comparison is strict, so the earlier, smaller value is kept.
                            for (int value : snapx) {
                                if (Math.abs(this.x - closest) > Math.abs(value - this.x))
                                    closest = value;
                            }
                            this.x = closest;
                            element.put("x", this.x);
                        }
                    }

                    if (snapy != null) {
                        if (snapy.size() == 1) {
                            this.y = snapy.get(0);
                            element.put("y", this.y);
                        } else {
                            closest = snapy.get(0);
                            this.y = UtilitiesClass.androidYToiPhone(mLayoutParams.topMargin, this.scaleVertically);
                            for (int value : snapy) {
                                if (Math.abs(this.y - closest) > Math.abs(value - this.y))
                                    closest = value;
                            }
                            this.y = closest;
                            element.put("y", this.y);
                        }
                    }

                    if (!(snapx == null && snapy == null)) {
                        // Animates from the current margins to the snapped target over snapd ms.
                        // This only runs when at least one axis has a snap list.
                        ResizeAnimation ra = new ResizeAnimation(this, mLayoutParams.leftMargin, mLayoutParams.topMargin, UtilitiesClass.iPhoneXToAndroid(this.x, this.scaleHorizontally, this.scaleHorizontallyAlignment), UtilitiesClass.iPhoneYToAndroid(this.y, this.scaleVertically));
                        ra.setDuration(snapd);
                        startAnimation(ra);
                    }

                    final float x1 = event.getRawX();
                    final float y1 = event.getRawY();
                    mLastTouchX = x1;
                    mLastTouchY = y1;
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float rawX = event.getRawX();
                    final float rawY = event.getRawY();
                    // Deltas come from raw screen coordinates, so moving this view does not shift
                    // the reference point between events.
                    final int diff = (int) (rawX - mLastTouchX);
                    final int diffy = (int) (rawY - mLastTouchY);

                    // Move within bounds; undo the step if it leaves them
                    if (dragx) {
                        // If a step would leave the [min, max] range, the whole step is undone
                        // rather than clamped, so the view can stop short of the edge. A max of -1
                        // means the screen width or height.
                        mLayoutParams.leftMargin = mLayoutParams.leftMargin + diff;
                        if (mLayoutParams.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx, this.scaleHorizontally, this.scaleHorizontallyAlignment)
                                || mLayoutParams.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx != -1 ? maxx : UtilitiesClass.getWidth(), this.scaleHorizontally, this.scaleHorizontallyAlignment))
                            mLayoutParams.leftMargin = mLayoutParams.leftMargin - diff;
                    }
                    if (dragy) {
                        mLayoutParams.topMargin = mLayoutParams.topMargin + diffy;
                        if (mLayoutParams.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, this.scaleVertically, this.scaleVerticallyAlignment)
                                || mLayoutParams.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy != -1 ? maxy : UtilitiesClass.getHeight(), this.scaleVertically, this.scaleVerticallyAlignment))
                            mLayoutParams.topMargin = mLayoutParams.topMargin - diffy;
                    }
                    setLayoutParams(mLayoutParams);
                    mLastTouchX = rawX;
                    mLastTouchY = rawY;
                    break;
            }
        } else if (widgetParent != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Broadcasts for touches that land on child views too. Deferring to super leaves
        // interception itself unchanged.
        if (widgetParent != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch (Exception e) {
                        //Empty catch block
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void log_(ArrayList<String> args) {
        DebugClass.debugLog(args.get(0));
    }

}
