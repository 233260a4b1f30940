/*
 * Labels the absolute difference between two distance annotations. The label sits at the midpoint
 * of the two distances' label positions. Its two arrow extremities are the distances' own arrow
 * line extremities, so the arrows point at each measured distance. computeDifference measures both
 * distances afresh, and a copy first copies both distances into the target overlay.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;

public class BasicObjectDistanceDifference
extends BasicObjectLabel
{
    private final BasicObjectDistance firstDistance;
    private final BasicObjectDistance secondDistance;

    public BasicObjectDistanceDifference(
        BasicObjectDistance firstDistance, BasicObjectDistance secondDistance,
        ComplexObject objectOverlay)
    {
        // The label point is the average of the two label points, e.g. (10, 20) and (30, 40) give
        // (20, 30).
        super(
            new BasicObjectPoint(
                   firstDistance.getParams().getLabelPosition().getParams().getImagePoint()
                .plus(secondDistance.getParams().getLabelPosition().getParams().getImagePoint())
                .divide(2.0), objectOverlay)
            ,
            firstDistance.getParams().getArrowLineExtremity(),
            secondDistance.getParams().getArrowLineExtremity(),
            new String[] { "" },
            objectOverlay);

        this.firstDistance = firstDistance;
        this.secondDistance = secondDistance;
    }

    public BasicObjectDistanceDifferenceActor createBasicObjectActor(ImageSlice imageSlice)
    {
        return new BasicObjectDistanceDifferenceActor(this, imageSlice);
    }

    protected BasicObjectLabelParams initialiseParams()
    {
        return new BasicObjectDistanceDifferenceParams();
    }

    public float computeDifference()
    {
        // Both measures are taken again, so each call can notify the overlay for either distance;
        // a distance with no DICOM image counts as 0.
        return (float)Math.abs(firstDistance.measureDistance() - secondDistance.measureDistance());
    }

    /**
     * Both arrow extremities must be non-null here; each one is fixed in place.
     */
    public void finishDistanceDifference()
    {
        getParams().getFirstArrowExtremity().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        getParams().getSecondArrowExtremity().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
    }

    /**
     * The two distances are copied first so the copy's arrows point at the copied distances; the
     * label position is then set to this label's position rather than the computed midpoint.
     */
    public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
        BasicObjectDistanceDifference copy = new BasicObjectDistanceDifference(
                (BasicObjectDistance)firstDistance.getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectDistance)secondDistance.getCopyAndAddToOverlay(objectOverlay),
                objectOverlay);

        copy.getParams().getLabelPosition().getParams().setImagePoint(getParams().getLabelPosition().getParams().getImagePoint());

        return copy;
    }

    public BasicObjectDistanceDifferenceParams getParams()
    {
        return (BasicObjectDistanceDifferenceParams)super.getParams();
    }

    public void setParams(BasicObjectParams basicObjectParams)
    {
        // Params of any other type are ignored, which keeps the cast in getParams valid.
        if (basicObjectParams instanceof BasicObjectDistanceDifferenceParams)
            super.setParams(basicObjectParams);
    }
}
