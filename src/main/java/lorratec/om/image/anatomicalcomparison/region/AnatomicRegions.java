/*
 * Defines two anatomic regions, each holding a minimum and maximum Hounsfield value and a success
 * threshold set once by the constructor and read through the IAnatomicRegions getters.
 */
package lorratec.om.image.anatomicalcomparison.region;

import lorratec.om.image.IAnatomicRegions;

public enum AnatomicRegions implements IAnatomicRegions {
	
	BONES		 ( 600,   1000, 39500),
	SOFT_TISSUES ( -850,   -550,   150);	
	
	private AnatomicRegions(int minHounsfieldValue, int maxHounsfieldValue, float successThreshold) {
		this.minHounsfield = minHounsfieldValue;
		this.maxHounsfield = maxHounsfieldValue;
		this.successThreshold=successThreshold;
	}
	private int minHounsfield = 0;
	@Override
	public int getMinHounsfield(){ return minHounsfield; }

	private int maxHounsfield = 0;
	@Override
	public int getMaxHounsfield(){ return maxHounsfield; }
	
	private float successThreshold = 0f;
	@Override
	public float getSuccessThreshold(){ return successThreshold; }
	

	/**
	 * Filled once from values() at class initialisation, so every read returns this same array
	 * object.
	 */
	public static AnatomicRegions[] allValues = AnatomicRegions.values();
	
}
