package com.lorratec.core.string;

/**
 * Hexadecimal texts.
 */
public final class HexStringUtils {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/** Number of bytes per line of {@link #byteArrayToFormattedHexString(byte[])}. */
	private static final int BYTES_PER_LINE = 16;

	private HexStringUtils() {
	}

	/**
	 * @param bytes the bytes
	 * @return two lower case digits per byte, e.g. "0a1f"
	 */
	public static String byteArraytoHexString(final byte[] bytes) {
		// bytes must not be null here, unlike in byteArrayToFormattedHexString.
		final StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (final byte b : bytes) {
			// Shifting a negative byte carries its sign bits along, and the mask drops them. The
			// byte 0xAF gives 'a' then 'f'.
			hex.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
		}
		return hex.toString();
	}

	/**
	 * @param bytes the bytes, may be null
	 * @return the bytes in upper case pairs separated by spaces, 16 per line, e.g. "0A 1F"; empty
	 *         for null
	 */
	public static String byteArrayToFormattedHexString(final byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		final StringBuilder hex = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				// The separator goes before every byte but the first, so there is no trailing
				// space. With 17 bytes, 16 pairs fill line one and 1 pair goes on line two.
				hex.append(i % BYTES_PER_LINE == 0 ? '\n' : ' ');
			}
			hex.append(Character.toUpperCase(DIGITS[(bytes[i] >> 4) & 0xF]))
					.append(Character.toUpperCase(DIGITS[bytes[i] & 0xF]));
		}
		return hex.toString();
	}

	/**
	 * @param value a number
	 * @param digits the number of digits
	 * @return the number in hexadecimal, padded with zeros to the number of digits (longer when it
	 *         does not fit)
	 */
	public static String integerToNDigitsHex(final int value, final int digits) {
		// Example: 255 with 4 digits gives "00ff". A negative value is always written as 8
		// two's-complement digits, so -1 gives "ffffffff".
		final StringBuilder hex = new StringBuilder(Integer.toHexString(value));
		while (hex.length() < digits) {
			hex.insert(0, '0');
		}
		return hex.toString();
	}

	/**
	 * @param text a text, may be null
	 * @return true when the text is a non-empty run of hexadecimal digits, with or without a "0x"
	 *         prefix
	 */
	public static boolean isHex(final String text) {
		if (text == null) {
			return false;
		}
		// Surrounding whitespace is ignored. A bare "0x" leaves no digits and gives false.
		String digits = text.trim();
		if (digits.startsWith("0x") || digits.startsWith("0X")) {
			digits = digits.substring(2);
		}
		if (digits.isEmpty()) {
			return false;
		}
		for (final char c : digits.toCharArray()) {
			if (Character.digit(c, 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
