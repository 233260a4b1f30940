package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

/**
 * Class RemoveLesionAction handling the remove action of a lesion
 * 
 */
public class RemoveLesionAction extends LesionAction {

	/** The Constant ID. */
	private static final String ID = "RemoveLesion";

	/**
	 * Instantiates a new removes the lesion action.
	 *
	 * @param lesion the lesion
	 */
	public RemoveLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, LanguageCommon.translate("Remove lesion"), "mt_cancel.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The removal itself is left to the client.
		MeasureTrackerClient.getInstance().removeLesion(getLesion());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Lesions can be removed until the follow-up is finished.
		return !MeasureTrackerClient.getInstance().isCurrentMeasureTrackerFinished();
	}
}
