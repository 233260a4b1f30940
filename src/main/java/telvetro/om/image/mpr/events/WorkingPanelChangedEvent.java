/*
 * Tells listeners which MPR image window slice became the working panel. The generic Event
 * parameter fixes the source type to MprWorkspace.
 */
package telvetro.om.image.mpr.events;

import lorratec.util.event.Event;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

public class WorkingPanelChangedEvent extends Event<MprWorkspace> {
    private static final long serialVersionUID = 1L;

    /**
     * Protected rather than final, so subclasses can read or replace it.
     */
    protected MprImageWindowSlice workingPanel;

    public WorkingPanelChangedEvent(MprWorkspace source, MprImageWindowSlice workingPanel) {
        super(source);
        this.workingPanel = workingPanel;
    }

    public MprImageWindowSlice getWorkingPanel() {
        return workingPanel;
    }
}
