/*
 * Models a measurement line on an image overlay as two point objects (extremities) plus an
 * optional geometric Line. Lengths, segments and border intersections are always computed live
 * from the extremities' image points. The stored Line is assigned only by the Line constructor,
 * finishLine and setLine. Moving, enabling and copying are passed on to both extremities, and
 * moves then ask the owning ComplexObject to refresh its elements. Most paths reach the image or
 * screen through complexObject, so it must be set before those calls.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.common.Line;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;

/**
 * Line object made of two BasicObjectPoint extremities and a line-specific parameter set.
 */
public class BasicObjectLine extends BasicObject {

    /**
     * Extremités
     */
    protected BasicObjectPoint firstExtremity;
    protected BasicObjectPoint secondExtremity;
    /**
     * Geometric Line in the overlay's own point type; it is not recomputed when the extremities
     * move.
     */
    protected Line line;
    
    // ==========================================================================
    // CONSTRUCTEURS
    // ==========================================================================

    public BasicObjectLine(BasicObjectPoint point1, BasicObjectPoint point2, ComplexObject _objectOverlay) {
        super();
        // Same setup as the Line constructor below: a priority factor of 0.8, both extremities
        // painted with the ONLYCIRCLEWHENZOOM shape, a displayed length factor of zero and no
        // specified length.
        getParams().setPriorityFactor(0.8f);
        this.firstExtremity = point1;
        this.firstExtremity.getParams().setPainted(true);
        this.firstExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
        this.secondExtremity = point2;
        this.secondExtremity.getParams().setPainted(true);
        this.secondExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
        this.getParams().setDisplayedLineLengthFactor(0.000);
        this.getParams().setSpecifiedLength(false);
        this.complexObject = _objectOverlay;
    }

    /**
     * Constructor from a pure geometrical Line.
     */
    public BasicObjectLine(Line line, ComplexObject _objectOverlay) {
        super();
        getParams().setPriorityFactor(0.8f);
        // The overlay is used right away to convert each Line point to an ImagePoint, so this
        // constructor needs a non-null overlay.
        this.firstExtremity = new BasicObjectPoint(_objectOverlay.toImagePoint(line.getFirstPoint()), _objectOverlay);
        this.firstExtremity.getParams().setPainted(true);
        this.firstExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
        this.secondExtremity = new BasicObjectPoint(_objectOverlay.toImagePoint(line.getSecondPoint()), _objectOverlay);
        this.secondExtremity.getParams().setPainted(true);
        this.secondExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
        this.getParams().setDisplayedLineLengthFactor(0.000);
        this.getParams().setSpecifiedLength(false);
        // Keeps the source Line as given; the other constructors leave line null until finishLine
        // or setLine assigns it.
        this.setLine(line);
        this.complexObject = _objectOverlay;
    }

    public BasicObjectLine(ComplexObject _objectOverlay) {
        this(new ImagePoint(0d, 0d), _objectOverlay);
    }

    public BasicObjectLine() {
        // Builds a line with no overlay, so finishLine, getIntersectionsWithImageBorder and
        // retrieveLineSegment cannot be used until an overlay is set.
        this(new ImagePoint(0d, 0d), null);
    }

    public BasicObjectLine(ImagePoint _point, ComplexObject _objectOverlay) {
        // Both extremities start at the same position, giving a zero-length line. The second gets
        // its own ImagePoint built from _point rather than the same reference.
        this(new BasicObjectPoint(_point, _objectOverlay), new BasicObjectPoint(new ImagePoint(_point), _objectOverlay), _objectOverlay);
    }

    public BasicObjectLine(ImagePoint _point1, ImagePoint _point2, ComplexObject _objectOverlay) {
        this(new BasicObjectPoint(_point1, _objectOverlay), new BasicObjectPoint(_point2, _objectOverlay), _objectOverlay);
    }

    @Override
    protected BasicObjectParams initialiseParams() {
        // Overridden so getParams can safely cast the result to BasicObjectLineParams.
        return new BasicObjectLineParams();
    }
    
    // ==========================================================================
    // FONCTIONS
    // ==========================================================================

    @Override
    public void moveMe(Event _event, ImagePoint _vector, BasicObject _basicObjectSource) {
        // A non-mobile line ignores the move entirely, and neither extremity is moved.
        if (!this.getParams().isMobile()) {
            return;
        }
        // Both extremities get the same vector, so the line is translated without changing its
        // length or direction.
        this.firstExtremity.moveMe(_event, _vector, _basicObjectSource);
        this.secondExtremity.moveMe(_event, _vector, _basicObjectSource);
        lastMoveEvent = _event;
        if (complexObject != null) {
            // Runs only after both points have moved, so the overlay refreshes from the final
            // positions.
            complexObject.updateElements();
        }
    }

    /**
     * Forcing line to be ended
     *
     */
    public void finishLine() {
        firstExtremity.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        secondExtremity.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        // Builds the Line from the overlay's contextual points for both fixed extremities. This
        // replaces any earlier Line and requires complexObject to be set.
        setLine(new Line(complexObject.buildContextualPoint(this.firstExtremity.getParams().getPoint()),
                complexObject.buildContextualPoint(this.secondExtremity.getParams().getPoint())));
    }

    /**
     * Length of this line in the current image
     */
    public double getLineLength() {
        // Euclidean distance in image coordinates between the two extremities. For example, (0,0)
        // to (3,4) gives 5.
        LineSegment<ImagePoint> imageLine = new LineSegment<ImagePoint>(
                this.getFirstExtremity().getParams().getImagePoint(),
                this.getSecondExtremity().getParams().getImagePoint());
        return imageLine.getLength();

    }

