/*
 * Action, with Alt+L as its default shortcut, that asks every active VRT slice of the window's
 * workspace to focus on all of its overlays at once. It does nothing when the current workspace
 * has no VRT support.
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

public class VrtFocusOnAllOverlaysAction extends MprImageWindowActions.MprImageWindowAction {

    private static final long serialVersionUID = -8659691161374023376L;
    public static final String ACTION_ID = "vrtFocusOnAllOverlays"; //$NON-NLS-1$
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_DOWN_MASK);


    public VrtFocusOnAllOverlaysAction(MprImageWindow imageWindow) {
        super(imageWindow, ACTION_ID, LanguageCommon.translate("Focus on all volumes"), "volume-all_16.png"); //$NON-NLS-1$ //$NON-NLS-2$
        this.setDefaultAccelerator(DEFAULT_ACCELERATOR);
    }

    /**
     * Checks the workspace type at run time because the same window can hold workspaces without
     * VRT slices; the action is then a silent no-op.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MprWorkspace workspace = getMprImageWindow().getWorkspace();
        if (workspace instanceof WorkspaceWithVrt) {
            // An empty list of active slices leaves the view unchanged.
            List<VrtImageSlice> slices = ((WorkspaceWithVrt) workspace).getActiveVrtSlices();
            for (VrtImageSlice slice : slices) {
                slice.focusOnAll();
            }
        }
    }

}
