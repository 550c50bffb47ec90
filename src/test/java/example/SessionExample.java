/*
 * Runs one enrollment and then two authentications through the Rig harness. The enrollment is kept
 * in one ByteEnrollmentStore, which the authentication parameters then read. Permissions and a
 * camera are set up first, because the sessions use the microphone and the camera.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.dataprovider.Rig;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Enrolls a person (a 440 Hz voice, a face lit from the left) from the microphone and camera,
 * then authenticates that person and another one (1500 Hz, lit from below).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    @Test
    public void run() throws Exception {
        Rig rig = new Rig();
        shadowOf(rig.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Registers a camera with id 0 with the legacy Camera API shadow.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ByteEnrollmentStore store = new ByteEnrollmentStore();

        EnrollParams enrollParams = new EnrollParams(rig.activity);
        enrollParams.setEnrollmentStore(store);
        rig.person(440, 0);
        rig.enroll(enrollParams, 30000, 5000).start();
        rig.finish();
        System.out.println("enroll: " + rig.events + ", enrollment " + store + " for models "
                + Arrays.toString(rig.recognizer.getEnrollmentModelTypes(store.getBytes())));

        AuthParams authParams = new AuthParams(rig.activity);
        authParams.setEnrollmentStore(store);
        // Person 0 repeats the enrolled voice and lighting, while person 1 differs in both; each
        // pass runs a fresh session after reset.
        for (int person = 0; person < 2; person++) {
            rig.reset();
            rig.person(person == 0 ? 440 : 1500, person);
            AuthSession session = rig.auth(authParams, 10000);
            session.start();
            int from = rig.frame;
            // Stops once a reason is set or when 30 frames have passed since the start: if frame
            // is 12 after start, frame 43 is the last one run.
            rig.runUntil(() -> rig.reason != null || rig.frame > from + 30);
            // Then runs the main-looper tasks that fall due within 10 more simulated seconds,
            // before finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            rig.finish();
            System.out.println("authenticate person " + person + ": " + rig.reason + ", user \"" + rig.user() + "\"");
        }
    }
}