    public BasicObjectPoint getFirstExtremity() {
        return firstExtremity;
    }

    public BasicObjectPoint getSecondExtremity() {
        return secondExtremity;
    }

    public LineSegment<ImagePoint> getImageLine() {
        return new LineSegment<ImagePoint>(
                this.firstExtremity.getParams().getImagePoint(),
                this.secondExtremity.getParams().getImagePoint());

    }

    @Override
    public void setEnabled(boolean _enabled) {
        super.setEnabled(_enabled);
        this.firstExtremity.setEnabled(_enabled);
        this.secondExtremity.setEnabled(_enabled);
    }

    @Override
    public List<ImagePoint> getReferenceImagePoints() {
        // Always returns two points, the first extremity before the second.
        List<ImagePoint> lp = new ArrayList<ImagePoint>();
        lp.add(this.firstExtremity.getParams().getImagePoint());
        lp.add(this.secondExtremity.getParams().getImagePoint());
        return lp;
    }

    public void setFirstExtremity(BasicObjectPoint _basicObjectPoint) {
        // Only swaps the reference; the shape, painting and enabled state set by the constructors
        // are not applied to the new point.
        this.firstExtremity = _basicObjectPoint;
    }

    public void setSecondExtremity(BasicObjectPoint _basicObjectPoint) {
        this.secondExtremity = _basicObjectPoint;
    }

    public void setDirection(BasicObjectLineParams.BasicObjectLineDirection _direction) {
        this.getParams().setDirection(_direction);
        // The change event is fired after the parameter is updated, so listeners read the new
        // direction.
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(this));
    }

    public List<ImagePoint> getIntersectionsWithImageBorder() {
        // Infinite line through the two extremities, not a segment. If both points are equal, its
        // direction is undefined.
        Line2D<ImagePoint> line = new Line2D<ImagePoint>(this.firstExtremity.getParams().getImagePoint(),
                this.secondExtremity.getParams().getImagePoint());
        // Image rectangle from (0,0) to (width,height) of the DICOM image. For a 512x512 image,
        // the corners are (0,0) and (512,512).
        Rect2D<ImagePoint> imageRect = new Rect2D<ImagePoint>(new ImagePoint(0d, 0d), new ImagePoint(this.getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage().getWidth(), this.getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage().getHeight()));
        return imageRect.computeIntersections(line);
    }

    @Override
    public BasicObjectLineActor createBasicObjectActor(ImageSlice imageSlice) {
        return new BasicObjectLineActor(this, imageSlice);
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<Action>();

        // Lines add no actions of their own, only the common ones.
        actions.addAll(getCommonActions());

        return actions;
    }

    @Override
    public BasicObject getObjectCopy(ComplexObject _objectOverlay, ImageSlice currentImageSlice) {
        // Copies each extremity into the target overlay with a null slice, then builds a new line
        // from the copies and passes it through copyValues.
        BasicObjectLine copy = (BasicObjectLine) copyValues(new BasicObjectLine(
                (BasicObjectPoint) firstExtremity.getObjectCopy(_objectOverlay, null),
                (BasicObjectPoint) secondExtremity.getObjectCopy(_objectOverlay, null),
                _objectOverlay));
        return copy;
    }

    public void setInfiniteLine(boolean o) {
        this.getParams().setInfiniteLine(o);
        // Turning the mode off leaves the extremity shapes as CIRCLE; they are not restored to
        // ONLYCIRCLEWHENZOOM.
        if (o) {
            this.firstExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
            this.secondExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
        }
    }

    @Override
    public BasicObject copyValues(BasicObject copyObject) {
        // Returns the given object cast as a line when it is a BasicObjectLine and null for any
        // other type; no fields are assigned here.
        if (copyObject instanceof BasicObjectLine) {
            BasicObjectLine dest = (BasicObjectLine) copyObject;
            return dest;
        } else {
            return null;
        }
    }


    // ==========================================================================
    // GETTERS & SETTERS
    // ==========================================================================
    @Override
    public BasicObjectLineParams getParams() {
        return (BasicObjectLineParams) super.getParams();
    }

    @Override
    public void setParams(BasicObjectParams objectParams) {
        // Parameters of any other type are ignored silently, so the cast in getParams always
        // holds.
        if (objectParams instanceof BasicObjectLineParams) {
            super.setParams(objectParams);
        }
    }

    /**
     * @return the line
     */
    public Line getLine() {
        return line;
    }

    /**
     * @param line the line to set
     */
    public void setLine(Line line) {
        this.line = line;
    }

    /**
     * Maps both extremities from image to screen coordinates through the overlay's display
     * parameters for its current slice. It needs a non-null overlay.
     */
    LineSegment<ScreenPoint> retrieveLineSegment() {
        ComplexObject complexObject = this.getComplexObject();
        ImageSlice imageSlice = complexObject.getImageSlice();

        ImagePoint lineStartPoint = this.getFirstExtremity().getParams().getImagePoint();
        ImagePoint lineEndPoint = this.getSecondExtremity().getParams().getImagePoint();

        Point2D.Double lineStartDouble = complexObject.computeDisplayPointWithComplexParams(lineStartPoint.getX(),
                lineStartPoint.getY(), imageSlice);
        Point2D.Double lineEndDouble = complexObject.computeDisplayPointWithComplexParams(lineEndPoint.getX(),
                lineEndPoint.getY(), imageSlice);

        return new LineSegment<>(new ScreenPoint(lineStartDouble), new ScreenPoint(lineEndDouble));
    }

    @Override
    public String toString() {
        // Relies on the extremities' own toString, giving for example "Line: p1 => p2".
        return "Line: " + firstExtremity + " => " + secondExtremity;
    }

}
