/*
 * Action that applies one named hanging protocol preset to the image window through the hanging
 * protocol manager. The preset name serves as the action's label and is part of its identifier.
 * The action is offered with the mammo capability and is always enabled.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;

public class SpecificHPAction extends ImageWindowAction
{
	private String preset = "";
	/**
	 * Builds the action.
	 */
	public SpecificHPAction(ImageWindow iw, String preset, int index)
	{
		super(iw, "HP-"+preset, preset, "hanging-protocol_32.png");
		
		//position key
		char key = (char) (96+index);
		
		// The char built from 96+index widens to int, so the int key-code overload of getKeyStroke
		// is used; index 1 gives key code 97, combined here with the menu shortcut key and Alt.
		setDefaultAccelerator(KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask() | InputEvent.ALT_MASK));
		
		this.preset=preset;
	}

	public void actionPerformed(ActionEvent arg0)
	{
		// If the manager finds no protocol for this preset and window, the viewer is left
		// unchanged.
		HangingProtocolData hp=HangingProtocolManager.getInstance().getHangingProtocol(getImageWindow(), preset);
		if(hp!=null)
			HangingProtocolManager.getInstance().updateViewerWithHangingProtocol(hp);
	}

	@Override
	public boolean isValid()
	{
		return Capabilities.isMammo();
	}
	
	@Override
	public boolean isActionEnabled()
	{
		return true;
	}
}
