/*
 * Adds the current measure to a follow-up, first making sure the client has one loaded. If one is
 * already loaded, setup succeeds at once. Otherwise it resets the client and fetches the addable
 * follow-ups for the patient. It creates a new one if there are none, loads the only one if there
 * is one, and with several loads the patient's last used one or asks the user. Each load of an
 * existing follow-up runs on a thread joined for up to 3 s, and setup succeeds only if no such
 * thread was started or it has finished.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerDataModel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class AddToMeasureTrackerAction extends AddToMeasureTrackerCommonAction {

    public static final String ID = "AddToMeasureTracker";

    public AddToMeasureTrackerAction(ImageSliceViewer isv) {
        super(isv, ID, Language.translate("Add measure to follow up"), "mt-add_32.png");
        // Ctrl+M triggers this action.
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
    }

    /**
     * For subclasses with their own id, name and icon; no accelerator is set here.
     */
    protected AddToMeasureTrackerAction(ImageSliceViewer isv, String id, String name, String iconFile) {
        super(isv, id, name, iconFile);
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("Add");
    }

    @Override
    protected boolean setupMeasureTrackerClient() {
        MeasureTrackerClient measureTrackerClient = MeasureTrackerClient.getInstance();
        if (measureTrackerClient.isMeasureTrackerLoaded()) {
            return true;
        }
        // The reset happens only when no follow-up is loaded.
        measureTrackerClient.reset();
        Thread thread = null;

        // Both patient and container come from the viewer's study.
        List<MeasureTrackerDataModel> measureTrackerDataModelList = measureTrackerClient.loadListSumUpMeasureTracker(getImageSliceViewer().getDicomStudy().getPatient(), getImageSliceViewer().getDicomStudy().getContainerTms());
        measureTrackerDataModelList = MeasureTrackerClient.getAllAddableMeasureTracker(measureTrackerDataModelList);

        // With none addable, a new follow-up is made with the visibility mode set by
        // defineMeasureTrackerVisibilityMode; thread stays null, so setup returns true.
        if ((measureTrackerDataModelList == null) || measureTrackerDataModelList.isEmpty()) {
            defineMeasureTrackerVisibilityMode();
            measureTrackerClient.loadNewMeasureTracker(getImageSliceViewer(), measureTrackerVisibilityMode);
        }
        else if (measureTrackerDataModelList.size() == 1) {
            thread = measureTrackerClient.loadSpecificMeasureTracker(measureTrackerDataModelList.get(0), getImageSliceViewer().getDicomStudy().getContainerTms());
            try {
                // Waits at most 3 s for loading; on timeout the method returns false as the
                // follow-up is not loaded yet.
                thread.join(3000);
            }
            catch (InterruptedException interruptedException) {
                // An interruption is only printed; the outcome is then decided by the final
                // liveness check.
                interruptedException.printStackTrace();
            }
        }
        else {
            // With several addable follow-ups, the patient's last used one is loaded without
            // asking.
            MeasureTrackerDataModel lastUsedMeasureTracker = measureTrackerClient.getLastUsedMeasureTracker(getImageSliceViewer().getDicomStudy().getPatient());
            if (lastUsedMeasureTracker != null) {
                thread = measureTrackerClient.loadSpecificMeasureTracker(lastUsedMeasureTracker, getImageSliceViewer().getDicomStudy().getContainerTms());
                try {
                    thread.join(3000);
                }
                catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            else {
                // From the cases below: 0 loads an existing one chosen by the user, 1 creates a
                // new one, and 2 or any other value cancels.
                final int askToNewOrExist = MeasureTrackerClient.askForNewOrExistMeasureTracker(getImageSliceViewer());
                switch (askToNewOrExist) {
                    case 0:
                        MeasureTrackerDataModel measureTrackerDataModel = MeasureTrackerClient.askForExistMeasureTracker(getImageSliceViewer(), measureTrackerDataModelList);
                        if (measureTrackerDataModel != null) {
                            thread = measureTrackerClient.loadSpecificMeasureTracker(measureTrackerDataModel, getImageSliceViewer().getDicomStudy().getContainerTms());
                            try {
                                thread.join(3000);
                            }
                            catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                        }
                        else {
                            // Dismissing the choice of an existing follow-up cancels setup.
                            return false;
                        }
                        break;

                    case 1:
                        defineMeasureTrackerVisibilityMode();
                        measureTrackerClient.loadNewMeasureTracker(getImageSliceViewer(), measureTrackerVisibilityMode);
                        break;

                    case 2:
                        return false;

                    default:
                        return false;
                }
            }
        }
        // True when no load thread was started or it has ended; e.g. a load still running after
        // the 3000 ms join gives false.
        return thread == null || !thread.isAlive();
    }

}
