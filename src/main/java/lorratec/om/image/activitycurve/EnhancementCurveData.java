/*
 * Holds one named curve as three parallel float arrays and serves them by index through GraphData.
 * The constructor stores the given arrays themselves, so later changes by the caller show through.
 */
package lorratec.om.image.activitycurve;

import lorratec.om.image.layer.GraphData;

public class EnhancementCurveData implements GraphData{

	/**
	 * 	curve name
	 */
	private String name;
		
	private float x[] = null;
	private float y[] = null;
	private float ymeans[]= null;
	
	
	public EnhancementCurveData(final String name, final float[] x, final float[] y, final float[] yv) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.ymeans = yv;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * The count comes from x alone, so y and ymeans need at least x.length entries; with x of 5
	 * and y of 4, getGraphY(4) throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int getNbValues() {
		return this.x.length;
	}

	@Override
	public float getGraphX(int offset) {		
		return this.x[offset];
	}

	@Override
	public float getGraphY(int offset) {
		return this.y[offset];
	}

	public float getGraphYMean(int offset) {
		return this.ymeans[offset];
	}
	
	@Override
	public String getEntityX() {
		return "Time"; //$NON-NLS-1$
	}

	@Override
	public String getEntityY() {
		return "%"; //$NON-NLS-1$
	}

	@Override
	public String getUnitX() {
		return "%";
	}

	@Override
	public String getUnitY() {
		return "%";
	}

}
