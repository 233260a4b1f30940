/*
 * Lets the user pick any folder to act as a removable drive. askForRemovableDrive opens a chooser
 * that accepts only directories and starts in the system default directory, or in /Volumes on
 * macOS. It wraps the chosen path in a DriveInfo with the system display name, the type
 * description and, when the lookup works, the icon. The lifecycle methods hold only an index: init
 * and finish return false, while loadExtension and setIndex return true.
 */
package telvetro.util.drive_manager;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.DriveInfo;
import lorratec.util.IDriveManager;
import lorratec.util.Language;

/**
 * Gives a filechooser to select any folder. 
 */
public class DefaultDriveManager implements IDriveManager {

	/*
	 * (non-Javadoc)
	 * @see lorratec.util.IDriveManager#askForRemovableDrive(java.awt.Frame)
	 */
	public DriveInfo askForRemovableDrive(Frame owner) {
		File directory = FileSystemView.getFileSystemView().getDefaultDirectory();
		if(thisLorratecApplication.isMacOsX()) { directory = new File("/Volumes"); }

		// Null when the user cancels or closes the chooser, and the method then returns null with
		// no DriveInfo built.
		File newFile = openFileDialog(directory, owner);

		if (newFile == null) {
			return null;
		}

		String path = newFile.getAbsolutePath();
		DriveInfo driveInfo = new DriveInfo( path, this );

		// The display name and type description come from a file object that the FileSystemView
		// creates for the chosen absolute path.
		FileSystemView fileSystemView = FileSystemView.getFileSystemView();
		File file = fileSystemView.createFileObject(path);
		driveInfo.setSystemDisplayName(fileSystemView.getSystemDisplayName(file));
		driveInfo.setSystemTypeDescription(fileSystemView.getSystemTypeDescription(file));
		try{// the system icon lookup may fail with a NullPointerException
			driveInfo.setSystemIcon(FileSystemView.getFileSystemView().getSystemIcon(file));
		}
		catch(NullPointerException e){}

		return driveInfo;


	}

	/* (non-Javadoc)
	 * @see lorratec.util.IDriveManager#execute(java.lang.Object)
	 */
	public Object execute(Object command) {
		// DriveManager has no commands to get executed.
		return null;
	}

	/* (non-Javadoc)
	 * @see lorratec.util.IDriveManager#finish()
	 */
	public boolean finish() {
		// Nothing to finish here.
		return false;
	}

	/* (non-Javadoc)
	 * @see lorratec.util.IDriveManager#getIndex()
	 */
	public String getIndex() {
		return index;
	}

	/* (non-Javadoc)
	 * @see lorratec.util.IDriveManager#init(java.lang.String[])
	 */
	public boolean init(String[] args) {
		return false;
	}

	/* (non-Javadoc)
	 * @see lorratec.util.IDriveManager#loadExtension(java.util.Map)
	 */
	public boolean loadExtension(Map<String, String> args) {
		return true;
	}

	/* (non-Javadoc)
	 * @see lorratec.util.IDriveManager#setIndex(java.lang.String)
	 */
	public boolean setIndex(String index) {
		this.index = index;
		return true;
	}

	private String index;

	/**
	 * Returns the chosen directory only when the dialog ends with APPROVE_OPTION; a cancel or an
	 * error gives null.
	 */
	private static File openFileDialog( File currentValue, Component parent ) {
		JFileChooser fd = new JFileChooser(currentValue);
		fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The button label is run through Language.translate, so it follows the current language.
		int returnVal = fd.showDialog( parent, Language.translate("Select") );
		if( returnVal == JFileChooser.APPROVE_OPTION )
			return fd.getSelectedFile();
		return null;
	}
} // class DefaultDriveManager
