/*
 * Test harness that owns one FragmentActivity and simulates a person for its sessions. person
 * installs a sine-tone source in ShadowAudioRecord and picks a face pattern. providers builds a
 * fresh microphone and camera provider for each session. enroll and auth wire listeners that
 * append to events and route the exit to finished, which stores the reason and recognizer.
 * runUntil pumps the main looper and feeds generated preview frames while a camera is open, and
 * finish is runUntil on a recorded reason, so reset must clear that reason between sessions in one
 * test.
 */
package com.veldenia.smma.session.dataprovider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.EnrollListener;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.executors.HandlerThreadResourceExecutor;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.video.CameraPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/** Runs sessions on an activity, with a person (voice pitch, face pattern) fed by the shadows. */
public class Rig {
    public final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    public final List<String> events = new ArrayList<>();
    public ExitReason reason;
    public MultiRecognizer recognizer;
    public AudioDataProvider mic;
    public ImageDataProvider cam;
    public Camera camera;
    /**
     * Frame counts delivered preview frames and becomes frame's k, which alternates the brightness
     * offset.
     */
    public int face = -1, frame;
    /**
     * When set, every frame gets k 0, so the camera sees identical frames.
     */
    public boolean still;
    public Runnable onFinished;

    /** Voice: a tone of pitch Hz (0: silence); face: pattern 0 or 1 (-1: no frames). */
    public void person(final int pitch, int face) {
        this.face = face;
        // The source is installed on the shadow class, so every audio recorder created afterwards
        // reads this tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample index persists across reads, so the sine wave continues without a jump
            // between buffers.
            long t;
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each pass writes one 16-bit little-endian sample whose phase steps as if sampled
                // at 16000 per second, with amplitude 8000. Pitch 0 yields sin(0)=0, so silence.
                // An odd trailing byte is left untouched, and size is returned in full anyway.
                for (int i = offset; i + 1 < offset + size; i += 2, t++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * pitch * t / 16000));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    public List<RecognizerDataProvider> providers() {
        // These fields are replaced on every call, so runUntil always follows the most recent
        // session's camera.
        mic = new AudioDataProvider();
        // The preview work runs on the main looper, which runUntil pumps, and the camera resource
        // work runs on a "camera" handler thread.
        cam = new ImageDataProvider(activity, new CameraPreview(activity),
                new HandlerExecutor(new Handler(Looper.getMainLooper())), new HandlerThreadResourceExecutor("camera"));
        List<RecognizerDataProvider> providers = new ArrayList<>();
        providers.add(mic);
        providers.add(cam);
        return providers;
    }

    public EnrollSession enroll(EnrollParams params, long timeoutMs, long silenceMs) {
        EnrollSession session = new EnrollSession(activity, params, providers(), new TimeoutProvider(timeoutMs), new TimeoutProvider(silenceMs));
        session.addListener(new EnrollListener() {
            public void onSavingEnrollment(EnrollSession s) { events.add("saving"); }
            public void onRecognitionSessionPreStart(EnrollParams p) { events.add("prestart"); }
            public void onRecognitionSessionStarted(EnrollParams p, MultiEnroller r) { events.add("started"); }
            public void onRecognitionSessionFinished(ExitReason r, MultiEnroller e) { finished(r, e); }
            public void onRegeneration() { }
            public void onRecognitionSessionPaused() { events.add("paused"); }
        });
        return session;
    }

    public AuthSession auth(AuthParams params, long timeoutMs) {
        AuthSession session = new AuthSession(activity, params, providers(), new TimeoutProvider(timeoutMs));
        session.addListener(authListener());
        return session;
    }

    public AuthListener authListener() {
        return new AuthListener() {
            public void onRecognitionSessionPreStart(AuthParams p) { events.add("prestart"); }
            public void onRecognitionSessionStarted(AuthParams p, MultiAuthenticator r) { events.add("started"); }
            public void onRecognitionSessionFinished(ExitReason r, MultiAuthenticator a) { finished(r, a); }
            public void onRegeneration() { events.add("regeneration"); }
            public void onRecognitionSessionPaused() { events.add("paused"); }
        };
    }

    public void reset() {
        events.clear();
        reason = null;
        recognizer = null;
    }

    void finished(ExitReason r, MultiRecognizer rec) {
        events.add("finished " + r);
        reason = r;
        recognizer = rec;
        // The optional hook runs after the reason and recognizer are stored, so it sees the
        // finished session.
        if (onFinished != null) onFinished.run();
    }

    /** Records a provider's ready, released and errors in events. */
    public RecognizerDataProvider.RecognitionDataListener recorder() {
        return new RecognizerDataProvider.RecognitionDataListener() {
            public void onRecognitionData(byte[] buffer, int mode) { }
            public void onDataProviderReady(RecognizerDataProvider p) { events.add("ready"); }
            public void onDataProviderReleased(RecognizerDataProvider p) { events.add("released"); }
            public void onDataProviderErrored(RecognizerDataProvider p, RecognizerDataProvider.DataProviderError e) { events.add("error " + e); }
        };
    }

    /** The enrolled user the finished authenticator names. */
    public String user() {
        return ((MultiAuthenticator) recognizer).getAuthenticationResult().getUser();
    }

    /** Runs the main looper, feeding camera frames while the camera is open, until cond holds. */
    public void runUntil(BooleanSupplier cond) throws InterruptedException {
        // The deadline is 30 s of wall-clock time, not Robolectric's looper clock.
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The camera field stays null until the provider has opened a camera, and no frames
            // are fed before then.
            com.veldenia.video.CameraFactory.CameraInstance c = cam == null ? null : cam._camera;
            if (c != null) {
                camera = c.camera;
                if (face >= 0) {
                    // A frame is pushed through the shadow's preview callback only when a face
                    // pattern is set.
                    shadowOf(camera).invokePreviewCallback(frame(camera, face, still ? 0 : frame++));
                }
            }
            Thread.sleep(1);
        }
    }

    public void finish() throws InterruptedException {
        runUntil(() -> reason != null);
    }

    /**
     * The buffer has the YUV 4:2:0 size of width*height*3/2, and only the luma plane is filled;
     * the chroma bytes stay zero.
     */
    static byte[] frame(Camera camera, int face, int k) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pattern 0 brightens from left to right and pattern 1 darkens from top to bottom.
                // For a width of 640, x=320 under pattern 0 gives 40+160*320/640=120.
                int v = face == 0 ? 40 + 160 * x / size.width : 200 - 160 * y / size.height;
                // Odd k adds 10, so consecutive frames differ unless still is set. Values above
                // 127 wrap when cast to byte but keep their unsigned bit pattern.
                data[y * size.width + x] = (byte) (v + 10 * (k % 2));
            }
        }
        return data;
    }
}
