/*
 * Runs per-frame face liveness checks through a MultiAuthenticator and reports status in one
 * Bundle. The first analyze call builds and starts the authenticator and only seeds default status
 * values. Later calls feed each frame in and copy the recognizer state into the Bundle. stop tears
 * the authenticator down so the next analyze rebuilds it. Both methods hold the instance lock, so
 * a frame is never processed while the authenticator is being deleted.
 */
package com.qualevik.sdk.face.liveness;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.SmmaParams;

import java.io.File;
import java.util.Date;

public class SensoryFaceRecognizer {

    private MultiAuthenticator authenticator;
    private Context context = null;

    private int rotation;
    private int frameCount;
    /**
     * One Bundle is reused across calls and returned by reference, so callers see it change on
     * later frames; stop does not clear it.
     */
    private Bundle results = new Bundle();

    public SensoryFaceRecognizer(Context context, int rotation) {
        this.context = context;
        this.rotation = rotation;
        this.frameCount = 0;
    }

    /**
     * Any exception from a frame is caught and stored as the error, including a failed cast while
     * building the authenticator. Because stop never removes that key, every later call returns
     * null.
     */
    public synchronized Bundle analyze(byte[] bgr, int height, int width) {
        Bundle results = null;
        // Once an error has been recorded, no further frames are processed.
        if (this.results.getString("result.error") == null) {
            try {
                processFrame(bgr, height, width);
            } catch (Exception e) {
                this.results.putString("result.error", e.getLocalizedMessage());
            }
            results = this.results;
        }
        return results;
    }

    private void processFrame(byte[] bgr, int height, int width) {

        if (authenticator == null) {

            AuthParams authParams = new AuthParams(context);
            int authModes = 2;
            authParams.setModes(authModes);
            authParams.setLiveness(true);
            authParams.setSecurityLevel(0);
            authParams.setTimeoutMS(30 * 1000);
            authParams.setLogDir(new File(""));
            authParams.setAuthStatePath(new File(""));

            Log.i("DAON", "Liveness version: " + authParams.getSmmaVersion()
                    + " (" + (new Date(authParams.getSmmaExpiration())).toString() + ")");

            // If makeRecognizer returns another recognizer type, this cast throws, and analyze
            // records the exception as the error.
            authenticator = (MultiAuthenticator) createRecognizer(authParams, height, width);

            if (authenticator == null) {
                return;
            }
        }

        // The call that starts the authenticator does not pass its frame in, so after creation or
        // stop the first frame only seeds default status values.
        if (!authenticator.isStarted()) {
            authenticator.start();
            results.putFloat("status.score", 0.0f);
            results.putBoolean("status.liveness", false);
            results.putInt("status.face", 3);
            results.putInt("status.light", 3);
            results.putBoolean("status.spoof", false);
        } else {
            authenticator.processData(2, System.currentTimeMillis(), bgr);
            // Counts only frames handed to processData; stop resets it to zero.
            frameCount++;
            FaceRecognizerState state = authenticator.getFaceRecognizerState();
            if (state != null) {

                results.putInt("status.face", state.getFaceStatus());
                results.putInt("status.light", state.getLightStatus());
                results.putInt("status.frames", frameCount);
                // Spoof is set only for result 0 and liveness only for result 1; any other value
                // leaves both false with a score of 0.
                results.putBoolean("status.spoof", (state.getLivenessResult() == 0));
                if (state.getLivenessResult() == 1) {
                    results.putFloat("status.score", 1.0f);
                    results.putBoolean("status.liveness", true);
                } else {
                    results.putFloat("status.score", 0.0f);
                    results.putBoolean("status.liveness", false);
                }
            }
        }
    }

    public synchronized void stop() {
        if (authenticator != null) {
            if (authenticator.isStarted()) {
                authenticator.stop();
            }

            authenticator.delete();
            authenticator = null;
        }
        frameCount = 0;
    }

    /**
     * analyze and this method take height before width, while ImageDescriptor receives width
     * first.
     */
    private MultiRecognizer createRecognizer(final SmmaParams<?> params, int height, int width) {
        final ImageDescriptor desc = new ImageDescriptor(width,
                height,
                rotation,
                false,
                7);

        final MultiRecognizer recognizer = params.makeRecognizer();
        recognizer.setModeDescriptor(2, desc);

        return recognizer;
    }
}
