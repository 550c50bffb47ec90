// Stand-in for the face quality engine's exception: an error code and a message.
package com.qualevik.face;

public class DaonFaceQualityException extends Exception {

    private final int errorCode;

    public DaonFaceQualityException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
