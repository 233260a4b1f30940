/*
 * Action, with Alt+P as its default shortcut, that advances every active VRT slice of the window's
 * workspace to its next overlay. Each slice keeps track of its own position, and the action only
 * forwards the request.
 */
package telvetro.om.image.mpr.vrt.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.vrt.VrtImageSlice;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.WorkspaceWithVrt;

public class VrtFocusOnNextOverlayAction extends MprImageWindowActions.MprImageWindowAction {

    private static final long serialVersionUID = 7283115725517337405L;
    public static final String ACTION_ID = "vrtFocusOnNextOverlay"; //$NON-NLS-1$
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK);


    public VrtFocusOnNextOverlayAction(MprImageWindow imageWindow) {
        super(imageWindow, ACTION_ID, LanguageCommon.translate("Focus on next volume"), "volume-next_16.png"); //$NON-NLS-1$ //$NON-NLS-2$
        this.setDefaultAccelerator(DEFAULT_ACCELERATOR);
    }

    /**
     * Does nothing unless the current workspace is a WorkspaceWithVrt; the workspace is fetched on
     * every call, so a workspace switch takes effect at once.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MprWorkspace workspace = getMprImageWindow().getWorkspace();
        if (workspace instanceof WorkspaceWithVrt) {
            // Each active slice steps independently, so slices that started on different overlays
            // stay out of step.
            List<VrtImageSlice> slices = ((WorkspaceWithVrt) workspace).getActiveVrtSlices();
            for (VrtImageSlice slice : slices) {
                slice.focusOnNextOverlay();
            }
        }
    }

}
