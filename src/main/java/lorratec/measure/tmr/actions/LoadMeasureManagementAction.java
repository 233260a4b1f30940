package lorratec.measure.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

/**
 * <b>Class description</b>: This action loads the measure management control panel
 */
public class LoadMeasureManagementAction extends ImageSliceViewerAction {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = -5274807622747841656L;

    /**
     * Action ID
     */
    public static final String id = "LoadMeasureManagement";

    /**
     * Constructor
     *
     * @param imageWindow The Image viewer window
     */
    public LoadMeasureManagementAction (final ImageSliceViewer imageWindow) {
        // The label goes through translation once, at construction, so a language change
        // afterwards does not relabel an existing action.
        super(imageWindow, id, Language.translate("Load measures management window"), "measure-mgt_32.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        MeasureManager.getInstance().showWindow(getImageSliceViewer());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // The action is offered only when both checks hold: the HE flag is set and the application
        // is not running stand-alone.
        return tmr.isTmrHE() && !tmr.isStandAlone();
    }

}
