/*
 * Starts swapping this viewer's position with another viewer by marking it as the first of the
 * pair. The shortcut is the platform menu shortcut key with F5.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ExchangeViewersPositionAction extends ImageSliceViewerAction {

	public ExchangeViewersPositionAction(ImageSliceViewer iw) {
		super(iw, "ExchangeViewersPosition", Language.translate("Exchange position with another viewer"), "exchange-viewer_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		getImageSliceViewer().setFirstExchangeViewer();
	}
}
