/*
 * Lazily created single registry of DocCtx objects kept in insertion order; associateTheDocCtx
 * asks each in turn to associate the folder.
 */
package lorratec.entity.tmas;

import java.util.Vector;

public class DocCtxManager {

    private static DocCtxManager instance;
    private Vector data = new Vector();

    public static DocCtxManager getInstance() {
        if (instance == null) {
            instance = new DocCtxManager();
        }
        return instance;
    }

    private DocCtxManager() {
    }

    public void addDocCtx(DocCtx docCtx) {
        data.addElement(docCtx);
    }

    public Vector getDocCtxs() {
        return data;
    }

    /**
     * Stops at the first context returning non-null, so registration order decides which one wins.
     */
    public boolean associateTheDocCtx(Folder pf, RoughInfo ri) {

        for (int i = 0; i < data.size(); i++) {
            if (((DocCtx) data.elementAt(i)).associateAFolder(pf, ri) != null) {
                return true;
            }
        }

        return false;
    }

}
