/*
 * Encrypts and decrypts with AES in CBC mode and PKCS7 padding, and turns passwords into keys with
 * PBKDF2 over HMAC-SHA1. Encrypted output is a fresh random 16-byte IV followed by the ciphertext.
 * Decrypt reads that IV back before deciphering the rest. The byte-array methods run the stream
 * methods over in-memory buffers, so a subclass that overrides only the stream methods changes
 * both forms.
 */
package com.qualevik.sdk.crypto.cipher;

import com.qualevik.sdk.crypto.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Default cryptographic encryption service.
 */
public class DefaultCryptography implements Cryptography {

    @Override
    public SecretKey getSecretKey(String password, byte[] salt) throws Exception {

        // Generate the secret key
        // Uses PBKDF with SHA1 to stretch the password
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
        // Runs 1000 iterations with a 256-bit output; the same password and salt always give the
        // same key, so the salt has to travel with the data for it to be decrypted later.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return(keyFactory.generateSecret(keySpec));
    }

    @Override
    public void encrypt(InputStream is, OutputStream os, SecretKey secretKey) throws Exception {

        try {

            // A new random IV on every call, so encrypting the same payload twice gives different
            // bytes.
            SecureRandom sr = new SecureRandom();
            byte[] ivBytes = new byte[16];
            sr.nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            CipherInputStream cis = new CipherInputStream(is, cipher);

            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(os, md);
            // The IV is written in the clear ahead of the ciphertext; e.g. a 20-byte payload pads
            // to 32 cipher bytes, so the output is 16 + 32 = 48 bytes.
            dos.write(ivBytes, 0, ivBytes.length);

            copyStream(cis, dos);
        } finally {
            // Only the output stream is closed here; the input stream stays open for the caller.
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until the cipher stream reports end of data, by which point the
     * final padded block has been produced; the flush pushes buffered bytes into the wrapped
     * stream.
     */
    protected void copyStream(CipherInputStream cis, OutputStream os) throws Exception {

        int read = -1;
        byte[] buf = new byte[1024];
        while ((read = cis.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
        os.flush();
    }

    @Override
    public void decrypt(InputStream is, OutputStream os, SecretKey secretKey) throws Exception {

        try {

            byte[] ivBytes = new byte[16];
            // Input shorter than 16 bytes, including an empty stream, fails here before any cipher
            // is set up.
            if (is.read(ivBytes, 0, ivBytes.length) != ivBytes.length) {
                throw new Exception();
            }

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            CipherInputStream cis = new CipherInputStream(is, cipher);

            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(os, md);
            copyStream(cis, dos);
        } finally {
            // Unlike encrypt, decrypt closes both streams.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public byte[] encrypt(byte[] payload, SecretKey secretKey) throws Exception {
        ByteArrayInputStream is = new ByteArrayInputStream(payload);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // encrypt closes os, but a ByteArrayOutputStream keeps its bytes after close, so
        // toByteArray still returns the result.
        encrypt(is, os, secretKey);
        return os.toByteArray();
    }

    @Override
    public byte[] decrypt(byte[] payload, SecretKey secretKey) throws Exception {
        ByteArrayInputStream is = new ByteArrayInputStream(payload);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        decrypt(is, os, secretKey);
        return os.toByteArray();
    }

}
