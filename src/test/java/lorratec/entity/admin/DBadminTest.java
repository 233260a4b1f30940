package lorratec.entity.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Closing the window asks for confirmation: answered Cancel, the window stays shown. Needs a
 * display.
 */
class DBadminTest {

	@Test
	void closingAnsweredCancelKeepsTheWindowShown() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DBadmin window = new DBadmin() {
			@Override
			protected void Exit_ActionPerformed() {
				// the user answers Cancel
			}
		};
		try {
			SwingUtilities.invokeAndWait(() -> {
				window.setVisible(true);
				window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			});
			assertTrue(window.isVisible());
		} finally {
			window.dispose();
		}
	}
}
