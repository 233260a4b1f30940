/*
 * Shift+F7 shows or hides the menu bar and the toolbar together, on this viewer and on each viewer
 * returned for propagation. getValue reads only the toolbar's visibility. So if plain F7 hides the
 * toolbar while the menu bar stays shown, this action reports false. Unlike the plain toolbar
 * action, it writes nothing to ImageWindowParam and makes no invalidate/validate calls. It is
 * offered only outside tmr lite and never on the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.KeyEvent;
import java.awt.event.InputEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.awt.actions.ToggleAction;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowToolbarAndMenuAction extends ImageSliceViewerToggleAction {

    public ShowToolbarAndMenuAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowToolbarAndMenu", Language.translate("Show toolbar and menu"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,
                InputEvent.SHIFT_MASK));
    }

    public boolean getValue() {
        return getImageSliceViewer().getToolbarPanel().isVisible();
    }

    public void setValue(boolean newValue) {
        // for current viewer
        showToolbarAndMenu(getImageSliceViewer(), newValue);

        // for linked viewers
        List<ImageSliceViewer> linkedViewers = getImageSliceViewer().getViewersForPropagation();
        // getViewersForPropagation must return a list here, possibly empty, since it is iterated
        // as returned. Each entry must register a ToggleAction under this id for the cast below.
        for (ImageSliceViewer imageWindow : linkedViewers) {
            // do the job on linked viewer
            showToolbarAndMenu(imageWindow, newValue);

            // keep the 'state model' coherent with actual visibility
            ((ToggleAction) imageWindow.getActions().getAction(this.getId())).onValueChanged();
        }
    }

    /**
     * getJMenuBar() must return a menu bar for every viewer passed in, because setVisible is
     * called on it directly. Both bars receive the same value so they stay in step.
     */
    private void showToolbarAndMenu(ImageSliceViewer imageSliceViewer, boolean newValue) {
        // display/hide menubar
        imageSliceViewer.getJMenuBar().setVisible(newValue);
        // display/hide toolbar
        imageSliceViewer.getToolbarPanel().setVisible(newValue);
    }

    public boolean isToolbarable() {
        return false;
    }

    public boolean isValid() {
        return !tmr.isTmrLite();
    }
}
