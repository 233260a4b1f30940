/*
 * Draws a perpendicular segment on a slice and lets the user drag it as a whole. A drag converts
 * the mouse position to image coordinates, limits the step so neither extremity is over-moved, and
 * fires a move event and a change event. Painting either recomputes the middle point as the
 * midpoint of the extremities or, once the middle point is adjusted, shifts both extremities so
 * the drawn line is centred on it. It then draws a short tick across the line at the middle point,
 * if the params ask for one.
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

public class  BasicObjectPerpendicularSegmentActor extends BasicObjectPerpendicularLineActor {
    // just 5 pixels for the screen part
    private static int lengthMiddleSegment = 10;
    /**
     * End points of the middle tick from the last paint: the places where a circle of radius
     * lengthMiddleSegment / 2 = 5 screen pixels around the middle point crosses the orthogonal
     * line, which gives a tick 10 pixels long.
     */
    private List<Point3D> intersectionPoints = new ArrayList<Point3D>();
    
    private final BasicObjectPerpendicularSegment relatedPerpendicularSegment;
    
    public BasicObjectPerpendicularSegmentActor(BasicObjectPerpendicularSegment relatedPerpendicularSegment,
            ImageSlice imageSlice) {
        super(relatedPerpendicularSegment, imageSlice);
        this.relatedPerpendicularSegment = relatedPerpendicularSegment;
        // Replaces the inherited drag handler. Events that are already consumed, or that arrive
        // while this actor is not current, are ignored, and a handled drag is consumed so no other
        // listener moves the object a second time.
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
                // we consume the event in order to avoid multiple handlings of the event
                e.consume();
            }
        };
    }

    @Override
    protected void onMouseDragged(MouseEvent e) {
        // The displacement is start minus current, in image coordinates: start (100,50) with the
        // mouse at (103,48) gives (-3,2). The start is then reset to the mouse position, so the
        // next drag event only sees its own step.
        ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject()
                .toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
        startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(
            new ScreenPoint(e.getX(), e.getY()), imageSlice);
        // test if the movement is too big such as to "over move" the first
        // or second extremities together
        List<ImagePoint> imagePoints = new ArrayList<ImagePoint>();
        // Both extremities are passed so that getMaxDisplacement can reduce the step when it would
        // push either of them too far.
        imagePoints.add(relatedPerpendicularSegment.getFirstExtremity().getParams().getImagePoint());
        imagePoints.add(relatedPerpendicularSegment.getSecondExtremity().getParams().getImagePoint());
        
        diffStartCurrent = relatedPerpendicularSegment.getMaxDisplacement(imagePoints, diffStartCurrent);
        
        relatedPerpendicularSegment.fireMoveEvent(e, diffStartCurrent, true);
        
        // Fired after the move, so listeners see the segment in its new position.
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedPerpendicularSegment));
    }
    
    /**
     * A basic object is painted if it must be displayed on this slice.
     */
    @Override
    public void paint(Graphics g, IRenderingStrategy s) {
        if (!displayedOnThisSlice()) {
            return;
        }
        // Without an adjusted middle point, the line is painted first and the middle point is then
        // set to half the sum of the extremities, ready for the tick drawn below.
        if (!relatedPerpendicularSegment.getParams().isAdjustedMiddlePoint()) {
            super.paint(g, s);
            ImagePoint circleCenterImagePoint = relatedPerpendicularSegment.getFirstExtremity().getParams()
                    .getImagePoint().plus(relatedPerpendicularSegment.getSecondExtremity().getParams().getImagePoint());
            relatedPerpendicularSegment.getMiddlePoint().getParams()
                    .setImagePoint(circleCenterImagePoint.divide(2.0));
        } else {
            // in symmetric mode with both extremities "FIXED",
            // try to avoid multiple updates
            if (relatedPerpendicularSegment.getParams().isSymmetricResizing() == true
                    && relatedPerpendicularSegment.getFirstExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED
                    && relatedPerpendicularSegment.getSecondExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED) {
                // Test if first and second point is updated by a resize
                // event
                ImagePoint imagePoint1 = getRelatedBasicObject().getComplexObject().toImagePoint(
                        (ScreenPoint) displayedLine.getPoint1(), imageSlice);
                // The previously displayed end points, converted back to image coordinates, are
                // passed to the two extremity change tests below.
                ImagePoint imagePoint2 = getRelatedBasicObject().getComplexObject().toImagePoint(
                        (ScreenPoint) displayedLine.getPoint2(), imageSlice);
                
                // line updated in symmetric resizing only if
                // exactly one extremity has changed
                if ((isFirstExtremityChanged(imagePoint1) == true && isSecondExtremityChanged(imagePoint2) == false)
                        || (isFirstExtremityChanged(imagePoint1) == false && isSecondExtremityChanged(imagePoint2) == true)) {
                    // An extra paint happens only when exactly one extremity changed; when both or
                    // neither changed, it is skipped.
                    super.paint(g, s);
                }
            }
            // The line is recomputed before its screen middle is read, and that middle is compared
            // with the stored middle point in whole pixels.
            adaptLine();
            // not change if already changed by the first point
            ScreenPoint middleScreenPoint = getRelatedBasicObject()
                    .getComplexObject().toScreenPoint(
                            relatedPerpendicularSegment.getMiddlePoint().getParams().getImagePoint(),
                            imageSlice);
            
            // If the drawn middle differs from the adjusted middle point, both extremities are
            // shifted by the same screen displacement so the line's centre lands on it. For
            // example, a drawn middle of (200,100) and a middle point at (205,98) move each
            // extremity by (5,-2).
            if ((int) getDisplayedLine().getMiddlePoint().getX() != (int) middleScreenPoint.getX()
                    || (int) getDisplayedLine().getMiddlePoint().getY() != (int) middleScreenPoint.getY()) {
                // update of the extremities
                ScreenPoint displacement = middleScreenPoint.minus((ScreenPoint) getDisplayedLine()
                        .getMiddlePoint());
                
                ScreenPoint firstExtremityScreenPoint = getRelatedBasicObject()
                        .getComplexObject().toScreenPoint(
                                relatedPerpendicularSegment.getFirstExtremity().getParams().getImagePoint(),
                                imageSlice);
                
                // The shift is applied in screen space, and the result is converted back to image
                // coordinates for storage.
                firstExtremityScreenPoint = firstExtremityScreenPoint.plus(displacement);
                relatedPerpendicularSegment.getFirstExtremity().getParams()
                        .setImagePoint(
                                getRelatedBasicObject().getComplexObject()
                                        .toImagePoint(firstExtremityScreenPoint, imageSlice));
                
                ScreenPoint secondExtremityScreenPoint = getRelatedBasicObject()
                        .getComplexObject().toScreenPoint(
                                relatedPerpendicularSegment.getSecondExtremity().getParams().getImagePoint(),
                                imageSlice);
                
                secondExtremityScreenPoint = secondExtremityScreenPoint.plus(displacement);
                relatedPerpendicularSegment.getSecondExtremity().getParams()
                        .setImagePoint(
                                getRelatedBasicObject().getComplexObject()
                                        .toImagePoint(secondExtremityScreenPoint, imageSlice));
                
                // The line is recomputed again so the final paint uses the shifted extremities.
                adaptLine();
            }
            // repaint
            // super.paint so that displayedLine has been set.
            
            super.paint(g, s);
        }
        
        // paint the middle segment
        if (relatedPerpendicularSegment.getParams().isPaintMiddleSegment()) {
            // prepare graphics
            Graphics2D g2 = (Graphics2D) g.create();
            // Settings are changed on a copy obtained from g.create, so the caller's Graphics
            // keeps its own colour and stroke.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(relatedPerpendicularSegment.getComplexObject().getColor());
            g2.setStroke(new BasicStroke(getWidthWithoutFocusDrawing()));
            // draw perpendicular segment
            ScreenPoint middleScreenPoint = getRelatedBasicObject()
                    .getComplexObject().toScreenPoint(
                            relatedPerpendicularSegment.getMiddlePoint().getParams().getImagePoint(),
                            imageSlice);
            
            // The tick lies on the line orthogonal to the displayed line through the middle point.
            // The circle's rim point sits lengthMiddleSegment / 2 = 5 pixels to the right of the
            // centre (integer division), giving a radius of 5.
            Line2D orthogonalLine = getDisplayedLine().getLine().getOrthogonalLine(middleScreenPoint);
            Circle<ScreenPoint> circle = new Circle<ScreenPoint>(middleScreenPoint,
                    new ScreenPoint(middleScreenPoint.getX() + lengthMiddleSegment / 2, middleScreenPoint.getY()));
            // The first two intersection points become the ends of the tick, so the tick is
            // centred on the middle point.
            intersectionPoints = circle.getCircle().getIntersectionPoints(orthogonalLine);
            // thicker stroke when focused:
            
            if (isCurrent) {
                // Focus only widens the stroke; the tick length stays the same.
                g2.setStroke(new BasicStroke(getWidthWhenFocusDrawing()));
            }
            // draw line thanks to intersections:
            g2.drawLine((int) intersectionPoints.get(0).getX(), (int) intersectionPoints.get(0).getY(), (int) intersectionPoints.get(1).getX(),
                    (int) intersectionPoints.get(1).getY());
        }
    }
}
