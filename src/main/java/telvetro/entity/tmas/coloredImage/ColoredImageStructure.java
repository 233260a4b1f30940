package telvetro.entity.tmas.coloredImage;

import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderInfo;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.Structure;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.util.System_Out_Display;

public class ColoredImageStructure extends Structure {
	static final String creatorExtensionName = "telvetro.entity.tmas.coloredImage.CreateADocument";

	public ColoredImageStructure() {
		matching = new Vector();
		levelDescVect = new Vector();
	}

	// returns the rough info if this structure can handle the file, null otherwise
	@Override
	public RoughInfo testAndCreate(String file) {
		ColoredImageRoughInfo df;
		RoughInfo ri;

		try {
			// A null extension accepts any file here, but isMatching below then throws and the
			// file is rejected.
			if ((extension != null)
					&& (!file.trim().toLowerCase().endsWith(extension.trim().toLowerCase()))) {
				return null;
			}
			df = new ColoredImageRoughInfo(file);
			if (!isMatching(df))
				return null;
			ri = (ColoredImageRoughInfo) (createRoughInfoAndFolder(df));
		}

		catch (Exception e) {
			return null;
		}
		return ri;
	} // testAndCreate

	public boolean isMatching(ColoredImageRoughInfo df) {
		String realName = df.getRealName();

		try {
			if (!realName.toLowerCase().trim().endsWith(extension.toLowerCase().trim()))
				return false;
			return true; // ok so far
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param file, path to the requested file to create rough info from
	 *
	 * @return the corresponding new rough if it can be created, or null
	 */
	public RoughInfo createRoughInfo(String file) {
		RoughInfo ri = null;
		try {
			ri = new ColoredImageRoughInfo(file);
		} catch (Exception e) {
			System_Out_Display.addSaveError("ColoredImageStructure : Exception in createRoughInfo "
					+ e.toString());
		}
		return ri;
	}

	/**
	 * @param ri RoughInfo to store
	 * @param Folders Vector of Folder objects, managed by Dicom transport agency
	 * @param asdb ASDB (local db server) on which to apply changes on Folders
	 * @return true if success, false in other case
	 */
	@Override
	public boolean createHierarchy(RoughInfo ri, Vector Folders, ASDBMain asdb) {
		return createHierarchyHelper(this, ri, Folders, asdb);
	}

	/**
	 * Helper method which can be used by any sub class
	 *
	 * @param structure Structure to use
	 * @param ri RoughInfo to store
	 * @param Folders Vector made of Folder objects
	 * @param asdb ASDB (local db server) on which to apply changes on Folders
	 * @return true if success, false in other case
	 */
	public static boolean createHierarchyHelper(Structure structure, RoughInfo ri, Vector Folders,
			ASDBMain asdb) {
		int i, j;
		// Walks the folder tree one level per folder description entry, descending into existing
		// folders by name and creating missing ones.
		Vector current = Folders;
		boolean res = false;
		Folder lastFolder = null;
		int status = 0;

		for (i = 0; i < ri.getFolderDescription().size(); i++) {
			res = false;
			for (j = 0; j < current.size(); j++) {
				status = ((Folder) (current.elementAt(j))).getFolderInfo().getStatus();
				// folders with status 4 or 7 are skipped
				if ((status != 4)
						& (status != 7))
					if (ri.getFolderDescription().elementAt(i).compareTo(((Folder) (current.elementAt(j))).getFolderInfo().getName()) == 0) {
						res = true;
						// An empty matched folder stays the parent while current still points to
						// the level being searched.
						if (!((Folder) (current.elementAt(j))).getRefFolder().isEmpty()) {
							lastFolder = (Folder) (current.elementAt(j));
							current = (((Folder) (current.elementAt(j))).getRefFolder());
						}
						else
							lastFolder = (Folder) (current.elementAt(j));
						break;
					} // if
			} // for j

			if (!res) { // cannot found the good folder in actual ctx, create it
				Folder tem = new Folder();
				// Level numbers are zero-based for FolderInfo but the structure type is looked up
				// with level i + 1.
				FolderInfo fi = new FolderInfo(i, structure.getStructureTypeForThisLevel(i + 1),
						ri.getFolderDescription().elementAt(i));

				tem.setFolderInfo(fi);
				if (lastFolder != null) {
					lastFolder.addASubFolder(tem);
				} else {
					asdb.addFolder(tem); // a new folder at the root level
				}
				current = tem.getRefFolder();
				lastFolder = tem;
				if (fi.getStructureType() == 0)
					structure.createTheFolderManager(ri, tem);
				if (fi.getStructureType() == 1)
					structure.createTheElementContext(ri, tem);
			}
		}

		// An empty folder description leaves lastFolder null and throws here.
		System_Out_Display.addMsg("sunrasterStr.createH insert in the folder " + ri.toString()
				+ " " + lastFolder.toString());
		lastFolder.setCreatorExtension(creatorExtensionName);
		lastFolder.addARoughInfo(ri);
		lastFolder.isReadyToGo();

		return true;
	}

	@Override
	public boolean setLevel(String name) {
		StringTokenizer st = new StringTokenizer(name, "\t");
		LevelDescriptor ld = new LevelDescriptor();

		if (st.nextToken().trim().compareTo("LEVEL") != 0) {
			System_Out_Display.addSaveError("ColoredImageStructure error level : Error in receiver coding " + name);
			return false;
		}
		try {
			// Expected tab-separated fields: LEVEL, number, status, type, then optional pre, post
			// and convert, which default to "".
			ld.setLevel(Integer.valueOf(st.nextToken()));
			// maxLevel tracks the highest level read, whatever order the lines come in.
			maxLevel = java.lang.Math.max(ld.getLevel(), maxLevel);
			setTheStatus(ld.getLevel(), st.nextToken());
			ld.setType(st.nextToken());
			if (st.hasMoreTokens())
				ld.setPre(st.nextToken());
			else
				ld.setPre("");
			if (st.hasMoreTokens())
				ld.setPost(st.nextToken());
			else
				ld.setPost("");
			if (st.hasMoreTokens())
				ld.setConvert(st.nextToken());
			else
				ld.setConvert("");
			levelDescVect.addElement(ld);
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError("ColoredImageStructure error level end : Error in receiver coding " + name);
			return false;
		}
	}

}
