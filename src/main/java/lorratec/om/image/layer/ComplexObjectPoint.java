/*
 * Implements a point measurement that is built from a single click on an image slice. A click is
 * converted to image coordinates, and a fixed, painted, cross-shaped basic point is created, added
 * to the overlay and registered in the object's one move group. Unless the object is marked as not
 * recorded, a PointDataModel is created if none exists and the measure is completed at once.
 * getDataModel pushes the current point position and color into that model only when an update is
 * pending. Params are always held as ComplexObjectPointParams, because setParams ignores any other
 * params type.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.PointDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectPoint extends ComplexObject implements SerializableComplexObject {

	private static final long serialVersionUID = 2183308205349132897L;
	/**
	 * The number of clicks to construct a basic point.
	 */
	private static int nbOfClicks = 1;
	/**
	 * The move group of the basic point.
	 */
	private MoveGroup pointGroup = new MoveGroup(this);

	/**
	 * Default constructor.
	 */
	public ComplexObjectPoint() {
		super();
		// Calls the superclass setter directly to install point-specific params, so the cast in
		// getParams succeeds from the first call on.
		super.setParams(initialiseParams());
	}

	public ComplexObjectPoint(PointDataModel dataModel, ImageSlice slice) {
		// The default constructor runs first, so the params exist before the given data model and
		// slice are stored.
		this();
		this.dataModel = dataModel;
		this.currentImageSlice = slice;
	}

	public ComplexObjectPoint(boolean doNotSave) {
		this();
		// When true, a click still builds the point, but no data model is created and the measure
		// is not completed.
		this.notRecorded = doNotSave;
	}

	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectPointParams();
	}

	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	/**
	 * Do the behaviour when the user clicks in the image (i.e basic objects
	 * creation).
	 */
	protected void actionWhenClick(MouseEvent me) {
		if (currentImageSlice != null && this != null) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(),
					me.getY()), currentImageSlice);

			// Only the first click builds the point, which matches getNbOfClicks returning 1.
			if (nbClicks == 1) {
				addBasicObjects(meImagePoint);
				// if we do not save data (e.g DataHead slices) :
				if (!notRecorded) {
					// measureData creation
					if (dataModel == null) {
						dataModel = new PointDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					// A point needs only one click, so the measure is completed and the object
					// selected right after the point is added.
					measureCompleted(true);
					setSilentSelected(true);
				}
			}
		}
	}

	public void addBasicObjects(ImagePoint meImagePoint) {
		// Replaces any basic point already held in the params. The new point is marked fixed,
		// drawn as a cross, painted and enabled before it joins the overlay and the move group.
		getParams()
				.setBasicPoint(new BasicObjectPoint(meImagePoint, this));
		getParams()
				.getBasicPoint()
				.getParams()
				.setStatus(
						BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		getParams()
				.getBasicPoint()
				.getParams()
				.setShape(
						BasicObjectPointParams.BasicObjectPointShape.CROSS);
		getParams().getBasicPoint().getParams().setPainted(true);
		getParams().getBasicPoint().setEnabled(true);
		addBasicObject(getParams().getBasicPoint(), false);
		// Registering the point in pointGroup ties it to the move group returned by getMoveGroups;
		// removeMoveGroups empties this group again.
		pointGroup.addMovedBasicObject(getParams().getBasicPoint());
		setBasicObjectsActionsProducer();
	}

	protected void actionWhenMove(MouseEvent me) {
		// not used here
	}

	protected void removeMoveGroups() {
		pointGroup.clearAll();
	}

	protected void actionWhenPressed(MouseEvent me) {
		// not used here
	}

	/**
	 * Do the action when the user drags.
	 * 
	 * @param me
	 *            The mouse event.
	 */
	protected void actionWhenDragged(MouseEvent me) {
		// not used here
	}

	public List<Action> getActions() {
		return getCommonActions();
	}

	public ComplexObjectPoint newComplexObject() {
		return new ComplexObjectPoint();
	}

	public List<BasicObjectPoint> getPoints() {
		ArrayList<BasicObjectPoint> list = new ArrayList<BasicObjectPoint>();
		// The list always has one element, which is null if addBasicObjects has not run yet.
		list.add(getParams().getBasicPoint());
		return list;
	}

	public String getTypeOfDataStruct() {
		return "POINT";
	}


	public void onComplete() {
	}
	
	public ComplexObject getComplexObject() {
		return this;
	}

	public boolean inMultiSliceMeasure() {
		return true;
	}

	protected List<ComplexObject.MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<ComplexObject.MoveGroup>();
		groups.add(pointGroup);
		return groups;
	}

	@Override
	public ComplexObjectPointParams getParams() {
		return (ComplexObjectPointParams)super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Any other params type is dropped without notice, which keeps the cast in getParams
		// valid.
		if(complexObjectParams instanceof ComplexObjectPointParams){
			super.setParams(complexObjectParams);
		}
	}

	public MeasureDataModel getDataModel() {
		if (dataModel == null) {
			return null;
		}

		// if dataModel is being updated
		if (measureisBeingUpdated && getParams().getBasicPoint() != null) {
			dataModel.setPoint(buildContextualPoint(getParams()
					.getBasicPoint().getParams().getPoint()), 1);
			// The color is stored as comma-separated components, for example red gives "255,0,0".
			dataModel.setColorRGB(this.getColor().getRed() + ","
					+ this.getColor().getGreen() + ","
					+ this.getColor().getBlue());
			measureisBeingUpdated = false;
		}

		return dataModel;

	}

}
