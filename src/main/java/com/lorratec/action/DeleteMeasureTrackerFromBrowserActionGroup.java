/*
 * Browser menu group that lists one delete entry per measure follow-up of the single selected
 * patient, followed by a delete-all entry. The list is rebuilt from the current selection each
 * time the group is invoked. When the selection or the server returns nothing usable, a disabled
 * placeholder is shown instead. The group is kept off the toolbar.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import lorratec.awt.actions.Action;
import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.actions.BorneGUIActionGroup;
import lorratec.util.LanguageCommon;

public class DeleteMeasureTrackerFromBrowserActionGroup extends BorneGUIActionGroup {
	private static final String ID = "DeleteMeasureTrackerFromBrowserGroup";

	/**
	 * True while the sub-action list holds only the placeholder; set false once tracker entries
	 * have been added.
	 */
	private boolean isItEmpty = true;

	public DeleteMeasureTrackerFromBrowserActionGroup(BorneGUI browser) {
		super(browser, ID, null, LanguageCommon.translate("Delete measure follow-up"), "mt_32.png");
		// Placeholder added at construction so the group has an entry before its first recompute.
		super.addAction(new NoAvailableMeasureTracker());
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Rebuilds the entries before the parent shows them, so they match the selection at the
		// moment of invocation.
		recomputeSubActionList();
		super.actionPerformed(evt);
	}

	@Override
	protected void recomputeSubActionList() {
		// initialization
		isItEmpty = true;
		clear();

		// check selected patient and get server name
		Vector<Patient> patients = getBrowser().getSelectedPatients();
		if (patients == null || patients.size() != 1) {
			addAction(new NoAvailableMeasureTracker());
			return;
		}
		Patient patient = patients.firstElement();
		// Takes the first selected browser patient; the size check above means exactly one patient
		// is selected.
		String serverName = MeasureTrackerActionUtilities
				.getServerNameForBrowserPatient(getBrowser().getSelectedBrowserPatients().iterator().next());

		// find measureTrackers and create action
		List<MeasureTrackerDataModel> list = MeasureTrackerClient.getInstance().loadListSumUpMeasureTracker(patient,
				serverName);
		if (list == null || list.isEmpty()) {
			addAction(new NoAvailableMeasureTracker());
			return;
		}
		for (MeasureTrackerDataModel tracker : list) {
			addAction(new DeleteSpecificMeasureTrackerAction(tracker, getBrowser()));
		}
		// The delete-all entry comes after every per-tracker entry, and only when at least one
		// tracker was found.
		addAction(new DeleteAllMeasureTrackersFromBrowserAction(getBrowser()));
		isItEmpty = false;
	}

	@Override
	public boolean isActionEnabled() {
		if (!DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}
		if (getBrowser().getSelectedPatients().size() != 1) {
			return false;
		}

		// Beyond connection and a single patient, the selected elements must pass the utility's
		// measure tracker availability check.
		return MeasureTrackerActionUtilities
				.checkMeasureTrackerAvailability(getBrowser().getSelectedElements());
	}

	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isDeleteMeasureTrackerAllowed();
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}

	/**
	 * Disabled, no-op entry that stands in for an empty list.
	 */
	private static class NoAvailableMeasureTracker extends Action {
		public NoAvailableMeasureTracker() {
			super("NoAvailableMeasureTracker",
					"<" + LanguageCommon.translate("No available measure follow-up") + ">");
		}

		@Override
		public boolean isActionEnabled() {
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
		}
	}
};
