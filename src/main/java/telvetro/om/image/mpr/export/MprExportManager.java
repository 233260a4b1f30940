package telvetro.om.image.mpr.export;

import lorratec.om.image.DicomStudyViewer;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;

/**
 * {@link MprExportManager} is responsible of triggering {@link MprExport}
 * 
 */
public class MprExportManager extends DefaultEventProducer implements IEventListener {

    private DicomStudyViewer lastDisplayedFrame = null;
    private MprExport export = null;

    /**
     * Stop current export (if any) and starts the new one.
     * Automatically relays the end of the new {@link MprExport} to this object listeners.
     * 
     * @param newExport
     */
    public void startNewExport(MprExport newExport) {
        if (export != null) {
            cancelExport();
        }
        export = newExport;
        fireEvent(new MprExportStartEvent(this, newExport));
        // The listener is added after the start event is fired, so an end event raised during that
        // dispatch is not relayed.
        newExport.getEventProducer().addEventListener(this);
    }

    private void cancelExport() {
        if (export != null) {
            export.getEventProducer().removeEventListener(this);
            export = null;
        }
    }

    public MprExport getCurrentExport() {
        return export;
    }

    public void eventReceived(Event event) {
        if (event instanceof MprExportEndEvent) {
            MprExportEndEvent evt = (MprExportEndEvent) event;
            // Ends of exports other than the current one are dropped and not relayed.
            if (evt.getExport() == export) {
                // end of an export
                lastDisplayedFrame = export.getDisplayedFrame();
                cancelExport();
                // The same end event is re-fired to this manager's listeners, after the state is
                // cleared so they see no current export.
                fireEvent(event);
            }
        }
    }

    /**
     * @return The last {@link DicomStudyViewer} displayed on the last end {@link MprExport}
     * or <code>null</code> if no {@link MprExport} ended for now
     */
    public DicomStudyViewer getLastDisplayedFrame() {
        return lastDisplayedFrame;
    }
}
