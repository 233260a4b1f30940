/*
 * Draws one line of a complex object on an image slice and turns mouse input on it into selection,
 * point insertion and dragging. The constructor projects both extremities from image to screen
 * coordinates into displayedLine and builds the mouse adapters, which callers obtain through
 * getMouseListener and getMouseMotionListener. A press records the image position under the
 * pointer. Each later drag turns the step since the previous event into an axis-locked, bounded
 * displacement and sends it out as move and change events. A release with no drag in between fires
 * a select event. Painting refreshes displayedLine through adaptLine and then draws either a
 * length-limited part of the line or the whole line over a darker offset shadow, while
 * getScopePriority returns a score that grows as the pointer nears the line.
 */
package lorratec.om.image.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

/**
 * This class is responsible of displaying line object and proces interaction on graphical
 * representation of line
 */
public class BasicObjectLineActor extends BasicObjectActor {

    /** Used to detect motion events with mouse on line*/
    protected MouseMotionAdapter mouseMotionAdapter;

    /** Used to detect classical events with mouse on line*/
    private MouseAdapter mouseAdapter;

    /** X2D used to update location on line moving */
    protected ImagePoint startFocusPosition2D;

    /**Related line in complex object. */
    private final BasicObjectLine relatedLine;

    /**Screen coordinates of the line to display*/
    protected LineSegment displayedLine;

    /**
     * Constructor of line.
     *
     * @param relatedLine = the line in the complex object.
     * @param imageSlice - the displaying slice
     */
    public BasicObjectLineActor(BasicObjectLine relatedLine, ImageSlice imageSlice) {
        // Delegates with true, so the actor registers itself in the slice's actor list.
        this(relatedLine, imageSlice, true);
    }

