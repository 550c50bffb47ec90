/*
 * Checks the encrypted enroller and authenticator, and the regeneration check run by
 * RegeneratingAuthSession, using a Rig whose simulated person supplies voice and face. Enrollments
 * go into an in-memory ByteEnrollmentStore. rig, enrollParams, authParams and regenerating come
 * from the example class's static imports. Each flow starts a session and then calls rig.finish,
 * which runs the looper until an exit reason is recorded. A second session in the same test calls
 * rig.reset first, so finish waits for the new session and not the old one.
 */
package com.veldenia.smma.encrypt;

import static example.EncryptedEnrollmentExample.*;
import static org.junit.Assert.*;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.dataprovider.Rig;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedEnrollmentTest {
    Rig rig = rig();
    Encryptor key = new Encryptor(new byte[16]);
    String[] types = {"voice", "face"};
    /**
     * This field reads rig.activity, so it has to be declared after rig.
     */
    String path = rig.activity.getFilesDir() + "/e";
    ByteEnrollmentStore store = new ByteEnrollmentStore();

    void enroll(EnrollParams params) throws Exception {
        params.setEnrollmentStore(store);
        // The enrollment times out after 30 s, with a 5 s silence timeout.
        rig.enroll(params, 30000, 5000).start();
        rig.finish();
    }

    RegeneratingAuthSession regenerate() {
        AuthParams params = new AuthParams(rig.activity);
        params.setEnrollmentStore(store);
        return regenerating(rig, params);
    }

    @Test
    public void anEncryptedEnrollmentAuthenticatesWithItsKey() throws Exception {
        enroll(enrollParams(rig.activity, key));
        // An encrypted enrollment starts with the four-byte header of the key that wrote it.
        assertArrayEquals(key.getEncryptHeader(), Arrays.copyOf(store.getBytes(), 4));
        ((MultiEnroller) rig.recognizer).save(path);
        AuthParams params = authParams(rig.activity, key);
        params.setEnrollmentStore(new FileEnrollmentStore(new File(path)));
        // Clearing the rig's reason and events first makes finish wait for this authentication
        // rather than return on the enrollment's result.
        rig.reset();
        rig.auth(params, 10000).start();
        rig.finish();
        assertEquals(ExitReason.Completed, rig.reason);
        assertFalse(rig.user().isEmpty());
    }

    @Test
    public void filesNullAndOtherKeys() throws Exception {
        // With a null Encryptor the enroller yields the same bytes as a plain MultiEnroller, and
        // the authenticator loads plain bytes.
        assertArrayEquals(new MultiEnroller().getEnrollment(), new EncryptedMultiEnroller(null).getEnrollment());
        new EncryptedMultiAuthenticator(null).load(new String[0], new MultiEnroller().getEnrollment());

        // regenerate rewrites the enrollment file; every path overload decrypts
        EncryptedMultiEnroller enroller = new EncryptedMultiEnroller(key);
        enroller.save(path);
        enroller.saveMedia(path + "m");
        // regenerate reads the two saved files and writes the enrollment file again; the loads
        // that follow read it back with the same key.
        enroller.regenerate(types, path, path + "m");
        enroller.loadMedia(path + "m");
        enroller.load(types, path);
        EncryptedMultiAuthenticator authenticator = new EncryptedMultiAuthenticator(key);
        assertEquals(0, authenticator.canLoad(types, path));
        authenticator.load(types, path);
        // A different Encryptor cannot read the file, and loading fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> new EncryptedMultiAuthenticator(new Encryptor(new byte[32])).load(types, path));
    }

    @Test
    public void regenerationCheckRegeneratesAnOldEnrollment() throws Exception {
        enroll(new EnrollParams(rig.activity));
        // An enrollment rewritten by regenerate with the extra "0" argument is regenerated by the
        // check. The events then include "regeneration", and the stored versions afterwards read
        // "1" and "1".
        store.setBytes(new MultiEnroller().regenerate(types, store.getBytes(), new byte[0], "0"));
        regenerate();
        rig.finish();
        assertEquals(Arrays.asList("prestart", "regeneration", "started", "finished Completed"), rig.events);
        assertArrayEquals(new String[]{"1", "1"}, rig.recognizer.getEnrollmentModelVersions(store.getBytes()));
        assertFalse(rig.user().isEmpty());
    }

    @Test
    public void regenerationCheckLeavesAGoodEnrollmentAndFailsAnUnusableOne() throws Exception {
        // An enrollment from regenerate without that extra argument passes the check unchanged.
        byte[] good = new MultiEnroller().regenerate(types, new MultiEnroller().getEnrollment(), new byte[0]);
        store.setBytes(good);
        RegeneratingAuthSession session = regenerate();
        rig.runUntil(() -> rig.events.contains("started"));
        session.abort();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);
        assertFalse(rig.events.contains("regeneration"));
        // assertSame shows that the store still holds the very same array, so the check did not
        // write back.
        assertSame(good, store.getBytes());

        // aborted before it starts: the check passes the reason on
        rig.reset();
        AuthParams params = new AuthParams(rig.activity);
        params.setEnrollmentStore(store);
        session = new RegeneratingAuthSession(rig.activity, params, rig.providers(), new TimeoutProvider(10000));
        session.addListener(rig.authListener());
        // Aborting before start still ends the session with Aborted, reported through the
        // listener.
        session.abort();
        session.start();
        rig.finish();
        assertEquals(ExitReason.Aborted, rig.reason);

        // Three arbitrary bytes cannot be regenerated, and the session ends with Error and the
        // mismatch message.
        store.setBytes(new byte[]{1, 2, 3});
        session = regenerate();
        rig.finish();
        assertEquals(ExitReason.Error, rig.reason);
        assertEquals("Cannot regenerate due to model/software mismatch", session.getLastException().getMessage());
    }
}
