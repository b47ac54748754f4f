package com.minevel.Views;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.Scroller;

import com.minevel.GenericViews.WidgetViewController;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Horizontal pager: every adapter position is one page as wide as the view, and a drag or fling
 * moves to the neighbouring page, where the view snaps. Only the current page and SIDE_BUFFER pages
 * on each side are kept as child views; pages further away go back to the adapter as convert views.
 *
 * The switch listener hears onPageChanged(position) as soon as a page becomes the current one, and
 * onSwitched(view, position) once that page has come to rest on screen. setSelection and
 * setAdapter jump without animation and report both at once; snapToScreen scrolls.
 *
 * Inside a widget that scrolls sideways the pager asks the widget, through the
 * "touchEnablerWidget" broadcast, to stop scrolling while a finger is down on it, so sideways drags
 * turn its pages rather than the widget.
 */
public class ViewFlow extends ViewGroup
{
    public interface ViewSwitchListener
    {
        /**
         * The page at position has come to rest on screen; view is its child view.
         */
        void onSwitched(View view, int position);

        /**
         * The page at position has become the current page.
         */
        void onPageChanged(int position);
    }

    private static final int SIDE_BUFFER = 1;
    private static final int INVALID_SCREEN = -1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /** Fling speed, in dp per second, that moves on a page whatever the drag distance. */
    private static final int SNAP_VELOCITY_DIP = 400;
    private static final int MIN_SNAP_DURATION = 250;
    private static final int MAX_SNAP_DURATION = 600;

    private Adapter adapter;
    private DataSetObserver dataSetObserver;
    private final SparseArray<View> loadedViews = new SparseArray<View>();
    private final HashMap<Integer, LinkedList<View>> recycledViews = new HashMap<Integer, LinkedList<View>>();

    private int currentScreen = 0;
    private int nextScreen = INVALID_SCREEN;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchState = TOUCH_STATE_REST;
    private float lastMotionX;
    private float lastMotionY;
    private int touchSlop;
    private int maximumVelocity;
    private int snapVelocity;
    private int lastLayoutWidth = -1;

    private ViewSwitchListener viewSwitchListener;
    private WidgetViewController widgetParent;
    /** True while this pager has asked its widget to stop scrolling. */
    private boolean widgetScrollHeld = false;

