/*
 * Spreads images over the x axis when several images share a phase time. Each image of a phase
 * other than the last gets an equal share of the gap to the next phase's time. All positions are
 * measured from the first key's time.
 */
package lorratec.om.image.activitycurve.phaseposition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class compute phase of the enhancement curve but regroup phases on the intervals
 */
public class EnhancementCurveRegroupedPhasePosition implements IEnhancementCurvePhasePosition {

    @Override
    public Float[] computePhasePosition(final Map<EnhancementCurveInterval, List<EnhancementCurveInterval>> map) {

        final List<EnhancementCurveInterval> intervals = new ArrayList<>(map.keySet());
        final List<Float> phasePosition = new ArrayList<>();

        // Key order comes from the map's own iteration order; an empty map makes get(0) throw
        // IndexOutOfBoundsException.
        final Float initialTime = intervals.get(0).getTime();

        for (int i = 0; i < intervals.size() - 1; i++) {

            final float currentTimePhase = intervals.get(i).getTime();
            final float nextTimePhase = intervals.get(i + 1).getTime();

            final float difference = nextTimePhase - currentTimePhase;
            // Example: phase times 0 and 10 with 2 images at time 0 give step 5 and positions 0
            // and 5.
            final float nbElement = map.get(intervals.get(i)).size();
            final float timePerOccurence = difference / nbElement;
            for (int j = 0; j < nbElement; j++) {
                phasePosition.add(currentTimePhase + j * timePerOccurence - initialTime);
            }
        }
        // Add the positions of the images of the last phase
        for (final EnhancementCurveInterval interval : map.get(intervals.get(intervals.size() - 1))) {
            // Each image of the last phase gets its interval's own time offset, with no
            // subdivision since there is no next phase.
            phasePosition.add(interval.getTime() - initialTime);
        }

        return phasePosition.toArray(new Float[phasePosition.size()]);
    }
}
