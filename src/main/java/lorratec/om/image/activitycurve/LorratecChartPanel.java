package lorratec.om.image.activitycurve;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import lorratec.util.LanguageCommon;

/**
 * Chart panel whose JFreeChart texts are localized in the application language.
 */
@SuppressWarnings("serial")
public class LorratecChartPanel extends ChartPanel{

	public LorratecChartPanel(JFreeChart chart) {
		super(chart);

		Locale locale;
		// the translation of "EN" gives the code of the current language
		String lang = LanguageCommon.translate("EN");
		// BE maps to French and NL to English; Spanish has no Locale constant and is built from
		// "es". Any other code falls back to English.
		switch (lang) {
			case "BE":
				case "FR": {
					locale = Locale.FRENCH;
					break;
				}
			case "NL":
				case "EN": {
					locale = Locale.ENGLISH;
					break;
				}
			case "DE": {
					locale = Locale.GERMAN;
					break;
				}
			case "IT": {
					locale = Locale.ITALIAN;
					break;
				}
			case "ES": {
					locale = new Locale("es");
					break;
				}
			default:{
				locale = Locale.ENGLISH;
			}
		}
		// This replaces the bundle chosen by the superclass, so popup-menu texts follow the
		// application language rather than the JVM default locale.
		localizationResources = ResourceBundle.getBundle("org.jfree.chart.LocalizationBundle", locale);
	} 

	
}
