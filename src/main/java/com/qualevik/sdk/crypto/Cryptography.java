package com.qualevik.sdk.crypto;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 * Common interface of the cryptographic encryption services
 */
public interface Cryptography {

    /**
     * Derives a secret key from a password
     * @param password the password
     * @param salt the salt
     * @return the secret key
     * @throws Exception if any error is encountered
     */
    SecretKey getSecretKey(String password, byte[] salt) throws Exception;

    /**
     * Encrypts the input stream into the output stream, closing the output stream
     * @param is the plain data
     * @param os receives the encrypted data
     * @param secretKey the key
     * @throws Exception if any error is encountered
     */
    void encrypt(InputStream is, OutputStream os, SecretKey secretKey) throws Exception;

    /**
     * Decrypts the input stream into the output stream, closing both streams
     * @param is the encrypted data
     * @param os receives the plain data
     * @param secretKey the key
     * @throws Exception if any error is encountered
     */
    void decrypt(InputStream is, OutputStream os, SecretKey secretKey) throws Exception;

    /**
     * Encrypts the given data
     * @param payload the data to encrypt
     * @param secretKey the key
     * @return the encrypted data
     * @throws Exception if any error is encountered
     */
    byte[] encrypt(byte[] payload, SecretKey secretKey) throws Exception;

    /**
     * Decrypts the given data
     * @param payload the data to decrypt
     * @param secretKey the key
     * @return the decrypted data
     * @throws Exception if any error is encountered
     */
    byte[] decrypt(byte[] payload, SecretKey secretKey) throws Exception;
}
