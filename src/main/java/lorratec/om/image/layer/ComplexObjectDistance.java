/*
 * Builds a two-point distance measure, either from two mouse clicks or from a stored
 * DistanceDataModel. The first click creates the line and its distance label, and mouse moves drag
 * the second extremity until the second click fixes it. Both paths then finish the line, place the
 * label, fill one move group and attach the action producers. getDataModel writes the current
 * line, label, unit, rounded value and colour back into the model only while an update is pending.
 * buildXMLElement exports the same points and value as an XML fragment.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.DistanceDataModel;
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
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Complex object managing a distance measure.
 */
public class ComplexObjectDistance extends ComplexObject {
	static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Click count that completes the measure: actionWhenClick handles counts 1 and 2.
	 */
	private static int nbOfClicks = 2;
	private BasicObjectLine basicLine = null;
	private BasicObjectDistance basicDistance = null;
	/**
	 * Moves the whole line, while the label and each extremity stay separately movable. It is
	 * filled once per creation path and emptied by removeMoveGroups.
	 */
	private MoveGroup distanceGroup = new MoveGroup(this);


	/**
	 * Constructor used when recording object
	 */
	public ComplexObjectDistance() {
		super();
	}

	/**
	 * @param measure
	 * @param imageSlice
	 */
	public ComplexObjectDistance(DistanceDataModel measure, ImageSlice imageSlice) {
		// Chains to the no-argument constructor for the base setup, then attaches the stored model
		// and slice that loadFromDataModel reads.
		this();
		this.dataModel = measure;

		this.currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel() {
		// The line is registered with flag false and each extremity with true, in the same way as
		// on the first click.
		this.basicLine = new BasicObjectLine(((DistanceDataModel) dataModel).getLine(), this);
		addBasicObject(this.basicLine, false);
		addBasicObject(this.basicLine.getFirstExtremity(), true);
		addBasicObject(this.basicLine.getSecondExtremity(), true);

		try {
			// Both label points come from the stored label position; if that conversion throws,
			// the catch builds the distance without an explicit label point.
			ImagePoint labelPosition = toImagePoint(dataModel.getLabelPosition());
			this.basicDistance = new BasicObjectDistance(this.basicLine, this, new BasicObjectPoint(labelPosition, this),
					new BasicObjectPoint(labelPosition, this));
		} catch (Exception e) {
			this.basicDistance = new BasicObjectDistance(this.basicLine, this);
		}
		addBasicObject(this.basicDistance, false);

		// Creation of group
		// Graphical and logical composition of the object
		basicLine.finishLine();
		// Move the label of the distance if empty (create a BasicObjectPoint)
		basicDistance.adaptLabelPosition();
		basicDistance.finishDistance();

		distanceGroup.addMovedBasicObject(this.basicLine);
		distanceGroup.addIndependentBasicObject(this.basicDistance);
		distanceGroup.addIndependentBasicObject(this.basicLine.getFirstExtremity());
		distanceGroup.addIndependentBasicObject(this.basicLine.getSecondExtremity());

		// Set the object listener and events producer to basicObjects
		setBasicObjectsActionsProducer();

		// The label point is set again from the model after the action producers are attached,
		// overriding the position adaptLabelPosition chose when the stored position is readable.
		try {
			this.basicDistance.getParams().getLabelPosition().getParams().setImagePoint(toImagePoint(this.dataModel.getLabelPosition()));
		} catch (Exception e) {
			// Keep the position chosen by adaptLabelPosition
		}
		
		// The colour is parsed from the model string, which getDataModel writes as
		// "red,green,blue".
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());


	}

