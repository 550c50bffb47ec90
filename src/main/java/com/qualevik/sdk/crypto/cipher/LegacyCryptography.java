/*
 * Password-based variant of the AES-CBC service. Each encryption draws a random 32-byte salt and
 * 16-byte IV, derives the AES key from the stored password through the inherited getSecretKey, and
 * writes IV, then salt, then ciphertext. Decryption reads both headers in that order and derives
 * the same key again. The key handed to the stream methods takes no part in the cipher, and the
 * inherited byte-array methods reach these overrides.
 */
package com.qualevik.sdk.crypto.cipher;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic encryption service that derives its keys from a password.
 */
public class LegacyCryptography extends DefaultCryptography {

    private String password = null;

    /**
     * A null password is accepted here, but getSecretKey calls toCharArray on it, so every later
     * encrypt or decrypt would then throw.
     */
    public LegacyCryptography(String password) {
        super();
        this.password = password;

        Log.i("DAON", "Legacy cryptography");
    }

    @Override
    public void encrypt(InputStream is, OutputStream os, SecretKey secretKey) throws Exception {

        try {

            SecureRandom sr = new SecureRandom();
            byte[] salt = new byte[32];
            sr.nextBytes(salt);
            // A new salt per call means a full PBKDF2 derivation for every message.
            SecretKey derivedKey = getSecretKey(password, salt);
            // Rewraps the derived bytes as an AES key, because the key from the PBKDF2 factory is
            // typed for that factory, not for the AES cipher.
            SecretKeySpec sk = new SecretKeySpec(derivedKey.getEncoded(), "AES");

            byte[] ivBytes = new byte[16];
            sr.nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
            CipherInputStream cis = new CipherInputStream(is, cipher);

            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(os, md);
            dos.write(ivBytes, 0, ivBytes.length);
            // The header is 48 bytes, IV then salt; a 20-byte payload pads to 32 cipher bytes,
            // giving 80 bytes in all.
            dos.write(salt, 0, salt.length);

            copyStream(cis, dos);
        } finally {
            // This override closes the input stream as well, unlike the parent's encrypt.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public void decrypt(InputStream is, OutputStream os, SecretKey secretKey) throws Exception {

        try {

            byte[] ivBytes = new byte[16];
            if (is.read(ivBytes, 0, ivBytes.length) != ivBytes.length) {
                throw new Exception();
            }

            byte[] salt = new byte[32];
            // Data in the parent's format has no salt, so its first ciphertext bytes would be
            // taken as salt here; the two formats cannot be read by each other's class.
            if (is.read(salt, 0, salt.length) != salt.length) {
                throw new Exception();
            }

            SecretKey derivedKey = getSecretKey(password, salt);
            SecretKeySpec sk = new SecretKeySpec(derivedKey.getEncoded(), "AES");

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, iv);
            CipherInputStream cis = new CipherInputStream(is, cipher);

            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(os, md);
            copyStream(cis, dos);
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
}
