package lorratec.om.image.activitycurve.phaseposition;

import com.google.common.collect.Ordering;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

import lorratec.om.image.activitycurve.EnhancementCurveDisplayer;
import lorratec.om.image.activitycurve.exceptions.EnhancementCurveException;
import lorratec.om.image.dicomImage;

import telvetro.om.image.mpr.enums.MprLoggerSubCategory;

/**
 * Class in charge to compute the position of the phase in the enhancement curve
 *
 */
public final class EnhancementCurvePhasePositionManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR,
            MprLoggerSubCategory.FOUR_D);

    /**
     * Private constructor, all methods must be called statically.
     */
    private EnhancementCurvePhasePositionManager() {

    }

    /**
     * Compute the positions of the phases for x axis in the enhancement curve. The position of the first phase is set to 0, so the next phases are
     * positioned relatif to the first phase.
     * 
     * @param dicomImages
     *            the collection of dicomImages to create the curve for
     * @return the positions of the phases
     * @throws EnhancementCurveException
     *             if the computed positions are negative or not strictly ordered
     */
    public static float[] computePhasesPosition(final List<dicomImage> dicomImages) throws EnhancementCurveException {

        final Map<EnhancementCurveInterval, List<EnhancementCurveInterval>> map = constructInterval(dicomImages);

        IEnhancementCurvePhasePosition phaseDisposition;

        // Equal counts mean every image has its own time, so one position per phase is enough.
        if (map.keySet().size() == dicomImages.size()) {
            // There is as phase as there is images, so just set them in order
            phaseDisposition = new EnhancementCurveBasicPhasePosition();
        } else {
            // There is more images than phases, we should regroup them.
            phaseDisposition = new EnhancementCurveRegroupedPhasePosition();
        }
        // Both strategies return positions relative to the first phase, with the first at 0.
        final Float[] xx = phaseDisposition.computePhasePosition(map);

        // Test to check if values are positive and are ordered
        if (isTimeValid(xx) && Ordering.natural().isStrictlyOrdered(Arrays.asList(xx))) {
            return ArrayUtils.toPrimitive(xx);
        }
        LOGGER.error("The x values are invalid : " + Arrays.deepToString(xx));
        // An empty image list also ends up here in practice: the basic strategy returns an empty
        // array, which passes both checks, but an empty map with a non-empty list would reach the
        // regrouped strategy.
        throw new EnhancementCurveException();
    }

    /**
     * Build the interval/phase to compute the position of the phases, all images whith the same time in seconds are part of the same phase
     * 
     * @param dicomImages
     * @return the collection of phases
     */
    private static Map<EnhancementCurveInterval, List<EnhancementCurveInterval>> constructInterval(
            final List<dicomImage> dicomImages) {

        // Tree to store intervals/phases sort by time. The list is used if some time values are the same, all
        // images with the same time values are in the same phase
        final Map<EnhancementCurveInterval, List<EnhancementCurveInterval>> map = new TreeMap<EnhancementCurveInterval, List<EnhancementCurveInterval>>();

        // Images whose time cannot be computed are logged and skipped, so the map can hold fewer
        // images than the list.
        for (final dicomImage image : dicomImages) {
            try {
                float moment = 0;
                moment = EnhancementCurveDisplayer.computeTimeInSec(image);

                final EnhancementCurveInterval interval = new EnhancementCurveInterval(moment);

                // Lookup relies on the interval's ordering, so images with equal times fall into
                // the same list and the first one becomes the key.
                List<EnhancementCurveInterval> intervals = map.get(interval);
                if (intervals != null) {
                    intervals.add(interval);
                } else {
                    intervals = new ArrayList<>();
                    intervals.add(interval);
                    map.put(interval, intervals);
                }
            } catch (final Exception e) {
                LOGGER.error("Unable to evaluate interval for dicomImage " + image.getUID());
            }
        }
        return map;
    }

    /**
     * Test if the time are valid with no negative numbers
     * 
     * @param xx
     *            the array to test
     * @return true if the time are valid
     */
    private static boolean isTimeValid(final Float[] xx) {
        for (final Float x : xx) {
            // Unboxing throws if a position is null.
            if (x < 0) {
                return false;
            }
        }
        return true;
    }
}
