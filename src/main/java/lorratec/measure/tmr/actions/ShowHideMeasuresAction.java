package lorratec.measure.tmr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.util.Language;

/**
 * <b>Class description</b>: Action to show/hide measures on viewers
 */
public class ShowHideMeasuresAction extends ImageSliceViewerToggleAction {

    /**
     * Serial UUID
     */
    private static final long serialVersionUID = -4473571268794179732L;

    /**
     * Action ID
     */
    public static final String id = "ShowHideMeasuresAction";

    /**
     * Holds the toggle state on its own, so getValue still answers when no viewer is attached.
     */
    private boolean isShown;

    /**
     * Constructor
     *  @param imageWindow The image viewer window (set if exists, null otherwise))
     */
    public ShowHideMeasuresAction(final ImageSliceViewer imageWindow) {

        super(imageWindow, id, Language.translate("Show/Hide measures"), "measure-show_32.png");
        setUseNewGenerationIcon(true);
        // Runs through the overridden setValue, so measures start shown and the viewer and manager
        // are told at construction.
        setValue(true);

        // Default accelerator key for using this action : CTRL-L
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getValue() {
        return isShown;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(final boolean newValue) {
        // The flag is stored before the null check, so a toggle with no viewer still changes state
        // and still notifies listeners.
        isShown = newValue;
        if(getImageSliceViewer() != null) {
            // The viewer flag is set before the manager is told, so the manager sees the new state
            // when it runs.
            getImageSliceViewer().setAreMeasuresShown(newValue);
            MeasureManager.getInstance().showMeasures(newValue, getImageSliceViewer());
        }
        // Called even without a viewer, so listeners always see the change.
        onValueChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsingNewGenerationIcon() {
        return true;
    }
}
