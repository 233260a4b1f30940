/*
 * Menu group that lists where an SUV measure can go: a "New" entry plus one entry per addable
 * follow-up for the patient of the viewer's study. Each time the group action fires, the list is
 * rebuilt from the client before the parent handles the event, so the menu follows current
 * follow-ups.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.group.ImageSliceViewerActionGroup;
import lorratec.util.Language;

public class AddSUVToMeasureTrackerFromViewerActionGroup extends ImageSliceViewerActionGroup {

    private static final long serialVersionUID = 6532194586203114435L;

    /**
     * Kept so each rebuild can create sub-actions for the same viewer.
     */
    private ImageSliceViewer isv;

    public static final String ID = "AddSUVToMeasureTrackerFromViewer";

    public AddSUVToMeasureTrackerFromViewerActionGroup(ImageSliceViewer isv) {
        super(isv, ID, null, Language.translate("Add SUV to another follow up"), "mt-add_32.png");
        this.isv = isv;
        // Until the first actionPerformed, the group holds only this "New" entry.
        super.addAction(new AddSUVToNewMeasureTrackerAction(isv));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        recomputeSubActionList();
        super.actionPerformed(e);
    }

    @Override
    public void recomputeSubActionList() {

        // Clearing first keeps repeated rebuilds from piling up duplicate entries.
        clear();

        super.addAction(new AddSUVToNewMeasureTrackerAction(isv));

        List<MeasureTrackerDataModel> measureTrackerDataModelList = MeasureTrackerClient.getInstance().loadListSumUpMeasureTracker(getImageSliceViewer().getDicomStudy().getPatient(), getImageSliceViewer().getDicomStudy().getContainerTms());
        measureTrackerDataModelList = MeasureTrackerClient.getAllAddableMeasureTracker(measureTrackerDataModelList);
        // A null result from the filter leaves only the "New" entry.
        if (measureTrackerDataModelList != null) {
            for (MeasureTrackerDataModel measureTrackerDataModel : measureTrackerDataModelList) {
                super.addAction(new AddSUVToSpecifiedMeasureTrackerAction(measureTrackerDataModel, isv));
            }
        }

    }
}
