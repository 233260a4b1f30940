package lorratec.measure.tmr.management.actions;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.om.image.layer.ComplexObject;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * <b>Class description</b>: This action is attached to the delete button.
 * <br><br>
 */
public class DeleteMeasureAction extends Action {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The action ID.
     */
    public static final String ID = "DeleteMeasure";
    
    /**
     * the related adapter view object
     */
    ComplexObject complexObjectSource;
    
    /**
     * the related measure
     */
    MeasureModel measure;

    
    
    public DeleteMeasureAction(ComplexObject complexObjectSource) {
        super(ID, Language.translate("Delete"), "");
        this.complexObjectSource = complexObjectSource;
    }
    
    public DeleteMeasureAction(MeasureModel measure) {
        super(ID, Language.translate("Delete"), "");
        this.measure = measure;
        // Throws NullPointerException if measure is null; the complex object may itself be null.
        this.complexObjectSource = measure.getComplexObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed ( final ActionEvent actionEvent ) {
        boolean continueDeletion = true;
        // The complex object's data model wins; the measure model is used only as a fallback.
        MeasureDataModel measureDataModel = complexObjectSource != null ? complexObjectSource.getDataModel() : null;
        if(measureDataModel == null && measure != null) {  //can occurs for measure window client
            measureDataModel = measure.getMeasureDataModel();
        }
        if(measureDataModel != null && measureDataModel.getIsSaved()) {
            //Ask for confirmation if the measure is saved and autoSaveMeasures is "always"
            String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
            // The property defaults to "askIfOpened" and is compared without regard to case; only
            // "always" asks for confirmation, and only for saved measures.
            if("always".equals(autoSaveMeasures.toLowerCase())) {
                if(!LorratecDialog.okCancelDialog("Delete measure", "Do you really want to delete this measure ?",
                        MeasureManager.getInstance().getMeasureMainFrame(), LorratecDialog.ICON_QUESTION)) {
                    continueDeletion = false;
                }
            }
        }
        if(!continueDeletion) {
            return; 
        }
        // With no complex object the measure is removed as an external measure; if both are null,
        // nothing is deleted.
        if(complexObjectSource == null && measure != null) {  //can occurs for measure window client
            MeasureManager.getInstance().removeExternalMeasure(measure);
        } else if(complexObjectSource != null) {
            // The flag is set before the delete so the object can tell the delete came from this
            // action.
            complexObjectSource.setDeleteFromAction(true);
            complexObjectSource.doDeleteAction();
        }
        
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        boolean res=false;
        if(complexObjectSource != null) {
            res = true;               
        } else if(complexObjectSource == null) {
            // With no complex object, only unsaved measures can be deleted. This throws if measure
            // or its data model is null.
            if(!measure.getMeasureDataModel().getIsSaved()) {  //we have to delete only if not yet saved
                res=true;
            }   
        }
        return res;
        
    }

}
