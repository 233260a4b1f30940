package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.DouglasPeuckerLineSimplifier;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import vtk.vtkCellArray;
import vtk.vtkCutter;
import vtk.vtkIdList;
import vtk.vtkPlane;
import vtk.vtkPoints;
import vtk.vtkPolyData;

public class BasicObjectVolumeMaskActor extends BasicObjectActor {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    /**
     * The Constant DEFAULT_POLYLINE_SIMPLIFICATION_TOLERANCE.
     */
    private static final double DEFAULT_POLYLINE_SIMPLIFICATION_TOLERANCE = 0.2;
    /**
     * a listener to mouse motion events
     */
    private MouseMotionAdapter mouseMotionAdapter;
    /**
     * a "classical" listener to MouseEvent
     */
    private MouseAdapter mouseAdapter;
    /**
     * The start focus position 2 d.
     */
    private ImagePoint startFocusPosition2D;
    /**
     * The related enhancement object for which this is a "visual".
     */
    private final BasicObjectVolumeMask relatedVolumeMask;
    /**
     * The polyline simplification tolerance for Douglas Peucker algorithm
     */
    private static double polylineSimplificationTolerance = DEFAULT_POLYLINE_SIMPLIFICATION_TOLERANCE;

    /**
     * Cached volume contour polygons
     */
    private List<List<ImagePoint>> lastPolygonPointList = null;

    /**
     * The last VoxelResliceAxes used.<br>
     * Used to check if current resliceAxes are the same or not.
     */
    VoxelResliceAxes lastVoxelResliceAxes = null;

    /**
     * The Class VtkSegment (temporary class for building polylines from lists of segments).
     */
    private static class VtkSegment {

        /**
         * The id1.
         */
        public int id1;

        /**
         * The id2.
         */
        public int id2;

        /**
         * Instantiates a new vtk segment.
         *
         * @param id1 the id1
         * @param id2 the id2
         */
        public VtkSegment(int id1, int id2) {
            this.id1 = id1;
            this.id2 = id2;
        }
    }

