/*
 * Action that adds the browser's selected documents to an open previewer. It is shown only when
 * the previewer feature is enabled, and it can be used only while something is selected and at
 * least one previewer is open.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;

public class AddToPreviewerAction extends BorneGUIAction{

	public AddToPreviewerAction(BorneGUI bg) {
		super(bg,
			  "addtopreviewer",
			  Language.translate("Add documents to previewer"),
			  Language.translate("+ Prev."),
			  "preview-add_32.png");
		// The accelerator is P with both Alt and the platform menu shortcut key, which is Ctrl on
		// Windows and Linux and Command on macOS.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
													 KeyEvent.ALT_MASK |
													 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		setHelp(Language.translate("Add the selected documents to the currently opened previewer"));
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
	// Does nothing if any selected document fails the check in BorneGUIActions.checkVipAccess.
	if(BorneGUIActions.checkVipAccess(getBrowser()))
		getBrowser().addDocumentsToPreviewer();
	}

	@Override
	public boolean isValid(){
		return PreviewFramesManager.isPreviewerEnabled();
	}

	@Override
	public boolean isActionEnabled(){
		return (!(getBrowser().getSelectedBrowserElements().isEmpty())&&
				PreviewFramesManager.getInstance().getNumberOfPreviewersOpened() > 0);
	}
}
