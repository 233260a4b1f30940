/*
 * Event that pairs a source with one MprExport, stored in a final field and returned to listeners
 * by getExport.
 */
package telvetro.om.image.mpr.export.events;

import lorratec.util.event.Event;

import telvetro.om.image.mpr.export.MprExport;

public class MprExportEndEvent extends Event
{
    /**
     * Holds the export this event reports; getExport returns it under that name.
     */
    private final MprExport parallel;
    
    public MprExportEndEvent(Object source, MprExport parallel)
    {
        super(source);
        
        this.parallel=parallel;
    }

    public MprExport getExport()
    {
        return parallel;
    }
}
