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

public class VrtFocusOnPreviousOverlayAction extends MprImageWindowActions.MprImageWindowAction {

    private static final long serialVersionUID = 1872599884497216633L;
    public static final String ACTION_ID = "vrtFocusOnPreviousOverlay"; //$NON-NLS-1$
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.ALT_DOWN_MASK);


    public VrtFocusOnPreviousOverlayAction(MprImageWindow imageWindow) {
        super(imageWindow, ACTION_ID, LanguageCommon.translate("Focus on previous volume"), "volume-previous_16.png"); //$NON-NLS-1$ //$NON-NLS-2$
        this.setDefaultAccelerator(DEFAULT_ACCELERATOR);
    }

    /**
     * Looks the workspace up at each invocation and skips any workspace that is not a
     * WorkspaceWithVrt.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MprWorkspace workspace = getMprImageWindow().getWorkspace();
        if (workspace instanceof WorkspaceWithVrt) {
            // Slices are handled one by one; each moves back from its own current overlay, and an
            // empty list changes nothing.
            List<VrtImageSlice> slices = ((WorkspaceWithVrt) workspace).getActiveVrtSlices();
            for (VrtImageSlice slice : slices) {
                slice.focusOnPreviousOverlay();
            }
        }
    }

}
