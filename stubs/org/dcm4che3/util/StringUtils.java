/*
 * Stand-in for dcm4che3 (org.dcm4che3.util.StringUtils), the DICOM toolkit that no registry serves
 * here: the string splitting the project calls.
 */
package org.dcm4che3.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Splits at every delimiter, keeping empty parts: "a,,b" gives "a", "", "b"; "" gives one
	 * empty part.
	 */
	public static String[] split(String s, char delim) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(delim); i >= 0; i = s.indexOf(delim, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
}
