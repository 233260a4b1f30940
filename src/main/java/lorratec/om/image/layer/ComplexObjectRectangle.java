/*
 * A rectangle measurement drawn on an image slice with two clicks. The first click creates a
 * BasicObjectRectangle and registers it together with its four corner points. Mouse moves then
 * drag the bottom-right corner until the second click, which finishes the shape, fills the move
 * group and, unless notRecorded is set, creates the data model and reports the measure as
 * completed. loadFromDataModel repeats the same steps from stored points 1 and 2. Surface and
 * perimeter are computed from the four corners, and the hide-inside and hide-outside state lives
 * in two tool instances that are bound to the current rectangle whenever they are fetched.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.RectangleDataModel;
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
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectRectangle extends ComplexObjectSurfaceAndPerimeter
		implements ISurfaceProvider, IPerimeterProvider, IEraserTool {

	/**
	 * Static, so every instance reports the same click count through getNbOfClicks.
	 */
	private static int nbOfClicks = 2;
	protected BasicObjectRectangle basicRectangle;
	/**
	 * The rectangle is registered as the moved object and each corner as an independent object of
	 * this group.
	 */
	protected MoveGroup rectangleGroup = new MoveGroup(this);
	/**
	 * Both tools are reused for the object's lifetime, and their getters bind them to
	 * basicRectangle on each call.
	 */
	private BasicEraserTool eraserTool = new BasicEraserTool();
	private BasicHideOutsideTool hideOutsideTool = new BasicHideOutsideTool();

	public ComplexObjectRectangle() {
		super();
	}

	public ComplexObjectRectangle(RectangleDataModel rectangleDataModel, ImageSlice imageSlice) {
		this();
		dataModel = rectangleDataModel;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		// Stored point 1 becomes the starting corner and point 2 the opposite corner, in the same
		// order as the two clicks in firstDrawStep and seconDrawStep.
		basicRectangle = new BasicObjectRectangle(toImagePoint(dataModel.getPointAt(1)), this);
		addBasicObject(basicRectangle, false);
		addBasicObject(basicRectangle.getTopRightPoint(), true);
		addBasicObject(basicRectangle.getTopLeftPoint(), true);
		addBasicObject(basicRectangle.getBottomLeftPoint(), true);
		addBasicObject(basicRectangle.getBottomRightPoint(), true);
		basicRectangle.setBottomRightPoint(toImagePoint(dataModel.getPointAt(2)));
		basicRectangle.finishRectangle();
		// The hide flags go through getBasicEraserTool and getBasicHideOutsideTool, which bind to
		// basicRectangle, so they can only be applied after the rectangle exists.
		setHiddenInside(dataModel.isHiddenInside());
		setHiddenOutside(dataModel.isHiddenOutside());
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
		updateRectangleGroup();
		setBasicObjectsActionsProducer();
	}

	protected void updateRectangleGroup() {
		rectangleGroup.addMovedBasicObject(basicRectangle);
		rectangleGroup.addIndependentBasicObject(basicRectangle.getTopLeftPoint());
		rectangleGroup.addIndependentBasicObject(basicRectangle.getBottomRightPoint());
		rectangleGroup.addIndependentBasicObject(basicRectangle.getTopRightPoint());
		rectangleGroup.addIndependentBasicObject(basicRectangle.getBottomLeftPoint());
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectRectangleParams();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	/**
	 * Registers the rectangle with the flag false and each of its four corners with the flag true,
	 * anchored at the first click.
	 */
	private void firstDrawStep(ImagePoint point) {
		basicRectangle = new BasicObjectRectangle(point, this);
		addBasicObject(basicRectangle, false);
		addBasicObject(basicRectangle.getTopRightPoint(), true);
		addBasicObject(basicRectangle.getTopLeftPoint(), true);
		addBasicObject(basicRectangle.getBottomLeftPoint(), true);
		addBasicObject(basicRectangle.getBottomRightPoint(), true);
	}

	/**
	 * Finishes the geometry before createROI runs in ROI subclasses, so the ROI is built on a
	 * complete rectangle. A data model is created only when none exists yet: a RoiDataModel of
	 * type ROI_RECTANGLE for IComplexROI objects, otherwise a RectangleDataModel.
	 */
	private void seconDrawStep(ImagePoint point) {
		basicRectangle.setBottomRightPoint(point);
		basicRectangle.finishRectangle();
		if (this instanceof IComplexROI) {
			((IComplexROI) this).createROI();
		}
		updateRectangleGroup();
		setBasicObjectsActionsProducer();
		// When notRecorded is set, the shape is complete but no data model is made and
		// measureCompleted is not called.
		if (!notRecorded) {
			if (dataModel == null) {
				if (this instanceof IComplexROI) {
					dataModel = new RoiDataModel(false, MeasureType.ROI_RECTANGLE);
				} else {
					dataModel = new RectangleDataModel(false);
				}
				initiateMeasureDataModel(dataModel);
			}
			measureCompleted(true);
		}
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		if (currentImageSlice != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			if (nbClicks == 1)
				firstDrawStep(meImagePoint);
			else if (nbClicks == 2)
				seconDrawStep(meImagePoint);
		}
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			if (nbClicks == 1) {
				basicRectangle.setBottomRightPoint(meImagePoint);
			}
		}
	}

	@Override
	protected void removeMoveGroups() {
		rectangleGroup.clearAll();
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
	public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
		ComplexObjectRectangle copyComplexObject = (ComplexObjectRectangle) super.copy(msobj, di, storable);
		copyComplexObject.firstDrawStep(basicRectangle.getTopLeftPoint().getParams().getImagePoint());
		copyComplexObject.seconDrawStep(basicRectangle.getBottomRightPoint().getParams().getImagePoint());
		copyComplexObject.setHiddenInside(isHiddenInside());
		copyComplexObject.setHiddenOutside(isHiddenOutside());
		return copyComplexObject;
	}

	@Override
	public BasicObjectPoint getSurfaceDefaultArrowPosition() {
		return basicRectangle.getTopRightPoint();
	}

	/**
	 * Corners are passed in outline order (top-left, top-right, bottom-right, bottom-left) so that
	 * computeSurface walks around the shape.
	 */
	@Override
	public double getSurfaceMeasure() {
		List<BasicObjectPoint> points = new ArrayList<BasicObjectPoint>();
		points.add(basicRectangle.getTopLeftPoint());
		points.add(basicRectangle.getTopRightPoint());
		points.add(basicRectangle.getBottomRightPoint());
		points.add(basicRectangle.getBottomLeftPoint());
		return computeSurface(points);
	}

	@Override
	public BasicObjectPoint getPerimeterDefaultArrowPosition() {
		return basicRectangle.getBottomRightPoint();
	}

	/**
	 * The four segments close the outline, with the last one running from bottom-left back to
	 * top-left.
	 */
	@Override
	public double getPerimeterMeasure() {
		List<LineSegment> segments = new ArrayList<LineSegment>();
		segments.add(new LineSegment(basicRectangle.getTopLeftPoint().getParams().getImagePoint(),
				basicRectangle.getTopRightPoint().getParams().getImagePoint()));
		segments.add(new LineSegment(basicRectangle.getTopRightPoint().getParams().getImagePoint(),
				basicRectangle.getBottomRightPoint().getParams().getImagePoint()));
		segments.add(new LineSegment(basicRectangle.getBottomRightPoint().getParams().getImagePoint(),
				basicRectangle.getBottomLeftPoint().getParams().getImagePoint()));
		segments.add(new LineSegment(basicRectangle.getBottomLeftPoint().getParams().getImagePoint(),
				basicRectangle.getTopLeftPoint().getParams().getImagePoint()));
		return computePerimeterWithSegments(segments);
	}

	public ComplexObject newComplexObject() {
		return new ComplexObjectRectangle();
	}

	/**
	 * Returns the same tool instance every time, after binding it to the current rectangle.
	 */
	@Override
	public BasicEraserTool getBasicEraserTool() {
		eraserTool.setBasicObject(basicRectangle);
		return eraserTool;
	}

	@Override
	public BasicHideOutsideTool getBasicHideOutsideTool() {
		hideOutsideTool.setBasicObject(basicRectangle);
		return hideOutsideTool;
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(rectangleGroup);
		return groups;
	}

	public ComplexObjectRectangleParams getParams() {
		return (ComplexObjectRectangleParams) super.getParams();
	}

	/**
	 * Params of any other type are ignored without an error.
	 */
	public void setParams(ComplexObjectParams complexObjectParams) {
		if (complexObjectParams instanceof ComplexObjectRectangleParams)
			super.setParams(complexObjectParams);
	}

	/**
	 * Returns null until a rectangle is drawn and a model exists. Points 1 and 2 and the colour
	 * are written back only while measureisBeingUpdated is set, and the flag is then cleared. For
	 * example, pure red is stored as "255,0,0".
	 */
	public MeasureDataModel getDataModel() {
		if (basicRectangle == null) {
			return null;
		}
		if (dataModel == null) {
			return null;
		}
		if (measureisBeingUpdated) {
			dataModel.setPoint(buildContextualPoint(basicRectangle.getTopLeftPoint().getParams().getPoint()),
					1);
			dataModel
					.setPoint(buildContextualPoint(basicRectangle.getBottomRightPoint().getParams().getPoint()), 2);
			dataModel.setColorRGB(
					getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
			updateDataModelHideInOut();
			measureisBeingUpdated = false;
		}
		return dataModel;
	}

	/**
	 * True only when the eraser tool's other mode is ERASER and that mode is active.
	 */
	public boolean isHiddenInside() {
		return (getBasicEraserTool().getOtherMode() == BasicObjectParams.BasicObjectMode.ERASER
				&& getBasicEraserTool().isOtherMode());
	}

	public boolean isHiddenOutside() {
		return (getBasicHideOutsideTool().getOtherMode() == BasicObjectParams.BasicObjectMode.OUTSIDEHIDDEN
				&& getBasicHideOutsideTool().isOtherMode());
	}

	/**
	 * setOtherMode is called only when the current state differs from the requested one, so
	 * repeated calls with the same value leave the tool and the slices unchanged.
	 */
	public void setHiddenInside(boolean hideInside) {
		if (isHiddenInside() != hideInside) {
			getBasicEraserTool().setOtherMode();
			repaintSlices();
		}
	}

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
		return basicRectangle.getReferenceImagePointsForRegion();
	}

	@Override
	public List<BasicObjectPoint> getBasicPoints() {
		return Arrays.asList(new BasicObjectPoint[] { this.basicRectangle.getTopRightPoint(),
				this.basicRectangle.getBottomRightPoint(), this.basicRectangle.getBottomLeftPoint(),
				this.basicRectangle.getTopLeftCorner() });
	}

}
