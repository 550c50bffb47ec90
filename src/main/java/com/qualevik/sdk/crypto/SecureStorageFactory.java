package com.qualevik.sdk.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualevik.sdk.crypto.cipher.DefaultCryptography;
import com.qualevik.sdk.crypto.cipher.LegacyCryptography;
import com.qualevik.sdk.crypto.keystore.AndroidSecureKeyStore;
import com.qualevik.sdk.crypto.storage.EncryptedFileStorage;
import com.qualevik.sdk.crypto.util.TextCodec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Factory class to retrieve secure storage, secure keystore or cryptography instances
 */
public class SecureStorageFactory {

    /**
     * Returns an instance of secure storage
     * @param context the context
     * @return an instance of secure storage
     */
    public static SecureStorage getStorageInstance(Context context) {
        return new EncryptedFileStorage(context, new DefaultCryptography(), getOrCreateKey(context));
    }

    /**
     * Returns an instance of secure storage using password-based cryptography.
     * @param context the context
     * @param password the password
     * @return an instance of secure storage
     */
    public static SecureStorage getStorageInstance(Context context, String password) {
        if (password == null) {
            return getStorageInstance(context);
        }
        return new EncryptedFileStorage(context, new LegacyCryptography(password), getOrCreateKey(context));
    }

    /**
     * Returns an instance of secure key store
     * @param context the context
     * @return an instance of secure key store
     */
    public static SecureKeyStore getKeyStoreInstance(Context context) {
        return new AndroidSecureKeyStore(context, new DefaultCryptography(), getOrCreateKey(context));
    }

    /**
     * Returns an instance of secure key store. The password is used only if the platform version does not support
     * hardware-based keystores.
     * @param context the context
     * @param password the password
     * @return an instance of secure key store
     */
    public static SecureKeyStore getKeyStoreInstance(Context context, String password) {
        if (password == null) {
            return getKeyStoreInstance(context);
        }
        return new AndroidSecureKeyStore(context, new LegacyCryptography(password), getOrCreateKey(context));
    }

    /**
     * Returns an instance of cryptography encryption service
     * @return an instance of cryptography encryption service
     */
    public static Cryptography getCryptographyInstance() {
        return new DefaultCryptography();
    }

    /**
     * Returns an instance of password-based cryptography encryption service.
     * @param password the password
     * @return an instance of cryptography encryption service
     */
    public static Cryptography getCryptographyInstance(String password) {
        return new LegacyCryptography(password);
    }

    @SuppressLint("CommitPrefEdits")
    private static SecretKey getOrCreateKey(Context context) {

        // Returns existing key or creates new key if it is not yet available
        SecretKey key = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedKey = preferences.getString("daon.cipher.2", null);
        if (encodedKey != null) {
            byte[] keyBytes = TextCodec.decode(encodedKey);
            key = new SecretKeySpec(keyBytes, "AES");
        } else {
            try {
                KeyGenerator keygen = KeyGenerator.getInstance("AES");
                keygen.init(256);
                key = keygen.generateKey();

                // Save the key
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("daon.cipher.2", TextCodec.encode(key.getEncoded()));
                edit.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return key;
    }

}
