/*
 * Event that carries one MprExport together with the object that raised it; the export is fixed at
 * construction and returned by getExport.
 */
package telvetro.om.image.mpr.export.events;

import lorratec.util.event.Event;

import telvetro.om.image.mpr.export.MprExport;

public class MprExportStartEvent extends Event
{
    private final MprExport export;
    
    public MprExportStartEvent(Object source, MprExport export)
    {
        super(source);
        
        this.export=export;
    }

    public MprExport getExport()
    {
        return export;
    }
}
