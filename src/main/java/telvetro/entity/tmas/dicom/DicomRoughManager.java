/*
 * Extension that looks up a hierarchy for each name in a list of file names. On the first execute
 * it scans the localCtxFiles directory. It registers each .dicom.structure, .dicom.docctx and
 * .dicom.elctx file with the matching singleton manager. Each file name is then passed to
 * StructureManager.findHierarchy, with a progress dialog in graphical mode.
 */
package telvetro.entity.tmas.dicom;

import java.io.File;
import java.util.Vector;

import lorratec.entity.tmas.DocCtxManager;
import lorratec.entity.tmas.ElementCtxManager;
import lorratec.entity.tmas.StructureManager;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.entity.tmas.interfaces.NewRoughHandler;
import lorratec.entity.tmas.tmas;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.memo;

import telvetro.entity.tmas.bundle.AbstractRoughManager;

/**
 * Le dicomRoughManager traite un vecteur de String, qui sont des noms de fichiers,
 * en cherchant pour chacun la hiérarchie correspondante.
 */
public class DicomRoughManager extends AbstractRoughManager implements NewRoughHandler, Extension
{

	String index=null;
	/**
	 * Static, so the loading happens once per class, not per instance. It is cleared only after
	 * all three loaders return, so a throw leaves it true and the next execute loads again.
	 */
	static boolean firstTime=true;
				
	/**
	 * @see lorratec.extension.Extension#execute(Object)
	 * @param command is the Vector of Strings (filenames) that have to be
	 * parsed
	 * @return null 
	 */
	public Object execute(Object command)
	{
		if (firstTime)
			init(null);
		// command must be a Vector of String file names; any other type fails the cast.
		handleThisFile(tmas.getLocalDBServer(),(Vector)command);
		return null;
	}

	/**
	 * @see lorratec.extension.Extension#init(String [])
	 */
	public boolean init(String[] args) 
	{
		loadTheStructure();
		loadTheDocCtx();
		loadTheElementCtx();
		firstTime=false;
		// Returns false whatever the loaders did.
		return false;
	}

	public boolean loadTheStructure()
	{
		String path;
		
		path = (thisLorratecApplication.getProperties("localCtxFiles"));
		File f = new File(path);
		// File.list returns null when the path is not a readable directory; that case is treated
		// like an empty directory.
		String[] dir1 = f.list();	
		if (dir1 == null)
			return true;
		if (dir1.length==0)
			return true;

		for (String aDir1 : dir1) {
			// Only the name suffix selects a file, and each match gets a fresh instance loaded
			// from its full path.
			if (aDir1.endsWith(".dicom.structure")) {
				DicomStructure ds = new DicomStructure();
				ds.loadFromFile(path + File.separator + aDir1);
				StructureManager.getInstance().addStructure(ds);
			}
		}

		return true;
	}

	public boolean loadTheDocCtx() {
		String path = (thisLorratecApplication.getProperties("localCtxFiles"));
		File f = new File(path);
		String[] dir1 = f.list();
		if (dir1 == null)
			return true;
		if (dir1.length == 0)
			return true;

		for (String aDir1 : dir1) {
			if (aDir1.endsWith(".dicom.docctx")) {
				DicomDocCtx ds = new DicomDocCtx();
				ds.loadFromFile(path + File.separator + aDir1);
				DocCtxManager.getInstance().addDocCtx(ds);
			}
		}
		return true;
	}

	public boolean loadTheElementCtx() {
		String path = (thisLorratecApplication.getProperties("localCtxFiles"));
		File f = new File(path);
		String[] dir1 = f.list();
		if (dir1 == null)
			return true;
		if (dir1.length == 0)
			return true;

		for (String aDir1 : dir1) {
			if (aDir1.endsWith(".dicom.elctx")) {
				DicomElementCtx ds = new DicomElementCtx();
				ds.loadFromFile(path + File.separator + aDir1);
				ElementCtxManager.getInstance().addElementCtx(ds);
			}
		}
		return true;
	}

	public Vector handleThisFile(ASDBMain asb, Vector filename) {

		memo m = null;
		try {
			if (thisLorratecApplication.isGraphical()) {
				m = new memo(Language.translate("Reading DICOM images") + " ...",
						Language.translate("Analysing"),
						Language.translate("Initialisation"));
				m.setVisible(true);
			}
			for (int i = 0; i < filename.size(); i++) {

				if (thisLorratecApplication.isGraphical())
					m.setSecondPart((i + 1) + " / " + filename.size());
				if (StructureManager.getInstance().findHierarchy(asb, (String)filename.elementAt(i))!=null) {
				}
			}
		} finally {
			// The dispose sits in finally, so the dialog closes even if a lookup throws.
			if (m != null)
				m.dispose();
		}
		// A new empty Vector is returned regardless of what was found.
		return new Vector();
	}
}
