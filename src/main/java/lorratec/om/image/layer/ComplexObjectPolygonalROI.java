/*
 * Implements a closed polyline region of interest on top of ComplexObjectPolyline. Once the
 * polyline is finished, whether by double-click, by loading from a RoiDataModel or by copying,
 * finalizeROICreation wraps it in a BasicObjectPolygonalROI. The wrapper is added to the overlay
 * and the polyline move group and recorded in the params. getDataModel writes the vertices, label
 * position, statistics and color back into the RoiDataModel, and copyValues and copy reproduce the
 * ROI on another object. Externally set actions are appended after the inherited and
 * activity-curve actions.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.RoiDataModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.roi.ROIManager;
import lorratec.om.image.layer.roi.ROIValueType;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Point3D;

public class ComplexObjectPolygonalROI extends ComplexObjectPolyline implements IComplexROI {
	/*
	 * Basic polygonal ROI
	 */
	private BasicObjectPolygonalROI polylineROI;
	private List<AbstractAction> actions = new ArrayList<AbstractAction>();

	/**
	 * Default constructor.
	 */
	public ComplexObjectPolygonalROI() {
		super(true);
		// Only this constructor forces the object closed; the data-model constructor leaves the
		// inherited setting.
		setAlwaysClosedObject(true);
	}

	public ComplexObjectPolygonalROI(RoiDataModel measure,
			ImageSlice imageSlice) {
		super(true);
		this.dataModel = measure;
		this.currentImageSlice = imageSlice;
	}

	public void loadFromDataModel() {

		ImagePoint lastImagePoint = null;
		// Each stored 3D point becomes one vertex, taken in the model's order.
		for (Point3D point : dataModel.getPoints()) {
			lastImagePoint = toImagePoint(point);
			addBasicObjects(lastImagePoint);
		}

		// The polyline must be closed and finalized before the ROI is created, because createROI
		// wraps getBasicPolyline().
		closePolyLine();
		finalizePolyLineCreation(false);
		finalizeROICreation();
		nbOfClicks = 0;

		// Must come after finalizeROICreation, since polylineROI is null until createROI runs.
		polylineROI.getParams().getLabelPosition().getParams().setImagePoint(
				toImagePoint(dataModel.getLabelPosition()));

		setHiddenInside(dataModel.isHiddenInside());
		setHiddenOutside(dataModel.isHiddenOutside());

		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
	}

	public void todoWhenDoubleClick() {
		super.todoWhenDoubleClick();
		// The ROI is built only after the inherited double-click handling has finished the
		// polyline.
		finalizeROICreation();
	}

	public ComplexObject newComplexObject() {
		return new ComplexObjectPolygonalROI();
	}

	public void createROI() {
		// Each call builds a new wrapper and replaces polylineROI, so repeated calls do not reuse
		// the earlier ROI.
		polylineROI = new BasicObjectPolygonalROI(getBasicPolyline(), this);

		addBasicObject(polylineROI, false);
		getLinkedBasicObjects().add(getBasicPolyline());
		getPolylineGroup().addIndependentBasicObject(polylineROI);
		setBasicObjectsActionsProducer();
		getParams().setPolygonalROI(polylineROI);
	}

	public IBasicROI getBasicROI() {
		return polylineROI;
	}

	public void setActions(List<AbstractAction> actions) {
		this.actions = actions;
	}

	@Override
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		actions.addAll(super.getActions());

		// if activity curve
		if (activityCurveCanBePerformed(getDicomImage(), getImageSlice())) {
			actions.add(new ComplexObjectAction.ComplexObjectActionActivityCurve(
					this));
			actions
					.add(new ComplexObjectAction.ComplexObjectActionActivityCurveInsideSerie(
							this));
		}

		// and the externally set actions
		actions.addAll(this.actions);

		return actions;
	}

	public IComplexROI copyValues(IComplexROI copyObject) {
		if (copyObject instanceof ComplexObject) {

			// A ComplexObject passed here must be a ComplexObjectPolygonalROI, or this cast throws
			// ClassCastException.
			ComplexObjectPolygonalROI copy = (ComplexObjectPolygonalROI) copyObject;

			// Emptying the copy first keeps its basic objects from being duplicated when the
			// originals are copied in.
			copy.removeAllBasicObjects();
			
			for (BasicObject basicObject : basicObjects) {
				basicObject.getCopyAndAddToOverlay(copy);
			}

			// The copy points to its own copied ROI instance.
			for (BasicObject copiedObject : copy.basicObjects) {
				// If several ROI objects were copied, the last one found becomes the copy's
				// polylineROI.
				if (copiedObject instanceof BasicObjectPolygonalROI) {
					copy.polylineROI = (BasicObjectPolygonalROI) copiedObject;
				}
			}
			copy.alwaysClosedObject=alwaysClosedObject;
			return copy;
		}
		// Returned for any argument that is not a ComplexObject.
		return null;
	}

	public MoveGroup getEnhancementRoiMoveGroup() {
		return polylineGroup;
	}

	public MeasureDataModel getDataModel() {
		if (dataModel == null || polylineROI == null
				|| polylineROI.getParams() == null) {
			return null;
		}

		// With no object references, the model is returned as stored, without recomputing
		// anything.
		if (getObjectOverlayParams().getObjectReferences() == null) {
			return dataModel;
		}

		// The caption and description are read from the ROI_MIN entry before the values are
		// rewritten, and only the MIN value gets them back; the other values get empty strings.
		String caption = dataModel.getCaption(MeasureValueType.ROI_MIN);
		String description = dataModel
				.getDescription(MeasureValueType.ROI_MIN);

		dataModel.setLabelPosition(buildContextualPoint(polylineROI.getParams()
				.getLabelPosition().getParams().getPoint()));

		// coordinates
		dataModel.clearPoints();
		for (BasicObjectPoint objPoint : getBasicPoints()) {
			dataModel.addPoint(buildContextualPoint(objPoint.getParams().getPoint()));
		}

		// statistical values
		ROIData values = polylineROI.getValues();
		// When no statistics are available the method returns null, even though the label position
		// and points have already been written into the model.
		if (values != null && values.areValuesAvailable()) {
			dataModel.setUnit(values.getValuesType().getUnit());

			String textmin = String.valueOf(values.getMin());
			String textmax = String.valueOf(values.getMax());
			String textmean = String.valueOf(values.getMean());
			String textdev = String.valueOf(values.getDeviation());

			// we add the values to the dataModel
			dataModel.addValue(textmin, caption, MeasureValueType.ROI_MIN,
					description, ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MIN);
			dataModel.addValue(textmax, "", MeasureValueType.ROI_MAX, "",
					ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MAX);
			dataModel.addValue(textmean, "", MeasureValueType.ROI_MEAN, "",
					ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MEAN);
			dataModel.addValue(textdev, "", MeasureValueType.ROI_STDDEV, "",
					false);
			measureisBeingUpdated = false;
		} else {
			return null;
		}

		dataModel.setColorRGB(this.getColor().getRed() + ","
				+ this.getColor().getGreen() + "," + this.getColor().getBlue());

		return dataModel;

	}

	@Override
	public ComplexObject copy(final MultiSliceObject msobj,
			dicomImage di, boolean storable) {
		ComplexObjectPolygonalROI copyComplexObject = (ComplexObjectPolygonalROI) super
				.copy(msobj, di, storable);

		// Builds the copy's ROI wrapper first, since the next statement reads the label position
		// of copyComplexObject.polylineROI.
		copyComplexObject.finalizeROICreation();
		
		// Gives the copied label the same image coordinates as the source label.
		copyComplexObject.polylineROI.getParams().getLabelPosition().getParams().setImagePoint(
				polylineROI.getParams().getLabelPosition().getParams().getImagePoint());
		
		return copyComplexObject;
	}
	
	
	
	public void finalizeROICreation() {
		createROI();
	}
	

	
}
