package com.minevel.GenericViews;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen type "cam": a live camera picture, meant as a child of a widget (for a photo booth). The
 * widget's capture actions (snap, snap:, snapd, snapto:) first call snap here, which takes a
 * photo, shows it in place of the live picture and then hands back to the widget with
 * continueSnap, so the widget's capture holds the photo (a live preview would come out empty).
 * After the capture the widget calls hidepic, which returns to the live picture, unless its cfg
 * sets snapf to something other than "no".
 *
 * The back camera is used, or the first camera when there is no back one. The camera is opened
 * when the screen is configured or resumed and released when it is paused or stopped. Needs the
 * CAMERA permission; on Android 6 and later it is asked for once, the first time the camera is
 * wanted.
 */
public class CameraViewController extends GenericViewController
{
    private static final int CAMERA_PERMISSION_REQUEST = 0x4341;
    /** The decoded photo is kept at most this many times the larger side of the view. */
    private static final int MAX_PHOTO_SCALE = 2;

    private FrameLayout container;
    private SurfaceView previewView;
    private ImageView stillView;
    private TextView messageView;

    private Camera camera = null;
    private int cameraId = 0;
    private boolean cameraFacingFront = false;
    private int cameraOrientation = 0;
    private SurfaceHolder surfaceHolder = null;
    private boolean surfaceReady = false;
    private boolean previewing = false;
    private boolean permissionRequested = false;
    /** True from takePicture until the widget has been answered. */
    private boolean snapping = false;
    private WidgetViewController pendingSnapWidget = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CameraViewController(Context context)
    {
        super(context);
    }

    public CameraViewController(MainActivity parentActivity, Intent intent)
    {
        super(parentActivity, intent);
    }

    @Override
    public View initializeChild()
    {
        container = new FrameLayout(parentActivity);
        container.setBackgroundColor(Color.BLACK);

        previewView = new SurfaceView(parentActivity);
        container.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The photo lies over the live picture. It is kept laid out (INVISIBLE rather than GONE),
        // so it can be drawn into the widget's capture as soon as it is set.
        stillView = new ImageView(parentActivity);
        stillView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stillView.setVisibility(View.INVISIBLE);
        container.addView(stillView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        messageView = new TextView(parentActivity);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        messageView.setVisibility(View.GONE);
        container.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        previewView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                surfaceHolder = holder;
                surfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                surfaceHolder = holder;
                surfaceReady = true;
                // A new size or rotation: the preview restarts with settings for it.
                stopPreview();
                if (camera != null)
                {
                    configureCamera(width, height);
                }
                if (stillView.getVisibility() != View.VISIBLE)
                {
                    startPreview();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                surfaceReady = false;
                stopPreview();
            }
        });

