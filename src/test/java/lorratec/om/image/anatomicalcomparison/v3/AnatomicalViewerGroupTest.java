package lorratec.om.image.anatomicalcomparison.v3;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ImageWindow;

/**
 * The viewer chosen as the base of a group stays its base when other viewers join it.
 */
class AnatomicalViewerGroupTest {

	@Test
	void chosenBaseStaysWhenAnotherViewerJoins() {
		// The viewers are Swing windows.
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageWindow first = new ImageWindow();
		ImageWindow chosen = new ImageWindow();
		ImageWindow other = new ImageWindow();
		try {
			AnatomicalViewerGroup group = new AnatomicalViewerGroup();
			group.addViewer(first, false);
			group.addViewer(chosen, true);
			group.addViewer(other, false);
			assertSame(chosen, group.getBaseViewer());
		} finally {
			first.dispose();
			chosen.dispose();
			other.dispose();
		}
	}
}
