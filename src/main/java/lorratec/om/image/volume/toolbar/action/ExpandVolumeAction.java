/*
 * Toolbar action, labelled with the translated word "Expand", that asks the manager's current
 * volume detection to start expanding and then repaints the slice viewer so the change shows. A
 * click does nothing when no detection is current.
 */
package lorratec.om.image.volume.toolbar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.util.Language;

/**
 * The Class ExpandVolumeAction.
 */
public class ExpandVolumeAction extends AbstractAction {

    private final VolumeDetectionManager volumeDetectionManager;

    private final ImageSliceViewer imageSliceViewer;

    /**
     * Instantiates a new expand volume action.
     *
     * @param volumeDetectionManager the volume detection mgr
     * @param imageSliceViewer       the image slice viewer
     */
    public ExpandVolumeAction(VolumeDetectionManager volumeDetectionManager, ImageSliceViewer imageSliceViewer) {
        super(Language.translate("Expand"));
        this.volumeDetectionManager = volumeDetectionManager;
        this.imageSliceViewer = imageSliceViewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The current detection is looked up on each click, not at construction, so the action
        // follows whichever detection the manager holds at that moment.
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            currentVolumeDetection.startExpand();
            // Repainting only happens when a detection was actually told to expand.
            imageSliceViewer.repaint();
        }
    }
}
