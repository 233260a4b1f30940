package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Edits an existing curve: the user draws a replacement path from startPoint, a double click snaps
 * its end to the nearest base point, and a further click replaces the part of the base curve
 * between the two.
 */
public class ComplexObjectPolylineModification extends ComplexObjectPolyline
{
	private BasicObjectPoint startPoint;
	private  final IComplexCurveShape baseComplexPolyline;
	private boolean startPointDefined=false;
	private boolean endPointDefined=false;
	private BasicObjectPoint endPoint;
	private boolean startIndexBeforeEndIndex=true;
	
	public ComplexObjectPolylineModification(IComplexCurveShape baseComplexPolyline, BasicObjectPoint startPoint) 
	{
		// true is forwarded unchanged to ComplexObjectPolyline.
		super(true);
		this.baseComplexPolyline=baseComplexPolyline;
		this.startPoint=startPoint;
	}
	
	@Override
	public void actionWhenClick(MouseEvent me) 
	{
		
		if(currentImageSlice!=null&&this!=null)
		{	
			if(!startPointDefined)
			{
				// The first click lets the parent add points, then slot 0 is replaced by the given
				// start point so the new path starts exactly on the base curve.
				super.actionWhenClick(me);
				startPointDefined=true;
				getBasicPoints().set(0, startPoint);
				
			}
			else if(!endPointDefined)
			{
				super.actionWhenClick(me);
			}
			else
			{
				
				//delete curve portion
				deleteCurvePortion(me);
				
				//create new lines
				createNewLines();
				
				//insert polyline
				createNewPolylineObject();
				
				//create bindings
				baseComplexPolyline.getThisComplexObject().getObjectOverlayParams().setStatus(ComplexObjectParams.ComplexObjectStatus.BUSY);
				// Equal numbers of points and lines mean a closing segment exists, so the shape is
				// set to CLOSED.
				if(baseComplexPolyline.getBasicPoints().size()==baseComplexPolyline.getBasicLines().size()) 
					baseComplexPolyline.getBasicPolyline().getParams().setShape(BasicObjectPolylineParams.BasicObjectPolylineShape.CLOSED);
				else
					baseComplexPolyline.getBasicPolyline().getParams().setShape(BasicObjectPolylineParams.BasicObjectPolylineShape.OPENED);
				baseComplexPolyline.getThisComplexObject().getObjectOverlayParams().setStatus(ComplexObjectParams.ComplexObjectStatus.READY);
				((ComplexObjectPolyline)(baseComplexPolyline.getThisComplexObject())).addObjectsInMoveGroup(baseComplexPolyline.getBasicLines(), baseComplexPolyline.getBasicPoints(), baseComplexPolyline.getBasicPolyline());
				//all bindings are created when adding objects in the move group but we need to create binding between the polyline and old constitutive elements of the baseComplexPolyline.
				baseComplexPolyline.getThisComplexObject().setBasicObjectsActionsProducer();
				
				// This temporary drawing object is removed once its points have been copied into
				// the base curve.
				removeMe();
				
			}
			
			// Consumed so other listeners do not also react to the edit click.
			me.consume();
		}
	}
	
private void createNewPolylineObject()
{
	//insert polyline
	baseComplexPolyline.getBasicPolyline().setPolylinePoints(baseComplexPolyline.getBasicPoints());
	// Only sets OPENED; a CLOSED shape set by deleteCurvePortion stays.
	if(!baseComplexPolyline.isCloseCurve()) baseComplexPolyline.getBasicPolyline().getParams().setShape(BasicObjectPolylineParams.BasicObjectPolylineShape.OPENED);
	baseComplexPolyline.getThisComplexObject().addBasicObject(baseComplexPolyline.getBasicPolyline(), true);
}

/**
 * First, constitutive basic points of the baseComplexPolyline are saved. Then all basic objects in the baseComplexPolyline are deleted.
 * @param me
 */
private void deleteCurvePortion(MouseEvent me)
{
	//save old points of the base polyline :
	ImagePoint meImagePoint=toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
	// The click location picks which side of the base curve is kept: the points between start and
	// end, or those outside them.
	BasicObjectPoint nearestPoint=BasicObjectPoint.getNearestPoint(meImagePoint, this.baseComplexPolyline.getBasicPoints());
			
	// Indices must be read before the point list is cleared below.
	int smallIndex=getSmallIndex(this.baseComplexPolyline.getBasicPoints());
	int highIndex=getHighIndex(this.baseComplexPolyline.getBasicPoints());
	
	// Copies are kept because the base lists are emptied next.
	List<BasicObjectPoint> oldPoints=new ArrayList<BasicObjectPoint>(); 
	oldPoints.addAll(this.baseComplexPolyline.getBasicPoints());
	List<BasicObjectLine> oldLines=new ArrayList<BasicObjectLine>(); 
	oldLines.addAll(this.baseComplexPolyline.getBasicLines());
	
	// delete old objects in the base polyline :
	for(BasicObjectLine line:this.baseComplexPolyline.getBasicLines()) 
		baseComplexPolyline.getThisComplexObject().removeBasicObject(line);
	for(BasicObjectPoint point:this.baseComplexPolyline.getBasicPoints()) 
		baseComplexPolyline.getThisComplexObject().removeBasicObject(point);
	
	baseComplexPolyline.getBasicLines().clear();
	baseComplexPolyline.getBasicPoints().clear();
	
	
	// Click between start and end: keep the outer parts and splice the new path in between.
	// Example with 10 old points, start 2, end 6: old 0..2, new points, old 6..9.
	if(isInsideStartAndEnd(oldPoints, nearestPoint))
	{
		addOldPointsToPolyline(oldPoints,0,smallIndex);
		// Skips the first and last new points, which are the start and end points already copied
		// from the old list.
		addNewPointsToPolyline(1, this.getBasicPoints().size()-2,false);
		addOldPointsToPolyline(oldPoints,highIndex, oldPoints.size()-1);
	}
	else
	{
		// Click outside: keep only old small..high, append the new path reversed, and close the
		// shape so it loops back.
		addOldPointsToPolyline(oldPoints,smallIndex,highIndex);
		addNewPointsToPolyline(1, this.getBasicPoints().size()-2,true);
		baseComplexPolyline.getBasicPolyline().getParams().setShape(BasicObjectPolylineParams.BasicObjectPolylineShape.CLOSED);
	}
	
	
}

private void createNewLines()
{
	// add new lines and their constitutive points : 
	for(int i=0;i<this.baseComplexPolyline.getBasicPoints().size()-1;i++)
	{
		BasicObjectLine line=new BasicObjectLine(
			this.baseComplexPolyline.getBasicPoints().get(i),this.baseComplexPolyline.getBasicPoints().get(i+1),this.baseComplexPolyline.getThisComplexObject());
		this.baseComplexPolyline.getBasicLines().add(line);
		baseComplexPolyline.getThisComplexObject().addBasicObject(this.baseComplexPolyline.getBasicLines().get(this.baseComplexPolyline.getBasicLines().size()-1), false);
	}
	// Closed shapes get one extra line from the last point back to the first.
	if(this.baseComplexPolyline.getBasicPolyline().getParams().getShape()==BasicObjectPolylineParams.BasicObjectPolylineShape.CLOSED)
	{
		BasicObjectLine line=new BasicObjectLine(
				this.baseComplexPolyline.getBasicPoints().get(this.baseComplexPolyline.getBasicPoints().size()-1),this.baseComplexPolyline.getBasicPoints().get(0),this.baseComplexPolyline.getThisComplexObject());
		this.baseComplexPolyline.getBasicLines().add(line);
		baseComplexPolyline.getThisComplexObject().addBasicObject(this.baseComplexPolyline.getBasicLines().get(this.baseComplexPolyline.getBasicLines().size()-1), false);
	
	}
	
}
/**
 * add a copy of oldPoints points to the baseComplexLine from startIndex to endIndex.
 * Note that we begin at startIndex and not startIndex+1. It is really usefull for other methods
 * @param oldPoints
 * @param startIndex
 * @param endIndex
 */
private void addOldPointsToPolyline(List<BasicObjectPoint> oldPoints,int startIndex,int endIndex)
{
	// Both bounds are inclusive.
	for(int i=startIndex;i<=endIndex;i++)
	{
		BasicObjectPoint copy=(BasicObjectPoint)oldPoints.get(i).getCopyAndAddToOverlay(baseComplexPolyline.getThisComplexObject());
		// Points whose copy is null are skipped, so the result may hold fewer points than the
		// index range.
		if(copy!=null)
		{
			baseComplexPolyline.getBasicPoints().add(copy);
			baseComplexPolyline.getThisComplexObject().addBasicObject(baseComplexPolyline.getBasicPoints().get(baseComplexPolyline.getBasicPoints().size()-1), true);
		}
	}
}

/**
 * Add a copy of the current basic point to the baseComplexPolyline object
 * @param startIndex
 * @param endIndex
 */
private void addNewPointsToPolyline(int startIndex,int endIndex, boolean inversion)
{
	// TODO there's a problem here : we want to copy points in a right creation order so this function needs to know if the start point has been created first. 
	// that's why there is this startIndexBeforeEndIndex boolean
	// and that's why i invert the inversion boolean. Not very elegant...
	if(!startIndexBeforeEndIndex) inversion=!inversion;
	// The flag flips the order when the start point lies after the end point on the base curve, so
	// the new points follow the kept old points' direction.
	if(!inversion)
	{
		for(int i=startIndex;i<=endIndex;i++)
		{
			BasicObjectPoint copy=(BasicObjectPoint)getBasicPoints().get(i).getCopyAndAddToOverlay(baseComplexPolyline.getThisComplexObject());
			if(copy!=null)
			{
				baseComplexPolyline.getBasicPoints().add(copy);
				baseComplexPolyline.getThisComplexObject().addBasicObject(baseComplexPolyline.getBasicPoints().get(baseComplexPolyline.getBasicPoints().size()-1), true);
			}
		}
	}
	else
	{
		
		for(int i=endIndex;i>=startIndex;i--)
		{
			BasicObjectPoint copy=(BasicObjectPoint)getBasicPoints().get(i).getCopyAndAddToOverlay(baseComplexPolyline.getThisComplexObject());
			if(copy!=null)
			{
				baseComplexPolyline.getBasicPoints().add(copy);
				baseComplexPolyline.getThisComplexObject().addBasicObject(baseComplexPolyline.getBasicPoints().get(baseComplexPolyline.getBasicPoints().size()-1), true);
			}
		}
	}
}

private int getSmallIndex(List<BasicObjectPoint> points)
{
	// indexOf returns -1 for a point not in the list, which then becomes the small index.
	int indexOfStartPoint=points.indexOf(startPoint);
	int indexOfEndPoint=points.indexOf(endPoint);
	if(indexOfStartPoint<=indexOfEndPoint) return indexOfStartPoint;
	else return indexOfEndPoint;
}

private int getHighIndex(List<BasicObjectPoint> points)
{
	int indexOfStartPoint=points.indexOf(startPoint);
	int indexOfEndPoint=points.indexOf(endPoint);
	if(indexOfStartPoint>indexOfEndPoint) return indexOfStartPoint;
	else return indexOfEndPoint;

}

private boolean isInsideStartAndEnd(List<BasicObjectPoint> points, BasicObjectPoint nearestPoint)
{
	int indexOfNearestPoint=points.indexOf(nearestPoint);
	return indexOfNearestPoint>=getSmallIndex(points) && indexOfNearestPoint<=getHighIndex(points);
}
	
