package com.cymezo.photocollector.widget;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Camera preview on the android.hardware.Camera API. The camera is opened in the constructor (and
 * again on attach or surface creation when it is not open), previews while the surface exists, and
 * is released on close() or when the view leaves its window. Without a camera isReady() is false
 * and takePicture reports null.
 */
@SuppressWarnings("deprecation")
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback, CameraController {
    private static final String TAG = "PreviewView";

    /**
     * Callbacks go through the main looper, whatever thread the camera reports on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean flashEnabled;
    /**
     * Preview starts only when both the camera and the surface exist, whichever comes second.
     */
    private boolean surfaceReady;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // Opening may fail. camera then stays null and isReady() reports false.
        openCamera();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (camera == null) {
            openCamera();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Released on detach so the camera is free for others while the view is off screen.
        close();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before openCamera, whose startPreview checks it.
        surfaceReady = true;
        if (camera == null) {
            openCamera();
        } else {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            try {
                // The preview must be stopped before it is restarted for the new size.
                camera.stopPreview();
            } catch (RuntimeException ignored) {
                // not previewing yet
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so no later call restarts the preview on a surface that is gone.
        surfaceReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "stopPreview failed", e);
            }
        }
    }

    @Override
    public boolean getFlashEnabled() {
        return flashEnabled;
    }

    /** Kept even without a camera; applied to the camera when it has a flash. */
    @Override
    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
        applyFlash();
    }

    @Override
    public void close() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopPreview failed", e);
        }
        // Released after stopping, then nulled so isReady() is false and the next use reopens it.
        camera.release();
        camera = null;
    }

    /** Changes to the other facing; when the device has no camera of that facing nothing changes. */
    @Override
    public void switchCamera() {
        int other = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Checked before close, so a failed switch keeps the current camera open.
        if (findCameraId(other) < 0) {
            return;
        }
        close();
        // openCamera reads facing, so it is set between close and open. flashEnabled is kept and
        // applied again.
        facing = other;
        openCamera();
    }

    @Override
    public boolean isReady() {
        return camera != null;
    }

    /**
     * Writes the JPEG to file and calls back on the main thread with the file, or with null when
     * there is no camera, the picture is empty or writing failed.
     */
    @Override
    public void takePicture(final File file, final Function1<? super File, Unit> callback) {
        // A camera closed after a photo without a face is opened again for the next one.
        if (camera == null) {
            openCamera();
        }
        if (camera == null) {
            deliver(callback, null);
            return;
        }
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    // The preview restarts after the result is queued for the main thread.
                    deliver(callback, writeJpeg(data, file) ? file : null);
                    // The preview stops after a picture; start it again for the next one.
                    startPreview();
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture failed", e);
            deliver(callback, null);
        }
    }

    private void deliver(final Function1<? super File, Unit> callback, final File result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(result);
            }
        });
    }

    private static boolean writeJpeg(byte[] data, File file) {
        // An empty picture, or a missing file, reports null without touching the disk.
        if (data == null || data.length == 0 || file == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writing " + file + " failed", e);
            return false;
        }
    }

    /** Camera id with the given facing, or -1. */
    private static int findCameraId(int wantedFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the wanted facing is used.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wantedFacing) {
                return id;
            }
        }
        return -1;
    }

    private void openCamera() {
        int id = findCameraId(facing);
        if (id < 0) {
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera.open(" + id + ") failed", e);
            camera = null;
            return;
        }
        // Orientation and flash are set before the preview starts.
        applyOrientation(id);
        applyFlash();
        startPreview();
    }

    /** Turns the preview and the saved picture upright for the current display rotation. */
    private void applyOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees = 0;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0;
            }
        }
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Back camera with orientation 90 and display rotation 0: display 90, picture 90. Front
        // camera with orientation 270 and rotation 90: display 0, picture 180, because the front
        // preview is mirrored.
        int display = front ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        int picture = front ? (info.orientation - degrees + 360) % 360
                : (info.orientation + degrees) % 360;
        try {
            camera.setDisplayOrientation(display);
            Camera.Parameters params = camera.getParameters();
            params.setRotation(picture);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.w(TAG, "setting the orientation failed", e);
        }
    }

    private void applyFlash() {
        if (camera == null) {
            return;
        }
        // Torch keeps the light on during the whole preview, not only for the shot.
        String mode = flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> supported = params.getSupportedFlashModes();
            // A camera that lists its modes and lacks this one (e.g. a front camera) is left as is;
            // one that lists none is tried and may refuse.
            if (supported == null || supported.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "setting flash mode " + mode + " failed", e);
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startPreview failed", e);
        }
    }
}
