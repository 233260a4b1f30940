/*
 * Brings every viewer known to ViewerManager forward. A viewer in state 1 is set to state 0, and
 * viewers in other states keep them. Each viewer then has always-on-top switched on and straight
 * off.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.om.Viewer;
import lorratec.util.Language;

/**
 * Bring to front all viewers of the application.
 *
 */
public class ViewerToFrontAction extends Action {

    public ViewerToFrontAction() {
        super("ViewerToFrontAction", Language.translate("Show all viewers"), "arrange-viewer_32.png");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // open all viewers
        List<Viewer> viewers = ViewerManager.getViewerList();
        for (Viewer viewer : viewers) {
            if (1 == viewer.getState()) {
                viewer.setState(0);
            }
            // The on step lifts the viewer above other windows; switching it off at once leaves no
            // viewer pinned on top.
            viewer.setAlwaysOnTop(true);
            viewer.setAlwaysOnTop(false);
        }
    }
}
