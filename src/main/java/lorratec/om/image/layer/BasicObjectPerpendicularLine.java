/*
 * Keeps a line attached to a base line so that it stays perpendicular to it. Each construction or
 * type change runs adaptPerpendicularLine, which first snaps the extremities via adjustExtremities
 * and then gives the non-reference extremities a direction point along the orthogonal. The base
 * line's current extremity positions are re-read on every call, so moving the base line and then
 * calling adaptPerpendicularLine re-aligns this line. The params type selects which extremity
 * stays fixed.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;

public class BasicObjectPerpendicularLine extends BasicObjectLine {

	/**
	 * Reference line that perpendicularity is measured against; its extremities are read but never
	 * moved here.
	 */
	private BasicObjectLine baseLine;

	/**
	 * @param baseLine
	 * @param extremity1
	 * @param extremity2
	 * @param overlay 
	 */
	public BasicObjectPerpendicularLine(BasicObjectLine baseLine, BasicObjectPoint extremity1,
			BasicObjectPoint extremity2, ComplexObject overlay) {
		super(extremity1, extremity2, overlay);
		// The base line must be stored before adapting, because adaptPerpendicularLine reads it at
		// once.
		this.baseLine = baseLine;
		adaptPerpendicularLine();
	}

	public BasicObjectPerpendicularLine(BasicObjectLine baseLine, ImagePoint imagepointSrc, ComplexObject overlay) {
		// Both extremities start as separate points at the same image position, giving a
		// zero-length line until one is moved.
		this(baseLine, new BasicObjectPoint(imagepointSrc,overlay), new BasicObjectPoint(imagepointSrc,overlay), overlay) ;
	}

	public BasicObjectPerpendicularLine(BasicObjectLine baseLine, BasicObjectPoint firstPoint, ComplexObject overlay) {
		// The second extremity starts as a new point at the first point's position, so the two can
		// later be moved independently.
		this(baseLine, firstPoint, new BasicObjectPoint(firstPoint.getParams().getImagePoint(),overlay), overlay) ;
	}
	
	public BasicObjectPerpendicularLine(BasicObjectLine baseLine, BasicObjectPoint extremity1,
			BasicObjectPoint extremity2, BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineType type, ComplexObject overlay) {
		super(extremity1, extremity2, overlay);
		this.baseLine = baseLine;
		this.setType(type);
		adaptPerpendicularLine();
	}

	@Override
	protected BasicObjectParams initialiseParams() {
		return new BasicObjectPerpendicularLineParams();
	}

	public void adjustExtremities() {
		// Rebuilt from the base line's current extremity positions on each call rather than
		// cached.
		LineSegment<ImagePoint> imageBaseLine = new LineSegment<ImagePoint>(getBaseLine().getFirstExtremity().getParams().getImagePoint(),
				getBaseLine().getSecondExtremity().getParams().getImagePoint());
		
		// With only one extremity defined, the second is placed on the base line, so the line runs
		// from the first point down to the base line.
		if(this.getParams().getExtremitiesDefined() == BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineExtremitiesDefined.ONE_EXTREMITY_DEFINED) {
			adaptSecondExtremity();
		}
		else {
			switch(this.getParams().getType()) {
			// The first extremity is the anchor: the second is moved only if it is off the
			// orthogonal through the first. For example, with a base line from (0,0) to (10,0) and
			// the first extremity at (3,5), the orthogonal is x=3, so a second extremity at (7,1)
			// moves to the nearest point (3,1).
			case FIRSTPOINTREFERENCE : 
				if(!imageBaseLine.getLine().getOrthogonalLine(this.getFirstExtremity().getParams().getImagePoint()).containsPoint(
						this.getSecondExtremity().getParams().getImagePoint())) {
					this.getSecondExtremity().getParams().setImagePoint(this.getSecondExtremity().getParams().getImagePoint().computeNearestPoint(
							imageBaseLine.getLine().getOrthogonalLine(this.getFirstExtremity().getParams().getImagePoint())));	
				}
				break;
			case SECONDPOINTREFERENCE :
				if(!imageBaseLine.getLine().getOrthogonalLine(this.getSecondExtremity().getParams().getImagePoint()).containsPoint(
						this.getFirstExtremity().getParams().getImagePoint())) {
					this.getFirstExtremity().getParams().setImagePoint(this.getFirstExtremity().getParams().getImagePoint().computeNearestPoint(
							imageBaseLine.getLine().getOrthogonalLine(this.getSecondExtremity().getParams().getImagePoint())));	
				}
				break;
			// The first extremity is projected onto the orthogonal through the second, then the
			// second is projected using the already-moved first, so the order of these two steps
			// matters.
			case NOREFERENCE :
				if(!imageBaseLine.getLine().getOrthogonalLine(this.getSecondExtremity().getParams().getImagePoint()).containsPoint(
						this.getFirstExtremity().getParams().getImagePoint())) {
					this.getFirstExtremity().getParams().setImagePoint(this.getFirstExtremity().getParams().getImagePoint().computeNearestPoint(
							imageBaseLine.getLine().getOrthogonalLine(this.getSecondExtremity().getParams().getImagePoint())));
					this.getSecondExtremity().getParams().setImagePoint(this.getSecondExtremity().getParams().getImagePoint().computeNearestPoint(
								imageBaseLine.getLine().getOrthogonalLine(this.getFirstExtremity().getParams().getImagePoint()))); 
				}
				break;
			default : break;
			}
		}
	}

	/**
	 * Moves the second extremity onto the base line, at the point nearest to the first extremity.
	 */
	private void adaptSecondExtremity() {
		LineSegment<ImagePoint> imageBaseLine = new LineSegment<ImagePoint>(getBaseLine().getFirstExtremity().getParams().getImagePoint(),
				getBaseLine().getSecondExtremity().getParams().getImagePoint());
		// Nearest point on the infinite base line, not on the segment, so the foot can lie beyond
		// the base line's extremities.
		ImagePoint secondImagePoint = this.getFirstExtremity().getParams().getImagePoint().computeNearestPoint(imageBaseLine.getLine());
		getSecondExtremity().getParams().setImagePoint(secondImagePoint);
	}

	public void adaptPerpendicularLine() {
		
		LineSegment<ImagePoint> imageBaseLine = new LineSegment<ImagePoint>(getBaseLine().getFirstExtremity().getParams().getImagePoint(),
				getBaseLine().getSecondExtremity().getParams().getImagePoint());
		// Positions are fixed before direction points are set, so the directions are computed from
		// the adjusted extremities.
		adjustExtremities();
		switch(this.getParams().getType()) {
		case FIRSTPOINTREFERENCE : 
			ImagePoint directionPoint = imageBaseLine.getLine().getOrthogonalLine(this.getFirstExtremity().getParams().getImagePoint()).getDirection();
			getSecondExtremity().setDirectionPoint(directionPoint);
			break;
		case SECONDPOINTREFERENCE :
			directionPoint = imageBaseLine.getLine().getOrthogonalLine(this.getSecondExtremity().getParams().getImagePoint()).getDirection();
			getFirstExtremity().setDirectionPoint(directionPoint);
			break;
		case NOREFERENCE : 
			// Both extremities get the same direction, taken from the orthogonal through the
			// second extremity.
			directionPoint = imageBaseLine.getLine().getOrthogonalLine(this.getSecondExtremity().getParams().getImagePoint()).getDirection();
			getFirstExtremity().setDirectionPoint(directionPoint);
			getSecondExtremity().setDirectionPoint(directionPoint);
			break;
		default : break;
		}
	}
	
	/**
	 * @param type the reference type to set
	 */
	public void setType(BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineType type) {
		// Changing the type immediately re-aligns the extremities, because the anchor extremity
		// may now differ.
		this.getParams().setType(type);
		adaptPerpendicularLine();
	}
	
	/**
	 * @return the baseLine
	 */
	public BasicObjectLine getBaseLine() {
		return baseLine;
	}

	@Override
	public BasicObjectPerpendicularLineActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectPerpendicularLineActor(this, imageSlice);
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// The base line and both extremities are copied into the target overlay first, so the copy
		// is tied to the copied base line rather than to this object's.
		BasicObjectPerpendicularLine copy = (BasicObjectPerpendicularLine) copyValues(new BasicObjectPerpendicularLine(
				(BasicObjectLine) this.baseLine.getCopyAndAddToOverlay(objectOverlay),
				(BasicObjectPoint) this.getFirstExtremity().getCopyAndAddToOverlay(objectOverlay),
				(BasicObjectPoint) this.getSecondExtremity().getCopyAndAddToOverlay(objectOverlay), 
				this.getParams().getType(), objectOverlay));
		return copy;
	}

	@Override
	public BasicObjectPerpendicularLineParams getParams() {
		return (BasicObjectPerpendicularLineParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are ignored without error, which keeps the cast in getParams
		// valid.
		if (basicObjectParams instanceof BasicObjectPerpendicularLineParams) super.setParams(basicObjectParams);
	}
}
