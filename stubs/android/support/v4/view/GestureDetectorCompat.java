// Stand-in for the Android support library class android.support.v4.view.GestureDetectorCompat, which the
// served support-v4 r7 jar does not contain. Own code written from the caller (media/APSMediaPlayer.java),
// not the support library: a thin wrapper that hands the work on to the framework's android.view.GestureDetector.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorCompat {
    private final GestureDetector detector;

    /**
     * Must be created on a thread with a Looper (the framework detector uses a Handler for its
     * tap and long-press timing).
     */
    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    /**
     * Feeds one touch event to the detector; returns true when a listener callback consumed it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
