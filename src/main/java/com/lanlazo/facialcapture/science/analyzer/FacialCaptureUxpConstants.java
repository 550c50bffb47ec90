/*
 * Holds fifteen short string keys as public constants: ten for per-frame capture checks, four for
 * final measurements and one for spoof detection. The class has no state or methods. All fifteen
 * values differ, so each key names exactly one condition.
 */
package com.lanlazo.facialcapture.science.analyzer;

public class FacialCaptureUxpConstants {

    /**
     * Per-frame check keys, running from device orientation through face, blink, liveness,
     * lighting, distance, sharpness and quality.
     */
    public static final String KEY_FACIALCAPTURE_DEVICE_UPRIGHT = "FEU";
    public static final String KEY_FACIALCAPTURE_FACE_FOUND = "FEF";
    public static final String KEY_FACIALCAPTURE_PASSIVE_LIVENESS = "FSL";
    public static final String KEY_FACIALCAPTURE_BLINK = "FEB";
    public static final String KEY_FACIALCAPTURE_UNIFORM_LIGHTING_FAIL = "FEL";
    public static final String KEY_FACIALCAPTURE_FACE_DISTANCE_GOOD = "FEI";
    public static final String KEY_FACIALCAPTURE_FACE_TOO_FAR_AWAY = "FEH";
    public static final String KEY_FACIALCAPTURE_FACE_TOO_CLOSE = "FEJ";
    public static final String KEY_FACIALCAPTURE_SHARPNESS_FAIL = "FES";
    public static final String KEY_FACIALCAPTURE_QUALITY_FAIL = "FEQ";

    /**
     * Final-measurement keys, kept apart from the per-frame checks above.
     */
    public static final String KEY_FACIALCAPTURE_FINAL_EYE_DISTANCE = "FFD";
    public static final String KEY_FACIALCAPTURE_FINAL_UNIFORM_LIGHTING = "FFL";
    public static final String KEY_FACIALCAPTURE_FINAL_SHARPNESS = "FFS";
    public static final String KEY_FACIALCAPTURE_FINAL_GLOBAL_QUALITY = "FFQ";

    /**
     * Stands alone rather than in either group above.
     */
    public static final String KEY_FACIALCAPTURE_SPOOF_DETECTED = "FSD";
}
