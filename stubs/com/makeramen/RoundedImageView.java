// Stand-in for the image view class com.makeramen.RoundedImageView (an ImageView with rounded corners and a
// border). The served AARs lack setRoundBackground(boolean) and setScaleTypeForResources(), which the project
// calls. Own code written from the callers (Utilities/ImageManager.java, WidgetPrimitives/ImagePrimitive.java,
// WidgetPrimitives/LabelPrimitive.java, Views/ImageViewWithText.java, GenericViewController, WebViewController,
// AudioManager), not the maker's: the corners are cut with a clip path around the drawing and the border is
// stroked over it, so getDrawable() still returns the drawable that was set (callers start AnimationDrawables).
package com.makeramen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    /** Corner radius in pixels; 0 draws square corners. */
    private float cornerRadius = 0;
    /** Border stroke width in pixels; 0 draws no border. */
    private int borderWidth = 0;
    private int borderColor = Color.BLACK;
    /** When true the view background is cut to the same rounded outline as the image. */
    private boolean roundBackground = false;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF drawRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
    }

    /**
     * Sets the radius of the four corners in pixels (ImageManager passes the image request's
     * radius once a bitmap has arrived).
     */
    public void setCornerRadius(float radius) {
        if (radius < 0) {
            radius = 0;
        }
        if (cornerRadius != radius) {
            cornerRadius = radius;
            invalidate();
        }
    }

    /**
     * With true, the background drawable is rounded as well as the image.
     */
    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground != roundBackground) {
            this.roundBackground = roundBackground;
            invalidate();
        }
    }

    /**
     * Sets the border width in pixels; the border is drawn inside the view's bounds.
     */
    public void setBorderWidth(int width) {
        if (width < 0) {
            width = 0;
        }
        if (borderWidth != width) {
            borderWidth = width;
            borderPaint.setStrokeWidth(width);
            invalidate();
        }
    }

    public void setBorderColor(int color) {
        if (borderColor != color) {
            borderColor = color;
            borderPaint.setColor(color);
            invalidate();
        }
    }

    /**
     * Scale type for drawables from the app's resources (the loading spinner and control icons):
     * shown whole and centred, shrunk to fit when larger than the view but never enlarged.
     */
    public void setScaleTypeForResources() {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    /**
     * Cuts the whole view, background included, to the rounded outline when a rounded background
     * is asked for; otherwise draws as a plain view.
     */
    @Override
    public void draw(Canvas canvas) {
        if (roundBackground && cornerRadius > 0 && getWidth() > 0 && getHeight() > 0) {
            int saveCount = canvas.save();
            drawRect.set(0, 0, getWidth(), getHeight());
            drawRect.offset(getScrollX(), getScrollY());
            clipPath.reset();
            clipPath.addRoundRect(drawRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.draw(canvas);
        }
    }

    /**
     * Draws the image cut to rounded corners (the outline of the image as placed by the scale type,
     * within the padding), then the border around the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (cornerRadius > 0 && drawable != null && imageRect(drawable, drawRect)) {
            int saveCount = canvas.save();
            clipPath.reset();
            clipPath.addRoundRect(drawRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }

        if (borderWidth > 0 && getWidth() > 0 && getHeight() > 0) {
            float half = borderWidth / 2f;
            drawRect.set(half, half, getWidth() - half, getHeight() - half);
            drawRect.offset(getScrollX(), getScrollY());
            float radius = Math.max(0, cornerRadius - half);
            canvas.drawRoundRect(drawRect, radius, radius, borderPaint);
        }
    }

    /**
     * Fills out with the area the drawable covers on screen: its bounds through the image matrix,
     * moved by the padding and limited to the visible content area. Returns false when nothing is
     * left.
     */
    private boolean imageRect(Drawable drawable, RectF out) {
        int left = getPaddingLeft() + getScrollX();
        int top = getPaddingTop() + getScrollY();
        int right = getWidth() - getPaddingRight() + getScrollX();
        int bottom = getHeight() - getPaddingBottom() + getScrollY();
        if (drawable.getBounds().isEmpty()) {
            out.set(left, top, right, bottom);
        } else {
            // ImageView draws the drawable at the padding offset through the image matrix (the
            // identity for FIT_XY and for drawables without a size, whose bounds fill the view).
            out.set(drawable.getBounds());
            getImageMatrix().mapRect(out);
            out.offset(getPaddingLeft(), getPaddingTop());
            if (!out.intersect(left, top, right, bottom)) {
                return false;
            }
        }
        return out.width() > 0 && out.height() > 0;
    }
}
