/*
 * Callbacks for an insert: they supply parameters, then receive an error message or the inserted
 * dm.
 */
package lorratec.om;

import lorratec.util.LorratecProperties;

public interface InsertListener {

    public boolean handleParameters(LorratecProperties props);

    public boolean handleInserted(String error);

    public boolean handleInserted(dm inserted);
}
