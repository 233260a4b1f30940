/*
 * Action that discards changes on the measure tracker currently held by the client. It is offered
 * only when the client allows measure tracking.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.LanguageCommon;

/**
 * Discard changes on the current measureTracker.
 */
public class DiscardChangesMeasureTrackerAction extends Action {
	private static final String ID = "DiscardChangesMeasureTracker";

	public DiscardChangesMeasureTrackerAction() {
		super(ID, LanguageCommon.translate("Discard"), "mt_cancel.png");
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The discard is tied to the client's own window, not to any window of the caller.
		MeasureTrackerClient.getInstance().discard(MeasureTrackerClient.getInstance().getWindow());
	}

	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed();
	}
}
