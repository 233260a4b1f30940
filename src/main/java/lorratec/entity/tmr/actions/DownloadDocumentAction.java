/*
 * Downloads the selected documents through the browser, but only after the VIP access check
 * passes. It is hidden in stand-alone mode and enabled only while a network document is selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

public class DownloadDocumentAction extends BorneGUIAction {

	public DownloadDocumentAction(final BorneGUI bg) {
		super(bg, "DownloadDocument", Language.translate("Only download document(s)"));
	}

	@Override
	public void actionPerformed(final ActionEvent arg0) {
		if (BorneGUIActions.checkVipAccess(getBrowser())) {
			getBrowser().doDocumentDownload();
		}
	}

	@Override
	public boolean isValid() {
		return !tmr.isStandAlone();
	}

	@Override
	public boolean isActionEnabled() {
		return isNetworkDocumentSelected();
	}

}
