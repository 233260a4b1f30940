package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

/**
 * Class TargetSelectedLesionAction handling the targeting of selected lesion
 * 
 */
public class TargetSelectedLesionAction extends LesionAction {

	/** The Constant ID. */
	private static final String ID = "TargetLesion";

	/**
	 * Instantiates a new target selected lesion action.
	 *
	 * @param lesion the lesion
	 */
	public TargetSelectedLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, LanguageCommon.translate("Set as target lesion"), "mt_target.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// True sets the target flag; the non-target action passes false to the same call.
		MeasureTrackerClient.getInstance().targetLesion(getLesion(), true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Only a non-target lesion of an unfinished follow-up can become a target.
		return !MeasureTrackerClient.getInstance().isCurrentMeasureTrackerFinished() && !getLesion().isTarget();
	}
}
