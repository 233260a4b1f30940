/*
 * Enters or leaves application domain mode through the window's toggleApplicationDomain; it is a
 * plain action, so no checked state is tracked here.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Enters or exits application domain mode
 * 
 * @see ImageWindow#toggleApplicationDomain()
 */
public class ToolsApplicationDomainToggle extends ImageWindowAction{

	public ToolsApplicationDomainToggle(ImageWindow iw) {
		super(iw, "ToggleApplicationDomain", Language.translate("Toggle application domain"));
		// Bound to the bare T key with no modifiers.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().toggleApplicationDomain();
	}
	
	@Override
	public boolean isToolbarable() {
		// Returning false keeps this action off the toolbar.
		return false;
	}
	
	@Override
	public boolean isValid() {
		// Hidden for tmr.isTmrLite().
		return !tmr.isTmrLite();
	}
}