	@Override
	public void todoWhenDoubleClick() 
	{
		
		super.todoWhenDoubleClick();
		// The last drawn point is snapped to the nearest base curve point, which becomes the end
		// point.
		endPoint=getBasicPoints().get(getBasicPoints().size()-1).getNearestPoint(baseComplexPolyline.getBasicPoints());
		if(baseComplexPolyline.getBasicPoints().indexOf(startPoint)>baseComplexPolyline.getBasicPoints().indexOf(endPoint)) startIndexBeforeEndIndex=false;
		// The floating last point is dropped and replaced by endPoint; the last line is then
		// reattached to the new last two points.
		removeBasicObject(getBasicPoints().get(getBasicPoints().size()-1));
		getBasicPoints().remove(getBasicPoints().size()-1);
		getBasicPoints().add(endPoint);
		basicLines.get(basicLines.size()-1).setFirstExtremity(getBasicPoints().get(getBasicPoints().size()-2));
		basicLines.get(basicLines.size()-1).setSecondExtremity(getBasicPoints().get(getBasicPoints().size()-1));
		nbOfClicks++;
		endPointDefined=true;

	}
	
	@Override
	public ComplexObject newComplexObject() 
	{
		return new ComplexObjectPolylineModification(this.baseComplexPolyline,startPoint);
	}	

	
	
	@Override
	public void actionWhenMove(MouseEvent me) 
	{
		// Once the end is fixed, mouse moves no longer drag the last point.
		if(!endPointDefined) super.actionWhenMove(me);
	}
}
