/*
 * Keeps RSA or EC key pairs and AES secret keys under string aliases. Where PlatformVersion
 * reports Marshmallow or later, keys are generated inside the AndroidKeyStore provider; otherwise
 * they are generated in software and saved as alias.public and alias.private files in the app's
 * private storage, encrypted under the master key by the Cryptography service. Each lookup tries
 * those files first and then falls back to the AndroidKeyStore, and alias.private is the file that
 * marks a file-based key. The algorithm field is shared state: createKeyPair can change it, and
 * file-based keys are parsed with whatever value it holds at the time.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.util.PlatformVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Key store backed by the Android KeyStore, with encrypted key files on platforms without it
 */
public class AndroidSecureKeyStore implements SecureKeyStore {

    protected Context context;
    protected Cryptography cryptography;
    /**
     * Key-pair algorithm and size, starting as RSA with 2048 bits; changed only through
     * setAlgorithm and read both when generating pairs and when parsing key files.
     */
    protected String algorithm = "RSA";
    protected int keySize = 2048;
    /**
     * Encrypts and decrypts the key files through the cryptography service; the AndroidKeyStore
     * path does not use it.
     */
    protected SecretKey masterKey;

    public AndroidSecureKeyStore(Context context, Cryptography cryptography, SecretKey masterKey) {
        this.context = context;
        this.cryptography = cryptography;
        this.masterKey = masterKey;
    }

    /**
     * Picks the signature scheme from a key's algorithm name: EC gets SHA256withECDSA, and any
     * other name gets SHA256withRSA.
     */
    public String getSignatureAlgorithm(String algorithm) {
        if ("EC".equals(algorithm)) {
            return "SHA256withECDSA";
        } else {
            return "SHA256withRSA";
        }
    }

    /**
     * Accepts only RSA or EC; any other name throws and leaves both fields unchanged. The size is
     * not checked here and goes to the key generator as given.
     */
    protected void setAlgorithm(String algorithm, int size) throws NoSuchAlgorithmException {
        if ("RSA".equals(algorithm) || "EC".equals(algorithm)) {
            this.algorithm = algorithm;
            keySize = size;
        } else {
            throw new NoSuchAlgorithmException();
        }
    }

    @Override public void createSecretKey(String alias, Bundle properties) throws Exception {

        // Returns quietly if the alias already holds any kind of key, so an existing key is never
        // replaced.
        if (hasKey(alias)) {
            return;
        }

        boolean authRequired = false;
        if (properties != null) {
            // Without properties, or without this flag, the key can be used without user
            // authentication.
            authRequired = properties.getBoolean("key.property.authentication.required", false);
        }

        if (PlatformVersion.isMarshmallowOrLater()) {

            // The key is generated and kept inside the AndroidKeyStore, limited to CBC encryption
            // and decryption with PKCS7 padding as configured below.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            // Create the new secret key
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(authRequired)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();

        } else {

            // Create the new secret key
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // Software fallback: a 256-bit AES key, written encrypted to alias.private with no
            // public file.
            keyGenerator.init(256);
            SecretKey key = keyGenerator.generateKey();

            // Save the key
            storeSecretKey(key, alias);
        }

    }

    @Override public void createKeyPair(String alias, Bundle properties) throws Exception {

        if (hasKey(alias)) {
            return;
        }

        boolean authRequired = false;
        if (properties != null) {
            authRequired = properties.getBoolean("key.property.authentication.required", false);
            // When properties are given, the algorithm and size go into the instance fields and
            // persist for later calls; without properties the previous values stay, which are RSA
            // and 2048 on a fresh instance.
            setAlgorithm(properties.getString("key.property.algorithm", "RSA"), properties.getInt("key.property.size", 2048));
        }
        Log.d("DAON", "Keystore: Algorithm: " + algorithm + ", Size: " + keySize + ", Auth: " + authRequired);

        if (PlatformVersion.isMarshmallowOrLater()) {

            Log.d("DAON", "Keystore: M");
            // The AndroidKeyStore generates the pair and stores it with a certificate, which
            // getPublicKey later reads.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");

            // The key may sign and decrypt using SHA-256 and PKCS#1 padding; when authentication
            // is required, each user authentication unlocks it for 300 seconds.
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setKeySize(keySize)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setUserAuthenticationRequired(authRequired)
                            .setUserAuthenticationValidityDurationSeconds(300);

            // An attestation challenge is attached only on Nougat or later and only when one is
            // supplied; it makes the generated certificate chain carry attestation data for
            // getKeyAttestationData.
            if (PlatformVersion.isNougatOrLater()) {

                Log.d("DAON", "Keystore: N");
                byte[] attestationChallenge = null;
                if (properties != null) {
                    attestationChallenge = properties.getByteArray("key.property.attestation.challenge");
                }
                if (attestationChallenge != null) {
                    Log.d("DAON", "Keystore: N with attestation");
                    builder.setAttestationChallenge(attestationChallenge);
                }
            }

            kpg.initialize(builder.build());
            kpg.generateKeyPair();

        } else {

            Log.d("DAON", "Keystore: None");
            // Software fallback: both keys go to files, and an EC pair parses back only while the
            // algorithm field is still EC.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
            kpg.initialize(keySize);
            KeyPair keyPair = kpg.generateKeyPair();

            // Store the keys
            storeKeyPair(keyPair, alias);

        }

    }

