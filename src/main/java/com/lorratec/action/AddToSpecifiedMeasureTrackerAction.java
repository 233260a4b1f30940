/*
 * Adds the current measure to one existing follow-up chosen from the viewer's menu. Setup loads
 * that tracker for the viewer study's container on a thread returned by the client and waits for
 * it before the common checks continue.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class AddToSpecifiedMeasureTrackerAction extends AddToMeasureTrackerCommonAction {

	public static final String ID = "AddToSpecifiedMeasureTracker";
	/**
	 * The tracker this menu entry stands for; its display name is also the entry's label.
	 */
	private MeasureTrackerDataModel specifiedMeasureTrackerDataModel;

	public AddToSpecifiedMeasureTrackerAction(MeasureTrackerDataModel specifiedMeasureTrackerDataModel, ImageSliceViewer isv) {
		super(isv, ID, specifiedMeasureTrackerDataModel.getDisplayName(true), "mt-add_32.png");
		this.specifiedMeasureTrackerDataModel = specifiedMeasureTrackerDataModel;
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("Add to specific");
	}


	/**
	 * Loading runs on the returned thread; waiting is capped at 3 seconds (3*1000 ms), and setup
	 * reports failure if loading has not finished by then or the wait is interrupted.
	 */
	@Override
	protected boolean setupMeasureTrackerClient() {
		if (specifiedMeasureTrackerDataModel == null) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Measure Tracker Data Model is null");
			return false;
		}
		Thread thread = MeasureTrackerClient.getInstance().loadSpecificMeasureTracker(specifiedMeasureTrackerDataModel, getImageSliceViewer().getDicomStudy().getContainerTms());
		try {
			thread.join(3*1000);
		} catch (InterruptedException interruptedException) {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Measure Tracker Client can't be setup: {}",interruptedException.toString());
		}
		// Example: a load still running after 3000 ms leaves the thread alive, so this returns
		// false and actionPerformed stops, while the load itself keeps running.
		return !thread.isAlive();
	}
}
