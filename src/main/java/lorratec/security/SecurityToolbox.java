package lorratec.security;

import java.security.DigestException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.SecretKey;

/**
 * 
 * This interface provides standard encryption mechanisms for various algorithms.
 * 
 * This interface is a standard abstraction for usual crypto primitives.
 * Crypto primitives are grouped into cryptosystems.
 * 
 */
public interface SecurityToolbox {

    /**
     * 
     * This method is intened to identify the toolbox instance.
     * The identifier has to be unique per localhost!
     * 
     * @param id
     */
    void setIdentifier(String id);

    /**
     * 
     * This method is intened to identify the toolbox instance.
     * The identifier has to be unique per localhost!
     * 
     * @return id
     */
    String getIdentifier();

    /**
     * This method gets the size of the output buffer needed for an input of the
     * given size (by default, this method will return input size)
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param key
     *            the key identifier
     * @param size
     *            the input size
     * 
     * @return an byte array resource size >= input size in bytes (depends on algorithm)
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws KeyException
     *             if the key cannot be used
     */
    int querySize(String algo, KeyIdentifier key, int size) throws NoSuchAlgorithmException, KeyException;

    /**
     * This method gets the size of the output buffer needed for an input of the
     * given size (by default, this method will return input size)
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param key
     *            the key
     * @param size
     *            the input size
     * 
     * @return an byte array resource size >= input size in bytes (depends on algorithm)
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws KeyException
     *             if the key cannot be used
     */
    int querySize(String algo, Key key, int size) throws NoSuchAlgorithmException, KeyException;

    /**
     * This method generates a signature without digesting the datas.
     * <B>Datas should be hashed (using MDx or SHAx typically) prior to sign
     * them if available size is limited</B>
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param privKey
     *            the private signature key
     * @param data
     *            the datas to be signed Do not forget to add redundancy in the datas
     * @param signature
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws SignatureException
     *             if the signature cannot be generated
     * @throws KeyException
     *             if the private key cannot be used
     */
    void signData(String algo, KeyIdentifier privKey, byte[] data, byte[] signature) throws NoSuchAlgorithmException,
            SignatureException, KeyException;

    /**
     * This method perform signature verification.
     * Note: returns a boolean for validation result to allow retry, etc... if needed.
     * This method does not perform redundancy checks: key may not be the right one!
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param pubKey
     *            the public key identifier
     * @param data
     *            the original data that were signed
     * @param signature
     *            the supposed signature
     * @return <code>true</code> if signature matches datas and public key; false in any other case
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws SignatureException
     *             if the signature is invalid
     * @throws KeyException
     *             if the public key cannnot be used
     */
    boolean verifyData(String algo, KeyIdentifier pubKey, byte[] data, byte[] signature) throws NoSuchAlgorithmException,
            SignatureException, KeyException;

    /**
     * This method generates a digest.
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param data
     *            the data to be hashed
     * @param digest
     *            receives the digest
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws DigestException
     *             if the digest could not be generated
     */
    void digestData(String algo, byte[] data, byte[] digest) throws NoSuchAlgorithmException, DigestException;

    /**
     * This method performs encryption.
     * Note: Adding a form a redundancy (full or random padding) is recommended.
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param key
     *            the key identifier
     * @param cleartext
     *            the datas to be encrypted. Do not forget to add redundancy in the datas
     * @param ciphertext
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws EncryptionException
     *             if the encryption failed
     * @throws KeyException
     *             if the key cannot be used
     */
    void encryptData(String algo, KeyIdentifier key, byte[] cleartext, byte[] ciphertext) throws NoSuchAlgorithmException, EncryptionException,
            KeyException;

    /**
     * This method performs encryption.
     * Note: Adding a form a redundancy (full or random padding) is recommended.
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param key
     *            the key
     * @param cleartext
     *            the datas to be encrypted. Do not forget to add redundancy in the datas
     * @param ciphertext
     * 
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws EncryptionException
     *             if the encryption failed
     * @throws KeyException
     *             if the key cannot be used
     */
    void encryptData(String algo, Key key, byte[] cleartext, byte[] ciphertext) throws NoSuchAlgorithmException, EncryptionException, KeyException;

