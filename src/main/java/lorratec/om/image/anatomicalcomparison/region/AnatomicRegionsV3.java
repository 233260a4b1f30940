/*
 * Defines two anatomic regions, lung and bones, each holding a Hounsfield minimum, a Hounsfield
 * maximum and a success threshold fixed by the constructor and returned by the IAnatomicRegions
 * getters.
 */
package lorratec.om.image.anatomicalcomparison.region;

import lorratec.om.image.IAnatomicRegions;

public enum AnatomicRegionsV3 implements IAnatomicRegions {
	
	 LUNG  ( -900,   -600,     0),
	 BONES ( 500,   3000, 39500);	
	
	private AnatomicRegionsV3(int minHounsfieldValue, int maxHounsfieldValue, float successThreshold) {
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
	
}
