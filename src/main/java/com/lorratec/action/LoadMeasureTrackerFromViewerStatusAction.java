package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.db.Patient;
import lorratec.entity.tmr.DMManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;

/**
 * Class LoadMeasureTrackerFromViewerStatusAction handling a single senario that is to
 * load a measure follow-up touch the Status bar icon
 * 
 */
public class LoadMeasureTrackerFromViewerStatusAction extends ImageSliceViewerAction {

	/** The Constant ID. */
	public static final String ID = "LoadMeasureTrackerFromViewerStatus";

	/**
	 * Instantiates a new load measure tracker from viewer status action.
	 *
	 * @param isv the isv
	 */
	public LoadMeasureTrackerFromViewerStatusAction(ImageSliceViewer isv) {
		super(isv, ID, Language.translate("Load a Measure Follow-Up"), "mt_32.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final dicomStudy ds = getImageSliceViewer().getDicomStudy();
		// Does nothing without a loaded study and patient.
		if (ds == null || ds.getPatient()== null) {
			return;
		}
		final Patient patient = ds.getPatient();
		final String serverName = ds.getContainerTms();
		// Runs only when a follow-up window is already open for some patient.
		if (MeasureTrackerClient.getInstance().getPatient() != null && MeasureTrackerClient.getInstance().getWindow() != null) {
			// The same patient just brings the open window forward instead of reloading it.
			if (patient.equals(MeasureTrackerClient.getInstance().getPatient())) {
				MeasureTrackerClient.getInstance().toFrontWindow();
				return;
			} else {
				// A different patient first asks what to do with the open follow-up; a refusal
				// aborts the load.
				final boolean canContinue = MeasureTrackerClient.getInstance().askActionBeforeClosing(getImageSliceViewer(), false, null);
				if (!canContinue) {
					return;
				}
			}
		}

		// Finds all the measure trackers available for this patient
		final List<MeasureTrackerDataModel> measureTrackerDataModelList = MeasureTrackerClient.getInstance()
				.loadListSumUpMeasureTracker(patient, serverName);
		// An empty list falls through both branches, so nothing opens and no message is shown.
		if (measureTrackerDataModelList != null) {
			// Only one item in list, we launch the measure follow-up without any
			// dialog
			if (measureTrackerDataModelList.size() == 1) {
				MeasureTrackerClient.getInstance().loadSpecificMeasureTracker(measureTrackerDataModelList.get(0), serverName);
			}

			// if there are more than one measure trackers then a popup is shown on
			// the screen
			if (measureTrackerDataModelList.size() > 1) {
				// The new group already holds the follow-ups from its constructor, and these adds
				// put each one in again.
				LoadMeasureTrackerFromViewerActionGroup loadMeasureTrackerFromViewerActionGroup = new LoadMeasureTrackerFromViewerActionGroup(
						getImageSliceViewer());
				for (final MeasureTrackerDataModel measureTrackerDataModel : measureTrackerDataModelList) {
					loadMeasureTrackerFromViewerActionGroup.addAction(new LoadSpecificMeasureTrackerAction(measureTrackerDataModel, serverName));
				}
				// The group's click rebuilds its list from the study before showing it.
				loadMeasureTrackerFromViewerActionGroup.actionPerformed(e);
			}

		}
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
	 * @see lorratec.awt.actions.Action#isActionEnabled()
	 */
	@Override
	public boolean isActionEnabled() {
		// Disabled while the browser is not connected.
		if (DMManager.getBrowserDMManager() == null || !DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return false;
		}
		// Disabled without a study or patient, which also keeps the next line from failing on
		// null.
		if (getImageSliceViewer().getDicomStudy() == null || getImageSliceViewer().getDicomStudy().getPatient()==null) {
			return false;
		}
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
}
