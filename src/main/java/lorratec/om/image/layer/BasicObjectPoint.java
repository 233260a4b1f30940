/*
 * Represents a single draggable point annotation whose position and display settings live in
 * BasicObjectPointParams and whose owner is a ComplexObject. The constructors and setImagePoint
 * clamp the position with fitInImage whenever that returns a non-null point. moveMe shifts the
 * point by subtracting a displacement, passes the same event on to a linked point, and then asks
 * the owner to refresh its elements. A point can be tied to a reference-points provider, from
 * which it borrows popup actions when that provider is a BasicObject. It converts its image
 * position to patient or screen coordinates through the owner's slice, axes and calibration data.
 */
package lorratec.om.image.layer;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.VoxelPosition3D;

public class BasicObjectPoint extends BasicObject {
	/**
	 * Stored and returned here only; the actor reads it on mouse release, and when set with an ROI
	 * it repaints every ImageSliceViewer.
	 */
	private BasicObjectCircle radiusCircle;
	

	/**
	 * Related object for a point (ex : position of mouse click in a circle that defines it).
	 */
	private IReferencePointsProvider relatedObject;
	
	/**
	 * Linked Point for enhancement mode.
	 */
	private BasicObjectPoint linkedObjectPoint = null;

	public BasicObjectPoint() {
		this(0, 0, null);
	}

	public BasicObjectPoint(ComplexObject complexObject){
		this();
		// The chained constructor ran with a null owner and already fitted the point (0,0), so the
		// owner is assigned only afterwards.
		this.complexObject = complexObject;
	}


	public BasicObjectPoint(int x, int y, ComplexObject objectOverlay) {
		this(new ImagePoint(x, y), objectOverlay);
	}

	public BasicObjectPoint(ImagePoint imagePoint, ComplexObject objectOverlay) {
		this.complexObject = objectOverlay;
		getParams().setImagePoint(imagePoint);
		// Point has to be in the image !
		if (fitInImage(getParams().getImagePoint()) != null) {
			// fitInImage is evaluated twice; a null result means no correction and the unclamped
			// position is kept.
			getParams().setImagePoint(fitInImage(getParams().getImagePoint()));
		}
	}

    /**
     * Create the parameters of the basic object related to a point.
     */
	@Override
	protected BasicObjectParams initialiseParams() {
		return new BasicObjectPointParams();
	}

	/** Set the position of the BasicObjectPoint.*/
	public void setImagePoint(Point3D imagePoint) {
		// Null input or missing params or point leaves the position unchanged; the coordinates are
		// written into the existing ImagePoint object rather than replacing it.
		if ((imagePoint != null) && (getParams() != null) && (getParams().getImagePoint() != null)) {
			getParams().getImagePoint().setX(imagePoint.getX());
			getParams().getImagePoint().setY(imagePoint.getY());
			getParams().getImagePoint().setZ(imagePoint.getZ());
			if (fitInImage(getParams().getImagePoint()) != null) {
				getParams().setImagePoint(fitInImage(getParams().getImagePoint()));
			}
		}
	}
	
	/**
	 * Same copy as setImagePoint but with no null guards and no clamping, so the point may end up
	 * outside the image.
	 */
	public void setImagePointWithoutFit(Point3D imagePoint) {
		getParams().getImagePoint().setX(imagePoint.getX());
		getParams().getImagePoint().setY(imagePoint.getY());
		getParams().getImagePoint().setZ(imagePoint.getZ());
	}

	/**
	 * Turn a Point from status 'onEdition' to 'fixed'. The Point cannot be
	 * edited anymore.
	 */
	public void finishPoint() {
		getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
	}
	
	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
		// Avoid a recursive loop ...
		if (e == lastMoveEvent) {
			return;
		}
		// The displacement is old minus new: point (10,10) with displacement (-3,2) becomes
		// (13,8).
		getParams().setImagePoint(getParams().getImagePoint().minus(displacement));
	
		lastMoveEvent = e;
		if(linkedObjectPoint != null){
			linkedObjectPoint.moveMe(e,displacement,basicObjectSource);
		}
		