    @Override public byte[] sign(String alias, byte[] payload) throws Exception {

        // Returns null rather than throwing when no private key is found for the alias.
        PrivateKey key = findPrivateKey(alias);
        if (key == null) {
            return null;
        }

        // The signature scheme follows the found key's own algorithm, not the instance field.
        Signature s = Signature.getInstance(getSignatureAlgorithm(key.getAlgorithm()));
        s.initSign(key, new SecureRandom());
        s.update(payload);
        return s.sign();
    }

    @Override public boolean verify(String alias, byte[] payload, byte[] signature) throws Exception {

        // A missing public key gives false rather than an exception.
        PublicKey key = getPublicKey(alias);
        if (key == null) {
            return false;
        }

        Signature s = Signature.getInstance(getSignatureAlgorithm(key.getAlgorithm()));
        s.initVerify(key);
        s.update(payload);
        return s.verify(signature);
    }

    @Override public byte[] encrypt(String alias, byte[] payload) throws Exception {

        PublicKey key = getPublicKey(alias);
        if (key == null) {
            return null;
        }

        // RSA keys use PKCS#1 v1.5 padding, matching the padding allowed at key creation; this
        // caps a payload at the key length in bytes minus 11, e.g. 245 bytes for a 2048-bit key.
        String encryptionAlgorithm = "RSA".equals(key.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "DES";
        Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(payload);
    }

    @Override public byte[] decrypt(String alias, byte[] payload) throws Exception {

        PrivateKey key = findPrivateKey(alias);
        if (key == null) {
            return null;
        }

        // Uses the same transformation as encrypt, so that the padding written there is the
        // padding checked here.
        String encryptionAlgorithm = "RSA".equals(key.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "DES";
        Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(payload);
    }

    @Override
    public boolean removeKey(String alias) throws Exception {

        // Successfully deleting alias.private marks a file-based key; the public file is then
        // removed too, and the result of that delete is ignored.
        boolean deleted = context.deleteFile(alias + ".private");
        if (deleted) {
            context.deleteFile(alias + ".public"); // a secret key has no public file
            return true;
        } else {

            try {
                // Otherwise the alias is deleted from the AndroidKeyStore; IO or certificate
                // errors from load are not caught and reach the caller.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(alias);
                return true;
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                return false;
            }
        }
    }

    @Override
    public boolean hasKey(String alias) throws Exception {
        // Checks a file-based private key first, then a file-based secret key; both read
        // alias.private and give null when it is missing or does not decrypt and parse.
        if (null != loadPrivateKey(alias)) {
            return true;
        }
        if (null != loadSecretKey(alias)) {
            return true;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            boolean result = false;
            Enumeration<String> enumeration = ks.aliases();
            while (enumeration.hasMoreElements()) {
                if (enumeration.nextElement().equals(alias)) {
                    // The alias counts only if a key can actually be fetched for it; the scan
                    // stops at the first matching name.
                    result = null != ks.getKey(alias, null);
                    break;
                }
            }
            return result;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return false;
        }
    }

    /**
     * Same file-then-AndroidKeyStore order as the other lookups; an AndroidKeyStore entry that
     * holds a secret key gives null because it is not a PrivateKey.
     */
    private PrivateKey findPrivateKey(String alias) throws Exception {

        PrivateKey privateKey = loadPrivateKey(alias);
        if (privateKey != null) {
            return privateKey;
        }

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Key key = ks.getKey(alias, null);
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return null;
        }
    }

    @Override
    public PublicKey getPublicKey(String alias) throws Exception {

        PublicKey publicKey = loadPublicKey(alias);
        if (publicKey != null) {
            return publicKey;
        }

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Reads the pair's public key from its certificate; an alias holding a secret key has
            // no certificate and gives null.
            Certificate certificate = ks.getCertificate(alias);
            if (certificate != null) {
                return certificate.getPublicKey();
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return null;
        }

        return null;
    }

    @Override
    public SecretKey getSecretKey(String alias) throws Exception {

        // File-based secret key first, then the AndroidKeyStore entry with the same alias.
        SecretKey secretKey = loadSecretKey(alias);
        if (secretKey != null) {
            return secretKey;
        }

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return (SecretKey) ks.getKey(alias, null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return null;
        }
    }

    @Override
    public boolean isStoredInHardware(String alias) throws Exception {
        // Hardware status is queried only on Marshmallow or later; earlier platforms always answer
        // false.
        if (PlatformVersion.isMarshmallowOrLater()) {
            PrivateKey privateKey = findPrivateKey(alias);
            if (privateKey == null) {
                return false;
            }
            // KeyInfo comes from the AndroidKeyStore key factory, using the key's own algorithm
            // name.
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        }
        return false;
    }

    @Override
    public Date getDate(String alias) throws Exception {

        // For file-based keys the date is the last modification time of alias.private, so
        // rewriting that file moves it; AndroidKeyStore keys report the store's recorded creation
        // date, which is null when the alias is absent.
        Date date = getKeyFileDate(alias, "private");
        if (date != null) {
            return date;
        }

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.getCreationDate(alias);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return null;
        }
    }

