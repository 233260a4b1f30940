/*
 * Opens the preview pane on the selected documents and is bound to Alt+P. Whether previewers are
 * reused comes from the alwaysReuseSamePreviewer property (default false). The preview is launched
 * only when BorneGUIActions.checkVipAccess allows it for the browser.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;

/*
 * Action pour previsualiser des documents
 */
public class PreviewAction extends BorneGUIAction {
    public PreviewAction(BorneGUI bg) {
		super(bg, "preview", Language.translate("Preview documents"), Language.translate("Preview"), "preview_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK));
		setHelp(Language.translate("Open preview pane on the selected documents"));
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
        // SHIFT => Do not reuse the same preview frames
        boolean alwaysR = thisLorratecApplication.getBooleanProperty("alwaysReuseSamePreviewer", false);
        // Holding Shift forces reuse off whatever the property says. Without Shift, the property
        // value is passed on unchanged.
        if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
            alwaysR = false;
        }
        // Si on a les droits on lance la preview
        if (BorneGUIActions.checkVipAccess(getBrowser())) {
            // When access is refused, nothing happens.
            getBrowser().doDocumentPreview(alwaysR);
        }
	}

	@Override
	public boolean isValid() {
	    // Valid when the previewer is enabled, or whenever tmr.isTmrGP() holds, even with the
	    // previewer disabled.
	    return PreviewFramesManager.isPreviewerEnabled() || tmr.isTmrGP();
	}

	@Override
	public boolean isActionEnabled() {
	    // Enabled whenever at least one browser element is selected.
	    return !getBrowser().getSelectedBrowserElements().isEmpty();
	}
}
