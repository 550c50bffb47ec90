package com.veldenia.encryptor;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts bytes with AES-GCM under the key it is made with. Every output is
 * {@link #getEncryptHeader()}, a random 12-byte IV, then the ciphertext with its 16-byte tag;
 * decrypting with another key fails. Parcelable, so that it can travel in an Intent.
 */
public class Encryptor implements Parcelable {

    protected static final byte[] ENCRYPT_HEADER = {'E', 'N', 'C', 1};
    protected static final String TRANSFORMATION = "AES/GCM/NoPadding";
    protected static final int IV_LENGTH = 12;
    protected static final int TAG_BITS = 128;

    protected final byte[] _key;

    /**
     * @param key an AES key of 16, 24 or 32 bytes
     */
    public Encryptor(byte[] key) {
        _key = key.clone();
    }

    protected Encryptor(Parcel in) {
        _key = in.createByteArray();
    }

    /**
     * @return the leading bytes that every encrypted output starts with
     */
    public byte[] getEncryptHeader() {
        return ENCRYPT_HEADER.clone();
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(ENCRYPT_HEADER, ENCRYPT_HEADER.length + IV_LENGTH + sealed.length);
        System.arraycopy(iv, 0, out, ENCRYPT_HEADER.length, IV_LENGTH);
        System.arraycopy(sealed, 0, out, ENCRYPT_HEADER.length + IV_LENGTH, sealed.length);
        return out;
    }

    /**
     * @throws GeneralSecurityException when the data is not an output of encrypt() with this key
     */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        int offset = ENCRYPT_HEADER.length + IV_LENGTH;
        if (data.length < offset || !Arrays.equals(Arrays.copyOf(data, ENCRYPT_HEADER.length), ENCRYPT_HEADER))
            throw new GeneralSecurityException("not encrypted by an Encryptor");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(_key, "AES"), new GCMParameterSpec(TAG_BITS, data, ENCRYPT_HEADER.length, IV_LENGTH));
        return cipher.doFinal(data, offset, data.length - offset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(_key);
    }

    public static final Creator<Encryptor> CREATOR = new Creator<Encryptor>() {
        @Override
        public Encryptor createFromParcel(Parcel in) {
            return new Encryptor(in);
        }

        @Override
        public Encryptor[] newArray(int size) {
            return new Encryptor[size];
        }
    };
}
