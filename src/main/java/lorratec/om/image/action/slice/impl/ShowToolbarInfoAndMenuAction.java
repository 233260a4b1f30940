/*
 * Alt+F7 shows or hides the menu bar, the toolbar and the info panel as one unit, on this viewer
 * and on each viewer returned for propagation. getValue takes the menu bar's visibility as the
 * state of all three. Because Shift+F7 also drives the menu bar, a change made there shows up in
 * this action's state as well. Linked viewers get the same change and their same-id ToggleAction
 * is told to re-read its value. The action is offered only outside tmr lite and never on the
 * toolbar.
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

public class ShowToolbarInfoAndMenuAction extends ImageSliceViewerToggleAction {

    public ShowToolbarInfoAndMenuAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowToolbarInfoAndMenu", Language.translate("Show toolbar, info and menu"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,
                InputEvent.ALT_MASK));
    }

    public boolean getValue() {
        // Both null checks short-circuit before isVisible is called, so a missing viewer or a
        // viewer without a menu bar reads as unselected.
        if (getImageSliceViewer() != null && getImageSliceViewer().getJMenuBar() != null) {
            return getImageSliceViewer().getJMenuBar().isVisible();
        }

        return false;
    }

    public void setValue(boolean newValue) {
        // for current viewer
        showToolbarAndMenu(getImageSliceViewer(), newValue);

        // for linked viewers
        List<ImageSliceViewer> linkedViewers = getImageSliceViewer().getViewersForPropagation();
        // The propagation list must be non-null here, and each linked viewer must hold a
        // ToggleAction under this id because of the unchecked cast.
        for (ImageSliceViewer imageWindow : linkedViewers) {
            // do the job on linked viewer
            showToolbarAndMenu(imageWindow, newValue);

            // keep the 'state model' coherent with actual visibility
            ((ToggleAction) imageWindow.getActions().getAction(this.getId())).onValueChanged();
        }
    }

    /**
     * Unlike getValue, this method calls getJMenuBar(), getToolbarPanel() and getInfoPanel()
     * without guards, so all three must exist on every viewer passed in.
     */
    private void showToolbarAndMenu(ImageSliceViewer imageSliceViewer, boolean newValue) {
        // display/hide menubar
        imageSliceViewer.getJMenuBar().setVisible(newValue);
        // display/hide toolbar
        imageSliceViewer.getToolbarPanel().setVisible(newValue);
        //display/hide infos
        imageSliceViewer.getInfoPanel().setVisible(newValue);
    }

    public boolean isToolbarable() {
        return false;
    }

    public boolean isValid() {
        return !tmr.isTmrLite();
    }
}
