/*
 * Supplies the y coordinates of enhancement curves in percent from each curve's getGraphY values,
 * looked up by curve name. The axis can start from one curve or from a collection. Both
 * constructors and addData fill one name-keyed map, so a later curve with a repeated name replaces
 * the earlier one.
 */
package lorratec.om.image.activitycurve;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lorratec.om.image.IEnhancementCurveAxe;

class EnhancementCurveYAxisPercents implements IEnhancementCurveAxe {

	private Map<String, EnhancementCurveData> datas = new HashMap<>();
	
	/**
	 * Instantiates a new Y axis in percents for one enhancement curve.
	 */
	public EnhancementCurveYAxisPercents(EnhancementCurveData enhancementCurveData) {
		// Uses the same keying as addData, so a single-curve axis can still take more curves
		// later.
		datas.put(enhancementCurveData.getName(), enhancementCurveData);
	}
	
	/**
	 * Instantiates a new Y axis using a collection of enhancement curve.
	 */
	public EnhancementCurveYAxisPercents(Collection<EnhancementCurveData> enhancementCurveDatas) {
		for (EnhancementCurveData enhancementCurveData : enhancementCurveDatas) {
			datas.put(enhancementCurveData.getName(), enhancementCurveData);
		}
	}

	@Override
	public String getAxisTitleText() {
		return "%";
	}
	
	@Override
	public double[] getValues(String dataName) {
		// An unknown dataName gives null here and a NullPointerException on the next line.
		EnhancementCurveData enhancementCurveData = datas.get(dataName);
		double[] yValues = new double[enhancementCurveData.getNbValues()];
		for(int i=0;i<enhancementCurveData.getNbValues();i++) {
			yValues[i] = enhancementCurveData.getGraphY(i);
		}
		return yValues;
	}

	@Override
	public double getValue(String dataName, int i) {
		return datas.get(dataName).getGraphY(i);
	}

	@Override
	public void addData(EnhancementCurveData enhancementCurveData) {
		datas.put(enhancementCurveData.getName(), enhancementCurveData);
	}
	
	@Override
	public Collection<EnhancementCurveData> getDatas() {
		// Live view of the map values, iterated in HashMap order rather than insertion order.
		return datas.values();
	} 
}
