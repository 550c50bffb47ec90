package com.qualevik.sdk.crypto;

import android.os.Bundle;

import java.security.PublicKey;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * Common interface to manage cryptographic keys and to encrypt and decrypt data
 */
public interface SecureKeyStore {

    /**
     * Creates a public/private key pair with the given alias
     * @param alias the key alias
     * @param properties key management properties
     * @throws Exception if any error is encountered
     */
    void createKeyPair(String alias, Bundle properties) throws Exception;

    /**
     * Creates a secret key with the given alias
     * @param alias the key alias
     * @param properties key management properties
     * @throws Exception if any error is encountered
     */
    void createSecretKey(String alias, Bundle properties) throws Exception;

    /**
     * Retrieves the public key with the given alias
     * @param alias the key alias
     * @return the public key, null if not found
     * @throws Exception if any error is encountered
     */
    PublicKey getPublicKey(String alias) throws Exception;

    /**
     * Retrieves the stored attestation data for the private key with the given alias. If no attestation data is available null is returned.
     * The stored attestation data is returned as a JSON-formatted string, e.g. [ "ewogICJkZXZp.....", "MIICg2.....", "MIIBE7.......", ......]
     * @param alias the key alias
     * @return the attestation data, null if not found
     * @throws Exception if any error is encountered
     */
    String getKeyAttestationData(String alias) throws Exception;

    /**
     * Deletes the key with the given alias
     * @param alias the key alias
     * @return boolean true if the key was successfully deleted, false otherwise
     * @throws Exception if any error is encountered
     */
    boolean removeKey(String alias) throws Exception;

    /**
     * Returns true if the key with the give alias exists, false otherwise
     * @param alias the key alias
     * @return boolean true if the key with the give alias exists, false otherwise
     * @throws Exception if any error is encountered
     */
    boolean hasKey(String alias) throws Exception;

    /**
     * Returns the key creation date for the key with the given alias
     * @param alias the key alias
     * @return the key creation date, null if the key does not exist
     * @throws Exception if any error is encountered
     */
    Date getDate(String alias) throws Exception;

    /**
     * Signs the given data with the private key indicated by the given alias
     * @param alias the key alias
     * @param data the data
     * @return the signature
     * @throws Exception if any error is encountered
     */
    byte[] sign(String alias, byte[] data) throws Exception;

    /**
     * Verifies a signature against the given data associated with the public key indicated by the given alias
     * @param alias the key alias
     * @param data the data
     * @param signature the signature
     * @return boolean true if the signature verifies, false otherwise
     * @throws Exception if any error is encountered
     */
    boolean verify(String alias, byte[] data, byte[] signature) throws Exception;

    /**
     * Retrieves the secret key with the given alias
     * @param alias the key alias
     * @return the secret key, null if not found
     * @throws Exception if any error is encountered
     */
    SecretKey getSecretKey(String alias) throws Exception;

    /**
     * Encrypts the given data with the key indicated by the given alias
     * @param alias the key alias
     * @param data the data to encrypt
     * @return the encrypted data
     * @throws Exception if any error is encountered
     */
    byte[] encrypt(String alias, byte[] data) throws Exception;

    /**
     * Decrypts the given data with the key indicated by the given alias
     * @param alias the key alias
     * @param data the data to decrypt
     * @return the decrypted data
     * @throws Exception if any error is encountered
     */
    byte[] decrypt(String alias, byte[] data) throws Exception;

    /**
     * Returns true if the key indicated by the given alias is stored in secure hardware (if available), false otherwise
     * @param alias the key alias
     * @return true if the key indicated by the given alias is stored in secure hardware (if available), false otherwise
     * @throws Exception if any error is encountered
     */
    boolean isStoredInHardware(String alias) throws Exception;
}
