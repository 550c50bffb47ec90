package com.qualevik.sdk.face;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * Utility methods to query camera device capabilities.
 */
public class CameraTools {

    /**
     * Utility method to access hardware support level.
     *
     * @param context Application context
     * @param frontFacing {@code true} for front facing camera, {@code false} for rear
     * @return hardware support level or {@code -1} for unknown/error
     * @throws CameraAccessException re-thrown exception from CameraManager.getCameraCharacteristics.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getHardwareSupportLevel(Context context, boolean frontFacing) throws CameraAccessException {
        int level = -1;
        CameraCharacteristics characteristics = getCameraCharacteristics(context, frontFacing);
        if(characteristics != null) {
            level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        }
        return level;
    }

    /**
     * Utility method to access the camera sensor orientation.
     * @param context Application context
     * @param frontFacing {@code true} for front facing camera, {@code false} for rear
     * @return camera sensor orientation or {@code -1} for unknown/error
     */
    public static int getSensorOrientation(Context context, boolean frontFacing) {
        int orientation = -1;
        // Camera2 exists only from Lollipop, so older devices fall back to the
        // android.hardware.Camera API below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Unlike getHardwareSupportLevel, access errors here are swallowed and reported as
                // -1.
                CameraCharacteristics characteristics = getCameraCharacteristics(context, frontFacing);
                if (characteristics != null) {
                    orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                }
            } catch (CameraAccessException e) {
                // ignore exception and return default value
            }
        } else {
            int numCameras = android.hardware.Camera.getNumberOfCameras();
            // One CameraInfo is reused, and getCameraInfo refills it on each pass.
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            for (int i = 0; i < numCameras; i++) {
                android.hardware.Camera.getCameraInfo(i, info);
                // The first camera with the requested facing wins. If none matches, the -1 default
                // is returned.
                if (info.facing == (frontFacing ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    orientation = info.orientation;
                    break;
                }
            }
        }
        return orientation;
    }

    /**
     * Read camera characteristics for the selected device.
     *
     * @param context Application context
     * @param frontFacing face direction
     * @return CameraCharacteristics if the facing param matches, otherwise {@code null}
     * @throws CameraAccessException is thrown when accessing the camera is not permitted
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static CameraCharacteristics getCameraCharacteristics(Context context, boolean frontFacing) throws CameraAccessException {
        CameraCharacteristics characteristics = null;

        CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(camManager != null) {
            Integer facing = frontFacing ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK;
            String[] cameraIdList = null;
            cameraIdList = camManager.getCameraIdList();
            // Cameras are checked in the order CameraManager lists them, and the first match is
            // returned. With no match, or no camera service, the result is null.
            for(String id : cameraIdList) {
                CameraCharacteristics candidate = camManager.getCameraCharacteristics(id);
                Integer characteristicsFacing = candidate.get(CameraCharacteristics.LENS_FACING);
                // Cameras reporting no LENS_FACING are skipped. Values are compared as ints
                // because == on two Integer objects compares references.
                if(characteristicsFacing != null && characteristicsFacing.intValue() == facing.intValue()) {
                    // The level is read only for the log line below.
                    int level = candidate.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    Log.i("DAON", "Camera2 API: Hardware support level: "+ level);
                    characteristics = candidate;
                    break;
                }
            }
        }
        return characteristics;
    }

}
