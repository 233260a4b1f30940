package lorratec.security;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.SentinelFileInputStream;

/**
 * Generates RSA key pairs and stores the private key encrypted under a password-derived key,
 * reading it back with DES first and 3DES second.
 */
final public class SecurityCodec {
	static private final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	// PKCS#8-encoded RSA private key (placeholder)
	static private final byte[] HARDCODED_PRIVATEKEY= {
    };

    /**
     * Constant for the RSA/1024 key generation
     */
    public static final String ALGO_ID_GENERATE = "encrypt/RSA/1024";

    /**
     * Constant for the DES encryption
     */
    public static final String ENCRYPT_DES_ALGO = "encrypt/DES";

    /**
     * Constant for the 3DES-CBC decryption
     */
    public static final String DECRYPT_ALGO = "decrypt/3DES-CBC";

    // The old encryption system can never be removed.
    // The new encryption system uses the DES algorithm and the old one uses 3DES.
    public static final String DECRYPT_DES_ALGO = "decrypt/DES";

    /**
     * File load messages go to the profile-keys category; everything else uses the default logger.
     */
    static private final Logger PROFILE_KEYS_LOGGER = LoggerFactory.getInstance()
            .getLogger(LoggerCategory.TM_PROFILE_KEYS);

    // Holder for the encoded bytes of a generated key pair
    public static class GeneratedKeys {
        public byte[] publicKey = null;
        public byte[] privateKey = null;
    }

    /**
     * RSA 1024 ( Public / Private )
     */
    public static GeneratedKeys generateKeys() throws Exception {
        GeneratedKeys keys = new GeneratedKeys();

        KeyPair rsakp = SecurityToolboxManager.getToolbox().generateKeyPair(ALGO_ID_GENERATE, false, null, null);

        PublicKey rsapk = rsakp.getPublic();
        PrivateKey rsask = rsakp.getPrivate();

        keys.publicKey = rsapk.getEncoded();
        keys.privateKey = rsask.getEncoded();

        return keys;

    }

    /**
     * Crypt the private key with a password
     * 
     */
    public static byte[] encryptPrivateKey(byte[] privateKeyBytes, String password) throws Exception {

        SecurityToolbox securityToolbox = SecurityToolboxManager.getToolbox();

        // Generate the Secret Key
        Key key = securityToolbox.generateKeyFromString(ENCRYPT_DES_ALGO, password);

        // Crypt the Private Key bytes
        int size = securityToolbox.querySize(ENCRYPT_DES_ALGO, key, privateKeyBytes.length);
        byte[] cipheredBytes = new byte[size];
        securityToolbox.encryptData(ENCRYPT_DES_ALGO, key, privateKeyBytes, cipheredBytes);

        // Check encryption => decrypt the crypted Private Key
        size = securityToolbox.querySize(DECRYPT_DES_ALGO, key, cipheredBytes.length);
        byte[] dataBytes = new byte[size];
        size = securityToolbox.decryptData(DECRYPT_DES_ALGO, key, cipheredBytes, dataBytes);

        // querySize may size the buffer above the real plaintext, so it is cut to the count
        // decryptData returns before comparing; if querySize gives 16 and 13 bytes decrypt,
        // dataBytes becomes 13 bytes.
        if (size < dataBytes.length) {
            dataBytes = Arrays.copyOf(dataBytes, size);
        }

        // Compare the differences between origin and crypted private key
        // If different throw an exception
        if (!Arrays.equals(privateKeyBytes, dataBytes)) {
            // Unchecked, so it surfaces through the method's throws Exception; nothing is returned
            // when the round trip differs.
            throw new RuntimeException("Impossible to generate the keys: Decryption error!");
        }

        return cipheredBytes;
    }

