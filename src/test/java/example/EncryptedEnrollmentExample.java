package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.encrypt.EncryptedMultiAuthenticator;
import com.veldenia.smma.encrypt.EncryptedMultiEnroller;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.dataprovider.Rig;
import com.veldenia.smma.session.state.RegenerationCheck;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Enrolls a person with an encrypting enroller and authenticates with the same key; then turns the
 * enrollment into one of an older model version and authenticates through a session that checks,
 * and regenerates, the enrollment before loading its authenticator.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedEnrollmentExample {

    /** A caller's AuthSession: RegenerationCheck runs before LoadRecognizer. */
    public static class RegeneratingAuthSession extends AuthSession {
        public RegeneratingAuthSession(Activity context, AuthParams params, List<RecognizerDataProvider> providers, TimeoutProvider timeout) {
            super(context, params, providers, timeout);
        }

        @Override
        protected Task<ExitReason> createParallelStates(Task<ExitReason> parent, Continuation[] dataprovidersStates, Continuation[] recognizerStates) {
            Continuation[] states = {new RegenerationCheck<MultiAuthenticator, AuthParams, AuthSession>(this), recognizerStates[0]};
            return super.createParallelStates(parent, dataprovidersStates, states);
        }
    }

    public static EnrollParams enrollParams(Activity context, final Encryptor encryptor) {
        return new EnrollParams(context) {
            @Override
            public MultiEnroller newRecognizer() {
                return new EncryptedMultiEnroller(encryptor);
            }
        };
    }

    public static AuthParams authParams(Activity context, final Encryptor encryptor) {
        return new AuthParams(context) {
            @Override
            public MultiAuthenticator newRecognizer() {
                return new EncryptedMultiAuthenticator(encryptor);
            }
        };
    }

    public static Rig rig() {
        Rig rig = new Rig();
        shadowOf(rig.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        rig.person(440, 0);
        return rig;
    }

    @Test
    public void run() throws Exception {
        Rig rig = rig();
        Encryptor encryptor = new Encryptor("0123456789abcdef".getBytes());
        ByteEnrollmentStore store = new ByteEnrollmentStore();
        EnrollParams enrollParams = enrollParams(rig.activity, encryptor);
        enrollParams.setEnrollmentStore(store);
        rig.enroll(enrollParams, 30000, 5000).start();
        rig.finish();
        byte[] encrypted = store.getBytes();
        System.out.println("encrypted enroll: " + rig.reason + ", " + encrypted.length + " bytes starting "
                + Arrays.toString(Arrays.copyOf(encrypted, 4)) + ", plain engine reads it: "
                + (new MultiEnroller().canLoad(enrollParams.getModelAssets(), encrypted) == 0));

        for (Encryptor key : new Encryptor[]{encryptor, new Encryptor("fedcba9876543210".getBytes())}) {
            rig.reset();
            AuthParams authParams = authParams(rig.activity, key);
            authParams.setEnrollmentStore(store);
            AuthSession session = rig.auth(authParams, 10000);
            session.start();
            rig.finish();
            System.out.println("authenticate with " + (key == encryptor ? "the same key" : "another key") + ": " + rig.reason
                    + (key == encryptor ? ", user \"" + rig.user() + "\"" : ", " + session.getLastException()));
        }
        System.out.println("null encryptor passes through: " + Arrays.equals(new MultiEnroller().getEnrollment(),
                new EncryptedMultiEnroller(null).getEnrollment()));

        // the plain enrollment, as if made with model version 0
        byte[] plain = encryptor.decrypt(encrypted);
        store.setBytes(new MultiEnroller().regenerate(enrollParams.getModelAssets(), plain, new byte[0], "0"));
        AuthParams authParams = new AuthParams(rig.activity);
        authParams.setEnrollmentStore(store);
        System.out.println("model versions " + Arrays.toString(new MultiEnroller().getEnrollmentModelVersions(store.getBytes())));
        for (int run = 0; run < 2; run++) {
            rig.reset();
            String before = Arrays.toString(Arrays.copyOf(store.getBytes(), 3));
            RegeneratingAuthSession session = new RegeneratingAuthSession(rig.activity, authParams, rig.providers(), new TimeoutProvider(10000));
            session.addListener(rig.authListener());
            session.start();
            rig.finish();
            System.out.println("regenerating authenticate " + before + "...: " + rig.events
                    + ", user \"" + rig.user() + "\", " + (run == 0 ? "now model versions "
                    + Arrays.toString(new MultiEnroller().getEnrollmentModelVersions(store.getBytes())) : session.getLastException()));
            store.setBytes(new byte[]{1, 2, 3});
        }
    }
}
