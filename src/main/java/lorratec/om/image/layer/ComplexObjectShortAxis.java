package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.ShortAxisDataModel;

import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.shortaxis.ShortAxisManager;
import lorratec.om.image.layer.shortaxis.ShortAxisValueType;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectShortAxis extends ComplexObject {

	/**
	 * Four clicks build the measure: long axis start, long axis end, short axis first extremity,
	 * short axis second extremity.
	 */
	private final static int NB_CLICKS = 4;
	/**
	 * Selects which of the long, short or product values is the master one; it is starred in the
	 * label and flagged as selected in the data model.
	 */
	private ShortAxisValueType mode;

	// First measure (the long axis of the ellipse)
	private BasicObjectLine longAxis;
	// Second measure (the short axis of the ellipse)
	private BasicObjectPerpendicularLine shortAxis;
	// To manage one extremity of short axis
	private BasicObjectPoint firstPerpendicularPoint;

	// Label, linked position (contextual)
	private BasicObjectLabel label = null;
	/**
	 * The distances and the label stay null until the fourth click or a load, and updateMeasures
	 * does nothing while any of them is null.
	 */
	private BasicObjectDistance longDistance = null;
	private BasicObjectDistance shortDistance = null;

	/**
	 * The arrow end is recomputed on every label update to sit at 80% along the long axis, so
	 * moving the long axis drags it along.
	 */
	private BasicObjectPoint labelArrowPosition = null;
	private BasicObjectPoint labelTextPosition = null;

	// Two move group (one for each axis: for parallele moves)
	private MoveGroup longAxisGroup = new MoveGroup(this);
	/**
	 * Holds only the short axis and its extremities, so a short axis move leaves the long axis and
	 * the label in place.
	 */
	private MoveGroup shortAxisGroup = new MoveGroup(this);

	// Listen to event to update label value
	private IEventListener measureUpdaterListener = new IEventListener() {

		@Override
		public void eventReceived(Event<?> event) {

			// Fired by any of the four axis extremities once they are registered, so both lengths
			// and the label follow every point move.
			updateMeasures();

		}
	};

	/**
	 * Default constructor (use for complex object creation)
	 * 
	 */
	public ComplexObjectShortAxis() {
		super();
		// A new measure takes the manager's current value type; a loaded one takes it from its
		// data model instead.
		this.mode = ShortAxisManager.getInstance().getCurrentValueType();

	}

	/**
	 * Constructor from a data model (use for complex object creation)
	 * 
	 * @param measure
	 * @param imageSlice
	 *            the slice to which this <code>ComplexObjectShortAxis</code> is
	 *            related.
	 */
	public ComplexObjectShortAxis(ShortAxisDataModel measure,
			ImageSlice imageSlice) {
		super();
		this.dataModel = measure;
		this.currentImageSlice = imageSlice;
		// Called through the instance but static; a null model or an unmatched master type falls
		// back to the manager's current type.
		this.mode = this.getTypeFromDataModel(measure);
	}

	/**
	 * Returns the <code>ShortAxisValueType</code> matching the master value
	 * type of the <code>measure</code> given as argument, or the current one
	 * of the <code>ShortAxisManager</code> if none matches.
	 * 
	 * @param measure
	 */
	public static ShortAxisValueType getTypeFromDataModel(
			ShortAxisDataModel measure) {
		ShortAxisValueType res = null;
		if (measure != null) {
			MeasureValueType modelType = measure.getMasterValueType();
			// Any master type other than the three short axis ones leaves res null and triggers
			// the fallback below.
			switch (modelType) {
			case SAX_LONG:
				res = ShortAxisValueType.LONG;
				break;
			case SAX_SHORT:
				res = ShortAxisValueType.SHORT;
				break;
			case SAX_PRODUCT:
				res = ShortAxisValueType.PRODUCT;
				break;
			}
		}
		if (res == null) {
			res = ShortAxisManager.getInstance().getCurrentValueType();
		}
		return res;
	}

	/* ************************************************************ */
	/* *** MANDATORY IMPLEMENTATIONS FOR ComplexObject CLASS ****** */
	/* ************************************************************ */

	/**
	 * Custom ComplexObjectParams instanciation
	 */
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectShortAxisParams();
	}

	/**
	 * Empty constructor of the same type. It is used by the default right
	 * clickAdapter in case of deletion.
	 */
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectShortAxis();
	}

	/**
	 * Retrieve the number of clicks for the measure.
	 */
	@Override
	protected int getNbOfClicks() {
		return NB_CLICKS;
	}

	/**
	 * Default actions, for now
	 */
	@Override
	public List<Action> getActions() {
		return getCommonActions();

	}

	/* ************************************************************ */
	/* ******************* TRACKING ACTIONS *************************/
	/* ************************************************************ */

	/**
	 * The measure is built by clicks and mouse moves only, so pressing and
	 * dragging do nothing.
	 */
	@Override
	protected void actionWhenPressed(MouseEvent me) {
		// Nothing to do here.
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
		// Nothing to do here.
	}

	/**
	 * This method manages the tracking between clicks. The measure requires 4
	 * clicks for being completed.
	 * 
	 * <p>
	 * This method moves the point being placed according to the current
	 * position of the mouse.
	 * 
	 */
	@Override
	protected void actionWhenMove(MouseEvent me) {
		if (this.currentImageSlice != null) {
			ImagePoint p = this.toImagePoint(new ScreenPoint(me.getX(), me
					.getY()), this.currentImageSlice);

			// nbClicks counts clicks already made, so 1 means the long axis end is following the
			// mouse.
			if (this.nbClicks == 1) {
				// Set the second extremity point along mouse
				this.longAxis.getSecondExtremity().getParams().setImagePoint(p);
			} else if (this.nbClicks == 2) {
				// a short axis has already been drawn: it is being updated
				this.shortAxis.getFirstExtremity().getParams().setImagePoint(p);
				// The short axis is created hidden on the second click and shown only once the
				// mouse moves.
				this.shortAxis.getParams().setVisible(true);
				// Update fisrt point position accordingly (whith its shape)
				this.firstPerpendicularPoint.getParams().setImagePoint(p);
			} else if (this.nbClicks == 3) {
				// a short axis has already been drawn: it is being updated
				this.shortAxis.getSecondExtremity().getParams()
						.setImagePoint(p);
			}
		}
	}

	/**
	 * The several part of this method manage the next steps of the drawing.
	 * 
	 */
	@Override
	protected void actionWhenClick(MouseEvent me) {
		if (this.currentImageSlice != null) {
			ImagePoint p = this.toImagePoint(new ScreenPoint(me.getX(), me
					.getY()), this.currentImageSlice);

			// The long axis is created with both extremities at the click point; the second
			// follows the mouse until the next click fixes it.
			if (this.nbClicks == 1) {
				// First click to define the long axis and its center
				this.longAxis = new BasicObjectLine(p, this);
				this.addBasicObject(this.longAxis.getFirstExtremity(), false);
				this.addBasicObject(this.longAxis.getSecondExtremity(), false);
				this.addBasicObject(this.longAxis, false, "normal/dotted");
			} else if (this.nbClicks == 2) {
				// Prepare the short axis
				this.longAxis.getSecondExtremity().getParams().setImagePoint(p);
				// The long axis must be finished before the perpendicular line is built on it.
				this.longAxis.finishLine();

				// We use a perpendicular line since measure is linked to the
				// long axis
				this.shortAxis = new BasicObjectPerpendicularLine(
						this.longAxis, new BasicObjectPoint(p, this), this);
				// but we need to temporary unsensitive screen adaptation since
				// we are in the process of creation.
				this.shortAxis.getParams().setInfiniteLine(true);
				// Stays hidden until the first mouse move sets a real position for its first
				// extremity.
				this.shortAxis.getParams().setVisible(false);

				this.addBasicObject(this.shortAxis.getFirstExtremity(), false);
				this.addBasicObject(this.shortAxis.getSecondExtremity(), false);
				this.addBasicObject(this.shortAxis, false);
				// A more visible first point is created (because we are still
				// tracking here : the line is moving with mouse).
				this.firstPerpendicularPoint = this.shortAxis
						.getFirstExtremity();
				// The circle shape makes the tracked first point visible while the line follows
				// the mouse; the third click restores the zoom-only shape.
				this.firstPerpendicularPoint.getParams().setShape(
						BasicObjectPointParams.BasicObjectPointShape.CIRCLE);

			} else if (this.nbClicks == 3) {
				// Second point orientation is finished.
				this.shortAxis.getFirstExtremity().getParams().setImagePoint(p);
				// Update short axis shape
				this.shortAxis.setInfiniteLine(false);
				// Restore the first perpendicular point in its previous state
				this.firstPerpendicularPoint.getParams().setShape(
						BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
			} else if (this.nbClicks == 4) {
				// Every thing is ok: a new measure must be created
				// Second point orientation is finished.
				this.shortAxis.getSecondExtremity().getParams().setImagePoint(p);
				// Update short axis shape
				this.shortAxis.finishLine();
				// Called after finishLine so the second extremity is fitted to the long axis
				// before its length is measured.
				this.shortAxis.adaptPerpendicularLine();

				// Gap factors used to offset the label from the long axis
				double[] gapDirection = this.getGapFactors();

				// Create a new label accordingly, with a gap from
				// the long axis extremity
				this.labelTextPosition = new BasicObjectPoint(
						this.longAxis.getSecondExtremity().getParams()
								.getImagePoint().plus(
										new ImagePoint(ComplexObject.DEFAULT_GAP
												* gapDirection[0],
												ComplexObject.DEFAULT_GAP
														* gapDirection[1])),
						this);
				// Starts at the long axis end; the first updateLabel moves it to 80% along the
				// axis.
				this.labelArrowPosition = new BasicObjectPoint(
						new ImagePoint(this.longAxis.getSecondExtremity()
								.getParams().getImagePoint()), this);

				// Finalize the creation & add to BasicObjectContainer
				this.label = new BasicObjectLabel(this.labelTextPosition,
						this.labelArrowPosition, new String[] { "" }, this);

				// The label points must be finished after the label is built on them and before
				// they are added to the container.
				this.labelTextPosition.finishPoint();
				this.labelArrowPosition.finishPoint();

				this.addBasicObject(this.labelArrowPosition, false);
				this.addBasicObject(this.labelTextPosition, false);
				this.addBasicObject(this.label, false);

				// Create the different distances
				this.longDistance = new BasicObjectDistance(this.longAxis, this);
				this.longDistance.finishDistance();
				this.shortDistance = new BasicObjectDistance(this.shortAxis,
						this);
				this.shortDistance.finishDistance();

				// Run after every part exists so each one gets the shared actions producer.
				this.setBasicObjectsActionsProducer();

				/*
				 * Make the first perpendicular point visible again
				 */
				this.firstPerpendicularPoint.getParams().setVisible(true);

				// Add appropriate elements to long axis group
				this.longAxisGroup.addIndependentBasicObject(this.longAxis);
				// The label joins only the long axis group, so it moves with the long axis and not
				// with the short one.
				this.longAxisGroup.addIndependentBasicObject(this.label);
				this.longAxisGroup.addIndependentBasicObject(this.longAxis
						.getFirstExtremity());
				this.longAxisGroup.addIndependentBasicObject(this.longAxis
						.getSecondExtremity());
				this.longAxisGroup.addMovedBasicObject(this.longAxis
						.getFirstExtremity());
				this.longAxisGroup.addMovedBasicObject(this.longAxis
						.getSecondExtremity());
				this.longAxisGroup.addMovedBasicObject(this.label);

				this.shortAxisGroup.addIndependentBasicObject(this.shortAxis);
				this.shortAxisGroup.addIndependentBasicObject(this.shortAxis
						.getFirstExtremity());
				this.shortAxisGroup.addIndependentBasicObject(this.shortAxis
						.getSecondExtremity());
				this.shortAxisGroup.addMovedBasicObject(this.shortAxis
						.getFirstExtremity());
				this.shortAxisGroup.addMovedBasicObject(this.shortAxis
						.getSecondExtremity());

				/*
				 * Update the measures and the label (values with 1 digit).
				 */
				this.updateMeasures();

				// Listeners are added only after the first updateMeasures, so it does not run
				// again during construction.
				this.longAxis.getFirstExtremity().getEventProducer()
						.addEventListener(this.measureUpdaterListener);
				this.longAxis.getSecondExtremity().getEventProducer()
						.addEventListener(this.measureUpdaterListener);
				this.shortAxis.getFirstExtremity().getEventProducer()
						.addEventListener(this.measureUpdaterListener);
				this.shortAxis.getSecondExtremity().getEventProducer()
						.addEventListener(this.measureUpdaterListener);

				// Measures flagged as not recorded stay on screen but get no data model and are
				// not recorded.
				if (!notRecorded) {
					if (this.dataModel == null) {
						this.dataModel = new ShortAxisDataModel(false);
						// A model is created only when none exists, so a measure built from a
						// model keeps that one.
						super.initiateMeasureDataModel(dataModel);
					}

					// Special procedure for image measure creation
					// No tracking listeners anymore
					this.measureCompleted(true);
					// Selects without notifying, so recording is not mixed with a selection
					// change.
					this.setSilentSelected(true);

					// Create a new measure for the current image
					this.recordMeasure("Short axis");
				}
			}
		}
	}

	/* ************************************************************ */
	/* *** - Rendering methods - *** */
	/* ************************************************************ */

	/**
	 * Recomputes both axis lengths from the distances and refreshes the
	 * label.
	 * 
	 */
	private void updateMeasures() {
		if ((this.label != null) && (this.longDistance != null)
				&& (this.shortDistance != null)) {
			ComplexObjectShortAxisParams params = (ComplexObjectShortAxisParams) this
					.getParams();
			// Both lengths are stored at full precision; rounding happens only when they are shown
			// or saved.
			params.setLongAxisMeasure(this.longDistance.measureDistance());
			params.setShortAxisMeasure(this.shortDistance.measureDistance());
			// The unit is read from the owning object of longDistance, not from this object's own
			// params.
			params.setMeasureDisplayUnit(this.longDistance.getComplexObject()
					.getParams().getMeasureDisplayUnit());
			// Update label content
			this.updateLabel();
		}
	}

	/**
	 * Builds the three label lines, marking the one of the current mode with
	 * a star.
	 */
	private void updateLabel() {
		if ((this.label != null) && (this.getParams() != null)) {
			ComplexObjectShortAxisParams params = (ComplexObjectShortAxisParams) this
					.getParams();
			String unit = params.getMeasureDisplayUnit();
			// One decimal for display, for example 12.345 shows as 12.3.
			DecimalFormat formater = new DecimalFormat("0.0");

			String longTxt = Language.translate("Long") + ": "
					+ formater.format(params.getLongAxisMeasure()) + " " + unit
					+ ((this.mode == ShortAxisValueType.LONG) ? " *" : "");
			String shortTxt = Language.translate("Short") + ": "
					+ formater.format(params.getShortAxisMeasure()) + " "
					+ unit
					+ ((this.mode == ShortAxisValueType.SHORT) ? " *" : "");
			String prodTxt = Language.translate("Product")
					+ ": "
					+ formater.format(params.getProductAxisMeasure()) + " "
					+ unit + "\u00B2"
					+ ((this.mode == ShortAxisValueType.PRODUCT) ? " *" : "");

			this.label.getParams().setLabelText(
					new String[] { longTxt, shortTxt, prodTxt });

			// Set label arrow position to 80% the gap between the two points:
			// label does not overlap measure
			LineSegment<ImagePoint> segToLabel = new LineSegment<ImagePoint>(
					this.longAxis.getFirstExtremity().getParams()
							.getImagePoint(), this.longAxis
							.getSecondExtremity().getParams().getImagePoint());
			// 0.8 of the way from the first to the second long axis extremity keeps the arrow
			// short of the measure end.
			this.labelArrowPosition.setImagePoint(segToLabel.getPoint(0.8));
		}
	}

	@Override
	public MeasureDataModel getDataModel() {
		// Returns null until the short axis exists, so a measure still being drawn yields no
		// model.
		if ((this.dataModel != null) && (this.shortAxis != null)) {
			// The model is rebuilt only when flagged as being updated, otherwise it is returned as
			// is.
			if (this.measureisBeingUpdated) {
				ShortAxisDataModel shortAxisDataModel = (ShortAxisDataModel) this.dataModel;

				// The caption and description of the long value are reused for all three values.
				String caption = shortAxisDataModel
						.getCaption(MeasureValueType.SAX_LONG);
				String description = shortAxisDataModel
						.getDescription(MeasureValueType.SAX_LONG);

				// Contextual label.
				shortAxisDataModel.setLabelPosition(this
						.buildContextualPoint((this.label.getParams()
								.getLabelPosition()).getParams().getPoint()));

				// Update measure
				this.longAxis.finishLine();
				// The lines are finished and the short axis refitted before measuring, so the
				// saved values match the saved points.
				this.shortAxis.finishLine();
				this.shortAxis.adaptPerpendicularLine();

				// And its value
				this.updateMeasures();

				// Points are stored at indexes 1 to 4 in click order; loadFromDataModel reads them
				// back with the same indexes.
				shortAxisDataModel.setPoint(this.buildContextualPoint(this.longAxis
						.getFirstExtremity().getParams().getPoint()), 1);
				shortAxisDataModel.setPoint(this.buildContextualPoint(this.longAxis
						.getSecondExtremity().getParams().getPoint()), 2);
				shortAxisDataModel.setPoint(this.buildContextualPoint(this.shortAxis
						.getFirstExtremity().getParams().getPoint()), 3);
				shortAxisDataModel.setPoint(this.buildContextualPoint(this.shortAxis
						.getSecondExtremity().getParams().getPoint()), 4);

				ComplexObjectShortAxisParams parameters = (ComplexObjectShortAxisParams) this
						.getParams();
				if (parameters != null) {

					String unit = parameters.getMeasureDisplayUnit();

					// Set all three different values in the model, with
					// selected one according to current mode
					shortAxisDataModel.addValue(
							String.valueOf(MathTools.limitDecimals(
									(float) parameters.getLongAxisMeasure(), 1)),
							caption, MeasureValueType.SAX_LONG, description,
							unit, this.mode == ShortAxisValueType.LONG);
					shortAxisDataModel.addValue(
							String.valueOf(MathTools.limitDecimals(
									(float) parameters.getShortAxisMeasure(), 1)),
							caption, MeasureValueType.SAX_SHORT, description,
							unit, this.mode == ShortAxisValueType.SHORT);
					shortAxisDataModel.addValue(
							String.valueOf(MathTools.limitDecimals(
									(float) parameters.getProductAxisMeasure(),
									1)), caption, MeasureValueType.SAX_PRODUCT,
							description, unit + "\u00B2",
							this.mode == ShortAxisValueType.PRODUCT);

					// Set unit in measure.
					shortAxisDataModel.setUnit(unit);
					// Cleared only when params exist, so a null params keeps the model flagged for
					// the next call.
					this.measureisBeingUpdated = false;
				}

				// Set color in measure
				shortAxisDataModel.setColorRGB(this.getColor().getRed() + ","
						+ this.getColor().getGreen() + ","
						+ this.getColor().getBlue());
			}

			return this.dataModel;
		} else
			return null;
	}

	@Override
	protected void removeMoveGroups() {
		// Emptying both groups drops every part registered on the fourth click or load.
		this.longAxisGroup.clearAll();
		this.shortAxisGroup.clearAll();
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> group = new ArrayList<MoveGroup>();
		group.add(this.longAxisGroup);
		group.add(this.shortAxisGroup);
		return group;
	}

	/**
	 * This method is used when the measure is loaded from an image or from an
	 * XML. Obviously, the data model has to be converted in the corresponding
	 * ComplexObjectShortAxisParams
	 */
	@Override
	public void loadFromDataModel() {
		ComplexObjectShortAxisParams parameters = (ComplexObjectShortAxisParams) this
				.getParams();

		// The long and short values must be present and parseable, otherwise parsing throws; the
		// stored product is never read back.
		double longAxisValue = Double
				.parseDouble(((MeasureValueModel) this.dataModel.getValues()
						.get(MeasureValueType.SAX_LONG)).getValue());
		parameters.setLongAxisMeasure(longAxisValue);

		double shortAxisValue = Double
				.parseDouble(((MeasureValueModel) this.dataModel.getValues()
						.get(MeasureValueType.SAX_SHORT)).getValue());
		parameters.setShortAxisMeasure(shortAxisValue);
		// The unit is taken from the short value entry.
		parameters
				.setMeasureDisplayUnit(((MeasureValueModel) this.dataModel
						.getValues().get(MeasureValueType.SAX_SHORT))
						.getUnit());

		// Graphic representation
		// Load first long axis extremity point
		ImagePoint p1 = this.toImagePoint(this.dataModel.getPointAt(1));
		// Points 1 and 2 are the long axis, 3 and 4 the short axis, matching the order used when
		// saving.
		ImagePoint p2 = this.toImagePoint(this.dataModel.getPointAt(2));
		this.longAxis = new BasicObjectLine(p1, this);
		this.longAxis.getSecondExtremity().getParams().setImagePoint(p2);
		this.longAxis.finishLine();
		this.longDistance = new BasicObjectDistance(this.longAxis, this);
		this.longDistance.finishDistance();
		// Long axis parts are added with true, the label and short axis parts with false.
		this.addBasicObject(this.longAxis.getFirstExtremity(), true);
		this.addBasicObject(this.longAxis.getSecondExtremity(), true);

		this.addBasicObject(this.longAxis, true, "normal/dotted");

		// Get contextual Point
		LineSegment<ImagePoint> segToLabel = new LineSegment<ImagePoint>(
				this.longAxis.getFirstExtremity().getParams().getImagePoint(),
				this.longAxis.getSecondExtremity().getParams().getImagePoint());
		// create the label extremity points
		this.labelTextPosition = new BasicObjectPoint(this
				.toImagePoint(this.dataModel.getLabelPosition()), this);
		// The arrow end is recomputed at 80% along the axis instead of being read from the model;
		// only the text position is stored.
		this.labelArrowPosition = new BasicObjectPoint(
				segToLabel.getPoint(0.8), this);

		// Finalize the creation & add to BasicObjectContainer
		this.label = new BasicObjectLabel(this.labelTextPosition,
				this.labelArrowPosition, new String[] { "" }, this);
		this.labelTextPosition.finishPoint();
		this.labelArrowPosition.finishPoint();

		this.addBasicObject(this.labelArrowPosition, false);
		this.addBasicObject(this.labelTextPosition, false);
		this.addBasicObject(this.label, false);
		// Retrieve value from dataModel
		this.updateLabel();

		// Load first perpendicular point
		p1 = this.toImagePoint(this.dataModel.getPointAt(3));
		// The short axis is built from both stored points, unlike the click path which adds its
		// second point later.
		p2 = this.toImagePoint(this.dataModel.getPointAt(4));

		this.shortAxis = new BasicObjectPerpendicularLine(this.longAxis,
				new BasicObjectPoint(p1, this), new BasicObjectPoint(p2, this),
				this);
		// Update measure
		this.shortAxis.finishLine();
		// Refitting after finishLine can move a stored short axis point so that it is
		// perpendicular to the long axis.
		this.shortAxis.adaptPerpendicularLine();
		this.shortDistance = new BasicObjectDistance(this.shortAxis, this);
		this.shortDistance.finishDistance();

		this.addBasicObject(this.shortAxis.getFirstExtremity(), false);
		this.addBasicObject(this.shortAxis.getSecondExtremity(), false);

		this.addBasicObject(this.shortAxis, false);

		// Change color accordingly to dataModel color
		ColorRGB colorRGB = new ColorRGB(this.dataModel.getColorRGB());
		// The color is parsed back from the "r,g,b" text stored by getDataModel.
		this.setColor(colorRGB.getColor());
		// Long axis group
		this.longAxisGroup.addIndependentBasicObject(this.longAxis);
		this.longAxisGroup.addIndependentBasicObject(this.label);
		this.longAxisGroup
				.addIndependentBasicObject(this.longAxis.getFirstExtremity());
		this.longAxisGroup
				.addIndependentBasicObject(this.longAxis.getSecondExtremity());
		this.longAxisGroup.addMovedBasicObject(this.longAxis
				.getFirstExtremity());
		this.longAxisGroup.addMovedBasicObject(this.longAxis
				.getSecondExtremity());
		this.longAxisGroup.addMovedBasicObject(this.label);
		// Short axis group
		this.shortAxisGroup.addIndependentBasicObject(this.shortAxis);
		this.shortAxisGroup.addIndependentBasicObject(this.shortAxis
				.getFirstExtremity());
		this.shortAxisGroup.addIndependentBasicObject(this.shortAxis
				.getSecondExtremity());

		this.shortAxisGroup
				.addMovedBasicObject(this.shortAxis.getFirstExtremity());
		this.shortAxisGroup.addMovedBasicObject(this.shortAxis
				.getSecondExtremity());

		/*
		 * Add 'recompute labels' listeners to each of the four internal points
		 */
		this.longAxis.getFirstExtremity().getEventProducer()
				.addEventListener(this.measureUpdaterListener);
		this.longAxis.getSecondExtremity().getEventProducer()
				.addEventListener(this.measureUpdaterListener);
		this.shortAxis.getFirstExtremity().getEventProducer()
				.addEventListener(this.measureUpdaterListener);
		this.shortAxis.getSecondExtremity().getEventProducer()
				.addEventListener(this.measureUpdaterListener);

		/*
		 * Measure registration. Re-edit measure value with useful synthesis, and
		 * formats.
		 */
		this.updateMeasures();
		// Lengths are recomputed from the rebuilt geometry, replacing the values parsed from the
		// model above.
		this.setBasicObjectsActionsProducer();
	}

}
