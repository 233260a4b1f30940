/*
 * Builds the scan confirmation dialog for an order holding one worklist entry and a 40 by 30
 * image, then reads the label of its Wait button right after construction and presses Cancel. A
 * recursive search finds the buttons by the start of their text, since the Wait label also carries
 * the counter.
 */
package lorratec.util.scanner.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.scanner.OrderScan;
import lorratec.worklist.WkObject;

/**
 * Without scanningSecondConfirmationTimeout the confirmation of the scanned image counts down
 * its 5 seconds before sending. Needs a display.
 */
class ScanConfirmationUITest {

	@Test
	void countsDownFiveSecondsWithoutTheKey() {
		// Creating a JFrame fails without a display, so the test is skipped there.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The reference frame is set before the dialog is created.
		thisLorratecApplication.setReferenceFrame(new JFrame());
		OrderScan order = new OrderScan();
		WkObject wk = new WkObject(true);
		wk.setPatientBirthdate("19700101");
		order.setWorklist(List.of(wk));
		order.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));

		ScanConfirmationUI ui = new ScanConfirmationUI(order);
		try {
			// Read right after construction, the counter still shows its starting value.
			assertEquals("Wait (5)", findButton(ui.getRootPane(), "Wait").getText());
		} finally {
			// Cancel is pressed in finally, whether the assertion passed or not.
			findButton(ui.getRootPane(), "Cancel").doClick();
		}
	}

	/**
	 * Depth-first over nested containers; returns the first button whose text starts with the
	 * given prefix, or null when none does.
	 */
	private static JButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && ((JButton) c).getText().startsWith(text))
				return (JButton) c;
			if (c instanceof Container) {
				JButton b = findButton((Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
