/*
 * Measures the distance between two points along a base line. Each point is projected
 * perpendicularly onto the base line, and the object's own two extremities are placed on those
 * perpendiculars. adaptIntersections derives the extremities and the arrow extremity from the base
 * line and the two points; the constructor and the actor's paint both call it, so the measurement
 * follows any move of its inputs. The derived extremities are disabled, and copies rebuild from
 * copies of the three inputs.
 */
package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;

public class BasicObjectTAGT extends BasicObjectDistance {

    /**
     * The three inputs; the distance extremities are always derived from them.
     */
    private final BasicObjectLine baseLine;
    private final BasicObjectPoint firstPoint;
    private final BasicObjectPoint secondPoint;

    public BasicObjectTAGT(
            BasicObjectLine baseLine,
            BasicObjectPoint firstPoint, BasicObjectPoint secondPoint,
            ComplexObject objectOverlay) {

        // Placeholder extremities at (0,0), overwritten by adaptIntersections before anything
        // reads them.
        super(
                new BasicObjectPoint(0, 0, objectOverlay),
                new BasicObjectPoint(0, 0, objectOverlay),
                objectOverlay);

        // Disabled because their positions are derived and overwritten on each adaptIntersections
        // call.
        getFirstExtremity().setEnabled(false);
        getSecondExtremity().setEnabled(false);

        this.baseLine = baseLine;
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;

        // Must run before the two steps below: it creates the arrow extremity when there is none,
        // and sets the extremities that the label position uses.
        adaptIntersections();

        getParams().getArrowLineExtremity().
                getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);

        // Puts the label at the midpoint of the extremities plus DEFAULT_GAP scaled by the
        // overlay's gap factors.
        double[] gapFactors = getComplexObject().getGapFactors();
        // initial position of the label
        getParams().getLabelPosition().getParams().setImagePoint(
                ((ImagePoint) getFirstExtremity().getParams().getImagePoint().
                plus(getSecondExtremity().getParams().getImagePoint()).divide(2.0)).
                plus(new ImagePoint(
                ComplexObject.DEFAULT_GAP * gapFactors[0],
                ComplexObject.DEFAULT_GAP * gapFactors[1])));

        getParams().setDisplayedArrow(true);

    }

    @Override
    protected BasicObjectLabelParams initialiseParams() {
        return new BasicObjectTAGTParams();
    }

    /**
     * Projects both points onto the base line's infinite line. The circle around each projection
     * has radius 0.75 of the shorter perpendicular, and each extremity is where that circle
     * crosses the segment from the projection to its point. Example: base line on y=0 with points
     * (10,8) and (30,4) gives projections (10,0) and (30,0) and a radius of 0.75·4 = 3. The
     * extremities become (10,3) and (30,3), and the arrow extremity becomes (20,0).
     */
    protected void adaptIntersections() {
        LineSegment imageLine = new LineSegment(
                baseLine.getFirstExtremity().getParams().getImagePoint(),
                baseLine.getSecondExtremity().getParams().getImagePoint());
        ImagePoint tagtFirstPoint = firstPoint.getParams().getImagePoint().computeNearestPoint(imageLine.getLine());
        ImagePoint tagtSecondPoint = secondPoint.getParams().getImagePoint().computeNearestPoint(imageLine.getLine());
        double distanceMin = Math.min(
                tagtFirstPoint.computeDistanceTo(firstPoint.getParams().getImagePoint()),
                tagtSecondPoint.computeDistanceTo(secondPoint.getParams().getImagePoint()));
        Circle circle = new Circle(
                tagtFirstPoint, tagtFirstPoint.plus(new ImagePoint(0.0, 0.75 * distanceMin)));
        getFirstExtremity().getParams().setImagePoint(
                (ImagePoint) circle.getCircle().getIntersectionPoints(
                new LineSegment(
                tagtFirstPoint,
                firstPoint.getParams().getImagePoint())).get(0));
        // The circle is reused, recentered on the second projection with the same radius.
        circle.setCenter(tagtSecondPoint);
        circle.setRadius(
                tagtSecondPoint.plus(
                new ImagePoint(0.0, 0.75 * distanceMin)));
        getSecondExtremity().getParams().setImagePoint(
                (ImagePoint) circle.getCircle().getIntersectionPoints(
                new LineSegment(
                tagtSecondPoint,
                secondPoint.getParams().getImagePoint())).get(0));

        // The arrow extremity is created on the first call and moved in place afterwards, so the
        // FIXED status set in the constructor is kept.
        if (getParams().getArrowLineExtremity() == null) {
            setArrowLineExtremity(
                    new BasicObjectPoint(
                    tagtFirstPoint.plus(tagtSecondPoint).divide(2.0),
                    complexObject));
        } else {
            getParams().getArrowLineExtremity().
                    getParams().setImagePoint(
                    tagtFirstPoint.plus(tagtSecondPoint).divide(2.0));
        }
    }

    public BasicObjectPoint getFirstPoint() {
        return firstPoint;
    }

    public BasicObjectPoint getSecondPoint() {
        return secondPoint;
    }

    @Override
    public BasicObjectTAGTActor createBasicObjectActor(ImageSlice imageSlice) {
        return new BasicObjectTAGTActor(this, imageSlice);
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<Action>();
        actions.addAll(getCommonActions());
        return actions;
    }

    @Override
    protected BasicObjectDistance getDistanceObjectCopy(ComplexObject objectOverlay) {
        // The constructor recomputes the copy's extremities from the copied inputs. The label
        // position is then copied over, so a moved label keeps its place instead of returning to
        // the default offset.
        BasicObjectTAGT copy = new BasicObjectTAGT(
                (BasicObjectLine) baseLine.getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectPoint) firstPoint.getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectPoint) secondPoint.getCopyAndAddToOverlay(objectOverlay),
                objectOverlay);
        copy.getParams().getLabelPosition().
                getParams().setImagePoint(
                getParams().getLabelPosition().
                getParams().getImagePoint());
        return copy;
    }

    /**
     * @return the baseLine
     */
    public BasicObjectLine getBaseLine() {
        return baseLine;
    }

    /**
     * returns current parameter container object.
     */
    @Override
    public BasicObjectTAGTParams getParams() {

        return (BasicObjectTAGTParams) super.getParams();
    }

    /**
     * set parameter container object. Only BasicObjectTAGTParams instances are
     * accepted, so that the parameter object type stays consistent with this
     * class
     *
     * @param basicObjectParams
     */
    @Override
    public void setParams(BasicObjectParams basicObjectParams) {
        // Any other params type is ignored without error, leaving the current params in place.
        if (basicObjectParams instanceof BasicObjectTAGTParams) {

            super.setParams(basicObjectParams);
        }
    }
}
