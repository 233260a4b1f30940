package telvetro.epr.basic;

import lorratec.om.ModifyListener;
import lorratec.om.dm;
import lorratec.util.LorratecProperties;

/**
 * <h1>Modify Listener Example </h1>
 * <b>Hub module </b> example to add a Modify Listener that listen object Modify events
 */
public class MyModifyListener implements ModifyListener
{
    /**
     * A public no-arg constructor is needed because MyEPRServer creates listeners by class name
     * with newInstance. Every handler returns true without acting.
     */
    public MyModifyListener()
    {
    }

    public boolean handleParameters(LorratecProperties propP)
    {
        return true;
    }

    public boolean handleModified(String idOnDB)
    {
        return true;
    }

    public boolean handleModified(dm documentInDataModule)
    {

        return true;
    }
}
