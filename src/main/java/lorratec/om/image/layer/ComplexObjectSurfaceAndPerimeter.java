/*
 * Computes and displays area and perimeter measures for an overlay shape as movable text labels,
 * each tied by an arrow to a point of the shape. Subclasses that implement ISurfaceProvider or
 * IPerimeterProvider supply the raw value and a default arrow anchor. The display methods format
 * that value in cm or pixel units, build a label the first time, later only refresh its text, and
 * register the label both among this object's basic objects and in its own move group. The
 * setDisplay methods show or hide a label by flipping its painted flag. computeSurface uses a
 * shoelace sum when all points share one z, and otherwise a row-by-row pixel count.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.om.image.IPerimeterProvider;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.PolygonIntersectionAlgorithm;

public abstract class ComplexObjectSurfaceAndPerimeter extends ComplexObject {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    /**
     * Stays null until the first successful display; after that the label is hidden or shown
     * through its painted flag and is not discarded.
     */
    private BasicObjectLabel surfaceLabel;
    private BasicObjectLabel perimeterLabel;
    // group to move the surface measure label
    private ComplexObject.MoveGroup surfaceGroup;
    // group to move the perimeter measure label
    private ComplexObject.MoveGroup perimeterGroup;
    /**
     * Store in memory if we already logged the fact that the polygon is self intersecting. This is to avoid logging the same message
     * repeatedly.
     */
    private boolean surfaceErrorLogged = false;

    /**
     * Default Constructor.
     */
    public ComplexObjectSurfaceAndPerimeter() {
        // Each label is later put into its own group, so the surface and perimeter labels move
        // independently of each other.
        surfaceGroup = new ComplexObject.MoveGroup(this);
        perimeterGroup = new ComplexObject.MoveGroup(this);
    }

    @Override
    protected void adaptMeasures() {
        // Only painted labels are refreshed here; a hidden label keeps old text until it is shown
        // again, and displaySurfaceMeasure then rewrites it.
        if ((surfaceLabel != null) && (surfaceLabel.getParams().isPainted())) {
            // The label already exists, so displaySurfaceMeasure only updates its text and does
            // not use the position passed in.
            displaySurfaceMeasure(surfaceLabel.getParams().getFirstArrowExtremity());
        }
        if ((perimeterLabel != null) && (perimeterLabel.getParams().isPainted())) {
            displayPerimeterMeasure(perimeterLabel.getParams().getFirstArrowExtremity());
        }
        // Label texts are updated before the parent class adapts its own measures.
        super.adaptMeasures();
    }

    @Override
    protected void doDeleteMe() {
        super.doDeleteMe();
        // The groups are emptied after the parent deletion, so no label stays referenced by a
        // group of the deleted object.
        surfaceGroup.clearAll();
        perimeterGroup.clearAll();
    }

    @Override
    protected void removeFromMoveGroups(BasicObject basicObject) {
        super.removeFromMoveGroups(basicObject);
        // The object is removed from both label groups as well, so it is not moved along with a
        // label it no longer belongs to.
        perimeterGroup.removeBasicObject(basicObject);
        surfaceGroup.removeBasicObject(basicObject);
    }

    /**
     * The first call creates the surface label at position, or at the provider's default anchor
     * when position is null. Each later call flips its visibility. If no surface is available, it
     * returns before any painting or repaint.
     */
    public void setDisplaySurfaceLabel(BasicObjectPoint position) {
        if (surfaceLabel == null) {
            final boolean surfaceDisplayed = displaySurfaceMeasure(position);
            if (!surfaceDisplayed) {
                return;
            }
        } else {
            // Toggle: a painted label becomes hidden, and a hidden label becomes painted.
            surfaceLabel.getParams().setPainted(!surfaceLabel.getParams().isPainted());
            if (surfaceLabel.getParams().isPainted()) {
                if (position != null) {
                    surfaceLabel.setFirstArrowExtremity(position);
                }
                displaySurfaceMeasure(position);
            } else {
                // Hiding a label may drop the calibration when neither label remains painted.
                updateRegionAfterRemoveSurfaceOrPerimeterLabel();
            }
        }
        // The arrow end is painted on every path that gets here, including the one that just hid
        // the label.
        surfaceLabel.getParams().getFirstArrowExtremity().getParams().setPainted(true);
        // The arrow end is enabled only while the data model exists and is unsaved.
        if ((getDataModel() != null) && (!getDataModel().getIsSaved())) {
            surfaceLabel.getParams().getFirstArrowExtremity().setEnabled(true);
        }
        repaintSlices();
    }

    /**
     * Perimeter counterpart of setDisplaySurfaceLabel, with the same toggle and creation rules.
     */
    public void setDisplayPerimeterLabel(BasicObjectPoint position) {
        if (perimeterLabel == null) {
            final boolean perimeterDisplayed = displayPerimeterMeasure(position);
            if (!perimeterDisplayed) {
                return;
            }
        } else {
            perimeterLabel.getParams().setPainted(!perimeterLabel.getParams().isPainted());
            if (perimeterLabel.getParams().isPainted()) {
                if (position != null) {
                    perimeterLabel.setFirstArrowExtremity(position);
                }
                displayPerimeterMeasure(position);
            } else {
                updateRegionAfterRemoveSurfaceOrPerimeterLabel();
            }
        }
        perimeterLabel.getParams().getFirstArrowExtremity().getParams().setPainted(true);
        if ((getDataModel() != null) && (!getDataModel().getIsSaved())) {
            perimeterLabel.getParams().getFirstArrowExtremity().setEnabled(true);
        }
        repaintSlices();
    }

    /**
     * Returns false, creating nothing, when this object is not a surface provider or its surface
     * is negative. Example in mm units: 1234.567 gives 1234.567 / 100 = 12.34567, which rounds to
     * 12.35, shown as "S = 12.35 cm²".
     */
    private boolean displaySurfaceMeasure(BasicObjectPoint position) {
        if (!(this instanceof ISurfaceProvider)) {
            return false;
        }
        String surfaceMeasure;
        ISurfaceProvider thisSurfaceProvider = (ISurfaceProvider)this;
        // A negative surface is treated as unavailable.
        if (thisSurfaceProvider.getSurfaceMeasure() < 0) {
            return false;
        } else if (getObjectOverlayParams().getMeasureDisplayUnit().equals("mm")) {
            // surface in cm²
            float surfCm = (float)(thisSurfaceProvider.getSurfaceMeasure() / 100d);
            // Rounds to two decimals by scaling by 100, rounding to an int and dividing back.
            surfCm = Math.round(surfCm * 100) / 100f;
            surfaceMeasure = "S = " + surfCm + " cm²";
        } else {
            // surface in pix²
            float surfPix = (float)thisSurfaceProvider.getSurfaceMeasure();
            // value with only two digits
            surfPix = Math.round(surfPix * 100) / 100f;
            surfaceMeasure = "S = " + surfPix + " pix²";
        }
        // The label is built only once; later calls just replace its text.
        if (surfaceLabel == null) {
            BasicObjectPoint arrowPosition = position;
            if (arrowPosition == null) {
                arrowPosition = thisSurfaceProvider.getSurfaceDefaultArrowPosition();
            }
            double[] gapFactors = getGapFactors();
            // The label sits DEFAULT_GAP, scaled by the gap factors, away from the arrow point.
            // Example: an arrow at (100, 50) with factors (1, 1) puts the text at (100 +
            // DEFAULT_GAP, 50 + DEFAULT_GAP). The perimeter label uses the opposite offset.
            BasicObjectPoint surfacePosition = new BasicObjectPoint(arrowPosition.getParams().getImagePoint().plus(new ImagePoint(DEFAULT_GAP * gapFactors[0], DEFAULT_GAP * gapFactors[1])), this);
            computeVisiblePoint(surfacePosition);
            surfaceLabel = new BasicObjectLabel(surfacePosition, arrowPosition, new String[] {surfaceMeasure}, this);
            surfaceLabel.addActionsProducer(this);
            if ((getDataModel() != null) && (!getDataModel().getIsSaved())) {
                arrowPosition.setEnabled(true);
            }
            arrowPosition.getParams().setPainted(true);
        } else {
            surfaceLabel.getParams().setLabelText(new String[]{surfaceMeasure});
        }
        // The contains checks keep repeated calls, such as those from adaptMeasures, from adding
        // the label twice.
        if (!basicObjects.contains(surfaceLabel)) {
            addBasicObject(surfaceLabel, false);
        }
        if (!surfaceGroup.contains(surfaceLabel)) {
            surfaceGroup.addIndependentBasicObject(surfaceLabel);
        }
        return true;
    }

    /**
     * Unlike the surface version, it does not check for a negative value, so any perimeter
     * provider gets a label. Example in mm units: 123.456 gives 12.3456, which rounds to "P =
     * 12.35 cm".
     */
    private boolean displayPerimeterMeasure(BasicObjectPoint position) {
        if (!(this instanceof IPerimeterProvider)) {
            return false;
        }
        IPerimeterProvider thisPerimeterProvider = (IPerimeterProvider)this;
        String perimeterMeasure;
        if (getObjectOverlayParams().getMeasureDisplayUnit().equals("mm")) {
            // perimeter in cm
            float perimCm = (float)(thisPerimeterProvider.getPerimeterMeasure() / 10d);
            // value with only two digits
            perimCm = Math.round(perimCm * 100) / 100f;
            perimeterMeasure = "P = " + perimCm + " cm";
        } else {
            // perimeter in pix
            float perimPix = (float)thisPerimeterProvider.getPerimeterMeasure();
            // value with only two digits
            perimPix = Math.round(perimPix * 100) / 100f;
            perimeterMeasure = "P = " + perimPix + " pix";
        }
        if (perimeterLabel == null) {
            BasicObjectPoint arrowPosition = position;
            if (arrowPosition == null) {
                arrowPosition = thisPerimeterProvider.getPerimeterDefaultArrowPosition();
            }
            double[] gapFactors = getGapFactors();
            // The offset is the negative of the surface label's, so the two labels land on
            // opposite sides of their arrow points.
            BasicObjectPoint perimeterPosition = new BasicObjectPoint(arrowPosition.getParams().getImagePoint().plus(new ImagePoint(- DEFAULT_GAP * gapFactors[0], - DEFAULT_GAP * gapFactors[1])), this);
            computeVisiblePoint(perimeterPosition);
            perimeterLabel = new BasicObjectLabel(perimeterPosition, arrowPosition, new String[] {perimeterMeasure}, this);
            perimeterLabel.addActionsProducer(this);
            if ((getDataModel() != null) && (!getDataModel().getIsSaved())) {
                arrowPosition.setEnabled(true);
            }
            arrowPosition.getParams().setPainted(true);
        } else {
            perimeterLabel.getParams().setLabelText(new String[]{perimeterMeasure});
        }
        if (!basicObjects.contains(perimeterLabel)) {
            addBasicObject(perimeterLabel, false);
        }
        if (!perimeterGroup.contains(perimeterLabel)) {
            perimeterGroup.addIndependentBasicObject(perimeterLabel);
        }
        return true;
    }

    /**
     * Compute surface for the specified polygon. This method will check if the slice is axial or not, then it will call computeSurfaceAxial or
     * computeSurfaceNonAxial accordingly.
     * @param basicPoints
     * @return The surface for the specified polygon in mm2
     */
    public float computeSurface(List<BasicObjectPoint> basicPoints) {
        // Each point is mapped to 3D and grouped by exact z value. One distinct z means the
        // polygon lies in a single axial plane and the shoelace formula applies. Several z values
        // switch to the pixel-counting method.
        this.updateRegionForMeasure();

        // check if the slice is axial or not
        List<Point3D> point3dList = basicPoints.stream().map(element -> this.buildContextualPoint(element.getParams().getImagePoint())).collect(Collectors.toList());
        Map<Double, List<Point3D>> map = point3dList.stream().collect(Collectors.groupingBy(Point3D::getZ));

        // call computeSurfaceAxial if the slice is axial and computeSurfaceNonAxial if the slice is not axial.
        float result;
        if (map.keySet().size() > 1) {
            result = computeSurfaceNonAxial(basicPoints);
        } else {
            result = computeSurfaceAxial(basicPoints);
        }
        return result;
    }

    /**
     * Compute surface in axial orientation only. The method uses the polygon (shoelace) formula: the surface is the absolute value of half
     * the sum over all consecutive points of (xi * yi+1 - yi * xi+1), the last point being joined to the first one.
     * @param basicPoints
     * @return The surface for the specified polygon in mm2. If the polygon is self intersecting, set the result as NaN.
     */
    public float computeSurfaceAxial(List<BasicObjectPoint> basicPoints) {
        List<ImagePoint> imagePoints = basicPoints.stream().map(element -> element.getParams().getPoint()).collect(Collectors.toList());
        float surface = 0f;
        // For a self-intersecting polygon the result is NaN. The error is logged once and not
        // logged again until a valid polygon clears the flag.
        if (!PolygonIntersectionAlgorithm.hasIntersection(imagePoints)) {
            for (int i = 0; i < basicPoints.size(); i++) {
                int j = i + 1;
                // The last point wraps to index 0 to close the polygon. Example: square (0,0),
                // (10,0), (10,10), (0,10) gives terms 0, 100, 100, 0, a sum of 200, and an area of
                // 200 / 2 = 100.
                if (i == basicPoints.size() - 1) {
                    j = 0;
                }
                Point3D point1 = buildContextualPoint(basicPoints.get(i).getParams().getImagePoint());
                Point3D point2 = buildContextualPoint(basicPoints.get(j).getParams().getImagePoint());
                surface += point1.getX() * point2.getY() - point1.getY() * point2.getX();
            }
            surface /= 2;
            surfaceErrorLogged = false;
        } else {
            surface = Float.NaN;
            if (!surfaceErrorLogged) {
                LOGGER.error("The surface cannot be computed. The polygon is self-intersecting.");
                surfaceErrorLogged = true;
            }
        }
        // The absolute value makes the result the same for clockwise and counter-clockwise point
        // order; NaN stays NaN.
        return Math.abs(surface);
    }

    /**
     * Compute surface in non axial orientation only. For each image row covered by the polygon, calls crossSection that returns the
     * intervals of pixels in the polygon for that row (e.g. [4, 8] U [76, 97] => pixels 4 to 8 and 76 to 97 are in the polygon), and counts them.
     * @param basicPoints
     * @return The surface for the specified polygon in mm2
     */
    public float computeSurfaceNonAxial(List<BasicObjectPoint> basicPoints) {
        // Counts the image pixels inside the polygon, then converts the count to an area with the
        // pixel spacings. Example: 3 rows of 4 pixels give 12 pixels, and with 0.5 spacing on both
        // axes that is 12 * 0.5 * 0.5 = 3.
        int surface = 0;
        //calculate min and max y-value of the region
        int ymin = Integer.MAX_VALUE;
        int ymax = Integer.MIN_VALUE;

        Iterator basicPointsIte = basicPoints.iterator();
        while (basicPointsIte.hasNext()) {
            BasicObjectPoint basicPoint =  (BasicObjectPoint)basicPointsIte.next();
            // The y extent is truncated to int by the cast.
            ymin = (int)Math.min(ymin,  basicPoint.getParams().getImagePoint().getY());
            ymax = (int)Math.max(ymax,  basicPoint.getParams().getImagePoint().getY());
        }
        final int width = getMyDicomImage().getWidth();
        final int height = getMyDicomImage().getHeight();
        float[] section;
        // Rows are clamped to the image height, so parts of the polygon outside the image are not
        // counted.
        for (int i = Math.max(ymin, 0); i <= Math.min(ymax, height - 1); i++){
            // The returned array holds start/end pairs of column bounds, read two entries at a
            // time below.
            section  = crossSection(basicPoints, i, 1);

            for (int s = 0; s < section.length; s += 2) {
                // Bounds are inclusive and clamped to the image width; the interval [4, 8] counts
                // the 5 pixels 4 to 8.
                for (int j = (int)Math.max(section[s], 0);
                j <= (int)Math.min(section[s+1], width - 1);
                j++) {
                    surface++;
                }
            };
        }
        return Math.abs(surface) * getPixelSpacingX(this.getMyDicomImage()) * getPixelSpacingY(this.getMyDicomImage());
    }

    /**
     * Sums the lengths of the given lines, scaling x and y separately by pixel spacing so
     * non-square pixels are handled. Example: (0,0) to (3,4) with spacing 1 and 1 is 5; with x
     * spacing 2 it is sqrt(16 + 36) ≈ 7.21. An empty list gives 0.
     */
    public double computePerimeter(List<BasicObjectLine> basicLines) {
        this.updateRegionForMeasure();
        double perimeter = 0d;

        Iterator linesIte = basicLines.iterator();
        while (linesIte.hasNext()) {
            BasicObjectLine basicLine = (BasicObjectLine)linesIte.next();
            double x1 = basicLine.getFirstExtremity().getParams().getImagePoint().getX();
            double y1 = basicLine.getFirstExtremity().getParams().getImagePoint().getY();
            double x2 = basicLine.getSecondExtremity().getParams().getImagePoint().getX();
            double y2 = basicLine.getSecondExtremity().getParams().getImagePoint().getY();
            double lineLength = Math.sqrt(Math.pow((y2 - y1) * getPixelSpacingY(this.getMyDicomImage()) , 2) + Math.pow((x2 - x1) * getPixelSpacingX(this.getMyDicomImage()), 2));
            perimeter = perimeter + lineLength;
        }
        return perimeter;
    }

    /**
     * Same length sum as computePerimeter, over LineSegment end points instead of line objects.
     */
    public double computePerimeterWithSegments(List<LineSegment> lineSegments) {
        this.updateRegionForMeasure();
        double perimeter = 0d;

        Iterator<LineSegment> segmentsIte = lineSegments.iterator();
        while (segmentsIte.hasNext()) {
            LineSegment line = segmentsIte.next();
            double x1 = line.getPoint1().getX();
            double y1 = line.getPoint1().getY();
            double x2 = line.getPoint2().getX();
            double y2 = line.getPoint2().getY();
            double lineLength = Math.sqrt(Math.pow((y2 - y1) * getPixelSpacingY(this.getMyDicomImage()) , 2) + Math.pow((x2 - x1) * getPixelSpacingX(this.getMyDicomImage()), 2));
            perimeter = perimeter + lineLength;
        }
        return perimeter;
    }

    protected void updateRegionAfterRemoveSurfaceOrPerimeterLabel() {
        // The calibration module is dropped and the unit returns to pix only when all of these
        // hold: no US region is required, a calibration is set, and neither label is painted.
        if (!usRegionRequired && (usRegionCalibrationModule != null) && (perimeterLabel == null || !perimeterLabel.getParams().isPainted()) && (surfaceLabel == null || !surfaceLabel.getParams().isPainted())) {
            usRegionCalibrationModule = null;
            getObjectOverlayParams().setMeasureDisplayUnit("pix");
        }
    }

    @Override
    public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable) {
        // The copy is first given this object's label instances. Then each label adds its own copy
        // to the new object's overlay.
        ComplexObjectSurfaceAndPerimeter copyComplexObject = (ComplexObjectSurfaceAndPerimeter)initializeCopy(msobj, di);
        List<BasicObject> objectsToAdd = new ArrayList<>();
        if (surfaceLabel != null) {
            copyComplexObject.setSurfaceLabel(surfaceLabel);
            objectsToAdd.add(surfaceLabel);
        }
        if (perimeterLabel != null) {
            copyComplexObject.setPerimeterLabel(perimeterLabel);
            objectsToAdd.add(perimeterLabel);
        }
        if (!objectsToAdd.isEmpty()) {
            for (BasicObject objectToAdd : objectsToAdd) {
                objectToAdd.getCopyAndAddToOverlay(copyComplexObject);
            }
        }
        return copyComplexObject;
    }

    /**
     * @return The surfaceLabel.
     */
    public BasicObjectLabel getSurfaceLabel() {
        return surfaceLabel;
    }

    /**
     * Set the surfaceLabel.
     * @param surfaceLabel the surfaceLabel to set
     */
    public void setSurfaceLabel(BasicObjectLabel surfaceLabel) {
        this.surfaceLabel = surfaceLabel;
    }

    /**
     * @return The perimeterLabel.
     */
    public BasicObjectLabel getPerimeterLabel() {
        return perimeterLabel;
    }

    /**
     * Set the perimeterLabel.
     * @param perimeterLabel the perimeterLabel to set
     */
    public void setPerimeterLabel(BasicObjectLabel perimeterLabel) {
        this.perimeterLabel = perimeterLabel;
    }

    /**
     * @return the basic points that represent the complexObject.
     */
    public abstract List<BasicObjectPoint> getBasicPoints();

    /**
     * A label whose arrow point is no longer one of the shape's points is reattached to the first
     * point. Because of the get(0) call, getBasicPoints must not be empty when a label exists.
     */
    protected void repositionPerimeterAndSurface() {
        BasicObjectLabel perimeterLabel = this.getPerimeterLabel();
        BasicObjectLabel surfaceLabel = this.getSurfaceLabel();

        if (perimeterLabel != null) {
            BasicObjectPoint firstArrowExtremity = perimeterLabel.getParams().getFirstArrowExtremity();
            if (!this.getBasicPoints().contains(firstArrowExtremity)) {
                perimeterLabel.getParams().setFirstArrowExtremity(this.getBasicPoints().get(0));
            }
        }

        if (surfaceLabel != null) {
            BasicObjectPoint firstArrowExtremity = surfaceLabel.getParams().getFirstArrowExtremity();
            if (!this.getBasicPoints().contains(firstArrowExtremity)) {
                surfaceLabel.getParams().setFirstArrowExtremity(this.getBasicPoints().get(0));
            }
        }
    }
}
