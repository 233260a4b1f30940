/*
 * Draws an image-object ellipse on one image slice and lets the user select it or drag it with the
 * mouse. The constructor links the actor to its ellipse and slice and builds the two mouse
 * listeners. A press records the start of a drag in image coordinates. Each drag event then moves
 * the ellipse by the distance since the previous event and fires a change event. Hit testing and
 * painting both use a screen-space ellipse rebuilt from the ellipse's center and axis points on
 * every call.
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
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.Ellipse2D;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Actor to deliver rendering for ellipses. A basic ellipse represents an
 * image object.
 */
public class BasicObjectEllipseActor extends BasicObjectActor {

    /**
     * Mouse motion listener to move the ellipse.
     */
    private MouseMotionAdapter mouseMotionAdapter;
    /**
     * Mouse listener for selection, popup menu and drag start.
     */
    private MouseAdapter mouseAdapter;
    /**
     * Start position of "mouseDragged" to calculate the change of position
     */
    private ImagePoint startFocusPosition2D;
    /**
     * Reference on basic object for this actor.
     */
    private final BasicObjectEllipse relatedEllipse;

    /**
     * Registers the inherited listener with this actor's event producer and adds the actor to the
     * slice's actor list, so the slice sees it as soon as it is constructed.
     */
    public BasicObjectEllipseActor(final BasicObjectEllipse relatedEllipse, ImageSlice imageSlice) {
        this.relatedEllipse = relatedEllipse;
        getEventProducer().addEventListener(this.basicObjectEventListener);
        setRelatedBasicObject(this.relatedEllipse);

        setImageSlice(imageSlice);
        this.imageSlice.getActorsList().addImageSliceActor(this);

        mouseMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging acts only on the current actor and on events no other listener has
                // consumed. Consuming the event keeps later listeners from moving another object
                // with the same drag.
                if (!e.isConsumed() && isCurrent) {
                    onMouseDragged(e);
                    e.consume();
                } else {
                    return;
                }
            }
        };
        mouseAdapter = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A plain click does nothing here; only a Ctrl-click on the current actor selects
                // the ellipse.
                if (isCurrent()) {
                    if (e.isControlDown()){
                        relatedEllipse.fireSelectEvent();
                        e.consume();
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }

                // AWT reports the popup trigger on press on some platforms and on release on
                // others, so both handlers check it.
                if (e.isPopupTrigger()) {
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                } else {
                    // The drag origin is stored in image coordinates, so the later differences do
                    // not depend on zoom or rotation.
                    startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
                }

            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }

                if (e.isPopupTrigger()) {
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                } else {
                    // A release that was not a popup trigger selects the ellipse, including the
                    // release that ends a drag.
                    getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(relatedEllipse));
                }
            }
        };
    }

    private void onMouseDragged(MouseEvent e) {
        // The displacement is start minus current, so its sign is the reverse of the mouse
        // movement: start (10,10) and current (13,10) give (-3,0).
        ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
        // The start is reset to the current position, so each drag event carries only the step
        // since the previous event, not the total since the press.
        startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        // Opposite points are recomputed first so that the five points passed to
        // getMaxDisplacement match the present center and axis points.
        relatedEllipse.getParams().updateOpposite();
        java.util.List<ImagePoint> imagePoints = new ArrayList<ImagePoint>();
        imagePoints.add(relatedEllipse.getParams().getCenterPoint().getParams().getImagePoint());
        imagePoints.add(relatedEllipse.getParams().getSemiMinorAxisPoint().getParams().getImagePoint());
        imagePoints.add(relatedEllipse.getParams().getSemiMajorAxisPoint().getParams().getImagePoint());
        imagePoints.add(relatedEllipse.getParams().getOppositeSemiMinorAxisPoint().getParams().getImagePoint());
        imagePoints.add(relatedEllipse.getParams().getOppositeSemiMajorAxisPoint().getParams().getImagePoint());
        // The raw step is replaced by the value getMaxDisplacement returns for the ellipse's five
        // points, and that value is what the move event carries.
        diffStartCurrent = relatedEllipse.getMaxDisplacement(imagePoints, diffStartCurrent);
        relatedEllipse.fireMoveEvent(e, diffStartCurrent, true);
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedEllipse));
    }

    @Override
    public MouseListener getMouseListener() {
        return mouseAdapter;
    }

    @Override
    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
    }

    @Override
    public double getScopePriority(MouseEvent e) {
        if (noPriority(e, relatedEllipse)) {
            return 0;
        }
        ScreenPoint mousePoint = new ScreenPoint(e.getPoint());
        Ellipse2D<ScreenPoint> thisEllipse = createDisplayedEllipse();
        // The test ellipse keeps the same center but each radius is HANDLE_DISTANCE / 2 smaller,
        // so a click on the band along the outline gives priority 0 here.
        Ellipse2D<ScreenPoint> insideEllipse = new Ellipse2D<ScreenPoint>(new ScreenPoint(thisEllipse.getCx(), thisEllipse.getCy()), thisEllipse.getA() - HANDLE_DISTANCE / 2, thisEllipse.getB() - HANDLE_DISTANCE / 2);
        if (insideEllipse.insidePoint(mousePoint)) {
            // Inside the reduced ellipse the priority is the ellipse's own priority factor;
            // everywhere else it is 0.
            return relatedEllipse.getParams().getPriorityFactor();
        }
        return 0.0;
    }

    /**
     * Converts the center, semi-minor and semi-major points to display coordinates and derives the
     * horizontal radius A and the vertical radius B from them. Values are truncated to int.
     */
    private Ellipse2D<ScreenPoint> createDisplayedEllipse() {
        // Returns null as long as the points of the ellipse are not set.
        if (relatedEllipse.getParams().getCenterPoint() == null || relatedEllipse.getParams().getSemiMajorAxisPoint() == null || relatedEllipse.getParams().getSemiMinorAxisPoint() == null) {
            return null;
        }
        Point2D.Double displayedCenter = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(
                relatedEllipse.getParams().getCenterPoint().getParams().getImagePoint().getX(),
                relatedEllipse.getParams().getCenterPoint().getParams().getImagePoint().getY(), getImageSlice());
        Point2D.Double displayedSemiMinorPoint = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(relatedEllipse.getParams().getSemiMinorAxisPoint().getParams().getImagePoint().getX(), relatedEllipse.getParams().getSemiMinorAxisPoint().getParams().getImagePoint().getY(), getImageSlice());
        Point2D.Double displayedSemiMajorPoint = getRelatedBasicObject().getComplexObject().computeDisplayPointWithComplexParams(relatedEllipse.getParams().getSemiMajorAxisPoint().getParams().getImagePoint().getX(), relatedEllipse.getParams().getSemiMajorAxisPoint().getParams().getImagePoint().getY(), getImageSlice());

        int rotationAngle = imageSlice.getSliceParam().computeRotationAngle();
        Ellipse2D<ScreenPoint> displayedEllipse;
        // At 90 or 270 degrees the axes swap on screen, so A is taken from the x offset of the
        // minor point and B from the y offset of the major point. At 0 degrees, center (100,50),
        // major (140,50) and minor (100,70) give A=40 and B=20.
        if ((rotationAngle % 360) == 90 || (rotationAngle % 360) == 270) {
            displayedEllipse = new Ellipse2D<ScreenPoint>(new ScreenPoint((int) displayedCenter.getX(), (int) displayedCenter.getY()), (int) Math.abs(displayedSemiMinorPoint.getX() - displayedCenter.getX()), (int) Math.abs(displayedSemiMajorPoint.getY() - displayedCenter.getY()));
        } else {
            displayedEllipse = new Ellipse2D<ScreenPoint>(new ScreenPoint((int) displayedCenter.getX(), (int) displayedCenter.getY()), (int) Math.abs(displayedSemiMajorPoint.getX() - displayedCenter.getX()), (int) Math.abs(displayedSemiMinorPoint.getY() - displayedCenter.getY()));
        }
        return displayedEllipse;
    }

    @Override
    public void paint(Graphics g, IRenderingStrategy strategy) {
        if (!displayedOnThisSlice()) {
            return;
        }

        // Null means the center or an axis point is not set yet, for example while the ellipse is
        // still being created, so nothing is drawn.
        Ellipse2D<ScreenPoint> displayedEllipse = createDisplayedEllipse();
        if (displayedEllipse == null) {
            return;
        }

        // A copy of the Graphics is used, so the hint, stroke and color changes below do not carry
        // over to the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        applyStrategy(g2, strategy);

        if (relatedEllipse.getComplexObject() != null
                && relatedEllipse.getComplexObject().isLargeThickness()) {
            // The cast expects the strategy to have left a BasicStroke in place; only the width
            // changes to 4 and the cap, join, miter and dash settings are kept.
            BasicStroke curStroke = (BasicStroke) g2.getStroke();
            g2.setStroke(new BasicStroke(
                    4,
                    curStroke.getEndCap(),
                    curStroke.getLineJoin(),
                    curStroke.getMiterLimit(),
                    curStroke.getDashArray(),
                    curStroke.getDashPhase()));
        }
        Color originalColor;
        switch (relatedEllipse.getParams().getMode()) {
            case NORMAL:
                originalColor = g2.getColor();
                // Alpha 128 of 255 makes the halo half transparent in a darker shade of the
                // strategy's color.
                Color backColor = new Color(originalColor.darker().getRed(), originalColor.darker().getGreen(), originalColor.darker().getBlue(), 128);
                g2.setColor(backColor);
                // The halo's bounding box extends 2 pixels beyond the outline on every side, so it
                // shows as a border around the line drawn next.
                g2.drawOval((int) (displayedEllipse.getCx() - displayedEllipse.getA()) - 2, (int) (displayedEllipse.getCy() - displayedEllipse.getB()) - 2, (int) (displayedEllipse.getA() * 2) + 4, (int) (displayedEllipse.getB() * 2) + 4);
                g2.setColor(originalColor);
                // drawOval takes a bounding box, so the top-left corner is the center minus the
                // radii and the size is twice the radii.
                g2.drawOval((int) (displayedEllipse.getCx() - displayedEllipse.getA()), (int) (displayedEllipse.getCy() - displayedEllipse.getB()), (int) (displayedEllipse.getA() * 2), (int) (displayedEllipse.getB() * 2));
                break;
            case ERASER:
                // The eraser is filled in the strategy's color unless the slice is in eraser
                // display mode, where eraserBurnedColor is used.
                if (imageSlice != null && imageSlice.isEraserDisplayMode()) {
                    g2.setColor(eraserBurnedColor);
                }
                g2.fillOval(
                        (int) (displayedEllipse.getCx() - displayedEllipse.getA()),
                        (int) (displayedEllipse.getCy() - displayedEllipse.getB()),
                        (int) (displayedEllipse.getA() * 2),
                        (int) (displayedEllipse.getB() * 2));
                break;
            case OUTSIDEHIDDEN:
                // The float ellipse keeps the same bounding box as the other modes but is passed
                // to ShapeInsideImage with the slice, and whatever shape that returns is filled
                // instead of the ellipse itself.
                Shape ellipse = new java.awt.geom.Ellipse2D.Float(
                        (float) (displayedEllipse.getCx() - displayedEllipse.getA()),
                        (float) (displayedEllipse.getCy() - displayedEllipse.getB()),
                        (float) displayedEllipse.getA() * 2,
                        (float) displayedEllipse.getB() * 2);

                ShapeInsideImage shapeInsideImage = new ShapeInsideImage(imageSlice, ellipse);
                g2.fill(shapeInsideImage.getResultShape());
                break;
        }
    }
}
