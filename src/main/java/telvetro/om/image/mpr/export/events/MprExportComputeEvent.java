/*
 * Event that carries one MprExport together with the object that raised it; the export is fixed at
 * construction and handed back unchanged by getExport.
 */
package telvetro.om.image.mpr.export.events;

import lorratec.util.event.Event;

import telvetro.om.image.mpr.export.MprExport;

public class MprExportComputeEvent extends Event
{
    private final MprExport export;
    
    public MprExportComputeEvent(Object source, MprExport export)
    {
        super(source);
        
        this.export=export;
    }

    public MprExport getExport()
    {
        return export;
    }
}
