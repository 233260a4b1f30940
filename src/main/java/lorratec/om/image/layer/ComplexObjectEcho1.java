/*
 * Implements a one-point ultrasound measure. As the mouse moves, an EchoPoint places a point with
 * dashed horizontal and vertical lines that span the image region, and a label shows a velocity
 * read from the point's vertical position plus a pressure gradient derived from it. A click fixes
 * the point, then builds and completes the data model, and loadFromDataModel rebuilds the same
 * objects from a stored model. The fields hasValue, label and isLabelMoved link the point, the
 * value computation and the label. getDataModel writes the point, values, label position and color
 * back into the model.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.Echo1DataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.slf4j.Logger;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Point3D;

public class ComplexObjectEcho1 extends ComplexObjectForEcho {
	/**
	 * Nested class to store vertical/Horizontal lines and the intersection point
	 */
	public class EchoPoint {

		BasicObjectLine vertLine;
		BasicObjectLine horzLine;
		BasicObjectPoint intersect;
		/**
		 * Built on click. The lines are added as moved objects and the point as an independent
		 * one, so dragging the point carries both lines with it.
		 */
		MoveGroup group;
		ComplexObjectEcho1 parent;

		public EchoPoint(ComplexObjectEcho1 parentComplexObject) {
			parent = parentComplexObject;
		}

		/**
		 * Disables the lines and enables the point so that picking hits the point rather than a
		 * line. A click outside the image decrements nbClicks so that it is not counted.
		 */
		void actionWhenClick(ImagePoint mousePoint) {
			if (isInsideImage(mousePoint)) {
				// Forces not to select the lines instead of the point
				vertLine.getParams().setEnabled(false);
				horzLine.getParams().setEnabled(false);
				intersect.getParams().setEnabled(true);
				// Initialises moveGroup
				group = new MoveGroup(parent);
				group.addMovedBasicObject(vertLine);
				group.addMovedBasicObject(horzLine);
				group.addIndependentBasicObject(intersect);
			} else {
				nbClicks--;
			}
		}

		/**
		 * Re-runs update at the point's current position, which refits the lines to the current
		 * region. Returns false when no point exists.
		 */
		boolean update() {
			return intersect != null ? update(intersect.getParams().getImagePoint()) : false;
		}

		/**
		 * Inside the image, creates or moves the lines and the point and returns true. For a null
		 * or outside point, it removes and nulls them and the shared label and returns false,
		 * which callers treat as having no value.
		 */
		boolean update(ImagePoint mousePoint) {

			if (mousePoint == null || !isInsideImage(mousePoint)) {
				if (horzLine != null)
					removeBasicObject(horzLine);
				horzLine = null;
				if (vertLine != null)
					removeBasicObject(vertLine);
				vertLine = null;
				if (intersect != null)
					removeBasicObject(intersect);
				intersect = null;
				if (label != null) {
					// The label's position point is removed too, because createLabel adds it as a
					// separate basic object.
					removeBasicObject(label.getParams().getLabelPosition());
					removeBasicObject(label);
				}
				label = null;
				return false;

			} else {

				Region r = getRegion(currentImageSlice.getDicomImage());

				// The lines span the whole region. For example, a region of x 0..640 and y 0..480
				// with the mouse at (100,200) gives a horizontal line from (0,200) to (640,200)
				// and a vertical line from (100,0) to (100,480).
				ImagePoint leftPoint = new ImagePoint(r.xmin, mousePoint.getY());
				ImagePoint rightPoint = new ImagePoint(r.xmax, mousePoint.getY());
				ImagePoint topPoint = new ImagePoint(mousePoint.getX(), r.ymin);
				ImagePoint bottomPoint = new ImagePoint(mousePoint.getX(), r.ymax);

				if (horzLine == null) {
					horzLine = new BasicObjectLine(leftPoint, rightPoint, ComplexObjectEcho1.this);
					addBasicObject(horzLine, false, "dashed/thin_dashed");
				} else {
					horzLine.getFirstExtremity().setImagePoint(leftPoint);
					horzLine.getSecondExtremity().setImagePoint(rightPoint);
				}
				horzLine.finishLine();

				if (vertLine == null) {
					vertLine = new BasicObjectLine(topPoint, bottomPoint, ComplexObjectEcho1.this);
					addBasicObject(vertLine, false, "dashed/thin_dashed");
				} else {
					vertLine.getFirstExtremity().setImagePoint(topPoint);
					vertLine.getSecondExtremity().setImagePoint(bottomPoint);
				}
				vertLine.finishLine();

				if (intersect == null) {
					intersect = new BasicObjectPoint(mousePoint, ComplexObjectEcho1.this);
					intersect.getParams().setPainted(true);
					addBasicObject(intersect, true);
				} else {
					intersect.setImagePoint(mousePoint);
				}
				intersect.finishPoint();
				return true;
			}
		}

		/**
		 * True when any actor of the intersection point reports itself current. repaintSlices uses
		 * this to show the dashed lines only while the point is hovered.
		 */
		public boolean isMouseOver() {

			if (intersect != null) {

				for (BasicObjectActor actor : intersect.getBasicObjectActors())
					if (actor.isCurrent())
						return true;
			}

			return false;
		}

		public ImagePoint getImagePoint() {
			// Requires update to have created the intersection point first.
			return intersect.getParams().getImagePoint();
		}

		public boolean isInitialized() {
			return (intersect != null) && (horzLine != null) && (vertLine != null);
		}

		public void showDashedLines(Boolean show) {

			if (horzLine != null)
				horzLine.getParams().setVisible(show);

			if (vertLine != null)
				vertLine.getParams().setVisible(show);
		}
	}

	/**
	 * Constants
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Members
	 */
	protected int nbOfClicks;
	// Point 1
	protected EchoPoint pt1;
	/**
	 * Shared with EchoPoint.update, which removes and nulls it when the point leaves the image.
	 */
	protected BasicObjectLabel label;
	protected MoveGroup labelGroup = new MoveGroup(this);
	/**
	 * Set once the user drags the label. While it is true, drawLabel refreshes only the text and
	 * keeps the label's position.
	 */
	protected boolean isLabelMoved = false;

	// Data to update Measure
	boolean hasValue = false;
	EchoValue echoYValue = new EchoValue("Vel", null,
			USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC.getDisplayValue(), "Velocity",
			2);
	EchoValue echoGPValue = new EchoValue("GP", null, "mmHg", "Gradient of pression",
			2);

	/**
	 * When true, repaintSlices leaves the dashed-line visibility alone.
	 */
	boolean byPassShowDashedLines = false;

	public ComplexObjectEcho1() {
		init();
	}

	/**
	 * Called from the constructor through virtual dispatch, so a subclass override already runs
	 * during this constructor.
	 */
	protected void init() {
		labelName = "Vmax";
		initNbOfClicks();
		pt1 = new EchoPoint(this);
	}

	protected void initDataModel() {
		// The model is created only once, so later clicks reuse it.
		if (dataModel == null) {
			dataModel = new Echo1DataModel(false);
			initiateMeasureDataModel(dataModel);
		}
	}

	public ComplexObjectEcho1(Echo1DataModel measure, ImageSlice imageSlice) {
		this();
		dataModel = measure;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		// forceUpdateMeasure calls this on every update, so the guard limits the rebuild to one
		// run.
		if (loaded)
			return;

		// Points
		Point3D point3d = dataModel.getPointAt(1);

		// Workaround for points of early R480 beta US measures
		point3d = workaroundEarly480BetaUsPoint(point3d);

		ImagePoint imagePoint = toImagePoint(point3d);

		// update must run before actionWhenClick, because it creates the lines and point that the
		// click then puts into a move group.
		pt1.update(imagePoint);
		pt1.actionWhenClick(imagePoint);
		pt1.showDashedLines(false);

		// Compute the values before creating the text label
		hasValue = true;

		updateValue(pt1.intersect.getParams().getImagePoint());

		point3d = dataModel.getLabelPosition();
		point3d = workaroundEarly480BetaUsPoint(point3d);
		imagePoint = toImagePoint(point3d);
		// createLabel compares this stored position with the automatic one to set isLabelMoved.
		createLabel(imagePoint);

		// Force simulation of 1 clicks
		nbClicks = 1;

		// Color
		// Set the color of the measure
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());

		// update measure ActionProducer
		setBasicObjectsActionsProducer();

		// Repaint the slice
		currentImageSlice.repaint();

		loaded = true;
	}

	protected void initNbOfClicks() {
		nbOfClicks = 1;
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectDistanceParams();
	}

	// --------------------------------------------------------------------------------------------------------------
	// INTERFACE
	// PROCESS IMAGE HANDLER EVENT
	// --------------------------------------------------------------------------------------------------------------

	@Override
	public void actionWhenClick(MouseEvent me) {
		// A click fixes the point only after moves have created it. Otherwise the click acts as a
		// move and is not counted.
		if (pt1.isInitialized()) {
			pt1.actionWhenClick(getImagePoint(me));
			setBasicObjectsActionsProducer();
			pt1.showDashedLines(false);
			// Measures marked notRecorded are drawn but never get a data model or completion.
			if (!notRecorded) {
				initDataModel();
				measureCompleted(false);
			}
		} else {
			actionWhenMove(me);
			// The point is not placed yet: do not count this click
			nbClicks--;
		}
	}

	@Override
	public void actionWhenMove(MouseEvent me) {
		if (!(me.getSource() instanceof ImageWindowSlice)) {
			return;
		}

		// Check the new position
		ImagePoint imagePoint = getImagePoint(me);
		// hasValue follows whether the point lies inside the image.
		hasValue = pt1.update(imagePoint);
		if (hasValue)
			drawLabel(imagePoint);
	}

	/**
	 * Redraws the lines and the label
	 */
	private void draw() {
		if (pt1.intersect == null)
			return;

		// Refits the lines to the current region. A point that is now outside clears everything
		// and skips the label.
		hasValue = pt1.update();
		if (!hasValue)
			return;

		// Redisplay info Label
		drawLabel(pt1.intersect.getParams().getImagePoint());
	}

	/**
	 * Updates data with new values
	 *
	 * @param mousePoint
	 *            ImagePoint
	 */
	private void updateValue(ImagePoint mousePoint) {

		if (!hasValue)
			return;

		Region r = getRegion(currentImageSlice.getDicomImage());

		try {
			// The value is the absolute offset from the reference row and the region top, scaled
			// by the physical delta. For example, y=300, reference 50, ymin 100 and delta 0.5 give
			// (300-50-100)*0.5 = 75.
			echoYValue.setValue(Math.abs((float) ((mousePoint.getY() - usRegionCalibrationModule.getReferencePixelY0()
					- r.ymin) * usRegionCalibrationModule.getPhysicalDeltaY())));

			// Squares the velocity times 4, and the division by 10000 turns (cm/s)² into (m/s)².
			// For example, 200 cm/s gives 4*200*200/10000 = 16.
			echoGPValue.setValue((4.0F * echoYValue.getValue() * echoYValue.getValue()) / 10000.0F);
		} catch (Exception e) {
			// On failure, both values keep their previous contents.
			LOGGER.error("ComplexObjectEcho1 : Unable to update value", e);
		}
	}

	/**
	 * Draw the label text on the current position
	 */
	private void drawLabel(ImagePoint mousePoint) {

		// Values must be updated before the label text is read from them.
		updateValue(mousePoint);
		ImagePoint labelPoint = getLabelPoint();

		if (label == null) {
			createLabel(labelPoint);
		} else {
			// update label position if not moved
			if (!isLabelMoved)
				label.getParams().getLabelPosition().setImagePoint(labelPoint);
			// update text label
			label.getParams().setLabelText(getLabelValues());
		}
	}

	private void createLabel(ImagePoint labelPoint) {

		// A hidden point carries the label's position, which is what the label group moves and
		// what gets saved.
		BasicObjectPoint labelBasicPoint = new BasicObjectPoint(labelPoint, ComplexObjectEcho1.this);
		labelBasicPoint.getParams().setVisible(false);
		label = new BasicObjectLabel(labelBasicPoint, getLabelValues(), ComplexObjectEcho1.this);

		// Add listener to know when label is moved.
		label.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event<?> event) {
				if (event instanceof BasicObjectEvent.BasicObjectEventDrag) {
					isLabelMoved = true;
				}
			}
		});
		label.getParams().setPainted(true);
		label.getParams().setTextAnchor(TEXT_ANCHOR_SW);
		label.setEnabled(true);
		addBasicObject(labelBasicPoint, false);
		addBasicObject(label, false);

		labelGroup.addIndependentBasicObject(labelBasicPoint);
		labelGroup.addIndependentBasicObject(label);

		// init isLabelMoved
		ImagePoint automaticLabelPoint = getLabelPoint();
		// A position that differs from the automatic one counts as moved, so a reloaded measure
		// keeps the user's label placement.
		isLabelMoved = !labelPoint.equalsApprox(automaticLabelPoint);
	}

	private ImagePoint getLabelPoint() {
		// Offset up and to the right of the point. For example, a point at (100,200) gives
		// (110,190).
		return new ImagePoint(pt1.getImagePoint().getX() + 10, pt1.getImagePoint().getY() - 10);
	}

	@Override
	public int getNbOfClicks() {
		// Returns the fixed count from initNbOfClicks, not the running nbClicks counter.
		return nbOfClicks;
	}

	@Override
	protected void removeMoveGroups() {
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
	public ComplexObject newComplexObject() {
		return new ComplexObjectEcho1();
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		// Reports only the label group. The point's group is held by EchoPoint.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(labelGroup);
		return groups;
	}

	@Override
	public ComplexObjectDistanceParams getParams() {
		return (ComplexObjectDistanceParams) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of other types are ignored, which keeps the cast in getParams valid.
		if (complexObjectParams instanceof ComplexObjectDistanceParams)
			super.setParams(complexObjectParams);
	}

	@Override
	public void updateElements() {
		draw();
	}

	public String[] getLabelValues() {
		// The order is velocity first, then gradient, as the label lines show them.
		String[] labelValues = { echoYValue.formatValue(), echoGPValue.formatValue(), };
		return labelValues;
	}

	@Override
	public MeasureDataModel getDataModel() {
		if (dataModel == null)
			return null;

		// The model is rewritten only while measureisBeingUpdated is set, and the flag is then
		// cleared, so later calls return it unchanged.
		if (measureisBeingUpdated) {
			dataModel.clearPoints();
			if (hasValue) {
				dataModel.addPoint(buildContextualPoint(pt1.intersect.getParams().getPoint()));
			}
			addValue(echoYValue, MeasureValueType.US_Y_POS);
			addValue(echoGPValue, MeasureValueType.US_GP);
			dataModel.setLabelPosition(
					buildContextualPoint(label.getParams().getLabelPosition().getParams().getPoint()));
			// Stored as "r,g,b", for example "255,0,0", which loadFromDataModel reads back through
			// ColorRGB.
			dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
		}

		measureisBeingUpdated = false;
		return dataModel;
	}

	@Override
	public void forceUpdateMeasure() {
		// Loading runs before the parent update so that the objects exist when it runs.
		loadFromDataModel();
		super.forceUpdateMeasure();
	}

	@Override
	public void repaintSlices() {
		if (!byPassShowDashedLines) {
			// The dashed lines stay visible only while the point is hovered.
			boolean showDashedLines = pt1.isInitialized() && pt1.isMouseOver();
			pt1.showDashedLines(showDashedLines);
		}

		super.repaintSlices();
	}
}
