/*
 * Action that starts the browser's series update; it is offered only on non-standalone
 * installations that allow patient modifications, and it is enabled only while a network document
 * is selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class UpdateSeriesAction extends BorneGUIAction {
	public UpdateSeriesAction(BorneGUI browser) {
		super(browser, "UpdateSeries", Language.translate("Update series"),"editseries_32.png");
	}

	public void actionPerformed(ActionEvent e) {
		recordAction(null);
		this.getBrowser().seriesUpdate();
	}

	@Override
	public boolean isValid() {
		// The property defaults to false, so when the patientModificationsAllowed setting is
		// missing the action is hidden.
		return !tmr.isStandAlone() && thisLorratecApplication.getBooleanProperty("patientModificationsAllowed", false);
	}
	
	@Override
	public boolean isActionEnabled() {
		return isNetworkDocumentSelected();
	}
}
