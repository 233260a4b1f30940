package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;

/**
 * Class LoadSpecificMeasureTrackerAction handling a single senario that is to
 * load a specific measure follow-up.
 * 
 */
public class LoadSpecificMeasureTrackerAction extends Action {

	/** The Constant ID. */
	public static final String ID = "LoadSpecificMeasureTrackerFromBrowser";

	/** The tracker. */
	private MeasureTrackerDataModel tracker;

	/** The server name. */
	private String serverName = null;

	/**
	 * Instantiates a new load specific measure tracker action.
	 *
	 * @param tracker the tracker
	 * @param serverName the server name
	 */
	public LoadSpecificMeasureTrackerAction(MeasureTrackerDataModel tracker, String serverName) {
		// The tracker must be non-null because its display name is read for the label.
		super(ID, tracker.getDisplayName(true), "mt_32.png");
		this.tracker = tracker;
		this.serverName = serverName;
		this.setTooltip(tracker.getDisplayName(true));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java .awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A check is needed only when a follow-up window is already open.
		if (MeasureTrackerClient.getInstance().getPatient() != null && MeasureTrackerClient.getInstance().getWindow() != null) {
			// Matched against the model now loaded, not the patient, so another follow-up of the
			// same patient still asks before closing.
			if (tracker.equals(MeasureTrackerClient.getInstance().getModel())) {
				MeasureTrackerClient.getInstance().toFrontWindow();
				return;
			} else {
				// The reference frame is the parent, since this action may be started from several
				// places.
				final boolean canContinue = MeasureTrackerClient.getInstance()
						.askActionBeforeClosing(thisLorratecApplication.getReferenceFrame(), false, null);
				if (!canContinue) {
					return;
				}
			}
		}
		// Reached when no window was open or when the user agreed to close the current one.
		MeasureTrackerClient.getInstance().loadSpecificMeasureTracker(tracker, serverName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isValid()
	 */
	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#isUsingNewGenerationIcon()
	 */
	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
}
