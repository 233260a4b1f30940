/*
 * Defines two Hounsfield intervals, labelled BONES and SOFT_TISSUES, and pairs each with a float
 * success threshold. The IAnatomicRegions getters expose these values unchanged.
 */
package lorratec.om.image.anatomicalcomparison.v2.region;

import lorratec.om.image.IAnatomicRegions;

/**
 * Enumerate the anatomical matching region between a CT and a PT
 *
 */
public enum AnatomicRegions implements IAnatomicRegions {
    /**
     * Arguments are min, then max, then threshold, so each min lies below its max: 600 < 1000 here
     * and -850 < -550 below.
     */
    BONES(600, 1000, 39500.0F),
    SOFT_TISSUES(-850, -550, 150.0F);
    
    private int minHounsfield = 0;
    private int maxHounsfield = 0;
    private float successThreshold = 0;

    /**
     * Filled once at class load, whereas values() returns a new array on each call.
     */
    public static AnatomicRegions[] allValues = values();

    AnatomicRegions(int minHounsfieldValue, int maxHounsfieldValue, float successThreshold) {
        minHounsfield = minHounsfieldValue;
        maxHounsfield = maxHounsfieldValue;
        this.successThreshold = successThreshold;

    }
    /**
     * @return the minHounsfield
     */
    @Override
    public int getMinHounsfield() {
        return minHounsfield;
    }
    /**
     * @return the maxHounsfield
     */
    @Override
    public int getMaxHounsfield() {
        return maxHounsfield;
    }

    @Override
    public float getSuccessThreshold() {
        return successThreshold;
    }


}
