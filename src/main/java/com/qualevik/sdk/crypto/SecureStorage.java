package com.qualevik.sdk.crypto;

/**
 * Common interface to read and write items to secure storage
 */
public interface SecureStorage {

    /**
     * Returns whether an item identified by name exists in secure storage
     *
     * @param name the item name
     * @return whether an item identified by name exists in secure storage
     */
    boolean exists(String name);

    /**
     * Removes an item identified by name from secure storage
     *
     * @param name the item name
     * @return boolean whether the item was deleted
     */
    boolean remove(String name);

    /**
     * Reads an item from secure storage
     *
     * @param name the item name
     * @return the item in byte array format
     * @throws Exception if any error is encountered
     */
    byte[] read(String name) throws Exception;

    /**
     * Writes an item to secure storage
     *
     * @param name the item name
     * @param data the item in byte array format
     * @throws Exception if any error is encountered
     */
    void write(String name, byte[] data) throws Exception;

    /**
     * Encrypts the given data
     * @param data the data to encrypt
     * @return the encrypted data
     * @throws Exception if any error is encountered
     */
    byte[] encrypt(byte[] data) throws Exception;

    /**
     * Decrypts the given data
     * @param data the data to decrypt
     * @return the decrypted data
     * @throws Exception if any error is encountered
     */
    byte[] decrypt(byte[] data) throws Exception;

}
