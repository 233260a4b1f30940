/*
 * Menu action with no id, label or icon of its own that delegates to the singleton client's
 * switchMeasureTrackerVisibilityMode.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;

public class ChangeMeasureTrackerVisibilityModeAction extends Action {


	public ChangeMeasureTrackerVisibilityModeAction() {
		super();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MeasureTrackerClient.getInstance().switchMeasureTrackerVisibilityMode();
	}

}
