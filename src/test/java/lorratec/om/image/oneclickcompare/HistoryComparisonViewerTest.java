package lorratec.om.image.oneclickcompare;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

import org.junit.jupiter.api.Test;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;

/**
 * The selection window of the one-click compare, made hidden, shows once the manager lays it out
 * beside its current viewer.
 */
class HistoryComparisonViewerTest {

	@Test
	void theSelectionWindowShowsWhereItIsLaidOut() {
		// The selection window is a Swing window.
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageWindowParam iwp = new ImageWindowParam();
		HistoryComparisonViewer window = new HistoryComparisonViewer(new DisplayedStudy(new dicomStudy(), iwp), null, false);
		try {
			// Offset and size are given only now. The window was made hidden, and laying it out
			// from these params is what must show it.
			iwp.setOffSetWindow(new Point(400, 0));
			iwp.setWindowDimension(new Dimension(400, 300));
			window.updateFromImageWindowParam(iwp);
			assertTrue(window.isVisible());
		} finally {
			// The window is disposed in finally so that a failed assertion leaves no window open.
			window.dispose();
		}
	}
}
