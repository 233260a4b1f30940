/*
 * A rectangle measurement that also owns a BasicObjectRectangleROI built over the rectangle, which
 * supplies region statistics (minimum, maximum, mean and standard deviation). The ROI is created
 * by createROI, either from the base second-click step or from loadFromDataModel. getDataModel
 * writes the geometry, label position and statistics into a RoiDataModel. Copies replay the
 * drawing and then copy the label position and colour.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.RoiDataModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.roi.ROIManager;
import lorratec.om.image.layer.roi.ROIValueType;

public class ComplexObjectRectangleROI extends ComplexObjectRectangle implements IComplexROI {

	private BasicObjectRectangleROI rectangleROI = null;
	private List<AbstractAction> actions = new ArrayList<AbstractAction>();

	public ComplexObjectRectangleROI() {
		super();
	}

	public ComplexObjectRectangleROI(RoiDataModel measure, ImageSlice imageSlice) {
		dataModel = measure;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		basicRectangle = new BasicObjectRectangle(toImagePoint(dataModel.getPointAt(1)), this);
		addBasicObject(basicRectangle, false);
		addBasicObject(basicRectangle.getTopRightPoint(), true);
		addBasicObject(basicRectangle.getTopLeftPoint(), true);
		addBasicObject(basicRectangle.getBottomLeftPoint(), true);
		addBasicObject(basicRectangle.getBottomRightPoint(), true);
		basicRectangle.setBottomRightPoint(toImagePoint(dataModel.getPointAt(2)));
		basicRectangle.finishRectangle();
		updateRectangleGroup();
		setBasicObjectsActionsProducer();
		createROI();
		rectangleROI.getParams().getLabelPosition().getParams().setImagePoint(
				toImagePoint(dataModel.getLabelPosition()));
		setHiddenInside(dataModel.isHiddenInside());
		setHiddenOutside(dataModel.isHiddenOutside());
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
	}

	@Override
	public void createROI() {
		rectangleROI = new BasicObjectRectangleROI(basicRectangle, this);
		rectangleROI.finishRectangleROI();
		addBasicObject(rectangleROI, false);
		getLinkedBasicObjects().add(basicRectangle);
		rectangleGroup.addIndependentBasicObject(rectangleROI);
		getParams().setRectangleROI(rectangleROI);
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectRectangleROI();
	}

	@Override
	public IBasicROI getBasicROI() {
		return rectangleROI;
	}

	/**
	 * The list given here replaces the extra actions that getActions appends last.
	 */
	public void setActions(List<AbstractAction> actions) {
		this.actions = actions;
	}

	@Override
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		actions.addAll(super.getActions());
		if (activityCurveCanBePerformed(getDicomImage(), getImageSlice())) {
			actions.add(new ComplexObjectAction.ComplexObjectActionActivityCurve(this));
			actions.add(new ComplexObjectAction.ComplexObjectActionActivityCurveInsideSerie(this));
		}
		actions.addAll(this.actions);
		return actions;
	}

	@Override
	public IComplexROI copyValues(IComplexROI copyObject) {
		if (copyObject instanceof ComplexObject) {
			ComplexObjectRectangleROI copy = (ComplexObjectRectangleROI) copyObject;
			copy.removeAllBasicObjects();
			for (BasicObject basicObject : basicObjects) {
				basicObject.getCopyAndAddToOverlay(copy);
			}
			// The copy points to its own copied ROI instance.
			for (BasicObject copiedObject : copy.basicObjects) {
				if (copiedObject instanceof BasicObjectRectangleROI) {
					copy.rectangleROI = (BasicObjectRectangleROI) copiedObject;
				}
			}
			copy.setBasicObjectsActionsProducer();
			return copy;
		}
		return null;
	}

	public MoveGroup getEnhancementRoiMoveGroup() {
		return rectangleGroup;
	}

	/**
	 * The base copy always builds a storable copy with its own rectangle and ROI. new Color(int)
	 * yields an opaque colour with the same red, green and blue.
	 */
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di) {
		ComplexObjectRectangleROI copyComplexObject = (ComplexObjectRectangleROI) super.copy(msobj, di, true);
		copyComplexObject.rectangleROI.getParams().getLabelPosition().getParams()
				.setImagePoint(rectangleROI.getParams().getLabelPosition().getParams().getImagePoint());
		Color color = this.getColor();
		copyComplexObject.setColor(new Color(color.getRGB()));
		return copyComplexObject;
	}

	/**
	 * Copy crée un objet storable si storable
	 */
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
		// Builds the copy as storable, then sets the storable flag to the requested value.
		ComplexObjectRectangleROI copyComplexObject = (ComplexObjectRectangleROI) this.copy(msobj, di);
		copyComplexObject.setStorable(storable);
		return copyComplexObject;
	}

	/**
	 * Checks if the current study must be repainted.
	 * @return always true.
	 */
	public boolean mustRepaintStudy() {
		return true;
	}

	/**
	 * Returns null without a model or ROI, and returns the model unchanged when the overlay has no
	 * object references. Otherwise it writes the label position and points 1 and 2 before checking
	 * the statistics, so those fields are updated even when null is returned because no values are
	 * available.
	 */
	public MeasureDataModel getDataModel() {
		if (dataModel == null || rectangleROI == null || rectangleROI.getParams() == null)
			return null;
		if (getObjectOverlayParams().getObjectReferences() == null)
			return dataModel;
		// Read before addValue so that the existing caption and description are attached again to
		// the minimum; the other values get empty texts.
		String caption = dataModel.getCaption(MeasureValueType.ROI_MIN);
		String description = dataModel.getDescription(MeasureValueType.ROI_MIN);
		dataModel.setLabelPosition(
				buildContextualPoint(rectangleROI.getParams().getLabelPosition().getParams().getPoint()));
		dataModel.setPoint(
				buildContextualPoint(rectangleROI.getRectangle().getTopLeftPoint().getParams().getPoint()), 1);
		dataModel.setPoint(
				buildContextualPoint(rectangleROI.getRectangle().getBottomRightPoint().getParams().getPoint()), 2);
		ROIData values = rectangleROI.getValues();
		if (values == null || !values.areValuesAvailable())
			return null;
		dataModel.setUnit(values.getValuesType().getUnit());
		String textmin = String.valueOf(values.getMin());
		String textmax = String.valueOf(values.getMax());
		String textmean = String.valueOf(values.getMean());
		String textdev = String.valueOf(values.getDeviation());
		// Each value is flagged only when it matches ROIManager's current value type for this
		// model; the standard deviation is never flagged.
		dataModel.addValue(textmin, caption, MeasureValueType.ROI_MIN, description,
				ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MIN);
		dataModel.addValue(textmax, "", MeasureValueType.ROI_MAX, "",
				ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MAX);
		dataModel.addValue(textmean, "", MeasureValueType.ROI_MEAN, "",
				ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MEAN);
		dataModel.addValue(textdev, "", MeasureValueType.ROI_STDDEV, "", false);
		measureisBeingUpdated = false;
		dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
		return dataModel;
	}
}
