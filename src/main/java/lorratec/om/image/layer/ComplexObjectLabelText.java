/*
 * Arrow label annotation: two clicks place an arrow tip and then the label position, after which
 * an input dialog may ask for the text, and the result can be stored as a LabelTextDataModel.
 * actionWhenClick and actionWhenMove share the two points and the label object, and they branch on
 * the click counter nbClicks. loadFromDataModel rebuilds the same parts from a stored record. Move
 * groups are filled only once the object is complete, and getDataModel writes the arrow tip as
 * point 1 and the label position as point 2, the same order loadFromDataModel reads them.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.LabelTextDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.MeasureValueType;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.FontSizeFactorChanger;
import lorratec.om.image.ImageSlice;
import lorratec.util.Language;
import lorratec.util.LorratecInputDialog;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The ComplexObjectLabelText is a line with an arrow end associated with a text label.
 * <p>It is composed of :
 * <p>- 1 BasicObjectLabelText
 * <p>- 2 BasicObjectPoint
 * <p> The line is created in 2 time.
 * <br>First time, the user clicks to define the arrow point (the label position starts at the same place).
 * <br>Second time, the user clicks again to define the label position, then the label
 *  and the arrow line are drawn.
 *  When the text is displayed, a Label Dialog is opened which allows the user to set the text and validate.
 *  Unless the object is not recorded, the measure is then recorded.
 */
public class ComplexObjectLabelText extends ComplexObject implements FontSizeFactorChanger
{
	/*************************************************************************************************************/
	/**
	 * Declarations
	 */
	private static int nbOfClicks = 2 ;
	
	/**
	 * The label object is built from labelPosition and arrowPoint; all three stay null until the
	 * first click or loadFromDataModel.
	 */
	private BasicObjectLabelText basicLabelText = null ;
	private BasicObjectPoint labelPosition ;
	private BasicObjectPoint arrowPoint ;
	
	/**
	 * Move groups returned by getMoveGroups: labelTextGroup collects the label and its position
	 * point, labelLineGroup only the arrow tip. Both are filled when the object is finished and
	 * emptied by removeMoveGroups.
	 */
	private MoveGroup labelTextGroup = new MoveGroup(this) ;
	private MoveGroup labelLineGroup = new MoveGroup(this) ;

	/**
	 * Set when the label dialog returns result 1 or no text; read through isActionCancelled.
	 */
	private boolean actionCancelled = false ;
	/**
	 * When false, the second click skips the dialog and stores an empty label line.
	 */
	private boolean displayText = true ;
	/*************************************************************************************************************/
	/**
	 * Logics
	 */
	public ComplexObjectLabelText(){
		this(true) ;
	}
	
	public ComplexObjectLabelText(boolean displayText){
		super() ;
		this.displayText = displayText ;
	}
	
	/**
	 * Create the ComplexObjectLabelText from a measure DataModel
	 * @param measure
	 * @param imageSlice
	 */
	public ComplexObjectLabelText(LabelTextDataModel measure, ImageSlice imageSlice){
		// Only stores the record and slice; no points or label exist until loadFromDataModel is
		// called.
		this();
		this.dataModel = measure ;
		currentImageSlice = imageSlice ;
		
	}
	
