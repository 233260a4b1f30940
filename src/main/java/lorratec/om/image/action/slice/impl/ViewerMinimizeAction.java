/*
 * Hides every viewer known to ViewerManager. Viewers whose state is 0 or 6 are set to state 1, and
 * viewers in any other state keep it. Always-on-top is switched off for every viewer, so none
 * stays pinned over other windows.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.om.Viewer;
import lorratec.util.Language;

/**
 *
 * Minimize All viewers
 *
 */
public class ViewerMinimizeAction extends Action {

    public ViewerMinimizeAction() {
        super("ViewerMinimizeAction", Language.translate("Hide all viewers"), "arrange-viewer_32.png");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // minimize all viewers
        List<Viewer> viewers = ViewerManager.getViewerList();
        for (Viewer viewer : viewers) {

            int state = viewer.getState();
            if (0 == state || 6 == state) {
                viewer.setState(1);
            }

            viewer.setAlwaysOnTop(false);
        }
    }
}
