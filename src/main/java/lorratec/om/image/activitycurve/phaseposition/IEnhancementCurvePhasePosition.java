package lorratec.om.image.activitycurve.phaseposition;

import java.util.List;
import java.util.Map;

/**
 * Interface to compute the position of the phases of the enhancement curves.
 */
public interface IEnhancementCurvePhasePosition {

    /**
     * Compute the position of the phases. The position of the first phase is set to 0, so the next phases are positioned relatif
     * to the first phase.
     * 
     * @param map
     *            the list of all intervals sorted by time
     * @return the Float[] array for x position.
     */
    Float[] computePhasePosition(Map<EnhancementCurveInterval, List<EnhancementCurveInterval>> map);

}
