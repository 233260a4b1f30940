/*
 * Registers the sunraster structure, document-context and element-context definitions found in the
 * directory named by the localCtxFiles property, then reports which raw file names the structure
 * manager can place. The first execute call runs init, which loads the three kinds of definition
 * in that order and clears the static firstTime flag, so later calls on any instance skip the
 * loading. handleThisFile then asks StructureManager for a hierarchy for each name in the command
 * vector.
 */
package telvetro.entity.tmas.sunraster;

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

import telvetro.entity.tmas.bundle.AbstractRoughManager;

public class SunrasterRoughManager extends AbstractRoughManager implements NewRoughHandler, Extension {

	String index = null;
	/**
	 * Shared by all instances, so once init has run on one instance no other instance reloads the
	 * files.
	 */
	static boolean firstTime = true;

	/**
	 * Execute method handles a vector of raw document names and creates a list
	 * of files that it cannot handle.
	 */
	@Override
	public Object execute(Object command) {
		if (firstTime)
			init(null);
		return this.handleThisFile(tmas.getLocalDBServer(), (Vector) command);
	}

	@Override
	public boolean init(String args[]) {
		loadTheStructure();
		loadTheDocCtx();
		loadTheElementCtx();
		firstTime = false;
		// Always returns false, whatever the loaders report, and args is never read.
		return false;
	}

	@Override
	public boolean loadTheStructure() {
		String path = thisLorratecApplication.getProperties("localCtxFiles");
		File f = new File(path);
		// File.list returns null when the path is not a readable directory; nothing is loaded then
		// and true is still returned.
		String[] dir = f.list();
		if (dir != null) {
			if (dir.length == 0)
				return true;

			for (String aDir : dir) {

				// Only names with this suffix are parsed here; the docctx and elctx files in the
				// same directory are left to the other two loaders.
				if (!aDir.endsWith(".sunraster.structure"))
					continue;

				SunrasterStructure ds = new SunrasterStructure();
				ds.loadFromFile(path + File.separator + aDir);
				StructureManager.getInstance().addStructure(ds);
			}
		}
		return true;
	}

	@Override
	public boolean loadTheDocCtx() {
		String path = thisLorratecApplication.getProperties("localCtxFiles");
		File f = new File(path);
		String[] dir = f.list();
		if (dir != null) {
			if (dir.length == 0)
				return true;

			for (String aDir : dir) {

				if (!aDir.endsWith(".sunraster.docctx"))
					continue;

				SunrasterDocCtx ds = new SunrasterDocCtx();
				ds.loadFromFile(path + File.separator + aDir);
				DocCtxManager.getInstance().addDocCtx(ds);
			}
		}
		return true;
	}

	@Override
	public boolean loadTheElementCtx() {
		String path = thisLorratecApplication.getProperties("localCtxFiles");
		File f = new File(path);
		String[] dir = f.list();
		if (dir != null) {
			if (dir.length == 0)
				return true;

			for (String aDir : dir) {

				if (!aDir.endsWith(".sunraster.elctx"))
					continue;

				SunrasterElementCtx ds = new SunrasterElementCtx();
				ds.loadFromFile(path + File.separator + aDir);
				ElementCtxManager.getInstance().addElementCtx(ds);
			}
		}
		return true;
	}

	@Override
	public Vector handleThisFile(ASDBMain asb, Vector filename) {
		Vector cannotBeHandled = new Vector();

		for (int i = 0; i < filename.size(); i++) {
			// A name is collected only when findHierarchy returns non-null; names with no
			// hierarchy are dropped, and an empty input vector gives an empty result.
			if (StructureManager.getInstance().findHierarchy(asb, (String) filename.elementAt(i)) == null)
				continue;

			cannotBeHandled.addElement(filename.elementAt(i));
		}
		return cannotBeHandled;
	}
}
