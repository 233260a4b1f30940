package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

/**
 * Class MoveDownSelectedLesionAction handling the move down of selected lesion row
 * 
 */
public class MoveDownSelectedLesionAction extends LesionAction {

	/** The Constant ID. */
	private static final String ID = "MoveDownSelectedLesion";

	/**
	 * Instantiates a new move down selected lesion action.
	 *
	 * @param lesion the lesion
	 */
	public MoveDownSelectedLesionAction(MeasureTrackerLesion lesion) {
		super(lesion, ID, LanguageCommon.translate("Move down"), "mt_arrow-down.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The client performs the reorder; this class only passes the lesion on.
		MeasureTrackerClient.getInstance().moveDownLesion(getLesion());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Enabled only when the client reports the lesion can still move down, for example when it
		// is not already the last row.
		return MeasureTrackerClient.getInstance().isMoveDownLesionAvailable(getLesion());
	}
}
