/*
 * Callbacks for a modification: they supply parameters, then receive an error message or the
 * modified dm.
 */
package lorratec.om;

import lorratec.util.LorratecProperties;

public interface ModifyListener {

    public boolean handleParameters(LorratecProperties props);

    public boolean handleModified(String error);

    public boolean handleModified(dm modified);
}
