/*
 * Specialises the value-pointer measure for dose. The parent class drives creation and
 * interaction, while this class supplies a BasicObjectDosePointer as the graphic, a
 * DosePointerDataModel as the model and a new instance as the copy.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.DosePointerDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * The complex object of a dose pointer measure.
 */

public class ComplexObjectDosePointer extends ComplexObjectValuePointer {

	public ComplexObjectDosePointer() {

	}

	/**
	 * @param hounsfieldDataModel
	 * @param imageSlice
	 */
	public ComplexObjectDosePointer(DosePointerDataModel hounsfieldDataModel, ImageSlice imageSlice) {
		super(hounsfieldDataModel, imageSlice);
	}

	@Override
	public BasicObjectPointerValue createPointerValue(ImagePoint point, ComplexObject objectOverlay) {
		return new BasicObjectDosePointer(point, objectOverlay);
	}

	@Override
	public MeasureDataModel createMeasureDataModel() {
		return new DosePointerDataModel(false);
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectDosePointer();
	}

	@Override
	public MeasureDataModel getDataModel() {
		// Without a model this returns null. Otherwise it refreshes the model once per pending
		// update, storing the pointer position as point 1, the label text as shown with unit Gy,
		// and the colour, then clears the flag.
		if (dataModel == null) {
			return null;
		} else if (measureisBeingUpdated) {
			String caption = dataModel.getCaption(MeasureValueType.DOSE_POINTER);
			String description = dataModel.getDescription(MeasureValueType.DOSE_POINTER);

			dataModel.setPoint(buildContextualPoint(basicObjectPointerValue.getValuePoint().getParams().getPoint()), 1);
			dataModel.addValue(basicObjectPointerValue.getParams().getLabelTextAsString(), caption, MeasureValueType.DOSE_POINTER, description, "Gy");
			dataModel.setColorRGB(getColor().getRed()+","+getColor().getGreen()+","+getColor().getBlue());
			
			measureisBeingUpdated = false;
		}
		return dataModel;
	}

}
