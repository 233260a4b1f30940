package lorratec.util;

import java.awt.Frame;

import lorratec.extension.Extension;

/**
 * The extension giving access to the drives of the computer (CD/DVD, removable drives), loaded
 * under the name "lorratec.util.IDriveManager".
 */
public interface IDriveManager extends Extension {

	/**
	 * Lets the user choose a removable drive (or any folder).
	 *
	 * @return the chosen drive, null when the user cancels
	 */
	DriveInfo askForRemovableDrive(Frame owner);
}