    /**
     * Decrypt the private key with a password, trying DES first and 3DES next
     * 
     */
    public static byte[] decryptPrivateKey(byte[] cryptedKey, String password)
            throws EncryptionException, NoSuchAlgorithmException, KeyException {

        SecurityToolbox securityToolbox = SecurityToolboxManager.getToolbox();

        // Generate the Secret Key
        Key key = securityToolbox.generateKeyFromString(DECRYPT_DES_ALGO, password);

        // Decrypt the Private Key bytes
        int size = securityToolbox.querySize(DECRYPT_DES_ALGO, key, cryptedKey.length);
        byte[] decryptedKey = new byte[size];

        // Any exception in the DES attempt, including a failed key parse, moves on to the 3DES
        // attempt.
        try {
	        size = securityToolbox.decryptData(DECRYPT_DES_ALGO, key, cryptedKey, decryptedKey);
	
	        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decryptedKey);
	        // The parsed key is discarded; the parse only rejects plaintext that is not a PKCS#8
	        // RSA key, such as output from the wrong password or algorithm.
	        KeyFactory.getInstance("RSA").generatePrivate(spec);
	
	        if (size < decryptedKey.length) {
	            decryptedKey = Arrays.copyOf(decryptedKey, size);
	        }
        } catch(Exception DESe){//try 3DES
        	// A new key is derived because the DES key does not match the 3DES algorithm.
        	key = securityToolbox.generateKeyFromString(DECRYPT_ALGO, password);
    		
    		size = securityToolbox.querySize(DECRYPT_ALGO, key, cryptedKey.length);
    		decryptedKey = new byte[size];
    		
    		try {
    			size = securityToolbox.decryptData(DECRYPT_ALGO, key, cryptedKey, decryptedKey);
    			
    			if (size < decryptedKey.length)
    				decryptedKey = Arrays.copyOf(decryptedKey, size);
    			
    			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decryptedKey);
    			KeyFactory.getInstance("RSA").generatePrivate(spec);
    			
    		} catch (Exception e) {
    			LOGGER.error("Failed to decrypt private key", e);
    			// Only the 3DES failure is reported; the DES exception is dropped, and the cause
    			// is logged but not chained.
    			throw new EncryptionException("Cannot decrypt the user profile (" + e.getMessage() + ")");
    		}
        }

        return decryptedKey;
    }

    /**
     * Reads the private key from the old encrypted key file.
     * 
     * @param path
     *            directory of the key file
     * @param name
     *            name of the key file, without extension
     * @param password
     *            password to decrypt the file
     * @return the private key, or <code>null</code> if no key bytes were read
     */
    static public PrivateKey getOldPrivateKeyFromFile(final String path, final String name, String password)
            throws IOException, EncryptionException, NoSuchAlgorithmException, KeyException, InvalidKeySpecException {
        byte[] bytes = getOldPrivateKeyBytesFromFile(path, name, password);
        if (bytes == null) {
            return null;
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    /**
     * Reads the private key.
     * 
     * @param path
     *            directory of the key file
     * @param name
     *            name of the key file, without extension
     * @param password
     *            password to decrypt the file
     * @return the private key, or <code>null</code> if no key bytes were read
     */
    static public PrivateKey getPrivateKeyFromFile(final String path, final String name, String password)
            throws IOException, EncryptionException, NoSuchAlgorithmException, KeyException, InvalidKeySpecException {
        byte[] bytes = getPrivateKeyBytesFromFile(path, name, password);
        if (bytes == null) {
            return null;
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    static public byte[] getOldPrivateKeyBytesFromFile(final String path, final String name, String password)
            throws IOException, EncryptionException, NoSuchAlgorithmException, KeyException {
        byte[] data = null;
        FileInputStream is = null;

        try {
            String privateKeyFilename = SecurityCodec.getPrivateKeyFilename(path, name);

            PROFILE_KEYS_LOGGER.info(new StringBuilder().append("Try to load private from ").append(privateKeyFilename).toString());
            is = new SentinelFileInputStream(privateKeyFilename);
            data = new byte[is.available()];
            is.read(data);

            PROFILE_KEYS_LOGGER.info(new StringBuilder().append("Private key loaded from ").append(privateKeyFilename).toString());
        } catch (Exception e) {
            // Every read failure, a missing file included, becomes an IOException naming the
            // directory rather than the full file name.
            throw new IOException("Cannot read private key from file [" + path + "]", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {

            }
        }

        // Runs after the stream is closed, so decryption failures propagate as
        // EncryptionException, not IOException.
        return decryptPrivateKey(data, password);
    }

    /**
     * Reads the encoded private key: from the old key file if old profiles are
     * forced, the hardcoded key otherwise.
     * 
     * @param path
     *            directory of the key file
     * @param name
     *            name of the key file, without extension
     * @param password
     *            password to decrypt the file
     * @return Encoded private key, ready to use with a <code>KeyFactory</code>
     */
    static public byte[] getPrivateKeyBytesFromFile(final String path, final String name, String password)
            throws IOException, EncryptionException, NoSuchAlgorithmException, KeyException {

        // Unless old profiles are forced, path, name and password are ignored.
        if (thisLorratecApplication.isForceOldProfles()) {
            return getOldPrivateKeyBytesFromFile(path, name, password);
        }

        LOGGER.info(new StringBuilder().append("Using new hardcoded private key instead of [").append(path).append("][").append(name).append("]").toString());
        // Returns the shared static array itself, so a caller writing into it changes what every
        // later call receives.
        return HARDCODED_PRIVATEKEY;
    }

    /**
     * Writes the private key to its key file.
     * 
     * @param path
     *            directory of the key file
     * @param name
     *            name of the key file, without extension
     * @param privateKey
     *            private bytes from SecurityCodec
     */
    static public void savePrivateKeyToFile(final String path, final String name, byte[] privateKey) throws IOException {
        FileOutputStream out = null;
        try {
            // Creates the file or truncates an existing one.
            out = new FileOutputStream(getPrivateKeyFilename(path, name));
            out.write(privateKey, 0, privateKey.length);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Reached by a null privateKey; the cause is not kept.
            throw new RuntimeException("Error writing private key to file!");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    /**
     * @param path
     *            directory of the key file
     * @param name
     *            name of the key file, without extension
     * @return the filename of the private key
     */
    private static String getPrivateKeyFilename(final String path, final String name) {
        // path "/data" and name "agent" give "/data/agent.key" on Unix; a trailing separator in
        // path is doubled.
        return new StringBuilder().append(path).append(File.separator).append(name).append(".key").toString();
    }

    /**
     * Parses the embedded bytes on every call; InvalidKeySpecException means they are not a PKCS#8
     * RSA key.
     */
    public static PrivateKey getHardCodedPrivateKey() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(HARDCODED_PRIVATEKEY);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }
}
