/*
 * Adds every measure in the viewer that shares the given measure's type to the follow-up, not just
 * that one measure. The eligibility check runs the parent's per-measure check over that whole list
 * and stops at the first failure. Adding runs on a background thread named by ID. For each
 * non-deleted measure, that thread labels it, opens it on its slice through the Swing event
 * thread, pauses, then builds the export image and thumbnail on the event thread before sending a
 * lesion to the client.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.model.LesionThumbnail;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class AddAllToMeasureTrackerAction extends AddToMeasureTrackerAction {
    private static final long serialVersionUID = -1078009773422417771L;
    /**
     * Also used as the name of the background thread started in addMeasureToMeasureTracker.
     */
    public static final String ID = "AddAllToMeasureTracker";

    public AddAllToMeasureTrackerAction(ImageSliceViewer isv) {
        super(isv, ID, Language.translate("Add all measures to follow up"), "mt-add_32.png");
        // Ctrl+Alt+M, while the single-measure parent binds Ctrl+M.
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK));
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("Add all");
    }

    @Override
    protected boolean preCheckEligibilityToAddMeasure(MeasureDataModel measure) {
        // A null measure shows the warning dialog and fails at once, so no other measure is
        // checked.
        if (measure == null) {
            String title = Language.translate("Warning");
            String msg = getNoMeasureMessage();
            LorratecDialog.errorDialog(getImageSliceViewer(), title, msg);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Measure is not eligible: {}", msg);
            }
            return false;
        }

        final MeasureType measureType = measure.getType();
        final MeasureManager measureManager = MeasureManager.getInstance();
        // The given measure only supplies the type; the list is of all measures of that type in
        // this viewer, the given one included.
        final List<MeasureDataModel> allMeasures = measureManager.getAllMeasures(getImageSliceViewer(), measureType);
        boolean allMeasuresAreEligible = true;
        // An empty list leaves the flag true, so the check passes.
        for (MeasureDataModel measureToAdd : allMeasures) {
            // Calls the parent's version explicitly, since calling this override would gather the
            // list again for every measure.
            if (!super.preCheckEligibilityToAddMeasure(measureToAdd)) {
                allMeasuresAreEligible = false;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Measure is not eligible: {}", measureToAdd.getName());
                }
                break;
            }
        }
        return allMeasuresAreEligible;
    }

    @Override
    void addMeasureToMeasureTracker(final ImageSlice is, dicomImage di, MeasureDataModel measure) {
        final MeasureType measureType = measure.getType();
        final MeasureManager measureManager = MeasureManager.getInstance();
        final List<MeasureDataModel> allMeasures = measureManager.getAllMeasures(getImageSliceViewer(), measureType);
        Thread myThread = new Thread(new Runnable() {
            public void run() {
                try {

                    final MeasureTrackerClient measureTrackerClient = MeasureTrackerClient.getInstance();

                    for (final MeasureDataModel measureToAdd : allMeasures) {

                        // Deleted measures stay in the list, so they are skipped here rather than
                        // sent.
                        if (measureToAdd.isDeleted()) {
                            continue;
                        }

                        measureToAdd.setCheckChanges(false);

                        measureToAdd.getLabels().add(MeasureLabel.MEASURE_TRACKER);
                        // invokeAndWait makes this thread wait until the measure is opened on its
                        // slice on the event thread, before anything is exported.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                MeasureManager.getInstance().openDocumentOnSlice(measureToAdd, false);
                            }
                        });

                        // A fixed 200 ms pause after opening; an interruption is swallowed and the
                        // loop goes on.
                        synchronized (this) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                        }

                        //
                        // Add the measure
                        //
                        final dicomImage[] exported = new dicomImage[1];
                        // One-element arrays carry the results out of the event-thread runnable,
                        // since the locals it captures must be final.
                        final LesionThumbnail[] thumbs = new LesionThumbnail[1];
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                exported[0] = is.getDicomImageForExport();
                                // Export and thumbnail use the shared slice `is`, which at this
                                // point shows the measure just opened.
                                thumbs[0] = createLesionThumbnail(measureToAdd, exported[0], is);
                            }
                        });
                        // This local shadows the method's di parameter; the modality comes from
                        // the freshly exported image.
                        dicomImage di = exported[0];
                        LesionThumbnail thumb = thumbs[0];
                        MeasureTrackerLesion lesion = new MeasureTrackerLesion(measureToAdd, thumb);
                        lesion.setModality(di.getDicomHeader().getModality());
                        measureTrackerClient.addLesion(lesion, getImageSliceViewer());
                    }

                } catch (Throwable t) {
                    // Any error stops the whole loop: lesions already sent stay, the remaining
                    // measures are skipped, and the error is only logged.
                    LOGGER.error("Unable to add measures to follow-up", t);
                }
            }
        }, ID);
        myThread.start();

    }
}
