package lorratec.measure.tmr.management.actions;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.util.Language;

/**
 * <b>Class description</b>: This action is to open document (if not already opened) on the series where was the measure. Used in measure manager window
 * <br><br>
 */
public class OpenSliceOfMeasureAction extends Action {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 3127363026384987881L;

    /**
     * The action ID.
     */
    public static final String ID = "OpenSliceOfMeasure";

    /**
     * The measure
     */
    private MeasureDataModel measure;

    /**
     * The measure management controller.
     */
    private MeasureManagementController controller;

    /**
     *
     * @param measureManagementController MeasureManagementController
     * @param measure measure Data Model
     */
    public OpenSliceOfMeasureAction ( final MeasureManagementController measureManagementController , MeasureDataModel measure) {
        super(ID, Language.translate("Open corresponding series"), "mt_open.png");
        this.controller = measureManagementController;
        this.measure = measure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed ( final ActionEvent actionEvent ) {
        // Selection is cleared first, then the document is opened on the slice of this measure.
        this.controller.getModel().unSelectMeasures();
        MeasureManager.getInstance().openDocumentOnSlice(measure, false);
    }

}
