/*
 * Two-click circle measurement: the first click places the center, creating a BasicObjectCircle
 * and registering it with its center and radius points, mouse moves then drag the radius point,
 * and the second click finishes the circle. Finishing also builds an ROI when the object is an
 * IComplexROI, fills circleGroup and, unless notRecorded, creates a data model and reports the
 * measure complete. loadFromDataModel rebuilds the same geometry from saved points 1 and 2.
 * Surface and perimeter come from the basic circle after updateRegionForMeasure, and getDataModel
 * rewrites points and color only when measureisBeingUpdated is set.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.CircleDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.RoiDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.IPerimeterProvider;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * <b>Circle</b><br><br><br> <b>Composition of complex object</b>
 * 
 */
public class ComplexObjectCircleWithoutEraser extends ComplexObjectSurfaceAndPerimeter implements ISurfaceProvider, IPerimeterProvider {

	/**
	 * Static, so shared by every instance; returned by getNbOfClicks as center then radius.
	 */
	private static int nbOfClicks = 2; // center and radius points

	/**
	 * Receives the circle and its center as moved objects and the radius point as an independent
	 * one; emptied by removeMoveGroups.
	 */
	protected MoveGroup circleGroup = new MoveGroup(this);

	// ---------------------------------------------------------------------
	// METHODs
	// ---------------------------------------------------------------------

	public ComplexObjectCircleWithoutEraser() {
		super();

	}