        return container;
    }

    @Override
    public void configureChild()
    {
        openCamera();
    }

    // ---------------------------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------------------------

    /**
     * Takes a photo and shows it in place of the live picture, then always ends with the widget's
     * continueSnap, also when there is no camera or the photo fails.
     */
    public void snap(ArrayList<String> args)
    {
        // onStop clears widgetParent, so the widget to answer is kept from the start.
        final WidgetViewController widget = widgetParent;

        if (snapping)
        {
            // A photo is already on its way; its answer goes to the widget.
            return;
        }

        if (camera == null)
        {
            openCamera();
        }

        if (camera == null)
        {
            DebugClass.Log("CameraViewController: no camera, capture without a photo");
            handOver(widget);
            return;
        }

        snapping = true;
        pendingSnapWidget = widget;

        try
        {
            // A shutter callback makes the device play its shutter sound.
            camera.takePicture(new Camera.ShutterCallback()
            {
                @Override
                public void onShutter()
                {
                }
            }, null, new Camera.PictureCallback()
            {
                @Override
                public void onPictureTaken(byte[] data, Camera takenBy)
                {
                    // Taking a picture stops the preview.
                    previewing = false;

                    if (!snapping)
                    {
                        return;
                    }

                    Bitmap photo = decodePhoto(data);
                    if (photo != null)
                    {
                        showStill(photo);
                    }
                    else
                    {
                        DebugClass.Log("CameraViewController: the photo could not be decoded");
                    }

                    completeSnap();
                }
            });
        }
        catch (RuntimeException e)
        {
            DebugClass.Log("CameraViewController: takePicture failed: " + e.getMessage());
            completeSnap();
        }
    }

    /**
     * Removes the photo and returns to the live picture.
     */
    public void hidepic(ArrayList<String> args)
    {
        if (stillView != null)
        {
            stillView.setVisibility(View.INVISIBLE);
            stillView.setImageBitmap(null);
        }

        startPreview();
    }

    /**
     * Ends the snap in progress: its widget gets its answer.
     */
    private void completeSnap()
    {
        WidgetViewController widget = pendingSnapWidget;
        pendingSnapWidget = null;
        snapping = false;
        handOver(widget);
    }

    /**
     * Hands back to the widget on the main thread, after the current pass, so the photo view is
     * drawn with its new picture when the widget captures itself.
     */
    private void handOver(final WidgetViewController widget)
    {
        if (widget == null)
        {
            return;
        }

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                widget.continueSnap(CameraViewController.this);
            }
        });
    }

    private void showStill(Bitmap photo)
    {
        if (stillView == null)
        {
            return;
        }
        stillView.setImageBitmap(photo);
        stillView.setVisibility(View.VISIBLE);
        stillView.bringToFront();
    }

    /**
     * Decodes the JPEG at a size near the view's and turns it the way the live picture was shown.
     * Returns null when there is nothing to decode.
     */
    private Bitmap decodePhoto(byte[] data)
    {
        if (data == null || data.length == 0)
        {
            return null;
        }

        try
        {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

            int largestView = Math.max(Math.max(container.getWidth(), container.getHeight()), 1);
            int largestPhoto = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (largestPhoto / (sample * 2) >= largestView * MAX_PHOTO_SCALE)
            {
                sample *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (photo == null)
            {
                return null;
            }

            int rotation = photoRotation();
            if (rotation == 0 && !cameraFacingFront)
            {
                return photo;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (cameraFacingFront)
            {
                // The front camera's live picture is mirrored, its photo is not; the photo is
                // mirrored to look like what was seen.
                matrix.postScale(-1, 1);
            }
            Bitmap turned = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            if (turned != photo)
            {
                photo.recycle();
            }
            return turned;
        }
        catch (OutOfMemoryError e)
        {
            DebugClass.Log("CameraViewController: photo too large");
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Camera
    // ---------------------------------------------------------------------------------------

    private boolean hasCameraPermission()
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            return true;
        }
        if (parentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // Asked once; the camera opens on the resume that follows the answer.
        if (!permissionRequested)
        {
            permissionRequested = true;
            parentActivity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
        }
        return false;
    }

    private void openCamera()
    {
        if (camera != null || container == null || parentActivity == null)
        {
            return;
        }

        if (!hasCameraPermission())
        {
            showMessage(localizedString("Camera not available"));
            return;
        }

        try
        {
            int count = Camera.getNumberOfCameras();
            cameraId = 0;
            cameraFacingFront = false;
            cameraOrientation = 0;

            for (int i = 0; i < count; i++)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    cameraId = i;
                    break;
                }
            }

            camera = Camera.open(cameraId);

            try
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                cameraFacingFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                cameraOrientation = info.orientation;
            }
            catch (RuntimeException e)
            {
                // No description of the camera: it is taken as a back camera mounted upright.
            }
        }
        catch (RuntimeException e)
        {
            DebugClass.Log("CameraViewController: camera could not be opened: " + e.getMessage());
            camera = null;
        }

        if (camera == null)
        {
            showMessage(localizedString("Camera not available"));
            return;
        }

        showMessage(null);
        configureCamera(previewView.getWidth(), previewView.getHeight());
        if (stillView.getVisibility() != View.VISIBLE)
        {
            startPreview();
        }
    }

    private void releaseCamera()
    {
        if (camera != null)
        {
            stopPreview();
            try
            {
                camera.release();
            }
            catch (RuntimeException e)
            {
            }
            camera = null;
        }

        // A released camera delivers no photo; the widget waiting for one is answered now.
        if (snapping)
        {
            completeSnap();
        }
    }

    private void startPreview()
    {
        if (camera == null || !surfaceReady || previewing)
        {
            return;
        }
        try
        {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
        }
        catch (Exception e)
        {
            DebugClass.Log("CameraViewController: preview could not start: " + e.getMessage());
        }
    }

    private void stopPreview()
    {
        if (camera != null && previewing)
        {
            try
            {
                camera.stopPreview();
            }
            catch (RuntimeException e)
            {
            }
        }
        previewing = false;
    }

    private int displayRotationDegrees()
    {
        int rotation = Surface.ROTATION_0;
        try
        {
            rotation = parentActivity.getWindowManager().getDefaultDisplay().getRotation();
        }
        catch (RuntimeException e)
        {
        }
        switch (rotation)
        {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /**
     * Degrees the photo must turn clockwise to stand the way the screen does.
     */
    private int photoRotation()
    {
        int degrees = displayRotationDegrees();
        if (cameraFacingFront)
        {
            return (cameraOrientation + degrees) % 360;
        }
        return (cameraOrientation - degrees + 360) % 360;
    }

    /**
     * Turns the live picture upright for the screen and picks the preview size whose shape is
     * nearest the view's.
     */
    private void configureCamera(int viewWidth, int viewHeight)
    {
        if (camera == null)
        {
            return;
        }

        int degrees = displayRotationDegrees();
        int displayOrientation;
        if (cameraFacingFront)
        {
            displayOrientation = (360 - (cameraOrientation + degrees) % 360) % 360;
        }
        else
        {
            displayOrientation = (cameraOrientation - degrees + 360) % 360;
        }

        try
        {
            camera.setDisplayOrientation(displayOrientation);
        }
        catch (RuntimeException e)
        {
        }

        if (viewWidth <= 0 || viewHeight <= 0)
        {
            return;
        }

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes == null || sizes.isEmpty())
            {
                return;
            }

            // Preview sizes are given for the sensor, which is turned by 90 or 270 degrees in
            // portrait.
            boolean turned = (displayOrientation % 180) != 0;
            double targetRatio = turned ? (double) viewHeight / viewWidth : (double) viewWidth / viewHeight;
            int targetArea = viewWidth * viewHeight;

            Camera.Size best = null;
            double bestScore = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
                double areaDiff = Math.abs((double) size.width * size.height - targetArea) / targetArea;
                double score = ratioDiff * 10 + areaDiff;
                if (score < bestScore)
                {
                    bestScore = score;
                    best = size;
                }
            }

            if (best != null)
            {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
        }
        catch (RuntimeException e)
        {
            DebugClass.Log("CameraViewController: camera settings refused: " + e.getMessage());
        }
    }

    private void showMessage(String text)
    {
        if (messageView == null)
        {
            return;
        }
        if (text == null)
        {
            messageView.setVisibility(View.GONE);
        }
        else
        {
            messageView.setText(text);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------

    @Override
    public void onResume()
    {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause(boolean modal)
    {
        super.onPause(modal);
        // Another app or screen may want the camera while this one is hidden.
        releaseCamera();
    }

    @Override
    public void onStop()
    {
        releaseCamera();
        super.onStop();
        container = null;
        previewView = null;
        stillView = null;
        messageView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (camera != null && previewView != null)
        {
            configureCamera(previewView.getWidth(), previewView.getHeight());
        }
    }
}
