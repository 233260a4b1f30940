/*
 * Exposes the workspace's display-only-overlays flag as a toggle action with Alt+O as its default
 * shortcut. The action holds no state of its own: it reads and writes the flag on the workspace
 * parameters.
 */
package telvetro.om.image.mpr.vrt.actions;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class VrtDisplayOnlyOverlaysAction extends MprImageWindowActions.MprImageWindowToggleAction {

    private static final long serialVersionUID = -3833731061889694497L;
    public static final String ACTION_ID = "vrtDisplayOnlyOverlays"; //$NON-NLS-1$
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK);


    public VrtDisplayOnlyOverlaysAction(MprImageWindow imageWindow) {
        super(imageWindow, ACTION_ID, LanguageCommon.translate("Display only overlays in VRT view"), "volume_32.png"); //$NON-NLS-1$ //$NON-NLS-2$
        this.setDefaultAccelerator(DEFAULT_ACCELERATOR);
    }

    /**
     * Reads the flag through the window's current workspace on every call, so the state shown
     * follows whichever workspace is active.
     */
    @Override
    public boolean getValue() {
        return getMprImageWindow().getWorkspace().getParam().isDisplayOnlyOverlays();
    }

    /**
     * Writes straight to the workspace parameters; this method updates nothing else.
     */
    @Override
    public void setValue(boolean displayOnlyOverlays) {
        getMprImageWindow().getWorkspace().getParam().setDisplayOnlyOverlays(displayOnlyOverlays);
    }

}
