/*
 * Toolbar action "VolumeComputationCancel" that removes the current volume detection from the
 * shared manager and then calls recoverLastTools on the viewer's mouse tools manager. Enablement
 * and validity come unchanged from VolumeDetectionAbstractAction.
 */
package lorratec.om.image.volume.action;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.util.Language;

public class VolumeDetectionCloseAction extends VolumeDetectionAbstractAction {

    private final VolumeDetectionManager volumeDetectionManager;

    public VolumeDetectionCloseAction(VolumeDetectionManager volumeDetectionManager,ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer,"VolumeComputationCancel", Language.translate("Cancel current volume computation"));
        this.volumeDetectionManager = volumeDetectionManager;
    }        

    @Override
    public void actionPerformed(ActionEvent e) {
        VolumeDetection<Integer> currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            // Removal happens only when a detection exists; the tools are recovered in either
            // case.
            volumeDetectionManager.removeVolumeDetection(currentVolumeDetection);                                                                                                                
        }
        getImageSliceViewer().getMouseToolsManager().recoverLastTools();
    }
            
    @Override
    public String getToolbarButtonName() {
        // A shorter label for the toolbar button than the action name given to the constructor.
        return Language.translate("Cancel");
    }

    

}