    /**
     * This method performs decryption.
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param key
     *            the key identifier
     * @param ciphertext
     *            the datas to be decrypted
     * @param cleartext
     * @return the size of the clear text
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws EncryptionException
     *             if the decryption failed
     * @throws KeyException
     *             if the key cannot be used
     */
    int decryptData(String algo, KeyIdentifier key, byte[] ciphertext, byte[] cleartext) throws NoSuchAlgorithmException,
            EncryptionException, KeyException;

    /**
     * This method performs decryption.
     * 
     * @param algo
     *            <code>Algo</code> for the crypto primitive
     * @param key
     *            the key
     * @param ciphertext
     *            the datas to be decrypted
     * @param cleartext
     * @return the size of the clear text
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not supported
     * @throws EncryptionException
     *             if the decryption failed
     * @throws KeyException
     *             if the key cannot be used
     */
    int decryptData(String algo, Key key, byte[] ciphertext, byte[] cleartext) throws NoSuchAlgorithmException, EncryptionException, KeyException;

    /**
     * This method informs the caller of prebuilt algorithms avaibilities.
     * Note: Algorithms are not guaranteed to be suited at runtime (perform
     * properly)
     * 
     * @param algo
     *            the algorithm whose support is questionned
     * 
     * @return <code>true</code> if algorithm is supported
     */
    boolean isSupported(String algo);

    /**
     * 
     * This method generates a new key and map it to an identifier.
     * 
     * @param algo
     *            algo used to generate the key
     * @param random
     *            generates a random key if true
     *            retrieves the key from its 'name' if false
     * @param name
     *            name of the key if <param>random</param> is false
     * 
     * @return SecretKey
     * 
     * @throws NoSuchAlgorithmException
     * @throws KeyException
     *             if the key could not be mapped to <param>name</param>
     */
    SecretKey generateKey(String algo, boolean random, KeyIdentifier name) throws NoSuchAlgorithmException, KeyException;

    /**
     * 
     * This method generates a new key from a string.
     * 
     * @param algo
     *            algo used to generate the key
     * @param password
     *            the password used as a seeding entropy source
     * 
     * @return SecretKey
     * 
     * @throws NoSuchAlgorithmException
     */
    SecretKey generateKeyFromString(String algo, String password) throws NoSuchAlgorithmException, KeyException;

    /**
     * 
     * This method generates a new key pair and map both keys to an identifier.
     * 
     * @param algo
     *            algo used to generate the keypair
     * @param random
     *            generates a random key if true
     *            retrieves the key from its 'name' if false
     * @param publicKey
     *            name of the public key if <param>random</param>
     *            is false
     * @param privateKey
     *            name of the private key if <param>random</param> is false
     * @return KeyPair
     * @throws NoSuchAlgorithmException
     * @throws KeyException
     *             if the key could not be mapped to <param>privateKey</param>
     */
    KeyPair generateKeyPair(String algo, boolean random, KeyIdentifier publicKey, KeyIdentifier privateKey) throws NoSuchAlgorithmException, KeyException;

    /**
     * This method stores a key under a name.
     * 
     * @param key
     *            the key material
     * @param name
     *            the key name
     * 
     * @throws KeyException
     *             if the key cannot be stored under this name
     */
    void addKey(Key key, KeyIdentifier name) throws KeyException;

    /**
     * This method stores a key.
     * 
     * @param key
     *            the key to be stored
     * 
     * @return KeyIdentifier
     */
    KeyIdentifier addKey(Key key);

    /**
     * 
     * This method removes cryptographic material from an internal keyStore.
     * 
     * @param name
     *            the key to be removed
     * 
     * @throws KeyException
     *             if the id was not found or is not removable.
     */
    void removeKey(KeyIdentifier name) throws KeyException;

    /**
     * 
     * This method retrieves a key from keystore.
     * 
     * @param name
     *            the key to be retrieved
     * 
     * @return Key
     * 
     * @throws SecurityException
     *             when namespace is restricted and modification not allowed
     * @throws KeyException
     *             if the alias was not found
     */
    Key getKey(KeyIdentifier name) throws KeyException, SecurityException;

}
