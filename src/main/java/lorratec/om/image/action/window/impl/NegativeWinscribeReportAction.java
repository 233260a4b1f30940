/*
 * A report action that differs from its base only in its id, label, icon and template suffix.
 */
package lorratec.om.image.action.window.impl;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class NegativeWinscribeReportAction extends
		AbstractWinscribeReportAction {

	public NegativeWinscribeReportAction(ImageSliceViewer iw) {
		super(iw, "NegativeWinscribeReport", Language
				.translate("Negative Report"), "matrix_custom.png");  
	}

	@Override
	public String getTemplateSuffix() {
		// A constant suffix handed to the base report action.
		return "_NEGATIVE";
	}

}
