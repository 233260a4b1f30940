/*
 * Toolbar action, labelled with the translated word "Shrink", that asks the manager's current
 * volume detection to start shrinking through startSchrink and then repaints the slice viewer. A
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
 * The Class ShrinkVolumeAction.
 */
public class ShrinkVolumeAction extends AbstractAction {

    private final VolumeDetectionManager volumeDetectionManager;

    private final ImageSliceViewer imageSliceViewer;

    /**
     * Instantiates a new shrink volume action.
     *
     * @param volumeDetectionManager the Volume measurement mgr
     * @param imageSliceViewer       the image slice viewer
     */
    public ShrinkVolumeAction(VolumeDetectionManager volumeDetectionManager, ImageSliceViewer imageSliceViewer) {
        super(Language.translate("Shrink"));
        this.volumeDetectionManager = volumeDetectionManager;
        this.imageSliceViewer = imageSliceViewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The current detection is looked up on each click, not at construction, so the action
        // follows whichever detection the manager holds at that moment.
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            currentVolumeDetection.startSchrink();
            // Repainting only happens when a detection was actually told to shrink.
            imageSliceViewer.repaint();
        }
    }
}
