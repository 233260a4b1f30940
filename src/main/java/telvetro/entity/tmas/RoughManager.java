/*
 * Implements Extension without behaviour: execute and getIndex return null, every other method
 * returns false, and no state is kept.
 */
package telvetro.entity.tmas;

import java.util.Map;

import lorratec.extension.Extension;

public class RoughManager implements Extension
{

    @Override
    public Object execute(Object command)
    {
        return null;
    }

    @Override
    public boolean finish()
    {
        return false;
    }

    @Override
    public String getIndex()
    {
        return null;
    }

    @Override
    public boolean init(String[] args)
    {
        return false;
    }

    @Override
    public boolean loadExtension(Map<String, String> args)
    {
        return false;
    }

    @Override
    public boolean setIndex(String index)
    {
        return false;
    }

}
