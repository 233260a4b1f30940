/*
 * Reopens a saved document by its identifier through the reference browser and then restores its
 * window bounds. The object passes itself as the load callback. Bounds are applied only in
 * onDocumentLoaded, to every viewer reported for that document; the earlier viewer-opened
 * notification is ignored.
 */
package lorratec.om.image.freezeworkspace.states;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Rectangle;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.DMManager;
import lorratec.om.Viewer;
import lorratec.om.image.viewer.ViewerType;

public class StructuredReportFrozenState implements FrozenStateRestorable, DMManager.DocumentLoadedCallback
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);
    
    protected String      elId;
    protected Rectangle frameBounds;

    public StructuredReportFrozenState(Rectangle bounds, String elId)
    {
        setBounds(bounds);
        setElId(elId);
    }

    public void setBounds(Rectangle bounds)
    {
        frameBounds = bounds;
    }

    public void setElId(String elId)
    {
        this.elId = elId;
    }

    @Override
    public void restoreFrozenState()
    {
        LOGGER.info("Restoring frozen state" + getName() + "\n" + dumpState());
                
        // Only the identifier and this callback are supplied; the other arguments are left null or
        // unknown, so the browser chooses the viewer type.
        ViewerManager.getReferenceBrowser().doDocumentOpen(elId, true, null, null, ViewerType.VIEWER_UNKNOWN, null, this);
    }

    @Override
    public String getName()
    {
        return "ViewerStructuredReportFrozenState";
    }

    @Override
    public String dumpState()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("DUMP::").append(getName()).append("\n");
        sb.append("\tBounds : ").append(frameBounds).append("\n");
        sb.append("\tElId : ").append(elId).append("\n");

        return sb.toString();
    }

    @Override
    public void onViewerOpened(Set<Viewer> concernedViewers)
    {
        // nothing to do
    }

    @Override
    public void onDocumentLoaded(Set<Viewer> concernedViewers)
    {
        // set viewer bounds
        for (Viewer viewer : concernedViewers) {
            // Each viewer concerned by the load gets the same saved rectangle, so a document
            // spread over several viewers ends up with every viewer at those bounds.
            viewer.setBounds(frameBounds);
        }
    }
}
