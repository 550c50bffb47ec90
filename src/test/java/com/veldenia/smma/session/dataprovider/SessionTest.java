/*
 * Drives enroll and auth sessions through a Rig under Robolectric, then checks the listener
 * events, the exit reason and what each session leaves behind. The Rig supplies the activity, a
 * simulated person, the microphone and camera providers, and listeners that record events, reason
 * and user. Each test builds a session through the rig, starts it, moves the main looper with
 * runUntil and idleFor, and calls rig.finish() before asserting. setUp must run first: it grants
 * audio and camera permission and registers camera 0 so the camera provider has one to open. Tests
 * that run several sessions call rig.reset() between them.
 */
package com.veldenia.smma.session.dataprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import bolts.Task;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.result.EnrollSessionResult;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.executors.SynchronousResourceExecutor;
import com.veldenia.smma.session.state.ReserveEnrollmentSpace;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with a fresh rig.
     */
    Rig rig = new Rig();
    /**
     * File-backed enrollment in the activity's files dir. setUp assigns it, and enroll() and the
     * auth tests share it.
     */
    File file;

    @Before
    public void setUp() {
        shadowOf(rig.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // ShadowCamera serves this info for camera id 0: a front camera with orientation 270.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        file = new File(rig.activity.getFilesDir(), "enrollment.dat");
    }

    /**
     * The modes value goes to setModes unchanged. The first test shows that 3 stores both a voice
     * and a face model.
     */
    EnrollParams enrollParams(EnrollmentStore store, int modes) {
        EnrollParams params = new EnrollParams(rig.activity);
        params.setEnrollmentStore(store);
        params.setModes(modes);
        return params;
    }

    AuthParams authParams(EnrollmentStore store, int modes) {
        AuthParams params = new AuthParams(rig.activity);
        params.setEnrollmentStore(store);
        params.setModes(modes);
        return params;
    }

    /**
     * Enrolls the rig's person into the file store with modes 3 and lets the session end. Later
     * auth sessions read that file.
     */
    void enroll() throws Exception {
        rig.person(440, 0);
        rig.enroll(enrollParams(new FileEnrollmentStore(file), 3), 30000, 5000).start();
        rig.finish();
    }

    void idleFor(long ms) {
        // Advances the main looper clock by ms and runs whatever falls due. This pushes sessions
        // past their timeouts without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void enrollFeedsMicAndCameraAndSaves() throws Exception {
        enroll();

        // For a completed enrollment, saving is reported before the finish.
        assertEquals(Arrays.asList("prestart", "started", "saving", "finished Completed"), rig.events);
        assertArrayEquals(new String[]{"voice", "face"}, rig.recognizer.getEnrollmentModelTypes(file.getPath()));
        // No reserve file is left once the enrollment has been saved.
        assertFalse(ReserveEnrollmentSpace.getEnrollmentReserveFile(rig.activity).exists());
        // After the finish the microphone holds no AudioRecord, the camera is released, and no
        // permission was asked for, since setUp granted both.
        assertNull(rig.mic._audioRecord);
        assertTrue(shadowOf(rig.camera).isReleased());
        assertNull(shadowOf(rig.activity).getLastRequestedPermission());

        // reserving the space leaves no file open
        new ReserveEnrollmentSpace(rig.enroll(enrollParams(new ByteEnrollmentStore(), 1), 30000, 5000)).then(Task.forResult(ExitReason.None));
        // /proc/self/fd lists this process's open descriptors. None of them may resolve to the
        // reserve file after the state has run.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().endsWith("enrollment_reserve.dat"));
    }

    @Test
    public void authenticatesTheEnrolledPersonAndTimesOutOthers() throws Exception {
        enroll();
        AuthParams params = authParams(new FileEnrollmentStore(file), 3);
        // Clears the enrollment's events and reason, so the assertions below see only this auth
        // session.
        rig.reset();
        rig.auth(params, 10000).start();
        rig.finish();
        assertEquals(ExitReason.Completed, rig.reason);
        // The first attempt uses the enrolled person, so a user id comes back.
        assertFalse(rig.user().isEmpty());

        rig.reset();
        rig.person(1500, 1);
        final AuthSession session = rig.auth(params, 10000);
        // Pause after recognition holds the session in its paused state until unPause is called.
        session.setPauseAfterRecognition(true);
        session.start();
        final int from = rig.frame;
        // Waits until more than 20 frames have passed since start and voice recognition reports
        // done, so the recognizer has judged real data.
        rig.runUntil(() -> rig.frame > from + 20 && session.getRecognizer().getVoiceRecognizerState().isDone());
        // Advances by the same 10000 ms that was passed to rig.auth, while the session is pausing.
        idleFor(10000);
        rig.runUntil(session::isPaused);
        // No finish event is recorded yet: the session stays paused until unPause, and only then
        // ends TimedOut.
        assertEquals(Arrays.asList("prestart", "started", "paused"), rig.events);
        session.unPause();
        rig.finish();
        assertEquals(ExitReason.TimedOut, rig.reason);
        assertEquals("", rig.user());
    }

    @Test
    public void abortAndSilenceEndTheSession() throws Exception {
        ByteEnrollmentStore store = new ByteEnrollmentStore();
        rig.person(440, -1);
        EnrollSession session = rig.enroll(enrollParams(store, 3), 30000, 5000);
        session.start();
        rig.runUntil(() -> rig.events.contains("started"));
        // Aborts after the started event. The byte store then stays empty.
        session.abort();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);
        assertEquals(0, store.getBytes().length);

        rig.reset();
        rig.person(0, -1);
        rig.enroll(enrollParams(store, 1), 30000, 5000).start();
        rig.runUntil(() -> rig.events.contains("started"));
        // The wait of 5000 ms equals the last number passed to rig.enroll. With this person, the
        // session ends SilenceTimedOut.
        idleFor(5000);
        rig.finish();
        assertEquals(ExitReason.SilenceTimedOut, rig.reason);

        // while the recognizer is still loading
        rig.reset();
        final List<Runnable> loading = new ArrayList<>();
        // No providers are given. The last argument only collects the runnables handed to it and
        // never runs them, so the loading step stays pending.
        AuthSession auth = new AuthSession(rig.activity, authParams(store, 1), new ArrayList<RecognizerDataProvider>(),
                new TimeoutProvider(30000), null, loading::add);
        auth.addListener(rig.authListener());
        auth.start();
        // Aborts only once something has been queued for loading. The session must still finish as
        // Aborted.
        rig.runUntil(() -> !loading.isEmpty());
        auth.abort();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);

        // before it starts: each state, the loader too, passes the reason on
        rig.reset();
        // Here the fifth argument posts each runnable to the main looper, and the last argument is
        // null.
        auth = new AuthSession(rig.activity, authParams(store, 1), new ArrayList<RecognizerDataProvider>(),
                new TimeoutProvider(30000), new Handler(Looper.getMainLooper())::post, null);
        auth.addListener(rig.authListener());
        auth.start();
        // abort comes straight after start, before any posted step has run.
        auth.abort();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);

        // with the microphone and the camera, before they start
        rig.reset();
        auth = rig.auth(authParams(store, 3), 30000);
        auth.start();
        auth.abort();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);
    }

    @Test
    public void aTeardownInAListenerOrBeforeAnErrorIsReported() throws Exception {
        // a listener that tears the session down keeps no other from the finish
        AuthSession auth = new AuthSession(rig.activity, authParams(new ByteEnrollmentStore(), 1), new ArrayList<RecognizerDataProvider>(),
                new TimeoutProvider(30000));
        // Two recording listeners. rig.onFinished runs teardown from inside a finish callback.
        auth.addListener(rig.authListener());
        auth.addListener(rig.authListener());
        rig.onFinished = auth::teardown;
        // abort is called before start. Both listeners still get prestart, then finish as Aborted.
        auth.abort();
        auth.start();
        rig.finish();
        // Both finish events appear, so the teardown run inside the first callback did not drop
        // the second listener's finish.
        assertEquals(Arrays.asList("prestart", "prestart", "finished Aborted", "finished Aborted"), rig.events);

        // a state's error reaches the executor after a teardown
        List<Runnable> queued = new ArrayList<>();
        // queued::add keeps whatever the session hands to this executor without running it.
        auth = new AuthSession(rig.activity, authParams(new ByteEnrollmentStore(), 1), new ArrayList<RecognizerDataProvider>(),
                new TimeoutProvider(30000), queued::add, null);
        // Enters Running directly, skipping the states that would load a recognizer.
        auth.enter(new Running<>(auth));
        auth.onRecognitionData(new byte[2], 1); // no recognizer yet: the state throws
        auth.teardown();
        // The test passes only if running the queued error report after teardown throws nothing.
        queued.get(0).run(); // no state is left to exit
    }

    @Test
    public void theMicrophoneRestartsAndTheCameraIsReleased() throws Exception {
        rig.person(440, -1);
        // Called for its effect: rig.mic must exist before the listener is added.
        rig.providers();
        rig.mic.addDataListener(rig.recorder());
        rig.mic.start();
        AudioRecord first = rig.mic._audioRecord;
        // A second start without a stop releases the first record and opens a new one, as the two
        // ready/released pairs show.
        rig.mic.start();
        rig.mic.stop();
        assertEquals(Arrays.asList("ready", "released", "ready", "released"), rig.events);
        // The first AudioRecord was released, not just dropped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());

        // the camera is released when a setup step after opening it fails
        rig.cam = new ImageDataProvider(rig.activity, new CameraPreview(rig.activity), r -> {
            rig.camera = rig.cam._camera.camera;
            throw new RejectedExecutionException();
        }, new SynchronousResourceExecutor());
        rig.cam.start();
        assertTrue(shadowOf(rig.camera).isReleased());

        // and when it is stopped before the posted start has opened it
        rig.reset();
        Handler main = new Handler(Looper.getMainLooper());
        // Both executors post to the main looper. start and stop are only queued until idleFor(0)
        // runs them in order.
        rig.cam = new ImageDataProvider(rig.activity, new CameraPreview(rig.activity), new HandlerExecutor(main), new SynchronousResourceExecutor() {
            public void execute(Runnable r) { main.post(r); }
        });
        rig.cam.addDataListener(rig.recorder());
        rig.cam.start();
        rig.cam.stop();
        idleFor(0);
        // Only released is reported, and the provider keeps no camera.
        assertEquals(Arrays.asList("released"), rig.events);
        assertNull(rig.cam._camera);
    }

    /** A microphone that does not start recording. */
    @Implements(AudioRecord.class)
    public static class ShadowIdleRecord {
        /**
         * Returning -1 from the native start means the record never begins recording.
         */
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return -1;
        }
    }

    /**
     * Under this shadow the microphone reports error UNAVAILABLE instead of ready.
     */
    @Test
    @Config(shadows = ShadowIdleRecord.class)
    public void aMicrophoneThatDoesNotRecordIsNotReady() {
        rig.providers();
        rig.mic.addDataListener(rig.recorder());
        rig.mic.start();
        assertEquals(Arrays.asList("error UNAVAILABLE"), rig.events);
    }

    @Test
    public void resultsAndStoresComeBackFromParcels() throws Exception {
        // Modes 2 params with a file store, so the parcel carries both the params and the store's
        // path.
        EnrollParams params = enrollParams(new FileEnrollmentStore(file), 2);
        EnrollSessionResult result = new EnrollSessionResult(params);
        MultiEnroller enroller = new MultiEnroller();
        result.setRecognizer(enroller);
        result.setExitReason(ExitReason.Completed);
        result.setSessionLogPath(new File("session.log"));
        Parcel parcel = Parcel.obtain();
        // Write, rewind to position 0, then read: a full parcel round trip.
        parcel.writeParcelable(result, 0);
        parcel.setDataPosition(0);
        EnrollSessionResult back = parcel.readParcelable(getClass().getClassLoader());
        assertEquals(ExitReason.Completed, back.getExitReason());
        assertEquals(new File("session.log"), back.getSessionLogPath());
        // The recognizer comes back as the very same instance.
        assertSame(enroller, back.getRecognizer());
        assertEquals(params.toJSON().toString(), back.getParams().toJSON().toString());

        // A store built with an empty path takes its path from the other store's JSON. Equality
        // then shows both stores match.
        FileEnrollmentStore fromJson = new FileEnrollmentStore(new File(""));
        fromJson.fromJSON(new FileEnrollmentStore(file).toJSON());
        assertEquals(new FileEnrollmentStore(file), fromJson);

        // Runs once with an uncached byte store and once with a cached one.
        for (boolean cached : new boolean[]{false, true}) {
            parcel = Parcel.obtain();
            parcel.writeParcelable(new ByteEnrollmentStore(new byte[]{1, 2, 3}, cached), 0);
            parcel.setDataPosition(0);
            ByteEnrollmentStore store = parcel.readParcelable(getClass().getClassLoader());
            assertArrayEquals(new byte[]{1, 2, 3}, store.getBytes());
            parcel.setDataPosition(0);
            // a cached store's bytes are taken out of the DataCache by the first read
            store = parcel.readParcelable(getClass().getClassLoader());
            // The uncached store gives its bytes again on the second read from the same parcel.
            // The cached one gives null.
            assertEquals(cached, store.getBytes() == null);
        }
    }

    @Test
    public void askingForPermissionsAndADenialEndsPerms() throws Exception {
        // Audio stays granted from setUp and camera is denied, so the session requests both
        // together.
        shadowOf(rig.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        rig.person(440, 0);
        rig.enroll(enrollParams(new ByteEnrollmentStore(), 3), 30000, 5000).start();
        rig.runUntil(() -> shadowOf(rig.activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(rig.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, request.requestedPermissions);
        // Answers the request with audio granted and camera denied. A single denial ends the
        // session with Perms.
        rig.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        rig.finish();
        assertEquals(ExitReason.Perms, rig.reason);
    }

    @Test
    public void withoutCameraEnrollEndsAndAuthGoesOn() throws Exception {
        // With no camera info registered, the camera provider has nothing to open.
        ShadowCamera.clearCameraInfo();
        final boolean[] faceUnavailable = {false};
        rig.person(440, -1);
        EnrollSession enroll = rig.enroll(enrollParams(new ByteEnrollmentStore(), 3), 30000, 5000);
        enroll.addStateListener(new RecognizerSession.RecognitionStateListener() {
            public void onFaceStateUpdated(FaceRecognizerState state) { }
            public void onVoiceStateUpdated(VoiceRecognizerState state) { }
            public void onFaceUnavailable() { faceUnavailable[0] = true; }
            public void onVoiceUnavailable() { }
        });
        enroll.start();
        rig.finish();
        // Enrollment that needs a face ends MediaUnavailable, and onFaceUnavailable was called on
        // the state listener.
        assertEquals(ExitReason.MediaUnavailable, rig.reason);
        assertTrue(faceUnavailable[0]);

        rig.reset();
        // Auth with modes 1 reaches started without a camera, and keeps running until aborted.
        AuthSession auth = rig.auth(authParams(new ByteEnrollmentStore(), 1), 30000);
        auth.start();
        rig.runUntil(() -> rig.events.contains("started"));
        auth.abort();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);
    }

    @Test
    public void faceOnlyEnrollmentRunsSixSecondsAndSpoofCutsTheTimeout() throws Exception {
        rig.person(0, 0);
        final EnrollSession enroll = rig.enroll(enrollParams(new ByteEnrollmentStore(), 2), 30000, 60000);
        enroll.start();
        // Finishing the enrollment does not end the session: no reason is recorded until 6000 more
        // ms of looper time have passed.
        rig.runUntil(() -> rig.events.contains("started") && enroll.getRecognizer().isEnrollmentDone());
        assertNull(rig.reason);
        idleFor(6000);
        rig.finish();
        assertEquals(ExitReason.Completed, rig.reason);

        rig.reset();
        rig.still = true;
        AuthParams params = authParams(new ByteEnrollmentStore(), 2);
        params.setLiveness(true);
        final AuthSession auth = rig.auth(params, 30000);
        auth.start();
        // With liveness requested, waits until at most 5000 ms remain. Idling 5000 ms more then
        // ends the session TimedOut.
        rig.runUntil(() -> rig.events.contains("started") && auth.getTimeoutProvider().getRemainingTimeMS() <= 5000);
        idleFor(5000);
        rig.finish();
        assertEquals(ExitReason.TimedOut, rig.reason);
    }

    @Test
    public void anUnreadableEnrollmentEndsError() throws Exception {
        rig.person(440, 0);
        // Three arbitrary bytes as the enrollment. Reading them ends the session as Error, with an
        // IllegalArgumentException kept as its last exception.
        AuthSession auth = rig.auth(authParams(new ByteEnrollmentStore(new byte[]{1, 2, 3}), 3), 30000);
        auth.start();
        rig.finish();
        assertEquals(ExitReason.Error, rig.reason);
        assertTrue(auth.getLastException() instanceof IllegalArgumentException);
    }
}
