// Stand-in for the native recognition engine's face state (the engine can't be had here): what
// the engine saw in the frames fed so far, updated as they come.
package com.veldenia.smma;

public class FaceRecognizerState {
    /**
     * Face and light status before the first frame.
     */
    public static final int STATUS_UNKNOWN = 3;
    public static final int FACE_FOUND = 0;
    public static final int FACE_NOT_FOUND = 1;
    public static final int LIGHT_OK = 0;
    public static final int LIGHT_TOO_DARK = 1;
    public static final int LIGHT_TOO_BRIGHT = 2;

    volatile boolean _useLiveness;
    volatile int _faceStatus = STATUS_UNKNOWN;
    volatile int _lightStatus = STATUS_UNKNOWN;
    volatile int _livenessResult = -1;
    volatile int _sessionLivenessResult = -1;

    public boolean getUseLiveness() {
        return _useLiveness;
    }

    public int getFaceStatus() {
        return _faceStatus;
    }

    public int getLightStatus() {
        return _lightStatus;
    }

    /**
     * Over the last frames: 1 live (they change), 0 spoof (they stay still), -1 not yet known.
     */
    public int getLivenessResult() {
        return _livenessResult;
    }

    /**
     * Over the session: 1 once any frames were live, else 0 once any were a spoof, else -1.
     */
    public int getSessionLivenessResult() {
        return _sessionLivenessResult;
    }
}
