/*
 * Keeps a maximized browser window within the area given by ScreenUtilities when screens are
 * continuous, by resetting the frame bounds after each resize.
 */
package lorratec.entity.tmr.gui.listeners.adapters;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import lorratec.awt.ScreenUtilities;
import lorratec.entity.tmr.BorneGUI;

public class BorneGuiComponentAdapter extends ComponentAdapter
{
    private final BorneGUI borneGUI;

    public BorneGuiComponentAdapter(BorneGUI borneGUI)
    {
        this.borneGUI = borneGUI;
    }

    public void componentResized(ComponentEvent e)
    {
        // The bit test matches any state that includes MAXIMIZED_BOTH; in other states, or on
        // non-continuous screens, the bounds are left as they are.
        if (ScreenUtilities.isContinuousScreens() && (borneGUI.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) != 0)
        {
            int[] location = ScreenUtilities.getBrowserBounds(false);
            if (location == null)
            {
                location = ScreenUtilities.getBrowserBounds(true);
            }
            borneGUI.setBounds(location[0], location[1], location[2], location[3]);
        }
    }
}
