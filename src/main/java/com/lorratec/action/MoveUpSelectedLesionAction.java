package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/**
 * Class MoveUpSelectedLesionAction handling the move up of selected lesion row
 * 
 */
public class MoveUpSelectedLesionAction extends LesionAction {

	/** The Constant ID. */
	public static final String ID = "MoveUpSelectedLesion";

	/**
	 * Instantiates a new move up selected lesion action.
	 *
	 * @param lesion the lesion
	 */
	public MoveUpSelectedLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, Language.translate("Move up"), "mt_arrow-up.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The client moves the lesion's row one step up.
		MeasureTrackerClient.getInstance().moveUpLesion(getLesion());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// The client decides when a move up is possible, for example when the row is not already
		// the first.
		return MeasureTrackerClient.getInstance().isMoveUpLesionAvailable(getLesion());
	}
}
