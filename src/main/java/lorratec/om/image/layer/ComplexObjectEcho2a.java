/*
 * Extends the one-point echo measure to two points and reports the absolute vertical distance
 * between them in centimetres. Moves before the first counted click position pt1, the next click
 * fixes it and starts pt2, and the following click fixes pt2. A solid line joins the two
 * intersection points, and a label sits near its midpoint on a side chosen from the screen slope.
 * getDataModel stores both points, the distance, the label position and the color only when both
 * points exist.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.Echo2aDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;

import java.awt.event.MouseEvent;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectEcho2a extends ComplexObjectEcho1 {

	/**
	 * Members
	 */
	private EchoPoint pt2;
	private BasicObjectLine line;

	public ComplexObjectEcho2a() {
		// super() has already run this class's init through virtual dispatch. The title and unit
		// are switched to a distance in cm, and init runs again.
		echoYValue.setTitle("\u0394Dist");
		echoYValue.setUnit(USRegionCalibrationModule.PhysicalUnitDirection.CM.getDisplayValue());
		init();
	}

	@Override
	protected void init() {
		labelName = "Dist";
		initNbOfClicks();
		pt1 = new EchoPoint(this);
		pt2 = new EchoPoint(this);
		// Visibility for both points is handled by the repaintSlices override here.
		byPassShowDashedLines = true;
	}

	@Override
	protected void initDataModel() {
		// Unlike the parent, this creates a fresh model on every call.
		dataModel = new Echo2aDataModel(false);
		initiateMeasureDataModel(dataModel);
	}

	public ComplexObjectEcho2a(Echo2aDataModel measure, ImageSlice imageSlice) {
		this();
		dataModel = measure;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		if (loaded)
			return;

		// Points
		Point3D point3d = dataModel.getPointAt(1);

		// Workaround for points of early R480 beta US measures
		point3d = workaroundEarly480BetaUsPoint(point3d);

		ImagePoint imagePoint = toImagePoint(point3d);
		pt1.update(imagePoint);
		pt1.actionWhenClick(imagePoint);
		pt1.showDashedLines(false);

		point3d = dataModel.getPointAt(2);

		// Workaround for points of early R480 beta US measures
		point3d = workaroundEarly480BetaUsPoint(point3d);

		imagePoint = toImagePoint(point3d);
		pt2.update(imagePoint);
		pt2.actionWhenClick(imagePoint);
		pt2.showDashedLines(false);

		// The line's extremities are the intersection points themselves, so the line follows them
		// when they are dragged.
		line = new BasicObjectLine(this);
		line.setEnabled(false);
		line.setFirstExtremity(pt1.intersect);
		line.setSecondExtremity(pt2.intersect);
		addBasicObject(line, false);
		line.finishLine();

		// Compute the value before creating the text label
		hasValue = true;
		// hasValue must be set first, or updateValue returns without computing.
		updateValue();

		// Label
		point3d = dataModel.getLabelPosition();
		point3d = workaroundEarly480BetaUsPoint(point3d);
		imagePoint = toImagePoint(point3d);
		createLabel(imagePoint);

		// Force simulation of 2 clicks
		nbClicks = 2;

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

	@Override
	protected void initNbOfClicks() {
		nbOfClicks = 2;
	}

	@Override
	public void actionWhenClick(MouseEvent me) {

		// Until pt1 exists, the counter is held at 0 so that further moves keep driving pt1.
		if (!pt1.isInitialized()) {
			// First point not placed yet: reset the click count
			nbClicks = 0;
			actionWhenMove(me);
		} else if (nbClicks == 1) {
			// Fixes pt1 and starts a fresh pt2 at the same spot. With both points initialized,
			// updateLine creates the joining line.
			pt1.actionWhenClick(getImagePoint(me));
			pt2 = new EchoPoint(this);
			pt2.update(getImagePoint(me));
			updateLine();
			hasValue = true;
		} else if (nbClicks == 2) {
			// The final click fixes pt2, hides the dashed lines and creates the model.
			pt2.actionWhenClick(getImagePoint(me));
			setBasicObjectsActionsProducer();
			pt1.showDashedLines(false);
			pt2.showDashedLines(false);
			hasValue = true;

			initDataModel();
		}
	}

	// --------------------------------------------------------------------------------------------------------------
	// INTERFACE
	// PROCESS IMAGE HANDLER EVENT
	// --------------------------------------------------------------------------------------------------------------

	@Override
	public void actionWhenMove(MouseEvent me) {
		if (!(me.getSource() instanceof ImageWindowSlice))
			return;

		ImagePoint imagePoint = getImagePoint(me);

		// Before the first counted click, moves drive pt1. After it, pt1 is refitted and pt2
		// follows the mouse.
		if (nbClicks == 0) {
			pt1.update(imagePoint);
		} else if (nbClicks == 1) {
			pt1.update();
			if (pt2.update(imagePoint))
				drawLabel();

			updateLine();
		}
	}

	private void updateLine() {
		// If either point is missing, the line is removed so it never references a null
		// intersection.
		if (pt1 == null || !pt1.isInitialized() || pt2 == null || !pt2.isInitialized()) {
			if (line != null)
				removeBasicObject(line);
			line = null;
			return;
		} else {
			if (line == null) {
				line = new BasicObjectLine(this);
				line.setEnabled(false);
				line.setFirstExtremity(pt1.intersect);
				line.setSecondExtremity(pt2.intersect);
				addBasicObject(line, false);
				line.finishLine();
			}
		}
	}

	/**
	 * Updates data with new values
	 */
	private void updateValue() {
		if (!hasValue)
			return;

		try {
			// For example, pt1 at y=100, pt2 at y=300 and a delta of 0.02 give 200*0.02 = 4, so 4
			// cm. Math.abs drops the order of the points.
			float y = (float) ((pt2.getImagePoint().getY() -
					pt1.getImagePoint().getY()) * usRegionCalibrationModule.getPhysicalDeltaY());

			echoYValue.setValue(Math.abs(y));

		} catch (Exception e) {
			// The failure is recorded through System_Out_Display, and the value keeps its previous
			// contents.
			System_Out_Display.addSaveError("ComplexObjectEcho2a : Unable to update value");
		}
	}

	/**
	 * Draw the label text on the current position
	 */
	private void drawLabel() {
		if (pt1 == null || pt2 == null) {
			label = null;
			return;
		}

		// The value is refreshed before the label text is read.
		updateValue();
		ImagePoint labelPoint = getLabelPoint();

		if (label == null) {
			createLabel(labelPoint);
		} else {
			// update label position if not moved
			if (!isLabelMoved)
				label.getParams().getLabelPosition().setImagePoint(labelPoint);

			// update text label
			label.getParams().setLabelText(getLabelValues());
			// Label text sits on the side away from the line; a positive screen slope uses anchor
			// TEXT_ANCHOR_SW.
			label.getParams().setTextAnchor((getScreenSlope() > 0)
					? TEXT_ANCHOR_SW
					: TEXT_ANCHOR_NW);
		}
	}

	private void createLabel(ImagePoint labelPoint) {
		BasicObjectPoint labelBasicPoint = new BasicObjectPoint(labelPoint, ComplexObjectEcho2a.this);
		labelBasicPoint.getParams().setVisible(false);
		label = new BasicObjectLabel(labelBasicPoint, getLabelValues(), ComplexObjectEcho2a.this);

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
		label.setEnabled(true);

		addBasicObject(labelBasicPoint, false);
		addBasicObject(label, false);

		labelGroup.addIndependentBasicObject(labelBasicPoint);
		labelGroup.addIndependentBasicObject(label);

		// The side is chosen the same way as in drawLabel, so a new label starts on the same side
		// that later moves keep.
		label.getParams().setTextAnchor((getScreenSlope() > 0)
				? TEXT_ANCHOR_SW
				: TEXT_ANCHOR_NW);

		// init isLabelMoved
		ImagePoint automaticLabelPoint = getLabelPoint();
		isLabelMoved = !labelPoint.equalsApprox(automaticLabelPoint);
	}

	private ImagePoint getLabelPoint() {
		// The label sits at the midpoint shifted right by 10, then up or down by 10 according to
		// the slope. For example, points (100,100) and (200,300) give (160,190) or (160,210).
		return new ImagePoint((pt1.getImagePoint().getX() + pt2.getImagePoint().getX()) / 2 + 10,
				(pt1.getImagePoint().getY() + pt2.getImagePoint().getY()) / 2 + ((getScreenSlope() > 0) ? -10 : 10));
	}

	/**
	 * Compute the slope in Screen coordinates
	 *
	 * @return the slope in Screen coordinates
	 */
	private double getScreenSlope() {
		// Screen coordinates are used so that the side choice matches the slice's image-to-screen
		// mapping.
		ScreenPoint sp1 = currentImageSlice.computeScreenPoint(pt1.getImagePoint());
		ScreenPoint sp2 = currentImageSlice.computeScreenPoint(pt2.getImagePoint());

		return (sp2.getY() - sp1.getY()) / (sp2.getX() - sp1.getX());
	}

	@Override
	public void updateElements() {
		if (pt1.intersect == null)
			return;

		// Both points are refitted before the label is redrawn from them.
		pt1.update();

		if (pt2 != null)
			pt2.update();

		drawLabel(); // Redisplay info Label
	}

	@Override
	public MeasureDataModel getDataModel() {
		if (dataModel == null)
			return null;

		if (measureisBeingUpdated) {
			// Until both points exist, the model is left as it is and the update flag stays set.
			if (pt1 != null && pt1.isInitialized() && pt2 != null && pt2.isInitialized()) {
				dataModel.clearPoints();
				if (hasValue) {
					dataModel.addPoint(buildContextualPoint(pt1.intersect.getParams().getPoint()));
					dataModel.addPoint(buildContextualPoint(pt2.intersect.getParams().getPoint()));
				}
				addValue(echoYValue, MeasureValueType.US_Y_DELTA);
				dataModel.setLabelPosition(
						buildContextualPoint(label.getParams().getLabelPosition().getParams().getPoint()));
				dataModel.setColorRGB(
						getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());

			} else {
				return dataModel;
			}
		}

		measureisBeingUpdated = false;
		return dataModel;
	}

	@Override
	public void repaintSlices() {
		// The dashed lines show while the measure is still being placed or while either point is
		// hovered.
		boolean showDashedLines = nbClicks < 2 ||
				pt1.isInitialized() && pt1.isMouseOver() ||
				pt2.isInitialized() && pt2.isMouseOver();

		pt1.showDashedLines(showDashedLines);
		pt2.showDashedLines(showDashedLines);
		super.repaintSlices();
	}

	@Override
	public String[] getLabelValues() {
		// A single line of text for the distance. The gradient from the parent is not shown.
		String[] labelValues = { echoYValue.formatValue() };
		return labelValues;
	}

}
