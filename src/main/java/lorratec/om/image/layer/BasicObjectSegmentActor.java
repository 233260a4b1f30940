/*
 * Draws a segment on an image slice, lets the user drag it, and keeps its middle point and its two
 * extremities consistent. While the actor is current, each drag event is turned into an
 * image-space step from the previous drag position. The step is bounded by the segment for its two
 * extremity positions, then applied through the segment's move event. paint either recomputes the
 * middle from the extremities or shifts the extremities to follow the middle, depending on the
 * params. It then delegates to the line painting and can draw a short tick across the middle.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

public class BasicObjectSegmentActor extends BasicObjectLineActor {

    /**
     * Length in screen pixels of the middle tick: the tick's ends lie on a circle through a point
     * lengthMiddleSegment / 2 (integer division, 5) to the right of the middle.
     */
    private static int lengthMiddleSegment = 10;
    /**
     * Ends of the last drawn middle tick, replaced on every paint that draws it.
     */
    private List<Point3D> intersectionPoints = new ArrayList<Point3D>();

    public BasicObjectSegmentActor(final BasicObjectSegment relatedSegment, ImageSlice imageSlice) {
        super(relatedSegment, imageSlice);
        // Keeps the segment under its own type, so segment params and the middle point are
        // reachable without casts.
        this.relatedSegment = relatedSegment;

        // Replaces the inherited adapter: consumed events and non-current actors are ignored, and
        // the event is consumed after handling so later listeners that check isConsumed do not
        // move a second object for the same drag.
        mouseMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }

                if (!isCurrent) {
                    return;
                }

                onMouseDragged(e);

                e.consume();
            }
        };

    }
    private final BasicObjectSegment relatedSegment;

    @Override
    protected void onMouseDragged(MouseEvent e) {
        // compute displacement
        ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        // The step is previous minus current, so its sign is reversed: dragging from (10,10) to
        // (13,10) gives (-3,0).
        ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
        // Resets the reference to the current position, so the next event measures only its own
        // increment rather than the total since the press.
        startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        // max displacement
        List<ImagePoint> imagePoints = new ArrayList<ImagePoint>();
        imagePoints.add(relatedSegment.getFirstExtremity().getParams().getImagePoint());
        imagePoints.add(relatedSegment.getSecondExtremity().getParams().getImagePoint());
        // The step is limited by getMaxDisplacement for both extremity positions before anything
        // moves.
        diffStartCurrent = relatedSegment.getMaxDisplacement(imagePoints, diffStartCurrent);
        // displacement
        relatedSegment.fireMoveEvent(e, diffStartCurrent, true);
        // Fired after the move so listeners see the new positions.
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedSegment));
    }

    /**
     * Paints the segment only if it is displayed on this slice. When the
     * middle point is not adjusted, it is recomputed from the extremities;
     * otherwise the extremities are moved to follow the middle point. The
     * small orthogonal middle segment is drawn if enabled.
     *
     * @param g
     * @param s
     */
    @Override
    public void paint(Graphics g, IRenderingStrategy s) {
        if (!displayedOnThisSlice()) {
            return;
        }
        // Extremities drive the middle here: it is set to their average after painting, e.g. (0,0)
        // and (10,4) give (5,2).
        if (!(relatedSegment.getParams().isAdjustedMiddlePoint())) {
            super.paint(g, s);
            // update middle point
            ImagePoint extremitySum =
                    relatedSegment.getFirstExtremity().getParams().getImagePoint().
                    plus(
                    relatedSegment.getSecondExtremity().getParams().getImagePoint());
            relatedSegment.getMiddlePoint().getParams().setImagePoint(extremitySum.divide(2.0));
        } else {

            // With symmetric resizing and both extremities FIXED, a change to exactly one
            // displayed extremity is painted as is and returns early. That return skips both the
            // middle-point sync and the middle tick.
            if (relatedSegment.getParams().isSymmetricResizing())
                if (relatedSegment.getFirstExtremity().getParams().getStatus()
                        == BasicObjectPointParams.BasicObjectPointStatus.FIXED
                        && relatedSegment.getSecondExtremity().getParams().getStatus()
                        == BasicObjectPointParams.BasicObjectPointStatus.FIXED) {
                    ImagePoint imagePoint1 = getRelatedBasicObject().getComplexObject().
                            toImagePoint((ScreenPoint) displayedLine.getPoint1(), imageSlice);
                    ImagePoint imagePoint2 = getRelatedBasicObject().getComplexObject().
                            toImagePoint((ScreenPoint) displayedLine.getPoint2(), imageSlice);
                    if ((isFirstExtremityChanged(imagePoint1) && !isSecondExtremityChanged(imagePoint2))
                            || (!isFirstExtremityChanged(imagePoint1) && isSecondExtremityChanged(imagePoint2))) {
                        super.paint(g, s);
                        return;
                    }
                }
            // The displayed line is adapted before its middle is compared with the stored middle
            // point.
            adaptLine();

            ScreenPoint middleScreenPoint = getRelatedBasicObject().getComplexObject().
                    toScreenPoint(relatedSegment.getMiddlePoint().getParams().getImagePoint(), imageSlice);
            // Compares truncated pixel coordinates, so sub-pixel drift does not move anything:
            // 50.7 and 50.2 both become 50.
            if ((int) getDisplayedLine().getMiddlePoint().getX() != (int) middleScreenPoint.getX()
                    || (int) getDisplayedLine().getMiddlePoint().getY() != (int) middleScreenPoint.getY()) {
                // Both extremities are shifted in screen space by stored middle minus displayed
                // middle, then converted back, so the segment translates without a length change.
                // Example: middle from (50,20) to (55,22) gives a displacement of (5,2), and
                // (40,20) becomes (45,22).
                ScreenPoint displacement = middleScreenPoint.minus((ScreenPoint) getDisplayedLine().getMiddlePoint());
                ScreenPoint firstExtremityScreenPoint = getRelatedBasicObject().getComplexObject().
                        toScreenPoint(relatedSegment.getFirstExtremity().getParams().getImagePoint(), imageSlice);
                firstExtremityScreenPoint = firstExtremityScreenPoint.plus(displacement);
                relatedSegment.getFirstExtremity().getParams().setImagePoint(
                        getRelatedBasicObject().getComplexObject().
                        toImagePoint(firstExtremityScreenPoint, imageSlice));

                ScreenPoint secondExtremityScreenPoint = getRelatedBasicObject().getComplexObject().
                        toScreenPoint(relatedSegment.getSecondExtremity().getParams().getImagePoint(), imageSlice);
                secondExtremityScreenPoint = secondExtremityScreenPoint.plus(displacement);
                relatedSegment.getSecondExtremity().getParams().setImagePoint(
                        getRelatedBasicObject().getComplexObject().
                        toImagePoint(secondExtremityScreenPoint, imageSlice));
                // Adapted again so the line painted below and the tick use the moved extremities.
                adaptLine();
            }
            super.paint(g, s);
        }

        if (relatedSegment.getParams().isPaintMiddleSegment()) {
            // Works on a copy so the hint, color and stroke set here do not change the caller's
            // Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(relatedSegment.getComplexObject().getColor());
            g2.setStroke(new BasicStroke(getWidthWithoutFocusDrawing()));
            // The rendering strategy is optional; null leaves the settings above unchanged.
            if (s != null) {
                s.applyStrategy(g2, false);
            }


            ScreenPoint middleScreenPoint = getRelatedBasicObject().getComplexObject().
                    toScreenPoint(relatedSegment.getMiddlePoint().getParams().getImagePoint(), imageSlice);

            // The tick lies on the perpendicular through the middle, cut by the circle; with the
            // middle at (100,100) on a horizontal line it runs from (100,95) to (100,105).
            Line2D orthogonalLine = getDisplayedLine().getLine().getOrthogonalLine(middleScreenPoint);
            Circle circle = new Circle(
                    middleScreenPoint,
                    new ScreenPoint(
                    middleScreenPoint.getX() + lengthMiddleSegment / 2,
                    middleScreenPoint.getY()));
            intersectionPoints = circle.getCircle().getIntersectionPoints(orthogonalLine);

            // The current actor's tick is drawn with the wider focus stroke.
            if (isCurrent) {
                g2.setStroke(new BasicStroke(getWidthWhenFocusDrawing()));
            }

            g2.drawLine(
                    (int) intersectionPoints.get(0).getX(), (int) intersectionPoints.get(0).getY(),
                    (int) intersectionPoints.get(1).getX(), (int) intersectionPoints.get(1).getY());
        }

    }
}