		if(complexObject != null){
			complexObject.updateElements();
		}
	}
	
	public void setCircleCenter(boolean circleCenter) {
		if (!circleCenter) {
			// setCircle ignores null, so this call leaves the stored provider in place; only the
			// flag below changes.
			setCircle(null);
		}
		getParams().setCircleCenter(circleCenter);
	}

	/**
	 * Set the ellipse which define the point. If the circle is null, nothing
	 * is changed.
	 */
	public void setCircle(IReferencePointsProvider circle) {
		if (circle == null) {
			return;
		}
		// Raising the flag first lets the actor include the provider's other reference points when
		// dragging; setCircleCenter(true) does not call back here, so there is no recursion.
		setCircleCenter(true);
		relatedObject= circle;
	}

	public IReferencePointsProvider getCircle() {
		return relatedObject;
	}

	/**
	 * Get the point which defines this object.
	 */
	@Override
	public List<ImagePoint> getReferenceImagePoints() {
		// A fresh one-element list holding the params' own ImagePoint object.
		List<ImagePoint> referencePoints = new ArrayList<>();
		referencePoints.add(getParams().getImagePoint());
		return referencePoints;
	}

	@Override
	public BasicObjectPointActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectPointActor(this, imageSlice);
	}

	public PatientPosition3D toPatientPosition3D() {
		boolean inFusionViewer = false;
		
		ImageSlice imageSlice =this.complexObject.getImageSlice();
		if ((imageSlice != null) && (imageSlice.getImageSliceViewer() != null) && (imageSlice.getImageSliceViewer().getDisplayedStudies() != null)) {
			// Exactly two displayed studies counts as the fusion viewer; with no slice or viewer
			// the flag stays false.
			inFusionViewer = (imageSlice.getImageSliceViewer().getDisplayedStudies().size() == 2);
		}
		// On DICOMUS, the axes are in the USRegionCalibrationModule !
		USRegionCalibrationModule usRegionCalibrationModule = this.complexObject.getUSRegionCalibrationModule();

		PatientPosition3D patientPosition3D;
		if (inFusionViewer) {
			// The calibration module may be null here and is passed as is.
			patientPosition3D = imageSlice.getDicomImage()
					.computePatientPosition(getParams().getImagePoint(), usRegionCalibrationModule);
		} else {
			PatientAxes patientAxes;
			if (usRegionCalibrationModule != null) {
				patientAxes = usRegionCalibrationModule.getPatientAxes();
			} else {
				// Without a calibration module the axes come from the overlay's object references.
				patientAxes = complexObject.getObjectOverlayParams().getObjectReferences().getAxes();
			}
			// Only x and y are used; the voxel depth is fixed at 0.0.
			patientPosition3D = patientAxes.computePatientPosition(new VoxelPosition3D(getParams().getImagePoint().getX(), getParams().getImagePoint().getY(), 0.0));
		}
		return patientPosition3D;
	}
	
	/**
	 * The point on the real ImageDisplay.
	 */
	public ScreenPoint toScreenPoint() {
		Point2D.Double displayedPoint = this.complexObject.computeDisplayPointWithComplexParams(getParams().getImagePoint().getX(), getParams().getImagePoint().getY(),
				this.complexObject.getImageSlice());
		return new ScreenPoint(displayedPoint.getX(), displayedPoint.getY());
	}

	@Override
	public List<Action> getActions() {
		// Actions come from the provider only when it is a BasicObject; otherwise, or with no
		// provider, the common actions are used.
		if (getCircle() != null) {
			if (getCircle() instanceof BasicObject) {
				BasicObject basicObject = (BasicObject) getCircle();
				return basicObject.getActions();
			} else {
				return getCommonActions();
			}
		}
		return getCommonActions();
	}
	
	public void setDirectionPoint(ImagePoint directionPoint) {
		getParams().setDirectionPoint(directionPoint);
		// A null direction point is stored but leaves the current direction mode unchanged.
		if (directionPoint != null) {
			getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.SPECIFIED);
		}
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// copyValues returns its argument unchanged, so the copy gets only the position and the
		// new owner from the constructor.
		BasicObjectPoint obj = (BasicObjectPoint) copyValues(new BasicObjectPoint(this.getParams().getImagePoint(), objectOverlay));
		return obj;
	}
	
	public BasicObject getLinkedObjectCopy(ComplexObject objectOverlay) {
		// The copy is also kept as the linked point, so later moveMe calls on this point move it
		// too.
		linkedObjectPoint = (BasicObjectPoint) copyValues(new BasicObjectPoint(this.getParams().getImagePoint(), objectOverlay));
		return linkedObjectPoint;
	}

	public static BasicObjectPoint getNearestPoint(ImagePoint imagePoint, List<BasicObjectPoint> points) {
		double distanceMin = Double.POSITIVE_INFINITY;
		BasicObjectPoint nearestPoint = null;
		// Linear scan; strict less-than keeps the first of equally distant points, and an empty
		// list returns null.
		for (BasicObjectPoint point : points) {
			double distance = imagePoint.computeDistanceTo(point.getParams().getImagePoint());
			if (distance < distanceMin) {
				distanceMin = distance;
				nearestPoint = point;
			}
		}
		return nearestPoint;
	}
	
	public BasicObjectPoint getNearestPoint(List<BasicObjectPoint> points) {
		return getNearestPoint(this.getParams().getImagePoint(), points);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// Enabling forces FIXED; disabling leaves the status as it was.
			getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		}
	}
	
	@Override
	public BasicObject copyValues(BasicObject copyObject) {
		// No fields are copied; a non-point argument yields null.
		if (copyObject instanceof BasicObjectPoint) {
			BasicObjectPoint copy = (BasicObjectPoint)copyObject;
			return copy;
		}
		return null;
	}

	public BasicObjectCircle getRadiusCircle() {
		return radiusCircle;
	}

	public void setRadiusCircle(BasicObjectCircle radiusCircle) {
		this.radiusCircle = radiusCircle;
	}

	@Override
	public BasicObjectPointParams getParams() {
		// The cast relies on initialiseParams creating, and setParams here accepting, only
		// BasicObjectPointParams.
		return (BasicObjectPointParams)super.getParams();
	}
	
	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are ignored without error.
		if(basicObjectParams instanceof BasicObjectPointParams){
			super.setParams(basicObjectParams);
		}
	}

	@Override
	public String toString() {
		// Shows x and y only; z is left out.
		return "("+getParams().getImagePoint().getX()+","+getParams().getImagePoint().getY()+")";
	}
}
