/*
 * Supplies the x coordinates of enhancement curves from each curve's getGraphX values, looked up
 * by curve name, with a translated seconds title. Curves are held in one name-keyed map that the
 * constructor seeds and addData extends.
 */
package lorratec.om.image.activitycurve;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lorratec.om.image.IEnhancementCurveAxe;
import lorratec.util.Language;

class EnhancementCurveXAxisSeconds implements IEnhancementCurveAxe {

	/**
	 * Keyed by getName(), so a second curve with the same name replaces the first.
	 */
	private Map<String, EnhancementCurveData> datas = new HashMap<>();
	
	/**
	 * Instantiates a new x axis based on values in seconds.
	 *
	 * @param enhancementCurveData the first curve data
	 */
	public EnhancementCurveXAxisSeconds(EnhancementCurveData enhancementCurveData) {
		datas.put(enhancementCurveData.getName(), enhancementCurveData);
	}

	@Override
	public String getAxisTitleText() {
		return Language.translate("Sec."); 
	}

	@Override
	public double[] getValues(String dataName) {
		// An unknown name gives null here, so the next line throws NullPointerException.
		EnhancementCurveData enhancementCurveData = datas.get(dataName);
		double[] xValues = new double[enhancementCurveData.getNbValues()];
		for(int i=0;i<enhancementCurveData.getNbValues();i++) {
			xValues[i] = enhancementCurveData.getGraphX(i);
		}
		return xValues;
	}

	@Override
	public double getValue(String dataName, int i) {
		return datas.get(dataName).getGraphX(i);
	}

	@Override
	public void addData(EnhancementCurveData enhancementCurveData) {
		datas.put(enhancementCurveData.getName(), enhancementCurveData);
	}

	@Override
	public Collection<EnhancementCurveData>getDatas() {
		// HashMap values view: it is live and has no fixed order.
		return datas.values();
	} 
	
	
}
