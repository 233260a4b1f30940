package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

/**
 * The HTML viewer behind tmrhe's document Properties (dev mode), the Disclaimer and the thread dump. Needs a display.
 */
class SimpleHtmlViewerTest {

	@Test
	void opensAtTheSizeOfItsPage() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SimpleHtmlViewer viewer = new SimpleHtmlViewer(null, "Properties", null);
		try {
			assertTrue(viewer.getWidth() >= 800 && viewer.getHeight() >= 550, viewer.getSize().toString());
		} finally {
			viewer.dispose();
		}
	}
}
