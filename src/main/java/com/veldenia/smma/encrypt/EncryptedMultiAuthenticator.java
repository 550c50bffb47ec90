/*
 * Wraps the authenticator's model calls so that models can arrive encrypted. Each path overload
 * reads the whole file into memory and passes the bytes to the matching byte overload. The byte
 * overload decrypts them with the held encryptor and hands the plaintext to the superclass. When
 * the encryptor is null, the bytes pass through unchanged, so the class then behaves like its
 * parent. Checked exceptions from reading or decrypting are rethrown wrapped in RuntimeException.
 */
package com.veldenia.smma.encrypt;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiAuthenticator;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class EncryptedMultiAuthenticator extends MultiAuthenticator {
    /**
     * May be null, which turns off decryption in every byte overload. It can be replaced through
     * setEncryptor between calls, and each call uses whatever value is current at that moment.
     */
    protected Encryptor encryptor;

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public EncryptedMultiAuthenticator(Encryptor encryptor) {
        super();
        this.encryptor = encryptor;
    }

    @Override
    public void load(String[] modelTypes, String path) {
        try {
            // Reads the entire file, then calls this class's byte overload rather than the
            // superclass path overload, so the decryption step is not skipped.
            byte[] encryptedModel = FileUtils.readFileToByteArray(new File(path));
            load(modelTypes, encryptedModel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void load(String[] modelTypes, byte[] encryptedModel) {
        try {
            // Any exception from decryption or from the superclass load is wrapped here, so
            // callers only ever see unchecked exceptions from this method.
            byte[] model = encryptor != null ? encryptor.decrypt(encryptedModel) : encryptedModel;
            super.load(modelTypes, model);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int canLoad(String[] modelTypes, String modelPath) {
        try {
            // Uses the same read-then-delegate pattern as load. The returned int comes unchanged
            // from the superclass check run on the decrypted bytes.
            byte[] encryptedModel = FileUtils.readFileToByteArray(new File(modelPath));
            return canLoad(modelTypes, encryptedModel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int canLoad(String[] modelTypes, byte[] encryptedModel) {
        try {
            byte[] model = encryptor != null ? encryptor.decrypt(encryptedModel) : encryptedModel;
            return super.canLoad(modelTypes, model);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getEnrollmentModelTypes(String path) {
        try {
            byte[] encryptedModel = FileUtils.readFileToByteArray(new File(path));
            return getEnrollmentModelTypes(encryptedModel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getEnrollmentModelTypes(byte[] encryptedModel) {
        try {
            byte[] model = encryptor != null ? encryptor.decrypt(encryptedModel) : encryptedModel;
            return super.getEnrollmentModelTypes(model);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getEnrollmentModelVersions(String path) {
        try {
            byte[] encryptedModel = FileUtils.readFileToByteArray(new File(path));
            return getEnrollmentModelVersions(encryptedModel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getEnrollmentModelVersions(byte[] encryptedModel) {
        try {
            byte[] model = encryptor != null ? encryptor.decrypt(encryptedModel) : encryptedModel;
            return super.getEnrollmentModelVersions(model);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
