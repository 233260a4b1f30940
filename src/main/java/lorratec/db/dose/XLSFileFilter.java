package lorratec.db.dose;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter for the JFileChooser that accepts directories and writable files.
 */
class XLSFileFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		// Files that cannot be written are hidden. The extension is never checked, despite the
		// description.
		if(f.isFile() && f.canWrite())
			return true;
		return false;
	}

	/**
	 * The data description
	 */
	public String getDescription() {
		// The description is all the chooser shows. It does not limit which files are accepted.
		return "*.xls";
	}

} // end class XLSFileFilter
