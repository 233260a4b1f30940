/*
 * Menu action that makes the application's log window visible; it is bound to Ctrl+Shift+F1 and
 * kept off the toolbar.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ShowLogWindowAction extends BorneGUIAction {
	private static final long serialVersionUID = 1L;

	public ShowLogWindowAction(BorneGUI browser) {
		super(browser, "showLogs", Language.translate("Show log window"));
		// The two modifier masks are combined with bitwise OR, so Ctrl and Shift must both be held
		// with F1.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
				KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
	}

	public void actionPerformed(ActionEvent ev) {
		thisLorratecApplication.setSodVisible(true);
	}
	
	@Override
	public boolean isToolbarable() {
		return false;
	}
}
