package telvetro.entity.tmas.coloredImage;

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
import lorratec.util.System_Out_Display;

import telvetro.entity.tmas.bundle.AbstractRoughManager;

// this class is a mixture from creator manager and rough manager
// in addition to scan, the class is also able to handle orders

public class ColoredImageRoughManager extends AbstractRoughManager implements NewRoughHandler, Extension {
	String index = null;
	static boolean firstTime = true;

	@Override
	public Object execute(Object o) {
		// The first call loads the context files once; firstTime is shared by all instances.
		if (firstTime)
			init(null);
		return handleThisFile(tmas.getLocalDBServer(), (Vector) o);
	}

	@Override
	public boolean init(String[] args) {
		loadTheStructure();
		loadTheDocCtx();
		loadTheElementCtx();
		firstTime = false;
		return false; // No KeepAliveServer
	}

	/**
	 * charge les différentes structures des documents trouvées dans le répertoire de l'utilisateur
	 */
	@Override
	public boolean loadTheStructure() {
		ColoredImageStructure ds;

		String path = thisLorratecApplication.getProperties("localCtxFiles");
		File f = new File(path);
		// An invalid directory is only logged; list() then returns null and loading ends with
		// true.
		if (f == null || (!f.isDirectory()))
			System_Out_Display.addSaveError("coloredImageRoughManager.loadTheStructure: localCtxFiles is not valid ["+path+"]");
		String[] dir = f.list();

		if ((dir == null) || (dir.length == 0))
			return true;

		for (String aDir : dir) {
			if (aDir.endsWith(".coloredImage.structure")) {
				ds = new ColoredImageStructure();
				ds.loadFromFile(path + File.separator + aDir);

				StructureManager.getInstance().addStructure(ds);
			}
		}
		return true; // continue
	}

	/**
	 * charge tous les contextes utilisateurs compatibles de documents orientés creation
	 */
	@Override
	public boolean loadTheDocCtx() {
		ColoredImageDocCtx ds;

		String path = thisLorratecApplication.getProperties("localCtxFiles");
		File f = new File(path);
		String[] dir = f.list();
		if ((dir == null) || (dir.length == 0))
			return true; // continue
		for (String aDir : dir) {
			if (aDir.endsWith(".coloredImage.docctx")) {
				ds = new ColoredImageDocCtx();
				ds.loadFromFile(path + File.separator + aDir);

				DocCtxManager.getInstance().addDocCtx(ds);
			}
		}
		return true; // continue
	}

	/**
	 * charge tous les contextes d'éléments trouvés dans le répertoire de l'utilisateur
	 */
	@Override
	public boolean loadTheElementCtx() {
		ColoredImageElementCtx ds;

		String path = thisLorratecApplication.getProperties("localCtxFiles");
		File f = new File(path);
		String[] dir = f.list();
		if ((dir == null) || (dir.length == 0))
			return true; // continue
		for (String aDir : dir) {
			if (aDir.endsWith(".coloredImage.elctx")) {
				ds = new ColoredImageElementCtx();
				ds.loadFromFile(path + File.separator + aDir);
				ElementCtxManager.getInstance().addElementCtx(ds);
			}
		}
		return true; // continue
	}

	/**
	 * compute if a vector of files is handled
	 *
	 * @param filename to test. this file may or not end with the extension
	 * @return the files of filename for which a hierarchy was found
	 */
	@Override
	public Vector handleThisFile(ASDBMain asb, Vector filename) {
		int i;
		Vector cannotBeHandled = new Vector();

		for (i = 0; i < filename.size(); i++) {
			System.out.println("try to handle colored file " + (String) filename.elementAt(i));

			// Despite its name, this collects the files for which a hierarchy WAS found.
			if (StructureManager.getInstance().findHierarchy(asb, (String) filename.elementAt(i)) != null)
				cannotBeHandled.addElement(filename.elementAt(i));
		}
		return cannotBeHandled;
	}

}
