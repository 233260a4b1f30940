/*
 * Builds a three-click leg alignment measurement on an image slice. The clicks place a femoral
 * head point, a knee point and an ankle point, and the third click derives the whole figure from
 * them. createComposition joins the points into a femoral axis and a tibial axis with length
 * labels, and extends the femoral axis past the knee by the tibial axis length. It also adds a
 * circle round the femoral head, perpendicular end segments at the knee and ankle, and a directed
 * angle from the extension to the tibial axis. updateElements re-derives the extension by moving
 * its existing extremities, so the angle built on them stays attached.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectGoniometryV2 extends ComplexObject {

    private static final long serialVersionUID = -9141997950551633405L;
    /**
     * Click count returned by getNbOfClicks; it matches the three branches of actionWhenClick.
     */
    private static int nbOfClicks = 3;

    /**
     * The three clicked points are shared by the axes, segments and angle built from them, so
     * moving one of these objects affects every derived object that references it.
     */
    private BasicObjectPoint femoralHeadPoint;
    private BasicObjectPoint kneePoint;
    private BasicObjectPoint anklePoint;
    private BasicObjectLine femoralAxis;
    private BasicObjectLine tibialAxis;
    private BasicObjectLine axisExtension;
    private BasicObjectDirectedAngle deviationAngle;
    private BasicObjectDistance femoralAxisDistance;
    private BasicObjectDistance tibialAxisDistance;
    private BasicObjectCircle femoralHeadCircle;
    private BasicObjectSegment tibialPlateauSegment;
    private BasicObjectSegment tibioTalarSegment;

    private MoveGroup femoralHeadGroup = new MoveGroup(this);
    private MoveGroup femoralAxisGroup = new MoveGroup(this);
    private MoveGroup kneeGroup = new MoveGroup(this);
    private MoveGroup tibialAxisGroup = new MoveGroup(this);
    private MoveGroup ankleGroup = new MoveGroup(this);
    private MoveGroup deviationAngleGroup = new MoveGroup(this);

    /**
     * Per-instance copy of the default ratio, so halving it in actionWhenClick changes only this
     * measurement and not instances made later by newComplexObject.
     */
    private double arcRadiusLengthRatio = ComplexObjectGoniometryParamsV2.ARC_RADIUS_LENGTH_RATIO;

    @Override
    protected ComplexObjectParams initialiseParams() {
        // getParams casts to this type, and it relies on this method and setParams being the only
        // sources of params.
        return new ComplexObjectGoniometryParamsV2();
    }

    @Override
    protected void actionWhenClick(MouseEvent me) {
        // Without a slice there is no image coordinate system to convert the click into, so the
        // click is ignored.
        if (currentImageSlice == null) {
            return;
        }

        ImagePoint clickedPoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

        // The first click picks the colour and arc size once for the whole figure, based on how
        // many goniometries the slice already paints.
        if (nbClicks == 1) {
            if (drawnGoniometryCount() > 1) {
                setColor(Color.GREEN.darker());
                // A smaller ratio draws this figure's angle arc at half the radius, for example
                // 0.4 becoming 0.2.
                arcRadiusLengthRatio = arcRadiusLengthRatio / 2d;
            } else {
                setColor(Color.YELLOW);
            }

            femoralHeadPoint = new BasicObjectPoint(clickedPoint, this);
            femoralHeadPoint.getParams().setPainted(true);
            addBasicObject(femoralHeadPoint, true);
        } else if (nbClicks == 2) {
            kneePoint = new BasicObjectPoint(clickedPoint, this);
            kneePoint.getParams().setPainted(true);
            addBasicObject(kneePoint, true);
        } else if (nbClicks == 3) {
            // The third click completes the inputs, so the composition is built here, before the
            // actions producer is set and the measure is recorded.
            anklePoint = new BasicObjectPoint(clickedPoint, this);
            anklePoint.getParams().setPainted(true);
            addBasicObject(anklePoint, true);
            createComposition();

            setBasicObjectsActionsProducer();
            recordMeasure("Goniometry");
        }
    }

    /**
     * Creates every derived object from the three points and then fills the move groups. The order
     * matters: the extension must exist before buildDeviationAngle reads its second extremity, and
     * groups are filled only once all objects exist.
     */
    private void createComposition() {
        femoralAxis = new BasicObjectLine(femoralHeadPoint, kneePoint, this);
        femoralAxis.finishLine();
        addBasicObject(femoralAxis, false, "normal/dotted");
        femoralAxisDistance = new BasicObjectDistance(femoralAxis, this);
        // Label visibility follows the params flag, which setAxisLengthVisible can change later.
        femoralAxisDistance.getParams().setVisible(isAxisLengthVisible());
        femoralAxisDistance.adaptLabelPosition();
        femoralAxisDistance.finishDistance();
        addBasicObject(femoralAxisDistance, false);
        tibialAxis = new BasicObjectLine(kneePoint, anklePoint, this);
        tibialAxis.finishLine();
        addBasicObject(tibialAxis, false);
        tibialAxisDistance = new BasicObjectDistance(tibialAxis, this);
        tibialAxisDistance.getParams().setVisible(isAxisLengthVisible());
        tibialAxisDistance.adaptLabelPosition();
        tibialAxisDistance.finishDistance();
        addBasicObject(tibialAxisDistance, false);

        // Forward extension goes past the knee, the femoral axis's second extremity, by a length
        // equal to the tibial axis length.
        buildAxisExtension(femoralAxis, true, tibialAxis);

        // Circle radius scales with the femoral axis length, so a longer femur on the image gives
        // a proportionally larger head circle.
        double pointCircleRadiusLength = ComplexObjectGoniometryParamsV2.POINT_CIRCLE_RADIUS_FEMUR_LENGTH_RATIO * femoralAxis.getLineLength();
        femoralHeadCircle = buildPointCircle(femoralHeadPoint, pointCircleRadiusLength);

        // Both end segments share one length, scaled from the summed lengths of the two axes.
        double pointSegmentLength = ComplexObjectGoniometryParamsV2.POINT_SEGMENT_LEG_LENGTH_RATIO * (femoralAxis.getLineLength() + tibialAxis.getLineLength());
        tibialPlateauSegment = buildEndOrthogonalSegment(femoralAxis, pointSegmentLength);
        tibioTalarSegment = buildEndOrthogonalSegment(tibialAxis, pointSegmentLength);

        buildDeviationAngle();

        // -- filling groups
        femoralHeadGroup.addMovedBasicObject(femoralHeadPoint);
        femoralHeadGroup.addMovedBasicObject(femoralHeadCircle);
        femoralHeadGroup.addIndependentBasicObject(femoralHeadCircle.getParams().getRadiusPoint());

        // Moved objects follow the group as a whole. Independent ones, such as the radius point,
        // segment ends and distance labels, are listed separately so the group can handle them on
        // their own.
        femoralAxisGroup.addMovedBasicObject(femoralAxis);
        femoralAxisGroup.addMovedBasicObject(axisExtension);
        femoralAxisGroup.addIndependentBasicObject(femoralHeadCircle.getParams().getRadiusPoint());
        // A segment can be null when the orthogonal line gives no two points, so only existing
        // segments are registered.
        if (tibialPlateauSegment != null) {
            femoralAxisGroup.addIndependentBasicObject(tibialPlateauSegment.getFirstExtremity());
            femoralAxisGroup.addIndependentBasicObject(tibialPlateauSegment.getSecondExtremity());
        }
        femoralAxisGroup.addIndependentBasicObject(femoralAxisDistance);
        femoralAxisGroup.addIndependentBasicObject(tibialAxisDistance);

        tibialAxisGroup.addMovedBasicObject(tibialAxis);
        if (tibioTalarSegment != null) {
            tibialAxisGroup.addIndependentBasicObject(tibioTalarSegment.getFirstExtremity());
            tibialAxisGroup.addIndependentBasicObject(tibioTalarSegment.getSecondExtremity());
        }

        // Both lines of the angle move with this group, while the angle itself and three of the
        // line extremities are registered as independent.
        deviationAngleGroup.addMovedBasicObject(deviationAngle.getStartLine());
        deviationAngleGroup.addMovedBasicObject(deviationAngle.getEndLine());
        deviationAngleGroup.addIndependentBasicObject(deviationAngle);
        deviationAngleGroup.addIndependentBasicObject(deviationAngle.getStartLine().getFirstExtremity());
        deviationAngleGroup.addIndependentBasicObject(deviationAngle.getStartLine().getSecondExtremity());
        deviationAngleGroup.addIndependentBasicObject(deviationAngle.getEndLine().getSecondExtremity());
    }

    /**
     * Builds a segment perpendicular to the line, centred on its second extremity and length long.
     * Returns null when the orthogonal line does not yield exactly two points. createComposition
     * then leaves the missing segment out of the groups.
     */
    private BasicObjectSegment buildEndOrthogonalSegment(BasicObjectLine basicObjectLine, double segmentLength) {
        BasicObjectSegment endOrthogonalSegment = null;
        // The orthogonal line passes through point2 of the image segment, the line's second
        // extremity, and the candidate ends are taken from it around that same point.
        LineSegment<ImagePoint> lineSegment = basicObjectLine.getImageLine();
        Line2D<ImagePoint> orthogonalLine = lineSegment.getLine().getOrthogonalLine(lineSegment.getPoint2());
        List<ImagePoint> orthogonalSegmentExtremities = orthogonalLine.getPointsAt(lineSegment.getPoint2(), segmentLength);

        if (orthogonalSegmentExtremities.size() == 2) {
            endOrthogonalSegment = new BasicObjectSegment(new BasicObjectPoint(orthogonalSegmentExtremities.get(0), this), new BasicObjectPoint(orthogonalSegmentExtremities.get(1), this), this);
            // The middle point is the existing knee or ankle object rather than a copy, so the
            // segment stays tied to that point.
            endOrthogonalSegment.setMiddlePoint(basicObjectLine.getSecondExtremity());
            endOrthogonalSegment.getParams().setSymmetricResizing(true);
            endOrthogonalSegment.getParams().setPaintMiddleSegment(false);
            endOrthogonalSegment.finishLine();
            // Priority 0, as for the axis extension.
            endOrthogonalSegment.getParams().setPriorityFactor(0d);
            addBasicObject(endOrthogonalSegment, false);
            // Only the two ends are registered as stand-alone points; the middle point is already
            // one of the clicked points.
            addBasicObject(endOrthogonalSegment.getFirstExtremity(), true);
            addBasicObject(endOrthogonalSegment.getSecondExtremity(), true);
        }
        return endOrthogonalSegment;
    }

    private BasicObjectCircle buildPointCircle(BasicObjectPoint center, double radiusLength) {
        // The radius point lies horizontally to the right of the centre, with both coordinates
        // truncated to int. A centre at (200.7, 50.2) with radius 30 gives (230, 50).
        BasicObjectPoint circleRadiusPoint = new BasicObjectPoint((int) (center.getParams().getImagePoint().getX() + radiusLength),
                (int) center.getParams().getImagePoint().getY(), this);
        addBasicObject(circleRadiusPoint, true);
        BasicObjectCircle pointCircle = new BasicObjectCircle(center, circleRadiusPoint, this);
        pointCircle.finishCircle();
        pointCircle.getParams().updateIntersectionPoint();
        center.setEnabled(true);
        // With the circle present, the centre point is given a shape that draws only a circle when
        // zoomed.
        center.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
        addBasicObject(pointCircle, false, "normal/hide");
        return pointCircle;
    }

    private void buildDeviationAngle() {
        // Built only once: later calls keep the existing angle, which stays valid because
        // buildAxisExtension updates the extension's extremity objects in place rather than
        // replacing them.
        if (deviationAngle == null) {
            deviationAngle = new BasicObjectDirectedAngle(axisExtension.getSecondExtremity(), kneePoint, anklePoint, arcRadiusLengthRatio, false, this);
            addBasicObject(deviationAngle, false, "normal/dotted");
        }
    }

    @Override
    public void updateElements() {
        // The base update runs first, so the extension is recomputed from the axis positions it
        // leaves behind.
        super.updateElements();
        buildAxisExtension(femoralAxis, true, tibialAxis);
    }

    /**
     * On the first call this creates the extension line. On later calls it only repositions the
     * existing line's two extremities without fitting, which keeps object identity for the
     * deviation angle and the femoral axis group that reference them.
     */
    private void buildAxisExtension(BasicObjectLine toBeExtendedAxis, boolean forwardsExtension, BasicObjectLine otherAxis) {
        boolean isUpdate = false;
        if (axisExtension != null) {
            isUpdate = true;
        }

        BasicObjectPoint extensionAxisStartPoint;
        BasicObjectPoint extensionAxisEndPoint;

        // -- in order to respect the direction of the starting line, one checks
        // which is the second extremity of the starting line
        if (forwardsExtension) {
            extensionAxisStartPoint = toBeExtendedAxis.getSecondExtremity();
        } else {
            extensionAxisStartPoint = toBeExtendedAxis.getFirstExtremity();
        }
        // The end point is a new object computed each call; on updates only its image coordinates
        // are copied onto the existing extremity.
        extensionAxisEndPoint = retrieveExtensionAxisPoint(toBeExtendedAxis, forwardsExtension, otherAxis);

        if (isUpdate) {
            axisExtension.getFirstExtremity().setImagePointWithoutFit(extensionAxisStartPoint.getParams().getImagePoint());
            axisExtension.getSecondExtremity().setImagePointWithoutFit(extensionAxisEndPoint.getParams().getImagePoint());
        } else {
            axisExtension = new BasicObjectLine(extensionAxisStartPoint, extensionAxisEndPoint, this);
            axisExtension.finishLine();
            axisExtension.getParams().setPriorityFactor(0d);
            addBasicObject(axisExtension, false, "normal/dotted");
        }
    }

    /**
     * Computes the point reached by continuing the axis past its end, in the axis direction, by
     * the other axis's length.
     */
    private static BasicObjectPoint retrieveExtensionAxisPoint(BasicObjectLine toBeExtendedAxis, boolean forwardsExtension, BasicObjectLine otherAxis) {
        // -- in order to respect the direction of the starting line, one checks
        // which is the first and which is the second point
        ImagePoint toBeExtendedAxisFirstExtremity;
        ImagePoint toBeExtendedAxisSecondExtremity;
        double expectedExtensionLength;
        if (forwardsExtension) {
            //--forward : from first point to second point, extended beyond the second point
            toBeExtendedAxisFirstExtremity = toBeExtendedAxis.getFirstExtremity().getParams().getImagePoint();
            toBeExtendedAxisSecondExtremity = toBeExtendedAxis.getSecondExtremity().getParams().getImagePoint();
        } else {
            //backwards : from second point to first point, extended beyond the first point
            toBeExtendedAxisFirstExtremity = toBeExtendedAxis.getSecondExtremity().getParams().getImagePoint();
            toBeExtendedAxisSecondExtremity = toBeExtendedAxis.getFirstExtremity().getParams().getImagePoint();
        }

        // Direction vector of the axis, oriented from the chosen start towards the chosen end.
        double toBeExtendedAxisDeltaX = toBeExtendedAxisSecondExtremity.getX() - toBeExtendedAxisFirstExtremity.getX();
        double toBeExtendedAxisDeltaY = toBeExtendedAxisSecondExtremity.getY() - toBeExtendedAxisFirstExtremity.getY();
        double toBeExtendedAxisLength = toBeExtendedAxis.getLineLength();
        expectedExtensionLength = otherAxis.getLineLength();
        // The direction is normalised by the axis length and scaled to the other axis's length.
        // For example, a femoral axis from (100,100) to (100,400) with length 300 and a tibial
        // axis of length 200 gives deltas (0,200), so the end lands at (100,600).
        double extensionAxisDeltaX = expectedExtensionLength * (toBeExtendedAxisDeltaX / toBeExtendedAxisLength);
        double extensionAxisDeltaY = expectedExtensionLength * (toBeExtendedAxisDeltaY / toBeExtendedAxisLength);
        // -- BUT SOMETIMES deltaY is different than 0 at the pixel level, although the two points have
        // -- the same Y pixel number (so the same SCREEN y in the WYSIWYG mode)!
        // A corrective algorithm takes into account this potential deviation
        ImagePoint extensionAxisImagePoint = new ImagePoint(toBeExtendedAxisSecondExtremity.getX() + extensionAxisDeltaX, toBeExtendedAxisSecondExtremity.getY() + extensionAxisDeltaY);
        BasicObjectPoint extensionAxisBasicObjectPoint = new BasicObjectPoint(extensionAxisImagePoint, toBeExtendedAxis.getComplexObject());

        // The forced coordinate is passed as null so the helper decides itself which coordinate,
        // if any, to correct.
        extensionAxisBasicObjectPoint = fixExtensionPotentialDeviation(extensionAxisBasicObjectPoint, extensionAxisImagePoint,
                null, toBeExtendedAxisSecondExtremity, toBeExtendedAxisDeltaX, toBeExtendedAxisDeltaY);
        return extensionAxisBasicObjectPoint;
    }

    private enum PointCoordinate {
        X,
        Y
    }

    /**
     * Rebuilds the point so that it lies exactly on the reference direction from referencePoint,
     * keeping the coordinate whose rounded value drifted. It is then re-checked once on Y when X
     * was forced.
     */
    private static BasicObjectPoint fixExtensionPotentialDeviation(BasicObjectPoint effectivePoint, ImagePoint expectedValue, PointCoordinate forcedCoordinate, ImagePoint referencePoint, double referenceDeltaX, double referenceDeltaY) {
        ImagePoint effectiveValue = effectivePoint.getParams().getImagePoint();
        // X is checked first, and Y only when X agrees. The comparison uses rounded pixel values,
        // so sub-pixel differences do not trigger a correction.
        if (forcedCoordinate == null) {
            int expectedX = (int) Math.round(expectedValue.getX());
            int effectiveX = (int) Math.round(effectiveValue.getX());
            if (expectedX != effectiveX) {
                forcedCoordinate = PointCoordinate.X;
            } else {
                int expectedY = (int) Math.round(expectedValue.getY());
                int effectiveY = (int) Math.round(effectiveValue.getY());
                if (expectedY != effectiveY) {
                    forcedCoordinate = PointCoordinate.Y;
                }
            }
        }
        if (forcedCoordinate == null) {
            // Both rounded coordinates agree, so the point is returned unchanged.
            return effectivePoint;
        } else {
            double deltaX;
            double deltaY;
            if (forcedCoordinate == PointCoordinate.X) {
                // Keeps the stored X and derives Y from the reference slope. With reference
                // (100,100), deltas (30,40) and a stored X of 131: deltaX = 31 and deltaY = 31 ×
                // 40 / 30 ≈ 41.33.
                deltaX = effectiveValue.getX() - referencePoint.getX();
                deltaY = deltaX * (referenceDeltaY / referenceDeltaX);
            } else if (forcedCoordinate == PointCoordinate.Y) {
                // Keeps the stored Y and derives X from the inverse slope.
                deltaY = effectiveValue.getY() - referencePoint.getY();
                deltaX = deltaY * (referenceDeltaX / referenceDeltaY);
            } else {
                throw new IllegalArgumentException("Invalid forced coordinate");
            }
            expectedValue = new ImagePoint(referencePoint.getX() + deltaX, referencePoint.getY() + deltaY);
            // A new point object is created rather than moving the old one, so the caller must use
            // the returned point.
            effectivePoint = new BasicObjectPoint(expectedValue, effectivePoint.getComplexObject());

            // The recursive call passes Y as forced, so it skips detection, corrects once and does
            // not recurse further.
            if (forcedCoordinate == PointCoordinate.X) {
                //-- A FIX HAS BEEN DONE ON X, NOW VERIFYING AGAIN (ONLY FOR Y)
                effectivePoint = fixExtensionPotentialDeviation(effectivePoint, expectedValue, PointCoordinate.Y,
                        referencePoint, referenceDeltaX, referenceDeltaY);
            }
        }
        return effectivePoint;
    }

    public boolean isAxisLengthVisible() {
        return getParams().isAxisLengthVisible();
    }

    /**
     * Expects the composition to exist, since both distance objects are created only on the third
     * click. The label position is adapted before visibility is applied for each axis.
     */
    public void setAxisLengthVisible(boolean axisLengthVisible) {
        getParams().setAxisLengthVisible(axisLengthVisible);
        femoralAxisDistance.adaptLabelPosition();
        femoralAxisDistance.getParams().setVisible(isAxisLengthVisible());
        tibialAxisDistance.adaptLabelPosition();
        tibialAxisDistance.getParams().setVisible(isAxisLengthVisible());
    }

    /**
     * Counts painted objects of this class, subclasses included, on the current slice. A missing
     * slice or objects provider yields an empty list and a count of 0.
     */
    private int drawnGoniometryCount() {
        int count = 0;
        ImageLayerList.SliceObjectsProvider objectsProvider = currentImageSlice == null ? null : currentImageSlice.getObjectsProvider();
        List<ObjectOverlay> objectOverlays = objectsProvider == null ? new ArrayList<ObjectOverlay>()
                : objectsProvider.getObjectsToPaint(currentImageSlice);
        for (ObjectOverlay objectOverlay : objectOverlays) {
            if (objectOverlay instanceof ComplexObjectGoniometryV2) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void actionWhenMove(MouseEvent me) {
    	/* No need to implement this */
    }

    @Override
    protected void actionWhenDragged(MouseEvent me) {
    	/* No need to implement this */
    }

    @Override
    protected void actionWhenPressed(MouseEvent me) {
    	/* No need to implement this */
    }

    @Override
    protected void removeMoveGroups() {
        // Clears all six groups, including the ones that createComposition never fills.
        femoralHeadGroup.clearAll();
        femoralAxisGroup.clearAll();
        kneeGroup.clearAll();
        tibialAxisGroup.clearAll();
        ankleGroup.clearAll();
        deviationAngleGroup.clearAll();
    }

    @Override
    protected List<MoveGroup> getMoveGroups() {
        // A fresh list on each call, in a fixed order with the femoral axis group ahead of the
        // femoral head group.
        List<MoveGroup> moveGroups = new ArrayList<MoveGroup>();
        moveGroups.add(femoralAxisGroup);
        moveGroups.add(femoralHeadGroup);
        moveGroups.add(kneeGroup);
        moveGroups.add(tibialAxisGroup);
        moveGroups.add(ankleGroup);
        moveGroups.add(deviationAngleGroup);
        return moveGroups;
    }

    @Override
    protected int getNbOfClicks() {
        return ComplexObjectGoniometryV2.nbOfClicks;
    }

    @Override
    public ComplexObject newComplexObject() {
        return new ComplexObjectGoniometryV2();
    }

    @Override
    public List<Action> getActions() {
        // A fresh list on each call: delete, delete all, change colour and toggle the axis length
        // labels.
        List<Action> actions = new ArrayList<Action>();
        actions.add(new ComplexObjectAction.ComplexObjectActionDelete(this));
        actions.add(new ComplexObjectAction.ComplexObjectActionDeleteAll(this));
        actions.add(new ComplexObjectAction.ComplexObjectActionChangeColor(this));
        actions.add(new ComplexObjectAction.ComplexObjectActionShowAxisLength(this));
        return actions;
    }

    @Override
    public ComplexObjectGoniometryParamsV2 getParams() {
        return (ComplexObjectGoniometryParamsV2) super.getParams();
    }

    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        // Params of any other type are ignored, which keeps the cast in getParams valid.
        if (complexObjectParams instanceof ComplexObjectGoniometryParamsV2) {
            super.setParams(complexObjectParams);
        }
    }
}