    private final Runnable settleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Without drawing (a hidden pager) computeScroll never runs; the snap is finished here
            // so the page still comes to rest and is reported.
            if (nextScreen != INVALID_SCREEN)
            {
                if (!scroller.isFinished())
                {
                    scroller.abortAnimation();
                    scrollTo(scroller.getFinalX(), 0);
                }
                finishSnap();
            }
        }
    };

    public ViewFlow(Context context)
    {
        super(context);
        init();
    }

    public ViewFlow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ViewFlow(Context context, WidgetViewController widgetParent)
    {
        super(context);
        this.widgetParent = widgetParent;
        init();
    }

    private void init()
    {
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        snapVelocity = (int) (SNAP_VELOCITY_DIP * getResources().getDisplayMetrics().density);
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener)
    {
        viewSwitchListener = listener;
    }

    public void setAdapter(Adapter adapter)
    {
        setAdapter(adapter, 0);
    }

    /**
     * Shows the adapter's pages starting at initialPosition (limited to the pages there are).
     */
    public void setAdapter(Adapter adapter, int initialPosition)
    {
        if (this.adapter != null && dataSetObserver != null)
        {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        removeLoadedViews();
        recycledViews.clear();
        scroller.forceFinished(true);
        nextScreen = INVALID_SCREEN;
        removeCallbacks(settleRunnable);

        this.adapter = adapter;

        if (adapter != null)
        {
            dataSetObserver = new FlowDataSetObserver();
            adapter.registerDataSetObserver(dataSetObserver);
        }

        currentScreen = 0;

        if (getViewsCount() == 0)
        {
            scrollTo(0, 0);
            requestLayout();
            return;
        }

        setSelection(initialPosition);
    }

    /**
     * Number of pages, that is the adapter's count.
     */
    public int getViewsCount()
    {
        return (adapter == null) ? 0 : adapter.getCount();
    }

    public int getSelectedItemPosition()
    {
        return currentScreen;
    }

    /**
     * Jumps to the page at position without animation and reports it to the switch listener.
     */
    public void setSelection(int position)
    {
        int count = getViewsCount();
        if (count == 0)
        {
            return;
        }

        position = Math.max(0, Math.min(position, count - 1));

        scroller.forceFinished(true);
        nextScreen = INVALID_SCREEN;
        removeCallbacks(settleRunnable);

        currentScreen = position;
        fillWindow(position, position);
        scrollTo(position * getWidth(), 0);
        requestLayout();
        invalidate();

        if (viewSwitchListener != null)
        {
            viewSwitchListener.onPageChanged(position);
            viewSwitchListener.onSwitched(loadedViews.get(position), position);
        }
    }

    /**
     * Scrolls to the page at whichScreen (limited to the pages there are). A target further than
     * one page away is first brought next to the screen, so the scroll crosses a single page.
     */
    public void snapToScreen(int whichScreen)
    {
        int count = getViewsCount();
        if (count == 0)
        {
            return;
        }

        whichScreen = Math.max(0, Math.min(whichScreen, count - 1));

        int width = getWidth();
        if (width <= 0)
        {
            // Not laid out yet: nothing to scroll over.
            setSelection(whichScreen);
            return;
        }

        if (!scroller.isFinished())
        {
            scroller.abortAnimation();
        }
        removeCallbacks(settleRunnable);

        int visibleScreen = Math.round((float) getScrollX() / width);
        if (Math.abs(whichScreen - visibleScreen) > 1)
        {
            visibleScreen = whichScreen - Integer.signum(whichScreen - visibleScreen);
            if (fillWindow(visibleScreen, visibleScreen))
            {
                requestLayout();
            }
            scrollTo(visibleScreen * width, 0);
        }

        boolean changed = (whichScreen != currentScreen);

        currentScreen = whichScreen;
        nextScreen = whichScreen;
        if (fillWindow(Math.min(visibleScreen, whichScreen), Math.max(visibleScreen, whichScreen)))
        {
            requestLayout();
        }

        int dx = whichScreen * width - getScrollX();
        int duration = Math.max(MIN_SNAP_DURATION, Math.min(MAX_SNAP_DURATION, Math.abs(dx) * MAX_SNAP_DURATION / width));
        scroller.startScroll(getScrollX(), 0, dx, 0, duration);
        invalidate();

        if (changed && viewSwitchListener != null)
        {
            viewSwitchListener.onPageChanged(whichScreen);
        }

        if (dx == 0)
        {
            scroller.forceFinished(true);
            finishSnap();
        }
        else
        {
            postDelayed(settleRunnable, duration + 100);
        }
    }

    /**
     * Snaps to the page that covers most of the screen.
     */
    private void snapToDestination()
    {
        int width = getWidth();
        if (width <= 0)
        {
            return;
        }
        snapToScreen((getScrollX() + width / 2) / width);
    }

    private void finishSnap()
    {
        removeCallbacks(settleRunnable);

        if (nextScreen == INVALID_SCREEN)
        {
            return;
        }

        int position = nextScreen;
        nextScreen = INVALID_SCREEN;

        if (fillWindow(position, position))
        {
            requestLayout();
        }

        if (viewSwitchListener != null)
        {
            viewSwitchListener.onSwitched(loadedViews.get(position), position);
        }
    }

    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        else if (nextScreen != INVALID_SCREEN)
        {
            finishSnap();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Child views
    // ---------------------------------------------------------------------------------------

    /**
     * Makes the pages from first - SIDE_BUFFER to last + SIDE_BUFFER child views and gives every
     * other loaded page back for recycling. Returns true when the child views changed.
     */
    private boolean fillWindow(int first, int last)
    {
        boolean changed = false;
        int count = getViewsCount();
        int from = Math.max(0, first - SIDE_BUFFER);
        int to = Math.min(count - 1, last + SIDE_BUFFER);

        for (int i = loadedViews.size() - 1; i >= 0; i--)
        {
            int position = loadedViews.keyAt(i);
            if (position < from || position > to)
            {
                View view = loadedViews.valueAt(i);
                loadedViews.removeAt(i);
                removeViewInLayout(view);
                recycle(view, position);
                changed = true;
            }
        }

        for (int position = from; position <= to; position++)
        {
            if (loadedViews.get(position) == null)
            {
                View view = adapter.getView(position, takeRecycled(position), this);
                if (view == null)
                {
                    continue;
                }
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null)
                {
                    params = generateDefaultLayoutParams();
                }
                if (view.getParent() != null)
                {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                addViewInLayout(view, -1, params, true);
                loadedViews.put(position, view);
                changed = true;
            }
        }
        return changed;
    }

    private void removeLoadedViews()
    {
        for (int i = 0; i < loadedViews.size(); i++)
        {
            recycle(loadedViews.valueAt(i), loadedViews.keyAt(i));
        }
        loadedViews.clear();
        removeAllViewsInLayout();
    }

    private void recycle(View view, int position)
    {
        if (adapter == null || position >= adapter.getCount())
        {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type < 0)
        {
            // Adapter.IGNORE_ITEM_VIEW_TYPE: not to be reused.
            return;
        }
        LinkedList<View> list = recycledViews.get(type);
        if (list == null)
        {
            list = new LinkedList<View>();
            recycledViews.put(type, list);
        }
        // Two spare views per type cover a scroll in either direction.
        if (list.size() < 2)
        {
            list.add(view);
        }
    }

    private View takeRecycled(int position)
    {
        int type = adapter.getItemViewType(position);
        LinkedList<View> list = recycledViews.get(type);
        return (list == null || list.isEmpty()) ? null : list.removeFirst();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED)
        {
            // A page is as wide as the view, so an unbounded width takes the screen's.
            width = getResources().getDisplayMetrics().widthPixels;
        }

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = (heightMode == MeasureSpec.UNSPECIFIED)
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }

        if (heightMode == MeasureSpec.UNSPECIFIED)
        {
            height = tallest;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;

        for (int i = 0; i < loadedViews.size(); i++)
        {
            int position = loadedViews.keyAt(i);
            View child = loadedViews.valueAt(i);
            int left = position * width;
            child.layout(left, 0, left + width, child.getMeasuredHeight());
        }

        // A new width (first layout, rotation) ends a running snap, and a page selected before
        // the first layout is put on screen now; neither while a finger or a snap moves the pages.
        boolean widthChanged = (width != lastLayoutWidth);
        lastLayoutWidth = width;

        if (widthChanged && !scroller.isFinished())
        {
            scroller.forceFinished(true);
            finishSnap();
        }

        if (touchState == TOUCH_STATE_REST && scroller.isFinished() && getScrollX() != currentScreen * width)
        {
            scrollTo(currentScreen * width, 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Touch
    // ---------------------------------------------------------------------------------------

    private void holdWidgetScroll()
    {
        // Only a widget that scrolls sideways competes for sideways drags.
        if (widgetParent != null && widgetParent.hScrollView != null && !widgetScrollHeld && getViewsCount() > 1)
        {
            widgetScrollHeld = true;
            try
            {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
            }
            catch (Exception e)
            {
            }
        }
    }

    private void releaseWidgetScroll()
    {
        if (widgetScrollHeld)
        {
            widgetScrollHeld = false;
            try
            {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Stops a snap where it is and drops it, without reporting it as settled.
     */
    private void catchScroll()
    {
        scroller.forceFinished(true);
        nextScreen = INVALID_SCREEN;
        removeCallbacks(settleRunnable);
    }

    private void trackVelocity(MotionEvent ev)
    {
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker()
    {
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Starts a drag when the finger has moved sideways more than the touch slop and more than it
     * moved up or down.
     */
    private boolean startDragIfSideways(float x, float y)
    {
        float xDiff = Math.abs(x - lastMotionX);
        float yDiff = Math.abs(y - lastMotionY);

        if (xDiff > touchSlop && xDiff > yDiff)
        {
            touchState = TOUCH_STATE_SCROLLING;
            lastMotionX = x;
            if (getParent() != null)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (getViewsCount() == 0)
        {
            return false;
        }

        trackVelocity(ev);

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                // A finger on a moving pager catches it where it is; the release snaps anew.
                if (!scroller.isFinished())
                {
                    catchScroll();
                    touchState = TOUCH_STATE_SCROLLING;
                }
                else
                {
                    touchState = TOUCH_STATE_REST;
                }
                holdWidgetScroll();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (touchState != TOUCH_STATE_SCROLLING)
                {
                    startDragIfSideways(ev.getX(), ev.getY());
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                if (touchState == TOUCH_STATE_SCROLLING)
                {
                    snapToDestination();
                }
                touchState = TOUCH_STATE_REST;
                recycleVelocityTracker();
                releaseWidgetScroll();
                break;
            }
        }

        return touchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (getViewsCount() == 0)
        {
            return false;
        }

        trackVelocity(ev);

        final float x = ev.getX();

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (!scroller.isFinished())
                {
                    catchScroll();
                    touchState = TOUCH_STATE_SCROLLING;
                }
                lastMotionX = x;
                lastMotionY = ev.getY();
                holdWidgetScroll();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (touchState != TOUCH_STATE_SCROLLING)
                {
                    startDragIfSideways(x, ev.getY());
                }
                else
                {
                    int deltaX = (int) (lastMotionX - x);
                    int maxScroll = (getViewsCount() - 1) * getWidth();
                    int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
                    if (target != getScrollX())
                    {
                        // The neighbours of the page under the finger must be loaded before they
                        // come into view.
                        int width = getWidth();
                        if (width > 0 && fillWindow(target / width, (target + width - 1) / width))
                        {
                            requestLayout();
                        }
                        scrollTo(target, 0);
                    }
                    lastMotionX = x;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (touchState == TOUCH_STATE_SCROLLING)
                {
                    int width = getWidth();
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    float velocityX = velocityTracker.getXVelocity();

                    if (width > 0 && velocityX > snapVelocity)
                    {
                        // Fling to the right: the page whose left part shows.
                        snapToScreen(getScrollX() / width);
                    }
                    else if (width > 0 && velocityX < -snapVelocity)
                    {
                        // Fling to the left: the page whose right part shows.
                        snapToScreen((getScrollX() + width - 1) / width);
                    }
                    else
                    {
                        snapToDestination();
                    }
                }
                touchState = TOUCH_STATE_REST;
                recycleVelocityTracker();
                releaseWidgetScroll();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                if (touchState == TOUCH_STATE_SCROLLING)
                {
                    snapToDestination();
                }
                touchState = TOUCH_STATE_REST;
                recycleVelocityTracker();
                releaseWidgetScroll();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // A child that disallows interception keeps the lift from the handlers above.
            releaseWidgetScroll();
        }
        return handled;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        removeCallbacks(settleRunnable);
        releaseWidgetScroll();
        recycleVelocityTracker();
    }

    /**
     * Rebuilds the loaded pages when the adapter's data changes, staying on the same page where it
     * still exists.
     */
    private final class FlowDataSetObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            reload();
        }

        @Override
        public void onInvalidated()
        {
            reload();
        }

        private void reload()
        {
            scroller.forceFinished(true);
            nextScreen = INVALID_SCREEN;
            removeCallbacks(settleRunnable);
            removeLoadedViews();

            int count = getViewsCount();
            if (count == 0)
            {
                currentScreen = 0;
                scrollTo(0, 0);
                requestLayout();
                return;
            }

            int position = Math.min(currentScreen, count - 1);
            if (position != currentScreen)
            {
                setSelection(position);
                return;
            }
            fillWindow(position, position);
            scrollTo(position * getWidth(), 0);
            requestLayout();
            invalidate();
        }
    }
}
