package com.minevel.Views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that shows its items as covers: the selected item faces the viewer in the middle, the
 * others turn about their vertical axis towards the middle and sink back, by more the further they
 * are from the centre, up to maxRotationAngle degrees.
 *
 * childWidth is the width of one cover in pixels; a cover one childWidth away from the centre is
 * fully turned. While it is 0 the item's own width is used.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery
{
    public int childWidth = 0;

    private final Camera camera = new Camera();
    private int maxRotationAngle = 60;
    /** Depth, in pixels, a fully turned cover sinks back (negative values come forward). */
    private int maxZoom = 120;
    private int coverflowCenter;

    public CoverFlow(Context context)
    {
        super(context);
        init();
    }

    public CoverFlow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Without static transformations the gallery never asks for each child's turn.
        setStaticTransformationsEnabled(true);
        // Later children are drawn over earlier ones; the drawing order below puts the selected
        // cover on top instead.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setMaxRotationAngle(int maxRotationAngle)
    {
        this.maxRotationAngle = maxRotationAngle;
        invalidate();
    }

    private int getCenterOfCoverflow()
    {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getCenterOfView(View view)
    {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        coverflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Covers are drawn from the outside in, so the one nearest the centre is drawn last, on top.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i)
    {
        int selected = getSelectedItemPosition() - getFirstVisiblePosition();
        if (selected < 0 || selected >= childCount)
        {
            return i;
        }
        if (i < selected)
        {
            return i;
        }
        // The children right of the selected one come next, from the far end inwards, and the
        // selected one last.
        return childCount - 1 - (i - selected);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t)
    {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        if (coverflowCenter == 0)
        {
            coverflowCenter = getCenterOfCoverflow();
        }

        int childCenter = getCenterOfView(child);
        int width = (childWidth > 0) ? childWidth : child.getWidth();

        float rotation = 0;
        if (width > 0 && childCenter != coverflowCenter)
        {
            rotation = ((float) (coverflowCenter - childCenter) / width) * maxRotationAngle;
            if (Math.abs(rotation) > maxRotationAngle)
            {
                rotation = (rotation < 0) ? -maxRotationAngle : maxRotationAngle;
            }
        }

        transformImageBitmap(child, t, rotation);
        return true;
    }

    private void transformImageBitmap(View child, Transformation t, float rotationAngle)
    {
        final Matrix matrix = t.getMatrix();
        final int height = child.getHeight();
        final int width = child.getWidth();

        camera.save();

        // Turned covers sink back in proportion to their turn; the centre one stays flat.
        if (maxRotationAngle != 0)
        {
            float zoom = maxZoom * Math.abs(rotationAngle) / Math.abs(maxRotationAngle);
            camera.translate(0.0f, 0.0f, zoom);
        }

        camera.rotateY(rotationAngle);
        camera.getMatrix(matrix);
        camera.restore();

        // Turn about the middle of the cover, not its corner.
        matrix.preTranslate(-(width / 2.0f), -(height / 2.0f));
        matrix.postTranslate(width / 2.0f, height / 2.0f);
    }
}
