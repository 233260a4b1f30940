package lorratec.om.image.volume.action;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionCutDataSlice;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.util.Language;

/**
 * An action that cuts a whole slice in the current volume calculation.
 */
public class VolumeDetectionCutWholeSliceAction extends VolumeDetectionAbstractAction {

    private final VolumeDetectionManager volumeDetectionManager;


    public VolumeDetectionCutWholeSliceAction(VolumeDetectionManager volumeDetectionManager,
            ImageSliceViewer imageSliceViewer) {
        // The first string is passed to the superclass as an identifier and the second,
        // translated, as the action's description text.
        super(imageSliceViewer, "VolumeComputationCutSlice", Language.translate("Cut slice in current volume"));
        this.volumeDetectionManager = volumeDetectionManager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        VolumeDetection<Integer> currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
            if (lastClickedImageSlice != null) {
                // Cutting happens only when both a volume detection is active and a slice has been
                // clicked; otherwise the action does nothing.
                doCutWholeSlice(currentVolumeDetection, lastClickedImageSlice);
            }
        }
    }

    /**
     * Creates a cut data based on the whole slice and add the cutData to the current stack to
     * be able to undo the cut.
     * 
     * @param currentVolumeDetection
     *            VolumeDetection; the current volume detection to which the cut is applied.
     * @param lastClickedImageSlice
     *            ImageSlice; the slice for which the whole slice is excluded
     */
    protected void doCutWholeSlice(VolumeDetection<Integer> currentVolumeDetection,
            ImageSlice lastClickedImageSlice) {
        VolumeDetectionCutDataSlice cutData = new VolumeDetectionCutDataSlice(currentVolumeDetection,
                lastClickedImageSlice);
        // The cut is registered on the detection before it goes into history, so the undo entry
        // always refers to a cut that has already been applied.
        currentVolumeDetection.addCutData(cutData);
        volumeDetectionManager.getHistory().addHistoryItem(cutData);
        // Recomputation starts last, after the cut data is in place, so the new computation sees
        // the excluded slice.
        currentVolumeDetection.startCompute();

    }

    @Override
    public boolean isActionEnabled() {
        // When there is no current detection this still returns true, so the action is disabled
        // only for an empty detection.
        if (!super.isActionEnabled()) {
            return false;
        }
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            if (currentVolumeDetection.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("Cut slice");
    }

}
