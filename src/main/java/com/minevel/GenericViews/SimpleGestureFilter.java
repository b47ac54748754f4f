package com.minevel.GenericViews;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Watches the touches an activity dispatches and reports horizontal swipes to its listener:
 * SWIPE_LEFT (1) when the finger moves to the left, which shows the next item, and SWIPE_RIGHT (2)
 * when it moves to the right, which shows the previous one. It only observes: onTouchEvent never
 * consumes, so the activity dispatches every event as usual.
 */
public class SimpleGestureFilter
{
    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 2;

    public interface SimpleGestureListener
    {
        void onSwipe(int direction);
    }

    private final SimpleGestureListener listener;
    private final GestureDetector detector;
    /** Shortest sideways travel, in pixels, that counts as a swipe. */
    private final int swipeMinDistance;
    /** Slowest sideways fling, in pixels per second, that counts as a swipe. */
    private final int swipeMinVelocity;
    private boolean enabled = true;

    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener)
    {
        this.listener = listener;

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        swipeMinDistance = configuration.getScaledTouchSlop() * 6;
        swipeMinVelocity = configuration.getScaledMinimumFlingVelocity() * 4;

        detector = new GestureDetector(activity, new SwipeListener(), new Handler(Looper.getMainLooper()));
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Feeds one event of the activity's dispatch to the detector. Always returns false, since the
     * event still belongs to the view under the finger.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if (enabled && event != null)
        {
            detector.onTouchEvent(event);
        }
        return false;
    }

    private final class SwipeListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * A fling counts only when it is mostly sideways: the page is scrolled up and down by
         * vertical flings, which must not change the item.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (e1 == null || e2 == null || listener == null)
            {
                return false;
            }

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            if (Math.abs(diffX) > swipeMinDistance && Math.abs(diffX) > Math.abs(diffY) * 2 && Math.abs(velocityX) > swipeMinVelocity)
            {
                listener.onSwipe(diffX < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
                return true;
            }
            return false;
        }
    }
}
