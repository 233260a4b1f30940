/*
 * Holds an activity curve as three parallel float arrays (x, y and a per-point y mean) and serves
 * them with fixed labels through GraphData.
 */
package lorratec.om.image.activitycurve;

import java.util.Collection;

import lorratec.om.image.layer.GraphData;

public class ActivityCurveData implements GraphData {	
	float [] x = null;
	float [] y = null;
	float [] ymeans = null;

	private final Collection<String> manufacturerModels;

	/**
	 * The arrays are kept by reference, so later changes by the caller show through.
	 */
	public ActivityCurveData(Collection<String> manufacturerModels, float [] xx, float [] yy, float [] yv) {
		this.manufacturerModels = manufacturerModels;
		x = xx;
		y = yy;
		ymeans = yv;
	}

	/**
	 * The count comes from x alone, so y and ymeans need at least as many entries, or their
	 * getters throw ArrayIndexOutOfBoundsException.
	 */
	public int getNbValues() {
		return x.length;
	}

	public float getGraphX(int offset) {
		return x[offset];
	}

	public float getGraphY(int offset) {
		return y[offset];
	}

	public float getGraphYMean(int offset) {
		return ymeans[offset];
	}

	public String getEntityX() {
		return "Time";
	}

	public String getEntityY() {
		return "%";
	}

	public String getUnitX() {
		return "%";
	}

	public String getUnitY() {
		return "%";
	}

	public String getName() {
		return "Activity curve";
	}

	public Collection<String> getManufacturerModels() {
		return manufacturerModels;
	}
}
