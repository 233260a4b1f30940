package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.db.Patient;
import lorratec.entity.tmr.DMManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;

/**
 * Class LoadMeasureTrackerFromViewerActionGroup handling a group of action to
 * load a measure follow-up
 * 
 */
public class LoadMeasureTrackerFromViewerActionGroup extends ImageSliceViewerActionGroup {

	/** The Constant ID. */
	public static final String ID = "LoadMeasureTrackerFromViewer";

	/** The is it empty. */
	private boolean isItEmpty = true;

	/**
	 * Instantiates a new load measure tracker from viewer action group.
	 *
	 * @param isv the isv
	 */
	public LoadMeasureTrackerFromViewerActionGroup(ImageSliceViewer isv) {
		// Starts with one disabled placeholder, so the group is not empty before the first
		// recompute.
		super(isv, ID, null, Language.translate("Measure follow-up"), "mt_32.png");
		addAction(new NoAvailableMeasureTracker());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.ActionGroup#actionPerformed(java.awt.event.
	 * ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Rebuilt on each click; one real follow-up opens at once, otherwise the list is shown.
		recomputeSubActionList();
		if (getActions().size() == 1
				&& !(getActions().get(0) instanceof LoadMeasureTrackerFromBrowserActionGroup.NoAvailableMeasureTracker)) {
			((Action) getActions().get(0)).actionPerformed(e);
		} else {
			super.actionPerformed(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup#
	 * recomputeSubActionList()
	 */
	@Override
	public void recomputeSubActionList() {
		// Reset before clearing so that a study without follow-ups leaves the flag true.
		isItEmpty = true;
		clear();
		// A missing study or patient leads to the placeholder rather than a lookup.
		final dicomStudy ds = getImageSliceViewer().getDicomStudy();
		if (ds != null && ds.getPatient()!= null) {
			final Patient patient = ds.getPatient();
			final String serverName = ds.getContainerTms();
			final List<MeasureTrackerDataModel> list = MeasureTrackerClient.getInstance().loadListSumUpMeasureTracker(patient, serverName);
			if (list != null && !list.isEmpty()) {
				for (final MeasureTrackerDataModel tracker : list) {
					// All follow-ups share the study's server name.
					addAction(new LoadSpecificMeasureTrackerAction(tracker, serverName));
				}
				isItEmpty = false;
			} else {
				// A null or empty list shows the placeholder so the menu is never blank.
				addAction(new NoAvailableMeasureTracker());
			}
		} else {
			addAction(new NoAvailableMeasureTracker());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.ActionGroup#isValid()
	 */
	@Override
	public boolean isValid() {
		return MeasureTrackerClient.getInstance().isMeasureTrackerAllowed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.ActionGroup#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		if (DMManager.getBrowserDMManager() == null || !DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}
		// Checked before the recompute, which would otherwise run without a patient.
		if (getImageSliceViewer().getDicomStudy() == null || getImageSliceViewer().getDicomStudy().getPatient()==null) {
			return false;
		}
		// Each enabled check rebuilds the list, which calls the follow-up lookup every time.
		recomputeSubActionList();
		// The result depends only on the patient flag, not on how many follow-ups the lookup
		// returned.
		return getImageSliceViewer().getDicomStudy().getPatient().isMfuAvailable();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorratec.awt.actions.Action#getToolbarButtonName()
	 */
	@Override
	public String getToolbarButtonName() {
		return Language.translate("Open");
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

	/**
	 * Class NoAvailableMeasureTracker: disabled placeholder entry shown when no
	 * measure follow-up is available.
	 * 
	 */
	private static class NoAvailableMeasureTracker extends Action{

		/**
		 * Instantiates a new no available measure tracker.
		 */
		public NoAvailableMeasureTracker() {
			// The label is wrapped in angle brackets to mark it as a placeholder.
			super("NoAvailableMeasureTracker", "<" + Language.translate("No available measure follow-up") + ">");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see lorratec.awt.actions.Action#isActionEnabled()
		 */
		@Override
		public boolean isActionEnabled() {
			// Always disabled, so choosing the placeholder can never trigger anything.
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// do nothing
		}

	}
}
