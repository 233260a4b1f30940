/*
 * Holds the same kind of table as the first region enum, but with a lung interval (-900 to -600
 * HU, threshold 0) and a wider bone interval (500 to 3000 HU, threshold 39500).
 */
package lorratec.om.image.anatomicalcomparison.v2.region;

import lorratec.om.image.IAnatomicRegions;

/**
 * Enumerate the anatomical matching region between a CT and a PT
 * 
 *
 */
public enum AnatomicRegionsV2 implements IAnatomicRegions {
	LUNG(-900, -600, 0),
	BONES(500, 3000, 39500);

	private int minHounsfield = 0;
	private int maxHounsfield = 0;
	private float successThreshold = 0;

	/**
	 * Built once at class load, so reads of it skip the copy that values() makes each time.
	 */
	public static AnatomicRegionsV2[] allValues = values();

	AnatomicRegionsV2(int minHounsfieldValue, int maxHounsfieldValue, float successThreshold) {
		minHounsfield = minHounsfieldValue;
		maxHounsfield = maxHounsfieldValue;
		// The int literals above widen to float here, so 39500 is stored as 39500.0.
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