	/**
	 * Initialisation of parameters
	 */
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectDistanceParams();
	}

	/**
	 * nbClicks counts this click: 1 starts the line and 2 completes it, and any other count does
	 * nothing. Without a current slice the click is ignored.
	 */
	public void actionWhenClick(MouseEvent me) {
		if (currentImageSlice != null && this != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

			// If it is the first click
			if (nbClicks == 1) {
				// The line is built from the first click alone; its second extremity is set
				// afterwards by actionWhenMove and by the second click.
				basicLine = new BasicObjectLine(meImagePoint, this);
				addBasicObject(basicLine, false);
				addBasicObject(basicLine.getFirstExtremity(), true);
				addBasicObject(basicLine.getSecondExtremity(), true);

				basicDistance = new BasicObjectDistance(basicLine, this);
				addBasicObject(basicDistance, false);
			}

			// If it is the second click
			else if (nbClicks == 2) {
				// The second extremity takes the final click before finishLine, so the finished
				// line and the label use it.
				basicLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);

				// Graphical and logical composition of the object
				basicLine.finishLine();
				// Move the label of the distance if empty (create a BasicObjectPoint)
				basicDistance.adaptLabelPosition();
				basicDistance.finishDistance();

				distanceGroup.addMovedBasicObject(basicLine);
				distanceGroup.addIndependentBasicObject(basicDistance);
				distanceGroup.addIndependentBasicObject(basicLine.getFirstExtremity());
				distanceGroup.addIndependentBasicObject(basicLine.getSecondExtremity());

				// Set the object listener and events producer to basicObjects
				setBasicObjectsActionsProducer();
				// Only recorded objects get a model and a completed measure. A model already set,
				// for example by the data-model constructor, is reused rather than replaced.
				if (!notRecorded) {
					if (this.dataModel == null) {
						this.dataModel = new DistanceDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					measureCompleted(true);
					setSilentSelected(true);
				}
			}
		}

	}

	@Override
	public void actionWhenMove(MouseEvent me) {

		// Only between the first and second click does the second extremity follow the mouse, with
		// the label re-placed on every move; after completion, moves change nothing here.
		if (currentImageSlice != null && this != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// If it is the first click
			if (nbClicks == 1) {
				basicLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				basicDistance.adaptLabelPosition();
			}
		} 

	}


	@Override
	public int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void removeMoveGroups() {
		distanceGroup.clearAll();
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
		return new ComplexObjectDistance();
	}

	/**
	 * Concatenates an OBJECT element of type DISTANCE holding both extremities in image
	 * coordinates and the value limited to one decimal in the overlay's display unit. It
	 * dereferences basicLine and basicDistance, so the measure must be completed or loaded first.
	 */
	public String buildXMLElement() {
		String xml = "<OBJECT>\n";
		xml += "<TYPE>DISTANCE</TYPE>\n";
		xml += "<POINTS>\n";
		ImagePoint first = basicLine.getFirstExtremity().getParams().getImagePoint();
		ImagePoint second = basicLine.getSecondExtremity().getParams().getImagePoint();

		xml += "<POINT x=\"" + first.getX() + "\" y=\"" + first.getY() + "\"/>\n";
		xml += "<POINT x=\"" + second.getX() + "\" y=\"" + second.getY() + "\"/>\n";

		// distance
		xml += "</POINTS>\n";
		xml += "<VALUE unit=\"" + getObjectOverlayParams().getMeasureDisplayUnit() + "\" value=\"" + MathTools.limitDecimals((float) basicDistance.measureDistance(), 1) + "\"/>\n";
		xml += "</OBJECT>\n";
		return xml;
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {

		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(distanceGroup);
		return groups;
	}

	public BasicObjectDistance getBasicDistance() {
		return this.basicDistance;
	}

	public ComplexObjectDistanceParams getParams() {
		return (ComplexObjectDistanceParams) super.getParams();
	}
	
	public void setParams(ComplexObjectParams complexObjectParams) {
		if (complexObjectParams instanceof ComplexObjectDistanceParams) {
			super.setParams(complexObjectParams);
		}
	}
	
	
	public void setDataModel(MeasureDataModel measure) {

	}


	/**
	 * Refreshes the model only when a model exists, an update is pending and both graphics exist.
	 * It re-finishes the line and distance so the stored line and value match the current
	 * extremities, and keeps the existing caption and description for DISTANCE_D1.
	 */
	@Override
	public MeasureDataModel getDataModel() {
		if (dataModel != null && measureisBeingUpdated && basicLine != null && basicDistance != null) {
			basicLine.finishLine();
			basicDistance.finishDistance();

			String caption = dataModel.getCaption(MeasureValueType.DISTANCE_D1);
			String description = dataModel.getDescription(MeasureValueType.DISTANCE_D1);

			((DistanceDataModel) dataModel).setLine(basicLine.getLine());
			dataModel.setLabelPosition(buildContextualPoint(basicDistance.getParams().getLabelPosition().getParams().getPoint()));
			dataModel.setUnit(getObjectOverlayParams().getMeasureDisplayUnit());
			dataModel.addValue(MathTools.limitDecimals((float) basicDistance.measureDistance(), 1), caption, MeasureValueType.DISTANCE_D1, description);
			
			dataModel.setColorRGB(getColor().getRed()+","+getColor().getGreen()+","+getColor().getBlue());
			// Clearing the flag makes later calls return the model unchanged until the next update
			// is flagged.
			measureisBeingUpdated = false;
		}
		return dataModel;
	}

	@Override
	public void measureCompleted(boolean highLight) {
		super.measureCompleted(highLight);
	}

}
