/*
 * Event that hands listeners an MprExportParam along with the object that raised it; the
 * parameters reference is final and returned exactly as given.
 */
package telvetro.om.image.mpr.export.events;

import lorratec.util.event.Event;

import telvetro.om.image.mpr.export.MprExportParam;

public class MprExportParamChangedEvent extends Event
{
    private final MprExportParam parameters;
    
    public MprExportParamChangedEvent(Object source, MprExportParam parameters)
    {
        super(source);
        
        this.parameters=parameters;
        
    }

    public MprExportParam getParameters()
    {
        return parameters;
    }
}
