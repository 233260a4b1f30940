/*
 * Supplies the y coordinates of enhancement curves as the per-point means from getGraphYMean,
 * looked up by curve name, under the fixed title "Means". Curves given to the constructor and to
 * addData share one name-keyed map.
 */
package lorratec.om.image.activitycurve;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lorratec.om.image.IEnhancementCurveAxe;

class EnhancementCurveYAxisMeans implements IEnhancementCurveAxe{

	/**
	 * One entry per name: adding a curve whose getName() is already present overwrites the earlier
	 * curve.
	 */
	private Map<String, EnhancementCurveData> datas = new HashMap<>();
	
	/**
	 * Instantiates a new y axis based on means.
	 *
	 * @param enhancementCurveDatas the curve datas, keyed by their name
	 */
	public EnhancementCurveYAxisMeans(Collection<EnhancementCurveData> enhancementCurveDatas) {
		// An empty collection leaves the axis with no curves until addData is called.
		for (EnhancementCurveData enhancementCurveData : enhancementCurveDatas) {
			datas.put(enhancementCurveData.getName(), enhancementCurveData);
		}
	}
	
	@Override
	public String getAxisTitleText() {
		return "Means";
	}

	@Override
	public double[] getValues(String dataName) {
		// An unknown name returns null, so the next line throws NullPointerException.
		EnhancementCurveData enhancementCurveData = datas.get(dataName);
		double[] yValues = new double[enhancementCurveData.getNbValues()];
		for(int i=0;i<enhancementCurveData.getNbValues();i++) {
			yValues[i] = enhancementCurveData.getGraphYMean(i);
		}
		return yValues;
	}

	@Override
	public double getValue(String dataName, int i) {
		return datas.get(dataName).getGraphYMean(i);
	}

	@Override
	public void addData(EnhancementCurveData enhancementCurveData) {
		datas.put(enhancementCurveData.getName(), enhancementCurveData);
	}


	
	@Override
	public Collection<EnhancementCurveData> getDatas() {
		return datas.values();
	}


	
	
	
}
