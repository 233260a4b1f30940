package lorratec.awt;

import java.awt.Frame;
import java.awt.Window;

/**
 * Swing helpers shared by the whole suite.
 */
public class LorratecSwingUtilitiesCommon
{

	protected LorratecSwingUtilitiesCommon()
	{
	}

	/**
	 * Shows a window above the others: an iconified frame is restored, the window is put on top for a
	 * moment and given the focus. It does not call the window's toFront, which windows such as the
	 * viewer override to call this method.
	 *
	 * @param window the window, ignored when null
	 */
	public static void setToFront(Window window)
	{
		if (window == null)
		{
			return;
		}
		if (window instanceof Frame)
		{
			Frame frame = (Frame) window;
			if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
			{
				// Only the ICONIFIED bit is cleared, so a maximized frame comes back maximized.
				frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
			}
		}
		boolean onTop = window.isAlwaysOnTop();
		if (!onTop && window.isAlwaysOnTopSupported())
		{
			// Toggling always-on-top raises the window; switching it back at once keeps it from
			// staying above the others. A window already on top is left as it is.
			window.setAlwaysOnTop(true);
			window.setAlwaysOnTop(false);
		}
		window.requestFocus();
	}
}