	public ComplexObjectCircleWithoutEraser(CircleDataModel circleDataModel, ImageSlice imageSlice) {
		// Stores the model and slice only; geometry is built later by loadFromDataModel.
		this();
		dataModel = circleDataModel;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		// Same steps as setCenterPoint followed by setRadiusPoint, but without ROI creation or
		// data model handling.
		getParams().setBasicCircle(new BasicObjectCircle(toImagePoint(dataModel.getPointAt(1)), this));
		addBasicObject(getParams().getBasicCircle(), false);
		addBasicObject(getParams().getBasicCircle().getParams().getCenterPoint(), true);
		addBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint(), true);
		getParams().getBasicCircle().getParams().getRadiusPoint().getParams().setImagePoint(toImagePoint(dataModel.getPointAt(2)));
		getParams().getBasicCircle().finishCircle();
		getParams().getBasicCircle().getParams().updateIntersectionPoint();
		updateCircleGroup();
		setBasicObjectsActionsProducer();
		// Both setters are empty here, so the restored hidden flags take effect only where a
		// subclass overrides them.
		setHiddenInside(dataModel.isHiddenInside());
		setHiddenOutside(dataModel.isHiddenOutside());
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
	}

	/**
	 * Protected so subclasses can reuse it; called only after the circle is finished, since it
	 * reads the circle's points.
	 */
	protected void updateCircleGroup() {
		circleGroup.addMovedBasicObject(getParams().getBasicCircle());
		circleGroup.addMovedBasicObject(getParams().getBasicCircle().getParams().getCenterPoint());
		circleGroup.addIndependentBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint());
	}

	public void setHiddenInside(boolean hideInside) {
	}

	public void setHiddenOutside(boolean hideOutside) {
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectCircleWithoutEraserParams();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		// Clicks without a current slice are ignored; screen coordinates are converted into image
		// coordinates of that slice.
		if (currentImageSlice != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// on the first point, create a new circle element
			if (nbClicks == 1) {
				// nbClicks 1 places the center, 2 finishes the radius; any later click is
				// consumed.
				setCenterPoint(meImagePoint);
			}
			else if (nbClicks == 2) {
				setRadiusPoint(meImagePoint);
			}
			else {
				me.consume();
			}
		}
	}

	public void setCenterPoint(ImagePoint point) {
		// Each call creates a new BasicObjectCircle that replaces the one in params; the center
		// and radius points are registered with flag true, the circle itself with false.
		getParams().setBasicCircle(new BasicObjectCircle(point, this));
		addBasicObject(getParams().getBasicCircle(), false);
		addBasicObject(getParams().getBasicCircle().getParams().getCenterPoint(), true);
		addBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint(), true);
	}

	public void setRadiusPoint(ImagePoint point) {
		// on the second point finish the circle
		getParams().getBasicCircle().getParams().getRadiusPoint().getParams().setImagePoint(point);
		// The radius point is set before finishing, and the intersection point is updated after.
		getParams().getBasicCircle().finishCircle();
		getParams().getBasicCircle().getParams().updateIntersectionPoint();
		
		//The complex object is a ROI
		if (this instanceof IComplexROI) {
			((IComplexROI) this).createROI();
		}

		updateCircleGroup();
		setBasicObjectsActionsProducer();
		// When notRecorded is set no data model is created and measureCompleted is not called; an
		// existing model, e.g. one loaded earlier, is reused rather than replaced.
		if (!notRecorded) {
			// create the measure data model if needed
			if (dataModel == null) {
				if (this instanceof IComplexROI) {
					dataModel = new RoiDataModel(false, MeasureType.ROI_CIRCLE);
				} else {
					dataModel = new CircleDataModel(false);
				}
				initiateMeasureDataModel(dataModel);
			}
			measureCompleted(true);
		}
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// While only the center exists the radius point just follows the mouse; once both
			// points are placed the move goes through moveRadius.
			if (nbClicks == 1) {
				getParams().getBasicCircle().getParams().getRadiusPoint().getParams().setImagePoint(meImagePoint);
			}
			else {
				getParams().getBasicCircle().moveRadius(meImagePoint);
			}
		}
	}

	@Override
	protected void removeMoveGroups() {
		circleGroup.clearAll();
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
		// nothing to do.
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
		// nothing to do.
	}

	@Override
	public List<Action> getActions() {
		// Starts from getCommonActions and appends the diameter display action.
		List<Action> actions = getCommonActions();

		// action to display the diameter
		actions.add(new ComplexObjectAction.ComplexObjectActionDisplayDiameter(this));

		return actions;
	}

	@Override
	public BasicObjectPoint getSurfaceDefaultArrowPosition() {
		// Both the surface and perimeter arrows default to the circle's center point.
		return getParams().getBasicCircle().getParams().getCenterPoint();
	}

	@Override
	public BasicObjectPoint getPerimeterDefaultArrowPosition() {
		return getParams().getBasicCircle().getParams().getCenterPoint();
	}

	@Override
	public double getPerimeterMeasure() {
		// The region is refreshed first so the perimeter reflects the current geometry.
		updateRegionForMeasure();
		return getParams().getBasicCircle().getPerimeter();
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectCircleWithoutEraser();
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		// A new list is returned on each call, holding only circleGroup.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(circleGroup);
		return groups;
	}

	// *****************************************************************
	// Getters - Setters
	// *****************************************************************

	// *****************************************************************
	// BEGIN Properties managed with complex object params.
	// *****************************************************************

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.om.image.layer.ComplexObject#getParams()
	 */
	@Override
	public ComplexObjectCircleWithoutEraserParams getParams() {
		return (ComplexObjectCircleWithoutEraserParams) super.getParams();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.om.image.layer.ComplexObject#setParams(lorratec.om.image.layer.ComplexObjectParams)
	 */
	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored, keeping the cast in getParams valid.
		if (complexObjectParams instanceof ComplexObjectCircleWithoutEraserParams) {
			super.setParams(complexObjectParams);
		}
	}

	@Override
	public double getSurfaceMeasure() {
		updateRegionForMeasure();
		return getParams().getBasicCircle().getSurface();
	}

	@Override
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
		ComplexObjectCircleWithoutEraser copyComplexObject = (ComplexObjectCircleWithoutEraser) super.copy(msobj, di, storable);
		// The copy is rebuilt through setCenterPoint and setRadiusPoint, so it runs the same
		// finishing, ROI and data-model steps as a drawn circle; the diameter visibility and
		// params are then taken from this circle.
		copyComplexObject.setCenterPoint(getParams().getBasicCircle().getParams().getCenterPoint().getParams().getImagePoint());
		copyComplexObject.setRadiusPoint(getParams().getBasicCircle().getParams().getRadiusPoint().getParams().getImagePoint());
		copyComplexObject.getParams().getBasicCircle().setVisibleDiameter(getParams().getBasicCircle().getParams().isVisibleDiameter());
		copyComplexObject.getParams().getBasicCircle().getDiameter().setParams(getParams().getBasicCircle().getDiameter().getParams());
		return copyComplexObject;
	}

	@Override
	public MeasureDataModel getDataModel() {
		// Null until both a data model and a basic circle exist.
		if ((dataModel != null) && getParams().getBasicCircle() != null) {

			// Points and color are rewritten only when the update flag is set; color is stored as
			// "r,g,b", e.g. "255,0,0".
			if (measureisBeingUpdated) {
				dataModel.setPoint(buildContextualPoint(getParams().getBasicCircle().getParams().getCenterPoint().getParams().getPoint()), 1);
				dataModel.setPoint(buildContextualPoint(getParams().getBasicCircle().getParams().getRadiusPoint().getParams().getPoint()), 2);
				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				updateDataModelHideInOut();
				measureisBeingUpdated = false;
			}

			return dataModel;
		}
		return null;
	}

	@Override
	protected List<ImagePoint> getReferenceImagePointsForRegion() {
		return getParams().getBasicCircle().getReferenceImagePointsForRegion();
	}

	@Override
	public List<BasicObjectPoint> getBasicPoints() {
		// Only the center point is returned, in a fixed-size list.
		return Arrays.asList(getParams().getBasicCircle().getParams().getCenterPoint());
	}

}
