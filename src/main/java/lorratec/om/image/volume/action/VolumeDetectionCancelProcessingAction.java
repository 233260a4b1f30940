/*
 * Toolbar action "VolumeComputationStop" that asks the current volume computation to stop by
 * setting the canceled flag on its progress model. Enablement adds a test on the current detection
 * of the shared VolumeDetectionManager to the base checks.
 */
package lorratec.om.image.volume.action;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.util.Language;

public class VolumeDetectionCancelProcessingAction  extends VolumeDetectionAbstractAction {

    /**
     * Given at construction and queried on each call, so it always reflects the manager's current
     * detection.
     */
    private final VolumeDetectionManager volumeDetectionManager;

    public VolumeDetectionCancelProcessingAction(VolumeDetectionManager volumeDetectionManager,ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer,"VolumeComputationStop", Language.translate("Stop volume computation"));
        this.volumeDetectionManager = volumeDetectionManager;
    }        

    @Override
    public void actionPerformed(ActionEvent e) {
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            // Only the flag is set; nothing here waits for the computation to end.
            currentVolumeDetection.getProgressModel().setCanceled(true);
        }
    }
            
    @Override
    public boolean isActionEnabled() {
        if (!super.isActionEnabled()) return false;
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        // Enabled when no detection exists or one is computing; an idle existing detection
        // disables Stop.
        if (currentVolumeDetection == null || currentVolumeDetection.isComputing()) {
            return true;
        }
        return false;
    }   
    
    @Override
    public String getToolbarButtonName() {
        return Language.translate("Stop");
    }

}
