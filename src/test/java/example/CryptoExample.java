/*
 * Exercises a secure storage and a secure key store, both taken from SecureStorageFactory, and
 * prints what each call returns. Java security providers are swapped first, so the key store and
 * cipher are found by name before any factory call. Part 1 writes, reads, removes, encrypts and
 * decrypts with no password and with one, then tries reading with a wrong password. Part 2 makes a
 * key pair with no properties and an EC 256 pair, signs and verifies with each, then encrypts with
 * the first pair and makes an AES secret key.
 */
package example;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import platform.keystore.AndroidKeyStoreProvider;

/** Secure storage and key store: the jobs of com.qualevik.sdk.crypto */
@RunWith(RobolectricTestRunner.class)
public class CryptoExample {

    @Test
    public void run() throws Exception {
        // the platform's key store and AES/CBC/PKCS7Padding provider, as a device brings them
        Security.removeProvider("AndroidKeyStore");
        // The existing AndroidKeyStore provider is removed first, because addProvider ignores a
        // provider whose name is already installed.
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.addProvider(new BouncyCastleProvider());
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = "card number 4111 1111".getBytes();

        System.out.println("1. Secure storage");
        // null and a set password give two storages to compare.
        for (String password : new String[] {null, "pass"}) {
            SecureStorage storage = SecureStorageFactory.getStorageInstance(context, password);
            storage.write("card", data);
            // The stored file is read raw from the files dir, where it is named after the key.
            byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), "card").toPath());
            System.out.println("  password " + password + ": wrote " + data.length + " bytes, file holds " + file.length
                    + " encrypted bytes; exists " + storage.exists("card") + ", read back \"" + new String(storage.read("card"))
                    + "\", removed " + storage.remove("card") + ", exists " + storage.exists("card"));
            // encrypt and decrypt work on byte arrays without touching a file.
            System.out.println("  encrypt gives " + storage.encrypt(data).length + " bytes, decrypt gives \""
                    + new String(storage.decrypt(storage.encrypt(data))) + "\"");
        }
        // Writes under pass, then reads with wrong. Either the text read or the exception is
        // printed, so the run goes on.
        SecureStorageFactory.getStorageInstance(context, "pass").write("card", data);
        try {
            System.out.println("  wrong password reads \"" + new String(SecureStorageFactory.getStorageInstance(context, "wrong").read("card")) + "\"");
        } catch (Exception e) {
            System.out.println("  wrong password fails: " + e);
        }

        System.out.println("2. Key store");
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context);
        Bundle ec = new Bundle();
        ec.putString("key.property.algorithm", "EC");
        // These two keys choose EC with 256 bits. The rsa alias gets null properties.
        ec.putInt("key.property.size", 256);
        for (String alias : new String[] {"rsa", "ec"}) {
            keyStore.createKeyPair(alias, "ec".equals(alias) ? ec : null);
            byte[] signature = keyStore.sign(alias, data);
            System.out.println("  " + alias + ": public key " + keyStore.getPublicKey(alias).getAlgorithm() + " created "
                    + keyStore.getDate(alias) + ", in hardware " + keyStore.isStoredInHardware(alias) + "; signature "
                    + signature.length + " bytes verifies " + keyStore.verify(alias, data, signature)
                    + ", on a changed payload " + keyStore.verify(alias, "changed".getBytes(), signature));
        }
        // The rsa encryption below goes through a second instance, which looks the pair up by
        // alias.
        keyStore = SecureStorageFactory.getKeyStoreInstance(context);
        byte[] encrypted = keyStore.encrypt("rsa", data);
        System.out.println("  rsa: encrypted " + encrypted.length + " bytes, decrypted \"" + new String(keyStore.decrypt("rsa", encrypted)) + "\"");
        keyStore.createSecretKey("aes", null);
        System.out.println("  aes: hasKey " + keyStore.hasKey("aes") + ", secret key " + keyStore.getSecretKey("aes").getAlgorithm()
                + " " + keyStore.getSecretKey("aes").getEncoded().length * 8 + " bits");
        System.out.println("  removeKey rsa " + keyStore.removeKey("rsa") + ", hasKey rsa " + keyStore.hasKey("rsa"));
    }
}
