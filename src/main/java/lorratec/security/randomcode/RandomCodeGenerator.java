package lorratec.security.randomcode;

import java.security.SecureRandom;

/**
 * Generates the random codes given to people outside the hospital (such as the external access
 * code of a study): drawn with a secure random generator from upper case letters and digits, the
 * look-alike characters (0/O, 1/I/L) left out so that the code can be typed from paper.
 */
public class RandomCodeGenerator {

	/**
	 * 31 characters, so a code of 12 characters has 31^12 possible values.
	 */
	private static final char[] ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ".toCharArray();

	/** A grouped code has a dash every GROUP_SIZE characters. */
	private static final int GROUP_SIZE = 4;

	private static final char GROUP_SEPARATOR = '-';

	private static final RandomCodeGenerator INSTANCE = new RandomCodeGenerator();

	private final SecureRandom random = new SecureRandom();

	private RandomCodeGenerator() {
	}

	public static RandomCodeGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * @param size the number of code characters (separators not counted)
	 * @param grouped true to split the code in groups of four characters separated by dashes
	 */
	public synchronized String generateRandomCode(int size, boolean grouped) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			// A separator goes before characters 4, 8 and so on. A grouped size of 10 gives
			// XXXX-XXXX-XX, 12 characters long. A size of zero or less gives an empty string.
			if (grouped && i > 0 && i % GROUP_SIZE == 0) {
				sb.append(GROUP_SEPARATOR);
			}
			sb.append(ALPHABET[random.nextInt(ALPHABET.length)]);
		}
		return sb.toString();
	}
}
