/*
 * Registers the CTI import descriptions found on disk with the shared managers, then checks
 * incoming file names against the known structures. The first call to execute runs init, which
 * scans the directory named by the "localCtxFiles" property three times: files ending in
 * ".cti.structure", ".cti.docctx" and ".cti.elctx" become a CtiStructure, CtiDocCtx or
 * CtiElementCtx and are added to StructureManager, DocCtxManager or ElementCtxManager. execute
 * then passes the command vector to handleThisFile along with the local database server. The
 * static firstTime flag is shared by all instances and decides whether execute loads first.
 */
package telvetro.entity.tmas.cti;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import lorratec.entity.tmas.DocCtxManager;
import lorratec.entity.tmas.ElementCtxManager;
import lorratec.entity.tmas.StructureManager;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.entity.tmas.interfaces.NewRoughHandler;
import lorratec.entity.tmas.tmas;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;

public class CtiRoughManager implements NewRoughHandler, Extension {

    String index = null;
    /**
     * Static, so one init run through execute covers every instance; only init clears it.
     */
    static boolean firstTime = true;

    @Override
    @SuppressWarnings("unchecked")
    public Object execute(Object command) {
        if (CtiRoughManager.firstTime) {
            this.init(null);
        }
        // The command must be a Vector holding file name Strings, or the casts here and in
        // handleThisFile throw ClassCastException.
        return this.handleThisFile(tmas.getLocalDBServer(), (Vector) command);
    }

    /**
     * @see lorratec.extension.Extension#finish()
     */
    @Override
    public boolean finish() {
        return false;
    };

    /**
     * @see lorratec.extension.Extension#getIndex()
     */
    @Override
    public String getIndex() {
        return this.index;
    }

    /**
     * @see lorratec.extension.Extension#init(String[])
     */
    @Override
    public boolean init(String args[]) {
        this.loadTheStructure();
        this.loadTheDocCtx();
        this.loadTheElementCtx();
        CtiRoughManager.firstTime = false;
        return false;
    }

    /**
     * @see lorratec.extension.Extension#loadExtension(Map)
     */
    @Override
    public boolean loadExtension(Map<String, String> args) {
        return true;
    };

    /**
     * @see lorratec.extension.Extension#setIndex(String)
     */
    @Override
    public boolean setIndex(String newIndex) {
        this.index = newIndex;
        return true;
    }

    /*
     * Structures
     */

    /**
     * Load all the TMReceivers structure which could be found in the
     * appropriate directory. The convention here is the ".cti.structure"
     * extension
     */
    @Override
    public boolean loadTheStructure() {
        String path = thisLorratecApplication.getProperties("localCtxFiles");
        File f = new File(path);
        // File.list returns null when the path is not a readable directory; that case and an empty
        // directory both return true with nothing registered.
        String dir[] = f.list();
        if ((dir == null) || (dir.length == 0)) {
            return true;
        }
        for (final String aDir : dir) {
            // The suffix test is case-sensitive, and files are taken in whatever order File.list
            // gives.
            if (aDir.endsWith(".cti.structure")) {
                CtiStructure ds = new CtiStructure();
                ds.loadFromFile(path + File.separator + aDir);
                StructureManager.getInstance().addStructure(ds);
            }
        }
        return true;
    };

    /*
     * Document Context
     */

    /**
     * Load all the TMReceivers document available
     */
    @Override
    public boolean loadTheDocCtx() {
        String path = thisLorratecApplication.getProperties("localCtxFiles");
        File f = new File(path);
        String dir[] = f.list();
        if ((dir == null) || (dir.length == 0)) {
            return true;
        }
        for (final String aDir : dir) {
            if (aDir.endsWith(".cti.docctx")) {
                CtiDocCtx ds = new CtiDocCtx();
                ds.loadFromFile(path + File.separator + aDir);
                DocCtxManager.getInstance().addDocCtx(ds);
            }
        }
        return true;
    }

    /*
     * Element Context
     */

    /**
     * Load all the TMReceivers element available
     */
    @Override
    public boolean loadTheElementCtx() {
        String path = thisLorratecApplication.getProperties("localCtxFiles");
        File f = new File(path);
        String dir[] = f.list();
        if ((dir == null) || (dir.length == 0)) {
            return true;
        }
        for (final String aDir : dir) {
            if (aDir.endsWith(".cti.elctx")) {
                CtiElementCtx ds = new CtiElementCtx();
                ds.loadFromFile(path + File.separator + aDir);
                ElementCtxManager.getInstance().addElementCtx(ds);
            }
        }
        return true;
    }

    /**
     * Main part Check all the files and store those who cannot be handled
     * 
     * @param asb
     *            an element representing the ASDBMain
     * @param filename
     *            the name of the file
     * @return the filenames
     */
    @Override
    @SuppressWarnings("unchecked")
    public Vector handleThisFile(ASDBMain asb, Vector filename) {
        // Names for which findHierarchy returns non-null are collected here, in input order and
        // with duplicates kept. For example, for ["a", "b"] where only "b" yields a hierarchy, the
        // result is ["b"].
        Vector cannotBeHandled = new Vector();
        for (int i = 0; i < filename.size(); i++) {
            if (StructureManager.getInstance().findHierarchy(asb,
                    ((String) filename.elementAt(i))) != null) {
                cannotBeHandled.addElement(filename.elementAt(i));
            }
        }
        // The dump goes to the server from tmas.getLocalDBServer(), not to the asb argument,
        // although execute passes that same server.
        tmas.getLocalDBServer().dump();
        return cannotBeHandled;
    }

}
