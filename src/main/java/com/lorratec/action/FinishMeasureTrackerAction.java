/*
 * Action that asks the client to close and finalize the current measure tracker. It is disabled
 * once that tracker is already finished.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.LanguageCommon;

public class FinishMeasureTrackerAction extends Action {
	private static final String ID = "FinishMeasureTracker";

	public FinishMeasureTrackerAction() {
		super(ID, LanguageCommon.translate("Close & finalize"), "mt_finish.png");
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		MeasureTrackerClient.getInstance().finishMeasureTracker();
	}

	@Override
	public boolean isActionEnabled() {
		// Enablement follows the client's finished flag each time it is queried.
		return !MeasureTrackerClient.getInstance().isCurrentMeasureTrackerFinished();
	}
}
