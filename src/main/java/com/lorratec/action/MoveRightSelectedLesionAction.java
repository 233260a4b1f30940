package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/**
 * Class MoveRightSelectedLesionAction handling the move right of selected
 * lesion column
 * 
 */
public class MoveRightSelectedLesionAction extends LesionAction {

	/** The Constant ID. */
	public static final String ID = "MoveRightSelectedLesion";

	/**
	 * Instantiates a new move right selected lesion action.
	 *
	 * @param lesion the lesion
	 */
	public MoveRightSelectedLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, Language.translate("Move right"), "mt_arrow-right.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The client moves the lesion's column one step to the right.
		MeasureTrackerClient.getInstance().moveRightLesion(getLesion());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// The client decides when a move to the right is possible, for example when the column is
		// not already the last.
		return MeasureTrackerClient.getInstance().isMoveRightLesionAvailable(getLesion());
	}
}
