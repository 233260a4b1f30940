package lorratec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The dictionary between the names of the properties of the data model and their numeric codes.
 * A property is read by the path of the codes of its names, for example "study.patient.name" is
 * {1, 106, 101}. The table is read from correspondancies.txt beside this class, one "name=code" a
 * line; a code may have several names, the first one listed being the name of the code. Names
 * are matched ignoring the case.
 */
public class CorrespondanciesCommon {

	/** Codes below this one are the top-level objects a path starts with (1 study, 2 media, 3 dicom file). */
	private static final int FIRST_FIELD_CODE = 100;

	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final Map<String, Integer> CODES = new HashMap<String, Integer>();
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

	static {
		// A missing or unreadable table fails class initialization, so every later use of the
		// class fails too. A code that is not a decimal integer does the same through
		// NumberFormatException.
		try (InputStream in = CorrespondanciesCommon.class.getResourceAsStream("correspondancies.txt")) {
			if (in == null) {
				throw new IllegalStateException("correspondancies.txt is missing beside CorrespondanciesCommon");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				int equal = line.indexOf('=');
				// Lines without '=' are skipped.
				if (equal < 0) {
					continue;
				}
				String name = line.substring(0, equal).trim().toLowerCase(Locale.ROOT);
				Integer code = Integer.valueOf(line.substring(equal + 1).trim());
				CODES.put(name, code);
				// putIfAbsent keeps the first name listed for a code as its name. A name listed
				// twice maps to its last code through put above.
				NAMES.putIfAbsent(code, name);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read correspondancies.txt", e);
		}
	}

	/**
	 * @param code the code of a property
	 * @return the lower-case name of the code, null if the code has none
	 */
	public static String getTypeName(int code) {
		return NAMES.get(code);
	}

	/**
	 * @param codes a path of codes
	 * @return the names of the codes joined by dots (for example "study.patient.name"), null if a
	 *         code has no name
	 */
	public static String getTypeName(int[] codes) {
		if (codes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int code : codes) {
			String name = getTypeName(code);
			if (name == null) {
				return null;
			}
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * @param name the name of a property, the case being ignored
	 * @return its code
	 * @throws IllegalArgumentException if the name is not known
	 */
	public static int getIdFromProperty(String name) throws IllegalArgumentException {
		// Lower-cased with Locale.ROOT so that matching does not depend on the default locale.
		Integer code = name == null ? null : CODES.get(name.trim().toLowerCase(Locale.ROOT));
		if (code == null) {
			throw new IllegalArgumentException("CorrespondanciesCommon.getIdFromProperty: unknown property name [" + name + "]");
		}
		return code;
	}

	/**
	 * Reads a dotted path of names into its path of codes. A part written as a number (such as the
	 * group and element "0x0028.0x0101" of a DICOM header field) is taken as the code itself.
	 *
	 * @param property the path, for example "study.patient.name" or "patient.birthdate.date"
	 * @param defaultStarting the code put in front of the path when its first name is not a
	 *            top-level object (for example 1 turns "modality" into {1, 111}, 106 turns "name"
	 *            into {106, 101}); 0 or less for none
	 * @return the path of codes, null if the path is empty or has an unknown name
	 */
	public static int[] getCompleteIDFromProperty(String property, int defaultStarting) {
		if (property == null || property.trim().isEmpty()) {
			return null;
		}
		// Limit -1 keeps empty parts, so "study..name" or a trailing dot gives null below instead
		// of being silently shortened.
		String[] names = property.trim().split("\\.", -1);
		int[] codes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			if (name.isEmpty()) {
				return null;
			}
			// A leading digit means a number: Integer.decode reads "0x0028" as 40 and "257" as
			// 257; "0xZZ" gives null.
			if (Character.isDigit(name.charAt(0))) {
				try {
					codes[i] = Integer.decode(name);
				} catch (NumberFormatException e) {
					return null;
				}
			} else {
				Integer code = CODES.get(name.toLowerCase(Locale.ROOT));
				if (code == null) {
					return null;
				}
				codes[i] = code;
			}
		}
		// A numeric first part below 100, such as 0x0028 (40), also counts as a top-level object
		// and gets no prefix.
		if (defaultStarting <= 0 || codes[0] == defaultStarting || codes[0] < FIRST_FIELD_CODE) {
			return codes;
		}
		// With defaultStarting 1, {111} becomes {1, 111}.
		int[] result = new int[codes.length + 1];
		result[0] = defaultStarting;
		System.arraycopy(codes, 0, result, 1, codes.length);
		return result;
	}
}
