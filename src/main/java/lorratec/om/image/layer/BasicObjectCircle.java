/*
 * Models a circle overlay defined by a center point and a point on its edge (the radius point),
 * plus a horizontal diameter line and a distance measurement built on that line. The constructor
 * links both points to the circle, creates the line through adaptHorizontalDiameter, then wraps
 * the line in a BasicObjectDistance labelled "diam: " and registers both on the overlay. Every
 * change of the radius point recomputes the stored center-to-radius offset and then moves the line
 * ends to center.x ± radius. computeValues scans the whole pixels inside the disc to get min, max,
 * mean and standard deviation, while getSurface and getPerimeter scale the radius by pixel
 * spacing.
 */
package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;

public class BasicObjectCircle extends BasicObject implements IReferencePointsProvider
{
	/**
	 * Line through the center with ends at (center.x − r, center.y) and (center.x + r, center.y);
	 * adaptHorizontalDiameter creates it on first call and moves its ends in place afterwards.
	 */
	private BasicObjectLine horizontalDiameter = null;
	
	/**
	 * Distance measurement built over horizontalDiameter in the constructor; setVisibleDiameter
	 * dereferences it, so it must exist before that call.
	 */
	private BasicObjectDistance diameter = null;

	public BasicObjectCircle(BasicObjectPoint center, BasicObjectPoint radius, ComplexObject objectOverlay)
	{
		// Order matters below: the center is set and fitted first, then the radius point and
		// offset, and adaptHorizontalDiameter must run before getHorizontalDiameter is used
		// because it is what creates the line.
		getParams().setPriorityFactor(0.8f);
		
		this.complexObject = objectOverlay;
					
		getParams().setCenterPoint(center);
		getParams().getCenterPoint().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CROSS);
		getParams().getCenterPoint().getParams().setPainted(true);
		getParams().getCenterPoint().setCircle(this);
		
		// on ajuste en fonction de l'image
		if(fitInImage(getParams().getCenterPoint().getParams().getImagePoint())!=null)
		{
			// fitInImage is evaluated twice; the center is replaced only when it returns a
			// non-null point.
			getParams().getCenterPoint().getParams().setImagePoint(fitInImage(getParams().getCenterPoint().getParams().getImagePoint()));
		}
			
		getParams().setRadiusPoint(radius);
		getParams().getRadiusPoint().setRadiusCircle(this);
		getParams().getRadiusPoint().getParams().setPainted(true);
		
		adjustDiffCenterRadius();

		adaptHorizontalDiameter();
		getHorizontalDiameter().getParams().setVisible(getParams().isVisibleDiameter());
		
		setDiameter(new BasicObjectDistance(getHorizontalDiameter(), objectOverlay));
		// finishDistance is called before the prefix text and visibility are set on the distance.
		getDiameter().finishDistance();
		getDiameter().getParams().setPrefixText("diam: ");
		getDiameter().getParams().setVisible(getParams().isVisibleDiameter());
				
		getDiameter().addActionsProducer(objectOverlay);
		
		objectOverlay.addBasicObject(getHorizontalDiameter(), true);
		objectOverlay.addBasicObject(getDiameter(), false);
		
