package lorratec.om.image.oneclickcompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.image.ImageWindow;

/**
 * Without any hanging protocol preset, the viewer's one-click compare switch uses the protocol that
 * the browser's one-click compare builds.
 */
class OneClickCompareSwitchActionTest {

	@Test
	void withoutPresetTheSwitchBuildsTheDefaultProtocol() {
		// The viewer is a Swing window.
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageWindow viewer = new ImageWindow();
		try {
			// With no preset, a protocol must still be returned: the one-click compare protocol,
			// built as the browser builds it.
			HangingProtocolData hp = new OneClickCompareSwitchAction(viewer).findHangingProtocol();
			assertNotNull(hp);
			assertEquals(Action.ONE_CLICK_COMPARE, hp.getAction());
		} finally {
			// The viewer is disposed in finally so that the window is freed even when an assertion
			// fails.
			viewer.dispose();
		}
	}
}
