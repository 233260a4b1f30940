package lorratec.om.image.anatomicalcomparison.v2.region;

import lorratec.om.image.IAnatomicRegions;

/**
 * Enumerate the anatomical matching region between a CT and a PT
 * 
 *
 */
public enum AnatomicRegionsV3 implements IAnatomicRegions {
	/**
	 * Same regions and numbers as AnatomicRegionsV2 but with no cached allValues array; callers
	 * must use values().
	 */
	LUNG(-900, -600, 0),
	BONES(500, 3000, 39500);

	private int minHounsfield = 0;
	private int maxHounsfield = 0;
	private float successThreshold = 0;

	AnatomicRegionsV3(int minHounsfieldValue, int maxHounsfieldValue, float successThreshold) {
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
