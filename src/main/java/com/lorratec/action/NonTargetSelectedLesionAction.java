package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

/**
 * Class NonTargetSelectedLesionAction handling the non target declaration of selected
 * lesion
 * 
 */
public class NonTargetSelectedLesionAction extends LesionAction {

	/** The Constant ID. */
	private static final String ID = "NonTargetLesion";

	/**
	 * Instantiates a new non target selected lesion action.
	 *
	 * @param lesion the lesion
	 */
	public NonTargetSelectedLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, LanguageCommon.translate("Set as non target lesion"), "mt_non_target.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// False clears the target flag; the target action shares this call with true.
		MeasureTrackerClient.getInstance().targetLesion(getLesion(), false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Only a target lesion of an unfinished follow-up can be changed, which makes this the
		// mirror of the target action.
		return !MeasureTrackerClient.getInstance().isCurrentMeasureTrackerFinished() && getLesion().isTarget();
	}
}
