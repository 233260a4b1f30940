/*
 * Records the previewer window's state (documents, selected study tabs, hanging protocol and its
 * parameters, display matrix, forced layout and frame bounds) and reopens it on restore. Restoring
 * starts a preview through the PreviewFramesManager singleton and reselects the saved tabs. Bounds
 * cannot be applied until the frame is actually shown, so the object listens for the manager's
 * frame-shown event, applies the bounds then, and unsubscribes.
 */
package lorratec.om.image.freezeworkspace.states;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class PreviewerFrozenState implements IEventListener, FrozenStateRestorable
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);

    private List<DocMM>        openDocs;
    private List<String> selectedStudies;
    private HangingProtocolData         hp;
    private HangingProtocolParam         hpm;
    private Dimension[]         matrix;
    private Rectangle frameBounds;
    private String        forcedLayoutId  = null;

    /**
     * Every value is kept by reference through the package-private setters; nothing is copied or
     * validated, so nulls pass through to dumpState and startPreview.
     */
    public PreviewerFrozenState(Rectangle bounds, List<DocMM> openDocs, List<String> selectedStudies, HangingProtocolData hp, HangingProtocolParam hpm, Dimension[] matrix, String forcedLayoutId)
    {
        setBounds(bounds);
        setOpenDocuments(openDocs);
        setSelectedStudies(selectedStudies);
        setMatrix(matrix);
        setHangingProtocol(hp);
        setHangingProtocolParam(hpm);
        setForcedLayoutId(forcedLayoutId);

        this.selectedStudies = selectedStudies;
    }

    void setBounds(Rectangle bounds)
    {
        frameBounds = bounds;
    }

    void setOpenDocuments(List<DocMM> openDocs)
    {
        this.openDocs = openDocs;
    }

    void setSelectedStudies(List<String> selectedStudies)
    {
        this.selectedStudies = selectedStudies;
    }

    void setMatrix(Dimension[] matrix)
    {
        this.matrix = matrix;
    }

    void setHangingProtocol(HangingProtocolData hp)
    {
        this.hp = hp;
    }

    void setHangingProtocolParam(HangingProtocolParam hpm)
    {
        this.hpm = hpm;
    }

    void setForcedLayoutId(String layoutID)
    {
        forcedLayoutId = layoutID;
    }


    @Override
    public void restoreFrozenState()
    {
        LOGGER.info("Restoring frozen state" + getName() + "\n" + dumpState());

        // The listener is registered before startPreview so that a shown event fired during
        // startPreview is not missed.
        PreviewFramesManager.getInstance().addEventListener(this);
        PreviewFramesManager.getInstance().startPreview(openDocs, true, true, matrix, hpm, hp, true, true, forcedLayoutId, true, false, true);
        // Tabs are selected right after startPreview, on whatever getCurrentPreviewer returns,
        // without waiting for the shown event.
        PreviewFramesManager.getInstance().getCurrentPreviewer().selectGivenTabs(selectedStudies);
    }

    @Override
    public String getName()
    {
        return "PreviewerFrozenState";
    }

    @Override
    public String dumpState()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("DUMP::").append(getName()).append("\n");
        sb.append("\tBounds : ").append(frameBounds).append("\n");
        sb.append("\tHangingProtocolData : ").append(hp).append("\n");
        sb.append("\tForcedParams : ").append(hpm).append("\n");
        // Every collection is logged as a count and its items, with "0" and "null" standing in
        // when it was never set.
        sb.append("\tMatrix (").append(matrix != null ? matrix.length : "0").append(") : ");
        if (matrix != null) {
            for(Dimension dim : matrix)
            {
                sb.append(dim).append(" | ");
            }
        } else {
            sb.append("null");
        }
        sb.append("\n");

        sb.append("\tOpenDocs (").append(openDocs != null ? openDocs.size() : "0").append(") : ");
        if (openDocs != null) {
            for(DocMM doc : openDocs)
            {
                sb.append(doc.getId()).append(" | ");
            }
        } else {
            sb.append("null");
        }
        sb.append("\n");

        sb.append("\tSelectedStudies (").append(selectedStudies != null ? selectedStudies.size() : "0").append(") : ");
        if (selectedStudies != null) {
            for(String selectedStudy : selectedStudies)
            {
                sb.append(selectedStudy).append(" | ");
            }
        } else {
            sb.append("null");
        }
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public void eventReceived(Event event)
    {
        // Other events are ignored; on the first frame-shown event the bounds are applied and the
        // listener removes itself, so later shows keep whatever bounds the user sets.
        if (event instanceof PreviewFramesManager.PreviewFrameShownEvent) {
            PreviewFramesManager.getInstance().getCurrentPreviewer().setBounds(frameBounds);
            PreviewFramesManager.getInstance().removeEventListener(this);
        }
    }
}
