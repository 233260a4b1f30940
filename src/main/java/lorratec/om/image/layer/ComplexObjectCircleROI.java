/*
 * Circle region of interest built from two points, a center and a radius point: the basic circle
 * is created first, then createROI wraps it in a BasicObjectCircleROI held in the same
 * ComplexObjectCircleROIParams. A saved measure is rebuilt by loadFromDataModel from a
 * RoiDataModel, while interactive drawing comes through inherited click handling that calls
 * createROI because this class is an IComplexROI. circleGroup, shared with the parent, receives
 * the circle parts and the ROI. getDataModel writes the current points, label position, color and
 * ROI statistics back into the data model.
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

/**
 * <b>Circle</b><br><br><br> <b>Composition of complex object</b>
 * 
 */
public class ComplexObjectCircleROI extends ComplexObjectCircle implements IComplexROI {

	/**
	 * Extra actions supplied from outside through setActions; getActions appends them after the
	 * inherited and activity-curve actions.
	 */
	private List<AbstractAction> actions = new ArrayList<AbstractAction>();

	public ComplexObjectCircleROI() {
		super();

	}

	/**
	 * Only stores the model and slice; the circle and ROI are built later by loadFromDataModel,
	 * which reads them from dataModel.
	 */
	public ComplexObjectCircleROI(RoiDataModel measure, ImageSlice imageSlice) {
		super();
		dataModel = measure;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		// Point 1 of the data model is the center and point 2 the radius point; the radius point
		// must be placed before finishCircle and updateIntersectionPoint run.
		getParams().setBasicCircle(new BasicObjectCircle(toImagePoint(dataModel.getPointAt(1)), this));
		addBasicObject(getParams().getBasicCircle(), false);
		addBasicObject(getParams().getBasicCircle().getParams().getCenterPoint(), true);
		addBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint(), true);
		getParams().getBasicCircle().getParams().getRadiusPoint().getParams().setImagePoint(toImagePoint(dataModel.getPointAt(2)));
		getParams().getBasicCircle().finishCircle();
		getParams().getBasicCircle().getParams().updateIntersectionPoint();
		circleGroup.addMovedBasicObject(getParams().getBasicCircle());
		circleGroup.addMovedBasicObject(getParams().getBasicCircle().getParams().getCenterPoint());
		circleGroup.addIndependentBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint());
		setBasicObjectsActionsProducer();
		// Must come after finishCircle because the ROI wraps the finished basic circle; the label
		// position below only exists once this call has created the ROI.
		createROI();
		getParams().getCircleROI().getParams().getLabelPosition().getParams().setImagePoint(toImagePoint(dataModel.getLabelPosition()));
		setHiddenInside(dataModel.isHiddenInside());
		setHiddenOutside(dataModel.isHiddenOutside());
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectCircleROIParams();
	}

	@Override
	public ComplexObjectCircleROIParams getParams() {
		return (ComplexObjectCircleROIParams) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored, so the cast in getParams keeps holding.
		if (complexObjectParams instanceof ComplexObjectCircleROIParams) {
			super.setParams(complexObjectParams);
		}
	}

	@Override
	public void createROI() {
		// Needs a non-null basic circle; that circle is also recorded as a linked object, and the
		// ROI joins circleGroup as an independent object.
		getParams().setCircleROI(new BasicObjectCircleROI(getParams().getBasicCircle(), this));
		getParams().getCircleROI().finishCircleROI();
		addBasicObject(getParams().getCircleROI(), false);
		this.getLinkedBasicObjects().add(getParams().getBasicCircle());
		circleGroup.addIndependentBasicObject(getParams().getCircleROI());
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectCircleROI();
	}

	@Override
	public IBasicROI getBasicROI() {
		return getParams().getCircleROI();
	}

	@Override
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		actions.addAll(super.getActions());
		// The two activity-curve actions are offered only when the current image and slice allow
		// it.
		if (activityCurveCanBePerformed(getDicomImage(), getImageSlice())) {
			actions.add(new ComplexObjectAction.ComplexObjectActionActivityCurve(this));
			actions.add(new ComplexObjectAction.ComplexObjectActionActivityCurveInsideSerie(this));
		}
		actions.addAll(this.actions);
		return actions;
	}

	public void setActions(List<AbstractAction> actions) {
		this.actions = actions;
	}

	@Override
	public IComplexROI copyValues(IComplexROI copyObject) {
		// The copy's basic objects are cleared first, then each of this object's basic objects
		// copies itself into it; an argument that is not a ComplexObject yields null.
		if (copyObject instanceof ComplexObject) {
			ComplexObjectCircleROI copy = (ComplexObjectCircleROI) copyObject;
			copy.removeAllBasicObjects();
			for (BasicObject basicObject : basicObjects) {
				basicObject.getCopyAndAddToOverlay(copy);
			}
			return copy;
		}
		return null;
	}

	@Override
	public MoveGroup getEnhancementRoiMoveGroup() {
		return circleGroup;
	}

	@Override
	public boolean mustRepaintStudy() {
		return true;
	}

	@Override
	public void setVisible(boolean visible) {
		ComplexObjectCircleROIParams param = (ComplexObjectCircleROIParams) getObjectOverlayParams();
		param.setVisible(visible);
		// The diameter shows only if the circle's visible-diameter flag and the requested
		// visibility are both true; e.g. visible true with the flag false hides distance and line
		// objects while every other basic object is shown.
		boolean diameterVisible = param.getCircleROI().getCircle().getParams().isVisibleDiameter() && visible;
		for (BasicObject basicObject : basicObjects) {
			if (basicObject instanceof BasicObjectDistance || basicObject instanceof BasicObjectLine) {
				basicObject.getParams().setVisible(diameterVisible);
			} else {
				basicObject.getParams().setVisible(visible);
			}

		}
		repaintSlices();
	}

	@Override
	public MeasureDataModel getDataModel() {
		// Returns null while the model, params or ROI is missing, for instance before the circle
		// is finished.
		if ((dataModel != null) && (getParams() != null) && getParams().getCircleROI() != null) {
			// Without object references the stored model is returned as is, without refreshing
			// points or values.
			if (getObjectOverlayParams().getObjectReferences() == null) {
				return dataModel;
			}

			// Read before the values are re-added; only the ROI_MIN entry carries the caption and
			// description, the others get empty strings.
			String caption = dataModel.getCaption(MeasureValueType.ROI_MIN);
			String description = dataModel.getDescription(MeasureValueType.ROI_MIN);
			dataModel.setLabelPosition(buildContextualPoint(getParams().getCircleROI().getParams().getLabelPosition().getParams().getPoint()));
			dataModel.setPoint(buildContextualPoint(getParams().getCircleROI().getCircle().getParams().getCenterPoint().getParams().getPoint()), 1);
			dataModel.setPoint(buildContextualPoint(getParams().getCircleROI().getCircle().getParams().getRadiusPoint().getParams().getPoint()), 2);
			ROIData values = getParams().getCircleROI().getValues();
			if (values != null && values.areValuesAvailable()) {
				dataModel.setUnit(values.getValuesType().getUnit());
				String textmin = String.valueOf(values.getMin());
				String textmax = String.valueOf(values.getMax());
				String textmean = String.valueOf(values.getMean());
				String textdev = String.valueOf(values.getDeviation());

				// The last argument marks the entry matching the value type ROIManager currently
				// selects for this model; standard deviation is never marked.
				dataModel.addValue(textmin, caption, MeasureValueType.ROI_MIN, description, ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MIN);
				dataModel.addValue(textmax, "", MeasureValueType.ROI_MAX, "", ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MAX);
				dataModel.addValue(textmean, "", MeasureValueType.ROI_MEAN, "", ROIManager.getInstance().getCurrentROIValueType(dataModel) == ROIValueType.MEAN);
				dataModel.addValue(textdev, "", MeasureValueType.ROI_STDDEV, "", false);

				// The update flag is cleared only when statistics are available; otherwise null is
				// returned and the flag stays as it was.
				measureisBeingUpdated = false;
				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				return dataModel;
			}
			return null;
		}
		return null;
	}

	@Override
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
		// After the inherited copy builds the new ROI, its label position is set from this ROI's
		// label image point.
		ComplexObjectCircleROI copyComplexObject = (ComplexObjectCircleROI) super.copy(msobj, di, storable);
		copyComplexObject.getParams().getCircleROI().getParams().getLabelPosition().getParams()
				.setImagePoint(getParams().getCircleROI().getParams().getLabelPosition().getParams().getImagePoint());
		return copyComplexObject;
	}

}
