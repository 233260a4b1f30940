/*
 * Computes hex-encoded message digests of files or streams with the JDK MessageDigest. The static
 * helpers pick SHA-1, MD5 or SHA-256 and delegate to digest. The File variant opens the file,
 * digests it as a stream and logs the size in megabytes and the elapsed seconds. Missing
 * algorithms and I/O errors are logged and rethrown as FileDigestorException.
 */
package lorratec.security;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.slf4j.Logger;

import lorratec.util.SentinelFileInputStream;

public class FileDigestor {

	public static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static String sha1Digest(final File file) throws FileDigestorException {
		return new FileDigestor().digest(file, "SHA-1");
	}

	/**
	 * Reads the stream to its end but leaves closing it to the caller.
	 */
	public static String sha1Digest(final InputStream file) throws FileDigestorException {
		return new FileDigestor().digest(file, "SHA-1");
	}

	public static String md5Digest(final InputStream file) throws FileDigestorException {
		return new FileDigestor().digest(file, "MD5");
	}

	public static String sha256Digest(final File file) throws FileDigestorException {
		return new FileDigestor().digest(file, "SHA-256");
	}

	public String digest(final File file, final String algo) throws FileDigestorException {
		final long start = System.currentTimeMillis();
		// try-with-resources closes the file even when hashing fails.
		try (final InputStream is = new SentinelFileInputStream(file)) {
			final String digest = digest(is, algo);
			final Long millis = System.currentTimeMillis() - start;
			// Example: 3145728 bytes log as 3 Mb, and 1234 ms log as 1.234 s.
			LOGGER.info(algo + " digest - " + file.getAbsolutePath() + " (file size: "
					+ new DecimalFormat("#.##").format(file.length() / 1024.0 / 1024.0) + "Mb)" + " took "
					+ String.format("%d.%03d s", millis / 1000, millis % 1000) + " to digest.");
			return digest;
		} catch (final IOException e) {
			LOGGER.error("Cannot find file: " + file + ": (" + e.getClass().getName() + ")"
					+ e.getMessage());
			throw new FileDigestorException(e);
		}
	}

	private String digest(final InputStream inputStream, final String algo) throws FileDigestorException {
		final int LEN = 2048;

		try {
			final MessageDigest md = MessageDigest.getInstance(algo);
			final DigestInputStream digestInputStream = new DigestInputStream(inputStream, md);
			digestInputStream.on(true);

			// update the digest
			final byte[] buffer = new byte[LEN];
			// Reading through the DigestInputStream feeds every byte to the digest; the buffer
			// content is thrown away, and the loop ends when read returns -1.
			while (digestInputStream.read(buffer, 0, LEN) > 0) {}

			final String digest = toHex(digestInputStream.getMessageDigest().digest());

			return digest;
		} catch (final NoSuchAlgorithmException nsae) {
			LOGGER.error("Cannot find algorithm: " + algo + ": (" + nsae.getClass().getName() + ")"
					+ nsae.getMessage());
			throw new FileDigestorException(nsae);
		} catch (final IOException ioe) {
			LOGGER.error("I/O exception occurred: " + ioe.getMessage());
			throw new FileDigestorException(ioe);
		}
	}

	/**
	 * Two lowercase hex characters per byte, high nibble first; for example 0x3F gives "3f", so a
	 * SHA-1 result becomes 40 characters.
	 */
	private static String toHex(final byte[] data) {
		final StringBuffer buffer = new StringBuffer();
		for (final byte aData: data) {
			// Masking with 0x0F drops the sign bits that widening a negative byte to int brings
			// in.
			int half = (aData >>> 4) & 0x0F;
			for (int h = 0; h < 2; h++) {
				if (0 <= half && half <= 9)
					buffer.append((char) ('0' + half));
				else
					buffer.append((char) ('a' + (half - 10)));
				half = aData & 0x0F;
			}
		}
		return buffer.toString();
	}

	/**
	 * Checked wrapper for algorithm lookup and I/O failures.
	 */
	public static class FileDigestorException extends Exception {

		public FileDigestorException(final Exception e) {
			super(e);
		}
	}
}
