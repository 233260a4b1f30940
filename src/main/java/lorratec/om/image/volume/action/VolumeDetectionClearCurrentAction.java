/*
 * Toolbar action "VolumeComputationClear" that empties the current volume detection through a
 * history item, so the clearing sits in the manager's history. It then selects the seeding tool
 * for the left button. Enablement adds a test for an empty detection to the base checks.
 */
package lorratec.om.image.volume.action;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.toolbar.history.VolumeDetectionClearHistoryItem;
import lorratec.util.Language;

public class VolumeDetectionClearCurrentAction extends VolumeDetectionAbstractAction {

    private final VolumeDetectionManager volumeDetectionManager;

    public VolumeDetectionClearCurrentAction(VolumeDetectionManager volumeDetectionManager,ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer,"VolumeComputationClear", Language.translate("Clear volume computation"));
        this.volumeDetectionManager = volumeDetectionManager;
    }        

    @Override
    public void actionPerformed(ActionEvent e) {
        VolumeDetection<Integer> currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            // The item performs the clear itself: redo is called once to apply it, and the item is
            // then pushed, so history holds a step that has already been applied.
            VolumeDetectionClearHistoryItem volumeDetectionClearHistoryItem = new VolumeDetectionClearHistoryItem(currentVolumeDetection,volumeDetectionManager);
            volumeDetectionClearHistoryItem.redo();
            volumeDetectionManager.getHistory().addHistoryItem(volumeDetectionClearHistoryItem);                                                                                                                
        }
        // Runs even when there is no current detection, so Clear always ends with
        // "VolumeComputationStartLeft" selected.
        Action cutAction = getImageSliceViewer().getActions().getAction("VolumeComputationStartLeft");
        cutAction.getButtonModel().setSelected(true);
    }
            
    @Override
    public boolean isActionEnabled() {
        if (!super.isActionEnabled()) return false;
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        // Enabled with no current detection or a non-empty one; only an existing empty detection
        // disables Clear.
        if (currentVolumeDetection == null || !currentVolumeDetection.isEmpty()) {
            return true;
        }
        return false;
    }        
    
    @Override
    public String getToolbarButtonName() {
        return Language.translate("Clear");
    }

    

}
