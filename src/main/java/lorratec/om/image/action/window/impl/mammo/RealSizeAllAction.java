/*
 * Mammo action, bound to keypad multiply with no modifier, that displays the window's most
 * recently clicked image slice in real size.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

public class RealSizeAllAction extends ImageWindowAction
{

	/**
	 * Builds the action.
	 */
	public RealSizeAllAction(ImageWindow iw)
	{
		super(iw, "RealSize", Language.translate("Real size all"), "real_size.gif");
		
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0));
	}

	public void actionPerformed(ActionEvent arg0) {
		getImageWindow().getLastClickedImageSlice().displayInRealSize();
	}

	@Override
	public boolean isValid() {
		// The action needs both the inherited validity check and the mammo capability.
		return super.isValid() && Capabilities.isMammo();
	}
}
