/*
 * Enrolls the rig's person with an encrypting enroller into a byte store, then authenticates twice
 * with encrypting authenticators: once with the same key, once with another. The param subclasses
 * plug in the encrypting recognizers by overriding newRecognizer. It then decrypts the stored
 * enrollment and regenerates it as model version "0". It runs that, and then three arbitrary
 * bytes, through RegeneratingAuthSession, which puts RegenerationCheck ahead of recognizer
 * loading. Every session shares one Rig, and reset is called before each so its events and user
 * describe that session alone.
 */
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
 * Enrolls a person with an encrypting enroller, authenticates with the same key and another; then
 * authenticates with an old model version's enrollment through a session that regenerates it.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedEnrollmentExample {

    /** A caller's AuthSession: RegenerationCheck runs before LoadRecognizer. */
    public static class RegeneratingAuthSession extends AuthSession {
        public RegeneratingAuthSession(Activity context, AuthParams params, List<RecognizerDataProvider> providers, TimeoutProvider timeout) {
            super(context, params, providers, timeout);
        }

        @Override
        protected Task<ExitReason> createParallelStates(Task<ExitReason> parent, Continuation[] dataProviderStates, Continuation[] recognizerStates) {
            // RegenerationCheck goes first and only recognizerStates[0] follows it.
            // dataProviderStates pass through unchanged.
            Continuation[] states = {new RegenerationCheck<MultiAuthenticator, AuthParams, AuthSession>(this), recognizerStates[0]};
            return super.createParallelStates(parent, dataProviderStates, states);
        }
    }

    public static EnrollParams enrollParams(Activity context, final Encryptor encryptor) {
        // newRecognizer returns an EncryptedMultiEnroller bound to this encryptor, so the
        // enrollment is encrypted as it is saved.
        return new EnrollParams(context) {
            @Override
            public MultiEnroller newRecognizer() {
                return new EncryptedMultiEnroller(encryptor);
            }
        };
    }

    public static AuthParams authParams(Activity context, final Encryptor encryptor) {
        // Same for authentication: the session gets an EncryptedMultiAuthenticator with the given
        // encryptor.
        return new AuthParams(context) {
            @Override
            public MultiAuthenticator newRecognizer() {
                return new EncryptedMultiAuthenticator(encryptor);
            }
        };
    }

    public static Rig rig() {
        Rig rig = new Rig();
        // Grants both permissions and registers camera 0 with a default CameraInfo.
        shadowOf(rig.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        rig.person(440, 0);
        return rig;
    }

    public static RegeneratingAuthSession regenerating(Rig rig, AuthParams params) {
        rig.reset();
        // Data providers come from rig.providers(), with a 10000 ms TimeoutProvider. The listener
        // is added before start, so prestart is recorded.
        RegeneratingAuthSession session = new RegeneratingAuthSession(rig.activity, params, rig.providers(), new TimeoutProvider(10000));
        session.addListener(rig.authListener());
        session.start();
        return session;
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
        // Prints the first four bytes of the encrypted enrollment next to its length.
        System.out.println("enroll: " + rig.reason + ", " + encrypted.length + " bytes, header " + Arrays.toString(Arrays.copyOf(encrypted, 4)));
        // The second Encryptor has a different 16-byte key. For it, the session's last exception
        // is printed instead of a user.
        for (Encryptor key : new Encryptor[]{encryptor, new Encryptor(new byte[16])}) {
            rig.reset();
            AuthParams authParams = authParams(rig.activity, key);
            authParams.setEnrollmentStore(store);
            AuthSession session = rig.auth(authParams, 10000);
            session.start();
            rig.finish();
            System.out.println("authenticate, " + (key == encryptor ? "same key: user \"" + rig.user() + "\"" : "other key: " + session.getLastException()));
        }
        // Compares the initial enrollment of an EncryptedMultiEnroller with a null encryptor
        // against that of a plain MultiEnroller.
        System.out.println("null encryptor gives the plain enrollment: "
                + Arrays.equals(new MultiEnroller().getEnrollment(), new EncryptedMultiEnroller(null).getEnrollment()));

        // the enrollment as if made with model version 0, then an unreadable one
        byte[] old = new MultiEnroller().regenerate(enrollParams.getModelAssets(), encryptor.decrypt(encrypted), new byte[0], "0");
        // The enrollment was decrypted before regeneration, so these plain AuthParams, with no
        // overridden newRecognizer, read unencrypted bytes.
        AuthParams authParams = new AuthParams(rig.activity);
        authParams.setEnrollmentStore(store);
        for (byte[] enrollment : new byte[][]{old, {1, 2, 3}}) {
            // Overwrites the store in place. After the old-version run, store.getBytes() shows the
            // model versions of whatever the session left in the store.
            store.setBytes(enrollment);
            RegeneratingAuthSession session = regenerating(rig, authParams);
            rig.finish();
            // For the old enrollment it prints the model versions now in the store. For the
            // unreadable bytes it prints the exception.
            System.out.println("regenerating authenticate: " + rig.events + ", user \"" + rig.user() + "\", " + (enrollment == old
                    ? "model versions 0 -> " + Arrays.toString(new MultiEnroller().getEnrollmentModelVersions(store.getBytes())) : session.getLastException()));
        }
    }
}
