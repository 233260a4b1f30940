/*
 * Browser menu group that lists the measure follow-ups of the single selected patient so one of
 * them can be loaded. On each invocation it rebuilds its entries from the selection. When exactly
 * one real entry results, that entry runs at once instead of a menu being shown. A disabled
 * placeholder stands in when nothing can be listed. recomputeSubActionList is protected, so a
 * subclass can replace how the entries are built.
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

public class LoadMeasureTrackerFromBrowserActionGroup extends BorneGUIActionGroup {
	private static final String ID = "LoadMeasureTrackerFromBrowserGroup";

	/**
	 * Kept alongside the parent's own reference to the browser.
	 */
	private BorneGUI browser;

	public LoadMeasureTrackerFromBrowserActionGroup(BorneGUI browser) {
		super(browser, ID, null, LanguageCommon.translate("Measure follow-up"), "mt_32.png");
		this.browser = browser;
		// Placeholder added at construction so the group has an entry before its first recompute.
		super.addAction(new NoAvailableMeasureTracker());
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		recomputeSubActionList();
		// A single real tracker is loaded directly. For example, a list with one tracker runs that
		// tracker's load action. Two trackers, or the placeholder alone, open the menu through the
		// parent.
		if (getActions().size() == 1 && !(getActions().get(0) instanceof NoAvailableMeasureTracker)) {
			((Action) getActions().get(0)).actionPerformed(evt);
		} else {
			super.actionPerformed(evt);
		}
	}

	@Override
	protected void recomputeSubActionList() {
		// Drops the previous entries, the placeholder included, so no stale trackers remain.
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
			addAction(new LoadSpecificMeasureTrackerAction(tracker, serverName));
		}
	}

	@Override
	public boolean isActionEnabled() {
		// Unlike the delete group, this also treats a missing browser DM manager as disabled.
		if (DMManager.getBrowserDMManager() == null || !DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}
		if (getBrowser().getSelectedPatients().size() != 1) {
			return false;
		}

		return MeasureTrackerActionUtilities.checkMeasureTrackerAvailability(getBrowser().getSelectedElements());
	}

	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed();
	}

	@Override
	public String getToolbarButtonName() {
		// Toolbar label, kept apart from the group's menu title.
		return LanguageCommon.translate("Open");
	}

	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}

	/**
	 * Public, because actionPerformed uses an instanceof check on it to tell the placeholder from
	 * a real tracker entry.
	 */
	public static class NoAvailableMeasureTracker extends Action {
		public NoAvailableMeasureTracker() {
			super("NoAvailableMeasureTracker",
					"<" + LanguageCommon.translate("No available measure follow up") + ">");
		}

		@Override
		public boolean isActionEnabled() {
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
		}
	}
}
