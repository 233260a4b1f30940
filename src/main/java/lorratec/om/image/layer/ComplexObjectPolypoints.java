/*
 * Draws a polyline or polygon from mouse input on an image slice. A single click adds a point, and
 * the first click adds two, so the last point is a trailing point that actionWhenMove drags under
 * the cursor. A double click runs finalizeDraw, which sets closure for curve shapes, removes the
 * trailing point, puts the remaining points in the move group and records a measure data model
 * unless the object is not recorded. Points are stored in the params object, so getBasicPoints
 * reads and writes the params' list.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.PolylineDataModel;
import com.lorratec.core.measure.model.RoiDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.dicomImage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * A special ComplexObject used for the drawing of polylines and polygons.
 */
public class ComplexObjectPolypoints extends ComplexObjectSurfaceAndPerimeter
{
	
	/**
	 * Compared with the inherited nbClicks in actionWhenMove: a click sets it to nbClicks + 1 so
	 * the trailing point follows the mouse, and finishing sets it to nbClicks to stop that.
	 */
	protected int nbOfClicks=2;

	/**
	 * Filled with every remaining point at finish; getMoveGroups returns it and removeMoveGroups
	 * empties it.
	 */
	protected ComplexObject.MoveGroup polypointsGroup = new ComplexObject.MoveGroup(this);
	
	/**
	 * When true, finalizeDraw closes the curve without asking; copy carries it to the new object.
	 */
	protected boolean alwaysClosedObject=false;
	
	@Override
	protected ComplexObjectParams initialiseParams() 
	{
		return new ComplexObjectPolypointsParams();
	}
	
	public void todoWhenDoubleClick()
	{
		
		// The last point is the trailing one that followed the cursor, so it is removed from the
		// overlay and from the list; an empty point list would make this throw.
		removeBasicObject(getBasicPoints().get(getBasicPoints().size()-1));
		getBasicPoints().remove(getBasicPoints().size()-1);
		// Equal values stop actionWhenMove from moving the last point.
		nbOfClicks = nbClicks;
				
		// TODO change move group algorithm to add this objects in same loop then the two above
		//move group
		for(BasicObjectPoint basicPoint:getBasicPoints()) polypointsGroup.addIndependentBasicObject(basicPoint);
		setBasicObjectsActionsProducer();
	}
	
	
	private void finalizeDraw(){
		if(this instanceof IComplexCurveShape)
		{
			int answer;
			// Answer 0 means close; the dialog is shown over the slice's viewer.
			if(isAlwaysClosedObject()) answer=0;
			else answer=LorratecDialog.dialog(Language.translate("Close polygon"), Language.translate("Close polygon") + " ?", 
					Language.translate("Yes"), Language.translate("No"), currentImageSlice.getImageSliceViewer(), 
					LorratecDialog.ICON_QUESTION);
			if(answer==0) ((IComplexCurveShape)this).setCloseCurve(true);
			else ((IComplexCurveShape)this).setCloseCurve(false);
		}

		// Closure is set before the trailing point is dropped and the move group is filled.
		todoWhenDoubleClick();

		if(!this.notRecorded)
		{
			// An existing data model is reused; otherwise the ROI type is used for IComplexROI
			// objects and the polyline type for the rest.
			if(dataModel == null) {
				if(this instanceof IComplexROI) dataModel = new RoiDataModel(false, MeasureType.ROI_POLY);
				else dataModel = new PolylineDataModel(false);
				initiateMeasureDataModel(dataModel);
			}
			measureCompleted(true);
		}
		
	}
	
	public void actionWhenClick(MouseEvent me)
	{
		if(currentImageSlice != null){
			ImagePoint meImagePoint = this.toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// The first click of a double click arrives with count 1 and adds a point, and
			// finishing removes it again.
			if(me.getClickCount() == 2)  finalizeDraw();
			else  addImagePoint(meImagePoint);
		}
	}
	
	public void addImagePoint(ImagePoint meImagePoint){

		// Example: click at A gives [A, A'] with A' following the mouse; click at B gives [A, A'
		// at B, B']; a double click there removes B' and leaves [A, B].
		if(getBasicPoints().isEmpty()) addBasicPoint(meImagePoint);
		addBasicObjects(meImagePoint);
		// Going above nbClicks turns cursor tracking on for the new last point.
		nbOfClicks = nbClicks + 1;
	}
	
	public void addBasicObjects(ImagePoint meImagePoint)
	{
		// Overridable hook; this default adds one point per click.
		addBasicPoint(meImagePoint);
	}
	
