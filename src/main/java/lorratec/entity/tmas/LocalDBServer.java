/*
 * Keeps the root folders of files waiting to be sent and saves or restores them in one file with
 * Java object serialization. writeOnDisk stores the root count followed by each Folder object, and
 * loadFromDisk reads them back in that order. Each loaded folder goes into this object's sorted
 * list and into the FolderManager singleton. Removal and name lookup walk the root folders and
 * hand sub-folder work to each Folder.
 */
package lorratec.entity.tmas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.memo;

/**
 * This is the main Class of the local database. All unsent, compressed or uncompressed files which are waiting to be sent are described here.
 * The folders are persisted to disk with writeOnDisk and restored with loadFromDisk.
 */
public class LocalDBServer implements ASDBMain {

	/**
	 * Root folders of the local database
	 */
	Vector<Folder> mainFolders = null;

	public LocalDBServer() {
		mainFolders = new Vector<Folder>();
	}

	/** Not supported; always returns false. */
	public boolean addThisFolder(Folder f){
		return false;
	}
	/**
	 * Compares each root by equals, then asks it to remove toDelete from its sub-folders. Returns
	 * true at the first success and false when no tree held the folder.
	 */
	public boolean removeThisFolder(Folder toDelete){
		Folder f = null;
		for (int i=0; i<mainFolders.size(); i++){
			f = mainFolders.elementAt(i);
			if(f.equals(toDelete)){
				mainFolders.removeElementAt(i);
				return true;
			} else if(f.removeSubFolder(toDelete))
				return true;
		}
		return false;
	}


	/**
	 * Returns the list of the first level folders
	 * @return the root folders
	 */
	public Vector<Folder> getRootFolders() {
		return mainFolders;
	}

	public void dump(){
		dumpThisStage("",mainFolders);
	}
	/**
	 * Recurses through the tree, adding the index and a dot to the prefix at each level, so the
	 * second child of the first root is visited with "0.1.". Leaf folders loop over their rough
	 * infos but print nothing.
	 */
	public void dumpThisStage(String pre, Vector<Folder> folders){
		for (int i=0; i<folders.size(); i++){
			if(!folders.elementAt(i).getRefFolder().isEmpty()){
				dumpThisStage(pre + i + ".", folders.elementAt(i).getRefFolder());
			} else {

				Vector<RoughInfo> tr = folders.elementAt(i).getRoughInfoVector();
				for(int u=0;u<tr.size();u++){
					// nothing is printed for rough infos
				}
			}
		}
	}

	/**
	 * Overwrites filename with an int count followed by each root Folder object. The count must
	 * come first because loadFromDisk reads exactly that many objects. On failure the error is
	 * logged, false is returned, and any partly written file stays.
	 */
	public boolean writeOnDisk(String filename) {
		FileOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new FileOutputStream(filename);
			oos = new ObjectOutputStream(out);
			oos.writeInt(mainFolders.size());
			Folder f = null;
			for (int i=0; i<mainFolders.size(); i++){
				f=mainFolders.elementAt(i);
				oos.writeObject(f);
			}
			oos.close();
			out.close();
			return true;
		} catch(Exception e) {
			System_Out_Display.addSaveError("LocalDBServer : enable to write on disk " + filename + " " + e.toString());
			System.out.println("LocalDBServer : enable to write on disk " + filename + " " + e.toString());
			try {
				if(oos!=null)
					oos.close();
			} catch(Exception e1) {
			}
			return false;
		}
	}

	public boolean loadFromDisk(String filename) {
		ObjectInputStream oos = null;
		memo m = null;
		// In a graphical application a progress dialog shows "i / total" and is disposed before
		// every return.
		if(thisLorratecApplication.isGraphical()) {
			m = new memo(Language.translate("Loading the database") + " ...", Language.translate("Loading"), Language.translate("Initialisation"));
			m.setVisible(true);
		}
		try {
			File fe = new File(filename);
			// A missing file returns false and leaves both folder lists unchanged.
			if(!fe.exists()) {
				if(m!=null) {
					m.dispose();
					m=null;
				}
				return false;
			}
			FileInputStream out = new SentinelFileInputStream(filename);
			oos = new ObjectInputStream(out);
			int total = oos.readInt();
			Folder f = null;
			for (int i=0; i<total; i++){
				if(m!=null)
					m.setSecondPart((i+1)+" / "+total);
				f = new Folder();
				f = (Folder)oos.readObject();
				// Both lists receive the same Folder object. Folders read before an exception stay
				// added even though the method returns false.
				addFolder(f);
				FolderManager.getInstance().addFolder(f);
			}
			oos.close();
			out.close();
		} catch(Exception e) {
			System_Out_Display.addSaveError("LocalDBServer : enable to load on disk " + filename + " " + e.toString());
			try {
				if(oos!=null)
					oos.close();
			} catch(Exception e1) {
			}
			if(m!=null) {
				m.dispose();
				m=null;
			}
			return false;
		}
		if(m!=null) {
			m.dispose();
			m=null;
		}
		return true;
	}

	public void addFolder(Folder f){
		// The comparator is FolderManager.folderSorter, which is only assigned by the
		// FolderManager constructor.
		VectorUtilities.addInSortedVector(mainFolders, f, FolderManager.folderSorter);
	}
	public Folder findFolder(String name){
		for (int i=0; i<mainFolders.size(); i++){
			Folder f = mainFolders.elementAt(i);
			if((f!=null)&&(f.folderNameCorrespondsTo(name)))
				return f;
			else {
				Folder f2 = f.findSubFolder(name);
				if (f2 != null)
					return f2;
			}
		}
		return null;
	}
}
