/*
 * Draws a single-click position marker on an image slice. A click converts the mouse point to
 * image coordinates and wraps it in a fixed point carrying a "+" label at half font size. When the
 * first click is counted, the object completes the measure and fires a NewMeasureEvent to the
 * slice viewer. loadFromDataModel rebuilds the marker from a stored point with empty text and the
 * stored color. In both paths the label is the only member of positionGroup, and getPosition reads
 * the marker point back through it.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.events.NewMeasureEvent;
import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectPosition extends ComplexObject implements ComplexObject.ComplexObjectWithReference {
	private static final long serialVersionUID = 2078375108207144890L;
	/**
	 * Set only by the constructor and setter; getPosition reads the label's point instead of this
	 * field.
	 */
	private ImagePoint imagePoint;
	Object referenceObject;

	/**
	 * ComplexObjectPosition is placed with a single click.
	 */
	private static int nbOfClicks = 1;

	/**
	 * Null until loadFromDataModel or a click builds it; getPosition returns null while it is
	 * null.
	 */
	protected BasicObjectLabel basicObjectLabel;

	/**
	 * Holds the label as an independent object; removeMoveGroups empties it and getMoveGroups
	 * returns it as the only group.
	 */
	protected MoveGroup positionGroup = new MoveGroup(this);

	/**
	 * Constructor for ComplexObjectPosition
	 * 
	 */
	public ComplexObjectPosition() {
	}

	/**
	 * Only stores the point and slice; no label exists until a click or a load.
	 */
	public ComplexObjectPosition(ImagePoint imagePoint, ImageSlice imageSlice) {
		this();
		this.imagePoint = imagePoint;
		currentImageSlice = imageSlice;
	}

	/**
	 * loadFromDataModel must run afterwards to turn the stored point into a label.
	 */
	public ComplexObjectPosition(MeasureDataModel positionDataModel, ImageSlice imageSlice) {
		this();

		dataModel = positionDataModel;
		currentImageSlice = imageSlice;
	}

	/**
	 * Loads the ComplexObject from the DM
	 */
	@Override
	public void loadFromDataModel() {
		// The marker is stored at point index 1 of the data model.
		ImagePoint point = toImagePoint(dataModel.getPointAt(1));
		basicObjectLabel = new BasicObjectLabel(new BasicObjectPoint(point, this), new String[]{""}, this);
		addBasicObject(basicObjectLabel, false);
		positionGroup.addIndependentBasicObject(basicObjectLabel);
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		this.setColor(colorRGB.getColor());
		// Unlike the click path, actions are enabled here without checking the image bounds.
		setBasicObjectsActionsProducer();
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectPointerValueParams();
	}

	@Override
	public void actionWhenClick(MouseEvent me) {
		if (currentImageSlice != null) {
			// The slice is needed to map screen pixels to image coordinates.
			ImagePoint imageMousePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			BasicObjectPoint basicObjectPoint = new BasicObjectPoint(imageMousePoint, this);
			basicObjectPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
			basicObjectLabel = new BasicObjectLabel(basicObjectPoint, new String[]{"+"}, this);
			basicObjectLabel.getParams().setFontSizeFactor(0.5D);
			addBasicObject(basicObjectLabel, true);
			// Completion happens only when the click counter equals 1, matching the single click
			// this object needs.
			if (nbClicks == 1) {
				dicomImage dicomImage = currentImageSlice.getCurrentlyDisplayedDicomImage();
				if (dicomImage != null) {
					// only positions inside the displayed image get the actions
					Rectangle3D<ImagePoint> bounds = new Rectangle3D<>(new ImagePoint(0.0, 0.0),
							new ImagePoint(dicomImage.getWidth(), dicomImage.getHeight()));
					if (bounds.contains(imageMousePoint)) {
						setBasicObjectsActionsProducer();
					}
				}
				// Runs even when no image is displayed or the point lies outside it, so the
				// measure is completed either way.
				measureCompleted(true);
			}
		}
	}

	@Override
	public void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null) {
		}
	}

	/**
	 * Returns the nbOfClicks attribute
	 * 
	 * @return Returns the nbOfClicks.
	 */
	@Override
	public int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void removeMoveGroups() {
		positionGroup.clearAll();
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
		// IGNORE
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
		// IGNORE
	}

	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#getMoveGroups()
	 */
	@Override
	protected List<MoveGroup> getMoveGroups() {
		// Builds a new list on each call, holding the one group.
		List<MoveGroup> groups = new ArrayList<>();
		groups.add(positionGroup);
		return groups;
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#getParams()
	 */
	@Override
	public ComplexObjectPointerValueParams getParams() {
		// The cast relies on initialiseParams creating this type and on setParams refusing any
		// other.
		return (ComplexObjectPointerValueParams) super.getParams();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#setParams(lorratec.om.image.layer.ComplexObjectParams)
	 */
	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored and the current params stay.
		if (complexObjectParams instanceof ComplexObjectPointerValueParams) {
			super.setParams(complexObjectParams);
		}
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#newComplexObject()
	 */
	@Override
	public ComplexObject newComplexObject() {
		// Returns an empty instance with no point, slice or label.
		return new ComplexObjectPosition();
	}

	/**
	 * 
	 * @see lorratec.om.image.layer.ComplexObject#measureCompleted(boolean)
	 */
	@Override
	public void measureCompleted(boolean highLight) {
		super.measureCompleted(highLight);
		// Fired after the superclass step; getImageSlice must return a slice, because its viewer
		// is passed with the event.
		getEventProducer().fireEvent(new NewMeasureEvent(this, highLight, getImageSlice().getImageSliceViewer()));
	}

	@Override
	public void addToDataModel(MeasureDataModel dataModel) {

	}

	/**
	 * Gets the position.
	 * 
	 * @return the position if available otherwise null
	 */
	public ImagePoint getPosition() {
		// Follows label params, then label position, then the point; stays null when no label was
		// built.
		ImagePoint imagePoint = null;
		if (basicObjectLabel != null) {
			imagePoint = basicObjectLabel.getParams().getLabelPosition().getParams().getPoint();
		}
		return imagePoint;
	}

	/**
	 * @param referenceObject The referenceObject to set.
	 */
	@Override
	public void setReferenceObject(Object referenceObject) {
		this.referenceObject = referenceObject;
	}

	/**
	 * @return Returns the referenceObject.
	 */
	@Override
	public Object getReferenceObject() {
		return referenceObject;
	}

	/**
	 * Returns the imagePoint attribute
	 * 
	 * @return Returns the imagePoint.
	 */
	public ImagePoint getImagePoint() {
		return imagePoint;
	}

	/**
	 * Sets the imagePoint attribute
	 * 
	 * @param imagePoint The imagePoint to set.
	 */
	public void setImagePoint(ImagePoint imagePoint) {
		this.imagePoint = imagePoint;
	}


}
