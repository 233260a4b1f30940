/*
 * Holds one user-drawn seed for a volume detection: a line segment, an optional circle and an
 * add-or-remove mode. compute turns the seed into voxels by flood fill. It builds a combined
 * condition from a histogram of the values along the segment, a Sobel check, or both, according to
 * the detection's algorithm type, and always adds the cut-data condition. It fills from every
 * discrete point of the segment, then merges the filled voxels into the caller's result or
 * subtracts them from it. As a history item, redo and undo add or remove this seed on the
 * detection and then trigger a recompute.
 */
package lorratec.om.image.volume.toolbar.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorratec.om.image.dicomImage;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.algorithm.FloodFillCheckConditionCombined;
import lorratec.om.image.volume.algorithm.FloodFillCheckConditionSobel;
import lorratec.om.image.volume.algorithm.FloodFillConditionCutData;
import lorratec.om.image.volume.algorithm.FloodFillConditionHistogram;
import lorratec.om.image.volume.algorithm.FloodFillTopologyNeighbours;
import lorratec.om.image.volume.enums.FloodFillAlgorithmType;
import lorratec.om.image.volume.event.VolumeDetectionChangedEvent;
import lorratec.om.image.volume.toolbar.history.VolumeDetectionHistoryItem;
import lorratec.util.DefaultProgressModel;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.BooleanArrayImageSource;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.FloodFillTopology;
import lorratec.util.geometry.floodfill.FloodfillAlgorithm;
import lorratec.util.geometry.floodfill.ImageSource;

/**
 * The Class VolumeDetectionStartData.
 *
 * @param <T> the generic type
 */
public class VolumeDetectionStartData<T> implements VolumeDetectionHistoryItem {

    private boolean drawingEnabled = true;

    /**
     * Chooses in compute whether the filled region is added to the caller's result or removed from
     * it.
     */
    private boolean addVolumeEnabled = true;

    private LineSegment<PixelPosition3D> lineSegment = null;

    private Circle circle;

    private final VolumeDetection<T> volumeDetection;

    private final DefaultProgressModel floodFillProgressModel = new DefaultProgressModel();

    private final dicomImage[] mprDicomImages;

    /**
     * Index i holds how many segment points have the value minHistogramValue + i; it is rebuilt on
     * every getHistogramData call.
     */
    private int[] lineSegmentHistogram;

    private int maxHistogramValue;

    private int minHistogramValue;

    /**
     * Instantiates a new volume detection start data.
     *
     * @param volumeDetection the volume detection
     * @param mprDicomImages  the MPR dicom images
     */
    public VolumeDetectionStartData(VolumeDetection<T> volumeDetection, dicomImage[] mprDicomImages) {
        this.volumeDetection = volumeDetection;
        this.mprDicomImages = mprDicomImages;
    }

    /**
     * Checks if is drawing enabled.
     *
     * @return true, if is drawing enabled
     */
    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    /**
     * Sets the drawing enabled.
     *
     * @param isDrawing the new drawing enabled
     */
    public void setDrawingEnabled(boolean isDrawing) {
        drawingEnabled = isDrawing;
    }

    /**
     * Sets the adds the volume enabled.
     *
     * @param isAdd the new adds the volume enabled
     */
    public void setAddVolumeEnabled(boolean isAdd) {
        this.addVolumeEnabled = isAdd;
    }

    /**
     * Gets the line segment.
     *
     * @return the line segment
     */
    public LineSegment<PixelPosition3D> getLineSegment() {
        return lineSegment;
    }

    /**
     * Sets the starting line segment.
     *
     * @param lineSegment the new starting line segment
     */
    public void setStartingLineSegment(LineSegment<PixelPosition3D> lineSegment) {
        // A zero-length segment is ignored. Null clears the seed and fires a change event only
        // when a segment was set. Any other segment is stored and fires the event unless it is the
        // very instance already held.
        if ((lineSegment == null || lineSegment.getLength() != 0)
                && ((lineSegment == null || (this.lineSegment != null))
                && lineSegment != this.lineSegment
                || (lineSegment != null && !lineSegment.equals(this.lineSegment)))) {
            this.lineSegment = lineSegment;
            volumeDetection.getEventProducer().fireEvent(new VolumeDetectionChangedEvent(volumeDetection));
        }
    }

