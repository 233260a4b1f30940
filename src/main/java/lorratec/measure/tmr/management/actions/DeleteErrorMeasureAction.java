package lorratec.measure.tmr.management.actions;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.measure.tmr.MeasureManager;
import lorratec.util.Language;

/**
 * <b>Class description</b>: This action is attached to the delete button.
 * <br><br>
 */
public class DeleteErrorMeasureAction extends Action {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The action ID.
     */
    public static final String ID = "DeleteMeasure";
    
    /**
     * the related measure
     */
    MeasureDataModel measure;

    
    
    public DeleteErrorMeasureAction(MeasureDataModel measure) {
        // The empty icon argument gives the button no image.
        super(ID, Language.translate("Delete"), "");
        this.measure = measure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed ( final ActionEvent actionEvent ) {
        // The measure is handed over as stored at construction, null included.
        MeasureManager.getInstance().removeMeasureInError(measure);
    }
}
