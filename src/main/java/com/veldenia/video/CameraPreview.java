/*
 * A SurfaceView that shows a camera's preview once both the camera and the surface exist.
 * setCamera stores the camera and attaches it at once if the surface is ready; otherwise
 * surfaceCreated attaches it later. _surfaceReady carries the surface state between these
 * callbacks.
 */
package com.veldenia.video;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's preview. setCamera attaches a camera (now, or when the surface is created);
 * setCamera(null, null) detaches it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    protected Camera _camera;
    protected Camera.CameraInfo _info;
    protected boolean _surfaceReady = false;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera, Camera.CameraInfo info) {
        _camera = camera;
        _info = info;
        if (_camera != null && _surfaceReady) {
            attach();
        }
    }

    protected void attach() {
        try {
            int degrees = CameraFactory.getDisplayDegrees(getContext());
            // Mirrored for the front camera: front at 270 with display 0 gives (360 - 270) % 360 =
            // 90, and the outer % 360 turns 360 into 0 when the sum is a multiple of 360.
            int orientation = (_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    ? (360 - (_info.orientation + degrees) % 360) % 360
                    : (_info.orientation - degrees + 360) % 360;
            _camera.setDisplayOrientation(orientation);
            _camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            // A failing setPreviewDisplay reaches the caller, or the surface callback, as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceReady = true;
        if (_camera != null) {
            attach();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared, so a later setCamera waits for surfaceCreated before it
        // attaches.
        _surfaceReady = false;
    }
}