    /**
     * Gets the histogram data.
     *
     * @return the histogram data
     */
    public int[] getHistogramData() {
        // Recomputes on every call instead of caching, so the histogram always matches the current
        // segment and image values.
        if (lineSegment == null) {
            return null;
        }

        computeHistogramData();
        return lineSegmentHistogram;
    }

    /**
     * Besides the histogram array, this sets the min and max fields from which compute builds the
     * histogram condition.
     */
    private void computeHistogramData() {
        if (lineSegment == null) {
            return;
        }

        ImageSource<T> imageSource = volumeDetection.getImageSource();
        List<PixelPosition3D> linePoints = getLineSegmentPoints();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE + 1;
        for (PixelPosition3D pos : linePoints) {
            // The image source must yield Integer values here; any other type fails the cast with
            // ClassCastException.
            int value = (Integer) imageSource.getValue(pos);
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        maxHistogramValue = max;
        minHistogramValue = min;

        // Example: values 10, 12, 12, 15 give min 10 and max 15, so the array has 6 slots, filled
        // as [1,0,2,0,0,1].
        lineSegmentHistogram = new int[max - min + 1];
        Arrays.fill(lineSegmentHistogram, 0);
        for (PixelPosition3D pos : linePoints) {
            int value = (Integer) imageSource.getValue(pos);
            int index = value - min;
            lineSegmentHistogram[index]++;
        }
    }

    private List<PixelPosition3D> getLineSegmentPoints() {
        PixelPosition3D point1 = lineSegment.getPoint1();
        PixelPosition3D point2 = lineSegment.getPoint2();

        // The discrete points of a segment built from the two end points serve both as histogram
        // samples and as flood-fill seeds.
        return new LineSegment<>(point1, point2).computeDiscretePoints();
    }

    /**
     * Compute. result-array contains 1 for all pixels that belong to a volume.
     *
     * @param result         the result
     * @param borderPoints   points of the border of the volume
     * @return true if the flood fill algorithm stopped at its limits, or if no
     *         line segment is set
     */
    public boolean compute(BooleanArrayImageSource result, List<PixelPosition3D> borderPoints) {
        BooleanArrayImageSource volume = new BooleanArrayImageSource(result.getXmax(), result.getYmax(), result.getZmax());

        // Without a segment nothing is filled, result is left untouched, and true is returned.
        if (lineSegment == null) {
            return true;
        }

        ImageSource<T> imageSource = volumeDetection.getImageSource();

        FloodfillAlgorithm<T, Boolean> floodfillAlgorithm = new FloodfillAlgorithm<>(imageSource);

        FloodFillCheckConditionCombined<T> condition = new FloodFillCheckConditionCombined<>();

        FloodFillAlgorithmType algorithmType = volumeDetection.getAlgorithmType();

        // HISTOGRAM and COMBINED add the histogram test, and SOBEL and COMBINED add the Sobel
        // test; the cut-data test below is added in every case.
        if (algorithmType == FloodFillAlgorithmType.HISTOGRAM || algorithmType == FloodFillAlgorithmType.COMBINED) {
            // computes the histogram first so that its min and max values are current
            int[] histogramData = getHistogramData();
            FloodFillConditionHistogram<T> histogramCondition = new FloodFillConditionHistogram<>(minHistogramValue,
                    maxHistogramValue, histogramData, volumeDetection.getLineValueThreshold());

            double lineSegmentMinThreshold = volumeDetection.getLineSegmentMinThreshold();
            histogramCondition.setMinimumThreshold(lineSegmentMinThreshold);
            double lineSegmentMaxThreshold = volumeDetection.getLineSegmentMaxThreshold();
            histogramCondition.setMaximumThreshold(lineSegmentMaxThreshold);

            condition.addCheckCondition(histogramCondition);
        }

        if (algorithmType == FloodFillAlgorithmType.SOBEL || algorithmType == FloodFillAlgorithmType.COMBINED) {
            FloodFillCheckConditionSobel<T> sobelCondition = new FloodFillCheckConditionSobel<>(volumeDetection.getSobelValue(),
                    volumeDetection.is3D(), volumeDetection.getImageSliceViewer().getPixelSize());
            condition.addCheckCondition(sobelCondition);
        }

        FloodFillCheckCondition<T> cutDataCondition = new FloodFillConditionCutData<>(volumeDetection);
        condition.addCheckCondition(cutDataCondition);

        // Corners are never switched on here, so the fill uses 4 neighbours in 2D and 6 in 3D.
        FloodFillTopology topology = new FloodFillTopologyNeighbours(imageSource, volumeDetection.is3D());

        DefaultProgressModel progressModel = volumeDetection.getProgressModel();

        // The detection's own progress model is reset with twice maxIterations as its maximum. The
        // fill itself reports to this object's separate floodFillProgressModel, whose cancel flag
        // is cleared just before computing.
        progressModel.setCanceled(false);
        progressModel.setMinimum(0);
        int maxIterations = volumeDetection.getMaxIterations();
        progressModel.setMaximum(maxIterations * 2);
        progressModel.setValue(1);

        List<PixelPosition3D> linePoints = getLineSegmentPoints();
        List<PixelPosition3D> borderPointsExternal = new ArrayList<>();
        floodfillAlgorithm.setMaxIterationCount(maxIterations);
        floodfillAlgorithm.setMaxPixelsCount(volumeDetection.getMaxPixels());
        floodfillAlgorithm.setProgressModel(floodFillProgressModel);
        floodFillProgressModel.setCanceled(false);
        // The fill writes TRUE into volume and collects external border positions; this method's
        // return value is the negation of the algorithm's compute result.
        boolean isMaxReached = !floodfillAlgorithm.compute(linePoints, condition, topology, volume,
                borderPointsExternal, Boolean.TRUE, circle, volumeDetection.isCalculationInsideBoundaryEnabled());

        // Border points are gathered only when the caller passes a list, and they are appended to
        // it, so existing entries stay.
        if (borderPoints != null) {
            borderPoints.addAll(computeBorderPointsOfVolume(volume, topology, borderPointsExternal));
        }

        if (addVolumeEnabled) {
            result.addVolume(volume);
        } else {
            result.removeVolume(volume);
        }

        return isMaxReached;
    }

    /**
     * Turns the fill's external border positions into voxels of the volume. A border position that
     * is inside the volume is taken as is. Otherwise, each of its unvisited neighbours that lies
     * inside the volume is taken when countNeighbours on it returns a non-zero count.
     */
    private List<PixelPosition3D> computeBorderPointsOfVolume(BooleanArrayImageSource source, FloodFillTopology topology,
            List<PixelPosition3D> borderPointsExternal) {
        List<PixelPosition3D> result = new ArrayList<>();
        // Positions are marked in checkedPoints when they are taken or examined, so no voxel
        // appears twice in the result even when several border positions share neighbours.
        BooleanArrayImageSource checkedPoints = new BooleanArrayImageSource(source.getXmax(), source.getYmax(),
                source.getZmax());

        for (PixelPosition3D borderPoint : borderPointsExternal) {
            if (!checkedPoints.getValue(borderPoint)) {
                if (source.getValue(borderPoint)) {
                    result.add(borderPoint);
                    checkedPoints.setValue(borderPoint, true);
                } else {
                    List<PixelPosition3D> neighbours = topology.getNeighbours(borderPoint);

                    for (PixelPosition3D neighbour : neighbours) {
                        if (!checkedPoints.getValue(neighbour)) {
                            checkedPoints.setValue(neighbour, true);
                            if (source.getValue(neighbour)) {
                                if (VolumeDetection.countNeighbours(source, topology, neighbour, false) != 0) {
                                    result.add(neighbour);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resets the range of the shared flood-fill progress model from the detection's current max
     * iteration count and returns it, so a progress display can be bound before compute runs.
     */
    public DefaultProgressModel getInitializedProgress() {
        floodFillProgressModel.setRangeProperties(0, 1, 0, volumeDetection.getMaxIterations(), false);
        return floodFillProgressModel;
    }

    @Override
    public void redo() {
        // Redo and undo each change the detection's seed list and then call startCompute, so the
        // volume is recalculated after every history step.
        volumeDetection.addStartData(this);
        volumeDetection.startCompute();
    }

    @Override
    public void undo() {
        volumeDetection.removeStartData(this);
        volumeDetection.startCompute();
    }

    /**
     * @return the MPR dicom images
     */
    public dicomImage[] getMprDicomImages() {
        return mprDicomImages;
    }

    /**
     * @return the circle
     */
    public Circle<PixelPosition3D> getCircle() {
        return circle;
    }

    /**
     * @param circle the circle to set
     */
    public void setCircle(Circle circle) {
        this.circle = circle;
    }
}
