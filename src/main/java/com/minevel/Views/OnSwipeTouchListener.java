package com.minevel.Views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports swipes in four directions. Subclasses override the onSwipe methods
 * they need and return true when they handled the swipe. Every other touch returns false from
 * onTouch, so the view still handles it itself and a plain tap reaches its click listener. The one
 * exception is the press on a view that takes no clicks, claimed so the gesture can be followed.
 */
public class OnSwipeTouchListener implements View.OnTouchListener
{
    private final GestureDetector gestureDetector;
    /** Shortest travel, in pixels, that counts as a swipe. */
    private final int swipeDistance;
    /** Slowest fling, in pixels per second, that counts as a swipe. */
    private final int swipeVelocity;

    public OnSwipeTouchListener(Context context)
    {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // A swipe must travel clearly further than the slop that already tells a drag from a
        // tap.
        swipeDistance = configuration.getScaledTouchSlop() * 4;
        swipeVelocity = configuration.getScaledMinimumFlingVelocity() * 4;

        // The handler ties the detector's tap timing to the main thread, whatever thread builds
        // the listener.
        gestureDetector = new GestureDetector(context, new GestureListener(), new Handler(Looper.getMainLooper()));
    }

    /**
     * Returns true only for the event that completes a handled swipe. In that case the view is sent
     * a cancel, so it drops its pressed state and does not treat the release as a click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean swiped = gestureDetector.onTouchEvent(event);

        if (swiped && v != null)
        {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            v.onTouchEvent(cancel);
            cancel.recycle();
        }

        // A view that takes no clicks would refuse the press, and the rest of the gesture would
        // never arrive here. The press is claimed for it instead; there is no tap to lose.
        if (!swiped && v != null && event.getActionMasked() == MotionEvent.ACTION_DOWN && !v.isClickable() && !v.isLongClickable())
        {
            return true;
        }

        return swiped;
    }

    public boolean onSwipeRight()
    {
        return false;
    }

    public boolean onSwipeLeft()
    {
        return false;
    }

    public boolean onSwipeTop()
    {
        return false;
    }

    public boolean onSwipeBottom()
    {
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning false keeps the detector from claiming the press; the view's own handling
         * decides what a press is.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        /**
         * The dominant axis decides the direction: a fling mostly sideways is left or right, one
         * mostly up or down is top or bottom. It must cover swipeDistance along that axis at
         * swipeVelocity or more.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (e1 == null || e2 == null)
            {
                return false;
            }

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            if (Math.abs(diffX) > Math.abs(diffY))
            {
                if (Math.abs(diffX) > swipeDistance && Math.abs(velocityX) > swipeVelocity)
                {
                    return (diffX > 0) ? onSwipeRight() : onSwipeLeft();
                }
            }
            else if (Math.abs(diffY) > swipeDistance && Math.abs(velocityY) > swipeVelocity)
            {
                return (diffY > 0) ? onSwipeBottom() : onSwipeTop();
            }

            return false;
        }
    }
}
