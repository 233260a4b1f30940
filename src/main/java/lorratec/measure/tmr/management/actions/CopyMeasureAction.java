package lorratec.measure.tmr.management.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.gui.MeasureManagementTable;
import lorratec.measure.tmr.management.gui.MeasureManagementWindow;
import lorratec.util.Language;

/**
 * <b>Class description</b>: This action copies the selected measure data to the clipboard
 * <br><br>
 */
public class CopyMeasureAction extends Action {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 3127363026384987881L;

    /**
     * The action ID.
     */
    public static final String ID = "CopyMeasure";

    /**
     * The measure management table.
     */
    private MeasureManagementTable measureManagementTable;

    /**
     *
     * @param measureManagementTable The table holding the selected measure
     */
    public CopyMeasureAction ( final MeasureManagementTable measureManagementTable ) {
        super(ID, Language.translate("Copy measure data in clipboard"));
        this.measureManagementTable = measureManagementTable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed ( final ActionEvent actionEvent ) {
        final MeasureManagementController controller = MeasureManager.getInstance().getController();
        // Copying happens only while the management window exists; with no controller or view, the
        // action does nothing.
        final MeasureManagementWindow view = controller != null ? controller.getView() : null;
        if (view != null) {
            // The static copy works on the table given at construction, not on the current view.
            MeasureManagementWindow.doCopySelectedMeasure(measureManagementTable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTooltip() {
        return Language.translate("Copy measure data in clipboard");
    }
}
