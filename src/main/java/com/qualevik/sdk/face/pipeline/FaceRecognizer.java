package com.qualevik.sdk.face.pipeline;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.qualevik.sdk.face.YUV;

/**
 * Face recognition encapsulates the logic required to enroll a user
 * using video frames or a bitmap.
 * It is also used to verify a user using video frames or a bitmap.
 */
public interface FaceRecognizer extends Processor {

    /* Enrolls a user using a YUV video frame */
    void enroll(YUV yuv, EnrollCallback callback);

    /* Verifies a user using a bitmap */
    void verify(Bitmap bitmap, VerifyCallback callback);

    /* Enrolls a user using a bitmap */
    void enroll(Bitmap bitmap, EnrollCallback callback);

    /* Verifies a user using a YUV video frame */
    void verify(YUV yuv, VerifyCallback callback);

    /* Indicates if user has a valid enrollment */
    boolean isEnrolled();

    /* Indicates if module is ready for enrollment or verification */
    boolean isReady();

    /* Removes the stored enrollment data */
    void deleteEnrollment();

    /**
     * onVerified receives the match extras and the frame that was matched, on the main thread.
     */
    interface VerifyCallback {
        void onVerified(Bundle extras, YUV yuv);
    }

    /**
     * onEnrolled receives either the enrolled flag or an error code in extras, plus the source
     * frame.
     */
    interface EnrollCallback {
        void onEnrolled(Bundle extras, YUV yuv);
    }
}
