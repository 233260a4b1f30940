/*
 * Fixes four Extension methods as final: loadExtension returns true, finish returns false, and
 * setIndex stores the index that getIndex returns; subclasses supply execute and init.
 */
package telvetro.entity.tmas.bundle;

import java.util.Map;

import lorratec.extension.Extension;

public abstract class AbstractRoughManager implements Extension
{

    String index = null;

    @Override
    public final boolean finish()
    {
        return false;
    }

    @Override
    public final String getIndex()
    {
        return index;
    }

    @Override
    public final boolean loadExtension(Map<String, String> args)
    {
        return true;
    }

    @Override
    public final boolean setIndex(String index)
    {
        this.index = index;
        return true;
    }
}