    @Override
    public String getKeyAttestationData(String alias) throws Exception {
        // Returns null before Nougat, when the alias has no certificate chain, or when the leaf
        // certificate lacks the attestation extension.
        if (PlatformVersion.isNougatOrLater()) {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            Certificate[] certificates = ks.getCertificateChain(alias);
            if (certificates != null) {
                String[] result = new String[certificates.length];
                int index = 0;
                for (Certificate certificate : certificates) {
                    // The leaf certificate must carry the key attestation extension
                    if (index == 0) {
                        if ((((X509Certificate)certificate).getExtensionValue("1.3.6.1.4.1.11129.2.1.17")) == null) {
                            return null;
                        }
                    }
                    // Each certificate's encoded bytes become a Base64 string with Base64.DEFAULT,
                    // which inserts line breaks; the array keeps chain order, leaf first.
                    result[index++] = new String(Base64.encode(certificate.getEncoded(), Base64.DEFAULT));
                }
                return new JSONArray(result).toString();
            }
        }
        return null;
    }

    protected PublicKey loadPublicKey(String alias) {

        // With no alias or no cryptography service there is no file to look up.
        if (alias == null || cryptography == null) {
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Decrypts alias.public with the master key; a missing file, a wrong key or a parse
            // failure all end in the catch below and give null.
            cryptography.decrypt(openKeyFileForRead(alias, "public"), os, masterKey);
            byte[] payload = os.toByteArray();
            if (payload == null) {
                return null;
            }
            // Parsed with the instance's current algorithm, so the file must hold a key of that
            // type.
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            return kf.generatePublic(new X509EncodedKeySpec(payload));

        } catch (Exception e) {
            return null;
        }
    }

    protected PrivateKey loadPrivateKey(String alias) {

        if (alias == null || cryptography == null) {
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Parses alias.private as PKCS#8; a secret-key file there fails to parse and gives
            // null, which lets hasKey fall through to loadSecretKey.
            cryptography.decrypt(openKeyFileForRead(alias, "private"), os, masterKey);
            byte[] payload = os.toByteArray();
            if (payload == null) {
                return null;
            }
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            return kf.generatePrivate(new PKCS8EncodedKeySpec(payload));

        } catch (Exception e) {
            return null;
        }
    }

    private void storeKeyPair(KeyPair keyPair, String alias) throws Exception {

        // Without a cryptography service nothing is written, and the caller gets no error.
        if (cryptography == null) {
            return;
        }

        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        // The public file is written first, then the private one; each encrypt call closes its
        // file stream.
        FileOutputStream os = openKeyFileForWrite(alias, "public");
        cryptography.encrypt(new ByteArrayInputStream(x509EncodedKeySpec.getEncoded()), os, masterKey);

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        os = openKeyFileForWrite(alias, "private");
        cryptography.encrypt(new ByteArrayInputStream(pkcs8EncodedKeySpec.getEncoded()), os, masterKey);
    }

    private void storeSecretKey(SecretKey key, String alias) throws Exception {

        if (cryptography == null) {
            return;
        }

        // Only the raw key bytes are stored; loadSecretKey rebuilds an AES key from them.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");

        FileOutputStream os = openKeyFileForWrite(alias, "private");
        cryptography.encrypt(new ByteArrayInputStream(secretKeySpec.getEncoded()), os, masterKey);
    }

    private SecretKey loadSecretKey(String alias) {

        if (alias == null || cryptography == null) {
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            cryptography.decrypt(openKeyFileForRead(alias, "private"), os, masterKey);
            byte[] payload = os.toByteArray();
            if (payload == null) {
                return null;
            }
            // Whatever bytes decrypt become the AES key, whatever their length.
            return new SecretKeySpec(payload, "AES");

        } catch (Exception e) {
            return null;
        }
    }

    protected FileOutputStream openKeyFileForWrite(String alias, String suffix) throws Exception {
        // Files are named alias.suffix in the app's private files directory, and opening one for
        // write replaces any existing content.
        return context.openFileOutput(alias + "." + suffix, Context.MODE_PRIVATE);
    }

    protected FileInputStream openKeyFileForRead(String alias, String suffix) throws Exception {
        // A missing file throws FileNotFoundException, which the load methods turn into null.
        return context.openFileInput(alias + "." + suffix);
    }

    private Date getKeyFileDate(String alias, String suffix) {
        // Looks in the same directory that openFileInput and openFileOutput use; lastModified is
        // in milliseconds since the epoch, the unit the Date constructor expects.
        File f = new File(context.getFilesDir(), alias + "." + suffix);
        if (f.exists()) {
            return new Date(f.lastModified());
        }
        return null;
    }
}
