package com.minevel.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.makeramen.RoundedImageView;

/**
 * Image view of the photo gallery pages. Built with zoom on, it lets the user pinch the picture up
 * to MAX_SCALE times its normal size and drag it around while enlarged. The normal size is whatever
 * the content mode set (scale type and image matrix); zooming starts from it and a pinch back to
 * the normal size restores it. Built with zoom off, it is a plain RoundedImageView.
 *
 * While the picture is enlarged the view keeps its drags, except a sideways drag that has reached
 * the picture's edge, which is left to the pager around it so the next page can be reached. A tap
 * that does not pinch or drag still reaches the click listener.
 */
public class TouchImageView extends RoundedImageView
{
    public static final float MAX_SCALE = 4.0f;
    /** Zoom factors this close to 1 count as the normal size when the gesture ends. */
    private static final float NORMAL_SCALE_TOLERANCE = 0.02f;
    private static final int INVALID_POINTER = -1;

    private boolean zoomEnabled = false;
    private ScaleGestureDetector scaleDetector;
    private int touchSlop;

    /** True while the view shows its own zoom matrix instead of the content mode's placement. */
    private boolean zoomed = false;
    /** Set while this class changes the scale type or matrix itself. */
    private boolean internalChange = false;
    private ScaleType savedScaleType;
    private final Matrix savedMatrix = new Matrix();
    /** Placement of the picture at its normal size. */
    private final Matrix baseMatrix = new Matrix();
    /** Zoom and pan applied on top of baseMatrix, in view coordinates. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private float currentScale = 1.0f;

    private int activePointerId = INVALID_POINTER;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /** True once the current gesture pinched or dragged, so it is no longer a tap. */
    private boolean gestureHandled = false;
    /** True once the view's own press handling was cancelled for the current gesture. */
    private boolean cancelSent = false;

    public TouchImageView(Context context)
    {
        this(context, false);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupZoom(context, false);
    }

    public TouchImageView(Context context, boolean zoom)
    {
        super(context);
        setupZoom(context, zoom);
    }

