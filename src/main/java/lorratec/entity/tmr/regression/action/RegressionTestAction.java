/*
 * Supplies an action bound to a browser window; firing it opens a new non-modal regression test
 * dialog owned by that window, placed by the platform and shown at once.
 */
package lorratec.entity.tmr.regression.action;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.regression.gui.RegressionTestGUI;
import lorratec.util.Language;

/**
 * Action to perform regression tests.
 */
public class RegressionTestAction extends BorneGUIAction {
	private static final String ACTION_ID = "RegressionTestExtension";
	private static final String ACTION_NAME = Language.translate("Non regression");
	private static final String ICON_NAME = "test_32.png";

	public RegressionTestAction(final BorneGUI browser) {
		super(browser, ACTION_ID, ACTION_NAME, ICON_NAME);
	}
    
	@Override
	public void actionPerformed(final ActionEvent event) {
        // A new dialog is built on every event, so repeated triggers open separate windows; the
        // inherited browser serves as the parent frame.
        final RegressionTestGUI window = new RegressionTestGUI(RegressionTestGUI.WINDOW_TITLE, browser, false);
        window.setLocationByPlatform(true);
        window.setVisible(true);
    }
}
