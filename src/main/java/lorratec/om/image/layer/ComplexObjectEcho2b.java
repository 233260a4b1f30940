/*
 * Builds a two-point slope measurement on an image slice, joining its two echo points with a
 * non-editable line. The horizontal and vertical pixel differences are scaled by the calibration
 * module's physical deltas to give a time delta, a velocity delta and their ratio. These values
 * are shown in a label near the line's midpoint. The nbClicks counter drives placement: at 0 pt1
 * follows the mouse, at 1 pt2 follows it and the line and label are refreshed, and at 2 the points
 * are fixed. Saved measures are rebuilt by loadFromDataModel, and getDataModel writes points,
 * values, label position and color back only while measureisBeingUpdated is set.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.Echo2bDataModel;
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

@SuppressWarnings("serial")
public class ComplexObjectEcho2b extends ComplexObjectEcho1
{

	private EchoPoint				pt2;
	private BasicObjectLine			line;

	// Values
	private EchoValue				echoXValue			= new EchoValue("\u0394Time", null, USRegionCalibrationModule.PhysicalUnitDirection.SEC.getDisplayValue(), "Horizontal Position", 2);
	/**
	 * Absolute ratio of the vertical delta to the horizontal delta.
	 */
	private EchoValue				echoSlopeValue		= new EchoValue("Slope", null, "cm/s\u00b2", "Slope", 2);

	public ComplexObjectEcho2b()
	{
		super();
		// The inherited vertical value is shown here as a velocity delta.
		echoYValue.setTitle("\u0394Vel");
		init();
	}

	@Override
	protected void init()
	{
		labelName = "Slope";
		initNbOfClicks();
		pt1 = new EchoPoint(this);
		pt2 = new EchoPoint(this);
		this.byPassShowDashedLines = true;
	}

	@Override
	protected void initDataModel()
	{
		dataModel = new Echo2bDataModel(false);
		initiateMeasureDataModel(dataModel);
	}

	public ComplexObjectEcho2b(final Echo2bDataModel measure, final ImageSlice imageSlice)
	{
		this();
		dataModel = measure;
		currentImageSlice = imageSlice;
	}

	/**
	 * Build BasicPoints with datamodel and recreate the echo object.
	 * For drawing it takes over the host imageSlice and computes the EchoObject
	 * at the exact correct position.
	 */
	@Override
	public void loadFromDataModel()
	{
		// The guard stops repeated calls from adding a second line and a second label.
		if (loaded)
		{
			return;
		}

		// The points at indexes 1 and 2 are each converted to image coordinates, then placed and
		// fixed, before the line is attached to their intersect objects.
		Point3D point3d = dataModel.getPointAt(1);
		point3d = workaroundEarly480BetaUsPoint(point3d);
		ImagePoint imagePoint = toImagePoint(point3d);
		pt1.update(imagePoint);
		pt1.actionWhenClick(imagePoint);
		pt1.showDashedLines(false);

		point3d = dataModel.getPointAt(2);
		point3d = workaroundEarly480BetaUsPoint(point3d);
		imagePoint = toImagePoint(point3d);
		pt2.update(imagePoint);
		pt2.actionWhenClick(imagePoint);
		pt2.showDashedLines(false);

		line = new BasicObjectLine(this);
		line.setEnabled(false);
		line.setFirstExtremity(pt1.intersect);
		line.setSecondExtremity(pt2.intersect);
		addBasicObject(line, false);
		line.finishLine();

		// hasValue must be set first, otherwise updateValue returns without computing anything.
		hasValue = true;
		updateValue();

		point3d = dataModel.getLabelPosition();
		point3d = workaroundEarly480BetaUsPoint(point3d);
		createLabel(toImagePoint(point3d));
		// Marking both clicks as done lets repaintSlices hide the dashed lines unless a point is
		// hovered.
		nbClicks = 2;
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
		setBasicObjectsActionsProducer();

		currentImageSlice.repaint();
		loaded = true;
	}

	@Override
	protected void initNbOfClicks()
	{
		nbOfClicks = 2;
	}

	/**
	 * Action when a click has occurred.
	 * 
	 * @param me
	 *            The MouseEvent contain the location and other information about the action.
	 */
	@Override
	public void actionWhenClick(final MouseEvent me)
	{
		// While pt1 has no position, a click only resets the counter and places pt1 as a move
		// would.
		if (!pt1.isInitialized())
		{
			nbClicks = 0;
			actionWhenMove(me);
		}
		else if (nbClicks == 1)
		{
			// With one click counted, pt1 is fixed and a fresh pt2 starts at the same spot.
			pt1.actionWhenClick(getImagePoint(me));
			pt2 = new EchoPoint(this);
			pt2.update(getImagePoint(me));
			updateLine();
			hasValue = true;
		}
		else if (nbClicks == 2)
		{
			// Fixes pt2 and replaces the data model with a new empty Echo2bDataModel.
			pt2.actionWhenClick(getImagePoint(me));

			setBasicObjectsActionsProducer();
			pt1.showDashedLines(false);
			pt2.showDashedLines(false);

			hasValue = true;

			initDataModel();
		}
	}

	@Override
	public void actionWhenMove(final MouseEvent me)
	{
		// Mouse moves from any source other than an ImageWindowSlice are ignored.
		if (!(me.getSource() instanceof ImageWindowSlice))
			return;
		ImagePoint imagePoint = getImagePoint(me);
		if (nbClicks == 0)
		{
			pt1.update(imagePoint);
		}
		else if (nbClicks == 1)
		{
			pt1.update();
			// The label is redrawn only when pt2 reports that it was dragged.
			boolean isDragged = pt2.update(imagePoint);
			if (isDragged)
			{
				drawLabel();
			}
			updateLine();

		}
	}

	private void updateLine()
	{
		// The line is created once and kept, and it is removed as soon as either point is missing
		// or uninitialized.
		if (pt1 != null && pt1.isInitialized() && pt2 != null && pt2.isInitialized())
		{
			if (line == null)
			{
				line = new BasicObjectLine(this);
				line.setEnabled(false);
				line.setFirstExtremity(pt1.intersect);
				line.setSecondExtremity(pt2.intersect);
				addBasicObject(line, false);
				line.finishLine();
			}
		}
		else
		{
			if (line != null)
			{
				removeBasicObject(line);
				line = null;
			}
		}
	}

	private void updateValue()
	{
		if (!hasValue)
		{
			return;
		}
		try
		{
			// Example: x from 100 to 150 with a deltaX of 0.01 gives 0.5, and y from 200 to 240
			// with a deltaY of 0.5 gives 20. The slope is then |20 / 0.5| = 40.
			float x = (float) ((pt2.getImagePoint().getX() - pt1.getImagePoint().getX()) * usRegionCalibrationModule.getPhysicalDeltaX());
			float y = (float) ((pt2.getImagePoint().getY() - pt1.getImagePoint().getY()) * usRegionCalibrationModule.getPhysicalDeltaY());
			echoXValue.setValue(Math.abs(x));

			echoYValue.setValue(Math.abs(y));
			echoSlopeValue.setValue(Math.abs(y / x));
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("ComplexObjectEcho2b : Unable to update value");
		}
	}

	private void drawLabel()
	{
		// A missing point drops the label reference instead of drawing a label.
		if (pt1 == null || pt2 == null)
		{
			label = null;
			return;
		}
		updateValue();
		ImagePoint labelPoint = getLabelPoint();
		if (label == null)
		{
			createLabel(labelPoint);
		}
		else 
		{
			// Once the user has dragged the label its position is kept, but its text and anchor
			// are still refreshed.
			if(!isLabelMoved)
				label.getParams().getLabelPosition().setImagePoint(labelPoint);
			label.getParams().setLabelText(getLabelValues());
			// A positive screen slope anchors the text at the south-west, and any other slope
			// anchors it at the north-west.
			label.getParams().setTextAnchor(this.getScreenSlope() > 0 ? TEXT_ANCHOR_SW : TEXT_ANCHOR_NW);
		}
	}
	
	private void createLabel(ImagePoint labelPoint)
	{
		BasicObjectPoint basicObjectPoint = new BasicObjectPoint(labelPoint, this);
		// The label's anchor point is created hidden, so only the text is drawn.
		basicObjectPoint.getParams().setVisible(false);
		label = new BasicObjectLabel(basicObjectPoint, getLabelValues(), this);
		label.getEventProducer().addEventListener(new IEventListener()
				{
					@Override
					public void eventReceived(Event<?> e)
					{
						// A drag on the label marks it as moved, so later redraws leave its
						// position alone.
						if (e instanceof BasicObjectEvent.BasicObjectEventDrag)
							isLabelMoved = true;
					}
				});
		label.getParams().setPainted(true);
		label.setEnabled(true);
		addBasicObject(basicObjectPoint, false);
		addBasicObject(label, false);
		labelGroup.addIndependentBasicObject(basicObjectPoint);
		labelGroup.addIndependentBasicObject(label);
		label.getParams().setTextAnchor(this.getScreenSlope() > 0 ? TEXT_ANCHOR_SW : TEXT_ANCHOR_NW);
		ImagePoint automaticLabelPoint = getLabelPoint();
		// A restored label that is not near the automatic position counts as moved.
		isLabelMoved = !labelPoint.equalsApprox(automaticLabelPoint);

	}

	/**
	 * Return the future label position. That is translated from the midpoint of the line
	 * 
	 */
	private ImagePoint getLabelPoint()
	{
		// Example: pt1 (100,200) and pt2 (140,160) give the midpoint (120,180). With a positive
		// screen slope the label goes to (130,170), otherwise to (130,190).
		return new ImagePoint((pt1.getImagePoint().getX() + pt2.getImagePoint().getX()) / 2 + 10, (pt1.getImagePoint().getY() + pt2.getImagePoint().getY()) / 2 + (this.getScreenSlope() > 0 ? -10 : 10));
	}
	
	/**
	 * Used in order to position correctly the label in the midpoint of pt1/pt2
	 * Returns the actual slope of the line in the screen.
	 */
	private double getScreenSlope()
	{
		// Screen coordinates are used so the label offset follows the line as it appears on
		// screen.
		ScreenPoint sp1 = currentImageSlice.computeScreenPoint(pt1.getImagePoint());
		ScreenPoint sp2 = currentImageSlice.computeScreenPoint(pt2.getImagePoint());
		return (sp2.getY() - sp1.getY()) / (sp2.getX() - sp1.getX());
	}

	/**
	 * Update the editable points and their label.
	 */
	@Override
	public void updateElements()
	{
		// Nothing is updated until pt1 has an intersect object.
		if (pt1.intersect == null)
		{
			return;
		}
		pt1.update();
		if (pt2 != null)
		{
			pt2.update();
		}
		drawLabel();
	}

	@Override
	public MeasureDataModel getDataModel()
	{
		if (dataModel == null)
		{
			return null;
		}
		refreshDataModelCalibrationInfo();
		// The model is rewritten only while the flag is set, and only when both points are
		// initialized; the flag is then cleared.
		if (measureisBeingUpdated)
		{
			if (pt1 != null && pt1.isInitialized() && pt2 != null && pt2.isInitialized())
			{
				dataModel.clearPoints();
				if (hasValue)
				{
					// Both points are stored only when a value exists, after the earlier points
					// have been cleared.
					dataModel.addPoint(buildContextualPoint(pt1.intersect.getParams().getPoint()));
					dataModel.addPoint(buildContextualPoint(pt2.intersect.getParams().getPoint()));
				}

				addValue(echoXValue, MeasureValueType.US_X_DELTA);
				addValue(echoYValue, MeasureValueType.US_Y_DELTA);
				addValue(echoSlopeValue, MeasureValueType.US_SLOPE);

				// A label must exist by this point, since its position is read without a null
				// check.
				dataModel.setLabelPosition(buildContextualPoint(label.getParams().getLabelPosition().getParams().getPoint()));
				// The color is stored as "r,g,b", the string that loadFromDataModel passes to
				// ColorRGB.
				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				measureisBeingUpdated = false;
			}
		}

		return dataModel;
	}

	@Override
	public void repaintSlices()
	{
		// Dashed lines show while the measure is still being placed, or while an initialized point
		// is under the mouse.
		boolean showDashedLines = nbClicks < 2 || pt1.isInitialized() && pt1.isMouseOver() || pt2.isInitialized() && pt2.isMouseOver();

		pt1.showDashedLines(showDashedLines);
		pt2.showDashedLines(showDashedLines);

		super.repaintSlices();
	}
	
	
	@Override
	public String[] getLabelValues()
	{
		// The order matches the label lines: time delta, velocity delta, slope.
		String[] s = {
				echoXValue.formatValue(),
				echoYValue.formatValue(), 
				echoSlopeValue.formatValue()
				};
		return s;
	}

}
