/*
 * Cancels running network work in the browser; it is bound to the Escape key with no modifier and
 * is hidden in standalone mode.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.LoadThumbsCommand;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;
import lorratec.util.ProgressModel;

/**
 * Class used to cancel operations
 * 
 */
public class CancelAction extends BorneGUIAction {

	/**
	 * Construct the cancel action
	 * 
	 * @param bg
	 *            the parent controller
	 */
	public CancelAction(BorneGUI bg) {
		super(bg, "Cancel", Language.translate("Cancel"), "cancel_32.png");
		setTooltip(Language.translate("Cancel network operations"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		getBrowser().doNetworkCancel();
	}

	@Override
	public boolean isValid() {
		return !tmr.isStandAlone();
	}

	@Override
	public boolean isActionEnabled() {
		ProgressModel progressModel = getBrowser().getControlerProgressModel();
		DMManagerCommand com = getBrowser().getDMManager().getCurrentCommand();
		// Enabled when a DMManager command other than thumbnail loading is current, or when the
		// progress model is running and cancelable. For example, with only a LoadThumbsCommand
		// current and the progress model stopped, the action is disabled.
		return (com != null && !(com instanceof LoadThumbsCommand)) || (!progressModel.isStopped() && progressModel.isCancelable());
	}
}
