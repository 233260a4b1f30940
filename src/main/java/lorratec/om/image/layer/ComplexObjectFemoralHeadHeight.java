/*
 * Builds a femoral head height measure on an image slice from up to four clicks: two ends of a
 * base line between the hips, then a femoral head center and a trochanter point, each of which
 * gets a perpendicular to the base line. It then creates a distance between the two perpendiculars
 * and a distance along the femoral head perpendicular, and records the measure. If a transischial
 * line object is painted on the slice, the second click takes the head circle and trochanter from
 * it instead and finishes at once. The fields hold the pieces built so far, and finishMeasure
 * needs the base line, both perpendiculars, the circle and the trochanter point to be set.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectFemoralHeadHeight extends ComplexObject
{
	/**
	 * Click count for the whole measure; it also serves as the value the counter jumps to when the
	 * transischial line shortcut completes the measure after click 2.
	 */
	private static int nbOfClicks = 4;
	// Value (between 0 and 1) that determines initial circle radius
	// depending on the femoral head perpendicular length
	private static double circleRadiusPercentage = 0.3;
	// A line from one hip to the other hip
	private BasicObjectLine baseLine;
	// The perpendicular from the femoral head center
	private BasicObjectPerpendicularLine femoralHeadPerpendicular;
	// The perpendicular from the trochanter point
	private BasicObjectPerpendicularLine trochanterMajorPerpendicular;
	// The distance between the perpendicular from the femoral head center
	// and the  base line
	private BasicObjectDistance femoralHeadPerpendicularDistance;
	// The circle drawn around the femoral head
	private BasicObjectCircle femoralHeadCircle;
	
	// The trochanter point
	private BasicObjectPoint trochanterPoint;
	// The distance between the two perpendiculars
	private BasicObjectDistance distance;
	// The point where the major distance is drawn
	private BasicObjectPoint arrowPosition = null;
	// Move groups
	
	private MoveGroup femoralHeadHeightGroup = new MoveGroup(this);
	
	private MoveGroup femoralHeadCircleGroup = new MoveGroup(this);
	
	private MoveGroup femoralHeadPerpendicularGroup = new MoveGroup(this);

	private MoveGroup trochanterMajorPerpendicularGroup = new MoveGroup(this);

	@Override
	protected ComplexObjectParams initialiseParams()
	{
		return new ComplexObjectFemoralHeadHeightParams();
	}

	@Override
	protected int getNbOfClicks()
	{
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me)
	{
		// The click is converted from screen to image coordinates, so every stored point is in
		// image space.
		ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
		if (currentImageSlice != null && this != null)
		{
			// First click (left mouse & ctrl key): the first point
			if (nbClicks == 1)
			{
				// Click 1 creates the base line from one point; actionWhenMove then keeps its
				// second end on the mouse until click 2.
				baseLine = new BasicObjectLine(meImagePoint, this);
				addBasicObject(baseLine, true);
				addBasicObject(baseLine.getFirstExtremity(), true);
				addBasicObject(baseLine.getSecondExtremity(), true);

			}
			// Second click (left mouse & ctrl key): the second baseLine
			// extremity
			else if (nbClicks == 2)
			{
				baseLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				baseLine.finishLine();
				// Once the base line is complete, an existing transischial line can supply the
				// head and trochanter, so clicks 3 and 4 are skipped.
				if (doIfComplexObjectTransischialLineExists())
				{
					nbClicks = nbOfClicks;
				}

			}
			// Third click (left mouse & ctrl key): the femoral head point
			else if (nbClicks == 3)
			{
				// Reset so a circle from an earlier attempt is not reused; it stays null unless
				// the current actor is a circle or a point attached to one.
				femoralHeadCircle = null;
				if (currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor)
				{
					BasicObjectActor basicObjectActor = (BasicObjectActor) currentImageSlice.getActorsList().getCurrentActor();

					if (basicObjectActor instanceof BasicObjectCircleActor)
					{
						// Clicking on an existing circle reuses it, and the perpendicular starts
						// from that circle's center.
						femoralHeadCircle = (BasicObjectCircle) basicObjectActor.getRelatedBasicObject();
					}
					else if (basicObjectActor instanceof BasicObjectPointActor)
					{
						BasicObjectPoint basicPoint = (BasicObjectPoint) basicObjectActor.getRelatedBasicObject();
						if (basicPoint.getRadiusCircle() != null)
						{
							// A point's radius circle is checked before its own circle, so a
							// radius point picks the circle it sizes.
							femoralHeadCircle = basicPoint.getRadiusCircle();
						}
						else if (basicPoint.getCircle() != null && basicPoint.getCircle() instanceof BasicObjectCircle)
						{
							femoralHeadCircle = (BasicObjectCircle) basicPoint.getCircle();
						}

					}

				}
				BasicObjectPoint femoralHeadCircleCenter = null ; 
				if(femoralHeadCircle != null)
				{
					femoralHeadCircleCenter = femoralHeadCircle.getParams().getCenterPoint() ;
				}
				else
				{
					// With no circle under the mouse, the clicked position becomes a new painted
					// center point; the circle itself is only created at click 4.
					femoralHeadCircleCenter = new BasicObjectPoint(meImagePoint, this);
					femoralHeadCircleCenter.getParams().setPainted(true);
					addBasicObject(femoralHeadCircleCenter, true);
				}
				createFemoralHeadPerpendicular(femoralHeadCircleCenter);				
			}
			else if (nbClicks == 4)
			{
				trochanterPoint = null;
				if (currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor)
				{
					BasicObjectActor basicObjectActor = (BasicObjectActor) currentImageSlice.getActorsList().getCurrentActor();

					if (basicObjectActor instanceof BasicObjectPointActor)
					{
						// An existing point under the mouse is reused as the trochanter; otherwise
						// a new painted point is made at the click.
						trochanterPoint = (BasicObjectPoint) basicObjectActor.getRelatedBasicObject();
					}

				}
				if(trochanterPoint == null)
				{
					trochanterPoint = new BasicObjectPoint(meImagePoint,this);
					trochanterPoint.getParams().setPainted(true);
					addBasicObject(trochanterPoint, true);
				}
				
				createTrochanterMajorPerpendicular();
				// Only when click 3 did not pick an existing circle is a default circle built
				// here.
				if (femoralHeadCircle == null)
				{
					// Distance from the head center to the base line, used to size the default
					// circle.
					double firstPerpendicularLength = femoralHeadPerpendicular.getFirstExtremity().getParams().getImagePoint().computeDistanceTo(baseLine.getImageLine().getLine());

					// The radius point is put straight below the center, at 0.3 of that distance
					// and truncated to int: for a distance of 200 px it lies 60 px lower in y.
					femoralHeadCircle = new BasicObjectCircle(femoralHeadPerpendicular.getFirstExtremity(), new BasicObjectPoint((int) femoralHeadPerpendicular.getFirstExtremity().getParams().getImagePoint().getX(), (int) (femoralHeadPerpendicular.getFirstExtremity().getParams().getImagePoint().getY() + firstPerpendicularLength * circleRadiusPercentage), this), this);
					femoralHeadCircle.finishCircle();
					addBasicObject(femoralHeadCircle, false);
					addBasicObject(femoralHeadCircle.getParams().getCenterPoint(), true);
					addBasicObject(femoralHeadCircle.getParams().getRadiusPoint(), true);
					// The circle and its center move as one, while the radius point moves alone to
					// resize it.
					femoralHeadCircleGroup.addMovedBasicObject(femoralHeadCircle);
					femoralHeadCircleGroup.addMovedBasicObject(femoralHeadCircle.getParams().getCenterPoint());
					femoralHeadCircleGroup.addIndependentBasicObject(femoralHeadCircle.getParams().getRadiusPoint());
				}
				finishMeasure();
			}
		}
	}

	

	@Override
	protected void actionWhenMove(MouseEvent me)
	{
		ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
		// After the first click: the second baseLine extremity follows the mouse
		if (nbClicks == 1)
		{
			// Rubber-band effect: the base line's second end tracks the mouse between clicks 1 and
			// 2.
			baseLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
		}
	}
	
	@Override
	protected void removeMoveGroups()
	{
		femoralHeadHeightGroup.clearAll();
		femoralHeadCircleGroup.clearAll();
		femoralHeadPerpendicularGroup.clearAll();
		trochanterMajorPerpendicularGroup.clearAll();
	}
	
	private void createTrochanterMajorPerpendicular()
	{
		// The perpendicular drops from the trochanter point onto the base line, so trochanterPoint
		// and baseLine must both be set first.
		trochanterMajorPerpendicular = new BasicObjectPerpendicularLine(baseLine, trochanterPoint, this);
		trochanterMajorPerpendicular.finishLine();
		trochanterMajorPerpendicular.getParams().setExtremitiesDefined(BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED);
		addBasicObject(trochanterMajorPerpendicular, true);
	}

	private void createFemoralHeadPerpendicular(BasicObjectPoint femoralHeadCircleCenter)
	{
		// Same construction from the head center; called at click 3 or from the transischial line
		// shortcut.
		femoralHeadPerpendicular = new BasicObjectPerpendicularLine(baseLine, femoralHeadCircleCenter, this);
		femoralHeadPerpendicular.finishLine();
		femoralHeadPerpendicular.getParams().setExtremitiesDefined(BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED);
		addBasicObject(femoralHeadPerpendicular, true);
		
	}

	@Override
	protected void actionWhenPressed(MouseEvent me)
	{
	}

	@Override
	protected void actionWhenDragged(MouseEvent me)
	{
	}

	@Override
	public List<Action> getActions()
	{
		return getCommonActions();
	}

	@Override
	public ComplexObject newComplexObject()
	{
		return new ComplexObjectFemoralHeadHeight();
	}

	// Image point that determines position where the distance is drawn 

	private void adaptDistanceArrowPosition()
	{

		if (arrowPosition != null)
		{
			removeBasicObject(arrowPosition);
		}

		// The three lines are rebuilt from the current end points, so after a move the arrow
		// follows the edited geometry.
		Line2D imageBaseLine = new Line2D<ImagePoint>(baseLine.getFirstExtremity().getParams().getImagePoint(), baseLine.getSecondExtremity().getParams().getImagePoint());
		Line2D imageFirstPerpendicular = new Line2D<ImagePoint>(femoralHeadPerpendicular.getFirstExtremity().getParams().getImagePoint(),femoralHeadPerpendicular.getSecondExtremity().getParams().getImagePoint());
		Line2D imageSecondPerpendicular = new Line2D<ImagePoint>(trochanterMajorPerpendicular.getFirstExtremity().getParams().getImagePoint(),trochanterMajorPerpendicular.getSecondExtremity().getParams().getImagePoint());
		
		// Each perpendicular meets the base line; the arrow sits midway between the two feet, e.g.
		// feet at x=100 and x=300 put it at x=200.
		ImagePoint firstIntersection = (ImagePoint) imageBaseLine.computeIntersection(imageFirstPerpendicular);
		ImagePoint secondIntersection =  (ImagePoint) imageBaseLine.computeIntersection(imageSecondPerpendicular); 
			
		
		// The previous arrow point was removed above, so only one arrow point is kept as a basic
		// object.
		arrowPosition = new BasicObjectPoint(firstIntersection.plus(secondIntersection).divide(2d), this);

		addBasicObject(arrowPosition, true);

		distance.setArrowLineExtremity(arrowPosition);
		// Only true on the first call from finishMeasure, which runs before that distance exists;
		// the label then sits 50 px right of and 50 px above the arrow, and later updates leave it
		// where it is.
		if(femoralHeadPerpendicularDistance == null)
		{
			distance.setDistanceLabelPosition(new BasicObjectPoint(firstIntersection.plus(secondIntersection).divide(2d).plus(new ImagePoint(50d, -50d)), this));
		}
		distance.finishDistance();
		
		

		
	}
	
	private void finishMeasure()
	{
		// The distance must exist before adaptDistanceArrowPosition, which sets its arrow end.
		distance = new BasicObjectDistance(femoralHeadPerpendicular, trochanterMajorPerpendicular, this);
		adaptDistanceArrowPosition();
		addBasicObject(distance, true);
		
		femoralHeadPerpendicularDistance = new BasicObjectDistance(femoralHeadPerpendicular, this) ;
		addBasicObject(femoralHeadPerpendicularDistance, true);
		femoralHeadPerpendicularDistance.finishDistance();
		
		
		setBasicObjectsActionsProducer();
		
		femoralHeadHeightGroup.addIndependentBasicObject(distance);
		femoralHeadHeightGroup.addIndependentBasicObject(baseLine);
		femoralHeadHeightGroup.addIndependentBasicObject(baseLine.getFirstExtremity());
		femoralHeadHeightGroup.addIndependentBasicObject(baseLine.getSecondExtremity());

		femoralHeadPerpendicularGroup.addMovedBasicObject(femoralHeadPerpendicular);
		// Relies on femoralHeadCircle being set by click 4 or by the transischial line shortcut.
		femoralHeadPerpendicularGroup.addIndependentBasicObject(femoralHeadCircle.getParams().getCenterPoint());
		femoralHeadPerpendicularGroup.addIndependentBasicObject(femoralHeadPerpendicularDistance);

		trochanterMajorPerpendicularGroup.addMovedBasicObject(trochanterMajorPerpendicular);
		trochanterMajorPerpendicularGroup.addIndependentBasicObject(trochanterPoint);
		
		
		finishDistance(trochanterMajorPerpendicular);
		finishDistance(femoralHeadPerpendicular);
		finishDistance(femoralHeadPerpendicularDistance);
		finishDistance(distance);

		recordMeasure("Femoral head height");
	}

	
	
	@Override
	public void updateElements()
	{
		// Keeps the arrow at the midpoint of the two perpendicular feet whenever the elements are
		// updated.
		adaptDistanceArrowPosition();
	}

	
	private boolean doIfComplexObjectTransischialLineExists()
	{
		// If several transischial line objects are painted, the last one in the list is used.
		List<ObjectOverlay> paintedObjects = currentImageSlice.getObjectsProvider().getObjectsToPaint(currentImageSlice);
		ComplexObjectTransischialLine complexObjectTransischialLine = null;
		
		for(ObjectOverlay paintedObject : paintedObjects)
		{
			if(paintedObject instanceof ComplexObjectTransischialLine )
			{
				complexObjectTransischialLine = (ComplexObjectTransischialLine) paintedObject;
			}
		}
		
		
		if(complexObjectTransischialLine == null)
		{
			return false;
		}
		
		boolean leftSide = true;
		
		// The side comes from the first base-line end: left if its x is at most half the image
		// width, right otherwise, e.g. width 1000 and x=600 gives the right side.
		if(this.baseLine.getFirstExtremity().getParams().getImagePoint().getX()>currentImageSlice.getDicomImage().getFinalWidth()/2)
		{
			leftSide = false;
		}
		
		if(leftSide == true)
		{
			femoralHeadCircle = complexObjectTransischialLine.getLeftFemoralHead() ;
			trochanterPoint = complexObjectTransischialLine.getLeftTrochanter();
		}
		else
		{
			femoralHeadCircle = complexObjectTransischialLine.getRightFemoralHead() ;
			trochanterPoint = complexObjectTransischialLine.getRightTrochanter();
		}
		
		// Builds both perpendiculars and finishes the measure right after click 2.
		createFemoralHeadPerpendicular(this.femoralHeadCircle.getParams().getCenterPoint());
		createTrochanterMajorPerpendicular();
		finishMeasure();
		
		return true ;
		
		
	
	}
	
	@Override
	protected List<MoveGroup> getMoveGroups()
	{
		// Returns the four groups in a fixed order: base line with the main distance, circle, head
		// perpendicular and trochanter perpendicular.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(femoralHeadHeightGroup);
		groups.add(femoralHeadCircleGroup);
		groups.add(femoralHeadPerpendicularGroup);
		groups.add(trochanterMajorPerpendicularGroup);
		return groups;
	}

	@Override
	public ComplexObjectFemoralHeadHeightParams getParams()
	{
		return (ComplexObjectFemoralHeadHeightParams) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams)
	{
		// Params of any other type are ignored and the current ones stay.
		if (complexObjectParams instanceof ComplexObjectFemoralHeadHeightParams)
		{
			super.setParams(complexObjectParams);		}
	}

	
	

}
