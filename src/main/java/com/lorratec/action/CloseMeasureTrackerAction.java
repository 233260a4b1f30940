/*
 * Menu action with a small close icon that closes the measure tracker window through the singleton
 * client.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.LanguageCommon;

public class CloseMeasureTrackerAction extends Action {
	private static final String ID = "CloseMeasureTracker";
	
	public CloseMeasureTrackerAction() {
		super(ID, LanguageCommon.translate("Close"),"mt_close_16.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MeasureTrackerClient.getInstance().closeWindow();
	}

}
