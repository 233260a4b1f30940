package com.lorratec.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and hashing helpers.
 */
public final class CryptoUtils {

	private static final String AES = "AES";

	private static final String AES_CBC = "AES/CBC/PKCS5Padding";

	private static final String SHA1 = "SHA-1";

	private CryptoUtils() {
	}

	/**
	 * @param keyBytes the key bytes (16, 24 or 32 bytes for AES; any length for HMAC signatures)
	 * @return a secret key holding these bytes
	 */
	public static Key createAesKeyFromBytes(final byte[] keyBytes) {
		// SecretKeySpec does not check AES key lengths; a 20-byte key fails only at Cipher.init,
		// as CryptoException.
		return new SecretKeySpec(keyBytes, AES);
	}

	/**
	 * Encrypts a text (as UTF-8) with AES in CBC mode and PKCS5 padding.
	 *
	 * @param iv the 16 bytes initialisation vector
	 * @param key the AES key
	 * @param data the text to encrypt
	 * @return the encrypted bytes
	 * @throws CryptoException when the key or the vector is not valid
	 */
	public static byte[] encryptAesCbc(final byte[] iv, final Key key, final String data) throws CryptoException {
		// PKCS5 padding always adds 1 to 16 bytes: 20 UTF-8 bytes give 32 encrypted bytes, and 16
		// also give 32.
		return aesCbc(Cipher.ENCRYPT_MODE, iv, key, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decrypts bytes encrypted by {@link #encryptAesCbc(byte[], Key, String)}.
	 *
	 * @param iv the 16 bytes initialisation vector used to encrypt
	 * @param key the AES key used to encrypt
	 * @param data the encrypted bytes
	 * @return the decrypted bytes
	 * @throws CryptoException when the key is wrong or the data damaged
	 */
	public static byte[] decryptAesCbc(final byte[] iv, final Key key, final byte[] data) throws CryptoException {
		return aesCbc(Cipher.DECRYPT_MODE, iv, key, data);
	}

	private static byte[] aesCbc(final int mode, final byte[] iv, final Key key, final byte[] data)
			throws CryptoException {
		try {
			// A Cipher per call, since Cipher instances are not safe to share between threads.
			final Cipher cipher = Cipher.getInstance(AES_CBC);
			// A vector that is not 16 bytes long fails here, as CryptoException.
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (final GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
		}
	}

	/**
	 * @param value the text to hash
	 * @param salt the salt added before the text
	 * @return the SHA-1 of salt + value (UTF-8), in lower case hexadecimal
	 */
	public static String sha1WithSalt(final String value, final String salt) {
		try {
			final MessageDigest digest = MessageDigest.getInstance(SHA1);
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			final byte[] hash = digest.digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder(hash.length * 2);
			for (final byte b : hash) {
				// The mask drops sign extension: byte -1 (0xFF) shifted gives -1, masked gives 15,
				// printed "ff"; 20 bytes make 40 characters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (final NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected.
			throw new IllegalStateException("SHA-1 is not available", e);
		}
	}
}