    private void setupZoom(Context context, boolean zoom)
    {
        zoomEnabled = zoom;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // A double tap followed by a drag would otherwise zoom as well, and double taps belong to
        // the click listener.
        scaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * Returns the picture to its normal size and placement.
     */
    public void resetZoom()
    {
        if (!zoomed)
        {
            return;
        }

        zoomed = false;
        currentScale = 1.0f;
        zoomMatrix.reset();

        internalChange = true;
        super.setScaleType(savedScaleType);
        if (savedScaleType == ScaleType.MATRIX)
        {
            super.setImageMatrix(savedMatrix);
        }
        internalChange = false;
    }

    // A new picture, scale type or matrix from outside (the image loader and the content mode)
    // ends the zoom first, so the new placement is the one that stays.

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        if (zoomed)
        {
            resetZoom();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setScaleType(ScaleType scaleType)
    {
        if (zoomed && !internalChange)
        {
            resetZoom();
        }
        super.setScaleType(scaleType);
    }

    @Override
    public void setImageMatrix(Matrix matrix)
    {
        if (zoomed && !internalChange)
        {
            resetZoom();
        }
        super.setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private boolean canZoom()
    {
        Drawable drawable = getDrawable();
        return zoomEnabled && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && contentWidth() > 0 && contentHeight() > 0;
    }

    private int contentWidth()
    {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight()
    {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Switches to the view's own matrix, taking the current placement as the normal size.
     */
    private void startZoom()
    {
        if (zoomed)
        {
            return;
        }

        Drawable drawable = getDrawable();
        savedScaleType = getScaleType();
        savedMatrix.set(getImageMatrix());

        if (savedScaleType == ScaleType.FIT_XY)
        {
            // FIT_XY stretches the drawable's bounds instead of using a matrix, so the same
            // stretch is built as one.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, contentWidth(), contentHeight()), Matrix.ScaleToFit.FILL);
        }
        else
        {
            // For the other scale types the image matrix already holds the placement of the
            // drawable at its own size.
            baseMatrix.set(getImageMatrix());
        }

        zoomMatrix.reset();
        currentScale = 1.0f;
        zoomed = true;

        internalChange = true;
        super.setScaleType(ScaleType.MATRIX);
        internalChange = false;
        applyZoom();
    }

    private void applyZoom()
    {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);

        internalChange = true;
        super.setImageMatrix(drawMatrix);
        internalChange = false;
    }

    /**
     * Where the picture lies in the content area with the current zoom.
     */
    private RectF currentImageRect()
    {
        Drawable drawable = getDrawable();
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        drawMatrix.mapRect(imageRect);
        return imageRect;
    }

    /**
     * Moves the picture back so that, when it is larger than the view, it covers the view along
     * that axis, and when it is smaller, it stays inside.
     */
    private void keepInside()
    {
        RectF rect = currentImageRect();
        float width = contentWidth();
        float height = contentHeight();
        float dx = 0;
        float dy = 0;

        if (rect.width() > width)
        {
            if (rect.left > 0) dx = -rect.left;
            else if (rect.right < width) dx = width - rect.right;
        }
        else
        {
            if (rect.left < 0) dx = -rect.left;
            else if (rect.right > width) dx = width - rect.right;
        }

        if (rect.height() > height)
        {
            if (rect.top > 0) dy = -rect.top;
            else if (rect.bottom < height) dy = height - rect.bottom;
        }
        else
        {
            if (rect.top < 0) dy = -rect.top;
            else if (rect.bottom > height) dy = height - rect.bottom;
        }

        zoomMatrix.postTranslate(dx, dy);
    }

    /**
     * Drags the enlarged picture and returns the sideways distance it actually moved.
     */
    private float panBy(float dx, float dy)
    {
        float before = currentImageRect().left;
        zoomMatrix.postTranslate(dx, dy);
        keepInside();
        float after = currentImageRect().left;
        applyZoom();
        return after - before;
    }

    private void disallowParentIntercept(boolean disallow)
    {
        ViewParent parent = getParent();
        if (parent != null)
        {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!canZoom())
        {
            return super.onTouchEvent(event);
        }

        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                activePointerId = event.getPointerId(0);
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                gestureHandled = false;
                // An enlarged picture keeps the drag, so the pager does not take it at once.
                disallowParentIntercept(zoomed);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                disallowParentIntercept(true);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0)
                {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);

                if (zoomed && !scaleDetector.isInProgress() && event.getPointerCount() == 1)
                {
                    if (!gestureHandled && Math.hypot(x - downX, y - downY) > touchSlop)
                    {
                        gestureHandled = true;
                    }

                    if (gestureHandled)
                    {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        float moved = panBy(dx, dy);

                        // A sideways drag the picture could not follow has reached its edge: the
                        // pager may take the gesture from the next move on.
                        if (Math.abs(dx) > Math.abs(dy) && Math.abs(moved) < Math.abs(dx) / 2)
                        {
                            disallowParentIntercept(false);
                        }
                    }
                }

                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId)
                {
                    // The drag goes on with a remaining finger, from where that finger is.
                    int newIndex = (index == 0) ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                activePointerId = INVALID_POINTER;
                if (zoomed && currentScale <= 1.0f + NORMAL_SCALE_TOLERANCE)
                {
                    resetZoom();
                }
                disallowParentIntercept(false);
                break;
            }
        }

        if (gestureHandled)
        {
            // The press is cancelled once, so the release after a pinch or drag is no click.
            if (event.getActionMasked() != MotionEvent.ACTION_CANCEL && !cancelSent)
            {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                cancelSent = true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                gestureHandled = false;
                cancelSent = false;
            }
            return true;
        }

        cancelSent = false;
        super.onTouchEvent(event);
        // The rest of the gesture is wanted even on a view without a click listener.
        return true;
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            if (!canZoom())
            {
                return false;
            }
            startZoom();
            gestureHandled = true;
            disallowParentIntercept(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (!zoomed)
            {
                return false;
            }

            float newScale = currentScale * detector.getScaleFactor();
            newScale = Math.max(1.0f, Math.min(MAX_SCALE, newScale));
            float factor = newScale / currentScale;
            currentScale = newScale;

            // Focus coordinates are in the view; the content area starts after the padding.
            zoomMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
            keepInside();
            applyZoom();
            return true;
        }
    }
}
