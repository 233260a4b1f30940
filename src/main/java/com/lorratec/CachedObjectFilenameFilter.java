package com.lorratec;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files where a cache of objects is saved (JSON files).
 */
public class CachedObjectFilenameFilter implements FilenameFilter {

	private static final String FILENAME_EXTENSION = ".json";

	/**
	 * @return the extension of the cache files, with its dot.
	 */
	public String getFilenameExtension() {
		return FILENAME_EXTENSION;
	}

	@Override
	public boolean accept(final File dir, final String name) {
		// The name is lower-cased before the check, so "DATA.JSON" is accepted as well as
		// "data.json"; a null name is refused.
		return name != null && name.toLowerCase().endsWith(getFilenameExtension());
	}
}