		// The distance joins the overlay's default move group as an independent object.
		objectOverlay.getDefaultMoveGroup().addIndependentBasicObject(getDiameter());		
	}
	
	public BasicObjectCircle(ImagePoint point, ComplexObject objectOverlay)
	{
		// Both points start at the same image point, so the radius is zero until the radius point
		// is moved; each point is a separate BasicObjectPoint.
		this(new BasicObjectPoint(point, objectOverlay), new BasicObjectPoint(point, objectOverlay), objectOverlay);
	}
	
	/**
	 * Initialisation des paramètres.
	 */
	@Override
	protected BasicObjectParams initialiseParams()
	{
		return new BasicObjectCircleParams();
	}
	
	/**
	 * Met à jour l'écart entre le centre et le point de rayon.
	 */
	void adjustDiffCenterRadius()
	{
		// Stored as center minus radius point, e.g. center (10,10) and radius point (13,14) give
		// (−3,−4).
		getParams().setDiffCenterRadius(getParams().getCenterPoint().getParams().getImagePoint().minus(getParams().getRadiusPoint().getParams().getImagePoint()));
	}
	
	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource)
	{
		// Only the center is moved; updateIntersectionPoint then recomputes the intersection
		// points from the new position.
		getParams().getCenterPoint().moveMe(e, displacement, basicObjectSource);
		getParams().updateIntersectionPoint(); //Forcer les points d'intersections à bouger
		lastMoveEvent = e;
	}
	
	/**
	 * Réglage du second point de rayon.
	 */
	public void setRadiusPoint(BasicObjectPoint radius)
	{
		getParams().setRadiusPoint(radius);
		// The offset is refreshed before the diameter, which reads the new radius point.
		adjustDiffCenterRadius();
		adaptHorizontalDiameter();
	}
	
	/**
	 * Appelé quand le disque est fini.
	 */
	public void finishCircle()
	{
		// Both points become FIXED, but only the center is disabled; the radius point just changes
		// shape.
		getParams().getCenterPoint().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		getParams().getCenterPoint().setEnabled(false);
		
		getParams().getRadiusPoint().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		getParams().getRadiusPoint().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		getParams().getCenterPoint().setEnabled(enabled);
		// The change event is fired after both this object and its center have the new enabled
		// state.
		this.getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(this));
	}

	public void moveRadius(ImagePoint point)
	{
		// on déplace le point de rayon
		if(getParams().getRadiusPoint()!=null && this.getParams().getCenterPoint()!=null)
		{
			Circle circle = new Circle<ImagePoint>(this.getParams().getCenterPoint().getParams().getImagePoint(), this.getParams().getRadiusPoint().getParams().getImagePoint());
			
			// The new position comes from getNearestPoint on a circle through the current center
			// and radius point, not from point directly, and is set without fitting to the image.
			getParams().getRadiusPoint().setImagePointWithoutFit(circle.getCircle().getNearestPoint(point));
			
			adjustDiffCenterRadius();
			adaptHorizontalDiameter();
		}
	}
	
	@Override
	public List<Action> getActions()
	{
		List<Action> actions = new ArrayList<Action>();
		actions.addAll(this.getCommonActions());

		return actions;
	}
	
	@Override
	public List<ImagePoint> getReferenceImagePoints()
	{
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();
		// getReferenceImagePointsWithoutCenter returns an empty list, so the result holds only the
		// center.
		referencePoints.addAll(getReferenceImagePointsWithoutCenter());
		referencePoints.add(getParams().getCenterPoint().getParams().getImagePoint());
		return referencePoints;
	}
	
	@Override
	public List<ImagePoint> getReferenceImagePointsForRegion()
	{
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();		
		// Six points: center, radius point and the four intersection points, whose getters must
		// not return null here.
		referencePoints.add(getParams().getCenterPoint().getParams().getImagePoint());
		referencePoints.add(getParams().getRadiusPoint().getParams().getImagePoint());

		//Add point intersection
		referencePoints.add(getParams().getHorzIntersectionLeft().getParams().getImagePoint());
		referencePoints.add(getParams().getHorzIntersectionRight().getParams().getImagePoint());
		referencePoints.add(getParams().getVertIntersectionTop().getParams().getImagePoint());
		referencePoints.add(getParams().getVertIntersectionBottom().getParams().getImagePoint());
		return referencePoints;
	}
	
	@Override
	public BasicObjectCircleActor createBasicObjectActor(ImageSlice imageSlice)
	{
		return new BasicObjectCircleActor(this, imageSlice);
	}
	
	@Override
	public List<ImagePoint> getReferenceImagePointsWithoutCenter()
	{
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();
		
		return referencePoints;
	}

	public void adaptHorizontalDiameter()
	{
		// Euclidean radius, e.g. center (10,10) and radius point (13,14) give 5, so the line runs
		// from (5,10) to (15,10).
		double radiusDistance = getParams().getCenterPoint().getParams().getImagePoint().computeDistanceTo(getParams().getRadiusPoint().getParams().getImagePoint());
		
		if(getHorizontalDiameter()==null)
		{
			setHorizontalDiameter(new BasicObjectLine(new BasicObjectPoint(new ImagePoint(getParams().getCenterPoint().getParams().getImagePoint().getX() - radiusDistance, getParams().getCenterPoint().getParams().getImagePoint().getY()), complexObject),
					new BasicObjectPoint(new ImagePoint(getParams().getCenterPoint().getParams().getImagePoint().getX() + radiusDistance, getParams().getCenterPoint().getParams().getImagePoint().getY()), complexObject), complexObject));
		}
		else
		{
			// Ends are updated in place, so the distance object built on this line keeps referring
			// to it.
			getHorizontalDiameter().getFirstExtremity().getParams().setImagePoint(new ImagePoint(getParams().getCenterPoint().getParams().getImagePoint().getX() - radiusDistance, getParams().getCenterPoint().getParams().getImagePoint().getY()));
			getHorizontalDiameter().getSecondExtremity().getParams().setImagePoint(new ImagePoint(getParams().getCenterPoint().getParams().getImagePoint().getX() + radiusDistance, getParams().getCenterPoint().getParams().getImagePoint().getY()));
		}
	}

	public ROIData computeValues()
	{
		// Uses the dicom image referenced by the overlay's parameters.
		return computeValues(getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage());
	}
	
	public ROIData computeValues(dicomImage di)
	{
		di.getPixelRaster().hashCode();
		
		int offsetX = 0;
		int offsetY = 0;
		
		// The registration offset is applied only when the whole chain is non-null and a viewer
		// source exists; otherwise both offsets stay 0.
		if(this.getComplexObject() != null && getComplexObject().getImageSlice() != null &&
				getComplexObject().getImageSlice().getImageSliceViewer() != null &&
				getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController() != null && 
				getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController().getViewerSource() != null
				)
		{
			offsetX = getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController().getOffsetXinPixels();
			offsetY = getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController().getOffsetYinPixels();
		}
		
		// Casts truncate toward zero, after the offset is subtracted; a radius of 5.9 becomes 5.
		int cx = (int)getParams().getCenterPoint().getParams().getImagePoint().getX()-offsetX;
		int cy = (int)getParams().getCenterPoint().getParams().getImagePoint().getY()-offsetY;
		int r = (int) getParams().getCenterPoint().getParams().getImagePoint().computeDistanceTo(getParams().getRadiusPoint().getParams().getImagePoint());
		
		return computeValues(di, cx, cy, r);
	}
	
	public static ROIData computeValues(dicomImage di, int cx, int cy, int r)
	{
		float  min = Float.MAX_VALUE;
		float  max = -Float.MAX_VALUE;
		float mean = 0;
		float deviation = 0;
		
		int width = di.getWidth();
		int height = di.getHeight();
		
		PixelRaster pixels = di.getPixelRaster();
		
		double sum = 0;
		
		int count = 0;
		// Rows are clamped to the image; for each row dx = (int) sqrt(r² − (y − cy)²). With r = 2:
		// dx is 0, 1, 2, 1, 0 for the five rows, so 1+3+5+3+1 = 13 pixels when the disc is fully
		// inside the image.
		for(int y=Math.max(cy-r, 0); y<=Math.min(height-1, cy+r); y++)
		{
			int dx = (int) Math.sqrt( Math.pow(r,2)-Math.pow(y-cy,2));
			for(int x=Math.max(cx-dx, 0); x<=Math.min(width-1, cx+dx); x++)
			{
				int value = pixels.getPixel(x, y);
				
				min = Math.min(min, value);
				max = Math.max(max, value);
				sum += value;
								
				count++;
			}
		}
		// When no pixel falls inside the image, count is 0 and the mean is NaN while min and max
		// keep their ±Float.MAX_VALUE starting values.
		mean = (float) (sum/count);
		
		sum = 0;
		count = 0;
		// Second pass over the same disc computes the population standard deviation around the
		// mean, dividing by count rather than count − 1.
		for(int y=Math.max(cy-r, 0); y<=Math.min(height-1, cy+r); y++)
		{
			int dx = (int) Math.sqrt( Math.pow(r,2)-Math.pow(y-cy,2));
			for(int x=Math.max(cx-dx, 0); x<=Math.min(width-1, cx+dx); x++)
			{
				int value = pixels.getPixel(x, y);
				
				sum += Math.pow((value-mean), 2);				
				count++;
			}
		}
		deviation = (float) Math.sqrt(sum/count);
		
		return new ROIData(min, max, mean, deviation);
	}
	
	/**
	 * Surface du cercle.
	 */
	public double getSurface()
	{
		// Each axis is scaled by its pixel spacing before squaring, so the area is in physical
		// units; dx = 3 and dy = 4 pixels at spacing 0.5 give r = 2.5 and area ≈ 19.63.
		double x1 = this.getParams().getCenterPoint().getParams().getImagePoint().getX();
		double y1 = this.getParams().getCenterPoint().getParams().getImagePoint().getY();
		double x2 = this.getParams().getRadiusPoint().getParams().getImagePoint().getX();
		double y2 = this.getParams().getRadiusPoint().getParams().getImagePoint().getY();
		dicomImage dicomImage = complexObject.getImageSlice().getDicomImage();
		double r = Math.sqrt(Math.pow((y2 - y1) * complexObject.getPixelSpacingY(dicomImage), 2) + Math.pow((x2 - x1) * complexObject.getPixelSpacingX(dicomImage), 2));
		
		return Math.PI * r * r;
	}
	
	/**
	 * Périmetre du cercle.
	 */
	public double getPerimeter()
	{
		// Same spacing-scaled radius as getSurface; r = 2.5 gives a perimeter of about 15.71.
		double x1 = this.getParams().getCenterPoint().getParams().getImagePoint().getX();
		double y1 = this.getParams().getCenterPoint().getParams().getImagePoint().getY();
		double x2 = this.getParams().getRadiusPoint().getParams().getImagePoint().getX();
		double y2 = this.getParams().getRadiusPoint().getParams().getImagePoint().getY();
		dicomImage dicomImage = complexObject.getImageSlice().getDicomImage();
		double r = Math.sqrt(Math.pow((y2 - y1) * complexObject.getPixelSpacingY(dicomImage), 2) + Math.pow((x2 - x1) * complexObject.getPixelSpacingX(dicomImage), 2));
		
		return 2 * Math.PI * r;
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice)
	{
		// The center and radius points are copied into the target overlay, the constructor builds
		// a fresh line and distance there, and copyValues then replaces the copy's horizontal line
		// with a copy of this one.
		BasicObjectCircle copy = (BasicObjectCircle)copyValues(new BasicObjectCircle((BasicObjectPoint)getParams().getCenterPoint().getCopyAndAddToOverlay(objectOverlay), (BasicObjectPoint)getParams().getRadiusPoint().getCopyAndAddToOverlay(objectOverlay), objectOverlay)); 
		
		return copy;
	}

	@Override
	public BasicObject copyValues(BasicObject copyObject)
	{
		// Returns null for any object that is not a circle.
		if(copyObject instanceof BasicObjectCircle)
		{
			BasicObjectCircle copy = (BasicObjectCircle)copyObject;
			
			if(this.horizontalDiameter != null)
			{
				copy.horizontalDiameter = (BasicObjectLine) horizontalDiameter.getCopyAndAddToOverlay(copyObject.getComplexObject());
				copy.horizontalDiameter.getParams().setPainted(horizontalDiameter.getParams().isPainted());
			}
						
			return copy;
		}
		else
		{
			return null;
		}
	}
	
	public void resize(double newRadius)
	{
		// The line through the center and the current radius point is intersected with a circle of
		// newRadius around the center, so the direction of the radius point is kept.
		LineSegment centerRadiusLine = new LineSegment<ImagePoint>(getParams().getCenterPoint().getParams().getImagePoint(), getParams().getRadiusPoint().getParams().getImagePoint());
		Circle newCircle = new Circle<ImagePoint>(getParams().getCenterPoint().getParams().getImagePoint(), getParams().getCenterPoint().getParams().getImagePoint().plus(new ImagePoint(0, newRadius)));
				
		List<ImagePoint> intersectionPoints = newCircle.getCircle().getIntersectionPoints(centerRadiusLine.getLine());
		
		// Returns without change unless exactly two intersections are found.
		if(intersectionPoints.size()!=2)
		{
			return;
		}
		
		ImagePoint newRadiusImagePoint = null;
		// Picks the intersection nearer the old radius point: center (0,0), radius point (3,4),
		// newRadius 10 give (6,8) and (−6,−8), and (6,8) is chosen.
		if(intersectionPoints.get(0).computeDistanceTo(getParams().getRadiusPoint().getParams().getImagePoint()) <= intersectionPoints.get(1).computeDistanceTo(getParams().getRadiusPoint().getParams().getImagePoint()))
		{
			newRadiusImagePoint = intersectionPoints.get(0);
		}
		else
		{
			newRadiusImagePoint = intersectionPoints.get(1);
		}
		
		if(newRadiusImagePoint==null)
		{
			return;
		}
		
		// Unlike moveRadius, this goes through setImagePoint rather than the no-fit setter.
		getParams().getRadiusPoint().getParams().setImagePoint(newRadiusImagePoint);
		
		adjustDiffCenterRadius();
		adaptHorizontalDiameter();
	}
	
	public void setVisibleDiameter(boolean visibleDiameter)
	{
		getParams().setVisibleDiameter(visibleDiameter);
		getDiameter().getParams().setVisible(getParams().isVisibleDiameter());
		// In calibration mode the horizontal line's visibility is left as is, and setCalibration
		// keeps it visible.
		if(!getParams().isCalibration())
			getHorizontalDiameter().getParams().setVisible(getParams().isVisibleDiameter());
	}
	
	public void setCalibration(boolean calibration)
	{
		getParams().setCalibration(calibration);
		// Turning calibration off does not hide the line again.
		if (calibration)
			getHorizontalDiameter().getParams().setVisible(true);
	}

	@Override
	public BasicObjectCircleParams getParams()
	{
		return ((BasicObjectCircleParams)super.getParams());
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams)
	{
		// Parameters of any other type are ignored without notice.
		if(basicObjectParams instanceof BasicObjectCircleParams)
		{
			super.setParams(basicObjectParams);
		}
	}

	protected BasicObjectLine getHorizontalDiameter()
	{
		return horizontalDiameter;
	}

	protected void setHorizontalDiameter(BasicObjectLine horizontalDiameter)
	{
		this.horizontalDiameter = horizontalDiameter;
	}

	protected BasicObjectDistance getDiameter()
	{
		return diameter;
	}

	protected void setDiameter(BasicObjectDistance diameter)
	{
		this.diameter = diameter;
	}
}