	/**
	 * Add a new basicobject point
	 * @param meImagePoint
	 */
	protected void addBasicPoint(ImagePoint meImagePoint)
	{
		addBasicPoint(meImagePoint, this);
	}
	
	protected void addBasicPoint(ImagePoint meImagePoint, ComplexObject complexObject)
	{
		// The point belongs to the given complex object but is stored in this object's point list.
		BasicObjectPoint basicPoint=createBasicObjectPoint(meImagePoint, complexObject);
		getBasicPoints().add(basicPoint);
		addBasicObject(basicPoint, true);
	}

	protected BasicObjectPoint createBasicObjectPoint(ImagePoint imagePoint, ComplexObject complexObject)
	{
		BasicObjectPoint basicPoint = new BasicObjectPoint(imagePoint, complexObject);
		// Every drawn point is a painted circle of size 1.
		basicPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
		basicPoint.getParams().setPainted(true);
		basicPoint.getParams().setSize(1.0f);
		return basicPoint;
	}

	public void actionWhenMove(MouseEvent me)
	{
		if(currentImageSlice != null && nbClicks < nbOfClicks){
			ImagePoint meImagePoint = this.toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// Only the last point moves; this needs at least one point in the list.
			getBasicPoints().get(getBasicPoints().size()-1).getParams().setImagePoint(meImagePoint);
		}
	}
	
	public int getNbOfClicks() {
		return nbOfClicks;
	}
	

	protected void removeMoveGroups(){
		polypointsGroup.clearAll();
	}
	
	protected void actionWhenPressed(MouseEvent me)
	{
		
	}
	
	protected void actionWhenDragged(MouseEvent me)
	 {
	 }
	
	public List<Action> getActions()
	{
		List<Action> actions=new ArrayList<Action>();
		actions.addAll(getCommonActions());
		// Common actions plus the action that modifies the polyline.
		actions.add(new ComplexObjectAction.ComplexObjectActionModifyPolyline(this));
		return actions;
	}
	
	@Override
	public ComplexObject newComplexObject() 
	{
		// Returns a new, empty instance, not a copy of this one.
		return new ComplexObjectPolypoints();
	}
	
	/**
	 * Objects sharing one params object share the same point list.
	 */
	public List<BasicObjectPoint> getBasicPoints() { return getParams().getBasicPoints(); }
	
	public ComplexObject getThisComplexObject(){
		return this;
	}
	
	/**
	 * Called when the polygon is completed
	 */
	public void onComplete()
	{
		onComplete(this);
	}

	public void onComplete(ComplexObject complexObject)
	{
			for (BasicObjectPoint point : getBasicPoints())
			{
				// Every point is fixed before the action producer is set.
				point.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
			}
			setBasicObjectsActionsProducer();
	}

	public ComplexObject getComplexObject()
	{
		return this;
	}
	
	public boolean isVolumic()
	{
		return true;
	}

	protected List<MoveGroup> getMoveGroups()
	{
		// A new list is built on each call, holding the single points group.
		List<MoveGroup> moveGroups = new ArrayList<MoveGroup>();
		moveGroups.add(polypointsGroup);
		return moveGroups;
	}
	
	public ComplexObjectPolypointsParams getParams()
	{
		return (ComplexObjectPolypointsParams)super.getParams();
	}
	
	public void setParams(ComplexObjectParams complexObjectParams)
	{
		// Params of any other type are ignored without an error, leaving the current params in
		// place.
		if(complexObjectParams instanceof ComplexObjectPolypointsParams)
			super.setParams(complexObjectParams);
	}
	
	public void setAlwaysClosedObject(boolean alwaysClosedObject) {
		this.alwaysClosedObject = alwaysClosedObject;
	}
	
	public boolean isAlwaysClosedObject() {
		return alwaysClosedObject;
	}
	
	/**
	 * Copy an object
	 * @param multiSliceObject : the parent multislice object of the copied object
	 * @return the newly created object (copy of this object)
	 */
	public ComplexObject copy(MultiSliceObject multiSliceObject, dicomImage dicom, boolean storable)
	{
		// The superclass copy is cast to this type; only the closure flag needs to be added by
		// hand.
		ComplexObjectPolypoints complexObjectCopy = (ComplexObjectPolypoints)super.copy(multiSliceObject, dicom, storable);
		complexObjectCopy.alwaysClosedObject = this.alwaysClosedObject;
		return complexObjectCopy;
	}

}
