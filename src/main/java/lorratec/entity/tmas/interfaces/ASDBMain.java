/*
 * Declares listing root folders and adding or removing a Folder.
 */
package lorratec.entity.tmas.interfaces;

import java.util.Vector;

import lorratec.entity.tmas.Folder;

public interface ASDBMain {

	public boolean removeThisFolder(Folder fol);

	public Vector getRootFolders();

	public void addFolder(Folder fol);

}
