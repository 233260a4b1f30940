/*
 * Constructing this listener calls Hl7WorklistServer.getInstance() only when the application's
 * reference entity is a tmaa or tmwkl.
 */
package telvetro.worklist;

import lorratec.entity.tmaa.tmaa;
import lorratec.entity.tmwkl.tmwkl;
import lorratec.generic.thisLorratecApplication;

public class hl7SocketWkListener extends hl7WkListener
{
    public hl7SocketWkListener()
    {
        if(thisLorratecApplication.getReferenceEntity() instanceof tmaa
            || thisLorratecApplication.getReferenceEntity() instanceof tmwkl)
        {
            Hl7WorklistServer.getInstance();
        }
    }
}
