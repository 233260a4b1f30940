/*
 * Hounsfield-value pointer object: a value pointer whose pointer part is a BasicObjectHoundsfield
 * and whose measure record is a HounsfieldDataModel. When the update flag is set, getDataModel
 * refreshes that record from the pointer's point, label text and colour, then clears the flag.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.HounsfieldDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * The ComplexObjectHoundsfield.
 * <p>It is composed of :
 * <p>- 1 BasicObjectHoundsfield
 * <p>- 1 BasicObjectPoint
 */
public class ComplexObjectHoundsfield extends ComplexObjectValuePointer
{
	
	/*************************************************************************************************************/
	/**
	 * Logic
	 */
	public ComplexObjectHoundsfield(){
		
	}

	public ComplexObjectHoundsfield(HounsfieldDataModel hounsfieldDataModel, ImageSlice imageslice) {
		super(hounsfieldDataModel, imageslice) ;
	}
	
	public BasicObjectPointerValue createPointerValue(ImagePoint imagePoint, ComplexObject objectOverlay) {
		return new BasicObjectHoundsfield(imagePoint, objectOverlay);
	}
	
	@Override
	public MeasureDataModel createMeasureDataModel(){
		return new HounsfieldDataModel(false) ;
	}
	
	/**
	 * Creates a new, empty ComplexObjectHoundsfield.
	 * @return the new object
	 */
	public ComplexObject newComplexObject() {

		return new ComplexObjectHoundsfield();
	}
	
	@Override
	public MeasureDataModel getDataModel() {
		// Returns null until both the record and the pointer exist. The record is rewritten only
		// while measureisBeingUpdated is set, and clearing the flag at the end makes later calls
		// return the stored record unchanged.
		if ((dataModel != null) && (basicObjectPointerValue != null)) {
			if (measureisBeingUpdated) {
				String caption = dataModel.getCaption(MeasureValueType.HOUNSFIELD);
				String description = dataModel.getDescription(MeasureValueType.HOUNSFIELD);

				// The pointer's value point is stored as point 1, and its label text becomes the
				// value with unit HU.
				dataModel.setPoint(buildContextualPoint(basicObjectPointerValue.getValuePoint().getParams().getPoint()), 1);
				dataModel.addValue(basicObjectPointerValue.getParams().getLabelTextAsString(), caption, MeasureValueType.HOUNSFIELD,description,"HU");
				// Colour is written as "r,g,b" text, for example "255,0,0" for pure red.
				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				measureisBeingUpdated = false;
			}
			return dataModel;
		}
		else{
			return null ;
		}
	}
}