    /**
     * Constructor of line.
     *
     * @param relatedLine = the line in the complex object.
     * @param imageSlice - the displaying slice
     * @param addActorInImageSlice - true to add actor in image slice
     */
    public BasicObjectLineActor(BasicObjectLine relatedLine, ImageSlice imageSlice, boolean addActorInImageSlice) {
        // The line must be stored before anything else, because the listeners and adaptLine read
        // relatedLine.
        this.relatedLine = relatedLine;
        getEventProducer().addEventListener(basicObjectEventListener);
        setRelatedBasicObject(relatedLine);
        // setImageSlice is overridden to call adaptLine, but displayedLine is still null here, so
        // that call returns at once without touching the display.
        setImageSlice(imageSlice);//imageSlice used to set displayX2D

        if (addActorInImageSlice) {
            this.imageSlice.getActorsList().addImageSliceActor(this);
        }

        // Both extremities are projected by hand because adaptLine cannot run before displayedLine
        // exists. For an infinite line this first segment spans only the two extremities, and it
        // is widened to the image border on the first paint.
        Point2D.Double displayedPoint1 = getRelatedBasicObject().getComplexObject()
                .computeDisplayPointWithComplexParams(relatedLine.getFirstExtremity().getParams().getImagePoint().getX(),
                                                      relatedLine.getFirstExtremity().getParams().getImagePoint().getY(),
                                                      imageSlice);
        Point2D.Double displayedPoint2 = getRelatedBasicObject().getComplexObject()
                .computeDisplayPointWithComplexParams(relatedLine.getSecondExtremity().getParams().getImagePoint().getX(),
                                                      relatedLine.getSecondExtremity().getParams().getImagePoint().getY(),
                                                      imageSlice);
        displayedLine = new LineSegment(new ScreenPoint(displayedPoint1.getX(), displayedPoint1.getY()),
                                        new ScreenPoint(displayedPoint2.getX(), displayedPoint2.getY()));

        // isCurrent and isBeingDragged are not declared in this class, so they come from the
        // parent; the drag flag set here is what later tells mouseReleased not to treat the
        // gesture as a selection.
        mouseMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // If the event has been consumed by another
                // image slice, return immediately.
                if (e.isConsumed()) {
                    return;
                }

                if (!isCurrent) {
                    return;
                }

                // The flag is raised before onMouseDragged runs, so it is set even when the line
                // is not mobile and nothing moves; that release still fires no select event.
                isBeingDragged = true;
                onMouseDragged(e);
                e.consume();
            }
        };

        // Ctrl+click inserts a point, a press prepares a drag, and a release either opens a popup
        // or selects the line.
        mouseAdapter = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // If the event has been consumed by another
                // image slice, return immediately.
                if (e.isConsumed()) {
                    return;
                }
                // Only a Ctrl+click on the current actor does anything; a plain click is left
                // unconsumed for other listeners.
                if (isCurrent() && e.isControlDown()) {
                    BasicObjectLineActor.this.relatedLine.fireSelectEvent();
                    // A point is inserted only when the owning complex object is a continuous or
                    // polyline object and is enabled. The click is converted to image coordinates
                    // and passed together with this line, which marks the segment to split. For
                    // any other complex object the click only selects.
                    if ((relatedLine.getComplexObject() instanceof ComplexObjectContinuous) && relatedLine.getComplexObject()
                            .isEnabled()) {
                        ((ComplexObjectContinuous) relatedLine.getComplexObject()).addPoint(relatedLine, BasicObjectLineActor.this
                                    .getRelatedBasicObject().getComplexObject()
                                    .toImagePoint(new ScreenPoint(e.getX(), e.getY()), BasicObjectLineActor.this.getImageSlice()));
                    } else if ((relatedLine.getComplexObject() instanceof ComplexObjectPolyline) && relatedLine.getComplexObject()
                            .isEnabled()) {
                        ((ComplexObjectPolyline) relatedLine.getComplexObject()).addPoint(relatedLine, BasicObjectLineActor.this
                                    .getRelatedBasicObject().getComplexObject()
                                    .toImagePoint(new ScreenPoint(e.getX(), e.getY()), BasicObjectLineActor.this.getImageSlice()));
                    }
                    e.consume();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // If the event has been consumed by another
                // image slice, return immediately.
                if (e.isConsumed()) {
                    return;
                }
                // Swing reports the popup trigger on press on some platforms and on release on
                // others, so both handlers check it.
                if (e.isPopupTrigger()) {
                    e.consume();
                    BasicObjectLineActor.this.buildPopupMenu(new JPopupMenu(), e);
                    return;
                }
                BasicObjectLineActor.this.relatedLine.setMousePressed(true);
                // Starting point for incremental dragging; onMouseDragged replaces it on every
                // drag event.
                BasicObjectLineActor.this.startFocusPosition2D = BasicObjectLineActor.this
                        .getRelatedBasicObject().getComplexObject()
                        .toImagePoint(new ScreenPoint(e.getX(), e.getY()), BasicObjectLineActor.this.getImageSlice());
            }

            // A release both ends a drag and, when there was no drag, stands for a
            // click-selection.
            @Override
            public void mouseReleased(MouseEvent e) {
                // If the event has been consumed by another
                // image slice, return immediately.
                if (e.isConsumed()) {
                    //if a popup is displayed, we cannot be being dragged
                    BasicObjectLineActor.this.isBeingDragged = false;
                    // This early return leaves relatedLine's mouse-pressed flag as it was; only
                    // the drag flag is reset.
                    return;
                }

                BasicObjectLineActor.this.relatedLine.setMousePressed(false);

                if (e.isPopupTrigger()) {
                    e.consume();
                    BasicObjectLineActor.this.buildPopupMenu(new JPopupMenu(), e);
                    // Unlike the plain selection below, this select event carries an extra true
                    // argument.
                    BasicObjectLineActor.this.getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectLineActor.this.relatedLine, true));
                    return;
                }
                if (!BasicObjectLineActor.this.isBeingDragged) {
                    //if we are a dragging event, this is not a selection (selection mean release only)
                    BasicObjectLineActor.this.getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectLineActor.this.relatedLine));
                }
                // Cleared on every unconsumed path, so the next press and release pair starts as a
                // possible selection.
                BasicObjectLineActor.this.isBeingDragged = false;
            }
        };
    }

    /**
     * Handle event Drag
     * @param e
     */
    protected void onMouseDragged(MouseEvent e) {
        // Lines whose params are not mobile ignore drags entirely, though the event is still
        // consumed by the caller.
        if (!relatedLine.getParams().isMobile()) {
            //this line are not editable
            return;
        }
        //current location in X2D
        ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint
                (new ScreenPoint(e.getX(), e.getY()), imageSlice);
        //diff since last event for translation
        ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
        //set new start point for next event dragged
        startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint
                (new ScreenPoint(e.getX(), e.getY()), imageSlice);

        // The direction locks movement to one axis: VERTICAL drops the X component and HORIZONTAL
        // drops Y. For example, a step of (3, 2) becomes (0, 2) for a VERTICAL line and (3, 0) for
        // a HORIZONTAL one.
        if (relatedLine.getParams().getDirection() == BasicObjectLineParams.BasicObjectLineDirection.VERTICAL) {
            diffStartCurrent.setX(0.0);
        } else if (relatedLine.getParams().getDirection() == BasicObjectLineParams.BasicObjectLineDirection.HORIZONTAL) {
            diffStartCurrent.setY(0.0);
        }

        // Both extremities are handed to getMaxDisplacement, and its return value replaces the
        // candidate displacement, so the line can limit how far the pair may move.
        List<ImagePoint> imagePoints = new ArrayList<>();
        imagePoints.add(relatedLine.getFirstExtremity().getParams().getImagePoint());
        imagePoints.add(relatedLine.getSecondExtremity().getParams().getImagePoint());
        diffStartCurrent = relatedLine.getMaxDisplacement(imagePoints, diffStartCurrent);

        //propagate event to apply translation
        relatedLine.fireMoveEvent(e, diffStartCurrent, true);
        // The move event carries the displacement, and this change event then tells listeners that
        // the line was modified.
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedLine));
    }

    /**
     * Adapt bounds of line to adapt them with reference image.
     */
    public void adaptLine() {
        // Guards the call made by setImageSlice during construction, before displayedLine has been
        // created.
        if (displayedLine == null) {
            return;
        }
        Point2D.Double p1 = null;
        Point2D.Double p2 = null;

        // An infinite line is drawn between its two crossings with the image border, and a finite
        // line between its extremities.
        if (relatedLine.getParams().isInfiniteLine()) {
            //infinite line
            List<ImagePoint> intersections = relatedLine.getIntersectionsWithImageBorder();
            // Any count other than exactly two crossings leaves p1 and p2 null, so the previous
            // displayed segment is kept.
            if (intersections.size() == 2) {
                p1 = getRelatedBasicObject().getComplexObject()
                        .computeDisplayPointWithComplexParams(intersections.get(0).getX(),
                                                              intersections.get(0).getY(),
                                                              imageSlice);
                p2 = getRelatedBasicObject().getComplexObject()
                        .computeDisplayPointWithComplexParams(intersections.get(1).getX(),
                                                              intersections.get(1).getY(),
                                                              imageSlice);
            }
        } else {
            p1 = getRelatedBasicObject().getComplexObject()
                    .computeDisplayPointWithComplexParams(relatedLine.getFirstExtremity().getParams().getImagePoint().getX(),
                                                          relatedLine.getFirstExtremity().getParams().getImagePoint().getY(),
                                                          imageSlice);
            p2 = getRelatedBasicObject().getComplexObject()
                    .computeDisplayPointWithComplexParams(relatedLine.getSecondExtremity().getParams().getImagePoint().getX(),
                                                          relatedLine.getSecondExtremity().getParams().getImagePoint().getY(),
                                                          imageSlice);
        }
        //no intersection with the image border: keep the previous displayed line
        if (p1 == null || p2 == null) {
            return;
        }
        // The existing LineSegment is updated in place, so a reference obtained from
        // getDisplayedLine sees the new screen points.
        displayedLine.setPoint1(new ScreenPoint(p1.getX(), p1.getY()));
        displayedLine.setPoint2(new ScreenPoint(p2.getX(), p2.getY()));
    }

    @Override
    public void paint(Graphics g, IRenderingStrategy s) {
        if (relatedLine.getParams().isPainted() && displayedOnThisSlice()) {
            // Drawing happens on a copy of the graphics context, so the hints, composite, stroke
            // and colour set below do not leak to the caller's context.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            applyStrategy(g2, s);

            if (relatedLine.getParams().isAlphaEnabled()) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relatedLine.getParams().getAlpha()));
            }
            //compute display line thickness //TODO : WARNING IF X ZOOM DIFFERENT FROM Y ZOOM ??
            if (relatedLine.getParams().isSpecifiedThickness()) {
                // The thickness is held in image units and scaled by the horizontal zoom only; for
                // example, thickness 2 at zoom 1.5 gives a 3 pixel stroke. abs keeps the width
                // positive if the product is negative.
                ImagePoint imageThickness = new ImagePoint(relatedLine.getParams().getThickness(), 0.0);
                imageThickness = imageThickness.multiply(imageSlice.getZoomFactorX());
                g2.setStroke(new BasicStroke((float) Math.abs(imageThickness.getX())));
            }

            //specific stroke for complex objects that are too narrow
            if (relatedLine.getComplexObject() != null && relatedLine.getComplexObject().isLargeThickness()) {
                // Only the width is replaced with LARGE_THICKNESS; the cap, join, miter limit and
                // dash pattern of the current stroke are kept.
                BasicStroke curStroke = (BasicStroke) g2.getStroke();
                g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(),
                                             curStroke.getDashArray(), curStroke.getDashPhase()));
            }

            // Symmetric resizing applies only when both extremities are FIXED. It must run before
            // adaptLine, because displayedLine still holds the last drawn positions, which serve
            // as the before state.
            if (relatedLine.getParams().isSymmetricResizing()
                    && relatedLine.getFirstExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED
                    && relatedLine.getSecondExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED) {
                ImagePoint imagePoint1 = getRelatedBasicObject().getComplexObject().toImagePoint((ScreenPoint) displayedLine.getPoint1(), imageSlice);
                ImagePoint imagePoint2 = getRelatedBasicObject().getComplexObject().toImagePoint((ScreenPoint) displayedLine.getPoint2(), imageSlice);

                // If exactly one extremity moved, the other is moved by the opposite displacement,
                // which keeps the sum of the two points and so their midpoint. For example, first
                // moving from (10,10) to (12,10) shifts second from (20,10) to (18,10). If both or
                // neither moved, nothing changes.
                if (isFirstExtremityChanged(imagePoint1) && !isSecondExtremityChanged(imagePoint2)) {
                    ImagePoint displacement = relatedLine.getFirstExtremity().getParams().getImagePoint().minus(imagePoint1);
                    relatedLine.getSecondExtremity().getParams().setImagePoint(
                            relatedLine.getSecondExtremity().getParams().getImagePoint().minus(displacement));

                } else if (!isFirstExtremityChanged(imagePoint1) && isSecondExtremityChanged(imagePoint2)) {
                    ImagePoint displacement = relatedLine.getSecondExtremity().getParams().getImagePoint().minus(imagePoint2);
                    relatedLine.getFirstExtremity().getParams().setImagePoint(
                            relatedLine.getFirstExtremity().getParams().getImagePoint().minus(displacement));
                }
            }

            // Refreshes the screen segment from the extremities as they now stand, including any
            // symmetric correction made above.
            adaptLine();
            // With a specified length, only part of the line is drawn: from the displayed start
            // point out to radius length times factor from the first extremity, along the line
            // through both extremities.
            if (!relatedLine.getParams().isSymmetricResizing() && relatedLine.getParams().isSpecifiedLength()) {
                Line2D line = new Line2D<>(relatedLine.getFirstExtremity().getParams().getImagePoint(),
                                           relatedLine.getSecondExtremity().getParams().getImagePoint());
                double imageLineLength = relatedLine.getFirstExtremity().getParams().getImagePoint()
                        .computeDistanceTo(relatedLine.getSecondExtremity().getParams().getImagePoint())
                        * relatedLine.getParams().getDisplayedLineLengthFactor();

                // The circle is built from its centre and a point one radius to the right of it,
                // so its radius is imageLineLength.
                Circle imageCircle = new Circle<>(relatedLine.getFirstExtremity().getParams().getImagePoint(),
                                                  new ImagePoint(relatedLine.getFirstExtremity().getParams().getImagePoint().getX()
                                                          + imageLineLength, relatedLine.getFirstExtremity().getParams()
                                                          .getImagePoint().getY()));
                List<ImagePoint> intersectionPoints = imageCircle.getCircle().getIntersectionPoints(line);
                if (!intersectionPoints.isEmpty()) {
                    // Of two crossings, the one nearer the second extremity is kept, so the drawn
                    // part points toward it. For example, extremities (0,0) and (10,0) with factor
                    // 0.5 give radius 5 and crossings (5,0) and (-5,0), and (5,0) is chosen. With
                    // no crossing, nothing is drawn.
                    if (intersectionPoints.size() == 2) {
                        //determine which intersection points to use
                        if (relatedLine.getSecondExtremity().getParams().getImagePoint().computeDistanceTo(intersectionPoints.get(0))
                                < relatedLine.getSecondExtremity().getParams().getImagePoint().computeDistanceTo(intersectionPoints.get(1))) {
                            ScreenPoint displayedIntersection = getRelatedBasicObject().getComplexObject()
                                    .toScreenPoint(intersectionPoints.get(0), imageSlice);
                            g2.drawLine((int) displayedLine.getPoint1().getX(), (int) displayedLine.getPoint1().getY(),
                                        (int) displayedIntersection.getX(), (int) displayedIntersection.getY());
                        } else {
                            ScreenPoint displayedIntersection = getRelatedBasicObject().getComplexObject()
                                    .toScreenPoint(intersectionPoints.get(1), imageSlice);
                            g2.drawLine((int) displayedLine.getPoint1().getX(), (int) displayedLine.getPoint1().getY(),
                                        (int) displayedIntersection.getX(), (int) displayedIntersection.getY());
                        }
                    } else {
                        ScreenPoint displayedIntersection = getRelatedBasicObject().getComplexObject()
                                .toScreenPoint(intersectionPoints.get(0), imageSlice);
                        g2.drawLine((int) displayedLine.getPoint1().getX(), (int) displayedLine.getPoint1().getY(),
                                    (int) displayedIntersection.getX(), (int) displayedIntersection.getY());
                    }
                }
            } else {
                // The full line gets a shadow first: a darker copy of the current colour at alpha
                // 128, drawn 2 pixels to one side, with the real line painted over it.
                Color originalColor = g2.getColor();
                Color backColor = new Color(originalColor.darker().getRed(),
                                            originalColor.darker().getGreen(),
                                            originalColor.darker().getBlue(), 128);
                g2.setColor(backColor);
                // A slope steeper than 0.6 shifts the shadow 2 pixels right and stretches it 1
                // pixel at each end; otherwise it shifts 2 pixels down. A vertical line divides by
                // zero and gives infinity, which takes the first branch. A zero-length line gives
                // NaN, which fails the test and takes the second branch.
                if (Math.abs((displayedLine.getPoint2().getY() - displayedLine.getPoint1().getY())
                        /(displayedLine.getPoint2().getX() - displayedLine.getPoint1().getX())) > 0.6d) {
                    //nearly vertical line
                    g2.drawLine((int) displayedLine.getPoint1().getX() + 2, (int) displayedLine.getPoint1().getY() - 1,
                                (int) displayedLine.getPoint2().getX() + 2, (int) displayedLine.getPoint2().getY() + 1);
                } else {
                    //nearly horizontal line
                    g2.drawLine((int) displayedLine.getPoint1().getX(), (int) displayedLine.getPoint1().getY() + 2,
                                (int) displayedLine.getPoint2().getX(), (int) displayedLine.getPoint2().getY() + 2);
                }
                g2.setColor(originalColor);
                g2.drawLine((int) displayedLine.getPoint1().getX(), (int) displayedLine.getPoint1().getY(),
                            (int) displayedLine.getPoint2().getX(), (int) displayedLine.getPoint2().getY());
            }
        }
    }

    /**
     * Coordinates are truncated to int before comparing, so moves within one image unit can go
     * unnoticed. For example, 10.2 against 10.9 counts as unchanged, while 9.9 against 10.1 counts
     * as changed.
     */
    protected boolean isFirstExtremityChanged(ImagePoint imagePoint1) {
        return (int) imagePoint1.getX() != (int) relatedLine.getFirstExtremity().getParams().getImagePoint().getX()
                || (int) imagePoint1.getY() != (int) relatedLine.getFirstExtremity().getParams().getImagePoint().getY();
    }

    protected boolean isSecondExtremityChanged(ImagePoint imagePoint2) {
        return (int) imagePoint2.getX() != (int) relatedLine.getSecondExtremity().getParams().getImagePoint().getX()
                || (int) imagePoint2.getY() != (int) relatedLine.getSecondExtremity().getParams().getImagePoint().getY();
    }

    /**
     * Returns the adapter built in the constructor; this class never registers it on a component
     * itself.
     */
    @Override
    public MouseListener getMouseListener() {
        return mouseAdapter;
    }

    @Override
    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
    }

    /**
     * Returns 0 unless both extremities are FIXED and the pointer is within HANDLE_DISTANCE of the
     * line. Inside that range the score falls linearly from the full priority factor on the line
     * to 0 at the edge; at half the distance it is 0.5 times the factor.
     */
    @Override
    public double getScopePriority(MouseEvent e) {
        if (noPriority(e, relatedLine)) {
            return 0;
        } else if ((relatedLine.getFirstExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED)
                && (relatedLine.getSecondExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED)) {
            // The segment is rebuilt from the current extremities rather than read from the
            // displayedLine field, which this local variable shadows. An infinite line is
            // therefore measured against the line through the extremities, not against its
            // border-clipped display.
            Point2D.Double displayedPoint1 = getRelatedBasicObject().getComplexObject()
                    .computeDisplayPointWithComplexParams(relatedLine.getFirstExtremity().getParams().getImagePoint().getX(),
                                                          relatedLine.getFirstExtremity().getParams().getImagePoint().getY(),
                                                          imageSlice);
            Point2D.Double displayedPoint2 = getRelatedBasicObject().getComplexObject()
                    .computeDisplayPointWithComplexParams(relatedLine.getSecondExtremity().getParams().getImagePoint().getX(),
                                                          relatedLine.getSecondExtremity().getParams().getImagePoint().getY(),
                                                          imageSlice);
            LineSegment displayedLine = new LineSegment(new ScreenPoint(displayedPoint1.getX(), displayedPoint1.getY()),
                                                        new ScreenPoint(displayedPoint2.getX(), displayedPoint2.getY()));
            // An invalid segment scores 0 before any distance is computed.
            if (!displayedLine.isValid()) {
                return 0;
            }
            ScreenPoint screenPoint = new ScreenPoint(e.getPoint());
            double distance = 0d;
            if (relatedLine.getParams().isInfiniteLine()) {
                //distance from infinite line
                distance = screenPoint.computeDistanceTo(displayedLine.getLine());
            } else {
                //distance from segment defined by line
                distance = screenPoint.computeDistanceTo(displayedLine);
            }
            if (distance <= HANDLE_DISTANCE) {
                return (1d - (distance / HANDLE_DISTANCE))
                        * relatedLine.getParams().getPriorityFactor();
            } else {
                return 0d;
            }
        }
        return 0d;
    }

    @Override
    public void setImageSlice(ImageSlice imageSlice) {
        // After the parent stores the slice, the displayed segment is recomputed for that slice's
        // projection.
        super.setImageSlice(imageSlice);
        adaptLine();
    }

    public LineSegment getDisplayedLine() {
        return displayedLine;
    }
}
