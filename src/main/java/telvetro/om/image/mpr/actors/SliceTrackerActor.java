/*
 * Tracks one MPR slice inside another: on each paint it intersects the two slices' reslice axes,
 * maps that line to screen pixels and draws it in up to two segments that leave a square gap
 * around the focus point, plus optional orthogonal and MIP lines and short side ticks at the
 * border. Events from the tracked slice, the shared focus-point manager, the MIP parameters and
 * the displaying slice trigger a line refresh and repaint. A button-1 press calls initRotation,
 * which captures the start state, and the release calls finalizeRotation. Drags in between either
 * rotate the tracked slice's axes about this slice's normal or move the focus point, as picked by
 * getActorCursor from where the pointer lies on the line. The segment lists from the last paint
 * drive hit testing, cursor choice and the ticks.
 */
package telvetro.om.image.mpr.actors;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.actors.ISliceActorWithWheelListener;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprMipParams;
import telvetro.om.image.mpr.events.AxesEvent;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.MprDisplayedImageChangedEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;
import telvetro.om.image.mpr.workspaces.MprDebug;

/**
 * Draws, in its slice, the line where a tracked slice intersects it, leaving
 * a gap around the focus point. This actor also allows the user to move or
 * rotate the tracked slice by dragging that line.
 */
public class SliceTrackerActor implements ISliceActor, ISliceActorWithWheelListener {

    /**
     * Pick radius in screen pixels: getScopePriority only claims the mouse when the pointer is
     * closer than this to a drawn segment.
     */
    private static int HANDLE_DISTANCE = 30;
    /**
     * Length in pixels of the tick drawn along the view border at each end of the main line.
     */
    private static int lineViewSize = 10;
    /**
     * The slice whose plane is traced as a line here, and whose axes or focus point a drag
     * changes.
     */
    protected MprImageWindowSlice imageToTrack;
    /**
     * Optional extra slice that is moved and rotated together with the tracked slice during drags.
     */
    protected MprImageWindowSlice slaveSlice;
    /**
     * The slice this actor paints into; it is set by setImageSlice and all screen and space
     * conversions go through it.
     */
    protected MprImageWindowSlice imageSlice;
    private IEventListener dicomImageListener;
    protected MprFocusPointManager focusPointManager;
    /**
     * True when no focus-point manager was given, so the focus point lives only in localFocusPoint
     * and moves never reach a shared manager.
     */
    private boolean hasFloatingFocusPoint = false;
    private VoxelPosition3D localFocusPoint = null;
    /**
     * Set by getActorCursor on each mouse move: true means a drag rotates the tracked slice, false
     * means it moves the focus point.
     */
    private boolean rotateDragMode = true;
    /**
     * Screen-space intersection line, recomputed on every paint and on each relevant event; it
     * keeps its last value when the intersection cannot be computed.
     */
    protected Line2D<ScreenPosition2D> line;
    private Rect2D<ScreenPosition2D> emptySpaceRect;
    private boolean isCurrent;
    private boolean visible = true;
    /**
     * Focus point in this slice's 2D space captured at press time; non-null exactly while a drag
     * is in progress, see isDragging.
     */
    private SpacePosition2D startFocusSpacePosition2D;
    private VoxelPosition3D startOrthogonalVector;
    protected VoxelResliceAxes startAxes;
    protected VoxelResliceAxes startSlaveAxes;
    protected VoxelPosition3D startSlaveOrigin;
    protected VoxelResliceAxes rotatedAxes;
    /**
     * Slope in degrees of the traced line in space at press time; rotation angles are measured
     * relative to it.
     */
    protected double startSlope;
    /**
     * Angle applied on the previous drag step, used to pick between equivalent angles 180 degrees
     * apart; null right after initRotation.
     */
    protected Double previousAngle;
    /**
     * True when the press was nearer the orthogonal line, so rotation follows the perpendicular of
     * the focus-to-mouse line.
     */
    private boolean isOrthogonalRotated = false;
    private boolean displayMipLines = true;
    protected final Color color;
    private Color colorMipLines = Color.BLUE;
    private Color colorOrthogonalLines = Color.RED;
    /**
     * Button of the last press, kept so drags can be accepted only when they started with button
     * 1; reset to 0 on release.
     */
    private int lastMouseButtonPressed = 0;
    private boolean draggable = true;
    private boolean isOrthogonalDisplayed = false;
    protected int lineWidth = 1;
    private int lineSelectedWidth = 3;
    /**
     * Segments of the main line drawn by the last paint; each segment's first point lies on the
     * view border.
     */
    protected List<LineSegment<ScreenPosition2D>> mainLineSegments;
    private List<LineSegment<ScreenPosition2D>> orthogonalLineSegments;
    private List<LineSegment<ScreenPosition2D>> mipLineSegments;
    private MouseMotionAdapter mouseMotionAdapter;
    private MouseAdapter mouseAdapter;
    private boolean displayOrientationIndicator = true;

    /**
     * Uses the slice's own focus-point manager, so the focus point is shared.
     */
    public SliceTrackerActor(MprImageWindowSlice image, Color color, Color colorMipLines) {
        this(image, image.getFocusPointManager(), null, color, colorMipLines);
    }

