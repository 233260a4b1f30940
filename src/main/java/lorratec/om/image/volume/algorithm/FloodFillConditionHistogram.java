package lorratec.om.image.volume.algorithm;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.ImageSource;

/**
 * The flood fill check condition to check the histogram for a point on the image.
 * <p>
 * It is assumed that all values in the histogram are positive integers and that they are given with
 * a leading minimum value. e.g. if histogram = {1,3,4} it is assumed that values have minimum X and
 * maximum X+2 e.g. X=10 -> min = 10, max = at least 12.
 * <p>
 * can compute real maximum by finding the biggest number in the histogram array + minimumX.
 * <p>
 * If the histogramValueThreshold is 0, the histogram values are not checked.
 * 
 * @param <T>
 *            the type of the image source
 */
public class FloodFillConditionHistogram<T> implements FloodFillCheckCondition<T> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final int MINIMUM_DIFFERENCE_BETWEEN_MAX_AND_MIN_ACCEPTABLE = 200;


    private final int minimum;
    private final int maximum;
    private final int[] histogram;
    private int histogramValueMinimum;
    private int histogramValueMaximum;
    private double minimumThreshold;
    private double maximumThreshold;
    private final double histogramValueThreshold;


    /**
     * Creates a check condition using the given arguments.
     * 
     * @param min
     *            int; the minimum value as determined by the histogram
     * @param max
     *            int; max determined by histogram
     * @param histogram
     *            int[]; the histogram values
     * @param valueThreshold
     *            double; If not 0, values in histogram have to be at least (maximum value in
     *            histogram - minimum value in histogram) * histogramValueThreshold to be accepted.
     */
    public FloodFillConditionHistogram(int min, int max, int[] histogram, double valueThreshold) {
        this.minimum = min;
        this.maximum = max;
        this.histogram = histogram;
        this.histogramValueThreshold = valueThreshold;
        histogramValueMinimum = Integer.MAX_VALUE;
        histogramValueMaximum = 0;
        for (int val : histogram) {
            histogramValueMinimum = Math.min(histogramValueMinimum, val);
            histogramValueMaximum = Math.max(histogramValueMaximum, val);
        }
    }

    @Override
    public boolean checkPoint(ImageSource<T> imageSource, PixelPosition3D point) {
        int value = (Integer) imageSource.getValue(point);

        // Both thresholds default to 0, so without the setters the acceptable range is exactly
        // [minimum, maximum], subject to the minimum width below.
        double maximumAcceptable = maximum + 100 * maximumThreshold;

        double minimumAcceptable = minimum - 600 * minimumThreshold;

        // The range is at least 200 wide, widened downward only; for maximumAcceptable=150 and
        // minimumAcceptable=100, the minimum becomes -50.
        if (maximumAcceptable - minimumAcceptable < MINIMUM_DIFFERENCE_BETWEEN_MAX_AND_MIN_ACCEPTABLE) {
            minimumAcceptable = maximumAcceptable - MINIMUM_DIFFERENCE_BETWEEN_MAX_AND_MIN_ACCEPTABLE;
        }

        // Both debug lines are logged for every checked point.
        LOGGER.debug("Minimum acceptable = " + minimumAcceptable);
        LOGGER.debug("Maximum acceptable = " + maximumAcceptable);

        if (histogramValueThreshold != 0) {
            int index = (value - minimum);
            // Values outside the histogram's index range skip the frequency test and are judged
            // only by the range limits.
            if (index < histogram.length && index >= 0) {
                int histogramValue = histogram[index];
                // For counts {1,3,5} and a threshold of 0.5, a value needs a count of at least
                // (5-1)*0.5=2.
                if (histogramValue < (histogramValueMaximum - histogramValueMinimum) * histogramValueThreshold)
                    return false;
            }
        }
        if (value < minimumAcceptable)
            return false;
        return value <= maximumAcceptable;
    }

    /**
     * Set minimum threshold; the min value for the histogram is decreased by this factor, so that
     * smaller values in the histogram get accepted.
     * 
     * @param minimumThreshold
     *            double; must be in range 0 - 1.0
     */
    public void setMinimumThreshold(double minimumThreshold) {
        this.minimumThreshold = minimumThreshold;
    }

    /**
     * Set maximum threshold; the max value for the histogram is increased by this factor, so that
     * larger values in the histogram get accepted.
     * 
     * @param maximumThreshold
     *            double; must be in range 0 - 1.0
     */
    public void setMaximumThreshold(double maximumThreshold) {
        this.maximumThreshold = maximumThreshold;
    }

}
