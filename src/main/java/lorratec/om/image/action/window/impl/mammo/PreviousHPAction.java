/*
 * Keyboard action, bound to Shift+Alt+X, that asks the hanging protocol manager singleton to apply
 * a hanging protocol with a step argument of 1. It is offered whenever the mammo capability is
 * present, but it is enabled only while the hanging protocol sequence service reports itself
 * active.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

public class PreviousHPAction extends ImageWindowAction
{

	/**
	 * Builds the action.
	 */
	public PreviousHPAction(ImageWindow iw)
	{
		super(iw, "PrevioustHP", Language.translate("Apply previous hanging protocol"), "hanging-protocol_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
	}

	public void actionPerformed(ActionEvent arg0)
	{
		// The argument 1 is passed unchanged to applyNextHangingProtocol, and this window's own
		// state is not consulted.
		HangingProtocolManager.getInstance().applyNextHangingProtocol(1);
	}

	@Override
	public boolean isValid()
	{
		return Capabilities.isMammo();
	}
	
	@Override
	public boolean isActionEnabled()
	{
		return HangingProtocolSequenceService.getInstance().isActive();
	}
}