    /**
     * Uses a fixed local focus point with no manager, so moves stay local to this actor.
     */
    public SliceTrackerActor(MprImageWindowSlice image, VoxelPosition3D focusPoint, Color color, Color colorMipLines) {
        this(image, null, focusPoint, color, colorMipLines);
    }

    public SliceTrackerActor(MprImageWindowSlice image, MprFocusPointManager focusPointManager, VoxelPosition3D localFocusPoint, Color color, Color colorMipLines) {
        imageToTrack = image;

        this.focusPointManager = focusPointManager;
        this.localFocusPoint = localFocusPoint;
        hasFloatingFocusPoint = focusPointManager == null;

        this.color = color;
        this.colorMipLines = colorMipLines;

        // MIP lines are shown only when the application property enables them; it defaults to
        // false.
        displayMipLines = thisLorratecApplication.getBooleanProperty("mpr.displayMipLines", false);

        // One listener serves all sources; it redraws only for focus, axes, displayed-image and
        // MIP events, and only while the workspace shows axes or rotation adjustment is active. It
        // reads the slice set by setImageSlice.
        dicomImageListener  = new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (((event instanceof FocusPointEvent) || (event instanceof AxesEvent) || (event instanceof MprDisplayedImageChangedEvent) || (event instanceof MipEvent))
                        && (SliceTrackerActor.this.getImageSlice().getMprImageWindow().getWorkspace().isShowAxesSet() || SliceTrackerActor.this.getImageSlice().getMprImageWindow().getWorkspace().isRotationAdjustmentActive())) {
                    SliceTrackerActor.this.updateLine();
                    SliceTrackerActor.this.imageSlice.repaint();
                }
            }
        };
        // Registered on the tracked slice, the manager if any, and the MIP parameters; cleanMemory
        // removes it from the same sources.
        imageToTrack.getEventProducer().addEventListener(dicomImageListener);
        if (focusPointManager != null) {
            focusPointManager.addEventListener(dicomImageListener);
        }
        imageToTrack.getFilter().getParam().getMipParams().getEventProducer().addEventListener(dicomImageListener);

        // Motion events are always forwarded; onMouseMoved and onMouseDragged check isCurrent
        // themselves.
        mouseMotionAdapter = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                onMouseDragged(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                onMouseMoved(e);
            }
        };
        // Press and release reach the handlers only while this actor is current, so another
        // actor's press never starts a drag here.
        mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isCurrent) {
                    onMousePressed(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isCurrent) {
                    onMouseReleased(e);
                }
            }
        };
    }

    /**
     * Also listens to the displaying slice, so changes to its own axes refresh the traced line.
     */
    private void initialize() {
        imageSlice.getEventProducer().addEventListener(dicomImageListener);
    }

    /**
     * Recomputes the line on every paint and clears the gap rectangle, which computeLineSegments
     * rebuilds; nothing is drawn while hidden or when the line is missing or invalid.
     */
    @Override
    public void paint(Graphics g) {
        if (visible) {
            updateLine();
            emptySpaceRect = null;
            if ((line != null) && line.isValid()) {
                paintActor(g);
            }
        }
    }

    /**
     * When computeTrackerTracedLine returns null the previous screen line is kept.
     */
    protected void updateLine() {
        Line2D<SpacePosition2D> spaceLine = computeTrackerTracedLine(imageSlice, imageToTrack);
        if (spaceLine == null) {
            return;
        }
        line = imageSlice.computeScreenLine(spaceLine);
    }

    /**
     * The selected width marks the current actor. Stroke and a 0.6 alpha SRC_ATOP composite are
     * set on the given Graphics for the MIP lines and indicators and are not restored afterwards.
     */
    protected void paintActor(Graphics g) {
        SpacePosition3D origin = getSpaceFocusPoint();
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (isCurrent) {
            g2.setStroke(new BasicStroke(lineSelectedWidth));
        }
        else {
            g2.setStroke(new BasicStroke(lineWidth));
        }

        g2.setColor(color);
        mainLineSegments = paintLine(g2, line, origin);

        if (isOrthogonalDisplayed) {
            g2.setStroke(new BasicStroke(1));
            g2.setColor(colorOrthogonalLines);
            // The orthogonal line passes through the focus point's screen position and gets the
            // same gap around it.
            orthogonalLineSegments = paintLine(g2, line.getOrthogonalLine(imageSlice.computeScreenPosition(origin)), origin);
        }

        g2.setStroke(new BasicStroke(lineWidth));
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.6F));

        paintMipLines(g2);
        paintOrientationIndicators(g2);
    }

    /**
     * Fixed mid-level priority used to order this actor among the slice's actors.
     */
    @Override
    public double getPaintPriority() {
        return 0.5;
    }

    /**
     * Clears mipLineSegments first so no segments from a previous paint remain when MIP lines are
     * off or no extremities exist. Each MIP extremity plane is intersected with this slice and
     * drawn with the same gap around the focus point.
     */
    private void paintMipLines(Graphics g) {
        mipLineSegments = null;
        if (displayMipLines) {
            List<VoxelResliceAxes> mipExtremities =
                    imageToTrack.getFilter().getMipExtremities();
            if (mipExtremities != null) {
                g.setColor(colorMipLines);
                ((Graphics2D)g).setStroke(new BasicStroke(1));
                mipLineSegments = new ArrayList<>();
                for (VoxelResliceAxes axes : mipExtremities) {
                    Line2D<SpacePosition2D> line2D =
                        imageSlice.getVoxelResliceAxes().computeIntersection(axes);
                    Line2D<ScreenPosition2D> screenLine =
                            imageSlice.computeScreenLine(line2D);
                    List<LineSegment<ScreenPosition2D>> paintedLine =
                            paintLine(g, screenLine, getSpaceFocusPoint());
                    if (paintedLine != null) {
                        mipLineSegments.addAll(paintedLine);
                    }
                }
            }
        }
    }

    /**
     * Draws the line, leaving a gap around the origin, and returns the drawn segments.
     */
    protected List<LineSegment<ScreenPosition2D>> paintLine(Graphics g, Line2D<ScreenPosition2D> line, SpacePosition3D origin) {
        // Null when the line is invalid or does not cross the view bounds at exactly two points;
        // in that case nothing is drawn and null is returned.
        List<LineSegment<ScreenPosition2D>> lineSegments = computeLineSegments(line, origin);
        if (lineSegments != null) {
            for (LineSegment<ScreenPosition2D> segment : lineSegments) {
                segment.drawLine(g);
            }

        }
        return lineSegments;
    }

    /**
     * Draws a short tick at each border end of the main line, on the side toward which the tracked
     * slice's normal points. It is hidden while dragging.
     */
    protected void paintOrientationIndicators(Graphics g) {
        if (displayOrientationIndicator && !isDragging()) {
            Dimension size = imageSlice.getSize();
            ScreenPosition2D screenTopRight = new ScreenPosition2D(size.width - 1, size.height - 1);
            ScreenPosition2D screenBottomLeft = new ScreenPosition2D(0, 0);

            SpacePosition2D spaceTopRight = imageSlice.computeSpacePosition(screenTopRight);
            SpacePosition2D spaceBottomLeft = imageSlice.computeSpacePosition(screenBottomLeft);
            // Round trip from screen to space and back, so the corner coordinates compare exactly
            // with border points produced by the same conversions.
            ScreenPosition2D bl = imageSlice.computeScreenPosition(spaceBottomLeft);
            ScreenPosition2D tr = imageSlice.computeScreenPosition(spaceTopRight);

            if (mainLineSegments != null) {
                // Point 10 units along the tracked slice's z axis from its space origin, expressed
                // in this slice's space; its side of the line marks the normal direction.
                SpacePosition3D zAxePosition = imageSlice.computeSpacePosition3D(imageToTrack.computeVoxelPosition(new SpacePosition3D(0, 0, 10)));
                Line2D<SpacePosition2D> spaceLine = imageSlice.computeSpaceLine(line);
                // Evaluating a*x + b*y and comparing the result with d tells which side of the
                // line a point lies on.
                double zAxeD = spaceLine.getA() * zAxePosition.getX() + spaceLine.getB() * zAxePosition.getY();
                Iterator<LineSegment<ScreenPosition2D>> iter = mainLineSegments.iterator();
                List<ScreenPosition2D> externPoints = new ArrayList<ScreenPosition2D>();
                // Only the first two segments are read, and only their first points, which are the
                // line's border crossings.
                for (int i = 0; iter.hasNext() && i < 2; i++) {
                    externPoints.add(iter.next().getPoint1());
                }
                for (ScreenPosition2D intersect : externPoints) {
                    ScreenPosition2D[] possibleLineEnds;
                    // A crossing on the left or right border gets vertical ticks and one on the
                    // top or bottom border gets horizontal ones, so each tick runs along the
                    // border. For example, a crossing at (0, 150) gives candidate ends (0, 160)
                    // and (0, 140).
                    if ((intersect.getX() == bl.getX()) || (intersect.getX() == tr.getX())) {
                        possibleLineEnds = new ScreenPosition2D[] {
                            new ScreenPosition2D(intersect.getX(), intersect.getY() + lineViewSize),
                            new ScreenPosition2D(intersect.getX(), intersect.getY() - lineViewSize)
                        };
                    }
                    else {
                        possibleLineEnds = new ScreenPosition2D[] {
                            new ScreenPosition2D(intersect.getX() + lineViewSize, intersect.getY()),
                            new ScreenPosition2D(intersect.getX() - lineViewSize, intersect.getY())
                        };
                    }
                    for (ScreenPosition2D end : possibleLineEnds) {
                        SpacePosition2D pos = imageSlice.computeSpacePosition(end);
                        double d = spaceLine.getD();
                        double posD = spaceLine.getA() * pos.getX() + spaceLine.getB() * pos.getY();

                        // The first candidate end lying on the same side of the line as the z-axis
                        // point is drawn; a candidate on the line itself matches neither test.
                        if ((posD > d && zAxeD > d) || (posD < d && zAxeD < d)) {
                            g.setColor(color);
                            g.drawLine((int) intersect.getX(), (int) intersect.getY(), (int) end.getX(), (int) end.getY());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * View bounds run from (0,0) to (width-1, height-1). The gap side is 0 in MIP calibration
     * mode, 20 pixels while dragging, and otherwise a third of the view width or height.
     */
    private List<LineSegment<ScreenPosition2D>> computeLineSegments(Line2D<ScreenPosition2D> line, SpacePosition3D origin) {
        Dimension size = imageSlice.getSize();
        ScreenPosition2D screenTopRight = new ScreenPosition2D(size.width -1, size.height - 1);
        ScreenPosition2D screenBottomLeft = new ScreenPosition2D(0, 0);
        if (line.isValid()) {

            Rect2D bounds = new Rect2D<ScreenPosition2D>(screenBottomLeft, screenTopRight);

            List<ScreenPosition2D> intersections = bounds.computeIntersections(line);
            if (intersections.size() == 2) {
                ScreenPosition2D externPoint1 = intersections.get(0);
                ScreenPosition2D externPoint2 = intersections.get(1);

                Line2D<ScreenPosition2D> screenLine = new Line2D(externPoint1, externPoint2);
                Line2D<ScreenPosition2D> diagonal = new Line2D(screenBottomLeft, screenTopRight);

                // A line flatter than the view diagonal gets a gap a third of the width, otherwise
                // a third of the height. For example, in a 600x400 view the diagonal is about 34
                // degrees, so a 20-degree line gets 599/3, about 200 pixels.
                boolean isMoreHorizontal = Math.abs(diagonal.getSlopeInRadians()) > Math.abs(screenLine.getSlopeInRadians());
                double emptySpace;
                if (MprDebug.isMipCalibrationModeActive()) {
                    emptySpace = 0;
                } else if (isDragging()) {
                    emptySpace = 20;
                } else if (isMoreHorizontal) {
                    emptySpace = (screenTopRight.getX() - screenBottomLeft.getX()) / 3;
                } else {
                    emptySpace = (screenTopRight.getY() - screenBottomLeft.getY()) / 3;
                }
                ScreenPosition2D screenOrigin = imageSlice.computeScreenPosition(origin);

                // the empty square
                ScreenPosition2D bottomLeft = new ScreenPosition2D(screenOrigin.getX() - emptySpace / 2, screenOrigin.getY() - emptySpace / 2);
                ScreenPosition2D topRight = new ScreenPosition2D(screenOrigin.getX() + emptySpace / 2, screenOrigin.getY() + emptySpace / 2);
                emptySpaceRect = new Rect2D(bottomLeft, topRight);

                // The gap square centred on the focus point is stored in emptySpaceRect and cut
                // against the border-to-border line.
                List spaceIntersections = emptySpaceRect.computeIntersections(screenLine);

                // Two crossings with the gap square split the line into two segments, border to
                // gap edge, pairing the first border point with the first gap crossing.
                if (spaceIntersections.size() == 2) {
                    ScreenPosition2D middlePoint1 = (ScreenPosition2D) spaceIntersections.get(0);
                    ScreenPosition2D middlePoint2 = (ScreenPosition2D) spaceIntersections.get(1);

                    LineSegment drawnLineSegment1;
                    if (bounds.contains(middlePoint1)) {
                        drawnLineSegment1 = new LineSegment(externPoint1, middlePoint1);
                    } else {
                        // A gap edge outside the view gives a zero-length segment at the border
                        // point, so the result still has two entries whose first points are border
                        // crossings. computeDistanceToLineSegments ignores such a segment because
                        // it is 10 pixels or shorter.
                        drawnLineSegment1 = new LineSegment(externPoint1, externPoint1);
                    }
                    LineSegment drawnLineSegment2;
                    if (bounds.contains(middlePoint2)) {
                        drawnLineSegment2 = new LineSegment(externPoint2, middlePoint2);
                    } else {
                        drawnLineSegment2 = new LineSegment(externPoint2, externPoint2);
                    }
                    List result = new ArrayList();
                    result.add(drawnLineSegment1);
                    result.add(drawnLineSegment2);
                    return result;
                }

                // When the line misses the gap square, or only touches it, one segment spans
                // border to border.
                List result = new ArrayList();
                result.add(new LineSegment(externPoint1, externPoint2));
                return result;
            }
        }

        return null;
    }

    /**
     * @param imageToTrack the imageData of which we want to have the tracked
        position
     * @param thisImageData the imageData in which we want to trace the line
     * @return a line in the thisImageData coordinates system which traces the
        imageToTrack coordinates system, or an empty line when both slices
        are (almost) parallel
     */
    public static Line2D<SpacePosition2D> computeTrackerTracedLine(MprImageWindowSlice thisImageData, MprImageWindowSlice imageToTrack) {
        // Both axes are rounded before intersecting. Planes whose normals differ by under 5
        // degrees yield an all-zero line instead of a nearly parallel intersection.
        VoxelResliceAxes axes = imageToTrack.getVoxelResliceAxes().round();
        Line2D<SpacePosition2D> intersection = thisImageData.getVoxelResliceAxes().round().computeIntersection(axes);
        if (intersection != null) {
            // Mapping space points (0,0,0) and (0,0,1) to voxels and subtracting gives each
            // slice's normal direction in voxel coordinates.
            VoxelPosition3D thisOrigin = thisImageData.getVoxelResliceAxes().computeVoxelPosition(new SpacePosition3D(0, 0, 0));
            VoxelPosition3D thisOrthogonal = thisImageData.getVoxelResliceAxes().computeVoxelPosition(new SpacePosition3D(0, 0, 1)).minus(thisOrigin);
            VoxelPosition3D trackedOrigin = imageToTrack.getVoxelResliceAxes().computeVoxelPosition(new SpacePosition3D(0, 0, 0));
            VoxelPosition3D trackedOrthogonal = imageToTrack.getVoxelResliceAxes().computeVoxelPosition(new SpacePosition3D(0, 0, 1)).minus(trackedOrigin);

            double angle = Math.abs(thisOrthogonal.computeAngleInDegree(trackedOrthogonal));
            if (angle < 5) {
                // no intersection between imageToTrack and thisImageData
                return new Line2D<SpacePosition2D>(0,0,0);
            }
            return intersection;
        }
        else {
            // no intersection between imageToTrack and thisImageData
            return new Line2D<SpacePosition2D>(0,0,0);
        }
    }

    /**
     * The slice must be an MprImageWindowSlice; it also starts listening to that slice's events.
     */
    @Override
    public void setImageSlice(ImageSlice imageSlice) {
        this.imageSlice = (MprImageWindowSlice)imageSlice;
        initialize();
    }

    @Override
    public MouseMotionListener getMouseMotionListener() {
        return mouseMotionAdapter;
    }

    @Override
    public MouseListener getMouseListener() {
        return mouseAdapter;
    }

    public KeyListener getKeyListener() {
        return null;
    }

    /**
     * Adjusts MIP thickness only when MIP lines are shown, MIP is enabled and the scroll is
     * unit-based. For example, wheel rotation 1 with scroll amount 3 lowers the MIP size by 1.5;
     * the event is consumed so other wheel handlers skip it.
     */
    @Override
    public void onMouseWheelMoved(MouseWheelEvent e) {
        MprMipParams mipParams = imageToTrack.getFilter().getParam().getMipParams();
        if (displayMipLines && mipParams.isMipEnabled() && (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)) {
            mipParams.setMipSize(mipParams.getMipSize() - (((double)e.getWheelRotation()) / 2) * e.getScrollAmount());
            e.consume();
        }
    }

    /**
     * Sets rotateDragMode as a side effect, which decides what the next drag does. With one
     * segment, being nearer an end than the midpoint selects rotate. With two segments, being
     * nearer a border point than a gap edge selects rotate. It needs segments from a prior paint.
     */
    @Override
    public Cursor getActorCursor(MouseEvent e) {
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        double distance1, distance2;
        List lineSegments = getNearestLineSegments(screenPosition);
        if (lineSegments.size() == 1) {
            distance1 = Math.min(((LineSegment<ScreenPosition2D> ) lineSegments.get(0)).getPoint1().distance(screenPosition), ((LineSegment<ScreenPosition2D> ) lineSegments.get(0)).getPoint2().distance(screenPosition));
            ScreenPosition2D center = ((LineSegment<ScreenPosition2D> ) lineSegments.get(0)).getPoint1().plus(((LineSegment<ScreenPosition2D> ) lineSegments.get(0)).getPoint2()).divide(2);
            distance2 = center.distance(screenPosition);
        } else {
            distance1 = Math.min(((LineSegment<ScreenPosition2D> ) lineSegments.get(0)).getPoint1().distance(screenPosition), ((LineSegment<ScreenPosition2D> ) lineSegments.get(1)).getPoint1().distance(screenPosition));
            distance2 = Math.min(((LineSegment<ScreenPosition2D> ) lineSegments.get(0)).getPoint2().distance(screenPosition), ((LineSegment<ScreenPosition2D> ) lineSegments.get(1)).getPoint2().distance(screenPosition));
        }
        rotateDragMode = (distance1 < distance2);
        if (rotateDragMode) {
            return MprCursor.getRotateCursor(getCurrentOrientationLineAngle(e), e);
        } else {
            return MprCursor.getMoveCursor(line, e);
        }
    }

    /**
     * The orthogonal segments win only when they are strictly closer than the main ones; otherwise
     * the main segments are returned.
     */
    protected List getNearestLineSegments(ScreenPosition2D screenPosition) {
        List lineSegments;
        if ((orthogonalLineSegments != null) && (computeDistanceToLineSegments(screenPosition, mainLineSegments) > computeDistanceToLineSegments(screenPosition, orthogonalLineSegments))) {
            lineSegments = orthogonalLineSegments;
        } else {
            lineSegments = mainLineSegments;
        }
        return lineSegments;
    }

    /**
     * All segments of a list lie on one line, so the first segment's line stands for the whole
     * list.
     */
    protected Line2D getNearestLine(ScreenPosition2D screenPosition) {
        return ((LineSegment<ScreenPosition2D> )getNearestLineSegments(screenPosition).get(0)).getLine();
    }

    /**
     * Returns 0 when nothing is drawn, the actor is hidden or it is not draggable, and 1 during a
     * drag so the drag keeps the mouse. Otherwise it returns 0.8 - distance/30 within 30 pixels;
     * for example 6 pixels gives 0.6, and beyond 24 pixels the value goes slightly negative.
     */
    @Override
    public double getScopePriority(MouseEvent e) {
        if (line == null || imageSlice == null || mainLineSegments == null || mainLineSegments.isEmpty()) {
            return 0;
        }
        if (!visible) {
            return 0;
        }
        if (!isDraggable()) {
            return 0;
        }
        if (isDragging()) {
            return 1;
        }
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        List lineSegments = new ArrayList();
        lineSegments.addAll(mainLineSegments);
        if (isOrthogonalDisplayed && orthogonalLineSegments != null) {
            lineSegments.addAll(orthogonalLineSegments);
        }
        double distance = computeDistanceToLineSegments(screenPosition, lineSegments);
        if (distance < HANDLE_DISTANCE) {
            return 0.8 - (distance / HANDLE_DISTANCE);
        }
        return 0;
    }

    /**
     * Segments that are invalid or 10 pixels or shorter are skipped; if none remain the result is
     * Double.MAX_VALUE, which is never within the pick radius.
     */
    public static double computeDistanceToLineSegments(ScreenPosition2D position, List lineSegments) {
        double distance = Double.MAX_VALUE;
        for (Object item : lineSegments) {
            LineSegment<ScreenPosition2D> lineSegment = (LineSegment<ScreenPosition2D>) item;
            if (lineSegment.isValid() && (lineSegment.getPoint1().computeDistanceTo(lineSegment.getPoint2()) > 10) ) {
                distance = Math.min(distance, position.computeDistanceTo(lineSegment));
            }
        }
        return distance;
    }

    /**
     * Repaints only on a real change, so the line switches between normal and selected width.
     */
    @Override
    public void setCurrent(boolean current) {
        if (isCurrent != current) {
            isCurrent = current;
            imageSlice.repaint();
        }
    }

    @Override
    public boolean isCurrent() {
        return isCurrent;
    }

    /**
     * Replaces the cursor only when it differs, picking rotate or move shape from the pointer
     * position.
     */
    private void onMouseMoved(MouseEvent e) {
        if (!isDraggable() ) {
            return;
        }
        if (isCurrent) {
            Cursor actorCursor = getActorCursor(e);
            if (imageSlice.getCursor() != actorCursor) {
                imageSlice.setCursor(actorCursor);
            }
        }
    }

    protected void onMouseDragged(MouseEvent e) {
        if (!isDraggable() ) {
            return;
        }
        if (e.isConsumed()) {
            return;
        }
        if (!isCurrent) {
            return;
        }
        // Only drags that began with a button-1 press act, and the press must have found a line;
        // consuming the event keeps other actors from also handling it.
        if ((line != null) && line.isValid() && (lastMouseButtonPressed == MouseEvent.BUTTON1)) {
            if (rotateDragMode) {
                onMouseDraggedForRotate(e);
            } else {
                onMouseDraggedForMove(e);
            }
            e.consume();
        }
    }

    /**
     * Moves the origin (i.e. the center of the blank gap)
     */
    protected void onMouseDraggedForMove(MouseEvent e) {
        // The mouse is projected onto the perpendicular through the current focus point, so the
        // tracked line slides sideways without turning.
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        Line2D line = getNearestLine(screenPosition);
        ScreenPosition2D screenOrigin = getScreenFocusPoint();
        Point3D newScreenOrigin = screenPosition.computeNearestPoint(line.getOrthogonalLine(screenOrigin));
        VoxelPosition3D newOrigin = imageSlice.computeVoxelPosition((ScreenPosition2D)newScreenOrigin);
        // A floating focus point changes only here; otherwise the window adjusts the shared focus
        // point through the manager.
        if (hasFloatingFocusPoint) {
            PixelPosition3D pixelPosition3D = imageToTrack.getMprImageWindow().getCurrentVoxelData().computePixelPosition(newOrigin).roundInt();
            imageToTrack.getMprImageWindow().getCurrentVoxelData().computeVoxelPosition(pixelPosition3D);
            localFocusPoint = newOrigin;
        }
        else {
            imageToTrack.getMprImageWindow().setAndAjustFocusPoint(focusPointManager, newOrigin, true);
        }
        if (slaveSlice != null) {
            slaveSlice.getVoxelResliceAxes().setOrigin(newOrigin);
        }
    }

    /**
     * Rotates the tracked slice's axes following the dragged line
     */
    protected void onMouseDraggedForRotate(MouseEvent e) {
        // The angle is the change in space slope of the line from the press-time focus point to
        // the mouse.
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
        Line2D<ScreenPosition2D> newLine =
            new Line2D(imageSlice.computeScreenPosition(startFocusSpacePosition2D), screenPosition);
        if (isOrthogonalRotated) {
            newLine = newLine.getOrthogonalLine(screenPosition);
        }
        double newSlope = imageSlice.computeSpaceLine(newLine).getSlopeInDegrees();
        double slope = newSlope - startSlope;
        double angle = slope;

        // use the equivalent angle (+/-180°) closest to the previous one to avoid jumps
        if (previousAngle == null) {
            previousAngle = 0.0;
        }
        double anglePlus180 = angle + 180;
        double angleMinus180 = angle - 180;
        double diff = Math.abs(GeometryTools.getMinimumDegreeAngle(angle - previousAngle));
        double diffWithAnglePlus180 = Math.abs(GeometryTools.getMinimumDegreeAngle(anglePlus180 - previousAngle));
        if (diffWithAnglePlus180 < diff) {
            angle = anglePlus180;
        } else {
            double diffWithAngleMinus180 = Math.abs(GeometryTools.getMinimumDegreeAngle(angleMinus180 - previousAngle));
            if (diffWithAngleMinus180 < diff) {
                angle = angleMinus180;
            }
        }

        // Always rotates the press-time axes about this slice's normal, so steps do not accumulate
        // error; the true flag marks the change as in progress, and finalizeRotation commits with
        // false.
        rotatedAxes = startAxes.rotateInDegrees(startOrthogonalVector, angle);
        imageToTrack.setVoxelResliceAxes(rotatedAxes, true);
        previousAngle = angle;

        if (slaveSlice != null) {
            // The slave turns by the same angle about the axis through the tracked slice's start
            // origin along the same normal.
            VoxelResliceAxes rotatedSlaveAxes =
                startSlaveAxes.rotateInDegrees(startAxes.getOrigin(), startOrthogonalVector.plus(startAxes.getOrigin()), angle);
            slaveSlice.setVoxelResliceAxes(rotatedSlaveAxes, true);
        }

        imageSlice.setCursor(MprCursor.getRotateCursor(getCurrentOrientationLineAngle(e), e));
    }

    /**
     * Claims button-1 presses and drags that follow a button-1 press, and only while current.
     */
    public boolean isEventTreated(MouseEvent e) {
         return isCurrent && ((e.getID() == MouseEvent.MOUSE_DRAGGED && lastMouseButtonPressed == MouseEvent.BUTTON1) ||
                             (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1));
    }

    /**
     * The button is recorded before the button-1 check so later drags with other buttons are
     * ignored. Setup runs for both move and rotate, since isDragging depends on it.
     */
    protected void onMousePressed(MouseEvent e) {
        if (!isDraggable() ) {
            return;
        }
        if (e.isConsumed()) {

            return;
        }
        if (line == null) {
            return;
        }
        lastMouseButtonPressed = e.getButton();
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        initRotation(e);
        e.consume();
    }

    /**
     * Captures everything drags measure from: start focus, start slope, rotation axis, and cloned
     * axes, so later axis changes do not alter the baseline. It turns on navigation mode and flags
     * the window as rotating until finalizeRotation.
     */
    protected void initRotation(MouseEvent e) {
        imageToTrack.getFilter().setNavigationMode(true);
        SpacePosition3D focusSpacePosition3D = getSpaceFocusPoint();
        startFocusSpacePosition2D = new SpacePosition2D(focusSpacePosition3D.getX(), focusSpacePosition3D.getY());

        updateLine();
        Line2D<ScreenPosition2D> startLine = line;

        startSlope = imageSlice.computeSpaceLine(startLine).getSlopeInDegrees();
        startOrthogonalVector = getRotationAxe();
        startAxes = imageToTrack.getVoxelResliceAxes().clone();

        if (slaveSlice != null) {
            startSlaveAxes = slaveSlice.getVoxelResliceAxes().clone();
            startSlaveOrigin = slaveSlice.getFocusPointManager().getFocusPoint();
        }

        if (e != null) {
            ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);
            // Compares list identity: true only when the orthogonal segment list was the one
            // nearest the press.
            isOrthogonalRotated = (getNearestLineSegments(screenPosition) == orthogonalLineSegments);
        }
        else {
            isOrthogonalRotated = false;
        }
        rotatedAxes = null;
        previousAngle = null;
        ((MprImageWindow) imageSlice.getImageSliceViewer()).setAxeRotating(true);
    }

    /**
     * Starts a rotation without a mouse event, with the main line as reference, and returns the
     * start slope in degrees; unfreeze ends it.
     */
    public double freeze() {
        initRotation(null);
        return startSlope;
    }

    public void unfreeze() {
        finalizeRotation();
    }

    private VoxelPosition3D getRotationAxe() {
        return imageSlice.getVoxelResliceAxes().getZAxe();
    }

    /**
     * Not gated by isCurrent or the button here; the adapter already forwards releases only while
     * current.
     */
    protected void onMouseReleased(MouseEvent e) {
        if (!isDraggable() ) {
            return;
        }
        if (e.isConsumed()) {
            return;
        }
        finalizeRotation();
        lastMouseButtonPressed = 0;
        imageSlice.repaint();
        e.consume();
    }

    /**
     * A rotation is committed with the false flag; the slave's current axes are re-set the same
     * way. Without a rotation, a managed focus point is re-applied with false, which covers the
     * end of a move. Clearing the start fields ends isDragging.
     */
    protected void finalizeRotation() {
        imageToTrack.getFilter().setNavigationMode(false);
        if (rotatedAxes != null) {
            imageToTrack.setVoxelResliceAxes(rotatedAxes, false);
            if (slaveSlice != null) {
                slaveSlice.setVoxelResliceAxes(slaveSlice.getVoxelResliceAxes(), false);
            }
        }
        else if (!hasFloatingFocusPoint) {
            imageToTrack.getMprImageWindow().setAndAjustFocusPoint(focusPointManager.getFocusPoint(), false);
        }

        startFocusSpacePosition2D = null;
        startOrthogonalVector = null;
        startAxes = null;
        rotatedAxes = null;
        ((MprImageWindow) imageSlice.getImageSliceViewer()).setAxeRotating(false);
    }

    /**
     * True from initRotation until finalizeRotation.
     */
    protected boolean isDragging() {
        return startFocusSpacePosition2D != null;
    }

    /**
     * Detaches the shared listener from every source it was added to and drops the tracked slice
     * and manager references.
     */
    @Override
    public void cleanMemory() {
        if (imageToTrack != null && dicomImageListener != null) {
            imageToTrack.getEventProducer().removeEventListener(dicomImageListener);
            if (imageToTrack.getFilter() != null && imageToTrack.getFilter().getParam() != null) {
                imageToTrack.getFilter().getParam().getMipParams().getEventProducer().removeEventListener(dicomImageListener);
            }
            imageToTrack = null;
        }
        if (imageSlice != null && dicomImageListener != null) {
            imageSlice.getEventProducer().removeEventListener(dicomImageListener);
        }
        if (focusPointManager != null) {
            focusPointManager.removeEventListener(dicomImageListener);
            focusPointManager = null;
        }
    }

    public void setDraggable(boolean draggableb) {
        draggable = draggableb;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isOrthogonalDisplayed() {
        return isOrthogonalDisplayed;
    }

    public void setOrthogonalDisplayed(boolean isOrthogonalDisplayed) {
        this.isOrthogonalDisplayed = isOrthogonalDisplayed;
    }

    public Color getColorOrthogonalLines() {
        return colorOrthogonalLines;
    }

    public void setColorOrthogonalLines(Color colorOrthogonalLines) {
        this.colorOrthogonalLines = colorOrthogonalLines;
    }

    @Override
    public void buildPopupMenu(JComponent menu, MouseEvent me) {
    }

    /**
     * Returns the screen angle in radians used to orient the rotate cursor. In orthogonal mode it
     * first turns by a quarter turn toward the mouse side. It then flips by pi so the angle points
     * from the mouse back toward the focus point; for example, a horizontal line with the mouse
     * right of the focus gives pi.
     */
    protected double getCurrentOrientationLineAngle(MouseEvent e) {
        Line2D<ScreenPosition2D> screenOrientationLine =
            calculateScreenOrientationLine(e);
        double angle = screenOrientationLine.getSlopeInRadians();
        ScreenPosition2D focusPoint = getScreenFocusPoint();
        if (isOrthogonalRotated) {
            // focusPoint must always be on the left, on the horizontal line in
            // order to have a correct dragging operation
            if (focusPoint.getX() < e.getX()) {
                angle -= Math.PI / 2;
            }
            else {
                angle += Math.PI / 2;
            }
        }
        if (focusPoint.getX() < e.getX()) {
            if (angle < Math.PI / 2 && angle > (-Math.PI / 2)) {
                angle += Math.PI;
            }
        }
        else {
            if (angle > Math.PI / 2 || angle < (-Math.PI / 2)) {
                angle -= Math.PI;
            }
        }
        return angle;
    }

    /**
     * Same construction as in onMouseDraggedForRotate, but from the current focus point instead of
     * the press-time one.
     */
    protected Line2D<ScreenPosition2D> calculateScreenOrientationLine(MouseEvent e) {
        ScreenPosition2D screenPosition = new ScreenPosition2D(imageSlice, e);

        SpacePosition3D focusSpacePosition3D = getSpaceFocusPoint();
        SpacePosition2D focusSpacePosition2D = new SpacePosition2D(focusSpacePosition3D.getX(), focusSpacePosition3D.getY());
        Line2D<ScreenPosition2D> newLine =
            new Line2D<>(imageSlice.computeScreenPosition(focusSpacePosition2D), screenPosition);
        if (isOrthogonalRotated) {
            newLine = newLine.getOrthogonalLine(screenPosition);
        }
        return newLine;
    }

    /**
     * A floating actor uses its local point; otherwise the manager's point is read, so the manager
     * must be set.
     */
    protected VoxelPosition3D getVoxelFocusPoint() {
        if (hasFloatingFocusPoint) {
            return localFocusPoint;
        }
        else {
            return focusPointManager.getFocusPoint();
        }
    }

    protected SpacePosition3D getSpaceFocusPoint() {
        return imageSlice.computeSpacePosition3D(getVoxelFocusPoint());
    }

    protected ScreenPosition2D getScreenFocusPoint() {
        return imageSlice.computeScreenPosition(getVoxelFocusPoint());
    }

    public MprImageWindowSlice getImageToTrack() {
        return imageToTrack;
    }

    public MprImageWindowSlice getImageSlice() {
        return imageSlice;
    }

    public MprImageWindowSlice getSlaveSlice() {
        return slaveSlice;
    }

    public void setSlaveSlice(MprImageWindowSlice slaveSlice) {
        this.slaveSlice = slaveSlice;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isOrientationIndicatorDisplayed() {
        return displayOrientationIndicator;
    }

    public void setOrientationIndicatorDisplayed(boolean display) {
        this.displayOrientationIndicator = display;
    }
}
