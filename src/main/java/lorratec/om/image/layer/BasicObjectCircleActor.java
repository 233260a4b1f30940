/*
 * Draws one circle annotation on an image slice and turns mouse input into edits of that circle.
 * The actor keeps a screen-space copy of the circle, and adaptCircle rebuilds it from the center
 * and radius image points held in the circle's params before hit tests, hover edits and painting.
 * A press records the image position under the cursor, and each drag event moves the circle by a
 * clamped step from that position and then resets it. Hovering moves the radius handle. Every edit
 * repaints the complex object's slices and fires a change event through the inherited event
 * producer.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The inherited flags isCurrent, isBeingDragged and hasJustBeenDragged are read and reset by the
 * listeners below. The listeners act only once they are registered through getMouseListener and
 * getMouseMotionListener.
 */
public class BasicObjectCircleActor extends BasicObjectActor {
    private MouseMotionAdapter mouseMotionAdapter;
    private MouseAdapter mouseAdapter;
    //Starting point for mouse drag operation
    private ImagePoint startFocusPosition2D;
    /**
     * A screen-space mirror of the circle, which goes stale whenever the image points or the
     * slice's display mapping change.
     */
    private Circle displayedCircle;
    /**
     * The modelled circle, whose params are the source of truth and are edited in place by
     * hovering and dragging.
     */
    private final BasicObjectCircle relatedCircle;

    public BasicObjectCircleActor(BasicObjectCircle basicCircle, ImageSlice imageSlice) {
        super();
        this.relatedCircle = basicCircle;

        getEventProducer().addEventListener(basicObjectEventListener);
        setRelatedBasicObject(basicCircle);

        setImageSlice(imageSlice);
        // imageSlice here is the inherited field set on the line above.
        this.imageSlice.getActorsList().addImageSliceActor(this);

        // The radius point is a point on the border, not a length, so the displayed radius is
        // later taken as the distance between the two mapped points.
        Point2D.Double displayedCenter = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(
                basicCircle.getParams().getCenterPoint().getParams().getImagePoint().getX(),
                basicCircle.getParams().getCenterPoint().getParams().getImagePoint().getY(), imageSlice);
        Point2D.Double displayedRadius = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(
                basicCircle.getParams().getRadiusPoint().getParams().getImagePoint().getX(),
                basicCircle.getParams().getRadiusPoint().getParams().getImagePoint().getY(), imageSlice);

        this.displayedCircle = new Circle(new ScreenPoint(displayedCenter.getX(), displayedCenter.getY()),
                new ScreenPoint(displayedRadius.getX(), displayedRadius.getY()));

        mouseMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }

