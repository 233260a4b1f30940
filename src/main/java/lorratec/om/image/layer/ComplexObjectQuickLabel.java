/*
 * Places a text label with one click. The text, font color and font size factor come from the
 * QuickLabelSequenceManager singleton, and null or empty text marks the object cancelled instead
 * of drawing. loadFromDataModel rebuilds the same label from the stored point, QUICK_LABEL value,
 * font size factor and color. getDataModel writes the label back into the model only while
 * measureisBeingUpdated is set, then clears that flag. In both the click and load paths the label
 * and its anchor point move together in one group.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.QuickLabelDataModel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.FontSizeFactorChanger;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.quicktext.QuickLabelSequenceManager;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectQuickLabel extends ComplexObject implements FontSizeFactorChanger {

	/**
	 * ComplexObjectQuickLabel needs only 1 click: it places the label
	 */
	private static final int NB_OF_CLICKS = 1;

	/**
	 * Set when a click finds no text to show; callers read it through isCancelled.
	 */
	private boolean isCancelled = false;

	/**
	 * Null until placed or loaded; the font size getter and setter fall back when it is null.
	 */
	private BasicObjectLabelText basicLabel = null;

	/**
	 * Passed as both anchor arguments of the label text, and stored back to the data model as
	 * point 1.
	 */
	private BasicObjectPoint labelPosition = null;

	private MoveGroup labelMoveGroup = new MoveGroup(this);

	private String displayedText = null;

	/**
	 * Starts empty; it takes the data model name on construction or the label text on a click.
	 */
	private String measureName = "";

	public ComplexObjectQuickLabel() {
	}

	public ComplexObjectQuickLabel(QuickLabelDataModel quickLabelDataModel, ImageSlice imageSlice) {
		this();
		dataModel = quickLabelDataModel;
		currentImageSlice = imageSlice;
		// The name is read here, before loadFromDataModel, so it is set even if loading never
		// runs.
		measureName = dataModel.getName();
	}

	/**
	 * Loads the ComplexObject from the DM
	 */

	@Override
	public void loadFromDataModel() {
		ImagePoint positionImagePoint = toImagePoint(dataModel.getPointAt(1));
		labelPosition = new BasicObjectPoint(positionImagePoint, this);
		labelPosition.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		// The shown text is the QUICK_LABEL entry of the model's values.
		displayedText = dataModel.getValues().get(MeasureValueType.QUICK_LABEL).getValue();
		basicLabel = new BasicObjectLabelText(labelPosition, labelPosition, new String[]{displayedText}, this, false);
		// The cast holds for objects built by the constructor above, which takes a
		// QuickLabelDataModel.
		basicLabel.getParams().setFontSizeFactor(((QuickLabelDataModel) dataModel).getFontSizeFactor());
		final ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		this.setColor(colorRGB.getColor());
		addBasicObject(basicLabel, false, "thin/thin");
		addBasicObject(labelPosition, true);
		labelMoveGroup.addIndependentBasicObject(basicLabel);
		labelMoveGroup.addIndependentBasicObject(labelPosition);
		// Same wiring as the click path, so loaded and drawn labels behave alike.
		setBasicObjectsActionsProducer();
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		if (currentImageSlice != null) {
			// Only the first click places the label; later counts do nothing.
			if (nbClicks == 1) {
				final ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
				labelPosition = new BasicObjectPoint(meImagePoint, this);
				labelPosition.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
				// The text comes from the shared sequence manager, not from this object.
				String text = QuickLabelSequenceManager.getInstance().getText();
				if ((text != null) && !text.isEmpty()) {
					displayedText = text;
					// The measure name follows the label text, so getDataModel stores the text as
					// the name.
					measureName = text;
					final Color fontColor = QuickLabelSequenceManager.getInstance().getFontColor();
					// A null font color keeps the color the object already has.
					if (fontColor != null) {
						this.setColor(fontColor);
					}
					basicLabel = new BasicObjectLabelText(labelPosition, labelPosition, new String[]{text}, this, false);
					basicLabel.getParams().setFontSizeFactor(QuickLabelSequenceManager.getInstance().getFontSizeFactor());
					addBasicObject(basicLabel, false, "thin/thin");
					addBasicObject(labelPosition, true);
					labelMoveGroup.addIndependentBasicObject(basicLabel);
					labelMoveGroup.addIndependentBasicObject(labelPosition);
					setBasicObjectsActionsProducer();
					// With notRecorded set, the label is drawn but no record, data model or
					// completion follows.
					if (!notRecorded) {
						recordMeasure("Draw label");
						// A model already given by the constructor is kept; a new one is only made
						// for a fresh label.
						if (dataModel == null) {
							dataModel = new QuickLabelDataModel(false);
							initiateMeasureDataModel(dataModel);
						}
						measureCompleted(true);
						// Selected silently once the measure is complete.
						this.setSilentSelected(true);
					}
				} else {
					// Nothing is added in this case, so a cancelled object holds no basic objects.
					this.setCancelled(true);
				}
			}
		}
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {

	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {

	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {

	}

	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		final List<MoveGroup> groups = new ArrayList<>();
		groups.add(labelMoveGroup);
		return groups;
	}

	@Override
	protected void removeMoveGroups() {
		// removes each of the move groups from this layer object
		labelMoveGroup.clearAll();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#newComplexObject()
	 */
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectQuickLabel();
	}

	/**
	 * Returns the common actions
	 * 
	 * @see lorratec.om.image.layer.ComplexObject#getActions()
	 */
	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectLabelTextParams();
	}

	/**
	 * Returns the nbOfClicks attribute
	 * 
	 * @return Returns the nbOfClicks.
	 */
	@Override
	protected int getNbOfClicks() {
		return NB_OF_CLICKS;
	}

	/**
	 * Sets the fontSizeFactor attribute
	 * 
	 * @param fontFactor The fontSizeFactor to set.
	 */
	@Override
	public void setFontSizeFactor(double fontFactor) {
		// Does nothing before the label exists.
		if (basicLabel != null) {
			basicLabel.getParams().setFontSizeFactor(fontFactor);
		}
	}

	/**
	 * Returns the fontSizeFactor attribute
	 * 
	 * @return Returns the fontSizeFactor.
	 */
	@Override
	public double getFontSizeFactor() {
		if (basicLabel != null) {
			return basicLabel.getParams().getFontSizeFactor();
		}
		// A neutral factor of 1 is reported while no label exists.
		return 1d;
	}


	/**
	 * Updates the data model from the label when it has changed.
	 *
	 * @return The dataModel attribute, or null if the label is not placed
	 */
	@Override
	public MeasureDataModel getDataModel() {
		// Returns null until there is both a model and a placed label.
		if ((dataModel != null) && (labelPosition != null)) {
			if (measureisBeingUpdated) {
				// Caption and description are read first so addValue keeps them next to the new
				// text.
				final String caption = dataModel.getCaption(MeasureValueType.QUICK_LABEL);
				final String description = dataModel.getDescription(MeasureValueType.QUICK_LABEL);
				dataModel.setPoint(buildContextualPoint(labelPosition.getParams().getPoint()), 1);
				dataModel.setName(measureName);
				dataModel.addValue(displayedText, caption, MeasureValueType.QUICK_LABEL, description);
				// Stored as "r,g,b", so pure red gives "255,0,0", the form loadFromDataModel hands
				// to ColorRGB.
				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				((QuickLabelDataModel) dataModel).setFontSizeFactor(basicLabel.getParams().getFontSizeFactor());
				// Clearing the flag makes later calls return the model without rewriting it.
				measureisBeingUpdated = false;
			}
			return dataModel;
		}
		return null;
	}


}
