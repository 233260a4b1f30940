package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.PolylineDataModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

import lorratec.om.image.IPerimeterProvider;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.geometry.DouglasPeuckerLineSimplifier;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Freehand region drawn by dragging: each drag event adds a point and a line to the previous
 * point, and the shape is rebuilt once the single click ends the drawing.
 */
public class ComplexObjectContinuous extends ComplexObjectSurfaceAndPerimeter
        implements ISurfaceProvider, IPerimeterProvider, IComplexCurveShape, SerializableComplexObject {

    // static
    private static int nbOfClicks = 1;

    // members
    private MoveGroup continuousGroup = new MoveGroup(this);
    protected boolean alwaysClosedObject = false;

    protected ComplexObjectContinuousParams initialiseParams() {
        return new ComplexObjectContinuousParams();
    }

    protected int getNbOfClicks() {
        return nbOfClicks;
    }

    /**
     * copies this object together with its points
     *
     * @param msobj
     * @param di
     * @param storable
     * @return the copy
     */
    public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
        // The superclass copy carries no points; they are re-added here one by one so the copy
        // gets its own point and line objects.
        ComplexObjectContinuous copyComplexObject = (ComplexObjectContinuous) super.copy(msobj, di, storable);

        for (BasicObjectPoint basicPoint : getBasicPoints()) {
            copyComplexObject.addBasicObjects(basicPoint.getParams().getPoint(), copyComplexObject);
        }

        // Passing false keeps the copy's point positions as they are and adds the closing line
        // when the source is CLOSED, without building a new data model.
        copyComplexObject.createContinuous(false);
        return copyComplexObject;
    }

    /**
     * if only one click then ask to close
     *
     * @param me
     */
    protected void actionWhenClick(java.awt.event.MouseEvent me) {
        // Dragging adds the points while nbClicks is 0, so the first click is the one that
        // finishes the freehand curve.
        if (currentImageSlice != null && nbClicks == 1) {
            int answer;
            if (isAlwaysClosedObject()) {
                answer = JOptionPane.OK_OPTION;
            } else {
                answer = LorratecDialog.dialog(
                        Language.translate("Close polygon"),
                        Language.translate("Close polygon") + " ?",
                        Language.translate("Yes"),
                        Language.translate("No"),
                        currentImageSlice.getImageSliceViewer(),
                        LorratecDialog.ICON_QUESTION
                );
            }
            // An always-closed object skips the dialog and is forced to OK, so it is always
            // closed.
            setCloseCurve((answer == JOptionPane.OK_OPTION));
            // Creation mode simplifies the dragged points, and a closed curve also has its
            // self-intersections removed.
            computeShape(true, true);
        }
    }

    /**
     * @param creationMode if true, the points are simplified with the Douglas-Peucker algorithm
     */
    private void preparePointsToComputeShape(boolean creationMode) {

        // let's start computing shape of these points
        List<ImagePoint> imagePoints = new ArrayList<>();
        for (BasicObjectPoint point : getBasicPoints()) {
            imagePoints.add(point.getParams().getPoint());
        }

        // if we ARE creating these points, let's align them with Douglas-Peucker algorithm
        // otherwise, they should be ok!
        if (creationMode) {
            // Tolerance of 0.5 in image coordinates: points deviating less than half a unit from
            // the simplified path are dropped, which thins the dense trail left by dragging.
            imagePoints = DouglasPeuckerLineSimplifier.simplify(imagePoints, 0.5);
        }

        // The old lines are detached and both lists emptied before re-adding, so nothing is
        // duplicated; imagePoints was built first because it is the only copy of the positions
        // left.
        doDeleteMe();
        getParams().getBasicPoints().clear();
        getParams().getBasicLines().clear();

        // now, add the new points and lines between them
        for (ImagePoint imagePoint : imagePoints) {
            addBasicObjects(imagePoint, this);
        }

    }

    /**
     * create the continuous new list of point. This is called by computeShape and copy
     *
     * @param creationMode if true, the data model is created; otherwise a closed shape gets its closing line
     */
    private void createContinuous(boolean creationMode) {

        // Throws if there are no points; callers must have added at least one.
        BasicObjectPoint firstPoint = getParams().getBasicPoints().get(0);


        BasicObjectPoint lastPoint = getParams().getBasicPoints().get(getParams().getBasicPoints().size() - 1);

        if (!creationMode) {

            // continuous shape means that we need to link last and first points and add the line!
            if (getParams().getShape() == ComplexObjectPolyline.ComplexObjectPolylineShape.CLOSED
                    && getParams().getBasicLines().size() < getParams().getBasicPoints().size()) {
                BasicObjectLine lastLine = new BasicObjectLine(lastPoint, firstPoint, this);
                getParams().getBasicLines().add(lastLine);
            }
        }

        for (BasicObjectLine line : getParams().getBasicLines()) {
            this.addBasicObject(line, false);
            line.finishLine();
            continuousGroup.addIndependentBasicObject(line);
        }

        for (BasicObjectPoint point : getParams().getBasicPoints()) {
            continuousGroup.addIndependentBasicObject(point);
        }


        // The polyline wraps the same point list, so moving a point moves the polyline with it.
        getParams().setPolyline(new BasicObjectPolyline(getParams().getBasicPoints(), this));

        if (!getParams().isClosePolyline()) {
            getParams().getPolyline().getParams().setShape(BasicObjectPolylineParams.BasicObjectPolylineShape.OPENED);
        }
        this.addBasicObject(getParams().getPolyline(), true);

        continuousGroup.addIndependentBasicObject(getParams().getPolyline());

        // move points!
        setBasicObjectsActionsProducer();

        // The measure data model is created only once, when the drawing is finished.
        if (creationMode) {
            dataModel = new PolylineDataModel(false);
            initiateMeasureDataModel(dataModel);
            measureCompleted(false);
        }
    }

    public void computeShape(boolean creationMode, boolean removeIntersections) {

        // create brand new line where the points will be
        preparePointsToComputeShape(creationMode);

        // to remove intersections between points
        if (isCloseCurve() && removeIntersections) {
            // Runs before createContinuous because it rebuilds the point and line lists and
            // appends the closing line that createContinuous then registers.
            removeIntersectionsAndClosePolyline(); // will remove intersections and add the missed line
            // to close the polyline
            repositionPerimeterAndSurface();
        }


        // create the new curve which will be continuous from last point to the first point
        createContinuous(creationMode);

    }

    /**
     * remove a BasicObjectPoint
     *
     * @param basicObjectPoint
     */
    public void removePoint(BasicObjectPoint basicObjectPoint) {
        getParams().getBasicPoints().remove(basicObjectPoint);
        // The lines are rebuilt from the remaining points, so the lines of the removed point go
        // away with it.
        computeShape(false, true);
    }

    /**
     * add a BasicObjectPoint after the first extremity of the given line
     *
     * @param relatedLine
     */
    public void addPoint(BasicObjectLine relatedLine, ImagePoint imagePoint) {
        BasicObjectPoint newPoint = new BasicObjectPoint(imagePoint, this);
        // If the first extremity is not in the list, indexOf returns -1 and the point is inserted
        // at the front.
        int index = getParams().getBasicPoints().indexOf(relatedLine.getFirstExtremity()); // after first extremity point
        getParams().getBasicPoints().add(index + 1, newPoint);
        // Intersections are kept here so that a point inserted by the user is never dropped.
        computeShape(false, false);
    }

    public void addBasicObjects(ImagePoint meImagePoint, ComplexObject oo) {

        BasicObjectPoint newPoint = new BasicObjectPoint(meImagePoint, this);
        getParams().getBasicPoints().add(newPoint);
        this.addBasicObject(newPoint, true);

        // From the second point on, each new point is linked to the one before it, so n points
        // give n-1 lines before closing.
        if (getBasicPoints().size() >= 2) { // should be at least one line from ObjectLine

            // new line
            BasicObjectLine line = new BasicObjectLine(
                    getBasicPoints().get(getBasicPoints().size() - 2),
                    newPoint,
                    oo);
            getParams().getBasicLines().add(line);
            this.addBasicObject(line, false);

        }
    }

    /**
     * action after mouse moving
     *
     * @param me
     */
    protected void actionWhenMove(java.awt.event.MouseEvent me) {
    }

    /**
     * clears the move group
     */
    protected void removeMoveGroups() {
        continuousGroup.clearAll();
    }

    protected void actionWhenPressed(java.awt.event.MouseEvent me) {

        ImagePoint meImagePoint = toImagePoint(
                new ScreenPoint(me.getX(), me.getY()),
                currentImageSlice);

        BasicObjectPoint newPoint = new BasicObjectPoint(meImagePoint, this);
        getParams().getBasicPoints().add(newPoint);
        this.addBasicObject(newPoint, true);

    }

    @Override
    protected void actionWhenDragged(java.awt.event.MouseEvent me) {

        // Points are collected only while dragging before the first click; drags after that add
        // nothing.
        if (currentImageSlice != null && nbClicks == 0) {

            ImagePoint meImagePoint = toImagePoint(
                    new ScreenPoint(me.getX(), me.getY()),
                    currentImageSlice);

            addBasicObjects(meImagePoint, this);

        }
    }

    /**
     * where the default text box arrow begins
     *
     * @return Object which extends BasicObject
     */
    public BasicObjectPoint getSurfaceDefaultArrowPosition() {
        return getParams().getBasicPoints().get(0);
    }

    @Override
    public double getSurfaceMeasure() {
        // An open curve has no area, so -1 is returned as the "no surface" value.
        if (getParams().getShape() == ComplexObjectPolyline.ComplexObjectPolylineShape.CLOSED)
            return computeSurface(getParams().getBasicPoints());
        else
            return -1;

    }

    /**
     * returns a list of Operation (for the contextual menu)
     *
     * @return list of Operation
     */
    public List<Action> getActions() {
        return getCommonActions();
    }

    
    /**
     * gets the DataModel for this extension of ComplexObject
     *
     * @return the DataModel
     */
    public MeasureDataModel getDataModel() {
        if (dataModel == null)
            return null;
        // With no object references the stored model is returned without being refreshed.
        if (getObjectOverlayParams().getObjectReferences() == null)
            return dataModel;
        // Rebuilt from the current points on every call, so edits since the last call show up.
        dataModel.clearPoints();

        // update position
        List<BasicObjectPoint> points = getPoints();
        for (BasicObjectPoint objPoint : points) {
            dataModel.addPoint(buildContextualPoint(objPoint.getParams().getPoint()));
        }

        // update color
        dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());

        // update close curve
        ((PolylineDataModel) dataModel).setClosePolyline(isCloseCurve());

        return dataModel;
    }

    @Override
    public double getPerimeterMeasure() {
        // Sums every line, so the perimeter of a closed curve includes the closing line.
        return computePerimeter(getParams().getBasicLines());
    }

    @Override
    public BasicObjectPoint getPerimeterDefaultArrowPosition() {
        return getParams().getBasicPoints().get(0);
    }

    /**
     * to call this method instead of generic "new" ("generic" class pattern)
     *
     * @return generic ComplexObject
     */
    public ComplexObject newComplexObject() {
        return new ComplexObjectContinuous();
    }

    /**
     * returns a list of BasicLine that belong directly to this ComplexObject
     *
     * @return list of object
     */
    public List<BasicObjectLine> getBasicLines() {
        return getParams().getBasicLines();
    }

    /**
     * returns a list of BasicPoint that belong directly to this ComplexObject
     *
     * @return list of object
     */
    public List<BasicObjectPoint> getBasicPoints() {
        return getParams().getBasicPoints();
    }

    /**
     * returns the complexObject
     *
     * @return this object
     */
    public ComplexObject getThisComplexObject() {
        return this;
    }

    /**
     * get the flag about the fact the curved should be closed or not
     *
     * @return true if is closed, false otherwise
     */
    public boolean isCloseCurve() {
        return this.getParams().isClosePolyline();
    }

    /**
     * set the flag about the fact the curved should be closed or not
     *
     * @param closeCurve will be true if is closed, false otherwise
     */
    public void setCloseCurve(boolean closeCurve) {
        getParams().setClosePolyline(closeCurve);
        if (getParams().isClosePolyline()) {
            getParams().setShape(ComplexObjectPolyline.ComplexObjectPolylineShape.CLOSED);
        } else {
            getParams().setShape(ComplexObjectPolyline.ComplexObjectPolylineShape.OPENED);
        }

    }

    /**
     * get the BasicObjectPolyline which represents the polyline wrapping all points together
     *
     * @return the polyline
     */
    public BasicObjectPolyline getBasicPolyline() {
        return getParams().getPolyline();
    }

    /**
     * The MoveGroup of BasicObjects within this ComplexObject.
     *
     * @return list of MoveGroup
     */

    protected java.util.List<MoveGroup> getMoveGroups() {
        java.util.List<MoveGroup> groups = new ArrayList<>();
        groups.add(continuousGroup);
        return groups;
    }

    @Override
    public ComplexObjectContinuousParams getParams() {
        return (ComplexObjectContinuousParams) super.getParams();
    }

    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        // Params of any other type are ignored, and the current state is left as it was.
        if (complexObjectParams instanceof ComplexObjectContinuousParams) {
            super.setParams(complexObjectParams);

            for (BasicObjectLine basicObjectLine : getParams().getBasicLines()) {
                this.addBasicObject(basicObjectLine, true);
            }
            for (BasicObjectPoint basicObjectPoint : getParams().getBasicPoints()) {
                this.addBasicObject(basicObjectPoint, true);
            }

        }
    }

    @Override
    public void addBasicObjects(ImagePoint meImagePoint) {
        BasicObjectPoint newPoint = new BasicObjectPoint(meImagePoint, this);
        getParams().getBasicPoints().add(newPoint);
        this.addBasicObject(newPoint, true);
    }

    /**
     * returns the points in line order; the end of the last line is added only if the curve is open
     */
    public List<BasicObjectPoint> getPoints() {
        List<BasicObjectLine> lines = getParams().getBasicLines();
        List<BasicObjectPoint> points = new ArrayList<>();

        if (lines.isEmpty())
            return points;

        BasicObjectLine line = null;

        for (int i = 0; i < lines.size(); i++) {
            line = lines.get(i);
            points.add(line.getFirstExtremity());
        }
        // In a closed curve the last line ends on the first point, so adding its end again would
        // repeat that point; for 4 lines an open curve returns 5 points and a closed one 4.
        if (!isCloseCurve())
            points.add(line.getSecondExtremity());// add endOFLine point

        return points;
    }

    @Override
    public void onComplete() {
        for (BasicObjectPoint point : getBasicPoints()) {
            point.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        }
        setBasicObjectsActionsProducer();
    }

    @Override
    public String getTypeOfDataStruct() {
        if (getParams().isClosePolyline()) {
            return "CLOSED_PLANAR";
        }
        return "OPEN_PLANAR";
    }

    @Override
    public ComplexObject getComplexObject() {
        return this;
    }

    @Override
    public boolean isVolumic() {
        // Always true for this shape type, whatever the closed state.
        return true;
    }

    @Override
    protected List<ImagePoint> getReferenceImagePointsForRegion() {

        List<ImagePoint> referenceImagePoint = new ArrayList<>();

        for (BasicObjectPoint basicPoint : getParams().getBasicPoints()) {
            // Only the first reference image point of each basic point is used.
            referenceImagePoint.add(basicPoint.getReferenceImagePoints().get(0));
        }

        return referenceImagePoint;
    }

    /**
     * removes all intersections between the basicPoints of the poly-line and closes it
     */
    private void removeIntersectionsAndClosePolyline() {

        // let's start computing shape of these points
        List<ImagePoint> imagePoints = new ArrayList<>();
        for (BasicObjectPoint point : getBasicPoints()) {
            imagePoints.add(point.getParams().getPoint());
        }

        // removes inner-intersections between new basicPoints!
        List<ImagePoint> NoIntersectionPoints = GeometryTools.removeIntersections(imagePoints);
        // A different size means points were dropped, so points and lines are rebuilt; equal sizes
        // keep the current objects.
        if (NoIntersectionPoints.size() != imagePoints.size()) {
            doDeleteMe();
            getParams().getBasicPoints().clear();
            this.getBasicObjects().clear();
            getParams().getBasicLines().clear();
            for (ImagePoint point : NoIntersectionPoints) {
                addBasicObjects(point, this);
            }
        }

        // should also close the poly-line !!!
        BasicObjectLine lastLine = new BasicObjectLine(
                getBasicPoints().get(
                        getBasicPoints().size() - 1
                ),
                getBasicPoints().get(0),
                this);
        getParams().getBasicLines().add(lastLine);

        // Shape and closed flag are set together so that getSurfaceMeasure and isCloseCurve agree.
        getParams().setShape(ComplexObjectPolyline.ComplexObjectPolylineShape.CLOSED);
        getParams().setClosePolyline(true);
    }

    /**
     * if true, the polygon is closed without asking the user
     *
     * @param alwaysClosedObject
     */
    public void setAlwaysClosedObject(boolean alwaysClosedObject) {
        this.alwaysClosedObject = alwaysClosedObject;
    }

    public boolean isAlwaysClosedObject() {
        return alwaysClosedObject;
    }
}
