/*
 * Encrypts and decrypts everything an enroller reads or writes. Incoming models, media and
 * enrollments are decrypted before the superclass sees them, and enrollment and media bytes
 * leaving the superclass are encrypted. Path overloads read or write whole files and route through
 * the byte overloads. save and saveMedia call the overridden getters, so the files they write
 * always hold the output of getEnrollment and getMedia. A null encryptor turns every step into a
 * pass-through, and checked exceptions are rethrown as RuntimeException.
 */
package com.veldenia.smma.encrypt;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.smma.MultiEnroller;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class EncryptedMultiEnroller extends MultiEnroller {
    /**
     * The same encryptor both decrypts input and encrypts output. Files written by save can
     * therefore be read back by load or regenerate only through an encryptor whose decrypt
     * reverses its own encrypt.
     */
    protected Encryptor encryptor;

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public EncryptedMultiEnroller(Encryptor encryptor) {
        super();
        this.encryptor = encryptor;
    }

    @Override
    public void load(String[] modelTypes, String path) {
        try {
            byte[] encryptedModel = FileUtils.readFileToByteArray(new File(path));
            load(modelTypes, encryptedModel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void load(String[] modelTypes, byte[] encryptedModel) {
        try {
            byte[] model = encryptor != null ? encryptor.decrypt(encryptedModel) : encryptedModel;
            super.load(modelTypes, model);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void loadMedia(String path) {
        try {
            byte[] encryptedMedia = FileUtils.readFileToByteArray(new File(path));
            // Media reads follow the same pattern as model reads: the whole file is read into
            // memory, then the byte overload decrypts it.
            loadMedia(encryptedMedia);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void loadMedia(byte[] encryptedMedia) {
        try {
            byte[] media = encryptor != null ? encryptor.decrypt(encryptedMedia) : encryptedMedia;
            super.loadMedia(media);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(String path) {
        try {
            // Calls this class's getEnrollment, not the superclass one, so the file receives
            // encrypted bytes whenever an encryptor is set.
            byte[] encryptedEnrollment = getEnrollment();
            FileUtils.writeByteArrayToFile(new File(path), encryptedEnrollment);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveMedia(String path) {
        try {
            // Goes through the overridden getMedia for the same reason, so saved media is
            // encrypted whenever an encryptor is set.
            byte[] encryptedMedia = getMedia();
            FileUtils.writeByteArrayToFile(new File(path), encryptedMedia);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getEnrollment() {
        try {
            byte[] enrollment = super.getEnrollment();
            // The plaintext from the superclass is encrypted only in the returned value and is not
            // stored back into this object.
            return encryptor != null ? encryptor.encrypt(enrollment) : enrollment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getMedia() {
        try {
            byte[] media = super.getMedia();
            return encryptor != null ? encryptor.encrypt(media) : media;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void regenerate(String[] modelTypes, String encryptedEnrollmentPath, String encryptedMediaPath) {
        // Passes an empty model version string to the four-argument path overload.
        this.regenerate(modelTypes, encryptedEnrollmentPath, encryptedMediaPath, "");
    }


    @Override
    public void regenerate(String[] modelTypes, String encryptedEnrollmentPath, String encryptedMediaPath, String modelVersion) {
        try {
            // Both files are read in full before anything is written, so the enrollment file can
            // also serve as the output target without being truncated before it is read.
            byte[] encryptedEnrollment = FileUtils.readFileToByteArray(new File(encryptedEnrollmentPath));
            byte[] encryptedMedia = FileUtils.readFileToByteArray(new File(encryptedMediaPath));
            byte[] encryptedRegeneratedEnrollment = regenerate(modelTypes, encryptedEnrollment, encryptedMedia, modelVersion);
            // Overwrites the enrollment file in place with the re-encrypted result and leaves the
            // media file as it was. If the byte regenerate throws, its RuntimeException is not
            // caught here and nothing is written.
            FileUtils.writeByteArrayToFile(new File(encryptedEnrollmentPath), encryptedRegeneratedEnrollment);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] regenerate(String[] modelTypes, byte[] encryptedEnrollment, byte[] encryptedMedia) {
        return this.regenerate(modelTypes, encryptedEnrollment, encryptedMedia, "");
    }

    @Override
    public byte[] regenerate(String[] modelTypes, byte[] encryptedEnrollment, byte[] encryptedMedia, String modelVersion) {
        try {
            // Enrollment and media are each decrypted with the same encryptor. The regenerated
            // enrollment is then encrypted again, so the output has the same form as the input.
            byte[] enrollment = encryptor != null ? encryptor.decrypt(encryptedEnrollment) : encryptedEnrollment;
            byte[] media = encryptor != null ? encryptor.decrypt(encryptedMedia) : encryptedMedia;
            byte[] regeneratedEnrollment = super.regenerate(modelTypes, enrollment, media, modelVersion);
            return encryptor != null ? encryptor.encrypt(regeneratedEnrollment) : regeneratedEnrollment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int canLoad(String[] modelTypes, String path) {
        try {
            // Reads the whole file and delegates to the byte overload, which decrypts before the
            // superclass check.
            byte[] encryptedModel = FileUtils.readFileToByteArray(new File(path));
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
            // Routes through the byte overload so the version list is read from decrypted data.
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
