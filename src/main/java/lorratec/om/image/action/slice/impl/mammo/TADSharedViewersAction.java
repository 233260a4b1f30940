/*
 * TAD action for code 3, labelled Linked Viewers. When the freeze-viewer-sync accelerator key is
 * not held, the global form turns on the viewer's Comparison toggle. When that key is held, it
 * applies code 3 to every image slice viewer instead. The local form applies the code to its own
 * viewer only when selected.
 */
package lorratec.om.image.action.slice.impl.mammo;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ToggleAction;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;

public class TADSharedViewersAction extends TADAction {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
    public static final String ID = "TADSharedViewers";

    public TADSharedViewersAction(ImageSliceViewer iw, boolean global) {
        super(iw, 3, ID, "Linked Viewers", global);
        if (global) {
            setDefaultAccelerator(KeyStroke.getKeyStroke('L', ActionEvent.ALT_MASK));
        }
    }

    @Override
    public void setValue(boolean newValue) {
        ImageSliceViewer isv = getImageSliceViewer();
        if (global) {
            // The key code is read from the freezeviewersync action's accelerator, so the check
            // below follows whatever key that action is bound to.
            int keyCode = isv.getActions().getAction("freezeviewersync").getAccelerator().getKeyCode();
            // Holding that key while this action fires selects the legacy grouping path instead of
            // the comparison path.
            boolean legacyBehaviour = getImageSliceViewer().isKeyPressed(keyCode);

            //Do not activate comparison if legacy one is activated !
            if (!legacyBehaviour){
                ActionList toggleActions = getImageSliceViewer().getActions();
                ToggleAction comparisonAction = toggleActions!=null?(ToggleAction)(toggleActions.getAction("Comparison")):null;
                if(comparisonAction!=null){
                    // Comparison is only ever switched on here; if the action list or the
                    // Comparison action is missing, nothing happens.
                    comparisonAction.setValue(true);
                }
            } else {
                // legacy behaviour (group viewers)
                if(LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Legacy behaviour ({}) of viewer #{} comparison button activated through action '{}' / keyboard accelerator (Keycode '{}' = Char '{}') pressed",
                            ID, isv.hashCode(), "freezeviewersync", keyCode, KeyEvent.getKeyText(keyCode));
                }
                List<Viewer> viewerList = ViewerManager.getViewerList();
                for (Viewer viewer : viewerList) {
                    if (viewer instanceof ImageSliceViewer) {
                        ((ImageSliceViewer)viewer).doChangeApplicationDomain(tad);
                    }
                }
            }
        } else if (newValue) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Compare button status changed, setting viewer#{} to TAD {}", isv.hashCode(), tad);
            }
            // The local path changes only this viewer, and only when the toggle is being switched
            // on.
            getImageSliceViewer().doChangeApplicationDomain(tad);
        }
    }
}
