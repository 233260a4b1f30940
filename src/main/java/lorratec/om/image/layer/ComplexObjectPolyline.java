/*
 * Models a polyline or polygon as ordered points joined by lines, together with one polyline
 * object that draws the whole shape, and derives its perimeter, its surface and per-pixel dose or
 * overlap totals from it. Points are added in order, and each new point is joined to the previous
 * one; closing adds a line from the last point back to the first. finalizePolyLineCreation or
 * onComplete must then run to finish the lines and build the drawn polyline, and both the move
 * group and the eraser and hide-outside tools depend on that step. The point list, basicLines, the
 * closing flag and the shape are shared state: loading, copying, inserting a point and removing a
 * point all rebuild them, and the data model is refreshed from them.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.PolylineDataModel;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;

import org.slf4j.Logger;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.IPerimeterProvider;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

/**
 * Complex object that represents a polyline. This class is the model of the polyline, described as a collection
 * of basic objects (BasicObjectPoint, BasicObjectLine).
 * It can also be used as model for polygons.
 *
 */

public class ComplexObjectPolyline extends ComplexObjectPolypoints
        implements ISurfaceProvider, IPerimeterProvider,
        IEraserTool, IComplexCurveShape, SerializableComplexObject {

    /**
     * Built in point order, so the line at index k joins point k to point k+1. When the shape is
     * closed, the last line joins the last point back to the first.
     */
    protected List<BasicObjectLine> basicLines = new ArrayList<BasicObjectLine>();
    /**
     * Replaced by a new object on every call to createBasicPolyline, and null until one of the
     * finalization paths has run.
     */
    protected BasicObjectPolyline polyline;
    /**
     * Holds the lines and points as independent objects and the polyline as the moved object. It
     * is the only group that getMoveGroups reports, and removeMoveGroups clears it.
     */
    protected MoveGroup polylineGroup = new MoveGroup(this);
    /**
     * Decides whether a closing line is added, whether the drawn polyline is marked open, which
     * data struct type is reported and whether the dose and volume scans run. The constructors set
     * it without touching shape.
     */
    private boolean closePolyline = false;
    private BasicEraserTool eraserTool = new BasicEraserTool();
    private BasicHideOutsideTool hideOutsideTool = new BasicHideOutsideTool();


    /**
     * Indicates whether the polyline is opened or closed.
     */
    public enum ComplexObjectPolylineShape {
        OPENED,
        CLOSED
    }

    /**
     * Read only by getSurfaceMeasure. closePolyLine and onComplete set it to CLOSED when they add
     * a closing line, and setClosePolyline sets it either way.
     */
    private ComplexObjectPolylineShape shape = ComplexObjectPolylineShape.OPENED;
    /**
     * Explicit flag indicating that this ComplexObjectPolyline object
     * has been treated (mask cleared...) or not
     */
    protected boolean treated;

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public ComplexObjectPolyline() {
    }

    /**
     * Only the flag is stored, so shape stays OPENED until a closing line is added or
     * setClosePolyline is called.
     */
    public ComplexObjectPolyline(boolean closePolyline) {
        this();
        this.closePolyline = closePolyline;
    }

    /**
     * @param polylineDataModel the polyline model that must be described
     * @param imageSlice        the ImageSlice on which the ComplexObject must be drawn
     */
    public ComplexObjectPolyline(PolylineDataModel polylineDataModel, ImageSlice imageSlice) {
        this();
        dataModel = polylineDataModel;
        currentImageSlice = imageSlice;
        // Only the closing flag is copied here; the points are read later, when loadFromDataModel
        // is called.
        closePolyline = polylineDataModel.isClosePolyline();
    }

    @Override
    public void loadFromDataModel() {
        // Each stored 3D point adds a point, and from the second point on a line, so three stored
        // points give two lines before any closing.
        ImagePoint lastImagePoint = null;
        for (Point3D point : dataModel.getPoints()) {
            lastImagePoint = toImagePoint(point);
            addBasicObjects(lastImagePoint);
        }
        if (isClosePolyline())
            closePolyLine();
        // Intersections are not removed, so stored geometry comes back exactly as saved.
        // Finalizing also creates the polyline that the hide tools bind to, so the hide flags
        // below must be applied after this call.
        finalizePolyLineCreation(false);
        nbOfClicks = 0;
        ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
        setColor(colorRGB.getColor());
        setHiddenInside(dataModel.isHiddenInside());
        setHiddenOutside(dataModel.isHiddenOutside());
    }

    @Override
    public void todoWhenDoubleClick() {
        // Drops the last two points and the last two lines, first from the drawn objects and then
        // from the lists. It needs at least two points and two lines, otherwise index size-2 is -1
        // and the lookup throws. Example: 5 points and 4 lines leave 3 points and 2 lines.
        removeBasicObject(getBasicPoints().get(getBasicPoints().size() - 1));
        removeBasicObject(getBasicPoints().get(getBasicPoints().size() - 2));
        removeBasicObject(getBasicLines().get(getBasicLines().size() - 1));
        removeBasicObject(getBasicLines().get(getBasicLines().size() - 2));
        getBasicPoints().remove(getBasicPoints().size() - 1);
        getBasicPoints().remove(getBasicPoints().size() - 1);
        getBasicLines().remove(getBasicLines().size() - 1);
        getBasicLines().remove(getBasicLines().size() - 1);

        // A volumic multi-slice object is always closed, whatever the flag was before.
        if (getMultiSliceObject() != null && getMultiSliceObject().isVolumic())
            closePolyline = true;

        if (isClosePolyline())
            closePolyLine();
        // Passing true lets a user-drawn closed curve lose self-intersections before the move
        // group and polyline are built.
        finalizePolyLineCreation(true);
        if (!(this instanceof ComplexObjectPolygonalROI))
            recordMeasure("Draw Polyline");
    }


    /**
     * The order matters: intersection removal can rebuild every point and line, so it runs before
     * those objects are finished and registered. The polyline is created last, from the final
     * point list.
     */
    public void finalizePolyLineCreation(boolean removeIntersections) {

        if (isCloseCurve() && removeIntersections)
            removeIntersectionsAndClosePolyline();

        // actionWhenMove only moves the trailing line while nbClicks < nbOfClicks, so making the
        // two equal stops that tracking.
        nbOfClicks = nbClicks;
        for (BasicObjectLine line : basicLines) {
            line.finishLine();
            polylineGroup.addIndependentBasicObject(line);
        }

        for (BasicObjectPoint basicPoint : getBasicPoints()) {
            polylineGroup.addIndependentBasicObject(basicPoint);
        }

        createBasicPolyline();
        setBasicObjectsActionsProducer();

    }

    /**
     * Removes intersections of list of imagePoints and closes the poly line
     */
    private void removeIntersectionsAndClosePolyline() {
        // Collects the image coordinates of every point, in order.
        List<ImagePoint> imagePoints = new ArrayList<ImagePoint>();
        for (BasicObjectPoint point : getBasicPoints()) {
            imagePoints.add(point.getParams().getPoint());
        }
        List<ImagePoint> noIntersectionPoints = GeometryTools.removeIntersections(imagePoints);

        // The object is rebuilt only when the point count changes; if the same number of points
        // comes back, the existing geometry stays even if coordinates differ. Example: 6 points
        // returning 5 give 5 points, 4 joining lines and 1 closing line.
        if (noIntersectionPoints.size() != imagePoints.size()) {
            doDeleteMe();
            getParams().getBasicPoints().clear();

            getBasicObjects().clear();
            basicLines.clear();
            for (ImagePoint point : noIntersectionPoints) {
                addBasicObjects(point, this);
            }
            closePolyLine();
        }
    }

    public void closePolyLine() {
        if (basicLines.size() >= 2) {
            closePolyline = true;

            BasicObjectLine line = new BasicObjectLine(getBasicPoints().get(getBasicPoints().size() - 1),
                                                       getBasicPoints().get(0),
                                                       this);
            basicLines.add(line);
            addBasicObject(line, false);
            shape = ComplexObjectPolylineShape.CLOSED;
        }
    }


    @Override
    public void onComplete(ComplexObject co) {
        // Unlike closePolyLine, two points are enough here. Lines are owned by the given object,
        // and nothing is added to polylineGroup, so callers such as copyRotation register the
        // objects themselves.
        if (closePolyline && (getBasicPoints().size() > 1)) {
            BasicObjectLine line = new BasicObjectLine(getBasicPoints().get(getBasicPoints().size() - 1),
                                                       getBasicPoints().get(0),
                                                       co);
            basicLines.add(line);
            addBasicObject(line, false);
            shape = ComplexObjectPolylineShape.CLOSED;
        }
        for (BasicObjectLine line : basicLines) {
            line.finishLine();
        }

        createBasicPolyline(co);
        setBasicObjectsActionsProducer();
    }

    /**
     * Creates basic polyline to view it.
     */
    protected void createBasicPolyline() {
        createBasicPolyline(this);
    }

    private void createBasicPolyline(ComplexObject co) {
        // Built from the current point list. When the shape is not closed it is marked OPENED;
        // otherwise its params' shape is left untouched.
        polyline = new BasicObjectPolyline(getBasicPoints(), co);
        if (!closePolyline) polyline.getParams().setShape(BasicObjectPolylineParams.BasicObjectPolylineShape.OPENED);
        addBasicObject(polyline, false);
        polylineGroup.addMovedBasicObject(polyline);
    }

    /**
     * Adds a basic point and a basic line at meImagePoint.
     *
     * @param meImagePoint image point where the current basic object must be draw
     */
    @Override
    public void addBasicObjects(ImagePoint meImagePoint) {
        addBasicObjects(meImagePoint, this);
    }

    public void addBasicObjects(ImagePoint meImagePoint, ComplexObject oo) {
        // The point is appended first, so index size-2 below is the previous point. Example:
        // adding a third point creates the line from point 1 to point 2.
        addBasicPoint(meImagePoint, oo);
        if (getBasicPoints().size() > 1) {
            BasicObjectLine line = new
                    BasicObjectLine(getBasicPoints().
                    get(getBasicPoints().size() - 2),
                                    getBasicPoints().get(getBasicPoints().size() - 1),
                                    oo);

            basicLines.add(line);
            addBasicObject(line, false);
        }
    }

    @Override
    public void actionWhenMove(MouseEvent me) {
        if ((currentImageSlice != null)) {
            // While creation is still in progress, the far end of the last line follows the mouse,
            // converted to image coordinates on the current slice. This needs at least one line to
            // exist.
            if (nbClicks < nbOfClicks) {
                ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()),
                                                       currentImageSlice);
                basicLines.get(basicLines.size() - 1).getSecondExtremity().getParams().setImagePoint(meImagePoint);
            }
        }
    }

    @Override
    protected void removeMoveGroups() {
        polylineGroup.clearAll();
    }

    /*
     * Adds the "Modify" polyline action to the standard actions.
     */
    @Override
    public List<Action> getActions() {
        // Relies on the superclass returning a mutable list.
        List<Action> actions = super.getActions();
        actions.add(new ComplexObjectAction.ComplexObjectActionModifyPolyline(this));
        return actions;
    }

    /*
     * (non-Javadoc)
     * @see lorratec.om.image.layer.ISurfaceProvider#getSurfaceDefaultArrowPosition()
     */

    @Override
    public BasicObjectPoint getSurfaceDefaultArrowPosition() {
        // The first point anchors the label; this throws when there are no points.
        return getBasicPoints().get(0);
    }

    @Override
    public double getSurfaceMeasure() {

        // Uses shape, not closePolyline, so a polyline flagged closed but never given a closing
        // line reports -1, meaning no surface.
        if (shape == ComplexObjectPolylineShape.CLOSED) {
            return computeSurface(getBasicPoints());
        } else
            return -1;
    }

    /*
     * (non-Javadoc)
     * @see lorratec.om.image.layer.IPerimeterProvider#getPerimeterDefaultArrowPosition()
     */

    @Override
    public BasicObjectPoint getPerimeterDefaultArrowPosition() {
        return getBasicPoints().get(0);

    }

    @Override
    public double getPerimeterMeasure() {
        // Computed over basicLines, so the closing line counts whenever one has been added.
        return computePerimeter(basicLines);
    }

    @Override
    public List<BasicObjectLine> getBasicLines() {
        return basicLines;
    }

    protected MoveGroup getPolylineGroup() {
        return this.polylineGroup;
    }

    /**
     * copyRotation creates its copy through this method, so a subclass that overrides it, as
     * ComplexObjectPolylineCurve does, gets copies of its own type.
     */
    @Override
    public ComplexObject newComplexObject() {
        return new ComplexObjectPolyline();
    }

    /**
     * Changes only the flag and the shape; no closing line is added or removed until closePolyLine
     * runs or the polyline is rebuilt.
     */
    public void setClosePolyline(boolean closePolyline) {
        this.closePolyline = closePolyline;
        if (closePolyline)
            shape = ComplexObjectPolylineShape.CLOSED;
        else
            shape = ComplexObjectPolylineShape.OPENED;
    }

    @Override
    public List<BasicObjectPoint> getPoints() {
        return getBasicPoints();
    }

    public boolean isClosePolyline() {
        return closePolyline;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeOfDataStruct() {
        if (closePolyline)
            return "CLOSED_PLANAR";
        else
            return "OPEN_PLANAR";
    }


    /**
     * Scanline fill of the closed shape. Open polylines contribute nothing, and only a
     * DosePlaneOverlayShort layer is sampled.
     */
    void updateDoseInfo(MultiSliceObjectInfo.InfoUpdater msoi, ImageLayer il, float pixelVolume) {
        if (!closePolyline)
            return;

        // compute the min and max rows covered by the points
        int ymin = Integer.MAX_VALUE;
        int ymax = Integer.MIN_VALUE;
        for (int i = 0; i < getBasicPoints().size(); i++) {
            double y = getBasicPoints().get(i).getParams().getImagePoint().getY();
            // Math.min works on doubles and the cast truncates, so points with y from 10.7 to 20.3
            // give rows 10 to 20.
            ymin = (int) Math.min(ymin, y);
            ymax = (int) Math.max(ymax, y);

        }
        int width = getDicomImage().getWidth();
        int height = getDicomImage().getHeight();

        // cross all the lines of the bounding box
        if (il instanceof DosePlaneOverlayShort) {
            DosePlaneOverlayShort ilp = (DosePlaneOverlayShort) il;

            // Rows are clamped to the image, and each row's crossSection returns [start, stop]
            // column pairs.
            for (int i = Math.max(ymin, 0); i <= Math.min(ymax, height - 1); i++) {
                float[] section = crossSection(getBasicPoints(), i, 1);
                for (int s = 0; s < section.length; s = s + 2) {
                    // Columns are truncated and clamped to the width. Example: a pair 3.6, 8.2
                    // visits columns 3 to 8, and each pixel adds its interpreted dose once with
                    // pixelVolume.
                    for (int j = (int) Math.max(section[s], 0); j <= (int) Math.min(section[s + 1], width - 1); j++) {
                        float value = 0;
                        if (ilp != null) {
                            value = ilp.getInterpretedValue(j, i);
                        }

                        msoi.update(value, pixelVolume);
                    }

                }

            }
        }
    }

    /**
     * Tells whether the point lies inside one of the [start, stop] pairs of the section.
     */

    private static boolean isInSection(int point, int[] section) {
        // Pairs are inclusive at both ends. Example: section {2,5,9,12} contains 10 but not 7. An
        // odd-length array throws on the missing stop.
        for (int i = 0; i < section.length; i = i + 2) {
            int start = section[i];
            int stop = section[i + 1];
            if (point >= start && point <= stop) {
                return true;
            }
        }
        return false;
    }


    /**
     * Scans the same rows as updateDoseInfo. For every pixel inside this closed shape, it reports
     * whether any of stdObjects covers the same column on that row.
     */
    void updateVolumeBooleanInfo(VolumeBooleanInfo.VolumeBooleanInfoUpdater msoi, List<ComplexObjectPolyline> stdObjects, float pixelVolume) {
        if (!closePolyline)
            return;

        // compute the min and max rows covered by the points
        int ymin = Integer.MAX_VALUE;
        int ymax = Integer.MIN_VALUE;
        for (int i = 0; i < getBasicPoints().size(); i++) {
            double y = getBasicPoints().get(i).getParams().getImagePoint().getY();
            ymin = (int) Math.min(ymin, y);
            ymax = (int) Math.max(ymax, y);

        }
        int width = getDicomImage().getWidth();
        int height = getDicomImage().getHeight();


        // cross all the lines of the bounding box
        for (int i = Math.max(ymin, 0); i <= Math.min(ymax, height - 1); i++) {
            float[] sectionTemp = crossSection(getBasicPoints(), i, 1);
            int[] section = LayerUtilities.floatArrayToIntArray(sectionTemp);

            // The sections of the other objects are recomputed for every row, and those objects
            // are not required to be closed.
            Vector<int[]> stdSections = new Vector<int[]>();
            for (ComplexObjectPolyline oc : stdObjects) {
                sectionTemp = oc.crossSection(oc.getBasicPoints(), i, 1);
                int[] sectionStd = LayerUtilities.floatArrayToIntArray(sectionTemp);
                stdSections.addElement(sectionStd);
            }

            for (int s = 0; s < section.length; s = s + 2) {
                // Each pixel is reported exactly once, with true as soon as the first covering
                // section is found.
                for (int j = Math.max(section[s], 0); j <= Math.min(section[s + 1], width - 1); j++) {
                    boolean isIn = false;
                    for (int k = 0; k < stdSections.size(); k++) {
                        int[] sectionStd = stdSections.elementAt(k);
                        if (ComplexObjectPolyline.isInSection(j, sectionStd)) {
                            isIn = true;
                            break;
                        }
                    }

                    msoi.update(isIn, pixelVolume);
                }
            }
        }


    }

    @Override
    public BasicObjectPolyline getBasicPolyline() {
        return polyline;
    }

    @Override
    public boolean isCloseCurve() {
        return isClosePolyline();
    }

    @Override
    public void setCloseCurve(boolean closeCurve) {
        setClosePolyline(closeCurve);
    }

    /**
     * Registers the given polyline as an independent object, whereas createBasicPolyline registers
     * its polyline as the moved object.
     */
    public void addObjectsInMoveGroup(List<BasicObjectLine> lines, List<BasicObjectPoint> points, BasicObjectPolyline polyline) {
        for (BasicObjectLine line : lines) {
            polylineGroup.addIndependentBasicObject(line);
        }

        for (BasicObjectPoint point : points) {
            polylineGroup.addIndependentBasicObject(point);
        }

        polylineGroup.addIndependentBasicObject(polyline);

    }

    public ComplexObject copyRotation(MultiSliceObject msobj) {
        ComplexObjectPolyline copy = (ComplexObjectPolyline) newComplexObject();

        for (BasicObjectPoint point : getBasicPoints()) {
            // Rotates by 180 degrees about the image centre. Example: with width 512, x = 10
            // becomes 501.
            ImagePoint rotatePoint = new ImagePoint(getDicomImage().getWidth() - 1 - point.getParams().getImagePoint().getX(),
                                                    getDicomImage().getHeight() - 1 - point.getParams().getImagePoint().getY());
            if (copy.getBasicPoints().isEmpty())
                copy.addBasicPoint(rotatePoint, copy);
            copy.addBasicObjects(rotatePoint, copy);
        }
        copy.closePolyline = this.closePolyline;

        // onComplete adds the closing line and builds the polyline, but leaves polylineGroup
        // empty; the loops below fill it.
        copy.onComplete(copy);
        copy.polylineGroup.addIndependentBasicObject(copy.polyline);

        for (BasicObjectPoint point : copy.getBasicPoints()) {
            copy.polylineGroup.addIndependentBasicObject(point);
        }

        for (BasicObjectLine line : copy.basicLines) {
            copy.polylineGroup.addIndependentBasicObject(line);
        }


        // The copy always gets fresh references. The image, axes and orientation are copied only
        // when the source has references; setReference then ties the copy to msobj.
        copy.getParams().setObjectReferences(new ObjectReferences());
        if (getParams().getObjectReferences() != null) {
            copy.getParams().getObjectReferences().setDicomImage(getParams().getObjectReferences().getDicomImage());
            copy.getParams().getObjectReferences().setAxes(getParams().getObjectReferences().getAxes());
            copy.getParams().getObjectReferences().setImageOrientation(getParams().getObjectReferences().getImageOrientation());
        }

        copy.setReference(copy.getParams().getObjectReferences(), msobj);


        this.copyData(copy);
        return copy;
    }

    @Override
    protected List<MoveGroup> getMoveGroups() {
        List<MoveGroup> groups = new ArrayList<MoveGroup>();
        groups.add(this.polylineGroup);
        return groups;
    }

    @Override
    public BasicEraserTool getBasicEraserTool() {
        // The tool is rebound on every call because each rebuild replaces the polyline object.
        eraserTool.setBasicObject(polyline);
        return eraserTool;
    }

    @Override
    public BasicHideOutsideTool getBasicHideOutsideTool() {
        hideOutsideTool.setBasicObject(polyline);
        return hideOutsideTool;
    }

    /**
     * Sets the NONE shape on the ends of every line as well as on every point in the list.
     */
    public void hidePoints() {
        for (BasicObjectLine basicLine : basicLines) {
            basicLine.getFirstExtremity().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.NONE);
            basicLine.getSecondExtremity().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.NONE);
        }
        for (BasicObjectPoint basicPoint : getBasicPoints()) {
            basicPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.NONE);
        }
    }


    @Override
    public MeasureDataModel getDataModel() {
        // Returns null when there is no model or it is marked deleted. Points are rewritten only
        // when the model has none, or when an update is in progress and this object has points;
        // otherwise the stored model is returned unchanged.
        if (dataModel != null && !dataModel.isDeleted()) {
            if (dataModel.getPoints() == null
                    || dataModel.getPoints().isEmpty()
                    || (measureisBeingUpdated && !getBasicPoints().isEmpty())) {
                dataModel.clearPoints();
                for (BasicObjectPoint objPoint : getBasicPoints()) {
                    dataModel.addPoint(buildContextualPoint(objPoint.getParams().getPoint()));
                }
                // The colour is stored as red,green,blue text, for example "255,0,0". The cast
                // below throws if the model is not a PolylineDataModel.
                dataModel.setColorRGB(getColor().getRed()
                                              + "," + getColor().getGreen()
                                              + "," + getColor().getBlue());
                ((PolylineDataModel) dataModel).setClosePolyline(this.isClosePolyline());
                updateDataModelHideInOut();
            }

            return dataModel;
        } else {

            return null;
        }
    }


    @Override
    public boolean isHiddenInside() {
        // True only when the eraser mode is ERASER and that mode is active on the current
        // polyline.
        return (getBasicEraserTool().getOtherMode() == BasicObjectParams.BasicObjectMode.ERASER)
                && (getBasicEraserTool().isOtherMode());
    }

    @Override
    public boolean isHiddenOutside() {
        return (getBasicHideOutsideTool().getOtherMode() == BasicObjectParams.BasicObjectMode.OUTSIDEHIDDEN)
                && (getBasicHideOutsideTool().isOtherMode());
    }

    @Override
    public void setHiddenInside(boolean hideInside) {
        // setOtherMode runs only when the current state differs from the request, so repeating the
        // same value neither changes the tool nor repaints.
        if (isHiddenInside() != hideInside) {
            getBasicEraserTool().setOtherMode();
            repaintSlices();
        }
    }

    @Override
    public void setHiddenOutside(boolean hideOutside) {
        if (isHiddenOutside() != hideOutside) {
            getBasicHideOutsideTool().setOtherMode();
            repaintSlices();
        }
    }

    @Override
    public void updateDataModelHideInOut() {
        // Assumes dataModel is not null; getDataModel calls this only after checking that.
        dataModel.setHiddenInside(isHiddenInside());
        dataModel.setHiddenOutside(isHiddenOutside());
    }

    /*
      Get the isTreated flag

      @return <code>true</code> if the ComplexObjectPolyline object has
      already been treated, <br /><code>false</code> otherwise
     */
    public boolean isTreated() {
        return treated;
    }

    /*
      Set the isTreated flag

      @param treated flag value
     */
    public void setTreated(boolean treated) {
        this.treated = treated;
    }

    @Override
    protected List<ImagePoint> getReferenceImagePointsForRegion() {
        List<ImagePoint> referenceImagePoint = new ArrayList<ImagePoint>();

        for (BasicObjectPoint basicPoint : getParams().getBasicPoints()) {
            // Uses the first reference image point of each point; this throws if any point has an
            // empty reference list.
            referenceImagePoint.add(basicPoint.getReferenceImagePoints().get(0));
        }
        return referenceImagePoint;
    }

    @Override
    public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
        ComplexObjectPolyline copyComplexObject = (ComplexObjectPolyline) super.copy(msobj, di, storable);
        ImagePoint lastImagePoint = null;
        for (BasicObjectPoint point : getBasicPoints()) {
            lastImagePoint = new ImagePoint(point.getParams().getImagePoint());
            // Points are rebuilt from new ImagePoint objects rather than from the source points
            // themselves.
            copyComplexObject.addBasicObjects(lastImagePoint);
        }
        if (isClosePolyline())
            copyComplexObject.closePolyLine();
        // Intersections are not removed, so the copy keeps the source geometry. Finalizing creates
        // the polyline before the hide flags, which bind to it, are applied.
        copyComplexObject.finalizePolyLineCreation(false);
        copyComplexObject.nbOfClicks = 0;
        Color color = this.getColor();
        // new Color(int) builds an opaque colour, so any alpha in the source colour is dropped.
        copyComplexObject.setColor(new Color(color.getRGB()));
        copyComplexObject.setHiddenInside(this.isHiddenInside());
        copyComplexObject.setHiddenOutside(this.isHiddenOutside());
        return copyComplexObject;
    }


    @Override
    public boolean isObjectComplient() {
        // A closed shape needs more than two lines, so a triangle with its closing line passes. An
        // open one needs at least one line, that is two points.
        return isClosePolyline() ? basicLines.size() > 2 : basicLines.size() > 0;
    }


    public void addPoint(BasicObjectLine relatedLine, ImagePoint imagePoint) {
        BasicObjectPoint newPoint = createBasicObjectPoint(imagePoint, this);
        int index = getParams().getBasicPoints().indexOf(relatedLine.getFirstExtremity());
        getParams().getBasicPoints().add(index + 1, newPoint);
        dataModel.clearPoints();
        recreatePolyline(false);
    }


    /**
     * Clears the drawn objects and lines, then rejoins consecutive points in their current list
     * order, closes if flagged and finalizes, so every line index again matches its point index.
     */
    private void recreatePolyline(boolean removeIntersections) {
        doDeleteMe();
        getBasicObjects().clear();
        basicLines.clear();
        BasicObjectPoint firstPoint = null;
        for (BasicObjectPoint point : getBasicPoints()) {
            addBasicObject(point, true);
            if (firstPoint != null) {
                BasicObjectLine line = new BasicObjectLine(firstPoint, point, this);
                basicLines.add(line);
                addBasicObject(line, false);
            }
            firstPoint = point;
        }
        if (isCloseCurve())
            closePolyLine();
        finalizePolyLineCreation(removeIntersections);
        repositionPerimeterAndSurface();

    }

    public void removePoint(BasicObjectPoint pointToRemove) {
        getParams().getBasicPoints().remove(pointToRemove);
        dataModel.clearPoints();
        // Passing true removes self-intersections when the curve is closed. With two points left,
        // closePolyLine adds no closing line, because it needs two lines.
        recreatePolyline(true);
    }


}
