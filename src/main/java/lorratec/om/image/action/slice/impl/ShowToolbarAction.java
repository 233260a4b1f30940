/*
 * Shows or hides the viewer's toolbar panel, bound to plain F7, and carries the change to every
 * viewer returned for propagation. getValue reads the panel's actual visibility, so it agrees with
 * the Shift+F7 action, which reads the same panel. performOn applies the visibility and also
 * records it in ImageWindowParam. Each linked viewer's own action with the same id is then told to
 * re-read its value so its check state follows.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowToolbarAction extends ImageSliceViewerToggleAction {

    public ShowToolbarAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowToolbar", Language.translate("Show toolbar"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        // shown by default
        getButtonModel().setSelected(true);
    }

    public boolean getValue() {
        return getImageSliceViewer().getToolbarPanel().isVisible();
    }

    public void setValue(boolean newValue) {
        // perform the job
        performOn(getImageSliceViewer(), newValue);
        
        // propagation for viewers link with gesture
        List<ImageSliceViewer> linkedViewers = getImageSliceViewer().getViewersForPropagation();
        // A null list means there is nothing to propagate to, and only the current viewer changes.
        if (linkedViewers != null) {
            // Each linked viewer must have a ToggleAction registered under this same id, because
            // the lookup result is cast without a check.
            for (ImageSliceViewer viewer : linkedViewers) {
                // do the job on linked viewer
                performOn(viewer, newValue);

                // keep the 'state model' coherent with actual visibility
                ((ToggleAction) viewer.getActions().getAction(this.getId())).onValueChanged();
            }
        }
    }

    /**
     * The invalidate before and validate after surround the visibility change so that the viewer's
     * layout is recomputed with or without the toolbar. Storing the flag keeps ImageWindowParam in
     * step with what is shown.
     */
    private void performOn(ImageSliceViewer viewer, boolean newValue) {
        viewer.invalidate();
        viewer.getToolbarPanel().setVisible(newValue);
        viewer.getImageWindowParam().setToolbarDisplayed(newValue);
        viewer.validate();
    }

    public boolean isToolbarable() {
        return false;
    }
}
