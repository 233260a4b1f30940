package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.LanguageCommon;

/**
 * Class SaveChangesMeasureTrackerAction handling the saving of the current
 * measure follow-up.
 * 
 */
public class SaveChangesMeasureTrackerAction extends Action {

	/** The Constant ID. */
	private static final String ID = "SaveChangesMeasureTracker";

	/**
	 * Instantiates a new save changes measure tracker action.
	 */
	public SaveChangesMeasureTrackerAction() {
		super(ID, LanguageCommon.translate("Save"), "mt_save.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The save is left to the client, which works on the follow-up that is currently loaded.
		MeasureTrackerClient.getInstance().save();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Saving is disabled once the current follow-up is finished.
		return !MeasureTrackerClient.getInstance().isCurrentMeasureTrackerFinished();
	}
}
