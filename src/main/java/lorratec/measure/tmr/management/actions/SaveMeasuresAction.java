package lorratec.measure.tmr.management.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.util.Language;

/**
 * <b>Class description</b>: This action is to save all displayed measures.
 * <br><br>
 */
public class SaveMeasuresAction extends Action {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 3127363026384987881L;

    /**
     * The action ID.
     */
    public static final String ID = "SaveMeasures";

    /**
     * The measure management controller.
     */
    private MeasureManagementController controller;

    /**
     *
     * @param measureManagementController MeasureManagementController
     */
    public SaveMeasuresAction ( final MeasureManagementController measureManagementController ) {
        super(ID, Language.translate("Save and close"), "save_16.png");
        this.controller = measureManagementController;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed ( final ActionEvent actionEvent ) {
        // Saves and then closes the window; this action always passes true.
        this.controller.saveAndClose(true);
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    public String getTooltip() {
        return Language.translate("Save all displayed measures in database");
    }
}
