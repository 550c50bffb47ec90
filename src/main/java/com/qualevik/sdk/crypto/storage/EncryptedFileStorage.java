/*
 * Keeps named byte items encrypted as private files in the app's files directory, passing them
 * through the given Cryptography under the single SecretKey supplied at construction. The
 * byte-array encrypt and decrypt use that same key but touch no file.
 */
package com.qualevik.sdk.crypto.storage;

import android.content.Context;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.crypto.SecretKey;

/**
 * Secure storage that keeps each named item encrypted in a file of the app's files directory
 */
public class EncryptedFileStorage implements SecureStorage {

    protected Context context;
    protected Cryptography cryptography;
    protected SecretKey secretKey;

    public EncryptedFileStorage(Context context, Cryptography cryptography, SecretKey secretKey) {
        this.context = context;
        this.cryptography = cryptography;
        this.secretKey = secretKey;
    }

    @Override
    public boolean exists(String name) {
        // Looks in getFilesDir(), the same directory that openFileInput and openFileOutput use, so
        // a name written by write() is found here.
        return new File(context.getFilesDir(), name).exists();
    }

    @Override
    public boolean remove(String name) {
        return context.deleteFile(name);
    }

    @Override
    public byte[] read(String name) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole plaintext is buffered in memory. openFileInput throws FileNotFoundException
        // when no item has that name.
        cryptography.decrypt(context.openFileInput(name), os, secretKey);
        return os.toByteArray();
    }

    @Override
    public void write(String name, byte[] data) throws Exception {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        cryptography.encrypt(new ByteArrayInputStream(data), context.openFileOutput(name, Context.MODE_PRIVATE), secretKey);
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        return cryptography.encrypt(data, secretKey);
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        return cryptography.decrypt(data, secretKey);
    }
}
