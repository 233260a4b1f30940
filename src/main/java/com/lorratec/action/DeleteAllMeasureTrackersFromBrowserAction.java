/*
 * Browser action that asks the measure tracker client to delete every follow-up of the one
 * selected patient. It is offered only when the client permits deletion, and enabled only while
 * the browser DM manager is connected and exactly one patient is selected.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.util.LanguageCommon;

class DeleteAllMeasureTrackersFromBrowserAction extends BorneGUIAction {
	private static final String ID = "DeleteAllMeasureTrackersFromBrowser";

	public DeleteAllMeasureTrackersFromBrowserAction(BorneGUI browser) {
		super(browser, ID, LanguageCommon.translate("Delete all follow ups for this patient"));
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The count is checked again at run time, so a selection of zero or several patients
		// deletes nothing.
		if (getBrowser().getSelectedPatients().size() != 1) {
			return;
		}
		Patient patient = getBrowser().getSelectedPatients().firstElement();

		MeasureTrackerClient.getInstance().deleteAllMeasureTrackers(patient, browser);
	}

	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isDeleteMeasureTrackerAllowed();
	}

	@Override
	public boolean isActionEnabled() {
		if (!DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}

		return getBrowser().getSelectedPatients().size() == 1;
	}
}
