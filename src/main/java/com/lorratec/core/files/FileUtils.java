package com.lorratec.core.files;

import java.io.File;
import java.util.UUID;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Gives a file name that no file of the directory has: the base name with the extension, or
	 * else the base name followed by "_1", "_2"... and the extension.
	 *
	 * @param directory the directory
	 * @param baseName the name without extension
	 * @param extension the extension with its dot, e.g. ".audit"
	 * @return the free file name (without directory)
	 */
	public static String getIncrementalFilename(final String directory, final String baseName, final String extension) {
		String name = baseName + extension;
		int index = 1;
		// The name is free only at the time of the check; the file is not created here. With
		// "a.audit" and "a_1.audit" taken, gives "a_2.audit".
		while (new File(directory, name).exists()) {
			name = baseName + "_" + index + extension;
			index++;
		}
		return name;
	}

	/**
	 * Makes a file name that is unique without looking at any directory: the prefix, the infix and
	 * a random UUID, joined with '_', followed by the extension.
	 *
	 * @param prefix the start of the name, may be null
	 * @param infix a text put between the prefix and the UUID, may be null
	 * @param extension the extension, with or without its dot, may be null
	 * @return the file name
	 */
	public static String getUniqueFilename(final String prefix, final String infix, final String extension) {
		final StringBuilder name = new StringBuilder();
		// Empty parts count as absent; prefix "scan", no infix and extension "dcm" give
		// "scan_<uuid>.dcm".
		if (prefix != null && !prefix.isEmpty()) {
			name.append(prefix).append('_');
		}
		if (infix != null && !infix.isEmpty()) {
			name.append(infix).append('_');
		}
		name.append(UUID.randomUUID());
		if (extension != null && !extension.isEmpty()) {
			// A missing dot is added, so "dcm" and ".dcm" give the same name.
			if (!extension.startsWith(".")) {
				name.append('.');
			}
			name.append(extension);
		}
		return name.toString();
	}
}