                onMouseMoved(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Only the current actor drags. isBeingDragged tells mouseReleased not to select,
                // and consuming the event stops later listeners from moving as well.
                if (e.isConsumed() == true || isCurrent == false) {
                    return;
                }

                isBeingDragged = true;
                onMouseDragged(e);
                e.consume();
            }
        };

        mouseAdapter = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isCurrent() && e.isControlDown()) {
                    relatedCircle.fireSelectEvent();
                    e.consume();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }

                // Both branches record the press position in image coordinates, because
                // onMouseDragged measures its first step from it. A popup trigger also opens the
                // menu and consumes the press.
                if (e.isPopupTrigger()) {
                    startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                } else {
                    startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
                }

            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isConsumed()) {
                    isBeingDragged = false;
                    return;
                }

                // hasJustBeenDragged stops a popup from opening right after a drag. A release that
                // ended no drag selects the circle instead.
                if (e.isPopupTrigger() && !hasJustBeenDragged) {
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                } else if (!isBeingDragged) {
                    getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(relatedCircle));
                }

                hasJustBeenDragged = false;

                // For ROI circles, every ImageSliceViewer known to the viewer manager repaints its
                // study slices, not only the slices of this complex object.
                if (relatedCircle.getParams().isWithRoi()) {
                    List<Viewer> viewers = ViewerManager.getViewerList();
                    for (Viewer viewer : viewers) {
                        if (viewer instanceof ImageSliceViewer) {
                            ((ImageSliceViewer) viewer).repaintMyDicomStudySlices();
                        }
                    }
                }
                isBeingDragged = false;
            }
        };

    }

    /**
     * Hover handler that keeps the radius handle where the cursor is. adaptCircle runs before the
     * lookup so the nearest point is taken on the current circle, and again after the change so
     * the display copy matches. The point is converted back to image coordinates for this slice
     * and stored without fitting. A null nearest point changes nothing.
     */
    private void onMouseMoved(MouseEvent e) {
        //only control the radius point
        if (relatedCircle.getParams().getRadiusPoint() != null) {
            adaptCircle();
            //get the nearest border point ON MOUSE e
            ScreenPoint nearestScreenPoint = (ScreenPoint) this.displayedCircle.getCircle().getNearestPoint(new ScreenPoint(e.getX(), e.getY()));
            if (nearestScreenPoint == null) {
                return;
            }
            //change the related Basic Object !---------------
            this.relatedCircle.getParams().getRadiusPoint().setImagePointWithoutFit(
                    getRelatedBasicObject().getComplexObject().toImagePoint(nearestScreenPoint, this.imageSlice));
            adaptCircle();
            this.relatedCircle.getComplexObject().repaintSlices();
            getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(getRelatedBasicObject()));
        }
    }

    /**
     * Moves the whole circle one incremental step. startFocusPosition2D is reset to the current
     * image position on every event, so each call uses only the movement since the previous event,
     * computed as start minus current. getMaxDisplacement then limits that step against the
     * circle's reference region points before fireMoveEvent applies it. A right-button drag sets
     * the flag that asks the move to carry other enhancement objects along.
     */
    private void onMouseDragged(MouseEvent e) {
        hasJustBeenDragged = true;
        boolean hasToMoveOtherEnhancementObject = false;
        if (SwingUtilities.isRightMouseButton(e)) {
            hasToMoveOtherEnhancementObject = true;
        }
        e.consume();
        //get current focus on display position
        ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        //build drag difference between first mouse pressed and now

        ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
        startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);

        List<ImagePoint> imagePoints = this.relatedCircle.getReferenceImagePointsForRegion();
        diffStartCurrent = this.relatedCircle.getMaxDisplacement(imagePoints, diffStartCurrent);

        startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);

        this.relatedCircle.fireMoveEvent(e, diffStartCurrent, true, hasToMoveOtherEnhancementObject);

        this.relatedCircle.getComplexObject().repaintSlices();

        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(getRelatedBasicObject()));
    }

    /**
     * Updates the display circle in place. It returns without effect while that circle is not
     * built yet.
     */
    public void adaptCircle() {
        if (displayedCircle == null) {
            return;
        }

        Point2D.Double displayedCenter = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(
                this.relatedCircle.getParams().getCenterPoint().getParams().getImagePoint().getX(),
                this.relatedCircle.getParams().getCenterPoint().getParams().getImagePoint().getY(), imageSlice);
        Point2D.Double displayedRadius = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(
                this.relatedCircle.getParams().getRadiusPoint().getParams().getImagePoint().getX(),
                this.relatedCircle.getParams().getRadiusPoint().getParams().getImagePoint().getY(), imageSlice);

        this.displayedCircle.setCenter(new ScreenPoint(displayedCenter.getX(), displayedCenter.getY()));
        this.displayedCircle.setRadius(new ScreenPoint(displayedRadius.getX(), displayedRadius.getY()));
    }

    @Override
    public MouseListener getMouseListener() {
        return mouseAdapter;
    }

    @Override
    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
    }

    /**
     * Scores how strongly this actor claims the event. Inside the inner edge of a band of width
     * HANDLE_DISTANCE around the border, it returns the circle's priority factor. Within the band
     * it snaps the radius handle and returns 0, and outside the circle it returns 0. Example: with
     * a displayed radius of 50 and half of HANDLE_DISTANCE under 30, a cursor 20 from the center
     * gets the factor, one at 50 falls in the band, and one at 80 gets 0.
     */
    @Override
    public double getScopePriority(MouseEvent e) {
        if (this.noPriority(e, this.relatedCircle)) {
            return 0;
        }

        ScreenPoint screenPoint = new ScreenPoint(e.getPoint());
        double distanceFromCenter = this.displayedCircle.getCenter().computeDistanceTo(screenPoint);
        double radius = this.displayedCircle.getCenter().computeDistanceTo(this.displayedCircle.getRadius());
        if ((distanceFromCenter >= (radius - (HANDLE_DISTANCE / 2))) && (distanceFromCenter <= (radius + (HANDLE_DISTANCE / 2)))) {

            //only control the radius point
            if (this.relatedCircle.getParams().getRadiusPoint() != null && this.displayedCircle.isValid()) {
                adaptCircle();
                //get the nearest border point ON MOUSE e
                ScreenPoint nearestScreenPoint = (ScreenPoint) this.displayedCircle.getCircle().getNearestPoint(screenPoint);

                //change the related Basic Object !---------------
                this.relatedCircle.getParams().getRadiusPoint().setImagePointWithoutFit(
                        getRelatedBasicObject().getComplexObject().toImagePoint(nearestScreenPoint, this.imageSlice));

                adaptCircle();
            }

            getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(this.relatedCircle));
            return 0;
        } else if (distanceFromCenter < (radius - (HANDLE_DISTANCE / 2))) {
            return this.relatedCircle.getParams().getPriorityFactor();
        } else {
            return 0;
        }

    }

    @Override
    public void paint(Graphics g, IRenderingStrategy s) {
        // When the circle is not shown on this slice, nothing is drawn and the display copy is not
        // refreshed.
        if (!displayedOnThisSlice()) {
            return;
        }

        adaptCircle();
        this.relatedCircle.adaptHorizontalDiameter();
        //Graphics drawing
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        applyStrategy(g2, s);

        // Only the width changes. Cap, join, miter limit and dash pattern come from the stroke the
        // strategy set, which must be a BasicStroke for this cast to succeed.
        if (this.relatedCircle.getComplexObject() != null && this.relatedCircle.getComplexObject().isLargeThickness()) {
            BasicStroke curStroke = (BasicStroke) g2.getStroke();
            g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(), curStroke.getDashArray(), curStroke.getDashPhase()));
        }

        Color originalColor = g2.getColor();
        // The halo colour is the strategy's colour darkened, with alpha 128 out of 255.
        Color backColor = new Color(originalColor.darker().getRed(), originalColor.darker().getGreen(), originalColor.darker().getBlue(), 128);
        g2.setColor(backColor);

        switch (this.relatedCircle.getParams().getMode()) {
            case NORMAL:
                /*
                 * Draw the circle.
                 */
                if (!this.relatedCircle.getParams().isHiddenCircle()) {
                    // A halo is drawn 2 pixels outside the circle on every side, then the circle
                    // itself goes on top in the original colour. For a center of (100,100) and
                    // radius 20, the halo box starts at 78 with size 44, and the circle box starts
                    // at 80 with size 40.
                    int radiusOffset = 2;
                    g2.drawOval(
                            (int) (this.displayedCircle.getCenter().getX() - this.displayedCircle.computeRadius() - radiusOffset),
                            (int) (this.displayedCircle.getCenter().getY() - this.displayedCircle.computeRadius()) - radiusOffset,
                            (int) (this.displayedCircle.computeRadius() * 2) + 2 * radiusOffset,
                            (int) (this.displayedCircle.computeRadius() * 2) + 2 * radiusOffset
                            );
                    g2.setColor(originalColor);
                    g2.drawOval(
                            (int) (this.displayedCircle.getCenter().getX() - this.displayedCircle.computeRadius()),
                            (int) (this.displayedCircle.getCenter().getY() - this.displayedCircle.computeRadius()),
                            (int) (this.displayedCircle.computeRadius() * 2),
                            (int) (this.displayedCircle.computeRadius() * 2)
                            );
                }
                break;
            case ERASER:
                // Eraser circles are filled solid, and in the slice's eraser display mode they use
                // eraserBurnedColor.
                if (imageSlice != null && imageSlice.isEraserDisplayMode()) {
                    g2.setColor(eraserBurnedColor);
                } else {
                    g2.setColor(originalColor);
                }
                g2.fillOval(
                        (int) (this.displayedCircle.getCenter().getX() - this.displayedCircle.computeRadius()),
                        (int) (this.displayedCircle.getCenter().getY() - this.displayedCircle.computeRadius()),
                        (int) (this.displayedCircle.computeRadius() * 2),
                        (int) (this.displayedCircle.computeRadius() * 2)
                        );
                break;

            case OUTSIDEHIDDEN:
                // The ellipse is one pixel smaller than the diameter in each direction. The shape
                // ShapeInsideImage derives from it and the slice is filled in the halo colour
                // still set on g2.
                final Shape circle = new Ellipse2D.Float(
                        (float) (this.displayedCircle.getCenter().getX() - this.displayedCircle.computeRadius()),
                        (float) (this.displayedCircle.getCenter().getY() - this.displayedCircle.computeRadius()),
                        (float) this.displayedCircle.computeRadius() * 2 - 1,
                        (float) this.displayedCircle.computeRadius() * 2 - 1
                        );
                ShapeInsideImage shapeInsideImage = new ShapeInsideImage(imageSlice, circle);

                g2.fill(shapeInsideImage.getResultShape());
                break;

            default:
                break;

        }

    }

    /**
     * This only sets the flag that gates dragging and ctrl-click selection; nothing is repainted.
     */
    @Override
    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

}
