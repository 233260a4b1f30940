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
	 * Shows a window above the others: an iconified frame is restored, the window is brought to front
	 * and given the focus. Window managers that ignore toFront are made to obey
	 * by putting the window on top for a moment.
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
				frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
			}
		}
		boolean onTop = window.isAlwaysOnTop();
		if (!onTop && window.isAlwaysOnTopSupported())
		{
			window.setAlwaysOnTop(true);
			window.setAlwaysOnTop(false);
		}
		window.toFront();
		window.requestFocus();
	}
}