	/**
	 * Both points are created FIXED, unlike the first click, where the label position stays free
	 * until the second click.
	 */
	public void loadFromDataModel(){
		ImagePoint arrowImagePoint = toImagePoint(dataModel.getPointAt(1));
		arrowPoint = new BasicObjectPoint(arrowImagePoint, this);
		arrowPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		
		ImagePoint positionImagePoint = toImagePoint(dataModel.getPointAt(2));
		labelPosition = new BasicObjectPoint(positionImagePoint, this);
		labelPosition.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		
		MeasureValueModel measureValue = dataModel.getValues().get(MeasureValueType.LABEL_TEXT);

		String labelText = measureValue.getValue();
		// A missing or empty stored text turns displayText off and gives the label one empty line;
		// a record saved with "" comes back as {""}.
		if( (labelText != null) && (!labelText.isEmpty()) ){
			displayText = true ;
			basicLabelText = new BasicObjectLabelText(labelPosition, arrowPoint, new String [] {labelText}, this);
		}else{
			displayText = false ;
			basicLabelText = new BasicObjectLabelText(labelPosition, arrowPoint, new String [] {""}, this);
		}
		// The stored colour is the "r,g,b" text that getDataModel writes, for example "255,0,0".
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		this.setColor(colorRGB.getColor());
				
		// The label is added before its two points, the same order actionWhenClick uses.
		addBasicObject(basicLabelText, false, "thin/thin");
		addBasicObject(arrowPoint, true);
		addBasicObject(labelPosition, true);
		
		labelTextGroup.addIndependentBasicObject(basicLabelText);
		labelTextGroup.addIndependentBasicObject(labelPosition);

		labelLineGroup.addIndependentBasicObject(arrowPoint);
		
		setBasicObjectsActionsProducer();
	}
	
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectLabelTextParams() ;
	}
	
	protected int getNbOfClicks() {
		return nbOfClicks ;
	}
	
	protected void actionWhenClick(MouseEvent me) {
		
		
		// Without a slice, clicks are ignored, because screen positions cannot be mapped to image
		// points.
		if (currentImageSlice != null){
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()),
					currentImageSlice) ;
			// First click: the arrow tip and label position start at the same image point, and the
			// label has no text lines. Only the tip is fixed, so actionWhenMove can still drag the
			// label position.
			if (nbClicks == 1) {	
				arrowPoint = new BasicObjectPoint(meImagePoint, this) ;
				labelPosition = new BasicObjectPoint(meImagePoint, this) ;
				basicLabelText = new BasicObjectLabelText(labelPosition, arrowPoint, new String [0], this) ;
				arrowPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
				addBasicObject(basicLabelText, false, "thin/thin") ;
				addBasicObject(arrowPoint, true) ;
				addBasicObject(labelPosition, true) ;
			} else if (nbClicks == 2) {	
				// Second click: pins the label position under the mouse and passes it to the label
				// object before fixing the point.
				labelPosition.getParams().setImagePoint(meImagePoint) ;
				basicLabelText.getParams().setLabelPosition(labelPosition);
				labelPosition.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
				
				if (displayText){
					LorratecInputDialog dialog = new LorratecInputDialog(
							Language.translate("Label"),
							Language.translate("Enter the label"),
							currentImageSlice.getObjectsProvider().getParentFrame(), null, true);
					dialog.setIcon(LorratecInputDialog.ICON_QUESTION);
					dialog.setButtons(Language.translate("OK"), Language.translate("Cancel"));
					dialog.setVisible(true);
					// A result of 1 marks the action cancelled; the typed text is still read
					// below.
					if (dialog.getResult() == 1) {
						actionCancelled = true ;
					}
					String name = dialog.getInputText();
					// A null text also cancels and leaves the label with the empty array from the
					// first click.
					if (name == null) {
						actionCancelled = true ;
					}
					else{
						basicLabelText.getParams().setLabelText(new String [] {name});
					}
				}
				else{
					basicLabelText.getParams().setLabelText(new String [] {""});
				}
				// Move groups and action producers are set only now, once both points are final.
				labelTextGroup.addIndependentBasicObject(basicLabelText);
				labelTextGroup.addIndependentBasicObject(labelPosition);
				labelLineGroup.addIndependentBasicObject(arrowPoint);
				setBasicObjectsActionsProducer() ;
				
				// Unless notRecorded is set, a LabelTextDataModel is created only if none came
				// from the constructor; the measure is then completed and recorded.
				if (!notRecorded){
					if (dataModel == null){
						dataModel = new LabelTextDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					measureCompleted(true);
					recordMeasure("Draw pointer");
				}
			}	
		}
	}
	
	protected void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null){
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()),
					currentImageSlice) ;
			// Between clicks the label position follows the mouse, while the arrow tip stays where
			// it was clicked.
			if (nbClicks == 1) {
				labelPosition.getParams().setImagePoint(meImagePoint) ;
				basicLabelText.getParams().setLabelPosition(labelPosition);
			}
		}
	}
	
	protected void actionWhenPressed(MouseEvent me) {
	}
	
	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}
	
	protected void removeMoveGroups(){
		labelTextGroup.clearAll() ;
		labelLineGroup.clearAll() ;
	}
	
	public List<Action> getActions() {
		return getCommonActions();
	}

	public boolean isActionCancelled() {
		return actionCancelled;
	}
	
	public ComplexObject newComplexObject() {
		return new ComplexObjectLabelText() ;
	}
	
	/**
	 * The arrow-tip group comes before the label group in the returned list.
	 */
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<MoveGroup>() ;
		groups.add(labelLineGroup) ;
		groups.add(labelTextGroup) ;
		return groups ;
	}
	
	public ComplexObjectLabelTextParams getParams() {
		return (ComplexObjectLabelTextParams) super.getParams() ;
	}

	public void setParams(ComplexObjectParams complexObjectParams) {
		if (complexObjectParams instanceof ComplexObjectLabelTextParams) {
			super.setParams(complexObjectParams) ;
		}
	}
	
	/**
	 * Compares by identity, so only this object's own label position point matches.
	 */
	public boolean isLabelPosition(BasicObjectPoint valuePoint) {
		return labelPosition == valuePoint;
	}

	public void setFontSizeFactor(double fontFactor) {
		if (basicLabelText != null){
			basicLabelText.getParams().setFontSizeFactor(fontFactor);
		}
	}

	/**
	 * Falls back to 1 while no label exists yet.
	 */
	public double getFontSizeFactor() {
		if (basicLabelText != null){
			return basicLabelText.getParams().getFontSizeFactor();
		}
		else
			return 1;
	}
	
	public MeasureDataModel getDataModel() {
		// Returns null before the first click or load. Otherwise the record is refreshed only
		// while measureisBeingUpdated is set, and the flag is then cleared.
		if ((dataModel != null)&&(arrowPoint != null)) {
			if (measureisBeingUpdated) {
				String caption = dataModel.getCaption(MeasureValueType.LABEL_TEXT);
				String description = dataModel.getDescription(MeasureValueType.LABEL_TEXT);
				
				dataModel.setPoint(buildContextualPoint(arrowPoint.getParams().getPoint()), 1);
				dataModel.setPoint(buildContextualPoint(labelPosition.getParams().getPoint()), 2);

				
				String [] paramLabelText = basicLabelText.getParams().getLabelText() ;
				// Only the first text line is stored; an empty array, as left after the first
				// click, is stored as "".
				String labelText = (paramLabelText != null && paramLabelText.length > 0)?paramLabelText[0]:"";
				dataModel.addValue(labelText, caption, MeasureValueType.LABEL_TEXT,description);

				dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
				measureisBeingUpdated = false;
			}
			return dataModel;
		}
		else
			return null ;
	}
}
