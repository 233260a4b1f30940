/*
 * Builds and edits an ellipse measurement on an image slice from three points: a center, a point
 * that sets the vertical semi-axis and a point that sets the horizontal one. The shape is filled
 * either by three mouse clicks, where actionWhenClick and actionWhenMove share the click counter
 * and the order field, or from a stored EllipseDataModel by loadFromDataModel. Each path adds the
 * ellipse and its three points as basic objects and to one move group in which only the center is
 * a moved object. getDataModel writes the points, color and hide flags back, and both the eraser
 * and hide-outside tools act on whichever ellipse basicEllipse currently holds.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.EllipseDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.IPerimeterProvider;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectEllipse extends ComplexObjectSurfaceAndPerimeter implements ISurfaceProvider,
		IPerimeterProvider, IEraserTool {

	/**
	 * Three clicks complete the shape: the center, then one axis, then the other.
	 */
	private static int nbOfClicks = 3;

	private BasicObjectEllipse basicEllipse = null;

	/**
	 * Filled only once the shape is complete (third click, load or copy) and emptied by
	 * removeMoveGroups.
	 */
	private MoveGroup ellipseGroup = new MoveGroup(this);

	/**
	 * Records which axis the second click set, so mouse moves and the third click adjust the other
	 * one; starts as MINORFIRST.
	 */
	private enum AxisOrder {MINORFIRST, MAJORFIRST}

	private AxisOrder order = AxisOrder.MINORFIRST;


	public ComplexObjectEllipse() {
	}

	/**
	 * Only stores the model and slice; the shape itself is built when loadFromDataModel runs.
	 */
	public ComplexObjectEllipse(EllipseDataModel ellipseDataModel, ImageSlice imageSlice) {
		this();
		dataModel = ellipseDataModel;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		// Points are read at indices 1, 2 and 3 for center, minor and major, the same indices
		// getDataModel writes, so the two methods must stay in step.
		BasicObjectPoint centerPoint = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(1)), this);
		BasicObjectPoint semiMinorAxisPoint = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(2)), this);
		BasicObjectPoint semiMajorAxisPoint = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(3)), this);
		basicEllipse = new BasicObjectEllipse(centerPoint, semiMinorAxisPoint, semiMajorAxisPoint, this);
		// The minor-axis point is marked VERTICAL and the major-axis point HORIZONTAL, matching
		// the clicks, which set Y for the minor axis and X for the major.
		basicEllipse.getParams().getSemiMinorAxisPoint().getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.VERTICAL);
		basicEllipse.getParams().getSemiMajorAxisPoint().getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.HORIZONTAL);

		basicEllipse.finishEllipse();
		// Binds the eraser tool to the newly built ellipse; the returned tool is not needed here.
		getBasicEraserTool();
		// The outline is added with false and its three points with true, the same pattern used by
		// the click path and by copy.
		addBasicObject(basicEllipse, false);
		addBasicObject(centerPoint, true);
		addBasicObject(semiMinorAxisPoint, true);
		addBasicObject(semiMajorAxisPoint, true);
		ellipseGroup.addIndependentBasicObject(basicEllipse);
		ellipseGroup.addMovedBasicObject(centerPoint);
		ellipseGroup.addIndependentBasicObject(semiMinorAxisPoint);
		ellipseGroup.addIndependentBasicObject(semiMajorAxisPoint);

		// The color arrives as a string from the model; getDataModel stores it as comma-separated
		// red, green and blue.
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB().toString());
		setColor(colorRGB.getColor());
		// These setters change a tool only when the stored flag differs from its current state, so
		// the tools must already point at this ellipse.
		setHiddenInside(dataModel.isHiddenInside());
		setHiddenOutside(dataModel.isHiddenOutside());

		setBasicObjectsActionsProducer();
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectEllipseParams();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		// With no current slice a click does nothing.
		if (currentImageSlice != null) {
			ImagePoint imageMousePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			if (nbClicks == 1) {
				// The first click becomes the center; the new ellipse's params already hold the
				// center and both axis points, which are added as handles.
				basicEllipse = new BasicObjectEllipse(imageMousePoint, this);
				basicEllipse.getParams().getSemiMinorAxisPoint().getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.VERTICAL);
				basicEllipse.getParams().getSemiMajorAxisPoint().getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.HORIZONTAL);
				addBasicObject(basicEllipse, false);
				addBasicObject(basicEllipse.getParams().getCenterPoint(), true);
				addBasicObject(basicEllipse.getParams().getSemiMinorAxisPoint(), true);
				addBasicObject(basicEllipse.getParams().getSemiMajorAxisPoint(), true);

			} else if (nbClicks == 2) {
				// The second click fixes the axis whose direction is closest to the click offset from the center
				if (Math.abs(imageMousePoint.getX() - basicEllipse.getParams().getCenterPoint().getParams().getImagePoint().getX()) < Math
						.abs(imageMousePoint.getY() - basicEllipse.getParams().getCenterPoint().getParams().getImagePoint().getY())) {
					// Example: center (100,100) and click (104,130) give |dx|=4 < |dy|=30, so the
					// minor axis takes Y=130 and order becomes MINORFIRST; a click at (130,104)
					// sets the major axis X instead, and a tie also goes to the major axis. Both
					// the ellipse params and the axis point's own coordinate are updated.
					basicEllipse.getParams().updateSemiMinorAxisPointY(imageMousePoint.getY());
					basicEllipse.getParams().getSemiMinorAxisPoint().getParams().getPoint().setY(imageMousePoint.getY());
					order = AxisOrder.MINORFIRST;
				} else {
					basicEllipse.getParams().updateSemiMajorAxisPointX(imageMousePoint.getX());
					basicEllipse.getParams().getSemiMajorAxisPoint().getParams().getPoint().setX(imageMousePoint.getX());
					order = AxisOrder.MAJORFIRST;
				}

			} else if (nbClicks == 3) {
				// The third click sets whichever axis the second click left open.
				if (order == AxisOrder.MINORFIRST) {
					basicEllipse.getParams().updateSemiMajorAxisPointX(imageMousePoint.getX());
					basicEllipse.getParams().getSemiMajorAxisPoint().getParams().getPoint().setX(imageMousePoint.getX());
				} else {
					basicEllipse.getParams().updateSemiMinorAxisPointY(imageMousePoint.getY());
					basicEllipse.getParams().getSemiMinorAxisPoint().getParams().getPoint().setY(imageMousePoint.getY());
				}
				// The ellipse is finished before it and its points join the move group.
				basicEllipse.finishEllipse();

				ellipseGroup.addIndependentBasicObject(basicEllipse);
				ellipseGroup.addMovedBasicObject(basicEllipse.getParams().getCenterPoint());
				ellipseGroup.addIndependentBasicObject(basicEllipse.getParams().getSemiMinorAxisPoint());
				ellipseGroup.addIndependentBasicObject(basicEllipse.getParams().getSemiMajorAxisPoint());

				setBasicObjectsActionsProducer();

				// When notRecorded is set no model is made and no completion is reported; an
				// existing model, such as one given to the constructor, is reused rather than
				// replaced.
				if (!notRecorded) {
					if (dataModel == null) {
						dataModel = new EllipseDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					measureCompleted(true);
				}
			}
		}
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null) {
			ImagePoint imageMousePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// Between the second and third clicks, moving the mouse previews the open axis; only
			// the ellipse params change here, and the axis point's own coordinate waits for the
			// third click.
			if (nbClicks == 2) {
				if (order == AxisOrder.MINORFIRST) {
					basicEllipse.getParams().updateSemiMajorAxisPointX(imageMousePoint.getX());

				} else {
					basicEllipse.getParams().updateSemiMinorAxisPointY(imageMousePoint.getY());
				}
			}
		}
	}	
	
	@Override
	protected void removeMoveGroups() {
		ellipseGroup.clearAll();
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {

	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}

	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	@Override
	public BasicObjectPoint getSurfaceDefaultArrowPosition() {
		// Both arrow positions sit on the center point, so basicEllipse must already exist.
		return basicEllipse.getParams().getCenterPoint();
	}

	@Override
	public double getSurfaceMeasure() {
		// The region is refreshed before the area is read; the perimeter below reads an
		// approximate value without that step.
		updateRegionForMeasure();
		return basicEllipse.getSurfaceMeasure();
	}

	@Override
	public BasicObjectPoint getPerimeterDefaultArrowPosition() {
		return basicEllipse.getParams().getCenterPoint();
	}

	@Override
	public double getPerimeterMeasure() {
		return basicEllipse.getPerimeterApproximativeMeasure();
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectEllipse();
	}

	/**
	 * Each tool is created once per object and rebound to the current ellipse every time its
	 * getter runs.
	 */
	private BasicEraserTool eraserTool = new BasicEraserTool();
	private BasicHideOutsideTool hideOutsideTool = new BasicHideOutsideTool();

	
	@Override
	public BasicEraserTool getBasicEraserTool() {
		eraserTool.setBasicObject(basicEllipse);
		return eraserTool;
	}

	@Override
	public BasicHideOutsideTool getBasicHideOutsideTool() {
		hideOutsideTool.setBasicObject(basicEllipse);
		return hideOutsideTool;
	}	

	@Override
	protected List<MoveGroup> getMoveGroups() {
		// A new list is built on each call.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(ellipseGroup);
		return groups;
	}

	@Override
	public ComplexObjectEllipseParams getParams() {
		return (ComplexObjectEllipseParams) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored without error.
		if (complexObjectParams instanceof ComplexObjectEllipseParams)
			super.setParams(complexObjectParams);
	}

	
	@Override
	public MeasureDataModel getDataModel() {

		// Returns null until both a model and an ellipse exist.
		if ((dataModel != null) && (basicEllipse != null)) {

			// Points, color and hide flags are written only while measureisBeingUpdated is set;
			// the flag is then cleared, so later calls return the model as it is.
			if (measureisBeingUpdated) {
				dataModel.setPoint(buildContextualPoint(basicEllipse.getParams().getCenterPoint().getParams().getPoint()), 1);
				dataModel.setPoint(buildContextualPoint(basicEllipse.getParams().getSemiMinorAxisPoint().getParams().getPoint()), 2);
				dataModel.setPoint(buildContextualPoint(basicEllipse.getParams().getSemiMajorAxisPoint().getParams().getPoint()), 3);
				// Stored as, for example, "255,0,0".
				dataModel.setColorRGB(getColor().getRed() + ","
						+ getColor().getGreen() + ","
						+ getColor().getBlue());
				updateDataModelHideInOut();

				measureisBeingUpdated = false;
			}
			return dataModel;

		} else return null;
	}

	@Override
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
		// The cast relies on super.copy returning a ComplexObjectEllipse.
		ComplexObjectEllipse copyComplexEllipse =
				(ComplexObjectEllipse) super.copy(msobj, di, storable);
		BasicObjectEllipse copyBasicEllipse =
				(BasicObjectEllipse) basicEllipse.getObjectCopy(copyComplexEllipse, null);
		copyBasicEllipse.finishEllipse();
		copyComplexEllipse.basicEllipse = copyBasicEllipse;
		// Binds the copy's eraser to its own ellipse before its hide flags are set.
		copyComplexEllipse.getBasicEraserTool().setBasicObject(copyBasicEllipse);
		BasicObjectPoint copyCenterPoint = copyBasicEllipse.getParams().getCenterPoint();
		BasicObjectPoint copySemiMinorAxisPoint = copyBasicEllipse.getParams().getSemiMinorAxisPoint();
		BasicObjectPoint copySemiMajorAxisPoint = copyBasicEllipse.getParams().getSemiMajorAxisPoint();
		copyComplexEllipse.addBasicObject(copyBasicEllipse, false);
		copyComplexEllipse.addBasicObject(copyCenterPoint, true);
		copyComplexEllipse.addBasicObject(copySemiMinorAxisPoint, true);
		copyComplexEllipse.addBasicObject(copySemiMajorAxisPoint, true);
		// The copy's objects are added to the copy's own ellipseGroup.
		copyComplexEllipse.ellipseGroup.addIndependentBasicObject(copyBasicEllipse);
		copyComplexEllipse.ellipseGroup.addMovedBasicObject(copyCenterPoint);
		copyComplexEllipse.ellipseGroup.addIndependentBasicObject(copySemiMinorAxisPoint);
		copyComplexEllipse.ellipseGroup.addIndependentBasicObject(copySemiMajorAxisPoint);

		// Color and hide flags are carried over after the copy's tools are bound, so the flag
		// setters act on the copied ellipse.
		ColorRGB copyColorRGB = new ColorRGB(getColor().toString());
		copyComplexEllipse.setColor(copyColorRGB.getColor());
		copyComplexEllipse.setHiddenInside(isHiddenInside());
		copyComplexEllipse.setHiddenOutside(isHiddenOutside());

		copyComplexEllipse.setBasicObjectsActionsProducer();

		return copyComplexEllipse;
	}
		
	@Override
	public boolean isHiddenInside() {
		// True only when the eraser's other mode is ERASER and that mode is active.
		return (getBasicEraserTool().getOtherMode() == BasicObjectParams.BasicObjectMode.ERASER)
				&& getBasicEraserTool().isOtherMode();
	}

	@Override
	public boolean isHiddenOutside() {
		return (getBasicHideOutsideTool().getOtherMode() == BasicObjectParams.BasicObjectMode.OUTSIDEHIDDEN)
				&& getBasicHideOutsideTool().isOtherMode();
	}

	@Override
	public void setHiddenInside(boolean hideInside) {
		// The tool is changed and the slices repainted only when the requested state differs from
		// the current one.
		if (isHiddenInside() != hideInside) {
			getBasicEraserTool().setOtherMode();
			repaintSlices();			
		}
	}

	@Override
	public void setHiddenOutside(boolean hideOutside) {
		if (isHiddenOutside() != hideOutside) {
			getBasicHideOutsideTool().setOtherMode();
			repaintSlices();
		}
	}

	@Override
	public void updateDataModelHideInOut() {
		dataModel.setHiddenInside(isHiddenInside());
		dataModel.setHiddenOutside(isHiddenOutside());
	}

	@Override
	protected List<ImagePoint> getReferenceImagePointsForRegion() {
		return basicEllipse.getReferenceImagePointsForRegion();
	}

	@Override
	public List<BasicObjectPoint> getBasicPoints() {
		// Returns a new empty list on each call.
		return new ArrayList<BasicObjectPoint>(0);
	}


	}
