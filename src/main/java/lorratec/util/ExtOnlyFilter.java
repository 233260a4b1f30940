package lorratec.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Accepts only the files whose name ends with the given extension (".header" for example),
 * whatever the case.
 */
public class ExtOnlyFilter implements FilenameFilter, FileFilter {

	private final String extension;

	public ExtOnlyFilter(String extension) {
		// A null extension matches every name.
		this.extension = (extension == null) ? "" : extension.toLowerCase();
	}

	@Override
	public boolean accept(File dir, String name) {
		// Both sides are lowered, so ".HEADER" and ".header" match.
		return name != null && name.toLowerCase().endsWith(extension);
	}

	@Override
	public boolean accept(File file) {
		return accept(file.getParentFile(), file.getName());
	}
}
