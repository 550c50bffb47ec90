/*
 * Tests a liveness recognizer fed 16x16 BGR frames: an unchanging sequence reads as spoof, a
 * shifting one as live, and an error stops further analysis.
 */
package com.qualevik.sdk.face.liveness;

import static com.qualevik.sdk.face.Faces.stripes;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensoryFaceRecognizerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void stillFramesAreSpoofChangingOnesLive() {
        SensoryFaceRecognizer still = new SensoryFaceRecognizer(ctx, 0);
        SensoryFaceRecognizer moving = new SensoryFaceRecognizer(ctx, 0);
        Bundle a = null, b = null;
        // Seven frames per recognizer. The moving one shifts the stripes by one pixel each frame,
        // and its status counts 6 frames.
        for (int i = 0; i < 7; i++) {
            a = still.analyze(stripes(0), 16, 16);
            b = moving.analyze(stripes(i), 16, 16);
        }
        assertTrue(a.getBoolean("status.spoof"));
        assertFalse(a.getBoolean("status.liveness"));
        assertTrue(b.getBoolean("status.liveness"));
        assertFalse(b.getBoolean("status.spoof"));
        assertEquals(6, b.getInt("status.frames"));
    }

    @Test
    public void errorEndsAnalysis() {
        SensoryFaceRecognizer r = new SensoryFaceRecognizer(ctx, 0);
        r.analyze(stripes(0), 16, 16);
        // A 3-byte buffer is too short for a 16x16 frame and gives an error. After that, analyze
        // returns null even for a good frame.
        assertNotNull(r.analyze(new byte[3], 16, 16).getString("result.error"));
        assertNull(r.analyze(stripes(0), 16, 16));
    }
}
