package lorratec.om.image.volume.toolbar.component;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;

import lorratec.awt.TinyButton;

/**
 * The Class VolumeDetectionToolbarButton.
 */
public class VolumeDetectionToolbarButton extends TinyButton {

    /**
     * Instantiates a new volume detection toolbar button.
     *
     * @param action
     *            the action
     */
    public VolumeDetectionToolbarButton(AbstractAction action) {
        // Takes its text, enabled state and handler from the action.
        setAction(action);
    }

    /**
     * Instantiates a new volume detection toolbar button.
     *
     * @param buttonModel
     *            the button model
     */
    public VolumeDetectionToolbarButton(ButtonModel buttonModel) {
        // Replaces the default model so several buttons can share state through one model.
        setModel(buttonModel);
    }
}
