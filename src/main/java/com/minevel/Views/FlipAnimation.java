package com.minevel.Views;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical (Y) axis from fromDegrees to toDegrees, pivoting on
 * (centerX, centerY) in the view's own coordinates. At +90 or -90 degrees the view is edge-on, so
 * a screen change plays one FlipAnimation from 0 to 90 on the old view and one from -90 to 0 on
 * the new view. The caller sets duration, interpolator and listener.
 */
public class FlipAnimation extends Animation
{
    /**
     * The camera distance is kept at least this many times the pivot's distance from the view's
     * edge, so the near edge of a wide view does not swell towards the viewer mid-turn.
     */
    private static final float CAMERA_DISTANCE_FACTOR = 4.0f;
    /** android.graphics.Camera works in points of 1/72 inch. */
    private static final float POINTS_PER_INCH = 72.0f;
    /** The framework's default camera distance, in inches. */
    private static final float DEFAULT_CAMERA_DISTANCE = 8.0f;

    private final float mFromDegrees;
    private final float mToDegrees;
    private float mCenterX;
    private float mCenterY;
    private Camera mCamera;

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY)
    {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);

        // A pivot of 0,0 means the caller built the animation before its view was measured; the
        // middle of the animated view is used instead.
        if (mCenterX == 0 && mCenterY == 0)
        {
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
        }

        mCamera = new Camera();

        float distance = Math.max(DEFAULT_CAMERA_DISTANCE, CAMERA_DISTANCE_FACTOR * Math.max(mCenterX, width - mCenterX) / POINTS_PER_INCH);
        mCamera.setLocation(0, 0, -distance);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        if (mCamera == null)
        {
            return;
        }

        float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);

        final Matrix matrix = t.getMatrix();

        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // The camera turns about the view's origin; moving the pivot there first and back after
        // turns the view about (mCenterX, mCenterY) instead.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
