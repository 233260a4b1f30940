/*
 * Represents one curve on an image slice by building a child actor for each of its basic objects
 * and forwarding the slice-actor calls to them. Mouse listeners, cursor and popup menu come from
 * the child list's current actor, which getScopePriority refreshes from each mouse event first.
 * Painting and scope priority go through every child in turn. setImageSlice builds the children,
 * one point, line or polyline actor per basic object of the curve. Paint priority and actions come
 * from the curve's basic polyline.
 */
package lorratec.om.image.layer;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithActions;
import lorratec.om.image.actors.SliceActorList;

public class ComplexObjectPolylineCurveActor implements ISliceActorWithActions
{		
	/**
	 * Final, so the set of mirrored basic objects is always read from the same curve.
	 */
	private final ComplexObjectPolylineCurve relatedCurve;
	private ImageSlice imageSlice;
	/**
	 * Stays null until setImageSlice first runs; after that it is emptied and refilled on each
	 * slice change rather than replaced.
	 */
	private SliceActorList basicObjectActorsList;
	/**
	 * setImageSlice must run here because every other method dereferences basicObjectActorsList.
	 */
	public ComplexObjectPolylineCurveActor(ComplexObjectPolylineCurve relatedCurve, ImageSlice imageSlice) 
	{
		this.relatedCurve=relatedCurve;
		setImageSlice(imageSlice);
	}
	
	@Override
	public MouseMotionListener getMouseMotionListener() 
	{
		// Relies on a current actor having been chosen, as getScopePriority does by calling
		// updateCurrentActor.
		return basicObjectActorsList.getCurrentActor().getMouseMotionListener();
	}
	
	@Override
	public MouseListener getMouseListener() 
	{
		return basicObjectActorsList.getCurrentActor().getMouseListener();
		
	}
	
	@Override
	public double getScopePriority(MouseEvent e) 
	{
		// Choosing the current child here means the listeners, cursor and menu asked for after
		// this event belong to the child under the mouse.
		basicObjectActorsList.updateCurrentActor(e);
		// Starting at 0 means an empty list or all-negative child priorities give 0; children at
		// 0.2 and 0.7 give 0.7.
		double maxScopePriority = 0;
		List<ISliceActor> actors = basicObjectActorsList.getActors();
		for (ISliceActor actor : actors) {
			double priority = actor.getScopePriority(e);
			maxScopePriority = Math.max(maxScopePriority, priority);
		}
		
		return maxScopePriority;
	}
	
	public double getPaintPriority()
	{
		// Any missing link in the curve, polyline, params chain gives priority 0.
		if (relatedCurve != null && relatedCurve.getBasicPolyline()!=null && relatedCurve.getBasicPolyline().getParams()!=null) return relatedCurve.getBasicPolyline().getParams().getPaintPriority();
		else return 0;
	}
	
	@Override
	public void setCurrent(boolean current) 
	{
		List<ISliceActor> actors = basicObjectActorsList.getActors();
		// True marks only the first polyline actor found and returns; false clears every
		// BasicObjectActor in the list.
		if (current)
		{
			for (Object actor:actors)
			{
				if (actor instanceof BasicObjectPolylineActor)
				{
					((BasicObjectPolylineActor) actor).setCurrent(true);return;
				}
			}
		}
		else
		{
			for (Object actor:actors)
			{
				if (actor instanceof BasicObjectActor)
				{
					((BasicObjectActor) actor).setCurrent(false);
				}
			}
		}
	}
	
	@Override
	public boolean isCurrent() 
	{
		// Only polyline children are checked, so a current point or line child alone does not make
		// this actor current.
		List<ISliceActor> actors = basicObjectActorsList.getActors();
		for (Object actor:actors)
		{
			if (actor instanceof BasicObjectPolylineActor) 
			{
				if (((BasicObjectPolylineActor) actor).isCurrent()) return true;
			}
		}
		return false;
	}
	
	@Override
	public void paint(Graphics g) 
	{
		List<ISliceActor> actors = basicObjectActorsList.getActors();
		for (ISliceActor actor : actors) {
			actor.paint(g);
		}
		
	}
	
	@Override
	public Cursor getActorCursor(MouseEvent e) 
	{
		return basicObjectActorsList.getCurrentActor().getActorCursor(e);
	}
	
	@Override
	public void setImageSlice(ImageSlice imageSlice) 
	{
		// The same slice again changes nothing; moving to a different slice first removes this
		// actor from the old slice's actor list.
		if (this.imageSlice != null && this.imageSlice == imageSlice) return;
		if ( this.imageSlice != null && this.imageSlice != imageSlice ) this.imageSlice.getActorsList().removeImageSliceActor(this);
		this.imageSlice=imageSlice;
		// The list is constructed with the first slice only; later calls reuse it after
		// cleanMemory and give the new slice to the new child actors.
		if(basicObjectActorsList==null) basicObjectActorsList=new SliceActorList(imageSlice);
		else basicObjectActorsList.cleanMemory();
		List<BasicObject> curveBasicObjects=relatedCurve.getBasicObjects();
		for(BasicObject curveBasicObject:curveBasicObjects)
		{
			// Basic objects of any other type get no actor and so are neither painted nor
			// hit-tested.
			if(curveBasicObject instanceof BasicObjectPoint) basicObjectActorsList.addImageSliceActor(new BasicObjectPointActor((BasicObjectPoint)curveBasicObject, imageSlice, false));
			else if(curveBasicObject instanceof BasicObjectLine) basicObjectActorsList.addImageSliceActor(new BasicObjectLineActor((BasicObjectLine)curveBasicObject, imageSlice, false));
			else if(curveBasicObject instanceof BasicObjectPolyline) basicObjectActorsList.addImageSliceActor(new BasicObjectPolylineActor((BasicObjectPolyline)curveBasicObject, imageSlice, false));
		}
	}
	
	@Override
	public void cleanMemory() 
	{
		// Releases the children only; this actor stays registered in its slice's actor list.
		basicObjectActorsList.cleanMemory();
	}
	
	@Override
	public void buildPopupMenu(JComponent menu, MouseEvent me) 
	{
		basicObjectActorsList.getCurrentActor().buildPopupMenu(menu, me);
	}

	@Override
	public List<Action> getActions() 
	{
		// Actions come from the curve's basic polyline, not from the curve itself.
		return relatedCurve.getBasicPolyline().getActions();
	}
	public ComplexObjectPolylineCurve getRelatedCurve() 
	{
		return relatedCurve;
	}
	
	
}
