/*
 * Stand-in for Quaqua (ch.randelshofer.quaqua.QuaquaManager), a macOS look and feel that no
 * registry serves here. Plain stand-in: it hands out the platform's own look and feel (Aqua on
 * macOS, which Quaqua extends), so that the code runs.
 */
package ch.randelshofer.quaqua;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Gives the look and feel to install.
 */
public class QuaquaManager {

	private QuaquaManager() {
	}

	/** @return a new instance of the system look and feel, or Metal when it cannot be made */
	public static LookAndFeel getLookAndFeel() {
		try {
			// Always the system look and feel, never a Quaqua one as the real QuaquaManager gives.
			return (LookAndFeel) Class.forName(UIManager.getSystemLookAndFeelClassName()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			return new MetalLookAndFeel();
		}
	}
}
