package com.lanlazo.facialcapture.science.api.events;

import androidx.annotation.VisibleForTesting;

/**
 * Per-frame outcome. An errorCode of 0 marks a good frame, 100 an unverified frame and 101 a
 * liveness spoof.
 */
public class FacialCaptureAnalyzerResult {
    boolean isDeviceUpright;
    boolean isFaceFound;
    boolean isBlinkDetected;
    boolean isLivenessDetected;
    boolean isLightingUniform;
    boolean isFaceDistanceGood;
    boolean isFaceTooFarAway;
    boolean isFaceTooClose;
    boolean isSharpnessGood;
    boolean isQualityGood;
    /**
     * This is left at 0 by the full constructor, so a result built from check flags counts as a
     * good frame until setErrorCode changes it.
     */
    private int errorCode;
    private boolean eyesOpen;

    /**
     * analyzer result for each frame
     *
     * @param isDeviceUpright  if the camera is upright
     * @param isFaceFound      if a face is found in the frame
     * @param isBlinkDetected  if the user blinked yet
     * @param hasLiveness      if liveness test passed
     * @param isLightingUniform if the lighting condition is ok
     * @param isFaceDistanceGood if the face distance is good
     * @param isTooFarAway      if the face is too far away
     * @param isTooClose        if the face is too close
     * @param isSharpnessGood   if the sharpness is good
     * @param eyesOpen         if the eyes are open in the frame
     * @param isQualityGood    if face is passing the quality check
     */
    public FacialCaptureAnalyzerResult(boolean isDeviceUpright,
                                       boolean isFaceFound,
                                       boolean isBlinkDetected,
                                       boolean hasLiveness,
                                       boolean isLightingUniform,
                                       boolean isFaceDistanceGood,
                                       boolean isTooFarAway,
                                       boolean isTooClose,
                                       boolean isSharpnessGood,
                                       boolean isQualityGood,
                                       boolean eyesOpen) {
        // hasLiveness is stored as isLivenessDetected. The constructor does not check that its
        // flags agree with each other, such as too far and too close together.
        this.isDeviceUpright = isDeviceUpright;
        this.isFaceFound = isFaceFound;
        this.isBlinkDetected = isBlinkDetected;
        this.isLivenessDetected = hasLiveness;
        this.isLightingUniform = isLightingUniform;
        this.isFaceDistanceGood = isFaceDistanceGood;
        this.isFaceTooFarAway = isTooFarAway;
        this.isFaceTooClose = isTooClose;
        this.isSharpnessGood = isSharpnessGood;
        this.isQualityGood = isQualityGood;
        this.eyesOpen = eyesOpen;
    }

    /**
     * constructor is used to initialize error code only
     *
     * @param errorCode frame error code
     */
    public FacialCaptureAnalyzerResult(int errorCode) {
        // All check flags and eyesOpen stay false here, so such a result reports no face, no
        // liveness and no good checks.
        this.errorCode = errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public boolean isDeviceUpright() {
        return isDeviceUpright;
    }

    public boolean isFaceFound() {
        return isFaceFound;
    }

    public boolean isBlinkDetected() {
        return isBlinkDetected;
    }

    public boolean isLivenessDetected() {
        return isLivenessDetected;
    }

    public boolean isLightingUniform() {
        return isLightingUniform;
    }

    public boolean isFaceDistanceGood() {
        return isFaceDistanceGood;
    }

    public boolean isFaceTooFarAway() {
        return isFaceTooFarAway;
    }

    public boolean isFaceTooClose() {
        return isFaceTooClose;
    }

    public boolean isSharpnessGood() {
        return isSharpnessGood;
    }

    public boolean isQualityGood() {
        return isQualityGood;
    }

    @VisibleForTesting
    public int getErrorCode() {
        return errorCode;
    }

    public void setEyesOpen(boolean eyesOpen) {
        this.eyesOpen = eyesOpen;
    }

    public boolean getEyesOpen() {
        return this.eyesOpen;
    }

    /**
     * The three frame predicates test distinct codes, so at most one is true. A code such as 5
     * makes all three false.
     */
    public boolean isFrameGood() {
        return errorCode == 0;
    }

    public boolean isFrameLivenessSpoof() {
        return errorCode == 101;
    }

    public boolean isFrameUnverified() {
        return errorCode == 100;
    }

    /**
     * copy the value from other result.
     *
     * @param result to set from
     */
    public void set(FacialCaptureAnalyzerResult result) {
        // This copies every field, including errorCode and eyesOpen, so this result afterwards
        // matches the argument fully. A null argument throws NullPointerException.
        isDeviceUpright = result.isDeviceUpright;
        isFaceFound = result.isFaceFound;
        isBlinkDetected = result.isBlinkDetected;
        isLivenessDetected = result.isLivenessDetected;
        isLightingUniform = result.isLightingUniform;
        isFaceDistanceGood = result.isFaceDistanceGood;
        isFaceTooFarAway = result.isFaceTooFarAway;
        isFaceTooClose = result.isFaceTooClose;
        isSharpnessGood = result.isSharpnessGood;
        isQualityGood = result.isQualityGood;
        errorCode = result.errorCode;
        eyesOpen = result.eyesOpen;
    }
}