    /**
     * Constructor
     *
     * @param relatedVolumeMask the volume mask
     * @param imageSlice the image slice
     */
    public BasicObjectVolumeMaskActor(BasicObjectVolumeMask relatedVolumeMask, ImageSlice imageSlice) {
        this.relatedVolumeMask = relatedVolumeMask;
        getEventProducer().addEventListener(basicObjectEventListener);
        setRelatedBasicObject(relatedVolumeMask);
        setImageSlice(imageSlice);
        this.imageSlice.getActorsList().addImageSliceActor(this);
        mouseMotionAdapter = new MouseMotionAdapter() {
            // mouse moved handler
            @Override
            public void mouseMoved(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }
                onMouseMoved(e);
            }

            /**
             * Mouse dragged handler: consume event.
             *
             * @param e the {@code MouseEvent}
             */
            @Override
            public void mouseDragged(MouseEvent e) {
                // Only the current actor handles drags; the event is consumed so actors underneath
                // do not also move.
                if (e.isConsumed() || !isCurrent) {
                    return;
                }
                isBeingDragged = true;
                onMouseDragged(e);
                e.consume();
            }
        };
        mouseAdapter = new MouseAdapter() {

            /**
             * Mouse clicked.
             *
             * @param e the {@code MouseEvent}
             */
            @Override
            public void mouseClicked(MouseEvent e) {
                // Control-click selects the mask only when this actor is current.
                if (isCurrent() && e.isControlDown()) {
                    relatedVolumeMask.fireSelectEvent();
                    e.consume();
                }
            }

            /** Mouse button pressed.
             *
             * @param e the {@code MouseEvent}
             */
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }
                if (e.isPopupTrigger()) {
                    startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                    return;
                }
                // The press position is stored in image coordinates; onMouseDragged depends on it
                // being set before the first drag event.
                startFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), getImageSlice());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Even when another listener consumed the release, the drag flag is cleared so the
                // next click is not treated as part of a drag.
                if (e.isConsumed()) {
                    isBeingDragged = false;
                    return;
                }
                // A popup trigger on release opens the menu only if this press was not a drag; a
                // plain release with no drag fires a select event instead.
                if (e.isPopupTrigger() && !hasJustBeenDragged) {
                    buildPopupMenu(new JPopupMenu(), e);
                    e.consume();
                    getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(relatedVolumeMask, true));
                } else if (!isBeingDragged) {
                    getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(relatedVolumeMask));
                }
                hasJustBeenDragged = false;
                isBeingDragged = false;
            }
        };
    }

    /**
     * On mouse moved.
     *
     * @param e the e
     */
    private void onMouseMoved(MouseEvent e) {
    }

    /**
     * On mouse dragged.
     *
     * @param e the e
     */
    private void onMouseDragged(MouseEvent e) {
        hasJustBeenDragged = true;
        boolean hasToMoveOtherEnhancementObject = false;
        // A right-button drag also asks the mask to move other enhancement objects along with it.
        if (SwingUtilities.isRightMouseButton(e)) {
            hasToMoveOtherEnhancementObject = true;
        }
        e.consume();
        // translate focus position from ScreenPoint to ImagePoint
        ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
        // The displacement is start minus current, so dragging right by 5 image units gives a
        // difference of -5 in x; fireMoveEvent receives it in that sign.
        ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
        startFocusPosition2D = (getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice));
        // Prevent the ObjectsList to be moved outside the ImageSlice(s) field of views (by restricting the
        // displacement)
        List<ImagePoint> imagePoints = relatedVolumeMask.getReferenceImagePointsForRegion();
        // The displacement is clamped so the region's reference points stay inside the slice
        // fields of view.
        diffStartCurrent = relatedVolumeMask.getMaxDisplacement(imagePoints, diffStartCurrent);
        // The start point is reset to the current mouse position, not the clamped one, so a
        // clamped drag does not build up an offset that catches up later.
        startFocusPosition2D = (getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice));
        // move the mask
        relatedVolumeMask.fireMoveEvent(e, diffStartCurrent, true, hasToMoveOtherEnhancementObject);
        // redraw scene
        relatedVolumeMask.getComplexObject().repaintSlices();
        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(getRelatedBasicObject()));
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
        // Filter objects
        if (noPriority(e, relatedVolumeMask)) {
            return 0.;
        }

        double priority = 0;

        // get the point in the image slice
        ScreenPoint screenPoint = new ScreenPoint(e.getPoint());
        ImagePoint imagePoint = imageSlice.computeImagePoint(screenPoint);

        if (lastPolygonPointList != null) {
            for (List<ImagePoint> polygonPoints : lastPolygonPointList) {
                // The hit test uses the cached polygons from the last paint, so a mask not painted
                // yet, or not shown on this slice, returns priority 0.
                if (GeometryTools.isPointInsidePolygon(imagePoint, polygonPoints)) {
                    priority = relatedVolumeMask.getParams().getPriorityFactor();
                    break;
                }
            }
        }

        return priority;
    }

    /**
     * Paint.
     *
     * @param g the Graphics
     * @param renderingStrategy the rendering strategy
     */
    @Override
    public void paint(Graphics g, IRenderingStrategy renderingStrategy) {

        // Hidden masks, or masks not shown on this slice, leave the cache untouched.
        if (!relatedVolumeMask.getParams().isVisible() || !displayedOnThisSlice()) {
            return;
        }

        // A copy of the Graphics is used so the strategy settings do not leak into the caller's
        // context.
        Graphics2D g2 = (Graphics2D) g.create();
        applyStrategy(g2, renderingStrategy);

        ComplexObjectVolumeWithMask complexObjectVolumeWithMask = relatedVolumeMask.getComplexObjectVolumeWithMask();
        vtkPolyData volumeMesh = relatedVolumeMask.getVolumeMesh();

        if (volumeMesh != null) {

            VoxelResliceAxes voxelResliceAxes = imageSlice.getVoxelResliceAxes();

            // The contour is recomputed only when there is no cache yet or the reslice axes have
            // changed beyond equalsApprox; otherwise the cached polygons are reused. If the axes
            // are null, nothing is recomputed and a previous cache, if any, is still drawn.
            if ((voxelResliceAxes != null && lastPolygonPointList == null)
                || (voxelResliceAxes != null && lastVoxelResliceAxes != null && !voxelResliceAxes.equalsApprox(lastVoxelResliceAxes))) {

                lastPolygonPointList = computeVolumeContour(volumeMesh, voxelResliceAxes, imageSlice);
                lastVoxelResliceAxes = voxelResliceAxes;
                
            } else if (lastPolygonPointList != null && LOGGER.isTraceEnabled()) {
                LOGGER.trace("Drawing volume using cached contour in {}", imageSlice.getMprId());
            }

            if (lastPolygonPointList != null) {
                drawImagePointPolyline(lastPolygonPointList, renderingStrategy, g2, complexObjectVolumeWithMask);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot draw volume mask, VoxelResliceAxes cannot be found in {}.", imageSlice.getMprId());
                }
            }
        }
    }

    /**
     * Computes the volume contour as list of polygon in image points
     *
     * @param volumeMesh the volume mesh (vtk)
     * @param voxelResliceAxes the current slice space orientation
     * @param imageSlice the image slice
     *
     * @return the volume contour as polygon
     */
    public static List<List<ImagePoint>> computeVolumeContour(vtkPolyData volumeMesh, VoxelResliceAxes voxelResliceAxes, ImageSlice imageSlice) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Computing volume contour ({})", imageSlice.getMprId());
        }

        VoxelPosition3D planeOrigin = voxelResliceAxes.getOrigin();
        // Z axe is the normal to the plane
        VoxelPosition3D planeNormal = voxelResliceAxes.getZAxe();

        vtkPlane slicePlane = new vtkPlane();
        slicePlane.SetNormal(planeNormal.getArray());
        slicePlane.SetOrigin(planeOrigin.getArray());

        long startTime = System.currentTimeMillis();

        // Cut through the volume and create a 2D polyData plane
        vtkCutter sliceCutter = new vtkCutter();
        sliceCutter.SetInputData(volumeMesh);
        sliceCutter.SetCutFunction(slicePlane);
        // The cut plane passes through the slice origin with the slice Z axis as normal, so the
        // output is the mesh outline lying in the slice plane.
        sliceCutter.UpdateWholeExtent();

        vtkPolyData contour = sliceCutter.GetOutput();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Slicing time {} ms ({})", System.currentTimeMillis() - startTime, imageSlice.getMprId());
        }
        vtkPoints points = contour.GetPoints();
        vtkCellArray lines = contour.GetLines();

        //
        // Next we convert polyline(s) from vtk object to our polylines
        //
        startTime = System.currentTimeMillis();

        vtkIdList pointIdList = new vtkIdList();
        ArrayList<VtkSegment> vtkSegments = new ArrayList<VtkSegment>();

        // list of polylines
        lines.InitTraversal();
        while (lines.GetNextCell(pointIdList) != 0) {

            // Skip mal formated polylines
            if (pointIdList.GetNumberOfIds() != 2) {
                continue;
            }

            VtkSegment newVtkSegment = new VtkSegment((int) pointIdList.GetId(0), (int) pointIdList.GetId(1));
            vtkSegments.add(newVtkSegment);
        }
        // create closed and valid polygons from segments

        List<List<ImagePoint>> polygonPointList = new ArrayList<>();
        // Segments are chained into rings greedily: the first remaining segment seeds a polygon,
        // then each pass takes the first segment sharing the current end id, in either direction,
        // and removes it. Every pass removes at least one segment, so the outer loop always
        // terminates.
        while (!vtkSegments.isEmpty()) {

            List<ImagePoint> polygonPoints = new ArrayList<>();

            VtkSegment vtkSegment = vtkSegments.get(0);
            vtkSegments.remove(0);

            int id1 = vtkSegment.id1;
            int id2 = vtkSegment.id2;
            int firstId = id1;
            int currentLastId = id2;

            polygonPoints.add(convertVtkVoxelPointToImagePoint(points.GetPoint(id1), imageSlice));
            polygonPoints.add(convertVtkVoxelPointToImagePoint(points.GetPoint(id2), imageSlice));

            boolean completed = false;
            while (!completed) {

                // search id2 in next ids of vtkSegments
                boolean found = false;
                int idx = 0;
                for (VtkSegment s : vtkSegments) {
                    if (currentLastId == s.id1) {
                        // The closing segment is removed but its end point is not added again,
                        // since the first point is already in the list; a triangle of segments
                        // 1-2, 2-3, 3-1 yields points for ids 1, 2, 3.
                        if (firstId == s.id2) {
                            // closed polygon
                            completed = true;
                        } else {
                            currentLastId = s.id2;
                            polygonPoints.add(convertVtkVoxelPointToImagePoint(points.GetPoint(currentLastId), imageSlice));
                        }
                        vtkSegments.remove(idx);
                        found = true;
                        break;
                    } else if (currentLastId == s.id2) {
                        if (firstId == s.id1) {
                            // closed polygon
                            completed = true;
                        } else {
                            currentLastId = s.id1;
                            polygonPoints.add(convertVtkVoxelPointToImagePoint(points.GetPoint(currentLastId), imageSlice));
                        }
                        vtkSegments.remove(idx);
                        found = true;
                        break;
                    }
                    idx++;
                }

                // When no segment continues the chain, the open polyline is kept as it stands and
                // is not simplified; it is still added below if it has at least three points.
                if (!found) {
                    // cannot find close ring
                    completed = true;
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Non closed polygon found");
                    }
                    System.out.println("Non closed polygon found: " + id1 + " - " + id2);
                } else {
                    if (completed) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Completed polygon with {} points", polygonPoints.size());
                        }

                        // Simplification runs only on closed rings; a tolerance of zero or less
                        // leaves the points unchanged.
                        if (polylineSimplificationTolerance > 0) {
                            // Apply points simplification using Douglas Peucker algorithm
                            // (only when the tolerance is > 0.0)
                            polygonPoints = DouglasPeuckerLineSimplifier.simplify(polygonPoints, polylineSimplificationTolerance);
                        }

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Simplified polygon with {} points", polygonPoints.size());
                        }

                    }
                }
            }

            // Chains with fewer than three points cannot enclose an area, so they are dropped both
            // from drawing and from hit testing in getScopePriority.
            if (polygonPoints.size() >= 3) {
                polygonPointList.add(polygonPoints);
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Found {} polygons", polygonPointList.size());
        }

        return polygonPointList;
    }

    /**
     * Draws an image point polyline (used the computed vtk mesh)
     *
     * @param polygonPointList list of polygons in image points
     * @param renderingStrategy the complex object rendering strategy
     * @param g2 the Graphics2D
     * @param complexObject the related complex object
     */
    public void drawImagePointPolyline(List<List<ImagePoint>> polygonPointList, IRenderingStrategy renderingStrategy, Graphics2D g2,
        ComplexObject complexObject) {

        long startTime = System.currentTimeMillis();

        List<Polygon> polygonList = new ArrayList<>();

        for (List<ImagePoint> polygonPoints : polygonPointList) {

            Polygon polygon = new Polygon();
            for (ImagePoint point : polygonPoints) {
                ScreenPoint screenPoint = complexObject.toScreenPoint(point, imageSlice);
                // Screen coordinates are truncated toward zero to fit the integer AWT Polygon.
                polygon.addPoint((int) screenPoint.getX(), (int) screenPoint.getY());
            }

            polygonList.add(polygon);
        }

        for (Polygon polygon : polygonList) {
            drawPolyline(g2, polygon, renderingStrategy);
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Drawing time {} ms ({})", System.currentTimeMillis() - startTime, imageSlice.getMprId());
        }
    }

    /**
     * Converts vtk voxel point to image point
     *
     * @param vtkCoordinates vtk coordinates
     * @param imageSlice the image slice
     *
     * @return the image point
     */
    private static ImagePoint convertVtkVoxelPointToImagePoint(double[] vtkCoordinates, ImageSlice imageSlice) {

        // Points are mapped from voxel space through the slice's current reslice axes to space,
        // then to image coordinates; the axes must not be null here.
        VoxelResliceAxes voxelResliceAxes = imageSlice.getVoxelResliceAxes();
        SpacePosition3D spacePosition = voxelResliceAxes.computeSpacePosition3D(new VoxelPosition3D(vtkCoordinates));
        ImagePoint imagePoint = imageSlice.computeImagePosition(spacePosition);
        return imagePoint;
    }

    /**
     * Convert a vtk cell defining a line into a segment (i.e a list of two points).
     *
     * @param voxelResliceAxes the probe axes.
     * @param points the points vtkPoints
     * @param pointIdList the pointIdList
     *
     * @return the line positions of the contour.
     */
    public LineSegment<ScreenPoint> createScreenSegment(VoxelResliceAxes voxelResliceAxes, vtkPoints points, vtkIdList pointIdList) {

        // First 2 points of the line
        double[] point1 = points.GetPoint(pointIdList.GetId(0));
        double[] point2 = points.GetPoint(pointIdList.GetId(1));

        SpacePosition3D spacePosition1 = voxelResliceAxes.computeSpacePosition3D(new VoxelPosition3D(point1));
        SpacePosition3D spacePosition2 = voxelResliceAxes.computeSpacePosition3D(new VoxelPosition3D(point2));

        ScreenPoint screenPoint1 = imageSlice.computeScreenPoint(spacePosition1);
        ScreenPoint screenPoint2 = imageSlice.computeScreenPoint(spacePosition2);
        // Screen coordinates are rounded to whole pixels, so 10.6 becomes 11.
        screenPoint1.setX(Math.round(screenPoint1.getX()));
        screenPoint1.setY(Math.round(screenPoint1.getY()));
        screenPoint2.setX(Math.round(screenPoint2.getX()));
        screenPoint2.setY(Math.round(screenPoint2.getY()));

        LineSegment<ScreenPoint> newSegment = new LineSegment<ScreenPoint>(screenPoint1, screenPoint2);

        return newSegment;
    }

    /**
     * Draw a polyline in screen space !
     *
     * @param g the Graphics2D
     * @param polygon the polygon to draw
     * @param renderingStrategy the rendering strategy
     */
    private void drawPolyline(Graphics g, Polygon polygon, IRenderingStrategy renderingStrategy) {

        // A separate copy is made per polygon so the stroke and composite changes do not carry
        // over to the next polygon.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        applyStrategy(g2, renderingStrategy, false);

        if (relatedVolumeMask.getParams().isAlphaEnabled()) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relatedVolumeMask.getParams().getAlpha()));
        }
        // Large thickness widens the stroke to 4 pixels and keeps the other properties of the
        // current stroke; the cast assumes the current stroke is a BasicStroke.
        if (relatedVolumeMask.getComplexObject() != null && relatedVolumeMask.getComplexObject().isLargeThickness()) {
            BasicStroke curStroke = (BasicStroke) g2.getStroke();
            g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(), curStroke
                .getDashArray(), curStroke.getDashPhase()));
        }

        // draw polygon filled
        Color originalColor = g2.getColor();
        Composite originalComposite = g2.getComposite();
        // The fill is drawn at 30% of the existing alpha on top of any mask alpha, then the
        // composite is restored so the border is drawn with the mask alpha only.
        g2.setComposite(AlphaComposite.SrcOver.derive(0.3f));
        g2.fillPolygon(polygon);
        g2.setComposite(originalComposite);
        g2.setColor(originalColor);

        // draw polygon border
        g2.drawPolygon(polygon);

    }

    /**
     * Gets the last polygon point list (cache)
     *
     * @return the lastPolygonPointList
     */
    @SuppressWarnings("javadoc")
    List<List<ImagePoint>> getLastPolygonPointList() {
        return lastPolygonPointList;
    }

    /**
     * Sets the last polygon point list (cache)
     *
     * @param lastPolygonPointList the lastPolygonPointList to set
     */
    @SuppressWarnings("javadoc")
    void setLastPolygonPointList(List<List<ImagePoint>> lastPolygonPointList) {
        this.lastPolygonPointList = lastPolygonPointList;
    }
}
