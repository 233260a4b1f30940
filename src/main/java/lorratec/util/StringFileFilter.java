/*
 * Accepts a name when its last path component contains any of the given substrings.
 */
package lorratec.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * List file using a string filter
 */
public class StringFileFilter implements FilenameFilter {
	// to be used in combination with dir.listFiles(myFilter)
	String[] afn;

	public StringFileFilter(String[] fileFilter) {
		// A null list becomes a single empty string, which every name contains, so all names pass.
		if (fileFilter != null) {
			afn = new String[fileFilter.length];
			for (int i = 0; i < fileFilter.length; i++) {
				afn[i] = fileFilter[i];
			}
		} else
			afn = new String[] { "" };
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean isAccepted = false;
		String f = new File(name).getName();
		for (String filter : afn) {
			// An empty array accepts nothing and makes isEmpty true.
			isAccepted |= f.contains(filter);
		}
		return isAccepted;
	}

	public boolean isEmpty() {
		return afn.length == 0;
	}

}
