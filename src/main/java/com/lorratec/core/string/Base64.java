package com.lorratec.core.string;

/**
 * Base64 encoding (RFC 4648).
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param bytes the bytes to encode
	 * @param lineSeparated true to cut the text in lines of 76 characters (MIME), false for one line
	 * @return the Base64 text
	 */
	public static String encodeToString(final byte[] bytes, final boolean lineSeparated) {
		if (lineSeparated) {
			// The MIME encoder breaks lines with "\r\n", with no break after the last line. Both
			// encoders pad with '='.
			return java.util.Base64.getMimeEncoder().encodeToString(bytes);
		}
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
