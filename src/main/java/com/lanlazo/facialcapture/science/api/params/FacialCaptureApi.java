/*
 * Pairs each public parameter name with package-private integer defaults and inclusive bounds. The
 * license key has only a string default, and two public strings name result outcomes. The class
 * holds no state and checks no value against these bounds.
 */
package com.lanlazo.facialcapture.science.api.params;

public class FacialCaptureApi {
    public static final String FacialCaptureLicenseKey = "FacialCaptureLicenseKey";
    static final String DEFAULT_LICENSE_KEY = "";
    public static final String SharpnessMinThreshold = "SharpnessMinThreshold";
    /**
     * Default 200 lies within the 0 to 1000 range below.
     */
    static final int SHARPNESS_MIN_THRESHOLD_DEFAULT = 200;
    static final int SHARPNESS_MIN_THRESHOLD_MIN = 0;
    static final int SHARPNESS_MIN_THRESHOLD_MAX = 1000;
    public static final String LightingMinThreshold = "LightingMinThreshold";
    static final int LIGHTING_MIN_THRESHOLD_DEFAULT = 500;
    static final int LIGHTING_MIN_THRESHOLD_MIN = 0;
    static final int LIGHTING_MIN_THRESHOLD_MAX = 1000;
    public static final String EyeMinDistance = "EyeMinDistance";
    /**
     * With the eye maximum default of 360, the defaults give a 200 to 360 window; both limits
     * share the 0 to 1000 range.
     */
    static final int EYE_MIN_DISTANCE_DEFAULT = 200;
    static final int EYE_MIN_DISTANCE_MIN = 0;
    static final int EYE_MIN_DISTANCE_MAX = 1000;
    public static final String EyeMaxDistance = "EyeMaxDistance";
    static final int EYE_MAX_DISTANCE_DEFAULT = 360;
    static final int EYE_MAX_DISTANCE_MIN = 0;
    static final int EYE_MAX_DISTANCE_MAX = 1000;
    public static final String BlinkThreshold = "BlinkThreshold";
    /**
     * Default 400, inside the same 0 to 1000 range as the other thresholds.
     */
    static final int BLINK_THRESHOLD_DEFAULT = 400;
    static final int BLINK_THRESHOLD_MIN = 0;
    static final int BLINK_THRESHOLD_MAX = 1000;


    /**
     * Outcome labels rather than parameters, so they carry no default or bounds.
     */
    public static final String RESULT_UNVERIFIED = "Unverified";
    public static final String RESULT_SPOOF_DETECTED = "SpoofDetected";
    public static final String CaptureEyesOpen = "CaptureEyesOpen";
    /**
     * The 0 to 1 range makes this parameter a flag, on by default.
     */
    static final int CAPTURE_EYES_OPEN_DEFAULT = 1;
    static final int CAPTURE_EYES_OPEN_MIN = 0;
    static final int CAPTURE_EYES_OPEN_MAX = 1;
}
