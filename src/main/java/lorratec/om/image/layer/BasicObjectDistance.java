/*
 * Models a distance annotation on an image overlay: two extremity points, a segment between them,
 * and a label whose position and arrow follow that segment. The distance runs between two free
 * points, from a point to a line (POINT_LINE), or from the first extremity of one line to another
 * line (LINES). In the last two cases the second extremity is the nearest point of the line, and
 * adaptDistanceExtremities recomputes it before each paint. Each constructor sets both extremities
 * first and then calls createSegment, which needs them to build the segment and place the label
 * and arrow. measureDistance turns both extremities into 3D points through the overlay and
 * notifies the overlay when the value changes, and getMeasureValue exposes that value as a
 * measure.
 */
package lorratec.om.image.layer;

import java.util.List;

import lorratec.om.image.IMeasureProvider;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.Point3D;

public class BasicObjectDistance
extends BasicObjectLabel
implements IMeasureProvider
{
    /**
     * Built in createSegment and updated in place by adaptSegment, so its endpoints match the
     * extremities only after adaptSegment has run.
     */
    private LineSegment<ImagePoint> segment;

    /**
     * firstLine is set for POINT_LINE and LINES, secondLine only for LINES; for other distances
     * both stay null, so code that reads them checks the type first.
     */
    private BasicObjectLine firstLine;
    private BasicObjectLine secondLine;

    private BasicObjectPoint firstExtremity;
    private BasicObjectPoint secondExtremity;
    
    /**
     * -1 marks that nothing has been measured yet, which measureDistance uses to tell the first
     * measure from a later change.
     */
    private double oldMeasure = -1;

    public BasicObjectDistance(ComplexObject objectOverlay)
    {
        // Both extremities start at image point (0, 0) on the given overlay.
        this(new BasicObjectPoint(0, 0, objectOverlay), new BasicObjectPoint(0, 0, objectOverlay), objectOverlay);
    }

    public BasicObjectDistance(BasicObjectPoint firstExtremity, BasicObjectPoint secondExtremity, ComplexObject objectOverlay)
    {
        // Label position and label extremity start at (0, 0) with empty text; createSegment then
        // moves the label position beside the segment.
        super(new BasicObjectPoint(0, 0, objectOverlay), new BasicObjectPoint(0, 0, objectOverlay), new String[] {""}, objectOverlay);
        this.firstExtremity = firstExtremity;
        this.secondExtremity = secondExtremity;

        createSegment(objectOverlay);
    }

    public BasicObjectDistance(BasicObjectLine line, ComplexObject objectOverlay,
            BasicObjectPoint labelPosition, BasicObjectPoint labelExtremity)
    {
        // Label points come from the caller, but createSegment still overwrites the label
        // position's image point when adaptLabelPosition finds an orthogonal point; the line is
        // not stored in firstLine and the type is not set here.
        super(labelPosition, labelExtremity, new String[] {""}, objectOverlay);
        firstExtremity = line.getFirstExtremity();
        secondExtremity = line.getSecondExtremity();
        createSegment(objectOverlay);
    }

    public BasicObjectDistance(BasicObjectLine line, ComplexObject objectOverlay)
    {
        // Takes the line's two extremities as its own; the line itself is not kept.
        this(line.getFirstExtremity(), line.getSecondExtremity(), objectOverlay);
    }

    /** @param firstExtremity
     *      First point of the distance
     *  @param firstLine
     *      Line to which the distance is measured
    */
    public BasicObjectDistance(BasicObjectPoint firstExtremity,
            BasicObjectLine firstLine, ComplexObject objectOverlay)
    {
        super(
                new BasicObjectPoint(0, 0, objectOverlay),
                new BasicObjectPoint(0, 0, objectOverlay),
                new String[] {""},
                objectOverlay);
        this.firstLine = firstLine;
        this.firstExtremity = firstExtremity;

// second extremity at nearest point of first line
        secondExtremity = new BasicObjectPoint(
                getFirstExtremity().getParams().getImagePoint().computeNearestPoint(firstLine.getImageLine().getLine()),
                objectOverlay);

        // With POINT_LINE, each paint moves the second extremity back onto firstLine, so it
        // follows the point and the line.
        getParams().setType(BasicObjectDistanceParams.BasicObjectDistanceType.POINT_LINE);
        createSegment(objectOverlay);
    }

    /** @param firstLine
     *      First line of the distance
     *  @param secondLine
     *      Second line of the distance
    */
    public BasicObjectDistance(BasicObjectLine firstLine,
            BasicObjectLine secondLine, ComplexObject objectOverlay)
    {
        super(new BasicObjectPoint(0, 0, objectOverlay), new BasicObjectPoint(0, 0, objectOverlay), new String[] {""}, objectOverlay);
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        // The nearest point of a vertical line x = 10 to a first extremity at (2, 3) is (10, 3),
        // so that becomes the second extremity.
        getParams().setType(BasicObjectDistanceParams.BasicObjectDistanceType.LINES);

// first extremity at first extremity of first line
        firstExtremity = firstLine.getFirstExtremity();
        
// second extremity at nearest point of second line
        secondExtremity = new BasicObjectPoint(
                getFirstExtremity().getParams().getImagePoint().computeNearestPoint(secondLine.getImageLine().getLine()), objectOverlay);

        createSegment(objectOverlay);
    }

    /**
     * getParams casts to BasicObjectDistanceParams, so the params created here must be of that
     * type.
     */
    protected BasicObjectLabelParams initialiseParams()
    {
        return new BasicObjectDistanceParams();
    }

    /**
     * The order matters: the arrow line extremity copies the label's image point, so it must be
     * created after adaptLabelPosition has moved the label, and only then made the first arrow
     * extremity.
     */
    private void createSegment(ComplexObject objectOverlay)
    {
        segment = new LineSegment<ImagePoint>(getFirstExtremity().getParams().getImagePoint(),
                getSecondExtremity().getParams().getImagePoint());

        adaptLabelPosition();
        
        getParams().setArrowLineExtremity(new BasicObjectPoint(getParams().getLabelPosition().getParams().getImagePoint(), objectOverlay));
        
        setFirstArrowExtremity(getParams().getArrowLineExtremity());
    }

    /**
     * For LINES the first extremity is replaced by firstLine's first extremity and the second is
     * moved onto secondLine; for POINT_LINE only the second moves, onto firstLine; any other type
     * is left as it is.
     */
    protected void adaptDistanceExtremities()
    {
// LINES

        if (getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.LINES) {

            // Going through the setter also refreshes the segment, though the second extremity is
            // moved only afterwards.
            setFirstExtremity(firstLine.getFirstExtremity());

// second extremity at nearest point of second line
            getSecondExtremity().getParams().setImagePoint(getFirstExtremity().getParams().getImagePoint().computeNearestPoint(secondLine.getImageLine().getLine()));
        }

// POINT LINE
        else if(getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.POINT_LINE) {

// second extremity at nearest point of first line
            getSecondExtremity().getParams().setImagePoint(getFirstExtremity().getParams().getImagePoint().computeNearestPoint(firstLine.getImageLine().getLine()));
        }
    }

    /**
     * Returns 0.0 when the overlay has no image slice or the slice has no DICOM image, without
     * touching oldMeasure or notifying.
     */
    protected double measureDistance()
    {
        if ( (getComplexObject().getImageSlice() != null) &&
                (getComplexObject().getImageSlice().getDicomImage() != null) )
        {
            ImagePoint imagePoint1 = getFirstExtremity().getParams().getImagePoint();
            ImagePoint imagePoint2 = getSecondExtremity().getParams().getImagePoint();

            // The distance is taken between the 3D points that buildContextualPoint makes from the
            // image points, so it is not just the pixel distance.
            Point3D firstPoint3d = getComplexObject().buildContextualPoint(imagePoint1);
            Point3D secondPoint3d = getComplexObject().buildContextualPoint(imagePoint2);
            
            double newMeasure = firstPoint3d.computeDistanceTo(secondPoint3d);

            // Any change in value notifies the overlay, and the flag is false only for the first
            // measure, while oldMeasure is still -1. oldMeasure is kept before the notification,
            // whose listeners read the data model and so measure again.
            double previousMeasure = oldMeasure;
            oldMeasure = newMeasure;
            if (newMeasure != previousMeasure)
                complexObject.measureCompleted(previousMeasure != -1);
            
            return newMeasure;
        }
        return 0.0;
    }

    /**
     * Unless the arrow position was set by the user, the arrow line extremity goes three quarters
     * of the way from point1 to point2, e.g. from (0, 0) to (8, 4) it lands at (6, 3).
     */
    public void adaptSegment()
    {
        segment.setPoint1(getFirstExtremity().getParams().getImagePoint());
        segment.setPoint2(getSecondExtremity().getParams().getImagePoint());

        if (getParams().isDisplayedArrow() && !getParams().isSpecifiedArrowPosition() &&
                (getParams().getArrowLineExtremity() != null) )
        {
            ImagePoint arrowExtremity = segment.getPoint1().plus( segment.getPoint2().minus(segment.getPoint1()).multiply(0.75));
            getParams().getArrowLineExtremity().setImagePoint(arrowExtremity);
        }
    }

    /**
     * Places the label on the line orthogonal to the segment through segment.getPoint(0.8), at a
     * distance equal to the length of the gap vector; if getPointsAt finds nothing, the label
     * stays where it was.
     */
    public void adaptLabelPosition()
    {
        adaptSegment();
        double[] gapFactors = getComplexObject().getGapFactors();
        // Measuring from the middle point to itself plus the offset just gives the offset's
        // length, e.g. a gap vector of (3, 4) puts the label 5 away.
        double distance = segment.getMiddlePoint().computeDistanceTo(segment.getMiddlePoint().plus(
                new ImagePoint(ComplexObject.DEFAULT_GAP * gapFactors[0], ComplexObject.DEFAULT_GAP * gapFactors[1])));

        List<ImagePoint> points = segment.getLine().getOrthogonalLine(segment.getPoint(0.8)).getPointsAt(segment.getPoint(0.8), distance);
        if (!points.isEmpty())
            getParams().getLabelPosition().getParams().setImagePoint(points.get(0));
    }

    /**
     * Swaps the extremity object and refreshes the segment and arrow; the label is not re-placed.
     */
    public void setFirstExtremity(BasicObjectPoint firstExtremity) {
        this.firstExtremity = firstExtremity;
        adaptSegment();
    }

    public void setSecondExtremity(BasicObjectPoint secondExtremity) {
        this.secondExtremity = secondExtremity;
        adaptSegment();
    }

    public LineSegment getSegment() {
        return segment;
    }

    /**
     * Finishes the first arrow extremity through finishPoint, only if there is one.
     */
    public void finishDistance()
    {
        if (getParams().getFirstArrowExtremity() != null) {
            getParams().getFirstArrowExtremity().finishPoint();
        }
    }

    public BasicObjectDistanceActor createBasicObjectActor(ImageSlice imageSlice)
    {
        return new BasicObjectDistanceActor(this, imageSlice);
    }

    /**
     * Marking the position as specified stops adaptSegment from moving this arrow extremity.
     */
    public void setArrowLineExtremity(BasicObjectPoint arrowPosition)
    {
        getParams().setSpecifiedArrowPosition(true);
        getParams().setArrowLineExtremity(arrowPosition);
        
        setFirstArrowExtremity(getParams().getArrowLineExtremity());
    }
    
    /**
     * Flags the label position as user-specified and replaces the label position point.
     */
    public void setDistanceLabelPosition(BasicObjectPoint distanceLabelPosition)
    {
        getParams().setSpecifiedDistanceLabelPosition(true);
        getParams().setLabelPosition(distanceLabelPosition);
    }
    
    @Override
    protected BasicObjectDistance getThisObjectCopy(ComplexObject objectOverlay)
    {
        // Builds a new distance of the same type and copies this object's values onto it before
        // the segment and label are reset below.
        BasicObjectDistance copy = (BasicObjectDistance)copyValues(getDistanceObjectCopy(objectOverlay));
        // The copy gets its own segment, built from its own extremities.
        copy.segment = new LineSegment<ImagePoint>(copy.getFirstExtremity().getParams().getImagePoint(),
                copy.getSecondExtremity().getParams().getImagePoint());
        
        // Done last, so the copy's label keeps this label's position rather than the one its
        // constructor computed.
        copy.getParams().getLabelPosition().getParams().setImagePoint(getParams().getLabelPosition().getParams().getImagePoint());
        
        return copy;
    }

    /**
     * Picks the constructor by type so the copy keeps its links: LINES copies both lines,
     * POINT_LINE the first extremity and firstLine, and any other type both extremities, each
     * through getCopyAndAddToOverlay on the target overlay.
     */
    protected BasicObjectDistance getDistanceObjectCopy(ComplexObject objectOverlay)
    {
        BasicObjectDistance copy = null;

        if (getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.LINES)
        {
            copy = new BasicObjectDistance(
                (BasicObjectLine)firstLine.getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectLine)secondLine.getCopyAndAddToOverlay(objectOverlay),
                objectOverlay);
        }
        else if(getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.POINT_LINE)
        {
            copy = new BasicObjectDistance(
                (BasicObjectPoint)getFirstExtremity().getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectLine)firstLine.getCopyAndAddToOverlay(objectOverlay),
                objectOverlay);
        }
        else
        {
            copy = new BasicObjectDistance(
                (BasicObjectPoint)getFirstExtremity().getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectPoint)getSecondExtremity().getCopyAndAddToOverlay(objectOverlay),
                objectOverlay);
        }
        return copy;
    }

    public BasicObjectDistanceParams getParams()
    {
        return (BasicObjectDistanceParams)super.getParams();
    }

    /**
     * Params of any other type are ignored without error, which keeps the cast in getParams valid.
     */
    public void setParams(BasicObjectParams basicObjectParams)
    {
        if (basicObjectParams instanceof BasicObjectDistanceParams)
            super.setParams(basicObjectParams);
    }

    protected BasicObjectPoint getFirstExtremity() {
        return firstExtremity;
    }

    protected BasicObjectPoint getSecondExtremity() {
        return secondExtremity;
    }
// IMeasureProvider

    public double getMeasureValue()
    {
        // Each read measures again and, through measureDistance, may notify the overlay of a
        // change.
        return measureDistance();
    }
}
