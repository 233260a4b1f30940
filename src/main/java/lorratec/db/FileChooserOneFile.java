package lorratec.db;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * An extension of the default file-chooser.
 * asks for a file, with one extension to pick files up from
 * 
 */
public class FileChooserOneFile extends JFileChooser
{
	private Component parentFrame;

	/**
	 *
	 * @param parent - the parent window
	 * @param directory - default directory
	 * @param extension - extension of files to be picked up (e.g. ".xml")
	 */
	public FileChooserOneFile(Component parent, File directory, final String extension)
	{
		super(directory);
		this.parentFrame = parent;
		setFileSelectionMode(FILES_ONLY);

		FileFilter filter = new javax.swing.filechooser.FileFilter()
			{
				@Override
				public String getDescription() {return "*"+extension;}
				@Override
				public boolean accept(File f)
				{
					// Directories are always accepted so the user can navigate. The path is
					// lower-cased before the test, so ".xml" matches "A.XML", while an extension
					// containing upper case matches nothing.
					return f.isDirectory() ||
						   (f.getPath().toLowerCase().endsWith(extension) && f.exists() && f.isFile());
				}
			};
		// This filter is added next to the default all-files filter, which stays selectable.
		addChoosableFileFilter(filter);
	}
	
	/**
	 * Open a dialog and return the selected file
	 * Returns null if the user did not approve a selection
	 * @return the selected file
	 */
	public File open() 
	{
		// Any result other than approve, such as cancel or an error, gives null.
		int returnVal = showDialog(parentFrame,"Open");
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			return  getSelectedFile();
		} 
		// return null if cancelled
		return null;
	}	
}
