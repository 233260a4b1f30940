package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.Language;

/**
 * Class MoveLeftSelectedLesionAction handling the move left of selected lesion
 * column
 * 
 */
public class MoveLeftSelectedLesionAction extends LesionAction {

	/** The Constant ID. */
	public static final String ID = "MoveLeftSelectedLesion";

	/**
	 * Instantiates a new move left selected lesion action.
	 *
	 * @param lesion the lesion
	 */
	public MoveLeftSelectedLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, Language.translate("Move left"), "mt_arrow-left.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The client moves the lesion's column one step to the left.
		MeasureTrackerClient.getInstance().moveLeftLesion(getLesion());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// The client decides when a move to the left is possible, for example when the column is
		// not already the first.
		return MeasureTrackerClient.getInstance().isMoveLeftLesionAvailable(getLesion());
	}
}
