/*
 * Action that has the hanging protocol manager step to the previous part for this image window. It
 * is bound to Shift+Alt+B and is offered when the mammo capability is present.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.Viewer2DComparator;
import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

public class PreviousPartAction extends ImageWindowAction
{

	/**
	 * Builds the action.
	 */
	public PreviousPartAction(ImageWindow iw)
	{
		super(iw, "PreviousPartMammo", Language.translate("Display previous part in 100% mammo view"), "hanging-protocol_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK));
	}

	public void actionPerformed(ActionEvent evenement)
	{
		HangingProtocolManager.getInstance().previousPart(getImageWindow());
	}

	@Override
	public boolean isValid()
	{
		return Capabilities.isMammo();
	}
	

	@Override
	public boolean isActionEnabled() {
		// The action is disabled while the comparator is still waiting for the first resolution of
		// this window's DICOM study, so part navigation cannot start before then.
		return !Viewer2DComparator.isWaitingForFirstResolution(getImageWindow().getDicomStudy());
	}
}
