/*
 * Builds the viewer's menu for adding the current measure to a follow-up: a New entry comes first,
 * then one entry for each tracker of the study's patient that the client reports as addable. The
 * list is rebuilt on every click of the menu button, so the entries follow the trackers the client
 * reports at that moment.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.util.Language;

public class AddToMeasureTrackerFromViewerActionGroup extends ImageSliceViewerActionGroup {

	private static final long serialVersionUID = 6532194586203114434L;
	public static final String ID = "AddToMeasureTrackerFromViewer";
	/**
	 * Kept so each rebuilt sub-action targets the same viewer.
	 */
	private ImageSliceViewer isv;

	public AddToMeasureTrackerFromViewerActionGroup(ImageSliceViewer isv) {
		super(isv, ID, null, Language.translate("Add measure to another follow up"), "mt-add_32.png");
		this.isv = isv;
		// We need to have at least one action to show the actiongroup
		super.addAction(new AddToNewMeasureTrackerAction(isv));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// We recompute the list each time the button menu is clicked
		recomputeSubActionList();
		super.actionPerformed(e);
	}

	@Override
	public void recomputeSubActionList() {
		// Clearing first keeps repeated clicks from piling up duplicate entries.
		clear();
		super.addAction(new AddToNewMeasureTrackerAction(isv));
		List<MeasureTrackerDataModel> measureTrackerDataModelList = MeasureTrackerClient.getInstance().loadListSumUpMeasureTracker(getImageSliceViewer().getDicomStudy().getPatient(), getImageSliceViewer().getDicomStudy().getContainerTms());
		measureTrackerDataModelList = MeasureTrackerClient.getAllAddableMeasureTracker(measureTrackerDataModelList);
		// A null list after filtering leaves only the New entry in the menu.
		if (measureTrackerDataModelList != null) {
			for (MeasureTrackerDataModel measureTrackerDataModel : measureTrackerDataModelList) {
				super.addAction(new AddToSpecifiedMeasureTrackerAction(measureTrackerDataModel, isv));
			}
		}
	}
	

}
