/*
 * Robolectric tests of the storage and key store that SecureStorageFactory hands out, run against
 * a test AndroidKeyStore provider and Bouncy Castle. They check that items written can be read
 * back through another instance and that a password separates storages. They also check that key
 * pairs and secret keys are created, used and removed, with the key pair algorithm taken from a
 * properties Bundle.
 */
package com.qualevik.sdk.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;

import platform.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageFactoryTest {

    private static final byte[] DATA = "secret item".getBytes();
    private Context context;

    @Before
    public void setUp() {
        // addProvider ignores a provider whose name is already installed, so any AndroidKeyStore
        // provider is removed first. Adding Bouncy Castle again in a later test is simply ignored.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.addProvider(new BouncyCastleProvider());
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Any exception counts as a failed read, so a wrong key fails the check whether it throws or
     * returns other bytes.
     */
    private static boolean reads(SecureStorage storage, String name) {
        try {
            return Arrays.equals(DATA, storage.read(name));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void storageKeepsItemsEncrypted() throws Exception {
        SecureStorage storage = SecureStorageFactory.getStorageInstance(context);
        storage.write("item", DATA);
        assertTrue(storage.exists("item"));
        // a new instance finds the default key in the preferences
        assertArrayEquals(DATA, SecureStorageFactory.getStorageInstance(context).read("item"));
        assertTrue(storage.remove("item"));
        assertFalse(storage.exists("item"));
        assertArrayEquals(DATA, storage.decrypt(storage.encrypt(DATA)));

        // Storages made with the same password share their key. A different password, or the
        // default key, cannot read what was written under "pass".
        SecureStorage withPassword = SecureStorageFactory.getStorageInstance(context, "pass");
        withPassword.write("p", DATA);
        assertTrue(reads(SecureStorageFactory.getStorageInstance(context, "pass"), "p"));
        assertFalse(reads(SecureStorageFactory.getStorageInstance(context, "wrong"), "p"));
        assertFalse(reads(storage, "p"));
        assertArrayEquals(DATA, withPassword.decrypt(withPassword.encrypt(DATA)));
    }

    @Test
    public void keyStoreManagesKeys() throws Exception {
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context);
        // With null properties the key pair is RSA, as the algorithm check shows.
        keyStore.createKeyPair("rsa", null);
        assertTrue(keyStore.hasKey("rsa"));
        assertNotNull(keyStore.getDate("rsa"));
        assertEquals("RSA", keyStore.getPublicKey("rsa").getAlgorithm());
        byte[] signature = keyStore.sign("rsa", DATA);
        assertTrue(keyStore.verify("rsa", DATA, signature));
        // A signature made over DATA must fail for any other data.
        assertFalse(keyStore.verify("rsa", "changed".getBytes(), signature));
        assertArrayEquals(DATA, keyStore.decrypt("rsa", keyStore.encrypt("rsa", DATA)));

        keyStore.createSecretKey("aes", null);
        assertTrue(keyStore.hasKey("aes"));
        assertEquals("AES", keyStore.getSecretKey("aes").getAlgorithm());
        // After removal hasKey is false and getPublicKey returns null rather than throwing.
        assertTrue(keyStore.removeKey("rsa"));
        assertFalse(keyStore.hasKey("rsa"));
        assertNull(keyStore.getPublicKey("rsa"));
    }

    @Test
    public void keyPairAlgorithmComesFromProperties() throws Exception {
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context);
        Bundle dsa = new Bundle();
        dsa.putString("key.property.algorithm", "DSA");
        // DSA is refused with NoSuchAlgorithmException, and the failed call leaves no key named
        // dsa.
        assertThrows(NoSuchAlgorithmException.class, () -> keyStore.createKeyPair("dsa", dsa));
        assertFalse(keyStore.hasKey("dsa"));
        // the refused algorithm is not kept: without properties the key pair is RSA
        keyStore.createKeyPair("rsa", null);
        assertEquals("RSA", keyStore.getPublicKey("rsa").getAlgorithm());

        Bundle ec = new Bundle();
        ec.putString("key.property.algorithm", "EC");
        // The EC pair is built with the 256-bit size given in the same Bundle.
        ec.putInt("key.property.size", 256);
        keyStore.createKeyPair("ec", ec);
        assertEquals("EC", keyStore.getPublicKey("ec").getAlgorithm());
        byte[] signature = keyStore.sign("ec", DATA);
        assertTrue(keyStore.verify("ec", DATA, signature));
        assertFalse(keyStore.verify("ec", "changed".getBytes(), signature));
        // each key signs with its own algorithm
        assertTrue(keyStore.verify("rsa", DATA, keyStore.sign("rsa", DATA)));
    }
}
