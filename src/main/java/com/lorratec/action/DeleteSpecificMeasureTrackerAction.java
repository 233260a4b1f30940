/*
 * Menu action that deletes one given measure follow-up through the client, using the given frame
 * as the window for that call. Its label is built once, at construction, from the tracker's
 * display name.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.util.Language;

public class DeleteSpecificMeasureTrackerAction extends Action {
	public static final String ID = "DeleteSpecificMeasureTracker";
	private MeasureTrackerDataModel tracker;
	/**
	 * Passed through to the client's delete call; callers such as the delete group hand in the
	 * browser.
	 */
	private Frame window = null;

	public DeleteSpecificMeasureTrackerAction(MeasureTrackerDataModel tracker, Frame window) {
		super(ID, getDisplayName(tracker),"mt_32.png");
		this.tracker = tracker;
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		MeasureTrackerClient.getInstance().deleteMeasureTracker(tracker, window);
	}

	@Override
	public boolean isValid() {
		// A null tracker makes the action invalid, even when deletion is allowed.
		return (tracker != null) && MeasureTrackerClient.getInstance().isDeleteMeasureTrackerAllowed();
	}

	@Override
	public boolean isActionEnabled() {
		return DMManager.getBrowserDMManager().isCurrentlyConnected();
	}

	/**
	 * Builds the label, for example "Delete follow up : " followed by the tracker's display name,
	 * or "???" when the tracker is null.
	 */
	private static String getDisplayName(MeasureTrackerDataModel tracker) {
		StringBuilder sb = new StringBuilder();

		sb.append(Language.translate("Delete follow up")).append(" : ");

		if (tracker != null) {
			sb.append(tracker.getDisplayName(true, false));
		} else {
			sb.append("???");
		}

		return sb.toString();
	}
}
