package lorratec.om.image.activitycurve.phaseposition;

import java.util.List;
import java.util.Map;

/**
 * Basic phase position calculation, all phases are separated
 *
 */
public class EnhancementCurveBasicPhasePosition implements IEnhancementCurvePhasePosition {

    @Override
    public Float[] computePhasePosition(final Map<EnhancementCurveInterval, List<EnhancementCurveInterval>> map) {
        // One slot per distinct time; keys iterate in ascending time order, which the map's sorted
        // keys supply.
        final Float[] xx = new Float[map.keySet().size()];

        int i = 0;
        float initialValue = 0f;
        for (final EnhancementCurveInterval key : map.keySet()) {

            // The first key is the earliest time, so every later position is an offset from it,
            // e.g. times 12, 15, 20 give 0, 3, 8.
            if (i == 0) {
                xx[i] = 0f; // Set initial phase at position 0
                initialValue = key.getTime(); // Store initial Phase time
                // to compute the next positions
            } else {
                xx[i] = key.getTime() - initialValue; // Compute the position
                // of
                // the phase from
                // the first phase
            }
            i++;
        }
        return xx;
    }
}
