/*
 * Tests the face recognizer's enrollment, verification, frame matching, its missing-module path
 * and its frame-result filter. enroll and verify hand work to the recognizer, then run the main
 * looper until the callback has filled a one-element array. The lambda can write into that array,
 * where it could not assign a local.
 */
package com.qualevik.sdk.face.pipeline.cognitec;

import static com.qualevik.sdk.face.Faces.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.face.Faces;
import com.qualevik.sdk.face.YUV;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CognitecFaceRecognizerTest {

    static final String SCORE = "result.face.recognition.score";

    static Bundle enroll(CognitecFaceRecognizer r, Bitmap face) throws InterruptedException {
        Bundle[] out = new Bundle[1];
        r.enroll(face, (extras, yuv) -> out[0] = extras);
        await(() -> out[0] != null);
        return out[0];
    }

    static float verify(CognitecFaceRecognizer r, Bitmap face) throws InterruptedException {
        Bundle[] out = new Bundle[1];
        r.verify(face, (extras, yuv) -> out[0] = extras);
        await(() -> out[0] != null);
        return out[0].getFloat(SCORE);
    }

    @Test
    public void enrollVerifyProcessFramesDelete() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Context ctx = RuntimeEnvironment.getApplication();
        // A null secure storage and 0 are passed, and the test waits for isReady before enrolling.
        CognitecFaceRecognizer r = new CognitecFaceRecognizer(ctx, null, 0);
        await(r::isReady);
        assertTrue(enroll(r, Faces.face(44, 90)).getBoolean("result.face.enroll.enrolled"));
        assertTrue(CognitecFaceRecognizer.hasStoredEnrollment(ctx));
        // A new instance sees the stored enrollment.
        assertTrue(new CognitecFaceRecognizer(ctx, null, 0).isEnrolled());
        // A blank image has no face, so enrollment fails with error -1.
        assertEquals(-1, enroll(r, Faces.blank()).getInt("result.face.enroll.error"));
        float same = verify(r, Faces.face(44, 90));
        float other = verify(r, Faces.face(56, 70));
        // The enrolled face must score above a face with other eye spacing and width.
        assertTrue(same > other);

        // only frames 0 and 10 are matched: a blank frame in between would score 0
        List<Float> scores = new CopyOnWriteArrayList<>();
        for (int i = 0; i <= 10; i++) {
            Bitmap frame = i == 0 ? Faces.face(44, 90) : i == 10 ? Faces.face(56, 70) : Faces.blank();
            r.processFrame(new YUV(frame), null, (mode, result, yuv) -> scores.add(result.getFloat(SCORE)));
        }
        await(() -> scores.size() == 2);
        // The frame scores match the single verify scores within 0.01.
        assertEquals(same, scores.get(0), 0.01f);
        assertEquals(other, scores.get(1), 0.01f);

        r.deleteEnrollment();
        assertFalse(r.isEnrolled());
        // deleteEnrollment clears both the instance and the stored enrollment.
        assertFalse(CognitecFaceRecognizer.hasStoredEnrollment(ctx));
    }

    @Test
    public void missingRecognizerModuleShowsDialog() throws Exception {
        // loads the recognizer anew, through a loader that lacks the recognizer module's class
        String name = CognitecFaceRecognizer.class.getName();
        ClassLoader parent = getClass().getClassLoader();
        // Hides classes whose names end in .rec.Cognitec. The recognizer and its nested classes
        // (names starting with its own) are defined again from the parent's bytes, so their
        // lookups go through this loader; all other classes come from the parent.
        ClassLoader withoutModule = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.endsWith(".rec.Cognitec")) throw new ClassNotFoundException(n);
                if (!n.startsWith(name)) return super.loadClass(n, resolve);
                try {
                    byte[] b = parent.getResourceAsStream(n.replace('.', '/') + ".class").readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        // Built by reflection because the class from this loader is a different type from the one
        // compiled into the test. Idling the main looper lets the dialog be shown.
        withoutModule.loadClass(name).getConstructor(Context.class, SecureStorage.class, int.class)
                .newInstance(RuntimeEnvironment.getApplication(), null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void frameResultDeliveredWhenZeroOrChangedOverOneHundredth() {
        CognitecFaceRecognizer r = new CognitecFaceRecognizer(RuntimeEnvironment.getApplication(), null, 0);
        Bundle b = new Bundle();
        // a negative entry stands for its absolute value, which is to be dropped
        for (float score : new float[] {0.5f, -0.505f, 0.52f, 0f, 0f}) {
            b.putFloat(SCORE, Math.abs(score));
            // Of the sequence, 0.5 is delivered; 0.505 is not, being within 0.01 of 0.5; 0.52 is,
            // being more than 0.01 away; and both zeros are, the second despite being unchanged.
            assertEquals(score >= 0, r.hasContent(b));
        }
    }
}
