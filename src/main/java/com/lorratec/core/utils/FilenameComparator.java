package com.lorratec.core.utils;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders files by name, last name first: for names holding their date ("cache_2024-01-31_10-00-00")
 * the newest file comes first.
 */
public class FilenameComparator implements Comparator<File>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(final File first, final File second) {
		// Reversed, case-sensitive character order. Newest-first holds only when the dates are
		// zero-padded and sit at the same place in every name.
		return second.getName().compareTo(first.getName());
	}
}
