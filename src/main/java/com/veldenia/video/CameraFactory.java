/*
 * Opens one camera and prepares it for NV21 preview frames. getCameraInstance picks the first
 * front-facing camera, or camera 0 when none faces front. It sets the supported preview size whose
 * pixel count is nearest the one asked for, and works out how far frames must turn to stand
 * upright on the current display. makePreviewCallbackBuffer sizes a buffer from the parameters set
 * there, so it belongs after getCameraInstance has configured the camera. CameraPreview also uses
 * getDisplayDegrees.
 */
package com.veldenia.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Opens the camera for face data: the front camera when there is one, else the first, with the
 * preview size closest to the one asked for.
 */
public class CameraFactory {

    public static class CameraInstance {
        public Camera camera;
        public Camera.CameraInfo info;
        /**
         * Clockwise degrees that turn a preview frame upright on the current display.
         */
        public int imageRotation;
    }

    /**
     * Throws when the device reports no camera at all.
     */
    public static CameraInstance getCameraInstance(Context context, int width, int height) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new RuntimeException("No camera");
        }

        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        // Reads the chosen camera's info again, because when no camera faces front the loop leaves
        // info holding the last camera it looked at, not camera 0.
        Camera.getCameraInfo(id, info);

        CameraInstance instance = new CameraInstance();
        instance.camera = Camera.open(id);
        instance.info = info;

        Camera.Parameters parameters = instance.camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Compares areas only, not aspect ratio: asking for 640x480 (307200 pixels), 800x600
            // is off by 172800 and 320x240 by 230400, so 800x600 wins.
            if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        instance.camera.setParameters(parameters);

        int degrees = getDisplayDegrees(context);
        // Front images are mirrored, so the display degrees are added; for back cameras they are
        // subtracted. Front sensor at 270 with display at 90 gives 0; back sensor at 90 with
        // display at 90 gives 0.
        instance.imageRotation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        return instance;
    }

    /**
     * A buffer that holds one preview frame in the camera's preview size and format.
     */
    public static byte[] makePreviewCallbackBuffer(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Multiplying by the bits per pixel before dividing by 8 keeps 12-bit NV21 exact: 640x480
        // gives 640*480*12/8 = 460800 bytes.
        return new byte[size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
    }

    /**
     * Maps the display's rotation constant to degrees; ROTATION_0 and any other value give 0.
     */
    static int getDisplayDegrees(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }
}
