/*
 * Positive variant of the Winscribe report action, supplying only its own identity, label, icon
 * and template suffix to the base class.
 */
package lorratec.om.image.action.window.impl;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class PositiveWinscribeReportAction extends AbstractWinscribeReportAction {
	public PositiveWinscribeReportAction(ImageSliceViewer imageWindow) {
		super(imageWindow, "PositiveWinscribeReport", Language.translate("Positive Report"), "matrix_custom.png");
	}

	@Override
	public String getTemplateSuffix() {
		// Suffix that sets the positive template apart; the base class decides how it is used.
		return "_POSITIVE";
	}
}
